/*
 * Opens the transponder signal activity through the sat meter path that TransponderSignalTest
 * provides, then switches to the IQ samples page. After the samples settle it checks the MER,
 * signal level and strength percentage texts against patterns. Then it moves the depth bar and
 * checks both the stored depth setting and the sample count shown.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class IqSamplesTest {
    private static String text(TransponderSignalActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The IQ page shows the transponder's constellation MER and signal values; the depth is kept. */
    @Test
    public void iqPageShowsSamplesAndSignal() {
        TransponderSignalActivity activity = TransponderSignalTest.openFromSatMeter();
        activity.findViewById(R.id.signal_iq_samples_button).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // MER of the constellation received, and the signal values measured with it
        String merInfo = text(activity, R.id.iq_samples_mer_info);
        // The pattern requires a first digit from 1 to 9, so a MER of zero or an empty value
        // fails.
        assertTrue(merInfo, merInfo.matches("MER: [1-9][0-9.]* dB"));
        assertTrue(text(activity, R.id.iq_samples_signal), text(activity, R.id.iq_samples_signal).contains("dBm"));
        assertTrue(text(activity, R.id.iq_samples_signal_strength_percent).matches("[1-9][0-9]*%"));

        ((SeekBar) activity.findViewById(R.id.iq_samples_bar)).setProgress(100);
        // The setting is read back right after setProgress with no looper idle, so the bar's
        // change listener writes it to SettingsDb synchronously.
        assertEquals(6, new SettingsDb(activity).getInt("LastIqNumber", 0));
        assertEquals("8192", text(activity, R.id.iq_samples_count));
    }
}
