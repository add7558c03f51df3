/*
 * Defines the settings table as name/value text rows with an autoincrement key, and the statements
 * to create, rebuild and drop it. Unlike several sibling helpers, createTable builds no index, so
 * lookups by name scan the table.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class SettingHelper {

    public static final String TAG = SettingHelper.class.getSimpleName();

    public static final String TABLE_NAME = "settings";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_LAST_UPDATE = "last_update";

    /**
     * name is required but not unique, so two rows can hold the same setting name. value and
     * last_update are plain text, so callers convert other types themselves. AUTOINCREMENT stops
     * _id values from being reused after deletes.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_VALUE + " text, "
            + COLUMN_LAST_UPDATE + " text "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
    }

    /**
     * Rebuilding discards all stored settings, whatever the old and new version numbers are.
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
