/*
 * Defines the syncqueue table, whose rows each hold a JSON text payload with its type, status,
 * client id, retry count and last error, and the statements to create, rebuild or drop it.
 * Rebuilding on upgrade empties the queue.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class SyncQueueHelper {

    public static final String TAG = SyncQueueHelper.class.getSimpleName();

    public static final String TABLE_NAME = "syncqueue";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ENTRY_DATE = "entry_date";
    public static final String COLUMN_SYNC_STATUS = "sync_status";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_JSON_OBJECT = "json_object";
    public static final String COLUMN_CLIENT_ID = "client_id";
    public static final String COLUMN_LAST_ERROR = "last_error";
    public static final String COLUMN_RETRY_COUNT = "retry_count";

    /**
     * Five columns are NOT NULL with no default: entry_date, sync_status, type, json_object and
     * client_id. An insert missing any of them fails. retry_count becomes 0 when omitted, but an
     * explicit NULL is rejected. In the DDL, retry_count comes before last_error, which matters
     * only to code that reads columns by position.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_ENTRY_DATE + " text not null, "
            + COLUMN_SYNC_STATUS + " integer not null,"
            + COLUMN_TYPE + " integer not null,"
            + COLUMN_JSON_OBJECT + " text not null, "
            + COLUMN_CLIENT_ID + " integer not null,"
            + COLUMN_RETRY_COUNT + " integer DEFAULT 0 not null, "
            + COLUMN_LAST_ERROR + " text "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table "
                + TABLE_NAME + " from version "
                + oldVersion + " to " + newVersion);

        dropTable(database);
        createTable(database);
    }

    public static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
