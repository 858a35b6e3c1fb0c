/*
 * Reacts to Bluetooth adapter broadcasts. Most states are only logged. When the adapter starts
 * turning off, the running BLE service is told its GATT is released. When the scan mode drops to
 * none, the connection is closed synchronously and the service provider unbinds. When the scan
 * mode returns to connectable, the last device, demo flag and delay are reloaded from preferences
 * and a scan is started again.
 */
package tv.lanvalix.unicableclient.bluetooth.service;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.bluetooth.BluetoothServiceProvider;
import tv.lanvalix.unicableclient.helper.PrefsManager;

public class BluetoothReceiver extends BroadcastReceiver
{
	private static final String TAG = "BluetoothReceiver";

	@Override
	public void onReceive( Context context, Intent intent )
	{
		String action = intent.getAction();

		if ( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ) )
		{
			Log.d( TAG, "ACTION_STATE_CHANGED" );

			// A missing extra yields BluetoothAdapter.ERROR, which matches no case and so does
			// nothing.
			int state = intent.getIntExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR );

			switch ( state )
			{
				case BluetoothAdapter.STATE_OFF:

					Log.d( TAG, "STATE_OFF" );
				break;

				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d( TAG, "STATE_TURNING_OFF" );

					BluetoothLeService bleService =
							BluetoothConnectionManager.getInstance().getBluetoothLeService();
					// The BLE service may not exist yet, in which case there is nothing to
					// release.
					if ( bleService != null ) {
						bleService.notifyGattReleased();
					}

				break;

				case BluetoothAdapter.STATE_ON:
					Log.d( TAG, "STATE_ON" );
				break;

				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d( TAG, "STATE_TURNING_ON" );
				break;
			}

		} else if ( action.equals( BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED) ) {

			Log.d( TAG, "ACTION_CONNECTION_STATE_CHANGED" );

			int state = intent.getIntExtra( BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR );

			switch ( state )
			{
				case BluetoothAdapter.STATE_DISCONNECTED:
					Log.d( TAG, "STATE_DISCONNECTED" );

					break;
				case BluetoothAdapter.STATE_DISCONNECTING:
					Log.d( TAG, "STATE_DISCONNECTING" );

					break;
				case BluetoothAdapter.STATE_CONNECTED:
					Log.d( TAG, "STATE_CONNECTED" );

					break;
				case BluetoothAdapter.STATE_CONNECTING:
					Log.d( TAG, "STATE_CONNECTING" );

					break;
			}

		} else if ( action.equals( BluetoothAdapter.ACTION_DISCOVERY_FINISHED) ) {

			Log.d( TAG, "ACTION_DISCOVERY_FINISHED" );

		}  else if ( action.equals( BluetoothAdapter.ACTION_DISCOVERY_STARTED) ) {

			Log.d( TAG, "ACTION_DISCOVERY_STARTED" );

		} else if ( action.equals( BluetoothAdapter.ACTION_SCAN_MODE_CHANGED ) ) {

			Log.d( TAG, "ACTION_SCAN_MODE_CHANGED" );

			int state = intent.getIntExtra( BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR );

			switch ( state )
			{
				case BluetoothAdapter.SCAN_MODE_NONE:
					Log.d( TAG, "SCAN_MODE_NONE" );
					BluetoothServiceProvider serviceProvider =
							BluetoothConnectionManager.getInstance().getBtServiceProvider();
					if ( serviceProvider != null ) {
						// The connection is closed before termService so the service unbinds with
						// no live connection.
						BluetoothConnectionManager.getInstance().disconnectSync();
						BluetoothConnectionManager.getInstance().getBtServiceProvider().termService();
					}
				break;

				case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
					Log.d( TAG, "SCAN_MODE_CONNECTABLE" );
					// Reuses the variable declared in the SCAN_MODE_NONE case, which is in scope
					// across the whole switch block but unassigned on this path.
					serviceProvider =
							BluetoothConnectionManager.getInstance().getBtServiceProvider();
					PrefsManager prefs = new PrefsManager( context );

					// Settings are reloaded first because triggerScan reads the last device and
					// demo mode, and does nothing without a device or in demo mode.
					serviceProvider.initServiceWithParameters(
							prefs.getLastDevice(),
							prefs.getDemoMode(),
							prefs.getBluetoothDelayMs());
					serviceProvider.triggerScan();
				break;

				case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
					Log.d( TAG, "SCAN_MODE_CONNECTABLE_DISCOVERABLE" );
				break;
			}
		}
	}
}
