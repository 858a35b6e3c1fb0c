/*
 * Holds one spectrum sweep: a fixed-size array of levels laid out from StartFrequency in steps of
 * Step, plus a Transponder and a chart Highlight for each peak sample. Samples are filled either
 * from raw bytes written at an offset or from SpectrumSample records placed by their frequency,
 * and TotalSize counts every accepted write. The Parcel form carries the start, step, samples,
 * counter, canceled flag and TotalSize, in that order. Transponders and mHighlight are not
 * parcelled, so after unparcelling they are the empty lists from the field initializers.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;

public class Capture implements Parcelable
{
    public final double        StartFrequency;
    public final double        Step;
    public final float[]       Samples;
    public ArrayList<Transponder> Transponders = new ArrayList<>();
    public int mCounter = 0;
    public boolean mCanceled = false;
    public  ArrayList<Highlight> mHighlight = new ArrayList<>();
    public int TotalSize;

    public Capture(double startFrequency, double step, int samplesCount)
    {
        this.StartFrequency = startFrequency;
        this.Step = step;
        this.Samples = new float[samplesCount];
        this.Transponders = new ArrayList<>();
        this.mHighlight = new ArrayList<>();
        TotalSize = 0;
    }

    protected Capture(Parcel in) {
        StartFrequency = in.readDouble();
        Step = in.readDouble();
        Samples = in.createFloatArray();
        mCounter = in.readInt();
        mCanceled = in.readByte() != 0;
        TotalSize = in.readInt();
    }


    public static final Creator<Capture> CREATOR = new Creator<Capture>() {
    @Override
    public Capture createFromParcel(Parcel in) {
        return new Capture(in);
    }

    @Override
    public Capture[] newArray(int size) {
        return new Capture[size];
    }
};

    /**
     * Adds index steps to the start, e.g. start 950000, step 500, index 4 gives
     * 950000 + 2000 = 952000.
     */
    public double getFrequency(int index)
    {
        return this.StartFrequency + (this.Step * index);
    }

    /**
     * Writes nothing if index is negative; bytes that would land past the end of Samples are
     * dropped and not counted in TotalSize.
     */
    public void append(byte[] values, int index)
    {
        if (index >= 0) {
            for (int i = 0; i < values.length; i++) {
                int newIndex = index + i;
                if (newIndex >= 0 && newIndex < Samples.length) {
                    Samples[newIndex] = (float) values[i];
                    TotalSize++;
                }
            }
        }
    }

    public void append(SpectrumSample[] values)
    {
        int index;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null){
                // The cast truncates toward zero, e.g. freq 951000, start 950000, step 500 gives
                // index 2; a frequency just under the start gives a small negative fraction that
                // truncates to index 0 and is kept.
                index = (int) ((values[i].freqkHz - (double)this.StartFrequency) / this.Step);
                    if (index >= 0 && index < Samples.length) {
                        Samples[index] = (float) values[i].value;
                        TotalSize++;
                        // A peak adds a Transponder and a Highlight at the same x index on dataset
                        // 0, so the two lists stay parallel while append is the only writer.
                        if (values[i].peek) {
                            Transponder transponder = new Transponder(values[i].freqkHz);
                            Transponders.add(transponder);
                            Highlight highlight = new Highlight(index, 0);
                            mHighlight.add(highlight);
                        }
                    } else {
                        Log.i("append", "out of array");
                    }
            }
        }
    }

    /**
     * Resets samples, transponders, mHighlight and TotalSize, but leaves mCounter as it is.
     */
    public void clean()
    {
        if (this.Samples != null) {
            for (int i = 0; i < this.Samples.length; i++) {
                this.Samples[i] = (float) 0;
            }
        }

        Transponders.clear();
        mHighlight.clear();
        TotalSize = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor, or every field after
     * the first mismatch is read wrongly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(StartFrequency);
        dest.writeDouble(Step);
        dest.writeFloatArray(Samples);
        dest.writeInt(mCounter);
        dest.writeByte((byte) (mCanceled ? 1 : 0));
        dest.writeInt(TotalSize);
    }
}
