/*
 * Drives the real activities under Robolectric against an OduPeripheral that plays the module,
 * advancing only the shadowed main looper's clock so scans, delays and reconnections take no real
 * time. startPeripheral has to run before any activity is built, because it grants the permissions
 * and wires the service binding the app needs when it starts. The tests share two pieces of state:
 * the BluetoothConnectionManager singleton, released after each test, and the default preference
 * ble_paired_pref, which holds the paired MAC and decides whether startup connects on its own.
 */
package tv.lanvalix.unicableclient.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.service.BluetoothLeService;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.dialogs.ConnectionLostActivity;
import tv.lanvalix.unicableclient.ui.odu.DishAimingActivity;
import tv.lanvalix.unicableclient.ui.settings.SettingsActivity;
import tv.lanvalix.unicableclient.ui.settings.adapter.BtDevice;
import tv.lanvalix.unicableclient.ui.settings.gatt.BleSetupActivity;

/**
 * Pairing from Settings with the ODU's BLE module stand-in, the connected home and device
 * screens, a lost link with its reconnection, and the user's disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * The address the peripheral is created with; pairing must store exactly this value under
     * ble_paired_pref.
     */
    private static final String MAC = "02:4F:44:55:00:01";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void releaseManager() {
        // The manager outlives each test as a singleton; without term a link from one test would
        // still be up in the next.
        BluetoothConnectionManager.getInstance().term();
    }

    @Test
    public void pairReconnectDisconnect() {
        // true selects the peripheral's v2 variant; the remembered-module test passes false.
        OduPeripheral odu = startPeripheral(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<BleSetupActivity> setup = openBluetoothSetup(main);
        // One second of looper time lets the scan fill the result list before it is read.
        idle(Duration.ofSeconds(1));
        ListView devices = setup.get().findViewById(R.id.pairing_search_list);
        // The device is expected at list position 1, and the click below uses that same position
        // as both position and id.
        assertEquals(OduPeripheral.NAME, ((BtDevice) devices.getItemAtPosition(1)).name);
        devices.performItemClick(null, 1, 1);
        idle(Duration.ofSeconds(3));
        // Pairing is proven by the stored MAC, which later app starts read to reconnect.
        assertEquals(MAC, PreferenceManager.getDefaultSharedPreferences(mApp).getString("ble_paired_pref", null));
        assertEquals(OduPeripheral.NAME, ((TextView) setup.get().findViewById(R.id.bt_device_name)).getText().toString());

        // Closing the pairing screen and restarting main reproduces a return to the home screen,
        // whose start and resume must show the connected state.
        setup.pause().stop().destroy();
        main.restart().start().resume();
        idle(Duration.ofSeconds(1));
        assertEquals(mApp.getString(R.string.odu_config_connected),
                ((TextView) main.get().findViewById(R.id.odu_bluetooth_status)).getText().toString());
        // Drawer position 4 shows the device screen, whose item text is read after one more second
        // for the module's reply.
        openDrawerItem(main.get(), 4);
        idle(Duration.ofSeconds(1));
        assertEquals("5615", ((TextView) main.get().findViewById(R.id.odu_device_item)).getText().toString());

        // Dropping the link must start ConnectionLostActivity within 100 ms, and the manager must
        // bring the link back within the next two seconds without help from the user.
        odu.loseLink();
        idle(Duration.ofMillis(100));
        assertEquals(ConnectionLostActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        idle(Duration.ofSeconds(2));
        assertTrue(BluetoothConnectionManager.getInstance().isLinkUp());

        // Unpairing goes through the device item's confirmation dialog; its positive button must
        // both clear ble_paired_pref and disconnect.
        setup = openBluetoothSetup(main);
        setup.get().findViewById(R.id.bt_device_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofSeconds(1));
        assertNull(PreferenceManager.getDefaultSharedPreferences(mApp).getString("ble_paired_pref", null));
        assertFalse(BluetoothConnectionManager.getInstance().isConnected());
    }

    @Test
    public void rememberedV1ModuleIsConnectedAtStart() {
        startPeripheral(false);
        // commit writes synchronously, so the remembered MAC is in place before MainActivity's
        // startup reads it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("ble_paired_pref", MAC).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(Duration.ofSeconds(2));
        assertTrue(BluetoothConnectionManager.getInstance().isLinkUp());
    }

    /** A screen left with back before the one below it stopped: the one below still connects. */
    @Test
    public void screenBelowAQuicklyClosedOneConnects() {
        startPeripheral(false);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("ble_paired_pref", MAC).commit();
        // A one-second Bluetooth delay keeps the connection pending while the lifecycle calls
        // below overlap; the four-second idle then covers it.
        new PrefsManager(mApp).setBluetoothDelayMs(1000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        // The second screen is backed out and paused, main resumes, and only afterwards is the
        // other stopped and destroyed, so its teardown arrives after main has asked to connect and
        // must not cancel that request.
        ActivityController<DishAimingActivity> other = Robolectric.buildActivity(DishAimingActivity.class).setup();
        other.get().onBackPressed();
        other.pause();
        main.resume();
        other.stop().destroy();
        idle(Duration.ofSeconds(4));
        assertTrue(BluetoothConnectionManager.getInstance().isLinkUp());
    }

    private OduPeripheral startPeripheral(boolean v2) {
        // Robolectric treats runtime permissions as not granted until granted here, so scanning
        // and connecting would be refused without this call.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The system's part of binding: the app's bindService gets the service's binder.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BluetoothLeService.class),
                Robolectric.setupService(BluetoothLeService.class).onBind(null));
        return new OduPeripheral(mApp, MAC, v2);
    }

    /**
     * Drawer item 7 opens Settings, whose Bluetooth setup entry opens the pairing screen.
     */
    private ActivityController<BleSetupActivity> openBluetoothSetup(ActivityController<MainActivity> main) {
        openDrawerItem(main.get(), 7);
        // Robolectric only records started activities, so each next screen is built from the
        // intent the previous one started.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        // The first fragment is taken to be the preference fragment; the Bluetooth entry is then
        // found by its title, with contentEquals because a title is a CharSequence.
        PreferenceScreen screen = ((PreferenceFragmentCompat) settings.get().getSupportFragmentManager()
                .getFragments().get(0)).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (mApp.getString(R.string.bluetooth_setup).contentEquals(preference.getTitle())) {
                preference.performClick();
            }
        }
        // Main is paused and stopped as if covered by Settings, which is the state
        // pairReconnectDisconnect later restarts it from.
        main.pause().stop();
        return Robolectric.buildActivity(BleSetupActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
    }

    private static void openDrawerItem(Activity main, int position) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The position doubles as the id argument of the click.
        drawer.performItemClick(null, position, position);
    }

    private static void idle(Duration duration) {
        // idleFor advances the fake clock and runs every message that comes due within the
        // duration.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
