/*
 * Hosts the screens for viewing and editing the user-band configuration, either read from the
 * connected device or loaded from file content passed in the launching intent. The main fragment
 * owns the configuration data; detail and advanced-options fragments are pushed over it on the
 * back stack and report their edits back through the listener callbacks, which this activity
 * forwards to the main fragment. Device results arrive as broadcasts handled by mDeviceReceiver,
 * which fills the main fragment, saves commit output to a file or finishes the activity with one
 * of the CONFIG_* result codes. The receiver is registered only between onStart and onStop.
 */
package tv.lanvalix.unicableclient.ui.userbands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.device.IOduListener;
import tv.lanvalix.unicableclient.device.configuration.UserBand;
import tv.lanvalix.unicableclient.device.configuration.UserBandConfiguration;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.dialogs.PincodeDialogFragment;
import tv.lanvalix.unicableclient.ui.odu.ConfigurationEditActivity;
import tv.lanvalix.unicableclient.ui.odu.ConfigurationEditNewFileActivity;

/**
 * An activity for viewing and editing the user bands configuration,
 * either of the connected device or of a locally stored configuration file.
 */
public class UserBandConfigActivity extends BTActivity
        implements UserBandMainConfig.OnFragmentInteractionListener
        , UserBandDetailConfig.OnFragmentInteractionListener
        , UserBandAdvancedOptions.OnFragmentInteractionListener
        , PincodeDialogFragment.OnFragmentInteractionListener{

    /**
     * Result codes handed to the caller through setResult in finishWithResult; only
     * CONFIG_CONFIRMED_LOCAL and CONFIG_SAVED are used when the data was committed to a file
     * rather than, or as well as, the device.
     */
    public static final int CONFIG_CONFIRMED = 1;
    public static final int CONFIG_CANCELED = 2;
    public static final int CONFIG_WRITE_ERROR = 3;
    public static final int CONFIG_INTERRUPTED = 4;
    public static final int CONFIG_READ_ERROR = 5;
    public static final int CONFIG_SAVED = 6;
    public static final int CONFIG_INVALID_ARGS = 7;
    public static final int CONFIG_CONFIRMED_LOCAL = 8;
    /**
     * Intent extra holding the raw configuration bytes; a local file is opened only when this
     * extra is present together with a non-empty CONFIGURATION_PATH.
     */
    public static final String CONFIGURATION_CONTENT = "tv.lanvalix.unicableclient.ui.userbands.CONFIGURATION_CONTENT";
    public static final String CONFIGURATION_PATH = "tv.lanvalix.unicableclient.ui.userbands.CONFIGURATION_PATH";
    /**
     * Request code for the new-file activity, matched in onActivityResult.
     */
    private static final int CONFIGURATION_SAVE = 1;

    private static final String TAG = UserBandConfigActivity.class.getSimpleName();
    private UserBandMainConfig mMainFragment;
    private UserBandDetailConfig mDetailFragment;
    private UserBandAdvancedOptions mAdvancedOptionsFragment;
    private Toolbar mToolbar;
    /**
     * True when the configuration came from the intent's file content, so device disconnects are
     * ignored and the loaded configuration is unloaded in onDestroy.
     */
    private boolean mLocalFile = false;
    /**
     * When true, a commit result is written to mLocalFileName instead of being reported via
     * onUbConfigurationFinished; it is set for local files and after the user picks a save target.
     */
    private boolean mSaveFile = false;
    private String mLocalFileName;
    /**
     * Static, so the value survives across instances; it holds the PIN used for the last commit
     * until onUbConfigurationFinished persists it when non-zero.
     */
    private static long mPinCode;
    private SettingsDb mSettingsDb;
    private PincodeDialogFragment mPincodeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        setContentView(R.layout.activity_user_band_config);

        // Show the Up button in the action bar.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.ub_cfg_name));

        // Defaults when the intent has no extras: input stays true and local false; an intent with
        // extras but no usable file pair sets input to false.
        boolean input = true;
        boolean local = false;
        Intent iIntent = getIntent();
        // checking if the configuration should be displayed
        // and whether it comes from saved file or device.
        if (iIntent != null && iIntent.getExtras() != null) {
            try {
                boolean bFileContent = iIntent.hasExtra(CONFIGURATION_CONTENT);
                String sFileName = iIntent.getStringExtra(CONFIGURATION_PATH);
                // Both the content extra and a non-empty path are required; for example a path
                // without content, or content with an empty path, takes the else branch.
                if (bFileContent && sFileName != null && !sFileName.isEmpty()) {
                    local = true;
                    mLocalFileName = sFileName;
                    mLocalFile = true;
                    mSaveFile = true;
                } else {
                    input = false;
                }
            } catch (Exception ex) {
                input = false;
                ex.printStackTrace();
            }
        }

        // After a configuration change the fragment manager restores the existing fragment under
        // this tag, so a new one is created only on first launch.
        mMainFragment = (UserBandMainConfig)getSupportFragmentManager().findFragmentByTag("MainFragment");

        if (mMainFragment == null) {
            mMainFragment = UserBandMainConfig.newInstance(input, local);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, mMainFragment, "MainFragment")
                    .commit();
        }

        mSettingsDb = new SettingsDb(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the local-file case loaded a configuration into the shared manager in
        // onUbConfigurationScreenLoaded, so only that case unloads it here.
        if (mLocalFile) {
            // release the configuration loaded from file
            mMainFragment.setSkipQuickCache(false);
            DeviceCommunicationManager.getInstance().oduConfigurationUnload();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // register device communication receiver to maintain the activity content
        ContextCompat.registerReceiver(this, mDeviceReceiver, makeDeviceComIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        // unregister device communication receiver
        unregisterReceiver(mDeviceReceiver);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from a stopped state cancels whatever task the main fragment was running.
        mMainFragment.cancelTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no detail or advanced screen on the back stack, back first tries to cancel a
        // running task; only when nothing was cancelled does it check for unsaved edits, and it
        // navigates up only if validateModificationOnExit returns false.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (!mMainFragment.cancelTask()) {
                if(mMainFragment.validateModificationOnExit())
                    return;
                NavUtils.navigateUpFromSameTask(this);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onUbConfigurationScreenLoaded() {
        // Called by the main fragment once its screen is ready; loading is asynchronous and
        // completion arrives as CONF_LOAD_FINISHED_NOTIF, which then triggers fetchConfig.
        if (mLocalFile) {
            // load configuration from the file content passed with the intent
            Intent intent = this.getIntent();
            byte[] dataArray;
            if (intent != null && intent.getExtras() != null) {
                try {
                    Bundle args = intent.getExtras();
                    dataArray = args.getByteArray(CONFIGURATION_CONTENT);
                    // Any exception here is only printed, so no load-finished broadcast can be
                    // expected and the screen stays as it is.
                    DeviceCommunicationManager.getInstance().oduConfigurationLoad(dataArray);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onUbConfigurationAdvancedOptionsSelected() {
        // Passes the current legacy flag and the low/high LOF values of the set-top box and
        // satellite A to the advanced screen; edits come back through
        // onUbConfigurationAdvancedOptionsUpdate.
        mAdvancedOptionsFragment = UserBandAdvancedOptions.newInstance(mMainFragment.getUbConfiguration().getLegacyOnStartup()
                , mMainFragment.getUbConfiguration().getStbLof().getLowFreq()
                , mMainFragment.getUbConfiguration().getStbLof().getHighFreq()
                , mMainFragment.getUbConfiguration().getSatALof().getLowFreq()
                , mMainFragment.getUbConfiguration().getSatALof().getHighFreq()
        );

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Slide directions are mirrored for right-to-left layouts so the new screen always enters
        // from the reading-forward side and the pop reverses it.
        if (LocaleHelper.isLTR(getApplicationContext())) {
            transaction.setCustomAnimations(R.anim.enter_from_right
                    , R.anim.exit_to_left
                    , R.anim.enter_from_left
                    , R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left
                    , R.anim.exit_to_right
                    , R.anim.enter_from_right
                    , R.anim.exit_to_left);
        }

        // Added to the back stack so back returns to the main fragment rather than leaving the
        // activity.
        transaction.replace(R.id.content_layout, mAdvancedOptionsFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onUbConfigurationAdvancedOptionsUpdate(boolean legacyMode, int stbLofLow, int stbLofHigh, int satALofLow, int satALofHigh) {
        // Forwards the advanced-option edits to the main fragment, which keeps the configuration.
        mMainFragment.advancedUptionsUpdate(legacyMode, stbLofLow, stbLofHigh, satALofLow, satALofHigh);
    }

    @Override
    public void onUbConfigurationAdvancedOptionsFinished() {
        // Restores the activity title after the advanced screen closes.
        setTitle(getString(R.string.ub_cfg_name));
    }

    @Override
    public void onUbConfigurationSelected(int index, UserBand userBand, int satIndex) {
        // The second argument is true only when the configuration mode equals 2; the min and max
        // user-band numbers and whether UC1 is allowed are computed by the main fragment for this
        // band's channel and satellite index.
        mDetailFragment = UserBandDetailConfig.newInstance(index,
                mMainFragment.getUbConfiguration().getMode() == 2,
                userBand,
                mMainFragment.getUbConfiguration().getInput(),
                mMainFragment.getMinUbNumber(userBand.getChNum(), satIndex),
                mMainFragment.getMaxUbNumber(userBand.getChNum(), satIndex),
                satIndex,
                mMainFragment.isUc1Allowed(index, satIndex));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (LocaleHelper.isLTR(getApplicationContext())) {
            transaction.setCustomAnimations(R.anim.enter_from_right
                    , R.anim.exit_to_left
                    , R.anim.enter_from_left
                    , R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left
                    , R.anim.exit_to_right
                    , R.anim.enter_from_right
                    , R.anim.exit_to_left);
        }

        transaction.replace(R.id.content_layout, mDetailFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onUbConfigurationCommit() {
        // Asks for confirmation before writing to the device; "no" does nothing, so nothing is
        // sent.
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.SatPalTheme_LanvalixDialogStyle)
                .setTitle(getString(R.string.ub_cfg_commit))
                .setMessage(getString(R.string.sure_continue))
                .setPositiveButton(R.string.response_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Uses the stored PIN, or 0 when none is stored; if the device then
                        // reports -93 the stored PIN is removed and the user is asked for a new
                        // one.
                        mPinCode = mSettingsDb.getLong("PinCode", 0L);
                        mMainFragment.commitConfiguration(mPinCode, false);
                        mMainFragment.startCommitProgress();
                    }
                })
                .setNegativeButton(R.string.response_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        // Places the dialog at the top of the window instead of centred.
        alertDialog.getWindow().setGravity(Gravity.TOP);
        alertDialog.show();
    }

    @Override
    public void onUbConfigurationFinished(int result) {
        int resultCode;
        // Maps the device result to a result code and a toast; for example -97 gives
        // CONFIG_WRITE_ERROR and the write-failed message, -94 gives CONFIG_WRITE_ERROR with no
        // toast, and any unlisted value is logged and also gives CONFIG_WRITE_ERROR.
        switch (result){
            case 0:
                // A confirmed commit reports CONFIG_CONFIRMED_LOCAL when the configuration came
                // from a file, so the caller can tell the two sources apart.
                if (mLocalFile){
                    resultCode = CONFIG_CONFIRMED_LOCAL;
                } else {
                    resultCode = CONFIG_CONFIRMED;
                }
                Toast.makeText(getApplicationContext(),getString(R.string.configuration_saved), Toast.LENGTH_SHORT).show();
                break;
            case -100:
                resultCode = CONFIG_WRITE_ERROR;
                Toast.makeText(getApplicationContext(),getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                break;
            case -99:
                resultCode = CONFIG_WRITE_ERROR;
                Toast.makeText(getApplicationContext(),getString(R.string.operation_not_supported), Toast.LENGTH_SHORT).show();
                break;
            case -98:
                resultCode = CONFIG_WRITE_ERROR;
                Toast.makeText(getApplicationContext(),getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
                break;
            case -97:
                resultCode = CONFIG_WRITE_ERROR;
                Toast.makeText(getApplicationContext(),getString(R.string.device_configuration_write_failed), Toast.LENGTH_SHORT).show();
                break;
            case -96:
                resultCode = CONFIG_WRITE_ERROR;
                Toast.makeText(getApplicationContext(),getString(R.string.invalid_configuration), Toast.LENGTH_SHORT).show();
                break;
            case -95:
                resultCode = CONFIG_WRITE_ERROR;
                Toast.makeText(getApplicationContext(),getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
                break;
            case -94:
                resultCode = CONFIG_WRITE_ERROR;
                break;
            // The stored PIN is dropped first so a rejected value is not reused; any open PIN
            // dialog is dismissed before showing it again, so only one is on screen.
            case -93:
                // PIN code required - ask the user for it
                mSettingsDb.remove("PinCode");
                DialogFragment fragmentPin = (DialogFragment) getSupportFragmentManager().findFragmentByTag("PincodeDialog");
                if (fragmentPin != null){
                    fragmentPin.dismiss();
                }
                if (mPincodeDialog == null) {
                    mPincodeDialog = new PincodeDialogFragment();
                }
                mPincodeDialog.show(this.getSupportFragmentManager(), "PincodeDialog");
                // Returns without finishing: the commit stays pending until onPinCodeEntered
                // retries it or onPinCodeCanceled ends it.
                return;
            default:
                resultCode  = CONFIG_WRITE_ERROR;
                Log.d(TAG, "Unknown error");
        }
        // Only a non-zero PIN is persisted, so this runs for success and for every error code
        // except -93.
        if (mPinCode!=0) {
            mSettingsDb.set("PinCode", mPinCode);
        }

        mMainFragment.commitConfigurationFinished();
        finishWithResult(resultCode);
    }

    @Override
    public void onUbConfigurationSave() {
        // Saving asks for a target file first; the write happens after the new-file activity
        // returns.
        startCreateNewConfigFile();
    }

    @Override
    public void onUbConfigurationDiscard() {
        // Leaves without committing any edits.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onUbConfigurationGetCancelled() {
        // Reading the configuration was cancelled, so the caller gets CONFIG_CANCELED.
        finishWithResult(CONFIG_CANCELED);
    }


    @Override
    public void onUbConfigurationGetError() {
        // Reading the configuration failed, reported as CONFIG_READ_ERROR.
        finishWithResult(CONFIG_READ_ERROR);
    }

    private void startCreateNewConfigFile(){
        Intent newFileIntent = new Intent(this, ConfigurationEditNewFileActivity.class);
        // Tells the new-file screen that it is creating a file without a device.
        newFileIntent.putExtra("WITH_DEVICE", false);
        startActivityForResult(newFileIntent,CONFIGURATION_SAVE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case CONFIGURATION_SAVE:
                // A cancelled picker or missing data leaves mSaveFile and the file name unchanged.
                if(RESULT_OK == resultCode && data != null){
                    mLocalFileName = data.getStringExtra("FileName");
                    mSaveFile = true;
                    // Commits with PIN 0 and the second flag true; because mSaveFile is now set,
                    // the SET_RESULT broadcast is written to the chosen file instead of being
                    // reported through onUbConfigurationFinished.
                    mMainFragment.commitConfiguration(0L, true);
                }
                break;
        }
    }

    @Override
    public void onUbConfigurationUpdate(UserBand userBand, int groupPosition, int childPosition) {
        // Channel numbers are 1-based: channel 3 replaces array slot 2, and a channel number of 0
        // or less is ignored, so no list row is refreshed either.
        if(userBand.getChNum() > 0) {
            mMainFragment.getUserBands()[userBand.getChNum() - 1] = userBand;
            mMainFragment.notifyDataItemChanged(groupPosition, childPosition);
        }
    }

    private void finishWithResult(int result) {
        setResult(result);
        finish();
    }

    /*************************
     *  Broadcast receivers  *
     *************************/

    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action; only the actions added in makeDeviceComIntentFilter reach
            // this receiver.
            final String action = intent.getAction();
            if("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF".equals(action)) {
                // received information about device configuration
                int arg = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1);
                if(arg == 0) {
                    UserBandConfiguration ubConfig = intent.getParcelableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    mMainFragment.setUbConfiguration(ubConfig);
                    mMainFragment.requestUpdateProgressHoriz(1);
                    invalidateOptionsMenu();
                }
                // Marks this part as answered whether it succeeded or not; the user-band branch
                // below uses mask 2.
                mMainFragment.setDataMask(1);
            } else if("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF".equals(action)) {
                // received information about user-bands configuration
                int arg = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1);
                if(arg == 0){
                    Parcelable[] parcelables = intent.getParcelableArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    // getParcelableArrayExtra returns Parcelable[], so each element is cast into a
                    // new UserBand[] of the same length before being handed to the fragment.
                    UserBand[] ubs = new UserBand[parcelables.length];
                    for (int i = 0; i < parcelables.length; i++) ubs[i] = (UserBand) parcelables[i];
                    mMainFragment.setUserBands(ubs);
                    mMainFragment.requestUpdateProgressHoriz(2);
                }
                mMainFragment.setDataMask(2);
            } else if ("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_SET_RESULT_NOTIF".equals(action)){
                // commit stopped or finished success or error
                int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_RESULT", -1);
                // Without a save target the result goes through the normal commit handling, which
                // may finish the activity or ask for a PIN.
                if (!mSaveFile) {
                    onUbConfigurationFinished(result);
                } else if (mLocalFileName != null && result == 0){
                    byte[] configuration = intent.getByteArrayExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                    ConfigurationEditActivity.createLocalFileWithContent(UserBandConfigActivity.this, mLocalFileName, configuration, mLocalFile);
                    mMainFragment.commitConfigurationFinished();
                    finishWithResult(CONFIG_SAVED);
                }
                // Runs for every commit result, including the PIN-required case, so the progress
                // indicator never stays up after a result arrives.
                mMainFragment.stopCommitProgress();
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)){
                // device disconnected
                if (!mLocalFile) {
                    mMainFragment.cancelTask();
                    finishWithResult(CONFIG_INTERRUPTED);
                }
            } else if ("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF".equals(action)){
                // device information
                if (!mLocalFile) {
                    IOduListener.DeviceInfo deviceInfo = DeviceCommunicationManager.getInstance().getOduInfo().getDeviceInfo();
                    // A missing info record, a lost connection or a set refresh flag all end the
                    // session; cancelTask returning true means a task was running, which gives
                    // CONFIG_INTERRUPTED, otherwise CONFIG_CANCELED.
                    if (deviceInfo == null || !deviceInfo.Connected || deviceInfo.RefreshFlag) {
                        // disconnected - cancel the process and finish with result
                        finishWithResult(mMainFragment.cancelTask() ? CONFIG_INTERRUPTED : CONFIG_CANCELED);
                    }
                    // Clears the refresh flag on the shared info object after it has been handled
                    // here.
                    if (deviceInfo != null && deviceInfo.RefreshFlag) {
                        deviceInfo.RefreshFlag = false;
                    }
                }
            } else if ("tv.lanvalix.unicableclient.device.CONF_LOAD_FINISHED_NOTIF".equals(action)) {
                // local file load finished - continue with loading configuration
                if(intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1) == 0) {
                    mMainFragment.fetchConfig();
                } else {
                    // the file with configuration is invalid
                    finishWithResult(CONFIG_INVALID_ARGS);
                }
            }
        }
    };

    /**
     * The actions here must match the branches in mDeviceReceiver; an action not added is never
     * delivered, even if a branch handles it.
     */
    private static IntentFilter makeDeviceComIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.USER_BANDS_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_CONFIGURATION_SET_RESULT_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.DEVICE_INFO_UPDATE_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.CONF_LOAD_FINISHED_NOTIF");
        return intentFilter;
    }

    @Override
    public void onPinCodeEntered(Long pin) {
        // Kept in the static field so onUbConfigurationFinished can persist it once the device
        // accepts or rejects the commit.
        mPinCode = pin;
        mMainFragment.commitConfiguration(pin, false);
        mMainFragment.startCommitProgress();
    }

    @Override
    public void onPinCodeCanceled() {
        // Cancelling the PIN dialog ends the pending commit without finishing the activity, so the
        // user can keep editing.
        mMainFragment.commitConfigurationFinished();
        mMainFragment.stopCommitProgress();
    }
}
