/*
 * Stores and reads rows of "incident_report_field_type". Each row has the local key _id plus a
 * separate id column, which is read and written as the item's rid, along with a type, a name and a
 * description. getItem looks rows up by the id column, while updateItem addresses rows by _id. So
 * insertItem with checkExistance first finds the row by rid and then updates it through its _id.
 * getItem and getItemByType return null when the Database reports that it is not open.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportFieldTypeDatasource {

    private static String TAG = "IncidentReportFieldTypeDatasource";

    private Database mDatabase;
    /**
     * Projection used by every query; each name that cursorToObject reads must appear here.
     */
    private String[] ALL = { "_id",
            "id",
            "type",
            "name",
            "description" };

    public IncidentReportFieldTypeDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * No ORDER BY is given; if mapping fails partway, the rows mapped so far are returned.
     */
    public List<IncidentReportFieldType> getAllObjects() {
        List<IncidentReportFieldType> d = new ArrayList<IncidentReportFieldType>();

        Cursor cursor = mDatabase
                .getDatabase()
                .query("incident_report_field_type", ALL, null, null, null, null,
                        null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    IncidentReportFieldType line = cursorToObject(cursor);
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
        return d;
    }

    /**
     * Removes every row; a failure is logged rather than thrown.
     */
    public void deleteAll() {

        SQLiteDatabase dd = mDatabase.getDatabase();
        try {
            dd.delete("incident_report_field_type", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * _id is left out, so an update never changes a row's key; the item's rid goes into the id
     * column.
     */
    private ContentValues getContentValues(IncidentReportFieldType item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getRid());
        values.put("type", item.getType());
        values.put("name", item.getName());
        values.put("description", item.getDescription());

        return values;
    }

    /**
     * Matches on _id, not on the id column, and returns the affected row count.
     */
    public long updateItem(long id, IncidentReportFieldType item) {
        ContentValues values = getContentValues(item);

        return mDatabase.getDatabase().update("incident_report_field_type", values, "_id= ?",
                new String[] {Long.toString(id)});
    }

    /**
     * With checkExistance, an item whose rid is already stored, say rid 7 at _id 3, updates row 3
     * and returns 3, or 0 if the update touched nothing. A rid of 0 makes getItem return null, so
     * that item is always inserted. Otherwise insert's result is returned.
     */
    public long insertItem(IncidentReportFieldType item, boolean checkExistance) {
        if (checkExistance) {
            IncidentReportFieldType existing = getItem(item.getRid());
            if (existing != null) {
                if (updateItem(existing.getId(), item) > 0) {
                    return existing.getId();
                }
                return 0;
            }
        }

        ContentValues values = getContentValues(item);

        return mDatabase.getDatabase().insert("incident_report_field_type", null, values);
    }

    /**
     * The caller owns the cursor and must close it; an empty cursor yields an empty list.
     */
    public List<IncidentReportFieldType> cursorToList(Cursor cursor) {
        List<IncidentReportFieldType> models = new ArrayList<>();
        cursor.moveToFirst();
        // iterate over the cursor, and add each object to the array list
        while (!cursor.isAfterLast()) {
            IncidentReportFieldType model = cursorToObject(cursor);
            models.add(model);
            cursor.moveToNext();
        }

        return models;
    }

    public IncidentReportFieldType getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

    /**
     * Both keys are read with getInt: _id becomes the item's id and the id column becomes its rid.
     */
    private IncidentReportFieldType cursorToObject(Cursor cursor) {
        IncidentReportFieldType d = new IncidentReportFieldType();
        d.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        d.setRid(cursor.getInt(cursor.getColumnIndex("id")));
        d.setType(cursor.getString(cursor.getColumnIndex("type")));
        d.setName(cursor.getString(cursor.getColumnIndex("name")));
        d.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        return d;
    }

    /**
     * Searches the id column, which holds the rid, not _id. An id of 0 or a closed database
     * returns null without a query.
     */
    public IncidentReportFieldType getItem(long id) {
        if (id == 0) {
            return null;
        }

        if (!mDatabase.isOpen()) {
            return null;
        }

        IncidentReportFieldType d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("incident_report_field_type",
                        ALL, "id= ?",
                        new String[] {Long.toString(id)}, null, null, null);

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
     * type must not be null, since isEmpty is called on it. An empty type or a closed database
     * returns null, and when several rows share a type only the first is returned.
     */
    public IncidentReportFieldType getItemByType(String type) {
        if (type.isEmpty()) {
            return null;
        }

        if (!mDatabase.isOpen()) {
            return null;
        }

        IncidentReportFieldType d = null;
        Cursor cursor = mDatabase
                .getDatabase()
                .query("incident_report_field_type",
                        ALL, "type= ?",
                        new String[] {type}, null, null, null);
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
}
