/*
 * Picks which participant's video to show from speaking events. Each speaker is mapped to the time
 * they started, and the earliest one still speaking is reported through the callback. Pausing
 * ignores new start and stop events, and release clears everything and detaches the callback.
 */
package com.obtania.forummaoyt.meet.meet;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoSelector {
    private final Map<Long, Long> speakList = new HashMap<>();

    private VideoSelectCallback mVideoSelectCallback;

    private boolean isPaused = false;

    public void updateSpeak(long uid) {
        if (isPaused) {
            print("updateSpeak, but paused");
            return;
        }

        // Calling this again for someone already speaking refreshes their start time, so they lose
        // priority to earlier speakers.
        speakList.put(uid, System.currentTimeMillis());

        updateWhoSpeaking();
    }

    public void updateStopSpeak(long uid) {
        if (isPaused) {
            print("updateStopSpeak, but paused");
            return;
        }

        speakList.remove(uid);

        updateWhoSpeaking();
    }

    /**
     * Works even while paused and does not trigger a new selection.
     */
    public void removeSpeak(long uid) {
        speakList.remove(uid);
    }

    public void onPause() {
        isPaused = true;
    }

    public void onResume() {
        isPaused = false;
    }

    private void updateWhoSpeaking() {
        if (isPaused) {
            return;
        }

        final long speakingUID = judgeWhoSpeaking();
        print("speakingUID: " + speakingUID);

        // When nobody speaks, the result is -1 and no callback fires, so the last selection stays
        // on screen.
        if (speakingUID > 0) {
            if (null != mVideoSelectCallback) {
                mVideoSelectCallback.onVideoSelect(speakingUID);
            }
        }
    }

    // the speaker with the earliest start time wins; -1 when nobody speaks
    private long judgeWhoSpeaking() {
        print("judgeWhoSpeaking, speakList count: " + speakList.size());
        Map.Entry<Long, Long> result = null;
        Iterator<Map.Entry<Long, Long>> iterator = speakList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            if (null == result) {
                result = entry;
            } else {
                // The comparison is strict, so on equal start times the entry HashMap iterates
                // first wins; for example, uid 5 at 1000 and uid 7 at 1200 selects 5.
                if (null != entry && entry.getValue() < result.getValue()) {
                    result = entry;
                }
            }
        }

        return null == result ? -1 : result.getKey();
    }

    public void setVideoSelectCallback(VideoSelectCallback videoSelectCallback) {
        this.mVideoSelectCallback = videoSelectCallback;
    }

    /**
     * Keeps the pause state and the callback.
     */
    public void reset() {
        speakList.clear();
    }

    /**
     * onResume can clear the pause afterwards, but no selection is reported until a new callback
     * is set.
     */
    public void release() {
        print("release");
        isPaused = true;
        mVideoSelectCallback = null;
        speakList.clear();
    }

    private void print(String content) {
        Log.e("VideoSelect2", "---" + content + "---");
    }

    public interface VideoSelectCallback {
        void onVideoSelect(long uid);
    }
}
