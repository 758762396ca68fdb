/*
 * Draws one frame on a Surface via a callback, returning false without drawing when either is
 * missing or the surface is invalid; the canvas is hardware-locked on API 23 and up.
 */
package com.obtania.forummaoyt.live.tools;

import android.graphics.Canvas;
import android.os.Build;
import android.view.Surface;

public class SurfaceDrawer {
    public interface SurfaceDrawRunnable {
        void onDrawSurface(Canvas canvas);
    }

    public static boolean drawOnSurface(int designWidth, Surface surface, SurfaceDrawRunnable runnable) {
        if (null == runnable) return false;
        if (null == surface || !surface.isValid()) return false;

        Canvas canvas;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canvas = surface.lockHardwareCanvas();
        } else {
            canvas = surface.lockCanvas(null);
        }
        canvas.save();
        // Uniform scale into design units: a 1080-pixel canvas with designWidth 360 gives 3; zero
        // or less leaves pixels unscaled.
        if (designWidth > 0) {
            float scale = (float) canvas.getWidth() / designWidth;
            canvas.scale(scale, scale);
        }
        runnable.onDrawSurface(canvas);
        canvas.restore();
        surface.unlockCanvasAndPost(canvas);
        return true;
    }
}
