package com.obtania.forummaoyt.points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.trade.TradeJobsTest;
import com.obtania.forummaoyt.ui.activity.BalanceActivity;
import com.obtania.forummaoyt.ui.activity.CommonDialogActivity;
import com.obtania.forummaoyt.ui.activity.DialstateActivity;
import com.obtania.forummaoyt.ui.activity.EnquiryDetailActivity;
import com.obtania.forummaoyt.ui.activity.ImageBrowseActivity;
import com.obtania.forummaoyt.ui.activity.LackPointsActivity;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MaoytActivity;
import com.obtania.forummaoyt.ui.activity.ChangePhoneActivity;
import com.obtania.forummaoyt.ui.activity.PermissionDenyDialogActivity;
import com.obtania.forummaoyt.ui.activity.SetVoipPhoneActivity;
import com.obtania.forummaoyt.ui.activity.ShowImageActivity;
import com.obtania.forummaoyt.ui.activity.VoipActiveActivity;
import com.obtania.forummaoyt.ui.activity.VoipHistoryActivity;
import com.obtania.forummaoyt.ui.activity.VoipNoPointDialogActivity;
import com.obtania.forummaoyt.ui.activity.XunpanDetailsActivity;
import com.obtania.forummaoyt.ui.contry.CountryActivity;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ForumStandIn;
import stubs.server.HttpStandIn;
import stubs.server.InquiryStandIn;
import stubs.server.PayStandIn;
import stubs.server.TradeStandIn;
import stubs.server.VoipStandIn;

/** Points and balance, the VoIP dial pad and its screens, the image viewers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PointsCallJobsTest.Microphone.class)
public class PointsCallJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    /**
     * Set by phoneTab; tests that make their own account use a local variable of the same name
     * instead.
     */
    private ForumStandIn.Account lilei;

    /**
     * The device's microphone: recording starts when the app may record. (Robolectric's own
     * AudioRecord ignores the channel count in its minimum buffer size, which stereo rejects.)
     */
    @Implements(AudioRecord.class)
    public static class Microphone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // Integer division comes first, giving a tenth of a second of 16-bit samples per
            // channel: 44100 Hz stereo gives 44100 / 10 * 2 * 2 = 17640 bytes.
            return sampleRate / 10 * channels * 2;
        }

        @Implementation
        protected int native_start(int event, int session) {
            // Recording starts only once RECORD_AUDIO is granted, so tests that skip the grant
            // reach the app's permission-denied path.
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
        }
    }

    /** Signed in with points and its VoIP phone activated before, on the home's phone tab (the dial pad). */
    private MainActivity dialPad(int points) throws Exception {
        MainActivity home = phoneTab(points, "13800001111");
        app.standIns.voip.phone(lilei).telstate = "2";
        SharePreferencesUtil.getInstance().savaKeyValue(StringUtil.canipphone, "2"); // as the activation screen keeps it
        return home;
    }

    /** Signed in with points and this phone (or none), on the home's phone tab (the dial pad). */
    private MainActivity phoneTab(int points, String mobile) throws Exception {
        // The account is created first, and its points are set after sign-in but before the home
        // is launched, so the home reads the new value.
        lilei = app.standIns.forum.addAccount("lilei", "secret1");
        lilei.mobile = mobile;
        app.signedIn("lilei", "secret1");
        lilei.points = points;
        MainActivity home = app.launch(MainActivity.class, null);
        // Each call removes one recorded start, so the loop empties the queue and later waits see
        // only what follows.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the meeting home it opens over itself, the permission request
        }
        home.findViewById(R.id.enquirypage).performClick();
        // -1 is the default while nothing is stored yet, so the wait ends once the home has saved
        // the account's points.
        AppRun.waitFor(() -> home.getSharedPreferences("FULLQUIT", 0).getInt("point", -1) == points);
        return home;
    }

    private static void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // One click per character, in order, on the view showing that digit, so only
            // characters the dial pad shows can be typed.
            Screens.withText(String.valueOf(c)).performClick();
        }
    }

    /** The list row that shows this text. */
    private static View row(String text) throws Exception {
        View view = Screens.withText(text);
        // Climbs from the text's view to the child directly under the list, so the text must sit
        // inside an AdapterView.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void tapRow(String text) throws Exception {
        View view = row(text);
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        // Goes through the list's item-click handling with the adapter's id, as a real tap on the
        // row would.
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** A finger drawn from right to left across the row. */
    private static void swipeLeft(View row) {
        View list = (View) row.getParent();
        // Aims at the row's vertical middle; the finger goes down 10 px from the right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        // Six moves of 50 px, 10 ms apart, then a lift 300 px left of the start, 70 ms after it
        // went down.
        for (int i = 1; i <= 6; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, list.getWidth() - 10 - 50 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, list.getWidth() - 310, y, 0));
        // A second of main-looper time lets the swipe settle and show what it reveals.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    private static void giveResult(Activity from, Intent asked, Activity to) {
        // Runs the asking screen's onActivityResult with the finished screen's code and data,
        // matched to the request by the intent it started.
        shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void dialPadCallsAbroadAndTheServerKeepsTheCall() throws Exception {
        // With the grant, the Microphone shadow lets recording start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity home = dialPad(5);
        Screens.withText("国家/地区").performClick();
        Intent asked = AppRun.waitForNextActivity(home);
        // The home only recorded the country picker's intent, so the test launches the picker with
        // it.
        Activity countries = app.launch(CountryActivity.class, asked);
        ((TextView) countries.findViewById(R.id.search_et)).setText("44");
        AppRun.waitForText("+44");
        tapRow("+44");
        giveResult(countries, asked, home);
        // After the picked result is handed back, the home shows the code as （44）.
        AppRun.waitForText("（44）");
        type("2079460000");
        home.findViewById(R.id.dial_bo).performClick();
        Activity call = app.follow(home);
        assertTrue(call instanceof DialstateActivity);
        AppRun.waitForText("通话中");
        VoipStandIn.Call placed = app.standIns.voip.calls(lilei).get(0);
        // The number sent is the country code followed by the typed digits: "44" + "2079460000" =
        // "442079460000".
        assertEquals("442079460000", placed.to);
        assertTrue(Screens.text().contains("+44 2079460000"));
        call.findViewById(R.id.hangup_iv).performClick();
        AppRun.waitForText("通话结束");
        AppRun.waitFor(() -> placed.ended);
        assertTrue(placed.ended);
        // Two seconds pass after the call ends, after which the call screen must have finished
        // itself.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(call.isFinishing());
    }

    @Test
    public void hangingUpBeforeTheServerPlacedTheCallEndsItOncePlaced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity home = dialPad(5);
        // dialling signals that the call request has reached the server; placing holds the answer
        // until the test releases it, for at most 15 seconds.
        CountDownLatch dialling = new CountDownLatch(1), placing = new CountDownLatch(1);
        HttpStandIn voip = new HttpStandIn();
        app.standIns.voip.routes(voip);
        // Replaces the shared route for this path only.
        app.standIns.http.route("app/voipcall", asked -> { // the server places the call only a moment later
            dialling.countDown();
            placing.await(15, TimeUnit.SECONDS);
            return new String(voip.answer(asked).body, StandardCharsets.UTF_8);
        });
        type("8613800001111");
        home.findViewById(R.id.dial_bo).performClick();
        Activity call = app.follow(home);
        // The hang-up is sent while the call request is still waiting for its answer.
        assertTrue(dialling.await(15, TimeUnit.SECONDS));
        call.findViewById(R.id.hangup_iv).performClick();
        AppRun.waitForText("通话结束");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The finished call screen is destroyed before the late answer arrives.
        app.destroyFinished();
        placing.countDown();
        AppRun.waitFor(() -> app.standIns.voip.calls(lilei).stream().anyMatch(c -> c.ended));
        // Exactly one call is recorded, and it is ended after the late placement.
        assertEquals(1, app.standIns.voip.calls(lilei).size());
        assertTrue(app.standIns.voip.calls(lilei).get(0).ended);
    }

    @Test
    public void historyListsCallsDeletesOneAndCallsAnotherAgain() throws Exception {
        MainActivity home = dialPad(5);
        // A duration of 125 is shown as 2分5秒, since 125 = 2 × 60 + 5; the call added with 0 is
        // shown as 未接通.
        VoipStandIn.Call old = app.standIns.voip.addCall(lilei, "8613800001111", 125);
        app.standIns.voip.addCall(lilei, "14155550100", 0);
        Screens.withText("通话记录").performClick();
        Intent asked = AppRun.waitForNextActivity(home);
        Activity history = app.launch(VoipHistoryActivity.class, asked);
        AppRun.waitForText("通话时长：2分5秒");
        assertTrue(Screens.text().contains("14155550100\n未接通"));
        // The swipe reveals the row's 删除 button.
        swipeLeft(row("14155550100"));
        Screens.withText("删除").performClick();
        AppRun.waitFor(() -> app.standIns.voip.calls(lilei).size() == 1);
        // Only the first call is left on the server.
        assertEquals(Arrays.asList(old), app.standIns.voip.calls(lilei));
        AppRun.waitFor(() -> !screenShows("14155550100"));
        assertFalse(screenShows("14155550100"));
        tapRow("8613800001111");
        // Tapping a history row hands its number back to the home.
        giveResult(history, asked, home);
        AppRun.waitForText("8613800001111");
    }

    @Test
    public void withoutPointsTheDialPadOffersARecharge() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With 0 points, dialling opens the no-points dialog instead of a call.
        MainActivity home = dialPad(0);
        type("8613800001111");
        home.findViewById(R.id.dial_bo).performClick();
        Activity dialog = app.follow(home);
        assertTrue(dialog instanceof VoipNoPointDialogActivity);
        AppRun.waitForText("您当前的积分余额为 0 积分");
        Screens.withText("去充值").performClick();
        assertEquals(BalanceActivity.class.getName(), AppRun.waitForNextActivity(dialog).getComponent().getClassName());
        // No call was placed.
        assertTrue(app.standIns.voip.calls(lilei).isEmpty());
    }

    @Test
    public void withoutTheMicrophoneTheDialPadShowsHowToAllowIt() throws Exception {
        // Without the grant, dialling opens the permission dialog.
        MainActivity home = dialPad(5);
        type("8613800001111");
        home.findViewById(R.id.dial_bo).performClick();
        Activity dialog = app.follow(home);
        assertTrue(dialog instanceof PermissionDenyDialogActivity);
        Screens.withText("如何开启权限？").performClick();
        Activity help = app.follow(dialog);
        help.findViewById(R.id.huawei_icon).performClick();
        // The Huawei icon shows the detail image and hides the 华为手机 text.
        assertEquals(View.VISIBLE, help.findViewById(R.id.detail_image).getVisibility());
        assertFalse(screenShows("华为手机"));
        assertTrue(app.standIns.voip.calls(lilei).isEmpty());
    }

    @Test
    public void dialWithoutANumberAsksForOne() throws Exception {
        MainActivity home = dialPad(5);
        home.findViewById(R.id.dial_bo).performClick();
        // An empty number only gives a toast, and no call is placed.
        assertEquals("请输入电话号码", ShadowToast.getTextOfLatestToast());
        assertTrue(app.standIns.voip.calls(lilei).isEmpty());
    }

    @Test
    public void rechargeAsksTheBillingServiceAndStaysUnpaid() throws Exception {
        MainActivity home = dialPad(30);
        // The settings tab is opened first, so the balance entry can be reached.
        home.findViewById(R.id.settingpage).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.setting_balance).performClick();
        Activity balance = app.follow(home);
        AppRun.waitForText("充值500(送50)积分");
        // The balance number is filled in asynchronously, so the test waits for 30.
        AppRun.waitFor(() -> "30".equals(((TextView) balance.findViewById(R.id.number)).getText().toString()));
        assertEquals("30", ((TextView) balance.findViewById(R.id.number)).getText().toString());
        assertTrue(Screens.text().contains("积分余额不足"));
        AppRun.waitForText("充值积分：100积分"); // the first level, picked at once: its price comes first, as a user sees it
        tapRow("充值500(送50)积分");
        // Picking the 500 level with 50 given shows 500 + 50 = 550 points at a price of ￥50.
        AppRun.waitForText("充值积分：550积分");
        assertTrue(Screens.text().contains("支付金额：￥50"));
        ((View) Screens.withText("支付宝支付").getParent()).performClick(); // the row around the label
        Screens.withText("去充值").performClick();
        AppRun.waitFor(() -> !app.standIns.pay.orders(lilei).isEmpty());
        PayStandIn.Order order = app.standIns.pay.orders(lilei).get(0);
        // With the Alipay row picked, the order carries level "2", paytype "1", status "unpaid"
        // and 550 points.
        assertEquals(Arrays.asList("2", "1", "unpaid", 550), Arrays.asList(order.level, order.paytype, order.status, order.points));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // An unpaid order leaves the points at 30 and the balance screen open.
        assertEquals(30, lilei.points);
        assertFalse(balance.isFinishing());
        assertTrue(Screens.text().contains("30"));
    }

    @Test
    public void firstCallSetsAPhoneAndActivatesVoip() throws Exception {
        // No mobile on the account, so dialling first asks for a phone.
        MainActivity home = phoneTab(5, null);
        type("8613800001111");
        home.findViewById(R.id.dial_bo).performClick();
        Activity setPhone = app.follow(home);
        assertTrue(setPhone instanceof SetVoipPhoneActivity);
        Screens.withText("确定").performClick();
        // An empty field is refused with a toast.
        assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) setPhone.findViewById(R.id.changename_edittext)).setText("13800001111");
        Screens.withText("确定").performClick();
        Activity active = app.follow(setPhone);
        assertTrue(active instanceof VoipActiveActivity);
        VoipStandIn.Phone phone = app.standIns.voip.phone(lilei);
        assertEquals("13800001111", phone.tel);
        AppRun.waitForText("13800001111");
        Screens.withText("获取验证码").performClick();
        AppRun.waitFor(() -> phone.code != null);
        AppRun.waitForText(phone.code);
        // Without this step verification fails, as aFailedActivationChangesThePhone shows.
        app.standIns.voip.keyInCode(lilei, phone.code); // keyed in during the verification call
        Screens.withText("我已输入验证码，开始验证").performClick();
        AppRun.waitForText("激活成功");
        assertEquals("2", phone.telstate);
        AppRun.drain();
        TextView ok = active.findViewById(R.id.yanzheng);
        // After draining, the only view showing 确定 is the activation screen's yanzheng button.
        assertEquals(ok, Screens.withText("确定"));
        ok.performClick();
        Intent back = AppRun.waitForNextActivity(active);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The main screen is reopened with voip set to true, and the activation state "2" is kept
        // in preferences.
        assertTrue(back.getBooleanExtra("voip", false));
        assertEquals("2", SharePreferencesUtil.getInstance().getStringValue(StringUtil.canipphone));
    }

    @Test
    public void aFailedActivationChangesThePhone() throws Exception {
        // A mobile is set but never activated, so dialling goes straight to activation.
        MainActivity home = phoneTab(5, "13900002222");
        type("8613800001111");
        home.findViewById(R.id.dial_bo).performClick();
        Activity active = app.follow(home);
        assertTrue(active instanceof VoipActiveActivity);
        AppRun.waitForText("13900002222");
        Screens.withText("获取验证码").performClick();
        VoipStandIn.Phone phone = app.standIns.voip.phone(lilei);
        AppRun.waitFor(() -> phone.code != null);
        AppRun.waitForText(phone.code);
        Screens.withText("我已输入验证码，开始验证").performClick(); // the code was never keyed in
        AppRun.waitForText("激活失败");
        // A failed verification leaves the phone in state "1".
        assertEquals("1", phone.telstate);
        active.findViewById(R.id.change_phone).performClick();
        Intent asked = AppRun.waitForNextActivity(active);
        Activity change = app.launch(ChangePhoneActivity.class, asked);
        EditText field = change.findViewById(R.id.changename_edittext);
        // The change screen starts with the current number filled in.
        assertEquals("13900002222", field.getText().toString());
        field.setText("13900003333");
        Screens.withText("确定").performClick();
        AppRun.waitFor(change::isFinishing);
        assertTrue(change.isFinishing());
        // Changing the number stores it and resets the state to "0".
        assertEquals(Arrays.asList("13900003333", "0"), Arrays.asList(phone.tel, phone.telstate));
        giveResult(change, asked, active);
        AppRun.waitForText("13900003333");
    }

    /** A picture as a camera saves it. */
    private static byte[] picture(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x30 ARGB bitmap saved as PNG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The screen of this type that the home opens (after the meeting home and the permission request). */
    private static Intent opened(Activity home, Class<?> type) throws Exception {
        Intent next;
        // Skips intents without a component and screens of other types, waiting again each time,
        // until one for the given type appears; each wait fails the test if nothing comes.
        do {
            next = AppRun.waitForNextActivity(home);
        } while (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Shows the picture served (40x30, as the viewer scaled it), not a placeholder. */
    private static boolean showsThe40x30(ImageView view) {
        Drawable shown = view.getDrawable();
        // Glide's drawable is checked before the plain BitmapDrawable; any other drawable, or
        // none, counts as no picture.
        Bitmap bitmap = shown instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) shown).getBitmap()
                : shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        // Checks for a 4:3 shape within 4 px: 40x30 gives 120 - 120 = 0, and 41x30 gives 3, which
        // still passes.
        return bitmap != null && Math.abs(bitmap.getWidth() * 3 - bitmap.getHeight() * 4) <= 4;
    }

    @Test
    public void membersAvatarOpensLargeAndATapClosesIt() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmeimei", "secret");
        // The returned address carries the picture's id after &id=, to be served at the "middle"
        // size.
        hanmei.icon = app.standIns.pictures.add(picture(40, 30), "middle");
        app.signedIn("lilei", "secret1");
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.friendpage).performClick();
        // Switching to the friends tab builds the view asynchronously, so the test waits for the
        // add button to exist.
        AppRun.waitFor(() -> home.findViewById(R.id.add_echat) != null);
        AppRun.drain();
        home.findViewById(R.id.add_echat).performClick();
        Activity contacts = app.follow(home);
        AppRun.waitForText("添加联系人");
        ((View) Screens.withText("添加联系人").getParent()).performClick();
        Activity add = app.follow(contacts);
        AppRun.waitForText("hanmeimei");
        tapRow("hanmeimei");
        Activity member = app.follow(add);
        AppRun.waitForTextOn(member, "hanmeimei"); // the member's data, the avatar's address with it (the list behind shows the avatar too)
        String id = hanmei.icon.replaceAll(".*&id=(\\d+).*", "$1");
        // The member screen loads the avatar at the middle size before it is opened large.
        AppRun.waitFor(() -> app.standIns.pictures.served.contains(id + " middle"));
        member.findViewById(R.id.myimage).performClick();
        Activity browse = app.follow(member);
        assertTrue(browse instanceof ImageBrowseActivity);
        ImageView shown = browse.findViewById(R.id.image);
        AppRun.waitFor(() -> showsThe40x30(shown));
        assertTrue(showsThe40x30(shown));
        // The browser asks for the big size.
        assertTrue(app.standIns.pictures.served.contains(id + " big"));
        shown.performClick();
        // One tap on the picture closes the browser.
        assertTrue(browse.isFinishing());
    }

    @Test
    public void chatHistoryPictureOpensLarge() throws Exception {
        ForumStandIn.Account lilei = app.standIns.forum.addAccount("lilei", "secret1");
        String url = app.standIns.pictures.add(picture(40, 30), "big");
        app.standIns.trade.addChat(lilei, "Tom", "tom@buyer.example", url, "Hello");
        Activity maoyt = TradeJobsTest.dashboard(app, "lilei");
        AppRun.waitForText("历史记录");
        Screens.withText("历史记录").performClick();
        Activity history = app.follow(maoyt);
        AppRun.waitForText("Tom(tom@buyer.example)");
        tapRow("Tom(tom@buyer.example)");
        Activity detail = app.follow(history);
        AppRun.waitForTextOn(detail, "Hello"); // the history behind shows it too
        ListView chat = detail.findViewById(R.id.chat_list);
        // The first chat row's avatar must show the served picture before it is tapped.
        ImageView small = chat.getChildAt(0).findViewById(R.id.user_avator);
        AppRun.waitFor(() -> showsThe40x30(small));
        assertTrue(showsThe40x30(small));
        small.performClick();
        Activity large = app.follow(detail);
        assertTrue(large instanceof ShowImageActivity);
        ImageView shown = large.findViewById(R.id.image);
        AppRun.waitFor(() -> showsThe40x30(shown));
        assertTrue(showsThe40x30(shown));
        // The large view loads the big size of the same picture.
        assertTrue(app.standIns.pictures.served.contains(url.replaceAll(".*&id=(\\d+).*", "$1") + " big"));
    }

    @Test
    public void confirmingAPurchaseWithTooFewPointsOffersARechargeThatStaysUnpaid() throws Exception {
        ForumStandIn.Account lilei = app.standIns.forum.addAccount("lilei", "secret1");
        // The account has 3 points, and confirming this purchase letter costs 20.
        lilei.points = 3;
        ForumStandIn.Inquiry inquiry = app.standIns.forum.addInquiry(lilei, "Buy 200 lamps");
        TradeStandIn.Letter letter = new TradeStandIn.Letter();
        letter.purchase = true;
        letter.points = 20;
        app.standIns.trade.site(lilei).letters.put(inquiry.id, letter);
        MaoytActivity maoyt = TradeJobsTest.dashboard(app, "lilei");
        TradeJobsTest.page(maoyt, "旺站询盘中心");
        maoyt.findViewById(R.id.maoyt_enquiry_tab_purchase).performClick();
        AppRun.waitForText("Buy 200 lamps");
        tapRow("Buy 200 lamps");
        // The detail screen is found among the screens the dashboard starts, then launched with
        // its intent.
        Activity detail = app.launch(EnquiryDetailActivity.class, opened(maoyt, EnquiryDetailActivity.class));
        AppRun.waitForTextOn(detail, "Buy 200 lamps"); // the list behind shows it too
        // The confirm button sits below the fold, so it is scrolled into view.
        Screens.scrollTo(detail.findViewById(R.id.enquiry_detail_confirm));
        detail.findViewById(R.id.enquiry_detail_confirm).performClick();
        Activity lack = app.launch(LackPointsActivity.class, opened(detail, LackPointsActivity.class));
        AppRun.waitForText("充值积分：100 积分");
        assertTrue(Screens.text().contains("您当前的余额为3积分，确认该条采购意向需要消费20积分"));
        assertTrue(Screens.text().contains("充值500送(50)积分"));
        Screens.withText("去充值").performClick();
        AppRun.waitFor(() -> !app.standIns.pay.orders(lilei).isEmpty());
        PayStandIn.Order order = app.standIns.pay.orders(lilei).get(0);
        // Nothing is picked, so the order is for this inquiry at level "1" (100 points) with
        // paytype "2", unpaid.
        assertEquals(Arrays.asList(String.valueOf(inquiry.id), "1", "2", "unpaid", 100),
                Arrays.asList(order.iid, order.level, order.paytype, order.status, order.points));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, lilei.points);
        // The points stay at 3, the letter stays unconfirmed, and the recharge screen stays open.
        assertFalse(letter.confirmed || lack.isFinishing());
    }

    @Test
    public void aRecommendedInquiryWithTooFewCoinsSaysHowToGetMore() throws Exception {
        ForumStandIn.Account lilei = app.standIns.forum.addAccount("lilei", "secret1");
        // 5 coins against an offer that costs 10.
        lilei.coins = 5;
        InquiryStandIn.Offer offer = app.standIns.inquiries.add("求购LED灯", 10);
        app.signedIn("lilei", "secret1");
        // The extras make the home act on an inquiry push for this offer and open its details.
        MainActivity home = app.launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notifyType", "101").putExtra("id", String.valueOf(offer.id))); // an inquiry push
        Activity details = app.launch(XunpanDetailsActivity.class, opened(home, XunpanDetailsActivity.class));
        AppRun.waitForText("确认该询盘需要10金币，您当前有5金币");
        details.findViewById(R.id.xunpan_details_buy).performClick();
        Activity dialog = app.launch(CommonDialogActivity.class, opened(details, CommonDialogActivity.class));
        AppRun.waitForText("金币不足");
        Screens.withText("我知道了").performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(5, lilei.coins);
        // Dismissing the dialog buys nothing and leaves the coins unchanged.
        assertTrue(app.standIns.inquiries.bought(lilei).isEmpty());
    }

    /**
     * Wraps the checked exception so the check can be used inside waitFor lambdas.
     */
    private static boolean screenShows(String text) {
        try {
            return Screens.text().contains(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
