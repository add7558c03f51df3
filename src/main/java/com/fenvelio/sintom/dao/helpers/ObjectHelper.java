/*
 * Holds the schema of the object table, with identifiers, codes, dates, coordinates and links to a
 * relation and a location, and runs the SQL that builds, rebuilds and removes it. createTable adds
 * four single-column indexes. upgradeTable drops the table, which also drops those indexes, and
 * recreates it empty.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the object table.
 */
public class ObjectHelper {
    public static final String TABLE_NAME = "object";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    /**
     * relation_id is an integer column here, unlike the text relation_id of the location table, so
     * its values compare numerically.
     */
    public static final String COLUMN_RELATION_ID = "relation_id";
    public static final String COLUMN_OBJECT_NUMBER = "object_number";
    public static final String COLUMN_OBJECT_NAME = "object_name";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_END_DATE = "end_date";
    public static final String COLUMN_OBJECT_TYPE = "object_type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LAST_UPDATE = "last_update";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_KEYDATA = "keydata";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_PACCODE = "paccode";
    public static final String COLUMN_BARCODE = "barcode";
    public static final String COLUMN_BARCODE_CONVERSION = "barcodeconversion";
    public static final String COLUMN_NFCCODE = "nfccode";
    public static final String COLUMN_REGION_ID = "region_id";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_OBJECT_IMAGE_IDS = "object_image_ids";
    public static final String COLUMN_LOCATION_ID = "location_id";
    public static final String COLUMN_LOCATION_LAST_UPDATE = "location_last_update";
    public static final String COLUMN_LAST_REPORT_HISTORY_UPDATE = "last_report_history_update";

    /**
     * Column order follows this statement, not the constants, so relation_id and location_id come
     * right after object_name. object_name, start_date and barcode are not null, so an insert
     * missing any one of them fails; every other column accepts null.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RID + " integer, " +
            COLUMN_OBJECT_NUMBER + " text," +
            COLUMN_OBJECT_NAME + " text not null," +
            COLUMN_RELATION_ID + " integer," +
            COLUMN_LOCATION_ID + " integer," +
            COLUMN_START_DATE + " text not null," +
            COLUMN_END_DATE + " text," +
            COLUMN_OBJECT_TYPE + " integer,"+
            COLUMN_STATUS + " integer,"+
            COLUMN_LAST_UPDATE + " text," +
            COLUMN_DESCRIPTION + " text," +
            COLUMN_NOTES + " text," +
            COLUMN_KEYDATA + " text, " +
            COLUMN_PACCODE + " text, " +
            COLUMN_BARCODE + " text not null, " +
            COLUMN_BARCODE_CONVERSION + " text, " +
            COLUMN_NFCCODE + " text, " +
            COLUMN_LATITUDE + " numeric, " +
            COLUMN_LONGITUDE + " numeric, " +
            COLUMN_REGION_ID + " integer, " +
            COLUMN_LOCATION_LAST_UPDATE + " text, " +
            COLUMN_OBJECT_IMAGE_IDS + " text, " +
            COLUMN_LAST_REPORT_HISTORY_UPDATE + " text "+
            ");";

    public static final String TAG = ObjectHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        database.execSQL("CREATE INDEX \"ix_object_original_id\" on object (id ASC)");
        // The indexes on relation_id and location_id let objects be fetched per relation or per
        // location without scanning the table.
        database.execSQL("CREATE INDEX \"ix_object_relation_id\" on object (relation_id ASC)");
        database.execSQL("CREATE INDEX \"ix_object_location_id\" on object (location_id ASC)");
        // The nfccode index supports lookups by that code. nfccode allows null and has no unique
        // rule, so several objects may share one value or have none.
        database.execSQL("CREATE INDEX \"ix_object_nfccode\" on object (nfccode ASC)");
    }

    /**
     * A rebuild loses every object row, including last_report_history_update and the other stored
     * timestamps.
     */
    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table "+TABLE_NAME+" from version " + oldVersion + " to " + newVersion);
        dropTable(database);
        createTable(database);
    }

    public static void dropTable(SQLiteDatabase database){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }


}
