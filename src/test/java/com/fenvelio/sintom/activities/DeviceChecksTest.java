package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device checks: the connection indicator follows the network, missing permissions are asked for, GPS off is asked
 * to be switched on, and without Play services or Maps the app says so and logs out (NFC off: DeviceChecksNfcTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {

    @Test
    public void deviceStateIsCheckedAndEnforced() throws Exception {
        Session session = new Session().loggedIn();
        MainActivity main = session.main.get();

        // the network goes away and comes back, as the system broadcasts it; a tap on the indicator tells the state
        ConnectivityManager connectivity = (ConnectivityManager) session.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        session.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        session.waitFor(() -> connection(main) == R.drawable.disconnect);
        main.findViewById(R.id.connection_indicator).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).endsWith(": Geen internetverbinding"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        session.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        session.waitFor(() -> connection(main) == R.drawable.connect);
        main.findViewById(R.id.connection_indicator).performClick();
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Verbonden"));
        ShadowDialog.getLatestDialog().dismiss();

        // without the phone permission a sync asks for it, and once granted syncs everything
        shadowOf(session.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        session.menu(android.R.id.home);
        session.drawer(1);
        session.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("Telefoonstatus"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(9, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        int syncs = session.server.received("requestsync").size();
        shadowOf(session.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(9, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        session.waitFor(() -> session.server.received("requestsync").size() > syncs && !session.repository().isSynchronizing());

        // GPS switched off: the app's 5-minute alarm asks to switch it on, and the settings screen opens
        LocationManager location = (LocationManager) session.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "sintom-alarm-message".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertEquals(5 * 60000L, alarm.interval);
                alarms.fireAlarm(alarm);
            }
        }
        session.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("GPS staat uit. Wilt u de locatie-instellingen openen?", message(ShadowDialog.getLatestDialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.waitFor(() -> true);
        Intent settings = started(main, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(settings, 0, null);
        session.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(session.repository().isLoggedIn());

        // Play services and Google Maps removed while the app was away: back in it, their store pages open and the app logs out
        session.main.pause();
        shadowOf(session.app.getPackageManager()).removePackage("com.google.android.gms");
        shadowOf(session.app.getPackageManager()).removePackage("com.google.android.apps.maps");
        session.main.resume();
        List<String> stores = Arrays.asList(started(main, Intent.ACTION_VIEW).getDataString(), started(main, Intent.ACTION_VIEW).getDataString());
        assertTrue(stores.containsAll(Arrays.asList("market://details?id=com.google.android.gms", "market://details?id=com.google.android.apps.maps")));
        session.waitFor(() -> !session.server.received("logout").isEmpty() && main.isFinishing());
    }

    /** The drawable the connection indicator shows. */
    static int connection(MainActivity main) {
        return shadowOf(((ImageButton) main.findViewById(R.id.connection_indicator)).getDrawable()).getCreatedFromResId();
    }

    static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** An activity the app started with this action, latest first (others it started are passed over). */
    static Intent started(MainActivity main, String action) {
        List<Intent> passed = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
            passed.add(intent);
        }
        throw new AssertionError("not started: " + action + ", only " + passed);
    }
}
