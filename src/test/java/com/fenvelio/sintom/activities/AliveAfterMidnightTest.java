package com.fenvelio.sintom.activities;

import static com.fenvelio.sintom.activities.AliveCodesTest.clockAt;
import static com.fenvelio.sintom.activities.AliveCodesTest.indicator;
import static com.fenvelio.sintom.activities.AliveCodesTest.waitForMinute;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Alive windows of a round that runs past midnight: the new day's first window opens as any other. */
@RunWith(RobolectricTestRunner.class)
public class AliveAfterMidnightTest {

    @Test
    public void aliveWindowOpensAfterMidnight() throws Exception {
        Session session = new Session();
        // a round type with alive notifications every 6 minutes: the day's first window is 00:01 to 00:06
        session.server.put("roundtypes", new JSONObject().put("id", 3).put("name", "Objectronde").put("notification", 1)
                .put("interval", 6).put("round_enabled", 1).put("report_enabled", 0));
        session.server.put("messages", new JSONObject().put("id", 1).put("required", 0));
        MessagesTest.offerPlannedRound(session, 5, 9, 3);
        session.loggedIn();
        MessageActivity screen = MessagesTest.openMessages(session, shadowOf(session.main.get()).getNextStartedActivity());

        // the round starts, and so counts as reported, ten seconds before midnight
        clockAt(59, 50);
        TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getRawOffset() + 12 * 3600000, "Phone"));
        MessagesTest.startNow(session, screen, 5).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.waitFor(() -> session.repository().getCurrentRoundId() > 0 && indicator(session) == R.drawable.green);
        waitForMinute(session, 1);
        session.waitFor(() -> indicator(session) == R.drawable.orange);
    }
}
