/*
 * Opens an object's documents screen with a PDF viewer installed and checks the relation and
 * location document lists. It then taps the location document twice. Each tap must start an
 * ACTION_VIEW intent for application/pdf that grants read access and resolves to the installed
 * viewer, and its content uri must stream the same bytes as the server's stub file. Only one
 * downloadfile request may reach the server, and the file must stay under the app's documents
 * directory, so the second tap is served from the local copy.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Documents. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Test
    public void documentIsDownloadedOnceAndOpenedInTheViewer() throws Exception {
        Session session = new Session().loggedIn();
        // The viewer is installed before the dashboard opens so that the package manager can later
        // resolve the PDF intent to it; its package name is compared below.
        ComponentName viewer = Phone.installPdfViewer(session.app);
        session.toDashboard();
        MainActivity main = session.main.get();
        ObjectUser.openObject(session, "Hoofdingang");
        main.findViewById(R.id.btn_object_documents).performClick();
        session.waitFor(() -> ObjectUser.shown(session) instanceof DocumentsFragment);
        ListView relationDocuments = main.findViewById(R.id.listview_relation_document1);
        ListView locationDocuments = main.findViewById(R.id.listview_location_document1);
        assertEquals("Huisregels De Poort", ObjectUser.text(relationDocuments.getAdapter().getView(0, null, relationDocuments), R.id.document_name));
        assertEquals(1, locationDocuments.getCount());
        assertEquals("Instructie hoofdingang", ObjectUser.text(locationDocuments.getAdapter().getView(0, null, locationDocuments), R.id.document_name));

        for (int open = 1; open <= 2; open++) {
            // Each call removes one queued intent, and looping until null empties the queue, so
            // the peek and get below see only the intent from this tap.
            while (shadowOf(main).getNextStartedActivity() != null) {
                // screens opened before (the messages after the first sync) are not this job's
            }
            locationDocuments.performItemClick(locationDocuments.getAdapter().getView(0, null, locationDocuments), 0, locationDocuments.getItemIdAtPosition(0));
            // peek waits without consuming the intent, so the get on the next line still receives
            // it.
            session.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            // A nonzero bitwise AND means the intent grants the viewer read access to its uri.
            assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ResolveInfo opener = session.app.getPackageManager().resolveActivity(view, 0);
            assertEquals(viewer.getPackageName(), opener.activityInfo.packageName);
            try (InputStream in = session.app.getContentResolver().openInputStream(view.getData())) {
                assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/instructie_hoofdingang.pdf")), in.readAllBytes());
            }
        }
        // downloaded once, kept in the app's documents
        assertEquals(1, session.server.received("downloadfile").size());
        // The request path must name the one downloaded file.
        assertEquals("/downloadfile/-/1/2/Instructie_hoofdingang", session.server.received("downloadfile").get(0).getString("path"));
        assertEquals(true, new File(session.app.getFilesDir(), "documents/instructie_hoofdingang.pdf").exists());
    }
}
