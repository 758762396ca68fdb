/*
 * Runs a Janus video-room session over a message dispatcher. When the socket connects it sends a
 * create request and takes the session id from the reply. It then attaches a publisher handle,
 * plus one subscriber handle for each publisher listed in room events. Replies are matched to
 * pending create or attach requests by their transaction string, and each attached handle gets a
 * JanusConnector whose state machine calls back through one shared listener to send JSON, build
 * offers or answers through WebRTCUtils, and report events. An optional timer polls WebRTC stats
 * into PeerConnectionState objects on the main thread. createSession reads roomInfoBean, which
 * start assigns before calling doConnection.
 */
package com.obtania.forummaoyt.meet.janus;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.obtania.forummaoyt.meet.janus.bean.JanusMessage;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.bean.JanusRoomBean;
import com.obtania.forummaoyt.meet.janus.bean.RoomInfoBean;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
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
import com.obtania.forummaoyt.meet.janus.webrtc.RTCSurface;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.janus.webrtc.WebRTCCallback;
import com.obtania.forummaoyt.meet.janus.webrtc.WebRTCUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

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

public class JanusClient {

    /**
     * Transport type that restoreIceTransportsType puts back.
     */
    public static final PeerConnection.IceTransportsType DEFAULT_ICE_TRANSPORTS_TYPE = PeerConnection.IceTransportsType.ALL;
    /**
     * Static, so it is shared by every instance. Each createRTCConfig call replaces it with the
     * result of getBestIceType, so it holds the type used for the most recently built
     * configuration.
     */
    private static PeerConnection.IceTransportsType iceTransportsType = DEFAULT_ICE_TRANSPORTS_TYPE;

    /**
     * WebRTC helper that owns the peer connections and render surfaces, which are looked up by
     * feed id or handle id.
     */
    private final WebRTCUtils<EcerRTCSurface> mWebRTC;
    /**
     * Subscription of the stats polling timer. It is null whenever no polling runs.
     */
    private Disposable gatherPeerConnectionStatsTask;
    private final IEcerMessageHandler mMessageDispatcher;
    /**
     * One connector per attached plugin handle. Lookups scan the list in order and return the
     * first match by handle id or feed id.
     */
    private final List<JanusConnector> mConnectorList = new ArrayList<>();
    /**
     * Janus session id. While it is 0, handleMessage drops every message that is not a pending
     * create or attach reply. It is set from the create reply in preHandle, or from the first
     * business state change if still 0.
     */
    private long mSessionId = 0;
    /**
     * Makes repeated shutdown calls release the dispatcher, connectors and WebRTC only once.
     */
    private boolean hasShutdown = false;
    private RoomInfoBean roomInfoBean;
    /**
     * Requests sent and still waiting for a reply, matched by transaction. Every access
     * synchronizes on this list itself.
     */
    private final List<WaitJanusResult> waitJanusResult = new ArrayList<>();
    private OnRemoteRenderReadyListener<EcerRTCSurface> mOnRemoteRenderReadyListener;
    private JanusEventListener mJanusEventListener;
    private StateMachine.StateMachineListener<JanusBaseState> mStateMachineListener;
    /**
     * Set by the first createRoom call and never reset, shutdown included, so only the first
     * handle created by this instance starts with room creation.
     */
    private boolean hasSendCreate = false;
    private PeerConnectStatsObserver mPeerConnectStatsObserver;
    private IMessageDispatcherStateChangeListener mExternalListener;
    /**
     * Last configure request seen from a StateConfig, kept so resendConfigForH5 can send it again
     * with a new video flag.
     */
    private JSONObject janusConfigJson;

    /**
     * Builds the WebRTC helper from the ICE server list, the surface factory and the frame
     * listener, then installs the config provider. The message handler and state listener are set
     * on the dispatcher before init so they are in place when init runs.
     */
    public JanusClient(Activity activity, long myId, String wssUrl, IEcerMessageHandler iMessageDispatcher, RTCUserInfo localUserInfo) {
        //创建WEBRTC工具对象
        mWebRTC = new WebRTCUtils<>(activity, myId, localUserInfo, getIceServers(), createRTCSurfaceCreator(), createFrameChangeListener());
        // WebRTCUtils asks this provider for a configuration, and each call may change the static
        // transport type.
        mWebRTC.setRTCConfigProvider(this::createRTCConfig);

        //创建ws连接对象
        mMessageDispatcher = iMessageDispatcher;
        mMessageDispatcher.setMessageHandler(createMessageHandler());
        mMessageDispatcher.setOnStateChangeListener(createIMListener());
        // The application context is passed, not the activity itself.
        mMessageDispatcher.init(activity.getApplicationContext(), wssUrl, 0);
    }

    private List<PeerConnection.IceServer> getIceServers() {
        return ICEServerChooseUtils.getIceServers();
    }

    /**
     * Only a starting point for the next configuration: createRTCConfig passes the value through
     * getBestIceType before using it and stores what comes back.
     */
    public static void setIceTransportsType(PeerConnection.IceTransportsType type) {
        JanusClient.iceTransportsType = type;
    }

    /**
     * True only when the static type currently equals RELAY, which after a config build is the
     * type that build chose.
     */
    public static boolean isIceRelayType() {
        return PeerConnection.IceTransportsType.RELAY == iceTransportsType;
    }

    public static void restoreIceTransportsType() {
        JanusClient.iceTransportsType = DEFAULT_ICE_TRANSPORTS_TYPE;
    }

    /**
     * Builds a new configuration with the current ICE server list. The chosen transport type is
     * written back to the static field first, so the next call starts from it.
     */
    private PeerConnection.RTCConfiguration createRTCConfig() {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(getIceServers());
        iceTransportsType = ICEServerChooseUtils.getBestIceType(iceTransportsType);
        rtcConfig.iceTransportsType = iceTransportsType;
        return rtcConfig;
    }

    /**
     * WebRTCUtils calls this factory to build each EcerRTCSurface through its constructor.
     */
    private WebRTCUtils.RTCSurfaceCreator<EcerRTCSurface> createRTCSurfaceCreator() {
        return EcerRTCSurface::new;
    }

    private WebRTCUtils.OnRenderFrameSizeListener<EcerRTCSurface> createFrameChangeListener() {
        return new WebRTCUtils.OnRenderFrameSizeListener<EcerRTCSurface>() {
            // The surface is told about its first frame before the external listener, so the
            // listener sees a surface that has already updated itself.
            @Override
            public void onStartRender(EcerRTCSurface sRef) {
                sRef.onStartRender();
                if (mOnRemoteRenderReadyListener != null) {
                    mOnRemoteRenderReadyListener.onStartRender(sRef);
                }
            }

            // Size and rotation changes only reach the external listener. Without one set they are
            // dropped.
            @Override
            public void onFrameSizeChanged(EcerRTCSurface sRef, int videoWidth, int videoHeight, int rotation) {
                if (mOnRemoteRenderReadyListener != null) {
                    mOnRemoteRenderReadyListener.onFrameSizeChanged(sRef, videoWidth, videoHeight, rotation);
                }
            }
        };
    }

    /**
     * Created lazily and cached, so every connector built by createJanusConnector shares this
     * single listener and the client state it touches.
     */
    private StateMachine.StateMachineListener<JanusBaseState> getStateMachineListener() {
        if (mStateMachineListener == null) {
            mStateMachineListener = new StateMachine.StateMachineListener<JanusBaseState>() {
                @Override
                public void onStateChanged(int type, JanusBaseState stateBean, String error) {
                    // A business state change means the connector moved to a state that may have
                    // JSON to send.
                    if (StateMachine.STATE_BUSINESS_STATE_CHANGE == type) {
                        if (stateBean == null) {
                            return;
                        }
                        // The session id is adopted from the state only while none is known, so
                        // the create reply's value is not overwritten.
                        if (0 == mSessionId) {
                            mSessionId = stateBean.sessionId;
                        }
                        // Trickle states batch ICE candidates. Each non-empty cached candidate is
                        // sent as raw text, and then the cache is cleared so the next state change
                        // does not send the same candidates again.
                        if (stateBean instanceof StateTrickle) {
                            StateTrickle stateTrickleBean = (StateTrickle) stateBean;
                            for (String candidate : stateTrickleBean.getAllCacheCandidate()) {
                                if (candidate.length() <= 0) {
                                    continue;
                                }
                                Message message = new Message();
                                message.content = candidate;
                                mMessageDispatcher.send(message);
                            }
                            stateTrickleBean.clearCacheCandidate();
                        }

                        // After any candidates, the state's own request is sent if it has one. An
                        // empty JSON string means this state sends nothing.
                        String json = stateBean.getJanusJSON();
                        if (json.length() > 0) {
                            Message message = new JanusMessage(stateBean);
                            mMessageDispatcher.send(message);
                            //记录下janus配置，备用
                            if (stateBean instanceof StateConfig) {
                                recordJanusConfigJson(json);
                            }
                        }
                    } else if (StateMachine.STATE_ERROR == type) {
                        // Errors are logged and passed on as a "stateMachine" event. runOnUIThread
                        // posts only through the remote render listener, so with none set the
                        // event is not delivered. The event listener is checked again inside the
                        // runnable because shutdown may clear it before the post runs.
                        printe("------------------state machine state error, " + error + "--------------------- " + stateBean);
                        if (mJanusEventListener != null) {
                            runOnUIThread(() -> {
                                if (mJanusEventListener != null) {
                                    mJanusEventListener.onJanusEvent("stateMachine", error);
                                }
                            });
                        }
                    } else if (StateMachine.STATE_SHUTDOWN == type) {
                        printe("--------------stateMachine shutdown--------- " + stateBean);
                    }
                }

                // Answers commands from a connector's state machine. paramState stays at its
                // default unless a case sets it. OK means handled now. ASYNC means the result
                // comes later through handleAsyncData, when a WebRTC callback fires for that
                // handle.
                @Override
                public InputParamBean getInputParam(String inputSource, JanusBaseState janusBaseState, Object... sideParam) {
                    InputParamBean bean = new InputParamBean();
                    switch (inputSource) {
                        // Reattach drops the existing connector for the publisher's feed, which
                        // also removes its peer connection and detaches its surface. It then sends
                        // a fresh subscriber attach, whose reply builds a new connector in
                        // addNewStream.
                        case JanusBaseState.CMD_REATTACH_PLUGIN:
                            if (sideParam != null) {
                                if (sideParam[0] instanceof JanusPublisherBean) {
                                    //删除旧的connector后重新attach
                                    JanusPublisherBean pBean = (JanusPublisherBean) sideParam[0];
                                    removeJanusConnectorByFeedId(pBean.feedId);
                                    attachPlugin(false, pBean);
                                    bean.paramState = InputParamBean.PARAM_STATE_OK;
                                }
                            }
                            break;
                        // Resends the current state's request for this handle if it has one.
                        // paramState is left unchanged here.
                        case JanusBaseState.CMD_RESEND_CANDIDATE:
                            JanusConnector connector = getJanusConnectorByHandleId(janusBaseState.handleId);
                            if (connector != null) {
                                JanusBaseState baseState = connector.getCurrentState();
                                if (baseState != null) {
                                    if (baseState.getJanusJSON().length() > 0) {
                                        Message message = new JanusMessage(baseState);
                                        mMessageDispatcher.send(message);
                                    }
                                }
                            }
                            break;
                        // The publisher flag is true so that onSetSuccess treats the first local
                        // description set on this handle as the offer to send with configure.
                        case JanusBaseState.CMD_CREATE_OFFER:
                            mWebRTC.createOffer(createWebRTCCallback(janusBaseState.handleId, true, inputSource));
                            bean.paramState = InputParamBean.PARAM_STATE_ASYNC;
                            break;
                        // Subscriber path. A remote peer connection is built from the offer
                        // received from Janus. The flag is false, so once the local answer is set,
                        // onSetSuccess sends start.
                        case JanusBaseState.CMD_CREATE_REMOTE_PC:
                            if (sideParam != null && sideParam[0] instanceof SessionDescription) {
                                mWebRTC.createRemotePC(createWebRTCCallback(janusBaseState.handleId, false, inputSource), (SessionDescription) sideParam[0]);
                                bean.paramState = InputParamBean.PARAM_STATE_ASYNC;
                            }
                            break;
                        // Applies the SDP received from Janus to this handle's connection. The
                        // flag is true, so onSetSuccess finds a remote description already present
                        // and sends nothing more.
                        case JanusBaseState.CMD_SET_REMOTE_SDP:
                            if (sideParam != null && sideParam[0] instanceof SessionDescription) {
                                mWebRTC.setRemoteDescription(createWebRTCCallback(janusBaseState.handleId, true, inputSource), (SessionDescription) sideParam[0]);
                                bean.paramState = InputParamBean.PARAM_STATE_ASYNC;
                            }
                            break;
                        // Two forms arrive here. One is a server event object, reported with its
                        // "janus" field as the type and its "reason" field, which defaults to
                        // "Error". The other is a "netQuality" tuple.
                        case JanusBaseState.CMD_JANUS_EVENT:
                            if (sideParam != null && sideParam[0] instanceof JSONObject) {
                                JSONObject event = (JSONObject) sideParam[0];
                                String type = event.optString("janus", "");
                                String reason = event.optString("reason", "Error");
                                printe("-----type: " + type + " event: " + reason);
                                if (mJanusEventListener != null) {
                                    runOnUIThread(() -> {
                                        if (mJanusEventListener != null) {
                                            mJanusEventListener.onJanusEvent(type, reason);
                                        }
                                    });
                                }
                            } else if (sideParam != null && "netQuality".equals(sideParam[0])) {
                                // The casts require an Integer at index 1 and a Long at index 2.
                                // The reason string is "userId-quality", so user 42 at quality 3
                                // gives "42-3".
                                int quality = (int) sideParam[1];
                                long userId = (long) sideParam[2];
                                runOnUIThread(() -> {
                                    if (mJanusEventListener != null) {
                                        mJanusEventListener.onJanusEvent("netQuality", userId + "-" + quality);
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                    return bean;
                }

                // Output results need no action from the client.
                @Override
                public void onOutput(JanusBaseState janusBaseState, HandleDataResultBean handleDataResultBean) {
                }
            };
        }
        return mStateMachineListener;
    }

    public void setIMStateListener(IMessageDispatcherStateChangeListener listener) {
        this.mExternalListener = listener;
    }

    public void setJanusEventListener(JanusEventListener mJanusEventListener) {
        this.mJanusEventListener = mJanusEventListener;
    }

    /**
     * Room info is stored before connecting because createSession, createRoom and attachPlugin all
     * read it. Stats polling starts only if an observer was set before this call.
     */
    public void start(RoomInfoBean roomInfoBean) {
        this.roomInfoBean = roomInfoBean;
        mMessageDispatcher.doConnection();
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
     * Stats polling stops on every call, while the dispatcher, connectors and WebRTC are released
     * only on the first call. Lists and listeners are cleared every time. Clearing the render
     * listener also stops every later UI post from this class.
     */
    public void shutdown(String msg) {
        stopGatherPeerConnectionStatsTask();
        if (!hasShutdown) {
            mMessageDispatcher.shutdown(msg);
            for (JanusConnector connector : mConnectorList) {
                connector.shutdown();
            }
            mWebRTC.shutdown();
        }
        // Cleared outside the guard, so a repeated call still leaves the client empty.
        mConnectorList.clear();
        clearWaitJanusResult();
        hasShutdown = true;
        mPeerConnectStatsObserver = null;
        mOnRemoteRenderReadyListener = null;
        mJanusEventListener = null;
    }

    public WebRTCUtils<EcerRTCSurface> getWebRTC() {
        return mWebRTC;
    }

    /**
     * Every connector shares the listener returned by getStateMachineListener.
     */
    private JanusConnector createJanusConnector(long handleId, JanusPublisherBean pBean) {
        JanusConnector connector = new JanusConnector(handleId, pBean);
        connector.setStateMachineListener(getStateMachineListener());
        return connector;
    }

    /**
     * Returns 0 when no connector has this feed id, so 0 stands for not found.
     */
    public long convert2HandleId(long userId) {
        JanusConnector connector = getJanusConnectorByFeedId(userId);
        if (connector != null) {
            return connector.getHandleId();
        }
        return 0;
    }

    /**
     * Returns 0 when no connector has this handle id.
     */
    public long convert2FeedId(long handleId) {
        JanusConnector connector = getJanusConnectorByHandleId(handleId);
        if (connector != null) {
            return connector.getFeedId();
        }
        return 0;
    }

    private JanusConnector getJanusConnectorByHandleId(long handleId) {
        for (JanusConnector connector : mConnectorList) {
            if (connector.getHandleId() == handleId) {
                return connector;
            }
        }
        return null;
    }

    private JanusConnector getJanusConnectorByFeedId(long feedId) {
        for (JanusConnector connector : mConnectorList) {
            if (connector.getFeedId() == feedId) {
                return connector;
            }
        }
        return null;
    }

    /**
     * The unpublished and leaving checks run first, and their result is not used here, so those
     * messages still reach connectors. A message goes to the connector whose handle matches the
     * sender. If none matches, for example when the sender is 0 because the field is absent, every
     * connector gets it.
     */
    private void handleData(long handleId, InputParamBean paramBean) {
        handleCommonCmd((JSONObject) paramBean.param);

        JanusConnector connector = getJanusConnectorByHandleId(handleId);
        if (connector != null) {
            connector.handleData(paramBean);
        } else {
            //没有找到对应的connector时，交给所有connector处理
            for (JanusConnector c : mConnectorList) {
                c.handleData(paramBean);
            }
        }
    }

    //处理unpublished和leaving消息
    private boolean handleCommonCmd(JSONObject janusData) {
        if (janusData.toString().toLowerCase().contains("unpublished")) {
            try {
                JSONObject plugindata = janusData.optJSONObject("plugindata");
                JSONObject data = plugindata.optJSONObject("data");
                // optLong gives 0 when the field is absent, so the surface lookup then runs for
                // feed 0.
                final long feedId = data.optLong("unpublished");
                final EcerRTCSurface rtcSurface = mWebRTC.findRTCSurfaceByFeedId(feedId);
                if (rtcSurface != null) {
                    // Disabling video is posted to the UI thread. Returning right after the post
                    // skips the leaving check for the same message.
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            rtcSurface.setVideoDisable(true);
                        }
                    });
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The leaving feed id identifies the connector, peer connection and surface to remove.
        if (janusData.toString().toLowerCase().contains("leaving")) {
            try {
                JSONObject plugindata = janusData.optJSONObject("plugindata");
                JSONObject data = plugindata.optJSONObject("data");
                long leaverId = data.optLong("leaving");
                removeJanusConnectorByFeedId(leaverId);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Tells the render listener on the UI thread that a surface is going away. A null surface
     * posts nothing.
     */
    private void detachRTCSurface(EcerRTCSurface rtcSurface) {
        if (rtcSurface != null) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnRemoteRenderReadyListener != null) {
                        mOnRemoteRenderReadyListener.onRemoteRenderLeaving(rtcSurface);
                    }
                }
            });
        }
    }

    /**
     * Only the first connector with this feed id is removed. The surface is looked up before the
     * peer connection is removed and then handed to the listener. Callers use this to replace a
     * feed's old connector before attaching a new one.
     */
    public void removeJanusConnectorByFeedId(long feedId) {
        JanusConnector oldConnector = getJanusConnectorByFeedId(feedId);
        if (oldConnector != null) {
            oldConnector.shutdown();
            mConnectorList.remove(oldConnector);
            EcerRTCSurface rtcSurface = mWebRTC.findRTCSurfaceByFeedId(feedId);
            mWebRTC.removePeerConnection(feedId, oldConnector.getHandleId());
            detachRTCSurface(rtcSurface);
        }
    }

    /**
     * Results for a state that returned ASYNC. They are discarded when no connector has the
     * handle, for example after the feed was removed.
     */
    private void handleAsyncData(long handleId, InputParamBean paramBean) {
        JanusConnector connector = getJanusConnectorByHandleId(handleId);
        if (connector != null) {
            connector.handleAsyncData(paramBean);
        }
    }

    private void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    /**
     * All UI work in this class goes through the remote render listener. With no listener set, the
     * runnable is silently dropped rather than run here.
     */
    private void runOnUIThread(Runnable runnable, int delay) {
        if (mOnRemoteRenderReadyListener != null) {
            mOnRemoteRenderReadyListener.runOnMainThread(runnable, delay);
        }
    }

    /**
     * Only logs. The message that triggered it is dropped and not queued.
     */
    private void retry() {
        printi("--- need retry ---");
    }

    /**
     * Each incoming text is parsed as JSON. Replies to pending create or attach requests are
     * consumed first. Anything arriving before a session exists is dropped. Otherwise any
     * publishers in a room event are attached, and the message is then routed by sender. Parse
     * errors are caught and logged.
     */
    private IMessageHandler createMessageHandler() {
        return new IMessageHandler() {
            @Override
            public void handleMessage(Message message) {
                try {
                    JSONObject janusJSON = new JSONObject(message.content);
                    //先处理需要预处理的消息
                    if (preHandle(janusJSON)) {
                        return;
                    }
                    //sessionId为0说明会话还没有创建成功
                    if (0 == mSessionId) {
                        retry();
                        return;
                    }
                    //有些消息可能需要处理两次,所以这里没有用else if
                    JanusRoomBean roomInfo = extractRoomInfo(janusJSON);
                    if (roomInfo != null) {
                        List<JanusPublisherBean> pBeans = roomInfo.publishers;
                        if (pBeans != null && pBeans.size() > 0) {
                            for (JanusPublisherBean pBean : pBeans) {
                                pBean.roomId = roomInfo.room;
                                attachPlugin(false, pBean);
                            }
                        }
                    }
                    InputParamBean paramBean = new InputParamBean();
                    paramBean.param = janusJSON;
                    paramBean.paramState = InputParamBean.PARAM_STATE_OK;
                    // Sender is the plugin handle the message belongs to. optLong yields 0 when it
                    // is absent, which makes handleData broadcast the message.
                    long sender = janusJSON.optLong("sender");
                    handleData(sender, paramBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Messages without a transaction are never replies to a pending request. A create reply sets
     * the session id, starts ping-pong and queues the publisher attach. An attach reply builds the
     * connector. Matched entries with any other command stay pending. The result is true only when
     * a create or attach reply was consumed.
     */
    private boolean preHandle(JSONObject janusMessage) {
        String transaction = janusMessage.optString("transaction", "");
        if (transaction.length() <= 0) return false;
        synchronized (waitJanusResult) {
            boolean needReturn = false;
            JanusPublisherBean pendingPublisher = null;
            Iterator<WaitJanusResult> iterator = waitJanusResult.iterator();
            while (iterator.hasNext()) {
                WaitJanusResult waitJanusResult = iterator.next();
                if (waitJanusResult.transaction.equals(transaction)) {
                    if ("create".equals(waitJanusResult.cmd)) {
                        JSONObject data = janusMessage.optJSONObject("data");
                        long sessionId = data.optLong("id");
                        mSessionId = sessionId;
                        mMessageDispatcher.startPingPong(sessionId);

                        JanusPublisherBean pBean = new JanusPublisherBean();
                        // Own feed, room and display name from the room info become the publisher
                        // attached after the session exists.
                        pBean.feedId = roomInfoBean.userId;
                        pBean.roomId = roomInfoBean.roomId;
                        pBean.nickName = roomInfoBean.display;
                        iterator.remove();
                        pendingPublisher = pBean;
                        needReturn = true;
                    } else if ("attach".equals(waitJanusResult.cmd)) {
                        JSONObject data = janusMessage.optJSONObject("data");
                        long handleId = data.optLong("id");
                        addNewStream(handleId, waitJanusResult);
                        iterator.remove();
                        needReturn = true;
                    }
                }
            }
            // The attach adds a pending entry to the same list. Doing it after the loop avoids a
            // ConcurrentModificationException from the iterator, and the nested lock inside
            // addWaitJanusResult is reentrant.
            if (pendingPublisher != null) {
                attachPlugin(true, pendingPublisher);
            }
            return needReturn;
        }
    }

    /**
     * Sends a "message" request for the given handle with the current session id and a fresh
     * 12-character transaction, and no body.
     */
    private void kickSelf(long handleId) {
        try {
            JSONObject byeJson = new JSONObject();
            byeJson.put("janus", "message");
            byeJson.put("session_id", mSessionId);
            byeJson.put("handle_id", handleId);
            byeJson.put("transaction", RandomUtils.randomString(12));
            mMessageDispatcher.send(new Message(byeJson.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any older connector for the same feed is replaced. The first handle created by this instance
     * starts in the room creation state, and later handles start in a join state. Session, handle
     * and feed ids are filled in before the state is given to the connector.
     */
    private void addNewStream(long handleId, WaitJanusResult waitJanusResult) {
        printe("--------createJanusConnector addNewStream()---------");
        //删除相同feedId的旧connector
        removeJanusConnectorByFeedId(waitJanusResult.feedId);

        JanusConnector connector = createJanusConnector(handleId, waitJanusResult.publisherBean);
        mConnectorList.add(connector);
        JanusBaseState currentState = createRoom(handleId);
        if (currentState == null) {
            currentState = new StateJoin(waitJanusResult.isPublisher, roomInfoBean.userId,
                    waitJanusResult.publisherBean);
        }
        currentState.sessionId = mSessionId;
        currentState.handleId = handleId;
        currentState.feedId = waitJanusResult.feedId;
        connector.setCurrentState(currentState);
    }

    /**
     * Only "event" messages are parsed. plugindata.data is read back as JSON text and mapped by
     * Gson onto JanusRoomBean. Non-events and parse failures give null.
     */
    private JanusRoomBean extractRoomInfo(JSONObject janusJSON) {
        try {
            if ("event".equals(janusJSON.optString("janus"))) {
                JSONObject plugindata = janusJSON.optJSONObject("plugindata");
                String data = plugindata.optString("data");
                Gson gson = new Gson();
                return gson.fromJson(data, JanusRoomBean.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The pending entry's cmd is the state name, and preHandle compares it to "create", so that
     * name must match. The room id fills the feedId slot, which the create branch of preHandle
     * never reads.
     */
    private void createSession() {
        StateCreate createBean = new StateCreate();
        String createSessionJSON = createBean.getJanusJSON();

        JanusPublisherBean pBean = new JanusPublisherBean();
        pBean.feedId = roomInfoBean.userId;
        pBean.nickName = roomInfoBean.display;
        // Registered before sending, so a quick reply finds it.
        addWaitJanusResult(new WaitJanusResult(createBean.stateName,
                false, createBean.transaction, roomInfoBean.roomId, pBean));
        mMessageDispatcher.send(new Message(createSessionJSON));
    }

    /**
     * Clearing under the lock keeps it from racing preHandle's iteration.
     */
    private void clearWaitJanusResult() {
        synchronized (waitJanusResult) {
            waitJanusResult.clear();
        }
    }

    /**
     * Synchronized on the list, and reentrant when reached from preHandle, which already holds the
     * lock.
     */
    private void addWaitJanusResult(WaitJanusResult waitJanusResult) {
        synchronized (this.waitJanusResult) {
            this.waitJanusResult.add(waitJanusResult);
        }
    }

    /**
     * Returns null on every call after the first, which tells addNewStream to use a join state
     * instead. The room id is narrowed to int, so ids above Integer.MAX_VALUE wrap, and 2147483648
     * becomes -2147483648.
     */
    private StateCreateRoom createRoom(long handleId) {
        if (hasSendCreate) {
            return null;
        }
        hasSendCreate = true;
        JanusPublisherBean publisherBean = new JanusPublisherBean();
        publisherBean.feedId = roomInfoBean.userId;
        publisherBean.roomId = roomInfoBean.roomId;
        publisherBean.nickName = roomInfoBean.display;
        StateCreateRoom bean = new StateCreateRoom(roomInfoBean.userId, publisherBean);
        bean.sessionId = mSessionId;
        bean.handleId = handleId;
        bean.feedId = roomInfoBean.userId;
        bean.createRoomId = (int) roomInfoBean.roomId;
        bean.memberLimit = roomInfoBean.memberLimit;
        bean.bitrate = roomInfoBean.bitrate;
        bean.codec = roomInfoBean.codec;
        return bean;
    }

    /**
     * The pending entry keeps the feed id and publisher bean so the attach reply can replace that
     * feed's old connector and build the new one. preHandle matches it by comparing cmd to
     * "attach".
     */
    private void attachPlugin(boolean isPublisher, JanusPublisherBean pBean) {
        StateAttach stateAttach = new StateAttach(isPublisher, roomInfoBean.userId, roomInfoBean.meetId, pBean);
        stateAttach.sessionId = mSessionId;
        stateAttach.feedId = pBean.feedId;
        String attachJSON = stateAttach.getJanusJSON();
        // Registered before sending, so a quick reply finds it.
        addWaitJanusResult(new WaitJanusResult(stateAttach.stateName, isPublisher,
                stateAttach.transaction, pBean.feedId, pBean));
        mMessageDispatcher.send(new Message(attachJSON));
    }

    /**
     * Stored on the UI thread, so nothing is recorded without a render listener, and
     * resendConfigForH5 sees the value only after the post runs.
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
     * Edits the stored configure request in place, setting body.video and a new transaction, and
     * sends it again. Nothing is sent before a config is recorded, and a missing body throws
     * NullPointerException, which is caught.
     */
    public void resendConfigForH5(boolean video) {
        if (janusConfigJson != null) {
            try {
                JSONObject body = janusConfigJson.optJSONObject("body");
                body.put("video", video);
                janusConfigJson.put("transaction", RandomUtils.randomString(12));
                mMessageDispatcher.send(new Message(janusConfigJson.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatcher events are forwarded to the external listener when one is set. A successful
     * connect also sends a new create request, once per successful connect, after the external
     * listener is notified.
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
                if (mExternalListener != null) {
                    mExternalListener.onConnectSuccess();
                }
                createSession();
            }

            @Override
            public void onConnectFailed() {
                if (mExternalListener != null) {
                    mExternalListener.onConnectFailed();
                }
            }

            @Override
            public void onDisconnected(boolean manual, String reason) {
                if (mExternalListener != null) {
                    mExternalListener.onDisconnected(manual, reason);
                }
            }
        };
    }

    /**
     * The index is passed through to WebRTCUtils unchanged.
     */
    public EcerRTCSurface getSurfaceRender(int index) {
        return mWebRTC.getSurfaceRender(index);
    }

    public EcerRTCSurface getLocalSurfaceRender() {
        return mWebRTC.getLocalSurfaceRender();
    }

    /**
     * Does nothing when there is no local surface yet.
     */
    public void setLocalVideoMirror(boolean mirror) {
        EcerRTCSurface localRender = getLocalSurfaceRender();
        if (localRender != null) {
            localRender.setMirror(mirror);
        }
    }

    /**
     * This listener is also the only route for UI-thread work, and shutdown clears it.
     */
    public void setOnRemoteRenderReadyListener(OnRemoteRenderReadyListener<EcerRTCSurface> listener) {
        mOnRemoteRenderReadyListener = listener;
    }

    /**
     * Clearing the observer map means the next polling run starts with fresh cached states for
     * every handle.
     */
    private void stopGatherPeerConnectionStatsTask() {
        printe("--------stopGatherPeerConnectionStats---------");
        if (gatherPeerConnectionStatsTask != null) {
            gatherPeerConnectionStatsTask.dispose();
        }
        gatherPeerConnectionStatsTask = null;
        peerConnectionStatsObserverMap.clear();
    }

    /**
     * Any running task is stopped first, so at most one timer exists. Observable.interval uses the
     * same value as the initial delay and the period, so 2000 means a first poll after 2 s and
     * then one every 2 s. observeOn delivers each tick on the main thread.
     */
    private void startGatherPeerConnectionStatsTask(int delay) {
        stopGatherPeerConnectionStatsTask();
        printe("--------startGatherPeerConnectionStats---------");
        gatherPeerConnectionStatsTask = Observable.interval(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> gatherPeerConnectionStats());
    }

    /**
     * It takes effect only if set before start. shutdown clears it.
     */
    public void setPeerConnectStatsObserver(PeerConnectStatsObserver callback) {
        mPeerConnectStatsObserver = callback;
    }

    /**
     * One stats observer per handle id, reused across polls so each keeps its own
     * PeerConnectionState. Cleared when polling stops.
     */
    private final Map<Long, PCStatsObserver> peerConnectionStatsObserverMap = new HashMap<>();


    /**
     * Requests stats from every wrapper that has a peer connection. The observer for each handle
     * is created on first use and then reused, and results come back later through onComplete.
     */
    private void gatherPeerConnectionStats() {
        Collection<WebRTCUtils.PeerConnectionWrapper> allPC = mWebRTC.getAllPeerConnections();
        if (allPC == null || allPC.size() <= 0) {
            return;
        }

        for (WebRTCUtils.PeerConnectionWrapper wrapper : allPC) {
            if (wrapper == null || wrapper.peerConnection == null) {
                continue;
            }
            long handleId = wrapper.handleId;

            PCStatsObserver observer = peerConnectionStatsObserverMap.get(handleId);
            if (observer == null) {
                observer = new PCStatsObserver(handleId) {
                    @Override
                    protected void onPCStatsResult(long handleId, PeerConnectionState state, StatsReport[] reports) {
                        onPeerConnectionStatsResult(handleId, state, reports);
                    }
                };
                peerConnectionStatsObserverMap.put(handleId, observer);
            }
            wrapper.peerConnection.getStats(observer, null);
        }
    }

    /**
     * Resets the media flags and media info, then rebuilds them from this batch of reports. The
     * result is copied before posting, so the reused cached state can change on the next poll
     * without altering what the observer received.
     */
    private void onPeerConnectionStatsResult(long handleId, PeerConnectionState state, StatsReport[] reports) {
        if (reports.length <= 0) {
            return;
        }
        state.hasAudio = false;
        state.hasVideo = false;
        state.clearMediaInfo();
        boolean sendSsrc = false;
        for (StatsReport statsReport : reports) {
            if (statsReport == null) {
                continue;
            }
            StatsReport.Value[] values = statsReport.values;
            if (values == null || values.length <= 0) {
                continue;
            }
            String type = statsReport.type;
            // sendSsrc turns true at the first ssrc report with bytesSent and stays true. From
            // then on, reports with bytesReceived are skipped. For example, with reports in the
            // order receive-audio then send-video, both are analysed, but in the order send-video
            // then receive-audio only the send report is.
            switch (type) {
                case "localcandidate":
                case "remotecandidate":
                    boolean isLocal = "localcandidate".equals(type);
                    for (StatsReport.Value value : values) {
                        concatStatsConnectInfo(isLocal, state, value);
                    }
                    break;
                case "ssrc": {
                    if (!sendSsrc) {
                        for (StatsReport.Value value : values) {
                            if ("bytesSent".equals(value.name)) {
                                sendSsrc = true;
                                break;
                            }
                        }
                    }
                    boolean receiveSsrc = true;
                    if (sendSsrc) {
                        for (StatsReport.Value value : values) {
                            if ("bytesReceived".equals(value.name)) {
                                receiveSsrc = false;
                                break;
                            }
                        }
                    }
                    if (receiveSsrc) {
                        //ssrc has audio or video, we should analyse it
                        boolean isAudio = false;
                        for (StatsReport.Value value : values) {
                            if ("mediaType".equals(value.name)) {
                                isAudio = "audio".equals(value.value);
                                break;
                            }
                        }
                        for (StatsReport.Value value : values) {
                            concatStatsMediaInfo(isAudio, state, value);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
        // Copy handed to the main thread, separate from the cached state the observer keeps.
        PeerConnectionState cacheState = new PeerConnectionState();
        cacheState.copy(state);
        // Delivered on the main thread. The stats observer is checked there because shutdown may
        // have cleared it in the meantime.
        Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    if (mPeerConnectStatsObserver != null) {
                        mPeerConnectStatsObserver.onPeerConnectStateChanged(handleId, cacheState);
                    }
                }, throwable -> printe("---update peer connection state error--- " + throwable.getMessage()));
    }

    /**
     * Maps one stats value onto the state. When both delay names, or both sent and received frame
     * sizes, appear in one report, the later value in the array wins. Audio levels are stored
     * whatever isAudio says.
     */
    private void concatStatsMediaInfo(boolean isAudio, PeerConnectionState state, StatsReport.Value value) {
        if (value == null) {
            return;
        }
        switch (value.name) {
            case "googCodecName":
                if (isAudio) state.audioCodec = value.value;
                else state.videoCodec = value.value;
                break;
            case "audioInputLevel":
                state.audioInLevel = value.value;
                break;
            case "audioOutputLevel":
                state.audioOutLevel = value.value;
                break;
            case "packetsLost":
                if (isAudio) state.audioPacketsLost = value.value;
                else state.videoPacketsLost = value.value;
                break;
            case "googCurrentDelayMs":
            case "googRtt":
                if (isAudio) state.audioDelayMs = value.value;
                else state.videoDelayMs = value.value;
                break;
            case "googFrameWidthSent":
            case "googFrameWidthReceived":
                state.width = value.value;
                break;
            case "googFrameHeightReceived":
            case "googFrameHeightSent":
                state.height = value.value;
                break;
            case "mediaType":
                if (isAudio) state.hasAudio = true;
                else state.hasVideo = true;
                break;
            default:
                break;
        }
    }

    /**
     * Candidate types build up per side as a comma-separated list, with "serverreflexive"
     * shortened to "srflx". Address and port append "H : P\n" per candidate when ipAddress comes
     * before portNumber. networkType goes to networkTypeL for both sides, so the last candidate
     * report's value wins.
     */
    private void concatStatsConnectInfo(boolean isLocal, PeerConnectionState state, StatsReport.Value value) {
        if (value == null) {
            return;
        }
        String oneInfo = value.value;
        switch (value.name) {
            case "networkType":
                state.networkTypeL = oneInfo;
                break;
            case "candidateType":
                if ("serverreflexive".equals(oneInfo)) {
                    oneInfo = "srflx";
                }
                if (isLocal) {
                    if (state.candidateTypeL != null && state.candidateTypeL.length() > 0) {
                        state.candidateTypeL += ", ";
                    }
                    state.candidateTypeL += oneInfo;
                } else {
                    if (state.candidateTypeR != null && state.candidateTypeR.length() > 0) {
                        state.candidateTypeR += ", ";
                    }
                    state.candidateTypeR += oneInfo;
                }
                break;
            case "ipAddress":
                if (isLocal) {
                    state.ipAddressL += oneInfo + " : ";
                } else {
                    state.ipAddressR += oneInfo + " : ";
                }
                break;
            case "transport":
                if (isLocal) {
                    state.transportL = oneInfo;
                } else {
                    state.transportR = oneInfo;
                }
                break;
            case "portNumber":
                if (isLocal) {
                    state.ipAddressL += oneInfo + "\n";
                } else {
                    state.ipAddressR += oneInfo + "\n";
                }
                break;
            default:
                break;
        }
    }

    /**
     * One callback per command and handle. getCmd is returned as param in every async result so
     * the connector's state can tell which request the result answers.
     */
    private WebRTCCallback createWebRTCCallback(long handleId, boolean isPublisher, String cmd) {
        return new WebRTCCallback(handleId, isPublisher, cmd) {
            // After the publisher's local offer is set, a configure body with audio and video on
            // is built together with the SDP as jsep, and both go to the handle's connector.
            public void onLocalSDPSetSuccess(SessionDescription sdp) {
                printi("onLocalDescription ");
                try {
                    JSONObject body = new JSONObject();
                    body.put("request", "configure");
                    body.put("audio", true);
                    body.put("video", true);

                    JSONObject jsep = new JSONObject();
                    jsep.put("type", sdp.type.name());
                    jsep.put("sdp", sdp.description);

                    InputParamBean paramBean = new InputParamBean();
                    paramBean.paramState = InputParamBean.PARAM_STATE_OK;
                    paramBean.param = getCmd();
                    paramBean.param1 = body;
                    paramBean.param2 = jsep;
                    handleAsyncData(getHandleId(), paramBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // After the subscriber's local answer is set, a start body for the room is built
            // together with the answer SDP, and both go to the connector.
            public void onRemoteSDPSetSuccess(SessionDescription sdp) {
                printi("onRemoteDescription");
                try {
                    JSONObject body = new JSONObject();
                    body.put("request", "start");
                    body.put("room", roomInfoBean.roomId);

                    JSONObject jsep = new JSONObject();
                    jsep.put("type", sdp.type.name());
                    jsep.put("sdp", sdp.description);

                    InputParamBean paramBean = new InputParamBean();
                    paramBean.paramState = InputParamBean.PARAM_STATE_OK;
                    paramBean.param = getCmd();
                    paramBean.param1 = body;
                    paramBean.param2 = jsep;
                    handleAsyncData(getHandleId(), paramBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                printi("onIceCandidate " + iceCandidate);
                try {
                    JSONObject can = new JSONObject();
                    can.put("candidate", iceCandidate.sdp);
                    can.put("sdpMid", iceCandidate.sdpMid);
                    can.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                    InputParamBean paramBean = new InputParamBean();
                    paramBean.paramState = InputParamBean.PARAM_STATE_OK;
                    paramBean.param = getCmd();
                    paramBean.param1 = can;
                    handleAsyncData(getHandleId(), paramBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rendering needs the handle's connector for the feed id and nickname. The surface is
            // created and bound to the track on the UI thread, and the listener is checked again
            // there because shutdown may clear it.
            public void onRender(VideoTrack videoTrack) {
                printi("onRemoteRender ");
                if (mOnRemoteRenderReadyListener != null) {
                    JanusConnector connector = getJanusConnectorByHandleId(getHandleId());
                    if (connector == null) {
                        printe("No found such connector onRemoteRender: " + getHandleId());
                        return;
                    }
                    RTCUserInfo info = new RTCUserInfo();
                    info.nickname = connector.getPublisherBean().nickName;
                    final long feedId = connector.getFeedId();
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnRemoteRenderReadyListener == null) {
                                return;
                            }
                            EcerRTCSurface rtcSurface = mWebRTC.createRtcSurface(feedId, info);
                            if (rtcSurface != null) {
                                rtcSurface.setVideoTrack(videoTrack);
                                mOnRemoteRenderReadyListener.onRemoteRenderReady(rtcSurface);
                            }
                        }
                    });
                }
            }

            // The created SDP is set locally with this same callback, so onSetSuccess follows for
            // this handle.
            @Override
            public void onSDPCreateSuccess(SessionDescription sessionDescription) {
                mWebRTC.setLocalDescription(this, sessionDescription);
            }

            // Which description was just set is worked out from what the connection already holds.
            // For a publisher, no remote description means the local offer was set, so configure
            // is sent. For a subscriber, a local description means the answer was set, so start is
            // sent. The other cases only log.
            @Override
            public void onSetSuccess() {
                printi("onSetSuccess");
                PeerConnection peerConnection = mWebRTC.getPeerConnection(getHandleId());
                if (peerConnection != null) {
                    if (isPublisher()) {
                        if (peerConnection.getRemoteDescription() == null) {
                            //Local SDP
                            onLocalSDPSetSuccess(getCreatedSDP());
                            printi("Local SDP set successfully");
                        } else {
                            //Remote SDP
                            printi("Remote SDP set successfully");
                        }
                    } else {
                        if (peerConnection.getLocalDescription() != null) {
                            onRemoteSDPSetSuccess(getCreatedSDP());
                            printi("answer Local SDP set successfully");
                        } else {
                            printi("answer Remote SDP set successfully");
                        }
                    }
                } else {
                    printi("---PeerConnection error---");
                }
            }

            // Only the first video track is rendered, and a stream without video tracks renders
            // nothing.
            @Override
            public void onAddStream(MediaStream mediaStream) {
                printi("onAddStream " + mediaStream);
                if (mediaStream == null) return;
                if (mediaStream.videoTracks != null && mediaStream.videoTracks.size() >= 1) {
                    onRender(mediaStream.videoTracks.get(0));
                }
            }

            @Override
            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                printi("---onSignalingChange---");
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                printi("---onIceConnectionChange--- " + iceConnectionState);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean b) {
                printi("---onIceConnectionReceivingChange--- " + b);
            }

            // After gathering completes, marking the wrapper ready is posted with a delay of 300.
            // This happens only when a render listener exists to run the post.
            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                printi("-[]------------------onIceGatheringChange--- " + iceGatheringState + "  " + getHandleId());
                if (PeerConnection.IceGatheringState.COMPLETE == iceGatheringState) {
                    runOnUIThread(() -> {
                        //延迟300ms后再标记pc就绪
                        WebRTCUtils.PeerConnectionWrapper pcWrapper = mWebRTC.getPeerConnectionWrapper(getHandleId());
                        if (pcWrapper != null) {
                            printe("-[]------------------pc goto ready " + getHandleId());
                            pcWrapper.peerConnectionReady = true;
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
            public void onCreateFailure(String s) {
                printi("---onCreateFailure---" + s);
            }

            @Override
            public void onSetFailure(String s) {
                printi("---onSetFailure---" + s);
            }
        };
    }

    private void printi(String msg) {
        Log.i("JanusClient", "---" + msg + "---");
    }

    private void printe(String msg) {
        Log.e("JanusClient", "---" + msg + "---");
    }


    /**
     * A request awaiting its reply. A null transaction becomes "", and since preHandle ignores
     * messages with an empty transaction, such an entry never matches.
     */
    private static class WaitJanusResult {
        public String cmd;
        public boolean isPublisher;
        public String transaction;
        public long feedId;
        public final JanusPublisherBean publisherBean;

        WaitJanusResult(String cmd, boolean isPublisher, String transaction, long feedId, JanusPublisherBean pBean) {
            this.cmd = cmd;
            this.isPublisher = isPublisher;
            this.transaction = transaction;
            this.feedId = feedId;
            this.publisherBean = pBean;
            if (transaction == null) {
                this.transaction = "";
            }
        }
    }

    /**
     * Besides render events, runOnMainThread is the only way this client runs work on the UI
     * thread.
     */
    public interface OnRemoteRenderReadyListener<T extends RTCSurface> extends WebRTCUtils.OnRenderFrameSizeListener<T> {
        void runOnMainThread(Runnable runnable, int delay);

        void onRemoteRenderReady(T surface);

        void onRemoteRenderLeaving(T surface);
    }

    /**
     * getIntervalMs is read once, when start begins polling, and is used as both the first delay
     * and the period.
     */
    public interface PeerConnectStatsObserver {

        int getIntervalMs();

        void onPeerConnectStateChanged(long handleId, PeerConnectionState pcState);
    }

    /**
     * Keeps one PeerConnectionState per handle that is reused across polls. Null or empty report
     * arrays are ignored.
     */
    private abstract static class PCStatsObserver implements StatsObserver {

        private final PeerConnectionState cacheState = new PeerConnectionState();
        private long handleId;

        public PCStatsObserver(long handleId) {
            this.handleId = handleId;
        }

        @Override
        public final void onComplete(StatsReport[] statsReports) {
            if (statsReports != null && statsReports.length > 0) {
                onPCStatsResult(handleId, cacheState, statsReports);
            }
        }

        protected abstract void onPCStatsResult(long handleId, PeerConnectionState cacheState, StatsReport[] statsReports);
    }

    /**
     * type is "stateMachine", "netQuality", or the "janus" field of a server event.
     */
    public interface JanusEventListener {

        void onJanusEvent(String type, String reason);
    }
}
