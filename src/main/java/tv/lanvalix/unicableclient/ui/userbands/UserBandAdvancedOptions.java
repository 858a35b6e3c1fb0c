package tv.lanvalix.unicableclient.ui.userbands;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;

/**
 * Advanced options of the user band configuration: legacy mode on startup and the STB and
 * satellite A LOFs (low and high, MHz). Every change is reported to the host, which writes it into
 * the configuration; leaving the screen reports that the options are finished.
 */
public class UserBandAdvancedOptions extends Fragment {

    private static final String ARG_LEGACY_ON_STARTUP = "param_legacy_on_startup";
    private static final String ARG_LOFS = "param_lofs";

    /**
     * The LOF fields, in the order of mLofs: STB LOF low, STB LOF high, Sat A LOF low, Sat A LOF high.
     */
    private static final int[] LOF_FIELDS = {R.id.ub_adv_stb_lof_low, R.id.ub_adv_stb_lof_high,
            R.id.ub_adv_sat_a_lof_low, R.id.ub_adv_sat_a_lof_high};

    private boolean mLegacyOnStartup;
    private int[] mLofs;

    private OnFragmentInteractionListener mListener;

    public UserBandAdvancedOptions() {
        // Required empty public constructor
    }

    public static UserBandAdvancedOptions newInstance(boolean legacyOnStartup, int stbLofLow, int stbLofHigh,
                                                      int satALofLow, int satALofHigh) {
        UserBandAdvancedOptions fragment = new UserBandAdvancedOptions();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LEGACY_ON_STARTUP, legacyOnStartup);
        args.putIntArray(ARG_LOFS, new int[] {stbLofLow, stbLofHigh, satALofLow, satALofHigh});
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLegacyOnStartup = getArguments().getBoolean(ARG_LEGACY_ON_STARTUP);
        mLofs = getArguments().getIntArray(ARG_LOFS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ub_advanced_options, container, false);
        getActivity().setTitle(R.string.ub_cfg_advanced_options);

        CheckBox legacy = (CheckBox) v.findViewById(R.id.ub_adv_legacy_on_startup);
        legacy.setChecked(mLegacyOnStartup);
        legacy.setOnCheckedChangeListener((button, checked) -> {
            mLegacyOnStartup = checked;
            notifyUpdate();
        });

        for (int i = 0; i < LOF_FIELDS.length; i++) {
            final int index = i;
            EditText lofText = (EditText) v.findViewById(LOF_FIELDS[i]);
            // Filled before the watcher is added, so showing the values reports no change.
            lofText.setText(String.valueOf(mLofs[i]));
            lofText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    try {
                        // Same parse rule as the user band details: empty text gives 0, and text
                        // that fails to parse keeps the last value.
                        mLofs[index] = charSequence.length() != 0 ? Integer.parseInt(charSequence.toString()) : 0;
                        notifyUpdate();
                    } catch (NumberFormatException ignore) {}
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        return v;
    }

    private void notifyUpdate() {
        mListener.onUbConfigurationAdvancedOptionsUpdate(mLegacyOnStartup, mLofs[0], mLofs[1], mLofs[2], mLofs[3]);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onUbConfigurationAdvancedOptionsFinished();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onUbConfigurationAdvancedOptionsUpdate(boolean legacyMode, int stbLofLow, int stbLofHigh,
                                                    int satALofLow, int satALofHigh);

        void onUbConfigurationAdvancedOptionsFinished();
    }
}
