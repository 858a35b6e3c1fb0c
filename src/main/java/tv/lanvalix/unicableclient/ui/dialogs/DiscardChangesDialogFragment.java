/*
 * Shows a yes/no question at the top of the window. On yes, the boolean passed to newInstance is
 * read back from the arguments and handed to the host activity's listener.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;

/**
 * Asks whether unsaved changes are dropped; on yes the host gets back the flag it was created
 * with, which tells it how to leave.
 */
public class DiscardChangesDialogFragment extends MasterDialogFragment {
    /**
     * The bundle key under which newInstance stores the flag.
     */
    private static final String ARG_DISCARD = "discard";

    public interface OnFragmentInteractionListener {
        void onDiscardChanges(boolean discard);
    }

    /**
     * The flag is kept in the fragment arguments rather than a field, so it survives the fragment
     * being recreated after a configuration change.
     */
    public static DiscardChangesDialogFragment newInstance(boolean discard) {
        DiscardChangesDialogFragment fragment = new DiscardChangesDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_DISCARD, discard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setMessage(R.string.discard_changes).setNegativeButton(R.string.response_no, null).setPositiveButton(R.string.response_yes, (d, which) -> {
            // A host that does not implement the listener receives no call. No, back, and outside
            // taps send nothing at all, so the host only acts on a confirmed discard.
            if (getActivity() instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener) getActivity()).onDiscardChanges(getArguments().getBoolean(ARG_DISCARD));
            }
        }).create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }
}
