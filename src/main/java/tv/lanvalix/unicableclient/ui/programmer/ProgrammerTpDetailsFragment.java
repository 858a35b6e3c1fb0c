/*
 * Lets the user pick a satellite and one of its transponders, then hands that choice and the LNB
 * settings back to the host activity for one numbered position. onCreate builds LnbSettings from
 * the argument configuration and fills mTransponderList from the presented transponder list of the
 * satellite held in the InstallationSettings singleton. Choosing another satellite in the spinner
 * writes it back to that singleton and refills the same list from its full transponder list. A tap
 * on a row copies that transponder into mTpParams, and the select button and the LNB row forward
 * the current state to the host listener.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.adapter.TransponderListAdapter;

public class ProgrammerTpDetailsFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_POSITION = "param_position";
    private static final String ARG_TP_PARAMS = "param_tp_params";
    private static final String ARG_LNB_CONFIG = "param_lnb_config";

    private OnFragmentInteractionListener mListener;

    /**
     * Identifies the entry being edited and is passed back unchanged in every listener call.
     */
    private int mPosition;
    private LnbSettings mLnbSettings;
    /**
     * Stays null until a transponder row is tapped.
     */
    private TpParameters mTpParams;

    private Spinner mSatelliteSpinner;
    private ListView mTransponderListView;
    private TextView mSettingsSummary;
    private Button mTpSelectBtn;

    /**
     * Backing list shared with mTransponderAdapter; it is changed in place and then
     * notifyDataSetChanged is called, so the adapter always shows this same list object.
     */
    private ArrayList<TpParameters> mTransponderList = new ArrayList<>();

    private ArrayAdapter<SatParameters> mSatelliteAdapter;
    private ArrayAdapter<TpParameters> mTransponderAdapter;


    public static ProgrammerTpDetailsFragment newInstance(int position, TpParameters tpParameters, LnbSettings.LnbConfiguration lnbConfig) {
        ProgrammerTpDetailsFragment fragment = new ProgrammerTpDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_TP_PARAMS, tpParameters);
        args.putParcelable(ARG_LNB_CONFIG, lnbConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment survives configuration changes and onCreate is not called again for
        // it, so the list is not filled a second time.
        setRetainInstance(true);

        if (getArguments() != null) {

            mPosition = getArguments().getInt(ARG_POSITION);

            LnbSettings.LnbConfiguration lnbConfiguration = getArguments().getParcelable(ARG_LNB_CONFIG);
            mLnbSettings = new LnbSettings(lnbConfiguration);
        }


        // The first list is the satellite's presented transponders, while a spinner change below
        // loads getTpList() instead.
        InstallationSettings installationSettings = InstallationSettings.getInstance();
        SatParameters parameters = installationSettings.getSatellite();
        ArrayList<TpParameters> presentedTpList = parameters.getPresentedTpList();

        mTransponderList.addAll(presentedTpList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_programmer_tp_details, container, false);

        mSatelliteSpinner = rootView.findViewById(R.id.satellite);
        mSettingsSummary = rootView.findViewById(R.id.prog_tp_config_summary);
        mTransponderListView = rootView.findViewById(R.id.transponder_list_view);

        mTpSelectBtn = rootView.findViewById(R.id.prog_tp_select);

        // Set the adapter
        mTransponderAdapter = new TransponderListAdapter(getContext(), R.layout.transponder_list_item, mTransponderList);

        LinearLayout layout = rootView.findViewById(R.id.prog_tp_lnb_config);

        // initSatList must run first because initSatelliteListView attaches mSatelliteAdapter;
        // mTransponderAdapter already exists, so the spinner callback can notify it.
        initSatList();
        initSatelliteListView();

        mTransponderListView.setAdapter(mTransponderAdapter);
        mTransponderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Builds a new TpParameters from the tapped entry's four fields, so clearing the
                // list later does not alter the stored choice.
                mTpParams = new TpParameters(
                        (mTransponderList.get(position).getFreq()),
                        (mTransponderList.get(position).getSr()),
                        (mTransponderList.get(position).getPol()),
                        (mTransponderList.get(position).getDvbSys()));
            }
        });

        mTransponderListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the parent view from taking over the gesture so the list can scroll
                // itself; returning false still lets the ListView handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mTpSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTpParams is passed as null when no row has been tapped.
                mListener.onEditingFinished(mPosition, mTpParams, mLnbSettings);
            }
        });


        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updated settings can be handed back later through setLnbSettings.
                mListener.onLnbSettingsClicked(mPosition, mLnbSettings);
            }
        });

        mSettingsSummary.setText(mLnbSettings.toString());

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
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
        // The click handlers and validateModificationOnExit dereference mListener, so they depend
        // on the fragment being attached.
        mListener = null;
    }

    private void initSatList() {
        mSatelliteAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_sat_list_item_dark, SatelliteTransponderConfig.getSatList());
        mSatelliteAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_dark);
    }

    private void initSatelliteListView() {
        mSatelliteSpinner.setAdapter(mSatelliteAdapter);

        InstallationSettings installationSettings = InstallationSettings.getInstance();
        SatParameters parameters = installationSettings.getSatellite();

        // indexOf relies on SatParameters equality to find the stored satellite in the shared
        // list.
        int position = SatelliteTransponderConfig.getSatList().indexOf(parameters);

        mSatelliteSpinner.setSelection(position);

        mSatelliteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner also reports its initial selection; comparing with the stored
                // satellite's index skips that call. Example: stored satellite at index 2,
                // callback with position 2, isSameItem is true, and the presented list from
                // onCreate is kept.
                int currentPosition = SatelliteTransponderConfig.getSatList().indexOf(InstallationSettings.getInstance().getSatellite());
                boolean isSameItem = position == currentPosition;

                if (!isSameItem) {
                    mTransponderList.clear();

                    SatParameters parameters = mSatelliteAdapter.getItem(position);

                    InstallationSettings.getInstance().setSatellite(parameters);

                    // Reads the satellite back from the singleton after storing it, and then loads
                    // its full transponder list rather than the presented list.
                    parameters = InstallationSettings.getInstance().getSatellite();

                    ArrayList<TpParameters> tpList = parameters.getTpList();
                    mTransponderList.addAll(tpList);

                    mTransponderAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Only replaces the field; the summary text is set in onCreateView, not here.
     */
    public void setLnbSettings(LnbSettings lnbSettings) {
        mLnbSettings = lnbSettings;
    }

    /**
     * The host decides whether the transponder or LNB settings differ for this position; if they
     * do, a discard dialog is shown as a child fragment and true is returned.
     */
    public boolean validateModificationOnExit() {
        boolean isDirty = mListener.hasTpDetailsChanged(mTpParams, mLnbSettings, mPosition);

        if (isDirty) {
            DiscardChangesDialogFragment dialogFragment = DiscardChangesDialogFragment.newInstance(true);
            dialogFragment.show(getChildFragmentManager(), null);
        }

        return isDirty;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {

        /**
         * position is the value given to newInstance, and the LNB settings passed are the
         * fragment's current ones.
         */
        void onEditingFinished(int position, TpParameters tpParams, BaseLnbSettings lnbSettings);

        void onLnbSettingsClicked(int position, BaseLnbSettings lnbSettings);

        boolean hasTpDetailsChanged(TpParameters tpParams, LnbSettings lnbSettings, int position);
    }
}
