package com.obtania.forummaoyt.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ui.activity.ActivityLogin;
import com.obtania.forummaoyt.ui.activity.MainActivity;
import com.obtania.forummaoyt.ui.activity.PrivateActivity;
import com.obtania.forummaoyt.ui.activity.TuiJianQunZuDialogActivity;
import com.obtania.forummaoyt.ui.activity.UserdataActivity;
import com.obtania.forummaoyt.ui.activity.WelcomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ForumStandIn;

/** The program's start as a user meets it: consent, sign-in check, the home screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Each test gets its own run from this rule: app.launch and app.follow build activities,
     * app.signedIn stores a sign-in, and app.standIns holds the forum and IM servers the tests
     * seed.
     */
    @Rule
    public final AppRun app = new AppRun();

    /**
     * Runs before every test, so the broadcast is already sent when the first activity registers a
     * receiver for CONNECTIVITY_ACTION; a sticky broadcast is handed to a receiver as soon as it
     * registers.
     */
    @Before
    public void phoneConnectivity() { // a phone's connectivity broadcast is sticky before the first screen
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void firstStartAsksConsentAndRefusingCloses() throws Exception {
        WelcomeActivity welcome = app.launch(WelcomeActivity.class, null);
        // withText searches the top window first, so this finds the link in the consent prompt
        // that sits above WelcomeActivity.
        Screens.withText("《隐私政策》").performClick();
        Intent page = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PrivateActivity.class.getName(), page.getComponent().getClassName());
        // The page to show travels in the "address" extra, so PrivateActivity is checked by its
        // intent and is never launched.
        assertEquals("https://www.vendor.example/privacy.html", page.getStringExtra("address"));
        Screens.withText("暂不使用").performClick();
        // Refusing only has to finish Welcome; no other started activity is checked.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void agreeingWithoutSignInLeadsToMainThenLogin() throws Exception {
        // No saved sign-in and no consent yet, so Welcome shows the consent prompt before anything
        // else.
        WelcomeActivity welcome = app.launch(WelcomeActivity.class, null);
        Screens.withText("同意").performClick();
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The intent Welcome started is launched by hand; with no saved sign-in, MainActivity's
        // first started intent must be ActivityLogin.
        MainActivity home = app.launch(MainActivity.class, main);
        assertEquals(ActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeOffersANewerRelease() throws Exception {
        // The release is published before home is launched, so the update check made at launch
        // sees version 34.0.
        app.standIns.forum.publishRelease("34.0", "http://download.example/app.apk", "修复问题", false);
        MainActivity home = app.launch(MainActivity.class, null);
        // The check answers in the background: up to 100 rounds of idling the main looper and
        // sleeping 50 ms, about 5 s, until any window shows "v34.0". The assertion's message then
        // lists all visible text if it never did.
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
        // Welcome starts MainActivity only after its sign-in call returns, not during launch, so
        // the intent is waited for.
        Intent next = AppRun.waitForNextActivity(welcome);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // USERINFO in the cache must now name lilei, which shows that the saved credentials were
        // used.
        assertTrue(LocalApplication.cache.getAsString("USERINFO").contains("lilei"));
    }

    @Test
    public void signedInHomeOpensEachTab() throws Exception {
        // Runs the sign-in test as setup, so lilei is signed in before MainActivity is built.
        savedSignInIsRenewedAndReachesMain();
        app.standIns.forum.addGroup("外贸交流群"); // a group chat to recommend
        Intent mainIntent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity home = app.launch(MainActivity.class, mainIntent);
        // A signed-in home first starts the meeting module's MainActivity, a different class with
        // the same simple name, so the full name is compared.
        assertEquals(com.obtania.forummaoyt.meet.MainActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // mainpage comes last, so the loop ends back on the home tab. After each click exactly one
        // fragment must be visible, however many fragments have been added by then.
        int[] tabs = {R.id.chatpage, R.id.friendpage, R.id.enquirypage, R.id.settingpage, R.id.mainpage};
        for (int tab : tabs) {
            home.findViewById(tab).performClick();
            // The fragment transaction a click commits runs on the main looper, so the looper is
            // idled before visibility is counted.
            ShadowLooper.idleMainLooper();
            int shown = 0;
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                shown += fragment.isVisible() ? 1 : 0;
            }
            assertEquals("one tab shown after clicking " + home.getResources().getResourceEntryName(tab), 1, shown);
        }
        Intent recommend = AppRun.waitForNextActivity(home); // the chat tab recommends groups, in a dialog
        // Each call returns the next recorded intent. Intents with no component are skipped, and
        // the first one that names a class must be the recommendation dialog.
        while (recommend.getComponent() == null) { // past what the other tabs asked of the system
            recommend = AppRun.waitForNextActivity(home);
        }
        assertEquals(TuiJianQunZuDialogActivity.class.getName(), recommend.getComponent().getClassName());
        // isFloating shows the dialog activity is drawn in a floating window, not full screen.
        assertTrue(app.launch(TuiJianQunZuDialogActivity.class, recommend).getWindow().isFloating());
    }

    @Test
    public void signingInOnTheLoginScreenPutsTheAccountOnlineInIm() throws Exception {
        app.standIns.forum.addAccount("lilei", "secret1");
        app.standIns.forum.addBoard("外贸论坛");
        WelcomeActivity welcome = app.launch(WelcomeActivity.class, null);
        Screens.withText("同意").performClick();
        // follow launches the activity the given one started: Welcome leads to home, and home
        // leads to login because no sign-in is saved.
        MainActivity home = (MainActivity) app.follow(welcome);
        ActivityLogin login = (ActivityLogin) app.follow(home);
        ((EditText) login.findViewById(R.id.name)).setText("lilei");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        Screens.withText("登录").performClick();
        int imId = app.standIns.im.userId("lilei");
        // Both must hold: login finishes after the forum sign-in, while the IM sign-in and device
        // token arrive later.
        AppRun.waitFor(() -> login.isFinishing() && !app.standIns.im.deviceToken(imId).isEmpty());
        assertTrue(login.isFinishing());
        assertTrue(app.standIns.im.isOnline(imId));
        // The token must end with the IM user id: for id 12 it ends in "12".
        assertTrue(app.standIns.im.deviceToken(imId).endsWith(String.valueOf(imId)));
        // Robolectric does not route results between activities, so login's canceled result is
        // delivered to home by hand; home then goes on to load the boards.
        shadowOf(home).receiveResult(login.getIntent(), Activity.RESULT_CANCELED, null);
        AppRun.waitForText("外贸论坛");
        home.findViewById(R.id.friendpage).performClick();
        // Opening the friend tab must store CommonTerminoloyList in the ECHAT-SET preferences,
        // which happens after a background fetch, so it is waited for.
        AppRun.waitFor(() -> home.getSharedPreferences("ECHAT-SET", 0).contains("CommonTerminoloyList"));
        assertTrue(home.getSharedPreferences("ECHAT-SET", 0).contains("CommonTerminoloyList"));
    }

    @Test
    public void loginScreenRefusesAnEmptyOrWrongPassword() throws Exception {
        app.standIns.forum.addAccount("lilei", "secret1");
        ActivityLogin login = (ActivityLogin) app.follow(app.launch(MainActivity.class, null));
        ((EditText) login.findViewById(R.id.name)).setText("lilei");
        // Only the name is filled in, so the click is refused on the phone and its toast is there
        // at once with no wait.
        Screens.withText("登录").performClick();
        assertEquals("邮箱或者密码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        Screens.withText("登录").performClick();
        AppRun.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused sign-in leaves the account with no auth3.
        assertNull(app.standIns.forum.account("lilei").auth3);
    }

    @Test
    public void profilePushOpensTheProfileWithItsFields() throws Exception {
        app.standIns.im.addAccount("lilei", "YOUR_IM_PASSWORD_PREFIX" + "lilei"); // MainActivity routes pushes once in IM
        app.signedIn("lilei", "secret1");
        // Gender "1" must be shown as 男, as the wait below checks.
        app.standIns.forum.account("lilei").gender = "1";
        // notifyType "5" in the intent is the push that asks for the profile.
        MainActivity home = app.launch(MainActivity.class, new Intent().putExtra("notifyType", "5"));
        Intent next = AppRun.waitForNextActivity(home);
        // Home may start other screens first, such as the meeting module, so intents are skipped
        // until one names UserdataActivity.
        while (next.getComponent() == null || !UserdataActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = AppRun.waitForNextActivity(home);
        }
        app.launch(UserdataActivity.class, next);
        AppRun.waitForText("男");
        assertTrue(Screens.text().contains("个人资料"));
    }

    @Test
    public void homeTabShowsTheForumsBoards() throws Exception {
        // The board is added before the sign-in setup runs and before home is launched, so the
        // home tab's first load lists it.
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
