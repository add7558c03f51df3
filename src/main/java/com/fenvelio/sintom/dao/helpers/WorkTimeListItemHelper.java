/*
 * Defines the work_time_list_item table and its create, rebuild and drop statements. Items carry a
 * list_id, a task name, a percentage, a buffer flag and a sort position. An upgrade drops all
 * stored items.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class WorkTimeListItemHelper {
    public static final String TAG = WorkTimeListItemHelper.class.getSimpleName();

    public static final String TABLE_NAME = "work_time_list_item";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    public static final String COLUMN_LIST_ID = "list_id";
    public static final String COLUMN_TASK_NAME = "task_name";
    public static final String COLUMN_PERCENTAGE = "percentage";
    public static final String COLUMN_IS_BUFFER = "is_buffer";
    /**
     * The column is named sortorder because a bare order would clash with the SQL keyword ORDER.
     */
    public static final String COLUMN_ORDER = "sortorder";


    /**
     * Every column apart from _id is nullable and unconstrained, so nothing here checks percentage
     * ranges or makes list_id point to an existing list row.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_RID + " integer, "
            + COLUMN_LIST_ID + " integer, "
            + COLUMN_TASK_NAME + " text, "
            + COLUMN_PERCENTAGE + " integer, "
            + COLUMN_IS_BUFFER + " integer, "
            + COLUMN_ORDER + " integer "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // Only the id column is indexed. Filtering by list_id or sorting by sortorder scans the
        // table.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
    }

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
