/*
 * Defines the planningcontractobject table, where each row pairs a contract_id with an object_id,
 * and static methods to create, drop and rebuild it. createTable adds indexes on id and
 * contract_id, and upgradeTable drops everything and recreates it empty.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PlanningContractObjectHelper {

    public static final String TABLE_NAME = "planningcontractobject",
            TAG = PlanningContractObjectHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_RID = "id",
            COLUMN_CONTRACT_ID = "contract_id",
            COLUMN_OBJECT_ID = "object_id";


    /**
     * contract_id and object_id default to 0 rather than NULL when an insert omits them, so such
     * rows match a filter on contract_id = 0.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer, "
                    + COLUMN_CONTRACT_ID + " integer default 0, "
                    + COLUMN_OBJECT_ID + " integer default 0 " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
        // Filters on contract_id can use this index, while a filter on object_id alone gets none.
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_contract_id\" on " + TABLE_NAME + " (" + COLUMN_CONTRACT_ID + " ASC)");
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
