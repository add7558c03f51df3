package com.fenvelio.sintom.fragments;


import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;

import org.robolectric.shadows.ShadowDialog;

/** What the guard does on the screens of the shift and round jobs, and what they show. */
final class Steps {
    private Steps() {
    }


    /** The type of the fragment on screen. */
    static int screen(Session s) {
        s.waitFor(() -> true);
        SintomFragment f = s.main.get().getCurrentFragmentType();
        return f == null ? 0 : f.getType();
    }

    static <T extends View> T view(Session s, int id) {
        return s.main.get().findViewById(id);
    }

    static String text(Session s, int id) {
        return ((TextView) view(s, id)).getText().toString();
    }

    static void click(Session s, int id) {
        View v = view(s, id);
        if (v == null || !v.isShown()) {
            throw new AssertionError("not on screen: " + s.main.get().getResources().getResourceEntryName(id));
        }
        v.performClick();
        s.settle();
    }

    /** Taps a row of a list, as the list itself reports the tap. */
    static void tapRow(Session s, AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        s.settle();
    }

    static void tapRow(Session s, int listId, int position) {
        tapRow(s, (ListView) view(s, listId), position);
    }

    /** A view of the row of a question of the report list on screen. */
    static <T extends View> T answerView(Session s, int question, int id) {
        ListView list = view(s, com.fenvelio.sintom.R.id.listview_incident_report_list_items);
        return list.getChildAt(question - list.getFirstVisiblePosition()).findViewById(id);
    }

    /** Types an answer into the text field of a question of the report list on screen. */
    static void typeAnswer(Session s, int question, String answer) {
        ((TextView) answerView(s, question, com.fenvelio.sintom.R.id.edt_answer_text)).setText(answer);
        s.waitFor(() -> true);
    }

    /** The dialog on screen, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }


    /** Logs in and starts the guard's planned shift, answering the start-of-shift report. */
    static Session inShift() {
        return inShiftFromList(new Session().loggedIn());
    }

    static Session inShiftFromList(Session s) {
        tapRow(s, com.fenvelio.sintom.R.id.listview_shiftplanning, 0);
        click(s, com.fenvelio.sintom.R.id.btn_shift_start);
        click(s, com.fenvelio.sintom.R.id.btn_save_incident_report);
        s.waitFor(() -> s.repository().getCurrentShift() != null && s.repository().getCurrentShift().getId() > 0);
        return s;
    }

    /**
     * From the round choice after the shift start: to the dashboard; the portal takes the shift on
     * and a sync brings that to the phone; then the guard logs out. Gives the shift's guid.
     */
    static String shiftInPortalAndLogout(Session s) throws org.json.JSONException {
        String guid = s.repository().getCurrentShiftGuid().toString();
        s.answer(android.app.AlertDialog.BUTTON_NEGATIVE); // no round now
        s.menu(android.R.id.home);
        s.server.put("shifts", new org.json.JSONObject().put("guid", guid).put("active_in_portal", 1));
        s.drawer(1); // sync
        s.waitFor(() -> shifts(s).get(0).getActiveInPortal() == 1 && !s.repository().isSynchronizing());
        click(s, com.fenvelio.sintom.R.id.btn_status_logout);
        s.answer(android.app.AlertDialog.BUTTON_POSITIVE);
        return guid;
    }





    /** Ticks the checkbox of a question of the report list on screen. */
    static void tick(Session s, int question) {
        answerView(s, question, com.fenvelio.sintom.R.id.cbx_answer_checkbox).performClick();
        s.waitFor(() -> true);
    }

    /** From the round choice after the shift start: the guard's planned round of today, started with its start report. */
    static void startPlannedRound(Session s) {
        s.drawer(1); // all plannings
        tapRow(s, com.fenvelio.sintom.R.id.listview_round, 0);
        click(s, com.fenvelio.sintom.R.id.btn_start_round);
        tick(s, 1); // equipment checked
        click(s, com.fenvelio.sintom.R.id.btn_save_incident_report);
        s.waitFor(() -> s.repository().getCurrentRoundId() > 0 && s.server.received("sendbarcode").size() > 0);
    }

    /** A new GPS fix where the guard stands, once the app has it. */
    static void gpsFix(Session s) {
        com.fenvelio.sintom.Phone.moveTo(com.fenvelio.sintom.Phone.LATITUDE, com.fenvelio.sintom.Phone.LONGITUDE);
        s.waitFor(() -> com.fenvelio.sintom.db.Repository.getLastKnownLocation() != null);
        s.settle(); // the track and trace position it sends
    }

    /** The local rows of a table, through the app's datasources. */
    static java.util.List<com.fenvelio.sintom.dao.CurrentRound> rounds(Session s) {
        return new com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource(s.repository().getDatabase()).getAllObjects();
    }

    static java.util.List<com.fenvelio.sintom.dao.ObjectVisitHistory> visits(Session s, long internalRoundId) {
        return new com.fenvelio.sintom.dao.datasources.ObjectVisitHistoryDatasource(s.repository().getDatabase()).getRoundVisitHistory(internalRoundId);
    }

    static java.util.List<com.fenvelio.sintom.dao.RoundDetail> scans(Session s) {
        return new com.fenvelio.sintom.dao.datasources.RoundDetailDatasource(s.repository().getDatabase()).getAllObjects();
    }

    /** The shift rows of the local database. */
    static java.util.List<Shift> shifts(Session s) {
        return new ShiftDatasource(s.repository().getDatabase()).getAllObjects();
    }
}
