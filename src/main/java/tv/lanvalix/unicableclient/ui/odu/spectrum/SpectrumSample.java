/*
 * One point of a spectrum, made of a frequency in kHz, a value, the peek flag and an index, that
 * can be passed through an Android Parcel.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.os.Parcel;
import android.os.Parcelable;

public class SpectrumSample implements Parcelable {
    public double freqkHz;
    public double value;
    public boolean peek;
    public short idx;

    public SpectrumSample(double freqkHz, double value, boolean peek, short idx) {
        this.freqkHz = freqkHz;
        this.value = value;
        this.peek = peek;
        this.idx = idx;
    }

    protected SpectrumSample(Parcel in) {
        freqkHz = in.readDouble();
        value = in.readDouble();
        // The boolean travels as 1 or 0 and the short as a widened int, and both are read back in
        // the same order writeToParcel writes them.
        peek = in.readInt() == 1 ? true : false;
        idx = (short)in.readInt();
    }

    /**
     * Resets the measured part but keeps freqkHz, so the sample stays tied to its frequency; idx
     * -1 marks it as having no index.
     */
    public void clean() {
        value = 0;
        peek = false;
        idx = -1;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(freqkHz);
        parcel.writeDouble(value);
        parcel.writeInt(peek ? 1 : 0);
        parcel.writeInt(idx);
    }

    public static final Creator<SpectrumSample> CREATOR = new Creator<SpectrumSample>() {
        @Override
        public SpectrumSample createFromParcel(Parcel in) {
            return new SpectrumSample(in);
        }

        @Override
        public SpectrumSample[] newArray(int size) {
            return new SpectrumSample[size];
        }
    };
};
