/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor: the Maps SDK needs the Google Play
 * services app, which can't be had here. Names the drawable a marker would be drawn with; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
