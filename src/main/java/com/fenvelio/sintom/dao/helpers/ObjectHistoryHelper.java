/*
 * Holds the schema of the objecthistory table, whose rows pair an object_id with a last_view text,
 * and runs the SQL that builds, rebuilds and removes it.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the object history table.
 */
public class ObjectHistoryHelper {
    public static final String TABLE_NAME = "objecthistory";

    public static final String COLUMN_OBJECT_ID = "object_id";
    public static final String COLUMN_LAST_VIEW = "last_view";
    public static final String COLUMN_ID = "_id";

    /**
     * No unique constraint or index is set on object_id, so one object can have many rows.
     * last_view must not be null.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_OBJECT_ID + " integer, " +
            COLUMN_LAST_VIEW+ " text not null);";

    public static final String TAG = ObjectHistoryHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table "+TABLE_NAME+" from version " + oldVersion + " to " + newVersion);
        dropTable(database);
        createTable(database);
    }

    public static void dropTable(SQLiteDatabase database){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }


}
