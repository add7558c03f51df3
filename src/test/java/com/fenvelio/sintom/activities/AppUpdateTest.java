package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.classes.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** App update: offered at login (once on a screen turned during the check), at the first sync and from the drawer; revert; an old or overdue version can't log in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String URL = "https://staging.download.vendor.example/android/";

    @Test
    public void updateIsOfferedRevertIsInstalledAndAnOldVersionCannotLogIn() throws Exception {
        Session session = new Session();
        // version 2 is out since yesterday, with 7 days to install it; 0 is the one to revert to
        session.server.put("appversion", new JSONObject().put("version_code", 2).put("minimum_version_code", 1)
                .put("revert_version_code", 0).put("release_date", daysAgo(1)).put("update_mandatory_in_days", 7)
                .put("update_url", URL + "sintom-2.apk").put("revert_url", URL + "sintom-0.apk").put("filename", "sintom.apk"));
        session.server.putFile("sintom-2.apk", new byte[] {2, 2});
        session.server.putFile("sintom-0.apk", new byte[] {0});

        // a login screen turned while the server holds its update check: only the new screen offers it
        ActivityController<LoginActivity> turned;
        synchronized (session.server) {
            turned = Robolectric.buildActivity(LoginActivity.class).setup().recreate();
        }
        session.alert(R.string.update_dlg_message);
        Thread.sleep(500);
        session.waitFor(() -> true);
        String offer = session.app.getString(R.string.update_dlg_message);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && offer.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))).count());
        session.alert(R.string.update_dlg_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        turned.pause().stop().destroy();

        LoginActivity login = session.loginScreen();
        session.alert(R.string.update_dlg_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_btnInstallUpdate).getVisibility());
        session.typeAndLogin(Session.CODE, "leidinggevende1", "Chef456!");
        session.backFromLogin();
        session.enterPhoneNumber(Session.PHONE_NUMBER);
        // offered again before the first sync, which goes on after "later"
        session.alert(R.string.update_dlg_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        session.waitFor(() -> !Config.getInstance(session.app).getLastSynchronized().isEmpty() && !session.repository().isSynchronizing());

        session.drawer(8);
        session.alert(R.string.update_dlg_message).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        session.drawer(9);
        session.alert(R.string.update_dlg_revert_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertInstalls(session, new byte[] {0});
        session.waitFor(session.main.get()::isFinishing);

        // below the minimum version: login is blocked, only the update goes on
        session.server.put("appversion", new JSONObject().put("minimum_version_code", 2));
        login = session.relaunch().loginScreen();
        session.alert(R.string.update_dlg_message_update_required).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(login.findViewById(R.id.login_btnLogin).isEnabled());
        assertInstalls(session, new byte[] {2, 2});

        // past the days to install it in: the same
        session.server.put("appversion", new JSONObject().put("minimum_version_code", 1).put("release_date", daysAgo(8)));
        login = session.relaunch().loginScreen();
        session.alert(R.string.update_dlg_message_update_required).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(login.findViewById(R.id.login_btnLogin).isEnabled());
    }

    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L - 60000));
    }

    /** The downloaded file lands in the downloads folder and goes to the installer through the FileProvider. */
    private static void assertInstalls(Session session, byte[] apk) throws Exception {
        Intent[] install = new Intent[1];
        session.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(session.app).getNextStartedActivity()) != null) {
                install[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://com.fenvelio.sintom.provider/downloads/sintom.apk", install[0].getData().toString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(session.app.getExternalFilesDir(null), "downloads/sintom.apk").toPath()));
    }
}
