/*
 * Tests the TP-list editor behind the TP-list meter, together with how TpListsConfig saves and
 * reloads lists. The FreshSettings rule resets settings for each test, and the tall screen
 * qualifier lets the lists lay out their rows as child views. Demo mode and sat_meter_pref 1 set
 * before MainActivity starts put drawer 1 on the TP-list meter, whose menu opens
 * AdvancedTpListEditActivity. That editor writes lists as XML into the Downloads folder.
 * TpListsConfig.init reads them back, so names must survive the XML round trip, and a predefined
 * list can be restored from the app's assets.
 */
package tv.lanvalix.unicableclient.ui.satmeter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.installation.FreshSettings;
import tv.lanvalix.unicableclient.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TpListEditorTest {
    @Rule
    public final FreshSettings settings = new FreshSettings();
    /**
     * Name of the shipped predefined list; the asset and the saved file both use it with .xml.
     */
    private static final String PREDEFINED = "DSTV LMX502 alignment";


    /** A list made in the editor from the TP-list meter's menu appears in that meter. */
    @Test
    public void listMadeInEditorAppearsInMeter() {
        Context app = RuntimeEnvironment.getApplication();
        // Demo mode supplies measurements, and sat_meter_pref 1 picks the TP-list meter.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("demo_mode_pref", true)
                .putInt("sat_meter_pref", 1).commit();
        // stored lists on both sides of the new one's name, so it is not selected by its place
        TpListsConfig.getInstance().save(app, new TpList("Garden West", false));
        TpListsConfig.getInstance().save(app, new TpList("Attic 28E", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Drawer position 1 opens the satellite meter, here set to the TP-list meter.
        drawer.performItemClick(drawer, 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        shadowOf(main).clickMenuItem(R.id.advanced_tp_new);
        Intent request = shadowOf(main).getNextStartedActivity();
        ActivityController<AdvancedTpListEditActivity> controller = Robolectric.buildActivity(AdvancedTpListEditActivity.class, request).setup();
        AdvancedTpListEditActivity editor = controller.get();
        ((EditText) editor.findViewById(R.id.advanced_tp_list_name)).setText("Balcony");
        // "Add all" asks for confirmation before filling the list.
        editor.findViewById(R.id.advanced_tp_add_all).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The number of transponders added is recorded, so the meter can be compared against it.
        int added = ((ListView) editor.findViewById(R.id.advanced_tp_list)).getAdapter().getCount();
        editor.findViewById(R.id.advanced_tp_list_save).performClick();
        assertTrue(editor.isFinishing());
        // Saving writes the list as <name>.xml into the Downloads folder.
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Balcony.xml").exists());
        // The editor's result is passed back to the main screen, which then reloads and selects
        // the saved list.
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        NumberPicker lists = main.findViewById(R.id.advanced_tp_picker);
        // "Balcony" sorts between "Attic 28E" and "Garden West", so selecting it proves the choice
        // comes from the result, not from its position.
        assertEquals("Balcony", lists.getDisplayedValues()[lists.getValue()]);
        assertEquals(added, ((RecyclerView) main.findViewById(R.id.advanced_tp_list)).getAdapter().getItemCount());
    }

    /** Names with an ampersand or angle brackets come back when the saved lists are read again. */
    @Test
    public void namesWithXmlCharactersSurviveSaving() {
        Context app = RuntimeEnvironment.getApplication();
        TpList list = new TpList("Attic", false);
        list.getTransponders().add(new TpList.Transponder(new TpList.Satellite("Sat & Co <1>", new LnbSettings()),
                new TpParameters(11747, 27500, StaticTp.Transponder.Polarization.HORIZONTAL, TpParameters.DvbSystem.DVB_S2, "R&D"),
                new TransponderData(0)));
        // The satellite name and the transponder name both hold &, < and >, which must be escaped
        // when written as XML.
        TpListsConfig.getInstance().save(app, list);
        // Reloads the lists from storage, so the assertions read what was parsed rather than the
        // objects in memory.
        TpListsConfig.getInstance().init(app);
        TpList.Transponder read = TpListsConfig.getInstance().getTpList().get(0).getTransponders().get(0);
        assertEquals("Sat & Co <1>", read.getSat().getName());
        assertEquals("R&D", read.getTpParams().getName());
    }

    /** An edited predefined list is restored from the copy the app ships. */
    @Test
    public void predefinedListIsRestored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("demo_mode_pref", true)
                .putInt("sat_meter_pref", 1).commit();
        // the list as a copy from Dropbox brings it
        try (InputStream in = app.getAssets().open(PREDEFINED + ".xml")) {
            // Placing the asset in Downloads makes it appear as a stored list that the editor can
            // open.
            Files.copy(in, new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), PREDEFINED + ".xml").toPath());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer, 1, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(main).clickMenuItem(R.id.advanced_tp_edit);
        AdvancedTpListEditActivity editor = Robolectric.buildActivity(AdvancedTpListEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView tps = editor.findViewById(R.id.advanced_tp_list);
        // Removing the first row leaves 2, so the shipped list has 3 transponders.
        tps.getChildAt(0).findViewById(R.id.result_tp_remove).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, tps.getAdapter().getCount());

        // Restoring, once confirmed, replaces the edited rows with the shipped copy.
        shadowOf(editor).clickMenuItem(R.id.tp_restore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, tps.getAdapter().getCount());
    }
}
