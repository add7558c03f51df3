package com.fenvelio.sintom.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.db.Repository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** Track and trace: positions with the battery level reach the server as the phone moves, from the service's listener and from TrackTraceWorker. */
@RunWith(RobolectricTestRunner.class)
public class TrackTraceTest {

    @Test
    public void positionsReachTheServerAsThePhoneMoves() throws Exception {
        Session session = new Session().loggedIn();

        // the first fix, then 10 s later (the service's update interval) a move of 30 m, under
        // SETTING_TRACK_TRACE_DISTANCE_INTERVAL (100 m), and 10 s after that one of 220 m
        Phone.moveTo(52.1, 5.13);
        session.waitFor(() -> positions(session).size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Phone.moveTo(52.1003, 5.13);
        session.waitFor(() -> Repository.getLastKnownLocation().getLatitude() == 52.1003);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Phone.moveTo(52.102, 5.13);
        session.waitFor(() -> positions(session).size() == 2);
        assertEquals(52.1, positions(session).get(0).getDouble("latitude"), 1e-9);
        assertEquals(52.102, positions(session).get(1).getDouble("latitude"), 1e-9);
        assertEquals(80.0, positions(session).get(1).getDouble("battery_percentage"), 1e-9);
        assertEquals(101, positions(session).get(1).getInt("user_id"));

        // the worker that login scheduled stores the position too, after its first 15 minutes and every 15 after that
        List<WorkInfo> work = WorkManager.getInstance(session.app).getWorkInfosForUniqueWork("TrackTraceWorker").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        WorkManagerTestInitHelper.getTestDriver(session.app).setInitialDelayMet(work.get(0).getId());
        session.waitFor(() -> positions(session).size() == 3);
        WorkManagerTestInitHelper.getTestDriver(session.app).setPeriodDelayMet(work.get(0).getId());
        session.waitFor(() -> positions(session).size() == 4);
        assertEquals(52.102, positions(session).get(3).getDouble("latitude"), 1e-9);
        assertEquals(80.0, positions(session).get(3).getDouble("battery_percentage"), 1e-9);
    }

    static List<JSONObject> positions(Session session) {
        return session.server.received("inserttracktraceposition");
    }
}
