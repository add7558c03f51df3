/*
 * Drives the app's background service after login. It checks that the service runs in the
 * foreground with its notification channel and that a new phone position reaches the repository.
 * It checks that the service's timer syncs the planning five times and then all data once, and
 * that the lock alarm is set about thirty minutes ahead. When that alarm fires, the repository is
 * locked and the lock screen starts. The timer is not waited out: tick reaches into the service's
 * Timer by reflection and runs its task directly.
 */
package com.fenvelio.sintom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.LockActivity;
import com.fenvelio.sintom.db.Repository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/** The service: foreground from login, follows the location, syncs on its timer and locks the app at its time. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void serviceRunsInTheForegroundFollowsTheLocationSyncsAndLocks() throws Exception {
        Session session = new Session().loggedIn();
        SintomService service = session.service.get();
        Repository repository = session.repository();

        // The last foreground notification shows startForeground was called and gives its channel
        // and title.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sintom", notification.getChannelId());
        assertEquals("Sintom is actief", notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) session.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Sintom", notifications.getNotificationChannel("Sintom").getId());

        Phone.moveTo(52.1, 5.13);
        // The exact latitude is awaited, since an earlier fix may already be stored.
        session.waitFor(() -> Repository.getLastKnownLocation() != null && Repository.getLastKnownLocation().getLatitude() == 52.1);

        // every 15 ticks a sync: five of the planning, then one of all data (message 19, "full sync")
        session.server.put("objects", new JSONObject().put("object_id", 1).put("object_name", "Hoofdingang oost"));
        // Each pass ticks until a sync of either kind starts, at most 15 times, then waits for it
        // to end. Passes 1 to 5 must each add a planning sync, and pass 6 must be the full sync,
        // which adds none.
        for (int sync = 1; sync <= 6; sync++) {
            int planning = session.server.received("requestsyncplanning").size();
            int data = session.server.received("requestsync").size();
            for (int i = 0; i < 15 && session.server.received("requestsyncplanning").size() == planning
                    && session.server.received("requestsync").size() == data; i++) {
                tick(service);
                session.waitFor(() -> true);
            }
            session.waitFor(() -> !repository.isSynchronizing()
                    && session.server.received("requestsyncplanning").size() + session.server.received("requestsync").size() > planning + data);
            assertEquals(sync < 6 ? planning + 1 : planning, session.server.received("requestsyncplanning").size());
            // The object's name changes only with the full sync, which brings the object put on
            // the server above.
            assertEquals(sync < 6 ? "Hoofdingang" : "Hoofdingang oost", repository.getObjectByBarcode("SNT-0001").getObjectName());
        }

        // the lock alarm fires after SETTING_APP_LOGOUT_TIME (30) minutes and the lock screen comes up
        ShadowAlarmManager alarms = shadowOf((AlarmManager) session.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm lock = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && "sintom-lock-message".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                lock = alarm;
            }
        }
        // The trigger time, in elapsed-realtime milliseconds, must be within one minute of now
        // plus 30 minutes.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60000L, lock.triggerAtTime, 60000L);
        alarms.fireAlarm(lock);
        session.waitFor(() -> repository.getLocked());
        // Other activities may have been started first, so the queue of started activities is read
        // until the lock screen turns up or the queue runs out.
        Intent next = shadowOf(session.main.get()).getNextStartedActivity();
        while (next != null && !LockActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(session.main.get()).getNextStartedActivity();
        }
        assertTrue(next != null);
    }

    /** Runs the service's timer task once, as its timer thread does every 10 seconds. */
    public static void tick(SintomService service) throws Exception {
        // mTimer is the service's private Timer; the Timer's private task queue and that queue's
        // array are then read through reflection on the JDK's own fields.
        Field timer = SintomService.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        Field queue = Timer.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Object tasks = queue.get(timer.get(service));
        Field heap = tasks.getClass().getDeclaredField("queue");
        heap.setAccessible(true);
        ((TimerTask) ((Object[]) heap.get(tasks))[1]).run();
    }
}
