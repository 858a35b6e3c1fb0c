/*
 * Shows a top-placed alert saying location is off. Settings opens the system's location settings,
 * and Cancel tells the host activity through onGpsRejected.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;

/**
 * Warns that location is off, which Bluetooth scanning needs, and offers its settings. Refusing
 * is reported to the host.
 */
public class GpsLocationDialogFragment extends MasterDialogFragment {
    public interface OnFragmentInteractionListener {
        void onGpsRejected();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Settings only launches the system screen and reports nothing, so the host can learn the
        // outcome only by checking location again itself.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning_com_title).setMessage(R.string.warning_location_off).setPositiveButton(R.string.settings_title, (d, which) ->
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))).setNegativeButton(R.string.cancel, (d, which) -> {
                    // Only the Cancel button reaches onGpsRejected, because this class does not
                    // override onCancel. Dismissing with back or an outside tap therefore calls
                    // nothing.
                    if (getActivity() instanceof OnFragmentInteractionListener) {
                        ((OnFragmentInteractionListener) getActivity()).onGpsRejected();
                    }
                }).create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }
}
