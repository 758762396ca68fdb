package com.obtania.forummaoyt.meet.meet;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.bean.RoomInfoBean;
import com.obtania.forummaoyt.meet.janus.beauty.BeautyVideoProcessor;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.impl.IEcerMessageHandler;
import com.obtania.forummaoyt.meet.janus.impl.MessageHandlerWithIM;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.protocol.Protocol;
import com.obtania.forummaoyt.meet.report.ReportUtils;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MeetRoomActivity2 extends BaseActivity {
    public static String audioTestRoomId = "";
    private ViewGroup largeSurfaceContainer;
    private ViewGroup surfaceListContainer;
    private StartMeetBean startMeetBean;
    private JanusClient2 janusClient = null;
    private final RTCUserInfo localUser = new RTCUserInfo();

    private boolean isPaused = false;
    private boolean isSubscribeing = false;
    private boolean isSubscribeSelf = true;//默认订阅自己
    /**
     * -1 means no feed is subscribed to the large view.
     */
    private long subscribeVideoFeedId = -1;
    private MeetListFragment meetListFragment;
    private boolean isRecreating = false;

    private VideoTrack largeVideoTrack;
    private SurfaceViewRenderer largeSurfaceVideoRednderer;

    private EcerRTCSurface2 realLocalView;
    private EcerRTCSurface2 largeSurfaceForRemote;
    private TextView collapseExpandBtn;

    private FloatSurfaceView surfaceForFloat;
    private SurfaceViewRenderer floatRenderer;
    private MeetRoomActivity.BaseConfig baseConfig = null;
    private EcerRTCSurface2 mockLocalView;//自己的SurfaceView.
    private TextView stopVideoView;//开关视频
    private TextView muteView;

    private boolean enableAudio = true;  // 开关音频
    private boolean enableVideo = true;  // 开关视频

    private void init(long startRoomId) {
        updateRoomTitle();

        IEcerMessageHandler messageHandler = createBetterMessageHandler();

        // With no IM-backed handler and the exit flag set, the context is reported and the meeting
        // is left; init returns early, so janusClient stays null and no listener is set.
        if (messageHandler instanceof MessageHandlerWithIM == false && TempConfig.isEnableExitWhenJanusSocketError()) {
            JSONObject result = new JSONObject();
            try {
                result.put("error", "SocketThread is null !!!");
                if (startMeetBean != null) {
                    result.put("name", startMeetBean.nickName);
                    result.put("uid", startMeetBean.userId);
                    result.put("meetId", startMeetBean.meetId);
                    result.put("dispatcher", messageHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ReportUtils.report(result);

            exitMeetActivity(getResources().getString(R.string.str_tip_socket_instance_error), true);
            return;
        }
        //发送一次socket统计信息；
        reportSocketInfo(messageHandler);

        //是否禁止视频
        enableVideo = localUser.role != 0;
        // Role 0 starts with video disabled, and the mask is refreshed right after enableVideo
        // changes.
        updateNoVideoMask();

        // From here on startMeetBean must be non-null; only the report block above checks it.
        final long userId = startMeetBean.userId;

        ChatFragment.setMyUid(userId);

        janusClient = new JanusClient2(this, userId, Protocol.getRTCUrl(), messageHandler, localUser);

        janusClient.setEnableReconnectWhenICEFailed(TempConfig.isEnableReconnectWhenIceFailed());

        if (baseConfig != null) {
            janusClient.updateMuteOnJoin(baseConfig.offAudio);
        }

        restoreAvState();

        // A new RTCUserInfo with only nickname and role, so the list entry does not share the
        // localUser object.
        RTCUserInfo info = new RTCUserInfo();
        info.nickname = localUser.nickname;
        info.role = localUser.role;
        EcerRTCSurface rtcSurface = (EcerRTCSurface) janusClient.getWebRTC().createRtcSurfaceForOptList(userId, info);
        // The mock view is the first list entry for self and is marked selected, because self is
        // subscribed by default.
        if (rtcSurface instanceof EcerRTCSurface2) {
            mockLocalView = (EcerRTCSurface2) rtcSurface;
            mockLocalView.setOnClickListener(v -> {
                onSurfaceClick2(v);
            });
            mockLocalView.setConnecting();
            mockLocalView.setSelectedMark(true);
            mockLocalForSurfaceListFirstView(mockLocalView);
            // Stores the mock view's renderer in a static field of PeerConnectionUtils.
            PeerConnectionUtils.justForOptList = mockLocalView.getSurfaceViewRenderer();
        }

        janusClient.getWebRTC().setLocalStreamListener(this::onLocalMediaStreamReady);

        EcerRTCSurface mSurface = janusClient.getLocalSurfaceRender();
        addSurfaceView(mSurface, true);

        if (mSurface instanceof EcerRTCSurface2) {
            realLocalView = (EcerRTCSurface2) mSurface;
        }

        janusClient.setOnRemoteRenderReadyListener(createRenderListener());

        janusClient.setIMStateListener(createMessageDispatcher());

        janusClient.setJanusEventListener(createJanusEventListener());

        // Both outcomes call switchCameraCompleted; on success the real and mock local views
        // mirror only for the front camera.
        janusClient.getWebRTC().setSwitchCameraListener(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                BeautyVideoProcessor.isFrontFacing = isFrontCamera;
                switchCameraCompleted();
                janusClient.setLocalVideoMirror(isFrontCamera);
                if (mockLocalView != null) {
                    mockLocalView.setMirror(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                printe("---onSwitchCameraFailed--- " + errorDescription);
                switchCameraCompleted();
                toast(R.string.op_failed);
            }
        });

        // The switch result is handled on the UI thread; a failed switch rebuilds janus for the
        // current room.
        janusClient.setJanusSwitchRoomListener((isSuccess, description) -> {
            printi("---janus onSwitchCompleted " + isSuccess + " " + description);
            runOnUiThread(() -> {
                if (isRecreating) {
                    isRecreating = false;
                }
                if (!isSuccess) {
                    toast(R.string.meet_connecting);

                    reportLog("err", description);
                    recreateJanus((int) getCurrentRoomId(), true);
                }
                dismissLoading();
            });
        });
        janusClient.setOnSubscribeVideoCompleted(new JanusClient2.OnSubscribeVideoCompleted() {

            @Override
            public void onFirstSubscribe(long feedId) {
                runOnUiThread(() -> {
                    subscribeVideoFeedId = feedId;
                    sendSubscribeInfo2IM(feedId);
                    if (!startMeetBean.isCreator) {
                        showLoading();
                    }
                });
                // Runs after 1000 ms for the creator and 1200 ms for others, then switches the
                // large view to another feed that has video, never self.
                postDelay(() -> {
                    MeetRoomActivity2.this.dismissLoading();
                    if (janusClient != null) {
                        long otherFeedId = _findNextFeedIdWithRule(getAllHasVideoStreamBeanInCurrentRoomWithoutSelf());
                        EcerRTCSurface rtc = (EcerRTCSurface) janusClient.getWebRTC().getSurfaceRenderByFeedId(otherFeedId);
                        if (rtc != null) {
                            doSubscribeRequest(otherFeedId, rtc.getUserInfo());
                            MeetRoomActivity2.this.updateSurfaceNetTipState(rtc);
                        }
                    }
                }, startMeetBean.isCreator ? 1000 : 1200);
            }

            @Override
            public void onCompleted(boolean isSuccess, long feedId, String description) {
                printi("---janus aonSubscribeCompleted " + isSuccess + " " + description + " feedId: " + feedId);
                dismissLoading();
            }

            // Handles the result of a video subscription request.
            private void handleSubscribeOutcome(boolean isSuccess, long implFeedId, String desc) {
                isSubscribeing = false;
                if (isSuccess) {

                    if (janusClient != null) {
                        // The wanted feed differs from the one janus subscribed: swap the surfaces and subscribe again.
                        if (-1 != subscribeVideoFeedId && subscribeVideoFeedId != implFeedId) {
                            printe("---janus asubscribeVideoFeedId != janusFeedId--- " + subscribeVideoFeedId);
                            post(() -> {
                                if (janusClient != null && -1 != subscribeVideoFeedId) {
                                    EcerRTCSurface oldRemoteRender = (EcerRTCSurface) janusClient.getWebRTC().findRTCSurfaceByFeedId(implFeedId);
                                    EcerRTCSurface nowMyVideo = (EcerRTCSurface) janusClient.getWebRTC().findRTCSurfaceByFeedId(subscribeVideoFeedId);
                                    if (oldRemoteRender != null && nowMyVideo != null) {
                                        swapUserInfo(oldRemoteRender, nowMyVideo);
                                        swapOnClick(oldRemoteRender);
                                    }
                                    isSubscribeing = true;
                                    janusClient.subscribeVideo(getCurrentRoomId(), subscribeVideoFeedId);
                                } else {
                                    dismissLoading();
                                }
                            });
                            return;
                        }
                        setSubscribeVideoFeedId(implFeedId);
                        setIMBusy(false);
                        sendSubscribeInfo2IM(implFeedId);
                    }
                } else {
                    if ("428".equals(desc)) {
                        subscribeVideoFeedId = -1;
                        if (mockLocalView != null && isLocalHasVideo()) {
                            viewPerformClick(mockLocalView);
                        }
                    } else if ("424".equals(desc)) {
                        toast(R.string.meet_connecting);
                        recreateJanus((int) getCurrentRoomId(), true);
                    } else {
                        toast(R.string.op_failed);
                        reportLog("err", desc);
                    }
                }
                postDelay(() -> dismissLoading(), 500);
            }


            @Override
            public void onRemoteCreateCompleted() {
                // Only when the large view shows self (feed equal to userId) or nothing (-1); more
                // than one child means at least one entry besides the mock local view.
                if (subscribeVideoFeedId == startMeetBean.userId || -1 == subscribeVideoFeedId) {
                    if (surfaceListContainer.getChildCount() > 1) {
                        if (janusClient != null) {
                            long nextFeedId = findNextFeedId();
                            EcerRTCSurface rtc = (EcerRTCSurface) janusClient.getWebRTC().findRTCSurfaceByFeedId(nextFeedId);
                            if (rtc != null) {
                                printe("-------Resubscribe remote -------- " + nextFeedId);
                                doSubscribeRequest(nextFeedId, rtc.getUserInfo());
                                MeetRoomActivity2.this.updateSurfaceNetTipState(rtc);
                            }
                        }
                    }
                }
            }

            @Override
            public void forJustAddSurfaceView(EcerRTCSurface add) {
                if (add == null) {
                    return;
                }
                // Views may only be touched on the main thread, so calls from other threads are
                // posted there.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    addSurfaceView(add);
                    makeSureLargeHasVideo();
                    // Self is auto-subscribed only while isSubscribeSelf holds, video is allowed
                    // and the stop-video button is not activated.
                    boolean autoSubscribeMySelf = enableVideo && !stopVideoView.isActivated();//是否自动订阅自己的视频...
                    if (isSubscribeSelf && autoSubscribeMySelf) {
                        viewPerformClick(add);
                    }
                } else {
                    post(() -> {
                        addSurfaceView(add);
                        makeSureLargeHasVideo();
                        boolean autoSubscribeMySelf = enableVideo && !stopVideoView.isActivated();//是否自动订阅自己的视频...
                        if (isSubscribeSelf && autoSubscribeMySelf) {
                            viewPerformClick(add);
                        }
                    });
                }
            }

            @Override
            public void forJustHoldRealLargeSurface(EcerRTCSurface2 holdMe) {
                // Only the first surface offered is kept as the large remote surface; later ones
                // are ignored.
                if (holdMe != null && largeSurfaceForRemote == null) {
                    holdLargeRealSurface(holdMe);
                }
            }
        });

        // Observer counts can arrive off the UI thread and are posted there.
        janusClient.setOnObserverChanged((observerCount, description) -> {
            post(() -> onSubscribeLocalVideoCountChanged(observerCount));
        });

        janusClient.setAudioTestRoomSwitchListener(new JanusClient2.AudioTestRoomSwitchListener() {
            @Override
            public void onAudioTestRoomSwitchCompleted(boolean isSuccess) {
                printe("------onAudioTestRoomSwitchCompleted------- " + isSuccess);
                if (isSuccess) {
                    // After a successful switch the AV state is reapplied 100 ms later, but not
                    // while an audio test is running; a failed switch triggers a refresh.
                    if (!isAudioTesting()) {
                        postDelay(new Runnable() {
                            @Override
                            public void run() {
                                updateAVStateWhenSwitchRoom();
                            }
                        }, 100);
                    }
                } else {
                    doRefreshCMD(null);
                }
            }
        });

        // Started last, so every listener is in place before any callback can fire.
        janusClient.start(buildRoomInfoBean(startRoomId));
    }

    /**
     * Only detaches the large and float renderers; largeVideoTrack itself stays referenced.
     */
    private void releaseLargeVideoTrack() {
        if (largeVideoTrack != null) {
            if (largeSurfaceVideoRednderer != null) {
                largeVideoTrack.removeSink(largeSurfaceVideoRednderer);
            }
            if (floatRenderer != null) {
                largeVideoTrack.removeSink(floatRenderer);
            }
        }
    }

    /**
     * 真正订阅视频
     */
    private void doSubscribeRequest(long feedId, RTCUserInfo info) {
        printi("----------janus: current subscribeVideoFeedId " + subscribeVideoFeedId + " wantFeedId: " + feedId);

        // Without a large remote surface nothing changes, not even isSubscribeing or
        // subscribeVideoFeedId.
        if (largeSurfaceForRemote != null) {
            isSubscribeing = true;
            largeSurfaceForRemote.setConnected();
            largeSurfaceForRemote.setRTCUserInfo(info);
            largeSurfaceForRemote.setFeedId(feedId);
            updateFloatName(info);
            int childCount = surfaceListContainer.getChildCount();
            SurfaceViewRenderer oldSub = largeSurfaceVideoRednderer;
            SurfaceViewRenderer oldFloat = floatRenderer;
            // Every list track first loses both old sinks, so after the loop the large and float
            // renderers show only the track whose surface carries the wanted feedId.
            for (int i = 0; i < childCount; i++) {
                View child = surfaceListContainer.getChildAt(i);
                if (child instanceof EcerRTCSurface) {
                    Object video = child.getTag(R.id.just_for_hold_video_track);
                    boolean isVideoTrack = video instanceof VideoTrack;
                    if (isVideoTrack) {
                        if (oldSub != null) {
                            VideoTrack oldTrack = (VideoTrack) video;
                            oldTrack.removeSink(oldSub);
                        }
                        if (oldFloat != null) {
                            VideoTrack otherTrack = (VideoTrack) video;
                            otherTrack.removeSink(oldFloat);
                        }
                    }
                    long renderFeedId = ((EcerRTCSurface) child).getFeedId();
                    if (renderFeedId == feedId && isVideoTrack) {
                        if (oldSub != null) {
                            VideoTrack oldTrack = (VideoTrack) video;
                            oldTrack.removeSink(oldSub);
                        }
                        if (oldFloat != null) {
                            VideoTrack otherTrack = (VideoTrack) video;
                            otherTrack.removeSink(oldFloat);
                        }
                        largeVideoTrack = (VideoTrack) video;
                        largeSurfaceVideoRednderer = largeSurfaceForRemote.getSurfaceViewRenderer();
                        largeSurfaceForRemote.setVideoTrack(largeVideoTrack, true);
                        largeVideoTrack.addSink(largeSurfaceVideoRednderer);
                        // The float window gets the same track when it exists; if none exists and
                        // the activity is paused, the float picture is shown instead.
                        if (surfaceForFloat != null) {
                            floatRenderer = surfaceForFloat.getSurfaceViewRenderer();
                            largeVideoTrack.addSink(floatRenderer);
                        } else if (isPaused) {
                            showFloatPicture(true);
                        }
                    }
                }
            }
            setSubscribeVideoFeedId(feedId);
        }
    }

    private void sendSubscribeInfo2IM(long feedId) {
        if (meetListFragment == null) {
            return;
        }
        meetListFragment.getMyselfBean();
    }

    /**
     * The mock local view is mirrored like a local preview; the collapse button is refreshed
     * because the list changed.
     */
    private void mockLocalForSurfaceListFirstView(EcerRTCSurface2 add) {
        if (add == null) {
            return;
        }
        add.setMirror(true);
        add.setSurfaceShow(true);
        add.ignoreUnsubscribeMask();
        addSurfaceView(add, false);
        updateCollapseButtonVisibility();
    }

    private void showLocalInLarge(boolean show) {
        setEcerRtcSurfaceVisibility(realLocalView, show);
    }

    private void showRemoteInLarge(boolean show) {
        setEcerRtcSurfaceVisibility(largeSurfaceForRemote, show);
    }

    private void janusSwitchRoom(int roomId) {
        hideAtView(0);
        updateRoomTitle();
        updateNoVideoMask();

        if (janusClient != null) {
            EcerRTCSurface rtcSurface = janusClient.getLocalSurfaceRender();
            addSurfaceView(rtcSurface, true);//往容器中添加SurfaceView.
            mockLocalForSurfaceListFirstView(mockLocalView);
            if (mockLocalView != null) {
                mockLocalView.setSelectedMark(true);
            }

            // Joins muted when the mute button is disabled or activated.
            boolean muteMe = !muteView.isEnabled() || muteView.isActivated();
            janusClient.switchRoom(roomId, muteMe);
            // After a switch the large area shows self again, and the remote large surface is
            // hidden.
            isSubscribeSelf = true;
            showLocalInLarge(true);
            showRemoteInLarge(false);
            if (rtcSurface != null) {
                ViewGroup.LayoutParams layoutParams = rtcSurface.getLayoutParams();
                if (layoutParams != null) {
                    if (largeSurfaceContainer != null) {
                        // Sizes the local surface to the container's current size; before layout
                        // both values are 0.
                        layoutParams.width = largeSurfaceContainer.getWidth();
                        layoutParams.height = largeSurfaceContainer.getHeight();
                        rtcSurface.setLayoutParams(layoutParams);
                        rtcSurface.centerInsideSurface();
                    }
                }
            }
            // Self is the default subscription; -1 means nothing is subscribed when video is off
            // or stopped.
            subscribeVideoFeedId = startMeetBean.userId;
            if (!enableVideo || stopVideoView.isActivated()) {
                subscribeVideoFeedId = -1;
                setEcerRtcSurfaceVisibility(mockLocalView, false);
                collapseExpandBtn.setVisibility(View.GONE);
            }
            makeSureLargeHasVideo();
            janusClient.forSomeBug(subscribeVideoFeedId);
        } else {
            toast(R.string.op_failed);
        }
    }

    /**
     * Bitrate is in bits per second, 256000 = 256 kbit/s, with at most 20 members and vp8 video.
     */
    private RoomInfoBean buildRoomInfoBean(long roomId) {
        RoomInfoBean bean = new RoomInfoBean();
        bean.meetId = startMeetBean.meetId;
        bean.roomId = roomId;
        bean.isCreator = startMeetBean.isCreator;
        bean.roomName = "Ecer ChatRoom";
        bean.display = localUser.nickname;
        bean.bitrate = 256000;
        bean.memberLimit = 20;
        bean.userId = startMeetBean.userId;
        bean.codec = "vp8";
        // the other room of the wait room / chat room pair
        bean.otherInfo = startMeetBean.waitRoomId == roomId ? startMeetBean.chatRoomId : startMeetBean.waitRoomId;
        // The static audioTestRoomId is parsed on every build; a value that is not a valid long
        // leaves otherInfo2 at 0 instead of stopping the join.
        try {
            bean.otherInfo2 = Long.parseLong(audioTestRoomId);
        } catch (Exception e) {
            bean.otherInfo2 = 0;
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Acts only when audio is banned: clears bit 0 of avState and the value-4 bit of banLevel, so
     * banLevel 6 becomes 2.
     */
    private void enableAudio() {
        // meetListFragment must be set before this runs; only sendSubscribeInfo2IM checks it for
        // null.
        MeetListBean myBean = meetListFragment.getMyselfBean();
        if (myBean != null) {

            boolean isAudioBan = MeetListBean.isForbidAudio(myBean.banLevel);//是否被限制了音频；
            if (isAudioBan) {
                enableAudio = true;  // 设置为开启音频（解除禁音）
                mute(muteView);
                myBean.avState &= ~1;
                myBean.banLevel &= ~4;
                myBean.hasAudio = false;
                myBean.enableAudio = true;
                forbidAudio(false);
                meetListFragment.forceRefresh();
            }
        }
    }

    private void disableAudio() {
        disableAudio(false);
    }
}
