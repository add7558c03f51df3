package com.fenvelio.sintom.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;

/** What the object jobs' user does on the main screen: menu, search, drawer. */
public final class ObjectUser {
    private ObjectUser() {
    }

    public static SintomFragment shown(Session session) {
        return session.main.get().getCurrentFragmentType();
    }

    /** Taps an item of the action bar's menu (the menu the activity created, read from its field). */
    public static void menu(Session session, int itemId) {
        MainActivity main = session.main.get();
        try {
            Field field = MainActivity.class.getDeclaredField("mTopActionBarMenu");
            field.setAccessible(true);
            main.onOptionsItemSelected(((Menu) field.get(main)).findItem(itemId));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        session.waitFor(() -> true);
    }

    /** Searches through the menu's search screen and opens the first object found. */
    public static ObjectDetailFragment openObject(Session session, String query) {
        menu(session, R.id.action_search);
        MainActivity main = session.main.get();
        ((SearchView) main.findViewById(R.id.searchbox)).setQuery(query, true);
        ListView list = main.findViewById(R.id.listview_result);
        session.waitFor(() -> list.getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        session.waitFor(() -> shown(session) instanceof ObjectDetailFragment);
        return (ObjectDetailFragment) shown(session);
    }

    /** Draws the screen frame by frame for a second, as the display does, so that animations run. */
    public static void frames(Session session) {
        View decor = session.main.get().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the right drawer with the menu's toggle and taps the item with this id. */
    public static void drawer(Session session, int itemId) {
        menu(session, R.id.action_toggle_drawer);
        frames(session);
        ListView list = session.main.get().findViewById(R.id.right_drawer);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, itemId);
                frames(session);
                session.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer item " + itemId);
    }
}
