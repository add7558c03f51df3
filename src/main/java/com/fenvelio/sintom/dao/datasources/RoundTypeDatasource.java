/*
 * Reads and writes round type rows in the roundtypes table of the database that the Database
 * wrapper supplies. Each query method builds a selection or raw SQL, walks the cursor and turns
 * each row into a RoundType through cursorToObject. It closes the cursor in a finally block and
 * logs, rather than throws, any error raised while reading. Writes go through getContentValues,
 * which uses the same ALL column names, so reads and writes share one column list. The queries
 * that carry a count add a list_count column, which cursorToObject picks up when present and sets
 * to 0 otherwise.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RoundTypeDatasource {
	/**
	 * Column names used both to select and to write. getContentValues and cursorToObject address
	 * them by position, so changing the order here changes which RoundType property lands in which
	 * column.
	 */
	private final String[] ALL = {"code", "name", "notification", "timeout", "round_enabled", "report_enabled", "quick_report_type_id"};
	private static final String TAG = "RoundTypeDatasource";

	private final Database mDatabase;

	public RoundTypeDatasource(Database db) {
		this.mDatabase = db;
	}

	public List<RoundType> getAllObjects() {
		List<RoundType> rts = new ArrayList<RoundType>();

		// With no selection this returns every row, enabled or not.
		Cursor cursor = mDatabase.getDatabase().query("roundtypes", ALL, null, null, null, null, null);
		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						RoundType rt = cursorToObject(cursor);
						rts.add(rt);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				// Errors are only logged. The list returned then holds the rows converted before
				// the failure, possibly none.
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return rts;
	}

	public List<RoundType> getActiveRoundTypes(boolean withIncidentReportListCount) {
		// -1 means no code filter. The overload below treats any negative code the same way.
		int roundTypeCode = -1;
		return getActiveRoundTypes(withIncidentReportListCount, roundTypeCode);
	}

	/**
	 * Returns round types with round_enabled = 1, optionally limited to one code and optionally
	 * carrying a list_count. For example, roundTypeCode 5 without counts queries with
	 * "round_enabled= 1 AND code= ?" and the argument "5".
	 */
	public List<RoundType> getActiveRoundTypes(boolean withIncidentReportListCount, int roundTypeCode) {

		List<RoundType> rts = new ArrayList<RoundType>();

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = null;

		if (withIncidentReportListCount) {
			if (roundTypeCode > -1) {
				// The correlated subquery counts incident report lists with status 1 that are
				// linked to this round type through incident_report_roundtypes and have
				// start_round, end_round or shift_report set. That count becomes list_count on the
				// row.
				cursor = db.rawQuery("SELECT rt.*, (SELECT count(irl.id) FROM incident_report_list AS irl LEFT JOIN incident_report_roundtypes AS irr ON irr.roundtype_id = rt.code WHERE irr.list_id = irl.id AND (irl.start_round = 1 OR irl.end_round = 1 OR irl.shift_report = 1) AND irl.status = 1 ) AS list_count FROM roundtypes AS rt WHERE rt.round_enabled = 1 AND rt.code = ?", new String[]{Integer.toString(roundTypeCode)});
			} else {
				// Same query without the code filter, so every enabled round type gets its own
				// count.
				cursor = db.rawQuery("SELECT rt.*, (SELECT count(irl.id) FROM incident_report_list AS irl LEFT JOIN incident_report_roundtypes AS irr ON irr.roundtype_id = rt.code WHERE irr.list_id = irl.id AND (irl.start_round = 1 OR irl.end_round = 1 OR irl.shift_report = 1) AND irl.status = 1 ) AS list_count FROM roundtypes AS rt WHERE rt.round_enabled = 1", null);

			}
		} else {
			List<String> params = new ArrayList<String>();
			String selection = "round_enabled= 1";
			if (roundTypeCode > -1) {
				selection = selection + " AND code= ?";
				params.add(Integer.toString(roundTypeCode));
			}
			// An empty params list gives a zero-length argument array, which matches a selection
			// that has no placeholder.
			String[] selectionParams = new String[params.size()];
			params.toArray(selectionParams);
			cursor = db.query("roundtypes", ALL, selection, selectionParams, null, null, null);
		}

		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						RoundType rt = cursorToObject(cursor);
						rts.add(rt);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return rts;
	}

	public List<RoundType> getActiveReportTypes(boolean withIncidentReportListCount) {
		int roundTypeCode = -1;
		return getActiveReportTypes(withIncidentReportListCount, roundTypeCode);
	}

	/**
	 * Mirrors getActiveRoundTypes but filters on report_enabled, and its list_count counts only
	 * active lists with the report flag set.
	 */
	public List<RoundType> getActiveReportTypes(boolean withIncidentReportListCount, int roundTypeCode) {
		List<RoundType> rts = new ArrayList<RoundType>();

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = null;

		if (withIncidentReportListCount) {
			List<String> params = new ArrayList<String>();
			String selection = "SELECT rt.*,( SELECT count(irl.id) FROM incident_report_list AS irl " +
					"LEFT JOIN incident_report_roundtypes AS irr ON irr.roundtype_id = rt.code " +
					"WHERE irr.list_id = irl.id AND (irl.report = 1) AND irl.status = 1 ) AS list_count " +
					" FROM roundtypes AS rt WHERE rt.report_enabled = 1";
			// The placeholder is appended only together with its argument, which keeps the SQL and
			// selectionParams in step.
			if (roundTypeCode > -1) {
				selection = selection + " AND rt.code = ?";
				params.add(Integer.toString(roundTypeCode));
			}
			String[] selectionParams = new String[params.size()];
			params.toArray(selectionParams);
			cursor = db.rawQuery(selection, selectionParams);
		} else {
			List<String> params = new ArrayList<String>();
			String selection = "report_enabled= 1";
			if (roundTypeCode > -1) {
				selection = selection + " AND code= ?";
				params.add(Integer.toString(roundTypeCode));
			}
			String[] selectionParams = new String[params.size()];
			params.toArray(selectionParams);
			cursor = db.query("roundtypes", ALL, selection, selectionParams, null, null, null);
		}

		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						RoundType rt = cursorToObject(cursor);
						rts.add(rt);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return rts;
	}


	/**
	 * Both flags must equal 1, so a round type with notifications but round_enabled 0 is left out.
	 */
	public List<RoundType> getActiveRoundTypesWithNotification() {
		List<RoundType> rts = new ArrayList<RoundType>();

		SQLiteDatabase db = mDatabase.getDatabase();
		String selection = "round_enabled= 1 AND notification= 1";
		Cursor cursor = db.query("roundtypes", ALL, selection, null, null, null, null);
		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						RoundType rt = cursorToObject(cursor);
						rts.add(rt);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return rts;
	}

	public void deleteAll() {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			// Removes every round type. A failure is logged and the method returns normally.
			db.delete("roundtypes", null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private ContentValues getContentValues(RoundType rt) {
		ContentValues values = new ContentValues();
		values.put(ALL[0], rt.getCode());
		values.put(ALL[1], rt.getName());
		// Booleans are stored as 1 or 0, the form cursorToObject expects back.
		values.put(ALL[2], rt.getNotificationEnabled() ? 1 : 0);
		values.put(ALL[3], rt.getNotificationTimeout());
		values.put(ALL[4], rt.getRoundEnabled() ? 1 : 0);
		values.put(ALL[5], rt.getReportEnabled() ? 1 : 0);
		values.put(ALL[6],rt.getQuickReportTypeId());
		return values;
	}

	/**
	 * Matches rows by their name column, not by code, and returns the number of rows changed.
	 * Every row sharing that name receives the same values, including the code from rt.
	 */
	public long updateItem(String groupName, RoundType rt) {
		ContentValues values = getContentValues(rt);
		Database database = mDatabase;
		SQLiteDatabase db = database.getDatabase();
		long result = db.update("roundtypes", values, "name= ?", new String[]{groupName});
		return result;
	}

	/**
	 * With deleteDuplicate set and a row already stored under rt's code, that row is overwritten
	 * in place and the code is returned, or 0 if no row changed. Otherwise a new row is inserted
	 * and db.insert's result is returned.
	 */
	public long insertItem(RoundType rt, boolean deleteDuplicate) {
		if(deleteDuplicate){
			RoundType dupe = getItem(rt.getCode());

			if (dupe != null) {
				// The code in the where clause comes from the stored duplicate, which equals
				// rt.getCode() because getItem searched by that code.
				long affectedRows = mDatabase.getDatabase().update("roundtypes", getContentValues(rt), "code= ?", new String[]{Long.toString(dupe.getCode())});
				if(affectedRows>0){
					return dupe.getCode();
				} else {
					return 0;
				}
			}
		}
		ContentValues values = getContentValues(rt);
		Database database = mDatabase;
		SQLiteDatabase db = database.getDatabase();
		long result = db.insert("roundtypes", null, values);
		return result;
	}

	/**
	 * Reads from the first row to the end and leaves the cursor open for the caller to close. An
	 * empty cursor yields an empty list.
	 */
	public List<RoundType> cursorToList(Cursor cursor) {
		List<RoundType> list = new ArrayList<RoundType>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RoundType device = cursorToObject(cursor);
			list.add(device);
			cursor.moveToNext();
		}
		return (list);
	}

	/**
	 * Converts only the row the cursor currently points to and does not move it, so the caller
	 * must position the cursor first.
	 */
	public RoundType getObjectFromCursor(Cursor cursor) {
		return cursorToObject(cursor);
	}

	/**
	 * Expects every ALL column in the cursor, as both the table queries and the rt.* raw queries
	 * supply.
	 */
	private RoundType cursorToObject(Cursor cursor) {
		RoundType rt = new RoundType();
		rt.setName(cursor.getString(cursor
				.getColumnIndex(ALL[1])));
		rt.setCode(cursor.getLong(cursor.getColumnIndex(ALL[0])));
		long notificationEnabled = cursor.getLong(cursor.getColumnIndex(ALL[2]));
		// Only the exact value 1 counts as true. A stored 0, 2 or any other number reads as false.
		if(notificationEnabled ==1){
			rt.setNotificationEnabled(true);
		} else {
			rt.setNotificationEnabled(false);
		}
		rt.setNotificationTimeout(cursor.getLong(cursor.getColumnIndex(ALL[3])));
		long roundEnabled = cursor.getLong(cursor.getColumnIndex(ALL[4]));
		if(roundEnabled ==1){
			rt.setRoundEnabled(true);
		} else {
			rt.setRoundEnabled(false);
		}
		long reportEnabled = cursor.getLong(cursor.getColumnIndex(ALL[5]));
		if(reportEnabled ==1){
			rt.setReportEnabled(true);
		} else {
			rt.setReportEnabled(false);
		}
		rt.setQuickReportTypeId(cursor.getLong(cursor.getColumnIndex(ALL[6])));
		// Only the raw queries run with withIncidentReportListCount return list_count. Plain table
		// queries lack the column, so the count falls back to 0.
		if(cursor.getColumnIndex("list_count") > -1) {
			rt.setIncidentReportListCount(cursor.getInt(cursor.getColumnIndex("list_count")));
		} else {
			rt.setIncidentReportListCount(0);
		}
		return rt;
	}

	public RoundType getItem(long l) {
		// A negative code returns null without a query. Code 0 is still looked up.
		if(l<0) return null;
		RoundType rt = null;
		SQLiteDatabase db = mDatabase.getDatabase();
		String selection = "code= ?";
		String[] selectionParams = {Long.toString(l)};
		Cursor cursor = db.query("roundtypes", ALL, selection, selectionParams, null, null, null);
		if (cursor != null) {
			try {
				// If several rows share the code, only the first one returned is used.
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					rt = cursorToObject(cursor);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return rt;
	}

	/**
	 * Same lookup as getItem, but it matches only when report_enabled = 1, so a stored code with
	 * reports disabled gives null.
	 */
	public RoundType getReportType(long roundTypeId) {
		if(roundTypeId<0) return null;
		RoundType rt = null;
		SQLiteDatabase db = mDatabase.getDatabase();
		String selection = "code= ? AND report_enabled= 1";
		String[] selectionParams = {Long.toString(roundTypeId)};
		Cursor cursor = db.query("roundtypes", ALL, selection, selectionParams, null, null, null);
		if (cursor != null) {
			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					rt = cursorToObject(cursor);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return rt;
	}
}
