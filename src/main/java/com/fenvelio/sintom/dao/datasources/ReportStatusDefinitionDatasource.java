/*
 * Keeps report status definitions in the reportstatusdefinition table of the SQLCipher database,
 * turning rows into ReportStatusDefinition objects through cursorToObject and back through
 * getContentValues. Rows have a local _id and a separate id read as the RId; lookups, updates and
 * sync matching go through id, while delete removes by _id. During a sync, insert updates the row
 * whose id matches instead of adding another. The visible_in_report_history flag is stored as 1 or
 * 0 and getForReportHistory filters on 1, and read and delete errors are logged and swallowed.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ReportStatusDefinition;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ReportStatusDefinitionDatasource {

	private Database mDatabase;
	private static String TAG = "ReportStatusDefinitionDatasource";
	public static final String TABLE = "reportstatusdefinition";
	/**
	 * Columns read by cursorToObject; any query or caller-supplied cursor passed to it must
	 * include all of them.
	 */
	private String[] ALL = { "_id", "id", "title", "status", "visible_in_report_history"};

	public ReportStatusDefinitionDatasource(Database database) {
		mDatabase = database;
	}

	public List<ReportStatusDefinition> getAll() {
		List<ReportStatusDefinition> items = new ArrayList<ReportStatusDefinition>();

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = db.query(TABLE, ALL, null, null, null, null, null);
		// A null cursor is tolerated and yields an empty list.
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ReportStatusDefinition item = cursorToObject(cursor);
					items.add(item);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
			return items;
		}
		return items;
	}

	public void deleteAll() {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete(TABLE, null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Leaves out _id and stores the boolean as 1 or 0, since SQLite has no boolean column type.
	 */
	private ContentValues getContentValues(ReportStatusDefinition item) {
		ContentValues values = new ContentValues();

		values.put("id", item.getRId());
		values.put("title", item.getTitle());
		values.put("status", item.getStatus());
		values.put("visible_in_report_history", item.isVisibleInReportHistory() ? 1 : 0);
		

		return values;
	}

	/**
	 * Takes the value of the id column, the RId, not _id, and returns how many rows changed;
	 * exceptions propagate.
	 */
	public long update(long id, ReportStatusDefinition item) {
		ContentValues values = getContentValues(item);

		SQLiteDatabase db = mDatabase.getDatabase();
		long updatedItems = db.update(TABLE, values, "id= ?", new String[] { Long.toString(id) });

		return updatedItems;
	}

	/**
	 * While syncing, a row with the same RId is updated and that RId returned, or 0 when nothing
	 * changed; otherwise a new row is inserted and its _id returned, so the two paths return
	 * different kinds of key.
	 */
	public long insert(ReportStatusDefinition item, boolean isSyncing) {
		if (isSyncing) {
			ReportStatusDefinition cur = get(item.getRId());
			if (cur != null) {
				if (update(cur.getRId(), item) > 0)
					return cur.getRId();
				else
					// update fail
					return 0;
			}
		}
		ContentValues values = getContentValues(item);
		SQLiteDatabase db = mDatabase.getDatabase();
		long insertId = db.insert(TABLE, null, values);
		return insertId;
	}

	public void delete(long id) {

		SQLiteDatabase db = mDatabase.getDatabase();

		try {
			// Unlike update and get, this matches the local _id.
			db.delete(TABLE, "_id= ?", new String[] { Long.toString(id) });

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}

	}

	/**
	 * Reads every row of a caller-supplied cursor from the first; the cursor stays open for the
	 * caller to close, and a null cursor gives null rather than an empty list.
	 */
	public List<ReportStatusDefinition> cursorToList(Cursor cursor) {
		
		if(cursor==null) return null;
		
		List<ReportStatusDefinition> items = new ArrayList<ReportStatusDefinition>();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ReportStatusDefinition item = cursorToObject(cursor);
			items.add(item);
			cursor.moveToNext();
		}
			
		return items;
	}
	
	public ReportStatusDefinition getObjectFromCursor(Cursor cursor) {
		// Maps only the row the cursor currently points at, so the caller must have moved it onto
		// a row.
		return cursorToObject(cursor);
	}
	
	private ReportStatusDefinition cursorToObject(Cursor cursor) {
		ReportStatusDefinition item = new ReportStatusDefinition();
		item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		item.setRId(cursor.getLong(cursor.getColumnIndex("id")));
		item.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		item.setStatus(cursor.getLong(cursor.getColumnIndex("status")));
		// Any stored value other than 1 becomes false.
		item.setVisibleInReportHistory(cursor.getInt(cursor.getColumnIndex("visible_in_report_history")) == 1 ? true : false);

		return item;
	}

	/**
	 * Returns the row whose id column equals id, or null for 0, no match, a null cursor or a read
	 * error.
	 */
	public ReportStatusDefinition get(long id) {
		if (id == 0) {
			return null;
		}
		ReportStatusDefinition item = null;
		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query(TABLE, ALL, "id=?", new String[] { Long.toString(id) }, null, null, null);
		if (cursor != null) {
			try {

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					item = cursorToObject(cursor);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
			return item;

		}
		return null;
	}
	
	/**
	 * Several rows may share a status; only the first one the query returns is given back.
	 */
	public ReportStatusDefinition getByStatus(long status) {
		ReportStatusDefinition item = null;
		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query(TABLE, ALL, "status=?", new String[] { Long.toString(status) }, null, null, null);
		if (cursor != null) {
			try {

				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					item = cursorToObject(cursor);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
			return item;

		}
		return null;
	}
	
	/**
	 * Lists only definitions whose flag was stored as 1; an empty list means none or a read error.
	 */
	public List<ReportStatusDefinition> getForReportHistory() {
		List<ReportStatusDefinition> items = new ArrayList<ReportStatusDefinition>();
		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query(TABLE, ALL, "visible_in_report_history=?", new String[] { "1" }, null, null, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ReportStatusDefinition item = cursorToObject(cursor);
					items.add(item);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
			return items;
		}
		return items;
	}

}
