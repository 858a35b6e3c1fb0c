/*
 * Tests the transponder list editor, driving it with real touch events on its drag list. The first
 * test opens the editor for one satellite by id, drags the first row below the second, and flips
 * the new first row's polarization in the details view. It then removes the third row, finishes,
 * re-reads the satellite configuration and checks the count, order and polarization. The second
 * test opens the editor with no satellite and checks that Done closes it.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TransponderEditTest {

    /**
     * The editor's DragListView wraps a RecyclerView, and rows are reached through that inner
     * view.
     */
    private static RecyclerView list(TransponderEditActivity activity) {
        return ((DragListView) activity.findViewById(R.id.tp_drag_list)).getRecyclerView();
    }

    /** Drags the row at the position by its grab handle, the given distance down. */
    private static void drag(RecyclerView list, int position, float distance) {
        View handle = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tp_reorder);
        int[] origin = new int[2];
        int[] at = new int[2];
        list.getLocationOnScreen(origin);
        handle.getLocationOnScreen(at);
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, x, y + distance * step / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + distance, 0));
        // Idling runs the work the drop posted, so the reordered rows are bound before the next
        // lookup.
        ShadowLooper.idleMainLooper();
    }

    /** Transponders reordered, edited and deleted in the editor are read back on the next start. */
    @Test
    public void editedListSurvivesRestart() {
        Application app = RuntimeEnvironment.getApplication();
        SatParameters sat = SatelliteTransponderConfig.getInstance().getSatForName("19.2°E Astra 1KR/1L/1M/1N");
        int count = sat.getPresentedTpList().size();
        TpParameters first = sat.getPresentedTpList().get(0);
        TpParameters second = sat.getPresentedTpList().get(1);

        TransponderEditActivity activity = Robolectric.buildActivity(TransponderEditActivity.class,
                new Intent(app, TransponderEditActivity.class).putExtra(TransponderEditActivity.SATELLITE_ID, sat.getId()))
                .setup().get();
        RecyclerView list = list(activity);
        // Dragging 1.5 row heights carries row 0 past the middle of row 1, so the two rows swap.
        // This is why the former second transponder is expected first after the re-read.
        drag(list, 0, list.findViewHolderForAdapterPosition(0).itemView.getHeight() * 1.5f);
        // Row 0 now holds the former second transponder, so its details are the ones opened.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // a satellite's transponders keep their names: the details offer no name field
        assertEquals(View.GONE, activity.findViewById(R.id.tp_name_row).getVisibility());
        ((RadioGroup) activity.findViewById(R.id.tp_pol)).check(
                second.getPol() == StaticTp.Transponder.Polarization.HORIZONTAL ? R.id.pol_v : R.id.pol_h);
        activity.findViewById(R.id.tp_done).performClick();
        ShadowLooper.idleMainLooper();
        // Removing position 2 drops a row other than the two swapped ones, so the count falls by
        // one while positions 0 and 1 keep their expected transponders.
        list(activity).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tp_remove).performClick();
        activity.findViewById(R.id.tp_list_done).performClick();
        assertTrue(activity.isFinishing());

        // the next start reads the satellites again
        SatelliteTransponderConfig.getInstance().init(app, SatelliteTransponderConfig.getInstance().getCurrentDbVersion());
        SatParameters reread = SatelliteTransponderConfig.getInstance().getSatForIndex(sat.getId());
        assertEquals(count - 1, reread.getPresentedTpList().size());
        assertEquals(second.getFreq(), reread.getPresentedTpList().get(0).getFreq());
        assertNotEquals(second.getPol(), reread.getPresentedTpList().get(0).getPol());
        // The first transponder is compared whole with equals, so it must come back unchanged
        // apart from its new position.
        assertEquals(first, reread.getPresentedTpList().get(1));
    }

    /** The custom list's editor, opened with no satellite, closes on Done. */
    @Test
    public void customListEditorClosesOnDone() {
        // The intent carries no SATELLITE_ID extra, which opens the editor on the custom list.
        TransponderEditActivity activity = Robolectric.buildActivity(TransponderEditActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransponderEditActivity.class)).setup().get();
        activity.findViewById(R.id.tp_list_done).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
