/*
 * Defines the contact table's columns and creation SQL, and creates, drops or recreates the table
 * on a SQLCipher database passed in by the caller. Each row has a local autoincrement _id and a
 * separate integer id, and createTable indexes id so lookups by that value do not scan the table.
 * The relation, location and login columns are plain integers, with no foreign key constraints
 * declared here.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ContactHelper {
	public static final String TABLE_NAME = "contact";
	public static final String TAG = ContactHelper.class.getSimpleName();

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_RID = "id";
	public static final String COLUMN_PERSONAL_NUMBER = "personal_id";
	public static final String COLUMN_FIRSTNAME = "firstname";
	public static final String COLUMN_INFIX = "infix";
	public static final String COLUMN_LASTNAME = "lastname";
	public static final String COLUMN_PHONENUMBER  = "phonenumber";
	public static final String COLUMN_MOBILENUMBER = "mobilenumber";
	public static final String COLUMN_LASTUPDATE   = "last_update";
	public static final String COLUMN_PARENT_RELATION_ID = "parent_relation_id";
	public static final String COLUMN_PRIMARY_LOCATION_ID = "primary_location_id";
	public static final String COLUMN_LOGIN_ID = "login_user_id";
	public static final String COLUMN_SURVEILLANT_CODE = "surveillant_code";
	public static final String COLUMN_NOTIFICATION_CODE	= "notification_code";
	public static final String COLUMN_STATUS = "status";
	

	/**
	 * firstname is the only not null column, so an insert without it fails. The personal and phone
	 * number columns use text, which keeps leading zeros that a numeric column would drop.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "("+COLUMN_ID+" integer primary key autoincrement, "
			+ COLUMN_RID         + " integer, "
			+ COLUMN_PERSONAL_NUMBER + " text,"
			+ COLUMN_FIRSTNAME   + " text not null,"
			+ COLUMN_INFIX       + " text,"
			+ COLUMN_LASTNAME    + " text,"
			+ COLUMN_PHONENUMBER + " text,"
			+ COLUMN_MOBILENUMBER + " text,"
			+ COLUMN_LASTUPDATE   + " text,"
			+ COLUMN_PARENT_RELATION_ID + " integer,"
			+ COLUMN_PRIMARY_LOCATION_ID + " integer,"
			+ COLUMN_LOGIN_ID 	 + " integer,"
			+ COLUMN_SURVEILLANT_CODE 			+ " text,"
			+ COLUMN_NOTIFICATION_CODE 			+ " text,"
			+ COLUMN_STATUS + " integer "
			+ ");";

	/**
	 * Creates the table and its index
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
        // Indexes the id column, not _id; _id already has the primary key's index.
        db.execSQL("CREATE INDEX \"ix_contact_original_id\" on " + TABLE_NAME + " (" + COLUMN_RID + " ASC)");

	}
	
	
	/**
	 * Drops the old table and creates it anew
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Versions are only logged, and every upgrade deletes all stored contacts because the
		// table is dropped and created again.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        dropTable(db);
        createTable(db);
	}
	
	/**
	 * IF EXISTS makes the drop a no-op on a database without this table.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

}
