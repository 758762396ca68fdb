package com.obtania.forummaoyt.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.ChartData;
import com.google.protobuf.ByteString;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;

import com.obtania.forummaoyt.receiver.ReceiverActivity;
import com.obtania.forummaoyt.forum.ForumJobsTest;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MaoytActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ForumStandIn;
import stubs.server.IMStandIn;
import stubs.server.TradeStandIn;

/** The seller's trade jobs: the dashboard, inquiries, buyer chat, notices and the picture centre. */
@RunWith(RobolectricTestRunner.class)
public class TradeJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    /** The signed-in seller taps a push about online inquiries (notifytype 7): the trade dashboard, once its pages have loaded. */
    public static MaoytActivity dashboard(AppRun app, String user) throws Exception {
        // The dialog count is taken first, so only dialogs shown by this dashboard are checked.
        Intent next = dashboardOpened(app, user);
        int before = ShadowDialog.getShownDialogs().size();
        MaoytActivity maoyt = app.launch(MaoytActivity.class, next);
        // the report page loads under a loading dialog at once, the overview page 800 ms later
        AppRun.waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Done once at least two new dialogs have appeared and none is still showing: with
            // before 3, five shown and both dismissed, it ends. While only the report page's
            // dialog has appeared, size minus before is 1 and the wait goes on.
            return shown.size() - before >= 2 && shown.subList(before, shown.size()).stream().noneMatch(Dialog::isShowing);
        });
        return maoyt;
    }

    /** The dashboard's intent, as the push about online inquiries starts it. */
    private static Intent dashboardOpened(AppRun app, String user) throws Exception {
        // Callers must add the account with the password secret1, the one signed in here.
        app.signedIn(user, "secret1");
        // The push arrives as a VIEW intent to ReceiverActivity with its JSON in "data";
        // notifytype 7 asks for the dashboard of online inquiries.
        Intent push = new Intent(Intent.ACTION_VIEW, Uri.parse("forummaoyt://push"), RuntimeEnvironment.getApplication(),
                ReceiverActivity.class).putExtra("data", "{\"notifytype\":\"7\"}");
        // Two follow calls launch the screen the receiver starts and then the one that screen
        // starts, which is taken as home.
        Activity home = app.follow(app.follow(app.launch(ReceiverActivity.class, push)));
        for (int i = 0; i < 300; i++) { // a push is routed once logged into IM: up to 15 s like AppRun.waitFor
            ShadowLooper.idleMainLooper();
            // Each poll takes one recorded intent; intents with no component or for another screen
            // are dropped.
            Intent next = shadowOf(home).getNextStartedActivity(); // the meetings' screen may open first
            if (next != null && next.getComponent() != null && MaoytActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dashboard");
    }

    /** The seller leaves the dashboard before its overview's delayed load: the load finds no page and shows nothing. */
    @Test
    public void leavingTheDashboardAtOnceLeavesItsDelayedLoadNothingToShow() throws Exception {
        app.standIns.forum.addAccount("hanmei", "secret1");
        // The dashboard is launched without the dialog waits of dashboard, so it is left before
        // its overview's delayed load.
        MaoytActivity maoyt = app.launch(MaoytActivity.class, dashboardOpened(app, "hanmei"));
        int before = ShadowDialog.getShownDialogs().size();
        maoyt.finish();
        // The finished dashboard is destroyed, as the system would, before its delayed load comes
        // due.
        app.destroyFinished();
        idle(1000); // past the overview's 800 ms delay
        // An unchanged count shows that the delayed load opened no dialog.
        assertEquals(before, ShadowDialog.getShownDialogs().size());
    }

    /** Picks another page from the title's drop-down, as the user does. */
    public static void page(MaoytActivity maoyt, String title) throws Exception {
        maoyt.findViewById(R.id.maoyt_title).performClick();
        ListView pages = maoyt.findViewById(R.id.maoyt_listview);
        // Idling lays out the drop-down's rows, so getChildCount counts them.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (title.contentEquals(((TextView) pages.getChildAt(i).findViewById(R.id.maoyt_choose_text)).getText())) {
                // Each row showing the title is clicked; the row's child index is used as its
                // adapter position.
                shadowOf(pages).performItemClick(i);
            }
        }
        ViewPager pager = maoyt.findViewById(R.id.viewpager);
        for (int i = 0; i < 30; i++) { // the pager slides to the page over the next frames, each drawn
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
            pager.computeScroll();
        }
        // The title shows the chosen page once the pager has settled.
        assertEquals(title, ((TextView) maoyt.findViewById(R.id.maoyt_title)).getText().toString());
    }

    private Activity open(Intent intent) throws Exception {
        // Launches whichever class the intent names, used for intents read with
        // waitForNextActivity.
        return app.launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Taps the list row that shows the text. */
    private static void clickRow(String text) throws Exception {
        View row = Screens.withText(text);
        // The view showing the text sits inside a row; climbing parents finds the list around it,
        // and getPositionForView turns the row into its adapter position.
        View list = row;
        while (!(list instanceof AdapterView)) {
            list = (View) list.getParent();
        }
        ((AdapterView<?>) list).performItemClick(row, ((AdapterView<?>) list).getPositionForView(row), 0);
    }

    @Test
    public void dashboardShowsTheSitesFiguresAndChatHistory() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        app.standIns.forum.addInquiry(hanmei, "求购LED灯");
        // The second inquiry is dated ten days back, so it counts in the total but not in today's
        // figure or the week.
        app.standIns.forum.addInquiry(hanmei, "求购灯管").addtime = LocalDate.now().minusDays(10).toString();
        TradeStandIn.Site site = app.standIns.trade.site(hanmei);
        site.domain = "hanmei.trade.example";
        site.mobileUrl = "http://m.hanmei.trade.example/";
        // Visit keys are dates without the year: the last five characters, MM-dd.
        String today = LocalDate.now().toString().substring(5);
        site.visits.put(LocalDate.now().minusDays(6).toString().substring(5), 3);
        site.visits.put(today, 9);
        site.visits.put(LocalDate.now().minusDays(1).toString().substring(5), 4);
        // Visits: today 9, yesterday 4, six days back 3, twenty days back 5. The week adds up to
        // 9+4+3=16 and the total to 16+5=21, as checked below.
        site.visits.put(LocalDate.now().minusDays(20).toString().substring(5), 5);
        TradeStandIn.Chat chat = app.standIns.trade.addChat(hanmei, "Tom", "tom@buyer.example", "Hello", "Price of LED?");
        // The second message gets a fixed time, so the history row's time text can be checked
        // exactly.
        chat.times.set(1, LocalDateTime.of(2023, 5, 12, 9, 30));
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站概况");
        AppRun.waitForText("16\n本周\n访问");
        String shown = Screens.text();
        // Two inquiries, both unread, one of them today; yesterday's 4 visits, 16 this week, 21 in
        // all. Today's MM-dd is shown with 月 and 日 between the parts, so a key MM-dd reads MM, 月,
        // dd, 日 on separate lines.
        assertTrue(shown, shown.contains("hanmei.trade.example\n2\n未读询盘\n1\n今日\n询盘\n2\n询盘\n总数\n4\n昨日访问\n16\n本周\n访问\n21\n访问\n总数") && shown.contains(today.replace("-", "\n月\n") + "\n日"));

        maoyt.findViewById(R.id.LogoLinearLayout).performClick();
        // The logo opens the site's mobile address in a web view screen.
        WebView page = app.follow(maoyt).findViewById(R.id.web_view);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the page loads 150 ms after it opens
        assertEquals(site.mobileUrl, shadowOf(page).getLastLoadedUrl());

        Screens.withText("历史记录").performClick();
        Activity history = app.follow(maoyt);
        AppRun.waitForText("Tom(tom@buyer.example)\n2023/05/12 09:30\nPrice of LED?");
        clickRow("Tom(tom@buyer.example)");
        Intent detail = AppRun.waitForNextActivity(history);
        // The detail is chosen by the chat's id, passed as a string in "id".
        assertEquals(String.valueOf(chat.id), detail.getStringExtra("id"));
        open(detail);
        AppRun.waitForText("Hello");
    }

    /** A chat whose buyer left no IP or phone (the detail's reply omits them) still opens its detail. */
    @Test
    public void chatHistoryDetailOpensWithoutTheBuyersIpAndPhone() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        TradeStandIn.Chat chat = app.standIns.trade.addChat(hanmei, "Tom", "tom@buyer.example", "Hello");
        // With no IP or phone, the detail's reply leaves out those fields.
        chat.ip = null;
        chat.phone = null;
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站概况");
        Screens.withText("历史记录").performClick();
        Activity history = app.follow(maoyt);
        AppRun.waitForText("Tom(tom@buyer.example)");
        clickRow("Tom(tom@buyer.example)");
        open(AppRun.waitForNextActivity(history));
        AppRun.waitForText("Hello");
    }

    @Test
    public void reportChartsTheInquiries() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        TradeStandIn.Letter letter = new TradeStandIn.Letter();
        letter.country = "US";
        letter.category = "LED";
        letter.star = 4;
        letter.buyer = "Tom";
        TradeStandIn.Site site = app.standIns.trade.site(hanmei);
        // The letter is stored under the inquiry's id, which joins the report's country, category,
        // star and buyer figures to that inquiry.
        site.letters.put(app.standIns.forum.addInquiry(hanmei, "求购LED灯").id, letter);
        site.visits.put(LocalDate.now().toString().substring(5), 9);
        site.abroadVisits.put(LocalDate.now().toString().substring(5), 3);
        TradeStandIn.Product panel = new TradeStandIn.Product(), lamp = new TradeStandIn.Product();
        panel.level = 3;
        panel.pictures = 5;
        lamp.added = lamp.updated = LocalDate.now().minusMonths(2).toString();
        lamp.level = 5;
        lamp.pictures = 2;
        site.products.addAll(Arrays.asList(panel, lamp));
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站推广报告");
        String thisMonth = LocalDate.now().toString().substring(0, 7).replace("-", ".");
        // The monthly chart covers four months back through this month, both in yyyy.MM form.
        AppRun.waitForText("每月询盘数量\n" + LocalDate.now().minusMonths(4).toString().substring(0, 7).replace("-", ".") + "\n 至 \n" + thisMonth);
        assertEquals("[US]", chartLabels(maoyt, R.id.month_inquiry_region_spread_line_chart));
        assertEquals("[LED]", chartLabels(maoyt, R.id.month_inquiry_type_spread_line_chart));
        assertEquals("[4星]", chartLabels(maoyt, R.id.month_inquiry_star_chart));
        assertEquals("[1.0]", lastFigures(maoyt, R.id.month_inquiry_buyer_spread_line_chart));
        // Today's 9 visits and 3 visits from abroad are the last figures of the traffic chart's
        // two series.
        assertEquals("[9.0, 3.0]", lastFigures(maoyt, R.id.month_traffic_spread_line_chart));
        // Screens.text skips views scrolled away (seen needs a visible rect), so the product
        // section is scrolled onto the screen before reading.
        Screens.scrollTo(maoyt.findViewById(R.id.sitecontentinstruction));
        assertTrue(Screens.text(), Screens.text().contains("截至 " + LocalDate.now().toString().substring(0, 7) + "，贸易通网站上包含2个有效产品"));
        // 4.0 matches the mean of the products' levels 3 and 5, and 7.0 the sum of their 5 and 2
        // pictures.
        assertEquals("[4.0]", lastFigures(maoyt, R.id.month_product_remark_chart));
        assertEquals("[7.0]", lastFigures(maoyt, R.id.month_product_picture_chart));
        assertEquals("[1.0]", lastFigures(maoyt, R.id.month_product_update_chart));
    }

    /** This month's figure in each of a chart's series. */
    private static String lastFigures(Activity activity, int chart) throws Exception {
        // mData is a private field of the library's Chart base class, so it is opened by
        // reflection. For each data set the value of its last entry is taken; a set with no
        // entries would throw.
        Field data = Chart.class.getDeclaredField("mData");
        data.setAccessible(true);
        return Arrays.toString(((ChartData<?>) data.get(activity.findViewById(chart))).getDataSets().stream()
                .map(set -> set.getEntries().get(set.getEntries().size() - 1).getVal()).toArray());
    }

    /** The x labels (slices, bars) a chart was given. */
    private static String chartLabels(Activity activity, int chart) throws Exception {
        Field data = Chart.class.getDeclaredField("mData");
        data.setAccessible(true);
        // getXVals gives the labels the chart was built with, whether slices or bars.
        return Arrays.toString(((ChartData<?>) data.get(activity.findViewById(chart))).getXVals());
    }

    @Test
    public void noticesAreReadFromTheDashboard() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        // Type 3 is given a name, so the notice added with type 3 is listed under it.
        app.standIns.trade.site(hanmei).noticeTypes.put(3, "系统通知");
        TradeStandIn.Notice notice = app.standIns.trade.addNotice(hanmei, 3, "服务到期提醒", "<p>您的服务将于明年到期</p>");
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站概况");
        AppRun.waitForText("服务到期提醒");
        Screens.withText("更多通知").performClick();
        Activity types = app.follow(maoyt);
        clickRow("系统通知");
        Activity list = app.follow(types);
        // The notice title also shows on the dashboard behind, so the wait is tied to the list's
        // own screen.
        AppRun.waitForTextOn(list, "服务到期提醒"); // the list's row, not the dashboard's behind it
        clickRow("服务到期提醒");
        Activity info = app.follow(list);
        WebView text = info.findViewById(R.id.noticeinfo_webview);
        // The notice body is loaded as data with a base URL, not from an address, so that call's
        // recorded data is checked.
        AppRun.waitFor(() -> shadowOf(text).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>您的服务将于明年到期</p>", shadowOf(text).getLastLoadDataWithBaseURL().data);
        assertTrue(notice.read && Screens.text().contains("系统通知"));
    }

    /** The seller's picture centre, reached from the dashboard's 图片中心, showing its pictures. */
    private Activity pictureCentre(ForumStandIn.Account seller) throws Exception {
        // The picture centre reads storage, so the permission is granted before the dashboard
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MaoytActivity maoyt = dashboard(app, seller.username);
        page(maoyt, "旺站概况");
        int count = app.standIns.trade.site(seller).pictures.size();
        // The overview shows the picture count, e.g. "2\n张 / 未引用" for two pictures.
        AppRun.waitForText(count + "\n张 / 未引用");
        ((View) Screens.withText("图片中心").getParent()).performClick();
        Activity centre = app.follow(maoyt);
        GridView grid = ((PullToRefreshGridView) centre.findViewById(R.id.gridview)).getRefreshableView();
        // One grid child per picture; this holds only while every picture fits on the screen.
        AppRun.waitFor(() -> grid.getChildCount() == count);
        assertEquals(count, grid.getChildCount());
        return centre;
    }

    @Test
    public void picturesAreDescribedAndMovedToAGroup() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        app.standIns.trade.site(hanmei).groups.put("7", "新品");
        // led.png is referenced twice and lamp.png not at all; grid child 0 is the first picture
        // added.
        TradeStandIn.Picture led = app.standIns.trade.addPicture(hanmei, "led.png", 2);
        app.standIns.trade.addPicture(hanmei, "lamp.png", 0);
        Activity centre = pictureCentre(hanmei);
        GridView grid = ((PullToRefreshGridView) centre.findViewById(R.id.gridview)).getRefreshableView();
        grid.getChildAt(0).findViewById(R.id.user_avator).performClick();
        Activity photo = app.follow(centre);
        Screens.withText("图片信息").performClick();
        app.follow(photo);
        // led has no group yet, so it shows 未分组, with its upload time and 2 references.
        assertTrue(Screens.text(), Screens.text().contains("led.png\n分组\n未分组\n上传时间\n" + led.addtime + "\n使用状态\n●\n已引用\n引用次数\n2"));

        // The group button turns on selection, so the tile's checkbox is used before confirming.
        centre.findViewById(R.id.group).performClick();
        ((CheckBox) grid.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        centre.findViewById(R.id.groupconfirm).performClick();
        Activity groups = app.follow(centre);
        ((View) Screens.withText("新品").getParent()).performClick();
        Screens.withText("确定").performClick();
        AppRun.waitForText("您已成功将1张图片调换分组到新品");
        // The move stores the group's key "7" as the picture's pcid.
        assertEquals("7", led.pcid);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the album's insert decodes the saved file
    public void aLocalPictureSavedToTheAlbumIsNotSavedTwice() throws Exception {
        Activity photo = localPhoto();
        photo.findViewById(R.id.save).performClick();
        AppRun.waitForText("保存至本地相册成功");
        // The saved photo no longer exists, so the second save asks for a new photo.
        photo.findViewById(R.id.save).performClick(); // the saved picture is gone: asked for again
        AppRun.waitForText("无照片，请重新拍照保存");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLocalPictureUploadTheServerRefusesSaysSoAndOneLeftBehindIsDropped() throws Exception {
        app.standIns.http.route("app/uploadpicture", call -> "{\"result\":1}"); // the picture server refuses it
        Activity photo = localPhoto();
        photo.findViewById(R.id.upload).performClick();
        AppRun.waitForText("上传失败,请重新上传");
        Screens.withText("关闭").performClick();

        app.standIns.http.route("app/uploadpicture", call -> "{\"result\":0}");
        photo.findViewById(R.id.upload).performClick();
        // Back is pressed before the answer to the second upload arrives; the destroyed screen
        // must show nothing when it comes.
        photo.findViewById(R.id.back).performClick(); // before the answer
        app.destroyFinished();
        idle(1000); // the answer comes to no screen
        assertTrue(Screens.text(), !Screens.text().contains("上传成功"));
    }

    /** Lets the time pass on the background threads and the main looper. */
    private static void idle(int ms) throws InterruptedException {
        // ms/50 rounds of a 50 ms sleep and an idle: idle(1000) is 20 rounds; below 50 ms it does
        // nothing.
        for (int i = 0; i < ms / 50; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A photo of the album opened from the trade home's local pictures (上传图片). */
    private Activity localPhoto() throws Exception {
        app.standIns.forum.addAccount("hanmei", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The photo is in MediaStore before the dashboard opens, so the local pictures screen
        // lists it.
        photoTaken();
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站概况");
        maoyt.findViewById(R.id.photo).performClick();
        Activity local = app.follow(maoyt);
        GridView grid = ((PullToRefreshGridView) local.findViewById(R.id.gridview)).getRefreshableView();
        AppRun.waitFor(() -> grid.getChildCount() == 2); // the take-photo tile, then the photo
        // Child 1 is the photo, after the take-photo tile.
        grid.getChildAt(1).findViewById(R.id.user_avator).performClick();
        return app.follow(local);
    }

    @Test
    public void deletingAPictureAsksForAChoiceFirst() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        app.standIns.trade.addPicture(hanmei, "led.png", 2);
        TradeStandIn.Picture lamp = app.standIns.trade.addPicture(hanmei, "lamp.png", 0);
        Activity centre = pictureCentre(hanmei);
        // Delete turns on selection; confirming with nothing chosen brings the prompt, and both
        // pictures stay.
        centre.findViewById(R.id.delete).performClick();
        centre.findViewById(R.id.hidedelete).performClick();
        AppRun.waitForText("请选择图片后再删除图片");
        Screens.withText("关闭").performClick();
        assertEquals(2, app.standIns.trade.site(hanmei).pictures.size());

        GridView grid = ((PullToRefreshGridView) centre.findViewById(R.id.gridview)).getRefreshableView();
        ((CheckBox) grid.getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        centre.findViewById(R.id.hidedelete).performClick();
        AppRun.waitForText("您已选择1张图片，确认删除这些图片吗？");
        Screens.withText("删除").performClick();
        AppRun.waitForText("您已成功删除1张图片！");
        assertEquals(1, app.standIns.trade.site(hanmei).pictures.size());
        assertTrue(!app.standIns.trade.site(hanmei).pictures.contains(lamp));
    }

    @Test
    public void anInquiryIsReadAndHandedToATeamMember() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        ForumStandIn.Inquiry inquiry = app.standIns.forum.addInquiry(hanmei, "求购LED灯");
        TradeStandIn.Site site = app.standIns.trade.site(hanmei);
        TradeStandIn.Letter letter = new TradeStandIn.Letter();
        letter.buyer = "Tom";
        letter.content = "Need 500 pcs";
        letter.mail = "<p>Please quote</p>";
        letter.attachment = "spec.txt";
        letter.attachmentText = "LED 5W, 500 pcs";
        site.letters.put(inquiry.id, letter);
        // Team member 2001 is who the inquiry is handed to below.
        site.team.put("2001", "李雷");
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站询盘中心");
        AppRun.waitForText("求购LED灯");
        clickRow("求购LED灯");
        Activity detail = app.follow(maoyt);
        AppRun.waitForText("Need 500 pcs");
        // Opening the detail marks the inquiry read, and it is not yet handed to anyone.
        assertTrue(inquiry.read && Screens.text().contains("未分配"));
        ((ViewGroup) detail.findViewById(R.id.enquiry_detail_mails)).getChildAt(0).performClick();
        app.follow(detail);
        AppRun.waitForText("spec.txt");
        Screens.withText("下载").performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "spec.txt");
        // String.valueOf turns a missing toast into "null", so the check does not fail while
        // waiting.
        AppRun.waitFor(() -> "下载完成".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("LED 5W, 500 pcs", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        detail.findViewById(R.id.enquiry_detail_allot).performClick();
        Intent allotIntent = AppRun.waitForNextActivity(detail);
        Activity allot = open(allotIntent);
        clickRow("李雷");
        // The pick is delivered to the detail by hand with the allot screen's own result code and
        // data.
        shadowOf(detail).receiveResult(allotIntent, shadowOf(allot).getResultCode(), shadowOf(allot).getResultIntent());
        AppRun.waitForText("已分配给：李雷");
        assertEquals("李雷", letter.current);
    }

    @Test
    public void aPurchaseIntentionIsRefused() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        ForumStandIn.Inquiry inquiry = app.standIns.forum.addInquiry(hanmei, "Buy 200 lamps");
        TradeStandIn.Letter letter = new TradeStandIn.Letter();
        letter.purchase = true;
        app.standIns.trade.site(hanmei).letters.put(inquiry.id, letter);
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站询盘中心");
        // The purchase tab lists letters marked as purchases, such as this one.
        maoyt.findViewById(R.id.maoyt_enquiry_tab_purchase).performClick();
        AppRun.waitForText("Buy 200 lamps");
        clickRow("Buy 200 lamps");
        Intent detailIntent = AppRun.waitForNextActivity(maoyt);
        Activity detail = open(detailIntent);
        AppRun.waitForText("采购意向详情");
        detail.findViewById(R.id.enquiry_detail_refuse).performClick();
        Intent refuseIntent = AppRun.waitForNextActivity(detail);
        Activity refuse = open(refuseIntent);
        Screens.withText("拒绝").performClick();
        AppRun.waitFor(refuse::isFinishing);
        assertTrue(letter.refused && !letter.confirmed);
        shadowOf(detail).receiveResult(refuseIntent, shadowOf(refuse).getResultCode(), shadowOf(refuse).getResultIntent());
        // The refusal result makes the detail finish; its result code is then passed on to the
        // dashboard, which reloads its list.
        assertTrue(detail.isFinishing());
        shadowOf(maoyt).receiveResult(detailIntent, shadowOf(detail).getResultCode(), null);
        AppRun.waitFor(() -> !maoytText(maoyt).contains("Buy 200 lamps"));
        assertTrue(maoytText(maoyt), !maoytText(maoyt).contains("Buy 200 lamps"));
    }

    @Test
    public void inquirySearchAsksForAWordThenFilters() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        app.standIns.forum.addInquiry(hanmei, "求购LED灯");
        app.standIns.forum.addInquiry(hanmei, "Need solar panels");
        MaoytActivity maoyt = dashboard(app, "hanmei");
        page(maoyt, "旺站询盘中心");
        AppRun.waitForText("Need solar panels");
        maoyt.findViewById(R.id.maoyt_enquiry_search).performClick();
        Intent queryIntent = AppRun.waitForNextActivity(maoyt);
        Activity query = open(queryIntent);
        Screens.withText("搜索").performClick();
        // An empty query is refused on the phone: the toast shows at once and the query screen
        // stays open.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        assertTrue(!query.isFinishing());

        ((EditText) query.findViewById(R.id.autocompletetextview)).setText("LED");
        Screens.withText("搜索").performClick();
        // The query screen's result carries the word back to the dashboard, which filters its list
        // with it.
        shadowOf(maoyt).receiveResult(queryIntent, shadowOf(query).getResultCode(), shadowOf(query).getResultIntent());
        AppRun.waitFor(() -> !maoytText(maoyt).contains("Need solar panels"));
        // maoytText begins with the search field's text, so "LED" comes before the one matching
        // row.
        assertTrue(maoytText(maoyt), maoytText(maoyt).contains("LED\n求购LED灯"));
    }

    @Test
    public void inquiryTabSearchesByKeywordAndShowsHistory() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        app.standIns.forum.addInquiry(hanmei, "求购LED灯");
        app.standIns.forum.addInquiry(hanmei, "Need solar panels");
        app.signedIn("hanmei", "secret1");
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.chatpage).performClick();
        AppRun.waitForText("Need solar panels");
        ((View) Screens.withText("搜索询盘").getParent()).performClick();
        Activity search = app.follow(home);
        EditText keyword = search.findViewById(R.id.search_et);
        // The keyboard's search action with an empty field gives the prompt toast at once.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        keyword.setText("LED");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = ((PullToRefreshListView) search.findViewById(R.id.pullToRefresh)).getRefreshableView();
        AppRun.waitFor(() -> found.getAdapter().getCount() > found.getHeaderViewsCount());
        // Only real rows count, not the pull-to-refresh list's header and footer: one inquiry
        // matches LED.
        assertEquals(1, found.getAdapter().getCount() - found.getHeaderViewsCount() - found.getFooterViewsCount());
        AppRun.waitForText("求购LED灯");
        PullToRefreshListView results = search.findViewById(R.id.pullToRefresh);
        // The results fit on one page, so pulling for more says there are no more and leaves no
        // refresh running.
        ForumJobsTest.drag(results); // a pull-up on the last page
        assertEquals("没有更多询盘了", ShadowToast.getTextOfLatestToast());
        assertFalse(results.isRefreshing());

        ((View) Screens.withText("历史询盘").getParent()).performClick();
        Activity history = app.follow(home);
        ListView earlier = ((PullToRefreshListView) history.findViewById(R.id.pullToRefresh)).getRefreshableView();
        // The history list shows both inquiries.
        AppRun.waitFor(() -> earlier.getAdapter().getCount() - earlier.getHeaderViewsCount() - earlier.getFooterViewsCount() == 2);
        assertEquals(2, earlier.getAdapter().getCount() - earlier.getHeaderViewsCount() - earlier.getFooterViewsCount());
    }

    /** A buyer on the IM (app id 10007) writing to the seller about an inquiry (event); what the buyer gets lands in got. */
    private IMStandIn.Peer buyer(String name, int seller, int event, String text, List<String> got) {
        IMStandIn.Peer peer = app.standIns.im.connect(new IMStandIn.Link() {
            @Override
            public void write(byte[] packet) throws IOException {
                // The four bytes at offset 8 hold two shorts. Only packets with the pair 3 and
                // 769, the same pair the buyer's message is sent with, have their body from byte
                // 16 parsed as a message; its text is recorded in got.
                ByteBuffer header = ByteBuffer.wrap(packet, 8, 4);
                if (header.getShort() == 3 && header.getShort() == 769) {
                    got.add(IMMessage.IMMsgData.parseFrom(Arrays.copyOfRange(packet, 16, packet.length)).getMsgData().toStringUtf8());
                }
            }

            @Override
            public void close() {
            }
        });
        peer.receive(1, 259, IMLogin.IMLoginReq.newBuilder().setUserName(name).setPassword("pw").build());
        // The event id ties the message to one of the site's IM inquiries, the key of imInquiries.
        peer.receive(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(app.standIns.im.userId(name)).setToSessionId(seller).setMsgType(1)
                .setMsgData(ByteString.copyFromUtf8(text)).setAppId(10007).setEventId(event).setFromUserName(name).build());
        return peer;
    }

    /** A photo taken with the phone's camera: in its picture library (MediaStore), folder DCIM. */
    private static void photoTaken() throws Exception {
        File photo;
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "led.jpg");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        picture.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM");
        ContentResolver pictures = RuntimeEnvironment.getApplication().getContentResolver();
        // The inserted row is read back for the file path the MediaStore gave it; the row alone
        // has no file behind it.
        try (Cursor taken = pictures.query(pictures.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture), null, null, null, null)) {
            taken.moveToFirst();
            photo = new File(taken.getString(taken.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
        }
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            // A real 64x48 JPEG is written at that path, so screens that open or decode the photo
            // find an image.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void aBuyersChatIsAnsweredWithTextAndAPicture() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        TradeStandIn.Site site = app.standIns.trade.site(hanmei);
        site.domain = "hanmei.trade.example";
        TradeStandIn.ImInquiry inquiry = new TradeStandIn.ImInquiry();
        inquiry.buyerId = app.standIns.im.addAccount("tom", "pw");
        inquiry.bname = "Tom Lee";
        inquiry.bcompany = "Lee Trading";
        inquiry.pname = "LED 5W";
        inquiry.purl = "/products/led-5w.html";
        // The key 55 is the event id the buyer writes with, which links the chat to this inquiry.
        site.imInquiries.put(55, inquiry);
        List<String> toTom = new CopyOnWriteArrayList<>();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photoTaken();
        IMStandIn.Peer tom = buyer("tom", app.standIns.im.userId("hanmei"), 55, "Price of LED?", toTom);
        try {
            MaoytActivity maoyt = dashboard(app, "hanmei");
            // The push for online inquiries opens the dashboard on the instant inquiry page.
            assertEquals("旺站即时询盘", ((TextView) maoyt.findViewById(R.id.maoyt_title)).getText().toString());
            AppRun.waitForText("Price of LED?");
            AppRun.drain();
            clickRow("Price of LED?");
            Activity chat = app.follow(maoyt);
            AppRun.waitForTextOn(chat, "Price of LED?");
            AppRun.waitForText("Tom Lee\nLED 5W"); // the buyer and product come after the messages
            chat.findViewById(R.id.infoLayout).performClick(); // the panel opens to show all the buyer's details
            AppRun.waitForText("Tom Lee\nLee Trading\n");
            ((EditText) chat.findViewById(R.id.sendtext)).setText("USD 2 per piece");
            Screens.withText("发送").performClick();
            AppRun.waitFor(() -> toTom.contains("USD 2 per piece"));
            assertEquals(Arrays.asList("USD 2 per piece"), toTom);

            chat.findViewById(R.id.take_photo_iv).performClick();
            Activity picker = app.follow(chat);
            clickRow("DCIM");
            GridView photos = picker.findViewById(R.id.image_gv);
            photos.performItemClick(photos.getChildAt(0), 0, 0);
            // One photo is chosen, so the send button reads 1 of at most 9.
            Screens.withText("发送(1/9)").performClick();
            assertTrue(picker.isFinishing());
            app.destroyFinished();
            // The picture is sent as a second message after its upload; one file lands in the chat
            // file store, and the message points at it.
            AppRun.waitFor(() -> toTom.size() == 2);
            assertEquals(1, app.standIns.chatFiles.files.size());
            assertTrue(toTom.toString(), toTom.get(1).contains(":8080/msfs/1/"));

            ((View) Screens.withText("LED 5W").getParent()).performClick();
            WebView page = app.follow(chat).findViewById(R.id.web_view);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the page loads 150 ms after it opens
            // The product page address is built from the site's domain with an m. prefix and the
            // product's purl.
            assertEquals("http://m.hanmei.trade.example/products/led-5w.html", shadowOf(page).getLastLoadedUrl());
        } finally {
            // The buyer's link is closed in finally, so it is released even when a check fails.
            tom.closed();
        }
    }

    private static String maoytText(Activity maoyt) {
        StringBuilder text = new StringBuilder();
        // Only the dashboard's own inquiry list is read, so screens on top of it do not change the
        // result; only rows laid out on screen are seen.
        ListView list = maoyt.findViewById(R.id.maoyt_enquiry_list);
        text.append(((TextView) maoyt.findViewById(R.id.maoyt_enquiry_search)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append('\n').append(((TextView) list.getChildAt(i).findViewById(R.id.maoyt_enquiry_item_subject)).getText());
        }
        return text.toString();
    }
}
