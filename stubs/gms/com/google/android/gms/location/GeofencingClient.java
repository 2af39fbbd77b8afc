/*
 * Stand-in for Google Play services' GeofencingClient (com.google.android.gms:play-services-location),
 * which needs the Play services app on the device. It keeps the registered circles with their
 * PendingIntent, follows the fixes of the platform LocationManager, and sends the PendingIntent
 * with ENTER and EXIT transitions computed from the distance to each circle. Only the members this
 * app calls.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GeofencingClient {
    // Like the device service, registrations outlive the client that made them.
    private static final List<Registration> registrations = new ArrayList<>();
    private static LocationListener listener;

    private final Context context;
    private final LocationManager locationManager;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        Registration registration = new Registration(request, pendingIntent);
        // This stub never caps registrations, while Play services fails with
        // GEOFENCE_TOO_MANY_GEOFENCES past 100 active geofences per app.
        registrations.add(registration);
        if (listener == null) {
            listener = location -> {
                for (Registration each : new ArrayList<>(registrations)) {
                    each.update(context, location);
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
                    Looper.getMainLooper());
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            registration.update(context, last);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().pendingIntent.equals(pendingIntent)) {
                iterator.remove();
            }
        }
        if (registrations.isEmpty() && listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
        }
        return Tasks.forResult(null);
    }

    private static final class Registration {
        final GeofencingRequest request;
        final PendingIntent pendingIntent;
        final Set<String> inside = new HashSet<>();
        boolean firstFix = true;

        Registration(GeofencingRequest request, PendingIntent pendingIntent) {
            this.request = request;
            this.pendingIntent = pendingIntent;
        }

        void update(Context context, Location location) {
            ArrayList<String> entered = new ArrayList<>();
            ArrayList<String> exited = new ArrayList<>();
            for (Geofence geofence : request.geofences) {
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        geofence.latitude, geofence.longitude, distance);
                boolean isInside = distance[0] <= geofence.radius;
                String id = geofence.getRequestId();
                // On the first fix, an ENTER is sent only when the initial trigger is exactly
                // ENTER. An unset trigger is 0 here, so nothing is sent, while Play services
                // defaults to ENTER with DWELL and would report it.
                if (isInside && inside.add(id)
                        && (!firstFix || request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_ENTER)
                        && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    entered.add(id);
                } else if (!isInside && inside.remove(id)
                        && (geofence.transitionTypes & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    exited.add(id);
                }
            }
            firstFix = false;
            send(context, Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(context, Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }

        private void send(Context context, int transition, ArrayList<String> ids) {
            if (ids.isEmpty()) {
                return;
            }
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
            try {
                pendingIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                registrations.remove(this);
            }
        }
    }
}
