// Stand-in for Google Play services (com.google.android.gms.maps.OnMapReadyCallback; not served by
// any registry here): told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
