/*
 * Robolectric tests of the long-term log chart on the ODU diagnostics screen, driven through the
 * OduScreensTest helpers. The @Before resets the log container singleton and binds it to this
 * test's application, so each test reads the log afresh. The @After switches demo mode off on the
 * shared connection manager. One test checks the drawn data sets and how the display settings
 * change them, then saves the chart. The other pinches the chart in and out with synthetic
 * two-finger touches and checks the switch between days and hours.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.odu.OduScreensTest;

/** The long-term log is read from the stand-in and drawn, its settings change the chart, and it is saved as a JPEG. */
@RunWith(RobolectricTestRunner.class)
public class LongTermLogTest {
    /** The singleton lives on in the sandbox: attach it to this test's application, with no data and no screens of earlier tests. */
    @Before
    public void attachContainer() {
        // Clearing hasData makes the next screen read the log again, and clearing the callback
        // list drops listeners left by earlier tests.
        LongTermLogContener container = LongTermLogContener.getInstance();
        container.hasData = false;
        container.mCallBacksList.clear();
        // init runs only when the held context is another application; mCtx is cleared before that
        // call.
        if (container.mCtx != RuntimeEnvironment.getApplication()) {
            container.mCtx = null;
            container.init(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void leaveDemoMode() {
        // The connection manager is a singleton as well; demo mode is turned off after each test
        // so it does not carry over.
        BluetoothConnectionManager.getInstance().setDemoMode(false);
    }

    @Test
    public void logIsReadDrawnChangedBySettingsAndSaved() {
        // Three seconds of looper time let the whole log arrive before the chart is read.
        MainActivity activity = OduScreensTest.openDiagnostic(R.id.odu_diagnostic_ltl, 3000);
        LineChart chart = activity.findViewById(R.id.fltl_chart);
        // 200 hours are drawn in days, with each day's temperature and user band range
        assertEquals(7, chart.getLineData().getDataSetCount());
        // The x value at index 1 is labelled 1d, so each x step is one day.
        assertEquals("1d", chart.getXAxis().getFormattedLabel(chart.getLineData().getXVals().get(1), 1, null));
        LineDataSet temperature = chart.getLineData().getDataSetByIndex(0);
        assertEquals(activity.getString(R.string.ald_checkbox_temperature), temperature.getLabel());
        // The temperature line must stay above 0 and below the left axis maximum, so it is fully
        // inside the chart.
        assertTrue(temperature.getYMin() > 0 && temperature.getYMax() < chart.getAxisLeft().getAxisMaximum());

        OduScreensTest.changeSettings(activity, R.id.cc_button_display, LtlDisplayActivity.class, R.id.ald_button_apply,
                display -> ((CheckBox) display.findViewById(R.id.ald_checkbox_temperature)).setChecked(false));
        assertEquals(4, chart.getLineData().getDataSetCount());
        // Seven sets fall to four, so the temperature option removes three sets, and the kept
        // temperature set is no longer among them.
        assertTrue(!chart.getLineData().contains(temperature));

        // Saving leaves exactly one file in DCIM.
        assertEquals(1, OduScreensTest.saveJpeg(activity, chart).length);
    }

    /** Two fingers moving apart (or together) across the chart's middle. */
    private static void pinch(LineChart chart, float fromSpan, float toSpan) {
        float cx = chart.getWidth() / 2f, cy = chart.getHeight() / 2f;
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer needs its own id, 1; the first keeps the default id 0.
        props[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // The first finger goes down alone at the left end of the starting span.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - fromSpan / 2, cy, 0));
        for (int step = 0; step <= 20; step++) {
            // Linear steps over 20 moves: from 150 to 5000, step 10 gives 150 + 4850·10/20 = 2575.
            float span = fromSpan + (toSpan - fromSpan) * step / 20;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = cx - span / 2; coords[0].y = cy;
            coords[1].x = cx + span / 2; coords[1].y = cy;
            // Step 0 sends the second finger down, with its pointer index 1 shifted into the
            // action; the later steps move both fingers.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Event times are spaced 10 ms apart from the down time, so the chart sees a gesture
            // in progress over time.
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * step + 1, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifting ends the gesture at the centre, after the last move at t + 201.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    @Test
    public void pinchingIntoTheDaysShowsHoursAndOutShowsDaysAgain() {
        MainActivity activity = OduScreensTest.openDiagnostic(R.id.odu_diagnostic_ltl, 3000);
        LineChart chart = activity.findViewById(R.id.fltl_chart);
        pinch(chart, 150, 5000);
        assertTrue(chart.getViewPortHandler().getScaleX() > 10);
        // More than 24·7 = 168 x values means hourly points have replaced the daily ones.
        assertTrue(chart.getLineData().getXValCount() > 24 * 7);
        assertEquals("1h", chart.getXAxis().getFormattedLabel("1", 1, null));
        // still around the middle day (4 of 0..8), now in hours
        assertTrue(chart.getLowestVisibleXIndex() <= 4 * 24 && chart.getHighestVisibleXIndex() >= 4 * 24);

        pinch(chart, 5000, 150);
        // Pinching back out restores 9 x values, one for each day from 0 to 8.
        assertEquals(9, chart.getLineData().getXValCount());
        assertEquals("1d", chart.getXAxis().getFormattedLabel("1", 1, null));
    }
}
