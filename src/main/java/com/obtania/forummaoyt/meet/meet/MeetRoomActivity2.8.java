package com.obtania.forummaoyt.meet.meet;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bradanex.protobuf.imservice.callback.Packetlistener;
import com.bradanex.protobuf.imservice.service.IMService;
import com.bradanex.protobuf.protobuf.IMBaseDefine;
import com.bradanex.protobuf.protobuf.IMGroup;
import com.bradanex.protobuf.protobuf.IMMeeting;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCSurface;
import com.obtania.forummaoyt.meet.other.AnimateUtils;
import com.obtania.forummaoyt.meet.other.NetUtils;

import de.greenrobot.event.EventBus;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MeetRoomActivity2 extends BaseActivity {

    private SurfaceViewRenderer largeSurfaceVideoRednderer;
    private FloatSurfaceView surfaceForFloat;
    private SurfaceViewRenderer floatRenderer;
    private EcerRTCSurface2 largeSurfaceForRemote;

    private ViewGroup largeSurfaceContainer;
    private ViewGroup surfaceListContainer;
    private View netStateRootView;
    private TextView netStateView;

    private EcerRTCSurface2 mockLocalView;

    private Animator vibrateAnimate;
    private JanusClient2 janusClient = null;
    private boolean isSubscribeSelf = true; //是否显示自己
    private long subscribeVideoFeedId = -1; //订阅哪个的视频, -1表示订阅自己

    private Integer avStateHolder = null;//audio, video状态
    private Integer banLevelHolder = null;
    private boolean isIMBusy = false;
    private StartMeetBean startMeetBean;
    private IMService imService = null;
    private boolean isExitCMD = false;

    private boolean hasGetMemberList = false;

    private Intent mediaProjectionIntentHolder;
    private MeetListFragment meetListFragment;

    private VideoTrack largeVideoTrack;

    private void removeSurfaceView2(RTCSurface mockNeedRemove) {
        if (null == mockNeedRemove) {
            return;
        }

        // Unhook the removed surface's track from both shared renderers first, or it would keep
        // drawing into the large and float views.
        Object tag = mockNeedRemove.getTag(R.id.just_for_hold_video_track);
        if (tag instanceof VideoTrack) {
            if (largeSurfaceVideoRednderer != null)
                ((VideoTrack)tag).removeSink(largeSurfaceVideoRednderer);
            if (floatRenderer != null)
                ((VideoTrack)tag).removeSink(floatRenderer);
        }

        //removed view is full screen view, update the view
        if (mockNeedRemove.getFeedId() == subscribeVideoFeedId && largeSurfaceForRemote != null) {
            long nextFeedId = findNextFeedId();
            if (nextFeedId > 0) {
                SurfaceViewRenderer oldRemote = largeSurfaceVideoRednderer;
                SurfaceViewRenderer oldFloat = floatRenderer;
                // Detach the old large and float renderers from every listed track, so that only
                // the next feed's track ends up drawing into them.
                for (int i=0; i<surfaceListContainer.getChildCount(); i++) {
                    View viewInNeedRemove = surfaceListContainer.getChildAt(i);
                    if (viewInNeedRemove instanceof EcerRTCSurface) {
                        Object t = viewInNeedRemove.getTag(R.id.just_for_hold_video_track);
                        if (t instanceof VideoTrack) {
                            if (oldRemote != null)
                                ((VideoTrack)t).removeSink(oldRemote);
                            if (oldFloat != null)
                                ((VideoTrack)t).removeSink(oldFloat);
                        }

                        if (((EcerRTCSurface) viewInNeedRemove).getFeedId() == nextFeedId) {
                            largeSurfaceForRemote.setFeedId(nextFeedId);
                            largeSurfaceForRemote.setRTCUserInfo(((EcerRTCSurface) viewInNeedRemove).getUserInfo());
                            updateFloatName(largeSurfaceForRemote.getUserInfo());
                            updateSurfaceNetTipState(((EcerRTCSurface) viewInNeedRemove));

                            showLoading();
                            largeSurfaceForRemote.setConnecting();
                            setSubscribeVideoFeedId(nextFeedId);
                            //将下一个视频显示到大窗口
                            Object tag2 = viewInNeedRemove.getTag(R.id.just_for_hold_video_track);
                            if (tag2 instanceof VideoTrack) {
                                largeVideoTrack = ((VideoTrack)tag2);
                                largeSurfaceVideoRednderer = largeSurfaceForRemote.getSurfaceViewRenderer();
                                largeSurfaceForRemote.setVideoTrack(largeVideoTrack, true);
                                largeVideoTrack.addSink(largeSurfaceVideoRednderer);
                                if (surfaceForFloat != null) {
                                    floatRenderer = surfaceForFloat.getSurfaceViewRenderer();
                                    largeVideoTrack.addSink(floatRenderer);
                                }
                            }
                            janusClient.subscribeVideo(getCurrentRoomId(), nextFeedId);
                        }
                    }
                }
            }
        }

        surfaceListContainer.removeView(mockNeedRemove);
        makeSureOnlyThreeVideo();
        // When a single surface is left, fall back to showing self: feed id -1 and the local view
        // selected.
        if (surfaceListContainer.getChildCount() == 1) {
            subscribeVideoFeedId = -1;
            isSubscribeSelf = true;
            showLocalInLarge(true);
            showRemoteInLarge(false);
            closeFloatPicture();
            updateNoVideoMask();
            if (mockLocalView != null) {
                mockLocalView.setSelectedMark(true);
            }
        }
        updateCollapseButtonVisibility();
    }


    private void removeSurfaceView(RTCSurface mockNeedRemove) {
        removeSurfaceView2(mockNeedRemove);
    }

    /**
     * Three surfaces stay visible in all. If child 0 is visible, only indices 1 and 2 are also
     * shown. If child 0 is hidden, indices 1 to 3 are shown. Example: with 5 children and child 0
     * visible, indices 3 and 4 are hidden.
     */
    private void makeSureOnlyThreeVideo() {
        int count = surfaceListContainer.getChildCount();
        boolean isBigFocused = true;
        //超出数量的设为不可见
        for (int i=0; i<count; i++) {
            View view = surfaceListContainer.getChildAt(i);
            if (i == 0) {
                isBigFocused = view.getVisibility() == View.VISIBLE;
            } else {
                _setRtcSurfaceVisibility(view, i < (isBigFocused ? 3 : 4));
            }
        }
    }

    private void _setRtcSurfaceVisibility(View view, boolean visible) {
        if (view ==null) return;
        //不可见时移出屏幕
        view.setX(visible ? 0 : - (getSmallSurfaceWidth() + dp2px(10)));
        if (view instanceof EcerRTCSurface) {
            int format = visible ? PixelFormat.RGB_565 : PixelFormat.TRANSLUCENT;
            // On this brand at API 24, OPAQUE is used instead of TRANSLUCENT for the hidden state.
            if ("Meizu".equals(Build.BRAND) && Build.VERSION_CODES.N == Build.VERSION.SDK_INT) { //魅族7.0设为不可见时写法
                format = PixelFormat.OPAQUE;
            }
            ((EcerRTCSurface)view).setFormat(format);
        }
    }

    private boolean isInLargeContainer(RTCSurface mockNeedRemove) {
        int count = largeSurfaceContainer.getChildCount();
        for (int i=0; i<count; i++) {
            if (largeSurfaceContainer.getChildAt(i) == mockNeedRemove) {
                return true;
            }
        }
        return false;
    }

    private View getFirstChildViewInSurfaceList() {
        if (surfaceListContainer.getChildCount() > 0) {
            return surfaceListContainer.getChildAt(0);
        }
        return null;
    }

    private boolean isSocketOK() {
        if (imService != null && imService.getSocketMgr() != null && imService.getSocketMgr().isSocketConnect()) {
            return true;
        }
        return false;
    }

    private void tipSocketError() {
        // An existing message is left as is when the bar is already showing; the bar shakes either
        // way.
        if (netStateView.getVisibility() != View.VISIBLE) {
            netStateView.setText(R.string.net_error);
        }
        vibrateAnimate = AnimateUtils.vibrateView(netStateView, 800, 10);
    }

    @Override
    protected void updateNetStateText(int resId) {
        // Clear the busy flag so requests are not blocked after the network drops. Open dialogs,
        // bottom sheets and the audio test are closed as well.
        setIMBusy(false);

        netStateRootView.setVisibility(View.VISIBLE);
        netStateView.setText(resId);

        dismissAllDialog();
        if (meetListFragment != null) {
            meetListFragment.dismissAllBottomSheetMenu();
        }

        exitAudioTest(false);
    }

    @Override
    protected void onConnectionAvailable_(NetUtils.NetBean onlineNet) {
        // Ignored until the IM service is bound. The reconnect result is applied only once the
        // socket is connected.
        if (imService == null) return;
        super.onConnectionAvailable_(onlineNet);
        if (isSocketOK()) {
            onReconnectResult(true);
        }
    }

    //将保存的音频状态应用到入会静音设置
    private void restoreAvState() {
        // Needs both holders. Mute on join when audio is off or audio is forbidden by the ban
        // level.
        if (janusClient != null && avStateHolder != null && banLevelHolder != null) {
            boolean enableAudio = MeetListBean.hasAudio(avStateHolder);
            janusClient.updateMuteOnJoin(!enableAudio || MeetListBean.isForbidAudio(banLevelHolder));
        }
    }

    private void onReconnectResult(boolean isConnectSuccess) {
        if (!isConnectSuccess) {
            // A failed reconnect clears hasGetMemberList.
            hasGetMemberList = false;
            exitAudioTest(false);
        }

        netStateRootView.setVisibility(isConnectSuccess ? View.GONE : View.VISIBLE);
    }

    private void cancelNetStateAnim() {
        if (vibrateAnimate != null) {
            vibrateAnimate.cancel();
        }
        vibrateAnimate = null;
    }

    private void exitMeetActivity(String tip, boolean exitAudio) {
        // If not every peer connection is ready, wait 800 ms behind the loading view, then exit
        // anyway.
        if (isAllPCReady()) {
            doExitMeetActivity(tip, exitAudio);
            return;
        }
        showLoading();
        postDelay(() -> {
            dismissLoading();
            doExitMeetActivity(tip, exitAudio);
        }, 800);
    }

    @Override
    public void dismissLoading() {
        // Errors from the base dismissal are logged and swallowed, so the delayed exit still
        // reaches finish().
        try {
            super.dismissLoading();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doExitMeetActivity(String tip, boolean exitAudio) {
        // A null or empty tip posts no event, but the screen still finishes.
        if (tip != null && tip.length() > 0) {
            EventBus.getDefault().post(new MeetRoomActivity.ExitMeetTip(tip, exitAudio));
        }
        finish();
    }

    private void sendImRequest(int sid, int cid, GeneratedMessageLite requset) {
        sendImRequest(sid, cid, requset, null);
    }

    private boolean isDestroyMeetingCmd(int cid, Object requset) {
        // Requests that are not IMChangeMeetingInfoReq keep status 0. Only cid 2313 with a destroy
        // status counts.
        int status = 0;
        if (requset instanceof IMMeeting.IMChangeMeetingInfoReq) {
            status = ((IMMeeting.IMChangeMeetingInfoReq) requset).getStatus();
        }

        return 2313 == cid
                && isDestroyMeeting(status);
    }

    private void sendImRequest(int sid, int cid, GeneratedMessageLite requset, Object optObj) {
        printe("---sendImRequest sid: " +sid+ " cid: "+cid + " 0x"+convertHex(cid));
        if (!isRunning()) {
            return;
        }
        // While the socket is down, a destroy-meeting or exit command still leaves the screen, so
        // the user is never stuck waiting on the network.
        if (!isSocketOK()) {
            if (isDestroyMeetingCmd(cid, requset) || isExitCMD) {
                super.onBackPressed();
            } else {
                updateNetStateText(R.string.net_error);
                tipSocketError();
            }
            return;
        }

        // Only one IM request may be in flight. The flag is cleared on success, failure, timeout
        // and in updateNetStateText.
        if (isIMBusy()) {
            //IM繁忙
            toast(R.string.meet_im_busy);
            return;
        }

        setIMBusy(true);

        imService.getSocketMgr().sendRequest(requset, sid, cid, 10007, new Packetlistener(15000L) { //超时15秒
            @Override
            public void onSuccess(Object response) {
                // The callbacks hand work to the UI thread and check isRunning again, because the
                // screen may have closed during the wait of up to 15 seconds.
                postDelay(() -> {
                    if (!isRunning()) return;
                    setIMBusy(false);
                    try {
                        onImResponse(sid, cid, (CodedInputStream)response, optObj);
                        optLocalVideoNet();
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFaild();
                    }
                }, 0);
            }

            @Override
            public void onFaild() {
                postDelay(() -> {
                    // This holder is cleared even if the screen is no longer running.
                    mediaProjectionIntentHolder = null;
                    if (!isRunning()) return;
                    setIMBusy(false);
                    printe("--------------onFailed------------ " + cid + " 0x"+convertHex(cid));
                    if (!isExitCMD && !isDestroyMeetingCmd(cid, requset)) {
                        toast(R.string.op_failed);
                    }
                    onImError(sid, cid, optObj);
                }, 0);
            }

            @Override
            public void onTimeout() {
                //todo 需要处理sever对上麦请求不回包的情况
                if (1537 == cid) {
                    post(() -> setIMBusy(false));
                    return;
                }
                printe("--------timeout----------");
                onFaild();
            }
        });
    }

    private boolean isRunning() {
        return !isDestroyed() && !isFinishing();
    }

    //本人是创建者时, 列表中是否有其他创建者角色的成员
    private boolean convert2MeetListBean(IMGroup.IMChangeGroupMemberInfoRsp body, MeetListBean meetListBean) {
        long groupId = body.getGroupId();
        // Updates for any group other than the wait room or chat room are ignored and return
        // false.
        if (startMeetBean.waitRoomId != groupId && startMeetBean.chatRoomId != groupId) {
            return false;
        }
        boolean hasMasterLeave = false;
        for (IMBaseDefine.GroupMemberInfo info : body.getGroupMemberInfoListList()) {
            final int CREATOR = 3;
            if (info.getUserId() != startMeetBean.userId && info.getRole() == CREATOR && startMeetBean.isCreator) {
                hasMasterLeave = true;
            }

            if (meetListBean.id == info.getUserId()) {
                boolean onWaitRoom = startMeetBean.waitRoomId == groupId;
                meetListBean.update(onWaitRoom, info);
                keepAvStateWhenReceiveFromIM(meetListBean);
                meetListFragment.updateMeeterState(meetListBean);
                break;
            }
        }

        return hasMasterLeave;
    }

    /**
     * An IM member update would overwrite the audio and video fields, so they are copied back from
     * the bean the list already holds. Nothing changes if the list has no bean for that id.
     */
    private void keepAvStateWhenReceiveFromIM(MeetListBean meetListBean) {
        if (meetListBean != null && meetListFragment != null) {
            MeetListBean meetListBean2 = meetListFragment.getMeetListBean(meetListBean.id);
            if (meetListBean2 != null) {
                meetListBean.enableAudio = meetListBean2.enableAudio;
                meetListBean.enableVideo = meetListBean2.enableVideo;
                meetListBean.enableChat = meetListBean2.enableChat;
                meetListBean.hasAudio = meetListBean2.hasAudio;
                meetListBean.hasVideo = meetListBean2.hasVideo;
                meetListBean.banLevel = meetListBean2.banLevel;
                meetListBean.avState = meetListBean2.avState;
            }
        }
    }
}
