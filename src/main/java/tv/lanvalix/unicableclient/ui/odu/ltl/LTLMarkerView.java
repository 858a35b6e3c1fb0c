/*
 * Builds the pop-up label drawn over a highlighted point of the long-term log chart, choosing text
 * and colours by the LineType stored as the entry's data. The constructor caches the screen width
 * and reads display settings from shared preferences. refreshContent then fills the text view, and
 * getXOffset and getYOffset place the box above the point while keeping it on screen. When
 * scaleInDays is true, the temperature and channelizer branches read per-day min, average and max
 * samples from the Log passed to setLog, so setLog must be called before day scaling is used.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import tv.lanvalix.unicableclient.R;

public class LTLMarkerView extends MarkerView {
    /**
     * When false, refreshContent blanks the text instead of building it, so the marker shows
     * nothing.
     */
    public boolean mShowing;
    private TextView mvContent;
    private Context mContext;
    /**
     * Width in pixels, used by getXOffset to stop the marker running past the right edge.
     */
    private int uiScreenWidth;
    /**
     * When true, the highlighted x index serves both as the printed day number and as the sample
     * index into the log.
     */
    public boolean scaleInDays;
    private Log mLogInDays;
    /**
     * Loaded once at construction, so preference changes made later are not seen by this marker.
     */
    private LtlDisplaySettings mDisplaySettings;

    public LTLMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        scaleInDays = false;
        mShowing = false;
        mvContent = null;
        mContext = null;
        mLogInDays = null;
        mDisplaySettings = new LtlDisplaySettings();

        // The context must be stored before loadSettings runs, since loadSettings opens the
        // preferences through it.
        mContext = context;

        // The layout must contain marker_mvContent; otherwise this is null and every
        // refreshContent call fails.
        mvContent = (TextView) findViewById(R.id.marker_mvContent);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        uiScreenWidth = metrics.widthPixels;

        loadSettings();
    }

    @SuppressWarnings("unused")
    public void setLog(Log log) {
        mLogInDays = log;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (mShowing) {
            float val = e.getVal();
            // The entry's data must be a LineType: another type throws ClassCastException, and
            // null fails at getValue below.
            LineType line_type = (LineType) e.getData();
            StringBuilder content = new StringBuilder();
            int dataSetIndex = highlight.getDataSetIndex();
            if (dataSetIndex == 0 && !mDisplaySettings.Temperature)
                dataSetIndex = 1;
            if (dataSetIndex == 1 && !mDisplaySettings.Channelizer)
                dataSetIndex = 2;
            if (dataSetIndex == 2 && !mDisplaySettings.Reboot) {
            }

            // Comparing the raw values lets the plain, max and min temperature series share one
            // text format.
            if (line_type.getValue() == LineType.TEMPERATURE.getValue()
                    || line_type.getValue() == LineType.TEMPERATURE_MAX.getValue()
                    || line_type.getValue() == LineType.TEMPERATURE_MIN.getValue()) {
                content.append(mContext.getString(R.string.ald_checkbox_temperature));
                if (scaleInDays) {
                    content.append(String.format(" %s %d ", mContext.getString(R.string.ald_day), highlight.getXIndex()));

                    LongTermLogSample sample = mLogInDays.getTempSample(highlight.getXIndex());
                    if (sample != null) {
                        // Exact float comparison: when min equals max, one value is printed, taken
                        // from the entry rather than the sample; a null sample leaves only the day
                        // text.
                        if (sample.getMin() != sample.getMax()) {
                            content.append("\nmin ");
                            // %.1f rounds to one decimal using the default locale, so 21.25 prints
                            // as 21.3 or 21,3.
                            content.append(String.format("%.1f", sample.getMin()));
                            content.append("\u00B0C");

                            content.append("\n" + mContext.getString(R.string.avg) + " ");
                            content.append(String.format("%.1f", sample.getValue()));
                            content.append("\u00B0C");

                            content.append("\nmax ");
                            content.append(String.format("%.1f", sample.getMax()));
                            content.append("\u00B0C");
                        } else {
                            content.append(" ");
                            content.append(String.format("%.1f", val));
                            content.append("\u00B0C");
                        }
                    }
                } else {
                    content.append(" ");
                    content.append(String.format("%.1f", val));
                    content.append("\u00B0C");
                }

                // ORing in the marker alpha only adds alpha bits on top of the line colour; bits
                // already set stay set.
                mvContent.setTextColor(LongTermLogColors.mLineTemperatureColor | LongTermLogColors.mMarkerAlpha);
                mvContent.setBackgroundColor(Color.WHITE);
            } else if (line_type.getValue() == LineType.USER_BANDS.getValue()
                    || line_type.getValue() == LineType.USER_BANDS_MAX.getValue()
                    || line_type.getValue() == LineType.USER_BANDS_MIN.getValue()) {
                content.append(mContext.getString(R.string.ald_checkbox_channelizers));
                if (scaleInDays) {
                    content.append(String.format(" %s %d ", mContext.getString(R.string.ald_day), highlight.getXIndex()));

                    LongTermLogSample sample = mLogInDays.getChannelizerSample(highlight.getXIndex());
                    if (sample != null) {
                        if (sample.getMin() != sample.getMax()) {
                            content.append("\nmin ");
                            // Channelizer values print with no decimals and all on one line,
                            // unlike the three-line temperature text.
                            content.append(String.format("%.0f", sample.getMin()));

                            content.append(" " + mContext.getString(R.string.avg) + " ");
                            content.append(String.format("%.0f", sample.getValue()));

                            content.append(" max ");
                            content.append(String.format("%.0f", sample.getMax()));
                        } else {
                            content.append(" ");
                            content.append(String.format("%.0f", val));
                        }
                    }
                } else {
                    content.append(" ");
                    content.append(String.format("%.0f", val));
                }

                // This colour already has alpha 0x7f, so the OR can only raise the alpha bits.
                mvContent.setTextColor(0x7f8ceaff | LongTermLogColors.mMarkerAlpha);
                mvContent.setBackgroundColor(Color.WHITE);
            } else if (line_type.getValue() == LineType.REBOOTS.getValue()) {
                content.append(mContext.getString(R.string.ald_checkbox_reboot));
                if (scaleInDays) {
                    content.append(String.format(" %s %d ", mContext.getString(R.string.ald_day), highlight.getXIndex()));
                }

                // Reboots print the entry value even in day scale; no sample is looked up in the
                // log.
                content.append(" ");
                content.append(String.format("%.0f", val));

                mvContent.setTextColor(LongTermLogColors.mLineRebootsColor | LongTermLogColors.mMarkerAlpha);
                // Semi-transparent white (alpha 0xCF), unlike the opaque white behind the other
                // series.
                mvContent.setBackgroundColor(0xCFFFFFFF);
            } else {
                // Unmatched line types produce a single space instead of an empty label.
                content.append(" ");
            }

            mvContent.setText(content.toString());
        } else {
            mvContent.setText("");
        }
    }

    @Override
    public int getXOffset(float xpos) {
        // Example with width 200 on a 1080-pixel screen: xpos 1000 gives -122, so the box spans
        // 878 to 1080; xpos 500 gives -100, centred; xpos 50 gives -50, flush with the left edge.
        int width = getWidth();
        int halfWidth = width / 2;

        // keep the marker inside the screen near the edges
        if (xpos > halfWidth) {
            // Fires when centring would leave less than 2 pixels to the right screen edge.
            if (uiScreenWidth - xpos - halfWidth < 2) {
                width += 2;
                return -(int) (xpos + width - uiScreenWidth);
            } else return -halfWidth;
        } else {
            // Near the left edge, the box starts at x = 0 rather than being centred.
            return (int) -xpos;
        }
    }

    @Override
    public int getYOffset(float ypos) {
        // Shifting up by the full height places the box's bottom edge at the point.
        return -getHeight();
    }

    private void loadSettings() {
    	try {
	        // Key names and defaults must match the code that writes them: the series flags
	        // default to true, the drawing flags to false and the line width to 2.
	        SharedPreferences preferences = mContext.getSharedPreferences("DisplaySettings", Context.MODE_PRIVATE);
	        mDisplaySettings.drawFilled = preferences.getBoolean("ltldrawFilled", false);
	        mDisplaySettings.drawCircles = preferences.getBoolean("ltldrawCircles", false);
	        mDisplaySettings.drawValues = preferences.getBoolean("ltldrawValues", false);
	        mDisplaySettings.drawMarkerView = preferences.getBoolean("ltldrawMarkerView", false);
	        mDisplaySettings.Channelizer = preferences.getBoolean("Channelizer", true);
	        mDisplaySettings.Temperature = preferences.getBoolean("Temperature", true);
	        mDisplaySettings.Reboot = preferences.getBoolean("Reboot", true);
	        mDisplaySettings.lineWidth = preferences.getFloat("ltllineWidth", 2.0f);

    	} catch (ClassCastException e0) {
    		System.err.println(e0.toString());
    	}
    }
}
