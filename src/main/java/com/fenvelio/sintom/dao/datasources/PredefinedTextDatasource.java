/*
 * Stores and reads predefined texts in the "predefined_text" table, mapping rows to PredefinedText
 * objects with getContentValues and cursorToObject. Each row has a local "_id" key and a rid in
 * the "id" column. updateItem matches the former, while getItem, delete and insertItem's
 * existing-row check match the latter. getCursor sorts by itemorder, and getAllItems keeps that
 * order.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.PredefinedText;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PredefinedTextDatasource {
    private static String TAG = "PredefinedTextDatasource";

    /**
     * Projection used by every query here; cursorToObject reads each of these columns by name.
     */
    private String[] ALL = new String[] {"_id","id","code","round_type","itemorder","text"};

    private Database mDatabase;

    public PredefinedTextDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * Returns all texts ordered by itemorder ascending; the caller must close the cursor.
     */
    public Cursor getCursor() {
        SQLiteDatabase database = mDatabase.getDatabase();
        return database.query("predefined_text", ALL, null, null, null, null, "itemorder ASC");
    }

    /**
     * Builds a list in itemorder order from getCursor. A read error is logged and the items read
     * so far are returned; a null cursor gives an empty list.
     */
    public List<PredefinedText> getAllItems() {
        List<PredefinedText> objects;
        objects = new ArrayList<PredefinedText>();
        Cursor cursor = getCursor();

        if (cursor!=null) {
            try {
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        PredefinedText object = cursorToObject(cursor);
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
     * Removes every text and logs failures instead of throwing them.
     */
    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete("predefined_text", null, null);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    /**
     * The id is matched against the "id" column, that is the rid, not the local "_id"; failures
     * are logged, not thrown.
     */
    public void delete(long id) {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete("predefined_text", "id = ?", new String[]{Long.toString(id)});
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Leaves out "_id", so inserts get a fresh local key and updates keep the existing one.
     */
    private ContentValues getContentValues(PredefinedText object) {
        ContentValues values = new ContentValues();
        values.put("id", object.getRid());
        values.put("code", object.getCode());
        values.put("round_type",object.getRoundTypeId());
        values.put("itemorder", object.getItemOrder());
        values.put("text", object.getText());
        return values;
    }

    /**
     * Matches on the local "_id" and returns the number of rows changed.
     */
    public long updateItem(long id, PredefinedText object) {
        ContentValues values = getContentValues(object);
        SQLiteDatabase db = mDatabase.getDatabase();

        String whereClause = "_id= ?";
        String[] whereArgs = new String[]{Long.toString(id)};
        return db.update("predefined_text", values, whereClause, whereArgs);
    }

    /**
     * With checkExisting, a row with the same rid is updated and its "_id" returned, or 0 if
     * nothing changed. Otherwise a new row is inserted and insert's row id is returned. A rid of 0
     * makes getItem return null, so such objects always go to insert.
     */
    public long insertItem(PredefinedText object, boolean checkExisting) {
        //Update the existing row if an object with this rid exists
        if (checkExisting) {
            PredefinedText existing = getItem(object.getRid());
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
        return db.insert("predefined_text", null, values);
    }

    /**
     * Reads the caller's cursor from the first row to the end and leaves it open; an empty cursor
     * gives an empty list.
     */
    public List<PredefinedText> cursorToList(Cursor c){
        List<PredefinedText> list = new ArrayList<PredefinedText>();

        c.moveToFirst();
        while(!c.isAfterLast()){
            PredefinedText object = cursorToObject(c);
            list.add(object);
            c.moveToNext();
        }
        return list;
    }

    public PredefinedText getObjectFromCursor(Cursor c){
        return cursorToObject(c);
    }

    /**
     * Reads both keys, the order and the round type with getInt, so they reach the setters as int
     * values.
     */
    private PredefinedText cursorToObject(Cursor cursor) {
        PredefinedText object = new PredefinedText();
        object.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        object.setRid(cursor.getInt(cursor.getColumnIndex("id")));
        object.setItemOrder(cursor.getInt(cursor.getColumnIndex("itemorder")));
        object.setRoundTypeId(cursor.getInt(cursor.getColumnIndex("round_type")));
        object.setCode(cursor.getString(cursor.getColumnIndex("code")));
        object.setText(cursor.getString(cursor.getColumnIndex("text")));
        return object;
    }

    /**
     * Get a single object by rid
     */
    public PredefinedText getItem(long rid) {
        // Only a rid of 0 is rejected; negative rids are still queried. A missing row, or a read
        // error (which is logged), yields null.
        if (rid==0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        String whereClause = "id= ?";
        String[] whereArgs = new String[]{Long.toString(rid)};
        Cursor cursor = db.query("predefined_text", ALL, whereClause, whereArgs, null, null, null);

        if (cursor!=null) {
            PredefinedText object = null;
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
     * Get a single object by code
     */
    public PredefinedText getItemByCode(String code) {
        // code must be non-null, since isEmpty is called on it before any query. An empty code
        // returns null, and when several rows share the code only the first is mapped.
        if (code.isEmpty()) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        String whereClause = "code= ?";
        String[] whereArgs = new String[]{code};
        Cursor cursor = db.query("predefined_text", ALL, whereClause, whereArgs, null, null, null);

        if (cursor!=null) {
            PredefinedText object = null;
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
}
