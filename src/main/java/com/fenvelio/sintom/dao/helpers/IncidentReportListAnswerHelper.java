/*
 * Defines the IncidentReportListAnswer table, which stores a question and answer text together
 * with the ids of the report, day report, list, list item, user, round and answer it belongs to.
 * It creates, drops or recreates the table on a SQLCipher database passed in by the caller.
 * createTable builds three indexes after the table: one on report_id, one on dayreport_id, and one
 * on both columns together. SQLite identifiers are case-insensitive, so the mixed-case table name
 * also matches in lower case.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportListAnswerHelper {
    public static final String TABLE_NAME = "IncidentReportListAnswer";
    public static final String TAG = IncidentReportListAnswerHelper.class.getSimpleName();

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RID = "id";
    public static final String COLUMN_REPORT_ID = "report_id";
    public static final String COLUMN_DAYREPORT_ID = "dayreport_id";
    public static final String COLUMN_LIST_ID = "list_id";
    public static final String COLUMN_LISTITEM_ID = "listitem_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_QUESTION  = "question";
    public static final String COLUMN_ANSWER = "answer";
    public static final String COLUMN_CUSTOM_ID = "custom_id";
    public static final String COLUMN_ANSWER_ID = "answer_id";
    public static final String COLUMN_SHIFT_GUID = "shift_guid";
    public static final String COLUMN_ROUND_ID = "round_id";

    /**
     * The columns here are declared in a different order from the constants above, with round_id
     * before custom_id. This has no effect when columns are read by name. shift_guid is the only
     * text id column.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME
            + "("+COLUMN_ID +" integer primary key autoincrement, "
            + COLUMN_RID       + " integer, "
            + COLUMN_REPORT_ID        + " integer, "
            + COLUMN_DAYREPORT_ID      + " integer, "
            + COLUMN_LIST_ID        + " integer, "
            + COLUMN_LISTITEM_ID            + " integer, "
            + COLUMN_USER_ID        + " integer, "
            + COLUMN_QUESTION            + " text, "
            + COLUMN_ANSWER    + " text, "
            + COLUMN_ROUND_ID + " integer, "
            + COLUMN_CUSTOM_ID + " integer, "
            + COLUMN_ANSWER_ID  + " integer, "
            + COLUMN_SHIFT_GUID       + " text "
            + ");";

    /**
     * Creates the table and its indexes
     * @param db
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        // Each of the three index names is fixed and must be unique in the database. Dropping the
        // table removes all three.
        db.execSQL("CREATE INDEX \"ix_IncidentReportListAnswer_report_id\" on " + TABLE_NAME + " (" + COLUMN_REPORT_ID + " ASC)");
        db.execSQL("CREATE INDEX \"ix_IncidentReportListAnswer_dayreport_id\" on " + TABLE_NAME + " (" + COLUMN_DAYREPORT_ID + " ASC)");
        // The combined index orders rows by report_id first, so it serves lookups that filter on
        // report_id and dayreport_id together, for example report 12 with day report 4.
        db.execSQL("CREATE INDEX \"ix_IncidentReportListAnswerreport_dayreport_id\" on " + TABLE_NAME + " (" + COLUMN_REPORT_ID + " ASC, " + COLUMN_DAYREPORT_ID + " ASC)");

    }


    /**
     * Drops the old table and creates it anew
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The versions are only logged, and every upgrade drops all stored answers.
        Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        dropTable(db);
        createTable(db);
    }

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

}
