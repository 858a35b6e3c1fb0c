/*
 * A wizard page that lists the Wi-Fi networks held by the shared InstallationReport in a
 * single-choice list and lets the user pick one. Tapping a row only sets the pending choice in
 * mBssid; pressing the store button commits it to the report, and the header views then show the
 * committed network's icon, SSID and signal level. mWifiNetworkList is the same list object handed
 * to the adapter, so it is refilled in place whenever onWiFiListChanged fires. Across recreation
 * the report's committed BSSID is saved and read back into mBssid in onCreate, and onCreateView
 * then reconciles mBssid with the report.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.installation.report.IReportDataListener;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.WifiNetwork;
import tv.lanvalix.unicableclient.ui.installation.adapter.WiFiNetworkAdapter;

public class Installation_page_wifi_scan    extends Fragment implements IReportDataListener{
    public static final String ARG_PAGE = "page";
    public static final String ARG_WIFI_NETWORK = "choosen_wifi_network";

    private int mPageNumber;
    private boolean m_WifiPermissionGranted = false;
    private boolean m_LocationPermissionGranted = false;
    private ListView mNetworkList;
    private ImageView mNetworkIcon;
    private TextView mNetworkName;
    private TextView mNetworkLevel;
    private TextView mNetworkLeveldBmV;
    private Button mStoreBtn;
    private ArrayList<WifiNetwork> mWifiNetworkList =new ArrayList<>();

    private WiFiNetworkAdapter mWifiListAdapter;
    private String mBssid;

    /**
     * Clears and refills the existing list instead of replacing it, because the adapter was given
     * this exact list object; before onCreateView the adapter is still null, so only the list is
     * updated.
     */
    private void updateWifiNetworkList(){
        mWifiNetworkList.clear();

        for (WifiNetwork result : InstallationReport.getInstance().getReport().getWiFiNetworksList())
            mWifiNetworkList.add(result);

        if(mWifiListAdapter!=null) {
            mWifiListAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The page number goes into the arguments bundle so it survives recreation and is read back in
     * onCreate.
     */
    public static Installation_page_wifi_scan newInstance(int page) {
        Installation_page_wifi_scan fragment = new Installation_page_wifi_scan();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPageNumber = getArguments().getInt(ARG_PAGE);
        }

        // Only set on recreation; a missing key gives "", which the rest of the class treats the
        // same as no selection.
        if(savedInstanceState!=null)
            mBssid=savedInstanceState.getString(ARG_WIFI_NETWORK,"");

        // 7: Wi-Fi permission request, 4: location permission request
        m_WifiPermissionGranted = PermissionsManager.requestPermissions(getActivity(), 7);
        m_LocationPermissionGranted = PermissionsManager.requestPermissions(getActivity(), 4);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the report's committed BSSID, not the pending mBssid, so an unstored tap is lost
        // on recreation; any exception from the report is printed and nothing is saved.
        try {
            outState.putString(ARG_WIFI_NETWORK,InstallationReport.getInstance().getSelectWiFiNetworkBSSID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the header views are bound and the guard in
        // updateSelectedWifiNetwork lets the refresh through.
        updateSelectedWifiNetwork();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateSelectedWifiNetwork();
    }

    /**
     * ODU status changes do not affect this page.
     */
    @Override
    public void onOduStatusChange(boolean isOduRebooting) {

    }

    private void updateSelectedWifiNetwork() {
        // Before onCreateView these views are null, for example on a configuration change that
        // arrives before the view exists.
        if ((mNetworkIcon == null) || (mNetworkName == null) || (mNetworkLevel == null) || (mNetworkLeveldBmV == null))
            return;

        // mBssid only decides visibility; every value shown below is read from the report's
        // committed selection, so a tapped but unstored network does not appear here.
        if ((mBssid != null) && (mBssid.length() > 0)) {
            mNetworkIcon.setVisibility(View.VISIBLE);
            mNetworkName.setVisibility(View.VISIBLE);
            mNetworkLevel.setVisibility(View.VISIBLE);
            mNetworkLeveldBmV.setVisibility(View.VISIBLE);
            mNetworkIcon.setImageResource(InstallationReport.getInstance().getIcon(InstallationReport.getInstance().getSelectedNetworkLevel(),InstallationReport.getInstance().getSelectedNetworkCaps()));
            mNetworkName.setText(InstallationReport.getInstance().getSelectedNetworkSSID());

            // The level is read twice: once converted to a percentage, once printed raw with a
            // dBm suffix.
            mNetworkLevel.setText(String.format("%d %%", InstallationReport.getInstance().getPowerPercentage(InstallationReport.getInstance().getSelectedNetworkLevel()) ));
            // For example, a stored level of -70 is shown as "-70dBm", while the line above shows
            // whatever percentage getPowerPercentage returns for -70.
            mNetworkLeveldBmV.setText(String.format("%ddBm",InstallationReport.getInstance().getSelectedNetworkLevel()));

        } else {
            // INVISIBLE rather than GONE keeps the header's space in the layout, so the list below
            // does not jump.
            mNetworkIcon.setVisibility(View.INVISIBLE);
            mNetworkName.setVisibility(View.INVISIBLE);
            mNetworkLevel.setVisibility(View.INVISIBLE);
            mNetworkLeveldBmV.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_installation_page_wifi_scan, container, false);

        mNetworkList = (ListView) rootView.findViewById(R.id.wifi_network_list );
        mNetworkIcon = (ImageView) rootView.findViewById(R.id.networkLevelImageView);
        mNetworkName = (TextView) rootView.findViewById(R.id.networkNameTextView);
        mNetworkLevel = (TextView) rootView.findViewById(R.id.networkLevelTextView);
        mNetworkLeveldBmV = (TextView) rootView.findViewById(R.id.networkLeveldBmVTextView);
        mStoreBtn =  (Button) rootView.findViewById(R.id.store_btn);
        // The adapter receives the current mBssid so it can mark the pending network; later taps
        // push the new value through setBssid.
        mWifiListAdapter=new WiFiNetworkAdapter(mWifiNetworkList, getContext(), mBssid, false);
        mNetworkList.setAdapter(mWifiListAdapter);

        mNetworkList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the pending BSSID together with the level the report looks up for it,
                // then redraws the header from the report; with no pending choice the press does
                // nothing.
                if ((mBssid != null) && (mBssid.length() > 0)) {
                    mNetworkIcon.setVisibility(View.VISIBLE );
                    InstallationReport.getInstance().selectWiFiNetwork(mBssid, InstallationReport.getInstance().getNetworkLevel(mBssid));
                    updateSelectedWifiNetwork();
                }
            }
        });

        mNetworkList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mWifiNetworkList directly, which is valid because the adapter
                // displays that same list.
                WifiNetwork item = mWifiNetworkList.get(position);
                mBssid=item.BSSID;
                mStoreBtn.setEnabled(true);
                mWifiListAdapter.setBssid(mBssid);
                mWifiListAdapter.notifyDataSetChanged();
            }
        });

        // A restored mBssid enables the store button even when it is "", in which case the length
        // check in the click handler makes the press a no-op.
        if (mBssid != null) {
            mStoreBtn.setEnabled(true);
            updateSelectedWifiNetwork();
            mWifiListAdapter.notifyDataSetChanged();
        }
        updateWifiNetworkList();
        // With no pending choice, adopt the report's committed network if there is one; otherwise
        // reset the report's selection to an empty BSSID.
        if ((mBssid == null) || (mBssid.length()==0)) {
            if(InstallationReport.getInstance().isWifiSelected()) {
                mBssid = InstallationReport.getInstance().getSelectWiFiNetworkBSSID();
                mWifiListAdapter.setBssid(mBssid);
                mWifiListAdapter.notifyDataSetChanged();
                updateSelectedWifiNetwork();
            } else {
                InstallationReport.getInstance().selectWiFiNetwork("", -100);
            }
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        // Only the first grant result is checked, and a denial leaves the flag as it was.
        if (requestCode == 7) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                m_WifiPermissionGranted = true;
        } else if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                m_LocationPermissionGranted = true;
        }
    }

    /**
     * Refills the list from the report so the adapter shows the latest scan.
     */
    @Override
    public void onWiFiListChanged() {
        updateWifiNetworkList();
    }
}
