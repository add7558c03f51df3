/*
 * Defines a two-column user table that maps an integer id to a required crc text, plus create,
 * rebuild and drop statements. An upgrade drops all stored rows.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class UserHelper {

    public static final String TAG = UserHelper.class.getSimpleName();

    public static final String TABLE_NAME = "user";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CRC = "crc";


    /**
     * Because id is INTEGER PRIMARY KEY, it aliases the rowid: a second row with the same id is
     * rejected. crc must be given on every insert.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_CRC + " text not null "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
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
