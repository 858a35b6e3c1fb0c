/*
 * Robolectric tests of the sat finder with a faked device position. The @Before grants location
 * and camera permissions and plants a last known GPS fix. It then builds the main activity and
 * selects drawer entry 2, so each test starts on the finder with values for that place. The tests
 * read the azimuth, elevation and skew texts as numbers and compare them across satellites and
 * hemispheres. They also feed accelerometer events to the LNB skew screen and check what the dish
 * aiming screen is handed.
 */
package tv.lanvalix.unicableclient.ui.odu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.MainActivity;
import tv.lanvalix.unicableclient.ui.MainScreen;

/**
 * The sat finder (drawer 2) with the device in Munich (48.14°N 11.58°E), and the LNB skew and dish
 * aiming screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SatFinderTest {
    private MainActivity mMain;

    @Before
    public void openSatFinder() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.14);
        here.setLongitude(11.58);
        // The fix is planted as last known before the activity is built, so the finder has a
        // position when it first shows.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of looper time after setup, and again after choosing entry 2, lets the finder
        // work out its values.
        run(1000);
        MainScreen.select(mMain, 2);
        run(1000);
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private double degrees(int id) {
        // Parses a view's text as a number after dropping the degree sign; any other character
        // left in the text makes parseDouble throw NumberFormatException.
        return Double.parseDouble(((TextView) mMain.findViewById(id)).getText().toString().replace("°", ""));
    }

    /**
     * Clicks the view and returns the intent that click recorded, or null if it started nothing.
     */
    private Intent click(int id) {
        mMain.findViewById(id).performClick();
        return shadowOf(mMain).getNextStartedActivity();
    }

    @Test
    public void showsAimingValuesForTheChosenSatellite() {
        Spinner satellites = mMain.findViewById(R.id.installation_satellite);
        // the closest satellite, at 13.0°E, is chosen at first: nearly due south, LNB turned a little
        assertEquals("13.0°E Hotbird 13B/13C/13E", satellites.getSelectedItem());
        assertEquals("48.1400°N 11.5800°E", ((TextView) mMain.findViewById(R.id.textViewDishLocation)).getText().toString());
        // The first satellite's values are kept so the second satellite's values can be compared
        // with them.
        double azimuth = degrees(R.id.textViewAzimuth), elevation = degrees(R.id.textViewElevation), skew = degrees(R.id.textViewSkew);
        assertEquals(178.1, azimuth, 0.1);

        // 19.2°E stands further east: the dish turns east, lower, the LNB further round
        satellites.setSelection(1);
        run(500);
        // Azimuth must fall by more than 5° and skew by more than 3°, not merely change, so a
        // small shift does not pass. The checks also rely on the list putting 19.2°E at position
        // 1.
        assertTrue(degrees(R.id.textViewAzimuth) < azimuth - 5);
        assertTrue(degrees(R.id.textViewElevation) < elevation);
        assertTrue(degrees(R.id.textViewSkew) < skew - 3);
    }

    /** South of the equator the dish points north, and the location reads with its letters alone. */
    @Test
    public void aimsNorthFromTheSouthernHemisphere() {
        Location johannesburg = new Location(LocationManager.GPS_PROVIDER);
        johannesburg.setLatitude(-26.2);
        johannesburg.setLongitude(28.05);
        // simulateLocation hands the new fix to registered listeners, replacing Munich while the
        // screen stays open.
        shadowOf(mMain.getSystemService(LocationManager.class)).simulateLocation(johannesburg);
        run(1000);
        assertEquals("26.2000°S 28.0500°E", ((TextView) mMain.findViewById(R.id.textViewDishLocation)).getText().toString());
        // 19.2°E, chosen from there, stands a little west of north
        ((Spinner) mMain.findViewById(R.id.installation_satellite)).setSelection(1);
        run(500);
        double azimuth = degrees(R.id.textViewAzimuth);
        // Azimuth is measured clockwise from north, so a value above 270° lies between west and
        // north.
        assertTrue(azimuth > 270);
    }

    @Test
    public void lnbSkewPointerTurnsWithTheTilt() {
        // the device has an accelerometer
        shadowOf(mMain.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = mMain.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accelerometer);
        // Starting the skew screen only records the intent; the screen is built from it with the
        // accelerometer already registered.
        Intent intent = click(R.id.lnb_skew);
        LnbSkewActivity skew = Robolectric.buildActivity(LnbSkewActivity.class, intent).setup().get();
        TextView target = skew.findViewById(R.id.tv1);

        // held upright, the phone is 1° off the LNB's skew of -1.27° (rounded down to -1)
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 9.81f, 0f}).build());
        // Gravity {0, 9.81, 0} lies along the y axis alone, so the phone reads 0°; the text shows
        // its offset from the skew: 0 − (−1.27) = 1.27.
        assertEquals("(1.27°)", target.getText().toString());
        float[] upright = pointerTurn(skew.findViewById(R.id.pointer).getAnimation());
        assertEquals(1f, upright[1], 0.01f);

        // tilted by 30°, the pointer turns on from where it stood
        float tilt = (float) Math.toRadians(30);
        // Gravity is split as 9.81·sin 30° ≈ 4.905 on x and 9.81·cos 30° ≈ 8.496 on y, a 30° tilt,
        // so the offset becomes 30 − (−1.27) = 31.27.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{9.81f * (float) Math.sin(tilt), 9.81f * (float) Math.cos(tilt), 0f}).build());
        assertEquals("(31.27°)", target.getText().toString());
        float[] tilted = pointerTurn(skew.findViewById(R.id.pointer).getAnimation());
        // The new animation starts at the angle where the last one ended (1°) and ends at 31°, so
        // the pointer does not jump back to 0.
        assertEquals(upright[1], tilted[0], 0.01f);
        assertEquals(31f, tilted[1], 0.01f);
    }

    /** The pointer's angle at the start and at the end of its animation. */
    private static float[] pointerTurn(Animation animation) {
        float[] angles = new float[2];
        for (int i = 0; i < 2; i++) {
            Transformation t = new Transformation();
            // A start time of 0 makes the time passed to getTransformation the elapsed time: i = 0
            // gives the start, and i = 1 gives getDuration(), the end.
            animation.setStartTime(0);
            animation.getTransformation(i * animation.getDuration(), t);
            float[] m = new float[9];
            t.getMatrix().getValues(m);
            // For a pure rotation by θ the matrix holds MSCALE_X = cos θ and MSKEW_Y = sin θ, so
            // atan2 gives θ back, here turned into degrees.
            angles[i] = (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
        }
        return angles;
    }

    @Test
    public void dishAimingOpensWithTheSatelliteAndItsElevation() {
        // The elevation is read on the finder before the aiming screen opens, for comparison with
        // that screen's text.
        double elevation = degrees(R.id.textViewElevation);
        Intent intent = click(R.id.dish_aiming);
        // satLong carries the chosen satellite's longitude: 13.0 for the satellite chosen first.
        assertEquals(13.0, intent.getDoubleExtra("satLong", 0), 1e-9);
        DishAimingActivity aiming = Robolectric.buildActivity(DishAimingActivity.class, intent).setup().get();
        run(500);
        // The expected text applies String.format with the default locale to the finder's own
        // azimuth and the saved elevation, each to two decimals.
        assertEquals(String.format("Azimuth %.2f°, elevation %.2f°", degrees(R.id.textViewAzimuth), elevation),
                ((TextView) aiming.findViewById(R.id.dish_aiming_target)).getText().toString());
    }
}
