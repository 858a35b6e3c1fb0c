// Stand-in for MPAndroidChart 2.2.x Legend (library not served): drawn by the chart under its content,
// one colour square and label per labelled data set.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
