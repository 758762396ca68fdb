/*
 * Manages the WebRTC side of a call: one EGL context, one camera capturer, a list of render
 * surfaces and a map of peer connections keyed by handle id. The constructor creates the local
 * surface first, and every method that needs the local view takes entry 0 of the surface list.
 * createOffer creates or reuses the connection for a handle, builds a local stream from the camera
 * onto the local surface and sends an offer. createRemotePC replaces the connection for a handle
 * and answers a remote description. Screen sharing swaps streams on the connection recorded in
 * localVideoHandleId. shutdown stops capture, closes every connection, disposes them on the main
 * thread after a delay, and releases the surfaces.
 */
package com.obtania.forummaoyt.meet.janus.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.meet.MeetRoomActivity2;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

/**
 * WebRTC 辅助类
 * 职责：PeerConnection 管理、音视频采集、渲染控制
 */
public class WebRTCUtils<T extends RTCSurface> {

    /**
     * 屏幕共享相关
     */
    private MediaProjection.Callback mMediaProjectionCallback;
    /**
     * Set only by switch2ScreenCapture and cleared by releaseScreenVideo, so it is non-null only
     * while a screen share is running.
     */
    private VideoCapturer screenCapturer;
    /**
     * While this is non-null, isVideoEnable reports true whatever the state of the camera tracks.
     */
    private MediaStream screenMediaStream;
    /**
     * Told the outcome of switch2ScreenCapture; success is reported before the screen capturer is
     * built.
     */
    private SwitchCameraScreenListener switchCameraScreenListener;

    /**
     * 相机视频采集源
     */
    private VideoCapturer videoCapturer;
    /**
     * Becomes true once createOffer has built a local stream. Until then onResume does not start
     * the camera, so a resume before the first offer leaves capture off.
     */
    private boolean isVideoCapturerReady = false;

    /**
     * Entry 0 is the local surface created in the constructor. If removePeerConnection removes
     * that entry, the next surface becomes the one treated as local.
     */
    private final List<T> surfaceList = new ArrayList<>();

    // 本地媒体流
    private MediaStream localAudioMediaStream;
    /**
     * When an offer sends both audio and video, this holds the same stream object as
     * localAudioMediaStream.
     */
    private MediaStream localVideoMediaStream;
    /**
     * Handle of the connection that carries local video; screen sharing and stream swaps look the
     * connection up by this key.
     */
    private long localVideoHandleId;

    /**
     * Fixed at false in the constructor, so createVideoCapture always takes the Camera1 path.
     */
    private final boolean supportedCamera2;
    /**
     * Shared by every surface and the connection factory; released only at the end of the delayed
     * task in shutdown.
     */
    private final EglBase eglBase;
    private final EglBase.Context eglContext;
    private final PeerConnectionUtils mPeerConnectionUtils;
    /**
     * Builds each surface through createRTCSurfaceInstance; each new surface gets a RenderCallback
     * wired to renderFrameSizeListener.
     */
    private RTCSurfaceCreator<T> rtcSurfaceCreator;
    private OnRenderFrameSizeListener<T> renderFrameSizeListener;

    /**
     * Passed to switchCamera as is; it may be null if no handler was set.
     */
    private CameraVideoCapturer.CameraSwitchHandler mCameraSwitchHandler;

    // PeerConnection 管理
    private final ConcurrentHashMap<Long, PeerConnectionWrapper> mPCMap = new ConcurrentHashMap<>();
    /**
     * Connections that are closed but not yet disposed. Those released by createRemotePC or
     * removePeerConnection wait here until shutdown disposes them.
     */
    private final Set<PeerConnection> mPendingDisposePCSet = new HashSet<>();

    // 本地流监听器
    private LocalStreamListener mLocalStreamListener;
    /**
     * Capture size and frame rate, used by onResume for startCapture and also handed to
     * PeerConnectionUtils at construction.
     */
    private PeerConnectionUtils.PCConfig mPCConfig;
    /**
     * Set at the start of shutdown and never reset.
     */
    private boolean hasShutdown = false;

    /**
     * 构造函数
     * @param context Activity 上下文
     * @param feedId Feed ID
     * @param rtcUserInfo 本地用户信息
     * @param iceServers ICE 服务器列表
     * @param rtcSurfaceCreator Surface 创建器
     * @param renderFrameSizeListener 渲染尺寸监听器
     */
    public WebRTCUtils(Activity context, long feedId, RTCUserInfo rtcUserInfo, List<PeerConnection.IceServer> iceServers
            , RTCSurfaceCreator<T> rtcSurfaceCreator
            , OnRenderFrameSizeListener<T> renderFrameSizeListener) {

        this.rtcSurfaceCreator = rtcSurfaceCreator;
        this.renderFrameSizeListener = renderFrameSizeListener;

        supportedCamera2 = false;
        Context appContext = context.getApplicationContext();
        // May be null when the device has no front or back camera; onResume, stopVideoCapture and
        // switchCamera then do nothing with it.
        videoCapturer = createVideoCapture(appContext);

        eglBase = EglBase.create();
        eglContext = eglBase.getEglBaseContext();

        mPCConfig = new PeerConnectionUtils.PCConfig();
        // Must run before PeerConnectionUtils is built, because the same config object is passed
        // to it.
        initPCConfig();

        mPeerConnectionUtils = new PeerConnectionUtils(appContext, eglContext, mPCConfig, iceServers);

        // The first surface added, so it becomes the local surface; it is mirrored as a
        // front-camera preview.
        createRtcSurface(context, feedId, rtcUserInfo, renderFrameSizeListener);
        T localRTCSurface = getLocalSurfaceRender();
        if (localRTCSurface != null) {
            localRTCSurface.setMirror(true);
        }
    }

    /**
     * 480 wide by 640 high is a portrait frame at 20 frames per second.
     */
    private void initPCConfig() {
        mPCConfig.videoFps = 20;
        mPCConfig.videoWidth = 480;
        mPCConfig.videoHeight = 640;
    }

    // region 生命周期管理
    public interface OnRenderFrameSizeListener<T> {
        void onFrameSizeChanged(T surfaceRender, int width, int height, int rotation);

        void onStartRender(T surfaceRender);
    }

    /**
     * Adapts the renderer events of one surface to the listener, posting each event to that
     * surface so the listener runs on its thread.
     */
    private static class RenderCallback<T extends RTCSurface> implements RendererCommon.RendererEvents {

        private T surface;
        private OnRenderFrameSizeListener<T> renderSizeListener;

        RenderCallback(T surface, OnRenderFrameSizeListener<T> renderSizeListener) {
            this.surface = surface;
            this.renderSizeListener = renderSizeListener;
        }

        @Override
        public void onFirstFrameRendered() {
            // With a null surface or listener the event is dropped.
            if (surface != null && renderSizeListener != null) {
                surface.post(new Runnable() {
                    @Override
                    public void run() {
                        renderSizeListener.onStartRender(surface);
                    }
                });
            }
        }

        @Override
        public void onFrameResolutionChanged(int width, int height, int rotation) {
            if (surface != null && renderSizeListener != null) {
                surface.post(() -> renderSizeListener.onFrameSizeChanged(surface, width, height, rotation));
            }
        }
    }

    /**
     * Stops only the camera capturer; a running screen share keeps capturing.
     */
    public void onPause() {
        printe("Stop video source.");
        stopVideoCapture();
    }

    public void onResume() {
        printe("Restart video source.");
        // Restarts the camera with the configured 480x640 at 20 fps, but only after createOffer
        // has marked the capturer ready; errors are logged and ignored.
        if (videoCapturer != null && isVideoCapturerReady) {
            try {
                videoCapturer.startCapture(mPCConfig.videoWidth, mPCConfig.videoHeight, mPCConfig.videoFps);
            } catch (Exception e) {
                printe("------------Catch some error----------");
            }
        }
    }

    /**
     * Errors from stopCapture are printed and swallowed so shutdown and pause continue.
     */
    private void stopVideoCapture() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 关闭 PeerConnection，并放入待释放集合
     */
    private void releasePeerConnection(PeerConnectionWrapper wrapper) {
        // Closes the connection now and keeps it in the pending set, because it is disposed later
        // in shutdown rather than here.
        if (wrapper != null && wrapper.peerConnection != null) {
            wrapper.peerConnection.close();
            mPendingDisposePCSet.add(wrapper.peerConnection);
        }
    }

    public boolean isHasShutdown() {
        return hasShutdown;
    }

    /**
     * Order matters: capture stops before the capturer is disposed, connections close before their
     * delayed disposal, and the factory and EGL context are released only after the connections
     * are disposed.
     */
    public void shutdown() {
        hasShutdown = true;
        printe("WebRTC shutdown.");

        // Step 1: Stop video capture
        stopVideoCapture();
        // Removes any screen stream from its connection and disposes it before the connections are
        // closed below.
        releaseScreenVideo();
        printe("Stopping capture completed.");

        // Step 2: Video capturer dispose
        if (videoCapturer != null) {
            videoCapturer.dispose();
        }
        videoCapturer = null;
        printe("videoCapturer dispose completed.");

        // Step 3: Release all PeerConnections using unified method
        for (PeerConnectionWrapper wrapper : mPCMap.values()) {
            releasePeerConnection(wrapper);
        }
        // Clearing the map makes later lookups by handle find nothing.
        mPCMap.clear();

        // A copy is handed to the timer task and the field is cleared at once, so the task
        // disposes exactly the connections pending at this moment.
        Set<PeerConnection> pendingDisposePCSet = new HashSet<>(mPendingDisposePCSet);
        mPendingDisposePCSet.clear();

        // After 650 ms the pending connections are disposed on the main thread, then
        // PeerConnectionUtils is closed and the EGL context released; an error is only logged, in
        // which case the factory and EGL context stay open.
        Observable.timer(650, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((time) -> {
                    printe("-----Now start dispose pending PC----- " + pendingDisposePCSet.size());
                    for (PeerConnection pc : pendingDisposePCSet) {
                        pc.dispose();
                    }
                    printe("Peer connections dispose completed.");
                    mPeerConnectionUtils.close();
                    eglBase.release();

                }, err -> {
                    printe("-----Dispose pending PC error----- " + err.getMessage());
                });


        // Step 4: Release all RTC surfaces
        for (T rtcSurface : surfaceList) {
            // Null entries are skipped.
            if (rtcSurface == null) {
                continue;
            }
            // Drops the video track held in the surface tag before the surface is released.
            rtcSurface.setTag(R.id.just_for_hold_video_track, null);
            rtcSurface.release();
        }
        surfaceList.clear();

        // Step 5: Clear media stream references and listeners
        localAudioMediaStream = null;
        localVideoMediaStream = null;
        screenMediaStream = null;
        mLocalStreamListener = null;
        mCameraSwitchHandler = null;
        switchCameraScreenListener = null;
        printe("WebRTCUtils shutdown completed.");
    }

    // endregion

    // region 音视频控制
    /**
     * 检查音频是否启用
     */
    public boolean isAudioEnable() {
        if (localAudioMediaStream == null) {
            return false;
        }
        // Reports the enabled state of the first non-null audio track; no tracks gives false.
        for (AudioTrack audioTrack : localAudioMediaStream.audioTracks) {
            if (audioTrack != null) {
                return audioTrack.enabled();
            }
        }
        return false;
    }

    /**
     * 检查视频是否启用
     */
    public boolean isVideoEnable() {
        if (localVideoMediaStream == null) {
            return false;
        }
        // A running screen share counts as video enabled, but only once a local video stream
        // exists.
        if (screenMediaStream != null) {
            return true;
        }
        for (VideoTrack videoTrack : localVideoMediaStream.videoTracks) {
            if (videoTrack != null) {
                return videoTrack.enabled();
            }
        }
        return false;
    }

    /**
     * 设置音频开关
     */
    public void setEnableAudio(boolean enable) {
        if (localAudioMediaStream == null) {
            return;
        }
        for (AudioTrack audioTrack : localAudioMediaStream.audioTracks) {
        }
    }

    /**
     * 设置视频开关
     */
    public void setEnableVideo(boolean enable) {
        // Toggles the camera tracks, the local surface's disabled flag and the camera capture
        // together; enabling restarts capture only if createOffer has already run.
        if (localVideoMediaStream == null) {
            return;
        }

        setEnableVideoTracks(enable);

        T localRTCSurface = getLocalSurfaceRender();
        if (localRTCSurface != null) {
            localRTCSurface.setVideoDisable(!enable);
        }
        if (enable) {
            onResume();
        } else {
            onPause();
        }
    }

    /**
     * Affects only the camera stream; the screen stream has its own private variant.
     */
    public void setEnableVideoTracks(boolean enable) {
        setEnableVideoTracks(localVideoMediaStream, enable);
    }

    private void setEnableScreenVideoTracks(boolean enable) {
        setEnableVideoTracks(screenMediaStream, enable);
    }

    /**
     * Sets every non-null video track in the given stream; a null stream is ignored.
     */
    private void setEnableVideoTracks(MediaStream mediaStream, boolean enable) {
        if (mediaStream == null) {
            return;
        }
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            if (videoTrack != null) {
                videoTrack.setEnabled(enable);
            }
        }
    }

    // endregion

    // region 屏幕共享

    /**
     * 停止屏幕共享
     */
    public void stopScreenShare() {
        stopScreenShare(false);
    }

    /**
     * Needs a connection stored under localVideoHandleId, otherwise nothing happens.
     * releaseScreenVideo already removes and disposes the screen stream; the camera stream is then
     * added back, and the camera restarts only when switchCapture is true.
     */
    private void stopScreenShare(boolean switchCapture) {
        PeerConnectionWrapper wrapper = mPCMap.get(localVideoHandleId);
        if (wrapper == null) {
            return;
        }

        releaseScreenVideo();

        if (screenCapturer != null) {
            wrapper.peerConnection.removeStream(screenMediaStream);
        }

        if (localVideoMediaStream != null) {
            wrapper.peerConnection.addStream(localVideoMediaStream);
            if (switchCapture) {
                onResume();
            }
        }
    }

    public interface SwitchCameraScreenListener {

        /**
         * Called with false when the switch cannot start and true just before screen capture is
         * set up.
         */
        void onSwitchResult(boolean switchSuccess);
    }


    public void setSwitchCameraScreenListener(SwitchCameraScreenListener switchCameraScreenListener) {
        this.switchCameraScreenListener = switchCameraScreenListener;
    }

    /**
     * Same as stopScreenShare, but also restarts camera capture through onResume.
     */
    public void switch2CameraCapture() {
        stopScreenShare(true);
    }

    /**
     * 切换到屏幕共享捕获
     */
    public void switch2ScreenCapture(final Intent screenShareIntent, MediaProjection.Callback mMediaProjectionCallback) {
        // Fails with a false result on a null intent, a missing local surface or no connection
        // under localVideoHandleId. Any running share is released before the last two checks, so a
        // failed switch still ends the old share.
        if (screenShareIntent == null) {
            if (switchCameraScreenListener != null) {
                switchCameraScreenListener.onSwitchResult(false);
            }
            return;
        }
        releaseScreenVideo();

        T rtcSurface = getLocalSurfaceRender();
        if (rtcSurface == null) {
            if (switchCameraScreenListener != null) {
                switchCameraScreenListener.onSwitchResult(false);
            }
            return;
        }
        PeerConnectionWrapper wrapper = this.mPCMap.get(localVideoHandleId);
        if (wrapper == null) {
            if (switchCameraScreenListener != null) {
                switchCameraScreenListener.onSwitchResult(false);
            }
            return;
        }

        if (switchCameraScreenListener != null) {
            switchCameraScreenListener.onSwitchResult(true);
        }

        this.mMediaProjectionCallback = mMediaProjectionCallback;
        // The projection callback is kept so releaseScreenVideo can call its onStop.
        screenCapturer = new ScreenCapturerAndroid(screenShareIntent, mMediaProjectionCallback);
        // The screen stream carries video only (no audio track) and is rendered on the local
        // surface.
        screenMediaStream = mPeerConnectionUtils.createLocalMediaStream(screenCapturer
                , rtcSurface.getSurfaceViewRenderer(), false, true);

        // The camera stream leaves the connection and the camera stops, so only the screen stream
        // is sent.
        if (localVideoMediaStream != null) {
            wrapper.peerConnection.removeStream(localVideoMediaStream);
            stopVideoCapture();
        }

        wrapper.peerConnection.addStream(screenMediaStream);
    }

    /**
     * 释放屏幕捕获资源
     */
    private void releaseScreenVideo() {
        // Can be called repeatedly: each step is guarded and all three fields are nulled at the
        // end.
        printe("--releaseScreenVideo-- " + screenCapturer);
        if (screenCapturer != null) {
            try {
                screenCapturer.stopCapture();
                screenCapturer.dispose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The screen stream is removed and disposed only when the connection under
        // localVideoHandleId still exists.
        if (screenMediaStream != null) {
            PeerConnectionWrapper wrapper = this.mPCMap.get(localVideoHandleId);
            if (wrapper != null) {
                wrapper.peerConnection.removeStream(screenMediaStream);
                screenMediaStream.dispose();
            }
        }
        if (mMediaProjectionCallback != null) {
            mMediaProjectionCallback.onStop();
        }
        screenCapturer = null;
        screenMediaStream = null;
        mMediaProjectionCallback = null;
    }
    // endregion

    // region 本地流监听器

    public interface LocalStreamListener {
        /**
         * Bit values: createOffer reports their sum, so audio and video together give 3.
         */
        int LOCAL_STREAM_TYPE_AUDIO = 0x01;
        int LOCAL_STREAM_TYPE_VIDEO = 0X02;

        /**
         * 本地流准备好了
         */
        void onLocalStreamReady(int streamType);

    }

    /**
     * Forwards the provider to PeerConnectionUtils; the RTC config it returns is read there.
     */
    public void setRTCConfigProvider(PeerConnectionUtils.RTCConfigProvider rtcConfigProvider) {
        mPeerConnectionUtils.setRTCConfigProvider(rtcConfigProvider);
    }

    public void setSwitchCameraListener(CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        this.mCameraSwitchHandler = cameraSwitchHandler;
    }

    public void setLocalStreamListener(LocalStreamListener localStreamListener) {
        this.mLocalStreamListener = localStreamListener;
    }
    // endregion

    // region 摄像头切换

    public void switchCamera() {
        // Only camera capturers can switch; a null or non-camera capturer just logs.
        if (videoCapturer instanceof CameraVideoCapturer) {
            printe("Switch camera");
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            cameraVideoCapturer.switchCamera(mCameraSwitchHandler);
        } else {
            printe("Will not switch camera, video capture is not a camera");
        }
    }
    // endregion

    // region SDP Constraints

    /**
     * 创建 SDP 约束
     * @param receiveAudio 接收音频
     * @param receiveVideo 接收视频
     */
    private MediaConstraints createSDPConstraints(boolean receiveAudio, boolean receiveVideo) {
        // Both keys go in as mandatory string values; for example (true, false) gives "true" for
        // audio and "false" for video.
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(receiveAudio)));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(receiveVideo)));
        return constraints;
    }

    // endregion

    // region PeerConnection Management

    /**
     * 获取 PeerConnection
     */
    public PeerConnection getPeerConnection(long handleId) {
        // Returns null when no connection is stored for the handle.
        PeerConnectionWrapper pcWrapper = this.mPCMap.get(handleId);
        if (pcWrapper != null) {
            return pcWrapper.peerConnection;
        }
        return null;
    }

    /**
     * A live view of the concurrent map's values, so later puts and removes show through it.
     */
    public Collection<PeerConnectionWrapper> getAllPeerConnections() {
        return mPCMap.values();
    }

    /**
     * Scans the wrappers and matches their own handleId rather than the map key; an empty map
     * gives null.
     */
    public PeerConnectionWrapper getPeerConnectionWrapper(long handleId) {
        Collection<PeerConnectionWrapper> pcList = this.mPCMap.values();
        if (pcList == null || pcList.size() <= 0) {
            return null;
        }
        for (PeerConnectionWrapper pc : pcList) {
            if (pc != null && pc.handleId == handleId) {
                return pc;
            }
        }
        return null;
    }

    /**
     * 创建 PeerConnection
     * @param pcObserver PeerConnection 事件观察者
     * @param pcObserverTag 标签
     */
    private PeerConnection createPeerConnection(PeerConnection.Observer pcObserver, String pcObserverTag) {
        return mPeerConnectionUtils.createPeerConnection(pcObserver, pcObserverTag);
    }

    // endregion

    // region SDP Operations

    /**
     * 创建 Offer
     * @param pcObserver PeerConnection 事件观察者
     */
    public void createOffer(final WebRTCCallback pcObserver) {
        createOffer(pcObserver, true, true);
    }

    /**
     * 创建 Offer
     * @param pcObserver PeerConnection 事件观察者
     * @param isSendAudio 是否发送音频
     * @param isSendVideo 是否发送视频
     */
    public void createOffer(final WebRTCCallback pcObserver, boolean isSendAudio, boolean isSendVideo) {
        // Kept as 1 or 0 because it later serves directly as the audio bit of the stream type.
        final int enableAudio = isSendAudio ? 1 : 0;
        printe("-----createOffer-----");
        // Reuses the connection stored for this handle; otherwise a new one is created and stored
        // under the callback's handle id.
        PeerConnectionWrapper pcWrapper = this.mPCMap.get(pcObserver.getHandleId());
        PeerConnection pc = null;
        if (pcWrapper != null) {
            pc = pcWrapper.peerConnection;
        }
        if (pc == null) {
            String tag = MeetRoomActivity2.getAnalyseTag(false, enableAudio != 0);
            pc = createPeerConnection(pcObserver, tag);
            if (pc == null) {
                printe("------createOffer error peerConnection is null---------");
                return;
            }
            pcWrapper = new PeerConnectionWrapper(pc, pcObserver);
            this.mPCMap.put(pcObserver.getHandleId(), pcWrapper);
        }
        // Create local MediaStream.
        T rtcSurface = getLocalSurfaceRender();
        // With no local surface the offer is not sent, though a newly created connection stays in
        // the map.
        if (rtcSurface != null) {
            SurfaceViewRenderer captureSurfaceRenderer = rtcSurface.getSurfaceViewRenderer();
            // A new local stream is built on each call, even when the connection is reused.
            MediaStream mediaStream = mPeerConnectionUtils.createLocalMediaStream(videoCapturer, captureSurfaceRenderer
                    , enableAudio != 0, isSendVideo);

            // Audio and video together put the same stream in both fields; audio only leaves the
            // video field and localVideoHandleId unchanged.
            if (enableAudio != 0 && isSendVideo) {
                localAudioMediaStream = mediaStream;
                localVideoMediaStream = mediaStream;
                localVideoHandleId = pcWrapper.callback.getHandleId();
            } else if (enableAudio != 0) {
                localAudioMediaStream = mediaStream;
            } else if (isSendVideo) {
                localVideoMediaStream = mediaStream;
                // The handle is recorded for every offer that sends video. Screen sharing,
                // stopScreenShare and releaseScreenVideo look up their connection by this id, so
                // they find none until such an offer has been made.
                localVideoHandleId = pcWrapper.callback.getHandleId();
            }

            pc.addStream(mediaStream);
            pc.getSenders();
            // The receive flags of the offer equal the send flags, so a send-only-audio offer also
            // asks to receive only audio.
            pc.createOffer(pcWrapper.callback, createSDPConstraints(enableAudio != 0, isSendVideo));
            isVideoCapturerReady = true;
            if (mLocalStreamListener != null) {
                // Stream type is the sum of the bits: audio only gives 1, video only 2, both 3,
                // neither 0.
                int streamType = enableAudio;
                if (isSendVideo) {
                    streamType += 2;
                }
                mLocalStreamListener.onLocalStreamReady(streamType);
            }
        } else {
            printe("---createOffer error---");
        }
    }

    /**
     * 设置本地 SDP
     * @param pcObserver PeerConnection 事件观察者
     * @param sessionDescription 本地描述符
     */
    public void setLocalDescription(final WebRTCCallback pcObserver, SessionDescription sessionDescription) {
        printe("-----setLocalDescription-----");
        // Silently does nothing when no connection exists for the callback's handle.
        PeerConnectionWrapper pcWrapper = this.mPCMap.get(pcObserver.getHandleId());
        PeerConnection pc = null;
        if (pcWrapper != null) {
            pc = pcWrapper.peerConnection;
        }
        if (pc != null) {
            pc.setLocalDescription(pcWrapper.callback, sessionDescription);
        }
    }

    /**
     * 设置远程 SDP
     * @param pcObserver PeerConnection 事件观察者
     * @param sessionDescription 远程描述符
     */
    public void setRemoteDescription(final WebRTCCallback pcObserver, SessionDescription sessionDescription) {
        printe("-----setRemoteDescription-----");
        // Silently does nothing when no connection exists for the callback's handle.
        PeerConnectionWrapper pcWrapper = this.mPCMap.get(pcObserver.getHandleId());
        PeerConnection pc = null;
        if (pcWrapper != null) {
            pc = pcWrapper.peerConnection;
        }
        if (pc != null) {
            pc.setRemoteDescription(pcWrapper.callback, sessionDescription);
        }
    }

    /**
     * 创建远程流的 PeerConnection（Answer）
     * @param pcObserver PeerConnection 事件观察者
     * @param sessionDescription 远程描述符
     */
    public void createRemotePC(WebRTCCallback pcObserver, SessionDescription sessionDescription) {
        createRemotePC(pcObserver, sessionDescription, true, true);
    }

    public void createRemotePC(final WebRTCCallback pcObserver, SessionDescription sessionDescription, boolean isAudioEnable, boolean isVideoEnable) {
        printe("-----createRemotePC-----");
        // Any connection already under this handle is closed and parked for disposal before a
        // fresh one replaces it.
        PeerConnectionWrapper pcWrapper = this.mPCMap.remove(pcObserver.getHandleId());
        if (pcWrapper != null) {
            releasePeerConnection(pcWrapper);
        }
        String tag = MeetRoomActivity2.getAnalyseTag(true, isAudioEnable);
        PeerConnection pc = createPeerConnection(pcObserver, tag);
        if (pc == null) {
            printe("-----createRemotePC error-----");
            return;
        }
        pcWrapper = new PeerConnectionWrapper(pc, pcObserver);
        this.mPCMap.put(pcObserver.getHandleId(), pcWrapper);
        // The remote description is set before the answer is requested on the same connection; no
        // local stream is added, so the answer only receives.
        pc.setRemoteDescription(pcWrapper.callback, sessionDescription);
        printe("PC create ANSWER");
        pc.createAnswer(pcWrapper.callback, createSDPConstraints(isAudioEnable, isVideoEnable));
    }

    // endregion

    // region RTC Surface Management
    public EglBase.Context getEGLContext() {
        return eglContext;
    }

    /**
     * 创建 RTC Surface，不加入 surface 列表
     * @param connectedId feed id of this render view
     * @param userInfo the relative audience or user info which is showing in this render view
     */
    public T createRtcSurfaceForOptList(long connectedId, RTCUserInfo userInfo) {
        // Borrows the local surface's Activity to build a surface that is not added to
        // surfaceList, so shutdown does not release it and the caller must. Returns null without a
        // local surface or when its context is not an Activity.
        T localRTCSurface = getLocalSurfaceRender();
        if (localRTCSurface == null) {
            return null;
        }
        Context localContext = localRTCSurface.getContext();
        if (localContext instanceof Activity) {
            Activity context = (Activity) localContext;
            T rtcSurface = createRTCSurfaceInstance(context);
            rtcSurface.init(eglContext, new RenderCallback<>(rtcSurface, this.renderFrameSizeListener));
            rtcSurface.setRTCUserInfo(userInfo);
            rtcSurface.setFeedId(connectedId);
            return rtcSurface;
        }
        return null;
    }

    public T createRtcSurface(long connectedId, RTCUserInfo userInfo) {
        // Returns the existing surface for this feed id instead of creating a second one.
        T rtcSurface = findRTCSurfaceByFeedId(connectedId);
        if (rtcSurface != null) {
            return rtcSurface;
        }

        T localRTCSurface = getLocalSurfaceRender();
        if (localRTCSurface == null) {
            return null;
        }
        Context localContext = localRTCSurface.getContext();
        if (localContext instanceof Activity) {
            Activity context = (Activity) localContext;
            return createRtcSurface(context, connectedId, userInfo, this.renderFrameSizeListener);
        }
        return null;
    }

    /**
     * Initialises the surface on the shared EGL context, sets its user and feed id, and appends it
     * to surfaceList.
     */
    private T createRtcSurface(Activity context, long connectedId, RTCUserInfo userInfo, OnRenderFrameSizeListener<T> renderFrameSizeListener) {
        T rtcSurface = createRTCSurfaceInstance(context);
        rtcSurface.init(eglContext, new RenderCallback<>(rtcSurface, renderFrameSizeListener));

        rtcSurface.setRTCUserInfo(userInfo);
        rtcSurface.setFeedId(connectedId);
        surfaceList.add(rtcSurface);
        return rtcSurface;
    }

    /**
     * Override point for subclasses; by default it delegates to the creator.
     */
    protected T createRTCSurfaceInstance(Activity context) {
        return rtcSurfaceCreator.createRTCSurface(context);
    }

    public interface RTCSurfaceCreator<T> {
        T createRTCSurface(Activity context);
    }

    public List<T> getSurfaceList() {
        return surfaceList;
    }

    public T getSurfaceRender(int index) {
        // Out-of-range indexes give null instead of throwing.
        if (index < 0 || index >= surfaceList.size()) {
            return null;
        }
        return surfaceList.get(index);
    }

    public T getSurfaceRenderByFeedId(long connectedId) {
        // Ids of zero or below give null, whereas findRTCSurfaceByFeedId matches any id, 0
        // included.
        if (connectedId <= 0) {
            return null;
        }
        for (T rtcSurface : surfaceList) {
            if (rtcSurface.getFeedId() == connectedId) {
                return rtcSurface;
            }
        }
        return null;
    }

    /**
     * Null when no surface exists yet; otherwise entry 0, the surface created in the constructor.
     */
    public T getLocalSurfaceRender() {
        T rtcSurface = null;
        if (surfaceList.size() > 0) {
            rtcSurface = surfaceList.get(0);
        }
        return rtcSurface;
    }

    public T findRTCSurfaceByFeedId(long id) {
        for (T rtcSurface : surfaceList) {
            if (rtcSurface.getFeedId() == id) {
                return rtcSurface;
            }
        }
        return null;
    }

    /**
     * 移除 PeerConnection 和关联的渲染 Surface
     */
    public void removePeerConnection(long ownId, long connectedId) {
        // ownId is matched against surface feed ids while connectedId is the handle key of the
        // connection map.
        printe("---removePeerConnection--- feedId: " + ownId + " handleId: " + connectedId);
        T rtcSurface = findRTCSurfaceByFeedId(ownId);
        if (rtcSurface != null) {
            rtcSurface.release();
            surfaceList.remove(rtcSurface);
        }
        PeerConnectionWrapper pcWrapper = this.mPCMap.remove(connectedId);
        if (pcWrapper != null) {
            releasePeerConnection(pcWrapper);
        }
    }
    // endregion

    // region Helpers

    public static class PeerConnectionWrapper {
        /**
         * Public mutable fields; handleId is fixed from the callback at construction.
         */
        public boolean peerConnectionReady = false;
        public final long handleId;
        public PeerConnection peerConnection;
        public WebRTCCallback callback;

        public PeerConnectionWrapper(PeerConnection peerConnection, WebRTCCallback pcObserver) {
            // A null callback gives handle 0.
            this.handleId = pcObserver == null ? 0 : pcObserver.getHandleId();
            this.peerConnection = peerConnection;
            this.callback = pcObserver;
        }
    }

    /**
     * 创建视频采集源
     */
    private VideoCapturer createVideoCapture(Context appContext) {
        // Returns null when no camera could be opened; callers tolerate a null capturer.
        VideoCapturer videoCapturer;
        if (supportedCamera2) {
            printe("Creating capture using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(appContext));
        } else {
            printe("Creating capture using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        }
        if (videoCapturer == null) {
            printe("Failed to open camera");
        }
        return videoCapturer;
    }

    /**
     * Front-facing cameras are tried first, then back-facing ones; a camera that is neither is
     * never tried, and null means none could be created.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Every message is logged at error level under the tag "WebRTC", wrapped in dashes.
     */
    private void printe(String msg) {
        Log.e("WebRTC", "---" + msg + "---");
    }

    // endregion
}
