/*
 * Holds the schema of the locationimage table, where each row ties a filename, description and
 * creation date to a location_id. It runs the SQL that builds, rebuilds and removes the table,
 * with indexes on id and location_id.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the location image table.
 */
public class LocationImageHelper {
    public static final String TABLE_NAME = "locationimage";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    public static final String COLUMN_LOCATION_ID = "location_id";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_FILENAME = "filename";
    public static final String COLUMN_CACHED = "cached";
    public static final String COLUMN_CREATIONDATE = "creationdate";

    /**
     * filename is not null, so a row cannot be inserted without one. cached defaults to 0, so an
     * insert that omits it stores 0.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RID + " integer, " +
            COLUMN_LOCATION_ID + " integer, " +
            COLUMN_DESCRIPTION + " text, " +
            COLUMN_FILENAME + " text not null, " +
            COLUMN_CACHED + " integer default 0, " +
            COLUMN_CREATIONDATE + " text);";

    public static final String TAG = LocationImageHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        database.execSQL("CREATE INDEX \"ix_locationimage_original_id\" on locationimage (id ASC)");
        // The location_id index lets the rows of one location be found without a full table scan.
        database.execSQL("CREATE INDEX \"ix_locationimage_location_id\" on locationimage (location_id ASC)");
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
