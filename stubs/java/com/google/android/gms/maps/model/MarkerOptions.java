/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions: the Maps SDK needs the Google Play
 * services app, which can't be had here. Collects what GoogleMap.addMarker puts on the new Marker.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        // Nothing is drawn, so the icon is not kept.
        return this;
    }
}
