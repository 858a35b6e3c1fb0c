/*
 * Keeps an installer as one full name plus mobile number and email, and builds its JSON from the
 * parent's array with the first entry swapped for a single "Name" entry.
 */
package tv.lanvalix.unicableclient.installation.report.multichoice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.installation.report.InstallerData;

public class McInstallerData extends InstallerData {

    private String mName;
    private String mMobileNr;
    private String mEmail;

    /**
     * Always empty, because the name is kept whole in mName rather than split.
     */
    @Override
    public String getFirstName() {
        return "";
    }

    @Override
    public String getLastName() {
        return "";
    }

    public String getName() { return mName; }

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getMobileNr() {
        return mMobileNr;
    }

    public McInstallerData(String name, String mobileNr, String email) {
        // The full name goes to the parent first with an empty second string, and is also kept
        // here for getName and toJsonArray.
        super(name, "", mobileNr, email);
        this.mName = name;
        this.mMobileNr = mobileNr;
        this.mEmail = email;
    }

    @Override
    public JSONArray toJsonArray() {
        try {
            JSONArray json = super.toJsonArray();

            // Replace the first entry with the full name
            json.put(0, new JSONObject().put("Name", mName));

            return json;
        } catch (JSONException e) {
            // Do nothing, return empty array
        }

        return new JSONArray();
    }
}
