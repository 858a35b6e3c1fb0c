/*
 * Fragment that edits one user band, taking its parameters from the arguments bundle in onCreate
 * and building one of two layouts in onCreateView depending on the dynamic flag. Every widget
 * listener writes straight into the shared mUb object, so that instance always holds the edited
 * state. Only the user band number picker and the protocol spinner also report the change to the
 * host activity through onUbConfigurationUpdate, passing back the same mUb with the stored
 * position and output index. The text fields, polarization group and satellite input picker only
 * change mUb and send nothing. onAttach must have found a listener before any of those callbacks
 * fire.
 */
package tv.lanvalix.unicableclient.ui.userbands;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.ui.installation.view.CustomNumberPicker;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link UserBandDetailConfig.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link UserBandDetailConfig#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserBandDetailConfig extends Fragment {

    private static final String TAG = "UserBandDetailConfig";

    /**
     * Bundle keys: newInstance writes each one and onCreate reads it back into the field of the
     * same meaning below.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_DYNAMIC = "dynamic";
    private static final String ARG_USER_BAND = "param_ub";
    private static final String ARG_SAT_INPUT = "param_sat_input";
    private static final String ARG_MIN_UB_NUM = "param_min_ub_num";
    private static final String ARG_MAX_UB_NUM = "param_max_ub_num";
    private static final String ARG_OUTPUT_NUM = "param_output_num";
    private static final String ARG_UC1_ALLOWED = "param_uc1_allowed";
    /**
     * Not used for any logic here; it is only handed back to the listener so the host can find
     * this band in its list.
     */
    private int mPosition;
    private boolean mDynamic;
    /**
     * The single object edited by every widget; the listener receives this same instance, not a
     * copy.
     */
    private UserBand mUb;
    /**
     * The values 16 and 32 restrict the satellite input picker to two positions, and any other
     * value offers all four.
     */
    private int mSatInput;
    /**
     * Lower and upper bounds of the user band number picker in the dynamic layout.
     */
    private int mMinUbNum;
    private int mMaxUbNum;
    private int mOutputNum;
    private boolean mUc1Allowed;

    private CustomNumberPicker mUbPicker;
    private Spinner mModeSpinner;

    private EditText mTpFreqText;
    private RadioGroup mTpPolRg;
    private NumberPicker mSatInputPicker;

    private EditText mFreqText;
    private EditText mBwText;

    /**
     * Mode string most recently applied by the spinner; a selection equal to it is ignored, which
     * also filters the selection made programmatically at startup.
     */
    private String mLastModeStr;

    private OnFragmentInteractionListener mListener;

    public UserBandDetailConfig() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param dynamic   true is user band is Unicable 2, false otherwise.
     * @param userBand  user band to configure.
     * @param satInput  satellite input selected for this user band.
     * @param minUbNum  min user band number selectable.
     * @param maxUbNum  max user band number selectable.
     * @param outputNum index of the selected output.
     * @param uc1Allowed true is uc1 is allow, false otherwise.
     * @return A new instance of fragment UserBandDetailConfig.
     */
    public static UserBandDetailConfig newInstance(int position, boolean dynamic, UserBand userBand, int satInput,
                                                   int minUbNum, int maxUbNum, int outputNum, boolean uc1Allowed) {
        // Storing everything in the arguments bundle keeps the values when the framework recreates
        // the fragment through the empty constructor.
        UserBandDetailConfig fragment = new UserBandDetailConfig();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_DYNAMIC, dynamic);
        args.putParcelable(ARG_USER_BAND, userBand);
        args.putInt(ARG_SAT_INPUT, satInput);
        args.putInt(ARG_MIN_UB_NUM, minUbNum);
        args.putInt(ARG_MAX_UB_NUM, maxUbNum);
        args.putInt(ARG_OUTPUT_NUM, outputNum);
        args.putBoolean(ARG_UC1_ALLOWED, uc1Allowed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built with newInstance, because without arguments mUb stays null
        // and onCreateView fails at its first use.
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
            mDynamic = getArguments().getBoolean(ARG_DYNAMIC);
            mUb = (UserBand) getArguments().getParcelable(ARG_USER_BAND);
            mSatInput = getArguments().getInt(ARG_SAT_INPUT);
            mMinUbNum = getArguments().getInt(ARG_MIN_UB_NUM);
            mMaxUbNum = getArguments().getInt(ARG_MAX_UB_NUM);
            mOutputNum = getArguments().getInt(ARG_OUTPUT_NUM);
            mUc1Allowed = getArguments().getBoolean(ARG_UC1_ALLOWED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v;
        // Dynamic bands get a user band number picker and an optional protocol spinner, while
        // static bands get transponder frequency, polarization and satellite input controls.
        if (mDynamic) {
            v = inflater.inflate(R.layout.fragment_ub_dynamic_detail_config, container, false);

            mUbPicker = (CustomNumberPicker) v.findViewById(R.id.ub_uc2_num);
            mUbPicker.setMinValue(mMinUbNum);
            mUbPicker.setMaxValue(mMaxUbNum);
            mUbPicker.setWrapSelectorWheel(false);
            // The listener is registered before setValue below, but NumberPicker.setValue does not
            // notify it, so showing the initial number sends no update.
            mUbPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                    mUb.setUbNumUc2(newValue);
                    mListener.onUbConfigurationUpdate(mUb, mPosition, mOutputNum);
                }
            });
            mUbPicker.setValue(mUb.getUbNumUc2());
            // Matches the spinner logic: UC1 disables the picker, and UC2 or UC1UC2 enable it.
            mUbPicker.setEnabled(!mUb.getMode().equals(UserBand.Mode.UC1));

            mModeSpinner = (Spinner) v.findViewById(R.id.ub_detail_spinner);

            TableRow protocol = (TableRow) v.findViewById(R.id.ub_detail_protocol);

            // When UC1 is not allowed, the protocol row is hidden, the mode is never changed here,
            // and the picker keeps the enabled state set just above.
            if (mUc1Allowed) {
                // Create an ArrayAdapter using the string array and a default spinner layout
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                        R.array.protocol_array, R.layout.simple_sat_list_item_dark);
                // Specify the layout to use when the list of choices appears
                adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_dark);

                // Read from the same resource as the adapter, so the spinner items compare equal
                // to these strings. Index 0 maps to UC1, 1 to UC2 and 2 to UC1UC2.
                final String[] modes = getResources().getStringArray(R.array.protocol_array);

                // Apply the adapter to the spinner
                mModeSpinner.setAdapter(adapter);
                // Intercept when an item is selected
                mModeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        String mode = (String) adapterView.getItemAtPosition(i);
                        // Reselecting the current mode, including the startup selection prepared
                        // below, neither changes mUb nor notifies the listener.
                        if (mode.equals(mLastModeStr)) return;
                        // Starts as true, so any string other than modes[0] enables the picker; a
                        // string matching none of the three leaves the mode unchanged but still
                        // notifies.
                        boolean uc2 = true;
                        if (mode.equals(modes[0])) {
                            mUb.setMode(UserBand.Mode.UC1);
                            uc2 = false;
                        } else if (mode.equals(modes[1])) {
                            mUb.setMode(UserBand.Mode.UC2);
                        } else if (mode.equals(modes[2])) {
                            mUb.setMode(UserBand.Mode.UC1UC2);
                        }
                        mUbPicker.setEnabled(uc2);

                        mLastModeStr = mode;
                        mListener.onUbConfigurationUpdate(mUb, mPosition, mOutputNum);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // Update User Band mode (mode values start at 1, spinner positions at 0)
                int modePos = mUb.getMode().getValue() - 1;
                // Example: a mode value of 3 gives modePos 2, which selects modes[2]. A value
                // outside 1 to 3 leaves the spinner as it is and mLastModeStr null, so whatever
                // item the spinner reports next is applied.
                if (modePos >= 0 && modePos < modes.length) {
                    // Set before setSelection so the callback that selection triggers is
                    // recognised as no change.
                    mLastModeStr = modes[modePos];
                    mModeSpinner.setSelection(modePos);
                }
            } else {
                protocol.setVisibility(View.GONE);
            }

        } else {
            v = inflater.inflate(R.layout.fragment_ub_static_detail_config, container, false);

            mTpFreqText = (EditText) v.findViewById(R.id.ub_detail_tp_freq);
            mTpFreqText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    try {
                        // Empty text stores 0. Text that does not parse as an int, such as "12a"
                        // or a number too large for an int, throws and is ignored, so the previous
                        // frequency is kept.
                        mUb.getStaticTp().setFreq(charSequence.length() != 0 ? Integer.parseInt(charSequence.toString()) : 0);
                    } catch (NumberFormatException ignore) {}
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // Runs after the watcher is attached, so it fires onTextChanged and writes the same
            // value back into the transponder.
            mTpFreqText.setText(String.valueOf(mUb.getStaticTp().getFreq()));

            mTpPolRg = (RadioGroup) v.findViewById(R.id.ub_detail_tp_pol);
            mTpPolRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    // Any other id, such as -1 when nothing is checked, leaves the polarization
                    // unchanged.
                    switch (id) {
                        case R.id.ub_detail_pol_h:
                            mUb.getStaticTp().setPol(StaticTp.Transponder.Polarization.HORIZONTAL);
                            break;
                        case R.id.ub_detail_pol_v:
                            mUb.getStaticTp().setPol(StaticTp.Transponder.Polarization.VERTICAL);
                            break;
                    }
                }
            });
            // Any polarization other than HORIZONTAL is shown as vertical.
            mTpPolRg.check(mUb.getStaticTp().getPol() == StaticTp.Transponder.Polarization.HORIZONTAL ?
                    R.id.ub_detail_pol_h : R.id.ub_detail_pol_v);

            mSatInputPicker = (NumberPicker) v.findViewById(R.id.ub_detail_sat_input);
            String[] displayedValue;
            int index;
            // Picker indices are relative to the offered range. Example: with 16, a position value
            // of 3 falls outside 0..1 and shows index 0. With 32, a value of 3 shows index 1 and a
            // value of 1 shows index 0.
            if (mSatInput == 16) {
                displayedValue = new String[] {"A", "B"};
                index = mUb.getStaticTp().getPos().getValue() < 2 ? mUb.getStaticTp().getPos().getValue() : 0;
            } else if (mSatInput == 32) {
                displayedValue = new String[] {"C", "D"};
                index = mUb.getStaticTp().getPos().getValue() > 1 ? mUb.getStaticTp().getPos().getValue() - 2 : 0;
            } else {
                displayedValue = new String[] {"A", "B", "C", "D"};
                index = mUb.getStaticTp().getPos().getValue();
            }
            mSatInputPicker.setDisplayedValues(displayedValue);
            mSatInputPicker.setWrapSelectorWheel(false);
            mSatInputPicker.setMinValue(0);
            mSatInputPicker.setMaxValue(displayedValue.length - 1);
            // setValue does not fire the change listener, so showing the initial index does not
            // rewrite the stored position.
            mSatInputPicker.setValue(index);
            // Maps the picker index back to an absolute position using the same mSatInput split:
            // index 0 is A or C and index 1 is B or D in the two-value cases.
            mSatInputPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
                if (mSatInput == 16) {
                    mUb.getStaticTp().setPos(newVal == 0 ? StaticTp.Transponder.Position.A : StaticTp.Transponder.Position.B);
                } else if (mSatInput == 32) {
                    mUb.getStaticTp().setPos(newVal == 0 ? StaticTp.Transponder.Position.C : StaticTp.Transponder.Position.D);
                } else {
                    switch (newVal) {
                        case 0:
                            mUb.getStaticTp().setPos(StaticTp.Transponder.Position.A);
                            break;
                        case 1:
                            mUb.getStaticTp().setPos(StaticTp.Transponder.Position.B);
                            break;
                        case 2:
                            mUb.getStaticTp().setPos(StaticTp.Transponder.Position.C);
                            break;
                        case 3:
                            mUb.getStaticTp().setPos(StaticTp.Transponder.Position.D);
                            break;
                    }
                }
            });
        }

        // A disabled band with bandwidth 1 is changed to 36 before the bandwidth field is filled,
        // so the field shows 36 and mUb keeps it.
        if (!mUb.isEnabled() && mUb.getBandwidth() == 1) {
            mUb.setBandwidth(36);
        }
        // Example: a channel number of 3 appends " (3)" to the configured title text.
        getActivity().setTitle(getString(R.string.ub_cfg_name) + String.format(Locale.getDefault(), " (%d)", mUb.getChNum()));

        mFreqText = (EditText) v.findViewById(R.id.ub_detail_freq);
        mFreqText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // Same parsing as the transponder field: empty text gives 0, and unparsable
                    // text keeps the last valid frequency.
                    mUb.setFreq(charSequence.length() != 0 ? Integer.parseInt(charSequence.toString()) : 0);
                } catch (NumberFormatException ignore) {}
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Fires the watcher once with the current value, which leaves mUb unchanged.
        mFreqText.setText(String.valueOf(mUb.getFreq()));

        mBwText = (EditText) v.findViewById(R.id.ub_detail_bw);
        mBwText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // Empty text stores a bandwidth of 0, and unparsable input is ignored.
                    mUb.setBandwidth(charSequence.length() != 0 ? Integer.parseInt(charSequence.toString()) : 0);
                } catch (NumberFormatException ignore) {}
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Shows the bandwidth after the adjustment above, so a disabled band reads 36 rather than
        // 1.
        mBwText.setText(String.valueOf(mUb.getBandwidth()));

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement the interface fails immediately with a
        // RuntimeException, so later callbacks can rely on mListener being set.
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
        // Cleared so the fragment holds no reference to the activity once detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Configuration update listener to notify that the configuration of a user band has changed.
         *
         * @param ub updated User Band.
         * @param position user band position in the list.
         * @param outputNum index of the related output.
         */
        void onUbConfigurationUpdate(UserBand ub, int position, int outputNum);
    }
}
