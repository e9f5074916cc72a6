// Stand-in for Google Play services' fused location provider (a service of the device that can't run
// here): what FusedLocationClient hands each fix to, as a LocationResult.
package fused;

import com.google.android.gms.location.LocationResult;

public class LocationCallback {

    public void b(LocationResult locationResult) {
    }
}
