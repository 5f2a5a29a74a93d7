// Stand-in for the MPAndroidChart library's AxisBase, written for this project: only the members the
// app calls. BarChart reads the axis range, the formatter and whether labels are drawn; label count,
// grid lines, axis line and label centring are accepted and not drawn.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    public float mAxisMaximum = Float.NaN;
    protected float mAxisMinimum = Float.NaN;
    protected ValueFormatter valueFormatter;
    protected boolean drawLabels = true;

    public void setLabelCount(int count, boolean force) { }
    public void setDrawGridLines(boolean enabled) { }
    public void setDrawAxisLine(boolean enabled) { }
    public void setCenterAxisLabels(boolean enabled) { }

    public ValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }

    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public float getAxisMinimum() { return mAxisMinimum; }
    public void setAxisMinimum(float min) { mAxisMinimum = min; }
    public float getAxisMaximum() { return mAxisMaximum; }
    public void setAxisMaximum(float max) { mAxisMaximum = max; }
}
