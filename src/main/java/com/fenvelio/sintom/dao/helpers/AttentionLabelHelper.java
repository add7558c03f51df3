/*
 * Defines the attentionlabel table's columns and creation SQL, and offers static create, drop and
 * drop-then-create operations on a SQLCipher database passed in by the caller. label_id is a plain
 * integer primary key with no separate local key column, so inserts rely on the caller's label id
 * for identity.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class AttentionLabelHelper {
	public static final String TABLE_NAME = "attentionlabel";
	public static final String TAG = AttentionLabelHelper.class.getSimpleName();
	
	public static final String COLUMN_LABEL_ID 	   			= "label_id";
	public static final String COLUMN_NAME     				= "name"; 
	public static final String COLUMN_DESCRIPTION			= "description";
	public static final String COLUMN_CREATED_ON			="created_on";
	public static final String COLUMN_LAST_UPDATED_ON		="last_updated_on";
	
	
	/**
	 * created_on and last_updated_on are text columns; nothing here fixes their date format.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "("+COLUMN_LABEL_ID+" integer primary key, "
			+ COLUMN_NAME        + " text,"
			+ COLUMN_DESCRIPTION + " text, "
			+ COLUMN_CREATED_ON  + " text, "
			+ COLUMN_LAST_UPDATED_ON + " text );"; 

	/**
	 * Creates the table
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);

	}
	
	
	/**
	 * Drops the old table and creates it anew
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version numbers are only logged and do not select different steps.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        // Dropping before creating means every upgrade leaves the table empty.
        dropTable(db);
        createTable(db);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

}
