/*
 * Maps rows of the IncidentReportListReportAnswer table to and from IncidentReportListReportAnswer
 * objects through the SQLCipher database held by the given Database. Reads go through
 * cursorToObject, which finds each column by name. Writes go through getContentValues, which
 * leaves out _id so the database assigns it. insert with applyIds acts as an upsert keyed on the
 * pair report_id and dayreport_id. Query methods log cursor errors and close their cursors, while
 * update and insert have no catch of their own.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.IncidentReportListReportAnswer;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportListReportAnswerDatasource {

	/**
	 * Tag passed to every Log call, taken from the simple class name.
	 */
	private static String TAG = IncidentReportListReportAnswerDatasource.class
			.getSimpleName();

	public static final String TABLE = "IncidentReportListReportAnswer";

	/**
	 * Projection used by every query; a column left out here makes getColumnIndex return -1 in
	 * cursorToObject.
	 */
	private String[] ALL = { "_id", "report_id",
			"dayreport_id", "name",
			"report_date" };

	private Database mDatabase;

	public IncidentReportListReportAnswerDatasource(Database instance) {
		mDatabase = instance;
	}

	public List<IncidentReportListReportAnswer> getAll() {
		List<IncidentReportListReportAnswer> al = new ArrayList<IncidentReportListReportAnswer>();
		// No selection or ordering, so every row comes back in no set order.
		Cursor c = mDatabase.getDatabase().query(TABLE, ALL, null, null, null,
				null, null);
		if (c != null) {
			try {
				// On an empty result moveToFirst leaves the cursor after the last row, so the loop
				// is skipped and an empty list is returned.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					IncidentReportListReportAnswer ai = cursorToObject(c);
					al.add(ai);
					c.moveToNext();
				}
			} catch (Exception e) {
				// A failure partway through is logged, and the rows already mapped are still
				// returned.
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// Closing in finally releases the cursor even when mapping throws.
				c.close();
			}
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
			db.delete(TABLE, null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * _id is never put, so insert lets the database pick the key and update never changes a row's
	 * key.
	 */
	private ContentValues getContentValues(IncidentReportListReportAnswer item) {
		ContentValues values = new ContentValues();

		values.put("report_id", item.getReportId());
		values.put("dayreport_id", item.getDayReportId());
		values.put("name", item.getName());
		values.put("report_date", item.getReportDate());

		return values;
	}

	public long update(long itemId, IncidentReportListReportAnswer item) {

		ContentValues values = getContentValues(item);

		// Returns the number of rows changed, which is 0 when no row has that _id; insert relies
		// on this count.
		return mDatabase.getDatabase().update(TABLE, values, "_id" + "= ?",
				new String[] { Long.toString(itemId) });
	}

	/**
	 * With applyIds, a row already holding the same report_id and dayreport_id is updated instead
	 * of duplicated. For example, if row 7 holds report 3 and day report 2, inserting an item with
	 * 3 and 2 updates row 7 and returns 7, or returns 0 if no row changed. Without applyIds, or
	 * with no match, a new row is always added.
	 */
	public long insert(IncidentReportListReportAnswer item, boolean applyIds) {

		if (applyIds) {
			// This lookup returns null for report id 0, so such items always take the insert path.
			IncidentReportListReportAnswer existingItem = getByReportIdAndDayreportId(
					item.getReportId(), item.getDayReportId());

			if (existingItem != null) {
				long id = update(existingItem.getId(), item);
				if (id > 0) {
					return existingItem.getId();
				} else {
					return 0;
				}
			}
		}

		ContentValues values = getContentValues(item);

		// Returns the row id of the new row.
		return mDatabase.getDatabase().insert(TABLE, null, values);
	}

	/**
	 * Delete a record.
	 * 
	 * @param rid
	 *            The id of the record.
	 */
	public void delete(long rid) {
		SQLiteDatabase db = mDatabase.getDatabase();

		try {
			db.delete(TABLE, "_id" + "= ?",
					new String[] { Long.toString(rid) });

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Returns null for a null cursor; otherwise it maps every row from the first. The cursor is
	 * left open after the last row, and the caller must close it.
	 */
	public List<IncidentReportListReportAnswer> cursorToList(Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		List<IncidentReportListReportAnswer> al = new ArrayList<IncidentReportListReportAnswer>();
		cursor.moveToFirst();
		// iterate over the results and write them to a list of report answers
		while (!cursor.isAfterLast()) {
			IncidentReportListReportAnswer item = cursorToObject(cursor);
			al.add(item);
			cursor.moveToNext();
		}
		return al;
	}

	/**
	 * Reads only the current row and does not move the cursor, so the caller must position it
	 * first.
	 */
	public IncidentReportListReportAnswer cursorToObject(Cursor cursor) {
		IncidentReportListReportAnswer item = new IncidentReportListReportAnswer();

		item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		item.setReportId(cursor.getLong(cursor
				.getColumnIndex("report_id")));
		item.setDayReportId(cursor.getLong(cursor
				.getColumnIndex("dayreport_id")));
		item.setName(cursor.getString(cursor
				.getColumnIndex("name")));
		item.setReportDate(cursor.getString(cursor
				.getColumnIndex("report_date")));

		return item;
	}

	/**
	 * Get a report answer by its id.
	 * 
	 * @param id
	 *            The local id of the report answer.
	 * @return The report answer object.
	 */
	public IncidentReportListReportAnswer get(long id) {
		IncidentReportListReportAnswer item = null;
		// Id 0 is treated as no record and no query is run.
		if (id == 0) {
			return null;
		}

		Cursor c = mDatabase.getDatabase().query(TABLE, ALL, "_id" + "=?",
				new String[] { Long.toString(id) }, null, null, null);

		if (c != null) {
			try {
				// The count check keeps an empty cursor from being read; only the first matching
				// row is mapped.
				if (c.getCount() > 0) {
					c.moveToFirst();
					item = cursorToObject(c);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				c.close();
			}
		}
		return item;
	}

	/**
	 * Returns null for id 0; otherwise it returns a list, which is empty when nothing matches.
	 */
	public List<IncidentReportListReportAnswer> getByReportId(long id) {
		if (id == 0) {
			return null;
		}

		List<IncidentReportListReportAnswer> al = new ArrayList<IncidentReportListReportAnswer>();

		Cursor c = mDatabase.getDatabase().query(TABLE, ALL,
				"report_id" + "=?",
				new String[] { Long.toString(id) }, null, null, null);

		if (c != null) {
			try {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					IncidentReportListReportAnswer item = cursorToObject(c);
					al.add(item);
					c.moveToNext();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				c.close();
			}
		}
		return al;
	}

	/**
	 * Report id 0 returns null, but dayreportId 0 is matched literally; only the first row
	 * matching both ids is returned.
	 */
	public IncidentReportListReportAnswer getByReportIdAndDayreportId(long id,
			long dayreportId) {

		IncidentReportListReportAnswer item = null;

		if (id == 0) {
			return null;
		}

		Cursor c = mDatabase.getDatabase().query(TABLE, ALL,
				"report_id" + "=? AND "
						+ "dayreport_id" + "=?",
				new String[] { Long.toString(id), Long.toString(dayreportId) },
				null, null, null);

		if (c != null) {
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
		}
		return item;
	}

}
