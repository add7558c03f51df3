/*
 * Maps rows of the location table to Location objects and back, using the SQLite handle that the
 * Database wrapper supplies on each call. Reads open a cursor, turn each row into a Location with
 * cursorToObject and close the cursor in a finally block; writes build their column values with
 * getContentValues. Each row carries two keys: the local "_id", used by updateLocation, and the
 * remote "id", used by the lookups and by deleteLocation. insertLocation joins the two: it finds
 * an existing row by remote id, updates it by local id, and inserts only when no row is found.
 * Most public methods log exceptions and return an empty list, null or nothing instead of throwing
 * them.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class LocationDatasource {

    /**
     * Serves as the table name in every query and as the coding_table value that
     * getLocationsByCodingTypes binds.
     */
    public static final String TABLE = "location";
    private static String TAG = "LocationDatasource";
    // Database fields
    private String[] ALL = {"_id", "id", "relation_id", "location_name", "location_number", "last_update", "phonenumber", "keydata", "notes", "street", "number", "addition", "postalcode", "city", "country", "latitude", "longitude",
            "coordinate_status", "last_geodecode", "region_id", "location_image_ids", "location_document_ids", "status"};
    /**
     * Asked for the database handle at the start of each method rather than holding the handle
     * itself.
     */
    private Database mDatabase;

    public LocationDatasource(Database database) {
        this.mDatabase = database;
    }

    /**
     * Fetch all elements from the location-table
     */
    public List<Location> getAllLocations() {

        List<Location> mObjects = new ArrayList<>();

        SQLiteDatabase db = mDatabase.getDatabase();
        // A null selection and a null order return every row, in no fixed order.
        Cursor cursor = db.query(LocationDatasource.TABLE, ALL, null, null, null, null, null);


        if (cursor != null) {
            try {
                // On an empty result moveToFirst leaves the cursor past the end, so the loop body
                // never runs and the list stays empty.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Location obj = cursorToObject(cursor);
                    mObjects.add(obj);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return mObjects;
    }

    /**
     * A null where clause removes every row; errors are logged, not thrown.
     */
    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete(LocationDatasource.TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Matches on the remote "id" column, not "_id", so it removes every row that carries that
     * remote id.
     */
    public void deleteLocation(long objectId) {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete(LocationDatasource.TABLE, "id= ?", new String[]{Long.toString(objectId)});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * "_id" is never put, so an insert lets the database assign it and an update leaves it
     * unchanged; the remote id from getRid goes into the "id" column.
     */
    private ContentValues getContentValues(Location obj) {
        ContentValues values = new ContentValues();
        values.put("id", obj.getRid());
        values.put("addition", obj.getAddition());
        values.put("city", obj.getCity());
        values.put("coordinate_status", obj.getCoordinateStatus());
        values.put("country", obj.getCountry());
        values.put("keydata", obj.getKeyData());
        values.put("last_geodecode", obj.getLastGeocode());
        values.put("last_update", obj.getLastUpdate());
        values.put("latitude", obj.getLatitude());
        values.put("location_name", obj.getLocationName());
        values.put("location_number", obj.getLocationNumber());
        values.put("longitude", obj.getLongitude());
        values.put("notes", obj.getNotes());
        values.put("number", obj.getNumber());
        values.put("phonenumber", obj.getPhoneNumber());
        values.put("postalcode", obj.getPostalcode());
        values.put("relation_id", obj.getRelationId());
        values.put("street", obj.getStreet());
        values.put("region_id", obj.getRegionId());
        values.put("location_image_ids", obj.getLocationImageIds());
        values.put("location_document_ids", obj.getLocationDocumentIds());
        values.put("status", obj.getStatus());

        return values;
    }

    /**
     * objectId is the local "_id". Returns the number of rows changed, 0 when none match;
     * exceptions reach the caller.
     */
    public long updateLocation(long objectId, Location obj) {
        ContentValues values = getContentValues(obj);

        SQLiteDatabase db = mDatabase.getDatabase();
        return db.update(LocationDatasource.TABLE, values, "_id= ?", new String[]{Long.toString(objectId)});
    }

    /**
     * Returns the existing "_id" after a successful update, 0 if that update changed no row, or
     * otherwise the row id from the insert. For example, if remote id 42 already sits at "_id" 7,
     * row 7 is overwritten and 7 is returned.
     */
    public long insertLocation(Location obj, boolean checkExistence) {
        if (checkExistence) {
            // getLocation returns null for remote id 0, so a Location without a remote id is
            // always inserted as a new row, even when checkExistence is set.
            Location existingObject = getLocation(obj.getRid());
            if (existingObject != null) {
                // Update object data, to assure the data is up to date
                if (updateLocation(existingObject.getId(), obj) > 0) {
                    return existingObject.getId();
                } else {
                    return 0;
                }
            }
        }
        ContentValues values = getContentValues(obj);

        SQLiteDatabase db = mDatabase.getDatabase();
        long insertId = db.insert(LocationDatasource.TABLE, null, values);

        return insertId;
    }

    /**
     * Reads the row the cursor is on without moving it, looking up each column by name, so every
     * column read here must be in the query's projection.
     */
    private Location cursorToObject(Cursor cursor) {
        Location obj = new Location();

        obj.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        obj.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        obj.setAddition(cursor.getString(cursor.getColumnIndex("addition")));
        obj.setStreet(cursor.getString(cursor.getColumnIndex("street")));
        obj.setCity(cursor.getString(cursor.getColumnIndex("city")));
        obj.setCoordinateStatus(cursor.getInt(cursor.getColumnIndex("coordinate_status")));
        obj.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        obj.setKeyData(cursor.getString(cursor.getColumnIndex("keydata")));
        obj.setLastGeocode(cursor.getString(cursor.getColumnIndex("last_geodecode")));
        obj.setLastUpdate(cursor.getString(cursor.getColumnIndex("last_update")));
        obj.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        obj.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
        obj.setLocationNumber(cursor.getString(cursor.getColumnIndex("location_number")));
        obj.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        obj.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
        obj.setNumber(cursor.getString(cursor.getColumnIndex("number")));
        obj.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phonenumber")));
        obj.setPostalcode(cursor.getString(cursor.getColumnIndex("postalcode")));
        obj.setRelationId(cursor.getLong(cursor.getColumnIndex("relation_id")));
        obj.setRegionId(cursor.getLong(cursor.getColumnIndex("region_id")));
        obj.setLocationImageIds(cursor.getString(cursor.getColumnIndex("location_image_ids")));
        obj.setLocationDocumentIds(cursor.getString(cursor.getColumnIndex("location_document_ids")));
        obj.setStatus(cursor.getLong(cursor.getColumnIndex("status")));

        return obj;
    }

    /**
     * Get a specified object by its remote id (the "id" column)
     */
    public Location getLocation(long id) {
        Location obj = null;
        // A remote id of 0 counts as none, and no query runs.
        if (id == 0) return obj;


        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(LocationDatasource.TABLE, this.ALL, "id= ?", new String[]{Long.toString(id)}, null, null, null);

        try {
            // When several rows share the remote id, only the first one returned is used.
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


    /**
     * Runs the same remote-id lookup as getLocation, but skips a null cursor and returns null
     * whenever reading the row throws.
     */
    public Location getLocationByRId(long locationRId) {
        Location location = null;
        if (locationRId == 0) return location;

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(LocationDatasource.TABLE, this.ALL, "id= ?", new String[]{Long.toString(locationRId)}, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    location = cursorToObject(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            } finally {
                cursor.close();
            }
        }
        return location;
    }


    /**
     * Get all locations based on the codings for that location
     */
    public List<Location> getLocationsByCodingTypes(String[] technologies) {
        List<Location> mObjects = new ArrayList<Location>();

        SQLiteDatabase db = mDatabase.getDatabase();

        // technologies are joined into the IN list word for word, not bound, so each must be a
        // valid SQL value as written: {"1", "3"} gives "IN (1, 3)". DISTINCT returns a location
        // only once when several of its codings match, and the list comes back sorted by
        // location_number.
        String sql = "SELECT DISTINCT loc.* FROM location AS loc INNER JOIN locationcoding AS lc ON lc.location_id = loc.id INNER JOIN codingtypes AS ct on lc.coding_id = ct.id WHERE ct.coding_table = ? AND  ct.coding_type IN (" + TextUtils.join(", ", technologies) + ") AND ct.status = 1 ORDER BY loc.location_number";
        // The only bound argument is the table name, compared with ct.coding_table.
        String args[] = {LocationDatasource.TABLE};
        Cursor cursor = db.rawQuery(sql, args);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Location obj = cursorToObject(cursor);
                    mObjects.add(obj);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return mObjects;
    }

}
