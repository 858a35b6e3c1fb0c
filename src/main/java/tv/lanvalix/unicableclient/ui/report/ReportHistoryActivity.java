/*
 * Hosts the detail view of one sent report. It shows InstallationPageSummary in content_layout,
 * sets the title and wires up the shared InstallationReport instance. Callbacks on that instance
 * are registered on every creation and unregistered in onDestroy, while init runs only on a fresh
 * start and not on recreation from saved state. replaceFragment lets hosted pages swap the content
 * with direction-aware animations and optional back-stack entries.
 */
package tv.lanvalix.unicableclient.ui.report;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.installation.InstallationPageSummary;

public class ReportHistoryActivity extends BTActivity {
    public static final int FRAGMENT_ID = 7;

    private static final String TAG = "ReportHistoryActivity";
    private Toolbar mToolbar;
    private Fragment mFragment;
    private String mLocaleStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is applied before setContentView so the layout and strings below resolve in
        // the chosen language.
        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);

        // Lifts the thread policy checks, so disk or network work on the main thread is not
        // flagged for this screen.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        setContentView(R.layout.activity_report_history);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            mFragment = InstallationPageSummary.newInstance(0, false);
            getSupportFragmentManager().beginTransaction().add(R.id.content_layout, mFragment, "InstallationPageSummary").commit();
        } else {
            mFragment = getSupportFragmentManager().findFragmentByTag("InstallationPageSummary");
        }
        setTitle(getString(R.string.report_history));

        if (savedInstanceState == null) {
            InstallationReport.getInstance().init(this);
        }
        // Runs for every instance, matching the unregisterCallbacks call in onDestroy.
        InstallationReport.getInstance().registerCallbacks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These three calls undo this screen's use of the shared instance; unregisterCallbacks
        // pairs with registerCallbacks in onCreate.
        InstallationReport.getInstance().selectWiFiNetwork("", -100);
        InstallationReport.getInstance().clearMeasurements();
        InstallationReport.getInstance().unregisterCallbacks();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Also pushes the title to the support action bar so the toolbar shows it, not only the
        // window title.
        super.setTitle(title);
        ActionBar toolBar = getSupportActionBar();
        toolBar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like Back, popping a replaced page if one is on the back stack, and then
                // sets the title back to report_history.
                super.onBackPressed();
                setTitle(getString(R.string.report_history));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void replaceFragment(Fragment newFragment, String tag, boolean addToBackStack) {
        // The four animations are enter, exit, pop-enter and pop-exit; right-to-left layouts get
        // the mirrored set so pages still slide in from the reading side.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Set animations according to language
        if (LocaleHelper.isLTR(getApplicationContext()))
            transaction.setCustomAnimations(  R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right
            );
        else
            transaction.setCustomAnimations(  R.anim.enter_from_left,
                    R.anim.exit_to_right,
                    R.anim.enter_from_right,
                    R.anim.exit_to_left
            );
        transaction.replace(R.id.content_layout, newFragment, tag);

        // Add this transaction to the back stack
        if (addToBackStack) {
            // The tag doubles as the back-stack name; without this, Up or Back would leave the
            // activity instead of returning to the previous page.
            transaction.addToBackStack(tag);
        }
        transaction.commit();
    }
}
