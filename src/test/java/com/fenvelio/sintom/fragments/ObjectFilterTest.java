/*
 * Opens the relation filter and the location filter from the drawer of an object's detail and
 * checks which object numbers each lists, in order. The rows of the relation filter hide the
 * distance row and the NFC and GPS icons. The location filter is narrowed through its search box,
 * and its remaining row opens that object's detail. The numbers helper renders each adapter row
 * and joins the rows' object numbers into a list string.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Objects of a relation or a location. */
@RunWith(RobolectricTestRunner.class)
public class ObjectFilterTest {

    @Test
    public void filtersListTheirObjectsNarrowedBySearchAndOpenOne() {
        Session session = new Session().loggedIn();
        session.toDashboard();
        MainActivity main = session.main.get();
        View screen = main.findViewById(R.id.main_fragment_container);

        // The drawer entries act on the object that is open, so an object of the wanted relation
        // is opened first.
        ObjectUser.openObject(session, "Roldeur");
        session.drawer(8); // objects of relation 2
        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectFilterFragment);
        assertEquals("R-1002 Bedrijvenpark Noord", ObjectUser.text(screen, R.id.txtRelationName));
        assertEquals("[O-3003]", numbers(main));
        ListView rows = main.findViewById(R.id.listview_result);
        View row = rows.getAdapter().getView(0, null, rows); // no distance line, no NFC or GPS icon: the filter shows none
        assertEquals(View.GONE, row.findViewById(R.id.tr_distance).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_nfc).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.iv_gps).getVisibility());

        ObjectUser.openObject(session, "Hoofdingang");
        session.drawer(9); // objects of location 1
        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectFilterFragment);
        assertEquals("L-2001 De Poort hoofdgebouw", ObjectUser.text(screen, R.id.txtLocationName));
        assertEquals("[O-3001, O-3002]", numbers(main));
        ((SearchView) main.findViewById(R.id.searchbox)).setQuery("Achter", true);
        assertEquals("[O-3002]", numbers(main));
        ListView list = main.findViewById(R.id.listview_result);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectDetailFragment);
        assertEquals("Achteringang", ObjectUser.text(screen, R.id.object_name));
    }

    private static String numbers(MainActivity main) {
        ListView list = main.findViewById(R.id.listview_result);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each position, so rows
            // outside the visible area are read too.
            numbers.add(ObjectUser.text(list.getAdapter().getView(i, null, list), R.id.sr_object_number));
        }
        return numbers.toString();
    }
}
