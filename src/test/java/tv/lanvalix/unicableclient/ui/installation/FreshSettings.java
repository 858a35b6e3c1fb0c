package tv.lanvalix.unicableclient.ui.installation;

import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;

/**
 * InstallationSettings and the connection manager outlive a test while each test's application
 * reads the satellites anew: the settings are loaded onto this test's satellites first; after, they
 * are put back to those of a fresh install, and the demo mode the test turned on is off again.
 */
public class FreshSettings extends ExternalResource {

    /** What the application and MainActivity load on a start. */
    public static void restart(Context app) {
        SatelliteTransponderConfig.getInstance().init(app, SatelliteTransponderConfig.getInstance().getCurrentDbVersion());
        InstallationSettings.getInstance().init(app, true);
    }

    @Override
    protected void before() {
        InstallationSettings.getInstance().init(RuntimeEnvironment.getApplication(), true);
    }

    @Override
    protected void after() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("tv.lanvalix.unicableclient.db.MainSettings", Context.MODE_PRIVATE).edit().clear().commit();
        restart(app);
        BluetoothConnectionManager.getInstance().setDemoMode(false);
    }
}
