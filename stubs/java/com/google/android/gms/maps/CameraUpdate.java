/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: the Maps SDK needs the Google Play services
 * app, which can't be had here. A new camera target, with a new zoom level or null to keep the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
