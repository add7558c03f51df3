/*
 * Holds the alarmnotificationtype table's column names and creation SQL as static constants, and
 * creates, drops or recreates the table on a SQLCipher database passed in by the caller.
 * upgradeTable drops and recreates the table whatever the two versions are, and createTable also
 * builds indexes on the id and status columns.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class AlarmNotificationTypeHelper {
	public static final String TABLE_NAME = "alarmnotificationtype";
	public static final String TAG = AlarmNotificationTypeHelper.class.getSimpleName();

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_RID = "id";
	public static final String COLUMN_STATUS = "status";

	/**
	 * Local autoincrement _id key plus a separate integer id column. The statement has no IF NOT
	 * EXISTS, so running it on a database that already has this table throws.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "("+COLUMN_ID+" integer primary key autoincrement, "
			+ "id" 		         + " integer, "
			+ COLUMN_NAME        + " text,"
			+ COLUMN_STATUS      + " integer "
			+ ");";

	/**
	 * Creates the table and its indexes
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
        // Index names are fixed strings, so they must not clash with other indexes in the same
        // database; dropping the table removes them too.
        db.execSQL("CREATE INDEX \"ix_alarmnotificationtype_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");
        db.execSQL("CREATE INDEX \"ix_alarmnotificationtype_status\" on " + TABLE_NAME + " (" + COLUMN_STATUS + " ASC)");
	}
	
	
	/**
	 * Drops the old table and creates it anew
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The versions are only logged; every upgrade discards all rows.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        dropTable(db);
        createTable(db);
	}
	
	/**
	 * IF EXISTS lets this run when the table was never created, for example when an upgrade
	 * reaches a database without it.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

}
