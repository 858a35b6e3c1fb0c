/*
 * Exercises the sat meter in the installation drawer in demo mode, on a tall screen so that the
 * transponder list lays out its first row. It selects two satellites by name and reads the
 * absolute signal level shown in row 0 for each. Then it clones the transponder list through the
 * options menu, restarts settings and checks that the clone can be found by name. Last, it
 * unclones through a confirmation dialog and checks after another restart that the clone is gone
 * and the current satellite is no longer a clone.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SatMeterTest {
    /**
     * Walks from the first row's item view into its signal strength widget and reads that widget's
     * absolute-level label. It fails with a null holder if row 0 has not been laid out yet.
     */
    private static String firstRowLevel(MainActivity activity) {
        RecyclerView rows = activity.findViewById(R.id.installation_tp_list);
        return ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.transponder_signal_strength)
                .findViewById(R.id.signal_bar_strength_absolute)).getText().toString();
    }

    /** Drawer 1 measures the chosen satellite's transponders through the ODU; clone and unclone. */
    @Test
    public void satMeterMeasuresClonesAndUnclones() {
        Context app = RuntimeEnvironment.getApplication();
        MainScreen.demoMode();
        MainActivity activity = MainScreen.open(1);
        // Three seconds of idling lets the demo measurements post their results before the rows
        // are read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Spinner satellites = activity.findViewById(R.id.installation_satellite);
        SatelliteTransponderConfig config = SatelliteTransponderConfig.getInstance();
        // The spinner position must match the order of getSatList, so the satellite object is
        // found by name and then located in that list.
        satellites.setSelection(SatelliteTransponderConfig.getSatList().indexOf(config.getSatForName("19.2°E Astra 1KR/1L/1M/1N")));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        String astra = firstRowLevel(activity);
        assertTrue(astra, astra.endsWith("dBµV"));
        satellites.setSelection(SatelliteTransponderConfig.getSatList().indexOf(config.getSatForName("13.0°E Hotbird 13B/13C/13E")));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        String hotbird = firstRowLevel(activity);
        assertTrue(hotbird, hotbird.endsWith("dBµV"));
        // Different satellites give different level texts, which shows that the row reflects the
        // selected satellite and not a fixed placeholder.
        assertNotEquals(astra, hotbird);

        shadowOf(activity).clickMenuItem(R.id.tp_clone_transponder_list);
        ShadowLooper.idleMainLooper();
        // After cloning, the current satellite in the settings is the clone itself, so its name is
        // the key checked after each restart.
        SatParameters clone = InstallationSettings.getInstance().getSatellite();
        assertTrue(clone.isCloned());
        // the next start reads the clone back
        FreshSettings.restart(app);
        // config was fetched before the restart, and the lookup by the clone's name still succeeds
        // on it.
        assertNotNull(config.getSatForName(clone.getName()));

        shadowOf(activity).clickMenuItem(R.id.tp_unclone_transponder_list);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        FreshSettings.restart(app);
        // After the unclone is confirmed and settings restart, the same name lookup yields null.
        assertEquals(null, config.getSatForName(clone.getName()));
        assertFalse(InstallationSettings.getInstance().getSatellite().isCloned());
    }
}
