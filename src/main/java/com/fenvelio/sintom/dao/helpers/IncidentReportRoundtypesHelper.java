/*
 * Holds the schema of the incident_report_roundtypes table, whose rows pair a list_id with a
 * roundtype_id, and runs the SQL that builds, rebuilds and removes it. Upgrades recreate the table
 * empty.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the incident report roundtypes table.
 */
public class IncidentReportRoundtypesHelper {
    public static final String TABLE_NAME = "incident_report_roundtypes";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    public static final String COLUMN_LIST_ID = "list_id";
    public static final String COLUMN_ROUNDTYPE_ID = "roundtype_id";

    /**
     * No unique constraint covers list_id and roundtype_id, so the same pair can be stored more
     * than once.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RID + " integer, " +
            COLUMN_LIST_ID + " integer, " +
            COLUMN_ROUNDTYPE_ID + " integer " +
            ");";

    public static final String TAG = IncidentReportRoundtypesHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        // Only id gets an index here; no index is created on list_id or roundtype_id.
        database.execSQL("CREATE INDEX \"ix_incident_report_roundtypes_original_id\" on incident_report_roundtypes (id ASC)");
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
