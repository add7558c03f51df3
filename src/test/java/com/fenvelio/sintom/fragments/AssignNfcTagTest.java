/*
 * With NFC on, the default login opens object 3 by scanning barcode SNT-0003. Tapping the unknown
 * tag TAG then asks to assign it, and confirming stores TAG as the object's NFC code, which also
 * reaches the server's objects item 3. Going back to fragment type 1 and tapping the same tag then
 * opens type 3 for Roldeur noord.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Scanning;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assign an NFC tag to an object. */
@RunWith(RobolectricTestRunner.class)
public class AssignNfcTagTest {
    private static final String TAG = "04FFEE0000AA03";

    @Test
    public void unknownTagIsAssignedToTheOpenObject() {
        // NFC is switched on before the Session is built and logged in.
        Scanning.nfcOn();
        Session session = new Session().loggedIn();
        session.toDashboard();
        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE);
        MainActivity main = session.main.get();
        // object 3 has no tag; its detail opens from its barcode
        Scanning.scanBarcode(session, "SNT-0003", capture -> { });
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);

        Scanning.tapTag(session, TAG);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(TAG, session.repository().getObjectByBarcode("SNT-0003").getNFCCode());
        // The server is polled because its copy is updated only after the local write.
        session.waitFor(() -> session.server.items("objects").stream()
                .anyMatch(o -> o.optInt("object_id") == 3 && o.optString("nfccode").equals(TAG)));

        // the tag now finds its object
        main.getOnBackPressedDispatcher().onBackPressed();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 1);
        Scanning.tapTag(session, TAG);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
        assertEquals("Roldeur noord", Scanning.text(main, R.id.object_name));
    }
}
