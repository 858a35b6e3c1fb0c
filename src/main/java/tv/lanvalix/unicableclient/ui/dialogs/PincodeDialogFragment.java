/*
 * Shows a masked numeric field in a dialog. A non-empty entry is parsed to a Long and passed to
 * the host's onPinCodeEntered. Every form of cancelling ends in onCancel, which calls
 * onPinCodeCanceled.
 */
package tv.lanvalix.unicableclient.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import tv.lanvalix.unicableclient.R;

/**
 * Asks for the ODU's PIN code and hands it to the host; cancelling is reported too.
 */
public class PincodeDialogFragment extends MasterDialogFragment {
    public interface OnFragmentInteractionListener {
        void onPinCodeEntered(Long code);

        void onPinCodeCanceled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText pinEdit = new EditText(getContext());
        // The field accepts digits only and masks them like a password.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Cancel calls d.cancel() instead of passing null. That way it takes the same onCancel
        // path as back or an outside tap, and the host is told through onPinCodeCanceled.
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setTitle(R.string.pin_code).setMessage(R.string.pin_code_required).setView(pinEdit).setNegativeButton(R.string.cancel, (d, which) -> d.cancel()).setPositiveButton(R.string.ok, (d, which) -> {
            // An empty field counts as a cancel rather than a code of zero, so the host gets
            // onPinCodeCanceled instead of onPinCodeEntered.
            if (pinEdit.getText().length() == 0) {
                d.cancel();
            } else if (getActivity() instanceof OnFragmentInteractionListener) {
                ((OnFragmentInteractionListener) getActivity()).onPinCodeEntered(Long.parseLong(pinEdit.getText().toString()));
            }
        }).create();
        dialog.getWindow().setGravity(Gravity.TOP);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // This runs for Cancel, for OK on an empty field, and for back or outside taps. Only an
        // activity that implements the listener is told.
        if (getActivity() instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) getActivity()).onPinCodeCanceled();
        }
    }
}
