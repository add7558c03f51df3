/*
 * Checks GPS-OK on a round against the phone's position, for a guard who may not confirm without
 * distance. It starts with no fix: the button opens the nearby search with its warning, and on the
 * chosen object it asks to wait for better GPS. A few metres away it stores and sends a type-4
 * scan. About a kilometre away it refuses and stores nothing new. Toasts, the last round detail
 * and the server's sendbarcode payloads are checked after each press.
 */
package com.fenvelio.sintom.activities;

import static com.fenvelio.sintom.Scanning.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Scanning;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.db.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** GPS-OK (presence confirmation). */
@RunWith(RobolectricTestRunner.class)
public class GpsOkTest {

    @Test
    public void presenceIsConfirmedOnlyNearTheObject() {
        Session session = new Session();
        // this guard may not confirm without distance
        session.server.setUserFlag(Session.GUARD, "app_ok_no_distance", 0);
        session.loggedIn();
        session.toDashboard();
        MainActivity main = session.main.get();
        Scanning.startRound(session, 1);

        // no fix yet: GPS-OK outside an object opens the search of nearby objects, which warns
        assertNull(Repository.getLastKnownLocation());
        main.findViewById(R.id.btn_bb_gps_ok).performClick();
        // Type 2 is the search screen, which shows the no-GPS warning while there is no fix.
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_warning_no_gps).getVisibility());
        ((SearchView) main.findViewById(R.id.searchbox)).setQuery("Hoofdingang", true);
        shadowOf((ListView) main.findViewById(R.id.listview_result)).performItemClick(0);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
        main.findViewById(R.id.btn_bb_gps_ok).performClick();
        // On the object screen, but still without a fix, the app asks to wait instead of sending.
        assertEquals(main.getString(R.string.main_activity_toast_wait_for_better_gps), last(toasts()));

        // a few metres from object 1
        Phone.moveTo(52.09076, 5.12149);
        session.waitFor(() -> Repository.getLastKnownLocation() != null);
        // settle lets the work the new fix started finish before the button is pressed.
        session.settle();
        main.findViewById(R.id.btn_bb_gps_ok).performClick();
        assertEquals(main.getString(R.string.main_activity_toast_gps_send), last(toasts()));
        RoundDetail scan = session.repository().getLastRoundDetail();
        assertEquals("SNT-0001", scan.getBarcode());
        assertEquals(4, scan.getScanType());
        session.waitFor(() -> session.server.received("sendbarcode").stream()
                .anyMatch(p -> p.optString("barcode").equals("SNT-0001") && p.optInt("type") == 4));

        // a kilometre away, a while later
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        // 52.1000 lies about 0.0092 degrees north of the first fix, which is roughly 1 km, since
        // one degree of latitude is about 111 km.
        Phone.moveTo(52.1000, 5.1215);
        // Waiting for this exact latitude ensures the press below uses the new fix and not the old
        // one.
        session.waitFor(() -> Repository.getLastKnownLocation().getLatitude() == 52.1000);
        main.findViewById(R.id.btn_bb_gps_ok).performClick();
        assertEquals(main.getString(R.string.main_activity_toast_gps_not_send_to_far_from_object), last(toasts()));
        // The same guid means the refused press stored no new round detail.
        assertEquals(scan.getGuid(), session.repository().getLastRoundDetail().getGuid());
        session.waitFor(() -> !session.repository().isSynchronizing());
        // Once syncing has ended, exactly one SNT-0001 payload reached the server: the earlier
        // confirmation.
        assertEquals(1, session.server.received("sendbarcode").stream().filter(p -> p.optString("barcode").equals("SNT-0001")).count());
    }

    private static String last(java.util.List<String> list) {
        // The newest toast is the last in the list.
        return list.get(list.size() - 1);
    }
}
