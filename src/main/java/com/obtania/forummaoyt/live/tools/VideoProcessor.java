/*
 * Composites each live video frame with a second picture on the GL thread and hands the result
 * back as a new texture. onGLContextCreated builds an external OES texture behind a Surface, the
 * shader program and the quad buffers. Callers draw a Bitmap onto that Surface, and each
 * onProcessVideoFrame latches it with updateTexImage and renders source plus picture into an
 * offscreen framebuffer sized to the frame. In picture-in-picture mode the source frame is shrunk
 * into a bordered rounded box over the picture; otherwise the picture is alpha-blended over the
 * source when enabled. onGLContextCreated must run before any frame is processed, and release or
 * onGLContextDestroyed frees the GL objects.
 */
package com.obtania.forummaoyt.live.tools;

import static android.opengl.GLES30.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.view.Surface;

import com.tencent.live2.V2TXLiveDef;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VideoProcessor implements IVideoFrameProcessorTX {
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * Full-screen quad in clip space, ordered top-left, bottom-left, top-right, bottom-right, so
     * GL_TRIANGLE_STRIP with 4 vertices yields two triangles covering the whole viewport.
     */
    private final float vertices[] = {
            -1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f
    };
    /**
     * Texture coordinates pair one-to-one with the vertices: clip y=1 maps to v=1 and clip y=-1 to
     * v=0, so the source is sampled without a flip; the picture-in-picture offsets use this same
     * 0..1 space.
     */
    private final float textureCoords[] = {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    };
    /**
     * Set once by release; from then on onProcessVideoFrame returns without drawing and leaves
     * dstFrame unchanged.
     */
    private boolean isReleased = false;
    private int mFramebuffer;
    private int mRenderTextureId;
    private int mProgram;
    private int vertexShader;
    private int fragmentShader;
    /**
     * Uploaded as uMixMode; 1 selects picture-in-picture in the shader, any other value the normal
     * path.
     */
    private int mixMode = 0;
    /**
     * When false outside picture-in-picture mode, the shader outputs the source frame unchanged.
     */
    private boolean enableExternalTexture = false;
    private int mPositionHandle;
    private int mTextureCoordHandle;
    private int mTextureUniformHandle;
    private int mExternalTextureUniformHandle;
    /**
     * OES texture that backs mSurfaceTexture; whatever is drawn on mSurface appears here after
     * updateTexImage.
     */
    private int mExternalTextureId;
    private int mExternalTextureEnabledUniformHandle;
    // 画中画模式
    private int mPictureInPictureModeHandle;
    private int mSmallPictureWidthHandle;
    private int mSmallPictureHeightHandle;
    private int mSmallPictureOffsetXHandle;
    private int mSmallPictureOffsetYHandle;
    private int mSmallPictureAspectHandle;
    private int mSmallPictureRadiusHandle;
    private int mSmallPictureBorderWidthHandle;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    /**
     * Size of the current offscreen render texture; 0 means none exists, so the next frame with a
     * nonzero size creates one.
     */
    private int frameBufferWidth = 0;
    private int frameBufferHeight = 0;

    /**
     * Picture-in-picture box in texture coordinates. Width, height, aspect and border are
     * recomputed on every frame-size change in createFramebuffer, so only the offsets survive
     * resizing; the offsets are the box corner with the smallest u and v.
     */
    private float smallPictureWidth = 1f;
    private float smallPictureHeight = 1f;
    private float smallPictureOffsetX = 0.12f;
    private float smallPictureOffsetY = 0.2f;
    /**
     * Height-to-width ratio of the frame, uploaded as u_aspect; the shader scales y by it so
     * corner radius and border are measured in frame widths and stay round on non-square frames.
     */
    private float smallPictureAspect = 1.8f;
    private float smallPictureCornerRadius = 0.03f;
    private float smallPictureBorderWidth = 0.0001f;
    private OnDataChangedListener mOnDataChangedListener;

    // 接口定义，用于返回分辨率、画中画图片的大小及位置
    public interface OnDataChangedListener {
        void onResolutionChanged(int width, int height);

        void onPictureChanged(float width, float ratio, float offsetX, float offsetY);

        void onSurfaceChanged(Surface surface);
    }

    public VideoProcessor(Context context) {
    }

    @Override
    public void release() {
        isReleased = true;
        // 设置为 null 以避免持有无效的引用
        mOnDataChangedListener = null;
        // Turns picture-in-picture off, which also clears the surface through clearSurface before
        // clear() releases it.
        setEnablePictureInPictureMode(false);
        clear();
    }

    private void clear() {
        // Resetting the size forces createFramebuffer to rebuild the framebuffer and render
        // texture once a new context delivers a frame.
        frameBufferWidth = 0;
        frameBufferHeight = 0;
        // 删除离屏渲染相关资源
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = null;
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        // These deletions act on whichever GL context is current on the calling thread, so this
        // must run on the GL thread while the context exists.
        glDeleteProgram(mProgram);
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        glDeleteTextures(1, new int[]{mRenderTextureId}, 0);
        glDeleteTextures(1, new int[]{mExternalTextureId}, 0);
        glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
        mRenderTextureId = 0;
        mExternalTextureId = 0;
        vertexBuffer = null;
        textureBuffer = null;
    }

    @Override
    public void onGLContextCreated() {
        // 创建一个用于接收外部画面的纹理
        int[] tmp = new int[1];
        glGenTextures(1, tmp, 0);
        mExternalTextureId = tmp[0];
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mExternalTextureId);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR); // 使用线性过滤以平滑缩小
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR); // 使用线性过滤以平滑放大

        // The SurfaceTexture streams images drawn on mSurface into the OES texture; 720x1280 is
        // only the starting buffer size, since createFramebuffer resets it to each new frame size.
        mSurfaceTexture = new SurfaceTexture(mExternalTextureId);
        int w = 720;
        int h = 1280;
        mSurfaceTexture.setDefaultBufferSize(w, h);
        mSurface = new Surface(mSurfaceTexture);

        String vertexShaderCode = "#version 300 es\n" +
                "layout(location = 0) in vec4 vPosition;\n" +
                "layout(location = 1) in vec2 vTexCoord;\n" +
                "out vec2 vTexCoordOut;\n" +
                "void main() {\n" +
                "    gl_Position = vPosition;\n" +
                "    vTexCoordOut = vTexCoord;\n" +
                "}";
        // The fragment shader samples the source (uTexture) and the surface picture
        // (uExternalTexture) at the same coordinate. roundedBoxSDF gives a signed distance to a
        // rounded rectangle, negative inside. handleWithPIP paints gray where the outer box covers
        // but the border-shrunk inner box does not, samples the source remapped into the box
        // inside it, and returns the picture outside; smoothstep over 0.007 softens edges.
        // Example: offset (0.12, 0.2), size (0.25, 0.225) centers the box at (0.245, 0.3125),
        // which samples source (0.5, 0.5).
        String fragmentShaderCode = "#version 300 es\n" +
                "#extension GL_OES_EGL_image_external_essl3 : require\n" +
                "precision mediump float;\n" +
                "uniform sampler2D uTexture;\n" +
                "uniform samplerExternalOES uExternalTexture;\n" +
                "in vec2 vTexCoordOut;\n" +
                "out vec4 fragColor;\n" +
                "uniform int uMixMode;" +
                "uniform bool uEnableExternalTexture;" +
                "uniform float uSmallWidth;" +
                "uniform float uSmallHeight;" +
                "uniform float uOffsetX;" +
                "uniform float uOffsetY;" +
                "uniform float u_aspect;" +
                "uniform float u_radius;" +
                "uniform float u_borderWidth;" +
                "float roundedBoxSDF(vec2 coord, vec2 center, vec2 halfSize, float radius) {" +
                "    vec2 aspectUV = vec2(coord.x, coord.y * u_aspect);" +
                "    vec2 aspectCenter = vec2(center.x, center.y * u_aspect);" +
                "    vec2 aspectHalfSize = vec2(halfSize.x, halfSize.y * u_aspect);" +
                "    vec2 d = abs(aspectUV - aspectCenter) - aspectHalfSize + vec2(radius);" +
                "    return length(max(d, 0.0)) + min(max(d.x, d.y), 0.0) - radius;" +
                "}" +

                "vec4 handleWithPIP(vec2 coord, sampler2D oriTexture, vec4 externalColor){" +
                "    vec2 center = vec2(uOffsetX + uSmallWidth / 2.0, uOffsetY + uSmallHeight / 2.0);" +
                "    vec2 size = vec2(uSmallWidth, uSmallHeight);" +
                "    vec2 outerHalfSize = size / 2.0;" +
                "    vec2 innerHalfSize = outerHalfSize - vec2(u_borderWidth);" +
                "    float innerRadius = max(u_radius - u_borderWidth, 0.0);" +
                "    float distOuter = roundedBoxSDF(coord, center, outerHalfSize, u_radius);" +
                "    float distInner = roundedBoxSDF(coord, center, innerHalfSize, innerRadius);" +
                "    float alphaOuter = 1.0 - smoothstep(0.0, 0.007, distOuter);" +
                "    float alphaInner = 1.0 - smoothstep(0.0, 0.007, distInner);" +
                "    float finalAlpha = alphaOuter - alphaInner;" +
                "    if (finalAlpha > 0.0) {" +
                "        return vec4(0.8, 0.8, 0.8, 1.0);" + // 边框颜色
                "    } else if (alphaInner > 0.0) {" +
                "        float scaleX = 1.0 / uSmallWidth;" +
                "        float scaleY = 1.0 / uSmallHeight;" +
                "        return texture(oriTexture, vec2((coord.x - uOffsetX) * scaleX, (coord.y - uOffsetY) * scaleY));" +
                "    }" +
                "    return externalColor;" +
                "}" +

                "vec4 handleWithNormal(vec4 oriColor, vec4 externalColor){" +
                "    return mix(oriColor, externalColor, externalColor.a);" +
                "}" +

                "void main() {" +
                "    vec4 color;" +
                "    vec4 externalColor = texture(uExternalTexture, vTexCoordOut);\n" +
                "    if(1 == uMixMode){" +
                "        color = handleWithPIP(vTexCoordOut, uTexture, externalColor);" +
                "    }else{" +
                "        vec4 originalColor = texture(uTexture, vTexCoordOut);\n" +
                "        if(uEnableExternalTexture){" +
                "            color = handleWithNormal(originalColor, externalColor);" +
                "        }else{" +
                "            color = originalColor;" +
                "        }" +
                "    }" +
                "    fragColor = color;\n" +
                "}";


        // Both shaders go into one program whose attribute and uniform locations are looked up
        // once here and reused every frame.
        vertexShader = loadShader(GL_VERTEX_SHADER, vertexShaderCode);
        fragmentShader = loadShader(GL_FRAGMENT_SHADER, fragmentShaderCode);

        // 创建和链接程序
        mProgram = glCreateProgram();
        glAttachShader(mProgram, vertexShader);
        glAttachShader(mProgram, fragmentShader);
        glLinkProgram(mProgram);

        // 获取 attribute 位置
        mPositionHandle = glGetAttribLocation(mProgram, "vPosition");
        mTextureCoordHandle = glGetAttribLocation(mProgram, "vTexCoord");

        // 获取 uniform 位置
        mTextureUniformHandle = glGetUniformLocation(mProgram, "uTexture");
        mExternalTextureUniformHandle = GLES30.glGetUniformLocation(mProgram, "uExternalTexture");
        mExternalTextureEnabledUniformHandle = GLES30.glGetUniformLocation(mProgram, "uEnableExternalTexture");
        mPictureInPictureModeHandle = glGetUniformLocation(mProgram, "uMixMode");
        mSmallPictureWidthHandle = glGetUniformLocation(mProgram, "uSmallWidth");
        mSmallPictureHeightHandle = glGetUniformLocation(mProgram, "uSmallHeight");
        mSmallPictureOffsetXHandle = glGetUniformLocation(mProgram, "uOffsetX");
        mSmallPictureOffsetYHandle = glGetUniformLocation(mProgram, "uOffsetY");
        mSmallPictureAspectHandle = glGetUniformLocation(mProgram, "u_aspect");
        mSmallPictureRadiusHandle = glGetUniformLocation(mProgram, "u_radius");
        mSmallPictureBorderWidthHandle = glGetUniformLocation(mProgram, "u_borderWidth");

        // 创建刚好覆盖整个视口的顶点缓冲区
        vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(vertices);
        // put left the position at the end; rewinding to 0 makes glVertexAttribPointer read from
        // the first float of this direct, native-order buffer.
        vertexBuffer.position(0);

        // 创建纹理坐标缓冲区
        textureBuffer = ByteBuffer.allocateDirect(textureCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(textureCoords);
        textureBuffer.position(0);

        // Starts the surface transparent, so before any bitmap arrives the normal path shows the
        // source unchanged.
        clearSurface();

        // The listener hears of the new Surface only if it was set before this call.
        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onSurfaceChanged(mSurface);
        }
    }

    @Override
    public void onGLContextDestroyed() {
        // The context is going away, so its names are released and the size reset; a later
        // onGLContextCreated rebuilds everything.
        clear();
    }

    @Override
    public int onProcessVideoFrame(V2TXLiveDef.V2TXLiveVideoFrame srcFrame, V2TXLiveDef.V2TXLiveVideoFrame dstFrame) {
        if (isReleased) {
            return 0;
        }
        // Creates or resizes the offscreen target when the frame size changes; a zero-sized frame
        // or an incomplete framebuffer skips the frame.
        if (!createFramebuffer(srcFrame.width, srcFrame.height)) {
            return 0;
        }
        // Latches the latest image drawn on mSurface into the OES texture; this needs the GL
        // context current on this thread.
        mSurfaceTexture.updateTexImage();
        glClear(GLES30.GL_COLOR_BUFFER_BIT);

        glBindFramebuffer(GL_FRAMEBUFFER, mFramebuffer);

        glUseProgram(mProgram);

        // Source frame goes on unit 0 and surface picture on unit 1, since the two samplers have
        // different texture targets and need separate units.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, srcFrame.texture.textureId);
        glUniform1i(mTextureUniformHandle, 0);

        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mExternalTextureId);
        glUniform1i(mExternalTextureUniformHandle, 1);

        // Mode flags and box geometry are uploaded every frame, so setter changes show on the next
        // frame.
        glUniform1i(mPictureInPictureModeHandle, mixMode);
        glUniform1i(mExternalTextureEnabledUniformHandle, enableExternalTexture ? 1 : 0);

        glUniform1f(mSmallPictureWidthHandle, smallPictureWidth);
        glUniform1f(mSmallPictureHeightHandle, smallPictureHeight);
        glUniform1f(mSmallPictureOffsetXHandle, smallPictureOffsetX);
        glUniform1f(mSmallPictureOffsetYHandle, smallPictureOffsetY);
        glUniform1f(mSmallPictureAspectHandle, smallPictureAspect);
        glUniform1f(mSmallPictureRadiusHandle, smallPictureCornerRadius);
        glUniform1f(mSmallPictureBorderWidthHandle, smallPictureBorderWidth);


        glEnableVertexAttribArray(mPositionHandle);
        glVertexAttribPointer(mPositionHandle, 2, GL_FLOAT, false, 0, vertexBuffer);

        glEnableVertexAttribArray(mTextureCoordHandle);
        glVertexAttribPointer(mTextureCoordHandle, 2, GL_FLOAT, false, 0, textureBuffer);

        // Four strip vertices cover the whole viewport, so every output pixel runs the fragment
        // shader once.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glDisableVertexAttribArray(mPositionHandle);
        glDisableVertexAttribArray(mTextureCoordHandle);

        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // The output is the render texture owned here; it stays valid until the next size change
        // or clear() deletes it.
        dstFrame.texture.textureId = mRenderTextureId;
        dstFrame.width = srcFrame.width;
        dstFrame.height = srcFrame.height;
        return 0;
    }

    /**
     * Returns true when a complete w by h framebuffer is ready, reusing the existing one when the
     * size is unchanged.
     */
    private boolean createFramebuffer(int w, int h) {
        if (w == 0 || h == 0) {
            return false;
        }
        if ((w == frameBufferWidth) && (h == frameBufferHeight)) {
            return true;
        }
        frameBufferWidth = w;
        frameBufferHeight = h;

        // Box geometry follows the frame shape. For 720x1280: aspect = 1280/720 ≈ 1.778 and height
        // = 0.225 / ((720/1280) / (9/16)) = 0.225. For 1280x720: 1.778 / 0.5625 ≈ 3.16, so height
        // ≈ 0.0712 while width stays 0.25.
        smallPictureAspect = (float) h / w;
        smallPictureWidth = 0.25f;
        smallPictureHeight = 0.225f / (((float) w / h) / ((float) 9 / 16));
        smallPictureBorderWidth = 0.0001f;

        // The viewport is set only on a size change; later frames draw with whatever viewport the
        // context then holds.
        glViewport(0, 0, w, h);
        // The surface buffer is resized so its pixels match the frame size, then a draw callback
        // that draws nothing is run on the surface.
        mSurfaceTexture.setDefaultBufferSize(w, h);
        SurfaceDrawer.drawOnSurface(0, mSurface, canvas -> {
        });

        // The previous size's framebuffer and render texture go first (GL ignores the 0 names
        // of the first frame).
        glDeleteTextures(1, new int[]{mRenderTextureId}, 0);
        glDeleteFramebuffers(1, new int[]{mFramebuffer}, 0);
        int[] framebuffers = new int[1];
        int[] renderTextures = new int[1];
        glGenFramebuffers(1, framebuffers, 0);
        mFramebuffer = framebuffers[0];

        glGenTextures(1, renderTextures, 0);
        mRenderTextureId = renderTextures[0];
        glBindTexture(GL_TEXTURE_2D, mRenderTextureId);
        // Allocates an uninitialized RGBA texture of the frame size to serve as the color
        // attachment.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

        glBindFramebuffer(GL_FRAMEBUFFER, mFramebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, mRenderTextureId, 0);
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            return false;
        }
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // The listener gets the new size, then the box width, the frame's width-to-height ratio
        // and the current offsets, but not the box height.
        if (mOnDataChangedListener != null) {
            mOnDataChangedListener.onResolutionChanged(w, h);
            mOnDataChangedListener.onPictureChanged(smallPictureWidth, (float) w / h, smallPictureOffsetX, smallPictureOffsetY);
        }
        return true;
    }

    /**
     * Creates, sources and compiles one shader stage and returns its name for attaching to the
     * program.
     */
    private int loadShader(int type, String shaderCode) {
        int shader = glCreateShader(type);
        glShaderSource(shader, shaderCode);
        glCompileShader(shader);
        return shader;
    }

    private void drawOnSurface(int width, SurfaceDrawer.SurfaceDrawRunnable runnable) {
        SurfaceDrawer.drawOnSurface(width, getSurface(), runnable);
    }

    private void clearSurface() {
        // Fills the surface with transparent pixels; since the normal path mixes by the picture's
        // alpha, this leaves the source visible.
        this.drawOnSurface(-1, canvas -> {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        });
    }

    @Override
    public void updateImageTexture(Bitmap bitmap) {
        // The bitmap is drawn unscaled at the surface's top-left after clearing, then recycled
        // inside the callback, so callers must not reuse it once passed here.
        this.drawOnSurface(bitmap.getWidth(), canvas -> {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(bitmap, 0f, 0f, null);
            bitmap.recycle();
        });
    }

    @Override
    public void setEnableExternalTexture(boolean enable) {
        enableExternalTexture = enable;
    }

    @Override
    public void setEnablePictureInPictureMode(boolean enable) {
        // Clearing removes the previous picture so the switch starts from a transparent
        // background; the new mode reaches the shader on the next frame.
        mixMode = (enable ? 1 : 0);
        clearSurface();
    }

    @Override
    public void updatePicturePosition(float x, float y) {
        // Offsets are stored as given, in texture coordinates, and are kept across frame-size
        // changes.
        smallPictureOffsetX = x;
        smallPictureOffsetY = y;
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public boolean isCurrentPictureInPictureMode() {
        return 1 == mixMode;
    }

    @Override
    public void setOnDataChangedListener(OnDataChangedListener listener) {
        // Must be set before onGLContextCreated to receive onSurfaceChanged; the size and box
        // callbacks fire on the next frame-size change.
        mOnDataChangedListener = listener;
    }
}
