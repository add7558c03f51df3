/*
 * Stores and reads image records for objects in the encrypted "objectimage" table, one row per
 * image with its file name and a cached flag. Rows come back through the private cursorToObject
 * mapper, and all writes go through getContentValues, so new fields belong in both the ALL
 * projection and these two methods. Each call gets its SQLite handle from the shared Database, and
 * every read closes its cursor in a finally block. Rows are matched on the local "_id" or on the
 * "id" column (the record's rid), depending on the method. cleanup pairs the tables with the file
 * system by deleting both the cached file and the row for each image not in a given rid list.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ObjectImageDatasource {
    // Database
    private Database mDatabase;
    /**
     * Projection used by every full-row query; cursorToObject reads columns by name, so the order
     * here does not matter, but each column it reads must be listed.
     */
    private String[] ALL = new String[] {
            "_id",
            "id",
            "object_id",
            "filename",
            "description",
            "creationdate",
            "cached"
    };

    private static String TAG = "ObjectImageDatasource";

    public ObjectImageDatasource(Database database) {
        this.mDatabase = database;
    }


    /**
     * Returns every image row in table order; on a query or mapping error the exception is logged
     * and the rows read so far are returned rather than thrown.
     */
    public List<ObjectImage> getAllObjects() {
        List<ObjectImage> objects = new ArrayList<ObjectImage>();
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("objectimage", ALL,
                null, null, null, null, null);

        try {
            // The count check skips moveToFirst on an empty result, so an empty table yields an
            // empty list, never null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectImage o = cursorToObject(cursor);
                    objects.add(o);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return objects;
    }

    /**
     * Returns all images whose object_id matches, bound as a string argument; an object with no
     * images gives an empty list.
     */
    public List<ObjectImage> getObjectImages(long object_id) {
        List<ObjectImage> objects = new ArrayList<ObjectImage>();
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("objectimage",
                ALL, "object_id= ?",
                new String[] { Long.toString(object_id) },
                null,
                null,
                null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectImage o = cursorToObject(cursor);
                    objects.add(o);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return objects;
    }

    /**
     * Counts only the images of the object that are marked cached (cached = 1), not all of its
     * images; returns 0 when there are none or when the query fails.
     */
    public int getObjectImageCount(long id) {
        int count = 0;
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("objectimage",
                new String [] {
                    "count(_id) as count"
                },
                "object_id= ? AND cached= ?",
                new String [] {
                    Long.toString(id),
                    "1"
                },
                null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                // The aggregate is read through its "count" alias, so the alias in the projection
                // and this name must stay the same.
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return count;
    }

    /**
     * Collects rows still flagged cached = 0; both write paths store 0 for a false flag, so this
     * matches either writer.
     */
    public List<ObjectImage> getNonCachedObjectImages() {
        List<ObjectImage> objects = new ArrayList<ObjectImage>();
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("objectimage", ALL,
                "cached= 0", null, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectImage o = cursorToObject(cursor);
                    objects.add(o);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return objects;
    }

    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete("objectimage", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes by the local "_id" primary key, not by the rid in "id"; failures are logged and
     * swallowed, so callers cannot tell whether a row was removed.
     */
    public void delete(long id) {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete(
                    "objectimage",
                    "_id = ?",
                    new String[] { Long.toString(id)});

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Turns a comma-separated id string into a "?,?,..." placeholder list and appends each trimmed
     * value to args in the same order. Example: " 4, ,7" adds "4" and "7" and returns "?,?"; the
     * blank middle part is skipped. A string with only blanks gives an empty placeholder string.
     */
    private static String idPlaceholders(String ids, List<String> args) {
        // With null input no argument is added and the literal NULL goes in the list, so the SQL
        // text still parses.
        if (ids == null) return "NULL";
        StringBuilder placeholders = new StringBuilder();
        for (String part : ids.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) continue;
            if (placeholders.length() > 0) placeholders.append(",");
            placeholders.append("?");
            args.add(value);
        }
        return placeholders.toString();
    }

    /**
     * Deletes the object's image rows whose rid is not in keepThisRids, leaving the listed rids in
     * place.
     */
    public void deleteUnlinkedItemsForObject(long object_id, String keepThisRids) {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            List<String> args = new ArrayList<String>();
            // object_id must be added before idPlaceholders runs, because its "?" comes first in
            // the where clause and bound arguments are matched by position.
            args.add(Long.toString(object_id));
            String placeholders = idPlaceholders(keepThisRids, args);
            db.delete(
                    "objectimage",
                    "object_id = ? AND id NOT IN (" + placeholders + ")",
                    args.toArray(new String[0]));

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void deleteItemsForObject(long objectId) {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete(
                    "objectimage",
                    "object_id = ?",
                    new String[] { Long.toString(objectId) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Maps every column except "_id", so inserts let the database assign the key and updates keep
     * the existing one.
     */
    private ContentValues getContentValues(ObjectImage object) {
        ContentValues values = new ContentValues();
        values.put("id", object.getRid());
        values.put("object_id", object.getObjectId());
        values.put("filename", object.getFilename());
        values.put("description", object.getDescription());
        values.put("creationdate", object.getCreationDate());
        // The flag is stored as the text "1" or "0"; cursorToObject reads it back with getInt and
        // treats only 1 as cached.
        values.put("cached", object.isCached() ? "1" : "0");
        return values;
    }

    /**
     * Overwrites all mapped columns of the row with local key id and returns the number of rows
     * changed (0 if no row has that _id); errors are not caught here.
     */
    public long updateItem(long id, ObjectImage object) {
        Database db = mDatabase;
        ContentValues values = getContentValues(object);

        return db.getDatabase().update("objectimage", values, "_id= ?",
                new String[] { Long.toString(id) });
    }

    /**
     * Changes only the cached column and leaves every other field of the row as it is.
     */
    public void setCachedStatus(long id, boolean status) {
        SQLiteDatabase db = mDatabase.getDatabase();
        ContentValues values = new ContentValues();
        values.put("cached", status ? 1 : 0);
        db.update(
                "objectimage",
                values,
                "_id = ?",
                new String[] {Long.toString(id)});
    }

    /**
     * With updateIfAlreadyThere, looks the object up by its local _id (not its rid) and updates
     * that row instead of adding a duplicate. Otherwise, or if no row exists, it inserts and
     * returns the new row id.
     */
    public long insertItem(ObjectImage object, boolean updateIfAlreadyThere) {
        if(updateIfAlreadyThere){
            ObjectImage o = getItem(object.getId());
            if(o != null) {
                long rc = updateItem(o.getId(), object);
                // Returns the existing _id when the update changed a row, otherwise 0, so callers
                // get a row id on both paths.
                return rc > 0 ? o.getId() : 0;
            }
        }

        ContentValues values = getContentValues(object);

        Database db = mDatabase;
        return db.getDatabase().insert("objectimage", null, values);
    }

    /**
     * Maps a cursor the caller owns, starting from its first row whatever its current position;
     * the cursor is left open for the caller to close.
     */
    public List<ObjectImage> cursorToList(Cursor cursor) {
        List<ObjectImage> objects = new ArrayList<ObjectImage>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectImage object = cursorToObject(cursor);
            objects.add(object);
            cursor.moveToNext();
        }
        return objects;
    }


    public ObjectImage getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

    /**
     * Builds one ObjectImage from the cursor's current row; it does not move the cursor, so
     * callers position it first.
     */
    private ObjectImage cursorToObject(Cursor cursor) {
        ObjectImage object = new ObjectImage();
        object.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        object.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        object.setCached(cursor.getInt(cursor.getColumnIndex("cached")) == 1);
        object.setCreationDate(cursor.getString(cursor.getColumnIndex("creationdate")));
        object.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        object.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        object.setObjectId(cursor.getLong(cursor.getColumnIndex("object_id")));

        return object;
    }

    /**
     * Despite the parameter name, matches the local "_id" column; negative ids return null without
     * querying, and a missing row also gives null.
     */
    public ObjectImage getItem(long rid)
    {
        if(rid < 0) return null;
        ObjectImage object = null;
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("objectimage", ALL, "_id= ?",
                new String[] { Long.toString(rid) }, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                object = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return object;
    }

    /**
     * Same lookup as getItem but on the "id" column; if several rows share a rid, only the first
     * one returned is mapped.
     */
    public ObjectImage getItemByRid(long rid)
    {
        if(rid < 0) return null;
        ObjectImage object = null;
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("objectimage", ALL, "id= ?",
                new String[] { Long.toString(rid) }, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                object = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return object;
    }

    /**
     * Returns the first row with exactly this file name, or null for an empty name, a closed
     * database or no match.
     */
    public ObjectImage getItemByFilename(String filename) {
        if (filename.isEmpty()) return null;

        ObjectImage object = null;
        SQLiteDatabase db = mDatabase.getDatabase();
        // The open check comes before query so a closed handle returns null instead of failing in
        // the query.
        if (!db.isOpen()) return null;

        Cursor cursor = db.query("objectimage",
                ALL,
                "filename = ?",
                new String[]{filename},
                null,
                null,
                null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                object = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return object;
    }

    /**
     * For every image whose rid is not listed in rids, deletes its file under the object image
     * cache folder and then its row by _id. Errors stop the loop and are only logged, so rows
     * after the failing one remain.
     */
    public void cleanup(Context context, String rids)
    {
        SQLiteDatabase db = mDatabase.getDatabase();
        List<String> args = new ArrayList<String>();
        String placeholders = idPlaceholders(rids, args);
        Cursor cursor = db.query("objectimage", ALL,
                "id NOT IN (" + placeholders + ")", args.toArray(new String[0]), null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ObjectImage objectImage = cursorToObject(cursor);

                    // Remove image
                    String path = Helper.imagePath(context, "sintomcache/objects/");
                    // The file name from the row is resolved inside the cache folder;
                    // recursiveDelete is used, so a directory at that path is removed along with
                    // its contents.
                    File file = new File(path, objectImage.getFilename());
                    Helper.recursiveDelete(file);

                    // Remove imagerecord
                    delete(objectImage.getId());

                    cursor.moveToNext();
                }

            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
    }
}
