/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceView;

import com.tencent.live2.V2TXLiveCode;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.live2.V2TXLivePusherObserver;

import java.net.URI;

/**
 * Stand-in pusher. It keeps the settings and walks through the same states as the real SDK
 * (Connecting, then ConnectSuccess; Disconnected on stop), reporting them on the main thread, but
 * captures, encodes and sends nothing. A custom video processor gets its GL context and one blank
 * camera frame of the encoded size when the camera starts or the size changes (no GL runs here), and
 * a snapshot is a black picture of the encoded size.
 */
public class V2TXLivePusherImpl extends V2TXLivePusher {
    /** Delay between Connecting and ConnectSuccess, standing in for the RTMP handshake. */
    private static final int CONNECT_DELAY_MS = 500;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private V2TXLivePusherObserver mObserver;
    private SurfaceView mRenderView;
    private V2TXLiveDef.V2TXLiveMirrorType mRenderMirror = V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeEnable;
    private boolean mEncoderMirror = false;
    private V2TXLiveDef.V2TXLiveFillMode mFillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill;
    private V2TXLiveDef.V2TXLiveVideoEncoderParam mVideoParam =
            new V2TXLiveDef.V2TXLiveVideoEncoderParam(V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution960x540);
    private int mBeautyLevel = 0;
    private boolean mCustomVideoProcess = false;
    private boolean mCameraStarted = false;
    private boolean mGLContextCreated = false;
    private boolean mFrontCamera = true;
    private boolean mMicrophoneStarted = false;
    private boolean mPushing = false;
    private String mUrl;
    /**
     * Bumped by every startPush and stopPush, so a state report posted for an older push is
     * dropped.
     */
    private int mPushGeneration = 0;

    public V2TXLivePusherImpl(Context context, V2TXLiveDef.V2TXLiveMode mode) {
        // The mode argument is ignored here. The real SDK uses it to choose the push protocol
        // (RTMP or RTC), but this stub accepts the same URL schemes either way.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void setObserver(V2TXLivePusherObserver observer) {
        mObserver = observer;
    }

    @Override
    public int setRenderView(SurfaceView view) {
        // The view is only stored and nothing is ever drawn into it, whereas the real SDK renders
        // the local camera preview in this view.
        mRenderView = view;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType type) {
        if (type == null) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mRenderMirror = type;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int setEncoderMirror(boolean mirror) {
        mEncoderMirror = mirror;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        if (mode == null) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mFillMode = mode;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int setVideoQuality(V2TXLiveDef.V2TXLiveVideoEncoderParam param) {
        if (param == null || param.videoResolution == null || param.videoResolutionMode == null || param.videoFps <= 0) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mVideoParam = param;
        postFrame();
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int setBeautyLevel(int level) {
        if (level < 0 || level > 9) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mBeautyLevel = level;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int enableCustomVideoProcess(boolean enable, V2TXLiveDef.V2TXLivePixelFormat pixelFormat, V2TXLiveDef.V2TXLiveBufferType bufferType) {
        if (enable && (pixelFormat == null || bufferType == null)) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mCustomVideoProcess = enable;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int startCamera(boolean frontCamera) {
        if (!hasPermission(Manifest.permission.CAMERA)) {
            postError(V2TXLiveCode.V2TXLIVE_ERROR_CAMERA_NOT_AUTHORIZED, "Camera permission not granted");
            return V2TXLiveCode.V2TXLIVE_ERROR_REFUSED;
        }
        mFrontCamera = frontCamera;
        mCameraStarted = true;
        postFrame();
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int stopCamera() {
        mCameraStarted = false;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int switchCamera(boolean frontCamera) {
        if (!mCameraStarted) {
            return V2TXLiveCode.V2TXLIVE_ERROR_REFUSED;
        }
        mFrontCamera = frontCamera;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int startMicrophone() {
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            postError(V2TXLiveCode.V2TXLIVE_ERROR_MICROPHONE_NOT_AUTHORIZED, "Microphone permission not granted");
            return V2TXLiveCode.V2TXLIVE_ERROR_REFUSED;
        }
        mMicrophoneStarted = true;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int stopMicrophone() {
        mMicrophoneStarted = false;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int startPush(String url) {
        if (!isSupportedUrl(url, "rtmp", "rtmps", "trtc", "webrtc")) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        if (mPushing) {
            stopPush();
        }
        mUrl = url;
        mPushing = true;
        final int generation = ++mPushGeneration;
        postStatus(generation, V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnecting, "Connecting", 0);
        postStatus(generation, V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusConnectSuccess, "Connected", CONNECT_DELAY_MS);
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int stopPush() {
        if (!mPushing) {
            return V2TXLiveCode.V2TXLIVE_OK;
        }
        mPushing = false;
        mUrl = null;
        final int generation = ++mPushGeneration;
        mMainHandler.post(() -> {
            V2TXLivePusherObserver observer = mObserver;
            if (observer != null && generation == mPushGeneration) {
                observer.onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus.V2TXLivePushStatusDisconnected, "Stopped", new Bundle());
            }
        });
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int isPushing() {
        return mPushing ? 1 : 0;
    }

    @Override
    public int snapshot() {
        if (!mPushing) {
            return V2TXLiveCode.V2TXLIVE_ERROR_REFUSED;
        }
        final int width = encodedWidth();
        final int height = encodedHeight();
        mMainHandler.post(() -> {
            V2TXLivePusherObserver observer = mObserver;
            if (observer != null) {
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                image.eraseColor(Color.BLACK);
                observer.onSnapshotComplete(image);
            }
        });
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    private int encodedWidth() {
        return V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape == mVideoParam.videoResolutionMode
                ? mVideoParam.videoResolution.width : mVideoParam.videoResolution.height;
    }

    private int encodedHeight() {
        return V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape == mVideoParam.videoResolutionMode
                ? mVideoParam.videoResolution.height : mVideoParam.videoResolution.width;
    }

    /** Hands the custom video processor a camera frame (after its GL context, the first time). */
    private void postFrame() {
        mMainHandler.post(() -> {
            V2TXLivePusherObserver observer = mObserver;
            if (observer == null || !mCustomVideoProcess || !mCameraStarted) {
                return;
            }
            if (!mGLContextCreated) {
                mGLContextCreated = true;
                observer.onGLContextCreated();
            }
            V2TXLiveDef.V2TXLiveVideoFrame frame = new V2TXLiveDef.V2TXLiveVideoFrame();
            frame.width = encodedWidth();
            frame.height = encodedHeight();
            observer.onProcessVideoFrame(frame, new V2TXLiveDef.V2TXLiveVideoFrame());
        });
    }

    private void postStatus(int generation, V2TXLiveDef.V2TXLivePushStatus status, String msg, int delayMs) {
        mMainHandler.postDelayed(() -> {
            V2TXLivePusherObserver observer = mObserver;
            if (observer != null && mPushing && generation == mPushGeneration) {
                observer.onPushStatusUpdate(status, msg, new Bundle());
            }
        }, delayMs);
    }

    private void postError(int code, String msg) {
        mMainHandler.post(() -> {
            V2TXLivePusherObserver observer = mObserver;
            if (observer != null) {
                observer.onError(code, msg, new Bundle());
            }
        });
    }

    private boolean hasPermission(String permission) {
        return mContext.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * true when url parses, has a host and uses one of the schemes (case-insensitive).
     */
    static boolean isSupportedUrl(String url, String... schemes) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                return false;
            }
            for (String s : schemes) {
                if (s.equalsIgnoreCase(scheme)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
