// Stand-in for MPAndroidChart 2.2.x ChartData (library not served): the x labels and the data sets of a
// chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {
    protected final List<String> mXVals;
    protected final List<T> mDataSets;

    /**
     * The library's constructor throws IllegalArgumentException when a set has more entries than
     * there are x values and works out min and max at once, while this stub just keeps both lists
     * unchecked.
     */
    protected ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    @SuppressWarnings("unchecked")
    protected static <S> List<S> castAll(List<?> sets) {
        List<S> list = new ArrayList<>();
        for (Object set : sets)
            list.add((S) set);
        return list;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public boolean contains(T dataSet) {
        return mDataSets.contains(dataSet);
    }

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    public boolean removeDataSet(T dataSet) {
        return mDataSets.remove(dataSet);
    }

    public void setValueTextColor(int color) {
        for (T set : mDataSets)
            set.setValueTextColor(color);
    }

    public void setValueFormatter(ValueFormatter formatter) {
        for (T set : mDataSets)
            set.setValueFormatter(formatter);
    }

    /** Smallest and largest value of the sets drawn against the axis: {min, max}, or null for none. */
    public float[] getYRange(YAxis.AxisDependency axis) {
        float[] range = null;
        for (T set : mDataSets) {
            if (set.getAxisDependency() != axis || set.getEntryCount() == 0)
                continue;
            if (range == null)
                range = new float[]{Float.MAX_VALUE, -Float.MAX_VALUE};
            range[0] = Math.min(range[0], set.getYMin());
            range[1] = Math.max(range[1], set.getYMax());
        }
        return range;
    }
}
