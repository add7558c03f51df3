package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home: the dashboard after the first sync, where its buttons lead, and its unread-message badge. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void dashboardButtonsLeadOnAndTheBadgeCountsUnreadMessages() throws Exception {
        // the supervisor has no shifts, so the first sync ends on the dashboard
        Session session = new Session().loggedIn("leidinggevende1", "Chef456!");
        MainActivity main = session.main.get();
        assertEquals(1, main.getCurrentFragmentType().getType());
        TextView badge = main.findViewById(R.id.txt_action_message);
        assertEquals("1", badge.getText().toString()); // the one message to everyone
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(MessageActivity.class.getName(), nextStarted(main).getComponent().getClassName()); // it is required

        assertEquals(2, press(session, R.id.btn_search));
        assertEquals(10, press(session, R.id.btn_ronde_start));
        assertEquals(14, press(session, R.id.btn_objects_on_map));
        // no round runs: no round dashboard, no report
        session.menu(android.R.id.home);
        View home = main.getCurrentFragmentType().requireView();
        assertEquals(View.GONE, home.findViewById(R.id.btn_ronde).getVisibility());
        assertFalse(home.findViewById(R.id.btn_dashboard_report).isEnabled());
        press(session, R.id.btn_scan);
        assertEquals(CaptureBarcodeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        press(session, R.id.btn_picture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(main).getAction());
        // back on the dashboard asks whether to exit; "no" stays
        session.menu(android.R.id.home);
        main.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_dlg_message), shadowOf(exit).getMessage().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(session.repository().isLoggedIn());

        // a new message on the server shows in the badge after the next sync
        session.server.put("messages", new JSONObject(session.server.items("messages").get(0).toString())
                .put("id", 3).put("subject", "Sleutelkast").put("required", 0).put("user_id", 102));
        session.drawer(1);
        session.waitFor(() -> badge.getText().toString().equals("2"));
    }

    /** Presses a dashboard button and gives the screen that shows afterwards. */
    private static int press(Session session, int button) {
        session.menu(android.R.id.home);
        session.main.get().getCurrentFragmentType().requireView().findViewById(button).performClick();
        session.waitFor(() -> true);
        return session.main.get().getCurrentFragmentType().getType();
    }

    private static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }
}
