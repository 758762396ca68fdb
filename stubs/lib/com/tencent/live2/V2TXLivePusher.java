/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2;

import android.view.SurfaceView;

/**
 * Captures camera and microphone and pushes them to a stream URL. Calls return a V2TXLiveCode
 * value; asynchronous results and state changes go to the V2TXLivePusherObserver.
 */
public abstract class V2TXLivePusher {

    public abstract void setObserver(V2TXLivePusherObserver observer);

    /** View the local camera preview is drawn into. */
    public abstract int setRenderView(SurfaceView view);

    /** Mirroring of the local preview only. */
    public abstract int setRenderMirror(V2TXLiveDef.V2TXLiveMirrorType type);

    /** Mirroring of the pushed picture, as viewers see it. */
    public abstract int setEncoderMirror(boolean mirror);

    public abstract int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode);

    public abstract int setVideoQuality(V2TXLiveDef.V2TXLiveVideoEncoderParam param);

    /** 0 turns beauty off, 1 to 9 is the strength. */
    public abstract int setBeautyLevel(int level);

    /**
     * Routes each captured frame through V2TXLivePusherObserver.onProcessVideoFrame before it is
     * encoded, on the SDK's GL thread (onGLContextCreated and onGLContextDestroyed bracket it).
     */
    public abstract int enableCustomVideoProcess(boolean enable, V2TXLiveDef.V2TXLivePixelFormat pixelFormat, V2TXLiveDef.V2TXLiveBufferType bufferType);

    public abstract int startCamera(boolean frontCamera);

    public abstract int stopCamera();

    public abstract int switchCamera(boolean frontCamera);

    public abstract int startMicrophone();

    public abstract int stopMicrophone();

    public abstract int startPush(String url);

    public abstract int stopPush();

    /** 1 from a successful startPush until stopPush or a lost connection, 0 otherwise. */
    public abstract int isPushing();

    /** Result goes to V2TXLivePusherObserver.onSnapshotComplete. Only while pushing. */
    public abstract int snapshot();
}
