// Stand-in for Google Play services (com.google.android.gms.maps.GoogleMap; not served by any
// registry here): the map of a SupportMapFragment. It keeps the markers and the camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final List<MarkerOptions> aMarkers = new ArrayList<>();
    CameraUpdate aCamera;

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        aMarkers.add(options);
    }

    public void clear() {
        aMarkers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        aCamera = update;
    }
}
