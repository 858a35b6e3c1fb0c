/*
 * Keeps one shared, ordered list of satellites with their transponders, and the edited and cloned
 * transponder lists that the user changes on top of it. init rebuilds the list in a fixed order:
 * the main satdb.xml (a downloaded copy for the given version, otherwise the bundled asset), then
 * the bundled operator database, then cloned satellites read from a private JSON file. It then
 * sorts everything by orbital position and finally attaches edited transponder lists read from a
 * second JSON file. Edits and clones are held in two maps keyed by satellite name, and the whole
 * map is rewritten with Gson after each commit. Static helpers also convert between
 * TransponderItem and TpParameters and read or write a separate custom transponder file.
 */
package tv.lanvalix.unicableclient.installation;

import android.content.Context;
import android.os.Environment;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.helper.JsonHelper;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettingsJsonSerialization;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderItem;

public class SatelliteTransponderConfig {
    private final static String TAG = "SatelliteTransponderConfig";
    /**
     * Private app file used only by readTpFile and writeTpFile; it is separate from the edited and
     * cloned satellite files.
     */
    private final static String TP_FILENAME = "custom_transponder_list";

    // key is satellite name and value is list of transponders with all fields for the transponder
    // populated
    private Map<String, ArrayList<TpParameters>> mEditedSatTpMap = new HashMap<>();
    /**
     * Key is the cloned satellite's name and value is its transponder list; it mirrors
     * CLONED_SAT_FILENAME and is replaced wholesale when that file is read.
     */
    private Map<String, ArrayList<TpParameters>> mClonedSatTpMap = new HashMap<>();
    /**
     * Static, and getSatList hands out this list itself rather than a copy, so callers see every
     * add, remove and sort made here. After sortSatellites a satellite's list index no longer
     * matches its id.
     */
    private static final ArrayList<SatParameters> mSatList = new ArrayList<>();

    /**
     * Set only by updateEmbeddedVersionFromRes; if that has not run before init, mCurrentDbVersion
     * takes this field's initial value when the bundled database is used.
     */
    private String mEmbeddedSatVersion = "";
    private String mCurrentDbVersion = "";
    /**
     * Assigned only when init is given a non-empty version; getMainSatDbXmlPath copies the bundled
     * database to this path.
     */
    private String mCurrentDbPath = "";

    private final static String EDITED_SAT_FILENAME = "edited_satellites_list";
    private final static String CLONED_SAT_FILENAME = "cloned_satellites_list";
    /**
     * Guards readClonedSatList so that seeding a missing file triggers at most one nested re-read.
     */
    private boolean mSeedingClonedSatList = false;

    /**
     * Returns the live static list, so changes made by callers affect every later lookup.
     */
    public static ArrayList<SatParameters> getSatList() {
        return mSatList;
    }

    public String getEmbeddedSatVersion() {
        return mEmbeddedSatVersion;
    }

    public String getCurrentDbVersion() {
        return mCurrentDbVersion;
    }

    /**
     * Created eagerly when the class loads; all instance state (the two maps and the version
     * fields) lives in this one object.
     */
    private static final SatelliteTransponderConfig ourInstance = new SatelliteTransponderConfig();

    public static SatelliteTransponderConfig getInstance() {
        return ourInstance;
    }

    private SatelliteTransponderConfig() {
    }

    /**
     * A null context returns without clearing, so the previous list stays. Each parser assigns ids
     * from the current list size, so ids run contiguously 0..n-1 in load order before the sort.
     */
    public void init(final Context context, final String version) {
        if (context == null) {
            return;
        }
        // Clearing first keeps a repeated init from duplicating satellites and restarts ids at 0.
        mSatList.clear();

        parseSatelliteTransponder(context, version);
        parseOperatorSatelliteTransponder(context);
        // Clones are read before sorting so they are placed by orbital position among the database
        // satellites.
        readClonedSatList(context);
        sortSatellites();
        // Runs last because it attaches edits to satellites by name, so every satellite, clones
        // included, must already be in the list.
        readEditedSatList(context);
    }

    /**
     * Non-cloned satellites only; clones are changed through the overload below. Equal lists are
     * also compared name by name, so a rename alone still counts as an edit. For example, an
     * original [tp "X"] and an edited [same tp named "Y"] that equals() accepts still fails the
     * name check, so the edit is stored.
     */
    public void commitEditedTpListForSat(Context context, SatParameters satParams, ArrayList<TpParameters> list) {
        if (satParams == null) {
            return;
        }

        if (satParams.isCloned()) {
            return;
        }

        // A null list is treated as "no edit" and clears any stored edit.
        boolean listEqual = list == null ? true : list.equals(satParams.getTpList());
        if (list != null && listEqual) { // lists are same, check if names in list are different
            Iterator editedListIt = list.iterator();
            Iterator originalListIt = satParams.getTpList().iterator();
            while (originalListIt.hasNext() && editedListIt.hasNext()) {
                TpParameters originTp = (TpParameters) originalListIt.next();
                TpParameters editedTp = (TpParameters) editedListIt.next();
                // If the original name is null, this counts as equal whatever the edited name is.
                listEqual = originTp.getName() == null || originTp.getName().equals(editedTp.getName());
                if (!listEqual) {
                    break;
                }
            }
        }

        // When the edit matches the original, the map entry and the satellite's edit state are
        // both dropped, so a later read does not reapply it.
        if (list == null || listEqual) { // no edits or edits back to original?
            mEditedSatTpMap.remove(satParams.getName());
            satParams.setEditedTpList(null);
            satParams.setEdited(false);
        } else {
            mEditedSatTpMap.put(satParams.getName(), list);
            satParams.setEditedTpList(list);
            satParams.setEdited(true);
        }

        // With a null context only memory is updated; nothing is written to the file.
        if (context != null) {
            writeEditedSatList(context);
        }
    }

    /* update name, orbital position and tp list of a cloned satellite and write the cloned list to json file */
    public void commitEditedTpListForSat(final Context context, SatParameters satParams, float orbitPosition, String satName, ArrayList<TpParameters> list) {
        // Returns early only when the transponder list is null or unchanged and the name is also
        // unchanged.
        if (satParams == null) {
            return;
        }

        if (satParams.isCloned()) {
            if (list == null || list.equals(satParams.getTpList())) {
                // no updates to tp list, don't bother saving
                if (satParams.getClonedName().equals(satName)) {
                    return;
                }
            }
            boolean resorted = false;
            if (!satParams.getClonedName().equals(satName)) { // name update?
                // The old key is removed before the rename so the map does not keep the satellite
                // under both names.
                mClonedSatTpMap.remove(satParams.getClonedName());
                satParams.setClonedName(satName);
                if (satParams.getPosition() != orbitPosition) { // orbital position changed for sat, resort
                    satParams.setPosition(orbitPosition);
                    resorted = true;
                }
            }

            mClonedSatTpMap.put(satParams.getClonedName(), list);

            // The satellite's own list is refilled in place, so anyone holding the reference from
            // getTpList sees the new transponders.
            if (list != null && !list.equals(satParams.getTpList())) {
                satParams.getTpList().clear();
                for (TpParameters newTp : list) {
                    satParams.getTpList().add(newTp);
                }
            }

            writeClonedSatList(context);
            // Sorts again only when the orbital position changed, because only that affects the
            // order.
            if (resorted) {
                sortSatellites();
            }
        }
    }

    /**
     * Returns null if the source is null, or if getNameForClonedSat finds no free name within its
     * limit. Otherwise the clone gets a new id and is added to the list and the map, the list is
     * re-sorted, and the cloned file is written when a context is given.
     */
    public SatParameters cloneSat(Context context, final SatParameters sourceSatParams) {
        if (sourceSatParams == null) {
            return null;
        }
        int index = sourceSatParams.getId();
        String id = this.getNameForClonedSat(sourceSatParams);
        SatParameters addedSat = null;
        if (!id.isEmpty()) {
            // The new clone's id is one past the highest id in use, so it stays unique after
            // satellites have been removed.
            index = 0;
            for (SatParameters sat : SatelliteTransponderConfig.mSatList) {
                // Example: existing ids 0, 1 and 5 give index 6.
                index = Math.max(index, sat.getId() + 1);
            }
            addedSat = sourceSatParams.getClone(index, id);
            SatelliteTransponderConfig.mSatList.add(addedSat);
            mClonedSatTpMap.put(addedSat.getName(), addedSat.getTpList());
            // The new clone shares the source's orbital position, so sorting places it next to
            // that satellite.
            sortSatellites();
            InstallationSettings.getInstance().saveSettings();
            if (context != null) {
                writeClonedSatList(context);
            }
        }
        return addedSat;
    }

    /**
     * Non-cloned satellites are ignored. A clone is removed from the map by name and from the list
     * by object, and the file is rewritten only when a context is given.
     */
    public void uncloneSat(Context context, SatParameters satParams) {
        if (satParams == null) {
            return;
        }

        if (satParams.isCloned()) {
            mClonedSatTpMap.remove(satParams.getName());
            int index = satParams.getId();
            SatelliteTransponderConfig.mSatList.remove(satParams);
            if (context != null) {
                writeClonedSatList(context);
            }
        }
    }

    /**
     * Ascending by orbital position, with western (negative) positions first. Collections.sort is
     * stable, so satellites at the same position keep their load order.
     */
    private void sortSatellites() {
        // sort sats by orbital position
        Collections.sort(SatelliteTransponderConfig.mSatList, (sat1, sat2) -> {
            if (sat1.getPosition() > sat2.getPosition()) {
                return 1;
            }
            if (sat1.getPosition() < sat2.getPosition()) {
                return -1;
            }
            return 0;
        });
    }

    /**
     * Searches by id rather than indexing, because sorting has separated ids from list positions;
     * returns null when no satellite has that id.
     */
    public SatParameters getSatForIndex(final int index) {
        return CollectionUtils.find(mSatList, new Predicate<SatParameters>() {
            public boolean evaluate(SatParameters params) {
                return params.getId() == index;
            }
        });
    }

    /**
     * Returns the first match in sorted order. The && binds tighter than ||, so a clone matches on
     * its cloned name and any satellite matches on its plain name.
     */
    public SatParameters getSatForName(final String satName) {
        return CollectionUtils.find(mSatList, new Predicate<SatParameters>() {
            public boolean evaluate(SatParameters params) {
                return params.isCloned() && params.getClonedName().equals(satName) || params.getName().equals(satName);
            }
        });
    }

    /**
     * Copies the bundled satdb.xml to mCurrentDbPath only when nothing exists there yet, creating
     * parent folders first. I/O errors are printed, and the path is returned either way.
     */
    public String getMainSatDbXmlPath(Context context) {
        try {
            File file = new File(mCurrentDbPath);
            if (!file.exists()) {
                File dest = file.getParentFile();
                byte[] buf = new byte[65536];
                if (dest != null) {
                    dest.mkdirs();
                }
                try (InputStream fileStream = context.getResources().getAssets().open("satdb.xml");
                     OutputStream outputStream = new FileOutputStream(mCurrentDbPath)) {
                    int numRead;

                    // read gives -1 at end of stream; with a non-zero length, every other call
                    // returns at least one byte.
                    while ( (numRead = fileStream.read(buf, 0, buf.length)) >= 0) {
                        outputStream.write(buf, 0, numRead);
                    }
                    outputStream.flush();
                } catch (IOException copyError) {
                    // A partial copy is deleted so the next call copies again instead of treating
                    // a truncated file as present.
                    file.delete();
                    throw copyError;
                }
            }
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return mCurrentDbPath;
    }

    // parse the downloaded satellites and transponder xml file for the version, or the built-in one if it is not installed
    private void parseSatelliteTransponder(Context context, String version) {
        // Uses <downloads>/<version>/satdb.xml when that file exists, otherwise the bundled asset,
        // and records which version was actually loaded. version must not be null, because isEmpty
        // is called on it.
        XmlPullParser xmlParser;
        XmlPullParserFactory factory;
        // Ids continue from the current list size, which is 0 after init has cleared the list.
        int position = SatelliteTransponderConfig.mSatList.size();
        List<TpParameters> tpList = new ArrayList<>();
        InputStream is = null;
        int eventType;

        try {
            File satDbDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (!version.isEmpty()) {
                File file = new File(satDbDir + File.separator + version, "satdb.xml");
                mCurrentDbPath = file.getAbsolutePath();
                if (file.exists()) {
                    is = new FileInputStream(file);
                    mCurrentDbVersion = version;
                } else {
                    is = context.getResources().getAssets().open("satdb.xml");
                    mCurrentDbVersion = mEmbeddedSatVersion;
                }
            } else {
                is = context.getResources().getAssets().open("satdb.xml");
                mCurrentDbVersion = mEmbeddedSatVersion;
            }

            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xmlParser = factory.newPullParser();
            xmlParser.setInput(is, "UTF-8");
            // Attribute values are stored as start tags arrive; a transponder is only built at its
            // CHANNEL end tag, and a satellite at its CHANNEL-SET end tag.
            eventType = xmlParser.next();

            String chanSetName = "";
            String chanSetPosition = "";
            String chanName = "";
            String downlinkFreq = "";
            String symbolRate = "";
            String pol = "";
            boolean isDvbS2 = false;
            int i;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                        break;
                    }
                    case XmlPullParser.START_TAG: {
                        if (xmlParser.getName().equals("CHANNEL-SET")) {
                            // tpList is shared across sets, so it must be cleared at each set
                            // start; addAll below copies it into the satellite.
                            tpList.clear();
                            chanSetName = "";
                            chanSetPosition = "";
                            for (i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if (xmlParser.getAttributeName(i).equals("position")) {
                                    chanSetPosition = xmlParser.getAttributeValue(i);
                                } else if (xmlParser.getAttributeName(i).equals("name")) {
                                    chanSetName = xmlParser.getAttributeValue(i);
                                }
                            }
                        } else if (xmlParser.getName().equals("CHANNEL")) {
                            for (i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if (xmlParser.getAttributeName(i).equals("downlink")) {
                                    downlinkFreq = xmlParser.getAttributeValue(i);
                                } else if (xmlParser.getAttributeName(i).equals("name")) {
                                    chanName = xmlParser.getAttributeValue(i);
                                }
                            }
                        } else if (xmlParser.getName().equals("DVB-S2")) {
                            // The DVB-S2 or DVB-S tag sets the system used by the next CHANNEL end
                            // tag.
                            isDvbS2 = true;
                        } else if (xmlParser.getName().equals("DVB-S")) {
                            isDvbS2 = false;
                        } else if (xmlParser.getName().equals("SAT")) {
                            for (i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if (xmlParser.getAttributeName(i).equals("polarization")) {
                                    pol = xmlParser.getAttributeValue(i);
                                }
                            }
                        } else if (xmlParser.getName().equals("SYMBOLRATE")) {
                            for (i = 0; i < xmlParser.getAttributeCount(); i++) {
                                if (xmlParser.getAttributeName(i).equals("value")) {
                                    symbolRate = xmlParser.getAttributeValue(i);
                                }
                            }
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        if (xmlParser.getName().equals("CHANNEL-SET")) {
                            // end of sat here, form the object if not empty
                            if (!chanSetName.isEmpty()) {
                                // The display name is the position text, a space, and the set
                                // name; its orbital position comes from the position text through
                                // extractSatPosition.
                                SatParameters sat = new SatParameters(position,
                                        extractSatPosition(chanSetPosition), chanSetPosition + " " + chanSetName);
                                sat.getTpList().addAll(tpList);
                                // add sat for id
                                SatelliteTransponderConfig.mSatList.add(position, sat);
                                position++;
                            }
                        } else if (xmlParser.getName().equals("CHANNEL")) {
                            // This break only leaves the switch, so the channel is skipped and
                            // parsing goes on.
                            if (downlinkFreq.isEmpty() || symbolRate.isEmpty() || pol.isEmpty()) {
                                break;
                            }

                            TpParameters tpParams = null;
                            try {
                                // The downlink is parsed as a float and truncated, so "11778.5"
                                // becomes 11778. Any polarization other than "HORIZONTAL" becomes
                                // vertical.
                                tpParams = new TpParameters((int) Float.parseFloat(downlinkFreq), Integer.parseInt(symbolRate), pol.equals("HORIZONTAL")
                                        ? StaticTp.Transponder.Polarization.HORIZONTAL : StaticTp.Transponder.Polarization.VERTICAL,
                                        isDvbS2 ? TpParameters.DvbSystem.DVB_S2 : TpParameters.DvbSystem.DVB_S, chanName);
                                tpList.add(tpParams);
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }
                        break;
                    }
                }
                eventType = xmlParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // parse out any operator sat tp db file
    private void parseOperatorSatelliteTransponder(Context context) {
        // The XML asset is converted to JSON with org.json's XML.toJSONObject. A repeated element
        // becomes an array and a single one becomes an object, which is why both customtplist and
        // tp are checked in both forms.
        List<TpParameters> tpList = new ArrayList<>();
        int position = SatelliteTransponderConfig.mSatList.size();

        try (InputStream is = context.getResources().getAssets().open("satdb_operator.xml")) {
            String operatorDb = FileHelper.readFile(is);
            JSONObject jsonObj = XML.toJSONObject(operatorDb);
            JSONObject jsonDb = jsonObj.getJSONObject("operatordb");

            JSONArray tpListArray = jsonDb.optJSONArray("customtplist");
            if (tpListArray == null) {
                tpListArray = new JSONArray();
                JSONObject singleTpList = jsonDb.optJSONObject("customtplist");
                if (singleTpList != null) {
                    tpListArray.put(singleTpList);
                }
            }
            SatParameters.CustomSatTag tag;
            // If there is no "customtplist" entry, the array is empty, so no operator satellites
            // are added.
            for (int i = 0; i < tpListArray.length(); i++) {
                JSONObject jsonCustomTp = tpListArray.getJSONObject(i);
                JSONObject jsonLnb = jsonCustomTp.optJSONObject("lnb");
                LnbSettingsJsonSerialization lnbSerialization = new LnbSettingsJsonSerialization(jsonLnb);
                LnbSettings lnbSettings = null;
                if (jsonLnb != null) {
                    // LNB settings are parsed only when the entry has an lnb element; otherwise
                    // the satellite keeps its default LNB config.
                    lnbSettings = new LnbSettings(lnbSerialization.parseLnbSettings());
                }
                // Reused for each entry; addAll below copies the contents, so clearing it here
                // does not affect satellites already added.
                tpList.clear();
                // tp is an array of transponders
                JSONArray jsonTpArray = jsonCustomTp.optJSONArray("tp");
                if (jsonTpArray != null) {
                    for (int index = 0; index < jsonTpArray.length(); index++) {

                        JSONObject jsonTp = jsonTpArray.optJSONObject(index);
                        if (jsonTp != null) {
                            tpList.add(new TpParametersJsonSerialization(jsonTp).parseTpParameters());
                        }
                    }
                } else { // single item, so not an array
                    JSONObject jsonTp = jsonCustomTp.optJSONObject("tp");
                    if (jsonTp != null) {
                        tpList.add(new TpParametersJsonSerialization(jsonTp).parseTpParameters());
                    }
                }

                try {
                    tag = SatParameters.CustomSatTag.CUSTOM_SAT_TAG_UNSET;
                    // name and position are required. If either is missing, the JSONException is
                    // caught just below, the entry is skipped, and the id counter does not
                    // advance.
                    String name = jsonCustomTp.getString("name");
                    String position_str = jsonCustomTp.getString("position");
                    // optString gives a default instead of null when the key is missing, so a
                    // missing or unknown operator leaves the tag unset. Matching ignores case.
                    String tagStr = jsonCustomTp.optString("operator");
                    if (tagStr != null) {
                        if (tagStr.equalsIgnoreCase("OSN")) {
                            tag = SatParameters.CustomSatTag.CUSTOM_SAT_TAG_OSN;
                        } else if (tagStr.equalsIgnoreCase("TATASKY")) {
                            tag = SatParameters.CustomSatTag.CUSTOM_SAT_TAG_TATASKY;
                        }
                    }

                    float orbitPos = extractSatPosition(position_str);
                    SatParameters sat = new SatParameters(position, orbitPos, position_str + " " + name, tag);
                    if (lnbSettings != null) {
                        sat.setLnbConfig(lnbSettings.getLnbConfig());
                    }
                    sat.getTpList().addAll(tpList);
                    // add sat for id
                    SatelliteTransponderConfig.mSatList.add(position, sat);
                    position++;
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    /**
     * Only the shared list is cleared; the edited and cloned maps and the version fields stay
     * until the next init.
     */
    public void term() {
        SatelliteTransponderConfig.mSatList.clear();
    }

    /**
     * Polarization 1 maps to vertical and anything else to horizontal; system 1 maps to DVB-S2 and
     * anything else to DVB-S. FEC and modulation are not carried over.
     */
    public static TpParameters convertKosToPromax(TransponderItem item) {
        TpParameters tpParameters = new TpParameters(item.getFreq(), item.getSymbolRate(),
                item.getPolarization() == 1 ? StaticTp.Transponder.Polarization.VERTICAL : StaticTp.Transponder.Polarization.HORIZONTAL,
                item.getSystem() == 1 ? TpParameters.DvbSystem.DVB_S2 : TpParameters.DvbSystem.DVB_S, item.getName());
        return tpParameters;
    }

    /**
     * The inverse of convertKosToPromax. The two literal zeros fill constructor arguments that
     * TpParameters does not hold.
     */
    public static TransponderItem convertPromaxToKos(TpParameters tpParameters) {
        return new TransponderItem(tpParameters.getFreq(), tpParameters.getSr(),
                tpParameters.getPol().equals(StaticTp.Transponder.Polarization.VERTICAL) ? 1 : 0, 0,
                tpParameters.getDvbSys().equals(TpParameters.DvbSystem.DVB_S2) ? 1 : 0, 0, tpParameters.getName());
    }

    /**
     * Returns an empty list when the file is missing or cannot be read, so callers never get null
     * from these failures.
     */
    public static List<TransponderItem> readTpFile(Context context) {
        JsonHelper.Reader<TransponderItem> reader = new JsonHelper.Reader<TransponderItem>(TransponderItem::new) {
            // Returns true for each key it consumed; these keys match those written by
            // writeTpFile.
            @Override
            public boolean readObject(JsonReader reader, String name, TransponderItem item) throws IOException {
                switch (name) {
                    case "freq":
                        item.setFreq(reader.nextInt());
                        return true;
                    case "sr":
                        item.setSymbolRate(reader.nextInt());
                        return true;
                    case "pol":
                        item.setPolarization(reader.nextInt());
                        return true;
                    case "fec":
                        item.setFec(reader.nextInt());
                        return true;
                    case "dvb_sys":
                        item.setSystem(reader.nextInt());
                        return true;
                    case "mod":
                        item.setModulation(reader.nextInt());
                        return true;
                    case "name":
                        item.setName(reader.nextString());
                        return true;
                }
                return false;
            }
        };

        FileInputStream fis = null;
        try {
            fis = context.openFileInput(TP_FILENAME);
            return reader.readFromJsonStream(fis);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Transponder file: " +TP_FILENAME + " not found exception");
        } catch (IOException e) {
            Log.e(TAG, "Exception reading transponder file: " + TP_FILENAME);
            e.printStackTrace();
        }
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new ArrayList<>();
    }

    /**
     * MODE_PRIVATE replaces the whole file, so tpItems must be the complete list; errors are only
     * logged.
     */
    public static void writeTpFile(Context context, List<TransponderItem> tpItems) {
        JsonHelper.Writer<TransponderItem> writer = new JsonHelper.Writer<TransponderItem>() {
            @Override
            public void writeObject(JsonWriter writer, TransponderItem item) throws IOException {
                writer.name("freq").value(item.getFreq());
                writer.name("sr").value(item.getSymbolRate());
                writer.name("pol").value(item.getPolarization());
                writer.name("fec").value(item.getFec());
                writer.name("dvb_sys").value(item.getSystem());
                writer.name("mod").value(item.getModulation());
                writer.name("name").value(item.getName());
            }
        };
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(TP_FILENAME, Context.MODE_PRIVATE);
            writer.writeToJsonStream(fos, tpItems, TransponderItem.class);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Transponder file: " +TP_FILENAME + " not found exception");
        } catch (IOException e) {
            Log.e(TAG, "Exception writing transponder file: " + TP_FILENAME);
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void writeEditedSatList(Context context) {
        // Serializes the whole map, so every commit rewrites all edits, not only the changed
        // satellite.
        String satListJsonStr = new GsonBuilder().create().toJson(mEditedSatTpMap);
        try (FileOutputStream outputStream = context.openFileOutput(EDITED_SAT_FILENAME, context.MODE_PRIVATE)){
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            outputStreamWriter.write(satListJsonStr);
            outputStreamWriter.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * A missing or unreadable file is ignored and the current map is kept. Otherwise invalid
     * transponders are filtered out, the map is replaced, and each satellite whose name is a key
     * is marked as edited.
     */
    private void readEditedSatList(Context context) {
        {
            Type type = new TypeToken<Map<String, ArrayList<TpParameters>>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            Map<String, ArrayList<TpParameters>> satMap = null;
            try (FileInputStream inputStream = context.openFileInput(EDITED_SAT_FILENAME)){
                satMap = gson.fromJson(FileHelper.readFile(inputStream), type);
            } catch (IOException fnf) {
            }

            if (satMap != null) {
                for (Map.Entry<String, ArrayList<TpParameters>> entry : satMap.entrySet()) {
                    validateSatellite(entry.getValue());
                }
                // Entries for names that match no loaded satellite are kept in the map and written
                // back on the next save.
                mEditedSatTpMap = satMap;

                for (SatParameters satParams : mSatList) {
                    ArrayList<TpParameters> list = mEditedSatTpMap.get(satParams.getName());
                    if (list != null) {
                        satParams.setEditedTpList(list);
                        satParams.setEdited(true);
                    }
                }
            }
        }
    }

    private void writeClonedSatList(Context context) {
        // Same format as the edited file, a map from satellite name to transponder list, written
        // in UTF-8.
        String satListJsonStr = new GsonBuilder().create().toJson(mClonedSatTpMap);
        try (FileOutputStream outputStream = context.openFileOutput(CLONED_SAT_FILENAME, context.MODE_PRIVATE)){
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            outputStreamWriter.write(satListJsonStr);
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives a fresh install one empty custom satellite and writes it at once, so the following
     * read finds a file.
     */
    private void initClonedSatList(Context context) {
        // seed the cloned list with an empty custom satellite
        mClonedSatTpMap.put("180.0°W Custom", new ArrayList<>());
        writeClonedSatList(context);
    }

    /**
     * On first run the read fails, so the file is seeded and readClonedSatList runs once more
     * nested. That nested call adds the seeded satellite; the outer call's satMap stays null, so
     * nothing is added twice.
     */
    private void readClonedSatList(Context context) {
        boolean success = false;
        int satCount = SatelliteTransponderConfig.mSatList.size();
        {
            Type type = new TypeToken<Map<String, ArrayList<TpParameters>>>() {
            }.getType();
            Gson gson = new GsonBuilder().create();
            Map<String, ArrayList<TpParameters>> satMap = null;

            try (FileInputStream inputStream = context.openFileInput(CLONED_SAT_FILENAME)){
                satMap = gson.fromJson(FileHelper.readFile(inputStream), type);
                // Set only after a successful parse, so the finally block can tell whether seeding
                // is needed.
                success = true;
            } catch (IOException fnf) {
            } finally {
                // If reading fails, the file is seeded and read again. If the seeded file also
                // cannot be read, no further attempt is made.
                if (!success && !mSeedingClonedSatList) {
                    mSeedingClonedSatList = true;
                    try {
                        initClonedSatList(context);
                        readClonedSatList(context);
                    } finally {
                        mSeedingClonedSatList = false;
                    }
                }
            }

            if (satMap != null) {
                float orbitPosition;
                for (Map.Entry<String, ArrayList<TpParameters>> entry : satMap.entrySet()) {
                    validateSatellite(entry.getValue());
                }
                // The map read from the file becomes the live cloned map, so later clone commits
                // rewrite exactly these entries plus any changes.
                mClonedSatTpMap = satMap;
                for (Map.Entry<String, ArrayList<TpParameters>> entry : satMap.entrySet()) {
                    orbitPosition = extractSatPosition(entry.getKey());
                    // Ids continue after the database and operator satellites. The orbital
                    // position is taken from the map key, and the key becomes the satellite's
                    // name.
                    SatParameters sat = new SatParameters(satCount, orbitPosition, entry.getKey());
                    for (TpParameters tpParams : entry.getValue()) {
                        sat.getTpList().add(tpParams);
                    }
                    sat.setCloned(true);
                    SatelliteTransponderConfig.mSatList.add(satCount, sat);
                    satCount++;
                }
            }
        }
    }

    /**
     * Returns 0 when the pattern does not match. When it matches, group 1 gives the number and
     * direction "W" makes it negative, so 13.0 with "W" gives -13.0.
     */
    public static float extractSatPosition(String name) {
        float orbitPosition = 0f;
        Matcher posMatcher = SatParameters.getSatPosPattern().matcher(name);
        if (posMatcher.find()) {
            orbitPosition = Float.parseFloat(posMatcher.group(1));
            if (posMatcher.group(2).equals("W")) {
                orbitPosition = -orbitPosition;
            }
        }
        return orbitPosition;
    }

    /**
     * Uses the text before the first "/" as the base name, then tries suffixes _1 up to _199 until
     * the name is not already a key in the cloned map. For example "Sat A/Sat B" gives "Sat A", or
     * "Sat A_1" if that is taken. An empty result means every candidate was in use.
     */
    private String getNameForClonedSat(SatParameters sat) {
        int index = 1;
        final int MAX_CLONED_SATS = 200;
        String originName = sat.isCloned() ? sat.getClonedName() : sat.getName();
        StringTokenizer tokenizer = new StringTokenizer(originName, "/");
        if (tokenizer.countTokens() > 0) {
            originName = tokenizer.nextToken();
        }

        String uniqueName = originName;
        while (mClonedSatTpMap.get(uniqueName) != null && index < MAX_CLONED_SATS) {
            uniqueName = String.format(Locale.getDefault(), "%s_%d", originName, index);
            index++;
        }
        if (mClonedSatTpMap.get(uniqueName) != null) {
            return "";
        }
        return uniqueName;
    }

    // filter out invalid transponder entries (no freq, no sr, no dvb system or no polarization)
    private void validateSatellite(ArrayList<TpParameters> tpParams) {
        // Removes entries in place, so the list passed in, here a value of a map read from file,
        // is itself changed. Invalid entries are collected first because removing them while
        // iterating would fail.
        ArrayList<TpParameters> invalidTps = new ArrayList<>();
        for (TpParameters tp : tpParams) {
            if (tp.getFreq() == 0 || tp.getSr() == 0 || tp.getDvbSys() == null || tp.getPol() == null) {
                invalidTps.add(tp);
            }
        }
        if (!invalidTps.isEmpty()) {
            tpParams.removeAll(invalidTps);
        }
    }

    public void updateEmbeddedVersionFromRes(Context context) {
        // The last array entry is taken as the embedded version; an empty array leaves the
        // previous value. Call this before init so the bundled database gets this version.
        String[] versions = context.getResources().getStringArray(R.array.sat_db_values);

        if (versions.length > 0) {
            mEmbeddedSatVersion = versions[versions.length - 1];
        }
    }
}
