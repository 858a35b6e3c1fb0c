/*
 * Robolectric tests of the user band editor, with public static helpers that other tests reuse.
 * The helpers open the editor and wait for its bands, read row text, and name a file on the
 * new-file screen. Others find a dialog by tag and press its positive button. Each test here
 * switches demo mode on, so the editor works against the simulated ODU kept by
 * DeviceCommunicationManager. That ODU, the Bluetooth manager and InstallationSettings outlive a
 * test, so resetApp puts them back after each one. The main test is a full round trip: edit a band
 * and the advanced options, commit with a PIN retry, restart the ODU, reopen to see the values,
 * then save them to a file.
 */
package tv.lanvalix.unicableclient.ui.userbands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.Waits;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.odu.ConfigurationEditNewFileActivity;

@RunWith(RobolectricTestRunner.class)
public class UserBandConfigActivityTest {

    /** Opens the editor the way the caller's intent gives it and waits until its bands are listed. */
    public static ActivityController<UserBandConfigActivity> openEditor(Intent intent) throws InterruptedException {
        // setup resumes the editor, but its bands appear later.
        ActivityController<UserBandConfigActivity> editor = Robolectric.buildActivity(UserBandConfigActivity.class, intent).setup();
        ListView list = editor.get().findViewById(R.id.ub_cfg_ubs_list_first);
        // Waits.until polls until the list has more than one row, since the tests read row 1.
        Waits.until(() -> list.getChildCount() > 1);
        return editor;
    }

    public static String rowText(Activity editor, int row, int id) {
        ListView list = editor.findViewById(R.id.ub_cfg_ubs_list_first);
        // row is a child index among the visible rows; it equals the adapter position only while
        // the list is unscrolled.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Names the file on the new-file screen that the caller started, and hands its answer back. */
    public static void nameNewFile(Activity caller, String name) {
        // The caller started the new-file screen for a result; that intent is taken from the
        // shadow and used to build the screen.
        Intent newFile = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity namer = Robolectric.buildActivity(ConfigurationEditNewFileActivity.class, newFile).setup().get();
        ((EditText) namer.findViewById(R.id.file_Name_Text)).setText(name);
        namer.findViewById(R.id.SaveButton).performClick();
        // Robolectric does not route results between activities, so the namer's result code and
        // intent are handed to the caller by hand.
        shadowOf(caller).receiveResult(newFile, shadowOf(namer).getResultCode(), shadowOf(namer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UserBandMainConfig mainFragment(UserBandConfigActivity editor) {
        return (UserBandMainConfig) editor.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    public static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        // Searches depth-first and returns the first EditText in child order, or null when the
        // tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    public static void clickYes(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the button's handler runs before the caller checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Dialog dialog(FragmentActivity activity, String tag) {
        // A tag with no fragment yields null here, and the getDialog call then throws.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Demo mode as the settings screen sets it, and as the app had applied it before the editor opens. */
    public static void demoMode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("demo_mode_pref", true).commit();
        // The manager's switch is also set, since the editor opens without the app having read the
        // preference.
        BluetoothConnectionManager.getInstance().setDemoMode(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        resetApp();
    }

    /** Resets what the tests of user bands and configuration files change in the app's singletons. */
    public static void resetApp() throws ReflectiveOperationException {
        // Drops the stored PIN so the next test starts without one.
        new SettingsDb(RuntimeEnvironment.getApplication()).remove("PinCode");
        // The simulated ODU lives on across tests: back to its factory configuration.
        DeviceCommunicationManager.getInstance().resetToFactoryDefaults(1234, 0, false);
        // Idling while demo mode is still on lets the work posted by the reset run against the
        // simulated ODU.
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothConnectionManager.getInstance().setDemoMode(false);
        // MainActivity loaded the installation settings once for this test's application; the next
        // test's application loads its satellites anew, and its MainActivity must load them again.
        Field init = InstallationSettings.class.getDeclaredField("mInit");
        // mInit is private, so it is cleared through reflection; with it false, the next
        // MainActivity loads the installation settings again.
        init.setAccessible(true);
        init.set(InstallationSettings.getInstance(), false);
    }

    @Test
    public void editedUserBandIsWrittenWithThePinThenTheOduRestartsAndItIsSavedToFile() throws Exception {
        demoMode();
        // This PIN is tried first on commit; the ODU refuses it further down.
        new SettingsDb(RuntimeEnvironment.getApplication()).set("PinCode", 1111L);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Choosing the configuration on the main screen starts the editor for a result; that
        // intent opens it, so its result can later be handed back.
        main.get().onConfigurationSelected();
        Intent open = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The main screen stops while the editor is in front.
        main.pause().stop();
        UserBandConfigActivity editor = openEditor(open).get();
        assertEquals("1210", rowText(editor, 1, R.id.ub_cfg_freq));
        ListView list = editor.findViewById(R.id.ub_cfg_ubs_list_first);
        // An enabled band's row is drawn opaque white.
        assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.ub_cfg_item).getBackground()).getColor());
        // Clicking the band's row opens its detail view.
        list.performItemClick(list.getChildAt(1), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.ub_detail_freq)).setText("1211");
        // Back leaves the detail view; the typed 1211 stays in the band, as the reopened editor
        // shows below.
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the advanced options, where the low STB LOF is set to 9760.
        editor.findViewById(R.id.advanced_options_linearLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) editor.findViewById(R.id.ub_adv_stb_lof_low)).setText("9760");
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.ub_cfg_commit).performClick();
        // The commit first asks in a plain dialog, found as the latest dialog shown.
        clickYes(ShadowDialog.getLatestDialog());
        // The stored PIN is wrong: the ODU refuses and the PIN is asked for.
        Dialog pin = dialog(editor, "PincodeDialog");
        findEditText(pin.getWindow().getDecorView()).setText("1234");
        // The right PIN is accepted and the write goes ahead.
        clickYes(pin);
        // The editor's result code is handed back to the main screen, which then offers to restart
        // the ODU under the tag OduRestart.
        shadowOf(main.get()).receiveResult(open, shadowOf(editor).getResultCode(), null);
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        clickYes(dialog(main.get(), "OduRestart"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the restart is confirmed and a second has passed, a restart-result broadcast with
        // EXTRA_DATA 0 must have been sent. The default of -1 keeps a missing extra from matching.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                DeviceCommunicationManager.ODU_RESTART_RESULT_NOTIF.equals(i.getAction()) && i.getIntExtra(DeviceCommunicationManager.EXTRA_DATA, -1) == 0));

        // Reopened with no extras, the editor lists what the ODU now holds, so 1211 and 9760 show
        // the commit reached it.
        editor = openEditor(new Intent()).get();
        assertEquals("1211", rowText(editor, 1, R.id.ub_cfg_freq));
        assertEquals(9760, mainFragment(editor).getUbConfiguration().getStbLof().getLowFreq());
        editor.findViewById(R.id.ub_cfg_save).performClick();
        // Save asks for a file name on the new-file screen, named saved here.
        nameNewFile(editor, "saved");
        assertEquals(UserBandConfigActivity.CONFIG_SAVED, shadowOf(editor).getResultCode());
        // The size 448 is the length of the saved file, so a change in what is written shows up
        // here.
        assertEquals(448, new File(editor.getExternalFilesDir("/Configurations"), "saved.bin").length());
    }

    /** A wideband input takes the wideband LNB's single LOF for both satellites, a quattro input the universal pair. */
    @Test
    public void switchingInputTypeSetsTheSatelliteLofs() throws Exception {
        demoMode();
        UserBandConfigActivity editor = openEditor(new Intent()).get();
        // cfg is read once and checked after each menu action, so those actions change this same
        // object in place.
        UserBandConfiguration cfg = mainFragment(editor).getUbConfiguration();
        shadowOf(editor).clickMenuItem(R.id.action_ub_input_wideband_AB);
        shadowOf(Looper.getMainLooper()).idle();
        // Wideband: both satellites use the single LOF 10400, checked as A's low and B's high.
        assertEquals(10400, cfg.getSatALof().getLowFreq());
        assertEquals(10400, cfg.getSatBLof().getHighFreq());
        shadowOf(editor).clickMenuItem(R.id.action_ub_input_quattro_A);
        shadowOf(Looper.getMainLooper()).idle();
        // Quattro: the universal pair, 9750 low and 10600 high.
        assertEquals(9750, cfg.getSatALof().getLowFreq());
        assertEquals(10600, cfg.getSatBLof().getHighFreq());
    }

    @Test
    public void positionCOnAnInputOfABShowsTheFirstChoice() throws Exception {
        demoMode();
        UserBandConfigActivity editor = openEditor(new Intent()).get();
        UserBandConfiguration cfg = mainFragment(editor).getUbConfiguration();
        cfg.setMode(UserBandConfiguration.Mode.MODE_STATIC);
        cfg.setInput(UserBandConfiguration.Input.INPUT_WIDEBAND_AB);
        UserBand band = mainFragment(editor).getUserBands()[0];
        band.getStaticTp().setPos(StaticTp.Transponder.Position.C);
        // Opens band 0's detail view as a click on its row would, with a static-mode band set to
        // position C on a wideband A/B input.
        editor.onUbConfigurationSelected(0, band, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The satellite input picker shows index 0, its first choice.
        assertEquals(0, ((NumberPicker) editor.findViewById(R.id.ub_detail_sat_input)).getValue());
    }
}
