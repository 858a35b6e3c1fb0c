package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One tuning setting, passed between screens as a Parcelable. The integer codes map to labels
 * through the get*String methods.
 */
public class TransponderItem implements Parcelable {

    private int     miFrequency;
    private int     miSymbolRate;
    private int     miPolarization;
    private int     miFec;
    private int     miSystem;
    private int     miModulation;
    private String  mName = "";

    public TransponderItem() {
    }

    public TransponderItem(int iFreq, int iSymbolRate, int iPolarization, int iFec, int iSystem, int iModulation) {
        this(iFreq, iSymbolRate, iPolarization, iFec, iSystem, iModulation, "");
    }

    public TransponderItem(int iFreq, int iSymbolRate, int iPolarization, int iFec, int iSystem, int iModulation, String name) {
        miFrequency = iFreq;
        miSymbolRate = iSymbolRate;
        miPolarization = iPolarization;
        miFec = iFec;
        miSystem = iSystem;
        miModulation = iModulation;
        mName = name;
    }

    TransponderItem(Parcel in) {
        miFrequency = in.readInt();
        miSymbolRate = in.readInt();
        miPolarization = in.readInt();
        miFec = in.readInt();
        miSystem = in.readInt();
        miModulation = in.readInt();
        // The read order has to match writeToParcel exactly, because Parcel fields carry no names.
        // Adding a field means changing both methods in the same position.
        mName = in.readString();
    }

    public void setFreq(int iFreq) {
        miFrequency = iFreq;
    }

    public int getFreq() {
        return miFrequency;
    }

    public void setSymbolRate(int iSymbolRate) {
        miSymbolRate = iSymbolRate;
    }

    public int getSymbolRate() {
        return miSymbolRate;
    }

    public void setPolarization(int iPolarization) {
        miPolarization = iPolarization;
    }

    public int getPolarization() {
        return miPolarization;
    }

    public String getPolarizationString() {
        // Only code 1 counts as vertical; every other value, including 0 from the no-arg
        // constructor, shows as "H".
        return getPolarization() == 1 ? "V" : "H";
    }

    public void setFec(int iFec) {
        miFec = iFec;
    }

    public int getFec() {
        return miFec;
    }

    public String getFecString() {
        // Codes 1 to 9 map to rates from 1/2 up to 9/10. Any other code, such as 0, gives an empty
        // string.
        if (miFec == 1)
            return "1/2";
        else if (miFec == 2)
            return "2/3";
        else if (miFec == 3)
            return "3/4";
        else if (miFec == 4)
            return "4/5";
        else if (miFec == 5)
            return "5/6";
        else if (miFec == 6)
            return "6/7";
        else if (miFec == 7)
            return "7/8";
        else if (miFec == 8)
            return "8/9";
        else if (miFec == 9)
            return "9/10";

        return "";
    }

    public void setSystem(int iSystem) {
        miSystem = iSystem;
    }

    public int getSystem() {
        return miSystem;
    }

    public String getSystemString() {
        // Only code 1 is S2; every other value shows as "S".
        return miSystem == 1 ? "S2" : "S";
    }

    public void setModulation(int iModulation) {
        miModulation = iModulation;
    }

    public int getModulation() {
        return miModulation;
    }

    public String getModulationString() {
        // Code 1 is QPSK and code 2 is 8PSK; any other code gives an empty string.
        if (miModulation == 1)
            return "QPSK";
        else if (miModulation == 2)
            return "8PSK";

        return "";
    }

    public String getName() {
        return mName;
    }

    public void setName(String iName) {
        mName = iName;
    }

    @Override
    public String toString() {
        // Without a name, the text is frequency, polarization, symbol rate and system, e.g. "11720
        // H 27500 S2". With a name, it is "(name) 11720H".
        if (mName == null || mName.isEmpty()) {
            return String.valueOf(getFreq()) + " " + getPolarizationString() + " " + String.valueOf(getSymbolRate()) + " " + getSystemString();
        }
        else {
            // Locale.ENGLISH keeps %d in ASCII digits whatever the device locale is.
            return (String.format(Locale.ENGLISH, "(%s) %d%s", mName, miFrequency, getPolarizationString()));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null)
            return false;

        if (other == this)
            return true;

        if (!(other instanceof TransponderItem))
            return false;

        TransponderItem tp = (TransponderItem) other;

        // The name is not compared, so items that differ only by name are equal. hashCode uses the
        // same fields, so hash-based collections treat equal items as the same.
        return miFrequency == tp.miFrequency &&
                miSymbolRate == tp.miSymbolRate &&
                miPolarization == tp.miPolarization &&
                miFec == tp.miFec &&
                miSystem == tp.miSystem &&
                miModulation == tp.miModulation;
    }

    @Override
    public int hashCode() {
        int result = miFrequency;
        result = 31 * result + miSymbolRate;
        result = 31 * result + miPolarization;
        result = 31 * result + miFec;
        result = 31 * result + miSystem;
        result = 31 * result + miModulation;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(miFrequency);
        dest.writeInt(miSymbolRate);
        dest.writeInt(miPolarization);
        dest.writeInt(miFec);
        dest.writeInt(miSystem);
        dest.writeInt(miModulation);
        dest.writeString(mName);
    }

    public static final Creator<TransponderItem> CREATOR = new Creator<TransponderItem>() {
        @Override
        public TransponderItem createFromParcel(Parcel in) {
            return new TransponderItem(in);
        }

        @Override
        public TransponderItem[] newArray(int size) {
            return new TransponderItem[size];
        }
    };

    public boolean isHighBand() {
        // Frequencies above 11700 count as high band, so 11700 itself is low band.
        return miFrequency > 11700;
    }

}
