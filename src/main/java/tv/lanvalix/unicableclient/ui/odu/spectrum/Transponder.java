/*
 * Describes a frequency range in one of three shapes: a single frequency, a Start/Stop pair, or
 * min/max bounds with start and stop frequencies from which centre and bandwidth are derived.
 * Instances are immutable and can be passed through an Android Parcel.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.os.Parcel;
import android.os.Parcelable;

public class Transponder implements Parcelable {
    public final int Start;
    public final int Stop;
    public final double frequency;
    public final float bandwidth;
    public final int min;
    public final int max;
    public Transponder( double frequency) {
        this.frequency = frequency;
        // Start and Stop both hold the truncated frequency, for example 1234.7 gives 1234; min and
        // max stay 0.
        this.Start = (int)frequency;
        this.Stop = this.Start;
        this.min = 0;
        this.max = 0;
        this.bandwidth = 0;
    }
    public Transponder( int start, int stop) {
        this.Start = start;
        this.Stop = stop;
        this.min = 0;
        this.max = 0;
        this.frequency = 0;
        this.bandwidth = 0;
    }
    public Transponder( int min, float startFrequency, int max, float stopFrequency) {
        this.Start = (int)startFrequency;
        this.Stop = (int)stopFrequency;
        // Centre and width are computed in float arithmetic: start 950.5 and stop 1000.5 give
        // frequency 975.5 and bandwidth 50.0, with Start 950 and Stop 1000.
        this.frequency = (startFrequency + stopFrequency) / 2f;
        this.bandwidth = stopFrequency - startFrequency;
        this.min = min;
        this.max = max;
    }

    protected Transponder(Parcel in) {
        // All fields are final, so each one is assigned here, in the exact order writeToParcel
        // writes them.
        Start = in.readInt();
        Stop = in.readInt();
        min = in.readInt();
        max = in.readInt();
        frequency = in.readDouble();
        bandwidth = in.readFloat();
    }

    /**
     * Tests against min and max, not Start and Stop; with the first two constructors both bounds
     * are 0, so only 0 is contained.
     */
    public boolean contains( int freq_value) {
        return freq_value >= min && freq_value <= max;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt( Start);
        parcel.writeInt( Stop);
        parcel.writeInt( min);
        parcel.writeInt( max);
        parcel.writeDouble( frequency);
        parcel.writeFloat( bandwidth);
    }

    public static final Creator<Transponder> CREATOR = new Creator<Transponder>() {
        @Override
        public Transponder createFromParcel(Parcel in) {
            return new Transponder(in);
        }

        @Override
        public Transponder[] newArray(int size) {
            return new Transponder[size];
        }
    };
};
