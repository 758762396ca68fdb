/* Stand-in for the vendor beauty-filter module com.bradanex.beauty (its native code and GL filters cannot load here), written from the app's calls. */
package com.bradanex.beauty.GPUImage;

/**
 * An offscreen framebuffer of the given size with one colour texture. There is no GL here, so no
 * texture is allocated: frame_textures[0] stays 0, GL's "no texture".
 */
public class EcGPUImageFramebuffer {
    public int width;
    public int height;
    public int[] frame_textures = new int[1];
    private boolean active;

    public EcGPUImageFramebuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void activateFramebuffer() {
        active = true;
    }

    public void destroy() {
        active = false;
        frame_textures[0] = 0;
    }
}
