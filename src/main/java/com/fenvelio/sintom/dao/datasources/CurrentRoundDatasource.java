/*
 * Stores and reads rows of the "currentround" table through the Database wrapper's SQLite handle,
 * turning each row into a CurrentRound and back. Writes go through getContentValues and reads go
 * through cursorToObject, so both must stay in step with the column list ALL. Lookups pick rounds
 * by row id, by round and planned-round ids, by shift GUID, by status or by end date. Single-row
 * lookups return the first matching row or null, and list lookups return an empty list when
 * nothing matches. Errors raised while reading an open cursor are logged and swallowed, and each
 * method that opens a cursor closes it itself.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class CurrentRoundDatasource {

    /**
     * Tag passed to every Log.e call in this class.
     */
    private static String TAG = "CurrentRoundDatasource";

    private Database mDatabase;
    /**
     * Projection used by every query here; cursorToObject looks up each column by name, so any
     * column it reads must be listed here, or getColumnIndex returns -1 for that name.
     */
    private String[] ALL = { "_id",
            "round_id",
            "planned_round_id",
            "startdate",
            "enddate",
            "status",
            "round_type_id",
            "user_id",
            "planning_completed",
            "shift_report_answers",
            "guid",
            "shift_guid",
            "round_report_values",
            "app_installation_id",
            "vehicle_id",
            "device" };

    public CurrentRoundDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * Reads every row in whatever order SQLite yields, since no ORDER BY is given; if mapping
     * fails partway, the rows mapped so far are returned.
     */
    public List<CurrentRound> getAllObjects() {
        List<CurrentRound> d = new ArrayList<CurrentRound>();

        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround", ALL, null, null, null, null,
                        null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    // The getCount check means moveToFirst runs only on a non-empty cursor; the
                    // loop ends once moveToNext passes the last row.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        CurrentRound line = cursorToObject(cursor);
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

    /**
     * Removes every row; a failure is logged rather than thrown, so the caller cannot tell whether
     * the delete happened.
     */
    public void deleteAll() {

        SQLiteDatabase dd = mDatabase.getDatabase();
        try {
            dd.delete("currentround", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Builds the column values shared by insert and update. _id is left out, so an update never
     * changes a row's key and an insert does not set it. A null GUID or shift GUID is written as
     * an empty string, which cursorToObject turns back into null.
     */
    private ContentValues getContentValues(CurrentRound item) {
        ContentValues values = new ContentValues();
        values.put("round_id", item.getRoundId());
        values.put("planned_round_id", item.getPlannedRoundId());
        values.put("startdate", item.getStartDate());
        values.put("enddate", item.getEndDate());
        values.put("status", item.getStatus());
        values.put("round_type_id", item.getRoundTypeId());
        values.put("user_id", item.getUserId());
        values.put("planning_completed", item.getPlanningCompleted());
        values.put("shift_report_answers", item.getShiftReportAnswers());
        values.put("app_installation_id", item.getAppInstallationId());
        values.put("vehicle_id", item.getVehicleId());
        values.put("device", item.getDevice());
        values.put("guid", item.getGuid() != null ? item.getGuid().toString() : "");
        values.put("shift_guid", item.getShiftGuid() != null ? item.getShiftGuid().toString() : "");
        values.put("round_report_values", item.getRoundReportValues());
        return values;
    }

    /**
     * Overwrites every mapped column of the row whose _id equals id and returns the affected row
     * count: 1 on a match, 0 when no row has that id.
     */
    public long updateItem(long id, CurrentRound item) {
        ContentValues values = getContentValues(item);

        return mDatabase.getDatabase().update("currentround", values, "_id= ?",
                new String[] {Long.toString(id)});
    }

    /**
     * With checkExistence this acts as an upsert keyed on the pair (roundId, plannedRoundId). For
     * example, if round 5 with planned round 0 is already stored as _id 12, row 12 is updated and
     * 12 is returned, or 0 if the update touched nothing. Without the flag, or when no match
     * exists, a new row is inserted and insert's result is returned. A negative roundId makes
     * getExisting return null, so it always inserts.
     */
    public long insertItem(CurrentRound item, boolean checkExistence) {
        if (checkExistence) {
            CurrentRound existing = getExisting(item.getRoundId(), item.getPlannedRoundId());
            if (existing != null) {
                if (updateItem(existing.getId(), item) > 0) {
                    return existing.getId();
                }
                return 0;
            }
        }

        ContentValues values = getContentValues(item);

        return mDatabase.getDatabase().insert("currentround", null, values);
    }

    /**
     * Maps rows from the cursor's first row to its end; the caller keeps ownership and must close
     * the cursor. On an empty cursor moveToFirst fails and isAfterLast is already true, so an
     * empty list comes back.
     */
    public List<CurrentRound> cursorToList(Cursor cursor) {
        List<CurrentRound> models = new ArrayList<>();
        cursor.moveToFirst();
        // iterate over the cursor, and add each object to the array list
        while (!cursor.isAfterLast()) {
            CurrentRound model = cursorToObject(cursor);
            models.add(model);
            cursor.moveToNext();
        }

        return models;
    }

    /**
     * Maps only the cursor's current row, so the caller must have positioned it on a row.
     */
    public CurrentRound getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

    /**
     * Reads columns by name, so their order in the cursor does not matter. An empty guid or
     * shift_guid string becomes a null UUID, matching what getContentValues writes for null. A
     * non-empty value must be a valid UUID string, or UUID.fromString throws.
     */
    private CurrentRound cursorToObject(Cursor cursor) {
        CurrentRound d = new CurrentRound();
        d.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        d.setRoundId(cursor.getLong(cursor.getColumnIndex("round_id")));
        d.setPlannedRoundId(cursor.getLong(cursor.getColumnIndex("planned_round_id")));
        d.setStartDate(cursor.getString(cursor.getColumnIndex("startdate")));
        d.setEndDate(cursor.getString(cursor.getColumnIndex("enddate")));
        d.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        d.setRoundTypeId(cursor.getLong(cursor.getColumnIndex("round_type_id")));
        d.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        d.setPlanningCompleted(cursor.getInt(cursor.getColumnIndex("planning_completed")));
        d.setShiftReportAnswers(cursor.getString(cursor.getColumnIndex("shift_report_answers")));
        String guid = cursor.getString(cursor.getColumnIndex("guid"));
        d.setGuid(!guid.isEmpty() ? UUID.fromString(guid) : null);
        String shiftGuid = cursor.getString(cursor.getColumnIndex("shift_guid"));
        d.setShiftGuid(!shiftGuid.isEmpty() ? UUID.fromString(shiftGuid) : null);
        d.setRoundReportValues(cursor.getString(cursor.getColumnIndex("round_report_values")));
        d.setAppInstallationId(cursor.getLong(cursor.getColumnIndex("app_installation_id")));
        d.setVehicleId(cursor.getLong(cursor.getColumnIndex("vehicle_id")));
        d.setDevice(cursor.getString(cursor.getColumnIndex("device")));
        return d;
    }

    /**
     * Matches on both round_id and planned_round_id, but only roundId is range-checked; a negative
     * roundId returns null without a query. With no ORDER BY, SQLite decides which row comes back
     * when several share the pair.
     */
    public CurrentRound getExisting(long roundId, long plannedRoundId) {
        if (roundId < 0) {
            return null;
        }

        CurrentRound d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "round_id= ? and planned_round_id = ?",
                        new String[] {Long.toString(roundId), Long.toString(plannedRoundId)}, null, null, null);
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

    /**
     * Looks up by the table's own _id; ids below zero return null without a query.
     */
    public CurrentRound getItem(long id) {
        if (id < 0) {
            return null;
        }

        CurrentRound d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "_id= ?",
                        new String[] {Long.toString(id)}, null, null, null);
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

    //Returns the current round, which is not an 'old' planned round
    public CurrentRound getCurrentRoundByPlanningRoundId(long plannedRoundId) {
        if (plannedRoundId < 0) {
            return null;
        }

        CurrentRound d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "planned_round_id= ? and status <> 99 and enddate is null",
                        new String[] {Long.toString(plannedRoundId)}, null, null, null);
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

    //Returns a current round by roundId, regardless of its status
    public CurrentRound getCurrentRoundByRoundId2(long roundId) {
        if (roundId < 0) {
            return null;
        }

        CurrentRound d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "round_id= ?",
                        new String[] {Long.toString(roundId)}, null, null, null);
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
    /**
     * Same lookup as getCurrentRoundByRoundId2, restricted to status = 1. The query itself sits
     * inside a SQLiteException catch, so a failing query also yields null here instead of
     * propagating to the caller.
     */
    public CurrentRound getCurrentRoundByRoundId(long roundId) {
        if (roundId < 0) {
            return null;
        }

        CurrentRound d = null;
        try {
            Cursor cursor = mDatabase
                    .getDatabase()
                    .query("currentround",
                            ALL, "round_id= ? AND status = 1",
                            new String[]{Long.toString(roundId)}, null, null, null);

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
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return d;
    }

    /**
     * Looks up by _id with status = 1; returns null when the Database wrapper hands back no
     * SQLiteDatabase, instead of dereferencing null.
     */
    public CurrentRound getCurrentRoundByInternalRoundId(long internalRoundTableRoundId) {
        if (internalRoundTableRoundId < 0) {
            return null;
        }

        CurrentRound d = null;
        SQLiteDatabase db = mDatabase.getDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = db
                .query("currentround",
                        ALL, "_id= ? AND status = 1",
                        new String[] {Long.toString(internalRoundTableRoundId)}, null, null, null);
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

        return d;
    }

    /**
     * Looks up by _id with no status filter, unlike getCurrentRoundByInternalRoundId.
     */
    public CurrentRound getCurrentRoundByInternalRoundId2(long internalRoundTableRoundId) {
        if (internalRoundTableRoundId < 0) {
            return null;
        }

        CurrentRound d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "_id= ?",
                        new String[] {Long.toString(internalRoundTableRoundId)}, null, null, null);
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

        return d;
    }

    /**
     * Returns rounds for the planned round that have status 99, a non-NULL enddate and
     * planning_completed = 0, and that started today. A negative id returns null rather than an
     * empty list.
     */
    public List<CurrentRound> getPreviousRoundsByPlannedRoundId(long plannedRoundId) {

        if (plannedRoundId < 0) {
            return null;
        }
        // SQLite's DATE() yields the yyyy-MM-dd form, so today's date is formatted with the same
        // pattern for the string comparison against DATE(startdate) to match.
        String todayDate = Helper.dateToString("yyyy-MM-dd", new Date());

        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "planned_round_id= ? and status = 99 and enddate is not null AND planning_completed = 0 AND DATE(startdate) = ?",
                        new String[] {Long.toString(plannedRoundId), todayDate}, null, null, null);

        List<CurrentRound> list = new ArrayList<>();
        if (cursor != null) {
            try {
                list = cursorToList(cursor);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // make sure to close the cursor
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Selects rows where both round_id and planned_round_id are 0 and enddate is NULL.
     * deleteUnfinishedUnplannedRounds uses the same WHERE text, so the two clauses must stay
     * identical.
     */
    public List<CurrentRound> getUnfinishedUnplannedRounds() {
        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "round_id = 0 AND planned_round_id = 0 AND enddate is null ", null, null, null,
                        null);

        List<CurrentRound> list = new ArrayList<>();
        if (cursor != null) {
            try {
                list = cursorToList(cursor);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // make sure to close the cursor
                cursor.close();
            }
        }

        return list;
    }

    /**
     * A null shiftGuid returns an empty list without a query; otherwise the GUID is matched in the
     * same string form that getContentValues stores.
     */
    public List<CurrentRound> getUnfinishedRoundsForShift(UUID shiftGuid) {
        List<CurrentRound> list = new ArrayList<>();
        if (shiftGuid != null) {
            String shiftGuidString = shiftGuid.toString();

            Cursor cursor = mDatabase
                    .getDatabase()
                    .query("currentround",
                            ALL, "shift_guid = ? AND enddate is null ",
                            new String[]{shiftGuidString}, null, null, null);

            if (cursor != null) {
                try {
                    list = cursorToList(cursor);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    // make sure to close the cursor
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Deletes exactly the set that getUnfinishedUnplannedRounds returns; errors are logged, not
     * thrown.
     */
    public void deleteUnfinishedUnplannedRounds() {
        SQLiteDatabase dd = mDatabase.getDatabase();

        try {
            dd.delete("currentround", "round_id = 0 AND planned_round_id = 0 AND enddate is null ", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns all rows of the shift, ordered by the startdate text. shiftGuid must not be null,
     * since toString is called on it before the query.
     */
    public List<CurrentRound> getRoundsForCurrentShift(UUID shiftGuid) {
        List<CurrentRound> list = new ArrayList<>();

        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "shift_guid = ?",
                        new String[]{shiftGuid.toString()}, null, null, "startdate");

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        CurrentRound line = cursorToObject(cursor);
                        list.add(line);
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
        return list;
    }

    /**
     * Returns rows of the shift whose enddate is not NULL, ordered by enddate; shiftGuid must not
     * be null.
     */
    public List<CurrentRound> getFinishedRoundsForCurrentShift(UUID shiftGuid) {
        List<CurrentRound> list = new ArrayList<>();

        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "shift_guid = ? AND enddate IS NOT NULL",
                        new String[]{shiftGuid.toString()}, null, null, "enddate");

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        CurrentRound line = cursorToObject(cursor);
                        list.add(line);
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
        return list;
    }

    /**
     * Treats a row as still running when enddate is NULL or the empty string; results are ordered
     * by startdate, and shiftGuid must not be null.
     */
    public List<CurrentRound> getActiveRoundsForCurrentShift(UUID shiftGuid) {
        List<CurrentRound> list = new ArrayList<>();

        Cursor cursor = mDatabase
                .getDatabase()
                .query("currentround",
                        ALL, "shift_guid = ? AND (enddate IS NULL OR enddate = ?)",
                        new String[]{shiftGuid.toString(), ""}, null, null, "startdate");

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        CurrentRound line = cursorToObject(cursor);
                        list.add(line);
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
        return list;
    }
}
