/*
 * Checks that picking another report type and then cancelling the dialog leaves the report's type
 * as it was: the report gets an internal text and is sent, and the server must receive type 10.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.ObjectUser.tapItem;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The report's type choice, cancelled: the report keeps the type it had. */
@RunWith(RobolectricTestRunner.class)
public class ReportTypeCancelTest {

    @Test
    public void cancelledTypeChoiceKeepsTheReportType() throws Exception {
        Session session = new Session().loggedIn();
        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE);
        session.toDashboard();
        MainActivity main = session.main.get();
        ObjectUser.openReport(session, "Hoofdingang"); // 10 Algemene melding

        main.findViewById(R.id.btn_report_select_reporttype).performClick();
        session.waitFor(() -> true);
        // Item 1 is selected, but the dialog is then closed with the negative button, so the
        // choice must not take effect.
        tapItem(1); // 11 Schademelding
        session.answer(DialogInterface.BUTTON_NEGATIVE);
        // Row 11 of the incident list is the footer, where the report's internal text is filled
        // in.
        View footer = ObjectUser.row(session, main.findViewById(R.id.lv_incident_report), 11);
        ((EditText) footer.findViewById(R.id.edt_internal_report)).setText("Poort open aangetroffen");
        main.findViewById(R.id.btn_report_send).performClick();
        session.answer(DialogInterface.BUTTON_POSITIVE);
        session.waitFor(() -> session.server.received("sendreport").size() == 1);
        // The sent type is still the one the report opened with.
        assertEquals(10, session.server.received("sendreport").get(0).getInt("report_type"));
    }
}
