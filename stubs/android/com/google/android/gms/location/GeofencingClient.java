// Stand-in for Google Play services' geofencing client: the circles are kept once per process and
// checked against each fix of Android's LocationManager GPS provider.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingClient {
    static final String EXTRA_ERROR = "gms.geofence.error";
    static final String EXTRA_TRANSITION = "gms.geofence.transition";
    static final String EXTRA_IDS = "gms.geofence.ids";
    static final String EXTRA_LOCATION = "gms.geofence.location";

    static final class Circle implements Geofence {
        final String id;
        final double latitude;
        final double longitude;
        final float radius;
        final int transitionTypes;

        Circle(String id, double latitude, double longitude, float radius, int transitionTypes) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return id;
        }
    }

    /** A kept circle; inside is null until a fix has been checked against it. */
    private static final class Kept {
        final Circle circle;
        final int initialTrigger;
        final PendingIntent intent;
        Boolean inside;

        Kept(Circle circle, int initialTrigger, PendingIntent intent) {
            this.circle = circle;
            this.initialTrigger = initialTrigger;
            this.intent = intent;
        }
    }

    /**
     * Geofences are kept only in this process and are lost with it, while Play services keeps an
     * app's geofences across its process restarts until they are removed or the device reboots.
     */
    private static final Map<String, Kept> kept = new LinkedHashMap<>();
    private static Context appContext;
    private static LocationListener listener;

    GeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        synchronized (kept) {
            // A new application object stands for a new process, which keeps nothing.
            if (app != appContext) {
                stopListening();
                kept.clear();
                appContext = app;
            }
        }
    }

    /** Fails with GEOFENCE_NOT_AVAILABLE while location or the GPS provider is off. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        LocationManager manager = appContext.getSystemService(LocationManager.class);
        if (!manager.isLocationEnabled() || !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            int code = GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE;
            return Task.forException(new ApiException(code, GeofenceStatusCodes.getStatusCodeString(code)));
        }
        synchronized (kept) {
            for (Geofence geofence : request.geofences) {
                kept.put(geofence.getRequestId(), new Kept((Circle) geofence, request.initialTrigger, intent));
            }
            if (listener == null) {
                listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        check(location);
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        notAvailable();
                    }
                };
                // Only GPS fixes are checked, as often as the provider gives them, where Play
                // services also draws on network location.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
            }
        }
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            check(last);
        }
        return Task.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (kept) {
            kept.keySet().removeAll(requestIds);
            if (kept.isEmpty()) {
                stopListening();
            }
        }
        return Task.forResult(null);
    }

    /**
     * Sends one intent per PendingIntent and transition for the circles the fix entered or left. A
     * circle's first check sends only what its request's initial trigger asks for (the trigger flags
     * have the same values as the transitions).
     */
    private static void check(Location location) {
        Map<List<Object>, ArrayList<String>> events = new LinkedHashMap<>();
        float[] distance = new float[1];
        synchronized (kept) {
            for (Kept k : kept.values()) {
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        k.circle.latitude, k.circle.longitude, distance);
                // Only enter and exit are worked out here, from the fix's position against the
                // radius; Play services also sends dwell transitions.
                boolean inside = distance[0] <= k.circle.radius;
                if (k.inside == null || k.inside != inside) {
                    int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                    if (((k.inside == null ? k.initialTrigger : k.circle.transitionTypes) & transition) != 0) {
                        events.computeIfAbsent(Arrays.asList(k.intent, transition), key -> new ArrayList<>()).add(k.circle.id);
                    }
                    k.inside = inside;
                }
            }
        }
        for (Map.Entry<List<Object>, ArrayList<String>> event : events.entrySet()) {
            send((PendingIntent) event.getKey().get(0), new Intent()
                    .putExtra(EXTRA_TRANSITION, (int) event.getKey().get(1))
                    .putStringArrayListExtra(EXTRA_IDS, event.getValue())
                    .putExtra(EXTRA_LOCATION, location));
        }
    }

    /** The GPS provider was turned off: every geofence is dropped and its PendingIntent told. */
    private static void notAvailable() {
        Set<PendingIntent> intents = new LinkedHashSet<>();
        synchronized (kept) {
            for (Kept k : kept.values()) {
                intents.add(k.intent);
            }
            kept.clear();
            stopListening();
        }
        for (PendingIntent intent : intents) {
            send(intent, new Intent().putExtra(EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    private static void stopListening() {
        if (listener != null) {
            appContext.getSystemService(LocationManager.class).removeUpdates(listener);
            listener = null;
        }
    }

    private static void send(PendingIntent intent, Intent fillIn) {
        try {
            intent.send(appContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // the app cancelled it: nobody to tell
        }
    }
}
