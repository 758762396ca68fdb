package com.obtania.forummaoyt.meet.meet;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import java.util.ArrayList;
import java.util.List;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;

public class MeetRoomActivity2 extends BaseActivity {
    private TextView muteView;   // 麦克风
    private TextView stopVideoView; // 暂停视频
    private View switchCameraView; // 切换摄像头

    private StartMeetBean startMeetBean;
    private MeetListFragment meetListFragment;
    private ChatFragment chatFragment;

    private View surfaceListRootContainer; // 小视频列表（可收缩、伸展的容器）
    private ViewGroup surfaceListContainer; // 装有小视频列表的容器
    private ViewGroup largeSurfaceContainer; // 装有大视频和本地SurfaceView的容器
    private View maskWhenNoVideoView; // 无视频时的默认界面

    private JanusClient2 janusClient = null;
    private final RTCUserInfo localUser = new RTCUserInfo();

    private EcerRTCSurface2 largeSurfaceForRemote; // 大视频View
    private boolean disableReleaseVideoSelector = false; // 关闭上下麦导致房间切换的自动选择视频
    private boolean isSubscribeSelf = true; // 订阅视频的是自己
    private long subscribeVideoFeedId = -1; // 大视频的 FeedId
    private EcerRTCSurface2 mockLocalView; // 小视频列表中占位的本地视频View
    private MediaStreamTrack localVideoTrack = null; // 本地WebRTC的视频流，通过其状态判断是否在发送本地视频
    private int smallSurfaceWidth = 0;
    private int smallSurfaceHeight = 0;
    private boolean enableAudio = true; // 是否允许音频
    private boolean enableVideo = true; // 是否允许视频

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
                    EcerRTCSurface remoteSurface = (EcerRTCSurface) janusClient.getWebRTC().findRTCSurfaceByFeedId(subscribeFeedId);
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
        if (0 == role) {
            target = _findFirstMatchRole(beans, 4);
        } else if (4 == role) {
            target = _findFirstMatchRole(beans, 0);
        } else if (3 == role || 2 == role) {
            target = _findFirstMatchRole(beans, 4);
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
}
