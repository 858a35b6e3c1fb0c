package tv.lanvalix.unicableclient.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the Dropbox client of the linked account. The credential is kept under "credential" in
 * the "dropbox-sample" preferences (written by DropboxSetup).
 */
public class DropboxClientFactory {
    private static final String PREFS_NAME = "dropbox-sample";
    private static final String PREF_CREDENTIAL = "credential";

    private static DbxClientV2 sDbxClient;

    public static void init(DbxCredential credential) {
        sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), credential);
    }

    /**
     * Creates the client from the stored credential; without one the client is left as it is.
     */
    public static void init(Context context) {
        String credential = getPrefCredentials(context);
        if (credential != null) {
            try {
                init(DbxCredential.Reader.readFully(credential));
            } catch (JsonReadException e) {
                throw new IllegalStateException("Credential data corrupted: " + e.getMessage());
            }
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    /**
     * The stored credential as written, or null when no account is linked.
     */
    public static String getPrefCredentials(Context context) {
        return prefs(context).getString(PREF_CREDENTIAL, null);
    }

    /**
     * Forgets the stored credential and user id, the client and the last sign-in result.
     */
    public static void unlink(Context context) {
        prefs(context).edit().remove(PREF_CREDENTIAL).remove("user-id").apply();
        AuthActivity.result = null;
        sDbxClient = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
