/*
 * Bridges the app's Java code to a native library, which is loaded once when the class is first
 * initialized. Each public static method forwards its arguments to a private native counterpart
 * and returns that counterpart's result unchanged. Device requests take an IOduListener, an
 * IProgrammerListener or both, and these are passed through as they are. Only two wrappers add
 * anything: SetDeviceConfiguration derives a band count from its array, and CreateReports1_X
 * appends the build's OEM definitions. The class has no fields, so anything kept between calls is
 * held on the native side.
 */
package tv.lanvalix.unicableclient.com;

import android.util.Pair;

import java.util.List;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.bluetooth.io.BluetoothIO;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.IProgrammerListener;
import tv.lanvalix.unicableclient.device.configuration.DeviceDb;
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

public class OduCom {
    /**
     * Runs once, before any wrapper can execute. On Android, loadLibrary("odu-lib") resolves to
     * libodu-lib.so for the device ABI. If that library is absent, the UnsatisfiedLinkError
     * propagates out of class initialization, and any later use of OduCom fails with
     * NoClassDefFoundError.
     */
    static
    {
        System.loadLibrary("odu-lib");
    }

    /**
     * Hands the Bluetooth transport and the OEM definitions to native init. Nothing in Java
     * records whether Init or Term has run, so the order of calls around them is left to callers
     * and the native side.
     */
    public static void Init(BluetoothIO bt, OemDefs oemDefs)
    {
        init(bt, oemDefs);
    }

    public static void Term()
    {
        term();
    }

    /**
     * Returns the native int as is. Java applies no decoding, so its meaning and any error values
     * come from the native library; GetProgFirmwareVersionExtended below follows the same pattern.
     */
    public static int GetProgFirmwareVersion(IProgrammerListener prog)
    {
        return getProgFirmwareVersion(prog);
    }

    public static int GetProgSN(IProgrammerListener prog)
    {
        return getProgSN(prog);
    }

    /**
     * Registration goes to native code only; no Java list of listeners exists.
     * UnregisterDeviceInfoListener takes no argument, so it cannot target one particular listener
     * from here.
     */
    public static void RegisterDeviceInfoListener(IOduListener odu)
    {
        registerDeviceInfoListener(odu);
    }

    public static void UnregisterDeviceInfoListener()
    {
        unregisterDeviceInfoListener();
    }

    /**
     * The all and verbose flags are passed through unchanged; the returned int comes straight from
     * native getDeviceConfiguration.
     */
    public static int GetDeviceConfiguration(IOduListener odu, boolean all, boolean verbose)
    {
        return getDeviceConfiguration(odu, all, verbose);
    }

    public static int GetUserBands(IOduListener odu, boolean verbose)
    {
        return getUserBands(odu, verbose);
    }

    public static int GetSignalLevel(IOduListener odu)
    {
        return getSignalLevel(odu);
    }

    public static int GetSpectrumConfiguration(IOduListener odu)
    {
        return getSpectrumConfiguration(odu);
    }

    /**
     * waitFinish is forwarded untouched. StopSpectrumAcquisition below takes only the listener, so
     * the SpectrumConfiguration passed here is not needed again to stop.
     */
    public static int StartSpectrumAcquisition(IOduListener odu, SpectrumConfiguration spectrumConfiguration, boolean waitFinish)
    {
        return startSpectrumAcquisition(odu, spectrumConfiguration, waitFinish);
    }

    public static int StopSpectrumAcquisition(IOduListener odu)
    {
        return stopSpectrumAcquisition(odu);
    }

    public static void SetDemoMode(boolean val)
    {
        setDemoMode(val);
    }

    /**
     * The band count is computed here from bands.length rather than taken from the caller. For
     * example, an array of four UserBand objects reaches native code with bandCount 4. A null
     * array throws NullPointerException in Java before the native call starts. Both timeouts and
     * the restart flag pass through unchanged.
     */
    public static int SetDeviceConfiguration(IOduListener odu, UserBandConfiguration cfg, UserBand[] bands, long busyTimeout, boolean waitForRestart)
    {
        return setDeviceConfiguration(odu, cfg, bands, bands.length, busyTimeout, waitForRestart);
    }

    public static int GetUsageInformation(IOduListener odu, boolean getUsage)
    {
        return getUsageInformation(odu, getUsage);
    }

    /**
     * busyTimeout (long), retry (int) and waitForReboot are forwarded as given; Java imposes no
     * units, range or default on them.
     */
    public static int ResetToFactoryDefaults(IOduListener odu, long busyTimeout, int retry, boolean waitForReboot)
    {
        return resetToFactoryDefaults(odu, busyTimeout, retry, waitForReboot);
    }

    /**
     * Returns nothing, so the caller gets no Java-side indication of whether jobId matched
     * anything.
     */
    public static void CancelJob(int jobId)
    {
        cancelJob(jobId);
    }

    /**
     * All six arguments go to native getSignalParameters in the same order. averagingTime is an
     * unchecked int, and applyAntennaSettings is a plain flag.
     */
    public static int GetSignalParameters(IOduListener odu, TransponderData transponder, TpParameters tp, LnbSettings.LnbConfiguration lnbConfig, boolean applyAntennaSettings, int averagingTime)
    {
        return getSignalParameters(odu, transponder, tp, lnbConfig, applyAntennaSettings, averagingTime);
    }

    /**
     * Only the file path string crosses into native code. Java neither opens nor checks the file.
     */
    public static int ProgFirmwareUpdate(IProgrammerListener prog, String path)
    {
        return progFirmwareUpdate(prog, path);
    }

    public static void ProgReboot(IProgrammerListener prog)
    {
        progReboot(prog);
    }

    /**
     * Unlike the other Prog* wrappers, this takes no IProgrammerListener.
     */
    public static int ProgResetToFactoryDefaults()
    {
        return progResetToFactoryDefaults();
    }

    public static int ProgTpConfigurationGet(IProgrammerListener prog)
    {
        return progTpConfigurationGet(prog);
    }

    /**
     * The array of ProgrammerTpConfigurationData is passed whole, together with an int timeout. No
     * length goes with it, unlike SetDeviceConfiguration.
     */
    public static int ProgTpConfigurationSet(IProgrammerListener prog, ProgrammerTpConfigurationData[] data, int timeout)
    {
        return progTpConfigurationSet(prog, data, timeout);
    }

    /**
     * Produces a byte array of the same type that UploadConfiguration and LoadConfiguration accept
     * as rawCfgData.
     */
    public static byte[] GetDefaultRawCfgData(String filePath)
    {
        return getDefaultRawCfgData(filePath);
    }

    /**
     * retries is an int and timeout a long; both are forwarded without adjustment, along with the
     * raw bytes.
     */
    public static int UploadConfiguration(IOduListener odu, int retries, long timeout, byte[] rawCfgData)
    {
        return uploadConfiguration(odu, retries, timeout, rawCfgData);
    }

    public static int LoadConfiguration(IOduListener odu, byte[] rawCfgData)
    {
        return loadConfiguration(odu, rawCfgData);
    }

    /**
     * Takes no arguments, so it is not tied to a listener or to a particular byte array passed
     * earlier.
     */
    public static int UnloadConfiguration()
    {
        return unloadConfiguration();
    }

    /**
     * Twelve arguments are forwarded positionally to native createReports. Reordering or retyping
     * either signature breaks the match, which is resolved by parameter types at native link time.
     */
    public static int CreateReports(String inclusiveNet,
                                    String coordinates,
                                    String iconLogo,
                                    String waterMark,
                                    String systemName,
                                    String manufacturer,
                                    String setupInfo,
                                    InstallationReport report,
                                    boolean skipUnicable,
                                    String filePath,
                                    String unicableFilePath,
                                    List<Pair> userConfiguration)
    {
        return createReports(inclusiveNet,
                             coordinates,
                             iconLogo,
                             waterMark,
                             systemName,
                             manufacturer,
                             setupInfo,
                             report,
                             skipUnicable,
                             filePath,
                             unicableFilePath,
                             userConfiguration);
    }

    /**
     * Takes twenty-two caller arguments, and the native call receives twenty-three. The OEM
     * definitions come from the build configuration, not from the caller.
     */
    public static int CreateReports1_X(String inclusiveNet,
                                    String coordinates,
                                    String iconLogo,
                                    String waterMark,
                                    String systemName,
                                    String manufacturer,
                                    String setupInfo,
                                    boolean selectedLinks,
                                    boolean selectedPlots,
                                    boolean isBer,
                                    SignalLevelThreshold slThresh,
                                    SignalLevelThreshold sqThresh,
                                    SignalConfiguration.SignalStrengthUnit slUnit,
                                    SignalConfiguration.SignalQualitySource sqSrc,
                                    List<Pair> userConfiguration,
                                    String filePath,
                                    String signalStrenghtPlotPath,
                                    String userConfigPath,
                                    String unicableSlotPlanPath,
                                    String unicableScrPlanPath,
                                    String unicableUbTestPath,
                                    String reportIds)
    {
        // Forwards the caller's arguments in their original order. BuildConfig.OEM_BUILD fills the
        // OemDefs slot just before reportIds, so that constant must stay assignable to OemDefs.
        return createReports1X(inclusiveNet,
                coordinates,
                iconLogo,
                waterMark,
                systemName,
                manufacturer,
                setupInfo,
                selectedLinks,
                selectedPlots,
                isBer,
                slThresh,
                sqThresh,
                slUnit,
                sqSrc,
                userConfiguration,
                filePath,
                signalStrenghtPlotPath,
                userConfigPath,
                unicableSlotPlanPath,
                unicableScrPlanPath,
                unicableUbTestPath,
                BuildConfig.OEM_BUILD,
                reportIds);
    }

    /**
     * The getter and setter pairs for button function and transmit power each return the native
     * int unchanged. The setters pass their enum argument straight through.
     */
    public static int ProgGetButtonFunction(IProgrammerListener prog)
    {
        return progGetButtonFunction(prog);
    }

    public static int ProgSetButtonFunction(IProgrammerListener prog, ButtonFunction btnFunc)
    {
        return progSetButtonFunction(prog, btnFunc);
    }

    public static int ProgSetTransmitPower(IProgrammerListener prog, TransmitPower level)
    {
        return progSetTransmitPower(prog, level);
    }

    public static int ProgGetTransmitPower(IProgrammerListener prog)
    {
        return progGetTransmitPower(prog);
    }

    /**
     * lo, steps, spacing and loDivider are plain ints with no Java-side checks; polarization and
     * band are forwarded as enum values.
     */
    public static int ContSpectrumAcqusitionStart(IProgrammerListener prog, LnbSettings.LnbConfiguration lnbConfig, int lo, int steps, int spacing, StaticTp.Transponder.Polarization polo, StaticTp.Transponder.Band band, int loDivider)
    {
        return contSpectrumAcqusitionStart(prog, lnbConfig, lo, steps, spacing, polo, band, loDivider);
    }

    /**
     * Only the boolean is forwarded, and nothing is returned.
     */
    public static void BtLinkEnabled(boolean enabled)
    {
        btLinkEnabled(enabled);
    }

    /**
     * The callback object goes to native code. IStandbyCallback has a single onCompleted method,
     * so a lambda can be passed; the int result comes from native onStandbyEnter.
     */
    public static int OnStandbyEnter(IStandbyCallback listener)
    {
        return onStandbyEnter(listener);
    }

    public static int OnStandbyLeave(IStandbyCallback listener)
    {
        return onStandbyLeave(listener);
    }

    /**
     * Returns the int from native restartOdu; no waiting or retry happens in Java.
     */
    public static int RestartOdu(IOduListener odu)
    {
        return restartOdu(odu);
    }

    /**
     * The only acquisition call that takes both listener types. The two delay ints pass through
     * unchanged.
     */
    public static int ContIqSamplesAcqusitionStart(IProgrammerListener progListener, IOduListener oduListener, LnbSettings.LnbConfiguration lnbConfig, TpParameters tp, int downloadDelay, int procStartDelay)
    {
        return contIqSamplesAcqusitionStart(progListener, oduListener, lnbConfig, tp, downloadDelay, procStartDelay);
    }

    /**
     * enableCont is forwarded untouched.
     */
    public static int GetUsageStatus(IOduListener odu, boolean enableCont)
    {
        return getUsageStatus(odu, enableCont);
    }

    /**
     * Reading and setting the smoothing factor both go through native code, so a value set here is
     * read back only through that side. Java does not check the factor's range.
     */
    public static int GetSmoothingFactor()
    {
        return getSmoothingFactor();
    }

    public static void SetSmoothingFactor(int factor)
    {
        setSmoothingFactor(factor);
    }

    /**
     * The enable flag goes to native setMonitorEnergySavingMode with no result returned.
     */
    public static void SetMonitorEnergySavingMode(boolean enable)
    {
        setMonitorEnergySavingMode(enable);
    }

    /**
     * Passes both listener references together in one call.
     */
    public static void NotifyListenersChanged(IProgrammerListener prog, IOduListener odu)
    {
        notifyListenersChanged(prog, odu);
    }

    public static int ProgSetAutoStandby(IProgrammerListener prog, int timeSecs)
    {
        return progSetAutoStandby(prog, timeSecs);
    }

    public static int ProgGetAutoStandby(IProgrammerListener prog)
    {
        return progGetAutoStandby(prog);
    }

    /**
     * Takes no listener, so it has no device argument; the String is produced natively from the
     * LnbLOF value.
     */
    public static String LofToString(LnbSettings.LnbLOF lo)
    {
        return lofToString(lo);
    }

    /**
     * GetInterFreq and GetSatFreq take the same LnbLOF and polarization. GetSatFreq also takes the
     * isQO flag. Frequencies are ints passed in and returned as computed natively.
     */
    public static int GetInterFreq(LnbSettings.LnbLOF lo, int freq, StaticTp.Transponder.Polarization polo)
    {
        return getInterFreq(lo, freq, polo);
    }

    public static int GetSatFreq(LnbSettings.LnbLOF lo, int interFreq, StaticTp.Transponder.Polarization polo, boolean isQO)
    {
        return getSatFreq(lo, interFreq, polo, isQO);
    }

    /**
     * GetFrequencyBand and GetFrequencyBandForConfig return a TpParameters.FrequencyBand object
     * produced on the native side.
     */
    public static TpParameters.FrequencyBand GetFrequencyBand(TpParameters tp)
    {
        return getFrequencyBand(tp);
    }

    public static TpParameters.FrequencyBand GetFrequencyBandForConfig(LnbSettings.LnbConfiguration lnbConfig)
    {
        return getFrequencyBandForConfig(lnbConfig);
    }

    /**
     * Returns the String array built by native getRawConfigNames.
     */
    public static String[] GetRawConfigNames()
    {
        return getRawConfigNames();
    }

    public static int GetProgFirmwareVersionExtended(IProgrammerListener prog)
    {
        return getProgFirmwareVersionExtended(prog);
    }

    /**
     * Unlike SetDeviceConfiguration, this does not derive a count from bands.length. The caller
     * supplies dbSize and maxTps, and the DeviceDb result is created natively.
     */
    public static DeviceDb VerifyDeviceConfiguration(UserBandConfiguration cfg, UserBand[] bands, int dbSize, int maxTps)
    {
        return verifyDeviceConfiguration(cfg, bands, dbSize, maxTps);
    }

    /**
     * size is passed separately from fav and is not derived from fav.length. Nothing is returned,
     * and the native counterpart has a different name from this wrapper.
     */
    public static void UpdateFavTpLists(IOduListener odu, String xmlFileDir, String[] fav, int size, boolean upload)
    {
        oduUpdateFavTpLists(odu, xmlFileDir, fav, size, upload);
    }

    /**
     * Both float arguments are forwarded in the same order.
     */
    public static void SetSignalStrengthPercent(float tpik, float aik)
    {
        setSignalStrengthPercent(tpik, aik);
    }

    /**
     * The quality source enum precedes the two floats; the strength variant above has no source
     * argument.
     */
    public static void SetSignalQualityPercent(SignalConfiguration.SignalQualitySource source, float tpik, float aik)
    {
        setSignalQualityPercent(source, tpik, aik);
    }

    /**
     * Marked as a functional interface, so the compiler requires exactly one abstract method.
     * OnStandbyEnter and OnStandbyLeave accept it as a lambda.
     */
    @FunctionalInterface
    public interface IStandbyCallback
    {
        void onCompleted();
    }

    /**
     * The native declarations below are linked by name and parameter types on their first call.
     * Changing a name, a parameter type, the order of parameters, or this class's package makes
     * that call throw UnsatisfiedLinkError.
     */
    private static native void init(BluetoothIO bt, OemDefs oemDefs);

    private static native void term();

    private static native int getProgFirmwareVersion(IProgrammerListener prog);

    private static native int getProgSN(IProgrammerListener prog);

    private static native void registerDeviceInfoListener(IOduListener odu);

    private static native void unregisterDeviceInfoListener();

    private static native int getDeviceConfiguration(IOduListener odu, boolean all, boolean verbose);

    private static native int getUserBands(IOduListener odu, boolean verbose);

    private static native  int getSignalLevel(IOduListener odu);

    private static native  int getSpectrumConfiguration(IOduListener odu);

    private static native  int startSpectrumAcquisition(IOduListener odu, SpectrumConfiguration spectrumConfiguration, boolean waitFinish);

    private static native  int stopSpectrumAcquisition(IOduListener odu);

    private static native  void setDemoMode(boolean val);

    /**
     * bandCount is the only parameter without a matching argument in the public wrapper;
     * SetDeviceConfiguration fills it from the array.
     */
    private static native  int setDeviceConfiguration(IOduListener odu, UserBandConfiguration cfg, UserBand[] bands, int bandCount, long busyTimeout, boolean waitForRestart);

    private static native  int getUsageInformation(IOduListener odu, boolean getUsage);

    private static native int resetToFactoryDefaults(IOduListener odu, long busyTimeout, int retry, boolean waitForReboot);

    private static native  void cancelJob(int jobId);

    private static native int getSignalParameters(IOduListener odu, TransponderData transponder, TpParameters tp, LnbSettings.LnbConfiguration lnbConfig, boolean applyAntennaSettings, int averagingTime);

    private static native  int progFirmwareUpdate(IProgrammerListener prog, String path);

    private static native  void progReboot(IProgrammerListener prog);

    private static native  int progResetToFactoryDefaults();

    private static native int progTpConfigurationGet(IProgrammerListener prog);

    private static native int progTpConfigurationSet(IProgrammerListener prog, ProgrammerTpConfigurationData[] data, int timeout);

    private static native byte[] getDefaultRawCfgData(String filePath);

    private static native int uploadConfiguration(IOduListener odu, int retries, long timeout, byte[] rawCfgData);

    private static native int loadConfiguration(IOduListener odu, byte[] rawCfgData);

    private static native int unloadConfiguration();

    private static native int createReports(String inclusiveNet,
                                           String coordinates,
                                           String iconLogo,
                                           String waterMark,
                                           String systemName,
                                           String manufacturer,
                                           String setupInfo,
                                           InstallationReport report,
                                           boolean skipUnicable,
                                           String filePath,
                                           String unicableFilePath,
                                           List<Pair> userConfiguration);

    /**
     * oemDefs sits second to last, matching the slot filled from BuildConfig.
     */
    private static native int createReports1X(String inclusiveNet,
                                             String coordinates,
                                             String iconLogo,
                                             String waterMark,
                                             String systemName,
                                             String manufacturer,
                                             String setupInfo,
                                             boolean selectedLinks,
                                             boolean selectedPlots,
                                             boolean isBer,
                                             SignalLevelThreshold slThresh,
                                             SignalLevelThreshold sqThresh,
                                             SignalConfiguration.SignalStrengthUnit slUnit,
                                             SignalConfiguration.SignalQualitySource sqSrc,
                                             List<Pair> userConfiguration,
                                             String filePath,
                                             String signalStrenghtPlotPath,
                                             String userConfigPath,
                                             String unicableSlotPlanPath,
                                             String unicableScrPlanPath,
                                             String unicableUbTestPath,
                                             OemDefs oemDefs,
                                             String reportIds);

    private static native  int progGetButtonFunction(IProgrammerListener prog);

    private static native  int progSetButtonFunction(IProgrammerListener prog, ButtonFunction btnFunc);

    private static native  int progSetTransmitPower(IProgrammerListener prog, TransmitPower level);

    private static native  int progGetTransmitPower(IProgrammerListener prog);

    private static native  int contSpectrumAcqusitionStart(IProgrammerListener prog, LnbSettings.LnbConfiguration lnbConfig, int lo, int steps, int spacing, StaticTp.Transponder.Polarization polo, StaticTp.Transponder.Band band, int loDivider);

    private static native  void btLinkEnabled(boolean enabled);

    private static native  int onStandbyEnter(IStandbyCallback listener);

    private static native  int onStandbyLeave(IStandbyCallback listener);

    private static native  int restartOdu(IOduListener odu);

    private static native  int contIqSamplesAcqusitionStart(IProgrammerListener progListener, IOduListener oduListener, LnbSettings.LnbConfiguration lnbConfig, TpParameters tp, int downloadDelay, int procStartDelay);

    private static native  int getUsageStatus(IOduListener odu, boolean enableCont);

    private static native  int getSmoothingFactor();

    private static native  void setSmoothingFactor(int factor);

    private static native  void setMonitorEnergySavingMode(boolean enable);

    private static native  void notifyListenersChanged(IProgrammerListener prog, IOduListener odu);

    private static native int progSetAutoStandby(IProgrammerListener prog, int timeSecs);

    private static native int progGetAutoStandby(IProgrammerListener prog);

    private static native  String lofToString(LnbSettings.LnbLOF lo);

    private static native  int getInterFreq(LnbSettings.LnbLOF lo, int freq, StaticTp.Transponder.Polarization polo);

    private static native  int getSatFreq(LnbSettings.LnbLOF lo, int interFreq, StaticTp.Transponder.Polarization polo, boolean isQO);

    private static native  TpParameters.FrequencyBand getFrequencyBand(TpParameters tp);

    private static native  TpParameters.FrequencyBand getFrequencyBandForConfig(LnbSettings.LnbConfiguration lnbConfig);

    private static native  String[] getRawConfigNames();

    private static native  int getProgFirmwareVersionExtended(IProgrammerListener prog);

    private static native  DeviceDb verifyDeviceConfiguration(UserBandConfiguration cfg, UserBand[] bands, int dbSize, int maxTps);

    /**
     * Declared as oduUpdateFavTpLists, while its wrapper is named UpdateFavTpLists.
     */
    private static native void oduUpdateFavTpLists(IOduListener odu, String xmlFileDir, String[] fav, int size, boolean upload);

    private static native  void setSignalStrengthPercent(float tpik, float aik);

    private static native  void setSignalQualityPercent(SignalConfiguration.SignalQualitySource source, float tpik, float aik);

}
