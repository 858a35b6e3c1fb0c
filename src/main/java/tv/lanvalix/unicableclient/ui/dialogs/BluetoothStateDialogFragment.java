/*
 * Builds a styled alert dialog placed at the top of the window. Cancel only closes it, and "turn
 * on" starts the system request to enable Bluetooth.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;

/**
 * Warns that Bluetooth is off and offers to turn it on.
 */
public class BluetoothStateDialogFragment extends MasterDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The enable request is started without asking for a result, so whether the user agreed is
        // not reported back to this fragment.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning_com_title).setMessage(R.string.warning_bt_off).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.turn_on, (d, which) ->
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))).create();
        // Top gravity moves the dialog from the centre of the screen to its top edge.
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }
}
