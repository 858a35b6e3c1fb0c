/*
 * Collects a long-term usage log from the device and keeps it as per-sample arrays plus a summary
 * status. get() clears old data and asks DeviceCommunicationManager for the log, and the answers
 * come back as broadcasts handled by mDeviceReceiver, so init(Context) must have run first. A
 * started broadcast resets state and supplies the expected hours, data broadcasts append packages
 * of samples at packagesCounter, and progress broadcasts drive listener updates. When enough
 * samples arrive or a package is short, listeners get finishedCallBack(0) and calculateStatus
 * recomputes the totals; an error result on a data broadcast gives finishedCallBack(-1). One
 * shared instance holds all of this state.
 */
package tv.lanvalix.unicableclient.ui.odu.ltl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;

public class LongTermLogContener
{

    /**
     * Highest sample index written so far, not a count: after samples 0..127 it is 127.
     */
    int mCollected = 0;
    boolean inProgress = false;
    boolean hasData = false;
    boolean cancelled = false;
    LongTermStatus mLtlStatus = new LongTermStatus();
    private boolean hasLtlStatus = false;
    /**
     * Length of the sample arrays; setSample grows it to the highest written index plus one.
     */
    private int mSamples = 0;
    /**
     * Index at which the next data package starts; each package advances it by its own length.
     */
    private int packagesCounter = 0;
    private int mProgress;
    /**
     * The five arrays are parallel and indexed by sample; setLength replaces them together and
     * setSample grows them together, so they always have the same length.
     */
    private float[] mTemperature = null;
    private float[] mChannelizer = null;
    private float[] mRebootPowerCycle = null;
    private float[] mRebootWatchDog = null;
    private float[] mReboot = null;



    /* SINGLETON */
    private DeviceCommunicationManager mComManager = DeviceCommunicationManager.getInstance();

    private LongTermLogContener()
    {
    }

    private static volatile LongTermLogContener ourInstance;

    /**
     * Enters the synchronized getSync only while no instance exists; later calls return the stored
     * instance without locking.
     */
    public static LongTermLogContener getInstance()
    {
        if(ourInstance == null)
            ourInstance = getSync();

        return ourInstance;
    }

    private static synchronized LongTermLogContener getSync()
    {
        // Checked again under the class lock, so two threads that both saw null still create only
        // one instance.
        if(ourInstance == null)
        {
            ourInstance = new LongTermLogContener();
        }
        return ourInstance;
    }

    /**
     * Listeners for started, data, progress and finished events; register keeps duplicates out. A
     * listener must not register or unregister from inside a callback, because every notification
     * loop walks this list with for-each and would throw ConcurrentModificationException.
     */
    List<LongTermLogContenerCallBack> mCallBacksList = new ArrayList<LongTermLogContenerCallBack>(0);


    /**
     * Context the receiver is registered on; null means not registered, which both init and deinit
     * test.
     */
    Context mCtx = null;

    /*METHODS*/
    public void init(Context ctx)
    {
        // A second init while registered is ignored, even with another context, until deinit
        // clears mCtx.
        if(mCtx == null)
        {
            // From Android 13 on, the receiver is registered as not exported, so only broadcasts
            // sent from inside this app reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                ctx.registerReceiver(mDeviceReceiver, makeDeviceComIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                ctx.registerReceiver(mDeviceReceiver, makeDeviceComIntentFilter());
            }
            mCtx = ctx;
        }
    }

    public void deinit()
    {
        if(mCtx != null)
        {
            mCtx.unregisterReceiver(mDeviceReceiver);
            mCtx = null;
        }
    }

    public void register(LongTermLogContenerCallBack l)
    {
        if (!mCallBacksList.contains(l))
        {
            mCallBacksList.add(l);
        }
    }

    public void unregister(LongTermLogContenerCallBack l)
    {
        if (mCallBacksList.contains(l))
        {
            mCallBacksList.remove(l);
        }
    }


    public boolean inProgress()
    {
        return inProgress;
    }

    public boolean hasLtlStatus()
    {
        return hasLtlStatus;
    }
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Zeroes the stored samples but keeps the arrays, then resets the counters and the status so
     * the next run starts empty; mProgress, inProgress, hasData and cancelled are left as they
     * were.
     */
    public void clean()
    {
        if (mSamples > 0)
        {
            for (int i = 0; i < mSamples; i++)
            {
                mTemperature[i] = 0;
                mChannelizer[i] = 0;
                mRebootPowerCycle[i] = 0;
                mRebootWatchDog[i] = 0;
                mReboot[i] = 0;
            }
        }
        mCollected = 0;
        mSamples = 0;
        // LongTermStatus.clean sets min to 200 and max to -54, so the first real temperature
        // replaces both.
        mLtlStatus.clean();
        packagesCounter = 0;
        hasLtlStatus = false;
    }

    private int colectedDataLength()
    {
        return mCollected;
    }

    /**
     * Allocates fresh arrays of length i; setLength(0) gives empty but non-null arrays that
     * setSample then grows.
     */
    private void setLength(int i)
    {
        mSamples = i;
        mCollected  = 0;
        mTemperature = new float[i];
        mChannelizer = new float[i];
        mReboot = new float[i];
        mRebootPowerCycle = new float[i];
        mRebootWatchDog = new float[i];

    }

    private void setSample(int sample, float Temperature, float Channelizer,
                           float RebootWatchDog, float RebootPowerCycle)
    {
        // Arrays.copyOf keeps the existing values and zero-fills new slots; for example, with
        // mSamples 128, writing sample 255 grows every array to 256.
        if(sample >= mSamples)
        {
            int l = sample+1;
            mSamples = l;

            mTemperature = Arrays.copyOf(mTemperature, l);
            mChannelizer = Arrays.copyOf(mChannelizer, l);
            mReboot = Arrays.copyOf(mReboot, l);
            mRebootPowerCycle = Arrays.copyOf(mRebootPowerCycle, l);
            mRebootWatchDog = Arrays.copyOf(mRebootWatchDog, l);
        }
        if(sample > mCollected)
        {
            mCollected = sample;
        }
        mTemperature[sample] = Temperature;
        mChannelizer[sample] = Channelizer;
        // mReboot holds the sum of both reset counts: 2 watchdog resets plus 1 power cycle gives
        // 3.
        mReboot[sample] = RebootPowerCycle + RebootWatchDog;
        mRebootWatchDog[sample] = RebootWatchDog;
        mRebootPowerCycle[sample] = RebootPowerCycle;

        // Min and max temperature are tracked as each sample is stored, not only at the end.
        if(Temperature < mLtlStatus.getMinTemp())
            mLtlStatus.setMinTemp(Temperature);

        if(Temperature > mLtlStatus.getMaxTemp())
            mLtlStatus.setMaxTemp(Temperature);
    }

    /**
     * The sample must be below getSamplesCount(), otherwise the array access throws.
     */
    public float getTemperature(int sample)
    {
        return  mTemperature[sample];
    }

    public float getChannelizer(int sample)
    {
        return  mChannelizer[sample];
    }

    public float getRebootWatchDog(int sample)
    {
        return  mRebootWatchDog[sample];
    }

    public float getRebootPowerCycle(int sample)
    {
        return  mRebootPowerCycle[sample];
    }

    /**
     * Recomputes the reboot total from scratch and sets hours to the number of samples; reboot
     * values 1, 0, 2 give reboots 3 and hours 3. The temperature checks repeat what setSample
     * already did per sample.
     */
    private void calculateStatus()
    {
        mLtlStatus.setReboots(0);
        for(int i=0; i < mSamples; i++)
        {
            if(mTemperature[i] > mLtlStatus.getMaxTemp())
            {
                mLtlStatus.setMaxTemp(mTemperature[i]);
            }
            if(mTemperature[i] < mLtlStatus.getMinTemp())
            {
                mLtlStatus.setMinTemp(mTemperature[i]);
            }
            mLtlStatus.setReboots(mLtlStatus.getReboots() + ((int)mReboot[i]));

        }
        mLtlStatus.setHours(mSamples);
    }

    /**
     * Reports -1 to listeners; getSamplesCount drops to 0, but the arrays keep their contents.
     */
    void finishWithError()
    {
        inProgress = false;
        hasData = false;
        mSamples = 0;
        for(LongTermLogContenerCallBack l : mCallBacksList)
        {
            if(l != null)
            {
                l.finishedCallBack(-1);
            }
        }
        hasLtlStatus = false;
    }

    /**
     * Reports 0; both callers run calculateStatus only after this, so inside finishedCallBack the
     * reboot total and hours are not yet recomputed.
     */
    void allDataReady()
    {
        inProgress = false;
        hasData = true;
        for(LongTermLogContenerCallBack l : mCallBacksList)
        {
            if(l != null)
            {
                l.finishedCallBack(0);
            }
        }
    }

    // callback receiver
    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("tv.lanvalix.unicableclient.device.LTL_PROGRESS_NOTIF".equals(action))
            {
                final Integer res = (Integer) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT");

                if(res == 0)
                {
                    final Integer progress = (Integer) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    System.out.printf("LTL LTL_PROGRESS_NOTIF %d \r\n",progress);
                    mProgress = progress;
                    // A progress of 1000 or more is taken as completion; it also clears cancelled
                    // so the next run reports progress again.
                    if(mProgress >= 1000)
                    {
                        allDataReady();
                        calculateStatus();
                        cancelled = false;
                    }
                    else
                    {
                        inProgress = true;
                        // After cancel(), progress notifications still update mProgress and
                        // inProgress but are not passed to listeners.
                        if(!cancelled)
                        {
                            for (LongTermLogContenerCallBack l : mCallBacksList)
                            {
                                if (l != null)
                                {
                                    l.progressCallBack();
                                }
                            }
                        }
                    }
                }
            }
            else if ("tv.lanvalix.unicableclient.device.USAGE_INFORMATION_STATUS_NOTIF".equals(action))
            {
                // Unlike the other actions, the result here is read as a plain int with 0 as the
                // default, so a missing result counts as success.
                final int res = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
                if(res == 0)
                {
                    final LongTermStatus sts = (LongTermStatus) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");

                    if (sts != null)
                    {
                        // Replaces the summary without setting hasLtlStatus.
                        mLtlStatus.set(sts);
                    }
                }
            }
            else if ("tv.lanvalix.unicableclient.device.LTL_STARTED_NOTIF".equals(action))
            {
                final Integer res = (Integer) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT");
                if(res == 0)
                {
                    // The started status carries the hours the device will report, which later
                    // serve as the end condition.
                    final LongTermStatus hours = (LongTermStatus) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    System.out.printf("LTL LTL_STARTED_NOTIF %d hours\r\n",hours.getHours());
                    mLtlStatus.set(hours);

                    hasLtlStatus = true;
                    packagesCounter = 0;
                    mProgress = 0;
                    mSamples = 0;
                    inProgress = true;
                    hasData = false;
                    cancelled = false;
                    // Empty, non-null arrays keep the data handler from sizing them to the first
                    // package; setSample grows them instead.
                    setLength(0);
                    for(LongTermLogContenerCallBack l : mCallBacksList)
                    {
                        if(l != null)
                        {
                            l.startedCallBack();
                        }
                    }
                }
            }
            else if ("tv.lanvalix.unicableclient.device.LTL_DATA_NOTIF".equals(action))
            {
                final Integer res = (Integer) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT");
                if(res == 0)
                {
                    // getParcelableArrayExtra returns Parcelable[], which cannot be cast to
                    // UsageInformationSample[] as a whole, so each element is cast on its own.
                    Parcelable[] samples = intent.getParcelableArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");

                    UsageInformationSample[] actualSamples = new UsageInformationSample[samples.length];
                    for (int i = 0; i < samples.length; i++) {
                        actualSamples[i] = (UsageInformationSample) samples[i];
                    }
                    System.out.printf("LTL LTL_DATA_NOTIF %d \r\n",actualSamples.length);
                    // The arrays are sized to this package only when none exist yet, as when data
                    // arrives without a prior started broadcast.
                    if( (mTemperature == null) || (mChannelizer == null) ||
                            (mReboot == null) || (mRebootPowerCycle== null) || (mRebootWatchDog == null))
                    {
                        setLength(actualSamples.length);
                    }

                    // Runs from the last sample down, so the first setSample call grows the arrays
                    // to their final size for this package.
                    for (int i = actualSamples.length - 1; i >= 0; i--)
                    {
                        // Sample i of this package lands at packagesCounter + i, and the user band
                        // count is stored as the channelizer value.
                        setSample(packagesCounter + i, actualSamples[i].temperature,
                                actualSamples[i].numOfUserBands, actualSamples[i].numOfResetsWatchDog, actualSamples[i].numOfResetsPowerCycle);
                    }

                    packagesCounter += actualSamples.length;

                    for (LongTermLogContenerCallBack l : mCallBacksList)
                    {
                        if (l != null)
                        {
                            l.dataCallBack();
                        }
                    }

                    // Ends the transfer when the highest index passes the expected hours or a
                    // package holds fewer than 128 samples. With hours 200, the first full package
                    // leaves mCollected at 127 and the second at 255, and 255 > 200 ends it; a
                    // package of 40 ends it at once.
                    if(colectedDataLength() > mLtlStatus.getHours() || actualSamples.length < 128)
                    {
                        allDataReady();
                        calculateStatus();
                    }
                }
                else
                {
                    // Any non-zero result on a data broadcast ends the run with
                    // finishedCallBack(-1).
                    finishWithError();
                }
            }
        }
    };

    /* DATA interface */
    private static IntentFilter makeDeviceComIntentFilter() {
        // These four actions must match the strings that onReceive tests.
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("tv.lanvalix.unicableclient.device.LTL_DATA_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.LTL_STARTED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.LTL_PROGRESS_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.USAGE_INFORMATION_STATUS_NOTIF");

        return intentFilter;
    }

    /**
     * finishedCallBack receives 0 on success and -1 on error.
     */
    public interface LongTermLogContenerCallBack
    {
        void startedCallBack();
        void dataCallBack();
        void progressCallBack();
        void finishedCallBack(int status);
    }

    /**
     * The flag mutes progress callbacks until a new started broadcast, or a completed progress,
     * clears it.
     */
    public void cancel()
    {
        mComManager.cancelGetUsageInformation();
        cancelled = true;
    }

    public boolean isHasData() {
        return hasData;
    }

    /**
     * Clears previous results before the request so stale samples don't mix with the new log;
     * includeDeepData is passed through unchanged.
     */
    public void get(boolean includeDeepData)
    {
        clean();
        mComManager.getUsageInformation(includeDeepData);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /**
     * Before completion this is the hours from the started or status broadcast; after
     * calculateStatus it is the number of samples received.
     */
    public int getHours()
    {
        return mLtlStatus.getHours();
    }

    public int getProgress()
    {
        return mProgress;
    }

    public int getReboots()
    {
        return mLtlStatus.getReboots();
    }

    public float getMinTemp()
    {
        return mLtlStatus.getMinTemp();
    }

    public float getMaxTemp()
    {
        return mLtlStatus.getMaxTemp();
    }

    /**
     * Highest written index plus one, which is also the bound for the sample getters.
     */
    public int getSamplesCount()
    {
        return mSamples;
    }
}
