/*
 * Shows a microphone icon whose drawable tracks an audio level from 0 to 12, chosen through
 * PeerConnectionState.getAudioLevelDrawable. A level change either jumps straight to the new icon
 * or runs a 200 ms ValueAnimator whose fraction walks animateLevel from audioLevel toward
 * audioLevel + diff. clearAnimate must run before a new animation starts, so the level reached so
 * far becomes the new starting point. While disabled, the view shows a fixed disabled icon and
 * ignores incoming levels.
 */
package com.obtania.forummaoyt.meet.meet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.obtania.forummaoyt.R;
import com.obtania.forummaoyt.meet.janus.webrtc.PeerConnectionState;

public class AudioLevelView extends AppCompatImageView {
    private int diff = 0;
    private int audioLevel = 0;
    private int animateLevel = 0;

    /**
     * Only the animated fraction is read, so the 0 to 10 int range itself is never used.
     */
    private final ValueAnimator animateRunnable =
            ValueAnimator.ofInt(0, 10).setDuration(200L);

    public AudioLevelView(Context context) {
        this(context, null);
    }

    public AudioLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animateRunnable.addUpdateListener(this::animateLevel);
        init();
    }

    private void init() {
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setAudioLevel(0, false);
    }

    public void setLevelIconColorFilter(int color) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        if (isEnabled() == enabled) {
            return;
        }
        super.setEnabled(enabled);
        clearAnimate();
        if (enabled) {
            setAudioLevel(0, false);
        } else {
            audioLevel = 0;
            setImageResource(R.mipmap.icon_meet_list_microphone_disable);
        }
    }

    public void setAudioLevel(int level) {
        setAudioLevel(level, true);
    }

    public void setAudioLevel(int level, boolean animated) {
        if (!isEnabled()) {
            return;
        }
        if (level > 12) {
            level = 12;
        }
        if (animated) {
            clearAnimate();
            // Measures the step from the level shown now; for example, going from 2 to 8 gives
            // diff 6.
            diff = level - audioLevel;
            animateRunnable.start();
        } else {
            setImageResource(PeerConnectionState.getAudioLevelDrawable(level));
            audioLevel = level;
            animateLevel = level;
        }
    }

    private void animateLevel(ValueAnimator animator) {
        float value = animator.getAnimatedFraction();
        // Example: audioLevel 2, diff 6 and fraction 0.5 give (int)(2 + 3) = 5.
        animateLevel = (int) (audioLevel + diff * value);
        if (1.0 == value) {
            audioLevel += diff;
            animateLevel = audioLevel;
        }
        setImageResource(PeerConnectionState.getAudioLevelDrawable(animateLevel));
    }

    public void clearAnimate() {
        diff = 0;
        audioLevel = animateLevel;
        animateRunnable.cancel();
    }
}
