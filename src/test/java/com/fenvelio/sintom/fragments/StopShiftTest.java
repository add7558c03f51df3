/*
 * Starts the guard's planned shift, has the portal take it on and logs out through Steps, which
 * lands on the stop-shift screen naming the portal. The guard ends the shift with a typed
 * end-of-shift report. The test waits for the second shift report to reach the server and for the
 * activity to finish. It then checks that the current shift is cleared locally and that the
 * server's shift has the local guid and end time and holds the typed text.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.shifts;
import static com.fenvelio.sintom.fragments.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stop a shift that is active in the portal, at logout, with its end-of-shift report. */
@RunWith(RobolectricTestRunner.class)
public class StopShiftTest {

    @Test
    public void guardStopsShiftAtLogout() throws Exception {
        Session s = Steps.inShift();
        String guid = Steps.shiftInPortalAndLogout(s);
        assertEquals(27, screen(s));
        assertTrue(text(s, R.id.tv_shiftActive).contains("portaal"));

        click(s, R.id.btn_stopShift);
        assertEquals(20, screen(s));
        assertEquals("Einde dienst", text(s, R.id.lbl_list_name));
        Steps.typeAnswer(s, 0, "Sleutels aan Piet");
        click(s, R.id.btn_save_incident_report);

        // Two shift reports: the start one sent during inShift and this end one.
        s.waitFor(() -> s.server.received("sendshiftreport").size() == 2 && s.main.get().isFinishing());
        assertNull(s.repository().getCurrentShiftGuid());
        assertTrue(!shifts(s).get(0).getEndTime().isEmpty());
        JSONObject onServer = s.server.items("shifts").get(0);
        assertEquals(guid, onServer.getString("guid"));
        assertEquals(shifts(s).get(0).getEndTime(), onServer.getString("end_time"));
        assertTrue(onServer.getString("shift_report").contains("Sleutels aan Piet"));
    }
}
