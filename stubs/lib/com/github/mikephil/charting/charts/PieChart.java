/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.List;
import java.util.Locale;

/** Pie chart with an optional hole; dragging turns it when rotation is enabled. */
public class PieChart extends Chart<PieData> {
    private boolean mHoleTransparent;
    private float mHoleRadius = 50f;
    private boolean mRotationEnabled = true;
    private boolean mUsePercentValues;
    private float mRotation = 270f;
    private float mLastAngle;
    private float mCenterX;
    private float mCenterY;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHoleColorTransparent(boolean enabled) {
        mHoleTransparent = enabled;
        invalidate();
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = Math.max(0f, Math.min(95f, percent));
        invalidate();
    }

    public void setRotationEnabled(boolean enabled) {
        mRotationEnabled = enabled;
    }

    /** Slice labels show percentages instead of values. */
    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
        invalidate();
    }

    @Override
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        String[] xVals = mData.getXVals();
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < xVals.length; i++) {
            labels.add(xVals[i]);
            colors.add(set.getColor(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled || !mRotationEnabled || mData == null) return super.onTouchEvent(ev);
        float angle = (float) Math.toDegrees(Math.atan2(ev.getY() - mCenterY, ev.getX() - mCenterX));
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            mRotation += angle - mLastAngle;
            invalidate();
        }
        mLastAngle = angle;
        return true;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        List<Entry> entries = set.getEntries();
        float total = 0;
        for (Entry e : entries) total += Math.abs(e.getVal());
        if (total == 0) return;
        float radius = Math.min(area.width(), area.height()) / 2f;
        float hole = radius * mHoleRadius / 100f;
        mCenterX = area.centerX();
        mCenterY = area.centerY();
        // With a hole, slices are drawn as a thick ring so the hole stays see-through.
        float ring = hole > 0 ? (radius + hole) / 2f : radius;
        RectF oval = new RectF(mCenterX - ring, mCenterY - ring, mCenterX + ring, mCenterY + ring);
        mPaint.setStyle(hole > 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        mPaint.setStrokeWidth(radius - hole);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.DKGRAY);
        float space = set.getSliceSpace();
        float angle = mRotation;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = 360f * Math.abs(entries.get(i).getVal()) / total * mPhase;
            mPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle + space / 2f, Math.max(0f, sweep - space), hole <= 0, mPaint);
            angle += sweep;
        }
        angle = mRotation;
        for (Entry e : entries) { // labels after all slices, so no slice covers them
            float sweep = 360f * Math.abs(e.getVal()) / total * mPhase;
            double mid = Math.toRadians(angle + sweep / 2f);
            float labelRadius = hole > 0 ? ring : radius * 0.65f;
            // With percent values on, this stub formats the label itself and never calls the data
            // set's formatter. The library instead passes the percentage to that formatter.
            String label = mUsePercentValues
                    ? String.format(Locale.US, "%.1f %%", 100f * Math.abs(e.getVal()) / total)
                    : set.formatValue(e, 0, mViewPortHandler);
            canvas.drawText(label, mCenterX + labelRadius * (float) Math.cos(mid),
                    mCenterY + labelRadius * (float) Math.sin(mid) + mTextPaint.getTextSize() / 3f, mTextPaint);
            angle += sweep;
        }
        if (hole > 0 && !mHoleTransparent) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(mCenterX, mCenterY, hole, mPaint);
        }
    }
}
