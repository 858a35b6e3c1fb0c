/*
 * Keeps the user band frequency lists for a single-cable setup, taken either from the settings
 * store (the local providers) or from the connected device (DeviceConfigurationProvider). A
 * singleton holds at most one allocated device provider, which allocateNewDeviceConfig sets and
 * freeDeviceConfig clears. A device provider needs registerReceiver before run(). Its
 * ConfigFetchTask sends requests through DeviceCommunicationManager and then polls. The broadcast
 * receiver stores each reply and sets a bit in the task's shared data mask until every bit the
 * task waits for is set. get() then fires the caller's callback, and frequency lists are derived
 * from the received user bands and cached in mFreqs.
 */
package tv.lanvalix.unicableclient.device.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Parcelable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;

public class ConfigurationProvider {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ConfigurationProvider ourInstance = new ConfigurationProvider();
    /**
     * Null until allocateNewDeviceConfig runs and again after freeDeviceConfig, so callers of
     * getAllocatedConfig must handle null.
     */
    private DeviceConfigurationProvider mAllocatedConfig;

    public DeviceConfigurationProvider getAllocatedConfig() {
        return mAllocatedConfig;
    }

    public static ConfigurationProvider getInstance() {
        return ourInstance;
    }

    /**
     * The new provider fetches both the configuration and the user bands (configOnly false) and
     * asks for a device check. The caller still has to register its receiver and call run().
     */
    public void allocateNewDeviceConfig(SettingsDb settingsDb, BaseLnbSettings lnbSettings) {
        mAllocatedConfig = new DeviceConfigurationProvider(settingsDb, lnbSettings, false, true);
    }

    public void freeDeviceConfig() {
        mAllocatedConfig = null;
    }

    /**
     * Reports UC1 mode, so the dynamic DCSS branch of getUbFreqsForOutput places bands by their
     * UC1 number. Stored lists go to the UC1 settings key.
     */
    public static class DeviceConfigurationProviderUc1 extends DeviceConfigurationProvider {
        public DeviceConfigurationProviderUc1(SettingsDb settingsDb, BaseLnbSettings lnbSettings) {
            super(settingsDb, lnbSettings);
        }

        public DeviceConfigurationProviderUc1(DeviceConfigurationProvider parent) {
            super(parent);
        }

        @Override
        public UserBand.Mode getUcMode() {
            return UserBand.Mode.UC1;
        }

        @Override
        public void setUbFreqList(Integer[] ubs, SettingsDb settingsDb) {
            // A non-null mFreqs is returned as is by getUbFreqsForOutput, so a list set here
            // replaces the one derived from the device until the provider is rebuilt.
            mFreqs = ubs;
            if (settingsDb != null) {
                settingsDb.set("DefUserBandFreqsUc1", Arrays.asList(ubs));
            }
        }
    }

    /**
     * Fetches the unicable configuration and user bands from the device and turns them into a
     * 32-slot frequency list for the connected output.
     */
    public static class DeviceConfigurationProvider extends BaseConfigurationProvider {
        public UserBandConfiguration getUbConfiguration() {
            return mUbConfiguration;
        }

        @FunctionalInterface
        public interface FetchCompletedCallback {
            void onCompleted();
        }

        /**
         * Null until a configuration broadcast with result 0 arrives. beforeExec clears it again,
         * and getUbConnectedOutputList dereferences it without a check.
         */
        private UserBandConfiguration mUbConfiguration;
        /**
         * Rebuilt from mUbList on every getUbConnectedOutputList call.
         */
        private ArrayList<UserBand> mUbConnectedOutputList;
        /**
         * Cleared in beforeExec, then appended to by each successful user band broadcast, so two
         * such broadcasts in one fetch leave both sets in the list.
         */
        private ArrayList<UserBand> mUbList = new ArrayList<>();
        private BroadcastReceiver mCfgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The result is recorded and bit 0x01 is set even when the read failed, so a
                // failure still ends the wait in doInBackground.
                if ("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF".equals(action)) {
                    int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
                    // Only a zero result counts as success. On any other value mUbConfiguration
                    // stays null, as beforeExec left it.
                    if (result == 0) {
                        mUbConfiguration = intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    }
                    mLastResult = result;
                    mGetCfgTask.setDataMask(0x01);
                } else if ("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF".equals(action)) {
                    int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", 0);
                    if (result == 0) {
                        Parcelable[] parcelables = intent.getParcelableArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");

                        for (Parcelable parcelable : parcelables) {
                            mUbList.add((UserBand) parcelable);
                        }
                    }
                    // Bit 0x02 is set whatever the result. mLastResult reflects only the
                    // configuration reply.
                    mGetCfgTask.setDataMask(0x02);
                }
            }
        };
        /**
         * Held weakly, so the provider does not keep the callback's owner alive. If it has been
         * collected, afterExec notifies nobody.
         */
        private WeakReference<FetchCompletedCallback> mCallback;
        /**
         * Null in providers built by the copy constructor, which therefore cannot run a fetch of
         * their own.
         */
        private final ConfigFetchTask mGetCfgTask;
        private BaseLnbSettings mLnbSettings;
        private int mLastResult;
        /**
         * Hides the base class field of the same name. This class's SkyQ getter and setter use
         * this one, which starts from the default SkyQ array instead of the stored one the base
         * constructor loaded.
         */
        private Integer[] mSkyQFreqs;

        /**
         * The filter from the last getUbConnectedOutputList call, reused when that method is
         * passed null.
         */
        private SatInputFilter mCachedSatInputFilter;

        public DeviceConfigurationProvider(SettingsDb settingsDb, BaseLnbSettings lnbSettings) {
            super(settingsDb);
            // Drops the list the base constructor loaded, so getUbFreqList derives frequencies
            // from device data instead.
            mFreqs = null;
            mSkyQFreqs = SettingsDb.getDefaultSkyQUbsArray();
            mLnbSettings = lnbSettings;

            mGetCfgTask = new ConfigFetchTask(new ConfigFetchTask.ConfigFetchCallbacks() {
                @Override
                public void beforeExec() {
                    // Runs on the UI thread before the requests go out, so replies from an earlier
                    // fetch cannot mix with the new ones.
                    mUbConfiguration = null;
                    mUbList.clear();
                }

                @Override
                public void afterExec() {
                    if (mCallback != null && mCallback.get() != null) mCallback.get().onCompleted();
                }
            });
        }

        /**
         * The copy shares the parent's mUbList and its configuration object by reference. Because
         * mFreqs is reset, the copy derives its own frequencies using its own getUcMode, for
         * example a UC1 copy of a UC2 provider.
         */
        public DeviceConfigurationProvider(DeviceConfigurationProvider parent) {
            super(parent);

            mGetCfgTask = null;
            mFreqs = null;

            mSkyQFreqs = parent.mSkyQFreqs;
            mLnbSettings = parent.mLnbSettings;
            mUbConnectedOutputList = parent.mUbConnectedOutputList;
            mUbList = parent.mUbList;
            mUbConfiguration = parent.mUbConfiguration;
        }

        public int getLastResult() {
            return mLastResult;
        }

        public UserBand.Mode getUcMode() {
            return UserBand.Mode.UC2;
        }

        /**
         * A null filter falls back to the cached one, or to FILTER_NONE. The filter passed in is
         * cached even when it is then downgraded to FILTER_NONE because the configuration mode is
         * not 1.
         */
        public ArrayList<UserBand> getUbConnectedOutputList(SatInputFilter filter) {
            if (filter == null) {
                filter = mCachedSatInputFilter != null ? mCachedSatInputFilter : SatInputFilter.FILTER_NONE;
            }
            mCachedSatInputFilter = filter;

            boolean byPosition = filter != SatInputFilter.FILTER_NONE && mUbConfiguration.getMode() == 1;
            if (!byPosition) filter = SatInputFilter.FILTER_NONE;

            mUbConnectedOutputList = new ArrayList<>(mUbList);

            // Filtering applies when the configuration output is 2 or a position filter is active.
            // Output numbers above 0 are decremented before comparing, so a band on output 1
            // matches a connected output of 0 or 1, while a band on output 2 does not match
            // connected output 1 (1 vs 0).
            if (mUbConfiguration.getOutput() == 2 || byPosition) {
                // keep only user bands of the connected output that match the input filter
                SatInputFilter inputFilter = filter;
                CollectionUtils.filter(mUbConnectedOutputList, userBand ->
                        (userBand.getOutput() > 0 ? (userBand.getOutput() - 1) : userBand.getOutput()) ==
                                (mUbConfiguration.getConnectedOutput() > 0 ? (mUbConfiguration.getConnectedOutput() - 1) : mUbConfiguration.getConnectedOutput()) &&
                                matchSatInput(inputFilter, userBand.getStaticTp().getPos()));
            }

            return mUbConnectedOutputList;
        }

        /**
         * Works on the unfiltered list and so also resets the cached filter to FILTER_NONE. For
         * input 16 it returns true unless every band is at position A, and for input 32 unless
         * every band is at C. Example: with 8 bands of which 6 are at A, 6 >= 8 is false, so it
         * returns true. An empty list gives 0 >= 0 and returns false, as does any other input
         * value.
         */
        public boolean checkForDifferentSatAssignment() {
            ArrayList<UserBand> ubList = getUbConnectedOutputList(SatInputFilter.FILTER_NONE);
            if (mUbConfiguration.getInput() == 16) {
                Collection<UserBand> oppositePosUbList = CollectionUtils.select(ubList, userBand -> userBand.getStaticTp().getPos() == StaticTp.Transponder.Position.A);
                return !(oppositePosUbList.size() >= ubList.size());
            } else if (mUbConfiguration.getInput() == 32) {
                Collection<UserBand> oppositePosUbList = CollectionUtils.select(ubList, userBand -> userBand.getStaticTp().getPos() == StaticTp.Transponder.Position.C);
                return !(oppositePosUbList.size() >= ubList.size());
            }
            return false;
        }

        /**
         * FILTER_PRIMARY accepts positions A and C, FILTER_SECONDARY accepts B and D, and
         * FILTER_NONE accepts everything.
         */
        private static boolean matchSatInput(SatInputFilter filter, StaticTp.Transponder.Position pos) {
            return filter == SatInputFilter.FILTER_NONE ||
                    (filter == SatInputFilter.FILTER_PRIMARY && (pos == StaticTp.Transponder.Position.A || pos == StaticTp.Transponder.Position.C)) ||
                    (filter == SatInputFilter.FILTER_SECONDARY && (pos == StaticTp.Transponder.Position.B || pos == StaticTp.Transponder.Position.D));
        }

        /**
         * This is the only constructor that sets the task flags. The two-argument one leaves both
         * false, which means a full fetch without a device check.
         */
        public DeviceConfigurationProvider(SettingsDb settingsDb, BaseLnbSettings lnbSettings, boolean configOnly, boolean checkDevice) {
            this(settingsDb, lnbSettings);

            mGetCfgTask.setConfigOnly(configOnly);
            mGetCfgTask.setCheckDevice(checkDevice);
        }

        private static IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF");
            intentFilter.addAction("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF");
            return intentFilter;
        }

        /**
         * Must come before run(): if the broadcasts are missed, the mask never fills and the
         * polling loop ends only by cancellation.
         */
        public void registerReceiver(Context context) {
            if (context != null) {
                context.registerReceiver(mCfgReceiver, DeviceConfigurationProvider.getIntentFilter());
            }

        }

        public void unregisterReceiver(Context context) {
            if (context != null) {
                context.unregisterReceiver(mCfgReceiver);
            }
        }

        /**
         * An AsyncTask can be executed only once, so each provider fetches a single time. A new
         * fetch needs a new provider.
         */
        public void run() {
            mLastResult = 0;
            mGetCfgTask.execute();
        }

        public void get(FetchCompletedCallback completedCb) {
            // Locks the task object, the same monitor setDataMask uses, so the mask cannot change
            // between the ready check and storing the callback. A later call replaces any callback
            // stored earlier.
            synchronized (mGetCfgTask) {
                if (!ready()) {
                    mCallback = new WeakReference<>(completedCb);
                } else {
                    if (completedCb != null) {
                        completedCb.onCompleted();
                    }
                }
            }
        }

        boolean ready() {
            return mGetCfgTask.ready();
        }

        /**
         * Cancels only while data is still outstanding. cancel(true) interrupts the polling sleep,
         * and onCancelled then cleans up.
         */
        public void term() {
            if (mGetCfgTask != null) {
                if (!ready()) mGetCfgTask.cancel(true);
            }
        }

        private static class ConfigFetchTask extends AsyncTask {
            interface ConfigFetchCallbacks {
                void beforeExec();

                void afterExec();
            }

            private ConfigFetchCallbacks mCallbacks;
            private boolean mConfigOnly = false;
            private boolean mCheckDevice = false;
            /**
             * Bit 0x01 marks the configuration reply and bit 0x02 the user band reply. The field
             * is volatile so the polling thread sees bits set from the receiver, and it is never
             * reset, so a finished task stays ready.
             */
            private volatile int mDataMask;

            public ConfigFetchTask(ConfigFetchCallbacks callbacks) {
                mCallbacks = callbacks;
            }

            public void setConfigOnly(boolean configOnly) {
                mConfigOnly = configOnly;
            }

            public void setCheckDevice(boolean mCheckDevice) {
                this.mCheckDevice = mCheckDevice;
            }

            /**
             * Bits are ORed in, so replies may arrive in either order and a repeated reply changes
             * nothing.
             */
            synchronized void setDataMask(int flag) {
                mDataMask |= flag;
            }

            @Override
            protected void onPreExecute() {
                mCallbacks.beforeExec();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // These calls only send requests. The data comes back through the broadcasts
                // handled by mCfgReceiver.
                DeviceCommunicationManager.getInstance().getDeviceConfiguration(true, mCheckDevice);
                if (!mConfigOnly) {
                    DeviceCommunicationManager.getInstance().getUserBands(true);
                }
                try {
                    // Checks every 100 ms. An interrupt from cancel(true) ends the loop quietly.
                    while (!isCancelled() && !ready()) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                }

                return null;
            }

            @Override
            protected void onCancelled() {
                DeviceCommunicationManager.getInstance().cancelGetDeviceConfiguration();
                if (!mConfigOnly) {
                    DeviceCommunicationManager.getInstance().cancelGetUserBands();
                }
                // The callback runs before beforeExec clears the data, so it sees whatever had
                // arrived, and afterwards the provider holds a null configuration and an empty
                // list.
                onFinished();
                mCallbacks.beforeExec();
            }

            @Override
            protected void onPostExecute(Object o) {
                onFinished();
            }

            private void onFinished() {
                mCallbacks.afterExec();
            }

            /**
             * A config-only fetch needs exactly bit 0x01; a full fetch needs both bits (0x03).
             */
            boolean ready() {
                if (mConfigOnly) {
                    return mDataMask == 0x01;
                } else {
                    return mDataMask == 0x03;
                }
            }
        }

        @Override
        public Integer[] getUbFreqList() {
            return getUbFreqsForOutput();
        }

        private Integer[] getUbFreqsForOutput() {
            Integer[] ubs;

            // With no device data yet, a fresh all-zero array is returned without caching it, so
            // later data is still picked up.
            if (mUbList == null || mUbConfiguration == null) {
                ubs = new Integer[32];
                for (int i = 0; i < 32; i++) {
                    ubs[i] = 0;
                }
                return ubs;
            }

            if (mFreqs == null) {
                // Called for its side effect of rebuilding mUbConnectedOutputList for the
                // connected output; it also resets the cached filter.
                getUbConnectedOutputList(SatInputFilter.FILTER_NONE);
                
                ubs = new Integer[32];
                Arrays.fill(ubs, 0);

                // Static DCSS fills slots from index 0 in list order. Dynamic DCSS places each
                // band by its user band number for the current mode. Any other LNB type leaves all
                // 32 slots at 0.
                if (mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_STATIC)) {
                    Integer[] arr = CollectionUtils.collect(mUbConnectedOutputList, UserBand::getFreq).toArray(new Integer[0]);
                    for (int i = 0; i < arr.length; i++) ubs[i] = arr[i];
                } else if (mLnbSettings.getLnbType().equals(LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC)) {
                    for (UserBand userBand : mUbConnectedOutputList) {
                        // Bands flagged for the other mode only are skipped. Numbers are 1-based,
                        // so in UC2 a band with UC2 number 3 goes to ubs[2]; numbers of 0 or less,
                        // or above 32, are dropped.
                        if (userBand.getMode().equals(UserBand.Mode.UC1UC2) || userBand.getMode().equals(getUcMode())) {
                            int index = -1;
                            switch (getUcMode()) {
                                case UC1:
                                    if (userBand.getUbNumUc1() > 0) index = userBand.getUbNumUc1() - 1;
                                    break;
                                case UC2:
                                    if (userBand.getUbNumUc2() > 0) index = userBand.getUbNumUc2() - 1;
                                    break;
                            }
                            if (index >= 0 && index < 32) {
                                ubs[index] = userBand.getFreq();
                            }
                        }
                    }
                }

                // Cached until setUbFreqList replaces it, so later changes to the band list do not
                // show up here.
                mFreqs = ubs;
            }

            return mFreqs;
        }

        @Override
        public Integer[] getSkyQUbList() {
            return mSkyQFreqs;
        }

        @Override
        public void setSkyQUbList(Integer[] ubs, SettingsDb settingsDb) {
            mSkyQFreqs = ubs;

            if (settingsDb != null) {
                settingsDb.set("DefSkyQUserBandFreqs", Arrays.asList(ubs));
            }
        }
    }

    public static class LocalConfigurationProviderCustomUc1 extends LocalConfigurationProviderCustom {
        public LocalConfigurationProviderCustomUc1(SettingsDb settingsDb, String key) {
            // Loads and stores UC1 lists under the custom key with "_UC1" appended.
            super(settingsDb, key + "_UC1");
        }
    }

    /**
     * Loads its list with the custom key and saves it under the same key. If settingsDb is null,
     * the list stays null. SkyQ lists still use the base class keys.
     */
    public static class LocalConfigurationProviderCustom extends LocalConfigurationProvider {
        protected String mDbTag;

        public LocalConfigurationProviderCustom(SettingsDb settingsDb, String key) {
            super(settingsDb);
            mDbTag = key;
            if (settingsDb != null) {
                mFreqs = settingsDb.getUbsArrayForCustom(key);
            }
        }

        @Override
        public void setUbFreqList(Integer[] ubs, SettingsDb settingsDb) {
            mFreqs = ubs;
            if (settingsDb != null) {
                settingsDb.set(mDbTag, Arrays.asList(ubs));
            }
        }
    }

    public static class LocalConfigurationProviderUc1 extends LocalConfigurationProvider {
        public LocalConfigurationProviderUc1(SettingsDb settingsDb) {
            super(settingsDb);
            if (settingsDb != null) {
                // Replaces the default list the base constructor loaded with the stored UC1 list.
                mFreqs = settingsDb.getUbsUc1Array();
            }
        }

        @Override
        public void setUbFreqList(Integer[] ubs, SettingsDb settingsDb) {
            mFreqs = ubs;
            if (settingsDb != null) {
                settingsDb.set("DefUserBandFreqsUc1", Arrays.asList(ubs));
            }
        }
    }

    public static class LocalConfigurationProvider extends BaseConfigurationProvider {
        public LocalConfigurationProvider(SettingsDb settingsDb) {
            super(settingsDb);
        }
    }

    /**
     * Getters return the stored arrays themselves. Setters update memory first and persist only
     * when settingsDb is non-null, so passing null keeps a change in memory only.
     */
    abstract public static class BaseConfigurationProvider {
        protected Integer[] mFreqs;
        protected Integer[] mSkyQFreqs;

        public BaseConfigurationProvider(SettingsDb settingsDb) {
            if (settingsDb != null) {
                mFreqs = settingsDb.getUbsArray();
                mSkyQFreqs = settingsDb.getSkyQUbsArray();
            }
        }

        protected BaseConfigurationProvider(BaseConfigurationProvider parent) {
            // The copy shares the parent's arrays rather than duplicating them.
            mFreqs = parent.mFreqs;
            mSkyQFreqs = parent.mSkyQFreqs;
        }

        public Integer[] getUbFreqList() {
            return mFreqs;
        }

        public void setUbFreqList(Integer[] ubs, SettingsDb settingsDb) {
            mFreqs = ubs;
            if (settingsDb != null) {
                settingsDb.set("DefUserBandFreqs", Arrays.asList(ubs));
            }
        }

        public Integer[] getSkyQUbList() {
            return mSkyQFreqs;
        }

        public void setSkyQUbList(Integer[] ubs, SettingsDb settingsDb) {
            mSkyQFreqs = ubs;
            if (settingsDb != null) {
                settingsDb.set("DefSkyQUserBandFreqs", Arrays.asList(ubs));
            }
        }
    }

    /**
     * Selects user bands by satellite position: FILTER_NONE keeps all of them, FILTER_PRIMARY
     * keeps A and C, and FILTER_SECONDARY keeps B and D.
     */
    public enum SatInputFilter {
        FILTER_NONE, FILTER_PRIMARY, FILTER_SECONDARY
    }

}
