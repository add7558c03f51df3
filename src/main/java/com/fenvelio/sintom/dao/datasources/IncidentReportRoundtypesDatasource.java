/*
 * Stores IncidentReportRoundtypes objects in the incident_report_roundtypes table. There, _id is
 * the local row key and the id column holds the object's rid. getContentValues writes the three
 * non-key columns, and cursorToObject reads all four by name. insertItem with applyIds finds an
 * existing row by rid through getItem and updates it in place instead of adding a duplicate.
 * Lookups log errors raised while reading the cursor and always close it.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.IncidentReportRoundtypes;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportRoundtypesDatasource {

	private static String TAG = IncidentReportRoundtypesDatasource.class.getSimpleName();

	/**
	 * Projection for every query; it must list each column cursorToObject reads.
	 */
	private String[] ALL = {
			"_id",
			"id",
			"list_id",
			"roundtype_id"
	};

	private Database mDatabase;

	public IncidentReportRoundtypesDatasource(Database instance) {
		mDatabase = instance;
	}

	public List<IncidentReportRoundtypes> getAllObjects() {
		List<IncidentReportRoundtypes> al = new ArrayList<IncidentReportRoundtypes>();
		// Every row, in no set order.
		Cursor c = mDatabase.getDatabase().query("incident_report_roundtypes", ALL, null, null, null, null, null);
		try {
			// An empty table skips the loop and yields an empty list.
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					IncidentReportRoundtypes ai = cursorToObject(c);
					al.add(ai);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			c.close();
		}
		return al;
	}

	/**
	 * Remove all the records from the table.
	 */
	public void deleteAll() {

		SQLiteDatabase db = mDatabase.getDatabase();

		try {
			// A null where clause removes every row.
			db.delete("incident_report_roundtypes", null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * _id is left out so the database assigns it, and rid is stored in the id column.
	 */
	private ContentValues getContentValues(IncidentReportRoundtypes item) {
		ContentValues values = new ContentValues();

		values.put("id", item.getRid());
		values.put("list_id", item.getListId());
		values.put("roundtype_id", item.getRoundtypeId());

		return values;
	}

	public long updateItem(long itemId, IncidentReportRoundtypes item) {

		ContentValues values = getContentValues(item);

		// Matches on the local _id, not on rid, and returns how many rows changed.
		return mDatabase.getDatabase().update("incident_report_roundtypes", values, "_id" + "= ?",
				new String[] { Long.toString(itemId) });
	}

	/**
	 * With applyIds, for example, when row _id 4 holds id 15, inserting an item with rid 15
	 * updates row 4 and returns 4, or returns 0 if no row changed. Rid 0 makes getItem return
	 * null, so such items always become new rows.
	 */
	public long insertItem(IncidentReportRoundtypes item, boolean applyIds) {

		if (applyIds) {
			IncidentReportRoundtypes existingItem = getItem(item.getRid());
			if (existingItem != null) {
				long id = updateItem(existingItem.getId(), item);
				if (id > 0)
					return existingItem.getId();
				else
					return 0;
			}
		}

		ContentValues values = getContentValues(item);

		// Returns the row id of the new row.
		return mDatabase.getDatabase().insert("incident_report_roundtypes", null, values);
	}

	/**
	 * Maps every row from the first, leaving the cursor open after the last row; the caller closes
	 * it.
	 */
	public List<IncidentReportRoundtypes> cursorToList(Cursor cursor) {
		List<IncidentReportRoundtypes> al = new ArrayList<IncidentReportRoundtypes>();
		cursor.moveToFirst();
		// iterate over the results and write them to a list of round types
		while (!cursor.isAfterLast()) {
			IncidentReportRoundtypes item = cursorToObject(cursor);
			al.add(item);
			cursor.moveToNext();
		}
		return al;
	}

	/**
	 * Public wrapper over the private mapping; it reads the current row without moving the cursor.
	 */
	public IncidentReportRoundtypes getObjectFromCursor(Cursor cursor) {
		return cursorToObject(cursor);
	}

	private IncidentReportRoundtypes cursorToObject(Cursor cursor) {
		IncidentReportRoundtypes item = new IncidentReportRoundtypes();

		item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		item.setRid(cursor.getInt(cursor.getColumnIndex("id")));
		item.setListId(cursor.getInt(cursor.getColumnIndex("list_id")));
		item.setRoundtypeId(cursor.getInt(cursor.getColumnIndex("roundtype_id")));

		return item;
	}

	/**
	 * Looks up by rid (the id column), not by _id. Rid 0 returns null without a query, and only
	 * the first match is mapped.
	 */
	public IncidentReportRoundtypes getItem(long rid) {
		IncidentReportRoundtypes item = null;
		if (rid == 0)
			return null;

		Cursor c = mDatabase.getDatabase().query("incident_report_roundtypes",
				ALL, "id" + "= ?",
				new String[] { Long.toString(rid) }, null, null, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				item = cursorToObject(c);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			c.close();
		}
		return item;
	}


	/**
	 * Only negative values are rejected, so 0 is queried like any other round type; if several
	 * rows share it, the first one is returned.
	 */
	public IncidentReportRoundtypes getItemByRoundTypeId(long roundTypeId) {
		IncidentReportRoundtypes item = null;
		if (roundTypeId < 0)
			return null;

		Cursor c = mDatabase.getDatabase().query("incident_report_roundtypes",
				ALL, "roundtype_id" + "= ?",
				new String[] { Long.toString(roundTypeId) }, null, null, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				item = cursorToObject(c);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			c.close();
		}
		return item;
	}


}
