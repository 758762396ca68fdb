/*
 * Runs a meeting's session with a Janus WebRTC gateway over a message dispatcher. Once the
 * dispatcher connects, it creates a session, attaches an audio bridge handle and a video publisher
 * handle, and attaches one subscriber video handle for each remote publisher it learns of. Each
 * handle gets a JanusConnector; the shared state-machine listener sends each state's JSON and
 * turns SDP steps into WebRTCUtils calls, whose callbacks feed results back to the connector by
 * handle id. Incoming messages pass through a fixed chain: transaction replies, viewer counts,
 * room-switch and mute replies, publisher lists, broadcast notices, and finally per-handle
 * handling. UI work is posted through the remote-render listener, so posted work is dropped
 * whenever that listener is null.
 */
package com.obtania.forummaoyt.meet.janus;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.janus.audio.StateAttachAudio;
import com.obtania.forummaoyt.meet.janus.audio.StateCreateAudioRoom;
import com.obtania.forummaoyt.meet.janus.audio.StateJoinAudio;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.bean.JanusRoomBean;
import com.obtania.forummaoyt.meet.janus.bean.RoomInfoBean;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.impl.IEcerMessageHandler;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.message.IMessageHandler;
import com.obtania.forummaoyt.meet.janus.message.Message;
import com.obtania.forummaoyt.meet.janus.statemachine.HandleDataResultBean;
import com.obtania.forummaoyt.meet.janus.statemachine.InputParamBean;
import com.obtania.forummaoyt.meet.janus.statemachine.StateMachine;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.janus.webrtc.WebRTCCallback;
import com.obtania.forummaoyt.meet.janus.webrtc.WebRTCUtils;
import com.obtania.forummaoyt.meet.report.ADBehavior;
import com.obtania.forummaoyt.meet.report.ReportUtils;
import com.obtania.forummaoyt.meet.report.WaitVideoPlayBehavior;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoTrack;

public class JanusClient2 {
    /**
     * Labels stored in WaitResponseCmd.cmd. Responses are matched to a pending command by
     * transaction string, never by these labels.
     */
    private static final String CMD_CHANGE_VIDEO_ROOM = "changeVideoRoom";
    private static final String CMD_CHANGE_AUDIO_ROOM = "changeAudioRoom";
    private static final String CMD_CHANGE_VIDEO_FEED_ID = "changeVideoFeedId";
    private static final String CMD_NOTIFY_VIDEO_MUTE = "notifyVideoMute";

    /**
     * A WaitResponseCmd starts as WAITING. It becomes RESPONSE when a non-ack reply with its
     * transaction arrives, or TIMEOUT when isTimeout finds more than five seconds have passed.
     * RESPONSE is never turned into TIMEOUT afterwards.
     */
    private static final int WAIT_STATE_WAITING = 1;
    private static final int WAIT_STATE_TIMEOUT = 2;
    private static final int WAIT_STATE_RESPONSE = 3;

    //发布者列表
    private final Object connectorListLock = new Object();
    /**
     * Guarded by connectorListLock and holds one connector per attached handle. Lookups scan in
     * insertion order and return the first match, either by handle id or by feed id plus the
     * audio-only flag. The local user's feed therefore has two entries, one audio connector and
     * one video connector.
     */
    private final List<JanusConnector> mConnectorList = new ArrayList<>();

    //janus的session id
    private long mSessionId = 0L;
    /**
     * Makes the dispatcher, connector and WebRTC teardown in shutdown run on the first call only.
     * Later calls still clear the lists, caches and listeners.
     */
    private boolean hasShutdown = false;

    /**
     * Read and written only under the JanusClient2 class lock. Until setLocalReady sets it,
     * publisher lists from the gateway are cached in cacheRemotePublishers instead of being
     * attached.
     */
    private boolean isLocalReady = false;
    /**
     * Read and written under the EcerRTCSurface2 class lock. setRemoteMediaReady sets it after
     * each remote render.
     */
    private boolean isRemoteMediaReady = false;
    /**
     * Publishers queued by addRemoteMockPublisher, with no two sharing a feed id.
     * setRemoteMediaReady replays them through onDetectedRemoteVideo and then empties the list.
     */
    private final List<JanusPublisherBean> cacheRemoteMockPublishers = new ArrayList<>();

    private boolean hasSubscribeRemoteVideoPlugin = false; //是否已添加了订阅附加数据流到远端房间
    /**
     * The most recent subscriber handle returned by an attach reply. onRender compares its own
     * handle with this one to decide whether that feed becomes the current one.
     */
    private long subscribeRemoteVideoHandleId = 0L;
    /**
     * Subscriber handles with no duplicates, locked on the list itself. A video room switch moves
     * every entry to the new room and then empties the list. removeJanusConnectorByFeedId drops
     * the handle of a removed connector.
     */
    private final List<Long> subscribeRemoteVideoHandleIdList = new ArrayList<>();
    /**
     * Handle of the local video publisher, set from its attach reply. sendModifyName sends on this
     * handle.
     */
    private long publishLocalVideoHandleId = 0L;
    /**
     * Feed treated as the one currently shown. A value of 0 or less means none, so
     * subscribeRemoteSurface adopts the next feed it builds. switchRoom sets -1 for this reason.
     */
    private long currentShowRemoteVideoFeedId = 0L;
    /**
     * The audio bridge handle, 0 until the attachAudio reply arrives. The mute, volume and
     * echo-cancel senders do nothing while it is not positive.
     */
    private long audioHandleId = 0L;

    /**
     * Pending create and attach requests. Each is added before its request is sent and removed in
     * preHandle when a reply with the same transaction arrives. Access is synchronized on the
     * list.
     */
    private final List<WaitJanusResult> waitJanusResult = new ArrayList<>();

    /**
     * createRoom returns a room-creating first state for the first audio handle and the first
     * video handle only. Each flag is set when that state is built, so every later handle of the
     * same kind starts with a join state.
     */
    private boolean hasSendCreateAudio = false;
    private boolean hasSendCreateVideo = false;
    /**
     * Set by start before doConnection is called. createSession, createRoom, the reply handlers
     * and the WebRTC callbacks read it without a null check.
     */
    private RoomInfoBean roomInfoBean;
    /**
     * Target room of the pending switch. The reply checks compare it with "room" (audio) or
     * "sub_room" (video). clearSwitchRoomWaitCmd resets it to 0.
     */
    private long wantToRoomId = 0L;
    /**
     * The latest publisher list received before local media was ready. It is assigned on the UI
     * thread, and a newer list replaces the older one instead of being merged with it.
     */
    private List<JanusPublisherBean> cacheRemotePublishers;
    /**
     * True while an audio-only test-room switch is pending. handleJanusCmd then routes the audio
     * reply to judgeSwitchAudioTestResponse instead of judgeSwitchResponse.
     */
    private boolean isJustAudioSwitching = false;
    /**
     * Cleared after handleRemoteVideo fires onRemoteCreateCompleted once.
     */
    private boolean needSubscribeRemote = true; //切换回原房间后是否需要订阅远端

    /**
     * One observer per handle, reused on every tick so each keeps its own cached
     * PeerConnectionState. The map is cleared whenever the stats task stops.
     */
    private final Map<Long /*handleId*/, PCStatsObserver> peerConnectionStatsObserverMap = new HashMap<>();
    /**
     * The periodic stats subscription. It is null while no task is running.
     */
    private Disposable gatherPeerConnectionStatsTask;

    public static final PeerConnection.IceTransportsType DEFAULT_ICE_TRANSPORTS_TYPE
            = PeerConnection.IceTransportsType.ALL;
    /**
     * Static, so every instance shares it. createRTCConfig overwrites it with the result of
     * getBestIceType, and the next configuration starts from that stored value.
     */
    private static PeerConnection.IceTransportsType iceTransportsType = DEFAULT_ICE_TRANSPORTS_TYPE;

    private final WebRTCUtils<EcerRTCSurface> mWebRTC;
    private final IEcerMessageHandler mMessageDispatcher;
    private IMessageDispatcherStateChangeListener mExternalListener;
    private JanusClient.JanusEventListener mJanusEventListener;
    private OnObserverChanged mOnObserverChanged;

    private List<PeerConnection.IceServer> getIceServers() {
        return ICEServerChooseUtils.getIceServers();
    }

    /**
     * Affects the next createRTCConfig call in any instance, because the field is static.
     * restoreIceTransportsType puts back ALL.
     */
    public static void setIceTransportsType(PeerConnection.IceTransportsType iceTransportsType) {
        JanusClient2.iceTransportsType = iceTransportsType;
    }

    public static boolean isIceRelayType() {
        return PeerConnection.IceTransportsType.RELAY == iceTransportsType;
    }

    public static void  restoreIceTransportsType() {
        iceTransportsType = DEFAULT_ICE_TRANSPORTS_TYPE;
    }

    /**
     * Installed as the WebRTCUtils config provider. Each call fetches the ICE server list again
     * and passes the current transport type through getBestIceType. The chosen type is stored back
     * into the static field before it is placed on the configuration.
     */
    private PeerConnection.RTCConfiguration createRTCConfig() {
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(getIceServers());
        iceTransportsType = ICEServerChooseUtils.getBestIceType(iceTransportsType);
        rtcConfig.iceTransportsType = iceTransportsType;
        return rtcConfig;
    }

    /**
     * Surfaces built through this creator are EcerRTCSurface2, so the instanceof EcerRTCSurface2
     * checks elsewhere succeed for them.
     */
    private WebRTCUtils.RTCSurfaceCreator<EcerRTCSurface> createRTCSurfaceCreator() {
        return EcerRTCSurface2::new;
    }

    /**
     * Forwards render events to the remote-render listener. The surface's own onStartRender runs
     * first, even when no listener is set.
     */
    private WebRTCUtils.OnRenderFrameSizeListener<EcerRTCSurface> createFrameChangeListener() {
        return new WebRTCUtils.OnRenderFrameSizeListener<EcerRTCSurface>() {
            @Override
            public void onStartRender(EcerRTCSurface rtcSurface) {
                // Called before the listener check, so the surface updates itself even with no
                // listener.
                rtcSurface.onStartRender();
                if (mOnRemoteRenderReadyListener != null) {
                    mOnRemoteRenderReadyListener.onStartRender(rtcSurface);
                }
            }

            @Override
            public void onFrameSizeChanged(EcerRTCSurface rtcSurface, int videoWidth, int videoHeight, int rotationDegree) {
                if (mOnRemoteRenderReadyListener != null) {
                    mOnRemoteRenderReadyListener.onFrameSizeChanged(rtcSurface, videoWidth, videoHeight, rotationDegree);
                }
            }
        };
    }

    private StateMachine.StateMachineListener<JanusBaseState> mStateMachineListener;
    /**
     * Built lazily once and shared by every connector created through createJanusConnector. All
     * state machines therefore send through the same dispatcher and reach the same WebRTCUtils.
     */
    private StateMachine.StateMachineListener<JanusBaseState> getStateMachineListener() {
        if (mStateMachineListener == null) {
            mStateMachineListener = new StateMachine.StateMachineListener<JanusBaseState>() {
                @Override
                public void onStateChanged(int flag, JanusBaseState currentState, String desc) {
                    // A business state change means a connector entered a new state, and that
                    // state's outgoing JSON is sent here.
                    if (StateMachine.STATE_BUSINESS_STATE_CHANGE == flag) {
                        if (currentState != null) {
                            // Fills the session id from the first state that reports one when the
                            // create reply has not set it yet. A non-zero session id is never
                            // overwritten here.
                            if (0L == mSessionId) {
                                //会话id如果未赋值，立刻赋值
                                mSessionId = currentState.sessionId;
                            }

                            // Each cached trickle candidate is sent as its own message, and empty
                            // strings are skipped. The cache is then cleared so the same
                            // candidates are not resent the next time a trickle state is entered.
                            if (currentState instanceof StateTrickle) {
                                final StateTrickle state = ((StateTrickle) currentState);
                                for (String candidate : state.getAllCacheCandidate()) {
                                    if (candidate.length() > 0) {
                                        Message iMsg = new Message();
                                        iMsg.content = candidate;
                                        mMessageDispatcher.send(iMsg);
                                    }
                                }
                                // Clearing happens after all candidates are sent, so a candidate
                                // cached during the loop is dropped without being sent.
                                state.clearCacheCandidate();
                            }

                            // An empty JSON string means the state has nothing to send. Skipping
                            // it also skips the extra room requests below.
                            String json = currentState.getJanusJSON();
                            if (json.length() > 0) {
                                mMessageDispatcher.send(new Message(json));

                                //创建房间要特殊判断下
                                if (currentState instanceof StateCreateAudioRoom) {
                                    // The audio room-creating state can carry up to two more
                                    // requests, an additional room and an audio test room. Each is
                                    // sent after the main request, and only when it is non-empty.
                                    String audioJson = ((StateCreateAudioRoom) currentState).getAdditionalJanus();
                                    if (audioJson != null && audioJson.length() > 0) {
                                        mMessageDispatcher.send(new Message(audioJson));
                                    }

                                    String audioTestRoomJson = ((StateCreateAudioRoom) currentState).getAudioTestRoomJanus();
                                    if (audioTestRoomJson != null && audioTestRoomJson.length() > 0) {
                                        mMessageDispatcher.send(new Message(audioTestRoomJson));
                                    }
                                }
                            }
                        }
                    } else if (StateMachine.STATE_ERROR == flag) {
                        // State machine errors reach the event listener as type "stateMachine"
                        // with the description as payload. The listener is checked again inside
                        // the runnable because shutdown may clear it before the runnable runs.
                        printe("------------------state machine state error, " + desc + "--------------------- " + currentState);
                        if (mJanusEventListener != null) {
                            // Posted through runOnUIThread, so nothing is delivered once the
                            // remote-render listener has been cleared.
                            runOnUIThread(() -> {
                                if (mJanusEventListener != null) {
                                    mJanusEventListener.onJanusEvent("stateMachine", desc);
                                }
                            });
                        }
                    } else if (StateMachine.STATE_SHUTDOWN == flag) {
                        printe("--------------stateMachine shutdown--------- " + currentState);
                    }
                }

                @Override
                public InputParamBean getInputParam(String cmd, JanusBaseState currentState, Object... extras) {
                    // Answers the state machine's requests for input. Cases that start WebRTC work
                    // mark the param ASYNC, and the results come back later through
                    // handleAsyncData. Every other case returns the param as constructed.
                    InputParamBean param = new InputParamBean();
                    switch (cmd) {
                        // extras[0] may be a Boolean flag. Anything else, or no extras, leaves it
                        // false. createOffer receives the flag and its negation, so for example a
                        // missing flag passes false and true.
                        case JanusBaseState.CMD_CREATE_OFFER: {
                            boolean hasSDP = false;
                            if (extras != null && extras.length > 0) {
                                Object object = extras[0];
                                if (object instanceof Boolean) {
                                    hasSDP =  (boolean) object;
                                }
                            }

                            // Publisher side: the callback is created with isSender true, which
                            // selects the publisher branch in onSetSuccess.
                            mWebRTC.createOffer(createWebRTCCallback(currentState.handleId, true, cmd),
                                    hasSDP, !hasSDP);
                            param.paramState = InputParamBean.PARAM_STATE_ASYNC;
                            break;
                        }
                        case JanusBaseState.CMD_SET_REMOTE_SDP: {
                            // Handled only when extras[0] is a SessionDescription. Otherwise the
                            // param is returned unchanged and nothing is started.
                            if (extras != null && extras[0] instanceof SessionDescription) {
                                mWebRTC.setRemoteDescription(createWebRTCCallback(currentState.handleId, true, cmd),
                                        (SessionDescription) extras[0]);
                                param.paramState = InputParamBean.PARAM_STATE_ASYNC;
                            }
                            break;
                        }
                        // Subscriber side: the remote offer in extras[0] builds a receiving peer
                        // connection, and the callback is created with isSender false. The
                        // optional Boolean in extras[1] defaults to false, exactly as in
                        // CMD_CREATE_OFFER.
                        case JanusBaseState.CMD_CREATE_REMOTE_PC: {
                            if (extras != null && extras[0] instanceof SessionDescription) {
                                boolean hasSDP = false;
                                if (extras.length > 1) {
                                    Object object = extras[1];
                                    if (object instanceof Boolean) {
                                        hasSDP =  (boolean) object;
                                    }
                                }

                                mWebRTC.createRemotePC(createWebRTCCallback(currentState.handleId, false, cmd),
                                        (SessionDescription) extras[0], hasSDP, !hasSDP);
                                param.paramState = InputParamBean.PARAM_STATE_ASYNC;
                            }
                            break;
                        }
                        // Resends the JSON of the connector's current state. Nothing happens when
                        // the handle has no connector or the connector has no state.
                        case JanusBaseState.CMD_RESEND_CANDIDATE: {
                            JanusConnector connector = getJanusConnectorByHandleId(currentState.handleId);
                            if (connector != null) {
                                JanusBaseState state = connector.getCurrentState();
                                if (state != null) {
                                    String json = state.getJanusJSON();
                                    if (json.length() > 0) {
                                        mMessageDispatcher.send(new Message(json));
                                    }
                                }
                            }
                            break;
                        }
                        // extras shapes are tried in a fixed order, and the first shape that
                        // matches ends the case. Any array of three or more items that is not a
                        // JSONObject or a "netQuality" pair stops at the third check, even if its
                        // types do not fit. "SDPError" and "tipAudioLoss" are therefore only
                        // recognised with fewer than three extras.
                        case JanusBaseState.CMD_JANUS_EVENT: {
                            if (extras != null) {
                                Object object = extras[0];
                                if (object instanceof JSONObject) {
                                    final JSONObject jsonObject = (JSONObject) object;
                                    // Missing fields fall back to "" for the type and "Error" for
                                    // the reason.
                                    final String type = jsonObject.optString("janus", "");
                                    final String event = jsonObject.optString("reason", "Error");
                                    printe("-----type: " + type + " event: " + event);
                                    if (mJanusEventListener != null) {
                                        runOnUIThread(() -> {
                                            if (mJanusEventListener != null) {
                                                mJanusEventListener.onJanusEvent(type, event);
                                            }
                                        });
                                    }
                                    break;
                                }
                            }

                            // A network quality report needs a String in extras[1], and it is
                            // forwarded with type "netQuality".
                            if (extras != null && "netQuality".equals(extras[0])) {
                                if (extras.length >= 2 && extras[1] instanceof String) {
                                    runOnUIThread(() -> {
                                        if (mJanusEventListener != null) {
                                            mJanusEventListener.onJanusEvent("netQuality", (String) extras[1]);
                                        }
                                    });
                                }
                                break;
                            }

                            // Three values of String, Long and Long become one event whose payload
                            // joins the two numbers. For example ("x", 3L, 7L) is delivered as
                            // onJanusEvent("x", "3_7").
                            if (extras != null && extras.length >= 3) {
                                if (extras[0] instanceof String && extras[1] instanceof Long && extras[2] instanceof Long) {
                                    runOnUIThread(() -> {
                                        if (mJanusEventListener != null) {
                                            mJanusEventListener.onJanusEvent((String) extras[0], extras[1] + "_" + extras[2]);
                                        }
                                    });
                                }
                                break;
                            }

                            // An SDP error is reported to the external IM listener as a disconnect
                            // with duePing false, not as a gateway event.
                            if (extras != null && "SDPError".equals(extras[0])) {
                                runOnUIThread(() -> {
                                    if (mExternalListener != null) {
                                        printe("-----SDP error, exit meet-----");
                                        mExternalListener.onDisconnected(false, "SDP error");
                                    }
                                });
                                break;
                            }

                            // The event type is also used as the payload, because nothing else is
                            // carried.
                            if (extras != null && "tipAudioLoss".equals(extras[0])) {
                                runOnUIThread(() -> {
                                    if (mJanusEventListener != null) {
                                        mJanusEventListener.onJanusEvent((String) extras[0], (String) extras[0]);
                                    }
                                });
                            }

                            break;
                        }
                        // Only logs, then falls through to default, which only breaks.
                        case JanusBaseState.CMD_REATTACH_PLUGIN: {
                            if (extras != null && extras[0] instanceof JanusPublisherBean) {
                                printe("-------not supported------ CMD_REATTACH_PLUGIN");
                            }
                        }
                        default:
                            break;
                    }
                    return param;
                }

                @Override
                public void onOutput(JanusBaseState currentState, HandleDataResultBean data) {

                }
            };
        }

        return mStateMachineListener;
    }

    /**
     * Builds WebRTCUtils with the ICE servers, the surface creator and the frame listener, then
     * installs createRTCConfig as the config provider. The message handler and connection listener
     * are set on the dispatcher before init, so no incoming message or state change can miss them.
     * Connecting is left to start.
     */
    public JanusClient2(Activity activity, long meetId, String janusToken,
                        IEcerMessageHandler handler, RTCUserInfo userInfo) {
        this.mWebRTC = new WebRTCUtils<>(activity, meetId, userInfo, getIceServers(),
                createRTCSurfaceCreator(), createFrameChangeListener());
        // From here on, WebRTCUtils asks createRTCConfig for every configuration it needs.
        this.mWebRTC.setRTCConfigProvider(this::createRTCConfig);
        mMessageDispatcher = handler;
        // Every message from the gateway enters through the handler built here.
        mMessageDispatcher.setMessageHandler(createMessageHandler());
        mMessageDispatcher.setOnStateChangeListener(createIMListener());

        mMessageDispatcher.init(activity.getApplicationContext(), janusToken, 0);
    }

    public void setIMStateListener(IMessageDispatcherStateChangeListener listener) {
        mExternalListener = listener;
    }

    public void setJanusEventListener(JanusClient.JanusEventListener listener) {
        mJanusEventListener = listener;
    }

    /**
     * Stores the room data, then asks the dispatcher to connect. The session is created later, in
     * onConnectSuccess. The stats task starts only if an observer was set before this call.
     */
    public void start(RoomInfoBean roomInfoBean) {
        this.roomInfoBean = roomInfoBean;
        mMessageDispatcher.doConnection();

        // The interval comes from the observer as it is at this moment. A later
        // setPeerConnectStatsObserver does not restart the task.
        if (mPeerConnectStatsObserver != null) {
            startGatherPeerConnectionStatsTask(mPeerConnectStatsObserver.getIntervalMs());
        }
    }

    public void onPause() {
        mWebRTC.onPause();
    }

    public void onResume() {
        mWebRTC.onResume();
    }

    public void shutdown() {
        shutdown(null);
    }

    /**
     * Stops the stats task first. The dispatcher, connectors and WebRTC are shut down only on the
     * first call, inside the connector lock. The lock is released before the waits, caches and
     * listeners are cleared. Clearing the remote-render listener also makes runOnUIThread drop any
     * later posts.
     */
    public void shutdown(String dbInfo) {
        stopGatherPeerConnectionStatsTask();

        synchronized (connectorListLock) {
            if (!hasShutdown) {
                // The debug text goes to the dispatcher's shutdown.
                mMessageDispatcher.shutdown(dbInfo);

                for (final JanusConnector connector : mConnectorList) {
                    connector.shutdown();
                }
                mWebRTC.shutdown();
            }

            // Runs on every call, so the connector list is empty after shutdown even when teardown
            // was skipped.
            mConnectorList.clear();
        }

        // Pending create and attach waits, switch and mute waits, and both publisher caches are
        // dropped, so replies arriving later match nothing.
        clearWaitJanusResult();
        clearWaitResponseCmd();
        clearCachePublishers();
        clearCacheMockPublishers();
        hasShutdown = true;
        subscribeRemoteVideoHandleIdList.clear();

        // Clearing these listeners means later callbacks find null and do nothing.
        mOnSubscribeVideoCompleted = null;
        mJanusSwitchRoomListener = null;
        isJustAudioSwitching = false;
        mAudioTestRoomSwitchListener = null;
        mPeerConnectStatsObserver = null;
        mOnRemoteRenderReadyListener = null;
        mJanusEventListener = null;
    }

    public WebRTCUtils<EcerRTCSurface> getWebRTC() {
        return mWebRTC;
    }

    /**
     * Every connector gets the single shared state-machine listener. The caller adds the connector
     * to the list.
     */
    private  JanusConnector createJanusConnector(long handleId, JanusPublisherBean publisherBean, boolean onlyAudio) {
        final JanusConnector connector = new JanusConnector(handleId, publisherBean, onlyAudio);
        connector.setStateMachineListener(getStateMachineListener());
        return connector;
    }

    /**
     * Returns 0 when no connector matches. 0 is also the unset value of the handle fields in this
     * class.
     */
    public long convert2HandleId(long feedId, boolean onlyAudio) {
        final JanusConnector connector = getJanusConnectorByFeedId(feedId, onlyAudio);
        if (connector != null) {
            return connector.getHandleId();
        }

        return 0;
    }

    /**
     * Returns 0 when no connector has this handle.
     */
    public long convert2FeedId(long handleId) {
        final JanusConnector connector = getJanusConnectorByHandleId(handleId);
        if (connector != null) {
            return connector.getFeedId();
        }

        return 0;
    }

    /**
     * Linear scan under the connector lock, returning the first match or null.
     */
    private JanusConnector getJanusConnectorByHandleId(final long handleId) {
        synchronized (connectorListLock) {
            for (final JanusConnector connector : mConnectorList) {
                if (connector.getHandleId() == handleId) {
                    return connector;
                }
            }
        }

        return null;
    }

    /**
     * Both the feed id and the audio-only flag must match. This keeps a user's audio connector and
     * video connector apart, even though they share a feed id.
     */
    private JanusConnector getJanusConnectorByFeedId(final long feedId, boolean onlyAudio) {
        synchronized (connectorListLock) {
            for (final JanusConnector connector : mConnectorList) {
                if (connector.getFeedId() == feedId && onlyAudio == connector.isOnlyAudio()) {
                    return connector;
                }
            }
        }

        return null;
    }

    /**
     * Broadcast checks in handleCommonCmd run on every message first, whatever they return. The
     * message then goes to the connector whose handle equals the sender. When no connector has
     * that handle, including a sender of 0 from a missing field, every connector receives the
     * message.
     */
    private void handleData(final long handleData, final InputParamBean param) {
        final JSONObject objStream = (JSONObject) param.param;

        //先处理公共消息，再交给对应的connector
        handleCommonCmd(objStream);

        // The connector is looked up after handleCommonCmd, whose posted UI work may remove
        // connectors later.
        final JanusConnector connector = getJanusConnectorByHandleId(handleData);
        if (connector != null) {
            connector.handleData(param);
        } else {
            //没有对应的connector时，交给所有connector处理
            synchronized (connectorListLock) {
                // The fallback delivery happens inside the lock, so connectors cannot be added or
                // removed while they are handling the message.
                for (final JanusConnector _connector: mConnectorList) {
                    _connector.handleData(param);
                }
            }
        }
    }

    /**
     * 处理波及所有connector的消息
     */
    private boolean handleCommonCmd(JSONObject objStream){
        // The two keyword checks search the whole lowercased JSON text. A match can come from any
        // key or value, in any letter case.
        final String jsonString = objStream.toString().toLowerCase();

        // The closed feed id comes from plugindata.data.unpublished. If a surface exists for it,
        // the UI thread disables its video, removes that feed's video connector, and the method
        // returns true. Otherwise only the "webCloseVideo" event is posted, and checking goes on
        // to the branches below.
        if (jsonString.contains("unpublished")) {
            try {
                final JSONObject obj = objStream.optJSONObject("plugindata").optJSONObject("data");
                // optLong gives 0 when the field is absent. In that case a surface exists only if
                // one has feed id 0.
                final long feedId = obj.optLong("unpublished");

                final EcerRTCSurface rtcSurface = mWebRTC.findRTCSurfaceByFeedId(feedId);
                if (rtcSurface != null) {
                    //只删除一个视频
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            printe("-------receive web close video-----");
                            if (mJanusEventListener != null) {
                                mJanusEventListener.onJanusEvent("webCloseVideo", obj.toString());
                            }
                            rtcSurface.setVideoDisable(true);
                            removeJanusConnectorByFeedId(feedId, false);
                        }
                    });
                    // The surface is disabled and the connector removed later on the UI thread.
                    // This true is returned before that happens.
                    return true;
                } else {
                    runOnUIThread(() -> {
                        printe("-------receive web close video . -----");
                        if (mJanusEventListener != null) {
                            mJanusEventListener.onJanusEvent("webCloseVideo", obj.toString());
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A leaving audio bridge participant is ignored, while a leaving video participant loses
        // its video connector. Both cases return true, so the generic plugindata checks below are
        // skipped. A missing plugindata or data throws, is caught, and lets checking continue.
        if (jsonString.contains("leaving")) {
            try {
                if (jsonString.contains("janus.plugin.audiobridge")) {
                    //语音的退出先忽略
                } else {
                    // Audio connectors stay, because removeJanusConnectorByFeedId returns early
                    // for audio.
                    final JSONObject obj = objStream.optJSONObject("plugindata").optJSONObject("data");
                    final long feedId = obj.optLong("leaving");

                    //摧毁这个connector
                    removeJanusConnectorByFeedId(feedId, false);
                }

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Generic classification of plugindata.data by plugin. Messages without plugindata or data
        // return false here.
        try {
            if (!objStream.has("plugindata")) {
                return false;
            }

            final JSONObject objPlugInData = objStream.optJSONObject("plugindata");
            if (!objPlugInData.has("data")) {
                return false;
            }

            final JSONObject obj  = objPlugInData.optJSONObject("data");
            //通知一些谁打开了语音，谁打开了视频
            final String plugin = objPlugInData.optString("plugin", null);

            // -1 when the data has no "id", which skips the per-feed branch.
            final long feedId = obj.optLong("id", -1);
            if ("janus.plugin.videoroom".equals(plugin)) {
                // Join notices are matched case-insensitively and forwarded as "avList". This call
                // runs on the thread that delivered the message, not through runOnUIThread.
                if ("event".equalsIgnoreCase(obj.optString("videoroom")) && obj.has("joining")) {
                    //有人加入房间
                    printe("-------receive video join notify-----");
                    if (mJanusEventListener != null) {
                        mJanusEventListener.onJanusEvent("avList", obj.toString());
                    }
                    return true;
                }

                // A positive feed id marks a per-user video notice. Only notices carrying
                // "video_muted" or "videoMuted" act on a surface; all others are logged and
                // ignored.
                if (feedId > 0) {
                    //视频状态变更
                    printe("-------receive video notify-----" + obj.toString());
                    if (obj.has("video_muted") || obj.has("videoMuted")) {
                        // Worked values: video_muted false with no videoForceMuted gives !(false
                        // || false), which is true, so the video is open. A message with only
                        // "videoMuted" lacks video_muted, whose default of true makes the video
                        // closed.
                        final boolean videoOpened =
                                !(obj.optBoolean("video_muted", true)
                                        || obj.optBoolean("videoForceMuted", false)); //默认不是强制关闭
                        // On the UI thread, the first surface with this feed id has its disabled
                        // state set and its selected mark cleared. A reopened surface that has no
                        // parent view is handed to forJustAddSurfaceView. A closed one is detached
                        // through onRemoteRenderLeaving.
                        runOnUIThread(() -> {
                            if (mJanusEventListener != null) {
                                mJanusEventListener.onJanusEvent("appCloseVideo", obj.toString());
                            }

                            EcerRTCSurface rtcSurface = null;
                            // Surfaces are searched in WebRTCUtils order, and the loop stops at
                            // the first one with the feed id.
                            for (final EcerRTCSurface _rtcSurface : getWebRTC().getSurfaceList()) {
                                if (_rtcSurface.getFeedId() == feedId) {
                                    rtcSurface = _rtcSurface;
                                    _rtcSurface.setVideoDisable(!videoOpened);
                                    //仅显示音频为true，否则为false
                                    if (_rtcSurface instanceof EcerRTCSurface2) {
                                        ((EcerRTCSurface2) _rtcSurface).setSelectedMark(false);
                                    }

                                    break;
                                }
                            }

                            //重新加载一下
                            if (rtcSurface != null) {
                                if (videoOpened) {
                                    //实体恢复
                                    printe("--------ready for add surface view-------- " + rtcSurface.getFeedId());
                                    // Only a surface with no parent is re-added, so a surface that
                                    // is already in the layout is left where it is.
                                    if (mOnSubscribeVideoCompleted != null&& rtcSurface.getParent() == null) {
                                        mOnSubscribeVideoCompleted.forJustAddSurfaceView(rtcSurface);
                                    }
                                } else {
                                    //实体销毁
                                    detachRTCSurface(rtcSurface);
                                }
                            }

                        });
                        return false;
                    }

                    printe("-----ignore video janus event-----");
                    return false;
                }

                // A publisher list change is forwarded as "avList". The same message also reaches
                // extractRoomInfo and the connectors in handleMessage.
                if (obj.has("publishers")) {
                    //有人打开了摄像头
                    printe("-------receive video list notify-----");
                    if (mJanusEventListener != null) {
                        mJanusEventListener.onJanusEvent("avList", obj.toString());
                    }
                    return true;
                }

                // A moderator camera change is recognised only when all four keys are present and
                // videoroom equals "event" exactly, with case mattering here. It is forwarded as
                // "otherVideoCase".
                if ("event".equals(obj.optString("videoroom", null))) {
                    if (obj.has("configured")
                            && obj.has("videoPermitted")
                            && obj.has("videoForceMuted")
                            && obj.has("videoHasDevice")) {
                        //运维控制的开关摄像头
                        printe("-------receive videoroom event notify-----");
                        if (mJanusEventListener != null) {
                            mJanusEventListener.onJanusEvent("otherVideoCase", obj.toString());
                        }
                        return true;
                    }
                }

                printe("-------ignore some video notify -----" + obj.toString());
            } else if ("janus.plugin.audiobridge".equals(plugin)) {
                //语音有人加入房间或退出房间
                printe("-------receive audio notify-----");
                // Every audio bridge payload that reaches this point is forwarded as
                // "avStateNotify", with no check of its content.
                if (mJanusEventListener != null) {
                    mJanusEventListener.onJanusEvent("avStateNotify", obj.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * On the main looper the leaving callback runs at once. From any other thread it is posted,
     * and the listener is checked again when the post runs. A null surface does nothing.
     */
    private void detachRTCSurface(EcerRTCSurface rtcSurface) {
        if (rtcSurface != null) {
            printe("------aaa-----detachRTCSurface: " + rtcSurface.getFeedId());
            // Looper identity tells whether the current thread is the main thread.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                if (mOnRemoteRenderReadyListener != null) {
                    mOnRemoteRenderReadyListener.onRemoteRenderLeaving(rtcSurface);
                }
            } else {
                final EcerRTCSurface finalRtcSurface = rtcSurface;
                runOnUIThread(() -> {
                    if (mOnRemoteRenderReadyListener != null) {
                        mOnRemoteRenderReadyListener.onRemoteRenderLeaving(finalRtcSurface);
                    }
                });
            }
        }
    }

    /**
     * Audio connectors are never removed here: a match that is audio-only returns before any
     * teardown. For video, the surface is looked up first. Then the connector is shut down and
     * unlisted, its handle is dropped from the subscriber list, its peer connection is removed,
     * and last the surface is detached. A feed with no matching connector does nothing.
     */
    public void removeJanusConnectorByFeedId(final long feedId, boolean onlyAudio) {
        final JanusConnector connector = getJanusConnectorByFeedId(feedId, onlyAudio);
        if (connector != null) {
            //音频不需要销毁releaseRTCSurface
            if (connector.isOnlyAudio()) {
                return;
            }

            // Looked up before the peer connection is removed, and passed to detachRTCSurface at
            // the end.
            final EcerRTCSurface removeSurface = mWebRTC.findRTCSurfaceByFeedId(feedId);
            connector.shutdown();
            synchronized (connectorListLock) {
                mConnectorList.remove(connector);
            }
            final long handleId = connector.getHandleId();
            // Removes every occurrence of the handle. iterator.next() unboxes to long, so values
            // are compared, not object references.
            synchronized (subscribeRemoteVideoHandleIdList) {
                Iterator<Long> iterator = subscribeRemoteVideoHandleIdList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next() == handleId) {
                        iterator.remove();
                    }
                }
            }

            // Uses both the feed id and the removed connector's handle to find the peer
            // connection.
            mWebRTC.removePeerConnection(feedId, connector.getHandleId());

            detachRTCSurface(removeSurface);
        }
    }

    /**
     * Delivers a WebRTC callback result to its connector. The result is dropped if the connector
     * has been removed while the WebRTC work was running.
     */
    private void handleAsyncData(final long handleId, final InputParamBean param) {
        final JanusConnector connector = getJanusConnectorByHandleId(handleId);
        if (connector != null) {
            connector.handleAsyncData(param);
        }
    }

    private void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * Posting goes through the remote-render listener's runOnMainThread. With no listener the
     * runnable is silently dropped, including listener calls and cache writes such as
     * cacheRemotePublishers.
     */
    private void runOnUIThread(Runnable runnable, int delayTimeMs) {
        JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface> listener = mOnRemoteRenderReadyListener;

        if (listener != null) {
            listener.runOnMainThread(runnable, delayTimeMs);
        }
    }

    private void retry() {
        printi("--- need retry ---");
    }

    /**
     * Each message is parsed, then offered in turn to preHandle, the session check,
     * handleObserverChangedEvent and handleJanusCmd; the first that consumes it ends processing.
     * Messages that are left go through publisher extraction and then handleData. Any exception,
     * such as content that is not JSON, is logged and the message is dropped.
     */
    private IMessageHandler createMessageHandler() {
        return new IMessageHandler() {
            @Override
            public void handleMessage(Message iMsg) {
                try {
                    JSONObject content = new JSONObject(iMsg.content);
                    printi("---janus RECEIVE: " + iMsg.content);

                    // Create and attach replies are consumed here, before the session check,
                    // because the create reply is what sets the session id.
                    if (preHandle(content)) {
                        return;
                    }

                    // Until the create reply has set the session id, every other message is logged
                    // and discarded.
                    if (0 == mSessionId) {
                        retry();
                        return;
                    }

                    //处理一些独立的广播消息
                    if (handleObserverChangedEvent(content)) {
                        return;
                    }

                    //处理一些独立的广播消息
                    if (handleJanusCmd(content)) {
                        return;
                    }

                    // Any "event" message may carry a publisher list, and this parses it from
                    // plugindata.data.
                    final JanusRoomBean janusRoomBean = extractRoomInfo(content);
                    if (janusRoomBean != null) {
                        final List<JanusPublisherBean> publishers = janusRoomBean.publishers;
                        if (publishers != null) {
                            try {
                                //去掉web端无视频的发布人
                                if (publishers.size() > 0) {
                                    Iterator<JanusPublisherBean> iterator = publishers.iterator();
                                    JanusPublisherBean publisherBean;

                                    while (iterator.hasNext()) {
                                        publisherBean = iterator.next();
                                        // Publishers marked isNoVideoFromWeb are removed from the
                                        // list in place, before anything attaches to them.
                                        if (publisherBean.isNoVideoFromWeb()) {
                                            printe("-----remove NoVideoFromWeb janusPublisher-------");
                                            iterator.remove();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // With local media ready the publishers are attached at once. Otherwise
                        // the whole list is cached on the UI thread for setLocalReady to attach
                        // later.
                        if (publishers != null && publishers.size() > 0) {
                            if (isLocalMediaReady()) {
                                onDetectedRemotePublisherInfo(publishers);
                            } else {
                                runOnUIThread(() -> {
                                    printe("----------janus cache all REMOTE media----------" + publishers.size());
                                    // A later list overwrites an earlier one that has not been
                                    // attached yet.
                                    cacheRemotePublishers = publishers;
                                });
                            }
                        }
                    }

                    // After any publisher handling, the same message still goes on to the
                    // connectors with state OK.
                    final InputParamBean param = new InputParamBean();
                    param.param = content;
                    param.paramState = InputParamBean.PARAM_STATE_OK;

                    // optLong gives 0 when "sender" is absent. handleData then delivers the
                    // message to every connector.
                    final long sender = content.optLong("sender");
                    //invoke
                    handleData(sender, param);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sets the flag first, so lists arriving from now on are attached directly. It then attaches
     * whatever was cached and clears the cache. The cache is written on the UI thread, so a list
     * still waiting to be posted arrives after this call and finds the flag already set.
     */
    public void setLocalReady() {
        printe("----------janus LOCAL media ready----------");
        // Written under the same class lock that isLocalMediaReady reads.
        setLocalMediaReady();
        onDetectedRemotePublisherInfo(cacheRemotePublishers);
        clearCachePublishers();
    }

    private void setLocalMediaReady() {
        synchronized (JanusClient2.class) {
            isLocalReady = true;
        }
    }

    private boolean isLocalMediaReady() {
        synchronized (JanusClient2.class) {
            return isLocalReady;
        }
    }

    /**
     * Empties the cached list object itself, not just the field, before dropping the reference.
     */
    private void clearCachePublishers() {
        if (cacheRemotePublishers != null) {
            cacheRemotePublishers.clear();
        }
        cacheRemotePublishers = null;
    }

    /**
     * Runs after each remote render. It marks remote media ready, replays any queued publishers
     * through onDetectedRemoteVideo, and empties the queue.
     */
    private void setRemoteMediaReady() {
        printe("----------janus REMOTE media ready----------");
        setRemoteMediaReadyInternal();

        // The size check skips the loop for an empty queue. The clear below runs either way.
        if (cacheRemoteMockPublishers.size() > 0) {
            for (final JanusPublisherBean publisher : cacheRemoteMockPublishers) {
                onDetectedRemoteVideo(publisher);
            }
        }

        clearCacheMockPublishers();
    }

    /**
     * Uses the EcerRTCSurface2 class as its lock, not the one used for isLocalReady.
     */
    private void setRemoteMediaReadyInternal() {
        synchronized (EcerRTCSurface2.class) {
            isRemoteMediaReady = true;
        }
    }

    private boolean isRemoteMockMediaReady() {
        synchronized (EcerRTCSurface2.class) {
            return isRemoteMediaReady;
        }
    }

    private void clearCacheMockPublishers() {
        cacheRemoteMockPublishers.clear();
    }

    /**
     * Null is ignored. A publisher whose feed id is already queued is ignored too, so the first
     * one queued for a feed is kept.
     */
    private void addRemoteMockPublisher(JanusPublisherBean publisher) {
        if (publisher == null) {
            return;
        }

        printe("----------janus cache REMOTE media----------" + publisher.nickName);
        // Matching is by feed id only, so a newer object for the same feed does not replace the
        // queued one.
        for (final JanusPublisherBean cacheRemoteMockPublisher : cacheRemoteMockPublishers) {
            if (cacheRemoteMockPublisher.feedId == publisher.feedId) {
                return;
            }
        }

        cacheRemoteMockPublishers.add(publisher);
    }

    /**
     * Null or empty lists do nothing. Each publisher has the current room and meet ids written
     * onto it before it is attached.
     */
    private void onDetectedRemotePublisherInfo(List<JanusPublisherBean> publishers) {
        if (publishers == null || publishers.size() <= 0) {
            return;
        }

        for (final JanusPublisherBean publisher : publishers) {
            // The ids are written onto the caller's publisher objects, not onto copies.
            publisher.roomId = roomInfoBean.roomId;
            publisher.meetId = roomInfoBean.meetId;
            onDetectedRemoteVideo(publisher);
        }
    }

    /**
     * Marks this feed as current. When several publishers are processed in a row, the last one
     * wins. The subscribe listener hears of it only when the publisher has valid video, and then a
     * subscriber attach is sent.
     */
    private void onDetectedRemoteVideo(JanusPublisherBean publisher) {
        currentShowRemoteVideoFeedId = publisher.feedId;

        // hasValidVideo decides whether the listener hears of this feed. The attach below is sent
        // regardless.
        if (mOnSubscribeVideoCompleted != null && publisher.hasValidVideo()) {
            mOnSubscribeVideoCompleted.onFirstSubscribe(publisher.feedId);
        }

        // isPublisher false makes the attach reply land in the subscriber branch of preHandle.
        attachVideoPlugin(false, publisher);
    }

    /**
     * Requires the remote-render listener, and otherwise returns at once. It replaces this feed's
     * video connector, builds a surface for the feed, then either uses that surface or moves the
     * feed onto the real surface if the real one is idle. Readiness is reported at the end.
     */
    private void subscribeRemoteSurface(JanusPublisherBean publisher) {
        if (null == mOnRemoteRenderReadyListener) {
            return;
        }

        // Any existing video connector for this feed is torn down first, so the list holds at most
        // the new one.
        removeJanusConnectorByFeedId(publisher.feedId, false);
        // The feed id is passed in the handle-id position, so this connector's handle id equals
        // the feed id.
        JanusConnector connector = createJanusConnector(
                publisher.feedId, publisher, false
        );
        synchronized (connectorListLock) {
            mConnectorList.add(connector);
        }

        final RTCUserInfo userInfo = new RTCUserInfo();
        userInfo.nickname = publisher.nickName;

        // The surface is keyed by the connector's feed id, which comes from the publisher bean.
        final long feedId = connector.getFeedId();
        EcerRTCSurface rtcSurface = mWebRTC.createRtcSurface(feedId, userInfo);

        printe("-------janus currentSubscribe: " + currentShowRemoteVideoFeedId  + "  feedId: " + feedId);
        // Adopts this feed as current when none is set. Values of 0 and -1 count as none.
        if (currentShowRemoteVideoFeedId <= 0) {
            currentShowRemoteVideoFeedId = feedId;
        }

        if (rtcSurface instanceof  EcerRTCSurface2) {
            ((EcerRTCSurface2) rtcSurface).ignoreCoverLastFrame();

            // On a real surface, only a feed other than the current one is shown as connecting.
            // subscribeVideo runs only when the publisher has valid video.
            if (((EcerRTCSurface2) rtcSurface).isRealSurface()) {
                if (currentShowRemoteVideoFeedId != feedId) {
                    rtcSurface.setConnecting();
                }

                //只有在有视频时，才对他进行订阅
                if (publisher.hasValidVideo()) {
                    subscribeVideo(publisher.roomId, publisher.feedId);
                }
            } else {
                // On a placeholder surface, the feed moves onto the real surface only if one
                // exists and is idle. The placeholder then takes the real surface's former
                // identity. Otherwise the placeholder is left with no track and is hidden.
                final EcerRTCSurface2 desRtcSurface = findRealEcerRTCSurface();
                if (desRtcSurface != null && desRtcSurface.isIdle()) {
                    //交换数据
                    swapUserInfo(desRtcSurface, rtcSurface);

                    //直接将屏幕打开
                    desRtcSurface.setVideoDisable(false);

                    if (currentShowRemoteVideoFeedId != feedId) {
                        desRtcSurface.setConnecting();
                    }

                    //只有在有视频时，才对他进行订阅
                    if (publisher.hasValidVideo()) {
                        subscribeVideo(publisher.roomId, publisher.feedId);
                    }

                    //将分离出状态的surface更新一下
                    rtcSurface = desRtcSurface;
                } else {
                    // With no idle real surface, the placeholder keeps its feed but shows nothing.
                    rtcSurface.setVideoTrack(null);
                    ((EcerRTCSurface2) rtcSurface).setSurfaceShow(false); //默认不展示
                }
            }

            // Publishers with valid video are reported as ready. Those without video ask the
            // subscribe listener to hold the surface instead, which can be the real surface after
            // a swap.
            if (publisher.hasValidVideo()) {
                mOnRemoteRenderReadyListener.onRemoteRenderReady(rtcSurface);
            } else if (mOnSubscribeVideoCompleted != null && rtcSurface instanceof  EcerRTCSurface2) {
                mOnSubscribeVideoCompleted.forJustHoldRealLargeSurface((EcerRTCSurface2) rtcSurface);
            }
        }
    }

    /**
     * Returns the first real surface in WebRTCUtils order, or null if there is none.
     */
    public EcerRTCSurface2 findRealEcerRTCSurface() {
        for (EcerRTCSurface rtcSurface : mWebRTC.getSurfaceList()) {
            if (rtcSurface instanceof EcerRTCSurface2){
                if (((EcerRTCSurface2) rtcSurface).isRealSurface()) {
                    return (EcerRTCSurface2) rtcSurface;
                }
            }
        }

        return null;
    }

    /**
     * Both views must be EcerRTCSurface2 and different objects; otherwise nothing changes. The
     * user info and feed id are exchanged. For example, dest with feed 10 and user A, and src with
     * feed 20 and user B, end as dest 20/B and src 10/A.
     */
    private void swapUserInfo(View dest, View src) {
        if (dest instanceof EcerRTCSurface2 && src instanceof EcerRTCSurface2) {
            if (dest != src) {
                EcerRTCSurface2 desRtcSurface = (EcerRTCSurface2) dest;
                EcerRTCSurface2 srcRtcSurface = (EcerRTCSurface2) src;
                //立即更新连接状态，防止setFeedId() setUserInfo() 动画闪烁
                desRtcSurface.setConnected();
                srcRtcSurface.setConnected();

                //反转位置
                long srcFeedId = srcRtcSurface.getFeedId();
                // The destination's old user info is saved before it is overwritten, then given to
                // the source.
                RTCUserInfo srcRtcUserInfo = desRtcSurface.getUserInfo();

                desRtcSurface.setRTCUserInfo(srcRtcSurface.getUserInfo());
                long desFeedId = desRtcSurface.getFeedId();
                desRtcSurface.setFeedId(srcFeedId);

                srcRtcSurface.setRTCUserInfo(srcRtcUserInfo);
                srcRtcSurface.setFeedId(desFeedId);
            }
        }
    }

    /**
     * Besides receiving render callbacks, this listener is the only path runOnUIThread uses.
     */
    private JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface> mOnRemoteRenderReadyListener;

    /**
     * Does not contact the gateway, and roomId is not read. It reports success with "ok" for the
     * feed to the subscribe listener at once.
     */
    public void subscribeVideo(long roomId, long feedId) {
        if (mOnSubscribeVideoCompleted != null) {
            mOnSubscribeVideoCompleted.onCompleted(true, feedId, "ok");
        }
    }

    public void setOnRemoteRenderReadyListener(JanusClient.OnRemoteRenderReadyListener<EcerRTCSurface> remoteRenderReadyListener) {
        this.mOnRemoteRenderReadyListener = remoteRenderReadyListener;
    }

    /**
     * Only messages with a non-empty transaction are examined. Every pending entry with that
     * transaction is processed, because the loop goes on after a match. Returns true if any entry
     * matched, so unmatched messages, including acks for other requests, continue down the chain.
     */
    private boolean preHandle(JSONObject obj) {
        final String transaction = obj.optString("transaction", "");
        // A missing transaction becomes "" here and returns false, so messages without a
        // transaction are never consumed.
        if (transaction.length() <= 0) {
            return false;
        }

        synchronized (waitJanusResult) {
            final Iterator<WaitJanusResult> iterator = waitJanusResult.iterator();
            WaitJanusResult waitResult;
            long handleId;
            boolean hasHandled = false;

            // The iterator's own remove is used, which is what allows entries to be dropped while
            // iterating.
            while (iterator.hasNext()) {
                waitResult = iterator.next();
                if (waitResult.transaction.equals(transaction)) {
                    // The create reply carries the session id in data.id. Ping-pong starts on that
                    // session, then the audio attach and the local video publisher attach are
                    // sent, both built from roomInfoBean.
                    if ("create".equals(waitResult.cmd)) {
                        JSONObject dataObj = obj.optJSONObject("data");
                        // A missing data object would throw here. handleMessage catches that and
                        // drops the message.
                        mSessionId = dataObj.optLong("id");
                        mMessageDispatcher.startPingPong(mSessionId);

                        //建立了会话进行附加视频数据流
                        final JanusPublisherBean publisherBean = new JanusPublisherBean();
                        publisherBean.feedId = roomInfoBean.userId;
                        publisherBean.roomId = roomInfoBean.roomId;
                        publisherBean.meetId = roomInfoBean.meetId;
                        publisherBean.nickName = roomInfoBean.display;

                        // The create entry is removed before the attaches are sent. Their own wait
                        // entries are added under the same lock, which this thread already holds.
                        iterator.remove();
                        // The audio attach goes first, then the video publisher attach. Each is
                        // matched later by its own transaction.
                        attachAudioPlugin(publisherBean);
                        attachVideoPlugin(true, publisherBean);
                        hasHandled = true;
                    } else if ("attach".equals(waitResult.cmd)) {
                        JSONObject dataObj = obj.optJSONObject("data");
                        handleId = dataObj.optLong("id");

                        // For a subscriber attach, the handle becomes the latest subscriber handle
                        // and joins the subscriber list if it is not already there.
                        if (!waitResult.isPublisher) {
                            subscribeRemoteVideoHandleId = handleId;

                            // Nested lock on the subscriber list while the wait-list lock is held.
                            synchronized (subscribeRemoteVideoHandleIdList) {
                                boolean duplicateHandleId = false;

                                for (final long iHandleId : subscribeRemoteVideoHandleIdList) {
                                    if (iHandleId == handleId) {
                                        duplicateHandleId = true;
                                        break;
                                    }
                                }

                                if (!duplicateHandleId) {
                                    subscribeRemoteVideoHandleIdList.add(handleId);
                                }
                            }
                        } else {
                            // A publisher attach records the local video handle used by
                            // sendModifyName.
                            publishLocalVideoHandleId = handleId;
                        }

                        // Builds the connector and its first state from the pending entry's feed
                        // id and publisher bean.
                        addNewVideoStream(handleId, waitResult);
                        iterator.remove();
                        hasHandled = true;
                    } else if ("attachAudio".equals(waitResult.cmd)) {
                        // The audio bridge handle is stored for the audio moderation senders
                        // before its connector is built.
                        JSONObject dataObj = obj.optJSONObject("data");
                        handleId = dataObj.optLong("id");
                        audioHandleId = handleId;

                        addNewAudioStream(handleId, waitResult);

                        iterator.remove();
                        hasHandled = true;
                    }
                }
            }

            return hasHandled;
        }
    }

    /**
     * Sends a bare "message" request on the given handle with a random 12-character transaction
     * and no body. No reply is awaited.
     */
    private void kickSelf(long handleId) {
        JSONObject object = new JSONObject();

        try {
            object.put("janus", "message");
            object.put("session_id", mSessionId);
            object.put("handle_id", handleId);
            object.put("transaction", RandomUtils.randomString(12));
            mMessageDispatcher.send(new Message(object.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addNewAudioStream(long handleId, WaitJanusResult waitResult) {
        addNewStream(handleId, waitResult, true);
    }

    private void addNewVideoStream(long handleId, WaitJanusResult waitResult) {
        addNewStream(handleId, waitResult, false);
    }

    /**
     * Replaces any video connector for the feed (audio connectors are left in place), adds the new
     * connector, and gives it a first state. The first state is set without emitting an event.
     * Example: after create, the audio attach gets StateCreateAudioRoom and the publisher attach
     * gets StateCreateRoom; later subscriber attaches get StateJoin(false, ...).
     */
    private void addNewStream(long handleId, WaitJanusResult waitResult, boolean onlyAudio) {
        printe("--------createJanusConnector addNewStream()---------");
        // For audio, removeJanusConnectorByFeedId returns early, so an earlier audio connector for
        // this feed is not removed.
        removeJanusConnectorByFeedId(waitResult.feedId, onlyAudio);
        final JanusConnector connector = createJanusConnector(
                handleId, waitResult.publisherBean, onlyAudio);

        synchronized (connectorListLock) {
            mConnectorList.add(connector);
        }

        // Null means this kind of room was already created by an earlier handle, so the handle
        // joins instead.
        JanusBaseState firstState = createRoom(handleId, onlyAudio);
        if (firstState == null) {
            //其他人进入
            if (onlyAudio) {
                // The join state is built with the local user id and the publisher it is for.
                firstState = new StateJoinAudio(roomInfoBean.userId, waitResult.publisherBean);
            } else {
                firstState = new StateJoin(waitResult.isPublisher, roomInfoBean.userId, waitResult.publisherBean);
            }
        }

        // The ids are copied onto whichever state was chosen, so the room-creating state gets them
        // a second time.
        firstState.sessionId = mSessionId;
        firstState.handleId = handleId;
        firstState.feedId = waitResult.feedId;
        //第一个状态是合理的，不应该发出事件进行处理
        connector.setCurrentState(firstState);
    }

    /**
     * @param content json
     * @return null表示不是event消息或解析失败，否则，是一个对象
     */
    private JanusRoomBean extractRoomInfo(final JSONObject content) {
        // Only messages whose "janus" is "event" are parsed. plugindata.data is read as text and
        // deserialised with Gson into JanusRoomBean. Any failure is logged and gives null.
        try {
            final String jsonEventType = "event";

            String myStringEventType = content.optString("janus");
            // Non-event messages return null without touching plugindata.
            if (jsonEventType.equals(myStringEventType)) {
                final String dataField = "data";
                JSONObject dataObject = content.optJSONObject("plugindata");
                // optString turns the data object back into JSON text for Gson.
                String myStringData = dataObject.optString(dataField);
                return new Gson().fromJson(myStringData, JanusRoomBean.class);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the create request for the meeting and registers its wait entry before sending. The
     * publisher bean stored with the entry describes the local user, and the entry's feedId slot
     * receives the room id, which the create branch of preHandle does not read.
     */
    private void createSession() {
        final StateCreate state = new StateCreate();
        state.meetId = roomInfoBean.meetId;

        String json = state.getJanusJSON();

        // This bean travels with the wait entry. The create branch of preHandle builds its own
        // beans from roomInfoBean.
        final JanusPublisherBean publisherBean = new JanusPublisherBean();
        publisherBean.feedId = roomInfoBean.userId;
        publisherBean.nickName = roomInfoBean.display;
        publisherBean.meetId = roomInfoBean.meetId;
        // The reply is matched by transaction in preHandle, which compares this cmd with "create".
        // Registered before sending, so a quick reply finds it.
        addWaitJanusResult(new WaitJanusResult(state.stateName, false,
                state.transaction, roomInfoBean.roomId, publisherBean));
        mMessageDispatcher.send(new Message(json));
    }

    private void clearWaitJanusResult() {
        synchronized (waitJanusResult) {
            this.waitJanusResult.clear();
        }
    }

    private void addWaitJanusResult(WaitJanusResult waitJanusResult) {
        synchronized (this.waitJanusResult) {
            this.waitJanusResult.add(waitJanusResult);
        }
    }

    /**
     * Returns null once a room-creating state of the requested kind has been built. The audio room
     * uses the room id, plus the optional extra rooms from otherInfo and otherInfo2, each only
     * when it is a Long. The video room uses the meet id, with member limit, bitrate and codec.
     */
    private JanusBaseState createRoom(long handleId, boolean isAudio) {
        if (hasSendCreateAudio && isAudio) {
            return null;
        }

        if (hasSendCreateVideo && !isAudio) {
            return null;
        }

        // The publisher bean describes the local user, whichever kind of room is created.
        final JanusPublisherBean publisherBean = new JanusPublisherBean();
        publisherBean.feedId = roomInfoBean.userId;
        publisherBean.roomId = roomInfoBean.roomId;
        publisherBean.meetId = roomInfoBean.meetId;
        publisherBean.nickName = roomInfoBean.display;

        if (isAudio) {
            // The flag is set as the state is built, not when the gateway confirms, so a failed
            // creation is not retried here.
            hasSendCreateAudio = true;

            StateCreateAudioRoom state = new StateCreateAudioRoom(
                    roomInfoBean.userId, publisherBean
            );
            state.sessionId = mSessionId;
            state.handleId = handleId;
            state.feedId = roomInfoBean.userId;
            // The cast keeps only the low 32 bits. For example 4294967297L becomes 1.
            state.createRoomId = (int) roomInfoBean.roomId;
            // Any other type, including null or Integer, leaves the extra room id unset.
            if (roomInfoBean.otherInfo instanceof Long) {
                state.createAnotherRoomId = (int) ((long)roomInfoBean.otherInfo);
            }
            if (roomInfoBean.otherInfo2 instanceof Long) {
                state.createAudioTestRoomId = (int) ((long)roomInfoBean.otherInfo2);
            }

            return state;
        } else {
            hasSendCreateVideo = true;

            StateCreateRoom state = new StateCreateRoom(
                    roomInfoBean.userId, publisherBean
            );
            state.sessionId = mSessionId;
            state.handleId = handleId;
            state.feedId = roomInfoBean.userId;
            // The video room is created under the meet id, while the audio room uses the room id.
            state.createRoomId = (int) roomInfoBean.meetId;
            state.memberLimit = roomInfoBean.memberLimit;
            state.bitrate = roomInfoBean.bitrate;
            state.codec = roomInfoBean.codec;

            return state;
        }
    }

    /**
     * The audio attach is registered with isPublisher true.
     */
    private void attachAudioPlugin(JanusPublisherBean publisherBean) {
        final StateAttachAudio state = new StateAttachAudio(roomInfoBean.userId, roomInfoBean.meetId, publisherBean);
        attachPlugin(true, publisherBean, state);
    }

    /**
     * isPublisher selects the publisher or subscriber branch when the attach reply arrives.
     */
    private void attachVideoPlugin(boolean isPublisher, JanusPublisherBean publisherBean) {
        final StateAttach state = new StateAttach(isPublisher, roomInfoBean.userId, roomInfoBean.meetId, publisherBean);
        attachPlugin(isPublisher, publisherBean, state);
    }

    /**
     * The session id and feed id are written onto the state before its JSON is built, so both
     * appear in the request.
     */
    private void attachPlugin(boolean isPublisher, JanusPublisherBean publisherBean, JanusBaseState state) {
        state.sessionId = mSessionId;
        state.feedId = publisherBean.feedId;
        String result = state.getJanusJSON();

        // Audio attaches are registered as "attachAudio", so preHandle can tell them apart from
        // video "attach" replies. preHandle acts only on create, attach and attachAudio.
        // Registered before sending, so a quick reply finds it.
        String cmd = state instanceof StateAttachAudio ? "attachAudio" : state.stateName;
        addWaitJanusResult(new WaitJanusResult(cmd, isPublisher,
                state.transaction, publisherBean.feedId, publisherBean));
        mMessageDispatcher.send(new Message(result));
    }

    /**
     * Written on the UI thread by recordJanusConfigJson and read by resendConfigForH5.
     */
    private JSONObject janusConfigJson;

    /**
     * Null or empty text is ignored. Text that is not valid JSON is logged and leaves the previous
     * value.
     */
    private void recordJanusConfigJson(String json) {
        if (json != null && json.length() > 0) {
            runOnUIThread(() -> {
                try {
                    janusConfigJson = new JSONObject(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Changes the stored object in place by setting body.video and a fresh 12-character
     * transaction, then sends the whole object again. Nothing is sent when no configuration was
     * recorded. A missing "body" throws, and the exception is caught and logged.
     */
    public void resendConfigForH5(boolean needVideo) {
        if (janusConfigJson != null) {
            try {
                //再次传一个特定信息给janus
                janusConfigJson.optJSONObject("body").put("video", needVideo);
                // A new transaction is needed so this request is not confused with the earlier
                // one.
                janusConfigJson.put("transaction", RandomUtils.randomString(12));
                mMessageDispatcher.send(new Message(janusConfigJson.toString()));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 通知janus，视频状态发生变化，此方法过后，所有其他人看到本人的开关直播视频的横条就会立即更新
     * @param updateToLeft true开启，false关闭
     * @param isForceMute 是否是强制关闭
     */
    public void sendVideoMuteState(long userId, boolean updateToLeft, boolean isForceMute) {
        // Sent on the local user's video connector, using the meet id as the room, with the base
        // values taken from that connector's current state.
        final NotifyJanusVideoMute state = new NotifyJanusVideoMute(roomInfoBean.meetId, userId, updateToLeft, isForceMute);
        // The local feed's video connector, not its audio one.
        final JanusConnector connector = getJanusConnectorByFeedId(roomInfoBean.userId, false);

        if (connector == null) {
            printe("-------janus send video mute notify error------");
            return;
        }

        final JanusBaseState currentState = connector.getCurrentState();
        // Copies the session, handle and other base fields from the connector's current state.
        state.setBaseValue(currentState);

        String result = state.getJanusJSON();
        mMessageDispatcher.send(new Message(result));

        // Registered after sending. handleJanusCmd logs and clears it when its reply or a timeout
        // is seen, and clearSwitchRoomWaitCmd also drops it.
        notifyVideoMute = new WaitResponseCmd(CMD_NOTIFY_VIDEO_MUTE, state.transaction);
        printe("-------janus send video mute notify------muted: " + !updateToLeft);
    }

    public void setSwitchCameraScreenListener(WebRTCUtils.SwitchCameraScreenListener listener) {
        mWebRTC.setSwitchCameraScreenListener(listener);
    }

    public void stopScreenShare() {
        mWebRTC.stopScreenShare();
    }

    public void switch2CameraCapture() {
        mWebRTC.switch2CameraCapture();
    }

    public void switch2ScreenCapture(Intent permissionIntent, MediaProjection.Callback callback) {
        mWebRTC.switch2ScreenCapture(permissionIntent, callback);
    }

    /**
     * Callbacks for feed subscription and surface placement. Only this class calls them, on the
     * paths noted at each call site.
     */
    public interface OnSubscribeVideoCompleted {
        void onCompleted(boolean isChanged, long targetFeekId, String error);
        void onFirstSubscribe(long targetFeedId);
        void forJustAddSurfaceView(EcerRTCSurface rtcSurface);
        void forJustHoldRealLargeSurface(EcerRTCSurface2 rtcSurface);
        void onRemoteCreateCompleted();
    }

    /**
     * Cleared by shutdown.
     */
    private OnSubscribeVideoCompleted mOnSubscribeVideoCompleted;

    public void setOnSubscribeVideoCompleted(OnSubscribeVideoCompleted subscribeVideoCompleted) {
        this.mOnSubscribeVideoCompleted = subscribeVideoCompleted;
    }

    /**
     * Receives one success or failure result per switchRoom call, from sendSwitchJanus failures,
     * replies or timeouts.
     */
    private JanusSwitchRoomListener mJanusSwitchRoomListener;

    public void setJanusSwitchRoomListener(JanusSwitchRoomListener janusSwitchRoomListener) {
        this.mJanusSwitchRoomListener = janusSwitchRoomListener;
    }

    /**
     * Ignored while both switch waits are pending. The audio switch goes first, on the local audio
     * connector, then the video switch on the local video connector. If either cannot be sent, the
     * waits are cleared and failure is reported. On success the target room is recorded and the
     * current feed is set to -1.
     */
    public void switchRoom(long roomId, boolean muteOwnerAudio) {
        // True only while both waits exist, so a pending audio-only test switch does not block
        // this call.
        if (isRoomSwitching()) {
            printe("------janus Last room switch uncompleted, ignore-------");
            return;
        }

        final long myFeedId =  roomInfoBean.userId;
        final ChangeRoomJanusInfo info = new ChangeRoomJanusInfo(
                roomId, myFeedId, roomInfoBean.display, muteOwnerAudio
        );

        // Fails when the local audio connector or its current state is missing.
        if (!sendSwitchJanus(info, myFeedId, true)) {
            //切换语音失败，直接切换结束，不发送视频命令
            clearSwitchRoomWaitCmd();
            if (mJanusSwitchRoomListener != null) {
                mJanusSwitchRoomListener.onSwitchCompleted(false, "send switch audio error, skip video");
            }

            return;
        }

        // At this point the audio request has already been sent, and clearing the waits drops its
        // tracking.
        if (!sendSwitchJanus(info, myFeedId, false)) {
            clearSwitchRoomWaitCmd();
            if (mJanusSwitchRoomListener != null) {
                mJanusSwitchRoomListener.onSwitchCompleted(false, "send switch audio ok, send switch video error");
            }

            return;
        }

        // Set after both sends, and compared with the room ids in the replies.
        wantToRoomId = roomId;
        // -1 lets the first subscriber surface built in the new room become current.
        currentShowRemoteVideoFeedId = -1;
        printi("---Janus, send switch room request.---");
    }

    /**
     * Told the result of each switchAudio2TestRoom call.
     */
    private AudioTestRoomSwitchListener mAudioTestRoomSwitchListener;

    public void setAudioTestRoomSwitchListener(AudioTestRoomSwitchListener listener) {
        this.mAudioTestRoomSwitchListener = listener;
    }

    /**
     * 为相关设备进行检测服务
     */
    public void switchAudio2TestRoom(long roomId) {
        // Guarded by its own flag, not by isRoomSwitching. Only the audio handle moves, with muted
        // false.
        if (isJustAudioSwitching) {
            printe("------janus isJustAudioSwitching, ignore-------");
            return;
        }

        final long myFeedId =  roomInfoBean.userId;
        final ChangeRoomJanusInfo info = new ChangeRoomJanusInfo(
                roomId, myFeedId, roomInfoBean.display, false
        );

        // On failure the flag is reset and the listener is told false.
        if (!sendSwitchJanus(info, myFeedId, true)) {
            //切换语音失败，直接切换结束，不发送视频命令
            isJustAudioSwitching = false;
            clearSwitchRoomWaitCmd();
            if (mAudioTestRoomSwitchListener != null) {
                mAudioTestRoomSwitchListener.onAudioTestRoomSwitchCompleted(false);
            }

            return;
        }

        // The flag routes the coming audio reply to judgeSwitchAudioTestResponse.
        wantToRoomId = roomId;
        isJustAudioSwitching = true;
        printi("---Janus, send switch AUDIO TEST room request.---");
    }

    /**
     * Acts only once the audio reply has reached RESPONSE and a listener is set. On success the
     * stored room id becomes the target. The waits are cleared every time this runs, whatever the
     * outcome.
     */
    private void judgeSwitchAudioTestResponse(JSONObject obj) {
        if (switchAudioRoom != null && mAudioTestRoomSwitchListener != null && WAIT_STATE_RESPONSE == switchAudioRoom.waitState) {
            // responseOK was set by handleJanusCmd from the reply's audiobridge, id and room
            // fields.
            if (switchAudioRoom.responseOK) {
                //成功
                roomInfoBean.roomId = wantToRoomId;
                mAudioTestRoomSwitchListener.onAudioTestRoomSwitchCompleted(true);
            } else {
                mAudioTestRoomSwitchListener.onAudioTestRoomSwitchCompleted(false);
            }

            isJustAudioSwitching = false;
        }

        clearSwitchRoomWaitCmd();
    }

    public void resubscribeRemoteVideo(long feedId) {
        // Lets the next handleRemoteVideo fire onRemoteCreateCompleted again, and makes feedId
        // the current feed.
        needSubscribeRemote = true;
        currentShowRemoteVideoFeedId = feedId;
    }

    /**
     * Finds the local connector of the requested kind and builds the changeroom request from its
     * current state. For video, every other subscriber handle gets its own changeroom with a fresh
     * transaction and no tracking, then the list is emptied. Only the main request's transaction
     * is tracked. Returns false when there is no connector or no state.
     */
    private boolean sendSwitchJanus(ChangeRoomJanusInfo info, long feedId, boolean onlyAudio) {
        // Uses the local user's feed id, so this is always the local audio or video connector.
        final JanusConnector connector = getJanusConnectorByFeedId(feedId, onlyAudio); //选择语音房间服务号
        if (connector != null) {
            final JanusBaseState currentState = connector.getCurrentState();
            if (currentState != null) {
                // audioMode decides the body: room, id, display and muted for audio, or only
                // sub_room for video.
                info.audioMode = onlyAudio;
                info.setBaseValue(currentState);
                mMessageDispatcher.send(new Message(info.getJanusJSON()));

                // Only the video switch moves the subscriber handles.
                if (!onlyAudio) {
                    //其余订阅的远端视频连接也一起切换房间，之后清空列表
                    synchronized (subscribeRemoteVideoHandleIdList) {
                        for (int i = 0; i < subscribeRemoteVideoHandleIdList.size(); i++) {
                            final Long subscribeHandleId = subscribeRemoteVideoHandleIdList.get(i);
                            // The handle used by the main request is skipped, because that request
                            // already moves it.
                            if (info.handleId != subscribeHandleId) {
                                final ChangeRoomJanusInfo subscribeInfo = new ChangeRoomJanusInfo(
                                        info.roomId, feedId, roomInfoBean.display, false
                                );

                                subscribeInfo.setBaseValue(currentState);
                                subscribeInfo.audioMode = false;
                                subscribeInfo.handleId = subscribeHandleId;
                                subscribeInfo.transaction = RandomUtils.randomString(12);
                                mMessageDispatcher.send(new Message(subscribeInfo.getJanusJSON()));
                            }
                        }

                        // After this the list is empty until new subscriber attach replies refill
                        // it.
                        subscribeRemoteVideoHandleIdList.clear();
                    }
                }

                // The wait records the transaction of the main request only.
                if (onlyAudio) {
                    switchAudioRoom = new WaitResponseCmd(CMD_CHANGE_AUDIO_ROOM, info.getTransactionId());
                } else {
                    switchVideoRoom = new WaitResponseCmd(CMD_CHANGE_VIDEO_ROOM, info.getTransactionId());
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Pending switch and mute replies. Each is cleared when its reply is handled or times out.
     */
    private WaitResponseCmd switchVideoRoom, notifyVideoMute;
    /**
     * Set by both switchRoom and switchAudio2TestRoom. isJustAudioSwitching tells the two apart.
     */
    private WaitResponseCmd switchAudioRoom;
    /**
     * Pending subscribe reply.
     */
    private WaitResponseCmd subscribeVideo;

    //确定上次切换了哪一个房间
    private static class WaitResponseCmd implements Serializable {
        /**
         * Wall-clock send time, fixed when the command is constructed.
         */
        private final long sendTime;
        final String cmd;
        final String transaction;
        /**
         * Moves from WAITING to RESPONSE or TIMEOUT.
         */
        int waitState = WAIT_STATE_WAITING;
        boolean responseOK = false;

        public WaitResponseCmd(final String cmd, final String transaction) {
            this.cmd = cmd;
            this.transaction = transaction;
            sendTime = System.currentTimeMillis();
        }

        /**
         * Computed on demand, since no timer exists. Timeouts are noticed only when handleJanusCmd
         * checks them, which happens as other messages arrive. Sent at t: a check at t+5000 is not
         * late, while a check at t+5001 is late and stays late.
         */
        public boolean isTimeout() {
            if (WAIT_STATE_RESPONSE == waitState) {
                return false;
            }

            if (WAIT_STATE_TIMEOUT == waitState) {
                return true;
            }

            // A strict greater-than, so exactly five seconds is still in time.
            boolean timeout = (System.currentTimeMillis() - sendTime) > (5 * 1000);
            if (timeout) {
                waitState = WAIT_STATE_TIMEOUT;
            }

            return timeout;
        }
    }

    /**
     * Reports the result of an audio-only test-room switch.
     */
    public interface AudioTestRoomSwitchListener {
        void onAudioTestRoomSwitchCompleted(boolean isSuccess);
    }

    /**
     * Carries a success flag and a message text.
     */
    public interface JanusSwitchRoomListener {
        void onSwitchCompleted(boolean isSuccess, String error);
    }

    /**
     * Waits until both the audio and the video reply are in RESPONSE and a listener is set. Both
     * OK updates the room id and subscribes to the new room's publishers. Partial success names
     * the side that failed. For example, audio OK with video failing reports "switch video error"
     * plus the room id. The waits are cleared only inside this branch.
     */
    private void judgeSwitchResponse(JSONObject obj) {
        if (switchAudioRoom != null && switchVideoRoom != null && mJanusSwitchRoomListener != null
                && WAIT_STATE_RESPONSE == switchAudioRoom.waitState
                && WAIT_STATE_RESPONSE == switchVideoRoom.waitState) {
            // obj is whichever reply completed the pair, and the publisher handling below reads
            // from it.
            if (switchAudioRoom.responseOK && switchVideoRoom.responseOK) {
                //成功
                roomInfoBean.roomId = wantToRoomId;
                // Publishers are found only if this reply's plugindata.data carries a publishers
                // list.
                handleRemoteVideo(obj);
                mJanusSwitchRoomListener.onSwitchCompleted(true, "switch completed.");
            } else if (switchAudioRoom.responseOK) {
                mJanusSwitchRoomListener.onSwitchCompleted(false, "switch video error " + wantToRoomId);
            } else if (switchVideoRoom.responseOK) {
                mJanusSwitchRoomListener.onSwitchCompleted(false, "switch audio error " + wantToRoomId);
            } else {
                mJanusSwitchRoomListener.onSwitchCompleted(false, "switch error " + wantToRoomId);
            }

            // Clears the waits and the target room, after the room id has already been copied.
            clearSwitchRoomWaitCmd();
        }
    }

    /**
     * Parses publishers from the completing switch reply. Publishers with a video channel get a
     * subscriber attach, and the rest are logged. Replies with no publishers do nothing.
     */
    private void handleRemoteVideo(JSONObject obj) {
        //切换房间后，需要手动处理一次远端视频的处理
        final JanusRoomBean janusRoomBean = extractRoomInfo(obj);
        JanusPublisherBean publisherBean;
        // A null bean means the reply was not an event or failed to parse.
        if (janusRoomBean != null) {
            final List<JanusPublisherBean> publishers = janusRoomBean.publishers;
            if (publishers != null && publishers.size() > 0) {
                for (final JanusPublisherBean publisher : publishers) {
                    publisherBean = publisher;
                    publisherBean.roomId = roomInfoBean.roomId;
                    publisherBean.meetId = roomInfoBean.meetId;
                    // hasVideoChannel is checked here, while the normal path filters publishers
                    // with isNoVideoFromWeb.
                    if (publisherBean.hasVideoChannel()) {
                        onDetectedRemoteVideo(publisher);
                    } else {
                        printe("------Detect publisher, but no video ------ " + publisher.nickName);
                    }
                }

                // Runs only when the new room has publishers. onRemoteCreateCompleted fires once
                // each time needSubscribeRemote is true; resubscribeRemoteVideo sets it true again.
                runOnUIThread(() -> {
                    if (mOnSubscribeVideoCompleted != null && needSubscribeRemote) {
                        mOnSubscribeVideoCompleted.onRemoteCreateCompleted();
                    }
                    needSubscribeRemote = false;
                });
            }
        }
    }

    /**
     * Also drops the pending video mute wait, so a switch outcome discards mute tracking too.
     */
    private void clearSwitchRoomWaitCmd() {
        wantToRoomId = 0;
        switchAudioRoom = switchVideoRoom = notifyVideoMute = null;
    }

    /**
     * Requires both waits, so an audio-only test switch does not count as a room switch.
     */
    private boolean isRoomSwitching() {
        return switchAudioRoom != null && switchVideoRoom != null;
    }

    /**
     * Clears every pending response wait, including subscribe.
     */
    private void clearWaitResponseCmd() {
        clearSwitchRoomWaitCmd();
        subscribeVideo = null;
    }

    /**
     * Forwards each dispatcher connection state to the external listener when one is set.
     */
    private IMessageDispatcherStateChangeListener createIMListener() {
        return new IMessageDispatcherStateChangeListener() {
            @Override
            public void onConnecting() {
                if (mExternalListener != null) {
                    mExternalListener.onConnecting();
                }
            }

            @Override
            public void onConnectSuccess() {
                // After forwarding, each successful connection sends a new create request.
                if (mExternalListener != null) {
                    mExternalListener.onConnectSuccess();
                }

                //握手
                createSession();
            }

            @Override
            public void onConnectFailed() {
                if (mExternalListener != null) {
                    mExternalListener.onConnectFailed();
                }
            }

            @Override
            public void onDisconnected(boolean duePing, String disconnectReason) {
                if (mExternalListener != null) {
                    mExternalListener.onDisconnected(duePing, disconnectReason);
                }
            }
        };
    }

    /**
     * 获取远端视图
     * @param position 0代表第一个，依次类推
     * @return 远端视图
     */
    public EcerRTCSurface getSurfaceRender(int position) {
        return mWebRTC.getSurfaceRender(position);
    }

    /**
     * 获取本地视图
     * @return 视图
     */
    public EcerRTCSurface getLocalSurfaceRender() {
        return mWebRTC.getLocalSurfaceRender();
    }

    /**
     * Does nothing when there is no local surface.
     */
    public void setLocalVideoMirror(boolean mirror) {
        EcerRTCSurface rtcSurface = getLocalSurfaceRender();
        if (rtcSurface != null) {
            rtcSurface.setMirror(mirror);
        }
    }

    /**
     * Disposing ends the interval. Clearing the map means the next start creates new observers
     * with fresh cached state.
     */
    private void stopGatherPeerConnectionStatsTask() {
        printe("--------stopGatherPeerConnectionStats---------");
        if (gatherPeerConnectionStatsTask != null) {
            gatherPeerConnectionStatsTask.dispose();
        }
        gatherPeerConnectionStatsTask = null;
        // Runs even when no task existed.
        peerConnectionStatsObserverMap.clear();
    }

    /**
     * Any running task is stopped first, so only one interval runs at a time. The first tick comes
     * one interval after the start.
     */
    private void startGatherPeerConnectionStatsTask(int intervalMS) {
        stopGatherPeerConnectionStatsTask();
        printe("--------startGatherPeerConnectionStats---------");
        // subscribeOn(io) runs the timer, and observeOn(mainThread) makes each
        // gatherPeerConnectionStats call run on the main thread.
        gatherPeerConnectionStatsTask = Observable
                .interval(intervalMS,
                        TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    gatherPeerConnectionStats();
                });
    }

    /**
     * Read by start to pick the interval, and by each stats result on the main thread.
     */
    private JanusClient.PeerConnectStatsObserver mPeerConnectStatsObserver;
    public void setPeerConnectStatsObserver(JanusClient.PeerConnectStatsObserver observer) {
        mPeerConnectStatsObserver = observer;
    }

    /**
     * For each wrapper with a peer connection, the handle's observer is reused or created, then
     * stats are requested. Results arrive later in the observer's onComplete, on the thread WebRTC
     * uses for it.
     */
    private void gatherPeerConnectionStats() {
        final Collection<WebRTCUtils.PeerConnectionWrapper> pcList = mWebRTC.getAllPeerConnections();

        if (pcList != null && pcList.size() > 0) {
            //每个pc单独获取统计数据，结果在另一个线程中回调
            for (final WebRTCUtils.PeerConnectionWrapper wrapper : pcList) {
                if (wrapper != null && wrapper.peerConnection != null) {
                    final PeerConnection peerConnection = wrapper.peerConnection;
                    final long handleId = wrapper.handleId;

                    // The map is only touched here and in stopGatherPeerConnectionStatsTask.
                    PCStatsObserver statsObserver = peerConnectionStatsObserverMap.get(handleId);
                    if (statsObserver == null) {
                        statsObserver = new PCStatsObserver(handleId) {
                            @Override
                            protected void onPCStatsResult(long handleId, PeerConnectionState peerConnectionState, StatsReport[] reports) {
                                JanusClient2.this.onPeerConnectionStatsResult(handleId, peerConnectionState, reports);
                            }
                        };

                        peerConnectionStatsObserverMap.put(handleId, statsObserver);
                    }

                    // Legacy stats call with a null track selector, so stats cover all tracks.
                    peerConnection.getStats(statsObserver, null);
                }
            }
        }
    }

    /**
     * Empty reports are ignored. Otherwise the observer's cached state has its flags and media
     * info reset, candidate reports are appended, and sending-side ssrc reports fill the media
     * fields. A snapshot is then delivered on the main thread.
     */
    private void onPeerConnectionStatsResult(final long handleId, PeerConnectionState peerConnectionState, StatsReport[] reports) {
        if (reports.length <= 0) {
            return;
        }

        // Reset each time, so the flags reflect only this batch of reports.
        peerConnectionState.hasAudio = false;
        peerConnectionState.hasVideo = false;

        peerConnectionState.clearMediaInfo();

        String type;

        // Becomes true at the first ssrc report with bytesSent and stays true for the rest of this
        // batch.
        boolean hasRemoteMedia = false;

        for (final StatsReport report : reports) {
            if (report == null || report.values == null || report.values.length <= 0) {
                continue;
            }

            type = report.type;
            switch (type) {
                case "localcandidate": {
                    for (final StatsReport.Value value : report.values) {
                        concatStatsConnectInfo(true, peerConnectionState, value);
                    }
                    break;
                }
                case "remotecandidate": {
                    for (final StatsReport.Value value : report.values) {
                        concatStatsConnectInfo(false, peerConnectionState, value);
                    }
                    break;
                }
                // Example with reports in order [ssrc bytesSent audio, ssrc bytesReceived video]:
                // the first is recorded as audio, and the second is skipped. If a receiving report
                // comes before any sending one, it is still recorded.
                case "ssrc": {
                    if (!hasRemoteMedia) {
                        for (final StatsReport.Value value : report.values) {
                            if ("bytesSent".equals(value.name)) {
                                hasRemoteMedia = true;
                                break;
                            }
                        }
                    }

                    // Once a sending report has been seen, later reports that contain
                    // bytesReceived are skipped.
                    if (hasRemoteMedia) {
                        boolean existRecvData = false;
                        for (final StatsReport.Value value : report.values) {
                            if ("bytesReceived".equals(value.name)) {
                                existRecvData = true;
                                break;
                            }
                        }

                        if (existRecvData) {
                            break; //存在收的包视为远方的流，不要
                        }
                    }

                    //没有mediaType或不是audio时按视频处理
                    boolean isVideo = true;
                    // The first mediaType value decides. Any value other than "audio" counts as
                    // video.
                    for (final StatsReport.Value value : report.values) {
                        if ("mediaType".equals(value.name)) {
                            isVideo = !"audio".equals(value.value);
                            break;
                        }
                    }

                    for (final StatsReport.Value value : report.values) {
                        concatStatsMediaInfo(isVideo, peerConnectionState, value);
                    }
                    break;
                }
            }
        }

        // The listener gets a new object filled by copy, not the cached one that the next tick
        // reuses.
        final PeerConnectionState state = new PeerConnectionState();
        state.copy(peerConnectionState);

        //同步出去时，需要切换到ui线程
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if (mPeerConnectStatsObserver != null) {
                        mPeerConnectStatsObserver.onPeerConnectStateChanged(handleId, state);
                    }
                }, e -> {
                    printe("---update peer connection state error--- " + e.getMessage());
                });
    }

    /**
     * Maps one stats value onto the state. Fields shared by several names end with the last value
     * seen in the report. Null values and unknown names change nothing.
     */
    private void concatStatsMediaInfo(boolean isVideo, PeerConnectionState pcState, StatsReport.Value value) {
        if (value == null) {
            return;
        }

        final String valueName = value.name;
        final String v = value.value;
        switch (valueName) {
            case "googCodecName": {
                if (isVideo) {
                    pcState.videoCodec = v;
                } else {
                    pcState.audioCodec = v;
                }
                break;
            }
            case "packetsLost": {//丢包 丢了多少
                if (isVideo) {
                    pcState.videoPacketsLost = v;
                } else {
                    pcState.audioPacketsLost = v;
                }
                break;
            }
            case "audioInputLevel": {
                pcState.audioInLevel = v;
                break;
            }
            case "audioOutputLevel": {
                pcState.audioOutLevel = v;
                break;
            }
            // Both names write the same delay field, so whichever comes later in the report wins.
            case "googCurrentDelayMs":
            case "googRtt": {//延迟
                if (isVideo) {
                    pcState.videoDelayMs = v;
                } else {
                    pcState.audioDelayMs = v;
                }
                break;
            }
            // Sent and received widths share one field, and the same holds for heights.
            case "googFrameWidthSent":
            case "googFrameWidthReceived": {
                pcState.width = v;
                break;
            }
            case "googFrameHeightReceived":
            case "googFrameHeightSent": {
                pcState.height = v;
                break;
            }
            // The presence of mediaType alone sets the matching flag, whatever its value.
            case "mediaType": {
                if (isVideo) {
                    pcState.hasVideo = true;
                } else {
                    pcState.hasAudio = true;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Appends candidate details for the local or remote side. Candidate types are joined with ",
     * ", and "serverreflexive" is shortened to "srflx". An address value X followed by port 5000
     * builds "X : 5000\n".
     */
    private void concatStatsConnectInfo(boolean isSender, PeerConnectionState pcState, StatsReport.Value value) {
        if (value == null) {
            return;
        }

        String v = value.value;
        final String valueName = value.name;
        switch (valueName) {
            // Stored in networkTypeL whichever side the report describes.
            case "networkType": {
                //网络
                pcState.networkTypeL = v;
                break;
            }
            // Several candidate reports give a list, for example "host, srflx".
            case "candidateType": {
                //连接类型 P2P类型，udp还是其他类型
                if ("serverreflexive".equals(v)) {
                    v = "srflx";
                }
                if (isSender) {
                    if (pcState.candidateTypeL != null && pcState.candidateTypeL.length() > 0) {
                        pcState.candidateTypeL += ", ";
                    }
                    pcState.candidateTypeL += v;
                } else {
                    if (pcState.candidateTypeR != null && pcState.candidateTypeR.length() > 0) {
                        pcState.candidateTypeR += ", ";
                    }
                    pcState.candidateTypeR += v;
                }
                break;
            }
            // The port ends each address entry with a newline, so each candidate appears on its
            // own line.
            case "portNumber": {
                if (isSender) {
                    pcState.ipAddressL += v + "\n";
                } else {
                    pcState.ipAddressR += v + "\n";
                }
                break;
            }
            case "ipAddress": {
                //ip:port
                if (isSender) {
                    pcState.ipAddressL += v + " : ";
                } else {
                    pcState.ipAddressR += v + " : ";
                }
                break;
            }
            case "transport": {
                if (isSender) {
                    pcState.transportL = v;
                } else {
                    pcState.transportR = v;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * One per handle. It keeps the handle id and a cached state object reused on every tick, and
     * ignores null or empty results.
     */
    private abstract static class PCStatsObserver implements StatsObserver {
        private final long handleId;
        /**
         * Filled again on each result. Only copies of it leave this class.
         */
        private final PeerConnectionState cacheState = new PeerConnectionState();

        public PCStatsObserver(long handleId) {
            this.handleId = handleId;
        }

        protected abstract void onPCStatsResult(final long handleId, PeerConnectionState peerConnectionState, StatsReport[] reports);

        /**
         * Null or empty results are dropped here, before onPCStatsResult.
         */
        @Override
        public final void onComplete(StatsReport[] reports) {
            if (reports == null || reports.length <= 0) {
                return;
            }

            onPCStatsResult(handleId, cacheState, reports);
        }
    }

    /**
     * When true, an ICE failure on an audio-only connection disconnects the IM message server on
     * the UI thread.
     */
    private boolean enableReconnectWhenICEFailed = false;

    public void setEnableReconnectWhenICEFailed(boolean enableReconnectWhenICEFailed) {
        this.enableReconnectWhenICEFailed = enableReconnectWhenICEFailed;
    }

    /**
     * Sent as "muted" in the audio configure request once the local SDP is set.
     */
    private boolean muteOnJoin = false;
    public void updateMuteOnJoin(boolean muteOnJoin) {
        this.muteOnJoin = muteOnJoin;
    }

    /**
     * One callback per WebRTC operation. isSender selects the publisher or subscriber branch in
     * onSetSuccess. cmd is returned as param.param so the connector knows which step finished.
     */
    private WebRTCCallback createWebRTCCallback(long handleId, boolean isSender, String cmd) {
        return new WebRTCCallback(handleId, isSender, cmd) {
            // Looked up each time it is called, so a removed connector counts as not audio-only.
            private boolean isOnlyAudio() {
                JanusConnector connector = getJanusConnectorByHandleId(getHandleId());
                return connector != null && connector.isOnlyAudio();
            }

            // Publisher result: builds the configure body, with "muted" for audio or audio false
            // and video true for video. The local SDP becomes jsep, and both are handed to the
            // connector as param1 and param2.
            public void onLocalSDPSetSuccess(SessionDescription sessionDescription) {
                printi("onLocalDescription ");
                try {
                    //发送SDP
                    JSONObject config = new JSONObject();
                    config.put("request", "configure");

                    // For audio only the mute flag is set. The video request turns audio off and
                    // video on for this handle.
                    if (isOnlyAudio()) {
                        config.put("muted", muteOnJoin);
                    } else {
                        config.put("audio", false);
                        config.put("video", true);
                    }

                    JSONObject jsep = new JSONObject();
                    jsep.put("type", sessionDescription.type.name());
                    jsep.put("sdp", sessionDescription.description);

                    InputParamBean param = new InputParamBean();
                    param.paramState = InputParamBean.PARAM_STATE_OK;
                    // Echoes the command that started this operation.
                    param.param = getCmd();
                    param.param1 = config;
                    param.param2 = jsep;

                    handleAsyncData(getHandleId(), param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Subscriber result: builds the start request with the local answer. Audio uses the
            // room id as "room". Video uses the meet id as "room" and the room id as "sub_room".
            public void onRemoteSDPSetSuccess(SessionDescription sessionDescription) {
                printi("onRemoteDescription");
                try {
                    //告诉janus服务器开始流动
                    JSONObject body = new JSONObject();
                    body.put("request", "start");

                    // Mirrors the ids used by createRoom: audio rooms are keyed by room id, and
                    // the video room by meet id.
                    if (isOnlyAudio()) {
                        body.put("room", roomInfoBean.roomId);
                    } else {
                        body.put("room", roomInfoBean.meetId);
                        body.put("sub_room", roomInfoBean.roomId);
                    }

                    JSONObject jsep = new JSONObject();
                    jsep.put("type", sessionDescription.type.name());
                    jsep.put("sdp", sessionDescription.description);

                    InputParamBean param = new InputParamBean();
                    param.paramState = InputParamBean.PARAM_STATE_OK;
                    param.param = getCmd();
                    param.param1 = body;
                    param.param2 = jsep;

                    handleAsyncData(getHandleId(), param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Each candidate is passed to the connector as its own async result, in param1.
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                printi("onIceCandidate " + iceCandidate);
                try {
                    //发送候选人
                    JSONObject candidate = new JSONObject();
                    candidate.put("candidate", iceCandidate.sdp);
                    candidate.put("sdpMid", iceCandidate.sdpMid);
                    candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                    InputParamBean param = new InputParamBean();
                    param.paramState = InputParamBean.PARAM_STATE_OK;
                    param.param = getCmd();
                    param.param1 = candidate;

                    handleAsyncData(getHandleId(), param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs only with a render listener. If this is the latest subscriber handle, its feed
            // becomes current. On the UI thread a surface for the feed gets the track. It is
            // reported ready only when the publisher has valid video, and remote media is marked
            // ready either way.
            public void onRender(VideoTrack videoTrack) {
                printi("onRemoteRender ");
                //连接别人也会有回调
                if (mOnRemoteRenderReadyListener != null) {
                    final JanusConnector connector = getJanusConnectorByHandleId(getHandleId());
                    if (connector == null) {
                        printe("No found such connector onRemoteRender: " + getHandleId());
                        return;
                    }

                    final RTCUserInfo userInfo = new RTCUserInfo();
                    final JanusPublisherBean publisherBean = connector.getPublisherBean();
                    final boolean hasTrack = publisherBean.hasValidVideo();
                    userInfo.nickname = publisherBean.nickName;

                    final long feedId = connector.getFeedId();

                    // Only the latest subscriber handle changes the current feed.
                    if (subscribeRemoteVideoHandleId > 0 && subscribeRemoteVideoHandleId == getHandleId()) {
                        currentShowRemoteVideoFeedId = feedId;
                    }

                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnRemoteRenderReadyListener == null) {
                                return;
                            }

                            // Surface for this feed, with the publisher's nickname.
                            EcerRTCSurface rtcSurface = mWebRTC.createRtcSurface(feedId, userInfo);
                            if (rtcSurface != null) {
                                rtcSurface.setVideoTrack(videoTrack);
                                // Keeps the track as a tag on the view.
                                rtcSurface.setTag(R.id.just_for_hold_video_track, videoTrack);
                                if (hasTrack) {
                                    mOnRemoteRenderReadyListener.onRemoteRenderReady(rtcSurface);
                                }
                            }
                            // Runs whether or not a surface was obtained, and replays any queued
                            // publishers.
                            setRemoteMediaReady();
                        }
                    });
                }
            }

            // Setting the local description with this same callback leads to onSetSuccess.
            @Override
            public void onSDPCreateSuccess(SessionDescription sessionDescription) {
                //为PC设置SDP
                mWebRTC.setLocalDescription(this,
                        sessionDescription);
            }

            // Fires after each description is set, local or remote. Publisher trace: offer
            // created, local set while remote is null, configure sent; a later remote answer set
            // only logs. Subscriber trace: remote offer set first only logs; the local answer set
            // finds a local description and sends start.
            @Override
            public void onSetSuccess() {
                printi("onSetSuccess");
                PeerConnection pc = mWebRTC.getPeerConnection(getHandleId());

                if (pc != null) {
                    // A null remote description means the local offer was just set.
                    if (isPublisher()) {
                        if (pc.getRemoteDescription() == null) {
                            //Local SDP
                            onLocalSDPSetSuccess(getCreatedSDP());
                            printi("Local SDP set successfully");
                        } else {
                            //Remote SDP
                            printi("Remote SDP set successfully");
                        }
                    } else {
                        // A non-null local description means the answer was just set.
                        if (pc.getLocalDescription() != null) {
                            //answer Local SDP
                            onRemoteSDPSetSuccess(getCreatedSDP());
                            printi("answer Local SDP set successfully");
                        } else {
                            //answer Remote SDP
                            printi("answer Remote SDP set successfully");
                        }
                    }
                } else {
                    printi("---PeerConnection error---");
                }
            }

            // Null streams and streams without video are ignored. Only the first video track is
            // rendered.
            @Override
            public void onAddStream(MediaStream mediaStream) {
                printi("onAddStream " + mediaStream);
                if (mediaStream == null) {
                    return;
                }

                //远程画面到来
                if (mediaStream.videoTracks == null || mediaStream.videoTracks.size() < 1) {
                    //没有视频的
                    return;
                }

                //只渲染第一路视频
                onRender(mediaStream.videoTracks.get(0));
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                printi("---onSignalingChange---");
            }

            // A FAILED state is reported with the meet, user id and display. Reconnecting is tried
            // only for audio-only connections, and only when enabled.
            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                printi("---onIceConnectionChange--- " + iceConnectionState);

                // Other states are only logged.
                if (PeerConnection.IceConnectionState.FAILED == iceConnectionState) {
                    if (roomInfoBean != null) {
                        final String content = "MeetId: " + roomInfoBean.meetId + " UID: " + roomInfoBean.userId
                                + "_" + roomInfoBean.display + " IceConnectionState: " + iceConnectionState.name();
                        ReportUtils.report(content);
                    }

                    // isOnlyAudio looks up the connector now, so a removed connector does not
                    // trigger reconnection.
                    if (enableReconnectWhenICEFailed && isOnlyAudio()) {
                        runOnUIThread(() -> {
                            //音频断开就重连
                            IMSocketManager.instance().disconnectMsgServer();
                        });
                    }
                }
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                printi("---onIceConnectionReceivingChange--- " + b);
            }

            // On COMPLETE, the wrapper for this handle is marked ready on the UI thread after 300
            // ms. Other states are only logged.
            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                printi("-[]------------------onIceGatheringChange--- "
                        + iceGatheringState + "  " + getHandleId());

                //把PC标记为准备好的
                if (PeerConnection.IceGatheringState.COMPLETE == iceGatheringState) {
                    // Nothing is marked if the wrapper is gone when the delayed post runs.
                    runOnUIThread(() -> {
                        WebRTCUtils.PeerConnectionWrapper wrapper = mWebRTC.getPeerConnectionWrapper(getHandleId());
                        if (wrapper != null) {
                            printe("-[]------------------pc goto ready " + getHandleId());
                            wrapper.peerConnectionReady = true;
                        }
                    }, 300);
                }
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                printi("---onIceCandidatesRemoved--- " + iceCandidates);
            }

            @Override
            public void onRemoveStream(MediaStream mediaStream) {
                printi("---onRemoveStream--- " + mediaStream);
            }

            @Override
            public void onDataChannel(DataChannel dataChannel) {
                printi("---onDataChannel---");
            }

            @Override
            public void onRenegotiationNeeded() {
                printi("---onRenegotiationNeeded---");
            }

            @Override
            public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
                printi("---onAddTrack--- rtpReceiver: " + rtpReceiver + " stream: " + mediaStreams);
            }

            @Override
            public void onCreateFailure(String error) {
                printi("---onCreateFailure---" + error);
            }

            @Override
            public void onSetFailure(String error) {
                printi("---onSetFailure---" + error);
            }
        };
    }

    //----------------------------------------------------------------------------------------------

    private static class WaitJanusResult {
        /**
         * Identifies a pending create or attach request. preHandle finds it by transaction, and
         * feedId and isPublisher then pick the right connector and handle field.
         */
        public String transaction;
        public String cmd;
        public long feedId;
        public boolean isPublisher;
        public final JanusPublisherBean publisherBean;

        //对于连接来说，只要transaction、feedId、isPublisher，就可以准确的找到那个connector

        WaitJanusResult(String cmd, boolean isPublisher, String transaction, long feedId, JanusPublisherBean publisherBean) {
            this.cmd = cmd;
            this.isPublisher = isPublisher;
            this.transaction = transaction;
            this.feedId = feedId;
            this.publisherBean = publisherBean;

            // A null transaction is stored as "". preHandle ignores messages without a
            // transaction, so such an entry never matches.
            if (transaction == null) {
                this.transaction = "";
            }
        }
    }

    private static class SubscribeVideoJanusInfo extends JanusBaseState {
        /**
         * Holds the sub-room and feed placed in the "switch" body.
         */
        private final long roomId;
        private final long feedId;

        public SubscribeVideoJanusInfo(long roomId, long feedId) {
            super("message", null);

            this.roomId = roomId;
            this.feedId = feedId;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            // Body: request "switch", with the sub-room, the feed, and video true.
            JSONObject config = new JSONObject();
            config.put("request", "switch");
            config.put("sub_room", roomId);
            config.put("feed", feedId);
            config.put("video", true);

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    private static class ChangeRoomJanusInfo extends JanusBaseState {
        /**
         * Target room of the changeroom request.
         */
        private final long roomId;

        private final long userId;
        private final String name;
        private final boolean muteAudio;
        /**
         * Defaults to true. sendSwitchJanus sets it for each request.
         */
        boolean audioMode = true;

        public ChangeRoomJanusInfo(long roomId, long userId, String name, boolean muteAudio) {
            super("message", null);
            this.roomId = roomId;
            this.userId = userId;
            this.name = name;
            this.muteAudio = muteAudio;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            // Audio example: room 5, own id and name, with the mute flag. Video example: only
            // sub_room 5.
            JSONObject config = new JSONObject();
            config.put("request", "changeroom");
            if (audioMode) {
                config.put("room", roomId);
                config.put("id", userId);
                config.put("display", name);
                config.put("muted", muteAudio);
            } else {
                config.put("sub_room", roomId);
            }

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    private static class MuteForJanus extends JanusBaseState {
        /**
         * Audio bridge mute request for one user.
         */
        private final long roomId;
        private final long userId;
        private final boolean mute;
        private final boolean audioForceMuted;

        public MuteForJanus(long roomId, long userId, boolean mute, boolean audioForceMuted) {
            super("message", null);
            this.roomId = roomId;
            this.userId = userId;
            this.mute = mute;
            this.audioForceMuted = audioForceMuted;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            JSONObject config = new JSONObject();
            // Forced mute wins. For example mute false with force true still sends "mute", with
            // audioForceMuted true.
            config.put("request", (mute || audioForceMuted) ? "mute" : "unmute");
            config.put("room", roomId);
            config.put("id", userId);
            config.put("audioForceMuted", audioForceMuted);

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    private static class ModifyNameForH5 extends JanusBaseState {
        /**
         * Rename request in the video room keyed by the meet id.
         */
        private final long meetId;
        private final long feedId;
        private final String name;

        public ModifyNameForH5(long meetId, long feedId, String name) {
            super("message", null);
            this.meetId = meetId;
            this.feedId = feedId;
            this.name = name;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            JSONObject config = new JSONObject();
            config.put("request", "moderate");
            config.put("room", meetId);
            config.put("id", feedId);
            config.put("display", name);

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    /**
     * Sent on the local video publisher handle, with no reply awaited.
     */
    public void sendModifyName(long meetId, long feedId, String name) {
        final ModifyNameForH5 state = new ModifyNameForH5(meetId, feedId, name);
        state.sessionId = mSessionId;
        // Still 0 until the publisher attach reply has arrived.
        state.handleId = publishLocalVideoHandleId;

        mMessageDispatcher.send(new Message(state.getJanusJSON()));
    }

    private static class AdjustVolume extends JanusBaseState {
        /**
         * Audio bridge "moderate" request carrying a per-user volume.
         */
        private final long roomId;
        private final long uid;
        private final int volume;

        public AdjustVolume(long roomId, long uid, int volume) {
            super("message", null);
            this.roomId = roomId;
            this.uid = uid;
            this.volume = volume;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            JSONObject config = new JSONObject();
            config.put("request", "moderate");
            config.put("room", roomId);
            config.put("id", uid);
            config.put("volume", volume);

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    /**
     * Sent only once the audio handle is known. progress is passed as the volume without scaling.
     */
    public void sendAdjustVolume(long meetId, long feedId, int progress) {
        printe("-------sendAdjustVolume-------room: " + meetId + " uid: " + feedId + " volume: " + progress);
        // Before the audio attach reply arrives this is 0, and the call does nothing.
        if (audioHandleId > 0) {
            final AdjustVolume state = new AdjustVolume(meetId, feedId, progress);
            state.sessionId = mSessionId;
            state.handleId = audioHandleId;

            mMessageDispatcher.send(new Message(state.getJanusJSON()));
        }
    }

    private static class AECOnOff extends JanusBaseState {
        /**
         * Audio bridge "aec" request with an enable flag.
         */
        private final long roomId;
        private final long uid;
        private final boolean onOff;

        public AECOnOff(long roomId, long uid, boolean onOff) {
            super("message", null);
            this.roomId = roomId;
            this.uid = uid;
            this.onOff = onOff;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            JSONObject config = new JSONObject();
            config.put("request", "aec");
            config.put("room", roomId);
            config.put("id", uid);
            config.put("enable", onOff);

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    /**
     * Needs the audio handle, exactly as sendAdjustVolume does.
     */
    public void sendAECOnOff(long meetId, long feedId, boolean onOff) {
        printe("-------sendAECOnOff-------room: " + meetId + " uid: " + feedId + " onOff: " + onOff);
        if (audioHandleId > 0) {
            final AECOnOff state = new AECOnOff(meetId, feedId, onOff);
            state.sessionId = mSessionId;
            state.handleId = audioHandleId;

            mMessageDispatcher.send(new Message(state.getJanusJSON()));
        }
    }

    private static class MuteAllForJanus extends JanusBaseState {
        /**
         * Room-wide mute_all or unmute_all request.
         */
        private final long roomId;
        private final boolean muteAll;

        public MuteAllForJanus(long roomId, boolean muteAll) {
            super("message", null);
            this.roomId = roomId;
            this.muteAll = muteAll;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            JSONObject config = new JSONObject();
            // A single flag chooses between the two request names.
            config.put("request", muteAll ? "mute_all" : "unmute_all");
            config.put("room", roomId);

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    /**
     * Sent on the audio handle, and does nothing until that handle is known.
     */
    public void sendMuteAllForJanus(long meetId, boolean muteAll) {
        if (audioHandleId > 0) {
            final MuteAllForJanus state = new MuteAllForJanus(meetId, muteAll);
            state.sessionId = mSessionId;
            state.handleId = audioHandleId;

            mMessageDispatcher.send(new Message(state.getJanusJSON()));
        }
    }

    /**
     * Sent on the audio handle. The body is built by MuteForJanus.
     */
    public void sendMuteForJanus(long roomId, long userId, boolean mute, boolean audioForceMuted) {
        if (audioHandleId > 0) {
            final MuteForJanus state = new MuteForJanus(roomId, userId, mute, audioForceMuted);
            state.sessionId = mSessionId;
            state.handleId = audioHandleId;

            mMessageDispatcher.send(new Message(state.getJanusJSON()));
        }
    }

    private static class NotifyJanusVideoMute extends JanusBaseState {
        /**
         * The mute flag is stored as the inverse of updateToLeft.
         */
        private final long roomId;
        private final long userId;
        private final boolean isVideoMute;
        private final boolean isForceMute;

        public NotifyJanusVideoMute(long roomId, long userId, boolean updateToLeft, boolean isForceMute) {
            super("message", null);
            this.roomId = roomId;
            this.userId = userId;
            // updateToLeft true means the video is on, so it is not muted.
            this.isVideoMute = !updateToLeft;
            this.isForceMute = isForceMute;
        }

        @Override
        protected void convertJanusJSON(JSONObject body) throws Exception {
            JSONObject config = new JSONObject();
            config.put("request", "moderate");
            config.put("room", roomId);
            config.put("id", userId);

            //强制关闭或普通关闭都关闭视频流
            config.put("mute_video", (isForceMute || isVideoMute));
            // Example: updateToLeft true with force true gives mute_video true, videoForceMuted
            // true and videoMuted false.
            config.putOpt("videoForceMuted", isForceMute);
            config.putOpt("videoMuted", isVideoMute);

            body.put("body", config);
        }

        @Override
        protected HandleDataResultBean handleData(JSONObject object) throws Exception {
            return new HandleDataResultBean();
        }
    }

    /**
     * Serialises any object with Gson and wraps it in a "report" message with a random
     * 12-character transaction. No wait is registered, and failures are logged.
     */
    public void sendForReport(Object object) {
        try {
            JSONObject report = new JSONObject();
            report.put("janus", "report");
            report.put("transaction", RandomUtils.randomString(12));
            // Round trip from Gson text to org.json, so the object can sit inside the envelope.
            JSONObject message = new JSONObject(new Gson().toJson(object));
            report.put("message", message);

            mMessageDispatcher.send(new Message(report.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fixed-layout report from the behavior object, using the video id as adUrl. A null
     * argument sends nothing.
     */
    public void reportWaitVideoInfo(WaitVideoPlayBehavior userBehavior) {
        printe("-------reportWaitVideoInfo---------");
        if (userBehavior != null) {
            try {
                JsonObject report = new JsonObject();
                report.addProperty("janus", "report");
                report.addProperty("transaction", RandomUtils.randomString(12));
                JsonObject message = new JsonObject();
                message.addProperty("cmd", "ad_statis");
                message.addProperty("appId", 10007);
                message.addProperty("meetId", userBehavior.meetId);
                message.addProperty("userId", userBehavior.userId);
                message.addProperty("userName", userBehavior.userName);
                message.addProperty("nick", userBehavior.nick);
                message.addProperty("adDesc", "");
                message.addProperty("adUrl", userBehavior.videoId);
                message.addProperty("adType", 3);
                message.addProperty("adPos", 1);
                //点击量
                message.addProperty("type", 1);
                //数量
                message.addProperty("value", 1);
                message.addProperty("managerId", userBehavior.managerId);
                message.addProperty("managerNick", userBehavior.managerNick);
                message.addProperty("sdkInfo", userBehavior.sdkInfo);
                message.addProperty("pos", userBehavior.getPos());
                message.addProperty("replay", userBehavior.replay);
                message.addProperty("userClose", userBehavior.userClose);
                report.add("message", message);

                mMessageDispatcher.send(new Message(report.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same envelope as reportWaitVideoInfo, with every field taken from the behavior object.
     */
    public void reportADInfo(ADBehavior adBehavior) {
        printe("-------reportADInfo---------");
        if (adBehavior != null) {
            try {
                JsonObject report = new JsonObject();
                report.addProperty("janus", "report");
                report.addProperty("transaction", RandomUtils.randomString(12));
                JsonObject message = new JsonObject();
                message.addProperty("cmd", "ad_statis");
                message.addProperty("appId", 10007);
                message.addProperty("meetId", adBehavior.meetId);
                message.addProperty("userId", adBehavior.userId);
                message.addProperty("userName", adBehavior.userName);
                message.addProperty("nick", adBehavior.nick);
                message.addProperty("adDesc", adBehavior.desc);
                message.addProperty("adUrl", adBehavior.videoId);
                message.addProperty("adType", adBehavior.adType);
                message.addProperty("adPos", adBehavior.adPos);
                message.addProperty("type", adBehavior.type);
                message.addProperty("value", adBehavior.value);
                message.addProperty("managerId", adBehavior.managerId);
                message.addProperty("managerNick", adBehavior.managerNick);
                message.addProperty("sdkInfo", adBehavior.sdkInfo);
                report.add("message", message);

                mMessageDispatcher.send(new Message(report.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives viewer counts parsed by handleObserverChangedEvent.
     */
    public interface OnObserverChanged {
        void onChanged(int viewerCount, String onlySeat);
    }

    public void setOnObserverChanged(OnObserverChanged onObserverChanged) {
        this.mOnObserverChanged = onObserverChanged;
    }

    /**
     * Consumes any event whose plugindata.data has "viewers", even when no listener is set. The
     * count defaults to 0, and the second argument is always "".
     */
    private boolean handleObserverChangedEvent(final JSONObject obj) {
        if ("event".equals(obj.optString("janus", "")) && obj.has("plugindata")) {
            final JSONObject pluginData = obj.optJSONObject("plugindata");
            if (pluginData.has("data")) {
                final JSONObject data = pluginData.optJSONObject("data");
                // A message with viewers stops here and does not reach the publisher or connector
                // handling.
                if (data.has("viewers")) {
                    if (mOnObserverChanged != null) {
                        // Called on the thread that delivered the message.
                        mOnObserverChanged.onChanged(data.optInt("viewers", 0), "");
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With an event listener set, any text containing "roomchanged" posts a switch event and still
     * continues. A "reconnect" message is posted and consumed. Pending audio, video, subscribe and
     * mute waits are then checked in that order. A matching transaction is handled, while a
     * non-matching one only gets a timeout check.
     */
    private boolean handleJanusCmd(final JSONObject obj) {
        final String transaction = obj.optString("transaction", null);
        if (mJanusEventListener != null) {
            final String roomChanged = "roomchanged";
            // Found by a text search, so the word may appear anywhere in the message.
            if (obj.toString().contains(roomChanged)) {
                try {
                    runOnUIThread(() -> {
                        final JSONObject janusData = obj.optJSONObject("plugindata").optJSONObject("data");
                        final String janusDataString = janusData.toString();
                        // "switchRoomAudio" when the data text mentions audiobridge, otherwise
                        // "switchRoomVideo".
                        final String emitEvent = janusDataString.contains("audiobridge") ? "switchRoomAudio" : "switchRoomVideo";

                        if (mJanusEventListener != null) {
                            mJanusEventListener.onJanusEvent(emitEvent, janusDataString);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("reconnect".equals(obj.optString("janus", ""))) {
                // Consumed here, so the wait checks below are skipped for reconnect messages.
                try {
                    runOnUIThread(() -> {
                        if (mJanusEventListener != null) {
                            mJanusEventListener.onJanusEvent("reconnect", "");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        }

        // A matching reply is first checked for timeout. Acks are consumed and the wait stays
        // WAITING. Any other reply moves it to RESPONSE, and success needs audiobridge
        // "roomchanged", the local user id, and room equal to wantToRoomId.
        if (switchAudioRoom != null) {
            if (switchAudioRoom.transaction.equals(transaction)) {
                //收到响应时先判断是否已超时
                if (switchAudioRoom.isTimeout()) {
                    // A late reply fails the switch and also ends any pending test switch.
                    clearSwitchRoomWaitCmd();
                    if (isJustAudioSwitching) {
                        isJustAudioSwitching = false;

                        if (mAudioTestRoomSwitchListener != null) {
                            mAudioTestRoomSwitchListener.onAudioTestRoomSwitchCompleted(false);
                        }
                    }
                    if (mJanusSwitchRoomListener != null) {
                        mJanusSwitchRoomListener.onSwitchCompleted(false, "audio timeout");
                    }
                    return true;
                }

                // An ack is only an acknowledgement, so the wait keeps waiting for the real
                // result.
                if ("ack".equals(obj.optString("janus", ""))) {
                    return true;
                }

                switchAudioRoom.waitState = WAIT_STATE_RESPONSE;
                final JSONObject pluginData = obj.optJSONObject("plugindata");
                final JSONObject data = pluginData != null ? pluginData.optJSONObject("data") : null;
                // Example: target 5, reply with room 5 and the local id gives OK; room 6 gives
                // responseOK false.
                if (data != null && "roomchanged".equals(data.optString("audiobridge", null))
                        && roomInfoBean.userId == data.optLong("id", 0)
                        && wantToRoomId == data.optLong("room", -1)) {
                    switchAudioRoom.responseOK = true;
                } else {
                    switchAudioRoom.responseOK = false;
                }

                // Test-room switches and full switches are judged by different methods.
                if (isJustAudioSwitching) {
                    judgeSwitchAudioTestResponse(obj);
                } else {
                    judgeSwitchResponse(obj);
                }

                return true;
            } else if (switchAudioRoom.isTimeout()) {
                clearSwitchRoomWaitCmd();
                if (isJustAudioSwitching) {
                    isJustAudioSwitching = false;

                    if (mAudioTestRoomSwitchListener != null) {
                        mAudioTestRoomSwitchListener.onAudioTestRoomSwitchCompleted(false);
                    }
                }

                if (mJanusSwitchRoomListener != null) {
                    mJanusSwitchRoomListener.onSwitchCompleted(false, "audio timeout");
                }
            }
        }

        // Same flow as audio, except success needs videoroom "roomchanged", the local id, and
        // sub_room equal to the target.
        if (switchVideoRoom != null) {
            if (switchVideoRoom.transaction.equals(transaction)) {
                if (switchVideoRoom.isTimeout()) {
                    clearSwitchRoomWaitCmd();
                    if (mJanusSwitchRoomListener != null) {
                        mJanusSwitchRoomListener.onSwitchCompleted(false, "video timeout");
                    }
                    return true;
                }

                // Acks leave the video wait in WAITING.
                if ("ack".equals(obj.optString("janus", ""))) {
                    return true;
                }

                switchVideoRoom.waitState = WAIT_STATE_RESPONSE;
                final JSONObject pluginData = obj.optJSONObject("plugindata");
                final JSONObject data = pluginData != null ? pluginData.optJSONObject("data") : null;
                // The video reply carries the target in "sub_room", not "room".
                if (data != null && "roomchanged".equals(data.optString("videoroom", null))
                        && roomInfoBean.userId == data.optLong("id", 0)
                        && wantToRoomId == data.optLong("sub_room", -1)) {
                    switchVideoRoom.responseOK = true;
                } else {
                    switchVideoRoom.responseOK = false;
                }

                judgeSwitchResponse(obj);
                return true;
            } else if (switchVideoRoom.isTimeout()) {
                // Fails the whole switch and clears both waits.
                clearSwitchRoomWaitCmd();
                if (mJanusSwitchRoomListener != null) {
                    mJanusSwitchRoomListener.onSwitchCompleted(false, "video timeout");
                }
            }
        }

        // Subscribe reply: "switched" equal to "ok" in any case is success, and data.id then
        // becomes the current feed. Failures report error_code. Timeouts report feed 0.
        if (subscribeVideo != null) {
            if (subscribeVideo.transaction.equals(transaction)) {
                if (subscribeVideo.isTimeout()) {
                    //超时了，就当原来订阅的视频有效,没有任何操作
                    subscribeVideo = null;

                    if (mOnSubscribeVideoCompleted != null) {
                        mOnSubscribeVideoCompleted.onCompleted(false, 0, "timeout");
                    }

                    return true;
                }

                if ("ack".equals(obj.optString("janus", ""))) {
                    return true;
                }

                // From here the reply counts as the real response.
                subscribeVideo.waitState = WAIT_STATE_RESPONSE;
                final JSONObject temp = obj.optJSONObject("plugindata");
                // Without plugindata the attempt is reported as a parse error for the current
                // feed.
                if (null == temp) {
                    //复位置状态
                    if (mOnSubscribeVideoCompleted != null) {
                        mOnSubscribeVideoCompleted.onCompleted(false, currentShowRemoteVideoFeedId, "parse error");
                    }

                    subscribeVideo = null;
                    return true;
                }

                final JSONObject data = temp.optJSONObject("data");

                // A missing "switched" field counts as failure.
                subscribeVideo.responseOK = "ok".equalsIgnoreCase(data.optString("switched", null));
                if (subscribeVideo.responseOK) {
                    currentShowRemoteVideoFeedId = data.optLong("id", 0);
                }

                if (mOnSubscribeVideoCompleted != null) {
                    String errorMessage = "change video feedId "
                            + (subscribeVideo.responseOK ? "OK" : "Error");

                    // On failure the message is replaced by the gateway's error_code, or "" if
                    // there is none.
                    if (!subscribeVideo.responseOK) {
                        errorMessage = data.optString("error_code", "");
                    }

                    mOnSubscribeVideoCompleted.onCompleted(subscribeVideo.responseOK, currentShowRemoteVideoFeedId, errorMessage);
                }

                subscribeVideo = null;
                return true;
            } else if (subscribeVideo.isTimeout()) {
                //超时了，就当原来订阅的视频有效,没有任何操作
                subscribeVideo = null;

                if (mOnSubscribeVideoCompleted != null) {
                    mOnSubscribeVideoCompleted.onCompleted(false, 0, "timeout");
                }
            }
        }

        // A matching reply clears the wait whether or not it was late. An ack before the timeout
        // is consumed and the wait is kept.
        if (notifyVideoMute != null) {
            if (notifyVideoMute.transaction.equals(transaction)) {
                // A late reply is only logged, and then cleared like any other.
                if (notifyVideoMute.isTimeout()) {
                    printe("------------notify video mute timeout---------");
                } else {
                    if ("ack".equals(obj.optString("janus", ""))) {
                        return true;
                    }

                    printe("------------notify video mute " + obj.optString("janus", "null"));
                }

                notifyVideoMute = null;
                return true;
            } else if (notifyVideoMute.isTimeout()) {
                // Cleared on an unrelated message once late, without consuming that message.
                notifyVideoMute = null;
                printe("------------notify video mute timeout---------");
            }
        }

        return false;
    }

    /**
     * Wraps the text in dashes under the JanusClient2 log tag. printe does the same at error
     * level.
     */
    private void printi(String content) {
        Log.i("JanusClient2", "---" + content + "---");
    }

    private void printe(String content) {
        Log.e("JanusClient2", "---" + content + "---");
    }

}
