/*
 * Stand-in for the Google Play services location host (FusedLocationProviderClient, SettingsClient,
 * GoogleApiClient), which needs the Play services app that is not here. Robolectric shadows of
 * LocationServices and GoogleApiClient.Builder answer from the location this machine's Robolectric
 * host is given (the caller's and the application's LocationManager: their last known and
 * simulated GPS / network locations).
 * Registered in src/test/resources/robolectric.properties.
 */
package com.google.android.gms;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ShadowPlayServicesLocation {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    @Implements(LocationServices.class)
    public static class ShadowLocationServices {

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return (FusedLocationProviderClient) client(FusedLocationProviderClient.class, context);
        }

        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            return (FusedLocationProviderClient) client(FusedLocationProviderClient.class, activity);
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Context context) {
            return (SettingsClient) client(SettingsClient.class, context);
        }
    }

    /**
     * Answers the called members of both clients from the host's LocationManager. Robolectric keeps
     * one per context, so the caller's own and the application's are both asked.
     */
    private static Object client(Class<?> type, Context context) {
        Set<LocationManager> managers = new HashSet<>(Arrays.asList(context.getSystemService(LocationManager.class),
                context.getApplicationContext().getSystemService(LocationManager.class)));
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getLastLocation":
                    Location last = null;
                    // Unlike the fused provider, the answer is the fix with the latest time among
                    // the gps and network last known locations of both managers, or null when none
                    // has one.
                    for (LocationManager lm : managers) {
                        for (String provider : PROVIDERS) {
                            Location l = lm.getLastKnownLocation(provider);
                            if (l != null && (last == null || l.getTime() > last.getTime())) last = l;
                        }
                    }
                    return Tasks.forResult(last);
                case "requestLocationUpdates":
                    LocationCallback callback = (LocationCallback) args[1];
                    LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                    listeners.put(callback, listener);
                    Looper looper = args[2] != null ? (Looper) args[2] : Looper.myLooper();
                    for (LocationManager lm : managers) {
                        for (String provider : PROVIDERS) {
                            // Only the request's interval is used, as the minimum time with no
                            // minimum distance; its priority and other settings are ignored, and
                            // each fix from either provider reaches the callback as its own
                            // one-location result.
                            lm.requestLocationUpdates(provider, ((LocationRequest) args[0]).getInterval(), 0f, listener, looper);
                        }
                    }
                    return Tasks.forResult(null);
                case "removeLocationUpdates":
                    LocationListener removed = listeners.remove(args[0]);
                    for (LocationManager lm : managers) {
                        if (removed != null) lm.removeUpdates(removed);
                    }
                    return Tasks.forResult(null);
                case "checkLocationSettings":
                    // Only whether location is on counts, not what the request asks for; when it
                    // is off the task fails with SETTINGS_CHANGE_UNAVAILABLE rather than
                    // RESOLUTION_REQUIRED, so no settings dialog can be offered.
                    if (context.getSystemService(LocationManager.class).isLocationEnabled()) {
                        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
                    }
                    return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                // Any other member, toString included, throws here.
                default:
                    throw new UnsupportedOperationException(method.toString());
            }
        });
    }

    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowGoogleApiClientBuilder {
        @RealObject
        private GoogleApiClient.Builder realBuilder;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return realBuilder;
        }

        @Implementation
        protected GoogleApiClient build() {
            // The built client ignores added APIs and failure listeners, keeping only the
            // connection callbacks in the builder's own list.
            return new LocalApiClient(callbacks);
        }
    }

    /** Connects at once (on the main looper, as the real client calls back) to the host's location service. */
    static class LocalApiClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        LocalApiClient(List<ConnectionCallbacks> callbacks) {
            this.callbacks = callbacks;
        }

        @Override public void connect() {
            if (connected) return;
            // Unlike the real client, isConnected turns true at once and isConnecting is never
            // true; onConnected follows on the main looper, and onConnectionFailed is never
            // called.
            connected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                    if (connected) c.onConnected((Bundle) null);
                }
            });
        }
        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void reconnect() { disconnect(); connect(); }
        @Override public ConnectionResult blockingConnect() { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult blockingConnect(long l, TimeUnit t) { throw new UnsupportedOperationException(); }
        @Override public ConnectionResult getConnectionResult(Api<?> api) { throw new UnsupportedOperationException(); }
        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() { throw new UnsupportedOperationException(); }
        @Override public void dump(String s, FileDescriptor fd, PrintWriter pw, String[] a) { }
        @Override public void registerConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); }
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener l) { }
        @Override public void stopAutoManage(androidx.fragment.app.FragmentActivity a) { }
        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks c) { callbacks.remove(c); }
        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener l) { }
        @Override public boolean hasConnectedApi(Api<?> api) { return connected; }
        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) { return callbacks.contains(c); }
        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) { return false; }
    }
}
