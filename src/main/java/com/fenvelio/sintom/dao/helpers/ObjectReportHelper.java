/*
 * Holds the schema of the objectreport table, with a guid, report and completion fields, a user,
 * an object, a scan and a position, and runs the SQL that builds, rebuilds and removes it.
 * createTable indexes only id. upgradeTable drops every stored report before recreating the table.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the object report table.
 */
public class ObjectReportHelper {
    public static final String TABLE_NAME = "objectreport";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    /**
     * guid is plain text with no unique constraint, so the table itself does not stop two rows
     * from sharing one.
     */
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_REPORT_DATE = "report_date";
    public static final String COLUMN_TRANSACTION_ID = "transaction_id";
    public static final String COLUMN_REPORT_TYPE = "report_type";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_OBJECT_ID = "object_id";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_REPORT_CUSTOMER = "report_customer";
    public static final String COLUMN_REPORT_INTERNAL = "report_internal";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LAST_UPDATE = "last_update";
    public static final String COLUMN_COMPLETED_ON = "completed_on";
    public static final String COLUMN_COMPLETED_BY = "completed_by";
    public static final String COLUMN_SCAN_ID = "scan_id";

    /**
     * The coordinate columns are declared numberic. SQLite derives affinity from substrings of the
     * type name, and this name contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB,
     * so it gets numeric affinity, the same as the numeric columns of the other tables.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RID + " integer, " +
            COLUMN_GUID + " text," +
            COLUMN_REPORT_DATE + " text," +
            COLUMN_TRANSACTION_ID + " text," +
            COLUMN_REPORT_TYPE + " integer,"+
            COLUMN_USER_ID + " integer,"+
            COLUMN_OBJECT_ID + " integer," +
            COLUMN_LATITUDE + " numberic,"+
            COLUMN_LONGITUDE + " numberic,"+
            COLUMN_REPORT_CUSTOMER + " text,"+
            COLUMN_REPORT_INTERNAL + " text,"+
            COLUMN_STATUS + " integer,"+
            COLUMN_LAST_UPDATE + " text, "+
            COLUMN_COMPLETED_ON + " text, "+
            COLUMN_COMPLETED_BY + " integer, "+
            COLUMN_SCAN_ID + " integer "+
            ");";

    public static final String TAG = ObjectReportHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        // No index is made on object_id or user_id here, so fetching the reports of one object
        // cannot use an index created by this method.
        database.execSQL("CREATE INDEX \"ix_objectreport_original_id\" on objectreport (id ASC)");
    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table "+TABLE_NAME+" from version " + oldVersion + " to " + newVersion);
        dropTable(database);
        createTable(database);
    }

    public static void dropTable(SQLiteDatabase database){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }


}
