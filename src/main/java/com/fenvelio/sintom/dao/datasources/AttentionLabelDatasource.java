/*
 * Reads and writes attention labels in the "attentionlabel" table, using label_id as the key for
 * every lookup, update and delete. getAllObjects and getItem query with the ALL projection, build
 * each label with cursorToObject and close the cursor in finally. insertItem with verify first
 * looks the label up with getItem and updates the existing row instead of adding another. Read and
 * delete errors are logged, not thrown; cursorToList and getObjectFromCursor leave the caller's
 * cursor open.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.AttentionLabel;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class AttentionLabelDatasource {

    private static String TAG = "AttentionLabelDatasource";

    // Database fields
    private String ALL[] = {"label_id", "name", "description", "created_on", "last_updated_on"};
    private final Database mDatabase;

    public AttentionLabelDatasource(Database database) {
        mDatabase = database;
    }

    public List<AttentionLabel> getAllObjects() {
        List<AttentionLabel> objects = new ArrayList<AttentionLabel>();

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query("attentionlabel", ALL, null, null, null, null, null);

        try {

            // An empty result skips the loop and returns an empty list.
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    AttentionLabel object = cursorToObject(cursor);
                    objects.add(object);
                    cursor.moveToNext();
                }
            }

        }catch(Exception ex){
            Log.e(TAG, ex.getMessage(), ex);
        }finally {
            cursor.close();
        }
        return objects;
    }

    public void deleteItem(int labelId) {
        SQLiteDatabase database = mDatabase.getDatabase();

        try {
            // The int id is placed straight into the where clause, so id 7 becomes label_id= 7.
            database.delete("attentionlabel", "label_id= "
                    + labelId, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void deleteAll() {
        SQLiteDatabase database = mDatabase.getDatabase();

        try {
            // A null where clause deletes every row.
            database.delete("attentionlabel", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    private ContentValues getContentValues(AttentionLabel attentionLabel){
        ContentValues values = new ContentValues();
        // label_id is among the written values, so updateItem also sets the row's label_id to the
        // one inside attentionLabel; on the verify path of insertItem the two ids match.
        values.put("label_id", attentionLabel.getLabelId());
        values.put("name", attentionLabel.getName());
        values.put("description", attentionLabel.getDescription());
        values.put("created_on", attentionLabel.getCreatedOn());
        values.put("last_updated_on", attentionLabel.getLastUpdatedOn());
        return values;
    }

    public long updateItem(long AttentionLabelId, AttentionLabel attentionLabel){
        // get content values
        ContentValues values = getContentValues(attentionLabel);
        // update record
        SQLiteDatabase database = mDatabase.getDatabase();
        return database.update("attentionlabel", values, "label_id"+ "= ?", new String[]{Long.toString(AttentionLabelId)});
    }

    public long insertItem(AttentionLabel attentionLabel, boolean verify) {
        long id = 0;
        // verify exists
        if (verify) {
            long remoteId = attentionLabel.getLabelId();
            AttentionLabel existingObject = getItem(remoteId);
            if (existingObject != null) {
                // update returns the number of rows changed; any value above zero counts as
                // success and the label_id is returned.
                id = updateItem(existingObject.getLabelId(), attentionLabel);
                if (id > 0) {
                    return existingObject.getLabelId();
                }
                // update failed
                return 0;
            }
        }

        ContentValues values = getContentValues(attentionLabel);
        // insert tuples as new record
        SQLiteDatabase database = mDatabase.getDatabase();
        id = database.insert("attentionlabel", null, values);
        return id;
    }

    /**
     * The cursor is read from its first row and is not closed here, so the caller has to close it.
     */
    public List<AttentionLabel> cursorToList(Cursor cursor) {
        List<AttentionLabel> attentionLabels = new ArrayList<AttentionLabel>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AttentionLabel attentionLabel = cursorToObject(cursor);
            attentionLabels.add(attentionLabel);
            cursor.moveToNext();
        }

        return attentionLabels;
    }

    public AttentionLabel getObjectFromCursor(Cursor cursor){
        return cursorToObject(cursor);
    }

    private AttentionLabel cursorToObject(Cursor cursor) {
        AttentionLabel attentionLabel = new AttentionLabel();
        attentionLabel.setLabelId(cursor.getLong(cursor.getColumnIndex("label_id")));
        attentionLabel.setName(cursor.getString(cursor.getColumnIndex("name")));
        attentionLabel.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        attentionLabel.setCreatedOn(cursor.getString(cursor.getColumnIndex("created_on")));
        attentionLabel.setLastUpdatedOn(cursor.getString(cursor.getColumnIndex("last_updated_on")));
        return attentionLabel;
    }

    public AttentionLabel getItem(long RId) {
        AttentionLabel object = null;

        // Id 0 returns null without a query, so insertItem with verify and label_id 0 always
        // inserts a new row.
        if (RId == 0) {
            return null;
        }

        SQLiteDatabase database = mDatabase.getDatabase();
        Cursor cursor = database.query("attentionlabel", ALL, "label_id= ?",
                new String[]{Long.toString(RId)}, null, null,
                null);

        try {

            // Only the first matching row is returned.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                object = cursorToObject(cursor);
            }

        }catch(Exception ex){
            Log.e(TAG, ex.getMessage(), ex);
        }finally {
            cursor.close();
        }
        return object;
    }
}
