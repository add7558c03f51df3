/*
 * Keeps authorization rows keyed by user id in the userlocationauthorization table, mapping
 * UserLocationAuthorization objects to and from rows with getContentValues and cursorToObject.
 * insert with replace set looks the user's row up through get and updates it in place, otherwise
 * it adds a new row. The remaining methods read all rows or clear the table.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.UserLocationAuthorization;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class UserLocationAuthorizationDatasource {
	public static final String TABLE = "userlocationauthorization";
	
	private static String TAG = UserLocationAuthorizationDatasource.class.getSimpleName();

	/**
	 * Projection shared by getAll and get; cursorToObject reads each column by name, so the two
	 * must stay in step.
	 */
	private String[] ALL = {
			"_id",
			"user_id", 
			"unspecified_locations_visible",
			"contact_last_update",
			"visible_locations",
			"invisible_locations",
			"authorization_last_update",
			"region_ids",
			"wr_locations"
	};
	
	private Database mDatabase;

	/**
	 * Constructor
	 * 
	 * @param mDatabase
	 */
	public UserLocationAuthorizationDatasource(Database mDatabase) {
		this.mDatabase = mDatabase;
	}

	public List<UserLocationAuthorization> getAll() {
		List<UserLocationAuthorization> list = new ArrayList<UserLocationAuthorization>();
		SQLiteDatabase database = mDatabase.getDatabase();

		Cursor cursor = null;
		
		cursor = database.query(TABLE, ALL, null, null, null, null, null);
			try {
				// On an empty table moveToFirst leaves isAfterLast true, so the loop adds nothing
				// and an empty list is returned.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					UserLocationAuthorization object = cursorToObject(cursor);
					list.add(object);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}	
		return list;
	}
	
	
	public long update(long Id, UserLocationAuthorization object) {
		long id = 0;
		
		ContentValues values = getContentValues(object);
		SQLiteDatabase database = mDatabase.getDatabase();

		// update returns the count of changed rows, not an id: 1 when a row with this _id exists,
		// 0 otherwise; insert relies on that.
		id = database.update(TABLE, values, "_id= ?", new String[] {Long.toString(Id)});

		return id;
	}	

	
	public long insert(UserLocationAuthorization object, boolean replace) {

		long id = 0L;
		
		// With replace, the match is on user_id, not _id; e.g. an object for user 12 whose row has
		// _id 3 updates row 3 and returns 3, or 0 if no row changed.
		if (replace) {
			UserLocationAuthorization existingObject = get (object.getUserId());
			if (existingObject != null) {
				
				if (update(existingObject.getId(), object) > 0) {
					return existingObject.getId();
				}
				return 0L;
			}
		}

		ContentValues values = getContentValues(object);
		SQLiteDatabase database = mDatabase.getDatabase();

		// Reached without replace or when no row for the user exists; returns the new row id, or
		// -1 if SQLite rejects the row.
		id = database.insert(TABLE, null, values);
	
		return id;
	}
	
	
	public UserLocationAuthorization get (long userId) {
		UserLocationAuthorization writer = null;
		
		// User id 0 is treated as absent and returns null without a query.
		if (userId == 0) return null;
		
		SQLiteDatabase database = mDatabase.getDatabase();
		Cursor cursor = database.query(TABLE, ALL, "user_id= ?", new String[] { Long.toString(userId) }, null, null, null);
		
		try {
			// Only the first matching row is read, so if several rows share a user_id the others
			// are ignored.
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
						
				writer = cursorToObject(cursor);
			}			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return writer;
	}
	
	/**
	 * Deletes all items
	 */
	public void deleteAll() {
		SQLiteDatabase database = mDatabase.getDatabase();
		
		try {
			database.delete(TABLE, null, null);			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Converts object to content values
	 * 
	 * @param object
	 * @return
	 */
	private ContentValues getContentValues(UserLocationAuthorization object) {
		ContentValues values = new ContentValues();
		
		// _id is left out, so the same values serve insert, where SQLite assigns it, and update,
		// where the row keeps its id.
		values.put("user_id", object.getUserId());
		values.put("unspecified_locations_visible", object.getUnspecifiedLocationsVisible());
		values.put("contact_last_update", object.getContactLastUpdate());
		values.put("visible_locations", object.getVisibleLocations());
		values.put("invisible_locations", object.getInvisibleLocations());
		values.put("authorization_last_update", object.getAuthorizationLastUpdate());
		values.put("region_ids", object.getRegionIds());
		values.put("wr_locations", object.getWRLocations());
		
		return values;
	}

	/**
	 * Converts cursor to database object
	 * 
	 * @param cursor
	 * @return
	 */
	private UserLocationAuthorization cursorToObject(Cursor cursor) {
		
		UserLocationAuthorization object = new UserLocationAuthorization();
		object.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		object.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));		
		object.setUnspecifiedLocationsVisible(cursor.getLong(cursor.getColumnIndex("unspecified_locations_visible")));
		object.setContactLastUpdate(cursor.getString(cursor.getColumnIndex("contact_last_update")));
		object.setVisibleLocations(cursor.getString(cursor.getColumnIndex("visible_locations")));
		object.setInvisibleLocations(cursor.getString(cursor.getColumnIndex("invisible_locations")));
		object.setAuthorizationLastUpdate(cursor.getString(cursor.getColumnIndex("authorization_last_update")));
		object.setRegionIds(cursor.getString(cursor.getColumnIndex("region_ids")));
		object.setWRLocations(cursor.getString(cursor.getColumnIndex("wr_locations")));

		return object;
	}
}
