/*
 * Holds one fixed transponder setting (frequency, polarization, position and band) and converts it
 * between integer codes, enum values, JSON, Gson and Android parcels. The nested Transponder enums
 * carry the integer codes that the four-int constructor matches against. Each code equals its
 * constant's ordinal, which makePolarization relies on. Gson uses the @SerializedName keys, while
 * toJsonObject builds its own JSON with polarization shortened to "H" or "V". writeToParcel and
 * the Parcel constructor must keep the same field order.
 */
package tv.lanvalix.unicableclient.device.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.device.configuration.StaticTp.Transponder.Polarization;
import tv.lanvalix.unicableclient.installation.TpParameters;

public class StaticTp implements Parcelable {

    @SerializedName("Freq")
    private int freq;

    @SerializedName("Pol")
    private Transponder.Polarization pol;

    @SerializedName("Pos")
    private Transponder.Position pos;

    @SerializedName("Band")
    private Transponder.Band band;

    /**
     * Defaults are frequency 0, VERTICAL, position A and band LOW. newStaticTpFromTp relies on
     * this LOW band because it never sets band itself.
     */
    public StaticTp() {
        this.freq = 0;
        this.pol = Transponder.Polarization.VERTICAL;
        this.pos = Transponder.Position.A;
        this.band = Transponder.Band.LOW;
    }

    /**
     * Reads fields in the order writeToParcel writes them: freq as an int, then pol, pos and band
     * as Serializable enums. Changing the order on only one side misaligns every later read.
     */
    StaticTp(Parcel in) {
        this.freq = in.readInt();
        this.pol = (Transponder.Polarization) in.readSerializable();
        this.pos = (Transponder.Position) in.readSerializable();
        this.band = (Transponder.Band) in.readSerializable();
    }

    /**
     * Each code is matched against getValue, and a code with no match leaves that field null. For
     * example, pol 2 leaves pol null, and pos 4 leaves pos null. The call (11494, 1, 0, 1) gives
     * HORIZONTAL, position A and band HIGH.
     */
    public StaticTp(int freq, int pol, int pos, int band) {
        this.freq = freq;

        if(pol == Polarization.HORIZONTAL.getValue()) {
            this.pol = Polarization.HORIZONTAL;
        } else if(pol == Polarization.VERTICAL.getValue()) {
            this.pol = Polarization.VERTICAL;
        }

        if(band == Transponder.Band.LOW.getValue()) {
            this.band = Transponder.Band.LOW;
        } else if(band == Transponder.Band.HIGH.getValue()) {
            this.band = Transponder.Band.HIGH;
        }

        if(pos == Transponder.Position.A.getValue()) {
            this.pos = Transponder.Position.A;
        } else if(pos == Transponder.Position.B.getValue()) {
            this.pos = Transponder.Position.B;
        } else if(pos == Transponder.Position.C.getValue()) {
            this.pos = Transponder.Position.C;
        } else if(pos == Transponder.Position.D.getValue()) {
            this.pos = Transponder.Position.D;
        }
    }

    /**
     * All four fields are an int or enum constants, so the copy shares no mutable state with the
     * source.
     */
    public StaticTp(StaticTp staticTp) {
        this.freq = staticTp.freq;
        this.pol = staticTp.pol;
        this.pos = staticTp.pos;
        this.band = staticTp.band;
    }

    public int getFreq() { return freq; }
    public void setFreq(int freq) { this.freq = freq; }

    public Polarization getPol() { return this.pol; }
    public void setPol(Polarization pol) { this.pol = pol; }

    public Transponder.Position getPos() { return this.pos; }
    public void setPos(Transponder.Position pos) { this.pos = pos; }

    @Override
    public String toString() {
        // For example, 11494 with HORIZONTAL gives "11494 H". Any other pol, null included, prints
        // "V".
        return String.valueOf(this.freq) + " "
                + (this.pol == Polarization.HORIZONTAL ? "H" : "V");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StaticTp)) {
            return false;
        }

        // Equality needs all four fields to match, and enum fields compare by identity.
        StaticTp staticTp = (StaticTp) obj;
        return this.freq == staticTp.freq
                && this.pol == staticTp.pol
                && this.pos == staticTp.pos
                && this.band == staticTp.band;
	}

    public JSONObject toJsonObject() {
        JSONObject jObj = new JSONObject();

        try {
            jObj.put("Freq", this.freq);
            // Pol uses the same one-letter form as toString. Pos and Band are written by enum
            // constant name, such as "A" or "LOW". Gson would write pol by its constant name
            // instead, since Polarization has no @SerializedName on its constants.
            jObj.put("Pol", this.pol == Polarization.HORIZONTAL ? "H" : "V");
            jObj.put("Pos", this.pos.name());
            jObj.put("Band", this.band.name());
        } catch (JSONException e) {;}

        return jObj;
    }

    /**
     * Keeps the frequency and polarization from the TpParameters and forces position A. Band stays
     * at the LOW default from the no-argument constructor.
     */
    public static StaticTp newStaticTpFromTp(TpParameters tp) {
        StaticTp st = new StaticTp();

        st.setFreq(tp.getFreq());
        st.setPol(tp.getPol());
        st.setPos(Transponder.Position.A);

        return st;
    }

    public static class Transponder {

        public enum Polarization {
            VERTICAL(0),
            HORIZONTAL(1);

            private final int value;

            Polarization(int value) {
                this.value = value;
            }

            public int getValue() { return this.value; }

            /**
             * Only the exact string "H" yields HORIZONTAL's code 1. Null, "V", "h" and any other
             * text yield VERTICAL's code 0.
             */
            public static int parseString(String polarization) {
                return (polarization != null && polarization.equals("H")) ?
                        HORIZONTAL.getValue() : VERTICAL.getValue();
            }
        }

        /**
         * Indexes values() directly by the code, which works because each value equals its
         * ordinal. A code outside 0..1, negatives included, throws and falls back to HORIZONTAL.
         * For example, 0 gives VERTICAL and 7 gives HORIZONTAL.
         */
        public static Polarization makePolarization(int polarization) {
            try {
                return Polarization.values()[polarization];
            } catch (IndexOutOfBoundsException e) {
                return Polarization.HORIZONTAL;
            }
        }

        public enum Band {
            LOW(0),
            HIGH(1);

            private final int value;

            Band(int value) {
                this.value = value;
            }

            public int getValue() { return this.value; }
        }

        /**
         * Values 0 to 3 for A to D are the codes the four-int constructor accepts for pos.
         */
        public enum Position {

            A(0),
            B(1),
            C(2),
            D(3);

            private final int value;

            Position(int value) {
                this.value = value;
            }

            public int getValue() { return this.value; }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor's read order.
        dest.writeInt(this.freq);
        dest.writeSerializable(this.pol);
        dest.writeSerializable(this.pos);
        dest.writeSerializable(this.band);
    }

    /**
     * Android rebuilds instances from a parcel through this creator, which calls the
     * package-private Parcel constructor.
     */
    public static final Parcelable.Creator<StaticTp> CREATOR = new Parcelable.Creator<StaticTp>() {
        @Override
        public StaticTp createFromParcel(Parcel parcel) {
            return new StaticTp(parcel);
        }

        @Override
        public StaticTp[] newArray(int i) {
            return new StaticTp[i];
        }
    };
}
