/*
 * Holds the shared installation state: the selected satellite, the LNB configuration attached to
 * each satellite, and four transponders used for signal checks. init must run first. It builds the
 * settings store and gives every listed satellite an LNB configuration, taken from stored JSON,
 * from the satellite's own config, from a fixed DStv template, or built from older flat preference
 * keys. It then restores the selected satellite and picks a default one. Every LNB getter and
 * setter acts on the configuration of whatever getSatellite returns at that moment, so changing
 * the selection changes what they read and write. Setters report a real change through onSet, but
 * storage is only written by saveSettings, setSatellite and setSelectedTps.
 */
package tv.lanvalix.unicableclient.installation.settings;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.ui.interfaces.ISignalLevelDelegate;

public class InstallationSettings extends ObservableLnbSettings {
    /**
     * Eagerly created singleton, so every caller shares the same selection and transponder slots
     * through getInstance.
     */
    private static InstallationSettings ourInstance = new InstallationSettings();
    /**
     * Set once init has finished a full pass; later init calls skip the rebuild unless initNames
     * is true.
     */
    private boolean mInit = false;
    /**
     * Explicitly chosen satellite. While it is null, getSatellite falls back to the stored name or
     * the default on every call.
     */
    private SatParameters mSatellite;
    /**
     * Placeholder default with position -1, kept until init finds a satellite whose name contains
     * the default position for this build.
     */
    private SatParameters mDefaultSatellite = new SatParameters(-1, 0, "Dummy");
    /**
     * Four transponder slots, filled by updateSatelliteTps from indexes into the current
     * satellite's presented list.
     */
    private TpParameters[] mSatelliteTps = new TpParameters[4];
    private BaseLnbSettings.LnbSettingsDb mSettingsDb;
    /**
     * Held weakly so a registered delegate can be collected without calling setDelegate(null);
     * onSet then skips it.
     */
    private WeakReference<ISignalLevelDelegate> mDelegate;

    /**
     * Matched with contains against satellite names when choosing the default satellite for builds
     * other than the MultiChoice one.
     */
    private final static String DEFAULT_SAT_POS = "19.2°E Astra";
    /**
     * Also used to pick the satellites that receive the DStv LNB template when they have no config
     * of their own.
     */
    private final static String DEFAULT_SAT_POS_MULTICHOICE = "68.5°E Intelsat 20 - DStv";

    //region init
    private final static LnbSettings.LnbConfiguration mDstvLnbConfig;
    static {
        // Shared template. getDstvLnbConfig hands out the configuration of a new LnbSettings built
        // from it rather than this object.
        mDstvLnbConfig = new LnbSettings.LnbConfiguration();
        mDstvLnbConfig.setLnbType(LnbSettings.LnbType.LNB_TYPE_DSTV_UNIVERSAL);
    }

    public static InstallationSettings getInstance() {
        return ourInstance;
    }

    /**
     * Resolves the satellite in this order: the explicit mSatellite; then the name stored under
     * SatName, or else SatNameFinder, looked up in the transponder config; then mDefaultSatellite;
     * then the first listed satellite. The looked-up satellite is not stored, so until
     * setSatellite runs, each call repeats the preference read and lookup. Before init,
     * mSettingsDb is null and the stored name is skipped.
     */
    public SatParameters getSatellite() {
        if (mSatellite == null) {
            ArrayList<SatParameters> satList = SatelliteTransponderConfig.getSatList();
            if (mSettingsDb != null) {
                SettingsDb prefs = mSettingsDb.mSettings;
                String selectedSatName = prefs.getString("SatName",
                        prefs.getString("SatNameFinder", null));
                if (selectedSatName != null) {
                    SatParameters sat = SatelliteTransponderConfig.getInstance().getSatForName(selectedSatName);
                    if (sat != null) {
                        return sat;
                    }
                }
            }

            if (mDefaultSatellite != null) {
                return mDefaultSatellite;
            }

            if (!satList.isEmpty()) {
                return satList.get(0);
            }
        }

        return mSatellite;
    }

    /**
     * Null and an equal satellite are ignored. mSatellite is assigned before saveSatName because
     * that override reads the name back through getSatellite. Requires init to have created
     * mSettingsDb.
     */
    public void setSatellite(SatParameters satellite) {
        if (satellite != null && !satellite.equals(mSatellite)) {
            mSatellite = satellite;
            mSettingsDb.saveSatName();
        }
    }

    /**
     * Returns the stored four-entry index array for the current satellite's name, or null if none
     * was saved; requires init.
     */
    public Integer[] getSelectedTps() {
        return mSettingsDb.getSelectedTpsMap().get(getSatellite().getName());
    }

    /**
     * A non-null array must have exactly four entries, otherwise the call does nothing and nothing
     * is stored. Null removes the entry for the current satellite. Storing also refreshes
     * mSatelliteTps at once, while removal leaves the current slots as they are.
     */
    public void setSelectedTps(Integer[] selectedTps) {
        Map<String, Integer[]> selectedTpsMap = mSettingsDb.getSelectedTpsMap();
        if (selectedTps != null) {
            if (selectedTps.length != 4) {
                return;
            }
            selectedTpsMap.put(getSatellite().getName(), selectedTps);
            updateSatelliteTps(selectedTps);
        } else {
            selectedTpsMap.remove(getSatellite().getName());
        }
        mSettingsDb.setSelectedTpsMap(selectedTpsMap);
    }

    public TpParameters[] getSatelliteTps() {
        return mSatelliteTps;
    }

    public SatParameters getDefaultSatellite() {
        return this.mDefaultSatellite;
    }

    public BaseLnbSettings.LnbSettingsDb getSettingsDb() {
        return mSettingsDb;
    }

    /**
     * Each call builds a new LnbSettings around the static template and returns its configuration.
     */
    private LnbSettings.LnbConfiguration getDstvLnbConfig() {
        return new LnbSettings(mDstvLnbConfig).getLnbConfig();
    }

    /**
     * Compares toString output rather than identity, so a distinct object with equal text counts
     * as the default; false while either side is null.
     */
    public boolean isDefaultSatellite() {
        SatParameters satellite = getSatellite();
        SatParameters defaultSatellite = getDefaultSatellite();
        return satellite != null &&
                defaultSatellite != null &&
                satellite.toString().equals(defaultSatellite.toString());
    }

    /**
     * The full rebuild runs only on the first call or when initNames is true; resolveNames runs
     * every time. mSatellite is cleared first so that, until setSatellite is called below,
     * getSatellite falls back to the stored name.
     */
    public void init(Context context, boolean initNames) {
        if (!mInit || initNames) {
            mSatellite = null;
            // The store's hooks are bound to this singleton and read getSatellite when they run,
            // so they act on whatever satellite is selected at that moment.
            mSettingsDb = new BaseLnbSettings.LnbSettingsDb(context) {
                @Override
                public void saveSatName() {
                    SatParameters satellite = InstallationSettings.this.getSatellite();
                    if (satellite != null) {
                        // A cloned satellite is saved under its cloned name; init matches that
                        // form again on the next pass.
                        mSettings.set("SatName", satellite.isCloned() ?
                                satellite.getClonedName() : satellite.getName());
                    }
                }

                @Override
                public void saveLnbSettings() {
                    SatParameters satellite = InstallationSettings.this.getSatellite();
                    LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
                    if (lnbConfig == null) {
                        return;
                    }
                    try {
                        // Before saving, copies the configuration's polarization onto every
                        // presented transponder so they agree with what is stored.
                        for (TpParameters tpParam : satellite.getPresentedTpList()) {
                            tpParam.setPolarType(lnbConfig.getPolarizationType());
                        }
                        Map<String, JSONObject> lnbConfigs = mSettings.getLnbConfigsMap();
                        // Configs are keyed by the plain satellite name, the key init reads them
                        // back with. Any failure in the JSON dump or the write is printed and the
                        // save is dropped.
                        lnbConfigs.put(satellite.getName(), LnbSettings.dumpLnbConfigToJson(lnbConfig));
                        mSettings.setObjectMap("LnbConfigs", lnbConfigs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public Map<String, Integer[]> getSelectedTpsMap() {
                    // Selected transponder indexes live under the SelectedTps key as a map from
                    // satellite name to index array.
                    return mSettings.getSelectedTpsMap();
                }

                @Override
                public void setSelectedTpsMap(Map<String, Integer[]> selectedTpsMap) {
                    mSettings.set("SelectedTps", selectedTpsMap);
                }
            };
            SettingsDb prefs = mSettingsDb.mSettings;

            // These flat keys only shape the config built for satellites that have no stored JSON
            // config and no config of their own.
            int lastUserBandIndex = prefs.getInt("LastUserBandIndex", -1);
            int satPosition = prefs.getInt("SatPosition", LnbSettings.SatPosition.A.getValue());
            int switchType = prefs.getInt("SwitchType", LnbSettings.SwitchType.SWITCH_DISEQC_10.getValue());
            int diseqcPosition = prefs.getInt("DiseqcPosition", -1);

            // Defaults of 9750 and 10600 become the two values of the dual LOF in that built
            // config.
            int selectedLOFP = prefs.getInt("SelectedLOFP", 9750);
            int selectedLOFS = prefs.getInt("SelectedLOFS", 10600);
            prefs.getInt("SelectedPolarizationType", 0);
            // Tone and voltage are stored as ints; only 1 means true, and a missing key counts as
            // 1.
            boolean selectedTone = prefs.getInt("SelectedTone", 1) == 1;
            boolean selectedVoltage = prefs.getInt("SelectedVoltage", 1) == 1;
            int staticVoltage = prefs.getInt("LastStaticVoltage", LnbSettings.StaticVoltage.VOLTAGE_13V.getValue());

            // Falls back to the SatNameFinder key when SatName is absent, the same order
            // getSatellite uses.
            String selectedSatName = prefs.getString("SatName",
                    prefs.getString("SatNameFinder", null));

            Integer[] ubsArray = prefs.getUbsArray();
            Map<String, JSONObject> lnbConfigs = prefs.getLnbConfigsMap();
            ArrayList<SatParameters> satList = SatelliteTransponderConfig.getSatList();
            LnbSettings.LnbConfiguration lnbConfig;
            // Gives the dummy default a blank configuration so LNB getters have something to act
            // on if no listed satellite matches the default position.
            mDefaultSatellite.setLnbConfig(new LnbSettings.LnbConfiguration());
            SatParameters commonSat = null;
            // Each satellite gets one configuration per pass, chosen by priority: stored JSON
            // under its name, then its existing config, then the DStv template for the MultiChoice
            // position, then a config built from the flat keys.
            for (SatParameters sat : satList) {
                String satName = sat.getName();
                JSONObject rawConfig = null;
                if (!lnbConfigs.isEmpty()) {
                    rawConfig = lnbConfigs.get(satName);
                }
                if (rawConfig != null) {
                    lnbConfig = LnbSettings.parseLnbConfigFromJson(rawConfig);
                } else {
                    // Assignment inside the condition keeps the satellite's own config when
                    // present; the DStv template is used only when there is none and the name
                    // contains the MultiChoice position.
                    if ((lnbConfig = sat.getLnbConfig()) == null &&
                            sat.getName().contains(DEFAULT_SAT_POS_MULTICHOICE)) {
                        lnbConfig = getDstvLnbConfig();
                    }
                    if (lnbConfig == null) {
                        lnbConfig = new LnbSettings.LnbConfiguration();
                        lnbConfig.getLnbLof().getDualLof().setLof1(selectedLOFP);
                        lnbConfig.getLnbLof().getDualLof().setLof2(selectedLOFS);
                        lnbConfig.setTone(selectedTone);
                        lnbConfig.setVoltage(selectedVoltage);
                        // The built config starts in UC2 user band mode and, below, gets linear
                        // polarization.
                        lnbConfig.setUbMode(UserBand.Mode.UC2);

                        // The stored user band index is used only when it lies within the
                        // frequency array. For example, index 3 with four frequencies picks the
                        // fourth frequency and restores the switch settings. Index 4 or -1 falls
                        // back to index 0 and the first frequency and leaves the switch unset.
                        // With no frequencies, no user band is set.
                        if (ubsArray.length > 0) {
                            if (lastUserBandIndex != -1 && lastUserBandIndex < ubsArray.length) {
                                lnbConfig.setUbIndex(lastUserBandIndex);
                                lnbConfig.setUbFreq(ubsArray[lastUserBandIndex]);
                                // DiSEqC 1.0 maps the stored position to A to D, and an unknown
                                // value leaves the position unset. DiSEqC 1.1 uses the stored
                                // port, or 1 when none was saved. Any other switch type value sets
                                // no switch.
                                if (switchType == LnbSettings.SwitchType.SWITCH_DISEQC_10.getValue()) {
                                    lnbConfig.setSwitchType(LnbSettings.SwitchType.SWITCH_DISEQC_10);
                                    if (satPosition == LnbSettings.SatPosition.A.getValue()) {
                                        lnbConfig.setSatPosition(LnbSettings.SatPosition.A);
                                    } else if (satPosition == LnbSettings.SatPosition.B.getValue()) {
                                        lnbConfig.setSatPosition(LnbSettings.SatPosition.B);
                                    } else if (satPosition == LnbSettings.SatPosition.C.getValue()) {
                                        lnbConfig.setSatPosition(LnbSettings.SatPosition.C);
                                    } else if (satPosition == LnbSettings.SatPosition.D.getValue()) {
                                        lnbConfig.setSatPosition(LnbSettings.SatPosition.D);
                                    }
                                } else if (switchType == LnbSettings.SwitchType.SWITCH_DISEQC_11.getValue()) {
                                    lnbConfig.setSwitchType(LnbSettings.SwitchType.SWITCH_DISEQC_11);
                                    if (diseqcPosition != -1) {
                                        lnbConfig.setDiseqcPosition(diseqcPosition);
                                    } else {
                                        lnbConfig.setDiseqcPosition(1);
                                    }
                                }
                            } else {
                                lnbConfig.setUbIndex(0);
                                lnbConfig.setUbFreq(ubsArray[0]);
                            }
                        }
                        lnbConfig.setPolarizationType(LnbSettings.PolarizationType.LINEAR);
                        // Values other than the three known voltages map to VOLTAGE_INVALID.
                        if (staticVoltage == LnbSettings.StaticVoltage.VOLTAGE_0V.getValue()) {
                            lnbConfig.setStaticVoltage(LnbSettings.StaticVoltage.VOLTAGE_0V);
                        } else if (staticVoltage == LnbSettings.StaticVoltage.VOLTAGE_13V.getValue()) {
                            lnbConfig.setStaticVoltage(LnbSettings.StaticVoltage.VOLTAGE_13V);
                        } else if (staticVoltage == LnbSettings.StaticVoltage.VOLTAGE_18V.getValue()) {
                            lnbConfig.setStaticVoltage(LnbSettings.StaticVoltage.VOLTAGE_18V);
                        } else {
                            lnbConfig.setStaticVoltage(LnbSettings.StaticVoltage.VOLTAGE_INVALID);
                        }
                    } else if (!sat.getCustomTag().equals(SatParameters.CustomSatTag.CUSTOM_SAT_TAG_UNSET) &&
                            lnbConfig.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC) &&
                            lnbConfig.getUbFreq() > 0) {
                        prefs.initDbFromCustomTag(sat.getFreqsDbTag(),
                                lnbConfig.getUbIndex(),
                                lnbConfig.getUbFreq());
                    }
                }
                // The satellite's presented transponders take the chosen polarization before the
                // config is attached.
                for (TpParameters tp : sat.getPresentedTpList()) {
                    tp.setPolarType(lnbConfig.getPolarizationType());
                }
                sat.setLnbConfig(lnbConfig);
                // The match accepts the plain name or, for a cloned satellite, its cloned name.
                if (selectedSatName != null && (selectedSatName.equals(sat.getName()) ||
                        (sat.isCloned() && selectedSatName.equals(sat.getClonedName())))) {
                    commonSat = sat;
                }
                // The loop does not stop at the first match, so the last satellite whose name
                // contains the build's default position becomes mDefaultSatellite.
                if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_MULTICHOICE)) {
                    if (sat.getName().contains(DEFAULT_SAT_POS_MULTICHOICE)) {
                        mDefaultSatellite = sat;
                    }
                } else {
                    if (sat.getName().contains(DEFAULT_SAT_POS)) {
                        mDefaultSatellite = sat;
                    }
                }
            }
            // Because mSatellite was cleared, setSatellite always writes SatName here, so a name
            // found under SatNameFinder ends up under SatName. With no match, mSatellite stays
            // null and getSatellite keeps falling back.
            if (commonSat != null) {
                Log.d("inst settings", "init: selected sat: " + commonSat);
                setSatellite(commonSat);
            }
            // Slots are filled from the default index array against whichever satellite
            // getSatellite now returns, not from the indexes saved for it.
            updateSatelliteTps(SettingsDb.getDefaultSelectedTpsArray());
            mInit = true;
        }
        LnbSettings.LnbConfiguration.LnbTypeNameResolver.resolveNames(context);
    }
    //endregion

    public void setDelegate(ISignalLevelDelegate delegate) {
        // Clearing the old reference drops the link to the previous delegate; passing null
        // unregisters without setting a new one.
        if (mDelegate != null) {
            mDelegate.clear();
            mDelegate = null;
        }
        if (delegate != null) {
            mDelegate = new WeakReference<>(delegate);
        }
    }

    /**
     * Builds four slots from indexes into the current satellite's presented transponders. An array
     * shorter than four leaves mSatelliteTps unchanged, and entries past the fourth are ignored. A
     * null index, an index past the list end, or an empty list yields a placeholder
     * TpParameters(0, 22000, VERTICAL, DVB_S). For example, {0, 5, null, 2} with three
     * transponders gives tp0, placeholder, placeholder, tp2.
     */
    public void updateSatelliteTps(Integer[] selectedTps) {
        SatParameters satellite = getSatellite();
        if (satellite == null) {
            return;
        }
        ArrayList<TpParameters> filteredTps = satellite.getPresentedTpList();
        TpParameters[] tpParams = new TpParameters[4];

        if (selectedTps.length < 4) {
            return;
        }

        for (int index = 0; index < 4; index++) {
            if (filteredTps.isEmpty() ||
                    selectedTps[index] == null ||
                    selectedTps[index] >= filteredTps.size()) {
                tpParams[index] = new TpParameters(0, 22000, StaticTp.Transponder.Polarization.VERTICAL,
                        TpParameters.DvbSystem.DVB_S);
            } else {
                tpParams[index] = filteredTps.get(selectedTps[index]);
            }
        }
        this.mSatelliteTps = tpParams;
    }

    /**
     * Stores the given array as is, with no length check, unlike the index-based overload.
     */
    public void updateSatelliteTps(TpParameters[] tpParams) {
        this.mSatelliteTps = tpParams;
    }

    //region LnbConfigStub
    @Override
    public LnbSettings.PolarizationType getPolarizationType() {
        // Each LNB getter reads the current satellite's configuration and returns a fallback when
        // there is none: LINEAR here, true for tone and voltage, null for enum values, -1 for
        // ints, VOLTAGE_INVALID for static voltage and the default LOF.
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? LnbSettings.PolarizationType.LINEAR : lnbConfig.getPolarizationType();
    }

    @Override
    public void setPolarizationType(LnbSettings.PolarizationType polarizationType) {
        // Each setter does nothing without a configuration and changes it only when the value
        // differs, then calls onSet. None of them persists; that is left to saveSettings.
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }

        if (polarizationType != lnbConfig.getPolarizationType()) {
            lnbConfig.setPolarizationType(polarizationType);
            onSet();
        }
    }

    @Override
    public boolean getTone() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null || lnbConfig.getTone();
    }

    @Override
    public boolean getVoltage() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null || lnbConfig.getVoltage();
    }

    @Override
    public void setTone(boolean tone) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (tone != lnbConfig.getTone()) {
            lnbConfig.setTone(tone);
            onSet();
        }
    }

    @Override
    public void setVoltage(boolean voltage) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (voltage != lnbConfig.getVoltage()) {
            lnbConfig.setVoltage(voltage);
            onSet();
        }
    }

    @Override
    public void setLnbConfig(LnbSettings.LnbConfiguration lnbConfig) {
        // Replaces the configuration directly without calling onSet, so observers and the delegate
        // are not notified.
        SatParameters satellite = getSatellite();
        if (satellite != null) {
            satellite.setLnbConfig(lnbConfig);
        }
    }

    @Override
    public LnbSettings.LnbConfiguration getLnbConfig() {
        SatParameters satellite = getSatellite();
        return satellite != null ? satellite.getLnbConfig() : null;
    }

    @Override
    public void setLnbType(LnbSettings.LnbType lnbType) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (lnbType != lnbConfig.getLnbType()) {
            lnbConfig.setLnbType(lnbType);
            onSet();
        }
    }

    @Override
    public LnbSettings.LnbType getLnbType() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? null : lnbConfig.getLnbType();
    }

    @Override
    public void setSatPosition(LnbSettings.SatPosition satPosition) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (satPosition != lnbConfig.getSatPosition()) {
            lnbConfig.setSatPosition(satPosition);
            onSet();
        }
    }

    @Override
    public LnbSettings.SatPosition getSatPosition() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? null : lnbConfig.getSatPosition();
    }

    @Override
    public void setUbIndex(int ubIndex) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (ubIndex != lnbConfig.getUbIndex()) {
            lnbConfig.setUbIndex(ubIndex);
            onSet();
        }
    }

    @Override
    public int getUbIndex() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return -1;
        }
        // A static DCSS LNB reports -1 even when an index is stored in its configuration.
        return lnbConfig.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC) ?
                -1 : lnbConfig.getUbIndex();
    }

    @Override
    public void setUbFreq(int ubFreq) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (ubFreq != lnbConfig.getUbFreq()) {
            lnbConfig.setUbFreq(ubFreq);
            onSet();
        }
    }


    @Override
    public int getUbFreq() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? -1 : lnbConfig.getUbFreq();
    }

    @Override
    public void setUbMode(UserBand.Mode ubMode) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (ubMode != lnbConfig.getUbMode()) {
            lnbConfig.setUbMode(ubMode);
            onSet();
        }
    }


    @Override
    public UserBand.Mode getUbMode() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? null : lnbConfig.getUbMode();
    }

    @Override
    public void setSwitchType(LnbSettings.SwitchType switchType) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (switchType != lnbConfig.getSwitchType()) {
            lnbConfig.setSwitchType(switchType);
            onSet();
        }
    }

    @Override
    public LnbSettings.SwitchType getSwitchType() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? null : lnbConfig.getSwitchType();
    }

    @Override
    public void setDiseqcPosition(int diseqcPosition) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        if (diseqcPosition != lnbConfig.getDiseqcPosition()) {
            lnbConfig.setDiseqcPosition(diseqcPosition);
            onSet();
        }
    }

    @Override
    public int getDiseqcPosition() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? -1 : lnbConfig.getDiseqcPosition();
    }

    @Override
    public LnbSettings.StaticVoltage getStaticVoltage() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? LnbSettings.StaticVoltage.VOLTAGE_INVALID : lnbConfig.getStaticVoltage();
    }


    @Override
    public void setLnbLOF(LnbSettings.LnbLOF lnbLOF) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }
        // Compared with equals rather than identity, so an equal but distinct LOF object is not
        // applied and triggers no notification.
        if (!lnbConfig.getLnbLof().equals(lnbLOF)) {
            lnbConfig.setLnbLof(lnbLOF);
            onSet();
        }
    }

    @Override
    public LnbSettings.LnbLOF getLnbLOF() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        return lnbConfig == null ? LnbSettings.LnbLOF.getDefaultLOF() : lnbConfig.getLnbLof();
    }

    @Override
    public void setStaticVoltage(LnbSettings.StaticVoltage voltage) {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        if (lnbConfig == null) {
            return;
        }

        if (voltage != lnbConfig.getStaticVoltage()) {
            lnbConfig.setStaticVoltage(voltage);
            onSet();
        }
    }

    @Override
    public void onSet() {
        // Observers are notified first; then the delegate, if still reachable, is asked for a new
        // transponder signal reading with false.
        super.onSet();
        if (mDelegate != null) {
            ISignalLevelDelegate delegate = mDelegate.get();
            if (delegate != null) {
                delegate.requestTpSignal(false);
            }
        }
    }

    @Override
    public String toString() {
        SatParameters satellite = getSatellite();
        LnbSettings.LnbConfiguration lnbConfig = satellite != null ? satellite.getLnbConfig() : null;
        // Empty text when no configuration is available.
        return lnbConfig == null ? "" : lnbConfig.toString();
    }

    @Override
    public void saveSettings() {
        // Persists only the current satellite's LNB configuration; requires init to have created
        // mSettingsDb.
        mSettingsDb.saveLnbSettings();
    }
    //endregion
}
