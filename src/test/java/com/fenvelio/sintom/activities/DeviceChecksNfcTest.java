/*
 * Sets up a phone that has the NFC feature but with the adapter switched off, then logs in through
 * the login screen. It waits for the NFC dialog, checks that no logout reaches the server while
 * the dialog stays unanswered, and checks that the dialog's button sends a logout and finishes
 * MainActivity. nfcDialog finds that dialog among all shown dialogs by its title.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Device checks: on a phone whose NFC is off the app says so at login, and its OK logs out. */
@RunWith(RobolectricTestRunner.class)
public class DeviceChecksNfcTest {

    @Test
    public void nfcOffAtLoginLogsOut() throws Exception {
        // The feature is declared first, because without it there is no default adapter to switch
        // off on the next line.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        Session session = new Session();
        session.typeAndLogin(Session.CODE, Session.GUARD, Session.GUARD_PASSWORD);
        session.backFromLogin();

        AlertDialog[] nfc = new AlertDialog[1];
        // The one-element array lets the lambda keep the dialog it found, for use after the wait.
        session.waitFor(() -> (nfc[0] = nfcDialog()) != null);
        assertEquals("NFC staat uit. Zet NFC aan en log opnieuw in.", ((TextView) nfc[0].findViewById(android.R.id.message)).getText().toString());
        assertTrue(session.server.received("logout").isEmpty());
        // The dialog's OK is its negative button.
        nfc[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        session.waitFor(() -> !session.server.received("logout").isEmpty() && session.main.get().isFinishing());
    }

    static AlertDialog nfcDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown-dialog list also keeps dialogs that are already closed, so only one still
            // showing, with the NFC title, counts.
            if (dialog.isShowing() && dialog instanceof AlertDialog && "NFC uitgeschakeld".equals(shadowOf(dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        // null keeps waitFor polling until the dialog appears.
        return null;
    }
}
