package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.classes.PinDialog;
import com.fenvelio.sintom.service.ServiceTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Alive and alarm codes: the PIN and the alarm codes reach the server; a missed window colours the indicator and alerts. */
@RunWith(RobolectricTestRunner.class)
public class AliveCodesTest {

    @Test
    public void missedWindowAlertsAndCodesReachTheServer() throws Exception {
        Session session = new Session();
        // a round type with alive notifications every 8 minutes, a planned round of it offered by message 5
        session.server.put("roundtypes", new JSONObject().put("id", 3).put("name", "Objectronde").put("notification", 1)
                .put("interval", 8).put("round_enabled", 1).put("report_enabled", 0));
        session.server.put("attentionlabels", new JSONObject().put("label_id", 7).put("name", "Verdacht persoon")
                .put("description", "Persoon bij de poort").put("created_on", "2024-01-01 08:00:00"));
        session.server.put("messages", new JSONObject().put("id", 1).put("required", 0));
        MessagesTest.offerPlannedRound(session, 5, 9, 3);
        session.loggedIn();
        MessageActivity screen = MessagesTest.openMessages(session, shadowOf(session.main.get()).getNextStartedActivity());

        // the round starts in the last seconds of minute 58: its window opens at minute 59 and is missed at the full hour
        clockAt(58, 56);
        MessagesTest.startNow(session, screen, 5).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.waitFor(() -> session.repository().getCurrentRoundId() > 0 && indicator(session) == R.drawable.green);
        waitForMinute(session, 59);
        session.waitFor(() -> indicator(session) == R.drawable.orange);
        waitForMinute(session, 0);
        session.waitFor(() -> indicator(session) == R.drawable.red);
        Vibrator vibrator = (Vibrator) session.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertArrayEquals(new long[] {0, 200, 100, 200, 100, 200, 100, 200, 100, 200, 100}, shadowOf(vibrator).getPattern());

        // the PIN is the alive notification
        enterCode(session, "1234");
        session.waitFor(() -> !session.server.received("sendintervalnotification").isEmpty());
        JSONObject alive = session.server.received("sendintervalnotification").get(0);
        assertEquals("1234", alive.getString("code"));
        assertEquals(1, alive.getInt("verified"));
        assertEquals(session.repository().getCurrentRoundId(), alive.getInt("roundid"));
        assertEquals(R.drawable.green, indicator(session));
        assertEquals("Melding verstuurd", MessagesTest.toastText());

        // an alarm code is an alarm notification, and its attention label shows
        enterCode(session, "7");
        session.waitFor(() -> !session.server.received("sendalarmnotification").isEmpty());
        JSONObject alarm = session.server.received("sendalarmnotification").get(0);
        assertEquals("7", alarm.getString("code"));
        assertEquals(session.repository().getCurrentRoundId(), alarm.getInt("roundid"));
        assertEquals("Aandacht: Verdacht persoon", MessagesTest.toastText());
    }

    /** Types the code on the PIN dialog of the alive button and confirms it, once no sync runs (the app drops a sync asked for meanwhile). */
    static void enterCode(Session session, String code) {
        session.settle();
        session.main.get().findViewById(R.id.btn_bb_alivemessagebutton).performClick();
        PinDialog pin = (PinDialog) ShadowDialog.getLatestDialog();
        for (char digit : code.toCharArray()) {
            pin.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
        pin.findViewById(R.id.btnOk).performClick();
        session.waitFor(() -> true);
    }

    /** The drawable the alive indicator shows. */
    static int indicator(Session session) {
        return shadowOf(session.main.get().findViewById(R.id.alive_indicator).getBackground()).getCreatedFromResId();
    }

    /** Sets the phone's time zone so that its clock now shows this minute and second of the eleventh hour, far from midnight. */
    static void clockAt(int minute, int second) {
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (11 * 3600000L + minute * 60000L + second * 1000L - now % 86400000L), "Phone"));
    }

    /** Waits until the phone's clock shows this minute, then runs the service's timer as it fires. */
    static void waitForMinute(Session session, int minute) throws Exception {
        while (Calendar.getInstance().get(Calendar.MINUTE) != minute) {
            long turn = System.currentTimeMillis() + 20000;
            session.waitFor(() -> Calendar.getInstance().get(Calendar.MINUTE) == minute || System.currentTimeMillis() > turn);
        }
        ServiceTest.tick(session.service.get());
    }
}
