/*
 * Exercises rejecting planned rounds against the test server. A second planning for today is added
 * to the server data before login, withdrawn after the app has listed it, and then rejected, which
 * must end in an error dialog. Today's regular planning is then rejected and must sync back marked
 * as rejected. The server fake both holds the portal's items and records every request, so
 * assertions can read either side.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.tapRow;
import static com.fenvelio.sintom.fragments.Steps.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Reject a planned round: a planning the portal withdrew meanwhile, then today's planning. */
@RunWith(RobolectricTestRunner.class)
public class RejectRoundTest {

    @Test
    public void guardRejectsPlannedRounds() throws Exception {
        Session s = new Session();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Builds the extra planning from today's entry, which sits at index weekday minus one,
        // gives it id 8 and its own name, and stores it as a separate planning.
        JSONObject extra = s.server.items("planningrounds").get(today - 1).put("id", 8).put("name", "Extra ronde");
        s.server.put("planningrounds", extra);
        // Links planning 8 to contract 1 on today's weekday, which puts it in the shift's list
        // beside the regular planning, as the count of 2 below shows.
        s.server.put("planningroundcontracts", new JSONObject().put("id", 8).put("planning_round_id", 8).put("contract_id", 1).put("contract_day", today));
        s.loggedIn();
        Steps.inShiftFromList(s);
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        // Drawer entry 1 switches the round list to all plannings.
        s.drawer(1);
        assertEquals(2, ((ListView) view(s, R.id.listview_round)).getCount());

        // The planning is removed only on the server, so the app still lists it and sends the
        // rejection for an id the server no longer has.
        s.server.remove("planningrounds", 8); // the portal withdraws it
        tapRow(s, R.id.listview_round, row(s, "Extra ronde"));
        click(s, R.id.btn_reject_round);
        s.answer(AlertDialog.BUTTON_POSITIVE);
        // Waits until the rejection request has arrived and an error dialog is showing.
        s.waitFor(() -> s.server.received("rejectplanning").size() == 1 && Steps.dialog() != null);
        assertEquals("Weigeren mislukt", shadowOf((AlertDialog) Steps.dialog()).getTitle().toString());
        // Closing the error dialog returns the app to the round list, screen type 10.
        s.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(10, screen(s));
        s.drawer(1); // the screen came back on the shift's plannings
        // After the failed rejection, only the regular planning is still listed.
        assertEquals(1, ((ListView) view(s, R.id.listview_round)).getCount());
        tapRow(s, R.id.listview_round, row(s, "Avondronde De Poort"));
        click(s, R.id.btn_reject_round);
        s.answer(AlertDialog.BUTTON_POSITIVE);
        s.waitFor(() -> s.server.received("rejectplanning").size() == 2);
        // The rejection names today's planning by its id, which in this server data equals the
        // weekday number.
        assertEquals(today, s.server.received("rejectplanning").get(1).getLong("planning_round_id"));
        // The server records 101, the logged-in user, as the one who rejected the planning.
        assertEquals(101, s.server.items("planningrounds").get(today - 1).getLong("planning_rejected_by"));
        // Waits for the sync to finish so the list shows the planning as the server now has it.
        s.waitFor(() -> !s.repository().isSynchronizing());
        s.drawer(1); // the synced planning comes back marked as rejected; the withdrawn one is gone
        ListView list = view(s, R.id.listview_round);
        assertEquals(1, list.getCount());
        // The rejected marker is visible on the only remaining row.
        assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.iv_rejected).getVisibility());
    }

    /**
     * Finds the row whose name label matches exactly by building each row through the adapter; if
     * no row matches, it fails the test with an AssertionError. contentEquals compares against the
     * label's CharSequence directly.
     */
    private static int row(Session s, String name) {
        ListView list = view(s, R.id.listview_round);
        for (int i = 0; i < list.getCount(); i++) {
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.sr_round_name);
            if (label != null && name.contentEquals(label.getText())) {
                return i;
            }
        }
        throw new AssertionError("no planning " + name);
    }
}
