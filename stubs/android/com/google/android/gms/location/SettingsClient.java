// Stand-in for Google Play services' SettingsClient: checks the device's location settings through
// Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = context.getSystemService(LocationManager.class);
    }

    /**
     * Succeeds when location is on (and, for a high-accuracy request, the GPS provider too); else
     * fails with a ResolvableApiException that opens the location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean on = manager.isLocationEnabled();
        boolean gps = on && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = on && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!on || request.needsGps && !gps) {
            return Task.forException(new ResolvableApiException(
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED"));
        }
        return Task.forResult(new LocationSettingsResponse(new LocationSettingsStates(gps, gps || network)));
    }
}
