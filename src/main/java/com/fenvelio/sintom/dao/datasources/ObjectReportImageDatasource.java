/*
 * Reads and writes rows of the objectreportimage table in the SQLCipher database held by a shared
 * Database, and maps each row to an ObjectReportImage and back. Every read uses the same ALL
 * projection and cursorToObject, and every write uses getContentValues, so a new column has to be
 * added in all three places. The local key _id is assigned by the database on insert and is never
 * written. Lookups by object_report_image_id drive the insert-or-update path. The query methods,
 * delete and deleteAll log and swallow database errors, while update and insert let them reach the
 * caller.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ObjectReportImage;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ObjectReportImageDatasource {
    private static String TAG = ObjectReportImageDatasource.class.getSimpleName(); //$NON-NLS-1$

    /**
     * Projection used by every query. Its order doesn't matter because cursorToObject looks each
     * column up by name, but each name must exist in the table or the query fails.
     */
    private String[] ALL = {
        "_id",
        "id",
        "object_report_image_id",
        "report_id",
        "status",
        "image_filename",
        "image_id",
        "path",
        "cached"
    };

    public static final String TABLE = "objectreportimage"; //$NON-NLS-1$

    /**
     * Shared connection holder; each method fetches the SQLiteDatabase from it anew instead of
     * keeping a reference.
     */
    private Database mDatabase;

    public ObjectReportImageDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * Returns every row in table order with no sorting. A null cursor gives an empty list, and if
     * reading a row throws, the error is logged and the rows read so far are returned.
     */
    public List<ObjectReportImage> getAll() {
        List<ObjectReportImage> items = new ArrayList<ObjectReportImage>();

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                ObjectReportImageDatasource.TABLE,
                ALL,
                null, // No where
                null,
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );
        if (cursor != null) {
            try {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs and an empty list comes back.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectReportImage item = cursorToObject(cursor);
                    items.add(item);
                    cursor.moveToNext();
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                // Closed in finally so the cursor is released even when mapping a row throws.
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Removes every row of the table. A failure is only logged, so callers can't tell whether
     * anything was deleted.
     */
    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete(
                    ObjectReportImageDatasource.TABLE,
                    null, // where
                    null); // selectionArgs

        } catch (Exception x) {
            Log.e(TAG, x.getMessage(), x);
        }
    }

    /**
     * Builds the column values for insert and update. _id is not included, so insert lets the
     * database assign it and update never changes it. The item's rid goes into the column named
     * id, and cached is stored as 1 or 0.
     */
    private ContentValues getContentValues(ObjectReportImage item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getRid());
        values.put("object_report_image_id", item.getObjectReportImageId());
        values.put("report_id", item.getReportId());
        values.put("status", item.getStatus());
        values.put("image_filename", item.getImageFilename());
        values.put("image_id", item.getImageId());
        values.put("path", item.getPath());
        values.put("cached", item.isCached() ? 1 : 0);

        return values;
    }

    /**
     * Overwrites all non-key columns of the row whose local _id matches and returns the number of
     * rows changed, widened to long; 0 means no row had that _id. Exceptions are not caught here.
     */
    public long update(long id, ObjectReportImage item) {

        ContentValues values = getContentValues(item);

        SQLiteDatabase db = mDatabase.getDatabase();

        return db.update(
                ObjectReportImageDatasource.TABLE,
                values,
                "_id= ?",
                new String[] { Long.toString(id) });
    }

    /**
     * Inserts the item, or with bUpdateExisting first looks for a row with the same
     * object_report_image_id and overwrites it. It returns the existing _id after a successful
     * update, 0 when a match was found but no row changed, and otherwise the row id from
     * db.insert. Example: for an item with objectReportImageId 7, where stored row _id 3 has that
     * id, update(3, item) runs and 3 is returned. An item whose objectReportImageId is 0 never
     * matches, because getByObjectReportImageId returns null for 0, so it is always inserted as a
     * new row.
     */
    public long insert(ObjectReportImage item, boolean bUpdateExisting) {
        if (bUpdateExisting) {
            ObjectReportImage existing = getByObjectReportImageId(item.getObjectReportImageId());
            if (existing != null) {

                // Updates by the local key of the match, not by object_report_image_id, so only
                // that one row changes even if other rows share the id.
                long rc = update(existing.getId(), item);
                if (rc > 0) {
                    return existing.getId();
                } else {
                    return 0;
                }

            }
        }
        ContentValues values = getContentValues(item);

        SQLiteDatabase db = mDatabase.getDatabase();
        return db.insert(ObjectReportImageDatasource.TABLE, null, values);
    }

    public void delete(long id) {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete(
                    ObjectReportImageDatasource.TABLE,
                    "_id= ?", // where
                    new String[] { Long.toString(id) }); // selectionArgs

        } catch (Exception x) {
            Log.e(TAG, x.getMessage(), x);
        }
    }

    /**
     * Maps every row of a cursor the caller already holds; null in gives null out. Reading starts
     * from the first row whatever the cursor's current position, and the cursor is left open, so
     * closing it stays with the caller.
     */
    public List<ObjectReportImage> cursorToList(Cursor cursor) {
        if(cursor == null) return null;

        List<ObjectReportImage> items = new ArrayList<ObjectReportImage>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectReportImage item = cursorToObject(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Copies the row at the cursor's current position into a new ObjectReportImage. Columns are
     * found by name, so the cursor must contain every column in ALL. cached is true only for a
     * stored 1; 0 or any other integer reads as false.
     */
    private ObjectReportImage cursorToObject(Cursor cursor) {
        ObjectReportImage item = new ObjectReportImage();
        item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        item.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        item.setObjectReportImageId(cursor.getLong(cursor.getColumnIndex("object_report_image_id")));
        item.setReportId(cursor.getLong(cursor.getColumnIndex("report_id")));
        item.setStatus(cursor.getLong(cursor.getColumnIndex("status")));
        item.setImageFilename(cursor.getString(cursor.getColumnIndex("image_filename")));
        item.setImageId(cursor.getLong(cursor.getColumnIndex("image_id")));
        item.setPath(cursor.getString(cursor.getColumnIndex("path")));
        item.setCached(cursor.getInt(cursor.getColumnIndex("cached")) == 1);

        return item;
    }

    /**
     * Looks a row up by its local _id. An id of 0 returns null without querying; otherwise the
     * first matching row is returned, or null if none matches or reading throws.
     */
    public ObjectReportImage get(long id) {
        ObjectReportImage item = null;

        if (id == 0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                ObjectReportImageDatasource.TABLE,
                ALL,
                "_id=?", // where
                new String[] { Long.toString(id) }, // selectionArgs
                        null, // don't group the rows
                        null, // don't filter by row groups
                        null); // The sort order

        if (cursor != null) {
            try {
                // getCount guards moveToFirst, so an empty result leaves item null instead of
                // mapping a row that isn't there.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    item = cursorToObject(cursor);
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Same lookup shape as get, but keyed on object_report_image_id; insert relies on it to find
     * the row to update. With several matches only the first row the query returns is used, and 0
     * returns null as if no id were given.
     */
    public ObjectReportImage getByObjectReportImageId(long objectReportImageId) {
        ObjectReportImage item = null;

        if (objectReportImageId == 0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                ObjectReportImageDatasource.TABLE,
                ALL,
                "object_report_image_id=?", // where
                new String[] { Long.toString(objectReportImageId) }, // selectionArgs
                        null, // don't group the rows
                        null, // don't filter by row groups
                        null); // The sort order

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    item = cursorToObject(cursor);
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Finds a row by exact image_filename. A null or empty filename and a closed database both
     * return null before any query runs; this is the only read here that checks isOpen first.
     */
    public ObjectReportImage getItemByFilename(String imageFilename) {
        if(imageFilename == null || imageFilename.isEmpty())
            return null;

        ObjectReportImage item = null;

        if(!mDatabase.isOpen())
            return null;

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                ObjectReportImageDatasource.TABLE,
                ALL,
                "image_filename=?", //$NON-NLS-1$  where
                new String[] { imageFilename },  // selectionArgs
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    item = cursorToObject(cursor);
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Returns the rows for one report with a given status. reportId 0 returns null rather than an
     * empty list, so callers must handle both null and empty. Both numbers are bound as strings:
     * reportId 12 and status 2 become the arguments "12" and "2".
     */
    public List<ObjectReportImage> getObjectReportImagesForReport(long reportId, long status) {

        if (reportId == 0) {
            return null;
        }

        List<ObjectReportImage> objectReportImages = new ArrayList<ObjectReportImage>();

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                ObjectReportImageDatasource.TABLE,
                ALL,
                "report_id=? AND status=?", // where
                new String[] { Long.toString(reportId), Long.toString(status) },  // selectionArgs
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectReportImage objectReportImage = cursorToObject(cursor);
                    objectReportImages.add(objectReportImage);
                    cursor.moveToNext();
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return objectReportImages;
    }

    /**
     * Like getObjectReportImagesForReport, but also requires cached = 0, which matches the 1/0
     * encoding written by getContentValues, so rows already marked cached are left out.
     */
    public List<ObjectReportImage> getUncachedObjectReportImagesForReport(long reportId, long status) {

        if (reportId == 0) {
            return null;
        }

        List<ObjectReportImage> objectReportImages = new ArrayList<ObjectReportImage>();

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                ObjectReportImageDatasource.TABLE,
                ALL,
                "report_id=? AND status=? AND cached=?", // where
                new String[] { Long.toString(reportId), Long.toString(status), Long.toString(0) },  // selectionArgs
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectReportImage objectReportImage = cursorToObject(cursor);
                    objectReportImages.add(objectReportImage);
                    cursor.moveToNext();
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return objectReportImages;
    }

    /**
     * Filters across all reports by status and cached flag. There is no report filter and no zero
     * guard, so this returns a list, empty when nothing matches or the cursor is null. cached true
     * is bound as "1" and false as "0".
     */
    public List<ObjectReportImage> getObjectReportImagesByStatusAndCache(long status, boolean cached) {

        List<ObjectReportImage> objectReportImages = new ArrayList<ObjectReportImage>();

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                ObjectReportImageDatasource.TABLE,
                ALL,
                "status=? AND cached=?", // where
                new String[] { Long.toString(status), Long.toString(cached ? 1 : 0) },  // selectionArgs
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectReportImage objectReportImage = cursorToObject(cursor);
                    objectReportImages.add(objectReportImage);
                    cursor.moveToNext();
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return objectReportImages;
    }
}
