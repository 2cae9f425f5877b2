// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet
{
    public enum Mode { HORIZONTAL_BEZIER }

    private final List<Entry> entries;

    public LineDataSet(List<Entry> entries, String label)
    {
        this.entries = entries;
    }

    public List<Entry> getEntries() { return entries; }

    // Styling: nothing is drawn.
    public void setMode(Mode mode) { }
    public void setColor(int color) { }
    public void setLineWidth(float width) { }
    public void setDrawValues(boolean enabled) { }
    public void setDrawCircles(boolean enabled) { }
    public void setDrawCircleHole(boolean enabled) { }
    public void setCircleRadius(float radius) { }
    public void setCircleHoleRadius(float radius) { }
    public void setCircleColor(int color) { }
    public void setHighlightEnabled(boolean enabled) { }
}
