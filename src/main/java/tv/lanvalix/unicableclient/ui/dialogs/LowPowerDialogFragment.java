/*
 * Shows a top-placed low-supply alert whose neutral button clears a static flag. Callers read that
 * flag through getShowState before showing the dialog again.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;

/**
 * Warns that the ODU reports a low supply; the user can turn the warning off until the app
 * restarts.
 */
public class LowPowerDialogFragment extends MasterDialogFragment {
    /**
     * Static, so the flag is shared by every instance and lasts only as long as the process. A new
     * process starts with the warning enabled again.
     */
    private static boolean sShowState = true;

    public boolean getShowState() {
        // The dialog does not check this flag itself; callers must test it before showing the
        // dialog.
        return sShowState;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning_com_title).setMessage(R.string.warning_low_power).setPositiveButton(R.string.ok, null).setNeutralButton(R.string.dont_show_again, (d, which) -> sShowState = false).create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }
}
