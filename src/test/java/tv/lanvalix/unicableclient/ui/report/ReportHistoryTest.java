/*
 * Writes two installation reports to app storage and then works the report history screen on them.
 * saveReport fills the InstallationReport singleton, generates XML and PDF, writes the JSON
 * history into Reports/Sent/<name>, and then starts a new report so the next one begins empty. The
 * test writes the first report under a locale with a decimal comma and then restores the default.
 * It then opens drawer 8, checks the list and opens one report's summary. It resends that report,
 * deletes one, purges the rest and checks that the folder is left empty. Each change reloads the
 * list asynchronously, so waitForReports polls until the count matches.
 */
package tv.lanvalix.unicableclient.ui.report;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.Waits;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.InstallerData;
import tv.lanvalix.unicableclient.installation.report.LocationData;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.ui.installation.location.Installation_page_location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportHistoryTest {

    /** Generates and stores a report the way the wizard's summary does, into Reports/Sent/<name>. */
    private static void saveReport(String name, LocationData location) {
        // getExternalFilesDir also creates the per-report folder the three files are written into.
        Application app = RuntimeEnvironment.getApplication();
        InstallationReport installation = InstallationReport.getInstance();
        installation.createNewReport();
        // The installer data, location and one equipment item are the fields the history screen
        // reads back below.
        installation.getReport().setInstallerData(new InstallerData("Ann", "Lee", "555", "ann@example.com"));
        installation.getReport().setLocation(location);
        installation.getReport().addEquipmentItem("DCSS-1", "SN-" + name, "dCSS LNB");
        String base = app.getExternalFilesDir("Reports/Sent/" + name) + File.separator + name;
        PrefsManager prefs = new PrefsManager(app);
        installation.updateData(app);
        // The empty strings leave the other optional outputs of generate unset.
        installation.getReport().generate("", "", base + ".xml", base + ".pdf", "", "", "", installation.getMeasureType(),
                installation.createLangMap(app, "en"), prefs.getReportSettings(), SignalConfiguration.fromPref(prefs));
        installation.writeJsonHistory(base + ".json");
        // Resets the singleton so the next saved report does not inherit this one's data.
        installation.createNewReport();
    }

    private static ListView waitForReports(MainActivity main, int count) throws InterruptedException {
        // Runs the queued UI work first; the adapter itself fills in on its own, so the count is
        // polled.
        shadowOf(Looper.getMainLooper()).idle();
        ListView reports = main.findViewById(R.id.reports_history_list);
        Waits.until(() -> reports.getAdapter().getCount() == count);
        // Repeated after the wait so a timeout fails with the actual count.
        assertEquals(count, reports.getAdapter().getCount());
        return reports;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void historyListsOpensResendsDeletesAndPurgesReports() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A target address is stored so the send action can build its mail.
        app.getSharedPreferences("ReportSettings", Context.MODE_PRIVATE).edit().putString("TargetEmail", "office@example.com").commit();
        // The first report is written by a device whose language uses a decimal comma.
        Locale locale = Locale.getDefault();
        // Under the German locale the report writes 48.1 as 48,1, and reading it back must still
        // give the coordinates.
        Locale.setDefault(Locale.GERMANY);
        saveReport("REPORT_1", new LocationData("Home", "Main St 1", "Munich", 48.1, 11.5));
        // The default is restored before the second report and before any checks.
        Locale.setDefault(locale);
        saveReport("REPORT_2", new LocationData("Office", "Dock 2", "Hamburg", 53.5, 10.0));
        MainActivity main = MainScreen.open(8);
        ListView reports = waitForReports(main, 2);
        // The second report is listed first, so position 1 below is the first report.
        assertEquals("Office", ((TextView) reports.getAdapter().getView(0, null, reports).findViewById(R.id.location)).getText().toString());

        reports.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!ReportHistoryActivity.class.getName().equals(open.getComponent().getClassName())) open = shadowOf(main).getNextStartedActivity();
        ReportHistoryActivity history = Robolectric.buildActivity(ReportHistoryActivity.class, open).setup().get();
        assertEquals("Main St 1", ((TextView) history.findViewById(R.id.summary_street)).getText().toString());
        assertEquals("Munich", ((TextView) history.findViewById(R.id.summary_city)).getText().toString());
        // The expected text is formatted the same way under the restored locale, so the
        // comma-written values must parse back to 48.1 and 11.5.
        assertEquals(Installation_page_location.getLocationString(48.1, 11.5), ((TextView) history.findViewById(R.id.summary_gps)).getText().toString());
        assertEquals(1, ((ListView) history.findViewById(R.id.summary_equip_list)).getAdapter().getCount());
        history.findViewById(R.id.summary_send_btn).performClick();
        // Sending wraps the mail in a chooser, and the mail itself is the wrapped intent.
        Intent mail = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The resent mail has two attachments.
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A long press on position 0 offers to delete that report, and confirm accepts it.
        reports.getOnItemLongClickListener().onItemLongClick(reports, null, 0, 0);
        confirm();
        waitForReports(main, 1);
        // The purge button removes the remaining report after confirmation.
        main.findViewById(R.id.purge_button).performClick();
        confirm();
        waitForReports(main, 0);
        // Purging also removes the report's files, so the folder is left empty.
        assertEquals(0, app.getExternalFilesDir("Reports/Sent").list().length);
    }
}
