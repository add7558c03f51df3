/*
 * Follows one installation's phone number. The number is answered at the first login, kept in
 * Config, and sent to the server together with the installation id. The drawer then shows it
 * read-only. The server later clears it with a newer update time, and a sync brings that empty
 * number to the phone. The next login asks for the number again and sends it in a second
 * sendappinfo while the installation id stays the same.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.classes.PhoneNumberDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Device registration: the phone number asked on a new installation and when it is empty, stored, sent and kept by the server. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    /**
     * The same supervisor logs in both times, so both sendappinfo payloads come from one account.
     */
    private static final String SUPERVISOR = "leidinggevende1";
    private static final String PASSWORD = "Chef456!";

    @Test
    public void phoneNumberIsAskedStoredAndSentWhenNewOrEmpty() throws Exception {
        // a new installation: loggedIn answers the dialog
        Session session = new Session().loggedIn(SUPERVISOR, PASSWORD);
        Config config = Config.getInstance(session.app);
        String installation = config.getInstallationId();
        assertEquals(Session.PHONE_NUMBER, config.getPhoneNumber());
        // The first sendappinfo carries the installation id under the key uiid.
        assertEquals(installation, session.server.received("sendappinfo").get(0).getString("uiid"));
        assertEquals(Session.PHONE_NUMBER, session.server.items("deviceinfo").get(0).getString("phonenumber"));

        // the drawer shows the stored number, which can't be edited there
        session.menu(android.R.id.home);
        // Drawer item 10 opens the phone-number dialog.
        session.drawer(10);
        PhoneNumberDialog shown = (PhoneNumberDialog) ShadowDialog.getLatestDialog();
        assertEquals(Session.PHONE_NUMBER, ((TextView) shown.findViewById(R.id.edtPhonenumber)).getText().toString());
        // A hidden OK button makes the dialog read-only; it can only be closed.
        assertEquals(View.GONE, shown.findViewById(R.id.btnOk).getVisibility());
        shown.findViewById(R.id.btnCloseDialog).performClick();

        // the portal clears the device's number; the next sync brings that, the next login asks again
        session.server.put("deviceinfo", new JSONObject().put("phonenumber", "")
                .put("phonenumber_last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000))));
        session.drawer(1);
        // Waiting until the sync has ended as well keeps the logout from running into a sync still
        // in progress.
        session.waitFor(() -> config.getPhoneNumber().isEmpty() && !session.repository().isSynchronizing());
        session.main.get().getCurrentFragmentType().requireView().findViewById(R.id.btn_status_logout).performClick();
        // Logout asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        session.waitFor(session.main.get()::isFinishing);

        session.relaunch().typeAndLogin(Session.CODE, SUPERVISOR, PASSWORD);
        session.backFromLogin();
        session.enterPhoneNumber("0687654321");
        // Exactly two payloads: one for each login.
        session.waitFor(() -> session.server.received("sendappinfo").size() == 2);
        // The installation id survives logout and relaunch; only the phone number changed.
        assertEquals(installation, config.getInstallationId());
        assertEquals("0687654321", config.getPhoneNumber());
        List<JSONObject> sent = session.server.received("sendappinfo");
        assertEquals("0687654321", sent.get(1).getString("phonenumber"));
        assertEquals("0687654321", session.server.items("deviceinfo").get(0).getString("phonenumber"));
        assertTrue(session.repository().isLoggedIn());
    }
}
