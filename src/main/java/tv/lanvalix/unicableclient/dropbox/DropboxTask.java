package tv.lanvalix.unicableclient.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

/**
 * Runs one Dropbox call off the main thread and hands its result or its error to the task's
 * callback on the main thread.
 */
abstract class DropboxTask<P, R> extends AsyncTask<P, Void, R> {
    protected final DbxClientV2 mDbxClient;
    private Exception mException;

    DropboxTask(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    abstract R call(P[] params) throws Exception;

    abstract void onResult(R result);

    abstract void onFailure(Exception e);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        try {
            return call(params);
        } catch (Exception e) {
            mException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(R result) {
        super.onPostExecute(result);
        if (mException != null) {
            onFailure(mException);
        } else {
            onResult(result);
        }
    }
}
