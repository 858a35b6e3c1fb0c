/*
 * Renders each TpParameters item as one text row. getView reuses the recycled view when one is
 * given, otherwise it inflates the layout passed to the constructor, and then writes the item's
 * toString into the R.id.tp_item TextView.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.TpParameters;

public class TransponderListAdapter extends ArrayAdapter<TpParameters> {

  private int layoutResourceId;
  private static final String LOG_TAG = "TranspondersListAdapter";

  public TransponderListAdapter(Context context, int layoutResourceId, ArrayList<TpParameters> items) {
    super(context, layoutResourceId, items);
    this.layoutResourceId = layoutResourceId;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;

    TpParameters tpParams = getItem(position);
    // Inflating with attachToRoot false lets the list attach the row itself, while parent still
    // supplies the layout params.
    if (v == null) {
      LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = vi.inflate(layoutResourceId, parent, false);
    }

    TextView tpItemTextView = v.findViewById(R.id.tp_item);
    tpItemTextView.setText(tpParams.toString());

    return v;
  }
}
