/*
 * Opens the factory reset row of the ODU submenu through the shared ODU helpers and confirms the
 * reset. It then answers the PIN dialog that follows with 1234 and checks the completion toast and
 * the stored PIN.
 */
package tv.lanvalix.unicableclient.ui.odu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest.findEditText;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.ui.MainActivity;

/** A factory reset with a wrong PIN asks for the PIN, and with the right one it is done. */
@RunWith(RobolectricTestRunner.class)
public class OduFactoryResetTest {

    @Test
    public void wrongPinAsksForThePinAndTheRightOneResets() {
        MainActivity activity = OduScreensTest.openSubmenuRow(R.id.odu_sub_tr3);
        activity.findViewById(R.id.odu_factory_confirm).performClick();
        // 100 ms of looper time let the refused reset bring up the PincodeDialog fragment, which
        // is then found by its tag.
        OduScreensTest.idle(100);
        DialogFragment pinDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PincodeDialog");
        assertNotNull(pinDialog);

        AlertDialog dialog = (AlertDialog) pinDialog.getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("1234");
        // The positive button submits 1234, and the looper time that follows lets the repeated
        // reset complete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OduScreensTest.idle(100);
        assertEquals(activity.getString(R.string.reset_completed), ShadowToast.getTextOfLatestToast());
        // The accepted PIN is saved under PinCode; the default of 0 fails the check if nothing was
        // written.
        assertEquals(1234L, new SettingsDb(activity).getLong("PinCode", 0L));
    }
}
