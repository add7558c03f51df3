/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: the Maps SDK needs the Google Play
 * services app, which can't be had here. Where the GoogleMap stand-in's camera points and its zoom level.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
