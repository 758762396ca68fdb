/*
 * Sits between a WebRTC capturer and its sink, and can run each texture frame through a GPU beauty
 * filter chain before forwarding it. onCapturerStarted builds the EGL context, the filter group
 * and a passthrough OES shader program, and onCapturerStopped tears them down. onFrameCaptured
 * either forwards the original buffer or draws it into an offscreen framebuffer, filters it and
 * wraps that texture as a new frame. A fair lock and the isStopCapture flag keep frames away from
 * GL objects while those objects are created or destroyed. The static flags are read on every
 * frame to choose the path and the rotation.
 */
package com.obtania.forummaoyt.meet.janus.beauty;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.bradanex.beauty.EcGPUImageFilterGroup;
import com.bradanex.beauty.GPUImage.EcGPUImageConstants;
import com.bradanex.beauty.GPUImage.EcGPUImageEGLContext;
import com.bradanex.beauty.GPUImage.EcGPUImageFramebuffer;
import com.bradanex.beauty.GPUImage.EcGPUImageProgram;
import com.bradanex.beauty.GPUImageUtils.EcOpenGlUtil;
import com.obtania.forummaoyt.util.SharePreferencesUtil;

import java.nio.Buffer;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;
import org.webrtc.YuvConverter;

public class BeautyVideoProcessor implements VideoProcessor
{
    private static final String TAG = "BeautyVideoProcessor";
    /**
     * Fair lock that guards isStopCapture and the GL objects; each frame holds it for its whole
     * processing.
     */
    private ReentrantLock previewLock = new ReentrantLock(true) ;
    /**
     * Starts true, so frames that arrive before a successful onCapturerStarted are dropped.
     */
    private boolean isStopCapture = true;

    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSink mVideoSink;
    private Context context;
    private YuvConverter yuvConverter;

    private EcGPUImageEGLContext openEglContext;
    private EcGPUImageFramebuffer outputFramebuffer;
    /**
     * destoryOEM releases these only when a slot holds a nonzero GL name.
     */
    private int[] oem_framebuffer = new int[1];
    private int[] oem_texture = new int[1];
    /**
     * Quad positions for the four-vertex triangle strip drawn in bindOES.
     */
    private Buffer imageVertices = EcGPUImageConstants.floatArrayToBuffer(EcGPUImageConstants.imageVertices);
    private EcGPUImageProgram filterProgram;
    private EcGPUImageFilterGroup filterGroup;

    /**
     * These flags are static and public, so every instance shares them and each frame reads them
     * fresh; each constructor resets isOpenBeauty from getBeautyConfig.
     */
    public static boolean isOpenBeauty;
    public static boolean isFrontFacing = true;
    public static boolean isScreenShare;
    /**
     * Selects the texture coordinates used in bindOES; the constructor sets it to no rotation.
     */
    private EcGPUImageConstants.EcGPUImageRotationMode rotateMode;
    public final static int CONFIG_BEAUTYMENU_TYPE = 1;
    private static final int CONFIG_BEAUTYENABLE_TYPE = 2;
    private int filterPositionAttribute, filterTextureCoordinateAttribute;
    private int filterInputTextureUniform;

    /**
     * Samples the external OES texture that a SurfaceTexture produces and writes it unchanged;
     * filtering happens later in filterGroup.
     */
    private final String fragmentShader = "#extension GL_OES_EGL_image_external : require\n" + "\n" + "varying highp vec2 textureCoordinate;\n" + "\n" + "uniform samplerExternalOES inputImageTexture;\n" + "\n" + "void main() {\n" + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" + "}";

    public BeautyVideoProcessor(SurfaceTextureHelper surfaceTextureHelper, Context context, YuvConverter yuvConverter) {
        rotateMode = EcGPUImageConstants.EcGPUImageRotationMode.EcGPUImageNoRotation;
        filterGroup = null;
        openEglContext = new EcGPUImageEGLContext();

        this.surfaceTextureHelper = surfaceTextureHelper;
        this.context = context;
        this.yuvConverter = yuvConverter;

        isOpenBeauty = getBeautyConfig(context, CONFIG_BEAUTYENABLE_TYPE);
    }

    @Override
    public void setSink(VideoSink videoSink) {
        mVideoSink = videoSink;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        // create egl
        if (success) {
            // Takes the lock only if no thread holds it at this moment, and releases it only in
            // that same case.
            boolean lockStatus = previewLock.isLocked() ;
            if (!lockStatus) { previewLock.lock() ;  }
            // GL state is built before isStopCapture is cleared, so no frame sees a
            // half-initialised context.
            initOpenglSource(surfaceTextureHelper.getSurfaceTexture(), context);
            isStopCapture = false;
            if (!lockStatus) { previewLock.unlock(); }
        }
    }

    @Override
    public void onCapturerStopped() {
        // The flag is set under the lock, so later frames return early instead of using destroyed
        // GL objects.
        previewLock.lock();
        destoryOpenglSource(surfaceTextureHelper.getSurfaceTexture());
        isStopCapture = true;
        previewLock.unlock();
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        previewLock.lock();
        // Each exit path below unlocks exactly once: the early returns unlock for themselves and
        // the normal path unlocks at the end.
        if (isStopCapture) {
            previewLock.unlock();
            return;
        }

        // Frames must carry texture buffers for this cast to succeed.
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) videoFrame.getBuffer();
        int oem_texturem_id = buffer.getTextureId();

        if (buffer == null || oem_texturem_id < 0){
            previewLock.unlock();
            return;
        }
        try {
            // Passthrough when beauty is off or a screen share is running: the original buffer is
            // re-wrapped with rotation 270 for the front camera and 90 otherwise, and keeps its
            // timestamp.
            if (!isOpenBeauty || isScreenShare) {
                VideoFrame newFrame = new VideoFrame(buffer, isFrontFacing?270:90, videoFrame.getTimestampNs());
                mVideoSink.onFrame(newFrame);
            } else {
                openEglContext.syncRunOnRenderThread(() -> {
                    // Blocks until earlier GL commands finish before the camera texture is drawn
                    // from.
                    GLES20.glFinish();

                    filterProgram.use();
                    // Order matters: the program must be in use and the framebuffer bound before
                    // bindOES draws the camera texture into it.
                    genFrameBuffer(buffer.getWidth(), buffer.getHeight());
                    outputFramebuffer.activateFramebuffer();
                    bindOES(oem_texturem_id);

                    if (filterGroup != null) {
                        // Runs the beauty chain on the framebuffer's texture. Without a filter
                        // group, that texture still goes out holding the unfiltered copy.
                        filterGroup.processWithTexture(outputFramebuffer.frame_textures[0], buffer.getWidth(), buffer.getHeight());
                    }

                    //根据角度创建videoFrameBuffer
                    TextureBufferImpl buffer1 = new TextureBufferImpl(buffer.getWidth(), buffer.getHeight(),
                            VideoFrame.TextureBuffer.Type.RGB, outputFramebuffer.frame_textures[0], buffer.getTransformMatrix(),
                            surfaceTextureHelper.getHandler(), yuvConverter, null);

                    // The output keeps the input's size, transform matrix, timestamp and
                    // front/back rotation, but points at frame_textures[0] as an RGB buffer with
                    // no release callback.
                    VideoFrame videoFrame1 = new VideoFrame(buffer1, isFrontFacing ? 270 : 90, videoFrame.getTimestampNs());
                    mVideoSink.onFrame(videoFrame1);
                });
            }
        }catch (Exception e) {
            // Errors are only printed; the lock is still released just below.
            e.printStackTrace();
        }
        previewLock.unlock();
    }

    /**
     * EGL环境,初始化openglxw
     */
    private void initOpenglSource(SurfaceTexture surfaceTexture, Context context) {
        openEglContext.initWithEGLWindow(surfaceTexture);

        // The filter group and program are created once and reused across restarts unless
        // destoryOpenglSource has set them to null; beauty intensity starts at 0.5 and style at
        // 0.3.
        if (filterGroup == null) {
            filterGroup = new EcGPUImageFilterGroup(context, openEglContext);
            filterGroup.setIntensityOfBeauty(0.5f);
            filterGroup.setIntensityOfStyle(0.3f);
        }
        if (filterProgram == null) {
            initProgramer();
        }
    }

    /**
     * 创建FrameBuffer
     */
    private void genFrameBuffer(int width, int height) {
        // The framebuffer is reused while the size stays the same. For example, going from 640x480
        // to 1280x720 destroys the old buffer and allocates a new 1280x720 one.
        if (outputFramebuffer != null && (width != outputFramebuffer.width || height != outputFramebuffer.height)) {
            outputFramebuffer.destroy();
            outputFramebuffer = null;
        }
        if (outputFramebuffer == null) {
            outputFramebuffer = new EcGPUImageFramebuffer(width, height);
        }
    }

    /**
     * 绑定OES纹理并绘制
     */
    private void bindOES(int textureId) {
        //重置背景色
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Texture unit 2 here must match the value 2 given to the sampler uniform.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(filterInputTextureUniform, 2);
        GLES20.glEnableVertexAttribArray(filterPositionAttribute);
        GLES20.glEnableVertexAttribArray(filterTextureCoordinateAttribute);

        GLES20.glVertexAttribPointer(filterPositionAttribute, 2, GLES20.GL_FLOAT,
                false, 0, imageVertices);
        GLES20.glVertexAttribPointer(filterTextureCoordinateAttribute, 2, GLES20.GL_FLOAT,
                false, 0, EcGPUImageConstants.floatArrayToBuffer(EcGPUImageConstants.textureCoordinatesForRotation(rotateMode)));
        // Four vertices drawn as a triangle strip cover the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(filterPositionAttribute);
        GLES20.glDisableVertexAttribArray(filterTextureCoordinateAttribute);
    }

    /**
     * 创建GPU需要直接的渲染程序
     */
    private void initProgramer(){
        this.filterProgram = new EcGPUImageProgram("attribute vec4 position;\n" + "attribute vec4 inputTextureCoordinate;\n" + "\n" + "varying vec2 textureCoordinate;\n" + "\n" + "void main()\n" + "{\n" + "    gl_Position = position;\n" + "    textureCoordinate = inputTextureCoordinate.xy;\n" + "}", fragmentShader);
        // The program must be linked before its attribute and uniform locations are queried.
        this.filterProgram.link();
        this.filterPositionAttribute = this.filterProgram.attributeIndex("position");
        this.filterTextureCoordinateAttribute = this.filterProgram.attributeIndex("inputTextureCoordinate");
        this.filterInputTextureUniform = this.filterProgram.uniformIndex("inputImageTexture");

        filterProgram.use();
    }

    private void destoryOpenglSource(SurfaceTexture surfaceTexture)
    {
        // Teardown order: the program, the OEM objects and the filter group are released first,
        // and the EGL window they were created under is destroyed last.
        openEglContext.syncRunOnRenderThread(()->{

            if (filterProgram != null){
                filterProgram.destroy();
                filterProgram = null;
            }

            destoryOEM();

            if(filterGroup != null){
                filterGroup.destroy();
                filterGroup = null;
            }
            openEglContext.destroyEGLWindow(surfaceTexture);
        });
    }

    private void destoryOEM() {
        if (oem_framebuffer[0] != 0) {
            //销毁帧缓存
            GLES20.glDeleteFramebuffers(1,oem_framebuffer,0);
            oem_framebuffer[0] = 0;
        }
        if (oem_texture[0] != 0) {
            //销毁纹理
            GLES20.glDeleteTextures(1,oem_texture,0);
            oem_texture[0] = 0;
        }
    }

    public static boolean getBeautyConfig(Context cxt,int type) {

        boolean supportBeauty = EcOpenGlUtil.supportBeauty();
        boolean supportOpenglVersion = EcOpenGlUtil.supportOpenglVersion(cxt);
        boolean bResult = false;
        // Returns true only for CONFIG_BEAUTYMENU_TYPE on a device that supports beauty and the
        // required OpenGL version, and then reads beautyStatus with a default of true. Any other
        // type, such as CONFIG_BEAUTYENABLE_TYPE (2), yields false without reading preferences.
        if(supportBeauty && supportOpenglVersion && type == CONFIG_BEAUTYMENU_TYPE){
            bResult = SharePreferencesUtil.getInstance().getBooleanValue("beautyStatus",true);
        }

        return bResult;
    }
}
