package com.obtania.forummaoyt.meet.meet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.bradanex.protobuf.imservice.event.LoginEvent;
import com.bradanex.protobuf.imservice.event.SocketEvent;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.google.protobuf.CodedInputStream;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCSurface;
import com.obtania.forummaoyt.meet.report.ADBehavior;
import com.obtania.forummaoyt.meet.report.WaitVideoPlayBehavior;
import java.util.List;

public class MeetRoomActivity2 extends BaseActivity {
    public static String videoUrl = "";
    private JanusClient2 janusClient = null;

    private StartMeetBean startMeetBean;

    private boolean hasExit = false;
    private boolean hasGetMemberList = false;

    private Integer avStateHolder = null;
    private Integer banLevelHolder = null;

    private MeetRoomActivity.BaseConfig baseConfig = null;
    private boolean stateModifyByOther = false;
    private boolean enableAudio = true;
    private boolean isSpeakerOn = true;
    private TextView pauseMeetView;

    private ViewGroup surfaceListContainer;
    private boolean enableSoundWait = false;
    private boolean enableSoundChat = false;

    private long currentAudioTestUserId = 0;

    private boolean selfCloseWaitVideo = false;
    private boolean isPlayWaitVideo = false;

    private final WaitVideoPlayBehavior waitVideoPlayBehavior = new WaitVideoPlayBehavior();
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

    private final ADBehavior adBehavior = new ADBehavior();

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
            adBehavior.desc = "独立网站，整合营销，全方位推广\n开启您的全球商机。";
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

    private TextView adBtn;
    private View adRoot_1;
    private int currentAdIndex;
    private final AD[] ads = new AD[]{
            new AD("整合上千家服务商，更具性价比的一站式国际物流服务", "https://logistics.example/"),
    };

    /**
     * Sets the flag that stops the tip from being shown again, then hides it immediately instead
     * of waiting for the delay.
     */
    private void closeTipEarphoneMode() {
        closeTipEarphoneMode = true;
        removeRunnable(dismissEarphoneModeTip);
        dismissEarphoneModeTip.run();
    }

    private boolean closeTipEarphoneMode = false;
    private long lastClickVolumeDown = 0L;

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
                        } else if (2 == state) {
                            if (!pauseMeetView.isActivated()) {
                                updatePauseState(true);
                            }
                        } else if (1 == state) {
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
        if (4 == bean.role) {
            int buyerCount = 0;
            List<MeetListBean> list = meetListFragment.getMeetListItemBean(startMeetBean.currentInWait);

            for (int i = 0; i < list.size(); i++) {
                if (4 == list.get(i).role) {
                    buyerCount++;
                }
            }
            if (null != meetListFragment && null != janusClient && bean.id != startMeetBean.userId
                    && MeetListBean.hasVideo(bean.avState) && 1 == buyerCount && buyerCount > 0) {
                EcerRTCSurface surface = (EcerRTCSurface) janusClient.getWebRTC().findRTCSurfaceByFeedId(bean.id);
                if (null != surface) {
                    viewPerformClick(surface);
                }
            }
        }
    }


    private Boolean waitAllMute = null;
    private Boolean chatAllMute = null;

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

    private long mFocusUserId = 0;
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
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
            params.gravity = Gravity.BOTTOM;
            int margin = dp2px(12);
            params.setMargins(margin, 0, margin, margin);
            addView(name, params);
        }

        public void updateName(String name) {
            this.name.setText(name);
        }
    }

    private ChatFragment chatFragment;
    private MeetListFragment meetListFragment;

    private View tipEarphoneModeView;
    private void updateVideoFocusTip() {
    }

    private Toast mToast;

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
     * Starts true, so nothing is shown until toasts are turned back on.
     */
    private boolean disableToast = true;
    private Runnable delayTurnOnToastRunnable = new Runnable() {
        @Override
        public void run() {
            disableToast = false;
        }
    };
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
        return 0x1 == (status & 0x1);
    }

    private boolean isPauseMeeting(int status) {
        return 0x2 == (status & 0x2);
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
}
