/*
 * Turns accelerometer readings into a tilt angle in the screen plane, compares it with the skew
 * passed in the launching intent, and shows the difference as coloured text and a rotated pointer
 * image. onCreate reads the skew and looks up the sensors, onResume registers this activity as
 * their listener and onPause unregisters it, so readings arrive only while it is in the
 * foreground. Each reading goes through onSensorChanged, which keeps the latest values in fields
 * and then redraws the text colour, the text and the pointer.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.LocaleHelper;
import tv.lanvalix.unicableclient.ui.BTActivity;

/**
 * Shows the device rotation relative to the requested LNB skew.
 */
public class LnbSkewActivity extends BTActivity implements SensorEventListener {

    private static final String TAG = LnbSkewActivity.class.getSimpleName();
    /**
     * Intent extra key; onCreate reads it as a Serializable and casts it to double, so the caller
     * must put a Double, in degrees, under this key.
     */
    public static final String ARG_LNB_SKEW = "lnbSkew";

    private Toolbar mToolbar;
    private TextView mTv1;
    private ImageView mPointer;

    /**
     * Counts computed readings so that the debug log line is written once every 12 readings
     * instead of on each one.
     */
    private int mCount;

    private boolean hasAccelerometer = false;
    private boolean hasGyroscope = false;
    private boolean hasCompass = false;

    private SensorManager mSensorManager;

    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    // Arrays for storing values from the sensors
    private float[] mValuesAccel = new float[3];
    private float[] mValuesMagnet = new float[3];

    // Arrays for calculation output
    private float[] mRotationMatrix = new float[16];
    private float[] mInclination = new float[16];
    private float[] mOrientation = new float[3];

    /**
     * Each flag is set on the first reading of its sensor and never cleared; only the
     * accelerometer flag gates the calculation.
     */
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    private float mCurrentDegree = 0f;

    /**
     * Requested skew in degrees; it stays 0 when there is no intent.
     */
    private double skew = 0;

    /**
     * Language that was in effect when onCreate ran; onResume compares it with the current
     * language to detect a change made while this activity was not in the foreground.
     */
    private String mLocaleStr;

    @Override
    protected void onResume() {
        super.onResume();

        // Check language
        if (mLocaleStr != null && !mLocaleStr.equals(LocaleHelper.getLanguage(this))) {
            LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));

            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }

        // mSensorManager is only set when checkSensorsAvailability passed, so on a device without
        // those sensors no listener is registered and onSensorChanged never runs.
        if (mSensorManager != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The layout is held in portrait while readings arrive, so turning the phone to measure
        // skew does not rotate the screen; onPause hands orientation back to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mAccelerometer);
            mSensorManager.unregisterListener(this, mMagnetometer);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleHelper.setLocale(this, LocaleHelper.getLanguage(this));
        mLocaleStr = LocaleHelper.getLanguage(this);

        // Cancelled is the only result this activity ever sets, so a caller waiting for a result
        // always gets RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        Intent intent = getIntent();
        if (intent != null) {
            // Requires that the intent carries extras holding ARG_LNB_SKEW as a Double.
            skew = (double) intent.getExtras().getSerializable(ARG_LNB_SKEW);
        }

        setContentView(R.layout.activity_lnb_skew);

        mToolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getString(R.string.sf_lnb_skew));

        // Find TextView
        mTv1 = (TextView) findViewById(R.id.tv1);

        // Find Pointer
        mPointer = (ImageView) findViewById(R.id.pointer);

        // Returns true when an accelerometer or a gyroscope is reported; otherwise a red message
        // replaces the reading and the sensor fields stay null.
        if (checkSensorsAvailability()) {
            // Get an instance of the SensorManager
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            // Initialise the sensors
            if (mSensorManager != null) {
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.sf_no_sensors), Toast.LENGTH_SHORT).show();
            mTv1.setText(getString(R.string.sf_no_sensors));
            mTv1.setTextColor(Color.RED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Go back
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event refreshes only its own sensor's copy, so the calculation below always
        // combines the latest reading of each.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, mValuesMagnet, 0, 3);
                mLastMagnetometerSet = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, mValuesAccel, 0, 3);
                mLastAccelerometerSet = true;
                break;
        }

        // Once any accelerometer reading has arrived, every later event, magnetometer events
        // included, recomputes the angle from the stored values.
        if (mLastAccelerometerSet) {
            // The rotation matrix and orientation are written into their fields, but the angle
            // shown below is derived from the accelerometer values alone.
            SensorManager.getRotationMatrix(mRotationMatrix, mInclination, mValuesAccel, mValuesMagnet);
            SensorManager.getOrientation(mRotationMatrix, mOrientation);

            // These hold the raw x, y and z accelerometer components, not angles.
            float azimuthinDegrees = mValuesAccel[0];
            float rollinDegrees = mValuesAccel[1];
            float pitchinDegrees = mValuesAccel[2];

            // normalize (stored back into the accelerometer values)
            double norm_Of_g = Math.sqrt(azimuthinDegrees * azimuthinDegrees + rollinDegrees * rollinDegrees + pitchinDegrees * pitchinDegrees);
            // Dividing by the length of the gravity vector scales it to unit length, and the
            // scaled values replace the stored reading until the next accelerometer event
            // overwrites them.
            azimuthinDegrees = mValuesAccel[0] = (float) (mValuesAccel[0] / norm_Of_g);
            rollinDegrees = mValuesAccel[1] = (float) (mValuesAccel[1] / norm_Of_g);
            pitchinDegrees = mValuesAccel[2] = (float) (mValuesAccel[2] / norm_Of_g);

            // calculation
            double atan = Math.atan2(azimuthinDegrees, rollinDegrees);
            double degree = Math.toDegrees(atan);
            degree = Math.round(degree);
            double targetdegree = degree - skew;
            double difference = Math.abs(targetdegree);

            // Truncates toward zero: with degree 3 and skew 3.5 the target is -0.5, so the pointer
            // angle is 0 while the text shows -0.50 in green, because the difference is under 1.
            int finaldegree = (int) (targetdegree);

            if (difference < 1) {
                mTv1.setTextColor(Color.GREEN);
            } else {
                mTv1.setTextColor(Color.RED);
            }

            // The post-increment compares the old count, so the log fires when the count reaches
            // 11, on every 12th computed reading, and then restarts from 0.
            if (mCount++ > 10) {
                mCount = 0;
                Log.d(TAG, "rotation: " + String.format("%.2f\u00B0", degree) + " skew " + String.format("%.2f\u00B0", skew) + " target rotation " + String.format("%.2f\u00B0", targetdegree) + " rotation error " + String.format("%.2f\u00B0", difference));
            }

            // Turns from the angle of the previous reading to this one, and fill-after keeps the
            // pointer at that angle until the next reading starts a new animation.
            RotateAnimation ra = new RotateAnimation(-mCurrentDegree, finaldegree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mCurrentDegree = -finaldegree;

            // how long the animation will take place
            ra.setDuration(250);

            // keep the final state after the animation ends
            ra.setFillAfter(true);

            // Start the animation
            mPointer.startAnimation(ra);
            // Shows the target with two decimals in brackets, for example (-10.00°).
            mTv1.setText("(" + String.format("%.2f", targetdegree) + "\u00B0)");
        }
    }

    /**
     * Decides from the package manager's feature flags, not from the sensor objects; the compass
     * flag is recorded but does not change the result.
     */
    boolean checkSensorsAvailability() {
        PackageManager pm = getPackageManager();

        hasAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        hasGyroscope = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        hasCompass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

        if (hasAccelerometer || hasGyroscope) {
            return true;
        }

        return false;
    }

}
