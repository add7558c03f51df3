/*
 * Defines a two-column table of device_group_id and device_id pairs, plus its create, rebuild and
 * drop statements. Rebuilding drops every stored pair.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ServiceDeviceGroupItemHelper {

    public static final String TAG = ServiceDeviceGroupItemHelper.class.getSimpleName();

    public static final String TABLE_NAME = "ServiceDeviceGroupItem";
    public static final String COLUMN_DEVICE_GROUP_ID = "device_group_id";
    public static final String COLUMN_DEVICE_ID = "device_id";


    /**
     * Both ids are NOT NULL, so an insert missing either one fails. No constraint stops the same
     * pair from being stored twice.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("

            + COLUMN_DEVICE_GROUP_ID + " integer not null, "
            + COLUMN_DEVICE_ID + " integer not null "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // In the composite index, device_group_id comes first. SQLite can therefore use it for
        // lookups by group id alone or by both ids, but not by device_id alone.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_code\" on " + TABLE_NAME + " (" + COLUMN_DEVICE_GROUP_ID + ", " + COLUMN_DEVICE_ID + ")");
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
