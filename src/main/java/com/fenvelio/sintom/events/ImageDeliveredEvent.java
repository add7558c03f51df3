/*
 * Immutable message about a delivered image: its file name, request code, id, capture time and GPS
 * location.
 */
package com.fenvelio.sintom.events;

import android.location.Location;

import java.util.Date;

/**
 * Generic Eventbus message for image capture actions.
 * Due to a thread postMessage to the UI.
 */
public class ImageDeliveredEvent {
    public final String fileName;
    public final int requestCode;
    public final long imageId;
    public final Location gpsLocation;
    public final Date timestamp;

    /**
     * The timestamp comes before the location here, the reverse of the field order, so arguments
     * must follow this signature.
     */
    public ImageDeliveredEvent(final String fileName,
                               final int requestCode,
                               final long imageId,
                               final Date timestamp,
                               final Location gpsLocation) {
        this.fileName = fileName;
        this.requestCode = requestCode;
        this.imageId = imageId;
        this.gpsLocation = gpsLocation;
        this.timestamp = timestamp;
    }
}
