/*
 * Chooses and drives Bluetooth LE scanners that report devices advertising the
 * serial-communication service UUIDs to an IScanCallbacks listener. getBleScanner, called on the
 * shared singleton, returns a LollipopScanner below Android M and a MarshmallowScanner from M on.
 * The scanners are inner classes, so they all share the singleton's mPermGranted flag, which
 * MarshmallowScanner reads at each start. On M and above, notifyPermissionsCheck(true) must run
 * before a start, or no platform scan begins. Each start posts a timeout through BleScanner,
 * resets mScanning and mIsEmpty, and starts the platform scan. Results arrive on the platform
 * callback, and stopScan, called by the timeout or by the caller, tells the listener whether
 * anything was found.
 */
package tv.lanvalix.unicableclient.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import tv.lanvalix.unicableclient.bluetooth.service.BluetoothLeService;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.ui.settings.adapter.BtDevice;

public class BleScanUtils {

    /**
     * Single shared instance, so mPermGranted holds for every scanner built through getInstance().
     */
    private static final BleScanUtils ourInstance = new BleScanUtils();

    /**
     * Read by MarshmallowScanner.startScan. It starts false, so on M and above no scan begins
     * until notifyPermissionsCheck(true) is called.
     */
    private boolean mPermGranted = false;

    private BleScanUtils() {
    }

    public boolean isPermGranted ()
    {
        return mPermGranted;
    }

    public static BleScanUtils getInstance() {
        return ourInstance;
    }

    /**
     * Uses BleScanner's default period of 5000 ms. Below M, runtime permissions do not apply, so
     * the flag is set true here; from M on it is left unchanged.
     */
    public BleScanner getBleScanner (BluetoothAdapter btAdapter, BleScanner.IScanCallbacks callbacks, Handler handler)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            mPermGranted = true;
            return new LollipopScanner(btAdapter, callbacks, handler);
        }
        else
        {
            return new MarshmallowScanner(btAdapter, callbacks, handler);
        }
    }

    /**
     * Converts seconds to milliseconds, then BleScanner clamps the value to 5000–10000 ms: 3 gives
     * 3000 and then 5000, 7 gives 7000, and 30 gives 30000 and then 10000. A product that
     * overflows int still lands in that range after the clamp.
     */
    public BleScanner getBleScanner (BluetoothAdapter btAdapter, BleScanner.IScanCallbacks callbacks, Handler handler, int scanPeriodSec)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            mPermGranted = true;
            return new LollipopScanner(btAdapter, callbacks, handler, scanPeriodSec * 1000);
        }
        else
        {
            return new MarshmallowScanner(btAdapter, callbacks, handler, scanPeriodSec * 1000);
        }
    }

    /**
     * Returns whatever PermissionsManager.requestPermissions reports, passing 3 on Android S and
     * later and 4 before it. The result is not stored here, so the caller must hand the outcome to
     * notifyPermissionsCheck.
     */
    public boolean checkPermissions (Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PermissionsManager.requestPermissions(activity, 3);
        }
        else
        {
            return PermissionsManager.requestPermissions(activity, 4);
        }
    }

    /**
     * Affects only later starts; a MarshmallowScanner already running is not stopped when this
     * becomes false.
     */
    public void notifyPermissionsCheck (boolean permGranted)
    {
        mPermGranted = permGranted;
    }

    /**
     * Scanner on the older BluetoothAdapter.startLeScan API. Its filter matches only the V2
     * service UUID, whereas LollipopScanner accepts V1 or V2.
     */
    class JellyBeanScanner extends BleScanner {

        /**
         * Drops devices with no name or address and any result that arrives after mScanning was
         * cleared. Each accepted device clears mIsEmpty, so stopScan will not report nothing
         * found.
         */
        private BluetoothAdapter.LeScanCallback mLeScanCallback =
                (device, rssi, scanRecord) -> {
                    if (device != null && device.getName() != null && device.getAddress() != null && mScanning) {
                        mIsEmpty = false;
                        BtDevice btDevice = new BtDevice(device.getName(), device.getAddress());
                        if (mCallbacks.get() != null)
                            mCallbacks.get().onDeviceFound(btDevice);
                    }
                };

        JellyBeanScanner(BluetoothAdapter btAdapter, IScanCallbacks callbacks, Handler handler) {
            super(btAdapter, callbacks, handler);
        }

        JellyBeanScanner(BluetoothAdapter btAdapter, IScanCallbacks callbacks, Handler handler, int scanTimeout) {
            super(btAdapter, callbacks, handler, scanTimeout);
        }

        @Override
        public synchronized void startScan(boolean useFilter, int scanPeriod) {
            if (mScanning) return;
            // Returns before the timeout is posted when the listener has been collected, so no
            // stopScan is scheduled.
            if (mCallbacks.get() == null) return;
            // The timeout is posted before the adapter check, so even when the adapter is off the
            // timeout later runs stopScan, which sends onStopScan.
            super.startScan(useFilter, scanPeriod);
            mCallbacks.get().onStartScan();

            if (mBtAdapter != null && mBtAdapter.isEnabled()) {
                mScanning = true;
                // Reset for each scan so that the nothing-found report reflects only this scan's
                // results.
                mIsEmpty = true;
                if (useFilter) {
                    UUID[] serviceUUIDs = new UUID[]{BluetoothLeService.UUID_SERIAL_COM_SERVICE_V2};
                    mBtAdapter.startLeScan(serviceUUIDs, mLeScanCallback);
                } else {
                    mBtAdapter.startLeScan(mLeScanCallback);
                }
            } else {
                // Adapter missing or off: mScanning stays false and only a diagnostic event is
                // logged.
                Bundle params = new Bundle();
                params.putString("bt_scan_adapter", String.format("%s", mBtAdapter));
                params.putString("bt_scan_adapter_enabled", String.format("%b", (mBtAdapter != null && mBtAdapter.isEnabled())));

                mCallbacks.get().onLogEvent("bt_jb_scan_start_ev", params);
            }
        }

        @Override
        public void stopScan(boolean keepResult) {
            // Cancels the pending timeout so that a manual stop is not followed by a second stop.
            // onStopScan is sent even when no scan was running, and keepResult true suppresses
            // onNothingFound.
            super.stopScan(keepResult);
            if (mScanning) {
                mScanning = false;
                mBtAdapter.stopLeScan(mLeScanCallback);
            }
            if (mCallbacks.get() == null) return;
            mCallbacks.get().onStopScan();
            if (!keepResult && mIsEmpty) {
                mCallbacks.get().onNothingFound();
            }
        }
    }

    /**
     * Scanner on BluetoothLeScanner in low-latency mode. MarshmallowScanner extends it and reuses
     * its result callback and stop logic.
     */
    class LollipopScanner extends BleScanner {

        ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord != null)
                {
                    BluetoothDevice device = result.getDevice();
                    if (device != null)
                    {
                        // With a filter, the platform has already matched V1 or V2. Without one, a
                        // result that lists service UUIDs is accepted only if one of them is V1 or
                        // V2.
                        List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
                        if (uuids != null && uuids.size() > 0) {
                            boolean isTargeted = false;
                            for (Iterator<ParcelUuid> it = uuids.iterator(); it.hasNext(); ) {
                                ParcelUuid uuid = it.next();
                                if (BluetoothLeService.UUID_SERIAL_COM_SERVICE_V1.equals(uuid.getUuid()) ||
                                        BluetoothLeService.UUID_SERIAL_COM_SERVICE_V2.equals(uuid.getUuid())) {
                                    isTargeted = true;
                                    break;
                                }
                            }

                            if (isTargeted && mScanning)
                            {
                                mIsEmpty = false;

                                // Unlike JellyBeanScanner, the device name is not checked here and
                                // may be null.
                                BtDevice btDevice = new BtDevice(device.getName(), device.getAddress());

                                if (mCallbacks.get() != null) {
                                    mCallbacks.get().onDeviceFound(btDevice);
                                }
                            }
                        }
                        else
                        {
                            // Such a device is reported only while scanning and counts as a result.
                            if (!mScanning) return;
                            mIsEmpty = false;
                            BtDevice btDevice = new BtDevice(device.getName(), device.getAddress());

                            if (mCallbacks.get() != null) {
                                mCallbacks.get().onDeviceFound(btDevice);
                            }
                        }

                    }
                    else
                    {
                        // A result with no device is only logged, with no parameters.
                        if (mCallbacks.get() != null)
                        {
                            mCallbacks.get().onLogEvent("bt_scan_result_dev_ev", null);
                        }
                    }
                }
                else
                {
                    // A result without a scan record is logged with its string form and is not
                    // reported as a device.
                    if (mCallbacks.get() == null) return;

                    Bundle params = new Bundle();
                    params.putString("bt_scan_result", String.format("%s", result));
                    mCallbacks.get().onLogEvent("bt_scan_result_ev", params);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batched results are not forwarded to the listener.
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // A failure is only logged. mScanning stays as it was, so the pending timeout
                // still runs stopScan and, if nothing was found, onNothingFound.
                if (mCallbacks.get() == null) return;

                Bundle params = new Bundle();
                params.putInt("bt_scan_error_code", errorCode);
                mCallbacks.get().onLogEvent("bt_scan_result_error_ev", params);
            }
        };

        static final int SCAN_MODE = ScanSettings.SCAN_MODE_LOW_LATENCY;

        LollipopScanner(BluetoothAdapter btAdapter, IScanCallbacks callbacks, Handler handler) {
            super(btAdapter, callbacks, handler);
        }

        LollipopScanner(BluetoothAdapter btAdapter, IScanCallbacks callbacks, Handler handler, int scanTimeout) {
            super(btAdapter, callbacks, handler, scanTimeout);
        }

        @Override
        public synchronized void startScan(boolean useFilter, int scanPeriod) {
            if (mScanning) return;
            startScanCommon(useFilter, scanPeriod);
            startScan(useFilter, new ScanSettings.Builder().setScanMode(SCAN_MODE).build());
        }

        /**
         * Lets MarshmallowScanner post the timeout through BleScanner.startScan without going
         * through LollipopScanner.startScan, which would start the scan with settings lacking the
         * callback type.
         */
        void startScanCommon (boolean useFilter, int scanPeriod)
        {
            super.startScan(useFilter, scanPeriod);
        }

        void startScan (boolean useFilter, ScanSettings scanSettings)
        {
            // The timeout is already posted by this point, so a collected listener still has a
            // stopScan scheduled, which then returns at its own null check.
            if (mCallbacks.get() == null) return;
            mCallbacks.get().onStartScan();

            // getBluetoothLeScanner returns null while Bluetooth is off, hence the extra check.
            if (mBtAdapter != null && mBtAdapter.isEnabled() && mBtAdapter.getBluetoothLeScanner() != null) {
                mScanning = true;
                mIsEmpty = true;
                if (useFilter) {
                    ParcelUuid uuid = new ParcelUuid(BluetoothLeService.UUID_SERIAL_COM_SERVICE_V1);
                    ParcelUuid uuid2 = new ParcelUuid(BluetoothLeService.UUID_SERIAL_COM_SERVICE_V2);
                    ScanFilter serviceFilter = new ScanFilter.Builder().setServiceUuid(uuid).build();
                    ScanFilter serviceFilter2 = new ScanFilter.Builder().setServiceUuid(uuid2).build();

                    List<ScanFilter> filters = new ArrayList<>();
                    filters.addAll(Arrays.asList(serviceFilter, serviceFilter2));

                    // The platform reports a result that matches any one of the filters, so
                    // devices advertising V1 or V2 are found.
                    mBtAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, mScanCallback);
                } else {
                    mBtAdapter.getBluetoothLeScanner().startScan(mScanCallback);
                }
            } else {
                Bundle params = new Bundle();
                params.putString("bt_scan_adapter", String.format("%s", mBtAdapter));
                params.putString("bt_scan_adapter_enabled", String.format("%b", (mBtAdapter != null && mBtAdapter.isEnabled())));
                params.putString("bt_scan_le_scanner", String.format("%s", (mBtAdapter != null) ? mBtAdapter.getBluetoothLeScanner() : null));

                mCallbacks.get().onLogEvent("bt_lp_scan_start_ev", params);
            }
        }

        @Override
        public void stopScan(boolean keepResult) {
            super.stopScan(keepResult);
            if (mScanning) {
                mScanning = false;
                // Checked again because the adapter may have been turned off since the start,
                // leaving no LE scanner to stop. mScanning is cleared either way.
                if (mBtAdapter != null && mBtAdapter.getBluetoothLeScanner() != null) {
                    mBtAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                }
            }
            if (mCallbacks.get() == null) return;
            mCallbacks.get().onStopScan();
            if (!keepResult && mIsEmpty) {
                mCallbacks.get().onNothingFound();
            }
        }
    }

    /**
     * Used from Android M on. It starts the platform scan only when the shared mPermGranted flag
     * is true, and it asks for every matching advertisement.
     */
    class MarshmallowScanner extends LollipopScanner {

        static final int CALLBACK_TYPE = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;

        MarshmallowScanner(BluetoothAdapter btAdapter, IScanCallbacks callbacks, Handler handler) {
            super(btAdapter, callbacks, handler);
        }

        MarshmallowScanner(BluetoothAdapter btAdapter, IScanCallbacks callbacks, Handler handler, int scanTimeout) {
            super(btAdapter, callbacks, handler, scanTimeout);
        }

        @Override
        public synchronized void startScan(boolean useFilter, int scanPeriod) {
            if (mScanning) return;
            startScanCommon(useFilter, scanPeriod);
            // Without permission, no onStartScan is sent and mScanning stays false, but the
            // timeout posted above still runs stopScan, which sends onStopScan.
            if (mPermGranted) {
                startScan(useFilter, new ScanSettings.Builder().setScanMode(SCAN_MODE).setCallbackType(CALLBACK_TYPE).build());
            }
        }
    }

}
