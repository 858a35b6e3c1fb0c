// Stand-in for MPAndroidChart 2.2.x LineData (library not served).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Line chart data whose x labels are a fixed-size list view backed by the given array.
 */
public class LineData extends ChartData<LineDataSet> {
    public LineData(String[] xVals) {
        super(Arrays.asList(xVals), new ArrayList<LineDataSet>());
    }

    public LineData(String[] xVals, LineDataSet dataSet) {
        this(xVals);
        addDataSet(dataSet);
    }

    public LineData(String[] xVals, List<ILineDataSet> dataSets) {
        super(Arrays.asList(xVals), ChartData.<LineDataSet>castAll(dataSets));
    }
}
