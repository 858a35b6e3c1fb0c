/*
 * Runs a bound Android service that owns one BLE GATT connection to a device and relays its events
 * in two ways: direct calls on an optional IGattCallbacks handler, and intent broadcasts carrying
 * the ACTION_ and EXTRA_ keys below. initialize() must run first, since it obtains the adapter,
 * creates the main-loop Handler and the PrefsManager that the connect and callback paths read. The
 * usual flow is connect(), then the callback's connected event, then delayed service discovery,
 * then setCharacteristicNotification() on a serial characteristic. The descriptor-write callback
 * then reports setup, after which writeCharacteristic() sends data and the handler gets
 * onClearToSend per completed write. The connection state field is written under the mGattCallback
 * monitor, which disconnect(true) also waits on until the disconnected callback notifies it.
 */
package tv.lanvalix.unicableclient.bluetooth.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.ui.settings.gatt.SampleGattAttributes;

public class BluetoothLeService extends Service {

    /**
     * Receiver of connection, discovery, setup, write-completion and incoming-data events. Each
     * method is called from mGattCallback before the matching broadcast goes out, and only when a
     * handler has been set.
     */
    public interface IGattCallbacks {
        void onConnected(BluetoothDevice deviceName);
        void onServicesDiscovered();
        void onSetup();
        void onClearToSend();
        void onDisconnected();
        void onDataAvailable(byte[] data);
    }

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private Handler mMainLoopHandler;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    /**
     * Holds one of the STATE_ constants below; writes go through synchronized (mGattCallback) so
     * that disconnect(true) can wait on the same monitor.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private boolean mBound = false;
    /**
     * Single optional listener; every call site checks it for null, so a service with no handler
     * still sends broadcasts.
     */
    private IGattCallbacks mHandler;

    private PrefsManager mPrefsManager;

    public void setHandler(IGattCallbacks handler) {
        mHandler = handler;
    }

    /**
     * Intent actions sent with sendBroadcast; receivers must register for these exact strings.
     */
    public final static String ACTION_GATT_CONNECTING =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_CONNECTED =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTING =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTING";
    public final static String ACTION_GATT_DISCONNECTED =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_CONNECTION_FAILED =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTION_FAILED";
    public final static String ACTION_GATT_SERVICE_SET_UP =
            "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP";


    /**
     * Carries an int GATT status on connection actions, or the raw byte[] packet on
     * ACTION_DATA_AVAILABLE for the serial characteristics, so readers must know which action they
     * got.
     */
    public final static String EXTRA_DATA =
            "tv.lanvalix.unicableclient.bluetooth.service.EXTRA_DATA";
    /**
     * Used only for characteristics other than the serial ones, as text followed by a newline and
     * a hex dump.
     */
    public final static String EXTRA_DATA_GENERAL =
            "tv.lanvalix.unicableclient.bluetooth.service.EXTRA_DATA_GENERAL";

    public final static UUID UUID_SERIAL_COM_SERVICE_V1 =
            UUID.fromString(SampleGattAttributes.SERIAL_COM_SERVICE_V1);
    public final static UUID UUID_SERIAL_COM_SERVICE_V2 =
            UUID.fromString(SampleGattAttributes.SERIAL_COM_SERVICE_V2);
    public final static UUID UUID_SERIAL_COM_INTERFACE_WRITE_NOTIFY =
            UUID.fromString(SampleGattAttributes.SERIAL_COM_INTERFACE_WRITE_NOTIFY);
    public final static UUID UUID_SERIAL_COM_INTERFACE_NOTIFY =
            UUID.fromString(SampleGattAttributes.SERIAL_COM_INTERFACE_NOTIFY);
    public final static UUID UUID_SERIAL_COM_INTERFACE_WRITE =
            UUID.fromString(SampleGattAttributes.SERIAL_COM_INTERFACE_WRITE);

    /**
     * Descriptor written by setCharacteristicNotification; a successful write of it is what
     * onDescriptorWrite treats as setup complete.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG =
            "00002902-0000-1000-8000-00805f9b34fb";

    // Various connection states.
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_DISCONNECTING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Sends a bare action with no extras, used for success cases.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Adds a GATT status code as an int under EXTRA_DATA, used when a connection change reports a
     * non-success status.
     */
    private void broadcastUpdate(final String action, int status) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, status);
        sendBroadcast(intent);
    }

    /**
     * Builds an ACTION_DATA_AVAILABLE-style intent from a characteristic's current value, choosing
     * the payload by UUID.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Serial interface characteristics carry raw packets, which are also passed to the handler
        if (UUID_SERIAL_COM_INTERFACE_WRITE_NOTIFY.equals(characteristic.getUuid()) ||
            UUID_SERIAL_COM_INTERFACE_NOTIFY.equals(characteristic.getUuid())) {

            final byte[] packet = characteristic.getValue();
            // Empty or null values are not attached, but the broadcast is still sent and the
            // handler still receives the value as it is, possibly null.
            if (packet != null && packet.length > 0) intent.putExtra(EXTRA_DATA, packet);

            if (mHandler != null) mHandler.onDataAvailable(packet);
        } else {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                // Each byte becomes two uppercase hex digits and a space; for the bytes 0x41 and
                // 0x0A the extra is "A", a newline, a newline, then "41 0A ".
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(EXTRA_DATA_GENERAL,
                        new String(data) + "\n" + stringBuilder.toString());
            }
        }
        sendBroadcast(intent);
    }


    /**
     * Single callback instance passed to every connectGatt call; it also serves as the lock object
     * for mConnectionState and the wait and notify pair used by disconnect(true).
     */
    private final BluetoothGattCallback mGattCallback =
        new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {

                Log.d(TAG, "Connection state changed: " + newState + ". Caller GATT is: " + gatt);

                // Nothing below can run without the GATT object, since discovery is scheduled on
                // it.
                if (gatt == null) {
                    Log.e(TAG, "Null GATT, skipping!");
                    return;
                }

                // A mismatch or a closed field is only logged; the event is still processed using
                // the gatt passed in, not mBluetoothGatt.
                if (mBluetoothGatt == null) Log.e(TAG,"GATT object is closed! Caller GATT is: "+ gatt);
                else {
                    if (mBluetoothGatt != gatt) Log.e(TAG, "GATT object not match!");
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (mHandler != null) mHandler.onConnected(gatt.getDevice());
                    synchronized (mGattCallback) { mConnectionState = STATE_CONNECTED; }
                    Log.i(TAG, "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.i(TAG, "Attempting to start service discovery");

                        // Discovery is posted to the main-loop handler instead of being run inside
                        // the callback, optionally delayed by the user-set preference; for example
                        // a 300 ms setting starts discovery 300 ms after the connect event.
                        final int delay = mPrefsManager.getBluetoothDelayMs();
                        if (delay > 0) {
                            mMainLoopHandler.postDelayed(() -> discoverServices(gatt), delay);
                        } else {
                            mMainLoopHandler.post(() -> discoverServices(gatt));
                        }

                        // ACTION_GATT_CONNECTED is sent on every connected event; a non-success
                        // status adds it as an extra, and in that case no discovery is scheduled.
                        broadcastUpdate(ACTION_GATT_CONNECTED);

                    } else broadcastUpdate(ACTION_GATT_CONNECTED, status);

                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    // STATE_CONNECTING
                    synchronized (mGattCallback) { mConnectionState = STATE_CONNECTING; }
                    broadcastUpdate(ACTION_GATT_CONNECTING);
                    Log.i(TAG, "Connecting to GATT server.");

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    // STATE_DISCONNECTED
                    if (mHandler != null) mHandler.onDisconnected();
                    // notifyAll wakes a disconnect(true) caller blocked in mGattCallback.wait,
                    // which then sees the state is no longer connected and returns early instead
                    // of waiting out its timeout.
                    synchronized (mGattCallback) {
                        mConnectionState = STATE_DISCONNECTED;
                        mGattCallback.notifyAll();
                    }

                    // The disconnect broadcast carries the status only when it is not
                    // GATT_SUCCESS, matching the connected case.
                    if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    else broadcastUpdate(ACTION_GATT_DISCONNECTED, status);
                    Log.i(TAG, "Disconnected from GATT server.");

                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    // STATE_DISCONNECTING
                    synchronized (mGattCallback) { mConnectionState = STATE_DISCONNECTING; }
                    broadcastUpdate(ACTION_GATT_DISCONNECTING);
                    Log.i(TAG, "Disconnecting from GATT server.");
                }

                // Non-success status
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // Any non-success status, in any new state, is reported to analytics with the
                    // raw code, the new state and, for the listed codes, a readable name.
                    final Bundle b = new Bundle();
                    b.putInt("bt_status_code", status);
                    b.putInt("bt_status_state", newState);

                    switch (status) {
                        case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                            Log.e(TAG, "Connection state error: GATT_READ_NOT_PERMITTED");
                            b.putString("bt_status_message", "GATT_READ_NOT_PERMITTED");
                            break;
                        case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                            Log.e(TAG, "Connection state error: GATT_WRITE_NOT_PERMITTED");
                            b.putString("bt_status_message", "GATT_WRITE_NOT_PERMITTED");
                            break;
                        case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                            Log.e(TAG, "Connection state error: GATT_INSUFFICIENT_AUTHENTICATION");
                            b.putString("bt_status_message", "GATT_INSUFFICIENT_AUTHENTICATION");
                            break;
                        case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                            Log.e(TAG, "Connection state error: GATT_REQUEST_NOT_SUPPORTED");
                            b.putString("bt_status_message", "GATT_REQUEST_NOT_SUPPORTED");
                            break;
                        case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                            Log.e(TAG, "Connection state error: GATT_INSUFFICIENT_ENCRYPTION");
                            b.putString("bt_status_message", "GATT_INSUFFICIENT_ENCRYPTION");
                            break;
                        case BluetoothGatt.GATT_INVALID_OFFSET:
                            Log.e(TAG, "Connection state error: GATT_INVALID_OFFSET");
                            b.putString("bt_status_message", "GATT_INVALID_OFFSET");
                            break;
                        case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                            Log.e(TAG, "Connection state error: GATT_INVALID_ATTRIBUTE_LENGTH");
                            b.putString("bt_status_message", "GATT_INVALID_ATTRIBUTE_LENGTH");
                            break;
                        case BluetoothGatt.GATT_FAILURE:
                            Log.e(TAG, "Connection state error: GATT_FAILURE");
                            b.putString("bt_status_message", "GATT_FAILURE");
                            break;
                        case 143: // GATT_CONNECTION_CONGESTED
                            Log.e(TAG, "Connection state error: GATT_CONNECTION_CONGESTED");
                            b.putString("bt_status_message", "GATT_CONNECTION_CONGESTED");
                            break;
                        // Unlisted codes are still logged to analytics, just without the
                        // bt_status_message entry.
                        default:
                            Log.e(TAG, "Connection state error, status: " + status);
                    }
                    if (mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("bt_status_error", b);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Failed discovery is only logged: neither the handler nor receivers hear about
                // it, so a caller waiting for services discovered gets no event.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (mHandler != null) mHandler.onServicesDiscovered();
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                } else Log.w(TAG, "onServicesDiscovered() error: " + status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                // Only successful reads reach broadcastUpdate, which routes serial characteristics
                // to the handler as well.
                if (status == BluetoothGatt.GATT_SUCCESS) broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                else Log.d(TAG, "onCharacteristicRead() error: " + status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                // onClearToSend is called whether or not the write succeeded, so a sender pacing
                // writes on this event keeps going after a failed write.
                if (status != BluetoothGatt.GATT_SUCCESS)
                    Log.d(TAG, "onCharacteristicWrite() error: " + status);
                if (mHandler != null) mHandler.onClearToSend();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // Notifications go through the same path as reads, giving both the raw packet to
                // the handler and an ACTION_DATA_AVAILABLE broadcast.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt,
                                         BluetoothGattDescriptor descriptor,
                                         int status) {
                if (status != BluetoothGatt.GATT_SUCCESS)
                    Log.d(TAG, "onDescriptorRead() error: " + status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                                          BluetoothGattDescriptor descriptor,
                                          int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Only writes to the client configuration descriptor count as setup; other
                    // descriptor writes are ignored even on success.
                    if (descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
                        if (mHandler != null) mHandler.onSetup();

                        // The setup broadcast trails the handler call by the preference delay plus
                        // one second; a 200 ms setting gives 1200 ms.
                        final int delay = mPrefsManager.getBluetoothDelayMs() + 1000;
                        mMainLoopHandler.postDelayed(() ->
                                broadcastUpdate(ACTION_GATT_SERVICE_SET_UP), delay);
                    }
                } else Log.d(TAG, "onDescriptorWrite() error: " + status);
            }
    };

    /**
     * Logs the GATT field, which is always null at construction.
     */
    public BluetoothLeService() {
        Log.d(TAG, "Reloading service object: " + mBluetoothGatt);
    }

    /**
     * Read without the lock, so the value may lag a write made under the lock on another thread.
     */
    public int getConnectionState() { return mConnectionState; }

    public BluetoothAdapter getAdapter() { return mBluetoothAdapter; }

    /**
     * Lets clients in the same process that bind to the service get the instance directly and call
     * its public methods.
     */
    public class LocalBinder extends Binder { // Used by bound mode clients
        public BluetoothLeService getService() { return BluetoothLeService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Records that a client is bound; onUnbind clears it.
        mBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT connection and forgets the device address, so the next
        // connect() goes through connectCommon.
        mBound = false;
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Must be called after binding and before connect; returns false when the system has no
     * Bluetooth manager or adapter, logging an analytics event for each case.
     */
    public boolean initialize() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The manager is fetched once and kept across later calls; the adapter, Handler and
        // PrefsManager are replaced on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                mFirebaseAnalytics.logEvent("bt_service_mgr_ev", null);
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            mFirebaseAnalytics.logEvent("bt_service_adapter_ev", null);
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // The Handler binds to the looper of the thread calling initialize, so that thread is
        // where discovery and the delayed setup broadcast run.
        mMainLoopHandler = new Handler();
        mPrefsManager = new PrefsManager(this);
        Log.d(TAG, "Init done");
        return true;
    }


    /**
     * Returns true when a connection attempt was started, not when it finished; completion arrives
     * through mGattCallback.
     */
    public boolean connect(final String address) throws DeadObjectException {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()){
            Log.w(TAG, "BluetoothAdapter is disabled.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");

            synchronized (mGattCallback) { mConnectionState = STATE_CONNECTING; }
            if (mBluetoothGatt.connect()) return true;
            else {
                // A refused reconnect restores the disconnected state so getConnectionState does
                // not stay at connecting.
                synchronized (mGattCallback) { mConnectionState = STATE_DISCONNECTED; }
                return false;
            }
        }
        return connectCommon(address);
    }

    /**
     * Creates a new GATT client for the address and records it as the current device.
     */
    private boolean connectCommon(String address) throws DeadObjectException {

        BluetoothDevice device;

        try {
            // An invalid address makes getRemoteDevice throw; it is caught and treated like a
            // missing device.
            device = mBluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            e.printStackTrace();
            device = null;
        }

        if (device == null) {
            Log.w(TAG, "Device not found. Unable to connect.");
            return false;
        }

        // If the system already lists the device as GATT-connected, the state is set to connected
        // at once.
        if (!getConnectedDevices().contains(device)) {
            synchronized (mGattCallback) { mConnectionState = STATE_CONNECTING; }
        } else {
            Log.d(TAG, "Already connected to: " + address);
            synchronized (mGattCallback) { mConnectionState = STATE_CONNECTED; }
        }

        if (mBluetoothGatt != null) mBluetoothGatt.close();
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // autoConnect is false, so the system tries a direct connection; on API 23 and later
            // the LE transport is forced.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback,
                    BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }

        // When the preference is on, the cached attribute database is cleared right after the new
        // client is created, before discovery.
        if (mPrefsManager.getRefreshDeviceCacheEnabled()) refreshDeviceCache(mBluetoothGatt);

        Log.d(TAG, "Trying to create a new connection.");
        Log.d(TAG, "Gatt set to: " + mBluetoothGatt + ", callback: " + mGattCallback);
        // Stored only after a device was found, so connect() can choose the reuse path the next
        // time.
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * Static and null-tolerant because it runs later from a posted task, by which time the gatt it
     * was given may no longer be the current one.
     */
    private static void discoverServices(BluetoothGatt gatt) {
        if (gatt == null) return;
        gatt.discoverServices();
    }

    // Clears the cached GATT database through the hidden BluetoothGatt.refresh() method
    private static boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            if (gatt == null) return false;

            // Looks up a public method named refresh by reflection; a lookup or call that fails
            // lands in the empty catch and returns false.
            final Method localMethod = gatt.getClass().getMethod("refresh");

            if (localMethod != null) return (Boolean) localMethod.invoke(gatt);
        }
        catch (Exception localException) { }
        return false;
    }


    /**
     * With waitForDisconnect true the caller blocks for up to about 3 seconds until the callback
     * reports a state other than connected; with false it only asks the stack to disconnect.
     */
    public void disconnect(boolean waitForDisconnect) throws DeadObjectException {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Uses the same cache-refresh preference as connectCommon, clearing the cache before
        // disconnecting.
        if (mPrefsManager.getRefreshDeviceCacheEnabled()) refreshDeviceCache(mBluetoothGatt);

        if (waitForDisconnect) {
            boolean timedOut;

            // The monitor is taken before disconnect() is called so a quick disconnected callback
            // cannot notify before this thread is waiting; wait releases the monitor, letting the
            // callback enter its synchronized block.
            synchronized (mGattCallback) {
                boolean timeoutRemaining;
                final long disconnectStarted = System.currentTimeMillis();
                final long disconnectDeadline = disconnectStarted + 3000;

                mBluetoothGatt.disconnect();
                timeoutRemaining = System.currentTimeMillis() <= disconnectDeadline;
                timedOut = !timeoutRemaining;

                // Waits in 500 ms slices and checks the deadline after each, so an interrupt or a
                // missed notify costs at most half a second before the next check.
                while (mConnectionState == STATE_CONNECTED && !timedOut) {
                    try {
                        mGattCallback.wait(500);
                    } catch (InterruptedException e) { /* ignore */ }

                    timeoutRemaining = System.currentTimeMillis() <= disconnectDeadline;
                    timedOut = !timeoutRemaining;
                }
                // 3000 minus the time left equals the time spent since disconnectStarted; a
                // disconnect confirmed 700 ms after it began logs 700 ms.
                Log.d(TAG, String.format(Locale.ENGLISH,"BT disconnect took: %d ms", 3000 - (disconnectDeadline - System.currentTimeMillis())));

            }
            // A timeout is only logged and recorded in analytics; the method returns normally
            // either way.
            if (timedOut) {
                mFirebaseAnalytics.logEvent("bt_disconnect_timeout", null);
                Log.w(TAG, "BT disconnect timeout");
            }
        } else mBluetoothGatt.disconnect();
    }

    /**
     * Releases the GATT client and clears the stored address; calling it again does nothing.
     */
    public void close() {
        if (mBluetoothGatt == null) return;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        synchronized (mGattCallback) { mConnectionState = STATE_DISCONNECTED; }
        Log.e(TAG, "Gatt closed");
        notifyGattReleased();
    }

    /**
     * Clearing the address forces the next connect() to create a fresh client instead of reusing
     * one.
     */
    public void notifyGattReleased() {
        mBluetoothDeviceAddress = null;
    }

    /**
     * The result comes back in onCharacteristicRead, which broadcasts it only when the read
     * succeeded.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Sets the value on the characteristic object and starts the write; true means the write was
     * queued, and completion arrives as onClearToSend.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        characteristic.setValue(data);
        boolean retval = mBluetoothGatt.writeCharacteristic(characteristic);
        if (!retval) Log.e(TAG, "writeCharacteristic() " + characteristic.getUuid().toString() + " failed");
        return retval;
    }

    /**
     * For the two serial characteristics this also writes the client configuration descriptor,
     * whose successful write drives the setup events in onDescriptorWrite.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // This is specific to Data Notify
        if (UUID_SERIAL_COM_INTERFACE_WRITE_NOTIFY.equals(characteristic.getUuid()) ||
            UUID_SERIAL_COM_INTERFACE_NOTIFY.equals(characteristic.getUuid())) {
            final BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
        // Enables or disables local delivery of notifications for the characteristic, for every
        // characteristic passed in.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Returns null before a connection exists or after close(); the list is only filled after
     * services are discovered.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Rebuilds a device object from the stored address; returns null once close() has cleared it.
     */
    public BluetoothDevice getRemoteDevice() {
        return mBluetoothDeviceAddress == null || mBluetoothAdapter == null ? null :
                mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
    }
    public BluetoothDevice getRemoteDeviceForMac(String mac) {
        return mBluetoothAdapter == null ? null :
                mBluetoothAdapter.getRemoteDevice(mac);
    }

    /**
     * Uses the manager set by initialize, and lists GATT connections known to the whole system
     * rather than only this service's.
     */
    public List<BluetoothDevice> getConnectedDevices() {
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    /**
     * Asks the system manager about the device's GATT state; unlike getConnectionState, it does
     * not read this service's own field.
     */
    public int getConnectionStateForDevice(BluetoothDevice device) {
        return mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

    }
}
