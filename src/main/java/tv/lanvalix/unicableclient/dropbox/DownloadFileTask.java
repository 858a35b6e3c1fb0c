package tv.lanvalix.unicableclient.dropbox;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import tv.lanvalix.unicableclient.R;

/**
 * Downloads a Dropbox file into a new temporary file of the local folder; getFile gives that
 * file to the caller, which copies it under its final name. A refused download leaves no file.
 */
public class DownloadFileTask extends DropboxTask<FileMetadata, File> {
    private final Callback mCallback;
    private final String mLocalFolderPath;
    private File mFile;

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    /**
     * An error that words its own message for the user.
     */
    public interface IDropboxExceptionMessageProvider {
        String getMessage(Context context);
    }

    /**
     * The Dropbox side refused the download.
     */
    private static class DownloadException extends Exception implements IDropboxExceptionMessageProvider {
        DownloadException(DbxException cause) {
            super(cause);
        }

        @Override
        public String getMessage(Context context) {
            return context.getString(R.string.dropbox_error) + ": " + getCause().getMessage();
        }
    }

    public DownloadFileTask(DbxClientV2 dbxClient, Callback callback, String localFolderPath) {
        super(dbxClient);
        mCallback = callback;
        mLocalFolderPath = localFolderPath;
    }

    public File getFile() {
        return mFile;
    }

    @Override
    File call(FileMetadata[] params) throws Exception {
        mFile = File.createTempFile("dropbox", ".tmp", new File(mLocalFolderPath));
        try (OutputStream out = new FileOutputStream(mFile)) {
            mDbxClient.files().download(params[0].getPathLower()).download(out);
        } catch (DbxException e) {
            mFile.delete();
            throw new DownloadException(e);
        }
        return mFile;
    }

    @Override
    void onResult(File result) {
        mCallback.onDownloadComplete(result);
    }

    @Override
    void onFailure(Exception e) {
        mCallback.onError(e);
    }
}
