/*
 * Runs the app's Dropbox features under Robolectric against a DropboxServer that serves a
 * temporary folder as the account's files. Each test links through the Settings screen opened on
 * the DropboxSetup fragment, then works on the configuration-file screen, whose local and Dropbox
 * lists are compared with the files on disk. The shared helper link walks the SDK's sign-in round
 * trip. waitUntil polls while draining the main looper, because the transfers and list refreshes
 * finish asynchronously. Teardown stops the server and unlinks the app.
 */
package tv.lanvalix.unicableclient.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.PrefsManager;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.odu.ConfigurationEditActivity;
import tv.lanvalix.unicableclient.ui.settings.DropboxSetup;
import tv.lanvalix.unicableclient.ui.settings.SettingsActivity;
import tv.lanvalix.unicableclient.ui.userbands.UserBandConfigActivityTest;

/**
 * Dropbox link from Settings, file copies from the configuration-file screen, unlink; against
 * the local Dropbox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Each test gets a new folder, which JUnit deletes afterwards, so remote files never carry
     * over from one test to the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private DropboxServer mServer;
    /**
     * The directory the server exposes as the account's files. Tests read it to check uploads, and
     * they write or delete files in it to change the remote side behind the app's back.
     */
    private File mDropbox;

    @Before
    public void startServer() throws Exception {
        mDropbox = mFolder.newFolder();
        mServer = new DropboxServer(mDropbox);
    }

    @After
    public void stopServer() {
        // Stops this test's server and unlinks, so the next test does not start with stored
        // credentials.
        mServer.stop();
        DropboxClientFactory.unlink(mContext);
    }

    @Test
    public void linkCopyDeleteUnlink() throws Exception {
        // EXTRA_SHOW_FRAGMENT opens Settings straight on the DropboxSetup page, so its email text
        // and login and unlink buttons can be found on the activity.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(mContext, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, DropboxSetup.class.getName()))
                .setup();
        TextView email = settings.get().findViewById(R.id.email_text);
        link(settings);
        // The account email only shows once linking has finished, so the test polls for it instead
        // of checking once.
        waitUntil(() -> "installer@stand-in.example".contentEquals(email.getText()));

        // A fixed seed of 7 makes the same 448 bytes on every run, so a byte-for-byte comparison
        // catches any change in either direction of the copy.
        byte[] config = new byte[448];
        new Random(7).nextBytes(config);
        // The file is written before the screen opens, so it is the local list's row 0.
        File local = new File(mContext.getExternalFilesDir("/Configurations"), "odu.bin");
        Files.write(local.toPath(), config);
        ConfigurationEditActivity files = openConfigurationFiles();
        ListView localList = files.findViewById(R.id.conf_edit_list_local);
        ListView dropboxList = files.findViewById(R.id.conf_edit_list_dropbox);

        // On a local row the copy button uploads. The same button id on a Dropbox row downloads,
        // as the next block shows.
        row(localList, 0).findViewById(R.id.cfg_edit_cp_drop).performClick();
        // The Dropbox list refreshes asynchronously, so the test waits for its single entry before
        // it reads the uploaded bytes.
        waitUntil(() -> dropboxList.getAdapter().getCount() == 1);
        assertArrayEquals(config, Files.readAllBytes(new File(mDropbox, "odu.bin").toPath()));

        // Removing the local file first lets local::exists signal that the download has finished,
        // and it proves that the bytes came from Dropbox.
        assertTrue(local.delete());
        row(dropboxList, 0).findViewById(R.id.cfg_edit_cp_drop).performClick();
        waitUntil(local::exists);
        assertArrayEquals(config, Files.readAllBytes(local.toPath()));

        // The delete button on a Dropbox row removes the remote file, after which the list drops
        // to zero entries.
        row(dropboxList, 0).findViewById(R.id.cfg_edit_del).performClick();
        waitUntil(() -> dropboxList.getAdapter().getCount() == 0);
        assertFalse(new File(mDropbox, "odu.bin").exists());

        // Adding on the Dropbox side asks for a name through the same dialog helper the user-band
        // tests use. The name "fresh" becomes fresh.bin remotely, with the same 448-byte length as
        // the configuration uploaded above.
        files.findViewById(R.id.cfg_edit_add_dropbox).performClick();
        UserBandConfigActivityTest.nameNewFile(files, "fresh");
        waitUntil(() -> dropboxList.getAdapter().getCount() == 1);
        assertEquals(448, new File(mDropbox, "fresh.bin").length());

        // The TP-list meter (drawer 1 with the TP-list meter type) offers its lists' Dropbox copy.
        new PrefsManager(mContext).setLastSatMeterFragment(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Picks drawer position 1. The options menu is read only after idling, so the chosen
        // screen's menu has been built.
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.advanced_dropbox).isVisible());

        // Unlinking first asks for confirmation, and the positive button of the latest dialog
        // confirms it.
        settings.get().findViewById(R.id.buttonUnlink).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the unlink and the view update run before the credentials and the login
        // button are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DropboxClientFactory.getPrefCredentials(mContext));
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.buttonLogin).getVisibility());
    }

    /** A sign-in left unfinished in the browser does not block the next press of the login button. */
    @Test
    public void loginWorksAgainAfterASignInIsLeft() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(mContext, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, DropboxSetup.class.getName()))
                .setup();
        // Pausing mirrors the user leaving for the browser. The started intent is taken off the
        // queue here, so the later getNextStartedActivity sees only the second press.
        settings.get().findViewById(R.id.buttonLogin).performClick();
        settings.pause();
        assertNotNull(shadowOf(settings.get()).getNextStartedActivity());
        // back from the browser without signing in, the user presses the button again
        settings.resume();
        settings.get().findViewById(R.id.buttonLogin).performClick();
        Intent signIn = shadowOf(settings.get()).getNextStartedActivity();
        // The second press must start the SDK's AuthActivity again and must not be swallowed by
        // the first, unfinished sign-in.
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
    }

    @Test
    public void fileGoneFromDropboxIsNotCopied() throws Exception {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(mContext, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, DropboxSetup.class.getName()))
                .setup();
        link(settings);
        File remote = new File(mDropbox, "gone.bin");
        // The remote file exists when the screen opens, so it is listed; it is then deleted, which
        // leaves the listing stale when the copy is pressed.
        Files.write(remote.toPath(), new byte[448]);
        ConfigurationEditActivity files = openConfigurationFiles();
        ListView dropboxList = files.findViewById(R.id.conf_edit_list_dropbox);
        waitUntil(() -> dropboxList.getAdapter().getCount() == 1);

        assertTrue(remote.delete());
        row(dropboxList, 0).findViewById(R.id.cfg_edit_cp_drop).performClick();
        // Polls for any toast at all, then checks only that its text starts with the dropbox_error
        // string.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(mContext.getString(R.string.dropbox_error)));
        // The local list shows every file of this folder.
        assertEquals(0, mContext.getExternalFilesDir("/Configurations").list().length);
    }

    /**
     * The extra key is a literal string, so it must match the key ConfigurationEditActivity reads
     * for the content type.
     */
    private ConfigurationEditActivity openConfigurationFiles() {
        return Robolectric.buildActivity(ConfigurationEditActivity.class,
                new Intent(mContext, ConfigurationEditActivity.class).putExtra(
                        "tv.lanvalix.unicableclient.ui.odu.FILE_CONTENT_TYPE", ConfigurationEditActivity.FileContentType.ODU_CONFIG))
                .setup().get();
    }

    /**
     * The login button starts the SDK's AuthActivity, which opens the browser; the sign-in
     * stand-in answers it and the app comes back to the settings page.
     */
    private void link(ActivityController<SettingsActivity> settings) {
        // Pausing settings before AuthActivity is built follows the order of the app leaving for
        // sign-in.
        settings.get().findViewById(R.id.buttonLogin).performClick();
        settings.pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        // Idling lets AuthActivity start its browser intent, which the server answers with a new
        // intent delivered back to AuthActivity.
        shadowOf(Looper.getMainLooper()).idle();
        auth.newIntent(mServer.signIn(shadowOf(auth.get()).getNextStartedActivity()));
        // Resuming settings is when DropboxSetup sees the finished sign-in, as it would after
        // returning from the browser.
        settings.resume();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter instead of a laid-out child, so buttons on any
        // position can be clicked without a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition up to 500 times with 10 ms sleeps, about five seconds in all,
        // idling the main looper each time so posted callbacks run. The final assert fails if the
        // condition is still false. The method is package-visible so other tests in this package
        // can call it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
