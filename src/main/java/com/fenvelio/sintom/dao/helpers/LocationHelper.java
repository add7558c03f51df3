/*
 * Holds the schema of the location table, with name, address, contact, coordinate and region
 * fields, and runs the SQL that builds, rebuilds and removes it. createTable adds an index on id.
 * upgradeTable drops the table and all its rows before rebuilding it.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the location table.
 */
public class LocationHelper {
    public static final String TABLE_NAME = "location";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    /**
     * relation_id is declared text, so stored values get text affinity and compare as strings.
     */
    public static final String COLUMN_RELATION_ID = "relation_id";

    public static final String COLUMN_LOCATION_NAME = "location_name";
    public static final String COLUMN_LOCATION_NUMBER = "location_number";
    public static final String COLUMN_LAST_UPDATE = "last_update";
    public static final String COLUMN_PHONENUMBER = "phonenumber";
    public static final String COLUMN_KEYDATA = "keydata";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_NUMBER = "number";
    public static final String COLUMN_ADDITION = "addition";
    public static final String COLUMN_POSTALCODE = "postalcode";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_COUNTRY = "country";
    /**
     * latitude and longitude have numeric affinity, so a value passed as text such as '52.1' is
     * stored as a number when it converts cleanly.
     */
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_COORDINATE_STATUS = "coordinate_status";
    public static final String COLUMN_LAST_GEODECODE = "last_geodecode";
    public static final String COLUMN_REGION_ID = "region_id";

    /**
     * Each list of ids is a single text value in its row, not a set of rows in another table, so
     * the database cannot index or join on the ids inside it.
     */
    public static final String COLUMN_LOCATION_IMAGE_IDS = "location_image_ids";
    public static final String COLUMN_LOCATION_DOCUMENT_IDS = "location_document_ids";
    public static final String COLUMN_STATUS = "status";


    /**
     * location_name is the only not-null column, so an insert or update that leaves it null fails
     * with a constraint error, while every other column accepts null.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RID + " integer, " +
            COLUMN_RELATION_ID + " text," +
            COLUMN_LOCATION_NAME + " text not null," +
            COLUMN_LOCATION_NUMBER + " text," +
            COLUMN_LAST_UPDATE + " text," +
            COLUMN_PHONENUMBER + " text," +
            COLUMN_KEYDATA + " text," +
            COLUMN_NOTES + " text," +
            COLUMN_STREET + " text," +
            COLUMN_NUMBER + " text," +
            COLUMN_ADDITION + " text," +
            COLUMN_POSTALCODE + " text, " +
            COLUMN_CITY + " text, " +
            COLUMN_COUNTRY + " text, " +
            COLUMN_LATITUDE + " numeric, " +
            COLUMN_LONGITUDE + " numeric, " +
            COLUMN_COORDINATE_STATUS + " integer, " +
            COLUMN_LAST_GEODECODE + " text, " +
            COLUMN_REGION_ID + " integer, " +
            COLUMN_LOCATION_IMAGE_IDS + " text, " +
            COLUMN_LOCATION_DOCUMENT_IDS + " text, "+
            COLUMN_STATUS + " integer " +
            ");";

    public static final String TAG = LocationHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        database.execSQL("CREATE INDEX \"ix_location_original_id\" on location (id ASC)");
    }

    /**
     * The table is rebuilt rather than altered. A column added to TABLE_CREATE therefore appears
     * once this runs, but the table then starts empty.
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
