/*
 * Holds the schema of the message table, with subject and body text, user and vehicle columns,
 * read tracking and scheduling fields, and runs the SQL that builds, rebuilds and removes it.
 * createTable indexes id. upgradeTable drops all messages, read flags included, before recreating
 * the table.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Creates, upgrades and drops the message table.
 */
public class MessageHelper {
    public static final String TABLE_NAME = "message";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MID = "id";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_END_DATE = "end_date";
    public static final String COLUMN_CREATED_BY = "created_by";
    public static final String COLUMN_SUBJECT = "subject";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_DOCUMENT_ID = "document_id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_VEHICLE_ID = "vehicle_id";
    /**
     * only_once, required and is_read default to 0 in the table, so an insert that omits them
     * stores 0 rather than null.
     */
    public static final String COLUMN_ONLY_ONCE = "only_once";
    public static final String COLUMN_REQUIRED = "required";
    public static final String COLUMN_IS_READ = "is_read";
    public static final String COLUMN_DATE_READ = "date_read";
    public static final String COLUMN_ENTRY_DATE = "entry_date";
    /**
     * The scheduling columns have defaults of day_mask 0, interval_weeks 1, start_time 0 and
     * timespan 480. For example, an insert that sets only subject and message still reads back
     * timespan 480 and interval_weeks 1.
     */
    public static final String COLUMN_DAY_MASK = "day_mask";
    public static final String COLUMN_INTERVAL_WEEKS = "interval_weeks";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_TIMESPAN = "timespan";
    /**
     * planning_round_id and planning_accepted_status have no default, so they stay null unless
     * set.
     */
    public static final String COLUMN_PLANNING_ROUND_ID = "planning_round_id";
    public static final String COLUMN_PLANNING_ACCEPTED_STATUS = "planning_accepted_status";

    /**
     * Columns are created in this order, not the order of the constants above, so entry_date is
     * the third column. Any code that reads a cursor by position must follow this list.
     */
    private static final String TABLE_CREATE = "create table "
            + TABLE_NAME + "(" +
            COLUMN_ID + " integer primary key autoincrement, " +
            COLUMN_MID + " integer, " +
            COLUMN_ENTRY_DATE + " text," +
            COLUMN_CREATED_BY + " integer," +
            COLUMN_START_DATE + " text," +
            COLUMN_END_DATE + " text," +
            COLUMN_SUBJECT + " text," +
            COLUMN_MESSAGE + " text,"+
            COLUMN_DOCUMENT_ID + " integer,"+
            COLUMN_USER_ID + " integer,"+
            COLUMN_VEHICLE_ID + " integer,"+
            COLUMN_ONLY_ONCE + " integer default 0,"+
            COLUMN_REQUIRED + " integer default 0,"+
            COLUMN_IS_READ + " integer default 0,"+
            COLUMN_DATE_READ + " text,"+
            COLUMN_DAY_MASK + " integer default 0, "+
            COLUMN_INTERVAL_WEEKS + " integer default 1, "+
            COLUMN_START_TIME + " integer default 0, "+
            COLUMN_TIMESPAN + " integer default 480, "+
            COLUMN_PLANNING_ROUND_ID + " integer, "+
            COLUMN_PLANNING_ACCEPTED_STATUS + " integer "+
            ");";

    public static final String TAG = MessageHelper.class.getSimpleName();

    public static void createTable(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
        database.execSQL("CREATE INDEX \"ix_message_original_id\" on message (id ASC)");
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
