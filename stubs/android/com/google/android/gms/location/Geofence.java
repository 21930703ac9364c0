// Stand-in for Google Play services' Geofence: a circle watched by GeofencingClient.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Geofences are kept until removed (callers only pass NEVER_EXPIRE). */
        public Builder setExpirationDuration(long millis) {
            return this;
        }

        /** Transitions are sent as soon as a fix shows them. */
        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Geofence build() {
            return new GeofencingClient.Circle(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
