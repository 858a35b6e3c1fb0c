/*
 * Connects an activity's lifecycle to the Bluetooth LE connection. onCreate finds or adds a
 * retained BluetoothController fragment and pushes signal-scaling settings from preferences into
 * OduCom. It then creates a BTDelegate and forwards onCreate/onDestroy and onStart/onStop to it;
 * the delegate registers an adapter receiver for the first pair and a GATT-event receiver plus a
 * binder for the second. Binding the LE service goes through the fragment, which calls back
 * onServiceBind/onServiceUnbind here. requestConnection, releaseConnection and the GATT receiver
 * share the static mReleaseRequested flag: release sets it, a GATT connect clears it, and a GATT
 * disconnect passes it to notifyConnectionDown.
 */
package tv.lanvalix.unicableclient.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import tv.lanvalix.unicableclient.SatPalApplication;
import tv.lanvalix.unicableclient.bluetooth.BleDeviceMonitor;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.bluetooth.BluetoothServiceProvider;
import tv.lanvalix.unicableclient.bluetooth.service.BluetoothLeService;
import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;

/**
 * Implementing OnFragmentInteractionListener is required: BluetoothController.attachPriv throws a
 * RuntimeException when attached to an activity that does not implement it.
 */
public class BTActivity extends AppCompatActivity
    implements BluetoothController.OnFragmentInteractionListener
{
    private static final String TAG = BTActivity.class.getSimpleName();

    /**
     * Assigned only in onCreate, and every lifecycle override dereferences it, so they depend on
     * onCreate having run first.
     */
    private BTDelegate mBtDelegate;

    private SatPalApplication mSpApp;
    /**
     * Supplies the stored last device address that requestConnection compares against, and is
     * cleared by releaseConnection.
     */
    private PrefsManager mPrefsManager;

    @Override
    protected void attachBaseContext(Context context) {
        // The activity's base context is whatever LocaleHelper.onAttach returns for the incoming
        // context; this is set before onCreate reads any resources.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment calls setRetainInstance(true), so after a configuration change the existing
        // instance is found here by tag and reused instead of adding a second controller.
        BluetoothController connectionController = (BluetoothController)
                getFragmentManager().findFragmentByTag("BluetoothConnectionController");

        if (connectionController == null) {
            connectionController = BluetoothController.newInstance();
            // commit() runs asynchronously, but the instance is handed straight to the delegate
            // below, so nothing waits for the transaction to execute.
            getFragmentManager().beginTransaction()
                .add(connectionController, "BluetoothConnectionController").commit();
        }

        mSpApp = (SatPalApplication) getApplication();
        mPrefsManager = new PrefsManager(this);

        // Signal smoothing and percentage scaling are set statically in OduCom from preferences
        // before the delegate starts any Bluetooth work.
        OduCom.SetSmoothingFactor(mPrefsManager.getSmoothingFactor(10));

        SignalConfiguration config = SignalConfiguration.fromPref(mPrefsManager);

        // Strength bounds are converted with TransponderData.strengthToDbm before reaching OduCom,
        // while the quality bounds below are passed unconverted, together with the configured
        // quality source.
        OduCom.SetSignalStrengthPercent(
                TransponderData.strengthToDbm(config.getStrengthLevels().zeroPercentLevel),
                TransponderData.strengthToDbm(config.getStrengthLevels().hundredPercentLevel));

        OduCom.SetSignalQualityPercent(config.getQualityPercentSource(),
                config.getQualityLevels().zeroPercentLevel,
                config.getQualityLevels().hundredPercentLevel);

        // The activity itself is the delegate's context, so its receivers are registered on this
        // activity.
        mBtDelegate = BTDelegate.createBTDelegate(this, connectionController);
        mBtDelegate.onCreate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the adapter-state receiver that mBtDelegate.onCreate registered.
        mBtDelegate.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBtDelegate.onStart(this);
    }

    /**
     * Forwards a given activity to the delegate without any framework lifecycle call; only
     * onStop(Activity) uses the activity, for its isChangingConfigurations check.
     */
    protected void onStart(Activity activity) {
        mBtDelegate.onStart(activity);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBtDelegate.onStop(this);
    }

    /**
     * The delegate keeps or drops the binder registration depending on whether this activity is
     * changing configurations.
     */
    protected void onStop(Activity activity) {
        mBtDelegate.onStop(activity);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Reached through BluetoothController.bindService. Binding on the application context with the
     * application's shared serviceConnection keeps the binding independent of this activity
     * instance; BIND_AUTO_CREATE starts the service if it is not running.
     */
    @Override
    public void onServiceBind() {
        Intent bindIntent;
        bindIntent = new Intent(this, BluetoothLeService.class);
        getApplicationContext().bindService(bindIntent, mSpApp.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceUnbind() {
        // Must use the same context and connection object as onServiceBind. Android throws
        // IllegalArgumentException when that connection is not currently bound.
        getApplicationContext().unbindService(mSpApp.serviceConnection);
    }


    /**
     * A null address is ignored. If a different last device is stored, the current connection is
     * released first. Example: last "A", request "B" leads to releaseConnection and then init for
     * "B"; requesting "A" again, or having no stored device, goes straight to init.
     */
    protected void requestConnection(String deviceAddress) {
        if (deviceAddress == null) {
            return;
        }

        String lastDevice = mPrefsManager.getLastDevice();

        if (lastDevice != null && !deviceAddress.equals(lastDevice)) {
            releaseConnection();
        }

        BluetoothConnectionManager.getInstance().getBtServiceProvider()
            .initServiceForKnownDevice(deviceAddress);

    }

    protected void releaseConnection() {
        // The flag is set before termService, so any GATT disconnect handled while it is set
        // reports a requested release to notifyConnectionDown.
        BTDelegate.mReleaseRequested = true;

        // After clearing, onStart and the scan-mode receiver pass a null last device to
        // initServiceWithParameters.
        mPrefsManager.setLastDevice(null);
        BluetoothConnectionManager.getInstance().getBtServiceProvider().termService();
    }

    /**
     * Lifecycle callbacks dispatched by the activity to its {@link BTDelegate}.
     */
    public interface IBTDelegateCallbacks {
        /**
         * The activity calls onCreate, then pairs of onStart/onStop, then onDestroy; each receiver
         * is registered in one method of a pair and unregistered in the other.
         */
        void onCreate();
        void onDestroy();
        void onStart(Activity activity);
        void onStop(Activity activity);
    }

    /**
     * <h1>BTDelegate manages the bluetooth stuff during the lifecycle of an activity</h1>
     */
    public static class BTDelegate implements IBTDelegateCallbacks {


        private BluetoothController mBluetoothController;
        private PrefsManager mPrefsManager;
        private Context mContext;

        /**
         * Static, so the value is shared by every delegate and survives activity recreation. Only
         * releaseConnection sets it, and only the GATT connected branch clears it.
         */
        private static boolean mReleaseRequested;

        /* CALLBACK RECEIVERS */

        /**
         * Broadcast receiver for {@link BluetoothAdapter} state change
         */
        private BroadcastReceiver mBtAdapterStateReceiver = new BroadcastReceiver() {
            // Handles adapter-level broadcasts. Only STATE_TURNING_OFF, SCAN_MODE_CONNECTABLE and
            // SCAN_MODE_NONE act on them; the other cases only log.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    Log.d(BTActivity.TAG, "ACTION_STATE_CHANGED");
                    // BluetoothAdapter.ERROR as the default means a missing extra matches no case
                    // and the switch does nothing.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.d(BTActivity.TAG, "STATE_OFF");

                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.d(BTActivity.TAG, "STATE_ON");

                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.d(BTActivity.TAG, "STATE_TURNING_OFF");
                            // While the adapter turns off, the LE service is notified that its
                            // GATT is released, but only when the manager currently has a service
                            // instance.
                            BluetoothLeService btService = BluetoothConnectionManager.getInstance().getBluetoothLeService();
                            if (btService != null) {
                                btService.notifyGattReleased();
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.d(BTActivity.TAG, "STATE_TURNING_ON");
                            break;
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    Log.d(BTActivity.TAG, "ACTION_CONNECTION_STATE_CHANGED");
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_CONNECTED:
                            Log.d(BTActivity.TAG, "STATE_CONNECTED");
                            break;
                        case BluetoothAdapter.STATE_CONNECTING:
                            Log.d(BTActivity.TAG, "STATE_CONNECTING");
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTED:
                            Log.d(BTActivity.TAG, "STATE_DISCONNECTED");
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTING:
                            Log.d(BTActivity.TAG, "STATE_DISCONNECTING");
                            break;
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    Log.d(BTActivity.TAG, "ACTION_DISCOVERY_FINISHED");
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                    Log.d(BTActivity.TAG, "ACTION_DISCOVERY_STARTED");
                } else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                    Log.d(BTActivity.TAG, "ACTION_SCAN_MODE_CHANGED");
                    final int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE,
                            BluetoothAdapter.ERROR);

                    switch (mode) {
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                            Log.d(BTActivity.TAG, "SCAN_MODE_CONNECTABLE");

                            BluetoothServiceProvider btServiceProvider =
                                    BluetoothConnectionManager.getInstance().getBtServiceProvider();
                            // Reads fresh preferences from the receiving context instead of the
                            // delegate's mPrefsManager.
                            PrefsManager prefsManager = new PrefsManager(context);

                            // use the preferences
                            btServiceProvider.initServiceWithParameters(prefsManager.getLastDevice(),
                                    prefsManager.getDemoMode(), prefsManager.getBluetoothDelayMs());

                            // The scan is triggered only after the service has been initialised
                            // with the stored device, demo mode and delay.
                            btServiceProvider.triggerScan();

                            break;
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                            Log.d(BTActivity.TAG, "SCAN_MODE_CONNECTABLE_DISCOVERABLE");
                            break;
                        case BluetoothAdapter.SCAN_MODE_NONE:
                            Log.d(BTActivity.TAG, "SCAN_MODE_NONE");
                            // The GATT is disconnected synchronously before termService, so the
                            // disconnect finishes before the service is terminated.
                            if (BluetoothConnectionManager.getInstance().getBtServiceProvider() != null) {
                                // synchronously disconnect the GATT, if connected
                                BluetoothConnectionManager.getInstance().disconnectSync();
                                // terminate the LE service
                                BluetoothConnectionManager.getInstance().getBtServiceProvider().termService();
                            }
                            break;
                    }
                }
            }
        };

        /**
         * Set on GATT connect and reused on disconnect, so both branches pass the same device to
         * dbgConnectionState.
         */
        private BluetoothDevice mDbgCachedDevice;
        /**
         * Broadcast receiver for the custom GATT events of the LE service.
         */
        private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // ACTION_GATT_SERVICES_DISCOVERED is registered but has no branch here.
                if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED".equals(action)) {
                    // remember the last device if notified of a successful connection
                    final BluetoothDevice device = BluetoothConnectionManager.getInstance().getConnectedDevice();
                    // The address is saved only when the manager reports a connected device;
                    // otherwise the stored last device is left unchanged.
                    if (device != null) {
                        mPrefsManager.setLastDevice(device.getAddress());
                    }
                    // debug the connected device cache
                    mDbgCachedDevice = BluetoothConnectionManager.getInstance().getBluetoothLeService().getRemoteDevice();

                    BluetoothConnectionManager.getInstance().dbgConnectedDevices();
                    BluetoothConnectionManager.getInstance().dbgConnectionState(mDbgCachedDevice);


                    // clear the flag
                    BTDelegate.mReleaseRequested = false;

                    // The flag is cleared before the provider is notified, so a later disconnect
                    // counts as requested only if releaseConnection runs again.
                    BluetoothConnectionManager.getInstance().getBtServiceProvider().notifyConnectionUp();

                } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // debug the connected device cache
                    BluetoothConnectionManager.getInstance().dbgConnectedDevices();
                    BluetoothConnectionManager.getInstance().dbgConnectionState(mDbgCachedDevice);

                    BluetoothServiceProvider btServProv = BluetoothConnectionManager.getInstance().getBtServiceProvider();

                    // Passes whether releaseConnection set the flag since the last successful
                    // connect.
                    btServProv.notifyConnectionDown(BTDelegate.mReleaseRequested);

                } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTION_FAILED".equals(action)) {
                    // force disconnect
                    BluetoothConnectionManager.getInstance().disconnect();
                }
                else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP".equals(action)) {
                    // fetch the indispensable data
                    DeviceCommunicationManager.getInstance().getProgFirmwareVersion();
                    // Requested once the service is set up, after the firmware version request.
                    DeviceCommunicationManager.getInstance().getProgSn();
                }
            }
        };

        /**
         * Use the {@link #createBTDelegate(Context, BluetoothController)} instead.
         */
        private BTDelegate(Context context, BluetoothController controller) {
            // The context is retained for registering and unregistering receivers.
            mContext = context;
            mPrefsManager = new PrefsManager(context);
            mBluetoothController = controller;
        }

        @Override
        public void onCreate() {

            // The null-context guard, repeated in each callback, turns the callback into a no-op.
            if (mContext == null) {
                return;
            }

        /*
        First configure the app to observe bluetooth radio state changes
         */
            final IntentFilter btAdapterStateAction = new IntentFilter();
            // register for adapter state changes
            btAdapterStateAction.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // register for connection state changes, relative to the adapter
            btAdapterStateAction.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            // register for discovery finished/started callbacks
            btAdapterStateAction.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            btAdapterStateAction.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            // register for scan mode changes
            btAdapterStateAction.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

            // Registered for the delegate's whole lifetime, from onCreate to onDestroy, unlike the
            // GATT receiver, which lives only between onStart and onStop.
            mContext.registerReceiver(mBtAdapterStateReceiver, btAdapterStateAction);
        }

        @Override
        public void onDestroy() {

            if (mContext == null) {
                return;
            }

            // Must pair with the registration in onCreate; Android throws IllegalArgumentException
            // for a receiver that is not registered.
            mContext.unregisterReceiver(mBtAdapterStateReceiver);
        }

        @Override
        public void onStart(Activity activity) {
            if (mContext == null) {
                return;
            }

            final boolean demoMode = mPrefsManager.getDemoMode();

            // Acts only when preferences and manager disagree. Switching into demo mode also
            // cancels any running BLE scan.
            if (demoMode != BluetoothConnectionManager.getInstance().isDemoMode()) {
                 // set the demo mode according to the preferences
                BluetoothConnectionManager.getInstance().setDemoMode(demoMode);
                if (demoMode) {
                    // stop the scanner, if active
                    BleDeviceMonitor.getInstance().cancelScan();
                }
            }

             // start the service, if not already done, using the stored parameters
            BluetoothConnectionManager.getInstance().getBtServiceProvider()
                    .initServiceWithParameters(mPrefsManager.getLastDevice(), demoMode,
                            mPrefsManager.getBluetoothDelayMs());

            // Runs after init: if the service is set up but no link is up, it is terminated, so
            // starting without a connection leaves the service stopped.
            if (! BluetoothConnectionManager.getInstance().isLinkUp()
                && BluetoothConnectionManager.getInstance().getBtServiceProvider().isSetup()) {

                // terminate the service while the link is down
                BluetoothConnectionManager.getInstance().getBtServiceProvider().termService();
            }

            /*
            Register for the custom GATT events
             */

            final IntentFilter gattFilter = new IntentFilter();
            // These action strings must match exactly the ones mGattUpdateReceiver compares
            // against, or the events are never handled.
            gattFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED");
            gattFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICES_DISCOVERED");
            gattFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
            gattFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP");
            gattFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTION_FAILED");
            // schedule a broadcast receiver on the application/activity context
            ContextCompat.registerReceiver(mContext, mGattUpdateReceiver, gattFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            /*
            register the fragment to respond to notifications from the LE service
             */
            BluetoothConnectionManager.getInstance().registerBinder(mBluetoothController);
        }

        @Override
        public void onStop(Activity activity) {
            if (mContext == null) {
                return;
            }
            /*
            unregister the LE service callbacks
             */

            mContext.unregisterReceiver(mGattUpdateReceiver);


            /*
            Only unregister the binder if the activity is not running just a configuration change
             */
            if (! activity.isChangingConfigurations()) {

                // During a configuration change the registration is kept; the retained fragment is
                // the same instance that the recreated activity passes again on its next onStart.
                BluetoothConnectionManager.getInstance().unregisterBinder(mBluetoothController);

            }

        }

        /**
         * Creates a delegate instance managing the bluetooth connection with retained instances.
         *
         * @param context
         * @param controller A retained bluetooth service binding UI fragment.
         * @return a new instance of the BTDelegate class.
         */
        public static BTDelegate createBTDelegate(Context context, BluetoothController controller) {
            // The only way to build a delegate, since the constructor is private.
            return new BTDelegate(context, controller);
        }
    }
}
