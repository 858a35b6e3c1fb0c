/*
 * Collects an installation report in memory (installer, location, equipment, photos, signal
 * measurement groups, Wi-Fi scan results and, optionally, outdoor-unit status and spectrum
 * captures) and turns it into one JSON payload of named sections, each wrapped as an object with a
 * "data" member. generate builds that payload and passes it, with image and PDF paths and the
 * report and signal settings, to OduCom.CreateReports1_X, returning its result. parse reads such a
 * payload back. Arrival of outdoor-unit data is tracked in an OR-ed bit mask that setup clears and
 * isDataReady tests.
 */
package tv.lanvalix.unicableclient.installation.report;

import android.bluetooth.BluetoothDevice;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TpParametersJsonSerialization;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentItem;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermLogContener;
import tv.lanvalix.unicableclient.ui.odu.ltl.LongTermStatus;
import tv.lanvalix.unicableclient.ui.odu.spectrum.Capture;
import tv.lanvalix.unicableclient.ui.settings.Reporting;

public class Report {

    /**
     * Bits for spectrum quarters, named like the SpectrumCapture.Quarter constants. They reuse
     * values of the usage flags below (0x10 is both SPECTRUM_WH_RECVD and SPECTRUM_INFO_RECVD), so
     * the two sets must be kept in separate ints.
     */
    public static final int SPECTRUM_VL_RECVD = 0x01;
    public static final int SPECTRUM_HL_RECVD = 0x02;
    public static final int SPECTRUM_VH_RECVD = 0x04;
    public static final int SPECTRUM_HH_RECVD = 0x08;
    public static final int SPECTRUM_WH_RECVD = 0x10;
    public static final int SPECTRUM_WV_RECVD = 0x20;

    /**
     * Usage flags OR-ed into mUsageDataMask by setDataMask and tested by isDataReady and
     * isWifiReady.
     */
    public static final int SPECTRUM_INFO_RECVD = 0x10;
    public static final int LTL_INFO_RECVD = 0x08;
    public static final int DEVICE_INFO_RECVD = 0x04;
    public static final int USER_BANDS_RECVD = 0x02;
    public static final int CONFIGURATION_RECVD = 0x01;
    public static final int WIFI_INFO_RECVD = 0x20;
    /**
     * Combined masks: wideband is 0x10|0x20 = 0x30 and quattro is 0x01|0x02|0x04|0x08 = 0x0F.
     */
    public static final int SPECTRUM_WIDEBAND_RECVD = SPECTRUM_WH_RECVD | SPECTRUM_WV_RECVD;
    public static final int SPECTRUM_QUATTRO_RECVD = SPECTRUM_VL_RECVD | SPECTRUM_HL_RECVD | SPECTRUM_VH_RECVD | SPECTRUM_HH_RECVD;

    public static final String DIRECTORY_REPORTS = "/Reports";
    public static final String DIRECTORY_SENT = "/Sent";

    String reportJson;
    String appName;
    String uid;
    /**
     * One capture per quarter at most. EnumMap iterates in Quarter declaration order, which fixes
     * the order of the SECTION_SPECTRUM array.
     */
    EnumMap<SpectrumCapture.Quarter, SpectrumCapture> mSpectrumCaptures;
    int mErrorCode = 0;
    String sentDate = "";
    String sentHour = "";
    String mControllerVersion = ""; // e.g. 4.0
    String mSerialNumberVersion = ""; //e.g. p190400985p190400922p160600556p160600556
    IOduListener.DeviceInfo mDeviceInfo = null;
    UserBandConfiguration mUbConfiguration = null;
    UserBand[] mUbFreqs = new UserBand[]{};
    LongTermStatus mLtlStatus = new LongTermStatus();
    String mAppVersion = "";
    /**
     * Keyed by BSSID, so a later scan of the same access point replaces the earlier entry instead
     * of adding a duplicate.
     */
    HashMap<String, WifiNetwork> mWiFiNetworksMap;
    WifiNetwork mSelectedNetwork;
    /**
     * Outer list holds measurement groups and inner lists the readings of one group.
     * extractMeasurements passes the group's index into each TransponderData it rebuilds.
     */
    ArrayList<ArrayList<SignalRequestData>> signalMeasurements;
    private InstallerData mInstallerData;
    private LocationData mLocData;
    private List<EquipmentItem> mEquipList;
    private List<String> mPhotosList;
    private String logoFilePath;
    private String locationImgFilePath;
    private String mLtlImgFilePath;
    private List<TpList.Transponder> mTpDataList;
    private List<TpList.Transponder> mTransposedTpList;
    private String mAveragesImg;
    private List<String> mTrendsList;
    /**
     * Accumulates flags only through OR, so bits stay set until setup zeroes the mask.
     */
    int mUsageDataMask = 0;
    int mSpectrumDataMask = 0;
    private String mDirectoryPath = "";

    Report() {
        logoFilePath = "";
        locationImgFilePath = "";
        mAveragesImg = "";
        mAppVersion = "";

        signalMeasurements = new ArrayList<>();
        mTrendsList = new ArrayList<>();
        mLocData = new LocationData();
        mEquipList = new ArrayList<>();
        mPhotosList = new ArrayList<>();
        mTpDataList = new ArrayList<>();
        mWiFiNetworksMap = new HashMap<>();
        mSelectedNetwork = new WifiNetwork();
        mTransposedTpList = new ArrayList<>();
        mLtlImgFilePath = "";
        // May be null when the serial lookup fails; it is later written as the "Installer ID"
        // entry.
        uid = getDeviceSerialNumber();
        mErrorCode = 0;
        resetSpectrumCapture();
    }

    /**
     * Builds a report for a new run from an earlier one. Location, equipment, photos, transponder
     * list, installer data and the Wi-Fi map are shared by reference, so changes to them show in
     * both reports. The two measurement lists get new outer lists holding the same elements.
     * Device info, masks, ODU data, trends, the averages image and the selected network start
     * empty.
     */
    Report(Report r) {
        uid = getDeviceSerialNumber();
        mSelectedNetwork = new WifiNetwork();
        mTrendsList = new ArrayList<>();
        mAveragesImg = "";
        mDirectoryPath = r.mDirectoryPath;
        logoFilePath = r.logoFilePath;
        locationImgFilePath = r.locationImgFilePath;
        sentDate = r.sentDate;
        sentHour = r.sentHour;
        signalMeasurements = new ArrayList<>();
        signalMeasurements.addAll(r.signalMeasurements);
        mTransposedTpList = new ArrayList<>();
        mTransposedTpList.addAll(r.mTransposedTpList);
        mLocData = r.mLocData;
        mEquipList = r.mEquipList;
        mPhotosList = r.mPhotosList;
        mTpDataList = r.mTpDataList;
        mInstallerData = r.mInstallerData;
        mWiFiNetworksMap = r.mWiFiNetworksMap;
        mLtlImgFilePath = r.mLtlImgFilePath;
        resetSpectrumCapture();
    }

    public String getReportJson() {
        return reportJson;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Reads Build.SERIAL through reflection; any exception, such as a missing field or denied
     * access, yields null instead of failing the constructor.
     */
    private static String getDeviceSerialNumber() {
        try {
            return (String) Build.class.getField("SERIAL").get(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Describes the controller as "name (ver major.minor) - serial - MAC", for example "Box (ver
     * 4.2) - p19 - AA:BB:CC:DD:EE:FF". With no connected Bluetooth device, name and MAC stay
     * empty. It also overwrites mControllerVersion and mSerialNumberVersion, so values set earlier
     * through their setters are replaced each time the header is built.
     */
    protected String getControllerVersionString() {
        String deviceMAC = "";
        String deviceName = "";

        BluetoothDevice bluetoothConnectedDevice = BluetoothConnectionManager.getInstance().getConnectedDevice();
        if (bluetoothConnectedDevice != null) {
            deviceMAC = bluetoothConnectedDevice.getAddress();
            deviceName = bluetoothConnectedDevice.getName();
            if (deviceName == null) {
                deviceName = "";
            }
        }

        int programmFlash = DeviceCommunicationManager.getInstance().getOduInfo().getProgFwVersion();
        // The low 16 bits of the flash version hold major.minor as two bytes, so 0x0402 gives
        // "4.2". Each byte prints as an unsigned value from 0 to 255.
        mControllerVersion = String.format(Locale.getDefault(), "%1$d.%2$d",
                (programmFlash >> 8) & 0xff, programmFlash & 0xff);

        mSerialNumberVersion = DeviceCommunicationManager.getInstance().getOduInfo().getSerialNumber();
        if (mSerialNumberVersion == null) {
            mSerialNumberVersion = "";
        }
        return deviceName + " (ver " + mControllerVersion + ") - " + mSerialNumberVersion + " - " + deviceMAC;
    }

    public void clear() {

    }

    /**
     * Returns the live values view of the current map; resetSpectrumCapture swaps in a new map, so
     * a view taken earlier keeps showing the old captures.
     */
    public Collection<SpectrumCapture> getSpectrumCaptures() {
        return mSpectrumCaptures.values();
    }

    /**
     * Adds bits without clearing any; for example, calling it with 0x01 and then 0x04 leaves the
     * mask at 0x05.
     */
    public void setDataMask(int m) {
        mUsageDataMask |= m;
    }

    /**
     * Entries with a null or empty BSSID are dropped, because BSSID is the map key.
     */
    public void addWifiNetwork(String SSID, String BSSID, int level) {
        if (BSSID != null && BSSID.length() > 0) {
            WifiNetwork wfn = new WifiNetwork();
            wfn.BSSID = BSSID;
            wfn.SSID = SSID;
            wfn.level = level;
            mWiFiNetworksMap.put(BSSID, wfn);
        }
    }

    public void addWifiNetwork(String SSID, String BSSID, int level,
                               String capabilities, int channelBandwidth,
                               int frequency, int centerFreq0) {
        if (BSSID != null && BSSID.length() > 0) {
            WifiNetwork wfn = new WifiNetwork();
            wfn.BSSID = BSSID;
            wfn.SSID = SSID;
            wfn.level = level;
            wfn.capabilities = capabilities;
            wfn.frequency = frequency;
            wfn.centerFreq0 = centerFreq0;
            wfn.ChannelBandwidth = channelBandwidth;
            mWiFiNetworksMap.put(BSSID, wfn);
        }
    }

    /**
     * Fills the map with 30 sample networks, i from 160 to 189, whose BSSIDs differ only in the
     * last part, so none overwrites another.
     */
    public void addWifiTestNetwork() {
        for (int i = 160; i < 190; ++i) {
            WifiNetwork wfn = new WifiNetwork();
            wfn.BSSID = "64:70:02:ba:0a:" + i;
            wfn.SSID = "INV_MICROHE_2.4GHz";
            wfn.level = -53;
            wfn.capabilities = shrinkCapabilities("[WPA-PSK-CCMP][WPA2-PSK-CCMP][WPS][ESS]");
            wfn.frequency = 2462;
            // Bandwidth and centre frequency are only set on API 23 and later, the same split
            // addWifiNetwork(ScanResult) uses for the ScanResult fields added in that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                wfn.ChannelBandwidth = 40;
                wfn.centerFreq0 = 2500;
            } else {
                wfn.centerFreq0 = 0;
                wfn.ChannelBandwidth = 0;
            }
            mWiFiNetworksMap.put(wfn.BSSID, wfn);
        }
    }

    /**
     * Replaces the equipment list with 60 identical sample items.
     */
    public void addTestEquipment() {
        mEquipList.clear();
        for (int i = 0; i < 60; ++i) {
            addEquipmentItem("IDLU-UST110-CUO1O-32P", "p160600556p160600556p160600556p160600556",
                    "Unicable II cascadable switch with 32 User Bands with Terrestrial input 1 Legacy port Bands with Terrestrial input 1 Legacy port",
                    "http://www.vendor.example");
        }
    }


    /**
     * Splits a bracketed capability string into its parts. "[WPA-PSK-CCMP][WPS][ESS]" first
     * becomes " WPA-PSK-CCMP|WPS|ESS ", then yields "WPA-PSK-CCMP", "WPS" and "ESS ". The last
     * part is not trimmed here. An empty input gives an empty array.
     */
    private String[] getCapabilities(String c) {
        List<String> lCapabilities = new ArrayList<>();
        String sCapabilities = c.replace("][", "|").replace('[',' ').replace(']',' ');
        while (sCapabilities.length() > 0) {
            int stringEnd = sCapabilities.indexOf("|");
            if (stringEnd > 0) {
                lCapabilities.add(sCapabilities.substring(0, stringEnd).trim());
                sCapabilities = sCapabilities.substring(stringEnd+1);
            }
            else if (stringEnd == 0) {
                sCapabilities = sCapabilities.substring(1).trim();
            }
            else {
                lCapabilities.add(sCapabilities);
                break;
            }
        }

        return lCapabilities.toArray(new String[lCapabilities.size()]);
    }

    /**
     * Reduces each part to a short label and joins them with spaces.
     * "[WPA-PSK-CCMP][WPA2-PSK-CCMP][WPS][ESS]" becomes "WPA WPA2 WPS ESS". WPA2 is tested before
     * WPA because every WPA2 part also contains "WPA".
     */
    private String shrinkCapabilities(String capabilities) {
        String[] capa = getCapabilities(capabilities);
        StringBuilder shrinkCapa = new StringBuilder();
        for (String c : capa) {
            if (c.contains("WEP")) {
                shrinkCapa.append("WEP");
            }
            else if (c.contains("WPA2")) {
                shrinkCapa.append("WPA2");
            }
            else if (c.contains("WPA")) {
                shrinkCapa.append("WPA");
            }
            else {
                shrinkCapa.append(c.trim());
            }
            shrinkCapa.append(" ");
        }

        return shrinkCapa.toString().trim();
    }

    /**
     * The stored BSSID and SSID are trimmed, but the map key is the raw result.BSSID. The SSID and
     * capabilities are trimmed without a null check.
     */
    public void addWifiNetwork(ScanResult result) {
        WifiNetwork wfn = new WifiNetwork();
        wfn.BSSID = result.BSSID.trim();
        wfn.SSID = result.SSID.trim();
        wfn.level = result.level;
        wfn.capabilities = shrinkCapabilities(result.capabilities.trim());
        wfn.frequency = result.frequency;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            wfn.ChannelBandwidth = result.channelWidth;
            wfn.centerFreq0 = result.centerFreq0;
        } else {
            wfn.centerFreq0 = 0;
            wfn.ChannelBandwidth = 0;
        }

        mWiFiNetworksMap.put(result.BSSID, wfn);
    }

    public void clearWifiList() {
        mWiFiNetworksMap.clear();
    }

    /**
     * Returns a snapshot copy in HashMap order, so adding to it does not change the report.
     */
    public ArrayList<WifiNetwork> getWiFiNetworksList() {
        return new ArrayList<>(mWiFiNetworksMap.values());
    }

    public void resetSpectrumCapture() {
        mSpectrumCaptures = new EnumMap<>(SpectrumCapture.Quarter.class);
    }

    /**
     * Prepares for a new collection: clears both masks, the ODU data and the Wi-Fi list. Device
     * info and everything else are kept.
     */
    public void setup() {
        mUsageDataMask = 0;
        mSpectrumDataMask = 0;
        clearOduData();
        clearWifiList();
    }

    /**
     * False when no device info has been received yet.
     */
    boolean isSpectrumSupported() {
        return !(mDeviceInfo == null || !mDeviceInfo.isSpectrumSupported());
    }

    /**
     * Needs the user-band, configuration and device-info bits. When device info reports long-term
     * log support, LTL status is also required. When spectrum is supported, SPECTRUM_INFO_RECVD is
     * also needed, because isSpectrumNeeded stays false. Example: mask 0x07 with a unit that
     * supports neither LTL nor spectrum is ready, while the same mask with spectrum support waits
     * for bit 0x10.
     */
    boolean isDataReady() {
        boolean isSpectrumNeeded = false;
        boolean isLTLNeeded = true;

        if (mDeviceInfo != null) {
            isLTLNeeded = !mDeviceInfo.isLongTermLogSupported();
        }

        return (mUsageDataMask & USER_BANDS_RECVD) > 0 &&
                (mUsageDataMask & CONFIGURATION_RECVD) > 0 &&
                (mUsageDataMask & DEVICE_INFO_RECVD) > 0 &&
                (isLTLNeeded || LongTermLogContener.getInstance().hasLtlStatus()) &&
                (isSpectrumSupported() == isSpectrumNeeded ||
                        (mUsageDataMask & SPECTRUM_INFO_RECVD) > 0);
    }


    boolean isWifiReady() {
        return (mUsageDataMask & WIFI_INFO_RECVD) > 0;
    }

    /**
     * Leaves mDeviceInfo and the usage mask untouched; only setup clears the mask.
     */
    public void clearOduData() {
        mUbConfiguration = null;
        mUbFreqs = new UserBand[]{};
        mLtlStatus = new LongTermStatus();
        resetSpectrumCapture();
    }
    /**
     * Serializes the report first and keeps the JSON in reportJson, so getReportJson only has a
     * value after a call here. The path arguments and the stored logo, map, averages and LTL paths
     * are both passed on. The first boolean is true only for the transponder-list report type.
     */
    public int generate(String pathLogoCustomer,String pathMapImage,String pathAveragesImage,String pathLongTermLogImage,String pdfFile,String modelPdfXml,String modelPdfXmlBase,InstallationReport.MeasureType reportType,List<Pair> spectrumImg,
                        PrefsManager.ReportSettings reportSettings,SignalConfiguration config) {

        reportJson = getCompressedJson(reportType);

        return OduCom.CreateReports1_X(
                pathLogoCustomer,
                pathMapImage,
                pathAveragesImage,
                pathLongTermLogImage,
                pdfFile,
                modelPdfXml,
                modelPdfXmlBase,
                reportType.equals(InstallationReport.MeasureType.MEASURE_TYPE_TP_LIST),
                reportSettings.getShowMeasuresAsTable(),
                reportSettings.getTranspondersSorting(),
                config.getStrengthThreshold(),
                config.getQualityThreshold(),
                config.getStrengthUnit(),
                config.getQualityColorSource(),
                spectrumImg,
                getLogoFilePath(),
                getMapFilePath(),
                getAveragesPath(),
                getLtlFilePath(),
                "1.1",
                reportJson,
                appName
        );
    }

    /**
     * Reads header, signal, location, equipment and installer sections in that order.
     * getJSONObject throws on a missing section, so the first absent section stops parsing, and
     * sections already read stay applied. Installer must follow location, because its Job ID is
     * written into the LocationData that setLocation has just installed.
     */
    public void parse(final String reportJs) {
        JSONObject object = null;

        try {
            object = new JSONObject(reportJs);

            JSONArray array;
            array = extractArray(object.getJSONObject("SECTION_HEADER"));
            extractHeader(array);

            JSONArray dvbList = extractArray(object.getJSONObject("SECTION_SIGNAL"));
            extractMeasurements(dvbList);

            array = extractArray(object.getJSONObject("SECTION_LOCATION"));
            LocationData ld = LocationData.parse(array);
            setLocation(ld);

            array = extractArray(object.getJSONObject("SECTION_EQUIPMENT"));
            extractEquipment(array);

            array = extractArray(object.getJSONObject("SECTION_INSTALLER"));
            extractInstaller(array);

        } catch (JSONException ignored) {}
    }
    /**
     * Wraps every section with createPayloadEntry, so each is an object whose "data" member holds
     * the section array. The four ODU sections are only added when InstallationReport includes ODU
     * status, and the config sections only when their data is non-null. Gson writes each
     * SpectrumCapture as "Path" and "Quarter" and leaves out the transient capture. A
     * JSONException gives "{}".
     */
    private String getCompressedJson(InstallationReport.MeasureType reportType) {
        JSONObject payload;
        Gson gson = new GsonBuilder().create();

        payload = new JSONObject();

        try {
            payload.put("SECTION_HEADER", createPayloadEntry(getPdfHeaderJson(), null));

            payload.put("SECTION_INSTALLER", createPayloadEntry(getInstallerDataJson(), null));

            payload.put("SECTION_LOCATION", createPayloadEntry(getLocationData().toJsonArray(), null));

            payload.put("SECTION_SIGNAL", createPayloadEntry(getMeasurementsJson(reportType), null));

            payload.put("SECTION_SIGNAL_TRENDS", createPayloadEntry(new JSONArray(gson.toJson(getTrendsList())), null));

            payload.put("SECTION_EQUIPMENT", createPayloadEntry(getEquipmentListJson(), null));

            payload.put("SECTION_WIFI_NETWORK", createPayloadEntry(getWiFiNetworkJson(), null));

            if (InstallationReport.getInstance().getIncludeOduStatus()) {
                payload.put("SECTION_ODU_USAGE", createPayloadEntry(getOduUsageJson(), null));
                if (mUbFreqs != null) {
                    payload.put("SECTION_ODU_CONFIG", createPayloadEntry(getUserBandsJson(), null));
                }
                if (mUbConfiguration != null) {
                    payload.put("SECTION_ODU_DEVICE_CONFIG", createPayloadEntry(mUbConfiguration.toJsonArray(), null));
                }
                payload.put("SECTION_SPECTRUM", createPayloadEntry(new JSONArray(gson.toJson(mSpectrumCaptures.values())), null));
            }

            payload.put("SECTION_PHOTO", createPayloadEntry(new JSONArray(gson.toJson(getPhotosList())), null));

            return payload.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }


    /**
     * Each entry is a single-key object; extractHeader reads back only "Sent Date" and "At".
     * Building the fourth entry calls getControllerVersionString, which updates the controller
     * fields.
     */
    protected JSONArray getPdfHeaderJson() {
        try {
            return new JSONArray()
                    .put(new JSONObject().put("Sent Date", sentDate))
                    .put(new JSONObject().put("At", sentHour))
                    .put(new JSONObject().put(String.format("%s application", appName), mAppVersion))
                    .put(new JSONObject().put(String.format("SatPal Controller", appName), getControllerVersionString()));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
    /**
     * Looks only at the first key of each object, so objects with several keys are matched on
     * whichever key their iterator returns first. Unknown keys are skipped, and a JSONException
     * ends the loop with the values already set.
     */
    protected void extractHeader(final JSONArray header) {
        try {
            for (int i = 0; i < header.length(); ++i) {
                JSONObject jdh = header.getJSONObject(i);
                if (jdh.keys().hasNext()) {
                    String key = header.getJSONObject(i).keys().next();
                    if (key.equals("Sent Date")) {
                        setDate(jdh.getString(key));
                    } else if (key.equals("At")) {
                        setHour(jdh.getString(key));
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Appends "Job ID" and "Installer ID" to the installer array, then an empty object. When uid
     * is null, org.json's put leaves the Installer ID object empty. getInstallerData must be set
     * before this runs, because its array is used directly.
     */
    private JSONArray getInstallerDataJson() {
        JSONArray installerDataJson = getInstallerData().toJsonArray();
        try {
            JSONObject id = new JSONObject();
            installerDataJson.put(new JSONObject().put("Job ID", getLocationData().getJobId()));
            installerDataJson.put(new JSONObject().put("Installer ID", uid));
            installerDataJson.put(id);
            return installerDataJson;
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Only the Job ID is recovered, and it is stored in the current LocationData.
     */
    protected void extractInstaller(final JSONArray header) {
        try {
            for (int i = 0; i < header.length(); ++i) {
                JSONObject jdh = header.getJSONObject(i);
                if (jdh.keys().hasNext()) {
                    String key = header.getJSONObject(i).keys().next();
                    if (key.equals("Job ID")) {
                        getLocationData().setJobId(jdh.getString(key));
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Produces one inner array per measurement group and one object per reading. Null readings are
     * skipped but the group's array is still added, even if empty. Each object is the Gson form of
     * the reading's TransponderData, plus LBand, Tp as an object, Lnb as a string and Sat.
     */
    protected JSONArray getMeasurementsJson(InstallationReport.MeasureType reportType) {
        Gson gson = new GsonBuilder().create();
        JSONObject m;
        try {
            JSONArray containerJsonObject = new JSONArray();

                for (int i = 0; i < signalMeasurements.size(); ++i) {
                    JSONArray a = new JSONArray();
                    for (SignalRequestData dt : signalMeasurements.get(i)) {
                        if (dt != null) {
                            m = new JSONObject(gson.toJson(dt.getTpSignal()));
                            m.put("LBand", dt.getLBandFreq());
                            m.put("Tp", dt.getParams().toJsonObject());
                            m.put("Lnb", LnbSettings.fullStaticString(dt.getConfig()));
                            m.put("Sat", dt.getSatName());
                            a.put(m);
                        }
                    }
                containerJsonObject.put(a);
            }

            return containerJsonObject;
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Replaces all groups. Each reading gets default parameters of 0, 22000, vertical and DVB-S,
     * which stay in place when the Tp object cannot be parsed. A JSONException, for example a
     * missing Level key, stops parsing and drops the group being built, while earlier groups are
     * kept.
     */
    protected void extractMeasurements(final JSONArray measurements) {
        try {
            signalMeasurements.clear();
            for (int index = 0; index < measurements.length(); ++index) {
                JSONArray array = measurements.getJSONArray(index);
                ArrayList<SignalRequestData> cMeasurement = new ArrayList<>();
                for (int m = 0; m < array.length(); ++m) {
                    JSONObject measurement = array.getJSONObject(m);
                    TpParameters params = new TpParameters(0, 22000, StaticTp.Transponder.Polarization.VERTICAL, TpParameters.DvbSystem.DVB_S);
                    String tpJson = null;
                    JSONObject tpJsonObject = measurement.optJSONObject("Tp");
                    if (tpJsonObject != null) {
                        TpParametersJsonSerialization serializer = new TpParametersJsonSerialization(tpJsonObject);
                        try {
                            params = serializer.parseTpParameters();
                        } catch (IOException e) {
                        }
                        tpJson = params.toString();
                    }
                    else {
                        // Tp stored as a plain string
                        tpJson = measurement.getString("Tp");
                    }

                    // Requires the Level, Quality, SNR, MER, Strength, LKM, Timestamp, MTime, Lock
                    // and Sat keys. The second argument is always -1 here.
                    TransponderData tpSignal = new TransponderData(index, -1, tpJson,
                            measurement.getInt("Level"), measurement.getInt("Quality"),
                            (float) measurement.getDouble("SNR"), (float) measurement.getDouble("MER"),
                            (float) measurement.getDouble("Strength"), (float) measurement.getDouble("LKM"));

                    tpSignal.setTimestamp(measurement.getString("Timestamp"));
                    tpSignal.setMeasurementTime(measurement.getInt("MTime"));
                    tpSignal.setLock(measurement.getBoolean("Lock"));
                    String sat = measurement.getString("Sat");
                    // The rebuilt request has no LNB configuration (null), so the "Lnb" value
                    // written by getMeasurementsJson is not restored.
                    cMeasurement.add(new SignalRequestData(tpSignal, params, null, sat, 0));
                }
                signalMeasurements.add(cMeasurement);
            }
        } catch (JSONException ignored) {
        }
    }
    /**
     * Items are numbered from 1 in list order.
     */
    protected JSONArray getEquipmentListJson() {
        JSONArray shName = new JSONArray();
        int shNo = 1;
        for (EquipmentItem ei : getEquipList()) {
            shName.put(ei.toJsonArray(shNo++));
        }

        return shName;
    }
    /**
     * Appends to the existing list without clearing it, so parsing into a report that already has
     * equipment adds to it.
     */
    protected void extractEquipment(final JSONArray equipments) {
        try {
            for (int i = 0; i < equipments.length(); ++i) {
                JSONArray equipmentItem = equipments.getJSONArray(i);
                getEquipList().add(EquipmentItem.parse(equipmentItem));
            }
        } catch (JSONException ignored) {
        }
    }
    protected JSONArray getOduUsageJson() {
        if (mDeviceInfo != null) {
            try {
                JSONArray usage = new JSONArray();
                usage.put(new JSONObject().put("Model", mDeviceInfo.FriendlyName));

                String version = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                        (mDeviceInfo.ConfigVersion >> 24) & 0xFF, (mDeviceInfo.ConfigVersion >> 16) & 0xFF,
                        (mDeviceInfo.ConfigVersion >> 8) & 0xFF, mDeviceInfo.ConfigVersion & 0xFF);

                usage.put(new JSONObject().put("Config version", version));
                usage.put(new JSONObject().put("Item nr", mDeviceInfo.ItemNumber));

                version = String.format(Locale.getDefault(), "%d.%d.%d.%d",
                        (mDeviceInfo.FirmwareVersion >> 24) & 0xFF, (mDeviceInfo.FirmwareVersion >> 16) & 0xFF,
                        (mDeviceInfo.FirmwareVersion >> 8) & 0xFF, mDeviceInfo.FirmwareVersion & 0xFF);

                usage.put(new JSONObject().put("Firmware version",version));

                if (mDeviceInfo.isLongTermLogSupported()) {
                    usage.put(new JSONObject().put("Hours", LongTermLogContener.getInstance().getHours()));
                    usage.put(new JSONObject().put("Reboots", LongTermLogContener.getInstance().getReboots()));
                    usage.put(new JSONObject().put("Temp min", LongTermLogContener.getInstance().getMinTemp()));
                    usage.put(new JSONObject().put("Temp max", LongTermLogContener.getInstance().getMaxTemp()));
                }
                return usage;
            } catch (JSONException ignored) {
            }
        }
        return new JSONArray();
    }
    /**
     * In ONE mode only the entry whose BSSID matches a non-empty selected BSSID is written, and
     * its stored level is overwritten with the selected network's level. Numbering counts only
     * written entries and follows HashMap order.
     */
    protected JSONArray getWiFiNetworkJson() {
        JSONArray WiFiNetworksJson = new JSONArray();
        Integer shNo = 1;
        for (Map.Entry<String, WifiNetwork> wf : mWiFiNetworksMap.entrySet()) {
            if (InstallationReport.getInstance().getWifiMode().equals(Reporting.WiFiScanningMode.ONE)) {
                if (!mSelectedNetwork.BSSID.isEmpty() && mSelectedNetwork.BSSID.equals(wf.getValue().BSSID)) {
                    wf.getValue().level = mSelectedNetwork.level;
                    WiFiNetworksJson.put(wf.getValue().toJsonArray(shNo++));
                }
            } else {
                WiFiNetworksJson.put(wf.getValue().toJsonArray(shNo++));
            }
        }

        return WiFiNetworksJson;
    }
    protected JSONArray getUserBandsJson() {
        JSONArray akb = new JSONArray();
        for (UserBand ub : mUbFreqs) {
            akb.put(ub.toJsonObject());
        }
        return akb;
    }

    public IOduListener.DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(IOduListener.DeviceInfo info) {
        mDeviceInfo = info;
    }

    public UserBandConfiguration getUbConfiguration() {
        return mUbConfiguration;
    }

    public void setUbConfiguration(UserBandConfiguration info) {
        mUbConfiguration = info;
    }

    public UserBand[] getUbFreqs() {
        return mUbFreqs;
    }

    public void setUbFreqs(UserBand[] info) {
        mUbFreqs = info;
    }


    public void setControllerVersion(String mControllerVersion) {
        this.mControllerVersion = mControllerVersion;
    }
    public void setSerialNumberVersion(String mSerialNumberVersion) {
        this.mSerialNumberVersion = mSerialNumberVersion;
    }

    /**
     * Both overloads wrap a section as {"data": ...} and add "xml" only when one is given. Every
     * call in this class passes null for it.
     */
    protected JSONObject createPayloadEntry(JSONObject containerData, JSONArray containerXML) {
        JSONObject object = new JSONObject();
        try {
            object.put("data", containerData);
            if (containerXML != null)
                object.put("xml", containerXML);
        } catch (JSONException ignored) {
        }
        return object;
    }

    protected JSONObject createPayloadEntry(JSONArray containerData, JSONArray containerXML) {
        JSONObject object = new JSONObject();
        try {
            object.put("data", containerData);
            if (containerXML != null)
                object.put("xml", containerXML);
        } catch (JSONException ignored) {
        }
        return object;
    }

    /**
     * A container without an array "data" member yields an empty array, so the extract methods
     * then see no entries.
     */
    protected JSONArray extractArray(JSONObject containerObject) {
        try {
            return containerObject.getJSONArray("data");
        } catch (JSONException ignored) {
        }
        return new JSONArray();
    }

    protected JSONObject extractObject(JSONObject containerObject) {
        try {
            return containerObject.getJSONObject("data");
        } catch (JSONException ignored) {
        }
        return new JSONObject();
    }

    public void setInstallerData(InstallerData data) {
        mInstallerData = data;
    }

    public InstallerData getInstallerData() {
        return mInstallerData;
    }

    public String getMapFilePath() {
        return locationImgFilePath;
    }

    public String getLogoFilePath() {
        return logoFilePath;
    }

    public void setLogoFilePath(String filePath) {
        logoFilePath = filePath;
    }

    public void setMapFilePath(String filePath) {
        locationImgFilePath = filePath;
    }
    public void setLtlFilePath(String filePath) {
        mLtlImgFilePath = filePath;
    }
    public String getLtlFilePath() {
        return mLtlImgFilePath;
    }

    public void setDirectoryPath(String dirPath) {
        mDirectoryPath = dirPath;
    }

    public String getDirectoryPath() {
        return mDirectoryPath;
    }

    public void setDate(String date) {
        sentDate = date;
    }

    public void setHour(String hour) {
        sentHour = hour;
    }

    /**
     * Joins date and time with one space; with neither set the result is " ".
     */
    public String getSentDateString() {
        return sentDate + " " + sentHour;
    }

    public void addPhotoPath(String path) {
        mPhotosList.add(path);
    }

    public void setLocation(LocationData locationData) {
        mLocData = locationData;
    }

    public LocationData getLocationData() {
        return mLocData;
    }

    public List<String> getPhotosList() {
        return mPhotosList;
    }

    public List<EquipmentItem> getEquipList() {
        return mEquipList;
    }

    public List<TpList.Transponder> getTransponderList() {
        return mTpDataList;
    }

    public List<TpList.Transponder> getTransposedTpList() {
        return mTransposedTpList;
    }

    public void setTransposedTpList(List<TpList.Transponder> transposedList) {
        mTransposedTpList = transposedList;
    }

    public ArrayList<ArrayList<SignalRequestData>> getSignalMeasurements() {
        return signalMeasurements;
    }

    public boolean validate() {
        return true;
    }
    public String getAveragesPath() {
        return mAveragesImg;
    }
    public void setAveragesPath (String path) {
        mAveragesImg = path;
    }
    public List<String> getTrendsList() {
        return mTrendsList;
    }

    public void addEquipmentItem(String model, String serial, String description) {
        mEquipList.add(new EquipmentItem(model, serial, description));
    }

    public void addEquipmentItem(String model, String serial, String description, String weblink) {
        mEquipList.add(new EquipmentItem(model, serial, description, weblink));
    }

    /**
     * One saved spectrum image per quarter. Only filePath can change after construction, and
     * capture is transient, so Gson writes just Path and Quarter.
     */
    public static class SpectrumCapture {
        @SerializedName("Path")
        public String filePath;
        @SerializedName("Quarter")
        public final Quarter quarter;
        public final transient Capture capture;

        public SpectrumCapture(Quarter quarter, Capture capture) {
            this.quarter = quarter;
            this.capture = capture;
        }

        /**
         * Gson writes the wideband quarters as "H" and "V" instead of their constant names.
         */
        public enum Quarter {
            @SerializedName("VL")VL,
            @SerializedName("HL") HL,
            @SerializedName("VH")VH,
            @SerializedName("HH")HH,
            @SerializedName("H")WH,
            @SerializedName("V")WV
        }
    }
}
