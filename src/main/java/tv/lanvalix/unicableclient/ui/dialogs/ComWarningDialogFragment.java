/*
 * Shows a top-placed alert saying no ODU is connected. Its neutral button stores a preference that
 * getShowState reads, so that callers can skip the warning later.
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
 * Warns that no ODU is connected; the user can turn the warning off.
 */
public class ComWarningDialogFragment extends MasterDialogFragment {
    /**
     * This key lives in the default shared preferences. A value of true, or no stored value, means
     * the warning is shown.
     */
    private static final String SHOW_PREF = "com_warning_show_pref";

    public boolean getShowState(Context context) {
        // Defaults to true, so the warning shows until the user picks "don't show again". The
        // dialog never checks this itself; callers must test it before showing the dialog.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHOW_PREF, true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK only closes the dialog. The neutral button stores false with apply, so the choice
        // lasts across app restarts.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setIconAttribute(android.R.attr.alertDialogIcon).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.warning_com_title).setMessage(R.string.warning_not_connected).setPositiveButton(R.string.ok, null).setNeutralButton(R.string.dont_show_again, (d, which) ->
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(SHOW_PREF, false).apply()).create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }
}
