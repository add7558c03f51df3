/*
 * Defines the currentround table, which holds a round's ids, start and end text, status, user,
 * vehicle and report data, and creates, drops or recreates it on a SQLCipher database passed in by
 * the caller. createTable adds one index on planned_round_id after creating the table, and
 * upgradeTable runs dropTable and then createTable. Any change to a column constant needs the
 * matching change in TABLE_CREATE, since the constants are only names.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class CurrentRoundHelper {
	public static final String TABLE_NAME = "currentround";
	public static final String TAG = CurrentRoundHelper.class.getSimpleName();

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ROUND_ID = "round_id";
	public static final String COLUMN_PLANNED_ROUND_ID = "planned_round_id";
	public static final String COLUMN_START_DATE = "startdate";
	public static final String COLUMN_END_DATE = "enddate";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ROUND_TYPE_ID = "round_type_id";
	public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_PLANNING_COMPLETED = "planning_completed";
    public static final String COLUMN_SHIFT_REPORT_ANSWERS = "shift_report_answers";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_SHIFT_GUID = "shift_guid";
    public static final String COLUMN_ROUND_REPORT_VALUES = "round_report_values";
	public static final String COLUMN_APP_INSTALLATION_ID = "app_installation_id";
	public static final String COLUMN_VEHICLE_ID = "vehicle_id";
	public static final String COLUMN_DEVICE= "device";

	/**
	 * planning_completed gets the default 1 when an insert leaves it out. startdate, enddate,
	 * guid, shift_guid, shift_report_answers and round_report_values are text, and their format is
	 * set by the code that writes them.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "("+COLUMN_ID+" integer primary key autoincrement, "
			+ COLUMN_ROUND_ID         + " integer, "
			+ COLUMN_PLANNED_ROUND_ID + " integer, "
			+ COLUMN_START_DATE   + " text, "
			+ COLUMN_END_DATE       + " text, "
			+ COLUMN_STATUS    + " integer, "
			+ COLUMN_ROUND_TYPE_ID    + " interger, "
			+ COLUMN_USER_ID + " integer, "
            + COLUMN_PLANNING_COMPLETED + " integer default 1, "
            + COLUMN_SHIFT_REPORT_ANSWERS + " text, "
            + COLUMN_GUID + " text, "
            + COLUMN_SHIFT_GUID + " text, "
            + COLUMN_ROUND_REPORT_VALUES + " text, "
			+ COLUMN_APP_INSTALLATION_ID + " integer, "
			+ COLUMN_VEHICLE_ID     + " integer, "
			+ COLUMN_DEVICE 	+ " text "
			+ ");";

	/**
	 * Creates the table and its index
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
        // The index has no explicit sort direction, which SQLite treats as ascending.
        db.execSQL("CREATE INDEX \"ix_currentround_planned_round_id\" on " + TABLE_NAME + " (" + COLUMN_PLANNED_ROUND_ID + ")");

	}

	/**
	 * Drops the old table and creates it anew
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logged: the versions do not change which steps run.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        // The drop must come first because the create statement has no IF NOT EXISTS.
        dropTable(db);
        createTable(db);
	}
	
	/**
	 * IF EXISTS lets an upgrade run on a database that never had this table.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

}
