/*
 * Holds five text fields about a residential complex, such as its name, address and phone numbers,
 * and converts them to and from a JSON array of single-key objects whose keys are localized labels
 * from the cached Resources. Writing uses a fixed order, while reading matches each entry by its
 * label, so entry order does not matter when loading.
 */
package tv.lanvalix.unicableclient.installation.report.multichoice;

import android.content.res.Resources;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;

public class McComplexDetails {
    private String mComplexName;
    private String mBodyName;
    private String mAddress;
    private String mPhoneNr;
    private String mCellNr;

    public String getComplexName() { return mComplexName; }
    public String getBodyName() { return mBodyName; }
    public String getAddress() { return mAddress; }
    public String getPhoneNr() { return mPhoneNr; }
    public String getCellNr() { return mCellNr; }

    /**
     * Empty defaults keep each label present in the output and leave fields that are missing from
     * the input as empty text.
     */
    public McComplexDetails() {
        mComplexName = "";
        mBodyName = "";
        mAddress = "";
        mPhoneNr = "";
        mCellNr = "";
    }

    public McComplexDetails(String complexName, String bodyName, String address, String phoneNr, String cellNr) {
        mComplexName = complexName;
        mBodyName = bodyName;
        mAddress = address;
        mPhoneNr = phoneNr;
        mCellNr = cellNr;
    }

    /**
     * A JSONException yields an empty array instead of a partial one.
     */
    public JSONArray toJsonArray() {
        try {
            Resources res = InstallationReport.getResCache();
            return new JSONArray()
                .put(new JSONObject().put(res.getString(R.string.complex_name), mComplexName))
                .put(new JSONObject().put(res.getString(R.string.body_name), mBodyName))
                .put(new JSONObject().put(res.getString(R.string.physical_address), mAddress))
                .put(new JSONObject().put(res.getString(R.string.tel_number), mPhoneNr))
                .put(new JSONObject().put(res.getString(R.string.cell_number), mCellNr));
        } catch (JSONException ex) { return new JSONArray(); }
    }

    /**
     * Only the first key of each object is examined. Unknown labels are skipped, and fields with
     * no matching entry keep their previous values. A JSONException stops the loop, and the fields
     * read before it stay set.
     */
    public void fromJsonArray(JSONArray jsonArray) {
        try {
            Resources res = InstallationReport.getResCache();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                Iterator<String> it = item.keys();
                if (it.hasNext()) {
                    String key = it.next();
                    String value = item.getString(key);
                    if (key.equals(res.getString(R.string.complex_name))) mComplexName = value;
                    else if (key.equals(res.getString(R.string.body_name))) mBodyName = value;
                    else if (key.equals(res.getString(R.string.physical_address))) mAddress = value;
                    else if (key.equals(res.getString(R.string.tel_number))) mPhoneNr = value;
                    else if (key.equals(res.getString(R.string.cell_number))) mCellNr = value;
                }
            }
        } catch (JSONException ex) {}
    }
}
