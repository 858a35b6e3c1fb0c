package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.ui.installation.view.GaugeLayout;
import tv.lanvalix.unicableclient.ui.interfaces.ISignalLevelDelegate;

/**
 * <h1>Transponder signal page</h1>
 * <p>
 *
 * Fragment that shows the quality and strength values of the Transponder.<br>
 * Parent fragment: {@link TransponderSignalStrength}
 *
 */
public class TransponderSignalPage extends Fragment implements ITransponderPageListener {

    private static final String TAG = "TransponderSignalPage";

    private static final String ARG_PAGE_NUMBER = "param_page_number";
    private static final String ARG_IS_SELECTED = "param_is_selected";
    private static final String ARG_IS_DVBS2 = "param_is_dvbs2";
    /**
     * The page number also identifies the transponder that signal requests are made for.
     */
    private int mPageNumber;    // page position of the fragment in the ViewPager
    private boolean mSelected = false;      // did the user select this page
    private boolean mIsDvbS2;
    private boolean mPaused = true;

    private ISignalLevelDelegate mSignalDelegate;
    private OnFragmentInteractionListener mListener;
    private TransponderSignalStrength mParentFragment;

    private GaugeLayout mStrengthLayout;
    private GaugeLayout mQualityLayout;


    public static TransponderSignalPage newInstance(int pageNumber, boolean intialSelection, boolean dvbS2) {
        TransponderSignalPage fragment = new TransponderSignalPage();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        args.putBoolean(ARG_IS_SELECTED, intialSelection);
        args.putBoolean(ARG_IS_DVBS2, dvbS2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPageNumber = getArguments().getInt(ARG_PAGE_NUMBER);
            mSelected = getArguments().getBoolean(ARG_IS_SELECTED, false);
            mIsDvbS2 = getArguments().getBoolean(ARG_IS_DVBS2);
        }

        // Labels depend on the parent's unit and quality settings. With no such parent they stay
        // 0.
        if (getParentFragment() instanceof TransponderSignalStrength) {
            mParentFragment = (TransponderSignalStrength) getParentFragment();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.transponder_signal_page, container, false);

        // A restored selection takes priority over the initial selection from the arguments.
        if (savedInstanceState != null) {
            mSelected = savedInstanceState.getBoolean(ARG_IS_SELECTED, false);
        }

        int qualityLabel = 0;
        int strengthLabel = 0;
        if (mParentFragment != null) {
            int qType = mParentFragment.getQualitySrc();
            if (qType == 0)
                qualityLabel = R.string.mer_label;
            else if (qType == 1)
                qualityLabel = R.string.snr_label;
            else if (qType == 2)
                qualityLabel = R.string.lkm_label;

            if (mParentFragment.getStrengthUnit() == 0)
                strengthLabel = R.string.dbuv_label;
            else if (mParentFragment.getStrengthUnit() == 1)
                strengthLabel = R.string.dbm_label;
        }

        mStrengthLayout = rootView.findViewById(R.id.tp_strength_layout);
        mStrengthLayout.setLabel(R.string.tp_signal_power, strengthLabel);

        mQualityLayout = rootView.findViewById(R.id.tp_quality_layout);
        // The quality gauge also gets the strength unit as its second label.
        mQualityLayout.setLabel(qualityLabel, strengthLabel);
        mQualityLayout.setDetailLabel(mIsDvbS2);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        // The delegate is optional here, but the page callbacks, resume, pause and the receiver
        // call it without a null check.
        if (context instanceof ISignalLevelDelegate)
            mSignalDelegate = (ISignalLevelDelegate) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSignalDelegate = null;
        mListener = null;
    }

    @Override
    public void onPageSelected(boolean updateOnBtSvcSetupCompleted) {

        mSelected = true;
        // Any earlier request is cancelled before this page's transponder is requested, so one
        // measurement stream runs at a time.
        mSignalDelegate.cancelTpSignalRequest(false);
        mListener.initTone();
        mSignalDelegate.requestTpSignalForTransponder(mPageNumber);

        Log.d(TAG, "selected page: " + mPageNumber);
    }

    @Override
    public void onPageUnselected() {

        mSelected = false;
        mListener.termTone();
        mSignalDelegate.cancelTpSignalRequest(false);

        Log.d(TAG, "unselected page: " + mPageNumber);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter mIntentFilter = new IntentFilter();
        // Registered only between onStart and onStop, so the page gets no broadcasts while it is
        // stopped.
        mIntentFilter.addAction("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_CONTINUOUS_NOTIF");
        mIntentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP");
        getContext().registerReceiver(mReceiver, mIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "resume page: " + mPageNumber + ", selected: " + mSelected + ", hash: " + this.hashCode());
        mPaused = false;
        // Only the selected page restarts the tone and the measurement. Unselected pages in the
        // ViewPager stay idle.
        if (mSelected) {
            mListener.initTone();
            mSignalDelegate.requestTpSignalForTransponder(mPageNumber);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        // Mirrors onResume, so a paused selected page releases the tone and the running request.
        if (mSelected) {
            mListener.termTone();
            mSignalDelegate.cancelTpSignalRequest(false);
        }

        Log.e(TAG, "pause page: " + mPageNumber + ", selected: " + mSelected + ", hash: " + this.hashCode());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_IS_SELECTED, mSelected);
    }

    private void updateSignalStrenght(TransponderData data) {
        mStrengthLayout.setPercent(data.getStrength());
    }

    private void updateSignalQuality(TransponderData data) {
        mQualityLayout.setPercent(data.getQuality());
    }

    private void updateSignalParams(TransponderData data) {
        mStrengthLayout.setTpParams(data);
        mQualityLayout.setTpParams(data);
    }

    private void updateSignal(TransponderData data) {
        updateSignalStrenght(data);
        updateSignalQuality(data);
        updateSignalParams(data);

        int qLevel = data.getQuality();
        int sLevel = data.getStrength();

        // The tone is driven by the newest quality and strength, and only while this page is
        // selected.
        if (mSelected) mSignalDelegate.requestTone(mPageNumber, qLevel, sLevel);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_CONTINUOUS_NOTIF".equals(action)) {
                // Notifications are shared by all pages, so only a resumed and selected page
                // handles them.
                if (mPaused || !mSelected) return;
                TransponderData mData = intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                // check if this is a response to the currently visible page (meaning the current page number should be same
                // as the page that initiated the request)
                if (mListener.tpMatchSelectedPage(mData, mPageNumber))
                    updateSignal(mData);

            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP".equals(action)) {
                // After the Bluetooth service is set up again, the selected page resends its
                // request, since the earlier one may have been lost.
                if (mPaused || !mSelected) return;
                mSignalDelegate.requestTpSignalForTransponder(mPageNumber);
            }
        }
    };

    public interface OnFragmentInteractionListener {
        void initTone();
        void termTone();
        boolean tpMatchSelectedPage(TransponderData data, int pageNumber);
    }

}
