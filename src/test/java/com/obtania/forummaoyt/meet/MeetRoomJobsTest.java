package com.obtania.forummaoyt.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerim.ui.ChatPersonActivity;
import com.obtania.forummaoyt.webrtc.ui.ChatSingleActivity;
import com.obtania.forummaoyt.meet.meet.MeetListFragment;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity2;
import com.obtania.forummaoyt.meet.meet.StartMeetBean;
import com.obtania.forummaoyt.meet.other.WebActivityForRating;
import com.obtania.forummaoyt.start.AppRun;
import com.obtania.forummaoyt.start.Screens;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import com.google.protobuf.ByteString;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.IMStandIn;
import stubs.server.JanusStandIn;

/** Inside a meeting (MeetRoomActivity2 over the Janus stand-in) with a second member, and the one-to-one call. */
@RunWith(RobolectricTestRunner.class)
public class MeetRoomJobsTest {

    public final AppRun app = new AppRun();
    private ServiceController<IMService> service;
    /** Around the run: the IM service bound first; after the screens are closed and IM logged out, the IM client's proxy and host are reset. */
    @Rule
    public final RuleChain chain = RuleChain.outerRule(new ExternalResource() {
        @Override
        protected void after() {
            IMLoginManager.instance().setClientInfo("");
            IMSocketManager.instance().setSocketCreator(null);
            IMSocketManager.setEnableImmediateConnectIM(false);
            IMSocketManager.setIMHost("", 8000);
            com.obtania.forummaoyt.meet.other.TempConfig.resetConfig(); // the server's switches, kept process-wide
            service.destroy();
            SharePreferencesUtil.getInstance().clear(); // a static instance: the next run logs in afresh
        }
    }).around(app);

    @Before
    public void bindIM() {
        service = Robolectric.buildService(IMService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), service.get().onBind(new Intent()));
        // the user allowed the microphone, camera, phone state and bluetooth when asked
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        for (int facing = 0; facing < 2; facing++) { // a phone with a back and a front camera
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** A returning user opens the meeting app, logs in as a guest and creates a meeting: the room opens. */
    private MeetRoomActivity2 hostEntersNewMeeting(String nick) throws Exception {
        SharePreferencesUtil.getInstance().savaKeyValue("agreePrivacy", true);
        Activity login = follow(app.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        ((EditText) login.findViewById(R.id.user_name)).setText(nick);
        ((CheckBox) login.findViewById(R.id.agree_agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login).performClick();
        Activity main = follow(login);
        waitFor(() -> IMSocketManager.instance().isSocketConnect());
        main.findViewById(R.id.create_meet).performClick();
        byId(R.id.dialog_confirm).performClick();
        return settled((MeetRoomActivity2) follow(main));
    }

    /** Waits until the room has joined and taken the server's state of its own member (each such update closes the room's dialogs): published, camera off. */
    private MeetRoomActivity2 settled(MeetRoomActivity2 room) throws Exception {
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        waitFor(() -> app.standIns.meet.janus.publishers(meet.meetId).contains(meet.userId)
                && app.standIns.meet.janus.videoMember(meet.userId).videoMuted && room.findViewById(R.id.stop_video).isActivated());
        return room;
    }

    /** The app's clock runs on while the servers answer (the room and splash post delayed work). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { // up to 30 s of the app's clock
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(60); // the servers' threads answer meanwhile (one core on CI)
        }
    }

    private Activity follow(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertTrue("no next screen from " + from + ":\n" + Screens.text(), next[0] != null);
        return app.launch(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
    }

    /** A finger taps the view: unlike performClick, a disabled view takes no click. */
    private static void tap(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    private static View byId(int id) throws Exception {
        ShadowLooper.idleMainLooper();
        for (int i = Screens.windows().size() - 1; i >= 0; i--) {
            View found = Screens.windows().get(i).findViewById(id);
            if (found != null && found.isShown()) {
                return found;
            }
        }
        throw new AssertionError("no view " + id + " in:\n" + Screens.text());
    }

    /** The second member: joins the meeting in the IM stand-in and publishes in the Janus stand-in (no second app here). */
    private int otherJoins(MeetRoomActivity2 host, StartMeetBean meet, String nick) throws Exception {
        waitFor(() -> app.standIns.meet.janus.publishers(meet.meetId).contains(meet.userId)); // the host in the video room
        int other = app.standIns.im.addAccount(nick.toLowerCase(), "secret");
        long room = app.standIns.im.joinMeeting(other, (int) meet.meetId, nick);
        MeetListFragment list = (MeetListFragment) host.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MeetListFragment).findFirst().get();
        waitFor(() -> list.getMeetListBean(other) != null); // as a member's app does: in the meeting first, then publishing
        app.standIns.meet.janus.addMember(meet.meetId, room, room, other, nick);
        return other;
    }

    /**
     * One meeting, its jobs in order (the meeting app keeps process-wide state, so one login a run):
     * two members see each other, microphone off and camera on reach the Janus stand-in, the chat
     * asks for the photos as it opens (the user allows them), refuses too long a text, sends one and
     * shows the other member's, the other member leaving removes their
     * surface, the host ends the meeting and the rating page opens.
     */
    @Test
    public void meetingWithASecondMember() throws Exception {
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        waitFor(() -> app.standIns.meet.janus.publishers(meet.meetId).contains(meet.userId));
        waitFor(() -> app.standIns.meet.janus.requests.toString().contains("\"unmute\"")); // the room turned its microphone on
        int lucy = otherJoins(room, meet, "Lucy");
        waitFor(() -> textShown("Lucy"));
        assertTrue(Screens.text(), textShown("Lucy"));
        assertEquals(2, app.standIns.meet.janus.publishers(meet.meetId).size());

        JanusStandIn.Member myAudio = app.standIns.meet.janus.audioMember(meet.userId);
        room.findViewById(R.id.mute).performClick();
        waitFor(() -> myAudio.audioMuted);
        assertTrue(myAudio.audioMuted);
        JanusStandIn.Member myVideo = app.standIns.meet.janus.videoMember(meet.userId);
        View stopVideo = room.findViewById(R.id.stop_video); // the room joined with its camera off: the user turns it on
        waitFor(() -> myVideo.videoMuted && stopVideo.isActivated());
        stopVideo.performClick();
        waitFor(() -> !myVideo.videoMuted);
        assertTrue(!myVideo.videoMuted);

        room.findViewById(R.id.chat).performClick(); // chat: it asks for the photos on opening, too long a text is refused (a harmless mistake), a text is sent, Lucy's arrives
        AppRun.allowWhenAsked(room, Manifest.permission.READ_MEDIA_IMAGES);
        ListView messages = ((PullToRefreshListView) byId(R.id.message_list)).getRefreshableView();
        int listed = messages.getAdapter().getCount();
        tap(byId(R.id.send_message_btn)); // a tap on send before typing sends nothing
        assertEquals(listed, messages.getAdapter().getCount());
        EditText message = (EditText) byId(R.id.message_text);
        message.setText(new String(new char[3001]).replace('\0', 'x'));
        byId(R.id.send_message_btn).performClick();
        assertEquals(room.getString(R.string.tip_too_long_string), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS); // the chat takes one click in 600 ms
        int held = app.standIns.im.messageCount();
        message.setText("大家好");
        byId(R.id.send_message_btn).performClick();
        waitFor(() -> app.standIns.im.messageCount() > held);
        assertEquals(held + 1, app.standIns.im.messageCount());
        assertEquals("", message.getText().toString());
        lucySays(lucy, meet.waitRoomId, "大家好，我到了");
        waitFor(() -> textShown("大家好，我到了"));
        assertTrue(Screens.text(), textShown("大家好，我到了"));
        byId(R.id.back_iv).performClick(); // the chat closes over the room

        app.standIns.meet.janus.removeMember(lucy);
        app.standIns.im.leaveMeeting(lucy, (int) meet.meetId);
        waitFor(() -> !textShown("Lucy"));
        assertTrue(Screens.text(), !textShown("Lucy"));

        room.findViewById(R.id.finish_meet).performClick();
        View confirm = byId(R.id.dialog_confirm);
        waitFor(confirm::isEnabled); // the host's confirm counts down first
        confirm.performClick();
        waitFor(() -> app.standIns.im.meetingStatus((int) meet.meetId) == 1);
        assertEquals(1, app.standIns.im.meetingStatus((int) meet.meetId));
        waitFor(room::isFinishing);
        assertEquals(WebActivityForRating.class.getName(), shadowOf(room).peekNextStartedActivity().getComponent().getClassName());
    }

    /** The second member writes in the meeting's chat from her own IM client. */
    private void lucySays(int lucy, long chatRoom, String text) {
        IMStandIn.Peer client = app.standIns.im.connect(new IMStandIn.Link() {
            @Override
            public void write(byte[] packet) {
            }

            @Override
            public void close() {
            }
        });
        client.receive(1, 259, IMLogin.IMLoginReq.newBuilder().setUserName("lucy").setPassword("secret").build());
        client.receive(3, 769, IMMessage.IMMsgData.newBuilder().setFromUserId(lucy).setToSessionId((int) chatRoom).setMsgType(0x11)
                .setMsgData(ByteString.copyFromUtf8(text)).setAppId(10007).setFromUserName("Lucy").build());
    }

    @Test
    public void oneToOneVideoCallIsAnsweredThenHungUpOrRefused() throws Exception {
        int me = app.standIns.im.addAccount("lilei", "YOUR_IM_PASSWORD_PREFIX" + "lilei");
        int peer = app.standIns.im.addAccount("hanmeimei", "secret");
        app.standIns.im.addFriends(me, peer);
        LocalApplication.cache.put("EC_AUTH3", "expired"); // a saved sign-in, renewed at the start
        app.signedIn("lilei", "secret1");
        app.launch(com.obtania.forummaoyt.ui.activity.MainActivity.class, null);
        waitFor(() -> app.standIns.im.isOnline(me));
        Intent profile = new Intent(RuntimeEnvironment.getApplication(), ChatPersonActivity.class).putExtra("uid", peer);

        ChatSingleActivity call = callFromProfile(profile);
        IMMessage.IMAudioVideoCall request = lastCall();
        assertEquals(IMBaseDefine.AVCallStatus.REQUEST, request.getStatus());
        assertEquals(peer, request.getToSessionId());
        app.standIns.meet.janus.addMember(0, me, me, peer, "Han");
        app.standIns.im.call(peer, me, me, IMBaseDefine.AVCallStatus.ACCEPT, true);
        waitFor(() -> textShown("00:0"));
        assertTrue(Screens.text(), textShown("00:0"));
        assertTrue(app.standIns.meet.janus.publishers(0).contains((long) me));
        int sent = app.standIns.im.calls.size();
        Screens.withText(RuntimeEnvironment.getApplication().getString(R.string.chat_single_hangup)).performClick();
        assertTrue(call.isFinishing());
        waitFor(() -> app.standIns.im.calls.size() > sent);
        assertEquals(IMBaseDefine.AVCallStatus.HANGUP, lastCall().getStatus());
        app.standIns.meet.janus.removeMember(peer);

        call = callFromProfile(profile);
        app.standIns.im.call(peer, me, me, IMBaseDefine.AVCallStatus.HANGUP, true);
        ChatSingleActivity refused = call;
        waitFor(refused::isFinishing);
        assertTrue(refused.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.chat_single_refused), ShadowToast.getTextOfLatestToast());
    }

    private ChatSingleActivity callFromProfile(Intent profile) throws Exception {
        ChatPersonActivity person = app.launch(ChatPersonActivity.class, profile);
        int sent = app.standIns.im.calls.size();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the profile binds the IM service
        ((View) Screens.withText("音视频通话").getParent()).performClick();
        ShadowLooper.idleMainLooper();
        Screens.withText("视频通话").performClick();
        ChatSingleActivity call = (ChatSingleActivity) follow(person);
        waitFor(() -> app.standIns.im.calls.size() > sent);
        return call;
    }

    private IMMessage.IMAudioVideoCall lastCall() {
        return app.standIns.im.calls.get(app.standIns.im.calls.size() - 1);
    }

    private static boolean textShown(String text) {
        try {
            return Screens.text().contains(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The microphone off and back on reaches the Janus stand-in; the camera switches and the speaker turns off and on. */
    @Test
    public void micBackOnSwitchCameraAndSpeaker() throws Exception {
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        waitFor(() -> app.standIns.meet.janus.requests.toString().contains("\"unmute\""));
        JanusStandIn.Member myAudio = app.standIns.meet.janus.audioMember(meet.userId);
        View mute = room.findViewById(R.id.mute);
        mute.performClick();
        waitFor(() -> myAudio.audioMuted && mute.isActivated());
        mute.performClick();
        waitFor(() -> !myAudio.audioMuted && !mute.isActivated());
        assertTrue(!myAudio.audioMuted && !mute.isActivated());
        JanusStandIn.Member myVideo = app.standIns.meet.janus.videoMember(meet.userId);
        android.widget.TextView stopVideo = room.findViewById(R.id.stop_video); // the room joins with its camera off: on, switched, off again
        waitFor(() -> myVideo.videoMuted && stopVideo.isActivated());
        assertEquals(room.getString(R.string.meet_enable_video), stopVideo.getText().toString());
        stopVideo.performClick();
        waitFor(() -> !myVideo.videoMuted && !stopVideo.isActivated());
        assertTrue(!myVideo.videoMuted && !stopVideo.isActivated());
        assertEquals(room.getString(R.string.meet_stop_video), stopVideo.getText().toString());

        View switchCamera = room.findViewById(R.id.switch_camera);
        switchCamera.performClick();
        assertTrue(!switchCamera.isEnabled()); // no second switch while the first runs
        waitFor(switchCamera::isEnabled);
        assertTrue(switchCamera.isEnabled());
        android.media.AudioManager audio = room.getSystemService(android.media.AudioManager.class);
        room.findViewById(R.id.more_menu).performClick(); // the speaker is on at first: the menu offers the earphone
        clickRow(room.getString(R.string.switch_to_earphone));
        assertTrue(!audio.isSpeakerphoneOn());
        room.findViewById(R.id.more_menu).performClick();
        clickRow(room.getString(R.string.switch_to_speaker));
        assertTrue(audio.isSpeakerphoneOn());
        stopVideo.performClick();
        waitFor(() -> myVideo.videoMuted && stopVideo.isActivated());
        assertTrue(myVideo.videoMuted && stopVideo.isActivated());
    }

    /** A member joins a running meeting by its number and leaves it: the IM stand-in no longer holds them (the others are told from there), the meeting goes on and the room closes. */
    @Test
    public void memberJoinsByNumberAndLeaves() throws Exception {
        int host = app.standIns.im.addAccount("boss", "secret");
        int meeting = app.standIns.im.addMeeting(host, 0, "");
        MeetRoomActivity2 room = joinByNumber(meeting);
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        waitFor(() -> app.standIns.meet.janus.publishers(meeting).contains(meet.userId));
        assertTrue(app.standIns.im.inMeeting(meeting, (int) meet.userId));

        room.findViewById(R.id.finish_meet).performClick();
        ShadowLooper.idleMainLooper();
        Screens.withText(room.getString(R.string.confirm)).performClick();
        waitFor(() -> !app.standIns.im.inMeeting(meeting, (int) meet.userId) && room.isFinishing());
        assertTrue(!app.standIns.im.inMeeting(meeting, (int) meet.userId));
        assertEquals(0, app.standIns.im.meetingStatus(meeting)); // the meeting goes on without them
        assertTrue(room.isFinishing()); // back to the meeting app's main screen (the rating page is the host's, when the meeting ends)
    }

    /** The host shares the screen from the menu (the user allows the capture; the camera's video channel opens for it), then stops. */
    @Test
    public void hostSharesTheScreenAndStops() throws Exception {
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        room.findViewById(R.id.more_menu).performClick();
        clickRow(room.getString(R.string.screen_share));
        org.robolectric.shadows.ShadowActivity.IntentForResult ask;
        do { // the screens started app-wide before come first
            ask = shadowOf(room).getNextStartedActivityForResult();
        } while (ask != null && ask.requestCode != 6100);
        assertTrue(ask != null);
        shadowOf(room).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        View stop = room.findViewById(R.id.stop_screen_share);
        waitFor(() -> stop.isShown() && !app.standIns.meet.janus.videoMember(meet.userId).videoMuted);
        assertTrue(Screens.text(), textShown(room.getString(R.string.stop_screen_share)));
        assertTrue(!app.standIns.meet.janus.videoMember(meet.userId).videoMuted);
        stop.performClick();
        waitFor(() -> !stop.isShown());
        assertTrue(Screens.text(), !textShown(room.getString(R.string.stop_screen_share)));
    }

    /** A returning user opens the meeting app, logs in as a guest and joins the meeting by its number with their phone. */
    private MeetRoomActivity2 joinByNumber(int meeting) throws Exception {
        SharePreferencesUtil.getInstance().savaKeyValue("agreePrivacy", true);
        Activity login = follow(app.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        ((EditText) login.findViewById(R.id.user_name)).setText("Lucy");
        ((CheckBox) login.findViewById(R.id.agree_agreement_checkbox)).setChecked(true);
        login.findViewById(R.id.login).performClick();
        Activity main = follow(login);
        waitFor(() -> IMSocketManager.instance().isSocketConnect() && MainActivity.isIP_CN); // placed in China: the join dialog asks for a phone
        main.findViewById(R.id.join_meet).performClick();
        ((EditText) byId(R.id.join_meet_input_meet_id)).setText(String.valueOf(meeting));
        ((EditText) byId(R.id.phone_number)).setText("13800138000");
        Screens.withText(main.getString(R.string.confirm)).performClick();
        return settled((MeetRoomActivity2) follow(main));
    }

    /**
     * A member whose phone the CMS knows joins a meeting of a negotiation category and registers for the
     * category's next meeting: confirming before picking one is refused (a harmless mistake), then the
     * picked meeting holds their registration.
     */
    @Test
    public void memberRegistersForTheNextMeeting() throws Exception {
        String uid = app.standIns.cms.addUser("13800138000", "myt", false);
        long next = app.standIns.cms.addPlan(77, "2027-01-05 10:00");
        int host = app.standIns.im.addAccount("boss", "secret");
        int meeting = app.standIns.im.addMeeting(host, 0, "{\"serial_id\":\"5001\",\"negotiate_category\":\"模具\",\"negotiate_category_id\":77}");
        MeetRoomActivity2 room = joinByNumber(meeting);
        View register = room.findViewById(R.id.registrate_next_meet);
        assertTrue(Screens.text(), textShown("预约下次会议"));
        register.performClick();
        waitFor(() -> textShown("2027-01-05 10:00"));
        assertTrue(Screens.text(), textShown("模具 的下次会议"));
        byId(R.id.dialog_confirm).performClick();
        assertEquals(room.getString(R.string.tip_no_select_meet_plan), ShadowToast.getTextOfLatestToast());
        clickRow("2027-01-05 10:00");
        byId(R.id.dialog_confirm).performClick();
        waitFor(() -> app.standIns.cms.registered(next).contains(uid));
        assertTrue(app.standIns.cms.registered(next).contains(uid));
        waitFor(() -> room.getString(R.string.str_reg_next_meet_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(room.getString(R.string.str_reg_next_meet_ok), ShadowToast.getTextOfLatestToast());

        View ad = room.findViewById(R.id.ad_1_root); // the room shows its ad after 10 s, reported to the server; tapping it opens the ad's page
        waitFor(ad::isShown);
        assertTrue(Screens.text(), textShown("一站式国际物流服务"));
        waitFor(() -> adReports(1) == 1);
        assertEquals(1, adReports(1));
        room.findViewById(R.id.ad_btn_1).performClick();
        Intent page;
        do { // the screens started app-wide before (splash, login, room) come first
            page = shadowOf(room).getNextStartedActivity();
        } while (page != null && !com.obtania.forummaoyt.meet.meet.ad.AdWebActivity.class.getName().equals(page.getComponent().getClassName()));
        assertEquals("https://scm.meetapp.example/", ((com.obtania.forummaoyt.meet.other.WebBean) page.getSerializableExtra("webBean")).url);
        waitFor(() -> adReports(2) == 1);
        assertEquals(1, adReports(2));
    }

    /** How many ad reports of this type (1 shown, 2 tapped) reached the Janus stand-in. */
    private int adReports(int type) {
        synchronized (app.standIns.meet.janus.reports) {
            return (int) app.standIns.meet.janus.reports.stream().filter(r -> "ad_statis".equals(r.optString("cmd")) && r.optInt("type") == type).count();
        }
    }

    /** Taps the row (of a menu or list) that shows this text. */
    private static void clickRow(String text) throws Exception {
        ShadowLooper.idleMainLooper();
        View row = Screens.withText(text);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The host opens the member list: mutes everyone in the waiting room, renames Lucy from her row (an empty
     * name is refused first, a harmless mistake) and kicks her out; the Janus and IM stand-ins hold each change.
     */
    @Test
    public void hostMutesAllRenamesAndKicksAMember() throws Exception {
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        waitFor(() -> app.standIns.meet.janus.publishers(meet.meetId).contains(meet.userId));
        int lucy = otherJoins(room, meet, "Lucy");
        waitFor(() -> textShown("Lucy"));
        room.findViewById(R.id.meet_list).performClick();
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) byId(R.id.wait_list); // the members wait in the waiting room
        waitFor(() -> rowIn(list, "Lucy") != null);
        assertTrue(Screens.text(), rowIn(list, "Lucy") != null);

        byId(R.id.wait_setting).performClick();
        clickRow(room.getString(R.string.meet_ctl_mute_all));
        waitFor(() -> app.standIns.meet.janus.audioMember(lucy).audioForceMuted && !imBusy(room));
        assertTrue(app.standIns.meet.janus.audioMember(lucy).audioForceMuted);

        rowIn(list, "Lucy").performClick();
        clickMenuRow(room.getString(R.string.meet_modify_nickname));
        EditText name = (EditText) byId(R.id.modify_nickname);
        name.setText("");
        byId(R.id.dialog_confirm).performClick();
        assertTrue(name.isShown()); // refused: the dialog stays (the room holds its toasts for its first seconds)
        assertEquals("Lucy", app.standIns.meet.janus.videoMember(lucy).display);
        name.setText("Lucy Li");
        byId(R.id.dialog_confirm).performClick();
        waitFor(() -> "Lucy Li".equals(app.standIns.meet.janus.videoMember(lucy).display));
        assertEquals("Lucy Li", app.standIns.meet.janus.videoMember(lucy).display);
        waitFor(() -> rowIn(list, "Lucy Li") != null && !imBusy(room));
        assertTrue(Screens.text(), rowIn(list, "Lucy Li") != null);

        rowIn(list, "Lucy").performClick();
        clickMenuRow(room.getString(R.string.meet_kick_out));
        Screens.withText(room.getString(R.string.confirm)).performClick();
        waitFor(() -> !app.standIns.im.inMeeting((int) meet.meetId, lucy));
        assertTrue(!app.standIns.im.inMeeting((int) meet.meetId, lucy));
        waitFor(() -> rowIn(list, "Lucy") == null);
        assertTrue(Screens.text(), rowIn(list, "Lucy") == null);
    }

    /** Scrolls the member's menu down, as the user does, until the row with this text shows, and taps it. */
    private static void clickMenuRow(String text) throws Exception {
        androidx.recyclerview.widget.RecyclerView menu = (androidx.recyclerview.widget.RecyclerView) byId(R.id.menu_item_list);
        for (int i = 0; i < menu.getAdapter().getItemCount() && !textShown(text); i++) {
            menu.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
        }
        clickRow(text);
    }

    /** The room sends one IM request at a time and refuses the next as busy until the last is answered. */
    private static boolean imBusy(MeetRoomActivity2 room) {
        try {
            Field busy = MeetRoomActivity2.class.getDeclaredField("isIMBusy");
            busy.setAccessible(true);
            return busy.getBoolean(room);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The row of a list that shows this text, or null. */
    private static View rowIn(androidx.recyclerview.widget.RecyclerView list, String text) {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            android.widget.TextView name = row.findViewById(R.id.name);
            if (name != null && name.getText().toString().startsWith(text) && row.isShown()) {
                return row;
            }
        }
        return null;
    }

    /** The host pauses the meeting and resumes it from the room (the meeting's status): the IM stand-in keeps each change and tells the members. */
    @Test
    public void hostPausesAndResumesTheMeeting() throws Exception {
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        otherJoins(room, meet, "Lucy");
        View pause = room.findViewById(R.id.pause_meet);
        assertTrue(Screens.text(), pause.isShown());
        pause.performClick();
        waitFor(() -> app.standIns.im.meetingStatus((int) meet.meetId) == 2 && pause.isActivated());
        assertEquals(2, app.standIns.im.meetingStatus((int) meet.meetId));
        assertTrue(pause.isActivated());
        pause.performClick();
        waitFor(() -> app.standIns.im.meetingStatus((int) meet.meetId) == 0 && !pause.isActivated());
        assertEquals(0, app.standIns.im.meetingStatus((int) meet.meetId));
        assertTrue(!pause.isActivated());
    }

    /**
     * With the server's switch for it on, the room going to the background shows the other member's video
     * from the large screen in a floating window over the apps; a tap on it brings the room back.
     */
    @Test
    public void roomInTheBackgroundFloatsTheLargeVideo() throws Exception {
        app.standIns.im.appConfig = 256; // the update info of the IM login turns the floating window on
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true); // the user lets the app draw over others
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        otherJoins(room, meet, "Lucy");
        waitFor(() -> textShown("Lucy"));
        assertTrue(Screens.text(), textShown("Lucy"));
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(room, "largeVideoTrack") != null); // her video reached the large screen
        org.robolectric.android.controller.ActivityController<MeetRoomActivity2> controller = app.controllerOf(room);
        AppRun.drain();
        controller.pause().stop(); // the user goes home
        View floating = floatingWindow();
        assertTrue(Screens.text(), floating != null);
        assertTrue(Screens.withText("Lucy").getRootView() == floating); // Lucy's video, with her name
        ((android.view.ViewGroup) floating).getChildAt(0).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MeetRoomActivity2.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back).restart().resume(); // the room (single-task) comes back to the front: the window goes
        assertTrue(floatingWindow() == null);
    }

    /** The window the app shows over other apps, or null. */
    private static View floatingWindow() throws Exception {
        ShadowLooper.idleMainLooper();
        for (View root : Screens.windows()) {
            if (((android.view.WindowManager.LayoutParams) root.getLayoutParams()).type == android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                return root;
            }
        }
        return null;
    }

    /** Lucy's video shows in a tile over the large video, which fills the room. */
    @Test
    public void memberVideoShowsInATileOverTheLargeVideo() throws Exception {
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        int lucy = otherJoins(room, meet, "Lucy");
        android.view.ViewGroup tiles = room.findViewById(R.id.meet_room_surface_list_container);
        View[] tile = new View[1];
        waitFor(() -> (tile[0] = tileOf(tiles, lucy)) != null);
        assertTrue(Screens.text(), tile[0] != null);
        assertTrue(tile[0].getWidth() > 80 && tile[0].getHeight() > tile[0].getWidth()); // a portrait tile, not a strip
        android.view.ViewGroup large = room.findViewById(R.id.meet_room_large_surface_container);
        View content = room.findViewById(android.R.id.content);
        View video = null; // the video shown on the large screen
        for (int i = 0; i < large.getChildCount(); i++) {
            video = large.getChildAt(i).isShown() ? large.getChildAt(i) : video;
        }
        assertTrue(video != null);
        assertEquals(content.getWidth(), video.getWidth());
        assertEquals(content.getHeight(), video.getHeight());
        View waitVideo = room.findViewById(R.id.video_view_root); // not playing: moved off the room, not over it
        assertTrue(!waitVideo.isShown() || waitVideo.getX() + waitVideo.getWidth() <= 0);
    }

    /** The shown tile of this member's video, or null. */
    public static View tileOf(android.view.ViewGroup tiles, long member) {
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (tile instanceof com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface && tile.isShown()
                    && ((com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface) tile).getFeedId() == member) {
                return tile;
            }
        }
        return null;
    }

    /** The server set the meeting's waiting-room video: the host shows it to themselves from the member list's settings and it plays, closable after its time. */
    @Test
    public void hostPlaysTheMeetingsVideo() throws Exception {
        app.standIns.im.adUrl = "https://cdn.example/expo.mp4";
        app.standIns.im.bgUrl = "https://cdn.example/expo.png";
        app.standIns.im.adSeconds = 5;
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app.standIns.im.adUrl),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30000, 0)); // the phone's player reads a 30 s video
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        room.findViewById(R.id.meet_list).performClick();
        byId(R.id.wait_setting).performClick();
        clickMenuRow(room.getString(R.string.meet_ctl_show_wait_video));
        clickRow("Ecer Host");
        byId(R.id.confirm_select).performClick();
        android.widget.TextView close = room.findViewById(R.id.close_wait_video);
        waitFor(() -> close.isShown() && close.getText().toString().contains("("));
        assertTrue(Screens.text(), close.isShown() && !close.isEnabled()); // it counts down first
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource("https://cdn.example/expo.mp4"),
                shadowOf((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(room, "mediaPlayer")).getDataSource());
        waitFor(close::isEnabled);
        assertEquals(room.getString(R.string.close_wait_video), close.getText().toString());
    }

    /** The host tests Lucy's sound from her row: the host's audio goes to the meeting's audio-test room in the Janus stand-in, then back when the host ends the test. */
    @Test
    public void hostRunsAnAudioTestWithAMember() throws Exception {
        MeetRoomActivity2 room = hostEntersNewMeeting("Ecer Host");
        StartMeetBean meet = (StartMeetBean) room.getIntent().getSerializableExtra("startMeetBean");
        int lucy = otherJoins(room, meet, "Lucy");
        room.findViewById(R.id.meet_list).performClick();
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) byId(R.id.wait_list);
        waitFor(() -> rowIn(list, "Lucy") != null);
        rowIn(list, "Lucy").performClick();
        clickMenuRow(room.getString(R.string.audio_test_enter));
        waitFor(() -> app.standIns.im.p2pCmds.stream().anyMatch(c -> c.getToUserId() == lucy && c.getCmdMsgData().contains("\"toTest\": 1")));
        app.standIns.im.p2p(lucy, (int) meet.userId, "{\"meetingId\": " + meet.meetId + ", \"cmd\": \"res_changeAudioRoom\", \"toTest\": 1}"); // Lucy's app agrees
        JanusStandIn.Member myAudio = app.standIns.meet.janus.audioMember(meet.userId);
        View exit = room.findViewById(R.id.exit_audio_test);
        waitFor(() -> exit.isShown() && myAudio.room != meet.waitRoomId);
        assertTrue(Screens.text(), exit.isShown() && textShown("Lucy"));
        assertTrue(app.standIns.meet.janus.rooms.contains("audio:" + myAudio.room)); // the room the app created for the test
        exit.performClick();
        waitFor(() -> myAudio.room == meet.waitRoomId && !exit.isShown());
        assertEquals(meet.waitRoomId, myAudio.room);
        assertTrue(!exit.isShown());
    }
}
