/*
 * The default login, placed at Phone's coordinates, opens object Hoofdingang and its comment
 * screen from drawer item 2, then sends a comment and confirms. Back on the object detail, the
 * shown notes start with the location's existing note and end with the new comment, and the stored
 * notes end in HTML holding the comment. The server gets one sendnote for object 1 and user 101. A
 * sync-all from the drawer then leaves the stored notes unchanged.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Comment on an object. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    @Test
    public void commentGoesToTheLocationNotesAndTheServer() throws Exception {
        Session session = new Session().loggedIn();
        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE);
        session.toDashboard();
        MainActivity main = session.main.get();
        ObjectUser.openObject(session, "Hoofdingang");
        session.drawer(2);
        assertTrue(ObjectUser.shown(session) instanceof CreateCommentFragment);
        ((EditText) main.findViewById(R.id.edt_comment)).setText("Achterdeur stond open");
        main.findViewById(R.id.btn_send_comment).performClick();
        session.answer(DialogInterface.BUTTON_POSITIVE);

        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectDetailFragment);
        // The detail shows the notes as plain text with a header and "meldt:", while the stored
        // copy keeps them as HTML ending in "<br/>" and "</p>".
        String notes = ObjectUser.text(main.findViewById(R.id.main_fragment_container), R.id.location_notes);
        assertTrue(notes, notes.startsWith("Alarm na 22:00 uur inschakelen.\n\nSURV* Bas Bewaker * "));
        assertTrue(notes, notes.contains("meldt: \nAchterdeur stond open"));
        String local = session.repository().getLocation(1).getNotes();
        assertTrue(local.endsWith("<br/>Achterdeur stond open</p>"));
        session.waitFor(() -> session.server.received("sendnote").size() == 1);
        JSONObject sent = session.server.received("sendnote").get(0);
        assertEquals(1, sent.getLong("object_id"));
        assertEquals("Achterdeur stond open", sent.getString("comment"));
        assertEquals(101, sent.getLong("user_id"));

        // the server keeps the note: "Sync all" brings the location's notes back with it
        session.menu(android.R.id.home);
        session.drawer(2);
        // Equality shows that the sync brings back the same text and does not add a second copy of
        // the note.
        assertEquals(local, session.repository().getLocation(1).getNotes());
    }
}
