/*
 * Holds the dish, coaxial cable and decoder quality ratings and converts them to and from a JSON
 * array of single-key objects. toJsonArray keys each rating by a string resource and passes its
 * Gson form through MultichoiceReport.formatValueObject. fromJsonArray matches keys against the
 * same resources and undoes the wrapping with extractValueObject. Both use the Resources and Gson
 * shared by InstallationReport, so these must be ready before either call.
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

public class McInstallationQuality {

    /**
     * Each rating is UNDEFINED after the no-argument constructor; the three-argument constructor
     * stores whatever it is given, null included.
     */
    private MultichoiceReport.QualityLevel mDishQuality;
    private MultichoiceReport.QualityLevel mCoaxialCableQuality;
    private MultichoiceReport.QualityLevel mDecoderQuality;

    public MultichoiceReport.QualityLevel getDishQuality() {
        return mDishQuality;
    }

    public MultichoiceReport.QualityLevel getCoaxialCableQuality() {
        return mCoaxialCableQuality;
    }

    public MultichoiceReport.QualityLevel getDecoderQuality() {
        return mDecoderQuality;
    }

    public McInstallationQuality() {
        mDishQuality = MultichoiceReport.QualityLevel.UNDEFINED;
        mCoaxialCableQuality = MultichoiceReport.QualityLevel.UNDEFINED;
        mDecoderQuality = MultichoiceReport.QualityLevel.UNDEFINED;
    }

    public McInstallationQuality(MultichoiceReport.QualityLevel dishQuality, MultichoiceReport.QualityLevel coaxialCableQuality, MultichoiceReport.QualityLevel decoderQuality) {
        this.mDishQuality = dishQuality;
        this.mCoaxialCableQuality = coaxialCableQuality;
        this.mDecoderQuality = decoderQuality;
    }

    public JSONArray toJsonArray() {
        // Keys are resource text, so an array only reads back when the same resource strings are
        // in effect as when it was written.
        Resources res = InstallationReport.getResCache();
        Gson gson = InstallationReport.getGson();
        
        try {
            JSONArray json = new JSONArray();
            // Entries go in the fixed order dish, coaxial cable, decoder, each value wrapped with
            // the same argument 1.
            json.put(new JSONObject().put(res.getString(R.string.quality_dish_inst), MultichoiceReport.formatValueObject(gson.toJson(mDishQuality), 1)));
            json.put(new JSONObject().put(res.getString(R.string.quality_coaxial_inst), MultichoiceReport.formatValueObject(gson.toJson(mCoaxialCableQuality), 1)));
            json.put(new JSONObject().put(res.getString(R.string.quality_decoder_inst), MultichoiceReport.formatValueObject(gson.toJson(mDecoderQuality), 1)));

            return json;
        } catch (JSONException e) {
            // Do nothing, return empty array
        }
        
        // Reached only when a put throws, so callers get an empty array rather than a partly
        // filled one.
        return new JSONArray();
    }

    public void fromJsonArray(JSONArray json) {
        // A JSONException, such as an element that is not an object, ends the loop there; ratings
        // read before it stay updated and later ones keep their old values.
        try {
            Resources res = InstallationReport.getResCache();
            Gson gson = InstallationReport.getGson();
            JSONObject jObj;
            String key;
            String value;
            
            // Matching is by key, so entry order is free; only each object's first key is read,
            // empty objects and unknown keys are skipped, and an absent rating keeps its current
            // value.
            for (int i=0; i < json.length(); i++) {
                jObj = json.getJSONObject(i);
                Iterator<String> keys = jObj.keys();
                if (keys.hasNext()) {
                    key = keys.next();
                    value = jObj.getString(key);
                    if (key.equals(res.getString(R.string.quality_dish_inst))) {
                        mDishQuality = gson.fromJson(MultichoiceReport.extractValueObject(value), MultichoiceReport.QualityLevel.class);
                    } else if (key.equals(res.getString(R.string.quality_coaxial_inst))) {
                        mCoaxialCableQuality = gson.fromJson(MultichoiceReport.extractValueObject(value), MultichoiceReport.QualityLevel.class);
                    } else if (key.equals(res.getString(R.string.quality_decoder_inst))) {
                        mDecoderQuality = gson.fromJson(MultichoiceReport.extractValueObject(value), MultichoiceReport.QualityLevel.class);
                    }
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    public JSONArray getXmlTags() {
        final JSONArray keys = new JSONArray();

        // Tag names follow the same dish, coaxial, decoder order as the entries toJsonArray
        // writes.
        keys.put("quality_dish");
        keys.put("quality_coaxial_cable");
        keys.put("quality_decoder");

        return keys;
    }
}
