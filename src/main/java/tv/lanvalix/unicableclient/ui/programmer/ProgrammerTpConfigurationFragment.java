/*
 * Shows the transponder list, enabling upload only when it has entries, and asks the device for
 * the list once, when the fragment is first created. Data arrives through setTpConfigData, which
 * stores the array by reference and keeps a separate copy. On exit, the live array is compared
 * with that copy to decide whether to show a discard dialog. The host activity edits the shared
 * array in place and calls notifyDataChanged to refresh the rows.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.programmer.adapter.ProgrammerTpConfigurationAdapter;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ProgrammerTpConfigurationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgrammerTpConfigurationFragment extends Fragment implements AdapterView.OnItemClickListener {

    private OnFragmentInteractionListener mListener;
    private ListView mTpConfigListView;
    private Button mTpConfigUploadBtn;
    private ProgrammerTpConfigurationAdapter mTpConfigAdapter;
    /**
     * Starts empty rather than null, so the list can be populated and the upload button stays
     * disabled before any data has loaded.
     */
    private ProgrammerTpConfigurationData[] mTpConfigData = new ProgrammerTpConfigurationData[0];
    /**
     * Until data loads, this reference reports no modification, so leaving before a load shows no
     * dialog.
     */
    private ProgTpConfigReference mProgCfgRef = ProgTpConfigReference.getDummy();
    private AlertDialog mModificationsWarn;

    public ProgrammerTpConfigurationFragment() { }

    public ProgrammerTpConfigurationData[] getTpConfigData() {
        return mTpConfigData;
    }

    /**
     * Expects the view to exist, since it rebuilds the adapter and updates the button; later edits
     * to the stored array count as modifications against the new copy.
     */
    public void setTpConfigData(ProgrammerTpConfigurationData[] tpConfigData) {
        this.mTpConfigData = tpConfigData;
        mProgCfgRef = new ProgTpConfigReference(mTpConfigData);
        populateList();
        updateUI();
    }

    public static ProgrammerTpConfigurationFragment newInstance() {
        ProgrammerTpConfigurationFragment fragment = new ProgrammerTpConfigurationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the instance retained across activity recreation, onCreate and the device request
        // in it run only once for this fragment.
        setRetainInstance(true);
        DeviceCommunicationManager.getInstance().progGetTpConfiguration();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_programmer_tp_configuration, container, false);

        mTpConfigListView = (ListView)rootView.findViewById(R.id.tp_configuration_list);
        if (mTpConfigData != null) {
            populateList();
        }
        mTpConfigUploadBtn = (Button) rootView.findViewById(R.id.tp_configuration_upload);
        mTpConfigUploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the live array, so any in-place adjustment the activity makes before
                // upload also changes this fragment's data.
                mListener.onSendToProgrammerClicked(mTpConfigData);
            }
        });
        updateUI();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, since clicks and uploads are only forwarded to it.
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
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        mListener.onTpConfigurationDetailsClicked(position);
    }

    private void updateUI() {
        // The button is disabled for a null or zero-length array.
        mTpConfigUploadBtn.setEnabled(!(mTpConfigData == null || mTpConfigData.length <= 0));
    }

    private void populateList() {
        mTpConfigAdapter = new ProgrammerTpConfigurationAdapter(getActivity(), mTpConfigData);
        mTpConfigListView.setAdapter(mTpConfigAdapter);
        mTpConfigListView.setOnItemClickListener(this);
    }

    public void notifyDataChanged() {
        mTpConfigAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when it has shown the discard dialog, in which case the caller must not
     * navigate away itself.
     */
    public boolean validateModificationOnExit() {
        boolean showWarning = mProgCfgRef.isModified(mTpConfigData);
        if (showWarning) {
            DiscardChangesDialogFragment discardFragment = DiscardChangesDialogFragment.newInstance(false);
            discardFragment.show(getChildFragmentManager(), null);
        }
        return showWarning;
    }

    public interface OnFragmentInteractionListener {
        void onTpConfigurationDetailsClicked(int position);
        void onSendToProgrammerClicked(ProgrammerTpConfigurationData[] configData);
    }

    /**
     * Snapshot of the list as last delivered by setTpConfigData, used only to detect edits made
     * since then.
     */
    private static class ProgTpConfigReference {

        final ProgrammerTpConfigurationData[] progTpConfig;
        final boolean dummy;

        static ProgTpConfigReference getDummy() {
            return new ProgTpConfigReference();
        }

        public ProgTpConfigReference() {
            progTpConfig = null;
            dummy = true;
        }

        public ProgTpConfigReference(ProgrammerTpConfigurationData[] source) {
            progTpConfig = new ProgrammerTpConfigurationData[source.length];
            for (int i = 0; i < source.length; i++) {
                // Each element is a new entry object, so setParams or setLnbSettings on a live
                // entry leaves the snapshot as it was.
                progTpConfig[i] = new ProgrammerTpConfigurationData(source[i]);
            }
            dummy = false;
        }

        boolean isModified(ProgrammerTpConfigurationData[] newSettings) {
            if (dummy) {
                return false;
            }
            // Arrays.equals checks length, then each element's equals in order; for example,
            // replacing one entry's parameters with different values makes this true.
            boolean result = !Arrays.equals(progTpConfig, newSettings);
            return result;
        }
    }
}
