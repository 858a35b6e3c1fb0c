/*
 * Holds a technician's two free-text answers, an installation type and three connectivity answers
 * that form a chain, and converts them to and from a JSON array of single-key objects. toJsonArray
 * writes the texts as plain strings and passes each enum through
 * MultichoiceReport.formatCustomObject, with key and value first turned into JSON by Gson.
 * fromJsonArray matches keys against the same string resources and undoes the wrapping with
 * extractCustomObject. Later answers in the chain are written only when earlier ones allow, and an
 * answer not written keeps its current value on reading.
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

public class McTechnicianComments {

    private String mCompliesToStandards;
    private String mGeneralComments;

    private MultichoiceReport.InstallationType mInstallationType;
    private MultichoiceReport.ConnectivityOn mInternetConnectivity;
    private MultichoiceReport.ConnectivityOn mDecoderConnectivity;
    private MultichoiceReport.ConnectivityType mConnectivity;

    public String getCompliesToStandards() {
        return mCompliesToStandards;
    }

    public String getGeneralComments() {
        return mGeneralComments;
    }

    public MultichoiceReport.InstallationType getInstallationType() {
        return mInstallationType;
    }

    public MultichoiceReport.ConnectivityOn getInternetConnectivity() {
        return mInternetConnectivity;
    }

    public MultichoiceReport.ConnectivityOn getDecoderConnectivity() {
        return mDecoderConnectivity;
    }

    public MultichoiceReport.ConnectivityType getConnectivity() {
        return mConnectivity;
    }

    public McTechnicianComments() {
        mCompliesToStandards = "";
        mGeneralComments = "";
        // The installation type has no UNDEFINED default and stays null until set or read back;
        // Gson writes a null as the JSON text null.
        mInstallationType = null;
        // The connectivity answers start as UNDEFINED, which toJsonArray treats as unanswered.
        mInternetConnectivity = MultichoiceReport.ConnectivityOn.UNDEFINED;
        mDecoderConnectivity = MultichoiceReport.ConnectivityOn.UNDEFINED;
        mConnectivity = MultichoiceReport.ConnectivityType.UNDEFINED;
    }

    public McTechnicianComments(
        String compliesToStandards,
        String generalComments,
        MultichoiceReport.InstallationType installationType,
        MultichoiceReport.ConnectivityOn internetConnectivity,
        MultichoiceReport.ConnectivityOn decoderConnectivity,
        MultichoiceReport.ConnectivityType connectivity) {
        this.mCompliesToStandards = compliesToStandards;
        this.mGeneralComments = generalComments;
        this.mInstallationType = installationType;
        this.mInternetConnectivity = internetConnectivity;
        this.mDecoderConnectivity = decoderConnectivity;
        this.mConnectivity = connectivity;
    }

    public JSONArray toJsonArray() {

        try {
            // Resources and Gson come from InstallationReport and must be ready before this runs.
            Resources res = InstallationReport.getResCache();
            Gson gson = InstallationReport.getGson();

            JSONArray json = new JSONArray();
            json.put(new JSONObject().put(res.getString(R.string.inst_complying_with_multichoice), mCompliesToStandards));
            json.put(new JSONObject().put(res.getString(R.string.general_comments), mGeneralComments));

            // The installation type is written on every call, even when null; gson.toJson on the
            // resource text gives a quoted JSON string, so the key argument carries its quotes and
            // escapes.
            json.put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.inst_type)), gson.toJson(mInstallationType)));
            // Each follow-up connectivity answer is only listed when the previous one is defined and answered YES
            if (!mInternetConnectivity.equals(MultichoiceReport.ConnectivityOn.UNDEFINED)) {
                json.put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.internet_connectivity)), gson.toJson(mInternetConnectivity)));
                if (mInternetConnectivity.equals(MultichoiceReport.ConnectivityOn.YES) && !mDecoderConnectivity.equals(MultichoiceReport.ConnectivityOn.UNDEFINED)) {
                    json.put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.decoder_connectivity)), gson.toJson(mDecoderConnectivity)));
                    if (mDecoderConnectivity.equals(MultichoiceReport.ConnectivityOn.YES) && !mConnectivity.equals(MultichoiceReport.ConnectivityType.UNDEFINED)) {
                        json.put(MultichoiceReport.formatCustomObject(gson.toJson(res.getString(R.string.connectivity)), gson.toJson(mConnectivity)));
                    }
                }
            }

            return json;
        } catch (JSONException e) {
            // Do nothing, return empty array
        }

        return new JSONArray();
    }

    public void fromJsonArray(JSONArray json) {
        // A JSONException ends reading at the failing element and is swallowed; fields already
        // read stay set.
        try {
            Resources res = InstallationReport.getResCache();
            Gson gson = InstallationReport.getGson();
            JSONObject jObj;
            String key;
            String value;

            // Matching is by first key only, so order is free; an answer the chain left out keeps
            // its current value, UNDEFINED on a new object.
            for (int i=0; i < json.length(); i++) {
                jObj = json.getJSONObject(i);
                Iterator<String> keys = jObj.keys();
                if (keys.hasNext()) {
                    key = keys.next();
                    value = jObj.getString(key);
                    if (key.equals(res.getString(R.string.inst_complying_with_multichoice))) {
                        mCompliesToStandards = value;
                    } else if (key.equals(res.getString(R.string.general_comments))) {
                        mGeneralComments = value;
                    } else if (key.equals(res.getString(R.string.inst_type))) {
                        mInstallationType = gson.fromJson(MultichoiceReport.extractCustomObject(value), MultichoiceReport.InstallationType.class);
                    } else if (key.equals(res.getString(R.string.internet_connectivity))) {
                        mInternetConnectivity = gson.fromJson(MultichoiceReport.extractCustomObject(value), MultichoiceReport.ConnectivityOn.class);
                    } else if (key.equals(res.getString(R.string.decoder_connectivity))) {
                        mDecoderConnectivity = gson.fromJson(MultichoiceReport.extractCustomObject(value), MultichoiceReport.ConnectivityOn.class);
                    } else if (key.equals(res.getString(R.string.connectivity))) {
                        mConnectivity = gson.fromJson(MultichoiceReport.extractCustomObject(value), MultichoiceReport.ConnectivityType.class);
                    }
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    public JSONArray getXmlTags() {
        final JSONArray keys = new JSONArray();

        // Only the two free-text answers get tag names, in the order of the first two entries of
        // toJsonArray.
        keys.put("is_complying_with_standards");
        keys.put("general_comments");

        return keys;
    }
}
