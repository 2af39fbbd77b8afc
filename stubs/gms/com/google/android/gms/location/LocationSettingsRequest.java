/*
 * Stand-in for Google Play services' LocationSettingsRequest (com.google.android.gms:play-services-location),
 * which needs the Play services app on the device. Only the members this app calls.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
