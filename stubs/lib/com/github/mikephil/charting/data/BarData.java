/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.data;

import java.util.List;

/** Bar chart data: x labels and one or more bar series. */
public class BarData extends ChartData<BarDataSet> {
    public BarData(String[] xVals, List<BarDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
