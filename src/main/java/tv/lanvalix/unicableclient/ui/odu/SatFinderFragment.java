/*
 * Shows a dish-finder screen that turns the device location, or a point tapped on the map, plus a
 * satellite chosen from the satdb.xml asset into azimuth, elevation and LNB skew. Fused location
 * fixes and map taps both land in mLocation. updateLocation then redraws the marker and a red line
 * to the satellite's point on the equator, and calls updateCalculation to refresh the readouts.
 * Spinner positions equal indices in the static mSatelliteList, which onCreate fills and sorts
 * before building the adapter. Two buttons open the aiming and skew activities with the last
 * computed values once permissions allow.
 */
package tv.lanvalix.unicableclient.ui.odu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.db.SettingsDb;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.installation.SatelliteTransponderConfig;
import tv.lanvalix.unicableclient.installation.settings.InstallationSettings;

public class SatFinderFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Public identifier for this screen; nothing in this class reads it.
     */
    public static final int FRAGMENT_ID = 2;
    /**
     * Request codes passed to startActivityForResult for the two helper activities.
     */
    private static final int REQUEST_DISH_AIMING = 0;
    private static final int REQUEST_LNB_SKEW = 1;
    private static final String TAG = SatFinderFragment.class.getSimpleName();

    private GoogleApiClient mGoogleApiClient;
    private boolean mLocationPermissionGranted = false;
    private boolean mCameraPermissionGranted = false;
    private com.google.android.gms.maps.MapView mMapView = null;
    private com.google.android.gms.maps.GoogleMap mMap = null;
    private FusedLocationProviderClient mFusedLocationClient;
	private LocationRequest mLocationRequest;
	private LocationCallback mLocationCallback;
    /**
     * Current dish position. It is set by live fixes, the last known location or map taps, and
     * stays null until one arrives. Most drawing and calculation steps return early while it is
     * null.
     */
    private Location mLocation = null;
    private Polyline mLine = null;
    private Marker mMarker = null;
    /**
     * Camera zoom as of the last finished or cancelled camera animation. updateLocation compares
     * it with mTargetZoom.
     */
    private float mLastCameraZoom;
    /**
     * While true, every location update animates the camera to mTargetZoom. It becomes false once
     * the camera has come within 1 zoom level of the target.
     */
    private boolean mResetZoom = true;
    private float mTargetZoom = 17.0f;
    /**
     * Set by a map tap. After that, live location updates are no longer started, so the tapped
     * point is kept.
     */
    private boolean mUserInteraction = false;
    private TextView mDishLocation = null;
    private TextView mAzimuth = null;
    private TextView mElevation = null;
    private TextView mLnbSkew = null;
    private Spinner mSatelliteSpinner;
    private ArrayAdapter mSatelliteListAdapter = null;
    /**
     * Index into mSatelliteList, and so also a spinner position, of the satellite in use.
     */
    private int mSelectedSatellitePos = 0;
    private SettingsDb mSettings;
    /**
     * Longitude of the chosen satellite in degrees, from 0 up to 360. West positions are stored as
     * 360 minus the west value, which gives the same trigonometric results as a negative
     * longitude.
     */
    private double satLong = 13.0;
    /**
     * Last computed LNB skew and elevation in degrees. They are handed to the skew and aiming
     * activities.
     */
    private double skew	= 0;
    private double elevation = 0;

    public SatFinderFragment() {
        // Required empty public constructor
    }

    public static SatFinderFragment newInstance() {
        SatFinderFragment fragment = new SatFinderFragment();
        return fragment;
    }

    @Override
    public void onStart() {
        // The map view must get its lifecycle calls, and it exists only after onCreateView has
        // run. The API client connect triggers onConnected, where location updates begin.
        mMapView.onStart();
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop() {
        mGoogleApiClient.disconnect();
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Live updates restart only if the client is connected, permission was granted earlier and
        // the user has not picked a spot by tapping. After a tap, the stored point is just
        // redrawn.
        if( mGoogleApiClient.isConnected() && mLocationPermissionGranted && !mUserInteraction ) {
            startLocationUpdates();
        }
    	if( mUserInteraction && mLocation != null ) updateLocation();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are only removed while the client is still connected, since the location client
        // is used through it.
        if( mGoogleApiClient.isConnected() )
        	stopLocationUpdates();
        mMapView.onPause();
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            FragmentActivity activity = getActivity();
            if( activity == null) return;
            mFusedLocationClient.getLastLocation().addOnSuccessListener(activity, location -> {
                // After the user taps the map, the tapped position wins over the last known device
                // location, and so does a live fix that came first.
                if( mUserInteraction || mLocation != null ) return;
                mLocation = location;
                updateLocation();
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Request code 4 is the one onRequestPermissionsResult handles for location. The returned
        // flag decides whether live updates start now.
        mLocationPermissionGranted = PermissionsManager.requestPermissions(getActivity(), 4);
        if( mLocationPermissionGranted && !mUserInteraction ) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // A fresh map starts at its own zoom, so the first draw must animate to mTargetZoom again.
        mResetZoom = true;
        mLastCameraZoom = mMap.getCameraPosition().zoom;
        updateLocation();
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Log.d("arg0", latLng.latitude+ "-" + latLng.longitude);
                // The tap moves the existing Location object in place. Until some fix has set
                // mLocation, there is no object to move.
                if( mLocation != null ) {
                    mLocation.setLatitude(latLng.latitude);
                    mLocation.setLongitude(latLng.longitude);
                }
                updateLocation();
                // Live fixes would overwrite the tapped point, so they are stopped, and
                // mUserInteraction keeps onResume and onConnected from restarting them.
                stopLocationUpdates();
                mUserInteraction = true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the fragment instance around when the activity is re-created (such as from a
        // configuration change).
        setRetainInstance(true);
        setHasOptionsMenu(true);
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
        fillSatellitesList(getContext());
        // Sorting must happen before the adapter is built. The adapter copies names in list order,
        // so spinner position i maps to mSatelliteList index i.
        sortSatelliteList();
        Collection<String> satteliteNameList = CollectionUtils.collect(mSatelliteList, sattelite -> sattelite.name);
        mSatelliteListAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.simple_sat_list_item_dark, new ArrayList<>(satteliteNameList));
        mSatelliteListAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_dark);

        // mSettings is created here because onCreateView, through initSatelliteListView, and
        // updateLocation read saved satellite names from it.
        mSettings = new SettingsDb(getContext());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        mSatelliteList.clear();
    }

    @Override
    public void onDestroyView() {
        // The map view is nulled here because a retained fragment keeps living after its view
        // goes. onDestroy then skips a second onDestroy on it.
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate a layout that has a MapView. This fragment implements callbacks for when the
        // MapView is ready to use.
        View view = inflater.inflate(R.layout.fragment_satfinder, container, false);
        // Initialise the MapView. remember to call MapView.onCreate() before using it.
        mMapView = (com.google.android.gms.maps.MapView) view.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);
        mSatelliteSpinner = view.findViewById(R.id.installation_satellite);
        mDishLocation = view.findViewById(R.id.textViewDishLocation);
        mAzimuth = view.findViewById(R.id.textViewAzimuth);
        mElevation = view.findViewById(R.id.textViewElevation);
        mLnbSkew = view.findViewById(R.id.textViewSkew);

        Button dishAiming = view.findViewById(R.id.dish_aiming);
        TextView textViewDishLocationTitle = view.findViewById(R.id.textViewDishLocationTitle);
        textViewDishLocationTitle.setText(getString(R.string.sf_dish_location) + ":");

        dishAiming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both requests are made on every tap. If camera permission is granted later, the
                // request-code-5 branch of onRequestPermissionsResult starts aiming by itself.
                mLocationPermissionGranted = PermissionsManager.requestPermissions(getActivity(), 4);
                mCameraPermissionGranted = PermissionsManager.requestPermissions(getActivity(), 5);
                if( mLocationPermissionGranted && mCameraPermissionGranted ) {
                    startDishAiming();
                }
            }
        });

        Button lnbSkew = view.findViewById(R.id.lnb_skew);

        lnbSkew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationPermissionGranted = PermissionsManager.requestPermissions(getActivity(), 4);
                if( mLocationPermissionGranted ) {
                    Intent intent = new Intent(getActivity(), LnbSkewActivity.class);
                    // Passes the skew from the most recent updateCalculation, which is 0 if no
                    // location was known yet.
                    intent.putExtra("lnbSkew", skew);
                    startActivityForResult(intent, REQUEST_LNB_SKEW);
                }
            }
        });

        // Runs on every view creation, including after re-creation of a retained fragment, so the
        // spinner gets the adapter and the saved selection again.
        initSatelliteListView();
        getActivity().setTitle(R.string.odu_home_sat_finder_title);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 4) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A location grant only sets the flag. Live updates start on the next onResume or
                // onConnected.
                mLocationPermissionGranted = true;
            }

        } else if (requestCode == 5) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCameraPermissionGranted = true;
                startDishAiming();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void startDishAiming() {
        Intent intent = new Intent(getActivity(), DishAimingActivity.class);
        // satLong is in degrees east from 0 to 360, and elevation is the last computed value, or 0
        // before any calculation.
        intent.putExtra("satLong", satLong);
        intent.putExtra("elevation", elevation);
        startActivityForResult(intent, REQUEST_DISH_AIMING);
    }

    /**
     * Static, so every instance of this fragment shares it. fillSatellitesList clears it first and
     * onDestroy clears it again.
     */
    private static ArrayList<Sattelite> mSatelliteList = new ArrayList<Sattelite>();

    /**
     * Reads CHANNEL-SET elements from the satdb.xml asset into mSatelliteList, one entry per
     * element, in file order. Any exception is only logged, which leaves the entries parsed before
     * the failure in the list.
     */
    private void fillSatellitesList(Context context) {
        mSatelliteList.clear();
        try (InputStream is = context.getResources().getAssets().open("satdb.xml")) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(is, "UTF-8");
            parser.next();
            int eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String satPosition = "";
                        String satName = "";
                        // Only the position and name attributes are read, and other tags and
                        // attributes are skipped. A missing attribute leaves an empty string.
                        if (parser.getName().equals("CHANNEL-SET")){
                            Sattelite satellite = new Sattelite();
                            for (int i = 0; i < parser.getAttributeCount(); i++){
                                if (parser.getAttributeName(i).equals("position")){
                                    satPosition = parser.getAttributeValue(i);
                                }
                                else if (parser.getAttributeName(i).equals("name")){
                                    satName = parser.getAttributeValue(i);
                                }
                            }
                            // Drops the last two characters before parsing and keeps tenths of a
                            // degree. For example, text whose part before the last two characters
                            // is 19.2 gives 192. If the last character is W, it gives 3600 minus
                            // 192, which is 3408. Texts of two characters or fewer leave position
                            // at 0.
                            if( satPosition.length() > 2 ) {
                                satellite.position = (int) (Double.parseDouble(satPosition.substring(0, satPosition.length() - 2)) * 10);
                                boolean westHemisphere = satPosition.substring(satPosition.length() - 1, satPosition.length()).toLowerCase().contains("w");
                                if( westHemisphere ) satellite.position = 3600 - satellite.position;
                                try {
                                    // If extraction fails, originalPosition stays 0, and the entry
                                    // then sorts with zero-position entries.
                                    satellite.originalPosition = SatelliteTransponderConfig.extractSatPosition(satPosition);
                                }
                                catch( NumberFormatException e ) {

                                }
                            }
                            // The raw position text is kept at the front of the name. Saved
                            // settings and indexOfSatellite match on this combined string.
                            satellite.name = satPosition + " " + satName;
                            mSatelliteList.add(satellite);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sortSatelliteList() {
        // Sorts by originalPosition in ascending order. Collections.sort is stable, so equal
        // positions keep file order.
        Collections.sort(mSatelliteList, (sattelite, sattelite1) -> Float.compare(sattelite.originalPosition, sattelite1.originalPosition));
    }

    /**
     * Returns the index of the first entry whose name contains satName as a substring, or -1 if
     * none does or an argument is null. A short key can therefore match an earlier, longer name.
     */
    private int indexOfSatellite(String satName) {
        if( mSatelliteList == null || satName == null ) return -1;
        for( int i = 0; i < mSatelliteList.size(); i++ ) {
            if( mSatelliteList.get(i).name.contains(satName) ) return i;
        }
        return -1;
    }

    /**
     * Adapter that shows Sattelite names directly. The list goes only into getCount, getView and
     * getDropDownView, not into the base ArrayAdapter, so the base class's own item methods see an
     * empty list.
     */
    public class SattelitesListAdapter extends ArrayAdapter<Sattelite> {
        private static final String LOG_TAG = "SattelitesListAdapter";
        private List<Sattelite> satteliteList;
        private int layoutResourceId;

        public SattelitesListAdapter(Context context, int layoutResourceId, List<Sattelite> data) {
            super(context, layoutResourceId);
            this.layoutResourceId = layoutResourceId;
            this.satteliteList = data;
        }

        @Override
        public int getCount() { return satteliteList.size(); }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so the layout must contain an item_name TextView
            // either way.
            View row = convertView;
            Sattelite item = satteliteList.get(position);

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            TextView textView = row.findViewById(R.id.item_name);
            textView.setText(item.name);
            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Sattelite item = satteliteList.get(position);
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(layoutResourceId, parent, false);
            }
            TextView textView = row.findViewById(R.id.item_name);
            textView.setText(item.name);
            return row;
        }
    }

    /**
     * position holds tenths of a degree east from 0 up to 3600. originalPosition comes from
     * SatelliteTransponderConfig and is used only for sorting and for picking the nearest
     * satellite.
     */
    public class Sattelite {
        public String name;
        public int position;
        public float originalPosition;
    }


    private void createLocationRequest() {
        // Asks for high-accuracy fixes about every 10 seconds, and no more often than every 5
        // seconds.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void startLocationUpdates() {
        try {
            // Each call makes a new callback and stores it in mLocationCallback, which
            // stopLocationUpdates later removes.
            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Results can still arrive after the fragment is detached. Calling
                    // updateLocation then would touch resources and views without an activity.
                    if (getActivity() == null) {
                        return;
                    }
                    if (locationResult == null) {
                        return;
                    }
                    for (Location location : locationResult.getLocations()) {
                        // Only fixes whose coordinates differ from the stored ones trigger a
                        // redraw. This avoids rebuilding the marker, line and camera animation for
                        // a fix at the same spot.
                        if (mLocation == null || location.getLatitude() != mLocation.getLatitude() || location.getLongitude() != mLocation.getLongitude()) {
                            mLocation = location;
                            updateLocation();
                        }
                    }
                }
            };
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void stopLocationUpdates() {
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    private void initSatelliteListView() {
        mSatelliteSpinner.setAdapter(mSatelliteListAdapter);
        int initSelectedSatellite = 0;
        // Picks the start satellite: the finder's saved SatNameFinder first, else the SatName
        // setting, else the installation default, else index 0. Each name must be found by
        // indexOfSatellite to count.
        String savedSatName = mSettings.getString("SatName", null);
        savedSatName = mSettings.getString("SatNameFinder", savedSatName);
        boolean isSatFinderSavedSatValueExists = false;
        if (savedSatName != null) {
            int pos = indexOfSatellite(savedSatName);
            if( pos != -1) {
                initSelectedSatellite = pos;
                isSatFinderSavedSatValueExists = true;
            }
        }
        if (!isSatFinderSavedSatValueExists ) {
            String defaultSatName = InstallationSettings.getInstance().getDefaultSatellite().getName();
            int pos = indexOfSatellite(defaultSatName);
            if( pos != -1 ) initSelectedSatellite = pos;
        }

        mSatelliteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips the selection that equals the current index. This covers the programmatic
                // setSelection below, so it neither redoes the calculation nor overwrites the
                // saved name.
                if (position != mSelectedSatellitePos) {
                    if( position < mSatelliteList.size()) {
                        mSelectedSatellitePos = position;
                        updateSatellite(mSatelliteList.get(position ));
                        mSettings.set("SatNameFinder", mSatelliteList.get(position).name);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { } });

        // apply the initial selection
        if (initSelectedSatellite >= 0) {
            // mSelectedSatellitePos is set before setSelection, so the listener ignores this
            // position. The explicit updateSatellite call below is what applies the initial
            // satellite.
            mSelectedSatellitePos = initSelectedSatellite;
            mSatelliteSpinner.setSelection(initSelectedSatellite);
            if(!mSatelliteList.isEmpty() && mSelectedSatellitePos < mSatelliteList.size()) {
                updateSatellite(mSatelliteList.get(mSelectedSatellitePos));
            }
        }
    }

    /**
     * Returns the square of cos(pi times v), because 0.5 times (1 + cos 2x) equals cos squared x.
     */
    private double cos2pi(double v) {
        return 0.5 * (1 + Math.cos(2 * Math.PI * v));
    }

    private void updateSatellite(Sattelite station) {
        if( station == null ) return;
        // Turns tenths of a degree into degrees. For example, 192 gives 19.2 and 3408 gives 340.8.
        satLong = station.position / 10.0;
        updateCalculation();
        updateLocation();
    }

    /**
     * Computes skew, azimuth and elevation from mLocation and satLong. Angles are first scaled to
     * units of pi radians by dividing by 180, then given to the trig functions multiplied by pi.
     * It does nothing without a location.
     */
    private void updateCalculation() {
        if( mLocation == null ) return;
        double se,az;
        double lat = mLocation.getLatitude();
        double diffLong = mLocation.getLongitude() - satLong;
        double lat_r = lat / 180.0;
        double diff_long_r = diffLong / 180.0;

        // calc lnb skew
        double skewAngle = 180*Math.atan(Math.sin(diff_long_r*Math.PI) / Math.tan(lat_r*Math.PI)) / Math.PI;
        Log.i(TAG, "skew " + skewAngle);

        // calc sat azimuth
        az = (180*(Math.atan(Math.tan(diff_long_r*Math.PI) / Math.sin(lat_r*Math.PI))) / Math.PI + ((lat < 0) ? 360 : 180)) % 360;
        Log.i(TAG, "azimuth " + az);

        // 0.1512664832558581: ratio of Earth radius to geostationary orbit radius
        Log.i(TAG, "ReRsat " + 0.1512664832558581);
        // The numerator is cos(dl) times cos(lat) minus the radius ratio. The denominator is the
        // square root of 1 minus cos squared dl times cos squared lat. For example, at latitude 45
        // with no longitude difference, this is atan((0.7071 - 0.1513) / 0.7071), about 38.2
        // degrees. The result goes negative when the satellite is below the horizon.
        se = Math.atan( (Math.cos( diff_long_r*Math.PI ) * Math.cos( lat_r*Math.PI ) - 0.1512664832558581) / Math.sqrt( 1.0 - cos2pi(diff_long_r) * cos2pi(lat_r) ) ) * 180.0 / Math.PI;

        Log.i(TAG, "elevation " + se);

        mAzimuth.setText(String.format("%.2f\u00B0", az));
        mElevation.setText(String.format("%.2f\u00B0", se));
        mLnbSkew.setText(String.format("%.2f\u00B0", skewAngle));
        skew = skewAngle;
        elevation = se;
    }

    /**
     * Formats with four decimals and a hemisphere letter. For example, 48.1234 and -11.5 give
     * 48.1234°N 11.5000°W. Exactly 0 counts as S or W, because only values above 0 get N or E.
     */
    private static String getLocationString(double lat, double lng) {
        String s = String.format("%.4f\u00B0", Math.abs(lat)) + ((lat > 0) ? "N" : "S") + " " + String.format("%.4f\u00B0", Math.abs(lng)) + ((lng > 0) ? "E" : "W");
        return new String(s);
    }

    private void updateLocation() {
        if( mLocation == null ) return;
        // Redraws the marker, camera and satellite line for mLocation. It refreshes the readouts
        // only when the map is ready, and the dish location text in any case.
        LatLng loc = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        if( mMarker != null ) mMarker.remove();
        if( mMap != null ) {
            mMarker = mMap.addMarker(new MarkerOptions().position(loc).title(getResources().getString(R.string.app_name)));
            float currentZoom = mMap.getCameraPosition().zoom;
            // The first updates keep animating to 17. Once the camera's last zoom comes within 1
            // level of the target, the user's current zoom becomes the target. For example, a last
            // zoom of 2 still animates to 17, and after that animation ends at 17 the user's own
            // zoom is kept.
            if (java.lang.Math.abs(mLastCameraZoom - mTargetZoom) < 1.0f) mResetZoom = false;
            if (!mResetZoom) mTargetZoom = currentZoom;
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, mTargetZoom), new GoogleMap.CancelableCallback() {
                public void onFinish() {
                    // Both endings record the zoom that was actually reached, which the check
                    // above compares on the next update.
                    mLastCameraZoom = mMap.getCameraPosition().zoom;
                }

                public void onCancel() {
                    mLastCameraZoom = mMap.getCameraPosition().zoom;
                }
            });
            if (mLine != null) {
                mLine.remove();
            }
            updateCalculation();
            // The second point, latitude 0 at satLong, is where the satellite sits over the
            // equator.
            mLine = mMap.addPolyline(new PolylineOptions().add(
                    new LatLng(mLocation.getLatitude(), mLocation.getLongitude()),
                    new LatLng(0, satLong)).width(5).color(Color.RED));
        }
        mDishLocation.setText(getLocationString(mLocation.getLatitude(), mLocation.getLongitude()));
        String settingsSatName = mSettings.getString("SatName", null);
        int i = indexOfSatellite(settingsSatName);
        // A SatName setting counts as a default only when it matches a list entry. With no usable
        // saved name, the nearest satellite is chosen automatically.
        String finderSatName = mSettings.getString("SatNameFinder", (i != -1) ? settingsSatName : null);
        if (finderSatName == null) {
            selectClosestSatellite();
        }
    }

    /**
     * Picks the entry whose originalPosition is closest to the dish longitude, within 180. Ties
     * keep the earlier entry. Selecting a different index fires the spinner listener, which saves
     * SatNameFinder, so later updates stop choosing automatically.
     */
    private void selectClosestSatellite() {
        int initSatellite = mSelectedSatellitePos;
        float minDelta = 180;
        int i = 0;
        for(Sattelite s : mSatelliteList) {
            float delta = (float) Math.abs(s.originalPosition - mLocation.getLongitude());
            if (delta < minDelta) {
                minDelta = delta;
                initSatellite = i;
            }
            i++;
        }
        if (initSatellite != mSelectedSatellitePos) {
            mSatelliteSpinner.setSelection(initSatellite);
        }
    }
}
