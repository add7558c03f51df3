/*
 * Starts with a first shift open on the server and current on the phone. It then adds a second
 * shift with id 902 for user 101, marked active_in_portal and starting now. After a sync from
 * drawer item 4, the phone's current shift is the second one, and the first shift's stored end
 * time equals the second one's start time.
 */
package com.fenvelio.sintom.db;

import static org.junit.Assert.assertEquals;

import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/** Planning sync of the active shift: a shift the portal starts for the guard ends the phone's shift. */
@RunWith(RobolectricTestRunner.class)
public class ShiftFromPortalTest {

    @Test
    public void shiftStartedInThePortalEndsThePhonesShift() throws Exception {
        Session session = new Session();
        UUID first = session.openShiftAndRoundOnServer();
        session.loggedIn();
        assertEquals(first, session.repository().getCurrentShiftGuid());

        UUID second = UUID.randomUUID();
        // The start time is kept as text so that the first shift's end time can be compared as the
        // same string.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        session.server.put("shifts", new JSONObject().put("guid", second).put("id", 902).put("user_id", 101)
                .put("active_in_portal", 1).put("shift_report", "").put("start_time", start).put("end_time", ""));
        session.menu(android.R.id.home);
        session.drawer(4);
        // Waits on the GUID switch because the sync completes after drawer() returns.
        session.waitFor(() -> second.equals(session.repository().getCurrentShiftGuid()));
        assertEquals(start, new ShiftDatasource(session.repository().getDatabase()).getItem(first).getEndTime());
    }
}
