// Stand-in for Google Play services (com.google.android.gms.maps.CameraUpdate; not served by any
// registry here): a camera move: target and zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng aTarget;
    final float aZoom;

    CameraUpdate(LatLng target, float zoom) {
        aTarget = target;
        aZoom = zoom;
    }
}
