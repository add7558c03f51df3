package com.fenvelio.sintom;

/**
 * Build flags (what the Android build would generate).
 */
public final class BuildConfig {
    /** Set to make the app and its service wait for a debugger at start. */
    public static final boolean WAIT_FOR_DEBUG = false;
}
