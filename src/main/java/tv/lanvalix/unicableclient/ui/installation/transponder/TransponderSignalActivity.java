/*
 * Runs the signal-measurement screen for one installation slot: it builds a transponder list,
 * shows swipeable signal-strength, spectrum, options and IQ-sample fragments, and turns the
 * current signal percentage into an audible buzzer. The fragments call back into the activity
 * through the listener interfaces to get pages and labels, and to start or cancel continuous
 * signal, spectrum and IQ acquisitions on the DeviceCommunicationManager singleton. The selected
 * transponder index is kept in mTpPosition, saved across recreation, written back into
 * InstallationSettings for standard lists and returned to the caller on back. Tone output goes
 * through one GeneratorAdapter at a time, created by initTone or onTestStart and fed percentages
 * by requestTone or onTestBarChanged.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.com.OduCom;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.configuration.StaticTp;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.dialogs.ConnectionLostActivity;
import tv.lanvalix.unicableclient.ui.dialogs.LowPowerDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.transponder.iq.IqSamplesPage;
import tv.lanvalix.unicableclient.ui.installation.transponder.iq.IqSamplesPager;
import tv.lanvalix.unicableclient.ui.interfaces.ISignalLevelDelegate;

public class TransponderSignalActivity extends BTActivity implements TransponderSignalStrength.OnFragmentInteractionListener, TransponderSignalGraph.OnFragmentInteractionListener, TransponderSignalOptions.OnFragmentInteractionListener,
TransponderSignalPage.OnFragmentInteractionListener, ISignalLevelDelegate, IqSamplesPager.OnFragmentInteractionListener, IqSamplesPage.OnFragmentInteractionListener {

    private static final String TAG = TransponderSignalActivity.class.getSimpleName();

    /**
     * Intent and result extra keys. CURRENT_POSITION indexes the per-slot arrays in
     * InstallationSettings and SettingsDb, while TRANSPONDER_POSITION indexes mTransponderList.
     */
    public static final String CURRENT_POSITION = "tv.lanvalix.unicableclient.ui.installation.transponder.CURRENT_POSITION";
    public static final String TRANSPONDER_NAME = "tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_NAME";
    public static final String TRANSPONDER_POSITION = "tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_POSITION";
    public static final String TRANSPOSED_LIST = "tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPOSED_LIST";
    public static final String LNB_CONFIGURATION = "tv.lanvalix.unicableclient.ui.installation.transponder.LNB_CONFIGURATION";
    public static final String TP_PARAMETERS = "tv.lanvalix.unicableclient.ui.installation.transponder.TP_PARAMETERS";
    /**
     * Result code passed to setResult in onBackPressed.
     */
    public static final int TRANSPONDER_SELECTED = 1;
    /**
     * Default IQ set value when no "LastIqNumber" has been stored yet.
     */
    public static final int DEFAULT_SET_VALUE = 3;
    /**
     * Sample count and companion parameter passed unchanged to
     * startContinuousIqSamplesAcquisition.
     */
    public static final int CONST_SAMPLES_NUM = 128;
    public static final int SIGNAL_PARAMS_FREQ = 8;
    /**
     * Intent extra flag that selects the list from TpListsConfig.getSelectedList instead of the
     * installation satellite.
     */
    public static final String CUSTOM_LIST = "custom_list_boolean";

    /**
     * Index of the installation slot that opened this screen; it is used for getSelectedTps() and
     * mSelectedStaticUbs.
     */
    private int mCurrentPosition;
    private boolean mIsTransposed;
    private boolean mIsCustomList;
    /**
     * Transponders shown by the pagers; every position argument from a fragment is checked against
     * its size before use.
     */
    private ArrayList<TpList.Transponder> mTransponderList = new ArrayList<>();
    /**
     * Static user-band index chosen for each slot, read once in onCreate from SettingsDb.
     */
    private Integer[] mSelectedStaticUbs;
    private SettingsDb mSettings;
    /**
     * Index into mTransponderList of the page currently selected.
     */
    private int mTpPosition;

    private TransponderSignalStrength mSignalStrengthFragment;
    private IqSamplesPager mIqSamplesPager;
    private String mLocaleStr;

    private SharedPreferences mSharedPrefs;
    private boolean mMuted;
    /**
     * Buzzer settings and display settings, loaded from default SharedPreferences in onCreate and
     * written back by the option callbacks.
     */
    private int mBuzzerSrc;
    private int mBuzzerType;
    private int mSmoothingFactor;
    private int mStrengthUnit;
    private int mQualitySrc;

    /**
     * When true, the action bar hides 3 seconds after the last touch release; see
     * dispatchTouchEvent.
     */
    private boolean mActionBarHidingEnabled = false;
    private Handler mHandler = new Handler();

    /**
     * Values stored under the "strength_unit", "buzzer_type", "buzzer_src" and "quality_src"
     * preference keys.
     */
    public static final int STRENGTH_DBUV = 0;
    public static final int STRENGTH_DBM = 1;
    public static final int BUZZER_TYPE_INTERVAL = 1;
    public static final int BUZZER_TYPE_FREQ = 0;
    public static final int BUZZER_SRC_STRENGTH = 0;
    public static final int BUZZER_SRC_MER = 1;
    public static final int QUALITY_SRC_MER = 0;
    public static final int QUALITY_SRC_SNR = 1;
    public static final int QUALITY_SRC_LKM = 2;

    /**
     * Callback type in the releaseTone signature.
     */
    public interface IToneCallbacks {
        void onStop();
    }

    /**
     * Base for the two buzzer engines. The subclass is chosen by mBuzzerType, and the adapter
     * receives percentages in 0..100 plus mute changes from the activity thread.
     */
    private abstract static class GeneratorAdapter {
        /**
         * Beep repetition period ranges from MAX_INTERVAL_MS at 0% down to DURATION_MS at 100%,
         * and each beep lasts DURATION_MS.
         */
        private static final int MAX_INTERVAL_MS = 1000;
        private static final int DURATION_MS = 100;

        boolean mMute;
        boolean mBeep = false;
        /**
         * Single-thread scheduler, so beep runnables and the state updates queued by stopTone and
         * notifyPercChanged all run in order on one thread.
         */
        ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> mNextSchedule = null;
        int mPerc;

        GeneratorAdapter(boolean mute) {
            mMute = mute;
        }

        abstract void generateTone(int percentage);
        abstract void stopTone();
        abstract void release();
        abstract void notifyPercChanged(final int perc);
        abstract void notifyMuteChanged(boolean mute);
    }

    /**
     * Interval buzzer: a short ToneGenerator beep repeats faster as the percentage rises.
     */
    private static class ToneGeneratorAdapter extends GeneratorAdapter {
        private ToneGenerator mToneGen = null;

        ToneGeneratorAdapter(boolean mute) {
            super(mute);
            // Uses the system stream at full volume (100 on the 0..100 scale).
            mToneGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }

        @Override
        void generateTone(int perc) {
            // Ignores repeated starts while a beep schedule is active; stopTone must clear mBeep
            // before a new schedule can start.
            if (mBeep) return;
            mBeep = true;

            if (perc < 0)
                perc = 0;
            else if (perc > 100)
                perc = 100;

            mPerc = perc;
            // Linear period in ms. For example, perc 0 gives 1000, perc 50 gives 1000 - 900*50/100
            // = 550, and perc 100 gives 100, which equals the beep length, so beeps become
            // continuous.
            int periodMs = GeneratorAdapter.MAX_INTERVAL_MS - ((GeneratorAdapter.MAX_INTERVAL_MS - GeneratorAdapter.DURATION_MS) * mPerc / 100);
            // The first beep fires immediately, and each runnable remembers the percentage its
            // period was computed for.
            mNextSchedule = mScheduler.scheduleAtFixedRate(new BeepRunnable(mPerc), 0, periodMs, TimeUnit.MILLISECONDS);
        }

        @Override
        void stopTone() {
            // Clears mBeep on the scheduler thread. The running BeepRunnable then sees mBeep
            // false, cancels its own schedule and does not reschedule.
            mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    mBeep = false;
                }
            }, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        void release() {
            // cancel(false) lets a beep already in progress finish before the ToneGenerator is
            // released.
            if (mNextSchedule != null)
                mNextSchedule.cancel(false);
            mToneGen.release();
            mScheduler.shutdown();
        }

        @Override
        void notifyPercChanged(final int perc) {
            // Queues the update on the scheduler thread so it is ordered with the beep runnables.
            // The running runnable notices the difference on its next tick and reschedules.
            mScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    mPerc = perc;
                }
            }, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        void notifyMuteChanged(boolean mute) {
            mMute = mute;
        }

        /**
         * One periodic beep task. It compares its captured percentage with the adapter's current
         * one to decide whether to beep or to reschedule.
         */
        class BeepRunnable implements Runnable {
            private int mPerc;

            BeepRunnable(int perc) {
                mPerc = perc;
            }

            @Override
            public void run() {
                // While muted the schedule keeps running silently, so the beeps resume at the
                // right rate when unmuted.
                if (mMute) return;

                int currentPerc = ToneGeneratorAdapter.this.mPerc;
                // The tone type 9 is passed as given to ToneGenerator.startTone, with the beep
                // length in ms.
                if (currentPerc == mPerc && mBeep)
                    mToneGen.startTone(9, GeneratorAdapter.DURATION_MS);
                else {
                    // Percentage changed: reschedule with the new interval
                    mNextSchedule.cancel(false);
                    if (mBeep) {
                        // Same period formula as generateTone, but with the new percentage. For
                        // example, a change from 20 to 80 shortens the period from 820 ms to 280
                        // ms.
                        int periodMs = GeneratorAdapter.MAX_INTERVAL_MS - ((GeneratorAdapter.MAX_INTERVAL_MS - GeneratorAdapter.DURATION_MS) * currentPerc / 100);
                        mNextSchedule = mScheduler.scheduleAtFixedRate(new BeepRunnable(currentPerc), 0, periodMs, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    }

    /**
     * Frequency buzzer: a continuous sine tone streamed through an AudioTrack, whose pitch follows
     * the percentage. Sample refills and frequency changes run on a private HandlerThread.
     */
    private static class NewModToneGeneratorAdapter extends GeneratorAdapter {
        private SampleGeneratorThread mThread = new SampleGeneratorThread("SampleThread");
        /**
         * Starts with the samples for 0%, which getFreq turns into 100 Hz.
         */
        private TrackSamples mTSamples = new TrackSamples(0);
        private AudioTrack mTrack;
        private int mPerc;
        boolean mBeep = false;

        NewModToneGeneratorAdapter(boolean mute) {
            super(mute);
            mThread.start();
        }

        @Override
        void generateTone(int perc) {
            // Unlike the interval adapter, nothing starts while muted. Unmuting later reaches
            // generateTone through MUTE_REQ.
            if (mMute) return;
            if (mBeep) return;
            mBeep = true;

            if (perc < 0)
                perc = 0;
            else if (perc > 100)
                perc = 100;

            if (mTSamples == null)
                mTSamples = new TrackSamples(perc);

            mTrack = getTrack();
            // Samples for one buffer. msToSamples(200, 44100, 2) = 17640, so the marker and the
            // periodic notification are set at 8820.
            int length = msToSamples(TrackSamples.MAX_DURATION_MS, 44100, 2);

            mTrack.setNotificationMarkerPosition(length / 2);
            mTrack.setPositionNotificationPeriod(length / 2);
            // Each notification writes one more full buffer of the current samples. This keeps the
            // MODE_STREAM track fed until mBeep is cleared or the track is muted.
            mTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack audioTrack) {
                    if (mBeep && !mMute) {
                        int writtenBytes = audioTrack.write(mTSamples.samples, 0, mTSamples.samples.length);
                        if (writtenBytes != mTSamples.samples.length)
                            Log.e(TAG, "error writing to track: " + writtenBytes);
                    }
                }

                @Override
                public void onPeriodicNotification(AudioTrack audioTrack) {
                    if (mBeep && !mMute) {
                        int writtenBytes = audioTrack.write(mTSamples.samples, 0, mTSamples.samples.length);
                        if (writtenBytes != mTSamples.samples.length)
                            Log.e(TAG, "error writing to track: " + writtenBytes);
                    }
                }
            }, mThread.mHandler);

            mTrack.play();
        }

        @Override
        void stopTone() {
            // Clearing the flag first stops refills, then the listener is removed and the track
            // freed. A later generateTone builds a new track.
            mBeep = false;
            if (mTrack != null) {
                mTrack.setPlaybackPositionUpdateListener(null);
                mTrack.release();
            }
        }

        @Override
        void release() {
            // Drops pending frequency and mute messages before the looper quits.
            mThread.mHandler.removeCallbacksAndMessages(null);
            mThread.quit();
            stopTone();
        }

        private AudioTrack getTrack() {
            // The buffer size is in bytes: 17640 shorts * 2 = 35280 bytes, for 16-bit stereo at
            // 44100 Hz. One buffer of samples is written before play so playback has data at once.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mTSamples.samples.length * 2, AudioTrack.MODE_STREAM);
            track.write(mTSamples.samples, 0, mTSamples.samples.length);
            return track;
        }

        /**
         * Handler thread that owns sample regeneration and mute handling. mHandler exists only
         * after onLooperPrepared has run on the new thread.
         */
        private class SampleGeneratorThread extends HandlerThread {
            static final int NEW_FREQUENCY_REQ = 0;
            static final int MUTE_REQ = 1;

            private Handler mHandler;

            SampleGeneratorThread(String name) {
                super(name);
            }

            protected void onLooperPrepared() {
                mHandler = new Handler(getLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        switch (message.what) {
                            case NEW_FREQUENCY_REQ: {
                                // Regenerates samples only when the percentage actually changes,
                                // because generating a buffer means computing 17640 sines.
                                if (mPerc != message.arg1) {
                                    mPerc = message.arg1;
                                    if (mTSamples != null)
                                        mTSamples.generateNewSamples(mPerc);
                                }
                                break;
                            }

                            case MUTE_REQ: {
                                // arg1 carries the flag as 1 or 0, set by notifyMuteChanged.
                                mMute = message.arg1 == 1;
                                if (mMute)
                                    stopTone();
                                else
                                    generateTone(mPerc);
                                break;
                            }

                            default:
                                break;
                        }
                    }
                };
            }
        }

        @Override
        void notifyPercChanged(int perc) {
            // arg2 is unused and set to -1.
            mThread.mHandler.obtainMessage(SampleGeneratorThread.NEW_FREQUENCY_REQ, perc, -1).sendToTarget();
        }

        @Override
        void notifyMuteChanged(boolean mute) {
            mThread.mHandler.obtainMessage(SampleGeneratorThread.MUTE_REQ, mute ? 1 : 0, -1).sendToTarget();
        }

        int msToSamples(int millisecond, int sampleRate, int channelsCount) {
            // Uses long arithmetic so ms * rate * channels cannot overflow int before the
            // division.
            return (int) (((long)millisecond * sampleRate * channelsCount) / 1000);
        }
    }

    /**
     * Holds one 200 ms interleaved stereo 16-bit sine buffer, with the percentage it was built
     * for.
     */
    private static class TrackSamples {
        private short[] samples;
        private int perc;
        static final int MAX_DURATION_MS = 200;

        TrackSamples(int perc) {
            this.perc = perc;
            samples = generateSamples(getFreq(perc), MAX_DURATION_MS);
        }

        private short[] generateSamples(double frequency, int durationMs) {
            double sampleRateHz = 44100;
            // Interleaved sample count, forced even by clearing bit 0 so every left sample has a
            // right partner. 0.2 * 44100 * 2 = 17640.
            int num = (int)((durationMs / 1000.0) * sampleRateHz * 2) & ~1;

            short[] data = new short[num];

            for (int i = 0; i < data.length; i += 2) {
                double period = sampleRateHz / frequency;
                // The angle uses the interleaved index i, which steps by 2 per frame, and the same
                // value is written to both channels.
                double angle = 2.0 * Math.PI * i / period;
                short sample = (short)(Math.sin(angle) * Short.MAX_VALUE);
                data[i + 0] = sample;
                data[i + 1] = sample;
            }

            return data;
        }

        private int getFreq(int perc) {
            // Nonlinear mapping from percentage to Hz, truncated to a multiple of 10. Perc 0 gives
            // 100, perc 50 gives (int)(3.162*50 + 100) = 258 and so 250, and perc 100 gives 10*100
            // + 100 = 1100.
            return (int)((Math.pow(10, (double)perc / 100) * perc) + 100) / 10 * 10;
        }

        void generateNewSamples(int perc) {
            if (this.perc != perc) {
                samples = generateSamples(getFreq(perc), MAX_DURATION_MS);
                this.perc = perc;
            }
        }
    }


    /**
     * Low-power warning dialog, found or created under the "PowerWarning" tag.
     */
    private LowPowerDialogFragment mLowPowerDialog;

    /**
     * Active buzzer engine, or null until initTone or onTestStart creates one.
     */
    private GeneratorAdapter mToneAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the stored language before inflating and remembers it, so onResume can detect a
        // change made elsewhere.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);
        setContentView(R.layout.activity_transponder_signal);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to the field's current value (0 at first creation) when the extra is
            // missing.
            mCurrentPosition = intent.getIntExtra(CURRENT_POSITION, mCurrentPosition);
            mIsCustomList = intent.getBooleanExtra(CUSTOM_LIST, false);
            mIsTransposed = intent.getBooleanExtra(TRANSPOSED_LIST, false);
            mTpPosition = intent.getIntExtra(TRANSPONDER_POSITION, 0);

            // There are three list sources: the user-selected custom list, the cached transposed
            // list (left empty if no cache exists), or a list built from the installation
            // satellite.
            if (mIsCustomList) {
                mTransponderList = (ArrayList<TpList.Transponder>) TpListsConfig.getInstance().getSelectedList();
            } else if (mIsTransposed) {
                if (TpListsConfig.getInstance().getCachedTransposedList() != null)
                    mTransponderList = (ArrayList<TpList.Transponder>) TpListsConfig.getInstance().getCachedTransposedList().getTransponders();
            } else {
                LnbSettings.LnbConfiguration cfg = intent.getParcelableExtra(LNB_CONFIGURATION);
                final ArrayList<TpParameters> tpParamsList = intent.getParcelableArrayListExtra(TP_PARAMETERS);
                SatParameters sat = InstallationSettings.getInstance().getSatellite();

                LnbSettings lnb = new LnbSettings(cfg);
                mTransponderList = new ArrayList<>();
                if (sat != null) {
                    int i = 0;
                    // Uses the TP_PARAMETERS extra when present, otherwise the satellite's
                    // presented list. Each entry gets TransponderData with this slot, a running
                    // index from 0 and the parameters' string, which tpMatchSelectedPage later
                    // compares.
                    for (TpParameters tp : tpParamsList != null ? tpParamsList : sat.getPresentedTpList()) {
                        TpList.Transponder transponder = new TpList.Transponder(new TpList.Satellite(sat.getName(), lnb),
                                tp, new TransponderData(mCurrentPosition, i++, tp.toString()));
                        mTransponderList.add(transponder);
                    }
                }
            }
        }

        if (savedInstanceState != null) {
            // A saved position from recreation overrides the one from the intent.
            mTpPosition = savedInstanceState.getInt(TRANSPONDER_POSITION, 0);
        }

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mMuted = mSharedPrefs.getBoolean("muted_pref", false);
        mBuzzerSrc = mSharedPrefs.getInt("buzzer_src", BUZZER_SRC_MER);
        mBuzzerType = mSharedPrefs.getInt("buzzer_type", BUZZER_TYPE_INTERVAL);
        mSmoothingFactor = OduCom.GetSmoothingFactor();
        mStrengthUnit = mSharedPrefs.getInt("strength_unit", STRENGTH_DBUV);
        mQualitySrc = mSharedPrefs.getInt("quality_src", QUALITY_SRC_MER);

        // After recreation the fragment manager restores the strength fragment by its tag. Adding
        // another only when it is missing avoids stacking a duplicate.
        mSignalStrengthFragment = (TransponderSignalStrength) getSupportFragmentManager().findFragmentByTag(TransponderSignalStrength.class.getSimpleName());
        if (mSignalStrengthFragment == null) {
            mSignalStrengthFragment  = TransponderSignalStrength.newInstance(mMuted, mStrengthUnit, mQualitySrc, mTpPosition);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_layout, mSignalStrengthFragment, TransponderSignalStrength.class.getSimpleName())
                    .commit();
        }

        // May be null here; it is set again in onIqSamplesClicked.
        mIqSamplesPager = (IqSamplesPager) getSupportFragmentManager().findFragmentByTag(IqSamplesPager.class.getSimpleName());

        mSettings = new SettingsDb(this);
        mSelectedStaticUbs = mSettings.getSelectedStaticUbsArray();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A language change made while paused triggers a recreate. The recreate is posted so it
        // runs after onResume returns.
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mToneAdapter != null)
            mToneAdapter.release();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so disconnect and low-power broadcasts are
        // handled only while the activity is visible.
        registerReceiver(mGattReceiver, makeGattIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mGattReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the chosen transponder to the caller. A position that is not in 1..size-1 is
        // reported as 0 along with the first transponder's name, so index 0 gives the same result
        // either way.
        if (mTransponderList.size() > 0) {
            Intent data = new Intent();
            data.putExtra(CURRENT_POSITION, mCurrentPosition); //from this position returning transponder has been choosten
            boolean valid = mTpPosition > 0 && mTpPosition < mTransponderList.size();
            data.putExtra(TRANSPONDER_POSITION, valid ? mTpPosition : 0);
            String tpName = valid ? mTransponderList.get(mTpPosition).toString() : (mTransponderList.size() > 0 ? mTransponderList.get(0).toString() : "");
            data.putExtra(TRANSPONDER_NAME, tpName);
            setResult(TRANSPONDER_SELECTED, data);
        }

        // With no fragment on the back stack, leaves through the parent activity. Otherwise it
        // pops back to the previous fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            NavUtils.navigateUpFromSameTask(this);
        else
            super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch release shows the action bar and restarts the 3 second hide timer, so the
        // bar stays up while the user keeps touching.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                if (!ab.isShowing()) {
                    ab.show();
                }
            }
            mHandler.removeCallbacks(mActionBarKeepAliveTask);
            if (mActionBarHidingEnabled) {
                mHandler.postDelayed(mActionBarKeepAliveTask, 3000);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Delayed task posted by dispatchTouchEvent. It checks the flag again in case hiding was
     * turned off while it waited.
     */
    private Runnable mActionBarKeepAliveTask = new Runnable() {
        @Override
        public void run() {
            if (mActionBarHidingEnabled) {
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    ab.hide();
                }
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TRANSPONDER_POSITION, mTpPosition);
    }

    @Override
    public void requestTone(int level, int merPerc, int strengthPerc) {
        if (mToneAdapter != null) {
            if (mBuzzerSrc == BUZZER_SRC_MER)
                mToneAdapter.notifyPercChanged(merPerc);
            else if (mBuzzerSrc == BUZZER_SRC_STRENGTH)
                mToneAdapter.notifyPercChanged(strengthPerc);
        }
    }

    @Override
    public boolean toggleMute() {
        // Saves the new state immediately so the next screen opens with the same mute setting,
        // then forwards it to the running tone.
        mMuted = !mMuted;
        SharedPreferences.Editor ed = mSharedPrefs.edit();
        ed.putBoolean("muted_pref", mMuted);
        ed.apply();
        if (mToneAdapter != null)
            mToneAdapter.notifyMuteChanged(mMuted);
        return mMuted;
    }

    @Override
    public void onSpectrumGraphClicked(int position) {
        if (position < 0 || position >= mTransponderList.size())
            return;

        LnbSettings lnbCfg = mTransponderList.get(position).getSat().getLnbSettings();
        // The title depends on the list type. A transposed list gives "IF (freq pol)" from the
        // LOF, a universal LNB gives "freq pol", and a UB-based LNB gives "UBfreq (freq pol)".
        String tpName = mIsTransposed ?
                String.valueOf(lnbCfg.getLnbLOF().getInterFreq(mTransponderList.get(position).getTpParams().getFreq(), mTransponderList.get(position).getTpParams().getPol())) +
                        String.format(" (%d %s)", mTransponderList.get(position).getTpParams().getFreq(), mTransponderList.get(position).getTpParams().getPolString()) :
                LnbSettings.isUniversalLnb(lnbCfg) ? String.format("%d %s", mTransponderList.get(position).getTpParams().getFreq(),
                        mTransponderList.get(position).getTpParams().getPolString()) :
                        String.valueOf(lnbCfg.getUbFreq()) + String.format(" (%d %s)", mTransponderList.get(position).getTpParams().getFreq(),
                                mTransponderList.get(position).getTpParams().getPolString());

        int tpFreq = 0;
        int center = 0;
        // The graph centers on the LOF-derived intermediate frequency for universal or transposed
        // lists, and on the user-band frequency otherwise. In the latter case tpFreq stays 0.
        if (LnbSettings.isUniversalLnb(lnbCfg) || mIsTransposed) {
            TpParameters tpParams = mTransponderList.get(position).getTpParams();
            tpFreq = tpParams.getFreq();
            center = lnbCfg.getLnbLOF().getInterFreq(tpFreq, tpParams.getPol());
        } else {
            center = lnbCfg.getUbFreq();
        }
        String extTerminalName = mTransponderList.get(position).getSat().getName();
        boolean dBm = mStrengthUnit == STRENGTH_DBM ? true : false;
        TransponderSignalGraph graph = TransponderSignalGraph.newInstance(position, center, tpFreq, tpName, dBm, extTerminalName,
                mTransponderList.get(position).getTpParams().getPol().getValue(), mTransponderList.get(position).getTpParams().getPolarType().getValue(),
                LnbSettings.isUniversalLnb(lnbCfg), LnbSettings.isUniversalWidebandLnb(lnbCfg));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The slide directions are mirrored for right-to-left locales. The four animations cover
        // enter, exit, pop-enter and pop-exit.
        if (LocaleHelper.isLTR(getApplicationContext())) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        // Replaces the strength view and adds to the back stack, so back returns to it instead of
        // leaving the activity.
        transaction.replace(R.id.content_layout, graph, "")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onOptionsClicked() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (LocaleHelper.isLTR(getApplicationContext())) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        transaction.replace(R.id.content_layout, TransponderSignalOptions.newInstance(mBuzzerSrc, mBuzzerType, mSmoothingFactor, mStrengthUnit, mQualitySrc), "")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onIqSamplesClicked(int position) {
        // Opens on the current transponder with the last IQ set value the user chose, or
        // DEFAULT_SET_VALUE.
        mIqSamplesPager = IqSamplesPager.newInstance(mTpPosition, mSettings.getInt("LastIqNumber", DEFAULT_SET_VALUE));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (LocaleHelper.isLTR(getApplicationContext())) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        // Tagged so onCreate can find the pager again after recreation.
        transaction.replace(R.id.content_layout, mIqSamplesPager, IqSamplesPager.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public TransponderSignalPage getNewTpSignalPage(int position) {
        TransponderSignalPage page = null;
        // Returns null for an out-of-range position. The page is told whether it is the selected
        // one and whether the transponder is DVB-S2.
        if (position >= 0 && position < mTransponderList.size())
            page = TransponderSignalPage.newInstance(position, mTpPosition == position, mTransponderList.get(position).getTpParams().getDvbSys() == TpParameters.DvbSystem.DVB_S2);
        return page;
    }

    @Override
    public IqSamplesPage getNewIqSamplesPage(int position, int setValue) {
        IqSamplesPage page = null;
        if (position >= 0 && position < mTransponderList.size())
            page = IqSamplesPage.newInstance(position, mTpPosition == position, mTransponderList.get(position).getTpParams().getDvbSys() == TpParameters.DvbSystem.DVB_S2,
                    setValue, mTransponderList.get(position).getTpParams().toFullString());
        return page;
    }

    @Override
    public int getTpListSize() {
        return mTransponderList.size();
    }

    @Override
    public boolean tpMatchSelectedPage(TransponderData sigTpData, int spinnerPosition) {
        // A signal result belongs to the page only if both its transponder id and its name match
        // the page's entry. This rejects results that arrive late for a page the user has already
        // swiped away from.
        return spinnerPosition >= 0 && spinnerPosition < mTransponderList.size() &&
                sigTpData.getTransponderId() == mTransponderList.get(spinnerPosition).getSignalData().getTransponderId() &&
                sigTpData.getTransponderName().equals(mTransponderList.get(spinnerPosition).getTpParams().toString());
    }

    @Override
    public void setTitleFromTpPosition(int position) {
        if (position >= 0 && position < mTransponderList.size()) {
            TpList.Satellite sat = mTransponderList.get(position).getSat();
            // The title shows the satellite name of the page's transponder.
            setTitle(sat != null ? sat.getName() : "");
        }
    }

    @Override
    public String getTpNameLabel(int position) {
        if (position >= 0 && position < mTransponderList.size()) {
            TpList.Transponder tp = mTransponderList.get(position);
            int ubIndex = 0;
            int ubFreq = 0;
            boolean ubEnabled = false;

            // For standard lists with a static DCSS installation, the label shows this slot's
            // chosen static user band. Otherwise it shows the band stored in the transponder's own
            // LNB settings, if that LNB type is static DCSS.
            if (!mIsCustomList &&
                    InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
                Integer[] ubs = mSettings.getStaticUbsArray();
                ubIndex = mSelectedStaticUbs[mCurrentPosition];
                ubFreq = ubs[ubIndex];
                ubEnabled = true;
            } else if (tp.getSat().getLnbSettings().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
                ubIndex = tp.getSat().getLnbSettings().getUbIndex();
                ubFreq = tp.getSat().getLnbSettings().getUbFreq();
                ubEnabled = true;
            }

            // Labels are 1-based. For example, position 0 at 11494 MHz on user band index 2 at
            // 1210 MHz gives "1-11494MHz UB3/1210MHz". The name in parentheses is added only when
            // it is non-empty.
            return mIsTransposed ?
                    String.format("%d-%dMHz L:%dMHz", position + 1, tp.getTpParams().getFreq(),
                            (tp.getSat().getLnbSettings().getLnbLOF().getInterFreq(tp.getTpParams().getFreq(), StaticTp.Transponder.Polarization.VERTICAL))) :
                    ubEnabled ?
                            tp.getTpParams().getName() != null && !tp.getTpParams().getName().isEmpty() ?
                                    String.format("%d-(%s) %dMHz UB%d/%dMHz", position + 1, tp.getTpParams().getName(), tp.getTpParams().getFreq(), ubIndex + 1, ubFreq) :
                                    String.format("%d-%dMHz UB%d/%dMHz", position + 1, tp.getTpParams().getFreq(), ubIndex + 1, ubFreq) :
                            tp.getTpParams().getName() != null && !tp.getTpParams().getName().isEmpty() ?
                                    String.format("%d-(%s) %dMHz %s-%s", position + 1, tp.getTpParams().getName(), tp.getTpParams().getFreq(), tp.getTpParams().getPolString(), tp.getTpParams().getDvbSysString()) :
                                    String.format("%d-%dMHz %s-%s", position + 1, tp.getTpParams().getFreq(), tp.getTpParams().getPolString(), tp.getTpParams().getDvbSysString());
        }

        return "";
    }

    @Override
    public void onIqSamplesPagerLoaded(IqSamplesPager pager) {
        if (!mIsTransposed && !mIsCustomList) {
            // For standard lists, the selection saved in InstallationSettings for this slot wins
            // over the intent or saved position.
            mTpPosition = InstallationSettings.getInstance().getSelectedTps()[mCurrentPosition];
        }
        pager.requestPagerPosition(mTpPosition);
    }

    @Override
    public void onSignalPagerLoaded(TransponderSignalStrength signalStrength) {
        if (!mIsTransposed && !mIsCustomList) {
            mTpPosition = InstallationSettings.getInstance().getSelectedTps()[mCurrentPosition];
        }
        signalStrength.requestPagerPosition(mTpPosition);
    }

    @Override
    public void onSignalPageSelected(int tpPosition) {
        mTpPosition = tpPosition;
        // Both pager types funnel selection changes here so the installation slot remembers the
        // last transponder viewed.
        handleTpPositionChange(tpPosition);
    }

    @Override
    public void onIqSamplesPageSelected(int tpPosition) {
        mTpPosition = tpPosition;
        handleTpPositionChange(tpPosition);
        // Keeps the strength pager on the same transponder, so returning from the IQ view shows
        // the matching page.
        if (mSignalStrengthFragment != null)
            mSignalStrengthFragment.requestPagerPosition(tpPosition);
    }

    private void handleTpPositionChange(int position) {
        if (!mIsTransposed && !mIsCustomList) {
            // Edits this slot's entry in the shared array and stores it back. Custom and
            // transposed lists leave installation state untouched.
            Integer[] tps = InstallationSettings.getInstance().getSelectedTps();
            tps[mCurrentPosition] = position;
            InstallationSettings.getInstance().setSelectedTps(tps);
        }
    }

    @Override
    public void onIqSamplesSetValueChanged(int setValue) {
        mSettings.set("LastIqNumber", setValue);
    }

    @Override
    public void requestTpSignalForTransponder(int spinnerPos) {
        // Out-of-range positions are ignored without sending anything.
        if (spinnerPos >= 0 && spinnerPos < mTransponderList.size())
            sendSignalRequest(mTransponderList.get(spinnerPos));
    }

    @Override
    public void completeSignalAcquisition(int spinnerPostion) {

    }

    @Override
    public void cancelTpSignalRequest(boolean removeNotifications) {
        // Cancels the continuous signal request regardless of removeNotifications.
        DeviceCommunicationManager.getInstance().cancelGetSignalParametersContinuous();
    }

    @Override
    public void requestSamples(int position, int span, int step) {
        if (position < 0 || position >= mTransponderList.size())
            return;

        LnbSettings lnbCfg = mTransponderList.get(position).getSat().getLnbSettings();
        int center;
        // The spectrum center is the LOF-derived IF for universal LNBs and the user-band frequency
        // otherwise. A negative center aborts the request.
        if (LnbSettings.isUniversalLnb(lnbCfg)) {
            TpParameters tpParams = mTransponderList.get(position).getTpParams();
            center = lnbCfg.getLnbLOF().getInterFreq(tpParams.getFreq(), tpParams.getPol());
        } else {
            center = lnbCfg.getUbFreq();
        }
        if (center < 0)
            return;

        // Keep the requested span inside the IF band of the LNB type
        int lowerSpan = span / 2;
        int minFreq;
        int maxFreq;
        // The allowed IF window in MHz depends on the LNB type; wideband LNBs use one of two
        // windows chosen by the single LOF value.
        if (LnbSettings.isUniversalWidebandLnb(lnbCfg)) {
            if (lnbCfg.getLnbLOF().getSingleLof() == 10410) {
                minFreq = 290;
                maxFreq = 2340;
            } else {
                minFreq = 300;
                maxFreq = 2350;
            }
        } else {
            minFreq = 950;
            maxFreq = 2150;
        }

        int upperSpan;
        // If the window runs past an edge, the span is shifted instead of clipped where possible.
        // For example, with universal bounds 950..2150 and span 400: center 1000 gives 950..1350;
        // center 2100 gives upperSpan 50, lowerSpan 350, so 1750..2150; center 1200 stays
        // 1000..1400.
        if (center - lowerSpan < minFreq) {
            lowerSpan = center - minFreq;
            upperSpan = span - lowerSpan;
        } else if (center + lowerSpan > maxFreq) {
            upperSpan = maxFreq - center;
            int rest = span - upperSpan;
            // Only when the span is wider than the whole window is the lower side clipped as well,
            // leaving a range narrower than span.
            lowerSpan = center - rest < minFreq ? center - minFreq : rest;
        } else {
            upperSpan = lowerSpan;
        }

        // MHz to kHz
        int startFreq = (center - lowerSpan) * 1000;
        int stopFreq = (center + upperSpan) * 1000;
        // Frequencies are sent in kHz, together with the LNB config, polarization and the
        // transponder frequency of the page.
        DeviceCommunicationManager.getInstance().startContinuousSpectrumAcquisition(mTransponderList.get(position).getSat().getLnbSettings().getLnbConfig(),
                startFreq, stopFreq, step, mTransponderList.get(position).getTpParams().getPol(),
                mTransponderList.get(position).getTpParams().getFreq());
    }

    @Override
    public void cancelRequestSamples() {
        DeviceCommunicationManager.getInstance().cancelContinuousSpectrumAcquisition();
    }

    @Override
    public void releaseTone(int position, IToneCallbacks callback, boolean notifyCurrentPosition) {

    }

    @Override
    public void initTone() {
        // Stops and frees any previous engine before building one of the currently configured
        // type, so a buzzer type change takes effect here.
        if (mToneAdapter != null) {
            mToneAdapter.stopTone();
            mToneAdapter.release();
            mToneAdapter = null;
        }

        try {
            // RuntimeExceptions thrown while constructing the audio objects are caught and
            // ignored.
            if (mBuzzerType == BUZZER_TYPE_FREQ)
                mToneAdapter = new NewModToneGeneratorAdapter(mMuted);
            else if (mBuzzerType == BUZZER_TYPE_INTERVAL)
                mToneAdapter = new ToneGeneratorAdapter(mMuted);
        } catch (RuntimeException ignored) {
        }

        // Starts at 0%; requestTone then raises the rate or pitch as signal data arrives.
        if (mToneAdapter != null)
            mToneAdapter.generateTone(0);
    }

    @Override
    public void termTone() {
        if (mToneAdapter != null)
            mToneAdapter.stopTone();
    }

    @Override
    public boolean requestTpSignal(boolean absoluteForceStop) {
        return false;
    }

    @Override
    public int getTpLockingIndex() {
        return 0;
    }

    @Override
    public void setSignalRequestForPosition(int position, SignalRequestData sigData) {

    }

    @Override
    public boolean requestNextTpSignal() {
        return false;
    }

    @Override
    public void setTpLockingIndex(int index) {

    }

    @Override
    public SignalRequestData getCurrentSignalRequest() {
        return null;
    }

    @Override
    public SignalRequestData[] getSignalRequestData() {
        return new SignalRequestData[0];
    }

    @Override
    public void unsetHidingActionBar() {

    }

    @Override
    public void setHidingActionBar() {

    }

    @Override
    public void requestIqSamplesForTransponder(IqSamplesPage page) {
        // The page number doubles as the index into mTransponderList.
        int spinnerPostion = page.getPageNumber();
        if (spinnerPostion >= 0 && spinnerPostion < mTransponderList.size()) {
            DeviceCommunicationManager.getInstance().startContinuousIqSamplesAcquisition(mTransponderList.get(spinnerPostion).getTpParams(),
                    mTransponderList.get(spinnerPostion).getSat().getLnbSettings().getLnbConfig(), CONST_SAMPLES_NUM, SIGNAL_PARAMS_FREQ);
            // The pager is told to initialize only after the acquisition has been requested.
            if (mIqSamplesPager != null)
                mIqSamplesPager.initIqSamples(page);
        }
    }

    @Override
    public void cancelIqSamplesRequest(IqSamplesPage page, boolean terminateDelegateCallbacks) {
        DeviceCommunicationManager.getInstance().cancelContinuousIqSamplesAcquisition();
        // Acquisition is always cancelled, but the pager is notified only when
        // terminateDelegateCallbacks is set.
        if (mIqSamplesPager != null && terminateDelegateCallbacks)
            mIqSamplesPager.termIqSamples(page);
    }

    @Override
    public void onMosaicModeChanged(boolean mosaicModeVisible) {

    }

    @Override
    public void onContLowPowerNotif(boolean lowPower) {
        if (lowPower) {
            // Reuses a dialog that is already shown under the tag, so repeated notifications do
            // not stack dialogs. A new one is shown only if getShowState allows it.
            mLowPowerDialog = (LowPowerDialogFragment) getSupportFragmentManager().findFragmentByTag("PowerWarning");
            if (mLowPowerDialog == null) {
                mLowPowerDialog = new LowPowerDialogFragment();
                if (mLowPowerDialog.getShowState())
                    mLowPowerDialog.show(getSupportFragmentManager(), "PowerWarning");
            }
        } else {
            // Low power cleared: dismisses whichever warning dialog is currently attached.
            LowPowerDialogFragment prev = (LowPowerDialogFragment) getSupportFragmentManager().findFragmentByTag("PowerWarning");
            if (prev != null)
                prev.dismiss();
        }
    }

    @Override
    public boolean isMosaicMode() {
        return false;
    }

    @Override
    public boolean isInstallAndReportInstance() {
        return false;
    }

    @Override
    public void notifyTpSignalReceived() {

    }

    @Override
    public void onBuzzerSourceChanged(int buzzerSrc) {
        // The buzzer source is persisted and applies from the next requestTone call.
        SharedPreferences.Editor ed = mSharedPrefs.edit();
        ed.putInt("buzzer_src", buzzerSrc);
        ed.apply();
        mBuzzerSrc = buzzerSrc;
    }

    @Override
    public void onBuzzerTypeChanged(int buzzerType) {
        // The buzzer type is persisted but only used when initTone or onTestStart next builds an
        // adapter.
        SharedPreferences.Editor ed = mSharedPrefs.edit();
        ed.putInt("buzzer_type", buzzerType);
        ed.apply();
        mBuzzerType = buzzerType;
    }

    @Override
    public void onSmoothingFactorChanged(int smoothingFactor) {
        SharedPreferences.Editor ed = mSharedPrefs.edit();
        ed.putInt("smoothing_factor", smoothingFactor);
        ed.apply();
        mSmoothingFactor = smoothingFactor;
        // Also pushed to OduCom, which is where onCreate reads the initial value from.
        OduCom.SetSmoothingFactor(mSmoothingFactor);
        updateSignalStrengthFragment();
    }

    @Override
    public void onStrengthUnitChanged(int unit) {
        SharedPreferences.Editor ed = mSharedPrefs.edit();
        ed.putInt("strength_unit", unit);
        ed.apply();
        mStrengthUnit = unit;
        // Saved, then applied to the live strength fragment through updateSignalStrengthFragment.
        updateSignalStrengthFragment();
    }

    @Override
    public void onQualitySourceChanged(int source) {
        SharedPreferences.Editor ed = mSharedPrefs.edit();
        ed.putInt("quality_src", source);
        ed.apply();
        mQualitySrc = source;
        updateSignalStrengthFragment();
    }

    @Override
    public void onTestStart() {
        // Test mode builds a fresh engine of the current type and starts it at 0%.
        // onTestBarChanged then drives the percentage from the test slider.
        if (mToneAdapter != null) {
            mToneAdapter.stopTone();
            mToneAdapter.release();
        }
        if (mBuzzerType == BUZZER_TYPE_FREQ) {
            mToneAdapter = new NewModToneGeneratorAdapter(mMuted);

        } else if (mBuzzerType == BUZZER_TYPE_INTERVAL) {
            mToneAdapter = new ToneGeneratorAdapter(mMuted);
        }
        mToneAdapter.generateTone(0);
    }

    @Override
    public void onTestStop() {
        mToneAdapter.stopTone();
    }

    @Override
    public void onTestBarChanged(int progress) {
        mToneAdapter.notifyPercChanged(progress);
    }

    private void sendSignalRequest(TpList.Transponder tp) {
        if (tp != null) {
            LnbSettings signalLnb = tp.getSat().getLnbSettings();
            if (mIsTransposed) {
                // For transposed lists, an LnbSettings copy is built from the config with its UB
                // frequency set to the vertical-polarization IF.
                LnbSettings transposeSettings = new LnbSettings(tp.getSat().getLnbSettings().getLnbConfig());
                transposeSettings.setUbFreq(tp.getSat().getLnbSettings().getLnbLOF().getInterFreq(tp.getTpParams().getFreq(), StaticTp.Transponder.Polarization.VERTICAL));
                signalLnb = transposeSettings;
            } else if (!mIsCustomList && InstallationSettings.getInstance().getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
                Integer[] ubs = mSettings.getStaticUbsArray();
                LnbSettings overridedLnbSettings = tp.getSat().getLnbSettings();
                overridedLnbSettings.setUbMode(UserBand.Mode.STATIC);
                int staticIndex = mSelectedStaticUbs[mCurrentPosition];
                overridedLnbSettings.setUbIndex(staticIndex);
                overridedLnbSettings.setUbFreq(ubs[staticIndex]);
            }

            // Starts continuous signal reporting for this transponder; results are later matched
            // to pages through tpMatchSelectedPage.
            DeviceCommunicationManager.getInstance().getSignalParametersContinuous(tp.getSignalData(), tp.getTpParams(),
                    signalLnb.getLnbConfig());
        }
    }

    private void updateSignalStrengthFragment() {
        if (mSignalStrengthFragment != null) {
            mSignalStrengthFragment.setStrengthUnit(mStrengthUnit);
            mSignalStrengthFragment.setQualitySrc(mQualitySrc);
        }
    }

    /**
     * Listens for GATT connect and disconnect broadcasts and device low-power notifications.
     */
    private static IntentFilter makeGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF");
        return intentFilter;
    }

    private final BroadcastReceiver mGattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                int connectionState = intent.getIntExtra("tv.lanvalix.unicableclient.bluetooth.service.EXTRA_DATA", 0);
                // Any other disconnect status opens the connection-lost screen on top of this one.
                if (connectionState != 133) { /* status 133 is not reported as a lost connection */
                    Intent openIntent = new Intent(TransponderSignalActivity.this, ConnectionLostActivity.class);
                    startActivity(openIntent);
                }
            } else if ("tv.lanvalix.unicableclient.device.LOW_POWER_LEVEL_NOTIF".equals(action)) {
                int data = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                // Value 1 raises the low-power warning and 2 clears it; -1 (missing extra) and any
                // other value are ignored.
                switch (data) {
                    case 1: {
                        onContLowPowerNotif(true);
                        break;
                    }
                    case 2: {
                        onContLowPowerNotif(false);
                        break;
                    }
                }
            }
        }
    };


}
