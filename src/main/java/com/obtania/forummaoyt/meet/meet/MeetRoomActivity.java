/*
 * Runs the meeting room screen: it joins a WebRTC video room through JanusClient, shows local and
 * remote video in one large container plus a vertical list of small surfaces, and keeps audio,
 * video, chat and role state in step with the IM service. Permission grant in onCreate leads to
 * init, which builds a JanusClient for the current wait or chat room. Remote surfaces then arrive
 * through render callbacks and are shown or hidden according to member state kept in
 * MeetListFragment. IM requests go out one at a time through sendImRequest and come back in
 * onImResponse or onImError, while pushed IM data arrives as EventBus events routed by service id.
 * Room moves, ICE failure and network recovery all rebuild the client through recreateJanus, which
 * first waits for pending peer connections, and startMeetBean.currentInWait decides which of the
 * two room ids every request applies to.
 */
package com.obtania.forummaoyt.meet.meet;

import android.Manifest;
import android.animation.Animator;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.GroupInfoChangedBean;
import com.bradanex.protobuf.imservice.entity.OriginalDataBean;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.PermissionUtils;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.janus.bean.RoomInfoBean;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.MessageHandlerWebSocket;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCSurface;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.janus.webrtc.WebRTCUtils;
import com.obtania.forummaoyt.meet.other.AdvanceSettingActivity;
import com.obtania.forummaoyt.meet.other.AnimateUtils;
import com.obtania.forummaoyt.meet.other.NetUtils;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.DeviceReportBean;
import com.obtania.forummaoyt.meet.report.LogReportBean;
import com.obtania.forummaoyt.meet.report.ReportUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.PeerConnection;

public class MeetRoomActivity extends BaseActivity {

    /**
     * Close reason passed to JanusClient.shutdown during a rebuild. onDisconnected compares the
     * close message with it, so a deliberate rebuild is not treated as a socket failure that exits
     * the room.
     */
    private static final String RECREATE_JANUS = "recreate_janus";
    /**
     * Divisor for the small-surface height: the list area is split into this many slots, so
     * getSmallSurfaceHeight gives each one a fifth of the area less the 10dp gap.
     */
    private final static int MAX_SMALL_SURFACE_COUNT = 5;
    private final static int MAX_SURFACE_COUNT = 6;

    private JanusClient janusClient = null;
    private final RTCUserInfo localUser = new RTCUserInfo();

    private int soundLoadId;
    private SoundPool soundPool;
    private View inviteTipView;
    private boolean isHeadsetPlugin = false;
    /**
     * Both OSD flags are static on EcerRTCSurface, and repeated title taps can switch them on.
     * Their values are captured when the activity is constructed so that restoreOSDState in
     * onDestroy can put them back.
     */
    private final boolean recordOSDState = EcerRTCSurface.isEnableOSD();
    private final boolean recordOSDMediaState = EcerRTCSurface.isEnableShowMediaInfo();

    private Toast mToast;
    private TextView titleView;
    /**
     * Counts taps on the room title; onTitleClick acts at 5 and at 15 taps.
     */
    private int titleClickedTimes = 0;
    private TextView netStateView;
    private TextView msgCountView;
    private TextView collapseExpandBtn;
    /**
     * Cleared on the first local media ready event, so the mute-on-join option applies once and
     * not again after a rebuild of the client.
     */
    private boolean isFirstLocalReady = true;
    private View netStateRootView, speakerSwitchView;
    private View meetListRoot, chatRoot, surfaceListRootContainer, maskWhenNoVideoView, videoFocusView;
    private Animator vibrateAnimate;
    private MeetListFragment meetListFragment;
    private ChatFragment chatFragment;
    private static final int SMALL_SURFACE_INTERVAL = 10;//10dp
    private int smallSurfaceWidth = 0, smallSurfaceHeight = 0;

    /**
     * Gate for sendImRequest: true while one IM request waits for its answer, so a second request
     * is refused with a busy toast.
     */
    private boolean isIMBusy = false;
    private StartMeetBean startMeetBean;

    private View switchCameraView;
    private TextView muteView, stopVideoView;
    private ViewGroup largeSurfaceContainer, surfaceListContainer;

    private IMService imService = null;
    /**
     * Once the IM service binds, the creator has the member list fragment fetch members itself.
     * Any other user hands it the join response cached statically by setJoinInfo. The cache is
     * cleared either way, so a later screen cannot reuse it.
     */
    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            printe("onIMServiceConnected");

            imService = getIMService();
            if (meetListFragment != null) {
                if (startMeetBean.isCreator) {
                    meetListFragment.getMemberList();
                } else {
                    try {
                        meetListFragment.onJoinMeetingResponse(cacheJoinInfoForMeetList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                clearCacheJoinInfo();
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * forceExit tells whether leaving came from the back key (true) or the finish button (false),
     * and decides whether a failed finish request still closes the screen. isExitCMD marks a
     * pending leave request, so its reply or failure closes the screen. isRecreating and
     * isCheckingPCState make incoming room-switch commands be refused while the client is being
     * rebuilt.
     */
    private boolean forceExit = false, isExitCMD = false, isRecreating = false, isCheckingPCState = false;

    /**
     * Open confirm and nickname dialogs. Each dialog removes itself on dismiss, and
     * dismissAllDialog closes the rest in onDestroy.
     */
    private final List<AlertDialog> dialogList = new ArrayList<>();

    /**
     * False while the member list panel slides, so repeated taps cannot start overlapping
     * animations.
     */
    private boolean animateCompleted = true;
    /**
     * Static so that the joining screen can store the join response before this activity exists.
     * It is read once the IM service connects.
     */
    private static IMMeeting.IMJoinMeetingRsp cacheJoinInfoForMeetList;

    /**
     * Latest room settings delivered by MeetListFragment. Its focusUserId is checked whenever a
     * remote surface becomes ready.
     */
    private BaseConfig baseConfig = null;
    /**
     * Set only around member updates pushed by the server, so updateLocalMeetState shows a
     * permission or role tip only for changes made by someone else.
     */
    private boolean stateModifyByOther = false;

    private MyPhoneStateListener mPhoneStateListener;
    private HeadsetReceiver mHeadsetReceiver;

    private boolean enableChat = true;
    private boolean chatAnimateCompleted = true;
    /**
     * After mute() or stopVideo() flips them, these flags hold whether the local audio or video
     * track is on. forbidAudio and forbidVideo also overwrite them when permissions change.
     */
    private boolean enableAudio = true, enableVideo = true;
    private boolean isExpand = true;
    /**
     * Unread chat counts are kept per room, so after a room switch the badge shows the count of
     * the room that is now current.
     */
    private int msgCountWait = 0, msgCountChat = 0;
    /**
     * Whether join and leave prompt tones play. It follows the room's prompt-tone setting from the
     * base config and setting notifies.
     */
    private boolean enableSound = false;
    /**
     * Feed id of the video pinned to the large view, or 0 when nothing is pinned.
     */
    private long mFocusUserId = 0;

    private static boolean isPhoneCalling = false;

    /**
     * Resource-id toasts stay silent for the first 5 seconds after onCreate, so failures raised
     * while the room is still being set up are not shown. The runnable below lifts this.
     */
    private boolean disableToast = true;
    private Runnable delayTurnOnToastRunnable = () -> disableToast = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToast();
        Window window = getWindow();
        if (window != null) {
            // Keeps the screen on and lets the meeting show over a locked device and wake it.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setNavigationBarColor(0xff333333);
        setStatusBarColor(0xff222222);
        setStatusBarTextColorMode(false);
        setContentView(R.layout.layout_activity_meet_room);
        largeSurfaceContainer = findViewById(R.id.meet_room_large_surface_container);
        surfaceListContainer = findViewById(R.id.meet_room_surface_list_container);

        // Views must be bound before showInviteTip, initMeetListFragment and forOSD use them.
        initView();

        showInviteTip();
        Intent intent = getIntent();
        if (intent != null) {
            Serializable value = intent.getSerializableExtra("startMeetBean");
            if (value instanceof StartMeetBean) {
                startMeetBean = (StartMeetBean) value;
            }
        }

        // Without the start bean there are no room ids or user id, so the screen exits at once.
        // Every later method assumes startMeetBean is set.
        if (startMeetBean == null) {
            toast(R.string.op_failed);
            exitMeetActivity(null, false);
            return;
        }
        // The creator becomes super admin, which is what isMeetCreator checks and what makes init
        // start with video on. Everyone else starts as a normal member.
        localUser.role = startMeetBean.isCreator ? MeetControlBean.ROLE_SUPER_ADMIN : MeetControlBean.ROLE_NORMAL;

        initMeetListFragment();
        localUser.nickname = startMeetBean.nickName;

        // Registers the onEventMainThread handlers below; onDestroy undoes this.
        EventBus.getDefault().register(MeetRoomActivity.this);
        imServiceConnector.connect(MeetRoomActivity.this);

        // The manual relay option from advanced settings forces relay-only ICE transport.
        // Otherwise the static transport type is restored, which undoes a relay switch left by an
        // earlier ICE failure.
        if (AdvanceSettingActivity.isManualRelayType()) {
            JanusClient.setIceTransportsType(PeerConnection.IceTransportsType.RELAY);
        } else {
            JanusClient.restoreIceTransportsType();
        }
        forOSD();

        registerPhoneStateListener();
        registerHeadsetEvent();
        // Media setup starts only once camera and microphone are granted; see requestPermission.
        requestPermission();
        delayTurnOnToast();
    }

    private void forOSD() {
        // When OSD mode is already on at start, the introduce button is shifted down and left so
        // it clears the overlay, and the speaker switch is shown.
        if (EcerRTCSurface.isEnableOSD()) {
            View introduce = findViewById(R.id.introduce);
            ViewGroup.LayoutParams layoutParams = introduce.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).setMargins(0, dp2px(38), dp2px(75), 0);
            }
            speakerSwitchView.setVisibility(View.VISIBLE);
        }
    }

    private void registerPhoneStateListener() {
        mPhoneStateListener = new MyPhoneStateListener();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Call state changes go to MyPhoneStateListener, which leaves the meeting when a call is
        // answered.
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneStateListener() {
        if (mPhoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    private void registerHeadsetEvent() {
        IntentFilter filter = new IntentFilter();
        // Wired headset plugging, Bluetooth headset connection changes and the
        // audio-becoming-noisy broadcast all lead to the same audio re-routing in HeadsetReceiver.
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.media.AUDIO_BECOMING_NOISY");
        mHeadsetReceiver = new HeadsetReceiver();
        registerReceiver(mHeadsetReceiver, filter);
    }

    private void unregisterHeadsetEvent() {
        if (mHeadsetReceiver != null) {
            unregisterReceiver(mHeadsetReceiver);
        }
    }

    /**
     * Routes audio through Bluetooth SCO while a headset is connected and stops SCO otherwise. Any
     * exception from the audio manager is only logged.
     */
    private void startBluetooth(boolean connected) {
        Object service = getSystemService(AUDIO_SERVICE);
        if (service instanceof AudioManager) {
            try {
                if (connected) {
                    ((AudioManager) service).startBluetoothSco();
                } else {
                    ((AudioManager) service).stopBluetoothSco();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The speaker is on only when there is neither a wired nor a Bluetooth headset. For example, a
     * plugged wired headset with no Bluetooth gives false.
     */
    private boolean handleSpeakerState(boolean headsetPlugin, boolean bluetoothConnected) {
        boolean isSpeakTurn = !headsetPlugin && !bluetoothConnected;
        printe("---headset state: " + (headsetPlugin ? "has headset" : "no headset") + (bluetoothConnected ? ", bluetooth connected" : ", no bluetooth") + (isSpeakTurn ? ", speaker on" : ", speaker off"));
        return isSpeakTurn;
    }

    /**
     * Reads the headset profile state from the default adapter. A device without an adapter counts
     * as not connected.
     */
    private boolean isBluetoothConnected() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return false;
        }
        int state = btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
        if (BluetoothHeadset.STATE_CONNECTING == state) {
            // give a connecting headset a short moment before checking again
            try {
                Thread.sleep(200);
                return BluetoothHeadset.STATE_CONNECTED == btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return BluetoothHeadset.STATE_CONNECTED == state;
    }

    /**
     * Re-routes audio on every registered broadcast, not only on headset plugs. The wired flag
     * changes only when a plug intent carries a state extra, where 1 means plugged in; other
     * broadcasts reuse the last value.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (intent.hasExtra("state")) {
                    isHeadsetPlugin = 1 == intent.getIntExtra("state", 0);
                }
            }
            // Bluetooth state is read live on each broadcast, and SCO is started or stopped to
            // match before the speaker decision is made.
            boolean connected = isBluetoothConnected();
            startBluetooth(connected);
            boolean isSpeakTurn = handleSpeakerState(isHeadsetPlugin, connected);
            AudioManagerUtils.setSpeakerTurnOn(getContext(), isSpeakTurn);
            // Volume is applied again after each routing change.
            optVolume();
        }
    }

    /**
     * Binds the control views and sends all their clicks to one Listener.
     */
    private void initView() {
        Listener listener = new Listener();
        findViewById(R.id.finish_meet).setOnClickListener(listener);
        findViewById(R.id.chat).setOnClickListener(listener);
        findViewById(R.id.meet_list).setOnClickListener(listener);
        findViewById(R.id.introduce).setOnClickListener(listener);
        switchCameraView = findViewById(R.id.switch_camera);
        switchCameraView.setOnClickListener(listener);
        muteView = findViewById(R.id.mute);
        muteView.setOnClickListener(listener);
        stopVideoView = findViewById(R.id.stop_video);
        stopVideoView.setOnClickListener(listener);
        meetListRoot = findViewById(R.id.meet_list_fragment_container);
        chatRoot = findViewById(R.id.chat_fragment_container);
        // Media controls start disabled; onStartRender enables them once the local preview
        // renders.
        setEnableWebRTCControl(false);
        titleView = findViewById(R.id.room_title);
        titleView.setOnClickListener(listener);

        maskWhenNoVideoView = findViewById(R.id.mask_when_no_video);
        maskWhenNoVideoView.setOnClickListener(listener);
        msgCountView = findViewById(R.id.msg_count);
        collapseExpandBtn = findViewById(R.id.collapse_expand);
        collapseExpandBtn.setOnClickListener(listener);

        surfaceListRootContainer = findViewById(R.id.meet_room_surface_list_root_container);
        inviteTipView = findViewById(R.id.invite_tip);

        speakerSwitchView = findViewById(R.id.speaker_switch);
        speakerSwitchView.setOnClickListener(listener);

        videoFocusView = findViewById(R.id.video_focus_tip);

        netStateView = findViewById(R.id.net_state);
        netStateRootView = findViewById(R.id.net_state_root);
        netStateRootView.setOnClickListener(listener);
    }

    @Override
    public void onDestroy() {
        // The delayed runnable is removed first so it cannot run on a destroyed activity.
        removeRunnable(delayTurnOnToastRunnable);
        delayTurnOnToastRunnable = null;
        // Title taps may have switched on the static OSD flags; they are put back here so they do
        // not outlive this screen.
        restoreOSDState();
        unregisterPhoneStateListener();
        unregisterHeadsetEvent();
        cancelNetStateAnim();
        clearCacheJoinInfo();
        PeerConnectionState.clearTime();
        releaseSoundPool();
        dismissAllDialog();
        dismissLoading();

        // Surfaces are detached from both containers before the client is shut down.
        largeSurfaceContainer.removeAllViews();
        surfaceListContainer.removeAllViews();
        imServiceConnector.disconnect(MeetRoomActivity.this);
        EventBus.getDefault().unregister(MeetRoomActivity.this);
        // janusClient stays null if permission was never granted, because init never ran.
        if (janusClient != null) {
            janusClient.shutdown("MeetRoom finished");
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Screen-on is tied to the large container only while the activity is in the foreground.
        largeSurfaceContainer.setKeepScreenOn(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        largeSurfaceContainer.setKeepScreenOn(true);
    }

    private void requestPermission() {
        // Camera and microphone are requested together. init runs only when both are granted;
        // otherwise a denied-permission dialog finishes the activity when it is dismissed.
        requestPermission(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, isGranted -> {
            if (isGranted) {
                showLoading();
                reportDeviceInfo();
                init(getCurrentRoomId());
            } else {
                PermissionUtils.tipPermissionDenied(MeetRoomActivity.this, "Camera",
                        dialog -> finish());
            }
        });
    }

    /**
     * Sends one device report per join attempt, tagged with the meeting, current room and whether
     * that room is the wait room.
     */
    private void reportDeviceInfo() {
        DeviceReportBean bean = new DeviceReportBean();
        bean.meetId = startMeetBean.meetId;
        bean.roomId = getCurrentRoomId();
        bean.roomName = startMeetBean.currentInWait ? "waitRoom" : "meetRoom";
        bean.userId = startMeetBean.userId;
        bean.userName = startMeetBean.nickName;
        ReportUtils.report(bean);
    }

    /**
     * Error report that carries the same meeting, room and user fields as the device report, plus
     * a tag and a message.
     */
    private void reportLog(String tag, String msg) {
        LogReportBean bean = new LogReportBean(tag, msg);
        bean.meetId = startMeetBean.meetId;
        bean.roomId = getCurrentRoomId();
        bean.roomName = startMeetBean.currentInWait ? "waitRoom" : "meetRoom";
        bean.userId = startMeetBean.userId;
        bean.userName = startMeetBean.nickName;
        ReportUtils.report(bean);
    }

    /**
     * Applies a fixed 0.6 volume value through AudioManagerUtils.
     */
    private void optVolume() {
        AudioManagerUtils.setVolume(getContext(), 0, 0.6F);
    }

    private void restoreOSDState() {
        EcerRTCSurface.setEnableOSD(recordOSDState);
        EcerRTCSurface.setEnableShowMediaInfo(recordOSDMediaState);
    }

    /**
     * Hidden debug switch. From the 5th tap on, the OSD and media info overlays are turned on. At
     * the 15th tap the counter resets and the title is redrawn with the extra ids and the ICE
     * server line.
     */
    private void onTitleClick() {
        titleClickedTimes++;
        if (titleClickedTimes >= 5) {
            EcerRTCSurface.setEnableOSD(true);
            EcerRTCSurface.setEnableShowMediaInfo(true);
            if (titleClickedTimes >= 15) {
                titleClickedTimes = 0;
                updateRoomTitle();
            }
        }
    }

    /**
     * The title is the room name plus the meeting id. With OSD on, it adds the user id, the wait
     * and chat room ids, and the current room as W or C. It also adds the ICE mode and the ICE
     * server itself, in 10sp text over up to three lines. The mode is A, or R when the server ends
     * with =tcp or relay transport is forced.
     */
    private void updateRoomTitle() {
        titleView.setText(R.string.meet_room_title);

        titleView.append("(" + startMeetBean.meetId + ")");
        if (EcerRTCSurface.isEnableOSD()) {
            titleView.append("\nU:" + startMeetBean.userId);
            titleView.append(", W:" + startMeetBean.waitRoomId);
            titleView.append(", C:" + startMeetBean.chatRoomId);
            titleView.append(startMeetBean.currentInWait ? ", W" : ", C");
            titleView.append(!ICEServerChooseUtils.getCurrentIceServer().endsWith("=tcp") && !JanusClient.isIceRelayType() ? ", A" : ", R");
            titleView.append("\nS: " + ICEServerChooseUtils.getCurrentIceServer());
            titleView.setMaxLines(3);
            titleView.setTextSize(10);
        }
    }

    /**
     * Builds a new JanusClient for roomId and wires every callback before start. doRecreateJanus
     * calls this again with a fresh client after shutting down the old one.
     */
    private void init(long roomId) {
        updateRoomTitle();
        MessageHandlerWebSocket messageHandler = new MessageHandlerWebSocket();
        // Only normal members start with video off. Admins and creators start with it on, which
        // also hides the no-video mask.
        enableVideo = localUser.role != MeetControlBean.ROLE_NORMAL;
        updateNoVideoMask();
        long userId = startMeetBean.userId;
        janusClient = new JanusClient(this, userId, Protocol.getRTCUrl(), messageHandler, localUser);
        // Local stream readiness drives the initial audio and video state; see
        // onLocalMediaStreamReady.
        janusClient.getWebRTC().setLocalStreamListener(streamReadyCode -> onLocalMediaStreamReady(streamReadyCode));
        // The local preview always starts in the large container.
        addSurfaceView(janusClient.getLocalSurfaceRender(), true);

        janusClient.setOnRemoteRenderReadyListener(createRenderListener());
        janusClient.setIMStateListener(createMessageDispatcher());
        janusClient.setJanusEventListener(createJanusEventListener());

        janusClient.setPeerConnectStatsObserver(createPeerConnectStateObserver());
        janusClient.getWebRTC().setSwitchCameraListener(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // UI work from the camera switch callbacks is posted to the main thread. The
                // switch button, disabled in switchCamera, is re-enabled on both success and
                // error.
                postDelay(() -> {
                    dismissLoading();
                    switchCameraView.setEnabled(true);
                }, 0);
                // The preview is mirrored only for the front camera.
                janusClient.setLocalVideoMirror(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                printe("---onSwitchCameraFailed--- " + errorDescription);
                postDelay(() -> {
                    dismissLoading();
                    switchCameraView.setEnabled(true);
                }, 0);
                toast(R.string.op_failed);
            }
        });
        // start runs after every listener is set, so no early callback lacks a handler.
        janusClient.start(buildRoomInfoBean(roomId));
    }

    /**
     * Join parameters for the video room: a fixed room name, a bitrate of 256000, the default
     * member limit and the codecs vp8, h264 and vp9 in that order.
     */
    private RoomInfoBean buildRoomInfoBean(long roomId) {
        RoomInfoBean roomInfoBean = new RoomInfoBean();
        roomInfoBean.meetId = startMeetBean.meetId;
        roomInfoBean.roomId = roomId;
        roomInfoBean.isCreator = startMeetBean.isCreator;
        roomInfoBean.roomName = "Ecer ChatRoom";
        roomInfoBean.display = localUser.nickname;
        roomInfoBean.bitrate = 256000;
        roomInfoBean.memberLimit = RoomInfoBean.MEMBER_LIMIT;
        roomInfoBean.userId = startMeetBean.userId;
        roomInfoBean.codec = "vp8,h264,vp9";
        return roomInfoBean;
    }

    /**
     * Lifts an audio ban on the local user, and acts only if the member entry shows audio
     * forbidden. Setting enableAudio true before mute() makes mute() switch the local track off,
     * so the ban is lifted while the microphone stays off. The entry then loses its has-audio and
     * forbid-audio bits, and the list is refreshed.
     */
    private void enableAudio() {
        MeetListBean myself = meetListFragment.getMyselfBean();
        if (myself != null && MeetListBean.isForbidAudio(myself.banLevel)) {
            enableAudio = true;
            mute(muteView);
            myself.avState = myself.avState & ~MeetListBean.PB_HAS_AUDIO;
            myself.banLevel &= ~MeetListBean.PB_FORBID_AUDIO;
            myself.hasAudio = false;
            myself.enableAudio = true;
            forbidAudio(false);
            meetListFragment.forceRefresh();
        }
    }

    private void disableAudio() {
        disableAudio(false);
    }

    /**
     * Forces the local audio track off through mute(), as enableAudio does. With ignoreRestoreAV
     * false, it also records the ban: it sets the forbid bit, sets enableAudio false on the bean
     * and disables the mute button. With true, only the has-audio state is cleared.
     */
    private void disableAudio(boolean ignoreRestoreAV) {
        enableAudio = true;
        mute(muteView);

        MeetListBean myself = meetListFragment.getMyselfBean();
        if (myself != null) {
            myself.avState = myself.avState & ~MeetListBean.PB_HAS_AUDIO;
            myself.hasAudio = false;
            if (!ignoreRestoreAV) {
                myself.banLevel |= MeetListBean.PB_FORBID_AUDIO;
                myself.enableAudio = false;
                forbidAudio(true);
            }
            meetListFragment.forceRefresh();
        }
    }

    /**
     * Sets the initial local audio and video after the client reports its local stream. It then
     * asks the server to store that state for this member through requestChangeMyselfAVState.
     */
    private void onLocalMediaStreamReady(int streamReadyCode) {
        // Only a ready code with bit 2 set goes on; any other code returns before any state
        // changes.
        if ((2 & streamReadyCode) == 0) {
            return;
        }
        printe("------------janus LOCAL video ready---------");

        // mute() and stopVideo() toggle the flags, so they hold the inverse state before those calls
        switch (localUser.role) {
            // Normal members in the wait room get audio on and video off, with flag 1 and ban flag
            // 26. In the chat room with fewer than 4 members both come on with flag 3; otherwise
            // flag starts at 0. The chat room ban flag starts at 24.
            case MeetControlBean.ROLE_NORMAL:
                postDelay(() -> {
                    int flag;
                    int banFlag;
                    BaseConfig baseConfig1 = null;
                    if (meetListFragment != null) {
                        baseConfig1 = meetListFragment.getBaseConfigAfterSwitchRoom();
                    }
                    if (startMeetBean.currentInWait) {
                        enableAudio = false;
                        enableVideo = true;
                        flag = 1;
                        banFlag = 26;
                    } else {
                        banFlag = 24;
                        if (meetListFragment != null && meetListFragment.getMemberCount(false) >= 4) {
                            flag = 0;
                        } else {
                            enableAudio = false;
                            enableVideo = false;
                            flag = 1 | 2;
                        }
                    }
                    // Room settings override the audio choice. enableAudio is set to whether audio
                    // is disabled, so the mute() below turns audio off exactly when disableAudio
                    // or offAudio is set, and bit 1 of the flag follows that. Only disableAudio
                    // adds 4 to the ban flag, for example 24 becomes 28.
                    if (baseConfig1 != null) {
                        boolean disableAudio = baseConfig1.disableAudio || baseConfig1.offAudio;
                        enableAudio = disableAudio;
                        if (disableAudio) {
                            flag = flag & ~1;
                        } else {
                            flag |= 1;
                        }
                        if (baseConfig1.disableAudio) {
                            banFlag |= 4;
                        }
                    }

                    // Only the first ready event of this activity applies the mute-on-join option;
                    // later rebuilds keep the room's own settings.
                    if (isFirstLocalReady) {
                        isFirstLocalReady = false;
                        if (startMeetBean.muteJoin) {//静音加会
                            enableAudio = true;
                            flag = flag & ~1;
                        }
                    }
                    // Chat room video cap. At exactly 4 members, the video bit is dropped, 2 is
                    // added to the ban flag (24 becomes 26) and video is left off. Above 4, both
                    // tracks are left off, flag is 0 and the ban flag becomes 30. For example, 5
                    // members sets enableAudio and enableVideo true, so both toggles below switch
                    // off.
                    if (!startMeetBean.currentInWait && meetListFragment != null) {
                        int memberCount = meetListFragment.getMemberCount(false);
                        if (memberCount == 4) {//到达上限
                            flag = flag & ~2;
                            banFlag |= 2;
                            enableVideo = true;
                        } else if (memberCount > 4) {
                            flag = 0;
                            enableAudio = true;
                            enableVideo = true;
                            banFlag = 30;
                        }
                    }

                    // Both toggles run after every branch has set the flags, so the final flag
                    // values decide the outcome.
                    mute(muteView);
                    stopVideo(stopVideoView);
                    requestChangeMyselfAVState(flag, banFlag);
                }, 0);
                break;
            // Admins and creators default to both on, with flag 3 and ban flag 24. Room settings
            // can turn audio off, giving flag 2 and ban flag 28 when disableAudio is set. The same
            // member-count caps apply, but the ban flag is left as it is.
            case MeetControlBean.ROLE_CREATOR:
            case MeetControlBean.ROLE_ADMIN:
            case MeetControlBean.ROLE_SUPER_ADMIN:
                postDelay(() -> {
                    int flag;
                    int banFlag = 24;
                    BaseConfig baseConfig1 = null;
                    if (meetListFragment != null) {
                        baseConfig1 = meetListFragment.getBaseConfigAfterSwitchRoom();
                    }
                    if (baseConfig1 != null) {
                        boolean disableAudio = baseConfig1.disableAudio || baseConfig1.offAudio;
                        enableAudio = disableAudio;
                        enableVideo = false;
                        flag = (disableAudio ? 0 : 1) | 2;
                        if (baseConfig1.disableAudio) {
                            banFlag = 28;
                        }
                    } else {
                        enableAudio = false;
                        enableVideo = false;
                        flag = 3;
                    }
                    if (!startMeetBean.currentInWait && meetListFragment != null) {
                        int memberCount = meetListFragment.getMemberCount(false);
                        if (memberCount == 4) {
                            flag = flag & ~2;
                            enableVideo = true;
                        } else if (memberCount > 4) {
                            flag = 0;
                            enableAudio = true;
                            enableVideo = true;
                        }
                    }

                    mute(muteView);
                    stopVideo(stopVideoView);
                    // The video bit is also dropped from the request when the video count limit is
                    // already reached.
                    if (isVideoCountLimit()) {
                        flag &= ~2;
                    }
                    requestChangeMyselfAVState(flag, banFlag);
                }, 80);
                break;
            default:
                break;
        }
        // Loading from init is dismissed shortly after, and the rebuild flag clears so room-switch
        // commands are accepted again.
        postDelay(() -> dismissLoading(), 100);
        isRecreating = false;
    }

    /**
     * Called for each peer connection every 500 ms, per getIntervalMs. Stats always update the
     * audio level in the member list, and with OSD on they are also drawn on the matching surface.
     */
    private JanusClient.PeerConnectStatsObserver createPeerConnectStateObserver() {
        return new JanusClient.PeerConnectStatsObserver() {
            @Override
            public void onPeerConnectStateChanged(long handleId, PeerConnectionState state) {
                if (janusClient == null) {
                    return;
                }
                long feedId = janusClient.convert2FeedId(handleId);

                updateMeetList(feedId, state);
                if (EcerRTCSurface.isEnableOSD()) {
                    // While the member list panel is hidden, the member's ban and AV state are
                    // copied into the stats so the overlay can show the audio state.
                    if (meetListFragment != null && meetListFragment.isHiddenState()) {
                        MeetListBean meeterBean = meetListFragment.getMeetListBean(feedId);
                        if (meeterBean != null) {
                            state.setAudioStateFromJanus(meeterBean.banLevel, meeterBean.avState);
                        }
                    }
                    RTCSurface janusSurface = janusClient.getWebRTC().getSurfaceRenderByFeedId(feedId);
                    if (janusSurface != null) {
                        ((EcerRTCSurface) janusSurface).updatePeerConnectionState(state);
                    }
                }
            }

            @Override
            public int getIntervalMs() {
                return 500;
            }
        };
    }

    private void updateMeetList(long feedId, PeerConnectionState state) {
        if (meetListFragment != null) {
            meetListFragment.updateAudioLevel(feedId, state);
        }
    }

    /**
     * Handles Janus events. stateMachine shows an error toast and logs. netQuality carries
     * "feedId-score" and is mapped to a level from 0 to 5. Any other type is read as an error
     * text, and only ICE failure is acted on.
     */
    private JanusClient.JanusEventListener createJanusEventListener() {
        return (eventType, msg) -> {
            if ("stateMachine".equals(eventType)) {
                dismissLoading();
                toast(R.string.op_failed);
                reportLog("err", "stateMachine: " + msg);
            } else if ("netQuality".equals(eventType)) {
                try {
                    // For example, "42-85" gives feed 42 and score 85, hence level 4. A score of
                    // 55 gives level 1, and any score below 60 makes the surface show its
                    // weak-network tip. A malformed message throws and is only logged.
                    String[] ids = msg.split("-");
                    if (meetListFragment != null) {
                        long score = Long.parseLong(ids[1]);
                        int level;
                        if (score >= 90) {
                            level = 5;
                        } else if (score >= 80) {
                            level = 4;
                        } else if (score >= 70) {
                            level = 3;
                        } else if (score >= 60) {
                            level = 2;
                        } else if (score >= 50) {
                            level = 1;
                        } else {
                            level = 0;
                        }
                        long feedId = Long.parseLong(ids[0]);
                        meetListFragment.updateNetLevel(feedId, level);

                        RTCSurface janusSurface = janusClient.getWebRTC().getSurfaceRenderByFeedId(feedId);
                        if (janusSurface != null) {
                            ((EcerRTCSurface) janusSurface).showNetTip(level < 2);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                switch (msg.toLowerCase()) {
                    case "ice failed":
                        reportLog("err", "ICE failed");
                        // ICE failure is retried once with relay-only transport in the current
                        // room. If relay is already forced there is nothing left to try, and the
                        // room is closed with the message.
                        if (JanusClient.isIceRelayType()) {
                            exitMeetActivity(msg, true);
                        } else {
                            toast(R.string.tip_ice_failed_to_retry);
                            JanusClient.setIceTransportsType(PeerConnection.IceTransportsType.RELAY);
                            recreateJanus((int) (startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId));
                        }
                        break;
                    default:
                        printe("-----Ignore Janus error----- " + msg);
                        break;
                }
            }
        };
    }

    private IMessageDispatcherStateChangeListener createMessageDispatcher() {
        return new IMessageDispatcherStateChangeListener() {
            @Override
            public void onConnecting() {
                printe("---onConnecting---");
            }

            @Override
            public void onConnectSuccess() {
                printe("---onConnectSuccess---");
            }

            @Override
            public void onConnectFailed() {
                printe("---onConnectFailed---");
            }

            // Only a "Server error" or "Socket error" close message exits the room, and only while
            // the activity is alive. The RECREATE_JANUS close from doRecreateJanus and any other
            // reason are just logged.
            @Override
            public void onDisconnected(boolean isConnectionError, String closeMessage) {
                printe("---onDisconnected byUser: " + isConnectionError + " msg: " + closeMessage);
                if (RECREATE_JANUS.equals(closeMessage)) {
                    printe("---WebSocket disconnected by Janus recreating---");
                } else if (!isDestroyed() && ("Server error".equalsIgnoreCase(closeMessage) || "Socket error".equalsIgnoreCase(closeMessage))) {
                    String remindMsg = getResources().getString(R.string.meet_socket_error);
                    exitMeetActivity(remindMsg, true);
                    reportLog("err", "Janus connect error " + remindMsg);
                }
            }
        };
    }

    private JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface> createRenderListener() {
        return new JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface>() {
            @Override
            public void onFrameSizeChanged(EcerRTCSurface janusSurface, int width, int height, int rotation) {
                if (90 == rotation || 270 == rotation) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                janusSurface.setFrameSize(width, height);
                printe("---w: " + width + " h: " + height + " r: " + rotation);
                Object tag = janusSurface.getTag();
                // A true tag marks the surface in the large container. That surface is first
                // resized to the container's current size, then centered.
                if (tag instanceof Boolean && (Boolean) tag) {
                    ViewGroup.LayoutParams layoutParams = janusSurface.getLayoutParams();
                    layoutParams.width = largeSurfaceContainer.getWidth();
                    layoutParams.height = largeSurfaceContainer.getHeight();
                    janusSurface.setLayoutParams(layoutParams);
                    janusSurface.centerInsideSurface();
                } else {
                    janusSurface.centerInsideSurface();
                }
            }

            @Override
            public void runOnMainThread(Runnable runnable, int delay) {
                // Janus callbacks that need the UI thread are posted through the activity's
                // delayed-post helper.
                postDelay(runnable, delay);
            }

            @Override
            public void onRemoteRenderReady(EcerRTCSurface janusSurface) {
                long feedId = janusSurface.getFeedId();
                MeetListBean meetListBean = meetListFragment.getMeetListBean(feedId);
                if (meetListBean != null) {
                    if (!meetListBean.hasVideo) {
                        printe("--------new peerConnection, but no video, skip-------");
                        return;
                    }
                    if (MeetListBean.isForbidVideo(meetListBean.banLevel)) {
                        printe("--------new peerConnection, but forbid video, skip-------");
                        return;
                    }
                    if (!meetListBean.online) {
                        printe("--------new peerConnection, but offline, skip-------");
                        return;
                    }
                } else {
                    printe("--------new peerConnection, but meetListBean is null, skip-------");
                    return;
                }

                addSurfaceView(janusSurface);
                RTCUserInfo userInfo = janusSurface.getUserInfo();
                if (userInfo != null) {
                    userInfo.nickname = meetListBean.name;
                    janusSurface.setRTCUserInfo(userInfo);
                }
                // If the room has a pinned video and this is that feed, it is swapped into the
                // large view as soon as it arrives.
                if (baseConfig != null && 0 != baseConfig.focusUserId) {
                    if (janusSurface.getFeedId() == baseConfig.focusUserId) {
                        focusVideo(baseConfig.focusUserId);
                        updateVideoFocusTip();
                    }
                }

                // Runs after each add, so a large local preview without video gives way to the new
                // remote video.
                makeSureLargeHasVideo();
            }

            @Override
            public void onRemoteRenderLeaving(EcerRTCSurface janusSurface) {
                // If the leaving surface is in the large view, removeSurfaceView first swaps
                // another surface in.
                removeSurfaceView(janusSurface);
                makeSureLargeHasVideo();
            }

            @Override
            public void onStartRender(EcerRTCSurface janusSurface) {
                if (getLocalSurfaceFromJanus() == janusSurface && startMeetBean.isCreator) {
                    setEnableWebRTCControl(true);
                }
            }
        };
    }

    private boolean isLocalInLargeAndNoVideo() {
        return isLocalInLargeMode() && !isLocalHasVideo();
    }

    /**
     * If the local preview is large but has no video, the first small surface is clicked into the
     * large view. The local preview, now first in the small list, is then hidden, and the no-video
     * mask shows only when no other surface exists. If the local preview is small, it is shown
     * only when it has video; a large local preview is always shown.
     */
    private void makeSureLargeHasVideo() {
        boolean isLocalInLargeMode = isLocalInLargeMode();
        boolean isLocalHasVideo = isLocalHasVideo();
        if (isLocalInLargeMode && !isLocalHasVideo) {
            // local has no video in the large view: bring the first small one up
            int childCount = surfaceListContainer.getChildCount();
            if (childCount > 0) {
                surfaceListContainer.getChildAt(0).performClick();
                setEcerRtcSurfaceVisibility(surfaceListContainer.getChildAt(0), false);
            }
            // childCount was read before the swap, so it still tells whether a remote surface
            // existed.
            updateNoVideoMask(childCount > 0 ? View.GONE : View.VISIBLE);
        } else {
            EcerRTCSurface localSurface = getLocalSurfaceFromJanus();
            if (localSurface == null) {
                return;
            }
            if (!isLocalInLargeMode && isLocalHasVideo) {
                setEcerRtcSurfaceVisibility(localSurface, true);
            } else if (isLocalInLargeMode) {
                setEcerRtcSurfaceVisibility(localSurface, true);
            } else {
                setEcerRtcSurfaceVisibility(localSurface, false);
            }
        }

        updateCollapseButtonVisibility();
    }

    /**
     * Hidden surfaces are moved left by one small width plus 10dp, so they cannot cover visible
     * ones, and switched to a translucent pixel format. Visible ones sit at x 0 with RGB_565.
     */
    private void setEcerRtcSurfaceVisibility(View surface, boolean visible) {
        surface.setX(visible ? 0 : -(getSmallSurfaceWidth() + dp2px(10)));
        surface.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (surface instanceof EcerRTCSurface) {
            ((EcerRTCSurface) surface).setFormat(visible ? PixelFormat.RGB_565 : PixelFormat.TRANSLUCENT);
        }
    }

    /**
     * Local video counts as off while the no-video mask is visible or the local surface reports
     * its video disabled. With no local surface yet it counts as on.
     */
    private boolean isLocalHasVideo() {
        if (maskWhenNoVideoView.getVisibility() == View.VISIBLE) {
            return false;
        }
        EcerRTCSurface localSurface = getLocalSurfaceFromJanus();
        if (localSurface != null) {
            return !localSurface.isVideoDisable();
        }
        return true;
    }

    /**
     * Enabling turns on the mute button only when enableAudio is set, and the video button only
     * when enableVideo is set. The camera switch also needs video not stopped, that is, the stop
     * button not activated. Disabling turns all three off.
     */
    private void setEnableWebRTCControl(boolean enable) {
        if (enable) {
            if (enableAudio) {
                muteView.setEnabled(true);
            }
        } else {
            muteView.setEnabled(false);
        }
        if (enable) {
            if (enableVideo) {
                stopVideoView.setEnabled(true);
                switchCameraView.setEnabled(!stopVideoView.isActivated());
            }
        } else {
            stopVideoView.setEnabled(false);
            switchCameraView.setEnabled(false);
        }
    }

    /**
     * Video and camera buttons are off while video is forbidden; the camera button also needs
     * video not stopped.
     */
    private void forbidVideo(boolean forbidVideo) {
        stopVideoView.setEnabled(!forbidVideo);
        switchCameraView.setEnabled(!forbidVideo && !stopVideoView.isActivated());
        enableVideo = !forbidVideo;
    }

    private void forbidAudio(boolean forbidAudio) {
        muteView.setEnabled(!forbidAudio);
        enableAudio = !forbidAudio;
    }

    /**
     * The chat restriction lives in the chat fragment, which exists only after the chat panel is
     * first opened. showChatPanel applies the current state when it creates the fragment.
     */
    private void forbidChat(boolean forbidChat) {
        if (chatFragment != null) {
            chatFragment.setForbidChat(forbidChat);
        }
    }

    /**
     * Height available to the small list: the laid-out root height, or the screen height less 90dp
     * before layout. In both cases 39dp is then taken off.
     */
    private int getSmallSurfaceRootHeight() {
        int height = surfaceListRootContainer.getHeight();
        if (height <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            height = dm.heightPixels - dp2px(90);
        }
        return height - dp2px(39);
    }

    /**
     * Width is three quarters of the height. Both sizes are computed once and cached. For example,
     * a 1000px area at density 3 gives 1000 / 5 - 30 = 170px high and 127px wide.
     */
    private int getSmallSurfaceWidth() {
        if (smallSurfaceWidth <= 0) {
            smallSurfaceWidth = (int) (getSmallSurfaceHeight() * 0.75f);
        }
        return smallSurfaceWidth;
    }

    private int getSmallSurfaceHeight() {
        if (smallSurfaceHeight <= 0) {
            int totalHeight = getSmallSurfaceRootHeight();
            smallSurfaceHeight = totalHeight / MAX_SMALL_SURFACE_COUNT - dp2px(SMALL_SURFACE_INTERVAL);
        }
        return smallSurfaceHeight;
    }

    private void addSurfaceView(EcerRTCSurface janusSurface) {
        addSurfaceView(janusSurface, false);
    }

    /**
     * A surface that already has a parent is not added again, so repeated ready events do nothing.
     * The Boolean tag set here records large or small placement; isLocalInLargeMode and the click
     * handler read it.
     */
    private void addSurfaceView(EcerRTCSurface janusSurface, Boolean isLarge) {
        if (null == janusSurface) {
            printi("-------EcerRTCSurface is null, ignore add-------");
            return;
        }
        if (janusSurface.getParent() != null) {
            printi("-------EcerRTCSurface is reuse, ignore add-------");
            return;
        }
        LinearLayout.LayoutParams layoutParams;
        if (isLarge) {
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new LinearLayout.LayoutParams(getSmallSurfaceWidth(), getSmallSurfaceHeight());
            layoutParams.topMargin = dp2px(SMALL_SURFACE_INTERVAL);
        }
        janusSurface.setTag(isLarge);

        // Clicking a small surface swaps it into the large view; clicking the large one does
        // nothing.
        janusSurface.setOnClickListener(view -> {
            Object tag = view.getTag();
            if (tag instanceof Boolean && (Boolean) tag) {
                return;
            }
            swapViewPosition(view);
        });
        // Small surfaces are drawn on top so they stay visible over the large video.
        janusSurface.setZOrderOnTop(!isLarge);
        if (isLarge) {
            largeSurfaceContainer.addView(janusSurface, layoutParams);
        } else {
            surfaceListContainer.addView(janusSurface, layoutParams);
        }
        updateCollapseButtonVisibility();
    }

    /**
     * Swaps a small surface with the first child of the large container. Each takes the other's
     * layout params, tag and z-order, and the former large child takes the small one's place in
     * the list. If the clicked view is not found in the list, index 0 is used.
     */
    private void swapViewPosition(View smallSurface) {
        int largeChildCount = largeSurfaceContainer.getChildCount();
        if (largeChildCount <= 0) {
            return;
        }
        int smallChildCount = surfaceListContainer.getChildCount();
        int smallIndex = 0;
        View largeChild;
        for (int i = 0; i < smallChildCount; i++) {
            if (smallSurface == surfaceListContainer.getChildAt(i)) {
                smallIndex = i;
                break;
            }
        }
        largeChild = largeSurfaceContainer.getChildAt(0);
        ViewGroup.LayoutParams smallParams = smallSurface.getLayoutParams();
        ViewGroup.LayoutParams largeParams = largeChild.getLayoutParams();
        if (null != smallParams && null != largeParams) {
            largeSurfaceContainer.removeView(largeChild);
            surfaceListContainer.removeView(smallSurface);
            largeSurfaceContainer.addView(smallSurface, 0, largeParams);
            surfaceListContainer.addView(largeChild, smallIndex, smallParams);
            smallSurface.setTag(true);
            largeChild.setTag(false);
            if (smallSurface instanceof EcerRTCSurface) {
                EcerRTCSurface surface = (EcerRTCSurface) smallSurface;
                surface.setZOrderOnTop(false);
                surface.centerInsideSurface();
            }
            if (largeChild instanceof EcerRTCSurface) {
                EcerRTCSurface surface = (EcerRTCSurface) largeChild;
                surface.setZOrderOnTop(true);
                surface.centerInsideSurface();
            }
        }

        // Mask visibility is recomputed after each swap, since the local preview may have moved
        // into or out of the large view.
        updateNoVideoMask(isLocalInLargeAndNoVideo() ? View.VISIBLE : View.GONE);
    }

    /**
     * A leaving surface in the large view is first swapped with the first small one. That moves it
     * into the small list, so the removeView below detaches it. With no small surfaces, the
     * leaving surface stays in the large container.
     */
    private void removeSurfaceView(RTCSurface janusSurface) {
        if (isInLargeContainer(janusSurface)) {
            View childViewInSurfaceList = getFirstChildViewInSurfaceList();
            if (childViewInSurfaceList != null) {
                childViewInSurfaceList.performClick();
            }
        }
        surfaceListContainer.removeView(janusSurface);

        updateCollapseButtonVisibility();
    }

    private boolean isInLargeContainer(RTCSurface janusSurface) {
        int childCount = largeSurfaceContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (largeSurfaceContainer.getChildAt(i) == janusSurface) {
                return true;
            }
        }
        return false;
    }

    private View getFirstChildViewInSurfaceList() {
        int childCount = surfaceListContainer.getChildCount();
        if (childCount > 0) {
            return surfaceListContainer.getChildAt(0);
        }
        return null;
    }

    /**
     * The IM socket counts as usable only when the service is bound and its socket manager reports
     * a connection.
     */
    private boolean isSocketOK() {
        return imService != null && imService.getSocketMgr() != null && imService.getSocketMgr().isSocketConnect();
    }

    /**
     * Shakes the network banner text. The error text is set only when that text is not yet
     * visible, so a "connecting" text already shown is kept.
     */
    private void tipSocketError() {
        if (netStateView.getVisibility() != View.VISIBLE) {
            netStateView.setText(R.string.net_error);
        }
        vibrateAnimate = AnimateUtils.vibrateView(netStateView, 800, 10);
    }

    /**
     * Showing the banner also clears the IM busy flag, so the next request is not refused as busy.
     */
    @Override
    protected void updateNetStateText(int res) {
        setIMBusy(false);
        netStateRootView.setVisibility(View.VISIBLE);
        netStateView.setText(res);
    }

    /**
     * If the network returns before the IM service is bound, nothing happens. With the IM socket
     * connected the banner is hidden; otherwise the video client is rebuilt in the current room.
     */
    @Override
    protected void onConnectionAvailable_(NetUtils.NetBean netType) {
        if (imService == null) {
            return;
        }
        super.onConnectionAvailable_(netType);
        boolean isSocketOK = isSocketOK();
        if (isSocketOK) {
            onReconnectResult(true);
        } else {
            recreateJanus((int) getCurrentRoomId());
        }
    }

    private void onReconnectResult(boolean success) {
        netStateRootView.setVisibility(success ? View.GONE : View.VISIBLE);
    }

    private void cancelNetStateAnim() {
        if (vibrateAnimate != null) {
            vibrateAnimate.cancel();
        }
        vibrateAnimate = null;
    }

    /**
     * Leaving waits 800 ms with loading shown when any peer connection is still being set up, then
     * proceeds whatever their state.
     */
    private void exitMeetActivity(String remindMsg, boolean forceExit) {
        if (isAllPCReady()) {
            doExitMeetActivity(remindMsg, forceExit);
        } else {
            showLoading();
            postDelay(() -> {
                dismissLoading();
                doExitMeetActivity(remindMsg, forceExit);
            }, 800);
        }
    }

    /**
     * A non-empty reason is posted on EventBus as an ExitMeetTip before finishing, so that another
     * registered screen can show it.
     */
    private void doExitMeetActivity(String remindMsg, boolean forceExit) {
        if (remindMsg != null && remindMsg.length() > 0) {
            EventBus.getDefault().post(new ExitMeetTip(remindMsg, forceExit));
        }
        finish();
    }

    private void sendImRequest(int sid, int cid, GeneratedMessageLite msg) {
        sendImRequest(sid, cid, msg, null);
    }

    /**
     * Sends one IM request with a 15 s timeout and posts its result to the main thread. Success
     * goes to onImResponse; failure, timeout or a parse exception goes through onFaild to
     * onImError. obj is passed through as it is, so the handlers know which member or action the
     * reply belongs to.
     */
    private void sendImRequest(int sid, int cid, GeneratedMessageLite msg, Object obj) {
        printe("---sendImRequest sid: " + sid + " cid: " + cid + " 0x" + convertHex(cid));
        if (!isRunning()) {
            return;
        }
        // Without a socket, an exit command (isExitCMD or cid 2313) leaves the screen directly.
        // Any other request only shows the network error banner.
        if (!isSocketOK()) {
            if (2313 == cid || isExitCMD) {
                super.onBackPressed();
            } else {
                updateNetStateText(R.string.net_error);
                tipSocketError();
            }
            return;
        }
        // Only one request may be in flight. The busy flag set here is cleared when the response
        // or failure is handled.
        if (isIMBusy()) {
            toast(R.string.meet_im_busy);
            return;
        }
        setIMBusy(true);
        final long timeOut = 15000L;
        imService.getSocketMgr().sendRequest(msg, sid, cid, 10007, new Packetlistener(timeOut) {
            @Override
            public void onSuccess(Object response) {
                // Packet callbacks are posted to the main thread and dropped if the activity is
                // finishing by then.
                postDelay(() -> {
                    if (!isRunning()) {
                        return;
                    }
                    setIMBusy(false);
                    try {
                        onImResponse(sid, cid, (CodedInputStream) response, obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFaild();
                    }
                }, 0);
            }

            @Override
            public void onFaild() {
                postDelay(() -> {
                    if (!isRunning()) {
                        return;
                    }
                    setIMBusy(false);
                    printe("--------------onFailed------------ " + cid + " 0x" + convertHex(cid));
                    toast(R.string.op_failed);
                    onImError(sid, cid, obj);
                }, 0);
            }

            @Override
            public void onTimeout() {
                // Timeouts for the 1537 switch command are silent. The callers in this class that
                // send it clear the busy flag right after sending.
                if (1537 == cid) {
                    return;
                }
                printe("--------timeout----------");
                onFaild();
            }
        });
    }

    private boolean isRunning() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Applies the server's reply to the member bean that was edited. It acts only for our two
     * rooms and only on the entry whose user id matches the bean; which room matched decides the
     * wait flag passed to update.
     */
    private void convert2MeetListBean(IMGroup.IMChangeGroupMemberInfoRsp data, MeetListBean meeterBean) {
        int groupId = data.getGroupId();
        if (startMeetBean.waitRoomId == groupId || startMeetBean.chatRoomId == groupId) {
            boolean isWait = startMeetBean.waitRoomId == groupId;
            for (IMBaseDefine.GroupMemberInfo info : data.getGroupMemberInfoListList()) {
                if (meeterBean.id == info.getUserId()) {
                    meeterBean.update(isWait, info);
                    meetListFragment.updateMeeterState(meeterBean);
                    return;
                }
            }
        }
    }

    /**
     * Decodes a reply by service id (sid) and command id (cid). sid 4 carries group member and
     * group field replies, sid 6 the switch command reply, and every other sid the meeting-level
     * replies such as room switching and finishing.
     */
    private void onImResponse(int sid, int cid, CodedInputStream data, Object obj) throws Exception {
        printe("------IM response sid: " + sid + " cid: " + cid + " 0x" + convertHex(cid));
        if (4 == sid) {
            switch (cid) {
                case 1031: {
                    IMGroup.IMGroupChangeMemberRsp rsp = IMGroup.IMGroupChangeMemberRsp.parseFrom(data);
                    // A non-zero result only shows a toast; the change list is still processed.
                    if (rsp.getResultCode() != 0) {
                        toast(R.string.op_failed);
                    }
                    List<Integer> userIdList = rsp.getChgUserIdListList();
                    int changeType = rsp.getChangeType().getNumber();
                    // For change type 2, a pending leave request closes the screen. Otherwise, our
                    // own id in the list means we were removed and the screen closes; other ids
                    // are removed from the member list until our id is reached.
                    if (2 == changeType) {
                        if (isExitCMD) {
                            super.onBackPressed();
                        } else {
                            for (Integer userId : userIdList) {
                                if (startMeetBean.userId == userId) {//如果已经被踢出了
                                    super.onBackPressed();
                                    return;
                                }
                                meetListFragment.removeMeeter(userId);
                            }
                        }
                    }
                    break;
                }
                case 1053: {
                    if (obj instanceof MeetListBean) {
                        MeetListBean meeterBean = (MeetListBean) obj;
                        IMGroup.IMChangeGroupMemberInfoRsp rsp = IMGroup.IMChangeGroupMemberInfoRsp.parseFrom(data);
                        convert2MeetListBean(rsp, meeterBean);
                    }
                    break;
                }
                case 1059: {
                    IMGroup.IMChangeGroupFieldRsp rsp = IMGroup.IMChangeGroupFieldRsp.parseFrom(data);
                    if (rsp.getResultCode() != 0) {
                        toast(R.string.op_failed);
                        return;
                    }
                    // A group field change other than a focus change is followed by an all-mute
                    // update for every member in the current room's list, matching the group's new
                    // all-mute value.
                    if (meetListFragment != null && !"changeFocus".equals(obj)) {
                        IMBaseDefine.GroupInfo2 groupInfo2 = rsp.getGroupInfo();
                        List<MeetListBean> list = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);
                        modifyAllMute(1 == groupInfo2.getAllMute(), list);
                    }
                    break;
                }
            }
        } else if (6 == sid) {
            switch (cid) {
                case 1537:
                    printe("-----receive switch response ok.-----");
                    break;
            }
        } else {
            switch (cid) {
                case 1049:
                    if (obj instanceof MeetListBean) {
                        meetListFragment.kickOutWaiter((MeetListBean) obj);
                    }
                    break;
                case 1053:
                    printe("--------change member ok--------- " + IMGroup.IMChangeGroupMemberInfoRsp.parseFrom(data));
                    break;
                case 2307:
                    onMeetListImResponse(cid, true, data);
                    break;
                // Finishing the meeting: result 0 leaves through the base back handling. Any other
                // result goes to onImError, which leaves only when forceExit is set.
                case 2313: {
                    IMMeeting.IMChangeMeetingInfoRsp rsp = IMMeeting.IMChangeMeetingInfoRsp.parseFrom(data);
                    if (rsp.getResultCode() == 0) {
                        super.onBackPressed();
                    } else {
                        onImError(sid, cid, obj);
                    }
                    break;
                }
                // Room switch reply. For our own id, the member list switches rooms; if that
                // succeeds, the video client is rebuilt in the new room, the badge shows that
                // room's unread count and the chat panel follows. For another user, only the
                // member list moves them.
                case 2310: {
                    try {
                        IMMeeting.IMSwitchInMeetingRsp rsp = IMMeeting.IMSwitchInMeetingRsp.parseFrom(data);
                        int userId = rsp.getUserId();
                        int newRoomId = rsp.getNewRoomId();
                        if (userId == startMeetBean.userId) {
                            if (meetListFragment.switchRoom() != null) {
                                meetListFragment.onSettingChangeNotify(rsp.getDestGroupInfo());
                                recreateJanus(newRoomId);
                                updateMessageCount(startMeetBean.currentInWait ? msgCountWait : msgCountChat);
                                if (chatFragment != null) {
                                    chatFragment.switchRoom(newRoomId);
                                }
                            } else {
                                toast(R.string.op_failed);
                            }
                        } else {
                            boolean isWait = startMeetBean.waitRoomId == newRoomId;
                            meetListFragment.switchRoom(isWait, (long) userId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles failures by the same ids. A failed leave (sid 4, 1031) still closes the screen when
     * it was an exit command. A failed finish (2313) closes it only if forceExit is set. A failed
     * meeting-list request (2307) is passed to the fragment as not OK.
     */
    private void onImError(int sid, int cid, Object obj) {
        if (4 == sid) {
            switch (cid) {
                case 1031:
                    printe("--------onImError---------sid: " + sid + " cid: " + cid + " obj: " + obj);
                    if (isExitCMD) {
                        super.onBackPressed();
                    }
                    break;
                default:
                    toast(R.string.op_failed);
                    break;
            }
        } else if (6 == sid) {
            switch (cid) {
                case 1537:
                    printe("-----receive switch response error.-----");
                    toast(R.string.op_failed);
                    break;
            }
        } else {
            switch (cid) {
                case 2313:
                    if (forceExit) {
                        super.onBackPressed();
                    }
                    break;
                case 2307:
                    onMeetListImResponse(cid, false, null);
                    break;
                case 1053:
                    printe("--------change member not ok---------");
                    break;
            }
        }
    }

    /**
     * Passes meeting-list replies to the fragment; an exception there shows a failure toast.
     */
    private void onMeetListImResponse(int cid, boolean isOK, CodedInputStream data) {
        if (meetListFragment != null) {
            try {
                meetListFragment.onImResponse(cid, isOK, data);
            } catch (Exception e) {
                e.printStackTrace();
                toast(R.string.op_failed);
            }
        }
    }

    private void setIMBusy(boolean imBusy) {
        isIMBusy = imBusy;
    }

    private boolean isIMBusy() {
        return isIMBusy;
    }

    /**
     * Stored before this screen is created and used in onIMServiceConnected; onDestroy also clears
     * it.
     */
    public static void setJoinInfo(IMMeeting.IMJoinMeetingRsp joinMeetingRsp) {
        MeetRoomActivity.cacheJoinInfoForMeetList = joinMeetingRsp;
    }

    public static void clearCacheJoinInfo() {
        cacheJoinInfoForMeetList = null;
    }

    /**
     * Back first closes the chat panel, or only its emoji panel if that is open, then the member
     * list panel, and only then asks to leave. The chat panel is open whenever its translation is
     * not its full width; the member list is open when its translation is not minus its width.
     */
    @Override
    public void onBackPressed() {
        if (chatFragment != null && chatRoot.getWidth() != chatRoot.getTranslationX()) {
            boolean hiddenEmojiPanel = chatFragment.hideEmojiPanel();
            if (hiddenEmojiPanel) {
                return;
            }
            showChatPanel(false);
        } else if (meetListFragment != null && -meetListRoot.getWidth() != meetListRoot.getTranslationX()) {
            showMeetListPanel(false);
        } else {
            // A back-key exit sets forceExit, so a failed finish request still leaves; the finish
            // button clears it.
            forceExit = true;
            exitMeet();
        }
    }

    /**
     * Confirm dialog for leaving. Only the creator sees the extra message and, on confirm,
     * finishes the meeting instead of only leaving it. Confirm waits 800 ms when peer connections
     * are still pending.
     */
    private void exitMeet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.baseDialogStyle).setTitle(R.string.confirm_finish_meet);
        if (isMeetCreator()) {
            builder.setMessage(R.string.confirm_finish_meet_msg);
        }
        builder.setPositiveButton(R.string.confirm,
                (DialogInterface dialog, int i) -> {
                    showLoading();
                    if (isAllPCReady()) {
                        onClickConfirmExit();
                    } else {
                        postDelay(() -> onClickConfirmExit(), 800);
                    }
                })
                .setNegativeButton(R.string.cancel,
                        (DialogInterface dialog, int i) -> {
                        }
                ).create().show();
    }

    private void onClickConfirmExit() {
        if (isMeetCreator()) {
            requestFinishMeet();
        } else {
            requestExitMeet();
        }
    }

    /**
     * Removes the local user from the current room. The request carries the admin id from the
     * member list, or our own id without one, and the other room as the related group. Without the
     * IM service the screen just closes.
     */
    private void requestExitMeet() {
        if (imService != null) {
            long adminId = startMeetBean.userId;
            if (meetListFragment != null) {
                adminId = meetListFragment.getAdminId();
            }
            IMGroup.IMGroupChangeMemberReq req = IMGroup.IMGroupChangeMemberReq.newBuilder()
                    .setGroupId((int) (startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                    .setUserId((int) adminId)
                    .setChangeType(IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_DEL)
                    .setRelatedGroupId((int) (startMeetBean.currentInWait ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                    .addMemberIdList((int) startMeetBean.userId)
                    .build();
            isExitCMD = true;
            sendImRequest(4, 1031, req);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * As creator, finishes the meeting with the meeting id and the creator's id. Without the IM
     * service the screen just closes.
     */
    private void requestFinishMeet() {
        if (imService != null) {
            IMMeeting.IMChangeMeetingInfoReq req = IMMeeting.IMChangeMeetingInfoReq.newBuilder()
                    .setUserId((int) startMeetBean.userId)//会议创建者id
                    .setMeetingId((int) startMeetBean.meetId)//会议id
                    .build();
            sendImRequest(9, 2313, req);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only the super admin role counts as creator, and role changes pushed during the meeting can
     * change it.
     */
    private boolean isMeetCreator() {
        return MeetControlBean.ROLE_SUPER_ADMIN == localUser.role;
    }

    /**
     * Entry point for a rebuild: shows loading and waits until every peer connection is ready
     * before shutting down and rebuilding.
     */
    private void recreateJanus(int newRoomId) {
        showLoading();
        doRecreateAfterAllPCReady(newRoomId);
    }

    /**
     * Shuts the client down with RECREATE_JANUS and clears both containers. After 1200 ms it
     * clears the pinned video and runs init for the new room, with isRecreating set until the new
     * local stream is ready.
     */
    private void doRecreateJanus(int newRoomId) {
        if (janusClient != null) {
            janusClient.shutdown(RECREATE_JANUS);
        }
        largeSurfaceContainer.removeAllViews();
        surfaceListContainer.removeAllViews();

        postDelay(() -> {
            setFocusUserId(0);
            isRecreating = true;
            init(newRoomId);
        }, 1200);
    }

    /**
     * True when there is no client or no connection collection. Otherwise it is false as soon as
     * one peer connection is not yet ready.
     */
    private boolean isAllPCReady() {
        if (janusClient == null) {
            return true;
        }
        Collection<WebRTCUtils.PeerConnectionWrapper> wrappers = janusClient.getWebRTC().getAllPeerConnections();
        if (wrappers == null) {
            return true;
        }
        for (WebRTCUtils.PeerConnectionWrapper wrapper : wrappers) {
            if (!wrapper.peerConnectionReady) {
                printe("-[]--------------PC not yet ready: " + wrapper.handleId);
                return false;
            }
        }
        return true;
    }

    /**
     * Polls every 500 ms until all peer connections are ready. isCheckingPCState stays true
     * meanwhile, so incoming switch commands are refused.
     */
    private void doRecreateAfterAllPCReady(long newRoomId) {
        isCheckingPCState = true;
        if (isAllPCReady()) {
            printe("-[]--------------allPC is Ready---");
            doRecreateJanus((int) newRoomId);
            isCheckingPCState = false;
        } else {
            printe("-[]--------------allPC no Ready, delay--- ");
            postDelay(() -> doRecreateAfterAllPCReady(newRoomId), 500);
        }
    }

    /**
     * Builds the member record with the new AV and ban values, keeping name, role and online
     * status, and sends it through modifyMemberInfo.
     */
    private void opMemberAV(MeetListBean meeterBean, int avStatus, int banLevel) {
        IMBaseDefine.GroupMemberInfo info = IMBaseDefine.GroupMemberInfo.newBuilder()
                .setAvStatus(avStatus)
                .setBanLevel(banLevel)
                .setNickname(meeterBean.name)
                .setOnlineStatus(meeterBean.online ? MeetListBean.PB_ONLINE : MeetListBean.PB_OFFLINE)
                .setRole(meeterBean.role)
                .setUserId((int) meeterBean.id)
                .build();
        modifyMemberInfo(meeterBean, info);
    }

    /**
     * Connects member-list actions to IM requests. onSetting toggles a group field, sending "0"
     * when the field is already set and "1" otherwise; onControl handles per-member actions.
     */
    private MeetListFragment.OnControlMeeterListener createControlMeeterListener() {
        return new MeetListFragment.OnControlMeeterListener() {
            @Override
            public void onSetting(MeetControlBean control) {
                IMGroup.IMChangeGroupFieldReq.Builder builder = IMGroup.IMChangeGroupFieldReq.newBuilder()
                        .setUserId((int) startMeetBean.userId)
                        .setGroupId((int) getCurrentRoomId())
                        .setField(MeetControlBean.getFieldId(control.action))
                        .setFieldValue(MeetControlBean.hasFieldSet(control) ? "0" : "1");
                sendImRequest(4, 1059, builder.build());
            }

            @Override
            public void onControl(MeetListBean meeterBean, MeetControlBean control) {
                onMeetMenuClick(meeterBean, control);
            }
        };
    }

    private String convertHex(int v) {
        return Integer.toHexString(v);
    }

    /**
     * Turns a member-list menu action into an IM request. Offline members can only be kicked out;
     * any other action on them just shows a tip.
     */
    private void onMeetMenuClick(MeetListBean meeterBean, MeetControlBean control) {
        printe("------who: " + meeterBean.name + "  action: " + getResources().getString(control.stringRes));
        if (!meeterBean.online && MeetControlBean.ACTION_KICK_OUT != control.action) {
            printe("--------ignore offline: " + meeterBean.name);

            toast(R.string.meet_tip_meeter_offline);
            return;
        }
        // Ban bit arithmetic: enabling audio clears bits 1 and 4 (mask 5), enabling video clears
        // bits 1 and 2 (mask 3), and forbidding chat sets bits 1, 2 and 4 (7) together.
        switch (control.action) {
            case MeetControlBean.ACTION_DISABLE_AUDIO:
                opMemberAV(meeterBean, meeterBean.avState & ~MeetListBean.PB_HAS_AUDIO, meeterBean.banLevel | MeetListBean.PB_FORBID_AUDIO);
                break;
            case MeetControlBean.ACTION_ENABLE_AUDIO:
                opMemberAV(meeterBean, meeterBean.avState | MeetListBean.PB_HAS_AUDIO, meeterBean.banLevel & ~5);
                break;
            case MeetControlBean.ACTION_DISABLE_VIDEO:
                opMemberAV(meeterBean, meeterBean.avState & ~MeetListBean.PB_HAS_VIDEO, meeterBean.banLevel | MeetListBean.PB_FORBID_VIDEO);
                break;
            case MeetControlBean.ACTION_ENABLE_VIDEO:
                // Enabling someone's video is refused once the room is at its video count limit.
                if (isVideoCountLimit()) {
                    tipVideoCountLimit();
                    return;
                }
                opMemberAV(meeterBean, meeterBean.avState & ~MeetListBean.PB_HAS_VIDEO, meeterBean.banLevel & ~3);
                break;
            case MeetControlBean.ACTION_DISABLE_CHAT:
                opMemberAV(meeterBean, meeterBean.avState, meeterBean.banLevel | 7);
                break;
            case MeetControlBean.ACTION_ENABLE_CHAT:
                opMemberAV(meeterBean, meeterBean.avState, meeterBean.banLevel & ~MeetListBean.PB_FORBID_CHAT);
                break;
            case MeetControlBean.ACTION_MOVE_TO_WAIT:
            case MeetControlBean.ACTION_MOVE_TO_MEET:
                // Moving a member asks for confirmation first. Moving ourselves sends the room
                // switch request directly. Moving anyone else sends them a peer command with
                // changeRoom and the other room's id, which their client answers with its own
                // switch request (see handleReceiveSwitchServiceData).
                alertOP(MeetControlBean.ACTION_MOVE_TO_WAIT == control.action ? R.string.tip_move_wait_room : R.string.tip_move_chat_room,
                        meeterBean.name,
                        () -> {
                            if (meeterBean.id == startMeetBean.userId) {
                                IMMeeting.IMSwitchInMeetingReq req = IMMeeting.IMSwitchInMeetingReq.newBuilder()
                                        .setNewRoomAdminId((int) startMeetBean.userId)
                                        .setUserId((int) meeterBean.id)
                                        .setOldRoomId((int) (meeterBean.isWait() ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                                        .setNewRoomId((int) (meeterBean.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                                        .addSwitchUserIdList((int) meeterBean.id)
                                        .build();
                                sendImRequest(9, 2310, req, meeterBean);
                            } else {
                                String switchCMD = "{\"cmd\": \"changeRoom\", \"toRoomId\": " + (int) (meeterBean.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId) + "}";
                                IMSwitchService.IMP2PCmdMsg msg = IMSwitchService.IMP2PCmdMsg.newBuilder()
                                        .setFromUserId((int) startMeetBean.userId)
                                        .setToUserId((int) meeterBean.id)
                                        .setCmdMsgData(switchCMD)
                                        .build();
                                sendImRequest(6, 1537, msg, meeterBean);
                            }
                            // Cleared right after either send, so neither reply blocks later
                            // requests.
                            setIMBusy(false);
                        });
                break;
            case MeetControlBean.ACTION_SET_ADMIN:
                alertOP(R.string.tip_set_host, meeterBean.name,
                        () -> {
                            IMBaseDefine.GroupMemberInfo info = IMBaseDefine.GroupMemberInfo.newBuilder()
                                    .setAvStatus(meeterBean.avState)
                                    .setBanLevel(meeterBean.banLevel)
                                    .setNickname(meeterBean.name)
                                    .setOnlineStatus(MeetListBean.PB_ONLINE)
                                    .setRole(MeetControlBean.ROLE_ADMIN)
                                    .setUserId((int) meeterBean.id)
                                    .build();
                            modifyMemberInfo(meeterBean, info);
                        });
                break;
            case MeetControlBean.ACTION_CANCEL_ADMIN:
            case MeetControlBean.ACTION_SET_JOINER:
                alertOP(R.string.tip_set_normal, meeterBean.name,
                        () -> {
                            IMBaseDefine.GroupMemberInfo info = IMBaseDefine.GroupMemberInfo.newBuilder()
                                    .setAvStatus(meeterBean.avState)
                                    .setBanLevel(meeterBean.banLevel)
                                    .setNickname(meeterBean.name)
                                    .setOnlineStatus(MeetListBean.PB_ONLINE)
                                    .setRole(MeetControlBean.ROLE_NORMAL)
                                    .setUserId((int) meeterBean.id)
                                    .build();
                            modifyMemberInfo(meeterBean, info);
                        });
                break;
            case MeetControlBean.ACTION_KICK_OUT:
                // Kick-out removes the member from the wait room when their type is 1, and from
                // the chat room otherwise.
                alertOP(R.string.tip_kick_out, meeterBean.name,
                        () -> {
                            IMGroup.IMGroupChangeMemberReq req = IMGroup.IMGroupChangeMemberReq.newBuilder()
                                    .setGroupId((int) (1 == meeterBean.type ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                                    .setUserId((int) startMeetBean.userId)
                                    .setChangeType(IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_DEL)
                                    .addMemberIdList((int) meeterBean.id)
                                    .build();
                            sendImRequest(4, 1031, req);
                        });
                break;
            case MeetControlBean.ACTION_MODIFY_NICKNAME:
                modifyNickName(meeterBean);
                break;
            case MeetControlBean.ACTION_SET_BUYER:
                alertOP(R.string.tip_set_buyer, meeterBean.name,
                        () -> {
                            IMBaseDefine.GroupMemberInfo info = IMBaseDefine.GroupMemberInfo.newBuilder()
                                    .setAvStatus(meeterBean.avState)
                                    .setBanLevel(meeterBean.banLevel)
                                    .setNickname(meeterBean.name)
                                    .setOnlineStatus(MeetListBean.PB_ONLINE)
                                    .setRole(MeetControlBean.ROLE_BUYER)
                                    .setUserId((int) meeterBean.id)
                                    .build();
                            modifyMemberInfo(meeterBean, info);
                        });
                break;
            case MeetControlBean.ACTION_FOCUS_VIDEO:
                // A video can be pinned only while the member has video. The field value is the
                // member's id, and the "changeFocus" tag keeps the reply from triggering the
                // all-mute update.
                if (MeetListBean.hasVideo(meeterBean.avState)) {
                    alertOP(R.string.tip_focus_video, meeterBean.name, () -> {
                        IMGroup.IMChangeGroupFieldReq.Builder builder = IMGroup.IMChangeGroupFieldReq.newBuilder()
                                .setUserId((int) startMeetBean.userId)
                                .setGroupId((int) getCurrentRoomId())
                                .setField(MeetControlBean.getFieldId(control.action))
                                .setFieldValue(String.valueOf(meeterBean.id));
                        sendImRequest(4, 1059, builder.build(), "changeFocus");
                    });
                } else {
                    alertOP(R.string.tip_focus_video_no_video, "", null);
                }
                break;
            case MeetControlBean.ACTION_FOCUS_VIDEO_CANCEL:
                // Clearing the pin sends "0" as the field value, with the same "changeFocus" tag.
                alertOP(R.string.tip_focus_video_cancel, meeterBean.name, () -> {
                    IMGroup.IMChangeGroupFieldReq.Builder builder = IMGroup.IMChangeGroupFieldReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setGroupId((int) getCurrentRoomId())
                            .setField(MeetControlBean.getFieldId(control.action))
                            .setFieldValue("0");
                    sendImRequest(4, 1059, builder.build(), "changeFocus");
                });
                break;
            default:
                break;
        }
    }

    /**
     * The dismiss listener is removed before dismissing, because it removes the dialog from
     * dialogList and would change the list while it is being iterated.
     */
    private void dismissAllDialog() {
        for (AlertDialog dialog : dialogList) {
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        }
        dialogList.clear();
    }

    /**
     * Formats the tip with the member's name, then shows a dialog that runs the action only on
     * confirm. A null action gives an information-only dialog.
     */
    private void alertOP(int stringRes, String name, Runnable runnable) {
        alertOP(getResources().getString(stringRes, name), runnable);
    }

    /**
     * Each dialog is tracked from show until dismiss, so onDestroy can close any that are still
     * open.
     */
    private void alertOP(String tip, Runnable runnable) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(tip)
                .setOnDismissListener((DialogInterface dialog1) -> {
                    dialogList.remove(dialog1);
                })
                .setNegativeButton(R.string.cancel,
                        (DialogInterface dialog1, int i) -> {
                        }
                )
                .setPositiveButton(R.string.confirm,
                        (DialogInterface dialog1, int i) -> {
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                ).create();
        dialog.show();
        dialogList.add(dialog);
    }

    /**
     * Edits a member's nickname. An empty name is rejected. So is any name already used by a
     * member in either list, which includes submitting the member's own unchanged name.
     */
    private void modifyNickName(MeetListBean meeterBean) {
        View root = LayoutInflater.from(MeetRoomActivity.this).inflate(R.layout.layout_dialog_modify_nickname, null);
        EditText editText = root.findViewById(R.id.modify_nickname);
        if (meeterBean.name == null || meeterBean.name.length() <= 0) {
            meeterBean.name = "";
        }
        editText.setText(meeterBean.name);
        editText.setSelection(meeterBean.name.length());
        AlertDialog dialog = new AlertDialog.Builder(MeetRoomActivity.this, R.style.baseDialogStyle)
                .setView(root)
                .setOnDismissListener((DialogInterface dialog1) -> dialogList.remove(dialog1))
                .setPositiveButton(R.string.confirm,
                        (DialogInterface dialog12, int which) -> {
                            String text = editText.getText().toString().trim();
                            if (text.length() <= 0) {
                                toast(R.string.tip_empty_modify_nickname);
                                return;
                            }
                            if (!checkNameValid(text)) {
                                toast(R.string.user_exist);
                                return;
                            }
                            IMBaseDefine.GroupMemberInfo info = IMBaseDefine.GroupMemberInfo.newBuilder()
                                    .setAvStatus(meeterBean.avState)
                                    .setBanLevel(meeterBean.banLevel)
                                    .setNickname(text)
                                    .setOnlineStatus(MeetListBean.PB_ONLINE)
                                    .setRole(meeterBean.role)
                                    .setUserId((int) meeterBean.id)
                                    .build();
                            modifyMemberInfo(meeterBean, info);
                        })
                .setNegativeButton(R.string.cancel,
                        (DialogInterface dialog13, int which) -> {
                        }
                ).create();
        dialog.show();
        dialogList.add(dialog);
    }

    /**
     * Scans both member lists for an exact name match. It returns false when no name or no member
     * list fragment is present.
     */
    private boolean checkNameValid(String name) {
        if (name != null && meetListFragment != null) {
            List<MeetListBean> waitList = meetListFragment.getMeetListItemBean(false);
            for (MeetListBean meetListBean : waitList) {
                if (name.equals(meetListBean.name)) {
                    return false;
                }
            }
            List<MeetListBean> chatList = meetListFragment.getMeetListItemBean(true);
            for (MeetListBean meetListBean : chatList) {
                if (name.equals(meetListBean.name)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds one batched member-info request for every given member. Each member loses the
     * has-audio bit and has the forbid-audio bit set or cleared; an empty or null list sends
     * nothing. The request carries no bean, so the sid 4 reply handler for 1053 does nothing with
     * its reply.
     */
    private void modifyAllMute(boolean mute, List<MeetListBean> meeterList) {
        if (meeterList != null && meeterList.size() > 0) {
            IMGroup.IMChangeGroupMemberInfoReq.Builder builder = IMGroup.IMChangeGroupMemberInfoReq.newBuilder()
                    .setUserId((int) startMeetBean.userId)
                    .setSendSysMsg(1)//是否发送通知
                    .setGroupId((int) getCurrentRoomId());
            for (MeetListBean meetListBean : meeterList) {
                int avStatus = meetListBean.avState & ~MeetListBean.PB_HAS_AUDIO;
                int banLevel = mute ? (MeetListBean.PB_FORBID_AUDIO | meetListBean.banLevel) : meetListBean.banLevel & (~MeetListBean.PB_FORBID_AUDIO);
                IMBaseDefine.GroupMemberInfo info = IMBaseDefine.GroupMemberInfo.newBuilder()
                        .setAvStatus(avStatus)
                        .setBanLevel(banLevel)
                        .setNickname(meetListBean.name)
                        .setOnlineStatus(meetListBean.online ? MeetListBean.PB_ONLINE : MeetListBean.PB_OFFLINE)
                        .setRole(meetListBean.role)
                        .setUserId((int) meetListBean.id)
                        .build();
                builder.addGroupMemberInfoList(info);
            }
            IMGroup.IMChangeGroupMemberInfoReq req = builder.build();
            sendImRequest(4, 1053, req, null);
        }
    }


    /**
     * Sends one member's new info to that member's room, with the other room as the related group.
     * The bean goes along so the reply can update it through convert2MeetListBean.
     */
    private void modifyMemberInfo(MeetListBean meeterBean, IMBaseDefine.GroupMemberInfo info) {
        IMGroup.IMChangeGroupMemberInfoReq req = IMGroup.IMChangeGroupMemberInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setSendSysMsg(1)//是否发送通知
                .setGroupId((int) (meeterBean.isWait() ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                .addGroupMemberInfoList(info)
                .setRelatedGroupId((int) (meeterBean.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                .build();
        sendImRequest(4, 1053, req, meeterBean);
    }

    /**
     * Starts the member list off-screen to the left by the screen width and wires its callbacks
     * back into this activity. Its own IM requests go through sendImRequest and share the busy
     * gate.
     */
    private void initMeetListFragment() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        meetListRoot.setTranslationX(-dm.widthPixels);
        meetListFragment = new MeetListFragment();
        meetListFragment.setMeetInfo(startMeetBean);
        meetListFragment.setOnControlMeeterListener(createControlMeeterListener());
        meetListFragment.setOnSendImRequestListener((int sid, int cid, GeneratedMessageLite message) -> sendImRequest(sid, cid, message));
        meetListFragment.setOnStateChangedInMeetListener(createOnStateChangedInMeetListener());
        meetListFragment.setOnBackClickListener(() -> onBackPressed());
        getSupportFragmentManager().beginTransaction().add(R.id.meet_list_fragment_container, meetListFragment).commit();
    }

    /**
     * Slides the member list in or out over 200 ms. A request that matches the current position,
     * or comes mid-animation, is ignored. The fragment's hidden state is set first, and the stats
     * observer reads it.
     */
    private void showMeetListPanel(boolean show) {
        if (!animateCompleted) {
            return;
        }
        float translationX = meetListRoot.getTranslationX();
        if (show) {
            if (0 == translationX) {
                return;
            }
        } else {
            if (-meetListRoot.getWidth() == translationX) {
                return;
            }
        }
        meetListFragment.setHiddenState(!show);
        animateCompleted = false;
        meetListRoot.setTranslationX(show ? -meetListRoot.getWidth() : 0);
        meetListRoot.animate()
                .translationX(!show ? -meetListRoot.getWidth() : 0)
                .setDuration(200)
                .withEndAction(() -> animateCompleted = true)
                .start();
    }

    /**
     * Member state changes reach updateMeetState; a member forbidden to chat is treated as having
     * neither audio nor video.
     */
    private MeetListFragment.OnStateChangedInMeetListener createOnStateChangedInMeetListener() {
        return new MeetListFragment.OnStateChangedInMeetListener() {
            @Override
            public void onStateChangedInMeet(boolean isWait, MeetListBean myself) {
                if (MeetListBean.isForbidChat(myself.banLevel)) {
                    myself.avState = 0;
                }
                updateMeetState(isWait, myself);
            }

            @Override
            public void onBaseConfig(BaseConfig baseConfig) {
                onBaseConfigBack(baseConfig);
            }

            @Override
            public void onBaseConfigChat(BaseConfig baseConfig) {

            }
        };
    }

    /**
     * A non-null config replaces the stored one and sets prompt tones; the sound pool is only
     * created when tones are wanted.
     */
    private void onBaseConfigBack(BaseConfig _baseConfig) {
        if (_baseConfig != null) {
            baseConfig = _baseConfig;

            enableSound = baseConfig.needPromptTone;
            if (baseConfig.needPromptTone) {
                initSoundPool();
            }
        }
    }

    /**
     * For another member, the matching remote surface follows their state. Video needs has-video,
     * no video ban and online status; the surface is then added or removed and the large view is
     * checked.
     */
    private void updateMeetState(boolean isWait, MeetListBean bean) {
        if (MeetListBean.isMe(startMeetBean.userId, bean)) {
            updateLocalMeetState(isWait, bean);
        } else if (janusClient != null) {
            for (EcerRTCSurface janusSurface : janusClient.getWebRTC().getSurfaceList()) {
                if (janusSurface.getFeedId() == bean.id) {
                    boolean hasVideo = MeetListBean.hasVideo(bean.avState) && !MeetListBean.isForbidVideo(bean.banLevel) && bean.online;
                    janusSurface.setVideoDisable(!hasVideo);
                    RTCUserInfo userInfo = janusSurface.getUserInfo();
                    if (userInfo != null) {
                        userInfo.nickname = bean.name;
                        janusSurface.setRTCUserInfo(userInfo);
                    }
                    if (hasVideo) {
                        addSurfaceView(janusSurface);
                    } else {
                        removeSurfaceView(janusSurface);
                    }
                    makeSureLargeHasVideo();
                    break;
                }
            }
        }
    }

    /**
     * Applies our own member state to the local controls. Each flag is set to the inverse before
     * toggling, so audio ends up on exactly when it is allowed and the AV state has audio. For
     * example, allowed with audio gives false, and mute() then turns it on. Video works the same
     * way.
     */
    private void updateLocalMeetState(boolean isWait, MeetListBean bean) {
        if (janusClient == null) {
            return;
        }
        startMeetBean.currentInWait = isWait;

        EcerRTCSurface janusSurface = janusClient.getLocalSurfaceRender();
        if (janusSurface != null) {
            RTCUserInfo userInfo = janusSurface.getUserInfo();
            if (userInfo != null) {
                userInfo.nickname = bean.name;
                janusSurface.setRTCUserInfo(userInfo);
            }
        }

        // the last changed state decides which tip is shown
        String remindMsg = null;
        if (muteView.isEnabled() != bean.enableAudio) {
            remindMsg = getResources().getString(bean.enableAudio ? R.string.granted_audio : R.string.ungranted_audio);
        }
        enableAudio = !bean.enableAudio || !MeetListBean.hasAudio(bean.avState);
        mute(muteView);
        forbidAudio(!bean.enableAudio);

        if (stopVideoView.isEnabled() != bean.enableVideo) {
            remindMsg = getResources().getString(bean.enableVideo ? R.string.granted_video : R.string.ungranted_video);
        }
        enableVideo = !bean.enableVideo || !MeetListBean.hasVideo(bean.avState);
        stopVideo(stopVideoView);
        forbidVideo(!bean.enableVideo);
        makeSureLargeHasVideo();

        if (enableChat != bean.enableChat) {
            remindMsg = getResources().getString(bean.enableChat ? R.string.granted_chat : R.string.ungranted_chat);
        }
        enableChat = bean.enableChat;
        forbidChat(!bean.enableChat);
        meetListFragment.setSelfRole(bean.role);

        if (chatFragment != null) {
            chatFragment.setMyName(bean.name);
            chatFragment.setRole(bean.role > 0);
        }

        // On a role change the role tip replaces any permission tip. Becoming admin also writes
        // ban level 24 for ourselves.
        if (localUser.role != bean.role) {//当前角色改变时
            if (MeetControlBean.ROLE_ADMIN == bean.role) {
                remindMsg = getResources().getString(R.string.tip_role_change_2_admin);
                postDelay(() -> opMemberAV(bean, bean.avState, 24), 0);
            } else if (MeetControlBean.ROLE_NORMAL == bean.role) {
                remindMsg = getResources().getString(R.string.tip_role_change_2_normal);
            } else if (MeetControlBean.ROLE_BUYER == bean.role) {
                remindMsg = getResources().getString(R.string.tip_role_change_2_buyer);
            }
        }
        localUser.role = bean.role;
        // Tips are shown only for changes pushed by others, never for our own requests.
        if (stateModifyByOther && remindMsg != null) {
            toast(remindMsg);
        }
    }

    /**
     * Opening chat resets the current room's unread count. The first call builds the chat fragment
     * for the current room and fades it in with loading shown. Later calls only update the title
     * and slide the panel in or out over 200 ms.
     */
    private void showChatPanel(Boolean show) {
        if (!chatAnimateCompleted) {
            return;
        }
        if (startMeetBean.currentInWait) {
            msgCountWait = 0;
        } else {
            msgCountChat = 0;
        }
        updateMessageCount(0);

        String title = getResources().getString(startMeetBean.currentInWait ? R.string.meet_chat_title_wait : R.string.meet_chat_title_chat);
        if (chatFragment == null) {
            showLoading();
            chatRoot.setTranslationX(0);
            chatFragment = new ChatFragment();
            chatFragment.setCurrentRoomId(startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId);
            chatFragment.setMyName(startMeetBean.nickName);
            if (meetListFragment != null) {
                MeetListBean myself = meetListFragment.getMyselfBean();
                if (myself != null) {
                    chatFragment.setForbidChat(!myself.enableChat);
                }
                chatFragment.setRole(meetListFragment.getSelfRole() >= 1);
            } else {
                chatFragment.setRole(startMeetBean.isCreator);
            }
            chatFragment.setOnBackClickListener(() -> onBackPressed());

            // Chat sender ids are shown with the member list's current name, or null when the
            // sender is unknown.
            chatFragment.setConvertNickName((fromId, flag) -> {
                if (meetListFragment != null) {
                    MeetListBean meeterBean = meetListFragment.getMeetListBean(fromId);
                    if (meeterBean != null) {
                        return meeterBean.name;
                    }
                }
                return null;
            });

            ChatBean chatBean = new ChatBean();
            chatBean.flag = 10007;
            // Session id for the room. For example, chat room 5001 gives "2_5001_10007".
            chatBean.peerId = startMeetBean.currentInWait ? ("" + startMeetBean.waitRoomId) : ("" + startMeetBean.chatRoomId);
            chatBean.sessionId = "2_" + chatBean.peerId + "_" + chatBean.flag;
            chatBean.eventId = "0";
            chatBean.email = startMeetBean.nickName;
            chatBean.noReadNum = 0;
            chatBean.shieldStatus = "0";
            chatBean.latestMsgId = "11";
            Bundle bundle = new Bundle();
            bundle.putSerializable("chatBean", chatBean);
            bundle.putString("chatTitle", title);
            chatFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.chat_fragment_container, chatFragment).commit();

            chatAnimateCompleted = false;
            chatRoot.setAlpha(0.0f);
            chatRoot.animate().alpha(1.0f).setDuration(300).withEndAction(() -> {
                chatAnimateCompleted = true;
                postDelay(() -> dismissLoading(), 100);
            }).start();
        } else {
            chatFragment.updateTitle(title);
            chatFragment.clearFocus();
            float translationX = chatRoot.getTranslationX();
            if (show) {
                if (0 == translationX) {
                    return;
                }
            } else {
                if (chatRoot.getWidth() == translationX) {
                    return;
                }
            }
            chatAnimateCompleted = false;
            chatRoot.setTranslationX(show ? chatRoot.getWidth() : 0);
            chatRoot.animate()
                    .translationX(!show ? chatRoot.getWidth() : 0)
                    .setDuration(200)
                    .withEndAction(() -> chatAnimateCompleted = true)
                    .start();
        }
    }

    /**
     * The camera button stays disabled and loading stays shown until the switch callback set in
     * init reports done or error.
     */
    private void switchCamera() {
        if (janusClient != null) {
            janusClient.getWebRTC().switchCamera();
            switchCameraView.setEnabled(false);
            showLoading();
        }
    }

    /**
     * Flips enableAudio and applies the new value to the WebRTC track and to the system microphone
     * mute. The button is activated while muted.
     */
    private void mute(View v) {
        if (janusClient != null) {
            janusClient.getWebRTC().setEnableAudio(!enableAudio);
            enableAudio = !enableAudio;
            v.setActivated(!enableAudio);
            muteView.setText(enableAudio ? R.string.meet_disable_audio : R.string.meet_enable_audio);
            AudioManagerUtils.setMute(getApplicationContext(), !enableAudio);
        }
    }

    /**
     * Flips enableVideo in the same way. The camera switch follows the video state, and the
     * no-video mask follows it only while the local preview is in the large view.
     */
    private void stopVideo(View v) {
        if (janusClient != null) {
            janusClient.getWebRTC().setEnableVideo(!enableVideo);
            notifyH5WhenVideoChangedByJanus(!enableVideo);
            enableVideo = !enableVideo;
            v.setActivated(!enableVideo);
            switchCameraView.setEnabled(enableVideo);
            stopVideoView.setText(enableVideo ? R.string.meet_stop_video : R.string.meet_enable_video);
            if (isLocalInLargeMode()) {
                updateNoVideoMask();
            } else {
                updateNoVideoMask(View.GONE);
            }
        }
    }

    /**
     * Reads the large or small tag set by addSurfaceView and swapViewPosition. Without a local
     * surface or a tag, the local view counts as large.
     */
    private boolean isLocalInLargeMode() {
        EcerRTCSurface localSurface = getLocalSurfaceFromJanus();
        if (localSurface != null) {
            Object tag = localSurface.getTag();
            if (tag instanceof Boolean) {
                return (Boolean) tag;
            }
        }
        return true;
    }

    private EcerRTCSurface getLocalSurfaceFromJanus() {
        if (janusClient != null) {
            return janusClient.getLocalSurfaceRender();
        }
        return null;
    }

    private View findAvailableSurfaceInSurfaceList() {
        int childCount = surfaceListContainer.getChildCount();
        View child;
        for (int i = 0; i < childCount; i++) {
            child = surfaceListContainer.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /**
     * Keeps our current ban level and changes only the AV state.
     */
    private void requestChangeMyselfAVState(int avStatus) {
        MeetListBean myself = meetListFragment.getMyselfBean();
        if (myself != null) {
            requestChangeMyselfAVState(avStatus, myself.banLevel);
        }
    }

    private void requestChangeMyselfAVState(int avStatus, int banLevel) {
        MeetListBean myself = meetListFragment.getMyselfBean();
        if (myself != null) {
            opMemberAV(myself, avStatus, banLevel);
        }
    }

    /**
     * The mask follows the video flag: it is visible while local video is off.
     */
    private void updateNoVideoMask() {
        updateNoVideoMask(enableVideo ? View.GONE : View.VISIBLE);
    }

    private void updateNoVideoMask(int visibility) {
        maskWhenNoVideoView.setVisibility(visibility);
    }

    /**
     * The collapse button shows with two or more small surfaces, or with one when local video is
     * on. && binds tighter than ||, so one small surface with local video off hides the button.
     */
    private void updateCollapseButtonVisibility() {
        int smallVideoCount = surfaceListContainer.getChildCount();
        boolean isShow = smallVideoCount > 1 || smallVideoCount != 0 && isLocalHasVideo();
        collapseExpandBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * First child of the large container when it is an RTC surface, else null.
     */
    private EcerRTCSurface getLargeSurface() {
        View childView;
        if (largeSurfaceContainer.getChildCount() > 0) {
            childView = largeSurfaceContainer.getChildAt(0);
            if (childView instanceof EcerRTCSurface) {
                return (EcerRTCSurface) childView;
            }
        }
        return null;
    }

    /**
     * Collapsing moves the small list 150dp left and slides the button up by the list's height;
     * expanding puts both back.
     */
    private void collapseOrExpand() {
        isExpand = !isExpand;
        surfaceListContainer.setX(isExpand ? 0 : -dp2px(150));
        collapseExpandBtn.setActivated(!isExpand);
        collapseExpandBtn.setText(isExpand ? R.string.collapse : R.string.expand);
        animateCollapseBtn(isExpand);
    }

    private void animateCollapseBtn(boolean isExpand) {
        collapseExpandBtn.animate().translationY(isExpand ? 0 : -surfaceListContainer.getHeight())
                .setDuration(200)
                .start();
    }

    /**
     * Measured after 150 ms so both views have sizes. The right margin is the meet list button
     * width minus half of the tip's extra width, and the bottom margin is the button height. For
     * example, a 100px button and a 300px tip give 100 - 100 = 0.
     */
    private void showInviteTip() {
        inviteTipView.postDelayed(() -> {
            View meetListView = findViewById(R.id.meet_list);
            int tipWidth = inviteTipView.getWidth() - meetListView.getWidth();
            int offset = -tipWidth / 2;
            int width = meetListView.getWidth();
            int distance = width + offset;
            ViewGroup.LayoutParams layoutParams = inviteTipView.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).setMargins(0, 0, distance, meetListView.getHeight());
                inviteTipView.setLayoutParams(layoutParams);

                inviteTipView.setVisibility(View.VISIBLE);
            }
        }, 150);
    }

    /**
     * An activated speaker button means the speaker is off.
     */
    private void onSpeakerClick(View v) {
        v.setActivated(!v.isActivated());
        setSpeakerTurnOn(!v.isActivated());
    }

    private void setSpeakerTurnOn(boolean turnOn) {
        AudioManagerUtils.setSpeakerTurnOn(getContext(), turnOn);
    }

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.net_state_root:
                    tipSocketError();
                    break;
                case R.id.chat:
                    showChatPanel(true);
                    break;
                case R.id.collapse_expand:
                    collapseOrExpand();
                    break;
                case R.id.finish_meet:
                    forceExit = false;
                    exitMeet();
                    break;
                case R.id.introduce:
                    ActivityRouter.enterMeetIntroduceActivity(MeetRoomActivity.this);
                    break;
                case R.id.meet_list:
                    inviteTipView.setVisibility(View.GONE);
                    showMeetListPanel(true);
                    break;
                case R.id.switch_camera:
                    switchCamera();
                    break;
                // These buttons do not toggle locally; they only send the wanted AV state through
                // requestChangeMyselfAVState. For mute, bit 1 is set when the button is enabled
                // and currently muted, and bit 2 is kept when video is enabled and running.
                case R.id.mute: {
                    int avStatus = 0;
                    if (muteView.isEnabled() && muteView.isActivated()) {
                        avStatus = avStatus | 1;
                    }
                    if (stopVideoView.isEnabled() && !stopVideoView.isActivated()) {
                        avStatus = avStatus | 2;
                    }
                    requestChangeMyselfAVState(avStatus);
                    break;
                }
                case R.id.stop_video: {
                    // Turning video back on is refused at the video count limit.
                    if (stopVideoView.isActivated() && isVideoCountLimit()) {
                        tipVideoCountLimit();
                        return;
                    }
                    // For the video button, bit 1 is kept when audio is enabled and running, and
                    // bit 2 is set when video is enabled and currently stopped.
                    int avStatus = 0;
                    if (muteView.isEnabled() && !muteView.isActivated()) {
                        avStatus = avStatus | 1;
                    }
                    if (stopVideoView.isEnabled() && stopVideoView.isActivated()) {
                        avStatus = avStatus | 2;
                    }
                    requestChangeMyselfAVState(avStatus);
                    break;
                }
                case R.id.speaker_switch:
                    onSpeakerClick(v);
                    break;
                case R.id.room_title:
                    onTitleClick();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Counts shown videos: every small surface, plus the local one when it is large or has video.
     */
    private int getVideoCount() {
        int count = surfaceListContainer.getChildCount();
        if (isLocalInLargeMode()) {
            count++;
        } else {
            if (isLocalHasVideo()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The limit is 3 videos in the wait room and 6 in the chat room.
     */
    private boolean isVideoCountLimit() {
        return getVideoCount() >= (startMeetBean.currentInWait ? 3 : 6);
    }

    private void tipVideoCountLimit() {
        toast(R.string.tip_video_count_limit);
    }

    /**
     * The badge shows "99+" above 99 and hides at 0.
     */
    private void updateMessageCount(int count) {
        msgCountView.setText(count > 99 ? "99+" : "" + count);
        msgCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Group membership notify; only our two rooms matter. For change type 2, our own id closes the
     * screen with a removed tip. Other ids leave the member list, each with a prompt tone.
     */
    public void onEventMainThread(GroupInfoChangedBean event) {
        IMGroup.IMGroupChangeMemberNotify notify = event.notify;
        if (notify == null) {
            return;
        }
        int type = notify.getChangeType().getNumber();
        printe("-----Group event------changeType: " + type);
        List<Integer> userIdList = notify.getChgUserIdListList();
        long groupId = notify.getGroupId();
        if (groupId == startMeetBean.waitRoomId || groupId == startMeetBean.chatRoomId) {
            if (2 == type) {
                for (Integer userId : userIdList) {
                    if (startMeetBean.userId == userId) {//如果已经被踢出了
                        exitMeetActivity(getResources().getString(R.string.meet_tip_be_removed), true);
                        return;
                    }
                    meetListFragment.removeMeeter(userId);
                    tipMeeterJoinChange(false);
                }
            }
        } else {
            printe("----------no current room, ignore-----------");
        }
    }

    /**
     * The defaults treat audio and video as disabled until a config says otherwise.
     */
    public static class BaseConfig {
        public boolean disableAudio = true;
        public boolean offAudio = true;
        public boolean disableVideo = true;
        public boolean needPromptTone = false;
        public long focusUserId = 0;
    }

    /**
     * Exit reason posted on EventBus by doExitMeetActivity; a null tip becomes an empty string.
     */
    public static class ExitMeetTip {
        public String tip;
        public boolean force;

        public ExitMeetTip(String tip) {
            this(tip, false);
        }

        public ExitMeetTip(String tip, boolean force) {
            this.force = force;
            this.tip = tip;
            if (this.tip == null) {
                this.tip = "";
            }
        }
    }

    /**
     * Counts chat messages sent to the current room only, into that room's unread counter.
     */
    public void onEventMainThread(PriorityEvent event) {
        printe("---on receive chat msg---");
        if (event == null) {
            return;
        }
        Object object = event.object;
        if (!(object instanceof MessageEntity)) {
            return;
        }
        long roomId = startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId;
        MessageEntity msg = (MessageEntity) object;
        if (roomId == msg.getToId()) {
            if (startMeetBean.currentInWait) {
                updateMessageCount(++msgCountWait);
            } else {
                updateMessageCount(++msgCountChat);
            }
        }
    }

    /**
     * Pushed IM data is routed by service id: 4 group, 9 meeting, 2 buddy status and 6 switch
     * commands. Other ids are ignored, and any parsing error is only logged.
     */
    public void onEventMainThread(OriginalDataBean data) {
        printe("-----------Receive IM sid: " + data.sid + "  cid: " + data.cid + " 0x" + convertHex(data.cid));
        try {
            switch (data.sid) {
                case 4:
                    handleReceiveGroupIMData(data.cid, data.oriData);
                    break;
                case 9:
                    handleReceiveMeetIMData(data.cid, data.oriData);
                    break;
                case 2:
                    handleReceiveBuddyListData(data.cid, data.oriData);
                    break;
                case 6:
                    handleReceiveSwitchServiceData(data.cid, data.oriData);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single-stream pool reused across calls. When loading completes, the loaded sound's id is
     * stored, and playPromptTone plays that id.
     */
    private void initSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        soundPool.setOnLoadCompleteListener((SoundPool soundPool, int soundId, int status) -> soundLoadId = soundId);
        soundPool.load(getApplicationContext(), R.raw.inout, 1);
    }

    /**
     * Stops and unloads the loaded sound before releasing; initSoundPool can build the pool again
     * later.
     */
    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.stop(soundLoadId);
            soundPool.unload(soundLoadId);
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * Joining and leaving play the same tone, and only while prompt tones are on.
     */
    private void tipMeeterJoinChange(boolean joinOrLeave) {
        if (!enableSound) {
            return;
        }
        playPromptTone();
    }

    public void playPromptTone() {
        try {
            if (soundPool != null) {
                soundPool.play(soundLoadId, 1, 1, 1, 0, 1f/*播放速度*/);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPromptTone() {
        try {
            if (soundPool != null) {
                soundPool.stop(soundLoadId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 1 means a member is online. When another member goes offline, their video connection
     * is removed from the client.
     */
    private void handleReceiveBuddyListData(int cid, CodedInputStream data) throws Exception {
        switch (cid) {
            case 556: {
                IMBuddy.IMThirdPartyStatusNotify notify = IMBuddy.IMThirdPartyStatusNotify.parseFrom(data);
                if (meetListFragment != null) {
                    int userId = notify.getUserId();
                    boolean online = 1 == notify.getStatus().getNumber();
                    meetListFragment.updateMeeterOnlineState(userId, online);

                    if (!online && janusClient != null && userId != startMeetBean.userId) {
                        janusClient.removeJanusConnectorByFeedId((long) userId);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles a peer room-switch command. While the client is rebuilding or waiting for peer
     * connections, commands are refused with a toast. A command is acted on only if toRoomId is
     * one of our rooms and differs from the current room, the cmd is changeRoom, and it is
     * addressed to us.
     */
    private void handleReceiveSwitchServiceData(int cid, CodedInputStream data) throws Exception {
        if (isRecreating || isCheckingPCState) {
            printe("------is " + (isRecreating ? "recreating" : "checking pc state") + ", ignore new switch cmd------");
            toast(R.string.ignore_when_recreating);
            return;
        }
        int oldRoomId;
        int newRoomId;
        switch (cid) {
            case 1537: {
                IMSwitchService.IMP2PCmdMsg msg = IMSwitchService.IMP2PCmdMsg.parseFrom(data);
                JSONObject object = new JSONObject(msg.getCmdMsgData());
                oldRoomId = (int) (startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId);
                // A missing toRoomId defaults to the current room, which then fails the "differs
                // from current" check below.
                long toRoomId = object.optLong("toRoomId", oldRoomId);
                if (toRoomId != startMeetBean.waitRoomId && toRoomId != startMeetBean.chatRoomId) {
                    printe("-------Error switch cmd------ toRoomId: " + toRoomId);
                    return;
                }
                if ("changeRoom".equals(object.optString("cmd", "")) && toRoomId != oldRoomId && startMeetBean.userId == msg.getToUserId()) {
                    newRoomId = (int) (startMeetBean.currentInWait ? startMeetBean.chatRoomId : startMeetBean.waitRoomId);
                    String switchCMD = "{\"meetingId\": " + startMeetBean.meetId
                            + ", \"cmd\": \"res_changeRoom\", \"toRoomId\": " + newRoomId + "}";
                    IMSwitchService.IMP2PCmdMsg msgRsp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId(msg.getFromUserId())
                            .setCmdMsgData(switchCMD)
                            .build();
                    // The reply goes out first, and the busy flag is cleared at once so the switch
                    // request after it is not refused.
                    sendImRequest(6, 1537, msgRsp);
                    setIMBusy(false);

                    IMMeeting.IMSwitchInMeetingReq req = IMMeeting.IMSwitchInMeetingReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setOldRoomId(oldRoomId)
                            .setNewRoomId(newRoomId)
                            .setNewRoomAdminId(msg.getFromUserId())
                            .addSwitchUserIdList((int) startMeetBean.userId)
                            .build();
                    // The command's sender becomes admin of the new room. The reply to this
                    // request rebuilds the client through onImResponse.
                    sendImRequest(9, 2310, req);
                    toast(getResources().getString(newRoomId == startMeetBean.waitRoomId ? R.string.tip_been_moved_to_wait : R.string.tip_been_moved_to_chat));
                }
                break;
            }
        }
    }

    /**
     * Each meeting notify is checked against this meeting's id before use.
     */
    private void handleReceiveMeetIMData(int cid, CodedInputStream data) throws Exception {
        boolean isWait = true;
        switch (cid) {
            case 2309: {
                IMMeeting.IMJoinMeetingNotify notify = IMMeeting.IMJoinMeetingNotify.parseFrom(data);
                if (notify.getMeetingId() != startMeetBean.meetId) {
                    printe("-------Error join notify------ notifyMeetId: " + notify.getMeetingId());
                    return;
                }
                IMBaseDefine.GroupMemberInfo memberInfo = notify.getMemberInfo();
                // A joiner is always placed in the wait list. Removing first keeps a rejoining
                // user from being listed twice.
                MeetListBean meeterBean = new MeetListBean(memberInfo.getUserId());
                meeterBean.update(true, memberInfo);
                meetListFragment.removeMeeter((int) meeterBean.id);
                meetListFragment.updateMeeterState(meeterBean);
                tipMeeterJoinChange(true);
                break;
            }
            case 2312: {
                IMMeeting.IMSwitchInMeetingNotify notify = IMMeeting.IMSwitchInMeetingNotify.parseFrom(data);
                if (notify.getMeetingId() != startMeetBean.meetId) {
                    printe("-------Error switch notify------ notifyMeetId: " + notify.getMeetingId());
                    return;
                }
                // The switched users go to the wait list only when the new room is the wait room.
                if (startMeetBean.waitRoomId != notify.getNewRoomId()) {
                    isWait = false;
                }
                for (Integer userId : notify.getSwitchUserIdListList()) {
                    meetListFragment.switchRoom(isWait, userId.intValue());
                }
                break;
            }
            case 2315: {
                IMMeeting.IMChangeMeetingInfoNotify notify = IMMeeting.IMChangeMeetingInfoNotify.parseFrom(data);
                printe("------Receive finish meet notify------- " + notify);
                List<Integer> curUserIdList = notify.getCurUserIdListList();
                // The meeting counts as finished for us only if its id matches and our id is among
                // the current users.
                for (Integer userId : curUserIdList) {
                    if (startMeetBean.meetId == notify.getMeetingId() && userId == startMeetBean.userId) {
                        exitMeetActivity(getResources().getString(R.string.meet_finish_by_creator), true);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles group notifies: 1055 member info and 1058 settings, each acted on only for our
     * rooms.
     */
    private void handleReceiveGroupIMData(int cid, CodedInputStream data) throws Exception {
        switch (cid) {
            case 1055: {
                IMGroup.IMChangeGroupMemberInfoNotify notify = IMGroup.IMChangeGroupMemberInfoNotify.parseFrom(data);
                int groupId = notify.getGroupId();
                if (startMeetBean.waitRoomId == groupId || startMeetBean.chatRoomId == groupId) {
                    boolean isWait = startMeetBean.waitRoomId == groupId;
                    List<IMBaseDefine.GroupMemberInfo> groupMemberInfoList = notify.getGroupMemberInfoListList();
                    for (IMBaseDefine.GroupMemberInfo memberInfo : groupMemberInfoList) {
                        MeetListBean meeterBean = new MeetListBean(memberInfo.getUserId());
                        meeterBean.update(isWait, memberInfo);
                        // stateModifyByOther is true only around this call, so tips are shown for
                        // updates pushed here.
                        stateModifyByOther = true;
                        meetListFragment.updateMeeterState(meeterBean);
                        stateModifyByOther = false;
                    }
                }
                break;
            }
            case 1058: {
                IMGroup.IMChangeGroupSettingNotify notify = IMGroup.IMChangeGroupSettingNotify.parseFrom(data);
                IMBaseDefine.GroupInfo2 info2 = notify.getGroupInfo();
                printe("---setting changed--- " + info2);
                // The fragment sees every setting change, but the rest applies only to the current
                // room.
                if (meetListFragment != null) {
                    meetListFragment.onSettingChangeNotify(info2);
                }
                if (getCurrentRoomId() != info2.getGroupId()) {
                    return;
                }
                boolean promptTone = 1 == info2.getPromptTone();
                enableSound = promptTone;
                if (promptTone) {
                    initSoundPool();
                }
                // All-mute switches our audio off with a ban if it was on. When all-mute is
                // lifted, audio is allowed again only if we are not forbidden to chat and it was
                // off.
                if (1 == info2.getAllMute()) {
                    if (enableAudio) {
                        disableAudio();
                        toast(R.string.ungranted_audio);
                    }
                } else {
                    MeetListBean myself = null;
                    if (meetListFragment != null) {
                        myself = meetListFragment.getMyselfBean();
                    }
                    if (myself != null) {
                        if (!MeetListBean.isForbidChat(myself.banLevel)) {
                            if (!enableAudio) {
                                enableAudio();
                                toast(R.string.granted_audio);
                            }
                        }
                    }
                }
                long focusUserId = info2.getFocusUserId();
                focusVideo(focusUserId);
                updateVideoFocusTip();
                break;
            }
        }
    }

    private void notifyH5WhenVideoChangedByJanus(boolean enable) {
    }

    private void updateVideoFocusTip() {
    }

    private boolean isFocusState() {
        return mFocusUserId != 0;
    }

    private void setFocusUserId(long focusUserId) {
        mFocusUserId = focusUserId;
        if (meetListFragment != null) {
            meetListFragment.setFocusUserId(focusUserId);
        }
    }

    /**
     * Pins a feed to the large view, recording the id first. If that feed is already large nothing
     * else happens; if it is in the small list it is swapped in. If it is not shown at all, the
     * pin is cleared back to 0.
     */
    private void focusVideo(long focusUserId) {
        setFocusUserId(focusUserId);

        if (focusUserId <= 0) {
            return;
        }
        EcerRTCSurface curr = getLargeSurface();
        if (curr != null && curr.getFeedId() == focusUserId) {
            printe("------Current in focus state, ignore----- " + focusUserId);
            return;
        }

        View childView;
        int childCount = surfaceListContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            childView = surfaceListContainer.getChildAt(i);
            if (childView instanceof EcerRTCSurface) {
                if (((EcerRTCSurface) childView).getFeedId() == focusUserId) {
                    swapViewPosition(childView);
                    return;
                }
            }
        }
        setFocusUserId(0);
    }

    /**
     * The current room is the wait room while currentInWait is set, else the chat room; most
     * requests and reports use it.
     */
    private long getCurrentRoomId() {
        return startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId;
    }

    /**
     * One reused toast, centered, with a custom background and 16dp padding, and white 16sp text
     * when the default view has a text child. Because it is reused, each new message replaces the
     * last.
     */
    private void initToast() {
        mToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        View view = mToast.getView();
        if (view instanceof ViewGroup) {
            view.setBackgroundResource(R.drawable.drawable_meet_toast_bg);
            int padding = dp2px(16);
            view.setPadding(padding, padding, padding, padding);
            ViewGroup vg = (ViewGroup) view;
            int count = vg.getChildCount();
            if (count > 0) {
                View child = vg.getChildAt(0);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    textView.setTextSize(16);
                    textView.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Lifts the startup toast silence after 5 s; onDestroy removes the runnable if it has not yet
     * run.
     */
    private void delayTurnOnToast() {
        postDelay(delayTurnOnToastRunnable, 5000);
    }

    /**
     * Resource toasts are dropped during the startup silence. Text toasts skip that check and only
     * need non-empty text.
     */
    @Override
    public void toast(int resId) {
        if (disableToast) {
            return;
        }
        if (mToast != null) {
            mToast.setText(resId);
            mToast.show();
        }
    }

    @Override
    public void toast(CharSequence text) {
        if (mToast != null && text != null && text.length() > 0) {
            mToast.setText(text);
            mToast.show();
        }
    }

    /**
     * Every IM socket event clears loading. A disconnect or a login elsewhere clears the busy
     * flag. Connecting shows the banner text, and the connect result shows or hides the banner.
     */
    public void onEventMainThread(SocketEvent event) {
        dismissLoading();
        switch (event) {
            case MSG_SERVER_DISCONNECTED:
            case LOGIN_OTHER:
                setIMBusy(false);
                break;
            case CONNECTING_MSG_SERVER:
                updateNetStateText(R.string.meet_connecting);
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                onReconnectResult(true);
                break;
            case CONNECT_MSG_SERVER_FAILED:
                onReconnectResult(false);
                break;
            default:
                break;
        }
    }

    /**
     * Answering a call (off-hook) exits the meeting with a message that names the meeting id. Idle
     * and ringing only update or log state.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            printe("---Phone state, number:" + phoneNumber + "  state: " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    printe("-----Phone call, idle-------");
                    isPhoneCalling = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    printe("-----Phone call, ringing-------");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    isPhoneCalling = true;
                    printe("-----Phone call, offHook-------");
                    String remindMsg = getResources().getString(R.string.meet_exit_cause_phone_call, startMeetBean.meetId + "");
                    exitMeetActivity(remindMsg, true);
                    break;
            }
        }
    }

    /**
     * Opts in to the base activity's network listening.
     */
    @Override
    protected boolean needListenerNet() {
        return true;
    }
}
