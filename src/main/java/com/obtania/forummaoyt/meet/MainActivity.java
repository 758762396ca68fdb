/*
 * Serves as the home screen for creating and joining meetings over an IM socket, and also opens
 * live push, settings and search. The create and join dialogs check the nickname, meeting id and
 * phone input, then send protobuf requests through the IMService socket manager. Packetlistener
 * callbacks hand the replies to the activity, and a successful reply leads to doJoin, which opens
 * the meeting room. EventBus socket and login events drive reconnection with a growing delay, and
 * after login they replay a parked joinBean or createBean. A server picker runs UDP round-trip
 * tests per node, and device, diagnosis and speed reports go out once the IM service binds.
 */
package com.obtania.forummaoyt.meet;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.entity.OriginalDataBean;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.imservice.network.SocketThread;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.imservice.support.IMServiceConnector;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMLogin;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.bradanex.protobuf.utils.NetworkUtil;
import com.google.gson.Gson;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.LocalApplication;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.ecerapp.EcerAppRequestTools;
import com.obtania.forummaoyt.live.chat.im.IMDataProtocol;
import com.obtania.forummaoyt.live.net.LiveRequestTools;
import com.obtania.forummaoyt.live.net.LiveRoomInfoResponse;
import com.obtania.forummaoyt.live.net.LoginUCResponse;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.base.BaseRecyclerAdapter;
import com.obtania.forummaoyt.meet.base.ViewHolder;
import com.obtania.forummaoyt.meet.base.retrofit.DefaultObserverCallback;
import com.obtania.forummaoyt.meet.base.retrofit.NetModel;
import com.obtania.forummaoyt.meet.baseecer.EcerResponse;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisItem;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisReportBean;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisResult;
import com.obtania.forummaoyt.meet.diagnosis.DiagnosisTool;
import com.obtania.forummaoyt.meet.diagnosis.IDiagnosisCallback;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemAudio;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemBaseInfo;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemCamera;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemDeviceInfo;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemNetConnection;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemNetProxy;
import com.obtania.forummaoyt.meet.diagnosis.item.DiagnosisItemVPN;
import com.obtania.forummaoyt.meet.janus.StateCreate;
import com.obtania.forummaoyt.meet.janus.audio.StateJoinAudio;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.MergeJanusAndIM;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.meet.MeetControlBean;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity2;
import com.obtania.forummaoyt.meet.meet.StartMeetBean;
import com.obtania.forummaoyt.meet.meet.ad.AdWebActivity;
import com.obtania.forummaoyt.meet.meet.ad.MeetStateEvent;
import com.obtania.forummaoyt.meet.meet.ad.Wait2JoinAdView;
import com.obtania.forummaoyt.meet.meet.ad.WaitAdBean;
import com.obtania.forummaoyt.meet.other.AdvanceSettingActivity;
import com.obtania.forummaoyt.meet.other.AnimateUtils;
import com.obtania.forummaoyt.meet.other.CheckPhone;
import com.obtania.forummaoyt.meet.other.CheckPhoneResponse;
import com.obtania.forummaoyt.meet.other.CheckUpgradeUtils;
import com.obtania.forummaoyt.meet.other.NetUtils;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.DeviceReportBean;
import com.obtania.forummaoyt.meet.report.LocateResponse;
import com.obtania.forummaoyt.meet.report.ReportUtils;
import com.obtania.forummaoyt.meet.report.SpeedResultReportBean;
import com.obtania.forummaoyt.meet.report.UpdateReportBean;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.meet.view.RemainTimeView;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import com.obtania.forummaoyt.util.ToflushMainactivitydata;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * onCreate registers the activity with EventBus and onDestroy unregisters it, so the
 * onEventMainThread overloads below get socket, login, raw-packet and exit-tip events only while
 * it exists.
 */
public class MainActivity
        extends BaseActivity {

    /**
     * The three keys are never stored as they are: getStringFromSP and putStringToSP put
     * Protocol.getSPPrefix() and an underscore in front, so "meetNickname" is saved as
     * "<prefix>_meetNickname".
     */
    public static final String KEY_MEET_NICKNAME = "meetNickname";
    public static final String KEY_MEET_PHONE = "meetPhoneNumber";
    public static final String KEY_MEET_ID = "meetID";
    /**
     * Passed to the Packetlistener of the create and join requests; both listeners route onTimeout
     * into onFaild, so a timeout looks to the user like any other failure.
     */
    public static final int IM_TIMEOUT_MS = 15000;

    public static final boolean USE_NEW_POLICY = true;

    /**
     * Dispatches home-screen clicks by view id; the create and join buttons are bound in onCreate,
     * and the live push and search buttons only when their conditions hold there.
     */
    private class Listener
            implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.create_meet:
                    createMeet();
                    break;
                case R.id.join_meet:
                    joinMeet();
                    break;
                case R.id.ecer_app_search:
                    ActivityRouter.enterEcerAppSearchActivity(v.getContext());
                    break;
                case R.id.live_push:
                    toLiveRoom();
                    break;
                case R.id.settings:
                    ActivityRouter.enterSettingsActivity(v.getContext());
                    break;
                default:
                    break;
            }
            // Runs after every click, whatever the id, so a join parked during an earlier socket
            // outage is dropped instead of being replayed by the next LOGIN_OK event.
            joinBean = null;
        }
    }

    /**
     * Holds the join parameters while the waiting-ad view is shown for result code 25;
     * joinMeetFromWait consumes it once, and hiding the view or a new socket-down join clears it.
     */
    private JoinBean waitJoinBean = null;

    private boolean hasSetLayout = false;

    /**
     * Time in ms of the last back press that isDoubleBack recorded; a press within the limit after
     * it exits.
     */
    private long lastPressBackKey = 0;

    /**
     * Set by the connection callbacks; doReconnect does nothing while it is false, and
     * handleJoinInput only parks a join when it is true.
     */
    private boolean hasNet = false;
    /**
     * Stops doReconnect from stacking a second scheduled attempt; cancelReconnect and the
     * CONNECT_MSG_SERVER_FAILED handler reset it.
     */
    private boolean isReconnecting = false;
    /**
     * Delay in seconds before the next reconnect attempt; it starts at 1, grows by one per attempt
     * and goes back to 1 on success or when the retry button is pressed.
     */
    private int reconnectInterval = 1;
    /**
     * Number of reconnect attempts since the last success; at 10, doReconnect stops and shows the
     * too-many-times dialog.
     */
    private int reconnectCount = 0;
    /**
     * Created once and reused, so removeRunnable can cancel the very instance that was posted.
     */
    private Runnable reconnectRunnable;
    /**
     * True from the moment a create, join or phone-update request is sent until its callback or a
     * socket event clears it; new requests are refused with a busy toast meanwhile.
     */
    private boolean isIMBusy = false;
    private IMService imService = null;

    /**
     * Static and shared with other screens through isBuyer(Context); reset to false before each
     * locate call, so it stays false if the lookup fails.
     */
    public static boolean isIP_CN = false;
    /**
     * Set to true by isCreator when the user's role in the join reply is ROLE_ADMIN.
     */
    public static boolean isAdmin;

    /**
     * The device and speed reports both return early while imService is null, so this callback is
     * the first point at which they can send anything.
     */
    private final IMServiceConnector imServiceConnector = new IMServiceConnector() {
        @Override
        public void onIMServiceConnected() {
            printe("onIMServiceConnected");
            imService = getIMService();
            reportDeviceInfo();
            reportSpeedResult();
        }

        @Override
        public void onServiceDisconnected() {
            // don't care
        }
    };
    /**
     * Time of the last non-empty server list fetch; showServerList fetches again when the cached
     * list is empty or more than 30 minutes old.
     */
    private long lastGetAllServerTimestamp = 0L;
    /**
     * The fetch in flight, if any; cancelGetAllServer destroys it, and the fetch callback nulls it
     * when it finishes.
     */
    private NetModel<?> getAllServerModel = null;
    /**
     * Point into the join dialog that is open; that dialog's dismiss listener nulls them, so
     * confirming a server afterwards updates no label.
     */
    private TextView chooseServerBtn = null;
    private TextView chooseServerSpeed = null;
    /**
     * Set when the user confirms a new server and the socket is dropped; the disconnect handler
     * then shows a connecting dialog instead of an exit tip, and LOGIN_OK clears it.
     */
    private boolean isChooseServerExecuting = false;
    /**
     * The latest server list adapter, kept so clearDialogs can stop its speed tests even if the
     * dialog is dismissed some other way.
     */
    private ServerListAdapter chooseServerAdapter = null;
    /**
     * Localised area name of the server the user picked; it takes priority over the best node's
     * name when the server label is built.
     */
    private String serverAreaName = null;

    /**
     * Returns null, so NetUtils.init in doSomethingAfterCreate is given no listener.
     */
    private NetUtils.NetListener createNetListener() {
        return null;
    }

    @Override
    protected boolean needListenerNet() {
        return true;
    }

    /**
     * Phone number sent with the last join that went through the phone update, used to word the
     * result code 8 message; null when the join skipped that step.
     */
    private String holdPhoneNumber = null;
    private Wait2JoinAdView wait2JoinAdView;
    /**
     * True only when onCreate received saved state; onResume reads it once for the internal-error
     * tip and then clears it.
     */
    private boolean createWithSaveInstance = false;

    /**
     * While true, socket and login events leave the loading indicator up and skip the disconnected
     * tip, because the drop was started on purpose; LOGIN_OK clears it.
     */
    private boolean isReconnectBecauseDiffMeet = false;
    /**
     * Meeting id passed to the last doJoin, 0 meaning none; isDiffMeetId compares new requests
     * against it.
     */
    private long lastMeetIdOnRunning = 0l;
    /**
     * Non-null only while a diagnosis run is in progress; onFinally nulls it and onDestroy shuts
     * it down.
     */
    private DiagnosisTool diagnosisTool;

    /**
     * Static and filled outside this class; reportSpeedResult sends it once the IM service is
     * bound, and onDestroy nulls it.
     */
    public static SpeedResultReportBean reportBean;
    /**
     * Created lazily by toLiveRoom and released in onDestroy.
     */
    private LiveRequestTools liveRequestTools;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a recreation after the process or activity was torn down, so onResume can show
        // the internal-error tip that exits the app.
        if (savedInstanceState != null)
            createWithSaveInstance = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setStatusBarTextColorMode(false);
        setContentView(R.layout.layout_activity_main);
        hasSetLayout = true;

        final Listener listener = new Listener();
        findViewById(R.id.create_meet).setOnClickListener(listener);
        findViewById(R.id.join_meet).setOnClickListener(listener);

        // The live push button stays hidden unless the extra is a LoginUCResponse.Bean whose
        // hasLivePermission is true; ucInfo also decides isUCAccount.
        Serializable bean = getIntent().getSerializableExtra("ucInfo");
        if (bean instanceof LoginUCResponse.Bean) {
            ucInfo = ((LoginUCResponse.Bean) bean);
            if (ucInfo.hasLivePermission()) {
                View livePush = findViewById(R.id.live_push);
                livePush.setOnClickListener(listener);
                livePush.setVisibility(View.VISIBLE);
            }
        }

        View settings = findViewById(R.id.settings);
        settings.setOnClickListener(listener);
        // The search entry is shown only outside the ZH locale; its long press opens the proxy
        // dialog instead of the search screen.
        if (!ActivityRouter.isZH(getContext())) {
            View ecerAppSearch = findViewById(R.id.ecer_app_search);
            ecerAppSearch.setOnClickListener(listener);
            ecerAppSearch.setOnLongClickListener(this::showProxyDialogOnLongClick);
            ecerAppSearch.setVisibility(View.VISIBLE);
        }
        netStateView = findViewById(R.id.net_state);
        initWaitJoinAdView();

        // The OSD settings are copied into the static EcerRTCSurface switches on every creation,
        // so a change in advanced settings takes effect the next time this screen is created.
        EcerRTCSurface.setEnableOSD(AdvanceSettingActivity.isOSDOn());
        EcerRTCSurface.setEnableShowMediaInfo(AdvanceSettingActivity.isOSDShowMediaInfo());
        // Binding is asynchronous; imService stays null, and the create and join paths refuse to
        // send, until onIMServiceConnected runs.
        imServiceConnector.connect(this);
        EventBus.getDefault().register(this);

        // The locate callback lowercases the country, so "CN" or "cn" sets the flag and "US"
        // leaves it false; it feeds needShowPhoneNumber and isBuyer.
        isIP_CN = false;
        ReportUtils.locate(new DefaultObserverCallback<LocateResponse>() {
            @Override
            protected void onResponse(LocateResponse response, LocateResponse data) {
                if (null != response && response.Country != null) {
                    printe("------locate: " + response.Country);
                    isIP_CN = "cn".equals(response.Country.toLowerCase());
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }
        });

        reportUpdateResult();
    }

    /**
     * Returning true consumes the long press, so the normal click that opens search does not fire
     * as well.
     */
    private boolean showProxyDialogOnLongClick(View v) {
        EcerAppRequestTools.showProxyDialog(MainActivity.this);
        return true;
    }

    /**
     * Returning true consumes the long press after the config is printed.
     */
    private static boolean printConfigOnLongClick(View v) {
        TempConfig.printConfig();
        return true;
    }

    /**
     * Runs seven diagnosis items with ids 0 to 6 and, in onFinally, puts the JSON of all results
     * into the device report before sending it; the bean is captured by the callback and filled
     * only after every item has finished.
     */
    private void reportDeviceInfoAndDiagnosisInfo(DeviceReportBean deviceReportBean) {
        diagnosisTool = new DiagnosisTool(0, new IDiagnosisCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDiagnose(DiagnosisItem item) {
            }

            @Override
            public void onDiagnoseItemResult(DiagnosisResult result) {
            }

            @Override
            public void onFinally(List<DiagnosisResult> list) {
                deviceReportBean.diagnosisInfo = new DiagnosisReportBean(list).toJson();
                ReportUtils.report(deviceReportBean);
                diagnosisTool = null;
            }

            @Override
            public void post(Runnable runnable) {
                // Runs the runnable at once on the thread that called post, so results are not
                // moved to the main thread; onFinally touches only the report and the field.
                runnable.run();
            }
        });
        Context context = getContext();
        diagnosisTool.addDiagnosisItem(new DiagnosisItemBaseInfo(0, context))
                .addDiagnosisItem(new DiagnosisItemDeviceInfo(1, context))
                .addDiagnosisItem(new DiagnosisItemNetConnection(2, context, false))
                .addDiagnosisItem(new DiagnosisItemVPN(3, context))
                .addDiagnosisItem(new DiagnosisItemNetProxy(4, context, false))
                .addDiagnosisItem(new DiagnosisItemAudio(5, context))
                .addDiagnosisItem(new DiagnosisItemCamera(6, context));
        diagnosisTool.start();
    }

    /**
     * Reports a device that is not in a meeting yet: meet and room ids 0 and empty names; any
     * exception, such as login info not yet being available, is only logged.
     */
    private void reportDeviceInfo() {
        if (imService == null)
            return;
        try {
            IMLoginManager loginMgr = imService.getLoginManager();
            DeviceReportBean deviceReportBean = new DeviceReportBean();
            deviceReportBean.meetId = 0;
            deviceReportBean.roomId = 0;
            deviceReportBean.roomName = "";
            deviceReportBean.userId = loginMgr.getLoginId();
            deviceReportBean.userName = loginMgr.getLoginInfo().getMainName();
            deviceReportBean.info.permission = "";
            reportDeviceInfoAndDiagnosisInfo(deviceReportBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the static bean after sending, so the same update result is not reported again when
     * this activity is next created.
     */
    private void reportUpdateResult() {
        try {
            ReportUtils.report(UpdateReportBean.updateReportBean);
            UpdateReportBean.updateReportBean.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the static speed bean with the user fields taken from the login manager and every
     * result copied with ip blanked and nodeBean dropped, so only timing, area and weight data
     * leave the device.
     */
    private void reportSpeedResult() {
        if (reportBean == null || imService == null)
            return;
        try {
            IMLoginManager loginMgr = imService.getLoginManager();
            reportBean.userId = loginMgr.getLoginId();
            reportBean.userName = loginMgr.getLoginInfo().getRealName();
            reportBean.nick = loginMgr.getLoginInfo().getMainName();
            List<SpeedResultReportBean.SpeedBean> results = reportBean.info.results;
            List<SpeedResultReportBean.SpeedBean> newResults = new ArrayList<>();
            for (SpeedResultReportBean.SpeedBean bean : results) {
                SpeedResultReportBean.SpeedBean newBean = new SpeedResultReportBean.SpeedBean();
                newBean.ip = "";
                newBean.srflx = bean.srflx;
                newBean.elapsed_srflx = bean.elapsed_srflx;
                newBean.elapsed_relay = bean.elapsed_relay;
                newBean.desc = bean.desc;
                newBean.Area = bean.Area;
                newBean.weight = bean.weight;
                newBean.nodeBean = null;
                newResults.add(newBean);
            }
            // results is this same list, so the copies are collected in newResults during the loop
            // and swapped in afterwards; clearing or adding inside the loop would throw
            // ConcurrentModificationException.
            reportBean.info.results.clear();
            reportBean.info.results.addAll(newResults);

            List<PeerConnection.IceServer> iceServerList = ICEServerChooseUtils.getIceServers();
            StringBuilder builder = new StringBuilder();
            // Joins the ICE server URIs with a space after each one, so two servers give "uri1
            // uri2 " with a trailing space, and an empty list gives "".
            for (PeerConnection.IceServer server : iceServerList) {
                builder.append(server.uri);
                builder.append(" ");
            }
            reportBean.info.iceList = builder.toString();
            ReportUtils.report(reportBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initWaitJoinAdView() {
        wait2JoinAdView = findViewById(R.id.wait_join_view);
    }

    private boolean isWaitJoinAdViewAnimating() {
        return wait2JoinAdView.isWaitJoinAdViewAnimating();
    }

    private boolean isWaitJoinAdViewShowing() {
        return wait2JoinAdView.isWaitJoinAdViewShowing();
    }

    /**
     * With show true, the view waits for the meeting to start and the listener chooses how to
     * join; with show false, the parked join is dropped and the view is hidden.
     */
    private void showWaitJoinAdView(boolean show) {
        if (show)
            wait2JoinAdView.showWaitJoinAdView(new Wait2JoinAdView.OnMeetStartListener() {
                @Override
                public void onMeetStart() {
                    MainActivity.this.wait2JoinAdView.hideWaitJoinAdView();
                    // When the ad web page is in front, it gets a MeetStateEvent instead, and
                    // onActivityResult calls joinMeetFromWait when that page returns RESULT_OK.
                    if (AdWebActivity.isRunning) {
                        EventBus.getDefault().post(new MeetStateEvent(true));
                    } else if (isPaused) {
                        AlertDialog dialog = new MeetDialog(MainActivity.this, R.style.baseDialogStyle)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.tip_user_meet_started)
                                .setCancelable(false)
                                .setOnDismissListener(dialogs::remove)
                                .setNegativeButton(R.string.ignore, ((dialog1, which) -> waitJoinBean = null))
                                .setPositiveButton(R.string.join_meet, ((dialog1, which) -> joinMeetFromWait())).create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        dialogs.add(dialog);
                    } else {
                        joinMeetFromWait();
                    }
                }

                @Override
                public void onMeetError(int code) {
                    MainActivity.this.wait2JoinAdView.hideWaitJoinAdView();
                    // Code 26 shows the finished tip, 22 the not-exist tip, and any other code the
                    // generic failure toast.
                    if (26 == code)
                        MainActivity.this.toast(R.string.tip_meet_has_finished);
                    else if (22 == code)
                        MainActivity.this.toast(R.string.meet_not_exist);
                    else
                        MainActivity.this.toast(R.string.op_failed);
                }
            });
        else {
            waitJoinBean = null;
            wait2JoinAdView.hideWaitJoinAdView();
        }
    }

    /**
     * One-shot: the parked parameters are cleared after use, so the ad page result and the
     * meeting-start callback cannot both send a join.
     */
    private void joinMeetFromWait() {
        if (waitJoinBean != null)
            sendJoinIMRequest(waitJoinBean.mute, waitJoinBean.meetId, waitJoinBean.nickname);
        waitJoinBean = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the ad web page's request code with RESULT_OK triggers the join; other results
        // leave waitJoinBean as it was.
        if (Activity.RESULT_OK == resultCode && AdWebActivity.REQUEST_CODE == requestCode) {
            printe("---Join meet from web ad---");
            joinMeetFromWait();
        }
    }

    @Override
    protected void doSomethingAfterCreate() {
        NetUtils.init(this, createNetListener());
    }

    /**
     * Releases the network helpers, timers, dialogs and EventBus registration before the IM
     * binding is dropped; imService is nulled last, so no handler that runs before it sees a half
     * torn-down service.
     */
    @Override
    protected void onDestroy() {
        if (liveRequestTools != null)
            liveRequestTools.release();
        liveRequestTools = null;
        chooseServerBtn = null;
        chooseServerSpeed = null;
        serverAreaName = null;

        cancelGetAllServer();

        wait2JoinAdView.release();

        if (diagnosisTool != null)
            diagnosisTool.shutdown();
        diagnosisTool = null;
        // The static report bean is cleared here, so a later instance sends nothing unless the
        // bean is filled again.
        reportBean = null;

        joinBean = null;

        EventBus.getDefault().unregister(this);
        if (mCheckPhone != null)
            mCheckPhone.release();
        cancelReconnect();
        cancelNetStateAnim();
        clearDialogs();
        imServiceConnector.disconnect(this);
        ReportUtils.release();
        NetUtils.release(this);
        ICEServerChooseUtils.resetIceServer();
        imService = null;
        super.onDestroy();
    }

    private String getStringFromSP(String key) {
        return SharePreferencesUtil.getInstance().getStringValue(Protocol.getSPPrefix() + "_" + key);
    }

    private void putStringToSP(String key, String value) {
        SharePreferencesUtil.getInstance().savaKeyValue(Protocol.getSPPrefix() + "_" + key, value);
    }

    /**
     * 双击返回退出
     */
    protected boolean isDoubleBack() {
        // The second press inside the limit does not update the timestamp: a press at 5000 ms
        // records 5000, one at 5600 returns true, while one at 6200 instead returns false and
        // records 6200.
        long delay = System.currentTimeMillis();
        if (delay - lastPressBackKey < getDoubleBackLimit()) {
            return true;
        } else {
            lastPressBackKey = delay;
            return false;
        }
    }

    protected long getDoubleBackLimit() {
        return 1000;
    }

    @Override
    public void onBackPressed() {
        // Presses are ignored while the waiting-ad view animates; when it is showing, the first
        // press only hides it and drops the parked join, and only the next presses count toward
        // double-back exit.
        if (isDestroyed())
            return;
        if (isWaitJoinAdViewAnimating())
            return;
        if (isWaitJoinAdViewShowing()) {
            showWaitJoinAdView(false);
            return;
        }
        if (isDoubleBack())
            super.onBackPressed();
        else
            toast(R.string.tip_double_exit);
    }


    private void tipSocketError() {
        // The error text is only set when the banner is hidden, and this line does not make it
        // visible; with network, the text is replaced by connecting and the IM login restarts.
        if (netStateView.getVisibility() != View.VISIBLE)
            netStateView.setText(R.string.net_error);
        if (hasNet) {
            netStateView.setText(R.string.meet_connecting);
            restartIM();
        }
        vibrateAnimate = AnimateUtils.vibrateView(netStateView, 800, 10);
    }

    /**
     * Cancels any scheduled attempt first so it cannot race the fresh login; a failing disconnect,
     * including a null imService, is only logged before the loading indicator and login start.
     */
    private void restartIM() {
        cancelReconnect();
        try {
            imService.getSocketMgr().disconnectMsgServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        showLoading();
        LoginActivity.loginIM(imService);
    }

    /**
     * Also clears the busy flag, so a request left waiting when the connection state changed does
     * not block the next create or join.
     */
    @Override
    protected void updateNetStateText(final int resId) {
        setIMBusy(false);
        netStateView.setVisibility(View.VISIBLE);
        netStateView.setText(resId);
    }

    @Override
    protected void onConnectionAvailable_(NetUtils.NetBean netBean) {
        // hasNet is set before the service check, so a later doReconnect sees the network even
        // when this callback comes before the IM service binds.
        hasNet = true;
        if (imService == null)
            return;
        super.onConnectionAvailable_(netBean);
        // A connected socket only resets the banner and counters; otherwise a reconnect is
        // scheduled. Dialogs are cleared in both cases.
        if (isSocketOK())
            onReconnectResult(true);
        else
            doReconnect();
        clearDialogs();
    }

    @Override
    protected void onConnectionInvalidate_(NetUtils.NetBean netBean) {
        super.onConnectionInvalidate_(netBean);
        hasNet = false;
        cancelReconnect();
        // Losing the network drops the message server connection at once; onConnectionLost_ below
        // only stops the reconnect loop.
        if (imService != null)
            imService.getSocketMgr().disconnectMsgServer();
    }

    @Override
    protected void onConnectionLost_() {
        super.onConnectionLost_();
        hasNet = false;
        cancelReconnect();
    }

    /**
     * Attempt n waits n seconds, so the first ten attempts take 1+2+...+10 = 55 s in all; the
     * runnable reads reconnectCount after it was incremented, so servers switch on attempts 2, 4,
     * 6 and so on.
     */
    private void doReconnect() {
        printe("-------Socket doReconnect-------- reconnectCount: " + reconnectCount + "  isReconnecting: " + isReconnecting + "  hasNet: " + hasNet);
        if (isReconnecting || !hasNet)
            return;
        // After ten attempts, the meeting room is closed and a non-cancelable dialog offers to
        // exit the app or retry; retry resets both counters and reconnects straight away.
        if (reconnectCount >= 10) {
            printe("---more reconnectCount, return---");

            MeetRoomActivity2.exit();
            AlertDialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.tip_server_connect_too_much_times)
                    .setCancelable(false)
                    .setNegativeButton(R.string.upgrade_exit, ((dialog1, which) -> CheckUpgradeUtils.exitApp()))
                    .setPositiveButton(R.string.retry, ((dialog1, which) -> {
                        if (imService != null) {
                            reconnectCount = 0;
                            reconnectInterval = 1;
                            imService.getSocketMgr().reconnectMsg();
                        }
                    })).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return;
        }
        if (reconnectRunnable == null)
            reconnectRunnable = () -> {
                if (imService != null) {
                    if ((reconnectCount % 2) == 0) {
                        // Tries the meeting room's server rotation first; when that returns false,
                        // the next ICE node is installed through the static helper, which also
                        // drops the socket.
                        boolean result = MeetRoomActivity2.switchNextServer();
                        printe("------start switch next server------- " + result);
                        if (!result)
                            MainActivity.sameCodeWithMeetRoomActivity2doRefreshCMD(getStringFromSP(KEY_MEET_NICKNAME), imService);
                    }
                    imService.getSocketMgr().reconnectMsg();
                }
            };
        // Cleared only by cancelReconnect or a failed-connect event, so extra disconnect events do
        // not stack attempts while this one waits.
        isReconnecting = true;
        removeRunnable(reconnectRunnable);
        postDelay(reconnectRunnable, 1000 * reconnectInterval);
        reconnectInterval++;
        reconnectCount++;
    }

    /**
     * Moves to the next ICE node: it stores its area and client info, marks it best, and installs
     * a socket creator that wraps every non-null origin URL with the node's Proxy in
     * MergeJanusAndIM; the disconnect makes the next connect use it. A null nickname becomes "".
     */
    public static void sameCodeWithMeetRoomActivity2doRefreshCMD(String nickname, IMService imService) {
        if (nickname == null)
            nickname = "";
        if (null != imService && null != IMSocketManager.instance()) {
            final ICEServerChooseUtils.IceNodeBean WILL_CACHE_NODE = ICEServerChooseUtils.getNextNode(false);
            LoginActivity.setServerInfoArea(WILL_CACHE_NODE.Area);
            if (imService.getLoginManager() != null)
                imService.getLoginManager().setClientInfo(LoginActivity.createClientInfo(nickname));
            ICEServerChooseUtils.updateBestNode(WILL_CACHE_NODE);
            final String proxyUrl = WILL_CACHE_NODE.Proxy;
            IMSocketManager.instance().setSocketCreator(originUrl -> {
                if (null == originUrl)
                    return null;
                return new MergeJanusAndIM(proxyUrl, originUrl);
            });
            IMSocketManager.instance().disconnectMsgServer();
        }
    }

    private void cancelReconnect() {
        printe("-------cancelReconnect--------");
        if (reconnectRunnable != null)
            removeRunnable(reconnectRunnable);
        isReconnecting = false;
    }

    /**
     * The banner is hidden on success and shown on failure; the counters reset only on success, so
     * a failure keeps the growing delay.
     */
    private void onReconnectResult(boolean succ) {
        printe("-------onReconnectResult-------- " + succ);
        netStateView.setVisibility(succ ? View.GONE : View.VISIBLE);
        cancelReconnect();
        if (succ) {
            reconnectCount = 0;
            reconnectInterval = 1;
        }
    }

    private Animator vibrateAnimate;

    private void cancelNetStateAnim() {
        if (vibrateAnimate != null)
            vibrateAnimate.cancel();
        vibrateAnimate = null;
    }

    /**
     * Offers the create dialog, prefilled with the saved nickname or the intent's "nickName"
     * extra; the check-phone result from an earlier meeting is reset first.
     */
    private void createMeet() {
        MeetRoomActivity2.resetCheckPhoneResult();
        View rootView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_create_meet, null);
        final EditText nickNameView = rootView.findViewById(R.id.create_meet_input_nickname);
        final View tipInvalidNameView = rootView.findViewById(R.id.tip_name_invalid);
        final Switch muteView = rootView.findViewById(R.id.mute_joiner);

        String nickname = getStringFromSP(KEY_MEET_NICKNAME);
        if (nickname == null || nickname.length() <= 0) {
            Intent intent = getIntent();
            if (intent != null)
                nickname = intent.getStringExtra("nickName");
        }
        nickNameView.setText(nickname);
        if (nickname != null && nickname.length() > 0)
            nickNameView.setSelection(nickname.length());

        final AlertDialog alertDialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.create_meet)
                .setView(rootView).create();


        rootView.findViewById(R.id.dialog_cancel)
                .setOnClickListener(v -> alertDialog.dismiss());

        rootView.findViewById(R.id.dialog_confirm)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Called with justCheck true: it checks and saves the nickname,
                                // but it returns true also when the service is missing, the socket
                                // is down or IM is busy, so the following checks are needed before
                                // sending.
                                if (!sendCreateJanusRoomRequest(nickNameView, muteView.isChecked(), tipInvalidNameView, true)) {
                                    return;
                                }
                                // The dialog stays open here, for example while tipSocketError
                                // reconnects, so the user can confirm again.
                                if (!isSocketOK() || isIMBusy())
                                    return;
                                final String nickname = nickNameView.getText().toString().trim();
                                // The id 1 stands for "create" in isDiffMeetId and
                                // reconnectWhenDiffMeetId; lastMeetIdOnRunning is zeroed so the
                                // replay after reconnecting is not caught by this check again.
                                if (TempConfig.isEnableReconnectWhenDiffMeet() && isDiffMeetId(1)) {
                                    alertDialog.dismiss();
                                    lastMeetIdOnRunning = 0;
                                    printi("---Diff meet id, disconnect and reconnect (create meet)---");
                                    reconnectWhenDiffMeetId(muteView.isChecked(), 1, nickname);
                                } else if (sendCreateIMRequest(muteView.isChecked(), nickname)) {
                                    alertDialog.dismiss();
                                }
                            }
                        });
        alertDialog.show();

        nickNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tipInvalidNameView.setVisibility(View.GONE);
            }
        });
    }

    private boolean sendCreateJanusRoomRequest(EditText nickNameView, boolean muteJoin, View tip) {
        return sendCreateJanusRoomRequest(nickNameView, muteJoin, tip, false);
    }

    /**
     * Returns false only for input the user must correct (empty or invalid nickname), which keeps
     * the dialog open; every other path returns true, including missing service, socket down and
     * busy. With justCheck true, it returns right after those checks without sending.
     */
    private boolean sendCreateJanusRoomRequest(EditText nickNameView, boolean muteJoin, View tip, boolean justCheck) {
        if (imService == null) {
            toast(R.string.op_failed);
            return true;
        }
        final String nickname = nickNameView.getText().toString().trim();
        if (nickname.isEmpty()) {
            toast(R.string.tip_empty_nickname);
            return false;
        }

        // Any checkNameValid result other than 0 shows the inline tip.
        if (0 != LoginActivity.checkNameValid(nickname)) {
            tip.setVisibility(View.VISIBLE);
            return false;
        }
        // save nickname to locale
        putStringToSP(KEY_MEET_NICKNAME, nickname);

        if (!isSocketOK()) { // socket not ok
            tipSocketError(); // reconnect and show loading
            return true;
        }

        if (isIMBusy()) {
            toast(R.string.meet_im_busy);
            return true;
        }

        return justCheck || sendCreateIMRequest(muteJoin, nickname);
    }

    /**
     * Requires a UC account or a host nickname per isUsernameHost; otherwise it shows a permission
     * toast and returns false. The type is always MEETING_TYPE_UC_VIP, and true only means the
     * request was sent.
     */
    private boolean sendCreateIMRequest(boolean muteJoin, String nickname) {
        final IMMeeting.IMCreateMeetingReq.Builder createMeetingReq = IMMeeting.IMCreateMeetingReq.newBuilder()
                .setMuteOnJoin(muteJoin ? 1 : 0)
                .setNickname(nickname)
                .setUserId(imService.getLoginManager().getLoginId());

        if (!isUCAccount() && !isUsernameHost(nickname)) {
            toast(R.string.create_no_permission);
            return false;
        }
        createMeetingReq.setType(IMBaseDefine.MeetingType.MEETING_TYPE_UC_VIP);

        final IMMeeting.IMCreateMeetingReq createMeetingReq2 = createMeetingReq.build();

        setIMBusy(true);
        showLoading();

        imService.getSocketMgr().sendRequest(createMeetingReq2, 9,
                2305, 10007, new Packetlistener(IM_TIMEOUT_MS) {
                    @Override
                    public void onSuccess(Object response) {
                        // The reply is handled through postDelay with zero delay; isRunning stops
                        // it from touching a finishing activity, which also leaves the busy flag
                        // set there.
                        postDelay(() -> {
                            if (!isRunning())
                                return;
                            setIMBusy(false);
                            try {
                                final IMMeeting.IMCreateMeetingRsp createMeetingResponse = IMMeeting.IMCreateMeetingRsp.parseFrom((CodedInputStream) response);
                                // Result 0 joins as creator in the waiting room with mute false;
                                // 25 shows the permission toast; any other code, or a parse
                                // failure, reaches onFaild and its generic failure toast.
                                if (createMeetingResponse.getResultCode() == 0) {
                                    printe("-----Create meet ok: " + createMeetingResponse);
                                    try {
                                        String extra = createMeetingResponse.getExtraInfo();
                                        // Missing keys fall back to "" for the URLs, 0 for the
                                        // play duration and "0" for the audio room id, and bad
                                        // JSON is only logged, so creation goes ahead without ad
                                        // data.
                                        if (extra != null) {
                                            JSONObject jsonObject = new JSONObject(extra);
                                            MeetRoomActivity2.videoUrl = jsonObject.optString("ad_url", "");
                                            MeetRoomActivity2.videoCoverUrl = jsonObject.optString("bg_url", "");
                                            MeetRoomActivity2.forceShowTime = jsonObject.optInt("ad_play_duration", 0);
                                            MeetRoomActivity2.audioTestRoomId = jsonObject.optString("audio_room_id", "0");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    doJoin(nickname, createMeetingResponse.getMeetingId(), createMeetingResponse.getWaitingRoomId(), createMeetingResponse.getChattingRoomId(), createMeetingResponse.getUserId(), true, true, false, false);
                                    return;
                                } else if (25 == createMeetingResponse.getResultCode()) {
                                    dismissLoading();
                                    toast(R.string.create_no_permission);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            onFaild();
                        }, 0);
                    }

                    @Override
                    public void onFaild() {
                        // Dismisses the loading indicator before the isRunning check, so it goes
                        // away even when the activity is finishing.
                        postDelay(() -> {
                            dismissLoading();
                            if (!isRunning())
                                return;
                            setIMBusy(false);
                            printe("--------------onFailed------------");
                            toast(R.string.op_failed);
                        }, 0);
                    }

                    @Override
                    public void onTimeout() {
                        printe("--------timeout----------");
                        onFaild();
                    }
                });
        return true;
    }

    private boolean isSocketOK() {
        return null != imService && null != imService.getSocketMgr() &&
                imService.getSocketMgr().isSocketConnect();
    }

    private void setIMBusy(boolean busy) {
        this.isIMBusy = busy;
    }

    private boolean isIMBusy() {
        return this.isIMBusy;
    }

    /**
     * A CN IP or a ZH locale both show the phone field; isBuyer(Context) is the exact opposite of
     * this test.
     */
    private boolean needShowPhoneNumber(Context context) {
        return isIP_CN || ActivityRouter.isZH(context);
    }

    public static boolean isBuyer(Context context) {
        return !isIP_CN && !ActivityRouter.isZH(context);
    }

    /**
     * Case-insensitive, so "TestBuyer01" counts as a buyer; null is not.
     */
    public static boolean isBuyer(String account) {
        return null != account && account.toLowerCase().contains("buyer");
    }

    /**
     * Lowercases the nickname, so upper- or mixed-case forms of the checked substring also mark a
     * host; null is never a host.
     */
    public static boolean isUsernameHost(String nickname) {
        if (nickname == null)
            return false;
        boolean isHost = nickname.toLowerCase().contains("ecer");
        if (isHost)
            return true;
        return false;
    }

    /**
     * UC accounts never need a phone and null nicknames always do; otherwise the phone is needed
     * unless the lowercased name contains one of the three role substrings, so "Alice" needs one
     * and "supplier_a" does not.
     */
    private boolean isNeedPhone(String nickname) {
        if (isUCAccount()) // UC 用户不需要输入手机号码
            return false;
        if (nickname == null)
            return true;
        nickname = nickname.toLowerCase();
        return !nickname.contains("ecer") && !nickname.contains("supplier") && !nickname.contains("buyer");
    }

    private LoginUCResponse.Bean ucInfo = null;

    private boolean isUCAccount() {
        return ucInfo != null && ucInfo.isOK();
    }

    private void cancelGetAllServer() {
        if (getAllServerModel != null)
            getAllServerModel.onDestroy();
        getAllServerModel = null;
    }

    /**
     * Reuses the cached server list when it is non-empty and less than 30 minutes (1,800,000 ms)
     * old; otherwise the empty view's click handler fetches it again, and that same handler serves
     * as the retry button.
     */
    private void showServerList(String originalArea) {
        View serverView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_manual_choose_server, null);
        final RecyclerView serverList = serverView.findViewById(R.id.server_list);
        serverList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        final ServerListAdapter adapter = new ServerListAdapter(originalArea, ActivityRouter.isZH(getContext()));
        serverList.setAdapter(adapter);
        final View progressBar = serverView.findViewById(R.id.progress);
        final View emptyView = serverView.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptyView.setVisibility(View.GONE);
                serverList.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // An empty or null result shows the empty view again so the user can tap to retry;
                // a non-empty one stamps the time and starts speed tests through setIceServerList.
                getAllServerModel = ICEServerChooseUtils.refreshAllIceServer(new ICEServerChooseUtils.OnAllIceServerListener() {
                    @Override
                    public void onAllIceServer(ArrayList<ICEServerChooseUtils.IceNodeBean> iceServerList) {
                        getAllServerModel = null;
                        progressBar.setVisibility(View.GONE);
                        if (null != iceServerList && iceServerList.size() > 0) {
                            lastGetAllServerTimestamp = System.currentTimeMillis();
                            emptyView.setVisibility(View.GONE);
                            serverList.setVisibility(View.VISIBLE);
                            adapter.setIceServerList(iceServerList);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            serverList.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        ArrayList<ICEServerChooseUtils.IceNodeBean> iceServerList = ICEServerChooseUtils.getAllIceServer();
        if (iceServerList.size() <= 0 || System.currentTimeMillis() - lastGetAllServerTimestamp > 30 * 60 * 1000L)
            emptyView.performClick();
        else {
            emptyView.setVisibility(View.GONE);
            serverList.setVisibility(View.VISIBLE);
            adapter.setIceServerList(iceServerList);
        }
        final AlertDialog resetServerDialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.str_choose_server)
                .setView(serverView)
                .setOnDismissListener(dialog -> {
                    adapter.cancelSpeedTest();
                    dialogs.remove(dialog);
                    cancelGetAllServer();
                })
                .setNegativeButton(R.string.cancel, ((dialog, which) -> {
                }))
                .setPositiveButton(R.string.confirm, ((dialog, which) -> {
                    // The label and speed colour are updated even when the choice did not change;
                    // a speed of 350 shows "350ms" in orange, up to 200 is green, above 500 or
                    // negative is red, and -1 or Integer.MAX_VALUE leave the text blank.
                    final ICEServerChooseUtils.IceNodeBean iceNode = adapter.getSelectedNode();
                    if (iceNode != null) {
                        serverAreaName = ActivityRouter.isZH(getContext()) ? iceNode.AreaName : iceNode.AreaEnName;
                        if (chooseServerBtn != null) {
                            chooseServerBtn.setText(ActivityRouter.isZH(getContext()) ? iceNode.AreaName : iceNode.AreaEnName);
                            if (chooseServerSpeed != null) {
                                int color;
                                if (iceNode.speed >= 0) {
                                    if (iceNode.speed <= 200)
                                        color = 0xff00a43d;
                                    else if (iceNode.speed <= 500)
                                        color = 0xffee9911;
                                    else
                                        color = 0xffff0000;
                                } else
                                    color = 0xffff0000;
                                chooseServerSpeed.setText(-1 != iceNode.speed && Integer.MAX_VALUE != iceNode.speed ? (iceNode.speed + "ms") : "");
                                chooseServerSpeed.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.icon_right_arrow_choose_speed, 0);
                                chooseServerSpeed.setTextColor(color);
                            }
                        }
                        // Only a real change of selection rewires the socket; confirming the first
                        // selection again ends here.
                        if (!adapter.isChanged()) {
                            printe("---No change---");
                            return;
                        }

                        final String proxyUrl = iceNode.Proxy;
                        LoginActivity.setServerInfoArea(iceNode.Area);
                        if (imService != null && imService.getLoginManager() != null)
                            imService.getLoginManager().setClientInfo(LoginActivity.createClientInfo(getStringFromSP(KEY_MEET_NICKNAME)));
                        ICEServerChooseUtils.updateBestNode(iceNode);

                        // reconnect
                        IMSocketManager.instance().setSocketCreator(new IMSocketManager.SocketCreator() {
                            @Override
                            public SocketThread createSocket(String originUrl) {
                                if (null == originUrl)
                                    return null;
                                printe("--------------cache next proxy url: " + proxyUrl + ", Area: " + iceNode.Area);
                                return new MergeJanusAndIM(proxyUrl, originUrl);
                            }
                        });
                        IMSocketManager.instance().disconnectMsgServer();
                        isChooseServerExecuting = true;
                    }
                })).create();
        resetServerDialog.show();
        dialogs.add(resetServerDialog);
        chooseServerAdapter = adapter;
    }

    /**
     * Builds the label from the user's pick, then the best node's localised name, then the login
     * server area when both are empty; LOGIN_OK calls it so an open join dialog shows the server
     * really in use.
     */
    private void updateServerNameForChooseServerBtn() {
        if (chooseServerBtn != null) {
            ICEServerChooseUtils.IceNodeBean bestNode = ICEServerChooseUtils.getBestNode();
            String areaName = serverAreaName;
            if (areaName == null) {
                if (ActivityRouter.isZH(getContext()))
                    areaName = bestNode.AreaName;
                else
                    areaName = bestNode.AreaEnName;
            }
            if (areaName == null || areaName.length() <= 0)
                areaName = LoginActivity.getServerInfoArea();
            chooseServerBtn.setText(areaName);
        }
    }

    /**
     * Offers the join dialog and points the shared server-label fields at its views; the label is
     * only set here when the user picked a server earlier, and otherwise keeps the layout's text.
     */
    private void joinMeet() {
        MeetRoomActivity2.resetCheckPhoneResult();
        final View rootView = LayoutInflater.from(this).inflate(R.layout.layout_dialog_join_meet, null);

        final TextView chooseServer = rootView.findViewById(R.id.choose_server);
        final TextView serverSpeed = rootView.findViewById(R.id.server_speed);
        chooseServerBtn = chooseServer;
        chooseServerSpeed = serverSpeed;
        ICEServerChooseUtils.IceNodeBean iceNodeBean = ICEServerChooseUtils.getBestNode();
        String areaName = this.serverAreaName;
        if (areaName == null) {
            if (ActivityRouter.isZH(getContext()))
                areaName = iceNodeBean.AreaName;
            else
                areaName = iceNodeBean.AreaEnName;
        }
        if (areaName == null || areaName.length() <= 0)
            areaName = LoginActivity.getServerInfoArea();
        if (serverAreaName != null)
            chooseServer.setText(serverAreaName);
        String originalArea = areaName;
        View.OnClickListener listen = (view) -> {
            // Resolved at click time, so a server picked in a previous list dialog is the one
            // highlighted next time.
            String oArea = serverAreaName != null ? serverAreaName : originalArea;
            showServerList(oArea);
        };
        chooseServer.setOnClickListener(listen);
        serverSpeed.setOnClickListener(listen);
        final EditText meetIdView = rootView.findViewById(R.id.join_meet_input_meet_id);
        final View tipInvalidNameView = rootView.findViewById(R.id.tip_name_invalid);
        final Switch muteView = rootView.findViewById(R.id.mute_join);

        String meetId = getStringFromSP(KEY_MEET_ID);
        // A missing or non-numeric saved id makes parseLong throw, and the catch leaves the field
        // empty.
        try {
            long mid = Long.parseLong(meetId);
            meetIdView.setText("" + mid);
            if (meetId != null && meetId.length() > 0)
                meetIdView.setSelection(meetId.length());
        } catch (Exception e) {
        }

        final EditText nickNameView = rootView.findViewById(R.id.join_meet_input_nickname);
        String nickname = getStringFromSP(KEY_MEET_NICKNAME);
        if (nickname == null || nickname.length() <= 0) {
            Intent intent = getIntent();
            if (intent != null)
                nickname = intent.getStringExtra("nickName");
        }
        nickNameView.setText(nickname);
        if (nickname != null && nickname.length() > 0)
            nickNameView.setSelection(nickname.length());

        final EditText phoneNumber = rootView.findViewById(R.id.phone_number);
        phoneNumber.setText(getStringFromSP(KEY_MEET_PHONE));
        final View tipPhoneInvalid = rootView.findViewById(R.id.tip_phone_number_invalid);

        // The phone field appears for a CN IP or ZH locale; the nickname IME action is then NEXT,
        // otherwise GO submits straight from the nickname field.
        final boolean needShowPhoneNumberInputView = needShowPhoneNumber(this);

        nickNameView.setImeOptions(needShowPhoneNumberInputView ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_GO);
        final int visibility = needShowPhoneNumberInputView ? View.VISIBLE : View.GONE;
        phoneNumber.setVisibility(visibility);
        tipPhoneInvalid.setVisibility(View.GONE);
        rootView.findViewById(R.id.phone_tip).setVisibility(visibility);

        final AlertDialog joinMeetDialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.join_meet)
                .setView(rootView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        chooseServerBtn = null;
                        chooseServerSpeed = null;
                    }
                }).create();
        rootView.findViewById(R.id.dialog_cancel).setOnClickListener(
                (v) -> {
                    joinMeetDialog.dismiss();
                });
        rootView.findViewById(R.id.dialog_confirm)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (handleJoinInput(meetIdView, nickNameView, muteView.isChecked(), tipInvalidNameView, needShowPhoneNumberInputView, phoneNumber, tipPhoneInvalid)) {
                                    joinMeetDialog.dismiss();
                                }
                            }
                        });
        joinMeetDialog.show();

        nickNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tipInvalidNameView.setVisibility(View.GONE);
            }
        });
        nickNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_GO == actionId) {
                    if (handleJoinInput(meetIdView, nickNameView, muteView.isChecked(), tipInvalidNameView, needShowPhoneNumberInputView, phoneNumber, tipPhoneInvalid)) {
                        joinMeetDialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                tipPhoneInvalid.setVisibility(View.GONE);
            }
        });
        phoneNumber.setOnEditorActionListener((v, actionId, event) -> {
            if (EditorInfo.IME_ACTION_GO == actionId) {
                if (handleJoinInput(meetIdView, nickNameView, muteView.isChecked(), tipInvalidNameView, needShowPhoneNumberInputView, phoneNumber, tipPhoneInvalid)) {
                    joinMeetDialog.dismiss();
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Returns false to keep the dialog open with a tip or toast, and true once the input passed,
     * even when the socket is down or IM is busy. enableEmptyPhoneNumber carries whether the phone
     * field is shown.
     */
    private boolean handleJoinInput(final EditText meetIdView, final EditText nickNameView, boolean muteJoin, final View tipInvalidNameView, boolean enableEmptyPhoneNumber, final EditText phoneNumber, final View tipPhoneInvalid) {
        final String meetIdStr = meetIdView.getText().toString().trim();
        final String nickname = nickNameView.getText().toString().trim();
        if (meetIdStr.isEmpty()) {
            toast(R.string.tip_empty_meet_id);
            return false;
        }

        final long meetId;

        try {
            // Any text that is not a long, such as "12a", fails here; the id is saved before the
            // nickname is checked, so a valid id is kept even if the nickname is then rejected.
            meetId = Long.parseLong(meetIdStr);
            // save meet id to locale
            putStringToSP(KEY_MEET_ID, meetIdStr);
        } catch (Exception e) {
            toast(R.string.tip_incorrect_meet_id);
            return false;
        }

        if (nickname.isEmpty()) {
            toast(R.string.tip_empty_nickname);
            return false;
        }
        if (0 != LoginActivity.checkNameValid(nickname)) {
            tipInvalidNameView.setVisibility(View.VISIBLE);
            return false;
        }

        // save nickname to locale
        putStringToSP(KEY_MEET_NICKNAME, nickname);

        // phone number
        String num = "";
        // The phone must be 1 followed by exactly ten digits, so "12345" or a twelve-digit number
        // shows the tip; an empty field shows it too when the nickname needs a phone.
        if (enableEmptyPhoneNumber && isNeedPhone(nickname)) {
            num = phoneNumber.getText().toString().trim();
            if (num.length() > 0) {
                if (!Pattern.compile("^1[0-9]{10}$").matcher(num).find()) { // 手机号码错误 提示
                    tipPhoneInvalid.setVisibility(View.VISIBLE);
                    return false;
                }
            } else if (isNeedPhone(nickname)) { // 手机号码为空 提示
                tipPhoneInvalid.setVisibility(View.VISIBLE);
                return false;
            }
            //save phone number to locale
            putStringToSP(KEY_MEET_PHONE, num);
        }
        // UC 用户始终输入手机号码
        if (isUCAccount()) {
            num = phoneNumber.getText().toString().trim();
            putStringToSP(KEY_MEET_PHONE, num);
        }

        // With the socket down, a reconnect starts; if the device has network, the join is parked
        // in joinBean for LOGIN_OK to replay, and the dialog closes anyway.
        if (!isSocketOK()) {// socket is not ok
            tipSocketError();// reconnect
            if (hasNet) {// fill joinBean
                waitJoinBean = null;
                joinBean = new JoinBean(muteJoin, meetId, nickname);
            }
            return true;
        }

        if (isIMBusy()) {
            toast(R.string.meet_im_busy);
            return true;
        }

        // When the phone field is shown, the phone is sent with the user update first and the join
        // follows; otherwise the join goes out at once and no phone is kept for the code 8
        // message.
        if (enableEmptyPhoneNumber) {
            holdPhoneNumber = num;
            joinAfterUpdatePhoneNumber(num, muteJoin, meetId, nickname);
            return true;
        } else {
            holdPhoneNumber = null;
            sendJoinIMRequest(muteJoin, meetId, nickname);
        }
        return true;
    }

    /**
     * Sends the phone in a user update, then joins whatever its outcome, so a failed update still
     * lets the server decide on the join.
     */
    private void joinAfterUpdatePhoneNumber(String phoneNumber, boolean muteJoin, long meetId, String nickname) {
        final IMLogin.IMModifyUserReq modifyUserReq = IMLogin.IMModifyUserReq.newBuilder()
                .setAppId(10007)
                .setUserId(IMLoginManager.instance().getLoginId())
                .setNewUserName("")
                .setTelephone(phoneNumber == null ? "" : phoneNumber)
                .build();
        setIMBusy(true);
        imService.getSocketMgr().sendRequest(modifyUserReq, 1,
                274, new Packetlistener() {
                    // Guards against more than one callback, such as a timeout followed by a late
                    // success, so only one join request is sent.
                    private boolean alreadyJoin = false;

                    @Override
                    public void onSuccess(Object o) {
                        _join(true);
                    }

                    @Override
                    public void onFaild() {
                        _join(false);
                    }

                    @Override
                    public void onTimeout() {
                        _join(false);
                    }

                    private void _join(boolean succ) {
                        post(() -> {
                            setIMBusy(false);
                            if (alreadyJoin)
                                return;
                            alreadyJoin = true;
                            printe("----------send join meet request after modify phone--------success: " + succ);
                            MainActivity.this.sendJoinIMRequest(muteJoin, meetId, nickname);
                        });
                    }
                }
        );
    }

    private CheckPhone mCheckPhone;

    private void checkPhone(long meetId, String phoneNumber, DefaultObserverCallback<CheckPhoneResponse> callback) {
        if (mCheckPhone == null)
            mCheckPhone = new CheckPhone();
        mCheckPhone.check(meetId, phoneNumber, callback);
    }

    /**
     * True only after a recreation with saved state and when the saved meeting id parses to a
     * value above 0; a missing or bad id gives false.
     */
    private boolean isRecreateFromSomeError() {
        if (!createWithSaveInstance)
            return false;
        String meetId_s = getStringFromSP(KEY_MEET_ID);
        boolean b = false;
        try {
            long meetId = Long.parseLong(meetId_s);
            b = meetId > 0;
        } catch (Exception e) {
        }
        return b;
    }

    /**
     * Non-cancelable and shown outside the dialogs list, so clearDialogs does not dismiss it; its
     * only button exits the app.
     */
    private void showRejoinTip(long meetId) {
        AlertDialog alertDialog = new MeetDialog(this, R.style.baseDialogStyle)
                .setTitle(R.string.tip)
                .setMessage(R.string.tip_internal_error)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, ((dialog, which) -> CheckUpgradeUtils.exitApp())).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * With the last id at 0 this is always false; with 1001 stored, a request for 1002 gives true
     * and one for 1001 gives false.
     */
    private boolean isDiffMeetId(long meetId) {
        return 0 != lastMeetIdOnRunning && lastMeetIdOnRunning != meetId;
    }

    /**
     * An id of 1 parks a create, and any other id parks a join; the socket is then dropped, and
     * the LOGIN_OK handler sends the parked request once the new connection has logged in.
     */
    private void reconnectWhenDiffMeetId(boolean muteJoin, long meetId, String nickname) {
        waitJoinBean = null;
        isReconnectBecauseDiffMeet = true;
        if (1 == meetId) {
            createBean = new CreateBean(muteJoin, nickname);
            joinBean = null;
        } else {
            createBean = null;
            joinBean = new JoinBean(muteJoin, meetId, nickname);
        }
        showLoading();
        IMSocketManager.instance().disconnectMsgServer();
        ReportUtils.report("Reconnect when diff meetId: " + (1 == meetId ? "create" : "join"));
    }

    private void sendJoinIMRequest(boolean muteJoin, long finalMeetId, String nickNameStr) {
        // lastMeetIdOnRunning is zeroed before reconnecting, so the join replayed after login
        // passes this check.
        if (TempConfig.isEnableReconnectWhenDiffMeet() && isDiffMeetId(finalMeetId)) {
            lastMeetIdOnRunning = 0;
            printi("---Diff meet id, disconnect and reconnect---");
            reconnectWhenDiffMeetId(muteJoin, finalMeetId, nickNameStr);
            return;
        }

        final IMMeeting.IMJoinMeetingReq.Builder joinMeetingBuilder = IMMeeting.IMJoinMeetingReq.newBuilder()
                .setMute(muteJoin ? 1 : 0)
                .setUserId(imService.getLoginManager().getLoginId())
                .setMeetingId((int) finalMeetId)
                .setNickname(nickNameStr);
        // The buyer role is set only outside a CN IP and the ZH locale; this flag also shapes the
        // waiting-ad data below.
        boolean buyer = isBuyer(getContext());
        if (buyer)
            joinMeetingBuilder.setRole(MeetControlBean.ROLE_BUYER);
        final IMMeeting.IMJoinMeetingReq joinMeetingReq = joinMeetingBuilder.build();

        setIMBusy(true);
        showLoading();

        imService.getSocketMgr().sendRequest(joinMeetingReq, 9,
                2307, 10007, new Packetlistener(IM_TIMEOUT_MS) {
                    @Override
                    public void onSuccess(Object response) {
                        postDelay(() -> {
                            dismissLoading();
                            if (!isRunning())
                                return;
                            setIMBusy(false);
                            try {
                                final IMMeeting.IMJoinMeetingRsp joinChatRsp = IMMeeting.IMJoinMeetingRsp.parseFrom((CodedInputStream) response);
                                int resultCode = joinChatRsp.getResultCode();
                                printe("-----Join meet result code: " + resultCode);
                                boolean isPause = MeetRoomActivity2.MEET_STATUS_PAUSE == joinChatRsp.getMeetingStatus();
                                // Codes 0 and 11 both enter the meeting; when the meeting is
                                // paused, every other code is treated as 25.
                                if (resultCode == 0 || 11 == resultCode) {
                                    printe("-----Join meet ok: " + joinChatRsp);

                                    MeetRoomActivity2.setJoinInfo(joinChatRsp);

                                    // Only non-buyers get the CMS data as requirementData.
                                    if (!MainActivity.isBuyer(MainActivity.this))
                                        MeetRoomActivity2.requirementData = joinChatRsp.getCmsData();

                                    // isCreator runs first, and besides its result it records the
                                    // check-phone result and may set isAdmin; atWaitRoom decides
                                    // whether the room opens in the waiting area.
                                    MainActivity.this.doJoin(nickNameStr, finalMeetId, joinChatRsp.getWaitingRoomInfo().getRoomId(),
                                            joinChatRsp.getChattingRoomInfo().getRoomId(), joinChatRsp.getUserId(), isCreator(joinChatRsp),
                                            atWaitRoom(joinChatRsp), muteJoin, isPause);
                                    return;
                                }

                                if (isPause)
                                    resultCode = 25;

                                if (10 == resultCode) {
                                    MainActivity.this.toast(R.string.meet_id_error);
                                    return;
                                } else if (22 == resultCode) {
                                    MainActivity.this.toast(R.string.meet_not_exist);
                                    return;
                                } else if (18 == resultCode) {
                                    MainActivity.this.toast(R.string.user_exist);
                                    return;
                                } else if (21 == resultCode) {
                                    MainActivity.this.toast(R.string.tip_group_member_full);
                                    return;
                                } else if (25 == resultCode) {
                                    // With CMS data, the join is parked in waitJoinBean and the
                                    // waiting-ad view shows the ad together with the saved phone;
                                    // pending reconnect replays are cleared so they cannot join as
                                    // well.
                                    final String cmsData = joinChatRsp.getCmsData();
                                    if (cmsData != null && cmsData.length() > 0) {
                                        joinBean = null;
                                        createBean = null;
                                        waitJoinBean = new JoinBean(muteJoin, (int) finalMeetId, nickNameStr);
                                        final WaitAdBean adBean = WaitAdBean.createWaitAdBean(cmsData, joinChatRsp.getExtraInfo(), buyer);
                                        // attach the saved phone number
                                        final String phoneNumbStr = getStringFromSP(KEY_MEET_PHONE);
                                        adBean.phone = phoneNumbStr;
                                        wait2JoinAdView.setAdBean((int) finalMeetId, adBean);
                                        showWaitJoinAdView(true);
                                        return;
                                    }
                                    long startTime;
                                    try {
                                        // Only CMS data longer than 10 characters is parsed for
                                        // meeting_time; shorter data or bad JSON gives 0, and the
                                        // dialog then shows the paused text instead of a
                                        // countdown.
                                        startTime = (cmsData != null && cmsData.length() > 10) ? new JSONObject(cmsData).optLong("meeting_time", 0) : 0;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        startTime = 0;
                                    }
                                    View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_dialog_tip_meet_pause, null);
                                    final RemainTimeView temp = view.findViewById(R.id.temp);
                                    printe("-------startTime: " + startTime);
                                    if (startTime > 0)
                                        temp.setStartTime(startTime);
                                    else
                                        temp.setText(R.string.tip_meeting_is_pause);
                                    final AlertDialog dialog = new MeetDialog(MainActivity.this, R.style.baseDialogStyle)
                                            .setTitle(R.string.tip)
                                            .setView(view)
                                            .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                                            }).setOnDismissListener(dialog1 -> {
                                                // The dismiss listener clears the tracked field and
                                                // releases the countdown view, so its timer stops
                                                // with the dialog.
                                                remainTimeDialog = null;
                                                temp.release();
                                                dialogs.remove(dialog1);
                                            }).create();
                                    dialog.show();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialogs.add(dialog);
                                    remainTimeDialog = dialog;
                                    return;
                                } else if (26 == resultCode) {
                                    MainActivity.this.toast(R.string.tip_meet_has_finished);
                                    return;
                                } else if (12 == resultCode) {
                                    final AlertDialog dialog = new MeetDialog(MainActivity.this, R.style.baseDialogStyle)
                                            .setTitle(R.string.tip)
                                            .setMessage(R.string.tip_disable_join_when_kick)
                                            .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                                            }).setOnDismissListener(dialog1 -> {
                                                dialogs.remove(dialog1);
                                            }).create();
                                    dialog.show();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialogs.add(dialog);
                                    return;
                                } else if (17 == resultCode) {
                                    final AlertDialog dialog = new MeetDialog(MainActivity.this, R.style.baseDialogStyle)
                                            .setTitle(R.string.tip)
                                            .setMessage(R.string.tip_phone_number_timeout)
                                            .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                                            }).setOnDismissListener(dialog1 -> {
                                                dialogs.remove(dialog1);
                                            }).create();
                                    dialog.show();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialogs.add(dialog);
                                    return;
                                } else if (8 == resultCode) {
                                    // The message names the phone that was sent with this join
                                    // when there was one, and otherwise says the phone was empty;
                                    // both include the meeting id.
                                    String format;
                                    if (holdPhoneNumber != null && holdPhoneNumber.length() > 0) {
                                        format = getResources().getString(R.string.tip_phone_number_error_not_exist, holdPhoneNumber == null ? "" : holdPhoneNumber, finalMeetId + "");
                                    } else
                                        format = getResources().getString(R.string.tip_phone_number_empty, finalMeetId + "");
                                    final AlertDialog dialog = new MeetDialog(MainActivity.this, R.style.baseDialogStyle)
                                            .setTitle(R.string.tip)
                                            .setMessage(format)
                                            .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                                            }).setOnDismissListener(dialog1 -> {
                                                dialogs.remove(dialog1);
                                            }).create();
                                    dialog.show();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialogs.add(dialog);
                                    return;
                                } else if (28 == resultCode) {
                                    final AlertDialog dialog = new MeetDialog(MainActivity.this, R.style.baseDialogStyle)
                                            .setTitle(R.string.tip)
                                            .setMessage(MainActivity.this.getResources().getString(R.string.tip_meet_not_registe_to_cms, finalMeetId + ""))
                                            .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                                            }).setOnDismissListener(dialog1 -> {
                                                dialogs.remove(dialog1);
                                            }).create();
                                    dialog.show();
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialogs.add(dialog);
                                    return;
                                } else if (27 == resultCode) {
                                    MainActivity.this.toast(R.string.join_meet_type_error);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Codes without a branch, and parse errors, end in the generic failure
                            // toast.
                            onFaild();
                        }, 0);
                    }

                    @Override
                    public void onFaild() {
                        postDelay(() -> {
                            dismissLoading();
                            if (!isRunning())
                                return;
                            setIMBusy(false);
                            printe("--------------onFailed------------");
                            toast(R.string.op_failed);
                        }, 0);
                    }

                    @Override
                    public void onTimeout() {
                        printe("--------timeout----------");
                        onFaild();
                    }
                });
    }

    /**
     * Tracked apart from the dialogs list so clearDialogs can dismiss the pause countdown dialog.
     */
    private Dialog remainTimeDialog = null;

    /**
     * Looks for the user's own id in the chatting room first, then in the waiting room; creator or
     * super admin returns true at the first match, admin only sets isAdmin, and each match updates
     * the check-phone result.
     */
    private boolean isCreator(IMMeeting.IMJoinMeetingRsp joinChatRsp) {
        final long myId = joinChatRsp.getUserId();
        List<IMBaseDefine.GroupMemberInfo> groupMembers = joinChatRsp.getChattingRoomInfo().getMemberInfoListList();
        for (IMBaseDefine.GroupMemberInfo groupMember : groupMembers) {
            if (groupMember.getUserId() == myId) {
                updateCheckPhoneResult(groupMember);
                if (MeetControlBean.ROLE_CREATOR == groupMember.getRole() || MeetControlBean.ROLE_SUPER_ADMIN == groupMember.getRole()) {
                    return true;
                } else if (MeetControlBean.ROLE_ADMIN == groupMember.getRole()) {
                    isAdmin = true;
                }
            }
        }
        final List<IMBaseDefine.GroupMemberInfo> groupMemberInfoList = joinChatRsp.getWaitingRoomInfo().getMemberInfoListList();
        for (IMBaseDefine.GroupMemberInfo groupMember : groupMemberInfoList) {
            if (groupMember.getUserId() == myId) {
                updateCheckPhoneResult(groupMember);
                if (MeetControlBean.ROLE_CREATOR == groupMember.getRole() || MeetControlBean.ROLE_SUPER_ADMIN == groupMember.getRole()) {
                    return true;
                } else if (MeetControlBean.ROLE_ADMIN == groupMember.getRole()) {
                    isAdmin = true;
                }
            }
        }
        return false;
    }

    /**
     * The member's uid info is parsed with Gson; malformed JSON is logged and the stored result
     * stays as it was.
     */
    private void updateCheckPhoneResult(IMBaseDefine.GroupMemberInfo groupMember) {
        final String uidInfo = groupMember.getUidInfo();
        CheckPhoneResponse.CheckPhoneBean checkPhoneBean = null;
        if (uidInfo != null && uidInfo.length() > 0) {
            try {
                checkPhoneBean = new Gson().fromJson(uidInfo, CheckPhoneResponse.CheckPhoneBean.class);
                MeetRoomActivity2.setCheckPhoneResult(checkPhoneBean);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False only when the user is listed in the chatting room with a role other than creator; a
     * creator listed there, or a user missing from it, counts as waiting.
     */
    private boolean atWaitRoom(IMMeeting.IMJoinMeetingRsp joinChatRsp) {
        final long myId = joinChatRsp.getUserId();

        List<IMBaseDefine.GroupMemberInfo> groupMembers = joinChatRsp.getChattingRoomInfo().getMemberInfoListList();
        for (IMBaseDefine.GroupMemberInfo groupMember : groupMembers) {
            if (groupMember.getUserId() == myId && MeetControlBean.ROLE_CREATOR != groupMember.getRole()) {
                return false;
            }
        }
        return true;
    }

    private boolean isRunning() {
        return !isDestroyed() && !isFinishing();
    }

    /**
     * Remembers the meeting id for isDiffMeetId, then opens the room, after the audio check when
     * that is enabled; if saving to preferences throws, it returns without opening anything.
     */
    private void doJoin(String nickname, long meetId, long waitRoomId, long chatRoomId, long userId, boolean isCreator, boolean atWaitRoom, boolean mute, boolean isPause) {
        lastMeetIdOnRunning = meetId;
        StartMeetBean bean = new StartMeetBean();
        bean.nickName = nickname;
        bean.meetId = meetId;
        bean.waitRoomId = waitRoomId;
        bean.chatRoomId = chatRoomId;
        bean.userId = userId;
        bean.isCreator = isCreator;
        bean.currentInWait = atWaitRoom;
        bean.muteJoin = mute;
        bean.meetIsPaused = isPause;
        try {
            putStringToSP(KEY_MEET_ID, meetId + "");
            StateCreate.nick = getStringFromSP(KEY_MEET_NICKNAME);
        } catch (Exception e) {
            return;
        }
        showLoading();
        if (TempConfig.isEnableDetectAudioDevice())
            checkAudioDevice(() -> {
                ActivityRouter.enterMeetRoomActivity(MainActivity.this, getAndroidRootView(), bean);
                // The loading indicator is dismissed 750 ms after the room activity is started
                // rather than at once.
                postDelay(MainActivity.this::dismissLoading, 750);
            });
        else {
            ActivityRouter.enterMeetRoomActivity(MainActivity.this, getAndroidRootView(), bean);
            postDelay(MainActivity.this::dismissLoading, 750);
        }
    }

    /**
     * Runs the continuation on success and on error alike; an error is treated as the audio device
     * being idle, so joining is never blocked by the check.
     */
    private void checkAudioDevice(Runnable runnable) {
        AudioManagerUtils.checkAudioDeviceAvailable(getContext(), (idle) -> {
            StateJoinAudio.audioDeviceIdle = idle;
            printe("------checkAudioDevice-------idle: " + idle);
            runnable.run();
        }, (err) -> {
            StateJoinAudio.audioDeviceIdle = true;
            printe("------checkAudioDevice ERROR-------: " + err.getMessage());
            runnable.run();
        });
    }

    /**
     * Needs UC info from the intent; code -1 opens live push directly, a room that already has
     * this uid as host shows the exit tip instead, and a null room becomes an error toast with the
     * server message.
     */
    private void toLiveRoom() {
        if (ucInfo == null) {
            toast(R.string.op_failed);
            return;
        }
        if (liveRequestTools == null)
            liveRequestTools = new LiveRequestTools(IMDataProtocol.getLiveServerBaseUrl());
        showLoading();
        int roomId = ucInfo.getRoomId();
        liveRequestTools.getLiveRoomInfo(roomId, new DefaultObserverCallback<LiveRoomInfoResponse>() {
            @Override
            protected void onResponse(LiveRoomInfoResponse response, LiveRoomInfoResponse raw) {
                if (-1 == response.code)
                    ActivityRouter.enterLivePushActivity(MainActivity.this, ucInfo);
                else if (response.room != null) {
                    if (response.room.alreadyHostInRoom(ucInfo.uid)) {
                        String tip = MainActivity.this.getResources().getString(R.string.live_error_room_has_host_1);
                        MainActivity.this.onEventMainThread(new MeetRoomActivity.ExitMeetTip(tip));
                    } else
                        ActivityRouter.enterLivePushActivity(MainActivity.this, ucInfo);
                } else {
                    onError(new IllegalStateException("Error: " + response.msg));
                }
            }

            @Override
            public void onError(Throwable e) {
                toast(e.getMessage());
            }

            @Override
            protected void onFinally(boolean succ) {
                dismissLoading();
            }
        });
    }

    /**
     * Only shows the net error toast; no login screen is opened here.
     */
    private void gotoLogin() {
        toast(R.string.net_error);
    }

    /**
     * Dismiss listeners are removed before each dismiss, because most of them remove their dialog
     * from this list and would otherwise change it during the loop.
     */
    private void clearDialogs() {
        if (remainTimeDialog != null)
            remainTimeDialog.dismiss();
        remainTimeDialog = null;
        if (chooseServerAdapter != null)
            chooseServerAdapter.cancelSpeedTest();
        chooseServerAdapter = null;
        cancelGetAllServer();
        for (AlertDialog dialog : dialogs) {
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }

    private TextView netStateView;

    /**
     * Join parameters kept across a reconnect or a waiting period; the meeting id is a long here
     * even where callers cast it to int.
     */
    private class JoinBean {

        public JoinBean(boolean mute, long meetId, String nickname) {
            this.mute = mute;
            this.meetId = meetId;
            this.nickname = nickname;
        }

        public boolean mute;
        public long meetId;
        public String nickname;
    }

    private class CreateBean {

        public CreateBean(boolean mute, String nickname) {
            this.mute = mute;
            this.nickname = nickname;
        }

        public boolean mute;
        public String nickname;
    }

    /**
     * At most one of these is set by reconnectWhenDiffMeetId; the LOGIN_OK handler replays
     * joinBean before createBean, then clears both.
     */
    private JoinBean joinBean = null;
    private CreateBean createBean = null;
    /**
     * Dialogs that clearDialogs must dismiss; each one removes itself in its own dismiss listener.
     */
    private final List<AlertDialog> dialogs = new ArrayList<>();

    /**
     * isPaused starts true until the first onResume and holds back non-forced exit tips and
     * automatic meeting joins; isLoginOther, set on LOGIN_OTHER, makes later socket events be
     * ignored and the exit tip's dismissal log out.
     */
    private boolean isPaused = true, isLoginOther = false;

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        // The internal-error tip shows once per recreation, since the flag is cleared right after.
        if (isRecreateFromSomeError()) {
            String meetId_s = getStringFromSP(KEY_MEET_ID);
            try {
                long meetId = Long.parseLong(meetId_s);
                showRejoinTip(meetId);
            } catch (Exception e) {
            }
        }
        createWithSaveInstance = false;
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
    }

    /**
     * Empty tips are ignored, and a tip arriving while paused shows only when forced; other
     * dialogs are cleared first so only this one remains.
     */
    public void onEventMainThread(MeetRoomActivity.ExitMeetTip tip) {
        if (tip.tip != null && tip.tip.length() > 0 && (!isPaused || tip.force)) {
            clearDialogs();
            final AlertDialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                    .setTitle(R.string.tip)
                    .setMessage(tip.tip)
                    .setPositiveButton(R.string.confirm, (dialog1, which) -> {
                    }).setOnDismissListener(dialog1 -> {
                        dialogs.remove(dialog1);
                        if (isLoginOther)
                            doLogout();
                    }).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialogs.add(dialog);
        }
    }

    /**
     * Clears the kick-out flag before logging out, empties the cached groups, resets the saved
     * user id to 0, and opens login before finishing.
     */
    private void doLogout() {
        EventBus.getDefault().post(new ToflushMainactivitydata(0));
        IMLoginManager.instance().setKickout(false);
        IMLoginManager.instance().logOut();
        LocalApplication.groupMap.clear();
        SharePreferencesUtil.getInstance().savaKeyValue("userId", 0);  //登出时将记录的UserId重置
        ActivityRouter.enterLoginActivity(this);
        finish();
    }

    public void onEventMainThread(SocketEvent event) {
        // During a reconnect started for a different meeting, the loading indicator stays up until
        // LOGIN_OK replays the request.
        if (!isReconnectBecauseDiffMeet)
            dismissLoading();

        if (isLoginOther)
            return;
        String exitStr = null;
        switch (event) {
            // The tip says bad network when there is no network at all; during a server switch a
            // connecting dialog replaces the tip, and the attempt schedule restarts because
            // cancelReconnect runs before doReconnect.
            case MSG_SERVER_DISCONNECTED:
                netStateView.post(SplashActivity::setNeedFetchServer);
                setIMBusy(false);
                String socketDisconnectedTip = getResources().getString(R.string.meet_socket_disconnected);
                if (!NetworkUtil.isNetWorkAvalible(getContext()))
                    socketDisconnectedTip = getResources().getString(R.string.bad_net);

                if (isChooseServerExecuting) {
                    String chooseServerDisconnectedTip = getResources().getString(R.string.meet_connecting) + "\n";
                    socketDisconnectedTip = null;
                    clearDialogs();
                    final AlertDialog dialog = new MeetDialog(this, R.style.baseDialogStyle)
                            .setTitle(R.string.tip)
                            .setMessage(chooseServerDisconnectedTip)
                            .setOnDismissListener(dialog1 -> {
                                dialogs.remove(dialog1);
                            }).create();
                    dialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                    dialogs.add(dialog);
                }

                cancelReconnect();
                doReconnect();
                if (!isReconnectBecauseDiffMeet)
                    exitStr = socketDisconnectedTip;
                break;
            // Marks the account as taken over; the exit tip below then logs out when dismissed,
            // and later socket events return early.
            case LOGIN_OTHER:
                setIMBusy(false);
                isLoginOther = true;
                exitStr = getResources().getString(R.string.meet_account_kick_out);
                break;
            case CONNECTING_MSG_SERVER:
                if (!isReconnectBecauseDiffMeet)
                    updateNetStateText(R.string.meet_connecting);
                break;
            case CONNECT_MSG_SERVER_SUCCESS:
                setIMBusy(false);
                onReconnectResult(true);
                clearDialogs();
                break;
            // isReconnecting is reset so doReconnect schedules the next attempt with the grown
            // delay instead of returning.
            case CONNECT_MSG_SERVER_FAILED:
                netStateView.post(SplashActivity::setNeedFetchServer);
                isReconnecting = false;
                doReconnect();
                break;
            default:
                break;
        }
        // Any exit tip also hides the waiting-ad view and drops its parked join.
        if (exitStr != null && exitStr.length() > 0) {
            showWaitJoinAdView(false);
            onEventMainThread(new MeetRoomActivity.ExitMeetTip(exitStr));
        }
    }

    public void onEventMainThread(LoginEvent event) {
        printe("-----onEventMainThread loginEvent----- " + event);
        if (!isReconnectBecauseDiffMeet)
            dismissLoading();
        switch (event) {
            case LOGIN_OK:
            // Both login events replay the parked join or create; if there is neither, loading is
            // dismissed, and then every reconnect flag is cleared so later logins replay nothing.
            case LOCAL_LOGIN_MSG_SERVICE: // success and exec join req or create req
                setIMBusy(false);
                onReconnectResult(true);
                if (null != joinBean) {
                    sendJoinIMRequest(joinBean.mute, joinBean.meetId, joinBean.nickname);
                } else if (null != createBean) {
                    sendCreateIMRequest(createBean.mute, createBean.nickname);
                } else {
                    dismissLoading();
                }
                isReconnectBecauseDiffMeet = false;
                joinBean = null;
                createBean = null;
                isChooseServerExecuting = false;
                updateServerNameForChooseServerBtn();
                break;
            default:
                break;
        }
    }

    /**
     * Only reports the error text and the socket environment; no reconnect or UI change happens
     * here.
     */
    public void onEventMainThread(IMSocketManager.SocketError error) {
        if (error == null)
            return;
        printe("--------MainActivity, socket error: " + error.msg);
        EcerResponse response = new EcerResponse<>();
        response.message = "Socket error<M>: " + error.msg;
        if (IMSocketManager.instance() != null)
            response.message += ", env: " + IMSocketManager.instance().getDev();
        ReportUtils.report(response);
    }

    public void onEventMainThread(OriginalDataBean data) {
        try {
            // Handles only the meeting-info notify with 9 and 2315 while the waiting-ad view is
            // showing, passing its meeting id, status and CMS data on; parse errors are logged.
            if (9 == data.sid && 2315 == data.cid && null != wait2JoinAdView && wait2JoinAdView.isWaitJoinAdViewShowing()) {
                IMMeeting.IMChangeMeetingInfoNotify changeMeetInfoNotify = IMMeeting.IMChangeMeetingInfoNotify.parseFrom(data.oriData);
                printe("------Receive change meet state notify (main)------- " + changeMeetInfoNotify);
                wait2JoinAdView.parseMeetState(changeMeetInfoNotify.getMeetingId(), 0, changeMeetInfoNotify.getStatus(), changeMeetInfoNotify.getCmsData());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists ICE nodes with a parallel speedResult list: Integer.MAX_VALUE while a test runs and -1
     * after a failure, and failed rows collapse to zero height; the original area is highlighted
     * and selected when its row is first bound.
     */
    private class ServerListAdapter
            extends BaseRecyclerAdapter<ICEServerChooseUtils.IceNodeBean, ArrayList<ICEServerChooseUtils.IceNodeBean>> {
        private int currentSelectedIndex = -1;
        private int originalSelectedIndex = -1;
        // speed per item in ms: Integer.MAX_VALUE while testing, -1 when the test failed
        private final List<Integer> speedResult = new ArrayList<>();
        /**
         * Up to three nodes are tested at once; cancelSpeedTest calls shutdownNow, after which
         * this pool accepts no new tasks.
         */
        private ExecutorService executor = Executors.newFixedThreadPool(3);
        private final String originalSelectedArea;
        private final boolean isCN;

        public ServerListAdapter(String originalArea, boolean isCN) {
            originalSelectedArea = originalArea == null ? "" : originalArea;
            this.isCN = isCN;
        }

        @Override
        protected ArrayList<ICEServerChooseUtils.IceNodeBean> getList() {
            return new ArrayList<>();
        }

        @Override
        protected void onBindData(ViewHolder holder, int position, ICEServerChooseUtils.IceNodeBean bean) {
            if (bean == null)
                return;
            TextView nameView = holder.getTextView(R.id.node_name);
            nameView.setText(isCN ? bean.AreaName : bean.AreaEnName);
            boolean isOriginal = originalSelectedArea.equals(isCN ? bean.AreaName : bean.AreaEnName)
                    || originalSelectedArea.equals(bean.Area);
            nameView.setTextColor(isOriginal ? 0xff00a43d : 0xff333333);
            // Set only while no row is selected, so the first bound row that matches becomes both
            // the current and the original selection, which isChanged compares later.
            if (-1 == currentSelectedIndex && isOriginal) {
                currentSelectedIndex = position;
                originalSelectedIndex = position;
            }
            nameView.setActivated(position == currentSelectedIndex);
            // Relies on setIceServerList having made speedResult the same size as the data.
            Integer speed = speedResult.get(position);
            TextView speedView = holder.getTextView(R.id.speed);
            if (Integer.MAX_VALUE != speed) {
                View rootView = holder.getRootView();
                // A failed row is hidden by setting its height to 0 and GONE; the next bind with a
                // real result restores the 38 dp height.
                if (-1 == speed) {
                    rootView.getLayoutParams().height = 0;
                    rootView.setVisibility(View.GONE);
                    return;
                }
                rootView.getLayoutParams().height = MainActivity.this.dp2px(38);
                rootView.setVisibility(View.VISIBLE);
                holder.getView(R.id.progress).setVisibility(View.GONE);
                speedView.setText(speed + "ms");
                int color;
                if (speed >= 0) {
                    if (speed <= 200)
                        color = 0xff00a43d;
                    else if (speed <= 500)
                        color = 0xffee9911;
                    else
                        color = 0xffff0000;
                } else
                    color = 0xffff0000;
                speedView.setTextColor(color);
            } else {
                speedView.setText("");
                holder.getView(R.id.progress).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onItemClick(int position, ICEServerChooseUtils.IceNodeBean bean, ViewHolder holder) {
            // Rows still being tested cannot be selected; the row's measured speed is copied into
            // its node so the label can show it later.
            if (Integer.MAX_VALUE == speedResult.get(position))
                return;
            currentSelectedIndex = position;
            ICEServerChooseUtils.IceNodeBean node = getDataAt(position);
            if (node != null)
                node.speed = speedResult.get(position);
            notifyDataSetChanged();
        }

        public ICEServerChooseUtils.IceNodeBean getSelectedNode() {
            ICEServerChooseUtils.IceNodeBean node = getDataAt(currentSelectedIndex);
            if (node != null)
                node.speed = speedResult.get(currentSelectedIndex);
            return node;
        }

        public boolean isChanged() {
            return originalSelectedIndex != currentSelectedIndex;
        }

        /**
         * Each node is tested on the pool, and the result is posted back to the activity before
         * speedResult and the row are updated, so the list is only changed through the activity's
         * post.
         */
        public void startSpeedTest(ArrayList<ICEServerChooseUtils.IceNodeBean> list) {
            for (int i = 0; i < list.size(); i++) {
                ICEServerChooseUtils.IceNodeBean bean = list.get(i);
                final String turnAddr = bean.TurnAddr;
                final String speedTestAddr = bean.SpeedTest;
                final int index = i;
                executor.execute(() -> {
                    long cost = testSpeedWithUDP(turnAddr, speedTestAddr);
                    MainActivity.this.post(() -> {
                        MainActivity.this.printe("------index: " + index + ", cost: " + cost + "ms");
                        speedResult.set(index, (int) cost);
                        notifyItemChanged(index);
                    });
                });
            }
        }

        public void cancelSpeedTest() {
            executor.shutdownNow();
        }

        /**
         * Every slot starts as Integer.MAX_VALUE (testing) before the data is set; the redraw is
         * posted 16 ms later, and the tests then start.
         */
        public void setIceServerList(ArrayList<ICEServerChooseUtils.IceNodeBean> list) {
            speedResult.clear();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++)
                    speedResult.add(Integer.MAX_VALUE);
            }
            setData(list);
            MainActivity.this.postDelay(this::notifyDataSetChanged, 16);
            startSpeedTest(list);
        }

        /**
         * Sends a UDP probe to the node's speed test endpoint and returns the round trip in ms,
         * or -1 when it fails before a reply arrives.
         */
        private long testSpeedWithUDP(String turnAddr, String speedTestAddr) {
            String ip = turnAddr.replace(":3478", "");
            int port = 3488;
            if (speedTestAddr != null && speedTestAddr.contains(":")) {
                String[] parts = speedTestAddr.split(":");
                if (2 == parts.length) {
                    try {
                        port = Integer.parseInt(parts[1]);
                        ip = parts[0];
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            MainActivity.this.printi("---Speed test start, UDP dest ip: " + ip + " port: " + port + " thread: "
                    + Thread.currentThread().getName());
            if (ip == null || ip.length() <= 0 || port <= 0)
                return -1L;
            long cost = -1L;
            DatagramSocket socket = null;
            try {
                byte[] sendData = "UDP conn test".getBytes();
                byte[] receiveData = new byte[32];
                socket = new DatagramSocket();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(ip), port);
                DatagramPacket receivePacket = new DatagramPacket(receiveData, 32);
                MainActivity.this.printi("---Send and listen---");
                // No reply within 3000 ms throws SocketTimeoutException, which the catch turns
                // into -1, so the row is hidden; the cost is wall-clock time from send to receive.
                socket.setSoTimeout(3000);
                long start = System.currentTimeMillis();
                socket.send(sendPacket);
                socket.receive(receivePacket);
                long end = System.currentTimeMillis();
                String received = new String(receivePacket.getData(), 0, receivePacket.getLength());
                cost = end - start;
                MainActivity.this.printi("---Receive cost: " + cost + "ms, receive: " + received);
                // A reply whose text differs from the probe still counts as a success with its
                // measured time; the mismatch is only logged.
                MainActivity.this.printi("---Test conn " + ("UDP conn test".equals(received) ? "OK" : "Error") + ".---");
            } catch (Exception e) {
                MainActivity.this.printi("---Speed test err, UDP dest ip: " + ip + " " + e.getMessage());
            } finally {
                // The socket is closed whether the test succeeded, timed out or threw.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            MainActivity.this.printi("---Speed test end, UDP dest ip: " + ip);
            return cost;
        }

        @Override
        protected int getLayoutId(int viewType) {
            return R.layout.layout_list_server_list_item_for_choose;
        }
    }
}
