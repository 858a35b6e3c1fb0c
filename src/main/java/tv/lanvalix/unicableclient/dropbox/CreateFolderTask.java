/*
 * On a worker thread, createFolderV2 is called with the first path given to execute. The new
 * folder's metadata then goes to onDataLoaded on the main thread, or any thrown exception goes to
 * onError.
 */
package tv.lanvalix.unicableclient.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;

/**
 * Creates the Dropbox folder given to execute.
 */
public class CreateFolderTask extends DropboxTask<String, FolderMetadata> {
    private final Callback mCallback;

    public interface Callback {
        void onDataLoaded(FolderMetadata result);

        void onError(Exception e);
    }

    public CreateFolderTask(DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCallback = callback;
    }

    @Override
    FolderMetadata call(String[] params) throws Exception {
        // Only params[0] is read, so any further paths are ignored. Calling execute with no path
        // at all throws an index exception, which DropboxTask passes to onError like any other
        // failure.
        return mDbxClient.files().createFolderV2(params[0]).getMetadata();
    }

    @Override
    void onResult(FolderMetadata result) {
        mCallback.onDataLoaded(result);
    }

    @Override
    void onFailure(Exception e) {
        mCallback.onError(e);
    }
}
