/*
 * Each test starts MainActivity, whose background threads check a local SatDbServer for a newer
 * satellite database, and Waits.until polls for the result while running the main looper. The
 * server serves SAT_DB as version 99.1 from a temporary file and is stopped in a finally block, so
 * a failed wait does not leave it running. Process-wide state carries between tests:
 * SatelliteTransponderConfig's current database, which the first test switches back to the
 * embedded one, and the service's last seen version, which the teardown resets.
 */
package tv.lanvalix.unicableclient.db.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tv.lanvalix.unicableclient.Waits;
import tv.lanvalix.unicableclient.installation.SatParameters;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.settings.SettingsActivity;

/**
 * The app finds a new satellite DB on the (stand-in) server, offers it, downloads it into
 * Download/<version>/, and Settings selects it; without the server the embedded DB stays.
 */
@RunWith(RobolectricTestRunner.class)
public class SatelliteDbDownloadServiceTest {
    private static final String SAT_DB = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SATELLITES>\n"
            + "    <CHANNEL-SET name=\"Stand-in Sat\" position=\"9.0°E\">\n        <DVB-S2 />\n"
            + "        <SAT polarization=\"VERTICAL\" />\n        <SYMBOLRATE value=\"27500\" />\n"
            + "        <CHANNEL downlink=\"11900\" name=\"TP 11900 V\" />\n    </CHANNEL-SET>\n</SATELLITES>\n";
    /**
     * Holds only the served copy; downloads go to the app's external files directory, not here.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void forgetLatestVersion() {
        // The reset runs through the service's own queue and job id, so the next test starts with
        // no version seen yet and the offer can appear again.
        JobIntentService.enqueueWork(mApp, SatelliteDbDownloadService.class, SatelliteDbDownloadService.JOB_ID,
                new Intent("tv.lanvalix.unicableclient.db.service.action.LAST_SEEN_VERSION_RESET"));
    }

    @Test
    public void newVersionIsOfferedDownloadedAndSelected() throws Exception {
        File satDb = mFolder.newFile("satdb.xml");
        Files.write(satDb.toPath(), SAT_DB.getBytes(StandardCharsets.UTF_8));
        // Serves satDb as version 99.1.
        SatDbServer server = new SatDbServer(satDb.toPath(), "99.1");
        // Expected target of the download: Download directory, then the version, then satdb.xml.
        File downloaded = new File(mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "99.1/satdb.xml");
        ActivityController<MainActivity> main;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            // Waits for both the file and the dialog, since they are finished by different
            // threads; the wait allows at most 1000 rounds of 10 ms.
            Waits.until(() -> downloaded.exists() && ShadowDialog.getLatestDialog() != null);
        } finally {
            server.stop();
        }
        // Byte equality shows the download stored the served file unchanged.
        assertArrayEquals(Files.readAllBytes(satDb.toPath()), Files.readAllBytes(downloaded.toPath()));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's click start the Settings activity, which is then read back as
        // the next started intent.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListPreference version = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
                .findPreference("sat_db_version");
        // A non-negative index means the downloaded version is listed as a choice.
        assertTrue(version.findIndexOfValue("99.1") >= 0);
        // Runs the change listener the way a user's pick would; setValue alone would store the
        // value without running the app's switch to the new database.
        if (version.callChangeListener("99.1")) {
            version.setValue("99.1");
        }
        assertEquals("99.1", SatelliteTransponderConfig.getInstance().getCurrentDbVersion());
        SatParameters sat = SatelliteTransponderConfig.getInstance().getSatForName("9.0°E Stand-in Sat");
        assertEquals(11900, sat.getTpList().get(0).getFreq());
        // A satellite from the embedded database is missing while 99.1 is selected, so the new
        // file replaced the database rather than adding to it.
        assertNull(SatelliteTransponderConfig.getInstance().getSatForName("19.2°E Astra 1KR/1L/1M/1N"));

        // Back to the embedded DB (the app's satellite singletons live on into the next tests).
        String embedded = SatelliteTransponderConfig.getInstance().getEmbeddedSatVersion();
        // Same listener route back to the embedded version, which the following tests rely on.
        if (version.callChangeListener(embedded)) {
            version.setValue(embedded);
        }
        assertNotNull(SatelliteTransponderConfig.getInstance().getSatForName("19.2°E Astra 1KR/1L/1M/1N"));
    }

    @Test
    public void versionAlreadyDownloadedIsOfferedWithoutFetchingItAgain() throws Exception {
        File satDb = mFolder.newFile("satdb.xml");
        Files.write(satDb.toPath(), SAT_DB.getBytes(StandardCharsets.UTF_8));
        // A one-byte file already sits at the version's path; fetching again would overwrite it
        // with SAT_DB, so the byte check below proves it was not fetched.
        File kept = new File(mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "99.1/satdb.xml");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), new byte[]{1});
        SatDbServer server = new SatDbServer(satDb.toPath(), "99.1");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            Waits.until(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            server.stop();
        }
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(kept.toPath()));
        // The version is still learned from the server even though nothing is downloaded.
        assertEquals("99.1", SatelliteDbDownloadService.getLatestDatabaseVersion());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutServerTheEmbeddedDbStays() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no server the check fails, so afterwards no version is known and no dialog is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SatelliteTransponderConfig.getInstance().getEmbeddedSatVersion(),
                SatelliteTransponderConfig.getInstance().getCurrentDbVersion());
        assertNull(SatelliteDbDownloadService.getLatestDatabaseVersion());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
