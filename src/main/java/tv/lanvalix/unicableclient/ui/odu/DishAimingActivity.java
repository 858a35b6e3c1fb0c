package tv.lanvalix.unicableclient.ui.odu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.location.LocationServices;

import java.io.IOException;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.ui.BTActivity;
import tv.lanvalix.unicableclient.ui.camera.CameraSource;
import tv.lanvalix.unicableclient.ui.camera.CameraSourcePreview;
import tv.lanvalix.unicableclient.ui.camera.GraphicOverlay;

/**
 * Shows the camera view with a mark where the satellite at satLong (degrees east) stands seen from
 * the dish: its azimuth comes from the device location, its elevation from the caller, and the
 * direction the camera looks in from the accelerometer and the magnetometer.
 */
public class DishAimingActivity extends BTActivity implements SensorEventListener {

    private static final String TAG = DishAimingActivity.class.getSimpleName();
    public static final String ARG_SAT_LONG = "satLong";
    public static final String ARG_ELEVATION = "elevation";
    /** Degrees seen across the width of the view; they place the mark relative to its centre. */
    private static final float VIEW_ANGLE = 60f;

    private double mSatLong;
    private double mElevation;
    /** Azimuth of the satellite from true north; NaN until the location is known. */
    private double mAzimuth = Double.NaN;
    private float mDeclination;
    private float[] mValuesAccel;
    private float[] mValuesMagnet;
    /** Degrees to turn right and to tilt up; NaN until the first reading. */
    private float mTurn = Float.NaN;
    private float mTilt;

    private SensorManager mSensorManager;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<TargetGraphic> mOverlay;
    private CameraSource mCameraSource;
    private TextView mTarget;
    private TextView mHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSatLong = getIntent().getDoubleExtra(ARG_SAT_LONG, 0);
        mElevation = getIntent().getDoubleExtra(ARG_ELEVATION, 0);

        setContentView(R.layout.activity_dish_aiming);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(getString(R.string.sf_dish_aiming));

        mPreview = findViewById(R.id.preview);
        mOverlay = findViewById(R.id.overlay);
        mTarget = findViewById(R.id.dish_aiming_target);
        mHint = findViewById(R.id.dish_aiming_hint);
        mOverlay.add(new TargetGraphic(mOverlay));
        mCameraSource = new CameraSource();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        showTarget();

        try {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                    .addOnSuccessListener(this, this::setLocation);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Azimuth from north of the satellite over the equator at mSatLong, seen from the location.
     */
    private void setLocation(Location location) {
        if (location == null) return;
        double lat = Math.toRadians(location.getLatitude());
        double diffLong = Math.toRadians(mSatLong - location.getLongitude());
        mAzimuth = (Math.toDegrees(Math.atan2(Math.sin(diffLong), -Math.sin(lat) * Math.cos(diffLong))) + 360) % 360;
        mDeclination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), location.getTime()).getDeclination();
        showTarget();
    }

    private void showTarget() {
        String azimuth = Double.isNaN(mAzimuth) ? getString(R.string.dash) : String.format("%.2f\u00B0", mAzimuth);
        mTarget.setText(getString(R.string.sf_dish_aiming_target, azimuth, mElevation));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        try {
            mPreview.start(mCameraSource, mOverlay);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Could not start the camera", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        mPreview.stop(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPreview.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mValuesAccel = event.values.clone();
        } else {
            mValuesMagnet = event.values.clone();
        }
        float[] r = new float[9];
        if (mValuesAccel == null || mValuesMagnet == null || Double.isNaN(mAzimuth)
                || !SensorManager.getRotationMatrix(r, null, mValuesAccel, mValuesMagnet)) {
            return;
        }
        // The camera looks along the device's -Z axis; r turns it into east, north and up.
        double heading = Math.toDegrees(Math.atan2(-r[2], -r[5])) + mDeclination;
        double cameraElevation = Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, -r[8]))));
        mTurn = (float) (((mAzimuth - heading) % 360 + 540) % 360 - 180);
        mTilt = (float) (mElevation - cameraElevation);
        mHint.setText(getString(R.string.sf_aim_hint, mTurn, mTilt));
        mOverlay.postInvalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** The mark: a ring where the satellite is, relative to the centre of the camera view. */
    private class TargetGraphic extends GraphicOverlay.Graphic {
        private final Paint mPaint = new Paint();

        TargetGraphic(GraphicOverlay overlay) {
            super(overlay);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(8);
        }

        @Override
        public void draw(Canvas canvas) {
            if (Float.isNaN(mTurn)) return;
            float perDegree = canvas.getWidth() / VIEW_ANGLE;
            canvas.drawCircle(canvas.getWidth() / 2f + mTurn * perDegree,
                    canvas.getHeight() / 2f - mTilt * perDegree, canvas.getWidth() / 12f, mPaint);
        }
    }
}
