/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

/** Shared part of the bar and line charts: axes, grid, borders, and drag and zoom by touch. */
public abstract class BarLineChartBase<D extends ChartData<?>> extends Chart<D> {
    private static final int Y_TICKS = 5;
    private boolean mDrawBorders;
    private boolean mDragEnabled = true;
    private boolean mScaleEnabled = true;
    private boolean mPinchZoom;
    private boolean mDrawGridBackground = true;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    protected float mZoomX = 1f;
    protected float mZoomY = 1f;
    protected float mOffsetX;
    protected float mOffsetY;
    protected final RectF mContent = new RectF();
    private float mYMin;
    private float mYMax = 1f;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No double-tap handler is set, so a double tap does not zoom, unlike MPAndroidChart,
        // where double-tap zoom is on by default.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!mDragEnabled) return false;
                mOffsetX -= dx;
                mOffsetY -= dy;
                clampOffsets();
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap only reaches onTapped, which does nothing unless overridden;
                // MPAndroidChart instead highlights the touched value and notifies its
                // value-selected listener.
                onTapped(e.getX());
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (!mScaleEnabled) return false;
                float sx = d.getScaleFactor();
                float sy = sx;
                if (!mPinchZoom) { // each axis follows the finger spread along it
                    sx = d.getPreviousSpanX() > 0 ? d.getCurrentSpanX() / d.getPreviousSpanX() : 1f;
                    sy = d.getPreviousSpanY() > 0 ? d.getCurrentSpanY() / d.getPreviousSpanY() : 1f;
                }
                mZoomX = Math.max(1f, Math.min(20f, mZoomX * sx));
                mZoomY = Math.max(1f, Math.min(20f, mZoomY * sy));
                clampOffsets();
                invalidate();
                return true;
            }
        });
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    /** true: both axes zoom together; false: each axis zooms on its own. */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
        invalidate();
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** true when each x index owns a slot and is drawn at its centre (bars). */
    protected abstract boolean centerSlots();

    protected abstract void drawData(Canvas canvas);

    /** Called with the x position of a tap on the chart. */
    protected void onTapped(float x) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchEnabled || mData == null) return super.onTouchEvent(ev);
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        ViewParent parent = getParent();
        if (parent != null && (ev.getPointerCount() > 1 || mZoomX > 1f || mZoomY > 1f)) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    protected void clampOffsets() {
        mOffsetX = Math.max(-(mZoomX - 1f) * mContent.width(), Math.min(0f, mOffsetX));
        mOffsetY = Math.max(0f, Math.min((mZoomY - 1f) * mContent.height(), mOffsetY));
    }

    protected int xCount() {
        return Math.max(1, mData.getXVals().length);
    }

    /** Distance between two neighbouring x indexes, in pixels. */
    protected float xStep() {
        int n = xCount();
        if (centerSlots()) return mZoomX * mContent.width() / n;
        return n > 1 ? mZoomX * mContent.width() / (n - 1) : mContent.width();
    }

    protected float xToPx(float index) {
        if (centerSlots()) return mContent.left + mOffsetX + (index + 0.5f) * xStep();
        if (xCount() == 1) return mContent.centerX();
        return mContent.left + mOffsetX + index * xStep();
    }

    protected float yToPx(float value) {
        return mContent.bottom + mOffsetY - mZoomY * mContent.height() * (value - mYMin) / (mYMax - mYMin);
    }

    private float pxToY(float y) {
        return mYMin + (mContent.bottom + mOffsetY - y) * (mYMax - mYMin) / (mZoomY * mContent.height());
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        mYMin = Math.min(0f, mData.getYMin());
        // Only the left axis's fixed maximum is read, and both axes share one range; in
        // MPAndroidChart each y axis keeps its own range and maximum.
        if (!Float.isNaN(mAxisLeft.getAxisMaxValue())) {
            mYMax = mAxisLeft.getAxisMaxValue();
        } else {
            mYMax = mData.getYMax();
            mYMax += (mYMax - mYMin) * 0.1f; // headroom for the value labels
        }
        if (mYMax <= mYMin) mYMax = mYMin + 1f;
        float textH = mTextPaint.getTextSize();
        float leftW = mAxisLeft.isEnabled() ? labelWidth(mAxisLeft) + dp(6) : 0;
        float rightW = mAxisRight.isEnabled() ? labelWidth(mAxisRight) + dp(6) : 0;
        mContent.set(area.left + leftW, area.top + textH, area.right - rightW,
                area.bottom - (mXAxis.isEnabled() ? textH + dp(4) : 0));
        clampOffsets();
        mPaint.setStyle(Paint.Style.FILL);
        if (mDrawGridBackground) {
            mPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(mContent, mPaint);
        }
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        drawXAxis(canvas);
        canvas.save();
        canvas.clipRect(mContent.left, mContent.top - textH, mContent.right, mContent.bottom);
        drawData(canvas);
        canvas.restore();
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1));
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(mContent, mPaint);
        }
    }

    private float labelWidth(YAxis axis) {
        float w = 0;
        for (int i = 0; i <= Y_TICKS; i++) {
            w = Math.max(w, mTextPaint.measureText(axis.getFormattedLabel(mYMin + (mYMax - mYMin) * i / Y_TICKS)));
        }
        return w;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        float x = left ? mContent.left : mContent.right;
        float low = pxToY(mContent.bottom);
        float high = pxToY(mContent.top);
        mPaint.setStrokeWidth(dp(0.5f));
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Ticks split the visible range into five equal steps without rounding, so labels can be
        // uneven numbers; MPAndroidChart rounds its y-axis intervals to tidy values.
        for (int i = 0; i <= Y_TICKS; i++) {
            float v = low + (high - low) * i / Y_TICKS;
            float y = yToPx(v);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.LTGRAY);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            canvas.drawText(axis.getFormattedLabel(v), left ? x - dp(3) : x + dp(3),
                    y + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        String[] labels = mData.getXVals();
        float widest = 0;
        for (String label : labels) widest = Math.max(widest, mTextPaint.measureText(label));
        widest += mXAxis.getSpaceBetweenLabels() * mTextPaint.measureText("m");
        int every = Math.max(1, (int) Math.ceil(widest / Math.max(1f, xStep())));
        mPaint.setStrokeWidth(dp(0.5f));
        mPaint.setColor(mXAxis.getGridColor());
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // X labels always sit below the content, since this stub has no axis position setting;
        // MPAndroidChart's x axis is placed on top by default.
        float baseline = mContent.bottom + dp(2) + mTextPaint.getTextSize();
        for (int i = 0; i < labels.length; i += every) {
            float x = xToPx(i);
            if (x < mContent.left - 1 || x > mContent.right + 1) continue;
            if (mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            float half = mTextPaint.measureText(labels[i]) / 2f;
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                x = Math.max(mContent.left + half, Math.min(mContent.right - half, x));
            }
            canvas.drawText(labels[i], x, baseline, mTextPaint);
        }
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(mContent.left, mContent.bottom, mContent.right, mContent.bottom, mPaint);
    }
}
