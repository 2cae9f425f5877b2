// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data,
// ranges, labels and limit lines it is given so they can be read back, and ignores styling.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class LimitLine
{
    public enum LimitLabelPosition { RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    private String label = "";
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit) { this.limit = limit; }

    public float getLimit() { return limit; }
    public void setLabel(String label) { this.label = label; }
    public String getLabel() { return label; }
    public void setLabelPosition(LimitLabelPosition position) { labelPosition = position; }
    public LimitLabelPosition getLabelPosition() { return labelPosition; }

    // Styling: nothing is drawn.
    public void setLineWidth(float width) { }
    public void setLineColor(int color) { }
    public void setTextColor(int color) { }
    public void setTextSize(float size) { }
    public void setTypeface(Typeface typeface) { }
}
