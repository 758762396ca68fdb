package com.obtania.forummaoyt.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.R;

import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.MaoytActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ForumStandIn;
import stubs.server.TradeStandIn;

/** The seller's trade jobs: the dashboard, inquiries, buyer chat, notices and the picture centre. */
@RunWith(RobolectricTestRunner.class)
public class TradeJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    /** The signed-in seller opens the trade dashboard the way the home does (flag onlineMarking). */
    private MaoytActivity dashboard(String user) throws Exception {
        app.signedIn(user, "secret1");
        Intent marking = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("flag", "onlineMarking");
        MainActivity home = app.launch(MainActivity.class, marking);
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && MaoytActivity.class.getName().equals(next.getComponent().getClassName())) {
                return app.launch(MaoytActivity.class, next);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dashboard");
    }

    /** Picks another page from the title's drop-down, as the user does. */
    private static void page(MaoytActivity maoyt, String title) throws Exception {
        maoyt.findViewById(R.id.maoyt_title).performClick();
        ListView pages = maoyt.findViewById(R.id.maoyt_listview);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (title.contentEquals(((TextView) pages.getChildAt(i).findViewById(R.id.maoyt_choose_text)).getText())) {
                shadowOf(pages).performItemClick(i);
            }
        }
        assertEquals(title, ((TextView) maoyt.findViewById(R.id.maoyt_title)).getText().toString());
    }

    @Test
    public void dashboardShowsTheSitesFiguresAndChatHistory() throws Exception {
        ForumStandIn.Account hanmei = app.standIns.forum.addAccount("hanmei", "secret1");
        app.standIns.forum.addInquiry(hanmei, "求购LED灯");
        TradeStandIn.Site site = app.standIns.trade.site(hanmei);
        site.domain = "hanmei.trade.example";
        site.visits.put("05-01", 3);
        site.visits.put("05-07", 9);
        TradeStandIn.Chat chat = app.standIns.trade.addChat(hanmei, "Tom", "tom@buyer.example", "Hello", "Price of LED?");
        MaoytActivity maoyt = dashboard("hanmei");
        page(maoyt, "旺站概况");
        AppRun.waitForText("12\n本周\n访问");
        String shown = Screens.text();
        assertTrue(shown, shown.contains("hanmei.trade.example\n1\n未读询盘") && shown.contains("05\n月\n07\n日"));

        Screens.withText("历史记录").performClick();
        Activity history = app.follow(maoyt);
        AppRun.waitForText("Price of LED?");
        View row = Screens.withText("Tom(tom@buyer.example)");
        ListView rows = ((PullToRefreshListView) history.findViewById(R.id.my_list)).getRefreshableView();
        shadowOf(rows).performItemClick(rows.getPositionForView(row));
        Intent detail = AppRun.waitForNextActivity(history);
        assertEquals(String.valueOf(chat.id), detail.getStringExtra("id"));
        app.launch(Class.forName(detail.getComponent().getClassName()).asSubclass(Activity.class), detail);
        AppRun.waitForText("Hello");
    }
}
