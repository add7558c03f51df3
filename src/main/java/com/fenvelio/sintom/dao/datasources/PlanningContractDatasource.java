/*
 * Reads and writes rows of the contract table in the encrypted database supplied by Database,
 * mapping each row to a PlanningContract by column name. Each row has two keys: the local _id used
 * by getItem and updateItem, and the remote id (rid) used by getItemByRid, deleteItem and the
 * duplicate check in insertItem. With that check on, insertItem updates the row that already has
 * the same rid instead of adding a new one. getPlanningContracts builds a parameterised join over
 * planningroundcontract, contract and location, filtered by the current location authorizations,
 * and passes the cursor to cursorToList. Exceptions raised while reading a cursor or deleting are
 * logged and swallowed.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningContractDatasource {
    private static String TAG = "PlanningContractDatasource";
    /**
     * Projection for the single-table queries. cursorToObject looks columns up by name, so their
     * order here does not matter, but every column it reads without a check must be listed.
     */
    private String[] ALL = {"_id", "id", "location_id", "day_mask", "start_time", "timespan", "contract_start", "contract_end", "required_visits", "time_margin", "round_type", "object_selection_type", "notes", "contract_number"};
    private Database mDatabase;

    public PlanningContractDatasource(Database database){
        mDatabase = database;
    }

    /**
     * Returns every contract row, or an empty list when the table is empty. If mapping a row
     * throws, the error is logged and the rows read so far are returned.
     */
    public List<PlanningContract> getAllObjects(){
        List<PlanningContract> contractList = new ArrayList<>();
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("contract", ALL, null, null, null, null, null);

        try{
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PlanningContract pc = cursorToObject(cursor);
                    contractList.add(pc);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return contractList;
    }

    /**
     * Removes every contract row; errors are only logged.
     */
    public void deleteAll(){
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete("contract", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes by the remote id column, not by the local _id that getItem and updateItem use.
     */
    public void deleteItem(int id){
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete("contract", "id= ?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Maps every field except the local _id, so an update never rewrites a row's key.
     */
    private ContentValues getContentValues(PlanningContract planningContract) {
        ContentValues values = new ContentValues();

        values.put("id", planningContract.getRid());
        values.put("location_id", planningContract.getLocationId());
        values.put("day_mask", planningContract.getDayMask());
        values.put("start_time", planningContract.getStartTime());
        values.put("timespan", planningContract.getTimeSpan());
        values.put("contract_start", planningContract.getContractStart());
        values.put("contract_end", planningContract.getContractEnd());
        values.put("required_visits", planningContract.getRequiredVisits());
        values.put("time_margin", planningContract.getTimeMargin());
        values.put("round_type", planningContract.getRoundType());
        values.put("object_selection_type", planningContract.getObjectSelectionType());
        values.put("notes", planningContract.getNotes());
        values.put("contract_number", planningContract.getContractNumber());

        return values;
    }

    /**
     * Overwrites all mapped columns of the row whose local _id equals id and returns the number of
     * rows changed, which is 0 when no row has that _id.
     */
    public long updateItem(long id, PlanningContract planningContract){
        ContentValues values = getContentValues(planningContract);
        SQLiteDatabase db = mDatabase.getDatabase();

        return db.update("contract", values, "_id= ?", new String[] { Long.toString(id)});
    }

    /**
     * With checkForDuplicateId set, a row that already holds the same rid is updated in place and
     * its _id is returned, or 0 if that update changed nothing. A negative rid, a missing match or
     * an unset flag leads to a plain insert, and the insert result is returned.
     */
    public long insertItem(PlanningContract planningContract, boolean checkForDuplicateId){
        if(checkForDuplicateId){
            PlanningContract duplicatePlanningContract = getItemByRid(planningContract.getRid());
            if (duplicatePlanningContract != null) {
                long rowsUpdated = updateItem(duplicatePlanningContract.getId(), planningContract);
                if (rowsUpdated > 0){
                    return duplicatePlanningContract.getId();
                } else {
                    return 0;
                }
            }
        }

        ContentValues values = getContentValues(planningContract);
        SQLiteDatabase db = mDatabase.getDatabase();

        return db.insert("contract",null,values);
    }

    /**
     * Maps every row of a cursor the caller owns and does not close it; a null cursor gives an
     * empty list. On an empty cursor, moveToFirst leaves it after the last row, so the loop is
     * skipped.
     */
    public List<PlanningContract> cursorToList(Cursor cursor){
        List<PlanningContract> contractList = new ArrayList<>();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PlanningContract pc = this.cursorToObject(cursor);
                contractList.add(pc);
                cursor.moveToNext();
            }
        }

        return contractList;
    }

    /**
     * Maps only the row the cursor currently points at, so the caller must position the cursor
     * first.
     */
    public PlanningContract getObjectFromCursor(Cursor cursor){
        return this.cursorToObject(cursor);
    }

    /**
     * Reads columns by name, so it works both for the ALL projection and for the contract.* join
     * in getPlanningContracts. Every column except contract_day must be present in the cursor.
     */
    private PlanningContract cursorToObject(Cursor cursor) {
        PlanningContract planningContract = new PlanningContract();

        // _id is the local row key; id is the remote key, stored as rid.
        planningContract.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        planningContract.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        planningContract.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
        planningContract.setDayMask(cursor.getLong(cursor.getColumnIndex("day_mask")));
        planningContract.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
        planningContract.setTimeSpan(cursor.getLong(cursor.getColumnIndex("timespan")));
        // Contract start and end are read as text; the other fields are read as long.
        planningContract.setContractStart(cursor.getString(cursor.getColumnIndex("contract_start")));
        planningContract.setContractEnd(cursor.getString(cursor.getColumnIndex("contract_end")));
        planningContract.setRequiredVisits(cursor.getLong(cursor.getColumnIndex("required_visits")));
        planningContract.setTimeMargin(cursor.getLong(cursor.getColumnIndex("time_margin")));
        planningContract.setRoundType(cursor.getLong(cursor.getColumnIndex("round_type")));
        planningContract.setObjectSelectionType(cursor.getLong(cursor.getColumnIndex("object_selection_type")));
        planningContract.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
        planningContract.setContractNumber(cursor.getLong(cursor.getColumnIndex("contract_number")));

        // contract_day is only present when the cursor comes from the planning round join
        if (cursor.getColumnIndex("contract_day") > -1) {
            planningContract.setContractDay(cursor.getLong(cursor.getColumnIndex("contract_day")));
        } else {
            // -1 marks a contract that was read outside the round join.
            planningContract.setContractDay(-1);
        }
        return planningContract;
    }

    /**
     * Looks up by local _id. A negative id returns null without querying, and only the first
     * matching row is used.
     */
    public PlanningContract getItem(long itemId){
        PlanningContract item = null;

        if(itemId < 0){
            return item;
        }
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("contract", ALL, "_id= ?", new String[] {Long.toString(itemId)}, null, null, null);

        try{
            if(cursor.getCount() > 0) {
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

    /**
     * Same as getItem but matches the remote id column; insertItem relies on it for its duplicate
     * check.
     */
    public PlanningContract getItemByRid(long itemId){
        PlanningContract item = null;

        if(itemId < 0){
            return item;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("contract", ALL, "id= ?", new String[] {Long.toString(itemId)}, null, null, null);

        try{
            if(cursor.getCount() > 0) {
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

    /**
     * Returns the contracts linked to planning round mPlanningId whose location is allowed by the
     * current authorizations, ordered by location, then start time, then end time. With no
     * authorizations loaded it returns an empty list without querying.
     */
    public List<PlanningContract> getPlanningContracts(long mPlanningId){
        List<PlanningContract> result = new ArrayList<>();

        if (mDatabase.getCurrentLocationAuthorizations() == null) {
            return result;
        }

        String regionIds = mDatabase.getCurrentLocationAuthorizations().getRegionIds();
        Boolean unSpecifiedLocationsVisible = false;
        // A flag of 1 switches the location filter from an allow list (visible locations) to a
        // deny list (invisible locations). Any other value keeps the allow list.
        if (mDatabase.getCurrentLocationAuthorizations().getUnspecifiedLocationsVisible() == 1) {
            unSpecifiedLocationsVisible = true;
        }
        String specifiedLocations;
        if (unSpecifiedLocationsVisible) {
            specifiedLocations = mDatabase.getCurrentLocationAuthorizations().getInvisibleLocations();
        } else {
            specifiedLocations = mDatabase.getCurrentLocationAuthorizations().getVisibleLocations();
        }

        // args must hold the bound values in the same order as their ? markers in sql: the round
        // id first, then both region lists, then the location list. idPlaceholders appends to args
        // as it builds each list, so its calls must follow that same order.
        List<String> args = new ArrayList<>();
        args.add(Long.toString(mPlanningId));

        String regionPlaceholders = idPlaceholders(regionIds, args);
        // The region list is expanded twice because it is bound once against location.id and once
        // against location.region_id.
        String regionPlaceholdersRepeated = idPlaceholders(regionIds, args);

        // planningroundcontract.contract_id refers to contract.id, the remote key, not to
        // contract._id. contract_day is selected so that cursorToObject can fill it in.
        String sql = "select contract.*, planningroundcontract.contract_day from planningroundcontract "
                + "inner join contract "
                + "on planningroundcontract.contract_id = contract.id "
                + "left join location on location.id = contract.location_id "
                + "where (planningroundcontract.planning_round_id = ?) "
                + "AND (location.id in (" + regionPlaceholders + ") OR location.region_id in (" + regionPlaceholdersRepeated + ")) ";

        if (unSpecifiedLocationsVisible) {
            sql += " AND (location.id not in (" + idPlaceholders(specifiedLocations, args) + ")) ";
        } else{
            sql += " AND (location.id in (" + idPlaceholders(specifiedLocations, args) + "))";
        }
        // Collapses the result to one row per contract when the round links a contract more than
        // once; the query does not fix which of those links supplies contract_day.
        sql += " GROUP BY contract._id";

        // (start_time + timespan) is the end time, so contracts at the same location and start
        // come out shortest first: with start 540 and spans 60 and 30, the ends are 600 and 570,
        // so the 30 comes first.
        sql += " order by location_id, start_time, (start_time + timespan) asc";

        SQLiteDatabase db = mDatabase.getDatabase();

        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));

        try {
            // cursorToList does not close the cursor, so it is closed here in finally.
            result = cursorToList(cursor);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Turns a comma-separated id string into ", "-joined ? markers and appends each trimmed,
     * non-empty value to args. For " 3, 7,,9" it returns "?, ?, ?" and adds "3", "7", "9". A null
     * string yields the literal null and adds nothing, so an IN (null) test matches no row.
     */
    private static String idPlaceholders(String ids, List<String> args) {
        if (ids == null) {
            return "null";
        }
        StringBuilder placeholders = new StringBuilder();
        for (String part : ids.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (placeholders.length() > 0) {
                placeholders.append(", ");
            }
            placeholders.append("?");
            args.add(value);
        }
        return placeholders.toString();
    }
}
