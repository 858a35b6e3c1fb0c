/*
 * Runs MainActivity under Robolectric. start builds the activity through setup and keeps its
 * controller in mMain, so stopMain can pause and stop it after each test. select picks a drawer
 * entry through MainScreen and drains the main looper. shownDialog finds a warning DialogFragment
 * by tag only while its dialog is on screen. The tests cover the bundled data, drawer navigation,
 * the About version text, and the chain of Bluetooth, location, connection and low-power warnings.
 */
package tv.lanvalix.unicableclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.ProductDb;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.ui.installation.InstallationActivity;
import tv.lanvalix.unicableclient.ui.odu.ConfigurationEditActivity;
import tv.lanvalix.unicableclient.ui.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set only by start, and stopMain dereferences it, so every test must call start.
     */
    private ActivityController<MainActivity> mMain;

    /** Each test leaves its main screen stopped, as when the user leaves the app: BluetoothConnectionManager keeps its Bluetooth bindings across tests. */
    @After
    public void stopMain() {
        mMain.pause().stop();
    }

    private MainActivity start() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        return mMain.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(MainActivity activity, int position) {
        // Idling afterwards lets the fragment transaction or activity start caused by the click
        // complete before any assertion.
        MainScreen.select(activity, position);
        idle();
    }

    private static DialogFragment shownDialog(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null both when no fragment has the tag and when the fragment exists but its
        // dialog is not showing, so a dismissed warning counts as absent.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** The app starts with its data, on its home screen, and each of the 10 drawer entries opens its screen. */
    @Test
    public void drawerEntriesOpenTheirScreens() {
        // These are checked before start(), so a failure here points at the bundled satellite and
        // product data rather than at the screen.
        assertEquals("1.0", SatelliteTransponderConfig.getInstance().getCurrentDbVersion());
        assertEquals(6, SatelliteTransponderConfig.getSatList().size());
        assertNotNull(ProductDb.getInstance().tryGetItem(5615));
        MainActivity activity = start();
        FragmentManager fm = activity.getSupportFragmentManager();
        // With nothing selected yet, the fragment tagged Odu, drawer position 0, is the one shown.
        assertTrue(fm.findFragmentByTag("Odu").isResumed());
        ListView drawer = activity.findViewById(R.id.drawer_list);
        assertEquals(10, drawer.getAdapter().getCount());
        // One entry per drawer position. Names containing a dot are activity class names, checked
        // as the next started activity. The others are fragment tags, which must be resumed with
        // the action bar title from menu_array at the same index. For example, position 3 must
        // start InstallationActivity, and position 4 must resume the OduConfig fragment.
        String[] screens = {"Odu", "SatMeter", "SatFinder", InstallationActivity.class.getName(), "OduConfig",
                ConfigurationEditActivity.class.getName(), "Programmer", SettingsActivity.class.getName(), "Report History", "About"};
        for (int position = 0; position < screens.length; position++) {
            select(activity, position);
            if (screens[position].contains(".")) {
                assertEquals(screens[position], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            } else {
                assertTrue(screens[position], fm.findFragmentByTag(screens[position]).isResumed());
                assertEquals(activity.getResources().getStringArray(R.array.menu_array)[position], activity.getSupportActionBar().getTitle());
            }
        }
    }

    /** About shows the app's version. */
    @Test
    public void aboutShowsTheVersion() {
        MainActivity activity = start();
        // Position 9 is the last drawer entry, About.
        select(activity, 9);
        assertEquals("Version 1.12.52 (295)", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());
    }

    /** Bluetooth off, then location off, then no ODU connected: each is warned of in turn. */
    @Test
    public void warnsOfBluetoothLocationAndConnection() {
        // The scan and connect permissions are granted, so the adapter and location state are the
        // only conditions left off.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        MainActivity activity = start();
        idle();
        assertNotNull(shownDialog(activity, "ConnWarning"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The shadow's state change is announced to the activity through the state-changed
        // broadcast, as the system would send it.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Idling a full second runs callbacks due within that time. Location is still off, so the
        // location warning is expected next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        DialogFragment gps = shownDialog(activity, "GpsWarning");
        ((AlertDialog) gps.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(shownDialog(activity, "ComWarning"));
    }

    /** A low supply is warned of until the ODU reports it fine again. */
    @Test
    public void warnsOfLowPower() {
        MainActivity activity = start();
        // The low-power broadcast carries its level in EXTRA_DATA. The same broadcast with 2
        // dismisses the warning that 1 raised, as the assertions show.
        activity.sendBroadcast(new Intent("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF").putExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", 1));
        idle();
        assertNotNull(shownDialog(activity, "PowerWarning"));
        activity.sendBroadcast(new Intent("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF").putExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", 2));
        idle();
        assertNull(shownDialog(activity, "PowerWarning"));
    }

    /** The not-connected warning, once turned off by the user, stays off. */
    @Test
    public void notConnectedWarningCanBeTurnedOff() {
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE)).setLocationEnabled(true);
        MainActivity activity = start();
        // Ten seconds of looper time let the not-connected warning appear, since Bluetooth and
        // location are both on and nothing is connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ((AlertDialog) shownDialog(activity, "ComWarning").getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // Cycles the same activity through stop and resume, so a warning raised on return would
        // appear within the next ten seconds.
        mMain.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Uses findFragmentByTag directly instead of shownDialog, so even an added but hidden
        // warning fragment fails the test.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ComWarning"));
    }
}
