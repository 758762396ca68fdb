/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** Shared part of the data sets: entries, label, colours and value formatter. */
public abstract class DataSet<T extends Entry> {
    private final List<T> mEntries;
    private final String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    private ValueFormatter mFormatter;

    public DataSet(List<T> entries, String label) {
        mEntries = entries == null ? new ArrayList<T>() : entries;
        mLabel = label;
        mColors.add(Color.rgb(140, 234, 255));
    }

    public List<T> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColors(List<Integer> colors) {
        if (colors != null && !colors.isEmpty()) mColors = colors;
    }

    /** Colour for the entry at the given position; the list repeats when it is shorter. */
    public int getColor(int index) {
        return mColors.get(index % mColors.size());
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mFormatter = formatter;
    }

    public String formatValue(T entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        float v = entry.getVal();
        if (mFormatter != null) return mFormatter.getFormattedValue(v, entry, dataSetIndex, viewPortHandler);
        return v == (int) v ? String.valueOf((int) v) : String.valueOf(v);
    }
}
