// Stand-in for Google Play services (com.google.android.gms.maps.model.LatLng; not served by any
// registry here): a map position.
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
