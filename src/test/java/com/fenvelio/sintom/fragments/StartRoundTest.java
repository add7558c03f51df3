/*
 * Starts today's planned round from the round list, then an unplanned round of another type,
 * checking the screens, the local round records and the rounds the test server holds. The planning
 * used has the weekday number as its id, so the test finds it by today's weekday. Starting the
 * second round while the first is still open goes through the first round's end report and a
 * confirmation. Both rounds must then be on the server, the first one with an end time.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.rounds;
import static com.fenvelio.sintom.fragments.Steps.scans;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.tapRow;
import static com.fenvelio.sintom.fragments.Steps.text;
import static com.fenvelio.sintom.fragments.Steps.tick;
import static com.fenvelio.sintom.fragments.Steps.view;
import static com.fenvelio.sintom.fragments.Steps.visits;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.CurrentRound;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** Choose and start a round: today's planned round, then an unplanned round of a chosen type. */
@RunWith(RobolectricTestRunner.class)
public class StartRoundTest {

    @Test
    public void guardStartsPlannedAndUnplannedRounds() throws Exception {
        Session s = Steps.inShift();
        long today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); // the planning of this weekday
        assertEquals(10, screen(s));
        s.answer(AlertDialog.BUTTON_NEGATIVE); // the type choice that opens when the shift plans no round
        ListView list = view(s, R.id.listview_round);
        // The list starts empty and shows the planning only after drawer entry 1 switches the
        // filter to all plannings.
        assertEquals(0, list.getCount());
        s.drawer(1);
        assertEquals("Alle planningen", text(s, R.id.tv_planning_round_filter));
        assertEquals(1, list.getCount());

        tapRow(s, list, 0);
        // Tapping the planning opens its details on screen type 11, which lists its two objects.
        assertEquals(11, screen(s));
        assertEquals("Avondronde De Poort", text(s, R.id.round_name));
        assertEquals("1 - Surveillanceronde", text(s, R.id.round_type_name));
        assertEquals(2, ((ListView) view(s, R.id.listview_round_objects)).getCount());
        click(s, R.id.btn_start_round);
        // Starting opens the start-of-round list, and ticking item 1 and saving starts the round.
        assertEquals("Start ronde", text(s, R.id.lbl_list_name));
        tick(s, 1);
        click(s, R.id.btn_save_incident_report);
        // Waits until the start has set a current round id.
        s.waitFor(() -> s.repository().getCurrentRoundId() > 0);

        CurrentRound planned = rounds(s).get(0);
        assertEquals(today, planned.getPlannedRoundId());
        // One visit record is created for each of the round's two objects.
        assertEquals(2, visits(s, planned.getId()).size());
        // The first stored scan carries barcode 93000001.
        assertEquals("93000001", scans(s).get(0).getBarcode());
        JSONObject open = s.server.items("rounds").get(0);
        // The server's round id is both the app's current round id and the id kept on the local
        // round.
        assertEquals(open.getLong("round_id"), s.repository().getCurrentRoundId());
        assertEquals(open.getLong("round_id"), planned.getRoundId());
        assertEquals(today, open.getLong("plannedround_id"));
        // An empty end time marks the round as still open on the server.
        assertEquals("", open.getString("end_time"));

        // an unplanned round of another type, from the round dashboard; the planned round ends first
        s.menu(android.R.id.home);
        click(s, R.id.btn_ronde);
        click(s, R.id.btn_ronde_start);
        assertEquals(10, screen(s));
        AlertDialog types = (AlertDialog) Steps.dialog(); // no other planning now, so the type choice opens
        // Picks the second entry of the type choice, which the checks below find as round type 2.
        tapRow(s, types.getListView(), 1);
        s.answer(AlertDialog.BUTTON_POSITIVE);
        // Before the new round starts, the open planned round's end report is shown.
        assertEquals("Einde ronde", text(s, R.id.lbl_list_name));
        click(s, R.id.btn_save_incident_report);
        s.answer(AlertDialog.BUTTON_POSITIVE); // sure to start?
        // Waits until the server holds a second round and the app has taken that round's id as
        // current.
        s.waitFor(() -> s.server.items("rounds").size() == 2 && s.repository().getCurrentRoundId() == s.server.items("rounds").get(1).optLong("round_id"));
        // The first server round has the same guid as before and now has an end time, so the start
        // ended it rather than replacing it.
        assertEquals(open.getString("guid"), s.server.items("rounds").get(0).getString("guid"));
        assertEquals(false, s.server.items("rounds").get(0).getString("end_time").isEmpty());
        JSONObject unplanned = s.server.items("rounds").get(1);
        assertEquals(2, unplanned.getLong("round_type"));
        // The unplanned round is sent with planned round id 0.
        assertEquals(0, unplanned.getLong("plannedround_id"));
        List<CurrentRound> local = rounds(s);
        assertEquals(2, local.size());
        assertEquals(2, local.get(1).getRoundTypeId());
    }
}
