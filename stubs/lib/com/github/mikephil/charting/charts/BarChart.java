// Stand-in for the MPAndroidChart library's BarChart, written for this project: only the members the
// app calls. A View that draws the bars of the BarData it holds (heights on the left axis' scale, if
// set) and, under them, the x-axis labels from the axis' ValueFormatter. Without a size from its
// layout it measures 300dp x 200dp.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Extends View, not ViewGroup like the library's chart base class, so this stub cannot hold child
 * views.
 */
public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context) { this(context, null); }

    public BarChart(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public BarData getData() { return data; }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public Description getDescription() { return description; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (300 * dp), widthMeasureSpec),
                resolveSize((int) (200 * dp), heightMeasureSpec));
    }

    /**
     * The Description and the right axis are kept for the app to configure but are never drawn
     * here. The library draws both when they are enabled, as they are by default.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        float dp = getResources().getDisplayMetrics().density;
        float labelSpace = xAxis.isDrawLabelsEnabled() ? 40 * dp : 0;
        float left = 8 * dp, right = getWidth() - 8 * dp, top = 8 * dp, bottom = getHeight() - labelSpace;
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(left, bottom, right, bottom, paint);
        // With no data, only the background and baseline appear. The library's chart instead draws
        // its no-data text.
        if (data == null) return;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        float yLow = Float.isNaN(axisLeft.getAxisMinimum()) ? 0 : axisLeft.getAxisMinimum();
        float yHigh = Float.isNaN(axisLeft.getAxisMaximum()) ? yMax : axisLeft.getAxisMaximum();
        if (yHigh <= yLow) yHigh = yLow + 1;
        float slot = (right - left) / (xMax - xMin + 1);
        paint.setTextSize(10 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
        ValueFormatter formatter = xAxis.getValueFormatter();
        for (BarDataSet set : data.getDataSets()) {
            int i = 0;
            for (BarEntry e : set.getEntries()) {
                float cx = left + (e.getX() - xMin + 0.5f) * slot;
                float half = slot * data.getBarWidth() / 2;
                float h = (Math.min(e.getY(), yHigh) - yLow) / (yHigh - yLow) * (bottom - top);
                paint.setColor(set.getColors().get(i++ % set.getColors().size()));
                canvas.drawRect(cx - half, bottom - Math.max(h, 0), cx + half, bottom, paint);
                if (labelSpace > 0) {
                    String label = formatter != null ? formatter.getAxisLabel(e.getX(), xAxis) : String.valueOf(e.getX());
                    paint.setColor(Color.BLACK);
                    canvas.save();
                    canvas.rotate(xAxis.getLabelRotationAngle(), cx, bottom + labelSpace / 2);
                    canvas.drawText(label, cx, bottom + labelSpace / 2, paint);
                    canvas.restore();
                }
            }
        }
    }
}
