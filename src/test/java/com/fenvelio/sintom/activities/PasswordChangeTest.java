/*
 * Checks a password change started from the badge screen, for the user "leidinggevende1". A wrong
 * current password gets an alert and leaves the server's password and the screen as they were. The
 * right one ends the screen with result 117 and changes the password on the server. It also stores
 * a SHA-1 of code, user and new password in the config for an offline login. After a logout and
 * relaunch, the old password is refused and the new one logs in with result 101.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.lib.utils.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Change password: from the badge; a wrong old password is refused, the right one changes it for the next login. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {
    /**
     * User whose password is changed; the server's users item 1 holds this user's password.
     */
    private static final String USER = "leidinggevende1";
    private static final String OLD = "Chef456!";
    private static final String NEW = "Nieuw-789";

    @Test
    public void passwordChangedFromTheBadgeIsTheOneOfTheNextLogin() throws Exception {
        // Logs in with the old password, so the change screen can check it.
        Session session = new Session().loggedIn(USER, OLD);
        session.menu(R.id.action_badge);
        // The badge menu item starts the badge screen, and its change-password button starts the
        // password screen.
        BadgeActivity badge = session.open(BadgeActivity.class).get();
        badge.findViewById(R.id.btnChangePassword).performClick();
        PasswordChangeActivity screen = session.open(PasswordChangeActivity.class).get();

        // A wrong current password; the alert must be dismissed before the next try.
        change(screen, "Chef123!");
        session.alert(R.string.password_change_activity_alert_message_old_pwd_incorrect).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(screen.isFinishing());
        // The refused change leaves the server's password as it was.
        assertEquals(OLD, session.server.items("users").get(1).getString("password"));

        change(screen, OLD);
        session.alert(R.string.password_change_activity_alert_message_succes).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        session.waitFor(screen::isFinishing);
        assertEquals(117, shadowOf(screen).getResultCode());
        assertEquals(NEW, session.server.items("users").get(1).getString("password"));
        // The stored value is the SHA-1 of code, user and new password concatenated.
        assertEquals(Crypto.sha1(Session.CODE + USER + NEW), Config.getInstance(session.app).getCrc()); // for an offline login

        // log out from the dashboard and in again: the old password is refused, the new one taken
        session.main.get().getCurrentFragmentType().requireView().findViewById(R.id.btn_status_logout).performClick();
        session.alert(R.string.exit_dlg_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        session.waitFor(session.main.get()::isFinishing);
        // A fresh login screen gets the old password first, which the server now refuses.
        session.relaunch().typeAndLogin(Session.CODE, USER, OLD);
        session.alert(R.string.login_error).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        session.typeAndLogin(Session.CODE, USER, NEW);
        assertEquals(101, shadowOf(session.login).getResultCode());
    }

    /**
     * Fills the current-password field with the given value and both new-password fields with NEW,
     * then presses change.
     */
    private static void change(PasswordChangeActivity screen, String old) {
        ((EditText) screen.findViewById(R.id.changePassword_edtCurrentPassword)).setText(old);
        ((EditText) screen.findViewById(R.id.changePassword_edtNewPassword)).setText(NEW);
        ((EditText) screen.findViewById(R.id.changePassword_edtRepeatNewPassword)).setText(NEW);
        screen.findViewById(R.id.changePassword_btnChangePassword).performClick();
    }
}
