package com.obtania.forummaoyt.meet.meet;
import android.app.ActivityManager;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.ActivityRouter;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.janus.webrtc.WebRTCUtils;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.other.TimeCounter;
import com.obtania.forummaoyt.meet.view.MeetDialog;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetRoomActivity2 extends BaseActivity {
    private JanusClient2 janusClient = null;
    private EcerRTCSurface2 mockLocalView, largeSurfaceForRemote, realLocalView;
    private final RTCUserInfo localUser = new RTCUserInfo();
    private boolean isHandoverManager = false;
    private StartMeetBean startMeetBean;

    private boolean isIMBusy = false;

    private ViewGroup largeSurfaceContainer, surfaceListContainer;
    private View meetListRoot, chatRoot;
    private TextView muteView;
    private IMService imService = null;
    private boolean forceExit = false;
    private boolean isExitCMD = false;
    private boolean isRecreating = false;

    private MeetListFragment meetListFragment;
    private ChatFragment chatFragment;
    private boolean isCheckingPCState = false;
    private boolean isConfigAdCmd = false;
    private final List<Dialog> dialogList = new ArrayList<>();

    // The video state has changed.
    private boolean hasVideoChanged = false;
    private boolean hasPublisherReachLimit = false;
    private boolean hasScreenShareInit = false;
    private int msgCountWait = 0;
    private int msgCountChat = 0;
    private boolean selfCloseWaitVideo = false;


    /**
     * Retrieve audio state cache
     * key: meeting id
     * value:  1 unavailable , 2 mute, 0 on
     */
    private static final Map<Long, Integer> audioState = new HashMap<>();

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
                                            .setBanLevel(myselfInBean.banLevel).setNickname(myselfInBean.name).setOnlineStatus(1)
                                            .setRole(2).setUserId((int) myselfInBean.id));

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
                IMGroup.IMChangeGroupMemberInfoRsp cmd_1053 = IMGroup.IMChangeGroupMemberInfoRsp.parseFrom(parser);
                printe("--------change member ok--------- " + cmd_1053);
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

    /**
     * Static, so the cached join response is shared by every instance until it is cleared.
     */
    private static IMMeeting.IMJoinMeetingRsp cacheJoinInfoForMeetList;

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
                .setStatus(1)
                .build();
        // Cleared so the 2313 response is handled as a meeting status change, not as an AD config.
        isConfigAdCmd = false;
        sendImRequest(9, 2313, req);
    }

    private boolean isMeetCreator() {
        return 3 == localUser.role;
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
            janusClient.shutdown("recreate_janus");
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
                        .setOnlineStatus(item.online ? 1 : 0)
                        .setRole(item.role).setUserId((int) item.id));
    }

}
