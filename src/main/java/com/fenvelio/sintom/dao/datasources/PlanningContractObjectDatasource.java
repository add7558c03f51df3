/*
 * Reads and writes rows of the planningcontractobject table, each linking a contract_id to an
 * object_id, and maps them to PlanningContractObject by column name. Each row has a local _id,
 * used by getItem and updateItem, and a remote id (rid), used by getItemByRid and by the duplicate
 * check in insertItem, which updates the matching row instead of inserting a new one.
 * deleteItemsByContractId clears all links of one contract at once. Failures while reading a
 * cursor or deleting are logged and swallowed.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.PlanningContractObject;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningContractObjectDatasource {
    private static String TAG = "PlanningContractObjectDatasource";
    /**
     * Projection for the single-table queries; cursorToObject reads every one of these names.
     */
    private String[] ALL = {"_id", "id", "contract_id", "object_id"};
    private Database mDatabase;

    public PlanningContractObjectDatasource(Database database){
        mDatabase = database;
    }

    /**
     * Returns all link rows: an empty list for an empty table or a null cursor, and the rows read
     * so far if mapping throws.
     */
    public List<PlanningContractObject> getAllObjects(){
        List<PlanningContractObject> contractObjectList = new ArrayList<>();
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("planningcontractobject", ALL, null, null, null, null, null);

        if(cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        PlanningContractObject payrollReportPeriod = cursorToObject(cursor);
                        contractObjectList.add(payrollReportPeriod);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }

        return contractObjectList;
    }

    public void deleteAll(){
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete("planningcontractobject", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes every row whose contract_id matches, however many there are; errors are only logged.
     */
    public void deleteItemsByContractId(int contractId){
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete("planningcontractobject", "contract_id= ?", new String[]{Long.toString(contractId)});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Leaves out the local _id, so an update never changes a row's key.
     */
    private ContentValues getContentValues(PlanningContractObject planningContractObject) {
        ContentValues values = new ContentValues();

        values.put("id", planningContractObject.getRid());
        values.put("contract_id", planningContractObject.getContractId());
        values.put("object_id", planningContractObject.getObjectId());

        return values;
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has local _id equal to id.
     */
    public long updateItem(long id, PlanningContractObject planningContractObject){
        ContentValues values = getContentValues(planningContractObject);
        SQLiteDatabase db = mDatabase.getDatabase();

        return db.update("planningcontractobject", values, "_id= ?", new String[] { Long.toString(id)});
    }

    /**
     * With the check on, an existing row with the same rid is overwritten and its _id returned, or
     * 0 if the update changed nothing. A negative rid or no match falls through to a plain insert.
     */
    public long insertItem(PlanningContractObject planningContractObject, boolean checkForDuplicateId){
        if(checkForDuplicateId){
            PlanningContractObject duplicatePlanningContractObject = getItemByRid(planningContractObject.getRid());
            if (duplicatePlanningContractObject != null) {
                long rowsUpdated = updateItem(duplicatePlanningContractObject.getId(), planningContractObject);
                if (rowsUpdated > 0){
                    return duplicatePlanningContractObject.getId();
                } else {
                    return 0;
                }
            }
        }

        ContentValues values = getContentValues(planningContractObject);
        SQLiteDatabase db = mDatabase.getDatabase();

        return db.insert("planningcontractobject",null,values);
    }

    /**
     * Unlike getAllObjects, this expects a non-null cursor and leaves closing it to the caller. An
     * empty cursor yields an empty list because moveToFirst leaves it after the last row.
     */
    public List<PlanningContractObject> cursorToList(Cursor cursor){
        List<PlanningContractObject> contractObjectList = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PlanningContractObject pco = this.cursorToObject(cursor);
            contractObjectList.add(pco);
            cursor.moveToNext();
        }

        return contractObjectList;
    }

    /**
     * Maps the row at the cursor's current position.
     */
    public PlanningContractObject getObjectFromCursor(Cursor cursor){
        return this.cursorToObject(cursor);
    }

    private PlanningContractObject cursorToObject(Cursor cursor) {
        PlanningContractObject planningContractObject = new PlanningContractObject();

        planningContractObject.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        planningContractObject.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        planningContractObject.setContractId(cursor.getLong(cursor.getColumnIndex("contract_id")));
        planningContractObject.setObjectId(cursor.getLong(cursor.getColumnIndex("object_id")));

        return planningContractObject;
    }

    /**
     * A negative id returns null without querying; only the first matching row is mapped.
     */
    public PlanningContractObject getItem(long itemId){
        PlanningContractObject item = null;

        if(itemId < 0){
            return item;
        }
        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("planningcontractobject", ALL, "_id= ?", new String[] {Long.toString(itemId)}, null, null, null);

        if(cursor != null){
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
        }

        return item;
    }

    /**
     * Matches the remote id column instead of _id; insertItem uses it to find duplicates.
     */
    public PlanningContractObject getItemByRid(long itemId){
        PlanningContractObject item = null;

        if(itemId < 0){
            return item;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("planningcontractobject", ALL, "id= ?", new String[] {Long.toString(itemId)}, null, null, null);

        if(cursor != null){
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
        }

        return item;
    }
}
