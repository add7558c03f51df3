/*
 * Defines the shiftplanning table, keyed by an integer id and indexed on its start time, along
 * with create, rebuild and drop statements. An upgrade replaces the table and its rows. Here the
 * column names have no underscores (starttime, vehicleid), unlike the shift table's start_time and
 * vehicle_id. Code that touches both tables should use each helper's own constants.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ShiftPlanningHelper {

    public static final String TAG = ShiftPlanningHelper.class.getSimpleName();

    public static final String TABLE_NAME = "shiftplanning";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_SHIFT_DEFINITION_ID = "shiftdefinitionid";
    public static final String COLUMN_START_TIME = "starttime";
    public static final String COLUMN_END_TIME = "endtime";
    public static final String COLUMN_VEHICLE_ID = "vehicleid";
    public static final String COLUMN_USER_ID = "userid";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DOCUMENT_ID = "documentid";
    public static final String COLUMN_DOCUMENT_FILENAME = "documentfilename";
    public static final String COLUMN_DOCUMENT_NAME = "documentname";
    public static final String COLUMN_EVENT_ID = "eventid";
    public static final String COLUMN_EVENT_PLANNING_ID = "eventplanningid";
    public static final String COLUMN_EVENT_NAME = "eventname";


    /**
     * id is INTEGER PRIMARY KEY, so it aliases SQLite's rowid. An insert with a NULL id gets the
     * next rowid, and an insert with an existing id fails. Times are stored as text, so ordering
     * follows string comparison. Every other column may be NULL.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_NAME + " text,"
            + COLUMN_STATUS + " integer, "
            + COLUMN_SHIFT_DEFINITION_ID + " integer, "
            + COLUMN_START_TIME + " text, "
            + COLUMN_END_TIME + " text, "
            + COLUMN_VEHICLE_ID + " integer, "
            + COLUMN_USER_ID + " integer, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_DOCUMENT_ID + " integer,"
            + COLUMN_DOCUMENT_FILENAME + " text, "
            + COLUMN_DOCUMENT_NAME + " text ,"
            + COLUMN_EVENT_ID + " integer, "
            + COLUMN_EVENT_PLANNING_ID + " integer, "
            + COLUMN_EVENT_NAME + " text "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // The ascending index on starttime lets range filters and ORDER BY on that column use it
        // instead of scanning. It is created only after the table exists.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_start_time\" on " + TABLE_NAME + " (" + COLUMN_START_TIME + " ASC)");
    }

    /**
     * The version numbers are only logged. Each upgrade drops and recreates the table.
     */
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
