/*
 * Builds one DbxRequestConfig with the client name and the device locale on first use, then hands
 * the same instance to each later caller.
 */
package tv.lanvalix.unicableclient.dropbox;

import com.dropbox.core.DbxRequestConfig;

import java.util.Locale;

/**
 * The one request configuration of the app's Dropbox calls.
 */
public class DbxRequestConfigFactory {
    private static DbxRequestConfig sDbxRequestConfig;

    public static DbxRequestConfig getRequestConfig() {
        // The locale is captured only on the first call, so a later change of the default locale
        // does not reach the cached config.
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder("UniCableClient")
                    .withUserLocale(Locale.getDefault().toString())
                    .build();
        }
        return sDbxRequestConfig;
    }
}
