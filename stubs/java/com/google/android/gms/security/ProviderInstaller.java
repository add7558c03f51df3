/*
 * Stand-in for Google Play services' com.google.android.gms.security.ProviderInstaller: Play services needs the
 * Google Play services app and its client library, which can't be had here. No security provider is installed; the
 * JVM's own TLS provider is used. As with the real call, a device without Play services gets
 * GooglePlayServicesNotAvailableException.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
    }
}
