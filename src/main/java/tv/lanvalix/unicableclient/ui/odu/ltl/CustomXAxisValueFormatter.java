/*
 * Labels chart x-axis entries by appending a fixed unit string to the label text the chart library
 * supplies; the label itself is passed through without any number parsing or formatting.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class CustomXAxisValueFormatter implements XAxisValueFormatter {
    private String mUnit;
    private DecimalFormat mFormat;

    public CustomXAxisValueFormatter(String unit) {
        mFormat = new DecimalFormat("###,###,###,##0");
        mUnit = unit;
    }

    @Override
    public String getXValue(String original, int index, ViewPortHandler viewPortHandler) {
        return original + mUnit;
    }
}
