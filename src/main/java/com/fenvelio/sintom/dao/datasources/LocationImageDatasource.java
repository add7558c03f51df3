/*
 * Stores and reads image records linked to locations in the locationimage table, and removes the
 * image files of records whose remote ids fall outside a given list. Each query takes its handle
 * from the Database wrapper, turns rows into LocationImage objects through cursorToObject and
 * closes the cursor in a finally block. Rows have a local "_id" and a remote "id": getItem,
 * updateItem, delete and setCachedStatus key on the first, while getItemByRid, cleanup and
 * deleteUnlinkedItemsForLocation key on the second. Comma-separated id strings are turned into
 * bound parameters by splitIds and placeholders. The cached column, read back as a boolean, drives
 * getLocationImageCount and getNonCachedLocationImages.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class LocationImageDatasource {

    // Database fields
    private static String TAG = "LocationImageDatasource";
    /**
     * Asked for the database handle at the start of each method.
     */
    private Database mDatabase;

    /**
     * The projection for every row query; cursorToObject finds each of these columns by name.
     */
    private String[] ALL = {"_id", "id", "location_id", "filename", "description", "creationdate", "cached"};


    public LocationImageDatasource(Database database) {
        this.mDatabase = database;
    }

    /**
     * No filter and no order, so it returns all rows in whatever order the database gives.
     */
    public List<LocationImage> getAllObjects() {
        List<LocationImage> mObjects = new ArrayList<LocationImage>();

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("locationimage", ALL, null, null, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    LocationImage obj = cursorToObject(cursor);
                    mObjects.add(obj);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return mObjects;
    }

    public List<LocationImage> getLocationImages(long locationId) {
        List<LocationImage> mObjects = new ArrayList<LocationImage>();

        SQLiteDatabase db = mDatabase.getDatabase();
        // Matches the location_id column exactly; the result has no set order.
        Cursor cursor = db.query("locationimage", ALL, "location_id= ?", new String[]{Long.toString(locationId)}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    LocationImage obj = cursorToObject(cursor);
                    mObjects.add(obj);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return mObjects;
    }

    public int getLocationImageCount(long locationId) {
        int objectCount = 0;

        SQLiteDatabase db = mDatabase.getDatabase();
        // The count is aliased so getColumnIndex("count") can find it. An aggregate without
        // grouping always returns one row, so the result is 0 when nothing matches, and only rows
        // with cached 1 are counted.
        Cursor cursor = db.query("locationimage", new String[]{"count(_id) as count"}, "location_id= ? AND cached = ?", new String[]{Long.toString(locationId), "1"}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                objectCount = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return objectCount;
    }

    public List<LocationImage> getNonCachedLocationImages() {
        List<LocationImage> objectList = new ArrayList<LocationImage>();

        SQLiteDatabase db = mDatabase.getDatabase();
        // Picks rows whose cached column is 0, the rows that cursorToObject reads as not cached.
        Cursor cursor = db.query("locationimage", ALL, "cached= 0", null, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    LocationImage obj = cursorToObject(cursor);
                    objectList.add(obj);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return objectList;
    }

    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete("locationimage", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes by local "_id", not by remote id.
     */
    public void delete(long id) {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete("locationimage", "_id = ?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Deletes this location's rows whose remote id is missing from itemIdString. For example, (12,
     * "4, 7") builds "location_id = ? AND id NOT IN (?, ?)" with the arguments ["12", "4", "7"].
     * Only rows are removed; no files are touched.
     */
    public void deleteUnlinkedItemsForLocation(long locationId, String itemIdString) {
        SQLiteDatabase db = mDatabase.getDatabase();
        String[] ids = splitIds(itemIdString);
        String whereClause = "location_id = ? " + " AND " + "id NOT IN (" + placeholders(ids.length) + ")";
        String[] whereArgs = new String[ids.length + 1];
        whereArgs[0] = Long.toString(locationId);
        // Copies the ids in after the location id so the arguments follow the placeholder order of
        // the where clause.
        System.arraycopy(ids, 0, whereArgs, 1, ids.length);
        try {
            db.delete("locationimage", whereClause, whereArgs);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void deleteItemsForLocation(long locationId) {
        SQLiteDatabase db = mDatabase.getDatabase();

        // The location id is written into the SQL text; no arguments are bound.
        String whereClause = "location_id = " + locationId;

        try {
            db.delete("locationimage", whereClause, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * cached is stored as the text "1" or "0", and "_id" is left out so the database assigns it on
     * insert and keeps it on update.
     */
    private ContentValues getContentValues(LocationImage object) {
        ContentValues values = new ContentValues();
        values.put("id", object.getRid());
        values.put("location_id", object.getLocationId());
        values.put("filename", object.getFilename());
        values.put("description", object.getDescription());
        values.put("creationdate", object.getCreationDate());
        values.put("cached", (object.isCached()) ? "1" : "0");
        return values;
    }

    /**
     * objectId is the local "_id"; returns the number of rows changed, and exceptions reach the
     * caller.
     */
    public long updateItem(long objectId, LocationImage object) {
        ContentValues values = getContentValues(object);
        SQLiteDatabase db = mDatabase.getDatabase();
        return db.update("locationimage", values, "_id= ?", new String[]{Long.toString(objectId)});
    }

    /**
     * Changes only the cached column of the row with this "_id"; other columns stay as they are,
     * and the row count is not returned.
     */
    public void setCachedStatus(long objectId, boolean cached) {
        SQLiteDatabase db = mDatabase.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cached", (cached) ? 1 : 0);
        db.update("locationimage", cv, "_id= ?", new String[]{Long.toString(objectId)});
    }

    /**
     * The existence check looks up the item's local "_id", not its remote id. Returns the existing
     * "_id" after a successful update, 0 if that update changed nothing, or otherwise the new row
     * id; a negative "_id" makes getItem return null, so such items are always inserted.
     */
    public long insertItem(LocationImage object, boolean checkExistence) {
        if (checkExistence) {
            LocationImage existingObject = getItem(object.getId());
            if (existingObject != null) {
                // Update object data, to assure the data is up to date
                if (updateItem(existingObject.getId(), object) > 0) {
                    return existingObject.getId();
                } else {
                    return 0;
                }
            }
        }

        ContentValues values = getContentValues(object);
        SQLiteDatabase db = mDatabase.getDatabase();
        long insertId = db.insert("locationimage", null, values);

        return insertId;
    }

    /**
     * Starts from the first row whatever the cursor's position, and does not close the cursor,
     * which stays with the caller.
     */
    public List<LocationImage> cursorToList(Cursor cursor) {
        List<LocationImage> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocationImage obj = cursorToObject(cursor);
            list.add(obj);
            cursor.moveToNext();
        }
        return list;
    }

    /**
     * Reads only the row the cursor is on, without moving the cursor.
     */
    public LocationImage getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

    private LocationImage cursorToObject(Cursor cursor) {
        LocationImage obj = new LocationImage();

        obj.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        obj.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        obj.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
        // Any value other than 1, including 0, reads as not cached.
        obj.setCached(cursor.getInt(cursor.getColumnIndex("cached")) == 1);
        obj.setCreationDate(cursor.getString(cursor.getColumnIndex("creationdate")));
        obj.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
        obj.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        return obj;
    }

    public LocationImage getItem(long id) {
        LocationImage obj = null;
        // Negative ids return null without a query; 0 is still looked up.
        if (id < 0) return null;

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("locationimage", ALL, "_id= ?", new String[]{Long.toString(id)}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                obj = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return obj;
    }

    public LocationImage getItemByRid(long rid) {
        LocationImage obj = null;
        // Negative remote ids return null without a query.
        if (rid < 0) return null;

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("locationimage", ALL, "id= ?", new String[]{Long.toString(rid)}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                obj = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        return obj;
    }

    public LocationImage getItemByFilename(String filename) {
        LocationImage result = null;
        // An empty name returns null; a null name throws NullPointerException here.
        if (filename.isEmpty()) return null;

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query("locationimage", ALL, "filename = ?", new String[]{filename}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * For each row whose remote id is not in itemIdString, deletes the file named by its filename
     * under the "sintomcache/objects/" image path, then deletes the row by its "_id". An exception
     * stops the loop and is logged, so rows already handled stay deleted.
     */
    public void cleanup(Context c, String itemIdString) {
        SQLiteDatabase db = mDatabase.getDatabase();

        String[] ids = splitIds(itemIdString);
        Cursor cursor = db.query("locationimage", ALL, "id NOT IN (" + placeholders(ids.length) + ")", ids, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    LocationImage image = cursorToObject(cursor);
                    String imagePath = Helper.imagePath(c, "sintomcache/objects/");
                    File imageFile = new File(imagePath, image.getFilename());
                    Helper.recursiveDelete(imageFile);
                    this.delete(image.getId());
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
    }

    private static String[] splitIds(String itemIdString) {
        // A null or blank string yields no ids, which leaves the IN list empty.
        if (itemIdString == null || itemIdString.trim().isEmpty()) return new String[0];
        // String.split drops trailing empty pieces, so "4,7," gives ["4", "7"], and trimming turns
        // " 4, 7" into ["4", "7"].
        String[] ids = itemIdString.split(",");
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
        }
        return ids;
    }

    /**
     * Builds count question marks joined by ", ": 3 gives "?, ?, ?" and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(", ");
            sb.append("?");
        }
        return sb.toString();
    }
}
