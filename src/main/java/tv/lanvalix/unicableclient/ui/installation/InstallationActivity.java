/*
 * Runs the satellite installation workflow. It hosts a pager fragment of pages, including a root
 * page whose child fragments switch between signal meter, advanced meter, transposed meter and
 * signal settings views. Collected data goes into the InstallationReport singleton. Pages register
 * and unregister themselves through created/destroyed callbacks, and the activity sends pager,
 * back-key and activity-result events to whichever pages are alive. While the activity is started,
 * two broadcast receivers turn device notifications and WiFi scan results into report updates and
 * low-power dialogs. onCreate reads the WiFi scanning mode that report setup, the intent filter
 * and the scan all depend on.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.configuration.ConfigurationProvider;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.IReportDataListener;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.localization.GeolocationProviderService;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.LowPowerDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.SatInputDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.delegate.SignalLevelDelegate;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentScanActivity;
import tv.lanvalix.unicableclient.ui.installation.location.Installation_page_location;
import tv.lanvalix.unicableclient.ui.installation.multichoice.Installation_page_mc_mud_sud_details;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderEditActivity;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderSignalActivity;
import tv.lanvalix.unicableclient.ui.installation.transposing.InstallationPageSignalTransposed;
import tv.lanvalix.unicableclient.ui.interfaces.IEnergySavingMonitor;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermStatus;
import tv.lanvalix.unicableclient.ui.satmeter.AdvancedSatMeterFragment;
import tv.lanvalix.unicableclient.ui.settings.Reporting;

/**
 * Implements the listener interfaces of its pages and dialogs. Fragments call back into it, and
 * each call is routed to the page reference it currently holds, so most routed calls quietly do
 * nothing while the target page is absent.
 */
public class InstallationActivity extends BTActivity
    implements
        Installation_page_signal.OnFragmentInteractionListener,
        Installation_page_location.OnFragmentInteractionListener,
        Installation_page_photo_documentation.OnFragmentInteractionListener,
        Installation_page_equipment.OnFragmentInteractionListener,
        InstallationPageSummary.OnFragmentInteractionListener,
        InstallationPagerFragment.OnFragmentInteractionListener,
        SignalSettingsFragment.OnFragmentInteractionListener,
        AdvancedSatMeterFragment.OnFragmentInteractionListener,
        InstallationPageRoot.OnFragmentInteractionListener,
        InstallationPageSignalTransposed.OnFragmentInteractionListener,
        SatInputDialogFragment.OnFragmentInteractionListener,
        Installation_page_mc_mud_sud_details.ClearReportDialogFragment.OnFragmentInteractionListener,
        IEnergySavingMonitor,
        DiscardChangesDialogFragment.OnFragmentInteractionListener {

    public static final int FRAGMENT_ID = 3;

    /**
     * Shares the value 3 with FRAGMENT_ID but is used here only as a request code. It stays
     * distinct from the request codes 0, 1 and 2 declared further down, so the onActivityResult
     * switch keeps unique case labels.
     */
    public static final int REQUEST_CHECK_SETTINGS = 3;
    private static final String TAG = "InstallationActivity";
    private Toolbar mToolbar;
    private InstallationPageRoot mPageRoot;
    private Installation_page_wifi_scan mPageWifiScan;
    private Installation_page_photo_documentation mPagePhoto;
    private Installation_page_equipment mPageEquipment;
    private Installation_page_location mPageLocation;
    private InstallationPageSummary mPageSummary;
    private WifiManager mWifiManager;
    /**
     * Set from the result of the permission request in onCreate, and set again when the request
     * result arrives in onRequestPermissionsResult.
     */
    private boolean m_WifiPermissionGranted = false;


    /**
     * Read from the "ReportSettings" preferences in onCreate. It decides whether WifiManager is
     * fetched, whether the report filter listens for scan results and how the report is
     * initialised.
     */
    private Reporting.WiFiScanningMode mWifiMode;

    /**
     * Language in effect when the activity was created. onResume compares it with the current
     * language to detect a change made while the activity was away.
     */
    private String mLocaleStr;

    private PrefsManager mPrefsManager;
    /**
     * Cleared in onAllPagesDestroyed. onPageSelected, onBackPressed and invalidatePageRootOptions
     * use it without a null check, so they expect the pager to be present.
     */
    private InstallationPagerFragment mPagerFragment;
    /**
     * Starts false. Both the touch handler and the keep-alive task check it before scheduling or
     * hiding.
     */
    private boolean mActionBarHidingEnabled = false;
    /**
     * Created during construction on the main thread, so it posts to the main looper. Both the
     * action bar timer and AddressResultReceiver deliver their work through it.
     */
    private Handler mHandler = new Handler();
    private LowPowerDialogFragment mLowPowerDialog;

    /**
     * Reacts only to the low-power notification. The level extra selects the case: 1 may show the
     * warning dialog and 2 dismisses it. The -1 default, or any other value, matches neither case
     * and is ignored.
     */
    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF".equals(action)) {
                int level = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                switch (level) {
                    case 1:
                        // Looking the dialog up by its "PowerWarning" tag first keeps repeated
                        // level-1 broadcasts from stacking several dialogs. Only a missing dialog
                        // is created, and it is shown only if its getShowState returns true.
                        mLowPowerDialog = (LowPowerDialogFragment) getSupportFragmentManager().findFragmentByTag("PowerWarning");
                        if (mLowPowerDialog == null) {
                            mLowPowerDialog = new LowPowerDialogFragment();
                            if (mLowPowerDialog.getShowState()) {
                                mLowPowerDialog.show(getSupportFragmentManager(), "PowerWarning");
                            }
                        }
                        break;

                    case 2:
                        // Dismisses whatever dialog carries the tag, even one restored after
                        // recreation, so it does not rely on mLowPowerDialog still pointing at it.
                        LowPowerDialogFragment dialog = (LowPowerDialogFragment) getSupportFragmentManager().findFragmentByTag("PowerWarning");
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        break;
                }
            }

        }
    };


    /**
     * Passed into the report updates below. It fans each change out to the summary and WiFi scan
     * pages, and skips any page whose reference was cleared by its destroyed callback.
     */
    private final IReportDataListener mReportDataListener = new IReportDataListener() {

        @Override
        public void onWiFiListChanged() {
            if (mPageSummary != null) {
                mPageSummary.onWiFiListChanged();
            }
            if (mPageWifiScan != null) {
                mPageWifiScan.onWiFiListChanged();
            }
        }

        @Override
        public void onOduStatusChange(boolean connected) {
            if (mPageSummary != null) {
                mPageSummary.onOduStatusChange(connected);
            }
            if (mPageWifiScan != null) {
                mPageWifiScan.onOduStatusChange(connected);
            }
        }
    };

    /**
     * Translates device and WiFi broadcasts into updates of the InstallationReport singleton. It
     * is registered in onStart with the filter from makeReportIntentFilter and unregistered in
     * onStop, so updates arrive only while the activity is started.
     */
    private final BroadcastReceiver mInstallationReportReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                // mWifiManager is set only when the scanning mode is not NONE. The filter adds
                // this action under the same condition, so the branch runs only when the manager
                // exists.
                List<ScanResult> mScanResults = mWifiManager.getScanResults();
                InstallationReport.getInstance().updateWifiList(mScanResults, mReportDataListener);
            } else if ("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF".equals(action)) {
                IOduListener.DeviceInfo deviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
                InstallationReport.getInstance().updateDeviceInfo(deviceInfo, mReportDataListener);
            } else if ("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF".equals(action)) {
                int rslt = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
                UserBandConfiguration config = null;
                // A result extra of 0 counts as success. Any other value, or a missing data extra,
                // stores a null configuration. setDataMask(1) below is called in both cases.
                if (rslt == 0)
                {
                    config = (UserBandConfiguration) intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                }
                InstallationReport.getInstance().getReport().setUbConfiguration(config);
                InstallationReport.getInstance().getReport().setDataMask(1);
            } else if ("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF".equals(action)) {
                UserBand[] bands = null;
                // bands stays null when the result is non-zero or the array extra is missing.
                // Otherwise each Parcelable is cast one by one, because an array of Parcelable
                // cannot be cast to UserBand[] as a whole.
                if (intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0) == 0) {
                    Parcelable[] parcelables = intent.getParcelableArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    if (parcelables != null) {
                        bands = new UserBand[parcelables.length];
                        for (int i = 0; i < parcelables.length; i++) {
                            bands[i] = (UserBand)parcelables[i];
                        }
                    }

                }
                InstallationReport.getInstance().updateUserBands(bands);
            } else if ("tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF".equals(action)) {
                // Two bytes, high then low, formatted as "major.minor"; 0x0203 gives "2.3". Each
                // byte prints as an unsigned value from 0 to 255. A missing extra defaults to
                // 0xffff, which prints "255.255".
                short version = intent.getShortExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", (short) 0xffff);

                String strVersion;

                // Under an Arabic locale, String.format can render digits as Arabic-Indic
                // numerals. Formatting with an English locale there keeps the version in ASCII
                // digits, for example "2.3".
                if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {
                    strVersion = String.format(new Locale("en"), "%1$d.%2$d", (version >> 8) & 0xff, version & 0xff);
                } else {
                    strVersion = String.format(Locale.getDefault(),"%1$d.%2$d", (version >> 8) & 0xff, version & 0xff);
                }
                InstallationReport.getInstance().getReport().setControllerVersion(strVersion);
            } else if ("tv.lanvalix.unicableclient.device.USAGE_INFORMATION_STATUS_NOTIF".equals(action)) {
                int rslt = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
                if (rslt == 0) {
                    // The LongTermStatus object itself is not stored. Only its presence is
                    // recorded, by setting data mask 8.
                    LongTermStatus term = (LongTermStatus) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    if (term != null) {
                        InstallationReport.getInstance().getReport().setDataMask(8);
                    }
                }
            } else if ("tv.lanvalix.unicableclient.device.PROG_GET_SN_FUNCTION".equals(action)) {
                int rslt = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
                if (rslt == 0) {
                    // Stored only on a zero result. A missing string extra would store null as the
                    // serial number.
                    String serialNo = intent.getStringExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    InstallationReport.getInstance().getReport().setSerialNumberVersion(serialNo);
                }
            }
        }
    };

    // Hides the action bar again once the user stopped touching the screen
    private Runnable mActionBarKeepAliveTask = new Runnable() {
        @Override
        public void run() {
            // The flag is checked again when the task runs, 3000 ms after it was posted, so a
            // change in between still takes effect.
            if (mActionBarHidingEnabled) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.hide();
                }
            }
        }
    };


    /**
     * A confirmed discard first pops the root page's own child back stack when it has entries, for
     * example a settings view pushed over the meter. Otherwise it pops the activity's back stack.
     * A false answer leaves everything in place.
     */
    @Override
    public void onDiscardChanges(boolean discard) {
        if (discard) {
            if (mPageRoot != null && mPageRoot.getChildFragmentManager().getBackStackEntryCount() > 0) {
                mPageRoot.getChildFragmentManager().popBackStack();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }


    /**
     * Each page reports its creation and destruction, so the activity holds a reference only while
     * that fragment exists. Most uses of these fields check for null before calling into the page.
     */
    @Override
    public void onPageRootCreated(InstallationPageRoot page) {
        mPageRoot = page;
    }

    @Override
    public void onPageRootDestroyed() {
        mPageRoot = null;
    }

    @Override
    public void onPageLocationCreated(Installation_page_location page) {
        mPageLocation = page;
    }

    @Override
    public void onPageLocationDestroyed() {
        mPageLocation = null;
    }

    @Override
    public void onPageEquipmentCreated(Installation_page_equipment page) {
        mPageEquipment = page;
    }

    @Override
    public void onPageEquipmentDestroyed() {
        mPageEquipment = null;
    }

    @Override
    public void onPagePhotoCreated(Installation_page_photo_documentation page) {
        mPagePhoto = page;
    }

    @Override
    public void onPagePhotoDestroyed() {
        // Ends the page's delete mode before dropping the reference, so a destroyed photo page
        // does not keep that mode active.
        mPagePhoto.endDeleteMode();
        mPagePhoto = null;
    }

    @Override
    public void onPageWifiScanCreated(Installation_page_wifi_scan page) {
        mPageWifiScan = page;
    }

    @Override
    public void onPageWifiScanDestroyed() {
        mPageWifiScan = null;
    }

    @Override
    public void onPageSummaryCreated(InstallationPageSummary page) {
        mPageSummary = page;
    }

    @Override
    public void onPageSummaryDestroyed() {
        mPageSummary = null;
    }

    /**
     * getPageIndexForPosition maps a pager position to a page index. Index 0 is the root page, 1
     * the location page and 3 the photo page. getPrevPageNum is compared against getPagerPageNum
     * to tell which way the user moved.
     */
    @Override
    public void onPageSelected(int position) {
        boolean isRootPage = false;

        if (mPageRoot != null) {
            isRootPage = (mPagerFragment.getPageIndexForPosition(position) == 0);
            mPageRoot.updateOptionsMenuState(isRootPage);
            // Unselected is true only when the previous number is below the current one and maps
            // to index 0. Example: previous 0, current 1, index(0)=0 gives true. The selected
            // check then needs previous greater than current, so it gives false.
            mPageRoot.validatePageUnselected((mPagerFragment.getPrevPageNum() < mPagerFragment.getPagerPageNum() &&
				mPagerFragment.getPageIndexForPosition(mPagerFragment.getPrevPageNum()) == 0));
            mPageRoot.validatePageSelected(mPagerFragment.getPrevPageNum() > mPagerFragment.getPagerPageNum() &&
                    mPagerFragment.getPageIndexForPosition(mPagerFragment.getPagerPageNum()) ==  0);
        }
        if (mPageLocation != null) {
            mPageLocation.validatePageUnselected((mPagerFragment.getPrevPageNum() < mPagerFragment.getPagerPageNum() &&
                    mPagerFragment.getPageIndexForPosition(mPagerFragment.getPrevPageNum()) == 1));
        }
        // At most one of root, photo and location gets the options menu: once isRootPage becomes
        // true, the later checks are skipped. Example: a position mapping to index 3 gives root
        // false, the photo page gets a menu, and the location block is skipped.
        if (!isRootPage && mPagePhoto != null) {
            isRootPage = (mPagerFragment.getPageIndexForPosition(position) == 3);
            mPagePhoto.setHasOptionsMenu(isRootPage);
        }

        if (!isRootPage && mPageLocation != null) {
            isRootPage = (mPagerFragment.getPageIndexForPosition(position) == 1);
            mPageLocation.setHasOptionsMenu(isRootPage);
        }

        // When none of these pages claimed the menu, the fragment at getPagerPageNum loses its
        // menu. The size check keeps that number inside the fragment array.
        if (!isRootPage) {
            int prevPageNo = mPagerFragment.getPagerPageNum();
            if (prevPageNo < mPagerFragment.getFragmentArray().size()) {
                Fragment prevFragment = mPagerFragment.getFragmentArray().get(prevPageNo);

                prevFragment.setHasOptionsMenu(false);
            }
        }

        // Rebuilds the menu, so the setHasOptionsMenu changes above show at once.
        invalidateOptionsMenu();
    }

    /**
     * Goes through the per-page destroyed callbacks instead of nulling fields directly. The photo
     * page's endDeleteMode therefore still runs. Only pages still held are touched, and the pager
     * reference is dropped last.
     */
    @Override
    public void onAllPagesDestroyed() {
        if (mPageRoot != null) {
            onPageRootDestroyed();
        }
        if (mPageLocation != null) {
            onPageLocationDestroyed();
        }
        if (mPageEquipment != null) {
            onPageEquipmentDestroyed();
        }
        if (mPagePhoto != null) {
            onPagePhotoDestroyed();
        }
        if (mPageWifiScan != null) {
            onPageWifiScanDestroyed();
        }
        if (mPageSummary != null) {
            onPageSummaryDestroyed();
        }
        mPagerFragment = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the stored language before setContentView, so the inflated layout and strings
        // use it.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);

        setContentView(R.layout.activity_installation);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mPrefsManager = new PrefsManager(this);
        // After recreation the fragment manager already holds the pager under this tag. Reusing it
        // avoids adding a second pager on top of the restored one.
        mPagerFragment = (InstallationPagerFragment)getSupportFragmentManager().findFragmentByTag("InstallationPagerFragment");
        if (mPagerFragment == null) {
            mPagerFragment = InstallationPagerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, mPagerFragment, "InstallationPagerFragment").commit();
        }

        mLocaleStr = LocaleHelper.getLanguage(this);

        super.setTitle(getString(R.string.odu_home_install_title));

        SharedPreferences pref = getSharedPreferences("ReportSettings", MODE_PRIVATE);

        // Compares the stored int against each mode's getValue. The default of 0 applies when the
        // preference was never written.
        int mode = pref.getInt("WiFiScanning", 0);

        if (mode == Reporting.WiFiScanningMode.NONE.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.NONE;
        } else if (mode == Reporting.WiFiScanningMode.ALL.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.ALL;
        } else if (mode == Reporting.WiFiScanningMode.ONE.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.ONE;
        }

        // The report is initialised only on a fresh start, so data gathered before a configuration
        // change survives recreation. registerCallbacks runs on every create and is paired with
        // unregisterCallbacks in onDestroy.
        if (savedInstanceState == null) {

            InstallationReport.getInstance().init(this, mWifiMode);
        }

        InstallationReport.getInstance().registerCallbacks();

        if (!mWifiMode.equals(Reporting.WiFiScanningMode.NONE)) {
            mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Request code 7 matches the check in onRequestPermissionsResult. When the permission
            // is not yet granted, the scan waits for that callback instead of starting here.
            m_WifiPermissionGranted = PermissionsManager.requestPermissions(this, 7);
            if (m_WifiPermissionGranted) {
                startWifiScan();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        InstallationReport.getInstance().unregisterCallbacks();
    }

    /**
     * Both receivers are registered as not exported, so other apps cannot deliver broadcasts to
     * them. This registration is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ContextCompat.registerReceiver(this, mDeviceReceiver, new IntentFilter("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mInstallationReportReceiver, makeReportIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);


        // Skipped during configuration changes such as rotation, so the report sees only real
        // background/foreground transitions. onStop applies the same rule.
        if (!isChangingConfigurations()) {
            InstallationReport.getInstance().notifyBackFromBackground();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(mDeviceReceiver);
        unregisterReceiver(mInstallationReportReceiver);

        if (!isChangingConfigurations()) {
            InstallationReport.getInstance().notifyGoToBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A language changed elsewhere while this activity was paused is detected here. Posting
        // recreate() lets onResume finish before the activity is rebuilt with the new locale.
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            Handler refresh = new Handler();
            refresh.post(new Runnable() {
                public void run() {
                    recreate();
                }
            });
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Also pushes the title into the support action bar, so the toolbar shows the same text as
        // the window title.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Routes the Up button through onBackPressed, so it follows the same back-stack and
        // unsaved-settings logic as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity's back stack and the root page's child back stack are both counted. When
        // both are empty, the user leaves to the parent activity.
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        int childFragCount = (mPageRoot != null) ? mPageRoot.getChildFragmentManager().getBackStackEntryCount() : 0;

        if (fragCount == 0 && childFragCount == 0) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            // Child entries are popped only while the pager shows index 0, the root page. On other
            // pages the default back handling applies.
            if (childFragCount > 0 && mPagerFragment.getPageIndexForPosition(mPagerFragment.getPagerPageNum()) == 0 && mPageRoot != null) {
                FragmentManager.BackStackEntry entry = mPageRoot.getChildFragmentManager().getBackStackEntryAt(childFragCount - 1);
                // When the top child entry is the signal settings view,
                // validateModificationsOnExit(false) is asked first. A true result ends back
                // handling here and pops nothing.
                if (entry.getName() != null && entry.getName().equals("SignalSettingsFragment")) {
                    SignalSettingsFragment signalFrag = (SignalSettingsFragment) mPageRoot.getChildFragmentManager().findFragmentByTag("SignalSettingsFragment");
                    if (signalFrag != null) {
                        if (signalFrag.validateModificationsOnExit(false)) {
                            return;
                        }
                    }
                }
                // popBackStackImmediate returns false when nothing could be popped. In that case
                // the activity navigates up instead of doing nothing.
                if (!mPageRoot.getChildFragmentManager().popBackStackImmediate()) {
                    NavUtils.navigateUpFromSameTask(this);
                }
            } else {
                super.onBackPressed();
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. An empty array, which the platform can deliver
        // when the request is interrupted, starts no scan.
        if (requestCode == 7) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_WifiPermissionGranted = true;
                    startWifiScan();
                }
            }
        }

        // The result is forwarded for every request code, so pages inside the pager receive their
        // own permission results.
        if (mPagerFragment != null) {
            mPagerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Acts only when a finger lifts. Each lift shows the bar and restarts the hide timer.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ActionBar bar = getSupportActionBar();
            if (bar != null && !bar.isShowing()) {
                bar.show();
            }

            // Removing the pending task before posting keeps a single scheduled hide. Example:
            // touches at 0 s and 2 s give one hide at 5 s, not one at 3 s.
            mHandler.removeCallbacks(mActionBarKeepAliveTask);

            if (mActionBarHidingEnabled) {
                mHandler.postDelayed(mActionBarKeepAliveTask, 3000L);
            }
        }
        // The event is always passed on, so the touch handling above never consumes touches.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onTransponderClicked(TransponderData clickedTransponder, LnbSettings.LnbConfiguration lnbConfig) {
        Intent intent = new Intent(this, TransponderSignalActivity.class);
        // CURRENT_POSITION carries getId and TRANSPONDER_POSITION carries getTransponderId. The
        // cast selects the Parcelable putExtra overload.
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.CURRENT_POSITION", clickedTransponder.getId());
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_POSITION", clickedTransponder.getTransponderId());
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.LNB_CONFIGURATION", (Parcelable) lnbConfig);
        // TRANSPONDER_SIGNAL results are accepted but ignored in onActivityResult.
        startActivityForResult(intent, TRANSPONDER_SIGNAL);
    }

    @Override
    public void onEditCustomTransponderClicked() {
        Intent intent = new Intent(this, TransponderEditActivity.class);
        // MEASURES_LOCK is true when the report already holds at least one measurement.
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.MEASURES_LOCK", InstallationReport.getInstance().getMeasurementsCount() > 0);
        startActivityForResult(intent, TRANSPONDER_LIST_EDIT);
    }

    @Override
    public void onEditTransponderClicked(int satListItem) {
        Intent intent = new Intent(this, TransponderEditActivity.class);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.SATELLITE_ID", satListItem);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.MEASURES_LOCK", InstallationReport.getInstance().getMeasurementsCount() > 0);
        startActivityForResult(intent, TRANSPONDER_LIST_EDIT);
    }

    @Override
    public void onLnbSettingsClicked() {
        if (mPageRoot != null) {
            // Swaps the root page's child content for a new signal settings fragment.
            // onBackPressed looks for an entry with that name before popping.
            mPageRoot.replaceWithSignalSettingsFragment(mPageRoot.createSignalSettingsFragment());
        }
    }

    @Override
    public void handleAdvancedTransponderSelected(int transponderPosition) {
    }

    @Override
    public void onSatMeterBackClicked() {
        if (mPageRoot != null) {
            mPageRoot.loadAdvancedSatMeterDelegate();
            // Loads the advanced delegate before swapping the view. The fragment is added under
            // the "TpList" tag.
            mPageRoot.replaceWithSatMeterFragment(mPageRoot.createAdvancedSatMeterFragment(), "TpList");
        }
    }

    @Override
    public void onSatMeterLoaded() {
        // Stores 0 as the last sat meter kind. loadDelegate passes the stored value back when the
        // root page rebuilds, so the same view returns: 0 plain, 1 advanced, 2 transposed.
        mPrefsManager.setLastSatMeterFragment(0);
        InstallationReport.getInstance().setIsTransposedList(false);
    }

    @Override
    public boolean onSatMeterTransposedClicked(ArrayList<UserBand> bands, LnbSettings.SatPosition satPosition) {
        // The array is presized so that toArray fills it instead of allocating a new one.
        UserBand[] mChDelegateBands = new UserBand[bands.size()];

        if (mPageRoot != null) {
            SignalLevelDelegate delegate = mPageRoot.getSignalLevelDelegate();
            // The transposed page is shown only if transposeStart accepts the bands and position.
            // Without a root page or delegate, or on refusal, the caller gets false.
            if (delegate != null && delegate.transposeStart(bands.toArray(mChDelegateBands), satPosition)) {
                mPageRoot.replaceWithSatMeterFragment(mPageRoot.createTransposedSignalPageFragment(true), "TransposedSatMeter");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTranspositionFromStaticRequest() {
        if (mPageRoot != null) {
            SignalLevelDelegate signalDelegate = mPageRoot.getSignalLevelDelegate();
            if (signalDelegate != null) {
                // Loads the sat meter delegate with true before showing the transposed page.
                // onSatMeterRequest uses the same step for the plain page.
                mPageRoot.loadSatMeterDelegate(true);
                mPageRoot.replaceWithSatMeterFragment(mPageRoot.createTransposedSignalPageFragment(true), "TransposedSatMeter");
            }
        }
    }

    @Override
    public void onSatMeterRequest() {
        if (mPageRoot != null) {
            SignalLevelDelegate signalDelegate = mPageRoot.getSignalLevelDelegate();
            if (signalDelegate != null) {
                mPageRoot.loadSatMeterDelegate(true);
                mPageRoot.replaceWithSatMeterFragment(mPageRoot.createSignalPageFragment(true), "SatMeter");
            }
        }
    }

    @Override
    public void onSaveTransposedTpListClicked(String lnbConfigName, LnbSettings.LnbConfiguration lnbConfig, InstallationPageSignalTransposed.ISaveOperation saveOperation) {
        if (mPageRoot != null) {
            SignalLevelDelegate signalDelegate = mPageRoot.getSignalLevelDelegate();
            if (signalDelegate != null) {
                // Builds a TpList from the delegate's static transpose configuration under the
                // given name and hands it to the caller's save operation. Nothing happens when the
                // root page, delegate or operation is missing.
                TpList list = signalDelegate.getStaticConfigTranspose().asTpList(lnbConfigName, lnbConfig);
                if (saveOperation != null) {
                    saveOperation.onTpListSave(list);
                }
            }
        }
    }

    @Override
    public void onTransposedTransponderClicked(String templateName, TransponderData clickedTransponder, LnbSettings.LnbConfiguration lnbConfig) {
        Intent intent = new Intent(this, TransponderSignalActivity.class);
        // Here TRANSPONDER_POSITION carries getId, and no CURRENT_POSITION is added.
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_POSITION", clickedTransponder.getId());
        if (mPageRoot != null) {
            SignalLevelDelegate delegate = mPageRoot.getSignalLevelDelegate();
            if (delegate != null && delegate.isTransposed()) {
                intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPOSED_LIST", true);
                // For a transposed list, the list travels through the TpListsConfig cache and only
                // the TRANSPOSED_LIST flag goes into the intent.
                TpListsConfig.getInstance().setCachedTransposedList(delegate.getStaticConfigTranspose().asTpList(templateName, lnbConfig));
            }
        }
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.LNB_CONFIGURATION", (Parcelable) lnbConfig);
        startActivityForResult(intent, TRANSPONDER_SIGNAL);
    }

    @Override
    public void onTransposedSatMeterLoaded() {
        // Stores 2 unless getUbTransposingVersion1 is true, in which case it stores 0. Example:
        // with that preference false, loadDelegate later restores the transposed view.
        mPrefsManager.setLastSatMeterFragment(!mPrefsManager.getUbTransposingVersion1() ? 2 : 0);
        InstallationReport.getInstance().setIsTransposedList(true);
    }

    @Override
    public void onReportSent() {
        // finish() is posted so it runs after the current callback has returned.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TRANSPONDER_SIGNAL and REQUEST_CHECK_SETTINGS are accepted with no action. Request codes
        // not listed here go to the superclass.
        switch(requestCode) {
            case TRANSPONDER_SIGNAL: {

            } break;

            case REQUEST_CHECK_SETTINGS: {
                // NOP
            } break;

            case TRANSPONDER_LIST_EDIT: {
                // The signal page is used only while it is the root page's current fragment.
                // Otherwise every notification below is skipped.
                Installation_page_signal pageSignal = null;
                if (mPageRoot != null && mPageRoot.getFragment() instanceof Installation_page_signal) {
                    pageSignal = (Installation_page_signal) mPageRoot.getFragment();
                }
                // The clear flag is read before the result code, so a cleared list combined with
                // result 1 both clears the measurements and reports that editing finished.
                boolean listCleared = (data != null && data.getBooleanExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_LIST_CLEAR", false));
                if (listCleared && pageSignal != null) {
                    pageSignal.clearMeasurements();
                    pageSignal.notifyMeasurementsCleared();
                }
                // Result 1 calls notifyTransponderEditingFinished and result 2 calls
                // notifySatelliteListDeleted. Any other code leaves the page as it is.
                if (resultCode == 1) {
                    if (pageSignal != null) {
                        pageSignal.notifyTransponderEditingFinished();
                    }
                } else if (resultCode == 2) {
                    if (pageSignal != null) {
                        pageSignal.notifySatelliteListDeleted();
                    }
                }
            } break;

            case EQUIPMENT_LIST_ADD: {
                // Only result 1 saves and refreshes the equipment page, and only while that page
                // is alive.
                if (resultCode == 1) {
                    if (mPageEquipment != null) {
                        mPageEquipment.saveEquipment();
                        mPageEquipment.notifyDataChanged();
                    }
                }
            } break;

            default: {
                super.onActivityResult(requestCode, resultCode, data);
            } break;
        }
    }


    // Implemented interface listeners
    @Override
    public void onNewEquipmentClicked() {
        Intent intent = new Intent(this, EquipmentScanActivity.class);
        startActivityForResult(intent, EQUIPMENT_LIST_ADD);
    }

    @Override
    public void onNewEquipmentClicked(int item_no) {
        // Same as the overload above, except that it also passes item_no to the scan activity
        // under EQUIP_ITEM_NO.
        Intent intent = new Intent(this, EquipmentScanActivity.class);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.equipment.EQUIP_ITEM_NO", item_no);
        startActivityForResult(intent, EQUIPMENT_LIST_ADD);
    }

    /**
     * Request codes for startActivityForResult. They are compile-time constants, so
     * onActivityResult can use them as case labels.
     */
    public static final int TRANSPONDER_SIGNAL = 0, TRANSPONDER_LIST_EDIT = 1, EQUIPMENT_LIST_ADD = 2;

    @Override
    public void onSignalSettingsChanged(BaseLnbSettings settings) {
        // Stores the new LNB configuration in the InstallationSettings singleton before telling
        // the signal page. The page then receives a fresh LnbSettings built from that
        // configuration.
        InstallationSettings.getInstance().setLnbConfig(settings.getLnbConfig());
        Installation_page_signal pageSignal = null;
        if (mPageRoot != null && mPageRoot.getFragment() instanceof Installation_page_signal) {
            pageSignal = ((Installation_page_signal)mPageRoot.getFragment());
        }

        if (pageSignal != null) {
            pageSignal.updateLnbSettings(new LnbSettings(settings.getLnbConfig()));
        }

        // Pops the root page's child stack, which closes the settings view before a transposition
        // page can replace it below.
        if (mPageRoot != null && mPageRoot.getChildFragmentManager().getBackStackEntryCount() > 0) {
            mPageRoot.getChildFragmentManager().popBackStack();
        }

        // When transposing version 1 is off and the LNB type is DCSS static, it goes straight into
        // the transposed meter.
        if (!mPrefsManager.getUbTransposingVersion1() && settings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
            onTranspositionFromStaticRequest();
        }
    }

    @Override
    public void onClearMeasurementsClicked() {
        Installation_page_signal pageSignal = null;
        // Only a signal page that is currently shown by the root page is cleared. Otherwise the
        // click does nothing.
        if (mPageRoot != null && mPageRoot.getFragment() instanceof Installation_page_signal) {
            pageSignal = ((Installation_page_signal)mPageRoot.getFragment());
        }
        if (pageSignal != null) {
            pageSignal.clearMeasurements();
        }
    }

    @Override
    public void onAdvSatMeterBackClicked() {
        if (mPageRoot != null) {
            // Goes back from the advanced meter to the plain meter under the "SatMeter" tag.
            // onSatMeterRequest does the same.
            mPageRoot.loadSatMeterDelegate(true);
            mPageRoot.replaceWithSatMeterFragment(mPageRoot.createSignalPageFragment(true), "SatMeter");
        }
    }

    @Override
    public void onAdvSatMeterLoaded() {
        // Stores 1, so loadDelegate restores the advanced meter next time.
        mPrefsManager.setLastSatMeterFragment(1);
        InstallationReport.getInstance().setIsTransposedList(false);
    }

    public int getSelectedPage() {
        int selectedPage = -1;
        // Looks the pager up by tag instead of using mPagerFragment. It returns -1 when no pager
        // is attached.
        InstallationPagerFragment pagerFragment = (InstallationPagerFragment)getSupportFragmentManager().findFragmentByTag("InstallationPagerFragment");
        if (pagerFragment != null) {
            selectedPage = pagerFragment.getPagerPageNum();
        }

        return selectedPage;
    }

    @Override
    public void invalidateMonitorState() {
        boolean dcssMode = false;
        InstallationReport report = InstallationReport.getInstance();
        // DCSS detection is switched on when the report has asked for the ODU status or already
        // has data ready, and off otherwise.
        if (report.isOduStatusRequested() || report.dataIsReady()) {
            dcssMode = true;
        }

        BluetoothConnectionManager.getInstance().setDcssDetectionMode(dcssMode);

    }

    @Override
    public Fragment loadDelegate(InstallationPageRoot pageRoot) {
        // Restores the sat meter kind stored by the loaded callbacks (0, 1 or 2) and passes false
        // as the second argument.
        return pageRoot.loadSatMeterDelegate(mPrefsManager.getLastSatMeterFragment(), false);
    }

    @Override
    public void invalidatePageRootOptions() {
        // Recomputes the root page's menu state for the page now shown. It expects both mPageRoot
        // and mPagerFragment to be set.
        mPageRoot.updateOptionsMenuState(mPagerFragment.getPageIndexForPosition(mPagerFragment.getPagerPageNum()) == 0);
        invalidateOptionsMenu();
    }

    @Override
    public void setActionBarHiding(boolean enabled) {
    }

    @Override
    public void onSignalSetTitle(int titleId) {
    }

    @Override
    public void setTitle(int titleId) {
    }

    @Override
    public void onTransposedBackToSatMeterClicked() {
        if (mPageRoot != null) {
            SignalLevelDelegate delegate = mPageRoot.getSignalLevelDelegate();
            if (delegate != null) {
                // Resets the transposition state in the delegate before showing the plain meter
                // again.
                delegate.transposeReset();
                mPageRoot.replaceWithSatMeterFragment(mPageRoot.createSignalPageFragment(true), "SatMeter");
            }
        }
    }

    @Override
    public void onLocationReceived(Location location,boolean fromClick, boolean forceUpdate) {
        Context context;
        // Below Android O the application context starts the service, otherwise the activity
        // itself does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context = this.getApplicationContext();
        } else {
            context = this;
        }

        // The receiver is built with mHandler, so the address result is delivered on the main
        // thread. mPageLocation may be null here.
        GeolocationProviderService.startActionGetAddress(context, location, new AddressResultReceiver(mHandler, mPageLocation, fromClick, forceUpdate));
    }

    /**
     * Carries the decoded address back to the location page. The weak reference lets a page
     * destroyed in the meantime be collected, and the result is then dropped.
     */
    private static class AddressResultReceiver extends ResultReceiver {

        private WeakReference<Installation_page_location> mPageLocationRef;
        private boolean mForceUpdate;
        private boolean mIsLastKnownLocation;

        public AddressResultReceiver(Handler handler, Installation_page_location pageLocation, boolean fromClick, boolean forceUpdate) {
            super(handler);
            mPageLocationRef = new WeakReference<Installation_page_location>(pageLocation);
            // fromClick is stored as mIsLastKnownLocation and passed on unchanged.
            mIsLastKnownLocation = fromClick;
            mForceUpdate = forceUpdate;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Only result code 0 is handled. Any other code, or a missing address string, is
            // ignored.
            if (resultCode == 0) {
                String rawAddress = resultData.getString("tv.lanvalix.unicableclient.localization.RESULT_DATA_KEY");
                if (rawAddress != null) {
                    // The address arrives as one string with lines split by the platform line
                    // separator. Example: "Street\nCity\nCountry" fills three fields, while a
                    // two-line address leaves the third field null.
                    String[] decodedAddress = TextUtils.split(rawAddress, System.getProperty("line.separator"));
                    String addressParsed[] = new String[3];
                    System.arraycopy(decodedAddress, 0, addressParsed, 0, decodedAddress.length);

                    if (mPageLocationRef.get() != null) {
                        mPageLocationRef.get().handleDecodedLocation(addressParsed[0], addressParsed[1],
                                addressParsed[2], mIsLastKnownLocation, mForceUpdate);
                    }
                }
            }
        }
    }

    @Override
    public void onSatInputFilterSelected(ConfigurationProvider.SatInputFilter filter) {
        Installation_page_signal pageSignal = null;
        if (mPageRoot != null && mPageRoot.getFragment() instanceof Installation_page_signal) {
            pageSignal = ((Installation_page_signal)mPageRoot.getFragment());
        }

        if (pageSignal != null) {
            pageSignal.onTranspositionFinish(filter);
        }
    }

    @Override
    public void onClearReportClicked() {
        // Called on the UI thread, runOnUiThread runs finish at once, but finish only marks the
        // activity to close. The file cleanup and new report below still run in this call.
        runOnUiThread(this::finish);

        List<String> filesToDelete = InstallationReport.getInstance().getFilesToCleanup(this);
        // Delete results are ignored, so a file that cannot be deleted is left behind and the loop
        // continues.
        for (String fileName : filesToDelete) {
            //noinspection ResultOfMethodCallIgnored
            new File(fileName).delete();
        }

        // Starts a fresh report only after the old report's files were cleaned up.
        InstallationReport.getInstance().createNewReport();
    }


    private IntentFilter makeReportIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        // Scan results are added only when the WiFi mode is not NONE. This matches mWifiManager
        // being set only then, so the receiver never reads scan results through a null manager.
        if (mWifiMode != Reporting.WiFiScanningMode.NONE) {
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.USAGE_INFORMATION_STATUS_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_GET_SN_FUNCTION");

        return intentFilter;
    }

    private void startWifiScan() {
        // The manager is null when the scanning mode is NONE, so no scan is attempted.
        if (mWifiManager == null) {
            return;
        }

        if (!mWifiManager.isWifiEnabled()) {
            // Asks the system to switch WiFi on if it is off.
            mWifiManager.setWifiEnabled(true);
        }

        // Checked again because the enable request may not take effect immediately. Results arrive
        // later through SCAN_RESULTS_AVAILABLE_ACTION in mInstallationReportReceiver.
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.startScan();
        }
    }
}
