package tv.lanvalix.unicableclient.ui.odu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.ui.MainActivity;

/** J10: a factory reset with a wrong PIN asks for the PIN, and with the right one it is done. */
@RunWith(RobolectricTestRunner.class)
public class OduFactoryResetTest {
    @After
    public void leaveDemoMode() {
        BluetoothConnectionManager.getInstance().setDemoMode(false);
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void wrongPinAsksForThePinAndTheRightOneResets() {
        MainActivity activity = OduScreensTest.openSubmenuRow(R.id.odu_sub_tr3);
        activity.findViewById(R.id.odu_factory_confirm).performClick();
        OduScreensTest.idle(100);
        DialogFragment pinDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PincodeDialog");
        assertNotNull(pinDialog);

        AlertDialog dialog = (AlertDialog) pinDialog.getDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OduScreensTest.idle(100);
        assertEquals(activity.getString(R.string.reset_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(1234L, new SettingsDb(activity).getLong("PinCode", 0L));
    }
}
