/*
 * Holds an installer's name, e-mail and mobile number, fixed at construction, and renders them for
 * a report as a JSON array of single-key objects.
 */
package tv.lanvalix.unicableclient.installation.report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallerData {
    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getMobileNr() {
        return mMobileNr;
    }

    private String mFirstName;
    private String mLastName;
    private String mMobileNr;
    private String mEmail;

    public InstallerData(String firstName, String lastName, String mobile, String email) {
        mFirstName = firstName;
        mLastName = lastName;
        mMobileNr = mobile;
        mEmail = email;
    }

    /**
     * Each field becomes its own one-key object, in the order Name, E-mail, Mobile. Name joins
     * first and last name with one space, so a null part prints as "null".
     */
    public JSONArray toJsonArray() {
        JSONArray ja = new JSONArray();

        try {
            JSONObject nameItem = new JSONObject();
            nameItem.put("Name", mFirstName + " " + mLastName);
            ja.put(nameItem);

            JSONObject emailItem = new JSONObject();
            emailItem.put("E-mail", mEmail);
            ja.put(emailItem);

            JSONObject mobileItem = new JSONObject();
            mobileItem.put("Mobile", mMobileNr);
            ja.put(mobileItem);
        }
        catch (JSONException e) {
            return new JSONArray();
        }

        return ja;
    }

    public void fromJsonArray(JSONArray ja) {

    }

}
