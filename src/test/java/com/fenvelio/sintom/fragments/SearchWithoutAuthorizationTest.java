/*
 * Removes location authorization 101 on the test server before login, then searches by text and
 * expects no objects in the result list.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.SearchView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search by a guard who has no location authorization on the server: no objects are listed. */
@RunWith(RobolectricTestRunner.class)
public class SearchWithoutAuthorizationTest {

    @Test
    public void searchWithoutLocationAuthorizationListsNothing() throws Exception {
        Session session = new Session();
        // The entry is removed before loggedIn, so the app never receives it.
        session.server.remove("userlocationauthorizations", 101);
        session.loggedIn();
        MainActivity main = session.main.get();
        session.menu(R.id.action_search);
        session.waitFor(() -> main.getCurrentFragmentType().getType() == 2);
        ((SearchView) main.findViewById(R.id.searchbox)).setQuery("ingang", true);
        ListView list = main.findViewById(R.id.listview_result);
        // A missing adapter counts as zero rows, so both an unset list and an empty list pass.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
    }
}
