/*
 * Defines the planninground table schema and static routines to create, drop and rebuild it in an
 * SQLCipher database. createTable runs TABLE_CREATE and then adds an index on id. The index
 * statement lacks IF NOT EXISTS, so it succeeds only right after the table is created fresh.
 * upgradeTable logs both version numbers and drops the table, which in SQLite also removes its
 * index. It then creates the table again, so all stored rounds are lost.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningRoundHelper {

    public static final String TABLE_NAME = "planninground",
            TAG = PlanningRoundHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_RID = "id",
            COLUMN_NAME = "name",
            COLUMN_ACTIVATION_DATE = "activation_date",
            COLUMN_DELETE_DATE = "delete_date",
            COLUMN_DAY = "day",
            COLUMN_ROUND_TYPE = "round_type",
            COLUMN_SURVEILLANT_ID = "surveillant_id",
            COLUMN_VEHICLE_ID = "vehicle_id",
            COLUMN_ALT_START = "alt_start",
            COLUMN_ALT_SPAN = "alt_span",
            COLUMN_ALT_NOTIFICATION = "alt_notification",
            COLUMN_EXCLUDE_LIST = "exclude_list",
            COLUMN_PLANNING_NOT_COMPLETED = "planning_not_completed",
            COLUMN_PLANNING_REJECTED_BY = "planning_rejected_by",
            COLUMN_PLANNING_REJECTED_ON = "planning_rejected_on",
            COLUMN_SHIFT_PLANNING_ID = "shift_planning_id";


    /**
     * name and activation_date are not null with no default, so every insert must supply both. A
     * row inserted without surveillant_id, vehicle_id, alt_start or alt_span holds -1 there rather
     * than 0 or NULL. planning_not_completed, planning_rejected_by, day, round_type and
     * alt_notification default to 0.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer, "
                    + COLUMN_NAME + " text not null, "
                    + COLUMN_ACTIVATION_DATE + " text not null, "
                    + COLUMN_DELETE_DATE + " text, "
                    + COLUMN_DAY + " integer default 0, "
                    + COLUMN_ROUND_TYPE + " integer default 0, "
                    + COLUMN_SURVEILLANT_ID + " integer default -1, "
                    + COLUMN_VEHICLE_ID + " integer default -1, "
                    + COLUMN_ALT_START + " integer default -1, "
                    + COLUMN_ALT_SPAN + " integer default -1, "
                    + COLUMN_ALT_NOTIFICATION + " integer default 0, "
                    + COLUMN_EXCLUDE_LIST + " text, "
                    + COLUMN_PLANNING_NOT_COMPLETED + " integer default 0, "
                    + COLUMN_PLANNING_REJECTED_BY + " integer default 0, "
                    + COLUMN_PLANNING_REJECTED_ON + " text, "
                    + COLUMN_SHIFT_PLANNING_ID + " integer " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);

        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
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
