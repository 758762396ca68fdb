package com.obtania.forummaoyt.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that also reports where its thumb is, so a caller can keep an indicator (a bubble with
 * the value) above the thumb.
 */
public class IndicatorSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Like SeekBar.OnSeekBarChangeListener; onProgressChanged also gets the thumb's left edge in
     * pixels from the left of this view.
     */
    public interface OnIndicatorSeekBarChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, float arrowPosition);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    private OnIndicatorSeekBarChangeListener indicatorListener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(this);
    }

    public void setOnSeekBarChangeListener(OnIndicatorSeekBarChangeListener listener) {
        indicatorListener = listener;
    }

    /**
     * Left edge of the thumb for the given progress, computed the way SeekBar places its thumb:
     * the track width less the thumb, plus the thumb offset on both sides, times progress / max.
     */
    private float getArrowPosition(int progress) {
        int max = getMax();
        float scale = max > 0 ? (float) progress / max : 0f;
        Drawable thumb = getThumb();
        int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
        int available = getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth + 2 * getThumbOffset();
        return getPaddingLeft() - getThumbOffset() + scale * Math.max(available, 0);
    }

    /**
     * A progress set before the first layout was reported against a zero width, so the position
     * is reported again once the real width is known.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (indicatorListener != null && w != oldw) {
            indicatorListener.onProgressChanged(this, getProgress(), getArrowPosition(getProgress()));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (indicatorListener != null) {
            indicatorListener.onProgressChanged(seekBar, progress, getArrowPosition(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (indicatorListener != null) {
            indicatorListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (indicatorListener != null) {
            indicatorListener.onStopTrackingTouch(seekBar);
        }
    }
}
