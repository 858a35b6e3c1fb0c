/*
 * Holds five text fields about the accredited installer and converts them to and from a JSON array
 * of single-key objects. The keys are localized labels taken from the cached Resources.
 * toJsonArray writes the fields in a fixed order, and fromJsonArray reads them back by that
 * position, so the two orders must stay the same.
 */
package tv.lanvalix.unicableclient.installation.report.multichoice;

import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;

public class McAccreditedInstallerData {
    private String mCompanyName;
    private String mInstallerDetails;
    private String mQualifNr;
    private String mAccreditationNr;
    private String mQualifLevel;
    
    public String getCompanyName() { return mCompanyName; }
    public String getInstallerDetails() { return mInstallerDetails; }
    public String getQualifNr() { return mQualifNr; }
    public String getAccreditationNr() { return mAccreditationNr; }
    public String getQualifLevel() { return mQualifLevel; }

    /**
     * Empty strings rather than null keep every label present when the object is written.
     */
    public McAccreditedInstallerData() {
        mCompanyName = "";
        mInstallerDetails = "";
        mQualifNr = "";
        mAccreditationNr = "";
        mQualifLevel = "";
    }
    
    public McAccreditedInstallerData(String companyName, String installerDetails, String qualifNr,
                                     String accreditationNr, String qualifQualifLevel) {
        mCompanyName = companyName;
        mInstallerDetails = installerDetails;
        mQualifNr = qualifNr;
        mAccreditationNr = accreditationNr;
        mQualifLevel = qualifQualifLevel;
    }
    
    /**
     * Gives [{company label: name}, {details label: ...}, ...] with five entries. A JSONException
     * yields an empty array, not a partial one.
     */
    public JSONArray toJsonArray() {
        try {
            Resources res = InstallationReport.getResCache();
            return new JSONArray()
                .put(new JSONObject().put(res.getString(R.string.company_name), mCompanyName))
                .put(new JSONObject().put(res.getString(R.string.installer_details), mInstallerDetails))
                .put(new JSONObject().put(res.getString(R.string.qualif_number), mQualifNr))
                .put(new JSONObject().put(res.getString(R.string.accred_no), mAccreditationNr))
                .put(new JSONObject().put(res.getString(R.string.qualif_level), mQualifLevel));
        } catch (JSONException ex) { return new JSONArray(); }
    }

    /**
     * Reading is by position and by the current resource strings, so the labels must match those
     * used when writing. On a JSONException the fields already read keep their new values and the
     * rest keep their old ones.
     */
    public void fromJsonArray(JSONArray jsonArray) {
        try {
            Resources res = InstallationReport.getResCache();
            mCompanyName = jsonArray.getJSONObject(0).getString(res.getString(R.string.company_name));
            mInstallerDetails = jsonArray.getJSONObject(1).getString(res.getString(R.string.installer_details));
            mQualifNr = jsonArray.getJSONObject(2).getString(res.getString(R.string.qualif_number));
            mAccreditationNr = jsonArray.getJSONObject(3).getString(res.getString(R.string.accred_no));
            mQualifLevel = jsonArray.getJSONObject(4).getString(res.getString(R.string.qualif_level));
        } catch (JSONException ex) {}
    }
}
