/*
 * Puts one settings page into the content view and relays permission answers to a Reporting page.
 * onCreate builds the page from the class name in the intent, or the main list when there is none,
 * and hands it to the platform or the support fragment manager by its type. A Reporting page
 * registers itself through onFragmentCreated and leaves through onFragmentDestroyed, and
 * permission results reach it only in between. The nested fragments bind stored preferences: the
 * main list maps an int and a language, the signal page edits pairs of levels in a dialog or
 * resets them all, and the advanced page lists database versions and reloads the configuration on
 * a change.
 */
package tv.lanvalix.unicableclient.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.BiFunction;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.service.SatelliteDbDownloadService;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.signal.SignalLevelThreshold;
import tv.lanvalix.unicableclient.installation.signal.SignalPercentLevels;

/**
 * Settings host. Without an extra it shows the main list (res/xml/pref_main.xml); each page of the
 * list opens this activity again with the class of the fragment to show in ":android:show_fragment",
 * which may be a platform fragment (InstallerDetails, Reporting, DropboxSetup) or one of the
 * preference fragments nested here. The action SAT_DB_UPDATE opens the advanced page.
 */
public class SettingsActivity extends AppCompatActivity implements Reporting.OnFragmentInteractionListener {
    /**
     * Holds a fully qualified class name; the class needs an accessible no-argument constructor,
     * because onCreate builds it by reflection.
     */
    public static final String EXTRA_SHOW_FRAGMENT = ":android:show_fragment";

    /**
     * Non-null only between onFragmentCreated and onFragmentDestroyed; outside that span
     * permission results stop at the superclass.
     */
    private Reporting mReporting;

    @Override
    protected void attachBaseContext(Context context) {
        // The context passed on is the one LocaleHelper.onAttach returns, so resources loaded by
        // this activity, the pages included, come from it.
        super.attachBaseContext(LocaleHelper.onAttach(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After a recreation the fragment managers bring the page back themselves.
        if (savedInstanceState != null) {
            return;
        }
        String fragmentName = getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT);
        Object page;
        try {
            // A null extra selects the main list; any other value must name a loadable class, e.g.
            // the nested SignalPreferenceFragment by its binary name with the "$".
            page = fragmentName == null ? new MainPreferenceFragment() : Class.forName(fragmentName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor ends activity creation with the class name in the
            // exception, rather than showing an empty screen.
            throw new IllegalArgumentException(fragmentName, e);
        }
        // Platform and support fragments are kept by separate managers; a class of neither kind
        // fails the cast below with a ClassCastException.
        if (page instanceof android.app.Fragment) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, (android.app.Fragment) page).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, (Fragment) page).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes only this instance, which returns to whichever screen opened it, e.g. the main
        // list when a page was picked there.
        finish();
        return true;
    }

    /**
     * Reporting asks for its permissions through this activity, so the answers go back to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mReporting != null) {
            mReporting.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onFragmentCreated(Reporting frag) {
        mReporting = frag;
    }

    @Override
    public void onFragmentDestroyed(Reporting frag) {
        mReporting = null;
    }

    public static class MainPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_main, rootKey);
            // sat_meter_pref is an int, which a list preference can't store itself.
            PrefsManager prefsManager = new PrefsManager(getContext());
            ListPreference satMeter = findPreference("sat_meter_type");
            // The list stores strings while the value lives as an int in PrefsManager, so it is
            // shown as text and parsed back on change, e.g. "2" becomes 2; returning true lets the
            // list keep its own string too.
            satMeter.setValue(String.valueOf(prefsManager.getLastSatMeterFragment()));
            satMeter.setOnPreferenceChangeListener((preference, value) -> {
                prefsManager.setLastSatMeterFragment(Integer.parseInt((String) value));
                return true;
            });
            ListPreference language = findPreference("language_pref");
            language.setValue(LocaleHelper.getLanguage(getContext()));
            language.setOnPreferenceChangeListener((preference, value) -> {
                LocaleHelper.setLocale(getActivity(), (String) value);
                // Recreating runs attachBaseContext again on the new instance; since
                // savedInstanceState is then non-null, onCreate leaves the page to the fragment
                // manager.
                getActivity().recreate();
                return true;
            });
        }
    }

    /**
     * Thresholds, percent scales, strength unit and quality sources of the signal displays.
     */
    public static class SignalPreferenceFragment extends PreferenceFragmentCompat implements SignalDefaults.ISignalLevelListener {
        /**
         * Order matters: 0 and 1 are thresholds, 2 and 3 percent scales, 4 the strength unit, and
         * 5 to 7 the quality sources bound to ids 0 to 2; onDefaultsClicked clears all eight.
         */
        private static final String[] SIGNAL_KEYS = {"sig_threshold_strength_pref", "sig_threshold_quality_pref", "sig_strength_percent_pref",
                "sig_quality_percent_pref", "strength_unit", "quality_src", "sig_quality_color_src_pref", "sig_quality_percent_src_pref"};

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_signal, rootKey);
            initLevelPref(SIGNAL_KEYS[0], SignalLevelThreshold.SIGNAL_LEVEL_STRENGTH);
            initLevelPref(SIGNAL_KEYS[1], SignalLevelThreshold.SIGNAL_LEVEL_QUALITY);
            initPercentPref(SIGNAL_KEYS[2], SignalPercentLevels.SIGNAL_LEVEL_STRENGTH);
            initPercentPref(SIGNAL_KEYS[3], SignalPercentLevels.SIGNAL_LEVEL_QUALITY);
            // Maps id 0 to "quality_src", 1 to the colour source and 2 to the percent source; the
            // listener accepts every value.
            for (int id = 0; id < 3; id++) {
                SignalQualitySourcePref sourcePref = findPreference(SIGNAL_KEYS[5 + id]);
                sourcePref.id = id;
                sourcePref.setOnPreferenceChangeListener((preference, value) -> true);
            }
            ((SignalDefaults) findPreference("signal_defaults")).setListener(this);
        }

        private void initLevelPref(String key, int id) {
            SignalLevelPref pref = findPreference(key);
            pref.id = id;
            pref.setOnPreferenceChangeListener((preference, value) -> {
                SignalLevelThreshold threshold = SignalLevelThreshold.fromPref((String) value);
                // Both labels show two decimals in the device locale, e.g. thresholds 3.5 and 7
                // read "3.50" and "7.00".
                pref.signalLevelRedTv.setText(String.format(Locale.getDefault(), "%.2f", threshold.veryLowThres));
                pref.signalLevelAmberTv.setText(String.format(Locale.getDefault(), "%.2f", threshold.lowThres));
                return true;
            });
            pref.setListener(() -> {
                // Reads the stored string, or this id's default when none is stored, and opens the
                // editor filled with its two thresholds; a confirmed pair is encoded again through
                // SignalLevelThreshold.toPref.
                SignalLevelThreshold threshold = SignalLevelThreshold.fromPref(getStoredLevels(key, SignalLevelThreshold.getDefaultValueForId(id)));
                editLevels(key, threshold.veryLowThres, threshold.lowThres, (first, second) -> new SignalLevelThreshold(first, second).toPref());
            });
        }

        private void initPercentPref(String key, int id) {
            SignalPercentPref pref = findPreference(key);
            pref.id = id;
            pref.setOnPreferenceChangeListener((preference, value) -> {
                SignalPercentLevels levels = SignalPercentLevels.fromPref((String) value);
                pref.signalPercentSummary.setText(String.format(Locale.getDefault(), "%.2f / %.2f", levels.zeroPercentLevel, levels.hundredPercentLevel));
                return true;
            });
            pref.setListener(() -> {
                // Same flow as the threshold pair, with the zero-percent and hundred-percent
                // levels in that order.
                SignalPercentLevels levels = SignalPercentLevels.fromPref(getStoredLevels(key, SignalPercentLevels.getDefaultValueForId(id)));
                editLevels(key, levels.zeroPercentLevel, levels.hundredPercentLevel, (first, second) -> new SignalPercentLevels(first, second).toPref());
            });
        }

        private String getStoredLevels(String key, String defaultValue) {
            // Reads the raw string straight from shared preferences, not from the preference
            // object.
            return getPreferenceManager().getSharedPreferences().getString(key, defaultValue);
        }

        /**
         * Edits the two levels of a pair; a value that isn't a number leaves the pair as it was.
         */
        private void editLevels(String key, float first, float second, BiFunction<Float, Float, String> toPref) {
            LinearLayout layout = new LinearLayout(getContext());
            EditText[] edits = new EditText[2];
            float[] values = {first, second};
            for (int i = 0; i < 2; i++) {
                edits[i] = new EditText(getContext());
                // Allows signed decimals, so levels such as -3.5 can be typed.
                edits[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                edits[i].setText(String.valueOf(values[i]));
                // Zero width with weight 1 gives both fields half of the row.
                layout.addView(edits[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.SatPalTheme_LanvalixDialogStyle).setTitle(findPreference(key).getTitle()).setView(layout).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, (d, which) -> {
                try {
                    // Both fields are parsed before anything is written, so an empty or
                    // non-numeric field throws before the put and stores nothing. Writing to
                    // shared preferences directly skips the change listeners, so the list is
                    // rebound below instead.
                    getPreferenceManager().getSharedPreferences().edit().putString(key, toPref.apply(Float.parseFloat(edits[0].getText().toString()), Float.parseFloat(edits[1].getText().toString()))).apply();
                    getListView().getAdapter().notifyDataSetChanged();
                } catch (NumberFormatException ignored) {
                }
            }).create();
            dialog.getWindow().setGravity(Gravity.TOP);
            dialog.show();
        }

        @Override
        public void onDefaultsClicked() {
            // With the keys removed, every later read falls back to its default; one apply commits
            // all eight removals together.
            SharedPreferences.Editor editor = getPreferenceManager().getSharedPreferences().edit();
            for (String key : SIGNAL_KEYS) {
                editor.remove(key);
            }
            editor.apply();
            getListView().getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Selects the satellite database in use among the embedded one and those downloaded into
     * Download/<version>/, and checks online for a new one. MainActivity records a changed version
     * and offers the favourite lists to the ODU when it comes back.
     */
    public static class AdvancedPreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_advanced, rootKey);
            SatelliteTransponderConfig config = SatelliteTransponderConfig.getInstance();
            // The TreeSet merges bundled names with downloaded folder names, drops duplicates and
            // sorts them as strings, e.g. "10" before "9".
            TreeSet<String> versions = new TreeSet<>(Arrays.asList(getResources().getStringArray(R.array.sat_db_values)));
            // A null result means no downloads; only folders holding a satdb.xml count as
            // versions.
            File[] downloads = FileHelper.getDownloadFolderFiles(getContext(), null);
            if (downloads != null) {
                for (File folder : downloads) {
                    if (new File(folder, "satdb.xml").exists()) {
                        versions.add(folder.getName());
                    }
                }
            }
            String[] values = versions.toArray(new String[0]);
            ListPreference version = findPreference("sat_db_version");
            version.setEntries(values);
            version.setEntryValues(values);
            version.setValue(config.getCurrentDbVersion());
            version.setOnPreferenceChangeListener((preference, value) -> {
                // The embedded flag is set from whether the choice equals the embedded version;
                // then the transponder config loads that version, and the installation settings
                // are initialised again afterwards.
                new PrefsManager(getContext()).setIsEmbeddedVersionSelected(value.equals(config.getEmbeddedSatVersion()));
                config.init(getContext(), (String) value);
                InstallationSettings.getInstance().init(getContext(), true);
                // Returning true lets the list store the new version.
                return true;
            });
            findPreference("sat_db_check").setOnPreferenceClickListener(preference -> {
                // The service checks online; returning true marks the click handled.
                SatelliteDbDownloadService.checkIfNewVersionAvailable(getContext(), true);
                return true;
            });
        }
    }
}
