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
        s.waitFor(() -> true);
    }

    /** Taps a row of a list, as the list itself reports the tap. */
    static void tapRow(Session s, AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        s.waitFor(() -> true);
    }

    static void tapRow(Session s, int listId, int position) {
        tapRow(s, (ListView) view(s, listId), position);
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
        s.waitFor(() -> true);
    }

    /** The shift rows of the local database. */
    static java.util.List<Shift> shifts(Session s) {
        return new ShiftDatasource(s.repository().getDatabase()).getAllObjects();
    }
}
