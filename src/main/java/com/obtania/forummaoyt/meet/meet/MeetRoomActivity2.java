package com.obtania.forummaoyt.meet.meet;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.GroupInfoChangedBean;
import com.bradanex.protobuf.imservice.entity.OriginalDataBean;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.network.SocketThread;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.bradanex.protobuf.utils.NetworkUtil;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.LoginActivity;
import com.obtania.forummaoyt.meet.MainActivity;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseBottomSheetMenu;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.PermissionUtils;
import com.obtania.forummaoyt.meet.base.RecyclerViewDivider;
import com.obtania.forummaoyt.meet.base.ToastUtils;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemNetProxy;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemVPN;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.StateJoin;
import com.obtania.forummaoyt.meet.janus.audio.StateJoinAudio;
import com.obtania.forummaoyt.meet.janus.audio.StateTrickleAudio;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.bean.JanusRoomBean;
import com.obtania.forummaoyt.meet.janus.bean.RoomInfoBean;
import com.obtania.forummaoyt.meet.janus.beauty.BeautyVideoProcessor;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.impl.IEcerMessageHandler;
import com.obtania.forummaoyt.meet.janus.impl.MergeJanusAndIM;
import com.obtania.forummaoyt.meet.janus.impl.MessageHandlerWebSocket;
import com.obtania.forummaoyt.meet.janus.impl.MessageHandlerWithIM;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCSurface;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.janus.webrtc.WebRTCUtils;
import com.obtania.forummaoyt.meet.other.AdvanceSettingActivity;
import com.obtania.forummaoyt.meet.other.AnimateUtils;
import com.obtania.forummaoyt.meet.other.CheckPhone;
import com.obtania.forummaoyt.meet.other.CheckPhoneResponse;
import com.obtania.forummaoyt.meet.other.MeetPlanResponse;
import com.obtania.forummaoyt.meet.other.NetUtils;
import com.obtania.forummaoyt.meet.other.RegistrationNextMeetResponse;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.other.TimeCounter;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.ADBehavior;
import com.obtania.forummaoyt.meet.report.DeviceReportBean;
import com.obtania.forummaoyt.meet.report.LogReportBean;
import com.obtania.forummaoyt.meet.report.ReportUtils;
import com.obtania.forummaoyt.meet.report.WaitVideoPlayBehavior;
import com.obtania.forummaoyt.meet.view.FloatWindow;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.RtpSender;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * 视频会议房间业务类
 *
 * Meeting room screen: local and remote video surfaces, the member list, the chat panel and the
 * local audio/video/speaker controls.
 *
 * Meeting room screen: holds the JanusClient2 session and reacts to IM events delivered to the
 * onEventMainThread handlers.
 */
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
    /**
     * Holds the live instance for the static exit and switchNextServer calls. It is cleared by
     * releaseMeetRoomActivityInstance.
     */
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
    private ViewGroup largeSurfaceContainer; // 装有大视频和本地SurfaceView的容器
    private ViewGroup surfaceListContainer; // 装有小视频列表的容器

    //服务端解析数据方式
    public final static boolean USE_THREE_VIDEO = true;
    public final static boolean OPT_LIST = true;
    // ----------------------------服务器端数据加工----------------------------------------

    private static String justForServerAnalyse = "";    // 服务器处理tag（meetname^meetId^userId^），具体分支：sub，pub-video，pub-audio
    private static final String ANALYSE_TAG_VIDEO = "VIDEO";
    private static final String ANALYSE_TAG_AUDIO = "AUDIO";
    private static final String ANALYSE_TAG_SUBSCRIBE = "SUB";
    private static final String ANALYSE_SPLIT_TAG = "^";

    private static final int MAX_AUDIO_AEC = 3;

    // webRTC
    private JanusClient2 janusClient;

    public final static int MEET_STATUS_PAUSE = 2;
    private final static int MEET_STATUS_DESTROY = 1;

    public static final String AD_URL = "https://uc.meetapp.example/upgrade/myt.html";

    private static final String AD_TEXT = "独立网站，整合营销，全方位推广\n开启您的全球商机。";

    private static final int FLOAT_PADDING = 7;

    private static boolean isPhoneCalling = false;
    /**
     * Retrieve audio state cache
     * key: meeting id
     * value:  1 unavailable , 2 mute, 0 on
     */
    private static final Map<Long, Integer> audioState = new HashMap<>();
    /*******************************
     * 预约下次会议
     ============================*/
    private static final CheckPhoneResponse.CheckPhoneBean mCheckPhoneBean = new CheckPhoneResponse.CheckPhoneBean();
    /**
     * Static, so it is shared across instances until onDestroy clears it.
     */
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

    // 视频会议UI相关
    private TextView stopVideoView;

    private FloatWindow mFloatWindow;
    private FloatSurfaceView surfaceForFloat;
    private SurfaceViewRenderer floatRenderer;

    private CheckPhone mRegistrationNextMeet;//会议中查询下一场报名信息

    private boolean isHeadsetPlugin = false;                                                  //是否插着耳机

    private boolean isPaused = false;    //标记Activity是否paused
    private boolean permissionGranted = false;      // 权限是否已给与
    private boolean bluetoothGranted = true;        // 蓝牙权限给与/拒绝，默认true
    // 入会权限问题处理
    private String permissionDetail = null;
    /**
     * The OSD flags are read once when the activity is constructed, so later changes to
     * EcerRTCSurface do not alter these values.
     */
    final private boolean recordOSDState = EcerRTCSurface.isEnableOSD();
    private final boolean recordOSDMediaState = EcerRTCSurface.isEnableShowMediaInfo();   // 保存OSD媒体信息是否显示状态

    private BottomSheetSelectUser mBottomSheetSelectUser;//选择邀请人

    private ServiceConnection mediaProjectionServiceConn;
    private Intent mediaProjectionIntentHolder;//用于保存Intent数据
    private ServiceConnection rtcServiceConn;

    private HeadsetReceiver mHeadsetReceiver;

    private View replayView;
    private View playView;
    private TextView pausePlayView;
    private MediaPlayer mediaPlayer;

    private SoundPool soundPool;//声音池
    private Size floatSize;
    private int smallSurfaceWidth = 0;
    private int smallSurfaceHeight = 0;

    private Integer avStateHolder = null;//audio, video状态
    private Integer banLevelHolder = null;//禁言状态
    private boolean isHandoverManager = false;//移交管理权

    private View surfaceListRootContainer; // 小视频列表（可收缩、伸展的容器）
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
    private MeetListFragment meetListFragment;    // 列表Fragment
    private View meetListRoot;

    private TextView collapseExpandBtn;

    private View justTipA;
    private View justTipMicError;
    private View justTipV;

    private EcerRTCSurface2 largeSurfaceForRemote; // 大视频View
    private SurfaceViewRenderer largeSurfaceVideoRednderer;
    private VideoTrack largeVideoTrack;
    private EcerRTCSurface2 mockLocalView; // 小视频列表中占位的本地视频View
    private EcerRTCSurface2 realLocalView;

    private Toast mToast;

    private View maskWhenNoVideoView; // 无视频时的默认界面
    private TextView muteView;   // 麦克风
    private View netStateRootView;
    private TextView netStateView;
    private View stopScreenShareView;
    private View switchCameraView; // 切换摄像头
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
    private BottomSheetMeetInfo meetInfoDialog = null;   // 会议信息框
    private boolean disableReleaseVideoSelector = false; // 关闭上下麦导致房间切换的自动选择视频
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
    private boolean isSubscribeSelf = true; // 订阅视频的是自己
    /**
     * -1 means no feed is subscribed to the large view.
     */
    private long subscribeVideoFeedId = -1;
    private MediaStreamTrack localVideoTrack = null; // 本地WebRTC的视频流，通过其状态判断是否在发送本地视频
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
    private boolean enableAudio = true; // 是否允许音频
    private boolean enableVideo = true; // 是否允许视频
    // The video state has changed.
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
    // Sound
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
    //------------------------------- AD -----------------------------------------------

    private final AD[] ads = {
            new AD("整合上千家服务商，更具性价比的一站式国际物流服务", "https://scm.meetapp.example/"),
    };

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
    /**
     * Starts true, so nothing is shown until toasts are turned back on.
     */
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
            localUser.role = MeetControlBean.ROLE_SUPER_ADMIN;
        } else {
            localUser.role = MainActivity.isAdmin ? MeetControlBean.ROLE_ADMIN : MeetControlBean.ROLE_NORMAL;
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

    private void initView() {
        Listener listener = new Listener();
        findViewById(R.id.finish_meet).setOnClickListener(listener);
        findViewById(R.id.chat).setOnClickListener(listener);
        findViewById(R.id.meet_list).setOnClickListener(listener);
        findViewById(R.id.introduce).setOnClickListener(listener);
        View requirementView = findViewById(R.id.requirement);
        requirementView.setVisibility(hasRequirement() ? View.VISIBLE : View.GONE);
        requirementView.setOnClickListener(listener);
        pauseMeetView = findViewById(R.id.pause_meet);
        pauseMeetView.setOnClickListener(listener);
        switchCameraView = findViewById(R.id.switch_camera);
        switchCameraView.setOnClickListener(listener);
        muteView = findViewById(R.id.mute);
        muteView.setOnClickListener(listener);
        stopVideoView = findViewById(R.id.stop_video);
        stopVideoView.setOnClickListener(listener);

        justTipA = findViewById(R.id.just_tip_op_a);
        justTipV = findViewById(R.id.just_tip_op_v);
        justTipMicError = findViewById(R.id.just_tip_mic_error);
        justTipA.setOnClickListener(listener);
        justTipV.setOnClickListener(listener);
        // The mic error tip shows whenever the audio device was not idle when this view was built.
        justTipMicError.setVisibility(StateJoinAudio.audioDeviceIdle ? View.GONE : View.VISIBLE);
        justTipMicError.setOnClickListener(listener);

        meetListRoot = findViewById(R.id.meet_list_fragment_container);
        chatRoot = findViewById(R.id.chat_fragment_container);

        setEnableWebRTCControl(false);
        titleView = findViewById(R.id.room_title);
        titleView.setCompoundDrawablePadding(dp2px(5));
        titleView.setOnClickListener(listener);
        maskWhenNoVideoView = findViewById(R.id.mask_when_no_video);
        maskWhenNoVideoView.setOnClickListener(listener);
        viewMaskForFirstEnter = findViewById(R.id.view_mask);
        // The first-enter mask is used only when the enter-meet optimisation is on.
        if (!TempConfig.isEnableOptimizeEnterMeetExperience()) viewMaskForFirstEnter.setVisibility(View.GONE);
        msgCountView = findViewById(R.id.msg_count);
        collapseExpandBtn = findViewById(R.id.collapse_expand);
        collapseExpandBtn.setOnClickListener(listener);
        surfaceListRootContainer = findViewById(R.id.meet_room_surface_list_root_container);
        inviteTipView = findViewById(R.id.invite_tip);
        findViewById(R.id.more_menu).setOnClickListener(listener);
        videoTransmitIndicator = findViewById(R.id.video_transmit_indicator);
        videoFocusView = findViewById(R.id.video_focus_tip);
        netStateView = findViewById(R.id.net_state);
        netStateRootView = findViewById(R.id.net_state_root);
        netStateRootView.setOnClickListener(listener);
        tipAtView = findViewById(R.id.at_you);
        tipAtView.setOnClickListener(listener);
        stopScreenShareView = findViewById(R.id.stop_screen_share);
        stopScreenShareView.setOnClickListener(listener);

        videoViewRoot = findViewById(R.id.video_view_root);
        videoViewRoot.setOnClickListener(listener);
        videoCover = videoViewRoot.findViewById(R.id.video_loading_cover);
        videoStatusView = videoViewRoot.findViewById(R.id.tip_wait_video_status);
        closeAdView = videoViewRoot.findViewById(R.id.close_wait_video);
        closeAdView.setOnClickListener(listener);
        replayView = videoViewRoot.findViewById(R.id.replay);
        replayView.setOnClickListener(listener);
        playView = videoViewRoot.findViewById(R.id.to_play);
        playView.setOnClickListener(listener);
        pausePlayView = videoViewRoot.findViewById(R.id.pause_play_wait_video);
        pausePlayView.setOnClickListener(listener);
        adBtn = videoViewRoot.findViewById(R.id.ad_btn);
        adBtn.setOnClickListener(listener);
        adRoot_1 = findViewById(R.id.ad_1_root);

        tipEarphoneModeView = findViewById(R.id.tip_earphone_mode);
        tipEarphoneModeView.setOnClickListener(listener);

        initAppointmentRegistrationView(listener);
        initAudioTestView(listener);
    }

    @Override
    public void onDestroy() {
        releaseMeetRoomActivityInstance();
        cancleAudioTestAnimate();
        cancelGetAllServer();
        // These flags are static and outlive the activity, so they are reset here for the next
        // meeting. Audio device idle goes back to true.
        StateJoin.videoGranted = false;
        StateJoinAudio.audioGranted = false;
        StateJoinAudio.audioDeviceIdle = true;
        resetCheckPhoneResult();
        releaseVideoSelector(true);
        releaseVideoSelector(false);
        if (mRegistrationNextMeet != null) {
            mRegistrationNextMeet.release();
        }
        closeFloatPicture();
        removeRunnable(delayCheckAudioState);
        cancelCountDown();
        playWaitVideo(false);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // The static wait-video and requirement data would otherwise carry over into the next
        // meeting.
        videoUrl = "";
        videoCoverUrl = "";
        requirementData = null;

        mediaProjectionIntentHolder = null;
        clearAnalyseTag();

        stopRTCBackgroundService();
        removeRunnable(hideTipAtViewRunnable);

        removeRunnable(delayTurnOnToastRunnable);
        removeRunnable(delayShowAdRunnable);
        adRoot_1.animate().cancel();
        // It is removed before being nulled so no queued copy runs after destroy.
        delayTurnOnToastRunnable = null;

        restoreOSDState();
        unregisterPhoneStateListener();
        unregisterHeadsetEvent();

        cancelNetStateAnim();
        clearCacheJoinInfo();
        PeerConnectionState.clearTime();
        releaseSoundPool();

        if (meetInfoDialog != null) meetInfoDialog.dismiss();
        meetInfoDialog = null;
        dismissSelectUser();
        dismissAllDialog();
        dismissLoading();
        largeSurfaceContainer.removeAllViews();
        surfaceListContainer.removeAllViews();

        imServiceConnector.disconnect(this);

        EventBus.getDefault().unregister(this);

        // The Janus client is shut down before the local and remote surfaces are released.
        if (janusClient != null) janusClient.shutdown("MeetRoom finished");
        if (mockLocalView != null) mockLocalView.release();
        releaseLargeVideoTrack();
        if (largeSurfaceForRemote != null) largeSurfaceForRemote.release();
        largeSurfaceForRemote = null;
        mockLocalView = null;
        realLocalView = null;
        localVideoTrack = null;
        AudioManagerUtils.restoreAudioOnWebRTCRelease(getContext());

        // The base class is destroyed last, after all of the teardown above.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        startServiceForRTCBackground();
        largeSurfaceContainer.setKeepScreenOn(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (tipFloatPermissionDialog != null) {
            tipFloatPermissionDialog.dismiss();
            tipFloatPermissionDialog = null;
        }

        // The float is not shown on the stop that follows a fresh float permission grant. onResume
        // clears the flag again.
        if (!isJustGrantFloatPermission) showFloatPicture();
        isPaused = true;
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        isJustGrantFloatPermission = false;
        isPaused = false;
        closeFloatPicture();
        largeSurfaceContainer.setKeepScreenOn(true);
        // The service bound in onPause is kept while a screen share runs or a projection intent is
        // still held.
        if (!isScreenShare && mediaProjectionIntentHolder == null) {
            printe("------onResume  stop service-------");
            stopRTCBackgroundService();
        }
        if (mediaPlayer != null) {
            // Playback resumes only when the wait video was playing before onPause paused it.
            if (isPlayWaitVideo && isWaitVideoPlaying) mediaPlayerStart();
        }
    }

    private void showFloatPicture() {
        showFloatPicture(false);
    }

    private void showFloatPicture(boolean byFrame) {
        if (!TempConfig.isEnableShowFloatPicture()) {
            printe("---Disable show float picture---");
            return;
        }
        // Any existing float is closed first, so at most one float window and one sink exist at a
        // time.
        closeFloatPicture();
        if (largeVideoTrack == null || largeSurfaceForRemote == null || largeSurfaceForRemote.getParent() == null)
            return;
        if (isFinishing() || isDestroyed()
                || janusClient == null || isRecreating) return;
        EglBase.Context context = janusClient.getWebRTC().getEGLContext();
        if (context == null) return;
        // Without permission the method returns only when the user chose not to be asked again.
        // Otherwise showFloatViewHandlePermission deals with the permission.
        if (!FloatWindow.hasFloatPermission(this)) {
            if (isDoNotAskFloatPermission()) {
                printe("----CanNotAskFloatPermission-----");
                return;
            }
        }

        // byFrame shows the float even while the large remote surface is hidden.
        if (byFrame || largeSurfaceForRemote.getVisibility() == View.VISIBLE) {
            printe("------showFloatPicture-------");
            // Created once and reused, so the float keeps the same size for the life of the
            // activity.
            if (floatSize == null)
                floatSize = new Size(dp2px(138), dp2px(180));
            surfaceForFloat = new FloatSurfaceView(this);
            updateFloatName(largeSurfaceForRemote.getUserInfo());
            surfaceForFloat.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), MeetRoomActivity2.class);
                // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                PendingIntent pendingIntent = PendingIntent.getActivity(v.getContext(), 0, intent, flags);
                try {
                    pendingIntent.send();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            surfaceForFloat.init(context, new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    printe("-------onFloatRendered------");
                    // The float stays in its video-disabled look until a real frame arrives, and
                    // the null check covers a close that happens before this task runs.
                    post(() -> {
                        if (surfaceForFloat != null) surfaceForFloat.setVideoDisable(false);
                    });

                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                    printe("-------onFloatResolutionChanged------ w: "+videoWidth + " h: "+videoHeight + " r: " + rotation);
                    // The float may be closed before the posted task runs, so
                    // centerInsideFloatSurface checks surfaceForFloat for null again.
                    post(() -> {
                        // At 90 or 270 degrees the displayed frame is the decoded one turned on
                        // its side, so width and height are swapped before fitting.
                        if (90 == rotation || 270 == rotation) {
                            centerInsideFloatSurface(videoHeight, videoWidth);
                        } else {
                            centerInsideFloatSurface(videoWidth, videoHeight);
                        }
                    });
                }
            });
            mFloatWindow = new FloatWindow(this);
            mFloatWindow.setSettleMargin(0);
            mFloatWindow.setDragStyle(2);
            // Placed at the right edge, 50dp from the top, by taking the float width off the width
            // of the meet list container.
            mFloatWindow.showFloatViewHandlePermission(surfaceForFloat, meetListRoot.getWidth() - floatSize.getWidth(), dp2px(50), floatSize.getWidth(), floatSize.getHeight());
            // The same track is passed as old and new, so any sink left from an earlier float is
            // dropped before the new renderer is attached.
            updateFloatVideoTrack(largeVideoTrack, largeVideoTrack);
        }
    }

    private void updateFloatName(RTCUserInfo info) {
        if (surfaceForFloat != null && info != null)
            surfaceForFloat.updateName(info.nickname);
    }

    /**
     * The caller must pass a non-null oldTrack whenever floatRenderer is set, and a non-null
     * newTrack whenever surfaceForFloat is set. The old sink is removed first so a track never
     * feeds two float renderers.
     */
    private void updateFloatVideoTrack(VideoTrack oldTrack, VideoTrack newTrack) {
        if (floatRenderer != null) oldTrack.removeSink(floatRenderer);
        if (surfaceForFloat != null) {
            newTrack.addSink(floatRenderer = surfaceForFloat.getSurfaceViewRenderer());
        }
    }

    //关闭小窗口
    private void closeFloatPicture() {
        // The sink is detached before the surface is released so the track stops pushing frames
        // into a released renderer.
        if (largeVideoTrack != null && floatRenderer != null)
            largeVideoTrack.removeSink(floatRenderer);
        if(surfaceForFloat != null) surfaceForFloat.release();
        if (mFloatWindow != null) {
            printe("------closeFloatPicture-------");
            mFloatWindow.closeFloatWindow();
        }
        surfaceForFloat = null;
        mFloatWindow = null;
    }

    /**
     * Fits the video into the float window minus 14dp of padding, keeping its aspect ratio.
     * Example with a 138x180dp float (124x166dp inside): a 1280x720 frame gives fh = 720 * 124 /
     * 1280 = 69, which fits, so the size is 124x69. A 720x1280 frame gives fw = 720 * 166 / 1280 =
     * 93, so the size is 93x166.
     */
    private void centerInsideFloatSurface(int videoW, int videoH) {
        if (surfaceForFloat == null || floatSize == null) return;
        if (surfaceForFloat.getLayoutParams() == null) return;
        int floatWidth = floatSize.getWidth() - dp2px(14);
        int floatHeight = floatSize.getHeight() - dp2px(14);
        // A zero size from an early resolution callback would divide by zero, so such sizes are
        // skipped.
        if (videoW <= 0 || videoH <= 0 || floatWidth <= 0 || floatHeight <= 0) return;
        // 计算等比例绘制宽高
        int fw, fh;
        if (videoW >= videoH) {
            float scaleW = (float) floatWidth / videoW;
            fh = (int) (videoH * scaleW);
            if (fh > floatHeight) {
                float scaleH = (float) floatHeight / fh;
                fw = (int) (floatWidth * scaleH);
                fh = floatHeight;
            } else {
                fw = floatWidth;
            }
        } else {
            float scaleH = (float) floatHeight / videoH;
            fw = (int) (videoW * scaleH);
            if (fw > floatWidth) {
                float scaleW = (float) floatWidth / fw;
                fh = (int) (floatHeight * scaleW);
                fw = floatWidth;
            } else {
                fh = floatHeight;
            }
        }
        surfaceForFloat.updateSurfaceSize(fw, fh);
        // 填充屏绘制圆角
        surfaceForFloat.getSurfaceViewRenderer().setClipToOutline(fh >  floatHeight - dp2px(30));
    }

    private void startServiceForRTCBackground() {
        rtcServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                printe("---RTC service connected---");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // Every call makes a new connection and overwrites rtcServiceConn, so
        // stopRTCBackgroundService unbinds only the latest one.
        this.bindService(new Intent(this, RTCEmptyService.class), rtcServiceConn, BIND_AUTO_CREATE);
    }

    private void stopRTCBackgroundService() {
        // The null check and the reset let both onResume and onDestroy call this without unbinding
        // twice.
        if (rtcServiceConn != null) unbindService(rtcServiceConn);
        rtcServiceConn = null;
    }

    private void requestPermission() {
        // Above Android 11 the request goes through requestPermission2. Older versions ask for
        // microphone and camera together.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            requestPermission2();
        } else {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            requestPermission(permissions, z -> onWebRTCPermissionsResult(z));
        }
    }

    private void requestPermission2() {
        String[] permissionList = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT
        };

        requestPermissionEach(permissionList, new PermissionUtils.IPermissionResultEach() {
            // Slots are indexed CAMERA, RECORD_AUDIO, READ_PHONE_STATE, BLUETOOTH_CONNECT, which
            // is not the request order. A null slot means that permission has no answer yet.
            private final Boolean[] granted = {null, null, null, null};

            @Override
            public void onGranted(String permission) {
                printe("---onGranted--- " + permission);
                if (Manifest.permission.CAMERA.equals(permission)) {
                    granted[0] = true;
                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    granted[1] = true;
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    granted[2] = true;
                } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                    granted[3] = true;
                    // Keeps the field in step with the slot. The field starts as true, so it reads
                    // granted until a denial arrives.
                    bluetoothGranted = true;
                }
                checkResult();
            }

            @Override
            public void onDenied(String permission) {
                printe("---onDenied--- " + permission);
                if (Manifest.permission.CAMERA.equals(permission)) {
                    granted[0] = false;
                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    granted[1] = false;
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    granted[2] = false;
                } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                    // 保存此权限的给与情况
                    granted[3] = false;
                    bluetoothGranted = false;
                }
                checkResult();
            }

            @Override
            public void onDeniedWithNeverAsk(String permission) {
                printe("---onDeniedWithNeverAsk--- " + permission);
                if (Manifest.permission.CAMERA.equals(permission)) {
                    granted[0] = false;
                } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    granted[1] = false;
                } else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    granted[2] = false;
                } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permission)) {
                    granted[3] = false;
                    bluetoothGranted = false;
                }
                checkResult();
            }

            // Does nothing until all four slots are answered, so the result is handled once, on
            // the last answer.
            private void checkResult() {
                boolean finished = true;
                for (Boolean b : granted) {
                    if (b == null) {
                        finished = false;
                        break;
                    }
                }

                if (finished) {
                    // 所有权限给与结果都知道了
                    printe("---permissions result--- " + granted[0] + ", " + granted[1] + ", " + granted[2] + ", " + granted[3]);
                    // Yields for example "t,t,ft". There is a comma after the first two flags
                    // only, which is the layout reportDeviceInfo documents, so keep the two in
                    // step.
                    permissionDetail = (granted[0] ? "t," : "f,") + (granted[1] ? "t," : "f,") + (granted[2] ? "t" : "f") + (granted[3] ? "t" : "f");

                    // Only camera and audio decide whether the user may enter. Phone state and
                    // bluetooth never block entry.
                    boolean result = granted[0] && granted[1];
                    onWebRTCPermissionsResult(result);

                    // 另外如果phone state权限打开，则注册phone state监听
                    if (result && granted[2]) {
                        // The phone listener is registered only when the user enters and
                        // READ_PHONE_STATE was granted.
                        registerPhoneStateListener();
                    }
                }
            }
        });
    }

    // 权限给与/拒绝处理：给与则入会，拒绝则提示
    private void onWebRTCPermissionsResult(boolean result) {
        permissionGranted = result;
        if (result) {
            // 权限已给与，直接进入
            StateJoin.videoGranted = true;
            StateJoinAudio.audioGranted = true;

            showLoading();
            init(getCurrentRoomId());
            reportDeviceInfo(true);

            // 是否有上报的用户行为要上报
            if (MainActivity.reportBean != null) {
                // 补充meetId和roomId
                if (startMeetBean != null) {
                    MainActivity.reportBean.meetId = startMeetBean.meetId;
                    MainActivity.reportBean.roomId = startMeetBean.waitRoomId;
                }

                // Sent once and then cleared, so a later permission result does not report the
                // same behaviour again.
                reportToJanus(MainActivity.reportBean);
                // 上报完成
                MainActivity.reportBean = null;
            }
        } else {
            // 权限拒绝，提示重新入会或去授权，关闭提示后退出会议
            reportDeviceInfo(false);

            // Stays true below API 23.
            boolean enableReenter = true;
            // 判断是否仍可再次请求权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   // API >= 23情况下
                boolean audioRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                boolean videoRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                // Re-entry is offered only if the rationale may still be shown for both audio and
                // camera. If either returns false, the user is sent to the settings page instead.
                enableReenter = (audioRationale && videoRationale);
            }

            MeetDialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                    .setTitle(R.string.tip)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Any dismissal exits the meeting, including after the user leaves for
                            // the settings page.
                            muteView.setEnabled(true);

                            // 无论哪个都关闭
                            showLoading();
                            requestExitMeet();
                        }
                    });

            if (enableReenter) {
                // tips re-entry
                dialog.setMessage(R.string.tip_meet_permission_denied_re_entry);
                dialog.setPositiveButton(R.string.confirm, (dialog1, which) -> dialog1.dismiss());

            } else {
                // go grant permission
                dialog.setMessage(R.string.tip_meet_permission_denied_go_grant);
                dialog.setNeutralButton(R.string.cancel, (dialog1, which) -> dialog1.dismiss());
                dialog.setPositiveButton(R.string.tip_float_permission_to_grant, (dialog1, which) -> {
                    // 跳转到权限设置页
                    PermissionUtils.goIntentSetting(getContext());
                    dialog1.dismiss();
                });
            }

            AlertDialog alertDialog = dialog.create();
            // Touching outside does not dismiss the dialog, so the exit always goes through a
            // button.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    // 上报权限给与情况
    private void reportDeviceInfo(boolean granted) {
        DeviceReportBean bean = new DeviceReportBean();
        // Expects startMeetBean to be set; it is read here without a check.
        bean.meetId = startMeetBean.meetId;
        bean.roomId = getCurrentRoomId();
        bean.roomName = startMeetBean.currentInWait ? "waitRoom" : "meetRoom";
        bean.userId = startMeetBean.userId;
        bean.userName = startMeetBean.nickName;
        // permissionDetail is still null if the four results never all arrived. The overall
        // boolean, "true" or "false", is reported then.
        if (permissionDetail != null && permissionDetail.length() > 0) {
            // CAMERA RECORD_AUDIO READ_PHONE_STATE BLUETOOTH_CONNECT
            // t,t,ft => camera,audio,phone granted, bluetooth denied
            bean.info.permission = permissionDetail;

        } else {
            // 兼容处理：permission综合权限给与
            bean.info.permission = granted + "";
        }

        ReportUtils.report(bean);

        // 同时向Janus上报
        reportToJanus(bean);
    }

    // 上报自定义数据tag和json内容，同时向Janus上报
    private void reportLog(String tag, String json) {
        // With no meeting bean the log is dropped, and nothing reaches ReportUtils or Janus.
        if (startMeetBean == null) return;

        LogReportBean bean = new LogReportBean(tag, json);
        bean.meetId = startMeetBean.meetId;
        bean.roomId = getCurrentRoomId();
        bean.roomName = startMeetBean.currentInWait ? "waitRoom" : "meetRoom";
        bean.userId = startMeetBean.userId;
        bean.userName = startMeetBean.nickName;

        ReportUtils.report(bean);

        // 同时向Janus上报
        reportToJanus(bean);
    }

    // 向Janus上报数据
    private void reportToJanus(Object jsonObjContent) {
        // Without a Janus client only the Janus copy is skipped. Callers have already sent to
        // ReportUtils.
        if (janusClient != null) {
            janusClient.sendForReport(jsonObjContent);
        }
    }

    // 设置音量为0.6
    private void optVolume() {
        AudioManagerUtils.setVolume(getContext(), 0, 0.6f);
    }

    // 恢复设置以前状态
    private void restoreOSDState() {
        EcerRTCSurface.setEnableOSD(recordOSDState);
        EcerRTCSurface.setEnableShowMediaInfo(recordOSDMediaState);
    }

    // 弹出会议信息框
    private void onTitleClick() {
        // Closes any open info dialog first, even when no new one can be built, so at most one is
        // shown.
        if (meetInfoDialog != null) {
            meetInfoDialog.dismiss();
        }

        if (startMeetBean == null) return;
        meetInfoDialog = new BottomSheetMeetInfo(this);

        BottomSheetMeetInfo.MeetInfo meetInfo = new BottomSheetMeetInfo.MeetInfo();

        meetInfo.meetId = startMeetBean.meetId;
        meetInfo.userName = startMeetBean.nickName;

        // 填充会议管理员
        if (meetListFragment != null) {
            MeetListBean superAdmin = meetListFragment.getSuperAdmin();
            if (superAdmin != null) {
                meetInfo.managerName = superAdmin.name;
            }
        }

        // 填充信息链接，由基础地址替换得到
        meetInfo.url = Protocol.getBaseUrl().replace("room", "meet") + meetInfo.meetId;

        meetInfoDialog.setMeetInfo(meetInfo);

        meetInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The title stays activated only while the info dialog is open.
                titleView.setActivated(false);
            }
        });

        meetInfoDialog.show();

        titleView.setActivated(true);
    }

    // ---------------------------------标题信息--------------------------------

    private void updateRoomTitle() {
        titleView.setText(R.string.meet_room_title);
        // The leading newline puts the meet id on its own line. The 12dp span (true means dip)
        // covers the whole string.
        SpannableString ss = new SpannableString("\n" + startMeetBean.meetId);
        ss.setSpan(new AbsoluteSizeSpan(12, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.append(ss);

        // 追加显示OSD信息
        if (EcerRTCSurface.isEnableOSD()) {
            titleView.append("\nU:" + startMeetBean.userId);
            titleView.append(", W:" + startMeetBean.waitRoomId);
            titleView.append(", C:" + startMeetBean.chatRoomId);
            titleView.append(startMeetBean.currentInWait ? ", W" : ", C");
            // Shows R when the current ICE server ends with "=tcp" or Janus reports relay type,
            // and A otherwise.
            titleView.append((ICEServerChooseUtils.getCurrentIceServer().endsWith("=tcp") || JanusClient2.isIceRelayType()) ? ", R" : ", A");   // 所选用ICE服务器类型（R-relay，A-auto)
            titleView.append("\nS: " + ICEServerChooseUtils.getCurrentIceServer());

            // 设置title多行
            titleView.setMaxLines(3);
            titleView.setTextSize(10);
        }
    }

    // 设置服务器分析tag
    private static void setInfo(StartMeetBean meetBean) {
        if (meetBean != null) {
            justForServerAnalyse = meetBean.nickName + ANALYSE_SPLIT_TAG + meetBean.meetId + ANALYSE_SPLIT_TAG + meetBean.userId + ANALYSE_SPLIT_TAG;
        } else {
            // With no bean, getAnalyseTag returns only the suffix, such as "SUB".
            justForServerAnalyse = "";
        }
    }

    private static void clearAnalyseTag() {
        // Null is not empty. String concatenation then makes getAnalyseTag return "nullSUB",
        // "nullAUDIO" or "nullVIDEO".
        justForServerAnalyse = null;
    }

    // 获取服务器端处理请求参数
    public static String getAnalyseTag(boolean subscriber, boolean isAudio) {
        if (subscriber) {
            return justForServerAnalyse + ANALYSE_TAG_SUBSCRIBE;
        } else {
            return justForServerAnalyse + (isAudio ? ANALYSE_TAG_AUDIO : ANALYSE_TAG_VIDEO);
        }
    }

    /**
     * toString leaves out meetId, uid and name, so the printed line lacks them while the reported
     * object still carries them.
     */
    private static class SocketInfo {
        public String env = "--";  // 环境及配置
        public String socket = "--";   // 真正使用的Socket

        public String messageHandle = "--";   // Janus消息处理对象
        public String serverUrl = "--";      // server URL
        public String iceServer = "--";

        public long meetId = 0, uid = 0;
        public String name = "";

        @Override
        public String toString() {
            return "SocketInfo{" +
                    "env='" + env + '\'' +
                    ", socket='" + socket + '\'' +
                    ", messageHandle='" + messageHandle + '\'' +
                    ", serverUrl='" + serverUrl + '\'' +
                    ", iceServer='" + iceServer + '\'' +
                    '}';
        }
    }

    // 上报当前socketThread和messageHandle，以便跟踪性能和bug
    private void reportSocketInfo(IEcerMessageHandler messageHandler) {
        IMSocketManager socketManager = IMSocketManager.instance();

        // When there is no IMSocketManager, this plain string is reported in place of a
        // SocketInfo.
        Object socketInfo = "IMSocketManager is null.";
        if (socketManager != null) {
            SocketInfo socketBeanInfo = new SocketInfo();
            socketBeanInfo.env = socketManager.getDev() + ", Config: " + TempConfig.getConfig();

            // 获取真正使用的Socket
            SocketThread msgServerThread = socketManager.getMsgServerThread();
            if (msgServerThread != null) {

                socketBeanInfo.socket = msgServerThread.getClass().getSimpleName();
            }

            // 获取JanusThread对象
            if (msgServerThread instanceof MergeJanusAndIM) {
                socketBeanInfo.serverUrl = ((MergeJanusAndIM) msgServerThread).getServerUrl();
            }
            socketBeanInfo.iceServer = ICEServerChooseUtils.getIceServers().toString();

            // messageHandler must not be null.
            socketBeanInfo.messageHandle = messageHandler.getClass().getSimpleName();

            if (startMeetBean != null) {
                socketBeanInfo.name = startMeetBean.nickName;
                socketBeanInfo.uid = startMeetBean.userId;
                socketBeanInfo.meetId = startMeetBean.meetId;
            }
            socketInfo = socketBeanInfo;
        }
        printe("---Socket info: " + socketInfo);
        ReportUtils.report(socketInfo);
    }

    /**
     * 创建消息处理对象：有MergeJanusAndIM时走IM通道，否则使用WebSocket
     *
     * @return 消息处理对象
     */
    private IEcerMessageHandler createBetterMessageHandler() {
        IEcerMessageHandler messageHandler;

        IMSocketManager socketManager = IMSocketManager.instance();
        if (socketManager != null) {
            SocketThread msgServerThread = socketManager.getMsgServerThread();
            // The IM channel is used only when the message thread is a MergeJanusAndIM. A thread
            // of any other type also falls to WebSocket, even though the log calls it null.
            if (msgServerThread instanceof MergeJanusAndIM) {
                // 有MergeJanusAndIM，使用proto方式
                messageHandler = new MessageHandlerWithIM((MergeJanusAndIM) msgServerThread);

            } else {
                printe("---msgServerThread is null !!! ---");
                // 直接使用WebSocket模式
                messageHandler = new MessageHandlerWebSocket();
            }
        } else {
            printe("---socketManager is null !!! ---");
            messageHandler = new MessageHandlerWebSocket();
        }

        return messageHandler;
    }

    // ----------------------------自动选择视频----------------------------------------

    // 初始化视频画面选择器
    private void initVideoSelector() {
        // Selectors are created only if auto selection is on at this moment. Otherwise both stay
        // null, and every selector helper below does nothing.
        boolean enableSelect = isEnableAutoSelectVideo();
        if (!enableSelect) {
            printe("---auto video select is disable---");
            return;
        }

        // 视频画面选择回调
        VideoSelector.VideoSelectCallback callback = new VideoSelector.VideoSelectCallback() {
            @Override
            public void onVideoSelect(long userId) {
                // The setting is checked again on each callback, so turning it off later stops
                // switching without releasing the selectors.
                if (isEnableAutoSelectVideo()) {
                    printe("---auto video select: " + userId);
                    doVideoSelect(userId);
                }
            }
        };

        // There is one selector for the waiting room and one for the chat room, and they share the
        // callback.
        mWaitVideoSelector = new VideoSelector();
        mChatVideoSelector = new VideoSelector();

        mWaitVideoSelector.setVideoSelectCallback(callback);
        mChatVideoSelector.setVideoSelectCallback(callback);
    }

    private void doVideoSelect(long userId) {
        if (surfaceListContainer == null || largeSurfaceContainer == null) return;

        // Ignores ids of zero or below, and the user's own id.
        if (startMeetBean == null || userId <= 0 || userId == startMeetBean.userId) return;

        EcerRTCSurface largeSurface = getLargeSurface();
        // 此时需要排除当前已经选中的视频
        if (largeSurface != null && largeSurface.getFeedId() == userId) {
            printe("------doVideoSelect, Current selected, ignore----- " + userId);
            return;
        }

        int childCount = surfaceListContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = surfaceListContainer.getChildAt(i);
            if (childAt instanceof EcerRTCSurface) {
                EcerRTCSurface surface = (EcerRTCSurface) childAt;
                // Only the first surface with that feed id is clicked. If none matches, nothing
                // happens.
                if (surface.getFeedId() == userId) {
                    viewPerformClick(childAt);
                    break;
                }
            }
        }
    }

    // safe to perform the wrapper click event
    private void viewPerformClick(View childAt) {
        if (childAt != null) {
            // performClick runs the listener on this thread before returning, so the flag is set
            // exactly while that click is handled. It is not cleared if the listener throws.
            disableReleaseVideoSelector = true;
            // 模拟点击
            childAt.performClick();
            disableReleaseVideoSelector = false;
        }
    }

    // 启用/禁用videoSelector
    private void setVideoSelectorEnable(boolean currentInWait, boolean enable) {
        VideoSelector videoSelector = getVideoSelector(currentInWait);

        if (videoSelector != null) {
            if (enable) {
                videoSelector.onResume();
            } else {
                videoSelector.onPause();
            }

            // 清除状态
            videoSelector.reset();
        }
    }

    // 更新说话状态
    private void updateSpeakeInfo(boolean currentInWait, long userId, boolean isSpeaking) {
        // The user's own speaking never drives selection.
        if (startMeetBean != null && userId == startMeetBean.userId) {
            printe("---updateSpeakeInfo, ignore self---");
            return;
        }

        VideoSelector videoSelector = getVideoSelector(currentInWait);
        if (videoSelector != null) {
            if (isSpeaking) {
                videoSelector.updateSpeak(userId);
            } else {
                videoSelector.updateStopSpeak(userId);
            }
        }
    }

    private VideoSelector getVideoSelector(boolean currentInWait) {
        return currentInWait ? mWaitVideoSelector : mChatVideoSelector;
    }

    // 释放视频选择器
    private void releaseVideoSelector(boolean currentInWait) {
        // disableReleaseVideoSelector is not checked here.
        VideoSelector videoSelector = getVideoSelector(currentInWait);
        if (videoSelector != null) {
            videoSelector.release();
        }

        // 最后销毁对象
        if (currentInWait) {
            // After release the field is nulled, so later calls for that room do nothing, and a
            // released selector is never reused.
            mWaitVideoSelector = null;
        } else {
            mChatVideoSelector = null;
        }
    }

    // 移除对应userId之说话信息
    private void justRemoveSpeakeInfo(boolean currentInWaitRoom, long userId) {
        VideoSelector videoSelector = getVideoSelector(currentInWaitRoom);
        if (videoSelector != null) {
            videoSelector.removeSpeak(userId);
        }
    }

    private boolean isEnableAutoSelectVideo() {
        return TempConfig.isEnableAutoSelectVideo();
    }

    private void init(long startRoomId) {
        updateRoomTitle();

        IEcerMessageHandler messageHandler = createBetterMessageHandler();

        // With no IM-backed handler and the exit flag set, the context is reported and the meeting
        // is left; init returns early, so janusClient stays null and no listener is set.
        if (messageHandler instanceof MessageHandlerWithIM == false && TempConfig.isEnableExitWhenJanusSocketError()) {
            JSONObject result = new JSONObject();
            try {
                result.put("error", "SocketThread is null !!!");
                if (startMeetBean != null) {
                    result.put("name", startMeetBean.nickName);
                    result.put("uid", startMeetBean.userId);
                    result.put("meetId", startMeetBean.meetId);
                    result.put("dispatcher", messageHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ReportUtils.report(result);

            exitMeetActivity(getResources().getString(R.string.str_tip_socket_instance_error), true);
            return;
        }
        //发送一次socket统计信息；
        reportSocketInfo(messageHandler);

        //是否禁止视频
        enableVideo = localUser.role != MeetControlBean.ROLE_NORMAL;
        // Role 0 starts with video disabled, and the mask is refreshed right after enableVideo
        // changes.
        updateNoVideoMask();

        // From here on startMeetBean must be non-null; only the report block above checks it.
        final long userId = startMeetBean.userId;

        ChatFragment.setMyUid(userId);

        janusClient = new JanusClient2(this, userId, Protocol.getRTCUrl(), messageHandler, localUser);

        janusClient.setEnableReconnectWhenICEFailed(TempConfig.isEnableReconnectWhenIceFailed());

        if (baseConfig != null) {
            janusClient.updateMuteOnJoin(baseConfig.offAudio);
        }

        restoreAvState();

        // A new RTCUserInfo with only nickname and role, so the list entry does not share the
        // localUser object.
        RTCUserInfo info = new RTCUserInfo();
        info.nickname = localUser.nickname;
        info.role = localUser.role;
        EcerRTCSurface rtcSurface = janusClient.getWebRTC().createRtcSurfaceForOptList(userId, info);
        // The mock view is the first list entry for self and is marked selected, because self is
        // subscribed by default.
        if (rtcSurface instanceof EcerRTCSurface2) {
            mockLocalView = (EcerRTCSurface2) rtcSurface;
            mockLocalView.setOnClickListener(v -> {
                onSurfaceClick2(v);
            });
            mockLocalView.setConnecting();
            mockLocalView.setSelectedMark(true);
            mockLocalForSurfaceListFirstView(mockLocalView);
            // Stores the mock view's renderer in a static field of PeerConnectionUtils.
            PeerConnectionUtils.justForOptList = mockLocalView.getSurfaceViewRenderer();
        }

        janusClient.getWebRTC().setLocalStreamListener(this::onLocalMediaStreamReady);

        EcerRTCSurface mSurface = janusClient.getLocalSurfaceRender();
        addSurfaceView(mSurface, true);

        if (mSurface instanceof EcerRTCSurface2) {
            realLocalView = (EcerRTCSurface2) mSurface;
        }

        janusClient.setOnRemoteRenderReadyListener(createRenderListener());

        janusClient.setIMStateListener(createMessageDispatcher());

        janusClient.setJanusEventListener(createJanusEventListener());

        // Both outcomes call switchCameraCompleted; on success the real and mock local views
        // mirror only for the front camera.
        janusClient.getWebRTC().setSwitchCameraListener(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                BeautyVideoProcessor.isFrontFacing = isFrontCamera;
                switchCameraCompleted();
                janusClient.setLocalVideoMirror(isFrontCamera);
                if (mockLocalView != null) {
                    mockLocalView.setMirror(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                printe("---onSwitchCameraFailed--- " + errorDescription);
                switchCameraCompleted();
                toast(R.string.op_failed);
            }
        });

        // The switch result is handled on the UI thread; a failed switch rebuilds janus for the
        // current room.
        janusClient.setJanusSwitchRoomListener((isSuccess, description) -> {
            printi("---janus onSwitchCompleted " + isSuccess + " " + description);
            runOnUiThread(() -> {
                if (isRecreating) {
                    isRecreating = false;
                }
                if (!isSuccess) {
                    toast(R.string.meet_connecting);

                    reportLog("err", description);
                    recreateJanus((int) getCurrentRoomId(), true);
                }
                dismissLoading();
            });
        });
        janusClient.setOnSubscribeVideoCompleted(new JanusClient2.OnSubscribeVideoCompleted() {

            @Override
            public void onFirstSubscribe(long feedId) {
                runOnUiThread(() -> {
                    subscribeVideoFeedId = feedId;
                    sendSubscribeInfo2IM(feedId);
                    if (!startMeetBean.isCreator) {
                        showLoading();
                    }
                });
                // Runs after 1000 ms for the creator and 1200 ms for others, then switches the
                // large view to another feed that has video, never self.
                postDelay(() -> {
                    MeetRoomActivity2.this.dismissLoading();
                    if (janusClient != null) {
                        long otherFeedId = _findNextFeedIdWithRule(getAllHasVideoStreamBeanInCurrentRoomWithoutSelf());
                        EcerRTCSurface rtc = janusClient.getWebRTC().getSurfaceRenderByFeedId(otherFeedId);
                        if (rtc != null) {
                            doSubscribeRequest(otherFeedId, rtc.getUserInfo());
                            MeetRoomActivity2.this.updateSurfaceNetTipState(rtc);
                        }
                    }
                }, startMeetBean.isCreator ? 1000 : 1200);
            }

            @Override
            public void onCompleted(boolean isSuccess, long feedId, String description) {
                printi("---janus aonSubscribeCompleted " + isSuccess + " " + description + " feedId: " + feedId);
                dismissLoading();
            }

            // Handles the result of a video subscription request.
            private void handleSubscribeOutcome(boolean isSuccess, long implFeedId, String desc) {
                isSubscribeing = false;
                if (isSuccess) {

                    if (janusClient != null) {
                        // The wanted feed differs from the one janus subscribed: swap the surfaces and subscribe again.
                        if (-1 != subscribeVideoFeedId && subscribeVideoFeedId != implFeedId) {
                            printe("---janus asubscribeVideoFeedId != janusFeedId--- " + subscribeVideoFeedId);
                            post(() -> {
                                if (janusClient != null && -1 != subscribeVideoFeedId) {
                                    EcerRTCSurface oldRemoteRender = janusClient.getWebRTC().findRTCSurfaceByFeedId(implFeedId);
                                    EcerRTCSurface nowMyVideo = janusClient.getWebRTC().findRTCSurfaceByFeedId(subscribeVideoFeedId);
                                    if (oldRemoteRender != null && nowMyVideo != null) {
                                        swapUserInfo(oldRemoteRender, nowMyVideo);
                                        swapOnClick(oldRemoteRender);
                                    }
                                    isSubscribeing = true;
                                    janusClient.subscribeVideo(getCurrentRoomId(), subscribeVideoFeedId);
                                } else {
                                    dismissLoading();
                                }
                            });
                            return;
                        }
                        setSubscribeVideoFeedId(implFeedId);
                        setIMBusy(false);
                        sendSubscribeInfo2IM(implFeedId);
                    }
                } else {
                    if ("428".equals(desc)) {
                        subscribeVideoFeedId = -1;
                        if (mockLocalView != null && isLocalHasVideo()) {
                            viewPerformClick(mockLocalView);
                        }
                    } else if ("424".equals(desc)) {
                        toast(R.string.meet_connecting);
                        recreateJanus((int) getCurrentRoomId(), true);
                    } else {
                        toast(R.string.op_failed);
                        reportLog("err", desc);
                    }
                }
                postDelay(() -> dismissLoading(), 500);
            }


            @Override
            public void onRemoteCreateCompleted() {
                // Only when the large view shows self (feed equal to userId) or nothing (-1); more
                // than one child means at least one entry besides the mock local view.
                if (subscribeVideoFeedId == startMeetBean.userId || -1 == subscribeVideoFeedId) {
                    if (surfaceListContainer.getChildCount() > 1) {
                        if (janusClient != null) {
                            long nextFeedId = findNextFeedId();
                            EcerRTCSurface rtc = janusClient.getWebRTC().findRTCSurfaceByFeedId(nextFeedId);
                            if (rtc != null) {
                                printe("-------Resubscribe remote -------- " + nextFeedId);
                                doSubscribeRequest(nextFeedId, rtc.getUserInfo());
                                MeetRoomActivity2.this.updateSurfaceNetTipState(rtc);
                            }
                        }
                    }
                }
            }

            @Override
            public void forJustAddSurfaceView(EcerRTCSurface add) {
                if (add == null) {
                    return;
                }
                // Views may only be touched on the main thread, so calls from other threads are
                // posted there.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    addSurfaceView(add);
                    makeSureLargeHasVideo();
                    // Self is auto-subscribed only while isSubscribeSelf holds, video is allowed
                    // and the stop-video button is not activated.
                    boolean autoSubscribeMySelf = enableVideo && !stopVideoView.isActivated();//是否自动订阅自己的视频...
                    if (isSubscribeSelf && autoSubscribeMySelf) {
                        viewPerformClick(add);
                    }
                } else {
                    post(() -> {
                        addSurfaceView(add);
                        makeSureLargeHasVideo();
                        boolean autoSubscribeMySelf = enableVideo && !stopVideoView.isActivated();//是否自动订阅自己的视频...
                        if (isSubscribeSelf && autoSubscribeMySelf) {
                            viewPerformClick(add);
                        }
                    });
                }
            }

            @Override
            public void forJustHoldRealLargeSurface(EcerRTCSurface2 holdMe) {
                // Only the first surface offered is kept as the large remote surface; later ones
                // are ignored.
                if (holdMe != null && largeSurfaceForRemote == null) {
                    holdLargeRealSurface(holdMe);
                }
            }
        });

        // Observer counts can arrive off the UI thread and are posted there.
        janusClient.setOnObserverChanged((observerCount, description) -> {
            post(() -> onSubscribeLocalVideoCountChanged(observerCount));
        });

        janusClient.setAudioTestRoomSwitchListener(new JanusClient2.AudioTestRoomSwitchListener() {
            @Override
            public void onAudioTestRoomSwitchCompleted(boolean isSuccess) {
                printe("------onAudioTestRoomSwitchCompleted------- " + isSuccess);
                if (isSuccess) {
                    // After a successful switch the AV state is reapplied 100 ms later, but not
                    // while an audio test is running; a failed switch triggers a refresh.
                    if (!isAudioTesting()) {
                        postDelay(new Runnable() {
                            @Override
                            public void run() {
                                updateAVStateWhenSwitchRoom();
                            }
                        }, 100);
                    }
                } else {
                    doRefreshCMD(null);
                }
            }
        });

        // Started last, so every listener is in place before any callback can fire.
        janusClient.start(buildRoomInfoBean(startRoomId));
    }

    /**
     * Only detaches the large and float renderers; largeVideoTrack itself stays referenced.
     */
    private void releaseLargeVideoTrack() {
        if (largeVideoTrack != null) {
            if (largeSurfaceVideoRednderer != null) {
                largeVideoTrack.removeSink(largeSurfaceVideoRednderer);
            }
            if (floatRenderer != null) {
                largeVideoTrack.removeSink(floatRenderer);
            }
        }
    }

    /**
     * 真正订阅视频
     */
    private void doSubscribeRequest(long feedId, RTCUserInfo info) {
        printi("----------janus: current subscribeVideoFeedId " + subscribeVideoFeedId + " wantFeedId: " + feedId);

        // Without a large remote surface nothing changes, not even isSubscribeing or
        // subscribeVideoFeedId.
        if (largeSurfaceForRemote != null) {
            isSubscribeing = true;
            largeSurfaceForRemote.setConnected();
            largeSurfaceForRemote.setRTCUserInfo(info);
            largeSurfaceForRemote.setFeedId(feedId);
            updateFloatName(info);
            int childCount = surfaceListContainer.getChildCount();
            SurfaceViewRenderer oldSub = largeSurfaceVideoRednderer;
            SurfaceViewRenderer oldFloat = floatRenderer;
            // Every list track first loses both old sinks, so after the loop the large and float
            // renderers show only the track whose surface carries the wanted feedId.
            for (int i = 0; i < childCount; i++) {
                View child = surfaceListContainer.getChildAt(i);
                if (child instanceof EcerRTCSurface) {
                    Object video = child.getTag(R.id.just_for_hold_video_track);
                    boolean isVideoTrack = video instanceof VideoTrack;
                    if (isVideoTrack) {
                        if (oldSub != null) {
                            VideoTrack oldTrack = (VideoTrack) video;
                            oldTrack.removeSink(oldSub);
                        }
                        if (oldFloat != null) {
                            VideoTrack otherTrack = (VideoTrack) video;
                            otherTrack.removeSink(oldFloat);
                        }
                    }
                    long renderFeedId = ((EcerRTCSurface) child).getFeedId();
                    if (renderFeedId == feedId && isVideoTrack) {
                        if (oldSub != null) {
                            VideoTrack oldTrack = (VideoTrack) video;
                            oldTrack.removeSink(oldSub);
                        }
                        if (oldFloat != null) {
                            VideoTrack otherTrack = (VideoTrack) video;
                            otherTrack.removeSink(oldFloat);
                        }
                        largeVideoTrack = (VideoTrack) video;
                        largeSurfaceVideoRednderer = largeSurfaceForRemote.getSurfaceViewRenderer();
                        largeSurfaceForRemote.setVideoTrack(largeVideoTrack, true);
                        largeVideoTrack.addSink(largeSurfaceVideoRednderer);
                        // The float window gets the same track when it exists; if none exists and
                        // the activity is paused, the float picture is shown instead.
                        if (surfaceForFloat != null) {
                            floatRenderer = surfaceForFloat.getSurfaceViewRenderer();
                            largeVideoTrack.addSink(floatRenderer);
                        } else if (isPaused) {
                            showFloatPicture(true);
                        }
                    }
                }
            }
            setSubscribeVideoFeedId(feedId);
        }
    }

    private void sendSubscribeInfo2IM(long feedId) {
        if (meetListFragment == null) {
            return;
        }
        meetListFragment.getMyselfBean();
    }

    /**
     * The mock local view is mirrored like a local preview; the collapse button is refreshed
     * because the list changed.
     */
    private void mockLocalForSurfaceListFirstView(EcerRTCSurface2 add) {
        if (add == null) {
            return;
        }
        add.setMirror(true);
        add.setSurfaceShow(true);
        add.ignoreUnsubscribeMask();
        addSurfaceView(add, false);
        updateCollapseButtonVisibility();
    }

    private void showLocalInLarge(boolean show) {
        setEcerRtcSurfaceVisibility(realLocalView, show);
    }

    private void showRemoteInLarge(boolean show) {
        setEcerRtcSurfaceVisibility(largeSurfaceForRemote, show);
    }

    private void janusSwitchRoom(int roomId) {
        hideAtView(0);
        updateRoomTitle();
        updateNoVideoMask();

        if (janusClient != null) {
            EcerRTCSurface rtcSurface = janusClient.getLocalSurfaceRender();
            addSurfaceView(rtcSurface, true);//往容器中添加SurfaceView.
            mockLocalForSurfaceListFirstView(mockLocalView);
            if (mockLocalView != null) {
                mockLocalView.setSelectedMark(true);
            }

            // Joins muted when the mute button is disabled or activated.
            boolean muteMe = !muteView.isEnabled() || muteView.isActivated();
            janusClient.switchRoom(roomId, muteMe);
            // After a switch the large area shows self again, and the remote large surface is
            // hidden.
            isSubscribeSelf = true;
            showLocalInLarge(true);
            showRemoteInLarge(false);
            if (rtcSurface != null) {
                ViewGroup.LayoutParams layoutParams = rtcSurface.getLayoutParams();
                if (layoutParams != null) {
                    if (largeSurfaceContainer != null) {
                        // Sizes the local surface to the container's current size; before layout
                        // both values are 0.
                        layoutParams.width = largeSurfaceContainer.getWidth();
                        layoutParams.height = largeSurfaceContainer.getHeight();
                        rtcSurface.setLayoutParams(layoutParams);
                        rtcSurface.centerInsideSurface();
                    }
                }
            }
            // Self is the default subscription; -1 means nothing is subscribed when video is off
            // or stopped.
            subscribeVideoFeedId = startMeetBean.userId;
            if (!enableVideo || stopVideoView.isActivated()) {
                subscribeVideoFeedId = -1;
                setEcerRtcSurfaceVisibility(mockLocalView, false);
                collapseExpandBtn.setVisibility(View.GONE);
            }
            makeSureLargeHasVideo();
            janusClient.resubscribeRemoteVideo(subscribeVideoFeedId);
        } else {
            toast(R.string.op_failed);
        }
    }

    /**
     * Bitrate is in bits per second, 256000 = 256 kbit/s, with at most 20 members and vp8 video.
     */
    private RoomInfoBean buildRoomInfoBean(long roomId) {
        RoomInfoBean bean = new RoomInfoBean();
        bean.meetId = startMeetBean.meetId;
        bean.roomId = roomId;
        bean.isCreator = startMeetBean.isCreator;
        bean.roomName = "Ecer ChatRoom";
        bean.display = localUser.nickname;
        bean.bitrate = 256000;
        bean.memberLimit = RoomInfoBean.MEMBER_LIMIT;
        bean.userId = startMeetBean.userId;
        bean.codec = "vp8";
        // the other room of the wait room / chat room pair
        bean.otherInfo = startMeetBean.waitRoomId == roomId ? startMeetBean.chatRoomId : startMeetBean.waitRoomId;
        // The static audioTestRoomId is parsed on every build; a value that is not a valid long
        // leaves otherInfo2 at 0 instead of stopping the join.
        try {
            bean.otherInfo2 = Long.parseLong(audioTestRoomId);
        } catch (Exception e) {
            bean.otherInfo2 = 0;
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Acts only when audio is banned: clears bit 0 of avState and the value-4 bit of banLevel, so
     * banLevel 6 becomes 2.
     */
    private void enableAudio() {
        // meetListFragment must be set before this runs; only sendSubscribeInfo2IM checks it for
        // null.
        MeetListBean myBean = meetListFragment.getMyselfBean();
        if (myBean != null) {

            boolean isAudioBan = MeetListBean.isForbidAudio(myBean.banLevel);//是否被限制了音频；
            if (isAudioBan) {
                enableAudio = true;  // 设置为开启音频（解除禁音）
                mute(muteView);
                myBean.avState &= ~MeetListBean.PB_HAS_AUDIO;
                myBean.banLevel &= ~MeetListBean.PB_FORBID_AUDIO;
                myBean.hasAudio = false;
                myBean.enableAudio = true;
                forbidAudio(false);
                meetListFragment.forceRefresh();
            }
        }
    }

    private void disableAudio() {
        disableAudio(false);
    }

    /** 关闭本地音频；send2other 为 false 时同时禁止本地音频 */
    private void disableAudio(boolean send2other) {
        // The local mute runs first. When there is no own list entry, that mute is the only
        // effect.
        enableAudio = true;
        mute(muteView);
        MeetListBean listBean = meetListFragment.getMyselfBean();
        if (listBean != null) {
            listBean.avState &= ~MeetListBean.PB_HAS_AUDIO;
            listBean.hasAudio = false;
            if (!send2other) {
                // Ban bit 4 is set only for local-only disabling.
                listBean.banLevel |= MeetListBean.PB_FORBID_AUDIO;
                listBean.enableAudio = false;
                forbidAudio(true);
            }
            meetListFragment.forceRefresh();
        }
    }

    private void onLocalMediaStreamReady(int avState) {
        onLocalMediaStreamReady2(avState);
    }

    /** 通知 Janus 本地已就绪 */
    private void notifyJanusLocalReady() {
        if (janusClient != null) {
            janusClient.setLocalReady();
        }
    }

    /**
     * avState bit 1 is audio and bit 2 is video. Later steps override earlier ones, so the
     * member-count block at the end has the final say.
     */
    private void applyLocalReadyAvState() {
        int avState = 0, banLevel = 24;
        MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
        // In the waiting room avState is 1 and banLevel is 26, which is 24 | 2.
        if (startMeetBean.currentInWait) {
            enableAudio = false;
            enableVideo = true;
            avState = 1;
            banLevel = 26;
        } else {
            // With no fragment or fewer than 4 members, both bits are set (3).
            if (meetListFragment == null || meetListFragment.getMemberCount(false) < 4) {
                enableAudio = false;
                enableVideo = false;
                avState = 3;
            }
        }
        if (baseConfig != null) {
            // Here enableAudio true always goes with the audio bit cleared.
            enableAudio = baseConfig.disableAudio || baseConfig.offAudio;
            if (enableAudio) {
                avState &= ~MeetListBean.PB_HAS_AUDIO;
            } else {
                avState |= MeetListBean.PB_HAS_AUDIO;
            }
            if (baseConfig.disableAudio) {
                banLevel |= MeetListBean.PB_FORBID_AUDIO;
            }
        }
        if (isFirstLocalReady) {
            isFirstLocalReady = false;
            if (startMeetBean.muteJoin) {
                enableAudio = true;
                avState &= ~MeetListBean.PB_HAS_AUDIO;
            }
        }
        if (!startMeetBean.currentInWait && meetListFragment != null) {
            int currentCount = meetListFragment.getMemberCount(false);
            // Exactly 4 members clears the video bit and adds bit 2 to banLevel. More than 4
            // resets avState to 0 and banLevel to 30 (24 | 4 | 2), discarding the config and
            // muteJoin results.
            if (currentCount == 4) {
                avState &= ~MeetListBean.PB_HAS_VIDEO;
                banLevel |= MeetListBean.PB_FORBID_VIDEO;
                enableVideo = true;
            } else {
                if (currentCount > 4) {
                    enableAudio = true;
                    enableVideo = true;
                    avState = 0;
                    banLevel = 30;
                }
            }
        }
        // The buttons are updated only after the flags are final.
        mute(muteView);
        stopVideo(stopVideoView);
        requestChangeMyselfAVState(avState, banLevel);
    }

    private void applyLocalReadyAvStateForSwitch() {
        int avState = 0, banLevel = 24;
        MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
        if (baseConfig != null) {
            boolean off = baseConfig.disableAudio || baseConfig.offAudio;
            enableAudio = off;
            enableVideo = false;
            // With off true avState becomes 2, and with off false it becomes 3.
            avState = (off ? 0 : 1) | 2;
            if (baseConfig.disableAudio) {
                banLevel |= MeetListBean.PB_FORBID_AUDIO;
            }
        } else {
            enableAudio = false;
            enableVideo = false;
            avState = 3;
        }

        if (!startMeetBean.currentInWait && meetListFragment != null) {
            int currentCount = meetListFragment.getMemberCount(false);
            if (currentCount == 4) {
                avState &= ~MeetListBean.PB_HAS_VIDEO;
                enableVideo = true;
            } else if (currentCount > 4) {
                enableAudio = true;
                enableVideo = true;
                avState = 0;
            }
        }
        mute(muteView);
        stopVideo(stopVideoView);
        if (isVideoCountLimit()) {
            avState &= ~MeetListBean.PB_HAS_VIDEO;
        }
        requestChangeMyselfAVState(avState, banLevel);
    }

    private void onLocalMediaStreamReady2(int avState) {
        // Only a ready stream with the video bit (2) set goes on. Audio-only readiness returns
        // here, so Janus is never told the local side is ready.
        if ((avState & MeetListBean.PB_HAS_VIDEO) == 0) return;
        printe("------------janus LOCAL video ready---------");
        if (janusClient != null) {
            // The 300 ms delay lets the join-state work below be posted first. janusClient is
            // checked again inside because it can become null during the delay.
            postDelay(() -> {
                hasShowAudioLossTip = false;
                if (janusClient != null) {
                    janusClient.setLocalReady();
                }
            }, 300);
        }
        updateAVStateWhenJoinRoom();
        // The refresh dialog is dismissed only while a refresh is running, but both refresh fields
        // are reset on every call.
        postDelay(() -> {
            dismissLoading();
            if (isRefreshExecuting) {
                if (tipRefreshDialog != null) {
                    tipRefreshDialog.dismiss();
                }
            }
            tipRefreshDialog = null;
            isRefreshExecuting = false;
        }, 100);
        isRecreating = false;
        postDelay(() -> playWaitVideo(MeetListFragment.playWaitVideo), 0);
    }

    // 进房后按角色与房间配置同步本地音视频状态
    private void updateAVStateWhenJoinRoom() {
        // Role 0 is posted at once and roles 1 to 3 after 80 ms. Any other role gets no state
        // update.
        if (localUser.role == MeetControlBean.ROLE_NORMAL) {
            postDelay(() -> {
                showLoading();
                int avState = 0, banLevel = 24;
                MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                        ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    enableAudio = off;
                    avState = (off ? 0 : 1);
                    if (baseConfig.disableAudio) {
                        banLevel |= MeetListBean.PB_FORBID_AUDIO;
                    }
                    // A held avState replaces the computed one and is used only once. offAudio
                    // still clears its audio bit.
                    if (avStateHolder != null) {
                        avState = avStateHolder;
                        avStateHolder = null;
                        if (off) avState &= ~MeetListBean.PB_HAS_AUDIO;
                    }
                } else {
                    avState = 1;
                }
                // 1：附加禁止音频；2：关闭音频
                Integer integer = audioState.get(startMeetBean.meetId);
                if (integer != null) {
                    if (1 == integer) {
                        banLevel = 28;
                    } else if (2 == integer) {
                        avState &= ~MeetListBean.PB_HAS_AUDIO;
                    }
                }
                // muteJoin is applied only on the first local ready. The flag is shared with
                // applyLocalReadyAvState, so whichever of the two runs first consumes it.
                if (isFirstLocalReady) {
                    isFirstLocalReady = false;
                    if (startMeetBean.muteJoin) {
                        enableAudio = true;
                        avState &= ~MeetListBean.PB_HAS_AUDIO;
                    }
                }
                boolean delayShowButtonState = false;
                // A held banLevel is used once. It also delays the final request by 1000 ms and
                // asks it to delay the button state.
                if (banLevelHolder != null) {
                    delayShowButtonState = true;
                    banLevel = banLevelHolder;
                    banLevelHolder = null;
                    muteView.setEnabled(!MeetListBean.isForbidAudio(banLevel));
                    stopVideoView.setEnabled(!MeetListBean.isForbidVideo(banLevel));
                } else {
                    muteView.setEnabled(true);
                    stopVideoView.setEnabled(true);
                }
                updateJustTipAVView(true, muteView);
                updateJustTipAVView(false, stopVideoView);
                mute(muteView);
                stopVideo(stopVideoView);
                // The list entry is synced before the request is sent, so the list shows the new
                // state at once.
                syncMeetListMyselfStateWhenReady(avState, banLevel);
                int finalAvState = avState;
                int finalBanLevel = banLevel;
                boolean finalDelayShowButtonState = delayShowButtonState;
                postDelay(() -> {
                    // The list entry is marked as having video even when finalAvState lacks bit 2.
                    MeetListBean listBean = meetListFragment.getMeetListBean(startMeetBean.userId);
                    if (listBean != null) {
                        listBean.avState |= MeetListBean.PB_HAS_VIDEO;
                        listBean.hasVideo = true;
                    }
                    requestChangeMyselfAVState(finalAvState, finalBanLevel,
                            true, finalDelayShowButtonState);
                    // The first-enter mask is hidden 600 ms after the request.
                    postDelay(() -> viewMaskForFirstEnter.setVisibility(View.GONE), 600);
                }, delayShowButtonState ? 1000 : 0);
            }, 0);
            return;
        }
        if (localUser.role == MeetControlBean.ROLE_CREATOR
                || localUser.role == MeetControlBean.ROLE_ADMIN
                || localUser.role == MeetControlBean.ROLE_SUPER_ADMIN) {
            postDelay(() -> {
                int avState = 0, banLevel = 24;
                MeetRoomActivity.BaseConfig baseConfig = meetListFragment != null
                        ? meetListFragment.getBaseConfigAfterSwitchRoom() : null;
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    enableAudio = off;
                    enableVideo = false;
                    showLoading();
                    // With off false this gives 1 | 2 = 3, and the next line clears bit 2, leaving
                    // 1. Only the audio bit can survive.
                    avState = (off ? 0 : 1) | 2;
                    avState &= ~MeetListBean.PB_HAS_VIDEO;
                    if (baseConfig.disableAudio) {
                        banLevel |= MeetListBean.PB_FORBID_AUDIO;
                    }
                    if (avStateHolder != null) {
                        avState = avStateHolder;
                        avStateHolder = null;
                        if (off) avState &= ~MeetListBean.PB_HAS_AUDIO;
                    }
                } else {
                    enableAudio = false;
                    enableVideo = false;
                    showLoading();
                    avState = 1;
                    if (avStateHolder != null) {
                        avState = avStateHolder;
                        avStateHolder = null;
                    }
                }
                if (isFirstLocalReady) {
                    isFirstLocalReady = false;
                    if (startMeetBean.muteJoin) {
                        enableAudio = true;
                        avState &= ~MeetListBean.PB_HAS_AUDIO;
                    }
                }
                boolean delayShowButtonState = false;
                if (banLevelHolder != null) {
                    delayShowButtonState = true;
                    banLevel = banLevelHolder;
                    banLevelHolder = null;
                    muteView.setEnabled(!MeetListBean.isForbidAudio(banLevel));
                    stopVideoView.setEnabled(!MeetListBean.isForbidVideo(banLevel));
                } else {
                    muteView.setEnabled(true);
                    stopVideoView.setEnabled(true);
                }
                updateJustTipAVView(true, muteView);
                updateJustTipAVView(false, stopVideoView);
                mute(muteView);
                stopVideo(stopVideoView);
                // The video-count limit is checked last, so it clears the video bit after every
                // other rule has run.
                if (isVideoCountLimit()) {
                    avState &= ~MeetListBean.PB_HAS_VIDEO;
                }
                syncMeetListMyselfStateWhenReady(avState, banLevel);
                int finalAvState = avState;
                int finalBanLevel = banLevel;
                boolean finalDelayShowButtonState = delayShowButtonState;
                postDelay(() -> {
                    MeetListBean listBean = meetListFragment.getMeetListBean(startMeetBean.userId);
                    if (listBean != null) {
                        listBean.avState |= MeetListBean.PB_HAS_VIDEO;
                        listBean.hasVideo = true;
                    }
                    requestChangeMyselfAVState(finalAvState, finalBanLevel,
                            true, finalDelayShowButtonState);
                    postDelay(() -> viewMaskForFirstEnter.setVisibility(View.GONE), 600);
                }, delayShowButtonState ? 1000 : 0);
            }, 80);
        }
    }

    /**
     * This does nothing without a fragment or an own entry. The four flags are derived from the
     * same bits that were just stored.
     */
    private void syncMeetListMyselfStateWhenReady(int avState, int banLevel) {
        if (meetListFragment == null) {
            return;
        }
        MeetListBean listBean = meetListFragment.getMyselfBean();
        if (listBean == null) {
            return;
        }
        listBean.avState = avState;
        listBean.banLevel = banLevel;
        listBean.hasAudio = MeetListBean.hasAudio(avState);
        listBean.hasVideo = MeetListBean.hasVideo(avState);
        listBean.enableAudio = !MeetListBean.isForbidAudio(banLevel);
        listBean.enableVideo = !MeetListBean.isForbidVideo(banLevel);
    }

    /**
     * This starts from the current list entry rather than from defaults. For example, hasAudio
     * true and hasVideo false give 1. Nothing is sent when the entry or the config is missing.
     */
    private void updateAVStateWhenSwitchRoom() {
        if (localUser.role == MeetControlBean.ROLE_NORMAL) {
            postDelay(() -> {
                int avState = 0, banLevel = 24;
                MeetListBean listBean = null;
                MeetRoomActivity.BaseConfig baseConfig = null;
                if (meetListFragment != null) {
                    listBean = meetListFragment.getMyselfBean();
                    if (listBean == null) return;
                    avState += listBean.hasAudio ? 1 : 0;
                    avState += listBean.hasVideo ? 2 : 0;
                    banLevel = listBean.banLevel;
                    baseConfig = meetListFragment.getBaseConfigAfterSwitchRoom();
                }
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    // A disabled audio config forces the off path as well as setting ban bit 4.
                    if (baseConfig.disableAudio) {
                        banLevel |= MeetListBean.PB_FORBID_AUDIO;
                        off = true;
                    }
                    enableAudio = off;
                    if (off) avState &= ~MeetListBean.PB_HAS_AUDIO;
                    // enableAudio ends up true whenever the audio bit is cleared.
                    if (!MeetListBean.hasAudio(avState)) enableAudio = true;
                    mute(muteView);
                    syncMeetListMyselfStateWhenReady(avState, banLevel);
                    requestChangeMyselfAVState(avState, banLevel, true, true);
                }
            }, 0);
            return;
        }
        if (localUser.role == MeetControlBean.ROLE_CREATOR
                || localUser.role == MeetControlBean.ROLE_ADMIN
                || localUser.role == MeetControlBean.ROLE_SUPER_ADMIN) {
            postDelay(() -> {
                int avState = 0, banLevel = 24;
                MeetListBean listBean = null;
                MeetRoomActivity.BaseConfig baseConfig = null;
                if (meetListFragment != null) {
                    listBean = meetListFragment.getMyselfBean();
                    if (listBean == null) return;
                    avState += listBean.hasAudio ? 1 : 0;
                    avState += listBean.hasVideo ? 2 : 0;
                    banLevel = listBean.banLevel;
                    baseConfig = meetListFragment.getBaseConfigAfterSwitchRoom();
                }
                if (baseConfig != null) {
                    boolean off = baseConfig.offAudio;
                    if (baseConfig.disableAudio) {
                        banLevel |= MeetListBean.PB_FORBID_AUDIO;
                        off = true;
                    }
                    enableAudio = off;
                    if (off) avState &= ~MeetListBean.PB_HAS_AUDIO;
                    if (!MeetListBean.hasAudio(avState)) enableAudio = true;
                    mute(muteView);
                    syncMeetListMyselfStateWhenReady(avState, banLevel);
                    requestChangeMyselfAVState(avState, banLevel, true, true);
                }
            }, 80);
        }
    }

    private JanusClient.PeerConnectStatsObserver createPeerConnectStateObserver() {
        return new JanusClient.PeerConnectStatsObserver() {
            @Override
            public void onPeerConnectStateChanged(long originFeedId, PeerConnectionState state) {
                // Events are ignored once the client is gone. The raw feed id is converted before
                // any lookup.
                if (janusClient == null) return;
                long feedId = janusClient.convert2FeedId(originFeedId);
                if (EcerRTCSurface.isEnableOSD()) {
                    if (meetListFragment != null) {
                        // While the list is hidden, the audio state comes from the list entry's
                        // banLevel and avState.
                        if (meetListFragment.isHiddenState()) {
                            MeetListBean listBean = meetListFragment.getMeetListBean(feedId);
                            if (listBean != null) {
                                state.setAudioStateFromJanus(listBean.banLevel, listBean.avState);
                            }
                        }
                    }
                    EcerRTCSurface render = janusClient.
                            getWebRTC().getSurfaceRenderByFeedId(feedId);
                    if (render != null) {
                        render.updatePeerConnectionState(state);
                    }
                }
            }

            @Override
            public int getIntervalMs() {
                // Observer interval in milliseconds.
                return 500;
            }
        };
    }

    private void updateMeetList(long originFeedId, PeerConnectionState state) {
        if (meetListFragment != null) {
            meetListFragment.updateAudioLevel(originFeedId, state);
        }
    }


    // 创建Janus自定义事件监听器
    private JanusClient.JanusEventListener createJanusEventListener() {
        return (eventName, eventData) -> {
            if ("stateMachine".equals(eventName)) {
                //音视频通话（会议类型）
                if (!disableToast) {
                    dismissLoading();
                }
                // A null payload, or any payload without StateCreateAudioRoom, counts as a failure
                // and is reported. Loading is dismissed only when disableToast is false.
                if (eventData == null || !eventData.contains("StateCreateAudioRoom")) {
                    toast(R.string.op_failed);
                    reportLog("err", "stateMachine: " + eventData);
                }
                return;
            }

            if ("netQuality".equals(eventName)) {
                try {
                    if (meetListFragment != null && (eventData instanceof String)) {
                        JSONArray array = new JSONArray(eventData);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            // Entries without a positive id are skipped. A missing link value
                            // reads as 0, which gives level 0.
                            long id = obj.optLong("id", -1);
                            if (id > 0) {
                                long netQuality = obj.optLong("link", 0);
                                int level = 0;
                                // Link quality maps to a level from 0 to 5 in steps of ten. For
                                // example, 85 gives 4, 55 gives 1, and anything under 50 gives 0.
                                // Levels 0 and 1 count as bad network.
                                if (netQuality >= 90) {
                                    level = 5;
                                } else if (netQuality >= 80) {
                                    level = 4;
                                } else if (netQuality >= 70) {
                                    level = 3;
                                } else if (netQuality >= 60) {
                                    level = 2;
                                } else if (netQuality >= 50) {
                                    level = 1;
                                }

                                boolean badNet = level < 2;

                                printi("---net quality: " + netQuality + " feedId: " + id);
                                meetListFragment.updateNetLevel(id, level, true);
                                EcerRTCSurface surface = janusClient.getWebRTC().getSurfaceRenderByFeedId(id);
                                if (surface != null) {
                                    surface.showNetTip(badNet);
                                }

                                // The enlarged view renders the same feed separately, so it gets
                                // the same tip while it shows this id.
                                EcerRTCSurface2 fullRenderSurface = largeSurfaceForRemote;
                                if (fullRenderSurface != null && fullRenderSurface.getFeedId() == id) {
                                    fullRenderSurface.showNetTip(badNet);
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            if ("talking".equalsIgnoreCase(eventName) ||
                    "stopped-talking".equalsIgnoreCase(eventName)) {

                // The feed id is the second "_"-separated part, e.g. "x_1234" gives 1234. Payloads
                // with fewer parts are ignored, and a non-numeric id is caught below.
                String[] states = eventData.split("_");
                if (states.length >= 2) {
                    try {
                        long feedId = Long.parseLong(states[1]);
                        boolean isTalking = "talking".equalsIgnoreCase(eventName);

                        if (meetListFragment != null) {
                            meetListFragment.updateTalkState(feedId, isTalking);
                            MeetListBean meetListBean = meetListFragment.getMeetListBean(feedId);
                            if (isEnableAutoSelectVideo() && meetListBean != null) {
                                printe("------Speak state changed, id: " + feedId +
                                        ", name: " + meetListBean.name + ", state: " + eventName);
                                // Applied on the main thread. Starting to talk updates speaker
                                // info only when the member has both audio and video, while
                                // stopping always updates it.
                                post(()->{
                                    if (isTalking) {
                                        if (meetListBean.hasAudio && meetListBean.hasVideo) {
                                            updateSpeakeInfo(meetListBean.isWait(), feedId, true);
                                        }
                                    } else {
                                        updateSpeakeInfo(meetListBean.isWait(), feedId, false);
                                    }
                                });

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if ("avStateNotify".equals(eventName) || "switchRoomAudio".equals(eventName)) {//音频配置改变通知
                post(()->{
                    printe("------avStateNotify: " + eventData);
                    updateAudioStateFromJanus(eventData);
                });
                return;
            }

            if ("webCloseVideo".equals(eventName) || "appCloseVideo".equals(eventName) ||
                    "avList".equals(eventName) || "switchRoomVideo".equals(eventName)) {//视频配置改变通知
                printe("------closeVideo: " + eventName + " " + eventData);
                runOnUiThread(() -> {
                    if ("switchRoomVideo".equals(eventName)) {
                        try {
                            JSONObject jsonObject = new JSONObject(eventData);
                            // switchRoomVideo通知可能带有publishers列表
                            if (jsonObject.has("publishers")) {
                                JanusRoomBean bean = new Gson().fromJson(jsonObject.toString(), JanusRoomBean.class);
                                // Only a list of three or more publishers can reach the limit, and
                                // the flag is true only when at least three carry valid video. For
                                // example, five publishers with two having video gives false.
                                if (bean.publishers != null && bean.publishers.size() >= 3) {
                                    int count = 0;
                                    for (JanusPublisherBean publisher : bean.publishers) {
                                        if (publisher.hasValidVideo()) {
                                            count++;
                                        }
                                    }
                                    hasPublisherReachLimit = count >= 3;
                                } else {
                                    hasPublisherReachLimit = false;
                                }

                                if (hasPublisherReachLimit) {
                                    // The flag is cleared right after it is read, so each
                                    // switchRoomVideo notification triggers at most one
                                    // makeSureVideoCountInLimit call.
                                    hasPublisherReachLimit = false;
                                    makeSureVideoCountInLimit(500);

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs for every video notification, including switchRoomVideo after the limit
                    // check above.
                    updateVideoStateFromJanus(eventData);
                });
                return;
            }
            //其他视频配置
            if ("otherVideoCase".equals(eventName)) {
                runOnUiThread(() -> {
                    try {
                        JSONObject jsonObject=new JSONObject(eventData);
                        long id  = jsonObject.optLong("configured");
                        _updateMeeterFromJanusJson(id, jsonObject);
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                });
            } else {
                if ("tipAudioLoss".equals(eventName)) {//音频丢失
                    // Only the first audio loss schedules a check, 10 * 1000 = 10000 ms later.
                    // Further tipAudioLoss events are dropped while the flag stays set.
                    if (hasShowAudioLossTip) {
                        return;
                    }
                    hasShowAudioLossTip = true;
                    printe("------------delay check audio state----------");
                    postDelay(delayCheckAudioState, 10 * 1000);
                    return;
                }

                if ("reconnect".equals(eventName)) {
                    printe("---Reconnect command from janus---");
                    toast(R.string.meet_connecting);
                    // Drops the IM message server connection and returns before the payload
                    // switch.
                    IMSocketManager.instance().disconnectMsgServer();
                    return;
                }
            }

            // This switch is reached by every event that did not return earlier, including talking
            // and stopped-talking, which have no return. It matches on the payload, not the event
            // name, so eventData must be non-null here.
            switch (eventData.toLowerCase()) {
                // ICE 协商失败，重新创建JANUS
                case "ice failed":
                    reportLog("err","ICE failed");
                    //Check type, if is RELAY, exit, otherwise reset type
                    if (JanusClient.isIceRelayType()) {
                        exitMeetActivity(eventData, true);
                    } else {
                        toast(R.string.tip_ice_failed_to_retry);
                        JanusClient.setIceTransportsType(PeerConnection.IceTransportsType.RELAY);
                        // On the first ICE failure without RELAY, the transport is forced to RELAY
                        // and Janus is rebuilt in the room the user is in now: the wait room while
                        // currentInWait is set, otherwise the chat room. The id is narrowed from
                        // long to int. A later failure while still on RELAY exits the meeting
                        // instead of retrying.
                        recreateJanus((int)(startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId),true);
                    }
                    break;
            }
        };
    }

    // 更新通话中所有人麦克风相关信息
    private void updateAudioStateFromJanus(String json) {
        if (json != null && json.length() > 0){
            try{
                JSONObject jsonObject = new JSONObject(json);
                String bridge = jsonObject.optString("audiobridge");
                // Only payloads with a non-empty audiobridge value other than "link" carry
                // participant state.
                if (bridge == null || bridge.length() <= 0){
                    return;
                }
                if ("link".equals(bridge)){
                    return;
                }
                JSONArray array = jsonObject.optJSONArray("participants");
                if (array == null || array.length() <= 0){
                    return;
                }
                if (meetListFragment == null){
                    return;
                }
                for (int i = 0; i < array.length(); i++){
                    JSONObject obj =  array.getJSONObject(i);
                    long id = obj.optLong("id",-1);
                    if (id <= 0){
                        continue;
                    }
                    MeetListBean bean = meetListFragment.getMeetListBean(id);
                    if (bean == null){
                        continue;
                    }
                    // Each bit changes only when its key is present, so partial updates keep the
                    // other bits. muted clears bit 1 of avState, audioForceMuted sets 4,
                    // audioHasDevice false sets 0x200, and audioPermitted true sets 0x10 in
                    // banLevel.
                    if (obj.has("muted")){
                        if (obj.optBoolean("muted")){
                            bean.avState &= ~MeetListBean.PB_HAS_AUDIO;
                        }else{
                            bean.avState |= MeetListBean.PB_HAS_AUDIO;
                        }
                    }
                    if (obj.has("audioForceMuted")){
                        if (obj.optBoolean("audioForceMuted")){
                            bean.banLevel |= MeetListBean.PB_FORBID_AUDIO;
                        }else{
                            bean.banLevel &= ~MeetListBean.PB_FORBID_AUDIO;
                        }
                    }
                    if (obj.has("audioHasDevice")){
                        if (obj.optBoolean("audioHasDevice")){
                            bean.banLevel &= ~MeetListBean.PB_MICROPHONE_NO_DEVICE;
                        }else{
                            bean.banLevel |= MeetListBean.PB_MICROPHONE_NO_DEVICE;
                        }
                    }
                    if (obj.has("audioPermitted")){
                        if (obj.optBoolean("audioPermitted")){
                            bean.banLevel |= 0x10;
                        }else{
                            bean.banLevel &= ~0x10;
                        }
                    }

                    // The derived flags are recomputed from avState and banLevel after each
                    // change, so they stay in step with the bits.
                    bean.hasAudio = MeetListBean.hasAudio(bean.avState);
                    bean.hasVideo = MeetListBean.hasVideo(bean.avState);

                    bean.enableAudio = !MeetListBean.isForbidAudio(bean.banLevel);
                    bean.enableVideo = !MeetListBean.isForbidVideo(bean.banLevel);

                    printe("-------updateMeeterState-------");
                    meetListFragment.updateMeeterState(bean);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    // 更新视频房间所有人音视频发布状态
    private void updateVideoStateFromJanus(String json) {
        if (json != null && json.length() > 0 && meetListFragment != null){
            try{
                JSONObject jsonObject = new JSONObject(json);
                String videoRoom = jsonObject.optString("videoroom");
                if (videoRoom == null || videoRoom.length() <= 0){
                    return;
                }
                if ("link".equals(videoRoom)){
                    return;
                }

                // The target id is resolved in order: unpublished, then joining (applied alone and
                // returned), then id. When no id is positive, a publishers list is still accepted.
                long id = jsonObject.optLong("unpublished", -1);
                if (id <= 0){
                    if (jsonObject.has("joining")) {
                        id = jsonObject.optLong("joining", -1);
                        if (id > 0) {
                            _updateMeeterFromJanusJson(id, jsonObject);
                            return;
                        }
                    }

                    id = jsonObject.optLong("id",-1);
                    if (id <= 0 && !jsonObject.has("publishers")){
                        printe("-------no handle video notify, invalid-----");
                        return;
                    }
                }
                if (jsonObject.has("publishers")) {
                    JSONArray array = jsonObject.optJSONArray("publishers");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        // Each publisher is applied under its own id, and a missing id reads as 0.
                        long feedId = obj.optLong("id");
                        _updateMeeterFromJanusJson(feedId, obj);
                    }
                }else if (jsonObject.has("video-moderation") || jsonObject.has("unpublished")){
                    _updateMeeterFromJanusJson(id, jsonObject);
                }else{
                    printe("-------no handle video notify-----");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The caller must ensure meetListFragment is set, and unknown ids are ignored. videoMuted
     * takes precedence over unpublished, and unpublished alone clears video bit 2. videoForceMuted
     * sets 2, videoHasDevice false sets 0x100, and videoPermitted true sets 8 in banLevel.
     */
    private void _updateMeeterFromJanusJson(long id, JSONObject obj){
        MeetListBean bean = meetListFragment.getMeetListBean(id);
        if (bean == null){
            return;
        }

        if (obj.has("videoMuted")){
            if (obj.optBoolean("videoMuted")){
                bean.avState &= ~MeetListBean.PB_HAS_VIDEO;
            }else{
                bean.avState |= MeetListBean.PB_HAS_VIDEO;
            }
        }else if (obj.has("unpublished")) {
            bean.avState &= ~MeetListBean.PB_HAS_VIDEO;
        }
        if (obj.has("videoForceMuted")){
            if (obj.optBoolean("videoForceMuted")){
                bean.banLevel |= MeetListBean.PB_FORBID_VIDEO;
            }else{
                bean.banLevel &= ~MeetListBean.PB_FORBID_VIDEO;
            }
        }
        if (obj.has("videoHasDevice")){
            if (obj.optBoolean("videoHasDevice")){
                bean.banLevel &= ~MeetListBean.PB_CAMERA_NO_DEVICE;
            }else{
                bean.banLevel |= MeetListBean.PB_CAMERA_NO_DEVICE;
            }
        }
        if (obj.has("videoPermitted")){
            if (obj.optBoolean("videoPermitted")){
                bean.banLevel |= 8;
            }else{
                bean.banLevel &= ~8;
            }
        }

        bean.hasAudio = MeetListBean.hasAudio(bean.avState);
        bean.hasVideo = MeetListBean.hasVideo(bean.avState);

        bean.enableAudio = !MeetListBean.isForbidAudio(bean.banLevel);
        bean.enableVideo = !MeetListBean.isForbidVideo(bean.banLevel);
        printe("-------updateMeeterState video-------");
        meetListFragment.updateMeeterState(bean, true);
    }

    private boolean isLocalVideoOpenState(){
        // Local video counts as open when the stop button is enabled and not activated.
        return stopVideoView.isEnabled() && !stopVideoView.isActivated();
    }

    // 退出该会议房间
    public static void exit() {
        // The static entry points act only while the tracked instance is neither finishing nor
        // destroyed.
        if (meetRoomActivity2 != null && !meetRoomActivity2.isFinishing() && !meetRoomActivity2.isDestroyed()) {
            meetRoomActivity2.exitMeetActivity(null, false);
        }
    }

    public static boolean switchNextServer() {
        if (meetRoomActivity2 != null && !meetRoomActivity2.isFinishing() && !meetRoomActivity2.isDestroyed()) {
            ICEServerChooseUtils.IceNodeBean nextNode = ICEServerChooseUtils.getNextNode(false);
            // Clears the running flag first, then shows the switching text and refreshes with the
            // next ICE node. Returns false when there is no live instance.
            meetRoomActivity2.isRefreshExecuting = false;
            meetRoomActivity2.updateNetStateText(R.string.meet_switch_server);
            meetRoomActivity2.doRefreshCMD(nextNode);
            return true;
        }
        return false;
    }

    /**
     * 设置本类的实例
     * @param meetRoomActivity
     */
    private void setMeetRoomActivity2(MeetRoomActivity2 meetRoomActivity){
        meetRoomActivity2=meetRoomActivity;
    }

    /**
     * 释放该引用，该引用会持有该activity
     */
    private void releaseMeetRoomActivityInstance(){
        meetRoomActivity2=null;
    }

    // 创建会议房间消息事件分发处理
    private IMessageDispatcherStateChangeListener createMessageDispatcher(){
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

            @Override
            public void onDisconnected(boolean byUser, String s) {
                printe("---onDisconnected byUser: " + byUser + " msg: " + s);
                // A disconnect caused by recreating Janus is expected and must not start the exit
                // path.
                if (RECREATE_JANUS.equals(s)) {
                    printe("---WebSocket disconnected by Janus recreating---");
                    return;
                }
                post(()->{
                    if(isDestroyed()){
                        //当已经处于destroy，不可再处理ui相关的操作
                        return;
                    }
                    // 连接服务超时
                    if ("Server error".equalsIgnoreCase(s) ||
                            "Socket read timeout".equalsIgnoreCase(s) ||
                            "Socket error".equalsIgnoreCase(s)) {
                        // Server and socket errors only show the reconnecting text and do not set
                        // hasExit, so a later disconnect can still exit.
                        if (hasExit){
                            return;
                        }
                        String reason = getResources().getString(R.string.meet_socket_error);
                        // 显示重新连接提示
                        updateNetStateText(R.string.meet_connecting);
                        reportLog("err","Janus connect error " + reason);
                        return;
                    }

                    if ("SDP error".equalsIgnoreCase(s)) {
                        if (hasExit){
                            return;
                        }
                        // hasExit is set before exiting so later disconnect callbacks return
                        // early.
                        hasExit = true;

                        String reason = getResources().getString(R.string.ice_sdp_error);
                        exitMeetActivity(reason, true);
                        reportLog("err","ICE SDP error " + reason);
                        return;
                    }

                    if (hasExit || byUser){
                        return;
                    }
                    // Set before the 380 ms delay so repeated disconnects schedule only one check.
                    // The exit happens only if a network is available when it fires.
                    hasExit = true;
                    postDelay(()->{
                        if (NetworkUtil.isNetWorkAvalible(getContext())) {//如果有网络
                            exitMeetActivity(getResources().getString(R.string.bad_net), true);
                            if (s != null && s.length() > 0) {
                                reportLog("info", "Disconnect: " + s);
                            }
                        }
                    },380);

                });
            }
        };
    }

    // webrtc连接会议
    private JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface> createRenderListener() {
        return new JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface>() {

            @Override
            public void onFrameSizeChanged(EcerRTCSurface remoteRender, int w, int h, int rotation) {
                printe("---w: " + w + " h: " + h + " r: " + rotation);
                // A rotation of 90 or 270 swaps the sides, e.g. 640x480 at 90 becomes 480x640, so
                // the aspect ratio matches what is shown.
                if (90 == rotation || 270 == rotation) {
                    int swap = w;
                    w = h;
                    h = swap;
                }
                remoteRender.setFrameSize(w, h);
                remoteRender.setConnected();
                Object isFullRender = remoteRender.getTag();
                // A Boolean true tag marks the full-size render, which is stretched to the large
                // container before centering.
                if (isFullRender instanceof Boolean && (boolean) isFullRender) {
                    ViewGroup.LayoutParams lp = remoteRender.getLayoutParams();
                    lp.width = largeSurfaceContainer.getWidth();
                    lp.height = largeSurfaceContainer.getHeight();
                    remoteRender.setLayoutParams(lp);
                    remoteRender.centerInsideSurface();
                } else {
                    remoteRender.centerInsideSurface();
                }
            }

            @Override
            public void runOnMainThread(Runnable runnable, int delayInMills) {
                postDelay(runnable,delayInMills);
            }

            @Override
            public void onRemoteRenderReady(EcerRTCSurface remoteRender) {
                // 远程音视频源准备好了
                MeetListBean bean = meetListFragment.getMeetListBean(remoteRender.getFeedId());
                // Renders are added only for known members who publish video and are not forbidden
                // from video.
                if (bean == null) {
                    printe("--------new peerConnection, but meetListBean is null, skip-------");
                    return;
                }
                if (!bean.hasVideo) {
                    printe("--------new peerConnection, but no video, skip-------");
                    return;
                }
                if (MeetListBean.isForbidVideo(bean.banLevel)) {
                    printe("--------new peerConnection, but forbid video, skip-------");
                    return;
                }

                RTCUserInfo userInfo = remoteRender.getUserInfo();
                if (userInfo != null) {
                    userInfo.nickname = bean.name;
                    remoteRender.setRTCUserInfo(userInfo);
                }

                addSurfaceView(remoteRender);

                // A focusUserId of 0 is skipped, so no focus is applied.
                if (baseConfig != null &&
                        0 != baseConfig.focusUserId &&
                        remoteRender.getFeedId() == baseConfig.focusUserId) {
                    focusVideo(baseConfig.focusUserId);
                    updateVideoFocusTip();
                }

                // 确保大窗口有视频显示
                makeSureLargeHasVideo();

            }

            @Override
            public void onRemoteRenderLeaving(EcerRTCSurface remoteRender) {
                // 某个远程音视频即将关闭
                removeSurfaceView(remoteRender);
                // 确保大窗口有视频显示
                makeSureLargeHasVideo();
            }

            @Override
            public void onStartRender(EcerRTCSurface localRender) {
                // 本地视频源准备好了
                if (getLocalSurfaceFromJanus() == localRender
                        && startMeetBean.isCreator) {
                    setEnableWebRTCControl(true);
                }

            }
        };
    }

    private boolean isLocalInLargeAndNoVideo() {
        return isLocalInLargeMode() && !isLocalHasVideo();
    }

    /**
     * 显示本地或者其他一个成员为大视频
     */
    private void makeSureLargeHasVideo2() {
        // Local video counts only if the host has not forbidden video and the user has not paused
        // it.
        boolean isLocalHasVideo = enableVideo && !stopVideoView.isActivated();
        boolean showEmpty = false;
        if (isSubscribeSelf && isLocalHasVideo) { // 只在订阅自己且自己有视频时，才显示本地
            showLocalInLarge(true);
            showRemoteInLarge(false);
        } else { // 如果订阅的不是自己，就显示成员列表中订阅的那个（在不显示列表时，还显示本地）
            if (!isLocalHasVideo) {
                long subscribeFeedId = subscribeVideoFeedId;
                // -1 means nothing is subscribed.
                if (-1 == subscribeFeedId) { // 如果没有订阅，尝试找到一个订阅
                    subscribeFeedId = findNextFeedId();
                }
                if (-1 != subscribeFeedId && null != janusClient) {
                    EcerRTCSurface remoteSurface = janusClient.getWebRTC().findRTCSurfaceByFeedId(subscribeFeedId);
                    if (null != remoteSurface) { // 大视频不显示本地，则尝试去订阅一个
                        // Sent on every call while local video is absent and the remote surface
                        // exists.
                        doSubscribeRequest(subscribeFeedId, remoteSurface.getUserInfo()); // 发送
                        updateSurfaceNetTipState(remoteSurface);
                    }
                }
            }
            boolean isVisible = isSurfaceListVisible();
            // With the list hidden, the local video is forced into the large slot.
            if (!isVisible) { // 没有小视频列表，则表示肯定订阅的为自己
                subscribeVideoFeedId = -1;
            }
            showEmpty = !isVisible;
            if (-1 == subscribeVideoFeedId) { // 如果没被订阅，则显示本地
                showLocalInLarge(true);
                showRemoteInLarge(false);
                // The empty mask shows when the list is hidden, or when local video fills the
                // large slot but has no video.
                showEmpty = showEmpty || !isLocalHasVideo;
            } else {
                showLocalInLarge(false);
                showRemoteInLarge(true);
            }
        }
        maskWhenNoVideoView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        updateCollapseButtonVisibility();
    }

    /**
     * 小视频列表中的本地视频（没有链接，只显示图片）
     * @param visible 是否要显示
     */
    private void updateMockLocalView(boolean visible) {
        if (null != mockLocalView) {
            setEcerRtcSurfaceVisibility(mockLocalView, visible);
        }
    }

    /**
     * 确保大视频下有视频
     */
    private void makeSureLargeHasVideo() {
        makeSureLargeHasVideo2();
    }

    private void setEcerRtcSurfaceVisibility(View surface, boolean visibility) {
        if (null == surface) return;
        // Hidden surfaces are also moved left by their own width plus 10dp, so they sit fully
        // off-screen as well as GONE.
        surface.setX(visibility ? 0 : -(surface.getWidth() + dp2px(10)));
        surface.setVisibility(visibility ? View.VISIBLE : View.GONE);
        if (surface instanceof EcerRTCSurface) {
            // RGB_565 when shown and TRANSLUCENT when hidden. Meizu devices on API 24 use OPAQUE
            // in both states.
            int formate = visibility ? PixelFormat.RGB_565 : PixelFormat.TRANSLUCENT;
            // 魅族 Android 7.0 的机型使用单独的格式
            if ("Meizu".equals(Build.BRAND) && Build.VERSION_CODES.N == Build.VERSION.SDK_INT) {
                formate = PixelFormat.OPAQUE;
            }
            ((EcerRTCSurface) surface).setFormat(formate);
        }
    }

    /**
     * 本地视频是否有效
     */
    private boolean isLocalHasVideo() {
        // A visible empty mask means no local video, whatever the surface reports. Without a local
        // surface, video counts as present.
        if (maskWhenNoVideoView.getVisibility() == View.VISIBLE) return false; // 已经空着了
        EcerRTCSurface localSPV = getLocalSurfaceFromJanus();
        return null != localSPV ? !localSPV.isVideoDisable() : true;
    }

    private List<MeetListBean> getAllHasVideoStreamBeanInCurrentRoomWithoutSelf() {
        List<MeetListBean> beans = new ArrayList<>();
        if (null == meetListFragment) return beans;
        // Keeps only online members other than self that have video and no video error.
        for (MeetListBean item : meetListFragment.getMeetListItemBean(startMeetBean.currentInWait)) {
            if (item.online
                    && item.id != startMeetBean.userId
                    && MeetListBean.hasVideo(item.avState)
                    && !MeetListBean.isVideoError(item.banLevel)) { // 找不是自己并且是可用的视频
                beans.add(item);
            }
        }
        return beans;
    }

    private void updateSubscribeVideoFeedId() {
        setSubscribeVideoFeedId(findNextFeedId());
    }

    private long findNextFeedId() {
        long itemId = subscribeVideoFeedId;
        List<MeetListBean> beans = getAllHasVideoStreamBeanInCurrentRoomWithoutSelf();
        if (beans.size() > 0) {
            for (MeetListBean item : beans) {
                // The current subscription is kept while that member is still in the filtered
                // list. Only otherwise is a new one picked by role.
                if (item.id == itemId) { // 尽量匹配上当前的 id，如果没有，会再找一个新的
                    return itemId;
                }
            }
            return _findNextFeedIdWithRule(beans); // 寻找下一个较为重要的主播
        }
        return -1;
    }

    private long _findNextFeedIdWithRule(List<MeetListBean> beans) {
        if (beans.size() <= 0) return -1;
        MeetListBean target = null;
        int role = localUser.role;
        // Role 0 prefers the first role-4 member, role 4 prefers role 0, and roles 2 and 3 prefer
        // role 4. Any other role, or no match, falls back to the first entry.
        if (MeetControlBean.ROLE_NORMAL == role) {
            target = _findFirstMatchRole(beans, MeetControlBean.ROLE_BUYER);
        } else if (MeetControlBean.ROLE_BUYER == role) {
            target = _findFirstMatchRole(beans, MeetControlBean.ROLE_NORMAL);
        } else if (MeetControlBean.ROLE_SUPER_ADMIN == role || MeetControlBean.ROLE_ADMIN == role) {
            target = _findFirstMatchRole(beans, MeetControlBean.ROLE_BUYER);
        }
        if (null == target) {
            target = beans.get(0);
        }
        return target.id;
    }

    private MeetListBean _findFirstMatchRole(List<MeetListBean> beans, int role) {
        for (MeetListBean bean: beans) { // 第一个匹配角色的
            if (role == bean.role
                    && bean.id != startMeetBean.userId)  { // 不能是自己
                return bean;
            }
        }
        return null;
    }

    private void setSubscribeVideoFeedId(long id) {
        // Subscribing to one's own id means viewing the local video in the large slot.
        isSubscribeSelf = id == startMeetBean.userId;
        showLocalInLarge(isSubscribeSelf);
        showRemoteInLarge(!isSubscribeSelf);
        updateSurfaceListUnsubscribeMask(id);
        // Compared before the assignment below; the request is sent only when the feed actually
        // changes.
        if (id != subscribeVideoFeedId) {
            sendSubscribeRequest(id);
        }
        subscribeVideoFeedId = id;
    }

    /**
     * 设置小视频列表的Mask，非订阅视频过渡，使用户知道订阅了谁
     */
    private void updateSurfaceListUnsubscribeMask(long feedId) {
        for (int i = 0, m = surfaceListContainer.getChildCount(); i < m; ++i) {
            View target = surfaceListContainer.getChildAt(i);
            if (target instanceof EcerRTCSurface2) {
                EcerRTCSurface2 surface = (EcerRTCSurface2) target;
                // Every tile is masked except the chosen feed and the local user's own tile, which
                // is never masked.
                surface.onVideoStateChanged((surface.getFeedId() != feedId) && (surface.getFeedId() != startMeetBean.userId));
                surface.setSelectedMark(surface.getFeedId() == feedId);
            }
        }
    }

    /**
     * 打印订阅某个号的视频的日志
     */
    private void sendSubscribeRequest(long feedId) {
        printi("---------sendSubscribeRequest-------- " + feedId);
    }

    private void _setEnableSendVideo(boolean enable) {
        if (null == janusClient) return;

        long handleId = janusClient.convert2HandleId(startMeetBean.userId, false);
        PeerConnection pc = janusClient.getWebRTC().getPeerConnection(handleId);
        if (null == pc) return;
        List<RtpSender> senders = pc.getSenders();
        if (null == senders || senders.size() <= 0) return;
        RtpSender videoSender = senders.get(0);
        // Only the first sender is checked, and only if its id equals this exact string. Otherwise
        // pausing and resuming do nothing.
        if (null != videoSender && "ARDAMSv0".equals(videoSender.id())) {
            if (enable) { // 恢复
                printi("---send video--- " + localVideoTrack);
                if (null != localVideoTrack) {
                    // Passing false leaves ownership of the track with the caller, so the stored
                    // track stays usable across pause and resume.
                    videoSender.setTrack(localVideoTrack, false);
                }
                // Cleared even when nothing was restored, so isSendingVideo reports true after any
                // resume.
                localVideoTrack = null;
            } else { // 暂停
                printi("---stop send video---");
                // If the sender has no track (for example after a second pause), the track stored
                // earlier is kept so a later resume can still restore it.
                MediaStreamTrack track = videoSender.track();
                if (null != track) {
                    localVideoTrack = track;
                }
                videoSender.setTrack(null, false);
            }
        }
    }

    /**
     * 判断是否在发送本地视频
     */
    private boolean isSendingVideo() {
        // Null means the camera track is attached and being sent. A non-null value is the track
        // held back while video is paused.
        return null == localVideoTrack;
    }

    private void setEnableWebRTCControl(boolean enable) {
        // Disabling always reaches the mute button. Enabling is skipped while audio is forbidden.
        if (!enable || enableAudio) { // 音频被禁止时不再启用麦克风
            muteView.setEnabled(enable);
            updateJustTipAVView(true, muteView);
        }
        // Disabling still reaches the video controls, but enabling them is skipped while video is
        // forbidden.
        if (enable && !enableVideo) return; // 视频已经被管理员禁止

        stopVideoView.setEnabled(enable);
        updateJustTipAVView(false, stopVideoView);
        // The camera can be switched only while controls are enabled and video is not paused.
        switchCameraView.setEnabled(enable && !stopVideoView.isActivated());
    }

    /**
     * 限制还是允许用户发送视频
     */
    private void forbidVideo(boolean forbid) {
        stopVideoView.setEnabled(!forbid);
        updateJustTipAVView(false, stopVideoView);
        switchCameraView.setEnabled(!forbid && !stopVideoView.isActivated());
        enableVideo = !forbid;
    }

    /**
     * 是否允许用户发送音频
     * @param forbid 禁止发送音频
     */
    private void forbidAudio(boolean forbid) {
        muteView.setEnabled(!forbid);
        updateJustTipAVView(true, muteView);
        enableAudio = !forbid;
    }

    /**
     * 禁止发送聊天
     */
    private void forbidChat(boolean forbid) {
        if (null != chatFragment) {
            chatFragment.setForbidChat(forbid);
        }
    }

    // MARK: - SurfaceView

    /**
     * 获取小视频列表可用的高度
     */
    private int getSmallSurfaceRootHeight() {
        // Before layout the height is 0, so screen height minus 90dp is used instead. With 1920px
        // at density 3 this gives 1920 - 270 - 117 = 1533px.
        int height = surfaceListRootContainer.getHeight();
        if (height <= 0) {
            height = getResources().getDisplayMetrics().heightPixels - dp2px(90);
        }
        return height - dp2px(39);
    }

    private int getSmallSurfaceWidth() {
        // Cached after the first positive result and never recomputed, even if it was derived from
        // the pre-layout fallback.
        if (smallSurfaceWidth <= 0) {
            float scale = 0.75f;
            smallSurfaceWidth = (int) (getSmallSurfaceHeight() * scale);
        }
        return smallSurfaceWidth;
    }

    private int getSmallSurfaceHeight() {
        if (smallSurfaceHeight <= 0) {
            int smallViewDisplayCount = 5;
            // Five tiles share the height, each minus a 10dp gap. From 1533px: 1533 / 5 = 306,
            // minus 30, gives 276px. The width then becomes 276 * 0.75 = 207px.
            smallSurfaceHeight = getSmallSurfaceRootHeight() / smallViewDisplayCount - dp2px(10);
        }
        return smallSurfaceHeight;
    }

    /**
     * 添加一个显示用的EcerRTCSurface
     */
    private void addSurfaceView(EcerRTCSurface remoteSurfaceView) {
        addSurfaceView2(remoteSurfaceView);
    }

    /**
     * 添加一个显示用的EcerRTCSurface
     */
    private void addSurfaceView2(EcerRTCSurface remoteSurfaceView) {
        if (null != remoteSurfaceView
                && null == remoteSurfaceView.getParent()) { // 不能使用正在使用的 SurfaceView

            if (!isSameRoom(remoteSurfaceView.getFeedId())) {
                printi("-------Not same room, skip add------");
                return;
            }

            printe("----------aaa-----addSurfaceView2: " + remoteSurfaceView.getFeedId());
            // Must run before the tile is added. Only the first call creates the large remote
            // surface, using that first feed's info.
            EcerRTCSurface doSurfaceView = holdLargeRealSurface(remoteSurfaceView);
            addSurfaceView(doSurfaceView, false); // 小视频列表正常显示
            // Centering needs final sizes, so it runs after the view is attached.
            doSurfaceView.centerInsideSurface(); // 需要在全部尺寸确定后才有效
        } else {
            printi("-------EcerRTCSurface2 is null or using, ignore add-------");
        }
    }

    // WARN: 需要在添加view前调用（第一个调用，其他的实际上是不做的啦）
    private EcerRTCSurface holdLargeRealSurface(EcerRTCSurface remoteSurfaceView) {
        if (null == largeSurfaceForRemote) {
            if (null != janusClient) {
                largeSurfaceForRemote = (EcerRTCSurface2) janusClient.getWebRTC().createRtcSurfaceForOptList(remoteSurfaceView.getFeedId(), remoteSurfaceView.getUserInfo());
                addRealRemoteView(largeSurfaceForRemote);
            }
        }
        return remoteSurfaceView;
    }

    private void addRealRemoteView(EcerRTCSurface2 remoteSurfaceView) {
        if (null == remoteSurfaceView) {
            printi("-------EcerRTCSurface is null, ignore add-------");
            return;
        }

        if (null != remoteSurfaceView.getParent()) {
            printi("-------EcerRTCSurface is reuse, ignore add-------");
            return;
        }

        // Uses the container's current size; before layout this is 0 x 0.
        LinearLayout.LayoutParams largePara = new LinearLayout.LayoutParams(
                largeSurfaceContainer.getWidth(),
                largeSurfaceContainer.getHeight()
        );
        // A true tag marks the large view. The click handlers read it to ignore taps on the large
        // video.
        remoteSurfaceView.setTag(true); // 标记为大视频
        remoteSurfaceView.onVideoStateChanged(false); // 需要显示
        remoteSurfaceView.setZOrderOnTop(false); // 不放在上层
        largeSurfaceContainer.addView(remoteSurfaceView, largePara); // 显示到大视频
        remoteSurfaceView.centerInsideSurface(); // 需要在全部尺寸确定后才有效
    }

    private boolean isSameRoom(long feedId) {
        boolean c2M = isInChatRoom(feedId);
        boolean inWait = startMeetBean.currentInWait;
        // True when the feed's membership in the chat room list differs from the wait state, i.e.
        // c2M != inWait.
        return ((c2M && !inWait) || (!c2M && inWait));
    }

    private boolean isInChatRoom(long feedId) {
        if (null == meetListFragment) return false;
        for (MeetListBean item : meetListFragment.getMeetListItemBean(false)) {
            if (item.id == feedId) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加一个显示用的EcerRTCSurface
     */
    private void addSurfaceView(EcerRTCSurface remoteSurfaceView, Boolean isLarge) {
        if (null == remoteSurfaceView) {
            printi("-------EcerRTCSurface is null, ignore add-------");
            return;
        }

        if (null != remoteSurfaceView.getParent()) {
            printi("-------EcerRTCSurface is reuse, ignore add-------");
            return;
        }

        LinearLayout.LayoutParams params;
        if (isLarge) {
            params = new LinearLayout.LayoutParams(
                    largeSurfaceContainer.getWidth(),
                    largeSurfaceContainer.getHeight()
            );
        } else {
            params = new LinearLayout.LayoutParams(
                    getSmallSurfaceWidth(),
                    getSmallSurfaceHeight()
            );
            params.bottomMargin = dp2px(10);
        }
        remoteSurfaceView.setTag(isLarge); // 用来判断大小视频
        remoteSurfaceView.setOnClickListener(this::onSurfaceClick2);

        // 设置好是否有效问题
        setEcerRtcSurfaceVisibility(remoteSurfaceView, true);
        if (remoteSurfaceView instanceof EcerRTCSurface2) {
            ((EcerRTCSurface2) remoteSurfaceView).onVideoStateChanged(false);
        }
        // Small tiles draw above the large SurfaceView, which stays below them.
        remoteSurfaceView.setZOrderOnTop(!isLarge);
        if (isLarge) {
            largeSurfaceContainer.addView(remoteSurfaceView, params);
        } else {
            surfaceListContainer.addView(remoteSurfaceView, params);
            // Called after each small tile is added to enforce the visible tile limit.
            makeSureOnlyThreeVideo();
        }
        updateCollapseButtonVisibility();
    }

    /**
     * 小视频/大视频的点击事件触发的回调
     */
    private void onSurfaceClick2(View view) {
        Object onWhat = view.getTag();
        if (onWhat instanceof Boolean && (Boolean) onWhat) {
            return; // 大视频不处理
        }
        // Clicks are ignored until the large remote surface exists.
        if (null == janusClient
            || !(view instanceof EcerRTCSurface2)
            || null == largeSurfaceForRemote) {
            printe("--------------error click surface------------");
            return;
        }

        EcerRTCSurface2 remoteSurface = (EcerRTCSurface2) view;
        long feedId = remoteSurface.getFeedId();
        // Tapping one's own tile changes only the view. subscribeVideoFeedId is left as it was.
        if (feedId == startMeetBean.userId) { // 自己
            isSubscribeSelf = true; // 看自己屏幕
            showLocalInLarge(true);
            showRemoteInLarge(false);

        } else { // 别人的屏幕
            doSubscribeRequest(feedId, remoteSurface.getUserInfo()); // 发送
            updateSurfaceNetTipState(remoteSurface);
            showLocalInLarge(false);
            showRemoteInLarge(true);
        }
        // 设置小视频列表的同一样式
        updateSurfaceListUnsubscribeMask(feedId);

        // 自动选择视频
        if (isEnableAutoSelectVideo() && !disableReleaseVideoSelector) {
            printe("------releaseVideoSelector------ click view: " + feedId);
            releaseVideoSelector(startMeetBean.currentInWait);
        }
    }

    private void updateSurfaceNetTipState(EcerRTCSurface remoteSurface) {
        if (null != largeSurfaceForRemote && null != remoteSurface) {
            largeSurfaceForRemote.showNetTip(remoteSurface.isNetTipShown());
        }
    }

    private void onSurfaceClick(View view) {
        Object onWhat = view.getTag();
        if (onWhat instanceof Boolean && (Boolean) onWhat) {
            return; // 大视频不处理
        }
        if (null != janusClient && view instanceof EcerRTCSurface2) {
            EcerRTCSurface2 remoteSurfaceView = (EcerRTCSurface2) view;
            long feedId = remoteSurfaceView.getFeedId();
            printi("----------janus: subscribeVideoFeedId " + subscribeVideoFeedId + " clickFeedId: " + feedId);
            // Only another user's feed that differs from the current subscription starts a
            // subscription. Every other tap just swaps.
            if (feedId != subscribeVideoFeedId && feedId != startMeetBean.userId) {
                if (isLocalInLargeMode()) {
                    swapOnClick(view);
                    View subscribeSurface = findSubscribeView();
                    if (subscribeSurface instanceof EcerRTCSurface2) {
                        swapUserInfo(findSubscribeView(), view);
                        swapOnClick(subscribeSurface);
                    }
                } else {
                    if (largeSurfaceContainer.getChildCount() > 0) {
                        swapUserInfo(largeSurfaceContainer.getChildAt(0), view);
                    }
                }
                showLoading(); // 开始加载
                if (largeSurfaceContainer.getChildCount() > 0) {
                    View child = largeSurfaceContainer.getChildAt(0);
                    boolean isRemoteToBeLargeOnLargeContainer = child instanceof EcerRTCSurface
                            && subscribeVideoFeedId != feedId;
                    if (isRemoteToBeLargeOnLargeContainer) {
                        ((EcerRTCSurface) child).setConnecting();
                    }
                }
                setSubscribeVideoFeedId(feedId);
                janusClient.subscribeVideo(getCurrentRoomId(), feedId);
                return;
            }
        }
        swapOnClick(view);
    }

    /**
     * 在小视频列表中查找当前订阅（显示在大视频正中间的）视频
     */
    private View findSubscribeView() {
        int n = surfaceListContainer.getChildCount();
        for (int i = 0; i < n; ++i) {
            View view = surfaceListContainer.getChildAt(i);
            if (view instanceof EcerRTCSurface2 && ((EcerRTCSurface2) view).getFeedId() == subscribeVideoFeedId) {
                return view;
            }
        }
        return null;
    }

    /**
     * 交换小视频列表中的 view 和大视频
     * @param view 不能是大的视频
     */
    private void swapViewPosition(View view) {
        if (largeSurfaceContainer.getChildCount() <= 0) return; // 没有大视频时不交换

        int n = surfaceListContainer.getChildCount();
        // If the view is not found in the list, index stays 0 and the old large view is inserted
        // at the top.
        int index = 0;
        for (int i = 0; i < n; ++i) {
            if (view == surfaceListContainer.getChildAt(i)) {
                index = i;
                break;
            }
        }
        View largeView = largeSurfaceContainer.getChildAt(0);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        ViewGroup.LayoutParams largeLayoutParams = largeView.getLayoutParams();
        // The swap happens only when both views have layout params. Each view takes the other's
        // params, so its size follows its new slot.
        if (null != layoutParams && null != largeLayoutParams) {
            largeSurfaceContainer.removeView(largeView);
            surfaceListContainer.removeView(view);
            largeSurfaceContainer.addView(view, 0, largeLayoutParams);
            surfaceListContainer.addView(largeView, index, layoutParams);
            makeSureOnlyThreeVideo();
            // Tags swap along with the positions so click handling treats the new large view as
            // large.
            view.setTag(true);
            largeView.setTag(false);
            if (view instanceof EcerRTCSurface) {
                ((EcerRTCSurface) view).setZOrderOnTop(false);
                ((EcerRTCSurface) view).centerInsideSurface();
            }
            if (largeView instanceof EcerRTCSurface) {
                ((EcerRTCSurface) largeView).setZOrderOnTop(true);
                ((EcerRTCSurface) largeView).centerInsideSurface();
            }
        }
        // Runs even when no swap happened.
        updateNoVideoMask(isLocalInLargeAndNoVideo() ? View.VISIBLE : View.GONE);
        if (largeView instanceof EcerRTCSurface2) { // 把大视频的UnsubscribeMask取消
            ((EcerRTCSurface2) largeView).updateUnsubscribeMaskAlpha(startMeetBean.userId);
        }
    }

    private void removeSurfaceView2(RTCSurface mockNeedRemove) {
        if (null == mockNeedRemove) {
            return;
        }

        // Unhook the removed surface's track from both shared renderers first, or it would keep
        // drawing into the large and float views.
        Object tag = mockNeedRemove.getTag(R.id.just_for_hold_video_track);
        if (tag instanceof VideoTrack) {
            if (largeSurfaceVideoRednderer != null)
                ((VideoTrack)tag).removeSink(largeSurfaceVideoRednderer);
            if (floatRenderer != null)
                ((VideoTrack)tag).removeSink(floatRenderer);
        }

        //removed view is full screen view, update the view
        if (mockNeedRemove.getFeedId() == subscribeVideoFeedId && largeSurfaceForRemote != null) {
            long nextFeedId = findNextFeedId();
            if (nextFeedId > 0) {
                SurfaceViewRenderer oldRemote = largeSurfaceVideoRednderer;
                SurfaceViewRenderer oldFloat = floatRenderer;
                // Detach the old large and float renderers from every listed track, so that only
                // the next feed's track ends up drawing into them.
                for (int i=0; i<surfaceListContainer.getChildCount(); i++) {
                    View viewInNeedRemove = surfaceListContainer.getChildAt(i);
                    if (viewInNeedRemove instanceof EcerRTCSurface) {
                        Object t = viewInNeedRemove.getTag(R.id.just_for_hold_video_track);
                        if (t instanceof VideoTrack) {
                            if (oldRemote != null)
                                ((VideoTrack)t).removeSink(oldRemote);
                            if (oldFloat != null)
                                ((VideoTrack)t).removeSink(oldFloat);
                        }

                        if (((EcerRTCSurface) viewInNeedRemove).getFeedId() == nextFeedId) {
                            largeSurfaceForRemote.setFeedId(nextFeedId);
                            largeSurfaceForRemote.setRTCUserInfo(((EcerRTCSurface) viewInNeedRemove).getUserInfo());
                            updateFloatName(largeSurfaceForRemote.getUserInfo());
                            updateSurfaceNetTipState(((EcerRTCSurface) viewInNeedRemove));

                            showLoading();
                            largeSurfaceForRemote.setConnecting();
                            setSubscribeVideoFeedId(nextFeedId);
                            //将下一个视频显示到大窗口
                            Object tag2 = viewInNeedRemove.getTag(R.id.just_for_hold_video_track);
                            if (tag2 instanceof VideoTrack) {
                                largeVideoTrack = ((VideoTrack)tag2);
                                largeSurfaceVideoRednderer = largeSurfaceForRemote.getSurfaceViewRenderer();
                                largeSurfaceForRemote.setVideoTrack(largeVideoTrack, true);
                                largeVideoTrack.addSink(largeSurfaceVideoRednderer);
                                if (surfaceForFloat != null) {
                                    floatRenderer = surfaceForFloat.getSurfaceViewRenderer();
                                    largeVideoTrack.addSink(floatRenderer);
                                }
                            }
                            janusClient.subscribeVideo(getCurrentRoomId(), nextFeedId);
                        }
                    }
                }
            }
        }

        surfaceListContainer.removeView(mockNeedRemove);
        makeSureOnlyThreeVideo();
        // When a single surface is left, fall back to showing self: feed id -1 and the local view
        // selected.
        if (surfaceListContainer.getChildCount() == 1) {
            subscribeVideoFeedId = -1;
            isSubscribeSelf = true;
            showLocalInLarge(true);
            showRemoteInLarge(false);
            closeFloatPicture();
            updateNoVideoMask();
            if (mockLocalView != null) {
                mockLocalView.setSelectedMark(true);
            }
        }
        updateCollapseButtonVisibility();
    }


    private void removeSurfaceView(RTCSurface mockNeedRemove) {
        removeSurfaceView2(mockNeedRemove);
    }

    /**
     * Three surfaces stay visible in all. If child 0 is visible, only indices 1 and 2 are also
     * shown. If child 0 is hidden, indices 1 to 3 are shown. Example: with 5 children and child 0
     * visible, indices 3 and 4 are hidden.
     */
    private void makeSureOnlyThreeVideo() {
        int count = surfaceListContainer.getChildCount();
        boolean isBigFocused = true;
        //超出数量的设为不可见
        for (int i=0; i<count; i++) {
            View view = surfaceListContainer.getChildAt(i);
            if (i == 0) {
                isBigFocused = view.getVisibility() == View.VISIBLE;
            } else {
                _setRtcSurfaceVisibility(view, i < (isBigFocused ? 3 : 4));
            }
        }
    }

    private void _setRtcSurfaceVisibility(View view, boolean visible) {
        if (view ==null) return;
        //不可见时移出屏幕
        view.setX(visible ? 0 : - (getSmallSurfaceWidth() + dp2px(10)));
        if (view instanceof EcerRTCSurface) {
            int format = visible ? PixelFormat.RGB_565 : PixelFormat.TRANSLUCENT;
            // On this brand at API 24, OPAQUE is used instead of TRANSLUCENT for the hidden state.
            if ("Meizu".equals(Build.BRAND) && Build.VERSION_CODES.N == Build.VERSION.SDK_INT) { //魅族7.0设为不可见时写法
                format = PixelFormat.OPAQUE;
            }
            ((EcerRTCSurface)view).setFormat(format);
        }
    }

    private boolean isInLargeContainer(RTCSurface mockNeedRemove) {
        int count = largeSurfaceContainer.getChildCount();
        for (int i=0; i<count; i++) {
            if (largeSurfaceContainer.getChildAt(i) == mockNeedRemove) {
                return true;
            }
        }
        return false;
    }

    private View getFirstChildViewInSurfaceList() {
        if (surfaceListContainer.getChildCount() > 0) {
            return surfaceListContainer.getChildAt(0);
        }
        return null;
    }

    private boolean isSocketOK() {
        if (imService != null && imService.getSocketMgr() != null && imService.getSocketMgr().isSocketConnect()) {
            return true;
        }
        return false;
    }

    private void tipSocketError() {
        // An existing message is left as is when the bar is already showing; the bar shakes either
        // way.
        if (netStateView.getVisibility() != View.VISIBLE) {
            netStateView.setText(R.string.net_error);
        }
        vibrateAnimate = AnimateUtils.vibrateView(netStateView, 800, 10);
    }

    @Override
    protected void updateNetStateText(int resId) {
        // Clear the busy flag so requests are not blocked after the network drops. Open dialogs,
        // bottom sheets and the audio test are closed as well.
        setIMBusy(false);

        netStateRootView.setVisibility(View.VISIBLE);
        netStateView.setText(resId);

        dismissAllDialog();
        if (meetListFragment != null) {
            meetListFragment.dismissAllBottomSheetMenu();
        }

        exitAudioTest(false);
    }

    @Override
    protected void onConnectionAvailable_(NetUtils.NetBean onlineNet) {
        // Ignored until the IM service is bound. The reconnect result is applied only once the
        // socket is connected.
        if (imService == null) return;
        super.onConnectionAvailable_(onlineNet);
        if (isSocketOK()) {
            onReconnectResult(true);
        }
    }

    //将保存的音频状态应用到入会静音设置
    private void restoreAvState() {
        // Needs both holders. Mute on join when audio is off or audio is forbidden by the ban
        // level.
        if (janusClient != null && avStateHolder != null && banLevelHolder != null) {
            boolean enableAudio = MeetListBean.hasAudio(avStateHolder);
            janusClient.updateMuteOnJoin(!enableAudio || MeetListBean.isForbidAudio(banLevelHolder));
        }
    }

    private void onReconnectResult(boolean isConnectSuccess) {
        if (!isConnectSuccess) {
            // A failed reconnect clears hasGetMemberList.
            hasGetMemberList = false;
            exitAudioTest(false);
        }

        netStateRootView.setVisibility(isConnectSuccess ? View.GONE : View.VISIBLE);
    }

    private void cancelNetStateAnim() {
        if (vibrateAnimate != null) {
            vibrateAnimate.cancel();
        }
        vibrateAnimate = null;
    }

    private void exitMeetActivity(String tip, boolean exitAudio) {
        // If not every peer connection is ready, wait 800 ms behind the loading view, then exit
        // anyway.
        if (isAllPCReady()) {
            doExitMeetActivity(tip, exitAudio);
            return;
        }
        showLoading();
        postDelay(() -> {
            dismissLoading();
            doExitMeetActivity(tip, exitAudio);
        }, 800);
    }

    @Override
    public void dismissLoading() {
        // Errors from the base dismissal are logged and swallowed, so the delayed exit still
        // reaches finish().
        try {
            super.dismissLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doExitMeetActivity(String tip, boolean exitAudio) {
        // A null or empty tip posts no event, but the screen still finishes.
        if (tip != null && tip.length() > 0) {
            EventBus.getDefault().post(new MeetRoomActivity.ExitMeetTip(tip, exitAudio));
        }
        finish();
    }

    private void sendImRequest(int sid, int cid, GeneratedMessageLite requset) {
        sendImRequest(sid, cid, requset, null);
    }

    private boolean isDestroyMeetingCmd(int cid, Object requset) {
        // Requests that are not IMChangeMeetingInfoReq keep status 0. Only cid 2313 with a destroy
        // status counts.
        int status = 0;
        if (requset instanceof IMMeeting.IMChangeMeetingInfoReq) {
            status = ((IMMeeting.IMChangeMeetingInfoReq) requset).getStatus();
        }

        return 2313 == cid
                && isDestroyMeeting(status);
    }

    private void sendImRequest(int sid, int cid, GeneratedMessageLite requset, Object optObj) {
        printe("---sendImRequest sid: " +sid+ " cid: "+cid + " 0x"+convertHex(cid));
        if (!isRunning()) {
            return;
        }
        // While the socket is down, a destroy-meeting or exit command still leaves the screen, so
        // the user is never stuck waiting on the network.
        if (!isSocketOK()) {
            if (isDestroyMeetingCmd(cid, requset) || isExitCMD) {
                super.onBackPressed();
            } else {
                updateNetStateText(R.string.net_error);
                tipSocketError();
            }
            return;
        }

        // Only one IM request may be in flight. The flag is cleared on success, failure, timeout
        // and in updateNetStateText.
        if (isIMBusy()) {
            //IM繁忙
            toast(R.string.meet_im_busy);
            return;
        }

        setIMBusy(true);

        imService.getSocketMgr().sendRequest(requset, sid, cid, 10007, new Packetlistener(15000L) { //超时15秒
            @Override
            public void onSuccess(Object response) {
                // The callbacks hand work to the UI thread and check isRunning again, because the
                // screen may have closed during the wait of up to 15 seconds.
                postDelay(() -> {
                    if (!isRunning()) return;
                    setIMBusy(false);
                    try {
                        onImResponse(sid, cid, (CodedInputStream)response, optObj);
                        optLocalVideoNet();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFaild();
                    }
                }, 0);
            }

            @Override
            public void onFaild() {
                postDelay(() -> {
                    // This holder is cleared even if the screen is no longer running.
                    mediaProjectionIntentHolder = null;
                    if (!isRunning()) return;
                    setIMBusy(false);
                    printe("--------------onFailed------------ " + cid + " 0x"+convertHex(cid));
                    if (!isExitCMD && !isDestroyMeetingCmd(cid, requset)) {
                        toast(R.string.op_failed);
                    }
                    onImError(sid, cid, optObj);
                }, 0);
            }

            @Override
            public void onTimeout() {
                //todo 需要处理sever对上麦请求不回包的情况
                if (1537 == cid) {
                    post(() -> setIMBusy(false));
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

    //本人是创建者时, 列表中是否有其他创建者角色的成员
    private boolean convert2MeetListBean(IMGroup.IMChangeGroupMemberInfoRsp body, MeetListBean meetListBean) {
        long groupId = body.getGroupId();
        // Updates for any group other than the wait room or chat room are ignored and return
        // false.
        if (startMeetBean.waitRoomId != groupId && startMeetBean.chatRoomId != groupId) {
            return false;
        }
        boolean hasMasterLeave = false;
        for (IMBaseDefine.GroupMemberInfo info : body.getGroupMemberInfoListList()) {
            final int CREATOR = 3;
            if (info.getUserId() != startMeetBean.userId && info.getRole() == CREATOR && startMeetBean.isCreator) {
                hasMasterLeave = true;
            }

            if (meetListBean.id == info.getUserId()) {
                boolean onWaitRoom = startMeetBean.waitRoomId == groupId;
                meetListBean.update(onWaitRoom, info);
                keepAvStateWhenReceiveFromIM(meetListBean);
                meetListFragment.updateMeeterState(meetListBean);
                break;
            }
        }

        return hasMasterLeave;
    }

    /**
     * An IM member update would overwrite the audio and video fields, so they are copied back from
     * the bean the list already holds. Nothing changes if the list has no bean for that id.
     */
    private void keepAvStateWhenReceiveFromIM(MeetListBean meetListBean) {
        if (meetListBean != null && meetListFragment != null) {
            MeetListBean meetListBean2 = meetListFragment.getMeetListBean(meetListBean.id);
            if (meetListBean2 != null) {
                meetListBean.enableAudio = meetListBean2.enableAudio;
                meetListBean.enableVideo = meetListBean2.enableVideo;
                meetListBean.enableChat = meetListBean2.enableChat;
                meetListBean.hasAudio = meetListBean2.hasAudio;
                meetListBean.hasVideo = meetListBean2.hasVideo;
                meetListBean.banLevel = meetListBean2.banLevel;
                meetListBean.avState = meetListBean2.avState;
            }
        }
    }

    private void onImResponse(int serviceId, int commandId, CodedInputStream parser, Object ext) throws Exception {
        printe("------IM response sid: " + serviceId + " cid: " + commandId + " 0x" + convertHex(commandId));
        // Responses that arrive after the activity is destroyed are dropped, so no fragment or
        // view is touched.
        if (isDestroyed()) {
            printe("---onImResponse return---");
            return;
        }

        if (4 == serviceId) {
            switch (commandId) {
                case 1031:
                    IMGroup.IMGroupChangeMemberRsp resp = IMGroup.IMGroupChangeMemberRsp.parseFrom(parser);
                    if (resp.getResultCode() != 0) {
                        toast(R.string.op_failed);
                        reportLog("err", "IM response error: " + resp.getResultCode());
                    }

                    List<Integer> changeUserIdList = resp.getChgUserIdListList();
                    IMBaseDefine.GroupModifyType modifyType = resp.getChangeType();

                    if (2 == modifyType.getNumber() || 5 == modifyType.getNumber()) {
                        // isExitCMD is set only when this client sent its own exit request, so any
                        // removal result for that request finishes the activity without touching
                        // the member list.
                        if (isExitCMD) {
                            // Own actively exited
                            super.onBackPressed();
                            return;
                        }
                        for (Integer userId : changeUserIdList) {
                            if (startMeetBean.userId != userId) {
                                // The bean is read before removeMeeter drops it from the list; it
                                // is still needed afterwards to choose the join/leave tip.
                                MeetListBean meetListBean = meetListFragment.getMeetListBean(userId.intValue());
                                meetListFragment.removeMeeter(userId);
                                if (janusClient != null) {
                                    janusClient.removeJanusConnectorByFeedId(userId.intValue(), false);
                                }
                                if (meetListBean != null) {
                                    tipMeeterJoinChange(false, meetListBean.isWait());
                                }
                            } else {
                                // I was removed myself
                                super.onBackPressed();
                                return;
                            }
                        }
                    }
                    break;
                case 1053:
                    if (ext instanceof MeetListBean) {
                        MeetListBean findMeeter = (MeetListBean) ext;
                        boolean updateOk = convert2MeetListBean(IMGroup.IMChangeGroupMemberInfoRsp.parseFrom(parser), findMeeter);
                        hasVideoChanged = false;
                        // Update my own member info after handing over the manager role.
                        MeetListBean myselfInBean = meetListFragment.getMyselfBean();
                        // Reset on every 1053 response; it ends up true only when the update
                        // succeeded and this user's own bean exists, and then this user's entry is
                        // re-sent with role 2.
                        isHandoverManager = false;
                        if (updateOk && myselfInBean != null) {
                            isHandoverManager = true;
                            modifyMemberInfo(myselfInBean,
                                    IMBaseDefine.GroupMemberInfo.newBuilder().setAvStatus(myselfInBean.avState)
                                            .setBanLevel(myselfInBean.banLevel).setNickname(myselfInBean.name).setOnlineStatus(MeetListBean.PB_ONLINE)
                                            .setRole(MeetControlBean.ROLE_ADMIN).setUserId((int) myselfInBean.id));

                        }
                    }
                    break;
                case 1059:
                    IMGroup.IMChangeGroupFieldRsp iMChangeGroupFieldRsp = IMGroup.IMChangeGroupFieldRsp.parseFrom(parser);
                    if (iMChangeGroupFieldRsp.getResultCode() != 0) {
                        toast(R.string.op_failed);
                        reportLog("err", "IM response error: " + iMChangeGroupFieldRsp.getResultCode());
                        // On a failed field change, return before the mute refresh so the list
                        // keeps its current state.
                        return;
                    }

                    // Mute state is not refreshed for focus changes.
                    if (null != meetListFragment && !"changeFocus".equals(ext)) {
                        IMBaseDefine.GroupInfo2 groupInfo = iMChangeGroupFieldRsp.getGroupInfo();
                        List<MeetListBean> list = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);
                        modifyAllMute(groupInfo.getAllMute() == 1, list);
                    }
                    break;
                case 1051:
                    onGetGroupMemberInfoResponse(parser);
                    break;
                default:
                    break;
            }
            return;
        }
        if (6 == serviceId) {
            if (commandId == 1537) {
                printe("-----receive switch response ok.-----");
            }
            return;
        }
        // Services other than 4 and 6 are dispatched by command id only. So 1053 here just logs,
        // while 1053 under service 4 updates member info.
        switch (commandId) {
            case 2310:
                // Parse or switch errors are only printed; a failed own switch leaves the current
                // room and Janus session as they are.
                try {
                    IMMeeting.IMSwitchInMeetingRsp rsp = IMMeeting.IMSwitchInMeetingRsp.parseFrom(parser);
                    if (rsp.getResultCode() != 0) {
                        printe("----------switch room IM error: " + rsp.getResultCode());
                        return;
                    }
                    int userId = rsp.getUserId();
                    int toRoomId = rsp.getNewRoomId();
                    // Only our own switch rebuilds IM state and Janus. For another user, only the
                    // list moves them, toward the waiting room when toRoomId equals waitRoomId.
                    if (userId == startMeetBean.userId) {// own switch room, reload IM and Janus
                        if (meetListFragment.switchRoom() != null) {
                            meetListFragment.onSettingChangeNotify(rsp.getDestGroupInfo());
                            recreateJanus(toRoomId);

                            // update
                            updateMessageCount(startMeetBean.currentInWait ? msgCountWait : msgCountChat);
                            if (chatFragment != null) {
                                String title = getResources().getString(startMeetBean.currentInWait ? R.string.meet_chat_title_wait : R.string.meet_chat_title_chat);
                                chatFragment.updateTitle(title);
                                chatFragment.switchRoom(toRoomId, meetListFragment.isForbidChat(startMeetBean.currentInWait));
                            }
                            if (startMeetBean.currentInWait) {
                                // Play the waiting room video based on the server-side policy.
                                playWaitVideo(MeetListFragment.playWaitVideo);
                            } else {
                                playWaitVideo(false);
                            }
                            // Enable the video selector of the current room only.
                            if (isEnableAutoSelectVideo()) {
                                // Exactly one selector stays enabled: the current room's on, the
                                // other room's off.
                                setVideoSelectorEnable(startMeetBean.currentInWait, true);
                                setVideoSelectorEnable(!startMeetBean.currentInWait, false);
                            }
                        } else {
                            toast(R.string.op_failed);
                        }
                    } else {
                        boolean switchWait = startMeetBean.waitRoomId == toRoomId;
                        meetListFragment.switchRoom(switchWait, userId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1049:
                if (ext instanceof MeetListBean) { // clean this meeter.
                    meetListFragment.kickOutWaiter((MeetListBean) ext);
                }
                break;
            case 1053:
                IMGroup.IMChangeGroupMemberInfoRsp changeMemberInfoRsp = IMGroup.IMChangeGroupMemberInfoRsp.parseFrom(parser);
                printe("--------change member ok--------- " + changeMemberInfoRsp);
                break;
            case 2307:
                onMeetListImResponse(commandId, true, parser);
                break;
            case 2313:
                IMMeeting.IMChangeMeetingInfoRsp changeMeetingInfoRsp = IMMeeting.IMChangeMeetingInfoRsp.parseFrom(parser);
                if (changeMeetingInfoRsp.getResultCode() == 0) {
                    if (isConfigAdCmd) {// config AD
                        printe("-----config AD success-----");
                        isConfigAdCmd = false;
                        MeetListFragment.adInfo = changeMeetingInfoRsp.getAdInfo();
                        boolean playWaitVideo = MeetListFragment.parseAdInfo(startMeetBean.userId, MeetListFragment.adInfo);
                        // Clearing this lets the waiting video play again after a new AD config,
                        // even if the user had closed it before.
                        selfCloseWaitVideo = false;
                        playWaitVideo(playWaitVideo);
                        MeetListFragment.playWaitVideo = playWaitVideo;
                    } else {
                        int newMeetingStatus = changeMeetingInfoRsp.getStatus();
                        // Order matters: a destroyed status goes to the rating page and finishes;
                        // pause and running only toggle the pause UI.
                        if (isDestroyMeeting(newMeetingStatus)) {
                            ActivityRouter.enterRatingPage(this, startMeetBean.meetId, startMeetBean.nickName);
                            super.onBackPressed(); // finish
                        } else if (isPauseMeeting(newMeetingStatus)) {
                            updatePauseState(true);
                        } else if (isRunningMeeting(newMeetingStatus)) {
                            updatePauseState(false);
                        }
                    }
                } else {
                    onImError(serviceId, commandId, ext);
                }
                // Cleared after every 2313 response, so the next status response is not read as an
                // AD config.
                isConfigAdCmd = false;
                break;
            default:
                break;
        }
    }

    private void onImError(int serviceId, int commandId, Object ext) {
        if (isDestroyed()) {
            printe("---onImError return---");
            return;
        }
        if (4 == serviceId) {
            if (commandId == 1031) {
                printe("--------onImError---------" + "sid: " + serviceId + " cid: " + commandId + " obj: " + ext);
                if (isExitCMD) {
                    super.onBackPressed();
                }
            } else {
                toast(R.string.op_failed);
            }
        } else if (6 == serviceId) {
            if (commandId == 1537) {
                printe("-----receive switch response error.-----");
                toast(R.string.op_failed);
                reportLog("err", "receive switch response error");
            }
        } else {
            switch (commandId) {
                case 2313:
                    if (forceExit) {
                        super.onBackPressed();
                    } else {
                        if (isConfigAdCmd) {
                            toast(R.string.op_failed);
                        } else {
                            toast(R.string.change_meet_state_error);
                        }
                    }
                    isConfigAdCmd = false;
                    break;
                case 1053:
                    printe("--------change member not ok---------");
                    break;
                case 2307:
                    onMeetListImResponse(commandId, false, null);
                    break;
                default:
                    break;
            }
        }
    }

    private void onMeetListImResponse(int commandId, boolean responseSuccess, CodedInputStream parser) {
        if (meetListFragment != null) {
            try {
                int resultCode = meetListFragment.onImResponse(commandId, responseSuccess, parser);
                if (0 != resultCode) {
                    int value =
                            12 == resultCode ? R.string.tip_disable_join_when_kick : R.string.tip_meet_has_finished;
                    exitMeetActivity(getResources().getString(value), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                toast(R.string.op_failed);
            }
        }
    }

    private void setIMBusy(boolean isIMBusy) {
        MeetRoomActivity2.this.isIMBusy = isIMBusy;
    }

    private boolean isIMBusy() {
        return isIMBusy;
    }

    public static void setJoinInfo(IMMeeting.IMJoinMeetingRsp joinInfo) {
        cacheJoinInfoForMeetList = joinInfo;
    }

    public static void clearCacheJoinInfo() {
        cacheJoinInfoForMeetList = null;
    }

    private boolean isTopInTask() {
        try {
            Object service = MeetRoomActivity2.this.getSystemService(ACTIVITY_SERVICE);
            if (service instanceof ActivityManager) {
                // Only the single top task is read; an empty or null list means "not on top".
                final List<ActivityManager.RunningTaskInfo> taskList = ((ActivityManager) service).getRunningTasks(1);
                if (taskList != null && taskList.size() > 0) {
                    ActivityManager.RunningTaskInfo info = taskList.get(0);
                    if (getLocalClassName().equals(info.topActivity.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void finish() {
        try {
            // Cached audio state per meeting: 1 when the mute button is disabled, 2 when it is
            // activated (muted), 0 otherwise. Errors are swallowed so finish always goes on.
            int state = 1;
            if (muteView.isEnabled()) {
                if (muteView.isActivated()) {
                    state = 2;
                } else {
                    state = 0;
                }
            }
            audioState.put(startMeetBean.meetId, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopRTCBackgroundService();
        // If this screen is not on top of its task, the main activity is opened first so finishing
        // does not leave the user elsewhere. Any failure in the check counts as "not on top".
        boolean top = isTopInTask();
        if (!top) {
            ActivityRouter.enterMainActivity(this);
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        if (isAudioTesting()) {
            confirmExitAudioTest();
            return;
        }

        if (null != chatFragment) {
            // The chat panel is hidden when slid fully right (translationX == width). Back first
            // closes the emoji panel, then the chat panel, and only then tries to exit.
            if (chatRoot.getWidth() != chatRoot.getTranslationX()) {
                if (chatFragment.hideEmojiPanel()) {
                    return;
                } else {
                    showChatPanel(false);
                    return;
                }
            }
        }
        if (null != meetListFragment) {
            // The member list is hidden when slid fully left (translationX == -width).
            if (-meetListRoot.getWidth() != meetListRoot.getTranslationX()) {
                showMeetListPanel(false);
                return;
            }
        }

        // forceExit makes a failed finish-meeting request (2313 error) still leave the screen
        // instead of only toasting.
        forceExit = true;
        exitMeet();
    }

    private void exitMeet() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_exit_meet, null);
        MeetDialog dialog0 = new MeetDialog(this, R.style.baseDialogStyle).setTitle(R.string.tip).setView(dialogView);
        if (isMeetCreator()) {
            AlertDialog dialog1 = dialog0.create();
            ((TextView) dialogView.findViewById(R.id.message)).setText(R.string.confirm_finish_meet);
            dialogView.findViewById(R.id.exit_tip).setVisibility(View.VISIBLE);

            dialogView.findViewById(R.id.dialog_operating_area).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(view -> {
                dialog1.dismiss();
            });
            TextView confirm = dialogView.findViewById(R.id.dialog_confirm);
            // The creator's confirm button starts disabled and grey for a countdown, e.g. 5
            // seconds gives a 5000 ms counter ticking every 500 ms.
            int tempCountDown = TempConfig.getCountDownSeconds();
            confirm.setText("确定(" + tempCountDown + ")");
            confirm.setEnabled(false);
            confirm.setTextColor(getResources().getColor(R.color.grey));
            confirm.setOnClickListener(v -> toExitMeet());
            dialog1.show();
            dialogList.add(dialog1);
            final TimeCounter timeCounter = new TimeCounter((tempCountDown) * 1000, 500L, confirm);
            timeCounter.start();
            // Cancel the counter on dismiss so it stops updating the button of a closed dialog,
            // and drop the dialog from dialogList.
            dialog1.setOnDismissListener(dialog -> {
                timeCounter.cancelCount();
                dialogList.remove(dialog);
            });
        } else {
            dialogView.findViewById(R.id.dialog_operating_area).setVisibility(View.GONE);
            AlertDialog dialog1 = dialog0.setOnDismissListener(dialog -> dialogList.remove(dialog))
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        toExitMeet();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    }).create();
            dialog1.show();
            dialogList.add(dialog1);
        }
    }

    private void toExitMeet() {
        showLoading();
        // A single 800 ms grace period: after it the exit goes ahead whether or not the peer
        // connections are ready.
        if (isAllPCReady()) {
            onClickConfirmExit();
        } else {
            postDelay(this::onClickConfirmExit, 800);
        }
    }

    private boolean canFinishMeet() {
        if (null == meetListFragment) {
            return true;
        }
        int total = 0;
        List<MeetListBean> beans = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);
        for (MeetListBean bean : beans) {
            // ++total runs only for online members with audio. Finishing is refused once two such
            // members exist, e.g. the creator plus one speaking attendee gives 2 and returns
            // false.
            if (bean.online && bean.hasAudio && ++total >= 2) {
                return false;
            }
        }
        return true;
    }

    private void tipManagerCannotFinishMeet() {
        AlertDialog dialog1 = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_can_not_finish_meet)
                .setOnDismissListener(dialog -> dialogList.remove(dialog))
                .setPositiveButton(R.string.got_it, (dialog, which) -> {
                }).create();
        dialog1.show();
        dialogList.add(dialog1);
    }

    private void onClickConfirmExit() {
        if (isMeetCreator()) {
            requestFinishMeet();
        } else {
            requestExitMeet();
        }
    }

    private void requestExitMeet() {
        if (null == imService) {
            super.onBackPressed();
            return;
        }
        IMGroup.IMGroupChangeMemberReq req = IMGroup.IMGroupChangeMemberReq.newBuilder()
                .setGroupId((int) (startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                .setUserId((int) startMeetBean.userId)
                .setChangeType(IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_DEL)
                .setRelatedGroupId((int) (startMeetBean.currentInWait ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                .addMemberIdList((int) startMeetBean.userId)
                .build();
        // Set before sending so both the 1031 response and the 1031 error close the activity.
        isExitCMD = true;
        sendImRequest(4, 1031, req);
    }

    private void requestFinishMeet() {
        if (null == imService) {
            super.onBackPressed();
            return;
        }
        if (!canFinishMeet()) {
            dismissLoading();
            tipManagerCannotFinishMeet();
            return;
        }
        IMMeeting.IMChangeMeetingInfoReq req = IMMeeting.IMChangeMeetingInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setMeetingId((int) startMeetBean.meetId)
                .setStatus(MEET_STATUS_DESTROY)
                .build();
        // Cleared so the 2313 response is handled as a meeting status change, not as an AD config.
        isConfigAdCmd = false;
        sendImRequest(9, 2313, req);
    }

    private boolean isMeetCreator() {
        return MeetControlBean.ROLE_SUPER_ADMIN == localUser.role;
    }

    private void recreateJanus(int roomId) {
        recreateJanus(roomId, false);
    }

    private void recreateJanus(int roomId, boolean logout) {
        showLoading();
        doRecreateAfterAllPCReady(roomId, logout);
    }

    private void doRecreateJanus(int roomId, boolean logout) {
        // Only a logout shuts the client down and releases every surface. A plain room switch
        // keeps the client and re-adds the remote large surface.
        if (janusClient != null && logout) {
            hasScreenShareInit = false;
            janusClient.shutdown(RECREATE_JANUS);
        }
        closeFloatPicture();
        largeSurfaceContainer.removeAllViews();
        surfaceListContainer.removeAllViews();
        releaseLargeVideoTrack();
        if (logout) {
            if (null != largeSurfaceForRemote) {
                largeSurfaceForRemote.release();
                largeSurfaceForRemote = null;
            }
            if (null != mockLocalView) {
                mockLocalView.release();
                mockLocalView = null;
            }
            if (null != realLocalView) {
                realLocalView.release();
                realLocalView = null;
            }
        } else {
            if (null != largeSurfaceForRemote) {
                largeSurfaceContainer.addView(largeSurfaceForRemote);
            }
        }
        // Pending posts and the countdown are cleared before the delayed restart so stale
        // callbacks cannot run against the rebuilt views.
        clearAllPostRunnable();
        cancelCountDown();
        // Logout waits 1200 ms before a full init; a room switch waits 200 ms and then refreshes
        // AV state 100 ms after switching.
        postDelay(() -> {
            setFocusUserId(0);
            isRecreating = true;
            if (logout) {
                init(roomId);
                delayTurnOnToast();
            } else {
                janusSwitchRoom(roomId);
                hasPublisherReachLimit = false;
                if (!logout) {
                    postDelay(MeetRoomActivity2.this::updateAVStateWhenSwitchRoom, 100);
                }
            }
        }, logout ? 1200 : 200);
    }

    private boolean isAllPCReady() {
        // With no client or no connections there is nothing to wait for, so this counts as ready.
        if (janusClient == null) return true;
        final Collection<WebRTCUtils.PeerConnectionWrapper> wrappers = janusClient.getWebRTC().getAllPeerConnections();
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
     * Re-checks every 500 ms until all peer connections are ready, or until the config says to
     * ignore readiness. isCheckingPCState stays true while it waits.
     */
    private void doRecreateAfterAllPCReady(long roomId, boolean logout) {
        isCheckingPCState = true;
        if (TempConfig.isEnableIgnorePCReady() || isAllPCReady()) {
            printe("-[]--------------allPC is Ready---");
            doRecreateJanus((int) roomId, logout);
            isCheckingPCState = false;
        } else {
            printe("-[]--------------allPC no Ready, delay--- ");
            postDelay(() -> doRecreateAfterAllPCReady(roomId, logout), 500);
        }
    }

    /**
     * @param avState audio/video state to set
     * @param banLevel ban level to set
     */
    private void opMemberAV(MeetListBean item, int avState, int banLevel) {
        // Online status is sent as 1 or 0 from item.online; the name, role and id are copied from
        // the item unchanged.
        modifyMemberInfo(item,
                IMBaseDefine.GroupMemberInfo.newBuilder().setAvStatus(avState)
                        .setBanLevel(banLevel).setNickname(item.name)
                        .setOnlineStatus(item.online ? MeetListBean.PB_ONLINE : MeetListBean.PB_OFFLINE)
                        .setRole(item.role).setUserId((int) item.id));
    }

    /**
     * Moves every online member of one room to the other room
     */
    private void changeAllToAnotherRoom(boolean bool) {
        if (meetListFragment == null) {
            return;
        }
        // The limit counts members of both rooms together, and exceeding it cancels the whole
        // batch, so nobody is moved. For example, 15 in the chat room plus 6 waiting gives 21,
        // which only shows the toast.
        if (meetListFragment.getMemberCount(true) + meetListFragment.getMemberCount(false)  > 20) {
            toast(R.string.tip_group_member_full);
            return;
        }
        // When bool is true, the members come from the non-wait list (!bool) and go to the wait
        // room. When it is false, waiting members go to the chat room.
        long roomId = bool ? startMeetBean.waitRoomId : startMeetBean.chatRoomId;
        for (MeetListBean cb : meetListFragment.getMeetListItemBean( !bool)) {
            if (cb.online) {
                // Role-3 members are left where they are, but the current user is moved even when
                // holding role 3.
                if (MeetControlBean.ROLE_SUPER_ADMIN == cb.role && cb.id != startMeetBean.userId) {
                    printe("----------Batch change room skip(Manager): " + cb.name);
                    continue;
                }
                if (cb.isAudioTestState()) {
                    printe("----------Batch change room skip(Audio testing): " + cb.name);
                    continue;
                }
                printe("----------Batch change room: " + cb.name);
                opMoveRoom(cb, 9, roomId);
            } else {
                printe("----------Batch change room skip(offline): " + cb.name);
            }
        }
    }

    /**
     * Shows the user picker for the ad configuration
     */
    private void selectUser() {
        // Only one picker exists at a time. The old one is dismissed and its reference cleared
        // before a new one is built.
        dismissSelectUser(); //Close the previous picker first
        if (meetListFragment == null) {
            return;
        }
        ArrayList<SelectUserBean> data = getAllWaitUserForAD();
        mBottomSheetSelectUser = new BottomSheetSelectUser(this);
        mBottomSheetSelectUser.setMenuItem(data);
        mBottomSheetSelectUser.setOnConfirmSelect(new BottomSheetSelectUser.OnConfirmSelect() {
            @Override
            public void onConfirm(List<Long> selectData) {
                printe("----------onConfim-----------: " + selectData);
                sendADConfig(selectData);
            }
        });
        mBottomSheetSelectUser.show();
    }
    /**
     * Builds the data shown in the user picker, excluding members with role 4
     */
    private ArrayList<SelectUserBean> getAllWaitUserForAD() {
        ArrayList<SelectUserBean> res = new ArrayList<>();
        if (meetListFragment == null) {
            return res;
        }
        List<MeetListBean> temp = meetListFragment.getMeetListItemBean(true);
        for (MeetListBean item : temp) {
            // Role-4 members are not offered. The rest start preselected if they already appear in
            // the stored ad info.
            if (MeetControlBean.ROLE_BUYER == item.role) {
                continue;
            }
            SelectUserBean nav = new SelectUserBean();
            nav.selected = MeetListFragment.parseAdInfo(item.id, MeetListFragment.adInfo);
            nav.uid = item.id;
            nav.name = item.name;
            res.add(nav);
        }
        return res;
    }
    private void sendADConfig(List<Long> data) {
        JSONArray array = new JSONArray();
        // An empty selection is sent as "[]". If building the array fails midway, the entries
        // added so far are still sent.
        try {
            for (Long uid : data) {
                JSONObject object = new JSONObject();
                object.put("uid", uid);
                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        IMMeeting.IMChangeMeetingInfoReq req = IMMeeting.IMChangeMeetingInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setMeetingId((int) startMeetBean.meetId)
                .setAdInfo(array.toString()).build();
        // The flag is raised before the request goes out.
        isConfigAdCmd = true;
        sendImRequest(9, 2313, req);
    }

    private void dismissSelectUser() {
        if (mBottomSheetSelectUser != null) {
            mBottomSheetSelectUser.dismiss();
        }
        mBottomSheetSelectUser = null;
    }

    private void showWaitVideoSelectUserDialog() {
        selectUser();
    }

    private MeetListFragment.OnControlMeeterListener createControlMeeterListener() {
        return new MeetListFragment.OnControlMeeterListener() {
            @Override
            public void onSetting(MeetControlBean item) {
                // For actions 29 and 13, a null tag selects the true direction, and any non-null
                // tag selects false.
                if (MeetControlBean.ACTION_MOVE_ROOM_ALL == item.action) {
                    changeAllToAnotherRoom(item.tag == null);
                    return;
                }

                if (MeetControlBean.ACTION_SHOW_WAIT_VIDEO == item.action) {
                    showWaitVideoSelectUserDialog();
                    return;
                }

                //send janus request
                if (MeetControlBean.ACTION_MUTE_ALL == item.action) {
                    if (janusClient != null) {
                        janusClient.sendMuteAllForJanus(getCurrentRoomId(), item.tag == null);
                    }
                }

                //IM
                IMGroup.IMChangeGroupFieldReq.Builder builder =
                        IMGroup.IMChangeGroupFieldReq.newBuilder()
                                .setUserId((int) startMeetBean.userId)
                                .setGroupId((int) getCurrentRoomId())
                                .setField(MeetControlBean.getFieldId(item.action))
                                .setFieldValue(MeetControlBean.hasFieldSet(item) ? "0" : "1")
                        ;
                sendImRequest(4, 1059, builder.build());
            }

            @Override
            public void onControl(MeetListBean item, MeetControlBean action) {
                onMeetMenuClick(item, action);
            }

        };
    }

    private String convertHex(int value) {
        return Integer.toHexString(value);
    }

    private void opMoveRoom(MeetListBean actionUser, int serviceId, long roomId) {
        if(actionUser == null) return;
        // Moving yourself sends a switch request whose old and new rooms come from isWait(), so
        // the roomId argument is not used on this path. Everyone else gets a P2P command that
        // carries roomId.
        if (actionUser.id == startMeetBean.userId) {
            IMMeeting.IMSwitchInMeetingReq req = IMMeeting.IMSwitchInMeetingReq.newBuilder()
                    .setNewRoomAdminId((int) startMeetBean.userId)
                    .setUserId((int) actionUser.id)
                    .setOldRoomId((int) (actionUser.isWait() ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                    .setNewRoomId((int) (actionUser.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                    .addSwitchUserIdList((int) actionUser.id)
                    .build();
            sendImRequest(serviceId, 2310, req, actionUser);
        } else {
            // activeRm is 1 for a member currently in the wait room and 2 otherwise. Every value
            // inserted is a number, so the JSON needs no escaping.
            String json = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"changeRoom\", \"activeRm\": " + (actionUser.isWait() ? 1 : 2) +",\"toRoomId\": " + roomId + "}";
            IMSwitchService.IMP2PCmdMsg req = IMSwitchService.IMP2PCmdMsg.newBuilder()
                    .setFromUserId((int) startMeetBean.userId)
                    .setToUserId((int) actionUser.id)
                    .setCmdMsgData(json)
                    .build();
            sendImRequest(6, 1537, req, actionUser);
        }
        // The busy flag is cleared right after the request is handed off, on both branches,
        // without waiting for a reply.
        setIMBusy(false);
    }

    private void onMeetMenuClick(MeetListBean who, MeetControlBean action) {
        printe("------who: " + who.name + "  action: " + getResources().getString(action.stringRes));

        //offline unclickable
        if (!who.online
                && MeetControlBean.ACTION_KICK_OUT != action.action
                && MeetControlBean.ACTION_CHECK_COMPANY_INFO != action.action
                && MeetControlBean.ACTION_CHECK_COMPANY_VR != action.action) {
            printe("--------ignore offline: " + who.name);
            toast(R.string.meet_tip_meeter_offline);
            return;
        }

        switch (action.action) {
            case MeetControlBean.ACTION_DISABLE_AUDIO://muteAudio
                // The avState bit 0 is cleared and banLevel bit 2 is set. For example, avState 3
                // becomes 2 and banLevel 0 becomes 4.
                changeAVStateWithJanus(who.id, who.avState & ~MeetListBean.PB_HAS_AUDIO, who.banLevel | MeetListBean.PB_FORBID_AUDIO);
                break;
            case MeetControlBean.ACTION_ENABLE_AUDIO:
                // This sets avState bit 0 and clears banLevel bits 0 and 2. For example, banLevel
                // 7 becomes 2.
                changeAVStateWithJanus(who.id, who.avState | MeetListBean.PB_HAS_AUDIO, who.banLevel & ~5);
                break;
            case MeetControlBean.ACTION_DISABLE_VIDEO:
                if (who.id == startMeetBean.userId) {
                    changeAVStateWithJanus(who.id, who.avState, who.banLevel | MeetListBean.PB_FORBID_VIDEO);
                } else {
                    // The current user changes video through Janus. Other members are asked with a
                    // P2P command.
                    changeOtherVideoStateWithP2P(who.id, "muteVideo");
                }
                break;
            case MeetControlBean.ACTION_ENABLE_VIDEO:
                // The video limit is checked before anything is sent, so an over-limit request
                // reaches neither Janus nor the P2P channel.
                if(isVideoCountLimit()){
                    tipVideoCountLimit();
                    return;
                }
                if (who.id == startMeetBean.userId) {
                    // ~3 clears banLevel bits 0 and 1. For example, 7 becomes 4.
                    changeAVStateWithJanus(who.id, who.avState | MeetListBean.PB_HAS_VIDEO, who.banLevel & ~3);
                } else {
                    changeOtherVideoStateWithP2P(who.id, "unmuteVideo");
                }
                break;
            case MeetControlBean.ACTION_DISABLE_CHAT:
                // This sets the low three banLevel bits, so 0 becomes 7.
                opMemberAV(who, who.avState, who.banLevel | 7);
                break;
            case MeetControlBean.ACTION_ENABLE_CHAT:
                opMemberAV(who, who.avState, who.banLevel & ~MeetListBean.PB_FORBID_CHAT);
                break;
            case MeetControlBean.ACTION_MOVE_TO_WAIT://move_waitroom_to_chatroom
            case MeetControlBean.ACTION_MOVE_TO_MEET://move in chatroom
                int tag = action.action;
                // The target is always the room opposite to the one who is in. The id is narrowed
                // to int before opMoveRoom widens it back to long.
                opMoveRoom(who, 9, (int) (who.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId));
                break;
            case MeetControlBean.ACTION_SET_ADMIN://set_host
                alertOP(9, R.string.tip_set_host, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(MeetListBean.PB_ONLINE)
                            .setRole(MeetControlBean.ROLE_ADMIN)
                            .setUserId((int) who.id);
                    modifyMemberInfo(who, builder);
                });
                break;
            case MeetControlBean.ACTION_CANCEL_ADMIN:
            case MeetControlBean.ACTION_SET_JOINER://set_normal
                alertOP(10, R.string.tip_set_normal, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(MeetListBean.PB_ONLINE)
                            .setRole(MeetControlBean.ROLE_NORMAL)
                            .setUserId((int) who.id)
                            ;
                    modifyMemberInfo(who, builder);
                });
                break;
            case MeetControlBean.ACTION_KICK_OUT://kickUser
                kickUser(who);
                break;
            case MeetControlBean.ACTION_MODIFY_NICKNAME://modifyNickname
                modifyNickName(who);
                break;
            case MeetControlBean.ACTION_FOCUS_VIDEO://Focus video operation notifies IM
                if (MeetListBean.hasVideo(who.avState)) {
                    IMGroup.IMChangeGroupFieldReq.Builder builder = IMGroup.IMChangeGroupFieldReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setGroupId((int) getCurrentRoomId())
                            .setField(MeetControlBean.getFieldId(action.action))
                            .setFieldValue(String.valueOf(who.id));
                    sendImRequest(4, 1059, builder.build(), "changeFocus");
                } else {
                    alertOP(16, R.string.tip_focus_video_no_video, "", null);
                }
                break;
            case MeetControlBean.ACTION_FOCUS_VIDEO_CANCEL:
                alertOP(17, R.string.tip_focus_video_cancel, who.name, () -> {
                    IMGroup.IMChangeGroupFieldReq.Builder builder = IMGroup.IMChangeGroupFieldReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setGroupId((int) getCurrentRoomId())
                            .setField(MeetControlBean.getFieldId(action.action))
                            .setFieldValue("0");
                    sendImRequest(4, 1059, builder.build(), "changeFocus");
                });
                break;
            case MeetControlBean.ACTION_SET_BUYER://set_buyer
                alertOP(18, R.string.tip_set_buyer, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(MeetListBean.PB_ONLINE)
                            .setRole(MeetControlBean.ROLE_BUYER)
                            .setUserId((int) who.id);
                    modifyMemberInfo(who, builder);
                    if (MeetListBean.hasVideo(who.avState) && !MeetListBean.isForbidVideo(who.banLevel)) {
                        // Role-4 members are counted in the room the current user is in, not
                        // necessarily the room who is in.
                        List<MeetListBean> members = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);
                        int buyerCount = 0;
                        for (int index = 0; index < members.size(); index++) {
                            if (MeetControlBean.ROLE_BUYER == members.get(index).role) {
                                buyerCount++;
                            }
                        }
                        //No role-4 member yet: click this member's video surface
                        if (buyerCount == 0) {
                            EcerRTCSurface surface = janusClient.getWebRTC().findRTCSurfaceByFeedId(who.id);
                            if (surface != null) {
                                viewPerformClick(surface);
                            }
                        }
                    }
                });
                break;
            case MeetControlBean.ACTION_NOTIFY_SWITCH_MIC://cancel_audio_control
                String json = "{\"cmd\": \"changeAudio\", \"meetingId\": " + startMeetBean.meetId + "}";
                IMSwitchService.IMP2PCmdMsg req = IMSwitchService.IMP2PCmdMsg.newBuilder()
                        .setFromUserId((int) startMeetBean.userId)
                        .setToUserId((int) who.id)
                        .setCmdMsgData(json)
                        .build();
                sendImRequest(6, 1537, req, who);
                // As with room moves, the busy flag is cleared as soon as the command is sent.
                setIMBusy(false);
                break;
            case MeetControlBean.ACTION_ADJUST_VOLUME:
                showAdjustVolumeDialog(who);
                break;
            case MeetControlBean.ACTION_SWITCH_AEC:
                if (janusClient == null || meetListFragment == null) return;

                // While AEC is off for that room, it cannot be switched when more than MAX_AUDIO_AEC
                // members have audio.
                if (!meetListFragment.getAECState(who.isWait()) && getAudioCount(who.isWait()) > MAX_AUDIO_AEC) {//close aec
                    tipAudioExceedOnAEC();
                    return;
                }
                // switchAEC flips the stored state and returns the value sent to Janus, keeping
                // the list and the server in step.
                boolean cancelAEC = meetListFragment.switchAEC(who.isWait());
                janusClient.sendAECOnOff(getCurrentRoomId(), who.id, cancelAEC);
                break;
            case MeetControlBean.ACTION_SET_MANAGER://set_manager
                alertOP(24, R.string.tip_set_manager, who.name, () -> {
                    IMBaseDefine.GroupMemberInfo.Builder builder = IMBaseDefine.GroupMemberInfo.newBuilder()
                            .setAvStatus(who.avState)
                            .setBanLevel(who.banLevel)
                            .setNickname(who.name)
                            .setOnlineStatus(MeetListBean.PB_ONLINE)
                            .setRole(MeetControlBean.ROLE_SUPER_ADMIN)
                            .setUserId((int) who.id)
                            ;
                    modifyMemberInfo(who, builder);
                });
                break;
            case MeetControlBean.ACTION_CHECK_COMPANY_INFO://Company profile
                ActivityRouter.enterCompanyInfoActivity(this, who.companyIntroUrl, getResources().getString(R.string.title_company_intro));
                break;
            case MeetControlBean.ACTION_CHECK_COMPANY_VR://Company VR
                ActivityRouter.enterCompanyInfoActivity(this, who.companyVrUrl, getResources().getString(R.string.title_company_vr));
                break;
            case MeetControlBean.ACTION_REFRESH_CLIENT:
                refreshClient(who);
                break;
            case MeetControlBean.ACTION_ENTER_AUDIO_TEST://Sound test
                sendAudioTestCMD(who);
                break;
            case MeetControlBean.ACTION_EXIT_AUDIO_TEST://End the audio test
                if(who.id == startMeetBean.userId){//myself
                    exitAudioTest();
                } else {//other
                   // If we are being tested, the test is ended on both sides. Otherwise, every
                   // online wait-room member under test except ourselves is sent the command.
                   if(isAudioTesting()){//other and testing us
                       sendAudioTestCMD(who);
                       exitAudioTest();
                   } else {//other and testing other, stop
                       if(meetListFragment == null) return;
                       List<MeetListBean> allWait = meetListFragment.getMeetListItemBean(true);
                       if(allWait == null) return;
                       for (MeetListBean item : allWait){
                           if(!item.online) continue;
                           if(!item.isAudioTestState()) continue;
                           if(item.id == startMeetBean.userId) continue;
                           sendAudioTestCMD(item);
                       }
                   }
                }
                break;
            case MeetControlBean.ACTION_DIAGNOSIS://voice diagnosis
                opDiagnosis(who);
                break;
            default:
                break;
        }
    }

    private void tipAudioExceedOnAEC() {
        MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
        builder.setTitle(R.string.tip).setMessage(getResources().getString(R.string.tip_audio_exceed_aec, String.valueOf(MAX_AUDIO_AEC))).setOnDismissListener(item -> dialogList.remove(item)).setPositiveButton(R.string.confirm, (dialog, which) -> {

        });
        // Each dialog is added to dialogList after show(), and its dismiss listener takes it out
        // again.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        dialogList.add(alertDialog);
    }

    private int getAudioCount(boolean alertDivWait) {
        return meetListFragment == null ? 0 : meetListFragment.getAudioCount(alertDivWait);
    }

    private void showAdjustVolumeDialog(MeetListBean who) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_adjust_volume, null);
        final TextView showValue = view.findViewById(R.id.show_value);
        showValue.setText(who.volume + "");
        final SeekBar bar = view.findViewById(R.id.seek_bar);
        bar.setProgress(who.volume);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showValue.setText(progress + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
        builder.setOnDismissListener(item -> dialogList.remove(item)).setView(view).setNegativeButton(R.string.cancel, (dialog, which) -> {

        }).setPositiveButton(R.string.confirm, (dialog, which) -> {
            int progress = bar.getProgress();
            sendAdjustVolume(who.id, progress);
            // The local volume is updated only on confirm and after the request is sent. Cancel
            // leaves who.volume unchanged.
            who.volume = progress;
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        dialogList.add(alertDialog);
    }

    private void sendAdjustVolume(long who, int volume) {
        if (janusClient != null) {
            janusClient.sendAdjustVolume(getCurrentRoomId(), who, volume);
        }
    }

    /**
     * Each dismiss listener is cleared before dismissing because those listeners remove the dialog
     * from dialogList. Left in place, they would change the list while this loop walks it
     * (ConcurrentModificationException).
     */
    private void dismissAllDialog() {
        for (Dialog item : dialogList) {
            if (item != null) {
                item.setOnDismissListener(null);
                item.dismiss();
            }
        }
        dialogList.clear();
    }

    private void alertOP(final int flag, int prompResId, String who, Runnable uiRun) {
        String msg = getResources().getString(prompResId, who);

        SpannableString msp = new SpannableString(msg);
        // Only the name padded by single spaces is coloured, and only its first occurrence. If the
        // message has no such match, it is shown uncoloured.
        String flagWho = " " + who + " ";
        int flagWhoPosition = msg.indexOf(flagWho);
        if (flagWhoPosition >= 0) {
            msp.setSpan(new ForegroundColorSpan(0xFF00A43D), flagWhoPosition, flagWhoPosition + flagWho.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        alertOP(flag, msp, uiRun);
    }

    private void alertOP(final int flag, CharSequence prompResId, Runnable uiRun) {
        if (24 == flag) {
            View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_exit_meet, null);
            MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
            builder.setTitle(R.string.tip).setView(view);

            AlertDialog dialog = builder.create();

            TextView msg = view.findViewById(R.id.message);
            msg.setText(prompResId);
            view.findViewById(R.id.dialog_operating_area).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
                dialog.dismiss();
            });

            //Confirm stays disabled until the countdown ends
            final TextView confirm = view.findViewById(R.id.dialog_confirm);
            // The countdown runs in milliseconds with a 500 ms tick. For example, 5 seconds gives
            // 5000 ms.
            int countSeconds = TempConfig.getCountDownSeconds();
            confirm.setText("确定"+"(" + countSeconds + ")");
            confirm.setEnabled(false);
            confirm.setTextColor(getResources().getColor(R.color.gray_a));
            confirm.setOnClickListener(v -> {
                if (uiRun != null) {
                    uiRun.run();
                }
            });

            dialog.show();
            dialogList.add(dialog);
            TimeCounter timeCounter = new TimeCounter(countSeconds * 1000, 500L, confirm);
            timeCounter.start();
            // The listener is attached after show() and stops the counter, so it no longer updates
            // the confirm view once the dialog is gone.
            dialog.setOnDismissListener(item -> {
                timeCounter.cancelCount();
                dialogList.remove(item);
            });
        } else {
            MeetDialog builder = new MeetDialog(this, R.style.baseDialogStyle);
            builder.setTitle(R.string.tip).setMessage(prompResId).setOnDismissListener(item -> dialogList.remove(item)).setNegativeButton(R.string.cancel, (dialog, which) -> {

            }).setPositiveButton(R.string.confirm, (dialog, which) -> {
                if (uiRun != null) {
                    uiRun.run();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            dialogList.add(alertDialog);
        }

    }

    private void kickUser(MeetListBean meetListBean) {
        final View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_dialog_kick_user, null);
        final TextView tipStr = view.findViewById(R.id.tip_str);
        String tip = getResources().getString(R.string.tip_kick_out, meetListBean.name);
        SpannableString span = new SpannableString(tip);
        String target = " " + meetListBean.name + " ";
        // The name is looked up with a space on each side. If the formatted tip does not contain
        // it that way, the tip is shown with no colour.
        int tartgetStart = tip.indexOf(target);
        if (tartgetStart >= 0) {
            span.setSpan(new ForegroundColorSpan(0xFF00A43D), tartgetStart, tartgetStart + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tipStr.setText(span);

        final CheckBox disableJoinAgain = view.findViewById(R.id.disable_join_again);
        Dialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setView(view)
                .setOnDismissListener(dialog12 -> {
                    dialogList.remove(dialog12);
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {

                })
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                    // The member's list type picks the group: 1 is the wait room, anything else
                    // the chat room. The related group is the room the local user is not in. A
                    // ticked box sends KICK, otherwise DEL.
                    sendImRequest(4, 1031, IMGroup.IMGroupChangeMemberReq.newBuilder()
                            .setGroupId((int) (1 == meetListBean.type ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                            .setUserId((int) startMeetBean.userId)
                            .setChangeType(disableJoinAgain.isChecked() ?
                                    IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_KICK :
                                    IMBaseDefine.GroupModifyType.GROUP_MODIFY_TYPE_DEL)
                            .setRelatedGroupId((int) (startMeetBean.currentInWait ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                            .addMemberIdList((int) meetListBean.id)
                            .build());
                })
                .create();
        dialog.show();
        dialogList.add(dialog);
    }

    // 取消刷新服务器列表
    private void cancelGetAllServer() {
        // Safe to call repeatedly, since the field is nulled afterwards.
        if (null != getAllServerModel) {
            getAllServerModel.onDestroy();
        }
        getAllServerModel = null;
    }

    private void refreshClient(MeetListBean meetListBean) {

        View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_dialog_refresh_client, null);
        final TextView tipStr = view.findViewById(R.id.tip_str);
        final String tip = getResources().getString(R.string.tip_refresh_client, meetListBean.name);
        SpannableString span = new SpannableString(tip);
        String target = " " + meetListBean.name + " ";
        int tartgetStart = tip.indexOf(target);
        if (tartgetStart >= 0) {
            span.setSpan(new ForegroundColorSpan(0xFF00A43D), tartgetStart, tartgetStart + target.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tipStr.setText(span);

        // 服务器列表选择相关
        final View serverListRoot = view.findViewById(R.id.server_list_root);
        final TextView showLocalArea = serverListRoot.findViewById(R.id.show_local_area);
        showLocalArea.setText(meetListBean.localArea);

        Switch switchServer = view.findViewById(R.id.switch_server);
        switchServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compound, boolean isChecked) {
                serverListRoot.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        final RecyclerView listView = serverListRoot.findViewById(R.id.server_list);
        final LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(manager);
        listView.addItemDecoration(new RecyclerViewDivider(RecyclerView.VERTICAL, 0xFFF0F0F0));
        final ServerListAdapter adapter = new ServerListAdapter(meetListBean.serverArea, ActivityRouter.isZH(getContext()));
        listView.setAdapter(adapter);

        final View progress = serverListRoot.findViewById(R.id.progress);
        final View refresh = serverListRoot.findViewById(R.id.empty_view);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the refresh view stops a second request from starting until the current
                // one reports back.
                refresh.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                getAllServerModel = ICEServerChooseUtils.refreshAllIceServer(new ICEServerChooseUtils.OnAllIceServerListener() {
                    @Override
                    public void onAllIceServer(ArrayList<ICEServerChooseUtils.IceNodeBean> list) {
                        // Cleared on completion, so cancelGetAllServer after a finished fetch only
                        // nulls the field.
                        getAllServerModel = null;
                        progress.setVisibility(View.GONE);
                        // A null or empty result shows the refresh view again, so the user can
                        // retry.
                        if (null != list && list.size() > 0) {
                            refresh.setVisibility(View.GONE);
                            listView.setVisibility(View.VISIBLE);
                            adapter.setData(list);
                            adapter.notifyDataSetChanged();
                        } else {
                            refresh.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        ArrayList<ICEServerChooseUtils.IceNodeBean> temp = ICEServerChooseUtils.getAllIceServer();
        if (temp.size() <= 0) {
            // With no cached servers, a fetch starts before the dialog is shown. The progress view
            // stays visible until it answers.
            refresh.performClick();
        } else {
            refresh.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setData(temp);
            adapter.notifyDataSetChanged();
        }

        Dialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setView(view)
                .setOnDismissListener(dialog12 -> {
                    dialogList.remove(dialog12);
                    // Cancels a pending fetch so its callback does not update views of a dismissed
                    // dialog.
                    cancelGetAllServer();
                })
                .setNegativeButton(R.string.cancel, (dialog1, which) -> {

                })
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                    // A server node is sent only when the switch is on. Otherwise null is passed.
                    sendRefreshCMD2Other(meetListBean, switchServer.isChecked() ? adapter.getSelectedNode() : null);
                })
                .create();
        dialog.show();
        dialogList.add(dialog);
    }

    private void modifyNickName(MeetListBean meetListBean) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_dialog_modify_nickname, null);
        final View tipInvalidNameView = view.findViewById(R.id.tip_name_invalid);
        final EditText nickNameView = view.findViewById(R.id.modify_nickname);
        nickNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int statr, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the invalid-character tip shown by the confirm check.
                tipInvalidNameView.setVisibility(View.GONE);
            }
        });
        // A null name becomes "" on the bean itself, so setSelection below has a length to read.
        if (null == meetListBean.name || meetListBean.name.length() <= 0) {
            meetListBean.name = "";
        }
        nickNameView.setText(meetListBean.name);
        nickNameView.setSelection(meetListBean.name.length());

        Dialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.string_modify_nickname_hint)
                .setView(view)
                .setOnDismissListener(dialog12 -> {
                    dialogList.remove(dialog12);
                })
                .create();

        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order. Empty input gives a toast and keeps the dialog open. A name
                // too long or with illegal characters gives the inline tip and keeps it open. A duplicate gives a toast and closes it.
                String input = nickNameView.getText().toString().trim();
                if (input.length() <= 0) {
                    toast(R.string.tip_empty_modify_nickname);
                    return;
                }

                // name too long or contains illegal characters
                if (0 != LoginActivity.checkNameValid(input)) {
                    tipInvalidNameView.setVisibility(View.VISIBLE);
                    return;
                }

                // Matches exactly, case-sensitive, against every name in both lists, including the
                // member's own current name. Resubmitting the unchanged name therefore counts as
                // taken, and the dialog closes.
                if (!checkNameValid(input)) {
                    toast(R.string.user_exist);
                    dialog.dismiss();
                    return;
                }

                // Online status is always sent as 1 here. The one-argument overload also attaches
                // the audio test state.
                modifyMemberInfo(meetListBean, IMBaseDefine.GroupMemberInfo.newBuilder()
                        .setAvStatus(meetListBean.avState)
                        .setBanLevel(meetListBean.banLevel)
                        .setNickname(input)
                        .setOnlineStatus(MeetListBean.PB_ONLINE)
                        .setRole(meetListBean.role)
                        .setUserId((int) meetListBean.id)
                );


                // The IM change is sent even without a Janus client. Only the media-side rename
                // depends on it.
                if (null != janusClient) {
                    janusClient.sendModifyName(startMeetBean.meetId, meetListBean.id, input);
                }

                dialog.dismiss();
            }
        });

        dialog.show();
        dialogList.add(dialog);
    }

    /**
     * A null fragment makes every name count as taken, so no rename is sent before the member list
     * exists.
     */
    private boolean checkNameValid(String name) {
        if (null == name || null == meetListFragment) {
            return false;
        }

        List<MeetListBean> waitList = meetListFragment.getMeetListItemBean(false);
        for (MeetListBean bean : waitList) {
            if (name.equals(bean.name)) {
                return false;
            }
        }

        List<MeetListBean> chatList = meetListFragment.getMeetListItemBean(true);
        for (MeetListBean bean : chatList) {
            if (name.equals(bean.name)) {
                return false;
            }
        }
        return true;
    }

    private void modifyAllMute(boolean mute, List<MeetListBean> chatList) {
        // A null or empty list sends nothing. Otherwise one request carries every member for the
        // current room, with no related group set.
        if (null == chatList || chatList.size() <= 0) {
            return;
        }

        IMGroup.IMChangeGroupMemberInfoReq.Builder builder = IMGroup.IMChangeGroupMemberInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setSendSysMsg(1)
                .setGroupId((int) getCurrentRoomId());

        IMBaseDefine.GroupMemberInfo.Builder item;
        for (MeetListBean bean : chatList) {
            item = IMBaseDefine.GroupMemberInfo.newBuilder();

            // Every member gets bit 0 of avState cleared, whether muting or not. Muting sets bit 4
            // of banLevel and unmuting clears it, leaving other bits alone: banLevel 3 becomes 7
            // on mute, and 7 becomes 3 on unmute. avState 3 becomes 2.
            int tempAvState = bean.avState & ~MeetListBean.PB_HAS_AUDIO;
            int tempBanLevel = mute ? (bean.banLevel | MeetListBean.PB_FORBID_AUDIO) : (bean.banLevel & ~MeetListBean.PB_FORBID_AUDIO);
            item.setAvStatus(tempAvState)
                    .setBanLevel(tempBanLevel)
                    .setNickname(bean.name)
                    .setOnlineStatus(bean.online ? MeetListBean.PB_ONLINE : MeetListBean.PB_OFFLINE)
                    .setRole(bean.role)
                    .setUserId((int) bean.id);

            builder.addGroupMemberInfoList(item.build());
        }

        sendImRequest(4, 1053, builder.build(), null);
    }

    private void modifyMemberInfo(@NonNull MeetListBean meetListBean, @NonNull IMBaseDefine.GroupMemberInfo.Builder builder) {
        modifyMemberInfo(meetListBean, builder, true);
    }

    private void modifyMemberInfo(@NonNull MeetListBean meetListBean, @NonNull IMBaseDefine.GroupMemberInfo.Builder builder, boolean attachment) {

        if (attachment) {
            // Only the three-argument call with attachment false leaves the audio test flag off.
            builder.setIsTestAudio(meetListBean.getAudioTestState());
        }

        // The group is the member's own room, and the related group is the other room.
        sendImRequest(4, 1053, IMGroup.IMChangeGroupMemberInfoReq.newBuilder()
                .setUserId((int) startMeetBean.userId)
                .setSendSysMsg(1)
                .setGroupId((int) (meetListBean.isWait() ? startMeetBean.waitRoomId : startMeetBean.chatRoomId))
                .addGroupMemberInfoList(builder)
                .setRelatedGroupId((int) (meetListBean.isWait() ? startMeetBean.chatRoomId : startMeetBean.waitRoomId))
                .build(), meetListBean);
    }

    private void initMeetListFragment() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        // Starts the panel off-screen using the screen width, not the view's width.
        // showMeetListPanel later measures against getWidth().
        meetListRoot.setTranslationX(-screenWidth);

        meetListFragment = new MeetListFragment();
        meetListFragment.setMeetInfo(startMeetBean, localUser.role);
        meetListFragment.setOnControlMeeterListener(createControlMeeterListener());
        meetListFragment.setOnSendImRequestListener(this::sendImRequest);
        meetListFragment.setOnStateChangedInMeetListener(createOnStateChangedInMeetListener());
        meetListFragment.setOnBackClickListener(this::onBackPressed);

        meetListFragment.setOnSettingChangeListener(info -> {
            // 设置返回时设置声音提示
            boolean enablePromptTone = (1 == info.getPromptTone());
            // Prompt tone is applied only to the room whose id matches. Any other group id is
            // ignored.
            if (info.getGroupId() == startMeetBean.waitRoomId) {
                enableSoundWait = enablePromptTone;

            } else if (info.getGroupId() == startMeetBean.chatRoomId) {
                enableSoundChat = enablePromptTone;
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.meet_list_fragment_container, meetListFragment)
                .commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (null != meetListFragment) {
            final int action = ev.getAction();
            // The fragment is marked as touched from DOWN until UP or CANCEL. The event always
            // continues to super.
            if (MotionEvent.ACTION_DOWN == action) {
                meetListFragment.setIsTouching(true);

            } else if ((MotionEvent.ACTION_UP == action) || (MotionEvent.ACTION_CANCEL == action)) {
                meetListFragment.setIsTouching(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showMeetListPanel(boolean show) {
        // Calls made during the 200 ms slide are dropped, not queued. The end action re-opens the
        // gate.
        if (!animateCompleted) {
            return;
        }

        float currentTranslationX = meetListRoot.getTranslationX();
        // Returns early when the panel already sits at the target edge, so the fragment's hidden
        // state is not reset needlessly.
        if ((show && 0 == currentTranslationX) || (!show && -meetListRoot.getWidth() == currentTranslationX)) {
            return;
        }

        // The fragment learns its new hidden state before the slide starts.
        meetListFragment.setHiddenState(!show);


        animateCompleted = false;
        // Jumps to the opposite edge first, so the slide always covers the full panel width, even
        // from a partial position.
        meetListRoot.setTranslationX(show ? -meetListRoot.getWidth() : 0);
        meetListRoot.animate()
                .translationX(show ? 0 : -meetListRoot.getWidth())
                .setDuration(200)
                .withEndAction(() -> {
                    animateCompleted = true;
                })
                .start();
    }

    private MeetListFragment.OnStateChangedInMeetListener createOnStateChangedInMeetListener() {
        return new MeetListFragment.OnStateChangedInMeetListener() {
            @Override
            public void onStateChangedInMeet(boolean currentInWait, MeetListBean meetListBean) {

                // Zeroing avState here makes the hasVideo and hasAudio checks in updateMeetState
                // see no media, so a chat-banned member is removed as speaker.
                if(MeetListBean.isForbidChat(meetListBean.banLevel)) {
                    meetListBean.avState = 0;
                }
                updateMeetState(currentInWait, meetListBean);

            }

            @Override
            public void onBaseConfig(MeetRoomActivity.BaseConfig config) {
                onBaseConfigBack(config);
            }

            @Override
            public void onBaseConfigChat(MeetRoomActivity.BaseConfig config) {
                if (null == config) {
                    return;
                }

                // Only the chat flag changes. Unlike onBaseConfigBack, this does not init the
                // sound pool.
                enableSoundChat = config.needPromptTone;
            }
        };
    }

    private void onBaseConfigBack(MeetRoomActivity.BaseConfig config) {
        if (null == config) {
            return;
        }

        // The sound pool is set up only when the wait-room config asks for a prompt tone.
        MeetRoomActivity2.this.baseConfig = config;

        enableSoundWait = config.needPromptTone;
        if (config.needPromptTone) {
            initSoundPool();
        }

        if (null != janusClient) {
            // Without a Janus client, offAudio is stored in baseConfig but not applied.
            janusClient.updateMuteOnJoin(config.offAudio);
        }
    }

    private void updateMeetState(boolean currentInWait, MeetListBean meetListBean) {

        if (null == meetListBean) {
            return;
        }

        // Chat user info is refreshed for every member, the local user included.
        ChatFragment.updateUserInfo(meetListBean.id, meetListBean.name, MeetControlBean.isAdmin(meetListBean.role));

        if (MeetListBean.isMe(startMeetBean.userId, meetListBean)) {// me
            updateLocalMeetState(currentInWait, meetListBean);

        } else {// other
            if (null != janusClient) {
                EcerRTCSurface tempSurface = null;
                // Uses the first surface whose feed id matches.
                for (EcerRTCSurface surface : janusClient.getWebRTC().getSurfaceList()) {
                    if (surface.getFeedId() == meetListBean.id) {
                        tempSurface = surface;
                        break;
                    }
                }

                if (null != tempSurface) {
                    RTCUserInfo userInfo = tempSurface.getUserInfo();
                    if (null != userInfo) {
                        userInfo.nickname = meetListBean.name;
                        tempSurface.setRTCUserInfo(userInfo);

                        // The large view is renamed only when a small surface for the same feed
                        // was found too.
                        if ((null != largeSurfaceForRemote) && (largeSurfaceForRemote.getFeedId() == meetListBean.id)) {
                            userInfo = largeSurfaceForRemote.getUserInfo();
                            if (null != userInfo) {
                                userInfo.nickname = meetListBean.name;
                                largeSurfaceForRemote.setRTCUserInfo(userInfo);

                                updateFloatName(userInfo);
                            }
                        }
                    }
                }
            }

            // 列表之间切换详细状态
            if (isEnableAutoSelectVideo()) {
                // The speaker is removed when the member is offline, or when video or audio is
                // missing or banned.
                boolean withoutVideo = !MeetListBean.hasVideo(meetListBean.avState) || MeetListBean.isForbidVideo(meetListBean.banLevel);
                boolean withoutAudio = !MeetListBean.hasAudio(meetListBean.avState) || MeetListBean.isForbidAudio(meetListBean.banLevel);
                if (!meetListBean.online || withoutVideo || withoutAudio) {
                    printe("---remove speaker: " + meetListBean.name + ", noVideo: " + withoutVideo + ", noAudio: " + withoutAudio);
                    // The id is copied so the posted task uses this member's id even if the bean
                    // changes later.
                    final long id = meetListBean.id;
                    postDelay(() -> {
                        justRemoveSpeakeInfo(currentInWait, id);

                    }, 0);
                }
            }
        }
    }

    /**
     * Applies the server's view of the local member (name, audio/video grants, role) to the local
     * surfaces, buttons and chat. Does nothing until janusClient exists.
     */
    private void updateLocalMeetState(boolean isCurrentInWait, MeetListBean myselfBean) {
        if (janusClient == null) {
            return;
        }
        dismissAllDialog();
        startMeetBean.currentInWait = isCurrentInWait;
        startMeetBean.nickName = myselfBean.name;
        EcerRTCSurface surface = janusClient.getLocalSurfaceRender();
        if (surface != null) {
            RTCUserInfo userInfo = surface.getUserInfo();
            if (userInfo != null) {
                userInfo.nickname = myselfBean.name;
                surface.setRTCUserInfo(userInfo);
            }
        }
        if (mockLocalView != null) {
            RTCUserInfo userInfo = mockLocalView.getUserInfo();
            if (userInfo != null) {
                userInfo.nickname = myselfBean.name;
                mockLocalView.setRTCUserInfo(userInfo);
            }
        }
        String toast = null;
        // 管理员 设置禁音状态
        {
            // Compares the button's current enabled state with the new grant, so the toast only
            // fires when the permission actually changes.
            if (this.muteView.isEnabled() != myselfBean.enableAudio) {
                toast = this.getResources().getString(myselfBean.enableAudio ? R.string.granted_audio : R.string.ungranted_audio);
            }
            boolean forbidAudio = !myselfBean.enableAudio;
            // set to the inverse, mute() toggles it
            this.enableAudio = !myselfBean.enableAudio || !MeetListBean.hasAudio(myselfBean.avState);
            this.mute(this.muteView);
            this.forbidAudio(forbidAudio);
        }
        // 管理员 设置禁视频状态
        {
            if (this.stopVideoView.isEnabled() != myselfBean.enableVideo) {
                // Overwrites any audio toast set above, so when both change only the video message
                // is shown.
                toast = this.getResources().getString(myselfBean.enableVideo ? R.string.granted_video : R.string.ungranted_video);
                // Consumed and cleared by notifyJanusServerVideoChanged().
                this.hasVideoChanged = true;
            }
            boolean forbidVideo = !myselfBean.enableVideo;
            // set to the inverse, stopVideo() toggles it
            this.enableVideo = !myselfBean.enableVideo || !MeetListBean.hasVideo(myselfBean.avState);
            // When the camera is about to be turned off while screen sharing, the share is stopped
            // first, before stopVideo() runs.
            if (this.enableVideo && isScreenShare) {
                janusClient.stopScreenShare();
            }
            this.stopVideo(this.stopVideoView);
            this.forbidVideo(forbidVideo);

            // 当屏幕共享时，camera必须关闭且不可启用
            if (isScreenShare) {
                if (janusClient != null) {
                    this.switchCameraView.setEnabled(false);
                    janusClient.getWebRTC().setEnableVideoTracks(false);
                    janusClient.onPause();
                }
            }
        }

        updateMockLocalView(this.enableVideo && !this.stopVideoView.isActivated());
        makeSureLargeHasVideo();

        makeSureOnlyThreeVideo();

        meetListFragment.setSelfRole(myselfBean.role);
        if (chatFragment != null) {
            this.chatFragment.setMyName(myselfBean.name);
            this.chatFragment.setRole(myselfBean.role > 0);
        } else {
            ChatFragment.setMyNameHolder(myselfBean.name);
        }

        // Must run before localUser.role is overwritten below, otherwise a role change is never
        // detected.
        if (localUser.role != myselfBean.role) {
            if (MeetControlBean.ROLE_ADMIN == myselfBean.role) {
                if (isHandoverManager) {
                    isHandoverManager = false;
                    startMeetBean.isCreator = false;
                    finishMeet.setActivated(false);
                    pauseMeetView.setVisibility(View.GONE);
                } else {
                    toast = this.getResources().getString(R.string.tip_role_change_2_admin);
                    // Posted with delay 0, so it runs after this method returns, once the role and
                    // the toast are already applied.
                    postDelay(() -> {
                        int avState = myselfBean.avState;
                        if (MeetListBean.isForbidAudio(myselfBean.banLevel)) {
                            // avState bit 1 is audio and bit 2 is video; e.g. avState 3 with audio
                            // banned becomes 2, and with both banned it becomes 0.
                            avState &= ~MeetListBean.PB_HAS_AUDIO;
                        }
                        if (MeetListBean.isForbidVideo(myselfBean.banLevel)) {
                            avState &= ~MeetListBean.PB_HAS_VIDEO;
                        }
                        changeAVStateWithJanus(myselfBean.id, avState, 24);
                    }, 0);
                }
            } else if (myselfBean.role == MeetControlBean.ROLE_NORMAL) {
                toast = this.getResources().getString(R.string.tip_role_change_2_normal);
            } else if (MeetControlBean.ROLE_BUYER == myselfBean.role) {
                toast = this.getResources().getString(R.string.tip_role_change_2_buyer);
            } else if (MeetControlBean.ROLE_SUPER_ADMIN == myselfBean.role) {
                toast = this.getResources().getString(R.string.tip_role_change_2_manager);
                startMeetBean.isCreator = true;
                finishMeet.setActivated(true);
                pauseMeetView.setVisibility(View.VISIBLE);
            }
        }
        localUser.role = myselfBean.role;
        // At most one toast per update; later assignments above replace earlier ones.
        if (toast != null) {
            toast(toast);
        }
        // A screen capture intent held until the state update arrives is applied once, then
        // dropped so it cannot be replayed.
        if (mediaProjectionIntentHolder != null) {
            switch2ScreenCapture(mediaProjectionIntentHolder);
            mediaProjectionIntentHolder = null;
        }
    }

    private void showChatPanel(Boolean show) {
        // Clicks during a running slide or fade are ignored; chatAnimateCompleted is reset by each
        // animation's end action.
        if (!chatAnimateCompleted) {
            return;
        }
        // Opening the panel clears the unread count of the room currently shown, wait room or chat
        // room, and leaves the other one alone.
        if (startMeetBean.currentInWait) {
            msgCountWait = 0;
        } else {
            msgCountChat = 0;
        }
        updateMessageCount(0);
        String toolbarTitle = getResources().getString(startMeetBean.currentInWait ? R.string.meet_chat_title_wait : R.string.meet_chat_title_chat);

        if (this.chatFragment == null) {
            showLoading();
            // The first open fades in at its final position instead of sliding in.
            this.chatRoot.setTranslationX(0);

            this.chatFragment = new ChatFragment();
            this.chatFragment.setCurrentRoomId(startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId);
            this.chatFragment.setMyName(startMeetBean.nickName);
            ChatFragment.setMyUid(startMeetBean.userId);
            if (meetListFragment != null) {
                MeetListBean meetListBean = meetListFragment.getMyselfBean();
                if (meetListBean != null) {
                    this.chatFragment.setForbidChat(!meetListBean.enableChat);
                }
                this.chatFragment.setRole(meetListFragment.getSelfRole() >= 1);
            } else {
                this.chatFragment.setRole(startMeetBean.isCreator);
            }
            this.chatFragment.setOnBackClickListener(this::onBackPressed);
            this.chatFragment.setConvertNickName((formUserId, rollBack) -> {
                if (meetListFragment != null) {
                    MeetListBean meetListBean = meetListFragment.getMeetListBean(formUserId);
                    if (meetListBean != null) {
                        // Without rollBack every known member resolves to a name; with rollBack
                        // only online members do. Unknown ids give null.
                        if (!rollBack) {
                            return meetListBean.name;
                        }
                        if (meetListBean.online) {
                            return meetListBean.name;
                        }
                    }
                }
                return null;
            });

            class GetMemberListCallback implements ChatFragment.GetMemberListCallback {
                @Override
                public ArrayList<ChatFragment.AtListBean> getMemberList(boolean getAllMembers) {
                    ArrayList<ChatFragment.AtListBean> members = new ArrayList<>();
                    if (meetListFragment != null) {
                        List<MeetListBean> meetListBeans = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);
                        // An empty or missing list gives an empty result, with no "at all" entry
                        // either.
                        if (meetListBeans != null && meetListBeans.size() > 0) {
                            if (getAllMembers) {
                                ChatFragment.AtListBean atAll = new ChatFragment.AtListBean();
                                atAll.uid = 1;
                                atAll.name = getResources().getString(R.string.str_at_all);
                                atAll.online = true;
                                members.add(atAll);
                            }
                            for (MeetListBean meetListBean : meetListBeans) {
                                ChatFragment.AtListBean atListBean = new ChatFragment.AtListBean();
                                atListBean.uid = meetListBean.id;
                                atListBean.name = meetListBean.name;
                                atListBean.online = meetListBean.online;
                                members.add(atListBean);
                            }
                        }
                    }
                    return members;
                }
            }

            this.chatFragment.setGetMemberListCallback(new GetMemberListCallback());
            ChatBean chatBean = new ChatBean();
            chatBean.flag = 10007;
            chatBean.peerId = ("" + (startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId));
            // e.g. peerId "123" and flag 10007 give "2_123_10007".
            chatBean.sessionId = "2_" + chatBean.peerId + "_" + chatBean.flag;
            chatBean.eventId = "0";
            chatBean.email = startMeetBean.nickName;
            chatBean.noReadNum = 0;
            chatBean.shieldStatus = "0";
            chatBean.latestMsgId = "11";
            Bundle arguments = new Bundle();
            arguments.putSerializable("chatBean", chatBean);
            arguments.putString("chatTitle", toolbarTitle);
            this.chatFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chat_fragment_container, this.chatFragment)
                    .commit();
            this.chatAnimateCompleted = false;
            this.chatRoot.setAlpha(0);
            this.chatRoot.animate().alpha(1).setDuration(300).withEndAction(() -> {
                this.chatAnimateCompleted = true;
                postDelay(this::dismissLoading, 100);
            }).start();
            this.chatFragment.setForbidChat(meetListFragment.isForbidChat(startMeetBean.currentInWait));
        } else {
            this.chatFragment.updateTitle(toolbarTitle);
            this.chatFragment.clearFocus();
            float chatRootX = this.chatRoot.getTranslationX();
            // Already at the target position: no animation, so chatAnimateCompleted stays true.
            if (show && 0 == chatRootX) {
                return;
            }
            if (!show && this.chatRoot.getWidth() == chatRootX) {
                return;
            }
            this.chatAnimateCompleted = false;
            // Starts from the opposite edge, so the slide always covers the full width.
            this.chatRoot.setTranslationX(show ? this.chatRoot.getWidth() : 0);
            this.chatRoot.animate()
                    .translationX(!show ? this.chatRoot.getWidth() : 0)
                    .setDuration(200)
                    .withEndAction(() -> this.chatAnimateCompleted = true)
                    .start();
        }
    }

    private void switchCamera() {
        if (janusClient != null) {
            this.janusClient.getWebRTC().switchCamera();
            // Disabled until switchCameraCompleted() re-enables it, so a second switch cannot
            // start mid-switch.
            this.switchCameraView.setEnabled(false);
            showLoading();
        }
    }

    private void switchCameraCompleted() {
        postDelay(() -> {
            dismissLoading();
            this.switchCameraView.setEnabled(true);
        }, 0);
    }

    /**
     * Toggles audio. View activated means muted. No-op while janusClient is null.
     */
    private void mute(View view) {
        if (janusClient != null) {
            this.janusClient.getWebRTC().setEnableAudio(!this.enableAudio);
            boolean wasEnabled = this.enableAudio;
            enableAudio = !wasEnabled;
            view.setActivated(wasEnabled);
            muteView.setText(enableAudio ? R.string.meet_disable_audio : R.string.meet_enable_audio);
        }
    }

    /**
     * Toggles the camera. View activated means video off. Switching the camera is only allowed
     * while video is on.
     */
    private void stopVideo(View view) {
        if (janusClient != null) {
            this.janusClient.getWebRTC().setEnableVideo(!this.enableVideo);
            notifyH5WhenVideoChangedByJanus(!this.enableVideo);
            boolean wasEnabled = this.enableVideo;
            enableVideo = !wasEnabled;
            view.setActivated(wasEnabled);
            switchCameraView.setEnabled(enableVideo);

            stopVideoView.setText(enableVideo ? R.string.meet_stop_video : R.string.meet_enable_video);
            stopVideoView.setSelected(false);
            if (isLocalInLargeMode()) {
                updateNoVideoMask();
            } else {
                updateNoVideoMask(View.GONE);
            }
        }
    }

    /**
     * Sends only when a video grant change was flagged, but the flag is always cleared, so a stale
     * flag never carries over to a later call.
     */
    private void notifyJanusServerVideoChanged(boolean enableVideo) {
        if (janusClient != null && hasVideoChanged) {
            if (meetListFragment != null) {
                MeetListBean meetListBean = meetListFragment.getMyselfBean();
                if (meetListBean != null) {
                    janusClient.sendVideoMuteState(this.startMeetBean.userId, enableVideo, MeetListBean.isForbidVideo(meetListBean.banLevel));
                }
            }
        }
        hasVideoChanged = false;
    }

    /**
     * Acts only when the state crosses between zero and non-zero observers; other count changes
     * are skipped.
     */
    private void onSubscribeLocalVideoCountChanged(int observerCount) {
        boolean visible = observerCount > 0;
        if (visible == isVideoSendState) {
            printi("-------------skip onSubscribeLocalVideoCountChanged--------observerCount " + observerCount);
            return;
        }
        printi("-------------onSubscribeLocalVideoCountChanged--------observerCount " + observerCount);
        isVideoSendState = visible;
        if (EcerRTCSurface.isEnableOSD()) {
            videoTransmitIndicator.setActivated(visible);
        }
    }

    /**
     * Counts online members subscribed to our feed. With OSD on, the indicator text is rebuilt as
     * a comma list, e.g. "A, B".
     */
    private int getObserverCount() {
        if (meetListFragment == null) {
            return 0;
        }
        List<MeetListBean> meetListBeans = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);
        if (meetListBeans != null && meetListBeans.size() > 0) {
            boolean osd = EcerRTCSurface.isEnableOSD();
            if (osd) {
                videoTransmitIndicator.setText("");
            }
            long userId = startMeetBean.userId;
            boolean first = true;
            int observerCount = 0;
            for (MeetListBean meetListBean : meetListBeans) {
                if (userId == meetListBean.subscribeFeedId) {
                    if (meetListBean.online) {
                        observerCount++;
                        if (osd) {
                            if (!first) {
                                videoTransmitIndicator.append(", ");
                            }
                            videoTransmitIndicator.append(meetListBean.name);
                            first = false;
                        }
                    }
                }
            }
            return observerCount;
        }
        return 0;
    }

    /**
     * Local surface tag holds the large-mode flag. With no surface or no Boolean tag, large mode
     * is assumed.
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
        return janusClient != null ? janusClient.getLocalSurfaceRender() : null;
    }

    /**
     * Returns the first visible child, or null when all are hidden or the list is empty.
     */
    private View findAvailableSurfaceInSurfaceList() {
        int surfaceCount = surfaceListContainer.getChildCount();
        for (int i = 0; i < surfaceCount; i++) {
            View surface = surfaceListContainer.getChildAt(i);
            if (surface.getVisibility() == View.VISIBLE) {
                return surface;
            }
        }
        return null;
    }

    private void requestChangeMyselfAVState(int avState) {
        // Nothing is sent until our own member entry is known.
        MeetListBean meetListBean = meetListFragment.getMyselfBean();
        if (meetListBean != null) {
            requestChangeMyselfAVState(avState, meetListBean.banLevel);
        }
    }

    private void requestChangeMyselfAVState(int state, int levelBan) {
        requestChangeMyselfAVState(state, levelBan, false, false);
    }

    private void requestChangeMyselfAVState(int state, int levelBan, boolean delay, boolean isHangUp) {
        changeAVStateWithJanus(startMeetBean.userId, state, levelBan, delay, isHangUp);
    }

    private void updateNoVideoMask() {
        updateNoVideoMask(enableVideo ? View.GONE : View.VISIBLE);
    }

    private void updateNoVideoMask(int visibility) {
        maskWhenNoVideoView.setVisibility(isSurfaceListVisible() ? View.GONE : View.VISIBLE);
    }

    private void updateCollapseButtonVisibility() {
        int size = surfaceListContainer.getChildCount();
        if (size <= 1 && size != 0) {
            isLocalHasVideo();
        }
        boolean visible = isSurfaceListVisible();
        collapseExpandBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean isSurfaceListVisible() {
        int size = surfaceListContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            if (surfaceListContainer.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first child of the large container counts, and only if it is an EcerRTCSurface.
     */
    private EcerRTCSurface getLargeSurface() {
        View surface = null;
        if (largeSurfaceContainer.getChildCount() > 0) {
            surface = largeSurfaceContainer.getChildAt(0);
        }
        return surface instanceof EcerRTCSurface ? (EcerRTCSurface) surface : null;
    }

    private void collapseOrExpand() {
        boolean wasExpand = isExpand;
        isExpand = !wasExpand;
        recordSurfaceListExpandStatus = isExpand;
        ViewParent parent = surfaceListContainer.getParent();
        // Moves the ScrollView when present, so the scrolled content slides with its frame; 150 dp
        // off-screen when collapsing, 0 when expanding.
        if (parent instanceof ScrollView) {
            ((ScrollView) parent).setX(wasExpand ? -dp2px(150) : 0);
        } else {
            surfaceListContainer.setX(wasExpand ? -dp2px(150) : 0);
        }
        collapseExpandBtn.setActivated(wasExpand);
        collapseExpandBtn.setText(!wasExpand ? R.string.collapse : R.string.expand);

        animateCollapseBtn(isExpand);
    }

    private void showInviteTip() {
        // Delayed 150 ms so both views have been laid out and report real sizes.
        inviteTipView.postDelayed(() -> {
            View listRoot = findViewById(R.id.meet_list);
            // e.g. list width 100 and tip width 160 give a right margin of 100 - 30 = 70; the
            // bottom margin equal to the list height sits the tip above the list.
            int margin = listRoot.getWidth() - (inviteTipView.getWidth() - listRoot.getWidth()) / 2;
            ViewGroup.LayoutParams layoutParams = inviteTipView.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutParams;
                params.setMargins(0, 0, margin, listRoot.getHeight());
                inviteTipView.setLayoutParams(layoutParams);
                inviteTipView.setVisibility(EcerRTCSurface.isEnableOSD() ? View.GONE : View.VISIBLE);
            }
        }, 150);
    }

    private void onSpeakerClick() {
        isSpeakerOn = !isSpeakerOn;
        setSpeakerTurnOn(isSpeakerOn);
        // The ear icon is shown only while the speaker is off.
        titleView.setCompoundDrawablesWithIntrinsicBounds(isSpeakerOn ? 0 : R.mipmap.icon_ear, 0, R.drawable.icon_arrow_down_primary, 0);
    }

    private void setSpeakerTurnOn(boolean isSpeakerTurnOn) {
        AudioManagerUtils.setSpeakerTurnOnForWebRTC(getContext(), isSpeakerTurnOn);
    }

    /**
     * Counts every list child whether visible or not, plus one for the local video in large mode
     * or when it has video.
     */
    private int getVideoCount() {
        int normalCount = surfaceListContainer.getChildCount();
        if (isLocalInLargeMode()) {
            normalCount++;
        } else if (isLocalHasVideo()) {
            normalCount++;
        }
        return normalCount;
    }

    private void makeSureVideoCountInLimit(int delay) {
        showLoading();
        postDelay(() -> {
            {
                // Only acts when video is on and may be changed; the click turns the camera off
                // through the normal toggle path.
                if (this.stopVideoView.isEnabled() && !this.stopVideoView.isActivated()) {
                    viewPerformClick(this.stopVideoView);
                }
            }
            this.dismissLoading();
        }, delay);
    }

    private boolean isVideoCountLimit() {
        int normalVisibleCount = 0;
        int surfaceListSize = surfaceListContainer.getChildCount();
        for (int i = 0; i < surfaceListSize; i++) {
            View surface = surfaceListContainer.getChildAt(i);
            if (surface.getVisibility() == View.VISIBLE) {
                normalVisibleCount++;
            }
        }
        // Three or more visible list surfaces count as the limit.
        if (normalVisibleCount >= 3) {
            return true;
        }
        return false;
    }

    private void tipVideoCountLimit() {
        toast(R.string.tip_video_count_limit);
    }

    private void onReceiveAtYou() {
        this.tipAtView.setVisibility(View.VISIBLE);
        this.tipAtView.setTranslationX(tipAtView.getWidth());
        this.tipAtView.animate().translationX(0).setDuration(300).start();
        // The banner slides in from the right and hides itself after 3 seconds unless clicked.
        hideAtView(3000);
    }

    /**
     * Removing the pending runnable first means each new mention restarts the timer instead of
     * stacking hides.
     */
    private void hideAtView(int delay) {
        removeRunnable(this.hideTipAtViewRunnable);
        postDelay(this.hideTipAtViewRunnable, delay);
    }

    private void onAtYouClick() {
        hideAtView(0);
        showMeetListPanel(false);
        // Opens chat only if it was never created or is currently slid off-screen.
        if (chatFragment == null || 0 != chatRoot.getTranslationX()) {
            showChatPanel(true);
        }
    }

    private void updatePauseState(boolean paused) {
        pauseMeetView.setActivated(paused);
        // Only shown to users who see the pause button, which becomes visible on becoming manager.
        if (pauseMeetView.getVisibility() == View.VISIBLE) {
            toast(paused ? R.string.tip_meet_paused : R.string.tip_meet_resumed);
        }
    }

    private void pauseMeet(boolean hide) {
        // Only the meeting creator may change the meeting status; everyone else just logs.
        if (!startMeetBean.isCreator) {
            printe("------------Can't pause meet, not manager---------");
            return;
        }
        // Both ids are narrowed from long to int, so values above Integer.MAX_VALUE wrap. hide
        // sends status 2, otherwise 0.
        IMMeeting.IMChangeMeetingInfoReq req = IMMeeting.IMChangeMeetingInfoReq.newBuilder().setUserId((int) startMeetBean.userId)
                .setMeetingId((int) startMeetBean.meetId).setStatus(hide ? MEET_STATUS_PAUSE : 0).build();
        // Cleared before sending, so the reply to this request is not taken as an ad-config
        // command.
        isConfigAdCmd = false;
        sendImRequest(9, 2313, req);
    }

    private void initAppointmentRegistrationView(View.OnClickListener callback) {
        mAppointmentRegistrationView = findViewById(R.id.registrate_next_meet);
        mGetNextMeetInfoProgressView = mAppointmentRegistrationView.findViewById(R.id.get_next_meet_info_progress);
        mAppointmentRegistrationView.setOnClickListener(callback);
        mAppointmentRegistrationView.setVisibility(canShowRegistrationView() ? View.VISIBLE : View.GONE);
    }

    private boolean canShowRegistrationView() {
        //1.需要注册手机号
        if (mCheckPhoneBean.uid == null || mCheckPhoneBean.uid.length() <= 0 || "0".equals(mCheckPhoneBean.uid)) {
            return false;
        }
        //2.需要获取data,且包含 serial_id、negotiate_category、negotiate_category_id
        if (!hasRequirement()) {
            return false;
        }
        try {
            // This parse also caches serial_id, category name and category id in fields that
            // getNextMeetInfo, the dialog text and addMeetPlan read later. It must run before any
            // of them. Missing keys fall back to "" and 0, so the view stays hidden.
            JSONObject object = new JSONObject(requirementData);
            currentMeetSerialId = object.optString("serial_id", "");
            nextMeetCateName = object.optString("negotiate_category", "");
            nextMeetCateId = object.optLong("negotiate_category_id", 0);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        //3.获得的 negotiate_category_id > 0
        return nextMeetCateId > 0;
    }

    private void setRegistrationMeetBusy(boolean busy) {
        mAppointmentRegistrationView.setEnabled(!busy);
        mGetNextMeetInfoProgressView.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void getNextMeetInfo() {
        // Created lazily and reused by every registration request below.
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        // Every response and error path clears the busy state, so the entry cannot stay disabled
        // after a reply.
        setRegistrationMeetBusy(true);
        mRegistrationNextMeet.getMeetingPlan(mCheckPhoneBean.uid, nextMeetCateId, new DefaultObserverCallback<MeetPlanResponse>() {
            @Override
            protected void onResponse(MeetPlanResponse resp, MeetPlanResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        // Plans from a low src_type are added to the list directly. All others go
                        // through notifyMeet and then open a web page.
                        showAppointmentRegistrationDialog(!CheckPhoneResponse.isLowSrc(resp.src_type), resp.meetings);
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
    }

    //展示对话框
    private void showAppointmentRegistrationDialog(boolean navigate2Web, List<MeetPlanResponse.MeetPlanBean> meetings) {
        if (meetings == null || meetings.size() <= 0) {
            toastForRegistration(getResources().getString(R.string.str_no_meet_plan));
            return;
        }
        // Confirm is offered only if at least one plan is not already marked is_intention. If
        // every plan is, the dialog can only be cancelled.
        boolean canConfirm = false;
        for (MeetPlanResponse.MeetPlanBean meeting : meetings) {
            if (!meeting.is_intention) {
                canConfirm = true;
                break;
            }
        }
        String tip = getResources().getString(R.string.str_appointment_registration_msg, nextMeetCateName);
        SpannableString spannableString = new SpannableString(tip);
        // Colors the first nextMeetCateName.length() characters of the formatted tip. It only
        // matches the category name while the string resource puts the name at the very start.
        spannableString.setSpan(new ForegroundColorSpan(0xFF00A43D), 0, nextMeetCateName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        View dialogView = LayoutInflater.from(MeetRoomActivity2.this).inflate(R.layout.layout_dialog_meet_plan, null);
        TextView msgView = dialogView.findViewById(R.id.meet_plan_msg);
        msgView.setText(spannableString);
        RecyclerView dataView = dialogView.findViewById(R.id.meet_plan_list);
        dataView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        MeetPlanAdapter meetPlanAdapter = new MeetPlanAdapter();
        dataView.setAdapter(meetPlanAdapter);
        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.str_appointment_registration_title)
                .setView(dialogView)
                .setOnDismissListener(dialog1 -> dialogList.remove(dialog1))
                .create();
        dialogView.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        TextView appointmentRegistrationConfirm = dialogView.findViewById(R.id.dialog_confirm);
        appointmentRegistrationConfirm.setVisibility(canConfirm ? View.VISIBLE : View.GONE);
        appointmentRegistrationConfirm.setText(navigate2Web ? R.string.str_continue : R.string.str_meet_plan_confirm);
        appointmentRegistrationConfirm.setOnClickListener(v -> {
            if (navigate2Web) {
                MeetPlanResponse.MeetPlanBean selected = meetPlanAdapter.getSelected();
                if (notifyMeetPlan(selected)) {
                    dialog.dismiss();
                }
                return;
            }
            //添加到预约列表
            MeetPlanResponse.MeetPlanBean selected = meetPlanAdapter.getSelected();
            if (addMeetPlan(selected)) {
                dialog.dismiss();
            }
        });
        dialog.setOnShowListener(dialog1 -> {
            // The adapter is filled only when the dialog is shown, and only if the list is an
            // ArrayList. Any other List type leaves the dialog with an empty list.
            if (meetings instanceof ArrayList) {
                meetPlanAdapter.setData((ArrayList<MeetPlanResponse.MeetPlanBean>) meetings);
                meetPlanAdapter.notifyDataSetChanged();
            }
        });
        dialog.show();
        // Added after show(); the dismiss listener takes it out again.
        dialogList.add(dialog);
    }

    //添加到预约列表
    private boolean addMeetPlan(MeetPlanResponse.MeetPlanBean selected) {
        if (selected == null) {
            toastForRegistration(getResources().getString(R.string.tip_no_select_meet_plan));
            return false;
        }
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        setRegistrationMeetBusy(true);
        toastForRegistration(getResources().getString(R.string.str_meet_plan_adding));
        mRegistrationNextMeet.addMeet(mCheckPhoneBean.uid, currentMeetSerialId, selected.serial_id, new DefaultObserverCallback<RegistrationNextMeetResponse>() {
            @Override
            protected void onResponse(RegistrationNextMeetResponse resp, RegistrationNextMeetResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        toastForRegistration(getResources().getString(R.string.str_reg_next_meet_ok));
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
        // Returns true once the request is sent, not when it succeeds. The dialog closes at once
        // and the outcome is reported only by toast.
        return true;
    }

    //跳转到网页
    private boolean notifyMeetPlan(MeetPlanResponse.MeetPlanBean selected) {
        if (selected == null) {
            toastForRegistration(getResources().getString(R.string.tip_no_select_meet_plan));
            return false;
        }
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        setRegistrationMeetBusy(true);
        toastForRegistration(getResources().getString(R.string.str_meet_plan_adding));
        mRegistrationNextMeet.notifyMeet(mCheckPhoneBean.uid, selected.serial_id, new DefaultObserverCallback<RegistrationNextMeetResponse>() {
            @Override
            protected void onResponse(RegistrationNextMeetResponse resp, RegistrationNextMeetResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        toastForRegistration(getResources().getString(R.string.str_reg_next_meet_ok_and_open_url));
                        try {
                            // A null or unparsable url, or no app to open it, lands in the catch
                            // and only toasts.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resp.url));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            toastForRegistration(e.getMessage());
                        }
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
        // As in addMeetPlan, true means sent, not confirmed.
        return true;
    }

    private void registrationNextMeet(long cateId, final String serialId) {
        if (mRegistrationNextMeet == null) {
            mRegistrationNextMeet = new CheckPhone();
        }
        setRegistrationMeetBusy(true);
        // Uses the given category and serial id rather than the cached fields, and shares the busy
        // indicator with the other requests.
        mRegistrationNextMeet.registrationNextMeet(cateId, serialId, new DefaultObserverCallback<RegistrationNextMeetResponse>() {
            @Override
            protected void onResponse(RegistrationNextMeetResponse resp, RegistrationNextMeetResponse response) {
                setRegistrationMeetBusy(false);
                if (resp != null) {
                    if ("200".equals(resp.code)) {
                        toastForRegistration(getResources().getString(R.string.str_reg_next_meet_ok));
                    } else {
                        toastForRegistration(resp.msg);
                    }
                } else {
                    toastForRegistration(getResources().getString(R.string.op_failed));
                }
            }

            @Override
            public void onError(Throwable e) {
                setRegistrationMeetBusy(false);
                toastForRegistration(e.getMessage());
            }
        });
    }

    /**
     * Empty or null messages, such as e.getMessage() returning null, go straight to ToastUtils.
     */
    private void toastForRegistration(String msg) {
        ToastUtils.show(msg);
    }

    private void justTipAV(boolean just_tip_audio_or_video) {
        if (meetListFragment != null) {
            MeetListBean myselfBean = meetListFragment.getMyselfBean();
            // For roles 2 and 3 the matching enable action runs directly instead of the tip
            // dialog.
            if (myselfBean != null && (myselfBean.role == MeetControlBean.ROLE_ADMIN || myselfBean.role == MeetControlBean.ROLE_SUPER_ADMIN)) {
                onMeetMenuClick(myselfBean, just_tip_audio_or_video ? new MeetControlBean(MeetControlBean.ACTION_ENABLE_AUDIO, R.string.meet_enable_audio) : new MeetControlBean(MeetControlBean.ACTION_ENABLE_VIDEO, R.string.meet_enable_video));
                return;
            }
        }
        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(just_tip_audio_or_video ? R.string.just_tip_op_a : R.string.just_tip_op_v)
                .setOnDismissListener(dialog1 -> dialogList.remove(dialog1))
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                })
                .create();
        dialog.show();
        dialogList.add(dialog);
    }

    private void justTipMicError() {
        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_audio_device_error)
                .setOnDismissListener(dialog1 -> dialogList.remove(dialog1))
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                })
                .create();
        // With setCancelable(false) this leaves only the confirm button to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialogList.add(dialog);
    }

    private void updateJustTipAVView(boolean muteAudio, View view) {
        // Does nothing until the tip views and the control exist.
        if (view == null || justTipA == null || justTipV == null) {
            return;
        }
        // The tip shows exactly while the matching control is disabled.
        boolean enable = view.isEnabled();
        int justTipViewVisibility = enable ? View.GONE : View.VISIBLE;
        if (muteAudio) {
            justTipA.setVisibility(justTipViewVisibility);
        } else {
            justTipV.setVisibility(justTipViewVisibility);
        }
    }

    private void showMoreMenu() {
        BaseBottomSheetMenu<MenuBean> baseBottomSheetMenu = new BaseBottomSheetMenu<MenuBean>(this) {
            @Override
            protected void onBindMenuItemData(ViewHolder holder, int position, MenuBean data) {
                if (data != null) {
                    TextView menuItem = holder.getTextView(R.id.menu_item_text);
                    menuItem.setText(data.str);
                    menuItem.setEnabled(data.enable);
                }
            }

            @Override
            protected int getMenuItemLayout(int viewType) {
                return R.layout.base_bottom_sheet_item_layout;
            }
        };
        baseBottomSheetMenu.setOnDismissListener(dialog -> dialogList.remove(dialog));
        // Tracked like the dialogs and removed again on dismiss.
        dialogList.add(baseBottomSheetMenu);
        ArrayList<MenuBean> menuItem = new ArrayList<>();
        // Sharing can start only while stopVideoView is enabled. Once sharing, the item stays
        // enabled so it can be stopped.
        menuItem.add(new MenuBean(getContext(), isScreenShare ? R.string.stop_screen_share : R.string.screen_share, isScreenShare || stopVideoView.isEnabled()));
        menuItem.add(new MenuBean(getContext(), isSpeakerOn ? R.string.switch_to_earphone : R.string.switch_to_speaker));
        // The beauty toggle is listed only when getBeautyConfig allows it.
        if (BeautyVideoProcessor.getBeautyConfig(getContext(), 1)) {
            menuItem.add(new MenuBean(getContext(), BeautyVideoProcessor.isOpenBeauty ? R.string.stop_beauty : R.string.open_beauty));
        }
        baseBottomSheetMenu.setMenuItem(menuItem);
        baseBottomSheetMenu.setOnMenuItemClickListener(new BaseBottomSheetMenu.OnMenuItemClickListener<MenuBean>() {
            @Override
            public void onMenuItemClick(int position, MenuBean data) {
                // Menu items are keyed by their string resource id, so both speaker labels share
                // one toggle.
                switch (data.id) {
                    case R.string.switch_to_speaker:
                    case R.string.switch_to_earphone:
                        onSpeakerClick();
                        break;
                    case R.string.screen_share:
                        doScreenShare();
                        break;
                    case R.string.stop_screen_share:
                        doStopScreenShare();
                        break;
                    case R.string.open_beauty:
                        doOpenBeauty();
                        break;
                    case R.string.stop_beauty:
                        doStopBeauty();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onConfirmClick(View view) { }

            @Override
            public void onCancelClick(View view) { }
        });
        baseBottomSheetMenu.show();
    }

    /**
     * Only flips the shared flag; BeautyVideoProcessor reads it.
     */
    private void doOpenBeauty() {
        BeautyVideoProcessor.isOpenBeauty = true;
    }

    private void doStopBeauty() {
        BeautyVideoProcessor.isOpenBeauty = false;
    }

    private void doScreenShare() {
        // The video count limit is checked only while the camera switch is disabled.
        if (!switchCameraView.isEnabled() && isVideoCountLimit()) {
            tipVideoCountLimit();
            return;
        }
        Object obj = getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Needs both the projection service and a live client; otherwise nothing is changed.
        if (!(obj instanceof MediaProjectionManager) || janusClient == null) {
            toast(R.string.op_failed);
            return;
        }
        // The capture-state listener is registered only once per activity. Later calls reuse it,
        // and it keeps the activity, PeerConnectionUtils and BeautyVideoProcessor screen-share
        // flags in step.
        if (!hasScreenShareInit) {
            hasScreenShareInit = true;
            janusClient.setSwitchCameraScreenListener(isScreenCapture -> {
                isScreenShare = isScreenCapture;
                PeerConnectionUtils.isScreenShare = isScreenCapture;
                BeautyVideoProcessor.isScreenShare = isScreenCapture;
                // The camera switch is disabled while the screen is captured. The mock preview is
                // unmirrored so shared text reads correctly.
                switchCameraView.setEnabled(!isScreenCapture);
                stopScreenShareView.setVisibility(isScreenCapture ? View.VISIBLE : View.GONE);
                EcerRTCSurface rtcSurface = getLocalSurfaceFromJanus();
                if (rtcSurface instanceof EcerRTCSurface2) {
                    ((EcerRTCSurface2) rtcSurface).setShareState(isScreenCapture);
                }
                if (mockLocalView != null) {
                    mockLocalView.setMirror(!isScreenCapture);
                }
            });
        }
        // Marks the local surface as sharing before the capture permission is granted. If capture
        // never starts, this state stays set unless the listener reports otherwise.
        EcerRTCSurface rtcSurface = getLocalSurfaceFromJanus();
        if (rtcSurface instanceof EcerRTCSurface2) {
            ((EcerRTCSurface2) rtcSurface).setShareState(true);
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) obj;
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_CODE_SCREEN_CAPTURE);
    }

    private void doStopScreenShare() {
        onStopScreenCapture();
        if (janusClient != null) {
            // Capture returns to the camera and the preview is mirrored again, as for a
            // front-camera view.
            janusClient.switch2CameraCapture();
        }
        if (mockLocalView != null) {
            mockLocalView.setMirror(true);
        }
    }

    /**
     * id doubles as the string resource id and the action key used by the click handler.
     */
    @SuppressLint("NonConstantResourceId")
    private class MenuBean {
        public final int id;
        public final String str;
        public final boolean enable;

        /**
         * Items built this way are always enabled.
         */
        public MenuBean(Context context, @StringRes int resId) {
            this(context, resId, true);
        }

        public MenuBean(Context context, @StringRes int resId, boolean enable) {
            this.id = resId;
            this.str = context.getResources().getString(resId);
            this.enable = enable;
        }
    }

    /**
     * Undoes screen sharing. The share flag lives in three places (this field, PeerConnectionUtils
     * and BeautyVideoProcessor), and all three must be reset together.
     */
    private void onStopScreenCapture() {
        stopMediaProjectionBackgroundService();
        stopRTCBackgroundService();
        isScreenShare = false;
        PeerConnectionUtils.isScreenShare = false;
        BeautyVideoProcessor.isScreenShare = false;
        switchCameraView.setEnabled(true);
        stopScreenShareView.setVisibility(View.GONE);

        EcerRTCSurface localSurfaceFromJanus = getLocalSurfaceFromJanus();
        if (localSurfaceFromJanus != null) {
            // Delayed 300 ms rather than applied at once.
            postDelay(() -> ((EcerRTCSurface2) localSurfaceFromJanus).setShareState(false), 300);
        }

        if (mockLocalView != null) {
            mockLocalView.setMirror(true);
        }

        // Video is re-enabled only while WebRTC is still up, so nothing is called on a shut-down
        // connection.
        if (janusClient != null && !janusClient.getWebRTC().isHasShutdown()) {
            janusClient.getWebRTC().setEnableVideo(true);
        }
    }

    private void switch2ScreenCapture(Intent mediaProjectionIntent) {
        if (janusClient == null) {
            return;
        }

        if (mediaProjectionIntent == null) {
            return;
        }

        startServiceForMediaProjection(() -> {
            janusClient.switch2ScreenCapture(mediaProjectionIntent, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // MediaProjection.Callback.onStop can arrive off the main thread, and
                    // onStopScreenCapture touches views, so it is posted to the main thread.
                    if (Looper.getMainLooper() != Looper.myLooper()) {
                        post(() -> onStopScreenCapture());
                    } else {
                        onStopScreenCapture();
                    }
                }
            });
        });
    }

    /**
     * From API 34 a media projection may only start once a mediaProjection foreground service
     * runs, so capture starts from onServiceConnected; below 34 it starts at once. If binding
     * never connects, the runnable never runs.
     */
    private void startServiceForMediaProjection(Runnable runnable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            runnable.run();
            return;
        }

        mediaProjectionServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                printe("---Media projection service connected---");
                runnable.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(new Intent(this, MediaProjectionService.class), mediaProjectionServiceConn, BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when bound and clears the field, so a second call does nothing. unbindService
     * throws for an unbound connection.
     */
    private void stopMediaProjectionBackgroundService() {
        if (mediaProjectionServiceConn != null) {
            unbindService(mediaProjectionServiceConn);
        }
        mediaProjectionServiceConn = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The screen-capture permission result. The held intent is cleared first so an earlier one
        // is never reused.
        if (REQUEST_CODE_SCREEN_CAPTURE == requestCode) {
            mediaProjectionIntentHolder = null;
            if (Activity.RESULT_OK == resultCode && janusClient != null) {
                //判断当前视频状态。如果视频开启中，则先关闭视频
                if (stopVideoView.isEnabled() && stopVideoView.isActivated()) {
                    stopVideoView.callOnClick();
                    mediaProjectionIntentHolder = data;
                } else {
                    switch2ScreenCapture(data);
                }
            } else {
                // Denied, or no client: the share UI is reverted without starting capture.
                stopRTCBackgroundService();
                isScreenShare = false;
                stopScreenShareView.setVisibility(View.GONE);

                EcerRTCSurface localSurfaceFromJanus = getLocalSurfaceFromJanus();
                if (localSurfaceFromJanus != null) {
                    ((EcerRTCSurface2) localSurfaceFromJanus).setShareState(false);
                }
            }
        } else if (FloatWindow.REQUEST_CODE_FLOAT_PERMISSION == requestCode) {
            boolean floatPermissionGranted = FloatWindow.hasFloatPermission(this);
            printe("-------result: " + floatPermissionGranted + ", " + isPaused);
            if (floatPermissionGranted) {
                return;
            }

            // Any open prompt is dismissed first, so only one exists at a time.
            if (tipFloatPermissionDialog != null) {
                tipFloatPermissionDialog.dismiss();
            }
            tipFloatPermissionDialog = new MeetDialog(this, com.obtania.forummaoyt.R.style.baseDialogStyle)
                    .setTitle(com.obtania.forummaoyt.R.string.tip)
                    .setMessage(com.obtania.forummaoyt.R.string.tip_float_permission)
                    .setOnDismissListener(dialog -> {
                        dialogList.remove(dialog);
                        tipFloatPermissionDialog = null;
                    })
                    .setNegativeButton(com.obtania.forummaoyt.R.string.tip_float_permission_ignore, (dialog, which) -> SharePreferencesUtil.getInstance().savaKeyValue("doNotAskFloatPermission", true))
                    .setPositiveButton(com.obtania.forummaoyt.R.string.tip_float_permission_to_grant, (dialog, which) -> {
                        isJustGrantFloatPermission = true;
                        // Asks again with the same code, so the result comes back to this branch.
                        FloatWindow.requestFloatPermission(this, FloatWindow.REQUEST_CODE_FLOAT_PERMISSION);
                    })
                    .create();
            dialogList.add(tipFloatPermissionDialog);
            tipFloatPermissionDialog.show();
        }
    }

    private boolean isDoNotAskFloatPermission() {
        return SharePreferencesUtil.getInstance().getBooleanValue("doNotAskFloatPermission");
    }

    /**
     * The badge is capped: 150 shows "99+", and 0 hides it.
     */
    private void updateMessageCount(int count) {
        msgCountView.setText(count > 99 ? "99+" : ("" + count));
        msgCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 处理群成员变化相关事件
     *
     * @param groupInfoChangedBean
     */
    public void onEventMainThread(GroupInfoChangedBean groupInfoChangedBean) {
        IMGroup.IMGroupChangeMemberNotify notify = groupInfoChangedBean.notify;
        if (notify == null) {
            return;
        }

        int status = notify.getChangeType().getNumber();
        printe("-----Group event------changeType: " + status);

        //status
        //1	群成员申请加入
        //2	被管理员踢出
        //3	管理员邀请加入
        //4	被邀请加入
        //5	退群
        //6	超级群主转让

        List<Integer> list = notify.getChgUserIdListList();

        long groupId = notify.getGroupId();
        //当前不是在此房间，忽略消息处理
        if (groupId != startMeetBean.waitRoomId && groupId != startMeetBean.chatRoomId) {
            printe("----------no current room, ignore-----------");
            return;
        }

        if (2 == status || 5 == status) {
            for (Integer userId : list) {
                // If the local user is among the removed, the activity exits and the remaining ids
                // are not processed.
                if (startMeetBean.userId == userId) {
                    exitMeetActivity(getResources().getString(com.obtania.forummaoyt.R.string.meet_tip_be_removed), true);
                    return;
                }
                // The bean is read before removeMeeter, because its isWait() is still needed for
                // the tone.
                MeetListBean meetListBean = meetListFragment.getMeetListBean(userId.intValue());
                meetListFragment.removeMeeter(userId);

                if (meetListBean != null) {
                    tipMeeterJoinChange(false, meetListBean.isWait());
                }
                if (meetListBean != null && isAudioTesting() && currentAudioTestUserId == userId.intValue()) {
                    exitAudioTest();
                }

                if (janusClient != null) {
                    janusClient.removeJanusConnectorByFeedId(userId.intValue(), false);
                }
            }

            // Runs once after the whole list, not per user.
            optLocalVideoNet();
        }
    }

    /**
     * Null counts as empty. The local user's own messages never count as empty, even without
     * content.
     */
    private boolean isEmptyMsg(MessageEntity messageEntity) {
        if (messageEntity == null) {
            return true;
        }

        if ((int) startMeetBean.userId == messageEntity.getFromId()) {
            return false;
        }

        if (messageEntity.getContent() == null || messageEntity.getContent().length() <= 0) {
            return true;
        }

        return false;
    }

    /**
     * 收到消息
     * (PriorityEvent)
     * event.type          类型
     * event.object         具体数据
     */
    public void onEventMainThread(PriorityEvent packetEvent) {
        printe("---on receive chat msg---");
        if (packetEvent == null || !(packetEvent.object instanceof MessageEntity)) {
            return;
        }

        MessageEntity messageEntity = (MessageEntity) packetEvent.object;
        // Only messages to the room the user is currently in raise that room's counter. Waiting
        // and chat rooms are counted separately.
        long compareRoomId = startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId;
        if (compareRoomId == messageEntity.getToId()) {
            if (isEmptyMsg(messageEntity)) {
                printe("-------Empty msg, maybe single chat to other---------");
                return;
            }
            if (startMeetBean.currentInWait) {
                updateMessageCount(++msgCountWait);
            } else {
                updateMessageCount(++msgCountChat);
            }
        }

        // The mention check runs whatever the target room is.
        if (ChatFragment.isAtMe(messageEntity, getCurrentRoomId())) {
            onReceiveAtYou();
        }
    }

    /**
     * Dispatch by service id: 2 buddy, 4 group, 6 switch service, 9 meeting. Other ids fall
     * through but still reach optLocalVideoNet. A parse exception skips it and is only logged.
     */
    public void onEventMainThread(OriginalDataBean dataBean) {
        printe("-----------Receive IM sid: " + dataBean.sid + "  cid: " + dataBean.cid + " 0x" + convertHex(dataBean.cid));
        try {
            switch (dataBean.sid) {
                case 2:
                    handleReceiveBuddyListData(dataBean.cid, dataBean.oriData);
                    break;
                case 4:
                    handleReceiveGroupIMData(dataBean.cid, dataBean.oriData);
                    break;
                case 6:
                    handleReceiveSwitchServiceData(dataBean.cid, dataBean.oriData);
                    break;
                case 9:
                    handleReceiveMeetIMData(dataBean.cid, dataBean.oriData);
                    break;
            }

            optLocalVideoNet();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created once, with at most 2 concurrent streams. The loads are asynchronous, and the
     * returned ids are what play() uses.
     */
    private void initSoundPool() {
        if (soundPool == null) {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener((soundPool, i, i1) -> {
            });
            soundInId = soundPool.load(getApplicationContext(), com.obtania.forummaoyt.R.raw.inout, 1);
            soundOutId = soundPool.load(getApplicationContext(), com.obtania.forummaoyt.R.raw.outsound, 1);
        }
    }

    /**
     * The field is set to null, so initSoundPool can build a new pool later.
     */
    private void releaseSoundPool() {
        if (soundPool != null) {
            soundPool.stop(soundInId);
            soundPool.unload(soundInId);
            soundPool.stop(soundOutId);
            soundPool.unload(soundOutId);
            soundPool.release();
            soundPool = null;
        }
    }

    //提示进退群成员
    private void tipMeeterJoinChange(boolean isJoin, boolean self) {
        //在等候区中
        if (startMeetBean.currentInWait) {
            if (!enableSoundWait || (!self && !enableSoundChat)) {
                return;
            }
        } else {
            //在会议中
            if (!enableSoundChat || (self && !enableSoundWait)) {
                return;
            }
        }
        playPromptTone(isJoin);
    }

    //播放提示声音
    public void playPromptTone(boolean isJoin) {
        // A prompt tone is never mixed over the playing wait video.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            printe("-------wait video playing, skip playPromptTone-------");
            return;
        }

        try {
            if (soundPool != null) {
                float defaultVolume = 0.8f;
                // The music stream is raised to 0.8 for the tone. The value setVolume returns is
                // written back after 1000 ms.
                float volume = AudioManagerUtils.setVolume(getContext(), AudioManager.STREAM_MUSIC, defaultVolume);
                soundPool.play(isJoin ? soundInId : soundOutId, defaultVolume, defaultVolume, 1, 0, 1f);
                postDelay(() -> AudioManagerUtils.setVolume(getContext(), AudioManager.STREAM_MUSIC, volume), 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //停止提示声音
    public void stopPromptTone() {
        try {
            if (soundPool != null) {
                soundPool.stop(soundInId);
                soundPool.stop(soundOutId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeAudioWithJanus(boolean checked) {
        if (meetListFragment == null) {
            return;
        }

        MeetListBean myselfBean = meetListFragment.getMyselfBean();
        if (myselfBean == null) {
            return;
        }

        // avState bit 1 marks audio and bit 2 video. checked clears the bit: 3 with checked
        // becomes 2, and 2 unchecked becomes 3.
        int avState = myselfBean.avState;
        if (checked) {
            avState &= ~MeetListBean.PB_HAS_AUDIO;
        } else {
            avState |= MeetListBean.PB_HAS_AUDIO;
        }
        changeAVStateWithJanus(avState, myselfBean.banLevel);
    }

    private void changeVideoWithJanus(boolean checked) {
        if (meetListFragment == null) {
            return;
        }

        MeetListBean myselfBean = meetListFragment.getMyselfBean();
        if (myselfBean == null) {
            return;
        }

        int avState = myselfBean.avState;
        if (checked) {
            avState &= ~MeetListBean.PB_HAS_VIDEO;
        } else {
            avState |= MeetListBean.PB_HAS_VIDEO;
        }
        changeAVStateWithJanus(avState, myselfBean.banLevel);
    }

    private void disableAudioWithJanus(boolean checked) {
        if (meetListFragment == null) {
            return;
        }

        MeetListBean myselfBean = meetListFragment.getMyselfBean();
        if (myselfBean == null) {
            return;
        }

        // banLevel bit 4 bans audio and bit 2 bans video. checked sets the bit: 0 becomes 4.
        int banLevel = myselfBean.banLevel;
        if (checked) {
            banLevel |= MeetListBean.PB_FORBID_AUDIO;
        } else {
            banLevel &= ~MeetListBean.PB_FORBID_AUDIO;
        }
        changeAVStateWithJanus(myselfBean.avState, banLevel);
    }

    private void disableVideoWithJanus(boolean checked) {
        if (meetListFragment == null) {
            return;
        }

        MeetListBean myselfBean = meetListFragment.getMyselfBean();
        if (myselfBean == null) {
            return;
        }

        int banLevel = myselfBean.banLevel;
        if (checked) {
            banLevel |= MeetListBean.PB_FORBID_VIDEO;
        } else {
            banLevel &= ~MeetListBean.PB_FORBID_VIDEO;
            // Lifting the video ban also sets the bean's video bit directly, before the state is
            // sent.
            myselfBean.avState |= MeetListBean.PB_HAS_VIDEO;
        }
        changeAVStateWithJanus(myselfBean.avState, banLevel);
    }

    private void changeAVStateWithJanus(int avState, int banLevel) {
        changeAVStateWithJanus(startMeetBean.userId, avState, banLevel);
    }

    private void changeAVStateWithJanus(long userId, int avState, int banLevel) {
        changeAVStateWithJanus(userId, avState, banLevel, false, false);
    }

    /**
     * A mute is sent only when forced, or when the new state differs from the bean: hasAudio
     * changed, or enableAudio equals the new ban flag.
     */
    private void changeAVStateWithJanus(long userId, int avState, int banLevel, boolean forceAudio, boolean forceVideo) {
        if (meetListFragment == null || janusClient == null) {
            return;
        }

        MeetListBean meetListBean = meetListFragment.getMeetListBean(userId);
        if (meetListBean == null) {
            return;
        }

        //是否语音通道变化（打开、关闭）
        if (forceAudio || meetListBean.hasAudio != MeetListBean.hasAudio(avState) || meetListBean.enableAudio == MeetListBean.isForbidAudio(banLevel)) {
            janusClient.sendMuteForJanus(getCurrentRoomId(), userId, MeetListBean.hasAudio(avState) ? false : true, MeetListBean.isForbidAudio(banLevel) ? true : false);
        }

        //是否视频通道变化（打开、关闭）
        if (forceVideo || (meetListBean.hasVideo != MeetListBean.hasVideo(avState) || meetListBean.enableVideo == MeetListBean.isForbidVideo(banLevel))) {
            janusClient.sendVideoMuteState(userId, MeetListBean.hasVideo(avState), MeetListBean.isForbidVideo(banLevel));
        }
    }

    //通用：设置其他成员是否发布视频
    private void changeOtherVideoStateWithP2P(long userId, String cmd) {
        if (userId == startMeetBean.userId) {
            return;
        }

        String cmdMsgData = "{\"cmd\": \"" + cmd + "\", \"meetingId\": " + startMeetBean.meetId + "}";
        IMSwitchService.IMP2PCmdMsg msg = IMSwitchService.IMP2PCmdMsg.newBuilder()
                .setFromUserId((int) startMeetBean.userId)
                .setToUserId((int) userId)
                .setCmdMsgData(cmdMsgData).build();
        // Sent on service 6 with command id 1537, with no callback.
        sendImRequest(6, 1537, msg, null);

        setIMBusy(false);
    }

    private void handleP2PCmd(JSONObject cmdMsgData) {
        if (cmdMsgData == null) {
            return;
        }

        printe("-------handleP2PCmd--------- " + cmdMsgData.toString());
        // A missing cmd reads as "" and is ignored, like any unknown command.
        switch (cmdMsgData.optString("cmd", "")) {
            case "muteVideo":
                disableVideoWithJanus(true); //屏蔽视频
                break;
            case "unmuteVideo":
                disableVideoWithJanus(false); //解除屏蔽视频
                break;
        }
    }

    private void handleReceiveBuddyListData(int cId, CodedInputStream data) throws Exception {
        switch (cId) {
            // 556 is the online status notify. Status 1 means online, and every other value means
            // offline.
            case 556:
                IMBuddy.IMThirdPartyStatusNotify response = IMBuddy.IMThirdPartyStatusNotify.parseFrom(data);
                if (meetListFragment != null) {
                    int userId = response.getUserId();
                    int status = response.getStatus().getNumber();
                    boolean online = 1 == status;
                    meetListFragment.updateMeeterOnlineState(userId, online);

                    {
                        if (!online && janusClient != null) {
                            long localUserId = startMeetBean.userId;
                        }

                        //取消正在测试的音频，如果是此离线成员
                        if (!online && isAudioTesting() && currentAudioTestUserId == userId) {
                            exitAudioTest();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Throttled to one request per 5000 ms. With the last send at 10000, a call at 14999 is
     * dropped and one at 15000 is sent. The time is recorded before sending.
     */
    private void ensureConsistentStatus(long groupId, int userId) {
        long now = System.currentTimeMillis();
        if (now - lastGetGroupTime < 5 * 1000) {
            printe("------Ignore same CMD in 5000ms-------");
            return;
        }

        lastGetGroupTime = now;
        IMGroup.IMGroupMemberInfoAndSettingReq signInReq = IMGroup.IMGroupMemberInfoAndSettingReq.newBuilder()
                .setGroupId((int) groupId)
                .setUserId(userId)
                .build();

        setIMBusy(false);
        sendImRequest(4, 1051, signInReq);
    }

    /**
     * If the local user is not in the returned member list, the room state is taken to be wrong.
     * The message server is disconnected and currentInWait is flipped. Parse errors are only
     * logged.
     */
    private void onGetGroupMemberInfoResponse(CodedInputStream oriData) {
        try {
            IMGroup.IMGroupMemberInfoAndSettingRsp memberInfoAndSettingRsp = IMGroup.IMGroupMemberInfoAndSettingRsp.parseFrom(oriData);
            List<IMBaseDefine.GroupMemberInfo> groupMemberInfoList = memberInfoAndSettingRsp.getGroupMemberInfoListList();

            boolean found = false;
            for (IMBaseDefine.GroupMemberInfo groupMemberInfo : groupMemberInfoList) {
                if (groupMemberInfo.getUserId() == startMeetBean.userId) {
                    found = true;
                    break;
                }
            }

            if (found) {
                printe("------Correct room info, ignore-------");
            } else {
                printe("------Incorrect room info, refresh-------");
                IMSocketManager.instance().disconnectMsgServer();
                startMeetBean.currentInWait = !startMeetBean.currentInWait;
            }
        } catch (Exception e) {
            printe("----------------error: " + e.getMessage());
        }
    }


    /**
     * 处理透传的切换服务器的数据
     */
    private void handleReceiveSwitchServiceData(int cmdType, CodedInputStream inputStream) throws Exception {
        if (isRecreating || isCheckingPCState) {
            printe("------is " + (isRecreating ? "recreating" : "checking pc state") + ", ignore new switch cmd------");
            toast(R.string.ignore_when_recreating);
            return;
        }
        switch (cmdType) {
            case 1537:
                IMSwitchService.IMP2PCmdMsg switchCmd = IMSwitchService.IMP2PCmdMsg.parseFrom(inputStream);

                JSONObject obj = new JSONObject(switchCmd.getCmdMsgData());
                int defaultRoom = (int) (startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId);
                long toRoomId = obj.optLong("toRoomId", defaultRoom);

                if (toRoomId != startMeetBean.waitRoomId && toRoomId != startMeetBean.chatRoomId) {
                    printe("-------Error switch cmd------ toRoomId: " + toRoomId);
                    return;
                }

                String cmd = obj.optString("cmd", "");
                if ("changeRoom".equals(cmd) && startMeetBean.userId == switchCmd.getToUserId()) {
                    if (toRoomId == defaultRoom) {
                        printe("-------------Change to SAME room id, maybe some mistake, need refresh------");
                        ensureConsistentStatus(toRoomId, (int) startMeetBean.userId);
                        return;
                    }

                    // 判定是否处于音频测试
                    if (isAudioTesting()) {
                        printe("-------------audio test, skip change room------");
                        return;
                    }

                    // 主持人不能被切换会议室
                    if (meetListFragment != null && MeetControlBean.ROLE_SUPER_ADMIN == meetListFragment.getSelfRole()) {
                        printe("-----Manager can't been changed room, ignore------");
                        return;
                    }

                    int destRoomId = (int) (startMeetBean.currentInWait ? startMeetBean.chatRoomId : startMeetBean.waitRoomId);
                    long sendSeq = obj.optLong("sendSeq");

                    String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"res_changeRoom\", \"toRoomId\": " + destRoomId + ", \"sendSeq\": " + sendSeq + "}";
                    IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId(switchCmd.getFromUserId())
                            .setCmdMsgData(result)
                            .build();
                    sendImRequest(6, 1537, resp, null);
                    setIMBusy(false);

                    IMMeeting.IMSwitchInMeetingReq reqSwitchInMeeting = IMMeeting.IMSwitchInMeetingReq.newBuilder()
                            .setUserId((int) startMeetBean.userId)
                            .setOldRoomId(defaultRoom)
                            .setNewRoomId(destRoomId)
                            .setNewRoomAdminId(switchCmd.getFromUserId())
                            .addSwitchUserIdList((int) startMeetBean.userId)
                            .build();
                    sendImRequest(9, 2310, reqSwitchInMeeting);

                    toast(getResources().getString(destRoomId == startMeetBean.waitRoomId ? R.string.tip_been_moved_to_wait : R.string.tip_been_moved_to_chat));
                } else if ("res_changeRoom".equals(cmd)) {
                    printe("-----------ignore: res_changeRoom--------");
                } else if ("refresh".equals(cmd)) {
                    // 判定是否处于音频测试
                    if (isAudioTesting()) {
                        printe("-------------audio test, skip refresh------");
                        return;
                    }

                    // 收到刷新指令
                    ICEServerChooseUtils.IceNodeBean bindServer = null;
                    try {
                        if (obj.has("bindServer")) {
                            String bindServerJsonString = obj.optJSONObject("bindServer").toString();
                            bindServer = new Gson().fromJson(bindServerJsonString, ICEServerChooseUtils.IceNodeBean.class);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    doRefreshCMD(bindServer);
                } else if ("res_refresh".equals(cmd)) {
                    printe("-----------ignore: res_refresh--------");
                } else if (obj.has("_isResp")) {
                    if ("res_diagnosis_ice".equals(cmd)) {
                        String diagnosisResult = obj.optString("result", "--");
                        AlertDialog dialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                                .setTitle("Diagnosis")
                                .setMessage(diagnosisResult)
                                .setPositiveButton(R.string.confirm,
                                        (dialog2, which) -> {

                                        })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogList.remove(dialog);
                                    }
                                })
                                .create();
                        dialog.show();
                        dialogList.add(dialog);
                    } else {
                        printe("-----------ignore: is P2P response.--------");
                    }
                } else if ("changeAudioRoom".equals(cmd)) {
                    int toTest = obj.optInt("toTest", 0);
                    // 判定是否已在音频测试中
                    if (isAudioTesting() && 1 == toTest) {
                        printe("----------Already audio testing, ignore--------");
                        return;
                    }

                    boolean inMeeting = startMeetBean.currentInWait;
                    long destRoomId = inMeeting ? startMeetBean.chatRoomId : startMeetBean.waitRoomId;
                    String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"res_changeAudioRoom\", \"toTest\": " + toTest + "}";
                    IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId(switchCmd.getFromUserId())
                            .setCmdMsgData(result)
                            .build();
                    sendImRequest(6, 1537, resp, null);
                    setIMBusy(false);

                    currentAudioTestUserId = switchCmd.getFromUserId();

                    if (1 == toTest) {
                        String username = obj.optString("inviterUsername", "--");
                        enterAudioTest(false, username, startMeetBean.nickName);
                    } else {
                        exitAudioTest();
                    }
                } else if ("res_changeAudioRoom".equals(cmd)) {
                    int toTest = obj.optInt("toTest", 0);

                    if (1 == toTest) {
                        if (!isAudioTesting()) {
                            printe("---------res_changeAudioRoom------------");
                            enterAudioTest(true, startMeetBean.nickName, currentAudioTestUsername);
                        }
                    } else {
                        printe("---------res_exitAudioRoom------------");
                    }

                }  else if ("diagnosis_ice".equals(cmd)) {
                    long sendSeqDiag = obj.optLong("sendSeq", 0);
                    diagnosisIceServer(sendSeqDiag, switchCmd.getFromUserId());
                } else {
                    long sendSeq = obj.optLong("sendSeq");
                    String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"_isResp\": \"true\", \"cmd\": \"" + cmd + "\", \"sendSeq\": " + sendSeq + "}";
                    IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId(switchCmd.getFromUserId())
                            .setCmdMsgData(result)
                            .build();
                    setIMBusy(false);
                    sendImRequest(6, 1537, resp, null);
                    setIMBusy(false);
                    handleP2PCmd(obj);
                }

                break;

            default:
                break;
        }
    }

    private void opDiagnosis(MeetListBean meetListBean) {
        if (meetListBean == null || meetListBean.id == startMeetBean.userId) {
            return;
        }

        String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"diagnosis_ice\"}";
        IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                .setFromUserId((int) startMeetBean.userId)
                .setToUserId((int) meetListBean.id)
                .setCmdMsgData(result)
                .build();
        sendImRequest(6, 1537, resp, meetListBean);
        setIMBusy(false);
    }

    private void diagnosisIceServer(long sendSeqDiag, int userId) {
        Observable.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        List<PeerConnection.IceServer> iceServers = ICEServerChooseUtils.getIceServers();
                        List<String> serverList = new ArrayList<>();
                        for (PeerConnection.IceServer iceServer : iceServers) {
                            try {
                                String str = iceServer.uri.split(":")[1];
                                if (!serverList.contains(str)) {
                                    serverList.add(str);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        StringBuilder builder = new StringBuilder();

                        builder.append(startMeetBean.nickName).append("(").append(startMeetBean.userId).append(")").append("\n\n");

                        boolean isVpnOn = new DiagnosisItemVPN(0, getContext()).diagnose().isWarning;
                        builder.append("VPN: ").append(isVpnOn ? "On" : "Off");

                        DiagnosisResult proxyIn = new DiagnosisItemNetProxy(1, getContext()).diagnose();
                        builder.append("\nProxy: ").append(proxyIn.isWarning ? "On" : "Off").append("\n\n");

                        for (String sever: serverList) {
                            builder.append("Uri: ").append(sever).append("\n")
                                    .append("  UDP 3488: ").append(testSpeedWithUDP(sever, 3488, 2000)).append("\n")
                                    .append("  TCP 3478: ").append(testSpeedWithTCP(sever, 3478, 2000)).append("\n");
                        }
                        return builder.toString();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(String result) throws Exception {
                                   printe("----------Ice: \n" + result);
                                   sendDiagnosisResult(result, sendSeqDiag, userId);
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   String result = startMeetBean.nickName + ": " + throwable.getMessage();
                                   printe("----------Error Ice: " + result);
                                   sendDiagnosisResult(result, sendSeqDiag, userId);
                               }
                           }
                );
    }

    private void sendDiagnosisResult(String result, long sendSeqDiag, int toUid) {
        String resultTemp = "{\"meetingId\": " + startMeetBean.meetId + ", \"_isResp\": \"true\", \"result\": " + JSONObject.quote(result) + ", \"cmd\": \"res_diagnosis_ice\", \"sendSeq\": " + sendSeqDiag + "}";
        IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                .setFromUserId((int) startMeetBean.userId)
                .setToUserId(toUid)
                .setCmdMsgData(resultTemp)
                .build();
        setIMBusy(false);
        sendImRequest(6, 1537, resp, null);
        setIMBusy(false);
    }

    private String testSpeedWithUDP(String ip, int port, int timeOut) {
        printi("---Speed test start, UDP dest ip: " + ip + " port: " + port + " thread: " + Thread.currentThread().getName());
        String result = "";
        String content = "UDP conn test";
        DatagramSocket datagramSocket = null;
        try {
            byte[] bytesToSend = content.getBytes();
            byte[] buf = new byte[32];
            datagramSocket = new DatagramSocket();
            DatagramPacket sendPack = new DatagramPacket(bytesToSend, bytesToSend.length, InetAddress.getByName(ip), port);
            DatagramPacket receivePacket = new DatagramPacket(buf, buf.length);

            printi("---Send and listen---");
            datagramSocket.setSoTimeout(timeOut);
            long before = System.currentTimeMillis();
            datagramSocket.send(sendPack);
            datagramSocket.receive(receivePacket);
            long after = System.currentTimeMillis();
            String receiveMsg = new String(receivePacket.getData(), 0, receivePacket.getLength());

            printi("---Receive cost: " + (after - before) + "ms, receive: " + receiveMsg);
            result = "OK(" + (after - before) + "ms)";

            if (content.equals(receiveMsg)) {
                printi("---Test conn OK.---");
            } else {
                printi("---Test conn Error.---");
            }
        } catch (Exception e) {
            printi("---Speed test err, UDP dest ip: " + ip + " " + e.getMessage());
            result = e.getMessage();
        } finally {
            try {
                if (datagramSocket != null) {
                    datagramSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        printi("---Speed test end, UDP dest ip: " + ip);
        return result;
    }

    private String testSpeedWithTCP(String ip, int port, int timeout) {
        printi("---Speed test start, TCP dest ip: " + ip + " port: " + port);
        String result = "";
        Socket socket = null;
        try {
            socket = new Socket();
            long before = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(ip, port), timeout);
            long after = System.currentTimeMillis();
            printi("---Connect cost: " + (after - before) + "ms");
            result = "OK(" + (after - before) + "ms)";
        } catch (Exception e) {
            printi("---Speed test err, TCP dest ip: " + ip + " " + e.getMessage());
            result = e.getMessage();
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        printi("---Speed test end, TCP dest ip: " + ip);
        return result;
    }

    private void doRefreshCMD(ICEServerChooseUtils.IceNodeBean savedNewSever) {
        if (permissionGranted) {

        } else {
            printe("------Permission NO Grant, skip refresh cmd------");
            return;
        }

        if (isRefreshExecuting) {
            printe("------Refresh cmd is executing, ignore------");
            return;
        }

        // 查找自己信息，保存麦克风状态
        if (meetListFragment != null) {
            MeetListBean selfBean = meetListFragment.getMyselfBean();
            if (selfBean != null) {
                avStateHolder = selfBean.avState;
                banLevelHolder = selfBean.banLevel;
                restoreAvState();
            }
        }

        if (savedNewSever != null) {
            ICEServerChooseUtils.IceNodeBean newServerFinal = savedNewSever;
            // 写入 Area
            LoginActivity.setServerInfoArea(savedNewSever.Area);

            if (imService != null && imService.getLoginManager() != null) {
                imService.getLoginManager().setClientInfo(LoginActivity.createClientInfo(startMeetBean.nickName));
            }
            ICEServerChooseUtils.updateBestNode(newServerFinal);

            String newProxy = newServerFinal.Proxy;
            IMSocketManager.instance().setSocketCreator(createSocketCreator(newProxy, newServerFinal.Area));
            IMSocketManager.instance().disconnectMsgServer();
        } else {
            recreateJanus((int) getCurrentRoomId(), true);
        }

        isRefreshExecuting = true;
        tipRefreshDialog = new MeetDialog(MeetRoomActivity2.this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.str_tip_refreshing_by_host)
                .setOnDismissListener((dialog) -> {
                    dialogList.remove(dialog);
                    tipRefreshDialog = null;
                })
                .setPositiveButton(R.string.confirm,
                        (dialog2, which) -> {
                            // 只关闭弹窗，不关闭本页面
                        })
                .create();
        tipRefreshDialog.setCanceledOnTouchOutside(false);
        tipRefreshDialog.show();
        dialogList.add(tipRefreshDialog);
    }

    private static class SocketCreatorImpl implements IMSocketManager.SocketCreator {

        private final String proxyUrl;

        SocketCreatorImpl(String proxyUrl) {
            this.proxyUrl = proxyUrl;
        }

        @Override
        public SocketThread createSocket(String serverUrl) {
            // With no server url, null is returned instead of a socket thread.
            if (serverUrl == null) return null;
            return new MergeJanusAndIM(proxyUrl, serverUrl);
        }
    }

    private IMSocketManager.SocketCreator createSocketCreator(String proxyUrl, String newArea) {
        printe("--------------cache next proxy url: " + proxyUrl + ", Area: " + newArea);
        return new SocketCreatorImpl(proxyUrl);
    }

    private void sendRefreshCMD2Other(MeetListBean listBean, ICEServerChooseUtils.IceNodeBean iceNodeBean) {
        if (listBean == null) {
            return;
        }

        if (listBean.id == startMeetBean.userId) {
            doRefreshCMD(iceNodeBean);
        } else {
            String result = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"refresh\"";
            if (iceNodeBean != null) {
                try {
                    JSONObject objectTemp = new JSONObject(new Gson().toJson(iceNodeBean));
                    result += ", \"bindServer\": " + objectTemp;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            result += "}";
            IMSwitchService.IMP2PCmdMsg resp = IMSwitchService.IMP2PCmdMsg.newBuilder()
                    .setFromUserId((int) startMeetBean.userId)
                    .setToUserId((int) listBean.id)
                    .setCmdMsgData(result)
                    .build();
            sendImRequest(6, 1537, resp, listBean);
        }
        setIMBusy(false);
    }

    private void initAudioTestView(View.OnClickListener listener) {
        audioTestRoot = findViewById(R.id.audio_test_bg);
        audioTestRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        audioTestHost = audioTestRoot.findViewById(R.id.audio_test_user_self);
        audioTestTester = audioTestRoot.findViewById(R.id.audio_test_user_tester);
        exitAudioTestView = audioTestRoot.findViewById(R.id.exit_audio_test);
        exitAudioTestView.setOnClickListener(listener);
    }

    private void showAudioTestView(String hostNickname, String fromUsername) {
        audioTestRoot.setVisibility(View.VISIBLE);
        audioTestHost.setText(hostNickname);
        audioTestTester.setText(fromUsername);
        audioTestRoot.animate().cancel();
        audioTestRoot.animate().alpha(1.0f).setDuration(200).start();
    }

    private void dismissAudioTestView() {
        audioTestRoot.animate().cancel();
        audioTestRoot.animate()
                .alpha(0.0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                audioTestRoot.setVisibility(View.GONE);
            }
        }).start();
    }

    private void cancleAudioTestAnimate() {
        audioTestRoot.animate().cancel();
    }

    private void enterAudioTest(boolean isQuitButtonEnabled, String inviterName, String remoteName) {
        printe("-------enterAudioTest--------");
        // Local test mode is entered only if our own member entry is known and the update was
        // sent. Otherwise nothing changes.
        if (modifyAudioTestState(true)) {
            isAudioStateTesting = true;
            showAudioTestView(inviterName, remoteName);
            exitAudioTestView.setVisibility(isQuitButtonEnabled ? View.VISIBLE : View.INVISIBLE);
            changeJanus2AudioTestRoom(true);
        }
    }

    private void exitAudioTest() {
        exitAudioTest(true);
    }

    private void exitAudioTest(boolean modifyIMServer) {
        printe("-------exitAudioTest--------");
        // Janus is switched back only if we were actually testing, but the UI and tester fields
        // are cleared in every case.
        if (isAudioStateTesting) {
            isAudioStateTesting = false;
            changeJanus2AudioTestRoom(false);
        }
        isAudioStateTesting = false;
        exitAudioTestView.setVisibility(View.INVISIBLE);
        currentAudioTestUserId = 0;
        currentAudioTestUsername = "";
        dismissAudioTestView();
        // False skips telling the IM server, for exits the server already knows about.
        if (modifyIMServer)
            modifyAudioTestState(false);
    }

    private boolean changeJanus2AudioTestRoom(boolean use) {
        if (janusClient != null) {
            try {
                // An empty or non-numeric room id throws here, and a zero or negative one is
                // rejected. Either way the caller gets false and nothing switches.
                long audioRoomId = Long.parseLong(audioTestRoomId);
                if (audioRoomId > 0) {
                    // Leaving the test moves audio back to the meeting's wait room.
                    janusClient.switchAudio2TestRoom(use ? audioRoomId : startMeetBean.waitRoomId);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean modifyAudioTestState(boolean enterAudioTest) {
        if (meetListFragment != null) {
            MeetListBean myselfBean = meetListFragment.getMyselfBean();
            if (myselfBean != null) {
                modifyMemberInfo(myselfBean, IMBaseDefine.GroupMemberInfo.newBuilder().setAvStatus(myselfBean.avState)
                                .setBanLevel(myselfBean.banLevel)
                                .setNickname(myselfBean.name)
                                .setOnlineStatus(MeetListBean.PB_ONLINE)
                                .setRole(myselfBean.role)
                                .setUserId((int) myselfBean.id)
                                .setIsTestAudio(enterAudioTest ? MeetListBean.PB_AUDIO_TESTING : MeetListBean.PB_NO_AUDIO_TEST),
                        false);
                return true;
            }
        }
        return false;
    }

    private boolean isAudioTesting() {
        return isAudioStateTesting;
    }

    private void sendAudioTestCMD(MeetListBean targetBean) {
        if (targetBean != null && meetListFragment != null) {
            // We never send the test command to ourselves.
            if (targetBean.id == startMeetBean.userId) {
                return;
            }
            List<MeetListBean> audioTesters = meetListFragment.getMeetListItemBean(true);
            if (audioTesters == null) return;

            // Only one member may be in the test room at a time. Inviting someone while any online
            // member is testing shows the occupied dialog instead.
            if (!targetBean.isAudioTestState()) {
                for (MeetListBean bean :
                        audioTesters) {
                    if (bean.online && bean.isAudioTestState()) {
                        AlertDialog alert = new MeetDialog(this, R.style.baseDialogStyle)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.tip_audio_test_room_occupy)
                                .setOnDismissListener(dialog -> {
                                    // Dialogs are tracked while shown and dropped from the list on
                                    // dismiss.
                                    dialogList.remove(dialog);
                                })
                                .setPositiveButton(R.string.confirm, null)
                                .create();
                        alert.show();
                        dialogList.add(alert);
                        return;
                    }
                }
            }

            String sendContent = "{\"meetingId\": " + startMeetBean.meetId + ", \"cmd\": \"changeAudioRoom\", \"inviterUsername\": \"" + startMeetBean.nickName + "\"";
            // The command toggles: a target already testing is told to leave (toTest 0), and
            // anyone else is told to join (toTest 1).
            if (targetBean.isAudioTestState()) {
                currentAudioTestUserId = 0;
                currentAudioTestUsername = "";
                sendContent += ", \"toTest\": 0}";
            } else {
                currentAudioTestUserId = targetBean.id;
                currentAudioTestUsername = targetBean.name;
                sendContent += ", \"toTest\": 1}";
            }
            sendImRequest(6, 1537,
                    IMSwitchService.IMP2PCmdMsg.newBuilder()
                            .setFromUserId((int) startMeetBean.userId)
                            .setToUserId((int) targetBean.id)
                            .setCmdMsgData(sendContent)
                            .build(), targetBean);

            setIMBusy(false);
        }
    }

    private void confirmExitAudioTest() {
        AlertDialog alert = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_confirm_exitaudio_test_room)
                .setOnDismissListener(dialog -> {
                    dialogList.remove(dialog);
                })
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    // Goes through the exit button's own click handler so the same exit path is
                    // used.
                    exitAudioTestView.performClick();
                })
                .create();
        alert.show();
        dialogList.add(alert);
    }

    public static void setCheckPhoneResult(CheckPhoneResponse.CheckPhoneBean bean) {
        // Copies fields into the single static bean shared by all instances. Null input leaves the
        // previous values in place.
        if (bean == null) return;
        mCheckPhoneBean.uid = bean.uid;
        mCheckPhoneBean.is_vip = bean.is_vip;
        mCheckPhoneBean.src_type = bean.src_type;
    }

    public static void resetCheckPhoneResult() {
        mCheckPhoneBean.uid = "";
        mCheckPhoneBean.is_vip = false;
        mCheckPhoneBean.src_type = "";
    }

    private void startCountDown() {
        if (forceShowTime > 0) {
            // forceShowTime is bumped by one before the first tick of the runnable.
            forceShowTime++;
            countDownRunnable.run();
        } else {
            cancelCountDown();
        }
    }

    private void cancelCountDown() {
        // Zeroing forceShowTime means a later startCountDown goes straight to cancel.
        forceShowTime = 0;
        removeRunnable(countDownRunnable);
        closeAdView.setEnabled(true);
        pausePlayView.setEnabled(true);
        closeAdView.setText(R.string.close_wait_video);
    }

    private void updateCloseAdView(int totalTime) {
        // The buttons stay disabled while time remains. For example, 5 shows the close label
        // followed by "(5)".
        closeAdView.setEnabled(totalTime <= 0);
        pausePlayView.setEnabled(totalTime <= 0);
        closeAdView.setText(R.string.close_wait_video);
        closeAdView.append("(" + totalTime + ")");
    }

    private void initPlayBehavior(@NonNull StartMeetBean startMeetBean) {
        waitVideoPlayBehavior.meetId = startMeetBean.meetId;
        waitVideoPlayBehavior.userId = startMeetBean.userId;
        waitVideoPlayBehavior.userName = IMLoginManager.instance().getLoginInfo().getRealName();
        waitVideoPlayBehavior.nick = startMeetBean.nickName;
        // A placeholder until updatePlayBehaviorBean stores the actual video URL.
        waitVideoPlayBehavior.videoId = "0";
    }

    private void updatePlayBehaviorBean() {
        waitVideoPlayBehavior.videoId = getVideoUrl();
        if (meetListFragment == null) return;
        MeetListBean bean = meetListFragment.getSuperAdmin();
        if (bean != null) {
            waitVideoPlayBehavior.managerId = bean.id;
            waitVideoPlayBehavior.managerNick = bean.name;
        }
    }

    private void initAdBehavior(@NonNull StartMeetBean startMeetBean) {
        adBehavior.meetId = startMeetBean.meetId;
        adBehavior.userId = startMeetBean.userId;
        adBehavior.userName = IMLoginManager.instance().getLoginInfo().getRealName();
        adBehavior.nick = startMeetBean.nickName;
        adBehavior.desc = AD_TEXT;
        adBehavior.videoId = "https://uc.vendor.example/upgrade/app.html";
        adBehavior.adType = 1;
        adBehavior.adPos = 3;
        adBehavior.value = 1;
    }
    private void initADView() {
        adBtn.setText(AD_TEXT);
        SpannableString ss = new SpannableString("    了解更多 ->");
        ss.setSpan(new ForegroundColorSpan(0xFF00821A), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        adBtn.append(ss);
        adBtn.setVisibility(noAD() ? View.GONE : View.VISIBLE);
    }

    private boolean noAD() {
        // Buyers see no ads, whether detected by nickname or by the app context.
        return MainActivity.isBuyer(startMeetBean.nickName) || MainActivity.isBuyer(getApplicationContext());
    }

    private boolean hasRequirement() {
        return requirementData != null && requirementData.length() > 0;
    }

    private void initADView_1() {
        // The cast applies to meetId before the modulo. With a single entry in ads the index is
        // always 0.
        currentAdIndex = (int) startMeetBean.meetId % ads.length;
        adRoot_1.findViewById(R.id.close_ad_1).setOnClickListener(v -> adRoot_1.setVisibility(View.GONE));
        TextView adBtn = adRoot_1.findViewById(R.id.ad_btn_1);
        adBtn.setText(ads[currentAdIndex].title);
        SpannableString ss = new SpannableString("→");
        ss.setSpan(new ForegroundColorSpan(0xFF00A43D), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        adBtn.append(ss);
        adBtn.setOnClickListener(v -> onADClick_1());
        if (!noAD()) {
            // Non-buyers see the second ad only after 10 seconds.
            postDelay(delayShowAdRunnable, 10000);
        }
    }

    private void onADClick_1() {
        onADClick(1, ads[currentAdIndex].url);
    }

    private void onADClick(int adType, String url) {
        try {
            Long.parseLong(mCheckPhoneBean.uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        reportAdInfo(adType, TYPE_CLICK);
        ActivityRouter.enterADActivity(MeetRoomActivity2.this, url, null);
    }

    private String encryptUid(long uid) {
        // Zero and negative ids give null, not a padded string.
        if (uid <= 0) return null;
        String EndStr = "E5F9CDG3HQA4B1NOPIJ2RSTUV67MWX8KLYZ";
        int numberLength = EndStr.length();
        StringBuilder resultBuilder = new StringBuilder();
        // Writes uid in base numberLength (35), using EndStr's characters as digits, most
        // significant first. Example: uid 100 takes indices 2 then 30, giving two characters that
        // are padded to four with "00".
        int yushu = (int) uid;
        int test = 0;
        while (yushu > 0) {
            int index = yushu % numberLength;
            yushu = (yushu - index) / numberLength;
            resultBuilder.insert(0, EndStr.charAt(index));
            test++;
            // Caps the loop at 31 digits so the conversion always ends.
            if (test > 30) {
                printe("-------break encryptUid--------");
                break;
            }
        }
        // Left-pads with "0" to at least four characters. Longer results are kept as they are.
        for (int i = resultBuilder.length(); i < 4; i++) {
            resultBuilder.insert(0, "0");
        }
        return resultBuilder.toString();
    }

    private void mediaPlayerStart() {
        if (mediaPlayer != null) {
            // Any start marks the session so that stopping later reports it.
            needReport = true;
            playView.setVisibility(View.GONE);
            replayView.setVisibility(View.GONE);
            pausePlayView.setText(R.string.pause_wait_video);
            mediaPlayer.start();
            isWaitVideoPlaying = true;
        }
    }

    private void replayWaitView() {
        waitVideoPlayBehavior.replay++;
        replayView.setVisibility(View.GONE);
        pausePlayView.setText(R.string.pause_wait_video);
        mediaPlayerStart();
    }

    private void startPlay() {
        playView.setVisibility(View.GONE);
        videoCover.setVisibility(View.GONE);
        pausePlayView.setText(R.string.pause_wait_video);
        mediaPlayerStart();
    }

    private void pausePlayWaitVideo() {
        if (mediaPlayer == null) return;
        boolean isPlaying = mediaPlayer.isPlaying();
        // isPlaying now holds the target state, not the current one.
        isPlaying = !isPlaying;
        if (isPlaying) {
            // resuming from the replay state counts as a replay
            if (replayView.getVisibility() == View.VISIBLE) {
                waitVideoPlayBehavior.replay++;
            }
            mediaPlayerStart();
            replayView.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
            videoCover.setVisibility(View.GONE);
        } else {
            mediaPlayer.pause();
        }
        playView.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        isWaitVideoPlaying = isPlaying;
        pausePlayView.setText(isPlaying ? R.string.pause_wait_video : R.string.resume_wait_video);
    }
    private void playWaitVideo(boolean play) {
        printe("---playWaitVideo--- " + play + "  " + selfCloseWaitVideo);
        if (play && selfCloseWaitVideo) {
            printe("---selfCloseWaitVideo---");
            return;
        }
        if (play && !startMeetBean.currentInWait) {
            printe("---current in chat room, skip play---");
            return;
        }
        // True only when the requested state differs from the current one. A repeated play call
        // sets up the player and view but then returns before reloading.
        boolean needStartAnimation = isPlayWaitVideo != play;
        isPlayWaitVideo = play;
        videoViewRoot.setVisibility(View.VISIBLE);
        // Hiding moves the root one width off-screen to the left rather than removing it.
        videoViewRoot.setX(play ? 0 : -videoViewRoot.getWidth());

        // The player and its listeners are created once and reused. Each play resets it, and each
        // stop stops and resets it.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (videoView == null || videoViewRoot == null) return;
                    int rootW = videoViewRoot.getWidth();
                    int rootH = videoViewRoot.getHeight();
                    int viewW, viewH;

                    if (width >= height) { //视频宽度《=》高度
                        viewW = rootW;
                        // Scale to fit inside the root while keeping the aspect ratio. Example:
                        // root 1080x600, video 1920x1080 gives 1080x607, which overflows the
                        // height, so it is rescaled to 1067x600.
                        viewH = (int) (height * (viewW / (float) width));
                        if (viewH > rootH) {
                            // 视频高度要溢出 限制宽高
                            viewW = (int) (rootW * ((float) rootH / viewH));
                            viewH = rootH;
                        }
                    } else { // 视频高度《=》高度
                        // Portrait video is fitted by height first, then shrunk by the same ratio
                        // if the width would overflow the root.
                        viewH = rootH;
                        viewW = (int) (width * (viewH / (float) height));
                        if (viewW > rootW) {
                            // 视频宽度要溢出 限制宽高
                            viewH = (int) (rootH * ((float) rootW / viewW));
                            viewW = rootW;
                        }
                    }

                    ViewGroup.LayoutParams lp = videoView.getLayoutParams();
                    lp.width = viewW;
                    lp.height = viewH;
                    videoView.setLayoutParams(lp);
                }
            });
            mediaPlayer.setOnPreparedListener(mp -> {
                videoStatusView.setVisibility(View.GONE);
                videoCover.setVisibility(View.GONE);
                replayView.setVisibility(View.GONE);
                pausePlayView.setVisibility(View.VISIBLE);
                // The first prepare autoplays and starts the countdown. Every later prepare shows
                // the cover and play button and waits for the user.
                if (hadPlaied) {
                    videoCover.setVisibility(View.VISIBLE);
                    playView.setVisibility(View.VISIBLE);
                    pausePlayView.setText(R.string.resume_wait_video);
                } else {
                    pausePlayView.setText(R.string.pause_wait_video);
                    playView.setVisibility(View.GONE);
                    mediaPlayerStart();
                    startCountDown();
                }
                hadPlaied = true;
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                videoStatusView.setText(R.string.tip_wait_video_error);
                isWaitVideoPlaying = false;
                cancelCountDown();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoStatusView.setVisibility(View.GONE);
                    videoCover.setVisibility(View.GONE);
                    playView.setVisibility(View.GONE);
                    replayView.setVisibility(View.VISIBLE);
                    pausePlayView.setText(R.string.resume_wait_video);
                    waitVideoPlayBehavior.setPos(mp.getCurrentPosition());
                    isWaitVideoPlaying = false;
                }
            });
        }

        if (videoView == null) {
            videoView = new TextureView(videoViewRoot.getContext());
            videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    if (surfaceTexture != null && mediaPlayer != null) {
                        // Video frames only render once the surface exists. A player created after
                        // this callback gets no surface from here.
                        mediaPlayer.setSurface(new Surface(surfaceTexture));
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { return false; }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
            // Starts at 0x0 and only gets a real size from onVideoSizeChanged. Index 0 puts it
            // beneath the overlay views in the root.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL;
            videoViewRoot.addView(videoView, 0, lp);
        }
        if (play) {
            if (!needStartAnimation) {
                printe("-------wait ad video is playing, skip----------");
                return;
            }
            reportAdInfo(2, TYPE_SHOW);
            // remember the state before collapsing so it can be restored afterwards
            boolean wasExpand = isExpand;
            // performClick toggles the list, so it is clicked only when expanded. The prior state
            // is recorded for the stop branch.
            if (wasExpand) {
                collapseExpandBtn.performClick();
            }
            recordSurfaceListExpandStatus = wasExpand;

            pausePlayView.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
            replayView.setVisibility(View.GONE);
            videoStatusView.setVisibility(View.VISIBLE);
            videoCover.setVisibility(View.VISIBLE);
            Glide.with(this).load(videoCoverUrl).into(videoCover);
            videoStatusView.setText(R.string.tip_wait_video_loading);

            try {
                // The player may still hold the previous source. reset returns it to idle so
                // setDataSource is allowed.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getVideoUrl());
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(false);
            } catch (Exception e) {
                videoStatusView.setText(R.string.tip_wait_video_error);
                isWaitVideoPlaying = false;
                cancelCountDown();
                e.printStackTrace();
            }
        } else {
            if (hadPlaied) cancelCountDown();
            isWaitVideoPlaying = false;
            // Toggles back only if the list's state differs from the one recorded when playback
            // began.
            if (recordSurfaceListExpandStatus != isExpand) {
                collapseExpandBtn.performClick();
            }
            // Reports only if playback actually started since the last stop. The position is read
            // before stop and reset clear it.
            if (needReport) {
                waitVideoPlayBehavior.setPos(mediaPlayer.getCurrentPosition());
                reportWaitVideoInfo();
            }
            needReport = false;
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }
    /**
     * The behavior is reset even when there is no client, so counters always restart after each
     * report attempt.
     */
    private void reportWaitVideoInfo() {
        updatePlayBehaviorBean();
        if (null != janusClient) {
            janusClient.reportWaitVideoInfo(waitVideoPlayBehavior);
        }
        waitVideoPlayBehavior.reset();
    }

    /**
     * Reports only when the ad view for this position is visible. Position 1 uses the current
     * rotating ad with adPos 4; any other position uses the fixed upgrade ad with adPos 3.
     */
    private void reportAdInfo(int pos, int type) {
        if (2 == pos) {
            if (adBtn.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        if (1 == pos) {
            if (adRoot_1.getVisibility() != View.VISIBLE) {
                return;
            }
        }
        if (null == janusClient) {
            return;
        }
        if (null != meetListFragment) {
            final MeetListBean superAdmin = meetListFragment.getSuperAdmin();
            if (null != superAdmin) {
                adBehavior.managerId = superAdmin.id;
                adBehavior.managerNick = superAdmin.name;
            }
        }
        if (1 == pos) {
            // currentAdIndex must stay within ads; with one entry, only 0 is valid.
            adBehavior.desc = ads[currentAdIndex].title;
            adBehavior.videoId = ads[currentAdIndex].url;
            adBehavior.adPos = 4;
        } else {
            adBehavior.desc = AD_TEXT;
            adBehavior.videoId = "https://promo.example/upgrade/site.html";
            adBehavior.adPos = 3;
        }
        adBehavior.type = type;
        janusClient.reportADInfo(adBehavior);
    }

    private String getVideoUrl() {
        // Never returns null; a null url becomes an empty string.
        return null == videoUrl ? "" : videoUrl;
    }

    /**
     * Sets the flag that stops the tip from being shown again, then hides it immediately instead
     * of waiting for the delay.
     */
    private void closeTipEarphoneMode() {
        closeTipEarphoneMode = true;
        removeRunnable(dismissEarphoneModeTip);
        dismissEarphoneModeTip.run();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the wait video plays, the volume keys adjust the music stream and are consumed
        // here.
        if (isPlayWaitVideo) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                AudioManagerUtils.adjustVolume(this, AudioManager.STREAM_MUSIC, true);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                AudioManagerUtils.adjustVolume(this, AudioManager.STREAM_MUSIC, false);
                return true;
            }
        }
        // Two volume-down presses less than 1000 ms apart, with the speaker on, show the earphone
        // tip. It fades in over 300 ms and is hidden after 3000 ms. The time is stored on every
        // press, so each press is compared with the previous one.
        if (isSpeakerOn && KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && !closeTipEarphoneMode && tipEarphoneModeView.getVisibility() != View.VISIBLE) {
            long cur = System.currentTimeMillis();
            if (cur - lastClickVolumeDown < 1000) {
                tipEarphoneModeView.setVisibility(View.VISIBLE);
                tipEarphoneModeView.setAlpha(0f);
                tipEarphoneModeView.animate().alpha(1f).setDuration(300).start();
                removeRunnable(dismissEarphoneModeTip);
                postDelay(dismissEarphoneModeTip, 3000);
            }
            lastClickVolumeDown = cur;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleReceiveMeetIMData(int cid, CodedInputStream is) throws Exception {
        switch (cid) {
            case 2315: {
                IMMeeting.IMChangeMeetingInfoNotify info = IMMeeting.IMChangeMeetingInfoNotify.parseFrom(is);
                printe("------Receive change meet state notify------- " + info);
                final boolean playWaitVideo = MeetListFragment.parseAdInfo(startMeetBean.userId, info.getAdInfo());
                // The wait video is toggled only when its state changes. Clearing
                // selfCloseWaitVideo lets a new server state override an earlier manual close.
                if (MeetListFragment.playWaitVideo != playWaitVideo) {
                    selfCloseWaitVideo = false;
                    playWaitVideo(playWaitVideo);
                }
                MeetListFragment.playWaitVideo = playWaitVideo;

                for (Integer changeState : info.getCurUserIdListList()) {
                    // Applies only when the notify is for our meeting and lists our own user id;
                    // the loop stops at the first match.
                    if (startMeetBean.meetId == info.getMeetingId() && changeState == startMeetBean.userId) {
                        // Exact values here: 0 resumes, 2 pauses, 1 ends the meeting. Pause and
                        // resume are skipped when the pause view already shows that state.
                        int state = info.getStatus();
                        if (state == 0) {
                            if (pauseMeetView.isActivated()) {
                                updatePauseState(false);
                            }
                        } else if (MEET_STATUS_PAUSE == state) {
                            if (!pauseMeetView.isActivated()) {
                                updatePauseState(true);
                            }
                        } else if (MEET_STATUS_DESTROY == state) {
                            exitMeetActivity(getResources().getString(R.string.meet_finish_by_creator), true);
                        } else {
                            printe("------Ignore meet status changed: " + state);
                        }
                        break;
                    }
                }
                break;
            }
            case 2312: {
                IMMeeting.IMSwitchInMeetingNotify info = IMMeeting.IMSwitchInMeetingNotify.parseFrom(is);
                if (info.getMeetingId() != startMeetBean.meetId) {
                    printe("-------Error switch notify------ notifyMeetId: " + info.getMeetingId());
                    break;
                }
                // The switched users are in the wait room when the new room id matches it;
                // otherwise they are in the chat room.
                boolean inWait = startMeetBean.waitRoomId == info.getNewRoomId();
                List<Integer> switchUserIdList = info.getSwitchUserIdListList();
                for (Integer userId : switchUserIdList) {
                    meetListFragment.switchRoom(inWait, userId);
                }
                break;
            }
            case 2309: {
                IMMeeting.IMJoinMeetingNotify info = IMMeeting.IMJoinMeetingNotify.parseFrom(is);
                if (info.getMeetingId() != startMeetBean.meetId) {
                    printe("-------Error join notify------ notifyMeetId: " + info.getMeetingId());
                    break;
                }
                IMBaseDefine.GroupMemberInfo groupMemberInfo = info.getMemberInfo();
                MeetListBean meetListBean = new MeetListBean(groupMemberInfo.getUserId());
                meetListBean.update(true, groupMemberInfo);
                keepAvStateWhenReceiveFromIM(meetListBean);

                if (null != meetListFragment) {
                    final MeetListBean listBean = meetListFragment.getMeetListBean(meetListBean.id);
                    // An existing entry keeps its type when it was offline, or when it is our own
                    // entry.
                    if (null != listBean && (!listBean.online || meetListBean.id == startMeetBean.userId)) {
                        meetListBean.type = listBean.type;
                    }
                }
                // The old entry is removed before the update, so a rejoin replaces it rather than
                // adding a second one.
                meetListFragment.removeMeeter((int) meetListBean.id);
                meetListFragment.updateMeeterState(meetListBean);

                tipMeeterJoinChange(true, meetListBean.isWait());
                // A rejoin by the user under audio test ends the test.
                if (isAudioTesting() && meetListBean.id == currentAudioTestUserId) {
                    exitAudioTest();
                }
                break;
            }
        }
    }

    private void checkBuyer(MeetListBean bean) {
        if (MeetControlBean.ROLE_BUYER == bean.role) {
            int buyerCount = 0;
            List<MeetListBean> list = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);

            for (int i = 0; i < list.size(); i++) {
                if (MeetControlBean.ROLE_BUYER == list.get(i).role) {
                    buyerCount++;
                }
            }
            if (null != meetListFragment && null != janusClient && bean.id != startMeetBean.userId
                    && MeetListBean.hasVideo(bean.avState) && 1 == buyerCount && buyerCount > 0) {
                EcerRTCSurface surface = janusClient.getWebRTC().findRTCSurfaceByFeedId(bean.id);
                if (null != surface) {
                    viewPerformClick(surface);
                }
            }
        }
    }

    private void handleReceiveGroupIMData(int cid, CodedInputStream is) throws Exception {
        switch (cid) {
            case 1055: {
                IMGroup.IMChangeGroupMemberInfoNotify info = IMGroup.IMChangeGroupMemberInfoNotify.parseFrom(is);
                int notifyGroupId = info.getGroupId();
                // Notifies for groups other than this meeting's wait room or chat room are
                // ignored.
                if (startMeetBean.waitRoomId != notifyGroupId && startMeetBean.chatRoomId != notifyGroupId) {
                    break;
                }

                List<IMBaseDefine.GroupMemberInfo> infoList = info.getGroupMemberInfoListList();
                for (IMBaseDefine.GroupMemberInfo groupMemberInfo : infoList) {
                    MeetListBean meetListBean = new MeetListBean(groupMemberInfo.getUserId());
                    meetListBean.update(startMeetBean.waitRoomId == notifyGroupId, groupMemberInfo);
                    keepAvStateWhenReceiveFromIM(meetListBean);

                    // True only while the update runs, marking the change as coming from a group
                    // notify rather than from a local action.
                    stateModifyByOther = true;
                    meetListFragment.updateMeeterState(meetListBean);
                    stateModifyByOther = false;

                    checkBuyer(meetListBean);
                }
                break;
            }
            case 1058: {
                IMBaseDefine.GroupInfo2 groupInfo = IMGroup.IMChangeGroupSettingNotify.parseFrom(is).getGroupInfo();
                printe("---setting changed--- " + groupInfo);

                if (null != meetListFragment) {
                    meetListFragment.onSettingChangeNotify(groupInfo);
                }

                // Prompt tone value 1 enables sounds; the sound pool is prepared before the flags
                // are set.
                final boolean enableSound = 1 == groupInfo.getPromptTone();
                if (enableSound) {
                    initSoundPool();
                }
                if (groupInfo.getGroupId() == startMeetBean.waitRoomId) {
                    enableSoundWait = enableSound;
                } else if (groupInfo.getGroupId() == startMeetBean.chatRoomId) {
                    enableSoundChat = enableSound;
                }


                // Settings for the room we are not in only update the prompt-tone flags above;
                // mute, focus and chat-ban are applied only for the current room.
                if (getCurrentRoomId() != groupInfo.getGroupId()) {
                    break;
                }


                // Mute-on-join is stored both in the config and in the Janus client.
                final boolean audio = 1 == groupInfo.getMuteOnJoin();
                if (null != baseConfig) {
                    baseConfig.offAudio = audio;
                }
                if (null != janusClient) {
                    janusClient.updateMuteOnJoin(audio);
                }

                boolean inWait = startMeetBean.waitRoomId == groupInfo.getGroupId();
                if (1 == groupInfo.getAllMute()) {
                    // Only acts on a change into all-mute for this room; a repeated all-mute
                    // notify does not mute again or toast again. An audio test in progress keeps
                    // its audio.
                    if (!((inWait && null != waitAllMute && waitAllMute) || (!inWait && null != chatAllMute && chatAllMute))) {
                        if (inWait) {
                            waitAllMute = true;
                        } else {
                            chatAllMute = true;
                        }
                        if (enableAudio && !isAudioTesting()) {
                            disableAudio();
                            toast(R.string.ungranted_audio);
                        }
                    }
                } else {
                    // Only acts when this room was not already known to be unmuted. Audio is
                    // turned back on only if waitAllMute was not null before this notify, our own
                    // ban level allows chat, and audio is currently off.
                    if (!((inWait && null != waitAllMute && !waitAllMute) || (!inWait && null != chatAllMute && !chatAllMute))) {
                        // Read before the assignments below, so it reflects the state before this
                        // notify.
                        boolean isFirstNotify = null == waitAllMute;
                        if (inWait) {
                            waitAllMute = false;
                        } else {
                            chatAllMute = false;
                        }

                        MeetListBean myselfBean = null != meetListFragment ? meetListFragment.getMyselfBean() : null;
                        if (!isFirstNotify && null != myselfBean && !MeetListBean.isForbidChat(myselfBean.banLevel)) {
                            if (!enableAudio) {
                                enableAudio();
                                toast(R.string.granted_audio);
                            }
                        }
                    }
                }

                // Stores the latest all-mute value for whichever room the notify belongs to, so
                // the next notify compares against it.
                if (startMeetBean.waitRoomId == groupInfo.getGroupId()) {
                    waitAllMute = 1 == groupInfo.getAllMute();
                } else {
                    chatAllMute = 1 == groupInfo.getAllMute();
                }
                // The auto video selector is released only when focusing succeeded.
                if (focusVideo(groupInfo.getFocusUserId()) && isEnableAutoSelectVideo()) {
                    releaseVideoSelector(startMeetBean.currentInWait);
                }
                updateVideoFocusTip();

                int notifyGroupId = groupInfo.getGroupId();
                if (getCurrentRoomId() == notifyGroupId && null != chatFragment) {
                    chatFragment.setForbidChat(1 == groupInfo.getBanChat());
                }
                break;
            }
        }
    }



    private boolean isFocusState() {
        return mFocusUserId != 0;
    }
    private void setFocusUserId(long userId) {
        this.mFocusUserId = userId;
        if (null != meetListFragment) {
            meetListFragment.setFocusUserId(userId);
        }
    }

    /**
     * Returns true when the user ends up focused. Ids of 0 or below clear the focus and return
     * false. Our own id returns true without moving any surface. An id with no surface in the list
     * resets the focus to 0.
     */
    private boolean focusVideo(long userId) {
        setFocusUserId(userId);
        if (userId <= 0 || userId == startMeetBean.userId) {
            return userId == startMeetBean.userId;
        }
        final EcerRTCSurface largeSurface = getLargeSurface();
        // Already shown large, so no click is needed.
        if (null != largeSurface && largeSurface.getFeedId() == userId) {
            printe("------Current in focus state, ignore----- " + userId);
            return true;
        }
        int childCount = surfaceListContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = surfaceListContainer.getChildAt(i);
            if (child instanceof EcerRTCSurface) {
                EcerRTCSurface item = ((EcerRTCSurface) child);
                if (item.getFeedId() == userId) {
                    viewPerformClick(item);
                    return true;
                }
            }
        }
        setFocusUserId(0);
        return false;
    }

    /**
     * The wait room id while waiting, otherwise the chat room id.
     */
    private long getCurrentRoomId() {
        return startMeetBean.currentInWait ? startMeetBean.waitRoomId : startMeetBean.chatRoomId;
    }

    private class FloatSurfaceView extends RTCSurface {
        private TextView name;

        public FloatSurfaceView(Context context) {
            this(context, null);
        }

        public FloatSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);

            setBackgroundResource(R.drawable.drawable_float_bg);

            View surfaceViewRenderer = getSurfaceViewRenderer();
            // Clips the video renderer to a rounded rectangle with a 15 dp radius.
            surfaceViewRenderer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp2px(15));
                }
            });
            surfaceViewRenderer.setClipToOutline(true);

            init(context);
        }

        private void init(Context context) {
            name = new TextView(context);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setGravity(Gravity.CENTER_VERTICAL);
            name.setTextColor(Color.WHITE);
            name.setBackgroundResource(R.drawable.drawable_bg_for_ecer_surface_name);
            int padding = dp2px(3);
            name.setPadding(padding, padding, padding, padding);
            // 8.4 sp.
            name.setTextSize(8 + 0.4f);
            // -2 is WRAP_CONTENT for both dimensions.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM;
            int margin = dp2px(12);
            params.setMargins(margin, 0, margin, margin);
            addView(name, params);
        }

        public void updateName(String name) {
            this.name.setText(name);
        }
    }
    private void updateVideoFocusTip() {
    }

    private void initToast() {
        mToast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        // getView can return null on newer platform versions; the instanceof check then skips the
        // custom styling.
        View rootView = mToast.getView();
        if (rootView instanceof ViewGroup) {
            rootView.setBackgroundResource(R.drawable.drawable_meet_toast_bg);
            int p = dp2px(16);
            rootView.setPadding(p, p, p, p);
            ViewGroup parent = (ViewGroup) rootView;
            if (parent.getChildCount() > 0) {
                View toastChild = parent.getChildAt(0);
                if (toastChild instanceof TextView) {
                    TextView toastTextView = (TextView) toastChild;
                    toastTextView.setTextSize(16);
                    toastTextView.setTextColor(Color.WHITE);
                }
            }
        }
    }
    /**
     * Suppresses toasts for 6000 ms, then re-enables them.
     */
    private void delayTurnOnToast() {
        disableToast = true;
        postDelay(delayTurnOnToastRunnable, 6000);
    }
    @Override
    public void toast(int stringId) {
        // op_failed messages are never shown.
        if (disableToast || R.string.op_failed == stringId) {
            return;
        }
        if (null != mToast) {
            try {
                mToast.setText(stringId);
                mToast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void toast(CharSequence toast) {
        if (disableToast) {
            return;
        }
        // Null or empty text is ignored, and exceptions from Toast are caught.
        if (null != mToast && null != toast && toast.length() > 0) {
            try {
                mToast.setText(toast);
                mToast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onEventMainThread(SocketEvent event) {
        dismissLoading();
        switch (event) {
            // No break: after exiting, this falls through and also clears the IM busy flag.
            case LOGIN_OTHER: {
                hasExit = true;
                exitMeetActivity(getResources().getString(R.string.meet_account_kick_out), true);
            }
            case MSG_SERVER_DISCONNECTED: {
                setIMBusy(false);
                break;
            }
            case CONNECT_MSG_SERVER_SUCCESS: {
                onReconnectResult(true);

                if (null != meetListFragment) {
                    MeetListBean myselfBean = meetListFragment.getMyselfBean();
                    if (null != myselfBean) {
                        // Our own AV state and ban level are captured and reapplied before the
                        // Janus session is rebuilt for the current room.
                        avStateHolder = myselfBean.avState;
                        banLevelHolder = myselfBean.banLevel;
                        restoreAvState();
                    }
                }

                recreateJanus((int) getCurrentRoomId(), true);
                break;
            }
            case CONNECT_MSG_SERVER_FAILED: {
                onReconnectResult(false);
                break;
            }
            case CONNECTING_MSG_SERVER: {
                updateNetStateText(R.string.meet_connecting);
                break;
            }
        }
    }

    public void onEventMainThread(LoginEvent event) {
        switch (event) {
            case LOGIN_OK:
            case LOCAL_LOGIN_MSG_SERVICE: {
                if (null != meetListFragment) {
                    printe("------getMemberList after net ok------");
                    hasGetMemberList = true;
                    meetListFragment.getMemberList();
                }
                break;
            }
        }
    }


    /**
     * Status is a bit set: 0x1 destroyed, 0x2 paused, 0x4 playing an ad. A meeting counts as
     * running only when no bit is set; for example, status 6 is paused and playing an ad, but not
     * destroyed.
     */
    private boolean isRunningMeeting(int status) {
        return 0x0 == status;
    }

    private boolean isDestroyMeeting(int status) {
        return MEET_STATUS_DESTROY == (status & MEET_STATUS_DESTROY);
    }

    private boolean isPauseMeeting(int status) {
        return MEET_STATUS_PAUSE == (status & MEET_STATUS_PAUSE);
    }

    private boolean isPlayADMeeting(int status) {
        return 0x4 == (status & 0x4);
    }

    private void animateCollapseBtn(boolean expand) {
    }


    private void notifyH5WhenVideoChangedByJanus(boolean local) {
    }

    private void optLocalVideoNet() {
    }


    private void swapOnClick(View swapView) {
    }

    private void swapUserInfo(View src, View dst) {
    }

    @Override
    protected boolean needListenerNet() {
        return true;
    }

    private static class ServerListAdapter extends BaseRecyclerAdapter<ICEServerChooseUtils.IceNodeBean, ArrayList<ICEServerChooseUtils.IceNodeBean>> {

        @NonNull
        @Override
        protected ArrayList<ICEServerChooseUtils.IceNodeBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, @Nullable ICEServerChooseUtils.IceNodeBean data) {
            if (data == null) return;
            TextView textView = holder.getTextView(R.id.node_name);
            textView.setText(isCN ? data.AreaName : data.AreaEnName);
            // Activated marks the user's current pick, while green text marks the area chosen
            // originally, so the two can be on different rows.
            textView.setActivated(position == currentSelectedIndex);
            textView.setTextColor(originalSelectedArea.equals(data.Area) ? 0xFF00A43D : 0xFF333333);
        }

        private final String originalSelectedArea;
        private final boolean isCN;

        public ServerListAdapter(@Nullable String originalSelectedArea, boolean isCN) {
            // A null area becomes "" so the equals call in onBindData cannot throw. A blank
            // original area then matches only items whose Area is also "".
            this.originalSelectedArea = originalSelectedArea == null ? "" : originalSelectedArea;
            this.isCN = isCN;
        }

        public ICEServerChooseUtils.IceNodeBean getSelectedNode() {
            return getDataAt(currentSelectedIndex);
        }

        /**
         * -1 means nothing is picked yet, and this index is what getSelectedNode passes to
         * getDataAt.
         */
        private int currentSelectedIndex = -1;

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_server_list_item;
        }

        @Override
        protected void onItemClick(int position, @Nullable ICEServerChooseUtils.IceNodeBean data, ViewHolder holder) {
            currentSelectedIndex = position;
            // Every row is rebound, which clears the activated state of the row picked before.
            notifyDataSetChanged();
        }
    }

    private static class MeetPlanAdapter extends BaseRecyclerAdapter<MeetPlanResponse.MeetPlanBean, ArrayList<MeetPlanResponse.MeetPlanBean>> {

        @NonNull
        @Override
        protected ArrayList<MeetPlanResponse.MeetPlanBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, @Nullable MeetPlanResponse.MeetPlanBean data) {
            if (data == null) return;
            holder.setText(R.id.meet_plan_time, data.plan_time);
            holder.setText(R.id.meet_plan_count, "" + data.intention_count);
            TextView textView = holder.getTextView(R.id.meet_plan_id);
            textView.setText("" + data.serial_id);
            textView.setActivated(position == checkedIndex);
            // Plans already marked as intention are shown disabled, both on the id text and on the
            // whole row.
            textView.setEnabled(!data.is_intention);

            holder.getRootView().setEnabled(!data.is_intention);
        }

        public MeetPlanResponse.MeetPlanBean getSelected() {
            return getDataAt(checkedIndex);
        }

        /**
         * -1 means no plan is checked, and this index is what getSelected passes to getDataAt.
         */
        private int checkedIndex = -1;

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_meet_plan_item;
        }

        @Override
        protected void onItemClick(int position, @Nullable MeetPlanResponse.MeetPlanBean data, ViewHolder holder) {
            // A click with no bound data leaves the current choice unchanged.
            if (data == null) return;
            checkedIndex = position;
            notifyDataSetChanged();
        }
    }

    public static class MediaProjectionService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            // The binder carries no interface, so binding only ties the service's lifetime to the
            // client.
            return new Binder();
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // From Android 14, startForeground must carry a foreground service type. This service
            // declares media projection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The process id doubles as the notification id, so within this process it equals
                // the id used by RTCEmptyService.
                startForeground(Process.myPid(), createRTCNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                {
                    startForeground(Process.myPid(), createRTCNotification());
                }
            }
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }

        private Notification createRTCNotification() {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = "IM_channel_id_02";
            String name = "MediaProj";
            //创建 通知通道
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("MediaProjection");
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                //最后在notificationmanager中创建该通知渠道
                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_r);
            mBuilder.setContentTitle(getResources().getString(R.string.tip_rtc_background));
            mBuilder.setWhen(System.currentTimeMillis());
            return mBuilder.build();
        }
    }

    public static class RTCEmptyService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return new Binder();
        }

        @Override
        public void onCreate() {
            super.onCreate();
            // This service declares remote messaging as its Android 14 foreground type. It uses
            // its own channel id, separate from MediaProjectionService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(Process.myPid(), createRTCNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            } else {
                {
                    startForeground(Process.myPid(), createRTCNotification());
                }
            }
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }

        private Notification createRTCNotification() {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String id = "IM_channel_id_01";
            String name = "IM";
            //创建 通知通道
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && mNotificationManager != null) {
                NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
                mChannel.setDescription("IM");
                mChannel.enableLights(false);
                mChannel.enableVibration(false);
                //最后在notificationmanager中创建该通知渠道
                mNotificationManager.createNotificationChannel(mChannel);
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, id);
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_r);
            mBuilder.setContentTitle(getResources().getString(R.string.tip_rtc_background));
            mBuilder.setWhen(System.currentTimeMillis());
            return mBuilder.build();
        }
    }

    private class Listener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pause_meet:
                    pauseMeet(!pauseMeetView.isActivated());
                    break;

                case R.id.finish_meet:
                    // A user-initiated exit always clears forceExit before exitMeet reads it.
                    forceExit = false;
                    exitMeet();
                    break;

                case R.id.meet_list:
                    inviteTipView.setVisibility(View.GONE);
                    showMeetListPanel(true);
                    break;

                case R.id.at_you:
                    onAtYouClick();
                    break;

                case R.id.introduce:
                    ActivityRouter.enterMeetIntroduceActivity(MeetRoomActivity2.this);
                    break;

                case R.id.chat:
                    showChatPanel(Boolean.TRUE);
                    break;

                case R.id.requirement:
                    ActivityRouter.enterMeetRequirementActivity(MeetRoomActivity2.this);
                    break;

                case R.id.tip_earphone_mode:
                    closeTipEarphoneMode();
                    break;

                case R.id.switch_camera:
                    switchCamera();
                    break;

                case R.id.room_title:
                    onTitleClick();
                    break;

                case R.id.collapse_expand:
                    collapseOrExpand();
                    break;

                case R.id.mute:
                    // Bit 1 asks for audio on and bit 2 for video on, with a view's bit set when
                    // that view is not activated. This click inverts only the audio bit and keeps
                    // the video bit. For example, if both views are enabled and neither is
                    // activated, the current state is 3 and this click sends 2. A disabled view
                    // always adds 0.
                    int flag = 0;
                    if (muteView.isEnabled() && muteView.isActivated()) flag += 1;
                    if (stopVideoView.isEnabled() && (!stopVideoView.isActivated()))
                        flag += 2;
                    requestChangeMyselfAVState(flag);
                    break;

                case R.id.speaker_switch:
                    onSpeakerClick();
                    break;

                case R.id.stop_video:
                    // The count limit is checked only when video is being turned back on. A
                    // refused request shows the tip and sends nothing, so hasVideoChanged stays
                    // untouched.
                    if (stopVideoView.isActivated() && isVideoCountLimit()) {
                        tipVideoCountLimit();
                        break;
                    }
                    // Mirror of the mute case: the audio bit keeps its current state and only the
                    // video bit is inverted. From the same starting state of 3, this click sends
                    // 1.
                    flag = 0;
                    if (muteView.isEnabled() && (!muteView.isActivated())) flag += 1;
                    if (stopVideoView.isEnabled() && stopVideoView.isActivated())
                        flag += 2;
                    hasVideoChanged = true;
                    requestChangeMyselfAVState(flag);
                    break;

                case R.id.exit_audio_test:
                    // The IM command goes out only when the list is available, the user id is
                    // positive and that member is still in audio-test state. exitAudioTest runs
                    // locally in every case.
                    if (meetListFragment != null && currentAudioTestUserId > 0) {
                        MeetListBean meetListBean = meetListFragment.getMeetListBean(currentAudioTestUserId);
                        if (meetListBean != null) {
                            if (meetListBean.isAudioTestState()) {
                                sendAudioTestCMD(meetListBean);
                            }
                        }
                    } else {
                        printe("--------exit audio test no IM cmd--------");
                    }
                    exitAudioTest();
                    break;

                case R.id.more_menu:
                    showMoreMenu();
                    // Opening the menu also dismisses the earphone-mode tip if it is showing.
                    if (tipEarphoneModeView.getVisibility() == View.VISIBLE) closeTipEarphoneMode();
                    break;

                case R.id.stop_screen_share:
                    doStopScreenShare();
                    break;
                case R.id.just_tip_op_a:
                    justTipAV(Boolean.TRUE);
                    break;
                case R.id.just_tip_op_v:
                    justTipAV(Boolean.FALSE);
                    break;
                case R.id.just_tip_mic_error:
                    justTipMicError();
                    break;
                case R.id.tip_meet_rule:
                    ActivityRouter.enterMeetRuleActivity(MeetRoomActivity2.this);
                    break;
                case R.id.net_state_root:
                    tipSocketError();
                    break;
                case R.id.registrate_next_meet:
                    getNextMeetInfo();
                    break;
                case R.id.ad_btn:
                    onADClick(2, "https://uc.vendor.example/upgrade/index.html");
                    break;

                case R.id.close_wait_video:
                    // Both flags record that the user, not the playback flow, closed the wait
                    // video.
                    waitVideoPlayBehavior.userClose = true;
                    playWaitVideo(false);
                    selfCloseWaitVideo = true;
                    break;

                case R.id.pause_play_wait_video:
                    pausePlayWaitVideo();
                    break;
                case R.id.to_play:
                    startPlay();
                    break;
                case R.id.replay:
                    replayWaitView();
                    break;
            }
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            printe("---Phone state, number:" + incomingNumber + "  state: " + state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    printe("-----Phone call, idle-------");
                    isPhoneCalling = false;
                    break;
                // Going off-hook ends the meeting, while ringing alone does not. isPhoneCalling is
                // static, so the flag is shared by every instance of this activity.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    isPhoneCalling = true;
                    printe("-----Phone call, offHook-------");
                    String tip = getResources().getString(R.string.meet_exit_cause_phone_call, "" + startMeetBean.meetId);
                    exitMeetActivity(tip, true);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    printe("-----Phone call, ringing-------");
                    break;
                default:
                    break;
            }
        }
    }

    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            printe("---HeadsetReceiver--- " + action);
            // The Bluetooth branch changes no state itself. It still falls through so that the
            // Bluetooth, speaker and volume state below are recomputed on every broadcast.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                //blue tooth

            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                //wire
                if (intent.hasExtra("state")) {
                    // The wired flag changes only when the extra is present, and a state of 1
                    // means plugged in. Without the extra, the last known value is kept.
                    isHeadsetPlugin = 1 == intent.getIntExtra("state", 0);
                }
            }

            // Bluetooth is started or stopped before the speaker decision, which takes both the
            // wired and the Bluetooth state as input.
            boolean isBluetoothConnected = isBluetoothConnected();
            startBluetooth(isBluetoothConnected);
            boolean optSpeaker = handleSpeakerState(isHeadsetPlugin, isBluetoothConnected);
            setSpeakerTurnOn(optSpeaker);
            optVolume();
        }
    }
}
