/*
 * Defines the predefined_text table and static create, drop and upgrade routines. No index is
 * created, and an upgrade drops and recreates the table empty.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class PredefinedTextHelper {

    /**
     * The order column is named itemorder; a bare order would clash with the SQL keyword ORDER in
     * the unquoted statement below.
     */
    public static final String TABLE_NAME = "predefined_text",
            TAG = PredefinedTextHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_CODE = "code",
            COLUMN_ORDER = "itemorder",
            COLUMN_RID = "id",
            COLUMN_ROUND_TYPE = "round_type",
            COLUMN_TEXT = "text";

    /**
     * Every column here is not null, and only round_type has a default (-1), so inserts must
     * supply id, code, itemorder and text.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer not null, "
                    + COLUMN_CODE + " text not null, "
                    + COLUMN_ORDER + " integer not null, "
                    + COLUMN_ROUND_TYPE + " integer not null default -1, "
                    + COLUMN_TEXT + " text not null " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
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
