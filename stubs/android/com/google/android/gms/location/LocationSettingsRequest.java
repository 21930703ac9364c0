// Stand-in for Google Play services' LocationSettingsRequest: what the location requests need.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    final boolean needsGps;

    private LocationSettingsRequest(boolean needsGps) {
        this.needsGps = needsGps;
    }

    public static final class Builder {
        private boolean needsGps;

        public Builder addLocationRequest(LocationRequest request) {
            needsGps |= request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
            return this;
        }

        /** Only changes the buttons of the real settings dialog. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(needsGps);
        }
    }
}
