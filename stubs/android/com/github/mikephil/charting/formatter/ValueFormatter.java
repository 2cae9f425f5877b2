// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.formatter;

/** Turns an axis value (for the x axis, a point's index) into the label shown for it. */
public abstract class ValueFormatter
{
    public abstract String getFormattedValue(float value);
}
