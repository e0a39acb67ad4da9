// Stand-in for Google Play services location: the device's location services.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The geofences registered on the device. A position that stays inside a geofence for its
 * loitering delay sends its PendingIntent with a DWELL event, once per stay.
 */
public class GeofencingClient {
    static final int MAX_GEOFENCES = 100;
    /**
     * Geofences live only in this static map and are lost when the app's process ends, unlike Play
     * services, which keeps them registered after that.
     */
    private static final Map<String, Watch> watches = new LinkedHashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static LocationListener listener;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        // Only fine location is checked, unlike Play services, which also requires
        // ACCESS_BACKGROUND_LOCATION on Android 10 and later.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs " + Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        synchronized (watches) {
            int total = watches.size();
            for (Geofence geofence : request.geofences) {
                if (!watches.containsKey(geofence.getRequestId())) total++;
            }
            if (total > MAX_GEOFENCES) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
            }
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            for (Geofence geofence : request.geofences) {
                Watch watch = new Watch((Geofence.Region) geofence, pendingIntent);
                cancel(watches.put(geofence.getRequestId(), watch));
                if (last != null && request.initialTrigger == GeofencingRequest.INITIAL_TRIGGER_DWELL) watch.update(last);
            }
            if (listener == null) {
                listener = GeofencingClient::onLocationChanged;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, Looper.getMainLooper());
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> ids) {
        synchronized (watches) {
            for (String id : ids) cancel(watches.remove(id));
            stopWhenEmpty();
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (watches) {
            Iterator<Watch> iterator = watches.values().iterator();
            while (iterator.hasNext()) {
                Watch watch = iterator.next();
                if (watch.pendingIntent.equals(pendingIntent)) {
                    cancel(watch);
                    iterator.remove();
                }
            }
            stopWhenEmpty();
        }
        return Tasks.forResult(null);
    }

    private void stopWhenEmpty() {
        if (watches.isEmpty() && listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }

    private static void cancel(Watch watch) {
        if (watch != null) handler.removeCallbacks(watch);
    }

    private static void onLocationChanged(Location location) {
        synchronized (watches) {
            for (Watch watch : watches.values()) watch.update(location);
        }
    }

    /** One geofence: whether the device is inside it, and the DWELL alert due for this stay. */
    private class Watch implements Runnable {
        final Geofence.Region region;
        final PendingIntent pendingIntent;
        boolean inside;

        Watch(Geofence.Region region, PendingIntent pendingIntent) {
            this.region = region;
            this.pendingIntent = pendingIntent;
        }

        void update(Location location) {
            // Only DWELL is ever reported, unlike Play services, which also sends ENTER and EXIT
            // transitions.
            boolean nowInside = region.contains(location);
            if (nowInside && !inside) {
                handler.postDelayed(this, region.loiteringDelay);
            } else if (!nowInside) {
                handler.removeCallbacks(this);
            }
            inside = nowInside;
        }

        @Override
        public void run() {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(region.requestId);
            Intent event = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_DWELL)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids);
            try {
                pendingIntent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                Log.w("GeofencingClient", "geofence " + region.requestId + " dropped: its PendingIntent is cancelled");
                removeGeofences(ids);
            }
        }
    }
}
