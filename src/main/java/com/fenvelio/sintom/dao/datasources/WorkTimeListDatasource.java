/*
 * Persists WorkTimeList records in the work_time_list table, where _id is the local row id and the
 * id column holds the record's remote id from getRid. Reads map rows through cursorToObject.
 * insertItem with replace finds the record by remote id through getItem and updates that row in
 * place, otherwise it inserts. getDefault returns the first row flagged is_default = 1.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class WorkTimeListDatasource {

	/**
	 * cursorToObject reads columns by their position in this array, so reordering entries here
	 * changes which setter receives which column.
	 */
	private String[] ALL = {
			"_id",
			"id", 
			"name",			
			"description", 
			"status",
			"is_default",
			"created_on",
			"created_by",
			"last_updated_on",
			"last_updated_by"
	};
	
	private static String TAG = WorkTimeListDatasource.class.getSimpleName();

	private Database mDatabase;

	/**
	 * Constructor
	 * 
	 * @param database
	 */
	public WorkTimeListDatasource(Database database) {
		mDatabase = database;
	}

	/**
	 * Returns all items
	 * 
	 * @return
	 */
	public List<WorkTimeList> getAllObjects() {
		List<WorkTimeList> items = new ArrayList<WorkTimeList>();
		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query("work_time_list", ALL, null, null, null, null,
				null);
		try {
			// The count check skips reading an empty table; any read error is logged and the rows
			// collected before it are returned.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					WorkTimeList item = cursorToObject(cursor);
					items.add(item);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Deletes all items
	 */
	public void deleteAll() {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete("work_time_list", null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Converts an item to content values
	 */
	private ContentValues getContentValues(WorkTimeList item) {
		ContentValues values = new ContentValues();
		// The remote id goes into the id column, while _id is left for SQLite to assign.
		values.put("id", item.getRid());
		values.put("name", item.getName());
		values.put("description", item.getDescription());
		values.put("status", item.getStatus());
		values.put("is_default", item.getIsDefault());
		values.put("created_on", item.getCreatedOn());
		values.put("created_by", item.getCreatedBy());
		values.put("last_updated_on", item.getLastUpdatedOn());
		values.put("last_updated_by", item.getLastUpdatedBy());
		return values;
	}

	public long updateItem(long Id, WorkTimeList object) {
		long id = 0;
		
		ContentValues values = getContentValues(object);
		SQLiteDatabase database = mDatabase.getDatabase();

		// Returns the number of rows updated, 0 when no row has this _id, which insertItem tests.
		id = database.update("work_time_list", values, "_id= ?", new String[] {Long.toString(Id)});

		return id;
	}
	
	/**
	 * Inserts an item in store
	 */
	public long insertItem(WorkTimeList item, boolean replace) {
		long newID = 0L;
		
		// Replace matches on remote id; e.g. rid 42 stored in row _id 5 updates row 5 and returns
		// 5, or 0 if nothing changed. A rid of 0 makes getItem return null, so the item is
		// inserted as new.
		if (replace) {
			WorkTimeList existingObject = getItem (item.getRid());
			if (existingObject != null) {
				
				if (updateItem(existingObject.getId(), item) > 0) {
					return existingObject.getId();
				}
				return 0L;
			}
		}

		ContentValues values = getContentValues(item);
		SQLiteDatabase db = mDatabase.getDatabase();

		// Returns the new row id, or -1 if SQLite rejects the row.
		newID = db.insert("work_time_list", null, values);
		
		return newID;
	}
	
	/**
	 * Extracts objects from cursor
	 * @param c
	 * @return
	 */
	public List<WorkTimeList> cursorToList(Cursor c) {
		List<WorkTimeList> items = new ArrayList<WorkTimeList>();
		// Starts from the first row wherever the caller left the cursor, and leaves closing it to
		// the caller.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			WorkTimeList item = cursorToObject(c);
			items.add(item);
			c.moveToNext();
		}
		return items;
	}

	/**
	 * Converts cursor to database object
	 * @param c
	 * @return
	 */
	public WorkTimeList getObjectFromCursor(Cursor c) {
		WorkTimeList item = cursorToObject(c);
		return item;
	}
	
	/**
	 * Convert result set to object
	 */
	private WorkTimeList cursorToObject(Cursor cursor) {
		WorkTimeList object = new WorkTimeList();

		// ALL[0] is the local _id and ALL[1] the remote id; the indices match the order of the
		// array above.
		object.setId(cursor.getInt(cursor.getColumnIndex(ALL[0])));
		object.setRid(cursor.getInt(cursor.getColumnIndex(ALL[1])));
		object.setName(cursor.getString(cursor.getColumnIndex(ALL[2])));
		object.setDescription(cursor.getString(cursor.getColumnIndex(ALL[3])));
		object.setStatus(cursor.getInt(cursor.getColumnIndex(ALL[4])));
		object.setIsDefault(cursor.getInt(cursor.getColumnIndex(ALL[5])));
		object.setCreatedOn(cursor.getString(cursor.getColumnIndex(ALL[6])));
		object.setCreatedBy(cursor.getInt(cursor.getColumnIndex(ALL[7])));
		object.setLastUpdatedOn(cursor.getString(cursor.getColumnIndex(ALL[8])));
		object.setLastUpdatedBy(cursor.getInt(cursor.getColumnIndex(ALL[9])));
		
		return object;
	}

	/**
	 * Gets an item with specified remote id
	 * 
	 * @param remoteId
	 * @return
	 */
	public WorkTimeList getItem(long remoteId) {
		WorkTimeList object = null;

		// Remote id 0 counts as no record and returns null without a query.
		if (remoteId == 0)
			return null;

		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query("work_time_list", ALL, "id= ?", new String[] { Long.toString(remoteId) }, null, null, null);

		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				object = cursorToObject(cursor);
			}			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		
		return object;
	}

	public WorkTimeList getDefault() {
		SQLiteDatabase db = mDatabase.getDatabase();

		// When several rows have is_default = 1 only the first returned is used; with none, null
		// is returned.
		Cursor cursor = db.query("work_time_list", ALL, "is_default= 1", null, null, null, null);

		WorkTimeList object = null;
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				object = cursorToObject(cursor);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		
		return object;
	}	
}
