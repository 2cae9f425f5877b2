// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase
{
    public enum XAxisPosition { BOTTOM }

    // Label layout: nothing is drawn.
    public void setPosition(XAxisPosition position) { }
    public void setLabelCount(int count) { }
    public void setLabelCount(int count, boolean force) { }
    public void setAvoidFirstLastClipping(boolean enabled) { }
}
