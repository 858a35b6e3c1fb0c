/*
 * Shows a live spectrum of the signal around a chosen transponder frequency and ranks which nearby
 * satellites best match the measured power. The host activity is asked to start a continuous
 * spectrum sweep for the selected span. A broadcast receiver then gets a start notice that sizes
 * the chart, followed by sample batches that fill it in place. When a full sweep arrives in order,
 * the power curve is smoothed and compared against the known transponder layouts of satellites
 * within reach. The strongest matches are shown in a footprint bar. The span the user picks is
 * saved in settings and restarts the sweep.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSpanCompound;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumSample;

/**
 * Requires the hosting context to implement OnFragmentInteractionListener, and it is retained
 * across configuration changes. So the sample arrays and chart entries survive a re-created view
 * and are redrawn in onCreateView.
 */
public class TransponderSignalGraph extends Fragment implements BootstrapSpanCompound.OnSpanCompoundButtonListener {
    private static final String ARG_CURRENT_POSITION = "param_current_position";
    private static final String ARG_CENTER_FREQ = "param_center_freq";
    private static final String ARG_RADIO_FREQ = "param_radio_freq";
    private static final String ARG_LABEL = "param_label";
    private static final String ARG_IS_DBM = "param_is_dbm";
    private static final String ARG_SAT_NAME = "param_sat_name";
    private static final String ARG_POLARIZATION = "param_polarization";
    private static final String ARG_POLARIZATION_TYPE = "param_poltype";
    private static final String ARG_IS_UNIVERSAL_CAPABLE = "param_is_universal_capable";
    private static final String ARG_IS_UNIVERSAL_WIDEBAND = "param_is_universal_wideband";

    /**
     * Span in MHz used when no span has been saved yet; 200 is also the smallest span for which
     * the satellite footprint is computed.
     */
    private static final int DEFAULT_SPAN = 200;

    /**
     * Number of samples in one sweep, taken from the start notice; it sizes mEntries, mLabels and
     * mFreqs.
     */
    private int mTotalSamples;
    private int mSamplesMin;
    private int mSamplesMax;
    /**
     * Leading offset sent with a sample batch; it is used as both a start index into the batch and
     * a count of chart entries to zero, and is cleared once consumed.
     */
    private int mSamplesOffset;
    /**
     * Running count of samples received in the current sweep; it wraps to 0 when it reaches
     * mTotalSamples.
     */
    private int mCurrentSamples;
    /**
     * Time of the last y-axis rescale; 0 forces a rescale at the end of the next full sweep.
     */
    private long mUpdateTimestamp;

    private int mCenterFreq;
    private int mRadioFreq;
    private int mLOF;
    private int mCurrentPosition;
    /**
     * Chart index of the sample nearest the centre frequency, where the thick marker line is
     * drawn.
     */
    private int mTpSample;
    /**
     * Index of the last sample when the window is clipped at the band's upper bound, otherwise -1;
     * it lets onCreateView redraw the ending line.
     */
    private int mEndingSample;
    private int mSpan;
    /**
     * Frequency step per sample from getStep, divided by 1000 wherever it is combined with the MHz
     * values.
     */
    private int mSamplesStep;
    /**
     * Frequency in MHz of sample 0, clamped so that the whole span stays inside the band bounds.
     */
    private int mStartIFreq;
    private boolean mIsDbm;

    private boolean mIsUnivCapable;
    private boolean mIsUnivWideband;
    private int mPolarType;
    private int mPolarization;
    private String mSatName;
    private TextView[] mSatFootprintTexts = new TextView[3];

    private OnFragmentInteractionListener mListener;
    private ArrayList<Entry> mEntries;
    private float[] mFreqs;
    private String[] mLabels;
    private String mGraphLabel;
    private String mLabel;
    private LineChart mLineChart;
    private LinearLayout mSatFootprintBar;
    private LinearLayout mSpanBar;

    private SettingsDb mSettings;
    private BootstrapSpanCompound mSpanCompound;
    private List<SatOnSpectrum> mSpanSatTpList = new ArrayList<>();
    /**
     * Index the next in-order batch must start at; only contiguous batches update mPowerValueInt,
     * and a full in-order sweep triggers the satellite match.
     */
    private int mExpIndex;
    /**
     * Per-sample power in integer units used by the matcher; 260 entries limit the matcher to
     * sweeps of at most 256 samples, because it needs four spare slots.
     */
    private int[] mPowerValueInt = new int[260];
    private int mPowerValueIntMin;
    /**
     * Scratch buffer for the smoothed and baseline-removed power, padded past mTotalSamples.
     */
    private int[] mNormSignalPower = new int[260];

    /**
     * Packs every setting into the arguments bundle, so they survive fragment re-creation and are
     * read back in onCreate.
     */
    public static TransponderSignalGraph newInstance(int currentPosition, int centerFreq, int lnbIf, String label, boolean isDbm , String satName, int polarization, int polarType, boolean isUniversalCapable, boolean isUniversalWideband) {
        TransponderSignalGraph fragment = new TransponderSignalGraph();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_POSITION, currentPosition);
        args.putInt(ARG_CENTER_FREQ, centerFreq);
        args.putInt(ARG_RADIO_FREQ, lnbIf);
        args.putString(ARG_LABEL, label);
        args.putBoolean(ARG_IS_DBM, isDbm);
        args.putString(ARG_SAT_NAME, satName);
        args.putInt(ARG_POLARIZATION, polarization);
        args.putInt(ARG_POLARIZATION_TYPE, polarType);
        args.putBoolean(ARG_IS_UNIVERSAL_CAPABLE, isUniversalCapable);
        args.putBoolean(ARG_IS_UNIVERSAL_WIDEBAND, isUniversalWideband);
        fragment.setArguments(args);
        return fragment;
    }

    public TransponderSignalGraph() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance and its sample arrays when the activity is re-created.
        setRetainInstance(true);
        if (getArguments() != null) {
            mCurrentPosition = getArguments().getInt(ARG_CURRENT_POSITION);
            mCenterFreq = getArguments().getInt(ARG_CENTER_FREQ);
            mRadioFreq = getArguments().getInt(ARG_RADIO_FREQ);
            mLabel = getArguments().getString(ARG_LABEL);
            mIsDbm = getArguments().getBoolean(ARG_IS_DBM);
            mSatName = getArguments().getString(ARG_SAT_NAME);
            mPolarization = getArguments().getInt(ARG_POLARIZATION);
            mPolarType = getArguments().getInt(ARG_POLARIZATION_TYPE);
            mIsUnivCapable = getArguments().getBoolean(ARG_IS_UNIVERSAL_CAPABLE);
            mIsUnivWideband = getArguments().getBoolean(ARG_IS_UNIVERSAL_WIDEBAND);
        }
        // Legend text for the data set, showing the unit chosen by mIsDbm.
        mGraphLabel = String.format("%s (%s/MHz)", getString(R.string.power), mIsDbm ? getString(R.string.dbm_label) : getString(R.string.dbuv_label));
        mSettings = new SettingsDb(getContext());
        mSpan = mSettings.getInt("LastSpectrumSpan", DEFAULT_SPAN);
        // Spans 1200 and 2050 stand for the widest setting: 2050 is only valid with a wideband LNB
        // and 1200 only without one. So a saved value is swapped to the one that fits. The same
        // mapping is repeated wherever mSpan is set.
        if (mSpan == 1200 && mIsUnivWideband)
            mSpan = 2050;
        if (mSpan == 2050 && !mIsUnivWideband)
            mSpan = 1200;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.signal_graph);
        View view = inflater.inflate(R.layout.fragment_transponder_signal_graph, container, false);
        mLineChart = (LineChart) view.findViewById(R.id.fs_chart);
        mLineChart.setNoDataText(getString(R.string.tp_spectrum_empty_chart));
        mLineChart.getAxisRight().setEnabled(false);
        mLineChart.setHighlightPerTapEnabled(false);
        mLineChart.setHighlightPerDragEnabled(false);
        mLineChart.setDescription("");
        mLineChart.setBackgroundColor(0xFF262626);
        mLineChart.setBorderColor(Color.WHITE);
        mLineChart.setGridBackgroundColor(0xFF262626);
        mLineChart.setDescriptionColor(Color.WHITE);
        mLineChart.getXAxis().setTextColor(Color.WHITE);
        mLineChart.getXAxis().setDrawGridLines(true);
        mLineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mLineChart.getAxisLeft().setTextColor(Color.WHITE);
        mLineChart.getAxisLeft().setDrawGridLines(true);
        mLineChart.getLegend().setTextColor(Color.WHITE);
        mLineChart.getPaint(LineChart.PAINT_INFO).setColor(Color.WHITE);
        mLineChart.setDrawGridBackground(false);

        // A retained instance already holds a sweep, so the data set and limit lines are rebuilt
        // on the new chart. Otherwise a fixed y range is shown until samples arrive.
        if (mEntries != null) {
            initDataSet();
            setTpLine(mTpSample);
            if (mEndingSample != -1)
                setEndingLine(mEndingSample, mStartIFreq + mSpan);
        } else {
            YAxis leftAxis = mLineChart.getAxisLeft();
            // With dBm the formatter subtracts 108.75, so the range 8.75 to 50 is labelled -100 to
            // -58.75.
            leftAxis.setAxisMinValue(mIsDbm ? 8.75f : 0);
            leftAxis.setAxisMaxValue(mIsDbm ? 50 : 70);
        }

        mSpanCompound = (BootstrapSpanCompound) view.findViewById(R.id.tp_span_compound);
        // Must run before setSpan, so the compound knows whether 2050 or 1200 is its widest
        // choice.
        mSpanCompound.setMaxSpan(mIsUnivWideband);
        if (mSpan == 1200 && mIsUnivWideband)
            mSpan = 2050;
        if (mSpan == 2050 && !mIsUnivWideband)
            mSpan = 1200;
        // On re-creation the span compound is left to restore its own selection.
        if (savedInstanceState == null)
            mSpanCompound.setSpan(mSpan);

        ((TextView)view.findViewById(R.id.tp_spectrum_footprint_title)).append(":");
        mSatFootprintTexts[0] = (TextView) view.findViewById(R.id.tp_spectrum_footprint1);
        mSatFootprintTexts[1] = (TextView) view.findViewById(R.id.tp_spectrum_footprint2);
        mSatFootprintTexts[2] = (TextView) view.findViewById(R.id.tp_spectrum_footprint3);

        mSatFootprintBar = (LinearLayout) view.findViewById(R.id.tp_spectrum_sat_footprint);
        mSpanBar = (LinearLayout) view.findViewById(R.id.tp_spectrum_control);

        // Needs mSatFootprintBar and mSpanBar to be looked up first.
        updateFootprintView();

        // Replaces the generic title set at the start of this method with the satellite name.
        getActivity().setTitle(mSatName);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive sample requests, since every lifecycle step
        // below calls mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The span listener and the receiver are registered here and removed in onStop, so the
        // pairs stay balanced. Broadcasts arriving while stopped are not seen.
        mSpanCompound.registerSpanListener(this);
        getContext().registerReceiver(mSamplesReceiver, makeDeviceComIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        mSpanCompound.unregisterSpanListener();
        getContext().unregisterReceiver(mSamplesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the sweep for the current span; onPause cancels it, so sampling runs only while
        // the fragment is resumed.
        mListener.requestSamples(mCurrentPosition, mSpan, getStep(mSpan));
        mListener.setHidingActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        mListener.cancelRequestSamples();
        mListener.unsetHidingActionBar();
    }

    /**
     * Called by the span compound. It normalises the span, persists it, then cancels and
     * re-requests the sweep. The new start notice rebuilds the chart for the new sample count.
     */
    @Override
    public void onSpanSelectedNotif(int span) {
        mSpan = span;
        if (mSpan == 1200 && mIsUnivWideband)
            mSpan = 2050;
        if (mSpan == 2050 && !mIsUnivWideband)
            mSpan = 1200;
        updateFootprintView();
        mSettings.set("LastSpectrumSpan", mSpan);
        mListener.cancelRequestSamples();
        mListener.requestSamples(mCurrentPosition, mSpan, getStep(mSpan));
    }

    /**
     * Wraps mEntries and mLabels in a styled line data set and installs the marker and y-axis
     * formatter. Callers must have filled both arrays first.
     */
    private void initDataSet(){
        LineDataSet dataSet = new LineDataSet(mEntries, "");
        dataSet.setColor(Color.WHITE);
        dataSet.setHighLightColor(Color.WHITE);
        dataSet.setFillColor(Color.WHITE);
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setDrawFilled(true);
        dataSet.setDrawCircles(false);
        dataSet.setDrawValues(false);
        dataSet.setLineWidth(2f);
        dataSet.setLabel(mGraphLabel);
        // The marker appears only at highlighted values, which setTpLine sets for the transponder
        // sample.
        mLineChart.setMarkerView(new GraphMarkerView(getContext(), R.layout.marker_graph));
        mLineChart.getMarkerView().setEnabled(true);

        final YAxis leftAxis = mLineChart.getAxisLeft();
        leftAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String getFormattedValue(float val, YAxis arg1) {
                // Sample values are plotted unchanged; only the axis labels are shifted by 108.75
                // in dBm mode.
                return String.valueOf(mIsDbm ? val - 108.75f : val);
            }
        });

        LineData data = new LineData(mLabels, dataSet);
        data.setValueTextColor(Color.WHITE);
        mLineChart.setData(data);
    }

    /**
     * Shows mLabel for whichever entry is highlighted, whatever its value.
     */
    private class GraphMarkerView extends MarkerView {

        private TextView label;

        GraphMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);

            label = (TextView) findViewById(R.id.label);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            label.setText(mLabel);
        }

        @Override
        public int getXOffset(float xpos) {
            // Centres the marker horizontally on the highlighted point.
            return -(getWidth() / 2);
        }

        /**
         * Returns an offset that moves the marker to an absolute y. If a marker drawn 100 px above
         * the point would cross the chart's top edge, it sits at the bottom of the content area.
         * Otherwise it sits at the top. For example, ypos 150 with height 80 gives -30, so the
         * bottom is chosen.
         */
        @Override
        public int getYOffset(float ypos) {
            int markerHeight = getMeasuredHeight();

            return (int)(-ypos + ((int)ypos - markerHeight - 100 < 0 ? mLineChart.getViewPortHandler().contentHeight() + mLineChart.getViewPortHandler().contentTop() - markerHeight : mLineChart.getViewPortHandler().contentTop()));
        }
    }

    /**
     * One candidate satellite with its non-overlapping in-span transponders and the power score
     * computed by doSatMatchCheck.
     */
    private class SatOnSpectrum implements Comparable<SatOnSpectrum> {
        public ArrayList<TpParameters> tpParameters = new ArrayList<>(0);
        public String satName;
        public int aggrTPPower;

        @Override
        public int compareTo(SatOnSpectrum another) {
            // Orders by descending aggrTPPower, so after sorting the best match is first.
            return another.aggrTPPower - this.aggrTPPower;
        }

    }

    /**
     * Scores each candidate satellite against the latest full sweep in mPowerValueInt and writes
     * the top three into the footprint texts. Afterwards mPowerValueInt holds the long baseline
     * rather than the raw powers.
     */
    private void doSatMatchCheck() {
        // The smoothing reads up to four entries past the last sample, so both arrays need that
        // headroom; an empty sweep is skipped.
        if (mTotalSamples <= 0 || mTotalSamples + 4 > mNormSignalPower.length || mTotalSamples + 4 > mPowerValueInt.length)
            return;

        for (int i = 0; i < mTotalSamples; i++)
            mNormSignalPower[i] = mPowerValueInt[i];

        // Repeats the last sample into the four slots after it, so both averaging windows can run
        // past the end.
        mNormSignalPower[mTotalSamples - 1 + 4] = mNormSignalPower[mTotalSamples - 1 + 3] = mNormSignalPower[mTotalSamples - 1 + 2] = mNormSignalPower[mTotalSamples - 1 + 1] = mNormSignalPower[mTotalSamples - 1 + 0] = mNormSignalPower[mTotalSamples - 1];

        // 5-sample moving average; the samples leaving the window are the unsmoothed ones
        int current = mNormSignalPower[0];
        int int1 = current, previous = current;
        // The first window covers three copies of sample 0 plus samples 1 and 2, treating the two
        // positions before the start as equal to sample 0.
        int int2 = current * 3 + mNormSignalPower[1] + mNormSignalPower[2];
        int minval = Integer.MAX_VALUE;
        for (int i = 0; i < mTotalSamples; i++) {
            int windowLength = 5;
            int average = int2 / windowLength;
            mNormSignalPower[i] = (short) average;
            if (minval > average)
                minval = average;

            int2 = int2 + mNormSignalPower[i + 3] - int1;
            int1 = previous;
            previous = current;
            current = mNormSignalPower[i + 1];
        }

        // Seeds a 127-wide window centred on sample 0: 64 copies of sample 0 plus samples 1 to 63.
        // It gives a slowly varying baseline.
        int1 = mNormSignalPower[0] * (64);
        for (int j = 1; j < 64; j++)
            int1 += mNormSignalPower[j];
        for (int i = 0; i < mTotalSamples + 4; i++) {
            int windowLength = 127;
            mPowerValueInt[i] = int1 / windowLength;
            // Near the end the incoming sample is clamped to the last value, and near the start
            // the outgoing one is clamped to sample 0. This mirrors the padding used above.
            if (i < mTotalSamples - 64)
                int2 = mNormSignalPower[i + 64];
            else
                int2 = mNormSignalPower[mTotalSamples - 1];

            int1 += int2 - ((i > 63) ? mNormSignalPower[i - 63] : mNormSignalPower[0]);

            // minval ends as the smallest of the smoothed values and the residuals, so subtracting
            // it below keeps every normalised value at or above 0.
            if (minval > (mNormSignalPower[i] - mPowerValueInt[i]))
                minval = mNormSignalPower[i] - mPowerValueInt[i];
        }

        int avgVal = 0;
        for (int i = 0; i < mTotalSamples; i++) {
            mNormSignalPower[i] -= mPowerValueInt[i] + minval;
            avgVal += mNormSignalPower[i];
        }
        // The mean normalised level; transponder windows are scored by how far they rise above it.
        avgVal /= mTotalSamples;

        // MHz per sample; for example, a 5000 step gives 5.
        int sampleStep = mSamplesStep / 1000;
        for (SatOnSpectrum satOnSpectrum : mSpanSatTpList) {
            ArrayList<TpParameters> tpParams = satOnSpectrum.tpParameters;
            satOnSpectrum.aggrTPPower = 0;
            for (int i = 0; i < tpParams.size(); i++) {
                TpParameters tp1 = tpParams.get(i);
                // Overlapped transponders were excluded in prepareTpsToMatch, so shared spectrum
                // is not counted twice.
                if (!tp1.overlapped) {
                    int f1 = tp1.getFreq() - mLOF;
                    // Half the occupied bandwidth, rounded: symbol rate 27500 on DVB-S2 gives
                    // 27500 × 1.2 = 33000, and (33000 + 500) / 2000 = 16. DVB-S2 uses the 1.2
                    // factor; any other system uses 1.35.
                    int halfSpan1 = (int) (tp1.getSr() * (tp1.getDvbSys() == TpParameters.DvbSystem.DVB_S2 ? 1.2 : 1.35));
                    halfSpan1 = (halfSpan1 + 500) / 2000;
                    // Converts the transponder's intermediate frequency window to sample indices,
                    // clamped to the sweep.
                    int startFreq = (f1 - mStartIFreq - halfSpan1) / sampleStep;
                    int endFreq = (f1 - mStartIFreq + halfSpan1) / sampleStep;
                    if (startFreq < 0)
                        startFreq = 0;
                    if (endFreq > mTotalSamples)
                        endFreq = mTotalSamples;
                    for (int iterator = startFreq; iterator < endFreq; iterator++)
                        satOnSpectrum.aggrTPPower += mNormSignalPower[iterator] - avgVal;
                }
            }
        }

        Collections.sort(mSpanSatTpList);
        if (mSpanSatTpList.size() > 0) {
            // Any satellite scoring at least 80 % of the best is bolded; with a best of 1000,
            // scores from 800 up are bold.
            int minForBold = (int) (mSpanSatTpList.get(0).aggrTPPower / 1.25);
            int compIndex = 0;
            for (SatOnSpectrum satOnSpectrum : mSpanSatTpList) {
                // Only as many satellites as there are footprint texts are shown.
                if (compIndex >= mSatFootprintTexts.length)
                    break;
                String content = String.format("%s - %d", satOnSpectrum.satName, satOnSpectrum.aggrTPPower);
                SpannableString string = new SpannableString(content);
                if (satOnSpectrum.aggrTPPower >= minForBold) /* Bold to the most possible */
                    string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), 0);
                mSatFootprintTexts[compIndex].setText(string);
                compIndex++;
            }
        }
    }

    /**
     * Writes one batch of sweep samples into the chart entries, tracks the y range and feeds the
     * matcher. It returns early on any state that does not fit the current sweep.
     */
    private void updateDataSet(SpectrumSample[] samplesData) {
        if (mEntries == null || mEntries.size() == 0 || mLabels == null)
            return;
        if (samplesData == null || samplesData.length == 0)
            return;
        if (mSamplesOffset < 0 || mSamplesOffset >= mEntries.size() || mSamplesOffset >= mFreqs.length)
            return;

        boolean needRecalculate = false, updateIntPowers = false;
        // At the start of a sweep, a leading offset zeroes entries 0 through the offset and counts
        // them as received. A batch starting above the frequency already stored at that position
        // is dropped.
        if (mCurrentSamples == 0) {
            if (mSamplesOffset > 0) {
                for (int i = mSamplesOffset; i >= 0; i--) {
                    mEntries.set(i, new Entry(0, i));
                    mFreqs[i] = 0;
                }

                mCurrentSamples += mSamplesOffset;
            }

            if (mCurrentSamples < mFreqs.length && mFreqs[mCurrentSamples] != 0 && samplesData[0].freqkHz > mFreqs[mCurrentSamples]) {
                return;
            } else {
                mSamplesMin = (int) samplesData[0].value;
            }
        }

        // Only a batch that starts exactly where the last one ended counts toward mExpIndex.
        // Reaching mTotalSamples completes an in-order sweep, which runs the matcher when a radio
        // frequency is known and the span is at least 200.
        if (mExpIndex == samplesData[0].idx) {
            mExpIndex += samplesData.length;

            if (mExpIndex == mTotalSamples) {
                mExpIndex = 0;
                updateIntPowers = true;

                if (mRadioFreq != 0 && mSpan >= 200)
                    needRecalculate = true;
            } else
                updateIntPowers = true;
        }

        // Reading starts at mSamplesOffset within the batch, matching the entries zeroed above.
        for (int i = mSamplesOffset; i < samplesData.length; i++) {
            int idx = samplesData[i].idx;
            if (idx < 0 || idx >= mEntries.size())
                continue;
            if (updateIntPowers && idx < mPowerValueInt.length) { // Only when the samples arrive in the expected order
                // Maps a sample to the matcher's integer scale; a value of 60 gives ((60 - 108.75)
                // × 10 + 1000) / 4 = 128.
                mPowerValueInt[idx] = (int) (((samplesData[i].value - 108.75) * 10 + 1000) / 4);
                if (mPowerValueIntMin > mPowerValueInt[idx])
                    mPowerValueIntMin = mPowerValueInt[idx];
            }

            mEntries.set(idx, new Entry((float) samplesData[i].value, idx));
            if (idx < mFreqs.length)
                mFreqs[idx] = (float) samplesData[i].freqkHz;

            // Raises the axis maximum to the next multiple of ten above the sample; 47 gives 50
            // and 50 gives 60.
            if ((int) samplesData[i].value > mSamplesMax)
                mSamplesMax = (mSamplesMax = (int) samplesData[i].value) / 10 * 10 + 10;
            if ((int) samplesData[i].value < mSamplesMin) {
                mSamplesMin = (int) samplesData[i].value;

                // Floors the axis minimum to a multiple of ten; 23 gives 20, and values below 10
                // give 0.
                if (mSamplesMin >= 10)
                    mSamplesMin = mSamplesMin / 10 * 10;
                else
                    mSamplesMin = 0;
            }
        }

        if (mSamplesOffset > 0)
            mSamplesOffset = 0;

        if (needRecalculate) {
            doSatMatchCheck();
            // Resets the running minimum so the next sweep starts fresh.
            mPowerValueIntMin = Integer.MAX_VALUE;
        }

        long currentTimestamp = System.currentTimeMillis();
        mCurrentSamples += samplesData.length;

        // The y axis is rescaled only when a sweep completes, and at most once every 5 seconds, so
        // the range does not jump on every batch.
        if (mCurrentSamples >= mTotalSamples) {
            mCurrentSamples = 0;

            if (mUpdateTimestamp == 0 || mUpdateTimestamp + 5000 < currentTimestamp) {
                YAxis leftAxis = mLineChart.getAxisLeft();
                leftAxis.setAxisMinValue(mSamplesMin);
                leftAxis.setAxisMaxValue(mSamplesMax);
                mUpdateTimestamp = currentTimestamp;
            }
        }
    }

    private void notifDataChart() {
        // Guards against a chart that has not been created.
        if (mLineChart == null)
            return;

        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();
    }

    /**
     * Drives the graph from device broadcasts: a start notice rebuilds the sweep layout, sample
     * notices fill it, and a GATT set-up notice restarts sampling.
     */
    private final BroadcastReceiver mSamplesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("tv.lanvalix.unicableclient.device.CONT_SPECTRUM_STARTED_NOTIF".equals(action)) {
                int totalSamples = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", 0);
                if (totalSamples < 0)
                    return;
                mTotalSamples = totalSamples;
                mSamplesStep = getStep(mSpan);

                // Centres the window on mCenterFreq, then clamps it into the band. For example,
                // centre 1000 and span 200 give 900, which is raised to 950 with the default
                // bounds.
                mStartIFreq = mCenterFreq - (mSpan / 2);
                int lowerBound = 950;
                int upperBound = 2150;
                // Wideband LNBs use wider bounds, chosen by the local oscillator frequency derived
                // from the radio and centre frequencies.
                if (mIsUnivWideband) {
                    mLOF = mRadioFreq - mCenterFreq;
                    if (mLOF == 10410) {
                        lowerBound = 290;
                        upperBound = 2340;
                    } else {
                        lowerBound = 300;
                        upperBound = 2350;
                    }
                }

                if (mStartIFreq < lowerBound)
                    mStartIFreq = lowerBound;
                else if (mStartIFreq + mSpan > upperBound)
                    mStartIFreq = upperBound - mSpan;

                mEntries = new ArrayList<>(mTotalSamples);
                mLabels = new String[mTotalSamples];
                mFreqs = new float[mTotalSamples];
                // Must run after mStartIFreq, mSamplesStep and mTotalSamples are set, because it
                // derives the radio frequency span from them.
                if (!isFootprintUnavailable())
                    prepareTpsToMatch();
                for (int i = 0; i < mTotalSamples; i++) {
                    // Sample frequency in MHz; with step 2000, sample 3 lies 6 MHz above
                    // mStartIFreq.
                    int freqMHz = mStartIFreq + mSamplesStep * i / 1000;
                    mEntries.add(new Entry(0, i));
                    mLabels[i] = String.valueOf(freqMHz).concat(" MHz");

                    // Picks the sample within one step of the centre. With a 1 MHz step only an
                    // exact match qualifies; when several match, the last one wins.
                    if (Math.abs(freqMHz - mCenterFreq) < mSamplesStep / 1000)
                        mTpSample = i;
                }

                initDataSet();
                mLineChart.getXAxis().removeAllLimitLines();
                setTpLine(mTpSample);
                // Labels the right edge when clamping pushed the window against the band's upper
                // bound.
                if (mStartIFreq + mSpan >= upperBound) {
                    mEndingSample = mTotalSamples - 1;
                    setEndingLine(mEndingSample, mStartIFreq + mSpan);
                } else
                    mEndingSample = -1;
                notifDataChart();

                // A new sweep starts, so the counters and the throttled axis rescale begin fresh.
                mCurrentSamples = 0; // reset values
                mSamplesMax = 0;
                mUpdateTimestamp = 0;
            } else if ("tv.lanvalix.unicableclient.device.CONT_SPECTRUM_SAMPLES_NOTIF".equals(action)) {
                int err = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);

                if (err == 0) {
                    mSamplesOffset = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", 0);
                    // The samples are read from the shared device state rather than from the
                    // intent.
                    updateDataSet(DeviceCommunicationManager.getInstance().getOduInfo().getContSpectrumSamples());
                    notifDataChart();
                }

                // -94: lower power limit reached
                mListener.onContLowPowerNotif(err == -94);
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP".equals(action)) {
                // Sampling is restarted after a reconnect only when the fragment is showing.
                if (isResumed())
                    mListener.requestSamples(mCurrentPosition, mSpan, getStep(mSpan));
            }
        }
    };

    /**
     * Builds the filter used when registering mSamplesReceiver in onStart.
     */
    private static IntentFilter makeDeviceComIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.CONT_SPECTRUM_STARTED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.CONT_SPECTRUM_STEP_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.CONT_SPECTRUM_SAMPLES_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP");
        return intentFilter;
    }

    /**
     * Applies the shared white styling to a vertical limit line before adding it.
     */
    private static void addLimitLine(final AxisBase axis, float lineWidth, LimitLine limitLine) {
        limitLine.setLineWidth(lineWidth);
        limitLine.setLineColor(Color.WHITE);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        limitLine.setTextSize(10f);
        limitLine.setTextColor(Color.WHITE);
        axis.addLimitLine(limitLine);
    }

    /**
     * Draws a thick line at the transponder sample and highlights it, which makes GraphMarkerView
     * show mLabel there.
     */
    private void setTpLine(final int sample) {
        addLimitLine(mLineChart.getXAxis(), 3f, new LimitLine(sample, ""));
        mLineChart.highlightValue(sample, 0);
    }

    private void setEndingLine(final int sample, final int freqMHz) {
        addLimitLine(mLineChart.getXAxis(), 1f, new LimitLine(sample, String.format("%d MHz", freqMHz)));
    }

    /**
     * The footprint needs a universal-capable setup and a span of at least 200.
     */
    private boolean isFootprintUnavailable() {
        return !mIsUnivCapable || mSpan < 200;
    }

    // Prepare the TP lists of the satellites in view of the current location
    private void prepareTpsToMatch() {
        // Clean previous content
        mPowerValueIntMin = Integer.MAX_VALUE;
        mExpIndex = 0;
        mSpanSatTpList.clear();
        for (int i = mSatFootprintTexts.length; i > 0; i--)
            mSatFootprintTexts[i - 1].setText("");

        // With a radio frequency of 0 no local oscillator can be derived, so the list stays empty.
        if (mRadioFreq != 0) { // no LO frequency so no way to know
            mLOF = mRadioFreq - mCenterFreq;
            // Converts the sweep window to radio frequencies, so it can be compared with
            // transponder frequencies.
            int spanStart = mStartIFreq + mLOF;
            int spanEnd = (mSamplesStep * mTotalSamples / 1000) + spanStart;
            LocationRetrieval locationRetrieval = new LocationRetrieval();
            float locationLongitude = locationRetrieval.getLongitude();

            final ArrayList<SatParameters> satList = SatelliteTransponderConfig.getSatList();
            for (SatParameters item : satList) {
                float itemPos = item.getPosition();
                // Keeps satellites whose orbital position is within 60 degrees of longitude of the
                // device location.
                if (itemPos < locationLongitude - 60 || itemPos > locationLongitude + 60) {
                    continue;
                }

                ArrayList<TpParameters> tpList = item.getPresentedTpList();
                SatOnSpectrum satOnSpectrum = new SatOnSpectrum();
                for (int i = 0; i < tpList.size(); i++) {
                    TpParameters tp = tpList.get(i);
                    if (tp.getPolarType() == null || tp.getPol() == null)
                        continue;
                    // A transponder qualifies only when its polarisation type and polarisation
                    // match the sweep and its frequency lies inside the window. Its overlapped
                    // flag is cleared first.
                    if (tp.getPolarType().getValue() == mPolarType && tp.getPol().getValue() == mPolarization && tp.getFreq() >= spanStart && tp.getFreq() <= spanEnd) {
                        tp.overlapped = false;
                        satOnSpectrum.tpParameters.add(tp);
                    }
                }

                if (satOnSpectrum.tpParameters.isEmpty())
                    continue;

                // Marks a transponder as overlapped when it lies wholly inside another one. It is
                // also marked when another one at or above its frequency starts more than 5 below
                // its right edge. Marked ones are skipped as both sides of later comparisons.
                for (int i = 0; i < satOnSpectrum.tpParameters.size(); i++) {
                    TpParameters tp1 = satOnSpectrum.tpParameters.get(i);
                    if (tp1.overlapped)
                        continue;

                    int halfSpan1 = (int) (tp1.getSr() * (tp1.getDvbSys() == TpParameters.DvbSystem.DVB_S2 ? 1.2 : 1.35));
                    // Unlike doSatMatchCheck, the half width here is truncated rather than
                    // rounded.
                    halfSpan1 /= 2000;
                    int f1Left = tp1.getFreq() - halfSpan1, f1Right = tp1.getFreq() + halfSpan1;
                    for (int j = 0; j < satOnSpectrum.tpParameters.size(); j++) {
                        if (j == i)
                            continue;
                        TpParameters tp2 = satOnSpectrum.tpParameters.get(j);
                        if (tp2.overlapped)
                            continue;

                        int halfSpan2 = (int) (tp2.getSr() * (tp2.getDvbSys() == TpParameters.DvbSystem.DVB_S2 ? 1.2 : 1.35)) / 2000;
                        int f2Left = tp2.getFreq() - halfSpan2, f2Right = tp2.getFreq() + halfSpan2;

                        boolean intersectRight = tp2.getFreq() >= tp1.getFreq() && f1Right - f2Left > 5;

                        if ((f1Left >= f2Left && f1Right <= f2Right) || intersectRight) {
                            tp1.overlapped = true;
                            break;
                        }
                    }
                }
                satOnSpectrum.satName = item.getName();
                satOnSpectrum.aggrTPPower = 0;
                mSpanSatTpList.add(satOnSpectrum);
            }
        }
    }

    /**
     * Hides the footprint bar when no footprint can be computed and sets a 4 dp top margin on the
     * span bar. Otherwise the bar is shown.
     */
    private void updateFootprintView() {
        if (isFootprintUnavailable()) {
            mSatFootprintBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mSpanBar.getLayoutParams();
            float leftMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            lp.setMargins(lp.leftMargin, (int) leftMargin, lp.rightMargin, lp.bottomMargin);
            mSpanBar.setLayoutParams(lp);
        } else
            mSatFootprintBar.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a span in MHz to the per-sample step: 2050 gives 10000, 1200 gives 5000, 500 gives
     * 2000, and 200 gives 1000.
     */
    private int getStep(int span) {
        if (span >= 2000)
            return 10000;

        if (span >= 1200)
            return 5000;

        if (span >= 500)
            return 2000;

        return 1000;
    }

    /**
     * Only reads the last known location through the fragment's context. When no provider or last
     * location is available, the built-in default coordinates stay in place.
     */
    private class LocationRetrieval extends Activity
    {
        private float myLatitude = 49.6990f, myLongitude = 6.3889f;

        public LocationRetrieval()
        {
            final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            final Criteria criteria = new Criteria();
            // Passing false lets getBestProvider return a provider even if it is disabled.
            final String bestProvider = locationManager.getBestProvider(criteria, false);
            if (bestProvider == null || bestProvider.equals(""))
                return;
            Location location = locationManager.getLastKnownLocation(bestProvider);

            if (location != null) {
                myLatitude = (float) location.getLatitude();
                myLongitude = (float) location.getLongitude();
            }
        }

        public float getLatitude()
        {
            return myLatitude;
        }

        public float getLongitude()
        {
            return myLongitude;
        }
    }

    /**
     * Host callbacks for starting and cancelling the sweep, toggling the action bar and reporting
     * the low-power state.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The first argument receives mCurrentPosition.
         */
        void requestSamples(final int dvbsType, final int span, final int step);
        void cancelRequestSamples();
        void setHidingActionBar();
        void unsetHidingActionBar();
        void onContLowPowerNotif(final boolean isReached);
    }
}
