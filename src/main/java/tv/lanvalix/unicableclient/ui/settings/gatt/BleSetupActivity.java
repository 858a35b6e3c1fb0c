/*
 * Lists nearby BLE devices found by a scanner, lets the user pick one to connect to, and shows the
 * connected device with an option to disconnect from it. The scanner reports back through the
 * IScanCallbacks methods. These fill the list adapter and, when the remembered device reappears
 * while disconnected, reconnect to it through selectDevice. Connection outcomes arrive as GATT
 * broadcasts handled by mGattUpdateReceiver, which updates mConnected, mLastDevice and the device
 * panel. mConnected is the shared state read by the delayed scan start, the scan callbacks and the
 * disconnect dialog. An options menu stores scan filter, delay and cache settings through
 * PrefsManager.
 */
package tv.lanvalix.unicableclient.ui.settings.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NavUtils;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BleDeviceMonitor;
import tv.lanvalix.unicableclient.bluetooth.BleScanUtils;
import tv.lanvalix.unicableclient.bluetooth.BleScanner;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.bluetooth.IBleScanner;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.settings.adapter.BtDevice;
import tv.lanvalix.unicableclient.ui.settings.adapter.BtDeviceAdapter;
import tv.lanvalix.unicableclient.ui.settings.gatt.tests.BleScannerDecorator;

/**
 * Implements the refresh, list-click and scan callbacks itself, so the swipe layout, the device
 * list and the scanner all call back into this activity.
 */
public class BleSetupActivity extends BTActivity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, BleScanner.IScanCallbacks {
	private static final String ARG_LAST_DEVICE = "last_device";
	private BtDeviceAdapter mBtDeviceAdapter;
	private IBleScanner mScanner;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ProgressBar mConnectionInProgress;
	private LinearLayout mDeviceItem;
	private TextView mDeviceName;
	private TextView mDeviceMac;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * MAC address to reconnect to automatically when it shows up in a scan; null after a
	 * disconnect, so no automatic reconnection happens then.
	 */
	private String mLastDevice;
	private String mLocaleStr;
	/**
	 * Set once in onCreate and afterwards by the GATT broadcasts; it gates automatic reconnection,
	 * rescans and the disconnect dialog.
	 */
	private boolean mConnected;
	private PrefsManager mPrefsManager;

	// Handles the GATT connected, connection failed and disconnected events.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The connected device is read from the connection manager, not from the intent; if it
			// is null the panel keeps its old text but the state still becomes connected.
			if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED".equals(action)) {
				final BluetoothDevice connectedDevice = BluetoothConnectionManager.getInstance().getConnectedDevice();
				if (connectedDevice != null) {
					showConnectedDevice(connectedDevice.getName(), connectedDevice.getAddress());
					mLastDevice = connectedDevice.getAddress();
				}
				mConnected = true;
				if (mScanner.isScanning()) {
					mScanner.stopScan(true);
				}

				Toast.makeText(getApplicationContext(), R.string.connected, Toast.LENGTH_SHORT).show();
				// Reverses what selectDevice did: hides the progress bar and shows the device
				// panel again.
				mConnectionInProgress.setVisibility(View.INVISIBLE);
				mDeviceItem.setVisibility(View.VISIBLE);
			} else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTION_FAILED".equals(action)) {
				Toast.makeText(getApplicationContext(), R.string.pairing_failed, Toast.LENGTH_SHORT).show();
			} else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Clearing mLastDevice means a later scan will not reconnect to this device
				// automatically. A failed connection attempt also ends here, so the connecting
				// state set by selectDevice is undone.
				clearConnectedDevice();
				mConnected = false;
				mLastDevice = null;
				mConnectionInProgress.setVisibility(View.INVISIBLE);
				mDeviceItem.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialize the localization settings
		LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
		// Remembered so onResume can tell whether the language was changed elsewhere while this
		// screen was in the background.
		mLocaleStr = LocaleHelper.getLanguage(this);
		setContentView(R.layout.activity_ble_setup);

		// Enable the up navigation in the action bar
		setupActionBar();

		// Find UI elements
		ListView devicesListView = (ListView) findViewById(R.id.pairing_search_list);
		mDeviceName = (TextView) findViewById(R.id.bt_device_name);
		mDeviceMac = (TextView) findViewById(R.id.bt_device_address);
		mDeviceItem = (LinearLayout) findViewById(R.id.bt_device_item);
		// Offer to disconnect on tapping the connected device entry
		mDeviceItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The panel only acts while connected; otherwise it just shows dashes.
				if (!mConnected)
					return;

				final AlertDialog disconnectDialog = new AlertDialog.Builder(BleSetupActivity.this,
                            R.style.SatPalTheme_LanvalixDialogStyle)
						.setTitle(getString(R.string.disconnect_from_device))
						.setMessage(getString(R.string.sure_disconnect_from_device))
						.setPositiveButton(R.string.response_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
							                    final int which) {
								// disconnect from the device
								releaseConnection();
							}
						}).setNegativeButton(R.string.response_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
							                    final int which) {
								// do nothing
							}
						}).setIcon(android.R.drawable.ic_dialog_alert)
						.create();
				// The dialog's window exists once create() has run, so it is moved to the top of
				// the screen before it is shown.
				disconnectDialog.getWindow().setGravity(Gravity.TOP);
				disconnectDialog.show();
			}
		});

		// Create adapter for the lists. Default is empty
		mBtDeviceAdapter = new BtDeviceAdapter(this, new ArrayList<BtDevice>());

		// Add the section header above the found devices
		@SuppressLint("InflateParams") ViewGroup foundHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.pairing_list_header, devicesListView, false);
		TextView headerName = (TextView) foundHeader.findViewById(R.id.pairing_section_header);
		headerName.setText(R.string.pairing_list_found);
		// The header is added as non-selectable; it shifts list positions by one, which
		// getItemAtPosition in onItemClick accounts for.
		devicesListView.addHeaderView(foundHeader, null, false);
		devicesListView.setAdapter(mBtDeviceAdapter);
		devicesListView.setOnItemClickListener(this);

		mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_view);
		mSwipeRefreshLayout.setOnRefreshListener(this);

		mConnectionInProgress = (ProgressBar) findViewById(R.id.pairing_progress);

		// If there's saved state, get it. Currently, this method just saves the last connected device address.
		if (savedInstanceState != null) {
			// This value is replaced a few steps below by the stored paired-device preference, so
			// that preference decides which device is reconnected.
			mLastDevice = savedInstanceState.getString(ARG_LAST_DEVICE);
		}

		// Get the Bluetooth adapter, if any
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter bluetoothAdapter = null;
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}

		Handler uiHandler = new Handler();
		// The shared scanner is wrapped in BleScannerDecorator and is given this activity as its
		// callback target together with the UI-thread handler.
		mScanner = new BleScannerDecorator(BleScanUtils.getInstance().getBleScanner(bluetoothAdapter, BleSetupActivity.this, uiHandler, 10));

		// Use the stored paired device as the last device
		mLastDevice = PreferenceManager.getDefaultSharedPreferences(this).getString("ble_paired_pref", null);

		// Read once here; after this only the GATT broadcasts change it.
		mConnected = BluetoothConnectionManager.getInstance().isConnected();

		if (!mConnected) {
			// Start the scan and populate list when we have enough rights
			if (BleScanUtils.getInstance().checkPermissions(this)) {
				// Scan for new devices
				uiHandler.postDelayed(() -> {
                    // Checked again when the delayed task runs, because a connection may have
                    // completed during the one-second wait. mPrefsManager is assigned only at the
                    // end of onCreate, which has finished by the time this runs.
                    if (!mConnected) {
                        // we're disconnected and we have sufficient rights, so lets scan again
                        BleDeviceMonitor.getInstance().cancelScan();
                        final boolean filterDevices = mPrefsManager.getEnableScanFilter();
                        mScanner.startScan(filterDevices);
                    }
                }, 1000);
			}
		} else {
			// we're connected
			BluetoothDevice connectedDevice = BluetoothConnectionManager.getInstance().getConnectedDevice();
			if (connectedDevice != null) {
				// The name is shown only when PermissionsManager.checkPermissions passes for code
				// 3, the same code used in the permission request and result handling.
				if (PermissionsManager.checkPermissions(this, 3))
					showConnectedDevice(connectedDevice.getName(), connectedDevice.getAddress());
			}
		}
		setTitle(getString(R.string.settings_title));
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		mPrefsManager = new PrefsManager(this);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		getSupportActionBar().setTitle(title);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so GATT events that occur while the screen
		// is stopped are not received; onResume rereads the connection state to make up for this.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(mGattUpdateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies the language only when it differs from the one captured in onCreate.
		if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
			LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
		}

		// The panel is refreshed from the connection manager because broadcasts may have been
		// missed while the screen was stopped.
		if (!BluetoothConnectionManager.getInstance().isConnected()) {
			clearConnectedDevice();
		} else {
			final BluetoothDevice con_device = BluetoothConnectionManager.getInstance().getConnectedDevice();
			if (con_device != null) {
				showConnectedDevice(con_device.getName(), con_device.getAddress());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Nothing in onResume restarts the scan; a swipe-to-refresh or a permission grant starts
		// it again.
		mScanner.stopScan(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// With a header present, parent.getItemAtPosition skips it, so position 1 maps to the
		// first device.
		BtDevice device = (BtDevice) parent.getItemAtPosition(position);
		selectDevice(device);
	}

	@Override
	public void onRefresh() {
		// Reports the current permission check to BleScanUtils, then starts the scan with the
		// saved filter setting whether or not the check passed.
		BleDeviceMonitor.getInstance().cancelScan();
		BleScanUtils.getInstance().notifyPermissionsCheck(BleScanUtils.getInstance().checkPermissions(this));
		final boolean filterDevices = mPrefsManager.getEnableScanFilter();
		mScanner.startScan(filterDevices);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(ARG_LAST_DEVICE, mLastDevice);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLastDevice = savedInstanceState.getString(ARG_LAST_DEVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bt_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The check marks are rebuilt from PrefsManager each time the menu is prepared, not kept
		// on the menu items.
		boolean refreshCache = mPrefsManager.getRefreshDeviceCacheEnabled();
		menu.findItem(R.id.bt_options_refresh_cache).setChecked(refreshCache);

		int delay = mPrefsManager.getBluetoothDelayMs();
		// Only the three delays the menu offers are matched; any other stored value leaves no
		// delay item checked.
		if (delay == 1000)
			menu.findItem(R.id.bt_delay_1s).setChecked(true);
		else if (delay == 100)
			menu.findItem(R.id.bt_delay_100ms).setChecked(true);
		else if (delay == 0)
			menu.findItem(R.id.bt_delay_0ms).setChecked(true);

		boolean filterScan = mPrefsManager.getEnableScanFilter();
		menu.findItem(R.id.bt_options_use_filter).setChecked(filterScan);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.bt_options_use_filter:
				// toggle state
				mPrefsManager.setEnableScanFilter(!item.isChecked());
				break;
			case R.id.bt_delay_1s:
				mPrefsManager.setBluetoothDelayMs(1000);
				break;
			case R.id.bt_delay_100ms:
				mPrefsManager.setBluetoothDelayMs(100);
				break;
			case R.id.bt_delay_0ms:
				mPrefsManager.setBluetoothDelayMs(0);
				break;
			case R.id.bt_options_refresh_cache:
				// toggle state
				mPrefsManager.setRefreshDeviceCacheEnabled(!item.isChecked());
				break;
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

		// Every handled item other than home ends up here and is reported as consumed.
		return true;
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void showConnectedDevice(String deviceName, String deviceMac) {
		mDeviceName.setText(deviceName);
		mDeviceMac.setText(deviceMac);
	}

	private void clearConnectedDevice() {
		mDeviceName.setText(R.string.dash);
		mDeviceMac.setText(R.string.dash);
	}

	@Override
	public void onStartScan() {
		// Widget changes from scan callbacks all go through runOnUiThread.
		runOnUiThread(() -> {
            // The spinner is turned on only if a swipe has not already turned it on.
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
            }
            // Each scan starts from an empty list, so addDevice in onDeviceFound sees only this
            // scan's results.
            mBtDeviceAdapter.clear();
        });
	}

	@Override
	public void onStopScan() {
		runOnUiThread(() -> mSwipeRefreshLayout.setRefreshing(false));
	}

	@Override
	public void onDeviceFound(BtDevice foundDevice) {
		runOnUiThread(() -> {
            if (mBtDeviceAdapter != null) {
                // The list is changed and redrawn only when addDevice returns true.
                if (mBtDeviceAdapter.addDevice(foundDevice)) {
                    // This is the automatic reconnection: while disconnected, finding the address
                    // held in mLastDevice calls selectDevice.
                    if (!mConnected && foundDevice.mac.equals(mLastDevice)) {
                        // If we're not connected and the device is the last one we connected to,
                        // connect to it again
                        selectDevice(foundDevice);
                    }
                    mBtDeviceAdapter.notifyDataSetChanged();
                }
            }
        });
	}

	@Override
	public void onNothingFound() {
		runOnUiThread(() -> {
            if (!mConnected) {
                // When a scan finds nothing and no device is connected, scanning restarts at once
                // with filtering off, regardless of the saved filter setting.
                mScanner.startScan(false);
            }
        });
	}

	@Override
	public void onLogEvent(String name, Bundle params) {
		// Analytics is created near the end of onCreate; events reported before that are dropped.
		if (mFirebaseAnalytics != null)
			mFirebaseAnalytics.logEvent(name, params);
	}

	/**
	 * Synchronized because it is reached both from list taps and from the automatic reconnect in
	 * onDeviceFound.
	 */
	private synchronized void selectDevice(@NonNull BtDevice device) {
		final BluetoothDevice connectedDevice = BluetoothConnectionManager.getInstance().getConnectedDevice();
		// Picking the device that is already connected or connecting does nothing, so no second
		// connection request is made for it.
		if (BluetoothConnectionManager.getInstance().isConnectedOrConnecting() && connectedDevice != null) {
			if (device.mac.equals(connectedDevice.getAddress())) {
				return;
			}
		}

		// stop the scan and request a connection
		mScanner.stopScan(true);
		requestConnection(device.mac);

		Toast.makeText(getApplicationContext(), R.string.connecting, Toast.LENGTH_SHORT).show();
		mConnectionInProgress.setVisibility(View.VISIBLE);
		mDeviceItem.setVisibility(View.INVISIBLE);
	}

	/**
	 * Holds exactly the three action strings that mGattUpdateReceiver compares against; a new
	 * action must be added in both places.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTION_FAILED");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

	private boolean hasRights() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return PermissionsManager.requestPermissions(this, 3);
		} else {
			return PermissionsManager.requestPermissions(this, 3) && PermissionsManager.requestPermissions(this, 4);
		}
	}

	private void onRequestPermissionGranted()
	{
		// Same start sequence as onRefresh, but it tells BleScanUtils the permission check passed
		// instead of checking again.
		BleDeviceMonitor.getInstance().cancelScan();
		BleScanUtils.getInstance().notifyPermissionsCheck(true);
		final boolean filterDevices = mPrefsManager.getEnableScanFilter();
		mScanner.startScan(filterDevices);
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
		// The request code handled depends on the SDK level: 3 on S and later, 4 before. Only the
		// first grant result is checked, and any other code goes to the superclass.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (code == 3) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onRequestPermissionGranted();
				}
				return;
			}
		} else {
			if (code == 4) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// if they accepted, start the scanning process
					onRequestPermissionGranted();
				} else {
					// A refusal is logged to analytics only on the pre-S path; on S and later a
					// refusal just returns.
					mFirebaseAnalytics.logEvent("bt_m_loc_perm_ev", null);
				}

				return;
			}
		}

		super.onRequestPermissionsResult(code, permissions, grantResults);
	}
}
