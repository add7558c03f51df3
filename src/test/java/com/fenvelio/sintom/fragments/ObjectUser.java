package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the user of the object jobs does on the main screen (menu, search, drawer, dialogs, lists)
 * and what the phone does for them (display frames, camera app, the map's taps).
 */
public final class ObjectUser {
    private ObjectUser() {
    }

    public static SintomFragment shown(Session session) {
        return session.main.get().getCurrentFragmentType();
    }

    /** Searches through the menu's search screen and opens the first object found. */
    public static ObjectDetailFragment openObject(Session session, String query) {
        session.menu(R.id.action_search);
        MainActivity main = session.main.get();
        ((SearchView) main.findViewById(R.id.searchbox)).setQuery(query, true);
        ListView list = main.findViewById(R.id.listview_result);
        session.waitFor(() -> list.getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        session.waitFor(() -> shown(session) instanceof ObjectDetailFragment);
        return (ObjectDetailFragment) shown(session);
    }

    /** Opens the object's report form with the first report type of the choice dialog. */
    public static void openReport(Session session, String object) {
        openObject(session, object);
        session.main.get().findViewById(R.id.btn_bb_report).performClick();
        session.waitFor(() -> true);
        tapItem(0);
        session.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Draws the screen frame by frame for a second, as the display does (with each frame's drawing
     * time), so that animations run.
     */
    public static void frames(Session session) {
        View decor = session.main.get().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(decor);
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            for (int i = 0; i < 60; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
                drawingTime.setLong(info, SystemClock.uptimeMillis());
                decor.draw(canvas);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Scrolls a list to a row, as the user does, and gives the row's view. */
    public static View row(Session session, ListView list, int position) {
        list.setSelection(position);
        frames(session);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps an item of the latest dialog's list (single or multiple choice). */
    public static void tapItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Answers the app's TakePicture request as the device's camera app does: writes a JPEG of the
     * given size to the uri it was handed, then reports success.
     */
    public static void takePhoto(Session session, int width, int height) {
        MainActivity main = session.main.get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri uri = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = main.getContentResolver().openOutputStream(uri)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        session.waitFor(() -> true);
    }

    /** The map that a screen's map fragment shows (asked as any client of the map fragment asks). */
    public static GoogleMap map(Fragment screen, int mapId) {
        SupportMapFragment mapFragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(mapId);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> map[0] = ready);
        return map[0];
    }

    /** The markers on the map stand-in (read from its state: the stand-in draws none). */
    @SuppressWarnings("unchecked")
    public static List<Marker> markers(GoogleMap map) {
        return new ArrayList<>((List<Marker>) field(map, "mMarkers"));
    }

    /** The user taps the info window of a marker. */
    public static void tapInfoWindow(Session session, GoogleMap map, Marker marker) {
        GoogleMap.OnInfoWindowClickListener listener = (GoogleMap.OnInfoWindowClickListener) field(map, "mOnInfoWindowClickListener");
        listener.onInfoWindowClick(marker);
        session.waitFor(() -> true);
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

}
