/*
 * Opens the single-transponder meter through the sat meter's first row, switches it to the graph
 * view and lets the main looper run, then checks the chart's level axis, the footprint label
 * naming the matched satellite, and that choosing a span is stored in the settings database.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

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
public class TransponderSignalGraphTest {
    /** The spectrum around the transponder fills the graph and names the satellites it matches. */
    @Test
    public void graphShowsSpectrumAroundTransponder() {
        TransponderSignalActivity activity = TransponderSignalTest.openFromSatMeter();
        activity.findViewById(R.id.signal_graph_button).performClick();
        // Two seconds of simulated main-looper time let a whole sweep reach the chart before its
        // axis range is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // a whole sweep of samples sets the level axis: the noise floor near 40 dBuV, carriers near 75
        LineChart chart = activity.findViewById(R.id.fs_chart);
        assertEquals(30f, chart.getAxisLeft().getAxisMinimum(), 0);
        assertEquals(80f, chart.getAxisLeft().getAxisMaximum(), 0);
        TextView footprint = activity.findViewById(R.id.tp_spectrum_footprint1);
        assertTrue(footprint.getText().toString(), footprint.getText().toString().startsWith("19.2°E Astra"));

        // The fourth span button is expected to store 500 under LastSpectrumSpan; reading with a
        // default of 0 makes the check fail if nothing was written.
        activity.findViewById(R.id.span_btn_4).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(500, new SettingsDb(activity).getInt("LastSpectrumSpan", 0));
    }
}
