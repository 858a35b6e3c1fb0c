/*
 * Implements IBleScanner purely by delegation to the BleScanner passed to the constructor, adding
 * no state or behavior of its own, so the wrapped scanner's scanning state is what callers see.
 */
package tv.lanvalix.unicableclient.ui.settings.gatt.tests;

import tv.lanvalix.unicableclient.bluetooth.BleScanner;
import tv.lanvalix.unicableclient.bluetooth.IBleScanner;

/**
 * Stands between the pairing screen and its scanner and forwards every call to the scanner.
 */
public class BleScannerDecorator implements IBleScanner {
    /**
     * Set once and never replaced, so every call reaches the same scanner instance.
     */
    private final BleScanner mScanner;

    public BleScannerDecorator(BleScanner scanner) {
        mScanner = scanner;
    }

    @Override
    public boolean isScanning() {
        return mScanner.isScanning();
    }

    @Override
    public void startScan(boolean retryPeriodically) {
        mScanner.startScan(retryPeriodically);
    }

    @Override
    public void startScan(boolean retryPeriodically, int scanDuration) {
        // Arguments pass through unchanged; their meaning and limits belong to BleScanner.
        mScanner.startScan(retryPeriodically, scanDuration);
    }

    @Override
    public void stopScan() {
        mScanner.stopScan();
    }

    @Override
    public void stopScan(boolean timeout) {
        mScanner.stopScan(timeout);
    }
}
