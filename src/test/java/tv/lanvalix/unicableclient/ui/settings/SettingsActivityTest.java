/*
 * Robolectric tests that drive the Settings screens the way the app reaches them. The main screen
 * is built first, and Settings is opened through its drawer. Each entry's click yields an intent,
 * and a fresh SettingsActivity is built from it. Checks read shared preferences and PrefsManager,
 * so they show values land where the app reads them. They also check the main screen after it is
 * stopped and restarted, so they show changes made in Settings appear on return. Idling the main
 * looper between steps lets posted work run before an assertion: fragment commits, recreation and
 * dialogs. The @After hook undoes what the tests change in process-wide state: the main screen's
 * lifecycle, the default locale and demo mode.
 */
package tv.lanvalix.unicableclient.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.ui.settings.gatt.BleSetupActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private ActivityController<MainActivity> mMain;

    private ActivityController<MainActivity> startMain() {
        // setup() runs create, start, resume and visible, so the returned main screen is fully
        // resumed.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        return mMain;
    }

    /** The main screen is left stopped (BluetoothConnectionManager keeps its Bluetooth bindings across tests), demo mode and language reset. */
    @After
    public void resetSingletons() {
        if (mMain != null) {
            mMain.pause().stop();
        }
        // The default locale is process-wide, so it is set back to US so that later tests resolve
        // strings as before.
        Locale.setDefault(Locale.US);
        BluetoothConnectionManager.getInstance().setDemoMode(false);
        // Runs what switching demo mode posted to the main looper, so it finishes inside this test
        // rather than in the next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens Settings from the drawer, as the app does. */
    private static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        // Drawer position 7 is the Settings row, the same index whose label
        // languageSwitchRecreatesTheApp checks. Robolectric does not launch started activities
        // itself, so the intent that select queued is taken from the shadow and built by hand.
        MainScreen.select(main, 7);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static PreferenceFragmentCompat page(SettingsActivity settings) {
        // Idling first lets pending fragment transactions commit before the page fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The page fragment sits in android.R.id.content, the activity's root content container.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the page's entry with the given title and returns the intent it starts. */
    private static Intent clickEntry(SettingsActivity settings, int title) {
        // Only the top-level entries of the screen are searched. If no title matches, nothing is
        // clicked and whatever the shadow queued earlier, possibly null, is returned.
        PreferenceScreen screen = page(settings).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // getTitle gives a CharSequence, so the titles are compared as text with
            // contentEquals.
            if (settings.getString(title).contentEquals(screen.getPreference(i).getTitle())) {
                screen.getPreference(i).performClick();
            }
        }
        // Takes the next intent off the shadow's queue of started activities, so each call
        // consumes the one its click started.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Each page of the settings list opens, and its values are stored where the app reads them. */
    @Test
    public void settingsPagesOpenAndStore() {
        MainActivity main = startMain().get();
        SettingsActivity settings = openSettings(main).get();

        // Each entry starts SettingsActivity again; building it from that entry's intent shows the
        // page the entry names.
        Activity installer = Robolectric.buildActivity(SettingsActivity.class, clickEntry(settings, R.string.installer_details)).setup().get();
        ((TextView) installer.findViewById(R.id.name_edit_text)).setText("Ada");
        // Typing alone stores the name, with no save step: it is read back from the ReportSettings
        // file under the key Name.
        assertEquals("Ada", installer.getSharedPreferences("ReportSettings", 0).getString("Name", null));

        Activity reporting = Robolectric.buildActivity(SettingsActivity.class, clickEntry(settings, R.string.reporting)).setup().get();
        ((TextView) reporting.findViewById(R.id.extra_timeout)).setText("300");
        // The typed text 300 is read back as the int 300 through PrefsManager's report settings.
        assertEquals(300, new PrefsManager(reporting).getReportSettings().getExtraTimeout());

        // The Dropbox page is only checked for having its login button.
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class, clickEntry(settings, R.string.dropbox)).setup().get().findViewById(R.id.buttonLogin));
        // Bluetooth setup starts BleSetupActivity instead of a SettingsActivity page, so only its
        // component name is checked.
        assertEquals(BleSetupActivity.class.getName(), clickEntry(settings, R.string.bluetooth_setup).getComponent().getClassName());
        SettingsActivity signal = Robolectric.buildActivity(SettingsActivity.class, clickEntry(settings, R.string.signal_levels)).setup().get();
        assertTrue(page(signal) instanceof SettingsActivity.SignalPreferenceFragment);
        SettingsActivity advanced = Robolectric.buildActivity(SettingsActivity.class, clickEntry(settings, R.string.advanced)).setup().get();
        assertTrue(page(advanced) instanceof SettingsActivity.AdvancedPreferenceFragment);

        // The meter type is changed through its change listener, the path a choice in the list
        // takes.
        Preference satMeter = page(settings).findPreference("sat_meter_type");
        // callChangeListener only calls the listener; it returns true when the listener accepts
        // the value. The read-back below therefore shows the app's own handling stored 1.
        assertTrue(satMeter.callChangeListener("1"));
        assertEquals(1, new PrefsManager(settings).getLastSatMeterFragment());
    }

    /** A language chosen in Settings re-creates Settings and, on return, the main screen in that language. */
    @Test
    public void languageSwitchRecreatesTheApp() {
        ActivityController<MainActivity> main = startMain();
        ActivityController<SettingsActivity> settings = openSettings(main.get());
        // Stopped as it would be behind Settings, so it can be restarted later to see how it
        // reacts on return.
        main.pause().stop();
        SettingsActivity before = settings.get();
        ListPreference language = page(before).findPreference("language_pref");
        // Calling the listener with "de" follows the same path as picking German in the list.
        assertTrue(language.callChangeListener("de"));
        // The recreation is posted, so the looper is idled before the controller is checked for a
        // new activity instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.get() != before);
        // The recreated Settings has German as the first locale of its configuration.
        assertEquals("de", settings.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // restart then resume brings the main screen back as leaving Settings would; it must pick
        // up the new language itself.
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView drawer = main.get().findViewById(R.id.drawer_list);
        // Index 7 is the Settings row selected in openSettings; its German label shows the drawer
        // was rebuilt in German.
        assertEquals("Einstellungen", drawer.getAdapter().getItem(7));
    }

    /** Demo mode switched on in Settings shows the demo state on the home screen. */
    @Test
    public void demoModeShowsOnHome() {
        ActivityController<MainActivity> main = startMain();
        SettingsActivity settings = openSettings(main.get()).get();
        // The main screen is stopped while Settings is in front, then restarted below so it reads
        // the changed state on return.
        main.pause().stop();
        // Clicking the switch preference toggles it, as a tap does, so its own change handling
        // runs.
        page(settings).findPreference("demo_mode_pref").performClick();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = main.get().findViewById(R.id.odu_bluetooth_status);
        // The Bluetooth status line on home shows the demo title in place of a connection state.
        assertEquals(settings.getString(R.string.settings_demo_title), status.getText().toString());
    }

    /** A satellite DB selected in Settings makes the main screen offer the favourite TP lists to the ODU. */
    @Test
    public void offersFavouriteListsWhenTheDbChanges() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Demo mode is in place before the main screen is built.
        MainScreen.demoMode();
        // The list holds a single transponder. It is written to the app's external Downloads
        // folder so there is a favourite list to offer.
        File downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        try (FileWriter writer = new FileWriter(new File(downloads, "favourites.xml"))) {
            writer.write("<tplist><transponders><tp><freq>11494</freq><sr>22000</sr><pol>H</pol><standard>dvb-s2</standard></tp></transponders></tplist>");
        }
        // The bundled satdb.xml is copied under a folder named 2.0, matching the version chosen
        // later through sat_db_version.
        new File(downloads, "2.0").mkdirs();
        Files.copy(app.getAssets().open("satdb.xml"), new File(downloads, "2.0/satdb.xml").toPath());
        ActivityController<MainActivity> main = startMain();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopped as if Settings were in front.
        main.pause().stop();

        // The intent names the Advanced page directly through EXTRA_SHOW_FRAGMENT and carries the
        // sat DB update action.
        Intent update = new Intent("tv.lanvalix.unicableclient.ui.settings.SAT_DB_UPDATE").putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.AdvancedPreferenceFragment.class.getName());
        SettingsActivity advanced = Robolectric.buildActivity(SettingsActivity.class, update).setup().get();
        // Choosing 2.0 through the listener switches to the database copied above.
        assertTrue(page(advanced).findPreference("sat_db_version").callChangeListener("2.0"));
        main.restart().resume();
        // idleFor moves the clock on a second, so work the main screen posted with a delay of up
        // to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The offer is found by type among the fragments. If none is there, offer stays null and
        // the click below throws, failing the test.
        DialogFragment offer = null;
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainActivity.UpdateFavListsDialogFragment) {
                offer = (DialogFragment) fragment;
            }
        }
        ((AlertDialog) offer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting starts the update, which shows a progress dialog fragment under the tag
        // UpdateFavListsProgressDialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("UpdateFavListsProgressDialog"));
        // Another second lets the update finish; the progress dialog being gone shows it
        // completed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("UpdateFavListsProgressDialog"));
    }

    private static SettingsActivity openPage(Class<?> fragment) {
        // Shows the given fragment class straight away, skipping the main screen and the list of
        // pages, so mMain stays null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static View row(PreferenceFragmentCompat page, String key) {
        // A preference's row view exists only once the RecyclerView has bound it. The list is
        // therefore scrolled to the key's adapter position and idled before the holder is looked
        // up.
        int position = ((PreferenceGroup.PreferencePositionCallback) page.getListView().getAdapter()).getPreferenceAdapterPosition(key);
        page.getListView().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return page.getListView().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The signal thresholds: edited in their dialog they are stored as the app reads them and shown; Defaults restores them. */
    @Test
    public void signalLevelsEditAndDefaults() {
        PreferenceFragmentCompat page = page(openPage(SettingsActivity.SignalPreferenceFragment.class));
        SignalLevelPref strength = page.findPreference("sig_threshold_strength_pref");
        // Before any edit the red label of the strength threshold shows 42.00, the value Defaults
        // restores below.
        assertEquals("42.00", strength.signalLevelRedTv.getText().toString());
        // Clicking the row view, not the preference, opens the app's edit dialog as a tap would.
        row(page, "sig_threshold_strength_pref").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom frame holds one group; its first two children are the two threshold
        // fields.
        ViewGroup fields = (ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("40");
        ((EditText) fields.getChildAt(1)).setText("48.5");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 40 and 48.5 are stored with two decimals each and joined by ';', giving "40.00;48.50".
        assertEquals("40.00;48.50", new PrefsManager(page.getContext()).getStrengthDbuvThreshold());
        // The amber label shows the second value, so the row updates without the page being
        // reopened.
        assertEquals("48.50", strength.signalLevelAmberTv.getText().toString());

        // The Defaults button sits inside the signal_defaults row; clicking it restores
        // "42.00;50.00" with no dialog in between.
        row(page, "signal_defaults").findViewById(R.id.signal_defaults).performClick();
        assertEquals("42.00;50.00", new PrefsManager(page.getContext()).getStrengthDbuvThreshold());
    }

    /** The report logo from the gallery: the storage right is asked for first, and once granted the gallery opens. */
    @Test
    public void reportLogoFromGalleryAfterPermission() {
        // Opened with no image-reading right granted, so the gallery choice has to ask first.
        SettingsActivity settings = openPage(Reporting.class);
        settings.findViewById(R.id.reportLogoButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.cm_button_gallery));
        // The request uses code 1, the code answered by hand below.
        assertEquals(1, shadowOf(settings).getLastRequestedPermission().requestCode);
        // Clears a queued intent, if any, so the next one read is the one started after the grant.
        shadowOf(settings).getNextStartedActivity();
        // Robolectric shows no permission dialog, so the right is granted on the shadow
        // application and the result delivered by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        settings.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // A chooser wraps the pick intent in EXTRA_INTENT, and that inner intent's action is
        // ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** A logo picked from a document provider, which gives no file path, leaves the page open. */
    @Test
    public void reportLogoFromADocumentProvider() {
        // Granted before the page opens, so the file-system choice goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SettingsActivity settings = openPage(Reporting.class);
        settings.findViewById(R.id.reportLogoButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.cm_button_filesystem));
        Intent picker = shadowOf(settings).getNextStartedActivity();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // The URI is readable, with 64 bytes registered as its stream, but it has no file path
        // behind it.
        shadowOf(settings.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[64]));
        // The picker's answer is handed back with RESULT_OK and the URI as its data.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // The page stays open: after handling the path-less URI the activity is not finishing.
        assertFalse(settings.isFinishing());
    }
}
