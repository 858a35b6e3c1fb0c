/*
 * Holds the fibre details of a customer-premises installation: four enum choices and two free-text
 * patch lead values. It converts them to and from a JSON array of single-key objects keyed by
 * localized labels. Enum values are turned into JSON text with the shared Gson instance and then
 * wrapped with the MultichoiceReport helpers, formatCustomObject for the choice fields and
 * formatValueObject for the quality rating. Reading reverses this with extractCustomObject and
 * extractValueObject. McInstallationInformation places these entries inline in its own array and
 * hands the whole array back here, so reading matches entries by label and ignores the rest.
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
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.ConnectivityOn;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FibreInstallationType;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.FtuType;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport.QualityLevel;

public class McCpeFibreInformation {
    private FibreInstallationType mFibreInstallationType;
    private FtuType mFtuType;
    private QualityLevel mFtuInstallationQuality;
    private ConnectivityOn mCwdmInstalled;
    private String mPatchLeadLength;
    private String mPatchLeadType;

    public FibreInstallationType getFibreInstallationType() { return mFibreInstallationType; }
    public FtuType getFtuType() { return mFtuType; }
    public QualityLevel getFtuInstallationQuality() { return mFtuInstallationQuality; }
    public ConnectivityOn getCwdmInstalled() { return mCwdmInstalled; }
    public String getPatchLeadLength() { return mPatchLeadLength; }
    public String getPatchLeadType() { return mPatchLeadType; }

    /**
     * UNDEFINED and empty defaults mean a freshly created object still writes all six entries with
     * a known value.
     */
    public McCpeFibreInformation() {
        mFibreInstallationType = FibreInstallationType.UNDEFINED;
        mFtuType = FtuType.UNDEFINED;
        mFtuInstallationQuality = QualityLevel.UNDEFINED;
        mCwdmInstalled = ConnectivityOn.UNDEFINED;
        mPatchLeadLength = "";
        mPatchLeadType = "";
    }

    public McCpeFibreInformation(FibreInstallationType fibreInstallationType, FtuType ftuType, QualityLevel ftuInstallationQuality,
                                 ConnectivityOn cwdmInstalled, String patchLeadLength, String patchLeadType) {
        mFibreInstallationType = fibreInstallationType;
        mFtuType = ftuType;
        mFtuInstallationQuality = ftuInstallationQuality;
        mCwdmInstalled = cwdmInstalled;
        mPatchLeadLength = patchLeadLength;
        mPatchLeadType = patchLeadType;
    }

    public JSONArray toJsonArray() {
        Resources res = InstallationReport.getResCache();
        Gson gson = InstallationReport.getGson();
        try {
            // For the choice fields both the label and the value go through gson.toJson before
            // formatCustomObject, so the label is passed as a JSON string. The quality field is
            // the only one that uses the label directly as the key, with a formatted value.
            return new JSONArray()
                    .put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.fibre_inst_type)),
                                                              gson.toJson(mFibreInstallationType)))
                    .put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.ftu_type)),
                                                              gson.toJson(mFtuType)))
                    .put(new JSONObject().put(res.getString(R.string.ftu_inst_quality),
                                              MultichoiceReport.formatValueObject(gson.toJson(mFtuInstallationQuality),
                                                                                   1)))
                    .put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.cwdm_installed)),
                                                              gson.toJson(mCwdmInstalled)))
                    .put(new JSONObject().put(res.getString(R.string.patch_lead_length), mPatchLeadLength))
                    .put(new JSONObject().put(res.getString(R.string.patch_lead_type), mPatchLeadType));
        } catch (JSONException ex) { ex.printStackTrace(); return new JSONArray(); }
    }

    /**
     * Matching is by the first key of each object, so entries that belong to the enclosing
     * installation record are passed over. getString turns object values into text before the
     * extract helpers parse them. Only JSONException is caught, so exceptions raised by Gson or
     * the helpers reach the caller.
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
                    if (key.equals(res.getString(R.string.fibre_inst_type)))
                        mFibreInstallationType =
                                gson.fromJson(MultichoiceReport.extractCustomObject(value), FibreInstallationType.class);
                    else if (key.equals(res.getString(R.string.ftu_type)))
                        mFtuType = gson.fromJson(MultichoiceReport.extractCustomObject(value), FtuType.class);
                    else if (key.equals(res.getString(R.string.ftu_inst_quality)))
                        mFtuInstallationQuality =
                                gson.fromJson(MultichoiceReport.extractValueObject(value), QualityLevel.class);
                    else if (key.equals(res.getString(R.string.cwdm_installed)))
                        mCwdmInstalled =
                                gson.fromJson(MultichoiceReport.extractCustomObject(value), ConnectivityOn.class);
                    else if (key.equals(res.getString(R.string.patch_lead_length))) mPatchLeadLength = value;
                    else if (key.equals(res.getString(R.string.patch_lead_type))) mPatchLeadType = value;
                }
            }
        } catch (JSONException ex) {}
    }
}
