package tv.lanvalix.unicableclient.ui;

import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tv.lanvalix.unicableclient.R;

/** The main screen as the user starts it and picks its drawer entries, for the tests of the screens behind them. */
public final class MainScreen {
    private MainScreen() {
    }

    /** Demo mode as Settings stores it: the app started next lets the odu-lib stand-in play the ODU. */
    public static void demoMode() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("demo_mode_pref", true).commit();
    }

    /** Starts the main screen and picks the drawer entry at the position (in the order of MainActivity.selectItem). */
    public static MainActivity open(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, position);
        return main;
    }

    public static void select(MainActivity main, int position) {
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer, position, position);
    }
}
