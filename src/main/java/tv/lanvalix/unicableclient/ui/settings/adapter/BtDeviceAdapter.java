/*
 * An adapter that lists BtDevice entries in rows inflated from bt_device_item, showing the name
 * and MAC in two text views. Each new row stores its two views in a ViewHolder tag so recycled
 * rows skip the lookups. addDevice appends a device only when no listed entry has the same MAC.
 */
package tv.lanvalix.unicableclient.ui.settings.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;

public class BtDeviceAdapter extends ArrayAdapter<BtDevice>
{
	private final Activity mContext;

	public BtDeviceAdapter(Activity context, ArrayList<BtDevice> btDevices)
	{
		super(context, R.layout.bt_device_item, btDevices);
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		BtDevice element = getItem(position);

		// A row is inflated only when none is handed in for reuse; its holder is stored as the
		// view's tag for later calls.
		if (convertView == null)
		{
			LayoutInflater inflater = mContext.getLayoutInflater();
			// With a null root the attach flag is ignored and the inflated layout's own root view
			// is returned.
			convertView = inflater.inflate(R.layout.bt_device_item, null, true);

			holder = new ViewHolder();
			holder.nameTextView = (TextView) convertView.findViewById(R.id.bt_device_name);
			holder.addrTextView = (TextView) convertView.findViewById(R.id.bt_device_address);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// A null item leaves the row's texts as they were.
		if (element != null)
		{
			holder.nameTextView.setText(element.name);
			holder.addrTextView.setText(element.mac);
		}
		return convertView;
	}

	/**
	 * Scans every entry and compares MACs with exact, case-sensitive String.equals; adding the
	 * same MAC twice returns true and then false, leaving one entry.
	 */
	public boolean addDevice(BtDevice device)
	{
		for (int i = 0; i < getCount(); ++i)
		{
			if (getItem(i).mac.equals(device.mac))
			{
				return false;
			}
		}

		add(device);
		return true;
	}


	/**
	 * Caches the two text views of one row so getView needs no findViewById on reuse.
	 */
	static class ViewHolder
	{
		TextView nameTextView;
		TextView addrTextView;
	}
}
