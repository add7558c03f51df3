/*
 * Drives a PIN change from the badge screen while logged in with a non-default account. Two
 * entries of the wrong length are each refused with an alert and send nothing. A four-digit PIN is
 * then accepted, and the test checks the screen's result code, the server's users item and the
 * local Config. Last, it lets the main looper run for 30 minutes so the lock screen comes up, and
 * checks which PIN opens it.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.classes.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** Change PIN: from the badge; a PIN of the wrong length is refused, a good one reaches the server and unlocks the app. */
@RunWith(RobolectricTestRunner.class)
public class PincodeChangeTest {

    @Test
    public void newPinIsTakenByTheServerAndUnlocksTheApp() throws Exception {
        // Auto-schedule lets alarms set through AlarmManager fire as the main looper's clock
        // advances, which the idleFor further down relies on to bring up the lock.
        ShadowAlarmManager.setAutoSchedule(true);
        Session session = new Session().loggedIn("leidinggevende1", "Chef456!");
        session.menu(R.id.action_badge);
        session.open(BadgeActivity.class).get().findViewById(R.id.btnChangePin).performClick();
        // The main activity stays stopped until it is restarted after the change has succeeded.
        session.main.pause().stop(); // covered by the badge
        PincodeChangeActivity screen = session.open(PincodeChangeActivity.class).get();

        // "12" has two digits and "123456789" has nine; both bring up the same alert, which is
        // dismissed by its neutral button before the next try.
        for (String wrongLength : new String[] {"12", "123456789"}) {
            change(screen, wrongLength);
            session.alert(R.string.pincode_change_activity_alert_message_too_short).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        }
        // Neither refused PIN produced a changepincode request, so the length check happens before
        // anything is sent.
        assertTrue(session.server.received("changepincode").isEmpty());
        change(screen, "2468");
        session.alert(R.string.pincode_change_activity_alert_message_succes).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        session.waitFor(screen::isFinishing);
        // The screen finishes, with result 119, only after the success alert is dismissed.
        assertEquals(119, shadowOf(screen).getResultCode());
        assertEquals("2468", session.server.items("users").get(1).getString("notification_code"));
        assertEquals("2468", Config.getInstance(session.app).getNotificationCode());

        session.main.restart().start().resume(); // back in the app
        // the app locks after 30 minutes untouched: the old PIN no longer unlocks it, the new one does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        LockActivity lock = session.open(LockActivity.class).get();
        // The old PIN 5678 leaves the lock screen open; only the new PIN makes it finish with
        // result 108.
        session.unlock(lock, "5678");
        assertFalse(lock.isFinishing());
        session.unlock(lock, "2468");
        assertEquals(108, shadowOf(lock).getResultCode());
    }

    /**
     * Always enters 5678 as the current PIN and the same value in the new and repeat fields, so
     * the refused tries differ from the accepted one only in the new PIN's length.
     */
    private static void change(PincodeChangeActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.changePincode_edtCurrentPincode)).setText("5678");
        ((EditText) screen.findViewById(R.id.changePincode_edtNewPincode)).setText(pin);
        ((EditText) screen.findViewById(R.id.changePincode_edtRepeatNewPincode)).setText(pin);
        screen.findViewById(R.id.changePincode_btnChangePincode).performClick();
    }
}
