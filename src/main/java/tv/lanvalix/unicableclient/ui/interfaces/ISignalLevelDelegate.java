package tv.lanvalix.unicableclient.ui.interfaces;

import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderSignalActivity;

/**
 * Contract between the signal screens and the component that drives tone requests and signal
 * measurements on the ODU. Implementations track one current request and a locking index, and
 * decide whether measurements run for a single transponder or across the mosaic screen.
 */
public interface ISignalLevelDelegate {

    /**
     * Request tone for specific ODU channel.
     *
     * @param tone       Tone-on or Tone-off.
     * @param startFreq  Start frequency.
     * @param stepSizeMg Step size.
     */
    void requestTone(final int tone, final int startFreq, final int stepSizeMg);

    /**
     * Release unused ODU channel.
     *
     * @param freq       The frequency of the transponder that must be released.
     * @param callbacks  The tone callbacks.
     * @param resetDeviceOnFail
     *                   Indicates that you want to reset the device if access to the device fails.
     */
    void releaseTone(int freq, final TransponderSignalActivity.IToneCallbacks callbacks, boolean resetDeviceOnFail);

    /**
     * Request the last signal measurements.
     */
    boolean requestTpSignal(boolean force);

    /**
     * Get a list of available lock requests.
     * @return The list of available lock requests.
     */
    SignalRequestData[] getSignalRequestData();

    /**
     * Cancel the last transponder tone-on request, if necessary.
     * @param forceReset Force transponder tone to reset.
     */
    void cancelTpSignalRequest(boolean forceReset);

    /**
     * Get currently requested signal request data.
     * @return The given SignalRequestData instance or {@code null} if there is no signal
     * request in progress.
     */
    SignalRequestData getCurrentSignalRequest();

    /**
     * Overrides current signal measurement request with the one provided in the parameter, if
     * not currently performing the measurement.
     * @param activeIndex The index of the transponder to be measured.
     * @param data The signal request data to be used for the measurement. If this parameter is
     *             null, the current request will be deleted.
     */
    void setSignalRequestForPosition(int activeIndex, SignalRequestData data);

    /**
     * Request signal measurement for specific transponder index.
     * @param tpIndex The transponder index to request measurements for.
     */
    void requestTpSignalForTransponder(int tpIndex);

    /**
     * Determines whether the signal measurement should be performed on 'mosaic' screen.
     * @return True for 'mosaic' measurements, false otherwise.
     */
    boolean isMosaicMode();

    /**
     * Notifies when mosaic mode is changed.
     *
     * @param isMosaic The value of option currently selected.
     */
    void onMosaicModeChanged(final boolean isMosaic);

    /**
     * Set transponder tone locking index.
     * @param index The index to set.
     */
    void setTpLockingIndex(int index);

    /**
     * Get transponder tone locking index.
     * @return The locking index.
     */
    int getTpLockingIndex();

    /**
     * Request next transponder signal.
     * @return <code>true</code> if next request has been fired, <code>false</code> otherwise.
     */
    boolean requestNextTpSignal();

    /**
     * Notifies that the new transponder signal data has arrived.
     */
    void notifyTpSignalReceived();

    /**
     * Complete signal acquisition.
     * @param status The status of acquisition.
     */
    void completeSignalAcquisition(int status);

    /**
     * Checks if this is install and report module instance.
     */
    boolean isInstallAndReportInstance();
}
