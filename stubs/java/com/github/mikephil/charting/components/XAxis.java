// Stand-in for MPAndroidChart 2.2.x XAxis (library not served): labels are the data's x values, passed
// through the formatter when one is set.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private XAxisValueFormatter mFormatter;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setValueFormatter(XAxisValueFormatter formatter) {
        mFormatter = formatter;
    }

    public String getFormattedLabel(String original, int index, ViewPortHandler viewPortHandler) {
        return mFormatter == null ? original : mFormatter.getXValue(original, index, viewPortHandler);
    }
}
