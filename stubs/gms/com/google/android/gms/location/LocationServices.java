/*
 * Stand-in for Google Play services' LocationServices (com.google.android.gms:play-services-location),
 * which needs the Play services app on the device. Only the members this app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
