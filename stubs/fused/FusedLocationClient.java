// Stand-in for Google Play services' fused location provider (a service of the device that can't run
// here): asks Android's LocationManager for GPS fixes and hands each one to the callback.
package fused;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests GPS updates at the request's interval, delivered on the looper.
     */
    @SuppressLint("MissingPermission")
    public void n(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.b(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, listener, looper);
    }

    /**
     * Removes the updates that n requested for the callback.
     */
    public void m(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
