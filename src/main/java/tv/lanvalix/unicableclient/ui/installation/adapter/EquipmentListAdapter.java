/*
 * A swipe-enabled adapter that shows equipment items as numbered rows. generateView builds a row's
 * layout and swipe behaviour; the left edge reveals a delete view only when a handler is set.
 * fillValues then binds one item's number, model, description and serial number to a row. The row
 * number is position + 1, and this 1-based value is what the delete button passes to IHandler.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;

import java.util.List;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentItem;

/**
 * ListView adapter for the equipment items data  in Installation Wizard.
 * Inherits from BaseSwipeAdapter and retrieves data from list, adapts it into
 * ListView element with swipe option
 */
public class EquipmentListAdapter extends BaseSwipeAdapter {

	private static final String LOG_TAG = "EquipmentListAdapter";
	/**
	 * Used only to inflate a row in fillValues when no row view is given.
	 */
	private int layoutResourceId;
	private List<EquipmentItem> equipmentList;
	protected IHandler mHandler;
	protected final Activity mContext;

	public EquipmentListAdapter(Activity _context,IHandler handler, int _layoutResourceId, List<EquipmentItem> _equipmentList) {
		super();
		mContext = _context;
		layoutResourceId = _layoutResourceId;
		equipmentList = _equipmentList;
		mHandler = handler;
	}

	@Override
	public int getCount() {
		return equipmentList.size();
	}

	@Override
	public EquipmentItem getItem(int position) {
		return equipmentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when items are removed from the list.
		return position;
	}

	@Override
	public int getSwipeLayoutResourceId(int i) {
		// Every row uses the same swipe container id, so the position argument is ignored.
		return R.id.swipe;
	}

	@Override
	public View generateView(int i, ViewGroup viewGroup) {
		View view = mContext.getLayoutInflater().inflate(R.layout.equipment_list_item, null, true);
		SwipeLayout swipeLayout = (SwipeLayout)view.findViewById(getSwipeLayoutResourceId(i));
		// PullOut slides the hidden view in beside the row instead of uncovering it beneath.
		swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
		if (mHandler!=null) {
			swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.swipe_left_bottom_view));
		} else {
			// without a handler nothing is revealed on the left and the item background is cleared
			swipeLayout.addDrag(SwipeLayout.DragEdge.Left, null);
			LinearLayout equipment_item=(LinearLayout) view.findViewById(R.id.equipment_item);
			View first=equipment_item.getChildAt(0);
			if (first!=null)
				first.setBackground(null);
		}
		// Nothing is attached to the right edge.
		swipeLayout.addDrag(SwipeLayout.DragEdge.Right, null);
		// Every callback is empty, so swipe state is not tracked.
		swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
			@Override
			public void onStartOpen(SwipeLayout layout) {
			}

			@Override
			public void onOpen(SwipeLayout layout) {
			}

			@Override
			public void onStartClose(SwipeLayout layout) {
			}

			@Override
			public void onClose(SwipeLayout layout) {
			}

			@Override
			public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
			}

			@Override
			public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
			}
		});
		return view;
	}

	@Override
	public void fillValues(final int position, View convertView) {
		View row = convertView;

		TextView item_number = null;
		TextView item_serial_number = null;
		TextView item_model = null;
		TextView item_description = null;

		// For example, position 0 is shown as "1", and its delete button reports 1.
		final int number=position+1;
		final EquipmentItem item = equipmentList.get(position);

		SwipeLayout sl = (SwipeLayout)row.findViewById(getSwipeLayoutResourceId(position));
		// Closes the swipe so a reused row that was opened for another item is shown closed.
		sl.close();

		if (row == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			row = inflater.inflate(layoutResourceId, null);
		}

		Button btn = (Button) convertView.findViewById(R.id.deleteButton);
		item_number= (TextView) row.findViewById(R.id.item_number);
		item_model= (TextView) row.findViewById(R.id.item_model);
		item_serial_number = (TextView)row.findViewById(R.id.item_serial_number);
		item_description = (TextView)row.findViewById(R.id.item_description);

		item_number.setText(Integer.toString(number));
		item_description.setText(item.getDescription());
		item_model.setText(item.getModel());
		// Only multichoice OEM builds with a non-empty QR code use smaller text and two lines,
		// such as "SN: 123" and "QR: abc"; every other case shows the serial number alone.
		if (BuildConfig.OEM_BUILD==OemDefs.OEM_MULTICHOICE &&
			item.getQRCode()!=null && !item.getQRCode().isEmpty()) {
			item_serial_number.setTextSize(10);
			item_serial_number.setText(String.format("SN: %s\nQR: %s",
							item.getSerialNumber(),item.getQRCode()));
		} else
			item_serial_number.setText(item.getSerialNumber());

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a handler the button does nothing; each bind sets a new listener holding
				// the number for that position.
				if ((null != item) && (mHandler != null)) {
					mHandler.onDeleteBtnPressed(number);
				}
			}

		});
	}

	/**
	 * Receives the 1-based row number, not the list index.
	 */
	public interface IHandler {
		void onDeleteBtnPressed(int number);
	}



}
