/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng: the Maps SDK needs the Google Play services
 * app, which can't be had here. An immutable latitude/longitude pair in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
