/*
 * Describes one user band: its output, channel number, enabled flag, protocol mode, frequency,
 * bandwidth, pin, nested StaticTp and two UC numbers. The Mode enum ties integer protocol codes to
 * Gson names and display text. The constructors, parcel code, equals and toJsonObject each cover a
 * different subset of the fields. getUBNumberString turns the mode and the two UC numbers into
 * label text. Parcel writes and reads share one fixed field order, with staticTp nested as its own
 * Parcelable.
 */
package tv.lanvalix.unicableclient.device.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBand implements Parcelable {

    public enum Mode {
        @SerializedName("-")
        DISABLED(0),
        @SerializedName("I")
        UC1(1),
        @SerializedName("II")
        UC2(2),
        @SerializedName("I+II")
        UC1UC2(3),
        @SerializedName("STATIC")
        STATIC(4),
        @SerializedName("SQ")
        SCRSKYQ(5);

        private final int value;

        Mode(int value)
        {
            this.value = value;
        }
        public int getValue() { return this.value; }

        @Override
        public String toString() {
            // Switches on the stored value rather than on the constant. Every declared value from
            // 0 to 5 has a case, and the default branch shares case 0's "-".
            switch(this.value) {
                default:
                case 0:
                    return "-";
                case 1:
                    return "I";
                case 2:
                    return "II";
                case 3:
                    return "I+II";
                case 4:
                    return "STATIC";
                case 5:
                    return "SQ";
            }
        }
    }

    @SerializedName("Output")
    private int output;

    /**
     * Final. The full constructor takes it as an argument and the STATIC constructor uses 0.
     * Neither toJsonObject nor equals includes it.
     */
    private final int outputMask;

    @SerializedName("ChNum")
    private final int chNum;

    @SerializedName("Enabled")
    private boolean enabled;

    @SerializedName("Proto")
    private Mode mode;

    @SerializedName("Freq")
    private int freq;

    @SerializedName("BW")
    private int bandwidth;

    /**
     * Final and left out of both toJsonObject and equals, so two bands that differ only in pin
     * compare equal.
     */
    private final int pin;

    /**
     * The copy constructor and equals both dereference this field, so both need it to be non-null.
     */
    @SerializedName("StaticTp")
    private StaticTp staticTp;

    @SerializedName("UC1Num")
    private int ubNumUc1;

    @SerializedName("UC2Num")
    private int ubNumUc2;

    /**
     * The mode code is mapped by hand. Codes above 5, or negative codes, leave mode null.
     */
    public UserBand(int output, int outputMask, int chNum, boolean enabled, int mode, int freq,
                    int bandwidth, int pin, StaticTp staticTp, int ubNumUc1, int ubNumUc2) {
        this.output = output;
        // outputOffset has no constructor argument and starts at 0. It changes only through the
        // public field.
        this.outputOffset = 0;
        this.outputMask = outputMask;
        this.chNum = chNum;
        this.enabled = enabled;

        if(mode == Mode.DISABLED.getValue()) {
            this.mode = Mode.DISABLED;
        } else if (mode == Mode.UC1.getValue()) {
            this.mode = Mode.UC1;
        } else if (mode == Mode.UC2.getValue()) {
            this.mode = Mode.UC2;
        } else if (mode == Mode.UC1UC2.getValue()) {
            this.mode = Mode.UC1UC2;
        } else if (mode == Mode.STATIC.getValue()) {
            this.mode = Mode.STATIC;
        } else if (mode == Mode.SCRSKYQ.getValue()) {
            this.mode = Mode.SCRSKYQ;
        }

        this.freq = freq;
        this.bandwidth = bandwidth;
        this.pin = pin;
        this.staticTp = staticTp;
        this.ubNumUc1 = ubNumUc1;
        this.ubNumUc2 = ubNumUc2;
    }

    /**
     * Builds an enabled band in STATIC mode for a fixed transponder. Output, outputMask, pin and
     * both UC numbers are 0.
     */
    public UserBand(int chNum, int freq, int bandwidth, StaticTp staticTp) {
        this.output = 0;
        this.outputOffset = 0;
        this.outputMask = 0;
        this.chNum = chNum;
        this.enabled = true;
        this.mode = Mode.STATIC;
        this.freq = freq;
        this.bandwidth = bandwidth;
        this.pin = 0;
        this.staticTp = staticTp;
        this.ubNumUc1 = 0;
        this.ubNumUc2 = 0;
    }

    public UserBand(UserBand userBand) {
        this.output = userBand.output;
        this.outputOffset = userBand.outputOffset;
        this.outputMask = userBand.outputMask;
        this.chNum = userBand.chNum;
        this.enabled = userBand.enabled;
        this.mode = userBand.mode;
        this.freq = userBand.freq;
        this.bandwidth = userBand.bandwidth;
        this.pin = userBand.pin;
        // The StaticTp is deep-copied, so edits to the copy's transponder do not reach the source.
        // The source's staticTp must be non-null here.
        this.staticTp = new StaticTp(userBand.staticTp);
        this.ubNumUc1 = userBand.ubNumUc1;
        this.ubNumUc2 = userBand.ubNumUc2;
    }

    /**
     * Reads in exactly the order writeToParcel writes. enabled travels as 1 or 0, mode as a
     * Serializable enum, and staticTp as a nested Parcelable.
     */
    UserBand(Parcel in) {
        this.output = in.readInt();
        this.outputOffset = in.readInt();
        this.outputMask = in.readInt();
        this.chNum = in.readInt();
        this.enabled = in.readInt() == 1;
        this.mode = (Mode) in.readSerializable();
        this.freq = in.readInt();
        this.bandwidth = in.readInt();
        this.pin = in.readInt();
        this.staticTp = in.readParcelable(StaticTp.class.getClassLoader());
        this.ubNumUc1 = in.readInt();
        this.ubNumUc2 = in.readInt();
    }

    /**
     * Public and mutable. The copy and parcel code carry it, but equals and toJsonObject ignore
     * it.
     */
    public int outputOffset;

    public int getOutput() { return this.output; }
    public void setOutput(int output) { this.output = output; }

    public boolean isEnabled() { return this.enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getChNum() { return this.chNum; }

    public Mode getMode() { return this.mode; }
    public void setMode(Mode mode) { this.mode = mode; }

    public int getFreq() { return this.freq; }
    public void setFreq(int freq) { this.freq = freq; }

    public int getBandwidth() { return this.bandwidth; }
    public void setBandwidth(int bandwidth) { this.bandwidth = bandwidth; }

    /**
     * Returns the live StaticTp, so changes made through it alter this band and its equals result.
     */
    public StaticTp getStaticTp() { return this.staticTp; }

    public int getUbNumUc1() { return this.ubNumUc1; }
    public void setUbNumUc1(int ubNumUc1) { this.ubNumUc1 = ubNumUc1; }

    public int getUbNumUc2() { return this.ubNumUc2; }
    public void setUbNumUc2(int ubNumUc2) { this.ubNumUc2 = ubNumUc2; }

    /**
     * Threshold used by getUBNumberString: a UC1 number above 8 makes the label show the UC2
     * number.
     */
    public static final int UC1_NUM_LIMIT = 8;

    public String getUBNumberString() {
        // This check runs before the mode is looked at. With ubNumUc1 of 9 or more, the UC2 number
        // is returned whatever the mode and even when it is 0. For example, ubNumUc1 9 with
        // ubNumUc2 0 gives "0".
        if(this.ubNumUc1 > UC1_NUM_LIMIT ) {
            return String.valueOf(ubNumUc2);
        }

        // STATIC, DISABLED and SCRSKYQ have no numbered label. UC1 and UC2 show their own number
        // only when it is positive, and otherwise "-".
        switch (this.mode) {
            default:
            case STATIC:
            case DISABLED:
            case SCRSKYQ:
                return "-";
            case UC1:
                return this.ubNumUc1 > 0 ? String.valueOf(this.ubNumUc1) : "-";
            case UC2:
                return this.ubNumUc2 > 0 ? String.valueOf(this.ubNumUc2) : "-";
            case UC1UC2:
                // Two different positive numbers show as "uc1/uc2": 3 and 7 give "3/7". Equal
                // numbers fall through, so 4 and 4 give "4". If only one number is positive, that
                // one is shown, with UC2 checked first. If neither is positive, the result is "-".
                if (this.ubNumUc1 > 0 && this.ubNumUc2 > 0 && this.ubNumUc1 != this.ubNumUc2) {
                    return String.format("%d/%d", this.ubNumUc1, this.ubNumUc2);
                }

                if(this.ubNumUc2 > 0) {
                    return String.valueOf(this.ubNumUc2);
                } else if(this.ubNumUc1 > 0) {
                    return String.valueOf(this.ubNumUc1);
                }

                return "-";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor. staticTp is nested with the same flags.
        dest.writeInt(this.output);
        dest.writeInt(this.outputOffset);
        dest.writeInt(this.outputMask);
        dest.writeInt(this.chNum);
        dest.writeInt(this.enabled ? 1 : 0);
        dest.writeSerializable(this.mode);
        dest.writeInt(this.freq);
        dest.writeInt(this.bandwidth);
        dest.writeInt(this.pin);
        dest.writeParcelable(this.staticTp, flags);
        dest.writeInt(this.ubNumUc1);
        dest.writeInt(this.ubNumUc2);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof UserBand)) {
            return false;
        }

        // output, enabled, mode, freq, bandwidth, both UC numbers and staticTp take part in the
        // comparison. chNum, outputMask, outputOffset and pin do not, so bands on different
        // channels can compare equal.
        UserBand userBand = (UserBand) obj;

        return this.output == userBand.output &&
                this.enabled == userBand.enabled &&
                this.mode == userBand.mode &&
                this.freq == userBand.freq &&
                this.bandwidth == userBand.bandwidth &&
                this.ubNumUc1 == userBand.ubNumUc1 &&
                this.ubNumUc2 == userBand.ubNumUc2 &&
                this.staticTp.equals(userBand.staticTp);
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Output", this.output);
            jsonObject.put("ChNum", this.chNum);
            jsonObject.put("Enabled", this.enabled);
            jsonObject.put("Proto", this.mode.toString());
            jsonObject.put("Freq", this.freq);
            jsonObject.put("BW", this.bandwidth);
            jsonObject.put("StaticTp", this.staticTp.toJsonObject());
            jsonObject.put("UC1Num", this.ubNumUc1);
            jsonObject.put("UC2Num", this.ubNumUc2);
        } catch (JSONException e) {
            ;
        }

        return jsonObject;
    }

    /**
     * Android rebuilds bands from a parcel through this creator, which calls the package-private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<UserBand> CREATOR = new Parcelable.Creator<UserBand>() {
        @Override
        public UserBand createFromParcel(Parcel parcel) {
            return new UserBand(parcel);
        }

        @Override
        public UserBand[] newArray(int i) {
            return new UserBand[i];
        }
    };
}
