/*
 * Extends the participant tile with full-size overlays for screen sharing, a black cover over the
 * last frame, a tap-to-subscribe prompt and a selection border. It also tracks whether a real
 * video track is attached. Stats arrive as separate audio and video PeerConnectionState objects;
 * the audio one is cached and merged into the next video one before the parent shows it.
 * Connection and video-disable transitions are smoothed by delayed runnables, which release
 * cancels.
 */
package com.obtania.forummaoyt.meet.janus.impl;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;
import com.obtania.forummaoyt.meet.janus.webrtc.RTCUserInfo;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class EcerRTCSurface2 extends EcerRTCSurface {
    private View justCoverLastFrame;
    private View shareStateMask;
    private TextView unsubscribeMask;
    private View selectedMarker;
    private PeerConnectionState cacheAudioState;
    public void setHandleId(long handleId) {
        this.handleId = handleId;
    }
    private long handleId = 0;
    /**
     * True while a non-null VideoTrack is attached; it decides the prompt's visibility and the
     * REAL name prefix.
     */
    private boolean isRealSurface = false;

    public EcerRTCSurface2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public long getHandleId() {
        return handleId;
    }

    public EcerRTCSurface2(Context context) {
        this(context, null);
    }

    @Override
    protected void initOtherView(Context context) {
        super.initOtherView(context);
        initMask(context);
    }

    private void initMask(Context context) {
        View view;
        TextView tv = new TextView(context);
        tv.setText(R.string.tip_screen_sharing);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(25);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundColor(0xFF111111);
        tv.setVisibility(GONE);
        view = shareStateMask = tv;
        // Added in this order, the masks stack share state, then the last-frame cover, then the
        // prompt, with the selection border drawn over all of them.
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        view = justCoverLastFrame = new TextView(context);
        view.setBackgroundColor(Color.BLACK);
        view.setVisibility(GONE);
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The prompt starts visible because no visibility is set here; setVideoTrack hides it once
        // a track arrives.
        view = unsubscribeMask = new TextView(context);
        unsubscribeMask.setGravity(Gravity.CENTER);
        int margin = dp2px(1);
        unsubscribeMask.setPadding(margin, 0, margin, 0);
        unsubscribeMask.setTextColor(Color.WHITE);
        unsubscribeMask.setTextSize(11);
        // With OSD on, the prompt and the disabled-video mask use alpha 0xBB instead of fully
        // opaque.
        unsubscribeMask.setBackgroundColor(isEnableOSD() ? 0xBB5BBFA9 : 0xFF5BBFA9);
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (isEnableOSD()) getDisableVideoMask().setBackgroundColor(0xBB222222);

        // Elevation 1 draws the name above the full-size masks, which keep elevation 0.
        name.setElevation(1);

        view = selectedMarker = new View(context);
        view.setBackgroundResource(R.drawable.drawable_selected_marker_bg);
        view.setVisibility(GONE);
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setSelectedMark(boolean show) {
        selectedMarker.setVisibility(show ? VISIBLE : GONE);
    }

    public void onVideoStateChanged(boolean isVideo) {
        // The prompt is shown exactly when no real track is attached; isVideo does not affect it.
        unsubscribeMask.setVisibility(isRealSurface() ? GONE : VISIBLE);
    }

    public void ignoreUnsubscribeMask() {
        ViewGroup.LayoutParams params = unsubscribeMask.getLayoutParams();
        if (params != null) {
            // At zero size the prompt stays nominally visible but covers no area.
            params.width = params.height = 0;
            unsubscribeMask.setLayoutParams(params);
        }
    }

    public void setShareState(boolean share) {
        if (shareStateMask != null) shareStateMask.setVisibility(share ? VISIBLE : GONE);
    }

    @Override
    public void setRTCUserInfo(RTCUserInfo info) {
        if (info == null) {
            info = new RTCUserInfo();
            info.nickname = "unknown";
        }
        super.setRTCUserInfo(info);
        // With OSD on, a tile with a real track gets a prefix, so the nickname "guest" becomes
        // "REAL guest".
        String pre = (isRealSurface && isEnableOSD()) ? "REAL " : "";
        name.setText(pre + info.nickname);
        unsubscribeMask.setText(R.string.click_to_subscribe);
    }

    public boolean isRealSurface() {
        return isRealSurface;
    }

    public boolean isIdle() {
        return getParent() == null;
    }

    @Override
    public void setVideoTrack(VideoTrack videoTrack) {
        setVideoTrack(videoTrack, false);
    }

    public void setVideoTrack(VideoTrack videoTrack, boolean ignoreSuper) {
        // The flag and the prompt follow the given track even when ignoreSuper skips the parent
        // call.
        this.isRealSurface = videoTrack != null;
        if (!ignoreSuper) super.setVideoTrack(videoTrack);
        unsubscribeMask.setVisibility(videoTrack != null ? GONE : VISIBLE);
        // With no track, onStartRender is called directly to clear the spinner and the no-video
        // tip.
        if (videoTrack == null) onStartRender();
    }

    public void setSurfaceShow(boolean show) {
        onVideoStateChanged(!show);
        SurfaceViewRenderer renderer = getSurfaceViewRenderer();
        if (renderer == null) return;
        ViewGroup.LayoutParams params = renderer.getLayoutParams();
        if (params == null) return;
        // The renderer is hidden by collapsing its layout to 0x0 rather than by visibility.
        if (show) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.width = params.height = 0;
        }
        renderer.setLayoutParams(params);
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag instanceof Boolean) {
            // Here a true tag makes the prompt fully transparent and false makes it opaque.
            boolean isSmall = (Boolean) tag;
            unsubscribeMask.setAlpha(isSmall ? 0 : 1);
        }
    }

    public void updateUnsubscribeMaskAlpha(long handleId) {
        if (handleId == getFeedId()) unsubscribeMask.setAlpha(0);
    }

    @Override
    public void updatePeerConnectionState(PeerConnectionState connectionState) {
        if (connectionState == null) {
            return;
        }
        // Audio-bearing states are cached, not shown. The next video state without audio is merged
        // with the cache and forwarded, and the cache is cleared, so each audio state is used
        // once. A video state with no cached audio is dropped.
        if (connectionState.hasAudio) {
            cacheAudioState = connectionState;
        } else if (connectionState.hasVideo && cacheAudioState != null) {
            PeerConnectionState state = concatAudioVideoState(cacheAudioState, connectionState);
            super.updatePeerConnectionState(state);
            cacheAudioState = null;
        }
    }

    /**
     * Mutates and returns videoState: audio fields are copied over, addresses are joined by a
     * newline, and transports and candidate types by " / ", video first, so "udp" and "tcp" become
     * "udp / tcp".
     */
    private PeerConnectionState concatAudioVideoState(PeerConnectionState audioState, PeerConnectionState videoState) {
        if (audioState == null || videoState == null) return null;
        videoState.hasAudio = audioState.hasAudio;
        videoState.audioCodec = audioState.audioCodec;
        videoState.audioInLevel = audioState.audioInLevel;
        videoState.audioOutLevel = audioState.audioOutLevel;
        videoState.audioPacketsLost = audioState.audioPacketsLost;
        videoState.audioDelayMs = audioState.audioDelayMs;

        videoState.ipAddressL += "\n" + audioState.ipAddressL;
        videoState.transportL += " / " + audioState.transportL;
        videoState.candidateTypeL += " / " + audioState.candidateTypeL;

        videoState.ipAddressR += "\n" + audioState.ipAddressR;
        videoState.transportR += " / " + audioState.transportR;
        videoState.candidateTypeR += " / " + audioState.candidateTypeR;
        return videoState;
    }

    @Override
    public void setVideoDisable(boolean disable) {
        super.setVideoDisable(disable);
        // Cancelling a pending hide first keeps a quick disable after an enable from losing its
        // cover 390 ms later.
        removeCallbacks(optRunnable);
        if (disable) {
            justCoverLastFrame.setVisibility(VISIBLE);
        } else {
            // Re-enabling clears the cover only if it is showing: the spinner is raised above it,
            // and both go away 390 ms later.
            if (justCoverLastFrame.getVisibility() == VISIBLE) {
                progressBar.setElevation(1);
                progressBar.setVisibility(VISIBLE);
                postDelayed(optRunnable, 390);
            }
        }
    }

    private final Runnable optRunnable = () -> {
        // Calls the parent's setConnected, which only hides the spinner, leaving the
        // disabled-video mask and connectedFallback alone.
        super.setConnected();
        progressBar.setElevation(0);
        progressBar.setVisibility(GONE);
        justCoverLastFrame.setVisibility(GONE);
    };

    /**
     * setConnecting posts this, so setConnected runs anyway if it has not been called within 1200
     * ms.
     */
    private final Runnable connectedFallback = this::setConnected;

    public void ignoreCoverLastFrame() {
        justCoverLastFrame.setVisibility(GONE);
    }

    @Override
    public void setConnected() {
        super.setConnected();
        getDisableVideoMask().setVisibility(GONE);
        removeCallbacks(connectedFallback);
    }

    @Override
    public void setConnecting() {
        super.setConnecting();
        getDisableVideoMask().setVisibility(VISIBLE);
        // Each call posts another fallback; setConnected and release remove all pending copies at
        // once.
        postDelayed(connectedFallback, 1200);
    }

    @Override
    public void release() {
        // Pending runnables are removed before the parent releases, so none runs on a released
        // tile.
        removeCallbacks(optRunnable);
        removeCallbacks(connectedFallback);
        super.release();
        cacheAudioState = null;
    }
}
