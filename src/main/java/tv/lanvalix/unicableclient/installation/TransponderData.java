/*
 * Holds one tuner reading for a transponder: a level and quality score, SNR, MER, strength in dBm,
 * bit error ratio, lock state and link margin, plus front-end parameters (system type, modulation,
 * roll-off, code rate, pilot, spectrum inversion) as enums. Constructors take raw integer codes,
 * derive the error ratio from bit counts and map each code to an enum constant through private
 * setters that fall back to an undefined constant. Instances move between Android components as a
 * Parcel, whose write and read methods share one fixed field order, and to or from JSON through
 * Gson key names. reset clears the reading but keeps the identity fields, which are the only
 * fields equals compares.
 */
package tv.lanvalix.unicableclient.installation;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements both Parcelable and Serializable; every field is a primitive, a String or a Java
 * enum, and Java enums are serializable, so default Java serialization can write the whole object.
 */
public class TransponderData implements Parcelable, Serializable {


    /**
     * Gson reads and writes fields marked with SerializedName under the given JSON key; unmarked
     * fields such as the enum fields, mTransponderId, mTransponderName and mId use their own field
     * names under Gson's default naming.
     */
    @SerializedName("LKM")
    private float mLinkMargin;
    @SerializedName("Timestamp")
    private String mTimestamp;
    @SerializedName("MTime")
    private int mMeasurementTime;
    @SerializedName("MER")
    private float mMerDb;
    @SerializedName("Quality")
    private int mQuality;
    /**
     * The five front-end enums and the pilot flag are set only from integer codes in the full
     * constructor, from defaults in reset and the shorter constructors, or by copying; there are
     * no public setters for them.
     */
    private FeCodeRate mCode_rate;
    private FeModMode mMod_mode;
    private FeRollOff mRoll_off;
    private boolean mIs_pilot_on;
    private FeType mType;
    private FeSpectrum mIs_spectrum_inv;
    @SerializedName("SNR")
    private float mSnrDb;
    @SerializedName("BER")
    private float mBer;
    /**
     * The JSON key "Strength" fills this dBm float, while the key "Level" fills the integer
     * mStrength below, so the two strength values come from different keys.
     */
    @SerializedName("Strength")
    private float mStrengthDbm;
    private int mTransponderId;
    /**
     * Starts as an empty string, but the constructors that take a name overwrite it with whatever
     * the caller passes.
     */
    private String mTransponderName = "";
    @SerializedName("Lock")
    private boolean mLock;
    /**
     * Together with mTransponderId and mTransponderName this forms the identity that equals
     * compares and that reset leaves untouched.
     */
    private int mId;

    @SerializedName("Level")
    private int mStrength;


    /**
     * Sets only the values passed in; mBer stays 0, mLock stays false, and the six front-end
     * fields stay null, so getFec, getMod, getType and getRollOff return null and getFecString and
     * getModString fall back to "-".
     */
    public TransponderData(int id,int transponderId, String transponderName, int strength, int quality, float snrDb, float merDb, float strengthDbm, float linkMargin) {
        mId = id;
        mTransponderId = transponderId;
        mTransponderName = transponderName;
        mStrength = strength;
        mQuality = quality;
        mSnrDb = snrDb;
        mMerDb = merDb;
        mStrengthDbm = strengthDbm;
        mLinkMargin = linkMargin;
    }

    /**
     * Takes bit counts instead of a ready error ratio and fills every front-end enum with its
     * default, because no front-end codes are passed.
     */
    public TransponderData(int id,int transponderId, String transponderName, int strength, int quality, int bitsTotal , int bitsError,
                           float snrDb, float merDb, float strengthDbm,boolean lock, float linkMargin) {

        mId = id;
        mTransponderId = transponderId;
        mTransponderName = transponderName;
        mStrength = strength;
        mQuality = quality;

        // The error ratio is bitsError divided by bitsTotal, for example 5 errors in 1000 bits
        // gives 0.005. The cast makes it float division, since int division would give 0. Without
        // the zero check a float division by zero would store NaN or infinity; with it, a reading
        // with no counted bits reports 0.
        if (bitsTotal == 0) {
            mBer = 0;
        } else {
            mBer = (float) bitsError/bitsTotal;
        }

        // Same defaults as reset: the type becomes FeType_DvbS_Unknown rather than FeType_Undef,
        // and the other front-end fields become their Undef constants.
        mType = FeType.FeType_DvbS_Unknown;
        mMod_mode = FeModMode.FeModMode_Undef;
        mRoll_off = FeRollOff.FeRollOff_Undef;
        mCode_rate =  FeCodeRate.FeCodeRate_Undef;
        mIs_pilot_on = false;
        mIs_spectrum_inv = FeSpectrum.FeSpectrum_Undef;
        mSnrDb = snrDb;
        mMerDb = merDb;
        mStrengthDbm = strengthDbm;
        mLock = lock;
        mLinkMargin = linkMargin;
    }

    /**
     * Full constructor: the BER is computed as in the constructor above, and each integer code is
     * mapped to its enum by a private setter, so an unmatched code becomes that enum's undefined
     * constant instead of failing.
     */
    public TransponderData(int id,int transponderId, String transponderName, int strength, int quality,
                            int bitsTotal , int bitsError, int type, int modmode, int roll_off, int code_rate,
                            boolean pilotOn, int inv, float snrDb, float merDb, float strengthDbm, boolean lock, float linkMargin) {

        mId = id;
        mTransponderId = transponderId;
        mTransponderName = transponderName;
        mStrength = strength;
        mQuality = quality;

        if (bitsTotal == 0) {
            mBer = 0;
        } else {
            mBer = (float) bitsError/bitsTotal;
        }


        // Example: type 5 gives FeType_DvbS2, code_rate 7 gives FeCodeRate_3_4 and modmode 8 gives
        // FeModMode_Qpsk, while a type of 9 gives FeType_Undef.
        setType(type);
        setMod(modmode);
        setRollOff(roll_off);
        setFec(code_rate);
        mIs_pilot_on = pilotOn;
        setInversion(inv);
        mSnrDb = snrDb;
        mMerDb = merDb;
        mStrengthDbm = strengthDbm;
        mLock = lock;
        mLinkMargin = linkMargin;

    }

    /**
     * Used only by CREATOR. It must read values in exactly the order writeToParcel writes them;
     * any change to one method needs the same change in the other, or every later field is read
     * from the wrong position.
     */
    TransponderData(Parcel in) {
        mId = in.readInt();
        mTransponderId = in.readInt();
        mTransponderName = in.readString();
        mStrength = in.readInt();
        mQuality = in.readInt();
        mBer = in.readFloat();
        // readSerializable returns Object, so each value is cast back to its enum type; a null
        // written for an unset enum reads back as null.
        mType = (FeType) in.readSerializable();
        mMod_mode = (FeModMode) in.readSerializable();
        mRoll_off = (FeRollOff) in.readSerializable();
        mCode_rate =  (FeCodeRate) in.readSerializable();
        // The pilot flag and the lock flag are stored as the ints 1 and 0, so both comparisons
        // turn the written value back into the original boolean.
        mIs_pilot_on = in.readInt() != 0;
        mIs_spectrum_inv = (FeSpectrum) in.readSerializable();
        mSnrDb = in.readFloat();
        mMerDb = in.readFloat();
        mStrengthDbm = in.readFloat();
        mLock = (in.readInt() == 1);
        mLinkMargin = in.readFloat();

    }

    /**
     * Builds a field-by-field copy through set; the String and enum values are shared references,
     * which are immutable.
     */
    public TransponderData(TransponderData copy) {
        set(copy);
    }

    /**
     * Starts with transponder id 0, an empty name and a zeroed reading from reset.
     */
    public TransponderData(int id) {
        mId = id;
        mTransponderId = 0;
        mTransponderName = "";
        reset();
    }

    /**
     * Sets the identity fields, then reset zeroes all measurement and front-end values.
     */
    public TransponderData(int id, int transponderId, String transponderName) {
        mId = id;
        mTransponderId = transponderId;
        mTransponderName = transponderName;
        reset();
    }

    /**
     * Copies every field, including mTimestamp and mMeasurementTime. The parcel carries neither of
     * these two, so a copy made this way keeps them, while an object rebuilt from a parcel has
     * them at null and 0.
     */
    private void set(TransponderData copy) {
        mId = copy.mId;
        mTransponderId = copy.mTransponderId;
        mTransponderName = copy.mTransponderName;
        mStrength = copy.mStrength;
        mQuality = copy.mQuality;
        mBer = copy.mBer;
        mType = copy.mType;
        mMod_mode = copy.mMod_mode;
        mRoll_off = copy.mRoll_off;
        mCode_rate =  copy.mCode_rate;
        mIs_pilot_on = copy.mIs_pilot_on;
        mIs_spectrum_inv = copy.mIs_spectrum_inv;
        mSnrDb = copy.mSnrDb;
        mMerDb = copy.mMerDb;
        mStrengthDbm = copy.mStrengthDbm;
        mLock = copy.mLock;
        mLinkMargin = copy.mLinkMargin;
        mTimestamp = copy.mTimestamp;
        mMeasurementTime = copy.mMeasurementTime;
    }

    /**
     * Clears everything except mId, mTransponderId and mTransponderName, so the object still
     * counts as equal to copies of itself after a reset.
     */
    public void reset() {

        mStrength  = 0;
        mQuality  = 0;
        mBer  = 0;
        mType  = FeType.FeType_DvbS_Unknown;
        mMod_mode  = FeModMode.FeModMode_Undef;
        mRoll_off = FeRollOff.FeRollOff_Undef;
        mCode_rate = FeCodeRate.FeCodeRate_Undef;
        mIs_pilot_on = false;
        mIs_spectrum_inv  = FeSpectrum.FeSpectrum_Undef;
        mSnrDb = 0;
        mMerDb = 0;
        mStrengthDbm = 0;
        mLock = false;
        mLinkMargin = 0;
        mTimestamp = null;
        mMeasurementTime = 0;

    }

    /**
     * Compares the code against each constant's getValue in turn and stores the first match. For
     * example 7 maps to FeCodeRate_3_4, while 0 or 13 match none of the listed constants and store
     * FeCodeRate_Undef.
     */
    private void setFec(int fec) {
        if (fec == FeCodeRate.FeCodeRate_1_4.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_1_4;
        } else if (fec == FeCodeRate.FeCodeRate_1_3.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_1_3;
        } else if (fec == FeCodeRate.FeCodeRate_2_5.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_2_5;
        } else if (fec == FeCodeRate.FeCodeRate_1_2.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_1_2;
        } else if (fec == FeCodeRate.FeCodeRate_3_5.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_3_5;
        } else if (fec == FeCodeRate.FeCodeRate_2_3.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_2_3;
        } else if (fec == FeCodeRate.FeCodeRate_3_4.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_3_4;
        } else if (fec == FeCodeRate.FeCodeRate_4_5.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_4_5;
        } else if (fec == FeCodeRate.FeCodeRate_5_6.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_5_6;
        } else if (fec == FeCodeRate.FeCodeRate_7_8.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_7_8;
        } else if (fec == FeCodeRate.FeCodeRate_8_9.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_8_9;
        } else if (fec == FeCodeRate.FeCodeRate_9_10.getValue()) {
            mCode_rate = FeCodeRate.FeCodeRate_9_10;
        } else {
            mCode_rate = FeCodeRate.FeCodeRate_Undef;
        }
    }

    public FeCodeRate getFec() {
        return mCode_rate;
    }

    /**
     * Returns the same fraction labels as FeCodeRate.toString, but gives "-" instead of
     * "Undefined" for FeCodeRate_Undef, and also gives "-" when mCode_rate is null, as after the
     * first constructor.
     */
    public String getFecString() {
        String res = "-";
        if (mCode_rate == null) {
            return res;
        }
        switch (mCode_rate) {
            case FeCodeRate_1_4:
                res = "1/4";
                break;
            case FeCodeRate_1_3:
                res = "1/3";
                break;
            case FeCodeRate_2_5:
                res = "2/5";
                break;
            case FeCodeRate_1_2:
                res = "1/2";
                break;
            case FeCodeRate_3_5:
                res = "3/5";
                break;
            case FeCodeRate_2_3:
                res = "2/3";
                break;
            case FeCodeRate_3_4:
                res = "3/4";
                break;
            case FeCodeRate_4_5:
                res = "4/5";
                break;
            case FeCodeRate_5_6:
                res = "5/6";
                break;
            case FeCodeRate_7_8:
                res = "7/8";
                break;
            case FeCodeRate_8_9:
                res = "8/9";
                break;
            case FeCodeRate_9_10:
                res = "9/10";
                break;
            default:
                res = "-";
        }

        return res;

    }

    /**
     * Maps the code by matching each constant's getValue; for example 8 gives FeModMode_Qpsk and
     * 12 gives FeModMode_Auto, and any code with no match stores FeModMode_Undef.
     */
    private void setMod(int mod) {
        if (mod == FeModMode.FeModMode_4Qam.getValue()) {
            mMod_mode = FeModMode.FeModMode_4Qam;
        } else if (mod == FeModMode.FeModMode_4QamNr.getValue()) {
            mMod_mode = FeModMode.FeModMode_4QamNr;
        } else if (mod == FeModMode.FeModMode_16Qam.getValue()) {
            mMod_mode = FeModMode.FeModMode_16Qam;
        } else if (mod == FeModMode.FeModMode_32Qam.getValue()) {
            mMod_mode = FeModMode.FeModMode_32Qam;
        } else if (mod == FeModMode.FeModMode_64Qam.getValue()) {
            mMod_mode = FeModMode.FeModMode_64Qam;
        } else if (mod == FeModMode.FeModMode_128Qam.getValue()) {
            mMod_mode = FeModMode.FeModMode_128Qam;
        } else if (mod == FeModMode.FeModMode_256Qam.getValue()) {
            mMod_mode = FeModMode.FeModMode_256Qam;
        } else if (mod == FeModMode.FeModMode_Qpsk.getValue()) {
            mMod_mode = FeModMode.FeModMode_Qpsk;
        } else if (mod == FeModMode.FeModMode_8psk.getValue()) {
            mMod_mode = FeModMode.FeModMode_8psk;
        } else if (mod == FeModMode.FeModMode_16Apsk.getValue()) {
            mMod_mode = FeModMode.FeModMode_16Apsk;
        } else if (mod == FeModMode.FeModMode_32Apsk.getValue()) {
            mMod_mode = FeModMode.FeModMode_32Apsk;
        } else if (mod == FeModMode.FeModMode_Auto.getValue()) {
            mMod_mode = FeModMode.FeModMode_Auto;
        } else {
            mMod_mode = FeModMode.FeModMode_Undef;
        }
    }

    public FeModMode getMod() {
        return mMod_mode;
    }

    /**
     * Gives compact labels with no space, such as "16QAM", whereas FeModMode.toString gives "16
     * QAM". It returns "-" for FeModMode_Undef and for a null mode.
     */
    public String getModString() {
        String res = "-";
        if (mMod_mode == null) {
            return res;
        }
        switch (mMod_mode) {
            case FeModMode_4Qam:
                res = "4QAM";
                break;
            case FeModMode_4QamNr:
                res = "4QAMNR";
                break;
            case FeModMode_16Qam:
                res = "16QAM";
                break;
            case FeModMode_32Qam:
                res = "32QAM";
                break;
            case FeModMode_64Qam:
                res = "64QAM";
                break;
            case FeModMode_128Qam:
                res = "128QAM";
                break;
            case FeModMode_256Qam:
                res = "256QAM";
                break;
            case FeModMode_Qpsk:
                res = "QPSK";
                break;
            case FeModMode_8psk:
                res = "8PSK";
                break;
            case FeModMode_16Apsk:
                res = "16APSK";
                break;
            case FeModMode_32Apsk:
                res = "32APSK";
                break;
            case FeModMode_Auto:
                res = "AUTO";
                break;
            default:
                res = "-";
                break;
        }

        return res;
    }

    /**
     * Measurement time has no getter here; the value is carried by copies made with set and by
     * Gson through the "MTime" key.
     */
    public void setMeasurementTime(int measurementTime) {
        mMeasurementTime = measurementTime;
    }

    /**
     * Front-end system types with integer codes 0 to 7; setType maps a code to its constant
     * through getValue.
     */
    public enum FeType {
        FeType_Undef(0),
        FeType_DvbC(1),
        FeType_DvbT(2),
        FeType_Dtmb(3),
        FeType_DvbS(4),
        FeType_DvbS2(5),
        FeType_DvbS_Unknown(6),
        FeType_DvbS_Checked(7);


        private final int value;

        FeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matches on the stored code rather than the constant itself; FeType_Undef has no branch
         * and falls through to "Undefined".
         */
        public String toString() {
            if (value == FeType_DvbC.getValue()) {
                return "DVB-C";
            } else if (value == FeType_DvbT.getValue()) {
                return "DVB-T";
            } else if (value == FeType_Dtmb.getValue()) {
                return "DTMB";
            } else if (value == FeType_DvbS.getValue()) {
                return "DVB-S";
            } else if (value == FeType_DvbS2.getValue()) {
                return "DVB-S2";
            } else if (value == FeType_DvbS_Unknown.getValue()) {
                return "DVB-Unknown";
            } else if (value == FeType_DvbS_Checked.getValue()) {
                return "DVB-Checked";
            }

            return "Undefined";
        }

    }

    /**
     * Spectrum inversion state with codes 0 to 2; setInversion maps a raw code onto one of these.
     */
    public enum FeSpectrum {
        FeSpectrum_Undef(0),
        FeSpectrum_Normal(1),
        FeSpectrum_Inversion(2);

        private final int value;

        FeSpectrum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * FeSpectrum_Undef has no branch and falls through to "Undefined".
         */
        public String toString() {
            if (value == FeSpectrum_Normal.getValue()) {
                return "Normal";
            } else if (value == FeSpectrum_Inversion.getValue()) {
                return "Inversion";
            }

            return "Undefined";
        }

    }

    /**
     * Roll-off factors with codes 0 to 3; toString gives labels such as "0p35", and
     * FeRollOff_Undef gives "Undefined".
     */
    public enum FeRollOff {
        FeRollOff_Undef(0),
        FeRollOff_0p35(1),
        FeRollOff_0p25(2),
        FeRollOff_0p20(3);

        private final int value;

        FeRollOff(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            if (value == FeRollOff_0p35.getValue()) {
                return "0p35";
            } else if (value == FeRollOff_0p25.getValue()) {
                return "0p25";
            } else if (value == FeRollOff_0p20.getValue()) {
                return "0p20";
            }

            return "Undefined";
        }

    }

    /**
     * Code rates with codes 0 to 12, in ascending order of code; setFec and getFecString both
     * depend on these constant names.
     */
    public enum FeCodeRate {
        FeCodeRate_Undef(0),
        FeCodeRate_1_4(1),
        FeCodeRate_1_3(2),
        FeCodeRate_2_5(3),
        FeCodeRate_1_2(4),
        FeCodeRate_3_5(5),
        FeCodeRate_2_3(6),
        FeCodeRate_3_4(7),
        FeCodeRate_4_5(8),
        FeCodeRate_5_6(9),
        FeCodeRate_7_8(10),
        FeCodeRate_8_9(11),
        FeCodeRate_9_10(12);


        private final int value;

        FeCodeRate(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Gives the fraction label, for example code 7 gives "3/4"; FeCodeRate_Undef gives
         * "Undefined".
         */
        public String toString() {
            if (value == FeCodeRate_1_4.getValue()) {
                return "1/4";
            } else if (value == FeCodeRate_1_3.getValue()) {
                return "1/3";
            } else if (value == FeCodeRate_2_5.getValue()) {
                return "2/5";
            } else if (value == FeCodeRate_1_2.getValue()) {
                return "1/2";
            } else if (value == FeCodeRate_3_5.getValue()) {
                return "3/5";
            } else if (value == FeCodeRate_2_3.getValue()) {
                return "2/3";
            } else if (value == FeCodeRate_3_4.getValue()) {
                return "3/4";
            } else if (value == FeCodeRate_4_5.getValue()) {
                return "4/5";
            } else if (value == FeCodeRate_5_6.getValue()) {
                return "5/6";
            } else if (value == FeCodeRate_7_8.getValue()) {
                return "7/8";
            } else if (value == FeCodeRate_8_9.getValue()) {
                return "8/9";
            } else if (value == FeCodeRate_9_10.getValue()) {
                return "9/10";
            }

            return "Undefined";
        }

    }

    /**
     * Modulation modes with codes 0 to 12; setMod maps a raw code to one of these, and toString
     * gives spaced labels such as "64 QAM".
     */
    public enum FeModMode {
        FeModMode_Undef(0),
        FeModMode_4Qam(1),
        FeModMode_4QamNr(2),
        FeModMode_16Qam(3),
        FeModMode_32Qam(4),
        FeModMode_64Qam(5),
        FeModMode_128Qam(6),
        FeModMode_256Qam(7),
        FeModMode_Qpsk(8),
        FeModMode_8psk(9),
        FeModMode_16Apsk(10),
        FeModMode_32Apsk(11),
        FeModMode_Auto(12);

        private final int value;

        FeModMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String toString() {
            if (value == FeModMode_4Qam.getValue()) {
                return "4 QAM";
            } else if (value == FeModMode_4QamNr.getValue()) {
                return "4 QAMNR";
            } else if (value == FeModMode_16Qam.getValue()) {
                return "16 QAM";
            } else if (value == FeModMode_32Qam.getValue()) {
                return "32 QAM";
            } else if (value == FeModMode_64Qam.getValue()) {
                return "64 QAM";
            } else if (value == FeModMode_128Qam.getValue()) {
                return "128 QAM";
            } else if (value == FeModMode_256Qam.getValue()) {
                return "256 QAM ";
            } else if (value == FeModMode_Qpsk.getValue()) {
                return "QPSK";
            } else if (value == FeModMode_8psk.getValue()) {
                return "8 PSK";
            } else if (value == FeModMode_16Apsk.getValue()) {
                return "16 APSK";
            } else if (value == FeModMode_32Apsk.getValue()) {
                return "32 APSK";
            } else if (value == FeModMode_Auto.getValue()) {
                return "Auto";
            }

            return "Undefined";
        }

    }

    public FeType getType() {
        return mType;
    }

    /**
     * A code with no match stores FeType_Undef, which differs from FeType_DvbS_Unknown, the
     * default used by reset and the bit-count constructor.
     */
    private void setType(int type) {
        if (type == FeType.FeType_DvbC.getValue()) {
            mType = FeType.FeType_DvbC;
        } else if (type == FeType.FeType_DvbT.getValue()) {
            mType = FeType.FeType_DvbT;
        } else if (type == FeType.FeType_Dtmb.getValue()) {
            mType = FeType.FeType_Dtmb;
        } else if (type == FeType.FeType_DvbS.getValue()) {
            mType = FeType.FeType_DvbS;
        } else if (type == FeType.FeType_DvbS2.getValue()) {
            mType = FeType.FeType_DvbS2;
        } else if (type == FeType.FeType_DvbS_Unknown.getValue()) {
            mType = FeType.FeType_DvbS_Unknown;
        } else if (type == FeType.FeType_DvbS_Checked.getValue()) {
            mType = FeType.FeType_DvbS_Checked;
        } else {
            mType = FeType.FeType_Undef;
        }
    }

    /**
     * Codes 1, 2 and 3 give the 0p35, 0p25 and 0p20 constants; any other code stores
     * FeRollOff_Undef.
     */
    private void setRollOff(int rollOff) {
        if (rollOff == FeRollOff.FeRollOff_0p35.getValue()) {
            mRoll_off = FeRollOff.FeRollOff_0p35;
        } else if (rollOff == FeRollOff.FeRollOff_0p35.getValue()) {
            mRoll_off = FeRollOff.FeRollOff_0p35;
        } else if (rollOff == FeRollOff.FeRollOff_0p25.getValue()) {
            mRoll_off = FeRollOff.FeRollOff_0p25;
        } else if (rollOff == FeRollOff.FeRollOff_0p20.getValue()) {
            mRoll_off = FeRollOff.FeRollOff_0p20;
        } else {
            mRoll_off = FeRollOff.FeRollOff_Undef;
        }
    }

    public FeRollOff getRollOff() {
        return mRoll_off;
    }

    /**
     * Code 1 gives FeSpectrum_Normal and 2 gives FeSpectrum_Inversion; anything else, including 0,
     * stores FeSpectrum_Undef.
     */
    private void setInversion(int inversion) {
        if (inversion == FeSpectrum.FeSpectrum_Normal.getValue()) {
            mIs_spectrum_inv = FeSpectrum.FeSpectrum_Normal;
        } else if (inversion == FeSpectrum.FeSpectrum_Inversion.getValue()) {
            mIs_spectrum_inv = FeSpectrum.FeSpectrum_Inversion;
        } else {
            mIs_spectrum_inv = FeSpectrum.FeSpectrum_Undef;
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * The timestamp is kept as the given string with no parsing; it is null after reset and after
     * rebuilding from a parcel.
     */
    public String getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public int getStrength() {
        return mStrength;
    }

    public void setStrength(int strength) {
        mStrength = strength;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public int getTransponderId() {
        return mTransponderId;
    }

    public void setTransponderId(int transponderId) {
        mTransponderId = transponderId;
    }

    public String getTransponderName() {
        return mTransponderName;
    }

    public void setTransponderName(String transponder) {
        mTransponderName = transponder;
    }

    public float getSnrDb() {
        return mSnrDb;
    }

    public float getMerDb() {
        return mMerDb;
    }

    public float getStrengthDbm() {
        return mStrengthDbm;
    }

    /**
     * Derived on each call by adding a fixed offset of 108.75 to the dBm value, so -60 dBm reads
     * as 48.75; strengthToDbm does the reverse.
     */
    public float getStrengthDbuv() { return mStrengthDbm + 108.75f; }

    /**
     * Has no setter; the value comes from a bit-count constructor, from a parcel or copy, or from
     * the "BER" JSON key.
     */
    public float getBer() {
        return mBer;
    }

    public void setLock(boolean lock) {
        mLock = lock;
    }

    public boolean getLock() {
        return mLock;
    }

    public float getLinkMargin() {
        return mLinkMargin;
    }

    public void setLinkMargin(float linkMargin) {
        this.mLinkMargin = linkMargin;
    }

    /**
     * Inverse of getStrengthDbuv: 48.75 gives -60. Because both use the same offset, converting
     * one way and back returns the starting value, apart from float rounding.
     */
    public static float strengthToDbm(float strengthDbuv) { return (strengthDbuv - 108.75f); }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order here is the read order of the Parcel constructor. The flags argument is ignored,
     * and the timestamp and measurement time are not written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeInt(mTransponderId);
        parcel.writeString(mTransponderName);
        parcel.writeInt(mStrength);
        parcel.writeInt(mQuality);
        parcel.writeFloat(mBer);
        // Enums go in through writeSerializable, so null front-end fields can be written as well.
        parcel.writeSerializable(mType);
        parcel.writeSerializable(mMod_mode);
        parcel.writeSerializable(mRoll_off);
        parcel.writeSerializable(mCode_rate);
        // Booleans are written as the ints 1 and 0 and read back by comparison in the Parcel
        // constructor.
        parcel.writeInt(mIs_pilot_on ? 1 : 0);
        parcel.writeSerializable(mIs_spectrum_inv);
        parcel.writeFloat(mSnrDb);
        parcel.writeFloat(mMerDb);
        parcel.writeFloat(mStrengthDbm);
        parcel.writeInt(mLock ? 1 : 0);
        parcel.writeFloat(mLinkMargin);

    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances and typed arrays from
     * a Parcel.
     */
    public static final Creator<TransponderData> CREATOR
            = new Creator<TransponderData>() {
        // Delegates to the Parcel constructor, which reads the fields in write order.
        public TransponderData createFromParcel(Parcel in) {
            return new TransponderData(in);
        }

        public TransponderData[] newArray(int size) {
            return new TransponderData[size];
        }
    };

    /**
     * Equality uses only mId, mTransponderId and mTransponderName. Two readings of the same
     * transponder under the same id are equal even when their signal values or front-end
     * parameters differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TransponderData)) {
            return false;
        }

        TransponderData rhs = (TransponderData)obj;

        // Compares the names with String.equals on this object's name, so a matching name is
        // needed along with both ids.
        return ((mId == rhs.mId) && (mTransponderId == rhs.mTransponderId) && (mTransponderName.equals(rhs.mTransponderName)));
    }

}
