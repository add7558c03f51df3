/*
 * Checks NFC tag scans in three states of the app. With no round, a tag only opens its object and
 * shows a toast saying no round is started. With round 1 started, the tag opens its object, is
 * stored as the last round detail with scan type 2 and is sent to the server with type 2. While a
 * report is open, a tag is refused with a toast and changes neither the screen nor the last round
 * detail.
 */
package com.fenvelio.sintom.activities;

import static com.fenvelio.sintom.Scanning.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Scanning;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.RoundDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NFC tag scan. */
@RunWith(RobolectricTestRunner.class)
public class NfcScanTest {

    @Test
    public void tagOpensItsObjectAndIsSentInARound() {
        // NFC is switched on before the session starts.
        Scanning.nfcOn();
        Session session = new Session().loggedIn();
        session.toDashboard();
        MainActivity main = session.main.get();

        // without a round the tag only opens its object
        Scanning.tapTag(session, "04A1B2C3D4E501");
        assertTrue(toasts().contains(main.getString(R.string.main_activity_toast_no_round_started)));
        // Fragment type 3 shows the scanned object's name.
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
        assertEquals("Hoofdingang", Scanning.text(main, R.id.object_name));

        main.getOnBackPressedDispatcher().onBackPressed();
        // Back returns to fragment type 1, where round 1 is started.
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 1);
        Scanning.startRound(session, 1);
        Scanning.tapTag(session, "04A1B2C3D4E502");
        assertTrue(toasts().contains(main.getString(R.string.main_activity_toast_nfc_found)));
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
        assertEquals("Achteringang", Scanning.text(main, R.id.object_name));
        RoundDetail scan = session.repository().getLastRoundDetail();
        assertEquals("04A1B2C3D4E502", scan.getBarcode());
        assertEquals(2, scan.getScanType());
        // The server gets a "sendbarcode" request for the same tag with type 2.
        session.waitFor(() -> session.server.received("sendbarcode").stream()
                .anyMatch(p -> p.optString("barcode").equals("04A1B2C3D4E502") && p.optInt("type") == 2));

        // while a report is open, tags are refused
        main.findViewById(R.id.btn_bb_report).performClick();
        // The report button opens fragment type 6.
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 6);
        Scanning.tapTag(session, "04A1B2C3D4E501");
        // The refusal is the latest toast shown.
        assertEquals(main.getString(R.string.main_activity_toast_nfc_disabled_during_report), toasts().get(toasts().size() - 1));
        assertEquals(6, main.getCurrentFragmentType().getType());
        // The refused tag left the last round detail at the earlier scan.
        assertEquals("04A1B2C3D4E502", session.repository().getLastRoundDetail().getBarcode());
    }
}
