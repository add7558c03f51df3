/*
 * Defines the images table, where each row ties an image file name and entry date to a transaction
 * id and optional coordinates. It offers static create, drop and drop-then-create operations on a
 * SQLCipher database passed in by the caller. No index is created, so lookups by transaction_id
 * scan the table.
 */
package com.fenvelio.sintom.dao.helpers;

import com.fenvelio.sintom.tools.Log;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ImageHelper {
	public static final String TABLE_NAME = "images";
	public static final String TAG = ImageHelper.class.getSimpleName();
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ENTRY_DATE= "entry_date";
	public static final String COLUMN_IMAGE_FILENAME = "image_filename";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_TRANSACTION_ID= "transaction_id";

	
	/**
	 * transaction_id, entry_date and image_filename are not null, so an insert missing any of them
	 * fails. Latitude and longitude may be null, and their numeric affinity stores a value such as
	 * 52.1 as a real.
	 */
	private static final String TABLE_CREATE = "create table "
			+ TABLE_NAME
			+ "("+COLUMN_ID+" integer primary key autoincrement, "
			+ COLUMN_TRANSACTION_ID 	+ " text not null, "
			+ COLUMN_ENTRY_DATE        + " text not null, "
			+ COLUMN_IMAGE_FILENAME       + " text not null,"
			+ COLUMN_LATITUDE + " numeric,"
			+ COLUMN_LONGITUDE + " numeric"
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
		// Versions are only logged; each upgrade drops every stored image row, but not the image
		// files themselves.
		Log.i(TAG, " Upgrading table " + TABLE_NAME + " from version " + oldVersion + " to " + newVersion);

        dropTable(db);
        createTable(db);
	}
	
	/**
	 * IF EXISTS lets the drop run when the table is absent.
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

}
