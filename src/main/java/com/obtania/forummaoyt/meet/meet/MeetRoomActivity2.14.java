package com.obtania.forummaoyt.meet.meet;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.imservice.entity.GroupInfoChangedBean;
import com.bradanex.protobuf.imservice.entity.OriginalDataBean;
import com.bradanex.protobuf.imservice.event.PriorityEvent;
import com.bradanex.protobuf.imservice.manager.IMSocketManager;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMBuddy;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMSwitchService;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.beauty.BeautyVideoProcessor;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionUtils;
import com.obtania.forummaoyt.meet.view.FloatWindow;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import com.obtania.forummaoyt.util.SharePreferencesUtil;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Meeting room screen: holds the JanusClient2 session and reacts to IM events delivered to the
 * onEventMainThread handlers.
 */
public class MeetRoomActivity2 extends BaseActivity {
    private StartMeetBean startMeetBean;
    private JanusClient2 janusClient = null;
    private boolean isPaused = false;    //标记Activity是否paused

    private final List<Dialog> dialogList = new ArrayList<>();

    private boolean isScreenShare = false;
    private MediaPlayer mediaPlayer;
    private EcerRTCSurface2 mockLocalView;

    private TextView stopVideoView;
    private View switchCameraView;
    private View stopScreenShareView;
    private TextView msgCountView;
    private int msgCountWait = 0;
    private int msgCountChat = 0;
    private boolean enableSoundWait = false;
    private boolean enableSoundChat = false;
    private SoundPool soundPool;//声音池
    private int soundInId;
    private int soundOutId;
    private long lastGetGroupTime = 0L;
    private long currentAudioTestUserId = 0L;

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

    private ServiceConnection mediaProjectionServiceConn;

    /**
     * From API 34 a media projection may only start once a mediaProjection foreground service
     * runs, so capture starts from onServiceConnected; below 34 it starts at once. If binding
     * never connects, the runnable never runs.
     */
    private void startServiceForMediaProjection(Runnable runnable) {
        if (Build.VERSION.SDK_INT < 34) {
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

    private Intent mediaProjectionIntentHolder;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6100 is the screen-capture permission result. The held intent is cleared first so an
        // earlier one is never reused.
        if (6100 == requestCode) {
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
        } else if (5360 == requestCode) {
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
                        FloatWindow.requestFloatPermission(this, 5360);
                    })
                    .create();
            dialogList.add(tipFloatPermissionDialog);
            tipFloatPermissionDialog.show();
        }
    }

    private boolean isJustGrantFloatPermission = false;
    private AlertDialog tipFloatPermissionDialog = null;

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

    private MeetListFragment meetListFragment;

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
            avState &= ~1;
        } else {
            avState |= 1;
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
            avState &= ~2;
        } else {
            avState |= 2;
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
            banLevel |= 4;
        } else {
            banLevel &= ~4;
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
            banLevel |= 2;
        } else {
            banLevel &= ~2;
            // Lifting the video ban also sets the bean's video bit directly, before the state is
            // sent.
            myselfBean.avState |= 2;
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
}
