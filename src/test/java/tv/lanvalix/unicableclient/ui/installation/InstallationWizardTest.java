/*
 * Drives the installation wizard through its pages in demo mode. start opens it from drawer entry
 * 3 of the main screen and builds InstallationActivity from the intent MainActivity started.
 * showPage moves the ViewPager and lets looper time pass. startedForResult plays child activities
 * and feeds their results back, as the system would. Before each test the shared
 * InstallationReport singleton is reset. The tests cover location with a shadowed geocoder,
 * equipment entry, photos taken through a registered camera entry, Wi-Fi selection, signal rounds
 * and their storage, and the final send that writes the report files and opens a mail chooser.
 */
package tv.lanvalix.unicableclient.ui.installation;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.installation.SignalRequestData;
import tv.lanvalix.unicableclient.installation.TransponderData;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.LocationData;
import tv.lanvalix.unicableclient.installation.report.WifiNetwork;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentItem;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentModelProviderActivity;
import tv.lanvalix.unicableclient.ui.installation.equipment.EquipmentScanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallationWizardTest {

    /** The report and FileProvider's roots are static: they outlive each test's Application and its folders. */
    @Before
    public void newReport() {
        resetReport();
    }

    public static void resetReport() {
        // The cached report is restored and then replaced by a new one, so nothing from an earlier
        // test remains in the singleton. Clearing FileProvider's static sCache drops path roots
        // built for a previous test's Application, whose folders no longer exist.
        InstallationReport.getInstance().restoreReportFromCache();
        InstallationReport.getInstance().createNewReport();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Opens the wizard the way the app does: drawer item 3 of the main screen, in demo mode. */
    public static InstallationActivity start() {
        // Demo mode goes into preferences before the main screen starts, so the ODU is simulated.
        // The drawer click only starts InstallationActivity, which is then built from that exact
        // intent and set up.
        MainScreen.demoMode();
        MainActivity main = MainScreen.open(3);
        ActivityController<InstallationActivity> c = Robolectric.buildActivity(InstallationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Swipes the wizard to a page and lets its pages settle (page scroll, map and location client). */
    private static void showPage(InstallationActivity activity, int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Reverse geocoding answers for the test's location (the Robolectric host has no geocoder backend). */
    @Implements(Geocoder.class)
    public static class ShadowTestGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returns the same single address for any coordinates. The street field later joins
            // the thoroughfare and sub-thoroughfare with a space.
            Address address = new Address(Locale.ENGLISH);
            address.setLocality("Munich");
            address.setThoroughfare("Marienplatz");
            address.setSubThoroughfare("8");
            return Collections.singletonList(address);
        }
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    @Config(shadows = ShadowTestGeocoder.class, qualifiers = "land")
    public void locationPageTakesTheDeviceLocationAndItsAddress() {
        // Location permissions are granted before start, so the location page can receive the fix
        // simulated below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        InstallationActivity activity = start();
        showPage(activity, 1);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(48.137, 11.575));
        // The idle delivers the fix and runs the reverse geocoding that fills the street and city.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.location_job_id)).setText("J-7");

        // The page writes into the report's LocationData as the fields change, so the job id typed
        // just before is already stored.
        LocationData data = InstallationReport.getInstance().getReport().getLocationData();
        assertEquals("Marienplatz 8", ((EditText) activity.findViewById(R.id.location_street)).getText().toString());
        assertEquals("Munich", data.getCity());
        assertEquals("Marienplatz 8", data.getStreet());
        assertEquals(48.137, data.getLatitude(), 1e-9);
        assertEquals("J-7", data.getJobId());
        // Leaving the location page for page 2 must leave a map image at the path the report
        // holds.
        showPage(activity, 2);
        assertTrue(new File(InstallationReport.getInstance().getReport().getMapFilePath()).exists());
    }

    /** Runs the activity the wizard started for result and hands its result back to the wizard. */
    private static <T extends Activity> T startedForResult(Activity caller, Class<T> type, Consumer<T> user) {
        // Takes the intent the caller started, checks it targets the expected class, and runs that
        // activity with the same intent. After user acts on it, the started activity's result code
        // and data are passed back to the caller. Nesting these calls plays the lookup screen
        // opened from the scan screen.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        user.accept(started);
        shadowOf(caller).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        return started;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void equipmentIsAddedFoundByItemNumberEditedAndDeleted() {
        InstallationActivity activity = start();
        showPage(activity, 2);
        // This is the report's own list, so the assertions below see the edits and the deletion
        // without reading it again.
        List<EquipmentItem> equipment = InstallationReport.getInstance().getReport().getEquipList();

        activity.findViewById(R.id.equip_header_layout).performClick();
        startedForResult(activity, EquipmentScanActivity.class, scan -> {
            scan.findViewById(R.id.equip_lookup).performClick();
            // Looking up item number 5615 fills the model and description from the product data
            // before the serial is typed.
            startedForResult(scan, EquipmentModelProviderActivity.class, lookup -> {
                type(lookup, R.id.item_no, "5615");
                lookup.findViewById(R.id.equip_submit).performClick();
            });
            type(scan, R.id.equip_serial, "SN-1");
            scan.findViewById(R.id.equip_submit).performClick();
        });
        activity.findViewById(R.id.equip_header_layout).performClick();
        startedForResult(activity, EquipmentScanActivity.class, scan -> {
            // The second item is typed by hand, with a model only.
            type(scan, R.id.equip_model, "Switch");
            scan.findViewById(R.id.equip_submit).performClick();
        });
        ListView list = activity.findViewById(R.id.equipment_list);
        // List position 1 edits equipment entry 0, as the SN-2 assertion shows, so list positions
        // run one ahead of the report list's indices.
        list.performItemClick(null, 1, 1);
        startedForResult(activity, EquipmentScanActivity.class, scan -> {
            type(scan, R.id.equip_serial, "SN-2");
            scan.findViewById(R.id.equip_submit).performClick();
        });
        assertEquals("DCSS-1", equipment.get(0).getModel());
        assertEquals("dCSS LNB, one output", equipment.get(0).getDescription());
        assertEquals("SN-2", equipment.get(0).getSerialNumber());

        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(list.getChildCount() - 1);
        // After layout, the last row must place the model column to the right of the item-number
        // column.
        assertTrue(row.findViewById(R.id.item_model).getLeft() > row.findViewById(R.id.item_number).getRight());
        // By the same one-ahead offset, position 2 is entry 1, the hand-typed switch, so only
        // DCSS-1 remains.
        list.getAdapter().getView(2, null, list).findViewById(R.id.deleteButton).performClick();
        assertEquals(1, equipment.size());
        assertEquals("DCSS-1", equipment.get(0).getModel());
    }

    /** A camera app for ACTION_IMAGE_CAPTURE that "takes" a picture into the file the wizard gave it. */
    private static void installCamera() {
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE so the wizard finds a camera to
        // start. Since nothing runs it, takePhoto writes the picture itself.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "test.camera";
        camera.activityInfo.name = "test.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static void writeJpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64×48 bitmap compressed to JPEG gives a real image file that the gallery can
            // decode.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void takePhoto(InstallationActivity activity) throws IOException {
        activity.findViewById(R.id.photo_take).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        // The wizard leaves an empty file in Pictures for the camera to fill. Earlier photos are
        // already written, so the only zero-length file is the new one. It is filled before
        // RESULT_OK arrives, as a camera would do.
        writeJpeg(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles((dir, name) -> new File(dir, name).length() == 0)[0]);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** Under the start's native graphics, where decoding a photo file needs java.io opened to Robolectric. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosAreTakenSelectedAndDeleted() throws IOException {
        installCamera();
        InstallationActivity activity = start();
        showPage(activity, 3);
        for (int i = 0; i < 3; i++) takePhoto(activity);
        List<String> photos = InstallationReport.getInstance().getReport().getPhotosList();
        assertEquals(3, photos.size());
        // Photo 1 is not selected below, so it must be the only one left after the delete.
        String kept = photos.get(1);

        // Select mode shows the gallery grid. Items 0 and 2 are toggled by clicking them, then the
        // menu's delete removes them from the report list and from disk.
        activity.findViewById(R.id.photo_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = activity.findViewById(R.id.photo_gallery2);
        assertEquals(3, grid.getChildCount());
        for (int position : new int[] {0, 2}) {
            grid.performItemClick(grid.getChildAt(position), position, position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(activity).clickMenuItem(R.id.photo_delete);
        assertEquals(Collections.singletonList(kept), photos);
        assertEquals(1, activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void deletingAPhotoOfAScrolledGridDeletesThatPhoto() throws IOException {
        File pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Fifteen JPEGs, JPEG_10 to JPEG_24, are written before the wizard starts, so the photo
        // page lists them from the folder.
        for (int i = 10; i < 25; i++) writeJpeg(new File(pictures, "JPEG_" + i + ".jpg"));
        InstallationActivity activity = start();
        showPage(activity, 3);
        List<String> photos = InstallationReport.getInstance().getReport().getPhotosList();
        // Index 14 is the last of the 15 photos.
        String last = photos.get(14);

        activity.findViewById(R.id.photo_select).performClick();
        GridView grid = activity.findViewById(R.id.photo_gallery2);
        // After scrolling to position 14, the visible children no longer start at 0, so the last
        // child, not getChildAt(14), is the view for that position.
        grid.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(grid.getChildCount() - 1), 14, 14);
        shadowOf(activity).clickMenuItem(R.id.photo_delete);
        assertEquals(14, photos.size());
        assertFalse(photos.contains(last));
        // The deleted photo must be gone both from the report's list and from the folder.
        assertFalse(new File(last).exists());
    }

    @Test
    public void wifiNetworkIsSelected() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ReportSettings", Context.MODE_PRIVATE).edit().putInt("WiFiScanning", 2).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Office", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -60, 2437),
                ShadowScanResult.newInstance("Garden", "00:11:22:33:44:02", "[ESS]", -75, 2462)));
        InstallationActivity activity = start();
        // Sent after start, so a receiver the wizard registers on start gets the scan results.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        showPage(activity, 4);

        ListView networks = activity.findViewById(R.id.wifi_network_list);
        // The order of the listed networks is not assumed, so Garden's position is looked up.
        int garden = ((WifiNetwork) networks.getItemAtPosition(0)).SSID.equals("Garden") ? 0 : 1;
        networks.performItemClick(null, garden, garden);
        // Only the store button puts the choice into the report, together with its level of -75,
        // which is shown as dBm text.
        activity.findViewById(R.id.store_btn).performClick();
        assertEquals("Garden", InstallationReport.getInstance().getSelectedNetworkSSID());
        assertEquals(-75, InstallationReport.getInstance().getSelectedNetworkLevel());
        assertEquals("Garden", ((TextView) activity.findViewById(R.id.networkNameTextView)).getText().toString());
        assertEquals("-75dBm", ((TextView) activity.findViewById(R.id.networkLeveldBmVTextView)).getText().toString());
    }

    /** Runs one measurement round of the signal page: its start button, then the ODU's answers. */
    private static void measureRound(InstallationActivity activity) {
        // Records the round count first, then clicks the layout's last child as the start button.
        // It idles in 100 ms steps, at most 100 times or ten seconds of looper time, until the
        // count grows. It does not fail on timeout; the caller's assertions do.
        int rounds = InstallationReport.getInstance().getMeasurementsCount();
        ViewGroup measure = activity.findViewById(R.id.installation_measure_layout);
        measure.getChildAt(measure.getChildCount() - 1).performClick();
        for (int i = 0; i < 100 && InstallationReport.getInstance().getMeasurementsCount() == rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void twoSignalRoundsAreRecorded() {
        InstallationActivity activity = start();
        measureRound(activity);
        measureRound(activity);
        assertEquals(2, InstallationReport.getInstance().getMeasurementsCount());
        assertEquals(4, InstallationReport.getInstance().getMeasurementsListsSize());
    }

    /** Rounds stored on disk come back in their order when the app starts again. */
    @Test
    public void roundsKeepTheirOrderAfterARestart() {
        Application app = RuntimeEnvironment.getApplication();
        InstallationReport report = InstallationReport.getInstance();
        // Prepares one list of the 4TP type, then sets rounds 0 to 2 into list 0, each named after
        // its round, so the order can be checked after loading.
        report.prepareMeasurementsLists(InstallationReport.MeasureType.MEASURE_TYPE_4TP, 1);
        for (int round = 0; round < 3; round++) {
            report.setMeasurement(0, round, new SignalRequestData(new TransponderData(round, 0, "round " + round), null, null, "Astra", 1210));
        }
        report.dumpMeasurements(app);
        report.loadMeasurements(app);
        // The private signalMeasurements field is read by reflection, so the order is checked on
        // the loaded lists themselves.
        List<List<SignalRequestData>> rounds = ReflectionHelpers.getField(report.getReport(), "signalMeasurements");
        for (int round = 0; round < 3; round++) {
            assertEquals("round " + round, rounds.get(0).get(round).getTpSignal().getTransponderName());
        }
    }

    @Test
    public void reportIsGeneratedMailedAndCleared() throws Exception {
        // A target e-mail and a name are stored first, so the mail has a recipient.
        RuntimeEnvironment.getApplication().getSharedPreferences("ReportSettings", Context.MODE_PRIVATE).edit()
                .putString("TargetEmail", "office@example.com").putString("Name", "Ann").commit();
        InstallationActivity activity = start();
        // One signal round, a visit to each of pages 1 to 4, and an equipment item with serial
        // SN-1 fill the report, so the written JSON can be searched for that serial.
        measureRound(activity);
        for (int page = 1; page <= 4; page++) showPage(activity, page);
        InstallationReport.getInstance().getReport().addEquipmentItem("DCSS-1", "SN-1", "dCSS LNB");

        activity.findViewById(R.id.summary_send_btn).performClick();
        Intent chooser = new Intent();
        // Sending finishes asynchronously. Each pass sleeps 20 ms and idles 100 ms of looper time,
        // for at most 600 passes, and keeps the latest started intent until it is a chooser.
        for (int i = 0; i < 600 && !Intent.ACTION_CHOOSER.equals(chooser.getAction()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) chooser = started;
        }
        // Exactly one folder must be under Reports/Sent, holding a JSON file and a PDF, each named
        // after the folder.
        File[] sent = activity.getExternalFilesDir("Reports/Sent").listFiles(File::isDirectory);
        assertEquals(1, sent.length);
        File json = new File(sent[0], sent[0].getName() + ".json");
        assertTrue(FileUtils.readFileToString(json, "UTF-8").contains("SN-1"));
        assertTrue(new File(sent[0], sent[0].getName() + ".pdf").exists());
        // The chooser wraps an ACTION_SEND_MULTIPLE mail whose first recipient is the stored
        // address, with at least two attachments.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("office@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() >= 2);

        // A RESULT_OK from the chooser finishes the wizard and empties the report, leaving no
        // equipment and no measurement rounds.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(0, InstallationReport.getInstance().getReport().getEquipList().size());
        assertEquals(0, InstallationReport.getInstance().getMeasurementsCount());
    }
}
