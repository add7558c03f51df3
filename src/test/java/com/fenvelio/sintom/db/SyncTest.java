/*
 * The first sync at login must already have stored object SNT-0001, location 2, four round types
 * and seven planning rounds. The test then renames object 1 on the server, syncs from drawer item
 * 1 and waits until the last-synchronized stamp changes and no sync is running. The object then
 * shows its new name, and the last requestsync path carries the previous stamp third from its end.
 */
package com.fenvelio.sintom.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.datasources.PlanningRoundDatasource;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Data sync: the first sync fills the database, a manual sync brings what changed on the server since. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void firstSyncFillsTheDatabaseAndAManualSyncBringsChanges() throws Exception {
        Session session = new Session().loggedIn();
        Repository repository = session.repository();
        assertEquals("Hoofdingang", repository.getObjectByBarcode("SNT-0001").getObjectName());
        assertNotNull(repository.getDatabase().getLocation(2));
        assertEquals(4, new RoundTypeDatasource(repository.getDatabase()).getAllObjects().size());
        assertEquals(7, new PlanningRoundDatasource(repository.getDatabase()).getAllObjects().size());
        String firstSync = repository.getConfig().getLastSynchronized();

        // The one-second pause lets the next sync's stamp differ from firstSync, which the wait
        // below needs in order to end.
        Thread.sleep(1000);
        session.server.put("objects", new JSONObject().put("object_id", 1).put("object_name", "Hoofdingang oost"));
        session.menu(android.R.id.home);
        session.drawer(1);
        session.waitFor(() -> !repository.getConfig().getLastSynchronized().equals(firstSync) && !repository.isSynchronizing());
        assertEquals("Hoofdingang oost", repository.getObjectByBarcode("SNT-0001").getObjectName());
        // For a path ending in "/<firstSync>/a/b", splitting on "/" puts firstSync at index length
        // - 3.
        String since = session.server.received("requestsync").get(session.server.received("requestsync").size() - 1).optString("path");
        assertEquals(firstSync, since.split("/")[since.split("/").length - 3]);
    }
}
