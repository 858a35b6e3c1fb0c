/*
 * Application subclass that sets up process-wide singletons at startup and provides a
 * ServiceConnection for the Bluetooth LE service. onCreate reads stored preferences and passes
 * them to the Bluetooth connection manager and its service provider, then loads the satellite
 * transponder configuration, product database, installation report, and the spectrum and
 * long-term-log containers in a fixed order. The connection hands a bound service to the
 * connection manager and ends the manager when the service disconnects. attachBaseContext passes
 * the base context through LocaleHelper before the application uses it.
 */
package tv.lanvalix.unicableclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import leakcanary.AppWatcher;
import leakcanary.ObjectWatcher;

import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.bluetooth.service.BluetoothLeService;
import tv.lanvalix.unicableclient.db.ProductDb;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermLogContener;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumContener;
import tv.lanvalix.unicableclient.ui.programmer.Programmer;

public class SatPalApplication extends MultiDexApplication {

    /**
     * Stays null unless the app is debuggable and not under an Espresso test, so getRefWatcher can
     * return null.
     */
    private ObjectWatcher refWatcher;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            final BluetoothLeService bleService =
                    ((BluetoothLeService.LocalBinder) service).getService();
            // A failed initialization is only logged; the service is still passed to the
            // connection manager below.
            if (!bleService.initialize()) {
                Log.e("SatPalApplication", "Unable to initialize Bluetooth");
            }
            BluetoothConnectionManager.getInstance().beginConnection(bleService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BluetoothConnectionManager.getInstance().term();
        }
    };

    public static ObjectWatcher getRefWatcher(Context context) {
        // The application context must be a SatPalApplication; otherwise this cast throws
        // ClassCastException.
        SatPalApplication application = (SatPalApplication) context.getApplicationContext();
        return application.refWatcher;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ApplicationInfo applicationInfo = getApplicationInfo();
        if (applicationInfo != null && ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)) {
            // skip LeakCanary for Espresso tests
            if (!Programmer.isRunningEspressoTest()) {
                // activate LeakCanary only on debuggable builds
                refWatcher = AppWatcher.INSTANCE.getObjectWatcher();
            }
        }
        // One PrefsManager supplies the demo mode, detection mode, last device and Bluetooth delay
        // used by both init calls below.
        PrefsManager settings = new PrefsManager(this);
        BluetoothConnectionManager.getInstance().init(this
                , settings.getDemoMode()
                , settings.getDcssDetectionMode()
                , settings.getLastDevice()
        );


        BluetoothConnectionManager.getInstance().getBtServiceProvider().initServiceWithParameters(
                settings.getLastDevice(),
                settings.getDemoMode(),
                settings.getBluetoothDelayMs()
        );

        // The embedded version has to be loaded from resources here, before getEmbeddedSatVersion
        // is read when the effective version is chosen.
        SatelliteTransponderConfig.getInstance().updateEmbeddedVersionFromRes(this);

        final String lastDbVersionInUse = settings.getLastDbVersionInUse();
        final boolean isEmbeddedVersionSelected = settings.isEmbeddedVersionSelected();
        // Example: with the embedded version selected, the embedded version string is used even if
        // another version was last in use; otherwise the stored last-used version is passed to
        // init.
        final String currentDbVersionEffective = isEmbeddedVersionSelected ?
                SatelliteTransponderConfig.getInstance().getEmbeddedSatVersion() : lastDbVersionInUse;

        SatelliteTransponderConfig.getInstance().init(this, currentDbVersionEffective);

        ProductDb.getInstance().init(this);
        // The report's context is set before loadMeasurements is called on its instance.
        InstallationReport.initializeContext(this);
        InstallationReport.getInstance().loadMeasurements(this);

        SpectrumContener.getInstance().init(getApplicationContext());
        LongTermLogContener.getInstance().init(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through LocaleHelper.onAttach before super stores it, so the
        // application runs with the context that helper returns.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }
}
