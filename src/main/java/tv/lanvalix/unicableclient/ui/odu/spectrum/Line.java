/*
 * Builds and refreshes the chart data for a Capture. getData rebuilds the x-axis labels and a set
 * of zero-valued entries only when the capture's start, length or step differs from the last one,
 * or when a redraw is forced; otherwise it returns null so the caller keeps its current data.
 * updateValue then writes the sample levels into those same Entry objects and widens a running min
 * and max. For this reason getData must have built data at least once, for a capture no shorter
 * than the one later passed to updateValue.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.graphics.Color;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class Line {

    private ArrayList<Entry> mEntries;
    private LineDataSet mLineDataSet;
    private LineData mLineData;
    private float mMin;
    private float mMax;
    private double mStartFrequency;
    private int mSamples;
    private double mStep;

    public Line() {

        mMin = Float.MAX_VALUE;
        mMax = -Float.MAX_VALUE;
        // These -1 sentinels make the first getData call always rebuild, because no real capture
        // can match them.
        mStartFrequency = -1;
        mSamples = -1;
        mStep = -1;
    }


    public LineDataSet getLineDataSet(){
        return mLineDataSet;
    }


    public LineData getData(Capture capture, boolean forceRedraw, boolean darkMode) {

        // A null return means "nothing changed", not a failure; callers should keep the LineData
        // they already hold.
        if (!forceRedraw && capture.StartFrequency == mStartFrequency && capture.Samples.length == mSamples && capture.Step == mStep) {
            return null;
        }
        mStartFrequency = capture.StartFrequency;
        mSamples = capture.Samples.length;
        mStep = capture.Step;

        mEntries = new ArrayList<Entry>(mSamples);
        String[] xVals = new String[mSamples];
        for (int i = 0; i < mSamples; i++) {
            // Each entry starts with the value 0 at x index i; the real level arrives later
            // through updateValue, which changes the entry's value in place.
            mEntries.add(new Entry(0, i));
            // Label worked example: start 950000, step 500, i = 2 gives 950000000 + 1000000 =
            // 951000000, which divided by 1e6 is 951.0, shown as "951.0 MHz".
            double frequencyI = (mStartFrequency*1000) + i * mStep*1000;
            double frequencyMHz = (double)frequencyI / 1000000.0;
            // Multiplying by 100, rounding and dividing by 100 keeps two decimals, e.g. 951.236
            // becomes 951.24.
            double rounddFrequencyMHz = (double) Math.round(frequencyMHz * 100) / 100;
            xVals[i] = "" + rounddFrequencyMHz + " MHz";
        }

        mLineDataSet = new LineDataSet(mEntries, "");

        mLineDataSet.setColor(darkMode ? Color.BLACK : Color.WHITE );
        mLineDataSet.setHighLightColor(darkMode ? Color.BLACK :Color.WHITE);
        mLineDataSet.setFillColor(darkMode ? Color.BLACK :Color.WHITE );
        mLineDataSet.setCircleColor(darkMode ? Color.BLACK :Color.WHITE );
        mLineDataSet.setCircleColorHole(262626);
        mLineDataSet.setValueTextColor(darkMode ? Color.BLACK :Color.WHITE);

        mLineDataSet.setDrawHighlightIndicators(true);
        mLineDataSet.setHighlightEnabled(true);
        mLineDataSet.setHighlightLineWidth(0);
        mLineDataSet.setDrawHorizontalHighlightIndicator(false);
        mLineData = new LineData(xVals, mLineDataSet);
        mLineData.setValueTextColor(!darkMode?Color.WHITE:Color.BLACK);

        return mLineData;
    }


    /**
     * A null capture is ignored. Otherwise the capture's length must not exceed the entry count
     * from the last getData call, or mEntries.get throws.
     */
    public void updateValue(Capture capture, String title, boolean darkMode) {
        if (capture == null)
            return;

        float vals[] = capture.Samples;
        if(title != null) {
            mLineDataSet.setLabel(title);
        }
        mLineDataSet.setValueTextColor(darkMode ? Color.BLACK : Color.WHITE);
        mLineDataSet.setCircleColor(!darkMode?Color.WHITE:Color.BLACK);
        mLineDataSet.setCircleColorHole(262626);

        // mMin and mMax are never reset here, so they span every capture passed in since this Line
        // was built.
        for (int i = 0; i < vals.length; i++) {
            Entry e = mEntries.get(i);
            e.setVal(vals[i]);
            if (vals[i] < mMin) {
                mMin = vals[i];
            }
            if (vals[i] > mMax) {
                mMax = vals[i];
            }
        }
    }
    public float getMin(){
        return mMin;
    }
    public float getMax(){
        return mMax;
    }
}
