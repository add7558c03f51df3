/*
 * Runs the drawer's database actions in order. Item 5 writes a copy of the database to the
 * download path, which is opened read-only to count objects. With the phone offline, item 4 queues
 * a planning request of sync type 17. Item 17 exports the queue to a JSON file named by the
 * Android id. Item 7 empties the queue, and item 18 imports it back. The phone stays offline to
 * the end, so the queued request never reaches the server.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.JSONToFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Export and import: a plain dump of the database, the sync queue exported, cleared and imported back. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    @Test
    public void dumpsTheDatabaseAndExportsAndImportsTheQueue() throws Exception {
        Session session = new Session().loggedIn();
        Database database = session.repository().getDatabase();
        session.menu(android.R.id.home);

        session.drawer(5);
        File dump = new File(Helper.downloadPath() + Database.getDatabaseName());
        session.waitFor(dump::exists);
        // Opening the copy with the platform's SQLiteDatabase, read-only, checks that the dump is
        // usable as an ordinary database file.
        SQLiteDatabase plain = SQLiteDatabase.openDatabase(dump.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor objects = plain.rawQuery("select count(*) from object", null)) {
            objects.moveToFirst();
            // Three object rows are expected in the dump; the try block closes the cursor before
            // the database is closed.
            assertEquals(3, objects.getInt(0));
        }
        plain.close();

        // offline, the planning request stays in the queue
        Phone.setOnline(false);
        session.drawer(4);
        session.waitFor(() -> database.getSyncQueueCountForType(17) == 1);

        session.drawer(17);
        String export = "syncqueue_" + Phone.ANDROID_ID + ".json";
        session.waitFor(() -> JSONToFile.fileExist(export));
        // objectFromFile gives the file's text, which is parsed again as JSON.
        JSONObject exported = new JSONObject((String) JSONToFile.objectFromFile(export));
        assertEquals(Session.CODE, exported.getString("client_code"));
        // data holds the one queued planning request.
        assertEquals(1, exported.getJSONArray("data").length());

        session.drawer(7);
        assertEquals(0, database.getSyncQueueCount());
        session.drawer(18);
        session.waitFor(() -> database.getSyncQueueCountForType(17) == 1);
        // Still offline, so the imported request is queued again but never sent.
        assertTrue(session.server.received("requestsyncplanning").isEmpty());
    }
}
