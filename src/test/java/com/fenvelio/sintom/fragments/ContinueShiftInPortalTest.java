/*
 * Drives a guard through logging out mid-shift and choosing to continue the shift in the portal,
 * then checks both sides. The server must receive exactly one continueshiftinportal call naming
 * the shift, and the app must clear its current shift guid and finish the main screen. The shift
 * must still have no end time locally and on the server.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.shifts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Continue a shift in the portal at logout: the shift stays open there. */
@RunWith(RobolectricTestRunner.class)
public class ContinueShiftInPortalTest {

    @Test
    public void guardHandsShiftToPortalAtLogout() throws Exception {
        Session s = Steps.inShift();
        String guid = Steps.shiftInPortalAndLogout(s);
        assertEquals(27, screen(s));

        click(s, R.id.btn_continueInPortal);
        // Both conditions are awaited so that the checks below run only after the request was sent
        // and the main screen is finishing.
        s.waitFor(() -> s.server.received("continueshiftinportal").size() == 1 && s.main.get().isFinishing());
        assertEquals(guid, s.server.received("continueshiftinportal").get(0).getString("shift_guid"));
        assertNull(s.repository().getCurrentShiftGuid());
        assertNull(shifts(s).get(0).getEndTime());
        assertEquals("", s.server.items("shifts").get(0).getString("end_time"));
        // The shift itself reached the server through exactly one sendshift request.
        assertEquals(1, s.server.received("sendshift").size());
    }
}
