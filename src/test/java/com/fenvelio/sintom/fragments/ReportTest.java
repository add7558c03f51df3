/*
 * Fills in a report for an object through the UI and checks what reaches the test server and the
 * local database. First it tries to send with a required answer missing. Then it fills every kind
 * of answer in the incident list, picks standard texts and sends, and the sent JSON is URL-decoded
 * and checked answer by answer. Last, it opens a report on another object, whose location makes
 * the report a concept, and checks the concept flag on both sides. Both sends share one Session,
 * so the second request and the second stored report are at index 1.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.ObjectUser.row;
import static com.fenvelio.sintom.fragments.ObjectUser.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.ObjectReport;
import com.fenvelio.sintom.dao.datasources.ObjectReportDatasource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** Create a report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {

    @Test
    public void reportIsSentAndAConceptIsMarked() throws Exception {
        Session session = new Session().loggedIn();
        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE);
        session.toDashboard();
        MainActivity main = session.main.get();
        ObjectUser.openReport(session, "Hoofdingang"); // 10 Algemene melding, with incident list 4
        ListView list = main.findViewById(R.id.lv_incident_report);

        // a changed list whose required description is empty is refused
        row(session, list, 9).findViewById(R.id.cbx_answer_checkbox).performClick();
        main.findViewById(R.id.btn_report_send).performClick();
        // Waiting on a condition that is already true lets pending UI work run, so the dialog
        // exists before it is read.
        session.waitFor(() -> true);
        // The send is refused with the required-answer dialog, and after that dialog closes the
        // report screen is still showing.
        assertEquals(main.getString(R.string.report_IR_required_dlg_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        session.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ObjectUser.shown(session) instanceof ReportFragment);

        ((EditText) row(session, list, 1).findViewById(R.id.edt_answer_text)).setText("Ruit ingegooid");
        ((Spinner) row(session, list, 2).findViewById(R.id.spn_answer_choice)).setSelection(3);
        ((Spinner) row(session, list, 3).findViewById(R.id.spn_answer_choice)).setSelection(1);
        ((Spinner) row(session, list, 3).findViewById(R.id.spn_answer_choice_second)).setSelection(2);
        // Two taps on the plus button produce the answer "2".
        row(session, list, 4).findViewById(R.id.btn_integer_plus).performClick();
        row(session, list, 4).findViewById(R.id.btn_integer_plus).performClick();
        // The date picker takes a zero-based month, so the 4 passed to updateDate is sent as month
        // 05.
        row(session, list, 5).findViewById(R.id.edt_answer_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 4, 17);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        row(session, list, 6).findViewById(R.id.edt_answer_time).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(21, 30);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        // Row 7's photo button starts the capture, and takePhoto supplies a 2048×1536 image. The
        // answer becomes the photo-in-report text, and the image itself is sent with the report.
        row(session, list, 7).findViewById(R.id.btn_incident_take_picture).performClick();
        ObjectUser.takePhoto(session, 2048, 1536);
        // Picks the first two standard texts. Their texts, each followed by its code, lead the
        // client text, and the codes are sent in the order they were picked.
        main.findViewById(R.id.btn_report_select_text).performClick();
        tapItem(0);
        tapItem(1);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        // Row 11 is the footer with the free-text fields. append keeps the standard texts already
        // in the client field and adds the guard's own line after them.
        View footer = row(session, list, 11);
        ((EditText) footer.findViewById(R.id.edt_client_report)).append("Politie gebeld.");
        ((EditText) footer.findViewById(R.id.edt_internal_report)).setText("Schade gemeld bij beheer");
        main.findViewById(R.id.btn_report_send).performClick();
        // Confirms the send.
        session.answer(DialogInterface.BUTTON_POSITIVE);

        session.waitFor(() -> session.server.received("sendreport").size() == 1);
        JSONObject sent = session.server.received("sendreport").get(0);
        assertEquals(10, sent.getInt("report_type"));
        // This report is sent with 0; the concept report below is sent with 1.
        assertEquals(0, sent.getInt("store_as_concept"));
        // Text fields are sent URL-encoded, so they are decoded before they are compared.
        assertEquals("Schade gemeld bij beheer", decode(sent.getString("report_internal")));
        assertEquals("Verlichting brandde, uitgeschakeld. (LA)\nDeur open aangetroffen en afgesloten. (DO)\nPolitie gebeld.",
                decode(sent.getString("report_client")));
        assertEquals("[\"LA\",\"DO\"]", sent.getJSONArray("codes").toString());
        // Maps each sent answer by its question text, so the checks do not depend on the order of
        // the answers.
        Map<String, String> answers = new HashMap<>();
        JSONArray sentAnswers = sent.getJSONArray("incident_report_list_answers");
        for (int i = 0; i < sentAnswers.length(); i++) {
            answers.put(sentAnswers.getJSONObject(i).getString("question"), decode(sentAnswers.getJSONObject(i).getString("answer")));
        }
        assertEquals("Ruit ingegooid", answers.get("Omschrijving"));
        assertEquals("Hoog", answers.get("Ernst"));
        // A two-level choice is sent as a JSON string whose subAnswer holds the second spinner's
        // choice.
        assertEquals("Kantoor", new JSONObject(answers.get("Plaats")).getString("subAnswer"));
        assertEquals("2", answers.get("Aantal personen"));
        assertEquals("17-05-2024", answers.get("Datum voorval"));
        assertEquals("21:30", answers.get("Tijd voorval"));
        assertEquals(main.getString(R.string.ir_photo_in_report), answers.get("Foto"));
        assertEquals("L-2001", answers.get("Locatie"));
        assertEquals(main.getString(R.string.btnYes), answers.get("Politie ingeschakeld"));
        // The report names the photo, but the file reaches the server separately, so the test
        // waits for that name to appear among the uploaded files.
        String photo = sent.getJSONArray("images").getJSONObject(0).getString("image");
        session.waitFor(() -> session.server.fileNames().contains(photo));

        // the server keeps the report, and its reply is stored as the object's report
        JSONObject kept = session.server.items("reports").get(0);
        assertEquals(sent.getString("guid"), kept.getString("guid"));
        assertEquals(1, kept.getInt("status"));
        // Reads the app's database directly to check the report stored from the server's reply.
        ObjectReportDatasource reports = new ObjectReportDatasource(session.repository().getDatabase());
        session.waitFor(() -> reports.getAllObjectReports().size() == 1);
        ObjectReport stored = reports.getAllObjectReports().get(0);
        assertEquals(sent.getString("guid"), stored.getGuid().toString());
        assertEquals(1, stored.getObjectId());
        assertEquals("Schade gemeld bij beheer", stored.getReportInternal());

        // on a WR location (2) the report is marked as concept
        ObjectUser.openObject(session, "Roldeur");
        main.findViewById(R.id.btn_bb_report).performClick();
        session.waitFor(() -> true);
        tapItem(1);
        session.answer(DialogInterface.BUTTON_POSITIVE);
        // The concept label is visible before anything is sent.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvConcept).getVisibility());
        list = main.findViewById(R.id.lv_incident_report);
        ((EditText) row(session, list, 1).findViewById(R.id.edt_answer_text)).setText("Deur beschadigd");
        main.findViewById(R.id.btn_report_send).performClick();
        session.answer(DialogInterface.BUTTON_POSITIVE);
        session.waitFor(() -> session.server.received("sendreport").size() == 2);
        // The concept flag is sent as 1, and the server keeps the report with status 0.
        assertEquals(1, session.server.received("sendreport").get(1).getInt("store_as_concept"));
        assertEquals(0, session.server.items("reports").get(1).getInt("status"));
    }

    /**
     * Reverses the URL form encoding with UTF-8, so "+" becomes a space again.
     */
    private static String decode(String s) throws Exception {
        return URLDecoder.decode(s, "UTF-8");
    }
}
