/*
 * Checks the logout path from the dashboard when the server already holds an open shift and round
 * 901. After login and confirming the logout dialog, the test steps through two screens, saving
 * work time and then the incident report, until the main activity finishes. It then checks both
 * sides. On the server, the round and shift have end times, the user is unassigned and logged out.
 * On the device, the config's passkey and token are empty, no one is logged in and the local shift
 * is ended.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.UUID;

/** Logout: from the dashboard; the round is ended, the shift stopped, the server told, the session cleared. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsRoundAndShiftAndReachesTheServer() throws Exception {
        Session session = new Session();
        // Puts a shift and round 901 on the server before login and keeps the shift's id to
        // compare later.
        UUID shift = session.openShiftAndRoundOnServer();
        session.loggedIn();
        MainActivity main = session.main.get();
        // After login the app has taken up the server's round and shift as its current ones.
        assertEquals(901, session.repository().getCurrentRoundId());
        assertEquals(shift, session.repository().getCurrentShiftGuid());

        main.getCurrentFragmentType().requireView().findViewById(R.id.btn_status_logout).performClick();
        // The logout button asks for confirmation; the positive button goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the round ends: its work time, then the shift's end report, then the logout
        CurrentRoundDatasource rounds = new CurrentRoundDatasource(session.repository().getDatabase());
        // Once the fragment of type 22 shows, round 901 has an end date locally and no round is
        // current (-1).
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 22);
        assertFalse(rounds.getCurrentRoundByRoundId2(901).getEndDate().isEmpty());
        assertEquals(-1, session.repository().getCurrentRoundId());
        main.getCurrentFragmentType().requireView().findViewById(R.id.btn_save_work_time).performClick();
        // Saving work time leads to the fragment of type 20, whose incident-report save ends the
        // logout.
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 20);
        main.getCurrentFragmentType().requireView().findViewById(R.id.btn_save_incident_report).performClick();
        session.waitFor(main::isFinishing);

        JSONObject round = session.server.items("rounds").get(0);
        assertFalse(round.getString("end_time").isEmpty());
        // The round's first detail on the server carries this scan code.
        assertEquals("93000002", round.getJSONArray("details").getJSONObject(0).getString("scan_code"));
        assertFalse(session.server.items("shifts").get(0).getString("end_time").isEmpty());
        assertEquals(101, session.server.received("unassignuserfromapp").get(0).getInt("user_id"));
        assertEquals(0, session.server.items("users").get(0).getInt("assigned_to_app"));
        Config config = Config.getInstance(session.app);
        // The logout request identifies the device by its installation id.
        assertEquals(config.getInstallationId(), session.server.received("logout").get(0).getString("uiid"));
        assertTrue(config.getPasskey().isEmpty() && config.getToken().isEmpty());
        assertFalse(session.repository().isLoggedIn());
        assertFalse(new ShiftDatasource(session.repository().getDatabase()).getItem(shift).getEndTime().isEmpty());
    }
}
