package com.fenvelio.sintom.tools;

/**
 * Location constants shared by the service, the repository and the screens.
 */
public class SintomConstants {

    /** Ask for a fine (GPS) fix rather than a low-power one. */
    public static final boolean USE_GPS = true;

    /** A fix this much newer or older than the last one (two minutes) replaces it or is ignored. */
    public static final long MAX_DELTA_MS = 2 * 60 * 1000;

    /** Accuracy in metres above which a fix counts as inaccurate; it caps the extra scan radius. */
    public static final int MAX_GPS_ACCURACY = 50;

    /** Location updates: at most one per this many milliseconds, and only after moving this many metres. */
    public static final long MIN_LOCATION_TIME_MS = 10 * 1000;
    public static final float MIN_LOCATION_DISTANCE = 10;
}
