/*
 * Registers a maps activity that handles http links to maps.google.com, opens an object's map and
 * checks that the camera and the only marker sit on the object at zoom 18. After the device
 * reports a new position, a second marker appears there and a tracking position reaches the
 * server. The drawer's navigate entry must then start a view intent that routes from the device to
 * the object and resolves to the registered maps activity. The shared at helper formats a LatLng
 * as latitude,longitude for string comparison.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.fenvelio.sintom.Phone;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Object on the map and navigate. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void mapShowsTheObjectAndNavigationGoesToTheMapsApp() {
        Session session = new Session().loggedIn();
        // the phone's maps app opens maps.google.com links
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(session.app.getPackageManager()).addActivityIfNotPresent(maps);
        // The filter matches ACTION_VIEW, the default category, the http scheme and the
        // maps.google.com host, so the route intent below resolves to this activity.
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataAuthority("maps.google.com", null);
        shadowOf(session.app.getPackageManager()).addIntentFilterForActivity(maps, links);
        session.toDashboard();
        MainActivity main = session.main.get();
        ObjectUser.openObject(session, "Hoofdingang");
        main.findViewById(R.id.btn_bb_map).performClick();
        session.waitFor(() -> ObjectUser.shown(session) instanceof MapFragment);
        GoogleMap map = ObjectUser.map(ObjectUser.shown(session), R.id.mapfragment);
        assertEquals("52.09075,5.1215", at(map.getCameraPosition().target));
        assertEquals(18f, map.getCameraPosition().zoom, 0);
        Marker marker = ObjectUser.markers(map).get(0);
        assertEquals("52.09075,5.1215", at(marker.getPosition()));
        assertEquals("O-3001 Hoofdingang", marker.getTitle());

        // the device's position comes on the map as a second marker
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Phone.moveTo(52.0920, 5.1190);
        session.waitFor(() -> ObjectUser.markers(map).size() == 2);
        assertEquals("52.092,5.119", at(ObjectUser.markers(map).get(1).getPosition()));
        session.waitFor(() -> !session.server.received("inserttracktraceposition").isEmpty()); // the guard is tracked

        // the drawer's navigate hands the route from here to the object to the maps app
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens opened before (the messages after the first sync) are not this job's
        }
        session.drawer(2);
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // Start and destination are printed with six decimals (52.092 becomes 52.092000) and
        // followed by a label joining the relation and location names.
        assertEquals("http://maps.google.com/maps?saddr=52.092000,5.119000&daddr=52.090750,5.121500 (Winkelcentrum De Poort De Poort hoofdgebouw)",
                route.getDataString());
        assertEquals(maps.getPackageName(), session.app.getPackageManager().resolveActivity(route, 0).activityInfo.packageName);
    }

    static String at(LatLng position) {
        // Uses the default double-to-string form, so 52.092 prints as 52.092 without padding,
        // unlike the route URL.
        return position.latitude + "," + position.longitude;
    }
}
