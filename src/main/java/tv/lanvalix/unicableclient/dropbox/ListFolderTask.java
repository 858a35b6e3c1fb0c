/*
 * On a worker thread, listFolder is called with the first string given to execute. The result goes
 * to onDataLoaded on the main thread, or any thrown exception goes to onError.
 */
package tv.lanvalix.unicableclient.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

/**
 * Lists the Dropbox folder given to execute ("" is the root).
 */
public class ListFolderTask extends DropboxTask<String, ListFolderResult> {
    private final Callback mCallback;

    public interface Callback {
        void onDataLoaded(ListFolderResult result);

        void onError(Exception e);
    }

    public ListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCallback = callback;
    }

    @Override
    ListFolderResult call(String[] params) throws Exception {
        // A single listFolder call returns one page of entries. The result's cursor and has-more
        // flag are passed on unchanged, so the callback must act on them.
        return mDbxClient.files().listFolder(params[0]);
    }

    @Override
    void onResult(ListFolderResult result) {
        mCallback.onDataLoaded(result);
    }

    @Override
    void onFailure(Exception e) {
        mCallback.onError(e);
    }
}
