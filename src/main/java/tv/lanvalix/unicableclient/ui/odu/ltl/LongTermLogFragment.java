/*
 * Shows the long-term log read from the device by the LongTermLogContener singleton as a line
 * chart of temperature, channelizer, watchdog reboots and power-cycle reboots. The fragment
 * registers itself as the container's callback. A start event rebuilds the hourly and daily Log
 * buffers, data events copy new samples into the hourly Log, and the finish event redraws the
 * chart. When the hourly Log holds more than a week of samples, the samples are also folded into
 * daily buckets, and pinch-zooming switches the chart between the day and hour views. Display
 * options persist in SharedPreferences, and a long press opens a popup menu for fullscreen,
 * recentering and saving a JPEG.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.helper.ToggleFullscreenEventListener;

public class LongTermLogFragment extends Fragment implements OnChartGestureListener, OnChartValueSelectedListener, LongTermLogContener.LongTermLogContenerCallBack {

    /**
     * Request code for LtlDisplayActivity; onActivityResult only acts on this code when the result
     * is RESULT_OK.
     */
    private static final int REQUEST_DISPLAY_SETTINGS = 0;
    /**
     * Request code passed to PermissionsManager; onRequestPermissionsResult matches it to retry
     * saveJpeg after the user grants the permission.
     */
    private static final int REQUEST_ALLOWED_SAVE_JPEG = 2;
    /**
     * Indeterminate spinner shown while waiting for the first data; setChartValues hides it as
     * soon as a Log is drawn.
     */
    private ProgressBar mProgressInf;
    /**
     * Read progress on a 0..1000 scale, the max set on mProgressBar; 0 and 1000 both mean "hide
     * the bar".
     */
    private float mProgress;
    private Log mLogInHours;
    private Log mLogInDays;

    /**
     * True while the chart shows mLogInDays. Every change is copied into mMarkerView.scaleInDays
     * and mLines.scaleInDays so the marker and the line data format x values the same way.
     */
    private boolean scaleInDays = false;
    /**
     * 24*7 = 168 hourly samples; with 169 or more, updateChart and onChartScale use the daily
     * view.
     */
    private int minNumOfSamplesForDualScale = 24*7; // samples count must be > than this number for use dual scale (days and hours)
    private LineChart mChart = null;
    private LtlDisplaySettings mDisplaySettings = new LtlDisplaySettings();

    private boolean fullScreen = false;
    /**
     * Set by fling, translate and scale gestures and cleared in onChartGestureEnd; while set, a
     * long click opens no popup menu.
     */
    private boolean mGestureInProgress = false;
    /**
     * Wall-clock seconds (millis / 1000) at which the last gesture ended, compared against in the
     * long-click handler.
     */
    private Long mGestureInProgressTimeStamp = 0L;

    private ToggleFullscreenEventListener mCallback = null;

    private LTLMarkerView mMarkerView = null;
    /**
     * Last result of PermissionsManager.requestPermissions, or true once the permission callback
     * reports a grant.
     */
    private boolean m_PermissionGranted = false;
    /**
     * Builds the chart's LineData from a Log and tracks the min/max values used for the two
     * y-axes.
     */
    private Line mLines = null;
    private ProgressBar mProgressBar = null;

    /**
     * Runs on the container's thread, so the progress value is read here but the bar is updated
     * through runOnUiThread.
     */
    @Override
    public void progressCallBack() {
        mProgress = LongTermLogContener.getInstance().getProgress();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress((int) mProgress);
                setProgressVisibility();
            }
        });
    }

    /**
     * Rebuilds both Log buffers from the new header (hours, reboots, temperatures) before any data
     * arrives, so dataCallBack writes into buffers sized for this read. It then resets the bar to
     * 0 of 1000 and shows the header summary as a long toast.
     */
    @Override
    public void startedCallBack() {
        initLog();
        mProgressBar.setMax((int) 1000);
        mProgress = 0f;
        mProgressBar.setProgress((int) mProgress);
        setProgressVisibility();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.hours) + " " + LongTermLogContener.getInstance().getHours() + "\n"
                                + getString(R.string.reboots) + " " + LongTermLogContener.getInstance().getReboots() + "\n"
                                + getString(R.string.temp_min) + " " + LongTermLogContener.getInstance().getMinTemp() + " °C" + "\n"
                                + getString(R.string.temp_max) + " " + LongTermLogContener.getInstance().getMaxTemp() + " °C",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sets the x-axis formatter first, so the unit suffix ("h" or "d") matches the data drawn
     * right after. A null Log leaves the old data and the spinner in place.
     */
    private void setChartValues(Log log, String unit, boolean isRestoring) {
        CustomXAxisValueFormatter format1 = new CustomXAxisValueFormatter(unit);
        XAxis top = mChart.getXAxis();
        top.setValueFormatter(format1);

        if (log != null) {
            mProgressInf.setVisibility(View.GONE);
            updateDisplay(mChart, log, isRestoring);
        }
    }

    /**
     * Folds the container's hourly samples into mLogInDays. Temperature and channelizer are
     * averaged over the day's samples, while reboot counts are summed per day. Min and max of each
     * series are kept per bucket.
     */
    private void recalculateSamplesToDays() {
        float temperature = 0;
        float channelizer = 0;
        float reboot = 0;
        float rebootPC = 0;

        //start min/max beyond any sample value
        float minTemperatureForCurrentDay = Float.MAX_VALUE;
        float maxTemperatureForCurrentDay = -Float.MAX_VALUE;
        float minRebootPCForCurrentDay = Float.MAX_VALUE;
        float maxRebootPCForCurrentDay = -Float.MAX_VALUE;
        float minRebootWDForCurrentDay = Float.MAX_VALUE;
        float maxRebootWDForCurrentDay = -Float.MAX_VALUE;
        float minChannelizerForCurrentDay = Float.MAX_VALUE;
        float maxChannelizerForCurrentDay = -Float.MAX_VALUE;

        int day = 0;

        // Cleared first, so a recalculation after more data arrives rebuilds every day from
        // scratch instead of adding to old totals.
        mLogInDays.clean();

        for (int i = 0; i < LongTermLogContener.getInstance().getSamplesCount(); i++){
            temperature += LongTermLogContener.getInstance().getTemperature(i);
            channelizer += LongTermLogContener.getInstance().getChannelizer(i);
            reboot += LongTermLogContener.getInstance().getRebootWatchDog(i);
            rebootPC += LongTermLogContener.getInstance().getRebootPowerCycle(i);

            if (minTemperatureForCurrentDay > LongTermLogContener.getInstance().getTemperature(i)) {
                minTemperatureForCurrentDay = LongTermLogContener.getInstance().getTemperature(i);
            }
            if (maxTemperatureForCurrentDay < LongTermLogContener.getInstance().getTemperature(i)) {
                maxTemperatureForCurrentDay = LongTermLogContener.getInstance().getTemperature(i);
            }
            if (minRebootPCForCurrentDay > LongTermLogContener.getInstance().getRebootPowerCycle(i)) {
                minRebootPCForCurrentDay = LongTermLogContener.getInstance().getRebootPowerCycle(i);
            }
            if (maxRebootPCForCurrentDay < LongTermLogContener.getInstance().getRebootPowerCycle(i)) {
                maxRebootPCForCurrentDay = LongTermLogContener.getInstance().getRebootPowerCycle(i);
            }
            if (minRebootWDForCurrentDay > LongTermLogContener.getInstance().getRebootWatchDog(i)) {
                minRebootWDForCurrentDay = LongTermLogContener.getInstance().getRebootWatchDog(i);
            }
            if (maxRebootWDForCurrentDay < LongTermLogContener.getInstance().getRebootWatchDog(i)) {
                maxRebootWDForCurrentDay = LongTermLogContener.getInstance().getRebootWatchDog(i);
            }
            if (minChannelizerForCurrentDay > LongTermLogContener.getInstance().getChannelizer(i)) {
                minChannelizerForCurrentDay = LongTermLogContener.getInstance().getChannelizer(i);
            }
            if (maxChannelizerForCurrentDay < LongTermLogContener.getInstance().getChannelizer(i)) {
                maxChannelizerForCurrentDay = LongTermLogContener.getInstance().getChannelizer(i);
            }

            // A bucket is written after every 24th sample and after the last sample.
            // For example, with 60 samples, days 0, 1 and 2 are written at i = 23, i = 47 and
            // i = 59, the last one averaged over its 12 samples.
            if ((i + 1) % 24 == 0 || i == LongTermLogContener.getInstance().getSamplesCount() - 1) {
                final float count = (i % 24) + 1;
                mLogInDays.setSample(day, temperature/count, channelizer/count, reboot, rebootPC);
                mLogInDays.setMaxMin(day,
                        maxTemperatureForCurrentDay, maxChannelizerForCurrentDay, maxRebootWDForCurrentDay, maxRebootPCForCurrentDay,
                        minTemperatureForCurrentDay, minChannelizerForCurrentDay, minRebootWDForCurrentDay, minRebootPCForCurrentDay);

                // Moves to the next daily slot. The accumulators are reset below so each day's
                // average and min/max cover only its own samples.
                day++;

                //zero averaged values
                temperature = 0;
                channelizer = 0;
                reboot = 0;
                rebootPC = 0;
                //start min/max beyond any sample value
                minTemperatureForCurrentDay = Float.MAX_VALUE;
                maxTemperatureForCurrentDay = -Float.MAX_VALUE;
                minRebootPCForCurrentDay = Float.MAX_VALUE;
                maxRebootPCForCurrentDay = -Float.MAX_VALUE;
                minRebootWDForCurrentDay = Float.MAX_VALUE;
                maxRebootWDForCurrentDay = -Float.MAX_VALUE;
                minChannelizerForCurrentDay = Float.MAX_VALUE;
                maxChannelizerForCurrentDay = -Float.MAX_VALUE;
            }
        }
    }

    /**
     * Called once per data chunk. Filled is read once before the loop, so only indices from Filled
     * up to samplesCount-1 are copied. They are written from the newest down, then the chart is
     * redrawn with the scale chosen by sample count.
     */
    @Override
    public void dataCallBack() {
        //add new one data from last
        int filled = mLogInHours.Filled;
        for (int i = LongTermLogContener.getInstance().getSamplesCount()-1; i >= filled; i--){
            mLogInHours.setSample(i,
                    LongTermLogContener.getInstance().getTemperature(i),
                    LongTermLogContener.getInstance().getChannelizer(i),
                    LongTermLogContener.getInstance().getRebootWatchDog(i),
                    LongTermLogContener.getInstance().getRebootPowerCycle(i));
        }
        updateChart(false);
    }

    /**
     * Chooses the view by sample count alone, rebuilding the daily buckets each time the daily
     * view is used. isRestoring is passed through to Line.getData.
     */
    private void updateChart(boolean isRestoring) {
        if (mLogInHours.Samples > minNumOfSamplesForDualScale) {
            scaleInDays = true;
            recalculateSamplesToDays();
            setChartValues(mLogInDays, "d", isRestoring);
        } else {
            scaleInDays = false;
            setChartValues(mLogInHours, "h", isRestoring);
        }
        mMarkerView.scaleInDays = scaleInDays;
        mLines.scaleInDays = scaleInDays;
    }

    /**
     * Waits 1000 ms before deciding, so a bar at 0 or 1000 is hidden and any value in between
     * shows the bar and hides the spinner. The Handler is bound to the looper of the thread that
     * calls this method.
     */
    private void setProgressVisibility(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgress == 0 || mProgress >= 1000) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    mProgressInf.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }, 1000);
    }

    /**
     * Error 0 marks the bar complete, redraws with the final data and resets zoom with fitScreen
     * on the UI thread. Any other code only shows an error toast and leaves the chart as it was.
     */
    @Override
    public void finishedCallBack(int error) {
        if (error == 0) {
            mProgress = 1000f;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setProgress((int) mProgress);
                    setProgressVisibility();
                    updateChart(false);
                    mChart.fitScreen();
                }
            });
        } else {
            // Inform of the error.
            Toast.makeText(getContext().getApplicationContext(), getActivity().getString(R.string.an_error_has_occurred), Toast.LENGTH_LONG).show();
        }
    }

    public static LongTermLogFragment newInstance() {
        return new LongTermLogFragment();
    }

    /**
     * Uses reflection to reach the PopupMenu's private "mPopup" helper and call its
     * setForceShowIcon(true), so menu items show their icons. Any failure (missing field or
     * method, access denied) is printed and ignored, and the menu then shows without icons.
     */
    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sizes the buffers from the header hour count. For example, 250 hours gives an hourly Log of
     * min(250, 100) = 100 samples and a daily Log of 250 / 24 = 10 days. Both caps are 100.
     */
    private void initLog(){
        final int hours = LongTermLogContener.getInstance().getHours();
        final int MAX_HOURS_SUPPORTED = 100;    // just limit samples count

        // hours
        {
            final int samples = hours > MAX_HOURS_SUPPORTED ? MAX_HOURS_SUPPORTED : hours;
            mLogInHours = new Log(samples);
            mLogInHours.setStatus(LongTermLogContener.getInstance().getHours(), LongTermLogContener.getInstance().getReboots(),
                    LongTermLogContener.getInstance().getMinTemp(), LongTermLogContener.getInstance().getMaxTemp());
        }

        // days
        {
            int days = hours / 24;
            days = days > MAX_HOURS_SUPPORTED ? MAX_HOURS_SUPPORTED : days;
            mLogInDays = new Log(days);
            mLogInDays.setStatus(LongTermLogContener.getInstance().getHours(), LongTermLogContener.getInstance().getReboots(),
                    LongTermLogContener.getInstance().getMinTemp(), LongTermLogContener.getInstance().getMaxTemp());
        }

        // The marker view reads its tooltip values from the daily Log. This must be re-set on
        // every initLog because a new Log object is created each time.
        mMarkerView.setLog(mLogInDays);
    }

    /**
     * Does nothing if the chart or the Log is null. When Line.getData returns null, the chart
     * keeps its previous data but the values and axis ranges are still refreshed.
     */
    private void updateDisplay(LineChart chart, Log log, boolean isRestoring) {
        if (chart != null && log != null) {
            LineData data = mLines.getData(log, isRestoring, getContext().getResources().getConfiguration().locale.getLanguage());

            if (data != null) {
                mChart.setData(data);
            }
            mLines.updateValue(log, mChart);

            YAxis leftAxis = chart.getAxisLeft();
            // Each axis is padded by 1 on both sides. For example, a left series spanning 20..45
            // gets an axis from 19 to 46, so the extreme points are not drawn on the frame.
            leftAxis.setAxisMinValue(mLines.getMinLeft() - 1);
            leftAxis.setAxisMaxValue(mLines.getMaxLeft() + 1);

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setAxisMinValue(mLines.getMinRight() - 1);
            rightAxis.setAxisMaxValue(mLines.getMaxRight() + 1);

            chart.getXAxis().removeAllLimitLines();
            // notifyDataSetChanged makes the chart recompute its bounds after setData or the value
            // update, and invalidate schedules the redraw.
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    private static void addLimitLine(AxisBase axis, float line, LimitLine limitLine) {
        limitLine.setLineWidth(line);
        limitLine.setLineColor(0xFFFFFFFF);
        limitLine.setTextColor(0xFFFFFFFF);
        limitLine.enableDashedLine(10f, 10f, 0f);
        limitLine.setTextSize(10f);
        axis.addLimitLine(limitLine);
    }

    /**
     * Writes every option to the private "DisplaySettings" preferences. commit() blocks until the
     * write finishes, so the values are on disk before the toast in onActivityResult.
     */
    private void saveSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences("DisplaySettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("ltldrawFilled", mDisplaySettings.drawFilled);
        ed.putBoolean("ltldrawCircles", mDisplaySettings.drawCircles);
        ed.putBoolean("ltldrawValues", mDisplaySettings.drawValues);
        ed.putBoolean("ltldrawMarkerView", mDisplaySettings.drawMarkerView);
        ed.putBoolean("Channelizer", mDisplaySettings.Channelizer);
        ed.putBoolean("Temperature", mDisplaySettings.Temperature);
        ed.putBoolean("Reboot", mDisplaySettings.Reboot);
        ed.putFloat("ltllineWidth", mDisplaySettings.lineWidth);
        ed.commit();
    }

    /**
     * Defaults apply when a key is missing: the three series on, decorations off, line width 2. If
     * a key holds a value of another type, the ClassCastException is printed, and the fields read
     * before it keep their new values while the rest keep their old ones.
     */
    private void loadSettings(){
        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("DisplaySettings", Context.MODE_PRIVATE);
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
     * The current time in millis makes each file name unique per save. JPEG quality 100 means no
     * extra compression. The user sees a toast for both success and failure.
     */
    private void saveJpeg() {
        String timeStamp = Long.toString(System.currentTimeMillis());
        boolean isSaved = mChart.saveToGallery("chart_" + timeStamp, "", null, Bitmap.CompressFormat.JPEG, 100);
        if (isSaved) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The cast throws ClassCastException if the hosting activity does not implement
     * ToggleFullscreenEventListener.
     */
    public void registerToggleFullscreenCallback(Activity activity) {
        mCallback = (ToggleFullscreenEventListener)activity;
    }

    /**
     * The local flag flips only when a callback exists, so it stays in step with the activity's
     * state and onPause can undo fullscreen.
     */
    private  void toggleFullscreen() {
        if (mCallback != null) {
            mCallback.toggleFullscreen();
            fullScreen = !fullScreen;
        }
    }

    private static IntentFilter makeDeviceComIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.LTL_DATA_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.LTL_STARTED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.LTL_PROGRESS_NOTIF");
        return intentFilter;
    }

    /**
     * Reads the keys written in onSaveInstanceState. Logs come back as Parcelables, and a missing
     * scaleInDays defaults to the hourly view.
     */
    void restoreSavedInstanceState(Bundle savedInstanceState) {
        mLogInHours = savedInstanceState.getParcelable("LogInHours");
        mLogInDays = savedInstanceState.getParcelable("LogInDays");
        scaleInDays = savedInstanceState.getBoolean("scaleInDays", false);
    }

    /**
     * Stops any read in progress and drops the callback, so the container does not call back into
     * a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        LongTermLogContener.getInstance().cancel();
        LongTermLogContener.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * setRetainInstance keeps this object, and with it mLines, across configuration changes.
     * Registration here covers a fresh start; onResume registers again in every case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            restoreSavedInstanceState(savedInstanceState);
        } else {
            LongTermLogContener.getInstance().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        LongTermLogContener.getInstance().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LongTermLogContener.getInstance().unregister(this);
    }

    /**
     * Leaves fullscreen before the fragment goes away, then unregisters. Container events arriving
     * while paused are therefore not applied to this fragment's views.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (fullScreen)
            toggleFullscreen();

        LongTermLogContener.getInstance().unregister(this);
    }

    /**
     * Builds and configures the chart. On a fresh start it shows the spinner and starts a read. On
     * recreation it restores zoom and redraws from the restored Logs without reading again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_long_term_log, container, false);
        mChart = (LineChart) view.findViewById(R.id.fltl_chart);

        if(savedInstanceState != null){
            mLines = savedInstanceState.getParcelable("Line");
        }

        // mLines is kept when the instance is retained, so a new Line is only built when none
        // exists yet.
        if(mLines == null){
            mLines = new Line(getContext());
        }

        if (mChart != null) {
            mChart.setExtraOffsets(10, 10, 10, 10);
            mChart.setNoDataText(getString(R.string.ltlf_empty_chart));
            // The right axis is enabled because Line plots series against both axes, and
            // updateDisplay sets its range separately.
            mChart.getAxisRight().setEnabled(true);
            mChart.getAxisRight().setTextColor(0xFF8CEAFF);

            CustomYAxisValueFormatter customYAxisFormattter = new CustomYAxisValueFormatter();
            YAxis left = mChart.getAxisLeft();
            left.setValueFormatter(customYAxisFormattter);

            left.setTextColor(Color.RED);

            CustomXAxisValueFormatter xAxisFormat = new CustomXAxisValueFormatter("h");
            XAxis xAxis = mChart.getXAxis();
            xAxis.setValueFormatter(xAxisFormat);

            // enable touch gestures
            mChart.setHighlightPerTapEnabled(true);
            // Highlighting on drag is off so dragging only pans; a tap still selects a point for
            // the marker.
            mChart.setHighlightPerDragEnabled(false);

            mChart.setOnChartValueSelectedListener(this);
            mChart.setOnChartGestureListener(this);
            mChart.setDescription("");

            mMarkerView = new LTLMarkerView(getActivity(), R.layout.marker);
            mChart.setMarkerView(mMarkerView);
            mChart.getMarkerView().setEnabled(true);
            mChart.setNoDataTextDescription("");
            mChart.setLongClickable(true);
            mChart.setDrawGridBackground(false);
            // Double-tap zoom is off, so zoom changes come only from pinching, which onChartScale
            // relies on to switch between the day and hour views.
            mChart.setDoubleTapToZoomEnabled(false);
            // enable scaling and dragging
            mChart.setTouchEnabled(true);
            mChart.setDragEnabled(true);
            mChart.setScaleEnabled(true);
            mChart.setLongClickable(true);
            mChart.setBackgroundColor(LongTermLogColors.mBackgroundColor);
            mChart.setBorderColor(0xFFFFFFFF);
            mChart.setGridBackgroundColor(LongTermLogColors.mBackgroundColor);
            mChart.setDescriptionColor(0xFFFFFFFF);
            mChart.getXAxis().setTextColor(0xFFFFFFFF);
            mChart.getAxisLeft().setTextColor(0xFFFFFFFF);
            mChart.getAxisRight().setTextColor(0xFFFFFFFF);
            mChart.getLegend().setTextColor(0xFFFFFFFF);
            mChart.getPaint(7).setColor(0xFFFFFFFF);

            setGridLines();

            // A long press during or right after a pan or zoom should not open the menu. ts is the
            // number of whole seconds since the last gesture ended. For example, a gesture ending
            // at second 1000 and a press at second 1000 gives ts = 0, so no menu opens.
            mChart.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Long ts = System.currentTimeMillis() / 1000;
                    ts -= mGestureInProgressTimeStamp;
                    if ((!mGestureInProgress) && (ts > 0))
                    {
                        // The popup anchors to the marker view when one exists, so it appears near
                        // the selected point; otherwise it anchors to the chart.
                        PopupMenu popup = new PopupMenu(getActivity(), (mMarkerView == null)? mChart : mMarkerView);
                        popup.getMenuInflater().inflate(R.menu.chart_menu, popup.getMenu());
                        setForceShowIcon(popup);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.cm_button_fullscreen:
                                        toggleFullscreen();
                                        break;
                                    case R.id.cm_button_center:
                                        // Recentering switches back to the daily view when there
                                        // are enough samples, with the same threshold as
                                        // updateChart, then resets all zoom.
                                        if (mLogInHours.Samples > minNumOfSamplesForDualScale)
                                        {
                                            scaleInDays = true;
                                            mMarkerView.scaleInDays = scaleInDays;
                                            mLines.scaleInDays = scaleInDays;
                                            setChartValues(mLogInDays, "d", false);
                                        }
                                        mChart.fitScreen();
                                        break;
                                    case R.id.cm_button_save_jpeg:
                                        // requestPermissions returns true only if the permission
                                        // is already granted. Otherwise the save happens later in
                                        // onRequestPermissionsResult.
                                        m_PermissionGranted = PermissionsManager.requestPermissions(getActivity(), REQUEST_ALLOWED_SAVE_JPEG);
                                        if (m_PermissionGranted)
                                        {
                                            saveJpeg();
                                        }
                                        break;
                                }
                                return true;
                            }
                        });
                        popup.show();
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
        }

        // Mirrors the restored scale into the line and marker helpers before redrawing. Zoom
        // factors and center default to 1 when missing.
        if (savedInstanceState != null){
            mLines.scaleInDays = scaleInDays;
            if (mChart != null) {
                mMarkerView.scaleInDays = scaleInDays;
                mChart.zoom(savedInstanceState.getFloat("ScaleX", 1f), savedInstanceState.getFloat("ScaleY", 1f),
                        savedInstanceState.getFloat("ScaleCenterX", 1f), savedInstanceState.getFloat("ScaleCenterY", 1f));
            }
        }

        mProgressBar = (ProgressBar) view.findViewById(R.id.ltl_progres_bar);
        mProgressBar.setVisibility(View.GONE);
        mProgressInf = (ProgressBar) view.findViewById(R.id.fltl_inf_progress);
        // Settings load before the marker's visibility is set from them and before updateChart
        // draws with them.
        loadSettings();
        registerToggleFullscreenCallback(getActivity());

        if (mMarkerView != null) {
            mMarkerView.mShowing = mDisplaySettings.showMarkerView();
        }

        // Recreation hides both progress bars and redraws from the restored Logs. A fresh start
        // builds empty Logs and starts a read, unless one is already running.
        if (savedInstanceState != null) {
            mProgressBar.setVisibility(View.GONE);
            mProgressInf.setVisibility(View.GONE);
            updateChart(true);
        }
        else
        {
            initLog();
            mProgressInf.setVisibility(View.VISIBLE);
            if (!LongTermLogContener.getInstance().inProgress)
                LongTermLogContener.getInstance().get(true);
        }


        getActivity().setTitle(R.string.odu_diagnostic_ltl);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chart_ctrl, menu);
    }

    /**
     * "Read" clears the hourly data and calls get(true). "Refresh" cancels any read, clears the
     * chart and calls get(false). When no read is in progress, the container is also cancelled and
     * cleaned first. Both reset the bar to 0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.cc_button_display:
                // Reloaded so the settings screen starts from the stored values, not from edits
                // that were never saved.
                loadSettings();
                Intent displayIntent = new Intent(getActivity(), LtlDisplayActivity.class);
                displayIntent.putExtra("LtlDisplaySettings", mDisplaySettings);
                startActivityForResult(displayIntent, REQUEST_DISPLAY_SETTINGS);
                return true;
            case R.id.cc_button_read:
                if (mLogInHours != null)
                    mLogInHours.clean();
                updateChart(false);
                if (!LongTermLogContener.getInstance().inProgress)
                    LongTermLogContener.getInstance().get(true);
                mProgress = 0f;
                mProgressBar.setProgress((int) mProgress);
                setProgressVisibility();
                return true;
            case R.id.cc_button_refresh:
                LongTermLogContener.getInstance().cancel();
                mProgressInf.setVisibility(View.VISIBLE);
                if (mLogInHours != null)
                    mLogInHours.clean();
                updateDisplay(mChart, mLogInHours, false);
                if (!LongTermLogContener.getInstance().inProgress){
                    LongTermLogContener.getInstance().cancel();
                    LongTermLogContener.getInstance().clean();
                }
                LongTermLogContener.getInstance().get(false);
                mProgress = 0f;
                mProgressBar.setProgress((int) mProgress);
                setProgressVisibility();
                return true;
            default:
        }
        return false;
    }

    /**
     * Results other than RESULT_OK are ignored. The settings come back under the same extra key,
     * are applied to the marker, saved, then the chart and grid lines are redrawn.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == REQUEST_DISPLAY_SETTINGS) {
            // for chart settings
            Bundle bundle = data.getExtras();
            mDisplaySettings = (LtlDisplaySettings)bundle.getSerializable("LtlDisplaySettings");
            mMarkerView.mShowing = mDisplaySettings.showMarkerView();
            saveSettings();
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.saved_successfully), Toast.LENGTH_SHORT).show();
            updateChart(false);
            setGridLines();
        }
    }

    /**
     * Saves both Logs, the current view and the viewport zoom and center so onCreateView can
     * restore the same picture. This requires mChart to be non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("LogInHours", mLogInHours);
        outState.putParcelable("LogInDays", mLogInDays);
        outState.putBoolean("scaleInDays", scaleInDays);
        outState.putFloat("ScaleX", mChart.getViewPortHandler().getScaleX());
        outState.putFloat("ScaleY", mChart.getViewPortHandler().getScaleY());
        outState.putFloat("ScaleCenterX", mChart.getCenterOfView().x);
        outState.putFloat("ScaleCenterY", mChart.getCenterOfView().y);
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        android.util.Log.i("mChart", "onChartGestureStart");
    }

    /**
     * Records the end time only if a fling, translate or scale set the flag, so plain taps do not
     * delay the long-press menu.
     */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        android.util.Log.i("mChart", "onChartGestureEnd");
        if (mGestureInProgress)
        {
            mGestureInProgressTimeStamp = System.currentTimeMillis() / 1000;
            mGestureInProgress = false;
        }
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        android.util.Log.i("mChart", "onChartLongPressed");
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        android.util.Log.i("mChart", "onChartDoubleTapped");
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        android.util.Log.i("mChart", "onChartSingleTapped");
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        android.util.Log.i("mChart", "onChartFling");
        mGestureInProgress = true;
    }

    /**
     * With more than 168 hourly samples, the x zoom factor picks the view: above 10 shows hours,
     * at or below 10 shows days. Each switch happens once per crossing, because scaleInDays is
     * checked first. The view is then recentered on the same moment. For example, a days view with
     * visible indices 4..10 has its middle at 7, which becomes hour index 7 * 24 = 168. An hours
     * view spanning 100..200 has its middle at 150, which becomes day 150 / 24 = 6.25.
     */
    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
        android.util.Log.i("mChart", "onChartScale scale x: " + scaleX + " scale y: " + scaleY + " scaleInDays " + scaleInDays);
        mGestureInProgress = true;

        if (mLogInHours.Samples > minNumOfSamplesForDualScale) {
            if (mChart.getViewPortHandler().getScaleX() > 10) {
                if (scaleInDays) {
                    scaleInDays = false;
                    mLines.scaleInDays = scaleInDays;
                    mMarkerView.scaleInDays = scaleInDays;

                    float xVisibleIndex = getMidVisibleXIndex();
                    setChartValues(mLogInHours, "h", false);
                    mChart.centerViewTo(xVisibleIndex * 24f, 1f, YAxis.AxisDependency.LEFT);
                }
            } else {
                if (!scaleInDays) {
                    scaleInDays = true;
                    mLines.scaleInDays = scaleInDays;
                    mMarkerView.scaleInDays = scaleInDays;

                    float xVisibleIndex = getMidVisibleXIndex();
                    setChartValues(mLogInDays, "d", false);
                    mChart.centerViewTo(xVisibleIndex / 24f, 1f, YAxis.AxisDependency.LEFT);
                }
            }
        }
        android.util.Log.i("mChart", "onChartScale scaleInDays " + scaleInDays);
    }
    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        android.util.Log.i("mChart", "onChartTranslate");
        mGestureInProgress = true;
    }

    /**
     * Only logs the selection; the marker view handles the display of the picked value.
     */
    @Override
    public void onValueSelected(Entry entry, int dataSetIndex, Highlight highlight) {
        if (entry == null)
            return;

        android.util.Log.i("VAL SELECTED",
                "Value: " + entry.getVal() + ", xIndex: " + entry.getXIndex()
                        + ", DataSet index: " + highlight.getDataSetIndex());
    }

    @Override
    public void onNothingSelected() {
        android.util.Log.i("mChart", "nothing selected");
    }


    /**
     * Only the first grant result is checked. On a grant, the save that was postponed from the
     * popup menu runs now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ALLOWED_SAVE_JPEG:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    m_PermissionGranted = true;
                    saveJpeg();
                }
        }
    }

    /**
     * The midpoint of the visible x index range. For example, visible indices 4..10 give 4 + 6 / 2
     * = 7.
     */
    private float getMidVisibleXIndex(){
        return mChart.getLowestVisibleXIndex() + ((mChart.getHighestVisibleXIndex() - mChart.getLowestVisibleXIndex()) / 2);
    }


    /**
     * Applies one setting to the x-axis and both y-axes together, so the grid is either fully
     * shown or fully hidden.
     */
    void setGridLines()
    {
        if (!mDisplaySettings.showGridLines())
        {
            mChart.getXAxis().setDrawGridLines(false);
            mChart.getAxisLeft().setDrawGridLines(false);
            mChart.getAxisRight().setDrawGridLines(false);
        }
        else
        {
            mChart.getXAxis().setDrawGridLines(true);
            mChart.getAxisLeft().setDrawGridLines(true);
            mChart.getAxisRight().setDrawGridLines(true);
        }
    }
}
