/*
 * Maps Shift objects to and from rows of the "shift" table in the database supplied by Database,
 * using a guid string to identify a row. Writes go through getContentValues, which fills all
 * thirteen columns. Reads come back through cursorToObject, which needs every column it reads to
 * be present in the cursor. insertItem can look the row up by guid first and become an update. The
 * full read and the lookup log failures and close their cursor in a finally block, while update
 * and insert let database exceptions reach the caller.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ShiftDatasource {

    private static String TAG = "ShiftDatasource";

    private Database mDatabase;

    /**
     * Projection for every query here; it must name each column cursorToObject reads, since
     * getColumnIndex returns -1 for a column left out.
     */
    private String[] ALL = { "guid", "id", "user_id", "device_id", "vehicle_id", "start_time", "end_time",
            "app_version_code", "app_version_name", "shift_planning_id", "active_in_portal", "portal_last_update",
            "shift_report_values" };

    public ShiftDatasource(Database database) {
        this.mDatabase = database;
    }

    public List<Shift> getAllObjects() {
        List<Shift> items = new ArrayList<Shift>();

        SQLiteDatabase db = mDatabase.getDatabase();
        // No selection, so every row is returned. If a row fails to convert, for instance on a
        // guid that UUID.fromString rejects, the exception is logged and the rows read before it
        // stay in the returned list.
        Cursor cursor = db.query("shift", ALL, null, null, null, null, null);

        try {
            int nbResults = cursor.getCount();
            if (nbResults > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    items.add(cursorToObject(cursor));
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return items;
    }

    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            // A null where clause removes every row; a failure is only logged, so the caller gets
            // no signal that rows remain.
            db.delete("shift", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fills the full column set, guid and id included, so the same values serve both insert and
     * update; getGuid must not be null or toString fails here.
     */
    private ContentValues getContentValues(Shift item) {
        ContentValues values = new ContentValues();
        values.put("guid", item.getGuid().toString());
        values.put("id", item.getId());
        values.put("user_id", item.getUserId());
        values.put("device_id", item.getDeviceId());
        values.put("vehicle_id", item.getVehicleId());
        values.put("start_time", item.getStartTime());
        values.put("end_time", item.getEndTime());
        values.put("app_version_code", item.getAppVersionCode());
        values.put("app_version_name", item.getAppVersionName());
        values.put("shift_planning_id", item.getShiftPlanningId());
        values.put("active_in_portal", item.getActiveInPortal());
        values.put("portal_last_update", item.getPortalLastUpdate());
        values.put("shift_report_values", item.getShiftReportValues());
        return values;
    }

    public long updateItem(UUID itemId, Shift item) {
        ContentValues values = getContentValues(item);

        SQLiteDatabase db = mDatabase.getDatabase();
        String where = "guid= ?";
        String[] whereArgs = new String[] { itemId.toString() };
        // Returns the number of rows matched by guid, 0 when none. Because the values carry item's
        // own guid, the matched row takes that guid even when it differs from itemId.
        return db.update("shift", values, where, whereArgs);
    }

    public long insertItem(Shift item, boolean updateIfExists) {

        if (updateIfExists) {
            // With updateIfExists, an existing row with the same guid is overwritten instead of a
            // second one being inserted. On that path the result is the stored id column of the
            // found row, or 0 if the update matched nothing. A plain insert returns the database's
            // row ID instead, so callers get two different kinds of number.
            Shift dbMessage = getItem(item.getGuid());
            if (dbMessage != null) {
                long rowCount = updateItem(dbMessage.getGuid(), item);
                if (rowCount > 0) {
                    return dbMessage.getId();
                }
                else {
                    return 0;
                }
            }
        }

        ContentValues values = getContentValues(item);

        SQLiteDatabase db = mDatabase.getDatabase();
        return db.insert("shift", null, values);
    }

    public List<Shift> cursorToList(Cursor cursor) {

        List<Shift> items = new ArrayList<Shift>();

        // Starts from the first row whatever the cursor's current position; an empty cursor
        // reports isAfterLast at once and gives an empty list. The cursor is not closed here, so
        // the caller still owns it.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(cursorToObject(cursor));
            cursor.moveToNext();
        }

        return items;
    }

    public Shift getObjectFromCursor(Cursor cursor) {
        // Reads only the row the cursor is on and does not move it; conversion errors reach the
        // caller.
        return cursorToObject(cursor);
    }

    private Shift cursorToObject(Cursor cursor) {

        Shift item = new Shift();

        item.setGuid(UUID.fromString(cursor.getString(cursor.getColumnIndex("guid"))));
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
        item.setDeviceId(cursor.getInt(cursor.getColumnIndex("device_id")));
        item.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
        item.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
        item.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
        item.setAppVersionCode(cursor.getInt(cursor.getColumnIndex("app_version_code")));
        item.setAppVersionName(cursor.getString(cursor.getColumnIndex("app_version_name")));
        item.setShiftPlanningId(cursor.getLong(cursor.getColumnIndex("shift_planning_id")));
        item.setActiveInPortal(cursor.getInt(cursor.getColumnIndex("active_in_portal")));
        item.setPortalLastUpdate(cursor.getString(cursor.getColumnIndex("portal_last_update")));
        item.setShiftReportValues(cursor.getString(cursor.getColumnIndex("shift_report_values")));

        return item;
    }

    public Shift getItem(UUID itemId) {
        // A null id returns null without querying.
        if (itemId == null) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        String where = "guid= ?";
        String[] whereArgs = new String[] { itemId.toString() };
        Cursor cursor = db.query("shift", ALL, where, whereArgs, null, null, null);

        Shift item = null;

        try {
            int nbResults = cursor.getCount();
            // Only the first matching row is used; no match, or a read error that is logged,
            // leaves the result null.
            if (nbResults > 0) {
                cursor.moveToFirst();
                item = cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return item;
    }
}
