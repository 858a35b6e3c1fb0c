/*
 * On a worker thread, the entry is deleted by the lower-case path of the metadata given first to
 * execute. On the main thread, the deleted entry's metadata goes to onDeleteComplete, or any
 * thrown exception goes to onError.
 */
package tv.lanvalix.unicableclient.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

/**
 * Deletes the Dropbox file given to execute.
 */
public class DeleteFileTask extends DropboxTask<FileMetadata, Metadata> {
    private final Callback mCallback;

    public interface Callback {
        void onDeleteComplete(Metadata result);

        void onError(Exception e);
    }

    public DeleteFileTask(DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCallback = callback;
    }

    @Override
    Metadata call(FileMetadata[] params) throws Exception {
        // Deletion uses the metadata's lower-case path rather than its display path. A missing
        // first element ends in an exception that DropboxTask routes to onError.
        return mDbxClient.files().deleteV2(params[0].getPathLower()).getMetadata();
    }

    @Override
    void onResult(Metadata result) {
        mCallback.onDeleteComplete(result);
    }

    @Override
    void onFailure(Exception e) {
        mCallback.onError(e);
    }
}
