/*
 * Runs a background reverse-geocoding job. startActionGetAddress packs a Location and a
 * ResultReceiver into an intent and enqueues it, and onHandleWork then looks up one address with
 * Geocoder and reports back. On success it sends locality, street and number joined by the line
 * separator; on failure it sends an error message, and both go under RESULT_DATA_KEY. The receiver
 * is stored in a field at the start of onHandleWork, which must happen before
 * handleActionReturnAddress runs.
 */
package tv.lanvalix.unicableclient.localization;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeolocationProviderService extends JobIntentService {

    private static final String TAG = GeolocationProviderService.class.getSimpleName();

    /**
     * JobIntentService expects the same job id for every enqueue of this service class.
     */
    static final int JOB_ID = 1110;

    /**
     * Set at the start of each onHandleWork call and read by handleActionReturnAddress.
     */
    private ResultReceiver mReceiver;

    public static void startActionGetAddress(Context context, Location location, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, GeolocationProviderService.class);

        intent
            .putExtra(GeolocConstants.RECEIVER, resultReceiver)
            .putExtra(GeolocConstants.LOCATION_DATA_EXTRA, location);

        enqueueWork(context, GeolocationProviderService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        mReceiver = intent.getParcelableExtra(GeolocConstants.RECEIVER);
        // Without a receiver nothing can be reported, so the work ends with only a log entry.
        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        Location location = intent.getParcelableExtra(GeolocConstants.LOCATION_DATA_EXTRA);
        if (location == null) {
            String errorMsg = "No location data provided";
            Log.wtf(TAG, errorMsg);
            handleActionReturnAddress(GeolocConstants.FAILURE_RESULT, errorMsg);
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        // Stays empty unless an exception occurs, which lets the empty-result check below tell a
        // failed lookup apart from one that simply found nothing.
        String errMsg = "";

        try {
            addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    1); // Only one address is needed.
        } catch (IOException e) {
            errMsg = "Service not available";

            Log.e(TAG, errMsg, e);

        } catch (IllegalArgumentException e) {
            errMsg = "Invalid coordinates used";

            Log.e(TAG, errMsg + ". Latitude = " + location.getLatitude() + ", Longitude = " + location.getLongitude(), e);
        }

        // Exception messages were already logged, so only the no-address case gets its own message
        // and log entry.
        if (addresses == null || addresses.size() == 0) {
            if (errMsg.isEmpty()) {
                errMsg = "Address not found";

                Log.e(TAG, errMsg);
            }

            handleActionReturnAddress(GeolocConstants.FAILURE_RESULT, errMsg);

        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<>();

            String locality = address.getLocality();
            String street = address.getThoroughfare();
            String number = address.getSubThoroughfare();

            // Missing parts become empty strings so the result always has three lines in the same
            // order; a place without street data gives the locality, an empty line, then the
            // number.
            addressFragments.add(locality != null ? locality : "");
            addressFragments.add(street != null ? street : "");
            addressFragments.add(number != null ? number : "");

            Log.i(TAG, "Address found:\n\t" + locality + ", " + street + ", " + number);

            handleActionReturnAddress(GeolocConstants.SUCCESS_RESULT, TextUtils.join(System.getProperty("line.separator"), addressFragments));
        }
    }

    /**
     * Puts the message under RESULT_DATA_KEY and delivers it with the code to the stored receiver.
     */
    private void handleActionReturnAddress(int resultCode, String result) {
        Bundle bundle = new Bundle();
        bundle.putString(GeolocConstants.RESULT_DATA_KEY, result);
        mReceiver.send(resultCode, bundle);
    }
}
