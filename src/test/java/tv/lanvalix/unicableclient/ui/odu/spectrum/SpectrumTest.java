/*
 * Tests the spectrum diagnostic screen end to end in Robolectric. Each test opens the screen
 * through OduScreensTest helpers and then reads the LineChart's first data set and its X-axis
 * limit lines. The display settings add one limit line per user band, and a new read changes both
 * the label and those lines. A tap on a carrier fills the marker with the frequency conversion.
 * SpectrumContener is a singleton, so the @Before step resets it and the @After step resets
 * BluetoothConnectionManager, which keeps state from leaking between tests.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.odu.OduScreensTest;

/** The spectrum is read from the stand-in and drawn, its settings change the chart, and it is saved as a JPEG. */
@RunWith(RobolectricTestRunner.class)
public class SpectrumTest {
    /** The singleton lives on in the sandbox: attach it to this test's application, with no data and no screens of earlier tests. */
    @Before
    public void attachContainer() {
        // The container's fields are reached directly, so this test shares its package.
        SpectrumContener container = SpectrumContener.getInstance();
        // With the flag cleared, the first read of each test draws fresh data instead of reusing
        // the previous test's spectrum.
        container.hasData = false;
        // Callbacks left behind belong to activities of earlier tests, which no longer exist.
        container.mCallBacksList.clear();
        // Each Robolectric test gets a new Application, so init runs again only when the stored
        // context is not this test's one.
        if (container.mCtx != RuntimeEnvironment.getApplication()) {
            container.mCtx = null;
            container.init(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void leaveDemoMode() {
        // The connection manager is a singleton too, so demo mode is switched off for the next
        // test.
        BluetoothConnectionManager.getInstance().setDemoMode(false);
    }

    /**
     * Returns the X positions of the transponder limit lines, sorted, so whole sets can be
     * compared between reads.
     */
    private static Set<Float> transponderLines(LineChart chart) {
        Set<Float> lines = new TreeSet<>();
        for (LimitLine line : chart.getXAxis().getLimitLines())
            lines.add(line.getLimit());
        // A set drops duplicates, so equal sizes prove that no two lines share an X position.
        assertEquals(chart.getXAxis().getLimitLines().size(), lines.size());
        return lines;
    }

    @Test
    public void spectrumIsReadDrawnChangedBySettingsAndSaved() {
        // The second argument is the wait in ms that gives the first read time to arrive before
        // the chart is inspected.
        MainActivity activity = OduScreensTest.openDiagnostic(R.id.odu_diagnostic_spectrum, 1500);
        LineChart chart = activity.findViewById(R.id.fs_chart);
        LineDataSet set = chart.getLineData().getDataSetByIndex(0);
        // The first data set has 1200 points, and a spread above 20 on the Y axis shows a real
        // spectrum rather than a flat line.
        assertEquals(1200, set.getEntryCount());
        assertTrue(set.getYMax() - set.getYMin() > 20);
        // The chart has no transponder lines until the display setting asks for them.
        assertTrue(chart.getXAxis().getLimitLines().isEmpty());

        // Checking "display all transponders" and applying it adds one limit line per user band.
        OduScreensTest.changeSettings(activity, R.id.cc_button_display, SpectrumDisplayActivity.class, R.id.asd_button_apply,
                display -> ((CheckBox) display.findViewById(R.id.asd_display_all_transponders)).setChecked(true));
        Set<Float> userBands = transponderLines(chart);
        assertTrue(userBands.size() > 1);

        // A new read with a universal LNB and horizontal polarity should rebuild both the label
        // and the lines.
        OduScreensTest.changeSettings(activity, R.id.cc_button_read, SpectrumReadActivity.class, R.id.asr_button_start, read -> {
            ((Spinner) read.findViewById(R.id.installation_lnb_type)).setSelection(LnbSettings.LnbType.LNB_TYPE_UNIVERSAL.getValue());
            ((RadioButton) read.findViewById(R.id.asr_polarity_H)).setChecked(true);
        });
        OduScreensTest.idle(1500);
        // The label has the form power (H/low), so the read used the low band.
        assertEquals(activity.getString(R.string.power) + " (" + activity.getString(R.string.polarity_H) + "/" + activity.getString(R.string.ass_low) + ")",
                chart.getLineData().getDataSetByIndex(0).getLabel());
        // A different LNB and band puts the lines at other frequencies.
        assertNotEquals(userBands, transponderLines(chart));

        // Saving the chart as a JPEG yields exactly one entry.
        assertEquals(1, OduScreensTest.saveJpeg(activity, chart).length);
    }

    @Test
    public void tappingAUserBandShowsItsSatelliteFrequencyInTheMarker() {
        MainActivity activity = OduScreensTest.openDiagnostic(R.id.odu_diagnostic_spectrum, 1500);
        LineChart chart = activity.findViewById(R.id.fs_chart);
        LineDataSet set = chart.getLineData().getDataSetByIndex(0);
        // the middle of the first carrier on screen
        int first = chart.getLowestVisibleXIndex();
        // Finds the first index with the highest value on screen; the strict > keeps the earliest
        // one when values tie.
        for (int i = first; i <= chart.getHighestVisibleXIndex(); i++)
            if (set.getEntryForIndex(i).getVal() > set.getEntryForIndex(first).getVal())
                first = i;
        // Extends to the right across the flat top of that carrier, so first..last span its
        // plateau.
        int last = first;
        while (set.getEntryForIndex(last + 1).getVal() == set.getEntryForIndex(first).getVal()) last++;
        // Integer division picks the middle index, rounding down; for a top spanning 10..13 that
        // is 11.
        float x = chart.getTransformer(YAxis.AxisDependency.LEFT).xToPixel((first + last) / 2);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point count as a tap, which highlights the
        // entry.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
        // Drawing the chart into a bitmap makes it refresh the marker content, so the text exists
        // before it is read.
        chart.getChartBitmap();
        // IF => IF + the LNB's low band oscillator (9750 MHz) - the user band's bandwidth
        assertEquals("984.0=>10734.0-36MHz", ((TextView) chart.getMarkerView().findViewById(R.id.marker_mvContent)).getText().toString());
    }
}
