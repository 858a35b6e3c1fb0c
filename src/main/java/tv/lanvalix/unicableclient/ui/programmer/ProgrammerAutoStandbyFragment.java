/*
 * Shows the device's automatic standby setting as three radio choices and sends the selected one
 * to the device. newInstance stores the current setting as an int argument. onCreateView checks
 * the matching button and wires the save button to DeviceCommunicationManager. Confirmation
 * arrives as a PROG_SET_AUTO_STANDBY broadcast, which the receiver, registered only between
 * onStart and onStop, turns into a success toast and a return to the previous back-stack entry.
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
import tv.lanvalix.unicableclient.programmer.AutomaticStandby;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProgrammerAutoStandbyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProgrammerAutoStandbyFragment extends Fragment {
    private static final String ARG_AUTO_STANDBY = "param_transmit_power";

    private RadioGroup mAutoStandbyGroup;

    public ProgrammerAutoStandbyFragment() {
        // Required empty public constructor
    }

    /**
     * Fragment arguments survive recreation of the fragment, unlike constructor parameters, which
     * is why the value goes into a Bundle.
     */
    public static ProgrammerAutoStandbyFragment newInstance(int autoStandby) {
        ProgrammerAutoStandbyFragment fragment = new ProgrammerAutoStandbyFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_AUTO_STANDBY, autoStandby);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programmer_auto_standby, container, false);

        mAutoStandbyGroup = view.findViewById( R.id.prog_auto_standby_radio_group);
        if( getArguments() != null) {
            int autoStandby = getArguments().getInt( ARG_AUTO_STANDBY);
            // A value matching none of the three options leaves every button unchecked.
            if( autoStandby == AutomaticStandby.NEVER.getValue()) {
                mAutoStandbyGroup.check( R.id.prog_auto_standby_never);
            } else if( autoStandby == AutomaticStandby.IMMEDIATE.getValue()) {
                mAutoStandbyGroup.check( R.id.prog_auto_standby_immediate);
            } else if( autoStandby == AutomaticStandby.TIMEOUT_5_MIN.getValue()) {
                mAutoStandbyGroup.check( R.id.prog_auto_standby_5_min);
            }
        }

        Button button = view.findViewById( R.id.prog_save_btn);
        button.setOnClickListener( v -> {
            // With nothing checked the group reports -1, no case matches and no request is sent.
            switch( mAutoStandbyGroup.getCheckedRadioButtonId()) {
                case R.id.prog_auto_standby_5_min:
                    DeviceCommunicationManager.getInstance().progSetAutoStandby( AutomaticStandby.TIMEOUT_5_MIN.getValue());
                    break;
                case R.id.prog_auto_standby_immediate:
                    DeviceCommunicationManager.getInstance().progSetAutoStandby( AutomaticStandby.IMMEDIATE.getValue());
                    break;
                case R.id.prog_auto_standby_never:
                    DeviceCommunicationManager.getInstance().progSetAutoStandby( AutomaticStandby.NEVER.getValue());
                    break;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the receiver is live only while the fragment is started; a
        // confirmation arriving while it is stopped does not reach it.
        this.getContext().registerReceiver( mDeviceReceiver, new IntentFilter( "tv.lanvalix.unicableclient.device.PROG_SET_AUTO_STANDBY"));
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
            // On confirmation, leaves this screen by popping the back stack; getString and
            // getFragmentManager need an attached fragment, which holds while the receiver is
            // registered.
            if( "tv.lanvalix.unicableclient.device.PROG_SET_AUTO_STANDBY".equals( action)) {
                Toast.makeText( context.getApplicationContext(), getString( R.string.auto_standby_success), Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        }
    };
}
