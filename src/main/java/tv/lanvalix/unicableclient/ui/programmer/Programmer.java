/*
 * Shows the link state and the programmer firmware version, turns the device setting buttons on or
 * off to match them, and runs the firmware update. onResume reads the link state and asks the
 * device for its version. The two broadcast receivers store the replies in the fields and call
 * updateUI to redraw. For an update, the button opens showUpdateDialog, whose confirm button
 * copies the bundled hex file into the app's external files folder and starts
 * UpdateFirmwareAsyncTask. Progress broadcasts pass through the task to the dialog. The finish and
 * reboot broadcasts later clear mUpdateStarted, which ends the task, and onFinish then closes the
 * dialog and deletes the copy.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.bluetooth.BluetoothConnectionManager;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.helper.FileHelper;
import tv.lanvalix.unicableclient.helper.ResourceHelper;
import tv.lanvalix.unicableclient.programmer.AutomaticStandby;
import tv.lanvalix.unicableclient.programmer.ButtonFunction;
import tv.lanvalix.unicableclient.programmer.TransmitPower;

public class Programmer extends Fragment {
    private static final String TAG = Programmer.class.getSimpleName();

    /**
     * Base name of the bundled assets: ".version" and ".hex" are added to it, and it is also the
     * prefix of the temporary hex copy.
     */
    public static final String FIRMWARE_FILE_NAME = "ucII-programmer";
    /**
     * Folder name passed to getExternalFilesDir, so the hex copy lives in the app's own external
     * storage.
     */
    public static final String DIRECTORY_FIRMWARE = "/Firmware";
    public static final int FRAGMENT_ID = 6;
    /**
     * Marks that no auto standby value has come from the device yet; updateUI keeps the auto
     * standby button disabled while this value holds.
     */
    private static final int STANDBY_VALUE_UNSET = 0xFF;


    /**
     * Set in onResume and by the GATT receiver; it drives only the status text, while button
     * enabling asks BluetoothConnectionManager directly.
     */
    private boolean mConnected;
    /**
     * Null until the first confirmed update; because the instance is retained, it survives view
     * recreation during an update.
     */
    private UpdateFirmwareAsyncTask mTask;
    /**
     * Made anew in every onCreateView and dismissed in onDestroyView, so it always belongs to the
     * current view's context.
     */
    private ProgressDialog mProgressDialog;
    private Button mFwUpdateBtn;
    private Button mUserButtonConfigBtn;
    private Button mFactoryResetBtn;

    /**
     * Joins the task to the dialog; AsyncTask calls both methods on the UI thread, so they may
     * touch views.
     */
    UpdateFirmwareAsyncTask.IFirmwareUpdateCallbacks mCallbacks = new UpdateFirmwareAsyncTask.IFirmwareUpdateCallbacks() {
        @Override
        public void onFwUpdateProgressUpdate(int percent) {
            updateProgressDialog(percent);
        }

        @Override
        public void onFwUpdateFinished() {
          onFinish();
        }
    };
    /**
     * Last progress value from the device, reapplied to the dialog when the view is rebuilt during
     * an update.
     */
    private short mProgress = 0;
    /**
     * Absolute path of the hex file being sent; onFinish deletes that file, and a failed copy sets
     * this back to null.
     */
    private String mHexPath = null;
    private Button mTpConfigBtn;
    /**
     * Stays UNSET until PROG_GET_BUTTON_FUNCTION arrives, and the user button stays disabled while
     * it does.
     */
    private ButtonFunction mBtnFunction = ButtonFunction.UNSET;
    private Button mBtPowerBtn;
    private int mAutoStandby = STANDBY_VALUE_UNSET;
    private TransmitPower mTrPower = TransmitPower.TrPwr_Unset;
    private Button mAutoStandbyBtn;
    private TextView mStatusText;
    private TextView mVersionText;
    /**
     * Version word from the device, with the major in the high byte; 0 and -1 both count as
     * unknown in updateUI.
     */
    private short mVersion;
    /**
     * Text from the version asset, added to the update button label.
     */
    private String mFwVersionStr;
    private ResourceHelper mResourceHelper;

    /**
     * True from onPreExecute until a delayed runnable (after reboot or failure) clears the flag,
     * even if the view has since been rebuilt.
     */
    public boolean isUpdateStarted() {
        return  (mTask != null && mTask.mUpdateStarted);
    }

    /**
     * The host activity must implement this; onAttach throws when it doesn't.
     */
    public interface OnFragmentInteractionListener {
        void onTpConfigurationClicked();

        void onBtSignalPowerClicked(TransmitPower mTrPower);

        void onAutoStandbyClicked(int autoStandby);
    }

    public Programmer() {
        // Required empty public constructor
    }

    public static Programmer newInstance() {
        Programmer fragment = new Programmer();
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment isn't destroyed on a configuration change, so mTask, mProgress and
        // mHexPath carry over and onDestroy doesn't cancel a running update on rotation.
        setRetainInstance(true);

        // Read once per instance; retention stops this from running again on rotation.
        mFwVersionStr  = getEmbeddedFirmwareVersion(getResources());
    }

    /**
     * Null until the first check, then holds the cached result.
     */
    static AtomicBoolean isRunningTest;

    /**
     * Looks up the Espresso class by reflection only on the first call; synchronized so two
     * threads can't both set up the cache.
     */
    synchronized public static boolean isRunningEspressoTest() {
        if (isRunningTest == null) {
            boolean istest;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                istest = true;
            } catch (ClassNotFoundException e) {
                istest = false;
            }
            isRunningTest = new AtomicBoolean(istest);
        }
        return isRunningTest.get();
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_programmer, container, false);
        mStatusText = (TextView)v.findViewById(R.id.programmer_status);
        mVersionText = (TextView)v.findViewById(R.id.programmer_version);
        mVersionText.setText(R.string.dash);
        TextView tv = (TextView)v.findViewById(R.id.programmer_status_string);
        tv.setText(getString(R.string.status) + ":");
        tv = (TextView)v.findViewById(R.id.programmer_version_string);
        tv.setText(getString(R.string.version_str) + ":");
        mFwUpdateBtn = (Button)v.findViewById(R.id.prog_fw_update);
        String btnName = getString(R.string.programmer_fw_update);
        if (mFwVersionStr != null) {
            btnName = btnName.concat(" (" + mFwVersionStr + ")");
        }
        mFwUpdateBtn.setText(btnName);
        mFwUpdateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress starts again from zero. Both buttons are enabled because an earlier run
                // left them disabled. getButton only returns them after show(), which
                // showUpdateDialog calls first.
                mProgress = 0;
                showUpdateDialog(false);
                mProgressDialog.setMessage(getString(R.string.firmware_update)+ "...");
                mProgressDialog.setProgress(mProgress);
                mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            }
        });

        mUserButtonConfigBtn = (Button)v.findViewById(R.id.prog_user_button_function);
        mUserButtonConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent activityIntent = new Intent(getActivity(), ProgrammerUserButtonActivity.class);
                // The current function goes to the activity as a serializable enum extra; UNSET
                // can't be sent, because the button is disabled then.
                activityIntent.putExtra("tv.lanvalix.unicableclient.ui.programmer.BUTTON_FUNCTION_SELECTED", mBtnFunction);
                startActivity(activityIntent);
            }
        });

        mFactoryResetBtn = (Button)v.findViewById(R.id.prog_factory_reset);
        mFactoryResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.SatPalTheme_LanvalixDialogStyle)
                        .setTitle(R.string.factory_default_reset)
                        .setMessage(R.string.programmer_factory_reset_desc)
                        .setPositiveButton(R.string.response_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only sends the request; the PROG_FACTORY_DEFAULTS_NOTIF
                                        // broadcast later shows the "done" toast.
                                        DeviceCommunicationManager.getInstance().progResetToFactoryDefaults();
                                    }
                                })
                        .setNegativeButton(R.string.response_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                alertDialog.getWindow().setGravity(Gravity.TOP);
                alertDialog.show();
            }
        });


        mTpConfigBtn = (Button)v.findViewById(R.id.prog_tp_config);
        mTpConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is the activity saved in onAttach; this click reaches here only while
                // the fragment is attached.
                mListener.onTpConfigurationClicked();
            }
        });

        mBtPowerBtn = (Button)v.findViewById(R.id.prog_bt_power);
        // Hands the last known power to the host; the button is disabled while it is still
        // TrPwr_Unset.
        mBtPowerBtn.setOnClickListener(v1 -> mListener.onBtSignalPowerClicked(mTrPower));

        mAutoStandbyBtn = (Button)v.findViewById(R.id.prog_auto_standby);
        mAutoStandbyBtn.setOnClickListener(v1 -> mListener.onAutoStandbyClicked(mAutoStandby));

       // Made here and not in onCreate because it needs the current view's context, and the
       // previous one was dismissed in onDestroyView.
       mProgressDialog = new ProgressDialog(getContext(), R.style.SatPalTheme_LanvalixProgressDialogStyle);

        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.firmware_update) + "...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar is full at 1000, so a progress value of 250 fills a quarter of it.
        mProgressDialog.setMax(1000);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // The view was rebuilt during an update: the dialog is shown again at the last progress,
        // with both buttons off so the update can't be restarted or cancelled.
        if (mTask != null && mTask.mUpdateStarted == true) {
            showUpdateDialog(false );
            mProgressDialog.setProgress(mProgress);
            mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            mProgressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Starts from the version already cached in the device info, so updateUI has a value
        // before the version broadcast arrives.
        mVersion = DeviceCommunicationManager.getInstance().getOduInfo().getProgFwVersion();

        getActivity().setTitle(R.string.satpal_controller_title);

        mResourceHelper = new ResourceHelper(getActivity());

        // works only when Espresso test is running
        if (Programmer.isRunningEspressoTest())
        {
            // Test hook: a long press on the status label opens the dialog in test mode, which
            // sends test18.hex from the firmware folder instead of copying the asset.
            TextView textView = (TextView)v.findViewById(R.id.programmer_status_string);
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "HAHAHA", Toast.LENGTH_SHORT).show();
                            mProgress = 0;
                            showUpdateDialog(true);
                            mProgressDialog.setMessage(getString(R.string.firmware_update) + " (TEST) ...");
                            mProgressDialog.setProgress(mProgress);
                            mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        }
                    });
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only on real destruction. cancel(true) interrupts the polling sleep, and
        // onCancelled then calls onFinish to close the dialog and delete the hex copy.
        cancelTask();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is tied to the old view's window, so it must close before that view goes
        // away.
        mProgressDialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment drops its reference to the activity it was attached to.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and unregistered in onStop, so broadcasts reach the fragment only while
        // it is started; the two calls must stay paired.
        getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        getActivity().registerReceiver(mDeviceReceiver, makeProgIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(mDeviceReceiver);
        getActivity().unregisterReceiver(mGattUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Broadcasts sent while the fragment was stopped were missed, so the state is read again
        // and the version asked for anew; the reply arrives as PROG_FW_VERSION_NOTIF_NOTIF.
        mConnected = BluetoothConnectionManager.getInstance().isConnected();
        DeviceCommunicationManager.getInstance().getProgFirmwareVersionExtended();
        updateUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On connect the version is asked for again, because the earlier value may be from
            // another device or may be the bootloader's.
            if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED".equals(action)) {
                // request the firmware version
                DeviceCommunicationManager.getInstance().getProgFirmwareVersionExtended();
                mConnected = true;
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                mConnected = false;
            }

            // Runs for both actions so the status text and buttons follow the link state at once.
            updateUI();
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_CONNECTED");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        return intentFilter;
    }

    private static  IntentFilter makeProgIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // Each of these actions is handled by mDeviceReceiver.
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_FW_UPDATE_PROGRESS_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_FW_UPDATE_FINISHED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_FACTORY_DEFAULTS_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_REBOOT_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_GET_BUTTON_FUNCTION");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_SET_BUTTON_FUNCTION");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_GET_AUTO_STANDBY");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_GET_BT_POWER");
        return intentFilter;
    }

    private final BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.device.PROG_FW_VERSION_NOTIF_NOTIF".equals(action)) {
                // When the extra is missing, -1 makes updateUI treat the version as unknown and
                // disable every button.
                short fw_version = intent.getShortExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", (short) -1);
                mVersion = fw_version;
                updateUI();
            } else if ("tv.lanvalix.unicableclient.device.PROG_GET_AUTO_STANDBY".equals(action)) {
                // When the extra is missing, the NEVER value is stored, which differs from the
                // unset marker, so the button can then turn on.
                mAutoStandby = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA",
                        AutomaticStandby.NEVER.getValue());
                updateUI();
            } else if ("tv.lanvalix.unicableclient.device.PROG_GET_BT_POWER".equals(action)) {
                TransmitPower btPower = (TransmitPower) intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                // Only the three listed powers are copied; any other value leaves mTrPower as it
                // was.
                switch (btPower) {
                    case TrPwr_0_dBm:
                        mTrPower = TransmitPower.TrPwr_0_dBm;
                        break;
                    case TrPwr_min_3_dBm:
                        mTrPower = TransmitPower.TrPwr_min_3_dBm;
                        break;
                    case TrPwr_3_dBm:
                        mTrPower = TransmitPower.TrPwr_3_dBm;
                        break;
                }
                updateUI();
            } else if ("tv.lanvalix.unicableclient.device.PROG_FW_UPDATE_PROGRESS_NOTIF".equals(action)) {
                // When the extra is missing, the last progress is kept. The value goes through the
                // task's publishProgress so that the dialog changes on the UI thread in
                // onProgressUpdate.
                short progress = intent.getShortExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", mProgress);
                mProgress = progress;
                mTask.setProgress(progress);
            } else if ("tv.lanvalix.unicableclient.device.PROG_FW_UPDATE_FINISHED_NOTIF".equals(action)) {
                int result = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                // A result of 0 means success, and a reboot is requested, which goes on in the
                // reboot branch; any other code, such as 3, is written into the failure message
                // and the task is ended later through onFailed.
                if (result == 0)
                {
                    mProgressDialog.setMessage(getString(R.string.rebooting));
                    DeviceCommunicationManager.getInstance().progReboot();
                }
                else
                {
                    mProgressDialog.setMessage(String.format(getString(R.string.prog_update_failed), result));
                    onFailed();
                }
            } else if ("tv.lanvalix.unicableclient.device.PROG_FACTORY_DEFAULTS_NOTIF".equals(action)) {
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.done), Toast.LENGTH_SHORT).show();

            } else  if ("tv.lanvalix.unicableclient.device.PROG_REBOOT_NOTIF".equals(action)) {
                // The success message stays up for five seconds. Then the flag is cleared, the
                // task's 100 ms poll sees it, and onPostExecute calls onFinish, which closes the
                // dialog.
                mProgressDialog.setMessage(getString(R.string.prog_update_success));
                // mark the update as finished after a delay
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mProgressDialog.setProgress(mProgress);
                        if (mTask != null) {
                            mTask.mUpdateStarted = false;
                        }
                    }
                }, 5000);

            } else  if ("tv.lanvalix.unicableclient.device.PROG_GET_BUTTON_FUNCTION".equals(action)) {
                // The stored function decides whether the user button is enabled in updateUI.
                mBtnFunction = (ButtonFunction)intent.getSerializableExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA");
                updateUI();
            }
        }
    };

    private void updateUI() {
        String versionString = getResources().getString(R.string.dash);
        int[] systemAttrs = {android.R.attr.textColorSecondary};
        // Gets the theme's secondary text colour, or black if the theme has none, for the version
        // text; ta is recycled at the end.
        TypedArray ta = getContext().obtainStyledAttributes(systemAttrs);
        int colorId = ta.getResourceId(0, android.R.color.black);

        if (mConnected) {
            mStatusText.setText(R.string.connected);

            if(mVersion != 0 && mVersion != -1) {
                // The high byte is the major and the low byte the minor, e.g. 0x0245 (581) shows
                // as "2.69". Each half is printed as an unsigned value from 0 to 255.
                versionString = String.format("%1$d.%2$d", (mVersion >> 8) & 0xFF, mVersion & 0xFF);
            }
        } else {
            mStatusText.setText(R.string.disconnected);
        }

        // With no live link or an unknown version, all six buttons are off, whatever the other
        // settings.
        if (BluetoothConnectionManager.getInstance().isConnected() == false || mVersion == 0 || mVersion == -1) {
            mFwUpdateBtn.setEnabled(false);
            mFactoryResetBtn.setEnabled(false);
            mTpConfigBtn.setEnabled(false);
            mUserButtonConfigBtn.setEnabled(false);
            mBtPowerBtn.setEnabled(false);
            mAutoStandbyBtn.setEnabled(false);
        } else {
            // Update stays possible in bootloader mode too, while the other buttons are gated
            // below. With version 581 all can turn on, with 560 BT power and auto standby stay
            // off, and with 500 only update is on.
            mFwUpdateBtn.setEnabled(true);

            // BT power and auto standby need firmware newer than 580
            boolean isBtFunctionsEnabled = mVersion > 580;

            // versions below 512 are reported by the bootloader
            if (mVersion < 512) {
                versionString = versionString  +" (" + getResources().getString(R.string.programmer_bootloader) + ")";
                mFactoryResetBtn.setEnabled(false);
                mTpConfigBtn.setEnabled(false);
                mUserButtonConfigBtn.setEnabled(false);
                mBtPowerBtn.setEnabled(false);
                mAutoStandbyBtn.setEnabled(false);
                // change font color to red in bootloader mode
                colorId = android.R.color.holo_red_dark;
            } else {
                mFactoryResetBtn.setEnabled(true);
                mTpConfigBtn.setEnabled(true);
                // Each of these buttons also waits for its own setting to arrive from the device
                // before it turns on.
                mUserButtonConfigBtn.setEnabled(!mBtnFunction.equals(ButtonFunction.UNSET) ? true:false);
                mBtPowerBtn.setEnabled(isBtFunctionsEnabled && !mTrPower.equals(TransmitPower.TrPwr_Unset) ? true : false);
                mAutoStandbyBtn.setEnabled(isBtFunctionsEnabled && mAutoStandby != STANDBY_VALUE_UNSET ? true : false);
            }
        }


        mVersionText.setText(versionString);
        // Red in bootloader mode, otherwise the theme's secondary text colour.
        mVersionText.setTextColor(mResourceHelper.getColorStateListForResource(colorId));

        // free resources
        ta.recycle();
    }

    /**
     * Ends a failed update the same way as a successful one: after five seconds the flag is
     * cleared, the task ends, and onFinish closes the dialog that shows the failure message.
     */
    private void onFailed() {
        // mark the update as finished after a delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mTask != null) {
                    mTask.mUpdateStarted = false;
                }
            }
        }, 5000);
    }

    /**
     * Called from onPostExecute or onCancelled on the UI thread; it removes the keep screen on
     * flag set when the update started.
     */
    private void onFinish() {
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mProgressDialog.dismiss();

        // delete FW hex file
        if(mHexPath != null) {
            File hex = new File(mHexPath);
            hex.delete();
        }
    }

    /**
     * Called from the task's onProgressUpdate, so it runs on the UI thread.
     */
    public void updateProgressDialog(int percent) {
        int progress = percent;
        mProgressDialog.setProgress(progress);
    }

    /**
     * Static, so it holds no reference to the fragment and talks to it only through the callbacks
     * it is given.
     */
    private static class UpdateFirmwareAsyncTask extends AsyncTask<String, Integer, Void> {
        private IFirmwareUpdateCallbacks mCallbacks;
        /**
         * Volatile because it is set on the UI thread (onPreExecute and the delayed runnables) and
         * read by the background polling loop.
         */
        volatile boolean mUpdateStarted = false;

        UpdateFirmwareAsyncTask(IFirmwareUpdateCallbacks listener) {
            mCallbacks = listener;
        }

        @Override
        protected Void doInBackground(String... params) {

            if (params.length == 0) {
                return null;
            }

            // Starts the device update with the hex path. The end is signalled only by
            // mUpdateStarted being cleared from outside.
            DeviceCommunicationManager.getInstance().progFirmwareUpdate(params[0]);

            try {
                // Checks every 100 ms. cancel(true) interrupts the sleep, and the empty catch then
                // lets the method return.
                while (!isCancelled() && mUpdateStarted) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException ignored) {
            }

            Log.d(TAG , "async task exited");
            return null;
        }

        @Override
        protected void onPreExecute() {
             // Runs on the UI thread before doInBackground, so the polling loop doesn't stop at
             // once.
             mUpdateStarted = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            if (mCallbacks != null) {
                mCallbacks.onFwUpdateProgressUpdate(values[0]);
            }
        }

        /**
         * A cancelled task and a normal end both report finished, so the dialog is closed and the
         * hex copy deleted either way.
         */
        @Override
        protected void onCancelled(Void aVoid) {
            if (mCallbacks != null) {
                mCallbacks.onFwUpdateFinished();
            }
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            if (mCallbacks != null) {
                mCallbacks.onFwUpdateFinished();
            }
        }

        /**
         * Public bridge to publishProgress, which may be called from any thread and is delivered
         * to onProgressUpdate on the UI thread.
         */
        public void setProgress(int percent) {
            publishProgress(percent);
        }

        public interface IFirmwareUpdateCallbacks {
            void onFwUpdateProgressUpdate(int percent);

            void onFwUpdateFinished();
        }
    }

    /**
     * Does nothing if no update was started.
     */
    public void cancelTask() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Reads up to 16 ASCII characters from the version asset and drops the last one read, so a
     * file holding "1.2.3" and a newline gives "1.2.3". An asset that can't be opened gives an
     * empty string.
     */
    public static String getEmbeddedFirmwareVersion(Resources resources)
    {
        String embeddedFirmwareVersion = "";

        try {
            InputStream in = resources.getAssets().open(FIRMWARE_FILE_NAME + ".version");
            InputStreamReader is = new InputStreamReader(in, "ASCII");

            char[] c = new char[16];

            int i = 0;
            // read one char
            int ch = is.read();
            // read char by char till the end of file (-1 is returned)
            while (ch != -1 && i < c.length) {
                c[i] = (char) ch;
                ch = is.read();
                i++;
            }
            is.close();
            embeddedFirmwareVersion = new String(c, 0, i - 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return embeddedFirmwareVersion;
    }

    /**
     * True only if the first version is strictly newer, checking the major first and then the
     * minor: {2,5} against {2,4} is true, {2,4} against {2,4} is false, {1,9} against {2,0} is
     * false. Arrays with fewer than two items give false, and items after the second are ignored.
     */
    public static boolean compareFirmwareVersions(int[] version1Splitted, int[] version2Splitted) {

        if (version1Splitted.length < 2 || version2Splitted.length <2 ) {
            return false;
        }
        if (version1Splitted[0] > version2Splitted[0]) {
            return true;
        } else if (version1Splitted[0] == version2Splitted[0] &&
                version1Splitted[1] > version2Splitted[1]) {
            return true;
        }
        return false;
    }

    /**
     * Shows firmware update dialog with buttons and progress.
     * */
    private void showUpdateDialog(boolean isTest) {
        // The buttons must be set before show() so they exist. The confirm button gets a null
        // listener here, and its real handler is attached after show through getButton.
        mProgressDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                (CharSequence) getString(R.string.confirm),
                (DialogInterface.OnClickListener) null
        );

        mProgressDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel only closes the dialog; no task is running yet, since both
                        // buttons are disabled once an update starts.
                        mProgressDialog.dismiss();
                    }
                }
        );

        mProgressDialog.show();

        // Prevent alert dialog from exiting
        mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    // The folder is in the app's external files area.
                    File folder = getContext().getExternalFilesDir(DIRECTORY_FIRMWARE);
                    File hex;
                    if(isTest) {
                        hex = new File(folder + "/test18.hex");
                        mHexPath = hex.getAbsolutePath();
                    } else {
                        // createTempFile adds a unique part to the name, so each run writes to a
                        // new file.
                        hex = File.createTempFile(FIRMWARE_FILE_NAME, ".hex", folder);
                        mHexPath = hex.getAbsolutePath();
                        // copy assets
                        // Read from the asset.
                        try (InputStream in = getResources().getAssets().open(FIRMWARE_FILE_NAME + ".hex");
                             FileOutputStream out = new FileOutputStream(hex)) {
                            FileHelper.copyFile(in, out);
                        } catch (IOException e) {
                            // The partial copy is removed and the cause is kept; the outer catch
                            // tells the user and closes the dialog.
                            hex.delete();
                            mHexPath = null;
                            throw new IOException("Failed to create FW file!", e);
                        }
                        // Reached only after the full copy succeeded.
                        Log.d(TAG, "File exported to: " + mHexPath);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    mProgressDialog.dismiss();
                    return;
                }

                // mHexPath is cleared and the partial file deleted if the copy fails, and the
                // early return above stops the update from starting.
                if (mHexPath != null) {
                    // Both buttons are turned off so the update can't be started twice or left
                    // mid-way. The screen is kept on for the whole update, and the dim behind the
                    // dialog is removed.
                    mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    mProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                    mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                    // A new task is made for each run, because an AsyncTask can be executed only
                    // once; mTask now refers to it.
                    mTask = new UpdateFirmwareAsyncTask(mCallbacks);
                    mTask.execute(mHexPath);
                }
            }
        });
    }
}
