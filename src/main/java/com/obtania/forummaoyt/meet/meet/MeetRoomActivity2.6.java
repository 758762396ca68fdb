package com.obtania.forummaoyt.meet.meet;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.utils.NetworkUtil;
import com.google.gson.Gson;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.bean.JanusPublisherBean;
import com.obtania.forummaoyt.meet.janus.bean.JanusRoomBean;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.message.IMessageDispatcherStateChangeListener;
import com.obtania.forummaoyt.meet.janus.utils.ICEServerChooseUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * 视频会议房间业务类
 */
public class MeetRoomActivity2 extends BaseActivity {
    /**
     * Holds the live instance for the static exit and switchNextServer calls. It is cleared by
     * releaseMeetRoomActivityInstance.
     */
    private static MeetRoomActivity2 meetRoomActivity2;

    // 视频会议UI相关
    private TextView stopVideoView;
    private ViewGroup largeSurfaceContainer;
    private EcerRTCSurface2 largeSurfaceForRemote;
    private MeetListFragment meetListFragment;

    // webRTC
    private JanusClient2 janusClient;

    private boolean hasShowAudioLossTip = false;
    private boolean hasExit = false;

    private boolean hasPublisherReachLimit = false;
    private MeetRoomActivity.BaseConfig baseConfig = null;
    private StartMeetBean startMeetBean;

    private boolean isRefreshExecuting = false;
    private boolean disableToast = true;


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
                                EcerRTCSurface surface = (EcerRTCSurface) janusClient.getWebRTC().getSurfaceRenderByFeedId(id);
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
                            bean.avState &= ~1;
                        }else{
                            bean.avState |= 1;
                        }
                    }
                    if (obj.has("audioForceMuted")){
                        if (obj.optBoolean("audioForceMuted")){
                            bean.banLevel |= 4;
                        }else{
                            bean.banLevel &= ~4;
                        }
                    }
                    if (obj.has("audioHasDevice")){
                        if (obj.optBoolean("audioHasDevice")){
                            bean.banLevel &= ~0x200;
                        }else{
                            bean.banLevel |= 0x200;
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
                bean.avState &= ~2;
            }else{
                bean.avState |= 2;
            }
        }else if (obj.has("unpublished")) {
            bean.avState &= ~2;
        }
        if (obj.has("videoForceMuted")){
            if (obj.optBoolean("videoForceMuted")){
                bean.banLevel |= 2;
            }else{
                bean.banLevel &= ~2;
            }
        }
        if (obj.has("videoHasDevice")){
            if (obj.optBoolean("videoHasDevice")){
                bean.banLevel &= ~0x100;
            }else{
                bean.banLevel |= 0x100;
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
                if ("recreate_janus".equals(s)) {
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
}
