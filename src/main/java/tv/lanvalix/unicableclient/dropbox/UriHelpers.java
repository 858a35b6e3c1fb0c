package tv.lanvalix.unicableclient.dropbox;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Maps a URI of a local file back to the file.
 */
public class UriHelpers {
    public static File getFileForUri(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Not a file URI: " + uri);
        }
        return new File(uri.getPath());
    }
}
