/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Legend settings: colour box size, text colour and where the row sits below the chart. */
public class Legend {
    public enum LegendPosition { BELOW_CHART_LEFT, BELOW_CHART_CENTER }

    private float mFormSize = 8f;
    private int mTextColor = Color.BLACK;
    private LegendPosition mPosition = LegendPosition.BELOW_CHART_LEFT;

    public void setFormSize(float size) {
        mFormSize = size;
    }

    public float getFormSize() {
        return mFormSize;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setPosition(LegendPosition position) {
        mPosition = position;
    }

    public LegendPosition getPosition() {
        return mPosition;
    }
}
