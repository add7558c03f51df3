/*
 * Reads and writes rows of the work_time_list_item table through the SQLCipher database that the
 * given Database wrapper returns, and maps each row to a WorkTimeListItem. Every query uses the
 * ALL projection and sends each row through cursorToObject. Inserts and updates both build their
 * values with getContentValues, so a new column has to be added to ALL, cursorToObject and
 * getContentValues together. Each row has a local _id and a separate id, and insertItem uses the
 * id to choose between updating an existing row and inserting a new one.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class WorkTimeListItemDatasource  {
	/**
	 * Column projection shared by every query here; cursorToObject looks up each of these names,
	 * so they must match the table's column names exactly.
	 */
	private String[] ALL = { "_id", "id", "list_id", "task_name", "percentage", "is_buffer", "sortorder"};
    private static String TAG = "WorkTimeListItemDatasource";
	private Database mDatabase;
	
	public WorkTimeListItemDatasource(Database database) {
		mDatabase = database;
	}
	
	/**
	 * Returns every row of the table with no filter and no ordering. An empty table gives an empty
	 * list. An error while walking the cursor is logged, and the rows read up to that point are
	 * returned.
	 */
	public List<WorkTimeListItem> getAllObjects() {
		List<WorkTimeListItem> object = new ArrayList<WorkTimeListItem>();
		Cursor cursor = mDatabase.getDatabase().query("work_time_list_item",
				ALL, null, null, null, null, null);
		try {
			// The count check skips moveToFirst on an empty result; the loop then moves one row at
			// a time until the cursor is past the last row.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					WorkTimeListItem object1 = cursorToObject(cursor);
					object.add(object1);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Closing in finally releases the cursor even when mapping a row throws.
			cursor.close();
		}
		return object;
	}
	
	/**
	 * Returns the items whose list_id equals listId, ordered by sortorder ascending. The id goes
	 * in as a bound argument, so listId 7 is passed as the string "7".
	 */
	public List<WorkTimeListItem> getItemsForList(long listId) {
		List<WorkTimeListItem> object = new ArrayList<WorkTimeListItem>();
		Cursor cursor = mDatabase.getDatabase().query("work_time_list_item",
				ALL, "list_id= ?", new String[] { Long.toString(listId)}, null, null, "sortorder");
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					WorkTimeListItem object1 = cursorToObject(cursor);
					object.add(object1);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return object;

	}

	/**
	 * Deletes every row; an exception is logged and not rethrown, so the void return does not tell
	 * the caller whether anything was removed.
	 */
	public void deleteAll() {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete("work_time_list_item", null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Deletes rows whose id column is not in the given list. The NOT IN clause is built by putting
	 * the text that Helper.implode returns for the list, with separator ",", directly into the
	 * SQL.
	 */
	public void deleteAllExcept(ArrayList<Long> list) {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete("work_time_list_item", "id NOT IN (" + Helper.implode(",", list) + ")", null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Builds the column values for both insert and update. _id is not set, so an update leaves it
	 * unchanged and an insert lets the database assign it.
	 */
	private ContentValues getContentValues(WorkTimeListItem object) {
		ContentValues values = new ContentValues();
		values.put("id", object.getRid());
		values.put("list_id", object.getListId());
		values.put("task_name", object.getTaskName());
		values.put("percentage", object.getPercentage());
		values.put("is_buffer", object.getIsBuffer());
		values.put("sortorder", object.getOrder());
		return values;
	}

	/**
	 * Overwrites every mapped field of the row whose local _id equals id, including its id and
	 * list_id. Returns the number of rows changed, so 0 means no row had that _id.
	 */
	public long updateItem(long id, WorkTimeListItem item) {
		ContentValues contentValues = getContentValues(item);
		return mDatabase.getDatabase()
				.update("work_time_list_item", contentValues, "_id= ?",
						new String[] { Long.toString(id) });
	}

	/**
	 * When checkanddelete is true, looks up a row by the item's id (rid). If a row is found, that
	 * row is updated, and the method returns its _id, or 0 if the update changed no row. Otherwise
	 * it inserts and returns the new row id, or -1 on error. Because getItem returns null for 0,
	 * an item with rid 0 is inserted even when checkanddelete is true.
	 */
	public long insertItem(WorkTimeListItem object, boolean checkanddelete) {
		if (checkanddelete) {
			WorkTimeListItem t= getItem(object.getRid());
			if (t != null) {
				long result= updateItem(t.getId(), object);
				if (result > 0 )
					return t.getId();
				else
					return 0;
			}
		}
		
		ContentValues values = getContentValues(object);
		return mDatabase.getDatabase().insert("work_time_list_item", null, values);
	}

	/**
	 * Maps every row of a caller's cursor, starting from the first row whatever its current
	 * position. An empty cursor gives an empty list. The cursor stays open, and closing it is left
	 * to the caller.
	 */
	public List<WorkTimeListItem> cursorToList(Cursor cursor) {
		List<WorkTimeListItem> result = new ArrayList<WorkTimeListItem>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            final WorkTimeListItem object = cursorToObject(cursor);
            result.add(object);
            cursor.moveToNext();
        }
        return result;
	}

    /**
     * Maps only the row the cursor is on now, without moving it.
     */
    public WorkTimeListItem getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

	/**
	 * Reads columns by name rather than position, so any cursor that has these columns works
	 * whatever their order. Integer columns are read with getInt and stored as ints.
	 */
	private WorkTimeListItem cursorToObject(Cursor cursor) {
		WorkTimeListItem itemTypeObject = new WorkTimeListItem();
		itemTypeObject.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		itemTypeObject.setRid(cursor.getInt(cursor.getColumnIndex("id")));
		itemTypeObject.setListId(cursor.getInt(cursor.getColumnIndex("list_id")));
		itemTypeObject.setTaskName(cursor.getString(cursor.getColumnIndex("task_name")));
		itemTypeObject.setPercentage(cursor.getInt(cursor.getColumnIndex("percentage")));
		itemTypeObject.setOrder(cursor.getInt(cursor.getColumnIndex("sortorder")));
		itemTypeObject.setIsBuffer(cursor.getInt(cursor.getColumnIndex("is_buffer")));
		return itemTypeObject;
	}
	
	/**
	 * Looks up by the id column, not by _id. A value of 0 returns null without querying, and so
	 * does an id with no matching row.
	 */
	public WorkTimeListItem getItem(long id) {
		WorkTimeListItem object = null;
		if (id == 0) {
			return null;
		}
		Cursor cursor = mDatabase.getDatabase().query("work_time_list_item", ALL,
				"id= ?", new String[] { Long.toString(id) }, null, null, null);
		try {
			// When several rows share the same id, only the first one the query returns is mapped.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				WorkTimeListItem object1 = cursorToObject(cursor);
				object = object1;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return object;
	}
	
	/**
	 * Returns the first row of the given list that has is_buffer = 1. Returns null when listId is
	 * 0 or when no row of that list is flagged.
	 */
	public WorkTimeListItem getBufferItem(long listId) {
		WorkTimeListItem object = null;
		if (listId == 0) {
			return null;
		}
		Cursor cursor = mDatabase.getDatabase().query("work_time_list_item", ALL,
				"list_id= ? AND is_buffer= 1", new String[] { Long.toString(listId) }, null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				WorkTimeListItem object1 = cursorToObject(cursor);
				object = object1;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return object;
	}
	

}
