/*
 * Scan callback implementation whose methods are all empty, so subclasses override only the events
 * they need, as BleDeviceMonitor does for device found and scan stop.
 */
package tv.lanvalix.unicableclient.bluetooth;

import android.os.Bundle;

import tv.lanvalix.unicableclient.ui.settings.adapter.BtDevice;

public class BackgroundScanCallbacks implements BleScanner.IScanCallbacks {
    @Override
    public void onLogEvent(String event, Bundle bundle) {
    }

    @Override
    public void onStartScan() {
    }

    @Override
    public void onDeviceFound(BtDevice device) {
    }

    @Override
    public void onNothingFound() {
    }

    @Override
    public void onStopScan() {
    }
}
