// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

/** A circular region watched for a position dwelling in it. */
public interface Geofence {
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int loiteringDelay;

        public Builder setRequestId(String requestId) { this.requestId = requestId; return this; }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        // Only DWELL transitions are watched, they never expire, and alerts go out at once.
        public Builder setTransitionTypes(int transitionTypes) { return this; }
        public Builder setExpirationDuration(long durationMillis) { return this; }
        public Builder setNotificationResponsiveness(int responsivenessMillis) { return this; }

        public Builder setLoiteringDelay(int loiteringDelayMillis) { this.loiteringDelay = loiteringDelayMillis; return this; }

        /**
         * Builds with no checks, unlike Play services, whose build() throws when the request id,
         * the region or the transition types are unset, so id-only geofences build here.
         */
        public Geofence build() {
            return new Region(requestId, latitude, longitude, radius, loiteringDelay);
        }
    }

    final class Region implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final int loiteringDelay;

        Region(String requestId, double latitude, double longitude, float radius, int loiteringDelay) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.loiteringDelay = loiteringDelay;
        }

        @Override public String getRequestId() { return requestId; }

        boolean contains(android.location.Location location) {
            float[] distance = new float[1];
            android.location.Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
            return distance[0] <= radius;
        }
    }
}
