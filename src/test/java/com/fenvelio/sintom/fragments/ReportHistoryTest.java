/*
 * Checks an object's report history screen. Reports are seeded on the test server, the screen is
 * opened from the object's drawer, and the list is read row by row through its adapter. Each
 * drawer entry applies a filter that changes which reports are listed. A simulated pull-down
 * gesture must send exactly one more history request and show a report that was added on the
 * server in the meantime. report builds the server-side records, ids reads the listed ids in
 * order, and pull performs the gesture.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Report history. */
@RunWith(RobolectricTestRunner.class)
public class ReportHistoryTest {

    @Test
    public void historyListsReportsByFilterAndRefreshesWhenPulled() throws Exception {
        Session session = new Session().loggedIn();
        session.toDashboard();
        // reports in the portal: own on object 1 with a photo, a colleague's on object 2, an own concept
        session.server.put("reports", report(5001, 101, 1, 1, "Deur open aangetroffen").put("images", new JSONArray().put(
                new JSONObject().put("id", 6001).put("object_report_image_id", 6001).put("report_id", 5001).put("status", 1)
                        .put("image_filename", "object_1.png").put("image_id", 6001).put("path", "reports/object_1.png"))));
        // A colleague's (user 102) report on object 2, with status 2; it is shown below as
        // "Afgehandeld".
        session.server.put("reports", report(5002, 102, 2, 2, "Lamp kapot"));
        // A status 0 concept; none of the filters used below lists it.
        session.server.put("reports", report(5003, 101, 1, 0, "Concept"));
        MainActivity main = session.main.get();
        ObjectUser.openObject(session, "Hoofdingang");
        // Drawer entry 12 opens the history for the object that was just opened.
        session.drawer(12);
        assertTrue(ObjectUser.shown(session) instanceof ReportHistoryFragment);
        ListView list = main.findViewById(R.id.listview_report);
        // The history loads asynchronously, so the test waits for the expected row count.
        session.waitFor(() -> list.getCount() == 1);
        // The first request goes out with exactly this path for the opened object under the
        // screen's first filter.
        assertEquals("/android/requestsyncreporthistory/-/1/1/0/", session.server.received("requestsyncreporthistory").get(0).getString("path"));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("5001", ObjectUser.text(row, R.id.cr_report_id));
        assertEquals("Nieuw", ObjectUser.text(row, R.id.cr_report_status));
        assertEquals("Deur open aangetroffen", ObjectUser.text(row, R.id.cr_report_customer));
        // The one photo attached to report 5001 appears as one cell in its row's image grid.
        assertEquals(1, ((GridView) row.findViewById(R.id.grid_report_images)).getAdapter().getCount());

        session.drawer(1); // all of the location
        session.waitFor(() -> list.getCount() == 2);
        // Newer reports come first: 5002 is dated 998 minutes ago and 5001 is dated 999 minutes
        // ago, so 5002 leads the list.
        assertEquals("[5002, 5001]", ids(list).toString());
        assertEquals("Afgehandeld", ObjectUser.text(list.getAdapter().getView(0, null, list), R.id.cr_report_status));
        session.drawer(4); // own only
        assertEquals("[5001]", ids(list).toString());
        session.drawer(3); // all guards again

        // a colleague reports meanwhile; pulling the list down asks the server again
        session.server.put("reports", report(5004, 102, 1, 1, "Ruit gebarsten"));
        // Counts the requests so far, so the next check proves that the pull asked exactly once
        // more.
        int asked = session.server.received("requestsyncreporthistory").size();
        pull(session, main.findViewById(R.id.refreshview_report));
        session.waitFor(() -> list.getCount() == 3);
        assertEquals(asked + 1, session.server.received("requestsyncreporthistory").size());
        assertTrue(ids(list).contains(5004L));
    }

    /**
     * Builds a report record as the server holds it. Its date is (6000 − id) minutes before now,
     * for example 999 minutes for 5001 and 996 for 5004, so a higher id is always newer. The
     * images list is empty unless the caller replaces it, as it does for 5001.
     */
    private static JSONObject report(long id, long userId, long objectId, int status, String text) throws Exception {
        return new JSONObject().put("id", id).put("guid", "").put("transaction_id", "t" + id)
                .put("report_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - (6000 - id) * 60000)))
                .put("report_type", 10).put("user_id", userId).put("object_id", objectId).put("latitude", 52.09).put("longitude", 5.12)
                .put("report_customer", text).put("report_internal", "").put("status", status).put("completed_on", "")
                .put("completed_by", 0).put("scan_id", 0).put("IR", new JSONArray()).put("images", new JSONArray());
    }

    /**
     * Parses the report id text of each row in adapter order, so the result reflects the list's
     * sort order.
     */
    private static List<Long> ids(ListView list) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(Long.parseLong(ObjectUser.text(list.getAdapter().getView(i, null, list), R.id.cr_report_id)));
        }
        return ids;
    }

    /** The user's finger pulls the list down and lets go. */
    private static void pull(Session session, SwipeRefreshLayout layout) {
        ShadowView.setUseRealViewAnimations(true); // the widget ends its refresh animation in the view
        // All events share one down time, and each event's time moves forward with its position.
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The touch starts 10 px from the top, in the horizontal middle of the layout.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Drags down in 30 px steps to 600 px, a long drag that the widget handles as a pull.
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Letting go at 600 px ends the gesture, after which the refresh is expected to reach the
        // server.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 600, 0));
        ObjectUser.frames(session);
    }
}
