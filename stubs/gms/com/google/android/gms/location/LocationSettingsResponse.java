/*
 * Stand-in for Google Play services' LocationSettingsResponse (com.google.android.gms:play-services-location),
 * which needs the Play services app on the device: the answer that the device's location settings
 * meet a request.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
