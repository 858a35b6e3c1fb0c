/*
 * Adapter that shows each Bitmap in a SelectableImageLayout thumbnail. It reuses a recycled row
 * view when one is given and inflates a new one otherwise.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.installation.view.SelectableImageLayout;

public class ImageAdapter extends BaseAdapter {
	Activity mActivity;
	private List<Bitmap> mImages;

	public ImageAdapter(Activity activity, List<Bitmap> items) {
		mActivity = activity;
		mImages = items;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (null == convertView) {
			// Inflating only when convertView is null lets scrolled-off thumbnails be reused.
			convertView = mActivity.getLayoutInflater().inflate(R.layout.photo_thumbnail, null);
		}

		SelectableImageLayout v = (SelectableImageLayout) convertView.findViewById(R.id.select_image);
		
		v.setImageBitmap(mImages.get(position));
		// The view is given its position so it knows which entry it shows after being reused.
		v.setPosition(position);

		return convertView;
	}

	
	
}
