// Stand-in for MPAndroidChart 2.2.x ILineDataSet (library not served): what a line renderer reads of a set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.FillFormatter;

public interface ILineDataSet {
    Entry getEntryForIndex(int index);

    FillFormatter getFillFormatter();

    Drawable getFillDrawable();

    int getFillColor();

    int getFillAlpha();
}
