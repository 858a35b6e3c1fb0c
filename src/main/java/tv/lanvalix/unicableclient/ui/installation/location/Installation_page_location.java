/*
 * Shows a map page for an installation report: it finds the device position, marks it on the map
 * and keeps name, street, city and job ID fields in step with a report held by the
 * InstallationReport singleton. Fixes come from a one-shot fused location request or the last
 * known location, through MyLocationCallback or onConnected, then updateLocation and
 * saveLocationData. The host activity then gets the fix through OnFragmentInteractionListener and
 * may call handleDecodedLocation back with address text. User edits and decoder results are kept
 * apart in ViewModel, whose static inputSource flag tells the TextWatcher to ignore text that
 * updateUI sets. A map snapshot is written to a JPEG whose path is recorded in the report.
 */
package tv.lanvalix.unicableclient.ui.installation.location;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import tv.lanvalix.unicableclient.R;
import tv.lanvalix.unicableclient.helper.PermissionsManager;
import tv.lanvalix.unicableclient.installation.report.InstallationReport;
import tv.lanvalix.unicableclient.installation.report.LocationData;

/**
 * A Fragment that is also the callback target for the GoogleApiClient connection and for several
 * GoogleMap events, so all of them land on the main thread and share its fields.
 */
public class Installation_page_location extends Fragment
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback,
                     com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback,
                     com.google.android.gms.maps.GoogleMap.OnMapClickListener,
                     com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener,
                     GoogleMap.OnMarkerClickListener
{
    private static final String TAG = Installation_page_location.class.getSimpleName();

    public static final String ARG_PAGE = "page";

    /**
     * Stops updateLocation from moving the marker or camera while true; only onMarkerClick assigns
     * it here, and sets it to false.
     */
    private boolean mUserDefinedPosition = false;
    private boolean lastIsVisibleToUser = false;
    private boolean m_WritePermissionGranted = true;
    private TextView mGpsCoordinates = null;
    protected EditText mLocationNameEditText = null;
    /**
     * Holds the address text in two sets, typed and decoded, plus the coordinates that updateUI
     * and saveLocationData read.
     */
    protected ViewModel mViewModel = new ViewModel();
    private boolean mPermissionGranted = false;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * The most recent fix; MyLocationCallback compares new fixes against it, and onConnected asks
     * for the last known location only while it is null.
     */
    protected Location mLocation = null;
    /**
     * Remembers whether the marker shows a last-known fix, so onMapReady can draw it with the
     * matching hue when the map arrives after the location.
     */
    private boolean mHasLastKnownLocation = false;
    MapView mMapView = null;
    private GoogleMap mMap = null;
    /**
     * Non-null once a marker has been added; clearing it makes updateMarkerPosition add a fresh
     * marker next time instead of moving mMarker.
     */
    private MarkerOptions mMarkerOptions;
    private Marker mMarker;

    protected EditText mLocationCityEdit;
    protected EditText mLocationStreetEdit;
    private EditText mJobIdEdit;

    private OnFragmentInteractionListener mListener;

    /**
     * Read from the ARG_PAGE argument in onCreate; it stays 0 when the fragment has no arguments.
     */
    public int mPageNumber;

    public static Installation_page_location newInstance(int page) {
        return Installation_page_location.create(page);
    }

    public Installation_page_location() {
        super();
    }

    /**
     * Passes the page number through the argument bundle, so it is restored with the fragment
     * rather than held only in a field.
     */
    public static Installation_page_location create(int page) {
        Installation_page_location fragment = new Installation_page_location();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    public String getLabel() {
        return getString(R.string.installation_tab_label2);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fragments built with the no-arg constructor have no arguments, so the page number keeps
        // its default.
        if (getArguments() != null) {
            mPageNumber = getArguments().getInt(ARG_PAGE, 0);
        }

        // Built on the application context so the client does not hold the activity; onStart
        // connects it and onStop disconnects it.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                                   .addConnectionCallbacks(this)
                                   .addOnConnectionFailedListener(this)
                                   .addApi(LocationServices.API)
                                   .build();

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        createLocationRequest();

        // Asks whether device settings can serve a high-accuracy request before any update is
        // started; the result only drives the resolution dialog below.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        SettingsClient client = LocationServices.getSettingsClient(getContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse)
            {
                // All location settings are satisfied.
            }
        });
        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                // The cast assumes checkLocationSettings fails with an ApiException.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    // Other status codes fall out of the switch with no action, so updates are
                    // still tried later under the current settings.
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            // Request code 3 goes to the activity through
                            // startResolutionForResult; nothing in this class reads the result.
                            resolvable.startResolutionForResult(getActivity(), 3);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });

        loadLocationData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Code 4 matches the code passed to PermissionsManager.requestPermissions in onConnected;
        // other codes are ignored.
        switch (requestCode) {
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The flag only becomes true here; updates then start in the next onResume,
                    // once the client is connected.
                    mPermissionGranted = true;
                }
                return;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view;

        // getViewId supplies the layout, so the layout choice stays in one method.
        view = inflater.inflate(getViewId(), container, false);
        findCommonViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the menu holding the get_location_update action handled below.
        inflater.inflate(R.menu.location_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.get_location_update:
                // Update location by creating a new update request
                stopLocationUpdates();
                // A new request object replaces the old one before restarting, so the single
                // update and its 30-second limit start again; passing true marks the result as
                // forced, which later lets decoded text overwrite typed text.
                createLocationRequest();
                startLocationUpdates(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must run before any lifecycle call on mMapView, since onStart, onResume, onPause and onStop
     * all use it without a null check.
     */
    protected void findCommonViews(@NonNull View view, Bundle savedInstanceState)
    {
        mGpsCoordinates = view.findViewById(R.id.gps_coordinates_text);

        // Runs before the map is set up, so the edit fields and their watcher exist before any map
        // or location callback can call updateUI.
        findViewSpecificViews(view);

        mMapView = view.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls forwarded, starting with onCreate and the saved
        // state.
        mMapView.onCreate(savedInstanceState);

        // onMapReady is called later, so mMap stays null until then; code that draws checks for
        // that.
        mMapView.getMapAsync(this);
    }

    /**
     * The edit fields must be found before updateUI, which writes to them without a null check.
     */
    protected void findViewSpecificViews(@NonNull View view)
    {
        mLocationNameEditText = view.findViewById(R.id.location_name);
        mLocationStreetEdit = view.findViewById(R.id.location_street);
        mLocationCityEdit = view.findViewById(R.id.location_city);
        mJobIdEdit = view.findViewById(R.id.location_job_id);

        // Fills the fields from data loadLocationData read in onCreate; with isLastKnownLocation
        // true by default, empty typed fields show decoded text only as hints.
        updateUI();

        // One watcher shared by all four fields copies all of them into the typed set on any
        // change, then saves, so the report always has the full current form.
        TextWatcher locationDataListener = new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // updateUI sets SOURCE_DECODER while it writes text, so its own setText calls end
                // here and are not stored as user input.
                if (ViewModel.inputSource == ViewModel.SOURCE_DECODER)
                    return;
                // Keeps the current coordinates and takes the job ID from its field, so a typed
                // job ID also replaces the one from the report.
                setViewModelData(mViewModel.locationDescriptor.location,
                        mLocationNameEditText.getText().toString(),
                        mLocationStreetEdit.getText().toString(),
                        mLocationCityEdit.getText().toString(),
                        mJobIdEdit.getText().toString(), ViewModel.SOURCE_INPUT);
                // Saving on every keystroke keeps the report in step even if the page is left
                // without validation.
                saveLocationData();
            }
        };

        // The same listener on each field means an edit to one field also saves the others'
        // current text.
        mLocationNameEditText.addTextChangedListener(locationDataListener);
        mLocationStreetEdit.addTextChangedListener(locationDataListener);
        mLocationCityEdit.addTextChangedListener(locationDataListener);
        mJobIdEdit.addTextChangedListener(locationDataListener);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Forwards the view teardown to MapView, which may not exist if the view was never
        // created.
        if (mMapView != null)
            mMapView.onDestroy();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mMap != null)
        {
            mMap.clear();
        }
        // Dropped so a later map gets a new marker instead of a stale one.
        mMarkerOptions = null;
    }

    @Override
    public void onStart()
    {
        // The map view is started before the API client connects, so mMapView must already exist.
        mMapView.onStart();
        // Connecting leads to onConnected, where the last known location is read and updates may
        // start.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onStop()
    {
        // Clearing the options makes updateMarkerPosition add a new marker after restart.
        mMarkerOptions = null;
        mGoogleApiClient.disconnect();
        mMapView.onStop();
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mMapView.onResume();

        // Both conditions are needed: a request on a disconnected client or without permission
        // would fail, and onConnected covers the first start.
        if (mGoogleApiClient.isConnected() && mPermissionGranted)
            startLocationUpdates(false);
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState)
    {
        super.onSaveInstanceState(outState);
        try {
            if (mMapView != null) {
                mMapView.onSaveInstanceState(outState);
            }
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView expects low-memory notices to be passed on from the host.
        mMapView.onLowMemory();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Removing updates only while connected; mLocationCallback from the last start is the one
        // removed.
        if (mGoogleApiClient.isConnected())
        {
            stopLocationUpdates();
        }

        mMapView.onPause();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The listener is required because decodeLocation calls it with no null check.
        if (context instanceof OnFragmentInteractionListener)
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        else
        {
            // Fails at attach time so a host without the interface is caught before any location
            // arrives.
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    /**
     * Snapshots from a fully loaded map are stored with forceStore true, replacing any earlier map
     * image.
     */
    private GoogleMap.SnapshotReadyCallback snapCallback = new GoogleMap.SnapshotReadyCallback() {
        @Override
        public void onSnapshotReady(Bitmap snapshot)
        {
            storeMapBitmap(snapshot, /* forceStore = */true);
        }
    };

    @Override // GoogleMap.OnMapLoadedCallback
    public void onMapLoaded()
    {
        // A load callback can come only after onMapReady set mMap and registered this, but the
        // check guards a cleared map.
        if (mMap == null)
            return;

        // The snapshot is taken once the tiles have loaded, so the image shows the drawn map and
        // marker.
        mMap.snapshot(snapCallback);
    }

    @Override //GoogleMap.OnMapClickListener
    public void onMapClick(LatLng latLng) {}

    /**
     * Static and holding the fragment through a WeakReference, so a pending location request does
     * not keep the fragment alive.
     */
    private static class MyLocationCallback extends LocationCallback
    {
        /**
         * Cleared once the fragment is collected; results are then skipped.
         */
        WeakReference<Installation_page_location> mParentRef;
        /**
         * Set by startLocationUpdates: true only from the menu action, false from onResume and
         * onConnected.
         */
        boolean                                   mForceUpdate;

        public MyLocationCallback(Installation_page_location parent, boolean forceUpdate)
        {
            // The callback gets its own copy of the flag, so each start of updates carries its own
            // forced or normal mode.
            mParentRef = new WeakReference<>(parent);
            mForceUpdate = forceUpdate;
        }

        @Override
        public void onLocationResult(LocationResult locationResult)
        {
            // A null result is skipped.
            if (locationResult == null)
                return;

            for (Location location : locationResult.getLocations())
            {
                // Fetched per location, since the fragment may be gone for any of them.
                Installation_page_location object = mParentRef.get();
                if (object == null)
                    continue;

                // A new fix counts only when latitude or longitude differ exactly; accuracy or
                // time changes alone are ignored.
                boolean currentChanged = object.mLocation == null
                        || location.getLatitude() != object.mLocation.getLatitude()
                        || location.getLongitude() != object.mLocation.getLongitude();

                // Unchanged coordinates do not move the map, save or notify the listener again.
                if (!currentChanged)
                    continue;

                // We have a new location
                object.mLocation = location;
                // The camera moves and the marker gets the live-fix hue, since this is not a
                // last-known location.
                object.updateLocation(true, false);
                object.saveLocationData();
                // Passes the callback's force flag on to the listener, which may return it through
                // handleDecodedLocation.
                object.decodeLocation(location, /* last_known= */false, mForceUpdate);
            }
        }
    }

    @Override // GoogleMap.OnMapReadyCallback
    public void onMapReady(GoogleMap googleMap)
    {
        // From here on, updateMarkerPosition, updateLocation and onMapLoaded can draw.
        mMap = googleMap;

        // Replays any fix that came before the map was ready, keeping its last-known state for the
        // marker hue.
        updateLocation(true, mHasLastKnownLocation);
        // Notifies the listener again with the stored last-known flag and no force; mLocation may
        // still be null here.
        decodeLocation(mLocation, mViewModel.locationDescriptor.isLastKnownLocation, false);

        mMap.setOnMapClickListener(this);
        mMap.setOnCameraMoveStartedListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapLoadedCallback(this);

        // Touch and drag events on the map view are not consumed here
        mMapView.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves touch handling to the MapView itself, so gestures still pan
            // and zoom.
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
        // Returning false leaves drag events unhandled here.
        mMapView.setOnDragListener(new View.OnDragListener() {
            public boolean onDrag(View v, DragEvent event)
            {
                return false;
            }
        });
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        try {
            // Returns early if the fragment is detached, before any location or permission call
            // that needs the activity.
            final FragmentActivity parent = getActivity();
            if (parent == null)
                return;

            /* Get the last known location */
            if (mLocation == null) {
                // The success listener is tied to the activity, so it is dropped if the activity
                // stops before the last location arrives.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(parent, new OnSuccessListener<Location>()
                {
                    @Override
                    public void onSuccess(Location location)
                    {
                        // Used only while no live fix has arrived; shows it as last known, saves
                        // it and notifies the listener with last_known true.
                        if (mLocation != null)
                            return;
                        mLocation = location;
                        updateLocation(true, true);
                        saveLocationData();
                        decodeLocation(mLocation, true, false);
                    }
                });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Uses code 4, the one onRequestPermissionsResult checks; updates start at once only if
        // the call reports permission as held.
        mPermissionGranted = PermissionsManager.requestPermissions(getActivity(), 4);
        if (mPermissionGranted)
            startLocationUpdates(false);
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
    }

    private void createLocationRequest()
    {
        // Create the location request to start receiving updates
        mLocationRequest = new LocationRequest();
        // With one update the request ends after the first fix, so each menu refresh or resume
        // gives at most one new location.
        mLocationRequest.setNumUpdates(1); // Get only one update
        mLocationRequest.setInterval(10000L); // Update every 10 seconds
        mLocationRequest.setExpirationDuration(30000L); // Timeout after 30 seconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Replaces mLocationCallback each time; onOptionsItemSelected calls stopLocationUpdates first
     * so the old callback is removed.
     */
    private void startLocationUpdates(boolean forceUpdate)
    {
        try {
            mLocationCallback = new MyLocationCallback(this, forceUpdate);
            // A null Looper makes results arrive on the calling thread's looper, here the main
            // thread, which the map and views require.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null /* Looper */);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the callback stored by the last start.
     */
    private void stopLocationUpdates()
    {
        if (mLocationCallback != null)
        {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Called when the page is left; with checkValid false nothing is saved.
     */
    public void validatePageUnselected(boolean checkValid)
    {
        if (!checkValid) {
            return; // No specific validation for now
        }

        // Stores a map image only if the report has none yet, so a snapshot from onMapLoaded is
        // not replaced.
        saveMapImage();
    }

    public void saveMapImage()
    {
        // The drawing cache is turned on just long enough to grab the view's bitmap, then turned
        // off again.
        mMapView.setDrawingCacheEnabled(true);
        mMapView.buildDrawingCache();
        Bitmap bmp = mMapView.getDrawingCache();

        // forceStore false: the bitmap is written only when the report has no map file path yet.
        storeMapBitmap(bmp, /* forceStore = */ false);

        mMapView.setDrawingCacheEnabled(false);
    }

    /**
     * Writes into the app's own external downloads folder, so no storage permission is needed.
     */
    private void storeMapBitmap(Bitmap bmp, boolean forceStore)
    {
        if (getContext() == null)
            return;

        // getContext was checked above, so both calls act on the same attached context.
        File downloadDirectory = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        final String mapFileName = "location_map.jpg";
        File mapFile = new File(downloadDirectory, mapFileName);

        // An empty path in the report means no image has been stored yet; forceStore skips that
        // test and overwrites the file.
        if (forceStore
                || InstallationReport.getInstance().getReport().getMapFilePath().isEmpty())
        {
            // The stream is closed by try-with-resources whether or not compress succeeds.
            try (FileOutputStream out = new FileOutputStream(mapFile))
            {
                // Quality 100 on a 0 to 100 scale keeps as much detail as JPEG allows.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // The path is recorded only after compress returns, so a failed write leaves the
                // report path unchanged.
                InstallationReport.getInstance().getReport().setMapFilePath(mapFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing before onMapReady; afterwards there is at most one marker, moved rather than
     * re-added.
     */
    private void updateMarkerPosition(LatLng latLng, boolean last_known)
    {
        if (mMap == null)
            return;

        // A marker is added only when no options exist; onStop and onDestroy clear them so a new
        // marker follows.
        if (mMarkerOptions == null)
        {
            if (mMarker != null)
                mMarker.remove();
            mMarkerOptions = new MarkerOptions();
            // The marker title comes from the app name resource; the hue is 210 for a last-known
            // fix and 0 for a live one.
            mMarker = mMap.addMarker(mMarkerOptions
                    .position(latLng)
                    .title(getResources().getString(R.string.app_name))
                    .icon(BitmapDescriptorFactory.defaultMarker(last_known? 210.0f : 0.0f)));
        }

        // Hue and position are set on each call, since the marker may have been added for a fix of
        // the other kind.
        mMarker.setIcon(BitmapDescriptorFactory.defaultMarker(last_known? 210.0f : 0.0f));
        mMarker.setPosition(latLng);
    }

    /**
     * Moves the marker and view model to mLocation unless the user has placed the position; the
     * last-known flag is stored either way.
     */
    private void updateLocation(boolean moveCamera, boolean last_known)
    {
        // getContext is needed because updateMarkerPosition reads resources and updateUI reads
        // strings.
        if (mLocation != null && !mUserDefinedPosition && getContext() != null)
        {
            LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
            // Marker placement works even before the map exists, since updateMarkerPosition
            // returns early then.
            updateMarkerPosition(latLng, last_known);

            if (moveCamera && mMap != null)
            {
                // Zoom 12 is fixed; every new fix recentres the camera on the marker.
                CameraPosition.Builder cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(12);
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()));
            }

            // Only here does a live or last-known fix become the stored coordinates that
            // saveLocationData writes.
            mViewModel.locationDescriptor.location = mLocation;
            updateUI();
        }

        // Set even when nothing was drawn, so onMapReady later uses the flag of the most recent
        // call.
        mHasLastKnownLocation = last_known;
    }

    private void decodeLocation(Location location, boolean last_known, boolean forceUpdate)
    {
        // The listener receives the raw Location, which can be null from onMapReady.
        mListener.onLocationReceived(location, last_known, forceUpdate);
    }

    @Override
    public void onCameraMoveStarted(int reason)
    {
        // Only gestures are logged; other camera moves pass silently.
        if (reason == GoogleMap.OnCameraMoveStartedListener
                              .REASON_GESTURE)
        {
            Log.d(TAG, "onCameraMoveStarted");
        }
    }

    @Override
    public boolean onMarkerClick(@NonNull final Marker marker)
    {
        // Clicking the marker lets later fixes move it again; returning false keeps the map's
        // default marker click handling.
        mUserDefinedPosition = false;
        return false;
    }

    /**
     * Takes address parts from the host, stores them as decoder text, refreshes the fields and
     * saves the report.
     */
    public void handleDecodedLocation(String country, String city, String street, boolean last_known, boolean forceUpdate)
    {
        if (getContext() == null)
            return;

        // These two flags decide in editTextUpdate whether decoded text replaces, hints or fills
        // the fields.
        mViewModel.locationDescriptor.isLastKnownLocation = last_known;
        mViewModel.locationDescriptor.forceUpdate = forceUpdate;

        // A null country becomes an empty string, so the decoder fields never hold null from here.
        String resName = (country == null || country.isEmpty()) ? "" : country;

        // City and street are joined with a space, and only if city is non-empty; for city "C" and
        // street "S" the result is "C S", with city empty the street is dropped.
        String resAddress = city;
        if (resAddress == null || resAddress.isEmpty()) {
            resAddress = null;
        }
        else if (street != null && !street.isEmpty())
        {
            resAddress += " ";
            resAddress += street;
        }
        // With no city the address is "", so editTextUpdate can test it with isEmpty.
        String finalAddress = ((resAddress == null || resAddress.isEmpty()) ? "" : resAddress);
        // The joined address goes into both name and street, the country into city; the job ID is
        // kept.
        setViewModelData(mViewModel.locationDescriptor.location, finalAddress, finalAddress, resName, mViewModel.jobId, ViewModel.SOURCE_DECODER);
        updateUI();

        // Saving after updateUI writes the same merged text the fields now show.
        saveLocationData();
    }

    /**
     * Refreshes name, street and city fields and the coordinate label from the view model; the job
     * ID field is not touched here.
     */
    private void updateUI()
    {
        // The previous value is saved so nested or outer code sees its own source again
        // afterwards.
        int input_source = ViewModel.inputSource;
        // Setting SOURCE_DECODER makes the TextWatcher return early for the setText calls below.
        ViewModel.inputSource = ViewModel.SOURCE_DECODER;

        editTextUpdate(mLocationNameEditText, mViewModel.fromInput.name, mViewModel.fromDecoder.name);
        editTextUpdate(mLocationStreetEdit, mViewModel.fromInput.street, mViewModel.fromDecoder.street);
        editTextUpdate(mLocationCityEdit, mViewModel.fromInput.city, mViewModel.fromDecoder.city);

        mGpsCoordinates.setText(getContext().getResources().getString(R.string.summary_gps)
                                        + " " + getLocationString(mViewModel.locationDescriptor.location.getLatitude(), mViewModel.locationDescriptor.location.getLongitude()));

        // Restoring the flag lets later user typing be recorded as input again.
        ViewModel.inputSource = input_source;
    }

    /**
     * Chooses what a field shows: decoded text when forced, else typed text if any, else decoded
     * text as a hint for a last-known fix or as real text for a live one.
     */
    private void editTextUpdate(@NonNull EditText editText, String fromInput, String fromDecoder)
    {
        // A forced update (from the menu) replaces typed text; with decoded city "X", a field
        // typed as "Y" becomes "X".
        if (mViewModel.locationDescriptor.forceUpdate)
        {
            editText.setText(fromDecoder);
            editText.setHint(null);
        }
        else if (!fromInput.isEmpty())
        {
            // Typed text wins when not forced, and the hint is cleared so it does not show behind
            // it.
            editText.setText(fromInput);
            editText.setHint(null);
        }
        else
        {
            // For a last-known fix the decoded text is only a hint, so the field stays empty and
            // saveLocationData still falls back to decoder text.
            if (mViewModel.locationDescriptor.isLastKnownLocation)
                editText.setHint(fromDecoder);
            else {
                editText.setText(fromDecoder);
                editText.setHint(null);
            }
        }
    }

    /**
     * Formats with four decimals and a hemisphere letter; 51.5 and -0.25 give "51.5000° N 0.2500°
     * W", the sign given by the letter alone.
     */
    public static String getLocationString(@NonNull double latitude, double longitude)
    {
        // Formatting uses the default locale, so the decimal separator follows the device
        // settings.
        String locationStr = new String();
        locationStr
                += String.format("%.4f", Math.abs(latitude));
        locationStr += "° ";

        // The test is strictly greater than zero, so 0 gives "S", and the same holds for longitude
        // and "W".
        locationStr += (latitude > 0) ? "N" : "S";
        locationStr += " ";
        locationStr
                += String.format("%.4f", Math.abs(longitude));
        locationStr += "° ";
        locationStr += (longitude > 0) ? "E" : "W";
        return locationStr;
    }

    /**
     * Like getLocationString but with the word degrees and Double.toString, so 51.5 gives "51.5
     * degrees N" with a dot whatever the locale.
     */
    public static String getLocationStringAscii(@NonNull double latitude, double longitude)
    {
        String locationStr = new String();
        // Double.toString prints every significant digit and may use exponent form for very small
        // values.
        locationStr += Double.toString(Math.abs(latitude));
        locationStr += " degrees ";

        locationStr += (latitude > 0) ? "N" : "S";
        locationStr += " ";
        locationStr += Double.toString(Math.abs(longitude));
        locationStr += " degrees ";
        locationStr += (longitude > 0) ? "E" : "W";
        return locationStr;
    }

    // Must be called when the fragment is created
    protected void loadLocationData()
    {
        // Reads whatever the report holds; the decoder set stays empty, so saved text comes back
        // as typed input.
        LocationData location_data = InstallationReport.getInstance().getReport().getLocationData();

        // A Location with no provider, built only to carry the stored coordinates, so later code
        // has a non-null location before any fix.
        mViewModel.locationDescriptor.location = new Location((String) null);
        mViewModel.locationDescriptor.location.setLatitude(location_data.getLatitude());
        mViewModel.locationDescriptor.location.setLongitude(location_data.getLongitude());

        mViewModel.fromInput.name = location_data.getName();
        mViewModel.fromInput.street = location_data.getStreet();
        mViewModel.fromInput.city = location_data.getCity();
        mViewModel.jobId = location_data.getJobId();
    }

    /**
     * Writes the current state into the report, replacing any earlier location data.
     */
    protected void saveLocationData()
    {
        Location location = mViewModel.locationDescriptor.location;
        // A null location is saved as 0.0 latitude and longitude.
        double lat = location == null ? 0.0 : location.getLatitude();
        double lon = location == null ? 0.0 : location.getLongitude();

        // Typed text wins per field when non-empty; typed name "" and decoded name "A" saves "A".
        String name = (mViewModel.fromInput.name.isEmpty() ? mViewModel.fromDecoder.name : mViewModel.fromInput.name);
        String street = (mViewModel.fromInput.street.isEmpty() ? mViewModel.fromDecoder.street : mViewModel.fromInput.street);
        String city = (mViewModel.fromInput.city.isEmpty() ? mViewModel.fromDecoder.city : mViewModel.fromInput.city);

        LocationData location_data = new LocationData(
                name,
                street,
                city,
                lat,
                lon
        );
        // The job ID is set apart from the constructor, which takes no job ID argument.
        location_data.setJobId(mViewModel.jobId);

        // Stores the new object in the report each time.
        InstallationReport.getInstance().getReport().setLocation(location_data);
    }

    /**
     * Puts text into the typed or decoded set chosen by source; the location and job ID are
     * replaced for both sources.
     */
    protected void setViewModelData(Location location,
                                    String name,
                                    String street,
                                    String city,
                                    String jobId,
                                    int source)
    {
        mViewModel.locationDescriptor.location = location;
        // Any source other than SOURCE_DECODER is treated as typed input.
        if (source == ViewModel.SOURCE_DECODER)
        {
            mViewModel.fromDecoder.name = name;
            mViewModel.fromDecoder.street = street;
            mViewModel.fromDecoder.city = city;
        }
        else
        {
            mViewModel.fromInput.name = name;
            mViewModel.fromInput.street = street;
            mViewModel.fromInput.city = city;
        }
        // Callers pass the current job ID when they do not mean to change it, as
        // handleDecodedLocation does.
        mViewModel.jobId = jobId;
    }

    /**
     * The host implements this to turn a Location into address text, which it may pass back
     * through handleDecodedLocation.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * last_known tells whether the fix came from getLastLocation; forceUpdate is true only for
         * updates started from the menu.
         */
        void onLocationReceived(Location location, boolean last_known, boolean forceUpdate);
    }

    /**
     * Public so the layout can be chosen in one place; onCreateView inflates it.
     */
    public int getViewId()
    {
        return R.layout.installation_page_location;
    }

    /**
     * Plain holder for the page state; its inner classes are non-static, so each instance owns its
     * own descriptor and text sets.
     */
    static class ViewModel
    {
        /**
         * Marks text as typed by the user; SOURCE_DECODER marks it as set by code.
         */
        static final int SOURCE_INPUT = 0;
        static final int SOURCE_DECODER = 1;

        /**
         * Static, so the flag is shared by every instance of this page; updateUI sets and restores
         * it around its own text writes.
         */
        static int inputSource = SOURCE_INPUT;

        /**
         * Coordinates plus the two flags that steer editTextUpdate.
         */
        class LocationDescriptor
        {
            Location location;
            /**
             * True by default, so until a live fix is decoded, decoded text fills empty fields
             * only as hints.
             */
            boolean isLastKnownLocation = true;
            boolean forceUpdate = false;
        }

        /**
         * Empty strings by default, so the isEmpty checks in saveLocationData and editTextUpdate
         * never see null from here.
         */
        class LocationData
        {
            String name = "";
            String street = "";
            String city = "";
        }

        /**
         * Both text sets exist from the start; fromInput is filled by loadLocationData and the
         * watcher, fromDecoder by handleDecodedLocation.
         */
        LocationDescriptor locationDescriptor = new LocationDescriptor();
        LocationData fromInput = new LocationData();
        LocationData fromDecoder = new LocationData();
        String jobId = "";
    }
}
