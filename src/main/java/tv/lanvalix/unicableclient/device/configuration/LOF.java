/*
 * Holds the low and high band local oscillator frequencies of an LNB and carries them across a
 * Parcel.
 */
package tv.lanvalix.unicableclient.device.configuration;

import android.os.Parcel;
import android.os.Parcelable;

// fLnb = fLO + fIF
public class LOF implements Parcelable {
	int lowFreq;
	int highFreq;
	
	public void setValues(int lowFreq, int highFreq) {
		this.highFreq = highFreq;
		this.lowFreq = lowFreq;
	}
	
	public void setHighFreq(int highFreq) {
		this.highFreq = highFreq;
	}

	public void setLowFreq(int lowFreq) {
		this.lowFreq = lowFreq;
	}
	
	public int getLowFreq() {
		return lowFreq;
	}
	
	public int getHighFreq() {
		return highFreq;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order low then high, which the private Parcel constructor must read in
		// the same order.
		dest.writeInt(lowFreq);
		dest.writeInt(highFreq);
	}

	public static final Parcelable.Creator<LOF> CREATOR = new Parcelable.Creator<LOF>() {
        @Override
        public LOF createFromParcel(Parcel in) {
            return new LOF(in);
        }

        @Override
        public LOF[] newArray(int size) {
            return new LOF[size];
        }
    };

	private LOF(Parcel in){
        lowFreq = in.readInt();
        highFreq = in.readInt();
    }

    public LOF() {
        // -1 marks a frequency that has not been set.
        lowFreq = -1;
        highFreq = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false; // this==null is impossible
        }
		if (o == this) {
			return true;
		}
        if (!(o instanceof LOF)) {
            return false;
        }
        LOF lofO = (LOF)o;
        // Two instances are equal when both the low and the high frequency match.
        return (lowFreq == lofO.lowFreq && highFreq == lofO.highFreq);
    }
}
