/*
 * Passes app requests to the ODU and the programmer through OduCom, and turns the replies into
 * app-wide broadcasts. Public methods on the singleton pack their arguments into Message fields or
 * a Bundle and post them to DeviceMessageHandler. The handler unpacks each message on its Looper
 * thread and calls the matching OduCom function with the ODU listener, the programmer listener or
 * both. Long-running jobs are kept in a table keyed by request code, so later calls can cancel
 * them and callbacks can clear them. The listeners broadcast one Intent per event, either with
 * EXTRA_DATA/EXTRA_RESULT or after caching bulky payloads in the shared OduInfo. init must run
 * before any request, and term cancels tracked jobs and stops further dispatch.
 */
package tv.lanvalix.unicableclient.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseIntArray;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.bluetooth.io.BluetoothIO;
import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.device.configuration.OduInfo;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.programmer.ButtonFunction;
import tv.lanvalix.unicableclient.programmer.TransmitPower;
import tv.lanvalix.unicableclient.ui.installation.transponder.iq.IqDataSample;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermStatus;
import tv.lanvalix.unicableclient.ui.odu.ltl.UsageInformationSample;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumConfiguration;
import tv.lanvalix.unicableclient.ui.odu.spectrum.SpectrumSample;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerTpConfigurationData;

/**
 * Provides functionality for managing ODU device communication.
 */
public class DeviceCommunicationManager {
    /**
     * Tag for logger
     */
    private static final String TAG = DeviceCommunicationManager.class.getSimpleName();

    /**
     * Broadcast action: ODU user band configuration update
     */
    public static final String DEVICE_CONFIGURATION_NOTIF = "tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF";

    /**
     * Broadcast action: low power level notification
     */
    public static final String LOW_POWER_LEVEL_NOTIF = "tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF";

    /**
     * Broadcast action: result of ODU user band configuration set
     */
    public static final String DEVICE_CONFIGURATION_SET_RESULT_NOTIF = "tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_SET_RESULT_NOTIF";

    /**
     * Broadcast action: ODU user band information update
     */
    public static final String USER_BANDS_NOTIF = "tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF";

    /**
     * Broadcast action: spectrum configuration received
     */
    public static final String SPECTRUM_CONF_NOTIF = "tv.lanvalix.unicableclient.device.SPECTRUM_CONF_NOTIF";

    /**
     * Broadcast action: spectrum acquisition for given spectrum configuration has been started
     */
    public static final String SPECTRUM_STARTED_NOTIF = "tv.lanvalix.unicableclient.device.SPECTRUM_STARTED_NOTIF";

    /**
     * Broadcast action: spectrum acquisition progress update
     */
    public static final String SPECTRUM_PROGRESS_NOTIF = "tv.lanvalix.unicableclient.device.SPECTRUM_PROGRESS_NOTIF";

    /**
     * Broadcast action: spectrum data has been acquired
     */
    public static final String SPECTRUM_DATA_NOTIF = "tv.lanvalix.unicableclient.device.SPECTRUM_DATA_NOTIF";

    /**
     * Broadcast action: usage status
     */
    public static final String USAGE_INFORMATION_STATUS_NOTIF = "tv.lanvalix.unicableclient.device.USAGE_INFORMATION_STATUS_NOTIF";

    /**
     * Broadcast action: usage information acquisition started
     */
    public static final String LTL_STARTED_NOTIF = "tv.lanvalix.unicableclient.device.LTL_STARTED_NOTIF";

    /**
     * Broadcast action: usage information report samples
     */
    public static final String LTL_DATA_NOTIF = "tv.lanvalix.unicableclient.device.LTL_DATA_NOTIF";

    /**
     * Broadcast action: usage information acquisition progress
     */
    public static final String LTL_PROGRESS_NOTIF = "tv.lanvalix.unicableclient.device.LTL_PROGRESS_NOTIF";

    /**
     * Broadcast action: factory reset result
     */
    public static final String FACTORY_RESET_RESULT_NOTIF = "tv.lanvalix.unicableclient.device.FACTORY_RESET_RESULT_NOTIF";

    /**
     * Broadcast action: restart ODU result
     */
    public static final String ODU_RESTART_RESULT_NOTIF = "tv.lanvalix.unicableclient.device.ODU_RESTART_RESULT_NOTIF";

    /**
     * Broadcast action: device information update
     */
    public static final String DEVICE_INFO_UPDATE_NOTIF = "tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF";

    /**
     * Broadcast action: received signal parameters for given transponder.
     */
    public static final String SIGNAL_PARAMETERS_NOTIF = "tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_NOTIF";

    /**
     * Broadcast action: configuration load finished
     */
    public static final String CONF_LOAD_FINISHED_NOTIF = "tv.lanvalix.unicableclient.device.CONF_LOAD_FINISHED_NOTIF";

    /**
     * Broadcast action: configuration upload finished
     */
    public static final String CONF_UPLOAD_FINISHED_NOTIF = "tv.lanvalix.unicableclient.device.CONF_UPLOAD_FINISHED_NOTIF";

    /**
     * Broadcast action: received transponder configuration loaded by programmer
     */
    public static final String PROG_TP_CONFIG_LOADED_NOTIF = "tv.lanvalix.unicableclient.device.PROG_TP_CONFIG_LOADED_NOTIF";

    /**
     * Broadcast action: received transponder configuration uploaded to programmer
     */
    public static final String PROG_TP_CONFIG_UPLOADED_NOTIF = "tv.lanvalix.unicableclient.device.PROG_TP_CONFIG_UPLOADED_NOTIF";

    /**
     * Broadcast action: received button function set completed
     */
    public static final String PROG_SET_BUTTON_FUNCTION = "tv.lanvalix.unicableclient.device.PROG_SET_BUTTON_FUNCTION";

    /**
     * Broadcast action: button function get result
     */
    public static final String PROG_GET_BUTTON_FUNCTION = "tv.lanvalix.unicableclient.device.PROG_GET_BUTTON_FUNCTION";

    /**
     * Broadcast action: received get S/N completed
     */
    public static final String PROG_GET_SN_FUNCTION = "tv.lanvalix.unicableclient.device.PROG_GET_SN_FUNCTION";

    /**
     * Broadcast action: received continuous spectrum acquisition started
     */
    public static final String CONT_SPECTRUM_STARTED_NOTIF = "tv.lanvalix.unicableclient.device.CONT_SPECTRUM_STARTED_NOTIF";

    /**
     * Broadcast action: continuous spectrum acquisition asynchronous notifications
     */
    public static final String CONT_SPECTRUM_SAMPLES_NOTIF = "tv.lanvalix.unicableclient.device.CONT_SPECTRUM_SAMPLES_NOTIF";

    /**
     * Broadcast action: continuous spectrum acquisition asynchronous notifications
     */
    public static final String CONT_SPECTRUM_STEP_NOTIF = "tv.lanvalix.unicableclient.device.CONT_SPECTRUM_STEP_NOTIF";

    /**
     * Broadcast action: notification with continuous signal parameters
     */
    public static final String SIGNAL_PARAMETERS_CONTINUOUS_NOTIF = "tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_CONTINUOUS_NOTIF";

    /**
     * Broadcast action: Firmware version read completed
     */
    public static final String PROG_FW_VERSION_NOTIF = "tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF";

    /**
     * Broadcast action: received firmware update progress notification
     */
    public static final String PROG_FW_UPDATE_PROGRESS_NOTIF = "tv.lanvalix.unicableclient.device.PROG_FW_UPDATE_PROGRESS_NOTIF";

    /**
     * Broadcast action: received firmware update finished notification
     */
    public static final String PROG_FW_UPDATE_FINISHED_NOTIF = "tv.lanvalix.unicableclient.device.PROG_FW_UPDATE_FINISHED_NOTIF";

    /**
     * Broadcast action: receveid reset to factory defaults finished result
     */
    public static final String PROG_FACTORY_DEFAULTS_NOTIF = "tv.lanvalix.unicableclient.device.PROG_FACTORY_DEFAULTS_NOTIF";
    /**
     * Broadcast action: programmer reboot
     */
    public static final String PROG_REBOOT_NOTIF = "tv.lanvalix.unicableclient.device.PROG_REBOOT_NOTIF";

    /**
     * Broadcast action: IQ samples received
     */
    public static final String IQ_SAMPLES_RECEIVED_NOTIF = "tv.lanvalix.unicableclient.device.IQ_SAMPLES_RECEIVED_NOTIF";
    /**
     * Broadcast action: Favorite lists update completed
     */
    public static final String DB_FAV_LISTS_UPDATED_NOTIF = "tv.lanvalix.unicableclient.device.DB_FAV_LISTS_UPDATED_NOTIF";
    /**
     * Broadcast action: Favorite lists check completed
     */
    public static final String DB_FAV_LISTS_CHECKED_NOTIF = "tv.lanvalix.unicableclient.device.DB_FAV_LISTS_CHECKED_NOTIF";

    /**
     * Broadcast action: button transmit power get result
     */
    public static final String PROG_GET_BT_POWER = "tv.lanvalix.unicableclient.device.PROG_GET_BT_POWER";

    /**
     * Broadcast action: button transmit power set completed
     */
    public static final String PROG_SET_BT_POWER = "tv.lanvalix.unicableclient.device.PROG_SET_BT_POWER";
    /**
     * Broadcast action: auto standby status get result
     */
    public static final String PROG_GET_AUTO_STANDBY = "tv.lanvalix.unicableclient.device.PROG_GET_AUTO_STANDBY";

    /**
     * Broadcast action: auto standby status set completed
     */
    public static final String PROG_SET_AUTO_STANDBY = "tv.lanvalix.unicableclient.device.PROG_SET_AUTO_STANDBY";
    /**
     * Broadcast extra: broadcast data
     */
    public static final String EXTRA_DATA = "tv.lanvalix.unicableclient.device.EXTRA_DATA";

    /**
     * Broadcast extra: request result
     */
    public static final String EXTRA_RESULT = "tv.lanvalix.unicableclient.device.EXTRA_RESULT";

    /**
     * Created eagerly when the class loads. Its mHandler starts as a handler built without
     * listeners, so a request posted before init would be dispatched with null listeners.
     */
    private static DeviceCommunicationManager ourInstance = new DeviceCommunicationManager();

    /**
     * Instance of ODU device information
     */
    private final OduInfo mOduInfo = new OduInfo();
    /**
     * init replaces this whole object. Messages already queued on the earlier handler are not
     * moved to the new one, and the new handler starts with an empty job table.
     */
    private DeviceMessageHandler mHandler = new DeviceMessageHandler();

    /**
     * Private so that getInstance is the only way to reach the shared state.
     */
    private DeviceCommunicationManager() {
    }

    /**
     * Get ODU device information from communication manager
     * @return ODU device information
     */
    public OduInfo getOduInfo() {
        // The same OduInfo object is returned for the whole process, and listener callbacks write
        // into it. Those writes cover device info, programmer serial number, firmware version, TP
        // configuration, continuous spectrum samples and IQ samples. Several broadcasts carry only
        // a status or frequency, so receivers read the payload from here once the broadcast
        // arrives.
        return mOduInfo;
    }

    /**
     * Every caller shares this one instance, its handler and its job table.
     */
    public static DeviceCommunicationManager getInstance() {
        return ourInstance;
    }

    /**
     * Handler's no-argument constructor binds to the calling thread's Looper, so init must be
     * called on a thread that has one, and every queued request then runs on that thread. Building
     * the handler also registers both listeners with OduCom through NotifyListenersChanged.
     */
    public void init(Context context) {
        mHandler = new DeviceMessageHandler(new OduDeviceListener(context), new ProgDeviceListener(context));
    }

    /**
     * Tears down in three steps. Queued requests are dropped, every tracked job is cancelled in
     * OduCom, and then the quitting flag makes the handler ignore anything posted afterwards.
     */
    public void term() {
        // Passing null removes every pending message of any code, so a request posted just before
        // term cannot start a new job after the cancellation loop.
        mHandler.removeCallbacksAndMessages(null);
        // Takes the handler's monitor, the same lock that handleMessage and the job-table methods
        // use, so no job id can be stored or removed while the loop walks the table.
        synchronized (mHandler) {
            for (int i = 0; i < mHandler.mJobIds.size(); i++) {
                int jobId = mHandler.mJobIds.valueAt(i);
                // A stored value of 0 means no job. storeRequest never inserts 0, so this only
                // guards the loop.
                if (jobId != 0) {
                    OduCom.CancelJob(jobId);
                }
            }
        }
        // Once set, handleMessage returns straight away for every message on this handler. Nothing
        // here clears the flag, so only a later init, which builds a fresh handler, makes requests
        // run again.
        mHandler.mIsQuitting = true;
    }

    /**
     * Runs on the caller's thread rather than through the handler. It passes the build's OEM flag
     * along with the Bluetooth transport.
     */
    public void comInit(BluetoothIO bluetoothIO) {
        OduCom.Init(bluetoothIO, BuildConfig.OEM_BUILD);
    }

    /**
     * Direct call on the caller's thread, with nothing queued.
     */
    public void comTerm() {
        OduCom.Term();
    }

    /**
     * The handler registers the ODU listener, so onDeviceInfoUpdate starts updating OduInfo and
     * broadcasting DEVICE_INFO_UPDATE_NOTIF.
     */
    public void deviceInfoNotifStart() {
        mHandler.obtainMessage(DeviceMessageHandler.REQ_START_DEVICE_INFO_NOTIFICATION).sendToTarget();
    }

    /**
     * Unregisters whatever device-info listener OduCom holds. After this, no more
     * DEVICE_INFO_UPDATE_NOTIF broadcasts are sent.
     */
    public void deviceInfoNotifStop() {
        mHandler.obtainMessage(DeviceMessageHandler.REQ_STOP_DEVICE_INFO_NOTIFICATION).sendToTarget();
    }

    public void getProgFirmwareVersion() {
        // arg1 = 0 selects the plain version query in handleMessage. arg2 = -1 is not read.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_PROG_FIRMWARE_VERSION, 0, -1).sendToTarget();
    }

    public void getProgFirmwareVersionExtended() {
        // arg1 = 1 selects the extended query. Its reply reaches onFirmwareVersionUpdateExtended,
        // which for a non-zero version also fires the transmit-power, auto-standby and
        // button-function queries.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_PROG_FIRMWARE_VERSION, 1, -1).sendToTarget();
    }

    public void getProgSn() {
        // The reply is cached in OduInfo and broadcast as PROG_GET_SN_FUNCTION by onSNReceived.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_PROG_SN).sendToTarget();
    }

    public void progFirmwareUpdate(String fileName) {
        // The file name travels in Message.obj and is cast back to String before it is handed to
        // OduCom.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_FIRMWARE_UPDATE, fileName).sendToTarget();
    }

    public void progReboot() {
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_REBOOT).sendToTarget();
    }

    public void progResetToFactoryDefaults() {
        // Queued without a listener. handleMessage calls OduCom.ProgResetToFactoryDefaults with no
        // arguments.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_RESET_TO_FACTORY_DEFAULTS).sendToTarget();
    }

    public void getDeviceConfiguration(boolean readItem, boolean readAlternative) {
        // Both flags travel as 1/0 in arg1/arg2. The handler stores the returned job id, and
        // onConfigurationRead clears that entry when the configuration arrives.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_DEVICE_CONFIGURATION,
                readItem ? 1 : 0,
                readAlternative ? 1 : 0).sendToTarget();
    }

    public void cancelGetDeviceConfiguration() {
        // Drops any queued request of this code and cancels the job already started for it, if one
        // is still tracked.
        cancelJob(DeviceMessageHandler.REQ_GET_DEVICE_CONFIGURATION);
    }

    public void getUserBands(boolean readVerticals) {
        // The flag is boxed into Message.obj as a Boolean, and the handler unboxes it with a
        // (Boolean) cast.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_USER_BANDS, readVerticals).sendToTarget();
    }

    public void cancelGetUserBands() {
        cancelJob(DeviceMessageHandler.REQ_GET_USER_BANDS);
    }

    public void setDemoMode(boolean demo) {
        // demo travels as 1/0 in arg1, and the handler compares it with 1.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_SET_DEMO_MODE, demo ? 1 : 0, -1).sendToTarget();
    }

    public void setDcssDetectionMode(boolean enable) {
        // The handler passes arg1 != 1 to SetMonitorEnergySavingMode. So enable = true turns that
        // mode off, and enable = false turns it on.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_DCSS_DETECTION, enable ? 1 : 0, -1).sendToTarget();
    }

    public void setDeviceConfiguration(UserBandConfiguration configuration, UserBand[] userBands, long oduPin, boolean dryRun) {
        // The Bundle keys must match the ones read under REQ_SET_DEVICE_CONFIGURATION:
        // configuration, user_bands, pin_code, dry_run. This request is not stored as a job, so no
        // cancel method exists for it.
        Bundle bundle = new Bundle();
        bundle.putParcelable("configuration", configuration);
        bundle.putParcelableArray("user_bands", userBands);
        bundle.putLong("pin_code", oduPin);
        bundle.putBoolean("dry_run", dryRun);
        mHandler.obtainMessage(DeviceMessageHandler.REQ_SET_DEVICE_CONFIGURATION, bundle).sendToTarget();
    }

    public void resetToFactoryDefaults(long pinCode, int configurationType, boolean resetBlocks) {
        // The pin code goes into Message.obj as a boxed Long, which the handler unboxes with a
        // (Long) cast. configurationType becomes arg1, read as targets, and resetBlocks becomes
        // arg2 as 1/0, read as clearExternal.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_RESET_TO_FACTORY_DEFAULTS, configurationType, resetBlocks ? 1 : 0, pinCode).sendToTarget();
    }

    public void getUsageStatus(boolean readFromCache) {
        Bundle bundle = new Bundle();
        // The flag is stored as an int 1/0 rather than a boolean, and the handler tests it with ==
        // 1. The job is tracked under REQ_GET_USAGE_STATUS and cleared by
        // onUsageInformationStatus.
        bundle.putInt("readFromCache", readFromCache ? 1 : 0);
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_USAGE_STATUS, bundle).sendToTarget();
    }

    public void getUsageInformation(boolean readFromCache) {
        Bundle bundle = new Bundle();
        // Same packing as getUsageStatus, but tracked under REQ_GET_USAGE_INFORMATION. That entry
        // can be removed through cancelGetUsageInformation.
        bundle.putInt("readFromCache", readFromCache ? 1 : 0);
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_USAGE_INFORMATION, bundle).sendToTarget();
    }

    public void getSpectrumConfiguration() {
        // Not tracked as a job. The reply is broadcast as SPECTRUM_CONF_NOTIF by
        // onGetSpectrumConfiguration.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_SPECTRUM_CONFIGURATION).sendToTarget();
    }

    public void startSpectrumAcquisition(SpectrumConfiguration configuration, boolean readFromCache) {
        Bundle bundle = new Bundle();
        // Stored with putSerializable because the handler reads it back with getSerializable and
        // casts it to SpectrumConfiguration.
        bundle.putSerializable("configuration", configuration);
        bundle.putInt("readFromCache", readFromCache ? 1 : 0);
        mHandler.obtainMessage(DeviceMessageHandler.REQ_START_SPECTRUM_ACQUSITION, bundle).sendToTarget();
    }

    public void cancelGetUsageInformation() {
        // Cancels only the usage-information job. A pending usage-status job is tracked under its
        // own code and is left running.
        cancelJob(DeviceMessageHandler.REQ_GET_USAGE_INFORMATION);
    }

    public void cancelSpectrumAcquisition() {
        cancelJob(DeviceMessageHandler.REQ_START_SPECTRUM_ACQUSITION);
    }

    public void getSignalParameters(TransponderData tpTo, TpParameters tpParams, LnbSettings.LnbConfiguration lnbConfig) {
        // The two-argument obtainMessage leaves arg1 at 0, so the handler passes a delay of 0.
        // This is a one-shot read, and onGetSignalParameters broadcasts its reply only while this
        // job id is still the one stored.
        Bundle bundle = new Bundle();
        bundle.putParcelable("tpSignal", tpTo);
        bundle.putParcelable("tpParams", tpParams);
        bundle.putParcelable("lnbConfig", lnbConfig);
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_SIGNAL_PARAMETERS, bundle).sendToTarget();
    }

    public void getSignalParameters(TransponderData tpTo, TpParameters tpParams, LnbSettings.LnbConfiguration lnbConfig, int delay) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("tpSignal", tpTo);
        bundle.putParcelable("tpParams", tpParams);
        bundle.putParcelable("lnbConfig", lnbConfig);
        // The delay travels in arg1 and is passed unchanged to GetSignalParameters. arg2 = -1 is
        // not read.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_SIGNAL_PARAMETERS, delay, -1, bundle).sendToTarget();
    }

    public void getSignalParametersContinuous(TransponderData tpTo, TpParameters tpParams, LnbSettings.LnbConfiguration lnbConfig) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("tpSignal", tpTo);
        bundle.putParcelable("tpParams", tpParams);
        bundle.putParcelable("lnbConfig", lnbConfig);
        // The handler starts this in continuous mode and cancels any earlier continuous job, so
        // the table holds only the newest one.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_GET_SIGNAL_PARAMETERS_CONTINUOUS, bundle).sendToTarget();
    }

    public void cancelGetSignalParameters() {
        // Drops a queued one-shot request and cancels the tracked one. A cancelled reply that
        // still arrives is then filtered out in onGetSignalParameters, because the table no longer
        // holds its id.
        cancelJob(DeviceMessageHandler.REQ_GET_SIGNAL_PARAMETERS);
    }

    public void cancelGetSignalParametersContinuous() {
        cancelJob(DeviceMessageHandler.REQ_GET_SIGNAL_PARAMETERS_CONTINUOUS);
    }

    public byte[] oduGetDefaultRawCfgData(String customerId) {
        // Synchronous call on the caller's thread. It returns OduCom's byte array as is.
        return OduCom.GetDefaultRawCfgData(customerId);
    }

    public void oduConfigurationUpload(int configurationType, long pinCode, byte[] configurationFile) {
        // Bundle keys target, pin_code and content must match the REQ_CONF_UPLOAD case. The upload
        // is not tracked, so it cannot be cancelled here.
        Bundle bundle = new Bundle();
        bundle.putInt("target", configurationType);
        bundle.putLong("pin_code", pinCode);
        bundle.putByteArray("content", configurationFile);
        mHandler.obtainMessage(DeviceMessageHandler.REQ_CONF_UPLOAD, bundle).sendToTarget();
    }

    public void oduConfigurationLoad(byte[] configurationFile) {
        // The raw bytes travel in Message.obj and are cast back to byte[] in the handler.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_CONF_LOAD, configurationFile).sendToTarget();
    }

    public int oduConfigurationUnload() {
        // Synchronous, and returns OduCom's status code directly.
        return OduCom.UnloadConfiguration();
    }

    public void oduUpdateFavTpLists(String customerId, String[] lists, boolean update) {
        // A null list array is sent with a count of 0 instead of being read for its length.
        final int listCnt = lists != null ? lists.length : 0;
        // Calls OduCom directly on the caller's thread instead of through the queue. It reuses the
        // handler's ODU listener, which is only set once init has run.
        OduCom.UpdateFavTpLists(mHandler.mOduListener, customerId, lists, listCnt, update);
    }

    public void progGetTpConfiguration() {
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_GET_TP_CONFIGURATION).sendToTarget();
    }

    public void progSetTpConfiguration(ProgrammerTpConfigurationData[] data) {
        // The array travels in Message.obj. The handler passes both the array and its length to
        // OduCom.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_SET_TP_CONFIGURATION, data).sendToTarget();
    }

    public void progGetButtonFunction() {
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_GET_BUTTON_FUNCTION).sendToTarget();
    }

    public void progSetButtonFunction(ButtonFunction buttonFunction) {
        // The ButtonFunction object travels in Message.obj and is cast back in the handler.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_SET_BUTTON_FUNCTION, buttonFunction).sendToTarget();
    }

    public void startContinuousSpectrumAcquisition(LnbSettings.LnbConfiguration lnbConfig, int tpStartFreq, int tpStopFreq, int tpStep, StaticTp.Transponder.Polarization tpPol, int tpFreq) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("lnbConfig", lnbConfig);
        bundle.putInt("startFreq", tpStartFreq);
        bundle.putInt("stopFreq", tpStopFreq);
        bundle.putInt("step", tpStep);
        bundle.putSerializable("pol", tpPol);
        // The band is always LOW, whatever frequencies are given. The handler still reads it from
        // the Bundle and passes it on.
        bundle.putSerializable("band", StaticTp.Transponder.Band.LOW);
        bundle.putInt("tpFreq", tpFreq);
        // Started with the programmer listener. Any earlier continuous spectrum job is cancelled
        // once the new id comes back, so only one is tracked.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_CONT_SPECTRUM_START, bundle).sendToTarget();
    }

    public void cancelContinuousSpectrumAcquisition() {
        // Removes queued starts and cancels the tracked continuous spectrum job.
        cancelJob(DeviceMessageHandler.REQ_CONT_SPECTRUM_START);
    }

    public void onBluetoothLinkUp() {
        // Link state changes are forwarded straight to OduCom on the caller's thread.
        OduCom.BtLinkEnabled(true);
    }

    public void onBluetoothLinkDown() {
        OduCom.BtLinkEnabled(false);
    }

    public int onStandbyEnter(OduCom.IStandbyCallback callback) {
        // Synchronous, and the callback goes straight to OduCom. The return value is OduCom's
        // result code.
        return OduCom.OnStandbyEnter(callback);
    }

    public int onStandbyExit(OduCom.IStandbyCallback callback) {
        // Maps to OduCom.OnStandbyLeave and returns its result code unchanged.
        return OduCom.OnStandbyLeave(callback);
    }

    public void restartOdu() {
        // Not tracked. The outcome is broadcast as ODU_RESTART_RESULT_NOTIF by
        // onRestartOduFinished.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_RESTART_ODU).sendToTarget();
    }

    public void startContinuousIqSamplesAcquisition(TpParameters tpParams, LnbSettings.LnbConfiguration lnbConfig, int sbpcConfig, int adcFrameLen) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("tpParams", tpParams);
        bundle.putParcelable("lnbConfig", lnbConfig);
        // sbpcConfig goes into arg1 and adcFrameLen into arg2. The handler reads them as sbpcAddr
        // and samplesCnt, and passes both listeners to OduCom.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_IQ_SAMPLE_ACQUSITION, sbpcConfig, adcFrameLen, bundle).sendToTarget();
    }

    public void cancelContinuousIqSamplesAcquisition() {
        // Removes queued IQ requests and cancels the tracked IQ acquisition job.
        cancelJob(DeviceMessageHandler.REQ_IQ_SAMPLE_ACQUSITION);
    }

    public void progGetBtPower() {
        // Reply broadcast as PROG_GET_BT_POWER with the TransmitPower in EXTRA_DATA.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_GET_BT_POWER).sendToTarget();
    }

    public void progSetBtPower(TransmitPower power) {
        // The TransmitPower value travels in Message.obj. Completion is broadcast as
        // PROG_SET_BT_POWER with no extras.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_SET_BT_POWER, power).sendToTarget();
    }

    public void progGetAutoStandby() {
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_GET_AUTO_STANDBY).sendToTarget();
    }

    public void progSetAutoStandby(int delay) {
        // The delay travels in arg1, which the handler passes straight to ProgSetAutoStandby.
        mHandler.obtainMessage(DeviceMessageHandler.REQ_PROG_SET_AUTO_STANDBY, delay, -1).sendToTarget();
    }

    /**
     * This works because each request code is both the Message.what of the queued request and the
     * key of its stored job id. removeMessages stops a queued request from starting after the
     * cancel, and cancelRequest stops the job already started and clears its entry.
     */
    private void cancelJob(int jobHandle) {
        mHandler.removeMessages(jobHandle);
        mHandler.cancelRequest(jobHandle);
    }

    private void cancelJob(int jobHandle, boolean holdOnStoredRequest) {
        mHandler.removeMessages(jobHandle);
        if (!holdOnStoredRequest) {
            mHandler.cancelRequest(jobHandle);
        }
    }

    /**
     * Job-table contract that DeviceMessageHandler implements. Request codes are the keys and
     * OduCom job ids are the values.
     */
    interface IJobHandler {
        void storeRequest(int requestId, int jobId);

        void cancelRequest(int requestId);

        int completeRequest(int requestId);

    }

    /**
     * Runs every queued device request on one Looper thread and owns the request-to-job table. The
     * same monitor guards dispatch, table updates from callbacks, and term's cancellation loop.
     */
    private static class DeviceMessageHandler extends Handler implements IJobHandler {
        /**
         * Each code is both a Message.what value and a job-table key, so the codes must stay
         * distinct. storeRequest ignores codes that are not positive.
         */
        private static final int REQ_COM_INIT = 0;
        private static final int REQ_COM_TERM = 1;
        private static final int REQ_START_DEVICE_INFO_NOTIFICATION = 2;
        private static final int REQ_STOP_DEVICE_INFO_NOTIFICATION = 3;
        private static final int REQ_GET_PROG_FIRMWARE_VERSION = 4;
        private static final int REQ_GET_DEVICE_CONFIGURATION = 5;
        private static final int REQ_GET_USER_BANDS = 6;
        private static final int REQ_SET_DEMO_MODE = 7;
        private static final int REQ_SET_DEVICE_CONFIGURATION = 8;
        private static final int REQ_RESET_TO_FACTORY_DEFAULTS = 9;
        private static final int REQ_GET_SIGNAL_LEVEL = 16;
        private static final int REQ_GET_SPECTRUM_CONFIGURATION = 17;
        private static final int REQ_START_SPECTRUM_ACQUSITION = 19;
        private static final int REQ_STOP_SPECTRUM_ACQUSITION = 20;
        private static final int REQ_GET_SPECTRUM_NEXT_SAMPLES = 21;
        private static final int REQ_GET_USAGE_INFORMATION = 22;
        private static final int REQ_CANCEL_JOB = 23;
        private static final int REQ_GET_SIGNAL_PARAMETERS = 24;
        private static final int REQ_PROG_FIRMWARE_UPDATE = 25;
        private static final int REQ_PROG_REBOOT = 32;
        private static final int REQ_PROG_RESET_TO_FACTORY_DEFAULTS = 33;
        private static final int REQ_PROG_GET_TP_CONFIGURATION = 34;
        private static final int REQ_PROG_SET_TP_CONFIGURATION = 35;
        private static final int REQ_CONF_UPLOAD = 36;
        private static final int REQ_PROG_GET_BUTTON_FUNCTION = 37;
        private static final int REQ_PROG_SET_BUTTON_FUNCTION = 38;
        private static final int REQ_CONT_SPECTRUM_START = 39;
        private static final int REQ_GET_SIGNAL_PARAMETERS_CONTINUOUS = 40;
        private static final int REQ_RESTART_ODU = 41;
        private static final int REQ_IQ_SAMPLE_ACQUSITION = 49;
        private static final int REQ_CONF_LOAD = 48;
        private static final int REQ_GET_USAGE_STATUS = 50;
        private static final int REQ_GET_PROG_SN = 51;
        private static final int REQ_DCSS_DETECTION = 52;
        private static final int REQ_PROG_GET_BT_POWER = 53;
        private static final int REQ_PROG_SET_BT_POWER = 54;
        private static final int REQ_PROG_GET_AUTO_STANDBY = 55;
        private static final int REQ_PROG_SET_AUTO_STANDBY = 56;

        /**
         * SparseIntArray.get returns 0 for a missing key, so 0 doubles as "no job". Each request
         * code holds at most one job id, and a new store overwrites the old one.
         */
        private SparseIntArray mJobIds = new SparseIntArray();
        private OduDeviceListener mOduListener;
        private ProgDeviceListener mProgListener;
        /**
         * Written by term and read at the start of handleMessage outside the monitor.
         */
        private boolean mIsQuitting = false;

        /**
         * Builds the placeholder handler held by the singleton before init. Its listeners stay
         * null.
         */
        DeviceMessageHandler() {
        }

        DeviceMessageHandler(OduDeviceListener oduDeviceListener, ProgDeviceListener progDeviceListener) {
            mOduListener = oduDeviceListener;
            mProgListener = progDeviceListener;
            // Only the ODU listener receives the job handler, because only its callbacks clear
            // table entries. ProgDeviceListener's mJobHandler stays null.
            mOduListener.setJobHandler(this);
            OduCom.NotifyListenersChanged(mProgListener, mOduListener);
        }

        @Override
        public void handleMessage(Message msg) {
            // Checked before taking the lock, so after term every message is dropped unread.
            if (mIsQuitting) {
                return;
            }
            // Shares its monitor with storeRequest, cancelRequest, completeRequest and term. A
            // callback clearing an entry therefore cannot interleave with a request that is
            // storing one.
            synchronized (this) {
                switch (msg.what) {
                    case REQ_START_DEVICE_INFO_NOTIFICATION:
                        OduCom.RegisterDeviceInfoListener(mOduListener);
                        break;
                    case REQ_STOP_DEVICE_INFO_NOTIFICATION:
                        OduCom.UnregisterDeviceInfoListener();
                        break;
                    case REQ_GET_PROG_FIRMWARE_VERSION:
                        // 1 comes only from getProgFirmwareVersionExtended. Any other value,
                        // including the 0 sent by getProgFirmwareVersion, takes the plain query.
                        if (msg.arg1 == 1) {
                            OduCom.GetProgFirmwareVersionExtended(mProgListener);
                        } else {
                            OduCom.GetProgFirmwareVersion(mProgListener);
                        }
                        break;
                    case REQ_GET_PROG_SN:
                        OduCom.GetProgSN(mProgListener);
                        break;
                    case REQ_DCSS_DETECTION:
                        // The flag is inverted: enabling detection (arg1 = 1) passes false, and
                        // disabling it passes true.
                        OduCom.SetMonitorEnergySavingMode(msg.arg1 != 1);
                        break;
                    case REQ_PROG_FIRMWARE_UPDATE:
                        String fileName = (String) msg.obj;
                        OduCom.ProgFirmwareUpdate(mProgListener, fileName);
                        break;
                    case REQ_PROG_REBOOT:
                        OduCom.ProgReboot(mProgListener);
                        break;
                    case REQ_PROG_RESET_TO_FACTORY_DEFAULTS:
                        OduCom.ProgResetToFactoryDefaults();
                        break;
                    case REQ_PROG_GET_TP_CONFIGURATION:
                        OduCom.ProgTpConfigurationGet(mProgListener);
                        break;
                    case REQ_PROG_SET_TP_CONFIGURATION:
                        // The same obj is cast twice, once for the array and once for its length.
                        OduCom.ProgTpConfigurationSet(mProgListener, (ProgrammerTpConfigurationData[]) msg.obj, ((ProgrammerTpConfigurationData[]) msg.obj).length);
                        break;
                    case REQ_GET_DEVICE_CONFIGURATION:
                        boolean readItem = msg.arg1 == 1;
                        // readAlternative is taken from arg2, as getDeviceConfiguration sends it.
                        boolean readAlternative = msg.arg2 == 1;
                        int jobId = OduCom.GetDeviceConfiguration(mOduListener, readItem, readAlternative);
                        // The id returned by OduCom is kept so that cancelGetDeviceConfiguration
                        // can reach the job. A returned 0 stores nothing.
                        storeRequest(REQ_GET_DEVICE_CONFIGURATION, jobId);
                        break;
                    case REQ_GET_USER_BANDS:
                        // Unboxes the Boolean that getUserBands put into obj.
                        boolean readVerticals = (Boolean) msg.obj;
                        jobId = OduCom.GetUserBands(mOduListener, readVerticals);
                        storeRequest(REQ_GET_USER_BANDS, jobId);
                        break;
                    case REQ_SET_DEMO_MODE:
                        OduCom.SetDemoMode(msg.arg1 == 1);
                        break;
                    case REQ_SET_DEVICE_CONFIGURATION:
                        Bundle bundle = (Bundle) msg.obj;
                        // The values are read back under the same keys setDeviceConfiguration
                        // wrote. The result is not stored as a job.
                        UserBandConfiguration configuration = bundle.getParcelable("configuration");
                        UserBand[] uBands = (UserBand[]) bundle.getParcelableArray("user_bands");
                        long pinCode = bundle.getLong("pin_code");
                        boolean dryRun = bundle.getBoolean("dry_run");
                        OduCom.SetDeviceConfiguration(mOduListener, configuration, uBands, pinCode, dryRun);
                        break;
                    case REQ_RESET_TO_FACTORY_DEFAULTS:
                        // Unboxes the Long pin code that resetToFactoryDefaults passed as obj.
                        long pin = (Long) msg.obj;
                        int targets = msg.arg1;
                        // Any non-zero arg2 counts as true. resetToFactoryDefaults only ever sends
                        // 1 or 0.
                        boolean clearExternal = msg.arg2 != 0;
                        OduCom.ResetToFactoryDefaults(mOduListener, pin, targets, clearExternal);
                        break;
                    case REQ_GET_USAGE_STATUS:
                        bundle = (Bundle) msg.obj;
                        // readFromCache was stored as an int, so 1 means read from the cache and
                        // anything else means read from the device.
                        boolean readCached = bundle.getInt("readFromCache") == 1;
                        jobId = OduCom.GetUsageStatus(mOduListener, readCached);
                        storeRequest(REQ_GET_USAGE_STATUS, jobId);
                        break;
                    case REQ_GET_USAGE_INFORMATION:
                        bundle = (Bundle) msg.obj;
                        boolean readCached2 = bundle.getInt("readFromCache") == 1;
                        jobId = OduCom.GetUsageInformation(mOduListener, readCached2);
                        storeRequest(REQ_GET_USAGE_INFORMATION, jobId);
                        break;
                    case REQ_GET_SPECTRUM_CONFIGURATION:
                        OduCom.GetSpectrumConfiguration(mOduListener);
                        break;
                    case REQ_START_SPECTRUM_ACQUSITION:
                        bundle = (Bundle) msg.obj;
                        readCached = bundle.getInt("readFromCache") == 1;
                        SpectrumConfiguration spectrumConfiguration = (SpectrumConfiguration) bundle.getSerializable("configuration");
                        jobId = OduCom.StartSpectrumAcquisition(mOduListener, spectrumConfiguration, readCached);
                        // Stored so that cancelSpectrumAcquisition can cancel the acquisition
                        // later.
                        storeRequest(REQ_START_SPECTRUM_ACQUSITION, jobId);
                        break;
                    case REQ_GET_SIGNAL_PARAMETERS:
                        bundle = (Bundle) msg.obj;
                        bundle.getBoolean("contMode");
                        // arg1 holds the delay from the four-argument getSignalParameters. The
                        // plain overload leaves it at 0.
                        int tpDelay = msg.arg1 != 0 ? msg.arg1 : 0;
                        TransponderData tpData = bundle.getParcelable("tpSignal");
                        TpParameters tpParams = bundle.getParcelable("tpParams");
                        LnbSettings.LnbConfiguration lnbConfig = (LnbSettings.LnbConfiguration) bundle.get("lnbConfig");
                        // false selects a single measurement. The continuous variant below passes
                        // true and no delay.
                        jobId = OduCom.GetSignalParameters(mOduListener, tpData, tpParams, lnbConfig, false, tpDelay);
                        // A newer request overwrites the stored id, so onGetSignalParameters
                        // broadcasts only the reply whose job id matches the latest one.
                        storeRequest(REQ_GET_SIGNAL_PARAMETERS, jobId);
                        break;
                    case REQ_GET_SIGNAL_PARAMETERS_CONTINUOUS:
                        bundle = (Bundle) msg.obj;
                        tpData = bundle.getParcelable("tpSignal");
                        tpParams = bundle.getParcelable("tpParams");
                        lnbConfig = (LnbSettings.LnbConfiguration) bundle.get("lnbConfig");
                        // The new job starts first. The previous continuous job is cancelled only
                        // afterwards, through its stored id.
                        jobId = OduCom.GetSignalParameters(mOduListener, tpData, tpParams, lnbConfig, true, 0);
                        // Cancels the previous continuous job and drops its entry before the new
                        // id is stored, so the table never points at a job that was replaced.
                        cancelRequest(REQ_GET_SIGNAL_PARAMETERS_CONTINUOUS);
                        storeRequest(REQ_GET_SIGNAL_PARAMETERS_CONTINUOUS, jobId);
                        break;
                    case REQ_CONF_UPLOAD:
                        bundle = (Bundle) msg.obj;
                        int configTarget = bundle.getInt("target");
                        long userOduPin = bundle.getLong("pin_code");
                        byte[] arrayContent = bundle.getByteArray("content");
                        // The upload is not stored as a job, so there is no way to cancel it
                        // through this class.
                        OduCom.UploadConfiguration(mOduListener, configTarget, userOduPin, arrayContent);
                        break;
                    case REQ_CONF_LOAD:
                        arrayContent = (byte[]) msg.obj;
                        OduCom.LoadConfiguration(mOduListener, arrayContent);
                        break;
                    case REQ_PROG_GET_BUTTON_FUNCTION:
                        OduCom.ProgGetButtonFunction(mProgListener);
                        break;
                    case REQ_PROG_SET_BUTTON_FUNCTION:
                        OduCom.ProgSetButtonFunction(mProgListener, (ButtonFunction) msg.obj);
                        break;
                    case REQ_CONT_SPECTRUM_START:
                        bundle = (Bundle) msg.obj;
                        lnbConfig = bundle.getParcelable("lnbConfig");
                        int tpStartFreq = bundle.getInt("startFreq");
                        int tpStopFreq = bundle.getInt("stopFreq");
                        int tpStep = bundle.getInt("step");
                        StaticTp.Transponder.Polarization tpPol = (StaticTp.Transponder.Polarization) bundle.getSerializable("pol");
                        StaticTp.Transponder.Band tpBand = (StaticTp.Transponder.Band) bundle.getSerializable("band");
                        int tpFreq = bundle.getInt("tpFreq");
                        // The programmer listener is passed here, not the ODU listener. Any
                        // earlier continuous spectrum job is then cancelled and replaced in the
                        // table.
                        jobId = OduCom.ContSpectrumAcqusitionStart(mProgListener, lnbConfig, tpStartFreq, tpStopFreq, tpStep, tpPol, tpBand, tpFreq);
                        cancelRequest(REQ_CONT_SPECTRUM_START);
                        storeRequest(REQ_CONT_SPECTRUM_START, jobId);
                        break;
                    case REQ_RESTART_ODU:
                        OduCom.RestartOdu(mOduListener);
                        break;
                    case REQ_IQ_SAMPLE_ACQUSITION:
                        bundle = (Bundle) msg.obj;
                        lnbConfig = bundle.getParcelable("lnbConfig");
                        tpParams = bundle.getParcelable("tpParams");
                        int sbpcAddr = msg.arg1;
                        int samplesCnt = msg.arg2;
                        // Both listeners are passed. The previous IQ job is cancelled after this
                        // one starts, and only the new id is kept.
                        jobId = OduCom.ContIqSamplesAcqusitionStart(mProgListener, mOduListener, lnbConfig, tpParams, sbpcAddr, samplesCnt);
                        cancelRequest(REQ_IQ_SAMPLE_ACQUSITION);
                        storeRequest(REQ_IQ_SAMPLE_ACQUSITION, jobId);
                        break;
                    case REQ_PROG_GET_BT_POWER:
                        OduCom.ProgGetTransmitPower(mProgListener);
                        break;
                    case REQ_PROG_SET_BT_POWER:
                        OduCom.ProgSetTransmitPower(mProgListener, (TransmitPower) msg.obj);
                        break;
                    case REQ_PROG_GET_AUTO_STANDBY:
                        OduCom.ProgGetAutoStandby(mProgListener);
                        break;
                    case REQ_PROG_SET_AUTO_STANDBY:
                        OduCom.ProgSetAutoStandby(mProgListener, msg.arg1);
                        break;
                    default:
                        // Codes that no case handles are only logged and otherwise ignored.
                        Log.w(TAG, "Unsupported message: " + msg.what);
                        break;
                }
            }
        }

        @Override
        public void storeRequest(int requestId, int jobId) {
            synchronized (this) {
                if (requestId > 0 && jobId != 0) {
                    mJobIds.put(requestId, jobId);
                }
            }
        }

        @Override
        public void cancelRequest(int requestId) {
            synchronized (this) {
                int jobId = mJobIds.get(requestId);
                if (jobId != 0) {
                    OduCom.CancelJob(jobId);
                    completeRequest(requestId);
                }
            }
        }

        @Override
        public int completeRequest(int requestId) {
            synchronized (this) {
                int jobId = mJobIds.get(requestId);
                mJobIds.delete(requestId);
                return jobId;
            }
        }

        /**
         * Clears the entry only when it still holds the job that just finished. Example: the table
         * holds 24 → 9 and the reply for job 7 arrives; get returns 9, nothing is deleted, and 9
         * is returned so the caller can see the reply is stale.
         */
        public int completeRequestForJobId(int requestId, long completedJobId) {
            synchronized (this) {
                int jobId = mJobIds.get(requestId);
                if (jobId == completedJobId) {
                    mJobIds.delete(requestId);
                }
                return jobId;
            }
        }
    }

    /**
     * Inner, non-static class, so the listeners can reach the outer singleton's mOduInfo. mContext
     * is used to send every broadcast.
     */
    abstract class DeviceListener {

        Context mContext;
        DeviceMessageHandler mJobHandler;

        DeviceListener(Context context) {
            mContext = context;
        }

        /**
         * Called only by the DeviceMessageHandler constructor, and only for the ODU listener.
         */
        public void setJobHandler(DeviceMessageHandler handler) {
            mJobHandler = handler;
        }
    }

    /**
     * Turns ODU callbacks from OduCom into broadcasts. Four of them also clear the job-table entry
     * of the request they answer.
     */
    private class OduDeviceListener extends DeviceListener implements IOduListener {

        OduDeviceListener(Context context) {
            super(context);
        }

        @Override
        public void onUserBandConfigurationSetResult(int resultCode, byte[] adcErrorResult) {
            // The per-item error bytes go in EXTRA_DATA and the overall code goes in EXTRA_RESULT.
            Intent intent = new Intent(DEVICE_CONFIGURATION_SET_RESULT_NOTIF);
            intent.putExtra(EXTRA_DATA, adcErrorResult);
            intent.putExtra(EXTRA_RESULT, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFactoryResetResult(int resultCode) {
            // The result code is sent in EXTRA_DATA, not EXTRA_RESULT.
            Intent intent = new Intent(FACTORY_RESET_RESULT_NOTIF);
            intent.putExtra(EXTRA_DATA, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onRestartOduFinished(int resultCode) {
            Intent intent = new Intent(ODU_RESTART_RESULT_NOTIF);
            intent.putExtra(EXTRA_DATA, resultCode);
            mContext.sendBroadcast(intent);
        }

        /**
         * Caches the new DeviceInfo in OduInfo. The broadcast itself carries no extras, so
         * receivers read the info through getOduInfo.
         */
        @Override
        public void onDeviceInfoUpdate(DeviceInfo deviceInfo) {
            Intent intent = new Intent(DEVICE_INFO_UPDATE_NOTIF);
            // Sets RefreshFlag only when both the new and the cached info exist and either the
            // item number or the firmware version differs. Example: cached item 5 and new item 6
            // sets the flag, while the very first update leaves it unset because nothing was
            // cached yet.
            if(deviceInfo != null && mOduInfo.getDeviceInfo()!=null && (deviceInfo.ItemNumber!=mOduInfo.getDeviceInfo().ItemNumber || deviceInfo.FirmwareVersion!=mOduInfo.getDeviceInfo().FirmwareVersion)){
                deviceInfo.RefreshFlag = true;
            }
            mOduInfo.setDeviceInfo(deviceInfo);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onConfigurationRead(int resultCode, UserBandConfiguration configuration) {
            Intent intent = new Intent(DEVICE_CONFIGURATION_NOTIF);
            intent.putExtra(EXTRA_DATA, configuration);
            intent.putExtra(EXTRA_RESULT, resultCode);
            // The entry is cleared before the broadcast, so a cancelGetDeviceConfiguration issued
            // from a receiver finds no job to cancel.
            mJobHandler.completeRequest(DeviceMessageHandler.REQ_GET_DEVICE_CONFIGURATION);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onUserBandRead(int resultCode, UserBand[] userBands) {
            Intent intent = new Intent(USER_BANDS_NOTIF);
            intent.putExtra(EXTRA_DATA, userBands);
            intent.putExtra(EXTRA_RESULT, resultCode);
            // Clears the user-bands entry in the same way, before receivers are notified.
            mJobHandler.completeRequest(DeviceMessageHandler.REQ_GET_USER_BANDS);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onGetSpectrumConfiguration(SpectrumConfiguration spectrumConfiguration) {
            Intent intent = new Intent(SPECTRUM_CONF_NOTIF);
            intent.putExtra(EXTRA_DATA, spectrumConfiguration);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onStartSpectrumAcquisition(int resultCode, SpectrumConfiguration spectrumConfiguration) {
            Intent intent = new Intent(SPECTRUM_STARTED_NOTIF);
            intent.putExtra(EXTRA_DATA, spectrumConfiguration);
            intent.putExtra(EXTRA_RESULT, resultCode);
            mContext.sendBroadcast(intent);
        }

        /**
         * Sends no broadcast. No action constant exists for a stopped acquisition.
         */
        @Override
        public void onStopSpectrumAcquisition() {
        }

        @Override
        public void onSpectrumAcquisitionProgress(int progress) {
            // The progress value goes in EXTRA_DATA with no result code.
            Intent intent = new Intent(SPECTRUM_PROGRESS_NOTIF);
            intent.putExtra(EXTRA_DATA, progress);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onGetSpectrumNextSamples(SpectrumSample[] samples) {
            Intent intent = new Intent(SPECTRUM_DATA_NOTIF);
            // The whole SpectrumSample array is put into EXTRA_DATA, unlike the continuous
            // spectrum callback, which caches its samples in OduInfo.
            intent.putExtra(EXTRA_DATA, samples);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onUsageInformationStatus(LongTermStatus status, int resultCode) {
            Intent intent = new Intent(USAGE_INFORMATION_STATUS_NOTIF);
            intent.putExtra(EXTRA_DATA, status);
            intent.putExtra(EXTRA_RESULT, resultCode);
            // Clears the usage-status entry stored by the REQ_GET_USAGE_STATUS case.
            mJobHandler.completeRequest(DeviceMessageHandler.REQ_GET_USAGE_STATUS);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onUsageInformationAcquisitionStarted(LongTermStatus status, int resultCode) {
            Intent intent = new Intent(LTL_STARTED_NOTIF);
            intent.putExtra(EXTRA_DATA, status);
            intent.putExtra(EXTRA_RESULT, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onUsageInformationAcquisitionProgress(int progress, int status) {
            Intent intent = new Intent(LTL_PROGRESS_NOTIF);
            intent.putExtra(EXTRA_DATA, progress);
            // The second callback value is sent as EXTRA_RESULT alongside the progress in
            // EXTRA_DATA.
            intent.putExtra(EXTRA_RESULT, status);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onUsageInformationSamplesReceived(UsageInformationSample[] usageInformationSamples, int status) {
            Intent intent = new Intent(LTL_DATA_NOTIF);
            intent.putExtra(EXTRA_DATA, usageInformationSamples);
            // The sample array goes in EXTRA_DATA and the status goes in EXTRA_RESULT.
            intent.putExtra(EXTRA_RESULT, status);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onGetSignalParameters(int resultCode, long jobId, TransponderData transponderData) {
            // Broadcasts only when the job id still stored for this request equals the reply's id,
            // and in that case the entry is cleared too. Example: job 7 was replaced by job 9, so
            // 7 != 9 and job 7's reply is dropped.
            if (jobId == mJobHandler.completeRequestForJobId(DeviceMessageHandler.REQ_GET_SIGNAL_PARAMETERS, jobId)) {
                Intent intent = new Intent(SIGNAL_PARAMETERS_NOTIF);
                // The cast selects the Parcelable overload of putExtra, matching how
                // TransponderData is put into the request Bundle.
                intent.putExtra(EXTRA_DATA, (Parcelable) transponderData);
                intent.putExtra(EXTRA_RESULT, resultCode);
                mContext.sendBroadcast(intent);
            }
        }

        @Override
        public void onGetSignalParametersContinuous(int resultCode, long jobId, TransponderData transponderData) {
            // Every continuous reply is broadcast without any job-table check. The continuous
            // entry stays stored until it is cancelled or replaced.
            Intent intent = new Intent(SIGNAL_PARAMETERS_CONTINUOUS_NOTIF);
            intent.putExtra(EXTRA_DATA, (Parcelable) transponderData);
            intent.putExtra(EXTRA_RESULT, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void oduConfigurationUploadFinished(int resultCode) {
            Intent intent = new Intent(CONF_UPLOAD_FINISHED_NOTIF);
            // The upload result code goes in EXTRA_DATA.
            intent.putExtra(EXTRA_DATA, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFavListsChecked(int[] fatFavLists) {
            Intent intent = new Intent(DB_FAV_LISTS_CHECKED_NOTIF);
            // Only the number of positive entries is broadcast, in EXTRA_RESULT. Example: [3, 0,
            // 1] gives 2.
            int valid = 0;
            for (int i = 0; i < fatFavLists.length; i++) {
                if (fatFavLists[i] > 0) {
                    valid++;
                }
            }
            intent.putExtra(EXTRA_RESULT, valid);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFavListsUpdated(int[] fatUpdatedFavLists) {
            Intent intent = new Intent(DB_FAV_LISTS_UPDATED_NOTIF);
            // Counts positive entries the same way. Example: [0, 0, 2] gives 1.
            int updated = 0;
            for (int i = 0; i < fatUpdatedFavLists.length; i++) {
                if (fatUpdatedFavLists[i] > 0) {
                    updated++;
                }
            }
            intent.putExtra(EXTRA_RESULT, updated);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onLowPowerNotification(int status) {
            Intent intent = new Intent(LOW_POWER_LEVEL_NOTIF);
            // The power status goes in EXTRA_DATA.
            intent.putExtra(EXTRA_DATA, status);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onConfigurationLoadFinished(int status) {
            Intent intent = new Intent(CONF_LOAD_FINISHED_NOTIF);
            // The load status goes in EXTRA_DATA.
            intent.putExtra(EXTRA_DATA, status);
            mContext.sendBroadcast(intent);
        }

    }

    /**
     * Turns programmer callbacks into broadcasts. Its bulky results are cached in the shared
     * OduInfo instead of being put into the Intent.
     */
    private class ProgDeviceListener extends DeviceListener implements IProgrammerListener {

        ProgDeviceListener(Context context) {
            super(context);
        }

        @Override
        public void onSNReceived(String serialNumber, int status) {
            Intent intent = new Intent(PROG_GET_SN_FUNCTION);
            intent.putExtra(EXTRA_DATA, serialNumber);
            intent.putExtra(EXTRA_RESULT, status);
            // The serial number is both cached in OduInfo and sent in EXTRA_DATA.
            mOduInfo.setSerialNumber(serialNumber);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFirmwareVersionUpdate(short version) {
            Intent intent = new Intent(PROG_FW_VERSION_NOTIF);
            // short is put as a short extra, so receivers must read it with getShortExtra. The
            // value is also cached as the programmer firmware version.
            intent.putExtra(EXTRA_DATA, version);
            mOduInfo.setProgFwVersion(version);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFirmwareVersionUpdateExtended(short version) {
            // Reuses the plain handler, so the version is cached and broadcast exactly as for a
            // plain query.
            onFirmwareVersionUpdate(version);
            // A version of 0 skips the follow-up queries. Otherwise the three queries go straight
            // to OduCom with this listener, bypassing the handler queue, and their results come
            // back through the matching callbacks here.
            if(version!=0) {
                OduCom.ProgGetTransmitPower(this);
                OduCom.ProgGetAutoStandby(this);
                OduCom.ProgGetButtonFunction(this);
            }
        }

        @Override
        public void onFirmwareUpdateProgress(short progress) {
            Intent intent = new Intent(PROG_FW_UPDATE_PROGRESS_NOTIF);
            // The short progress value goes in EXTRA_DATA.
            intent.putExtra(EXTRA_DATA, progress);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFirmwareUpdateFinished(int status) {
            Intent intent = new Intent(PROG_FW_UPDATE_FINISHED_NOTIF);
            intent.putExtra(EXTRA_DATA, status);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onFactoryDefaultsFinished(int status) {
            Intent intent = new Intent(PROG_FACTORY_DEFAULTS_NOTIF);
            intent.putExtra(EXTRA_DATA, status);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onProgReboot() {
            // A bare broadcast with no extras.
            Intent intent = new Intent(PROG_REBOOT_NOTIF);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onTpConfigurationLoaded(int resultCode, ProgrammerTpConfigurationData[] tpConfigurationData) {
            Intent intent = new Intent(PROG_TP_CONFIG_LOADED_NOTIF);
            intent.putExtra(EXTRA_DATA, resultCode);
            // The configuration array is cached in OduInfo, and only the result code is broadcast.
            mOduInfo.setProgTpConfig(tpConfigurationData);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onTpConfigurationUploaded(int resultCode) {
            Intent intent = new Intent(PROG_TP_CONFIG_UPLOADED_NOTIF);
            intent.putExtra(EXTRA_DATA, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onButtonFunctionSet() {
            // Completion is signalled with no extras.
            Intent intent = new Intent(PROG_SET_BUTTON_FUNCTION);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onTransmitPowerSet() {
            Intent intent = new Intent(PROG_SET_BT_POWER);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onTransmitPowerGet(TransmitPower power) {
            Intent intent = new Intent(PROG_GET_BT_POWER);
            // The TransmitPower object goes in EXTRA_DATA.
            intent.putExtra(EXTRA_DATA, power);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onButtonFunctionReceived(int resultCode, ButtonFunction buttonFunction) {
            Intent intent = new Intent(PROG_GET_BUTTON_FUNCTION);
            // The received ButtonFunction goes in EXTRA_DATA and the result code in EXTRA_RESULT.
            intent.putExtra(EXTRA_DATA, buttonFunction);
            intent.putExtra(EXTRA_RESULT, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onContinuousSpectrumStarted(int resultCode) {
            Intent intent = new Intent(CONT_SPECTRUM_STARTED_NOTIF);
            // The start result code goes in EXTRA_DATA.
            intent.putExtra(EXTRA_DATA, resultCode);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onContinuousSpectrumSamples(int resultCode, SpectrumSample[] samples, int tpFreq) {
            Intent intent = new Intent(CONT_SPECTRUM_SAMPLES_NOTIF);
            // The broadcast carries the transponder frequency and result code, while the sample
            // array is cached in OduInfo, which receivers read after this Intent arrives.
            intent.putExtra(EXTRA_DATA, tpFreq);
            intent.putExtra(EXTRA_RESULT, resultCode);
            mOduInfo.setContSpectrumSamples(samples);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onContinuousIqSamples(int resultCode, IqDataSample[] samples, double frequency) {
            Intent intent = new Intent(IQ_SAMPLES_RECEIVED_NOTIF);
            // The frequency is sent as a double extra and the IQ samples are cached in OduInfo,
            // the same split as for continuous spectrum samples.
            intent.putExtra(EXTRA_DATA, (double)frequency);
            intent.putExtra(EXTRA_RESULT, resultCode);
            mOduInfo.setIqSamples(samples);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onAutoStandbySet() {
            // Completion is signalled with no extras.
            Intent intent = new Intent(PROG_SET_AUTO_STANDBY);
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onAutoStandbyGet(int period) {
            Intent intent = new Intent(PROG_GET_AUTO_STANDBY);
            // The auto-standby period goes in EXTRA_DATA as an int.
            intent.putExtra(EXTRA_DATA, period);
            mContext.sendBroadcast(intent);
        }
    }
}
