/*
 * Shakes a view by giving it a random translation, with random sign and magnitude up to amplitude,
 * on every frame for the given duration. It returns the running animator.
 */
package com.obtania.forummaoyt.meet.other;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import com.obtania.forummaoyt.meet.janus.utils.RandomUtils;

public class AnimateUtils {

    public static Animator vibrateView(final View view, int duration, final int amplitude) {
        view.setVisibility(View.VISIBLE);
        view.clearAnimation();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
        animator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            // The final frame resets both offsets to zero. end() reaches that frame, while
            // cancel() stops without it and can leave the view displaced.
            if (fraction >= 1) {
                view.setTranslationX(0);
                view.setTranslationY(0);
            } else {
                view.setTranslationX(RandomUtils.randomInt(amplitude) * (RandomUtils.randomBoolean() ? 1 : -1));
                view.setTranslationY(RandomUtils.randomInt(amplitude) * (RandomUtils.randomBoolean() ? 1 : -1));
            }
        });
        animator.start();
        return animator;
    }
}
