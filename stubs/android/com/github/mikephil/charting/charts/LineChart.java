// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View
{
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description;
    private LineData data;

    public LineChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDescription(Description description) { this.description = description; }
    public Description getDescription() { return description; }

    public void setData(LineData data)
    {
        this.data = data;
        invalidate();
    }

    public LineData getData() { return data; }

    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }

    // Touch and zoom: the stand-in takes no gestures.
    public void setTouchEnabled(boolean enabled) { }
    public void setDragEnabled(boolean enabled) { }
    public void setScaleEnabled(boolean enabled) { }
    public void setScaleXEnabled(boolean enabled) { }
    public void setScaleYEnabled(boolean enabled) { }
    public void setPinchZoom(boolean enabled) { }
    public void setDoubleTapToZoomEnabled(boolean enabled) { }
    public void setHighlightPerDragEnabled(boolean enabled) { }
    public void setHighlightPerTapEnabled(boolean enabled) { }
}
