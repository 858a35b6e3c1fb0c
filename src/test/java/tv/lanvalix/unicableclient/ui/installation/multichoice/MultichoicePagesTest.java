/*
 * Shows the MultiChoice installation pages as fragments inside the wizard's activity and checks
 * their required-field markers, what they write into the shared report, and the recall and clear
 * actions. The first test fills the location page and checks that the asterisk leaves the title
 * and the data reaches the report. It then opens the MUD/SUD details page, recalls a report
 * written beforehand to Reports/Sent, and finally clears the installation. The second test puts a
 * MultichoiceReport into the InstallationReport singleton and checks that a report set from the
 * history keeps its subscriber on the details page. Both tests share that singleton, so the second
 * one resets it when it ends.
 */
package tv.lanvalix.unicableclient.ui.installation.multichoice;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.Waits;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.MultichoiceReport;
import tv.lanvalix.unicableclient.installation.report.multichoice.McInstallerData;
import tv.lanvalix.unicableclient.installation.report.multichoice.McSubscriberDetails;
import tv.lanvalix.unicableclient.installation.signal.SignalConfiguration;
import tv.lanvalix.unicableclient.ui.installation.InstallationActivity;
import tv.lanvalix.unicableclient.ui.installation.InstallationWizardTest;
import tv.lanvalix.unicableclient.ui.installation.location.Installation_page_mc_location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The build is OEM_DEFAULT, so the MultiChoice pages are started directly in the wizard's activity. */
@RunWith(RobolectricTestRunner.class)
public class MultichoicePagesTest {

    /**
     * commitNow swaps the page in synchronously, and idling the main looper then runs whatever the
     * page posted while it started, so its views are ready to read.
     */
    private static void show(InstallationActivity activity, Fragment page) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(InstallationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Generates and stores a MUD report of subscriber "Ann" the way the summary does, into Reports/Sent. */
    private static void saveMudReport() throws Exception {
        // The XML is produced by generate at the path ending ".xml", and the JSON copy of the same
        // report is written next to it under the same base name.
        Application app = RuntimeEnvironment.getApplication();
        MultichoiceReport report = new MultichoiceReport();
        report.setReportType(MultichoiceReport.ReportType.MUD);
        report.setJobType(MultichoiceReport.JobType.TECHNICAL_QA);
        report.setInstallerData(new McInstallerData("Ann Lee", "555", "ann@example.com"));
        report.setSubscriberDetails(new McSubscriberDetails("Ann", "Main St 1", "PO 7", "4711", "555", "ann@example.com", "Premium"));
        // getExternalFilesDir gives the app's Reports/Sent/REPORT_MC folder, and the file base
        // inside it is also named REPORT_MC.
        String base = app.getExternalFilesDir("Reports/Sent/REPORT_MC") + File.separator + "REPORT_MC";
        PrefsManager prefs = new PrefsManager(app);
        // The report and signal settings are read from the same preferences the app uses, and the
        // language map is built for English.
        report.generate("", "", base + ".xml", "", "", "", "", InstallationReport.MeasureType.MEASURE_TYPE_NONE,
                InstallationReport.getInstance().createLangMap(app, "en"), prefs.getReportSettings(), SignalConfiguration.fromPref(prefs));
        FileUtils.writeStringToFile(new File(base + ".json"), report.getReportJson(), "UTF-8");
    }

    @Test
    @Config(qualifiers = "land")
    public void multichoicePagesShowValidateAndRecallTheLastReport() throws Exception {
        InstallationActivity activity = InstallationWizardTest.start();
        Installation_page_mc_location location = Installation_page_mc_location.newInstance();
        show(activity, location);
        // While the street field is empty its title carries an asterisk, and after the text is
        // entered it loses the asterisk.
        assertEquals("Street address*", text(activity, R.id.location_street_title));
        ((EditText) activity.findViewById(R.id.location_street_address)).setText("Dock 2");
        ((EditText) activity.findViewById(R.id.location_building_name)).setText("Tower A");
        assertEquals("Street address", text(activity, R.id.location_street_title));
        // Leaving the page writes its fields into the shared report. The building name then shows
        // up as its own one-key object in the location JSON array.
        location.validatePageUnselected(true);
        assertTrue(InstallationReport.getInstance().getReport().getLocationData().toJsonArray().toString().contains("{\"Building Name\":\"Tower A\"}"));

        show(activity, Installation_page_mc_mud_sud_details.newInstance());
        assertEquals("Name*", text(activity, R.id.inst_sub_name_title));
        assertEquals("Job type*", text(activity, R.id.inst_job_type_title));
        // The report is written before the recall is clicked so that the recall has a saved report
        // to find.
        saveMudReport();
        activity.findViewById(R.id.inst_mud_recall).performClick();
        // The recall fills the fields asynchronously, so the test polls until the subscriber name
        // is no longer empty.
        Waits.until(() -> !text(activity, R.id.inst_subscriber_name).isEmpty());
        assertEquals("Ann", text(activity, R.id.inst_subscriber_name));
        // Once recalled values fill the required fields, their titles drop the asterisk.
        assertEquals("Name", text(activity, R.id.inst_sub_name_title));
        assertEquals("Job type", text(activity, R.id.inst_job_type_title));

        // An empty equipment list file and one equipment item are seeded so that the clear can be
        // shown to delete the file and empty the report's list.
        File equipment = new File(activity.getFilesDir(), "equipment_list");
        FileUtils.writeStringToFile(equipment, "[]", "UTF-8");
        InstallationReport.getInstance().getReport().addEquipmentItem("DCSS-1", "SN-1", "dCSS LNB");
        activity.findViewById(R.id.inst_mud_clear).performClick();
        // Idling lets the confirmation dialog show before getLatestDialog fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the clear finishes the wizard activity.
        assertTrue(activity.isFinishing());
        assertFalse(equipment.exists());
        assertTrue(InstallationReport.getInstance().getReport().getEquipList().isEmpty());
    }

    /** In the MultiChoice build the shared report is a MultichoiceReport, and one opened from the history is copied into it. */
    @Test
    public void aReportOpenedFromTheHistoryKeepsItsSubscriber() {
        InstallationActivity activity = InstallationWizardTest.start();
        // The private report field is replaced by reflection with a fresh MultichoiceReport, so
        // setReport below copies into a MultiChoice report.
        ReflectionHelpers.setField(InstallationReport.getInstance(), "report", new MultichoiceReport());
        MultichoiceReport sent = new MultichoiceReport();
        sent.setSubscriberDetails(new McSubscriberDetails("Ann", "Main St 1", "PO 7", "4711", "555", "ann@example.com", "Premium"));
        // The report from the history is not installed as is; its subscriber details are copied
        // into the shared MultichoiceReport, which the page then shows.
        InstallationReport.getInstance().setReport(sent);
        show(activity, Installation_page_mc_mud_sud_details.newInstance());
        assertEquals("Ann", text(activity, R.id.inst_subscriber_name));
        InstallationWizardTest.resetReport();
    }
}
