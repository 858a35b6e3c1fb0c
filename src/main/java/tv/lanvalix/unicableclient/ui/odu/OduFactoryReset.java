/*
 * Shows a dialog where the user picks an LNB input mask and whether to include a built-in reset,
 * then confirms or cancels a factory-defaults reset. After confirming, a non-cancelable progress
 * dialog stays up until the host calls resetFinished. onStart creates, registers and runs a fresh
 * configuration provider, and onResume shows a loading dialog and asks that provider for the
 * device configuration. The fetch callback rebuilds the spinner choices from the device's input
 * capability mask, and onPause and onStop take the provider and dialogs down again. The host
 * activity must implement the nested listener, which receives the chosen input mode and built-in
 * flag on confirm, or a cancel.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.ConfigurationProvider;

public class OduFactoryReset extends DialogFragment {
    private OnFragmentInteractionListener mListener;
    private ProgressDialog mProgress;

    /**
     * Set on confirm and cleared two seconds after resetFinished. Because the instance is
     * retained, the flag survives re-creation, so onCreateView shows the progress dialog again and
     * onStart reports a cancel to the listener.
     */
    private boolean mResetStarted = false;

    private ProgressDialog mProgressDialog;
    private ArrayAdapter mInputAdapter;
    /**
     * Maps a spinner position to the input mask the adapter returns as that item's id. Position 0
     * is the default entry with mask 0 whenever a configuration has been fetched.
     */
    private SparseIntArray mCoupledInputs = new SparseIntArray();
    /**
     * Stays -1 until the spinner reports a selection; it is passed unchanged to the listener on
     * confirm.
     */
    private int mInputMode = -1;
    private ArrayList<String> mInputs = new ArrayList<>();
    /**
     * Labels for the inputs, indexed in parallel with lnbInputs so a mask's index in lnbInputs
     * picks its label.
     */
    private String[] srcLnbInputs;
    /* Input masks, in the order of the lnb_inputs string array */
    final int[] lnbInputs = {0, 1, 2, 4, 8, 0xf0, 0x10, 0x20};
    private SwitchCompat mBuiltInSwitch;
    private boolean mBuiltInReset = false;
    private ConfigurationProvider.DeviceConfigurationProvider mCfgProvider;
    private ConfigurationProvider.DeviceConfigurationProvider.FetchCompletedCallback mFetchCompletedCallback;

    public int getInputMode(){
        return mInputMode;
    }
    public boolean getBuiltInReset(){
        return mBuiltInReset;
    }

    public OduFactoryReset() { }

    public static OduFactoryReset newInstance() {
        return new OduFactoryReset();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mResetStarted, the input list and the coupled masks across
        // configuration changes.
        setRetainInstance(true);
        srcLnbInputs = getResources().getStringArray(R.array.lnb_inputs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_odu_factory_reset, container, false);
        mBuiltInSwitch = (SwitchCompat)v.findViewById(R.id.odu_factory_builtin);
        // The switch only mirrors its state into mBuiltInReset; the fetch callback later
        // overwrites both the field and the switch.
        mBuiltInSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> mBuiltInReset = isChecked);
        Button confirm = (Button)v.findViewById(R.id.odu_factory_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mResetStarted = true;
                // The reset is marked as started before the listener is notified, so a later
                // re-creation knows a reset was in progress.
                mListener.onFactoryDefaultsConfirmed(mInputMode, mBuiltInReset);
            }
        });
        registerForContextMenu(confirm);
        Button cancel = (Button)v.findViewById(R.id.odu_factory_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onFactoryDefaultsCanceled();
            }
        });

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.factory_defaults) + "...");
        // The previous progress dialog belonged to the destroyed view, so a reset still pending
        // after re-creation needs it shown again here.
        if(mResetStarted) {
            mProgressDialog.show();
        }
        Spinner input = (Spinner)v.findViewById(R.id.odu_factory_input);
        // Create an ArrayAdapter using the string array and a default element layout
        mInputAdapter = new ArrayAdapter(getContext(), R.layout.simple_sat_list_item, mInputs){
            // Returns the mask coupled to the position rather than the position itself, so the
            // selection listener receives the mask as its id; with full low-nibble caps, position
            // 2 yields 0x0002.
            @Override
            public long getItemId(int position) {
                return mCoupledInputs.get(position);
            }
        };
        // Specify the layout to use when the list of choices appears
        mInputAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        input.setAdapter(mInputAdapter);
        input.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The id is the mask from getItemId, narrowed back to int.
                mInputMode = (int)l;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        ((TextView)v.findViewById(R.id.odu_factory_input_title)).append(":");

        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the provider's fetch and closes the loading dialog; the dismiss also fires its
        // dismiss listener, which calls term again.
        mCfgProvider.term();
        if(mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new loading dialog is built on each resume; dismissing it by any route, including the
        // fetch completing, terminates the provider.
        mProgress = new ProgressDialog(getContext());
        mProgress.setMessage(getContext().getString(R.string.odu_loading_config_message));
        mProgress.setIndeterminate(true);
        mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mCfgProvider.term();
            }
        });
        mProgress.show();

        // Dismisses the loader and, if a configuration arrived, rebuilds the choices: the default
        // entry, then masks 0x01 to 0x08 when all four low caps bits are set, then 0xf0, 0x10 and
        // 0x20 when all four high bits are set. Caps 0x0f gives five entries and 0xff gives eight.
        mFetchCompletedCallback = () -> {
            mProgress.dismiss();
            if(mCfgProvider.getUbConfiguration() != null) {
                mInputs.clear();
                mCoupledInputs.clear();
                mInputs.add(getString(R.string.option_default));
                mCoupledInputs.put(0, 0);
                boolean capsA_D = (mCfgProvider.getUbConfiguration().getInputCapsMask() & 0xf) == 0xf;
                boolean capsC_E = (mCfgProvider.getUbConfiguration().getInputCapsMask() & 0xf0) == 0xf0;
                if(capsA_D){
                    /* All low input bits supported - add masks 0x01, 0x02, 0x04, 0x08 */
                    mCoupledInputs.put(mInputs.size(), 0x0001);
                    mInputs.add(srcLnbInputs[ArrayUtils.indexOf(lnbInputs, 1)]);
                    mCoupledInputs.put(mInputs.size(), 0x0002);
                    mInputs.add(srcLnbInputs[ArrayUtils.indexOf(lnbInputs, 2)]);
                    mCoupledInputs.put(mInputs.size(), 0x0004);
                    mInputs.add(srcLnbInputs[ArrayUtils.indexOf(lnbInputs, 4)]);
                    mCoupledInputs.put(mInputs.size(), 0x0008);
                    mInputs.add(srcLnbInputs[ArrayUtils.indexOf(lnbInputs, 8)]);
                }
                if(capsC_E){
                    /* All high input bits supported - add masks 0xf0, 0x10, 0x20 */
                    mCoupledInputs.put(mInputs.size(), 0x00f0);
                    mInputs.add(srcLnbInputs[ArrayUtils.indexOf(lnbInputs, 0xf0)]);
                    mCoupledInputs.put(mInputs.size(), 0x0010);
                    mInputs.add(srcLnbInputs[ArrayUtils.indexOf(lnbInputs, 0x10)]);
                    mCoupledInputs.put(mInputs.size(), 0x0020);
                    mInputs.add(srcLnbInputs[ArrayUtils.indexOf(lnbInputs, 0x20)]);
                }
                mInputAdapter.notifyDataSetChanged();
                // The built-in reset defaults to whether the configuration reports the latest
                // known version; setChecked also fires the switch listener, which stores the same
                // value.
                mBuiltInReset = mCfgProvider.getUbConfiguration().isLatestKnownVersion();
                mBuiltInSwitch.setChecked(mBuiltInReset);
            }
        };
        mCfgProvider.get(mFetchCompletedCallback);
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
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFactoryDefaultsConfirmed(int inputMode, boolean builtInReset);
        void onFactoryDefaultsCanceled();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A reset started before the fragment stopped is reported to the host as canceled. A fresh
        // provider is then created here, and onPause and onResume use it, so this must run before
        // them.
        if(mResetStarted) mListener.onFactoryDefaultsCanceled();
        mCfgProvider = new ConfigurationProvider.DeviceConfigurationProvider(null, null, true, false);
        mCfgProvider.registerReceiver(getContext());
        mCfgProvider.run();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any reset progress dialog still showing once the fragment is no longer visible.
        stopProgress();
        mCfgProvider.unregisterReceiver(getContext());
    }

    public void startProgress() {
        mProgressDialog.show();
    }

    public void stopProgress() {
        mProgressDialog.dismiss();
    }

    public void resetFinished() {
        // Waits 2000 ms on the calling thread's looper before clearing the started flag and
        // closing the progress dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mResetStarted = false;
                stopProgress();
            }
        }, 2000);
    }
}
