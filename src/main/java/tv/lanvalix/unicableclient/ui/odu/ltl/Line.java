/*
 * Builds the long-term-log chart data for a LineChart and refreshes it from a Log object. There
 * are seven series: temperature, channelizer and reboot, plus min and max series for temperature
 * and channelizer. getData must run first. It allocates zero-valued entries and the data sets for
 * the log's sample count. updateValue then rereads the saved display settings and adds or removes
 * series from the shared LineData. It also copies the log's values into the existing entries,
 * recomputes the per-axis bounds exposed by the getters, and installs a renderer. In day scale
 * that renderer fills the band between each min series and its max series.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.FillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.LineChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;

public class Line {
    /**
     * Switches between two modes: day scale shows the min and max series and draws their filled
     * band in chunks, while the other mode hides them and uses the base renderer's fill.
     */
    public boolean scaleInDays = false;
    private LineData mLineData;
    /**
     * Rebuilt by getData whenever the sample count changes; updateValue and the renderer work on
     * whichever instances getData created last.
     */
    private LineDataSet mChannelizerDataSet, mRebootDataSet, mTemperatureDataSet, mTemperatureDataSetMax, mTemperatureDataSetMin, mChannelizerDataSetMax, mChannelizerDataSetMin;
    private ArrayList<Entry> mChannelizerEntries, mRebootEntries, mTemperatureEntries, mTemperatureEntriesMax, mTemperatureEntriesMin, mChannelizerEntriesMax, mChannelizerEntriesMin;
    private Context mContext = null;
    private LtlDisplaySettings mDisplaySettings = new LtlDisplaySettings();
    /**
     * Running bounds for the left axis (temperature) and right axis (channelizer and reboot);
     * updateValue resets them before widening them again.
     */
    private float mMinLeft = Float.MAX_VALUE, mMaxLeft = Float.MIN_VALUE, mMinRight = Float.MAX_VALUE, mMaxRight = Float.MIN_VALUE;
    /**
     * Sample count the entries were last built for; starting at -1 makes the first unforced
     * getData call always build, since a real sample count is never negative.
     */
    private int mSamples = -1;

    public Line(Context context) {
        mContext = context;
        loadSettings();
    }

    /**
     * Reads from the "DisplaySettings" preferences, with defaults when a key is absent. If a key
     * holds a value of another type, the exception stops the reads there: fields read earlier keep
     * their new values and later fields keep their previous ones.
     */
    private void loadSettings() {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("DisplaySettings", Context.MODE_PRIVATE);
            mDisplaySettings.drawFilled = prefs.getBoolean("ltldrawFilled", false);
            mDisplaySettings.drawCircles = prefs.getBoolean("ltldrawCircles", false);
            mDisplaySettings.drawValues = prefs.getBoolean("ltldrawValues", false);
            mDisplaySettings.drawMarkerView = prefs.getBoolean("ltldrawMarkerView", false);
            mDisplaySettings.Channelizer = prefs.getBoolean("Channelizer", true);
            mDisplaySettings.Temperature = prefs.getBoolean("Temperature", true);
            mDisplaySettings.Reboot = prefs.getBoolean("Reboot", true);
            mDisplaySettings.lineWidth = prefs.getFloat("ltllineWidth", 2);
        } catch (ClassCastException e) {
            System.err.println(e.toString());
        }
    }

    /**
     * Adds the set only if it is visible and absent, and removes it only if it is hidden and
     * present, so repeated calls never duplicate a set in mLineData. mLineData must already exist,
     * which means getData has run.
     */
    private void setDataSetVisibility(LineDataSet dataSet, boolean visible) {
        mDisplaySettings.setOptions(dataSet, scaleInDays);
        if (!mLineData.contains(dataSet) && visible)
            mLineData.addDataSet(dataSet);
        if (mLineData.contains(dataSet) && !visible)
            mLineData.removeDataSet(dataSet);
    }

    /**
     * Only widens the bounds. For example, after a reset to MAX_VALUE and -MAX_VALUE, a
     * temperature range of 20 to 45 gives a left axis of 20 to 45.
     */
    private void setMinMaxLeft(float minval, float maxval) {
        if (minval < mMinLeft)
            mMinLeft = minval;
        if (maxval > mMaxLeft)
            mMaxLeft = maxval;
    }

    /**
     * Called once per enabled right-axis series, so the result covers all of them. For example,
     * channelizer 0 to 8 followed by reboot 0 to 3 leaves the right axis at 0 to 8.
     */
    private void setMinMaxRight(float minval, float maxval) {
        if (minval < mMinRight)
            mMinRight = minval;
        if (maxval > mMaxRight)
            mMaxRight = maxval;
    }

    /**
     * Must follow getData for a log with the same sample count, because it only overwrites the
     * values of existing entries and never resizes the lists. Settings are reloaded first so that
     * visibility, bounds and value counts all reflect the current preferences.
     */
    public void updateValue(Log log, LineChart chart) {
        loadSettings();
        setDataSetVisibility(mTemperatureDataSet, mDisplaySettings.Temperature);
        setDataSetVisibility(mRebootDataSet, mDisplaySettings.Reboot);
        setDataSetVisibility(mChannelizerDataSet, mDisplaySettings.Channelizer);
        if (scaleInDays) {
            setDataSetVisibility(mTemperatureDataSetMin, mDisplaySettings.Temperature);
            setDataSetVisibility(mTemperatureDataSetMax, mDisplaySettings.Temperature);
            setDataSetVisibility(mChannelizerDataSetMin, mDisplaySettings.Channelizer);
            setDataSetVisibility(mChannelizerDataSetMax, mDisplaySettings.Channelizer);
        } else {
            setDataSetVisibility(mChannelizerDataSetMin, false);
            setDataSetVisibility(mChannelizerDataSetMax, false);
            setDataSetVisibility(mTemperatureDataSetMin, false);
            setDataSetVisibility(mTemperatureDataSetMax, false);
        }
        // Starts from zero and adds a fixed amount per enabled series. For example, day scale with
        // all three series on gives 40 + 40 + 40 = 120, and the other mode with only temperature
        // on gives 10.
        chart.setMaxVisibleValueCount(0);
        if (scaleInDays) {
            if (mDisplaySettings.Temperature)
                chart.setMaxVisibleValueCount(chart.getMaxVisibleCount() + 40);
            if (mDisplaySettings.Channelizer)
                chart.setMaxVisibleValueCount(chart.getMaxVisibleCount() + 40);
            if (mDisplaySettings.Reboot)
                chart.setMaxVisibleValueCount(chart.getMaxVisibleCount() + 40);
        } else {
            if (mDisplaySettings.Temperature)
                chart.setMaxVisibleValueCount(chart.getMaxVisibleCount() + 10);
            if (mDisplaySettings.Channelizer)
                chart.setMaxVisibleValueCount(chart.getMaxVisibleCount() + 10);
            if (mDisplaySettings.Reboot)
                chart.setMaxVisibleValueCount(chart.getMaxVisibleCount() + 10);
        }

        float[] temperature = log.getTemperature(),
                temperatureMin = log.getMinTemperature(),
                temperatureMax = log.getMaxTemperature(),
                channelizer = log.getChannelizer(),
                channelizerMin = log.getMinChannelizer(),
                channelizerMax = log.getMaxChannelizer(),
                reboot = log.getReboot();
        // Reads log.Samples entries from each array and each list. The lists were sized by
        // getData, so a log with more samples than the last getData call would overrun them.
        for (int i = 0; i < log.Samples; i++) {
            mTemperatureEntries.get(i).setVal(temperature[i]);
            mTemperatureEntriesMax.get(i).setVal(temperatureMax[i]);
            mTemperatureEntriesMin.get(i).setVal(temperatureMin[i]);
            mChannelizerEntries.get(i).setVal(channelizer[i]);
            mChannelizerEntriesMax.get(i).setVal(channelizerMax[i]);
            mChannelizerEntriesMin.get(i).setVal(channelizerMin[i]);
            mRebootEntries.get(i).setVal(reboot[i]);
        }
        // The bounds are reset before each update so that a series that has been turned off no
        // longer widens its axis. If no series on a side is enabled, that side keeps MAX_VALUE as
        // its minimum, and as its maximum the left side keeps -MAX_VALUE and the right side keeps
        // Float.MIN_VALUE, the smallest positive float.
        mMinLeft = Float.MAX_VALUE;
        mMaxLeft = -Float.MAX_VALUE;
        mMinRight = Float.MAX_VALUE;
        mMaxRight = Float.MIN_VALUE;
        // Temperature feeds only the left axis; channelizer and reboot are merged on the right
        // one. A disabled series leaves its side unchanged.
        if (mDisplaySettings.Temperature) {
            setMinMaxLeft(log.getTemperatureMin(), log.getTemperatureMax());
        }
        if (mDisplaySettings.Channelizer) {
            setMinMaxRight(log.getChannelizerMin(), log.getChannelizerMax());
        }
        if (mDisplaySettings.Reboot) {
            setMinMaxRight(log.getRebootMin(), log.getRebootMax());
        }
        // Pairs each min set with its max set. The custom renderer reads the max set's entries
        // through this formatter as the return edge of the filled band.
        mTemperatureDataSetMin.setFillFormatter(new DoubleFillFormatter(mTemperatureDataSetMax));
        mTemperatureDataSetMin.setFillColor(LongTermLogColors.mLineTemperatureColorMin);
        mTemperatureDataSetMax.setFillColor(LongTermLogColors.mLineTemperatureColorMax);
        mTemperatureDataSetMin.setFillAlpha(LongTermLogColors.mFillAlpha);
        mTemperatureDataSetMax.setFillAlpha(LongTermLogColors.mFillAlpha);

        mChannelizerDataSetMin.setFillFormatter(new DoubleFillFormatter(mChannelizerDataSetMax));
        mChannelizerDataSetMin.setFillColor(LongTermLogColors.mLineChannelizersColorMin);
        mChannelizerDataSetMax.setFillColor(LongTermLogColors.mLineChannelizersColorMax);
        mChannelizerDataSetMin.setFillAlpha(LongTermLogColors.mFillAlpha);
        mChannelizerDataSetMax.setFillAlpha(LongTermLogColors.mFillAlpha);

        mChannelizerDataSet.setFillAlpha(LongTermLogColors.mFillAlpha);
        mRebootDataSet.setFillAlpha(LongTermLogColors.mFillAlpha);
        mTemperatureDataSet.setFillAlpha(LongTermLogColors.mFillAlpha);
        mChannelizerDataSet.setFillColor(2139941631);
        mRebootDataSet.setFillColor(LongTermLogColors.mLineRebootsColor);
        mTemperatureDataSet.setFillColor(LongTermLogColors.mLineTemperatureColor);

        // A new renderer is installed on every update; it holds no series data of its own and
        // reads scaleInDays from this object when drawing.
        chart.setRenderer(new DoubleLineLegendRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
    }

    /**
     * Builds Resources for the given locale without changing the app's own locale.
     */
    Resources getLocalizedResources(Locale desiredLocale) {
        Configuration conf = mContext.getResources().getConfiguration();
        // Copying first keeps setLocale from altering the Configuration that the context's
        // resources hold.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = mContext.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Looks up a string resource in the language given by langCode, independent of the device
     * locale.
     */
    private String getStringInSelectedLang(String langCode, int id) {
        Resources engResources = getLocalizedResources(new Locale(langCode));
        return engResources.getString(id);
    }

    /**
     * Returns null when not forced and the sample count has not changed, so the caller can keep
     * its current data. Otherwise it rebuilds every entry and data set, and the caller must then
     * call updateValue to fill in values, visibility and fills.
     */
    public LineData getData(Log log, boolean forced, String lng) {
        if (!forced && (log.Samples == mSamples))
            return null;
        mSamples = log.Samples;
        String[] xValues = new String[mSamples];
        mTemperatureEntries = new ArrayList<>(mSamples);
        mChannelizerEntries = new ArrayList<>(mSamples);
        mRebootEntries = new ArrayList<>(mSamples);
        mTemperatureEntriesMax = new ArrayList<>(mSamples);
        mChannelizerEntriesMax = new ArrayList<>(mSamples);
        mTemperatureEntriesMin = new ArrayList<>(mSamples);
        mChannelizerEntriesMin = new ArrayList<>(mSamples);
        // Each entry starts at value 0 with x index i and carries its LineType as a tag. The x
        // labels are simply "0", "1", and so on.
        for (int i = 0; i < mSamples; i++) {
            xValues[i] = Integer.toString(i);
            mTemperatureEntries.add(new Entry(0, i, LineType.TEMPERATURE));
            mChannelizerEntries.add(new Entry(0, i, LineType.USER_BANDS));
            mRebootEntries.add(new Entry(0, i, LineType.REBOOTS));
            mTemperatureEntriesMax.add(new Entry(0, i, LineType.TEMPERATURE_MAX));
            mChannelizerEntriesMax.add(new Entry(0, i, LineType.USER_BANDS_MAX));
            mTemperatureEntriesMin.add(new Entry(0, i, LineType.TEMPERATURE_MIN));
            mChannelizerEntriesMin.add(new Entry(0, i, LineType.USER_BANDS_MIN));
        }
        mTemperatureDataSet = new LineDataSet(mTemperatureEntries, getStringInSelectedLang(lng, R.string.ald_checkbox_temperature));
        mChannelizerDataSet = new LineDataSet(mChannelizerEntries, getStringInSelectedLang(lng, R.string.ald_checkbox_channelizers));
        mRebootDataSet = new LineDataSet(mRebootEntries, getStringInSelectedLang(lng, R.string.ald_checkbox_reboot));
        mTemperatureDataSetMax = new LineDataSet(mTemperatureEntriesMax, getStringInSelectedLang(lng, R.string.ald_max));
        mChannelizerDataSetMax = new LineDataSet(mChannelizerEntriesMax, getStringInSelectedLang(lng, R.string.ald_max));
        mTemperatureDataSetMin = new LineDataSet(mTemperatureEntriesMin, getStringInSelectedLang(lng, R.string.temp_min));
        mChannelizerDataSetMin = new LineDataSet(mChannelizerEntriesMin, getStringInSelectedLang(lng, R.string.ald_ub_min));

        mChannelizerDataSet.setDrawHorizontalHighlightIndicator(false);
        mChannelizerDataSetMin.setDrawHorizontalHighlightIndicator(false);
        mChannelizerDataSetMax.setDrawHorizontalHighlightIndicator(false);
        mRebootDataSet.setDrawHorizontalHighlightIndicator(false);
        mTemperatureDataSet.setDrawHorizontalHighlightIndicator(false);
        mTemperatureDataSetMax.setDrawHorizontalHighlightIndicator(false);
        mTemperatureDataSetMin.setDrawHorizontalHighlightIndicator(false);

        mChannelizerDataSet.setColor(2139941631);
        mChannelizerDataSet.setCircleColor(2139941631);
        mChannelizerDataSet.setCircleColorHole(LongTermLogColors.mBackgroundColor);
        mChannelizerDataSet.setValueTextColor(Color.WHITE);
        mChannelizerDataSet.setValueTextSize(10f);

        mChannelizerDataSetMax.setColor(LongTermLogColors.mLineChannelizersColorMax);
        mChannelizerDataSetMax.setCircleColor(LongTermLogColors.mLineChannelizersColorMax);
        mChannelizerDataSetMax.setCircleColorHole(LongTermLogColors.mBackgroundColor);
        mChannelizerDataSetMax.setValueTextColor(Color.WHITE);
        mChannelizerDataSetMax.setValueTextSize(10f);

        mChannelizerDataSetMin.setColor(LongTermLogColors.mLineChannelizersColorMin);
        mChannelizerDataSetMin.setCircleColor(LongTermLogColors.mLineChannelizersColorMin);
        mChannelizerDataSetMin.setCircleColorHole(LongTermLogColors.mBackgroundColor);
        mChannelizerDataSetMin.setValueTextColor(Color.WHITE);
        mChannelizerDataSetMin.setValueTextSize(10f);

        mRebootDataSet.setColor(LongTermLogColors.mLineRebootsColor);
        mRebootDataSet.setCircleColor(LongTermLogColors.mLineRebootsColor);
        mRebootDataSet.setCircleColorHole(LongTermLogColors.mBackgroundColor);
        mRebootDataSet.setValueTextColor(Color.WHITE);
        mRebootDataSet.setValueTextSize(10f);

        mTemperatureDataSet.setColor(LongTermLogColors.mLineTemperatureColor);
        mTemperatureDataSet.setCircleColor(LongTermLogColors.mLineTemperatureColor);
        mTemperatureDataSet.setCircleColorHole(LongTermLogColors.mBackgroundColor);
        mTemperatureDataSet.setValueTextColor(Color.WHITE);
        mTemperatureDataSet.setValueTextSize(10f);

        mTemperatureDataSetMin.setColor(LongTermLogColors.mLineTemperatureColorMin);
        mTemperatureDataSetMin.setCircleColor(LongTermLogColors.mLineTemperatureColorMin);
        mTemperatureDataSetMin.setCircleColorHole(LongTermLogColors.mBackgroundColor);
        mTemperatureDataSetMin.setValueTextColor(Color.WHITE);
        mTemperatureDataSetMin.setValueTextSize(10f);

        mTemperatureDataSetMax.setColor(LongTermLogColors.mLineTemperatureColorMax);
        mTemperatureDataSetMax.setCircleColor(LongTermLogColors.mLineTemperatureColorMax);
        mTemperatureDataSetMax.setCircleColorHole(LongTermLogColors.mBackgroundColor);
        mTemperatureDataSetMax.setValueTextColor(Color.WHITE);
        mTemperatureDataSetMax.setValueTextSize(10f);

        // Created empty; the data sets join it only through setDataSetVisibility during
        // updateValue.
        mLineData = new LineData(xValues);

        // Temperature series scale against the left axis and the others against the right axis,
        // which matches the bounds that updateValue computes.
        mTemperatureDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        mTemperatureDataSetMin.setAxisDependency(YAxis.AxisDependency.LEFT);
        mTemperatureDataSetMax.setAxisDependency(YAxis.AxisDependency.LEFT);
        mRebootDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mChannelizerDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mChannelizerDataSetMax.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mChannelizerDataSetMin.setAxisDependency(YAxis.AxisDependency.RIGHT);

        return mLineData;
    }

    public float getMinLeft() {
        return mMinLeft;
    }

    public float getMaxLeft() {
        return mMaxLeft;
    }

    public float getMinRight() {
        return mMinRight;
    }

    public float getMaxRight() {
        return mMaxRight;
    }

    /**
     * Fill formatter that carries a second data set to act as the far edge of a filled band,
     * instead of a fixed baseline.
     */
    public class DoubleFillFormatter implements FillFormatter {

        private ILineDataSet boundaryDataSet;

        public DoubleFillFormatter() {
            this(null);
        }

        public DoubleFillFormatter(ILineDataSet boundaryDataSet) {
            this.boundaryDataSet = boundaryDataSet;
        }

        /**
         * Returns the Y entries of the boundary set, which must be a LineDataSet for the cast to
         * succeed. Returns null when no boundary was given, as with the no-argument constructor.
         */
        public List<Entry> getFillLineBoundary() {
            if (boundaryDataSet != null) {
                return ((LineDataSet) boundaryDataSet).getYVals();
            } else {
                return null;
            }
        }

        /**
         * The baseline used by the base renderer's fill, outside day scale, is 0; the chunked band
         * fill never calls this.
         */
        @Override
        public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
            return 0;
        }
    }

    /**
     * Line renderer that, in day scale, replaces the library's fill with one that closes each data
     * set against its formatter's boundary set.
     */
    public class DoubleLineLegendRenderer extends LineChartRenderer {

        /**
         * Reused for every chunk and data set; generateFilledPath resets it before each use.
         */
        Path filled = new Path();

        public DoubleLineLegendRenderer(LineDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }

        /**
         * Splits the fill into chunks of at most 128 entries. For example, with minx 0 and maxx
         * 300, x = 0 gives 0 to 128, x = 1 gives 128 to 256, and x = 2 gives 256 to 300 after
         * clamping. At x = 3, min is 384, which exceeds the clamped max of 300, so nothing is
         * drawn and the loop ends.
         */
        @Override
        protected void drawLinearFill(Canvas c, ILineDataSet dataSet, int minx, int maxx, Transformer trans) {
            if (scaleInDays) {
                int x = 0;
                int min = 0;
                int max = 0;
                // fill in chunks of 128 entries
                do {
                    min = x * 128 + minx;
                    max = min + 128;
                    if (max > maxx) max = maxx;
                    // Skips drawing once the chunk start has passed maxx; the same test then ends
                    // the do-while loop.
                    if (min <= max) {
                        // generate the filled path
                        generateFilledPath(dataSet, min, max, filled);
                        // Converts the path from chart values to screen pixels in place, so it
                        // must run after the path is built and before it is drawn.
                        trans.pathValueToPixel(filled);
                        final Drawable drawable = dataSet.getFillDrawable();
                        if (drawable != null) {
                            drawFilledPath(c, filled, drawable);
                        } else {
                            drawFilledPath(c, filled, dataSet.getFillColor(), dataSet.getFillAlpha());
                        }
                    }
                    x++;
                } while (min <= max);
            } else
                super.drawLinearFill(c, dataSet, minx, maxx, trans);
        }

        /**
         * Generates the path that is used for filled drawing.
         *
         * @param dataSet The dataset from which to read the entries.
         * @param startIndex The index from which to start reading the dataset
         * @param endIndex The index from which to stop reading the dataset
         * @param outputPath The path object that will be assigned the chart data.
         */
        private void generateFilledPath(ILineDataSet dataSet, int startIndex, int endIndex, Path outputPath) {
            // Any exception ends generation with whatever the path holds at that point. A data set
            // whose fill formatter is not a DoubleFillFormatter fails at the cast right after
            // reset, so its path stays empty and nothing is filled for it.
            try {
                outputPath.reset();
                // Boundary entries from the paired set; they are indexed with the same indices as
                // the drawn set's entries, so both sets must be at least as long.
                final List<Entry> fillMin = ((DoubleFillFormatter) dataSet.getFillFormatter()).getFillLineBoundary();
                // Scaling every Y by the animation phase keeps the fill in step with the animated
                // line.
                final float phaseY = mAnimator.getPhaseY();
                final Entry e = dataSet.getEntryForIndex(startIndex);
                // The outline begins on the boundary at startIndex and rises to the data point
                // there. It then runs forward along the data set to endIndex - 1.
                outputPath.moveTo(e.getXIndex(), fillMin.get(startIndex).getVal() * phaseY);
                outputPath.lineTo(e.getXIndex(), e.getVal() * phaseY);

                // create a new path
                Entry entry;
                for (int x = (startIndex + 1); x < endIndex; x++) {
                    entry = dataSet.getEntryForIndex(x);
                    outputPath.lineTo(entry.getXIndex(), entry.getVal() * phaseY);
                }
                // fill the gap fillMax -> fillMin
                for (int x = (endIndex - 1); x > startIndex; x--) {
                    // Walks back along the boundary from endIndex - 1 to startIndex + 1. The
                    // closing segment then returns to the starting boundary point.
                    entry = fillMin.get(x);
                    outputPath.lineTo(entry.getXIndex(), entry.getVal() * phaseY);
                }

                // Closing joins the last boundary point to the first one, giving a single closed
                // shape between the two series for this chunk.
                outputPath.close();
            } catch (Exception e) {
            }
        }
    }
}
