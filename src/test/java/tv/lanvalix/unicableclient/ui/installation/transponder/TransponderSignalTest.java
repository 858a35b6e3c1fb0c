/*
 * Robolectric test of the single-transponder meter, plus the helper the graph test shares to open
 * that meter. The helper starts the main screen in demo mode, clicks the first transponder row and
 * builds the meter from the intent that click records. The test then checks the gauge unit, that a
 * tone was played, the mute switch, and the options screen's unit and buzzer choices. Each choice
 * is read back from the default shared preferences.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TransponderSignalTest {
    /** Opens the single-TP meter the way a tap on the sat meter's first row does. */
    static TransponderSignalActivity openFromSatMeter() {
        // Demo mode is switched on before the main screen is built, so the transponder list has
        // rows and position 0 can be clicked below.
        MainScreen.demoMode();
        MainActivity main = MainScreen.open(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView rows = main.findViewById(R.id.installation_tp_list);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Under Robolectric the click only records the intent and starts nothing, so the intent is
        // taken from the shadow and the activity is built from it; setup() takes it through
        // create, start and resume.
        Intent started = shadowOf(main).getNextStartedActivity();
        TransponderSignalActivity activity = Robolectric.buildActivity(TransponderSignalActivity.class, started).setup().get();
        // Two seconds of looper time let the first readings reach the gauge before callers read
        // it.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Reads the main value text inside the strength gauge layout; that text carries the unit,
     * which is what the callers check.
     */
    private static String strengthValue(TransponderSignalActivity activity) {
        View gauge = activity.findViewById(R.id.tp_strength_layout);
        return ((TextView) gauge.findViewById(R.id.main_value)).getText().toString();
    }

    /** The single-TP meter shows the level and beeps, mutes, and takes its options. */
    @Test
    public void meterBeepsMutesAndTakesOptions() throws Exception {
        TransponderSignalActivity activity = openFromSatMeter();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(strengthValue(activity), strengthValue(activity).contains("dB\u03bcV"));
        // Waits 300 ms of real time, not looper time, before asking ShadowToneGenerator whether
        // any tone has been played.
        Thread.sleep(300);
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        // The mute state is written to muted_pref at once, so no idling is needed before it is
        // read.
        activity.findViewById(R.id.signal_mute_button).performClick();
        assertTrue(prefs.getBoolean("muted_pref", false));

        activity.findViewById(R.id.signal_options_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // dBm is expected as strength_unit 1 and the frequency buzzer as buzzer_type 0; each is
        // read with the opposite default, so a missing write fails the check.
        activity.findViewById(R.id.options_strength_dbm).performClick();
        activity.findViewById(R.id.options_buzzer_frequency).performClick();
        assertEquals(1, prefs.getInt("strength_unit", 0));
        assertEquals(0, prefs.getInt("buzzer_type", 1));
        // Leaving the options with back, then idling, lets the gauge redraw its value in the new
        // unit.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(strengthValue(activity), strengthValue(activity).contains("dBm"));
    }
}
