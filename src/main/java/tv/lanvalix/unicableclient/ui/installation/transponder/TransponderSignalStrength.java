/*
 * Shows signal strength for a list of transponders as a swipeable pager, with buttons for mute,
 * spectrum graph, options and IQ samples. The host activity supplies everything through
 * OnFragmentInteractionListener, bound in onAttach: the page count, the page fragments and their
 * labels, and the handling of each button with the current page index. The page change listener is
 * registered only between onStart and onStop. On a page change it tells the outgoing page it was
 * unselected and passes the mute state to the incoming one. A position given to
 * requestPagerPosition takes effect when onCreateView posts the page switch.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.ui.installation.view.CustomViewPager;

/**
 * Fragment containing the signal strength pager.
 * Activities that present this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class TransponderSignalStrength extends Fragment {
    /**
     * Log tag used by the scroll state logging in the page listener.
     */
    private static final String TAG = TransponderSignalStrength.class.getSimpleName();

    // the fragment initialization parameters
    private static final String ARG_MUTED = "param_muted";
    private static final String ARG_STRENGTH_UNIT = "param_strength_unit";
    private static final String ARG_QUALITY_SRC = "param_quality_src";
    private static final String ARG_TP_POSITION = "param_tp_position";

    /**
     * Mute state shown by the button icon: read from the arguments, replaced by any saved state,
     * then set to whatever the listener's toggleMute returns.
     */
    private boolean mMuted;
    private int mStrengthUnit;
    private int mQualitySrc;

    private TransponderCollectionPagerAdapter mPagerAdapter;
    private CustomViewPager mPager;
    private OnFragmentInteractionListener mListener;

    /**
     * Page the pager jumps to once its view is laid out; onPageSelected keeps it equal to the
     * current page, so a recreated view reopens on the same page.
     */
    private int mRequestedPosition;
    /**
     * Index of the selected page, passed to the spectrum and IQ callbacks; it stays 0 until a page
     * change or a restore sets it.
     */
    private int mCurrentPosition;

    private AppCompatImageButton mMuteBtn;

    public int getStrengthUnit() {
        return mStrengthUnit;
    }

    public void setStrengthUnit(int strengthUnit) {
        mStrengthUnit = strengthUnit;
    }

    public int getQualitySrc() {
        return mQualitySrc;
    }

    public void setQualitySrc(int qualitySrc) {
        mQualitySrc = qualitySrc;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param muted
     * @param strengthUnit
     * @param qualitySrc
     *
     * @return A new instance of fragment TransponderSignalStrength.
     */
    public static TransponderSignalStrength newInstance(boolean muted, int strengthUnit, int qualitySrc, int position) {
        TransponderSignalStrength fragment = new TransponderSignalStrength();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MUTED, muted);
        args.putInt(ARG_STRENGTH_UNIT, strengthUnit);
        args.putInt(ARG_QUALITY_SRC, qualitySrc);
        args.putInt(ARG_TP_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    public TransponderSignalStrength() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the empty constructor is used directly, and then the fields keep
        // false and 0.
        if (getArguments() != null) {
            mMuted = getArguments().getBoolean(ARG_MUTED);
            mStrengthUnit = getArguments().getInt(ARG_STRENGTH_UNIT);
            mQualitySrc = getArguments().getInt(ARG_QUALITY_SRC);
        }
        // A saved mute state wins over the argument, because the user may have toggled it since
        // creation.
        if (savedInstanceState != null) {
            mMuted = savedInstanceState.getBoolean("muted", mMuted);
        }
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mPagerAdapter = new TransponderCollectionPagerAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.tp_signal_title));

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transponder_signal_strength, container, false);

        // Transponder sub-pages
        mPager = view.findViewById(R.id.pager);
        // The adapter asks the listener for its count, so mListener must already be bound, which
        // onAttach ensures before this runs.
        mPager.setAdapter(mPagerAdapter);
        // Posting delays the jump until the pager is attached and laid out; false switches pages
        // without a scroll animation.
        mPager.post(() -> mPager.setCurrentItem(mRequestedPosition, false));

        if (savedInstanceState != null) {
            // Restores the selected page so the spectrum and IQ buttons refer to the same
            // transponder after recreation.
            mCurrentPosition = savedInstanceState.getInt("current_position");
        }

        // Sound mute button
        mMuteBtn = view.findViewById(R.id.signal_mute_button);
        // The host performs the toggle and returns the new state, and the icon is then redrawn
        // from it.
        mMuteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interact with activity
                mMuted = mListener.toggleMute();
                updateMute();
            }
        });
        // Sets the initial icon from the state worked out in onCreate.
        updateMute();

        // Spectrum graph button
        Button btn = view.findViewById(R.id.signal_graph_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interact with activity
                mListener.onSpectrumGraphClicked(mCurrentPosition);
            }
        });

        // Options button
        btn = view.findViewById(R.id.signal_options_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interact with activity
                mListener.onOptionsClicked();
            }
        });

        // Set title
        mListener.setTitleFromTpPosition(mRequestedPosition);

        // IQ samples button
        btn = view.findViewById(R.id.signal_iq_samples_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interact with activity
                mListener.onIqSamplesClicked(mCurrentPosition);
            }
        });
        // The IQ button is enabled only when the reported programmed firmware version is above 570
        // or demo mode is on.
        btn.setEnabled(
            DeviceCommunicationManager.getInstance().getOduInfo().getProgFwVersion() > 570 || BluetoothConnectionManager.getInstance().isDemoMode()
        );

        // Hands this fragment to the host, which can then call requestPagerPosition or the unit
        // and source setters.
        mListener.onSignalPagerLoaded(this);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page and mute state are saved; the unit and source values are read again
        // from the arguments.
        outState.putInt("current_position", mCurrentPosition);
        outState.putBoolean("muted", mMuted);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release image drawable
        mMuteBtn.setImageDrawable(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails at once rather than
        // failing on the first button press.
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
    public void onStart() {
        super.onStart();
        // Page changes are reported only while the fragment is started; selections made while it
        // is stopped trigger no title or page callbacks.
        mPager.addOnPageChangeListener(mPageListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        mPager.removeOnPageChangeListener(mPageListener);
    }

    /**
     * Only stores the index, which is used by the next onCreateView; on a view that is already
     * shown it moves no page.
     */
    public void requestPagerPosition(int position) {
        mRequestedPosition = position;
    }

    private void updateMute() {
        if (mMuted) {
            mMuteBtn.setImageResource(R.drawable.ic_volume_off_white_24dp);
        } else {
            mMuteBtn.setImageResource(R.drawable.ic_volume_up_white_24dp);
        }
    }

    /**
     * Interface to implement to capture events on this class
     */
    public interface OnFragmentInteractionListener {
        TransponderSignalPage getNewTpSignalPage(int position);

        boolean toggleMute();

        int getTpListSize();

        String getTpNameLabel(int position);

        void onSpectrumGraphClicked(int position);

        void onOptionsClicked();

        void setTitleFromTpPosition(int position);

        void onIqSamplesClicked(int position);

        void onSignalPageSelected(int position);

        void onSignalPagerLoaded(TransponderSignalStrength strength);
    }

    /**
     * Adapter that asks the listener for the page count, fragments and titles. It records the live
     * fragments by position so that the page listener can reach them.
     */
    private class TransponderCollectionPagerAdapter extends FragmentStatePagerAdapter {
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        TransponderCollectionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return mListener.getNewTpSignalPage(position);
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
            // The fragment is recorded after super has created or restored it, so the map holds
            // only pages that exist.
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed first, so getRegisteredFragment never returns a page that is
            // being destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position with no live page, for example one beyond the pager's
         * offscreen limit.
         */
        Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    private ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        @Override
        public void onPageSelected(int position) {
            // Set title
        if (position == mCurrentPosition) {
            return;
        }
        mListener.setTitleFromTpPosition(position);

        // Look for fragment that should be hidden now
        Fragment prevFragment = mPagerAdapter.getRegisteredFragment(mCurrentPosition);
        // Page fragments must implement ITransponderPageListener, because this cast is not
        // checked.
        if (prevFragment != null) {
            ((ITransponderPageListener) prevFragment).onPageUnselected();
        }

        // Look for fragment that should be shown now
        Fragment newFragment = mPagerAdapter.getRegisteredFragment(position);
        if (newFragment != null) {
            ((ITransponderPageListener) newFragment).onPageSelected(mMuted);
        }

        mCurrentPosition = position;
        // Keeps the requested page in step, so a view rebuilt after this reopens here.
        mRequestedPosition = mCurrentPosition;

        mListener.onSignalPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Dragging and settling are only logged; when scrolling comes to rest, the custom
            // pager's scrolling flag is cleared.
            switch(state) {
                case ViewPager.SCROLL_STATE_DRAGGING:
                    Log.d(TAG, "SCROLL_STATE_DRAGGING");
                    break;
                case ViewPager.SCROLL_STATE_IDLE:
                    Log.d(TAG, "SCROLL_STATE_IDLE");
                    mPager.setScrolling(false);
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    Log.d(TAG, "SCROLL_STATE_SETTLING");
                    break;
            }
        }
    };

}
