/*
 * Base class for the BLE scanners. It holds the adapter, the handler that times the scan, a weakly
 * held listener, the scan period, and the mScanning and mIsEmpty flags that subclasses set and
 * read. Subclass startScan and stopScan overrides call these base methods to post and cancel the
 * timeout runnable mScanFinish. By default that runnable calls stopScan(), which dispatches to the
 * subclass's stopScan(false) and so reports nothing found when the scan was empty.
 */
package tv.lanvalix.unicableclient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;

import tv.lanvalix.unicableclient.ui.settings.adapter.BtDevice;

public abstract class BleScanner implements IBleScanner {
    public static final int SCAN_PERIOD_5S = 5000;
    public static final int SCAN_PERIOD_10S = 10000;

    public interface IScanCallbacks
    {
        void onNothingFound();
        void onDeviceFound(BtDevice mDevice);
        void onStartScan();
        void onStopScan();
        void onLogEvent(String eventName, Bundle params);
    }

    BluetoothAdapter mBtAdapter;
    Handler mHandler;
    /**
     * Held weakly so the scanner does not keep the listener alive; subclasses check get() for null
     * before each use.
     */
    WeakReference<IScanCallbacks> mCallbacks;
    final int mScanPeriod;

    boolean mScanning = false;
    boolean mIsEmpty = true;

    public boolean isScanning ()
    {
        return mScanning;
    }

    private Runnable mScanFinish = this::stopScan;

    /**
     * Replace only while no timeout is pending. stopScan removes just the current runnable, so one
     * posted earlier would still run.
     */
    public void setScanStop (Runnable r)
    {
        mScanFinish = r;
    }

    BleScanner(BluetoothAdapter bluetoothAdapter, IScanCallbacks callbacks, Handler handler) {
        mHandler = handler;
        mBtAdapter = bluetoothAdapter;
        mCallbacks = new WeakReference<>(callbacks);
        mScanPeriod = SCAN_PERIOD_5S;
    }

    BleScanner(BluetoothAdapter bluetoothAdapter, IScanCallbacks callbacks, Handler handler, int scanPeriod) {
        mHandler = handler;
        mBtAdapter = bluetoothAdapter;
        mCallbacks = new WeakReference<>(callbacks);
        // Clamps to 5000–10000 ms: 2000 becomes 5000, 15000 becomes 10000, and 8000 stays.
        scanPeriod = (scanPeriod < SCAN_PERIOD_5S) ? SCAN_PERIOD_5S : scanPeriod;
        scanPeriod = (scanPeriod > SCAN_PERIOD_10S) ? SCAN_PERIOD_10S : scanPeriod;
        mScanPeriod = scanPeriod;
    }

    @Override
    public void startScan(boolean useFilter) {
        startScan(useFilter, mScanPeriod);
    }

    @Override
    public void startScan(boolean useFilter, int scanPeriod) {
        // Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(mScanFinish, scanPeriod);
        Log.d("BLE scanner", "startScan");
    }

    @Override
    public void stopScan() {
        stopScan(false);
    }

    @Override
    public void stopScan(boolean keepResult) {
        mHandler.removeCallbacks(mScanFinish);
        Log.d("BLE scanner", "stopScan");
    }

}
