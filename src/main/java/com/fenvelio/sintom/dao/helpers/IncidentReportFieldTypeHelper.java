/*
 * Defines the incident_report_field_type table, which has a local autoincrement _id, a separate
 * integer id, and type, name and description text. It creates, drops or recreates the table on a
 * SQLCipher database passed in by the caller, and createTable also builds an index on the id
 * column.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportFieldTypeHelper {
	public static final String TABLE_NAME = "incident_report_field_type";
	public static final String TAG = IncidentReportFieldTypeHelper.class.getSimpleName();

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_RID = "id";
    public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION= "description";
	
	
	/**
	 * No column is declared not null, so every field besides _id may be null.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "("+COLUMN_ID+" integer primary key autoincrement, "
            + COLUMN_RID         + " integer, "
            + COLUMN_TYPE        + " text, "
            + COLUMN_NAME        + " text, "
			+ COLUMN_DESCRIPTION + " text" + ");";

	/**
	 * Creates the table and its index
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
        // Indexes id rather than _id, which already has the primary key's index; the index name is
        // fixed and must be unique in the database.
        db.execSQL("CREATE INDEX \"ix_incident_report_field_type_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");

	}
	
	
	/**
	 * Drops the old table and creates it anew
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The versions are only logged and do not affect the steps that follow.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        // Dropping first is required because the create statement would fail on an existing table.
        dropTable(db);
        createTable(db);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

}
