/* Stand-in for the vendor beauty-filter module com.bradanex.beauty (its native code and GL filters cannot load here), written from the app's calls. */
package com.bradanex.beauty;

import android.content.Context;

import com.bradanex.beauty.GPUImage.EcGPUImageEGLContext;

/**
 * The beauty and style filter chain. There is no GL here, so it filters nothing: it keeps the two
 * intensities (clamped to 0..1) and processWithTexture hands back the texture it was given.
 */
public class EcGPUImageFilterGroup {
    private final Context context;
    private EcGPUImageEGLContext eglContext;
    private float intensityOfBeauty;
    private float intensityOfStyle;
    private boolean destroyed;

    public EcGPUImageFilterGroup(Context context, EcGPUImageEGLContext eglContext) {
        this.context = context;
        this.eglContext = eglContext;
    }

    public void setIntensityOfBeauty(float intensity) {
        intensityOfBeauty = clamp(intensity);
    }

    public void setIntensityOfStyle(float intensity) {
        intensityOfStyle = clamp(intensity);
    }

    /**
     * Returns the texture holding the result, which is the input texture: frames pass through.
     */
    public int processWithTexture(int textureId, int width, int height) {
        return textureId;
    }

    public void destroy() {
        destroyed = true;
        eglContext = null;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
