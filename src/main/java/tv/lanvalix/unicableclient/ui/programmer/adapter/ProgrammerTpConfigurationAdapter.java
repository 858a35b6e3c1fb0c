/*
 * Renders each transponder configuration entry as a list row showing its number, a text form of
 * its parameters and a one-line summary of its LNB configuration. Android's list recycles rows, so
 * getView reuses a supplied view and only inflates tp_config_list_item when none is given.
 */
package tv.lanvalix.unicableclient.ui.programmer.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.programmer.ProgrammerTpConfigurationData;

public class ProgrammerTpConfigurationAdapter extends ArrayAdapter<ProgrammerTpConfigurationData> {

	/**
	 * Kept as an Activity so getView can reach its layout inflater and string resources.
	 */
	private Activity mContext;

    public ProgrammerTpConfigurationAdapter(Activity activity, ProgrammerTpConfigurationData[] objects) {
        super(activity, android.R.layout.simple_list_item_1, objects);
        mContext = activity;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View listItemView = view;

        if(listItemView == null){
           listItemView = mContext.getLayoutInflater().inflate(R.layout.tp_config_list_item, null);
        }

        //Fill the data or connect the data with the view:
        TextView tvTpNum = (TextView) listItemView.findViewById(R.id.tp_num);
        // Numbers are one-based: position 0 gets the transponder_short text followed by "1", and
        // position 4 gets it followed by "5".
        tvTpNum.setText(mContext.getString(R.string.transponder_short).concat(String.valueOf((position+1))));

        TextView tvTpDesc = (TextView) listItemView.findViewById(R.id.tp_desc);
        String text = getItem(position).getParams().toString();
        // An empty parameter string shows the dash resource instead, so the description is never
        // blank.
        if (text.isEmpty())
            text = mContext.getString(R.string.dash);

        tvTpDesc.setText(text);

        TextView tvTpLnbType = (TextView) listItemView.findViewById(R.id.tp_lnb_type);
        tvTpLnbType.setText(LnbSettings.oneLineString(getItem(position).getSettings().getLnbConfig()));

        return listItemView;
    }

}
