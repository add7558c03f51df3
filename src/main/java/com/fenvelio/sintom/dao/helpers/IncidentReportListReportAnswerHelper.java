/*
 * Holds the schema of the IncidentReportListReportAnswer table and runs the SQL that builds,
 * rebuilds and removes it, with three indexes on report_id and dayreport_id. Any upgrade discards
 * all rows.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the incident report list report answer table.
 */
public class IncidentReportListReportAnswerHelper {
    public static final String TABLE_NAME = "IncidentReportListReportAnswer";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_REPORT_ID = "report_id";
    public static final String COLUMN_DAYREPORT_ID = "dayreport_id";
    public static final String COLUMN_NAME = "name";
    /**
     * report_date is stored as text, so sorting and comparing on it follow string order, not date
     * arithmetic.
     */
    public static final String COLUMN_REPORT_DATE = "report_date";

    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_REPORT_ID + " integer, " +
            COLUMN_DAYREPORT_ID + " integer, " +
            COLUMN_NAME + " text, " +
            COLUMN_REPORT_DATE + " text " +
            ");";

    public static final String TAG = IncidentReportListReportAnswerHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        database.execSQL("CREATE INDEX \"ix_IncidentReportListReportAnswer_report_id\" on IncidentReportListReportAnswer (report_id ASC)");
        database.execSQL("CREATE INDEX \"ix_IncidentReportListReportAnswer_dayreport_id\" on IncidentReportListReportAnswer (dayreport_id ASC)");
        // The pair index serves queries that filter on report_id and dayreport_id together. SQLite
        // keeps all index names of a database in one namespace, so each name here must differ from
        // every other index name.
        database.execSQL("CREATE INDEX \"ix_IncidentReportListReportAnswerreport_dayreport_id\" on IncidentReportListReportAnswer (report_id ASC, dayreport_id ASC)");

    }

    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.i(TAG, " Upgrading table "+TABLE_NAME+" from version " + oldVersion + " to " + newVersion);
        dropTable(database);
        createTable(database);
    }

    /**
     * IF EXISTS makes this do nothing when the table is absent. Dropping the table also removes
     * its three indexes, which lets createTable recreate them under the same names.
     */
    public static void dropTable(SQLiteDatabase database){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }


}
