/*
 * Keeps one shared installation report per process and fills it from several sources: the outdoor
 * unit's status, user bands, long-term log totals, spectrum captures, Wi-Fi scan results and
 * per-transponder signal measurements. ODU data is gathered as a chain tracked by bits in
 * report.mUsageDataMask: getOduStatusInfo asks for device configuration and user bands,
 * updateUserBands sets bit 2 and asks for the log, the log's finish callback sets bit 8 and asks
 * for the spectrum configuration, and spectrum callbacks fetch one part at a time until every part
 * is complete. initializeContext must run before the first getInstance, and registerCallbacks must
 * run before any log or spectrum callback reaches this object. Measurements are saved with Java
 * serialization to a private file and read back later.
 */
package tv.lanvalix.unicableclient.installation.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermLogContener;
import tv.lanvalix.unicableclient.ui.odu.spectrum.Capture;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumConfiguration;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumContener;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumSample;
import tv.lanvalix.unicableclient.ui.settings.Reporting;

/**
 * Receives log and spectrum events as a callback target; the mOduStatusRequested and
 * mSpectrumRequestStarted flags decide whether an event moves the ODU chain forward or is ignored.
 */
public class InstallationReport implements LongTermLogContener.LongTermLogContenerCallBack, SpectrumContener.SpectrumContenerCallBack
{
    private final static String TAG = InstallationReport.class.getSimpleName();

    /**
     * Volatile so the unsynchronized null check in getInstance sees an instance fully built inside
     * getSync.
     */
    private static volatile InstallationReport ourInstance;
    /**
     * The live report that every update, measurement and Wi-Fi method reads and writes;
     * createNewReport and setReport replace it.
     */
    private Report report;
    /**
     * Holds the live report while setReport shows a copy of another report; restoreReportFromCache
     * puts it back and clears this field.
     */
    private Report cachedReport;
    private boolean mIsTransposedList = false;
    /**
     * Application context kept weakly, set by initializeContext; getCtx returns null once it has
     * been collected.
     */
    private static WeakReference<Context> mCtx;
    /**
     * Resources built with an English locale, so strings read from here, such as appName, are
     * English whatever the device language is.
     */
    private static Resources mRes;
    /**
     * Built once in the constructor and handed out through getGson.
     */
    private static Gson mGson;
    /**
     * True while a connected ODU is known; dataIsReady returns false and updateData skips the log
     * section while it is false.
     */
    private boolean includeOduStatus = false;
    /**
     * Set by getOduStatusInfo and cleared by cancelGetOduStatusInfo or a disconnect;
     * updateUserBands, updateLtl and the spectrum callbacks do nothing while it is false.
     */
    private boolean mOduStatusRequested = false;
    /**
     * Set when the app goes to the background so that notifyBackFromBackground knows to start the
     * status request once more.
     */
    private boolean mShouldRestartStatusRequest = false;
    /**
     * Set only by the two-argument init; NONE skips the Wi-Fi readiness check in dataIsReady and
     * ONE makes onlySelectedWifi return true.
     */
    private Reporting.WiFiScanningMode mWifiMode;
    /**
     * The app's internal files directory, the same directory openFileInput and openFileOutput use,
     * so clearPersistentMeasurementFile deletes the file that dumpMeasurements writes.
     */
    private static File mMeasurementsDbBaseDir;

    public static final String SIGNAL_FILENAME = "signal_list";
    /**
     * Lower end of the Wi-Fi level range: getPowerPercentage maps it to 0 percent, and the level
     * getters return it when no network matches.
     */
    private static final int MIN_DBM = -100;
    /**
     * Upper end of the range; levels at or above it map to 100 percent.
     */
    private static final int MAX_DBM = -50;
    /**
     * Set after the spectrum configuration is requested and cleared once every spectrum part is
     * complete, so a spectrum run is started only once at a time and the part loop stops after the
     * last part.
     */
    private boolean mSpectrumRequestStarted = false;

    private MeasureType mMeasureType = MeasureType.MEASURE_TYPE_NONE;


    /**
     * Returns null once the weakly held context has been collected.
     */
    public static Context getCtx()
    {
        return mCtx.get();
    }

    public static Resources getResCache()  {return mRes;}

    public static Gson getGson()
    {
        return mGson;
    }

    /**
     * Builds mRes; it does nothing when no context is available, and then mRes stays unset.
     */
    private static void initResCache()
    {
        Context context = getCtx();
        if (context == null)
        {
            return;
        }

        Configuration resConfig = context.getResources().getConfiguration();
        // Works on a copy so the configuration of the app's own resources keeps its locale.
        Configuration conf = new Configuration(resConfig);
        conf.setLocale(Locale.ENGLISH);
        mRes = context.createConfigurationContext(conf).getResources();
    }

    @Override
    public void startedCallBack() {

    }
    @Override
    public void progressCallBack() {

    }
    @Override
    public void dataCallBack() {
    }
    /**
     * Only result code 0 moves the chain on to updateLtl; any other code leaves bit 8 unset, so
     * this path never requests the spectrum.
     */
    @Override
    public void finishedCallBack(int resultCode) {
        if (resultCode == 0) {
            updateLtl();
        }
    }

    @Override
    public void startedReceivedCallBack(int resultCode) {
        SpectrumConfiguration config = SpectrumContener.getInstance().getConfigutration();
        if (config == null)
        {
            return;
        }

        updateSpectrumCapture(config);
    }

    @Override
    public void progressReceivedCallBack() {

    }

    @Override
    public void dataReceivedCallBack() {
        boolean received = false;
        if (mOduStatusRequested)
        {
            received = handleSpectrumData();
        }

        if (mSpectrumRequestStarted && received)
        {
            requestNextSpectrumPart();
        }
    }

    @Override
    public void finishedReceivedCallBack() {

    }

    @Override
    public void configReceivedCallBack() {
        requestNextSpectrumPart();
    }


    /**
     * The kind of signal measurement in progress; it is saved to preferences by name in
     * dumpMeasurements and read back with valueOf in loadMeasurements.
     */
    public enum MeasureType
    {
        MEASURE_TYPE_NONE,
        MEASURE_TYPE_4TP,
        MEASURE_TYPE_TP_LIST,
        MEASURE_TYPE_TRANSPOSED,
        MEASURE_TYPE_4TP_MOSAIC
    }

    /**
     * Private so instances come only from getSync; createNewReport reads mRes, so
     * initializeContext must have run before this.
     */
    private InstallationReport()
    {
        mGson = new GsonBuilder().create();
        createNewReport();
    }

    public Report getReport()
    {
        return this.report;
    }

    public boolean dataIsReady()
    {
        boolean isDataReady = false;
        if (includeOduStatus)
        {
            if (report.isDataReady())
            {
                isDataReady = true;
                if (mWifiMode != Reporting.WiFiScanningMode.NONE)
                {
                    report.isWifiReady();
                }
            }
        }

        return isDataReady;
    }

    public boolean isTransposedList() {
        return mIsTransposedList;
    }

    public void setIsTransposedList(boolean isTransposedList) {
        this.mIsTransposedList = isTransposedList;
    }

    public MeasureType getMeasureType()
    {
        return mMeasureType;
    }

    public boolean isOduStatusRequested()
    {
        return mOduStatusRequested;
    }

    public static InstallationReport getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = getSync();
        }

        return ourInstance;
    }

    private static synchronized InstallationReport getSync()
    {
        if (ourInstance == null)
        {
            ourInstance = new InstallationReport();
        }
        return ourInstance;
    }

    public void createNewReport()
    {
        if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_MULTICHOICE))
        {
            report  = new MultichoiceReport();
        }
        else
        {
            report  = new Report();
        }

        report.appName = mRes.getString(R.string.app_name);
    }

    public boolean getIncludeOduStatus() {
        return includeOduStatus;
    }

    public void setIncludeOduStatus(boolean includeOduStatus) {
        this.includeOduStatus = includeOduStatus;
    }

    public Reporting.WiFiScanningMode getWifiMode()
    {
        return mWifiMode;
    }

    public void init(Context context, Reporting.WiFiScanningMode wifiScanningMode)
    {
        mWifiMode = wifiScanningMode;
        restoreReportFromCache();
        initCommon(context);
    }

    public void init(Context context)
    {
        initCommon(context);
    }

    /**
     * Copies font assets, cancels any pending ODU requests and resets their flags, and sets up the
     * report. A connected ODU then sets usage bit 4 and includeOduStatus. A null or disconnected
     * device clears includeOduStatus and is still stored in the report.
     */
    public void initCommon(Context context) {
        copyAssets(context);

        cancelGetOduStatusInfo();
        report.setup();
        IOduListener.DeviceInfo deviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
        if (deviceInfo != null && deviceInfo.Connected) {
            includeOduStatus = true;
            report.setDataMask(4);
        } else {
            includeOduStatus = false;
        }
        report.setDeviceInfo(deviceInfo);
    }

    public static void initializeContext(Context context)
    {
        mCtx = new WeakReference<>(context.getApplicationContext());
        initResCache();
        mMeasurementsDbBaseDir = mCtx.get().getFilesDir();
    }

    /**
     * Requests ODU data from the first missing stage. The configuration request depends only on
     * bit 1; the rest is an else-if chain, so only one of user bands, log or spectrum is asked
     * for, and later stages follow from callbacks. For example, mask 6 (bits 2 and 4) requests the
     * configuration and then the log, because bit 2 is set and bit 8 is not.
     */
    public void getOduStatusInfo()
    {
        Log.i(TAG, "getOduStatusInfo: ODU status requested: " + mOduStatusRequested + ", data mask: " + report.mUsageDataMask);
        mOduStatusRequested = true;
        DeviceCommunicationManager.getInstance().getProgSn();
        DeviceCommunicationManager.getInstance().getProgFirmwareVersion();
        Log.i(TAG, "getOduStatusInfo: data mask: " + report.mUsageDataMask);
        if((report.mUsageDataMask & 1) == 0)
        {
            DeviceCommunicationManager.getInstance().getDeviceConfiguration(false, true);
        }
        if ((report.mUsageDataMask & 2) == 0)
        {
            DeviceCommunicationManager.getInstance().getUserBands(false);
        } else if ((report.mUsageDataMask & 8) == 0) {
            requestLtlData();
        } else if ((report.mUsageDataMask & 0x10) == 0)
        {
            requestSpectrumData();
        }
    }

    /**
     * Cancels every source the chain can be waiting on and clears all three flags, so callbacks
     * that still arrive afterwards are ignored.
     */
    public void cancelGetOduStatusInfo()
    {
        DeviceCommunicationManager.getInstance().cancelGetDeviceConfiguration();
        DeviceCommunicationManager.getInstance().cancelGetUserBands();
        LongTermLogContener.getInstance().cancel();
        SpectrumContener.getInstance().cancel();

        mOduStatusRequested = false;
        mSpectrumRequestStarted = false;
        mShouldRestartStatusRequest = false;
    }


    public void updateWifiList(List<ScanResult> wifiNetworksList, IReportDataListener listener)
    {
        report.clearWifiList();
        if (wifiNetworksList.size() > 0)
        {
            for (ScanResult sc: wifiNetworksList )
            {
                Log.i(TAG, "WiFi add " + sc.BSSID + " " + sc.SSID + " " + sc.level);
                report.addWifiNetwork(sc);
            }
        }
        else
        {
            Log.i(TAG, "WiFi scan results list is empty :(");
        }

        if (listener != null)
        {
            listener.onWiFiListChanged();
        }


        // Bit 32 is set even when the scan returned no networks.
        report.setDataMask(32);
    }

    public void updateDeviceInfo(IOduListener.DeviceInfo deviceInfo, IReportDataListener listener)
    {
        // This block runs only when the device is new, its item number differs or its connection
        // state changed, so repeated identical updates do not notify the listener again.
        if (deviceInfo != null && (report.mDeviceInfo == null || report.mDeviceInfo.ItemNumber != deviceInfo.ItemNumber || report.mDeviceInfo.Connected != deviceInfo.Connected))
        {
            report.mDeviceInfo = deviceInfo;
            if (!report.mDeviceInfo.Connected)
            {
                includeOduStatus = false;
                if (listener !=  null)
                {
                    listener.onOduStatusChange(false);
                }
            }
            else
            {
                includeOduStatus = true;
                if (listener !=  null)
                {
                    listener.onOduStatusChange(true);
                }
                // A reconnect may restart a status request that was stopped when the app went to
                // the background.
                notifyBackFromBackground();
            }
        }

        // This block runs on every call with known device info.
        if (report.mDeviceInfo != null) {
            if (report.mDeviceInfo.Connected) {
                report.setDataMask(4);
            } else {
                // A disconnect drops all ODU data and resets both masks and both request flags, so
                // the next getOduStatusInfo starts from the first stage; resetting the usage mask
                // also clears the Wi-Fi bit 32.
                report.clearOduData();
                report.mUsageDataMask = 0;
                report.mSpectrumDataMask = 0;
                mOduStatusRequested = false;
                mSpectrumRequestStarted = false;
            }
        }
    }

    /**
     * Stores the user bands and marks bit 2 only while a status request is active, then moves on
     * to the log stage.
     */
    public void updateUserBands(UserBand[] bands)
    {
        Log.i(TAG, "updateUserBands: ODU status requested: " + mOduStatusRequested + ", data mask: " + report.mUsageDataMask);
        // check if odu status was requested or not
        if (mOduStatusRequested)
        {
            report.setDataMask(2);
            report.setUbFreqs(bands);
            requestLtlData();
        }
    }

    /**
     * Marks the log stage done with bit 8 and moves on to the spectrum stage; it is ignored when
     * no status request is active.
     */
    public void updateLtl()
    {
        Log.i(TAG, "updateLtl: ODU status requested: " + mOduStatusRequested + ", data mask: " + report.mUsageDataMask);
        // check if odu status was requested or not
        if (mOduStatusRequested)
        {
            report.setDataMask(8);
            requestSpectrumData();
        }
    }

    /**
     * Records that a status request may be interrupted; the request itself is not cancelled here.
     */
    public void notifyGoToBackground()
    {
        mShouldRestartStatusRequest = true;
    }

    /**
     * Restarts the status request at most once per trip to the background, and only when the data
     * is not yet complete.
     */
    public void notifyBackFromBackground()
    {
        if (mShouldRestartStatusRequest && !dataIsReady())
        {
            getOduStatusInfo();
            mShouldRestartStatusRequest = false;
        }


    }

    /**
     * Starts a log download only for a connected device that supports it and only when bit 8 is
     * still unset.
     */
    private void requestLtlData()
    {
        if (report.mDeviceInfo != null && report.mDeviceInfo.Connected && report.mDeviceInfo.isLongTermLogSupported() && (report.mUsageDataMask & 8) == 0)
        {
            // A fresh download starts when the previous one was cancelled or is not running; a
            // download still in progress is left to finish and will report through
            // finishedCallBack.
            if (LongTermLogContener.getInstance().isCancelled() || !LongTermLogContener.getInstance().inProgress())
            {
                LongTermLogContener.getInstance().get(true);
            }
            else
            {
                Log.i(TAG, "LTL in progress... waiting");
            }
        }
    }

    /**
     * Asks for the spectrum configuration once per run; the chain continues in
     * configReceivedCallBack. The started flag blocks a second run until handleSpectrumData sees
     * every part complete or cancelGetOduStatusInfo resets it.
     */
    private void requestSpectrumData()
    {
        if (report.mDeviceInfo != null && report.mDeviceInfo.Connected && report.isSpectrumSupported() && (report.mUsageDataMask & 0x10) == 0 && mOduStatusRequested &&  !mSpectrumRequestStarted)
        {
            requestSpectrumConfig();
            mSpectrumRequestStarted = true;
        }
    }


    /**
     * Picks the report quarter from the configuration: wideband parts split only by polarization
     * (WH, WV), others by polarization and band (VL, HL, VH, HH). A configuration matching none of
     * these leaves the report unchanged.
     */
    private void updateSpectrumCapture(SpectrumConfiguration configuration)
    {
        Report.SpectrumCapture.Quarter quarter = null;
        // The step is the range width divided by the sample count; for example a range from 950 to
        // 2150 with 600 samples gives a step of 2.
        Capture newCapture = new Capture(configuration.GetRangeStart(), (configuration.GetRangeStop() - configuration.GetRangeStart())/configuration.GetSamples(), configuration.GetSamples());
        if (configuration.isWideBand())
        {
            if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.HORIZONTAL.getValue())
            {
                Log.i(TAG, "createSpectrumCapture: WH");
                quarter = Report.SpectrumCapture.Quarter.WH;
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.VERTICAL.getValue())
            {
                Log.i(TAG, "createSpectrumCapture: WV");
                quarter = Report.SpectrumCapture.Quarter.WV;
            }
        }
        else
        {
            if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.VERTICAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.LOW.getValue())
            {
                Log.i(TAG, "createSpectrumCapture: VL");
                quarter = Report.SpectrumCapture.Quarter.VL;
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.HORIZONTAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.LOW.getValue())
            {
                Log.i(TAG, "createSpectrumCapture: HL");
                quarter = Report.SpectrumCapture.Quarter.HL;
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.VERTICAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.HIGH.getValue())
            {
                Log.i(TAG, "createSpectrumCapture: VH");
                quarter = Report.SpectrumCapture.Quarter.VH;
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.HORIZONTAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.HIGH.getValue())
            {
                Log.i(TAG, "createSpectrumCapture: HH");
                quarter = Report.SpectrumCapture.Quarter.HH;
            }
        }
        if (quarter != null)
        {
            // An existing capture for the quarter is kept, so the freshly built one is used only
            // the first time that quarter is seen, and later samples are appended to the kept one.
            Report.SpectrumCapture capture = report.mSpectrumCaptures.get(quarter);
            if (capture == null)
            {
                capture = new Report.SpectrumCapture(quarter, newCapture);
            }

            report.mSpectrumCaptures.put(quarter, capture);
        }
    }

    /**
     * Stores the samples of the part just received and returns whether that part is complete.
     */
    private boolean handleSpectrumData()
    {
        SpectrumConfiguration configuration = SpectrumContener.getInstance().getConfigutration();
        SpectrumSample[] samples = SpectrumContener.getInstance().getData();

        Report.SpectrumCapture capture = null;
        // A part counts as complete only when the number of samples equals the count in the
        // configuration; only then is its bit set in mSpectrumDataMask.
        boolean isDataComplete = samples.length == configuration.GetSamples();
        if (configuration.isWideBand())
        {
            // wideband parts: 0x10 = WH, 0x20 = WV
            if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.HORIZONTAL.getValue())
            {
                Log.i(TAG, "handleSpectrumData: WH");
                if (isDataComplete)
                {
                    report.mSpectrumDataMask |= 0x10;
                }
                capture = report.mSpectrumCaptures.get(Report.SpectrumCapture.Quarter.WH);
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.VERTICAL.getValue())
            {
                Log.i(TAG, "handleSpectrumData: WV");
                if (isDataComplete)
                {
                    report.mSpectrumDataMask |= 0x20;
                }
                capture = report.mSpectrumCaptures.get(Report.SpectrumCapture.Quarter.WV);
            }

            // Both wideband bits set (0x30) means the whole spectrum is in, so usage bit 0x10 is
            // set and the run ends.
            if (report.mSpectrumDataMask == (0x10 | 0x20))
            {
                report.mUsageDataMask |= 0x10;
                mSpectrumRequestStarted = false;
            }
        }
        else
        {
            // quattro parts: 1 = VL, 2 = HL, 4 = VH, 8 = HH
            if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.VERTICAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.LOW.getValue())
            {
                Log.i(TAG, "handleSpectrumData: VL");
                if (isDataComplete)
                {
                    report.mSpectrumDataMask |= 1;
                }
                capture = report.mSpectrumCaptures.get(Report.SpectrumCapture.Quarter.VL);
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.HORIZONTAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.LOW.getValue())
            {
                Log.i(TAG, "handleSpectrumData: HL");
                if (isDataComplete)
                {
                    report.mSpectrumDataMask |= 2;
                }
                capture = report.mSpectrumCaptures.get(Report.SpectrumCapture.Quarter.HL);
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.VERTICAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.HIGH.getValue())
            {
                Log.i(TAG, "handleSpectrumData: VH");
                if (isDataComplete)
                {
                    report.mSpectrumDataMask |= 4;
                }
                capture = report.mSpectrumCaptures.get(Report.SpectrumCapture.Quarter.VH);
            }
            else if (configuration.GetPolarization() == SpectrumConfiguration.Polarization.HORIZONTAL.getValue() && configuration.GetBand() == SpectrumConfiguration.Band.HIGH.getValue())
            {
                Log.i(TAG, "handleSpectrumData: HH");
                if (isDataComplete)
                {
                    report.mSpectrumDataMask |= 8;
                }
                capture = report.mSpectrumCaptures.get(Report.SpectrumCapture.Quarter.HH);
            }

            // Example: after VL, HL and VH the mask is 7; a complete HH part makes it 15, which
            // sets usage bit 0x10 and ends the run.
            if (report.mSpectrumDataMask == (1 | 2 | 4 | 8))
            {
                report.mUsageDataMask |= 0x10;
                mSpectrumRequestStarted = false;
            }
        }

        // Samples are appended whether or not the part is complete; no capture is found when the
        // configuration matches no quarter.
        if (capture != null)
        {
            capture.capture.append(samples);
        }

        return isDataComplete;
    }

    private void requestSpectrumConfig()
    {
        SpectrumContener.getInstance().getConf();
    }

    /**
     * Chooses the next spectrum part from the bits still missing; it stops when no status request
     * is active or no configuration is known yet.
     */
    private void requestNextSpectrumPart()
    {
        if (!mOduStatusRequested)
        {
            return;
        }

        SpectrumConfiguration configuration = SpectrumContener.getInstance().getConfigutration();
        if (configuration ==  null)
        {
            return;
        }

        Log.i(TAG, "requestNextSpectrumPart: spectrum data mask: " + report.mSpectrumDataMask);

        if (configuration.isWideBand())
        {
            requestNextWidebandSpectrumPart(configuration);
        }
        else
        {
            requestNextQuattroSpectrumPart(configuration);
        }
    }

    /**
     * Requests the first quarter whose bit is unset, in the order VL, HL, VH, HH, reusing the
     * sample count and frequency range of the current configuration; nothing is requested once all
     * four bits are set.
     */
    private void requestNextQuattroSpectrumPart(SpectrumConfiguration configuration)
    {
        SpectrumConfiguration partSpectrumConfig = null;
        if ((report.mSpectrumDataMask & 1) == 0)
        {
            partSpectrumConfig = new SpectrumConfiguration(SpectrumConfiguration.Band.LOW, SpectrumConfiguration.Polarization.VERTICAL, false, configuration.GetSamples(), configuration.GetRangeStart(), configuration.GetRangeStop(), configuration.GetRangeStep());
        }
        else if ((report.mSpectrumDataMask & 2) == 0)
        {
            partSpectrumConfig = new SpectrumConfiguration(SpectrumConfiguration.Band.LOW, SpectrumConfiguration.Polarization.HORIZONTAL, false, configuration.GetSamples(), configuration.GetRangeStart(), configuration.GetRangeStop(), configuration.GetRangeStep());
        }
        else if ((report.mSpectrumDataMask & 4) == 0)
        {
            partSpectrumConfig = new SpectrumConfiguration(SpectrumConfiguration.Band.HIGH, SpectrumConfiguration.Polarization.VERTICAL, false, configuration.GetSamples(), configuration.GetRangeStart(), configuration.GetRangeStop(), configuration.GetRangeStep());
        }
        else if ((report.mSpectrumDataMask & 8) == 0)
        {
            partSpectrumConfig = new SpectrumConfiguration(SpectrumConfiguration.Band.HIGH, SpectrumConfiguration.Polarization.HORIZONTAL, false, configuration.GetSamples(), configuration.GetRangeStart(), configuration.GetRangeStop(), configuration.GetRangeStep());
        }

        if (partSpectrumConfig != null)
        {
            SpectrumContener.getInstance().startSpectrumAcquisition(partSpectrumConfig, true);
        }
    }

    /**
     * Requests the horizontal wideband part first and then the vertical one, both with the low
     * band value and the wideband flag set, keeping the current sample count and range.
     */
    private void requestNextWidebandSpectrumPart(SpectrumConfiguration configuration)
    {
        SpectrumConfiguration partSpectrumConfig = null;
        if ((report.mSpectrumDataMask & 0x10) == 0)
        {
            partSpectrumConfig = new SpectrumConfiguration(SpectrumConfiguration.Band.LOW, SpectrumConfiguration.Polarization.HORIZONTAL, true, configuration.GetSamples(), configuration.GetRangeStart(), configuration.GetRangeStop(), configuration.GetRangeStep());
        }
        else if ((report.mSpectrumDataMask & 0x20) == 0)
        {
            partSpectrumConfig = new SpectrumConfiguration(SpectrumConfiguration.Band.LOW, SpectrumConfiguration.Polarization.VERTICAL, true, configuration.GetSamples(), configuration.GetRangeStart(), configuration.GetRangeStop(), configuration.GetRangeStep());
        }

        if (partSpectrumConfig != null)
        {
            SpectrumContener.getInstance().startSpectrumAcquisition(partSpectrumConfig, true);
        }
    }

    /**
     * Must be called before getOduStatusInfo; without it the log and spectrum callbacks never
     * reach this object and the chain stops after the user bands.
     */
    public void registerCallbacks()
    {
        LongTermLogContener.getInstance().register(this);
        SpectrumContener.getInstance().register(this);
    }

    public void unregisterCallbacks()
    {
        LongTermLogContener.getInstance().unregister(this);
        SpectrumContener.getInstance().unregister(this);
    }

    /**
     * Clears the map path when the downloaded map file is absent; an existing file leaves the
     * stored path as it was.
     */
    public void checkMapFilePresence(Context context) {
        File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File mapFileObj = new File(external, "location_map.jpg");
        if (!mapFileObj.exists()) {
            report.setMapFilePath("");
        }
    }

    /**
     * Arabic uses English month names in the build date; every other language uses the device's
     * default locale.
     */
    private String formatBuildTime(Context context)
    {
        // check if arabic language
        String languageToLoad  = context.getResources().getConfiguration().locale.getLanguage();

        if ( languageToLoad.equals( "ar" ) )
        {
            return new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH).format(tv.lanvalix.unicableclient.BuildConfig.BUILD_TIME);
        }
        else
        {
            return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(tv.lanvalix.unicableclient.BuildConfig.BUILD_TIME);
        }
    }

    /**
     * Builds a string of the form "versionName (Android release) - build: Mon dd, yyyy"; if the
     * package cannot be found, the previous version text stays.
     */
    public void updateAppVersion(Context context)
    {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            report.mAppVersion = pInfo.versionName + " (Android " + Build.VERSION.RELEASE + ") " + "- build: " + formatBuildTime(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the report with the current date and time and, when an ODU is included, with the
     * long-term log totals.
     */
    public void updateData(Context context)
    {
        updateAppVersion( context );

        // check if arabic language
        String languageToLoad  = context.getResources().getConfiguration().locale.getLanguage();

        // As in formatBuildTime, Arabic uses English formatting so the digits in the date and hour
        // are Western ones.
        if ( languageToLoad.equals( "ar" ) )
        {
            report.setDate(new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date()));
            report.setHour(new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date()));
        }
        else
        {
            report.setDate(new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date()));
            report.setHour(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        }

        if (includeOduStatus) {
            if (report.mDeviceInfo != null && report.mDeviceInfo.isLongTermLogSupported()) {
                report.mLtlStatus.setReboots(LongTermLogContener.getInstance().getReboots());
                report.mLtlStatus.setMinTemp(LongTermLogContener.getInstance().getMinTemp());
                report.mLtlStatus.setMaxTemp(LongTermLogContener.getInstance().getMaxTemp());
                report.mLtlStatus.setHours(LongTermLogContener.getInstance().getHours());
            } else {
                report.mLtlStatus.setReboots(0);
                report.mLtlStatus.setMinTemp(0);
                report.mLtlStatus.setMaxTemp(0);
                report.mLtlStatus.setHours(0);
            }
        }
    }

    /**
     * Writes the bundled logo as a JPEG only when the file does not exist yet; the report always
     * gets the file path afterwards, even when writing failed.
     */
    public void prepareLogoFile(Context context)
    {
        File out = FileHelper.getReportLogoPath(context);
        if (!out.exists())
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.report_logo);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                bm.recycle();
                report.setLogoFilePath(out.getAbsolutePath());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        report.setLogoFilePath(out.getAbsolutePath());
    }

    /**
     * Returns resources for the given locale, working on a copy of the configuration so the
     * context's own settings are not changed.
     */
    private Resources getLocalizedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Lists every string resource as a pair of English and localized text, found through
     * reflection over R.string. An entry whose lookup throws NotFoundException is logged and
     * skipped, so the list can be shorter than the field count.
     */
    public List<Pair> createLangMap(Context context, String language) {
        // Pairs of English and localized text for every string resource
        List<Pair> data = new LinkedList<>();
        Field[] res = R.string.class.getDeclaredFields();
        Resources languageResources = getLocalizedResources(context, new Locale(language));
        Resources englishResource = getLocalizedResources(context, new Locale("en"));
        for (int i = 0; i < res.length; i++) {
            int resId = languageResources.getIdentifier(res[i].getName(), "string", context.getPackageName());
            try {
                String engValue = englishResource.getString(resId);
                String resValue = languageResources.getString(resId);
                data.add(new Pair(engValue, resValue));
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

        }

        return data;
    }

    /**
     * Any write failure is logged. The file is still created (empty) when the report has no JSON.
     */
    public void writeJsonHistory(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            if (report.getReportJson() != null)
                out.write(report.getReportJson().getBytes());
        } catch (IOException e) {
            Log.e(TAG, "Failed to write JSON history: " + path, e);
        }
    }

    /**
     * Copies every .ttf file from the root of the assets into the app's external files directory,
     * overwriting existing copies each time initCommon runs; other assets are skipped.
     */
    private void copyAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            if (!filename.endsWith(".ttf")) {
                continue;
            }
            try {
                in = assetManager.open(filename);
                File outFile = new File(context.getExternalFilesDir(null), filename);
                out = new FileOutputStream(outFile);
                FileHelper.copyFile(in, out);
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                // Streams are closed in finally so a failed copy does not leave them open; close
                // errors are ignored.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Shows a copy of another report in place of the live one.
     */
    public void setReport(Report report)
    {
        // Only the first call saves the live report, so later calls do not overwrite it and
        // restoreReportFromCache always returns the original.
        if (cachedReport == null)
        {
            cachedReport = this.report;
        }
        // The copy type follows the current report type; when the current one is a Multichoice
        // report, the given report is cast to that type.
        if (this.report instanceof MultichoiceReport) {
            this.report = new MultichoiceReport((MultichoiceReport)report);
        }
        else
        {
            this.report = new Report(report);
        }

        // Selects the first Wi-Fi network of the copied report, taking its BSSID and level.
        if (this.report.getWiFiNetworksList().size() > 0)
        {
            this.report.mSelectedNetwork.BSSID = this.report.getWiFiNetworksList().get(0).BSSID;
            this.report.mSelectedNetwork.level = this.report.getWiFiNetworksList().get(0).level;
        }
    }

    public void restoreReportFromCache()
    {
        if (cachedReport != null)
        {
            report = cachedReport;
            cachedReport = null;
        }
    }

    /**
     * Returns the number of entries in the first transponder's list, or 0 when there is no list or
     * the first one is null.
     */
    public int getMeasurementsCount()
    {
        if (report.signalMeasurements == null || report.signalMeasurements.isEmpty() || report.signalMeasurements.get(0) == null)
        {
            return 0;
        }

        return report.signalMeasurements.get(0).size();
    }

    /**
     * Averages the MER per position across all transponder lists. Each locked value is rounded to
     * 0.1 before it is added and the average is rounded again. Returns null when there are no
     * lists, no locked value or any exception.
     */
    public float[] getAvgMer()
    {
        try
        {
            if (report.signalMeasurements == null || report.signalMeasurements.size() <= 0)
            {
                return null;
            }

            float[] avg_mer = new float[report.signalMeasurements.get(0).size()];
            int[] counters = new int[report.signalMeasurements.get(0).size()];

            boolean hasValues = false;
            for (ArrayList<SignalRequestData> data : report.signalMeasurements)
            {
                int index = 0;
                // The position moves on only for non-null locked entries, so locked values of each
                // list are packed from position 0. For example, lists [9.04, 10.0] and [11.0,
                // unlocked] give 9.0+11.0 over 2 = 10.0 at position 0 and 10.0 over 1 = 10.0 at
                // position 1.
                for (SignalRequestData srd : data)
                {
                    if (srd != null) {
                        if (srd.getTpSignal().getLock()) {
                            avg_mer[index] += ((float) Math.round(srd.getTpSignal().getMerDb() * 10.0) / 10.0);
                            counters[index]++;
                            index++;
                        }
                    }
                }
            }
            // Positions with no locked value stay 0 in the result.
            for (int i = 0; i < avg_mer.length; i++)
            {
                if (counters[i] > 0)
                {
                    avg_mer[i] = avg_mer[i] / counters[i];
                    avg_mer[i] = (float)(Math.round(avg_mer[i] * 10.0) / 10.0);
                    hasValues = true;
                }
            }

            return  (hasValues == true) ? avg_mer : null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same method as getAvgMer, applied to signal strength in dBm when showDbm is true and in dBuV
     * otherwise; results are rounded to 0.1.
     */
    public float[] getAvgStrength(boolean showDbm) {
        try {
            if (report.signalMeasurements == null || report.signalMeasurements.size() <= 0) {
                return null;
            }
            float[] avgStrength = new float[report.signalMeasurements.get(0).size()];
            int[] counters = new int[report.signalMeasurements.get(0).size()];

            int index;
            boolean hasValues = false;
            for (ArrayList<SignalRequestData> data : report.signalMeasurements) {
                index = 0;
                for (SignalRequestData srd : data) {
                    if (srd != null) {
                        if (srd.getTpSignal().getLock()) {
                            float dbValue = showDbm ? srd.getTpSignal().getStrengthDbm() : srd.getTpSignal().getStrengthDbuv();
                            avgStrength[index] += (float) Math.round(dbValue * 10.0) / 10.0;
                            counters[index]++;
                            index++;
                        }
                    }
                }
            }
            for (int i = 0; i < avgStrength.length; i++) {
                if (counters[i] > 0) {
                    avgStrength[i] = avgStrength[i] / counters[i];
                    avgStrength[i] = (float) (Math.round(avgStrength[i] * 10.0) / 10.0);
                    hasValues = true;
                }
            }
            return (hasValues == true) ? avgStrength : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the measure type is recorded.
     */
    public void setMeasurement(MeasureType measureType, int index)
    {
        this.mMeasureType = measureType;
    }

    /**
     * Inserts row[j] at the given position of transponder list j; lists beyond the row's length
     * are left untouched, and a position larger than a list's size makes ArrayList.add throw.
     */
    public void setMeasurement(int index, SignalRequestData[] row)
    {
        if (row != null)
        {
            for (int j = 0; j < report.signalMeasurements.size(); j++)
            {
                if (j < row.length)
                {
                    report.signalMeasurements.get(j).add(index, row[j]);
                }
            }
        }
    }

    /**
     * A transponder index outside the list range is ignored.
     */
    public void setMeasurement(int selected, int index, SignalRequestData rm)
    {
        if ( selected >= 0 && selected < report.signalMeasurements.size())
        {
            report.signalMeasurements.get(selected).add(index, rm);
        }
    }

    /**
     * Removes the last entry of each non-empty transponder list, undoing one row added at the end.
     */
    public void clearLastMeasurement()
    {
        if (report.signalMeasurements != null && report.signalMeasurements.size() > 0)
        {
            for (int i = 0; i < report.signalMeasurements.size(); i++)
            {
                if (report.signalMeasurements.get(i).size() > 0)
                {
                    report.signalMeasurements.get(i).remove(report.signalMeasurements.get(i).size() - 1);
                }
            }
        }
    }

    /**
     * Also removes the transponder lists themselves, so prepareMeasurementsLists must run before
     * rows can be added again.
     */
    public void clearMeasurements()
    {
        report.signalMeasurements.clear();

        clearPersistentMeasurementFile();
    }

    public void clearPersistentMeasurementFile()
    {
        new File(mMeasurementsDbBaseDir, SIGNAL_FILENAME).delete();
    }

    /**
     * Replaces the measurements with those from the private file and reads the measure type from
     * preferences. Any failure, including a missing file, is caught and printed, and the
     * measurements stay as they were.
     */
    public void loadMeasurements(Context context)
    {
        if (context == null)
        {
            return;
        }

        try (FileInputStream fis = context.openFileInput(SIGNAL_FILENAME))
        {
            ObjectInputStream ois = new ObjectInputStream(fis);
            ArrayList<ArrayList<SignalRequestData>> result = new ArrayList<ArrayList<SignalRequestData>>();
            Object readObject = ois.readObject();

            if (readObject instanceof ArrayList<?>)
            {
                for (Object tpList : (ArrayList<?>) readObject)
                {
                    result.add(new ArrayList<SignalRequestData>());
                    if (tpList instanceof ArrayList<?>)
                    {
                        // Each entry is appended after the elements already in the list, so the
                        // loaded order matches the file order.
                        int tpIndex = result.size() > 0 ? result.size() - 1 : 0;
                        int measIndex = 0;
                        for (Object meas : (ArrayList<?>) tpList)
                        {
                            measIndex = result.get(tpIndex).size();
                            // Entries that are not SignalRequestData are stored as null, which the
                            // averaging methods skip.
                            SignalRequestData srd = meas instanceof SignalRequestData ? (SignalRequestData)meas : null;
                            result.get(tpIndex).add(measIndex, srd);
                        }
                    }

                }
            }

            this.report.signalMeasurements = result;
            PrefsManager pm = new PrefsManager(context);
            // An unknown stored name makes valueOf throw, which is caught after the loaded lists
            // are already in place, so only the measure type stays unchanged.
            mMeasureType = MeasureType.valueOf(pm.getMeasurementType());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the measurement lists into the private file that loadMeasurements reads and saves
     * the measure type by name to preferences; failures are printed and nothing else happens.
     */
    public void dumpMeasurements(Context context)
    {
        if (context == null)
        {
            return;
        }

        try (FileOutputStream fos = context.openFileOutput(SIGNAL_FILENAME, Context.MODE_PRIVATE))
        {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(report.signalMeasurements);
            PrefsManager pm = new PrefsManager(context);
            pm.setMeasurementType(mMeasureType.name());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getMeasurementsListsSize()
    {
        return report.signalMeasurements.size();
    }

    /**
     * Discards the old measurements and the saved file, then creates one empty list per
     * transponder; a tpCount of 0 leaves no lists.
     */
    public void prepareMeasurementsLists(MeasureType measureType, int tpCount)
    {
        mMeasureType = measureType;
        clearMeasurements();
        for (int j = 0; j < tpCount; j++)
        {
            report.signalMeasurements.add(new ArrayList<SignalRequestData>());
        }
    }

    /**
     * Copies each photo, the logo and the map into the destination folder under their own file
     * names. Each copy has its own error handling, so one failed file does not stop the rest.
     */
    public void saveReportHistory(String destinationPath)
    {
        for (String f: report.getPhotosList())
        {
            try {
                // Empty photo paths are skipped.
                if (f.length() > 0)
                {
                    try (FileInputStream in = new FileInputStream(f);
                         FileOutputStream out = new FileOutputStream(destinationPath + File.separator + new File(f).getName() )) {
                        FileHelper.copyFile(in, out);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (report.getLogoFilePath() != null && report.getLogoFilePath().length() > 0)
            {
                try (FileInputStream in = new FileInputStream(report.getLogoFilePath());
                     FileOutputStream out = new FileOutputStream(destinationPath + File.separator + new File(report.getLogoFilePath()).getName() )) {
                    FileHelper.copyFile(in, out);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (report.getMapFilePath() != null && report.getMapFilePath().length() > 0)
            {
                try (FileInputStream in = new FileInputStream(report.getMapFilePath());
                     FileOutputStream out = new FileOutputStream(destinationPath + File.separator + new File(report.getMapFilePath()).getName() )) {
                    FileHelper.copyFile(in, out);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a Wi-Fi icon from the signal level, with a lock variant unless the capabilities name
     * neither WPA nor WEP. For example, -60 gives three bars and -75 gives one bar; below -80 the
     * zero-bar icon is used with no lock variant.
     */
    public int getIcon(int rssi, String capabilities)
    {
        boolean isOpenNetwork = !capabilities.contains("WPA") && !capabilities.contains("WEP");
        int result;

        if (rssi >= -50)
        {
            result = (isOpenNetwork == true) ? R.drawable.ic_signal_wifi_4_bar_black_24dp : R.drawable.ic_signal_wifi_4_bar_lock_black_24dp;
        }
        else if (rssi >= -67)
        {
            result = (isOpenNetwork == true) ? R.drawable.ic_signal_wifi_3_bar_black_24dp : R.drawable.ic_signal_wifi_3_bar_lock_black_24dp;
        }
        else if (rssi >= -70)
        {
            result = (isOpenNetwork == true) ? R.drawable.ic_signal_wifi_2_bar_black_24dp : R.drawable.ic_signal_wifi_2_bar_lock_black_24dp;
        }
        else if (rssi >= -80)
        {
            result = (isOpenNetwork == true) ? R.drawable.ic_signal_wifi_1_bar_black_24dp : R.drawable.ic_signal_wifi_1_bar_lock_black_24dp;
        }
        else
        {
            result = R.drawable.ic_signal_wifi_0_bar_black_24dp;
        }

        return  result;
    }

    /**
     * Returns the scanned network whose BSSID matches the selected one, or null when the list is
     * empty or nothing matches.
     */
    public WifiNetwork getSelectedNetwork()
    {
        ArrayList<WifiNetwork> networks = report.getWiFiNetworksList();
        if (networks.size() > 0 )
        {
            if (networks.size() > 0) {
                for (WifiNetwork id: networks)
                {
                    if (id.BSSID.equals(report.mSelectedNetwork.BSSID))
                    {
                        return id;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns an empty string instead of null when no scanned network matches the selected BSSID.
     */
    public String getSelectedNetworkCaps()
    {
        ArrayList<WifiNetwork> networks = report.getWiFiNetworksList();
        if (networks.size() > 0 )
        {
            for (WifiNetwork id: networks)
            {
                if (id.BSSID.equals(report.mSelectedNetwork.BSSID))
                {
                    return id.capabilities;
                }
            }
        }

        return "";
    }

    /**
     * Like getSelectedNetworkCaps, but returns the SSID.
     */
    public String getSelectedNetworkSSID()
    {
        ArrayList<WifiNetwork> networks = report.getWiFiNetworksList();
        if (networks.size() > 0 )
        {
            for (WifiNetwork id: networks)
            {
                if (id.BSSID.equals(report.mSelectedNetwork.BSSID))
                {
                    return id.SSID;
                }
            }
        }

        return "";
    }

    /**
     * Returns the scanned level of the network with this BSSID, or MIN_DBM when it is not in the
     * list.
     */
    public int getNetworkLevel(String BSSID)
    {
        int result = MIN_DBM;
        ArrayList<WifiNetwork> networks = report.getWiFiNetworksList();
        if (networks.size() > 0 )
        {
            for (WifiNetwork id: networks)
            {
                if (id.BSSID.equals(BSSID))
                {
                    return id.level;
                }
            }
        }

        return result;
    }

    /**
     * Uses the level stored at selection time, not the current scan list; with nothing selected it
     * returns MIN_DBM.
     */
    public int getSelectedNetworkLevel()
    {
        int result = MIN_DBM;
        if (report.mSelectedNetwork.BSSID != null && report.mSelectedNetwork.BSSID.length() > 0)
        {
            result = report.mSelectedNetwork.level;
        }

        return result;
    }

    /**
     * A selection exists only when the stored BSSID is non-null and non-empty.
     */
    public boolean isWifiSelected()
    {
        return  ((report.mSelectedNetwork.BSSID != null) && (report.mSelectedNetwork.BSSID.length() > 0));
    }

    /**
     * Returns null when the presented transponder list is shorter than the requested number.
     */
    private static TpParameters getTpParams(int tpNumber)
    {
        ArrayList<TpParameters> tpList = InstallationSettings.getInstance().getSatellite().getPresentedTpList();

        return tpList.size() > tpNumber ? tpList.get(tpNumber) : null;
    }

    /**
     * Maps the dBm range linearly at 2 percent per dB: -75 gives (-75 + 100) * 2 = 50, -100 or
     * lower gives 0, and -50 or higher gives 100.
     */
    public int getPowerPercentage(int powerLevel)
    {
        return powerLevel <= MIN_DBM ? 0 : (powerLevel >= MAX_DBM ? 100 : (powerLevel - MIN_DBM) * 2);
    }

    public boolean onlySelectedWifi()
    {
        return (mWifiMode == Reporting.WiFiScanningMode.ONE);
    }

    public int getWiFiNetworksArraySize()
    {
        return report.getWiFiNetworksList().size();
    }

    /**
     * Throws for an index outside the scan list, as ArrayList.get does.
     */
    public WifiNetwork getWiFiNetworkAtIndex(int index)
    {
        return report.getWiFiNetworksList().get(index);
    }

    public String getSelectWiFiNetworkBSSID()
    {
        return report.mSelectedNetwork.BSSID;
    }

    /**
     * Stores the selection directly; the BSSID does not have to be in the scan list.
     */
    public void selectWiFiNetwork(String BSSID, int level)
    {
        report.mSelectedNetwork.BSSID = BSSID;
        report.mSelectedNetwork.level = level;
    }

    public void clearReport()
    {
        report.clear();
    }

    /**
     * Collects the paths of files tied to the report: the equipment list, the measurements file,
     * photos, trends, the averages file and, when set, the map. An exception stops the collection
     * and returns what was gathered so far.
     */
    public ArrayList<String> getFilesToCleanup(Context context)
    {
        ArrayList<String> filesToCleanup = new ArrayList<>();
        try
        {
            // add equipment list and measurements file
            filesToCleanup.add(context.getFilesDir() + File.separator + "equipment_list");
            filesToCleanup.add(context.getFilesDir() + File.separator + SIGNAL_FILENAME);
            filesToCleanup.addAll(report.getPhotosList());
            filesToCleanup.addAll(report.getTrendsList());
            // Added without a check, so the list holds whatever path the report returns here.
            filesToCleanup.add(report.getAveragesPath());
            String mapPath = report.getMapFilePath();
            if (mapPath != null && mapPath.length() > 0)
            {
                filesToCleanup.add(mapPath);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        return filesToCleanup;
    }
}
