/*
 * Defines the reportstatusdefinition table and static create, drop and upgrade routines.
 * createTable adds two indexes, on id and on status, and upgradeTable drops and recreates the
 * table, so its rows are lost.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ReportStatusDefinitionHelper {

    public static final String TABLE_NAME = "reportstatusdefinition",
            TAG = ReportStatusDefinitionHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_RID = "id",
            COLUMN_TITLE = "title",
            COLUMN_STATUS = "status",
            COLUMN_VISIBLE_IN_REPORT_HISTORY = "visible_in_report_history";


    /**
     * visible_in_report_history defaults to 0 when omitted, while id, title and status have no
     * default and may be NULL.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer, "
                    + COLUMN_TITLE + " text,"
                    + COLUMN_STATUS + " integer, "
                    + COLUMN_VISIBLE_IN_REPORT_HISTORY + " integer default 0 " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
        // The status index lets filters on status avoid a full scan. Neither index is unique, so
        // duplicate id or status values are accepted.
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_status\" on " + TABLE_NAME + " (" + COLUMN_STATUS + " ASC)");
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
