package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.installation.view.BootstrapSelectionGroup;

/**
 * Transponder Signal Measuring Options Fragment
 */
public class TransponderSignalOptions extends Fragment {

    private static final String ARG_BUZZER_SRC = "param_buzzer_src";
    private static final String ARG_BUZZER_TYPE = "param_buzzer_type";
    private static final String ARG_SMOOTHING_FACTOR = "param_smoothing_factor";
    private static final String ARG_STRENGTH_UNIT = "param_strength_unit";
    private static final String ARG_QUALITY_SRC = "param_quality_src";

    /**
     * The smoothing factor is kept within 1..25. The SeekBar progress is the factor minus
     * SMOOTHING_VAL_MIN, so progress 0..24 covers 1..25 when the bar's max is 24.
     */
    private static final int SMOOTHING_VAL_MAX = 25;
    private static final int SMOOTHING_VAL_MIN = 1;

    private OnFragmentInteractionListener mListener;

    public TransponderSignalOptions() {
        // Required empty public constructor
    }

    /**
     * The integer codes used here are the same ones the callbacks below send to the listener.
     */
    public static TransponderSignalOptions newInstance(int buzzerSource, int buzzerType, int smoothingFactor,
                                                       int strengthUnit, int qualitySource) {

        TransponderSignalOptions fragment = new TransponderSignalOptions();
        Bundle args = new Bundle();
        args.putInt(ARG_BUZZER_SRC, buzzerSource);
        args.putInt(ARG_BUZZER_TYPE, buzzerType);
        args.putInt(ARG_SMOOTHING_FACTOR, smoothingFactor);
        args.putInt(ARG_STRENGTH_UNIT, strengthUnit);
        args.putInt(ARG_QUALITY_SRC, qualitySource);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the activity title while this fragment's view exists.
        getActivity().setTitle(R.string.signal_options);

        final View rootView = inflater.inflate(R.layout.fragment_transponder_signal_options, container, false);

        final BootstrapSelectionGroup buzzerSource = (BootstrapSelectionGroup)rootView.findViewById(R.id.options_buzzer_source);

        ((SeekBar)rootView.findViewById(R.id.options_signal_smoothing)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts the 0-based progress back to a factor, e.g. progress 4 gives 5. The
                // clamps cover a bar max that reaches past 24.
                int newVal = progress + SMOOTHING_VAL_MIN;
                if (newVal < SMOOTHING_VAL_MIN)
                    newVal = SMOOTHING_VAL_MIN;
                if (newVal > SMOOTHING_VAL_MAX)
                    newVal = SMOOTHING_VAL_MAX;

                ((TextView)rootView.findViewById(R.id.options_signal_smooth_text)).setText(String.valueOf(newVal));
                // Also runs when progress is set from code, since fromUser is ignored. Setting the
                // initial progress below will therefore report the factor to the listener.
                mListener.onSmoothingFactorChanged(newVal);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final BootstrapSelectionGroup buzzerType = (BootstrapSelectionGroup)rootView.findViewById(R.id.options_buzzer_type);
        final BootstrapSelectionGroup strengthUnit = (BootstrapSelectionGroup)rootView.findViewById(R.id.options_strength_unit);
        final BootstrapSelectionGroup qualitySource = (BootstrapSelectionGroup)rootView.findViewById(R.id.options_quality_source);

        // Initial selections come only from the arguments on first creation. After recreation the
        // views keep their own restored state. Codes without a mapping leave the group unchanged.
        if (savedInstanceState == null && getArguments() != null) {
            int buzzerSrc = getArguments().getInt(ARG_BUZZER_SRC);
            if (buzzerSrc == 0)
                buzzerSource.setItemChecked(R.id.options_buzzer_strength);
            else if (buzzerSrc == 1)
                buzzerSource.setItemChecked(R.id.options_buzzer_mer);

            int buzzerTp = getArguments().getInt(ARG_BUZZER_TYPE);
            if (buzzerTp == 0)
                buzzerType.setItemChecked(R.id.options_buzzer_frequency);
            else if (buzzerTp == 1)
                buzzerType.setItemChecked(R.id.options_buzzer_interval);

            int smoothingFactor = getArguments().getInt(ARG_SMOOTHING_FACTOR);
            // Missing arguments give 0, which is clamped up to the minimum of 1.
            if (smoothingFactor < SMOOTHING_VAL_MIN)
                smoothingFactor = SMOOTHING_VAL_MIN;
            if (smoothingFactor > SMOOTHING_VAL_MAX)
                smoothingFactor = SMOOTHING_VAL_MAX;

            ((SeekBar)rootView.findViewById(R.id.options_signal_smoothing)).setProgress(smoothingFactor - SMOOTHING_VAL_MIN);
            ((TextView)rootView.findViewById(R.id.options_signal_smooth_text)).setText(String.valueOf(smoothingFactor));

            int strUnit = getArguments().getInt(ARG_STRENGTH_UNIT);
            if (strUnit == 0)
                strengthUnit.setItemChecked(R.id.options_strength_dbuv);
            else if (strUnit == 1)
                strengthUnit.setItemChecked(R.id.options_strength_dbm);

            int qType = getArguments().getInt(ARG_QUALITY_SRC);
            if (qType == 0)
                qualitySource.setItemChecked(R.id.options_quality_mer);
            else if (qType == 1)
                qualitySource.setItemChecked(R.id.options_quality_snr);
            else if (qType == 2)
                qualitySource.setItemChecked(R.id.options_quality_lkm);
        }

        // These ids are turned back into the same codes that the arguments use. Ids without a
        // mapping are ignored.
        buzzerSource.setCallback(new BootstrapSelectionGroup.IGroupButtonCallback() {
            @Override
            public void onGroupButtonSelected(int id) {
                switch (id) {
                    case R.id.options_buzzer_strength:
                        mListener.onBuzzerSourceChanged(0);
                        break;
                    case R.id.options_buzzer_mer:
                        mListener.onBuzzerSourceChanged(1);
                        break;
                    default:
                        break;
                }
            }
        });

        buzzerType.setCallback(new BootstrapSelectionGroup.IGroupButtonCallback() {
            @Override
            public void onGroupButtonSelected(int id) {
                switch (id) {
                    case R.id.options_buzzer_frequency:
                        mListener.onBuzzerTypeChanged(0);
                        break;
                    case R.id.options_buzzer_interval:
                        mListener.onBuzzerTypeChanged(1);
                        break;
                    default:
                        break;
                }
            }
        });

        strengthUnit.setCallback(new BootstrapSelectionGroup.IGroupButtonCallback() {
            @Override
            public void onGroupButtonSelected(int id) {
                switch (id) {
                    case R.id.options_strength_dbuv:
                        mListener.onStrengthUnitChanged(0);
                        break;
                    case R.id.options_strength_dbm:
                        mListener.onStrengthUnitChanged(1);
                        break;
                    default:
                        break;
                }
            }
        });

        // Quality source codes are 0 for MER, 1 for SNR and 2 for LKM. The signal page's labels
        // use the same codes.
        qualitySource.setCallback(new BootstrapSelectionGroup.IGroupButtonCallback() {
            @Override
            public void onGroupButtonSelected(int id) {
                switch (id) {
                    case R.id.options_quality_mer:
                        mListener.onQualitySourceChanged(0);
                        break;
                    case R.id.options_quality_snr:
                        mListener.onQualitySourceChanged(1);
                        break;
                    case R.id.options_quality_lkm:
                        mListener.onQualitySourceChanged(2);
                        break;
                    default:
                        break;
                }
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener. Otherwise attaching fails at once
        // instead of failing later when the listener is used.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not kept; callbacks after this point would find a
        // null listener.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    public interface OnFragmentInteractionListener {

        void onTestStart();
        void onTestStop();
        void onTestBarChanged(int pos);

        void onSmoothingFactorChanged(int factor);
        void onBuzzerSourceChanged(int srcId);
        void onBuzzerTypeChanged(int typeId);
        void onStrengthUnitChanged(int unitId);
        void onQualitySourceChanged(int sourceId);
    }
}
