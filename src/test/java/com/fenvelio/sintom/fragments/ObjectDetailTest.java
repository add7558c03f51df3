/*
 * Logs in as a supervisor at a fixed position, opens an object and checks the detail fields, then
 * opens key data from the drawer. Near the object, the key data dialog shows its text and marks
 * its window secure. After the device moves away and the repository has seen the new position, the
 * toolbar's key data button shows only the not-allowed message.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.ObjectUser.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.db.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Object detail and key data. */
@RunWith(RobolectricTestRunner.class)
public class ObjectDetailTest {

    @Test
    public void detailShowsTheObjectAndKeyDataOnlyNearby() {
        // the supervisor's key data is checked against the distance (SETTING_KEYDATA_USE_DISTANCE 250 m)
        Session session = new Session().loggedIn("leidinggevende1", "Chef456!");
        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE);
        session.toDashboard();
        ObjectUser.openObject(session, "Hoofdingang");
        View screen = session.main.get().findViewById(R.id.main_fragment_container);
        assertEquals("O-3001", text(screen, R.id.object_number));
        assertEquals("Hoofdingang", text(screen, R.id.object_name));
        assertEquals("L-2001 De Poort hoofdgebouw", text(screen, R.id.location_name));
        assertEquals("Alarm na 22:00 uur inschakelen.", text(screen, R.id.location_notes));
        assertEquals("R-1001 Winkelcentrum De Poort", text(screen, R.id.relation_name));
        assertEquals("Petra de Vries", text(screen, R.id.contact_name));
        assertEquals("+31301234500", text(screen, R.id.contact_phone));

        session.drawer(1);
        Dialog keyData = ShadowDialog.getLatestDialog();
        assertTrue(keyData.isShowing());
        // A nonzero AND with FLAG_SECURE means the window is marked secure, which keeps its
        // content out of screenshots.
        assertNotEquals(0, keyData.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        String shown = text(keyData.getWindow().getDecorView(), R.id.tvKeyData);
        // The whole text is passed as the assertion message, so a failure shows what was
        // displayed; contains allows other text around each line.
        assertTrue(shown, shown.contains("Sleutel in kluis naast dienstingang, code 4321"));
        assertTrue(shown, shown.contains("Deur sluit automatisch om 22:00"));
        keyData.findViewById(R.id.btn_keydata_close).performClick();

        // two kilometres away (the provider reports at most every 10 s) the toolbar's key data button refuses
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Phone.moveTo(52.11, 5.13);
        // Waits until the repository's last known location holds the new latitude, so the distance
        // check uses the moved position.
        session.waitFor(() -> Repository.getLastKnownLocation().getLatitude() == 52.11);
        session.main.get().findViewById(R.id.btn_bb_key_data).performClick();
        // The latest dialog is the one the button just opened.
        shown = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvKeyData);
        assertEquals(session.app.getString(R.string.objectdetail_fragment_keydata_not_allowed), shown);
    }
}
