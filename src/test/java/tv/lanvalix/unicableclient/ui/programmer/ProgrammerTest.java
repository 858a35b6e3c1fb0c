/*
 * Drives the programmer pages of MainActivity against a simulated BLE peripheral. Setup grants the
 * Bluetooth and location permissions and binds the real BluetoothLeService through the shadow
 * application. It also stores the peripheral's address as the paired device, so MainActivity
 * connects to it on start. Every step then advances the main looper with run or runWhile, and the
 * firmware update, which runs on its own thread, also gets real sleeps. startNext and backToMain
 * move through the activity lifecycle in the same order Android uses when one activity covers
 * another and later finishes. After each test the peripheral drops its link.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.OduPeripheral;
import tv.lanvalix.unicableclient.bluetooth.service.BluetoothLeService;
import tv.lanvalix.unicableclient.programmer.ButtonFunction;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;

/**
 * The programmer screens (drawer 6) with the ODU's programmer connected over BLE (the BLE
 * peripheral and odu-lib stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammerTest {
    /**
     * The address is both the peripheral's identity and the paired-device preference, so the two
     * must match.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private OduPeripheral mPeripheral;
    /**
     * The controller is kept so tests can pause, stop, restart and resume the main screen.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, so the app's Bluetooth code does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Makes bindService hand back this service's binder, so the app talks to a real
        // BluetoothLeService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(new Intent(app, BluetoothLeService.class)));
        // The peripheral has to exist, and the paired preference has to be committed, before
        // MainActivity is built, because the activity connects to the stored address on start.
        mPeripheral = new OduPeripheral(app, ADDRESS, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ble_paired_pref", ADDRESS).commit();
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // Two seconds covers the connection and the first exchanges, including the version check
        // that can offer an update.
        run(2000);
    }

    private void openProgrammer() {
        // Index 6 of the main screen's drawer is the programmer page.
        MainScreen.select(mMain.get(), 6);
        run(500);
    }

    @After
    public void disconnect() {
        // Dropping the link lets the app close its connection before the next test builds its own.
        mPeripheral.loseLink();
        run(500);
    }

    private static void run(long ms) {
        // Runs every main-looper task due within the given simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the app on, 100 ms at a time, while the programmer's work (on a thread of its own) goes on. */
    private static void runWhile(BooleanSupplier busy) throws InterruptedException {
        // At most 100 rounds: up to 1 s of real sleep for the worker thread and 10 s of looper
        // time for the UI. After that the loop stops even if the condition still holds.
        for (int i = 0; i < 100 && busy.getAsBoolean(); i++) {
            // idleFor does not give other threads any time, so the worker needs this real sleep to
            // make progress.
            Thread.sleep(10);
            run(100);
        }
    }

    private String text(int id) {
        return ((TextView) mMain.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // performClick would call the listener even on a disabled view, so the assertion makes a
        // disabled option fail the test instead.
        assertTrue(mMain.get().findViewById(id).isEnabled());
        mMain.get().findViewById(id).performClick();
        run(500);
    }

    /** The user leaves the app's main screen for another and comes back to it. */
    private <T extends Activity> ActivityController<T> startNext(Class<T> type) {
        // Takes the intent the main screen started and checks it targets the expected activity.
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The order pause, start next, stop old follows the real lifecycle when an activity is
        // covered.
        mMain.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        mMain.stop();
        run(500);
        return next;
    }

    private void backToMain(ActivityController<?> other) {
        other.pause();
        // Mirrors a finish: the covering activity pauses, the main screen restarts and resumes,
        // then the other stops and is destroyed.
        mMain.restart().resume();
        other.stop().destroy();
        run(500);
    }

    @Test
    public void offeredUpdateShowsVersionUpdatesFirmwareAndResetsToFactoryDefaults() throws Exception {
        // the programmer's 2.69 is older than the bundled 2.70
        DialogFragment offer = (DialogFragment) mMain.get().getSupportFragmentManager().findFragmentByTag("ProgInfo");
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer opens the programmer page with the version read from the device.
        run(500);
        assertEquals("2.69", text(R.id.programmer_version));

        click(R.id.prog_factory_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset needs a confirmation, and its completion shows the "Done" toast.
        run(1000);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        click(R.id.prog_fw_update);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update runs on its own thread; the loop runs until the dialog's progress reaches
        // 1000.
        runWhile(() -> dialog.getProgress() < 1000);
        run(1000);
        assertEquals(1000, dialog.getProgress());
        assertEquals("Firmware updated successfully", shadowOf(dialog).getMessage().toString());
        // The dialog closes by itself once the success message has been shown.
        runWhile(dialog::isShowing);
        assertFalse(dialog.isShowing());

        // The version is read again on resume, so it now shows the new firmware.
        mMain.pause().resume();
        run(500);
        assertEquals("2.70", text(R.id.programmer_version));
    }

    /** Opens the programmer page of the entry, which shows the programmer's setting, saves another choice and opens it again. */
    private void setAndReadBack(int entry, int radioGroup, int read, int chosen, String saved) {
        openProgrammer();
        click(entry);
        // read is the id of the radio button expected to show the device's current setting; chosen
        // is the one saved.
        RadioGroup group = mMain.get().findViewById(radioGroup);
        assertEquals(read, group.getCheckedRadioButtonId());
        group.check(chosen);
        click(R.id.prog_save_btn);
        assertEquals(saved, ShadowToast.getTextOfLatestToast());

        click(entry);
        // Looked up again after reopening, so the check reads the page now on screen.
        group = mMain.get().findViewById(radioGroup);
        assertEquals(chosen, group.getCheckedRadioButtonId());
    }

    @Test
    public void autoStandbySetIsReadBack() {
        setAndReadBack(R.id.prog_auto_standby, R.id.prog_auto_standby_radio_group, R.id.prog_auto_standby_5_min,
                R.id.prog_auto_standby_never, "Automatic standby saved");
    }

    @Test
    public void transmitPowerSetIsReadBack() {
        setAndReadBack(R.id.prog_bt_power, R.id.prog_power_radio_group, R.id.prog_power_0, R.id.prog_power_3, "Transmit power saved");
    }

    @Test
    public void buttonFunctionSetIsReadBack() {
        openProgrammer();
        click(R.id.prog_user_button_function);
        ActivityController<ProgrammerUserButtonActivity> buttons = startNext(ProgrammerUserButtonActivity.class);
        ListView list = buttons.get().findViewById(R.id.button_function_list);
        // Position 1 is the entry checked below as SCAN_SWITCH when the page is opened again.
        list.performItemClick(list.getChildAt(1), 1, 1);
        buttons.get().findViewById(R.id.SaveButton).performClick();
        run(500);
        assertEquals("Button function saved", ShadowToast.getTextOfLatestToast());
        assertTrue(buttons.get().isFinishing());
        backToMain(buttons);

        click(R.id.prog_user_button_function);
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        // The saved function comes back as the preselected value in the extras of the next start.
        assertEquals(ButtonFunction.SCAN_SWITCH, intent.getSerializableExtra(ProgrammerUserButtonActivity.BUTTON_FUNCTION_SELECTED));
    }

    /** Opens the first entry and picks the second transponder of the satellite for it. */
    private void editFirstEntry(Activity config) {
        ListView list = config.findViewById(R.id.tp_configuration_list);
        // The first click opens the entry's transponder picker, and the second picks position 1
        // and confirms it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(500);
        ListView transponders = config.findViewById(R.id.transponder_list_view);
        transponders.performItemClick(transponders.getChildAt(1), 1, 1);
        config.findViewById(R.id.prog_tp_select).performClick();
        run(500);
    }

    @Test
    public void tpConfigurationEditedAndUploadedIsLoadedBackChanged() {
        openProgrammer();
        click(R.id.prog_tp_config);
        ActivityController<ProgrammerTpConfigurationActivity> config = startNext(ProgrammerTpConfigurationActivity.class);
        ListView list = config.get().findViewById(R.id.tp_configuration_list);
        String before = ((TextView) list.getChildAt(0).findViewById(R.id.tp_desc)).getText().toString();
        editFirstEntry(config.get());
        // Looked up again because the edit rebuilds the list.
        list = config.get().findViewById(R.id.tp_configuration_list);
        String edited = ((TextView) list.getChildAt(0).findViewById(R.id.tp_desc)).getText().toString();
        assertNotEquals(before, edited);
        // Uploading sends the edited list and, on success, shows the toast and finishes the
        // activity.
        config.get().findViewById(R.id.tp_configuration_upload).performClick();
        run(1000);
        assertEquals("Configuration uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(config.get().isFinishing());
        backToMain(config);

        click(R.id.prog_tp_config);
        config = startNext(ProgrammerTpConfigurationActivity.class);
        list = config.get().findViewById(R.id.tp_configuration_list);
        assertEquals(edited, ((TextView) list.getChildAt(0).findViewById(R.id.tp_desc)).getText().toString());
    }

    @Test
    public void versionDecidesWhichOptionsAreOpen() {
        openProgrammer();
        // 0x0103 is shown as "1.3 (bootloader)"; in that state only the firmware update stays
        // enabled.
        version((short) 0x0103);
        assertEquals("1.3 (bootloader)", text(R.id.programmer_version));
        assertTrue(mMain.get().findViewById(R.id.prog_fw_update).isEnabled());
        assertFalse(mMain.get().findViewById(R.id.prog_tp_config).isEnabled());
        assertFalse(mMain.get().findViewById(R.id.prog_factory_reset).isEnabled());

        // BT power and auto standby need a version above 580 (2.68)
        version((short) 0x0244);
        // 0x0244 is 580 and shows as "2.68", enough for the TP configuration but not above 580, so
        // power and standby stay disabled.
        assertEquals("2.68", text(R.id.programmer_version));
        assertTrue(mMain.get().findViewById(R.id.prog_tp_config).isEnabled());
        assertFalse(mMain.get().findViewById(R.id.prog_bt_power).isEnabled());
        assertFalse(mMain.get().findViewById(R.id.prog_auto_standby).isEnabled());
    }

    /** The programmer's answer to a version request. */
    private void version(short version) {
        // Delivers the version as the broadcast with the short in its EXTRA_DATA, which the main
        // screen's receiver reads.
        mMain.get().sendBroadcast(new Intent("tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF")
                .putExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", version));
        run(100);
    }

    @Test
    public void leavingEditedTpConfigurationAsksToDiscardIt() {
        openProgrammer();
        click(R.id.prog_tp_config);
        ActivityController<ProgrammerTpConfigurationActivity> config = startNext(ProgrammerTpConfigurationActivity.class);
        Fragment listFragment = config.get().getSupportFragmentManager().findFragmentByTag("ProgrammerTpConfiguration");
        config.get().onBackPressed();
        run(500);
        // With nothing edited, going back opens no child dialog.
        assertTrue(listFragment.getChildFragmentManager().getFragments().isEmpty());

        editFirstEntry(config.get());
        config.get().onBackPressed();
        run(500);
        // After an edit, going back opens the discard dialog as the list fragment's first child.
        assertTrue(listFragment.getChildFragmentManager().getFragments().get(0) instanceof DiscardChangesDialogFragment);
    }
}
