/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException: Play
 * services needs the Google Play services app and its client library, which can't be had here. Declared by
 * ProviderInstaller.installIfNeeded for the app's catch; the stand-in has no repairable state, so it never throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
