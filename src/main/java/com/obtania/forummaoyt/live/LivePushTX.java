package com.obtania.forummaoyt.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.Nullable;

import com.obtania.forummaoyt.live.core.ConfigBean;
import com.obtania.forummaoyt.live.core.L;
import com.obtania.forummaoyt.live.core.VPush;
import com.obtania.forummaoyt.live.core.VPushCallback;
import com.obtania.forummaoyt.live.tools.IVideoFrameProcessorTX;
import com.obtania.forummaoyt.live.tools.VideoProcessor;
import com.tencent.live2.V2TXLiveCode;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePremier;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.live2.V2TXLivePusherObserver;
import com.tencent.live2.impl.V2TXLivePusherImpl;

import java.util.Locale;

/**
 * VPush on the Tencent LiteAV pusher (RTMP). Every captured frame goes through a VideoProcessor,
 * which lays the sticker or document image drawn on its Surface over the camera picture, or shows
 * the camera as a small picture on top of the document (picture-in-picture).
 *
 * Setters may be called before init; their values are applied when the pusher is created. All
 * calls are made on the main thread, and the pusher reports there too.
 */
public class LivePushTX implements VPush {
    private static final String TAG = "LivePushTX";
    private static final int DEFAULT_FPS = 20;
    /** kbps, for 1280x720. */
    private static final int DEFAULT_BITRATE = 1800;
    private static final int BEAUTY_LEVEL = 5;

    private VPushCallback mCallback;
    private V2TXLivePusher mPusher;
    private IVideoFrameProcessorTX mProcessor;
    private VideoProcessor.OnDataChangedListener mDataChangedListener;
    private SurfaceView mPreviewView;

    private boolean mFrontCamera = true;
    private boolean mCameraEnabled = true;
    private boolean mMicrophoneEnabled = true;
    private boolean mBeautyEnabled = false;
    private boolean mMirror = true;
    private boolean mLandscape = false;
    private boolean mRenderCenterCrop = true;
    /**
     * Set by stop() until the next start, so the Disconnected report of a stop the app asked for
     * is not taken for a lost connection.
     */
    private boolean mStoppedByUser = true;
    private boolean mConnected = false;

    private V2TXLiveDef.V2TXLiveVideoResolution mResolution = V2TXLiveDef.V2TXLiveVideoResolution.V2TXLiveVideoResolution1280x720;
    private int mFps = DEFAULT_FPS;
    private int mBitrate = DEFAULT_BITRATE;

    private long mTickStartTime = 0;
    private int mTickCount = 0;
    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            mTickCount++;
            VPushCallback callback = mCallback;
            if (callback == null) {
                return;
            }
            callback.onTick(mTickCount * 1000L, formatTime(mTickCount));
            scheduleNextTick();
        }
    };

    /**
     * SDK-wide setup, done once at app start before any pusher or player is created.
     */
    public static void initTXLivePush(Context context) {
        V2TXLivePremier.init(context);
    }

    public void setLocalPreview(SurfaceView view) {
        mPreviewView = view;
        if (mPusher != null) {
            mPusher.setRenderView(view);
        }
    }

    @Override
    public void init(Context context, VPushCallback callback) {
        mCallback = callback;
        applyConfig(callback == null ? null : callback.getConfig());

        mProcessor = new VideoProcessor(context);
        mProcessor.setOnDataChangedListener(mDataChangedListener);

        mPusher = new V2TXLivePusherImpl(context, V2TXLiveDef.V2TXLiveMode.TXLiveMode_RTMP);
        mPusher.setObserver(new PusherObserver());
        mPusher.enableCustomVideoProcess(true, V2TXLiveDef.V2TXLivePixelFormat.V2TXLivePixelFormatTexture2D,
                V2TXLiveDef.V2TXLiveBufferType.V2TXLiveBufferTypeTexture);
        applyVideoQuality();
        mPusher.setRenderView(mPreviewView);
        applyRenderFillMode();
        applyMirror();
        mPusher.setBeautyLevel(mBeautyEnabled ? BEAUTY_LEVEL : 0);
        if (mCameraEnabled) {
            mPusher.startCamera(mFrontCamera);
        }
        if (mMicrophoneEnabled) {
            mPusher.startMicrophone();
        }
        // The preview view already sits in the push layout, so it is not handed to
        // onLocalPreviewReady, which would replace the whole preview container with it.
    }

    /**
     * Encoder size, frame rate and bitrate from the callback's ConfigBean where it gives them;
     * otherwise 1280x720 at 20 fps and 1800 kbps. The size is the largest one whose long side does
     * not exceed the configured one (the smallest when none fits).
     */
    private void applyConfig(@Nullable ConfigBean config) {
        if (config == null) {
            return;
        }
        int longSide = Math.max(config.videoWidth, config.videoHeight);
        if (longSide > 0) {
            V2TXLiveDef.V2TXLiveVideoResolution[] resolutions = V2TXLiveDef.V2TXLiveVideoResolution.values();
            mResolution = resolutions[0];
            for (V2TXLiveDef.V2TXLiveVideoResolution resolution : resolutions) {
                if (resolution.width <= longSide) {
                    mResolution = resolution;
                }
            }
        }
        if (config.videoFrameRate > 0) {
            mFps = config.videoFrameRate;
        }
        if (config.videoBitrate > 0) {
            mBitrate = config.videoBitrate;
        }
    }

    private void applyVideoQuality() {
        if (mPusher == null) {
            return;
        }
        V2TXLiveDef.V2TXLiveVideoEncoderParam param = new V2TXLiveDef.V2TXLiveVideoEncoderParam(mResolution);
        param.videoResolutionMode = mLandscape ? V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModeLandscape
                : V2TXLiveDef.V2TXLiveVideoResolutionMode.V2TXLiveVideoResolutionModePortrait;
        param.videoFps = mFps;
        param.videoBitrate = mBitrate;
        mPusher.setVideoQuality(param);
    }

    private void applyRenderFillMode() {
        if (mPusher != null) {
            mPusher.setRenderFillMode(mRenderCenterCrop ? V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill
                    : V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFit);
        }
    }

    /**
     * The preview and the pushed picture are mirrored together, so viewers see what the host sees.
     */
    private void applyMirror() {
        if (mPusher != null) {
            mPusher.setRenderMirror(mMirror ? V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeEnable
                    : V2TXLiveDef.V2TXLiveMirrorType.V2TXLiveMirrorTypeDisable);
            mPusher.setEncoderMirror(mMirror);
        }
    }

    /**
     * Pushes to url, the full stream address from the live server; key is not part of it for this
     * pusher. Progress comes back through onConnecting, then onConnected or onError.
     */
    @Override
    public void start(String url, String key) {
        if (mPusher == null) {
            notifyError(VPush.ERROR_UNKNOWN, "Pusher not initialised");
            return;
        }
        if (mPusher.isPushing() == 1) {
            mPusher.stopPush();
        }
        mStoppedByUser = false;
        mConnected = false;
        int code = mPusher.startPush(url);
        if (code != V2TXLiveCode.V2TXLIVE_OK) {
            mStoppedByUser = true;
            notifyError(convertErrorCode(code), "Start push failed (" + code + "): " + url);
        }
    }

    @Override
    public void stop() {
        mStoppedByUser = true;
        mConnected = false;
        cancelTick();
        if (mPusher != null) {
            mPusher.stopPush();
        }
    }

    @Override
    public void release() {
        stop();
        if (mPusher != null) {
            mPusher.setObserver(null);
            mPusher.enableCustomVideoProcess(false, V2TXLiveDef.V2TXLivePixelFormat.V2TXLivePixelFormatTexture2D,
                    V2TXLiveDef.V2TXLiveBufferType.V2TXLiveBufferTypeTexture);
            mPusher.stopCamera();
            mPusher.stopMicrophone();
            mPusher.setRenderView(null);
        }
        mPusher = null;
        if (mProcessor != null) {
            mProcessor.release();
        }
        mProcessor = null;
        mDataChangedListener = null;
        mCallback = null;
    }

    @Nullable
    @Override
    public View getLocalPreview() {
        return mPreviewView;
    }

    /**
     * The processor's Surface; what is drawn on it is mixed into the pushed picture.
     */
    @Nullable
    @Override
    public Surface getCustomInputSource() {
        return getSurface();
    }

    /**
     * Reports onSwitchCameraStart and then onSwitchCameraEnd with the camera in use. A camera that
     * stopped after an error is started again here. With the camera off, only the choice is kept
     * for the next start.
     */
    @Override
    public void switchCamera(boolean front) {
        VPushCallback callback = mCallback;
        if (callback != null) {
            callback.onSwitchCameraStart();
        }
        boolean ok = true;
        if (mPusher != null && mCameraEnabled) {
            int code = mPusher.switchCamera(front);
            if (V2TXLiveCode.V2TXLIVE_ERROR_REFUSED == code) {
                code = mPusher.startCamera(front);
            }
            ok = V2TXLiveCode.V2TXLIVE_OK == code;
        }
        if (ok) {
            mFrontCamera = front;
        }
        if (callback != null) {
            callback.onSwitchCameraEnd(mFrontCamera, ok);
        }
    }

    @Override
    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    @Override
    public boolean isPushing() {
        return mPusher != null && mPusher.isPushing() == 1;
    }

    /**
     * Off while a recording plays instead of the camera. A failure to start comes back as
     * onError(ERROR_CAMERA).
     */
    public void setCameraEnable(boolean enable) {
        mCameraEnabled = enable;
        if (mPusher == null) {
            return;
        }
        if (enable) {
            mPusher.startCamera(mFrontCamera);
        } else {
            mPusher.stopCamera();
        }
    }

    public void setMicrophoneEnable(boolean enable) {
        mMicrophoneEnabled = enable;
        if (mPusher == null) {
            return;
        }
        if (enable) {
            mPusher.startMicrophone();
        } else {
            mPusher.stopMicrophone();
        }
    }

    public void setBeautyEnable(boolean enable) {
        mBeautyEnabled = enable;
        if (mPusher != null) {
            mPusher.setBeautyLevel(enable ? BEAUTY_LEVEL : 0);
        }
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
        applyMirror();
    }

    /**
     * Fill (crop) or fit the preview in its view.
     */
    public void setRenderCenterCrop(boolean centerCrop) {
        mRenderCenterCrop = centerCrop;
        applyRenderFillMode();
    }

    /**
     * Landscape pushes the frame wide (e.g. 1280x720), portrait tall (720x1280).
     */
    public void setLandscape(boolean landscape) {
        mLandscape = landscape;
        applyVideoQuality();
    }

    /**
     * The result goes to VPushCallback.onSnapshot. Only while pushing.
     */
    public void snapshot() {
        if (mPusher == null) {
            return;
        }
        int code = mPusher.snapshot();
        if (code != V2TXLiveCode.V2TXLIVE_OK) {
            L.e(TAG, "---snapshot refused: " + code);
        }
    }

    /**
     * Whether the image drawn on the processor's Surface is laid over the camera picture.
     */
    public void setEnableTextureImage(boolean enable) {
        if (mProcessor != null) {
            mProcessor.setEnableExternalTexture(enable);
        }
    }

    /**
     * Draws bitmap on the processor's Surface; the bitmap is recycled once drawn.
     */
    public void updateImageTexture(Bitmap bitmap) {
        if (mProcessor != null && bitmap != null) {
            mProcessor.updateImageTexture(bitmap);
        }
    }

    /**
     * Document mode: the Surface image becomes the picture and the camera a small box on it. The
     * document is laid out for the orientation the screen uses, so a different landscape value
     * also turns the encoder.
     */
    public void setEnablePictureInPictureMode(boolean enable, boolean landscape) {
        if (landscape != mLandscape) {
            setLandscape(landscape);
        }
        if (mProcessor != null) {
            mProcessor.setEnablePictureInPictureMode(enable);
        }
    }

    /**
     * Corner of the camera box, as fractions of the picture (0..1).
     */
    public void updatePicturePosition(float x, float y) {
        if (mProcessor != null) {
            mProcessor.updatePicturePosition(x, y);
        }
    }

    @Nullable
    public Surface getSurface() {
        return mProcessor == null ? null : mProcessor.getSurface();
    }

    public void setOnDataChangedListener(VideoProcessor.OnDataChangedListener listener) {
        mDataChangedListener = listener;
        if (mProcessor != null) {
            mProcessor.setOnDataChangedListener(listener);
        }
    }

    public int getFps() {
        return mFps;
    }

    public int getFrameWidth() {
        return mLandscape ? mResolution.width : mResolution.height;
    }

    public int getFrameHeight() {
        return mLandscape ? mResolution.height : mResolution.width;
    }

    /**
     * Reports onTick every whole second from now: 1000 with "00:01", 2000 with "00:02", and so on.
     * The first value is in milliseconds, as the push screen reads it. Runs until cancelTick, also
     * without a push (a recording played in its place).
     */
    public void startTick() {
        cancelTick();
        mTickStartTime = SystemClock.elapsedRealtime();
        mTickCount = 0;
        scheduleNextTick();
    }

    public void cancelTick() {
        VPushCallback callback = mCallback;
        if (callback != null) {
            callback.onRemoveRunnable(mTickRunnable);
        }
    }

    /**
     * Aims at the next whole second since the start, so late runs do not add up.
     */
    private void scheduleNextTick() {
        VPushCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        long next = mTickStartTime + (mTickCount + 1) * 1000L;
        long delay = Math.max(0, next - SystemClock.elapsedRealtime());
        callback.onPost(mTickRunnable, (int) delay);
    }

    private static String formatTime(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    private void notifyError(int code, String msg) {
        L.e(TAG, "---push error: " + code + ", " + msg);
        VPushCallback callback = mCallback;
        if (callback != null) {
            callback.onError(code, msg);
        }
    }

    /**
     * A microphone fault gives ERROR_UNKNOWN_NOT_SHOW: the push goes on silent and the screen
     * shows no dialog for it.
     */
    private static int convertErrorCode(int code) {
        switch (code) {
            case V2TXLiveCode.V2TXLIVE_ERROR_CAMERA_START_FAILED:
            case V2TXLiveCode.V2TXLIVE_ERROR_CAMERA_NOT_AUTHORIZED:
            case V2TXLiveCode.V2TXLIVE_ERROR_CAMERA_OCCUPIED:
                return VPush.ERROR_CAMERA;
            case V2TXLiveCode.V2TXLIVE_ERROR_MICROPHONE_START_FAILED:
            case V2TXLiveCode.V2TXLIVE_ERROR_MICROPHONE_NOT_AUTHORIZED:
            case V2TXLiveCode.V2TXLIVE_ERROR_MICROPHONE_OCCUPIED:
                return VPush.ERROR_UNKNOWN_NOT_SHOW;
            case V2TXLiveCode.V2TXLIVE_ERROR_REQUEST_TIMEOUT:
                return VPush.ERROR_TIMEOUT;
            case V2TXLiveCode.V2TXLIVE_ERROR_DISCONNECTED:
                return VPush.ERROR_SOCKET_ERROR;
            case V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER:
                return VPush.ERROR_CANNOT_RESOLVE_SERVER;
            default:
                return VPush.ERROR_UNKNOWN;
        }
    }

    private class PusherObserver extends V2TXLivePusherObserver {

        @Override
        public void onError(int code, String msg, Bundle extraInfo) {
            int error = convertErrorCode(code);
            // Camera and microphone faults leave the push running; any other error ends it.
            if (VPush.ERROR_CAMERA != error && VPush.ERROR_UNKNOWN_NOT_SHOW != error) {
                mStoppedByUser = true;
                mConnected = false;
                cancelTick();
                if (mPusher != null) {
                    mPusher.stopPush();
                }
            }
            notifyError(error, msg);
        }

        @Override
        public void onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus status, String msg, Bundle extraInfo) {
            VPushCallback callback = mCallback;
            if (callback == null || mStoppedByUser) {
                return;
            }
            switch (status) {
                case V2TXLivePushStatusConnecting:
                case V2TXLivePushStatusReconnecting:
                    callback.onConnecting();
                    break;
                case V2TXLivePushStatusConnectSuccess:
                    if (!mConnected) {
                        mConnected = true;
                        callback.onConnected();
                        startTick();
                    }
                    break;
                case V2TXLivePushStatusDisconnected:
                    // The server ended the push.
                    mStoppedByUser = true;
                    mConnected = false;
                    cancelTick();
                    callback.onDisconnected();
                    break;
            }
        }

        @Override
        public void onSnapshotComplete(Bitmap image) {
            VPushCallback callback = mCallback;
            if (callback != null && image != null) {
                callback.onSnapshot(image);
            }
        }

        @Override
        public void onGLContextCreated() {
            IVideoFrameProcessorTX processor = mProcessor;
            if (processor != null) {
                processor.onGLContextCreated();
            }
        }

        @Override
        public int onProcessVideoFrame(V2TXLiveDef.V2TXLiveVideoFrame srcFrame, V2TXLiveDef.V2TXLiveVideoFrame dstFrame) {
            IVideoFrameProcessorTX processor = mProcessor;
            if (processor != null) {
                return processor.onProcessVideoFrame(srcFrame, dstFrame);
            }
            return super.onProcessVideoFrame(srcFrame, dstFrame);
        }

        @Override
        public void onGLContextDestroyed() {
            IVideoFrameProcessorTX processor = mProcessor;
            if (processor != null) {
                processor.onGLContextDestroyed();
            }
        }
    }
}
