/*
 * Covers the work-time screen that follows a round stop, in two parts. First the guard ends the
 * planned round, lowers the first task's time and saves. The test checks the round id, the list
 * and the three tasks sent, and that the first task starts at the round's start and the last one
 * ends at its end. Then a second round of another row of the type dialog starts, and the lock
 * alarm is fired three times with no input. The app then logs out by itself and sends a default
 * work-time result for that round, ending it on the server.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.tapRow;
import static com.fenvelio.sintom.fragments.Steps.text;
import static com.fenvelio.sintom.fragments.Steps.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;

/** Work time after a round stop: entered and saved; skipped when the app logs the idle guard out, then the default goes. */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeTest {

    @Test
    public void workTimeReachesServer() throws Exception {
        Session s = Steps.inShift();
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        long round = s.repository().getCurrentRoundId();
        s.menu(android.R.id.home);
        click(s, R.id.btn_ronde);
        click(s, R.id.btn_ronde_end);
        click(s, R.id.btn_save_incident_report); // end-of-round report
        assertEquals(22, screen(s));
        assertEquals("Standaard", text(s, R.id.lbl_list_name));
        // The screen names the round by its id, so the id read before the stop must appear in the
        // label.
        assertTrue(text(s, R.id.lbl_WT_round_number).contains(String.valueOf(round)));
        ListView items = view(s, R.id.listview_work_time_items);
        assertEquals(3, items.getCount());
        assertEquals("Surveilleren", ((TextView) items.getChildAt(0).findViewById(R.id.lbl_work_time_task)).getText().toString());
        items.getChildAt(0).findViewById(R.id.btn_time_min).performClick(); // less time on patrol
        s.waitFor(() -> true);
        // One press of the minus button brings this task to 00:00.
        assertEquals("00:00", ((TextView) items.getChildAt(0).findViewById(R.id.edt_time)).getText().toString());
        click(s, R.id.btn_save_work_time); // without scrolling to the rows below
        s.waitFor(() -> s.server.received("sendworktimeresult").size() == 1);
        JSONObject saved = s.server.received("sendworktimeresult").get(0);
        assertEquals(round, saved.getLong("round_id"));
        assertEquals(1, saved.getLong("list_id"));
        JSONArray tasks = saved.getJSONArray("work_time_items");
        assertEquals("Surveilleren", tasks.getJSONObject(0).getString("task_name"));
        // All three tasks are sent although only the first row was touched on screen.
        assertEquals(3, tasks.length());
        // Times are compared as parsed dates to the minute, so seconds and the zero padding of
        // month and day do not affect the match.
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-M-d HH:mm");
        JSONObject onServer = s.server.items("rounds").get(0);
        assertEquals(minute.parse(onServer.getString("start_time")), minute.parse(tasks.getJSONObject(0).getString("starttime"))); // 12:xx on the midday clock, not 00:xx
        assertEquals(minute.parse(onServer.getString("end_time")), minute.parse(tasks.getJSONObject(2).getString("endtime"))); // the travel time takes the rest of the round

        // another round, then the guard leaves the phone: it locks, and at the third lock alarm it logs out
        click(s, R.id.btn_ronde_start);
        AlertDialog types = (AlertDialog) Steps.dialog();
        // Row 1 of the round-type dialog, then two confirmations, the second asking whether to
        // start.
        tapRow(s, types.getListView(), 1);
        s.answer(AlertDialog.BUTTON_POSITIVE);
        s.answer(AlertDialog.BUTTON_POSITIVE); // sure to start?
        // An id greater than the first round's shows the second round has started.
        s.waitFor(() -> s.repository().getCurrentRoundId() > round);
        long second = s.repository().getCurrentRoundId();
        AlarmManager alarms = (AlarmManager) s.app.getSystemService(Context.ALARM_SERVICE);
        // Three firings, as the app logs out at the third lock alarm.
        for (int i = 0; i < 3; i++) {
            ShadowAlarmManager.ScheduledAlarm lock = null;
            // The search is repeated on each pass and keeps the last matching alarm; alarms
            // without a pending intent are skipped.
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
                if (a.operation != null && "sintom-lock-message".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                    lock = a;
                }
            }
            shadowOf(alarms).fireAlarm(lock);
            s.waitFor(() -> true);
        }
        // The logout sends the default work time for the round left open and then finishes the
        // activity.
        s.waitFor(() -> s.server.received("sendworktimeresult").size() == 2 && s.main.get().isFinishing());
        JSONObject byDefault = s.server.received("sendworktimeresult").get(1);
        assertEquals(second, byDefault.getLong("round_id"));
        JSONArray defaults = byDefault.getJSONArray("work_time_items");
        assertEquals(3, defaults.length());
        assertEquals("Reistijd", defaults.getJSONObject(2).getString("task_name"));
        assertTrue(!s.server.items("rounds").get(1).getString("end_time").isEmpty());
    }
}
