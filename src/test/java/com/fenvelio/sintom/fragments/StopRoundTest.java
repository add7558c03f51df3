/*
 * Starts a shift and its planned round, then restarts the round from the round dashboard. The old
 * round gets its end-of-round report and an end time on the server, and a new round of the same
 * type starts with its own start report. The test then ends the new round through its end report
 * and the work-time screen. It checks that both local rounds are closed with status 99 and an end
 * date, that the dashboard shows no active round, and that the last stored scan belongs to the
 * second round.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.rounds;
import static com.fenvelio.sintom.fragments.Steps.scans;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.RoundDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Round dashboard: restart the round (a new one of the same type), then stop it; each ends with its end-of-round report. */
@RunWith(RobolectricTestRunner.class)
public class StopRoundTest {

    @Test
    public void guardRestartsAndStopsRound() throws Exception {
        Session s = Steps.inShift();
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        // Kept to detect the restart: the new round's id must be greater than this one.
        long first = s.repository().getCurrentRoundId();
        s.menu(android.R.id.home);
        click(s, R.id.btn_ronde);
        assertEquals(9, screen(s));

        click(s, R.id.btn_restart_round);
        s.answer(AlertDialog.BUTTON_POSITIVE); // restart Surveillanceronde?
        assertEquals("Einde ronde", text(s, R.id.lbl_list_name));
        Steps.typeAnswer(s, 0, "Alles rustig");
        click(s, R.id.btn_save_incident_report);
        assertEquals("Start ronde", text(s, R.id.lbl_list_name)); // the new round's own start report
        Steps.tick(s, 1);
        click(s, R.id.btn_save_incident_report);
        // Both conditions are needed: a second server round shows the restart reached the server,
        // and a larger id shows the phone switched to it.
        s.waitFor(() -> s.server.items("rounds").size() == 2 && s.repository().getCurrentRoundId() > first);
        JSONObject stopped = s.server.items("rounds").get(0);
        assertFalse(stopped.getString("end_time").isEmpty());
        JSONObject stop = s.server.received("sendbarcode").get(2);
        assertEquals("93000002", stop.getString("barcode"));
        // The report's answer arrives form-encoded, so the typed space shows as a plus.
        assertEquals("Alles+rustig", stop.getJSONArray("incident_report_list_answers").getJSONObject(0).getString("answer"));
        JSONObject restarted = s.server.items("rounds").get(1);
        assertEquals(1, restarted.getLong("round_type"));
        // An empty end_time marks the restarted round as still running on the server.
        assertEquals("", restarted.getString("end_time"));
        assertEquals(restarted.getLong("round_id"), s.repository().getCurrentRoundId());

        assertEquals(9, screen(s));
        click(s, R.id.btn_ronde_end);
        click(s, R.id.btn_save_incident_report); // end-of-round report
        assertEquals(22, screen(s)); // work time follows
        click(s, R.id.btn_save_work_time);
        s.waitFor(() -> !s.server.items("rounds").get(1).optString("end_time").isEmpty());
        assertEquals(-1, s.repository().getCurrentRoundId());
        s.settle(); // the round dashboard shows the round ended
        assertFalse(Steps.view(s, R.id.btn_ronde_end).isEnabled());
        assertEquals(android.view.View.GONE, Steps.view(s, R.id.lbl_active_round_bar).getVisibility());
        List<CurrentRound> local = rounds(s);
        assertEquals(2, local.size());
        // Every local row, the stopped one and the restarted one, must be closed with status 99
        // and a non-empty end date.
        for (CurrentRound r : local) {
            assertEquals(99, r.getStatus());
            assertTrue(r.getEndDate() != null && !r.getEndDate().isEmpty());
        }
        List<RoundDetail> details = scans(s);
        // The last scan is the second round's stop: the same barcode as the first stop, but tied
        // to the second local round's id.
        assertEquals("93000002", details.get(details.size() - 1).getBarcode());
        assertEquals(local.get(1).getId(), details.get(details.size() - 1).getInternalRoundId());
    }
}
