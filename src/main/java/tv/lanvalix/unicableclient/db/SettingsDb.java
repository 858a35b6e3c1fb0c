/*
 * Wraps a private SharedPreferences file of installation settings, storing scalars directly and
 * collections as JSON strings. Lists are written as JSON arrays built with Gson, and maps of
 * arrays or of objects as JSON objects. The typed getters parse them back with org.json and Gson
 * through getCollection. When a stored value is missing, empty or unparseable, most array getters
 * fall back to a built-in default of 32 slots. Writes use apply, and every accessor reads
 * mSettings, which is set only when the constructor gets a non-null context.
 */
package tv.lanvalix.unicableclient.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.device.configuration.StaticTp;

/**
 * Access to the app settings stored in shared preferences.
 */
public class SettingsDb {

    // shared prefs db filename
    private static final String SETTINGS_TAG = "tv.lanvalix.unicableclient.db.MainSettings";

    // prefs keys:
    public static final String DISEQC_POSITION = "DiseqcPosition";
    /**
     * Holds a JSON object mapping profile keys to JSON objects, written by setObjectMap and read
     * by getLnbConfigsMap.
     */
    public static final String LNB_CONFIGS = "LnbConfigs";
    public static final String DEFAULT_USER_BAND_FREQS = "DefUserBandFreqs";
    public static final String DEFAULT_USER_BAND_FREQS_UC1 = "DefUserBandFreqsUc1";
    public static final String DEFAULT_STATIC_USER_BAND_FREQS = "DefStaticUserBandFreqs";
    public static final String STATIC_BANDWIDTH_FREQS = "StaticBandwidthFreqs";
    public static final String DEFAULT_SKYQ_USER_BAND_FREQS = "DefSkyQUserBandFreqs";
    /**
     * Holds a JSON array of StaticTp objects, read by getStaticUbTpAssignment.
     */
    public static final String STATIC_TP_ASSIGNMENT = "StaticTpAssignment";
    public static final String SELECTED_UBS = "SelectedUbs";
    /**
     * Holds a JSON object whose values are integer arrays, written by set(String, Map) and read by
     * getSelectedTpsMap.
     */
    public static final String SELECTED_TPS = "SelectedTps";
    public static final String PIN_CODE = "PinCode";
    public static final String LAST_SPECTRUM_SPAN = "LastSpectrumSpan";
    public static final String LAST_TP_LIST_POSITION = "LastTpListPosition";
    public static final String LAST_USER_BAND_INDEX = "LastUserBandIndex";
    public static final String LAST_UB_PROT_INDEX = "LastUbProtIndex";
    public static final String LAST_SELECTED_MODE = "LastSelectedMode";
    public static final String SELECTED_LOFS = "SelectedLOFS";
    public static final String SELECTED_LOFP = "SelectedLOFP";
    public static final String SELECTED_VOLTAGE = "SelectedVoltage";
    public static final String LAST_STATIC_VOLTAGE = "LastStaticVoltage";
    public static final String SELECTED_TONE = "SelectedTone";
    public static final String LAST_IQ_NUMBER = "LastIqNumber";
    public static final String SWITCH_TYPE = "SwitchType";
    public static final String SELECTED_POLARIZATION_TYPE = "SelectedPolarizationType";
    public static final String SATELLITE_NAME = "SatName";
    public static final String SATELLITE_NAME_FINDER = "SatNameFinder";
    public static final String SATELLITE_POSITION = "SatPosition";
    public static final String LOCATION_NAME = "LocationName";
    public static final String LOCATION_STREET = "LocationStreet";
    public static final String LOCATION_CITY = "LocationCity";
    public static final String GPS_LATITUDE = "GpsLatitude";
    public static final String GPS_LONGITUDE = "GpsLongitude";


    // default selected ubs array
    public static Integer[] defaultSelectedUbsArray = new Integer[] {0, 1, 2, 3};

    // preferences
    private SharedPreferences mSettings;
    /**
     * Serializes values for the set overloads and deserializes each array element in
     * getCollection.
     */
    private Gson mGson;

    public SettingsDb(Context context) {
        if(context != null) {
            // With a null context mSettings stays null, and any later get or set throws
            // NullPointerException.
            mSettings = context.getSharedPreferences(SETTINGS_TAG, Context.MODE_PRIVATE);
        }
        mGson = new GsonBuilder().create();
    }

    public int getInt(final String key, final int defaultValue) {
        return mSettings.getInt(key, defaultValue);
    }

    public long getLong(final String key, final long defaultValue) {
        return mSettings.getLong(key, defaultValue);
    }

    public String getString(final String key, final String defaultValue) {
        return mSettings.getString(key, defaultValue);
    }

    private <T> Collection<T> getCollection(final String stringArray, final Class<T> classOfT) {
        try {
            // Any failure, whether unparseable text or an element Gson can't convert to T, is
            // printed and yields null, which callers treat like an empty list. Example:
            // "[1210,1420]" with int.class gives [1210, 1420].
            JSONArray jsonArray = new JSONArray(stringArray);
            Collection<T> outList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                String jsonObj = jsonArray.get(i).toString();
                T newObj = mGson.fromJson(jsonObj, classOfT); // single entity from json array
                outList.add(newObj);
            }
            return outList;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same conversion as the String overload, but for an array already parsed, as in
     * getSelectedTpsMap.
     */
    private <T> Collection<T> getCollection(final JSONArray jsonArray, final Class<T> classOfT) {
        try {
            Collection<T> outList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                // Each element is turned back into JSON text so Gson can convert it to T.
                String jsonObj = jsonArray.get(i).toString();
                T newObj = mGson.fromJson(jsonObj, classOfT); // single entity from json array
                outList.add(newObj);
            }
            return outList;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Integer[] getUbsArray() {
        Collection<Integer> intList = getCollection(mSettings.getString(DEFAULT_USER_BAND_FREQS, "[]"), int.class);
        Integer[] intArray;

        // A stored list is returned as-is at its own length, which may differ from the 32-entry
        // default.
        if(intList == null || intList.size() == 0) {
            intArray = new Integer[] {1210, 1420, 1680, 2040, 984, 1020, 1056, 1092, 1128, 1164, 1256,
                                      1292, 1328, 1364, 1458, 1494, 1530, 1566, 1602, 1638, 1716,
                                      1752, 1788, 1824, 1860, 1896, 1932, 1968, 2004, 2076, 2112,
                                      2148};
        }
        else
        {
            intArray = new Integer[intList.size()];
            intList.toArray(intArray);
        }
        return intArray;
    }

    public Integer[] getUbsArrayForCustom(String tag) {
        Collection<Integer> intList = getCollection(mSettings.getString(tag, "[]"), int.class);
        Integer[] intArray;

        if(intList == null || intList.size() == 0) {
            // The default for an unset tag is 32 zeros, which initDbFromCustomTag then fills one
            // slot at a time.
            intArray = new Integer[32];
            for (int i=0; i<32; i++) {
                intArray[i] = 0;
            }
        }
        else
        {
            intArray = new Integer[intList.size()];
            intList.toArray(intArray);
        }
        return intArray;
    }

    public Integer[] getUbsUc1Array() {
        Collection<Integer> intList = getCollection(mSettings.getString(DEFAULT_USER_BAND_FREQS_UC1, "[]"), int.class);
        Integer[] intArray;

        if(intList == null || intList.size() == 0) {
            // The default keeps the same first eight values as the getUbsArray default and pads
            // the other 24 slots with zero.
            intArray = new Integer[] {1210, 1420, 1680, 2040, 984, 1020, 1056, 1092, 0, 0, 0, 0, 0,
                                        0, 0, 0, 0 , 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        }
        else
        {
            intArray = new Integer[intList.size()];
            intList.toArray(intArray);
        }
        return intArray;
    }

    public Integer[] getStaticUbsArray() {
        Collection<Integer> intList = getCollection(mSettings.getString(DEFAULT_STATIC_USER_BAND_FREQS, "[]"), int.class);
        Integer[] intArray;

        if(intList == null || intList.size() == 0) {
            // Same 32 values as the getUbsArray default.
            intArray = new Integer[] {1210, 1420, 1680, 2040, 984, 1020, 1056, 1092, 1128, 1164,
                                      1256, 1292, 1328, 1364, 1458, 1494, 1530, 1566, 1602, 1638,
                                      1716, 1752, 1788, 1824, 1860, 1896, 1932, 1968, 2004, 2076,
                                      2112, 2148};
        }
        else
        {
            intArray = new Integer[intList.size()];
            intList.toArray(intArray);
        }
        return intArray;
    }

    public Integer[] getStaticBwArray() {
        Collection<Integer> intList = getCollection(mSettings.getString(STATIC_BANDWIDTH_FREQS, "[]"), int.class);
        Integer[] intArray;

        if(intList == null || intList.size() == 0) {
            intArray = new Integer[32];
            // Every slot defaults to -1.
            java.util.Arrays.fill(intArray, -1);
        }
        else
        {
            intArray = new Integer[intList.size()];
            intList.toArray(intArray);
        }
        return intArray;
    }

    public Integer[] getSkyQUbsArray() {
        Collection<Integer> intList = getCollection(mSettings.getString(DEFAULT_SKYQ_USER_BAND_FREQS, "[]"), int.class);
        Integer[] intArray;

        if(intList == null || intList.size() == 0) {
            // The default comes from getDefaultSkyQUbsArray, which builds a new array on each
            // call.
            intArray = getDefaultSkyQUbsArray();
        }
        else
        {
            intArray = new Integer[intList.size()];
            intList.toArray(intArray);
        }
        return intArray;
    }

    public static Integer[] getDefaultSkyQUbsArray() {
        // Nonzero values sit only at indices 2, 8, 10 and 13 to 25, and every other slot is 0. A
        // fresh array is built each call, so callers may change it freely.
        Integer[] intArray = new Integer[32];

        intArray[0] =  0;
        intArray[1] =  0;
        intArray[2] =  1680;
        intArray[3] =  0;
        intArray[4] =  0;
        intArray[5] =  0;
        intArray[6] =  0;
        intArray[7] =  0;
        intArray[8] =  1280;
        intArray[9] =  0;
        intArray[10] =  1380;
        intArray[11] =  0;
        intArray[12] =  0;

        intArray[13] =  1480;
        intArray[14] =  980;
        intArray[15] =  1030;
        intArray[16] =  1080;
        intArray[17] =  1130;
        intArray[18] =  1530;
        intArray[19] =  1580;
        intArray[20] =  1630;
        intArray[21] =  1730;
        intArray[22] =  1780;
        intArray[23] =  1830;
        intArray[24] =  1880;
        intArray[25] =  1930;
        intArray[26] =  0;
        intArray[27] =  0;
        intArray[28] =  0;
        intArray[29] =  0;
        intArray[30] =  0;
        intArray[31] =  0;

        return intArray;
    }

    public static Integer[] getDefaultSelectedTpsArray() {
        // Returns a new array each call, unlike getSelectedStaticUbsArray, which hands out the
        // shared static default.
        return new Integer[] {0, 1, 2, 3};
    }

    public Map<String, Integer[]> getSelectedTpsMap() {
        Map<String, Integer[]> tpsMap = new HashMap<>();

        try {
            // A missing key reads as "{}" and gives an empty map.
            JSONObject jsonObject = new JSONObject(mSettings.getString(SELECTED_TPS, "{}"));
            Iterator<String> jsonIterator = jsonObject.keys(); // iterate the object
            while (jsonIterator.hasNext()) {
                String tpKey = jsonIterator.next();
                Collection<Integer> tpArray = getCollection(jsonObject.getJSONArray(tpKey), int.class);
                // Keys whose array is empty or fails to convert are left out of the map.
                if (tpArray != null && tpArray.size() > 0) {
                    Integer[] tpIntArray = new Integer[tpArray.size()];
                    tpArray.toArray(tpIntArray);
                    tpsMap.put(tpKey, tpIntArray);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure, such as a value that isn't an array, discards the entries already read
            // and returns null instead of a map.
            tpsMap = null;
        }
        return tpsMap;
    }

    public StaticTp[] getStaticUbTpAssignment() {

        // The fallback here is "{}", which is not a JSON array. So with nothing stored,
        // getCollection returns null and the result is 32 null slots.
        Collection<StaticTp> staticTpList = getCollection(mSettings.getString(STATIC_TP_ASSIGNMENT, "{}"), StaticTp.class);
        StaticTp[] staticTpArray;

        if(staticTpList == null || staticTpList.isEmpty()) {
            staticTpArray = new StaticTp[32];
        }
        else
        {
            staticTpArray = new StaticTp[staticTpList.size()];
            staticTpList.toArray(staticTpArray);
        }
        return  staticTpArray;
    }

    public Map<String, JSONObject> getLnbConfigsMap() {
        Map<String, JSONObject> lnbMap = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(mSettings.getString(LNB_CONFIGS, "{}"));
            Iterator<String> jsonIterator = jsonObject.keys(); // iterate the object
            while (jsonIterator.hasNext()) {
                String profilesKey = jsonIterator.next();
                // A value that isn't a JSON object throws. The exception is printed and the
                // entries read so far are returned, so this method never returns null.
                lnbMap.put(profilesKey,  jsonObject.getJSONObject(profilesKey));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return lnbMap;
    }

    public Integer[] getSelectedStaticUbsArray() {
        Collection<Integer> intList = getCollection(mSettings.getString(SELECTED_UBS, "[]"), int.class);
        Integer[] intArray;

        if(intList == null || intList.size() == 0) {
            // Returns the shared static array itself, so a caller that changes it also changes
            // this default for later calls.
            intArray = defaultSelectedUbsArray;
        }
        else
        {
            intArray = new Integer[intList.size()];
            intList.toArray(intArray);
        }
        return  intArray;
    }

    public void initDbFromCustomTag(String tag, int index, int value) {
        // Reads the tag's array (32 zeros if unset), updates one slot and writes the whole array
        // back. Example: an unset tag with index 5 and value 1300 stores 32 entries, all zero
        // except slot 5, which holds 1300. An out-of-range index writes nothing.
        Integer[] customTagArray = getUbsArrayForCustom(tag);

        // validate index and set value
        if(index >= 0 && index < customTagArray.length) {
            customTagArray[index] = value;
            set(tag, Arrays.asList(customTagArray));
        }
    }

    public void remove(String keyToRemove) {
        SharedPreferences.Editor preferencesEditor = mSettings.edit();
        if (preferencesEditor != null) {
            // apply updates the in-memory values at once and writes to disk in the background; the
            // set overloads below behave the same way.
            preferencesEditor.remove(keyToRemove).apply();
        }
    }

    public void set(String key, int value) {
        SharedPreferences.Editor preferencesEditor = mSettings.edit();
        if (preferencesEditor != null) {
            preferencesEditor.putInt(key, value).apply();
        }
    }

    public void set(String key, long value) {
        SharedPreferences.Editor preferencesEditor = mSettings.edit();
        if (preferencesEditor != null) {
            preferencesEditor.putLong(key, value).apply();
        }
    }

    public void set(String key, String value) {
        SharedPreferences.Editor preferencesEditor = mSettings.edit();
        if (preferencesEditor != null) {
            preferencesEditor.putString(key, value).apply();
        }
    }

    public void set(String key, double value) {
        SharedPreferences.Editor preferencesEditor = mSettings.edit();
        if (preferencesEditor != null) {
            // Stored as a float, so precision is narrowed and the value must be read back as a
            // float.
            preferencesEditor.putFloat(key, (float)value).apply();
        }
    }

    public void set(String key, Collection<?> collection) {
        try {
            // Gson output is parsed again as a JSONArray. Anything else, such as "null" from a
            // null collection, throws JSONException and nothing is stored.
            JSONArray jsonArray = new JSONArray(mGson.toJson(collection));
            SharedPreferences.Editor preferencesEditor = mSettings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, jsonArray.toString()).apply();
            }
        } catch(JSONException jsonException) {

        }
    }

    public <T> void set(String key, Map<String, T[]> tpMap) {
        Map<String, JSONArray> inMap = new HashMap<>();
        // Each value array becomes a JSONArray. An entry that fails conversion is dropped, and the
        // rest are still saved.
        for(Map.Entry<String, T[]> entry : tpMap.entrySet()) { // iterate and convert to json array
            try {
                JSONArray jsonArray = new JSONArray(mGson.toJson(entry.getValue()));
                inMap.put(entry.getKey(), jsonArray);
            } catch(JSONException jsonException) {

            }
        }
        // Replaces the whole stored object, so keys absent from tpMap are gone from the saved map.
        setArrayMap(key, inMap);
    }

    public void setArrayMap(String key, Map<String, JSONArray> mapOfJsonArrays) {
        // Wraps the map in a JSONObject so it is stored as one JSON string in the format
        // getSelectedTpsMap reads back.
        JSONObject jsonObject = new JSONObject(mapOfJsonArrays);
        SharedPreferences.Editor preferencesEditor = mSettings.edit();
        if (preferencesEditor != null) {
            preferencesEditor.putString(key, jsonObject.toString()).apply();
        }
    }

    public void setObjectMap(String key, Map<String, JSONObject> mapOfJsonObjects) {
        // Same storage as setArrayMap but with object values, the format getLnbConfigsMap reads.
        JSONObject jsonObject = new JSONObject(mapOfJsonObjects);
        SharedPreferences.Editor preferencesEditor = mSettings.edit();
        if (preferencesEditor != null) {
            preferencesEditor.putString(key, jsonObject.toString()).apply();
        }
    }
}
