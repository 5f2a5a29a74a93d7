// Stand-in for the MPAndroidChart library's YAxis, written for this project: the app uses only what
// AxisBase has.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
