/* Stand-in for the vendor beauty-filter module com.bradanex.beauty (its native code and GL filters cannot load here), written from the app's calls. */
package com.bradanex.beauty.GPUImage;

import android.graphics.SurfaceTexture;

/**
 * The filter chain's EGL context and render thread. There is no EGL here: it only remembers the
 * window it was bound to, and runs each task at once on the calling thread.
 */
public class EcGPUImageEGLContext {
    private SurfaceTexture window;

    public EcGPUImageEGLContext() {
    }

    public synchronized void initWithEGLWindow(SurfaceTexture surfaceTexture) {
        window = surfaceTexture;
    }

    /**
     * Unbinds the window only if it is the one bound.
     */
    public synchronized void destroyEGLWindow(SurfaceTexture surfaceTexture) {
        if (window == surfaceTexture) {
            window = null;
        }
    }

    /**
     * Runs the task before returning, as the render thread would with the caller waiting.
     */
    public void syncRunOnRenderThread(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
