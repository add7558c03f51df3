package com.fenvelio.sintom.lib.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.tools.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipInputStream;

/** Crash and log upload: the logs are zipped, sent and deleted; a crash is written to a file and sent at the next start. */
@RunWith(RobolectricTestRunner.class)
public class CrashAndLogUploadTest {

    @Test
    public void logsAreUploadedAndACrashIsReported() throws Exception {
        Session session = new Session().loggedIn();
        session.menu(android.R.id.home);

        // the dashboard's "send log" item zips each log file and sends it; what the server took is deleted
        File[] logs = new File(Log.getLogPath()).listFiles((dir, name) -> name.endsWith(".log"));
        assertTrue(logs.length > 0);
        session.drawer(19);
        session.waitFor(() -> !logs[0].exists());
        String zipName = "5e1f0c0ffee0a11d-" + logs[0].getName() + ".zip";
        List<String> sent = session.server.fileNames();
        assertTrue(sent.toString(), sent.contains(zipName));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(session.server.file(zipName)));
        assertEquals(logs[0].getName(), zip.getNextEntry().getName());
        assertTrue(new String(zip.readAllBytes()).contains("|"));
        assertFalse(new File(Log.getLogPath(), zipName).exists());

        // the dashboard's "crash" item; the runtime hands the main thread's uncaught exception to the default handler
        try {
            session.drawer(13);
            throw new AssertionError("no crash");
        } catch (NullPointerException crash) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        }
        File[] crashes = session.app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
        assertEquals(1, crashes.length);
        assertTrue(crashes[0].getName().startsWith("1.0 - "));

        // the next start of the app sends it
        Robolectric.buildActivity(MainActivity.class).setup();
        session.waitFor(() -> !session.server.received("trace").isEmpty() && !crashes[0].exists());
        JSONObject trace = session.server.received("trace").get(0);
        assertEquals("com.fenvelio.sintom", trace.getString("package_name"));
        assertEquals("1.0", trace.getString("package_version_name"));
        assertEquals("1", trace.getString("package_version_code"));
        assertEquals("5e1f0c0ffee0a11d", trace.getString("android_id"));
        assertEquals("DEMO01", trace.getString("sintom_client_id"));
        assertEquals("bewaker1", trace.getString("sintom_user_id"));
        assertEquals("501", trace.getString("sintom_device_id"));
        assertEquals("MainActivity", trace.getString("current_activity"));
        assertTrue(trace.getString("stacktrace").startsWith("java.lang.NullPointerException"));
    }
}
