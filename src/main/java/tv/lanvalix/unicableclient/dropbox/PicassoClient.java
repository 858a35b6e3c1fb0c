/*
 * init builds a Picasso instance from the context with one extra request handler. Requests whose
 * URI scheme is "dropbox" are answered by downloading the URI's path through the given Dropbox
 * client, and other schemes are left to Picasso's usual handlers. The instance lives in a static
 * field that each init call replaces.
 */
package tv.lanvalix.unicableclient.dropbox;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import okio.Okio;

/**
 * Picasso that also loads images of Dropbox files, given as URIs "dropbox:///<path>".
 */
public class PicassoClient {
    private static Picasso sPicasso;

    public static void init(Context context, DbxClientV2 dbxClient) {
        sPicasso = new Picasso.Builder(context).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                // The scheme test is an exact string match, so only the lower-case "dropbox" is
                // claimed by this handler.
                return "dropbox".equals(data.uri.getScheme());
            }

            @Override
            public Result load(Request request, int networkPolicy) throws IOException {
                try {
                    return new Result(Okio.source(dbxClient.files().download(request.uri.getPath()).getInputStream()),
                            Picasso.LoadedFrom.NETWORK);
                } catch (DbxException e) {
                    // Wrapping the error in an IOException fits the declared signature, and
                    // Picasso reports the load as failed.
                    throw new IOException(e);
                }
            }
        }).build();
    }
}
