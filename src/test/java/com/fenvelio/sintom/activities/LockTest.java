package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

/** Lock screen: the lock button and the auto-lock alarm lock; the right PIN unlocks, a wrong one doesn't; three locks log out. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    @Test
    public void lockUnlockAndLogoutAfterThreeLocks() throws Exception {
        ShadowAlarmManager.setAutoSchedule(true);
        Session session = new Session();
        // the guard's shift runs, with a round started at the lodge in the portal
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
        UUID shift = UUID.randomUUID();
        session.server.put("shifts", new JSONObject().put("guid", shift).put("id", 900).put("user_id", 101)
                .put("active_in_portal", 0).put("shift_report", "").put("start_time", start).put("end_time", ""));
        session.server.put("rounds", new JSONObject().put("round_id", 901).put("round_type", 2).put("user_id", 101).put("device_id", "portal")
                .put("shift_guid", shift).put("start_time", start).put("end_time", "").put("details", new JSONArray()));
        session.loggedIn();
        MainActivity main = session.main.get();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 28);

        main.getCurrentFragmentType().requireView().findViewById(R.id.btn_lockDevice).performClick();
        ActivityController<LockActivity> screen = session.open(LockActivity.class);
        LockActivity lock = screen.get();
        assertEquals(main.getString(R.string.lock_activity_active_in_lodge_placeholder, 901),
                ((TextView) lock.findViewById(R.id.lbl_lock_round)).getText().toString());
        session.unlock(lock, "4321");
        assertFalse(lock.isFinishing());
        session.unlock(lock, "1234");
        assertEquals(108, shadowOf(lock).getResultCode());
        shadowOf(main).receiveResult(lock.getIntent(), 108, shadowOf(lock).getResultIntent());
        screen.pause().stop().destroy(); // as the system does with a finished activity
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 10); // choose the round to walk

        // untouched for SETTING_APP_LOGOUT_TIME (30 minutes): locked
        idle(session, 29);
        assertFalse(session.repository().getLocked());
        idle(session, 1);
        lock = session.open(LockActivity.class).get();
        assertTrue(session.repository().getLocked());
        // two more periods locked: logged out
        idle(session, 30);
        idle(session, 30);
        session.waitFor(lock::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        // the auto-lock came while the lodge's round ran and the guard walked none: the result says so
        assertEquals(115, shadowOf(lock).getResultIntent().getIntExtra("requestCode", 0));
        session.waitFor(main::isFinishing);
        assertFalse(session.repository().isLoggedIn());
        assertEquals(1, session.server.received("logout").size());
    }

    private static void idle(Session session, int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        session.waitFor(() -> true);
    }
}
