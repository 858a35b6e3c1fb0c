/*
 * Holds the data of an installation report in one of two layouts, MUD or SUD, and converts it to
 * and from a sectioned JSON document. generate serializes the report into a root object. An empty
 * IS_MUD or IS_SUD key marks the type, and each section is a payload entry. generate then passes
 * that JSON, with installer, display and signal settings, to OduCom.CreateReports1_X. parse and
 * parseMudSud read such a document back, and validate checks the fields in a fixed order,
 * recording the first failure as an error code. Static helpers wrap single values into payload or
 * value objects and unwrap them into quoted strings Gson can read as enum constants.
 */
package tv.lanvalix.unicableclient.installation.report;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.report.multichoice.McAccreditedInstallerData;
import tv.lanvalix.unicableclient.installation.report.multichoice.McComplexDetails;
import tv.lanvalix.unicableclient.installation.report.multichoice.McInstallationInformation;
import tv.lanvalix.unicableclient.installation.report.multichoice.McInstallationQuality;
import tv.lanvalix.unicableclient.installation.report.multichoice.McMudLocationData;
import tv.lanvalix.unicableclient.installation.report.multichoice.McSubscriberDetails;
import tv.lanvalix.unicableclient.installation.report.multichoice.McTechnicianComments;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;

public class MultichoiceReport extends Report {
    /**
     * Selects which layout generate writes and which second-stage checks validate runs; MUD unless
     * set otherwise or parsed from a document.
     */
    private ReportType mReportType = ReportType.MUD;
    /**
     * Section objects are created up front so validate and the serializers can call their getters
     * without null checks; clear replaces them with fresh instances rather than emptying these.
     */
    private McAccreditedInstallerData mAccreditedInstallerData = new McAccreditedInstallerData();
    private McSubscriberDetails mSubscriberDetails = new McSubscriberDetails();
    private McInstallationInformation mInstallationInfo = new McInstallationInformation();
    private McTechnicianComments mTechnicianComments = new McTechnicianComments();
    private McInstallationQuality mInstallationQuality = new McInstallationQuality();
    private McComplexDetails mComplexDetails = new McComplexDetails();
    /**
     * Null until set or parsed; validate reports JOB_TYPE_NOT_SET while it is null.
     */
    private JobType mJobType;
    /**
     * Written as an extra header entry and read back from the header by extractHeader.
     */
    private String mFreshDeskRfsNr;
    /**
     * May stay null; it is serialized through Gson into its own payload section.
     */
    private String mVoucherClaim;

    /**
     * The JSON carries this only as the presence of an IS_MUD or IS_SUD key, not as a value.
     */
    public enum ReportType {
        SUD,
        MUD
    }

    /**
     * The SerializedName values in these enums are the strings Gson writes and reads for each
     * constant, so changing a value stops reports written with the old string from mapping back to
     * that constant.
     */
    public enum LnbType {
        @SerializedName("Fibre LNB")
        FIBRE_LNB,
        @SerializedName("Other LNB")
        OTHER_LNB
    }

    /**
     * UNDEFINED counts as not filled in: validate rejects any required rating still set to it.
     */
    public enum QualityLevel {
        @SerializedName("Undefined")
        UNDEFINED,
        @SerializedName("Poor")
        POOR,
        @SerializedName("Satisfactory")
        SATIFACTORY,
        @SerializedName("Excellent")
        EXCELLENT
    }

    public enum InstallationType {
        @SerializedName("Single View")
        SINGLE_VIEW,
        @SerializedName("XtraView")
        XTRA_VIEW,
        @SerializedName("3ʳᵈ view")
        THIRD_VIEW
    }

    public enum SystemType {
        @SerializedName("Single cable system")
        SINGLE_CABLE,
        @SerializedName("2 Cable system")
        TWO_CABLE,
        @SerializedName("4 Cable system")
        FOUR_CABLE,
        @SerializedName("Hybrid system")
        HYBRID
    }

    public enum ConnectivityType {
        @SerializedName("Undefined")
        UNDEFINED,
        @SerializedName("WiFi")
        WIFI,
        @SerializedName("LAN")
        LAN
    }

    public enum ConnectivityOn {
        @SerializedName("Undefined")
        UNDEFINED,
        @SerializedName("Yes")
        YES,
        @SerializedName("No")
        NO
    }

    public enum FibreInstallationType {
        @SerializedName("Undefined")
        UNDEFINED,
        @SerializedName("Overlay")
        OVERLAY,
        /**
         * When reading, Gson also accepts the shorter alternate string for this constant; when
         * writing it uses the value string.
         */
        @SerializedName(value = "Dedicated fibre", alternate = "Dedicated")
        DEDICATED
    }

    public enum FtuType {
        @SerializedName("Undefined")
        UNDEFINED,
        @SerializedName("Zinwell")
        ZINWELL,
        @SerializedName("GI")
        GI,
        @SerializedName("Other")
        OTHER
    }

    /**
     * getJobTypeString reads these annotation values back through reflection to get the display
     * string of the current job type.
     */
    public enum JobType {
        @SerializedName("Validation QA")
        VALIDATION_QA,
        @SerializedName("Site Inspection QA")
        SITE_INSPECTION_QA,
        @SerializedName("Technical QA")
        TECHNICAL_QA,
        @SerializedName("Accreditation QA")
        ACCREDITATION_QA,
        @SerializedName("CPE Fibre QA")
        CPE_FIBRE_QA
    }

    /**
     * Error codes left in mErrorCode by validate; 0 means the report passed, and only the first
     * failing check's code is kept. QUALITY_LEVEL_NOT_SET is shared by several checks, so it does
     * not tell which rating is missing.
     */
    public static final int JOB_TYPE_NOT_SET = 1;
    public static final int SUBSCRIBER_INFO_NOT_SET = 2;
    public static final int INST_ADDRESS_NOT_SET = 3;
    public static final int TECH_COMMENTS_NOT_SET = 4;
    public static final int ACCRED_INST_DETAILS_NOT_SET = 5;
    public static final int QUALITY_LEVEL_NOT_SET = 6;
    public static final int COMPLEX_NOT_SET = 7;
    public static final int CPE_FIBRE_INST_NOT_SET = 8;
    public static final int FRESHDESK_RFS_NOT_SET = 9;

    /**
     * The RFS number starts as an empty string so validate can test it with isEmpty.
     */
    public MultichoiceReport() {
        super();
        mFreshDeskRfsNr = "";
    }

    /**
     * Copies the report type, job type, RFS number, voucher claim and the section objects
     * (subscriber, installer, comments and so on), which the copy shares with the original.
     */
    public MultichoiceReport(MultichoiceReport other) {
        super(other);
        this.mReportType = other.mReportType;
        this.mJobType = other.mJobType;
        this.mFreshDeskRfsNr = other.mFreshDeskRfsNr;
        this.mVoucherClaim = other.mVoucherClaim;
        this.mAccreditedInstallerData = other.mAccreditedInstallerData;
        this.mSubscriberDetails = other.mSubscriberDetails;
        this.mInstallationInfo = other.mInstallationInfo;
        this.mTechnicianComments = other.mTechnicianComments;
        this.mInstallationQuality = other.mInstallationQuality;
        this.mComplexDetails = other.mComplexDetails;
    }

    /**
     * Builds the compressed JSON for the current report type, stores it in reportJson, and passes
     * it to OduCom.CreateReports1_X together with the installer details, table and sorting
     * settings, signal thresholds and the base class's logo, map, averages and list file paths,
     * returning that call's result. The measurement mode goes in as a flag that is true only for
     * MEASURE_TYPE_TP_LIST.
     */
    @Override
    public int generate(String installerId, String installerLang, String installerCompany,
                        String installerJobNr, String installerNotes, String installerSignature,
                        String stbSoftwareVersion, InstallationReport.MeasureType measType,
                        List<Pair> transponders, PrefsManager.ReportSettings settings, SignalConfiguration signalConfig) {
        // A SUD report takes the second layout; the two writers differ in which sections they
        // emit.
        if (mReportType.equals(ReportType.MUD))
            reportJson = getCompressedJsonMud(measType);
        else
            reportJson = getCompressedJsonSud(measType);

        return OduCom.CreateReports1_X(installerId, installerLang, installerCompany, installerJobNr,
                installerNotes, installerSignature, stbSoftwareVersion,
                measType.equals(InstallationReport.MeasureType.MEASURE_TYPE_TP_LIST),
                /*table measurements display mode*/settings.getShowMeasuresAsTable(),
                settings.getTranspondersSorting(),
                /*signal setup*/signalConfig.getStrengthThreshold(), signalConfig.getQualityThreshold(),
                signalConfig.getStrengthUnit(), signalConfig.getQualityColorSource(),
                transponders,
                getLogoFilePath(), getMapFilePath(), getAveragesPath(), getLtlFilePath(),
                "1.1", reportJson, appName);
    }

    /**
     * Resets every section to a new empty instance, empties the RFS number, and nulls the report
     * type, voucher claim and job type. Since the type is left null and generate and validate call
     * equals on it, setReportType must be called again before either.
     */
    @Override
    public void clear() {
        setReportType(null);
        setLocation(new McMudLocationData());
        setSubscriberDetails(new McSubscriberDetails());
        setInstallationInfo(new McInstallationInformation());
        setTechnicianComments(new McTechnicianComments());
        setAccreditedInstallerData(new McAccreditedInstallerData());
        setComplexDetails(new McComplexDetails());
        setInstallationQuality(new McInstallationQuality());
        setFreshDeskRfsNr("");
        setVoucherClaim(null);
        setJobType(null);
    }

    /**
     * Reads a document in the layout generate writes. The marker key sets the report type, which
     * is left unchanged if neither marker is present. Header, measurements, location, equipment
     * and job type are then read in that order. Any JSONException, such as a missing section, ends
     * parsing silently, so steps before it stay applied and those after it are skipped.
     */
    @Override
    public void parse(String jsonString) {
        try {

            JSONObject jReport = new JSONObject(jsonString);

            if (jReport.has("IS_MUD"))
                mReportType = ReportType.MUD;
            else if (jReport.has("IS_SUD"))
                mReportType = ReportType.SUD;

            extractHeader(extractArray(jReport.getJSONObject("SECTION_HEADER")));
            extractMeasurements(extractArray(jReport.getJSONObject("SECTION_SIGNAL")));
            setLocation(McMudLocationData.parse(extractArray(jReport.getJSONObject("SECTION_LOCATION"))));
            extractEquipment(extractArray(jReport.getJSONObject("SECTION_EQUIPMENT")));

            // The job type is stored as {"payload":"<serialized name>"}; extractSingleObject
            // re-quotes the payload so Gson can map it back, e.g. {"payload":"Technical QA"}
            // becomes "\"Technical QA\"" and then TECHNICAL_QA.
            JSONObject jJobTypeObj = jReport.getJSONObject("SECTION_JOB_TYPE");
            String json = extractSingleObject(jJobTypeObj.toString());
            mJobType = InstallationReport.getGson().fromJson(json, JobType.class);

        } catch (JSONException e) {
        }
    }

    /**
     * Reads the layout-specific sections first, then the header. extractMud and extractSud catch
     * their own JSONExceptions, so a broken section there still lets the header be read. A
     * document with neither marker only gets its header read and keeps the current type.
     */
    public void parseMudSud(String jsonString) {
        try {
            JSONObject root = new JSONObject(jsonString);

            if (root.has("IS_MUD")) {
                mReportType = ReportType.MUD;
                extractMud(root);
            } else if (root.has("IS_SUD")) {
                mReportType = ReportType.SUD;
                extractSud(root);
            }

            final JSONObject jHeader = root.getJSONObject("SECTION_HEADER");
            extractHeader(extractArray(jHeader));
        } catch (JSONException e) {}
    }

    /**
     * Runs checks in a fixed order, stops at the first failure and stores its code in mErrorCode;
     * returns true only when the code stays 0. The common checks cover job type, seven subscriber
     * fields, street and city, technician comments, accredited installer details and the RFS
     * number. Layout-specific quality checks run only if all of those pass.
     */
    @Override
    public boolean validate() {
        // Reset first so a failure from an earlier call does not linger once the fields are
        // filled.
        mErrorCode = 0;
        if (mJobType == null) {
            mErrorCode = JOB_TYPE_NOT_SET;
        } else if (mSubscriberDetails.getName().isEmpty() ||
                mSubscriberDetails.getAddress().isEmpty() ||
                mSubscriberDetails.getBillingAddress().isEmpty() ||
                mSubscriberDetails.getSmartCardNr().isEmpty() ||
                mSubscriberDetails.getContactNo().isEmpty() ||
                mSubscriberDetails.getCustomerEmail().isEmpty() ||
                mSubscriberDetails.getPackageActivated().isEmpty()) {
            mErrorCode = SUBSCRIBER_INFO_NOT_SET;
        } else if (getLocationData().getStreet().isEmpty() || getLocationData().getCity().isEmpty()) {
            mErrorCode = INST_ADDRESS_NOT_SET;
        } else if (mTechnicianComments.getInstallationType() == null ||
                mTechnicianComments.getCompliesToStandards().isEmpty() ||
                mTechnicianComments.getGeneralComments().isEmpty()) {
            mErrorCode = TECH_COMMENTS_NOT_SET;
        } else if (!getJobType().equals(JobType.TECHNICAL_QA) &&
                (mAccreditedInstallerData.getCompanyName().isEmpty() ||
                        mAccreditedInstallerData.getInstallerDetails().isEmpty() ||
                        mAccreditedInstallerData.getQualifNr().isEmpty() ||
                        mAccreditedInstallerData.getAccreditationNr().isEmpty() ||
                        mAccreditedInstallerData.getQualifLevel().isEmpty())
        ) {
            // Reached only for job types other than TECHNICAL_QA, which need no accredited
            // installer details.
            mErrorCode = ACCRED_INST_DETAILS_NOT_SET;
        } else if (mFreshDeskRfsNr.isEmpty()) {
            mErrorCode = FRESHDESK_RFS_NOT_SET;
        }

        // Example: a MUD report with job type VALIDATION_QA, apartment quality POOR, all complex
        // fields filled and LNB option OTHER_LNB ends with code 0, because a non-fibre LNB skips
        // the fibre branch together with its dish and head-end checks.
        if (mErrorCode == 0) {
            if (mReportType.equals(ReportType.MUD)) {
                if (mInstallationInfo.getApartmentQuality() == QualityLevel.UNDEFINED) {
                    mErrorCode = QUALITY_LEVEL_NOT_SET;
                } else if (!getJobType().equals(JobType.TECHNICAL_QA) &&
                        (mComplexDetails.getComplexName().isEmpty() ||
                                mComplexDetails.getBodyName().isEmpty() ||
                                mComplexDetails.getAddress().isEmpty() ||
                                mComplexDetails.getPhoneNr().isEmpty() ||
                                mComplexDetails.getCellNr().isEmpty())
                ) {
                    mErrorCode = COMPLEX_NOT_SET;
                } else if (mInstallationInfo.getLnbOption().equals(LnbType.FIBRE_LNB)) {
                    // With a fibre LNB, CPE_FIBRE_QA jobs must fill every CPE fibre field, while
                    // every other job type must instead rate dish and head-end installation
                    // quality.
                    if (getJobType().equals(JobType.CPE_FIBRE_QA)) {
                        if (mInstallationInfo.getCpeFibreInformation().getFibreInstallationType() == FibreInstallationType.UNDEFINED ||
                                mInstallationInfo.getCpeFibreInformation().getFtuInstallationQuality() == QualityLevel.UNDEFINED ||
                                mInstallationInfo.getCpeFibreInformation().getFtuType() == FtuType.UNDEFINED ||
                                mInstallationInfo.getCpeFibreInformation().getCwdmInstalled() == ConnectivityOn.UNDEFINED ||
                                mInstallationInfo.getCpeFibreInformation().getPatchLeadLength().isEmpty() ||
                                mInstallationInfo.getCpeFibreInformation().getPatchLeadType().isEmpty()) {
                            mErrorCode = CPE_FIBRE_INST_NOT_SET;
                        }
                    } else if (!getJobType().equals(JobType.CPE_FIBRE_QA)) {
                        if (mInstallationInfo.getDishInstallationQuality() == QualityLevel.UNDEFINED ||
                                mInstallationInfo.getHeadEndInstallationQuality() == QualityLevel.UNDEFINED
                        ) {
                            mErrorCode = QUALITY_LEVEL_NOT_SET;
                        }
                    }
                }
            } else if (mReportType.equals(ReportType.SUD)) {
                // SUD reports only need the dish, coaxial cable and decoder ratings, none of which
                // may be UNDEFINED.
                if (mInstallationQuality.getDishQuality() == QualityLevel.UNDEFINED ||
                        mInstallationQuality.getCoaxialCableQuality() == QualityLevel.UNDEFINED ||
                        mInstallationQuality.getDecoderQuality() == QualityLevel.UNDEFINED) {
                    mErrorCode = QUALITY_LEVEL_NOT_SET;
                }
            }
        }

        return mErrorCode == 0;
    }

    /**
     * Enum constants are public static fields, so getFields lists them; the one whose name matches
     * the job type gives its SerializedName value, e.g. SITE_INSPECTION_QA yields "Site Inspection
     * QA". Returns an empty string if nothing matches, and needs a job type to be set because
     * name() is called on it.
     */
    public String getJobTypeString() {
        Field[] fields = JobType.class.getFields();
        for (Field field : fields) {
            SerializedName serName = field.getAnnotation(SerializedName.class);
            if (serName != null) {
                if (field.getName().equals(mJobType.name()))
                    return serName.value();
            }
        }

        return "";
    }

    public ReportType getReportType() {
        return mReportType;
    }

    public void setReportType(ReportType reportType) {
        this.mReportType = reportType;
    }


    public McAccreditedInstallerData getAccreditedInstallerData() {
        return mAccreditedInstallerData;
    }

    public void setAccreditedInstallerData(McAccreditedInstallerData accreditedInstallerData) {
        this.mAccreditedInstallerData = accreditedInstallerData;
    }

    public McInstallationInformation getInstallationInfo() {
        return mInstallationInfo;
    }

    public void setInstallationInfo(McInstallationInformation installationInfo) {
        this.mInstallationInfo = installationInfo;
    }

    public McTechnicianComments getTechnicianComments() {
        return mTechnicianComments;
    }

    public void setTechnicianComments(McTechnicianComments technicianComments) {
        this.mTechnicianComments = technicianComments;
    }

    public McSubscriberDetails getSubscriberDetails() {
        return mSubscriberDetails;
    }

    public void setSubscriberDetails(McSubscriberDetails subscriberDetails) {
        this.mSubscriberDetails = subscriberDetails;
    }

    public McInstallationQuality getInstallationQuality() {
        return mInstallationQuality;
    }

    public void setInstallationQuality(McInstallationQuality installationQuality) {
        this.mInstallationQuality = installationQuality;
    }

    public McComplexDetails getComplexDetails() {
        return mComplexDetails;
    }

    public void setComplexDetails(McComplexDetails complexDetails) {
        this.mComplexDetails = complexDetails;
    }

    public JobType getJobType() {
        return mJobType;
    }

    public void setJobType(JobType jobType) {
        this.mJobType = jobType;
    }

    public String getVoucherClaim() {
        return mVoucherClaim;
    }

    public void setVoucherClaim(String voucherClaim) {
        this.mVoucherClaim = voucherClaim;
    }

    public String getFreshDeskRfsNr() {
        return mFreshDeskRfsNr;
    }

    public void setFreshDeskRfsNr(String freshDeskRfsNr) {
        this.mFreshDeskRfsNr = freshDeskRfsNr;
    }

    /**
     * Builds the MUD document: an empty IS_MUD marker followed by one entry per section.
     * createPayloadEntry builds each entry from the section's array, adding XML tags only for the
     * comments section. Job type and voucher claim are the exceptions, wrapped by getSingleSection
     * from their Gson form.
     */
    private String getCompressedJsonMud(InstallationReport.MeasureType measType) {
        Gson gson = new GsonBuilder().create();
        JSONObject jRoot = new JSONObject();
        try {
            jRoot.put("IS_MUD", "");
            jRoot.put("SECTION_HEADER", createPayloadEntry(getPdfHeaderJson(), null));
            // Gson writes an enum by its SerializedName value, so TECHNICAL_QA becomes
            // "\"Technical QA\"" and the section becomes {"payload":"Technical QA"}, the form
            // parse and extractMud read back.
            jRoot.put("SECTION_JOB_TYPE", getSingleSection(gson.toJson(getJobType())));
            jRoot.put("SECTION_VOUCHER_CLAIM", getSingleSection(gson.toJson(getVoucherClaim())));
            jRoot.put("SECTION_INSTALLER", createPayloadEntry(getInstallerData().toJsonArray(), null));
            jRoot.put("SECTION_ACCREDITED_INSTALLER", createPayloadEntry(getAccreditedInstallerData().toJsonArray(), null));
            jRoot.put("SECTION_COMPLEX", createPayloadEntry(getComplexDetails().toJsonArray(), null));
            jRoot.put("SECTION_LOCATION", createPayloadEntry(getLocationData().toJsonArray(), null));
            jRoot.put("SECTION_SIGNAL", createPayloadEntry(getMeasurementsJson(measType), null));
            jRoot.put("SECTION_SIGNAL_TRENDS", createPayloadEntry(new JSONArray(gson.toJson(getTrendsList())), null));
            // The installation info array is built for the current job type, so it is passed
            // along.
            jRoot.put("SECTION_INSTALLATION_INFO", createPayloadEntry(getInstallationInfo().toJsonArray(mJobType), null));
            jRoot.put("SECTION_COMMENTS", createPayloadEntry(getTechnicianComments().toJsonArray(), getTechnicianComments().getXmlTags()));
            jRoot.put("SECTION_SUBSCRIBER", createPayloadEntry(getSubscriberDetails().toJsonArray(), null));
            jRoot.put("SECTION_EQUIPMENT", createPayloadEntry(getEquipmentListJson(), null));
            jRoot.put("SECTION_WIFI_NETWORK", createPayloadEntry(getWiFiNetworkJson(), null));

            // ODU sections are written only when the shared InstallationReport instance asks for
            // ODU status, and the two config sections only when their data is present; the
            // spectrum captures go out as a JSON array of the map's values.
            if (InstallationReport.getInstance().getIncludeOduStatus()) {
                jRoot.put("SECTION_ODU_USAGE", createPayloadEntry(getOduUsageJson(), null));
                if (mUbFreqs != null)
                    jRoot.put("SECTION_ODU_CONFIG", createPayloadEntry(getUserBandsJson(), null));

                if (mUbConfiguration != null)
                    jRoot.put("SECTION_ODU_DEVICE_CONFIG", createPayloadEntry(mUbConfiguration.toJsonArray(), null));

                jRoot.put("SECTION_SPECTRUM", createPayloadEntry(new JSONArray(gson.toJson(mSpectrumCaptures.values())), null));
            }

            jRoot.put("SECTION_PHOTO", createPayloadEntry(new JSONArray(gson.toJson(getPhotosList())), null));
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON failure the whole document is replaced by one carrying only the marker, so
            // the report type can still be read back.
            return "{\"IS_MUD\":\"\"}";
        }

        return jRoot.toString();
    }

    /**
     * Builds the SUD document like the MUD one but has no complex or installation info section.
     * Instead it writes an installation quality section with its XML tags, and its subscriber
     * section is extended with GPS coordinates and suburb.
     */
    private String getCompressedJsonSud(InstallationReport.MeasureType measType) {
        Gson gson = new GsonBuilder().create();
        JSONObject jRoot = new JSONObject();
        try {
            jRoot.put("IS_SUD", "");
            jRoot.put("SECTION_HEADER", createPayloadEntry(getPdfHeaderJson(), null));
            jRoot.put("SECTION_JOB_TYPE", getSingleSection(gson.toJson(getJobType())));
            jRoot.put("SECTION_VOUCHER_CLAIM", getSingleSection(gson.toJson(getVoucherClaim())));
            jRoot.put("SECTION_INSTALLER", createPayloadEntry(getInstallerData().toJsonArray(), null));
            jRoot.put("SECTION_ACCREDITED_INSTALLER", createPayloadEntry(getAccreditedInstallerData().toJsonArray(), null));
            jRoot.put("SECTION_LOCATION", createPayloadEntry(getLocationData().toJsonArray(), null));
            jRoot.put("SECTION_SUBSCRIBER", createPayloadEntry(getSudSubscriberDetail(), null));

            jRoot.put("SECTION_SIGNAL", createPayloadEntry(getMeasurementsJson(measType), null));
            jRoot.put("SECTION_SIGNAL_TRENDS", createPayloadEntry(new JSONArray(gson.toJson(getTrendsList())), null));
            jRoot.put("SECTION_INSTALLATION_QUALITY", createPayloadEntry(getInstallationQuality().toJsonArray(), getInstallationQuality().getXmlTags()));
            jRoot.put("SECTION_EQUIPMENT", createPayloadEntry(getEquipmentListJson(), null));
            jRoot.put("SECTION_WIFI_NETWORK", createPayloadEntry(getWiFiNetworkJson(), null));
            jRoot.put("SECTION_COMMENTS", createPayloadEntry(getTechnicianComments().toJsonArray(), getTechnicianComments().getXmlTags()));
            if (InstallationReport.getInstance().getIncludeOduStatus()) {
                jRoot.put("SECTION_ODU_USAGE", createPayloadEntry(getOduUsageJson(), null));
                if (mUbFreqs != null)
                    jRoot.put("SECTION_ODU_CONFIG", createPayloadEntry(getUserBandsJson(), null));
                if (mUbConfiguration != null)
                    jRoot.put("SECTION_ODU_DEVICE_CONFIG", createPayloadEntry(mUbConfiguration.toJsonArray(), null));
                jRoot.put("SECTION_SPECTRUM", createPayloadEntry(new JSONArray(gson.toJson(mSpectrumCaptures.values())), null));
            }
            jRoot.put("SECTION_PHOTO", createPayloadEntry(new JSONArray(gson.toJson(getPhotosList())), null));
        } catch (JSONException e) {
            e.printStackTrace();
            // As in the MUD layout, a failure leaves a document with only the IS_SUD marker.
            return "{\"IS_SUD\":\"\"}";
        }

        return jRoot.toString();
    }

    /**
     * Adds the RFS number as one more single-key object after the base header entries;
     * extractHeader looks for the same key when reading back.
     */
    @Override
    protected JSONArray getPdfHeaderJson() {
        JSONArray jaHeader = super.getPdfHeaderJson();
        try {
            // If the put fails, the base header is returned without the RFS entry.
            jaHeader.put(new JSONObject().put("FreshDesk RFS number", mFreshDeskRfsNr));
        } catch (JSONException e) {
        }

        return jaHeader;
    }

    /**
     * Lets the base class read its header fields first, then scans every entry for the RFS key.
     * Each entry is a single-key object, so only its first key is compared. Empty objects are
     * skipped, and a malformed entry ends the scan without undoing what the base class read.
     */
    @Override
    protected void extractHeader(JSONArray jaHeader) {
        super.extractHeader(jaHeader);
        try {
            for (int idx = 0; idx < jaHeader.length(); idx++) {
                JSONObject jEntry = jaHeader.getJSONObject(idx);

                if (!jEntry.keys().hasNext())
                    continue;

                String key = jaHeader.getJSONObject(idx).keys().next();
                if (key.equals("FreshDesk RFS number"))
                    setFreshDeskRfsNr(jEntry.getString(key));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Fills the existing section objects in place through fromJsonArray, so copies made with the
     * copy constructor, which share these objects, see the parsed values too. The first missing
     * section ends reading and leaves later sections as they were.
     */
    private void extractMud(JSONObject jReport) {
        try {
            String json = extractSingleObject((jReport.getJSONObject("SECTION_JOB_TYPE").toString()));
            mJobType = InstallationReport.getGson().fromJson(json, JobType.class);

            mSubscriberDetails.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_SUBSCRIBER")));
            mAccreditedInstallerData.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_ACCREDITED_INSTALLER")));
            mComplexDetails.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_COMPLEX")));
            mInstallationInfo.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_INSTALLATION_INFO")));
            mTechnicianComments.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_COMMENTS")));
        } catch (JSONException e) {
        }
    }

    /**
     * Reads the SUD sections the same way; installation quality takes the place of the complex and
     * installation info sections read for MUD.
     */
    private void extractSud(JSONObject jReport) {
        try {
            String json = extractSingleObject((jReport.getJSONObject("SECTION_JOB_TYPE").toString()));
            mJobType = InstallationReport.getGson().fromJson(json, JobType.class);

            mSubscriberDetails.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_SUBSCRIBER")));
            mAccreditedInstallerData.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_ACCREDITED_INSTALLER")));
            mInstallationQuality.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_INSTALLATION_QUALITY")));
            mTechnicianComments.fromJsonArray(extractArray(jReport.getJSONObject("SECTION_COMMENTS")));
        } catch (JSONException e) {
        }
    }

    private JSONObject getFreshDeskRfsJson() {
        JSONObject jFreshDeskRfs = new JSONObject();
        try {
            jFreshDeskRfs.put("FreshDesk RFS number", mFreshDeskRfsNr);
        } catch (JSONException e) {
        }

        return jFreshDeskRfs;
    }

    private void extractFreshDeskRfs(JSONArray jaHeader) {
        try {
            for (int idx = 0; idx < jaHeader.length(); idx++) {
                JSONObject jEntry = jaHeader.getJSONObject(idx);

                if (!jEntry.keys().hasNext())
                    continue;

                String key = jaHeader.getJSONObject(idx).keys().next();
                if (key.equals("FreshDesk RFS number"))
                    setFreshDeskRfsNr(jEntry.getString(key));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Appends a GPS coordinates entry to the subscriber array, plus a suburb entry when the
     * location is McMudLocationData. If either put fails, the whole section becomes an empty
     * array, not just the extras.
     */
    private JSONArray getSudSubscriberDetail() {
        JSONArray jSudSubscriberDetails = getSubscriberDetails().toJsonArray();

        try {
            JSONObject jCoordinates = new JSONObject();
            jCoordinates.put("GPS coordinates", getLocationData().getCoordinatesString());

            jSudSubscriberDetails.put(jCoordinates);

            if (getLocationData() instanceof McMudLocationData) {
                McMudLocationData mudLocationData = (McMudLocationData) getLocationData();
                JSONObject jSuburb = new JSONObject();
                jSuburb.put("Suburb", mudLocationData.getSuburb());

                jSudSubscriberDetails.put(jSuburb);
            }
        } catch (JSONException e) {
            jSudSubscriberDetails = new JSONArray();
        }

        return jSudSubscriberDetails;
    }

    /**
     * Builds {"value": data, "type": dataType}; data is parsed as JSON text, so "5" with type 2
     * gives {"value":5,"type":2}, while a quoted string stays a string.
     */
    public static JSONObject formatValueObject(String data, int dataType) throws JSONException {
        JSONObject jCfgData = formatCustomObject("value", data);
        jCfgData.put("type", dataType);

        return jCfgData;
    }

    /**
     * Splices key and data unquoted into JSON text and parses it, so data keeps its own JSON form
     * and text that is not a valid JSON value throws JSONException. A null key gives an empty
     * object, and null data is replaced by an empty string before splicing.
     */
    public static JSONObject formatCustomObject(String key, String data) throws JSONException {
        if (key == null)
            return new JSONObject();

        if (data == null)
            data = "";

        JSONObject jCfgData = new JSONObject("{" + key + ":" + data + "}");

        return jCfgData;
    }

    /**
     * Wraps already serialized JSON as the payload of a section object, the form
     * extractSingleObject unwraps.
     */
    protected static JSONObject getSingleSection(String data) throws JSONException {
        if (data == null)
            data = "";

        return formatCustomObject("payload", data);
    }

    /**
     * Wraps the text in double quotes, turning Technical QA into "Technical QA" so Gson reads it
     * as a JSON string.
     */
    public static String extractCustomObject(String key) {
        String data = "\"" + key + "\"";
        return data;
    }

    /**
     * Reads the value field as a string, empty if absent, and re-quotes it for Gson.
     */
    public static String extractValueObject(String key) throws JSONException {
        JSONObject jKey = new JSONObject(key);
        String keyValue = jKey.optString("value");
        return extractCustomObject(keyValue);
    }

    /**
     * Reads the payload field as a string, empty if absent, and re-quotes it; parse, extractMud
     * and extractSud use this to turn the job type section back into a Gson-readable string.
     */
    public static String extractSingleObject(String key) throws JSONException {
        JSONObject jKey = new JSONObject(key);
        String keyValue = jKey.optString("payload");
        return extractCustomObject(keyValue);
    }

}
