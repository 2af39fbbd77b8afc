/*
 * Stand-in for Google Play services' SettingsClient (com.google.android.gms:play-services-location),
 * which needs the Play services app on the device. The settings meet a request while the platform
 * GPS provider is enabled; otherwise the task fails with a ResolvableApiException whose
 * PendingIntent stands for Play services' dialog that asks to turn location on (its answer comes
 * to the activity that started the resolution for result). Only the members this app calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    /** The action of the intent that stands for the location-settings dialog. */
    public static final String ACTION_LOCATION_SETTINGS_DIALOG =
            "com.google.android.gms.location.stand_in.LOCATION_SETTINGS_DIALOG";

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent dialog = PendingIntent.getActivity(context, 0,
                new Intent(ACTION_LOCATION_SETTINGS_DIALOG), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, dialog)));
    }
}
