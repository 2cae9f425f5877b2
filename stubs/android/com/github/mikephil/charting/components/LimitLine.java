// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class LimitLine
{
    public enum LimitLabelPosition { RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;

    public LimitLine(float limit) { this.limit = limit; }

    public float getLimit() { return limit; }

    // Label and styling: nothing is drawn.
    public void setLabel(String label) { }
    public void setLabelPosition(LimitLabelPosition position) { }
    public void setLineWidth(float width) { }
    public void setLineColor(int color) { }
    public void setTextColor(int color) { }
    public void setTextSize(float size) { }
    public void setTypeface(Typeface typeface) { }
}
