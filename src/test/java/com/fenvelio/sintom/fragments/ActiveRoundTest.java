package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.text;
import static com.fenvelio.sintom.fragments.Steps.view;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Active round: the overview of a planned round under each drawer filter, a row to its object, a scan to its report. */
@RunWith(RobolectricTestRunner.class)
public class ActiveRoundTest {

    @Test
    public void overviewListsPlannedAndScannedObjects() throws Exception {
        Session s = Steps.inShift();
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        click(s, R.id.btn_bb_activeround);
        assertEquals(12, screen(s));
        assertEquals("Avondronde De Poort", text(s, R.id.planning_round_name));
        assertEquals("Hoofdingang, Achteringang", names(s));

        Steps.tapRow(s, R.id.listview_round_objects, 0); // opens the object
        assertEquals(3, screen(s));
        assertEquals("Hoofdingang", text(s, R.id.object_name));
        Steps.gpsFix(s);
        click(s, R.id.btn_bb_gps_ok); // the guard reports being there
        s.menu(android.R.id.home);
        s.drawer(1); // sync now: the scan goes out and gets its number
        s.waitFor(() -> Steps.scans(s).get(2).getScanId() > 0);

        click(s, R.id.btn_bb_activeround);
        s.drawer(2);
        assertEquals("Achteringang", names(s)); // still to scan
        s.drawer(3);
        assertEquals("Hoofdingang", names(s)); // scanned
        s.drawer(8);
        ListView list = view(s, R.id.listview_round_objects);
        assertEquals("Alle deuren controleren.", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.sr_contract_notes)).getText().toString());
        s.drawer(7);
        assertEquals("Begin ronde, Begin locatie, Hoofdingang", names(s)); // every scan of the round

        for (int row = 1; row <= 2; row++) { // scrolls down to the object's scan
            list.setSelection(row);
            s.waitFor(() -> true);
        }
        list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.img_add_report).performClick();
        s.waitFor(() -> true);
        assertEquals(6, screen(s));
        assertEquals("Hoofdingang", text(s, R.id.object_name));
        assertEquals(Steps.scans(s).get(2).getScanId(), s.main.get().getCurrentFragmentType().getArguments().getLong("scan_id"));
    }

    /** The names the rows of the overview show. */
    private static String names(Session s) {
        ListView list = view(s, R.id.listview_round_objects);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(i > 0 ? ", " : "").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.sr_round_name)).getText());
        }
        return out.toString();
    }
}
