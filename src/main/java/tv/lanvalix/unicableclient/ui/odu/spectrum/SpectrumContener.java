/*
 * A process-wide singleton that collects spectrum sweep results broadcast by the device layer and
 * passes each event on to registered callbacks. init registers one receiver on the application
 * context. STARTED and CONF notifications replace the configuration and start a new sample list,
 * DATA notifications append SpectrumSample records to it, and a PROGRESS value of 1000 or more
 * marks the sweep as finished. startSpectrumAcquisition and cancel send requests through
 * DeviceCommunicationManager, and getData returns a copy of the samples gathered so far. init must
 * run before any events arrive; deinit stops them.
 */
package tv.lanvalix.unicableclient.ui.odu.spectrum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;

public class SpectrumContener {

    /**
     * register keeps each callback only once; null entries are skipped in every dispatch loop.
     */
    List<SpectrumContenerCallBack> mCallBacksList    = new ArrayList<>(0);
    /**
     * hasData becomes true only when progress reaches 1000. inProgress is set by a STARTED status
     * of 0. cancelled only suppresses progress callbacks, not the finish callback.
     */
    boolean hasData = false;
    boolean inProgress = false;
    boolean cancelled = false;
    private int mProgress;
    public boolean hasData(){
        return hasData;
    }

    public interface SpectrumContenerCallBack {
        void startedReceivedCallBack(int status);
        void finishedReceivedCallBack();
        void progressReceivedCallBack();
        void configReceivedCallBack();
        void dataReceivedCallBack();
    }

    private static volatile SpectrumContener ourInstance;

    /**
     * The unsynchronized check avoids taking a lock on every call; getSync repeats the check under
     * the lock so that two racing callers still create one instance.
     */
    public static SpectrumContener getInstance() {
        if(ourInstance == null){
            ourInstance = getSync();
        }
        return ourInstance;
    }

    private static synchronized SpectrumContener getSync(){
        if(ourInstance == null){
            ourInstance = new SpectrumContener();
        }
        return ourInstance;
    }

    private SpectrumContener() {
    }


    // SPECTRUM ANALYZER
    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        // Dispatches on the four actions from makeDeviceComIntentFilter; any other action is
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("tv.lanvalix.unicableclient.device.SPECTRUM_CONF_NOTIF".equals(action)) {
                System.out.println("Spectrum SPECTRUM_CONF_NOTIF");
                mConfiguration = (SpectrumConfiguration)intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                // The list's capacity is taken from the configured sample count; DATA
                // notifications rely on a CONF or STARTED notification having created mSamples
                // first.
                mSamples = new ArrayList<SpectrumSample>(mConfiguration.GetSamples());
                if (mCallBacksList.size() > 0){
                    for (SpectrumContenerCallBack r : mCallBacksList) {
                        if (r != null) r.configReceivedCallBack();
                    }
                }
            } else if ("tv.lanvalix.unicableclient.device.SPECTRUM_DATA_NOTIF".equals(action)) {
                try {
                    // Each element is cast to SpectrumSample. A bad element throws inside the try,
                    // so the elements before it stay appended and the rest are skipped.
                    Parcelable data[] = intent.getParcelableArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    if (data != null){
                        SpectrumSample[] sata = new SpectrumSample[data.length];
                        for (int i = 0; i < data.length; i++){
                            mSamples.add((SpectrumSample)data[i]);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.printf("Spectrum SPECTRUM_DATA_NOTIF %d\n",mSamples.size());
                if (mCallBacksList.size() > 0){
                    for (SpectrumContenerCallBack r : mCallBacksList) {
                        if (r != null) r.dataReceivedCallBack();
                    }
                }
            } else if ("tv.lanvalix.unicableclient.device.SPECTRUM_STARTED_NOTIF".equals(action)) {
                // A missing result extra reads as 0. hasData is cleared whatever the status is,
                // but only status 0 marks the sweep as in progress.
                int status = (int) intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
                mConfiguration = (SpectrumConfiguration)intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                mSamples = new ArrayList<SpectrumSample>(mConfiguration.GetSamples());
                System.out.println("Spectrum SPECTRUM_STARTED_NOTIF");
                hasData = false;
                if ( status == 0) {
                    inProgress = true;
                    cancelled = false;
                }
                if (mCallBacksList.size() > 0){
                    for (SpectrumContenerCallBack r : mCallBacksList) {
                        if (r != null) r.startedReceivedCallBack(status);
                    }
                }
            } else if ("tv.lanvalix.unicableclient.device.SPECTRUM_PROGRESS_NOTIF".equals(action)) {
                // Progress uses a scale on which 1000 means complete: for example 500 fires
                // progressReceivedCallBack unless cancelled, and 1000 fires
                // finishedReceivedCallBack and clears both flags. A missing extra makes the
                // Integer unboxing throw.
                int progress = (Integer) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                System.out.printf("Spectrum SPECTRUM_PROGRESS_NOTIF %d\n", progress);
                mProgress = progress;
                if (progress >= 1000) {
                    hasData = true;
                    inProgress = false;
                    cancelled = false;
                    if (mCallBacksList.size() > 0){
                        for (SpectrumContenerCallBack r : mCallBacksList) {
                            if (r != null) r.finishedReceivedCallBack();
                        }
                    }
                }else{
                    if (!cancelled && mCallBacksList.size() > 0){
                        for (SpectrumContenerCallBack r : mCallBacksList) {
                            if (r != null) r.progressReceivedCallBack();
                        }
                    }
                }
            }
        }
    };

    /**
     * The application context is registered so that the receiver does not hold an activity. mCtx
     * doubles as the "registered" flag, so repeated calls register only once.
     */
    public void init(Context context) {
        if (mCtx == null) {
            context = context.getApplicationContext();
            context.registerReceiver(mDeviceReceiver, makeDeviceComIntentFilter());
            mCtx = context;
        }
    }

    /**
     * Unregisters only if init succeeded, so calling it twice or before init does nothing.
     */
    public void deinit() {
        if (mCtx != null) {
            mCtx.unregisterReceiver(mDeviceReceiver);
            mCtx = null;
        }
    }

    public void register(SpectrumContenerCallBack callback){
        if (!mCallBacksList.contains(callback)) {
            mCallBacksList.add(callback);
        }
    }

    public void unregister(SpectrumContenerCallBack callback){
        if (mCallBacksList.contains(callback)) {
            mCallBacksList.remove(callback);
        }
    }

    private static IntentFilter makeDeviceComIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.SPECTRUM_CONF_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.SPECTRUM_DATA_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.SPECTRUM_STARTED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.SPECTRUM_PROGRESS_NOTIF");
        return intentFilter;
    }

    SpectrumConfiguration mConfiguration = null;
    ArrayList<SpectrumSample> mSamples = null;
    Context mCtx = null;
    private DeviceCommunicationManager mComManager = DeviceCommunicationManager.getInstance();

    public SpectrumConfiguration getConfigutration(){
        return mConfiguration;
    }

    /**
     * The reply arrives later as a SPECTRUM_CONF_NOTIF broadcast, which replaces mConfiguration
     * and mSamples.
     */
    public void getConf(){
        if (mComManager != null ){
            mComManager.getSpectrumConfiguration();
        }
    }

    /**
     * Clears each stored sample but keeps the list itself; the list is replaced only by a CONF or
     * STARTED notification.
     */
    public void clean(){
        if (mSamples != null) {
            for (int i = 0; i < mSamples.size(); i++) {
               mSamples.get(i).clean();
            }

        }
    }

    public int getProgress(){
        return mProgress;
    }

    /**
     * The flags and samples are reset before the request is sent; the STARTED broadcast that
     * follows decides whether inProgress becomes true.
     */
    public void startSpectrumAcquisition(SpectrumConfiguration conf, boolean direct ){
        hasData = false;
        inProgress = false;
        clean();
        if(mComManager !=null) {
            mComManager.startSpectrumAcquisition(conf, direct);
        }


    }

    /**
     * Returns a new array, so later appends do not change it; it is null until the first CONF or
     * STARTED notification.
     */
    public SpectrumSample[] getData(){
        if(mSamples != null) {
            return mSamples.toArray(new SpectrumSample[mSamples.size()]);
        }
        return null;
    }

    /**
     * cancelled stays true until a STARTED notification with status 0 or a finishing progress
     * value clears it.
     */
    public void cancel(){
        mComManager.cancelSpectrumAcquisition();
        cancelled = true;
    }
}
