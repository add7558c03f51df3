/*
 * Describes the shift table, keyed by a text guid, and the statements that create it with an index
 * on id, rebuild it, or drop it. createTable expects no existing shift table, because its CREATE
 * has no IF NOT EXISTS. upgradeTable meets that need by calling dropTable first. Any version
 * change loses all stored shifts.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ShiftHelper {

    public static final String TAG = ShiftHelper.class.getSimpleName();

    public static final String TABLE_NAME = "shift";

    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_VEHICLE_ID = "vehicle_id";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_APP_VERSION_CODE = "app_version_code";
    public static final String COLUMN_APP_VERSION_NAME = "app_version_name";
    public static final String COLUMN_SHIFT_PLANNING_ID = "shift_planning_id";
    public static final String COLUMN_ACTIVE_IN_PORTAL = "active_in_portal";
    public static final String COLUMN_PORTAL_LAST_UPDATE = "portal_last_update";
    public static final String COLUMN_SHIFT_REPORT_VALUES = "shift_report_values";


    /**
     * guid is the primary key, so inserting a second row with an existing guid fails with a
     * constraint error. id, user_id, device_id and vehicle_id are plain nullable integers.
     * start_time is the only other required column, and both times are kept as text.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_GUID + " text primary key, "
            + COLUMN_ID + " integer, "
            + COLUMN_USER_ID + " integer, "
            + COLUMN_DEVICE_ID + " integer, "
            + COLUMN_VEHICLE_ID + " integer, "
            + COLUMN_START_TIME + " text not null,"
            + COLUMN_END_TIME + " text,"
            + COLUMN_APP_VERSION_CODE + " integer, "
            + COLUMN_APP_VERSION_NAME + " text, "
            + COLUMN_SHIFT_PLANNING_ID + " integer, "
            + COLUMN_ACTIVE_IN_PORTAL + " integer, "
            + COLUMN_PORTAL_LAST_UPDATE + " text, "
            + COLUMN_SHIFT_REPORT_VALUES + " text "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // The index on id is not unique, so rows with the same id or with NULL ids are all
        // allowed. It only speeds up lookups and ordering by id.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_ID + " ASC)");
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table "
                + TABLE_NAME + " from version "
                + oldVersion + " to " + newVersion);

        // Drop must come before create: CREATE TABLE without IF NOT EXISTS fails if the table is
        // still there.
        dropTable(database);
        createTable(database);
    }

    /**
     * IF EXISTS turns this into a no-op when the table is missing. SQLite also removes the table's
     * indexes, so createTable can reuse the index name.
     */
    public static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
