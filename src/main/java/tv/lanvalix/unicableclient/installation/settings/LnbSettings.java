/*
 * Holds one satellite LNB setup (type, satellite position, user band, switch, polarization, tone,
 * voltage and oscillator frequencies) and turns it into display text, XML and Android parcels.
 * LnbSettings wraps one LnbConfiguration and applies per-type presets in init() at construction.
 * Each of its setters writes through to that configuration and calls onSet only when the value
 * changes. LnbConfiguration and the nested LnbLOF, LOParams and LO form a tree that the copy
 * constructors copy deeply and that is parcelled field by field in a fixed order. Text output
 * depends on two static fields that the string helpers set around a toString call and then
 * restore, and on names that LnbTypeNameResolver.resolveNames must load first.
 */
package tv.lanvalix.unicableclient.installation.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.installation.TpParameters;

/**
 * Change-tracking wrapper around one LnbConfiguration. Getters read through to it, and setters
 * notify through onSet only on a real change.
 */
public class LnbSettings extends ObservableLnbSettings {

    /**
     * The only configuration this object edits. getLnbConfig hands out this same instance, so
     * writes made through it skip the change checks and the onSet calls in the setters below.
     */
    private final LnbConfiguration mLnbConfig;
    /**
     * Static flag read by LnbConfiguration.toString. When true, the text for static dCSS also
     * includes the user band index and frequency. It is shared by every instance and set and reset
     * only by the fullStaticString helpers.
     */
    private static boolean sFullStaticString;
    /**
     * Separator that LnbConfiguration.toString puts between the type name and the details. It is
     * '\n' by default and '/' only while a oneLineString helper runs.
     */
    private static char sLineSeparator = '\n';
    @Override
    public LnbConfiguration getLnbConfig() {
        return mLnbConfig;
    }

    /**
     * Starts from the LnbConfiguration defaults (type UNIVERSAL_ASTRA) and then applies that
     * type's presets, which for ASTRA set tone and voltage on, the same as the defaults.
     */
    public LnbSettings() {
        mLnbConfig = new LnbConfiguration();
        init();
    }

    /**
     * Copies the given configuration, including a new LnbLOF, so later edits don't reach the
     * caller's object. init then overrides preset fields for some types: a WIDEBAND_10410 source
     * always ends with tone off, no switch and a single LOF of 10410, whatever it held. The
     * argument must not be null, since the copy constructor reads its fields.
     */
    public LnbSettings(LnbConfiguration lnbConfiguration) {
        mLnbConfig = new LnbConfiguration(lnbConfiguration);
        init();
    }

    /**
     * A null argument falls back to the default configuration instead of failing. Otherwise the
     * source's configuration is copied deeply, as in the constructor above.
     */
    public LnbSettings(LnbSettings lnbSettings) {
        if (lnbSettings != null)
            mLnbConfig = new LnbConfiguration(lnbSettings.getLnbConfig());
        else
            mLnbConfig = new LnbConfiguration();
        init();
    }

    /**
     * Forces fixed values for types whose settings follow from the type. Universal, dCSS static
     * and dCSS dynamic keep what the configuration already holds. Because it runs after copying,
     * it can overwrite copied values: LNB_TYPE_DSTV_UNIVERSAL always ends with position A, dual
     * LOF 9750/10600 with transition 11900, tone and voltage on, and no switch.
     */
    private void init() {
        //used when setting default initial LnbConfig values
        switch (mLnbConfig.getLnbType()) {
            case LNB_TYPE_UNIVERSAL:
                break;
            case LNB_TYPE_DCSS_DYNAMIC:
                break;
            case LNB_TYPE_DCSS_STATIC:
                break;
            // Wideband types get a single oscillator at the value in the type's name, tone off and
            // no switch.
            case LNB_TYPE_WIDEBAND_10400:
                mLnbConfig.setTone(false);
                mLnbConfig.setSwitchType(SwitchType.SWITCH_NONE);
                mLnbConfig.getLnbLof().setMode(LnbLOF.LofMode.SINGLE);
                mLnbConfig.getLnbLof().setSingleLof(10400);
                break;
            case LNB_TYPE_WIDEBAND_10410:
                mLnbConfig.setTone(false);
                mLnbConfig.setSwitchType(SwitchType.SWITCH_NONE);
                mLnbConfig.getLnbLof().setMode(LnbLOF.LofMode.SINGLE);
                mLnbConfig.getLnbLof().setSingleLof(10410);
                break;
            // Uses the same 9750/10600 pair as DSTV universal but transition 11850
            // (DEFAULT_TRANSITION_LO_SMARTLNB). Tone, voltage and switch are left unchanged.
            case LNB_TYPE_DCSS_DYNAMIC_DSTV:
                mLnbConfig.getLnbLof().setMode(LnbLOF.LofMode.DUAL);
                mLnbConfig.getLnbLof().getDualLof().setLof1(9750);
                mLnbConfig.getLnbLof().getDualLof().setLof2(10600);
                mLnbConfig.getLnbLof().getDualLof().setTransFreq(11850);
                break;
            case LNB_TYPE_DSTV_UNIVERSAL:
                mLnbConfig.setSatPosition(SatPosition.A);
                mLnbConfig.getLnbLof().setMode(LnbLOF.LofMode.DUAL);
                mLnbConfig.getLnbLof().getDualLof().setLof1(9750);
                mLnbConfig.getLnbLof().getDualLof().setLof2(10600);
                mLnbConfig.getLnbLof().getDualLof().setTransFreq(11900);
                mLnbConfig.setTone(true);
                mLnbConfig.setVoltage(true);
                mLnbConfig.setSwitchType(SwitchType.SWITCH_NONE);
                break;
            case LNB_TYPE_UNIVERSAL_ASTRA:
                mLnbConfig.setTone(true);
                mLnbConfig.setVoltage(true);
                break;
        }
    }

    /**
     * Parses through LnbSettingsJsonSerialization, then promotes a plain UNIVERSAL type to
     * UNIVERSAL_ASTRA when its LOF mode is UNIVERSAL and both tone and voltage are on. Example:
     * UNIVERSAL with mode UNIVERSAL, tone true and voltage false stays UNIVERSAL, but the same
     * with voltage true comes back as UNIVERSAL_ASTRA. The two types compare, print and name
     * differently in LnbConfiguration, so this step changes what later code sees.
     */
    public static LnbConfiguration parseLnbConfigFromJson(JSONObject jsonLnbSettings) {
        LnbSettingsJsonSerialization serialization = new LnbSettingsJsonSerialization(jsonLnbSettings);
        LnbConfiguration lnbConfig = serialization.parseLnbSettings();
        if (lnbConfig.getLnbType().equals(LnbType.LNB_TYPE_UNIVERSAL) &&
                lnbConfig.getLnbLof().getMode().equals(LnbLOF.LofMode.UNIVERSAL) &&
                lnbConfig.getTone() && lnbConfig.getVoltage()) {
            lnbConfig.setLnbType(LnbType.LNB_TYPE_UNIVERSAL_ASTRA);
        }
        return lnbConfig;
    }

    /**
     * Delegates entirely to the serializer. This method does not undo the ASTRA promotion made in
     * parseLnbConfigFromJson.
     */
    public static JSONObject dumpLnbConfigToJson(LnbConfiguration lnbConfig) throws JSONException {
        return LnbSettingsJsonSerialization.dumpLnbConfigToJson(lnbConfig);
    }

    /**
     * Every setter here follows this pattern: compare with the stored value, then write and call
     * onSet only on a change, so setting the current value sends no notification. Changing the
     * type does not rerun init, so that type's presets are not applied.
     */
    @Override
    public void setLnbType(LnbType lnbType) {
        if (lnbType != mLnbConfig.getLnbType()) {
            mLnbConfig.setLnbType(lnbType);
            onSet();
        }
    }

    @Override
    public LnbType getLnbType() {
        return mLnbConfig.getLnbType();
    }

    @Override
    public void setSatPosition(SatPosition satPosition) {
        if (satPosition != mLnbConfig.getSatPosition()) {
            mLnbConfig.setSatPosition(satPosition);
            onSet();
        }
    }

    @Override
    public SatPosition getSatPosition() {
        return mLnbConfig.getSatPosition();
    }

    @Override
    public void setUbIndex(int ubIndex) {
        if (ubIndex != mLnbConfig.getUbIndex()) {
            mLnbConfig.setUbIndex(ubIndex);
            onSet();
        }
    }

    @Override
    public int getUbIndex() {
        return mLnbConfig.getUbIndex();
    }

    @Override
    public void setUbFreq(int ubFreq) {
        if (ubFreq != mLnbConfig.getUbFreq()) {
            mLnbConfig.setUbFreq(ubFreq);
            onSet();
        }
    }

    @Override
    public int getUbFreq() {
        return mLnbConfig.getUbFreq();
    }

    @Override
    public void setUbMode(UserBand.Mode ubMode) {
        if (ubMode != mLnbConfig.getUbMode()) {
            mLnbConfig.setUbMode(ubMode);
            onSet();
        }
    }

    @Override
    public UserBand.Mode getUbMode() {
        return mLnbConfig.getUbMode();
    }

    @Override
    public void setLnbConfig(LnbConfiguration lnbConfig) {
        // do nothing
    }

    @Override
    public void setSwitchType(SwitchType switchType) {
        if (switchType != mLnbConfig.getSwitchType()) {
            mLnbConfig.setSwitchType(switchType);
            onSet();
        }
    }

    @Override
    public SwitchType getSwitchType() {
        return mLnbConfig.getSwitchType();
    }

    @Override
    public void setDiseqcPosition(int diseqcPosition) {
        if (diseqcPosition != mLnbConfig.getDiseqcPosition()) {
            mLnbConfig.setDiseqcPosition(diseqcPosition);
            onSet();
        }
    }

    @Override
    public int getDiseqcPosition() {
        return mLnbConfig.getDiseqcPosition();
    }

    @Override
    public PolarizationType getPolarizationType() {
        return mLnbConfig.getPolarizationType();
    }

    @Override
    public void setPolarizationType(PolarizationType polarizationType) {
        if (polarizationType != mLnbConfig.getPolarizationType()) {
            mLnbConfig.setPolarizationType(polarizationType);
            onSet();
        }
    }

    @Override
    public void setTone(boolean tone) {
        if (tone != mLnbConfig.getTone()) {
            mLnbConfig.setTone(tone);
            onSet();
        }
    }

    @Override
    public void setVoltage(boolean voltage) {
        if (voltage != mLnbConfig.getVoltage()) {
            mLnbConfig.setVoltage(voltage);
            onSet();
        }
    }

    @Override
    public boolean getTone() {
        return mLnbConfig.getTone();
    }

    @Override
    public boolean getVoltage() {
        return mLnbConfig.getVoltage();
    }

    @Override
    protected void saveSettings() {
    }

    public TpParameters.FrequencyBand getFrequencyBand() {
        return mLnbConfig.getFrequencyBand();
    }

    @Override
    public StaticVoltage getStaticVoltage() {
        return mLnbConfig.getStaticVoltage();
    }

    /**
     * The comparison uses LnbLOF.equals, which checks only the fields used by the current mode. A
     * new LOF that differs only in ignored fields, such as singleLof while both are DUAL, is not
     * stored. On a change the given object itself is stored, not a copy, so later edits to it
     * change this configuration.
     */
    @Override
    public void setLnbLOF(LnbLOF lnbLOF) {
        if (!mLnbConfig.getLnbLof().equals(lnbLOF)) {
            mLnbConfig.setLnbLof(lnbLOF);
            onSet();
        }
    }

    @Override
    public LnbLOF getLnbLOF() {
        return mLnbConfig.getLnbLof();
    }

    @Override
    public void setStaticVoltage(StaticVoltage staticVoltage) {
        if (staticVoltage != mLnbConfig.getStaticVoltage()) {
            mLnbConfig.setStaticVoltage(staticVoltage);
            onSet();
        }
    }

    @Override
    protected void onSet() {
        super.onSet();
    }

    /**
     * Swaps the static separator to '/' so toString returns a single line, then restores '\n'. The
     * restore is needed because the separator is static; without it, every later toString in the
     * process would stay on one line. Example: a DiSEqC 1.0 setup prints the type name, then '/'
     * instead of a newline, then "DiSEqC-1.0-A" and the LOF text.
     */
    public String oneLineString() {
        sLineSeparator = '/';
        final String s = toString();
        sLineSeparator = '\n';
        return s;
    }

    /**
     * Sets the full-static flag and calls oneLineString. The result is a single line that, for
     * static dCSS, also carries the user band index and frequency; the flag is cleared afterwards.
     */
    public String fullStaticString() {
        sFullStaticString = true;
        final String s = oneLineString();
        sFullStaticString = false;
        return s;
    }

    /**
     * Static counterpart for a bare LnbConfiguration, with the same flag and separator handling.
     */
    public static String fullStaticString(LnbConfiguration lnbConfig) {
        sFullStaticString = true;
        final String s = oneLineString(lnbConfig);
        sFullStaticString = false;
        return s;
    }

    /**
     * Same separator swap as the instance method, but for a given configuration, so it can be used
     * without an LnbSettings wrapper.
     */
    public static String oneLineString(LnbConfiguration lnbConfig) {
        sLineSeparator = '/';
        final String s = lnbConfig.toString();
        sLineSeparator = '\n';
        return s;
    }


    public String toXml() {
        return mLnbConfig.toXml();
    }

    /**
     * True for the five non-dCSS types: UNIVERSAL, UNIVERSAL_ASTRA, both WIDEBAND types and
     * DSTV_UNIVERSAL. The three dCSS types give false. The argument must not be null.
     */
    public static boolean isUniversalLnb(LnbSettings lnbSettings) {
        return lnbSettings.getLnbType() == LnbType.LNB_TYPE_UNIVERSAL ||
                lnbSettings.getLnbType() == LnbType.LNB_TYPE_WIDEBAND_10400 ||
                lnbSettings.getLnbType() == LnbType.LNB_TYPE_WIDEBAND_10410 ||
                lnbSettings.getLnbType() == LnbType.LNB_TYPE_DSTV_UNIVERSAL ||
                lnbSettings.getLnbType() == LnbType.LNB_TYPE_UNIVERSAL_ASTRA;
    }

    /**
     * Subset of isUniversalLnb that holds only the two wideband types.
     */
    public static boolean isUniversalWidebandLnb(LnbSettings lnbSettings) {
        return (lnbSettings.getLnbType() == LnbType.LNB_TYPE_WIDEBAND_10400 ||
                lnbSettings.getLnbType() == LnbType.LNB_TYPE_WIDEBAND_10410);
    }

    @Override
    public String toString() {
        return mLnbConfig.toString();
    }

    /**
     * Equality is that of the wrapped configurations, so two wrappers match whenever
     * LnbConfiguration.equals does, and that check ignores fields the type doesn't use.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof LnbSettings)) {
            return false;
        }

        LnbSettings rhs = (LnbSettings) obj;

        return mLnbConfig.equals(rhs.getLnbConfig());
    }

    /**
     * Data holder for one LNB setup. Its setters do no validation, and which fields matter depends
     * on lnbType: the user band fields for dCSS types, and the switch and DiSEqC position for the
     * others, as toString and equals show.
     */
    public static class LnbConfiguration implements Parcelable, Serializable {

        /**
         * -1 marks that no user band is chosen. toString prints it as though the index were 0.
         */
        public static final int UB_INDEX_INVALID = -1;
        public static final int DISEQC_POS_INVALID = -1;

        LnbType lnbType;
        SatPosition satPosition;
        int ubIndex;
        int ubFreq;
        UserBand.Mode ubMode;
        SwitchType switchType;
        int diseqcPosition;
        PolarizationType polarizationType;
        boolean tone;
        boolean voltage;
        StaticVoltage staticVoltage;
        LnbLOF lnbLof;
        /**
         * Preset oscillator and transition values. getDefaultLOF uses LOW, HIGH and TRANSITION_LO,
         * and init uses the SMARTLNB and DSTV transitions. The name resolver calls a single LOF at
         * or below C_BAND "C-band" and one equal to either WIDEBAND value "Wideband".
         */
        public static final int DEFAULT_LOF_LOW = 9750;
        public static final int DEFAULT_LOF_HIGH = 10600;
        public static final int DEFAULT_TRANSITION_LO = 11700;
        public static final int DEFAULT_TRANSITION_LO_SMARTLNB = 11850;
        public static final int DEFAULT_TRANSITION_LO_DSTV_UNIVERSAL_LNB = 11900;
        public static final int DEFAULT_LOF_C_BAND = 5150;

        public static final int DEFAULT_LOF_WIDEBAND_1 = 10400;
        public static final int DEFAULT_LOF_WIDEBAND_2 = 10410;


        /**
         * Starting value of every LOParams field until it is set.
         */
        public static final int LOF_UNSET =  -1;

            LnbType getLnbType() {
                return lnbType;
            }

        void setTone(boolean tone) {
            this.tone = tone;
        }

        void setVoltage(boolean voltage) {
            this.voltage = voltage;
        }

        void setLnbType(LnbType lnbType) { this.lnbType = lnbType; }

        SatPosition getSatPosition() {
            return satPosition;
        }

        void setSatPosition(SatPosition satPosition) { this.satPosition = satPosition; }

        int getUbIndex() {
            return ubIndex;
        }

        void setUbIndex(int ubIndex) { this.ubIndex = ubIndex; }

        int getUbFreq() {
            return ubFreq;
        }

        void setUbFreq(int ubFreq) {
            this.ubFreq = ubFreq;
        }

        UserBand.Mode getUbMode() {
            return ubMode;
        }

        void setUbMode(UserBand.Mode ubMode) {
            this.ubMode = ubMode;
        }

        SwitchType getSwitchType() {
            return switchType;
        }

        void setSwitchType(SwitchType switchType) { this.switchType = switchType; }

        int getDiseqcPosition() {
            return diseqcPosition;
        }

        void setDiseqcPosition(int diseqcPosition) { this.diseqcPosition = diseqcPosition; }

        PolarizationType getPolarizationType() {
            return polarizationType;
        }

        void setPolarizationType(PolarizationType polarizationType) { this.polarizationType = polarizationType; }

        boolean getTone() {
            return tone;
        }

        boolean getVoltage() {
            return voltage;
        }

        StaticVoltage getStaticVoltage() {
            return staticVoltage;
        }

        void setStaticVoltage(StaticVoltage staticVoltage) {
            this.staticVoltage = staticVoltage;
        }

        public LnbLOF getLnbLof() {
            return lnbLof;
        }

        public void setLnbLof(LnbLOF lnbLof) {
            this.lnbLof = lnbLof;
        }

        /**
         * Defaults: UNIVERSAL_ASTRA at position A with DiSEqC 1.0, user band 0 at frequency 0 in
         * mode UC1, linear polarization, tone and voltage on, 13V static voltage and the default
         * universal LOF.
         */
        public LnbConfiguration() {
            lnbType = LnbType.LNB_TYPE_UNIVERSAL_ASTRA;
            satPosition = SatPosition.A;
            ubIndex = 0;
            ubFreq = 0;
            ubMode = UserBand.Mode.UC1;
            switchType = SwitchType.SWITCH_DISEQC_10;
            diseqcPosition = 0;
            polarizationType = PolarizationType.LINEAR;
            tone = true;
            voltage = true;
            staticVoltage = StaticVoltage.VOLTAGE_13V;
            lnbLof = LnbLOF.getDefaultLOF();
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
         * field means changing both; otherwise every later field is read into the wrong slot.
         * Enums are sent as serializables, so they are matched by name rather than by their
         * numeric code.
         */
        LnbConfiguration(Parcel in) {

            lnbType = (LnbType) in.readSerializable();
            satPosition = (SatPosition) in.readSerializable();
            ubIndex = in.readInt();
            ubFreq = in.readInt();
            ubMode = (UserBand.Mode) in.readSerializable();
            switchType = (SwitchType) in.readSerializable();
            diseqcPosition = in.readInt();
            polarizationType = (PolarizationType) in.readSerializable();
            // Booleans travel as ints with 1 meaning true; any other value reads as false.
            tone = in.readInt() == 1;
            voltage = in.readInt() == 1;
            staticVoltage = (StaticVoltage) in.readSerializable();
            lnbLof = in.readParcelable(LnbLOF.class.getClassLoader());
        }

        /**
         * Builds the configuration from numeric codes, matching each one against the enum's
         * getValue rather than its ordinal: UNIVERSAL_ASTRA has code 7 although it is declared
         * first. Codes for type, position, user band mode or switch that match nothing leave that
         * field null. Unknown polarization falls back to LINEAR and unknown static voltage to
         * VOLTAGE_INVALID. The LOF object is stored as given, not copied.
         */
        public LnbConfiguration(int lnbType_, int sat_position_, int ub_index_, int ub_freq_, int ub_mode_, int switch_type_, int diseqc_position_,
                                LnbLOF lnb_lof, boolean tone_, boolean voltage_, int polarization_, int static_voltage_) {

            if (lnbType_ == LnbType.LNB_TYPE_UNIVERSAL.getValue()) {
                lnbType = LnbType.LNB_TYPE_UNIVERSAL;
            } else if (lnbType_ == LnbType.LNB_TYPE_DCSS_STATIC.getValue()) {
                lnbType = LnbType.LNB_TYPE_DCSS_STATIC;
            } else if (lnbType_ == LnbType.LNB_TYPE_DCSS_DYNAMIC.getValue()) {
                lnbType = LnbType.LNB_TYPE_DCSS_DYNAMIC;
            } else if (lnbType_ == LnbType.LNB_TYPE_WIDEBAND_10400.getValue()) {
                lnbType = LnbType.LNB_TYPE_WIDEBAND_10400;
            } else if (lnbType_ == LnbType.LNB_TYPE_WIDEBAND_10410.getValue()) {
                lnbType = LnbType.LNB_TYPE_WIDEBAND_10410;
            } else if (lnbType_ == LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV.getValue()) {
                lnbType = LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV;
            } else if (lnbType_ == LnbType.LNB_TYPE_DSTV_UNIVERSAL.getValue()) {
                lnbType = LnbType.LNB_TYPE_DSTV_UNIVERSAL;
            } else if (lnbType_ == LnbType.LNB_TYPE_UNIVERSAL_ASTRA.getValue()) {
                lnbType = LnbType.LNB_TYPE_UNIVERSAL_ASTRA;
            }

            if (sat_position_ == SatPosition.A.getValue()) {
                satPosition = SatPosition.A;
            } else if (sat_position_ == SatPosition.B.getValue()) {
                satPosition = SatPosition.B;
            } else if (sat_position_ == SatPosition.C.getValue()) {
                satPosition = SatPosition.C;
            } else if (sat_position_ == SatPosition.D.getValue()) {
                satPosition = SatPosition.D;
            }

            ubIndex = ub_index_;
            ubFreq = ub_freq_;

            if (ub_mode_ == UserBand.Mode.DISABLED.getValue()) {
                ubMode = UserBand.Mode.DISABLED;
            } else if (ub_mode_ == UserBand.Mode.UC1.getValue()) {
                ubMode = UserBand.Mode.UC1;
            } else if (ub_mode_ == UserBand.Mode.UC2.getValue()) {
                ubMode = UserBand.Mode.UC2;
            } else if (ub_mode_ == UserBand.Mode.UC1UC2.getValue()) {
                ubMode = UserBand.Mode.UC1UC2;
            } else if (ub_mode_ == UserBand.Mode.STATIC.getValue()) {
                ubMode = UserBand.Mode.STATIC;
            } else if (ub_mode_ == UserBand.Mode.SCRSKYQ.getValue()) {
                ubMode = UserBand.Mode.SCRSKYQ;
            }

            if (switch_type_ == SwitchType.SWITCH_NONE.getValue()) {
                switchType = SwitchType.SWITCH_NONE;
            } else if (switch_type_ == SwitchType.SWITCH_MINI_DISEQC.getValue()) {
                switchType = SwitchType.SWITCH_MINI_DISEQC;
            } else if (switch_type_ == SwitchType.SWITCH_DISEQC_10.getValue()) {
                switchType = SwitchType.SWITCH_DISEQC_10;
            } else if (switch_type_ == SwitchType.SWITCH_DISEQC_11.getValue()) {
                switchType = SwitchType.SWITCH_DISEQC_11;
            }

            diseqcPosition = diseqc_position_;
            lnbLof = lnb_lof;
            tone = tone_;
            voltage = voltage_;

            // Unknown polarization codes, as well as 0, become LINEAR.
            if (polarization_ == PolarizationType.CIRCULAR.getValue()) {
                polarizationType = PolarizationType.CIRCULAR;
            } else if (polarization_ == PolarizationType.REV_CIRCULAR.getValue()) {
                polarizationType = PolarizationType.REV_CIRCULAR;
            } else {
                polarizationType = PolarizationType.LINEAR;
            }

            if (static_voltage_ == StaticVoltage.VOLTAGE_0V.getValue()) {
                staticVoltage = StaticVoltage.VOLTAGE_0V;
            } else if (static_voltage_ == StaticVoltage.VOLTAGE_13V.getValue()) {
                staticVoltage = StaticVoltage.VOLTAGE_13V;
            } else if (static_voltage_ == StaticVoltage.VOLTAGE_18V.getValue()) {
                staticVoltage = StaticVoltage.VOLTAGE_18V;
            } else {
                staticVoltage = StaticVoltage.VOLTAGE_INVALID;
            }
        }

        /**
         * Copies every scalar and enum field and builds a new LnbLOF, so the copy's oscillator
         * values are independent of the source. config must be non-null, and so must its lnbLof
         * and that LOF's dualLof and lo, because the LnbLOF copy reads them.
         */
        public LnbConfiguration(LnbConfiguration config) {
            lnbType = config.lnbType;
            satPosition = config.satPosition;
            ubIndex = config.ubIndex;
            ubFreq = config.ubFreq;
            ubMode = config.ubMode;
            switchType = config.switchType;
            diseqcPosition = config.diseqcPosition;
            polarizationType = config.polarizationType;
            tone = config.tone;
            voltage = config.voltage;
            staticVoltage = config.staticVoltage;

            lnbLof = new LnbLOF(config.lnbLof);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here is the wire format that LnbConfiguration(Parcel) reads back. The LnbLOF
         * is written as a nested parcelable with flags 0.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(lnbType);
            dest.writeSerializable(satPosition);
            dest.writeInt(ubIndex);
            dest.writeInt(ubFreq);
            dest.writeSerializable(ubMode);
            dest.writeSerializable(switchType);
            dest.writeInt(diseqcPosition);
            dest.writeSerializable(polarizationType);
            dest.writeInt(tone ? 1 : 0);
            dest.writeInt(voltage ? 1 : 0);
            dest.writeSerializable(staticVoltage);
            dest.writeParcelable(lnbLof, 0);
        }

        /**
         * Required by the Parcelable contract for unmarshalling; newArray only allocates the
         * array.
         */
        public static final Creator<LnbConfiguration> CREATOR = new Creator<LnbConfiguration>() {
            @Override
            public LnbConfiguration createFromParcel(Parcel in) {
                return new LnbConfiguration(in);
            }

            @Override
            public LnbConfiguration[] newArray(int size) {
                return new LnbConfiguration[size];
            }
        };

        /**
         * Builds an <lnb> element by appending fixed tags. Every value written is either an enum
         * mapped to a literal or a number.
         */
        public String toXml() {
            StringBuilder xml = new StringBuilder();
            xml.append("<lnb>");

            xml.append("<type>");

            // Both universal types write the same "universal" text, so the XML does not tell the
            // Astra variant apart.
            switch (lnbType) {
                case LNB_TYPE_UNIVERSAL: // fallthrough
                case LNB_TYPE_UNIVERSAL_ASTRA:
                    xml.append("universal");
                    break;

                case LNB_TYPE_DCSS_STATIC:
                    xml.append("static");
                    break;

                case LNB_TYPE_DCSS_DYNAMIC:
                    xml.append("unicable");
                    break;
                case LNB_TYPE_WIDEBAND_10400:
                    xml.append("wideband_10400");
                    break;
                case LNB_TYPE_WIDEBAND_10410:
                    xml.append("wideband_10410");
                    break;
                case LNB_TYPE_DCSS_DYNAMIC_DSTV:
                    xml.append("dynamic_dstv");
                    break;
                case LNB_TYPE_DSTV_UNIVERSAL:
                    xml.append("dstv_universal");
                    break;
            }

            xml.append("</type>");

            xml.append("<poltype>");

            switch (polarizationType) {
                case LINEAR:
                    xml.append("linear");
                    break;
                case CIRCULAR:
                    xml.append("circular");
                    break;
                case REV_CIRCULAR:
                    xml.append("circular_inverted");
                    break;
            }

            xml.append("</poltype>");

            // satpos is written only when the switch is DiSEqC 1.0. Other switch types, including
            // mini DiSEqC, leave it out.
            if (switchType.equals(SwitchType.SWITCH_DISEQC_10)) {
                xml.append("<satpos>");
                xml.append(satPosition.toString());
                xml.append("</satpos>");
            }

            // Written 1-based: ubIndex 0 gives "<ub_index>1</ub_index>", and UB_INDEX_INVALID (-1)
            // gives 0.
            xml.append("<ub_index>" + String.valueOf(ubIndex + 1) + "</ub_index>");

            xml.append("<protocol>");

            // Only UC1, UC2 and SCRSKYQ have protocol numbers (1, 2 and 3). DISABLED, UC1UC2 and
            // STATIC leave <protocol></protocol> empty.
            switch (ubMode) {
                case UC1:
                    xml.append("1");
                    break;

                case UC2:
                    xml.append("2");
                    break;

                case SCRSKYQ:
                    xml.append("3");
                    break;
            }

            xml.append("</protocol>");

            xml.append("<diseqc_proto>");

            // Mini DiSEqC has no case here, so it produces an empty <diseqc_proto></diseqc_proto>.
            switch (switchType) {
                case SWITCH_NONE:
                    xml.append("off");
                    break;

                case SWITCH_DISEQC_10:
                    xml.append("1.0");
                    break;

                case SWITCH_DISEQC_11:
                    xml.append("1.1");
                    break;
            }

            xml.append("</diseqc_proto>");

            // The port is the raw diseqcPosition, not shifted by one the way ub_index is.
            if (switchType.equals(SwitchType.SWITCH_DISEQC_11)) {
                xml.append("<diseqc11_port>");
                xml.append(String.valueOf(diseqcPosition));
                xml.append("</diseqc11_port>");
            }

            xml.append("<ub_frequency>" + String.valueOf(ubFreq) + "</ub_frequency>");

            // The attribute strings stay empty unless the mode needs them, so the <lo> tag gets
            // only its own mode's attributes. Locale.ENGLISH keeps the digits ASCII whatever the
            // device locale is. Example: DUAL 9750/10600/11850 gives <lo type="duallo" lof1="9750"
            // lof2="10600" lot="11850">.
            String lor = "", loh = "", lot = "";
            String type = "universal";
            switch (lnbLof.getMode()) {
                case SINGLE:
                    type = "singlelo";
                    lor = String.format(Locale.ENGLISH, " lof=\"%d\"", lnbLof.singleLof);
                    break;
                case DUAL:
                    type = "duallo";
                    lor = String.format(Locale.ENGLISH, " lof1=\"%d\"", lnbLof.dualLof.lof1);
                    loh = String.format(Locale.ENGLISH, " lof2=\"%d\"", lnbLof.dualLof.lof2);
                    lot = String.format(Locale.ENGLISH, " lot=\"%d\"", lnbLof.dualLof.transFreq);
                    break;
                case CASS:
                    type = "cass";
                    break;
                case THREE_LO:
                    type = "otimizado";
                    break;
                // PROGRAMMABLE keeps the type "universal" and adds per-polarization child elements
                // below instead of attributes. UNIVERSAL, INVALID and DUAL_LOT have no case, so
                // they also come out as "universal" with no attributes.
                case PROGRAMMABLE:
                    break;
            }

            xml.append(String.format(Locale.ENGLISH, "<lo type=\"%s\"%s%s%s>", type, lor, loh, lot));
            // In this mode lnbLof.lo and both of its sets must be non-null.
            if (lnbLof.getMode().equals(LnbLOF.LofMode.PROGRAMMABLE)) {
                xml.append(String.format(Locale.ENGLISH, "<vertical lof1=\"%d\" lof2=\"%d\" lot=\"%d\" />",
                        lnbLof.getLo().getV().getLof1(), lnbLof.getLo().getV().getLof2(), lnbLof.getLo().getV().getTransFreq()));
                xml.append(String.format(Locale.ENGLISH, "<horizontal lof1=\"%d\" lof2=\"%d\" lot=\"%d\" />",
                        lnbLof.getLo().getH().getLof1(), lnbLof.getLo().getH().getLof2(), lnbLof.getLo().getH().getTransFreq()));

            }
            xml.append("</lo>");

            // String.valueOf writes "true" or "false".
            xml.append("<tone>" + String.valueOf(tone) + "</tone>");

            xml.append("<voltage>" + String.valueOf(voltage) + "</voltage>");

            xml.append("</lnb>");

            return xml.toString();
        }

        /**
         * Output is the resolved type name, then details for that type, then the LOF text from
         * LnbLOF.toString, shaped by the static separator and the full-static flag. Example for
         * DCSS_DYNAMIC at position B with ubIndex 3 and frequency 1420: "dCSS Sat B", a newline,
         * "UB:4 ", the user band mode text, "-1420MHz", a space and the LOF text.
         */
        @Override
        public String toString() {
            final StringBuilder line = new StringBuilder();
            line.append(LnbTypeNameResolver.getName(this));
            switch (getLnbType()) {
                case LNB_TYPE_DCSS_STATIC:
                    line.append(sLineSeparator);
                    if (sFullStaticString) {
                        line.append("UB:");
                        int ubIndex = getUbIndex();
                        // An invalid index is replaced by 0 before the +1, so -1 prints "UB:1",
                        // the same as index 0.
                        line.append(((ubIndex != UB_INDEX_INVALID) ? ubIndex : 0) + 1);
                        line.append(" ");
                        line.append(getUbFreq());
                        line.append("MHz ");
                    }
                    line.append(getStaticVoltage().toString());
                    break;
                case LNB_TYPE_DCSS_DYNAMIC:
                case LNB_TYPE_DCSS_DYNAMIC_DSTV:
                    line.append(" Sat ").append(getSatPosition().toString());
                    line.append(sLineSeparator);
                    line.append("UB:");
                    {
                        int ubIndex = getUbIndex();
                        // DSTV smart LNB indexes are printed as stored, plain dynamic ones
                        // 1-based: index 2 prints "UB:2" for DSTV and "UB:3" otherwise.
                        ubIndex = (ubIndex != UB_INDEX_INVALID) ? ubIndex : 0;
                        line.append(!getLnbType().equals(LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV) ? ubIndex + 1 : ubIndex);
                    }
                    line.append(" ");
                    line.append(getUbMode().toString());
                    line.append("-").append(getUbFreq()).append("MHz");
                    break;
                // Universal, wideband and DSTV universal types show the switch only for DiSEqC 1.0
                // or 1.1. No switch and mini DiSEqC add nothing after the separator.
                default:
                    line.append(sLineSeparator);
                    if (getSwitchType() == SwitchType.SWITCH_DISEQC_10) {
                        line.append("DiSEqC-1.0-");
                        line.append(getSatPosition().toString());
                    } else if (getSwitchType() == SwitchType.SWITCH_DISEQC_11) {
                        line.append(String.format(" DiSEqC-1.1-%d",getDiseqcPosition()));
                    }
                    break;
            }
            line.append(" ").append(getLnbLof().toString());
            return line.toString();
        }

        /**
         * Compares type and LOF first, then only the fields that matter for that type. UNIVERSAL
         * also compares polarization, tone and voltage, but UNIVERSAL_ASTRA does not; both then
         * compare the switch type and the position that switch uses. Wideband and DSTV universal
         * types are equal as soon as type and LOF match. Example: two ASTRA configurations that
         * differ only in tone are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof LnbConfiguration)) {
                return false;
            }

            LnbConfiguration rhs = (LnbConfiguration) obj;

            final LnbType lnbType = getLnbType();
            if (lnbType != rhs.getLnbType()) return false;
            if (!lnbLof.equals(rhs.lnbLof)) return false;

            if (lnbType == LnbType.LNB_TYPE_UNIVERSAL || lnbType == LnbType.LNB_TYPE_UNIVERSAL_ASTRA) {
                if (lnbType == LnbType.LNB_TYPE_UNIVERSAL) {
                    if (polarizationType != rhs.polarizationType) return false;
                    if (tone != rhs.tone) return false;
                    if (voltage != rhs.voltage) return false;
                }
                if (getSwitchType() != rhs.getSwitchType()) return false;
                // Mini DiSEqC and DiSEqC 1.0 compare the satellite position, DiSEqC 1.1 compares
                // the port, and no switch compares nothing more.
                switch (getSwitchType()) {
                    case SWITCH_DISEQC_10:
                    case SWITCH_MINI_DISEQC:
                        return getSatPosition() == rhs.getSatPosition();
                    case SWITCH_DISEQC_11:
                        return getDiseqcPosition() == rhs.getDiseqcPosition();
                    default:
                        return true;
                }
            } else if (lnbType == LnbType.LNB_TYPE_DCSS_STATIC) {
                return staticVoltage.equals(rhs.staticVoltage) &&
                        getUbIndex() == rhs.getUbIndex() &&
                        getUbFreq() == rhs.getUbFreq() &&
                        getUbMode() == rhs.getUbMode() &&
                        getSatPosition() == rhs.getSatPosition();
            } else if (lnbType == LnbType.LNB_TYPE_DCSS_DYNAMIC || lnbType == LnbType.LNB_TYPE_DCSS_DYNAMIC_DSTV) {

                return getUbIndex() == rhs.getUbIndex() &&
                        getUbFreq() == rhs.getUbFreq() &&
                        getUbMode() == rhs.getUbMode() &&
                        getSatPosition() == rhs.getSatPosition();
            }
            return true;
        }

        /**
         * Delegates to OduCom.GetFrequencyBandForConfig with this configuration.
         */
        TpParameters.FrequencyBand getFrequencyBand() {
            return OduCom.GetFrequencyBandForConfig(this);
        }

        /**
         * Caches display names in a static SparseArray keyed by string resource id. getName reads
         * only this cache, so resolveNames must be called with a Context first. Before that,
         * names.get returns null and StringUtils.capitalize passes null through, so those names
         * come back null.
         */
        public static class LnbTypeNameResolver {
            static final SparseArray<String> names = new SparseArray<>();

            /**
             * Copies the current configuration before setting the locale, so the app's own
             * Resources keep their locale. The returned Resources look up strings in
             * desiredLocale.
             */
            static Resources getLocalizedResources(Context context, Locale desiredLocale) {
                Configuration conf = context.getResources().getConfiguration();
                conf = new Configuration(conf);
                conf.setLocale(desiredLocale);
                Context localizedContext = context.createConfigurationContext(conf);
                return localizedContext.getResources();
            }

            /**
             * Refills the three cached names for the current locale, storing the English strings
             * instead when the locale is Arabic. Calling it again after a locale change overwrites
             * the earlier entries.
             */
            static void resolveNames(Context context) {
                final Resources res = context.getResources();
                final Resources resEn = getLocalizedResources(context, new Locale("en"));
                Configuration config = res.getConfiguration();
                if (config.locale.getLanguage().equals("ar")) {
                    // Arabic locale: use the English names
                    names.put(R.string.universal, resEn.getString(R.string.universal));
                    names.put(R.string.dcss_static, resEn.getString(R.string.dcss_static));
                    names.put(R.string.band_wide, resEn.getString(R.string.band_wide));
                } else {
                    names.put(R.string.universal, context.getString(R.string.universal));
                    names.put(R.string.dcss_static, context.getString(R.string.dcss_static));
                    names.put(R.string.band_wide, context.getString(R.string.band_wide));
                }
            }

            /**
             * Returns fixed English labels for the dCSS and DSTV types, and cached resource names
             * for wideband, static dCSS and Astra universal. For plain UNIVERSAL the name is
             * derived from the LOF through getLnbLofName.
             */
            public static String getName(LnbConfiguration lnbConfig) {
                final LnbType lnbType = lnbConfig.getLnbType();
                switch (lnbType) {
                    case LNB_TYPE_WIDEBAND_10400:
                    case LNB_TYPE_WIDEBAND_10410:
                        return StringUtils.capitalize(names.get(R.string.band_wide));
                    case LNB_TYPE_DCSS_DYNAMIC:
                        return "dCSS";
                    case LNB_TYPE_DCSS_STATIC:
                        return StringUtils.capitalize(names.get(R.string.dcss_static));
                    case LNB_TYPE_UNIVERSAL:
                        return getLnbLofName(lnbConfig.lnbLof);
                    case LNB_TYPE_UNIVERSAL_ASTRA:
                        return StringUtils.capitalize(names.get(R.string.universal));
                    case LNB_TYPE_DCSS_DYNAMIC_DSTV:
                        return "DSTV Smart LNB";
                    case LNB_TYPE_DSTV_UNIVERSAL:
                        return "DSTV Universal LNB";
                }
                return "";
            }

            /**
             * Names a LOF by its mode. For SINGLE the thresholds are checked in order: at or below
             * 5150 gives "C-band", at or above 19250 gives "Ka-band", exactly 10400 or 10410 gives
             * "Wideband", and anything else, such as 9750, gives "Ku-band". PROGRAMMABLE returns
             * the universal name when isUniversalLnb holds.
             */
            public static String getLnbLofName(LnbLOF lofs) {
                switch (lofs.getMode()) {
                    case SINGLE:
                        if (lofs.getSingleLof() <= LnbConfiguration.DEFAULT_LOF_C_BAND)
                            return "C-band";
                        else if (lofs.getSingleLof() >= 19250) {
                            return "Ka-band";
                        } else if (lofs.getSingleLof() == LnbConfiguration.DEFAULT_LOF_WIDEBAND_1 ||
                        lofs.getSingleLof() == LnbConfiguration.DEFAULT_LOF_WIDEBAND_2) {
                            return "Wideband";
                        } else {
                            return "Ku-band";
                        }
                    case CASS:
                        return "CASS";
                    case THREE_LO:
                        return "Otimizado";
                    // With no return on the false path, a non-universal programmable LOF runs on
                    // into the DUAL case and gets "Custom", as DUAL, INVALID and DUAL_LOT do.
                    case PROGRAMMABLE:    // fall through
                        if (LnbLOF.isUniversalLnb(lofs))
                            return StringUtils.capitalize(names.get(R.string.universal));
                    case DUAL:
                    default:
                        return "Custom";
                    case UNIVERSAL:
                        return StringUtils.capitalize(names.get(R.string.universal));
                }
            }
        }
    }

    /**
     * Each type carries a numeric code that the int constructor reads. The codes differ from
     * declaration order (UNIVERSAL_ASTRA is 7 but comes first), so map to numbers with getValue,
     * never with ordinal.
     */
    public enum LnbType {
        LNB_TYPE_UNIVERSAL_ASTRA(7),
        LNB_TYPE_UNIVERSAL(0),
        LNB_TYPE_DCSS_DYNAMIC(1),
        LNB_TYPE_DCSS_STATIC(2),
        LNB_TYPE_WIDEBAND_10400(3),
        LNB_TYPE_WIDEBAND_10410(4),
        LNB_TYPE_DCSS_DYNAMIC_DSTV(5),
        LNB_TYPE_DSTV_UNIVERSAL(6);
        private final int value;

        LnbType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns a lowercase key per code, with both universal types sharing "universal". It
         * matches the toXml type texts except for DCSS_DYNAMIC, which is "dynamic" here and
         * "unicable" in toXml.
         */
        @Override
        public String toString() {
            return value == LNB_TYPE_UNIVERSAL.getValue() || value == LNB_TYPE_UNIVERSAL_ASTRA.getValue() ? "universal" :
                    value == LNB_TYPE_DCSS_DYNAMIC.getValue() ? "dynamic" :
                    value == LNB_TYPE_DCSS_STATIC.getValue() ? "static" :
                    value == LNB_TYPE_WIDEBAND_10400.getValue() ? "wideband_10400" :
                    value == LNB_TYPE_WIDEBAND_10410.getValue() ? "wideband_10410" :
                    value == LNB_TYPE_DCSS_DYNAMIC_DSTV.getValue() ? "dynamic_dstv" :
                    value == LNB_TYPE_DSTV_UNIVERSAL.getValue() ? "dstv_universal" :
                    "";
        }
    }

    /**
     * Positions A to D with codes 0 to 3. toString returns the letter that appears in
     * LnbConfiguration's text and XML.
     */
    public enum SatPosition {
        A(0),
        B(1),
        C(2),
        D(3);
        private final int value;
        SatPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            switch (value) {
                case 0: return "A";
                case 1: return "B";
                case 2: return "C";
                case 3: return "D";
                default: return "-";
            }
        }
    }

    /**
     * Codes as read by the int constructor. MINI_DISEQC gets no text in toXml or toString.
     */
    public enum SwitchType {
        SWITCH_NONE(0),
        SWITCH_DISEQC_10(1),
        SWITCH_DISEQC_11(2),
        SWITCH_MINI_DISEQC(3);
        private final int value;
        SwitchType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codes as read by the int constructor, where 0 and any unknown code map to LINEAR.
     */
    public enum PolarizationType {
        LINEAR(0),
        CIRCULAR(1),
        REV_CIRCULAR(2);

        private final int value;

        PolarizationType(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    /**
     * VOLTAGE_INVALID is what the int constructor stores for unknown codes, and it prints as "-".
     */
    public enum StaticVoltage {
        VOLTAGE_INVALID(0),
        VOLTAGE_0V(1),
        VOLTAGE_13V(2),
        VOLTAGE_18V(3);

        private final int value;

        StaticVoltage(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        @Override
        public String toString() {
            return value == VOLTAGE_0V.getValue() ?
                    "0V" :
                    value == VOLTAGE_13V.getValue() ?
                            "13V" :
                            value == VOLTAGE_18V.getValue() ? "18V" : "-";
        }
    }

    /**
     * Oscillator settings where the mode decides which field counts: singleLof for SINGLE, dualLof
     * for DUAL, and lo (separate vertical and horizontal sets) for PROGRAMMABLE. equals and toXml
     * read only the field of the current mode, while parcels and copies carry all of them.
     */
    public static class LnbLOF implements Parcelable, Serializable {
        LofMode mode;

        int singleLof;
        /**
         * Deep copy: new LOParams and LO objects, so edits to the copy's oscillator values don't
         * reach the source. The source's dualLof and lo, and lo's v and h, must be non-null.
         */
        public LnbLOF(LnbLOF lnbLof) {
            mode = lnbLof.mode;
            singleLof = lnbLof.singleLof;
            dualLof = new LOParams(lnbLof.dualLof);
            lo = new LO(lnbLof.lo);
        }

        public LofMode getMode() {
            return mode;
        }

        public void setMode(LofMode mode) {
            this.mode = mode;
        }

        public int getSingleLof() {
            return singleLof;
        }

        public void setSingleLof(int singleLof) {
            this.singleLof = singleLof;
        }

        public LOParams getDualLof() {
            return dualLof;
        }

        public void setDualLof(LOParams dualLof) {
            this.dualLof = dualLof;
        }

        public LO getLo() {
            return lo;
        }

        /**
         * Both conversions delegate to OduCom. getSatFreq always passes vertical polarization and
         * leaves lowerBand to the caller.
         */
        public int getInterFreq(int frequency, StaticTp.Transponder.Polarization polarization) {
            return OduCom.GetInterFreq(this, frequency, polarization);
        }

        public int getSatFreq(int frequency, boolean lowerBand) {
            return OduCom.GetSatFreq(this, frequency, StaticTp.Transponder.Polarization.VERTICAL, lowerBand);
        }

        /**
         * The oscillator set used in DUAL mode. init writes into it in place rather than replacing
         * it.
         */
        LOParams dualLof;
        LO lo;

        /**
         * One oscillator set: two LOFs and a transition value (transFreq). Each field starts at
         * LOF_UNSET (-1) until a value is given.
         */
        public static class LOParams implements Parcelable, Serializable {
            int lof1 = LnbConfiguration.LOF_UNSET,
                    lof2 = LnbConfiguration.LOF_UNSET,
                    transFreq = LnbConfiguration.LOF_UNSET;


            public int getLof1() {
                return lof1;
            }

            public void setLof1(int lof1) {
                this.lof1 = lof1;
            }

            public int getLof2() {
                return lof2;
            }

            public void setLof2(int lof2) {
                this.lof2 = lof2;
            }

            public int getTransFreq() {
                return transFreq;
            }

            public void setTransFreq(int transFreq) {
                this.transFreq = transFreq;
            }

            /**
             * Reads the three ints in the order writeToParcel writes them.
             */
            protected LOParams(Parcel in) {
                this.lof1 = in.readInt();
                this.lof2 = in.readInt();
                this.transFreq = in.readInt();
            }


            public LOParams(LOParams loParams) {
                this.lof1 = loParams.lof1;
                this.lof2 = loParams.lof2;
                this.transFreq = loParams.transFreq;
            }

            public LOParams(int lof1, int lof2, int transFreq) {
                this.lof1 = lof1;
                this.lof2 = lof2;
                this.transFreq = transFreq;
            }

            /**
             * Returns a new object on each call with 9750, DEFAULT_LOF_HIGH (10600) and 11700, so
             * callers can change the result freely.
             */
            static LOParams getDefaultLOParams() {
                return new LOParams(LNB_UNIVERSAL_LOF,
                        LnbConfiguration.DEFAULT_LOF_HIGH,
                        LNB_UNIVERSAL_TRANSFREQ);
            }

            /**
             * Value equality over all three fields: (9750, 10600, 11700) equals any other set
             * holding those numbers.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj == null) {
                    return false;
                }

                if (obj == this) {
                    return true;
                }

                if (!(obj instanceof LOParams)) {
                    return false;
                }

                LOParams rhs = (LOParams) obj;
                return lof1 == rhs.lof1 &&
                        lof2 == rhs.lof2 &&
                        transFreq == rhs.transFreq;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeInt(this.lof1);
                dest.writeInt(this.lof2);
                dest.writeInt(this.transFreq);
            }

            public static final Creator<LOParams> CREATOR = new Creator<LOParams>() {
                @Override
                public LOParams createFromParcel(Parcel in) {
                    return new LOParams(in);
                }

                @Override
                public LOParams[] newArray(int size) {
                    return new LOParams[size];
                }
            };
        }

        /**
         * Numeric codes as read by the LnbLOF int constructor. INVALID (-1) marks unknown codes,
         * and DUAL_LOT (6) is folded into DUAL there, so an object built from codes never holds
         * DUAL_LOT.
         */
        public enum LofMode {
            INVALID(-1),
            UNIVERSAL(0),
            SINGLE(1),
            CASS(2),
            THREE_LO(3),
            PROGRAMMABLE(4),
            DUAL(5),
            DUAL_LOT(6);
            final private int value;
            LofMode(int val) {
                value = val;
            }
            public int getValue() { return value; }
        }

        /**
         * Reads mode, singleLof, dualLof and lo in the same order writeToParcel writes them.
         */
        protected LnbLOF(Parcel in) {
            this.mode = (LnbLOF.LofMode) in.readSerializable();
            this.singleLof = in.readInt();
            this.dualLof = in.readParcelable(LOParams.class.getClassLoader());
            this.lo = in.readParcelable(LO.class.getClassLoader());
        }

        /**
         * Maps the mode code: 6 (DUAL_LOT) becomes DUAL, and any code without a match, such as 9,
         * becomes INVALID. The LOParams and LO objects are kept as given, not copied.
         */
        public LnbLOF(int mode_, int singleLOF_, LOParams dualLOF_, LO lo_) {
            if (mode_ == LnbLOF.LofMode.UNIVERSAL.getValue()) {
                this.mode = LnbLOF.LofMode.UNIVERSAL;
            } else if (mode_ == LnbLOF.LofMode.SINGLE.getValue()) {
                this.mode = LnbLOF.LofMode.SINGLE;
            } else if (mode_ == LnbLOF.LofMode.CASS.getValue()) {
                this.mode = LnbLOF.LofMode.CASS;
            } else if (mode_ == LnbLOF.LofMode.THREE_LO.getValue()) {
                this.mode = LnbLOF.LofMode.THREE_LO;
            } else if (mode_ == LnbLOF.LofMode.PROGRAMMABLE.getValue()) {
                this.mode = LnbLOF.LofMode.PROGRAMMABLE;
            } else if (mode_ == LnbLOF.LofMode.DUAL.getValue() || mode_ == LnbLOF.LofMode.DUAL_LOT.getValue()) {
                this.mode = LnbLOF.LofMode.DUAL;
            } else {
                this.mode = LnbLOF.LofMode.INVALID;
            }
            this.singleLof = singleLOF_;
            this.dualLof = dualLOF_;
            this.lo = lo_;
        }
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The nested parcelables receive the caller's flags.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
                dest.writeSerializable(this.mode);
                dest.writeInt(this.singleLof);
                dest.writeParcelable(this.dualLof, flags);
                dest.writeParcelable(this.lo, flags);
        }

        public static final Creator<LnbLOF> CREATOR = new Creator<LnbLOF>() {
            @Override
            public LnbLOF createFromParcel(Parcel source) {
                return new LnbLOF(source);
            }

            @Override
            public LnbLOF[] newArray(int size) {
                return new LnbLOF[size];
            }
        };

        /**
         * Separate oscillator sets for vertical (v) and horizontal (h) polarization, as toXml
         * labels them, used in PROGRAMMABLE mode.
         */
        public static class LO implements Parcelable, Serializable {
            LOParams v;

            public LOParams getV() {
                return v;
            }

            public LOParams getH() {
                return h;
            }

            /**
             * Keeps the given LOParams references; use the copy constructor below for independent
             * values.
             */
            public LO(LOParams v_, LOParams h_) {
                this.v = v_;
                this.h = h_;
            }

            /**
             * Deep copy; the source's v and h must both be non-null.
             */
            public LO(LO lo) {
                this.v = new LOParams(lo.v);
                this.h = new LOParams(lo.h);
            }


            LOParams h;

            protected LO(Parcel in) {
                this.v = in.readParcelable(LnbLOF.LOParams.class.getClassLoader());
                this.h = in.readParcelable(LnbLOF.LOParams.class.getClassLoader());
            }

            /**
             * Two separate default LOParams objects, so changing v does not change h.
             */
            static LO getDefaultLO() {
                return new LO(LnbLOF.LOParams.getDefaultLOParams(), LnbLOF.LOParams.getDefaultLOParams());
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeParcelable(this.v, flags);
                dest.writeParcelable(this.h, flags);
            }

            public static final Creator<LO> CREATOR = new Creator<LO>() {
                @Override
                public LO createFromParcel(Parcel in) {
                    return new LO(in);
                }

                @Override
                public LO[] newArray(int size) {
                    return new LO[size];
                }
            };
        }

        /**
         * Values used by the default LOParams and by isUniversalLnb. They equal DEFAULT_LOF_LOW
         * and DEFAULT_TRANSITION_LO.
         */
        private static final int LNB_UNIVERSAL_LOF = 9750;
        private static final int LNB_UNIVERSAL_TRANSFREQ = 11700;

        /**
         * Default is UNIVERSAL mode with singleLof 5150, a dual set of 9750/10600/11700 and
         * default per-polarization sets, so every field is filled if the mode is changed later.
         */
        public static LnbLOF getDefaultLOF() {
            return new LnbLOF(LofMode.UNIVERSAL.getValue(), LnbConfiguration.DEFAULT_LOF_C_BAND,
                    new LOParams(LnbConfiguration.DEFAULT_LOF_LOW, LnbConfiguration.DEFAULT_LOF_HIGH, LnbConfiguration.DEFAULT_TRANSITION_LO), LO.getDefaultLO());
        }

        /**
         * True when the vertical set is 9750/10600/11700 and the horizontal set equals it. The
         * mode is not checked here; getLnbLofName calls it only for PROGRAMMABLE. Example: v =
         * (9750, 10600, 11700) with h = (9750, 10600, 11800) gives false.
         */
        public static boolean isUniversalLnb(LnbLOF lofs) {
            return (lofs.getLo().getV().getLof1() == LNB_UNIVERSAL_LOF &&
                    lofs.getLo().getV().getLof2() == LOParams.getDefaultLOParams().lof2 &&
                    lofs.getLo().getV().getTransFreq() == LOParams.getDefaultLOParams().transFreq &&
                    lofs.getLo().getV().equals(lofs.getLo().getH()));
        }

        /**
         * Text comes from OduCom.LofToString and appears at the end of LnbConfiguration.toString.
         */
        @Override
        public String toString() {
            return OduCom.LofToString(this);
        }

        /**
         * Compares the mode, then only that mode's data: the single LOF for SINGLE, the dual set
         * for DUAL, and all six per-polarization values for PROGRAMMABLE. UNIVERSAL, CASS,
         * THREE_LO and INVALID match on mode alone, so two UNIVERSAL LOFs with different dual
         * values are equal. LnbSettings.setLnbLOF uses this result to decide whether anything
         * changed.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj == this) {
                return true;
            }

            if (!(obj instanceof LnbLOF)) {
                return false;
            }

            LnbLOF rhs = (LnbLOF) obj;

            if (!mode.equals(rhs.mode)) return false;

            switch (mode) {
                case SINGLE:
                    return singleLof == rhs.singleLof;
                case DUAL:
                    return dualLof.equals(rhs.dualLof);
                case PROGRAMMABLE:
                    return lo.v.lof1 == rhs.lo.v.lof1 &&
                    lo.v.lof2 == rhs.lo.v.lof2 &&
                    lo.v.transFreq == rhs.lo.v.transFreq &&
                    lo.h.lof1 == rhs.lo.h.lof1 &&
                    lo.h.lof2 == rhs.lo.h.lof2 &&
                    lo.h.transFreq == rhs.lo.h.transFreq;
                default:
                    return true;
            }

        }
    }

}
