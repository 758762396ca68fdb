/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2;

import android.os.Bundle;

/** Player events, delivered on the main thread. Override the ones of interest. */
public abstract class V2TXLivePlayerObserver {

    /**
     * @param code a V2TXLiveCode error value
     */
    public void onError(V2TXLivePlayer player, int code, String msg, Bundle extraInfo) {
    }

    /**
     * Video has started (firstPlay true) or resumed after a stall (firstPlay false).
     */
    public void onVideoPlaying(V2TXLivePlayer player, boolean firstPlay, Bundle extraInfo) {
    }
}
