/*
 * Contract for a live video frame processor: GL context callbacks bracket per-frame processing
 * from a source into a destination frame, with setters for external texture, picture-in-picture,
 * an image texture and its position.
 */
package com.obtania.forummaoyt.live.tools;

import android.graphics.Bitmap;
import android.view.Surface;

import com.tencent.live2.V2TXLiveDef;

public interface IVideoFrameProcessorTX {
    void onGLContextCreated();
    int onProcessVideoFrame(V2TXLiveDef.V2TXLiveVideoFrame srcFrame, V2TXLiveDef.V2TXLiveVideoFrame dstFrame);
    void onGLContextDestroyed();

    void setOnDataChangedListener(VideoProcessor.OnDataChangedListener listener);

    void setEnableExternalTexture(boolean enable);

    void setEnablePictureInPictureMode(boolean enable);

    boolean isCurrentPictureInPictureMode();

    void updateImageTexture(Bitmap bitmap);

    void updatePicturePosition(float x, float y);

    Surface getSurface();

    void release();
}
