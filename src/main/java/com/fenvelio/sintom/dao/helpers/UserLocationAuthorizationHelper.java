/*
 * Describes the userlocationauthorization table, with one row per stored authorization record and
 * an autoincrement key, and its create, rebuild and drop statements. createTable also indexes
 * user_id. upgradeTable drops and then recreates the table, losing all stored rows whatever the
 * versions are.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class UserLocationAuthorizationHelper {
    public static final String TAG = UserLocationAuthorizationHelper.class.getSimpleName();

    public static final String TABLE_NAME = "userlocationauthorization";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_UNSPECIFIED_LOCATIONS_VISIBLE = "unspecified_locations_visible";
    public static final String COLUMN_CONTACT_LAST_UPDATE = "contact_last_update";
    public static final String COLUMN_VISIBLE_LOCATIONS = "visible_locations";
    public static final String COLUMN_INVISIBLE_LOCATIONS = "invisible_locations";
    public static final String COLUMN_AUTHORIZATION_LAST_UPDATE = "authorization_last_update";
    public static final String COLUMN_REGION_IDS = "region_ids";
    public static final String COLUMN_WR_LOCATIONS = "wr_locations";

    /**
     * Only _id is constrained. user_id may be NULL or repeated, so one user can have several rows.
     * The location and region columns are plain text, so any collection stored there is encoded
     * and decoded by the caller.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_USER_ID + " integer, "
            + COLUMN_UNSPECIFIED_LOCATIONS_VISIBLE + " integer, "
            + COLUMN_CONTACT_LAST_UPDATE + " text, "
            + COLUMN_VISIBLE_LOCATIONS + " text, "
            + COLUMN_INVISIBLE_LOCATIONS + " text, "
            + COLUMN_AUTHORIZATION_LAST_UPDATE + " text, "
            + COLUMN_REGION_IDS + " text, "
            + COLUMN_WR_LOCATIONS + " text "
            + ");";

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(TABLE_CREATE);
        // The ascending index on user_id supports per-user lookups without a full scan. It must
        // follow the CREATE TABLE.
        database.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_user_id\" on " + TABLE_NAME + " (" + COLUMN_USER_ID + " ASC)");
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        dropTable(database);
        createTable(database);
    }

    /**
     * IF EXISTS makes the drop safe to run before the first create. The user_id index is dropped
     * along with the table.
     */
    public static void dropTable(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }
}
