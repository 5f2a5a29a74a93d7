// Stand-in for the MPAndroidChart library's ValueFormatter, written for this project: only the members
// the app overrides.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {
    public String getAxisLabel(float value, AxisBase axis) {
        return String.valueOf(value);
    }
}
