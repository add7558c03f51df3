/*
 * Reaches a shift through Steps.inShift, installs a PDF viewer and declines the round dialog. It
 * then opens drawer item 16 (screen 26), which shows the current shift's id and planning name.
 * Tapping the document button saves the file under files/documents and starts a view intent for
 * it. The test checks the intent's action, type, read grant and target, checks that the saved
 * bytes equal the server's file and that the content URI reads the same length, and checks the
 * download path.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Active shift and its document, from the dashboard drawer. */
@RunWith(RobolectricTestRunner.class)
public class ActiveShiftTest {

    @Test
    public void activeShiftShowsAndOpensItsDocument() throws Exception {
        Session s = Steps.inShift();
        ComponentName viewer = Phone.installPdfViewer(s.app);
        // With checkActivities(true), startActivity throws when no activity matches the intent, so
        // the installed viewer is what lets the document open.
        shadowOf(s.app).checkActivities(true);

        s.answer(AlertDialog.BUTTON_NEGATIVE); // no round yet
        s.menu(android.R.id.home);
        assertEquals(1, screen(s));
        s.drawer(16);
        assertEquals(26, screen(s));
        assertEquals(String.valueOf(s.repository().getCurrentShift().getId()), text(s, R.id.tv_shift_id));
        assertEquals("Avonddienst De Poort", text(s, R.id.tv_shift_planning_name));

        // Draining the queue of started activities leaves only the viewer intent for
        // getNextStartedActivity below.
        while (shadowOf(s.main.get()).getNextStartedActivity() != null) {
            // screens opened before (the required messages)
        }
        click(s, R.id.btn_shift_document);
        File doc = new File(s.app.getFilesDir(), "documents/dienstinstructie_avond.pdf");
        s.waitFor(() -> shadowOf(s.main.get()).peekNextStartedActivity() != null);
        Intent view = shadowOf(s.main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(viewer, view.resolveActivity(s.app.getPackageManager()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/dienstinstructie_avond.pdf")), Files.readAllBytes(doc.toPath()));
        // Reading through the content resolver shows that the URI handed to the viewer leads to
        // the saved file, at least in length.
        try (java.io.InputStream in = s.app.getContentResolver().openInputStream(view.getData())) {
            assertEquals(doc.length(), in.readAllBytes().length);
        }
        assertEquals("/downloadfile/-/12/21/Dienstinstructie_avond", s.server.received("downloadfile").get(0).getString("path"));
    }
}
