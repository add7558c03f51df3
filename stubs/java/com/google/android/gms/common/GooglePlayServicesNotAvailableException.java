/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException: Play
 * services needs the Google Play services app and its client library, which can't be had here. Thrown by the
 * ProviderInstaller stand-in when the Play services package is not installed.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available (status " + errorCode + ")");
    }
}
