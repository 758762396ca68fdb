package com.obtania.forummaoyt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import androidx.fragment.app.Fragment;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.PrivateActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.ForumStandIn;

/** The program's start as a user meets it: consent, sign-in check, the home screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Rule
    public final AppRun app = new AppRun();

    @Test
    public void firstStartAsksConsentAndRefusingCloses() throws Exception {
        WelcomeActivity welcome = app.launch(WelcomeActivity.class, null);
        Screens.withText("《隐私政策》").performClick();
        Intent page = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PrivateActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.vendor.example/privacy.html", page.getStringExtra("address"));
        Screens.withText("暂不使用").performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void agreeingWithoutSignInLeadsToMainThenLogin() throws Exception {
        WelcomeActivity welcome = app.launch(WelcomeActivity.class, null);
        Screens.withText("同意").performClick();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity home = app.launch(MainActivity.class, main);
        assertEquals(ActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeOffersANewerRelease() throws Exception {
        app.standIns.forum.publishRelease("34.0", "http://download.example/app.apk", "修复问题", false);
        MainActivity home = app.launch(MainActivity.class, null);
        for (int i = 0; i < 100 && !Screens.text().contains("v34.0"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(Screens.text(), Screens.text().contains("v34.0"));
    }

    @Test
    public void savedSignInIsRenewedAndReachesMain() throws Exception {
        app.standIns.forum.addAccount("lilei", "secret1");
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).edit().putBoolean("ismack", false).commit();
        LocalApplication.cache.put("EC_AUTH3", "expired");
        LocalApplication.cache.put("yonghu", "lilei");
        LocalApplication.cache.put("mima", "secret1");
        WelcomeActivity welcome = app.launch(WelcomeActivity.class, null);
        Intent next = AppRun.waitForNextActivity(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(LocalApplication.cache.getAsString("USERINFO").contains("lilei"));
    }

    @Test
    public void signedInHomeOpensEachTab() throws Exception {
        savedSignInIsRenewedAndReachesMain();
        Intent mainIntent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity home = app.launch(MainActivity.class, mainIntent);
        assertEquals(com.obtania.forummaoyt.meet.MainActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        int[] tabs = {R.id.chatpage, R.id.friendpage, R.id.enquirypage, R.id.settingpage, R.id.mainpage};
        for (int tab : tabs) {
            home.findViewById(tab).performClick();
            ShadowLooper.idleMainLooper();
            int shown = 0;
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                shown += fragment.isVisible() ? 1 : 0;
            }
            assertEquals("one tab shown after clicking " + home.getResources().getResourceEntryName(tab), 1, shown);
        }
    }

    @Test
    public void signedInHomeLogsIntoIm() throws Exception {
        int imId = app.standIns.im.addAccount("lilei", "YOUR_IM_PASSWORD_PREFIX" + "lilei");
        ServiceController<IMService> service = Robolectric.buildService(IMService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), service.get().onBind(new Intent()));
        savedSignInIsRenewedAndReachesMain();
        app.launch(MainActivity.class, null);
        try {
            for (int i = 0; i < 100 && !app.standIns.im.isOnline(imId); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue(app.standIns.im.isOnline(imId));
        } finally {
            IMLoginManager.instance().logOut();
            for (int i = 0; i < 100 && IMSocketManager.instance().getMsgServerThread() != null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            service.destroy();
        }
    }

    @Test
    public void homeTabShowsTheForumsBoards() throws Exception {
        app.standIns.forum.addBoard("外贸论坛");
        savedSignInIsRenewedAndReachesMain();
        app.launch(MainActivity.class, null);
        AppRun.waitForText("外贸论坛");
    }

    @Test
    public void tabsShowTheAccountsInquiriesAndProfile() throws Exception {
        savedSignInIsRenewedAndReachesMain();
        ForumStandIn.Account lilei = app.standIns.forum.account("lilei");
        app.standIns.forum.addInquiry(lilei, "求购LED灯");
        lilei.realname = "李雷";
        MainActivity home = app.launch(MainActivity.class, null);
        home.findViewById(R.id.chatpage).performClick();
        AppRun.waitForText("求购LED灯");
        home.findViewById(R.id.settingpage).performClick();
        AppRun.waitForText("李雷");
    }
}
