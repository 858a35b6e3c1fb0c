/*
 * Shows live IQ constellation samples and signal readings for one transponder page and keeps a
 * fixed-size ring buffer that decides which samples the chart shows. The receiver reacts to device
 * broadcasts only while the page is resumed and selected. Signal-parameter broadcasts update the
 * bars, text and lock state. IQ-sample broadcasts take the latest batch from the device manager,
 * drop the oldest samples once the buffer holds its depth, and enable the new ones on the chart.
 * Page selection and lifecycle callbacks start or cancel sample requests through the host
 * activity's listener.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder.iq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.signal.SignalLevelThreshold;
import tv.lanvalix.unicableclient.ui.installation.view.ColorfulProgressBar;
import tv.lanvalix.unicableclient.ui.installation.view.CustomIqSamplesChart;

public class IqSamplesPage extends Fragment implements IIqSamplesPageListener{

    /**
     * Ring buffer over a list of 8192 slots. The samples from the read offset up to the write
     * offset are the ones enabled on the chart. The depth sets how many of them stay enabled
     * before the oldest are disabled.
     */
    static class IqSamplesBuffer {
        /**
         * Holds 8192 nulls after initSamples, so set() can write at any index without growing the
         * list.
         */
        private ArrayList<IqDataSample> mIqSamplesList = new ArrayList<>(8192);
        /**
         * Target number of samples kept enabled on the chart. It is not reset by resetSamples.
         */
        private int mBufferDepth;
        private int mReadOffset = 0;
        private int mWriteOffset = 0;
        /**
         * Tells the empty and full states apart, because in both the read offset equals the write
         * offset.
         */
        private boolean mBufferEmpty = true;

        public IqSamplesBuffer() {
            initSamples();
        }

        /**
         * Takes the list and offsets as given, without filling or checking them. The list needs an
         * entry at every index that enableSamples will write.
         */
        public IqSamplesBuffer( ArrayList<IqDataSample> samplesList, int readOffset, int writeOffset, int bufferDepth, boolean bufferEmpty ) {
            mIqSamplesList = samplesList;
            mBufferEmpty = bufferEmpty;
            mReadOffset = readOffset;
            mWriteOffset = writeOffset;
            mBufferDepth = bufferDepth;
        }

        public int getReadOffset() {
            return mReadOffset;
        }

        public int getWriteOffset() {
            return  mWriteOffset;
        }

        public ArrayList<IqDataSample> getIqSamplesList() {
            return mIqSamplesList;
        }

        public int getBufferDepth() {
            return mBufferDepth;
        }

        public boolean isBufferEmpty() {
            return mBufferEmpty;
        }

        /*
         * returns count of available (filled with data) samples.
         * If read offset == write offset then either buffer is full or buffer is empty
         */
        private int getAvailableData() {
            if ( mReadOffset < mWriteOffset ) {
                return mWriteOffset - mReadOffset;
            } else if ( mReadOffset == mWriteOffset && mBufferEmpty) {
                return 0;
            } else {
                // The data wraps past the list end. For example, read 8000 and write 100 give 100
                // + (8192 - 8000) = 292. Equal offsets on a non-empty buffer give 8192, a full
                // list.
                return mWriteOffset + (mIqSamplesList.size() - mReadOffset);
            }
        }

        /*
         * disables samples on chart, returns new read offset
         */
        private int disableSamples( int count, int readOffset, CustomIqSamplesChart chart ) {

            // readOffset + count must not exceed the list size, or subList throws. The public
            // overload splits each range at the list end to keep to this.
            List<IqDataSample> samplesToBeDisabled = mIqSamplesList.subList( readOffset, readOffset + count );
            if ( chart != null ) {
                chart.disableIqSamples( samplesToBeDisabled );
            }

            // The result can equal the list size, so callers wrap it to 0 before the next use.
            return readOffset + count;
        }

        /*
         * disables samples on chart and updates read offset
         */
        void disableSamples( int count, CustomIqSamplesChart chart ) {
            // The range is split at the list end, and the read offset wraps to 0 only before the
            // next part. It can still equal the list size until validateOffsets runs.
            while ( count > 0 ) {

                if ( mReadOffset == mIqSamplesList.size() ) {
                    mReadOffset = 0;
                }

                // Example: read 8000 and count 300 give a first part of 192, which moves the read
                // offset to 8192. The next pass wraps it to 0 and disables 108, leaving the read
                // offset at 108.
                int part = Math.min( count, mIqSamplesList.size() - mReadOffset );

                mReadOffset = disableSamples( part, mReadOffset, chart );

                count -= part;
            }
        }

        /*
         * enables samples on chart, returns the offset following them
         */
        private int enableSamples( int count, int writeOffset, CustomIqSamplesChart chart ) {

            List<IqDataSample> samplesToBeEnabled = mIqSamplesList.subList( writeOffset, writeOffset + count );
            if ( chart != null ) {
                chart.enableIqSamples( samplesToBeEnabled );
            }

            return writeOffset + count;
        }

        /*
         * stores samples, enables them on chart and updates write offset
         */
        void enableSamples( List<IqDataSample> iqSamples, CustomIqSamplesChart chart ) {
            // The batch is written in one run from the write offset without wrapping. The write
            // offset plus the batch size must fit within the list size, or set() throws.
            int dataOffset = mWriteOffset;

            for( IqDataSample sample : iqSamples ) {
                mIqSamplesList.set( dataOffset++, sample );
            }
            // The same range that was just stored is enabled on the chart. The write offset can
            // end at the list size, and validateOffsets wraps it later.
            mWriteOffset = enableSamples( iqSamples.size(), mWriteOffset, chart );

            // Any stored batch clears the empty flag, even an empty one, so equal offsets now
            // count as full in getAvailableData.
            mBufferEmpty = false;
        }

        /**
         * Enables the depth's worth of slots starting at the read offset on the given chart,
         * wrapping at the list end. The buffer's offsets are not changed, so the same samples can
         * be shown again on a new chart.
         */
        public void initChart( CustomIqSamplesChart chart ) {

            int availableSamplesCount = mBufferDepth;
            int readOffset = mReadOffset;

            while ( availableSamplesCount > 0 ) {

                if ( readOffset == mIqSamplesList.size() ) {
                    readOffset = 0;
                }

                int count = Math.min( availableSamplesCount, mIqSamplesList.size() - readOffset );

                readOffset = enableSamples( count, readOffset, chart );

                availableSamplesCount -= count;
            }
        }

        /**
         * Refills the list with 8192 nulls, dropping all samples while keeping the slots that
         * set() writes into.
         */
        public void initSamples() {
            mIqSamplesList.clear();
            for ( int i = 0; i < 8192; ++i ) {
                mIqSamplesList.add( null );
            }
        }

        /**
         * Empties the buffer and starts both offsets at 0. The depth is kept.
         */
        public void resetSamples() {
            initSamples();
            mWriteOffset = 0;
            mReadOffset = 0;
            mBufferEmpty = true;
        }

        /**
         * Must run before enableSamples, which does not wrap the write offset itself.
         */
        public void validateOffsets() {
            if ( mWriteOffset >= mIqSamplesList.size())
                mWriteOffset = 0;
            if ( mReadOffset >= mIqSamplesList.size())
                mReadOffset = 0;
        }

        /**
         * Moves the read offset so the number of enabled samples follows the new depth. Older
         * slots behind the read offset are re-enabled when the depth grows, and the oldest enabled
         * ones are disabled when it shrinks. The write offset does not change.
         */
        public void setBufferDepth( int bufferDepth, CustomIqSamplesChart chart ) {
            int availableData = getAvailableData();

            int countToUpdate;
            int readOffsetCandidate;

            if ( bufferDepth > mBufferDepth ) {
                // Growth is capped by the slots not already holding data. For example, with 8000
                // of 8192 available, at most 192 more can be enabled.
                countToUpdate = Math.min( bufferDepth - mBufferDepth, mIqSamplesList.size() - availableData );

                // Steps the read offset back with wrap-around. For example, read 100 and count 300
                // give 8192 + 100 - 300 = 7992.
                readOffsetCandidate = mReadOffset < countToUpdate ? mIqSamplesList.size() + mReadOffset - countToUpdate :
                        mReadOffset - countToUpdate;
                mReadOffset = readOffsetCandidate;

                // Enables forward from the new, earlier read offset, so the re-enabled slots end
                // just where the old read offset was.
                int tempReadOffset = mReadOffset;
                while ( countToUpdate > 0 ) {

                    if ( tempReadOffset == mIqSamplesList.size()) {
                        tempReadOffset = 0;
                    }

                    int count = Math.min( countToUpdate, mIqSamplesList.size() - tempReadOffset );

                    tempReadOffset = enableSamples( count, tempReadOffset, chart );

                    countToUpdate -= count;
                }

            } else if ( mBufferDepth != bufferDepth ) {
                // Shrinking cannot disable more samples than are available.
                countToUpdate = Math.min( mBufferDepth - bufferDepth, availableData );

                // Steps the read offset forward with wrap-around. For example, read 8100 and count
                // 200 give 200 - 8192 + 8100 = 108. Read 8000 and count 192 give exactly 8192,
                // which validateOffsets later turns into 0.
                readOffsetCandidate = mIqSamplesList.size() - mReadOffset < countToUpdate ?
                        countToUpdate - mIqSamplesList.size() + mReadOffset :
                        mReadOffset + countToUpdate;

                int tempReadOffset = mReadOffset;
                while ( countToUpdate > 0 ) {

                    if ( tempReadOffset == mIqSamplesList.size() ) {
                        tempReadOffset = 0;
                    }

                    int count = Math.min( countToUpdate, mIqSamplesList.size() - tempReadOffset );

                    tempReadOffset = disableSamples( count, tempReadOffset, chart );

                    countToUpdate -= count;
                }

                // Assigned only after the loop, because disabling starts from the old read offset.
                mReadOffset = readOffsetCandidate;
            }

            mBufferDepth = bufferDepth;
        }
    }

    private static final String TAG = "IqSamplesPage";

    /**
     * The selected key is also used for the saved instance state.
     */
    private static final String ARG_PAGE_NUMBER = "param_page_number";
    private static final String ARG_IS_SELECTED = "param_is_selected";
    private static final String ARG_IS_DVBS2 = "param_is_dvbs2";
    private static final String ARG_SAMPLES_COUNT = "param_samples_count";
    private static final String ARG_TP_PARAMS_STR = "param_tp_params_str";

    private int mPageNumber;
    private boolean mSelected = false;
    /**
     * Starts as true and is false only between onResume and onPause, so broadcasts before the
     * first resume are ignored.
     */
    private boolean mPaused = true;
    private boolean mLockStatus = false;
    /**
     * Set when the tuner goes from unlocked to locked. The next IQ batch then clears the chart and
     * buffer before adding new samples.
     */
    private boolean mLockEvent = false;
    private boolean mIsDvbS2;
    private String mTpParamsStr;

    private OnFragmentInteractionListener mListener;
    /**
     * Supplied from outside through setIqSamplesBuffer. While it is null, IQ-sample broadcasts are
     * ignored.
     */
    private IqSamplesBuffer mIqSamplesBuffer;

    private CustomIqSamplesChart mIqChart;
    private TextView mMerInfoText;
    private TextView mStrengthTextView;
    private TextView mQualityTextView;
    private TextView mTpParamsText;
    private ColorfulProgressBar mStrengthProgress;
    private ColorfulProgressBar mQualityProgress;

    private PrefsManager mPrefsManager;
    private SignalLevelThreshold mStrengthThres;
    private SignalLevelThreshold mQualityThres;

    private ResourceHelper mResHelper;

    private TextView mSignalText;
    private TextView mBerText;
    private TextView mMerText;
    private TextView mSnrText;
    private TextView mLkmText;
    private View mLockSquare;
    private TextView mBerLabText;

    public int getPageNumber() {
        return mPageNumber;
    }

    public CustomIqSamplesChart getIqChart() {
        return mIqChart;
    }

    public void setIqSamplesBuffer( IqSamplesBuffer buffer ) {
        mIqSamplesBuffer = buffer;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * The arguments bundle carries the values into onCreate, so they are kept when the fragment is
     * recreated.
     */
    public static IqSamplesPage newInstance( int pageNumber, boolean selected, boolean isDvbS2, int samplesCount, String tpParamsStr ) {
        IqSamplesPage fragment = new IqSamplesPage();
        Bundle args = new Bundle();

        args.putInt( ARG_PAGE_NUMBER, pageNumber );
        args.putBoolean( ARG_IS_SELECTED, selected );
        args.putBoolean( ARG_IS_DVBS2, isDvbS2 );
        args.putInt( ARG_SAMPLES_COUNT, samplesCount );
        args.putString( ARG_TP_PARAMS_STR, tpParamsStr );

        fragment.setArguments( args );
        return fragment;
    }

    public IqSamplesPage() {
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if ( getArguments() != null ) {
            mPageNumber = getArguments().getInt( ARG_PAGE_NUMBER );
            mSelected = getArguments().getBoolean( ARG_IS_SELECTED );

            mIsDvbS2 = getArguments().getBoolean( ARG_IS_DVBS2 );
            mTpParamsStr = getArguments().getString( ARG_TP_PARAMS_STR );
        }

        // The strength and quality thresholds are read once here and are not refreshed while the
        // fragment lives.
        mPrefsManager = new PrefsManager( getContext() );
        mStrengthThres = SignalLevelThreshold.fromPref( mPrefsManager.getStrengthDbuvThreshold() );
        mQualityThres = SignalLevelThreshold.fromPref( mPrefsManager.getQualityDbThreshold() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_iq_samples_page, container, false );

        // Saved state overrides the selected flag from the arguments, so a recreated page keeps
        // the selection it had.
        if ( savedInstanceState != null ) {
            mSelected = savedInstanceState.getBoolean( ARG_IS_SELECTED, false );
        }

        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            mLockStatus = savedInstanceState.getBoolean("lock_status");
            mLockEvent = savedInstanceState.getBoolean("lock_event");
        }

        mIqChart = (CustomIqSamplesChart) view.findViewById( R.id.iq_samples_chart );
        mStrengthTextView = (TextView) view.findViewById( R.id.iq_samples_signal_strength_percent );
        mStrengthProgress = (ColorfulProgressBar) view.findViewById( R.id.iq_samples_signal_strength );
        mQualityTextView = (TextView) view.findViewById( R.id.iq_samples_signal_quality_percent );
        mQualityProgress = (ColorfulProgressBar) view.findViewById( R.id.iq_samples_signal_quality );
        mMerInfoText = (TextView) view.findViewById( R.id.iq_samples_mer_info );
        // MER starts at 0.0 until the first IQ broadcast supplies a value.
        mMerInfoText.setText( String.format( getString( R.string.mer_label ) + ": %.1f dB", 0.0 ) );
        mTpParamsText = (TextView) view.findViewById( R.id.iq_samples_tp_params );
        // The empty first argument gives the text a leading space before the transponder
        // parameters.
        mTpParamsText.setText( String.format( "%s %s", "", mTpParamsStr ) );

        mLockSquare = view.findViewById( R.id.iq_samples_lock_status );
        mSignalText = (TextView) view.findViewById( R.id.iq_samples_signal );
        mBerText = (TextView) view.findViewById( R.id.iq_samples_ber );
        mMerText = (TextView) view.findViewById( R.id.iq_samples_mer );
        mSnrText = (TextView) view.findViewById( R.id.iq_samples_snr );
        mLkmText = (TextView) view.findViewById( R.id.iq_samples_lkm );

        ((TextView) view.findViewById( R.id.iq_samples_strength_lab ))
                .append( ":" );
        ((TextView) view.findViewById( R.id.iq_samples_quality_lab ))
                .append( ":" );
        ((TextView) view.findViewById( R.id.iq_samples_signal_lab ))
                .append( ":" );
        mBerLabText = (TextView) view.findViewById( R.id.iq_samples_ber_lab );
        mBerLabText.append( ":" );
        ((TextView) view.findViewById( R.id.iq_samples_mer_lab ))
                .append( ":" );
        ((TextView) view.findViewById( R.id.iq_samples_snr_lab ))
                .append( ":" );
        ((TextView) view.findViewById( R.id.iq_samples_lkm_lab ))
                .append( ":" );

        mResHelper = new ResourceHelper( getContext() );

        return view;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        outState.putBoolean( ARG_IS_SELECTED, mSelected );
        outState.putBoolean( "lock_status", mLockStatus );
        outState.putBoolean( "lock_event", mLockEvent );
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // The host activity must implement the listener. Any other context fails at attach time.
        if ( context instanceof OnFragmentInteractionListener ) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException( context.toString()
                    + " must implement OnFragmentInteractionListener" );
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

        // Paired with the unregister in onStop, so broadcasts arrive only between onStart and
        // onStop. The receiver also checks mPaused for the resumed state.
        getContext().registerReceiver( mDeviceReceiver, makeDeviceIntentFilter() );
    }

    @Override
    public void onStop() {
        super.onStop();

        getContext().unregisterReceiver( mDeviceReceiver );
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e(TAG, "resume page: " + mPageNumber + ", selected: " + mSelected + ", hash: " + this.hashCode());
        mPaused = false;

        // Only the selected page asks for samples, so one page at a time is fed.
        if ( mSelected ) {
            mListener.requestIqSamplesForTransponder( this );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;

        // Passes false for enqueNext here, while page switches pass true.
        if ( mSelected ) {
            mListener.cancelIqSamplesRequest( this, false );
        }

        Log.e(TAG, "pause page: " + mPageNumber + ", selected: " + mSelected + ", hash: " + this.hashCode());
    }

    @Override
    public void onPageSelected() {
        // Repeated selection is a no-op, which avoids sending the cancel and request twice.
        if ( mSelected ) {
            return;
        }

        mSelected = true;

        // Any running request for this page is cancelled before a new one is made.
        mListener.cancelIqSamplesRequest( this, true );
        mListener.requestIqSamplesForTransponder( this );
        Log.d(TAG, "selected page: " + mPageNumber);
    }

    @Override
    public void onPageUnselected() {
        if ( !mSelected ) {
            return;
        }

        mSelected = false;

        mListener.cancelIqSamplesRequest( this, true );

        // Unselecting clears the chart and shows neutral readings: MER 0.0, the signal values of a
        // TransponderData built only from the page number, zeros, and the red unlocked square.
        mIqChart.clearIqSamples();
        mIqChart.invalidate();
        mMerInfoText.setText(
                String.format( getString( R.string.mer_label ) + ": %.1f dB", 0.0f ) );
        updateSignalValues( new TransponderData( mPageNumber ) );
        updateSignalAdditionalValues(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, false);

        Log.d(TAG, "unselected page: " + mPageNumber);
    }

    private void updateSignalValues( TransponderData data ) {

        // The bar colours come from dBµV strength and link margin, while the bars and text show
        // the percentages.
        mStrengthProgress.setProgress( data.getStrength(),
                getColorForStrength( data.getStrengthDbuv() ) );
        mStrengthProgress.invalidate();
        mStrengthTextView.setText( String.valueOf( data.getStrength() ) + "%" );
        mQualityProgress.setProgress( data.getQuality(),
                getColorForQuality(data.getLinkMargin()) );
        mQualityProgress.invalidate();
        mQualityTextView.setText( String.valueOf( data.getQuality() ) + "%" );
    }

    private void updateSignalAdditionalValues( float signal, float ber, float mer, float snr, float linkMargin, boolean isLocked) {
        // Converts dBm to dBµV with a fixed 108.75 dB offset. For example, -60 dBm shows as 48.8
        // dBµV.
        float signalDbuv = 108.75f + signal;

        // The space flag in "% .1f" pads non-negative dBm values, so they line up with negative
        // ones.
        mSignalText.setText( String.format( "%.1f dB\u03bcV (% .1f dBm)", signalDbuv, signal ) );
        // setText replaces the label, so the colon added in onCreateView has to be appended again.
        // DVB-S2 pages show the PER label.
        mBerLabText.setText( mIsDvbS2 ? R.string.per_label : R.string.ber_label );
        mBerLabText.append( ":" );
        // Values below 1e-7, including 0, are shown as an upper bound, "<1.0E-07", instead of
        // their own value.
        if (ber < 1e-7f) {
            mBerText.setText( String.format( "<%.1E", 1e-7f ) );
        } else {
            mBerText.setText( String.format( "%.1E", ber ) );
        }
        mMerText.setText( String.format( "%.1f dB", mer ) );
        mSnrText.setText( String.format( "%.1f dB", snr ) );
        mLkmText.setText( String.format( "%.1f dB", linkMargin ) );
        mLockSquare.setBackgroundColor( mResHelper.getColorForResource( isLocked ? R.color.lanvalixUnicableGreen : R.color.lanvalixUnicableRed ) );
    }

    public interface OnFragmentInteractionListener {
        void requestIqSamplesForTransponder( IqSamplesPage iqSamplesPage );

        /**
         * The page passes true when its selection changes and false when it pauses.
         */
        void cancelIqSamplesRequest( IqSamplesPage iqSamplesPage, boolean enqueNext );
    }

    private static IntentFilter makeDeviceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "tv.lanvalix.unicableclient.device.IQ_SAMPLES_RECEIVED_NOTIF" );
        intentFilter.addAction( "tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_CONTINUOUS_NOTIF" );
        intentFilter.addAction( "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP" );

        return intentFilter;
    }

    /**
     * All three actions are ignored unless the page is resumed and selected.
     */
    private BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {

            final String action = intent.getAction();

            if ( "tv.lanvalix.unicableclient.device.IQ_SAMPLES_RECEIVED_NOTIF".equals( action ) ) {
                if ( mPaused || !mSelected ) {
                    return;
                }
                if ( mIqSamplesBuffer == null ) {
                    return;
                }

                // MER comes with the broadcast, defaulting to 0.0. The samples themselves are read
                // from the device manager's current data, not from the intent.
                double mer = intent.getDoubleExtra( "tv.lanvalix.unicableclient.device.EXTRA_DATA", 0.0 );

                mMerInfoText.setText(
                        String.format( getString( R.string.mer_label ) + ": %.1f dB", mer ) );

                IqDataSample[] artificialSamples = DeviceCommunicationManager.getInstance().getOduInfo().getIqSamples();

                // The first batch after a lock drops everything collected before the lock.
                if ( mLockEvent ) {
                    mIqChart.clearIqSamples();
                    mIqSamplesBuffer.resetSamples();
                    mLockEvent = false;
                }

                // Read before validateOffsets. The count is the same either way, since an offset
                // equal to the list size gives the same result as 0.
                int availableData = mIqSamplesBuffer.getAvailableData();

                // Wraps a write offset left at the list size, so enableSamples writes from index
                // 0.
                mIqSamplesBuffer.validateOffsets();

                int samplesReceivedCount = artificialSamples.length;
                List<IqDataSample> iqSamples = Arrays.asList( artificialSamples );

                // buffer is full: drop the oldest samples to make room for the new ones
                if ( availableData == mIqSamplesBuffer.getBufferDepth() ) {
                    // Example: depth 1024, all 1024 available and 256 new samples. The read offset
                    // moves 256 forward, the write offset moves 256 forward, and 1024 stay
                    // enabled. Below the depth, new samples are only added.
                    mIqSamplesBuffer.disableSamples( samplesReceivedCount, mIqChart );
                }

                mIqSamplesBuffer.enableSamples( iqSamples, mIqChart );

                // Redraws the chart once per batch, after all enable and disable calls.
                mIqChart.invalidate();
            } else if ( "tv.lanvalix.unicableclient.device.SIGNAL_PARAMETERS_CONTINUOUS_NOTIF"
                    .equals( action ) ) {
                if ( mPaused || !mSelected ) {
                    return;
                }

                // The parcelable TransponderData carries the full signal reading for this update.
                TransponderData tpData = intent.getParcelableExtra( "tv.lanvalix.unicableclient.device.EXTRA_DATA" );

                updateSignalValues(tpData);
                mTpParamsText.setText( String.format( "%s %s %s", mTpParamsStr, tpData.getModString(), tpData.getFecString() ) );

                // Only a false-to-true change of the lock marks a lock event. Staying locked does
                // not reset the buffer again.
                if ( !mLockStatus && tpData.getLock() ) {
                    mLockEvent = true;
                }
                mLockStatus = tpData.getLock();

                updateSignalAdditionalValues(tpData.getStrengthDbm(), tpData.getBer(), tpData.getMerDb(), tpData.getSnrDb(), tpData.getLinkMargin(), mLockStatus);
            } else if ( "tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_SERVICE_SET_UP".equals( action ) ) {
                if ( mPaused || !mSelected ) {
                    return;
                }

                // Once the device's service is set up again, the samples request is sent again for
                // this page.
                mListener.requestIqSamplesForTransponder( IqSamplesPage.this );
            }
        }
    };

    /**
     * Both limits are inclusive: a value equal to veryLowThres is red and one equal to lowThres is
     * amber. For example, with limits 40 and 50, a strength of 45 is amber and 50.5 is light
     * green.
     */
    private int getColorForStrength( float strengthDbuv ) {
        if ( strengthDbuv <= mStrengthThres.veryLowThres ) {
            return mResHelper.getColorForResource( R.color.lanvalixUnicableRed );
        } else if ( strengthDbuv <= mStrengthThres.lowThres ) {
            return mResHelper.getColorForResource( R.color.lanvalixUnicableAmber );
        }

        return mResHelper.getColorForResource( R.color.lanvalixUnicableLightGreen );
    }

    /**
     * Uses the same banding as strength but compares link margin with the quality thresholds.
     */
    private int getColorForQuality( float linkMargin ) {
        if ( linkMargin <= mQualityThres.veryLowThres ) {
            return mResHelper.getColorForResource( R.color.lanvalixUnicableRed );
        } else if ( linkMargin <= mQualityThres.lowThres ) {
            return mResHelper.getColorForResource( R.color.lanvalixUnicableAmber );
        }

        return mResHelper.getColorForResource( R.color.lanvalixUnicableLightGreen );
    }
}
