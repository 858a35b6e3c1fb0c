/*
 * Keeps a single shared, in-memory set of transponder lists that are loaded from and saved to XML
 * files in the app's external Downloads directory. init seeds that directory from bundled assets
 * for the current OEM build and parses every .xml file into a TpList through readTpList and
 * parseTp. It then copies each satellite's LNB polarization type onto its transponders and sorts
 * the lists. mTpList stays empty until init fills it. The save methods write lists with
 * TpList.toXml, and the bulk save also deletes .xml files that match no list. A selected position
 * shared with callers picks the list that getSelectedList returns and that
 * clearSelectedListMeasurements resets.
 */
package tv.lanvalix.unicableclient.tp;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.oem.OemDefs;

public class TpListsConfig {
    private final static String TAG = "TpListsConfig";

    /**
     * Asset subdirectory holding the SBB lists; the MULTICHOICE lists sit at the asset root.
     */
    private final static String SBB_LISTS_DIR = "tp_lists";

    /**
     * Base names of bundled lists; init copies each one to its name plus .xml and marks lists with
     * these names as predefined.
     */
    private final static String[] MULTICHOICE_LIST_NAMES = {
            "DSTV LMX502 alignment"
    };
    private final static String[] SBB_LIST_NAMES = {
            "1. TRIPLE LNB",
            "2. TWIN_QUAD LNB-EUTELSAT_HOTBIRD",
            "3. TWIN_QUAD LNB-EUTELSAT_ASTRA",
            "4. UC_INPUT_EUTELSAT_H(LNB)",
            "5. UC_INPUT_EUTELSAT_V(LNB)",
            "6. UC_INPUT_HOTBIRD_H(LNB)",
            "7. UC_INPUT_HOTBIRD_V(LNB)",
            "8. UNICABLE_OUTPUT_MSW"
    };
    /**
     * Old names removed by removeOldPredefLists when bit 2 is set. Several entries equal current
     * SBB_LIST_NAMES, so removing this set deletes those files too, and init copies them back from
     * assets the next time it finds them missing.
     */
    private final static String[] SBB_OLD2_LIST_NAMES = {
            "1. TRIPLE LNB",
            "2. TWIN_QUAD LNB-EUTELSAT_HOTBIRD",
            "3. TWIN_QUAD LNB-EUTELSAT_ASTRA",
            "4. UNICABLE_INPUT_LNB",
            "5. UNICABLE_OUTPUT_MSW",
            "6. UC_INPUT_HOTBIRD_H(LNB)"
    };
    /**
     * Old names removed by removeOldPredefLists when bit 1 is set.
     */
    private final static String[] SBB_OLD1_LIST_NAMES = {
            "1. EUTELSAT-TRIPLE LNB",
            "2. EUTELSAT (H)-TWIN_QUAD LNB",
            "3. EUTELSAT (A)-TWIN_QUAD LNB",
            "4. HOTBIRD-TRIPLE LNB",
            "5. HOTBIRD-TWIN_QUAD LNB",
            "6. ASTRA-TRIPLE LNB",
            "7. ASTRA-TWIN_QUAD LNB",
            "8. UNICABLE_OUTPUT_MSW"
    };

    private static final TpListsConfig ourInstance = new TpListsConfig();

    public static TpListsConfig getInstance() {
        return ourInstance;
    }

    private TpListsConfig() {
    }

    private List<TpList> mTpList = new ArrayList<>();
    /**
     * Index into the sorted mTpList that starts at 0, with -1 meaning no selection. Readers check
     * it against the list size, so an index out of range yields an empty list instead of failing.
     */
    private int mSelectedListPos;
    /**
     * Only stored and returned here.
     */
    private TpList mCachedTransposedList;

    public List<TpList> getTpList() {
        return mTpList;
    }

    public int getSelectedListPos() {
        return mSelectedListPos;
    }

    public void setSelectedListPos(int selectedListPos) {
        this.mSelectedListPos = selectedListPos;
    }

    public TpList getCachedTransposedList() {
        return mCachedTransposedList;
    }

    public void setCachedTransposedList(TpList cachedTransposedList) {
        this.mCachedTransposedList = cachedTransposedList;
    }

    /**
     * Returns null when the directory is unavailable or cannot be listed. Otherwise it returns the
     * absolute paths of files ending in .xml in any letter case, so TEST.XML matches too.
     */
    public String[] getFavTpListPathsArray(Context context){
        String[] res = null;
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".xml");
            }
        };
        if (downloadDir != null) {
            File[] files = null;
            try {
                files = downloadDir.listFiles(filter);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (files != null) {
                res = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    res[i] =  files[i].getAbsolutePath();
                }
            }
        }
        return res;
    }

    public void init(Context context) {
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Clearing first keeps a second init from adding every list twice.
        clear();

        if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_MULTICHOICE)) {
            for (String listName : MULTICHOICE_LIST_NAMES) {
                File newFile = new File(downloadDir, listName + ".xml");
                // Existing files are left alone so that edits saved over a bundled list survive a
                // restart; only missing files are copied from assets.
                if (!newFile.exists()) {
                    try (OutputStream outputStream = new FileOutputStream(newFile);
                         InputStream in = context.getResources().getAssets().open(listName + ".xml")) {
                        FileHelper.copyFile(in, outputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB)) {
            for (String listName : SBB_LIST_NAMES) {
                File newFile = new File(downloadDir, listName + ".xml");
                if (!newFile.exists()) {
                    try (OutputStream outputStream = new FileOutputStream(newFile);
                         InputStream in = context.getResources().getAssets().open(new File(SBB_LISTS_DIR, listName + ".xml").toString())) {
                        FileHelper.copyFile(in, outputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Both OEM name sets count as predefined whatever the build, so any file named like a
        // bundled list is marked predefined.
        List<String> predLists = new ArrayList<>();
        predLists.addAll(Arrays.asList(MULTICHOICE_LIST_NAMES));
        predLists.addAll(Arrays.asList(SBB_LIST_NAMES));

        if (downloadDir != null) {
            File[] files = FileHelper.getDownloadFolderFiles(context, "xml");
            if (files != null) {
                for (File file : files) {
                    FileInputStream fis = null;
                    try {
                        // A file that cannot be opened or parsed is reported and skipped, and the
                        // loop goes on. A partly parsed list is dropped as well, since add only
                        // runs after readTpList returns.
                        boolean isPredefined = predLists.contains(FileHelper.getFileName(file.getName()));
                        TpList tpList = new TpList(FileHelper.getFileName(file.getName()), isPredefined);
                        fis = new FileInputStream(file.getAbsolutePath());
                        readTpList(fis, tpList);
                        mTpList.add(tpList);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (fis!= null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        for (TpList tpList: mTpList) {
            for (TpList.Transponder transponder: tpList.getTransponders()) {
                // Every transponder's polarization type is taken from its satellite's LNB
                // settings, replacing whatever the parsed parameters held.
                transponder.getTpParams().setPolarType(transponder.getSat().getLnbSettings().getPolarizationType());
            }
        }
        if (mTpList != null) {
            // Sorting puts predefined lists first and then orders by name. mSelectedListPos refers
            // to this order, so a selection made before init may point to a different list
            // afterwards.
            Collections.sort(mTpList);
        }
    }

    public static void removeOldPredefLists(Context context) {

        removeOldPredefLists(context, 3);
    }

    /**
     * listSet is a bit mask in which 1 selects SBB_OLD1_LIST_NAMES and 2 selects
     * SBB_OLD2_LIST_NAMES, so 3 removes both sets and 2 removes only the second. Files are matched
     * by base name, and failed deletions are ignored.
     */
    public static void removeOldPredefLists(Context context, int listSet) {
        File[] files = FileHelper.getDownloadFolderFiles(context, "xml");
        if (files != null) {
            List<String> filesToRemove = new ArrayList<>();
            if ((listSet & 1) == 1) {
                filesToRemove.addAll(Arrays.asList(SBB_OLD1_LIST_NAMES));
            }
            if ((listSet & 2) == 2) {
                filesToRemove.addAll(Arrays.asList(SBB_OLD2_LIST_NAMES));
            }
            for (File file : files) {
                if (filesToRemove.contains(FileHelper.getFileName(file.getName()))) {
                    file.delete();
                }
            }
        }
    }

    public void clear() {
        if (mTpList != null) {
            mTpList.clear();
        }
    }

    /**
     * Writes every list to its name plus .xml, then deletes each .xml file whose base name matches
     * no list, so renamed or removed lists lose their old files. With dryrun true nothing is
     * written, but the deletion still runs.
     */
    public void save(Context context, boolean dryrun) {
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null) {
            Set<String> oldFiles = new HashSet<>();
            File[] files = null;
            try {
                files = downloadDir.listFiles();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (files != null) {
                for (File file : files) {
                    if (FileHelper.getFileExtension(file.getName()).equals("xml")) {
                        oldFiles.add(FileHelper.getFileName(file.getName()));
                    }
                }
            }

            Set<String> usedNames = new HashSet<>();
            for (TpList list : mTpList) {
                try {
                    // The name is recorded before writing, so a failed write never causes that
                    // list's file to be deleted below.
                    usedNames.add(list.getName());
                    if (!dryrun) {
                        String filePath = downloadDir.getAbsolutePath() + "/" + list.getName() + ".xml";
                        File file = new File(filePath);
                        // FileOutputStream truncates an existing file, so the list fully replaces
                        // the old contents; getBytes uses the platform default charset.
                        if (file.exists() || file.createNewFile()) {
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                fos.write(dumpTp(list).getBytes());
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Set<String> unmatchedNames = new HashSet<>(oldFiles);
            unmatchedNames.removeAll(usedNames);

            for (String ListName : unmatchedNames) {
                String filePath = downloadDir.getAbsolutePath() + "/" + ListName + ".xml";
                File file = new File(filePath);
                file.delete();
            }
        }
    }

    /**
     * Writes one list without touching other files in the directory.
     */
    public void save(Context context, TpList tpList) {
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir != null) {
            try {
                String filePath = downloadDir.getAbsolutePath() + "/" + tpList.getName() + ".xml";
                File file = new File(filePath);
                if (file.exists() || file.createNewFile()) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(dumpTp(tpList).getBytes());
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Restores only predefined lists: the bundled asset overwrites the file, and the list's
     * transponders are replaced with the asset's contents. If the asset cannot be opened, is stays
     * null and the list in memory is left unchanged.
     */
    public void revert(Context context, TpList list) {
        if (list != null && list.isPredefined()) {
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir != null) {
                String filePath = downloadDir.getAbsolutePath() + "/" + list.getName() + ".xml";
                File assetFile;
                if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB)) {
                    assetFile = new File(SBB_LISTS_DIR, list.getName() + ".xml");
                } else {
                    assetFile = new File(list.getName() + ".xml");
                }
                InputStream is = null;
                try (OutputStream outputStream = new FileOutputStream(new File(filePath))) {
                    is = context.getResources().getAssets().open(assetFile.toString());
                    FileHelper.copyFile(is, outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (is != null) {
                    try {
                        // rewind the asset stream to parse it after copying
                        is.reset();
                        // Clearing before parsing makes the new TransponderData ids restart at 0,
                        // since parseTp uses the current list size as the id.
                        list.getTransponders().clear();
                        readTpList(is, list);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /**
     * Replaces each transponder's signal data with a fresh record that keeps only its id,
     * transponder id and name, dropping the measured values. Does nothing when there is no
     * selection or the index is out of range.
     */
    public void clearSelectedListMeasurements() {
        if (mSelectedListPos != -1) {
            if (!mTpList.isEmpty() && mSelectedListPos<mTpList.size()) {
                for (TpList.Transponder transponder : mTpList.get(mSelectedListPos).getTransponders()) {
                    transponder.setSignalData(new TransponderData(transponder.getSignalData().getId(),
                            transponder.getSignalData().getTransponderId(),
                            transponder.getSignalData().getTransponderName()));
                }
            }
        }
    }

    public List<TpList.Transponder> getSelectedList () {
        if (mSelectedListPos != -1) {
            if (!mTpList.isEmpty() && mSelectedListPos<mTpList.size()) {
                return mTpList.get(mSelectedListPos).getTransponders();
            }
        }
        // The empty list is not attached to any TpList, so adding to it changes nothing that is
        // stored.
        return new ArrayList<>();
    }

    /**
     * Expects a tp object with a sat child holding name and lnb, and a DCSS static LNB type forces
     * the user band mode to STATIC. Each TransponderData id is the list size before adding, so
     * transponders get 0, 1, 2 in file order. The Transponder constructor then fills in the
     * transponder id and name.
     */
    private void parseTp(TpList list, JSONObject tp) throws JSONException {
        JSONObject sat = tp.getJSONObject("sat");
        JSONObject lnb = sat.getJSONObject("lnb");
        LnbSettings lnbSettings = new LnbSettings(LnbSettings.parseLnbConfigFromJson(lnb));
        if (lnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
            lnbSettings.setUbMode(UserBand.Mode.STATIC);
        }
        list.getTransponders().add(
                new TpList.Transponder(
                        new TpList.Satellite(sat.getString("name"),
                            lnbSettings),
                        TpParameters.parseTpParamsFromJson(tp),
                        new TransponderData(list.getTransponders().size())));
    }

    private String dumpTp(TpList list) {
        return list.toXml();
    }

    /**
     * Appends to tpl without clearing it. A missing tplist element throws JSONException, while a
     * missing transponders element leaves tpl unchanged.
     */
    public void readTpList(InputStream is, TpList tpl) throws JSONException, IOException {
        JSONObject timers = XML.toJSONObject(FileHelper.readFile(is)).getJSONObject("tplist").optJSONObject("transponders");
        if (timers != null) {
            // XML.toJSONObject yields an array when the file has several tp elements and a single
            // object when it has one, so both shapes are handled.
            JSONArray ja = timers.optJSONArray("tp");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    parseTp(tpl, ja.getJSONObject(i));
                }
            } else {
                parseTp(tpl, timers.getJSONObject("tp"));
            }
        }
    }
}
