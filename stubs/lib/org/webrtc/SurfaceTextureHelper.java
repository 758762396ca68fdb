/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Owns the SurfaceTexture a capturer draws into and the thread that handles its frames. There is
 * no GL here, so the texture is not backed by a GL texture; the thread is started the first time
 * the handler is asked for.
 */
public class SurfaceTextureHelper {
    private final String threadName;
    private final EglBase.Context sharedContext;
    private final boolean alignTimestamps;
    private final YuvConverter yuvConverter;

    private SurfaceTexture surfaceTexture;
    private HandlerThread thread;
    private Handler handler;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext, boolean alignTimestamps,
                                 YuvConverter yuvConverter) {
        this.threadName = threadName;
        this.sharedContext = sharedContext;
        this.alignTimestamps = alignTimestamps;
        this.yuvConverter = yuvConverter;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext,
                                              boolean alignTimestamps, YuvConverter yuvConverter) {
        return new SurfaceTextureHelper(threadName, sharedContext, alignTimestamps, yuvConverter);
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            surfaceTexture = new SurfaceTexture(0);
        }
        return surfaceTexture;
    }

    public synchronized Handler getHandler() {
        if (handler == null) {
            thread = new HandlerThread(threadName);
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public synchronized void dispose() {
        if (thread != null) {
            thread.quitSafely();
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
    }
}
