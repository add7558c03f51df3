/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback: the Maps SDK needs the Google Play
 * services app, which can't be had here.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
