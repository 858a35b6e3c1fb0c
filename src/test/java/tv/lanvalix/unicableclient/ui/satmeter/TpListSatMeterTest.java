/*
 * Builds a saved list from the transponders of one satellite in SatelliteTransponderConfig and
 * checks it in the TP-list meter. Demo mode and a last meter fragment of 1 make drawer 1 open that
 * meter on the saved list, so the meter shows one row per transponder with a level in dBµV. The
 * mosaic button then switches the rows to the mosaic layout and stores that choice in preferences.
 * Deleting the list through the menu and its confirmation empties TpListsConfig and removes the
 * list's XML file from Downloads.
 */
package tv.lanvalix.unicableclient.ui.satmeter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TpListSatMeterTest {
    /** Drawer 1 opens the TP-list meter on a saved list, measures it as a list and as a mosaic, deletes it. */
    @Test
    public void tpListMeterMeasuresShowsMosaicAndDeletes() {
        Context app = RuntimeEnvironment.getApplication();
        MainScreen.demoMode();
        // Fragment 1 makes the meter reopen on the TP-list view.
        new PrefsManager(app).setLastSatMeterFragment(1);
        // a list of Astra's transponders behind a universal LNB, saved as the app saves lists
        SatParameters astra = SatelliteTransponderConfig.getInstance().getSatForName("19.2°E Astra 1KR/1L/1M/1N");
        TpList list = new TpList("Roof");
        for (TpParameters tp : astra.getPresentedTpList()) {
            list.getTransponders().add(new TpList.Transponder(new TpList.Satellite(astra.getName(), new LnbSettings()), tp,
                    new TransponderData(list.getTransponders().size())));
        }
        TpListsConfig.getInstance().save(app, list);

        MainActivity main = MainScreen.open(1);
        // Five simulated seconds give the demo measurements time to fill the rows.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        RecyclerView rows = main.findViewById(R.id.advanced_tp_list);
        assertEquals(list.getTransponders().size(), rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        String level = ((TextView) first.findViewById(R.id.adv_item_signal_strength).findViewById(R.id.signal_bar_strength_absolute)).getText().toString();
        // The level text is used as the failure message, so a wrong unit shows the text itself.
        assertTrue(level, level.endsWith("dB\u00b5V"));

        main.findViewById(R.id.advanced_mosaic_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Mosaic rows carry the background view that list rows lack.
        assertNotNull(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.adv_item_background));
        // The mosaic choice is stored in preferences, so it persists.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("last_mosaic_enabled_pref", false));

        shadowOf(main).clickMenuItem(R.id.advanced_tp_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TpListsConfig.getInstance().getTpList().isEmpty());
        // Deleting the list also removes its file from Downloads.
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Roof.xml").exists());
    }
}
