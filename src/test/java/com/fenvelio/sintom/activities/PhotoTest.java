/*
 * Checks that photos are shrunk before upload and that report photos from camera and gallery land
 * in the report's image grid. A 4096x3072 dashboard photo and a 2048x1536 report photo are both
 * uploaded at 1024x768. An 800x600 gallery picture is uploaded unchanged. The gallery is a content
 * provider registered under the "media" authority. It answers every query with the one picture
 * file that the test writes to the public pictures directory.
 */
package com.fenvelio.sintom.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.Session;
import com.fenvelio.sintom.fragments.ObjectUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** Photo: camera and gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * Set by the test before the gallery is queried; Gallery reads it for its only row.
     */
    static File picture;

    /** The device's media store: the gallery's one picture, by its file path. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, projection and selection and returns one row with the DATA column set
         * to the picture's path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void photosAreShrunkUploadedAndShownInTheReport() throws Exception {
        Session session = new Session().loggedIn();
        MainActivity main = session.main.get();

        // the dashboard's photo button: a 4096x3072 camera picture is uploaded at a quarter size
        session.toDashboard();
        main.findViewById(R.id.btn_picture).performClick();
        // A 4096x3072 picture comes out at 1024x768, a quarter on each side.
        ObjectUser.takePhoto(session, 4096, 3072);
        session.waitFor(() -> session.server.fileNames().size() == 1);
        assertSize(1024, 768, session.server.file(session.server.fileNames().get(0)));

        // in a report: one from the camera and one from the gallery
        ObjectUser.openReport(session, "Hoofdingang");
        main.findViewById(R.id.btn_report_take_picture).performClick();
        // A 2048x1536 picture also comes out at 1024x768, half on each side.
        ObjectUser.takePhoto(session, 2048, 1536);
        session.waitFor(() -> session.server.fileNames().size() == 2);
        assertSize(1024, 768, session.server.file(session.server.fileNames().get(1)));

        picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_0001.jpg");
        picture.getParentFile().mkdirs();
        // Writes an 800x600 JPEG at quality 90 as the gallery's picture.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers Gallery under the "media" authority, so the picked content uri below resolves
        // to it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Thread.sleep(1000); // the app names its copies by the second
        main.findViewById(R.id.btn_report_select_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The select-image button starts the system image picker for a result.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        // Returns the picker's result by hand with a content uri served by Gallery.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        session.waitFor(() -> session.server.fileNames().size() == 3);
        // The 800x600 gallery picture is uploaded at its own size.
        assertSize(800, 600, session.server.file(session.server.fileNames().get(2)));

        GridView grid = main.findViewById(R.id.report_image_grid);
        // The grid holds the two report photos; the dashboard photo is not part of the report.
        assertEquals(2, grid.getAdapter().getCount());
    }

    private static void assertSize(int width, int height, byte[] jpeg) {
        // Decodes the uploaded JPEG bytes to compare their size as "WxH".
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
