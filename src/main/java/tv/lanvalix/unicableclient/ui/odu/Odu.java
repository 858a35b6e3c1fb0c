/*
 * Home screen fragment in which four tiles forward their clicks to the host activity through
 * OnFragmentInteractionListener and a status row shows whether the Bluetooth link is up. The host
 * must implement the listener, and onAttach enforces this. The connection flag is read from
 * BluetoothConnectionManager on every resume and is then kept current by a receiver for GATT
 * connect and disconnect broadcasts, registered between onStart and onStop. Both paths end in
 * updateBtStatus, which redraws the icon, text and colour, with demo mode taking priority over the
 * real link state.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.ui.interfaces.IEnergySavingMonitor;

/**
 * This fragment handles the home screen.
 * It depends on the activity to implement the OnFragmentInteractionListener interface
 */
public class Odu extends Fragment {

    public static final int FRAGMENT_ID = 0;

    private static final String TAG = Odu.class.getSimpleName();

    /**
     * Both are the host activity, cast in onAttach and cleared in onDetach, so the tile click
     * handlers rely on the fragment still being attached.
     */
    private OnFragmentInteractionListener mListener;
    private IEnergySavingMonitor mMonitor;
    private ImageView mBtIcon;
    private TextView mBtStatus;
    /**
     * Last known link state, set in onResume and by mGattUpdateReceiver.
     */
    private boolean mConnected;
    private ResourceHelper mResourceHelper;

    public static Odu newInstance() {
        return new Odu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource accessing helper
        mResourceHelper = new ResourceHelper(getActivity());
    }

    @Override
    public void onDestroy() {
        // Drops the view and helper references when the fragment is destroyed; onDestroyView has
        // already cleared the icon drawable.
        mBtIcon = null;

        // Clean up
        mResourceHelper = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_odu, container, false);

        LinearLayout linear = (LinearLayout) view.findViewById(R.id.odu_linear);

        LinearLayout satmeter = (LinearLayout) view.findViewById(R.id.satmeter);
        satmeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSatMeterClicked();
            }
        });

        LinearLayout satfinder = (LinearLayout) view.findViewById(R.id.satfinder);
        satfinder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSatFinderClicked();
            }
        });

        // The settings and ODU configuration tiles are looked up by position, not by id, so
        // reordering the children of odu_linear changes which tile opens which screen.
        View settings = linear.getChildAt(1);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onInstallationClicked();
            }
        });

        View oduConfig = linear.getChildAt(2);
        oduConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onOduConfigClicked();
            }
        });

        mBtIcon = (ImageView) view.findViewById(R.id.odu_bluetooth_icon);
        mBtStatus = (TextView) view.findViewById(R.id.odu_bluetooth_status);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the icon's drawable when the view goes away; mBtIcon itself is kept until
        // onDestroy.
        mBtIcon.setImageDrawable(null);

        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without the listener fails at attach time rather than on the first tile click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        // mMonitor is set only when the host also implements IEnergySavingMonitor.
        if (context instanceof IEnergySavingMonitor) {
            mMonitor = (IEnergySavingMonitor) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
        mMonitor = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered here and unregistered in onStop, so it only runs while the
        // fragment is started, after onCreateView has created the views that updateBtStatus writes
        // to.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mMonitor.invalidateMonitorState();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(mGattUpdateReceiver);

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Broadcasts sent while the fragment was stopped are not replayed, so the flag is re-read
        // from the manager each time the fragment resumes.
        mConnected = BluetoothConnectionManager.getInstance().isConnected();

        updateBtStatus();

        getActivity().setTitle(getString(R.string.home_title));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an interaction in this
     * fragment to be communicated to the activity and potentially other fragments contained
     * in that activity.
     */
    public interface OnFragmentInteractionListener {
        void onSatMeterClicked();

        void onSatFinderClicked();

        void onInstallationClicked();

        void onOduConfigClicked();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The action strings must match those added in makeGattUpdateIntentFilter. The status
            // is redrawn after every broadcast, but the filter only delivers these two actions.
            if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            }

            updateBtStatus();
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");

        return intentFilter;
    }

    private void updateBtStatus() {
        mBtIcon.setImageDrawable(null);
        // Demo mode wins over the real link state: it shows the connected icon and the demo title
        // in red, whatever mConnected holds.
        if (BluetoothConnectionManager.getInstance().isDemoMode()) {
            mBtIcon.setImageResource(R.drawable.ic_bluetooth_black_24dp);
            mBtStatus.setText(R.string.settings_demo_title);
            mBtStatus.setTextColor(mResourceHelper.getColorForResource(android.R.color.holo_red_light));
        } else {
            if (mConnected) {
                mBtIcon.setImageResource(R.drawable.ic_bluetooth_black_24dp);
                mBtStatus.setText(R.string.odu_config_connected);
            } else {
                mBtIcon.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
                mBtStatus.setText(R.string.odu_config_disconnected);
            }

            // The colour comes from the theme's textColorPrimaryInverse attribute, falling back to
            // primary_text_dark when the theme does not define it, and the TypedArray is recycled
            // once the id has been read.
            TypedArray darkTextStyle = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimaryInverse});
            int baseColor = darkTextStyle.getResourceId(0, android.R.color.primary_text_dark);
            mBtStatus.setTextColor(mResourceHelper.getColorForResource(baseColor));
            darkTextStyle.recycle();
        }
    }
}
