/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** Shared part of the charts: data, description, no-data text, legend and the drawing frame. */
public abstract class Chart<D extends ChartData<?>> extends View {
    protected D mData;
    /**
     * The description starts empty here, so nothing is drawn in its place until one is set,
     * whereas the library's 2.x charts start with the text "Description" and show it by default.
     */
    private String mDescription = "";
    private String mNoDataTextDescription;
    protected boolean mTouchEnabled = true;
    private final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mDensity;
    /** Animation progress from 0 to 1; drawn values are scaled by it. */
    protected float mPhase = 1f;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(10f * mDensity);
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
        invalidate();
    }

    /** Second line shown under the "no data" message. */
    public void setNoDataTextDescription(String text) {
        mNoDataTextDescription = text;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setData(D data) {
        mData = data;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    protected float dp(float value) {
        return value * mDensity;
    }

    /** Draws the data inside the given area. */
    protected abstract void drawChart(Canvas canvas, RectF area);

    /** One legend row item per data set; the pie chart lists its slices instead. */
    protected void collectLegend(List<String> labels, List<Integer> colors) {
        for (DataSet<?> set : mData.getDataSets()) {
            labels.add(set.getLabel() == null ? "" : set.getLabel());
            colors.add(set.getColor(0));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.GRAY);
        if (mData == null || mData.getEntryCount() == 0) {
            canvas.drawText("No chart data available.", w / 2f, h / 2f, mTextPaint);
            if (!TextUtils.isEmpty(mNoDataTextDescription)) {
                canvas.drawText(mNoDataTextDescription, w / 2f, h / 2f + mTextPaint.getTextSize() * 1.5f, mTextPaint);
            }
            return;
        }
        float line = mTextPaint.getTextSize() * 1.5f;
        float legendTop = h - getPaddingBottom() - line;
        float bottom = legendTop;
        if (!mDescription.isEmpty()) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, w - getPaddingRight() - dp(8), legendTop - dp(2), mTextPaint);
            bottom -= line;
        }
        RectF area = new RectF(getPaddingLeft() + dp(8), getPaddingTop() + dp(8),
                w - getPaddingRight() - dp(8), bottom);
        mViewPortHandler.getContentRect().set(area);
        drawChart(canvas, area);
        drawLegend(canvas, legendTop, line);
    }

    private void drawLegend(Canvas canvas, float top, float height) {
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        collectLegend(labels, colors);
        float box = dp(mLegend.getFormSize());
        float gap = box > 0 ? dp(4) : 0;
        float total = 0;
        for (String label : labels) total += box + gap + mTextPaint.measureText(label) + dp(10);
        float x = mLegend.getPosition() == Legend.LegendPosition.BELOW_CHART_CENTER
                ? (getWidth() - total) / 2f : getPaddingLeft() + dp(8);
        float mid = top + height / 2f;
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(mLegend.getTextColor());
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < labels.size(); i++) {
            if (box > 0) {
                mPaint.setColor(colors.get(i));
                canvas.drawRect(x, mid - box / 2f, x + box, mid + box / 2f, mPaint);
            }
            x += box + gap;
            canvas.drawText(labels.get(i), x, mid + mTextPaint.getTextSize() / 3f, mTextPaint);
            x += mTextPaint.measureText(labels.get(i)) + dp(10);
        }
    }
}
