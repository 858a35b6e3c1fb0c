/*
 * On a worker thread, the file passed to the constructor is streamed to Dropbox under a path
 * joined from the execute arguments. The new file's metadata goes to onUploadComplete on the main
 * thread, or any thrown exception goes to onError.
 */
package tv.lanvalix.unicableclient.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads the local file to Dropbox; execute takes the file's URI, the remote folder and the
 * remote name.
 */
public class UploadFileTask extends DropboxTask<String, FileMetadata> {
    private final File mLocalFile;
    private final Callback mCallback;

    public interface Callback {
        void onUploadComplete(FileMetadata result);

        void onError(Exception e);
    }

    public UploadFileTask(File localFile, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mLocalFile = localFile;
        mCallback = callback;
    }

    @Override
    FileMetadata call(String[] params) throws Exception {
        try (InputStream in = new FileInputStream(mLocalFile)) {
            return mDbxClient.files().upload(params[1] + "/" + params[2]).uploadAndFinish(in);
        }
    }

    @Override
    void onResult(FileMetadata result) {
        mCallback.onUploadComplete(result);
    }

    @Override
    void onFailure(Exception e) {
        mCallback.onError(e);
    }
}
