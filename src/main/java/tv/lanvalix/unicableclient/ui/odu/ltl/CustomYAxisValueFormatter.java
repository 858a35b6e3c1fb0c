/*
 * Formats y-axis values as grouped numbers with exactly one decimal place plus a unit suffix,
 * which is degrees Celsius unless the caller passes another unit.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

public class CustomYAxisValueFormatter implements YAxisValueFormatter {
    private DecimalFormat mFormat;
    private String mUnits;

    public CustomYAxisValueFormatter() {
        mFormat = new DecimalFormat("###,###,###,##0.0");
        mUnits = "\u00B0C";
    }

    public CustomYAxisValueFormatter(String units) {
        mFormat = new DecimalFormat("###,###,###,##0.0");
        mUnits = units;
    }

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        // For example, 1234.56 with the default unit becomes 1,234.6°C; the grouping and decimal
        // separators come from the default locale.
        return mFormat.format(value) + mUnits;
    }
}
