// Stand-in for the MPAndroidChart library's BarDataSet, written for this project: only the members the
// app calls.
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class BarDataSet {
    private final List<BarEntry> entries;
    private List<Integer> colors = Collections.singletonList(0xFF8CEAFF);

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
    }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public List<Integer> getColors() { return colors; }
    public List<BarEntry> getEntries() { return entries; }
}
