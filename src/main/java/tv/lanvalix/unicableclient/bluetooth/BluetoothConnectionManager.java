/*
 * Singleton that joins one Bluetooth LE service to the device communication manager, passing bytes
 * both ways through the inner DataBuffer. init wires everything: it builds the communication
 * manager, hands it the DataBuffer through comInit, and creates the service provider whose
 * callbacks connect, disconnect and run standby transitions. beginConnection stores the bound
 * service and makes this object its callback handler; onServicesDiscovered then picks the GATT
 * characteristic, and onSetup marks the link up and starts the managers. Received notifications
 * are queued by onDataAvailable and drained by DataBuffer.read. Outgoing messages go through
 * DataBuffer.write in 20-byte chunks, each held until onClearToSend or onDisconnected clears
 * mIsWriting.
 */
package tv.lanvalix.unicableclient.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import tv.lanvalix.unicableclient.bluetooth.io.BluetoothIO;
import tv.lanvalix.unicableclient.bluetooth.service.BluetoothLeService;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.helper.ExceptionHelper;
import tv.lanvalix.unicableclient.ui.interfaces.IBtServiceBinder;

// class for the management of a bluetooth connection
public class BluetoothConnectionManager implements BluetoothLeService.IGattCallbacks {

    // use this initial MTU only (it seams that 20 bytes is the max length for a single message)
    private final int BLE_CHUNK_SIZE = 20;

    private final static String TAG = BluetoothConnectionManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads; every caller shares this one instance, so all
     * connection state below is process-wide.
     */
    static private BluetoothConnectionManager ourInstance = new
            BluetoothConnectionManager();

    /**
     * Null until init runs, so registerBinder, unregisterBinder, beginConnection and term need a
     * prior init or they dereference null.
     */
    private BluetoothServiceProvider mBtServiceProvider;

    /**
     * Held weakly, so this manager does not keep the service alive; getBluetoothLeService yields
     * null when it was never set or has been collected, and each service call checks for that
     * first.
     */
    private WeakReference<BluetoothLeService> mBluetoothLeService;
    private DeviceCommunicationManager mComManager;
    /**
     * Set by onConnected and cleared by onDisconnected; it is not touched by connect or disconnect
     * themselves.
     */
    private BluetoothDevice mConnectedDevice = null;
    private GattServiceProvider mGattServiceProvider = null;
    /**
     * Despite the name, this is the characteristic that writeAsync writes to: the combined
     * write-notify characteristic under the first service version, the plain write characteristic
     * under the second. While null, every write fails.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;
    /**
     * Final and created with the instance, so the same buffer object survives reconnects; its
     * monitor also guards mIsWriting.
     */
    private final DataBuffer mDataBuffer = new DataBuffer();


    private boolean mInit = false;
    private boolean mStarted = false;
    private boolean mLinkUp = false;
    private boolean mDemoMode = false;
    /**
     * Overwritten by init on its first run; setDcssDetectionMode keeps it in step with the
     * communication manager.
     */
    private boolean mDcssDetectionMode = true;
    public BluetoothServiceProvider getBtServiceProvider() { return mBtServiceProvider; }

    public static BluetoothConnectionManager getInstance() {
        return ourInstance;
    }

    /**
     * Zero permits, so the acquire in onInitCompleted blocks until the standby-exit callback
     * releases one.
     */
    private BluetoothConnectionManager() {
        mSem = new Semaphore(0);
    }

    /**
     * Returns -1 only for a null context and 0 otherwise; once initialised, later calls change
     * nothing, including the mode flags, until term clears mInit.
     */
    public int init(Context context, boolean demoMode, boolean dcssDetectionMode, String appVer) {
        if (context == null) {
            return -1;
        }

        if (!mInit) {
            Log.d(TAG, "Connection manager init");
            mComManager = DeviceCommunicationManager.getInstance();
            mComManager.init(context);
            // The communication manager receives the same buffer that onDataAvailable fills and
            // that write sends through.
            mComManager.comInit(mDataBuffer);
            mDemoMode = demoMode;
            mComManager.setDcssDetectionMode(dcssDetectionMode);
            mDcssDetectionMode = dcssDetectionMode;
            mBtServiceProvider = new BluetoothServiceProvider(new BluetoothServiceProvider.BtServiceCallbacks() {
                @Override
                public void onServiceUp(String addr) {
                    Log.d(TAG, "BT service is up");

                    // start connection to the device unless one is already in progress

                    List<BluetoothDevice> devices = getDbgConnectedDevices();
                    for (BluetoothDevice dev : devices) {
                        Log.d(TAG, "DBG connected devices: " + dev.getName() + " - " + dev.getAddress());
                    }

                    // When no service is held, this check is false and connect simply returns
                    // false.
                    if(!isConnectedOrConnecting()) {
                        connect(addr);
                    }
                }

                @Override
                public void onServiceDown() {
                    Log.d(TAG, "BT service is down");

                    // disconnect now
                    if (isConnected()) {
                        disconnectSync();
                    }
                }

                @Override
                public void onInitCompleted() {
                    Log.d(TAG, "Waking from standby");
                    // The callback may run on another thread; acquire has no timeout, so this
                    // thread stays blocked until the release, and an interrupt ends the wait
                    // silently.
                    mComManager.onStandbyExit(() -> {
                        mSem.release();
                    });
                    try {
                        mSem.acquire();
                    } catch (InterruptedException e) {
                    }
                    Log.d(TAG, "onStandbyExited");
                }

                @Override
                public void onTermCompleted() {
                    Log.d(TAG, "Entering standby");
                    final Semaphore enterSem = new Semaphore(0);
                    mComManager.onStandbyEnter(() -> {
                        enterSem.release();
                    });
                    // Unlike standby exit, entering standby waits at most 3000 ms, so shutdown
                    // proceeds even if the callback never fires; a late release goes to this
                    // call's own semaphore and does not affect the next transition.
                    try {
                        // The return value is ignored, so a timeout and a successful release are
                        // treated alike.
                        enterSem.tryAcquire(3000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                    Log.d(TAG, "onStandbyEntered");
                }
            }, new Handler());
            mInit = true;

            // start managers if demo mode is enabled
            if (isDemoMode()) {
                Log.d(TAG, "init: demo mode, starting");
                start();
            }
        }

        return 0;
    }

    /**
     * Does nothing unless initialised; afterwards init may run again and rebuild the service
     * provider.
     */
    public void term() {
        if (mInit) {
            Log.d(TAG, "Connection manager term");
            stop();
            mComManager.term();
            mBtServiceProvider.termService();
            mInit = false;
        }
    }

    /**
     * Returns -1 before init; repeated calls return 0 without restarting notifications. The
     * communication manager's demo mode is switched on here but never switched off.
     */
    public int start() {
        if (mInit) {
            if (!mStarted) {
                mComManager.deviceInfoNotifStart();
                if (mDemoMode) {
                    mComManager.setDemoMode(true);
                }
                mStarted = true;
                Log.d(TAG, "Connection manager started");
            }
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Always returns 0 and logs, even when nothing was started.
     */
    public int stop() {
        if (mStarted) {
            mComManager.deviceInfoNotifStop();
            mStarted = false;
        }
        Log.d(TAG, "Connection manager stopped");
        return 0;
    }

    /**
     * Registers the activity that must be notified on required bluetooth service operations</br>
     * The binder will request to bind/unbind from/to the bluetooth service when necessary
     * @param binder The activity that implements IBtServiceBinder
     * @return true if the binder is successfully registered
     */
    public boolean registerBinder(IBtServiceBinder binder) {
        mBtServiceProvider.registerBinder(binder);
        return true;
    }

    /**
     * Unregisters the activity that must be notified on required bluetooth service operations</br>
     * @param binder The activity that implements IBtServiceBinder
     * @return true if the binder is successfully unregistered
     */
    public boolean unregisterBinder(IBtServiceBinder binder) {
        mBtServiceProvider.unregisterBinder(binder);
        return true;
    }

    @Override
    public void onDataAvailable(byte[] data) {
        // Runs on the service's callback thread; put ignores null and copies the bytes, so the
        // caller's array may be reused.
        mDataBuffer.put(data);
    }

    @Override
    public void onClearToSend() {
        // One call releases the single chunk that write is waiting on; it takes the same monitor
        // that write waits on, so the notifyAll reaches it.
        synchronized (mDataBuffer) {
            mIsWriting = false;
            mDataBuffer.notifyAll();
        }
    }

    @Override
    public void onSetup() {
        // The link-down counterpart is in onDisconnected; start here returns -1 without effect if
        // init has not run.
        mComManager.onBluetoothLinkUp();
        mLinkUp = true;
        start();
    }

    @Override
    public void onConnected(BluetoothDevice conn) {
        mConnectedDevice = conn;
    }

    @Override
    public void onServicesDiscovered() {
        setupGatt();
    }

    @Override
    public void onDisconnected() {
        // The order matters: the characteristic is dropped before the writer is woken, so a write
        // that resumes finds no characteristic and its next writeAsync fails instead of waiting
        // for a clear-to-send that will not come.
        mConnectedDevice = null;
        mLinkUp = false;
        mComManager.onBluetoothLinkDown();
        mComManager.getOduInfo().invalidate();
        releaseGatt();
        synchronized (mDataBuffer) {
            mIsWriting = false;
            mDataBuffer.notifyAll();
        }
        // Purged last so bytes received on the old link are never read after a reconnect.
        mDataBuffer.purge();
    }

    /**
     * Null until beginConnection runs; exceptions caught before that pass a null instance to
     * ExceptionHelper.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    private Semaphore mSem;

    public void dbgConnectedDevices() {
        List<BluetoothDevice> devices = getDbgConnectedDevices();
        for (BluetoothDevice dev : devices) {
            Log.d(TAG, "Connected device: " + dev.getAddress() + ", " + dev.getName());
        }
    }

    /**
     * Returns a new empty list when no service is held, so callers can iterate without a null
     * check.
     */
    public List<BluetoothDevice> getDbgConnectedDevices() {

        List<BluetoothDevice> devices;
        if (getBluetoothLeService() != null) {
            devices = getBluetoothLeService().getConnectedDevices();
        } else {
            devices = new ArrayList<>();
        }
        return devices;
    }

    public void dbgConnectionState(BluetoothDevice dev) {
        if (dev == null) {
            return;
        }
        Log.d(TAG, getDbgConnectionState(dev));
    }

    public String getDbgConnectionState(BluetoothDevice dev) {
        int state;
        if (getBluetoothLeService() != null) {
            state = getBluetoothLeService().getConnectionStateForDevice(dev);
        } else {
            // -1 matches no profile state and falls through to STATE_UNKNOWN.
            state = -1;
        }
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";

            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";

            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";

            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";

            default:
                return "STATE_UNKNOWN";
        }
    }

    /**
     * When stopped, start is used, which forwards the flag only if it is true; start also returns
     * -1 before init, leaving just the stored flag, which isLinkUp still reads.
     */
    public void setDemoMode(boolean demoMode) {
        mDemoMode = demoMode;
        if (!mStarted) {
            start();
        } else {
            mComManager.setDemoMode(demoMode);
        }
    }

    public boolean isDemoMode() {
        return mDemoMode;
    }

    public boolean isDcssDetectionMode() {
        return mDcssDetectionMode;
    }

    /**
     * Needs init first, since mComManager is null until then.
     */
    public void setDcssDetectionMode(boolean dcssDetectionMode) {
        mDcssDetectionMode = dcssDetectionMode;
        mComManager.setDcssDetectionMode(dcssDetectionMode);
    }

    // the service's own connection states: 0 disconnected, 1 disconnecting, 2 connecting, 3 connected
    public boolean isConnected() {
        return getBluetoothLeService() != null &&
                getBluetoothLeService().getConnectionState()
                        == 3;
    }

    public boolean isConnecting() {
        return getBluetoothLeService() != null &&
                getBluetoothLeService().getConnectionState()
                        == 2;
    }

    /**
     * The state is read up to twice from the service, so a change between the reads can give a
     * mixed answer.
     */
    public boolean isConnectedOrConnecting() {
        return (getBluetoothLeService() != null &&
                getBluetoothLeService().getConnectionState()
                        == 3) ||
                (getBluetoothLeService() != null &&
                        getBluetoothLeService().getConnectionState()
                                == 2);
    }

    public boolean isDisconnected() {
        return getBluetoothLeService() != null &&
                getBluetoothLeService().getConnectionState()
                        == 0;
    }

    public boolean isDisconnecting() {
        return getBluetoothLeService() != null &&
                getBluetoothLeService().getConnectionState()
                        == 1;
    }

    public boolean isLinkUp() {
        // Demo mode reports the link as up even with no device connected.
        return mLinkUp || mDemoMode;
    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public BluetoothLeService getBluetoothLeService() {
        return null == mBluetoothLeService ? null : mBluetoothLeService.get();
    }

    /**
     * The handler is set before the provider is marked bound, so service callbacks already reach
     * this object; the analytics instance comes from the service's application context.
     */
    public void beginConnection(BluetoothLeService bluetoothLeService) {
        bluetoothLeService.setHandler(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(bluetoothLeService
                .getApplicationContext());
        mBluetoothLeService = new WeakReference<>(bluetoothLeService);
        mBtServiceProvider.setBound(true);
    }

    /**
     * Assumes the service is still held, as it is dereferenced without a check. The first service
     * version is tried before the second, because a hit caches it in the provider and
     * characteristic lookups search only the cached service.
     */
    private void setupGatt() {

        // store gatt for manipulation
        mGattServiceProvider = new GattServiceProvider(getBluetoothLeService()
                .getSupportedGattServices());

        // try the first version of the service
        if (mGattServiceProvider.getSupportedService(BluetoothLeService.UUID_SERIAL_COM_SERVICE_V1)
                != null) {

            final BluetoothGattCharacteristic notifyCharacteristic =
                    mGattServiceProvider.getSupportedCharacteristic(
                            BluetoothLeService.UUID_SERIAL_COM_INTERFACE_WRITE_NOTIFY);

            // Under the first version, the characteristic is kept only if it supports
            // notifications; otherwise mNotifyCharacteristic keeps its previous value.
            if (notifyCharacteristic != null && (notifyCharacteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                mNotifyCharacteristic = notifyCharacteristic;
                // enable notifiy for the characteristic we have found
                getBluetoothLeService().setCharacteristicNotification(mNotifyCharacteristic,true);
            }
        } else {
            // We are talking to the newer version of the service
            BluetoothGattService comService = mGattServiceProvider.getSupportedService(BluetoothLeService.UUID_SERIAL_COM_SERVICE_V2);
            if (comService != null) { // make sure the service is discovered
                // The second version uses separate characteristics: this one only for
                // notifications, enabled here but not stored.
                BluetoothGattCharacteristic notifyCharacteristic =
                        mGattServiceProvider.getSupportedCharacteristic(
                                BluetoothLeService.UUID_SERIAL_COM_INTERFACE_NOTIFY);
                if (notifyCharacteristic != null && (notifyCharacteristic.getProperties()&BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    // enable notifications on the com characteristic
                    getBluetoothLeService().setCharacteristicNotification(notifyCharacteristic, true);
                }
                BluetoothGattCharacteristic writeCharacteristic =
                        mGattServiceProvider.getSupportedCharacteristic(
                                BluetoothLeService.UUID_SERIAL_COM_INTERFACE_WRITE);
                // Stored without a property check, and it may be null if the service lacks it; the
                // warning below covers that case.
                mNotifyCharacteristic = writeCharacteristic;
            }
        }

        if (mNotifyCharacteristic == null) {
            Log.w(TAG, "Could not find desired GATT characteristic");
        }
    }

    /**
     * Caches the last service and characteristic found, so repeated lookups of the same UUID skip
     * the scan.
     */
    private class GattServiceProvider {
        private BluetoothGattService SupportedService = null;
        private BluetoothGattCharacteristic SupportedCharacteristic = null;
        /**
         * Stays null when the service list was null, and then every lookup returns null.
         */
        List<BluetoothGattService> mGattServices;

        GattServiceProvider(List<BluetoothGattService> gattServices) {
            if (gattServices != null) {
                mGattServices = gattServices;
            } else {
                Log.e(TAG, "Could not read supported services");
            }
        }

        /**
         * For example, asking for the first-version UUID scans the list and caches the match;
         * asking again returns the cache; asking for another UUID scans again and replaces it.
         */
        BluetoothGattService getSupportedService(UUID ServiceID) {

            if (null == mGattServices) {
                return null;
            }
            if (SupportedService != null && SupportedService.getUuid().equals(ServiceID)) {
                return SupportedService;
            }
            for (BluetoothGattService gattService : mGattServices) {
                if (gattService.getUuid().equals(ServiceID)) {
                    setSupportedService(gattService);
                    return gattService;
                }
            }
            return null;
        }

        void setSupportedService(BluetoothGattService supportedService) {
            SupportedService = supportedService;
        }

        /**
         * Returns null until a service has been found, and searches only that service's
         * characteristics.
         */
        BluetoothGattCharacteristic getSupportedCharacteristic(UUID CharacteristicId) {
            if (null == SupportedService) {
                return null;
            }
            if (SupportedCharacteristic != null && SupportedCharacteristic.getUuid().equals(CharacteristicId)) {
                return SupportedCharacteristic;
            }
            for (BluetoothGattCharacteristic gattCharacteristic : SupportedService.getCharacteristics
                    ()) {
                if (gattCharacteristic.getUuid().equals(CharacteristicId)) {
                    setSupportedCharacteristic(gattCharacteristic);
                    return gattCharacteristic;
                }
            }
            return null;
        }

        void setSupportedCharacteristic(BluetoothGattCharacteristic supportedCharacteristic) {
            SupportedCharacteristic = supportedCharacteristic;
        }

        /**
         * Gives an empty list rather than null before any service is found.
         */
        List<BluetoothGattCharacteristic> getSupportedCharacteristics() {
            return null == SupportedService ? new ArrayList<BluetoothGattCharacteristic>()
                    : SupportedService.getCharacteristics();
        }
    }

    /**
     * Called on disconnect so that the next service discovery rebuilds the provider from scratch.
     */
    private void releaseGatt() {
        mGattServiceProvider = null;
        mNotifyCharacteristic = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully.
     */
    public boolean connect(String address) {
        // Returns false when no service is held or the service process has died; the latter is
        // logged instead of thrown.
        boolean ret = false;

        try {
            ret = connectPriv(address);

        } catch (DeadObjectException e) {
            // service is dead
            e.printStackTrace();
            ExceptionHelper.logException(e, mFirebaseAnalytics);
        }
        return ret;
    }

    private boolean connectPriv(String address) throws DeadObjectException {

        if (getBluetoothLeService() == null) {
            return false;
        }
        return getBluetoothLeService().connect(address);
    }

    /**
     * Sequence: synchronous disconnect, close, a one-second pause on the calling thread (shortened
     * by an interrupt), then a new connect. Nothing happens when no service is held.
     */
    public void reset(String address) {
        if (getBluetoothLeService() == null) return;
        disconnectSync();
        close();

        try {
            Thread.sleep(1000);

        } catch (InterruptedException e) {}
        connect(address);
    }

    public void disconnect() {
        Log.d(TAG, "disconnect");
        try {
            disconnectPriv();

        } catch (DeadObjectException e) {
            // service is dead
            e.printStackTrace();
            ExceptionHelper.logException(e, mFirebaseAnalytics);
        }
    }

    private void disconnectPriv() throws DeadObjectException {

        if (getBluetoothLeService() == null) {
            return;
        }
        // Differs from disconnectSyncPriv only in the flag passed to the service.
        getBluetoothLeService().disconnect(false);
    }

    public void disconnectSync() {

        try {
            disconnectSyncPriv();

        } catch (DeadObjectException e) {
            // service is dead
            e.printStackTrace();
            ExceptionHelper.logException(e, mFirebaseAnalytics);
        }
    }

    private void disconnectSyncPriv() throws DeadObjectException {

        if (getBluetoothLeService() == null) {
            return;
        }
        getBluetoothLeService().disconnect(true);
    }

    public void close() {

        try {
            closePriv();

        } catch (DeadObjectException e) {
            // service is dead
            e.printStackTrace();
            ExceptionHelper.logException(e, mFirebaseAnalytics);
        }
    }

    private void closePriv() throws DeadObjectException {

        if (getBluetoothLeService() == null) {
            return;
        }
        getBluetoothLeService().close();
    }

    /**
     * Returns false when either the service or the write characteristic is missing; otherwise it
     * returns the service's result for the write.
     */
    private boolean writeAsync(byte[] buff) {
        if (getBluetoothLeService() == null) {
            Log.e(TAG, "GATT service not initialized");
            return false;
        }

        if (mNotifyCharacteristic == null) {
            Log.e(TAG, "Could not discover GATT characteristic");
            return false;
        }

        return getBluetoothLeService().writeCharacteristic(mNotifyCharacteristic, buff);
    }

    /**
     * Uses two separate guards: the ReentrantLock and condition protect the receive queue, while
     * the object monitor and sendLock protect sending, so a blocked writer never holds up readers
     * or put.
     */
    private class DataBuffer extends BluetoothIO {
        protected final Lock lock = new ReentrantLock();

        final Condition mCond = lock.newCondition();
        /**
         * Each element is one received packet as boxed bytes; read may take part of the head
         * packet and leave the rest at the front.
         */
        private Queue<ArrayList<Byte>> mDataFifo = new LinkedList<>();

        DataBuffer() {
        }

        void put(byte[] data) {
            if (data == null) return;
            lock.lock();
            try {
                boolean wasEmpty = mDataFifo.isEmpty();
                ArrayList<Byte> dataList = new ArrayList<>();
                for (byte b : data) {
                    dataList.add(b);
                }
                mDataFifo.add(dataList);
                if (wasEmpty) {
                    // A reader awaits only when the queue is empty, so signalling on the
                    // empty-to-non-empty transition is enough.
                    mCond.signal();
                }
            } finally {
                lock.unlock();
            }
        }

        @Override
        protected int write(byte[] data) {
            boolean res;
            int txSize = BLE_CHUNK_SIZE;
            // wait() releases only the inner monitor, so onClearToSend can still get in while
            // sendLock keeps other writers out until the whole message is sent, and chunks of
            // different messages never interleave.
            synchronized (sendLock) {
            synchronized (this) {
                int remainingByteCount;
                int sendByteCount;
                int bytePos = 0;

                do {
                    byte[] chunk;
                    sendByteCount = data.length;
                    if (data.length > txSize) {
                        remainingByteCount = data.length - bytePos;
                        sendByteCount = remainingByteCount > txSize ? txSize : remainingByteCount;
                        chunk = new byte[sendByteCount];
                        System.arraycopy(data, bytePos, chunk, 0, sendByteCount);
                    } else {
                        chunk = data;
                    }

                    res = writeAsync(chunk); // this does not block
                    // The flag is set after writeAsync returns, yet no confirmation is missed,
                    // because onClearToSend needs this monitor, which is held until wait()
                    // releases it.
                    if (res) {
                        // reset semaphore
                        mIsWriting = true;
                        // wait for confirmation that remote is ready to receive

                        while (mIsWriting) {
                            try {
                                // The loop re-checks the flag after every wakeup, and an interrupt
                                // is ignored, so only onClearToSend or onDisconnected ends the
                                // wait.
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        // Leaves bytePos short of the length, which yields -1 below.
                        break;
                    }
                    bytePos += sendByteCount;
                } while (bytePos < data.length);

                return bytePos == data.length ? 0 : -1;
            }
            }
        }

        @Override
        protected ArrayList<Byte> read(int numBytes, int timeout) {
            ArrayList<Byte> res = new ArrayList<>();
            boolean timeoutReached = false;
            try {
                do {
                    lock.lock();
                    try {
                        if (mDataFifo.isEmpty()) {
                            // await returns false when the time ran out without a signal; the
                            // check below still drains anything that arrived meanwhile.
                            timeoutReached = !mCond.await(timeout, TimeUnit.MILLISECONDS);
                        }
                        if (!mDataFifo.isEmpty()) {
                            ArrayList<Byte> dataList = mDataFifo.element();
                            // subList is a view, so clearing it removes exactly the bytes taken
                            // from the head packet.
                            List<Byte> elemsToRemove = dataList.subList(0, Math.min(numBytes - res.size(), dataList.size()));
                            res.addAll(elemsToRemove);
                            elemsToRemove.clear(); // remove elements
                            if (dataList.isEmpty()) {
                                mDataFifo.remove(); // purge current element
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "buffer read exception!");
                        // The rethrow leaves the loop; the outer catch prints it and the bytes
                        // collected so far are returned.
                        throw e;

                    } finally {
                        lock.unlock();
                    }
                } while (res.size() != numBytes && !timeoutReached);

            } catch (Exception e) {
                e.printStackTrace();
            }
            if (timeoutReached) {
                Log.e(TAG, "data read timeout reached " + timeout);
            }
            return res;
        }

        @Override
        protected void purge() {
            lock.lock();
            mDataFifo.clear();
            lock.unlock();
        }

        /**
         * Counts bytes over all queued packets, not packets.
         */
        @Override
        protected int size() {
            int size = 0;
            lock.lock();
            for (ArrayList<Byte> dataList : mDataFifo) {
                size += dataList.size();
            }
            lock.unlock();
            return size;
        }
    }

    /**
     * True while a sent chunk awaits clear-to-send; it is read and written only while holding the
     * DataBuffer monitor.
     */
    private boolean mIsWriting = false;

    /**
     * Held for an entire message by write, so concurrent senders queue up whole messages one after
     * another.
     */
    private final Object sendLock = new Object();
}
