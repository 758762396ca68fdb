/* Stand-in for MPAndroidChart 2.1.x (not served by any registry), written from the app's calls. */
package com.github.mikephil.charting.data;

import java.util.List;

/** Line chart data: x labels and one or more line series. */
public class LineData extends ChartData<LineDataSet> {
    public LineData(String[] xVals, List<LineDataSet> dataSets) {
        super(xVals, dataSets);
    }
}
