/*
 * Caches device data that is shared between threads: device info, programmer transponder
 * configuration, spectrum samples, IQ samples, serial number and firmware version. Most accessors
 * lock the instance, while the firmware version relies on volatile instead. Getters hand out the
 * stored arrays themselves.
 */
package tv.lanvalix.unicableclient.device.configuration;

import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.ui.installation.transponder.iq.IqDataSample;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumSample;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerTpConfigurationData;

public class OduInfo {
    private IOduListener.DeviceInfo mDeviceInfo;
    private ProgrammerTpConfigurationData[] mProgTpConfig;
    private SpectrumSample[] mContSpectrumSamples;
    /**
     * -1 means unknown; invalidate sets it back to -1.
     */
    private volatile short mProgFwVersion = -1;
    private IqDataSample[] mIqSamples;
    private String mSerialNumber;

    public synchronized IOduListener.DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public synchronized void setDeviceInfo(IOduListener.DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public synchronized ProgrammerTpConfigurationData[] getProgTpConfig() {
        return mProgTpConfig;
    }

    public synchronized void setProgTpConfig(ProgrammerTpConfigurationData[] progTpConfig) {
        mProgTpConfig = progTpConfig;
    }

    public synchronized SpectrumSample[] getContSpectrumSamples() {
        return mContSpectrumSamples;
    }

    public synchronized void setContSpectrumSamples(SpectrumSample[] contSpectrumSamples) {
        mContSpectrumSamples = contSpectrumSamples;
    }

    public short getProgFwVersion() {
        return mProgFwVersion;
    }

    public void setProgFwVersion(short version) {
        mProgFwVersion = version;
    }

    public synchronized IqDataSample[] getIqSamples() {
        return mIqSamples;
    }

    public synchronized void setIqSamples(IqDataSample[] iqSamples) {
        mIqSamples = iqSamples;
    }

    public synchronized String getSerialNumber() {
        return mSerialNumber;
    }

    public synchronized void setSerialNumber(String serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    /**
     * Clears only the firmware version and the serial number. The device info and the sample
     * arrays keep their values.
     */
    public void invalidate() {
        mProgFwVersion = -1;
        mSerialNumber = null;
    }
}
