// Stand-in for MPAndroidChart 2.2.x OnDrawListener (library not served): the chart calls
// onDrawFinished after it has drawn each data set.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public interface OnDrawListener {
    void onEntryAdded(Entry entry);

    void onEntryMoved(Entry entry);

    void onDrawFinished(DataSet<?> dataSet);
}
