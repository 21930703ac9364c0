// Stand-in for Google Play services' GeofencingEvent: reads back the intent GeofencingClient sends.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(GeofencingClient.EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(GeofencingClient.EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (String id : intent.getStringArrayListExtra(GeofencingClient.EXTRA_IDS)) {
            // These geofences hold only the request id, where Play services gives back the full
            // geofence.
            geofences.add(() -> id);
        }
        return geofences;
    }

    public Location getTriggeringLocation() {
        return intent.getParcelableExtra(GeofencingClient.EXTRA_LOCATION, Location.class);
    }
}
