/*
 * Stores named settings (name, value and last_update) in the settings table and reads them back as
 * Setting objects. The _id column is read but never written. Lookups and updates go by name, and
 * insertItem can turn an insert into an update of an existing name. Readers close their cursor in
 * finally and log, rather than throw, errors raised while reading.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class SettingDatasource{
	private String [] ALL = {"_id","name","value","last_update"};
	private static String TAG = "SettingDatasource";

	private Database mDatabase;

	public SettingDatasource(Database db) {
		this.mDatabase = db;
	}

	public List<Setting> getAllObjects(){
		List<Setting> settings = new ArrayList<Setting>();

		Cursor cursor = mDatabase.getDatabase().query("settings", ALL, null, null, null, null, null);
		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						Setting setting = cursorToObject(cursor);
						settings.add(setting);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
			finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return settings;
	}

	public void deleteAll() {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete("settings", null, null);
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		}

	}

	/**
	 * _id is left out, so it is never taken from the Setting and updates do not change it.
	 */
	private ContentValues getContentValues(Setting set){

		ContentValues values = new ContentValues();
		values.put(ALL[1], set.getName());
		values.put(ALL[2], set.getValue());
		values.put(ALL[3], set.getLastUpdate());
		return values;
	}

	/**
	 * Matches rows by name and returns the number of rows changed.
	 */
	public long updateItem(String settingName, Setting set){
		ContentValues values = getContentValues(set);
		Database database = mDatabase;
		SQLiteDatabase db = database.getDatabase();
		long rc = db.update("settings", values, "name= ?", new String[] { settingName });
		return rc;
	}

	/**
	 * With deleteDupe set and a setting already stored under the same name, that row is updated
	 * and its stored _id returned, or 0 if nothing changed. Otherwise a new row is inserted and
	 * db.insert's result returned.
	 */
	public long insertItem(Setting set, boolean deleteDupe){
		if(deleteDupe){
			Setting dupe = getItem(set.getName());
			if (dupe != null) {
				long affectedRows = updateItem(dupe.getName(), set);
				if(affectedRows>0){
					return dupe.getId();
				} else {
					return 0;
				}
			}
		}

		ContentValues values = getContentValues(set);
		Database database = mDatabase;
		SQLiteDatabase db = database.getDatabase();
		long result = db.insert("settings", null, values);
		return result;
	}

	/**
	 * Reads from the first row to the end and leaves the cursor open for the caller to close.
	 */
	public List<Setting> cursorToList(Cursor cursor) {

		List<Setting> list = new ArrayList<Setting>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Setting device = cursorToObject(cursor);
			list.add(device);
			cursor.moveToNext();
		}

		return(list);
	}

	public Setting getObjectFromCursor(Cursor cursor){
		return cursorToObject(cursor);
	}

	private Setting cursorToObject(Cursor cursor) {

		Setting setting = new Setting();
		setting.setId(cursor.getInt(cursor.getColumnIndex(ALL[0])));
		setting.setName(cursor.getString(cursor.getColumnIndex(ALL[1])));
		setting.setValue(cursor.getString(cursor.getColumnIndex(ALL[2])));
		setting.setLastUpdate(cursor.getString(cursor.getColumnIndex(ALL[3])));
		return setting;
	}


	public Setting getItem(String settingName) {
		// The literal text "null" counts as no name and returns null without a query.
		if(settingName.equals("null")) return null;
		Setting setting = null;
		SQLiteDatabase db = mDatabase.getDatabase();
		String selection = "name= ?";
		String[] selectionParams = {settingName};
		Cursor cursor = db.query("settings", ALL, selection, selectionParams, null, null, null);
		if (cursor != null) {

			try {
				// If several rows share the name, only the first one returned is used.
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					setting = cursorToObject(cursor);
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
			finally {
				// make sure to close the cursor
				cursor.close();
			}
		}

		return setting;
	}
}
