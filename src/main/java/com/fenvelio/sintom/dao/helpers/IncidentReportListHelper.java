/*
 * Defines the incident_report_list table, where each row describes a list with its name, status,
 * creator, creation text and several integer columns such as start_round, end_round, shift_report,
 * report, required, start_shift and end_shift. It offers static create, drop and drop-then-create
 * operations on a SQLCipher database passed in by the caller. createTable also indexes the
 * separate id column, and upgradeTable resets the table whatever the versions are.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportListHelper {
	public static final String TABLE_NAME = "incident_report_list";
	public static final String TAG = IncidentReportListHelper.class.getSimpleName();

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_RID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_CREATED_ON = "created_on";
	public static final String COLUMN_CREATED_BY = "created_by";
	public static final String COLUMN_START_ROUND = "start_round";
	public static final String COLUMN_END_ROUND = "end_round";
	public static final String COLUMN_SHIFT_REPORT = "shift_report";
	public static final String COLUMN_REPORT			= "report";
	public static final String COLUMN_REQUIRED			="required";
	public static final String COLUMN_START_SHIFT		="start_shift";
	public static final String COLUMN_END_SHIFT			="end_shift";
	public static final String COLUMN_STATUS 	 		= "status";
	public static final String COLUMN_CUSTOM_ID	    = "custom_id";
	
	
	/**
	 * The column order in the statement differs from the constants, for example status comes right
	 * after name. Code that reads by column name is not affected. created_on is text, so its date
	 * format is set by whatever writes it.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "("+COLUMN_ID+" integer primary key autoincrement, "
			+ COLUMN_RID        	+ " integer, "
			+ COLUMN_NAME        	+ " text, "
			+ COLUMN_STATUS    + " integer, "
			+ COLUMN_CREATED_ON 	+ " text, "
			+ COLUMN_CREATED_BY      + " integer ,"
			+ COLUMN_START_ROUND      + " integer, "
			+ COLUMN_END_ROUND        + " integer, "
			+ COLUMN_SHIFT_REPORT        + " integer, "
			+ COLUMN_REPORT        + " integer, "
			+ COLUMN_REQUIRED        + " integer, "
			+ COLUMN_START_SHIFT        + " integer, "
			+ COLUMN_END_SHIFT        + " integer, "
			+ COLUMN_CUSTOM_ID        + " integer "
			+ ");";

	/**
	 * Creates the table and its index
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
        // Indexes id, not _id, for lookups by that value; the fixed index name must be unique in
        // the database.
        db.execSQL("CREATE INDEX \"ix_incident_report_list_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");

	}
	
	
	/**
	 * Drops the old table and creates it anew
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The versions are only logged; for example, an upgrade from 8 to 9 runs the same drop and
		// create as any other.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        // Because the table is dropped before it is created, every stored list row is lost on
        // upgrade.
        dropTable(db);
        createTable(db);
	}
	
	/**
	 * IF EXISTS makes the drop a no-op when the table is absent.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

}
