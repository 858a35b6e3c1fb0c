/*
 * Holds one satellite transponder's tuning parameters: frequency, symbol rate, polarization, DVB
 * system, polarization type and optional name. It converts them to and from parcels, JSON and
 * display strings. Instances come from typed values, raw integer codes, a copy, a parcel, or
 * parseTpParamsFromJson, which fills in defaults for missing or unknown fields. writeToParcel and
 * the parcel constructor must use the same field order. Equality compares frequency, symbol rate,
 * polarization and system only. getBandwidthMHz rounds the symbol rate to MHz, which
 * StaticConfigTranspose uses when fitting transponders into user bands.
 */
package tv.lanvalix.unicableclient.installation;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class TpParameters implements Parcelable, Serializable {
    private int freq;
    private int sr;
    private StaticTp.Transponder.Polarization pol;
    private DvbSystem dvbSys;
    private LnbSettings.PolarizationType polarType;
    private final String name;
    /**
     * Not written to parcels or JSON, not compared in equals, and not carried by the copy
     * constructor.
     */
    public boolean overlapped;

    public static final Creator<TpParameters> CREATOR = new Creator<TpParameters>() {
        @Override
        public TpParameters createFromParcel(Parcel in) {
            return new TpParameters(in);
        }

        @Override
        public TpParameters[] newArray(int size) {
            return new TpParameters[size];
        }
    };

    public int getFreq() {
        return freq;
    }

    public void setFreq(int freq) {
        this.freq = freq;
    }

    public int getSr() {
        return sr;
    }

    public void setSr(int sr) {
        this.sr = sr;
    }

    public StaticTp.Transponder.Polarization getPol() {
        return pol;
    }

    public void setPol(StaticTp.Transponder.Polarization pol) {
        this.pol = pol;
    }

    public DvbSystem getDvbSys() {
        return dvbSys;
    }

    public void setDvbSys(DvbSystem dvbSys) {
        this.dvbSys = dvbSys;
    }

    public LnbSettings.PolarizationType getPolarType() {
        return polarType;
    }

    public void setPolarType(LnbSettings.PolarizationType polarType) {
        this.polarType = polarType;
    }

    public String getName() {
        return name;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one without the other
     * mixes up the restored fields.
     */
    TpParameters(Parcel in) {
        freq = in.readInt();
        sr = in.readInt();
        pol = (StaticTp.Transponder.Polarization) in.readSerializable();
        dvbSys = (DvbSystem) in.readSerializable();
        polarType = (LnbSettings.PolarizationType) in.readSerializable();
        name = in.readString();
    }

    public TpParameters(int freq, int sr, StaticTp.Transponder.Polarization polar, DvbSystem system) {
        this(freq, sr, polar, system, "");
    }

    /**
     * Polarization type always starts as linear; setPolarType changes it later.
     */
    public TpParameters(int freq, int sr, StaticTp.Transponder.Polarization polar, DvbSystem system, String name) {
        this.freq = freq;
        this.sr = sr;
        this.pol = polar;
        this.dvbSys = system;
        this.polarType = LnbSettings.PolarizationType.LINEAR;
        this.name = name;
    }

    /**
     * Maps integer codes onto enums. A code matching neither known value leaves pol or dvbSys
     * null.
     */
    public TpParameters (int freq, int sr, int polar, int system) {
        this.freq = freq;
        this.sr = sr;
        if (polar == StaticTp.Transponder.Polarization.HORIZONTAL.getValue()) {
            this.pol = StaticTp.Transponder.Polarization.HORIZONTAL;
        } else if (polar == StaticTp.Transponder.Polarization.VERTICAL.getValue()) {
            this.pol = StaticTp.Transponder.Polarization.VERTICAL;
        }
        if (system == DvbSystem.DVB_S.getValue()) {
            this.dvbSys = DvbSystem.DVB_S;
        } else if (system == DvbSystem.DVB_S2.getValue()) {
            this.dvbSys = DvbSystem.DVB_S2;
        }
        this.polarType = LnbSettings.PolarizationType.LINEAR;
        name = "";
    }

    /**
     * Copies six fields; overlapped is not copied and starts false.
     */
    public TpParameters (TpParameters stm) {
        freq = stm.freq;
        sr = stm.sr;
        pol = stm.pol;
        dvbSys = stm.dvbSys;
        polarType = stm.polarType;
        name = stm.name;
    }

    /**
     * Absent keys give 0 from optInt and an empty string from optString, so the helpers below turn
     * a missing polarization into horizontal and a missing standard into DVB-S.
     */
    public static TpParameters parseTpParamsFromJson(JSONObject freqsItem) {

        int freq = freqsItem.optInt("freq");
        int sr = freqsItem.optInt("sr");
        StaticTp.Transponder.Polarization pol = getJsonPolarization(freqsItem.optString("pol"));
        DvbSystem dvb = getJsonDvbSystem(freqsItem.optString("standard"));
        String name = freqsItem.optString("name");

        return new TpParameters(freq, sr, pol, dvb, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(freq);
        dest.writeInt(sr);
        dest.writeSerializable(pol);
        dest.writeSerializable(dvbSys);
        dest.writeSerializable(polarType);
        dest.writeString(name);
    }

    /**
     * Only vertical maps to "V"; every other value gives "H".
     */
    public String getPolXmlString() {
        return pol == StaticTp.Transponder.Polarization.VERTICAL ? "V" : "H";
    }

    /**
     * Circular type maps vertical to R and others to L; any other type reverses that, so vertical
     * gives L.
     */
    public String getPolString() {
        String res = "";
        if (polarType == LnbSettings.PolarizationType.LINEAR) {
            res = pol == StaticTp.Transponder.Polarization.VERTICAL ? "V" : "H";
        } else if (polarType == LnbSettings.PolarizationType.CIRCULAR) {
            res = pol == StaticTp.Transponder.Polarization.VERTICAL ? "R" : "L";
        } else {
            res = pol != StaticTp.Transponder.Polarization.VERTICAL ? "R" : "L";
        }

        return res;
    }

    public String getDvbSysString() {
        return dvbSys == DvbSystem.DVB_S2 ? "S2" : "S1";
    }

    /**
     * Rounds sr/1000 half up: 27500 gives 28000/1000.0 = 28, while 27499 gives 27.
     */
    public int getBandwidthMHz() {
        return (int)((sr + 500) / 1000.0);
    }

    /**
     * Anything but "V" becomes horizontal, including the empty string from a missing key.
     */
    private static StaticTp.Transponder.Polarization getJsonPolarization(final String pol) {
        StaticTp.Transponder.Polarization res;
        if (pol.equals("H")) {
            res = StaticTp.Transponder.Polarization.HORIZONTAL;
        } else if (pol.equals("V")) {
            res = StaticTp.Transponder.Polarization.VERTICAL;
        } else {
            res = StaticTp.Transponder.Polarization.HORIZONTAL;
        }
        return res;
    }

    /**
     * Unknown or empty standards become DVB-S.
     */
    private static DvbSystem getJsonDvbSystem(final String stnd) {
        DvbSystem res;
        if (stnd.equals("S1")) {
            res = DvbSystem.DVB_S;
        } else if (stnd.equals("S2")) {
            res = DvbSystem.DVB_S2;
        } else {
            res = DvbSystem.DVB_S;
        }
        return res;
    }

    @Override
    public String toString() {
        String res = "";
        if (freq > 0 && sr > 0) {
            // Empty unless frequency and symbol rate are both positive. Unnamed transponders use
            // toFullString; named ones look like "(Name) 11700H".
            res = name == null || name.isEmpty() ? toFullString() : String.format(Locale.ENGLISH, "(%s) %d%s", name, freq, getPolString());
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        if (!(obj instanceof TpParameters))
            return false;

        TpParameters tmb2 = (TpParameters) obj;
        // Polarization type, name and overlapped do not take part.
        return freq == tmb2.freq && sr == tmb2.sr && pol == tmb2.pol && dvbSys == tmb2.dvbSys;
    }

    public String toFullString() {
        // E.g. "S2 11700 V 27500".
        return getDvbSysString() + " " + String.valueOf(freq) + " " + getPolString() + " " + String.valueOf(sr);
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // A JSONException is swallowed, so a failed put returns the object with only the keys
        // written before it.
        try {
            json.put("Freq", freq);
            json.put("SR", sr);
            json.put("Pol", pol.equals(StaticTp.Transponder.Polarization.VERTICAL) ? "V" : "H");
            json.put("SysType", dvbSys.equals(DvbSystem.DVB_S) ? "S1" : "S2");
            json.put("Name", name);
        } catch (JSONException ignored) {
        }

        return json;
    }

    public FrequencyBand getFrequencyBand() {
        return OduCom.GetFrequencyBand(this);
    }

    public enum DvbSystem {
        DVB_UNDEF(-1),
        DVB_S(0),
        DVB_S2(1);

        private final int value;

        DvbSystem(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Accepts both underscore and hyphen spellings. Null or any other text returns -1, the
         * DVB_UNDEF value.
         */
        public static int parseString(String sysType) {
            if (sysType == null)
                return DVB_UNDEF.getValue();

            return (sysType.equals("DVB_S") || sysType.equals("DVB-S")) ?
                    DVB_S.getValue() : ((sysType.equals("DVB_S2") || sysType.equals("DVB-S2")) ? DVB_S2.getValue() : DVB_UNDEF.getValue());
        }
    }

    public enum FrequencyBand {
        FREQUENCY_BAND_UNKNOWN(0),
        FREQUENCY_BAND_C(1),
        FREQUENCY_BAND_KU(2),
        FREQUENCY_BAND_KA(3);

        private final int value;

        public int getValue()
        {
            return this.value;
        }

        FrequencyBand(int value) {
                this.value = value;
        }
    }
}
