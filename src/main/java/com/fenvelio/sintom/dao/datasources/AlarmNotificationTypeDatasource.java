/*
 * Reads and writes alarm notification types in the "alarmnotificationtype" table through the
 * SQLCipher database held by Database. Each row has a local _id and a remote id in the "id"
 * column: get, update and the verify path of insert match on "id", while delete matches on _id.
 * insert with verify becomes an update when a row with the same remote id exists, so repeating it
 * does not add a second row. getAll, getAllByStatus, get and getByName close their cursors and log
 * any errors; cursorToList and getObjectFromCursor work on a cursor the caller supplies and leave
 * it open.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.AlarmNotificationType;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class AlarmNotificationTypeDatasource {
    private Database mDatabase;

    // Database fields
    public static final String TABLE = "alarmnotificationtype";
    private static final String TAG = "AlarmNotificationTypeDatasource";

    /**
     * This projection is used by every query here and must hold all four columns that
     * cursorToObject reads.
     */
    private final String[] ALL = new String[]{
            "_id",
            "id",
            "name",
            "status"
    };

    public AlarmNotificationTypeDatasource(Database database) {
        mDatabase = database;
    }

    /*****************************************************************************************
     * Get All
     *
     * @return List of AlarmNotificationTypes
     *****************************************************************************************/
    public List<AlarmNotificationType> getAll() {
        List<AlarmNotificationType> entries = new ArrayList<AlarmNotificationType>();

        SQLiteDatabase database = mDatabase.getDatabase();
        Cursor cursor = database.query(TABLE, ALL, null, null, null, null, null);

        if (cursor != null) {
            try {
                // On an empty cursor, moveToFirst leaves the cursor after the last row, so the
                // loop is skipped and an empty list is returned.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    AlarmNotificationType entry = cursorToObject(cursor);
                    entries.add(entry);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                // An error part way through is logged, and the rows already read are still
                // returned.
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return entries;
    }

    /*****************************************************************************************
     * Get All by status
     *
     * @param status AlarmNotificationType
     * @return List of AlarmNotificationTypes
     *****************************************************************************************/
    public List<AlarmNotificationType> getAllByStatus(long status) {
        List<AlarmNotificationType> entries = new ArrayList<AlarmNotificationType>();

        SQLiteDatabase database = mDatabase.getDatabase();
        String where = "status=?";
        // The status is bound as text, so status 1 is passed as "1".
        String[] parameters = { Long.toString(status) };
        Cursor cursor = database.query(TABLE, ALL, where, parameters,
                null, null, null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    AlarmNotificationType entry = cursorToObject(cursor);
                    entries.add(entry);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return entries;
    }

    /*****************************************************************************************
     * Delete all AlarmNotificationType
     *****************************************************************************************/
    public void deleteAll() {
        SQLiteDatabase database = mDatabase.getDatabase();
        try {
            // A null where clause deletes every row in the table.
            database.delete(TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /*****************************************************************************************
     * Get ContentValues
     * @param anType
     * @return
     *****************************************************************************************/
    private ContentValues getContentValues(AlarmNotificationType anType) {
        // _id is not written, so update never changes a row's local id and insert leaves it to the
        // table.
        ContentValues values = new ContentValues();
        values.put("id", anType.getRId());
        values.put("name", anType.getName());
        values.put("status", anType.getStatus());
        return values;
    }

    /*****************************************************************************************
     * Update AlarmNotificationType
     * @param anTypeId
     * @param anType
     * @return
     *****************************************************************************************/
    public long update(long anTypeId, AlarmNotificationType anType) {
        ContentValues values = getContentValues(anType);
        SQLiteDatabase database = mDatabase.getDatabase();
        // Returns the number of rows changed; every row sharing that remote id is updated.
        return database.update(TABLE, values, "id= ?", new String[]{Long.toString(anTypeId)});
    }

    /*****************************************************************************************
     * Insert AlarmNotificationType
     * @param anType
     *****************************************************************************************/
    public long insert(AlarmNotificationType anType, boolean verify) {
        long anId = 0;

        // verify exists
        if (verify) {
            // get returns null for remote id 0, so an insert with verify and remote id 0 always
            // adds a new row.
            long anRemoteId = anType.getRId();
            AlarmNotificationType existingAN = get(anRemoteId);
            if (existingAN != null) {
                long result = update(existingAN.getRId(), anType);
                // When the update changes no row, 0 is returned. Otherwise the remote id is
                // returned, whereas the plain insert path returns the row id from database.insert.
                if (result > 0) {
                    anId = existingAN.getRId();
                }
                return anId;
            }
        }

        ContentValues values = getContentValues(anType);
        SQLiteDatabase database = mDatabase.getDatabase();
        anId = database.insert(TABLE, null, values);
        return anId;
    }

    /*****************************************************************************************
     * Delete AlarmNotificationType
     *
     * @param id
     *****************************************************************************************/
    public void delete(long id) {
        SQLiteDatabase database = mDatabase.getDatabase();

        try {
            // Matches the local _id, unlike get and update, which match the remote id.
            database.delete(TABLE, "_id= ?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /*****************************************************************************************
     * Transform cursor to List of AlarmNOtificationTypes
     * @param cursor
     * @return
     *****************************************************************************************/
    public List<AlarmNotificationType> cursorToList(Cursor cursor){
        // A null cursor gives null rather than an empty list; the cursor is never closed here.
        if(cursor == null)
            return null;
        List<AlarmNotificationType> list = new ArrayList<AlarmNotificationType>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            AlarmNotificationType entry = cursorToObject(cursor);
            list.add(entry);
            cursor.moveToNext();
        }
        return list;
    }

    /*****************************************************************************************
     * Get AlarmNOtificationType From Cursor
     * @param cursor
     * @return
     *****************************************************************************************/
    public AlarmNotificationType getObjectFromCursor(Cursor cursor){
        return cursorToObject(cursor);
    }

    /*****************************************************************************************
     * Transform AlarmNOtificationType object from cursor
     *
     * @param cursor
     * @return AlarmNotificationType
     *****************************************************************************************/
    private AlarmNotificationType cursorToObject(Cursor cursor) {
        AlarmNotificationType anType = new AlarmNotificationType();
        // Each column is looked up by name, so the cursor must contain all four columns in ALL, in
        // any order.
        anType.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        anType.setRId(cursor.getLong(cursor.getColumnIndex("id")));
        anType.setName(cursor.getString(cursor.getColumnIndex("name")));
        anType.setStatus(cursor.getLong(cursor.getColumnIndex("status")));
        return anType;
    }

    /*****************************************************************************************
     * Get AlarmNOtificationType from database
     *
     * @param anRemoteId
     * @return AlarmNotificationType
     *****************************************************************************************/
    public AlarmNotificationType get(long anRemoteId) {
        AlarmNotificationType anType = null;

        // A remote id of 0 means none, and no query is run.
        if (anRemoteId == 0) {
            return null;
        }

        SQLiteDatabase database = mDatabase.getDatabase();
        String where = "id=?";
        String[] parameters = { Long.toString(anRemoteId) };
        Cursor cursor = database.query(TABLE, ALL, where, parameters,
                null, null, null);

        if (cursor != null) {
            try {
                // If several rows share the remote id, only the first one is returned.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    anType = cursorToObject(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return anType;
    }

    /*****************************************************************************************
     * Get AlarmNOtificationType by name from database
     *
     * @param anName
     * @return AlarmNotificationType
     *****************************************************************************************/
    public AlarmNotificationType getByName(String anName) {
        AlarmNotificationType anType = null;

        // A null or empty name returns null without querying.
        if (anName == null || anName.isEmpty()) {
            return null;
        }

        SQLiteDatabase database = mDatabase.getDatabase();
        String where = "name=?";
        String[] parameters = { anName };
        Cursor cursor = database.query(TABLE, ALL, where, parameters,
                null, null, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    anType = cursorToObject(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }
        return anType;
    }

}
