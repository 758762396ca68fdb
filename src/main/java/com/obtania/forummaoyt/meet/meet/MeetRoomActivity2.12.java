package com.obtania.forummaoyt.meet.meet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Meeting room screen: local and remote video surfaces, the member list, the chat panel and the
 * local audio/video/speaker controls.
 */
public class MeetRoomActivity2 extends BaseActivity {

    private View tipAtView;
    private StartMeetBean startMeetBean;
    private JanusClient2 janusClient = null;
    private final RTCUserInfo localUser = new RTCUserInfo();

    private EcerRTCSurface2 mockLocalView;
    private ViewGroup largeSurfaceContainer;
    private ViewGroup surfaceListContainer;
    private TextView collapseExpandBtn;
    private TextView finishMeet;
    private TextView pauseMeetView;
    private TextView muteView;
    private TextView stopVideoView;
    private View switchCameraView;
    private TextView titleView;
    private View maskWhenNoVideoView;
    private MeetListFragment meetListFragment;
    private View inviteTipView;

    private boolean isHandoverManager = false;
    private boolean enableChat = true;

    private View chatRoot;
    private ChatFragment chatFragment;
    private boolean chatAnimateCompleted = true;
    private boolean enableAudio = true;
    private boolean enableVideo = true;
    private boolean hasVideoChanged = false;
    private TextView videoTransmitIndicator;
    private boolean isVideoSendState = true;
    private boolean isExpand = true;
    private boolean isSpeakerOn = true;
    /**
     * Slides the banner out by its own width, then removes it from layout.
     */
    private final Runnable hideTipAtViewRunnable = () -> {
        if (tipAtView != null) {
            tipAtView.animate()
                    .translationX(tipAtView.getWidth())
                    .setDuration(300)
                    .withEndAction(() -> tipAtView.setVisibility(View.GONE))
                    .start();
        }
    };

    private boolean isScreenShare = false;
    private Intent mediaProjectionIntentHolder;
    private int msgCountWait = 0;
    private int msgCountChat = 0;
    private boolean recordSurfaceListExpandStatus = true;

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
            if (2 == myselfBean.role) {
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
                            avState &= ~1;
                        }
                        if (MeetListBean.isForbidVideo(myselfBean.banLevel)) {
                            avState &= ~2;
                        }
                        changeAVStateWithJanus(myselfBean.id, avState, 24);
                    }, 0);
                }
            } else if (myselfBean.role == 0) {
                toast = this.getResources().getString(R.string.tip_role_change_2_normal);
            } else if (4 == myselfBean.role) {
                toast = this.getResources().getString(R.string.tip_role_change_2_buyer);
            } else if (3 == myselfBean.role) {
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
}
