// Stand-in for MPAndroidChart (not served): a renderer, so it draws nothing; it keeps the data
// and limit lines it is given so they can be read back, and ignores the rest.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData
{
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public void addDataSet(LineDataSet dataSet) { dataSets.add(dataSet); }
    public List<LineDataSet> getDataSets() { return dataSets; }
}
