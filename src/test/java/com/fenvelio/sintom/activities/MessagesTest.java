package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Messages: the server's messages show, are accepted, hold the screen while required, and answer planning offers. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void messagesAreShownAcceptedAndPlanningOffersAnswered() throws Exception {
        Session session = new Session();
        // a planned closing round (no start report) offered by message 3, a planned evening round offered by message 4
        offerPlannedRound(session, 3, 8, 2);
        session.server.put("messages", message(4, 3));
        session.loggedIn();

        // after the first sync the required message opens the message screen
        MessageActivity screen = openMessages(session, shadowOf(session.main.get()).getNextStartedActivity());
        ListView list = screen.findViewById(R.id.listview_messages);
        assertEquals(4, list.getCount());
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals("Er staan nog verplichte berichten open!", toastText());

        // later (4) and reject (2) reach the server and ask for the planning
        row(session, list, 4).findViewById(R.id.btn_start_round_later).performClick();
        row(session, list, 2).findViewById(R.id.btn_reject_round).performClick();
        session.waitFor(() -> accepted(session, 2) != null && accepted(session, 4) != null && !session.repository().isSynchronizing());
        assertEquals(2, accepted(session, 4).getInt("planning_accepted_status"));
        assertEquals(-1, accepted(session, 2).getInt("planning_accepted_status"));
        assertFalse(session.server.received("requestsyncplanning").isEmpty());

        // the required message is accepted, and the screen may close
        row(session, list, 1).findViewById(R.id.cb_message_accepted).performClick();
        screen.findViewById(R.id.btn_send_accepted).performClick();
        session.waitFor(() -> accepted(session, 1) != null);
        assertEquals(1, accepted(session, 1).getInt("message_read"));
        assertEquals(1, new MessageDatasource(session.repository().getDatabase()).getMessage(1).getIsRead());
        assertTrue(screen.isFinishing());
        shadowOf(session.main.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // from the menu again: open messages are only the offer still unanswered
        session.menu(R.id.action_message);
        MessageActivity again = openMessages(session, shadowOf(session.main.get()).getNextStartedActivity());
        list = again.findViewById(R.id.listview_messages);
        shadowOf(again).clickMenuItem(R.id.action_toggle_drawer_messages);
        ListView drawer = again.findViewById(R.id.messages_right_drawer);
        session.waitFor(() -> drawn(again) && ((DrawerLayout) again.findViewById(R.id.message_activity)).isDrawerOpen(Gravity.END));
        drawer.performItemClick(drawer.getChildAt(0), 0, 1);
        session.waitFor(() -> drawn(again) && again.getMessageFilter() == 0);
        assertEquals(1, list.getCount());

        // start now: the screen closes and the planned round starts in the app
        startNow(session, again, 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        session.waitFor(() -> session.repository().getCurrentRoundId() > 0);
        assertEquals(8, session.repository().GetCurrentOriginalPlannedRoundId());
        assertEquals(View.VISIBLE, session.main.get().findViewById(R.id.btn_bb_activeround).getVisibility());
        session.waitFor(() -> accepted(session, 3) != null);
        assertEquals(1, accepted(session, 3).getInt("planning_accepted_status"));

        // the button bar's messages button opens the messages as well
        while (shadowOf(session.main.get()).getNextStartedActivity() != null) {
            // screens opened before
        }
        session.main.get().findViewById(R.id.btn_bb_messages).performClick();
        openMessages(session, shadowOf(session.main.get()).getNextStartedActivity());
    }

    /** A planned round of the given type, for today, and a message that offers it. */
    static void offerPlannedRound(Session session, int messageId, int roundId, int roundType) throws Exception {
        session.server.put("planningrounds", new JSONObject().put("id", roundId).put("name", "Ronde " + roundId)
                .put("activation_date", "2024-01-01").put("delete_date", "2099-12-31")
                .put("day", Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).put("round_type", roundType)
                .put("surveillant_id", 101).put("alt_start", 0).put("alt_span", 1439));
        session.server.put("messages", message(messageId, roundId));
    }

    static JSONObject message(int id, int plannedRoundId) throws Exception {
        return new JSONObject().put("id", id).put("entry_date", "2024-01-01 08:00:00").put("created_by", 102)
                .put("start_date", "2024-01-01 00:00:00").put("end_date", "").put("subject", "Ronde " + plannedRoundId)
                .put("message", "Wil je deze ronde lopen?").put("document_id", 0).put("user_id", 101).put("vehicle_id", 0).put("only_once", 1).put("required", 0)
                .put("message_read", 0).put("date_read", "").put("day_mask", 127).put("interval_weeks", 1)
                .put("start_time", 0).put("timespan", 1440).put("planning_round_id", plannedRoundId).put("planning_accepted_status", 0);
    }

    /** Starts the message again that the app asked for, as the system does. */
    static MessageActivity openMessages(Session session, Intent intent) {
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        MessageActivity again = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        session.waitFor(() -> true);
        return again;
    }

    /** Presses "start now" on the message's row; the screen closes and the app asks to start the planned round. */
    static AlertDialog startNow(Session session, MessageActivity screen, long messageId) {
        row(session, screen.findViewById(R.id.listview_messages), messageId).findViewById(R.id.btn_start_round_now).performClick();
        assertEquals(2, shadowOf(screen).getResultCode());
        shadowOf(session.main.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        session.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The row of the list that shows this message, scrolled into view. */
    static View row(Session session, ListView list, long messageId) {
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemIdAtPosition(position) == messageId) {
                list.setSelection(position);
                int p = position;
                session.waitFor(() -> p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition());
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no message " + messageId);
    }

    /** What the server took for this message (the last confirmation of it), or null. */
    static JSONObject accepted(Session session, long messageId) {
        JSONObject found = null;
        for (JSONObject payload : session.server.received("updatemessages")) {
            for (int i = 0; i < payload.optJSONArray("messages").length(); i++) {
                if (payload.optJSONArray("messages").optJSONObject(i).optLong("message_id") == messageId) {
                    found = payload.optJSONArray("messages").optJSONObject(i);
                }
            }
        }
        return found;
    }

    /** Draws the screen, as its frames drive the drawer's animation. */
    static boolean drawn(Activity screen) {
        screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return true;
    }

    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
