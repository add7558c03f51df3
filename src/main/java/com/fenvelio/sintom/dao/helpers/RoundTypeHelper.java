/*
 * Defines the roundtypes table schema and the statements that build, rebuild and remove it on a
 * SQLCipher database. Other code uses the public column constants to name columns, while the DDL
 * text stays private here. upgradeTable runs dropTable and then createTable, so a version change
 * replaces the table and discards its stored rows.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RoundTypeHelper {

    public static final String TAG = RoundTypeHelper.class.getSimpleName();

    public static final String TABLE_NAME = "roundtypes";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NOTIFICATION = "notification";
    public static final String COLUMN_NOTIFICATION_TIMEOUT = "timeout";
    public static final String COLUMN_ROUND_ENABLED = "round_enabled";
    public static final String COLUMN_REPORT_ENABLED = "report_enabled";
    public static final String COLUMN_QUICK_REPORT_TYPE_ID = "quick_report_type_id";


    /**
     * Only code is required, and nothing makes it unique, so several rows may share one code. An
     * insert that omits the notification, timeout or enabled columns gets 0 there, and
     * quick_report_type_id is left NULL.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("

            + COLUMN_CODE + " integer not null, "
            + COLUMN_NAME + " text,"
            + COLUMN_NOTIFICATION + " integer default 0, "
            + COLUMN_NOTIFICATION_TIMEOUT + " integer default 0, "
            + COLUMN_ROUND_ENABLED + " integer default 0, "
            + COLUMN_REPORT_ENABLED + " integer default 0,"
            + COLUMN_QUICK_REPORT_TYPE_ID + " integer default null "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // The index on code must come after CREATE TABLE, because SQLite rejects an index on a
        // table that does not exist yet.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_code\" on " + TABLE_NAME + " (" + COLUMN_CODE + ")");
    }

    /**
     * oldVersion and newVersion only feed the log message. Every version pair gets the same drop
     * and recreate, with no data carried over.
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
