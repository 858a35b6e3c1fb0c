/*
 * Holds seven subscriber strings and converts them to and from a JSON array of single-key objects
 * keyed by localized string resources. toJsonArray writes them in a fixed order, and fromJsonArray
 * matches each object's first key against the same resources, so it accepts any order. Both read
 * the Resources cached by InstallationReport, which must be set up before either call.
 */
package tv.lanvalix.unicableclient.installation.report.multichoice;

import android.content.res.Resources;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;

public class McSubscriberDetails {

    private String mName;
    private String mAddress;
    private String mBillingAddress;
    private String mSmartCardNr;
    private String mContactNo;
    private String mCustomerEmail;
    private String mPackageActivated;

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getBillingAddress() {
        return mBillingAddress;
    }

    public String getSmartCardNr() {
        return mSmartCardNr;
    }

    public String getContactNo() {
        return mContactNo;
    }

    public String getCustomerEmail() {
        return mCustomerEmail;
    }

    public String getPackageActivated() {
        return mPackageActivated;
    }

    public McSubscriberDetails() {
        // Fields start empty rather than null, so a default subscriber writes every key with an
        // empty value.
        mName = "";
        mAddress = "";
        mBillingAddress = "";
        mSmartCardNr = "";
        mContactNo = "";
        mCustomerEmail = "";
        mPackageActivated = "";
    }

    public McSubscriberDetails(String name, String address, String billingAddress, String smartCardNr, String contactNo, String customerEmail, String packageActivated) {
        // Values are stored as given; org.json drops a key whose value is null, so a null email
        // leaves {} in sixth place, which fromJsonArray then skips.
        this.mName = name;
        this.mAddress = address;
        this.mBillingAddress = billingAddress;
        this.mSmartCardNr = smartCardNr;
        this.mContactNo = contactNo;
        this.mCustomerEmail = customerEmail;
        this.mPackageActivated = packageActivated;
    }

    public JSONArray toJsonArray() {
        Resources res = InstallationReport.getResCache();

        try {
            JSONArray json = new JSONArray();
            // Order is name, address, billing address, smart card, contact number, email, package;
            // the keys change with the resource text in effect.
            json.put(new JSONObject().put(res.getString(R.string.Name), mName));
            json.put(new JSONObject().put(res.getString(R.string.address), mAddress));
            json.put(new JSONObject().put(res.getString(R.string.postal_billing_address), mBillingAddress));
            json.put(new JSONObject().put(res.getString(R.string.smart_card_nr), mSmartCardNr));
            json.put(new JSONObject().put(res.getString(R.string.contact_no), mContactNo));
            json.put(new JSONObject().put(res.getString(R.string.customer_email), mCustomerEmail));
            json.put(new JSONObject().put(res.getString(R.string.package_activated), mPackageActivated));

            return json;
        } catch (JSONException e) {
            // Do nothing, return empty array
        }
        
        // Returned only when a put throws.
        return new JSONArray();
    }

    public void fromJsonArray(JSONArray json) {
        // A JSONException, such as a non-object element, aborts the rest of the loop, leaving
        // fields read so far updated.
        try {
            Resources res = InstallationReport.getResCache();
            JSONObject jObj;
            String key;
            String value;

            // Each object gives only its first key; unknown keys and empty objects are ignored,
            // and fields not found keep their earlier values.
            for (int i=0; i < json.length(); i++) {
                jObj = json.getJSONObject(i);
                Iterator<String> keys = jObj.keys();
                if (keys.hasNext()) {
                    key = keys.next();
                    // getString turns a non-string JSON value, such as a number, into its text.
                    value = jObj.getString(key);
                    if (key.equals(res.getString(R.string.Name))) {
                        mName = value;
                    } else if (key.equals(res.getString(R.string.address))) {
                        mAddress = value;
                    } else if (key.equals(res.getString(R.string.postal_billing_address))) {
                        mBillingAddress = value;
                    } else if (key.equals(res.getString(R.string.smart_card_nr))) {
                        mSmartCardNr = value;
                    } else if (key.equals(res.getString(R.string.contact_no))) {
                        mContactNo = value;
                    } else if (key.equals(res.getString(R.string.customer_email))) {
                        mCustomerEmail = value;
                    } else if (key.equals(res.getString(R.string.package_activated))) {
                        mPackageActivated = value;
                    }
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
    }
}
