/*
 * Logs a guard in with the default server data and walks the normal shift start: pick the first of
 * two plannings, start it and save the start-of-shift report. It then waits for the shift to be
 * stored with a server id. It checks that the local current shift and the shift the server
 * received agree on guid, id and planning id 1, that the shift report reached the server, and that
 * the app moves on to the round choice.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.shifts;
import static com.fenvelio.sintom.fragments.Steps.tapRow;
import static com.fenvelio.sintom.fragments.Steps.text;
import static com.fenvelio.sintom.fragments.Steps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.Shift;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choose and start a shift: the guard picks a planning from the list after login. */
@RunWith(RobolectricTestRunner.class)
public class StartShiftTest {

    @Test
    public void guardStartsPlannedShift() throws Exception {
        Session s = new Session().loggedIn();
        assertEquals(24, screen(s));
        ListView plannings = view(s, R.id.listview_shiftplanning);
        assertEquals(2, plannings.getCount()); // the guard's own planning and the open one
        assertTrue(view(s, R.id.btn_no_shift).isShown());

        // Row 0 is the guard's own planning, so its screen shows that planning's name.
        tapRow(s, plannings, 0);
        assertEquals(25, screen(s));
        assertEquals("Avonddienst De Poort", text(s, R.id.lbl_shift_planning_name));
        click(s, R.id.btn_shift_start);
        assertEquals(20, screen(s)); // the start-of-shift report comes first
        assertEquals("Start dienst", text(s, R.id.lbl_list_name));
        click(s, R.id.btn_save_incident_report);

        // Waiting for a positive id also waits out the upload, since the local id is then compared
        // to the one the server recorded.
        s.waitFor(() -> shifts(s).size() == 1 && shifts(s).get(0).getId() > 0);
        Shift shift = s.repository().getCurrentShift();
        assertEquals(1, shift.getShiftPlanningId());
        JSONObject sent = s.server.items("shifts").get(0);
        assertEquals(shift.getGuid().toString(), sent.getString("guid"));
        assertEquals(sent.getLong("id"), shift.getId());
        assertEquals(1, sent.getLong("shift_planning_id"));
        // The shift report goes in its own call, so it is awaited separately before the server's
        // copy of the shift is searched for its text.
        s.waitFor(() -> s.server.received("sendshiftreport").size() == 1);
        assertTrue(s.server.items("shifts").get(0).getString("shift_report").contains("Vervoer"));
        assertEquals(10, screen(s)); // a round is to be started in the shift
    }
}
