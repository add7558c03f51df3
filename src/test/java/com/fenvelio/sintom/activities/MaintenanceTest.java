/*
 * Runs three maintenance entries of the dashboard drawer against a logged-in session. Clearing the
 * database is confirmed and shown by a resync that drops an object the server no longer has.
 * Cleaning the image cache deletes a stray file but keeps an object image. Resetting the location
 * empties the last-known position.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Local data maintenance from the dashboard drawer: clear database, clean image cache, reset GPS location. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Test
    public void clearsTheDatabaseTheImageCacheAndTheLocation() throws Exception {
        Session session = new Session().loggedIn();
        Repository repository = session.repository();
        // Presses the home menu item before the drawer entries are used.
        session.menu(android.R.id.home);

        // the server no longer has object 3: only a cleared database loses it
        session.server.remove("objects", 3);
        String firstSync = repository.getConfig().getLastSynchronized();
        // Waits a second so the resync's timestamp can differ from the first one.
        Thread.sleep(1000);
        // Drawer entry 6 asks for confirmation before it clears the database.
        session.drawer(6);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once a new sync time is stored and no sync is still running.
        session.waitFor(() -> !repository.getConfig().getLastSynchronized().equals(firstSync) && !repository.isSynchronizing());
        assertNull(repository.getObjectByBarcode("SNT-0003"));
        // SNT-0001 is still on the server, so the resync brings it back.
        assertNotNull(repository.getObjectByBarcode("SNT-0001"));

        File cache = new File(Helper.imagePath(session.app, "sintomcache/objects/"));
        File stray = new File(cache, "stray.png");
        assertTrue(stray.createNewFile());
        // Drawer entry 14 removes the stray file while the object's cached image stays.
        session.drawer(14);
        session.waitFor(() -> !stray.exists());
        assertTrue(new File(cache, "object_1.png").exists());

        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE + 0.001);
        // Moving the phone a little gives the app a last-known location that entry 15 then clears.
        session.waitFor(() -> Repository.getLastKnownLocation() != null);
        session.drawer(15);
        assertNull(Repository.getLastKnownLocation());
    }
}
