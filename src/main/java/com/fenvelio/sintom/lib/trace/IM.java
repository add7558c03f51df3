package com.fenvelio.sintom.lib.trace;

/**
 * Process-wide mutable state, set from the UI and read by the crash handler when a file is
 * written.
 */
public class IM {
    // Library version
    public static String TRACE_VERSION = "1.1";
    // Version of application
    public static String APP_VERSION = "unknown";
    public static String APP_PACKAGE = "unknown";
    // Path to files directory
    public static String FILES_PATH;
    // remote server url
    public static String TRACE_URL = "https://service.crashlog.example/android/trace.php";

    // Android ssaid
    public static String ANDROID_SSAID = "unknown";
    // Phone's model
    public static String PHONE_MODEL = "unknown";
    // Version number (not name)
    public static String APP_VERSION_CODE = "unknown";
    // Android version
    public static String ANDROID_VERSION = "unknown";

    // user information
    public static String SINTOM_CLIENT_ID = "unknown";
    public static String SINTOM_USER_ID = "unknown";
    public static String SINTOM_DEVICE_ID = "unknown";

    /**
     * Kept current by updateCurrentActivity and updateActiveFragment, and written into every crash
     * file.
     */
    public static String CURRENT_ACTIVITY = "unknown";
    public static String PREVIOUS_FRAGMENT = "unknown";
    public static String ACTIVE_FRAGMENT = "unknown";

    public static String IN_BACKGROUND = "unknown";
}
