/*
 * Checks that images fetched by the first sync are stored in a form that is neither the server's
 * bytes nor a decodable bitmap, that the object images screen lists and decodes them, and that the
 * full-size viewer zooms on a pinch. Native graphics mode makes bitmaps really decode with their
 * sizes, and the width checks depend on that. The private helpers read the viewer's current scale
 * from its image matrix and build a two-finger spread gesture.
 */
package com.fenvelio.sintom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.activities.ImageViewActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.tools.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Object and location images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    @Test
    public void downloadedImagesAreEncryptedListedAndZoomable() throws Exception {
        Session session = new Session().loggedIn();
        session.toDashboard();
        MainActivity main = session.main.get();
        // the first sync stored the server's images encrypted under the device key
        for (String name : new String[] {"objects/object_1.png", "locations/location_1.png"}) {
            File stored = new File(Helper.imagePath(main, "sintomcache/") + name);
            assertTrue(name, stored.exists());
            // Differing bytes show that the stored file is not a plain copy of what the server
            // sent.
            assertFalse(name, Arrays.equals(session.server.file(stored.getName()), Files.readAllBytes(stored.toPath())));
            // decodeFile returns null for data it cannot decode, so the file is not readable as an
            // image as stored.
            assertNull(name, BitmapFactory.decodeFile(stored.getPath()));
        }

        ObjectUser.openObject(session, "Hoofdingang");
        main.findViewById(R.id.btn_object_images).performClick();
        session.waitFor(() -> ObjectUser.shown(session) instanceof ObjectImageFragment);
        ListView objectImages = main.findViewById(R.id.listview_object_images);
        ListView locationImages = main.findViewById(R.id.listview_location_images);
        // The adapters may still be unset when the fragment appears, so they are awaited before
        // rows are counted.
        session.waitFor(() -> objectImages.getAdapter() != null && locationImages.getAdapter() != null);
        assertEquals(1, objectImages.getCount());
        assertEquals("Vooraanzicht De Poort", ObjectUser.text(locationImages.getAdapter().getView(0, null, locationImages), R.id.image_description));
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) objectImages.getAdapter().getView(0, null, objectImages)
                .findViewById(R.id.iv_image)).getDrawable()).getBitmap();
        assertEquals(8, thumbnail.getWidth()); // decrypted and decoded at half size

        objectImages.performItemClick(objectImages.getAdapter().getView(0, null, objectImages), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, opened).setup().get();
        ImageView image = viewer.findViewById(R.id.preview_image);
        // The viewer shows the full 16-pixel width, twice the thumbnail's 8.
        assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        float fitted = scale(image);
        pinch(image);
        // The scale read right after setup is the fitted baseline, and the pinch must raise it by
        // more than half.
        assertTrue(scale(image) > fitted * 1.5f);
    }

    /**
     * MSCALE_X of the image matrix is the horizontal scale at which the view currently draws its
     * bitmap, that is, its zoom.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers spread apart over the image. */
    private static void pinch(ImageView image) {
        long t = SystemClock.uptimeMillis();
        float cx = image.getWidth() / 2f;
        float cy = image.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 100, cy, 0));
        for (int step = 0; step <= 10; step++) {
            // The fingers move outward 20 px per step, so the gap grows from 200 px at step 0 (d =
            // 100) to 600 px at step 10 (d = 300).
            float d = 100 + step * 20;
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - d;
            at[0].y = cy;
            at[1].x = cx + d;
            at[1].y = cy;
            // Step 0 adds the second finger as a pointer-down whose pointer index 1 is encoded in
            // the action's index bits; all later steps are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The up at t + 300 comes after the last move at t + 200 and ends the gesture.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, cx + 300, cy, 0));
    }
}
