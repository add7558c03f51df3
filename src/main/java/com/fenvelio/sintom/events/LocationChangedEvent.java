package com.fenvelio.sintom.events;

import android.location.Location;

/**
 * Generic Eventbus message for location changes.
 * Due to a thread postMessage to the UI.
 */
public class LocationChangedEvent {
    /**
     * The Location object is shared with the sender, not copied.
     */
    public final Location location;

    public LocationChangedEvent(final Location location) {
        this.location = location;
    }
}
