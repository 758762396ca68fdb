/* Stand-in for Tencent LiteAV's com.tencent.live2 API (the real SDK's native library cannot load here), written from the app's calls. */
package com.tencent.live2.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.tencent.live2.V2TXLiveCode;
import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePlayer;
import com.tencent.live2.V2TXLivePlayerObserver;

/**
 * Stand-in player. It checks the URL and reports the states a real player would (onVideoPlaying
 * with firstPlay once playback has "started", onError for a URL it cannot play) on the main
 * thread, but fetches, decodes and draws nothing.
 */
public class V2TXLivePlayerImpl extends V2TXLivePlayer {
    /** Delay before the first frame is reported, standing in for connect and buffering. */
    private static final int FIRST_FRAME_DELAY_MS = 300;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private V2TXLivePlayerObserver mObserver;
    private SurfaceView mRenderView;
    private V2TXLiveDef.V2TXLiveFillMode mFillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill;
    private float mCacheMinTime = 1f;
    private float mCacheMaxTime = 5f;
    private int mVolume = 100;
    private boolean mPlaying = false;
    private String mUrl;
    /** Bumped by every start and stop, so a report posted for an older play is dropped. */
    private int mPlayGeneration = 0;

    public V2TXLivePlayerImpl(Context context) {
    }

    @Override
    public void setObserver(V2TXLivePlayerObserver observer) {
        mObserver = observer;
    }

    @Override
    public int setRenderView(SurfaceView view) {
        mRenderView = view;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int setRenderFillMode(V2TXLiveDef.V2TXLiveFillMode mode) {
        if (mode == null) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mFillMode = mode;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int setCacheParams(float minTime, float maxTime) {
        if (minTime <= 0 || maxTime < minTime) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mCacheMinTime = minTime;
        mCacheMaxTime = maxTime;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int startLivePlay(String url) {
        if (mPlaying) {
            stopPlay();
        }
        final int generation = ++mPlayGeneration;
        if (!V2TXLivePusherImpl.isSupportedUrl(url, "rtmp", "rtmps", "http", "https", "webrtc", "trtc")) {
            mMainHandler.post(() -> {
                V2TXLivePlayerObserver observer = mObserver;
                if (observer != null && generation == mPlayGeneration) {
                    observer.onError(this, V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER, "Unsupported play url: " + url, new Bundle());
                }
            });
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mUrl = url;
        mPlaying = true;
        mMainHandler.postDelayed(() -> {
            V2TXLivePlayerObserver observer = mObserver;
            if (observer != null && mPlaying && generation == mPlayGeneration) {
                observer.onVideoPlaying(this, true, new Bundle());
            }
        }, FIRST_FRAME_DELAY_MS);
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int stopPlay() {
        mPlaying = false;
        mUrl = null;
        mPlayGeneration++;
        return V2TXLiveCode.V2TXLIVE_OK;
    }

    @Override
    public int isPlaying() {
        return mPlaying ? 1 : 0;
    }

    @Override
    public int setPlayoutVolume(int volume) {
        if (volume < 0 || volume > 100) {
            return V2TXLiveCode.V2TXLIVE_ERROR_INVALID_PARAMETER;
        }
        mVolume = volume;
        return V2TXLiveCode.V2TXLIVE_OK;
    }
}
