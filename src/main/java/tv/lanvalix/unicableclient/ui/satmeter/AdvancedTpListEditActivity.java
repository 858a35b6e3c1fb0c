/*
 * Hosts the transponder-list editor fragment and routes its sub-screens. The LNB signal settings
 * and single-transponder edit screens are pushed onto the back stack over the editor, and their
 * callbacks hand results back to the editor before popping. Back, up and cancel first ask the
 * editor whether unsaved changes need confirming; the discard dialog, the add-all warning and the
 * save callback then decide whether to pop, continue or finish. Saving persists the shared
 * TpListsConfig singleton and returns the caller's result code, and a language change made
 * elsewhere is picked up on resume by recreating the activity.
 */
package tv.lanvalix.unicableclient.ui.satmeter;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.installation.settings.BaseLnbSettings;
import tv.lanvalix.unicableclient.installation.settings.LnbSettings;
import tv.lanvalix.unicableclient.tp.TpListsConfig;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.dialogs.DiscardChangesDialogFragment;
import tv.lanvalix.unicableclient.ui.installation.SignalSettingsFragment;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderEditDetails;
import tv.lanvalix.unicableclient.ui.installation.transponder.TransponderItem;

public class AdvancedTpListEditActivity extends BTActivity
        implements SignalSettingsFragment.OnFragmentInteractionListener,
        AdvancedTpListEditorFragment.OnFragmentInteractionListener,
        AdvancedTpListEditorFragment.AddAllWarningDialogFragment.OnFragmentInteractionListener,
        TransponderEditDetails.OnFragmentInteractionListener,
        DiscardChangesDialogFragment.OnFragmentInteractionListener
{
    private static final int TRANSPONDER_LIST_EDIT = 1;
   /*
    *   Public
    */
    public static final String TP_LIST_POSITION = "tv.lanvalix.unicableclient.ui.installation.equipment.TP_LIST_POSITION";

    private AdvancedTpListEditorFragment mEditorFragment;
    private String mLocaleStr;
    private static final String TAG = "AdvancedTpListEditActivity";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);
        setContentView(R.layout.activity_advanced_tp_list_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the tagged editor, so it is looked up
        // first; adding one unconditionally would stack a second editor over the restored one.
        mEditorFragment = (AdvancedTpListEditorFragment) getSupportFragmentManager().findFragmentByTag("EditorFragment");
        if(mEditorFragment == null) {
            mEditorFragment = AdvancedTpListEditorFragment.newInstance();
            getSupportFragmentManager().beginTransaction().
                    add(R.id.content_layout, mEditorFragment, "EditorFragment").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mLocaleStr holds the language applied in onCreate; if the stored language now differs,
        // the locale is reapplied and the activity rebuilt.
        if(mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))){
            LocaleHelper.setLocale(AdvancedTpListEditActivity.this, LocaleHelper.getLanguage(AdvancedTpListEditActivity.this));
            // recreate is posted rather than called directly, so it runs after onResume has
            // returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    AdvancedTpListEditActivity.this.recreate();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId() ) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onBackPressed() {
        // The editor is consulted only while it is the visible screen, with an empty back stack; a
        // true result means it has taken over the exit, so the back press is swallowed. With a
        // sub-screen open, back simply pops it.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0 && mEditorFragment != null)
        {
            if(mEditorFragment.validateModificationOnExit())
                return;
        }
        super.onBackPressed();
    }

    @Override
    public void onSignalSettingsChanged(BaseLnbSettings settings) {
        // A new LnbSettings built from the returned config goes to the editor, then the settings
        // screen is popped so the editor shows again.
        mEditorFragment.setLnbSettings(new LnbSettings(settings.getLnbConfig()));
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onLnbSettingsClicked()
    {
        SignalSettingsFragment sigFragment = SignalSettingsFragment.newInstance(false,  false );
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Slide directions are mirrored for right-to-left layouts, so the new screen always enters
        // from the end of the reading direction.
        if(LocaleHelper.isLTR(getApplicationContext())) {
            trans.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }
        else {
            trans.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
        }
        trans.replace( R.id.content_layout, sigFragment,
                "" ).addToBackStack(null).commit();
    }

    @Override
    public void onClearMeasurementsClicked() {

    }

    @Override
    public void onCancelClicked() {
        // Finishes directly when there is no editor or it reports nothing to confirm; otherwise
        // the editor's own confirmation flow decides.
        if(mEditorFragment == null || !mEditorFragment.validateModificationOnExit())
            finish();
    }

    @Override
    public void onSaveClicked(int result) {
        // Writes the whole shared list configuration before the result code is handed back to the
        // caller.
        TpListsConfig.getInstance().save(this,false);
        setResult(result);
        finish();
    }

    @Override
    public void onTransponderSelected(int position, TransponderItem item) {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                R.anim.exit_to_right).replace( R.id.content_layout, TransponderEditDetails.newInstance( position, item,true)
                ).addToBackStack(null).commit();
    }

    @Override
    public void onDone(int position, TransponderItem item) {
        // Stores the edited transponder at its list position in the editor, then pops the detail
        // screen.
        mEditorFragment.updateTpItem(position,item);
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDiscardChanges(boolean discard) {
        // A true flag pops the back stack; false finishes the activity.
        if(discard)
        {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onAddAllConfirmed() {
        // Continues the editor's add-all operation once the user accepts the warning; nothing
        // happens without an editor.
        if(mEditorFragment != null)
            mEditorFragment.continueAddAll();
    }
}
