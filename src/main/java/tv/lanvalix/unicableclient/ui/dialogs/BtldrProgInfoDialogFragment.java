package tv.lanvalix.unicableclient.ui.dialogs;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;

/**
 * The programmer runs its bootloader only, so it has no firmware: the update is always offered.
 */
public class BtldrProgInfoDialogFragment extends ProgInfoDialogFragment {
    @Override
    public boolean getShowState(Context context) {
        return true;
    }

    @Override
    protected int getMessage() {
        return R.string.warning_prog_bootloader;
    }

    @Override
    protected void addShowStateButton(AlertDialog.Builder builder) {
    }
}
