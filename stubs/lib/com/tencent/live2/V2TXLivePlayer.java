/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2;

import android.view.SurfaceView;

/** Plays a live stream into a view. Calls return a V2TXLiveCode value. */
public abstract class V2TXLivePlayer {

    public abstract void setObserver(V2TXLivePlayerObserver observer);

    public abstract int setRenderView(SurfaceView view);

    public abstract int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode);

    /**
     * Bounds of the playback cache in seconds; minTime must be above 0 and not above maxTime.
     */
    public abstract int setCacheParams(float minTime, float maxTime);

    public abstract int startLivePlay(String url);

    public abstract int stopPlay();

    /** 1 while playing, 0 otherwise. */
    public abstract int isPlaying();

    /** 0 (silent) to 100. */
    public abstract int setPlayoutVolume(int volume);
}
