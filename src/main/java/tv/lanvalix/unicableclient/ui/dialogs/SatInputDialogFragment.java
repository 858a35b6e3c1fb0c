/*
 * Shows a top-placed question with two buttons whose letters depend on the flag passed to
 * newInstance. The chosen SatInputFilter goes to the host activity's onSatInputFilterSelected.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.ConfigurationProvider;

/**
 * Asks which satellite input the user bands are transposed from: A or B, or C or D when the
 * ODU's input is the second pair.
 */
public class SatInputDialogFragment extends MasterDialogFragment {
    /**
     * The bundle key that holds whether the ODU input is the second pair.
     */
    private static final String ARG_SECOND_PAIR = "second_pair";

    public interface OnFragmentInteractionListener {
        void onSatInputFilterSelected(ConfigurationProvider.SatInputFilter satInputFilter);
    }

    /**
     * The flag is kept in the fragment arguments, so it survives the fragment being recreated
     * after a configuration change.
     */
    public static SatInputDialogFragment newInstance(boolean secondPair) {
        SatInputDialogFragment fragment = new SatInputDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SECOND_PAIR, secondPair);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments, for example when the no-argument constructor is used directly, fall
        // back to the first pair, labelled A and B.
        boolean secondPair = getArguments() != null && getArguments().getBoolean(ARG_SECOND_PAIR);
        // The positive button always selects FILTER_PRIMARY and the negative button always selects
        // FILTER_SECONDARY. Only the letters change: with secondPair true the buttons read C and D
        // instead of A and B.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setMessage(R.string.sat_input_question)
                .setPositiveButton(getString(R.string.sat_input_position, secondPair ? "C" : "A"), (d, which) -> select(ConfigurationProvider.SatInputFilter.FILTER_PRIMARY))
                .setNegativeButton(getString(R.string.sat_input_position, secondPair ? "D" : "B"), (d, which) -> select(ConfigurationProvider.SatInputFilter.FILTER_SECONDARY)).create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }

    private void select(ConfigurationProvider.SatInputFilter filter) {
        // Dismissing without picking a button, or a host that does not implement the listener,
        // results in no selection being reported.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) getActivity()).onSatInputFilterSelected(filter);
        }
    }
}
