/*
 * Drives MainActivity through four barcode scans with the Scanning helpers: an unknown code before
 * any round, an object scanned in changing light, an object that also carries an NFC tag, and the
 * round's stop code. Each scan is checked where it lands: the fragment shown, the last round
 * detail in the repository, and the payloads the server received. All steps share one session, so
 * their order matters: the round started after the first scan runs until the stop code ends it.
 */
package com.fenvelio.sintom.activities;

import static com.fenvelio.sintom.Scanning.toasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Scanning;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.RoundDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Barcode scan. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    @Test
    public void scannedObjectIsStoredSentAndShown() {
        // Switched on before the login; with NFC off the app shows its NFC dialog and logs out, as
        // DeviceChecksNfcTest shows.
        Scanning.nfcOn();
        Session session = new Session().loggedIn();
        SensorManager sensors = (SensorManager) session.app.getSystemService(Context.SENSOR_SERVICE);
        // The light sensor is registered before the capture screen opens, so the events sent to
        // listeners later reach that screen.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sensors).addSensor(light);
        session.toDashboard();
        MainActivity main = session.main.get();

        // an unknown barcode, no round yet
        Scanning.scanBarcode(session, "XYZ-9999", capture -> { });
        // One scan gives both toasts: the code matches no object, and no round is running yet.
        assertTrue(toasts().contains(main.getString(R.string.main_activity_toast_unknown_barcode)));
        assertTrue(toasts().contains(main.getString(R.string.main_activity_toast_no_round_started)));

        Scanning.startRound(session, 1);
        // object 3 (no NFC tag) in the dark: the torch goes on below 10 lux, stays on up to 50, goes off above
        Scanning.scanBarcode(session, "SNT-0003", capture -> {
            // One reading per light level, each read from the private mTorch field right after its
            // event.
            boolean[] torch = new boolean[3];
            // The levels cover the three bands in order: 5 lux, below 10, turns the torch on; 30
            // lux keeps it on only because it was already on; 60 lux, above 50, turns it off.
            float[] lux = {5, 30, 60};
            for (int i = 0; i < 3; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {lux[i]}).build());
                torch[i] = ReflectionHelpers.getField(capture.get(), "mTorch");
            }
            assertTrue(torch[0]);
            assertTrue(torch[1]);
            assertFalse(torch[2]);
        });
        // Type 3 is the object screen that follows a known scan; the send to the server runs
        // separately, so it is awaited apart.
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
        assertEquals("Roldeur noord", Scanning.text(main, R.id.object_name));
        RoundDetail scan = session.repository().getLastRoundDetail();
        assertEquals("SNT-0003", scan.getBarcode());
        // 1 is the scan type stored for a barcode; GpsOkTest expects 4 for a presence
        // confirmation.
        assertEquals(1, scan.getScanType());
        session.waitFor(() -> hasBarcode(session.server.received("sendbarcode"), "SNT-0003"));

        // object 1 also has an NFC tag: the guard is told to scan the tag, and the server is alerted
        main.getOnBackPressedDispatcher().onBackPressed();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 1);
        Scanning.scanBarcode(session, "SNT-0001", capture -> { });
        assertEquals(main.getString(R.string.nfc_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // An object with a tag goes to its own endpoint, not to sendbarcode.
        session.waitFor(() -> hasBarcode(session.server.received("sendbarcodenfcalert"), "SNT-0001"));
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 3);
        assertEquals("Hoofdingang", Scanning.text(main, R.id.object_name));

        // the round's stop code ends the round on the phone as on the server, also after the next sync
        main.getOnBackPressedDispatcher().onBackPressed();
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 1);
        Scanning.scanBarcode(session, "93000002", capture -> { });
        // The server's round counts as ended once its end_time is no longer empty.
        session.waitFor(() -> !session.server.items("rounds").get(0).optString("end_time").isEmpty());
        // -1 means no current round; the check is repeated after the drawer's sync so that data
        // from the server cannot bring the round back.
        assertEquals(-1, session.repository().getCurrentRoundId());
        session.drawer(1);
        assertEquals(-1, session.repository().getCurrentRoundId());
        // String.valueOf covers a dialog with no message; the latest dialog must not be the
        // stop-round prompt.
        assertNotEquals(main.getString(R.string.round_stop_dlg_message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    private static boolean hasBarcode(List<JSONObject> payloads, String barcode) {
        // optString gives an empty string when the key is missing, so payloads without a barcode
        // never match.
        return payloads.stream().anyMatch(p -> barcode.equals(p.optString("barcode")));
    }
}
