/*
 * Shows I/Q sample charts in a swipeable pager with one page per position, up to the host's
 * transponder count, and lets a seek bar pick how many samples are kept. The host supplies pages,
 * titles and the page count through OnFragmentInteractionListener, and it is told when the set
 * value or the page changes. A single IqSamplesBuffer lives here: pages get it through
 * initIqSamples, updateIqSamplesDepth resizes it and termIqSamples drops it. Its samples and
 * offsets go into the saved state and are rebuilt in onCreate.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder.iq;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.installation.view.CustomIqSamplesChart;

public class IqSamplesPager extends Fragment {
    private static final String TAG = "IqSamplesPager";

    /**
     * Set in onAttach and cleared in onDetach; every call through it assumes the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_START_POSITION = "param_start_position";
    private static final String ARG_SET_VALUE = "param_set_value";

    /**
     * Page whose callbacks are active; starts at 0 and lets onPageSelected skip a repeated
     * selection.
     */
    private int mCurrentPosition;
    /**
     * Page the pager jumps to after onCreateView; kept equal to mCurrentPosition on every page
     * change.
     */
    private int mRequestedPosition;
    /**
     * Step index from 0 to MAX_STEPS_NUM that sets the sample count through getSamplesCount.
     */
    private int mSetValue;

    private ViewPager mPager;
    private IqSamplesCollectionPagerAdapter mPagerAdapter;
    /**
     * Shared by all pages; null until the first initIqSamples call or a restore that finds a saved
     * sample list.
     */
    private IqSamplesPage.IqSamplesBuffer mSamplesBuffer;

    /**
     * Highest step index; step 6 gives 1 << 13 = 8192 samples.
     */
    public static final int MAX_STEPS_NUM = 6;

    public IqSamplesPager() {
    }

    /**
     * Packs both values into the arguments bundle; onCreate reads the set value back from it.
     */
    public static IqSamplesPager newInstance(int tpPosition, int setValue) {
        IqSamplesPager fragment = new IqSamplesPager();
        Bundle args = new Bundle();
        args.putInt(ARG_START_POSITION, tpPosition);
        args.putInt(ARG_SET_VALUE, setValue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSetValue = getArguments().getInt(ARG_SET_VALUE);
        }

        // pages are nested fragments, so the adapter uses the child fragment manager
        mPagerAdapter = new IqSamplesCollectionPagerAdapter(getChildFragmentManager());

        // restore I/Q samples from saved buffer
        if (savedInstanceState != null) {
            // These values must come from the same save as the sample list so the restored buffer
            // state matches its samples.
            int readOffset = savedInstanceState.getInt("rd_offset");
            int writeOffset = savedInstanceState.getInt("wr_offset");
            int bufferDepth = savedInstanceState.getInt("buffer_depth");
            boolean bufferEmpty = savedInstanceState.getBoolean("buffer_empty");
            ArrayList<IqDataSample> samplesList = savedInstanceState.getParcelableArrayList("iq_samples");
            if (samplesList != null) {
                // Without a saved list the buffer stays null, and the first initIqSamples call
                // builds a new one.
                mSamplesBuffer = new IqSamplesPage.IqSamplesBuffer(samplesList, readOffset, writeOffset, bufferDepth, bufferEmpty);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_iq_samples_pager, container, false);

        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        // Keeps the neighbouring pages alive beside the visible one, so they stay registered in
        // the adapter.
        mPager.setOffscreenPageLimit(1);
        // select the requested page once the pager has been laid out
        mPager.post(() -> mPager.setCurrentItem(mRequestedPosition, false));

        if (savedInstanceState != null) {
            // Restores which page owns the callbacks; the pager itself returns to
            // mRequestedPosition.
            mCurrentPosition = savedInstanceState.getInt("current_position");
        }

        final TextView iqSamplesCount = view.findViewById(R.id.iq_samples_count);
        iqSamplesCount.setText(String.valueOf(getSamplesCount()));

        final SeekBar iqSamplesSeekBar = view.findViewById(R.id.iq_samples_bar);
        iqSamplesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress to a step by integer division. For example, progress 50 gives 300
                // / 100 = 3 and progress 100 gives 6.
                int setVal = (progress * (MAX_STEPS_NUM)) / 100;
                // Progress changes within one step are ignored, so the host, chart and label
                // update only when a step boundary is crossed.
                if (setVal != mSetValue) {
                    mSetValue = setVal;
                    mListener.onIqSamplesSetValueChanged(mSetValue);
                    // refresh chart
                    IqSamplesPage currentPage = (IqSamplesPage)mPagerAdapter.registeredFragments.get(mCurrentPosition);
                    updateIqSamplesDepth(currentPage);
                    Log.d(TAG, "new samples count: " + getSamplesCount());
                    iqSamplesCount.setText(String.valueOf(getSamplesCount()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The +1 makes the step survive truncation on the way back. Step 1 gives 100 / 6 + 1 = 17,
        // and 17 * 6 / 100 = 1, where 16 would fall to 0. Step 6 gives 101, which is clamped to
        // 100.
        int seekBarProgress = (mSetValue * 100) / MAX_STEPS_NUM + 1;
        // The listener is already set, so this may reach onProgressChanged, where the matching
        // step leaves everything unchanged.
        iqSamplesSeekBar.setProgress((seekBarProgress < 100) ? seekBarProgress : 100);
        mListener.setTitleFromTpPosition(mCurrentPosition);
        mListener.onIqSamplesPagerLoaded(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even without a buffer, so the page position survives before any samples exist.
        outState.putInt("current_position", mCurrentPosition);
        // onCreate tells the two cases apart by whether a sample list was saved.
        if (mSamplesBuffer != null) {
            outState.putParcelableArrayList("iq_samples", mSamplesBuffer.getIqSamplesList());
            outState.putInt("buffer_depth", mSamplesBuffer.getBufferDepth());
            outState.putInt("rd_offset", mSamplesBuffer.getReadOffset());
            outState.putInt("wr_offset", mSamplesBuffer.getWriteOffset());
            outState.putBoolean("buffer_empty", mSamplesBuffer.isBufferEmpty());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the discarded pager; the adapter lives on in the fragment and
        // is set on the next view.
        mPager.setAdapter(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context without the listener fails here rather than at the first callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so page selections are handled only while the fragment is started.
        mPager.addOnPageChangeListener(mPageListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        mPager.removeOnPageChangeListener(mPageListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unsetHidingActionBar in onPause, so this action bar mode lasts only while
        // the screen is resumed.
        mListener.setHidingActionBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        mListener.unsetHidingActionBar();
    }

    // OnPageListener to attach auto refresh of I/Q samples to currently visible fragment
    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int newPos) {
            Log.d(TAG, "on page selected, position: " + newPos + ", current: " + mCurrentPosition);
            // Stops the active page from being unselected and selected again.
            if (newPos == mCurrentPosition) {
                return;
            }

            // update action bar title
            mListener.setTitleFromTpPosition(newPos);

            // unregister callbacks for current fragment
            IIqSamplesPageListener currentPage = (IIqSamplesPageListener)mPagerAdapter.getRegisteredFragment(mCurrentPosition);
            if (currentPage != null) {
                currentPage.onPageUnselected();
            }

            // register / refresh callbacks for new fragment
            IIqSamplesPageListener newPage = (IIqSamplesPageListener)mPagerAdapter.getRegisteredFragment(newPos);
            if (newPage != null) {
                newPage.onPageSelected();
            }

            // Both positions move together so that a recreated view jumps back to the page last
            // shown.
            mRequestedPosition = mCurrentPosition = newPos;
            mListener.onIqSamplesPageSelected(newPos);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Logging only; scroll states change nothing.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    Log.d(TAG, "SCROLL_STATE_IDLE");
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    Log.d(TAG, "SCROLL_STATE_DRAGGING");
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    Log.d(TAG, "SCROLL_STATE_SETTLING");
                    break;
            }
        }
    };

    /**
     * Implemented by the hosting context. It supplies pages, their count and titles, and receives
     * set-value, page-selection, title and action-bar requests.
     */
    public interface OnFragmentInteractionListener {
        IqSamplesPage getNewIqSamplesPage(int position, int depth);
        int getTpListSize();
        String getTpNameLabel(int position);
        void onIqSamplesSetValueChanged(int setValue);
        void onIqSamplesPagerLoaded(IqSamplesPager iqSamplesPager);
        void onIqSamplesPageSelected(int position);
        void setTitleFromTpPosition(int position);
        void setHidingActionBar();
        void unsetHidingActionBar();
    }

    private int getSamplesCount() {
        // Step 0 gives 1 << 7 = 128 samples, and each step doubles it, up to 8192 at step 6.
        return (1 << (7 + mSetValue));
    }

    public void initIqSamples(IqSamplesPage iqSamplesPage) {
        // The first call creates and sizes the buffer, and later calls reuse it, so all pages
        // share one sample history.
        if (mSamplesBuffer == null) {
            // first time init: get new buffer and set sample count
            mSamplesBuffer = new IqSamplesPage.IqSamplesBuffer();
            updateIqSamplesDepth(iqSamplesPage);
        } else {
            // refresh existing buffer and chart
            CustomIqSamplesChart chart = iqSamplesPage.getIqChart();
            if (chart != null) {
                // Binds the existing samples to this page's chart when a chart exists.
                mSamplesBuffer.initChart(chart);
            }
        }
        // The page gets the same shared buffer instance whichever branch ran.
        iqSamplesPage.setIqSamplesBuffer(mSamplesBuffer);
    }

    public void updateIqSamplesDepth(IqSamplesPage iqSamplesPage) {
        // A null page or chart still resizes the buffer; only the redraw is skipped.
        CustomIqSamplesChart iqChart = (iqSamplesPage != null) ? iqSamplesPage.getIqChart() : null;
        if (mSamplesBuffer != null) {
            mSamplesBuffer.setBufferDepth(getSamplesCount(), iqChart);
        }
        if (iqChart != null) {
            iqChart.invalidate();
        }
    }

    public void termIqSamples(IqSamplesPage iqSamplesPage) {
        // Drops the shared buffer, so the next initIqSamples call starts a new one at the current
        // depth.
        mSamplesBuffer = null;
    }

    public void requestPagerPosition(int position) {
        // Read only by the setCurrentItem call posted from onCreateView.
        mRequestedPosition = position;
    }

    /**
     * Tracks the live page fragments by position so the pager can reach them for selection
     * callbacks and depth changes.
     */
    private class IqSamplesCollectionPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Holds pages only between instantiateItem and destroyItem; lookups for any other position
         * return null.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        IqSamplesCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each new page gets the current sample count, so pages built after a step change
            // start at the new depth.
            return mListener.getNewIqSamplesPage(i, getSamplesCount());
        }

        @Override
        public int getCount() {
            return mListener.getTpListSize();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mListener.getTpNameLabel(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Records the fragment whether the base class created it or restored it.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the base class destroys the page, so lookups never return a destroyed
            // fragment.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

}
