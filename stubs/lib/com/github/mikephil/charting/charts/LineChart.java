/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/** Line chart; a tap highlights the nearest x index. */
public class LineChart extends BarLineChartBase<LineData> {
    private int mHighlightIndex = -1;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Resets zoom and drag. */
    public void fitScreen() {
        mZoomX = 1f;
        mZoomY = 1f;
        mOffsetX = 0f;
        mOffsetY = 0f;
        invalidate();
    }

    /** Grows the values from zero over the longer of the two durations. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        // The library's animateXY runs two separate animations: it reveals the line along x over
        // the x duration and grows the values over the y duration. This stub runs one animator for
        // the longer of the two durations, and that animator only scales the values up from zero.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(durationMillisX, durationMillisY));
        animator.addUpdateListener(a -> {
            mPhase = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected boolean centerSlots() {
        return false;
    }

    @Override
    protected void onTapped(float x) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mData.getXVals().length; i++) {
            float d = Math.abs(xToPx(i) - x);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        mHighlightIndex = best == mHighlightIndex ? -1 : best;
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<LineDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            List<Entry> entries = set.getEntries();
            int n = entries.size();
            if (n == 0) continue;
            float[] xs = new float[n];
            float[] ys = new float[n];
            for (int i = 0; i < n; i++) {
                xs[i] = xToPx(entries.get(i).getXIndex());
                ys[i] = yToPx(entries.get(i).getVal() * mPhase);
            }
            Path path = new Path();
            path.moveTo(xs[0], ys[0]);
            float k = set.getCubicIntensity();
            for (int i = 1; i < n; i++) {
                if (set.isDrawCubicEnabled()) {
                    int prev = Math.max(i - 2, 0);
                    int next = Math.min(i + 1, n - 1);
                    path.cubicTo(xs[i - 1] + (xs[i] - xs[prev]) * k, ys[i - 1] + (ys[i] - ys[prev]) * k,
                            xs[i] - (xs[next] - xs[i - 1]) * k, ys[i] - (ys[next] - ys[i - 1]) * k, xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(xs[n - 1], mContent.bottom);
                fill.lineTo(xs[0], mContent.bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
                mPaint.setAlpha(255);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            mPaint.setColor(set.getColor(0));
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setColor(Color.DKGRAY);
            for (int i = 0; i < n; i++) {
                Entry e = entries.get(i);
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setColor(set.getCircleColor());
                    canvas.drawCircle(xs[i], ys[i], dp(set.getCircleSize()), mPaint);
                }
                canvas.drawText(set.formatValue(e, s, mViewPortHandler), xs[i], ys[i] - dp(5), mTextPaint);
                if (e.getXIndex() == mHighlightIndex) {
                    mPaint.setColor(set.getHighLightColor());
                    mPaint.setStrokeWidth(dp(1));
                    canvas.drawLine(xs[i], mContent.top, xs[i], mContent.bottom, mPaint);
                }
            }
        }
    }
}
