/*
 * Shows the installation pages in a tabbed ViewPager whose page order is built in onCreate as a
 * map from pager position to page type, depending on the OEM build and the stored Wi-Fi scanning
 * mode. A FragmentPagerAdapter on the child fragment manager creates each page by its type. Its
 * instantiateItem and destroyItem hooks tell the attached listener about known page types as they
 * appear or go away, and keep a position-to-fragment map. That map's tags and positions are saved
 * with the instance state, so a recreated fragment can find its restored pages by tag and announce
 * them to the listener again. The current and previous positions are tracked on each page change,
 * and the position is passed on to the listener.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.ui.installation.location.Installation_page_location;
import tv.lanvalix.unicableclient.ui.installation.location.Installation_page_mc_location;
import tv.lanvalix.unicableclient.ui.installation.multichoice.Installation_page_mc_mud_sud_details;
import tv.lanvalix.unicableclient.ui.settings.Reporting;

/**
 * Fragment from which slide pager is used to swipe between different pages.
 * <p/>
 * Use the {@link InstallationPagerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InstallationPagerFragment extends Fragment {

    private static final String TAG = "InstallationPagerFragment";

    /**
     * These are page types, not positions; getPageIndexForPosition maps a pager position to one of
     * them, and which position holds a type depends on the build and the Wi-Fi mode.
     */
    public static final int PAGE_SIGNAL = 0;
    public static final int PAGE_LOCATION = 1;
    public static final int PAGE_EQUIPMENT = 2;
    public static final int PAGE_PHOTO_DOC = 3;
    public static final int PAGE_WIFI_SCAN = 4;
    public static final int PAGE_MC_SUD_MUD = 5;
    public static final int PAGE_SUMMARY = 6;

    /**
     * Read from preferences in readSettings; stays null when the stored value matches no mode.
     */
    Reporting.WiFiScanningMode mWifiMode;
    private OnFragmentInteractionListener mListener;
    /**
     * Pages currently instantiated by the adapter, keyed by pager position. Entries are removed in
     * destroyItem and rebuilt from saved tags in onCreate.
     */
    private SparseArray<Fragment> mFragmentArray = new SparseArray<>();
    /**
     * Current and previous pager positions, updated by mPageListener and kept across state saves.
     */
    private int mPagerPageNum = 0;
    private int mPrevPageNum = 0;
    /**
     * Filled in onCreate; getCount returns its size, so the number of pages follows this map.
     */
    private SparseIntArray mPageIndexes = new SparseIntArray();

    public InstallationPagerFragment() {
        // Required empty public constructor
    }

    public int getPagerPageNum() {
        return mPagerPageNum;
    }

    public int getPrevPageNum() { return mPrevPageNum; }

    public SparseArray<Fragment> getFragmentArray() {
        return mFragmentArray;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment InstallationPagerFragment.
     */
    public static InstallationPagerFragment newInstance() {
        InstallationPagerFragment fragment = new InstallationPagerFragment();
        return fragment;
    }

    /**
     * A stored value that matches none of the three modes leaves mWifiMode as it was. The page map
     * treats that like any mode other than ONE.
     */
    private void readSettings() {
        SharedPreferences settings = getActivity().getSharedPreferences("ReportSettings", Context.MODE_PRIVATE);
        int mode = settings.getInt("WiFiScanning", 0);
        if (mode == Reporting.WiFiScanningMode.NONE.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.NONE;
        } else if (mode == Reporting.WiFiScanningMode.ALL.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.ALL;
        } else if (mode == Reporting.WiFiScanningMode.ONE.getValue()) {
            mWifiMode = Reporting.WiFiScanningMode.ONE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Wi-Fi mode has to be read before the page map below is built, because the map
        // depends on it.
        readSettings();
        if (savedInstanceState != null) {
            // Tags are saved together with their pager positions, so restored pages keep them.
            // Throws if the bundle has no tag list.
            ArrayList<String> fragmentTags = savedInstanceState.getStringArrayList("retained_tags");
            ArrayList<Integer> fragmentPositions = savedInstanceState.getIntegerArrayList("retained_positions");
            mFragmentArray.clear();

            // The two lists are parallel, saved in matching order by onSaveInstanceState; a tag
            // the child manager no longer knows puts a null at its position.
            for (int i = 0; i < fragmentTags.size(); i++) {
                // Lookup by tag works because the child fragment manager restores the pages
                // itself, with the tags the adapter gave them.
                Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTags.get(i));
                mFragmentArray.put(fragmentPositions.get(i), fragment);
            }
            // Both positions default to 0 when absent from the bundle.
            mPagerPageNum = savedInstanceState.getInt("pager_page_num", 0);
            mPrevPageNum = savedInstanceState.getInt("prev_page_num", 0);

            // onAttach has already set mListener before onCreate, so restored pages can be
            // announced here; pages of other types, such as Installation_page_mc_mud_sud_details,
            // get no callback.
            for (int i = 0; i < mFragmentArray.size(); i++) {
                Fragment fragment = mFragmentArray.valueAt(i);
                if (fragment instanceof InstallationPageRoot) {
                    mListener.onPageRootCreated((InstallationPageRoot) fragment);
                } else if (fragment instanceof Installation_page_equipment) {
                    mListener.onPageEquipmentCreated((Installation_page_equipment) fragment);
                } else if (fragment instanceof Installation_page_location) {
                    mListener.onPageLocationCreated((Installation_page_location) fragment);
                } else if (fragment instanceof Installation_page_photo_documentation) {
                    mListener.onPagePhotoCreated((Installation_page_photo_documentation) fragment);
                } else if (fragment instanceof Installation_page_wifi_scan) {
                    mListener.onPageWifiScanCreated((Installation_page_wifi_scan) fragment);
                } else if (fragment instanceof InstallationPageSummary) {
                    mListener.onPageSummaryCreated((InstallationPageSummary) fragment);
                }
            }
        }
        // maps pager positions to page types; the multichoice build starts with the MUD/SUD details page
        if (BuildConfig.OEM_BUILD == OemDefs.OEM_MULTICHOICE) {
            // In this branch each page sits one position later than in the default order. With
            // Wi-Fi mode ONE there are 7 pages with the summary at 6; otherwise there are 6 with
            // the summary at 5.
            mPageIndexes.put(0, PAGE_MC_SUD_MUD);
            mPageIndexes.put(1, PAGE_SIGNAL);
            mPageIndexes.put(2, PAGE_LOCATION);
            mPageIndexes.put(3, PAGE_EQUIPMENT);
            mPageIndexes.put(4, PAGE_PHOTO_DOC);
            if (mWifiMode == Reporting.WiFiScanningMode.ONE) {
                mPageIndexes.put(5, PAGE_WIFI_SCAN);
                mPageIndexes.put(6, PAGE_SUMMARY);
            } else {
                mPageIndexes.put(5, PAGE_SUMMARY);
            }
        } else {
            // Default order: with Wi-Fi mode ONE there are 6 pages, with the Wi-Fi scan at 4 and
            // the summary at 5; otherwise there are 5 pages with the summary at 4.
            mPageIndexes.put(0, PAGE_SIGNAL);
            mPageIndexes.put(1, PAGE_LOCATION);
            mPageIndexes.put(2, PAGE_EQUIPMENT);
            mPageIndexes.put(3, PAGE_PHOTO_DOC);
            if (mWifiMode == Reporting.WiFiScanningMode.ONE) {
                mPageIndexes.put(4, PAGE_WIFI_SCAN);
                mPageIndexes.put(5, PAGE_SUMMARY);
            } else {
                mPageIndexes.put(4, PAGE_SUMMARY);
            }
        }
    }

    /**
     * Records the outgoing position before storing the new one, so getPrevPageNum names the page
     * just left. The listener receives a position, which getPageIndexForPosition turns into a page
     * type.
     */
    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mPrevPageNum = mPagerPageNum;
            mPagerPageNum = position;

            mListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_installation_pager, container, false);
        final ViewPager pager = (ViewPager) result.findViewById(R.id.pager);
        TabLayout pagerTabs = (TabLayout) result.findViewById(R.id.pager_tabs);
        // The second argument makes the tabs refresh when the adapter's data changes.
        pagerTabs.setupWithViewPager(pager, true);

        // Using the child fragment manager ties the pages to this fragment, so they are saved and
        // restored along with it.
        pager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));

        // setting the page change listener
        pager.addOnPageChangeListener(mPageListener);

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mListener is still set here because onDetach runs after onDestroy.
        mListener.onAllPagesDestroyed();
    }

    /**
     * Throws when the context doesn't implement the listener. onCreate, the adapter hooks and the
     * page listener all call it without null checks.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> fragmentTags = new ArrayList<>();
        ArrayList<Integer> fragmentPositions = new ArrayList<>();

        // Null entries are skipped so the tag and position lists stay the same length and in
        // matching order.
        for (int i = 0; i < mFragmentArray.size(); i++) {
            if (mFragmentArray.valueAt(i) != null) {
                fragmentTags.add(mFragmentArray.valueAt(i).getTag());
                fragmentPositions.add(mFragmentArray.keyAt(i));
            }
        }
        outState.putStringArrayList("retained_tags", fragmentTags);
        outState.putIntegerArrayList("retained_positions", fragmentPositions);
        outState.putInt("pager_page_num", mPagerPageNum);
        outState.putInt("prev_page_num", mPrevPageNum);
    }

    // forwards the permission result to every page
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only pages currently held in mFragmentArray get the result; a page already destroyed by
        // the adapter misses it.
        for (int i = 0; i < mFragmentArray.size(); i++) {
            Fragment fragment = (Fragment) mFragmentArray.valueAt(i);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns 0 for a position not in the map, and 0 is PAGE_SIGNAL. In the default build without
     * Wi-Fi mode ONE, position 4 yields PAGE_SUMMARY and position 6 yields PAGE_SIGNAL.
     */
    public int getPageIndexForPosition(int position) {
        return mPageIndexes.get(position);
    }

    /**
     * The {@link androidx.fragment.app.FragmentPagerAdapter} that will provide
     * fragments representing each object in a collection.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet under its tag for that
         * position, so a restored page is reused instead of being rebuilt here.
         */
        @Override
        public Fragment getItem(int num) {
            // The literal 5 below is the value of PAGE_MC_SUD_MUD; a type with no case leaves the
            // result null.
            Fragment fragment = null;

            // getItem is called to instantiate the fragment for the given page.

            switch (mPageIndexes.get(num)) {
                case PAGE_SIGNAL:
                    fragment = InstallationPageRoot.newInstance();
                    break;
                case PAGE_LOCATION:
                    // The multichoice location page takes no position argument, unlike the default
                    // one.
                    if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_MULTICHOICE)) {
                        fragment = Installation_page_mc_location.newInstance();
                    } else {
                        fragment = Installation_page_location.newInstance(num);
                    }
                    break;
                case PAGE_EQUIPMENT:
                    fragment = Installation_page_equipment.newInstance(num);
                    break;
                case PAGE_PHOTO_DOC:
                    fragment = Installation_page_photo_documentation.newInstance(num);
                    break;
                case PAGE_WIFI_SCAN:
                    fragment = Installation_page_wifi_scan.newInstance(num);
                    break;
                case PAGE_SUMMARY: {
                    fragment = InstallationPageSummary.newInstance(num, true);
                    break;
                }
                case 5:
                    fragment = Installation_page_mc_mud_sud_details.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mPageIndexes.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already found under its tag, or else the one from
            // getItem, so the callbacks below fire for reused pages too.
            Object fragment = super.instantiateItem(container, position);
            int type = mPageIndexes.get(position);

            // PAGE_MC_SUD_MUD has no case, so that page is stored below but not announced.
            switch (type) {
                case PAGE_SIGNAL:
                    mListener.onPageRootCreated((InstallationPageRoot) fragment);
                    break;
                case PAGE_LOCATION:
                    mListener.onPageLocationCreated((Installation_page_location) fragment);
                    break;
                case PAGE_EQUIPMENT:
                    mListener.onPageEquipmentCreated((Installation_page_equipment) fragment);
                    break;
                case PAGE_PHOTO_DOC:
                    mListener.onPagePhotoCreated((Installation_page_photo_documentation) fragment);
                    break;
                case PAGE_WIFI_SCAN:
                    mListener.onPageWifiScanCreated((Installation_page_wifi_scan) fragment);
                    break;
                case PAGE_SUMMARY: {
                    mListener.onPageSummaryCreated((InstallationPageSummary) fragment);
                    break;
                }
            }

            // Stored by position after the callback, so onSaveInstanceState and
            // onRequestPermissionsResult can see it.
            mFragmentArray.put(position, (Fragment) fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // FragmentPagerAdapter detaches rather than removes the fragment here, for pages
            // outside the pager's offscreen range; the page can return through instantiateItem.
            super.destroyItem(container, position, object);
            int type = mPageIndexes.get(position);

            switch (type) {
                case PAGE_SIGNAL:
                    mListener.onPageRootDestroyed();
                    break;
                case PAGE_LOCATION:
                    mListener.onPageLocationDestroyed();
                    break;
                case PAGE_EQUIPMENT:
                    mListener.onPageEquipmentDestroyed();
                    break;
                case PAGE_PHOTO_DOC:
                    mListener.onPagePhotoDestroyed();
                    break;
                case PAGE_WIFI_SCAN:
                    mListener.onPageWifiScanDestroyed();
                    break;
                case PAGE_SUMMARY: {
                    mListener.onPageSummaryDestroyed();
                    break;
                }
            }
            // Dropping the entry keeps detached pages out of the saved tags and out of permission
            // forwarding.
            mFragmentArray.delete(position);
        }
    }

    /**
     * Implemented by the attached context. Each created callback has a matching destroyed one for
     * the same page type, onAllPagesDestroyed follows this fragment's onDestroy, and
     * onPageSelected gets a pager position.
     */
    public interface OnFragmentInteractionListener {
        void onPageRootCreated(InstallationPageRoot page_root);

        void onPageRootDestroyed();

        void onPageEquipmentCreated(Installation_page_equipment page_equipment);

        void onPageEquipmentDestroyed();

        void onPageLocationCreated(Installation_page_location page_location);

        void onPageLocationDestroyed();

        void onPagePhotoCreated(Installation_page_photo_documentation page_photo);

        void onPagePhotoDestroyed();

        void onPageWifiScanCreated(Installation_page_wifi_scan page_wifi_scan);

        void onPageWifiScanDestroyed();

        void onPageSummaryCreated(InstallationPageSummary page);

        void onPageSummaryDestroyed();

        void onAllPagesDestroyed();

        void onPageSelected(int pos);
    }
}
