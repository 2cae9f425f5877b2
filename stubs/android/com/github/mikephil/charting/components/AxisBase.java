// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data,
// ranges, labels and limit lines it is given so they can be read back, and ignores styling.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase
{
    private boolean enabled = true;
    private float axisMinimum;
    private float axisMaximum;
    private ValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public float getAxisMinimum() { return axisMinimum; }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public float getAxisMaximum() { return axisMaximum; }
    /** null: plain numbers. */
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
    public ValueFormatter getValueFormatter() { return valueFormatter; }

    // Styling: nothing is drawn.
    public void setDrawLabels(boolean enabled) { }
    public void setDrawGridLines(boolean enabled) { }
    public void setDrawAxisLine(boolean enabled) { }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }
    public void setGridColor(int color) { }
    public void setAxisLineColor(int color) { }
    public void setTextColor(int color) { }
    public void setTypeface(Typeface typeface) { }
}
