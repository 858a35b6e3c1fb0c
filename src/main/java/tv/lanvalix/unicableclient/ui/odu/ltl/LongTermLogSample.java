package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One slot of a Log series: the value (an hour's reading or a day's average or sum) with the
 * smallest and largest reading behind it. Parcelable so a Log can be saved with the fragment state.
 */
public class LongTermLogSample implements Parcelable {
    private float mValue;
    private float mMin;
    private float mMax;

    public LongTermLogSample() {
    }

    protected LongTermLogSample(Parcel in) {
        mValue = in.readFloat();
        mMin = in.readFloat();
        mMax = in.readFloat();
    }

    public static final Creator<LongTermLogSample> CREATOR = new Creator<LongTermLogSample>() {
        @Override
        public LongTermLogSample createFromParcel(Parcel in) {
            return new LongTermLogSample(in);
        }

        @Override
        public LongTermLogSample[] newArray(int size) {
            return new LongTermLogSample[size];
        }
    };

    public void clean() {
        mValue = 0;
        mMin = 0;
        mMax = 0;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public float getMin() {
        return mMin;
    }

    public void setMin(float min) {
        mMin = min;
    }

    public float getMax() {
        return mMax;
    }

    public void setMax(float max) {
        mMax = max;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(mValue);
        dest.writeFloat(mMin);
        dest.writeFloat(mMax);
    }
}
