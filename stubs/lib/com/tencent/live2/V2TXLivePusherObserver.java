/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Pusher events. Status, error and snapshot events arrive on the main thread; the three GL hooks
 * run on the SDK's GL thread while custom video processing is enabled.
 */
public abstract class V2TXLivePusherObserver {

    /**
     * @param code a V2TXLiveCode error value
     */
    public void onError(int code, String msg, Bundle extraInfo) {
    }

    public void onPushStatusUpdate(V2TXLiveDef.V2TXLivePushStatus status, String msg, Bundle extraInfo) {
    }

    /** image is null when the snapshot failed. */
    public void onSnapshotComplete(Bitmap image) {
    }

    public void onGLContextCreated() {
    }

    /**
     * Fills dstFrame from srcFrame; by default the source texture is passed on unchanged. Returns
     * 0.
     */
    public int onProcessVideoFrame(V2TXLiveDef.V2TXLiveVideoFrame srcFrame, V2TXLiveDef.V2TXLiveVideoFrame dstFrame) {
        dstFrame.texture.textureId = srcFrame.texture.textureId;
        dstFrame.width = srcFrame.width;
        dstFrame.height = srcFrame.height;
        return 0;
    }

    public void onGLContextDestroyed() {
    }
}
