/* Stand-in for WebRTC's org.webrtc (io.getstream:stream-webrtc-android; its native code cannot load here), written from the app's calls. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A video sink shown as a SurfaceView. Nothing is drawn here: it keeps its settings, and for each
 * frame it gets between init and release (unless paused) it reports the first frame and every
 * change of frame size or rotation to its RendererEvents.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean enableHardwareScaler;
    private boolean mirror;
    private boolean videoPaused;

    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts a fresh rendering session; the next frame counts as the first one again.
     */
    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.sharedContext = sharedContext;
        this.rendererEvents = rendererEvents;
        initialized = true;
        videoPaused = false;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    public synchronized void release() {
        initialized = false;
        rendererEvents = null;
        sharedContext = null;
    }

    public synchronized void setEnableHardwareScaler(boolean enabled) {
        enableHardwareScaler = enabled;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * Frames are dropped until disableFpsReduction is called.
     */
    public synchronized void pauseVideo() {
        videoPaused = true;
    }

    /**
     * Lifts any frame-rate limit, which also ends a pause.
     */
    public synchronized void disableFpsReduction() {
        videoPaused = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean sizeChanged;
        boolean first;
        int width;
        int height;
        int rotation;
        synchronized (this) {
            if (!initialized || videoPaused || frame == null) {
                return;
            }
            width = frame.getBuffer().getWidth();
            height = frame.getBuffer().getHeight();
            rotation = frame.getRotation();
            sizeChanged = !firstFrameRendered || width != frameWidth || height != frameHeight
                    || rotation != frameRotation;
            first = !firstFrameRendered;
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            firstFrameRendered = true;
            events = rendererEvents;
        }
        if (events == null) {
            return;
        }
        if (sizeChanged) {
            events.onFrameResolutionChanged(width, height, rotation);
        }
        if (first) {
            events.onFirstFrameRendered();
        }
    }
}
