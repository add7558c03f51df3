/*
 * Drives a shift through a full planned round and a second start of the same planning, then checks
 * in the local store that the second round copies the visit made in the first. The Steps helpers
 * act on the UI of one shared Session, while rounds and visits read back what the app stored, so
 * each assertion sees the state the clicks before it left behind.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.rounds;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.tapRow;
import static com.fenvelio.sintom.fragments.Steps.visits;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.ObjectVisitHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Round start rule: a planned round started again takes over the visits of its earlier round, as visits
 * made outside its own time (status 3), not as visits in time (1).
 */
@RunWith(RobolectricTestRunner.class)
public class PlannedRoundAgainTest {

    @Test
    public void earlierVisitsCarryOver() throws Exception {
        Session s = Steps.inShift();
        // Closes the dialog that opens with the shift using its negative button, so the planned
        // round can be picked from the list.
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        click(s, R.id.btn_bb_activeround);
        tapRow(s, R.id.listview_round_objects, 0); // the first object of the round
        Steps.gpsFix(s);
        click(s, R.id.btn_bb_gps_ok);
        // In the first round, the GPS-OK visit to the first object is recorded with status 1.
        assertEquals(1, visits(s, rounds(s).get(0).getId()).get(0).getStatus());

        // Ends the round from the round dashboard by saving the end-of-round report and the work
        // time, then starts a round again from the same dashboard.
        s.menu(android.R.id.home);
        click(s, R.id.btn_ronde);
        click(s, R.id.btn_ronde_end);
        click(s, R.id.btn_save_incident_report); // end-of-round report
        click(s, R.id.btn_save_work_time);
        s.menu(android.R.id.home);
        click(s, R.id.btn_ronde_start);
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);

        assertEquals(2, rounds(s).size());
        assertEquals(rounds(s).get(0).getPlannedRoundId(), rounds(s).get(1).getPlannedRoundId());
        List<ObjectVisitHistory> again = visits(s, rounds(s).get(1).getId());
        // The carried-over visit gets status 3 but keeps the first round's visit time, as the next
        // line checks.
        assertEquals(3, again.get(0).getStatus());
        assertEquals(visits(s, rounds(s).get(0).getId()).get(0).getVisitDateTime(), again.get(0).getVisitDateTime());
        // The second object, which was never visited, starts with status 0 in the new round.
        assertEquals(0, again.get(1).getStatus());
        // After the second start the app is on screen type 1.
        assertEquals(1, screen(s));
    }
}
