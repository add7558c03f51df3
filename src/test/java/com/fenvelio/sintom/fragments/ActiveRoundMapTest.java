package com.fenvelio.sintom.fragments;

import static com.fenvelio.sintom.fragments.Steps.click;
import static com.fenvelio.sintom.fragments.Steps.screen;
import static com.fenvelio.sintom.fragments.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Round map: the planned round's objects as markers on the map stand-in, which draws nothing;
 * the test reads its markers and hands a tap on an info window to the listener the app set, as
 * the map does.
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveRoundMapTest {

    @Test
    public void markersOpenTheirObjects() throws Exception {
        Session s = Steps.inShift();
        s.answer(AlertDialog.BUTTON_NEGATIVE);
        Steps.startPlannedRound(s);
        Steps.gpsFix(s);
        click(s, R.id.btn_bb_activeround);
        s.drawer(4); // the map of the planned round
        assertEquals(13, screen(s));

        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) s.main.get().getCurrentFragmentType().getChildFragmentManager()
                .findFragmentById(R.id.roundmapfragment)).getMapAsync(m -> map[0] = m);
        List<Marker> markers = read(map[0], "mMarkers");
        assertEquals(3, markers.size()); // the two objects and the guard
        assertTrue(markers.get(0).getTitle().endsWith("O-3001 Hoofdingang"));
        assertTrue(markers.get(1).getTitle().endsWith("Achteringang"));
        assertEquals(52.09075, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(15f, map[0].getCameraPosition().zoom, 0); // on the guard
        assertEquals(Phone.LATITUDE, map[0].getCameraPosition().target.latitude, 1e-9);

        click(s, R.id.btn_bb_map); // fit all in view
        assertEquals((52.09075 + 52.0906) / 2, map[0].getCameraPosition().target.latitude, 1e-9);

        GoogleMap.OnInfoWindowClickListener tap = read(map[0], "mOnInfoWindowClickListener");
        tap.onInfoWindowClick(markers.get(1));
        s.waitFor(() -> true);
        assertEquals(3, screen(s));
        assertEquals("Achteringang", text(s, R.id.object_name));
    }

    @SuppressWarnings("unchecked")
    private static <T> T read(Object owner, String field) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
