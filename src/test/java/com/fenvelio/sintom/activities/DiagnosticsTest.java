/*
 * Opens two drawer items and reads the alert each shows. Item 12's message must hold the build
 * label, the Android id and the stored phone number. Item 20's message must be exactly the
 * device's group name.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Diagnostics: the version dialog and the device groups from the server. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void showsTheVersionInfoAndTheDeviceGroups() {
        Session session = new Session().loggedIn();
        // The home button opens the drawer, so the drawer items can be chosen.
        session.menu(android.R.id.home);

        session.drawer(12);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("STAGING - 1.0"));
        assertTrue(info, info.contains(Phone.ANDROID_ID));
        assertTrue(info, info.contains(Session.PHONE_NUMBER));
        assertTrue(info, info.contains("501"));

        session.drawer(20);
        // Only one group comes from the server, so the whole message equals its name.
        assertEquals("Surveillancewagen 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
