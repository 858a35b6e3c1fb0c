package tv.lanvalix.unicableclient.ui.dialogs;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. A retained dialog keeps showing after a configuration change instead
 * of being dismissed with its old view.
 */
public class MasterDialogFragment extends DialogFragment {
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
