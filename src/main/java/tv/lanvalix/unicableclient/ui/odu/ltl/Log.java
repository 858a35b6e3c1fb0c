/*
 * Holds a long-term log as five parallel sample arrays, one slot per index, for temperature,
 * channelizer, the combined reboot value and its watchdog and power-cycle parts. setSample creates
 * and fills a slot, growing the arrays when needed, and setMaxMin then adds per-slot extremes to
 * slots that already exist. Both methods feed calculateMinMax, which tracks extremes across the
 * whole log. The get methods copy one field of every slot into plain float arrays. The whole state
 * crosses process boundaries as a Parcelable whose write and read orders mirror each other.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Log implements Parcelable {

    private LongTermLogSample[] mTemperature;
    private LongTermLogSample[] mChannelizer;
    private LongTermLogSample[] mRebootPowerCycle;
    private LongTermLogSample[] mRebootWatchDog;
    private LongTermLogSample[] mReboot;

    /**
     * The temperature max starts at the most negative float, so any reading, including one below
     * zero, raises it.
     */
    private float mTempMin = Float.MAX_VALUE;
    private float mTempMax = -Float.MAX_VALUE;

    /**
     * Samples is the slot count the log treats as in use, and Filled is one past the highest index
     * passed to setSample.
     */
    public int Samples;
    public int Filled;

    /**
     * The reboot extremes cover reb1 + reb2 sums, not either part on its own.
     */
    private float mRebootMin = Float.MAX_VALUE;
    private float mRebootMax = Float.MIN_VALUE;
    private float mChannelizerMin = Float.MAX_VALUE;
    private float mChannelizerMax = Float.MIN_VALUE;

    /**
     * Only setStatus sets these two counters, while clean and the parcel constructor reset or
     * restore them.
     */
    private int mReboots = 0;
    private int mHours = 0;

    /**
     * Each array starts with size null slots and Filled is 0; a slot holds a sample only after
     * setSample fills it, and a size of 0 gives empty arrays.
     */
    public Log(int size) {
        mTemperature = null;
        mChannelizer = null;
        mReboot = null;
        mRebootPowerCycle = null;
        mRebootWatchDog = null;
        Filled = 0;
        Samples = size;
        mTemperature = new LongTermLogSample[size];
        mChannelizer = new LongTermLogSample[size];
        mReboot = new LongTermLogSample[size];
        mRebootPowerCycle = new LongTermLogSample[size];
        mRebootWatchDog = new LongTermLogSample[size];
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later value.
     */
    protected Log(Parcel in) {
        Samples = in.readInt();
        Filled = in.readInt();

        mTemperature = null;
        mChannelizer = null;
        mRebootPowerCycle = null;
        mRebootWatchDog = null;
        mReboot = null;
        mTemperature = in.createTypedArray(LongTermLogSample.CREATOR);
        mChannelizer = in.createTypedArray(LongTermLogSample.CREATOR);
        mRebootPowerCycle = in.createTypedArray(LongTermLogSample.CREATOR);
        mRebootWatchDog = in.createTypedArray(LongTermLogSample.CREATOR);
        mReboot = in.createTypedArray(LongTermLogSample.CREATOR);
        mTempMin = in.readFloat();
        mTempMax = in.readFloat();
        mRebootMin = in.readFloat();
        mRebootMax = in.readFloat();
        mChannelizerMin = in.readFloat();
        mChannelizerMax = in.readFloat();
        mReboots = in.readInt();
        mHours = in.readInt();
    }

    /**
     * Rebuilds each Log through the Parcel constructor.
     */
    public static final Creator<Log> CREATOR = new Creator<Log>() {
        @Override
        public Log createFromParcel(Parcel in) {
            return new Log(in);
        }

        @Override
        public Log[] newArray(int size) {
            return new Log[size];
        }
    };

    /**
     * Cleans every stored sample and resets counters and extremes but keeps the arrays at their
     * old length, so the getters still return arrays of that length. With Samples at 0, the next
     * setSample resizes the arrays to number + 1 slots, so setSample(0, ...) leaves a single slot.
     */
    public void clean() {
        if (Samples > 0) {
            for (int i = 0; i < Samples; ++i) {
                if (mTemperature[i] != null) {
                    mTemperature[i].clean();
                }
                if (mChannelizer[i] != null) {
                    mChannelizer[i].clean();
                }
                if (mRebootPowerCycle[i] != null) {
                    mRebootPowerCycle[i].clean();
                }
                if (mRebootWatchDog[i] != null) {
                    mRebootWatchDog[i].clean();
                }
                if (mReboot[i] != null) {
                    mReboot[i].clean();
                }
            }
        }
        Filled = 0;
        Samples = 0;
        mTempMin = Float.MAX_VALUE;
        mTempMax = -Float.MAX_VALUE;
        mRebootMin = Float.MAX_VALUE;
        mRebootMax = Float.MIN_VALUE;
        mChannelizerMin = Float.MAX_VALUE;
        mChannelizerMax = Float.MIN_VALUE;
        mReboots = 0;
        mHours = 0;
    }

    /**
     * Stores the hours and the reboot count; the log-wide reboot range comes from calculateMinMax
     * instead.
     */
    public void setStatus(int hours, int reboots, float rebootMin, float rebootMax) {
        mHours = hours;
        mReboots = reboots;
    }

    /**
     * Widens the log-wide extremes with one set of readings. The two reboot parts are summed
     * first, so reb1 2 and reb2 3 count as 5.
     */
    private void calculateMinMax(float temp, float chan, float reb1, float reb2) {
        if (temp < mTempMin) {
            mTempMin = temp;
        }
        if (temp > mTempMax) {
            mTempMax = temp;
        }
        if (chan < mChannelizerMin) {
            mChannelizerMin = chan;
        }
        if (chan > mChannelizerMax) {
            mChannelizerMax = chan;
        }
        float reb = reb1 + reb2;
        if (reb < mRebootMin) {
            mRebootMin = reb;
        }
        if (reb > mRebootMax) {
            mRebootMax = reb;
        }
    }

    /**
     * Calls methods on the samples in slot item, so setSample must have filled that slot first.
     * The combined reboot series takes the larger of reb1 and reb2 as its max and the smaller of
     * reb3 and reb4 as its min, so reb1 4 and reb2 6 give a max of 6. Both the max and the min
     * readings go to calculateMinMax, so the log-wide range covers them.
     */
    public void setMaxMin(int item, float temp, float chan, float reb1, float reb2,
                          float temp2, float chan2, float reb3, float reb4) {
        mTemperature[item].setMax(temp);
        mTemperature[item].setMin(temp2);
        mChannelizer[item].setMax(chan);
        mChannelizer[item].setMin(chan2);
        mReboot[item].setMax((reb1 > reb2) ? reb1 : reb2);
        mReboot[item].setMin((reb3 < reb4) ? reb3 : reb4);
        mRebootWatchDog[item].setMax(reb1);
        mRebootWatchDog[item].setMin(reb3);
        mRebootPowerCycle[item].setMax(reb2);
        mRebootPowerCycle[item].setMin(reb4);
        calculateMinMax(temp, chan, reb1, reb2);
        calculateMinMax(temp2, chan2, reb3, reb4);
    }

    public void setSample(int number, float temp, float chan, float reb1, float reb2) {
        // Filled only grows: number 4 with Filled 2 gives 5, while number 1 leaves it at 2.
        if (number >= Filled) {
            Filled = number + 1;
        }
        // Growth gives the arrays number + 1 slots and sets Samples to match. For example, number
        // 10 gives Samples 11 with 11 slots, so Samples equals the array length.
        if (number >= Samples) {
            Samples = number;
            // Arrays.copyOf keeps the existing samples and pads the new slots with null.
            mTemperature = Arrays.copyOf(mTemperature, Samples + 1);
            mChannelizer = Arrays.copyOf(mChannelizer, Samples + 1);
            mReboot = Arrays.copyOf(mReboot, Samples + 1);
            mRebootPowerCycle = Arrays.copyOf(mRebootPowerCycle, Samples + 1);
            mRebootWatchDog = Arrays.copyOf(mRebootWatchDog, Samples + 1);
            Samples = number + 1;
        }
        // Every call puts fresh samples in the slot, which drops any min and max that setMaxMin
        // set earlier for that index.
        mTemperature[number] = new LongTermLogSample();
        mChannelizer[number] = new LongTermLogSample();
        mReboot[number] = new LongTermLogSample();
        mRebootPowerCycle[number] = new LongTermLogSample();
        mRebootWatchDog[number] = new LongTermLogSample();
        mTemperature[number].setValue(temp);
        mChannelizer[number].setValue(chan);
        // The combined series stores the sum, the same sum calculateMinMax uses.
        mReboot[number].setValue(reb1 + reb2);
        // reb1 goes to the watchdog series and reb2 to the power-cycle series, the same way
        // setMaxMin assigns them.
        mRebootWatchDog[number].setValue(reb1);
        mRebootPowerCycle[number].setValue(reb2);
        calculateMinMax(temp, chan, reb1, reb2);
    }

    /**
     * The result has one entry per array slot, and slots without a sample stay 0.0f, so a log of
     * size 3 with only slot 0 set gives its min followed by two zeros.
     */
    public float[] getMinTemperature() {
        float temp[] = new float[mTemperature.length];

        for (int i = 0; i < mTemperature.length; ++i) {
            if (mTemperature[i] != null) {
                temp[i] = mTemperature[i].getMin();
            }
        }
        return (temp);
    }

    public float[] getMaxTemperature() {
        float temp[] = new float[mTemperature.length];

        for (int i = 0; i < mTemperature.length; ++i) {
            if (mTemperature[i] != null) {
                temp[i] = mTemperature[i].getMax();
            }
        }
        return (temp);
    }

    /**
     * Like the other series getters, this walks the whole array, not just the first Filled slots.
     */
    public float[] getTemperature() {
        float temp[] = new float[mTemperature.length];

        for (int i = 0; i < mTemperature.length; ++i) {
            if (mTemperature[i] != null) {
                temp[i] = mTemperature[i].getValue();
            }
        }
        return (temp);
    }

    public float[] getChannelizer() {
        float temp[] = new float[mChannelizer.length];

        for (int i = 0; i < mChannelizer.length; ++i) {
            if (mChannelizer[i] != null) {
                temp[i] = mChannelizer[i].getValue();
            }
        }
        return (temp);
    }

    public float[] getMinChannelizer() {
        float temp[] = new float[mChannelizer.length];

        for (int i = 0; i < mChannelizer.length; ++i) {
            if (mChannelizer[i] != null) {
                temp[i] = mChannelizer[i].getMin();
            }
        }
        return (temp);
    }

    public float[] getMaxChannelizer() {
        float temp[] = new float[mChannelizer.length];

        for (int i = 0; i < mChannelizer.length; ++i) {
            if (mChannelizer[i] != null) {
                temp[i] = mChannelizer[i].getMax();
            }
        }
        return (temp);
    }

    public float[] getReboot() {
        float temp[] = new float[mReboot.length];

        for (int i = 0; i < mReboot.length; ++i) {
            if (mReboot[i] != null) {
                temp[i] = mReboot[i].getValue();
            }
        }
        return (temp);
    }

    public float[] getMaxReboot() {
        float temp[] = new float[mReboot.length];

        for (int i = 0; i < mReboot.length; ++i) {
            if (mReboot[i] != null) {
                temp[i] = mReboot[i].getMax();
            }
        }
        return (temp);
    }

    public float[] getMinReboot() {
        float temp[] = new float[mReboot.length];

        for (int i = 0; i < mReboot.length; ++i) {
            if (mReboot[i] != null) {
                temp[i] = mReboot[i].getMin();
            }
        }
        return (temp);
    }

    /**
     * The count is stored as an int and widened to float here.
     */
    public float getReboots() {
        return (mReboots);
    }

    public float getHours() {
        return (mHours);
    }

    public float getTemperatureMin() {
        return (mTempMin);
    }

    public float getTemperatureMax() {
        return (mTempMax);
    }

    public float getChannelizerMin() {
        return (mChannelizerMin);
    }

    public float getChannelizerMax() {
        return (mChannelizerMax);
    }

    public float getRebootMin() {
        return (mRebootMin);
    }

    public float getRebootMax() {
        return (mRebootMax);
    }

    /**
     * Returns the stored object itself, or null for a slot setSample never filled; an index past
     * the array throws ArrayIndexOutOfBoundsException.
     */
    public LongTermLogSample getTempSample(int number) {
        return (mTemperature[number]);
    }

    public LongTermLogSample getChannelizerSample(int number) {
        return (mChannelizer[number]);
    }

    public LongTermLogSample getRebootSample(int number) {
        return (mReboot[number]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Samples);
        dest.writeInt(Filled);
        dest.writeTypedArray(mTemperature, flags);
        dest.writeTypedArray(mChannelizer, flags);
        dest.writeTypedArray(mRebootPowerCycle, flags);
        dest.writeTypedArray(mRebootWatchDog, flags);
        dest.writeTypedArray(mReboot, flags);
        dest.writeFloat(mTempMin);
        dest.writeFloat(mTempMax);
        dest.writeFloat(mRebootMin);
        dest.writeFloat(mRebootMax);
        dest.writeFloat(mChannelizerMin);
        dest.writeFloat(mChannelizerMax);
        dest.writeInt(mReboots);
        dest.writeInt(mHours);
    }
}
