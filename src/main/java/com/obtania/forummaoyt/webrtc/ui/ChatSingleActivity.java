package com.obtania.forummaoyt.webrtc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanex.protobuf.DB.entity.UserEntity;
import com.bradanex.protobuf.imservice.event.MessageEvent;
import com.bradanex.protobuf.imservice.manager.IMContactManager;
import com.bradanex.protobuf.imservice.manager.IMLoginManager;
import com.bradanex.protobuf.imservice.manager.IMMessageManager;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMMessage;
import com.bradanex.protobuf.utils.Logger;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.janus.bean.RoomInfoBean;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.MessageHandlerWebSocket;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.ui.activity.ParentActivity;
import com.obtania.forummaoyt.webrtc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 一对一音视频通话
 * The caller has already sent REQUEST over IM when this screen opens; the callee's screen is
 * opened by MainActivity on that REQUEST. The callee answers ACCEPT or HANGUP over IM
 * (IMMessageManager#sendVideoCall), and either side ends the call with HANGUP. Once accepted, both
 * sides join the Janus room named by roomId (the caller's user id) at Utils.wssUrl through the
 * meetings' JanusClient, which exchanges the SDP and ICE candidates there.
 */
public class ChatSingleActivity extends ParentActivity {
    private Logger logger = Logger.getLogger(ChatSingleActivity.class);

    /**
     * Request code of openForResultActivity; the chat screens reload their newest messages on it.
     */
    public static final int REQUEST_CODE_CALL = 10000;

    private static final String EXTRA_VIDEO = "video";
    private static final String EXTRA_APP_ID = "appId";
    private static final String EXTRA_EVENT_ID = "eventId";
    private static final String EXTRA_ROOM_ID = "roomId";
    private static final String EXTRA_SESSION_TYPE = "sessionType";
    private static final String EXTRA_PEER_ID = "peerId";
    private static final String EXTRA_CALLER = "caller";
    private static final String EXTRA_NAME = "name";

    /** How long a call rings on either side before it is given up. */
    private static final long RING_TIMEOUT_MS = 60 * 1000;
    /** How long the room may stay without any remote (a feed re-attaching) before the call ends. */
    private static final long LEAVE_GRACE_MS = 3000;

    /** The call screen that is open; a call coming in meanwhile is answered HANGUP (busy). */
    private static ChatSingleActivity current;

    private boolean video;
    private int appId;
    private int eventId;
    private int roomId;
    private int sessionType;
    private int peerId;
    private boolean caller;
    private int myId;

    private LinearLayout remoteLayout;
    private FrameLayout localLayout;
    private TextView statusTv;
    private TextView acceptBtn;

    private JanusClient janusClient;
    private final List<EcerRTCSurface> remoteSurfaces = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean joined = false;
    private boolean connected = false;
    private boolean ended = false;
    private long connectedAt;

    /**
     * @param context     an Activity, or any context (the screen then opens in a new task)
     * @param video       video call, else voice only
     * @param appId       app of the conversation, e.g. 10007
     * @param eventId     event of the conversation, 0 without one
     * @param roomId      the caller's user id: the call room
     * @param sessionType 1 one-to-one, 2 group
     * @param peerId      the other user (the caller, on the callee's side), or the group
     * @param caller      true on the side that sent REQUEST
     * @param name        shown name of the peer; empty looks the contact up
     */
    public static void openActivity(Context context, boolean video, int appId, int eventId, int roomId,
                                    int sessionType, int peerId, boolean caller, String name) {
        Intent intent = buildIntent(context, video, appId, eventId, roomId, sessionType, peerId, caller, name);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * As openActivity; the activity gets REQUEST_CODE_CALL back when the call screen closes, with
     * RESULT_OK if the call was connected.
     */
    public static void openForResultActivity(Activity activity, boolean video, int appId, int eventId, int roomId,
                                             int sessionType, int peerId, boolean caller, String name) {
        Intent intent = buildIntent(activity, video, appId, eventId, roomId, sessionType, peerId, caller, name);
        activity.startActivityForResult(intent, REQUEST_CODE_CALL);
    }

    private static Intent buildIntent(Context context, boolean video, int appId, int eventId, int roomId,
                                      int sessionType, int peerId, boolean caller, String name) {
        Intent intent = new Intent(context, ChatSingleActivity.class);
        intent.putExtra(EXTRA_VIDEO, video);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_EVENT_ID, eventId);
        intent.putExtra(EXTRA_ROOM_ID, roomId);
        intent.putExtra(EXTRA_SESSION_TYPE, sessionType);
        intent.putExtra(EXTRA_PEER_ID, peerId);
        intent.putExtra(EXTRA_CALLER, caller);
        intent.putExtra(EXTRA_NAME, name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An incoming call shows over the lock screen and wakes the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_chat_single);

        Intent intent = getIntent();
        video = intent.getBooleanExtra(EXTRA_VIDEO, false);
        appId = intent.getIntExtra(EXTRA_APP_ID, 0);
        eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
        roomId = intent.getIntExtra(EXTRA_ROOM_ID, 0);
        sessionType = intent.getIntExtra(EXTRA_SESSION_TYPE, 1);
        peerId = intent.getIntExtra(EXTRA_PEER_ID, 0);
        caller = intent.getBooleanExtra(EXTRA_CALLER, false);
        String name = intent.getStringExtra(EXTRA_NAME);
        myId = IMLoginManager.instance().getLoginId();
        if (myId == 0 && caller) {
            // the caller's room is its own id
            myId = roomId;
        }
        logger.d("call#open caller:%s video:%s room:%d peer:%d type:%d", caller, video, roomId, peerId, sessionType);

        remoteLayout = (LinearLayout) findViewById(R.id.chat_single_remote_layout);
        localLayout = (FrameLayout) findViewById(R.id.chat_single_local_layout);
        TextView nameTv = (TextView) findViewById(R.id.chat_single_name_tv);
        statusTv = (TextView) findViewById(R.id.chat_single_status_tv);
        acceptBtn = (TextView) findViewById(R.id.chat_single_accept_btn);
        nameTv.setText(peerName(name));

        if (!caller && current != null && !current.ended) {
            // already in a call: busy
            logger.w("call#busy, refusing the call of %d", peerId);
            ended = true;
            sendSignal(IMBaseDefine.AVCallStatus.HANGUP);
            finish();
            return;
        }
        current = this;
        EventBus.getDefault().register(this);

        findViewById(R.id.chat_single_hangup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall(true, 0);
            }
        });
        if (caller) {
            statusTv.setText(R.string.chat_single_calling);
        } else {
            statusTv.setText(video ? R.string.chat_single_incoming_video : R.string.chat_single_incoming_audio);
            acceptBtn.setVisibility(View.VISIBLE);
            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accept();
                }
            });
        }
        handler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
    }

    private String peerName(String name) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // on the callee's side the peer is the calling user, also in a group call
        if (!caller || sessionType == 1) {
            UserEntity contact = IMContactManager.instance().findContact(peerId);
            if (contact != null && !TextUtils.isEmpty(contact.getMainName())) {
                return contact.getMainName();
            }
        }
        return String.valueOf(peerId);
    }

    private final Runnable ringTimeout = new Runnable() {
        @Override
        public void run() {
            endCall(true, caller ? R.string.chat_single_no_answer : 0);
        }
    };

    private final Runnable leaveCheck = new Runnable() {
        @Override
        public void run() {
            if (remoteSurfaces.isEmpty()) {
                endCall(false, R.string.chat_single_ended);
            }
        }
    };

    private final Runnable durationTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - connectedAt) / 1000;
            statusTv.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    private void accept() {
        if (ended || joined) {
            return;
        }
        handler.removeCallbacks(ringTimeout);
        acceptBtn.setVisibility(View.GONE);
        sendSignal(IMBaseDefine.AVCallStatus.ACCEPT);
        joinRoom();
    }

    /**
     * The caller's signals go to the conversation (the peer, or every member of the group); the
     * callee answers the caller only.
     */
    private void sendSignal(IMBaseDefine.AVCallStatus status) {
        IMBaseDefine.SessionType type = caller ? IMBaseDefine.SessionType.valueOf(sessionType)
                : IMBaseDefine.SessionType.SESSION_TYPE_SINGLE;
        IMBaseDefine.StreamType streamType = video ? IMBaseDefine.StreamType.VIDEO : IMBaseDefine.StreamType.AUDIO;
        IMMessageManager.instance().sendVideoCall(myId, eventId, type, peerId, appId, status, streamType);
    }

    /**
     * 通话信令：ACCEPT / HANGUP of this call
     */
    public void onEventMainThread(MessageEvent event) {
        if (event.getEvent() != MessageEvent.Event.VIDEO_NOTICE_SUCESS
                || !(event.object instanceof IMMessage.IMAudioVideoCall)) {
            return;
        }
        IMMessage.IMAudioVideoCall call = (IMMessage.IMAudioVideoCall) event.object;
        if (ended || !isOfThisCall(call)) {
            return;
        }
        logger.d("call#signal %s from %d", call.getStatus(), call.getFromUserId());
        switch (call.getStatus()) {
            case ACCEPT:
                if (caller && !joined) {
                    handler.removeCallbacks(ringTimeout);
                    joinRoom();
                }
                break;
            case HANGUP:
                // In a group call one member declining does not end the caller's call.
                if (!caller || sessionType != 2) {
                    endCall(false, connected ? R.string.chat_single_ended : R.string.chat_single_refused);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The caller gets the answers sent to it by the peer (by any member, in a group call); the
     * callee gets the caller's signals, whose room is the caller's id.
     */
    private boolean isOfThisCall(IMMessage.IMAudioVideoCall call) {
        if (caller) {
            return call.getToSessionId() == myId
                    && call.getSessionType() == IMBaseDefine.SessionType.SESSION_TYPE_SINGLE
                    && (sessionType == 2 || call.getFromUserId() == peerId);
        }
        return call.getRoomId() == roomId;
    }

    private void joinRoom() {
        if (joined) {
            return;
        }
        joined = true;
        statusTv.setText(R.string.chat_single_connecting);

        RTCUserInfo me = new RTCUserInfo();
        me.nickname = getString(R.string.chat_single_me);
        janusClient = new JanusClient(this, myId, Utils.wssUrl, new MessageHandlerWebSocket(), me);
        janusClient.setOnRemoteRenderReadyListener(renderListener);
        janusClient.setIMStateListener(signallingListener);
        janusClient.setJanusEventListener(new JanusClient.JanusEventListener() {
            @Override
            public void onJanusEvent(String type, String reason) {
                logger.w("call#janus %s: %s", type, reason);
            }
        });
        if (video) {
            EcerRTCSurface localSurface = janusClient.getLocalSurfaceRender();
            if (localSurface != null) {
                // the preview overlaps the remote video
                localSurface.setZOrderOnTop(true);
                localLayout.addView(localSurface, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                localLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // JanusClient always publishes audio and video: a voice call turns the video off
            // once the local stream exists.
            janusClient.getWebRTC().setLocalStreamListener(streamType -> runOnUiThread(() -> {
                if (janusClient != null && !janusClient.getWebRTC().isHasShutdown()) {
                    janusClient.getWebRTC().setEnableVideo(false);
                }
            }));
        }

        RoomInfoBean roomInfo = new RoomInfoBean();
        roomInfo.roomId = roomId;
        roomInfo.userId = myId;
        roomInfo.roomName = "call " + roomId;
        UserEntity loginInfo = IMLoginManager.instance().getLoginInfo();
        roomInfo.display = loginInfo != null && !TextUtils.isEmpty(loginInfo.getMainName())
                ? loginInfo.getMainName() : String.valueOf(myId);
        janusClient.start(roomInfo);
    }

    private final JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface> renderListener =
            new JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface>() {
                @Override
                public void runOnMainThread(Runnable runnable, int delay) {
                    handler.postDelayed(runnable, delay);
                }

                @Override
                public void onRemoteRenderReady(EcerRTCSurface surface) {
                    if (ended) {
                        return;
                    }
                    remoteSurfaces.add(surface);
                    handler.removeCallbacks(leaveCheck);
                    if (video) {
                        remoteLayout.addView(surface, new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    }
                    if (!connected) {
                        connected = true;
                        connectedAt = SystemClock.elapsedRealtime();
                        handler.post(durationTick);
                    }
                }

                @Override
                public void onRemoteRenderLeaving(EcerRTCSurface surface) {
                    remoteSurfaces.remove(surface);
                    remoteLayout.removeView(surface);
                    if (remoteSurfaces.isEmpty()) {
                        handler.postDelayed(leaveCheck, LEAVE_GRACE_MS);
                    }
                }

                @Override
                public void onStartRender(EcerRTCSurface surface) {
                }

                @Override
                public void onFrameSizeChanged(EcerRTCSurface surface, int width, int height, int rotation) {
                }
            };

    /**
     * Called on the WebSocket's threads.
     */
    private final IMessageDispatcherStateChangeListener signallingListener = new IMessageDispatcherStateChangeListener() {
        @Override
        public void onConnecting() {
            logger.d("call#signalling connecting %s", Utils.wssUrl);
        }

        @Override
        public void onConnectSuccess() {
            logger.d("call#signalling connected");
        }

        @Override
        public void onConnectFailed() {
            logger.e("call#signalling connect failed");
            runOnUiThread(() -> endCall(true, R.string.chat_single_failed));
        }

        @Override
        public void onDisconnected(boolean byServer, String reason) {
            logger.e("call#signalling closed, by server:%s %s", byServer, reason);
            runOnUiThread(() -> endCall(true, R.string.chat_single_failed));
        }
    };

    /**
     * Ends the call once: tells the peer if asked, then closes the screen; the room is left in
     * onDestroy.
     */
    private void endCall(boolean notifyPeer, int toastRes) {
        if (ended) {
            return;
        }
        ended = true;
        logger.d("call#end notify:%s connected:%s", notifyPeer, connected);
        if (notifyPeer) {
            sendSignal(IMBaseDefine.AVCallStatus.HANGUP);
        }
        handler.removeCallbacksAndMessages(null);
        if (toastRes != 0) {
            Toast.makeText(this, toastRes, Toast.LENGTH_SHORT).show();
        }
        setResult(connected ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        endCall(true, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (janusClient != null && video) {
            janusClient.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (janusClient != null && video) {
            janusClient.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (!ended) {
            // closed by the system
            ended = true;
            sendSignal(IMBaseDefine.AVCallStatus.HANGUP);
        }
        handler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (janusClient != null) {
            janusClient.shutdown();
            janusClient = null;
        }
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
