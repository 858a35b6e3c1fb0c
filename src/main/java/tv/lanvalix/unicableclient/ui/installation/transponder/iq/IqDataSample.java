/*
 * Holds one IQ sample as two signed bytes, i and q. It is Parcelable, so samples can be passed in
 * Bundles and Intents, one byte written per field.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder.iq;

import android.os.Parcel;
import android.os.Parcelable;

public class IqDataSample implements Parcelable {
    public final byte i;
    public final byte q;

    public IqDataSample(byte i, byte q) {
        this.i = i;
        this.q = q;
    }

    /**
     * Reads i and then q, the same order writeToParcel writes them; if the two orders differ, the
     * values swap.
     */
    protected IqDataSample(Parcel in) {
        i = in.readByte();
        q = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(i);
        dest.writeByte(q);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the sample holds no file descriptors.
        return 0;
    }

    public static final Creator<IqDataSample> CREATOR = new Creator<IqDataSample>() {
        @Override
        public IqDataSample createFromParcel(Parcel in) {
            return new IqDataSample(in);
        }

        @Override
        public IqDataSample[] newArray(int size) {
            return new IqDataSample[size];
        }
    };
}
