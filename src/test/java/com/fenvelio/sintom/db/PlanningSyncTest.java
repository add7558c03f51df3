/*
 * Puts a planning round with id 20 on the server for today's weekday, then starts a sync from
 * drawer item 4. The test waits until the local planning holds a round with rid 20 and checks that
 * its name came across.
 */
package com.fenvelio.sintom.db;

import static org.junit.Assert.assertEquals;

import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.datasources.PlanningRoundDatasource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Planning sync: a planned round added on the server reaches the app's planning. */
@RunWith(RobolectricTestRunner.class)
public class PlanningSyncTest {

    @Test
    public void plannedRoundAddedOnTheServerReachesThePlanning() throws Exception {
        Session session = new Session().loggedIn();
        PlanningRoundDatasource planning = new PlanningRoundDatasource(session.repository().getDatabase());
        // The day comes from Calendar.DAY_OF_WEEK at run time, so the round is for the day the
        // test runs. alt_start 0 and alt_span 1439 cover the whole day in minutes.
        session.server.put("planningrounds", new JSONObject().put("id", 20).put("name", "Nachtronde Noord")
                .put("activation_date", "2024-01-01").put("delete_date", "2099-12-31")
                .put("day", Calendar.getInstance().get(Calendar.DAY_OF_WEEK)).put("round_type", 1)
                .put("surveillant_id", 101).put("alt_start", 0).put("alt_span", 1439));

        session.menu(android.R.id.home);
        session.drawer(4);
        // The sync completes after drawer() returns, so the row is polled until it appears.
        session.waitFor(() -> planning.getItemByRid(20) != null);
        PlanningRound round = planning.getItemByRid(20);
        assertEquals("Nachtronde Noord", round.getRoundName());
    }
}
