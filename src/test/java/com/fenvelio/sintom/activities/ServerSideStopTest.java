package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

/** J6 Server-side stop: a scan in a round the portal closed stops it; a token the server forgot logs out. */
@RunWith(RobolectricTestRunner.class)
public class ServerSideStopTest {

    @Test
    public void closedRoundStopsAtTheNextScanAndAForgottenTokenLogsOut() throws Exception {
        Session session = new Session();
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
        UUID shift = UUID.randomUUID();
        session.server.put("shifts", new JSONObject().put("guid", shift).put("id", 900).put("user_id", 101)
                .put("active_in_portal", 0).put("shift_report", "").put("start_time", start).put("end_time", ""));
        session.server.put("rounds", new JSONObject().put("round_id", 901).put("round_type", 2).put("user_id", 101)
                .put("shift_guid", shift).put("start_time", start).put("end_time", "").put("details", new JSONArray()));
        session.loggedIn();
        MainActivity main = session.main.get();
        assertEquals(901, session.repository().getCurrentRoundId());

        // the portal closes the round; the guard's next scan gets 14
        session.server.put("rounds", new JSONObject().put("round_id", 901).put("end_time", start));
        scan(session, "SNT-0001");
        session.alert(R.string.round_stop_dlg_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("SNT-0001", session.server.received("sendbarcode").get(0).getString("barcode"));
        assertEquals(-1, session.repository().getCurrentRoundId());
        assertFalse(new CurrentRoundDatasource(session.repository().getDatabase()).getCurrentRoundByRoundId2(901).getEndDate().isEmpty());
        assertEquals(1, main.getCurrentFragmentType().getType());
        session.waitFor(() -> !session.server.received("fixtussenafterroundend").isEmpty());
        assertEquals(901, session.server.received("fixtussenafterroundend").get(0).getInt("round_id"));

        // the server forgets the token; the next sync gets 4 and the guard is logged out
        session.server.forgetTokens();
        session.drawer(1);
        session.alert(R.string.main_activity_dlg_logged_out_msg).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        session.waitFor(main::isFinishing);
        assertFalse(session.repository().isLoggedIn());
        assertTrue(session.server.received("requestsync").size() > 0);
    }

    /** Points the camera at a printed barcode and scans it from the dashboard, as the guard does. */
    private static void scan(Session session, String code) throws Exception {
        BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 120);
        BufferedImage picture = new BufferedImage(bars.getWidth(), bars.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                picture.setRGB(x, y, bars.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("barcode", ".png");
        ImageIO.write(picture, "png", file);
        System.setProperty("sintom.camera.image", file.getPath());
        session.menu(android.R.id.home);
        session.main.get().getCurrentFragmentType().requireView().findViewById(R.id.btn_scan).performClick();
        ActivityController<CaptureBarcodeActivity> camera = session.open(CaptureBarcodeActivity.class);
        SurfaceView preview = camera.get().findViewById(R.id.capture_preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        session.waitFor(camera.get()::isFinishing);
        shadowOf(session.main.get()).receiveResult(camera.get().getIntent(), shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
    }
}
