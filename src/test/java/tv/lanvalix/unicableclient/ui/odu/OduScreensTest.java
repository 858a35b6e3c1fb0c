/*
 * Shared helpers and one test for the ODU screens, run on the simulated clock of Robolectric's
 * main looper. openOduScreen starts the main activity in demo mode and taps the ODU tile.
 * openSubmenuRow and openDiagnostic build on it one click at a time, idling after each click so
 * posted work finishes first. changeSettings and saveJpeg carry out the request-and-result and
 * long-press-menu round trips that other ODU tests use. The test checks the device details and
 * that each submenu row opens its screen.
 */
package tv.lanvalix.unicableclient.ui.odu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;


import com.github.mikephil.charting.charts.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivity;

/**
 * The ODU screen (home tile) shows the stand-in's device, and its submenu opens the three
 * screens. Its helpers drive the app for the other ODU screens' tests.
 */
@RunWith(RobolectricTestRunner.class)
public class OduScreensTest {
    /** The app started in demo mode, where the odu-lib stand-in plays the ODU, on the ODU screen. */
    public static MainActivity openOduScreen() {
        // Demo mode must be on before the activity is built, since the device details come from
        // it.
        MainScreen.demoMode();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle(0) runs only tasks already due, without moving the clock, so setup's posted work
        // completes. The tap that follows assumes the ODU tile is the third child of odu_linear.
        idle(0);
        ((LinearLayout) activity.findViewById(R.id.odu_linear)).getChildAt(2).performClick();
        idle(100);
        return activity;
    }

    public static MainActivity openSubmenuRow(int row) {
        MainActivity activity = openOduScreen();
        activity.findViewById(R.id.odu_config_enter).performClick();
        idle(100);
        activity.findViewById(row).performClick();
        idle(100);
        return activity;
    }

    /** Opens a row of the diagnostics screen and waits until the stand-in has answered. */
    public static MainActivity openDiagnostic(int row, long millis) {
        // Diagnostics sit behind submenu row tr2; the caller's millis is the time the device's
        // answer needs, such as 3000 for the long-term log.
        MainActivity activity = openSubmenuRow(R.id.odu_sub_tr2);
        activity.findViewById(row).performClick();
        idle(millis);
        return activity;
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due; 0 runs
     * only what is already due.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens a settings screen from the options menu, lets the caller edit it, applies it and hands the result back. */
    public static <A extends Activity> void changeSettings(MainActivity activity, int menuItem, Class<A> screen, int applyButton, java.util.function.Consumer<A> edit) {
        // The menu item starts the settings screen for a result; Robolectric only records the
        // intent, so the screen is built from it here.
        shadowOf(activity).clickMenuItem(menuItem);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        A settings = Robolectric.buildActivity(screen, request).setup().get();
        // The caller's edit runs on the built screen, and idle(0) lets its listeners run before
        // apply is clicked.
        edit.accept(settings);
        idle(0);
        settings.findViewById(applyButton).performClick();
        // Robolectric does not pass a result between the two activities by itself, so the settings
        // screen's result intent is handed to the caller's activity by hand.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        idle(100);
    }

    /** Saves the chart through its long-press menu and returns the pictures folder's files. */
    public static File[] saveJpeg(MainActivity activity, LineChart chart) {
        // Write permission is granted first, since the save writes to shared storage and the
        // success toast is checked.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chart.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the save item, rather than through a click
        // on a shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.cm_button_save_jpeg));
        assertEquals(activity.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());
        // Returns the public DCIM folder's files, where the JPEG is expected; listFiles gives null
        // if that folder does not exist.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void oduScreenShowsTheDeviceAndItsSubmenuOpensEachScreen() {
        MainActivity activity = openOduScreen();
        assertEquals("dCSS LNB (1.2.21.0)", text(activity, R.id.odu_device_model));
        assertEquals("5615", text(activity, R.id.odu_device_item));
        assertEquals("1.2.5.0", text(activity, R.id.odu_device_fw_ver));
        assertNotNull(((ImageView) activity.findViewById(R.id.odu_item_image)).getDrawable());

        activity.findViewById(R.id.odu_config_enter).performClick();
        idle(100);
        assertEquals("5615", text(activity, R.id.odu_device_item));
        assertEquals("1.2.5.0", text(activity, R.id.odu_device_fw_ver));
        assertNotNull(((ImageView) activity.findViewById(R.id.odu_sub_image)).getDrawable());

        activity.findViewById(R.id.odu_sub_tr2).performClick();
        idle(100);
        assertTrue(activity.findViewById(R.id.odu_diagnostic_spectrum).isEnabled());
        assertTrue(activity.findViewById(R.id.odu_diagnostic_ltl).isEnabled());
        // Back goes through the dispatcher to return from diagnostics to the submenu before the
        // next row is clicked.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(100);

        activity.findViewById(R.id.odu_sub_tr3).performClick();
        idle(100);
        // Factory reset opens as a fragment tagged FactoryReset inside the same activity.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FactoryReset"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(100);

        activity.findViewById(R.id.odu_sub_tr1).performClick();
        // Row tr1 leaves this activity and starts the user band config screen, checked by the
        // class name in the recorded intent.
        assertEquals(UserBandConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
