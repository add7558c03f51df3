/*
 * Stores and reads relations in the table named by TABLE, mapping rows to Relation objects through
 * getContentValues and cursorToObject. Each row has a local "_id" key and a rid in the "id"
 * column. updateRelation matches the former, while getRelation, deleteRelation and
 * insertRelation's existing-row check match the latter.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RelationDatasource {
    private static String TAG = "RelationDatasource";
    /**
     * Table name used by every statement in this class; being public static, it can be read
     * without an instance.
     */
    public static final String TABLE = "relation";

    /**
     * Projection used by every query; cursorToObject reads each of these columns by name.
     */
    private String[] ALL = new String[] {"_id","id","relation_id","relation_name","created_on","last_update","primary_location_id",
            "primary_contact_id","status","relation_document_ids"};

    private Database mDatabase;

    public RelationDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * Get all relations
     */
    public List<Relation> getAllRelations() {
        // Returns all relations with no ORDER BY, so the order is not fixed.
        List<Relation> list = new ArrayList<Relation>();
        SQLiteDatabase database = mDatabase.getDatabase();

        Cursor cursor = database.query(TABLE,
                ALL, null, null, null, null, null);

        if (cursor!=null) {
            try {
                // No getCount check is needed here: on an empty cursor moveToFirst fails and
                // isAfterLast is already true, so the loop never runs. Errors are logged and the
                // rows read so far are returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Relation relation = cursorToObject(cursor);
                    list.add(relation);
                    cursor.moveToNext();
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Deletes every relation and logs failures instead of throwing them.
     */
    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete(TABLE, null, null);
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * relationId is matched against the "id" column (the rid), not "_id"; failures are logged, not
     * thrown.
     */
    public void deleteRelation(long relationId) {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete(TABLE, "id= ?", new String[]{Long.toString(relationId)});
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Omits "_id", so inserts get a new local key and updates keep the row's own key.
     */
    private ContentValues getContentValues(Relation object) {
        ContentValues values = new ContentValues();
        values.put("id", object.getRid());
        values.put("relation_id", object.getRelationNumber());
        values.put("relation_name", object.getRelationName());
        values.put("created_on", object.getCreationDate());
        values.put("last_update", object.getLastUpdate());
        values.put("primary_contact_id", object.getPrimaryContactId());
        values.put("primary_location_id", object.getPrimaryLocationId());
        values.put("status", object.getStatus());
        values.put("relation_document_ids", object.getRelationDocumentIds());
        return values;
    }

    /**
     * Matches the local "_id" and returns how many rows were changed.
     */
    public long updateRelation(long id, Relation object) {
        ContentValues values = getContentValues(object);
        SQLiteDatabase db = mDatabase.getDatabase();

        String whereClause = "_id= ?";
        String[] whereArgs = new String[]{Long.toString(id)};
        return db.update(TABLE, values, whereClause, whereArgs);
    }

    /**
     * With checkExisting, a row with the same rid is updated and its "_id" returned, or 0 if the
     * update changed nothing. Otherwise the relation is inserted and insert's row id is returned.
     * Because getRelation returns null for rid 0, a relation with rid 0 always goes to insert.
     */
    public long insertRelation(Relation object, boolean checkExisting) {
        //Update the existing row if an object with this rid exists
        if (checkExisting) {
            Relation existing = getRelation(object.getRid());
            if (existing != null) {
                if (updateRelation(existing.getId(), object)>0) {
                    return existing.getId();
                }
                else {
                    return 0;
                }
            }
        }
        ContentValues values = getContentValues(object);
        SQLiteDatabase db = mDatabase.getDatabase();

        return db.insert(TABLE, null, values);
    }

    /**
     * The "relation_id" column is read as a String, separate from the numeric rid in "id"; status
     * is read as a long.
     */
    private Relation cursorToObject(Cursor cursor) {
        Relation object = new Relation();
        object.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        object.setRid(cursor.getLong(cursor.getColumnIndex("id")));
        object.setRelationNumber(cursor.getString(cursor.getColumnIndex("relation_id")));
        object.setRelationName(cursor.getString(cursor.getColumnIndex("relation_name")));
        object.setCreationDate(cursor.getString(cursor.getColumnIndex("created_on")));
        object.setLastUpdate(cursor.getString(cursor.getColumnIndex("last_update")));
        object.setPrimaryContactId(cursor.getInt(cursor.getColumnIndex("primary_contact_id")));
        object.setPrimaryLocationId(cursor.getInt(cursor.getColumnIndex("primary_location_id")));
        object.setStatus(cursor.getLong(cursor.getColumnIndex("status")));
        object.setRelationDocumentIds(cursor.getString(cursor.getColumnIndex("relation_document_ids")));
        return object;
    }

    /**
     * Get a single object
     */
    public Relation getRelation(long relationId) {
        // A rid of 0 returns null without querying, while negative values are still queried. A
        // missing row, or a read error (which is logged), also yields null, and only the first row
        // is used if several share the rid.
        if (relationId==0) {
            return null;
        }

        SQLiteDatabase db = mDatabase.getDatabase();
        String whereClause = "id= ?";
        String[] whereArgs = new String[]{Long.toString(relationId)};
        Cursor cursor = db.query(TABLE, ALL, whereClause, whereArgs, null, null, null);
        Relation relation = null;
        if (cursor!=null) {
            try {
                if(cursor.getCount() > 0){
                    cursor.moveToFirst();
                    relation = cursorToObject(cursor);
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            finally {
                cursor.close();
            }
        }
        return relation;
    }
}
