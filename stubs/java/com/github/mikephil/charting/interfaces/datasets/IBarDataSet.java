// Stand-in for MPAndroidChart 2.2.x IBarDataSet (library not served): the type of BarDataSet in lists.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
