/*
 * Reads and writes the object_visit_history table, whose rows are keyed by a local _id and tied to
 * rounds through current_round_id and planned_round_id, and builds per-object summaries of a round
 * by joining those rows with the object, relation and location tables. Plain rows go through ALL,
 * cursorToObject and getContentValues. The summary query in getActiveRoundHistory goes through
 * cursorToActiveRoundHistory, whose column names must match that query's output names. When asked
 * to update in place, insertItem treats object_id plus planned_round_id as the identity of a row.
 * Most reads log and swallow cursor errors and return what they have, while updateItem, insertItem
 * and closeObjectVisitHistoryForRound let database exceptions propagate.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.ObjectVisitHistory;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ObjectVisitHistoryDatasource {
    private static String TAG = ObjectVisitHistoryDatasource.class.getSimpleName(); //$NON-NLS-1$

    /**
     * Projection for the plain reads; cursorToObject looks up every one of these names, so they
     * must all be present in any cursor it receives.
     */
    private String[] ALL = {
            "_id",
            "current_round_id",
            "planned_round_id",
            "object_id",
            "visit_datetime",
            "latitude",
            "longitude",
            "status",
            "contract_id",
            "start_time",
            "end_time",
            "start_day",
            "report_guid",
    };

    private Database mDatabase;

    public ObjectVisitHistoryDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * Maps all rows of a caller-supplied cursor, starting from its first row. The cursor must not
     * be null and is not closed here.
     */
    public List<ObjectVisitHistory> cursorToList(Cursor cursor) {
        List<ObjectVisitHistory> items = new ArrayList<ObjectVisitHistory>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectVisitHistory item = cursorToObject(cursor);
            items.add(item);
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Lets callers that hold a cursor positioned on a row map just that row without moving the
     * cursor.
     */
    public ObjectVisitHistory getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

    /**
     * Maps one row of the getActiveRoundHistory query. The names read here are that query's output
     * names: _id and id are the object's columns; required_visits, visitedInContract,
     * visitedOutContract, missed and last_visit are its aggregates; relation_number is the alias
     * for relation.relation_id. Renaming an alias in the SQL without changing the matching read
     * here makes the read fail.
     */
    private ActiveRoundHistory cursorToActiveRoundHistory(Cursor cursor) {

        ActiveRoundHistory item = new ActiveRoundHistory();

        item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        item.setObjectId(cursor.getLong(cursor.getColumnIndex("id")));
        item.setObjectNumber(cursor.getString(cursor.getColumnIndex("object_number")));
        item.setObjectName(cursor.getString(cursor.getColumnIndex("object_name")));
        item.setRelationId(cursor.getLong(cursor.getColumnIndex("relation_id")));
        item.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
        item.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        item.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        item.setRequiredVisits(cursor.getInt(cursor.getColumnIndex("required_visits")));
        item.setVisitsInContract(cursor.getInt(cursor.getColumnIndex("visitedInContract")));
        item.setVisitsOutContract(cursor.getInt(cursor.getColumnIndex("visitedOutContract")));
        item.setMissed(cursor.getInt(cursor.getColumnIndex("missed")));
        item.setLastVisit(cursor.getString(cursor.getColumnIndex("last_visit")));

        item.setRelationNumber(cursor.getString(cursor.getColumnIndex("relation_number")));
        item.setRelationName(cursor.getString(cursor.getColumnIndex("relation_name")));
        item.setLocationNumber(cursor.getString(cursor.getColumnIndex("location_number")));
        item.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
        item.setLocationAddressStreet(cursor.getString(cursor.getColumnIndex("street"))); //$NON-NLS-1$
        item.setLocationAddressNumber(cursor.getString(cursor.getColumnIndex("number"))); //$NON-NLS-1$
        item.setLocationAddressAddition(cursor.getString(cursor.getColumnIndex("addition"))); //$NON-NLS-1$
        item.setLocationAddressPostalcode(cursor.getString(cursor.getColumnIndex("postalcode"))); //$NON-NLS-1$
        item.setLocationAddressCity(cursor.getString(cursor.getColumnIndex("city")));  //$NON-NLS-1$

        item.setContractId(cursor.getLong(cursor.getColumnIndex("contract_id")));
        item.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
        item.setEndTime(cursor.getLong(cursor.getColumnIndex("end_time")));
        // start_day is read as long and narrowed to int for ActiveRoundHistory, while
        // cursorToObject keeps it as long.
        item.setStartDay((int)cursor.getLong(cursor.getColumnIndex("start_day")));
        item.setReportGuid(cursor.getString(cursor.getColumnIndex("report_guid")));

        return item;
    }

    /**
     * Maps the current row to an ObjectVisitHistory, with status read as int and report_guid kept
     * as its stored string.
     */
    private ObjectVisitHistory cursorToObject(Cursor cursor) {
        ObjectVisitHistory item = new ObjectVisitHistory();
        item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        item.setCurrentRoundId(cursor.getLong(cursor.getColumnIndex("current_round_id")));
        item.setPlannedRoundId(cursor.getLong(cursor.getColumnIndex("planned_round_id")));
        item.setObjectId(cursor.getLong(cursor.getColumnIndex("object_id")));
        item.setVisitDateTime(cursor.getString(cursor.getColumnIndex("visit_datetime")));
        item.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        item.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        item.setContractId(cursor.getLong(cursor.getColumnIndex("contract_id")));
        item.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
        item.setEndTime(cursor.getLong(cursor.getColumnIndex("end_time")));
        item.setStartDay(cursor.getLong(cursor.getColumnIndex("start_day")));
        item.setReportGuid(cursor.getString(cursor.getColumnIndex("report_guid")));
        return item;
    }

    /**
     * Returns every visit row, unsorted. A null cursor or a read error yields an empty or partial
     * list rather than an exception.
     */
    public List<ObjectVisitHistory> getAllObjects() {
        List<ObjectVisitHistory> items = new ArrayList<ObjectVisitHistory>();

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                "object_visit_history",
                ALL,
                null, // No where
                null,
                null, // don't group the rows
                null, // don't filter by row groups
                null // The sort order
        );

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ObjectVisitHistory item = cursorToObject(cursor);
                        items.add(item);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Deletes every visit row; failures are only logged.
     */
    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete(
                    "object_visit_history",
                    null, // where
                    null); // selectionArgs

        } catch (Exception x) {
            Log.e(TAG, x.getMessage(), x);
        }
    }

    /**
     * Values for insert and update. _id is omitted, so the database assigns it and update never
     * touches it. report_guid is written through getReportGuidAsString and read back by
     * cursorToObject as a plain string.
     */
    private ContentValues getContentValues(ObjectVisitHistory item) {
        ContentValues values = new ContentValues();
        values.put("current_round_id", item.getCurrentRoundId());
        values.put("planned_round_id", item.getPlannedRoundId());
        values.put("object_id", item.getObjectId());
        values.put("visit_datetime", item.getVisitDateTime());
        values.put("latitude", item.getLatitude());
        values.put("longitude", item.getLongitude());
        values.put("status", item.getStatus());
        values.put("contract_id", item.getContractId());
        values.put("start_time", item.getStartTime());
        values.put("end_time", item.getEndTime());
        values.put("start_day", item.getStartDay());
        values.put("report_guid", item.getReportGuidAsString());

        return values;
    }

    /**
     * Replaces all non-key columns of the row with local _id id and returns the number of rows
     * changed, which is 0 when no row has that _id.
     */
    public long updateItem(long id, ObjectVisitHistory item) {

        ContentValues values = getContentValues(item);

        SQLiteDatabase db = mDatabase.getDatabase();

        return db.update(
                "object_visit_history",
                values,
                "_id= ?",
                new String[] { Long.toString(id) });
    }

    /**
     * With tryUpdate, an existing row with the same object_id and planned_round_id is overwritten
     * instead of a second row being added. It returns that row's _id after a successful update, 0
     * if a match was found but nothing changed, and otherwise the id returned by db.insert.
     * Example: for object 5 in planned round 9, with a stored row _id 40 for that pair, row 40 is
     * updated and 40 is returned. If no row has that pair, or tryUpdate is false, a new row is
     * inserted.
     */
    public long insertItem(ObjectVisitHistory item, boolean tryUpdate) {
        if(tryUpdate) {
            ObjectVisitHistory existing = getItem(item.getObjectId(), item.getPlannedRoundId());
            if(existing != null) {

                long rc = updateItem(existing.getId(), item);
                if(rc > 0) {
                    return existing.getId();
                } else {
                    return 0;
                }

            }
        }
        ContentValues values = getContentValues(item);

        SQLiteDatabase db = mDatabase.getDatabase();
        return db.insert("object_visit_history", null, values);
    }

    /**
     * Fetches one row by local _id. Negative ids return null without a query, while 0 is still
     * queried.
     */
    public ObjectVisitHistory getItem(long id) {
        ObjectVisitHistory item = null;

        if(id < 0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                "object_visit_history",
                ALL,
                "_id= ?", //$NON-NLS-1$  where
                new String[] { Long.toString(id) },  // selectionArgs
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order

        if (cursor != null) {
            try {
                if(cursor.getCount() > 0)
                {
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
     * Fetches the first row matching both object_id and planned_round_id; negative object ids
     * return null. insertItem uses this to find the row to overwrite, and if several rows share
     * the pair, only the first one returned is seen.
     */
    public ObjectVisitHistory getItem(long objectId, long plannedRoundId) {
        ObjectVisitHistory item = null;

        if(objectId < 0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                "object_visit_history",
                ALL,
                "object_id= ? and " + //$NON-NLS-1$  where
                        "planned_round_id = ?",  //$NON-NLS-1$
                new String[] { Long.toString(objectId), Long.toString(plannedRoundId) },  // selectionArgs
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order

        if (cursor != null) {
            try {
                if(cursor.getCount() > 0)
                {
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
     * Sets newStatus on the round's rows whose status is still 0, and rows holding any other
     * status keep it. Example: rows with status 0, 1 and 0 and newStatus 3 end up as 3, 1 and 3.
     * The changed-row count is discarded and database errors propagate.
     */
    public void closeObjectVisitHistoryForRound(long roundId, int newStatus) {
        SQLiteDatabase db = mDatabase.getDatabase();
        ContentValues values = new ContentValues();
        values.put("status", newStatus);
        db.update(
                "object_visit_history",
                values,
                "current_round_id= ? and status= 0", //$NON-NLS-1$
                new String[] { Long.toString(roundId) });
    }

    /**
     * Returns all rows whose current_round_id equals roundId, unsorted. A negative roundId gives
     * null; anything else gives a list that may be empty.
     */
    public List<ObjectVisitHistory> getRoundVisitHistory(long roundId) {
        if(roundId < 0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.query(
                "object_visit_history",
                ALL,
                "current_round_id= ?", //$NON-NLS-1$
                new String[] { Long.toString(roundId) },  // selectionArgs
                null, // don't group the rows
                null, // don't filter by row groups
                null); // The sort order

        List<ObjectVisitHistory> items = new ArrayList<ObjectVisitHistory>();
        if (cursor != null) {
            try {
                // Skipping moveToFirst on an empty result keeps the list empty without touching a
                // missing row.
                if(cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ObjectVisitHistory item = cursorToObject(cursor);
                        items.add(item);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Summarises a round per object and contract: the round's visit rows are grouped by object.id
     * and contract_id, counted, split by status, and joined to the object's relation and location.
     */
    public List<ActiveRoundHistory> getActiveRoundHistory(long roundId) {

        SQLiteDatabase db = mDatabase.getDatabase();

        String sql;

        // Status 1 and 3 count as visitedInContract, 2 and 4 as visitedOutContract, and 0 as
        // missed; any other status counts only in required_visits. Example: three rows for one
        // object and contract with statuses 0, 1 and 4 give required_visits 3, visitedInContract
        // 1, visitedOutContract 1 and missed 1. last_visit is the largest visit_datetime value in
        // the group, and groups are ordered by start_time, end_time and then contract_id.
        sql = "select  " +
                "object._id,  "+
                "object.id, " +
                "object.object_number,  " +
                "object.object_name, " +
                "object.relation_id, " +
                "object.location_id,  " +
                "object.latitude, " +
                "object.longitude, " +

                "count(ovh.object_id)  as required_visits,  " +
                "ovh.contract_id, " +
                "ovh.start_time, " +
                "ovh.end_time, " +
                "ovh.start_day, " +
                "ovh.report_guid,  " +
                "sum( case ovh.status when 1 then 1  when 3 then 1 else 0 end) as visitedInContract,  " +
                "sum( case ovh.status when 2 then 1 when 4 then 1 else 0 end) as visitedOutContract,  " +
                "sum( case ovh.status when 0 then 1 else 0 end) as missed,  " +
                "max(visit_datetime) as last_visit,  " +

                "relation.relation_id as relation_number,    " +
                "relation.relation_name,  " +
                "location.location_number,  " +
                "location.location_name,  " +
                "location.street, location.number, location.addition, location.postalcode, location.city " +


                "from object_visit_history ovh " +
                "inner join object on object.id = ovh.object_id " +
                "left join relation  on relation.id = object.relation_id  " +
                "left join location  on location.id = object.location_id  " +
                "where current_round_id = ? " +
                "group by object.id, ovh.contract_id " +
                "order by ovh.start_time, ovh.end_time, ovh.contract_id " +
                "ASC";
        // Logs only the SQL text; the bound roundId does not appear in it.
        Log.d(TAG, sql); //$NON-NLS-1$

        // roundId binds to current_round_id, the round's local key. The inner join drops visit
        // rows whose object_id has no object row, while the left joins keep objects that lack a
        // relation or location and give null names for them.
        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(roundId) });
        List<ActiveRoundHistory> items = new ArrayList<ActiveRoundHistory>();

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ActiveRoundHistory item = cursorToActiveRoundHistory(cursor);
                        items.add(item);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns the visit rows of rounds whose currentround.round_id equals roundId and whose
     * visit_datetime is at or after fromTimestamp. Here roundId is matched against currentround's
     * round_id column, and visits are linked through cr._id, unlike getRoundVisitHistory, which
     * takes the current_round_id value directly.
     */
    public List<ObjectVisitHistory> getRoundHistoryFromTimestamp(long roundId, String fromTimestamp) {
        List<ObjectVisitHistory> items = new ArrayList<ObjectVisitHistory>();

        SQLiteDatabase db = mDatabase.getDatabase();

        String sql;

        // Only ovh.* is selected, so the cursor holds just the visit table's columns and _id is
        // the visit row's key, not the round's. fromTimestamp is compared with the stored
        // visit_datetime values, so it has to use the same format those values were written in for
        // the >= cut-off to work.
        sql = "SELECT\n" +
                "\tovh.*\n" +
                "FROM\n" +
                "\tcurrentround AS cr\n" +
                "JOIN \tobject_visit_history AS ovh ON cr._id = ovh.current_round_id\n" +
                "WHERE\n" +
                "\tcr.round_id = ? \n" +
                "AND\n" +
                "\tovh.visit_datetime >= ?";
        Log.d(TAG, sql);

        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(roundId), fromTimestamp });

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ObjectVisitHistory item = cursorToObject(cursor);
                        items.add(item);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception x) {
                Log.e(TAG, x.getMessage(), x);
            } finally {
                cursor.close();
            }
        }
        return items;
    }

}
