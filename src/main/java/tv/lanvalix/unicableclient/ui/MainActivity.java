/*
 * Hosts the main screen: a navigation drawer whose entries either swap a fragment into the content
 * area or launch another activity. It also watches device, Bluetooth and satellite-database
 * broadcasts and turns them into warning or prompt dialogs. Every dialog goes through a Runnable
 * on mMainLoopHandler and is looked up by its tag first, so repeated triggers reuse the dialog
 * already showing. mPaused gates each dialog and fragment change, because the FragmentManager
 * rejects them once state is saved. The fragment callbacks all meet in replaceFragment, where each
 * fragment's tag also names its back-stack entry. Those names are what popBackStack(name, 0),
 * invalidateMonitorState and onBackPressed look for.
 */
package tv.lanvalix.unicableclient.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import leakcanary.ObjectWatcher;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.SatPalApplication;
import tv.lanvalix.unicableclient.bluetooth.BleScanUtils;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.db.service.SatelliteDbDownloadService;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.configuration.ConfigurationProvider;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.helper.ToggleFullscreenEventListener;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.programmer.TransmitPower;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.about.About;
import tv.lanvalix.unicableclient.ui.dialogs.BluetoothStateDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.BtldrProgInfoDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.ComWarningDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.ConnectionLostActivity;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.GpsLocationDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.LowPowerDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.MasterDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.OduRestartDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.PincodeDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.ProgInfoDialogFragment;
import tv.lanvalix.unicableclient.ui.dialogs.SatInputDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.InstallationActivity;
import tv.lanvalix.unicableclient.ui.installation.Installation_page_signal;
import tv.lanvalix.unicableclient.ui.installation.SignalSettingsFragment;
import tv.lanvalix.unicableclient.ui.installation.delegate.AMSignalLevelDelegate;
import tv.lanvalix.unicableclient.ui.installation.delegate.SignalLevelDelegate;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderEditActivity;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderSignalActivity;
import tv.lanvalix.unicableclient.ui.installation.transposing.InstallationPageSignalTransposed;
import tv.lanvalix.unicableclient.ui.interfaces.IEnergySavingMonitor;
import tv.lanvalix.unicableclient.ui.odu.ConfigurationEditActivity;
import tv.lanvalix.unicableclient.ui.odu.Odu;
import tv.lanvalix.unicableclient.ui.odu.OduConfiguration;
import tv.lanvalix.unicableclient.ui.odu.OduDiagostic;
import tv.lanvalix.unicableclient.ui.odu.OduFactoryReset;
import tv.lanvalix.unicableclient.ui.odu.OduSubmenu;
import tv.lanvalix.unicableclient.ui.odu.SatFinderFragment;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermLogFragment;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumFragment;
import tv.lanvalix.unicableclient.ui.programmer.Programmer;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerAutoStandbyFragment;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerSignalPowerFragment;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerTpConfigurationActivity;
import tv.lanvalix.unicableclient.ui.report.ReportHistoryFragment;
import tv.lanvalix.unicableclient.ui.satmeter.AdvancedSatMeterFragment;
import tv.lanvalix.unicableclient.ui.settings.SettingsActivity;
import tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivity;

/**
 * The activity acts as the callback target for every listed fragment and dialog interface. Each
 * callback either pushes a new fragment through replaceFragment, starts a child activity with one
 * of the request codes below, or forwards work to the device or Bluetooth singletons.
 */
public class MainActivity extends BTActivity implements Odu.OnFragmentInteractionListener, OduConfiguration.OnFragmentInteractionListener, Programmer.OnFragmentInteractionListener, OduSubmenu.OnFragmentInteractionListener, ToggleFullscreenEventListener, OduDiagostic.OnFragmentInteractionListener, OduFactoryReset.OnFragmentInteractionListener, Installation_page_signal.OnFragmentInteractionListener, ProgInfoDialogFragment.OnDialogInteractionListener, SignalSettingsFragment.OnFragmentInteractionListener, AdvancedSatMeterFragment.OnFragmentInteractionListener, PincodeDialogFragment.OnFragmentInteractionListener, GpsLocationDialogFragment.OnFragmentInteractionListener, InstallationPageSignalTransposed.OnFragmentInteractionListener, SatInputDialogFragment.OnFragmentInteractionListener, IEnergySavingMonitor, DiscardChangesDialogFragment.OnFragmentInteractionListener {
    /**
     * These request codes are passed to startActivityForResult and matched again in
     * onActivityResult. Literal 0 to 4 are also used directly at several call sites, so any
     * renumbering has to keep those literals in step.
     */
    private static final int CONFIGURE_USER_BAND = 0;
    private static final int INSTALLATION = 1;
    private static final int PROGRAMMER_TP_CONFIGURATION = 4;
    private static final int TRANSPONDER_LIST_EDIT = 3;
    private static final int TRANSPONDER_SIGNAL = 2;
    private ComWarningDialogFragment mComWarningDialog;
    private BluetoothStateDialogFragment mConnWarningDialog;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private CharSequence mDrawerTitle;
    private ActionBarDrawerToggle mDrawerToggle;
    private OduFactoryReset mFactoryReset;
    /**
     * Holds the fragment most recently put into the content area by this activity. Permission
     * results are forwarded to it, and mProgInfoRunnable and onUpdateClicked test it for being a
     * Programmer. Some replacements do not update it, for example onUpdateClicked and
     * onLnbSettingsClicked.
     */
    private Fragment mFragment;
    private GpsLocationDialogFragment mGpsWarningDialog;
    private String mLocaleStr;
    private LowPowerDialogFragment mLowPowerDialog;
    /**
     * Created in onCreate after the first fragment is selected. It carries every dialog Runnable,
     * and onStop clears all of its pending work at once.
     */
    private Handler mMainLoopHandler;
    private String[] mMenuTitles;
    /**
     * Deferred job set by onActivityResult and posted from onStart. Each job clears this field
     * only when it actually runs. If onStop removes it before it runs, it stays set and is posted
     * again on the next start.
     */
    private Runnable mOnStartJob;
    /**
     * Set true in onPause and false in onResume. Checked before every dialog show or dismiss,
     * because fragment transactions after the state is saved throw IllegalStateException.
     */
    private boolean mPaused;
    private PincodeDialogFragment mPincodeDialog;
    private PrefsManager mPrefsManager;
    private ProgInfoDialogFragment mProgInfoDialog;
    private Toolbar mToolbar;
    private CharSequence mTitle;
    /**
     * True only when onCreate received a saved state. onStop resets it, so the satellite database
     * check is skipped only on the first onStart after a recreation.
     */
    private boolean mRestarted;
    /**
     * Weak reference to the plain sat meter page only. loadSatMeterFragment sets it to null for
     * the transposed and advanced pages, so callers must check both the reference and its target.
     */
    private WeakReference<Installation_page_signal> mSatMeterFragment;
    private SettingsDb mSettingsDb;
    /**
     * Weak reference to the firmware programmer page. The GATT-disconnect branch checks it so a
     * running update is not interrupted by back-stack pops or the connection-lost screen.
     */
    private WeakReference<Programmer> mProgrammerFragment;
    private SignalLevelDelegate mSignalDelegate;
    /**
     * Static, so the value outlives activity recreation within the process. Zero means no pin is
     * known. The factory-reset result handler stores it in the settings only when it is non-zero.
     */
    private static long mPinCode = 0;
    private static final String TAG = "MainActivity";
    private boolean fullScreen = false;
    /**
     * Records that the Bluetooth adapter state changed since the last GPS rejection. onGpsRejected
     * uses it to pick a 1 s or 10 s delay for the communication warning, then clears it.
     */
    private boolean mBtAdapterStateChanged = false;
    /**
     * Separate from mMainLoopHandler so that the action-bar hide timer is not removed by the
     * removeCallbacksAndMessages call in onStop.
     */
    private Handler mHandler = new Handler();
    /**
     * Only when this is true does a touch re-arm the delayed hide of the action bar. Nothing in
     * this activity sets it to true.
     */
    private boolean mActionBarHidingEnabled = false;
    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are handled only while the
     * activity is started. Each branch matches one action string from makeDeviceComIntentFilter.
     * Most branches only post work to the main-loop handler or change dialogs, rather than showing
     * anything inline.
     */
    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.device.FACTORY_RESET_RESULT_NOTIF".equals(action)) {
                // A missing extra defaults to -1. That value matches no case, so it only logs
                // "Unknown error", then still saves the pin and notifies the reset page.
                int res = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                switch (res) {
                    case -100:
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.internal_error), 0).show();
                        break;
                    case -99:
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.operation_not_supported), 0).show();
                        break;
                    case -98:
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.read_failed), 0).show();
                        break;
                    case -97:
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.device_configuration_write_failed), 0).show();
                        break;
                    case -96:
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.invalid_configuration), 0).show();
                        break;
                    case -95:
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.device_not_supported), 0).show();
                        break;
                    case -94:
                        // The result code -94 is routed to the same low-power dialog as
                        // LOW_POWER_LEVEL_NOTIF with extra 1.
                        MainActivity.this.showLowPowerBar();
                        break;
                    case -93:
                        // Stored pin code was rejected: forget it and ask the user again
                        MainActivity.this.mSettingsDb.remove("PinCode");
                        // Any pin dialog still showing is dismissed before the same instance is
                        // shown again. This avoids two dialogs under the "PincodeDialog" tag.
                        DialogFragment f = (DialogFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("PincodeDialog");
                        if (f != null) {
                            f.dismiss();
                        }
                        if (MainActivity.this.mPincodeDialog == null) {
                            MainActivity.this.mPincodeDialog = new PincodeDialogFragment();
                        }
                        MainActivity.this.mPincodeDialog.show(MainActivity.this.getSupportFragmentManager(), "PincodeDialog");
                        // Returning here skips saving the rejected pin and keeps the reset page
                        // waiting. onPinCodeEntered or onPinCodeCanceled will finish the flow.
                        return;
                    case 0:
                        Toast.makeText(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.reset_completed), 0).show();
                        break;
                    default:
                        Log.d(MainActivity.TAG, "Unknown error");
                        break;
                }
                // Runs for every result except -93, error codes included. A pin that was entered
                // or loaded for this reset is therefore persisted for the next one.
                if (MainActivity.mPinCode != 0) {
                    MainActivity.this.mSettingsDb.set("PinCode", MainActivity.mPinCode);
                }
                if (MainActivity.this.mFactoryReset != null) {
                    MainActivity.this.mFactoryReset.resetFinished();
                }
            } else if ("tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF".equals(action)) {
                // A reported version of 0 is only logged. The short -1 default for a missing extra
                // is non-zero, so it goes on to the embedded-version comparison.
                short fwVersion = intent.getShortExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", (short) -1);
                if (fwVersion != 0) {
                    // The embedded version must split into exactly two dot-separated parts.
                    // Anything else means no prompt. A part that is not a number throws
                    // NumberFormatException out of this receiver.
                    String[] versionPair = Programmer.getEmbeddedFirmwareVersion(MainActivity.this.getResources()).split("\\.");
                    if (versionPair.length == 2) {
                        // Embedded version packed as (major << 8) | minor, same as the reported one
                        int embeddedFw = ((Integer.parseInt(versionPair[0]) & 255) << 8) | (Integer.parseInt(versionPair[1]) & 255);
                        // Example: embedded "2.5" packs to (2 << 8) | 5 = 517. A reported 0x0204 =
                        // 516 is lower, so mProgInfoRunnable is posted. A reported 517 or higher
                        // shows nothing.
                        if (embeddedFw > fwVersion) {
                            MainActivity.this.mMainLoopHandler.post(MainActivity.this.mProgInfoRunnable);
                        }
                    }
                } else {
                    Log.w(MainActivity.TAG, "FW version is 0!");
                }
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED".equals(action)) {
                MainActivity.this.dismissComWarningDialog();
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                // When a firmware update is running on the Programmer page, the disconnect is
                // ignored here. None of the pops or the connection-lost screen below happen.
                Programmer programmer = MainActivity.this.mProgrammerFragment != null ? MainActivity.this.mProgrammerFragment.get() : null;
                if (programmer == null || !programmer.isUpdateStarted()) {
                    if (!MainActivity.this.mPaused) {
                        MainActivity.this.dismissProgInfoDialog();
                        try {
                            // The configuration editor counts as work in progress, so pages are
                            // only unwound when it is absent. popBackStack with flag 0 pops down
                            // to the named entry and keeps that entry on top. Both pops can still
                            // throw once state is saved.
                            if (MainActivity.this.getSupportFragmentManager().findFragmentByTag("ConfigEditor") == null) {
                                MainActivity.this.getSupportFragmentManager().popBackStack("OduConfig", 0);
                                MainActivity.this.getSupportFragmentManager().popBackStack("Programmer", 0);
                            }
                        } catch (IllegalStateException e) {
                            Log.w(MainActivity.TAG, "There's no way to avoid getting this if saveInstanceState has already been called");
                        }
                        int btState = intent.getIntExtra("tv.lanvalix.unicableclient.bluetooth.service.EXTRA_DATA", 0);
                        // The extra value 133 and an already-showing communication warning both
                        // suppress the ConnectionLostActivity. Only other disconnects open it.
                        if (btState == 133 || MainActivity.this.getSupportFragmentManager().findFragmentByTag("ComWarning") != null) {
                            return;
                        }
                        Intent dialogActivityIntent = new Intent(MainActivity.this, ConnectionLostActivity.class);
                        MainActivity.this.startActivity(dialogActivityIntent);
                    }
                }
            } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                int btNewState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                // Any adapter state change arms the short 1 s delay that onGpsRejected applies
                // later.
                MainActivity.this.mBtAdapterStateChanged = true;
                // 12 = STATE_ON, 10 = STATE_OFF
                if (btNewState == 12) {
                    LocationManager lm = (LocationManager) MainActivity.this.getSystemService("location");
                    boolean gpsEnabled = lm.isProviderEnabled("network") || lm.isProviderEnabled("gps");
                    if (!gpsEnabled) {
                        // With location off, the GPS dialog is shown first. Its rejection callback
                        // schedules the communication warning, so the two never race.
                        MainActivity.this.mMainLoopHandler.postDelayed(MainActivity.this.mGpsWarningRunnable, 1000L);
                    } else {
                        MainActivity.this.scheduleComWarningDialog(1000);
                    }
                } else if (btNewState == 10) {
                    // Both connection-related dialogs are withdrawn when the adapter turns off.
                    // Their pending Runnables are cancelled as well.
                    MainActivity.this.dismissProgInfoDialog();
                    MainActivity.this.dismissComWarningDialog();
                }
            } else if ("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF".equals(action)) {
                IOduListener.DeviceInfo deviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
                // The ODU configuration page is left whenever the device is missing, disconnected,
                // or flagged for refresh, but only while the activity is resumed.
                if (!MainActivity.this.mPaused && (deviceInfo == null || !deviceInfo.Connected || deviceInfo.RefreshFlag)) {
                    try {
                        if (MainActivity.this.getSupportFragmentManager().findFragmentByTag("ConfigEditor") == null) {
                            MainActivity.this.getSupportFragmentManager().popBackStack("OduConfig", 0);
                        }
                    } catch (IllegalStateException e2) {
                        Log.w(MainActivity.TAG, "There's no way to avoid getting this if saveInstanceState has already been called");
                    }
                }
                // The refresh flag is consumed here even when the pop above was skipped because
                // the activity was paused.
                if (deviceInfo != null && deviceInfo.RefreshFlag) {
                    deviceInfo.RefreshFlag = false;
                }
            } else if ("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF".equals(action)) {
                // Extra 1 shows the low-power dialog and 2 hides it. Any other value, including
                // the -1 default, is ignored.
                int extraData = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                if (extraData != 1) {
                    if (extraData == 2) {
                        MainActivity.this.hideLowPowerBar();
                    }
                } else {
                    MainActivity.this.showLowPowerBar();
                }
            } else if ("tv.lanvalix.unicableclient.db.service.NEW_DB_VERSION_AVAILABLE".equals(action)) {
                String newVersion = intent.getStringExtra("tv.lanvalix.unicableclient.db.service.NEW_VERSION");
                try {
                    // Example: new "3.2", last updated "3.1", embedded "2.9" gives cmp = 1, so the
                    // dialog is posted. A malformed string throws NumberFormatException, which is
                    // caught, and no dialog appears.
                    int cmp = new SatDbVersionComparator().compare(newVersion, MainActivity.this.mPrefsManager.getLastUpdatedDbVersion());
                    int cmpEmb = new SatDbVersionComparator().compare(newVersion, SatelliteTransponderConfig.getInstance().getEmbeddedSatVersion());
                    if (cmp > 0 || cmpEmb > 0) {
                        MainActivity.this.mMainLoopHandler.post(MainActivity.this.newSatDbRunnable(newVersion));
                    }
                } catch (NumberFormatException e3) {
                }
            } else if ("tv.lanvalix.unicableclient.device.DB_FAV_LISTS_CHECKED_NOTIF".equals(action)) {
                // Only a positive count of lists to update triggers the prompt. Zero or a missing
                // extra (-1) does nothing.
                int updateLists = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1);
                if (updateLists > 0) {
                    MainActivity.this.mMainLoopHandler.post(MainActivity.this.newUpdateFavListsRunnable());
                }
            } else if ("tv.lanvalix.unicableclient.device.DB_FAV_LISTS_UPDATED_NOTIF".equals(action)) {
                // Closes the progress dialog that onUpdateFavListsClicked showed under this tag.
                Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentByTag("UpdateFavListsProgressDialog");
                FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }
    };
    /**
     * Shown only while the adapter is on, no device is connected, demo mode is off and the
     * activity is resumed. Because the check runs at execution time, a connection made during the
     * delay cancels the warning.
     */
    private final Runnable mComWarningRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null && btAdapter.isEnabled() && !BluetoothConnectionManager.getInstance().isConnected() && !BluetoothConnectionManager.getInstance().isDemoMode() && !MainActivity.this.mPaused) {
                MainActivity.this.dismissProgInfoDialog();
                // The field is refreshed from the FragmentManager, so a dialog restored after
                // recreation is reused rather than duplicated. A new dialog appears only if its
                // own getShowState allows it.
                MainActivity.this.mComWarningDialog = (ComWarningDialogFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("ComWarning");
                if (MainActivity.this.mComWarningDialog == null) {
                    MainActivity.this.mComWarningDialog = new ComWarningDialogFragment();
                    if (MainActivity.this.mComWarningDialog.getShowState(MainActivity.this)) {
                        MainActivity.this.mComWarningDialog.show(MainActivity.this.getSupportFragmentManager(), "ComWarning");
                    }
                }
            }
        }
    };
    /**
     * Runs only while connected, resumed and not already on the Programmer page. It first
     * withdraws the communication warning, so at most one of the two dialogs is up.
     */
    private final Runnable mProgInfoRunnable = new Runnable() {
        @Override
        public void run() {
            ProgInfoDialogFragment dialog = null;
            if (BluetoothConnectionManager.getInstance().isConnected() && !MainActivity.this.mPaused && !(MainActivity.this.mFragment instanceof Programmer)) {
                MainActivity.this.dismissComWarningDialog();
                MainActivity.this.mProgInfoDialog = (ProgInfoDialogFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("ProgInfo");
                // Takes the high byte of the programmer firmware version. Example: 0x0012 gives
                // (0x0012 >> 8) & 255 = 0, which selects the bootloader variant below.
                int fwVersion = (DeviceCommunicationManager.getInstance().getOduInfo().getProgFwVersion() >> 8) & 255;
                // A zero major version swaps in the bootloader dialog unless that variant is
                // already showing. Otherwise a plain dialog is created only when none is found
                // under "ProgInfo".
                if (fwVersion == 0 && !(MainActivity.this.mProgInfoDialog instanceof BtldrProgInfoDialogFragment)) {
                    dialog = new BtldrProgInfoDialogFragment();
                } else if (MainActivity.this.mProgInfoDialog == null) {
                    dialog = new ProgInfoDialogFragment();
                }
                if (dialog != null) {
                    MainActivity.this.mProgInfoDialog = dialog;
                    if (MainActivity.this.mProgInfoDialog.getShowState(MainActivity.this)) {
                        MainActivity.this.mProgInfoDialog.show(MainActivity.this.getSupportFragmentManager(), "ProgInfo");
                    }
                }
            }
        }
    };
    /**
     * Posted by checkRequiredFeatures when there is no adapter or it is off. The check is repeated
     * at run time, so an adapter turned on in the meantime shows nothing.
     */
    private final Runnable mBtDisabledWarningRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null && !btAdapter.isEnabled() && !MainActivity.this.mPaused) {
                MainActivity.this.mConnWarningDialog = (BluetoothStateDialogFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("ConnWarning");
                if (MainActivity.this.mConnWarningDialog == null) {
                    MainActivity.this.mConnWarningDialog = new BluetoothStateDialogFragment();
                    MainActivity.this.mConnWarningDialog.show(MainActivity.this.getSupportFragmentManager(), "ConnWarning");
                }
            }
        }
    };
    /**
     * Shows the location dialog once per tag. Its rejection comes back through onGpsRejected,
     * which then schedules the communication warning.
     */
    private final Runnable mGpsWarningRunnable = new Runnable() {
        @Override
        public void run() {
            if (!MainActivity.this.mPaused) {
                MainActivity.this.mGpsWarningDialog = (GpsLocationDialogFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("GpsWarning");
                if (MainActivity.this.mGpsWarningDialog == null) {
                    MainActivity.this.mGpsWarningDialog = new GpsLocationDialogFragment();
                    MainActivity.this.mGpsWarningDialog.show(MainActivity.this.getSupportFragmentManager(), "GpsWarning");
                }
            }
        }
    };
    /**
     * Shown for result -94 or low-power extra 1. hideLowPowerBar dismisses it by the same
     * "PowerWarning" tag.
     */
    private final Runnable mLowPowerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!MainActivity.this.mPaused) {
                MainActivity.this.mLowPowerDialog = (LowPowerDialogFragment) MainActivity.this.getSupportFragmentManager().findFragmentByTag("PowerWarning");
                if (MainActivity.this.mLowPowerDialog == null) {
                    MainActivity.this.mLowPowerDialog = new LowPowerDialogFragment();
                    if (MainActivity.this.mLowPowerDialog.getShowState()) {
                        MainActivity.this.mLowPowerDialog.show(MainActivity.this.getSupportFragmentManager(), "PowerWarning");
                    }
                }
            }
        }
    };
    /**
     * Despite the name, it hides the action bar. dispatchTouchEvent posts it 3 s after each touch
     * release when hiding is enabled.
     */
    private Runnable mActionBarKeepAliveTask = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.this.mActionBarHidingEnabled) {
                ActionBar actionBar = MainActivity.this.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }
        }
    };

    /**
     * An indeterminate progress dialog that the user cannot cancel. It stays up until the
     * DB_FAV_LISTS_UPDATED broadcast removes it by tag.
     */
    public static class UpdateFavListsProgressDialogFragment extends MasterDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.SatPalTheme_LanvalixProgressDialogStyle);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.dropbox_login_in_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(0);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setGravity(48);
            progressDialog.show();
            return progressDialog;
        }
    }

    /**
     * The positive button calls back into the hosting MainActivity to start the list update.
     * Cancel only closes the dialog.
     */
    public static class UpdateFavListsDialogFragment extends MasterDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog updateFavListDialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.warn_update_tp_list).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.warning_prog_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (UpdateFavListsDialogFragment.this.getActivity() != null && (UpdateFavListsDialogFragment.this.getActivity() instanceof MainActivity)) {
                        ((MainActivity) UpdateFavListsDialogFragment.this.getActivity()).onUpdateFavListsClicked();
                    }
                }
            }).create();
            updateFavListDialog.getWindow().setGravity(48);
            updateFavListDialog.show();
            return updateFavListDialog;
        }
    }

    /**
     * Carries the offered version in a plain field rather than in arguments. newSatDbRunnable
     * calls setRetainInstance(true) so that the instance and this field survive configuration
     * changes.
     */
    public static class NewSatDbDialogFragment extends MasterDialogFragment {
        String newVersion;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle);
            String extraText = String.format(Locale.getDefault(), getString(R.string.warning_new_sat_db), this.newVersion);
            // The positive button calls onSatDbUpdateClicked on the host with the offered version.
            // The host check prevents a call after the dialog is detached.
            AlertDialog createProgrammerWarning = builder.setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_info).setMessage(extraText).setPositiveButton(R.string.warning_prog_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (NewSatDbDialogFragment.this.getActivity() != null && (NewSatDbDialogFragment.this.getActivity() instanceof MainActivity)) {
                        ((MainActivity) NewSatDbDialogFragment.this.getActivity()).onSatDbUpdateClicked(NewSatDbDialogFragment.this.newVersion);
                    }
                }
            }).create();
            createProgrammerWarning.getWindow().setGravity(48);
            createProgrammerWarning.show();
            return createProgrammerWarning;
        }
    }

    /**
     * Returns a deferred job, so both the receiver and requestSatDb can post it to the main loop.
     * It does nothing if the activity is paused when it runs. The null tag means repeated posts
     * can stack dialogs.
     */
    private Runnable newSatDbRunnable(final String newVersion) {
        return () -> {
            if (!this.mPaused) {
                NewSatDbDialogFragment updateDbDialog = new NewSatDbDialogFragment();
                updateDbDialog.newVersion = newVersion;
                updateDbDialog.setRetainInstance(true);
                updateDbDialog.show(getSupportFragmentManager(), null);
            }
        };
    }

    /**
     * Same deferral pattern as newSatDbRunnable, for the favourite-list update prompt. The dialog
     * is shown with a null tag.
     */
    private Runnable newUpdateFavListsRunnable() {
        return () -> {
            if (!this.mPaused) {
                UpdateFavListsDialogFragment updateFavListDialog = new UpdateFavListsDialogFragment();
                updateFavListDialog.setRetainInstance(true);
                updateFavListDialog.show(getSupportFragmentManager(), null);
            }
        };
    }

    /**
     * Compares "major.minor" version strings; an empty string counts as 0.0
     * and null is lower than any version.
     */
    private class SatDbVersionComparator implements Comparator<String> {
        private SatDbVersionComparator() {
        }

        @Override
        public int compare(String first, String second) {
            if (first == null) {
                return -1;
            }
            if (second == null) {
                return 1;
            }
            int firstMajor = 0;
            int firstMinor = 0;
            if (!first.isEmpty()) {
                String[] parts = first.split("\\.");
                // A string such as "1" or "1.2.3" throws NumberFormatException. Callers in the
                // receiver and in requestSatDb catch it and show nothing.
                if (parts.length != 2) {
                    throw new NumberFormatException("Version string in wrong format.");
                }
                firstMajor = Integer.parseInt(parts[0]);
                firstMinor = Integer.parseInt(parts[1]);
            }
            int secondMajor = 0;
            int secondMinor = 0;
            if (!second.isEmpty()) {
                String[] parts = second.split("\\.");
                if (parts.length != 2) {
                    throw new NumberFormatException("Version string in wrong format.");
                }
                secondMajor = Integer.parseInt(parts[0]);
                secondMinor = Integer.parseInt(parts[1]);
            }
            if (firstMajor == secondMajor) {
                return firstMinor - secondMinor;
            }
            return firstMajor - secondMajor;
        }
    }

    /**
     * Forwards drawer row clicks to selectItem by list position. That position is also the index
     * into mMenuTitles.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        DrawerItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            MainActivity.this.selectItem(position);
        }
    }

    /**
     * When already connected, any pending or visible warning is cleared instead. Each call
     * otherwise adds another delayed post, and dismissComWarningDialog removes all of them.
     */
    private void scheduleComWarningDialog(int delayMs) {
        if (BluetoothConnectionManager.getInstance().isConnected()) {
            dismissComWarningDialog();
        } else {
            this.mMainLoopHandler.postDelayed(this.mComWarningRunnable, delayMs);
        }
    }

    /**
     * The pending post is always cancelled. The visible dialog is dismissed only when not paused,
     * since dismissing after the state is saved would throw.
     */
    private void dismissComWarningDialog() {
        this.mMainLoopHandler.removeCallbacks(this.mComWarningRunnable);
        ComWarningDialogFragment dlg = (ComWarningDialogFragment) getSupportFragmentManager().findFragmentByTag("ComWarning");
        if (dlg != null && !this.mPaused) {
            dlg.dismiss();
        }
    }

    /**
     * Mirrors dismissComWarningDialog for the firmware-update dialog. mComWarningRunnable calls it
     * before showing its own dialog.
     */
    private void dismissProgInfoDialog() {
        this.mMainLoopHandler.removeCallbacks(this.mProgInfoRunnable);
        ProgInfoDialogFragment dlg = (ProgInfoDialogFragment) getSupportFragmentManager().findFragmentByTag("ProgInfo");
        if (dlg != null && !this.mPaused) {
            dlg.dismiss();
        }
    }

    /**
     * Each call flips the mode. The bit value 1024 is set in the window flags, and -1025 equals
     * ~1024, so clearing it leaves every other flag untouched. The new attributes take effect only
     * through setAttributes at the end.
     */
    @Override
    public void toggleFullscreen() {
        this.fullScreen = !this.fullScreen;
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (this.fullScreen) {
            attrs.flags |= 1024;
            Toolbar toolbar = this.mToolbar;
            if (toolbar != null) {
                toolbar.setVisibility(8);
            }
        } else {
            attrs.flags &= -1025;
            Toolbar toolbar2 = this.mToolbar;
            if (toolbar2 != null) {
                toolbar2.setVisibility(0);
            }
        }
        getWindow().setAttributes(attrs);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.activity_main);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // mDrawerTitle keeps the activity title from creation, shown while the drawer is open.
        // mTitle holds the current page title, which the drawer restores when it closes.
        this.mTitle = this.mDrawerTitle = getTitle();
        this.mMenuTitles = getResources().getStringArray(R.array.menu_array);
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawerList = (ListView) findViewById(R.id.drawer_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.drawer_list_item, this.mMenuTitles);
        this.mDrawerList.setAdapter(adapter);
        this.mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Opening or closing the drawer swaps the action-bar title and rebuilds the options menu.
        this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, this.mToolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MainActivity.this.getSupportActionBar().setTitle(MainActivity.this.mTitle);
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MainActivity.this.getSupportActionBar().setTitle(MainActivity.this.mDrawerTitle);
                MainActivity.this.invalidateOptionsMenu();
            }
        };
        this.mDrawerLayout.addDrawerListener(this.mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // On a fresh start the ODU home page is installed. After recreation the FragmentManager
        // has already restored the fragments, so only the references are found again by tag, and
        // they may hold null.
        if (savedInstanceState == null) {
            selectHome();
        } else {
            this.mProgrammerFragment = new WeakReference<>((Programmer) getSupportFragmentManager().findFragmentByTag("Programmer"));
            this.mSatMeterFragment = new WeakReference<>((Installation_page_signal) getSupportFragmentManager().findFragmentByTag("SatMeter"));
            this.mFactoryReset = (OduFactoryReset) getSupportFragmentManager().findFragmentByTag("FactoryReset");
        }
        // Created after selectHome, which does not post to it. Any code added to that path must
        // not use this handler.
        this.mMainLoopHandler = new Handler();
        this.mLocaleStr = LocaleHelper.getLanguage(this);
        this.mSettingsDb = new SettingsDb(this);
        this.mPrefsManager = new PrefsManager(this);
        // The permission check result is handed straight to BleScanUtils.
        // onRequestPermissionsResult updates it later when the user grants the request.
        boolean requestLocationService = BleScanUtils.getInstance().checkPermissions(this);
        BleScanUtils.getInstance().notifyPermissionsCheck(requestLocationService);
        InstallationSettings.getInstance().init(this, false);
        // Remembers whether this is a recreation, for the satellite database check in onStart.
        this.mRestarted = savedInstanceState != null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate lets the drawer indicator match a drawer state restored from the
        // saved instance.
        this.mDrawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.mDrawerLayout.removeDrawerListener(this.mDrawerToggle);
        // The leak watcher is consulted only when the application supplies one. The activity is
        // handed over after destruction, when it should become unreachable.
        ObjectWatcher watcher = SatPalApplication.getRefWatcher(this);
        if (watcher != null) {
            watcher.watch(this);
        }
    }

    /**
     * Called on every return to the foreground. It re-registers the receiver, rechecks Bluetooth
     * and location, replays a pending job, and keeps the satellite database choice in step with
     * the stored preference.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Must pair with the unregisterReceiver in onStop, or broadcasts would reach a stopped
        // activity.
        registerReceiver(this.mDeviceReceiver, makeDeviceComIntentFilter());
        if (BleScanUtils.getInstance().isPermGranted()) {
            checkRequiredFeatures();
        }
        // mOnStartJob is set by onActivityResult and posted rather than run here, so its dialog or
        // back-stack change happens on the next loop pass.
        Runnable runnable = this.mOnStartJob;
        if (runnable != null) {
            this.mMainLoopHandler.post(runnable);
        }
        // An empty current version means the satellite configuration is not loaded in this
        // process. It is loaded with the last version in use and installation settings are
        // reloaded. The preferences record whether that version is the embedded one.
        if (SatelliteTransponderConfig.getInstance().getCurrentDbVersion().isEmpty()) {
            SatelliteTransponderConfig.getInstance().init(this, this.mPrefsManager.getLastDbVersionInUse());
            InstallationSettings.getInstance().init(this, true);
            this.mPrefsManager.setIsEmbeddedVersionSelected(this.mPrefsManager.getLastDbVersionInUse().equals(SatelliteTransponderConfig.getInstance().getEmbeddedSatVersion()));
        }
        // When the loaded database differs from the one last used, the new one is recorded. The
        // ODU's favourite transponder lists are pushed again with flag false, unlike the true used
        // when the user starts the update.
        if (!SatelliteTransponderConfig.getInstance().getCurrentDbVersion().equals(this.mPrefsManager.getLastDbVersionInUse())) {
            this.mPrefsManager.setLastDbVersionInUse(SatelliteTransponderConfig.getInstance().getCurrentDbVersion());
            String satDbXmlPath = SatelliteTransponderConfig.getInstance().getMainSatDbXmlPath(this);
            String[] favTpListPaths = TpListsConfig.getInstance().getFavTpListPathsArray(this);
            if (satDbXmlPath != null && favTpListPaths != null && favTpListPaths.length > 0) {
                DeviceCommunicationManager.getInstance().oduUpdateFavTpLists(satDbXmlPath, favTpListPaths, false);
            }
        }
        // The database check is skipped only on the first start after a recreation from saved
        // state.
        if (!this.mRestarted) {
            this.mMainLoopHandler.post(this::requestSatDb);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Asks the device manager for the programmer firmware version. The PROG_FW_VERSION branch
        // of the receiver compares a reported version with the embedded one.
        DeviceCommunicationManager.getInstance().getProgFirmwareVersion();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(this.mDeviceReceiver);
        // Drops every pending dialog Runnable, delayed warnings included, so none fire while
        // stopped. Warnings are scheduled again from onStart.
        this.mMainLoopHandler.removeCallbacksAndMessages(null);
        // After this, the next onStart runs the satellite database check again.
        this.mRestarted = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From here on, the receiver and Runnables stop changing dialogs and the back stack.
        this.mPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mPaused = false;
        String str = this.mLocaleStr;
        // mLocaleStr is captured only in onCreate. If the language changed while away, the locale
        // is applied and the activity recreated. The recreation is posted so it runs after
        // onResume returns, and the new onCreate captures the new language.
        if (str != null && !str.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            this.mMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.recreate();
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG, "LOW MEMORY WARNING!");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button to open or close the drawer.
        if (this.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Positions follow the menu_array resource order. Positions 3, 5 and 7 open activities and
     * return without touching the title or checked row. Any position above 9 only closes the
     * drawer.
     */
    private void selectItem(int position) {
        Fragment fragment;
        String tag;
        boolean addToBackStack;
        switch (position) {
            case 0:
                // The home page reuses an existing Odu fragment and is not added to the back
                // stack, so it becomes the base that back returns to.
                fragment = (Odu) getSupportFragmentManager().findFragmentByTag("Odu");
                if (fragment == null) {
                    fragment = Odu.newInstance();
                }
                tag = "Odu";
                addToBackStack = false;
                break;
            case 1:
                // Drawer position 1 opens the sat meter variant last used and stores it. The tag
                // follows the class actually returned, because loadSatMeterFragment may remap the
                // type.
                fragment = loadSatMeterFragment(this.mPrefsManager.getLastSatMeterFragment());
                if (fragment instanceof InstallationPageSignalTransposed) {
                    tag = "TransposedSatMeter";
                } else if (fragment instanceof AdvancedSatMeterFragment) {
                    tag = "TpList";
                } else {
                    tag = "SatMeter";
                }
                addToBackStack = true;
                break;
            case 2:
                fragment = SatFinderFragment.newInstance();
                tag = "SatFinder";
                addToBackStack = true;
                break;
            // The back stack is cleared before the installation activity starts. Its result comes
            // back with request code 1, which onActivityResult ignores.
            case 3:
                clearBackStack();
                startActivityForResult(new Intent(this, InstallationActivity.class), 1);
                this.mDrawerLayout.closeDrawer(this.mDrawerList);
                return;
            case 4:
                fragment = OduConfiguration.newInstance();
                tag = "OduConfig";
                addToBackStack = true;
                break;
            case 5:
                clearBackStack();
                Intent intent = new Intent(this, ConfigurationEditActivity.class);
                intent.putExtra("tv.lanvalix.unicableclient.ui.odu.FILE_CONTENT_TYPE", ConfigurationEditActivity.FileContentType.ODU_CONFIG);
                startActivity(intent);
                this.mDrawerLayout.closeDrawer(this.mDrawerList);
                return;
            case 6:
                // A new Programmer is always created here, and the weak reference lets the
                // disconnect handler see whether an update is running.
                this.mProgrammerFragment = new WeakReference<>(Programmer.newInstance());
                fragment = this.mProgrammerFragment.get();
                tag = "Programmer";
                addToBackStack = true;
                break;
            case 7:
                Intent intent2 = new Intent(this, SettingsActivity.class);
                clearBackStack();
                startActivity(intent2);
                this.mDrawerLayout.closeDrawer(this.mDrawerList);
                return;
            case 8:
                fragment = ReportHistoryFragment.newInstance();
                tag = "Report History";
                addToBackStack = true;
                break;
            case 9:
                fragment = About.newInstance();
                tag = "About";
                addToBackStack = true;
                break;
            default:
                this.mDrawerLayout.closeDrawer(this.mDrawerList);
                return;
        }
        // Popping first leaves at most the new entry on the stack, so back from any drawer page
        // returns to the base page.
        clearBackStack();
        replaceFragment(fragment, tag, addToBackStack);
        this.mFragment = fragment;
        this.mDrawerList.setItemChecked(position, true);
        setTitle(this.mMenuTitles[position]);
        this.mDrawerLayout.closeDrawer(this.mDrawerList);
    }

    /**
     * popBackStack is asynchronous, so the count is read once and that many pops are queued.
     * Calling it on an empty stack queues nothing.
     */
    private void clearBackStack() {
        int fragCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < fragCount; i++) {
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Used at first creation and whenever back empties the stack. It resets the checked row and
     * the title to the ODU home entry.
     */
    private void selectHome() {
        clearBackStack();
        Fragment fragment = (Odu) getSupportFragmentManager().findFragmentByTag("Odu");
        if (fragment == null) {
            fragment = Odu.newInstance();
        }
        replaceFragment(fragment, "Odu", false);
        this.mFragment = fragment;
        this.mDrawerList.setItemChecked(0, true);
        setTitle(this.mMenuTitles[0]);
        this.mDrawerLayout.closeDrawer(this.mDrawerList);
    }

    /**
     * Keeps mTitle in step so the drawer-close handler restores the title of the page now shown.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.mTitle = title;
        getSupportActionBar().setTitle(this.mTitle);
    }

    /**
     * The permission request code is 3 on API level 31 or higher and 4 below that. The first
     * result must be granted. Success re-runs the Bluetooth and location checks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= 31) {
            if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == 0) {
                BleScanUtils.getInstance().notifyPermissionsCheck(true);
                checkRequiredFeatures();
            }
        } else if (requestCode == 4 && grantResults.length > 0 && grantResults[0] == 0) {
            BleScanUtils.getInstance().notifyPermissionsCheck(true);
            checkRequiredFeatures();
        }
        // Results are always forwarded to the current page, so fragments that asked through the
        // activity still receive their own requests.
        Fragment fragment = this.mFragment;
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Unlike drawer selection, these home-page shortcuts push on top of the existing stack without
     * clearing it.
     */
    @Override
    public void onOduConfigClicked() {
        OduConfiguration fragment = OduConfiguration.newInstance();
        this.mFragment = fragment;
        replaceFragment(fragment, "OduConfig", true);
        setTitle(getString(R.string.odu_home_config_title));
    }

    @Override
    public void onInstallationClicked() {
        Intent intent = new Intent(this, InstallationActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the sat meter variant last used. The tag chosen from the returned class also becomes
     * the back-stack name used by invalidateMonitorState.
     */
    @Override
    public void onSatMeterClicked() {
        Fragment fragment = loadSatMeterFragment(this.mPrefsManager.getLastSatMeterFragment());
        this.mFragment = fragment;
        String fragmentTag = "SatMeter";
        if (fragment instanceof InstallationPageSignalTransposed) {
            fragmentTag = "TransposedSatMeter";
        } else if (fragment instanceof AdvancedSatMeterFragment) {
            fragmentTag = "TpList";
        }
        replaceFragment(this.mFragment, fragmentTag, true);
        setTitle(getString(R.string.odu_home_sat_meter_title));
    }

    @Override
    public void onSatFinderClicked() {
        SatFinderFragment f = SatFinderFragment.newInstance();
        this.mFragment = f;
        replaceFragment(f, "SatFinder", true);
        setTitle(getString(R.string.odu_home_sat_finder_title));
    }

    /**
     * Reads the stored pin, with 0 when none is stored, into the static field, so the result
     * handler can persist it. It relies on mFactoryReset having been set by onFactoryResetSelected
     * or restored in onCreate.
     */
    @Override
    public void onFactoryDefaultsConfirmed(int inputMode, boolean builtinMode) {
        mPinCode = this.mSettingsDb.getLong("PinCode", 0L);
        DeviceCommunicationManager.getInstance().resetToFactoryDefaults(mPinCode, inputMode, builtinMode);
        this.mFactoryReset.startProgress();
    }

    /**
     * Closes any pin dialog and leaves the factory reset page.
     */
    @Override
    public void onFactoryDefaultsCanceled() {
        PincodeDialogFragment pincodeDialogFragment = this.mPincodeDialog;
        if (pincodeDialogFragment != null) {
            pincodeDialogFragment.dismiss();
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onSubmenuSetTitle(int resourceId) {
        setTitle(getString(resourceId));
    }

    @Override
    public void onOduDiagosticSetTitle(int resourceId) {
        setTitle(getString(resourceId));
    }

    @Override
    public void onSpectrumCaptureSelected() {
        Fragment f = SpectrumFragment.newInstance();
        this.mFragment = f;
        replaceFragment(f, "SpectrumCapture", true);
        setTitle(getString(R.string.odu_diagnostic_spectrum));
    }

    @Override
    public void onLongTermLogSelected() {
        Fragment f = LongTermLogFragment.newInstance();
        this.mFragment = f;
        replaceFragment(f, "LTL", true);
        setTitle(getString(R.string.odu_diagnostic_ltl));
    }

    /**
     * Kept in mFactoryReset as well as mFragment, because the reset result and the pin callbacks
     * reach the page through that field.
     */
    @Override
    public void onFactoryResetSelected() {
        OduFactoryReset f = OduFactoryReset.newInstance();
        this.mFactoryReset = f;
        this.mFragment = f;
        replaceFragment(this.mFragment, "FactoryReset", true);
        setTitle(getString(R.string.factory_default_reset));
    }

    @Override
    public void onDiagnosticSelected() {
        OduDiagostic f = OduDiagostic.newInstance();
        this.mFragment = f;
        replaceFragment(f, "Diag", true);
        setTitle(getString(R.string.odu_submenu_diagnostic));
    }

    @Override
    public void onConfigurationSelected() {
        Intent intent = new Intent(this, UserBandConfigActivity.class);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onConfigurationEditClicked() {
        Intent intent = new Intent(this, ConfigurationEditActivity.class);
        intent.putExtra("tv.lanvalix.unicableclient.ui.odu.FILE_CONTENT_TYPE", ConfigurationEditActivity.FileContentType.ODU_CONFIG);
        startActivity(intent);
    }

    @Override
    public void onOduConfigurationSetTitle(int resourceId) {
        setTitle(getString(resourceId));
    }

    /**
     * Pushes the submenu without setting a title here. The submenu reports its title through
     * onSubmenuSetTitle.
     */
    @Override
    public void onOduSubmenuClicked(int fragId, int transitInAnim, String title, String label, int fragType) {
        OduSubmenu submenu = OduSubmenu.newInstance(fragId, transitInAnim, title, label, fragType);
        this.mFragment = submenu;
        replaceFragment(submenu, "OduSub", true);
    }

    /**
     * The result returns with request code 2, and onActivityResult uses the positions coming back
     * in it.
     */
    @Override
    public void onTransponderClicked(TransponderData transponderData, LnbSettings.LnbConfiguration lnbConfig) {
        Intent intent = new Intent(this, TransponderSignalActivity.class);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.CURRENT_POSITION", transponderData.getId());
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_POSITION", transponderData.getTransponderId());
        // The cast requires the LNB configuration to be Parcelable to travel in the intent.
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.LNB_CONFIGURATION", (Parcelable) lnbConfig);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onEditCustomTransponderClicked() {
        Intent intent = new Intent(this, TransponderEditActivity.class);
        // The editor is told measurements are locked whenever the installation report already
        // holds at least one measurement.
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.MEASURES_LOCK", InstallationReport.getInstance().getMeasurementsCount() > 0);
        startActivityForResult(intent, 3);
    }

    @Override
    public void handleAdvancedTransponderSelected(int transponderPosition) {
        Intent intent = new Intent(this, TransponderSignalActivity.class);
        intent.putExtra("custom_list_boolean", true);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_POSITION", transponderPosition);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onEditTransponderClicked(int satelliteId) {
        Intent intent = new Intent(this, TransponderEditActivity.class);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.SATELLITE_ID", satelliteId);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.MEASURES_LOCK", InstallationReport.getInstance().getMeasurementsCount() > 0);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onLnbSettingsClicked() {
        // The page gets two flags: whether the newer transposing mode applies, and whether
        // measurements exist. It uses its own transaction rather than replaceFragment, so the
        // back-stack name is "SignalSettingsFragment", which onBackPressed looks for.
        SignalSettingsFragment fragment = SignalSettingsFragment.newInstance(!this.mPrefsManager.getUbTransposingVersion1(), InstallationReport.getInstance().getMeasurementsCount() > 0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (LocaleHelper.isLTR(getBaseContext())) {
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        ft.replace(R.id.content_layout, fragment, "SignalSettingsFragment").addToBackStack("SignalSettingsFragment").commit();
        setTitle(getString(R.string.installation_signal_lnb_config));
    }

    @Override
    public void onSignalSetTitle(int resourceId) {
        setTitle(resourceId);
    }

    /**
     * Each switch between meter variants pops the current page and pushes the other one. The stack
     * depth stays the same, and loadSatMeterFragment replaces the signal delegate.
     */
    @Override
    public void onSatMeterBackClicked() {
        this.mFragment = loadSatMeterFragment(1);
        getSupportFragmentManager().popBackStack();
        replaceFragment(this.mFragment, "TpList", true);
    }

    /**
     * The stored value records which meter variant drawer position 1 reopens: 0 plain, 1 advanced,
     * 2 transposed.
     */
    @Override
    public void onSatMeterLoaded() {
        this.mPrefsManager.setLastSatMeterFragment(0);
    }

    /**
     * The transposed page is created directly rather than through loadSatMeterFragment, so the
     * delegate that just accepted transposeStart is kept. The method returns false without
     * changing pages when there is no delegate or the start is refused.
     */
    @Override
    public boolean onSatMeterTransposedClicked(ArrayList<UserBand> userBands, LnbSettings.SatPosition position) {
        UserBand[] ubArray = new UserBand[userBands.size()];
        SignalLevelDelegate signalLevelDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        this.mSignalDelegate = signalLevelDelegate;
        if (signalLevelDelegate != null && this.mSignalDelegate.transposeStart(userBands.toArray(ubArray), position)) {
            this.mFragment = InstallationPageSignalTransposed.newInstance(0, false);
            getSupportFragmentManager().popBackStack();
            replaceFragment(this.mFragment, "TransposedSatMeter", true);
            return true;
        }
        return false;
    }

    @Override
    public void onTranspositionFromStaticRequest() {
        // These switches require an existing delegate and do nothing without one.
        // loadSatMeterFragment then replaces it with a fresh delegate.
        this.mSignalDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        if (this.mSignalDelegate != null) {
            this.mFragment = loadSatMeterFragment(2);
            getSupportFragmentManager().popBackStack();
            replaceFragment(this.mFragment, "TransposedSatMeter", true);
        }
    }

    @Override
    public void onSatMeterRequest() {
        this.mSignalDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        if (this.mSignalDelegate != null) {
            this.mFragment = loadSatMeterFragment(0);
            getSupportFragmentManager().popBackStack();
            replaceFragment(this.mFragment, "SatMeter", true);
        }
    }

    /**
     * Recording the version before opening settings makes later checks compare equal to it, so the
     * same version is not offered again. The settings screen opens through an implicit action with
     * the advanced preferences fragment named as an extra.
     */
    private void onSatDbUpdateClicked(String newVersion) {
        this.mPrefsManager.setLastUpdatedDbVersion(newVersion);
        Intent intent = new Intent("tv.lanvalix.unicableclient.ui.settings.SAT_DB_UPDATE");
        intent.putExtra(":android:show_fragment", SettingsActivity.AdvancedPreferenceFragment.class.getName());
        startActivity(intent);
    }

    /**
     * Ignored while paused. The update starts only when the database path and at least one
     * favourite list path are available, and the progress dialog is shown only together with the
     * request.
     */
    public void onUpdateFavListsClicked() {
        if (!this.mPaused) {
            String satDbXmlPath = SatelliteTransponderConfig.getInstance().getMainSatDbXmlPath(this);
            String[] favTpListPaths = TpListsConfig.getInstance().getFavTpListPathsArray(this);
            if (satDbXmlPath != null && favTpListPaths != null && favTpListPaths.length > 0) {
                DeviceCommunicationManager.getInstance().oduUpdateFavTpLists(satDbXmlPath, favTpListPaths, true);
                UpdateFavListsProgressDialogFragment dialog = new UpdateFavListsProgressDialogFragment();
                dialog.setRetainInstance(true);
                dialog.show(getSupportFragmentManager(), "UpdateFavListsProgressDialog");
            }
        }
    }

    @Override
    public void onTpConfigurationClicked() {
        Intent intent = new Intent(this, ProgrammerTpConfigurationActivity.class);
        startActivityForResult(intent, 4);
    }

    /**
     * These programmer sub-pages use an empty tag, so their back-stack entries are named "".
     */
    @Override
    public void onBtSignalPowerClicked(TransmitPower transmitPower) {
        this.mFragment = ProgrammerSignalPowerFragment.newInstance(transmitPower);
        replaceFragment(this.mFragment, "", true);
    }

    @Override
    public void onAutoStandbyClicked(int seconds) {
        this.mFragment = ProgrammerAutoStandbyFragment.newInstance(seconds);
        replaceFragment(this.mFragment, "", true);
    }

    /**
     * A second Programmer is not stacked when one is already the current page. The weak reference
     * is updated so disconnect handling sees the new instance.
     */
    @Override
    public void onUpdateClicked() {
        if (!(this.mFragment instanceof Programmer)) {
            Programmer fragment = Programmer.newInstance();
            this.mProgrammerFragment = new WeakReference<>(fragment);
            replaceFragment(fragment, "Programmer", true);
        }
    }

    /**
     * The new LNB configuration is stored globally and pushed to the plain meter if present. The
     * settings page is then popped. Without transposing v1, a static DCSS LNB switches straight to
     * the transposed meter.
     */
    @Override
    public void onSignalSettingsChanged(BaseLnbSettings settings) {
        InstallationSettings.getInstance().setLnbConfig(settings.getLnbConfig());
        if (!(this.mSatMeterFragment == null || this.mSatMeterFragment.get() == null)) {
            this.mSatMeterFragment.get().updateLnbSettings(new LnbSettings(settings.getLnbConfig()));
        }
        getSupportFragmentManager().popBackStack();
        if (!this.mPrefsManager.getUbTransposingVersion1() && settings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
            onTranspositionFromStaticRequest();
        }
    }

    @Override
    public void onClearMeasurementsClicked() {
        WeakReference<Installation_page_signal> weakReference = this.mSatMeterFragment;
        if (weakReference != null && weakReference.get() != null) {
            this.mSatMeterFragment.get().clearMeasurements();
        }
    }

    /**
     * Any delegate under "SignalLevelDelegate" is swapped for a fresh one in a single transaction.
     * Each meter load therefore starts with new delegate state. The delegate is added without a
     * container.
     */
    private SignalLevelDelegate loadSatMeterDelegate() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        this.mSignalDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        SignalLevelDelegate signalLevelDelegate = this.mSignalDelegate;
        if (signalLevelDelegate != null) {
            transaction.remove(signalLevelDelegate);
        }
        this.mSignalDelegate = SignalLevelDelegate.newInstance();
        transaction.add(this.mSignalDelegate, "SignalLevelDelegate");
        transaction.commit();
        return this.mSignalDelegate;
    }

    /**
     * Same replacement as loadSatMeterDelegate, but with the advanced-meter delegate type. Only
     * display mode 1 uses it.
     */
    private SignalLevelDelegate loadAdvancedSatMeterDelegate() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        this.mSignalDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        SignalLevelDelegate signalLevelDelegate = this.mSignalDelegate;
        if (signalLevelDelegate != null) {
            transaction.remove(signalLevelDelegate);
        }
        this.mSignalDelegate = AMSignalLevelDelegate.newInstance();
        transaction.add(this.mSignalDelegate, "SignalLevelDelegate");
        transaction.commit();
        return this.mSignalDelegate;
    }

    @Override
    public void onAdvSatMeterBackClicked() {
        this.mFragment = loadSatMeterFragment(0);
        getSupportFragmentManager().popBackStack();
        replaceFragment(this.mFragment, "SatMeter", true);
    }

    @Override
    public void onAdvSatMeterLoaded() {
        this.mPrefsManager.setLastSatMeterFragment(1);
    }

    /**
     * The entered pin is kept in the static field so the result handler can persist it once
     * accepted. Without a reset page, the retry uses mode -1 and no built-in reset.
     */
    @Override
    public void onPinCodeEntered(Long code) {
        int mode;
        mPinCode = code.longValue();
        DeviceCommunicationManager instance = DeviceCommunicationManager.getInstance();
        long longValue = code.longValue();
        boolean builtInReset = false;
        if (this.mFactoryReset != null) {
            mode = this.mFactoryReset.getInputMode();
        } else {
            mode = -1;
        }
        if (this.mFactoryReset != null) {
            builtInReset = this.mFactoryReset.getBuiltInReset();
        }
        instance.resetToFactoryDefaults(longValue, mode, builtInReset);
    }

    /**
     * Cancelling the pin ends the reset on the page without sending anything to the device.
     */
    @Override
    public void onPinCodeCanceled() {
        OduFactoryReset oduFactoryReset = this.mFactoryReset;
        if (oduFactoryReset != null) {
            oduFactoryReset.resetFinished();
        }
    }

    /**
     * The warning comes after 1 s if the adapter state just changed, otherwise after 10 s.
     */
    @Override
    public void onGpsRejected() {
        scheduleComWarningDialog(this.mBtAdapterStateChanged ? 1000 : 10000);
        this.mBtAdapterStateChanged = false;
    }

    /**
     * Walks the back stack from the oldest entry. The first "SatMeter" or "TpList" turns DCSS
     * detection off, and the first "OduConfig" turns it on. Example: [OduConfig, SatMeter] gives
     * on. With neither name present, the stored preference applies, and it is written only if it
     * differs.
     */
    @Override
    public void invalidateMonitorState() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (backStackEntry.getName().equals("SatMeter") || backStackEntry.getName().equals("TpList")) {
                BluetoothConnectionManager.getInstance().setDcssDetectionMode(false);
                return;
            }
            if (backStackEntry.getName().equals("OduConfig")) {
                BluetoothConnectionManager.getInstance().setDcssDetectionMode(true);
                return;
            }
        }
        PrefsManager prefsManager = this.mPrefsManager;
        if (prefsManager != null) {
            boolean dcssDetectionMode = prefsManager.getDcssDetectionMode();
            if (dcssDetectionMode != BluetoothConnectionManager.getInstance().isDcssDetectionMode()) {
                BluetoothConnectionManager.getInstance().setDcssDetectionMode(dcssDetectionMode);
            }
        }
    }

    /**
     * Transposition is reset before returning, then the plain meter is loaded with a fresh
     * delegate.
     */
    @Override
    public void onTransposedBackToSatMeterClicked() {
        this.mSignalDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        SignalLevelDelegate signalLevelDelegate = this.mSignalDelegate;
        if (signalLevelDelegate != null) {
            signalLevelDelegate.transposeReset();
        }
        onAdvSatMeterBackClicked();
    }

    /**
     * The delegate's transposed configuration is turned into a TpList and handed to the caller's
     * save callback. Nothing happens when there is no delegate or no callback.
     */
    @Override
    public void onSaveTransposedTpListClicked(String listName, LnbSettings.LnbConfiguration lnbConfig, InstallationPageSignalTransposed.ISaveOperation saveOperation) {
        this.mSignalDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        SignalLevelDelegate signalLevelDelegate = this.mSignalDelegate;
        if (signalLevelDelegate != null) {
            TpList tpList = signalLevelDelegate.getStaticConfigTranspose().asTpList(listName, lnbConfig);
            if (saveOperation != null) {
                saveOperation.onTpListSave(tpList);
            }
        }
    }

    @Override
    public void onTransposedTransponderClicked(String listName, TransponderData transponderData, LnbSettings.LnbConfiguration lnbConfig) {
        Intent intent = new Intent(this, TransponderSignalActivity.class);
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_POSITION", transponderData.getId());
        this.mSignalDelegate = (SignalLevelDelegate) getSupportFragmentManager().findFragmentByTag("SignalLevelDelegate");
        SignalLevelDelegate signalLevelDelegate = this.mSignalDelegate;
        if (signalLevelDelegate != null && signalLevelDelegate.isTransposed()) {
            intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPOSED_LIST", true);
            // The transposed list is cached in TpListsConfig rather than sent in the intent. The
            // flag extra tells the signal activity to read it from there.
            TpListsConfig.getInstance().setCachedTransposedList(this.mSignalDelegate.getStaticConfigTranspose().asTpList(listName, lnbConfig));
        }
        intent.putExtra("tv.lanvalix.unicableclient.ui.installation.transponder.LNB_CONFIGURATION", (Parcelable) lnbConfig);
        startActivityForResult(intent, 2);
    }

    /**
     * Under transposing v1 the transposed page is recorded as the plain meter (0), otherwise as 2.
     */
    @Override
    public void onTransposedSatMeterLoaded() {
        this.mPrefsManager.setLastSatMeterFragment(this.mPrefsManager.getUbTransposingVersion1() ? 0 : 2);
    }

    /**
     * Results for installation (1) and programmer TP configuration (4) are dropped without
     * reaching super. The other codes are handled case by case below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIGURE_USER_BAND) {
            // Result codes 1 to 7 from the user-band configuration are each matched below. Code 1
            // defers an ODU restart prompt until the next onStart, where it can be shown after the
            // activity is started again.
            if (resultCode == 1) {
                this.mOnStartJob = new Runnable() {
                    @Override
                    public void run() {
                        new OduRestartDialogFragment().show(MainActivity.this.getSupportFragmentManager(), "OduRestart");
                        MainActivity.this.mOnStartJob = null;
                    }
                };
            } else if (resultCode == 2) {
                Toast.makeText(getApplicationContext(), getString(R.string.operation_cancelled), 0).show();
            } else if (resultCode == 3) {
                Toast.makeText(getApplicationContext(), getString(R.string.configuration_not_saved), 0).show();
            } else if (resultCode == 4) {
                Toast.makeText(getApplicationContext(), getString(R.string.configuration_interrupted), 0).show();
                // Besides the toast, code 4 defers a pop back to the ODU configuration page until
                // the next start.
                this.mOnStartJob = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MainActivity.this.getSupportFragmentManager().popBackStack("OduConfig", 0);
                        } catch (IllegalStateException e) {
                            Log.w(MainActivity.TAG, "There's no way to avoid getting this if saveInstanceState has already been called");
                        }
                        MainActivity.this.mOnStartJob = null;
                    }
                };
            } else if (resultCode == 5) {
                Toast.makeText(getApplicationContext(), getString(R.string.configuration_read_failed), 0).show();
            } else if (resultCode == 6) {
                Toast.makeText(getApplicationContext(), getString(R.string.configuration_saved), 0).show();
            } else if (resultCode == 7) {
                Toast.makeText(getApplicationContext(), getString(R.string.configuration_invalid_config), 0).show();
            }
        } else if (requestCode != INSTALLATION) {
            if (requestCode == TRANSPONDER_SIGNAL) {
                if (resultCode == 1) {
                    updateTransponder(data.getIntExtra("tv.lanvalix.unicableclient.ui.installation.transponder.CURRENT_POSITION", -1),
                            data.getIntExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_POSITION", -1),
                            data.getStringExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_NAME"));
                }
            } else if (requestCode == TRANSPONDER_LIST_EDIT) {
                // A cleared list empties the plain meter's measurements and tells it so, before
                // the result code is checked.
                if (data != null && data.getBooleanExtra("tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_LIST_CLEAR", false)) {
                    WeakReference<Installation_page_signal> weakReference = this.mSatMeterFragment;
                    if (weakReference != null && weakReference.get() != null) {
                        this.mSatMeterFragment.get().clearMeasurements();
                        this.mSatMeterFragment.get().notifyMeasurementsCleared();
                    }
                }
                if (resultCode == 1) {
                    WeakReference<Installation_page_signal> weakReference = this.mSatMeterFragment;
                    if (weakReference != null && weakReference.get() != null) {
                        this.mSatMeterFragment.get().notifyTransponderEditingFinished();
                    }
                } else if (resultCode == 2) {
                    WeakReference<Installation_page_signal> weakReference = this.mSatMeterFragment;
                    if (weakReference != null && weakReference.get() != null) {
                        this.mSatMeterFragment.get().notifySatelliteListDeleted();
                    }
                }
            } else if (requestCode != PROGRAMMER_TP_CONFIGURATION) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Only slots 0 to 3 of the plain meter are replaced. Example: a missing CURRENT_POSITION extra
     * gives -1, so that meter is skipped, but the advanced meter under "TpList" is still
     * refreshed.
     */
    private void updateTransponder(int currentPosition, int transponderPosition, String transponderName) {
        WeakReference<Installation_page_signal> weakReference = this.mSatMeterFragment;
        if (!(weakReference == null || weakReference.get() == null || currentPosition < 0 || currentPosition >= 4)) {
            this.mSatMeterFragment.get().getTpSignalValues()[currentPosition] = new TransponderData(currentPosition, transponderPosition, transponderName);
            this.mSatMeterFragment.get().notifyDataChanged(currentPosition);
        }
        AdvancedSatMeterFragment advSatMeterFragment = (AdvancedSatMeterFragment) getSupportFragmentManager().findFragmentByTag("TpList");
        if (advSatMeterFragment != null) {
            advSatMeterFragment.notifyDataChanged();
        }
    }

    @Override
    public void onBackPressed() {
        SignalSettingsFragment settingsFragment;
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = getSupportFragmentManager().getBackStackEntryAt(backStackCount - 1);
            // When the top page is the signal settings page and its
            // validateModificationsOnExit(false) returns true, back is swallowed and the page
            // stays.
            if (backStackEntry.getName() != null && backStackEntry.getName().equals("SignalSettingsFragment") && (settingsFragment = (SignalSettingsFragment) getSupportFragmentManager().findFragmentByTag("SignalSettingsFragment")) != null && settingsFragment.validateModificationsOnExit(false)) {
                return;
            }
        }
        super.onBackPressed();
        // When back has emptied the stack, the home page, its title and the checked drawer row are
        // restored.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            selectHome();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only events with action value 1 count. Each one shows the action bar if hidden and
        // cancels the pending hide. With hiding enabled, the hide is rescheduled 3 s later.
        if (event.getAction() == 1) {
            ActionBar mActionBar = getSupportActionBar();
            if (mActionBar != null && !mActionBar.isShowing()) {
                mActionBar.show();
            }
            this.mHandler.removeCallbacks(this.mActionBarKeepAliveTask);
            if (this.mActionBarHidingEnabled) {
                this.mHandler.postDelayed(this.mActionBarKeepAliveTask, 3000L);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The tag doubles as the back-stack name. popBackStack(name, 0), invalidateMonitorState and
     * onBackPressed all rely on that.
     */
    public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The enter and exit animations are mirrored for right-to-left layouts, so pages slide in
        // from the reading direction.
        if (LocaleHelper.isLTR(getApplicationContext())) {
            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        ft.replace(R.id.content_layout, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    /**
     * Forwards the chosen filter to the plain meter and to an open signal settings page. Each
     * target is updated only if present.
     */
    @Override
    public void onSatInputFilterSelected(ConfigurationProvider.SatInputFilter satInputFilter) {
        WeakReference<Installation_page_signal> weakReference = this.mSatMeterFragment;
        if (weakReference != null && weakReference.get() != null) {
            this.mSatMeterFragment.get().onTranspositionFinish(satInputFilter);
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SignalSettingsFragment");
        if (fragment != null && (fragment instanceof SignalSettingsFragment)) {
            ((SignalSettingsFragment) fragment).onUserBandsFetched(satInputFilter);
        }
    }

    @Override
    public void onDiscardChanges(boolean discard) {
        if (discard) {
            getSupportFragmentManager().popBackStack();
        }
    }

    private static IntentFilter makeDeviceComIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.FACTORY_RESET_RESULT_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("tv.lanvalix.unicableclient.db.service.NEW_DB_VERSION_AVAILABLE");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DB_FAV_LISTS_CHECKED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DB_FAV_LISTS_UPDATED_NOTIF");
        return intentFilter;
    }

    /**
     * Posted rather than shown, so calls from the receiver go through the same paused check as the
     * other dialogs.
     */
    private void showLowPowerBar() {
        this.mMainLoopHandler.post(this.mLowPowerRunnable);
    }

    /**
     * Dismissal is skipped while paused, and unlike the other dismiss helpers no pending post is
     * cancelled.
     */
    private void hideLowPowerBar() {
        LowPowerDialogFragment dialogFragment = (LowPowerDialogFragment) getSupportFragmentManager().findFragmentByTag("PowerWarning");
        if (dialogFragment != null && !this.mPaused) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Types are 0 plain, 1 advanced, 2 transposed. The delegate is loaded from the requested type
     * before any remapping, so 0 remapped to 2 still gets the plain delegate.
     */
    private Fragment loadSatMeterFragment(int fragmentType) {
        SignalLevelDelegate delegate = loadSatMeterDelegate(fragmentType);
        // Without transposing v1 the LNB type decides. Example: type 0 with a static DCSS LNB
        // becomes 2. Type 2 with any other LNB becomes 0.
        if (!this.mPrefsManager.getUbTransposingVersion1()) {
            boolean staticDetection = InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC);
            if (fragmentType == 0 && staticDetection) {
                fragmentType = 2;
            } else if (fragmentType == 2 && !staticDetection) {
                fragmentType = 0;
            }
        }
        // Reset first, so only a plain meter page returned below is reachable through
        // mSatMeterFragment.
        this.mSatMeterFragment = null;
        if (fragmentType != 1) {
            if (fragmentType != 2) {
                // A plain request with a delegate already in transposed state still yields the
                // transposed page.
                if (delegate == null || !delegate.isTransposed()) {
                    this.mSatMeterFragment = new WeakReference<>(Installation_page_signal.newInstance(0, false));
                    return this.mSatMeterFragment.get();
                }
                return InstallationPageSignalTransposed.newInstance(0, false);
            }
            return InstallationPageSignalTransposed.newInstance(0, false);
        }
        return AdvancedSatMeterFragment.newInstance();
    }

    /**
     * Only display mode 1 gets the advanced delegate. Every other value gets the standard one.
     */
    private SignalLevelDelegate loadSatMeterDelegate(int displayMode) {
        if (displayMode == 1) {
            return loadAdvancedSatMeterDelegate();
        }
        return loadSatMeterDelegate();
    }

    /**
     * Checks in order: Bluetooth, then location, then the connection. The first missing
     * requirement posts its own warning. It returns true only when both are enabled and the 10 s
     * communication warning is scheduled.
     */
    private boolean checkRequiredFeatures() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null || !btAdapter.isEnabled()) {
            this.mMainLoopHandler.post(this.mBtDisabledWarningRunnable);
        } else {
            LocationManager lm = (LocationManager) getSystemService("location");
            boolean isLocationEnabled = lm.isProviderEnabled("network") || lm.isProviderEnabled("gps");
            if (!isLocationEnabled) {
                this.mMainLoopHandler.post(this.mGpsWarningRunnable);
            } else {
                scheduleComWarningDialog(10000);
                return true;
            }
        }
        return false;
    }

    /**
     * Offers the satellite database version that is newer than the last one the user updated to.
     * It checks both the latest downloaded version and the embedded one.
     */
    private void requestSatDb() {
        String newVersion = SatelliteDbDownloadService.getLatestDatabaseVersion();
        String embeddedVersion = SatelliteTransponderConfig.getInstance().getEmbeddedSatVersion();
        boolean embeddedVersionWasSelected = SatelliteTransponderConfig.getInstance().getCurrentDbVersion().equals(embeddedVersion);
        // The download check starts only when no latest version is known yet, with the application
        // context below API level 26.
        if (newVersion == null || !newVersion.equals(this.mPrefsManager.getLastUpdatedDbVersion())) {
            if (newVersion == null) {
                SatelliteDbDownloadService.checkIfNewVersionAvailable(Build.VERSION.SDK_INT < 26 ? getApplicationContext() : this, false);
            }
        }
        // Without a known latest version, cmp stays -1, so only the embedded version can trigger
        // the prompt.
        int cmp = -1;
        if (newVersion != null) {
            cmp = new SatDbVersionComparator().compare(newVersion, this.mPrefsManager.getLastUpdatedDbVersion());
        }
        int cmpEmb = new SatDbVersionComparator().compare(embeddedVersion, this.mPrefsManager.getLastUpdatedDbVersion());
        // The embedded version counts only when it is not already the current database. An empty
        // last-updated value counts as 0.0, so an embedded "2.3" that is not current is offered on
        // first run.
        if (cmp > 0 || (!embeddedVersionWasSelected && cmpEmb > 0)) {
            try {
                int cmp2 = new SatDbVersionComparator().compare(newVersion, embeddedVersion);
                String versionToUse = newVersion;
                // The larger version is offered. Example: new "4.1" against embedded "4.0" offers
                // 4.1. If the latest is null, compare returns -1 and the embedded version is used
                // instead.
                if (cmp2 <= 0) {
                    versionToUse = embeddedVersion;
                }
                this.mMainLoopHandler.post(newSatDbRunnable(versionToUse));
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    public void setActionBarHiding(boolean enabled) {
    }
}
