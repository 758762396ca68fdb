/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * A screen capturer built from the screen-capture permission result. Nothing is projected here: it
 * keeps the capture format and reports start and stop to its observer. No frames are produced.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent mediaProjectionPermissionResultData;
    /**
     * This callback is only stored and never called here, so a projection stop never reaches the
     * app; WebRTC's capturer registers it on the MediaProjection it opens in startCapture.
     */
    private final MediaProjection.Callback mediaProjectionCallback;

    private SurfaceTextureHelper surfaceTextureHelper;
    private Context applicationContext;
    private CapturerObserver capturerObserver;

    private boolean capturing;
    private boolean disposed;
    private int width;
    private int height;
    private int framerate;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                                        CapturerObserver capturerObserver) {
        if (disposed) {
            throw new RuntimeException("capturer is disposed.");
        }
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        CapturerObserver observer;
        synchronized (this) {
            if (disposed) {
                throw new RuntimeException("capturer is disposed.");
            }
            if (capturerObserver == null) {
                throw new IllegalStateException("ScreenCapturerAndroid must be initialized before calling startCapture.");
            }
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            if (capturing) {
                return;
            }
            capturing = true;
            observer = capturerObserver;
        }
        observer.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        CapturerObserver observer;
        synchronized (this) {
            if (!capturing) {
                return;
            }
            capturing = false;
            observer = capturerObserver;
        }
        // Called on the caller's thread here, whereas WebRTC runs the stop, including this call,
        // on the helper's handler thread.
        observer.onCapturerStopped();
    }

    @Override
    public void dispose() {
        synchronized (this) {
            disposed = true;
        }
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
