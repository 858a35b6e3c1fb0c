/*
 * Contract for a BLE scanner that can be started, optionally with periodic retry and a duration,
 * and stopped.
 */
package tv.lanvalix.unicableclient.bluetooth;

public interface IBleScanner {

	boolean isScanning();

	void startScan(boolean retryPeriodically );

	void startScan(boolean retryPeriodically, int scanDuration);

	void stopScan();

	void stopScan(boolean timeout);
}
