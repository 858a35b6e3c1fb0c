/*
 * Lists WifiNetwork entries as rows of simple_wifi_list_item. getView shows the SSID and an icon
 * that InstallationReport picks from the level and capabilities. It paints the row with the
 * theme's selected background when the row's BSSID matches the one given to the constructor or
 * setBssid, and with the window background otherwise. When details are on, the row also shows the
 * level as a percentage and as the raw value. Every view lookup is null-checked, so a layout that
 * lacks some of these views still renders.
 */
package tv.lanvalix.unicableclient.ui.installation.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.WifiNetwork;

public class WiFiNetworkAdapter extends ArrayAdapter<WifiNetwork> implements View.OnClickListener {
  private ArrayList<WifiNetwork> dataSet;
  private Context mContext;
  private ResourceHelper mResourceHelper;
  private String mBssid;
  private boolean mWithDetails = false;
  private final int mBgSelectorResId;
  private final int mDefResId;

  public WiFiNetworkAdapter(ArrayList<WifiNetwork> data, Context context, String bssid, boolean withDetails) {
    super(context, R.layout.simple_wifi_list_item, data);
    this.dataSet = data;
    this.mContext = context;
    mResourceHelper = new ResourceHelper(context);
    this.mBssid = bssid;
    this.mWithDetails = withDetails;

    // Resolves both theme attributes once. If either attribute is missing from the theme,
    // getResourceId falls back to lanvalixUnicablePrimary. After recycle, the TypedArray must not
    // be read again.
    TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.colorSelectedBackground, android.R.attr.windowBackground});
    mBgSelectorResId = typedArray.getResourceId(0, R.color.lanvalixUnicablePrimary);
    mDefResId = typedArray.getResourceId(1, R.color.lanvalixUnicablePrimary);
    typedArray.recycle();
  }

  /**
   * Only stores the value; rows already drawn keep their old background until getView runs for
   * them again.
   */
  public void setBssid(String bssid) {
    this.mBssid = bssid;
  }

  @Override
  public void onClick(View v) {
    int position = (Integer) v.getTag();
    WifiNetwork wifiNetwork = getItem(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;

    if (view == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (inflater != null) {
        view = inflater.inflate(R.layout.simple_wifi_list_item, parent, false);
      } else {
        view = null;
      }
    }

    if (view != null) {
      WifiNetwork wifiNet = getItem(position);
      if (wifiNet != null) {
        TextView networkNameTextView = view.findViewById(R.id.network_name);
        if (networkNameTextView != null) {
          networkNameTextView.setText(wifiNet.SSID);
        }
        ImageView img = view.findViewById(R.id.network_icon);
        if (img != null)
          img.setImageResource(InstallationReport.getInstance().getIcon(wifiNet.level, wifiNet.capabilities));
        // A null mBssid highlights no row. The match is String.equals on the network's BSSID, so
        // it is exact and case-sensitive.
        if (mBssid != null && wifiNet.BSSID.equals(mBssid)) {
          // Both branches set a colour because a recycled view would otherwise keep the highlight
          // of the row it showed before.
          view.setBackgroundColor(mResourceHelper.getColorForResource(mBgSelectorResId));
        } else {
          view.setBackgroundColor(mResourceHelper.getColorForResource(mDefResId));
        }
        if (mWithDetails) {
          LinearLayout networkDetailsLayout = view.findViewById(R.id.network_details);
          if (networkDetailsLayout != null) {
            networkDetailsLayout.setVisibility(View.VISIBLE);
          }
          TextView levelView = view.findViewById(R.id.networkLevel);
          TextView levelInDBmvView = view.findViewById(R.id.networkLeveldBmV);

          if (levelView != null) {
            // The %% prints a literal percent sign, so a percentage of 75 shows as "75 %".
            levelView.setText(String.format("%d %%", InstallationReport.getInstance().getPowerPercentage(wifiNet.level)));
          }
          if (levelInDBmvView != null) {
            // Shows the raw level value with a dBm unit.
            levelInDBmvView.setText(String.format("%ddBm", wifiNet.level));
          }
        }
      }
    }
    return view;
  }
}
