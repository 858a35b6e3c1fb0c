/*
 * Adds a suburb to the inherited building, street, city and coordinate fields and round-trips them
 * through a JSON array of single-key objects with fixed English keys. toJsonArray writes the
 * entries, and the static parse builds a new instance from them by key, so order is free.
 */
package tv.lanvalix.unicableclient.installation.report.multichoice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.installation.report.LocationData;

public class McMudLocationData extends LocationData {

    private String mSuburb;

    public McMudLocationData() {
        super();
        // Suburb starts empty, so a parsed location with no Suburb entry returns "" rather than
        // null.
        mSuburb = "";
    }

    public McMudLocationData(String buildingName, String streetAddress, String city, String suburb, double latitude, double longitude) {
        super(buildingName, streetAddress, city, latitude, longitude);
        this.mSuburb = suburb;
    }

    public String getSuburb() {
        return mSuburb;
    }

    /**
     * Writes the entries that parse reads back.
     */
    @Override
    public JSONArray toJsonArray() {
        try {
            JSONArray json = new JSONArray();
            json.put(new JSONObject().put("Building Name", mName));
            json.put(new JSONObject().put("Street Address", mStreet));
            json.put(new JSONObject().put("City", mCity));
            // Latitude and longitude are stored together in a single entry
            json.put(new JSONObject().put("GPS coordinates", getCoordinatesString()));
            json.put(new JSONObject().put("Suburb", mSuburb));

            return json;
        } catch (JSONException e) {
            // Do nothing, return empty array
        }

        return new JSONArray();
    }

    public static McMudLocationData parse(JSONArray json) {
        // Built with the default constructor, so any entry missing from the array leaves that
        // field at its default.
        McMudLocationData loc = new McMudLocationData();
        String key;
        JSONObject jObj;
        // A JSONException stops parsing at that element, but the partly filled location is still
        // returned rather than null.
        try {
            for (int i=0; i < json.length(); i++) {
                jObj = json.getJSONObject(i);
                // Only the first key of each object is read; empty objects and unknown keys are
                // skipped.
                if (jObj.keys().hasNext()) {
                    key = json.getJSONObject(i).keys().next();
                    if (key.equals("Building Name")) {
                        loc.mName = jObj.getString(key);
                    } else if (key.equals("Street Address")) {
                        loc.mStreet = jObj.getString(key);
                    } else if (key.equals("City")) {
                        loc.mCity = jObj.getString(key);
                    } else if (key.equals("GPS coordinates")) {
                        loc.parseCoordinatesString(jObj.getString(key));
                    } else if (key.equals("Suburb")) {
                        loc.mSuburb = jObj.getString(key);
                    }
                }
            }
        } catch (JSONException e) {
            // Do nothing
        }
        return loc;
    }
}
