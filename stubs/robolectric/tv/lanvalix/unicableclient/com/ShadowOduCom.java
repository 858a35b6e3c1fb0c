/*
 * Stand-in for the native library odu-lib behind com/OduCom.java: a Robolectric shadow that
 * replaces OduCom's static initializer (System.loadLibrary("odu-lib")) and implements its private
 * native methods on the simulated ODU and programmer (SimulatedOdu) and the report writer
 * (SimulatedReports). Registered in src/test/resources/robolectric.properties.
 */
package tv.lanvalix.unicableclient.com;

import android.util.Pair;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tv.lanvalix.unicableclient.bluetooth.io.BluetoothIO;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.IProgrammerListener;
import tv.lanvalix.unicableclient.device.configuration.DeviceDb;
import tv.lanvalix.unicableclient.device.configuration.OduIOErrorCode;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.installation.signal.SignalLevelThreshold;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.programmer.ButtonFunction;
import tv.lanvalix.unicableclient.programmer.TransmitPower;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumConfiguration;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerTpConfigurationData;

/**
 * A Robolectric shadow where most native methods forward their arguments to the static
 * SimulatedOdu method of like purpose and return its result unchanged. getSignalLevel and
 * createReports answer ERROR_CMD_NOT_SUPPORTED, and init and setMonitorEnergySavingMode do
 * nothing. Any state between calls is therefore held by SimulatedOdu, whose resetDevice is what a
 * fresh test relies on.
 */
@Implements(OduCom.class)
public class ShadowOduCom {

    @Implementation
    protected static void __staticInitializer__() {
        // No native library to load: the simulation below answers.
    }

    /** The simulated ODU needs no transport; OEM settings only shape reports, which get them per call. */
    @Implementation
    protected static void init(BluetoothIO bt, OemDefs oemDefs) {
    }

    @Implementation
    protected static void term() {
        SimulatedOdu.term();
    }

    @Implementation
    protected static int getProgFirmwareVersion(IProgrammerListener prog) {
        // The plain and extended firmware queries share one SimulatedOdu method, told apart only
        // by this false and the true below.
        return SimulatedOdu.getProgFirmwareVersion(prog, false);
    }

    @Implementation
    protected static int getProgFirmwareVersionExtended(IProgrammerListener prog) {
        return SimulatedOdu.getProgFirmwareVersion(prog, true);
    }

    @Implementation
    protected static int getProgSN(IProgrammerListener prog) {
        return SimulatedOdu.getProgSN(prog);
    }

    @Implementation
    protected static void registerDeviceInfoListener(IOduListener odu) {
        SimulatedOdu.registerDeviceInfoListener(odu);
    }

    @Implementation
    protected static void unregisterDeviceInfoListener() {
        SimulatedOdu.unregisterDeviceInfoListener();
    }

    @Implementation
    protected static int getDeviceConfiguration(IOduListener odu, boolean all, boolean verbose) {
        // The all and verbose flags are not passed on; SimulatedOdu gets only the listener.
        return SimulatedOdu.getDeviceConfiguration(odu);
    }

    @Implementation
    protected static int getUserBands(IOduListener odu, boolean verbose) {
        // verbose is not passed on.
        return SimulatedOdu.getUserBands(odu);
    }

    /** The library has no callback for a bare signal level; measurements go through getSignalParameters. */
    @Implementation
    protected static int getSignalLevel(IOduListener odu) {
        return OduIOErrorCode.ERROR_CMD_NOT_SUPPORTED;
    }

    @Implementation
    protected static int getSpectrumConfiguration(IOduListener odu) {
        return SimulatedOdu.getSpectrumConfiguration(odu);
    }

    @Implementation
    protected static int startSpectrumAcquisition(IOduListener odu, SpectrumConfiguration spectrumConfiguration, boolean waitFinish) {
        // waitFinish is not passed on.
        return SimulatedOdu.startSpectrumAcquisition(odu, spectrumConfiguration);
    }

    @Implementation
    protected static int stopSpectrumAcquisition(IOduListener odu) {
        return SimulatedOdu.stopSpectrumAcquisition(odu);
    }

    @Implementation
    protected static void setDemoMode(boolean val) {
        SimulatedOdu.setDemoMode(val);
    }

    /** DeviceCommunicationManager passes the PIN as busyTimeout and the dry-run flag as waitForRestart. */
    @Implementation
    protected static int setDeviceConfiguration(IOduListener odu, UserBandConfiguration cfg, UserBand[] bands, int bandCount,
                                                long busyTimeout, boolean waitForRestart) {
        return SimulatedOdu.setDeviceConfiguration(odu, cfg, bands, bandCount, busyTimeout, waitForRestart);
    }

    @Implementation
    protected static int getUsageInformation(IOduListener odu, boolean getUsage) {
        // getUsage is not passed on.
        return SimulatedOdu.getUsageInformation(odu);
    }

    /** DeviceCommunicationManager passes the PIN, the input to reset to and whether external blocks go too. */
    @Implementation
    protected static int resetToFactoryDefaults(IOduListener odu, long busyTimeout, int retry, boolean waitForReboot) {
        return SimulatedOdu.resetToFactoryDefaults(odu, busyTimeout, retry, waitForReboot);
    }

    @Implementation
    protected static void cancelJob(int jobId) {
        SimulatedOdu.cancelJob(jobId);
    }

    @Implementation
    protected static int getSignalParameters(IOduListener odu, TransponderData transponder, TpParameters tp,
                                             LnbSettings.LnbConfiguration lnbConfig, boolean applyAntennaSettings, int averagingTime) {
        return SimulatedOdu.getSignalParameters(odu, transponder, tp, lnbConfig, applyAntennaSettings, averagingTime);
    }

    @Implementation
    protected static int progFirmwareUpdate(IProgrammerListener prog, String path) {
        return SimulatedOdu.progFirmwareUpdate(prog, path);
    }

    @Implementation
    protected static void progReboot(IProgrammerListener prog) {
        SimulatedOdu.progReboot(prog);
    }

    @Implementation
    protected static int progResetToFactoryDefaults() {
        return SimulatedOdu.progResetToFactoryDefaults();
    }

    @Implementation
    protected static int progTpConfigurationGet(IProgrammerListener prog) {
        return SimulatedOdu.progTpConfigurationGet(prog);
    }

    @Implementation
    protected static int progTpConfigurationSet(IProgrammerListener prog, ProgrammerTpConfigurationData[] data, int timeout) {
        return SimulatedOdu.progTpConfigurationSet(prog, data, timeout);
    }

    @Implementation
    protected static byte[] getDefaultRawCfgData(String filePath) {
        return SimulatedOdu.getDefaultRawCfgData(filePath);
    }

    /** DeviceCommunicationManager passes the target, the PIN and the file's content. */
    @Implementation
    protected static int uploadConfiguration(IOduListener odu, int retries, long timeout, byte[] rawCfgData) {
        return SimulatedOdu.uploadConfiguration(odu, retries, timeout, rawCfgData);
    }

    @Implementation
    protected static int loadConfiguration(IOduListener odu, byte[] rawCfgData) {
        return SimulatedOdu.loadConfiguration(odu, rawCfgData);
    }

    @Implementation
    protected static int unloadConfiguration() {
        return SimulatedOdu.unloadConfiguration();
    }

    /** The report writer of an older library version; reports go through createReports1X. */
    @Implementation
    protected static int createReports(String inclusiveNet, String coordinates, String iconLogo, String waterMark,
                                       String systemName, String manufacturer, String setupInfo, InstallationReport report,
                                       boolean skipUnicable, String filePath, String unicableFilePath, List<Pair> userConfiguration) {
        return OduIOErrorCode.ERROR_CMD_NOT_SUPPORTED;
    }

    /**
     * Report.generate passes, in order: the txt, csv, xml, pdf and xlsx paths, the two font paths,
     * whether it is a TP-list report, table mode, sorting, the thresholds, unit and quality source,
     * the language pairs, the logo, map, trends and long-term-log image paths, the format version,
     * the report's JSON and, after the OEM, the app's name.
     */
    @Implementation
    protected static int createReports1X(String inclusiveNet, String coordinates, String iconLogo, String waterMark,
                                         String systemName, String manufacturer, String setupInfo, boolean selectedLinks,
                                         boolean selectedPlots, boolean isBer, SignalLevelThreshold slThresh,
                                         SignalLevelThreshold sqThresh, SignalConfiguration.SignalStrengthUnit slUnit,
                                         SignalConfiguration.SignalQualitySource sqSrc, List<Pair> userConfiguration,
                                         String filePath, String signalStrenghtPlotPath, String userConfigPath,
                                         String unicableSlotPlanPath, String unicableScrPlanPath, String unicableUbTestPath,
                                         OemDefs oemDefs, String reportIds) {
        // Only part of the arguments reach SimulatedReports: manufacturer, setupInfo,
        // selectedLinks, filePath, the plot and config paths, unicableSlotPlanPath and oemDefs are
        // dropped.
        return SimulatedReports.write(inclusiveNet, coordinates, iconLogo, waterMark, systemName, selectedPlots, isBer,
                slThresh, sqThresh, slUnit, sqSrc, userConfiguration, unicableScrPlanPath, unicableUbTestPath, reportIds);
    }

    @Implementation
    protected static int progGetButtonFunction(IProgrammerListener prog) {
        return SimulatedOdu.progGetButtonFunction(prog);
    }

    @Implementation
    protected static int progSetButtonFunction(IProgrammerListener prog, ButtonFunction btnFunc) {
        return SimulatedOdu.progSetButtonFunction(prog, btnFunc);
    }

    @Implementation
    protected static int progSetTransmitPower(IProgrammerListener prog, TransmitPower level) {
        return SimulatedOdu.progSetTransmitPower(prog, level);
    }

    @Implementation
    protected static int progGetTransmitPower(IProgrammerListener prog) {
        return SimulatedOdu.progGetTransmitPower(prog);
    }

    /** DeviceCommunicationManager passes the start, stop and step (kHz IF), polarization, band and transponder frequency. */
    @Implementation
    protected static int contSpectrumAcqusitionStart(IProgrammerListener prog, LnbSettings.LnbConfiguration lnbConfig, int lo,
                                                     int steps, int spacing, StaticTp.Transponder.Polarization polo,
                                                     StaticTp.Transponder.Band band, int loDivider) {
        // band is not passed on; the other arguments keep their order.
        return SimulatedOdu.contSpectrumStart(prog, lnbConfig, lo, steps, spacing, polo, loDivider);
    }

    @Implementation
    protected static void btLinkEnabled(boolean enabled) {
        SimulatedOdu.btLinkEnabled(enabled);
    }

    @Implementation
    protected static int onStandbyEnter(OduCom.IStandbyCallback listener) {
        // Entering and leaving standby call the same SimulatedOdu.standby, which is not told which
        // of the two was asked.
        return SimulatedOdu.standby(listener);
    }

    @Implementation
    protected static int onStandbyLeave(OduCom.IStandbyCallback listener) {
        return SimulatedOdu.standby(listener);
    }

    @Implementation
    protected static int restartOdu(IOduListener odu) {
        return SimulatedOdu.restartOdu(odu);
    }

    @Implementation
    protected static int contIqSamplesAcqusitionStart(IProgrammerListener progListener, IOduListener oduListener,
                                                      LnbSettings.LnbConfiguration lnbConfig, TpParameters tp,
                                                      int downloadDelay, int procStartDelay) {
        return SimulatedOdu.contIqStart(progListener, oduListener, lnbConfig, tp, downloadDelay, procStartDelay);
    }

    @Implementation
    protected static int getUsageStatus(IOduListener odu, boolean enableCont) {
        // enableCont is not passed on.
        return SimulatedOdu.getUsageStatus(odu);
    }

    @Implementation
    protected static int getSmoothingFactor() {
        return SimulatedOdu.getSmoothingFactor();
    }

    @Implementation
    protected static void setSmoothingFactor(int factor) {
        SimulatedOdu.setSmoothingFactor(factor);
    }

    /** The ODU's own detection of energy-saving receivers; the simulated ODU has none to switch. */
    @Implementation
    protected static void setMonitorEnergySavingMode(boolean enable) {
    }

    @Implementation
    protected static void notifyListenersChanged(IProgrammerListener prog, IOduListener odu) {
        SimulatedOdu.notifyListenersChanged(prog, odu);
    }

    @Implementation
    protected static int progSetAutoStandby(IProgrammerListener prog, int timeSecs) {
        return SimulatedOdu.progSetAutoStandby(prog, timeSecs);
    }

    @Implementation
    protected static int progGetAutoStandby(IProgrammerListener prog) {
        return SimulatedOdu.progGetAutoStandby(prog);
    }

    @Implementation
    protected static String lofToString(LnbSettings.LnbLOF lo) {
        return SimulatedOdu.lofToString(lo);
    }

    @Implementation
    protected static int getInterFreq(LnbSettings.LnbLOF lo, int freq, StaticTp.Transponder.Polarization polo) {
        return SimulatedOdu.getInterFreq(lo, freq, polo);
    }

    /** LnbSettings passes whether the high band is meant as isQO. */
    @Implementation
    protected static int getSatFreq(LnbSettings.LnbLOF lo, int interFreq, StaticTp.Transponder.Polarization polo, boolean isQO) {
        return SimulatedOdu.getSatFreq(lo, interFreq, polo, isQO);
    }

    @Implementation
    protected static TpParameters.FrequencyBand getFrequencyBand(TpParameters tp) {
        return SimulatedOdu.getFrequencyBand(tp);
    }

    @Implementation
    protected static TpParameters.FrequencyBand getFrequencyBandForConfig(LnbSettings.LnbConfiguration lnbConfig) {
        return SimulatedOdu.getFrequencyBandForConfig(lnbConfig);
    }

    @Implementation
    protected static String[] getRawConfigNames() {
        return SimulatedOdu.getRawConfigNames();
    }

    /** UserBandMainConfig passes the index of the band to hold fixed as maxTps. */
    @Implementation
    protected static DeviceDb verifyDeviceConfiguration(UserBandConfiguration cfg, UserBand[] bands, int dbSize, int maxTps) {
        return SimulatedOdu.verifyDeviceConfiguration(cfg, bands, dbSize, maxTps);
    }

    @Implementation
    protected static void oduUpdateFavTpLists(IOduListener odu, String xmlFileDir, String[] fav, int size, boolean upload) {
        SimulatedOdu.updateFavTpLists(odu, xmlFileDir, fav, size, upload);
    }

    @Implementation
    protected static void setSignalStrengthPercent(float tpik, float aik) {
        SimulatedOdu.setSignalStrengthPercent(tpik, aik);
    }

    @Implementation
    protected static void setSignalQualityPercent(SignalConfiguration.SignalQualitySource source, float tpik, float aik) {
        SimulatedOdu.setSignalQualityPercent(source, tpik, aik);
    }
}
