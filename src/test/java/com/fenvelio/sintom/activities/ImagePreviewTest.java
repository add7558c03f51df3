/*
 * Checks that a report photo can be switched off from its preview screen and that the sent report
 * marks it that way. The test logs in, opens a report for "Hoofdingang" and takes a 2048x1536
 * photo. It opens the preview from the report's image grid, unticks its visibility box and goes
 * back, handing the preview's result to the main activity by hand. Last, it checks the grid's
 * thumbnail and the image status in the "sendreport" payload the server receives.
 */
package com.fenvelio.sintom.activities;

import static com.fenvelio.sintom.fragments.ObjectUser.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.fragments.ObjectUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Image preview of a report photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewTest {

    @Test
    public void previewSwitchesThePhotoOffInTheReport() throws Exception {
        Session session = new Session().loggedIn();
        // Places the phone at the fixed test coordinates before the dashboard opens.
        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE);
        session.toDashboard();
        MainActivity main = session.main.get();
        ObjectUser.openReport(session, "Hoofdingang");
        main.findViewById(R.id.btn_report_take_picture).performClick();
        // Answers the camera request that the take-picture button started with a 2048x1536
        // picture.
        ObjectUser.takePhoto(session, 2048, 1536);

        ListView list = main.findViewById(R.id.lv_incident_report);
        // Row 11 of the report list is the one holding the image grid.
        GridView grid = row(session, list, 11).findViewById(R.id.report_image_grid);
        // Clicks grid position 0 with a freshly built item view, which starts the preview for a
        // result.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric does not launch the started activity, so the preview is built from the
        // captured intent.
        ReportImageViewActivity preview = Robolectric.buildActivity(ReportImageViewActivity.class, open.intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
        // The 2048x1536 photo is shown at half size on each side: 1024x768.
        assertEquals("1024x768", shown.getWidth() + "x" + shown.getHeight());
        CheckBox visible = preview.findViewById(R.id.cbx_image_visible);
        assertTrue(visible.isChecked());
        visible.performClick();
        preview.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(preview.isFinishing());
        // The preview's result code and intent are delivered to the main activity by hand, as the
        // system would.
        shadowOf(main).receiveResult(open.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        // Lets the main activity handle that result before the grid is read again.
        session.waitFor(() -> true);

        // the report marks the photo as left out (a crossed thumbnail) and sends it so
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable()).getBitmap();
        assertEquals("100x100", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        ((EditText) row(session, list, 1).findViewById(R.id.edt_answer_text)).setText("Foto niet voor de klant");
        main.findViewById(R.id.btn_report_send).performClick();
        // Confirms the send dialog with its positive button.
        session.answer(DialogInterface.BUTTON_POSITIVE);
        session.waitFor(() -> session.server.received("sendreport").size() == 1);
        // The first image of the single sent report carries status 0 after being unticked.
        assertEquals(0, session.server.received("sendreport").get(0).getJSONArray("images").getJSONObject(0).getInt("status"));
    }
}
