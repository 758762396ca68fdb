package com.obtania.forummaoyt.meet.meet;
import android.Manifest;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.base.BaseActivity;
import com.obtania.forummaoyt.meet.janus.JanusClient2;
import com.obtania.forummaoyt.meet.janus.StateJoin;
import com.obtania.forummaoyt.meet.janus.audio.StateJoinAudio;
import com.obtania.forummaoyt.meet.janus.impl.EcerRTCSurface2;
import com.obtania.forummaoyt.meet.janus.utils.AudioManagerUtils;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;
import com.obtania.forummaoyt.meet.other.CheckPhone;
import com.obtania.forummaoyt.meet.other.TempConfig;
import com.obtania.forummaoyt.meet.view.FloatWindow;

import de.greenrobot.event.EventBus;
import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class MeetRoomActivity2 extends BaseActivity {

    private TextView netStateView;
    private View netStateRootView;

    private SurfaceViewRenderer floatRenderer;
    private TextView msgCountView;
    private TextView collapseExpandBtn;
    private FloatWindow mFloatWindow;
    private TextView videoTransmitIndicator;

    private TextView closeAdView;
    private View replayView;
    private View playView;
    private TextView pausePlayView;
    private ImageView videoCover;
    private TextView videoStatusView;
    private View adRoot_1;

    private FloatSurfaceView surfaceForFloat;
    private EcerRTCSurface2 realLocalView;

    private Size floatSize;

    private ServiceConnection rtcServiceConn;

    private TextView pauseMeetView;
    private View stopScreenShareView;
    private View videoFocusView;
    private TextView stopVideoView;
    private View tipAtView;
    private View chatRoot;
    private View meetListRoot;
    private View switchCameraView;
    private TextView muteView;
    private View justTipA;
    private View justTipV;
    private View justTipMicError;
    private View inviteTipView;
    private ViewGroup surfaceListContainer;

    private ViewGroup largeSurfaceContainer;
    private MediaPlayer mediaPlayer;
    private TextView adBtn;
    private View tipEarphoneModeView;

    private CheckPhone mRegistrationNextMeet;
    private Intent mediaProjectionIntentHolder;
    private BottomSheetMeetInfo meetInfoDialog = null;
    private MediaStreamTrack localVideoTrack = null;
    private boolean isRecreating = false;
    private boolean isScreenShare = false;
    private boolean isWaitVideoPlaying = false;
    private boolean isPlayWaitVideo = false;

    // slides the "@ you" tip out to the right, then hides it
    private final Runnable hideTipAtViewRunnable = () -> {
        View tipAtView = this.tipAtView;
        if (tipAtView != null) {
            tipAtView.animate().translationX(this.tipAtView.getWidth()).setDuration(300L)
                    .withEndAction(() -> this.tipAtView.setVisibility(View.GONE)).start();
        }
    };
    /**
     * Not final because onDestroy sets it to null after removing it.
     */
    private Runnable delayTurnOnToastRunnable = () -> disableToast = false;

    private void initView() {
        Listener listener = new Listener();
        findViewById(R.id.finish_meet).setOnClickListener(listener);
        findViewById(R.id.chat).setOnClickListener(listener);
        findViewById(R.id.meet_list).setOnClickListener(listener);
        findViewById(R.id.introduce).setOnClickListener(listener);
        View requirementView = findViewById(R.id.requirement);
        requirementView.setVisibility(hasRequirement() ? View.VISIBLE : View.GONE);
        requirementView.setOnClickListener(listener);
        pauseMeetView = findViewById(R.id.pause_meet);
        pauseMeetView.setOnClickListener(listener);
        switchCameraView = findViewById(R.id.switch_camera);
        switchCameraView.setOnClickListener(listener);
        muteView = findViewById(R.id.mute);
        muteView.setOnClickListener(listener);
        stopVideoView = findViewById(R.id.stop_video);
        stopVideoView.setOnClickListener(listener);

        justTipA = findViewById(R.id.just_tip_op_a);
        justTipV = findViewById(R.id.just_tip_op_v);
        justTipMicError = findViewById(R.id.just_tip_mic_error);
        justTipA.setOnClickListener(listener);
        justTipV.setOnClickListener(listener);
        // The mic error tip shows whenever the audio device was not idle when this view was built.
        justTipMicError.setVisibility(StateJoinAudio.audioDeviceIdle ? View.GONE : View.VISIBLE);
        justTipMicError.setOnClickListener(listener);

        meetListRoot = findViewById(R.id.meet_list_fragment_container);
        chatRoot = findViewById(R.id.chat_fragment_container);

        setEnableWebRTCControl(false);
        titleView = findViewById(R.id.room_title);
        titleView.setCompoundDrawablePadding(dp2px(5));
        titleView.setOnClickListener(listener);
        maskWhenNoVideoView = findViewById(R.id.mask_when_no_video);
        maskWhenNoVideoView.setOnClickListener(listener);
        viewMaskForFirstEnter = findViewById(R.id.view_mask);
        // The first-enter mask is used only when the enter-meet optimisation is on.
        if (!TempConfig.isEnableOptimizeEnterMeetExperience()) viewMaskForFirstEnter.setVisibility(View.GONE);
        msgCountView = findViewById(R.id.msg_count);
        collapseExpandBtn = findViewById(R.id.collapse_expand);
        collapseExpandBtn.setOnClickListener(listener);
        surfaceListRootContainer = findViewById(R.id.meet_room_surface_list_root_container);
        inviteTipView = findViewById(R.id.invite_tip);
        findViewById(R.id.more_menu).setOnClickListener(listener);
        videoTransmitIndicator = findViewById(R.id.video_transmit_indicator);
        videoFocusView = findViewById(R.id.video_focus_tip);
        netStateView = findViewById(R.id.net_state);
        netStateRootView = findViewById(R.id.net_state_root);
        netStateRootView.setOnClickListener(listener);
        tipAtView = findViewById(R.id.at_you);
        tipAtView.setOnClickListener(listener);
        stopScreenShareView = findViewById(R.id.stop_screen_share);
        stopScreenShareView.setOnClickListener(listener);

        videoViewRoot = findViewById(R.id.video_view_root);
        videoViewRoot.setOnClickListener(listener);
        videoCover = videoViewRoot.findViewById(R.id.video_loading_cover);
        videoStatusView = videoViewRoot.findViewById(R.id.tip_wait_video_status);
        closeAdView = videoViewRoot.findViewById(R.id.close_wait_video);
        closeAdView.setOnClickListener(listener);
        replayView = videoViewRoot.findViewById(R.id.replay);
        replayView.setOnClickListener(listener);
        playView = videoViewRoot.findViewById(R.id.to_play);
        playView.setOnClickListener(listener);
        pausePlayView = videoViewRoot.findViewById(R.id.pause_play_wait_video);
        pausePlayView.setOnClickListener(listener);
        adBtn = videoViewRoot.findViewById(R.id.ad_btn);
        adBtn.setOnClickListener(listener);
        adRoot_1 = findViewById(R.id.ad_1_root);

        tipEarphoneModeView = findViewById(R.id.tip_earphone_mode);
        tipEarphoneModeView.setOnClickListener(listener);

        initAppointmentRegistrationView(listener);
        initAudioTestView(listener);
    }

    private EcerRTCSurface2 mockLocalView;
    private JanusClient2 janusClient = null;
    private EcerRTCSurface2 largeSurfaceForRemote;
    private boolean isPaused = false;
    private TextView titleView;
    private View maskWhenNoVideoView;
    private View surfaceListRootContainer;
    private ViewGroup videoViewRoot;
    private View viewMaskForFirstEnter;

    @Override
    public void onDestroy() {
        releaseMeetRoomActivityInstance();
        cancleAudioTestAnimate();
        cancelGetAllServer();
        // These flags are static and outlive the activity, so they are reset here for the next
        // meeting. Audio device idle goes back to true.
        StateJoin.videoGranted = false;
        StateJoinAudio.audioGranted = false;
        StateJoinAudio.audioDeviceIdle = true;
        resetCheckPhoneResult();
        releaseVideoSelector(true);
        releaseVideoSelector(false);
        if (mRegistrationNextMeet != null) {
            mRegistrationNextMeet.release();
        }
        closeFloatPicture();
        removeRunnable(delayCheckAudioState);
        cancelCountDown();
        playWaitVideo(false);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // The static wait-video and requirement data would otherwise carry over into the next
        // meeting.
        videoUrl = "";
        videoCoverUrl = "";
        requirementData = null;

        mediaProjectionIntentHolder = null;
        clearAnalyseTag();

        stopRTCBackgroundService();
        removeRunnable(hideTipAtViewRunnable);

        removeRunnable(delayTurnOnToastRunnable);
        removeRunnable(delayShowAdRunnable);
        adRoot_1.animate().cancel();
        // It is removed before being nulled so no queued copy runs after destroy.
        delayTurnOnToastRunnable = null;

        restoreOSDState();
        unregisterPhoneStateListener();
        unregisterHeadsetEvent();

        cancelNetStateAnim();
        clearCacheJoinInfo();
        PeerConnectionState.clearTime();
        releaseSoundPool();

        if (meetInfoDialog != null) meetInfoDialog.dismiss();
        meetInfoDialog = null;
        dismissSelectUser();
        dismissAllDialog();
        dismissLoading();
        largeSurfaceContainer.removeAllViews();
        surfaceListContainer.removeAllViews();

        imServiceConnector.disconnect(this);

        EventBus.getDefault().unregister(this);

        // The Janus client is shut down before the local and remote surfaces are released.
        if (janusClient != null) janusClient.shutdown("MeetRoom finished");
        if (mockLocalView != null) mockLocalView.release();
        releaseLargeVideoTrack();
        if (largeSurfaceForRemote != null) largeSurfaceForRemote.release();
        largeSurfaceForRemote = null;
        mockLocalView = null;
        realLocalView = null;
        localVideoTrack = null;
        AudioManagerUtils.restoreAudioOnWebRTCRelease(getContext());

        // The base class is destroyed last, after all of the teardown above.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
        startServiceForRTCBackground();
        largeSurfaceContainer.setKeepScreenOn(false);
        super.onPause();
    }

    private AlertDialog tipFloatPermissionDialog = null;

    @Override
    protected void onStop() {
        if (tipFloatPermissionDialog != null) {
            tipFloatPermissionDialog.dismiss();
            tipFloatPermissionDialog = null;
        }

        // The float is not shown on the stop that follows a fresh float permission grant. onResume
        // clears the flag again.
        if (!isJustGrantFloatPermission) showFloatPicture();
        isPaused = true;
        super.onStop();
    }

    private boolean isJustGrantFloatPermission = false;

    @Override
    public void onResume() {
        super.onResume();
        isJustGrantFloatPermission = false;
        isPaused = false;
        closeFloatPicture();
        largeSurfaceContainer.setKeepScreenOn(true);
        // The service bound in onPause is kept while a screen share runs or a projection intent is
        // still held.
        if (!isScreenShare && mediaProjectionIntentHolder == null) {
            printe("------onResume  stop service-------");
            stopRTCBackgroundService();
        }
        if (mediaPlayer != null) {
            // Playback resumes only when the wait video was playing before onPause paused it.
            if (isPlayWaitVideo && isWaitVideoPlaying) mediaPlayerStart();
        }
    }

    private void showFloatPicture() {
        showFloatPicture(false);
    }

    private void showFloatPicture(boolean byFrame) {
        if (!TempConfig.isEnableShowFloatPicture()) {
            printe("---Disable show float picture---");
            return;
        }
        // Any existing float is closed first, so at most one float window and one sink exist at a
        // time.
        closeFloatPicture();
        if (largeVideoTrack == null || largeSurfaceForRemote == null || largeSurfaceForRemote.getParent() == null)
            return;
        if (isFinishing() || isDestroyed()
                || janusClient == null || isRecreating) return;
        EglBase.Context context = janusClient.getWebRTC().getEGLContext();
        if (context == null) return;
        // Without permission the method returns only when the user chose not to be asked again.
        // Otherwise showFloatViewHandlePermission deals with the permission.
        if (!FloatWindow.hasFloatPermission(this)) {
            if (isDoNotAskFloatPermission()) {
                printe("----CanNotAskFloatPermission-----");
                return;
            }
        }

        // byFrame shows the float even while the large remote surface is hidden.
        if (byFrame || largeSurfaceForRemote.getVisibility() == View.VISIBLE) {
            printe("------showFloatPicture-------");
            // Created once and reused, so the float keeps the same size for the life of the
            // activity.
            if (floatSize == null)
                floatSize = new Size(dp2px(138), dp2px(180));
            surfaceForFloat = new FloatSurfaceView(this);
            updateFloatName(largeSurfaceForRemote.getUserInfo());
            surfaceForFloat.setOnClickListener(v -> {
                Intent intent = new Intent(v.getContext(), MeetRoomActivity2.class);
                // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
                PendingIntent pendingIntent = PendingIntent.getActivity(v.getContext(), 0, intent, flags);
                try {
                    pendingIntent.send();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            surfaceForFloat.init(context, new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    printe("-------onFloatRendered------");
                    // The float stays in its video-disabled look until a real frame arrives, and
                    // the null check covers a close that happens before this task runs.
                    post(() -> {
                        if (surfaceForFloat != null) surfaceForFloat.setVideoDisable(false);
                    });

                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                    printe("-------onFloatResolutionChanged------ w: "+videoWidth + " h: "+videoHeight + " r: " + rotation);
                    // The float may be closed before the posted task runs, so
                    // centerInsideFloatSurface checks surfaceForFloat for null again.
                    post(() -> {
                        // At 90 or 270 degrees the displayed frame is the decoded one turned on
                        // its side, so width and height are swapped before fitting.
                        if (90 == rotation || 270 == rotation) {
                            centerInsideFloatSurface(videoHeight, videoWidth);
                        } else {
                            centerInsideFloatSurface(videoWidth, videoHeight);
                        }
                    });
                }
            });
            mFloatWindow = new FloatWindow(this);
            mFloatWindow.setSettleMargin(0);
            mFloatWindow.setDragStyle(2);
            // Placed at the right edge, 50dp from the top, by taking the float width off the width
            // of the meet list container.
            mFloatWindow.showFloatViewHandlePermission(surfaceForFloat, meetListRoot.getWidth() - floatSize.getWidth(), dp2px(50), floatSize.getWidth(), floatSize.getHeight());
            // The same track is passed as old and new, so any sink left from an earlier float is
            // dropped before the new renderer is attached.
            updateFloatVideoTrack(largeVideoTrack, largeVideoTrack);
        }
    }

    private void updateFloatName(RTCUserInfo info) {
        if (surfaceForFloat != null && info != null)
            surfaceForFloat.updateName(info.nickname);
    }

    /**
     * The caller must pass a non-null oldTrack whenever floatRenderer is set, and a non-null
     * newTrack whenever surfaceForFloat is set. The old sink is removed first so a track never
     * feeds two float renderers.
     */
    private void updateFloatVideoTrack(VideoTrack oldTrack, VideoTrack newTrack) {
        if (floatRenderer != null) oldTrack.removeSink(floatRenderer);
        if (surfaceForFloat != null) {
            newTrack.addSink(floatRenderer = surfaceForFloat.getSurfaceViewRenderer());
        }
    }

    //关闭小窗口
    private void closeFloatPicture() {
        // The sink is detached before the surface is released so the track stops pushing frames
        // into a released renderer.
        if (largeVideoTrack != null && floatRenderer != null)
            largeVideoTrack.removeSink(floatRenderer);
        if(surfaceForFloat != null) surfaceForFloat.release();
        if (mFloatWindow != null) {
            printe("------closeFloatPicture-------");
            mFloatWindow.closeFloatWindow();
        }
        surfaceForFloat = null;
        mFloatWindow = null;
    }

    /**
     * Fits the video into the float window minus 14dp of padding, keeping its aspect ratio.
     * Example with a 138x180dp float (124x166dp inside): a 1280x720 frame gives fh = 720 * 124 /
     * 1280 = 69, which fits, so the size is 124x69. A 720x1280 frame gives fw = 720 * 166 / 1280 =
     * 93, so the size is 93x166.
     */
    private void centerInsideFloatSurface(int videoW, int videoH) {
        if (surfaceForFloat == null || floatSize == null) return;
        if (surfaceForFloat.getLayoutParams() == null) return;
        int floatWidth = floatSize.getWidth() - dp2px(14);
        int floatHeight = floatSize.getHeight() - dp2px(14);
        // A zero size from an early resolution callback would divide by zero, so such sizes are
        // skipped.
        if (videoW <= 0 || videoH <= 0 || floatWidth <= 0 || floatHeight <= 0) return;
        // 计算等比例绘制宽高
        int fw, fh;
        if (videoW >= videoH) {
            float scaleW = (float) floatWidth / videoW;
            fh = (int) (videoH * scaleW);
            if (fh > floatHeight) {
                float scaleH = (float) floatHeight / fh;
                fw = (int) (floatWidth * scaleH);
                fh = floatHeight;
            } else {
                fw = floatWidth;
            }
        } else {
            float scaleH = (float) floatHeight / videoH;
            fw = (int) (videoW * scaleH);
            if (fw > floatWidth) {
                float scaleW = (float) floatWidth / fw;
                fh = (int) (floatHeight * scaleW);
                fw = floatWidth;
            } else {
                fh = floatHeight;
            }
        }
        surfaceForFloat.updateSurfaceSize(fw, fh);
        // 填充屏绘制圆角
        surfaceForFloat.getSurfaceViewRenderer().setClipToOutline(fh >  floatHeight - dp2px(30));
    }

    private void startServiceForRTCBackground() {
        rtcServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                printe("---RTC service connected---");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // Every call makes a new connection and overwrites rtcServiceConn, so
        // stopRTCBackgroundService unbinds only the latest one.
        this.bindService(new Intent(this, RTCEmptyService.class), rtcServiceConn, BIND_AUTO_CREATE);
    }

    private void stopRTCBackgroundService() {
        // The null check and the reset let both onResume and onDestroy call this without unbinding
        // twice.
        if (rtcServiceConn != null) unbindService(rtcServiceConn);
        rtcServiceConn = null;
    }

    private void requestPermission() {
        // Above Android 11 the request goes through requestPermission2. Older versions ask for
        // microphone and camera together.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            requestPermission2();
        } else {
            String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            requestPermission(permissions, z -> onWebRTCPermissionsResult(z));
        }
    }

    /**
     * Static, so it is shared across instances until onDestroy clears it.
     */
    public static String requirementData = null;

    public static String videoUrl = "";
    public static String videoCoverUrl = "";

    private VideoTrack largeVideoTrack;
}
