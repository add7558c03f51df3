/*
 * Defines the SQLCipher schema of the objectreportimage table as column-name constants and a
 * create statement, plus static methods to create, drop and rebuild it. createTable runs the table
 * statement and then its index. upgradeTable drops and then recreates the table, so any stored
 * rows are discarded on an upgrade.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ObjectReportImageHelper {

    public static final String TABLE_NAME = "objectreportimage",
            TAG = ObjectReportImageHelper.class.getSimpleName(),

            COLUMN_ID = "_id",
            COLUMN_RID = "id",
            COLUMN_OBJECT_REPORT_IMAGE_ID = "object_report_image_id",
            COLUMN_REPORT_ID = "report_id",
            COLUMN_STATUS = "status",
            COLUMN_IMAGE_FILENAME = "image_filename",
            COLUMN_IMAGE_ID = "image_id",
            COLUMN_PATH = "path",
            COLUMN_CACHED = "cached";


    /**
     * _id is the local autoincrement key, while id is a separate, non-unique integer column.
     * cached falls back to 0 when an insert leaves it out, and every other column is then NULL.
     */
    private static final String TABLE_CREATE =
            "create table " + TABLE_NAME +
                    "(" + COLUMN_ID + " integer primary key autoincrement, "
                    + COLUMN_RID + " integer, "
                    + COLUMN_OBJECT_REPORT_IMAGE_ID + " integer, "
                    + COLUMN_REPORT_ID + " integer, "
                    + COLUMN_STATUS + " integer, "
                    + COLUMN_IMAGE_FILENAME + " text, "
                    + COLUMN_IMAGE_ID + " integer, "
                    + COLUMN_PATH + " text, "
                    + COLUMN_CACHED + " integer default 0 " + ");";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);

        // The table name inside the index name keeps it apart from the same-shaped original_id
        // indexes of other tables, since SQLite index names share one namespace per database.
        db.execSQL("CREATE INDEX \"ix_" + TABLE_NAME + "_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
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
