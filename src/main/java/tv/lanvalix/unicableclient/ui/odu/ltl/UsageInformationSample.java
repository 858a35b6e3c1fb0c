/*
 * Holds one usage sample as delivered in the data broadcast: temperature, user band count (which
 * the container stores as the channelizer value), and the watchdog and power-cycle reset counts.
 * It is Parcelable so an array of samples can travel in an intent extra.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.os.Parcel;
import android.os.Parcelable;

public class UsageInformationSample implements Parcelable
{
	int	temperature;
	int numOfUserBands;
	int numOfResetsWatchDog;
	int numOfResetsPowerCycle;

	public UsageInformationSample(int temperature, int numOfUserBands, int numOfResetsWatchDog, int numOfResetsPowerCycle)
	{
        this.temperature = temperature;
		this.numOfUserBands = numOfUserBands;
		this.numOfResetsWatchDog = numOfResetsWatchDog;
		this.numOfResetsPowerCycle = numOfResetsPowerCycle;
	}

	/**
	 * Reads the four ints in the same order writeToParcel writes them; changing the order in one
	 * without the other mixes up the fields.
	 */
	protected UsageInformationSample(Parcel in)
	{
        this.temperature = in.readInt();
		this.numOfUserBands = in.readInt();
		this.numOfResetsWatchDog = in.readInt();
		this.numOfResetsPowerCycle = in.readInt();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags)
	{
        dest.writeInt(this.temperature);
		dest.writeInt(this.numOfUserBands);
		dest.writeInt(this.numOfResetsWatchDog);
		dest.writeInt(this.numOfResetsPowerCycle);
    }

    /**
     * CREATOR is what Android uses to rebuild these samples, and arrays of them, from a Parcel on
     * the receiving side.
     */
    public static final Creator<UsageInformationSample> CREATOR = new Creator<UsageInformationSample>() {
        @Override
        public UsageInformationSample createFromParcel(Parcel in) {
            return new UsageInformationSample(in);
        }

        @Override
        public UsageInformationSample[] newArray(int size) {
            return new UsageInformationSample[size];
        }
    };
}
