// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase
{
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }

    // Range, labels and styling: nothing is drawn.
    public void setAxisMinimum(float min) { }
    public void setAxisMaximum(float max) { }
    public void setValueFormatter(ValueFormatter formatter) { }
    public void setDrawLabels(boolean enabled) { }
    public void setDrawGridLines(boolean enabled) { }
    public void setDrawAxisLine(boolean enabled) { }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }
    public void setGridColor(int color) { }
    public void setAxisLineColor(int color) { }
    public void setTextColor(int color) { }
    public void setTypeface(Typeface typeface) { }
}
