/*
 * Stores and reads the app's settings in Android SharedPreferences. The default preferences file
 * holds general, Bluetooth, camera, signal and database-version values, while the inner
 * ReportSettings class keeps report-export options in a separate private file named
 * ReportSettings. Getters read the SharedPreferences object directly, and every setter goes
 * through LocalSettings, which opens an editor on that same object and saves one key per call. The
 * constructor also runs a one-time upgrade step keyed on the stored last_version_code, so creating
 * a PrefsManager can change stored data. Several defaults depend on BuildConfig.OEM_BUILD matching
 * OemDefs.OEM_SBB.
 */
package tv.lanvalix.unicableclient.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import tv.lanvalix.unicableclient.BuildConfig;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.signal.SignalLevelThreshold;
import tv.lanvalix.unicableclient.installation.signal.SignalPercentLevels;
import tv.lanvalix.unicableclient.oem.OemDefs;
import tv.lanvalix.unicableclient.tp.TpListsConfig;

public class PrefsManager
{
    /**
     * The default preferences of the context. The constructor reads from it at once, so a null
     * context ends in a NullPointerException there.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Writer bound to mSharedPrefs; every setter of the outer class saves through it.
     */
    private LocalSettings mSettings;

    public static final int PREF_TP_LIST = 1;
    public static final int PREF_TRANSPOSED_TP = 2;

    /**
     * Default for sat_meter_pref when no fragment has been saved yet.
     */
    public static final int PREF_SAT_METER = 0;

    /**
     * Values stored under strength_unit; dBuV is what getSignalStrengthUnit returns when nothing
     * is stored.
     */
    public static final int PREF_STRENGTH_UNIT_DBUV = 0;
    public static final int PREF_STRENGTH_UNIT_DBM = 1;

    /**
     * Values stored under quality_src and the two quality colour and percent source keys. MER is
     * the default for quality_src, and LKM is the default for the other two.
     */
    public static final int PREF_QUALITY_SRC_MER = 0;
    public static final int PREF_QUALITY_SRC_SNR = 1;
    public static final int PREF_QUALITY_SRC_LKM = 2;

    private ReportSettings mReportSettings;

    /**
     * True only when the device runs API 23 (Android M). It is the default for
     * refresh_dev_cache_pref, so every other API level defaults to false.
     */
    public static final boolean DEF_REFRESH_DEVICE_CACHE_VALUE = Build.VERSION.SDK_INT == Build.VERSION_CODES.M;

    /**
     * Logo choices for reports. ReportSettings stores them as name() strings, so renaming a
     * constant stops saved values from matching it.
     */
    public enum ReportLogoOptions
    {
        REPORT_LOGO_DEFAULT,
        REPORT_LOGO_CAMERA,
        REPORT_LOGO_GALLERY,
        REPORT_LOGO_FILE
    }

    public PrefsManager(Context context)
    {
        if (null != context)
        {
            mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // Built before the upgrade block below, because that block writes through it.
        mSettings = new LocalSettings(mSharedPrefs);

        mReportSettings = new ReportSettings(context);

        // A missing key reads as 288, so a store without last_version_code enters the block (288 <
        // 295). On SBB builds it also meets the list-removal check (288 < 294).
        int lastVersion = getLastVersionCode();
        if (295 > lastVersion)
        {
            // Only SBB builds migrate data here; other builds just get the version stamp below.
            if (BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB))
            {
                // remove old predef lists content when upgrading from a version older than 294
                if (lastVersion < 294)
                    TpListsConfig.removeOldPredefLists(context);

                // enable dcss detection if setting not found
                if (!mSharedPrefs.contains("dcss_detection_pref"))
                    mSettings.write("dcss_detection_pref", true);
            }

            // Written for every build once the block runs, so the next construction reads 295 and
            // skips the whole upgrade.
            mSettings.write("last_version_code", 295);
        }
    }

    public int getLastVersionCode()
    {
        // 288 is the fallback when the key has never been written; the constructor compares it
        // against 294 and 295.
        return mSharedPrefs.getInt("last_version_code", 288);
    }

    public String getLastDevice()
    {
        // Null until setLastDevice has stored a value.
        return mSharedPrefs.getString("ble_paired_pref", null);
    }

    public void setLastDevice(String address)
    {
        mSettings.write("ble_paired_pref",address);
    }

    public boolean getDcssDetectionMode()
    {
        // On by default only for SBB builds; the constructor's upgrade also writes true for SBB
        // when the key is absent.
        boolean defaultValue = BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB);
        return mSharedPrefs.getBoolean("dcss_detection_pref", defaultValue);
    }

    public boolean getDemoMode()
    {
        return mSharedPrefs.getBoolean("demo_mode_pref", false);
    }

    public int getSmoothingFactor(int defaultValue)
    {
        return mSharedPrefs.getInt("smoothing_factor", defaultValue);
    }

    public int getLastSatMeterFragment()
    {
        return mSharedPrefs.getInt("sat_meter_pref", PREF_SAT_METER);
    }

    public void setLastSatMeterFragment(int fragmentId)
    {
        mSettings.write("sat_meter_pref",fragmentId);
    }

    /**
     * getUbTransposingEnabled always returns true, so this always returns false.
     */
    public boolean getUbTransposingVersion1()
    {
        return !getUbTransposingEnabled();
    }

    public boolean getUbTransposingEnabled()
    {
        return true;
    }

    public String getLastDbVersionInUse()
    {
        // Empty string when no database version has been recorded.
        return mSharedPrefs.getString("last_db_version_pref", "");
    }

    public void setLastDbVersionInUse(String version)
    {
        mSettings.write("last_db_version_pref", version);
    }

    public String getLastUpdatedDbVersion()
    {
        // Falls back to the in-use version, so the two getters agree until setLastUpdatedDbVersion
        // is first called.
        return mSharedPrefs.getString("last_seen_db_version_pref",getLastDbVersionInUse());
    }

    public void setLastUpdatedDbVersion(String version)
    {
        mSettings.write("last_seen_db_version_pref",version);
    }

    public boolean isEmbeddedVersionSelected()
    {
        return mSharedPrefs.getBoolean("is_embedded_version_pref", true);
    }

    public void setIsEmbeddedVersionSelected(boolean val)
    {
        mSettings.write("is_embedded_version_pref", val);
    }

    public boolean getRefreshDeviceCacheEnabled()
    {
        return mSharedPrefs.getBoolean("refresh_dev_cache_pref", DEF_REFRESH_DEVICE_CACHE_VALUE);
    }

    public void setRefreshDeviceCacheEnabled(boolean val)
    {
        mSettings.write("refresh_dev_cache_pref", val);
    }

    public int getBluetoothDelayMs()
    {
        return mSharedPrefs.getInt("bt_delay_ms_pref", 0);
    }

    public void setBluetoothDelayMs(int val)
    {
        mSettings.write("bt_delay_ms_pref", val);
    }

    public boolean getEnableScanFilter()
    {
        return mSharedPrefs.getBoolean("scan_filter_pref", true);
    }

    public void setEnableScanFilter(boolean val)
    {
        mSettings.write("scan_filter_pref", val);
    }

    public boolean getAutofocusEnabled()
    {
        return mSharedPrefs.getBoolean("autofocus_state_pref", true);
    }

    public void setAutofocusEnabled(boolean val)
    {
        mSettings.write("autofocus_state_pref", val);
    }

    public boolean getFlashlightEnabled()
    {
        return mSharedPrefs.getBoolean("flashlight_state_pref", false);
    }

    public void setFlashlightEnabled(boolean val)
    {
        mSettings.write("flashlight_state_pref", val);
    }

    public String getStrengthDbuvThreshold()
    {
        // Thresholds are kept as strings. The defaults come from SignalLevelThreshold ids 0
        // (strength) and 1 (quality).
        return mSharedPrefs.getString("sig_threshold_strength_pref", SignalLevelThreshold.getDefaultValueForId(0));
    }

    public String getQualityDbThreshold()
    {
        return mSharedPrefs.getString("sig_threshold_quality_pref", SignalLevelThreshold.getDefaultValueForId(1));
    }

    public int getSignalQualitySource()
    {
        return mSharedPrefs.getInt("quality_src", PrefsManager.PREF_QUALITY_SRC_MER);
    }

    public int getSignalQualityColorSource()
    {
        return mSharedPrefs.getInt("sig_quality_color_src_pref", PrefsManager.PREF_QUALITY_SRC_LKM);
    }

    public int getSignalQualityPercentSource()
    {
        return mSharedPrefs.getInt("sig_quality_percent_src_pref", PrefsManager.PREF_QUALITY_SRC_LKM);
    }

    public int getSignalStrengthUnit()
    {
        return mSharedPrefs.getInt("strength_unit", PrefsManager.PREF_STRENGTH_UNIT_DBUV);
    }

    public String getStrengthPercentLevels()
    {
        // Percent level sets are also strings and default to SignalPercentLevels ids 0 and 1.
        return mSharedPrefs.getString("sig_strength_percent_pref", SignalPercentLevels.getDefaultValueForId(0));
    }

    public String getQualityPercentLevels()
    {
        return mSharedPrefs.getString("sig_quality_percent_pref", SignalPercentLevels.getDefaultValueForId(1));
    }

    public boolean getLastMosaicViewEnabled()
    {
        return mSharedPrefs.getBoolean("last_mosaic_enabled_pref", false);
    }

    public void setLastMosaicViewEnabled(boolean enabled)
    {
        mSettings.write("last_mosaic_enabled_pref", enabled);
    }

    public ReportSettings getReportSettings()
    {
        return mReportSettings;
    }

    public String getMeasurementType()
    {
        // Holds a MeasureType constant name and returns MEASURE_TYPE_NONE when unset.
        return mSharedPrefs.getString("measurement_type", InstallationReport.MeasureType.MEASURE_TYPE_NONE.name());
    }

    public void setMeasurementType(String type)
    {
        mSettings.write("measurement_type", type);
    }

    /**
     * Report export options kept in their own private SharedPreferences file, apart from the
     * default preferences. The PrefsManager constructor creates the single instance, and callers
     * reach it through getReportSettings.
     */
    public class ReportSettings
    {
        private SharedPreferences mReportPrefs;
        private LocalSettings mReportSettings;

        public ReportSettings(Context context)
        {
            if (null != context)
            {
                mReportPrefs = context.getSharedPreferences("ReportSettings",Context.MODE_PRIVATE);
            }

            mReportSettings = new LocalSettings(mReportPrefs);
        }

        public String getTargetEmail()
        {
            // Null when no target has been saved.
            return mReportPrefs.getString("TargetEmail", null);
        }
        public void setTargetEmail(String value)
        {
            mReportSettings.write("TargetEmail",value);
        }

        public int getWifiScanMode()
        {
            // Kept as an int mode that reads as 0 when unset.
            return mReportPrefs.getInt("WiFiScanning",0);
        }
        public void setWifiScanMode(int value)
        {
            mReportSettings.write("WiFiScanning",value);
        }

        public int getExtraTimeout()
        {
            // The default depends on the build: 500 for SBB builds and 2000 for the rest.
            int defTimeout = BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB) ? 500 : 2000;
            return mReportPrefs.getInt("ExtraTimeout", defTimeout);
        }
        public void setExtraTimeout(int value)
        {
            mReportSettings.write("ExtraTimeout", value);
        }

        public boolean getIncludePdf()
        {
            // PDF and XML default to on for every build.
            return mReportPrefs.getBoolean("IncludePdf",true);
        }
        public void setIncludePdf(boolean value)
        {
            mReportSettings.write("IncludePdf",value);
        }
        public boolean getIncludeCsv()
        {
            // CSV, TXT and XLSX output and the table view default to on, except in SBB builds
            // where they default to off.
            boolean defaultValue = !BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB);
            return mReportPrefs.getBoolean("IncludeCsv",defaultValue);
        }
        public void setIncludeCsv(boolean value)
        {
            mReportSettings.write("IncludeCsv",value);
        }
        public boolean getIncludeTxt()
        {
            boolean defaultValue = !BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB);
            return mReportPrefs.getBoolean("IncludeTxt",defaultValue);
        }
        public void setIncludeTxt(boolean value)
        {
            mReportSettings.write("IncludeTxt",value);
        }
        public boolean getIncludeXml()
        {
            return mReportPrefs.getBoolean("IncludeXml",true);
        }
        public void setIncludeXml(boolean value)
        {
            mReportSettings.write("IncludeXml",value);
        }
        public boolean getIncludeXlsx()
        {
            boolean defaultValue = !BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB);
            return mReportPrefs.getBoolean("IncludeXlsx",defaultValue);
        }
        public void setIncludeXlsx(boolean value)
        {
            mReportSettings.write("IncludeXlsx",value);
        }

        public String getSelectedLanguage()
        {
            // Null when no report language has been chosen.
            return mReportPrefs.getString("ReportLanguage",null);
        }
        public void setSelectedLanguage(String value)
        {
            mReportSettings.write("ReportLanguage",value);
        }

        public String getSelectedLogoOption()
        {
            // Returns a ReportLogoOptions name, or REPORT_LOGO_DEFAULT when unset.
            return mReportPrefs.getString("SelectedLogoOption", ReportLogoOptions.REPORT_LOGO_DEFAULT.name());
        }
        public void setSelectedLogoOption(String value)
        {
            mReportSettings.write("SelectedLogoOption", value);
        }

        public String getLogoPath()
        {
            // Empty string when no logo file has been set.
            return mReportPrefs.getString("ReportLogoPath", "");
        }
        public void setLogoPath(String value)
        {
            mReportSettings.write("ReportLogoPath", value);
        }

        public boolean getShowMeasuresAsTable()
        {
            boolean defaultValue = !BuildConfig.OEM_BUILD.equals(OemDefs.OEM_SBB);
            return mReportPrefs.getBoolean("ShowMeasuresAsTable",defaultValue);
        }
        public void setShowMeasuresAsTable(boolean value)
        {
            mReportSettings.write("ShowMeasuresAsTable",value);
        }

        public boolean getTranspondersSorting()
        {
            return mReportPrefs.getBoolean("TranspondersSorting",false);
        }
        public void setTranspondersSorting(boolean value)
        {
            mReportSettings.write("TranspondersSorting",value);
        }
    }

    /**
     * Writes one key per call to the SharedPreferences it was given; PrefsManager and
     * ReportSettings each hold their own instance. There are only String, boolean and int
     * overloads, so a new value type needs a new overload here.
     */
    private class LocalSettings
    {
        private final SharedPreferences mSharedPrefs;

        public LocalSettings(SharedPreferences preferences)
        {
            mSharedPrefs = preferences;
        }

        /**
         * Each write opens a fresh editor, puts the value, then calls apply and commit on it.
         * commit runs synchronously on the calling thread, so the value has been written when
         * write returns.
         */
        @SuppressLint("ApplySharedPref")
        public void write(String key, String value)
        {
            SharedPreferences.Editor preferenceEditor = mSharedPrefs.edit();
            if(null != preferenceEditor)
            {
                preferenceEditor.putString(key, value).apply();
                preferenceEditor.commit();
            }
        }

        @SuppressLint("ApplySharedPref")
        public void write(String key, boolean value)
        {
            SharedPreferences.Editor preferenceEditor = mSharedPrefs.edit();
            if(null != preferenceEditor)
            {
                preferenceEditor.putBoolean(key, value).apply();
                preferenceEditor.commit();
            }
        }

        @SuppressLint("ApplySharedPref")
        public void write(String key, int value)
        {
            SharedPreferences.Editor preferenceEditor = mSharedPrefs.edit();
            if(null != preferenceEditor)
            {
                preferenceEditor.putInt(key, value).apply();
                preferenceEditor.commit();
            }
        }
    }
}
