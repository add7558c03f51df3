/*
 * Defines the rounddetail table, where each row holds a guid, a timestamp, coordinates, scan
 * fields and several ids, along with static create, drop and upgrade routines. createTable runs
 * the table statement and then indexes internal_round_id. upgradeTable drops and recreates the
 * table, so all stored rows are discarded.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RoundDetailHelper {

    /**
     * Here COLUMN_ID is id itself, the autoincrement primary key. This table has no _id column and
     * no separate remote id column, so a query naming _id fails on it.
     */
    public static final String TABLE_NAME = "rounddetail",
            TAG = RoundDetailHelper.class.getSimpleName(),

            COLUMN_ID = "id",
            COLUMN_GUID = "guid",
            COLUMN_TIMESTAMP = "timestamp",
            COLUMN_INTERNAL_ROUND_ID = "internal_round_id",
            COLUMN_OBJECT_ID = "object_id",
            COLUMN_LOCATION_ID = "location_id",
            COLUMN_BARCODE = "barcode",
            COLUMN_LATITUDE = "latitude",
            COLUMN_LONGITUDE = "longitude",
            COLUMN_SCAN_TYPE = "scan_type",
            COLUMN_USER_ID = "user_id",
            COLUMN_DEVICE_ID = "device_id",
            COLUMN_VEHICLE_ID = "vehicle_id",
            COLUMN_DISTANCE_TO_OBJECT = "distance_to_object",
            COLUMN_SCAN_ID = "scan_id",
            COLUMN_REPORT_GUID = "report_guid";

    /**
     * No column has a default or a not-null constraint, so any omitted value is NULL. latitude,
     * longitude and distance_to_object use numeric affinity.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_GUID + " text, "
                    + COLUMN_TIMESTAMP + " text, "
                    + COLUMN_INTERNAL_ROUND_ID + " integer, "
                    + COLUMN_OBJECT_ID + " integer, "
                    + COLUMN_LOCATION_ID + " integer, "
                    + COLUMN_BARCODE + " text, "
                    + COLUMN_LATITUDE + " numeric, "
                    + COLUMN_LONGITUDE + " numeric, "
                    + COLUMN_SCAN_TYPE + " integer, "
                    + COLUMN_USER_ID + " integer, "
                    + COLUMN_DEVICE_ID + " integer, "
                    + COLUMN_VEHICLE_ID + " integer, "
                    + COLUMN_DISTANCE_TO_OBJECT + " numeric, "
                    + COLUMN_SCAN_ID + " integer, "
                    + COLUMN_REPORT_GUID + " text " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        // The index is named round_id, but it covers internal_round_id, so only filters on
        // internal_round_id use it.
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_round_id\" on " + TABLE_NAME + " (" + COLUMN_INTERNAL_ROUND_ID + ")");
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
