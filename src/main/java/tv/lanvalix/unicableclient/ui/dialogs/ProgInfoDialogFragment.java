/*
 * Builds the programmer-update dialog from methods that subclasses can override. getMessage picks
 * the text, and addShowStateButton may add "don't show again". Later only closes, and the update
 * button calls the activity's onUpdateClicked. BtldrProgInfoDialogFragment overrides getShowState,
 * getMessage and addShowStateButton.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import tv.lanvalix.unicableclient.R;

/**
 * Offers the firmware update of the Bluetooth programmer; the user can turn the offer off.
 */
public class ProgInfoDialogFragment extends MasterDialogFragment {
    /**
     * This key lives in the default shared preferences. A value of true, or no stored value, means
     * the offer is shown.
     */
    private static final String SHOW_PREF = "prog_info_show_pref";

    public interface OnDialogInteractionListener {
        void onUpdateClicked();
    }

    public boolean getShowState(Context context) {
        // Defaults to true. The dialog never checks this itself, so callers test it before showing
        // the dialog.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHOW_PREF, true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_info).setMessage(getMessage()).setNegativeButton(R.string.later, null).setPositiveButton(R.string.warning_prog_update, (d, which) -> {
            if (getActivity() instanceof OnDialogInteractionListener) {
                ((OnDialogInteractionListener) getActivity()).onUpdateClicked();
            }
        });
        // This runs after the fixed buttons are set and before create(), so an override can still
        // add or leave out the neutral button.
        addShowStateButton(builder);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }

    protected int getMessage() {
        return R.string.warning_prog_fw_available;
    }

    protected void addShowStateButton(AlertDialog.Builder builder) {
        // Stores false with apply, so the choice lasts across restarts. The bootloader subclass
        // overrides this method with an empty one, so its dialog has no such button.
        builder.setNeutralButton(R.string.dont_show_again, (d, which) ->
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(SHOW_PREF, false).apply());
    }
}
