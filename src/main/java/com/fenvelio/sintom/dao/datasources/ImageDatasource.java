/*
 * Stores and reads rows of the "images" table, each holding a transaction id, an entry date, an
 * image file name and coordinates. insertItem writes an Image through getContentValues, including
 * its _id. Reads turn rows back into Image objects through cursorToObject, which looks columns up
 * by name. getAllObjects returns every row and getItem returns one row by _id; each method that
 * opens a cursor closes it and logs read errors.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.Image;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ImageDatasource {

    private static String TAG = "ImageDatasource";

    private Database mDatabase;
    /**
     * Projection used by every query; each name that cursorToObject reads must appear here.
     */
    private String[] ALL = { "_id",
            "transaction_id",
            "entry_date",
            "image_filename",
            "latitude",
            "longitude" };

    public ImageDatasource(Database database) {
        mDatabase = database;
    }

    public List<Image> getAllObjects() {
        List<Image> d = new ArrayList<Image>();

        Cursor cursor = mDatabase
                .getDatabase()
                .query("images", ALL, null, null, null, null,
                        null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        Image line = cursorToObject(cursor);
                        d.add(line);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // make sure to close the cursor
                cursor.close();
            }
        }
        return d;
    }

    public void deleteAll() {

        SQLiteDatabase dd = mDatabase.getDatabase();
        try {
            dd.delete("images", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Unlike an auto-keyed write, this puts the Image's own id into _id, so an inserted row takes
     * the id the caller set.
     */
    private ContentValues getContentValues(Image item) {
        ContentValues values = new ContentValues();
        values.put("_id", item.getId());
        values.put("entry_date", item.getEntryDate());
        values.put("transaction_id", item.getTransactionId());
        values.put("image_filename", item.getImageFilename());
        values.put("latitude", item.getLatitude());
        values.put("longitude", item.getLongitude());

        return values;
    }

    /**
     * Returns SQLiteDatabase.insert's result for the new row.
     */
    public long insertItem(Image item) {
        ContentValues values = getContentValues(item);

        return mDatabase.getDatabase().insert("images", null, values);
    }

    /**
     * The caller owns the cursor and must close it; an empty cursor yields an empty list.
     */
    public List<Image> cursorToList(Cursor cursor) {
        List<Image> models = new ArrayList<>();
        cursor.moveToFirst();
        // iterate over the cursor, and add each object to the array list
        while (!cursor.isAfterLast()) {
            Image model = cursorToObject(cursor);
            models.add(model);
            cursor.moveToNext();
        }

        return models;
    }

    public Image getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

    /**
     * _id is read with getInt, and latitude and longitude are read as doubles.
     */
    private Image cursorToObject(Cursor cursor) {
        Image d = new Image();
        d.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        d.setEntryDate(cursor.getString(cursor.getColumnIndex("entry_date")));
        d.setImageFilename(cursor.getString(cursor.getColumnIndex("image_filename")));
        d.setTransactionId(cursor.getString(cursor.getColumnIndex("transaction_id")));
        d.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        d.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        return d;
    }

    /**
     * An id of 0 returns null without a query. The id is joined into the WHERE text instead of
     * being bound as an argument, which only works because it is a long.
     */
    public Image getItem(long lid) {
        if (lid == 0) {
            return null;
        }

        Image d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("images",
                        ALL, "_id= " + lid,
                        null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    d = cursorToObject(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // make sure to close the cursor
                cursor.close();
            }
        }
        return d;
    }
}
