/*
 * Puts the device at a fixed position and compares two map screens reached from the dashboard. The
 * toolbar's map marks the user and the nearby objects and centres the camera on the device. The
 * dashboard's objects-on-map screen marks fewer objects, and tapping one of its info windows must
 * open that object's detail. Marker titles are collected in marker order into a list, and the
 * assertions compare its string form.
 */
package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.MapTest.at;
import static org.junit.Assert.assertEquals;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Map around me. */
@RunWith(RobolectricTestRunner.class)
public class MapAroundMeTest {

    @Test
    public void objectsNearbyAreMarkedAndAnInfoWindowOpensTheObject() {
        Session session = new Session().loggedIn();
        // The position is set before the dashboard opens, so both maps are built around it.
        Phone.moveTo(Phone.LATITUDE, Phone.LONGITUDE);
        session.toDashboard();
        MainActivity main = session.main.get();

        // the toolbar's map outside an object: me and the objects within 15 km
        main.findViewById(R.id.btn_bb_map).performClick();
        session.waitFor(() -> ObjectUser.shown(session) instanceof CurrentLocationFragment);
        GoogleMap map = ObjectUser.map(ObjectUser.shown(session), R.id.currentlocationfragment);
        assertEquals("[Bas Bewaker, O-3001 Hoofdingang, O-3002 Achteringang, O-3003 Roldeur noord]", titles(map).toString());
        assertEquals(Phone.LATITUDE + "," + Phone.LONGITUDE, at(map.getCameraPosition().target));

        // the dashboard's objects on map: the objects within 250 m; an info window opens its object
        main.getOnBackPressedDispatcher().onBackPressed();
        session.waitFor(() -> ObjectUser.shown(session) instanceof DashboardFragment);
        main.findViewById(R.id.btn_objects_on_map).performClick();
        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectMapFragment);
        GoogleMap objectMap = ObjectUser.map(ObjectUser.shown(session), R.id.objectmapfragment);
        // The markers may be added after the fragment appears, so the test waits for all three.
        session.waitFor(() -> ObjectUser.markers(objectMap).size() == 3);
        assertEquals("[Bas Bewaker, Hoofdingang, Achteringang]", titles(objectMap).toString());
        // Index 2 is the third title in the list above, and its detail must show number O-3002.
        ObjectUser.tapInfoWindow(session, objectMap, ObjectUser.markers(objectMap).get(2));
        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectDetailFragment);
        assertEquals("O-3002", ObjectUser.text(main.findViewById(R.id.main_fragment_container), R.id.object_number));
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : ObjectUser.markers(map)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
