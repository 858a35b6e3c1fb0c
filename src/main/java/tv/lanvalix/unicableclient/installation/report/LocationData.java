/*
 * Stores a site's name, street, city, coordinates and a job id, and converts to and from a report
 * JSON array in which each element is a one-key object. toJsonArray writes four entries and parse
 * reads them back by key. Coordinates travel as a hemisphere-lettered string built by
 * getCoordinatesString and read by parseCoordinatesString. The job id is neither written nor read
 * by either conversion.
 */
package tv.lanvalix.unicableclient.installation.report;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationData {
    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String name) {
        mStreet = name;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) { mCity = city; }

    public String getJobId() {
        return mJobId;
    }

    public void setJobId(String mJobId) {
        this.mJobId = mJobId;
    }

    protected double mLatitude;
    protected double mLongitude;
    protected String mName;
    protected String mStreet;
    protected String mCity;
    private String mJobId;

    /**
     * Defaults to zero coordinates and empty strings, so parse can leave absent fields unset
     * without leaving nulls.
     */
    public LocationData() {
        mLatitude = 0;
        mLongitude = 0;
        mName = "";
        mStreet = "";
        mCity ="";
        mJobId = "";
    }

    public LocationData(String name, String street, String city, double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;

        mName = name;
        mStreet = street;
        mCity = city;

        // The job id is not a constructor argument here. It starts empty and changes only through
        // setJobId.
        mJobId = "";
    }

    /**
     * Coordinates go out as text rather than numbers, so parse must pass them through
     * parseCoordinatesString.
     */
    public JSONArray toJsonArray() {
        JSONArray ja = new JSONArray();

        try {
            JSONObject nameItem = new JSONObject();
            nameItem.put("Location name", mName);
            ja.put(nameItem);

            JSONObject streetItem = new JSONObject();
            streetItem.put("Street/House no.", mStreet);
            ja.put(streetItem);

            JSONObject cityItem = new JSONObject();
            cityItem.put("City", mCity);
            ja.put(cityItem);

            JSONObject coordsItem = new JSONObject();
            coordsItem.put("Coordinates", getCoordinatesString());
            ja.put(coordsItem);
        }
        catch (JSONException e) {
            return new JSONArray();
        }

        return ja;
    }

    public String getCoordinatesString() {
        // Prints absolute values with six decimals and adds a hemisphere letter. Zero counts as S
        // or W, so latitude -33.5 and longitude 0 give "33.500000°S 0.000000°W" in an English
        // locale.
        return String.format(Locale.getDefault(), "%f°%c %f°%c",
                Math.abs(mLatitude), (mLatitude > 0) ? 'N' : 'S',
                Math.abs(mLongitude), (mLongitude > 0) ? 'E' : 'W');
    }

    // Expects the format produced by getCoordinatesString(), whose decimal separator may be a
    // comma; malformed numbers are ignored
    public void parseCoordinatesString(String coordinates) {
        // Input must split on spaces into exactly two tokens that each contain a degree sign.
        // Otherwise both fields stay unchanged.
        String[] coordElements = coordinates.split(" ");
        if (coordElements.length == 2
                && coordElements[0].contains("°")
                && coordElements[1].contains("°"))
        {
            try {
                int latEndIdx = coordElements[0].lastIndexOf('°');
                // For example, "33.500000°S" yields 33.5 from the text before the last degree
                // sign, and the S on the next line makes it -33.5.
                double lat = Double.parseDouble(coordElements[0].substring(0, latEndIdx).replace(',', '.'));
                // Only S or W after the degree sign negates the value. Any other letter keeps it
                // positive.
                if (coordElements[0].charAt(latEndIdx+1) == 'S') lat *= -1;
                // Latitude is stored before longitude is parsed, so a bad longitude keeps the new
                // latitude alongside the old longitude.
                mLatitude = lat;

                int lonEndIdx = coordElements[1].lastIndexOf('°');
                double lon = Double.parseDouble(coordElements[1].substring(0, lonEndIdx).replace(',', '.'));
                if (coordElements[1].charAt(lonEndIdx+1) == 'W') lon *= -1;
                mLongitude = lon;
            } catch (NumberFormatException e) {
                return;
            }
        }
    }

    /**
     * Fills a fresh instance from each element's first key and skips unknown keys. A JSONException
     * ends the loop, and fields read before it are kept.
     */
    public static LocationData parse(JSONArray ja) {
        LocationData ret = new LocationData();

        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject parentJo = ja.getJSONObject(i);
                // Objects with no keys are skipped, because only the first key is used to pick the
                // field.
                if (parentJo.keys().hasNext()) {
                    String key = ja.getJSONObject(i).keys().next();
                    if (key.equals("Location name"))
                        ret.mName = parentJo.getString(key);
                    else if (key.equals("Street/House no."))
                        ret.mStreet = parentJo.getString(key);
                    else if (key.equals("City"))
                        ret.mCity = parentJo.getString(key);
                    else if (key.equals("Coordinates"))
                        ret.parseCoordinatesString(parentJo.getString(key));
                }
            }
        } catch (JSONException e) {
        }

        return ret;
    }
}
