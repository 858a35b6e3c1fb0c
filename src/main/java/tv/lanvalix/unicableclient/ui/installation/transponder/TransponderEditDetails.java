/*
 * Shows one transponder for editing and writes every change straight into the TransponderItem it
 * was given. newInstance packs the list position, the item and a name-editing flag into the
 * arguments, and onCreate reads them back. onCreateView then connects five single-digit pickers
 * for frequency, five for symbol rate, two radio groups and an optional name field to that item.
 * Each control's listener edits the item in place, so there is no separate save step: the Done
 * button only hands the position and the already-updated item to the host. The host must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.TpParameters;

public class TransponderEditDetails extends Fragment {
    private static final String ARG_POSITION = "param_position";
    private static final String ARG_TRANSPONDER_ITEM = "param_tp_item";
    private static final String ARG_WITH_EDITABLE_NAME = "param_with_editable_name";

    private OnFragmentInteractionListener mListener;
    private int mPosition;
    private TransponderItem mTransponderItem;
    private boolean mWithEditableName;
    /**
     * Pickers are indexed by decimal place, not by screen order: index 0 holds the units digit and
     * index 4 the ten-thousands digit. The listeners and getIntegerOfRange both depend on this
     * mapping.
     */
    private NumberPicker[] mFreqPickers = new NumberPicker[5];
    private NumberPicker[] mSrPickers = new NumberPicker[5];
    private RadioGroup mPolRg;
    private RadioGroup mDvbSysRg;
    private EditText mNameEdit;

    public TransponderEditDetails() {
        // Required empty public constructor
    }


    /**
     * Use this instead of the constructor so the values live in the arguments bundle, which the
     * framework restores when it recreates the fragment.
     */
    public static TransponderEditDetails newInstance(int position, TransponderItem item,
                                                     boolean withEditableName) {
        TransponderEditDetails fragment = new TransponderEditDetails();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_TRANSPONDER_ITEM, item);
        args.putBoolean(ARG_WITH_EDITABLE_NAME, withEditableName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView reads mTransponderItem without a null check, so the fragment must be built
        // through newInstance with a non-null item.
        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARG_POSITION);
            mTransponderItem = getArguments().getParcelable(ARG_TRANSPONDER_ITEM);
            mWithEditableName = getArguments().getBoolean(ARG_WITH_EDITABLE_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewToReturn = inflater.inflate(R.layout.fragment_transponder_edit_details, container, false);

        // Filling from tp_freq_5 down to tp_freq_1 makes each array index equal the power of ten
        // that picker controls.
        int i = 0;
        mFreqPickers[i++] = viewToReturn.findViewById(R.id.tp_freq_5);
        mFreqPickers[i++] = viewToReturn.findViewById(R.id.tp_freq_4);
        mFreqPickers[i++] = viewToReturn.findViewById(R.id.tp_freq_3);
        mFreqPickers[i++] = viewToReturn.findViewById(R.id.tp_freq_2);
        mFreqPickers[i++] = viewToReturn.findViewById(R.id.tp_freq_1);

        i = 0;
        mSrPickers[i++] = viewToReturn.findViewById(R.id.tp_sr_5);
        mSrPickers[i++] = viewToReturn.findViewById(R.id.tp_sr_4);
        mSrPickers[i++] = viewToReturn.findViewById(R.id.tp_sr_3);
        mSrPickers[i++] = viewToReturn.findViewById(R.id.tp_sr_2);
        mSrPickers[i++] = viewToReturn.findViewById(R.id.tp_sr_1);

        mPolRg = viewToReturn.findViewById(R.id.tp_pol);
        mDvbSysRg = viewToReturn.findViewById(R.id.tp_dvb_sys);

        //update the number pickers
        for (i = 0; i < mFreqPickers.length; i++) {
            // Range 0 to 9 without wrapping, because each picker is exactly one decimal digit.
            mFreqPickers[i].setMaxValue(9);
            mFreqPickers[i].setMinValue(0);
            mFreqPickers[i].setWrapSelectorWheel(false);
            final int digit = i;
            mFreqPickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Only this digit's difference is applied, so the other places stay intact,
                    // including any above the fifth that no picker shows. Example: freq 11725, and
                    // the hundreds picker (digit 2) moves from 7 to 8, giving 11725 - 700 + 800 =
                    // 11825.
                    mTransponderItem.setFreq((int) (mTransponderItem.getFreq() -
                            oldVal * Math.pow(10, digit) + newVal * Math.pow(10, digit)));
                }
            });
            // Shows the item's current digit for this place: getIntegerOfRange(11725, 2) gives 7.
            mFreqPickers[i].setValue(getIntegerOfRange(mTransponderItem.getFreq(), i));
        }

        for (i = 0; i < mSrPickers.length; i++) {
            mSrPickers[i].setMaxValue(9);
            mSrPickers[i].setMinValue(0);
            mSrPickers[i].setWrapSelectorWheel(false);
            final int digit = i;
            mSrPickers[i].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Same delta rule as the frequency pickers. Example: symbol rate 27500, and
                    // the thousands picker moves from 7 to 2, giving 27500 - 7000 + 2000 = 22500.
                    mTransponderItem.setSymbolRate((int) (mTransponderItem.getSymbolRate() -
                            oldVal * Math.pow(10, digit) + newVal * Math.pow(10, digit)));
                }
            });
            mSrPickers[i].setValue(getIntegerOfRange(mTransponderItem.getSymbolRate(), i));
        }

        //pol
        mPolRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Polarization is stored as 0 for horizontal and 1 for vertical. Any other id
                // leaves the item unchanged.
                switch (checkedId) {
                    case R.id.pol_h:
                        mTransponderItem.setPolarization(0);
                        break;
                    case R.id.pol_v:
                        mTransponderItem.setPolarization(1);
                        break;
                    default:
                        // Unknown option selected
                        break;
                }
            }
        });
        // Any stored value other than 1 is shown as horizontal.
        mPolRg.check(mTransponderItem.getPolarization() == 1 ? R.id.pol_v : R.id.pol_h);

        //system
        mDvbSysRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.sys_dvbs:
                        mTransponderItem.setSystem(TpParameters.DvbSystem.DVB_S.getValue());
                        break;
                    case R.id.sys_dvbs2:
                        mTransponderItem.setSystem(TpParameters.DvbSystem.DVB_S2.getValue());
                        break;
                    default:
                        // Unknown option selected
                        break;
                }
            }
        });
        // Any system value other than DVB-S is shown as DVB-S2.
        mDvbSysRg.check(mTransponderItem.getSystem() == TpParameters.DvbSystem.DVB_S.getValue() ? R.id.sys_dvbs : R.id.sys_dvbs2);

        //name
        mNameEdit = viewToReturn.findViewById(R.id.tp_name);
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the text on every edit, so the item's name follows the field.
                mTransponderItem.setName(s.toString());
            }
        });

        // The name row is shown only on request. A null name leaves the field empty instead of
        // being set.
        if (mWithEditableName) {
            ((TableRow) viewToReturn.findViewById(R.id.tp_name_row)).setVisibility(View.VISIBLE);
            if (mTransponderItem.getName() != null) {
                mNameEdit.setText(mTransponderItem.getName());
            }
        }

        Button btn = viewToReturn.findViewById(R.id.tp_done);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the item the listeners have already updated. Nothing else is committed
                // here.
                mListener.onDone(mPosition, mTransponderItem);
            }
        });

        return viewToReturn;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the host activity can serve as the listener; attaching to any other context fails
        // at once.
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
        // Drops the reference so the detached fragment no longer points at the activity.
        mListener = null;
    }

    // Returns the decimal digit of number at the given position (0 = units)
    private int getIntegerOfRange(int number, int digit) {
        if (digit < 0) {
            return 0;
        }
        // Takes the number modulo 10^(digit+1), then divides by 10^digit. Example: 11725 with
        // digit 2 gives 11725 % 1000 = 725, then 725 / 100 = 7. Zero or negative numbers show as
        // all zeros.
        if (number > 0) {
            return number % ((int) Math.pow(10, digit + 1)) / ((int) (Math.pow(10, digit)));
        } else {
            return 0;
        }
    }

    /**
     * Implemented by the host activity to receive the finished item together with its list
     * position.
     */
    public interface OnFragmentInteractionListener {
        void onDone(int position, TransponderItem item);
    }
}
