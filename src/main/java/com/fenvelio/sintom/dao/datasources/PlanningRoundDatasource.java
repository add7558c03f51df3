/*
 * Stores and reads planning rounds in the "planninground" table through the SQLiteDatabase
 * supplied by the shared Database object. Rows become PlanningRound objects through
 * getContentValues on the way in and cursorToObject on the way out. The local "_id" key is kept
 * apart from the "id" column that holds the rid, and insertItem uses getItemByRid to turn a
 * repeated rid into an update. getPlannedRounds2 builds the main scheduling query around today's
 * date, joining contracts, round types and current rounds, and getCurrentPlanning turns its cursor
 * into a list. Methods that return a Cursor leave closing it to the caller.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningRoundDatasource {
    private static String TAG = "PlanningRoundDatasource";

    /**
     * Columns fetched by the plain table queries; cursorToObject reads each of them by name, so a
     * new column needs a matching line there and in getContentValues to round-trip.
     */
    private String[] ALL = new String[] {"_id","id","name","activation_date",
            "delete_date","day","round_type","surveillant_id","vehicle_id","alt_start",
            "alt_span","alt_notification", "exclude_list", "planning_not_completed", "planning_rejected_by", "planning_rejected_on", "shift_planning_id"};

    private Database mDatabase;

    public PlanningRoundDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * Get all objects
     */
    public List<PlanningRound> getAllObjects() {
        // Reads every row of the table. If reading fails midway, the error is logged and the rows
        // read so far are returned; a null cursor gives an empty list, so callers never get null.
        List<PlanningRound> objects;
        objects = new ArrayList<PlanningRound>();
        Cursor cursor = this.mDatabase.getDatabase().query("planninground", ALL,
                null, null, null, null, null);

        if (cursor!=null) {
            try {
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        PlanningRound object = cursorToObject(cursor);
                        objects.add(object);
                        cursor.moveToNext();
                    }
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            finally {
                cursor.close();
            }
            return objects;
        }
        else {
            return objects;
        }
    }

    /**
     * Removes every planning round and logs failures instead of throwing them. Linked
     * "planningroundcontract" rows stay in place, unlike with deleteByRid.
     */
    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete("planninground", null, null);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Maps every column of ALL except "_id", so an insert lets the database assign the local key
     * and an update keeps the target row's key.
     */
    private ContentValues getContentValues(PlanningRound object) {
        ContentValues values = new ContentValues();
        values.put("id", object.getRid());
        values.put("name", object.getRoundName());
        values.put("activation_date", object.getActivationDate());
        values.put("delete_date", object.getDeleteDate());
        values.put("day", object.getDay());
        values.put("round_type", object.getRoundType());
        values.put("surveillant_id", object.getSurveillantId());
        values.put("vehicle_id", object.getVehicleId());
        values.put("alt_start", object.getAltStart());
        values.put("alt_span", object.getAltSpan());
        values.put("alt_notification", object.getAltNotifications());
        values.put("exclude_list", object.getExcludeList());
        values.put("planning_not_completed", object.getPlanningNotCompleted());
        values.put("planning_rejected_by", object.getPlanningRejectedBy());
        values.put("planning_rejected_on", object.getPlanningRejectedOn());
        values.put("shift_planning_id", object.getShiftPlanningId());
        return values;
    }

    /**
     * Overwrites the row whose local "_id" equals id (not the rid) and returns the number of rows
     * changed, 0 when no row has that key.
     */
    public long updateItem(long id, PlanningRound object) {
        ContentValues values = getContentValues(object);
        SQLiteDatabase db = mDatabase.getDatabase();

        String whereClause = "_id= ?";
        String[] whereArgs = new String[]{Long.toString(id)};
        return db.update("planninground", values, whereClause, whereArgs);
    }

    /**
     * With checkExisting, a row sharing the object's rid is updated in place and its "_id"
     * returned, or 0 if that update changed nothing. Otherwise, or when no such row exists, a new
     * row is inserted and insert's row id is returned. A negative rid makes getItemByRid return
     * null, so such objects always go to insert.
     */
    public long insertItem(PlanningRound object, boolean checkExisting) {
        //Update the existing row if an object with this rid exists
        if (checkExisting) {
            PlanningRound existing = getItemByRid(object.getRid());
            if (existing != null) {
                if (updateItem(existing.getId(), object)>0) {
                    return existing.getId();
                }
                else {
                    return 0;
                }
            }
        }
        ContentValues values = getContentValues(object);
        SQLiteDatabase db = mDatabase.getDatabase();
        return db.insert("planninground", null, values);
    }

    /**
     * Walks the caller's cursor from its first row to the end and leaves it open. An empty cursor
     * gives an empty list, because moveToFirst leaves it after the last row.
     */
    public List<PlanningRound> cursorToList(Cursor c){
        List<PlanningRound> list = new ArrayList<PlanningRound>();

        c.moveToFirst();
        while(!c.isAfterLast()){
            PlanningRound object = cursorToObject(c);
            list.add(object);
            c.moveToNext();
        }
        return list;
    }

    /**
     * Maps the cursor's current row without moving it, so callers can step through a cursor from
     * getPlannedRounds2 themselves.
     */
    public PlanningRound getObjectFromCursor(Cursor c){
        return cursorToObject(c);
    }

    /**
     * Looks columns up by name, so it reads both the ALL projection and the wider
     * "planninground.*" rows of getPlannedRounds2, ignoring that query's extra computed columns.
     */
    private PlanningRound cursorToObject(Cursor cursor) {
        PlanningRound object = new PlanningRound();
        object.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        object.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        object.setRoundName(cursor.getString(cursor.getColumnIndex("name")));
        object.setActivationDate(cursor.getString(cursor.getColumnIndex("activation_date")));
        object.setDeleteDate(cursor.getString(cursor.getColumnIndex("delete_date")));
        object.setDay(cursor.getInt(cursor.getColumnIndex("day")));
        object.setRoundType(cursor.getInt(cursor.getColumnIndex("round_type")));
        object.setSurveillantId(cursor.getInt(cursor.getColumnIndex("surveillant_id")));
        object.setVehicleId(cursor.getInt(cursor.getColumnIndex("vehicle_id")));
        object.setAltStart(cursor.getInt(cursor.getColumnIndex("alt_start")));
        object.setAltSpan(cursor.getInt(cursor.getColumnIndex("alt_span")));
        object.setAltNotifications(cursor.getInt(cursor.getColumnIndex("alt_notification")));
        object.setExcludeList(cursor.getString(cursor.getColumnIndex("exclude_list")));
        object.setPlanningNotCompleted(cursor.getInt(cursor.getColumnIndex("planning_not_completed")));
        object.setPlanningRejectedBy(cursor.getInt(cursor.getColumnIndex("planning_rejected_by")));
        object.setPlanningRejectedOn(cursor.getString(cursor.getColumnIndex("planning_rejected_on")));
        object.setShiftPlanningId(cursor.getInt(cursor.getColumnIndex("shift_planning_id")));
        return object;
    }

    /**
     * Get a single object by id
     */
    public PlanningRound getItem(long id) {
        // Negative keys are rejected before querying. A missing row, or a read error (which is
        // logged), also yields null.
        if (id<0) {
            return null;
        }

        SQLiteDatabase db = this.mDatabase.getDatabase();
        String whereClause = "_id= ?";
        String[] whereArgs = new String[]{Long.toString(id)};
        Cursor cursor = db.query("planninground", ALL, whereClause, whereArgs, null, null, null);

        if (cursor!=null) {
            PlanningRound object = null;
            try {
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    object = cursorToObject(cursor);
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            finally {
                cursor.close();
            }
            return object;
        }
        else {
            return null;
        }
    }

    /**
     * Works like getItem but matches the rid in the "id" column; if several rows share a rid, only
     * the first row the query returns is mapped.
     */
    public PlanningRound getItemByRid(long rid) {
        if (rid<0) {
            return null;
        }

        SQLiteDatabase db = this.mDatabase.getDatabase();
        String whereClause = "id= ?";
        String[] whereArgs = new String[]{Long.toString(rid)};
        Cursor cursor = db.query("planninground", ALL, whereClause, whereArgs, null, null, null);

        if (cursor!=null) {
            PlanningRound object = null;
            try {
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    object = cursorToObject(cursor);
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            finally {
                cursor.close();
            }
            return object;
        }
        else {
            return null;
        }
    }

    /**
     * Lists the rounds getPlannedRounds2 finds for today's weekday with its default filters: only
     * rounds whose shift_planning_id is 0 or null, with unassigned rounds included. Unlike the
     * other list readers, this one does not catch exceptions, but the finally block still closes
     * the cursor. A null cursor gives an empty list.
     */
    public List<PlanningRound> getCurrentPlanning() {
        List<PlanningRound> currentRounds = new ArrayList<PlanningRound>();

        Calendar calendar = Calendar.getInstance();
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        Cursor rounds = this.getPlannedRounds2(currentDayOfWeek);
        if (rounds!=null) {
            try {
                if(rounds.getCount() > 0){
                    rounds.moveToFirst();
                    while (!rounds.isAfterLast()) {
                        PlanningRound object = cursorToObject(rounds);
                        currentRounds.add(object);
                        rounds.moveToNext();
                    }
                }
            }
            finally {
                rounds.close();
            }
            return currentRounds;
        }
        else {
            return currentRounds;
        }
    }

    /**
     * Finds rounds activated on or before today whose day equals today's Calendar weekday (1 for
     * Sunday to 7 for Saturday); the caller must close the returned cursor.
     */
    public Cursor getPlannedRounds() {
        SQLiteDatabase database = mDatabase.getDatabase();

        String toDate = Helper.dateToString("yyyy-MM-dd", new Date());
        int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Log.i(TAG," Current day of the week = " + currentDayOfWeek + " on date "+toDate);
        String whereClause = "date(activation_date) <= ? and day = ?";
        String[] whereArgs = new String[]{toDate, Integer.toString(currentDayOfWeek)};

        return database.query(
                "planninground",
                ALL, whereClause, whereArgs, null, null, null);
    }

    /**
     * Deletes the round rows with this rid, then every "planningroundcontract" link whose
     * planning_round_id equals the same rid. Only the count of deleted round rows is returned.
     */
    public int deleteByRid(int rid) {
        SQLiteDatabase database = mDatabase.getDatabase();
        String whereClause = "id= ?";
        String[] whereArgs = new String[]{Long.toString(rid)};

        int res = database.delete("planninground", whereClause, whereArgs);

        whereClause = "planning_round_id= ?";
        database.delete("planningroundcontract", whereClause, whereArgs);

        return res;
    }

    /**
     * Uses shift filter 0 and no vehicle-only restriction, so rounds with neither surveillant nor
     * vehicle are listed too.
     */
    public Cursor getPlannedRounds2(int currentDayOfWeek) {
        return getPlannedRounds2(currentDayOfWeek, 0, false);
    }

    // filterByShiftPlanning:
    // 0 only rounds with shift planning id 0 or none
    // <0 no shift planning filter
    // >0 the shift planning ID
    public Cursor getPlannedRounds2(int currentDayOfWeek, long filterByShiftPlanning, boolean filterByVehicleOnly) {
        // Returns null instead of querying when Database hands out no SQLiteDatabase;
        // getCurrentPlanning turns that into an empty list.
        SQLiteDatabase database = mDatabase.getDatabase();

        if (database == null) {
            return null;
        }

        String currentDate = Helper.dateToString("yyyy-MM-dd", new Date());

        Calendar calendar = Calendar.getInstance();

        Log.i(TAG," Current day of the week = " + currentDayOfWeek + " on date "+currentDate);
        // Wraps the Calendar weekdays around the week: for Sunday (1), yesterday is 7 and tomorrow
        // is 2; for Saturday (7), yesterday is 6 and tomorrow is 1.
        int yesterday = currentDayOfWeek!=1?currentDayOfWeek-1:7;
        int tomorrow = currentDayOfWeek!=7?currentDayOfWeek+1:1;

        // The dates always come from the real current date, not from currentDayOfWeek. One day
        // back gives yesterdayDate, and two days forward from there gives until, which is
        // tomorrow's date.
        calendar.add(Calendar.DATE, -1);
        String yesterdayDate = Helper.dateToString("yyyy-MM-dd", calendar.getTime());
        calendar.add(Calendar.DATE, 2);
        String until =  Helper.dateToString("yyyy-MM-dd",calendar.getTime());

        // Each result row is one round (GROUP BY planninground.id), with the minimum start and
        // maximum end over its contracts. Each contract's start_time is shifted by (day_mask >>
        // currentDayOfWeek) - 1 multiples of 1440: a shifted mask of 1 adds 0 and a shifted mask
        // of 2 adds 1440. current_count counts the currentround rows started from yesterday
        // through today, 0 when there are none. planning_completed joins their flags with
        // group_concat.
        String sql = "";
        // A round is kept when its type is enabled and it belongs to the user or to a device group
        // containing this device (or, without filterByVehicleOnly, has neither surveillant nor
        // vehicle). It must also have been activated before tomorrow, or exactly tomorrow for
        // tomorrow's weekday. Its day must be yesterday, today or tomorrow, and its delete_date
        // must be null or not earlier than today.
        sql += "SELECT planninground.*,  roundtypes.name AS round_type_name, min(contract.start_time +  (((contract.day_mask >> " + currentDayOfWeek + ")-1) * 1440)) AS start_time," +
                " max(contract.start_time + (((contract.day_mask >> " + currentDayOfWeek + ")-1) * 1440) + contract.timespan) AS end_time," +
                " ifnull(max(currentround.cnt), 0) AS current_count,"+
                " max(currentround.pc) AS planning_completed"+
                " FROM planninground"+
                " INNER JOIN roundtypes ON code = planninground.round_type"+
                " INNER JOIN planningroundcontract ON planningroundcontract.planning_round_id = planninground.id"+
                " INNER JOIN contract ON contract.id = planningroundcontract.contract_id" +
                " LEFT JOIN (SELECT planned_round_id, count(planned_round_id) AS cnt, group_concat(planning_completed) AS pc FROM currentround WHERE (DATE(startdate) >= DATE(?) AND DATE(startdate) <= DATE(?)) GROUP BY planned_round_id) AS currentround ON currentround.planned_round_id = planninground._id"+
                " WHERE" +
                " (roundtypes.round_enabled = 1)" +
                " AND " +
                (filterByVehicleOnly
                        ?
                        "(planninground.surveillant_id = ? OR EXISTS (SELECT sdgi.device_group_id FROM ServiceDeviceGroupItem AS sdgi WHERE sdgi.device_id = ? AND sdgi.device_group_id = planninground.vehicle_id))"
                        :
                        "(planninground.surveillant_id = ? OR EXISTS (SELECT sdgi.device_group_id FROM ServiceDeviceGroupItem AS sdgi WHERE sdgi.device_id = ? AND sdgi.device_group_id = planninground.vehicle_id) OR (planninground.surveillant_id = 0 AND planninground.vehicle_id = 0)) "
                ) +
                "AND (DATE(activation_date) < DATE(?) OR (DATE(activation_date) = DATE(?)" + //activation date is before
                " AND day = ?" + //for tomorrow's day of the week
                ")) " +
                "AND day IN ( "+yesterday+","+currentDayOfWeek+","+tomorrow+")" +
                " AND ((delete_date is null) OR (delete_date >= DATE(?))) " +
                (filterByShiftPlanning>0?" AND planninground.shift_planning_id = ?":(filterByShiftPlanning==0?" AND (planninground.shift_planning_id = ? or planninground.shift_planning_id IS NULL)":""))+// filterByShiftPlanning<0 -> no filter, get all results
                "GROUP BY planninground.id ORDER BY planninground.name, day";
        // Arguments must follow the order of the ? marks in sql: the two currentround dates, user
        // id, device id, until twice, tomorrow's weekday, today's date for delete_date, then the
        // optional shift id. Both filterByVehicleOnly branches carry exactly two marks, so that
        // flag never changes this list.
        ArrayList<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(yesterdayDate);//CurrentRound.startdate >=
        selectionArgs.add(currentDate);//CurrentRound.startdate <=
        selectionArgs.add(Long.toString(mDatabase.getUserId()));
        selectionArgs.add(Long.toString(mDatabase.getDeviceId()));
        selectionArgs.add(until);
        selectionArgs.add(until);
        selectionArgs.add(Integer.toString(tomorrow));
        selectionArgs.add(currentDate);
        // The shift clause and its mark appear only when filterByShiftPlanning is 0 or positive.
        // For negative values neither the clause nor the argument is added, so mark and argument
        // counts stay equal.
        if (filterByShiftPlanning>=0)
            selectionArgs.add(Long.toString(filterByShiftPlanning));
        Log.d(TAG, sql);
        // The caller owns the returned cursor and must close it.
        return database.rawQuery(sql, selectionArgs.toArray(new String[selectionArgs.size()]));
    }

    /**
     * Get a list of items to select
     */
    public Cursor getRoundSelectionItems() {
        // Unlike getPlannedRounds, this matches rounds activated today or later, still limited to
        // today's weekday.
        SQLiteDatabase database = mDatabase.getDatabase();

        String afterDate = Helper.dateToString("yyyy-MM-dd", new Date());
        int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        String whereClause = "date(activation_date) >= ? and day = ?";
        String[] whereArgs = new String[]{afterDate, Integer.toString(currentDayOfWeek)};

        return database.query("planninground", ALL, whereClause, whereArgs, null, null, null);
    }
}
