/*
 * Stores ShiftPlanning records in the shiftplanning table, keyed by a numeric id, with
 * getContentValues building writes and cursorToObject mapping reads. insert becomes an update when
 * a row with the item's id already exists. delete, deleteAll and the readers log failures instead
 * of throwing. getCurrentShiftPlannings builds a parameterised query for status-1 plannings whose
 * time span overlaps one hour either side of the device clock. A planning qualifies if it names
 * the given user, names no user or vehicle, or, when a service id is given, has a vehicleid that
 * ServiceDeviceGroupItem lists as a device group for that id.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ShiftPlanningDatasource {

    private static String TAG = "ShiftPlanningDatasource";

    private Database mDatabase;

    public static final String TABLE = "shiftplanning";

    /**
     * Projection for every query here; each column cursorToObject reads must appear in it.
     */
    private String[] ALL = { "id", "id", "name", "status", "shiftdefinitionid", "starttime", "endtime", "vehicleid",
            "userid", "description", "documentid", "documentfilename", "documentname", "eventid", "eventplanningid",
            "eventname" };

    public ShiftPlanningDatasource(Database database) {
        this.mDatabase = database;
    }

    public List<ShiftPlanning> getAll() {
        List<ShiftPlanning> items = new ArrayList<ShiftPlanning>();

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(TABLE, ALL, null, null, null, null, null);

        // Rows read before a conversion error stay in the list, since the exception is only
        // logged.
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    items.add(cursorToObject(cursor));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }

        return items;
    }

    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete(TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes the row whose id matches; a failure or a missing row gives the caller no signal.
     */
    public void delete(long itemId) {

        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            String where = "id= ?";
            String[] whereArgs = new String[] { Long.toString(itemId) };
            db.delete(TABLE, where, whereArgs);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * All fifteen columns are written, id included, so an update also sets the row's id to item's
     * id.
     */
    private ContentValues getContentValues(ShiftPlanning item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("name", item.getName());
        values.put("status", item.getStatus());
        values.put("shiftdefinitionid", item.getShiftDefinitionId());
        values.put("starttime", item.getStartTime());
        values.put("endtime", item.getEndTime());
        values.put("vehicleid", item.getVehicleId());
        values.put("userid", item.getUserId());
        values.put("description", item.getDescription());
        values.put("documentid", item.getDocumentId());
        values.put("documentfilename", item.getDocumentFilename());
        values.put("documentname", item.getDocumentName());
        values.put("eventid", item.getEventId());
        values.put("eventplanningid", item.getEventPlanningId());
        values.put("eventname", item.getEventName());
        return values;
    }

    public long update(long itemId, ShiftPlanning item) {
        ContentValues values = getContentValues(item);

        SQLiteDatabase db = mDatabase.getDatabase();
        String where = "id= ?";
        String[] whereArgs = new String[] { Long.toString(itemId) };
        // Returns the count of rows whose id matched, 0 when none.
        return db.update(TABLE, values, where, whereArgs);
    }

    public long insert(ShiftPlanning item, boolean updateIfExists) {

        if (updateIfExists) {
            // Lookup is by item.getId(); since get returns null for id 0, an item with id 0 always
            // goes to a plain insert. When a row exists, the result is its id, or 0 if the update
            // matched nothing; otherwise it is the row ID from insert.
            ShiftPlanning dbMessage = get(item.getId());
            if (dbMessage != null) {
                long rowCount = update(dbMessage.getId(), item);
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
        return db.insert(TABLE, null, values);
    }

    public ShiftPlanning get(long itemId) {
        // Id 0 is treated as no id and returns null without a query.
        if (itemId == 0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        String where = "id= ?";
        String[] whereArgs = new String[] { Long.toString(itemId) };
        Cursor cursor = db.query(TABLE, ALL, where, whereArgs, null, null, null);

        if (cursor != null) {
            ShiftPlanning item = null;
            try {
                int nbResults = cursor.getCount();
                // Only the first matching row is used; no match, or a logged read error, gives
                // null.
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

        return null;
    }

    /**
     * Columns are looked up by name, so their order in ALL does not matter.
     */
    private ShiftPlanning cursorToObject(Cursor cursor) {

        ShiftPlanning item = new ShiftPlanning();

        item.setId(cursor.getLong(cursor.getColumnIndex("id")));
        item.setName(cursor.getString(cursor.getColumnIndex("name")));
        item.setStatus(cursor.getLong(cursor.getColumnIndex("status")));
        item.setShiftDefinitionId(cursor.getLong(cursor.getColumnIndex("shiftdefinitionid")));
        item.setStartTime(cursor.getString(cursor.getColumnIndex("starttime")));
        item.setEndTime(cursor.getString(cursor.getColumnIndex("endtime")));
        item.setVehicleId(cursor.getLong(cursor.getColumnIndex("vehicleid")));
        item.setUserId(cursor.getLong(cursor.getColumnIndex("userid")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        item.setDocumentId(cursor.getLong(cursor.getColumnIndex("documentid")));
        item.setDocumentFilename(cursor.getString(cursor.getColumnIndex("documentfilename")));
        item.setDocumentName(cursor.getString(cursor.getColumnIndex("documentname")));
        item.setEventId(cursor.getLong(cursor.getColumnIndex("eventid")));
        item.setEventPlanningId(cursor.getLong(cursor.getColumnIndex("eventplanningid")));
        item.setEventName(cursor.getString(cursor.getColumnIndex("eventname")));

        return item;
    }

    /**
     * Keeps rows where starttime is before now plus one hour and endtime is after now minus one
     * hour, now being the device's Calendar time. For example, at 10:00 a planning from 10:30 to
     * 18:00 or one that ended at 09:30 is included, while one that ended at 08:45 is not.
     */
    public List<ShiftPlanning> getCurrentShiftPlannings(Date tenantDate, long userId, long serviceId) {
        List<ShiftPlanning> items = new ArrayList<ShiftPlanning>();

        SQLiteDatabase db = mDatabase.getDatabase();
        String where = "";
        ArrayList<String> whereArgs = new ArrayList<String>();

        // Add one hour to the current time for smooth transitions between shifts
        Calendar c = Calendar.getInstance();
        // Adding Calendar.HOUR moves the instant, so the window rolls over midnight: at 23:30 the
        // upper bound is 00:30 the next day.
        c.add(Calendar.HOUR, 1);
        Date tenantDatePlus1h = c.getTime();
        // Step back two hours, i.e. one hour before the current time
        c.add(Calendar.HOUR, -2);
        Date tenantDateMinus1h = c.getTime();

        // The fixed-width year-to-second format makes string comparison follow time order, as long
        // as starttime and endtime are stored in the same format. These two arguments fill the
        // first two placeholders in both branches.
        whereArgs.add(Helper.dateToString("yyyy-MM-dd HH:mm:ss", tenantDatePlus1h));
        whereArgs.add(Helper.dateToString("yyyy-MM-dd HH:mm:ss", tenantDateMinus1h));
        // Arguments must follow placeholder order: with a serviceId, it fills sdgi.device_id third
        // and userId fills userid fourth; without one, userId is third. A planning whose vehicleid
        // or userid is 0 matches for any user.
        if (serviceId > 0) {
            whereArgs.add(Long.toString(serviceId));
            where +=
                    "starttime < ? AND endtime > ? AND ((EXISTS (SELECT sdgi.device_group_id FROM ServiceDeviceGroupItem AS sdgi WHERE sdgi.device_id = ? AND sdgi.device_group_id = vehicleid) OR userid = ?) OR (vehicleid = 0 OR userid = 0))";
        } else {
            where += "starttime < ? AND endtime > ? AND (userid = ? OR (vehicleid = 0 OR userid = 0))";
        }
        // Added after the branch so it lands in the right slot in both cases: fourth with a
        // serviceId, third without.
        whereArgs.add(Long.toString(userId));
        where += " AND status = ?";
        // Status is bound last, so only rows with status 1 are returned.
        whereArgs.add("1");

        // Example: serviceId 7 and userId 42 at 10:00 give the stamps for 11:00 and 09:00, then
        // "7", "42" and "1".
        String[] args = whereArgs.toArray(new String[whereArgs.size()]);
        Cursor cursor = db.query(TABLE, ALL, where, args, null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    items.add(cursorToObject(cursor));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }

        return items;
    }
}
