/*
 * Wraps a SurfaceViewRenderer in a FrameLayout with a semi-transparent black mask laid over it,
 * and attaches the participant info and feed id it shows. The renderer must be initialized through
 * init(EglBase.Context, ...) before video tracks are sunk into it. The mask is shown while video
 * is disabled and hidden once rendering starts or video is re-enabled, and release() frees the
 * renderer.
 */
package com.obtania.forummaoyt.meet.janus.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class RTCSurface extends FrameLayout {

    private final SurfaceViewRenderer surfaceViewRenderer;
    private View disableVideoMask;

    private RTCUserInfo userInfo;
    private long feedId;

    public RTCSurface(Context context) {
        this(context, null);
    }

    /**
     * The renderer is added first and the mask second, so the FrameLayout draws the mask on top of
     * the video.
     */
    public RTCSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceViewRenderer = new SurfaceViewRenderer(context);
        LayoutParams params = createFullLayoutParams();
        params.gravity = Gravity.CENTER;
        addView(surfaceViewRenderer, params);
        init(context);
    }

    private LayoutParams createFullLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void init(Context context) {
        disableVideoMask = new View(context);
        disableVideoMask.setBackgroundColor(0xcc000000);
        addView(disableVideoMask, createFullLayoutParams());
        // Subclass hook called from the constructor, so subclass fields are not yet initialized
        // when it runs.
        initOtherView(context);
    }

    protected void initOtherView(Context context) {
    }

    protected View getDisableVideoMask() {
        return disableVideoMask;
    }

    public void setRTCUserInfo(RTCUserInfo info) {
        userInfo = info;
    }

    public RTCUserInfo getUserInfo() {
        return userInfo;
    }

    public void setFeedId(long id) {
        feedId = id;
    }

    public long getFeedId() {
        return feedId;
    }

    /**
     * Must be called before any frames arrive; the hardware scaler lets the surface buffer follow
     * the video size.
     */
    public void init(EglBase.Context eglContext, RendererCommon.RendererEvents rendererEvents) {
        surfaceViewRenderer.init(eglContext, rendererEvents);
        surfaceViewRenderer.setEnableHardwareScaler(true);
    }

    public void onStartRender() {
        disableVideoMask.setVisibility(GONE);
    }

    public SurfaceViewRenderer getSurfaceViewRenderer() {
        return surfaceViewRenderer;
    }

    public void setZOrderOnTop(boolean onTop) {
        surfaceViewRenderer.setZOrderMediaOverlay(onTop);
    }

    public void setFormat(int pixelFormat) {
        SurfaceHolder surfaceHolder = surfaceViewRenderer.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.setFormat(pixelFormat);
        }
    }

    /**
     * A null track is ignored; a track added twice is not checked here.
     */
    public void setVideoTrack(VideoTrack videoTrack) {
        if (videoTrack != null) {
            videoTrack.addSink(surfaceViewRenderer);
        }
    }

    /**
     * pauseVideo stops frame rendering, and disableFpsReduction undoes that pause when video is
     * turned back on.
     */
    public void setVideoDisable(boolean disable) {
        disableVideoMask.setVisibility(disable ? VISIBLE : GONE);
        if (disable) {
            surfaceViewRenderer.pauseVideo();
        } else {
            surfaceViewRenderer.disableFpsReduction();
        }
    }

    public void setMirror(boolean mirror) {
        surfaceViewRenderer.setMirror(mirror);
    }

    /**
     * Any non-positive width or height leaves the current size unchanged, so 0x480 does nothing.
     */
    public void updateSurfaceSize(int width, int height) {
        if (width > 0 && height > 0) {
            ViewGroup.LayoutParams layoutParams = surfaceViewRenderer.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            surfaceViewRenderer.setLayoutParams(layoutParams);
        }
    }

    public void release() {
        surfaceViewRenderer.release();
    }
}
