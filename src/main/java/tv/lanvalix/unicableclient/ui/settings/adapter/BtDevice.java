/*
 * Holds one device's name and MAC address as public strings and moves them through a Parcel,
 * writing and reading them in the same order.
 */
package tv.lanvalix.unicableclient.ui.settings.adapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * class for holding BT device information
 */
public class BtDevice implements Parcelable
{

	public String name;
	public String mac;

	/**
	 * Must read in the order writeToParcel writes, name then mac; swapping either side would swap
	 * the two fields.
	 */
	BtDevice(Parcel parcel)
	{
		this.name = parcel.readString();
		this.mac = parcel.readString();
	}

	public BtDevice(String name, String mac)
	{
		this.name = name;
		this.mac = mac;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeString(mac);
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild instances and typed arrays from a Parcel.
	 */
	public static final Parcelable.Creator<BtDevice> CREATOR = new Parcelable.Creator<BtDevice>()
	{
		public BtDevice createFromParcel(Parcel in)
		{
			return new BtDevice(in);
		}

		public BtDevice[] newArray(int size)
		{
			return new BtDevice[size];
		}
	};
}
