/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker: the Maps SDK needs the Google Play services
 * app, which can't be had here. A marker kept in memory by the GoogleMap stand-in; nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String mId;
    private final List<Marker> mMapMarkers;
    private LatLng mPosition;
    private final String mTitle;

    /**
     * mapMarkers is the owning map's marker list; remove() takes the marker out of it.
     */
    public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
        mId = id;
        mPosition = options.position;
        mTitle = options.title;
        mMapMarkers = mapMarkers;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void showInfoWindow() {
        // No map is drawn, so there is no info window to show.
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
