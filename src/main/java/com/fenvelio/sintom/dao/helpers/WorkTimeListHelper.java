/*
 * Defines the work_time_list table, with a local autoincrement _id and a separate integer id
 * column that is indexed, plus create, rebuild and drop statements. Upgrading replaces the table,
 * so stored lists are lost.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class WorkTimeListHelper {
    public static final String TAG = WorkTimeListHelper.class.getSimpleName();

    public static final String TABLE_NAME = "work_time_list";
    public static final String COLUMN_ID = "_id";
    /**
     * COLUMN_RID maps to the column literally named id. COLUMN_ID maps to _id. Mixing them up
     * targets the wrong key.
     */
    public static final String COLUMN_RID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_IS_DEFAULT = "is_default";
    public static final String COLUMN_CREATED_ON = "created_on";
    public static final String COLUMN_CREATED_BY = "created_by";
    public static final String COLUMN_LAST_UPDATED_ON = "last_updated_on";
    public static final String COLUMN_LAST_UPDATED_BY = "last_updated_by";


    /**
     * Only _id has a constraint: AUTOINCREMENT stops its values from being reused. id is nullable
     * and not unique, so the same id can appear in several rows. is_default and status are plain
     * integers, and the dates are text.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_RID + " integer, "
            + COLUMN_NAME + " text, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_STATUS + " integer, "
            + COLUMN_IS_DEFAULT + " integer, "
            + COLUMN_CREATED_ON + " text, "
            + COLUMN_CREATED_BY + " integer ,"
            + COLUMN_LAST_UPDATED_ON + " text, "
            + COLUMN_LAST_UPDATED_BY + " integer "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // The index on the id column is named original_id and is not unique. It speeds lookups by
        // id but does not stop duplicates.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
    }

    /**
     * Drop then create: reversing the order would make CREATE TABLE fail on the existing table.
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
