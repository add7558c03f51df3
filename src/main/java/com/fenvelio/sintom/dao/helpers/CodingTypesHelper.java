/*
 * Defines the codingtypes table, which pairs a coding_table and a coding_type text with a
 * description and a status, and offers static create, drop and drop-then-create operations on a
 * caller's SQLCipher database. The id column is the table's integer primary key, with no separate
 * local key.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class CodingTypesHelper {
	public static final String TABLE_NAME = "codingtypes";
	public static final String TAG = CodingTypesHelper.class.getSimpleName();

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_CODING_TABLE = "coding_table";
	public static final String COLUMN_CODING_TYPE = "coding_type"; 
	public static final String COLUMN_DESCRIPTION = "description"; 
	public static final String COLUMN_STATUS 	 = "status";
	 
	 
	
	
	/**
	 * id is the only key; inserting a row whose id already exists violates the primary key
	 * constraint.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "(" + COLUMN_ID        	+ " integer primary key, "
			+ COLUMN_CODING_TABLE        	+ " text, "
			+ COLUMN_CODING_TYPE    + " text, "
			+ COLUMN_DESCRIPTION 	+ " text, "
			+ COLUMN_STATUS      	+ " integer "
			+ ");";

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
		// Versions are logged only; any upgrade, for example from 3 to 4, drops every stored row.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        dropTable(db);
        createTable(db);
	}
	
	/**
	 * IF EXISTS keeps the drop from failing when the table is absent.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	
}
