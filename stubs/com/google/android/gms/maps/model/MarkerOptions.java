// Stand-in for Google Play services (com.google.android.gms.maps.model.MarkerOptions; not served by
// any registry here): a marker to place on the map.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng aPosition;
    private String aTitle;

    public MarkerOptions position(LatLng position) {
        aPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        aTitle = title;
        return this;
    }
}
