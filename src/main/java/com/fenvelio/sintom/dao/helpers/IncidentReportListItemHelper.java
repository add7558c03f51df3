/*
 * Holds the column names and create statement for the incident_report_list_item table, and runs
 * the SQL that builds, rebuilds and removes it. createTable must run before anything reads or
 * writes the table. upgradeTable throws away every stored row by dropping the table and creating
 * it again.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the incident report list item table.
 */
public class IncidentReportListItemHelper {
    public static final String TABLE_NAME = "incident_report_list_item";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    public static final String COLUMN_CUSTOM_ID = "custom_id";
    public static final String COLUMN_LIST_ID = "list_id";
    public static final String COLUMN_QUESTION = "question";
    public static final String COLUMN_FIELD_TYPE_ID = "field_type_id";
    public static final String COLUMN_FIELD_TYPE_OPTIONS = "field_type_options";
    public static final String COLUMN_REQUIRED = "required";
    public static final String COLUMN_AUTOMATIC  = "automatic";
    /**
     * order is an SQL keyword and would need quoting in every statement, so the column is stored
     * as sortorder.
     */
    public static final String COLUMN_ORDER = "sortorder";
    public static final String COLUMN_DEFAULT_ANSWER = "default_answer";

    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_RID + " integer, " +
            COLUMN_CUSTOM_ID + " integer, " +
            COLUMN_LIST_ID + " integer, " +
            COLUMN_QUESTION + " text, " +
            COLUMN_FIELD_TYPE_ID + " integer, " +
            COLUMN_FIELD_TYPE_OPTIONS + " text, " +
            COLUMN_REQUIRED + " integer, " +
            COLUMN_AUTOMATIC + " integer, " +
            COLUMN_ORDER + " integer, " +
            COLUMN_DEFAULT_ANSWER + " text " +
            ");";

    public static final String TAG = IncidentReportListItemHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        // This statement uses literal names rather than the constants, so a rename of TABLE_NAME
        // or COLUMN_RID must be repeated here. It runs second because the index needs the table to
        // exist.
        database.execSQL("CREATE INDEX \"ix_incident_report_list_item_original_id\" on incident_report_list_item (id ASC)");
    }

    /**
     * The version numbers only reach the log. Dropping first is required because neither create
     * statement has IF NOT EXISTS, and each would fail on a table or index that is still there.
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
