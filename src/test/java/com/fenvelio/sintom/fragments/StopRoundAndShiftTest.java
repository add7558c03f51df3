/*
 * Runs the stop of round and shift at logout with the server setting SETTING_SHIFT_NO_END_ROUND
 * on. The guard starts the planned shift and round, finds that the round cannot be ended from the
 * round dashboard, and lets the portal take the shift on through a sync. Logging out then shows a
 * screen offering to stop both. The guard saves the end-of-round report, the work time and the
 * end-of-shift report in that order. Afterwards the activity finishes, the current shift and round
 * are cleared locally, and the server's round and shift both have an end time.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stopping the shift at logout with a round that the shift keeps running (SETTING_SHIFT_NO_END_ROUND): at logout the guard
 * is asked to stop round and shift, which both close on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StopRoundAndShiftTest {

    @Test
    public void guardStopsRoundAndShiftAtLogout() throws Exception {
        Session s = new Session();
        // Put on the server before loggedIn so the app has the setting from login on.
        s.server.put("settings", new JSONObject().put("name", "SETTING_SHIFT_NO_END_ROUND").put("value", "1"));
        s.loggedIn();
        Steps.tapRow(s, R.id.listview_shiftplanning, 0);
        click(s, R.id.btn_shift_start);
        click(s, R.id.btn_save_incident_report);
        s.waitFor(() -> s.repository().getCurrentShift() != null && s.repository().getCurrentShift().getId() > 0);
        // Declines the round choice that follows the shift start, so that startPlannedRound picks
        // the round from the plannings list.
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        click(s, R.id.btn_ronde);
        assertFalse(Steps.view(s, R.id.btn_ronde_end).isEnabled()); // the shift keeps its round
        s.menu(android.R.id.home);
        s.server.put("shifts", new JSONObject().put("guid", s.repository().getCurrentShiftGuid().toString()).put("active_in_portal", 1));
        s.drawer(1); // sync
        // The logout below is meant to meet a shift marked active in the portal, so both the local
        // flag and the end of the sync are awaited first.
        s.waitFor(() -> Steps.shifts(s).get(0).getActiveInPortal() == 1 && !s.repository().isSynchronizing());

        click(s, R.id.btn_status_logout);
        s.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(29, screen(s));
        assertTrue(text(s, R.id.tv_roundAndshiftActive).contains("portaal"));
        click(s, R.id.btn_stopRoundAndShift);
        assertEquals("Einde ronde", text(s, R.id.lbl_list_name));
        click(s, R.id.btn_save_incident_report);
        click(s, R.id.btn_save_work_time);
        assertEquals("Einde dienst", text(s, R.id.lbl_list_name));
        click(s, R.id.btn_save_incident_report);

        s.waitFor(() -> s.main.get().isFinishing());
        assertNull(s.repository().getCurrentShiftGuid());
        // -1 is what getCurrentRoundId gives with no round running, as StopRoundTest also expects
        // after a stop.
        assertEquals(-1, s.repository().getCurrentRoundId());
        assertFalse(s.server.items("rounds").get(0).getString("end_time").isEmpty());
        assertFalse(s.server.items("shifts").get(0).getString("end_time").isEmpty());
    }
}
