/*
 * Stand-in for Google Play services' LocationRequest (com.google.android.gms:play-services-location),
 * which needs the Play services app on the device. Only the members this app calls; the settings
 * check of this stand-in (SettingsClient) asks for the GPS provider, as high accuracy needs.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
