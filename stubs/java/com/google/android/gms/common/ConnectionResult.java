/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: Play services needs the Google
 * Play services app and its client library, which can't be had here. Only the status codes the app compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
