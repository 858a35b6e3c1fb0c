/*
 * Hosts transponder editing: a list fragment is shown first, and a details fragment is pushed over
 * it for the chosen transponder. Details report back through onDone, which writes the edited item
 * into the list in place. The list reports completion or deletion, and the activity finishes with
 * a matching result code. Once a clear-measurements click has been seen, either ending becomes an
 * edited result carrying the TRANSPONDER_LIST_CLEAR extra. The chosen language is applied on
 * creation, and the activity recreates itself if the language has changed by a later resume.
 */
package tv.lanvalix.unicableclient.ui.installation.transponder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.ui.BTActivity;

public class TransponderEditActivity extends BTActivity implements TransponderEditList.OnFragmentInteractionListener,
        TransponderEditDetails.OnFragmentInteractionListener {
    private static final String TAG = "TransponderEditActivity";
    public static final String SATELLITE_ID = "tv.lanvalix.unicableclient.ui.installation.transponder.SATELLITE_ID";
    public static final String MEASURES_LOCK = "tv.lanvalix.unicableclient.ui.installation.transponder.MEASURES_LOCK";
    public static final String TRANSPONDER_LIST_CLEAR = "tv.lanvalix.unicableclient.ui.installation.transponder.TRANSPONDER_LIST_CLEAR";

    /**
     * Result codes set on finish; a finish after a clear-measurements click always uses the edited
     * code.
     */
    public static final int TRANSPONDER_LIST_EDITED = 1;
    public static final int TRANSPONDER_LIST_DELETED = 2;

    private TransponderEditList mTransponderEditFragment;
    private Toolbar mToolbar;
    private String mLocaleStr;

    /**
     * Set by onClearMeasurementsClicked and never reset here, so it holds for the rest of the
     * activity's life.
     */
    private boolean mClearMeasuresNtfy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply the preferred language
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));

        // Remembered so onResume can detect a language change made while this activity was not in
        // front.
        mLocaleStr = LocaleHelper.getLanguage(this);

        setContentView(R.layout.activity_transponder_edit);

        // action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.tp_edit_title));

        // After recreation the fragment manager restores the list fragment under this tag, so a
        // new one is added only on a first start.
        mTransponderEditFragment = (TransponderEditList) getSupportFragmentManager().findFragmentByTag("TransponderEdit");

        if (mTransponderEditFragment == null) {
            mTransponderEditFragment = TransponderEditList.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, mTransponderEditFragment,
                    "TransponderEdit").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recreate is posted rather than called directly so it runs after onResume has returned.
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only while the list is showing is the list fragment asked; a true result keeps the
        // activity open. With details on the back stack, Back pops them instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (mTransponderEditFragment != null && mTransponderEditFragment.validateModificationOnExit()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onTransponderSelected(int position, TransponderItem tp) {
        // The back stack entry lets Back or popBackStack return to the list; the four animations
        // cover entering, leaving and their reverse on pop.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left,
                        R.anim.exit_to_right)
                .replace(R.id.content_layout, TransponderEditDetails.newInstance(position, tp, false))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onEditionFinished() {
        if (mClearMeasuresNtfy) {
            finishWithClearingMeasures();
            return;
        }

        setResult(TRANSPONDER_LIST_EDITED);
        finish();
    }

    @Override
    public void onDeleted() {
        if (mClearMeasuresNtfy) {
            finishWithClearingMeasures();
            return;
        }

        setResult(TRANSPONDER_LIST_DELETED);
        finish();
    }

    @Override
    public void onClearMeasurementsClicked() {
        mClearMeasuresNtfy = true;
    }

    @Override
    public void onDone(int position, TransponderItem tp) {
        // The existing Long id at that position is kept and only the item is swapped, so the row's
        // stable id does not change.
        Pair<Long, TransponderItem> editPair = new Pair<>(mTransponderEditFragment.getAdapterList().get(position).first,
                tp);
        mTransponderEditFragment.getAdapterList().set(position, editPair);
        mTransponderEditFragment.notifyDataChanged();

        // Returns to the list fragment once the edit is stored.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Uses the edited code even when reached from onDeleted.
     */
    private void finishWithClearingMeasures() {
        setResult(TRANSPONDER_LIST_EDITED, new Intent().putExtra(TRANSPONDER_LIST_CLEAR, true));
        finish();
    }
}
