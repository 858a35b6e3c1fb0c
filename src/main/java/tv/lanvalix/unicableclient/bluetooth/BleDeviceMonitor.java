/*
 * Keeps scanning for one Bluetooth LE device by MAC address and reports the first time it is seen.
 * triggerScan builds a single ScanTask with a scanner and callbacks, then starts it at once or
 * after a delay. When a scan stops before the device is found, the callbacks restart it, and the
 * first match posts onDeviceFound, optionally delayed. cancelScan drops a pending start and
 * cancels the task, whose cancellation path stops the scanner. The shared lock guards mScanTask
 * and its found flag between the scan callbacks and cancelScan.
 */
package tv.lanvalix.unicableclient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.ui.settings.adapter.BtDevice;

public class BleDeviceMonitor {
    private static final String TAG = BleDeviceMonitor.class.getSimpleName();
    private static final BleDeviceMonitor ourInstance = new BleDeviceMonitor();
    private BackgroundScanCallbacks mCallbacks;
    /**
     * Null means no scan is set up; triggerScan only builds a task while this is null, so repeated
     * calls are ignored until cancelScan clears it.
     */
    private ScanTask mScanTask;
    private final Object lock = new Object();
    /**
     * Kept as one Runnable instance so cancelScan can remove exactly the callback that postDelayed
     * queued.
     */
    private Runnable mScanExec = this::executeScan;

    private BleDeviceMonitor() {
    }

    public static BleDeviceMonitor getInstance() {
        return ourInstance;
    }

    public void triggerScan(Context context, final String lastDevice, IBleDeviceMonitorCallbacks monitorCallbacks, int delayMs, int connectDelayMs) {
        Log.d(TAG, "triggerScan");

        // A null context makes the call a no-op.
        if (context == null) {
            return;
        }

        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = null;

        if (mgr != null) {
            btAdapter = mgr.getAdapter();
        }

        PrefsManager prefsManager = new PrefsManager(context);
        boolean scanWithFilter = prefsManager.getEnableScanFilter();

        // Scanning needs the permission granted, an adapter, and the adapter in STATE_ON;
        // otherwise the call returns without scheduling anything.
        if (BleScanUtils.getInstance().isPermGranted() && btAdapter != null && btAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Log.d(TAG, "scanning for MAC: " + lastDevice);

            if (mScanTask == null) {
                mScanTask = new ScanTask();

                mCallbacks = new BackgroundScanCallbacks() {
                    @Override
                    public void onDeviceFound(BtDevice device) {
                        Log.d(TAG, "device found, MAC: " + device.mac + " name: " + device.name);
                        // Devices are matched by exact MAC string equality against lastDevice.
                        final boolean deviceFound = device.mac.equals(lastDevice);

                        synchronized (lock) {
                            // mDeviceFound keeps repeated scan results for the same device from
                            // reporting more than once, and a task already cleared by cancelScan
                            // is ignored.
                            if (deviceFound && mScanTask != null && !mScanTask.mDeviceFound) {
                                mScanTask.mDeviceFound = true;

                                // Example: connectDelayMs 500 posts onDeviceFound half a second
                                // later on the task's handler; 0 or less posts it without a delay.
                                if (connectDelayMs > 0) {
                                    mScanTask.mHandler.postDelayed(monitorCallbacks::onDeviceFound, connectDelayMs);
                                } else {
                                    mScanTask.mHandler.post(monitorCallbacks::onDeviceFound);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStopScan() {
                        // keep scanning until the device is found or the task is cancelled
                        synchronized (lock) {
                            // Restarts with the scanWithFilter value read when triggerScan ran,
                            // not a fresh preference read.
                            if (mScanTask != null && !mScanTask.mDeviceFound && !mScanTask.isCancelled()) {
                                mScanTask.mScanner.startScan(scanWithFilter);
                            }

                        }
                    }
                };

                // The task must hold its scanner before it executes, because onPreExecute calls
                // startScan on it.
                mScanTask.mScanner = BleScanUtils.getInstance().getBleScanner(btAdapter, mCallbacks, mScanTask.mHandler);
                mScanTask.mUseFilter = scanWithFilter;

                if (delayMs > 0) {
                    // Example: delayMs 2000 posts the start two seconds later on the task's
                    // handler, and cancelScan can still remove it before it runs.
                    mScanTask.mHandler.postDelayed(mScanExec, delayMs);
                } else {
                    mScanExec.run();
                }
            }
        }
    }

    private void executeScan() {
        // AsyncTask calls onPreExecute on the calling thread inside executeOnExecutor, so the scan
        // starts before this returns.
        mScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelScan() {
        Log.d(TAG, "cancelScan");

        synchronized (lock) {
            if (mScanTask != null) {

                // Removes a delayed start that has not run yet, so a cancelled monitor never
                // starts its scanner late.
                mScanTask.mHandler.removeCallbacks(mScanExec);

                if (!mScanTask.isCancelled()) {
                    Log.w(TAG, "cancelScan: is not cancelled");
                }

                // cancel(false) does not interrupt the sleeping loop; the loop sees isCancelled on
                // its next check, returns, and onCancelled(Void) then stops the scanner.
                mScanTask.cancel(false);
                // Cleared inside the lock so callbacks that run afterwards see null and do
                // nothing.
                mScanTask = null;
            }
        }
    }

    private static class ScanTask extends AsyncTask<Void, Void, Void> {
        private BleScanner mScanner;
        /**
         * The no-argument Handler binds to the looper of the thread that builds the task, which is
         * the thread calling triggerScan, so that thread needs a Looper and every delayed post
         * runs there.
         */
        private Handler mHandler = new Handler();
        private boolean mUseFilter = true;
        /**
         * Set and checked under the monitor's lock in the scan callbacks.
         */
        private boolean mDeviceFound = false;
        private boolean mFinish = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mScanner.startScan(mUseFilter);
            Log.d(TAG, "doInBackground: scan started");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            onFinish();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            onFinish();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Sleeps in one-second steps, so a cancellation is noticed within about a second.
                while (!this.isCancelled() && !mFinish) {
                    Thread.sleep(1000);
                    Log.d(TAG, "doInBackground: isCancelled: " + this.isCancelled());
                }
            } catch (InterruptedException ignore) {
            }
            return null;
        }

        /**
         * Shared by the post-execute and cancelled paths; stops the scanner only if it is still
         * scanning.
         */
        private void onFinish() {
            if (mScanner.isScanning()) {
                mScanner.stopScan(true);
            }
            Log.d(TAG, "doInBackground: scan stopped");
        }
    }

    /**
     * Implemented by the caller of triggerScan; onDeviceFound is posted at most once per task.
     */
    public interface IBleDeviceMonitorCallbacks {
        void onDeviceFound();
    }
}
