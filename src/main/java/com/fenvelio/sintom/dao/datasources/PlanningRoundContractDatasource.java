/*
 * Reads and writes rows of the planningroundcontract table, each tying a contract to a planning
 * round together with a contract_day, and maps them to PlanningRoundContract by column name.
 * PlanningContractDatasource.getPlanningContracts joins this table to contract on contract_id =
 * contract.id and reads contract_day from it. Rows are keyed locally by _id for getItem and
 * updateItem, and remotely by id (rid) for getItemByRid and the duplicate check in insertItem.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.PlanningRoundContract;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningRoundContractDatasource {
    private static String TAG = "PlanningRoundContractDatasource";
    /**
     * Projection for the single-table queries. It must include contract_day because cursorToObject
     * reads that column unconditionally.
     */
    private String[] ALL = {"_id", "id", "planning_round_id", "contract_id", "contract_day"};
    private Database mDatabase;

    public PlanningRoundContractDatasource(Database database){
        mDatabase = database;
    }

    /**
     * Returns every row, or the rows read before a mapping error, which is logged.
     */
    public List<PlanningRoundContract> getAllObjects(){
        List<PlanningRoundContract> roundContractList = new ArrayList<>();
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("planningroundcontract", ALL, null, null, null, null, null);

        try{
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PlanningRoundContract pc = cursorToObject(cursor);
                    roundContractList.add(pc);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return roundContractList;
    }

    /**
     * Removes all round-contract links; errors are only logged.
     */
    public void deleteAll(){
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete("planningroundcontract", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * contract_id holds a contract's remote id, which matches the join in getPlanningContracts.
     * The local _id is left out, so updates keep the row key.
     */
    private ContentValues getContentValues(PlanningRoundContract planningRoundContract) {
        ContentValues values = new ContentValues();

        values.put("id", planningRoundContract.getRid());
        values.put("planning_round_id", planningRoundContract.getPlanningRoundId());
        values.put("contract_id", planningRoundContract.getContractId());
        values.put("contract_day", planningRoundContract.getContractDay());

        return values;
    }

    /**
     * Returns the number of rows changed; 0 means no row had that local _id.
     */
    public long updateItem(long id, PlanningRoundContract planningRoundContract){
        ContentValues values = getContentValues(planningRoundContract);
        SQLiteDatabase db = mDatabase.getDatabase();

        return db.update("planningroundcontract", values, "_id= ?", new String[] { Long.toString(id)});
    }

    /**
     * Acts as an upsert on rid when checkForDuplicateId is set: a matching row is updated and its
     * _id returned, or 0 if nothing changed. Otherwise a new row is inserted and the insert result
     * returned.
     */
    public long insertItem(PlanningRoundContract planningRoundContract, boolean checkForDuplicateId){
        if(checkForDuplicateId){
            PlanningRoundContract duplicatePlanningRoundContract = getItemByRid(planningRoundContract.getRid());
            if (duplicatePlanningRoundContract != null) {
                long rowsUpdated = updateItem(duplicatePlanningRoundContract.getId(), planningRoundContract);
                if (rowsUpdated > 0){
                    return duplicatePlanningRoundContract.getId();
                } else {
                    return 0;
                }
            }
        }

        ContentValues values = getContentValues(planningRoundContract);
        SQLiteDatabase db = mDatabase.getDatabase();

        return db.insert("planningroundcontract",null,values);
    }

    /**
     * Expects a non-null cursor and does not close it. An empty cursor gives an empty list because
     * moveToFirst leaves it after the last row.
     */
    public List<PlanningRoundContract> cursorToList(Cursor cursor){
        List<PlanningRoundContract> roundContractList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PlanningRoundContract pc = this.cursorToObject(cursor);
            roundContractList.add(pc);
            cursor.moveToNext();
        }

        return roundContractList;
    }

    public PlanningRoundContract getObjectFromCursor(Cursor cursor){
        return this.cursorToObject(cursor);
    }

    /**
     * Unlike the contract mapping, contract_day is always read here, so any cursor passed in must
     * include that column.
     */
    private PlanningRoundContract cursorToObject(Cursor cursor) {
        PlanningRoundContract planningRoundContract = new PlanningRoundContract();

        planningRoundContract.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        planningRoundContract.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        planningRoundContract.setPlanningRoundId(cursor.getLong(cursor.getColumnIndex("planning_round_id")));
        planningRoundContract.setContractId(cursor.getLong(cursor.getColumnIndex("contract_id")));
        planningRoundContract.setContractDay(cursor.getLong(cursor.getColumnIndex("contract_day")));

        return planningRoundContract;
    }

    /**
     * A negative id returns null without querying; only the first matching row is used.
     */
    public PlanningRoundContract getItem(long itemId){
        PlanningRoundContract item = null;

        if(itemId < 0){
            return item;
        }
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("planningroundcontract", ALL, "_id= ?", new String[] {Long.toString(itemId)}, null, null, null);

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
     * Like getItem but keyed on the remote id; insertItem uses it to find an existing row.
     */
    public PlanningRoundContract getItemByRid(long itemId){
        PlanningRoundContract item = null;

        if(itemId < 0){
            return item;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("planningroundcontract", ALL, "id= ?", new String[] {Long.toString(itemId)}, null, null, null);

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
}
