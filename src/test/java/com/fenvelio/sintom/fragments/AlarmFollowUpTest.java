/*
 * Logs in with a non-default account, opens object Hoofdingang and its alarm screen from drawer
 * item 11, then picks a receiver, a surveillant and a remark. A date one day back is tried first
 * and refused with the start-time error. Tomorrow at 22:15 is then accepted and confirmed. The
 * test checks the fields of the insertalarm request, and that the planning sync which follows adds
 * an eighth round for user 102 on that weekday, starting at that time.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.datasources.PlanningRoundDatasource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Alarm follow-up by a supervisor. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFollowUpTest {

    @Test
    public void supervisorPlansAnAlarmFollowUp() throws Exception {
        Session session = new Session().loggedIn("leidinggevende1", "Chef456!");
        session.toDashboard();
        MainActivity main = session.main.get();
        ObjectUser.openObject(session, "Hoofdingang");
        session.drawer(11);
        assertTrue(ObjectUser.shown(session) instanceof InsertAlarmFragment);
        View screen = main.findViewById(R.id.main_fragment_container);
        assertEquals("O-3001", ObjectUser.text(screen, R.id.lbl_insert_alarm_object_number));
        assertEquals("L-2001 De Poort hoofdgebouw", ObjectUser.text(screen, R.id.lbl_insert_alarm_location_name));
        ((Spinner) main.findViewById(R.id.spn_insert_alarm_received_by)).setSelection(2); // Brandalarm
        ((Spinner) main.findViewById(R.id.spn_insert_alarm_surveillant)).setSelection(1); // the supervisor self
        ((EditText) main.findViewById(R.id.edt_insert_alarm_remark)).setText("Brandmelding hal, nacontrole");

        // a follow-up in the past is refused
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(session, main, day);
        main.findViewById(R.id.btn_insert_alarm).performClick();
        assertEquals(main.getString(R.string.plan_alarm_error_starttime_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        session.answer(DialogInterface.BUTTON_POSITIVE);

        // Adding 2 to yesterday gives tomorrow, so the date is in the future whatever the time of
        // the run.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(session, main, day);
        main.findViewById(R.id.edt_insert_alarm_time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(22, 15);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.btn_insert_alarm).performClick();
        // This positive answer is for the dialog the insert button shows.
        session.answer(DialogInterface.BUTTON_POSITIVE);

        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectDetailFragment);
        session.waitFor(() -> session.server.received("insertalarm").size() == 1);
        JSONObject sent = session.server.received("insertalarm").get(0);
        // The timestamp joins the picked day, formatted as yyyy-MM-dd in Locale.US, with 22:15 and
        // zero seconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 22:15:00", sent.getString("timestamp"));
        assertEquals(2, sent.getLong("alarm_received_by"));
        assertEquals(2, sent.getLong("surveillant_id")); // contact 2 is the supervisor's login
        assertEquals(1, sent.getLong("object_id"));
        assertEquals(1, sent.getLong("location_id"));
        // user_id 102 is the logged-in account, and the new round below gets it as its
        // surveillant.
        assertEquals(102, sent.getLong("user_id"));
        assertEquals("Brandmelding hal, nacontrole", sent.getString("message"));

        // the planning sync that follows brings the supervisor the follow-up round at that time
        PlanningRoundDatasource planning = new PlanningRoundDatasource(session.repository().getDatabase());
        // Eight rounds is one more than the seven the first sync stores, and the new round is read
        // at index 7.
        session.waitFor(() -> planning.getAllObjects().size() == 8);
        PlanningRound followUp = planning.getAllObjects().get(7);
        assertEquals(102, followUp.getSurveillantId());
        assertEquals(day.get(Calendar.DAY_OF_WEEK), followUp.getDay());
        // The start time is kept in minutes from midnight: 22 * 60 + 15 = 1335.
        assertEquals(22 * 60 + 15, session.repository().getPlannedRoundContracts(followUp.getRid()).get(0).getStartTime());
    }

    /**
     * Opens the date picker from the date field, sets it from the Calendar's year, zero-based
     * month and day, and confirms it.
     */
    private static void pickDate(Session session, MainActivity main, Calendar day) {
        main.findViewById(R.id.edt_insert_alarm_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        session.answer(DialogInterface.BUTTON_POSITIVE);
    }
}
