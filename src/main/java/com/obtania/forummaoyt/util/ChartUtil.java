/*
 * Styles bar, pie and line charts and builds their data from parallel string arrays of labels and
 * numbers. For each chart type, a builder turns numeric strings into entries keyed by their
 * position in the label array and wraps them with those labels. A show method then applies fixed
 * styling to a given chart view and attaches that data, so data is built first and passed in. No
 * state is kept between calls. Formatters display values as whole numbers.
 */
package com.obtania.forummaoyt.util;

import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChartUtil {
    /**
     * 显示柱形图
     */
    public static void showBarChart(BarChart chart, BarData barData, String desc) {
        // 不绘制边框
        chart.setDrawBorders(false);
        // 设置描述
        chart.setDescription(desc);
        // 如果没有数据的时候，会显示这个，类似ListView的EmptyView
        chart.setNoDataTextDescription("抱歉，暂无数据");
        // Touch must be on for the drag, scale and pinch settings below to respond.
        chart.setTouchEnabled(true);
        // 设置可否拖拽
        chart.setDragEnabled(true);
        // 设置可否缩放
        chart.setScaleEnabled(true);
        // With pinch zoom on, a two-finger gesture scales both axes together rather than each axis
        // separately.
        chart.setPinchZoom(true);
        /**
         * 是否绘制在图表里面背景
         */
        chart.setDrawGridBackground(false);
        // 网格背景色
        chart.setGridBackgroundColor(1895825407);
        // 背景颜色
        chart.setBackgroundColor(Color.WHITE);

        // 设置禁用右轴
        chart.getAxisRight().setEnabled(false);
        // X轴显示在图表的底部
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        // 设置网格线颜色
        chart.getXAxis().setGridColor(Color.WHITE);
        // 设置图表数据
        chart.setData(barData);

        // The left axis is the only value axis shown, because the right axis was disabled above.
        YAxis yAxis = chart.getAxisLeft();
        // 不绘制网格线
        yAxis.setDrawGridLines(false);
        // 设置竖向坐标线不显示
        yAxis.setDrawAxisLine(false);
        yAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, YAxis yAxis) {
                // Adding 0.2 before truncating rounds values just under a whole number up: 2.9
                // becomes 3.1 and shows "3", while 2.7 becomes 2.9 and shows "2".
                return String.valueOf((int) (v + 0.2));
            }
        });
        // 设置标签
        Legend legend = chart.getLegend();
        // 设置示例块的大小
        legend.setFormSize(6f);
        // 设置颜色
        legend.setTextColor(Color.BLACK);
    }

    ;

    /**
     * 柱形图数据
     */
    public static BarData getBarData(String[] xValues, String[] values, String[] values1,
                                     String name, String name1,
                                     int color, int color1) {
        List<BarDataSet> barDataSets = new ArrayList<BarDataSet>();
        // A null or empty array skips this series, so the result can hold one series or none.
        if (values != null && !(values.length == 0)) {
            List<BarEntry> yValues = new ArrayList<BarEntry>();
            // The loop runs over the labels, so values must be at least as long as xValues or
            // indexing throws; Integer.valueOf throws NumberFormatException on text such as "3.5".
            for (int i = 0; i < xValues.length; i++) {
                int val = Integer.valueOf(values[i]);
                // The first argument is the bar height and the second is the label index it sits
                // at.
                yValues.add(new BarEntry(val, i));
            }
            BarDataSet barDataSet1 = new BarDataSet(yValues, name);
            List<Integer> colors = new ArrayList<Integer>();
            colors.add(color);
            barDataSet1.setColors(colors);
            barDataSets.add(barDataSet1);
        }

        if (values1 != null && !(values1.length == 0)) {
            List<BarEntry> yValues1 = new ArrayList<BarEntry>();
            for (int i = 0; i < xValues.length; i++) {
                int val1 = Integer.valueOf(values1[i]);
                yValues1.add(new BarEntry(val1, i));
            }
            BarDataSet barDataSet = new BarDataSet(yValues1, name1);
            List<Integer> colors1 = new ArrayList<Integer>();
            colors1.add(color1);
            barDataSet.setColors(colors1);
            barDataSets.add(barDataSet);
        }

        // Both series share the label array, so each index gets up to two bars, first series
        // before second.
        BarData barData = new BarData(xValues, barDataSets);
        barData.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Bar value labels drop the fraction: 12.0 is shown as "12".
                return String.valueOf((int) value);
            }
        });
        return barData;
    }

    ;

    public static void showPieChart(PieChart pieChart, PieData pieData, String desc) {
        // 设置半径中的洞是否被染色
        pieChart.setHoleColorTransparent(false);
        // 背景颜色
        pieChart.setBackgroundColor(Color.WHITE);
        // 设置描述
        pieChart.setDescription(desc);
        // 设置没有数据时显示的文本
        pieChart.setNoDataTextDescription("抱歉，暂无数据信息");
        // 设置中间空心的区域范围
        pieChart.setHoleRadius(45f);
        //设置饼状图为可转动的
        pieChart.setRotationEnabled(true);
        // 设置显示饼状图百分比
        pieChart.setUsePercentValues(true);
        // Touch must be on for the rotation setting above to take effect.
        pieChart.setTouchEnabled(true);
        // 饼状图数据
        pieChart.setData(pieData);
        Legend legend = pieChart.getLegend();
        // 标签显示
        legend.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        // White legend text on the white background, with a form size of 0, draws no colour box
        // beside each label.
        legend.setTextColor(Color.WHITE);
        legend.setFormSize(0f);
    }

    ;

    /**
     * 饼状图数据
     */
    public static PieData getPieData(String[] typeStr, String[] countStr) {
        List<Entry> yVals = new ArrayList<Entry>();
        // countStr must be at least as long as typeStr; Float.parseFloat accepts decimals, unlike
        // the integer parsing in the bar and line builders.
        for (int i = 0; i < typeStr.length; i++) {
            float val = Float.parseFloat(countStr[i]);
            yVals.add(new Entry(val, i));
        }
        PieDataSet pieDataSet = new PieDataSet(yVals, "");
        // 设置扇形之间的间距
        pieDataSet.setSliceSpace(0f);
        List<Integer> colors = new ArrayList<Integer>();
        for (String aTypeStr : typeStr) {
            // 颜色随机
            colors.add(Color.rgb(255 - new Random().nextInt(100), 255 - new Random().nextInt(100), 255 - new Random().nextInt(100)));
        }
        pieDataSet.setColors(colors);
        // The type names become the slice labels, matched to entries by index.
        return new PieData(typeStr, pieDataSet);
    }

    ;

    /**
     * @param chart     图形
     * @param lineData  数据
     * @param bgcolor   背景颜色
     * @param desc      描述
     */
    public static void showLineChart(LineChart chart, LineData lineData, int bgcolor, String desc) {
        // 清除动画
        chart.clearAnimation();

        // 不绘制边框
        chart.setDrawBorders(false);
        // 设置描述
        chart.setDescription(desc);
        //设置如果没有数据的时候会显示这个文字
        chart.setNoDataTextDescription("抱歉，暂无数据信息");

        chart.setTouchEnabled(true);
        //设置拖拽
        chart.setDragEnabled(true);
        //设置缩放
        chart.setScaleEnabled(true);
        //如果禁用,扩展可以在x轴和y轴分别完成
        chart.setPinchZoom(true);

        // Grid background drawing is off, so the colour on the next line is not painted.
        chart.setDrawGridBackground(false);
        chart.setGridBackgroundColor(1895825407);
        // 背景颜色
        chart.setBackgroundColor(bgcolor);

        // 禁用右侧的y轴值
        chart.getAxisRight().setEnabled(false);

        // The x axis sits at the bottom without vertical grid lines.
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // 标签间距与首尾标签防裁剪
        xAxis.setSpaceBetweenLabels(0);
        xAxis.setAvoidFirstLastClipping(true);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawAxisLine(false);// 不显示y轴线条
        // 设置y轴刻度
        yAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, YAxis yAxis) {
                // Tick labels are truncated, so a tick at 2.5 shows "2".
                return String.valueOf((int) v);
            }
        });
        // These are the view's own scroll offsets in pixels, 10 horizontally and -15 vertically;
        // fitScreen below resets only the chart's zoom, not these offsets.
        chart.setScrollX(10);
        chart.setScrollY(-15);
        // 重置缩放
        chart.fitScreen();

        // 图例
         Legend l = chart.getLegend();
        //设置颜色
        l.setTextColor(Color.WHITE);
        //图例大小
         l.setFormSize(0f);

        // The animation runs 2000 ms on each axis and is started before the data is attached on
        // the next line.
        chart.animateXY(2000, 2000);
        chart.setData(lineData);
    }

    ;

    /**
     * 折线数据, 适用于横坐标为String
     */
//    X值, Y值, 折线图名字, 填充颜色, 顶点颜色, 点击顶点颜色, 折线颜色
    public static LineData getLineDataForStringX(String[] xValues, String[] yValues, String name, int fillColor, int pointColor,
                                      int pointClickColor, int lineColor) {
        List<Entry> yVals = new ArrayList<Entry>();
        // Each y string is parsed as an integer and placed at its label index; yValues must be at
        // least as long as xValues.
        for (int x = 0; x < xValues.length; x++) {
            int y = Integer.valueOf(yValues[x]);
            yVals.add(new Entry(y, x));
        }

        LineDataSet lineDataSet = new LineDataSet(yVals, name);
        // 用y轴的集合来设置参数
        //设置线的宽度
        lineDataSet.setLineWidth(0.9f);
        //显示的圆形大小
        lineDataSet.setCircleSize(3f);
        //折线的颜色
        lineDataSet.setColor(lineColor);
        //圆球的颜色
        lineDataSet.setCircleColor(pointColor);
        //点击后高亮的点颜色
        lineDataSet.setHighLightColor(pointClickColor);
        lineDataSet.setDrawCircles(true);
        // Cubic drawing smooths the line between points, and 0.2 sets how strongly it curves.
        lineDataSet.setDrawCubic(true);
        lineDataSet.setCubicIntensity(0.2f);
        // 不填充折线下方区域
        lineDataSet.setDrawFilled(false);
        // set the fill color
        lineDataSet.setFillColor(fillColor);

        // Point labels show whole numbers only: 7.0 appears as "7".
        lineDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v, Entry entry, int i, ViewPortHandler viewPortHandler) {
                return String.valueOf((int) v);
            }
        });

        // The result holds exactly one series, built on the given labels.
        ArrayList<LineDataSet> lineDataSets = new ArrayList<>();
        lineDataSets.add(lineDataSet);
        // create a data object with the datasets
        LineData lineData = new LineData(xValues, lineDataSets);

        return lineData;
    }

}
