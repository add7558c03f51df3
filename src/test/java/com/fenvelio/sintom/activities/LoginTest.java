package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login: a screen turned during its status check leaves one polling, an empty field is caught before the server, a wrong password is refused, the right one gets in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void guardLogsInAfterAnEmptyFieldAndAWrongPassword() throws Exception {
        Session session = new Session();
        // a login screen turned while the server holds its status check: only the new screen polls on, every 10 s
        ActivityController<LoginActivity> turned;
        synchronized (session.server) {
            turned = Robolectric.buildActivity(LoginActivity.class).setup().recreate();
        }
        session.waitFor(() -> session.server.received("getserverstatus").size() >= 3);
        Thread.sleep(1000);
        assertEquals(3, session.server.received("getserverstatus").size());
        turned.pause().stop().destroy();

        String refused = session.loginScreen().getString(R.string.login_error);

        session.typeAndLogin(Session.CODE, Session.GUARD, "");
        assertEquals(refused, dismissAlert());
        assertTrue(session.server.received("gettoken").isEmpty());

        session.typeAndLogin(Session.CODE, Session.GUARD, "welkom123!");
        assertEquals(refused, dismissAlert());
        assertEquals(1, session.server.received("gettoken").size());
        assertTrue(!session.login.isFinishing() && !session.repository().isLoggedIn());

        session.loggedIn();
        assertTrue(session.repository().isLoggedIn());
        assertEquals(101, shadowOf(session.login).getResultCode());
        assertEquals("bewaker1", session.server.received("gettoken").get(1).optString("username"));
    }

    private static String dismissAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        return message;
    }
}
