/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory: the Maps SDK needs the
 * Google Play services app, which can't be had here.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
