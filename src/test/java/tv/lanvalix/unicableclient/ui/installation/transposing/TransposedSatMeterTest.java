/*
 * Robolectric test that sets up a static dCSS LNB in the demo app and checks the transposed sat
 * meter that follows. It selects the Astra satellite and opens the LNB settings. There it picks
 * the dCSS static type, gives the first user band a transponder and saves. It then checks the
 * transponder list and the meter choice stored for the drawer. A spell of main-looper time follows
 * each UI step, so posted work has run before the next view is looked up.
 */
package tv.lanvalix.unicableclient.ui.installation.transposing;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TransposedSatMeterTest {
    /** A static dCSS LNB whose first user band carries a transponder opens the transposed meter listing it. */
    @Test
    public void staticLnbOpensTransposedMeter() {
        Context app = RuntimeEnvironment.getApplication();
        MainScreen.demoMode();
        MainActivity activity = MainScreen.open(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Spinner satellites = activity.findViewById(R.id.installation_satellite);
        // The spinner is driven by index, so the satellite is looked up by its full name and its
        // position in getSatList() is used.
        satellites.setSelection(SatelliteTransponderConfig.getSatList().indexOf(
                SatelliteTransponderConfig.getInstance().getSatForName("19.2°E Astra 1KR/1L/1M/1N")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.installation_lnb_config).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Spinner types = activity.findViewById(R.id.settings_lnb_type);
        // The LNB type is chosen by its label in lnb_types_array, so the spinner position follows
        // that array's order.
        types.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.lnb_types_array)).indexOf("dCSS static"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // user band 1 carries 11494 MHz H
        View band = ((ListView) activity.findViewById(R.id.settings_ub_list)).getChildAt(0);
        // The band's transponder header is clicked before its picker and frequency field are set;
        // picker value 1 is the polarisation entered for H.
        band.findViewById(R.id.static_ub_tp_header).performClick();
        ((NumberPicker) band.findViewById(R.id.static_ub_tp_pol)).setValue(1);
        ((EditText) band.findViewById(R.id.static_ub_tp_freq)).setText("11494");
        // Three seconds of looper time let the save finish and the transponder list rebuild before
        // it is counted.
        activity.findViewById(R.id.settings_save).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // the transponder comes out of user band 1 (1210 MHz) at its own offset: 11493.75 MHz gives 1209 MHz
        RecyclerView rows = activity.findViewById(R.id.installation_tp_list);
        // Only one user band was given a transponder, so exactly one row is expected.
        assertEquals(1, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) row.findViewById(R.id.transposed_sat_tp)).getText().toString().contains("11494 H"));
        // The row shows the transponder and its L-band frequency as separate texts. After these
        // checks, sat_meter_pref is read with a default of -1, so a missing write fails.
        assertEquals("1209 MHz", ((TextView) row.findViewById(R.id.transposed_lband)).getText().toString());
        // drawer 1 opens the transposed meter next time
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("sat_meter_pref", -1));
    }
}
