/*
 * Shows a top-placed yes/no question. Yes sends a restart command through the shared
 * DeviceCommunicationManager.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;

/**
 * After a configuration was written, asks whether the ODU restarts now to apply it.
 */
public class OduRestartDialogFragment extends MasterDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Yes calls restartOdu on the singleton manager, while No only closes the dialog and sends
        // nothing to the ODU.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.odu_restart_question).setNegativeButton(R.string.response_no, null).setPositiveButton(R.string.response_yes, (d, which) ->
                DeviceCommunicationManager.getInstance().restartOdu()).create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }
}
