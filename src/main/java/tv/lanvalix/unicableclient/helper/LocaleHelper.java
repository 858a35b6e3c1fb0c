package tv.lanvalix.unicableclient.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the UI language chosen in the settings (a code of R.array.language_values, stored under
 * "language_pref") and applies it to contexts.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "language_pref";

    /**
     * Returns the context wrapped with the stored language; used from attachBaseContext.
     */
    public static Context onAttach(Context context) {
        return setLocale(context, getLanguage(context));
    }

    /**
     * The stored language, or the device language when none was chosen yet.
     */
    public static String getLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    /**
     * Stores the language and applies it to the resources of the given context; the returned
     * context carries it too.
     */
    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context, String language) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }

    public static boolean isLTR(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(new Locale(getLanguage(context))) == View.LAYOUT_DIRECTION_LTR;
    }
}
