/*
 * Holds the satellite installation details of a Multichoice report and converts them to and from a
 * flat JSON array of single-key objects keyed by localized labels. Which entries are written
 * depends on the LNB option and the job type. Fibre LNB records carry quality and power details,
 * while other LNB records carry the system type, the switches and the number of satellite points.
 * For CPE fibre QA jobs, the nested McCpeFibreInformation entries are written inline into the same
 * array. Reading matches entries by label and then passes the whole array to the nested fibre
 * reader.
 */
package tv.lanvalix.unicableclient.installation.report.multichoice;

import android.content.res.Resources;

import com.google.gson.Gson;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.JobType;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.LnbType;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.SystemType;

public class McInstallationInformation {
    /**
     * Chooses which entries toJsonArray writes; it must not be null there, because equals is
     * called on it.
     */
    private LnbType mLnbOption;
    private QualityLevel mDishInstallationQuality;
    private String mLnbType;
    private QualityLevel mHeadEndInstallationQuality;
    private SystemType mSystemType;
    private String mSwitchesTypes;
    private String mFibreReading;
    private QualityLevel mApartmentQuality;
    private String mSatPointsNo;
    private String mPowerLevel;
    private McCpeFibreInformation mCpeFibreInformation;

    public LnbType getLnbOption() { return mLnbOption; }
    public QualityLevel getDishInstallationQuality() { return mDishInstallationQuality; }
    public String getLnbType() { return mLnbType; }
    public QualityLevel getHeadEndInstallationQuality() { return mHeadEndInstallationQuality; }
    public SystemType getInstallationType() { return mSystemType; }
    public String getSwitchesTypes() { return mSwitchesTypes; }
    public String getFibreReading() { return mFibreReading; }
    public QualityLevel getApartmentQuality() { return mApartmentQuality; }
    public String getSatPointsNo() { return mSatPointsNo; }
    public String getPowerLevel() { return mPowerLevel; }
    public McCpeFibreInformation getCpeFibreInformation() { return mCpeFibreInformation; }
    
    public McInstallationInformation() {
        mLnbOption = LnbType.OTHER_LNB;
        mDishInstallationQuality = QualityLevel.UNDEFINED;
        mLnbType = "";
        mHeadEndInstallationQuality = QualityLevel.UNDEFINED;
        // With no system type, Gson writes the text null for the system type entry.
        mSystemType = null;
        mSwitchesTypes = "";
        mFibreReading = "";
        mApartmentQuality = QualityLevel.UNDEFINED;
        mSatPointsNo = "";
        mPowerLevel = "";
        // A default fibre object is created so that the CPE branch of toJsonArray and the last
        // step of fromJsonArray have an instance to work on.
        mCpeFibreInformation = new McCpeFibreInformation();
    }

    public McInstallationInformation(LnbType lnbOption, QualityLevel dishInstallationQuality, String lnbType,
                                     QualityLevel headEndInstallationQuality, SystemType installationType,
                                     String switchesTypes, String fibreReading, QualityLevel apartmentQuality,
                                     String satPointsNo, String powerLevel, McCpeFibreInformation cpeFibreInformation) {
        mLnbOption = lnbOption;
        mDishInstallationQuality = dishInstallationQuality;
        mLnbType = lnbType;
        mHeadEndInstallationQuality = headEndInstallationQuality;
        mSystemType = installationType;
        mSwitchesTypes = switchesTypes;
        mFibreReading = fibreReading;
        mApartmentQuality = apartmentQuality;
        mSatPointsNo = satPointsNo;
        mPowerLevel = powerLevel;
        mCpeFibreInformation = cpeFibreInformation;
    }
    
    /**
     * Traced entry counts: OTHER_LNB gives 5 entries (LNB, system type, switches, apartment,
     * satellite points). FIBRE_LNB with another job gives 6 entries (LNB, dish, head-end,
     * apartment, fibre reading, power). FIBRE_LNB with CPE_FIBRE_QA gives 9 entries (LNB,
     * apartment, the six fibre entries, power). A JSONException returns an empty array.
     */
    public JSONArray toJsonArray(JobType jobType) {
        Resources res = InstallationReport.getResCache();
        Gson gson = InstallationReport.getGson();
        try {
            JSONArray a =
                new JSONArray().put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.lnb_type_title)),
                                                                               gson.toJson(mLnbOption)));
            
            // Calling equals on the constant means a null jobType counts as a non-CPE job.
            if (!JobType.CPE_FIBRE_QA.equals(jobType) && mLnbOption.equals(LnbType.FIBRE_LNB)) {
                a.put(new JSONObject().put(res.getString(R.string.quality_dish_inst),
                                           MultichoiceReport.formatValueObject(gson.toJson(mDishInstallationQuality),
                                                                                1)))
                    .put(new JSONObject().put(res.getString(R.string.quality_head_end_inst),
                                              MultichoiceReport.formatValueObject(gson.toJson(mHeadEndInstallationQuality),
                                                                                   1)));
                
            }

            // Only OTHER_LNB writes the system type and switches entries, so these fields are not
            // written for fibre records.
            if (mLnbOption.equals(LnbType.OTHER_LNB)) {
                a.put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.sys_type)),
                                                                 gson.toJson(mSystemType)))
                 .put(new JSONObject().put(res.getString(R.string.type_of_switches), mSwitchesTypes));
            }
            
            // The apartment quality is written for every LNB option and job type.
            a.put(new JSONObject().put(res.getString(R.string.quality_apartment_inst),
                                       MultichoiceReport.formatValueObject(gson.toJson(mApartmentQuality),
                                                                            1)));
            
            if(mLnbOption.equals(LnbType.FIBRE_LNB)) {
                if (!JobType.CPE_FIBRE_QA.equals(jobType))
                    a.put(new JSONObject().put(res.getString(R.string.head_end_fibre_reading), mFibreReading));
                else {
                    // The six fibre entries are copied one by one rather than nested as one array,
                    // so the output stays a flat list of single-key objects. If the nested
                    // conversion fails, it returns an empty array and no fibre entries are added.
                    JSONArray fibreInst = mCpeFibreInformation.toJsonArray();
                    for (int i = 0; i < fibreInst.length(); i++) {
                        a.put(fibreInst.get(i));
                    }
                }
                
                a.put(new JSONObject().put(res.getString(R.string.power_level), mPowerLevel));
            } else {
                // Every option other than FIBRE_LNB writes only the satellite points count here,
                // with no power level.
                a.put(new JSONObject().put(res.getString(R.string.no_of_sat_points), mSatPointsNo));
            }
            
            return a;
        } catch (JSONException ex) { ex.printStackTrace(); return new JSONArray(); }
    }

    /**
     * Entries are matched by their first key, so order is free. Fields whose labels are absent
     * keep their current values. Labels that belong to the fibre object fall through here. A
     * JSONException inside the loop also skips the nested fibre read below.
     */
    public void fromJsonArray(JSONArray jsonArray) {
        try {
            Resources res = InstallationReport.getResCache();
            Gson gson = InstallationReport.getGson();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                Iterator<String> it = item.keys();
                if (it.hasNext()) {
                    String key = it.next();
                    String value = item.getString(key);
                    if (key.equals(res.getString(R.string.lnb_type_title)))
                        mLnbOption =
                                gson.fromJson(MultichoiceReport.extractCustomObject(value), LnbType.class);
                    else if (key.equals(res.getString(R.string.quality_dish_inst)))
                        mDishInstallationQuality =
                                gson.fromJson(MultichoiceReport.extractValueObject(value), QualityLevel.class);
                    else if (key.equals(res.getString(R.string.quality_head_end_inst)))
                        mHeadEndInstallationQuality =
                                gson.fromJson(MultichoiceReport.extractValueObject(value), QualityLevel.class);
                    else if (key.equals(res.getString(R.string.head_end_fibre_reading))) mFibreReading = value;
                    else if (key.equals(res.getString(R.string.sys_type)))
                        mSystemType =
                                gson.fromJson(MultichoiceReport.extractCustomObject(value), SystemType.class);
                    else if (key.equals(res.getString(R.string.quality_apartment_inst)))
                        mApartmentQuality =
                                gson.fromJson(MultichoiceReport.extractValueObject(value), QualityLevel.class);
                    else if (key.equals(res.getString(R.string.type_of_switches))) mSwitchesTypes = value;
                    else if (key.equals(res.getString(R.string.power_level))) mPowerLevel = value;
                    else if (key.equals(res.getString(R.string.no_of_sat_points))) mSatPointsNo = value;
                }
            }

            // Fibre details are stored in the same flat array
            mCpeFibreInformation.fromJsonArray(jsonArray);
        } catch (JSONException ex) {}
    }
}
