/*
 * Shows the device's Bluetooth transmit power as three radio choices and sends the selected one to
 * the device. newInstance stores the current TransmitPower as a serializable argument.
 * onCreateView checks the matching button and wires the save button to DeviceCommunicationManager.
 * Confirmation arrives as a PROG_SET_BT_POWER broadcast, which the receiver, registered only
 * between onStart and onStop, turns into a success toast and a return to the previous back-stack
 * entry.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.programmer.TransmitPower;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProgrammerSignalPowerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgrammerSignalPowerFragment extends Fragment {

    private static final String ARG_TRANSMIT_POWER = "param_transmit_power";

    private RadioGroup mBtPowerGroup;

    public ProgrammerSignalPowerFragment() {
        // Required empty public constructor
    }

    public static ProgrammerSignalPowerFragment newInstance(TransmitPower transmitPower) {
        ProgrammerSignalPowerFragment fragment = new ProgrammerSignalPowerFragment();
        Bundle args = new Bundle();
        // The enum is stored as a Serializable; onCreateView casts it back to TransmitPower.
        args.putSerializable( ARG_TRANSMIT_POWER, transmitPower);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programmer_signal_power, container, false);

        mBtPowerGroup = view.findViewById( R.id.prog_power_radio_group);
        if( getArguments() != null) {
            TransmitPower transmitPower = (TransmitPower)getArguments().getSerializable( ARG_TRANSMIT_POWER);
            // Guard needed because a switch on a null enum throws NullPointerException; constants
            // without a case leave no button checked.
            if( transmitPower != null) {
                switch( transmitPower) {
                    case TrPwr_0_dBm: mBtPowerGroup.check( R.id.prog_power_0); break;
                    case TrPwr_3_dBm: mBtPowerGroup.check( R.id.prog_power_3); break;
                    case TrPwr_min_3_dBm: mBtPowerGroup.check( R.id.prog_power_min_3); break;
                }
            }
        }

        Button button = view.findViewById( R.id.prog_save_btn);
        button.setOnClickListener( v -> {
            // With nothing checked the group reports -1, no case matches and no power request is
            // sent.
            switch( mBtPowerGroup.getCheckedRadioButtonId()) {
                case R.id.prog_power_0:
                    DeviceCommunicationManager.getInstance().progSetBtPower( TransmitPower.TrPwr_0_dBm);
                    break;
                case R.id.prog_power_min_3:
                    DeviceCommunicationManager.getInstance().progSetBtPower( TransmitPower.TrPwr_min_3_dBm);
                    break;
                case R.id.prog_power_3:
                    DeviceCommunicationManager.getInstance().progSetBtPower( TransmitPower.TrPwr_3_dBm);
                    break;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so confirmations are handled only while the
        // fragment is started.
        this.getContext().registerReceiver( mDeviceReceiver, new IntentFilter( "tv.lanvalix.unicableclient.device.PROG_SET_BT_POWER"));
    }

    @Override
    public void onStop() {
        super.onStop();
        this.getContext().unregisterReceiver( mDeviceReceiver);
    }

    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            // On confirmation, shows the success text and pops the back stack, returning to the
            // previous screen.
            if( "tv.lanvalix.unicableclient.device.PROG_SET_BT_POWER".equals( action)) {
                Toast.makeText( context.getApplicationContext(), getString( R.string.bt_power_success), Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        }
    };
}
