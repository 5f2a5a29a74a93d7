// Stand-in for the MPAndroidChart library's BarData, written for this project: only the members the
// app calls (the data sets are taken as BarDataSet, the only kind the app makes).
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) { this.dataSets = Arrays.asList(dataSets); }

    public float getBarWidth() { return barWidth; }
    public void setBarWidth(float barWidth) { this.barWidth = barWidth; }

    public List<BarDataSet> getDataSets() { return dataSets; }
}
