/*
 * Follows a guard in a planned round who begins an intermediate location from the round dashboard,
 * scans an object by GPS and then ends the location. It checks the begin and end records both in
 * the local scan list and in the server's round details. The begin record starts with location 0
 * and takes location 1 from the next scan, which the server learns through one
 * updatetussenlocation call. After the end, the repository's current location id is -1. The
 * helpers take the last scan, find a scan by guid, and look up a detail by uuid in the server's
 * first round.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.scans;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.RoundDetail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Intermediate location: begun on the round dashboard, filled in by the next object scan, ended. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void nextScanFillsInTheLocation() throws Exception {
        Session s = Steps.inShift();
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        s.menu(android.R.id.home);
        click(s, R.id.btn_ronde);
        click(s, R.id.btn_ronde_begin_location);
        s.answer(AlertDialog.BUTTON_POSITIVE);
        RoundDetail begin = last(scans(s));
        assertEquals("93000003", begin.getBarcode());
        assertEquals(-1, begin.getObjectId());
        assertEquals(0, begin.getLocationId());

        click(s, R.id.btn_active_round);
        Steps.tapRow(s, R.id.listview_round_objects, 0);
        Steps.gpsFix(s);
        click(s, R.id.btn_bb_gps_ok); // the guard is at the object: location 1
        // The begin record is looked up by its guid rather than by position, because later scans
        // follow it in the list.
        assertEquals(1, find(scans(s), begin.getGuidAsString()).getLocationId());
        s.waitFor(() -> s.server.received("updatetussenlocation").size() == 1);
        assertEquals(begin.getGuidAsString(), s.server.received("updatetussenlocation").get(0).getString("uuid"));
        assertEquals(1, scanOnServer(s, begin.getGuidAsString()).getLong("location_id"));

        s.menu(android.R.id.home);
        click(s, R.id.btn_ronde);
        click(s, R.id.btn_ronde_end_location);
        s.answer(AlertDialog.BUTTON_POSITIVE);
        RoundDetail end = last(scans(s));
        assertEquals("93000003", end.getBarcode());
        assertEquals(-2, end.getObjectId());
        assertEquals(1, end.getLocationId());
        // Waits until the end record appears in the server's round details before its object id is
        // read.
        s.waitFor(() -> scanOnServer(s, end.getGuidAsString()) != null);
        assertEquals(-2, scanOnServer(s, end.getGuidAsString()).getLong("object_id"));
        assertEquals(-1, s.repository().getCurrentLocationId());
    }

    private static RoundDetail last(List<RoundDetail> details) {
        // Throws IndexOutOfBoundsException on an empty list, since get receives -1.
        return details.get(details.size() - 1);
    }

    private static RoundDetail find(List<RoundDetail> details, String guid) {
        for (RoundDetail d : details) {
            if (d.getGuidAsString().equals(guid)) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject scanOnServer(Session s, String uuid) {
        // Only the server's first round is searched.
        JSONArray details = s.server.items("rounds").get(0).optJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            if (uuid.equals(details.optJSONObject(i).optString("uuid"))) {
                return details.optJSONObject(i);
            }
        }
        // A null result is what the test's waitFor treats as not arrived yet.
        return null;
    }
}
