/*
 * Drives the LNB configuration screen in demo mode from a seeded list of stored user band
 * frequencies to a saved dCSS dynamic setup, and checks that it persists. The test picks the LNB
 * type in the spinner, then loads the user band configuration from the ODU through the options
 * menu and a confirmation dialog, and then saves. The looper is idled after each UI step so that
 * posted work settles before the next check. A settings restart at the end shows that the chosen
 * type and the ODU's frequency are what a new start reads.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.Waits;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LnbSettingsTest {
    /** The LNB type chosen and the user band read from the ODU are saved and read on the next start. */
    @Test
    public void lnbSettingsWithUbConfigFromOduSurviveRestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainScreen.demoMode();
        // user band frequencies kept from before, which the ODU's replace
        new SettingsDb(app).set(SettingsDb.DEFAULT_USER_BAND_FREQS, Collections.nCopies(32, 1000));
        MainActivity activity = MainScreen.open(1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.installation_lnb_config).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Spinner types = activity.findViewById(R.id.settings_lnb_type);
        // The position is looked up by label in the same string array that fills the spinner, so
        // the test does not depend on the array's order.
        types.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.lnb_types_array)).indexOf("dCSS dynamic"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        EditText freq = activity.findViewById(R.id.settings_freq);
        assertEquals("1000", freq.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.lnb_get_ub_cfg);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ODU load reports its outcome as a toast, so the test polls for the toast rather than
        // idling for a fixed time.
        Waits.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.odu_load_success_message), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The field now reads 1210 instead of the seeded 1000, which shows that the ODU's
        // configuration replaced the stored frequencies.
        assertEquals("1210", freq.getText().toString());
        activity.findViewById(R.id.settings_save).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The checks below read the InstallationSettings singleton again after the restart, not
        // the screen, so they only pass if the save reached storage.
        FreshSettings.restart(app);
        assertEquals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC, InstallationSettings.getInstance().getLnbType());
        assertEquals(1210, InstallationSettings.getInstance().getUbFreq());
    }
}
