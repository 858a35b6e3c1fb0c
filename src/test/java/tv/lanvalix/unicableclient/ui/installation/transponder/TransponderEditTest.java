package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransponderEditTest {

    /** J22: a transponder edited and one deleted in the editor are read back on the next start. */
    @Test
    public void editedListSurvivesRestart() {
        Application app = RuntimeEnvironment.getApplication();
        SatParameters sat = SatelliteTransponderConfig.getInstance().getSatForName("19.2°E Astra 1KR/1L/1M/1N");
        int count = sat.getPresentedTpList().size();
        TpParameters second = sat.getPresentedTpList().get(1);
        StaticTp.Transponder.Polarization pol = sat.getPresentedTpList().get(0).getPol();

        ActivityController<TransponderEditActivity> controller = Robolectric.buildActivity(TransponderEditActivity.class,
                new Intent(app, TransponderEditActivity.class).putExtra(TransponderEditActivity.SATELLITE_ID, sat.getId()))
                .setup();
        TransponderEditActivity activity = controller.get();
        RecyclerView list = ((DragListView) activity.findViewById(R.id.tp_drag_list)).getRecyclerView();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // a satellite's transponders keep their names: the details offer no name field
        assertEquals(View.GONE, activity.findViewById(R.id.tp_name_row).getVisibility());
        ((RadioGroup) activity.findViewById(R.id.tp_pol)).check(pol == StaticTp.Transponder.Polarization.HORIZONTAL ? R.id.pol_v : R.id.pol_h);
        activity.findViewById(R.id.tp_done).performClick();
        ShadowLooper.idleMainLooper();
        list = ((DragListView) activity.findViewById(R.id.tp_drag_list)).getRecyclerView();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tp_remove).performClick();
        activity.findViewById(R.id.tp_list_done).performClick();
        assertTrue(activity.isFinishing());

        // the next start reads the satellites again
        SatelliteTransponderConfig.getInstance().init(app, SatelliteTransponderConfig.getInstance().getCurrentDbVersion());
        SatParameters reread = SatelliteTransponderConfig.getInstance().getSatForIndex(sat.getId());
        assertTrue(reread.isEdited());
        assertEquals(count - 1, reread.getPresentedTpList().size());
        assertTrue(reread.getPresentedTpList().get(0).getPol() != pol);
        assertEquals(second, reread.getPresentedTpList().get(1));
    }
}
