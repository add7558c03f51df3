/*
 * Holds the schema of the object_visit_history table: column names, the create statement, and
 * static create, drop and upgrade routines over an SQLCipher database. createTable needs a
 * database where neither the table nor its index exists, because neither statement uses IF NOT
 * EXISTS. upgradeTable meets that by dropping first, which discards every stored visit.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ObjectVisitHistoryHelper {

    /**
     * Unlike most of these helpers, no id column is defined, so rows are keyed only by the local
     * _id.
     */
    public static final String TABLE_NAME = "object_visit_history",
            TAG = ObjectVisitHistoryHelper.class.getSimpleName(),

            COLUMN_ID = "_id",

            COLUMN_OBJECT_ID = "object_id",
            COLUMN_CURRENT_ROUND_ID = "current_round_id",
            COLUMN_PLANNED_ROUND_ID = "planned_round_id",
            COLUMN_VISIT_DATETIME = "visit_datetime",
            COLUMN_LATITUDE = "latitude",
            COLUMN_LONGITUDE = "longitude",
            COLUMN_STATUS = "status",
            COLUMN_CONTRACT_ID = "contract_id",
            COLUMN_START_TIME = "start_time",
            COLUMN_END_TIME = "end_time",
            COLUMN_START_DAY = "start_day",
            COLUMN_REPORT_GUID = "report_guid";

    /**
     * Latitude and longitude use numeric affinity, so SQLite stores each as an integer or a real
     * depending on the value. status, contract_id and the time and day columns fall back to 0 when
     * an insert leaves them out.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
            "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_OBJECT_ID + " integer, "
                + COLUMN_CURRENT_ROUND_ID + " integer,"
                + COLUMN_PLANNED_ROUND_ID + " integer,"
                + COLUMN_VISIT_DATETIME + " text,"
                + COLUMN_LATITUDE + " numeric,"
                + COLUMN_LONGITUDE + " numeric,"
                + COLUMN_STATUS + " integer default 0,"
                + COLUMN_CONTRACT_ID + " integer default 0,"
                + COLUMN_START_TIME + " integer default 0,"
                + COLUMN_END_TIME + " integer default 0,"
                + COLUMN_START_DAY + " integer default 0, "
                + COLUMN_REPORT_GUID + " text " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        // The only index is on current_round_id, so filters on other columns such as object_id
        // scan the whole table.
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_current_round_id\" on " + TABLE_NAME + " (" + COLUMN_CURRENT_ROUND_ID + " ASC)");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);
        dropTable(db);
        createTable(db);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
