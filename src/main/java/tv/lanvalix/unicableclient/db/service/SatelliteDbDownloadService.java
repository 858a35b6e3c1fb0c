/*
 * Checks a remote satellite database file for a newer version and, when one is found, downloads
 * and unpacks it, reporting results by broadcast. Other components call
 * checkIfNewVersionAvailable, which throttles checks and enqueues work; onHandleWork dispatches by
 * action to handleActionCheckNewVersion. That method sends a HEAD request for the file length,
 * then a range GET of the last 16 bytes to read a version tag, and downloads only when no
 * directory for that version exists yet. OkHttp callbacks run on other threads, so the work thread
 * blocks on the service monitor until a callback calls notifyAll. The static
 * mLatestDatabaseVersion and mLastCheck are shared by every instance in the process.
 */
package tv.lanvalix.unicableclient.db.service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.helper.PrefsManager;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SatelliteDbDownloadService extends JobIntentService {
    private static final String TAG = SatelliteDbDownloadService.class.getSimpleName();

    /**
     * Compared with elapsed time that has been converted from milliseconds to seconds.
     */
    private static final int ONLINE_CHECK_INTERVAL_SEC = 24 * 60 * 60; // 1 day

    /**
     * Broadcast actions; the NEW_VERSION extra carries the version string, such as "12.34".
     */
    public static final String NEW_DB_VERSION_AVAILABLE = "tv.lanvalix.unicableclient.db.service.NEW_DB_VERSION_AVAILABLE";
    public static final String NEW_DB_VERSION_DOWNLOADED = "tv.lanvalix.unicableclient.db.service.NEW_DB_VERSION_DOWNLOADED";
    public static final String NEW_VERSION = "tv.lanvalix.unicableclient.db.service.NEW_VERSION";

    /**
     * URL of the database file to download/check
     */
    private static final String SAT_DB_URL = "https://satdb.example/db-sat/satdb.xmz";

    // IDs for {@link JobIntentService}.
    static final int JOB_ID = 1111;

    /**
     * Action strings that onHandleWork dispatches on; the reset action clears the cached version.
     */
    private static final String ACTION_CHECK_NEW_VERSION_AVAILABLE = "tv.lanvalix.unicableclient.db.service.action.CHECK_NEW_VERSION_AVAILABLE";
    private static final String ACTION_LAST_SEEN_VERSION_RESET = "tv.lanvalix.unicableclient.db.service.action.LAST_SEEN_VERSION_RESET";

    /**
     * Calls on this client are enqueued, so their callbacks run on OkHttp threads rather than the
     * work thread.
     */
    private final OkHttpClient mHttpClient = new OkHttpClient();

    // Latest database version found online
    private static String mLatestDatabaseVersion;

    /**
     * Returns null until a check has found a version, and again after a reset.
     */
    public static String getLatestDatabaseVersion() {
        return mLatestDatabaseVersion;
    }

    /**
     * Starts at the epoch so the first call always passes the interval test.
     */
    private static Timestamp mLastCheck = new Timestamp(0);
    private PrefsManager mPrefsManager;

    /**
     * Depends on mPrefsManager, which is only assigned in onHandleWork.
     */
    private String currentDbVersion() {
        return mPrefsManager.getLastDbVersionInUse();
    }

    // Static method utilities for other components to interact with the Service.

    public static void checkIfNewVersionAvailable(Context context, boolean force) {
        // Example: a check 10 hours ago gives 36000 s, under 86400, so nothing is enqueued unless
        // force is set or no version is cached. mLastCheck is updated before the work runs, so a
        // failed check still delays the next one.
        Long now = System.currentTimeMillis();
        if (force || (mLatestDatabaseVersion == null) || ((now - mLastCheck.getTime()) / 1000) > ONLINE_CHECK_INTERVAL_SEC) {
            mLastCheck = new Timestamp(now);
            Log.d(TAG, "checkIfNewVersionAvailable");
            Intent intent = new Intent(context, SatelliteDbDownloadService.class);
            intent.setAction(ACTION_CHECK_NEW_VERSION_AVAILABLE);
            enqueueWork(context, SatelliteDbDownloadService.class, JOB_ID, intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }


    /**
     * Handle intents passed to this service
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Created for each work item because notifyLatestDbVersionUpdate reads the in-use version
        // through it.
        mPrefsManager = new PrefsManager(this);

        final String action = intent.getAction();
        if (ACTION_CHECK_NEW_VERSION_AVAILABLE.equals(action)) {
            handleActionCheckNewVersion();
        }
        else if (ACTION_LAST_SEEN_VERSION_RESET.equals(action)) {
            lastSeenVersionReset();
        }
    }

    private void handleActionCheckNewVersion() {
        // Holding the monitor makes wait() legal. The callbacks lock the same instance (a lambda's
        // this is the service), so they cannot reach notifyAll until wait() releases the lock, and
        // the wakeup cannot be lost.
        synchronized (this) {
            checkRemoteVersion((String latestVersion) -> {
                // An empty string means the version could not be read; an existing version
                // directory means nothing needs downloading.
                if (latestVersion.isEmpty() || dbVersionAlreadyDownloaded(latestVersion)) {
                    synchronized (this) {
                        Log.d(TAG, "handleActionCheckNewVersion: new version: " + latestVersion + " latest db version: " + mLatestDatabaseVersion);
                        // Only fills the cache when it is empty, so the availability broadcast is
                        // sent once per process until a reset.
                        if (!latestVersion.isEmpty() && mLatestDatabaseVersion == null) {
                            mLatestDatabaseVersion = latestVersion;
                            notifyLatestDbVersionUpdate();
                        }
                        Log.d(TAG, "handleActionCheckNewVersion: check completed");
                        notifyAll();
                    }
                }
                else {
                    // Runs only for a readable version that has no directory on disk yet.
                    download(latestVersion, result -> {
                        synchronized (this) {
                            Log.d(TAG, "handleActionCheckNewVersion: download completed with result: " + result);
                            // 0 is success; -1 is a network failure and -2 any failure after a
                            // response arrived. Both leave the cached version unchanged.
                            if (result == 0) {
                                mLatestDatabaseVersion = latestVersion;
                                notifyLatestDbVersionUpdate();
                                // Inform broadcast receivers that new data has been downloaded
                                Intent intent = new Intent(NEW_DB_VERSION_DOWNLOADED);
                                intent.putExtra(NEW_VERSION, latestVersion);
                                sendBroadcast(intent);
                            }
                            notifyAll();
                        }
                    });
                }
            });
            Log.d(TAG, "handleActionCheckNewVersion: waiting for check task to complete");
            try {
                // An interrupt ends the wait silently, so this method can return while callbacks
                // are still pending.
                wait();
            } catch (InterruptedException e) {
            }
            Log.d(TAG, "handleActionCheckNewVersion: finishing check task");
        }
    }

    private void lastSeenVersionReset() {
        // With the cache null, the next check skips the throttle and broadcasts availability
        // again.
        mLatestDatabaseVersion = null;
    }

    @FunctionalInterface
    public interface OnRemoteVersionChecked {
        void completed(String version);
    }

    /**
     * Reads the version without fetching the whole file. Example: a Content-Length of 1000 leads
     * to a request for bytes=984-999.
     */
    private void checkRemoteVersion (OnRemoteVersionChecked callback)
    {
        // HEAD only
        Request request = new Request.Builder()
                .url(SAT_DB_URL)
                .head()
                .build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Return empty string indicating version could not be found
                callback.completed("");
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // The callback receives an empty string before the throw so that the waiting work
                // thread is released.
                if (!response.isSuccessful()) {
                    callback.completed("");
                    throw new IOException("Unexpected code " + response);
                }

                int fileLength;
                String fileLengthStr;

                try {
                    // The "-" default makes a missing header fail parsing, and so does a length
                    // above Integer.MAX_VALUE; both report an empty version.
                    fileLengthStr = response.header("Content-Length", "-");
                    fileLength = Integer.parseInt(fileLengthStr);
                }
                catch (NumberFormatException e) {
                    callback.completed("");
                    throw new IOException("Failed to parse");
                }
                Log.d(TAG, "onResponse: file length: " + fileLength);

                // A file of 16 bytes or fewer is treated as having no version.
                if (fileLength > 16) {
                    String range = String.format(Locale.ENGLISH, "bytes=%d-%d", fileLength - 16, fileLength - 1);
                    Log.d(TAG, "onResponse: request range: " + range);
                    Request request = new Request.Builder()
                            .url(SAT_DB_URL)
                            .get()
                            .addHeader("Range", range)
                            .build();

                    mHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            // Return empty string indicating version could not be found
                            callback.completed("");
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            String versionString = "";

                            try (ResponseBody responseBody = response.body()) {
                                if (!response.isSuccessful())
                                    throw new IOException("Unexpected code " + response);

                                // Regular expression pattern we should be looking for: VERSION:nn.mm
                                Pattern pattern = Pattern.compile("VERSION:[0-9]{1,}[.][0-9]{1,}");
                                // Example: a tail ending in "VERSION:12.34" yields "12.34". Only
                                // the first match is used, and a tag split across the 16-byte
                                // window is not found.
                                String rangeDataValue = responseBody.string();
                                Matcher matcher = pattern.matcher(rangeDataValue);
                                if (matcher.find() && ((matcher.end() - matcher.start()) > "VERSION:".length())) {
                                    versionString = rangeDataValue.substring(matcher.start() + "VERSION:".length(), matcher.end());
                                    Log.d(TAG, "onResponse: version: " + versionString);
                                }
                            } catch (PatternSyntaxException e) {
                                throw new IOException("Invalid regex pattern");
                            } finally {
                                // Runs on every path out of the try, so a non-success status or a
                                // failed body read still releases the waiter, with an empty
                                // string.
                                callback.completed(versionString);
                            }
                        }
                    });
                }
                else {
                    // Return empty string indicating version could not be found
                    callback.completed("");
                }
            }
        });
    }

    @FunctionalInterface
    public interface OnDownloaded {
        void completed(int result);
    }

    /**
     * Streams the full file into a temporary zip in the app's external Downloads directory and
     * unpacks it into a subdirectory named after the version, the directory that
     * dbVersionAlreadyDownloaded tests for.
     */
    private void download(String version, OnDownloaded callback) {
        Request request = new Request.Builder()
                .url(SAT_DB_URL)
                .get()
                .build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                callback.completed(-1);
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                // Set only after unzipping succeeds; it also selects the result code passed to the
                // callback.
                boolean callbackCompleted = false;

                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful())
                        throw new IOException("Unexpected code " + response);

                    File destFileDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File destFileDwnl = File.createTempFile("satdb", ".zip", destFileDir);

                    try {
                        // Write errors abort the download; unzip is not attempted
                        try (FileOutputStream destFileOS = new FileOutputStream(destFileDwnl)) {
                            FileHelper.copyFile(responseBody.byteStream(), destFileOS);
                        }

                        // File should be downloaded here, let's proceed with unZIP
                        File destFileDirEx = new File(destFileDir + File.separator + version);
                        if (! destFileDirEx.exists()) {
                            destFileDirEx.mkdir();
                        }
                        try {
                            FileHelper.unzipFile(destFileDwnl, destFileDirEx);
                            callbackCompleted = true;
                        } finally {
                            // Removes a partial extraction so that a later check does not treat
                            // this version as downloaded.
                            if (!callbackCompleted) {
                                FileUtils.deleteQuietly(destFileDirEx);
                            }
                        }
                    } finally {
                        // The temporary zip is deleted whether unzipping succeeds or fails.
                        destFileDwnl.delete();
                    }
                } finally {
                    // Reports -2 for any failure after the response, including a non-success
                    // status or a write error.
                    callback.completed(callbackCompleted ? 0 : -2);
                }
            }
        });
    }

    /**
     * Tests only whether the directory exists, not what it contains.
     */
    private boolean dbVersionAlreadyDownloaded(String version) {
        File destFileDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File destFileDirEx = new File(destFileDir + File.separator + version);
        return destFileDirEx.exists();
    }

    private void notifyLatestDbVersionUpdate() {
        // mLatestDatabaseVersion must be non-null here, and both callers set it first. The
        // broadcast is skipped when the version already matches the one recorded as in use.
        if (! mLatestDatabaseVersion.equals(currentDbVersion())) {
            Intent intent = new Intent(NEW_DB_VERSION_AVAILABLE);
            intent.putExtra(NEW_VERSION, mLatestDatabaseVersion);
            sendBroadcast(intent);
        }
    }
}
