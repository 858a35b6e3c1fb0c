/*
 * Robolectric tests of the configuration file screen. Helpers shared from the user band config
 * test handle demo mode, dialogs, text fields and the editor. The first test creates a file from
 * the drawer and opens it in the user band editor. It then uploads the file twice across a PIN
 * prompt and deletes it, checking the file on disk along the way. The second test starts the
 * screen directly in TP-list mode and checks which Download files it lists and what title it
 * shows.
 */
package tv.lanvalix.unicableclient.ui.odu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.clickYes;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.demoMode;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.dialog;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.findEditText;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.nameNewFile;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.openEditor;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.resetApp;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.rowText;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.Waits;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationEditActivityTest {

    /**
     * Calls the shared resetApp after every test, including failed ones.
     */
    @After
    public void tearDown() throws ReflectiveOperationException {
        resetApp();
    }

    @Test
    public void newFileIsListedOpenedUploadedAndDeleted() throws Exception {
        demoMode();
        // The PIN 1111 is stored before the screen opens; the device accepts 1234, as the upload
        // steps below show, so the first upload is refused.
        new SettingsDb(RuntimeEnvironment.getApplication()).set("PinCode", 1111L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Position and id 5 select the drawer's sixth entry, counting from 0; the screen it starts
        // is built from the recorded intent.
        drawer.performItemClick(drawer, 5, 5);
        Intent drawerItem = shadowOf(main).getNextStartedActivity();
        ConfigurationEditActivity files = Robolectric.buildActivity(ConfigurationEditActivity.class, drawerItem).setup().get();

        files.findViewById(R.id.cfg_edit_add_local).performClick();
        // nameNewFile fills in and confirms the name dialog; the list then shows the name with
        // .bin added.
        nameNewFile(files, "defaults");
        ListView list = files.findViewById(R.id.conf_edit_list_local);
        // The row appears only after the file is written, so the check polls for it rather than
        // reading the list at once.
        Waits.until(() -> list.getChildCount() == 1);
        TextView name = list.getChildAt(0).findViewById(R.id.cfg_edit_name);
        assertEquals("defaults.bin", name.getText().toString());
        // A newly created configuration file is expected to hold 448 bytes.
        assertEquals(448, new File(files.getExternalFilesDir("/Configurations"), "defaults.bin").length());

        name.performClick();
        // Clicking the name starts the editor for a result; openEditor builds it from that
        // recorded intent.
        ActivityController<UserBandConfigActivity> editor = openEditor(shadowOf(files).getNextStartedActivityForResult().intent);
        assertEquals("1210", rowText(editor.get(), 1, R.id.ub_cfg_freq));
        // The editor is taken through pause, stop and destroy before the test returns to the file
        // screen.
        editor.pause().stop().destroy();

        // The stored PIN is wrong: the ODU refuses and the PIN is asked for; the typed PIN goes with
        // the next upload and is stored.
        list.getChildAt(0).findViewById(R.id.cfg_edit_up_odu).performClick();
        // One second of looper time lets the refused upload's reply arrive and the PincodeDialog
        // fragment appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog pin = dialog(files, "PincodeDialog");
        findEditText(pin.getWindow().getDecorView()).setText("1234");
        clickYes(pin);
        // The typed PIN is sent with this second upload and stored only then, which is why PinCode
        // is checked after this click.
        list.getChildAt(0).findViewById(R.id.cfg_edit_up_odu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1234L, new SettingsDb(RuntimeEnvironment.getApplication()).getLong("PinCode", 0L));
        assertEquals(files.getString(R.string.config_upload_finished), ShadowToast.getTextOfLatestToast());

        // Delete removes both the row and the file under Configurations.
        list.getChildAt(0).findViewById(R.id.cfg_edit_del).performClick();
        Waits.until(() -> list.getChildCount() == 0);
        assertFalse(new File(files.getExternalFilesDir("/Configurations"), "defaults.bin").exists());
    }

    /** The TP-list menu of the sat meter opens the same screen on the TP-list files. */
    @Test
    public void tpListModeListsOnlyTheXmlFilesOfDownload() throws Exception {
        // One XML file and one text file are placed in Download, so a list of one row shows the
        // filter at work.
        File download = RuntimeEnvironment.getApplication().getExternalFilesDir("/Download");
        new File(download, "list.xml").createNewFile();
        new File(download, "notes.txt").createNewFile();
        // The FILE_CONTENT_TYPE extra set to TP_LIST switches the screen to the Download files and
        // the tp_lists title.
        Intent tpLists = new Intent(RuntimeEnvironment.getApplication(), ConfigurationEditActivity.class)
                .putExtra(ConfigurationEditActivity.FILE_CONTENT_TYPE, ConfigurationEditActivity.FileContentType.TP_LIST);
        ConfigurationEditActivity files = Robolectric.buildActivity(ConfigurationEditActivity.class, tpLists).setup().get();
        ListView list = files.findViewById(R.id.conf_edit_list_local);
        Waits.until(() -> list.getChildCount() == 1);
        assertEquals("list.xml", ((TextView) list.getChildAt(0).findViewById(R.id.cfg_edit_name)).getText().toString());
        assertEquals(files.getString(R.string.tp_lists), files.getTitle().toString());
    }
}
