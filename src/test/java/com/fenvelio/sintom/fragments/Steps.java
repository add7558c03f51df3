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

    /**
     * Lets the app finish what the guard's action started, the sync it asked for included (the app
     * drops a sync request while one runs, so a guard who acts sooner would leave scans queued).
     */
    static void settle(Session s) {
        s.waitFor(() -> true);
        s.waitFor(() -> !s.repository().isSynchronizing());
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
        settle(s);
    }

    /** Taps a row of a list, as the list itself reports the tap. */
    static void tapRow(Session s, AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        settle(s);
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

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the alert on screen. */
    static void answer(Session s, int which) {
        AlertDialog d = (AlertDialog) dialog();
        if (d == null) {
            throw new AssertionError("no dialog on screen");
        }
        d.getButton(which).performClick();
        settle(s);
    }

    /** Logs in and starts the guard's planned shift (J15), answering the start-of-shift report. */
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
        answer(s, android.app.AlertDialog.BUTTON_NEGATIVE); // no round now
        home(s);
        s.server.put("shifts", new org.json.JSONObject().put("guid", guid).put("active_in_portal", 1));
        drawer(s, 1); // sync
        s.waitFor(() -> shifts(s).get(0).getActiveInPortal() == 1 && !s.repository().isSynchronizing());
        click(s, com.fenvelio.sintom.R.id.btn_status_logout);
        answer(s, android.app.AlertDialog.BUTTON_POSITIVE);
        return guid;
    }

    /** Presses the home button of the action bar: the dashboard. */
    static void home(Session s) {
        org.robolectric.Shadows.shadowOf(s.main.get()).clickMenuItem(android.R.id.home);
        s.waitFor(() -> true);
    }

    /** Presses an item of the options menu that the action bar shows. */
    static void menu(Session s, int itemId) {
        android.view.Menu menu;
        try {
            java.lang.reflect.Field f = s.main.get().getClass().getDeclaredField("mTopActionBarMenu");
            f.setAccessible(true);
            menu = (android.view.Menu) f.get(s.main.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        s.main.get().onOptionsItemSelected(menu.findItem(itemId));
        settle(s);
    }

    /** Opens the right drawer with its menu button and taps the item with this id. */
    static void drawer(Session s, int itemId) {
        androidx.drawerlayout.widget.DrawerLayout layout = (androidx.drawerlayout.widget.DrawerLayout) view(s, com.fenvelio.sintom.R.id.right_drawer).getParent();
        s.waitFor(() -> {
            if (!layout.isDrawerVisible(android.view.Gravity.END)) {
                menu(s, com.fenvelio.sintom.R.id.action_toggle_drawer); // (again, if the screen changed meanwhile)
            }
            return slide(s) && slide(s) && layout.isDrawerOpen(android.view.Gravity.END);
        });
        ListView list = view(s, com.fenvelio.sintom.R.id.right_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItemId(i) == itemId) {
                tapRow(s, list, i);
                s.waitFor(() -> slide(s) && !layout.isDrawerVisible(android.view.Gravity.END));
                return;
            }
        }
        throw new AssertionError("no drawer item " + itemId);
    }

    /** Lets the clock run on and the screen draw its frames while the drawer slides. */
    private static boolean slide(Session s) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        android.view.View root = s.main.get().getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Ticks the checkbox of a question of the report list on screen. */
    static void tick(Session s, int question) {
        answerView(s, question, com.fenvelio.sintom.R.id.cbx_answer_checkbox).performClick();
        s.waitFor(() -> true);
    }

    /** From the round choice after the shift start: the guard's planned round of today, started with its start report (J18). */
    static void startPlannedRound(Session s) {
        drawer(s, 1); // all plannings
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
