/*
 * Drives a simulated session in which the guard's shift flag is on and one of the two plannings is
 * removed from the server, and checks that login skips the planning list and opens the remaining
 * planning's screen by itself. Cancelling returns to the list, where the guard starts a shift with
 * no planning. After the start report is saved, the test waits for the shift to get a server id.
 * It then checks that both the local row and the server's copy carry planning id 0.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.shifts;
import static com.fenvelio.sintom.fragments.Steps.text;
import static com.fenvelio.sintom.fragments.Steps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choosing a shift with one planning (shift mode 1): its screen opens by itself; the guard starts an unplanned shift instead. */
@RunWith(RobolectricTestRunner.class)
public class StartShiftByItselfTest {

    @Test
    public void onePlanningOpensByItself() throws Exception {
        Session s = new Session();
        // Both changes go in before loggedIn so that the login already sees them.
        s.server.setUserFlag(Session.GUARD, "shift_enabled", 1);
        s.server.remove("shiftplanning", 2);
        s.loggedIn();
        assertEquals(25, screen(s));
        assertEquals("Avonddienst De Poort", text(s, R.id.lbl_shift_planning_name));

        click(s, R.id.btn_shift_cancel);
        assertEquals(24, screen(s));
        assertEquals(1, ((ListView) view(s, R.id.listview_shiftplanning)).getCount());
        // With a single planning the no-shift button stays hidden, unlike the two-planning list in
        // StartShiftTest.
        assertFalse(view(s, R.id.btn_no_shift).isShown());
        click(s, R.id.btn_start_unplanned_shift);
        assertEquals(20, screen(s));
        click(s, R.id.btn_save_incident_report);

        // A positive id shows the server has taken the shift, so the asserts below do not race the
        // upload.
        s.waitFor(() -> shifts(s).size() == 1 && shifts(s).get(0).getId() > 0);
        assertEquals(0, shifts(s).get(0).getShiftPlanningId());
        assertEquals(shifts(s).get(0).getId(), s.server.items("shifts").get(0).getLong("id"));
        assertEquals(0, s.server.items("shifts").get(0).getLong("shift_planning_id"));
    }
}
