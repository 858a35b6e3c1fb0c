/*
 * Hosts the screen for editing a programmer's transponder list. The list fragment requests the
 * list from the device, and the data comes back here through a broadcast. Tapping an item pushes a
 * details fragment, and from there an LNB signal-settings fragment, each added to the back stack
 * under the same string as its tag so back handling can find it. Edits return through listener
 * callbacks that write into the list fragment's array, and sending passes that array to
 * DeviceCommunicationManager. The upload-result broadcast shows a message and closes the activity,
 * and broadcasts are only received between onStart and onStop.
 */
package tv.lanvalix.unicableclient.ui.programmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.device.DeviceCommunicationManager;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.installation.TpParameters;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.SignalSettingsFragment;

public class ProgrammerTpConfigurationActivity extends BTActivity implements ProgrammerTpConfigurationFragment.OnFragmentInteractionListener,
        ProgrammerTpDetailsFragment.OnFragmentInteractionListener, SignalSettingsFragment.OnFragmentInteractionListener, DiscardChangesDialogFragment.OnFragmentInteractionListener {

    private static final String TAG = ProgrammerTpConfigurationActivity.class.getSimpleName();

    private Toolbar mToolbar;
    /**
     * The root list fragment; it owns the array every callback reads and edits, so all positions
     * passed around here index into it.
     */
    private ProgrammerTpConfigurationFragment mProgrammerTpConfigFragment;
    /**
     * Language recorded at creation; onResume compares it with the current language to detect a
     * change made while this activity was in the background.
     */
    private String mLocaleStr;

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips the comparison until onCreate has recorded a language; recreate is
        // posted rather than called directly, so it runs as a later message on the main thread
        // after onResume has returned.
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ProgrammerTpConfigurationActivity.this.recreate();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout inflates with resources for
        // that language.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);
        setContentView(R.layout.activity_programmer_tp_configuration);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Looking the fragment up by tag first means a fragment restored after recreation is
        // reused; adding a fresh one would stack a second list and send a second device request
        // from its onCreate.
        mProgrammerTpConfigFragment = (ProgrammerTpConfigurationFragment) getSupportFragmentManager().findFragmentByTag("ProgrammerTpConfiguration");
        if (mProgrammerTpConfigFragment == null) {
            mProgrammerTpConfigFragment = ProgrammerTpConfigurationFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, mProgrammerTpConfigFragment, "ProgrammerTpConfiguration").commit();
        }
        InstallationSettings.getInstance().init(this, false);
        mLocaleStr = LocaleHelper.getLanguage(this);
        setTitle(getString(R.string.programmer_tp_config));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with the unregister in onStop, so load, upload and disconnect
        // broadcasts sent while the activity is stopped never reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_TP_CONFIG_LOADED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.device.PROG_TP_CONFIG_UPLOADED_NOTIF");
        intentFilter.addAction("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED");
        this.registerReceiver(mTpConfigReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        this.unregisterReceiver(mTpConfigReceiver);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow runs the same guarded back handling as the system back key,
            // then restores the root title because opening the LNB screen replaces it.
            case android.R.id.home:
                onBackPressed();
                setTitle(getString(R.string.programmer_tp_config));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment;
        // At the root, leaving happens only when the list fragment reports no unsaved changes;
        // otherwise it has shown a discard dialog and the answer arrives in onDiscardChanges.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (!mProgrammerTpConfigFragment.validateModificationOnExit()) {
                NavUtils.navigateUpFromSameTask(this);
            }
        } else {
            // A pushed screen can likewise intercept back while it shows its own dialog; only when
            // neither top fragment intercepts does the default back pop the stack.
            fragment = getFragmentIfLastOnStack("SignalSettingsFragment");
            if (fragment instanceof SignalSettingsFragment && ((SignalSettingsFragment)fragment).validateModificationsOnExit(false)) {
                // The fragment shows its own discard dialog
            } else {
                fragment = getFragmentIfLastOnStack("ProgrammerTpDetails");
                if (fragment instanceof ProgrammerTpDetailsFragment && ((ProgrammerTpDetailsFragment)fragment).validateModificationOnExit()) {
                    // The fragment shows its own discard dialog
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Returns the fragment tagged activeFragmentName only when the top back-stack entry has that
     * name, else null; this relies on every transaction here using one string for both tag and
     * entry name, and callers must have at least one entry, as onBackPressed guarantees.
     */
    private Fragment getFragmentIfLastOnStack(String activeFragmentName) {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        FragmentManager.BackStackEntry lastEntry = getSupportFragmentManager().getBackStackEntryAt(count - 1);
        if (lastEntry.getName() == null || !lastEntry.getName().equals(activeFragmentName)) {
            return null;
        }
        return getSupportFragmentManager().findFragmentByTag(activeFragmentName);
    }

    @Override
    public void onTpConfigurationDetailsClicked(int position) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The slide animations are mirrored for right-to-left layouts so screens move with the
        // reading direction; the last two arguments are the animations used when popping.
        if (LocaleHelper.isLTR(getApplicationContext())) {
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        // The details screen gets the position together with that entry's parameters and LNB
        // configuration, and it reports the edited values back through onEditingFinished with the
        // same position.
        fragmentTransaction.replace(
                R.id.content_layout,
                ProgrammerTpDetailsFragment.newInstance(position,
                        mProgrammerTpConfigFragment.getTpConfigData()[position].getParams(),
                        mProgrammerTpConfigFragment.getTpConfigData()[position].getSettings().getLnbConfig()),
                "ProgrammerTpDetails")
                .addToBackStack("ProgrammerTpDetails")
                .commit();
    }

    @Override
    public void onSendToProgrammerClicked(ProgrammerTpConfigurationData[] programmerTpConfigurationData) {
        // Adjusts entries in place on the array the list fragment holds before upload: a dynamic
        // DCSS entry whose UB index is -1 is sent with index 0, while entries of other LNB types
        // keep their value unchanged.
        for (ProgrammerTpConfigurationData prpTpData : programmerTpConfigurationData) {
            if (prpTpData.getSettings().getLnbType() == LnbSettings.LnbType.LNB_TYPE_DCSS_DYNAMIC) {
                if (prpTpData.getSettings().getUbIndex() == -1) {
                    prpTpData.getSettings().setUbIndex(0);
                }
            }
        }
        DeviceCommunicationManager.getInstance().progSetTpConfiguration(programmerTpConfigurationData);
    }

    @Override
    public void onDiscardChanges(boolean stay) {
        // With stay true, the top back-stack entry is popped; otherwise the activity navigates up
        // and leaves the screen.
        if (stay) {
            getSupportFragmentManager().popBackStack();
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    public void onEditingFinished(int position, TpParameters newParameters, BaseLnbSettings lnbSettings) {
        // A null argument leaves that part of the entry unchanged; LNB settings are stored as a
        // new LnbSettings built from the edited configuration.
        if (newParameters != null) {
            mProgrammerTpConfigFragment.getTpConfigData()[position].setParams(newParameters);
        }
        if (lnbSettings != null) {
            mProgrammerTpConfigFragment.getTpConfigData()[position].setLnbSettings(new LnbSettings(lnbSettings.getLnbConfig()));
        }
        // The list is refreshed before popping, so the root screen shows the new values as soon as
        // it is back on top.
        mProgrammerTpConfigFragment.notifyDataChanged();
        getSupportFragmentManager().popBackStack();
        setTitle(getString(R.string.programmer_tp_config));
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also sets the support action bar's title so the toolbar shows the same text as the
        // window title.
        super.setTitle(title);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onLnbSettingsClicked(int tpPosition, BaseLnbSettings lnbSettings) {
        SignalSettingsFragment fragment = SignalSettingsFragment.newInstance(lnbSettings.getLnbConfig(), true, false);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (LocaleHelper.isLTR(getApplicationContext())) {
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        fragmentTransaction.replace(R.id.content_layout, fragment, "SignalSettingsFragment")
                .addToBackStack("SignalSettingsFragment")
                .commit();
        setTitle(getString(R.string.installation_signal_lnb_config));
    }

    @Override
    public boolean hasTpDetailsChanged(TpParameters newParameters, LnbSettings lnbSettings, int tpPosition) {
        // An out-of-range position gives no source entry, so the result is false. Parameters are
        // compared only when newParameters is given, and the LNB configuration only when they
        // matched; for example, equal parameters with a different LNB configuration give true.
        ProgrammerTpConfigurationData sourceData = tpPosition < mProgrammerTpConfigFragment.getTpConfigData().length ? mProgrammerTpConfigFragment.getTpConfigData()[tpPosition] : null;
        boolean isDirty = false;

        if (sourceData != null) {
            if (newParameters != null) {
                isDirty = !sourceData.getParams().equals(newParameters);
            }
            if (!isDirty) {
                isDirty = !sourceData.getSettings().getLnbConfig().equals(lnbSettings.getLnbConfig());
            }
        }
        return isDirty;
    }

    @Override
    public void onSignalSettingsChanged(BaseLnbSettings lnbSettings) {
        // The new LNB configuration goes to the details fragment still on the back stack, not into
        // the shared array; it reaches the array only if that details screen later finishes
        // through onEditingFinished.
        ProgrammerTpDetailsFragment detailsFragment = (ProgrammerTpDetailsFragment) getSupportFragmentManager().findFragmentByTag("ProgrammerTpDetails");
        if (detailsFragment != null) {
            detailsFragment.setLnbSettings(new LnbSettings(lnbSettings.getLnbConfig()));
        }
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onClearMeasurementsClicked() {

    }

    /**
     * Handles device notifications for the list load, the upload result and the Bluetooth GATT
     * disconnect.
     */
    private BroadcastReceiver mTpConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("tv.lanvalix.unicableclient.device.PROG_TP_CONFIG_LOADED_NOTIF".equals(action)) {
                // A missing extra defaults to -1, so it is treated as a failure and the list is
                // left as it is.
                int error = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                if (error == 0) {
                    // Replacing the data also resets the list fragment's saved copy, so the
                    // freshly loaded list counts as unmodified.
                    mProgrammerTpConfigFragment.setTpConfigData(DeviceCommunicationManager.getInstance().getOduInfo().getProgTpConfig());
                }
            } else if("tv.lanvalix.unicableclient.device.PROG_TP_CONFIG_UPLOADED_NOTIF".equals(action)) {
                int error = intent.getIntExtra("tv.lanvalix.unicableclient.device.EXTRA_DATA", -1);
                // Each known code shows its own message and any other code is only logged; in
                // every case the activity finishes after an upload result.
                switch (error) {
                    case 0:
                        Toast.makeText(getApplicationContext(), getString(R.string.config_uploaded), Toast.LENGTH_SHORT).show();
                        break;
                    case -95:
                        Toast.makeText(getApplicationContext(), getString(R.string.device_not_supported), Toast.LENGTH_SHORT).show();
                        break;
                    case -97:
                        Toast.makeText(getApplicationContext(), getString(R.string.device_configuration_write_failed), Toast.LENGTH_SHORT).show();
                        break;
                    case -98:
                        Toast.makeText(getApplicationContext(), getString(R.string.read_failed), Toast.LENGTH_SHORT).show();
                        break;
                    case -99:
                        Toast.makeText(getApplicationContext(), getString(R.string.operation_not_supported), Toast.LENGTH_SHORT).show();
                        break;
                    case -96:
                        Toast.makeText(getApplicationContext(), getString(R.string.invalid_configuration), Toast.LENGTH_SHORT).show();
                        break;
                    case -100:
                        Toast.makeText(getApplicationContext(), getString(R.string.internal_error), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Log.d(TAG, "Unknown error");
                }
                finish();
            } else if ("tv.lanvalix.unicableclient.bluetooth.service.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Losing the device connection closes the screen, because later loads and uploads
                // could not reach the device.
                finish();
            }
        }
    };
}
