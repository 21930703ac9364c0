// Stand-in for Google Play services' LocationSettingsStates: which providers are usable.
package com.google.android.gms.location;

/**
 * Lacks the Play services network and BLE flags.
 */
public final class LocationSettingsStates {
    private final boolean gpsUsable;
    private final boolean locationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean locationUsable) {
        this.gpsUsable = gpsUsable;
        this.locationUsable = locationUsable;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }
}
