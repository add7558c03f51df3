/*
 * Holds the schema of the ServiceDeviceGroup table and creates, rebuilds or drops it. An upgrade
 * replaces the table wholesale, so stored rows do not survive a version change.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ServiceDeviceGroupHelper {

    public static final String TAG = ServiceDeviceGroupHelper.class.getSimpleName();

    public static final String TABLE_NAME = "ServiceDeviceGroup";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_STATUS = "status";


    /**
     * id is required but has no primary key or unique constraint, so duplicate ids are accepted.
     * status becomes 0 when an insert leaves it out.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("

            + COLUMN_ID + " integer not null, "
            + COLUMN_NAME + " text,"
            + COLUMN_STATUS + " integer default 0 "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // The index, named with a _code suffix, covers the id column. Its name comes from
        // TABLE_NAME, so renaming the table renames the index as well.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_code\" on " + TABLE_NAME + " (" + COLUMN_ID + ")");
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
