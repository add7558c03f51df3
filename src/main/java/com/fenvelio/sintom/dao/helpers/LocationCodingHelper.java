/*
 * Holds the schema of the locationcoding table, which links a location_id to a coding_id and
 * carries a marked_for_delete flag, and runs the SQL that builds, rebuilds and removes it.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the location coding table.
 */
public class LocationCodingHelper {
    public static final String TABLE_NAME = "locationcoding";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_LOCATION_ID = "location_id";
    public static final String COLUMN_CODING_ID = "coding_id";
    public static final String COLUMN_MARKED_FOR_DELETE = "marked_for_delete";

    /**
     * Unlike the other tables here, the key column is id with no autoincrement. It aliases the
     * rowid and takes the value supplied on insert, or one above the current maximum when none is
     * given, so a deleted highest id can be handed out again.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key, " +
            COLUMN_LOCATION_ID + " integer, " +
            COLUMN_CODING_ID + " integer, "+
            COLUMN_MARKED_FOR_DELETE + " integer "+
            ");";

    public static final String TAG = LocationCodingHelper.class.getSimpleName();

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
