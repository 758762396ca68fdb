package com.obtania.forummaoyt.meet.meet;

import android.animation.Animator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.MainActivity;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.audio.StateTrickleAudio;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.other.AdvanceSettingActivity;
import com.obtania.forummaoyt.meet.other.CheckPhone;
import com.obtania.forummaoyt.meet.other.CheckPhoneResponse;
import com.obtania.forummaoyt.meet.report.ADBehavior;
import com.obtania.forummaoyt.meet.report.WaitVideoPlayBehavior;
import com.obtania.forummaoyt.meet.view.FloatWindow;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MeetRoomActivity2 extends BaseActivity {

    private static final class AD {
        public String title;
        public String url;

        public AD(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    private static final int REQUEST_CODE_SCREEN_CAPTURE = 6100;
    private static MeetRoomActivity2 meetRoomActivity2;

    private static final int MAX_SMALL_SURFACE_COUNT = 5;
    private static final int MAX_SURFACE_COUNT = 6;
    private static final int SMALL_SURFACE_INTERVAL = 10;

    private static final int POS_BOTTOM_LEFT = 1;
    private static final int POS_BOTTOM_RIGHT = 2;

    private static final String RECREATE_JANUS = "recreate_janus";

    private static final int TYPE_SHOW = 1;
    private static final int TYPE_CLICK = 2;

    private TextureView videoView;
    private ViewGroup videoViewRoot;
    private ImageView videoCover;
    private ViewGroup largeSurfaceContainer;
    private ViewGroup surfaceListContainer;

    //服务端解析数据方式
    public final static boolean USE_THREE_VIDEO = true;
    public final static boolean OPT_LIST = true;
    private static String justForServerAnalyse = "";
    private static final String ANALYSE_TAG_VIDEO = "VIDEO";
    private static final String ANALYSE_TAG_AUDIO = "AUDIO";
    private static final String ANALYSE_TAG_SUBSCRIBE = "SUB";
    private static final String ANALYSE_SPLIT_TAG = "^";

    private static final int MAX_AUDIO_AEC = 3;

    private JanusClient2 janusClient = null;

    public final static int MEET_STATUS_PAUSE = 2;
    private final static int MEET_STATUS_DESTROY = 1;

    public static final String AD_URL = "https://uc.meetapp.example/upgrade/myt.html";

    private static final String AD_TEXT = "独立网站，整合营销，全方位推广\n开启您的全球商机。";

    private static final int FLOAT_PADDING = 7;

    private static boolean isPhoneCalling;
    /**
     * Static, so the audio state is shared by every instance of this activity.
     */
    private static final Map<Long, Integer> audioState = new HashMap<>();
    private static final CheckPhoneResponse.CheckPhoneBean mCheckPhoneBean = new CheckPhoneResponse.CheckPhoneBean();
    public static String requirementData = null;
    public static String videoUrl = "";
    public static String videoCoverUrl = "";
    public static int forceShowTime = 0;
    public static String audioTestRoomId = "";

    private StartMeetBean startMeetBean;      //创建或加入者信息
    private final RTCUserInfo localUser = new RTCUserInfo();                //当前用户信息
    private TextView titleView;         //会议标题

    private TextView videoStatusView;
    private VideoSelector mChatVideoSelector;
    private VideoSelector mWaitVideoSelector;

    private TextView msgCountView;

    private TextView finishMeet;

    private TextView pauseMeetView;

    private TextView stopVideoView;

    private FloatWindow mFloatWindow;
    private FloatSurfaceView surfaceForFloat;
    private SurfaceViewRenderer floatRenderer;

    private CheckPhone mRegistrationNextMeet;//会议中查询下一场报名信息

    private boolean isHeadsetPlugin = false;                                                  //是否插着耳机

    private boolean isPaused = false;
    private boolean permissionGranted = false;
    private boolean bluetoothGranted = true;
    private String permissionDetail = null;
    /**
     * The OSD flags are read once when the activity is constructed, so later changes to
     * EcerRTCSurface do not alter these values.
     */
    final private boolean recordOSDState = EcerRTCSurface.isEnableOSD();
    final private boolean recordOSDMediaState = EcerRTCSurface.isEnableShowMediaInfo();

    private BottomSheetSelectUser mBottomSheetSelectUser;//选择邀请人

    private ServiceConnection mediaProjectionServiceConn;
    private Intent mediaProjectionIntentHolder;//用于保存Intent数据
    private ServiceConnection rtcServiceConn;

    private HeadsetReceiver mHeadsetReceiver;

    private View replayView;
    private View playView;
    private TextView pausePlayView;
    private MediaPlayer mediaPlayer;

    private SoundPool soundPool;
    private Size floatSize;
    private int smallSurfaceWidth = 0;
    private int smallSurfaceHeight = 0;

    private Integer avStateHolder = null;//控制音频视频状态
    private Integer banLevelHolder = null;//禁言状态
    private boolean isHandoverManager = false;//移交管理权

    private View surfaceListRootContainer;
    private View mGetNextMeetInfoProgressView;
    private View inviteTipView;

    private TextView adBtn;
    private View adRoot_1;
    private TextView closeAdView;
    private int currentAdIndex;

    private TextView audioTestHost;
    private View audioTestRoot;
    private TextView audioTestTester;
    private View exitAudioTestView;

    private ChatFragment chatFragment;
    private View chatRoot;
    private MeetListFragment meetListFragment;
    private View meetListRoot;

    private TextView collapseExpandBtn;

    private View justTipA;
    private View justTipMicError;
    private View justTipV;

    private EcerRTCSurface2 largeSurfaceForRemote;
    private SurfaceViewRenderer largeSurfaceVideoRednderer;
    private VideoTrack largeVideoTrack;
    private EcerRTCSurface2 mockLocalView;
    private EcerRTCSurface2 realLocalView;

    private Toast mToast;

    private View maskWhenNoVideoView;
    private TextView muteView;
    private View netStateRootView;
    private TextView netStateView;
    private View stopScreenShareView;
    private View switchCameraView;
    private View tipAtView;
    private View tipEarphoneModeView;
    private Animator vibrateAnimate;
    private View videoFocusView;
    private TextView videoTransmitIndicator;
    private View viewMaskForFirstEnter;

    private IMService imService = null;

    private boolean isIMBusy = false;

    private int soundInId;
    private int soundOutId;

    private int titleClickedCount = 0;
    private BottomSheetMeetInfo meetInfoDialog = null;
    private boolean disableReleaseVideoSelector = false;
    private boolean isSubscribeing = false;

    private boolean hasShowAudioLossTip = false;

    // 存在音频丢失时重新连接
    private final Runnable delayCheckAudioState = () -> {
        // The tip flag is cleared before the check, so another audio-loss tip can be shown after
        // this run whether or not a reconnect happens.
        hasShowAudioLossTip = false;
        int audioLossCount = StateTrickleAudio.getAudioLossCount();
        printe("------------check audio state lossCount: " + audioLossCount);
        if (audioLossCount > 0) {
            toast(R.string.meet_connecting);
            // Recreates the Janus connection for the current room only when the loss count is
            // positive. The loss state is reset after the recreate call, so a count of zero makes
            // this runnable do nothing but clear the tip flag.
            recreateJanus((int) getCurrentRoomId(), true);
            StateTrickleAudio.resetAudioLossState();
        }
    };

    private boolean hasExit = false;
    private boolean isSubscribeSelf = true;
    private long subscribeVideoFeedId = -1L;
    private MediaStreamTrack localVideoTrack = null;
    private boolean hasPublisherReachLimit = false;

    private IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {

            printe("onIMServiceConnected");
            imService = getIMService();

            if (meetListFragment != null) {
                // The creator asks for the member list. Others replay the join response cached
                // before the IM service was ready, when there is one.
                if (startMeetBean.isCreator) {
                    meetListFragment.getMemberList();
                } else {
                    try {
                        if (cacheJoinInfoForMeetList != null)
                            meetListFragment.onJoinMeetingResponse(cacheJoinInfoForMeetList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    if (cacheJoinInfoForMeetList != null) {
                        String extraInfo = cacheJoinInfoForMeetList.getExtraInfo();
                        if (extraInfo != null) {
                            JSONObject extraInfoJson = new JSONObject(extraInfo);
                            videoUrl = extraInfoJson.optString("ad_url", "");
                            videoCoverUrl = extraInfoJson.optString("bg_url", "");
                            forceShowTime = extraInfoJson.optInt("ad_play_duration", 0);
                            // Unlike the other keys, a missing audio_room_id falls back to "0"
                            // rather than "". A JSON parse failure leaves all four static values
                            // as they were.
                            audioTestRoomId = extraInfoJson.optString("audio_room_id", "0");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The join cache is static and is cleared only inside the fragment null check. If
                // meetListFragment is null, the cached response stays for a later connection.
                clearCacheJoinInfo();
            }
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    private boolean forceExit = false;
    private boolean isExitCMD = false;
    private boolean isRecreating = false;
    private boolean isCheckingPCState = false;
    private boolean isConfigAdCmd = false;

    /**
     * Static, so a join response cached by one instance is visible to the next until cleared.
     */
    private static IMMeeting.IMJoinMeetingRsp cacheJoinInfoForMeetList = null;

    private boolean isFirstLocalReady = true;

    //已显示的对话框
    private final List<Dialog> dialogList = new ArrayList<>();

    private View mAppointmentRegistrationView;

    private NetModel<?> getAllServerModel = null;

    private boolean animateCompleted = true;
    private MeetRoomActivity.BaseConfig baseConfig = null;
    private boolean stateModifyByOther = false;
    private boolean enableChat = true;
    private boolean chatAnimateCompleted = true;
    private boolean enableAudio = true;
    private boolean enableVideo = true;
    private boolean hasVideoChanged = false;
    private boolean isVideoSendState = true;
    private boolean isExpand = true;
    private boolean isSpeakerOn = true;

    private final Runnable hideTipAtViewRunnable = () -> {
        // The null check uses a local copy, but both the animation and its end action read the
        // field again.
        View tipAtView = this.tipAtView;
        if (tipAtView != null) {
            tipAtView.animate().translationX(this.tipAtView.getWidth()).setDuration(300L)
                    .withEndAction(() -> this.tipAtView.setVisibility(View.GONE)).start();
        }
    };

    private long nextMeetCateId = 0L;
    private String nextMeetCateName = "";
    private String currentMeetSerialId = "";
    private boolean hasScreenShareInit = false;
    private boolean isScreenShare = false;
    private boolean isJustGrantFloatPermission = false;
    private AlertDialog tipFloatPermissionDialog = null;
    private int msgCountWait = 0;
    private int msgCountChat = 0;
    private boolean enableSoundWait = false;
    private boolean enableSoundChat = false;
    private long lastGetGroupTime = 0L;
    private boolean isRefreshExecuting = false;
    private AlertDialog tipRefreshDialog = null;
    private boolean isAudioStateTesting = false;
    private long currentAudioTestUserId = 0L;
    private String currentAudioTestUsername = "";

    // 广告强制展示倒计时，每秒一次
    private final Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            // Decrements before checking. Starting at 3, the view shows 2, then 1, and the
            // countdown is cancelled when it reaches 0. A value of 0 or less cancels on the first
            // run.
            forceShowTime--;
            if (forceShowTime > 0) {
                updateCloseAdView(forceShowTime);
                postDelay(this, 1000);
            } else {
                cancelCountDown();
            }
        }
    };

    private boolean selfCloseWaitVideo = false;
    private boolean recordSurfaceListExpandStatus = true;
    private boolean isWaitVideoPlaying = false;
    private boolean isPlayWaitVideo = false;
    private boolean needReport = false;
    private boolean hadPlaied = false;
    private final WaitVideoPlayBehavior waitVideoPlayBehavior = new WaitVideoPlayBehavior();
    private final ADBehavior adBehavior = new ADBehavior();
    private final AD[] ads = {new AD("整合上千家服务商，更具性价比的一站式国际物流服务",
            "https://scm.meetapp.example/")};

    private final Runnable delayShowAdRunnable = new Runnable() {
        @Override
        public void run() {
            // Alpha is set to 0 before making the view visible, so the banner fades in over 200 ms
            // instead of appearing at full opacity. Each showing reports one display event.
            adRoot_1.setAlpha(0.0F);
            adRoot_1.setVisibility(View.VISIBLE);
            adRoot_1.animate().alpha(1.0F).setDuration(200L).start();
            reportAdInfo(1, TYPE_SHOW);
        }
    };

    private boolean closeTipEarphoneMode = false;
    private long lastClickVolumeDown = 0L;

    private final Runnable dismissEarphoneModeTip = new Runnable() {
        @Override
        public void run() {
            // Cancels any running animation on the tip before starting the fade-out. The view is
            // set to GONE only when the fade finishes.
            tipEarphoneModeView.animate().cancel();
            tipEarphoneModeView.animate().alpha(0.0F).setDuration(300L)
                    .withEndAction(() -> tipEarphoneModeView.setVisibility(View.GONE)).start();
        }
    };

    private Boolean waitAllMute = null;
    private Boolean chatAllMute = null;
    private long mFocusUserId = 0L;
    private boolean disableToast = true;
    /**
     * Toasts stay suppressed until this runnable runs, which happens after delayTurnOnToast
     * schedules it.
     */
    private Runnable delayTurnOnToastRunnable = () -> disableToast = false;
    private boolean hasGetMemberList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToast();
        setNavigationBarColor(0xff111111);
        setStatusBarColor(0xff171717);
        setStatusBarTextColorMode(false);
        setContentView(R.layout.layout_activity_meet_room_2);
        largeSurfaceContainer = findViewById(R.id.meet_room_large_surface_container);
        surfaceListContainer = findViewById(R.id.meet_room_surface_list_container);
        initView();

        Intent intent = getIntent();
        if (intent != null) {
            Serializable serializable = intent.getSerializableExtra("startMeetBean");
            if (serializable instanceof StartMeetBean) {
                startMeetBean = (StartMeetBean) serializable;
            }
        }
        // Without a StartMeetBean the activity exits and returns early. Everything below reads
        // startMeetBean, and none of the listeners, receivers or services are registered in that
        // case.
        if (startMeetBean == null) {
            toast(R.string.op_failed);
            exitMeetActivity(null, false);
            return;
        }

        initPlayBehavior(startMeetBean);

        initAdBehavior(startMeetBean);

        initADView();

        initADView_1();

        finishMeet = findViewById(R.id.finish_meet);
        finishMeet.setActivated(startMeetBean.isCreator);

        pauseMeetView.setVisibility(startMeetBean.isCreator ? View.VISIBLE : View.GONE);
        pauseMeetView.setActivated(startMeetBean.meetIsPaused);

        // The role is 3 for the creator, 2 for an admin joiner and 0 otherwise.
        if (startMeetBean.isCreator) {
            localUser.role = 3;
        } else {
            localUser.role = MainActivity.isAdmin ? 2 : 0;
        }

        // The admin flag is consumed here. It is reset right after it sets the role, so it only
        // affects this entry into the room.
        MainActivity.isAdmin = false;

        initMeetListFragment();

        localUser.nickname = startMeetBean.nickName;

        // IMService 服务连接，页面内Im功能实现
        EventBus.getDefault().register(this);
        imServiceConnector.connect(this);

        // The ICE transport type is static on JanusClient2, so it is reset explicitly when relay
        // is not chosen. Otherwise a relay setting from an earlier room would carry over.
        if (AdvanceSettingActivity.isManualRelayType()) {
            JanusClient2.setIceTransportsType(PeerConnection.IceTransportsType.RELAY);
        } else {
            JanusClient2.restoreIceTransportsType();
        }

        forOSD();
        setInfo(startMeetBean);

        // TelephonyManager.listen is deprecated from API 31, so the call-state listener is
        // registered only up to Android R.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) registerPhoneStateListener();

        registerHeadsetEvent();

        // Permission request is posted 32 ms later instead of being run inside onCreate.
        postDelay(this::requestPermission, 32);

        delayTurnOnToast();

        setSpeakerTurnOn(true);

        initVideoSelector();

        // The static instance reference is set last, only after setup succeeded.
        setMeetRoomActivity2(this);
    }

    private void forOSD() {

        // With OSD enabled, the introduce view gets top and right margins of 38 and 75 dp when its
        // parent is a FrameLayout, and the transmit indicator is shown.
        if (EcerRTCSurface.isEnableOSD()) {
            View viewIntroduce = findViewById(R.id.introduce);
            ViewGroup.LayoutParams lp = viewIntroduce.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) lp;
                llp.setMargins(0, dp2px(38), dp2px(75), 0);
            }

            videoTransmitIndicator.setVisibility(View.VISIBLE);
            videoTransmitIndicator.setActivated(true);

        }
    }

    private MyPhoneStateListener mPhoneStateListener;

    private void registerPhoneStateListener() {
        mPhoneStateListener = new MyPhoneStateListener();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneStateListener() {
        // Only unregisters when a listener was created. On API 31 and above it never is.
        if (mPhoneStateListener != null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Listens for wired headset plug events, Bluetooth headset connection changes and audio
     * becoming noisy.
     */
    private void registerHeadsetEvent() {
        // 初始化自定义的广播接收器HeadsetReceiver
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);//监听到声音外放
        mHeadsetReceiver = new HeadsetReceiver();
        registerReceiver(mHeadsetReceiver, headsetFilter);
    }

    private void unregisterHeadsetEvent() {
        // The receiver is null when onCreate returned before registering it. Unregistering it
        // would then throw.
        if (mHeadsetReceiver != null)
            unregisterReceiver(mHeadsetReceiver);
    }

    private void startBluetooth(boolean isStart) {
        Object systemService = getSystemService(Context.AUDIO_SERVICE);
        // If the audio service is not an AudioManager, nothing is started or stopped.
        if (systemService instanceof AudioManager) {
            AudioManager audioManager = (AudioManager) systemService;
            // SCO start and stop failures are caught and logged, so audio routing errors never end
            // the meeting.
            try {
                if (isStart) {
                    audioManager.startBluetoothSco();
                } else {
                    audioManager.stopBluetoothSco();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean handleSpeakerState(boolean isHeadsetOn, boolean isBtHeadsetOn) {
        // The speaker is on only when neither a wired nor a Bluetooth headset is present. This
        // method only logs and returns the result; it does not switch audio itself.
        boolean isOn = !isHeadsetOn && !isBtHeadsetOn;
        String headsetState = isHeadsetOn ? "has headset" : "no headset";
        String btState = isBtHeadsetOn ? ", bluetooth connected" : ", no bluetooth";
        String speakerState = isOn ? ", speaker on" : ", speaker off";
        printe("---headset state: " + headsetState + btState + speakerState);
        return isOn;
    }

    private boolean isBluetoothConnected() {
        // Returns false without Bluetooth permission or an adapter.
        if (!bluetoothGranted) return false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        int profile = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        // While the headset profile is still connecting, waits 200 ms once on the calling thread
        // and reads the state again. Only STATE_CONNECTED counts as connected.
        if (BluetoothProfile.STATE_CONNECTING == profile) {
            try {
                Thread.sleep(200);
                profile = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return BluetoothProfile.STATE_CONNECTED == profile;
    }
}
