// Stand-in for Google Play services' fused location provider (a service of the device that can't run
// here): gives the FusedLocationClient stand-in, which hands on to Android's LocationManager.
package fused;

import android.content.Context;

public class LocationServices {

    public static FusedLocationClient a(Context context) {
        return new FusedLocationClient(context);
    }
}
