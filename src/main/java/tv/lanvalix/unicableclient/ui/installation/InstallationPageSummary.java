/*
 * Shows the summary page of an installation report, then builds the report files and e-mails them.
 * The ARG_IRI argument picks one of two modes. For a report still being built, the page shows
 * location, equipment, the selected Wi-Fi network and per-transponder signal values, and sets up
 * three charts. For a stored report, it shows the same data plus a photo gallery and can resend
 * files already on disk. All report data comes from the shared InstallationReport singleton.
 * Sending first polls in a background countdown for ODU data, then on the main thread draws the
 * charts to JPEG files, generates the report files and opens an e-mail chooser; when the chooser
 * returns, temporary files are deleted and, in installation mode, a new report is started.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnDrawListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.IReportDataListener;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.InstallerData;
import tv.lanvalix.unicableclient.installation.report.LocationData;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.installation.report.Report;
import tv.lanvalix.unicableclient.installation.report.WifiNetwork;
import tv.lanvalix.unicableclient.installation.report.multichoice.McInstallerData;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.installation.adapter.ImageAdapter;
import tv.lanvalix.unicableclient.ui.installation.adapter.TpListTpWrapper;
import tv.lanvalix.unicableclient.ui.installation.adapter.WiFiNetworkAdapter;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentItem;
import tv.lanvalix.unicableclient.ui.installation.location.Installation_page_location;
import tv.lanvalix.unicableclient.ui.installation.view.TransponderListLayout;
import tv.lanvalix.unicableclient.ui.odu.ltl.CustomXAxisValueFormatter;
import tv.lanvalix.unicableclient.ui.odu.ltl.Line;
import tv.lanvalix.unicableclient.ui.odu.ltl.Log;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermLogContener;
import tv.lanvalix.unicableclient.ui.odu.spectrum.Capture;
import tv.lanvalix.unicableclient.ui.settings.Reporting;

/**
 * Fragment that shows report data and also implements IReportDataListener, through which it
 * receives Wi-Fi list and ODU status changes.
 */
public class InstallationPageSummary extends Fragment implements AdapterView.OnItemClickListener, IReportDataListener {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private final static String ARG_PAGE = "page";
    /**
     * Argument key for the mode flag: true means the report being built, false means a stored
     * report opened from history.
     */
    private static final String ARG_IRI = "InstAndRepInstance";
    private static final String TAG = InstallationPageSummary.class.getSimpleName();
    /**
     * The %s is filled with the lower-cased name of each spectrum capture's quarter, giving one
     * JPEG per capture.
     */
    private static final String SPECTRUM_CHART_FILENAME = "spectrum_chart_%s.jpg";
    private static final String LTL_CHART_FILENAME = "usage_information_chart.jpg";

    private TextView mGpsCoordinatesText;
    private TextView mLocationNameText;
    private TextView mLocationStreetText;
    private TextView mLocationCityText;
    private TextView mJobIdText;
    private TableRow mJobIdRow;
    /**
     * These three are read from the current report once, when the fragment object is constructed,
     * not at each use.
     */
    private final LocationData mLocationValues = InstallationReport.getInstance().getReport().getLocationData();
    private final List<EquipmentItem> mEquipmentList = InstallationReport.getInstance().getReport().getEquipList();
    private final List<String> mImagesList = InstallationReport.getInstance().getReport().getPhotosList();
    private ListView mEquipmentListView;
    private ListView mWifiNetworkListView;
    private ArrayAdapter<EquipmentItem> mEquipmentAdapter;
    /**
     * Set by readSettings; stays null if the stored scan mode matches none of the three enum
     * values.
     */
    private Reporting.WiFiScanningMode mWifiMode;
    private OnFragmentInteractionListener mListener;
    private Context mContext;
    /**
     * Long-term-log chart helper and the log it draws. mLines is created in initLineChart and
     * mLogInDays in initLog just before sending.
     */
    private Line mLines;
    private Log mLogInDays;
    /**
     * Scaled-down photo bitmaps for the history gallery, filled once in onCreate; it can hold
     * fewer items than the photo list when a decode fails.
     */
    private List<Bitmap> mImages;
    private ImageAdapter mImageAdapter;
    private GridView mPhotoGallery;
    private boolean mInstAndRepInstance;
    private boolean mIncludeOduStatus;
    /**
     * updateTpValues reads the measurement at [mSeriesIndex][mMeasurmentsIndex]: the transponder
     * picker sets mSeriesIndex and the measurements spinner sets mMeasurmentsIndex.
     */
    private int mMeasurmentsIndex;
    private int mSeriesIndex;
    private boolean mIsAdvancedSelected;
    private boolean mIsTransposedSelected;
    private TransponderListLayout mTpListLayout;
    private ArrayAdapter<String> mMeasurmentsSpinnerAdapter;
    List<String> mMeasurmentsList = new ArrayList<>();
    private Spinner mMeasurmentsSpinner;
    private Button sendBtn;
    private BarChart mBarChart;
    private LineChart mLineChart;
    private LineChart mSpectrumChart;
    private PrefsManager mPrefsManager;
    /**
     * Language code used for chart labels, e-mail texts and report generation; readSettings falls
     * back to the device locale when none is stored.
     */
    String mSelectedLanguage;
    /**
     * When true, renderMeasurmentsTrends skips the per-series trend charts and renders only the
     * averages chart.
     */
    boolean mShowMeasuresAsTable;
    private tv.lanvalix.unicableclient.ui.odu.spectrum.Line mSpectrumLine;
    private SwitchCompat usageStatusSwitch;
    private WiFiNetworkAdapter mWifiListAdapter;
    private LinearLayout m_wifi_title;
    /**
     * Labels shown in the transponder picker; its length bounds the picker's maximum value.
     */
    private String[] mTpNames;
    private ArrayList<WifiNetwork> mWifiNetworkList = new ArrayList<WifiNetwork>();
    private ProgressDialog mProgress;
    /**
     * Handle of the periodic task in submitReport that waits for ODU data. mCountdownStarted tells
     * the task and the dismiss listener whether that wait is still live.
     */
    private ScheduledFuture<?> countdown;
    private ResourceHelper mResHelper;
    private boolean mCountdownStarted = false;
    boolean mNetworkPerm;

    /**
     * Static, so shared by all instances. It is replaced with the report's cleanup list just
     * before the chooser opens, and its files are deleted by doCleanup when the chooser returns.
     */
    private static List<String> mFilesToCleanup = new ArrayList<>();
    /**
     * Request code that onActivityResult matches against the e-mail chooser's return.
     */
    private static final int REQUEST_SEND_EMAIL_FUNCTION = 0;

    public InstallationPageSummary() {
        // Required empty public constructor
    }

    /**
     * Copies report settings from PrefsManager into fields. mPrefsManager must already be set;
     * onCreate does this just before calling here.
     */
    private void readSettings() {
        PrefsManager.ReportSettings settings = mPrefsManager.getReportSettings();

        // The stored int is compared with each enum value in turn, so an unknown value leaves
        // mWifiMode unchanged.
        int wifiScanMode = settings.getWifiScanMode();
        if (wifiScanMode == Reporting.WiFiScanningMode.NONE.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.NONE;
        } else if (wifiScanMode == Reporting.WiFiScanningMode.ALL.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.ALL;
        } else if (wifiScanMode == Reporting.WiFiScanningMode.ONE.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.ONE;
        }
        mSelectedLanguage = settings.getSelectedLanguage();
        // With no stored language, the device locale's language code is used, so later localized
        // lookups always have a language.
        if(mSelectedLanguage == null) {
            mSelectedLanguage = getContext().getResources().getConfiguration().locale.getLanguage();
        }
        mShowMeasuresAsTable = settings.getShowMeasuresAsTable();
    }

    /**
     * Puts the page number and mode flag in the arguments bundle, so both survive when the
     * framework recreates the fragment.
     */
    public static InstallationPageSummary newInstance(int page, boolean instAndRepInstance) {
        InstallationPageSummary fragment = new InstallationPageSummary();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putBoolean(ARG_IRI, instAndRepInstance);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Decodes one photo into a small bitmap and appends it to mImages for the gallery.
     */
    private void addImage(String path) {
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // This first pass reads only the image bounds and allocates no pixels.
            bmOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, bmOptions);
            int width = bmOptions.outWidth;
            int height = bmOptions.outHeight;

            bmOptions.inJustDecodeBounds = false;
            // The second pass decodes a subsampled bitmap, which cuts the memory each gallery
            // thumbnail takes.
            bmOptions.inSampleSize = 10;

            Bitmap bmp = BitmapFactory.decodeFile(path, bmOptions);
            mImages.add(bmp);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (java.lang.OutOfMemoryError oom){
            oom.printStackTrace();
        }


    }

    /**
     * Writes the chart's current bitmap as a JPEG at quality 80 to path. Returns false on any
     * exception, and callers then skip recording the file. Try-with-resources closes the stream
     * even on failure.
     */
    private boolean saveJpeg(Chart chart, String path) {
        boolean result = true;
        try (FileOutputStream os = new FileOutputStream(path)) {
            chart.getChartBitmap().compress(Bitmap.CompressFormat.JPEG, 80, os);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Replaces the long-term-log chart's X-axis formatter so labels use the given unit: "h" for
     * hourly samples, "d" for days and "" for measurement trends.
     */
    private void setLtlChartUnit(String unit)
    {
        mLineChart.getXAxis().setValueFormatter(new CustomXAxisValueFormatter(unit));
    }

    /**
     * Copies every sample from the LongTermLogContener singleton into mLogInDays one-to-one, as
     * hourly points, after clearing the log and turning off day scaling. mLogInDays must exist, so
     * initLog runs first.
     */
    private void importSamples() {
        mLines.scaleInDays = false;
        mLogInDays.clean();
        for (int i = 0; i < LongTermLogContener.getInstance().getSamplesCount(); i++) {
            mLogInDays.setSample(i, LongTermLogContener.getInstance().getTemperature(i),
                                 LongTermLogContener.getInstance().getChannelizer(i),
                                 LongTermLogContener.getInstance().getRebootWatchDog(i),
                                 LongTermLogContener.getInstance().getRebootPowerCycle(i));
        }
        setLtlChartUnit("h");
    }

    /**
     * Folds the container's samples into per-day points in mLogInDays, each with a value and a
     * max/min range, and switches mLines and the X axis to days.
     */
    private void recalculateSamplesToDays() {
        mLines.scaleInDays = true;
        mLogInDays.clean();
        float avgTemp = 0, avgChannel = 0;
        float avgRebootsWatchdog = 0;
        float avgRebootsPowerCycle = 0;
        // Max trackers start at the lowest float and min trackers at the highest, so the first
        // sample of each day replaces both.
        float maxTemp = -Float.MAX_VALUE,   maxChannel = -Float.MAX_VALUE;
        float maxRebootsWatchdog = -Float.MAX_VALUE;
        float maxRebootsPowerCycle = -Float.MAX_VALUE;
        float minTemp = Float.MAX_VALUE,   minChannel = Float.MAX_VALUE;
        float minRebootsWatchdog = Float.MAX_VALUE;
        float minRebootsPowerCycle = Float.MAX_VALUE;
        int day = 0;

        /* Aggregate hourly samples into days */
        for (int i = 0; i < LongTermLogContener.getInstance().getSamplesCount(); i++) {
            avgTemp += LongTermLogContener.getInstance().getTemperature(i);
            avgChannel += LongTermLogContener.getInstance().getChannelizer(i);
            avgRebootsWatchdog += LongTermLogContener.getInstance().getRebootWatchDog(i);
            avgRebootsPowerCycle += LongTermLogContener.getInstance().getRebootPowerCycle(i);
            if (minTemp > LongTermLogContener.getInstance().getTemperature(i)) {
                minTemp = LongTermLogContener.getInstance().getTemperature(i);
            }
            if (maxTemp < LongTermLogContener.getInstance().getTemperature(i)) {
                maxTemp = LongTermLogContener.getInstance().getTemperature(i);
            }
            if (minRebootsPowerCycle > LongTermLogContener.getInstance().getRebootPowerCycle(i)) {
                minRebootsPowerCycle = LongTermLogContener.getInstance().getRebootPowerCycle(i);
            }
            if (maxRebootsPowerCycle < LongTermLogContener.getInstance().getRebootPowerCycle(i)) {
                maxRebootsPowerCycle = LongTermLogContener.getInstance().getRebootPowerCycle(i);
            }
            if (minRebootsWatchdog > LongTermLogContener.getInstance().getRebootWatchDog(i)) {
                minRebootsWatchdog = LongTermLogContener.getInstance().getRebootWatchDog(i);
            }
            if (maxRebootsWatchdog < LongTermLogContener.getInstance().getRebootWatchDog(i)) {
                maxRebootsWatchdog = LongTermLogContener.getInstance().getRebootWatchDog(i);
            }

            if (minChannel > LongTermLogContener.getInstance().getChannelizer(i)) {
                minChannel = LongTermLogContener.getInstance().getChannelizer(i);
            }
            if (maxChannel < LongTermLogContener.getInstance().getChannelizer(i)) {
                maxChannel = LongTermLogContener.getInstance().getChannelizer(i);
            }
            // A day is written after every 24th sample and after the last sample, and the
            // accumulators are then reset. With 50 samples, days are written at i = 23, i = 47
            // and i = 49, the last one averaged over its 2 samples.
            if ((((i + 1) % 24) == 0) || i == LongTermLogContener.getInstance().getSamplesCount() - 1) {
                // Temperature and channelizer are averaged over the day's samples, while the two
                // reboot counts are written as sums for the day.
                final float count = (i % 24) + 1;
                mLogInDays.setSample(day, avgTemp / count,
                                        avgChannel / count,
                                        avgRebootsWatchdog,
                                        avgRebootsPowerCycle);
                mLogInDays.setMaxMin(day, maxTemp, maxChannel, maxRebootsWatchdog, maxRebootsPowerCycle,
                                          minTemp, minChannel, minRebootsWatchdog, minRebootsPowerCycle);
                day++;
                avgTemp = 0; avgChannel = 0;
                avgRebootsPowerCycle = 0;
                avgRebootsWatchdog = 0;
                maxTemp = -Float.MAX_VALUE;  maxChannel = -Float.MAX_VALUE;
                maxRebootsWatchdog = -Float.MAX_VALUE;
                maxRebootsPowerCycle = -Float.MAX_VALUE;
                minTemp = Float.MAX_VALUE;  minChannel = Float.MAX_VALUE;
                minRebootsWatchdog = Float.MAX_VALUE;
                minRebootsPowerCycle = Float.MAX_VALUE;
            }
        }
        setLtlChartUnit("d");
    }

    /**
     * Styles the averages bar chart for export as a fixed, non-interactive view with a white
     * background, black text and text size 15. Does nothing when the chart view is null, as it is
     * in history mode.
     */
    void initBarChart() {
        if (mBarChart != null) {
            mBarChart.setExtraOffsets(5f,5f,5f,5f);

            // empty BarChart data
            mBarChart.setNoDataText(getString(R.string.ltlf_empty_chart));

            // show right AxisRight
            mBarChart.getAxisRight().setEnabled(true);
            mBarChart.getAxisRight().setTextColor(0xFF8CEAFF);
            // The left axis starts with the default formatter, which appends °C;
            // renderMeasurmentsTrends swaps in a unit-less one before drawing.
            CustomYAxisValueFormatter axisRightValueFormater = new CustomYAxisValueFormatter();

            YAxis yAxisLeft = mBarChart.getAxisLeft();
            yAxisLeft.setValueFormatter(axisRightValueFormater);
            yAxisLeft.setTextColor(Color.RED);

            CustomXAxisValueFormatter axisValueFormater = new CustomXAxisValueFormatter("");
            mBarChart.getXAxis().setValueFormatter(axisValueFormater);

            // no description text
            mBarChart.setHighlightPerTapEnabled(false);
            mBarChart.setHighlightPerDragEnabled(false);
            mBarChart.setDescription("");
            mBarChart.setNoDataTextDescription("");
            mBarChart.setLongClickable(false);

            // enable / disable grid background
            mBarChart.setDrawGridBackground(false);
            mBarChart.setDoubleTapToZoomEnabled(false);
            mBarChart.setTouchEnabled(false);
            mBarChart.setDragEnabled(false);
            mBarChart.setScaleEnabled(false);
            mBarChart.setLongClickable(false);

            mBarChart.setBackgroundColor(Color.WHITE);
            mBarChart.setBorderColor(Color.WHITE);
            mBarChart.setGridBackgroundColor(Color.WHITE);
            mBarChart.setDescriptionColor(Color.BLACK);
            mBarChart.getXAxis().setTextColor(Color.BLACK);
            mBarChart.getAxisLeft().setTextColor(Color.BLACK);
            mBarChart.getAxisRight().setTextColor(Color.BLACK);
            mBarChart.getLegend().setTextColor(Color.BLACK);
            mBarChart.getPaint(Chart.PAINT_INFO).setColor(Color.BLACK);
            mBarChart.getXAxis().setDrawGridLines(true);
            mBarChart.getXAxis().setTextSize(15f);
            mBarChart.getAxisLeft().setTextSize(15f);
            mBarChart.getAxisRight().setTextSize(15f);
            mBarChart.getLegend().setTextSize(15f);

            mBarChart.getAxisLeft().setDrawGridLines(true);
            mBarChart.getAxisRight().setDrawGridLines(true);
        }
    }

    /**
     * Creates mLines on first use with day scaling, then styles the long-term-log chart the same
     * way as the bar chart, with day units on the X axis. renderTrend later reuses this same chart
     * for measurement trends.
     */
    void initLineChart() {
        /* default scale on-desplay is hours, and now is set to days */
        if (mLines == null) {
            mLines = new Line(getContext());
            mLines.scaleInDays = true;
        }
        if (mLineChart != null) {
            mLineChart.setExtraOffsets(5f,5f,5f,5f);

            // empty LineChart data
            mLineChart.setNoDataText(getString(R.string.ltlf_empty_chart));

            // show right AxisRight
            mLineChart.getAxisRight().setEnabled(true);
            mLineChart.getAxisRight().setTextColor(0xFF8CEAFF);
            CustomYAxisValueFormatter axisRightValueFormater = new CustomYAxisValueFormatter();

            YAxis yAxisLeft = mLineChart.getAxisLeft();
            yAxisLeft.setValueFormatter(axisRightValueFormater);
            yAxisLeft.setTextColor(Color.RED);

            CustomXAxisValueFormatter axisValueFormater = new CustomXAxisValueFormatter("d");
            mLineChart.getXAxis().setValueFormatter(axisValueFormater);

            // no description text
            mLineChart.setHighlightPerTapEnabled(false);
            mLineChart.setHighlightPerDragEnabled(false);
            mLineChart.setDescription("");
            mLineChart.setNoDataTextDescription("");
            mLineChart.setLongClickable(false);

            // enable / disable grid background
            mLineChart.setDrawGridBackground(false);
            mLineChart.setDoubleTapToZoomEnabled(false);
            mLineChart.setTouchEnabled(false);
            mLineChart.setDragEnabled(false);
            mLineChart.setScaleEnabled(false);
            mLineChart.setLongClickable(false);

            mLineChart.setBackgroundColor(Color.WHITE);
            mLineChart.setBorderColor(Color.WHITE);
            mLineChart.setGridBackgroundColor(Color.WHITE);
            mLineChart.setDescriptionColor(Color.BLACK);
            mLineChart.getXAxis().setTextColor(Color.BLACK);
            mLineChart.getAxisLeft().setTextColor(Color.BLACK);
            mLineChart.getAxisRight().setTextColor(Color.BLACK);
            mLineChart.getLegend().setTextColor(Color.BLACK);
            mLineChart.getPaint(Chart.PAINT_INFO).setColor(Color.BLACK);
            mLineChart.getXAxis().setDrawGridLines(true);
            mLineChart.getXAxis().setTextSize(15f);
            mLineChart.getAxisLeft().setTextSize(15f);
            mLineChart.getAxisRight().setTextSize(15f);
            mLineChart.getLegend().setTextSize(15f);

            mLineChart.getAxisLeft().setDrawGridLines(true);
            mLineChart.getAxisRight().setDrawGridLines(true);

            // This listener only writes log lines and changes no chart state.
            mLineChart.setOnDrawListener(new OnDrawListener() {
                @Override
                public void onEntryAdded(Entry entry) {
                    android.util.Log.i(TAG, "onEntryAdded");
                }

                @Override
                public void onEntryMoved(Entry entry) {
                    android.util.Log.i(TAG, "onEntryMoved");
                }

                @Override
                public void onDrawFinished(DataSet<?> dataSet) {
                    android.util.Log.i(TAG, "onDrawFinished");
                }
            });
        }
    }

    /**
     * Creates the spectrum Line helper if it is absent and styles the spectrum chart. Unlike the
     * other two charts, it keeps touch, drag, zoom and tap highlighting enabled and hides the
     * right axis.
     */
    void initSpectrumLineChart() {
        if (mSpectrumLine == null) {
            mSpectrumLine = new tv.lanvalix.unicableclient.ui.odu.spectrum.Line();
        }

        if (mSpectrumChart != null) {
            mSpectrumChart.setExtraOffsets(10f,10f,10f,10f);

            // empty LineChart
            mSpectrumChart.setNoDataText(getString(R.string.sf_empty_chart));

            // disable right AxisRight
            mSpectrumChart.getAxisRight().setEnabled(false);

            // highlight per TAP event on chart
            mSpectrumChart.setHighlightPerTapEnabled(true);
            mSpectrumChart.setHighlightPerDragEnabled(false);

            // no description text
            mSpectrumChart.setDescription("");

            mSpectrumChart.setDoubleTapToZoomEnabled(false);

            mSpectrumChart.setBackgroundColor(0xFFF7FCF6);

            mSpectrumChart.setBorderColor(Color.BLACK);
            mSpectrumChart.setGridBackgroundColor(0xFFF7FCF6);
            mSpectrumChart.setDescriptionColor(Color.BLACK);
            mSpectrumChart.getXAxis().setTextColor(Color.BLACK);
            mSpectrumChart.getAxisLeft().setTextColor(Color.BLACK);
            mSpectrumChart.getAxisRight().setTextColor(Color.BLACK);
            mSpectrumChart.getLegend().setTextColor(Color.BLACK);
            mSpectrumChart.getPaint(Chart.PAINT_INFO).setColor(Color.BLACK);
            mSpectrumChart.getXAxis().setDrawGridLines(true);
            mSpectrumChart.getAxisLeft().setDrawGridLines(true);
            mSpectrumChart.getAxisRight().setDrawGridLines(true);
            mSpectrumChart.setDrawGridBackground(false);

            mSpectrumChart.setTouchEnabled(true);
            mSpectrumChart.setDragEnabled(true);
            mSpectrumChart.setScaleEnabled(true);
        }

    }

    /**
     * Per-capture dataset style: a filled area under a 2-pixel line, with no point markers and no
     * value labels.
     */
    void setSpectrumChartOptions(LineDataSet set) {
        set.setDrawFilled(true);
        set.setDrawCircles(false);
        set.setDrawValues(false);
        set.setLineWidth(2.0f);
    }

    /**
     * Returns the power string resolved in the app's current locale, not in mSelectedLanguage;
     * saveAndSendReport uses it to label the spectrum curve.
     */
    private String formatedLabel() {
        String text = getString(R.string.power);

        return text;
    }

    /**
     * Gives the limit line a zero-width black line and a small black label at its top left, then
     * adds it to the axis.
     */
    private static void addLimitLine(AxisBase axisBase, float offset, LimitLine limitLine) {
        limitLine.setLineWidth(0.0f);
        limitLine.setLineColor(Color.BLACK);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        limitLine.setTextSize(10f);
        limitLine.setTextColor(Color.BLACK);
        axisBase.addLimitLine(limitLine);
    }

    /**
     * Marks an X-axis index with a vertical limit line labelled txt; saveAndSendReport uses it to
     * label the last X value of each spectrum chart.
     */
    private void setEndingLine(int index, String txt) {
        LimitLine line = new LimitLine(index, txt);
        addLimitLine(mSpectrumChart.getXAxis(), 1.0f, line);
    }

    /**
     * Creates a fresh log and copies the container's summary status into it: hours, reboots, and
     * minimum and maximum temperature. It must run before importSamples or
     * recalculateSamplesToDays, which fill this log.
     */
    private void initLog() {
        mLogInDays = new Log(0);
        mLogInDays.setStatus(LongTermLogContener.getInstance().getHours(), LongTermLogContener.getInstance().getReboots(),
                             LongTermLogContener.getInstance().getMinTemp(), LongTermLogContener.getInstance().getMaxTemp());
     }

    /**
     * Pushes mLogInDays into the long-term-log chart and sets both Y axes one unit beyond the
     * ranges mLines reports; a left range of 20 to 45 gives an axis of 19 to 46. When mLines
     * returns no data, the chart keeps its previous data.
     */
    private void updateDisplay(boolean days) {
        LineData data;

        data = mLines.getData(mLogInDays, days, mSelectedLanguage);
        if (data != null) {
            //set data
            mLineChart.setData(data);
        }
        mLines.updateValue(mLogInDays, mLineChart);
        YAxis yL = mLineChart.getAxisLeft();
        yL.setAxisMinValue(mLines.getMinLeft() - 1);
        yL.setAxisMaxValue(mLines.getMaxLeft() + 1);

        YAxis yR = mLineChart.getAxisRight();
        yR.setAxisMinValue(mLines.getMinRight() - 1);
        yR.setAxisMaxValue(mLines.getMaxRight() + 1);

        // Removes any X-axis limit lines before the chart is redrawn.
        mLineChart.getXAxis().removeAllLimitLines();
        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();
    }

    /**
     * Draws one spectrum capture: builds the data through mSpectrumLine, styles its dataset, and
     * sets the left axis 2 units beyond the data range, so -60 to -20 becomes -62 to -18. Nothing
     * happens when either argument is null.
     */
    private void updateDisplay(LineChart linechart, Capture dataToDraw, boolean plusOffeset, String text) {
        if (linechart != null && dataToDraw != null) {
            LineData data;

            data = mSpectrumLine.getData(dataToDraw, plusOffeset, true);
            if (data != null) {
                //set data
                mSpectrumChart.setData(data);
            }
            setSpectrumChartOptions(mSpectrumLine.getLineDataSet());
            mSpectrumLine.updateValue(dataToDraw, text, true );
            YAxis yL = linechart.getAxisLeft();
            yL.setAxisMinValue(mSpectrumLine.getMin() - 2);
            yL.setAxisMaxValue(mSpectrumLine.getMax() + 2);

            linechart.getXAxis().removeAllLimitLines();
            // fitScreen resets any zoom or drag left on the interactive spectrum chart, so the
            // exported image shows the whole capture.
            linechart.fitScreen();
            linechart.notifyDataSetChanged();
            linechart.invalidate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mInstAndRepInstance = getArguments().getBoolean(ARG_IRI, false);
        }

        // The equipment adapter is backed by the current report's equipment list and recycles row
        // views when the list passes one in.
        mEquipmentAdapter = new ArrayAdapter<EquipmentItem>(getContext(), R.layout.equipment_list_simple_item, InstallationReport.getInstance().getReport().getEquipList()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                EquipmentItem equip = getItem(position);

                //check to see if the reused view is null or not, if is not null then reuse it
                if (convertView == null) {
                    convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.equipment_list_simple_item, null);
                }

                TextView itemNumber = (TextView) convertView.findViewById(R.id.item_number);
                TextView itemModel = (TextView) convertView.findViewById(R.id.item_model);
                TextView itemSerialNum = (TextView) convertView.findViewById(R.id.item_serial_number);
                TextView itemDescription = (TextView) convertView.findViewById(R.id.item_description);
                // Rows are numbered from 1.
                itemNumber.setText(Integer.toString(position + 1));
                itemDescription.setText(equip.getDescription());
                itemModel.setText(equip.getModel());
                // OEM_MULTICHOICE builds with a non-empty QR code show serial number and QR code
                // on two lines in smaller text; every other case shows only the serial number.
                if (BuildConfig.OEM_BUILD == OemDefs.OEM_MULTICHOICE &&
                    equip.getQRCode() != null && !equip.getQRCode().isEmpty()) {
                    itemSerialNum.setTextSize(10);
                    itemSerialNum.setText(String.format("SN: %s\nQR: %s", equip.getSerialNumber(), equip.getQRCode()));
                } else {
                    itemSerialNum.setText(equip.getSerialNumber());
                }

                return convertView;
            }
        };

        // Photos are decoded only for a stored report, and only once per fragment object, because
        // mImages stays non-null afterwards.
        if(!mInstAndRepInstance && mImages == null) {
            mImages = new ArrayList<>();
            for (String path : InstallationReport.getInstance().getReport().getPhotosList()) {
                addImage(path);
            }
        }
        if(mInstAndRepInstance) {
            // onAttach runs before onCreate, so mContext already holds the host here. In
            // installation mode a host without the interface fails at once with a
            // RuntimeException.
            if(!(mContext instanceof OnFragmentInteractionListener)) {
                throw new RuntimeException(mContext.toString() + " must implement OnFragmentInteractionListener");
            }
            mListener = (OnFragmentInteractionListener) mContext;
        }
        // mPrefsManager must be set before readSettings, which reads through it.
        mPrefsManager = new PrefsManager(getContext());
        readSettings();
    }

    /**
     * Shows the measurement at [mSeriesIndex][mMeasurmentsIndex] in the transponder layout:
     * satellite name, strength, quality, and a green or red lock square. Each level of the nested
     * list is bounds- and null-checked. A position without data, such as series index 2 when only
     * 2 series exist, takes the else branch and passes null.
     */
    private void updateTpValues() {
        Report rep = InstallationReport.getInstance().getReport();

        if(rep.getSignalMeasurements().size() > mSeriesIndex &&
           rep.getSignalMeasurements().get(mSeriesIndex) != null &&
           rep.getSignalMeasurements().get(mSeriesIndex).size() > mMeasurmentsIndex &&
           rep.getSignalMeasurements().get(mSeriesIndex).get(mMeasurmentsIndex) != null) {
            SignalRequestData reqData = rep.getSignalMeasurements().get(mSeriesIndex).get(mMeasurmentsIndex);
            mTpListLayout.getSatNameText().setText(reqData.getSatName());
            updateSignalValues(reqData.getTpSignal());
            mTpListLayout.getLockSquare().setBackgroundColor(
                    reqData.getTpSignal().getLock() ?
                            mResHelper.getColorForResource(R.color.lanvalixUnicableGreen) :
                            mResHelper.getColorForResource(R.color.lanvalixUnicableRed));
        } else {
            updateSignalValues(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_installation_page_summary, container, false);
        mTpListLayout = (TransponderListLayout) view.findViewById(R.id.summary_tp);
        mGpsCoordinatesText = (TextView) view.findViewById(R.id.summary_gps);
        mLocationNameText = (TextView) view.findViewById(R.id.summary_location);
        mLocationStreetText = (TextView) view.findViewById(R.id.summary_street);
        mLocationCityText = (TextView) view.findViewById(R.id.summary_city);
        mJobIdText = (TextView) view.findViewById(R.id.summary_job_id);
        mJobIdRow = (TableRow) view.findViewById(R.id.summary_job_id_row);
        mEquipmentListView = (ListView) view.findViewById(R.id.summary_equip_list);
        mWifiNetworkListView = (ListView) view.findViewById(R.id.wifi_network_list);
        mWifiListAdapter = new WiFiNetworkAdapter(mWifiNetworkList, getContext(), null, true);
        mWifiNetworkListView.setAdapter(mWifiListAdapter);
        mWifiNetworkListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        sendBtn = (Button) view.findViewById(R.id.summary_send_btn);
        usageStatusSwitch = (SwitchCompat)view.findViewById(R.id.summary_usage_status);
        LinearLayout sumaryAdditionalSendInfo = (LinearLayout) view.findViewById(R.id.summary_add);
        m_wifi_title = (LinearLayout) view.findViewById(R.id.wifi_title);

        // The resource helper is created once and kept when the view is recreated.
        if (mResHelper == null) {
            mResHelper = new ResourceHelper(getContext());
        }

        setJobId();

        // Both indices restart at 0 each time the view is built, which matches the picker's and
        // spinner's first positions.
        mMeasurmentsIndex = 0;
        mSeriesIndex = 0;
        // 1: the advanced satellite meter page was used last
        mIsAdvancedSelected = mPrefsManager.getLastSatMeterFragment() == 1;
        mIsTransposedSelected = InstallationReport.getInstance().isTransposedList();
        mTpListLayout.setSignalConfiguration(SignalConfiguration.fromPref(mPrefsManager));
        if (mInstAndRepInstance) {
            // Picker labels come from one of three sources, checked in order: the selected
            // transponder list when the advanced meter page was used last, then the report's
            // transposed list, then the satellite transponders from the installation settings.
            if (mIsAdvancedSelected) {
                mTpNames = new String[TpListsConfig.getInstance().getSelectedList().size()];
                int i = 0;
                for (TpList.Transponder tp : TpListsConfig.getInstance().getSelectedList()) {
                    mTpNames[i++] = tp.getTpParams().toString();
                }
            } else if (mIsTransposedSelected ) {
                List<TpList.Transponder> tps = InstallationReport.getInstance().getReport().getTransposedTpList();
                mTpNames = new String[tps.size()];
                int i = 0;
                for (TpList.Transponder tp : tps) {
                    mTpNames[i++] = tp.getTpParams().toString();
                }
            } else {
                mTpNames = new String[InstallationSettings.getInstance().getSatelliteTps().length];
                for (int i = 0; i < InstallationSettings.getInstance().getSatelliteTps().length; i++) {
                    mTpNames[i] = InstallationSettings.getInstance().getSatelliteTps()[i].toString();
                }
            }
            // The maximum is set only for a non-empty label array, because length - 1 would be -1
            // for an empty one.
            mTpListLayout.getTpList().setMinValue(0);
            if(mTpNames.length > 0) {
                mTpListLayout.getTpList().setDisplayedValues(mTpNames);
                mTpListLayout.getTpList().setMaxValue(mTpNames.length - 1);
            }
            updateTpValues();
            // Turning the picker selects a series and refreshes the shown values.
            mTpListLayout.getTpList().setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mSeriesIndex = newVal;
                    updateTpValues();
                }
            });

            mTpListLayout.getTpList().setWrapSelectorWheel(false);

            mTpListLayout.revealSatNameText();
            // The lock indicator is hidden when the report holds no measurements.
            if(InstallationReport.getInstance().getMeasurementsCount() <= 0) {
                mTpListLayout.hideLockIndicator();
            }

            mGpsCoordinatesText.setText(Installation_page_location.getLocationString(mLocationValues.getLatitude(),mLocationValues.getLongitude()));
            mLocationNameText.setText(mLocationValues.getName());
            mLocationStreetText.setText(mLocationValues.getStreet());
            mLocationCityText.setText(mLocationValues.getCity());
            mEquipmentListView.setAdapter(mEquipmentAdapter);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitReport();
                }
            });
            // In ONE scan mode the selected Wi-Fi network is shown right away; later changes
            // arrive through onWiFiListChanged.
            if(mWifiMode == Reporting.WiFiScanningMode.ONE) {
                updateWifiResult();
            }
            // The switch writes its state to both the field and the report, so saveAndSendReport,
            // sendMailExt and the report agree on the choice.
            usageStatusSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIncludeOduStatus = ((SwitchCompat)v).isChecked();
                    InstallationReport.getInstance().setIncludeOduStatus(mIncludeOduStatus);
                }
            });

            // The initial state comes from the report, so a choice made earlier for the same
            // report is kept.
            mIncludeOduStatus = InstallationReport.getInstance().getIncludeOduStatus();
            usageStatusSwitch.setChecked(InstallationReport.getInstance().getIncludeOduStatus());
            /* Init time chart */
            mLineChart = (LineChart) view.findViewById(R.id.chartLtl);
            /* And Spectrum display */
            mSpectrumChart = (LineChart) view.findViewById(R.id.chartSpectrum);
            /* And MER/Strength of TP's */
            mBarChart = (BarChart) view.findViewById(R.id.chartBars);

            // Charts are looked up and styled only in installation mode. In history mode
            // mLineChart, mSpectrumChart and mBarChart stay null.
            initLineChart();
            initSpectrumLineChart();
            initBarChart();

        } else {
            // Stored-report mode: shows the photo gallery, hides the extra send options and the
            // ODU status switch, and fills location and transponder data from the stored report.
            LinearLayout l = (LinearLayout) view.findViewById(R.id.photo_documentation_title);
            l.setVisibility(View.VISIBLE);

            mImageAdapter = new ImageAdapter(getActivity(), mImages);
            mPhotoGallery = (GridView) view.findViewById(R.id.summary_photo_gallery);
            mPhotoGallery.setVisibility(View.VISIBLE);
            mPhotoGallery.setAdapter(mImageAdapter);
            mPhotoGallery.setOnItemClickListener(this);
            // Stops parents from intercepting touches so the gallery can scroll inside the
            // scrolling page; returning false still lets the grid handle the event.
            mPhotoGallery.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            sumaryAdditionalSendInfo.setVisibility(View.GONE);
            usageStatusSwitch.setVisibility(View.GONE);

            Report rep = InstallationReport.getInstance().getReport();
            mLocationNameText.setText(rep.getLocationData().getName());
            mLocationStreetText.setText(rep.getLocationData().getStreet());
            mLocationCityText.setText(rep.getLocationData().getCity());
            mGpsCoordinatesText.setText(Installation_page_location.getLocationString(rep.getLocationData().getLatitude(),rep.getLocationData().getLongitude()));
            mEquipmentListView.setAdapter(mEquipmentAdapter);

            // One label per series, taken from the measurement at the current spinner index; a
            // series that is null or too short gets "-".
            mTpNames = new String[rep.getSignalMeasurements().size()];
            for (int i = 0; i < rep.getSignalMeasurements().size(); i++) {
                ArrayList<SignalRequestData> series = rep.getSignalMeasurements().get(i);
                if (series != null && mMeasurmentsIndex < series.size()) {
                    mTpNames[i] = series.get(mMeasurmentsIndex).getTpSignal().getTransponderName();
                } else {
                    mTpNames[i] = "-";
                }
            }

            mTpListLayout.getTpList().setMinValue(0);
            if(mTpNames.length > 0) {
                mTpListLayout.getTpList().setDisplayedValues(mTpNames);
                mTpListLayout.getTpList().setMaxValue(mTpNames.length - 1);
            }

            mTpListLayout.getTpList().setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mSeriesIndex = newVal;
                    updateTpValues();
                }
            });

            updateTpValues();

            mTpListLayout.getTpList().setWrapSelectorWheel(false);

            mTpListLayout.revealSatNameText();

            // The activity title shows the stored report's sent date.
            getActivity().setTitle(InstallationReport.getInstance().getReport().getSentDateString());

            updateWifiResult();
        }
        // The button uses the summary_send string for a new report and summary_resend for a stored
        // one. This listener replaces the one set in the installation branch, so in both modes a
        // tap is dispatched here.
        sendBtn.setText(mInstAndRepInstance ? R.string.summary_send : R.string.summary_resend);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInstAndRepInstance) {
                    submitReport();
                } else {
                    submitHistoryReport();
                }
            }
        });

        mMeasurmentsSpinner = view.findViewById(R.id.measurmentsSpinner);
        // The measurements spinner appears only when there is more than one measurement. With 3
        // measurements it lists "1", "2" and "3", and position p selects measurement index p.
        if(InstallationReport.getInstance().getMeasurementsCount() > 1) {
            mMeasurmentsSpinner.setVisibility(View.VISIBLE);
            mMeasurmentsList.clear();
            for (int i = 1; i <= InstallationReport.getInstance().getMeasurementsCount(); i++) {
                mMeasurmentsList.add(Integer.toString(i));
            }
            mMeasurmentsSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_sat_list_item_dark, mMeasurmentsList);
            mMeasurmentsSpinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_dark);
            mMeasurmentsSpinner.setAdapter(mMeasurmentsSpinnerAdapter);
            mMeasurmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    mMeasurmentsIndex = position;
                    updateTpValues();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    //ignored
                }
            });
        } else {
            mMeasurmentsSpinner.setVisibility(View.GONE);
        }

        /* Add possibility to scoll equipment list */
        mEquipmentListView.setOnTouchListener(new View.OnTouchListener() {
            float mDownX;
            float mDownY;

            // Decides for each gesture whether the list or its scrolling parent handles it. A move
            // with a negative Y offset (finger moving up) stays in the list unless the last item
            // is fully visible at the bottom. A positive offset stays unless the first item sits
            // at the top. No movement releases the gesture.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // the list keeps the gesture only while it moves and has not reached its edge
                boolean disallowIntercept = false;
                // An empty list never keeps the gesture, so the parent scrolls; this also avoids
                // reading child views that do not exist.
                if (mEquipmentList.size() > 0) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            mDownX = event.getX();
                            mDownY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveYOffset = event.getY() - mDownY;
                            if (moveYOffset == 0) {
                                disallowIntercept = false;
                            } else if (moveYOffset < 0) {
                                disallowIntercept = !(mEquipmentListView.getLastVisiblePosition() == mEquipmentListView.getAdapter().getCount() - 1 &&
                                        mEquipmentListView.getChildAt(mEquipmentListView.getChildCount() - 1).getBottom() <= mEquipmentListView.getHeight());
                            } else {
                                disallowIntercept = !(mEquipmentListView.getFirstVisiblePosition() == 0 &&
                                        mEquipmentListView.getChildAt(0).getTop() >= 0);
                            }
                            break;
                    }
                }
                // The computed value replaces the true set on entry; returning false lets the list
                // still scroll itself.
                v.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
                return false;
            }
        });

        /* Add possibility to scoll WiFi list */
        mWifiNetworkListView.setOnTouchListener(new View.OnTouchListener() {
            float mDownX;
            float mDownY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Applies the same edge test as the equipment list to the Wi-Fi list, but does not
                // first tell the parent to stop intercepting.
                boolean disallowIntercept = false;
                if (mWifiNetworkList.size() > 0) {

                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            mDownX = event.getX();
                            mDownY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float moveYOffset = event.getY() - mDownY;
                            if (moveYOffset == 0) {
                                disallowIntercept = false;
                            } else if (moveYOffset < 0) {
                                disallowIntercept = !(mWifiNetworkListView.getLastVisiblePosition() == mWifiNetworkListView.getAdapter().getCount() - 1 &&
                                        mWifiNetworkListView.getChildAt(mWifiNetworkListView.getChildCount() - 1).getBottom() <= mWifiNetworkListView.getHeight());
                            } else {
                                disallowIntercept = !(mWifiNetworkListView.getFirstVisiblePosition() == 0 &&
                                        mWifiNetworkListView.getChildAt(0).getTop() >= 0);
                            }
                            break;
                    }
                }
                v.getParent().requestDisallowInterceptTouchEvent(disallowIntercept);
                return false;
            }
        });

        return view;
    }

    /**
     * Cancels a still-running wait from submitReport and clears its flag, so no send is posted
     * once the fragment is destroyed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(countdown != null) {
            countdown.cancel(false);
        }
        mCountdownStarted = false;
    }

    /**
     * Fills the job ID, for a new report from the location values read at construction and for a
     * stored report from the current report, and hides the row when the ID is empty.
     */
    private void setJobId() {
        boolean jobIdPresent = true;
        if(mInstAndRepInstance) {
            mJobIdText.setText(mLocationValues.getJobId());
            if(mLocationValues.getJobId().length() <= 0) {
                jobIdPresent = false;
            }
        } else {
            mJobIdText.setText(InstallationReport.getInstance().getReport().getLocationData().getJobId());
            if(InstallationReport.getInstance().getReport().getLocationData().getJobId().length() <= 0) {
                jobIdPresent = false;
            }
        }
        if(jobIdPresent) {
            mJobIdRow.setVisibility(View.VISIBLE);
        } else {
            mJobIdRow.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the host context; onCreate checks it for the listener interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Drops the host references so a detached fragment holds neither listener nor context.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        mContext = null;
    }

    /**
     * Runs when the e-mail chooser returns, whatever its result code. It deletes the temporary
     * files and notifies the host. For a new report it also starts a fresh report with an empty
     * Wi-Fi list and no selected network.
     */
    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        if (requestCode == REQUEST_SEND_EMAIL_FUNCTION) {
            doCleanup();
            if(mListener != null) {
                mListener.onReportSent();
            }
            if(mInstAndRepInstance) {
                InstallationReport.getInstance().createNewReport();
                InstallationReport.getInstance().getReport().clearWifiList();
                InstallationReport.getInstance().selectWiFiNetwork("", -100);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 6: network permission request code
        if (requestCode == 6 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    /**
     * Gallery taps are accepted but cause no action.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Called through IReportDataListener when the report's Wi-Fi list changes; refreshes the shown
     * networks.
     */
    @Override
    public void onWiFiListChanged() {
        updateWifiResult();
    }

    /**
     * When true, the field and switch take whatever the report already holds. When false, false is
     * written to the report, the field and the switch.
     */
    @Override
    public void onOduStatusChange(boolean includeOduStatus) {
        if(includeOduStatus) {
            mIncludeOduStatus = InstallationReport.getInstance().getIncludeOduStatus();
            usageStatusSwitch.setChecked(InstallationReport.getInstance().getIncludeOduStatus());
        }
        else {
            mIncludeOduStatus = includeOduStatus;
            InstallationReport.getInstance().setIncludeOduStatus(includeOduStatus);
            usageStatusSwitch.setChecked(includeOduStatus);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from onActivityResult after the e-mail chooser returns.
         */
        void onReportSent();
    }

    /**
     * Rebuilds mWifiNetworkList. In installation mode it holds only the selected network, and the
     * list and title are shown when one is selected and hidden otherwise. In history mode it holds
     * all stored networks, and the views are left as they are when there are none.
     */
    private void updateWifiResult() {
        // The list is cleared before the view check, so it ends up empty even when the views do
        // not exist yet.
        mWifiNetworkList.clear();
        if(m_wifi_title != null &&
                mWifiNetworkListView != null &&
                mWifiNetworkList != null &&
                mWifiListAdapter != null) {
            if(mInstAndRepInstance) {
                if(InstallationReport.getInstance().isWifiSelected()) {
                    m_wifi_title.setVisibility(View.VISIBLE);
                    mWifiNetworkListView.setVisibility(View.VISIBLE);
                    mWifiNetworkList.add(InstallationReport.getInstance().getSelectedNetwork());
                    mWifiListAdapter.notifyDataSetChanged();
                } else {
                    m_wifi_title.setVisibility(View.GONE);
                    mWifiNetworkListView.setVisibility(View.GONE);
                }
            } else {
                if(InstallationReport.getInstance().getReport().getWiFiNetworksList().size() > 0) {
                    m_wifi_title.setVisibility(View.VISIBLE);
                    mWifiNetworkListView.setVisibility(View.VISIBLE);
                    mWifiNetworkList.addAll(InstallationReport.getInstance().getReport().getWiFiNetworksList());
                    mWifiListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes a wrapper with strength, quality and lock status for a transponder; for null, a
     * wrapper with none of these set.
     */
    private void updateSignalValues(TransponderData tp) {
        TpListTpWrapper ds = new TpListTpWrapper();
        if(tp != null) {
            ds.setSignalStrength(new TpListTpWrapper.SignalStrength(tp));
            ds.setSignalQuality(new TpListTpWrapper.SignalQuality(tp));
            ds.setLockStatus(tp.getLock() ? TpListTpWrapper.LockStatus.LOCKED : TpListTpWrapper.LockStatus.UNLOCKED);
        }
        mTpListLayout.updateSignalValues(ds);
    }

    /**
     * Writes all bytes to the file, replacing its content; an IOException is passed to the caller.
     */
    private void writeFile(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            out.flush();
        }
    }

    /**
     * Looks for a font file directly in the app's external files directory and returns an empty
     * string when it is not there; report generation receives that value as is.
     */
    private String getPathForFontFile(String filename) {
        String path = getContext().getExternalFilesDir(null) + File.separator + filename;
        if(new File(path).exists()) {
            return path;
        }
        return "";
    }

    /**
     * Draws one series' MER and strength trend on the long-term-log chart and saves it as a JPEG.
     * X labels are label followed by a 1-based index. Strength is drawn in red against the left
     * axis and MER in blue against the right axis; calcChartMinValue and calcChartMaxValue pad
     * each axis. The image is written only when there is at least one MER entry.
     */
    private void renderTrend(String path, String label, List<Entry> mers, List<Entry> strengths, float merMin, float merMax, float strengthMin, float strengthMax) {
        ArrayList<ILineDataSet> trend = new ArrayList<>();
        String xVals[] = new String[mers.size()];
        int i = 0;
        // The loop only counts positions; slot i gets label + (i + 1).
        for(String val : xVals) {
             xVals[i] = label + Integer.toString(i + 1);
             i++;
        }

        LineDataSet lds1 = new LineDataSet(mers, getStringInSelectedLang(R.string.mer_label));
        lds1.setColor(Color.BLUE);
        lds1.setValueTextColor(Color.BLACK);
        LineDataSet lds2 = new LineDataSet(strengths, getStringInSelectedLang(R.string.strength));
        lds2.setColor(Color.RED);
        lds2.setValueTextColor(Color.BLACK);

        trend.add(lds2);
        trend.add(lds1);

        mLineChart.setData(new LineData(xVals, trend));

        lds1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        lds2.setAxisDependency(YAxis.AxisDependency.LEFT);

        mLineChart.getXAxis().removeAllLimitLines();
        // The chart's left axis gets the strength range and red text, and its right axis the MER
        // range and blue text, matching the dependencies set just above.
        YAxis rightAxis = mLineChart.getAxisLeft();
        YAxis leftAxis = mLineChart.getAxisRight();
        leftAxis.setAxisMinValue(calcChartMinValue(merMin, merMax));
        leftAxis.setAxisMaxValue(calcChartMaxValue(merMin, merMax));
        leftAxis.setTextColor(Color.BLUE);
        rightAxis.setAxisMinValue(calcChartMinValue(strengthMin, strengthMax));
        rightAxis.setAxisMaxValue(calcChartMaxValue(strengthMin, strengthMax));
        rightAxis.setTextColor(Color.RED);

        mLineChart.setBackgroundColor(Color.WHITE);
        mLineChart.setGridBackgroundColor(Color.WHITE);
        mLineChart.setDrawBorders(true);
        mLineChart.setBorderWidth(1);
        mLineChart.setBorderColor(Color.GRAY);

        mLineChart.notifyDataSetChanged();
        mLineChart.invalidate();

        if(mers.size() > 0) {
            saveJpeg(mLineChart, path);
        }
    }

    /**
     * Draws average MER and strength per measurement as grouped bars and saves the JPEG when MER
     * data exists. Each axis runs 0.5 beyond its data, so MER averages from 8.2 to 12.4 give a
     * right axis of 7.7 to 12.9. The strength label ends in (dBm) or (dBµV) according to dbm.
     */
    private void renderAvg(String path,String label, List<BarEntry> mers, List<BarEntry> strengths,
                           boolean dbm, float merMin, float merMax, float strengthMin, float strengthMax) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<IBarDataSet> trend = new ArrayList<>();
        int i = 0;

        // One X label per MER entry: label "M" with three entries gives M1, M2 and M3.
        while(i < mers.size()) {
            labels.add(label + Integer.toString(i + 1));
            i++;
        }

        BarDataSet lds1 = new BarDataSet(mers, getStringInSelectedLang(R.string.mer_label) + " (dB)");
        BarDataSet lds2 = new BarDataSet(strengths, getStringInSelectedLang(R.string.power) + (dbm ? " (dBm)" : " (dB\u00B5V)"));

        lds1.setColor(0x6F2196F3);
        lds1.setValueTextSize(8);

        lds2.setColor(0x6F0000FF);
        lds2.setValueTextSize(8);

        trend.add(lds2);
        trend.add(lds1);
        BarData barData = new BarData(labels, trend);
        barData.setValueFormatter(new CustomValueFormatter());
        mBarChart.setData(barData);
        mBarChart.getLegend().setTextSize(12);

        mBarChart.setExtraOffsets(5f,5f,5f,0f);

        XAxis xAxys = mBarChart.getXAxis();
        xAxys.removeAllLimitLines();
        xAxys.setTextSize(10);
        YAxis leftAxis = mBarChart.getAxisLeft();
        YAxis rightAxis = mBarChart.getAxisRight();

        rightAxis.setAxisMinValue(merMin - 0.5f);
        rightAxis.setAxisMaxValue(merMax + 0.5f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setTextColor(0xFF2196F3);
        rightAxis.setTextSize(10);

        leftAxis.setAxisMinValue(strengthMin - 0.5f);
        leftAxis.setAxisMaxValue(strengthMax + 0.5f);
        leftAxis.setTextColor(0xFF0000FF);
        leftAxis.setTextSize(10);

        lds1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        lds2.setAxisDependency(YAxis.AxisDependency.LEFT);

        mBarChart.setBackgroundColor(Color.WHITE);
        mBarChart.setGridBackgroundColor(Color.WHITE);
        mBarChart.setDrawBorders(true);
        mBarChart.setBorderWidth(1);
        mBarChart.setBorderColor(Color.GRAY);

        mBarChart.notifyDataSetChanged();
        mBarChart.invalidate();

        if(mers.size() > 0) {
            saveJpeg(mBarChart, path);
        }
    }

    /**
     * Axis label formatter that appends a unit. The no-argument form uses °C with grouping and one
     * to four decimals, so 1234.5 gives "1,234.5°C". The unit form shows exactly one decimal, so
     * 1234.56 with an empty unit gives "1,234.6".
     */
    public class CustomYAxisValueFormatter implements YAxisValueFormatter {

        private DecimalFormat mFormat;
        private String mUnits;

        public CustomYAxisValueFormatter() {
            mFormat = new DecimalFormat("###,###,###,###.0###");
            mUnits = "\u00B0C";
        }

        public CustomYAxisValueFormatter(String units) {
            mFormat = new DecimalFormat("###,###,###,##0.0");
            mUnits = units;
        }

        @Override
        public String getFormattedValue(float value, YAxis yAxis) {
            return mFormat.format(value) + mUnits;
        }
    }

    /**
     * Bar value formatter with one to four decimals and no grouping. The integer part has no
     * required digit, so 0.5 prints as ".5" and 9.25 as "9.25".
     */
    public class CustomValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;
        private String mUnits;

        public CustomValueFormatter() {
            mFormat = new DecimalFormat("###.0###");
            mUnits = "";
        }

        public CustomValueFormatter(String units) {
            mFormat = new DecimalFormat("###.0###");
            mUnits = units;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return mFormat.format(value) + mUnits;
        }
    }

    /**
     * Renders measurement charts into imgFolder and records their paths in the report. It always
     * renders one averages image, plus one trend image per series with at least two measurements
     * unless measures are shown as a table. Both charts' axes first get unit-less formatters in
     * place of the °C and hour or day units used for the long-term log.
     */
    private void renderMeasurmentsTrends(String imgFolder, boolean dbm) {
        List<BarEntry> mers;
        List<BarEntry> strengths;

        mBarChart.setVisibility(View.INVISIBLE);
        setLtlChartUnit("");
        CustomYAxisValueFormatter axisRightValueFormater = new CustomYAxisValueFormatter("");
        CustomYAxisValueFormatter axisLeftValueFormater = new CustomYAxisValueFormatter("");
        mBarChart.getAxisLeft().setValueFormatter(axisRightValueFormater);
        mBarChart.getAxisRight().setValueFormatter(axisLeftValueFormater);

        mLineChart.getAxisLeft().setValueFormatter(axisRightValueFormater);
        mLineChart.getAxisRight().setValueFormatter(axisLeftValueFormater);

        if(!mShowMeasuresAsTable) {
            int chartIndex = 0;
            for (ArrayList<SignalRequestData> series : InstallationReport.getInstance().getReport().getSignalMeasurements()) {
                if (series != null && series.size() > 1) {
                    try {
                        // Min trackers start at 120 and max trackers at -220, so readings between
                        // those bounds replace them at the first entry.
                        float merMinVal = 120.0f;
                        float merMaxVal = -220.0f;
                        float strengthMinVal = 120.0f;
                        float strengthMaxVal = -220.0f;

                        float mer;
                        float strength;
                        int entryNum = 0;
                        List<Entry> seriesMers = new ArrayList<>();
                        List<Entry> seriesStrengths = new ArrayList<>();
                        for (SignalRequestData data : series) {
                            if (data != null) {
                                mer = data.getTpSignal().getMerDb();
                                strength = dbm ? data.getTpSignal().getStrengthDbm() : data.getTpSignal().getStrengthDbuv();
                                seriesMers.add(new BarEntry(mer, entryNum));
                                seriesStrengths.add(new BarEntry(strength, entryNum));
                                if (mer < merMinVal) merMinVal = mer;
                                if (mer > merMaxVal) merMaxVal = mer;
                                if (strength < strengthMinVal) strengthMinVal = strength;
                                if (strength > strengthMaxVal) strengthMaxVal = strength;
                                entryNum++;
                            }
                        }

                        // Null entries are skipped, so a series of size 3 with one null still
                        // yields 2 points and a chart.
                        if (seriesMers.size() > 1 && seriesStrengths.size() > 1) {
                            // chartIndex counts only rendered charts, so files run trend1.jpg,
                            // trend2.jpg and so on without gaps even when series are skipped.
                            chartIndex++;
                            renderTrend(imgFolder + File.separator + "trend" + Integer.toString(chartIndex) + ".jpg", getStringInSelectedLang(R.string.measure) + " ", seriesMers, seriesStrengths,
                                        merMinVal, merMaxVal,
                                        strengthMinVal, strengthMaxVal);

                            InstallationReport.getInstance().getReport().getTrendsList().add(imgFolder + File.separator + "trend" + Integer.toString(chartIndex) + ".jpg");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        mers = new ArrayList<>();
        strengths = new ArrayList<>();

        int entryNum = 0;
        float merMinVal = 120.0f;
        float merMaxVal = -220.0f;
        float strengthMinVal = 120.0f;
        float strengthMaxVal = -220.0f;
        // Averages come from the report; a null array leaves the matching list empty.
        float[] avg = InstallationReport.getInstance().getAvgMer();
        if (avg != null) {
            for (float val : avg) {
                    if (val < merMinVal) merMinVal = val;
                    if (val > merMaxVal) merMaxVal = val;
                    mers.add(new BarEntry(val, entryNum));
                    entryNum++;
                }
        }

        entryNum = 0;
        avg = InstallationReport.getInstance().getAvgStrength(dbm);
        if (avg != null) {
            for (float val : avg) {
                    if (val < strengthMinVal) strengthMinVal = val;
                    if (val > strengthMaxVal) strengthMaxVal = val;
                    strengths.add(new BarEntry(val, entryNum));
                    entryNum++;
                }
        }

        renderAvg(imgFolder + File.separator + "averages.jpg", "M", mers, strengths, dbm,
                  merMinVal, merMaxVal,
                  strengthMinVal, strengthMaxVal);
        InstallationReport.getInstance().getReport().setAveragesPath(imgFolder + File.separator + "averages.jpg");
    }

    /**
     * Produces every report file in a new folder and opens the e-mail chooser. Returns what
     * sendMailExt returns, or false when an exception stops it first. The steps run in this order:
     * installer data, ODU charts if chosen, measurement charts, report files, media-scan
     * broadcasts, photo copies, cleanup list, chooser, history save. The progress dialog is
     * dismissed in every case.
     */
    private boolean saveAndSendReport() {
        boolean mailSent = false;
        // The timestamp is shared by the folder and the file base name, making both unique to the
        // second.
        String dtString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fname = "REPORT_" + dtString;
        File filesDir = getContext().getExternalFilesDir("/Reports/Sent" + File.separator + fname);

        try {
            SharedPreferences sharedPrefs = getActivity().getSharedPreferences("ReportSettings", Context.MODE_PRIVATE);
            Report report = InstallationReport.getInstance().getReport();
            // For a MultichoiceReport the installer's first name and family name are joined with a
            // space into one field; other reports keep them apart.
            if (report instanceof MultichoiceReport) {
                ((MultichoiceReport)report).setInstallerData(new McInstallerData(sharedPrefs.getString("Name", "") + " " +
                                                                                 sharedPrefs.getString("FamilyName", ""),
                                                                                 sharedPrefs.getString("Mobile", ""),
                                                                                 sharedPrefs.getString("Email", "")));
            } else {
                InstallationReport.getInstance().getReport().setInstallerData(new InstallerData(sharedPrefs.getString("Name", ""),
                                                                                                sharedPrefs.getString("FamilyName", ""),
                                                                                                sharedPrefs.getString("Mobile", ""),
                                                                                                sharedPrefs.getString("Email", "")));
            }
            PrefsManager.ReportSettings settings = mPrefsManager.getReportSettings();
            // An empty file name marks an unselected format; the media-scan loop and sendMailExt
            // skip empty names.
            String pdfFileName = settings.getIncludePdf() ? filesDir.getAbsolutePath() + File.separator + fname + ".pdf" : "";
            if (mIncludeOduStatus) {
                try {
                    if (LongTermLogContener.getInstance().getSamplesCount() > 0) {
                        initLog();
                        // More than 24 * 7 = 168 hourly samples, one week, are folded into days;
                        // fewer are drawn hour by hour.
                        if (LongTermLogContener.getInstance().getSamplesCount() > 24 * 7) {
                            recalculateSamplesToDays();
                        } else {
                            importSamples();
                        }
                        updateDisplay(true);
                        // The chart path is stored in the report only when the JPEG was written.
                        if (saveJpeg(mLineChart, filesDir.getAbsolutePath() + File.separator + LTL_CHART_FILENAME)) {
                            InstallationReport.getInstance().getReport().setLtlFilePath(filesDir + File.separator + LTL_CHART_FILENAME);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each capture is drawn on the same spectrum chart with a fresh Line helper,
                // labelled at its last X value, and saved under a name built from its quarter; the
                // saved path is stored back in the capture.
                for (Report.SpectrumCapture capture : InstallationReport.getInstance().getReport().getSpectrumCaptures()) {
                    // Null captures and captures with no data are skipped.
                    if (capture == null || capture.capture.TotalSize <= 0) {
                        continue;
                    }
                    mSpectrumLine = new tv.lanvalix.unicableclient.ui.odu.spectrum.Line();
                    updateDisplay(mSpectrumChart, capture.capture, false, formatedLabel());
                    List<String> xVals = mSpectrumChart.getLineData().getXVals();
                    if (!xVals.isEmpty()) {
                        int bottomLabel = xVals.size() - 1;
                        setEndingLine(bottomLabel, xVals.get(bottomLabel));
                    }
                    String filename = StringUtils.lowerCase(capture.quarter.name());
                    String finalPath = filesDir.getAbsolutePath() + File.separator + String.format(SPECTRUM_CHART_FILENAME, filename);

                    if (saveJpeg(mSpectrumChart, finalPath)) {
                        capture.filePath = finalPath;
                    }
                }
            }
            SignalConfiguration signalConfiguration = SignalConfiguration.fromPref(mPrefsManager);
            // Strength is charted in dBm when the signal configuration uses DBM, and in dBµV
            // otherwise.
            renderMeasurmentsTrends(filesDir.getAbsolutePath(), signalConfiguration.getStrengthUnit() == SignalConfiguration.SignalStrengthUnit.DBM);
            String txtFileName = settings.getIncludeTxt() ? filesDir.getAbsolutePath() + File.separator + fname + ".txt" : "";
            String csvFileName = settings.getIncludeCsv() ? filesDir.getAbsolutePath() + File.separator + fname + ".csv" : "";
            // The XML file is always generated, but sendMailExt receives it only when the XML
            // setting is on.
            String xmlFileName = filesDir.getAbsolutePath() + File.separator + fname + ".xml";
            String xlsxFileName = settings.getIncludeXlsx() ? filesDir.getAbsolutePath() + File.separator + fname + ".xlsx" : "";

            InstallationReport r = InstallationReport.getInstance();
            r.updateData(getContext());
            r.checkMapFilePresence(getContext());

            String regularFontFile = "LiberationSans-Regular.ttf";
            String boldFontFile = "LiberationSans-Bold.ttf";

            // For language code ar, a different regular and bold font pair replaces the default
            // one.
            if(mSelectedLanguage.equals("ar")) {
                regularFontFile = "trado.ttf";
                boldFontFile = "tradbdo.ttf";
            }

            String jsonFileName = filesDir.getAbsolutePath() + File.separator + fname + ".json";
            r.prepareLogoFile(getContext());
            r.getReport().generate(txtFileName,
                                   csvFileName,
                                   xmlFileName,
                                   pdfFileName,
                                   xlsxFileName,
                                   getPathForFontFile(regularFontFile),
                                   getPathForFontFile(boldFontFile),
                                   r.getMeasureType(),
                                   r.createLangMap(getContext(), mSelectedLanguage),
                                   settings,
                                   signalConfiguration);
            r.writeJsonHistory(jsonFileName);
            // Each produced file is announced to the media scanner; unselected formats, whose
            // names are empty, are skipped.
            String[] reports = { pdfFileName, txtFileName, csvFileName, xmlFileName, jsonFileName, xlsxFileName };
            for (String filename : reports) {
                if (!filename.isEmpty()) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File f = new File(filename);
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    getContext().sendBroadcast(mediaScanIntent);
                }
            }
            ArrayList<File> mReportImages = new ArrayList<>();
            // Photos are copied into the shared Sent folder, not the per-report folder, and a
            // photo that fails to copy is left out of the mail.
            for (String imageName : mImagesList) {
                File fSrc = new File(imageName);
                File fDest = new File(getContext().getExternalFilesDir("/Reports/Sent").toString() + File.separator + fSrc.getName());
                try {
                    FileUtils.copyFile(fSrc, fDest);
                    mReportImages.add(fDest);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Set just before the chooser opens, so onActivityResult deletes the files recorded
            // for this send.
            mFilesToCleanup = InstallationReport.getInstance().getFilesToCleanup(getContext());
            mailSent = sendMailExt(getContext(),
                                   sharedPrefs.getString("TargetEmail", null),
                                   settings.getIncludeXml() ? xmlFileName : "",
                                   txtFileName,
                                   pdfFileName,
                                   csvFileName,
                                   xlsxFileName,
                                   mReportImages);
            // The history is saved right after the chooser is started, without waiting for it to
            // return.
            r.saveReportHistory(filesDir.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
        }
        return mailSent;
    }

    /**
     * Re-sends a stored report from its folder. For each format, a file ending in that extension
     * is picked, the last one listed winning when several match. Formats not found stay empty and
     * are not attached. Photos come from the current report's photo list and are attached in place
     * without copying. Returns what sendMailExt returns, or false on an exception.
     */
    public boolean resendReport(File sourceDir) {
        boolean mailSent = false;
        File reportFiles[] = sourceDir.listFiles();
        String xmlFileName = "";
        String txtFileName = "";
        String pdfFileName = "";
        String csvFileName = "";
        String xlsxFileName = "";

        for (File report : reportFiles) {
            String fname = report.getAbsolutePath();
            if (fname.matches(".*\\.pdf$")) {
                pdfFileName = fname;
                continue;
            }
            if (fname.matches(".*\\.xml$")) {
                xmlFileName = fname;
                continue;
            }
            if (fname.matches(".*\\.txt$")) {
                txtFileName = fname;
                continue;
            }
            if (fname.matches(".*\\.csv$")) {
                csvFileName = fname;
                continue;
            }
            if (fname.matches(".*\\.xlsx$")) {
                xlsxFileName = fname;
            }
        }

        ArrayList<File> mReportImages = new ArrayList<>();
        for (String imageName : InstallationReport.getInstance().getReport().getPhotosList()) {
            File fImage = new File(imageName);
            mReportImages.add(fImage);
        }

        try {
            mailSent = sendMailExt(getContext(),
                                   mPrefsManager.getReportSettings().getTargetEmail(),
                                   xmlFileName,
                                   txtFileName,
                                   pdfFileName,
                                   csvFileName,
                                   xlsxFileName,
                                   mReportImages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mailSent;
    }

    /**
     * Returns the total bytes of all files under dir, recursing into subfolders; a plain file
     * gives its own length, and a path that is neither a file nor a folder gives 0.
     */
    public long getFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    size += file.length();
                }
                else
                    size += getFolderSize(file);
            }
        } else if (dir.isFile()) {
            size += dir.length();
        }
        return size;
    }

    /**
     * Returns the least recently modified file in dirPath whose name matches *.fileExt, or null
     * when none match; the comparator sorts in ascending order of modification time.
     */
    public File getOldestFile(String dirPath, String fileExt) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles((FileFilter) new WildcardFileFilter("*." + fileExt));
        if (files.length>0) {
            Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            return files[0];
        }
        return null;
    }

    /**
     * Deletes the oldest files in sentDirectory until the folder totals at most 50 * 1024 * 1024 =
     * 52,428,800 bytes, measuring the size again after each deletion.
     */
    private void cleanupPreviousAttachments(String sentDirectory) {
        File reportDir = new File(sentDirectory);
        long reportsSize = getFolderSize(reportDir);
        while (reportsSize > 50 * 1024 * 1024) {
            File oldFile = getOldestFile(sentDirectory, "*");
            oldFile.delete();
            reportsSize = getFolderSize(reportDir);
        }
    }

    /**
     * Deletes each path in the static cleanup list set by the last send.
     */
    private void doCleanup() {
        for (String fname : mFilesToCleanup) {
            File f = new File(fname);
            f.delete();
        }
    }

    /**
     * Returns true only when the permission helper reports the permission granted and the active
     * network is connected or connecting; a missing context or no active network gives false.
     */
    private boolean isOnline() {
        // 6: network permission request code
        mNetworkPerm =  PermissionsManager.requestPermissions(getActivity(), 6);
        if(mNetworkPerm) {
            boolean isOnline = false;
            Context mActContext = getContext();
            if (mActContext != null) {
                Context ctx = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                        mActContext.getApplicationContext() :
                        mActContext;

                ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    isOnline = ni.isConnectedOrConnecting();
                }
            }
            return isOnline;
        } else {
            return false;
        }
    }

    /**
     * Reads Build.SERIAL by reflection and returns null when the field cannot be read; sendMailExt
     * appends the value to the e-mail body.
     */
    private static String getDeviceSerialNumber() {
        try {
            return (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Shows a toast and returns false when no target address is stored.
     */
    private boolean isEmailProvided() {
        boolean result = false;
        String targetEmail = mPrefsManager.getReportSettings().getTargetEmail();

        if(targetEmail == null || targetEmail.isEmpty() ) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.email_address_not_provided), Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Validates the report, shows a progress dialog, then polls every 100 ms after a 50 ms delay
     * until ODU data is ready or about 5 seconds pass, and finally runs saveAndSendReport on the
     * main thread. Polling goes on only while ODU status is included, a device is connected and
     * the data is not ready; in any other case the first tick already sends.
     */
    private void submitReport() {
        if(isEmailProvided()) {
            // An invalid report is never sent; only error codes 1 to 9 show the dialog, and any
            // other code returns without a message.
            if (!InstallationReport.getInstance().getReport().validate()) {
                int errCode = InstallationReport.getInstance().getReport().getErrorCode();
                // error codes 1..9 report missing mandatory fields
                if(errCode == 1 ||
                   errCode == 2 ||
                   errCode == 3 ||
                   errCode == 4 ||
                   errCode == 5 ||
                   errCode == 6 ||
                   errCode == 7 ||
                   errCode == 8 ||
                   errCode == 9)
                {
                    new ValidationErrorDialogFragment().show(getChildFragmentManager(), null);
                }
                return;
            }

            // The button stays disabled until the progress dialog is dismissed, which stops a
            // second send from starting while one is running.
            sendBtn.setEnabled(false);
            mProgress = new ProgressDialog(getContext());
            mProgress.setMessage(getString(R.string.dropbox_login_in_progress) + "...");
            mProgress.setIndeterminate(true);
            // Dismissing the dialog, whether by the send or by the user, stops a still-running
            // countdown and re-enables the button.
            mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(mCountdownStarted) {
                        if(countdown != null) {
                            countdown.cancel(false);
                        }
                        mCountdownStarted = false;
                    }
                    sendBtn.setEnabled(true);
                }
            });
            mProgress.show();

            // The Handler is bound to the calling thread, here the main thread, so the posted send
            // runs on the UI thread where the charts are drawn.
            final Handler handler = new Handler();
            final ScheduledThreadPoolExecutor service = new ScheduledThreadPoolExecutor(1);
            // Keeps the periodic task running after the shutdown call below.
            service.setContinueExistingPeriodicTasksAfterShutdownPolicy(true);
            mCountdownStarted = true;
            countdown = service.scheduleAtFixedRate(new Runnable() {
                // waitTime counts ticks down from 50. The tick that sees 0 comes at 50 + 50 * 100
                // = 5050 ms and sends even if the data is still missing.
                int waitTime = 50;
                @Override
                public void run() {
                    // A tick that fires after the countdown was stopped does nothing.
                    if(!mCountdownStarted) return;
                    IOduListener.DeviceInfo deviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
                    if(mIncludeOduStatus && deviceInfo != null &&
                            deviceInfo.Connected && !InstallationReport.getInstance().dataIsReady() &&
                            waitTime > 0) {
                        android.util.Log.i(TAG, "collecting data: " + waitTime);
                    } else {
                        if(waitTime <= 0) {
                            android.util.Log.i(TAG, "collecting data out of time!");
                        } else {
                            android.util.Log.i(TAG, "collecting data ready!");
                        }
                        // The task cancels itself and clears the flag before posting, so the send
                        // is posted only once.
                        countdown.cancel(false);
                        mCountdownStarted = false;
                        handler.post(() -> {
                            saveAndSendReport();
                            if (mProgress != null && mProgress.isShowing()) {
                                mProgress.dismiss();
                            }
                        });
                    }
                    waitTime--;
                }
            }, 50L, 100L, TimeUnit.MILLISECONDS);
            // The executor ends its thread once the periodic task has been cancelled.
            service.shutdown();
        }
    }

    /**
     * Resends from the stored report's directory once a target address exists.
     */
    private void submitHistoryReport() {
        if(isEmailProvided()) {
            resendReport(new File(InstallationReport.getInstance().getReport().getDirectoryPath()));
        }
    }

    /**
     * Returns resources for a copy of the context's configuration with the locale replaced,
     * leaving the app's own configuration unchanged.
     */
    Resources getLocalizedResources(Context context, Locale locale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Resolves a string in mSelectedLanguage rather than the app locale, so chart labels and mail
     * texts match the report language.
     */
    private String getStringInSelectedLang(int stringId) {
        Resources localizedResources = getLocalizedResources(getContext(), new Locale(mSelectedLanguage));

        return localizedResources.getString(stringId);
    }

    /**
     * Builds a multi-attachment send intent addressed to to. It attaches each non-empty file, the
     * long-term-log chart when ODU status is included and its path is set, and the images. It then
     * grants read access to every app able to handle the intent and opens a chooser for a result.
     * Returns true once the chooser is started; exceptions reach the caller.
     */
    private boolean sendMailExt(Context ctx, String to,
                             String filenameXml,
                             String filenameTxt,
                             String filenamePdf,
                             String filenameCsv,
                             String filenameXlsx,
                             ArrayList<File> images) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        String subject = getStringInSelectedLang(R.string.installation_email_subject);
        // OEM_MULTICHOICE builds with a MultichoiceReport prefix the subject with the report type
        // and job type in brackets, e.g. "[T][J] subject" for type T and job type J.
        if (BuildConfig.OEM_BUILD == OemDefs.OEM_MULTICHOICE &&
            InstallationReport.getInstance().getReport() instanceof MultichoiceReport) {
            MultichoiceReport report = (MultichoiceReport)InstallationReport.getInstance().getReport();
            subject = String.format("[%s][%s] %s", report.getReportType().name(), report.getJobTypeString(), subject);
        }
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getStringInSelectedLang(R.string.installation_email_content) +  " " + getDeviceSerialNumber());
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
        ArrayList<Uri> uris = new ArrayList<>();
        if (!filenameXml.isEmpty()) {
            // Files are attached as FileProvider content URIs under the app's provider authority.
            uris.add(FileProvider.getUriForFile(ctx,
                     "tv.lanvalix.unicableclient.fileprovider",
                     new File(filenameXml)));
        }
        if (!filenameTxt.isEmpty()) {
            uris.add(FileProvider.getUriForFile(ctx,
                     "tv.lanvalix.unicableclient.fileprovider",
                     new File(filenameTxt)));
        }
        if (!filenamePdf.isEmpty()) {
            uris.add(FileProvider.getUriForFile(ctx,
                     "tv.lanvalix.unicableclient.fileprovider",
                     new File(filenamePdf)));
        }
        if (!filenameCsv.isEmpty()) {
            uris.add(FileProvider.getUriForFile(ctx,
                     "tv.lanvalix.unicableclient.fileprovider",
                     new File(filenameCsv)));
        }

        if (!filenameXlsx.isEmpty()) {
            uris.add(FileProvider.getUriForFile(ctx,
                                                "tv.lanvalix.unicableclient.fileprovider",
                                                new File(filenameXlsx)));
        }

        if(mIncludeOduStatus && InstallationReport.getInstance().getReport().getLtlFilePath().length() > 0) {
            uris.add(FileProvider.getUriForFile(ctx,
            "tv.lanvalix.unicableclient.fileprovider",
                    new File(InstallationReport.getInstance().getReport().getLtlFilePath())));
        }

        for (File image: images) {
            uris.add(FileProvider.getUriForFile(ctx,
                     "tv.lanvalix.unicableclient.fileprovider",
                     image));
        }

        // Each URI is granted for reading to every package that can handle the intent, because the
        // chooser's target is not known yet.
        List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (Uri uri : uris) {
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                ctx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // The flag also lets the chosen activity read the URIs in EXTRA_STREAM.
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.send_email)), REQUEST_SEND_EMAIL_FUNCTION);

        return true;
    }

    /**
     * Returns maxVal plus a tenth of the range, or plus 0.01 when that tenth is smaller; 5 to 15
     * gives 16, and 10 to 10 gives 10.01.
     */
    private float calcChartMaxValue(float minVal, float maxVal) {
        float val = (maxVal - minVal) / 10.0f;
        if (val < 0.01 ) {
            val = 0.01f;
        }
        return maxVal + val;
    }

    /**
     * Mirrors calcChartMaxValue below the range: 5 to 15 gives 4, and 10 to 10 gives 9.99.
     */
    private float calcChartMinValue(float minVal, float maxVal) {
        float val = (maxVal - minVal) / 10.0f;
        if (val < 0.01 ) {
            val = 0.01f;
        }
        return minVal - val;
    }

    /**
     * Alert dialog, placed at the top of the screen, telling the user that mandatory fields are
     * missing; submitReport shows it for validation error codes 1 to 9.
     */
    public static class ValidationErrorDialogFragment extends DialogFragment {
        public ValidationErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.warn_mandatory_fields_not_filled)
                    .setPositiveButton("OK", null)
                    .create();
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();
            return dialog;
        }
    }
}
