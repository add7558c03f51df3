/*
 * Walks through the object search with a round that requires a scan right after it starts. The
 * countdown must run, back must not leave the screen, and picking the nearest object records a
 * GPS-OK scan that stops the timer. The test then searches by name, by number and with an empty
 * box from a new position, and opens the search from the dashboard's report button, where a tap
 * selects the object for a report. Screens are recognised by the current fragment's numeric type,
 * and names reads the listed object names in adapter order.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Scanning;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.db.Repository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search objects. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void searchFindsOrdersAndSelectsObjects() throws Exception {
        Session session = new Session();
        // a scan is required after each round start, within a time limit
        session.server.put("settings", new JSONObject().put("name", "SETTING_MUST_SCAN_AFTER_START_ROUND").put("value", "1"));
        session.server.put("settings", new JSONObject().put("name", "SETTING_REQUIRED_SCAN_TIMEOUT").put("value", "1"));
        // Both settings are put on the server before loggedIn, so the app receives them when it
        // signs in.
        session.loggedIn();
        MainActivity main = session.main.get();
        // standing at object 2, about 25 m from object 1 and 2 km from object 3
        Phone.moveTo(52.0906, 5.1212);

        // an unplanned shift (its start report has nothing to fill in), then a round: the required scan
        main.findViewById(R.id.btn_start_unplanned_shift).performClick();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 20);
        main.findViewById(R.id.btn_save_incident_report).performClick();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 10);
        // Choosing round type 1 opens the search screen, type 2, for the required scan.
        Scanning.chooseRoundType(session, 1);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 2);
        // Only the two nearby objects are listed, the nearest first.
        assertEquals(Arrays.asList("Achteringang", "Hoofdingang"), names(main));
        TextView timer = main.findViewById(R.id.txt_timer_object_required);
        // Waits until the countdown shows 09:5x, then until the text changes, which shows that it
        // is running.
        session.waitFor(() -> timer.getText().toString().startsWith("09:5"));
        String shown = timer.getText().toString();
        session.waitFor(() -> !timer.getText().toString().equals(shown));
        // Back does not leave the search while the required scan is pending.
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, main.getCurrentFragmentType().getType());
        // the scan: GPS-OK at the nearest object, which opens
        shadowOf((ListView) main.findViewById(R.id.listview_result)).performItemClick(0);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
        assertEquals("Achteringang", Scanning.text(main, R.id.object_name));
        RoundDetail scan = session.repository().getLastRoundDetail();
        assertEquals("SNT-0002", scan.getBarcode());
        assertEquals(4, scan.getScanType());
        session.waitFor(() -> session.server.received("sendbarcode").stream()
                .anyMatch(p -> p.optString("barcode").equals("SNT-0002") && p.optInt("type") == 4));
        String stopped = timer.getText().toString();
        // After the scan the timer text stays the same over 1.5 s of real time, so the countdown
        // has stopped.
        Thread.sleep(1500);
        assertEquals(stopped, timer.getText().toString());

        // text search by name and by number, from the menu
        session.menu(R.id.action_search);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 2);
        SearchView box = main.findViewById(R.id.searchbox);
        // The name search ignores case: "roldeur" finds "Roldeur noord".
        box.setQuery("roldeur", true);
        assertEquals(Arrays.asList("Roldeur noord"), names(main));
        box.setQuery("O-3001", true);
        assertEquals(Arrays.asList("Hoofdingang"), names(main));
        // an empty box lists the nearby objects, nearest first
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        Phone.moveTo(52.09075, 5.1215);
        session.waitFor(() -> Repository.getLastKnownLocation().getLatitude() == 52.09075);
        // An empty query lists nearby objects by distance, and from the new position Hoofdingang
        // is now the nearer one.
        box.setQuery("", false);
        assertEquals(Arrays.asList("Hoofdingang", "Achteringang"), names(main));

        // the dashboard's report button: the object is selected for a report
        session.menu(android.R.id.home);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 1);
        main.findViewById(R.id.btn_dashboard_report).performClick();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 2);
        // The selection hint is visible, and a tap on a row opens screen type 6 for that object.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_select_for_report).getVisibility());
        assertEquals(Arrays.asList("Hoofdingang", "Achteringang"), names(main));
        shadowOf((ListView) main.findViewById(R.id.listview_result)).performItemClick(0);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 6);
        assertEquals("Hoofdingang", Scanning.text(main, R.id.object_name));

        // back on that selection, the menu's search is the plain search: a tap opens the object
        main.getOnBackPressedDispatcher().onBackPressed();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 2);
        session.menu(R.id.action_search);
        // Opened from the menu, the search hides the hint, and a tap opens the object itself as
        // screen type 3.
        assertEquals(View.GONE, main.findViewById(R.id.txt_select_for_report).getVisibility());
        shadowOf((ListView) main.findViewById(R.id.listview_result)).performItemClick(0);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
    }

    /**
     * Collects the name label of each adapter row; a list without an adapter gives an empty list.
     */
    private static List<String> names(MainActivity main) {
        ListView list = main.findViewById(R.id.listview_result);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.sr_object_name)).getText().toString());
        }
        return names;
    }
}
