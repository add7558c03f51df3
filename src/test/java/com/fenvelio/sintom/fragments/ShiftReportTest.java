/*
 * Fills in the shift report during a planned round from the toolbar button and checks the request
 * the server received and the answer stored on the local round. It then reopens the report from
 * the active round's drawer, where the saved answer is shown again, and sends a changed version.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shift report during a round: filled in from the toolbar, amended from the active round's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ShiftReportTest {

    @Test
    public void shiftReportReachesServer() throws Exception {
        Session s = Steps.inShift();
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        long round = s.repository().getCurrentRoundId();

        click(s, R.id.btn_bb_shift_report);
        assertEquals(20, screen(s));
        assertEquals("Dienstrapport ronde", text(s, R.id.lbl_list_name));
        Steps.typeAnswer(s, 0, "Rustige avond");
        click(s, R.id.btn_save_incident_report);
        s.waitFor(() -> s.server.received("sendshiftreport").size() == 2); // after the start-of-shift report
        JSONObject sent = s.server.received("sendshiftreport").get(1);
        // The report is tied to the app's current round by that round's id.
        assertEquals(round, sent.getLong("round_id"));
        // Answers are sent form-encoded, with spaces as "+", and the local round stores them in
        // the same form.
        assertEquals("Rustige+avond", sent.getJSONArray("incident_report_list_answers").getJSONObject(0).getString("answer"));
        assertTrue(Steps.rounds(s).get(0).getShiftReportAnswers().contains("Rustige+avond"));

        click(s, R.id.btn_bb_activeround);
        // Drawer entry 5 of the active round opens the shift report with the earlier answer filled
        // in.
        s.drawer(5);
        assertEquals("Rustige avond", ((TextView) Steps.answerView(s, 0, R.id.edt_answer_text)).getText().toString());
        Steps.typeAnswer(s, 0, "Rustige avond, poort 2 open");
        click(s, R.id.btn_save_incident_report);
        // The changed answer goes out as a third request and is then stored on the round.
        s.waitFor(() -> s.server.received("sendshiftreport").size() == 3);
        assertTrue(Steps.rounds(s).get(0).getShiftReportAnswers().contains("poort+2+open"));
    }
}
