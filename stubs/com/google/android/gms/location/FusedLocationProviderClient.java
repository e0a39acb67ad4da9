// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Positions from the platform's GPS provider, delivered on the caller's looper. */
public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        // Only the GPS provider is asked, with the fastest interval as the minimum time, so
        // priority and interval are ignored, unlike Play services, which picks providers by
        // priority.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f, listener, looper);
        synchronized (listeners) {
            listeners.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
