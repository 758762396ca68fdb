/*
 * Robolectric tests that drive the meeting app the way a user would, from its splash screen
 * through login, the main screen, meetings, settings, diagnosis, server regions and reconnects.
 * Each test checks what the screens show and what the app.standIns servers recorded. Before each
 * test the IMService is bound into the shadow application. Afterwards the test logs out, waits for
 * the message-server thread to end and resets the IM socket statics and preferences, so the next
 * test starts from a clean state. The helpers step the main looper 100 ms at a time and sleep in
 * real time between steps, so background network threads can make progress. The last test drives
 * the Janus StateMachine directly through a small Step state.
 */
package com.obtania.forummaoyt.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.meet.base.EncryptUtils;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisActivity;
import com.obtania.forummaoyt.meet.janus.statemachine.AbstractState;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;
import com.obtania.forummaoyt.meet.janus.statemachine.StateMachine;
import com.obtania.forummaoyt.meet.meet.FeedbackActivity;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity2;
import com.obtania.forummaoyt.meet.meet.ad.AdWebActivity;
import com.obtania.forummaoyt.meet.other.AccountManagerActivity;
import com.obtania.forummaoyt.meet.other.AdvanceSettingActivity;
import com.obtania.forummaoyt.meet.other.DeviceUtils;
import com.obtania.forummaoyt.meet.other.SettingActivity;
import com.obtania.forummaoyt.meet.other.WebActivityForAgreement;
import com.obtania.forummaoyt.meet.other.WebBean;
import com.obtania.forummaoyt.meet.meet.StartMeetBean;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The meeting app's jobs outside the room, from its own start (SplashActivity) as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MeetJobsTest {

    /**
     * The rule supplies the standIns servers and the launch and destroyFinished calls that the
     * helpers and tests rely on.
     */
    @Rule
    public final AppRun app = new AppRun();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in bindImService and destroyed in leaveNoProxy, so each test gets its own
     * IMService.
     */
    private ServiceController<IMService> service;

    @Before
    public void bindImService() {
        SharePreferencesUtil.getInstance().clear(); // a static instance: earlier tests' choices (consent, nickname) stay in it
        // Under Robolectric, bindService reaches nothing unless the shadow application is told
        // which binder to return. Registering this created service's onBind result lets the app's
        // bind calls reach a real IMService.
        service = Robolectric.buildService(IMService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, IMService.class), service.get().onBind(new Intent()));
    }

    @After
    public void leaveNoProxy() throws Exception {
        IMLoginManager.instance().logOut();
        // The IM statics below are reset only after the message-server thread is gone, so none of
        // them changes under a live connection.
        AppRun.waitFor(() -> IMSocketManager.instance().getMsgServerThread() == null);
        IMLoginManager.instance().setClientInfo("");
        // IMSocketManager keeps the socket creator, the immediate-connect flag and the host as
        // statics, so they outlive the test unless they are put back here.
        IMSocketManager.instance().setSocketCreator(null);
        IMSocketManager.setEnableImmediateConnectIM(false);
        IMSocketManager.setIMHost("", 8000);
        // The service is destroyed only after logout, once nothing still uses its binder.
        service.destroy();
        SharePreferencesUtil.getInstance().clear();
    }

    /** The screen the activity starts next, launched; the app's clock runs meanwhile. */
    private Activity next(Activity from) throws Exception {
        // This allows up to 200 rounds of 100 ms on the app's clock, about 20 s, plus at least 6 s
        // of real sleep, before the wait gives up.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // getNextStartedActivity consumes the intent, so each started screen is handed out
            // once.
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                // The intent's target class is loaded by name and launched with the same intent,
                // so its extras reach the new screen.
                Activity screen = app.launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
                // Screens that called finish are torn down only after the new screen is up.
                app.destroyFinished();
                return screen;
            }
            // The real-time pause lets the app's network threads run between looper steps.
            Thread.sleep(30);
        }
        // The failure message lists the text of what is on screen, to show where the flow stopped.
        throw new AssertionError("no next screen; showing:\n" + Screens.text());
    }

    /**
     * Integer division sets the number of rounds: idle(500) runs 5 rounds of 100 ms app time and
     * 30 ms real sleep each, while anything under 100 does nothing.
     */
    private static void idle(int ms) throws InterruptedException {
        for (int i = 0; i < ms / 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
    }

    private static boolean shows(String text) {
        // The checked exception from Screens.text is wrapped so this can be called inside waitFor
        // lambdas.
        try {
            return Screens.text().contains(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void waitForToast(String text) throws Exception {
        // Each poll advances the looper first, because toasts are posted to the main thread and
        // appear only when it runs.
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
        // The final assert puts the expected and actual toast text in its failure message.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private LoginActivity loginScreen() throws Exception {
        // Preferences were cleared in bindImService, so the splash asks for consent again, and
        // tapping the agree text leads on to the login screen.
        SplashActivity splash = app.launch(SplashActivity.class, null);
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shows(context.getString(R.string.agree));
        });
        Screens.withText(context.getString(R.string.agree)).performClick();
        return (LoginActivity) next(splash);
    }

    /**
     * The view under the given id is cast to EditText, so the id must name a text field on that
     * screen.
     */
    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private LoginActivity vipLogin(LoginActivity login, String name, String password) throws Exception {
        // The login screen switches to VIP mode through its "VIP account" text. The agreement box
        // is then ticked with setChecked instead of a click. The same login screen is returned so
        // the caller can hand it to next().
        Screens.withText("VIP account").performClick();
        fill(login, R.id.user_name, name);
        fill(login, R.id.user_password, password);
        ((CheckBox) login.findViewById(R.id.agree_agreement_checkbox)).setChecked(true);
        Screens.withText("Log in").performClick();
        return login;
    }

    private MainActivity guestMain(String nickname) throws Exception {
        // A guest logs in with only a nickname and no password.
        LoginActivity login = loginScreen();
        fill(login, R.id.user_name, nickname);
        ((CheckBox) login.findViewById(R.id.agree_agreement_checkbox)).setChecked(true);
        Screens.withText("Log in").performClick();
        MainActivity main = (MainActivity) next(login);
        AppRun.waitFor(() -> MainActivity.isIP_CN); // the stand-in places the caller in China: the join dialog asks for a phone
        return main;
    }

    /** Fills the join dialog and confirms it. */
    private static void join(MainActivity main, int meetingId, String phone) throws Exception {
        // The dialog is shown only after the looper runs the click, which is why the idle comes
        // before getLatestDialog picks it up.
        main.findViewById(R.id.join_meet).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.join_meet_input_meet_id)).setText(String.valueOf(meetingId));
        ((EditText) dialog.findViewById(R.id.phone_number)).setText(phone);
        Screens.withText(main.getString(R.string.confirm)).performClick();
    }

    /** The shown ad image of the waiting view (the pager's page). */
    private static android.view.View adImage(android.view.View view) {
        // The search is depth-first and returns the first ImageView that is shown and has a click
        // listener. isShown skips pager pages that are not on screen.
        if (view instanceof android.widget.ImageView && view.isShown() && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = adImage(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // null means no view in the subtree matched.
        return null;
    }

    private StartMeetBean room(MainActivity main) throws Exception {
        // This waits for the intent that main starts and checks that it targets MeetRoomActivity2.
        // It returns the startMeetBean extra without launching the room itself.
        Intent room = AppRun.waitForNextActivity(main);
        assertEquals(MeetRoomActivity2.class.getName(), room.getComponent().getClassName());
        return (StartMeetBean) room.getSerializableExtra("startMeetBean");
    }

    @Test
    public void vipAccountLogsInThroughUcAndImAsNameUc() throws Exception {
        // addAccount returns the UC uid that the login is expected to carry into main.
        int uid = app.standIns.meetUc.addAccount("wang@corp.example", "pw-123");
        MainActivity main = (MainActivity) next(vipLogin(loginScreen(), "wang@corp.example", "pw-123"));
        // Main gets the UC login result as the serializable ucInfo extra, including its uid and
        // token.
        assertEquals(uid, ((LoginUCResponse.Bean) main.getIntent().getSerializableExtra("ucInfo")).uid);
        assertEquals(app.standIns.meetUc.account("wang@corp.example").token,
                ((LoginUCResponse.Bean) main.getIntent().getSerializableExtra("ucInfo")).token);
        // The IM account for a VIP login is looked up by MD5 of "ucMode_" + name + "_uc". Finding
        // that user id logged in and online shows the UC login went on to log into IM under that
        // derived name.
        int im = app.standIns.im.userId(EncryptUtils.MD5("ucMode_wang@corp.example_uc"));
        assertEquals(im, IMLoginManager.instance().getLoginId());
        assertTrue(app.standIns.im.isOnline(im));
        // The create button being shown confirms that main has finished laying out.
        assertTrue(main.findViewById(R.id.create_meet).isShown());
    }

    @Test
    public void loginRefusesAnUntickedAgreementAndAWrongVipPassword() throws Exception {
        app.standIns.meetUc.addAccount("li@corp.example", "right");
        LoginActivity login = loginScreen();
        // The agreement box is left unticked here, so login must stop at the toast without
        // starting any screen.
        fill(login, R.id.user_name, "Guest Li");
        Screens.withText("Log in").performClick();
        waitForToast(context.getString(R.string.tip_must_agree_agreement));
        assertNull(shadowOf(login).getNextStartedActivity());

        vipLogin(login, "li@corp.example", "wrong");
        // The wrong-password toast text comes from the UC server's answer for that account.
        waitForToast("账号 li@corp.example 的密码不正确");
        // Half a second of app time gives a late screen start a chance to appear before the check.
        idle(500);
        assertNull(shadowOf(login).getNextStartedActivity());
        // A user id of 0 means the IM server has no account under the derived hash, so the failed
        // VIP login never reached IM.
        assertEquals(0, app.standIns.im.userId(EncryptUtils.MD5("ucMode_li@corp.example_uc")));
    }

    @Test
    public void loginRefusesANicknameOverSixtyCharacters() throws Exception {
        LoginActivity login = loginScreen();
        fill(login, R.id.user_name, "Guest ZhangZhangZhangZhangZhangZhangZhangZhangZhangZhangZhang"); // 61 characters
        ((CheckBox) login.findViewById(R.id.agree_agreement_checkbox)).setChecked(true);
        Screens.withText("Log in").performClick();
        // The nickname holds only letters and one space, so any refusal here comes from its
        // length.
        String tip = "The nickname may hold letters, digits, Chinese, spaces and - . @ only";
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The wait also ends if a screen starts, so a login that is wrongly accepted fails on
            // the assert below instead of timing out. peek leaves the intent in place for the
            // later check.
            return shows(tip) || shadowOf(login).peekNextStartedActivity() != null;
        });
        // Screens.text is the failure message, to show what appeared instead of the tip.
        assertTrue(Screens.text(), shows(tip));
        idle(500);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void hostCreatesAMeetingAndEntersItsRoom() throws Exception {
        MainActivity main = guestMain("ecer Wang");
        main.findViewById(R.id.create_meet).performClick();
        ShadowLooper.idleMainLooper();
        // The create dialog's nickname field is prefilled with the name used at login.
        assertEquals("ecer Wang", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.create_meet_input_nickname)).getText().toString());
        Screens.withText(main.getString(R.string.confirm)).performClick();
        StartMeetBean meeting = room(main);
        assertTrue(meeting.isCreator);
        assertEquals("ecer Wang", meeting.nickName);
        // Status 0 is the state that the join test gives its running meeting, so a newly created
        // meeting is running at once.
        assertEquals(0, app.standIns.im.meetingStatus((int) meeting.meetId));
        assertTrue(app.standIns.im.inMeeting((int) meeting.meetId, IMLoginManager.instance().getLoginId()));
    }

    @Test
    public void joinByNumberAnswersEachStateOfTheMeeting() throws Exception {
        // There are three cases: 999 was never added, status 1 is a finished meeting and status 0
        // is a running one. Each needs its own answer.
        int host = app.standIns.im.addAccount("host", "pw");
        int finished = app.standIns.im.addMeeting(host, 1, "");
        int running = app.standIns.im.addMeeting(host, 0, "");
        MainActivity main = guestMain("Guest Zhao");
        join(main, 999, "13800138000");
        waitForToast(main.getString(R.string.meet_not_exist));
        join(main, finished, "13800138000");
        waitForToast(main.getString(R.string.tip_meet_has_finished));
        join(main, running, "13800138000");
        StartMeetBean meeting = room(main);
        assertEquals(running, meeting.meetId);
        // A joiner enters the room as a non-creator.
        assertEquals(false, meeting.isCreator);
        int me = IMLoginManager.instance().getLoginId();
        assertTrue(app.standIns.im.inMeeting(running, me));
        // The phone typed into the join dialog is stored on the server for this user, because the
        // join dialog asks for a phone from a caller placed in China.
        assertEquals("13800138000", app.standIns.im.phone(me));
    }

    @Test
    public void joiningAMeetingNotYetStartedWaitsWithAdsThenEntersWhenTheHostStarts() throws Exception {
        int host = app.standIns.im.addAccount("host", "pw");
        // The start time is in epoch seconds, one hour from now, so the meeting is still only
        // planned when the guest joins.
        long start = System.currentTimeMillis() / 1000 + 3600;
        int planned = app.standIns.im.addMeeting(host, 2, "{\"meeting_time\":" + start + ",\"delay_reason\":0}");
        // The JSON holds one h5 ad under chinese, with an image and a link. The link is what the
        // ad page must open.
        app.standIns.im.setMeetingAds(planned, "{\"wait_ad_info\":{\"chinese\":{\"h5\":[{\"image\":\"https://cdn.example/expo.png\","
                + "\"link\":\"https://promo.example/expo.html\"}]}}}");
        MainActivity main = guestMain("Guest Sun");
        join(main, planned, "13800138001");
        AppRun.waitForText("预计会议时间");
        assertTrue(main.findViewById(R.id.wait_join_view).isShown());
        // While the waiting view is up, no room has been started yet.
        assertNull(shadowOf(main).getNextStartedActivity());
        adImage(main.findViewById(R.id.wait_join_view)).performClick();
        // The ad page is started through the application context, so it is looked for on the
        // application's shadow, not on main's.
        Intent ad = shadowOf(context).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals("https://promo.example/expo.html", ((WebBean) ad.getSerializableExtra("webBean")).url);
        // Switching the meeting to status 0 stands for the host starting it. The waiting view must
        // notice this by itself.
        app.standIns.im.setMeetingStatus(planned, 0);
        // This polls for up to 100 rounds of 1 s of app time. peek leaves the intent in place for
        // room() to take.
        for (int i = 0; i < 100 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            idle(1000);
        }
        assertEquals(planned, room(main).meetId);
        assertTrue(app.standIns.im.inMeeting(planned, IMLoginManager.instance().getLoginId()));
    }

    @Test
    public void waitingForAMeetingAMonthAwayCountsItsDaysDown() throws Exception {
        int host = app.standIns.im.addAccount("host", "pw");
        // Worked numbers: 30 days is 2,592,000 s, which is 2,592,000,000 ms, above
        // Integer.MAX_VALUE of 2,147,483,647 ms. The extra 1800 s keeps the remaining time at 30
        // days and half an hour, so the day field reads 30 and not 29 while the test runs.
        long start = System.currentTimeMillis() / 1000 + 30 * 24 * 3600 + 1800; // past the 24.8 days that fit an int of milliseconds
        int planned = app.standIns.im.addMeeting(host, 2, "{\"meeting_time\":" + start + ",\"delay_reason\":0}");
        app.standIns.im.setMeetingAds(planned, "{\"wait_ad_info\":{\"chinese\":{\"h5\":[{\"image\":\"https://cdn.example/expo.png\","
                + "\"link\":\"https://promo.example/expo.html\"}]}}}");
        MainActivity main = guestMain("Guest Zhou");
        join(main, planned, "13800138002");
        AppRun.waitForText("预计会议时间");
        TextView days = main.findViewById(R.id.wait_join_view).findViewById(R.id.day);
        // The countdown fills the day field after the waiting view appears, so the test waits for
        // the value rather than reading it once.
        AppRun.waitFor(() -> "30".equals(days.getText().toString()));
        assertEquals("30", days.getText().toString());
    }

    @Test
    public void settingsSendFeedbackOpenAdvancedSettingsAndLogOut() throws Exception {
        MainActivity main = guestMain("Guest Qian");
        // The login id is kept now so the server's online state can be checked after logout.
        int me = IMLoginManager.instance().getLoginId();
        main.findViewById(R.id.settings).performClick();
        SettingActivity settings = (SettingActivity) next(main);
        Screens.withText("Feedback").performClick();
        FeedbackActivity feedback = (FeedbackActivity) next(settings);
        fill(feedback, R.id.content, "The sound echoes in meetings");
        fill(feedback, R.id.contact, "qian@mail.example");
        // The counter shows the content length over the 200 limit. "The sound echoes in meetings"
        // is 28 characters: 3+1+5+1+6+1+2+1+8.
        AppRun.waitForText("28/200");
        Screens.withText("Submit").performClick();
        waitForToast(context.getString(R.string.tip_feedback_success));
        // A successful submit closes the feedback screen.
        assertTrue(feedback.isFinishing());
        assertTrue(app.standIns.meet.reports.stream().anyMatch(r -> r.contains("The sound echoes in meetings") && r.contains("qian@mail.example")));

        // With no newer release published, the version row answers that this is already the newest
        // version.
        Screens.withText(context.getString(R.string.version_s) + " v33.2").performClick();
        waitForToast(context.getString(R.string.already_newest_version));
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET); // a normal permission: granted at install
        // Release 333, named 33.3, is published with a body whose bytes are checked after the
        // download.
        app.standIns.meetUc.publishRelease(333, "33.3", "Clearer sound", "new meeting app".getBytes("UTF-8"));
        Screens.withText(context.getString(R.string.version_s) + " v33.2").performClick();
        AppRun.waitForText("Clearer sound");
        AppRun.waitForText("33.3");
        Screens.withText(context.getString(R.string.upgrade_right_now)).performClick();
        // The upgrade ends in an ACTION_VIEW intent with the package-archive MIME type. The
        // downloaded body is read back from meetroom.apk in the external cache dir and must match
        // the published bytes.
        Intent install = AppRun.waitForNextActivity(settings);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("new meeting app", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(settings.getExternalCacheDir(), "meetroom.apk").toPath()), "UTF-8"));

        // Advanced settings open only after five taps on the Settings title.
        for (int i = 0; i < 5; i++) {
            Screens.withText("Settings").performClick();
        }
        AdvanceSettingActivity advanced = (AdvanceSettingActivity) next(settings);
        Screens.withText("Show connection info on screen").performClick();
        // The label's ON suffix, the OSD view's visibility and the static isOSDOn flag are three
        // views of the same switch.
        AppRun.waitForText(context.getString(R.string.print_connect_info_to_screen) + " ON");
        assertTrue(advanced.findViewById(R.id.osd_show_media_info).isShown());
        assertTrue(AdvanceSettingActivity.isOSDOn());
        Screens.withText("Show connection info on screen").performClick();
        assertTrue(!advanced.findViewById(R.id.osd_show_media_info).isShown());
        // Finishing the advanced screen brings back the settings screen, where the Log out text
        // lives.
        advanced.finish();

        Screens.withText("Log out").performClick();
        // Idling here shows the confirm dialog before its button is looked up.
        ShadowLooper.idleMainLooper();
        Screens.withText(context.getString(R.string.confirm)).performClick();
        assertEquals(LoginActivity.class.getName(), AppRun.waitForNextActivity(settings).getComponent().getClassName());
        AppRun.waitFor(() -> !app.standIns.im.isOnline(me));
        assertTrue(!app.standIns.im.isOnline(me));
        // Logout resets the stored userId to 0 in preferences.
        assertEquals(0, SharePreferencesUtil.getInstance().getIntValue("userId"));
    }

    @Test
    public void networkDiagnosisRunsItsItemsAgainstTheServersAndSubmitsTheResult() throws Exception {
        // A release of 256 × 1024 = 262,144 bytes is published before login, so it is on the
        // server when the diagnosis runs.
        app.standIns.meetUc.publishRelease(333, "33.3", "Clearer sound", new byte[256 * 1024]);
        MainActivity main = guestMain("Guest Zhou");
        main.findViewById(R.id.settings).performClick();
        SettingActivity settings = (SettingActivity) next(main);
        Screens.withText("Network diagnosis").performClick();
        DiagnosisActivity diagnosis = (DiagnosisActivity) next(settings);
        AppRun.waitForText(context.getString(R.string.str_diagnosis_item_name_dns));
        View submit = diagnosis.findViewById(R.id.submit_result);
        // The wait for the submit button is up to 60 rounds of 500 ms, or 30 s of app time, since
        // it becomes visible only once the items have run.
        for (int i = 0; i < 60 && submit.getVisibility() != View.VISIBLE; i++) {
            idle(500);
        }
        // the user scrolls down to the end of the list, where the last item and the submit button are
        Screens.scrollTo(submit);
        AppRun.waitForText(context.getString(R.string.str_diagnosis_bandwidth_down));
        assertTrue(Screens.text(), !Screens.text().contains(context.getString(R.string.str_diagnosis_net_no_internet)));
        // The diagnosis leaves exactly one upload recorded on the UC server.
        assertEquals(1, app.standIns.meetUc.uploads.size());
        Screens.withText("Submit the result").performClick();
        waitForToast(context.getString(R.string.tip_feedback_success));
        // The submitted report carries the measured download speed in KB/s.
        assertTrue(app.standIns.meet.reports.stream().anyMatch(r -> r.contains("Down: ") && r.contains("KB/s")));
        assertTrue(app.standIns.meet.reports.stream().anyMatch(r -> r.contains("Internet: OK"))); // the internet was reached
        // Once submitted, the button is hidden so the result cannot be sent twice.
        assertTrue(!diagnosis.findViewById(R.id.submit_result).isShown());
    }

    @Test
    public void mainReportsTheDeviceAndItsDiagnosisOnceOnline() throws Exception {
        guestMain("Guest Feng");
        // This JSON fragment matches reports sent under this user's IM login id.
        String me = "\"userId\":" + IMLoginManager.instance().getLoginId();
        AppRun.waitFor(() -> app.standIns.meet.reports.stream().filter(r -> r.contains(me)).count() >= 1);
        // The device report embeds the diagnosis as an escaped JSON string, so its inner quotes
        // show up as backslash-quote in the outer report.
        assertTrue(app.standIns.meet.reports.stream().anyMatch(r -> r.contains("\"cmd\":\"device\"") && r.contains(me)
                && r.contains("\\\"cmd\\\":\\\"diagnosis\\\"") && r.contains("Basic information")));
    }

    @Test
    public void choosingAServerRegionReconnectsImThroughItsProxy() throws Exception {
        MainActivity main = guestMain("Guest Wu");
        // the system's sticky connectivity broadcast, which a device delivers to every receiver registered for it
        context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // A new node is added with a region code, names in two languages, an address and its rtc,
        // msgserver and impic hosts.
        app.standIns.meet.addNode("SG", "新加坡", "Singapore", "127.0.0.1:3478", "rtc.vendor.example", "msgserver.vendor.example", "impic.vendor.example");
        int me = IMLoginManager.instance().getLoginId();
        // Before any region is chosen, the last proxy connection went through the default host.
        assertEquals("webrtc.vendor.example", app.standIns.meet.proxyHosts.get(app.standIns.meet.proxyHosts.size() - 1));
        main.findViewById(R.id.join_meet).performClick();
        ShadowLooper.idleMainLooper();
        Dialog join = ShadowDialog.getLatestDialog();
        join.findViewById(R.id.choose_server).performClick();
        AppRun.waitForText("Singapore");
        AppRun.waitFor(() -> { // the row as the list binds it now: each result rebinds the rows, and a row's view may then show another node
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                // A row's speed text ending in "ms" means the node's latency has been measured and
                // bound to that row.
                return ((android.widget.TextView) ((android.view.View) Screens.withText("Singapore").getParent()).findViewById(R.id.speed)).getText().toString().endsWith("ms");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ((android.view.View) Screens.withText("Singapore").getParent()).performClick();
        Screens.withText(context.getString(R.string.confirm)).performClick();
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the reconnect waits its back-off on the app's clock
            // The last proxy host switching to the node's rtc host, together with the user being
            // online again, shows IM reconnected through the chosen region.
            return "rtc.vendor.example".equals(app.standIns.meet.proxyHosts.get(app.standIns.meet.proxyHosts.size() - 1))
                    && app.standIns.im.isOnline(me);
        });
        assertEquals("rtc.vendor.example", app.standIns.meet.proxyHosts.get(app.standIns.meet.proxyHosts.size() - 1));
        assertTrue(app.standIns.im.isOnline(me));
        // The join dialog's server field then shows the chosen region's name.
        assertEquals("Singapore", ((android.widget.TextView) join.findViewById(R.id.choose_server)).getText().toString());
    }

    @Test
    public void settingsOpenTheAgreementPageAndUnregisterTheAccount() throws Exception {
        MainActivity main = guestMain("Guest Zheng");
        int me = IMLoginManager.instance().getLoginId();
        main.findViewById(R.id.settings).performClick();
        SettingActivity settings = (SettingActivity) next(main);
        Screens.withText(context.getString(R.string.privacy_string_2)).performClick();
        WebActivityForAgreement agreement = (WebActivityForAgreement) next(settings);
        idle(300);
        // The agreement screen loads its page into the WebView. The shadow records the last URL it
        // loaded.
        assertEquals("https://room.example/privacy/agreement_meeting.html",
                shadowOf((android.webkit.WebView) agreement.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Finishing returns to settings, where the account management row is found.
        agreement.finish();

        Screens.withText("Account management").performClick();
        AccountManagerActivity account = (AccountManagerActivity) next(settings);
        // The account screen formats the current nickname and IM id into meet_account_current.
        AppRun.waitForText(context.getString(R.string.meet_account_current, "Guest Zheng", String.valueOf(me)));
        Screens.withText("Unregister this account").performClick();
        ShadowLooper.idleMainLooper();
        Screens.withText(context.getString(R.string.confirm)).performClick();
        waitForToast(context.getString(R.string.meet_account_unregister_done));
        // Unregistering sends a report with the user id and nickname before going back to the
        // login screen.
        assertTrue(app.standIns.meet.reports.stream().anyMatch(r -> r.contains("Account unregister request: userId") && r.contains(me + ", nick") && r.contains("Guest Zheng")));
        assertEquals(LoginActivity.class.getName(), AppRun.waitForNextActivity(account).getComponent().getClassName());
        AppRun.waitFor(() -> !app.standIns.im.isOnline(me));
        assertTrue(!app.standIns.im.isOnline(me));
    }

    @Test
    public void loggingInOnAnotherDeviceKicksThisOneBackToTheLogin() throws Exception {
        MainActivity main = guestMain("Guest Han");
        int me = IMLoginManager.instance().getLoginId();
        // A guest's IM account name is MD5 of the device UUID, "_" and the nickname. That lets a
        // second client log in as the same account.
        String account = EncryptUtils.MD5(DeviceUtils.getDeviceUUId(context) + "_Guest Han");
        // The password is the MD5 of the given fixed string followed by the account name.
        byte[] login = IMLogin.IMLoginReq.newBuilder().setUserName(account)
                .setPassword(EncryptUtils.MD5("ECER_CHBA_1526887294" + account)).build().toByteArray();
        // try-with-resources keeps the second socket open until the assertions end, so the other
        // login holds the account meanwhile.
        try (Socket otherDevice = new Socket("127.0.0.1", app.standIns.im.port())) {
            // The frame is a 16-byte header, an int of the total length and then six shorts (4 + 6
            // × 2 = 16), followed by the protobuf body. A 50-byte body gives a 66-byte buffer that
            // starts with 66.
            otherDevice.getOutputStream().write(ByteBuffer.allocate(16 + login.length).putInt(16 + login.length).putShort((short) 1)
                    .putShort((short) 10007).putShort((short) 1).putShort((short) 259).putShort((short) 1).putShort((short) 0).put(login).array());
            // The first client learns of the other login from the server and shows the kick-out
            // dialog.
            AppRun.waitForText(context.getString(R.string.meet_account_kick_out));
            Screens.withText(context.getString(R.string.confirm)).performClick();
            assertEquals(LoginActivity.class.getName(), AppRun.waitForNextActivity(main).getComponent().getClassName());
            assertTrue(app.standIns.im.isOnline(me)); // held by the other device now
            // Being kicked out also clears the stored userId.
            assertEquals(0, SharePreferencesUtil.getInstance().getIntValue("userId"));
        }
    }

    @Test
    public void imReconnectsAfterTheLinkDrops() throws Exception {
        MainActivity main = guestMain("Guest Yang");
        context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)); // the system's sticky broadcast
        int me = IMLoginManager.instance().getLoginId();
        // The number of proxy connections before the drop is recorded, so a new connection can be
        // told apart from the old one.
        int links = app.standIns.meet.proxyHosts.size();
        app.standIns.im.dropLink(me);
        AppRun.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the reconnect waits its back-off on the app's clock
            return app.standIns.meet.proxyHosts.size() > links && app.standIns.im.isOnline(me);
        });
        assertTrue(app.standIns.im.isOnline(me));
        // The net_state banner is hidden again once the link is back.
        AppRun.waitFor(() -> !main.findViewById(R.id.net_state).isShown());
        assertTrue(!main.findViewById(R.id.net_state).isShown());
    }

    /** A meeting's Janus state, for the state machine's rules: it runs work while it handles its input, then moves on. */
    private static class Step extends AbstractState<Step> {
        /**
         * Work run on each handleData call, before the state asks to move on.
         */
        private final Runnable work;

        Step(Step next, Runnable work) {
            // Every Step has the name "step". A null next marks the last state.
            super("step", next);
            this.work = work;
        }

        @Override
        protected HandleDataResultBean handleData(InputParamBean data) {
            work.run();
            HandleDataResultBean result = new HandleDataResultBean();
            result.resultCode = HandleDataResultBean.HANDLE_RESULT_NEXT;
            return result;
        }
    }

    @Test
    public void janusStateMachineMovesOnFromTheStateThatHandledTheInputAndEndsWithoutAnError() {
        StateMachine<Step> machine = new StateMachine<>();
        // Each event passed to onStateChanged is recorded, so error events can be checked at the
        // end.
        List<Integer> events = new ArrayList<>();
        machine.setStateMachineListener(new StateMachine.StateMachineListener<Step>() {
            @Override
            public void onOutput(Step state, HandleDataResultBean output) {
            }

            @Override
            public void onStateChanged(int event, Step state, String message) {
                events.add(event);
            }

            @Override
            public InputParamBean getInputParam(String requestTag, Step state, Object... extras) {
                // Any request for input gets an empty InputParamBean.
                return new InputParamBean();
            }
        });
        Step last = new Step(null, () -> { });
        // elsewhere has a next of its own, so ending on last rather than on that next shows which
        // state the machine moved on from.
        Step elsewhere = new Step(new Step(null, () -> { }), () -> { });
        machine.setCurrentState(new Step(last, () -> machine.setCurrentState(elsewhere))); // set by another connector while it runs
        machine.handleData(new InputParamBean());
        // The first state's work replaced the current state with elsewhere, yet the machine moves
        // on to the first state's own next.
        assertEquals(last, machine.getCurrentState());
        machine.handleData(new InputParamBean()); // the last state: nothing after it
        assertNull(machine.getCurrentState());
        // Reaching the end of the chain raises no STATE_ERROR event.
        assertFalse(events.contains(StateMachine.STATE_ERROR));
    }
}
