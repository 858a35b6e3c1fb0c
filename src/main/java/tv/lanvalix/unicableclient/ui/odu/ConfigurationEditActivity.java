/*
 * Lists configuration or transponder-list files from two places, the app's external files folder
 * and a Dropbox folder, and lets the user copy files between them, delete them, open an ODU
 * configuration in the user band editor, or send one to a device. The content type in the
 * launching intent picks the title, the accepted extension and size, the local subfolder and the
 * remote path, and the shared static mPath carries that remote path into the nested Dropbox
 * helper. DropboxFileList runs asynchronous Dropbox tasks whose callbacks refill its name list
 * before the activity notifies the swipe adapter, while LocalFileList rescans the folder on
 * demand. Device uploads go through DeviceCommunicationManager, and their outcomes come back as
 * broadcasts handled by mStatusReceiver, which reports result codes, rewrites the edited file and
 * persists the PIN. One ProgressDialog is shown before each long operation and dismissed from the
 * matching callback or broadcast.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.dropbox.CreateFolderTask;
import tv.lanvalix.unicableclient.dropbox.DeleteFileTask;
import tv.lanvalix.unicableclient.dropbox.DownloadFileTask;
import tv.lanvalix.unicableclient.dropbox.DropboxClientFactory;
import tv.lanvalix.unicableclient.dropbox.ListFolderTask;
import tv.lanvalix.unicableclient.dropbox.PicassoClient;
import tv.lanvalix.unicableclient.dropbox.UploadFileTask;
import tv.lanvalix.unicableclient.dropbox.UriHelpers;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.tp.TpList;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.dialogs.PincodeDialogFragment;
import tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivity;

/**
 * Implements the PIN dialog listener so that a PIN typed after the device asks for one lands in
 * mPinCode and is saved to SettingsDb when the next upload result arrives.
 */
public class ConfigurationEditActivity extends BTActivity implements PincodeDialogFragment.OnFragmentInteractionListener {

    /**
     * Intent extra key whose value must be a FileContentType; onCreate reads it and it decides the
     * whole mode of the screen.
     */
    public static final String FILE_CONTENT_TYPE = "tv.lanvalix.unicableclient.ui.odu.FILE_CONTENT_TYPE";

    /**
     * Request code passed when starting UserBandConfigActivity from onLocalUbConfigurationOpen.
     */
    private static final int CONFIGURE_USER_BAND = 0;

    /**
     * Request codes for ConfigurationEditNewFileActivity; onActivityResult tells the two result
     * paths apart by them.
     */
    private static final int REQUEST_LOCAL_FILE = 0;
    private static final int REQUEST_DROPBOX_FILE = 1;

    public static final int FRAGMENT_ID = 5;

    /**
     * Guards every local write: creating a new config, saving the device's returned config and
     * downloading from Dropbox.
     */
    private boolean m_WritePermissionGranted = true;

    /**
     * Remote Dropbox folder: empty (the root) for ODU configs and "/tp_lists" for transponder
     * lists. It is static so the static nested DropboxFileList can read it in mkdir, and when
     * reloading after upload or delete; onCreate resets it each time the screen is built.
     */
    private static String mPath;
    private DropboxFileList mDropboxFileList;
    private LocalFileList mLocalFileList;
    /**
     * Chosen in onCreate; the copy, open and upload checks all compare against its extension and
     * size.
     */
    private FileProperties mExpectedFileProperties;

    private LinearLayout mDropboxLayout;
    /**
     * Selected rows, -1 meaning nothing selected; the click listeners store the clicked position
     * minus one.
     */
    private int mSelectedDropboxItem = -1;
    private int mSelectedLocalItem = -1;

    /**
     * Adapters over the two file lists; each must be notified after its list is refilled, or the
     * screen keeps showing stale names.
     */
    private BaseSwipeAdapter mCELocalAdapterOutput = null;
    private BaseSwipeAdapter mCEDropboxAdapterOutput = null;

    private static final String TAG = "CEF";
    /**
     * Shared spinner for Dropbox and device operations; uploadConfig replaces it with a fresh
     * instance, which the upload-finished broadcast later dismisses.
     */
    private ProgressDialog mDialog = null;

    /**
     * Subfolders passed to getExternalFilesDir: ODU configs live under the configurations folder,
     * transponder lists under the download folder.
     */
    private static final String DIRECTORY_DOWNLOAD = "/Download";
    private static final String DIRECTORY_CONFIGURATIONS = "/Configurations";
    private ListView mLocalList = null;

    private SettingsDb mSettingsDb;
    /**
     * Static PIN value: loaded from SettingsDb before each device upload, overwritten by the PIN
     * dialog, and written back only when nonzero.
     */
    private static long mPinCode;
    private PincodeDialogFragment mPincodeDialog;

    /**
     * Name of the local config last opened in the user band editor; when the device reports a
     * successful configuration set, the file with this name is rewritten with the returned bytes.
     */
    private String mFileName;

    /**
     * Selects which kind of file the screen manages; sent in the FILE_CONTENT_TYPE extra.
     */
    public enum FileContentType {
        TP_LIST,
        ODU_CONFIG
    }
    /**
     * Default only; onCreate overwrites it from the intent extra whenever an intent is present.
     */
    private FileContentType mContentType = FileContentType.ODU_CONFIG;
    private ConfigurationFileInteractionHandler mFileInteractionHandler;

    /**
     * Builds the mode-specific settings first, then the lists and adapters that depend on them,
     * and finally fills both lists. Dropbox contents arrive later from onResume, so the Dropbox
     * list is empty at this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_edit);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Cleared before the switch so ODU mode always lists the Dropbox root, even when an
        // earlier TP-list screen left "/tp_lists" in this static field.
        mPath = "";
        if (getIntent() != null) {
            mContentType = (FileContentType) getIntent().getSerializableExtra(FILE_CONTENT_TYPE);
        }

        switch (mContentType) {

            case TP_LIST:
                setTitle(R.string.tp_lists);
                // For TP lists the size limit is an exclusive upper bound, and Integer.MAX_VALUE
                // makes it accept any int-sized file; only the .xml extension really filters.
                mExpectedFileProperties = new FileProperties(".xml", Integer.MAX_VALUE);
                mPath = "/tp_lists";
                break;
            case ODU_CONFIG:
                setTitle(R.string.odu_config_editor_title);
                // For ODU configs the size is matched exactly: a .bin file is accepted only when
                // it is exactly 448 bytes long.
                mExpectedFileProperties = new FileProperties(".bin", 448);
                break;
        }

        // Not cancelable, so the user cannot dismiss the spinner while a task runs; every task
        // callback is responsible for dismissing it.
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setCancelable(false);

        // The lists are created before the adapters because each adapter is handed its list and
        // reads mFilesList from it.
        mLocalFileList = new LocalFileList(mContentType);
        mDropboxFileList = new DropboxFileList(mContentType);
        mFileInteractionHandler = new ConfigurationFileInteractionHandler(this);

        // The boolean is true only for the adapter over mLocalFileList, and the handler's
        // callbacks receive it back as local_fl to decide which list an action targets.
        mCEDropboxAdapterOutput = new ConfigurationEditAdapter(this, mFileInteractionHandler, false, mDropboxFileList);
        mCELocalAdapterOutput = new ConfigurationEditAdapter(this, mFileInteractionHandler,true, mLocalFileList);

        mDropboxLayout = (LinearLayout) findViewById(R.id.dropbox_layout);

        LinearLayout ll = (LinearLayout) findViewById(R.id.cfg_edit_add_local);

        // Only ODU mode lets the add row start creating a new config; in TP-list mode the row gets
        // just the theme's selectable background and no click listener.
        if (mContentType == FileContentType.ODU_CONFIG) {
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_WritePermissionGranted) {
                        startCreateNewConfigFile(REQUEST_LOCAL_FILE);
                    }
                }
            });
        } else {
            // Resolves the theme's selectableItemBackground attribute; the TypedArray is recycled
            // right after the drawable is taken from it.
            TypedArray ta = getTheme()
                    .obtainStyledAttributes(new int[] { R.attr.selectableItemBackground });
            ll.setBackground(ta.getDrawable(0));
            ta.recycle();
        }

        mLocalList = (ListView) findViewById(R.id.conf_edit_list_local);
        mLocalList.setScrollContainer(false);
        mLocalList.setAdapter(mCELocalAdapterOutput);
        mLocalList.setSelection(mSelectedLocalItem);
        mLocalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Local item clicked");
                // Stores the clicked position shifted down by one, so clicking position 3 records
                // 2 and the first row records -1.
                if (mSelectedLocalItem != position - 1) {
                    mSelectedLocalItem = position - 1;
                }
            }
        });

        LinearLayout ll_dropbox = (LinearLayout) findViewById(R.id.ce_sub_tr_dropbox_label);
        ListView dropboxLC = (ListView) findViewById(R.id.conf_edit_list_dropbox);
        Button button2 = (Button) findViewById(R.id.cfg_edit_add_dropbox);
        if (mContentType == FileContentType.ODU_CONFIG) {
            button2.setOnClickListener(v -> startCreateNewConfigFile(REQUEST_DROPBOX_FILE));
        }

        ListView lv2 = (ListView) findViewById(R.id.conf_edit_list_dropbox);
        lv2.setScrollContainer(false);
        lv2.setAdapter(mCEDropboxAdapterOutput);
        lv2.setSelection(mSelectedDropboxItem);
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Dropbox item clicked");
                if (mSelectedDropboxItem != position - 1) {
                    mSelectedDropboxItem = position - 1;
                }
            }
        });

        // Local files are read from disk now; the Dropbox fill yields nothing until a listing has
        // stored metadata in mDropboxFiles.
        mLocalFileList.fill(this);
        mDropboxFileList.fill(this);

        mSettingsDb = new SettingsDb(this);
    }

    @Override
    public void onDestroy() {
        // Dismissing the progress dialog here keeps it from outliving the destroyed activity
        // window.
        super.onDestroy();
        if (mDialog != null) {
            mDialog.dismiss();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // The device receiver is active only between onStart and onStop, so upload results
        // broadcast while the screen is stopped are not handled here.
        registerReceiver(mStatusReceiver, makeDeviceComIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mStatusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Dropbox is contacted only when stored credentials exist; the layout update still runs so
        // an empty Dropbox section is hidden.
        if (getToken() != null) {
            initAndLoadData();
        }
        updateDropboxlistLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Requests cancellation of a pending folder listing, without interrupting it, when the
        // screen leaves the foreground; other Dropbox tasks keep running.
        cancelLoadData();
    }

    /**
     * Handles the new-file screen's result: it returns a file name and a device id, and the
     * device's default raw configuration is fetched for that id. For a local request a file
     * holding those bytes is created and the list refreshed; for a Dropbox request the bytes are
     * uploaded to the Dropbox folder under that name, which reloads the Dropbox list. A null or
     * empty default configuration leaves everything unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        byte[] defaultCfg;
        String defaultDevice;
        switch (requestCode) {
            case REQUEST_LOCAL_FILE: // local file
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the extras are expected to hold both "FileName" and "DEVICE".
                    String newFileName = (String) data.getExtras().getSerializable("FileName");
                    defaultDevice = (String) data.getExtras().getSerializable("DEVICE");
                    defaultCfg = DeviceCommunicationManager.getInstance().oduGetDefaultRawCfgData(defaultDevice);
                    if (defaultCfg != null && defaultCfg.length > 0) {
                        // Never overwrites: if the name is taken the file gets a "(1)", "(2)"
                        // suffix before .bin.
                        createLocalFileWithContent(newFileName, defaultCfg);
                        mLocalFileList.fill(this);
                        mCELocalAdapterOutput.notifyDataSetChanged();
                    }
                }
                break;
            case REQUEST_DROPBOX_FILE: // dropbox file
                if (resultCode == Activity.RESULT_OK) {
                    String newFileName = (String) data.getExtras().getSerializable("FileName");
                    defaultDevice = (String) data.getExtras().getSerializable("DEVICE");
                    defaultCfg = DeviceCommunicationManager.getInstance().oduGetDefaultRawCfgData(defaultDevice);
                    if (defaultCfg != null && defaultCfg.length > 0) {
                        // Named with one ".bin", as createLocalFileWithContent names a local file.
                        String remoteName = newFileName.endsWith(".bin") ? newFileName : newFileName + ".bin";
                        File newFile = new File(getCacheDir(), remoteName);
                        try (FileOutputStream out = new FileOutputStream(newFile)) {
                            out.write(defaultCfg);
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                        mFileInteractionHandler.uploadFile(Uri.fromFile(newFile).toString(), remoteName);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only stores the PIN; it is persisted after the next upload result in
     * onLocalUbConfigurationFinished.
     */
    @Override
    public void onPinCodeEntered(Long pinCode) {
        mPinCode = pinCode;
    }

    /**
     * Matches the two device broadcasts that mStatusReceiver handles.
     */
    private static IntentFilter makeDeviceComIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.CONF_UPLOAD_FINISHED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_SET_RESULT_NOTIF");

        return intentFilter;
    }

    /**
     * Reacts to device results: an upload-finished notice closes the spinner and reports the code,
     * and a successful configuration-set notice replaces the local file being edited with the
     * bytes the device sent back.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.device.CONF_UPLOAD_FINISHED_NOTIF".equals(action)) {
                System.out.println("CONF_UPLOAD_FINISHED_NOTIF");
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                // A missing extra yields -1, which falls to the default case of
                // onLocalUbConfigurationFinished and is logged as unknown.
                final int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                onLocalUbConfigurationFinished(result);
            } else if ("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_SET_RESULT_NOTIF".equals(action)) {
                // Only result 0 triggers the rewrite; any other value is just printed.
                int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1);
                System.out.println("DEVICE_CONFIGURATION_SET_RESULT_NOTIF "+result);
                if (result == 0) {
                    System.out.println("EXTRA_DATA");
                    byte[] cfg = intent.getByteArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    // The edited file is overwritten in place with replace true; otherwise the
                    // new bytes would go to "name(1).bin" instead of the edited file.
                    if (m_WritePermissionGranted) {
                        createLocalFileWithContent(ConfigurationEditActivity.this, mFileName, cfg, true);
                    }
                    mCELocalAdapterOutput.notifyDataSetChanged();
                }
            }

        }
    };

    /**
     * Writes content into the configurations folder under a name that always ends in exactly one
     * ".bin": "cfg.bin" and "cfg" both become "cfg.bin". With replace false an existing name gets
     * a counter, so "cfg.bin", "cfg(1).bin", "cfg(2).bin" are tried in turn. IOExceptions are
     * printed and shown to the user in a toast, but callers get no sign of failure.
     */
    public static void createLocalFileWithContent(Context c, String fileName, byte[] content, boolean replace) {
        String fn="";
        try {
            File myDirectory = c.getExternalFilesDir(DIRECTORY_CONFIGURATIONS);
            fn = fileName;
            if (fileName.endsWith(".bin")) {
                // Because the name ends in ".bin", the last dot is the one starting that
                // extension, so only that suffix is cut.
                fn = fileName.substring(0, fileName.lastIndexOf("."));
            }
            File myFile = new File(myDirectory, fn + ".bin");
            if (!replace) {
                int nr = 1;
                while (myFile.exists()) {
                    myFile = new File(myDirectory, fn + "(" + nr + ")" + ".bin");
                    nr++;
                }
            }
            // With replace true an existing file makes createNewFile return false, and the
            // FileOutputStream below then truncates and overwrites it.
            myFile.createNewFile();
            String path = myFile.getAbsolutePath();
            Log.d(TAG, "File created : " + path);
            try (FileOutputStream out = new FileOutputStream(myFile.getAbsolutePath())) {
                out.write(content);
            }
        } catch (IOException e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c,
                    c.getString(R.string.an_error_has_occurred), Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Opens the new-file screen; its result is handled under the given request code
     * (REQUEST_LOCAL_FILE or REQUEST_DROPBOX_FILE) in onActivityResult.
     */
    private void startCreateNewConfigFile(int request) {
        Intent rebootDeviceIntent = new Intent(this, ConfigurationEditNewFileActivity.class);
        rebootDeviceIntent.putExtra("LocalFile", request);
        startActivityForResult(rebootDeviceIntent, request);
    }

    /**
     * Common base for the two lists the adapters display: mFilesList holds plain file names, fill
     * rebuilds it from its source, and delete removes one entry by name.
     */
    abstract static class FileList {
        ArrayList<String> mFilesList = new ArrayList<>();
        FileContentType mContentType;

        public FileList(FileContentType contentType) {
            mContentType = contentType;
        }

        abstract void fill(Context context);
        abstract void delete(Context context, String fileName);
    }

    /**
     * Wraps Dropbox operations as tasks with callbacks. Each task is kept in a field so the
     * activity can cancel listing and read the downloaded file afterwards. Callbacks reach the
     * context through a WeakReference, so a finished activity is not held by a pending task, and
     * toasts are skipped once it is gone.
     */
    static class DropboxFileList extends FileList{

        /**
         * Receives SUCCESS, GENERIC_ERROR or ACCESS_TOKEN_ERROR.
         */
        @FunctionalInterface
        interface TaskResult {
            void onCompleted(int result);
        }

        /**
         * Entries of the last successful listing; null until the first load completes, which
         * leaves fill with nothing to add.
         */
        private List<Metadata> mDropboxFiles;

        public DropboxFileList(FileContentType contentType) {
            super(contentType);
        }

        /**
         * True when the last fill found at least one file; updateDropboxlistLayout uses it to show
         * or hide the Dropbox section.
         */
        private boolean getListsVisibility() {
            return mFilesList.isEmpty() ? false : true;
        }

        /**
         * Finds listing metadata by name, trimming both sides before comparing, and returns the
         * first match or null when none matches.
         */
        private FileMetadata getMetadata(String tpListName) {
            for (Metadata md : mDropboxFiles) {
                String fileName = tpListName.trim();
                if (md.getName().trim().equals(fileName)) {
                    return (FileMetadata) md;
                }
            }
            return null;
        }

        public static final int SUCCESS = 0;
        public static final int GENERIC_ERROR = -1;
        public static final int ACCESS_TOKEN_ERROR = -2;
        private ListFolderTask mListTask;
        private UploadFileTask mUploadTask;
        private DeleteFileTask mDeleteTask;
        private DownloadFileTask mDownloadTask;
        private CreateFolderTask mMkdirTask;
        /**
         * Creates the folder at mPath. When selectExistedDir is true an error is expected (the
         * folder usually exists already), so no toast is shown; the callback still receives
         * GENERIC_ERROR.
         */
        void mkdir(final Context context, final TaskResult callback, final boolean selectExistedDir) {
            if (context == null) {
                return;
            }

            final WeakReference<Context> weakContext = new WeakReference<>(context);
            mMkdirTask = new CreateFolderTask(DropboxClientFactory.getClient(),
                    new CreateFolderTask.Callback() {
                        @Override
                        public void onDataLoaded(FolderMetadata result) {
                            if (result != null) {
                                if (callback != null) {
                                    callback.onCompleted(SUCCESS);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onCompleted(GENERIC_ERROR);
                                }
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "Failed to create directory.", e);
                            if (!selectExistedDir) {
                                Context context = weakContext.get();
                                if (context != null) {
                                    Toast.makeText(context, context.getString(R.string.an_error_has_occurred),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (callback != null) {
                                callback.onCompleted(GENERIC_ERROR);
                            }
                        }
                    });
            mMkdirTask.execute(mPath);
        }

        /**
         * Downloads the file described by metadata into folder; afterwards the caller reads the
         * written file from mDownloadTask. A null context or folder returns at once without
         * calling back.
         */
        void download(final Context context, FileMetadata metadata, File folder, final TaskResult callback) {
            if (context == null || folder == null) {
                return;
            }
            final WeakReference<Context> weakContext = new WeakReference<>(context);
            mDownloadTask = new DownloadFileTask(DropboxClientFactory.getClient(),
                    new DownloadFileTask.Callback() {
                        @Override
                        public void onDownloadComplete(File result) {
                            int status = (result == null) ? GENERIC_ERROR : SUCCESS;
                            if (callback != null) {
                                callback.onCompleted(status);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "Failed to download file.", e);
                            Context context = weakContext.get();
                            if (context != null) {
                                // Exceptions that provide their own message produce that specific
                                // toast; any other error shows the generic text.
                                if (e instanceof DownloadFileTask.IDropboxExceptionMessageProvider) {
                                    Toast.makeText(context, ((DownloadFileTask.IDropboxExceptionMessageProvider)e).getMessage(context), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.an_error_has_occurred),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            if (callback != null) {
                                callback.onCompleted(GENERIC_ERROR);
                            }
                        }
                    }, folder.getAbsolutePath());
            mDownloadTask.execute(metadata);

        }

        /**
         * Lists path, stores the entries, refills mFilesList and only then reports SUCCESS, so a
         * callback only needs to notify its adapter. A null context returns without calling back.
         */
        void load(final Context context, String path, final TaskResult callback) {
            if (context == null) {
                return;
            }
            final WeakReference<Context> weakContext = new WeakReference<>(context);
            mListTask = new ListFolderTask(DropboxClientFactory.getClient(),
                new ListFolderTask.Callback() {
                    @Override
                    public void onDataLoaded(ListFolderResult result) {
                        mDropboxFiles = result.getEntries();
                        final Context context = weakContext.get();
                        if (context != null) {
                            fill(context);
                        }
                        if (callback != null) {
                            callback.onCompleted(SUCCESS);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "Failed to list folder.", e);
                        Context context = weakContext.get();
                        if (context != null) {
                            Toast.makeText(context, context.getString(R.string.an_error_has_occurred) + ":" + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                        if (callback != null) {
                            callback.onCompleted(GENERIC_ERROR);
                        }
                    }
                });

            mListTask.execute(path);
        }

        /**
         * Uploads the file behind downloadUri to mPath as targetName. On success it toasts the
         * name, size and modified time, then reloads the listing so the new file appears, and
         * passes the reload's result on. A null token reports ACCESS_TOKEN_ERROR, and a failure
         * while preparing the task reports GENERIC_ERROR.
         */
        void upload(final Context context, String token, String downloadUri, String targetName, final TaskResult callback) {
            if (context == null) {
                return;
            }
            if (token != null) {
                try {
                    final WeakReference<Context> weakContext = new WeakReference<>(context);
                    // The URI string is mapped back to a local File; a failure here lands in the
                    // catch below.
                    File localFile = UriHelpers.getFileForUri(context, Uri.parse(downloadUri));
                    mUploadTask = new UploadFileTask(localFile, DropboxClientFactory.getClient(),
                            new UploadFileTask.Callback() {
                                @Override
                                public void onUploadComplete(FileMetadata result) {
                                    Context context = weakContext.get();

                                    final String toastMessage = result.getName() + " size " + result.getSize() + " modified "
                                            +
                                            DateFormat.getDateTimeInstance()
                                                    .format(result.getClientModified());

                                    Toast.makeText(context, toastMessage,
                                            Toast.LENGTH_SHORT).show();
                                    if (context != null) {
                                        load(context, mPath, new TaskResult() {
                                            @Override
                                            public void onCompleted(int result) {
                                                if (callback != null) {
                                                    callback.onCompleted(result);
                                                }
                                            }
                                        });
                                    } else {
                                        if (callback != null) {
                                            callback.onCompleted(SUCCESS);
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    Context context = weakContext.get();
                                    if (context != null) {
                                        Log.e(TAG, context.getString(R.string.dropbox_error), e);
                                        Toast.makeText(context, context.getString(R.string.dropbox_error), Toast.LENGTH_SHORT).show();
                                    }
                                    if (callback != null) {
                                        callback.onCompleted(GENERIC_ERROR);
                                    }
                                }
                            });
                    // Parameter order for the task is source URI, remote folder, remote name.
                    mUploadTask.execute(downloadUri, mPath, targetName);
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(context, context.getString(R.string.dropbox_error), Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onCompleted(GENERIC_ERROR);
                    }
                }
            } else {
                Toast.makeText(context, context.getString(R.string.dropbox_is_not_configured), Toast.LENGTH_SHORT).show();
                if (callback != null) {
                    callback.onCompleted(ACCESS_TOKEN_ERROR);
                }
            }
        }

        /**
         * Deletes the remote file and on success reloads the listing, forwarding the reload's
         * status; a null result from the task counts as GENERIC_ERROR.
         */
        void delete(final Context context, FileMetadata metadata, final TaskResult callback) {
            if (context == null) {
                return;
            }

            final WeakReference<Context> weakContext = new WeakReference<>(context);
            mDeleteTask = new DeleteFileTask(DropboxClientFactory.getClient(),
                new DeleteFileTask.Callback() {
                    @Override
                    public void onDeleteComplete(Metadata result) {
                        if (result != null) {
                            Context context = weakContext.get();
                            if (context != null) {
                                load(context, mPath, new TaskResult() {
                                    @Override
                                    public void onCompleted(int result) {
                                        if (callback != null) {
                                            callback.onCompleted(result);
                                        }
                                    }
                                });
                            } else {
                                if (callback != null) {
                                    callback.onCompleted(SUCCESS);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onCompleted(GENERIC_ERROR);
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "Failed to delete file.", e);
                        Context context = weakContext.get();
                        if (context != null) {
                            Toast.makeText(context, context.getString(R.string.an_error_has_occurred), Toast.LENGTH_SHORT).show();
                        }
                        if (callback != null) {
                            callback.onCompleted(GENERIC_ERROR);
                        }
                    }
                });
            mDeleteTask.execute(metadata);
        }

        /**
         * Rebuilds the name list from the stored entries in listing order, keeping only
         * FileMetadata so remote folders never show up.
         */
        @Override
        void fill(Context context) {
            Log.d("Files", "Dropbox: ");
            mFilesList.clear();
            if (mDropboxFiles != null) {
                for (Metadata item : mDropboxFiles) {
                    if (item instanceof FileMetadata) {
                        FileMetadata md = (FileMetadata) item;
                        Log.d("    name:", item.getName().toString() + " size:" + md.getSize());
                        mFilesList.add(item.getName().toString());
                    }
                }
            }
        }

        /**
         * Deletes by display name without a callback; a name with no matching metadata is silently
         * ignored.
         */
        @Override
        void delete(Context context, String fileName) {
            FileMetadata metadata = getMetadata(fileName);
            if (metadata != null) {
                delete(context, metadata, null);
            }
        }
    }

    /**
     * Acceptance rule for the current mode: extension includes the leading dot, and maxSize is an
     * exact size for ODU configs but an exclusive upper bound for TP lists.
     */
    private static class FileProperties {
        String extension;
        int maxSize;

        public FileProperties(String extension, int maxSize) {
            this.extension = extension;
            this.maxSize = maxSize;
        }
    }

    /**
     * Lists and deletes files in the mode's subfolder of the app's external files directory.
     */
    static class LocalFileList extends FileList {
        public LocalFileList(FileContentType contentType) {
            super(contentType);
        }

        @Override
        void fill(Context context) {
            mFilesList.clear();
            // getExternalFilesDir can return null, in which case no files are listed.
            File folder = context.getExternalFilesDir(mContentType == FileContentType.ODU_CONFIG ? DIRECTORY_CONFIGURATIONS : DIRECTORY_DOWNLOAD);
            File[] listOfFiles = null;
            if (folder != null) {
                Log.d("Files", "Path: " + folder.getPath());
                listOfFiles = folder.listFiles();
                Log.d("Files", "Size: " + listOfFiles.length);
            }

            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {

                    try {
                        // fileSize may throw IOException; that happens before the add, so such a
                        // file is left out of the list.
                        Log.d("Files", "File Name:" + listOfFiles[i].getName() + " Size:" + FileHelper.fileSize(listOfFiles[i]));
                        String fname = listOfFiles[i].getName();
                        // ODU mode lists every file in the folder, .dsq files included; TP mode
                        // keeps only names whose extension, compared without the dot, is "xml".
                        if (mContentType == FileContentType.ODU_CONFIG) {
                            mFilesList.add(fname);
                        } else {
                            String fileExt = FileHelper.getFileExtension(fname);
                            if (fileExt.equals("xml")) {
                                mFilesList.add(fname);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        /**
         * Removes the named file from the mode's folder; the result of File.delete is ignored, so
         * a missing file passes silently.
         */
        @Override
        void delete(Context context, String fileName) {
            File folder = context.getExternalFilesDir(mContentType == FileContentType.ODU_CONFIG ? DIRECTORY_CONFIGURATIONS : DIRECTORY_DOWNLOAD);
            File file = new File(folder.getAbsolutePath() + File.separator + fileName);
            file.delete();
            Log.d("Files", "Path: " + file.getAbsolutePath() + "delete");
        }
    }

    /**
     * Initializes the Dropbox and image clients on every resume with credentials, then loads the
     * remote listing behind the spinner. Without a network nothing is loaded and no spinner is
     * shown.
     */
    private void initAndLoadData() {

        DropboxClientFactory.init(this);
        PicassoClient.init(this, DropboxClientFactory.getClient());

        if (isNetworkAvailable()) {
            mDialog.setMessage(getResources().getString(R.string.dropbox_loading));
            mDialog.show();

            // Shared completion: refill and notify only on success, but always update the layout
            // and dismiss the spinner so a failed listing cannot leave it on screen.
            DropboxFileList.TaskResult mDownloadDoneCallback = new DropboxFileList.TaskResult() {
                @Override
                public void onCompleted(int result) {
                    if (result == DropboxFileList.SUCCESS) {
                        mDropboxFileList.fill(ConfigurationEditActivity.this);
                        mCEDropboxAdapterOutput.notifyDataSetChanged();
                    }
                    updateDropboxlistLayout();
                    mDialog.dismiss();
                }
            };

            // The mkdir callback ignores its status, so listing runs even when mkdir fails because
            // the folder already exists; the root path used for ODU configs needs no mkdir.
            if (!mPath.isEmpty()) {
                // make sure the remote folder exists before listing it
                mDropboxFileList.mkdir(this, s -> mDropboxFileList.load(ConfigurationEditActivity.this, mPath, mDownloadDoneCallback), true);
            } else {
                mDropboxFileList.load(ConfigurationEditActivity.this, mPath, mDownloadDoneCallback);
            }
        }
    }

    /**
     * Returns true only when there is an active, connected network; any exception while asking
     * ConnectivityManager is logged and yields false.
     */
    private boolean isNetworkAvailable() {
        boolean isNetworkAvailable = false;
        try {
            // Before Android N the system service is requested from the application context, from
            // N on from the activity itself.
            ConnectivityManager connectivity = (ConnectivityManager) (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? getApplicationContext() : this).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                isNetworkAvailable = true;
            }
        } catch (Exception e) {
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return isNetworkAvailable;
    }

    /**
     * Stored Dropbox credential; null means no account is linked, which stops onResume from
     * loading and upload from running.
     */
    private String getToken() {
        return DropboxClientFactory.getPrefCredentials(this);
    }

    /**
     * Only the listing task is cancelled; uploads, downloads and deletes started from this screen
     * keep running.
     */
    private void cancelLoadData() {
        if (mDropboxFileList.mListTask != null && !mDropboxFileList.mListTask.isCancelled()) {
            mDropboxFileList.mListTask.cancel(false);
        }
    }

    /**
     * Writes only with write permission and never overwrites, so name collisions get a counter
     * suffix.
     */
    private void createLocalFileWithContent(String fileName, byte[] content) {
        if (m_WritePermissionGranted) {
            createLocalFileWithContent(this, fileName, content, false);
        }
    }

    /**
     * Receives the adapter's button presses. name is the displayed file name and local_fl says
     * whether it came from the local list or the Dropbox list.
     */
    private class ConfigurationFileInteractionHandler implements ConfigurationEditAdapter.ICEHandler {
        /**
         * Destination codes handed to the device upload; uploadConfig compares against 1 when it
         * decides to accept .dsq files.
         */
        private final int DESTINATION_ODU = 0;
        private final int DESTINATION_PROGRAMMER = 1;
        private Context mContext;

        public ConfigurationFileInteractionHandler(Context context) {
            mContext = context;
        }

        /**
         * Sends the named local file to the ODU through uploadConfig.
         */
        @Override
        public void onUpload2ODUBtnPressed(String name) {
            Log.d(TAG, "Upload '" + name + "' to ODU clicked");
            uploadConfig(DESTINATION_ODU, name);
            return;
        }

        /**
         * Sends the named local file to the programmer through uploadConfig.
         */
        @Override
        public void onUpload2ProgrammerBtnPressed(String name) {
            Log.d(TAG, "Upload '" + name + "' to proggramer clicked");
            uploadConfig(DESTINATION_PROGRAMMER, name);
            return;
        }

        /**
         * Local deletes are synchronous and rescanned at once; Dropbox deletes go through
         * deleteFile, which waits for the task and the reload it triggers.
         */
        @Override
        public void onDeleteBtnPressed(boolean local_fl, String name) {
            Log.d(TAG, "Delete '" + name + "' clicked");
            if (local_fl) {
                mLocalFileList.delete(mContext, name);
                mLocalFileList.fill(mContext);
                mCELocalAdapterOutput.notifyDataSetChanged();
            } else {
                deleteFile(mDropboxFileList.getMetadata(name));
            }
            return;
        }

        /**
         * Copies in the direction opposite to where the file is: a local file is validated and
         * uploaded to Dropbox under a free name, and a Dropbox file is validated and downloaded
         * into the local folder. Failed validation shows the mode's invalid-file toast.
         */
        @Override
        public void onCopyDropboxBtnPressed(boolean local_fl, String name) {
            Log.d(TAG, "Copy '" + name + "' to dropbox clicked");

            File folder = mContext.getExternalFilesDir(mContentType == FileContentType.ODU_CONFIG ?
                    DIRECTORY_CONFIGURATIONS : DIRECTORY_DOWNLOAD);
            FileMetadata metadata;
            String filePath;
            if (local_fl) { // local file
                // Splits at the last dot: "cfg.bin" gives extension ".bin" and fname "cfg".
                String extension = name.substring(name.lastIndexOf("."));
                String fname =  name.substring(0, name.lastIndexOf("."));
                String mod = "";
                int nr = 1;
                // Picks a remote name not yet in the Dropbox list. If it already has cfg.bin and
                // cfg(1).bin, the first pass sets "(1)", the condition still finds cfg(1).bin, the
                // second pass sets "(2)", and cfg(2).bin ends the loop.
                do {
                    if (mDropboxFileList.mFilesList.contains(fname + mod + extension)) {
                        mod = "(" + nr + ")";
                        nr++;
                    }
                } while(mDropboxFileList.mFilesList.contains(fname + mod + extension));
                Log.d(TAG, "upload file to dropbox");
                filePath = folder.getAbsolutePath() + File.separator + name;
                try {
                    long laMăsură = FileHelper.fileSize(filePath);
                    // && binds tighter than ||, so a TP list must be under maxSize and an ODU
                    // config must be exactly maxSize; a 447-byte ODU file is rejected.
                    if (mContentType == FileContentType.TP_LIST && laMăsură < mExpectedFileProperties.maxSize || mContentType == FileContentType.ODU_CONFIG && laMăsură == mExpectedFileProperties.maxSize) {
                        if (filePath.endsWith(mExpectedFileProperties.extension)) {
                            // The file URI is turned back into a File inside
                            // DropboxFileList.upload.
                            String downloadUri = Uri.fromFile(new File(filePath)).toString();
                            uploadFile(downloadUri, fname + mod + extension);
                        } else {
                            Toast.makeText(getApplicationContext(), getString(mContentType == FileContentType.ODU_CONFIG? R.string.configuration_invalid_config : R.string.warn_not_valid_tp_list), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(mContentType == FileContentType.ODU_CONFIG? R.string.configuration_invalid_config : R.string.warn_not_valid_tp_list), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else { // dropbox file
                Log.d(TAG, "download file from dropbox");
                metadata = mDropboxFileList.getMetadata(name);
                // ODU mode accepts a .bin of exactly the expected size or a .dsq under 12288
                // bytes; the next statement adds the TP-list rule, and |= lets either rule pass.
                boolean fileOk = mContentType == FileContentType.ODU_CONFIG &&
                        (metadata.getSize() == mExpectedFileProperties.maxSize &&  metadata.getName().endsWith(mExpectedFileProperties.extension)
                        || metadata.getSize() < 12 * 1024 && metadata.getName().endsWith(".dsq"));
                fileOk |= mContentType == FileContentType.TP_LIST && metadata.getSize() < mExpectedFileProperties.maxSize
                        && metadata.getName().endsWith(mExpectedFileProperties.extension);
                if (fileOk) {
                    downloadFile(metadata);
                } else {
                    Toast.makeText(getApplicationContext(), getString(mContentType == FileContentType.ODU_CONFIG ? R.string.configuration_invalid_config : R.string.warn_not_valid_tp_list), Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }

        /**
         * Only local files in ODU mode react to a tap: a file of the right size and extension is
         * read and opened in the user band editor, anything else gets an invalid-config toast.
         */
        @Override
        public void onFileNamePressed(boolean local_fl, String name) {
            if (local_fl && mContentType == FileContentType.ODU_CONFIG) {
                Log.d(TAG, "File '" + name + "' selected");
                File folder = getExternalFilesDir(DIRECTORY_CONFIGURATIONS);
                try {
                    String filePath = folder.getAbsolutePath() + File.separator + name;
                    int size = (int)FileHelper.fileSize(filePath);
                    if (size == mExpectedFileProperties.maxSize && filePath.endsWith(mExpectedFileProperties.extension)) {
                        byte[] content = FileHelper.readFile(new File(filePath), size);
                        // Remembered so a later successful configuration-set broadcast rewrites
                        // this same file.
                        mFileName = name;
                        onLocalUbConfigurationOpen(content, mFileName);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.configuration_invalid_config), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return;
        }

        /**
         * Downloads a validated Dropbox file, then moves it into the local folder under the mode's
         * naming rules and refreshes the local list. Null metadata or missing write permission
         * does nothing.
         */
        private void downloadFile(FileMetadata metadata) {
            if (metadata != null) {
                if (m_WritePermissionGranted) {
                    mDialog.setMessage(getResources().getString(R.string.dropbox_downloading));
                    mDialog.show();
                    File folder = mContext.getExternalFilesDir(mContentType == FileContentType.ODU_CONFIG ? DIRECTORY_CONFIGURATIONS : DIRECTORY_DOWNLOAD);

                    if (folder != null) {
                        mDropboxFileList.download(mContext, metadata, folder, status -> {
                            if (status == DropboxFileList.SUCCESS) {
                                File file = null;
                                // An invalid TP list shows a warning dialog at the top of the
                                // screen; because file stays null, the generic Dropbox error toast
                                // follows as well.
                                if (mContentType == FileContentType.TP_LIST) {
                                    file = handleTpListFile(mDropboxFileList.mDownloadTask.getFile(), metadata.getName(), folder);
                                    if (file == null) {
                                        AlertDialog warning = new AlertDialog.Builder(ConfigurationEditActivity.this,
                                                R.style.SatPalTheme_InfoDialog)
                                                .setTitle(R.string.warning_com_title)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setMessage(R.string.warn_not_valid_tp_list).create();
                                        warning.getWindow().setGravity(Gravity.TOP);
                                        warning.show();
                                    }
                                } else {
                                    file = handleOduConfigFile(mDropboxFileList.mDownloadTask.getFile(), metadata.getName(), folder);
                                }
                                // The file written by the download task is deleted whether or not
                                // the copy succeeded, leaving only the renamed copy.
                                if (mDropboxFileList.mDownloadTask.getFile() != null) {
                                    mDropboxFileList.mDownloadTask.getFile().delete();
                                }
                                if (file != null) {
                                    // Announces the new file to the media scanner so it becomes
                                    // visible to other apps.
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(file));
                                    mContext.sendBroadcast(intent);
                                    mLocalFileList.fill(ConfigurationEditActivity.this);
                                    mCELocalAdapterOutput.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.dropbox_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Dismissed for every status, so a failed download does not leave the
                            // spinner showing.
                            mDialog.dismiss();
                        });
                    }
                }
            }
        }

        /**
         * Picks a local name not already in folder and copies the downloaded list there only if it
         * parses. "list.xml" becomes "list (1).xml", then "list (2).xml" and so on; when the
         * counter reaches 100 the method gives up and returns null. Parse or IO errors also return
         * null.
         */
        private File handleTpListFile(File file, String entry, File folder) {
            File[] listOfFiles = folder.listFiles();

            boolean exists = true;
            int nr = 1;
            String fileName = entry;
            String fn = FileHelper.getFileName(fileName);
            String ext = FileHelper.getFileExtension(fileName);
            while (exists && nr < 100) {
                exists = false;
                for (File f: listOfFiles) {
                    if (f.getName().equals(fileName)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    fileName = String.format(Locale.getDefault(), "%s (%d).%s", fn, nr, ext);
                }
                nr ++;
            }

            if (nr < 100) {
                // The TpList is named after the chosen file name without its extension.
                TpList tpl = new TpList(FileHelper.getFileName(fileName));
                // the list is parsed first to validate it, then copied as is
                try (FileInputStream fi = new FileInputStream(file)) {
                    TpListsConfig.getInstance().readTpList(fi, tpl);
                    // Parsing consumed the stream, so its channel is rewound to the start; without
                    // this the copy would write an empty or partial file.
                    fi.getChannel().position(0);
                    File newFile = new File(folder, fileName);
                    try (OutputStream os = new FileOutputStream(newFile)) {
                        FileHelper.copyFile(fi, os);
                        return newFile;
                    }
                } catch (IOException | JSONException e) {}
            }
            return null;
        }

        /**
         * Copies the downloaded file to folder under its Dropbox name, overwriting a local file of
         * the same name. No validation happens here, since onCopyDropboxBtnPressed checked size
         * and extension first. Returns null if the copy fails.
         */
        private File handleOduConfigFile(File file, String entry, File folder) {
            // create new file
            File newFile = new File(folder, entry);
            // copy file content
            try (InputStream in = new FileInputStream(file)) {
                try (OutputStream out = new FileOutputStream(newFile)) {
                    FileHelper.copyFile(in, out);
                    return newFile;
                }
            } catch (IOException e) {
            }
            return null;
        }

        /**
         * The upload itself reloads the Dropbox listing, so on success only the adapter and the
         * section visibility need updating; the spinner closes on any status.
         */
        private void uploadFile(String fileUri, String remoteFileName) {
            mDialog.setMessage(getResources().getString(R.string.dropbox_uploading));
            mDialog.show();
            mDropboxFileList.upload(mContext, getToken(), fileUri, remoteFileName, status -> {
                if (status == DropboxFileList.SUCCESS) {
                    mCEDropboxAdapterOutput.notifyDataSetChanged();
                    updateDropboxlistLayout();
                }
                mDialog.dismiss();
            });
        }

        /**
         * The delete reloads the listing on success, so this callback only has to notify the
         * adapter; the spinner closes on any status.
         */
        private void deleteFile(FileMetadata metadata) {
            mDialog.setMessage(getResources().getString(R.string.dropbox_deleting));
            mDialog.show();
            mDropboxFileList.delete(mContext, metadata, status -> {
                if (status == DropboxFileList.SUCCESS) {
                    mCEDropboxAdapterOutput.notifyDataSetChanged();
                }
                mDialog.dismiss();
            });
        }

        /**
         * ODU mode only: reads a local file and sends it to the device. A .bin of exactly the
         * expected size goes to either destination, a .dsq under 12288 bytes only to the
         * programmer (destination 1). After the upload starts, a new non-cancelable spinner is
         * shown and stays up until the upload-finished broadcast dismisses it.
         */
        private void uploadConfig(int destination, String name){
            if (mContentType == FileContentType.ODU_CONFIG) {
                File folder = mContext.getExternalFilesDir(DIRECTORY_CONFIGURATIONS);
                try {
                    String filePath = folder.getAbsolutePath() + File.separator + name;
                    int size = (int)FileHelper.fileSize(filePath);

                    boolean cfgOk = size == mExpectedFileProperties.maxSize && filePath.endsWith(mExpectedFileProperties.extension);
                    cfgOk |= destination == 1 && size < 12 * 1024 && filePath.endsWith(".dsq");
                    if (cfgOk) {
                        byte[] content = FileHelper.readFile(new File(filePath), size);
                        onLocalUbConfigurationUpload(destination, content);
                        mDialog = new ProgressDialog(ConfigurationEditActivity.this);
                        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mDialog.setCancelable(false);
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.setMessage(getResources().getString(R.string.dropbox_uploading));
                        mDialog.show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.configuration_invalid_config), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * Starts the user band editor with the raw bytes and the name passed as path, which is a bare
     * file name from onFileNamePressed.
     */
    public void onLocalUbConfigurationOpen(byte[] content, String path) {
        // open user band configuration view
        Intent configUserBandIntent = new Intent(this, UserBandConfigActivity.class);
        configUserBandIntent.putExtra("tv.lanvalix.unicableclient.ui.userbands.CONFIGURATION_CONTENT", content);
        configUserBandIntent.putExtra("tv.lanvalix.unicableclient.ui.userbands.CONFIGURATION_PATH", path);
        startActivityForResult(configUserBandIntent, CONFIGURE_USER_BAND);
    }

    /**
     * Turns a device upload result into a toast. -94 is silent. -93 removes the stored PIN, shows
     * the PIN dialog and returns before the save below, so the PIN entered there is saved only
     * after a later result. For any other code a nonzero mPinCode is written back to SettingsDb.
     */
    public void onLocalUbConfigurationFinished(int result) {
        switch (result) {
            case 0:
                Toast.makeText(getApplicationContext(), getString(R.string.config_upload_finished), Toast.LENGTH_SHORT).show();
                break;
            case -96:
                Toast.makeText(getApplicationContext(), getString(R.string.invalid_configuration), Toast.LENGTH_SHORT).show();
                break;
            case -99:
                Toast.makeText(getApplicationContext(), getString(R.string.operation_not_supported), Toast.LENGTH_SHORT).show();
                break;
            case -95:
                Toast.makeText(getApplicationContext(), getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
                break;
            case -100:
                Toast.makeText(getApplicationContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                break;
            case -98:
                Toast.makeText(getApplicationContext(), getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
                break;
            case -97:
                Toast.makeText(getApplicationContext(), getString(R.string.device_configuration_write_failed), Toast.LENGTH_SHORT).show();
                break;
            case -94:
                break;
            case -93:
                // reset PIN
                mSettingsDb.remove("PinCode");
                // A dialog already showing under the same tag is dismissed first so two PIN
                // dialogs never stack.
                DialogFragment oldFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("PincodeDialog");
                if (oldFragment != null)
                    oldFragment.dismiss();
                // Create and show the dialog.
                if (mPincodeDialog == null)
                    mPincodeDialog = new PincodeDialogFragment();
                mPincodeDialog.show(getSupportFragmentManager(), "PincodeDialog");
                // wait for response
                return;
            default:
                Log.d(TAG, "Unknown error");
        }

        // Zero stands for no PIN here, so it is never written; for example PIN 1234 entered after
        // -93 is stored when the next result, say 0, arrives.
        if (mPinCode != 0) {
            mSettingsDb.set("PinCode", mPinCode);
        }
    }

    /**
     * The stored PIN is loaded before every upload so the latest saved value is sent with the
     * content; with none stored (as after -93) the PIN last typed in the PIN dialog is sent.
     */
    public void onLocalUbConfigurationUpload(int destination, byte[] content) {
        mPinCode = mSettingsDb.getLong("PinCode",mPinCode);
        DeviceCommunicationManager.getInstance().oduConfigurationUpload(destination, mPinCode, content);
    }


    /**
     * In portrait the local list gets weight 5 when the Dropbox section is visible and 11 when it
     * is hidden, so the local list takes the freed space; in landscape the weights are left as
     * they are.
     */
    private void updateDropboxlistLayout() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLocalList.getLayoutParams();

        if (mDropboxFileList.getListsVisibility()) {
            mDropboxLayout.setVisibility(View.VISIBLE);
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.weight = 5.0f;
                mLocalList.setLayoutParams(layoutParams);
            }
        } else {
            mDropboxLayout.setVisibility(View.GONE);
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.weight = 11.0f;
                mLocalList.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Nothing happens on cancel: after a -93 result the stored PIN stays removed and mPinCode
     * keeps its last value.
     */
    @Override
    public void onPinCodeCanceled() {

    }
}
