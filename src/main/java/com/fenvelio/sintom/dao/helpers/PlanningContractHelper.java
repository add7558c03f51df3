/*
 * Defines the contract table's schema and the static routines that build, drop and rebuild it in
 * an SQLCipher database. The public COLUMN_ constants name the columns that TABLE_CREATE declares.
 * createTable issues the table statement followed by an index on the id column. upgradeTable drops
 * and recreates the table, leaving it empty whatever oldVersion and newVersion are.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningContractHelper {

    /**
     * TABLE_NAME is just contract, not prefixed like planningcontractobject, so the index built
     * from it is named ix_contract_original_id.
     */
    public static final String TABLE_NAME = "contract",
            TAG = PlanningContractHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_RID = "id",
            COLUMN_LOCATION_ID = "location_id",
            COLUMN_DAY_MASK = "day_mask",
            COLUMN_START_TIME = "start_time",
            COLUMN_TIMESPAN = "timespan",
            COLUMN_CONTRACT_START = "contract_start",
            COLUMN_CONTRACT_END = "contract_end",
            COLUMN_REQUIRED_VISITS = "required_visits",
            COLUMN_TIME_MARGIN = "time_margin",
            COLUMN_ROUND_TYPE = "round_type",
            COLUMN_OBJECT_SELECTION_TYPE = "object_selection_type",
            COLUMN_NOTES = "notes",
            COLUMN_CONTRACT_NUMBER = "contract_number";


    /**
     * contract_start is the only not-null column, so an insert lacking it fails. required_visits
     * defaults to 1 and time_margin to 3600 when omitted, and the other integer columns default to
     * 0, except id and contract_number, which stay NULL.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer, "
                    + COLUMN_LOCATION_ID + " integer default 0, "
                    + COLUMN_DAY_MASK + " integer default 0, "
                    + COLUMN_START_TIME + " integer default 0, "
                    + COLUMN_TIMESPAN + " integer default 0, "
                    + COLUMN_CONTRACT_START + " text not null, "
                    + COLUMN_CONTRACT_END + " text, "
                    + COLUMN_REQUIRED_VISITS + " integer default 1, "
                    + COLUMN_TIME_MARGIN + " integer default 3600, "
                    + COLUMN_ROUND_TYPE + " integer default 0, "
                    + COLUMN_OBJECT_SELECTION_TYPE + " integer default 0, "
                    + COLUMN_NOTES + " text, "
                    + COLUMN_CONTRACT_NUMBER + " integer " + ");";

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
