/*
 * Defines the planningroundcontract table, which links a planning_round_id to a contract_id with a
 * contract_day, and static create, drop and upgrade methods. An upgrade drops and recreates the
 * table, discarding its rows.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningRoundContractHelper {

    public static final String TABLE_NAME = "planningroundcontract",
            TAG = PlanningRoundContractHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_RID = "id",
            COLUMN_PLANNING_ROUND_ID = "planning_round_id",
            COLUMN_CONTRACT_ID = "contract_id",
            COLUMN_CONTRACT_DAY = "contract_day";


    /**
     * planning_round_id and contract_id default to 0, while contract_day has no default and stays
     * NULL when omitted.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer, "
                    + COLUMN_PLANNING_ROUND_ID + " integer default 0, "
                    + COLUMN_CONTRACT_ID + " integer default 0, "
                    + COLUMN_CONTRACT_DAY + " integer " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
        // No ASC here, but ascending is SQLite's default, so this index orders like the one above.
        // It lets filters on planning_round_id avoid a full table scan.
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_planning_round_id\" on " + TABLE_NAME + " (" + COLUMN_PLANNING_ROUND_ID + ")");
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
