/*
 * Opens a shift and round 901 on the server before login, so the app starts with 901 as its
 * current round. The server then gets an end_time for round 901, and a barcode scan from the
 * dashboard brings up the stop dialog; confirming it still sends the scan, clears the current
 * round, stores an end date and leads to a fixtussenafterroundend call for 901. Finally the server
 * drops its tokens, and a sync from drawer item 1 brings up the logged-out dialog, whose
 * confirmation finishes main and clears the login.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Scanning;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/** Server-side stop: a scan in a round the portal closed stops it; a token the server forgot logs out. */
@RunWith(RobolectricTestRunner.class)
public class ServerSideStopTest {

    @Test
    public void closedRoundStopsAtTheNextScanAndAForgottenTokenLogsOut() throws Exception {
        Session session = new Session();
        UUID shift = session.openShiftAndRoundOnServer();
        session.loggedIn();
        MainActivity main = session.main.get();
        assertEquals(901, session.repository().getCurrentRoundId());

        // the portal closes the round; the guard's next scan gets 14
        session.server.put("rounds", new JSONObject().put("round_id", 901)
                .put("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        session.menu(android.R.id.home);
        Scanning.scanBarcode(session, "SNT-0001", camera -> { });
        session.alert(R.string.round_stop_dlg_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("SNT-0001", session.server.received("sendbarcode").get(0).getString("barcode"));
        // -1 is what getCurrentRoundId gives once no round is current.
        assertEquals(-1, session.repository().getCurrentRoundId());
        assertFalse(new CurrentRoundDatasource(session.repository().getDatabase()).getCurrentRoundByRoundId2(901).getEndDate().isEmpty());
        // After the stop, main shows fragment type 1, the same type the other tests reach through
        // the home menu.
        assertEquals(1, main.getCurrentFragmentType().getType());
        // The follow-up call arrives after the dialog is answered, so it is polled for instead of
        // read at once.
        session.waitFor(() -> !session.server.received("fixtussenafterroundend").isEmpty());
        assertEquals(901, session.server.received("fixtussenafterroundend").get(0).getInt("round_id"));

        // the server forgets the token; the next sync gets 4 and the guard is logged out
        session.server.forgetTokens();
        session.drawer(1);
        session.alert(R.string.main_activity_dlg_logged_out_msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        session.waitFor(main::isFinishing);
        assertFalse(session.repository().isLoggedIn());
        assertTrue(session.server.received("requestsync").size() > 0);
    }
}
