/*
 * Stores, finds and deletes rows of the object table in a SQLCipher database, converting each row
 * to and from an Object. Writes build ContentValues with getContentValues, and every read turns
 * cursor rows back into Objects through cursorToObject. Most lookups build an ObjectFilter, which
 * first adds region and location conditions taken from the database's current location
 * authorizations; they then add their own key condition and pass the combined WHERE text and bound
 * arguments to query. The full-object read instead runs a joined raw query that also returns
 * relation and location names, which cursorToObject picks up only when those columns exist.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.Object;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ObjectDatasource {

	private static String TAG = "ObjectDatasource";

	// Database fields
	private Database mDatabase;
    public static final String TABLE = "object";

	/**
	 * Columns read by the filtered queries; cursorToObject looks each one up by name, so their
	 * order here does not matter, and the joined name columns are absent from this list.
	 */
	private String[] ALL = { "_id", "id", "barcode", "nfccode",
			"barcodeconversion", "description", "end_date", "keydata",
			"last_update", "latitude", "location_id", "longitude", "notes",
			"object_name", "object_number", "object_type", "paccode",
			"relation_id", "start_date", "status", "region_id",
			"location_last_update", "object_image_ids",
			"last_report_history_update" };

	public ObjectDatasource(Database database) {
		mDatabase = database;
	}

	/**
	 * The filter is built with authorizations only, so every authorized row is returned; if
	 * reading a row throws, the error is logged and the rows read so far are returned.
	 */
	public List<Object> getAllObjects() {
		List<Object> objects = new ArrayList<Object>();
		SQLiteDatabase db = mDatabase.getDatabase();
		ObjectFilter filter = new ObjectFilter();
		Cursor cursor = db.query(TABLE, ALL, filter.getWhere(),
				filter.getWhereArgs(), null, null, null);
		if (cursor != null) {
			try {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Object object = cursorToObject(cursor);
					objects.add(object);
					cursor.moveToNext();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
		}
		return objects;
	}

	/**
	 * Removes every row with no condition, regardless of authorization; failures are logged and
	 * not rethrown.
	 */
	public void deleteAll() {

		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete(TABLE, null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Leaves out "_id", so insert lets the database assign it and updateObject never changes it;
	 * the rid goes into "id".
	 */
	private ContentValues getContentValues(Object object) {
		ContentValues values = new ContentValues();
		values.put("id", object.getRid());
		values.put("barcode", object.getBarcode());
		values.put("nfccode", object.getNFCCode());
		values.put("barcodeconversion",
				object.getBarcodeConversion());
		values.put("description", object.getDescription());
		values.put("end_date", object.getEndDate());
		values.put("keydata", object.getKeyData());
		values.put("last_update", object.getLastUpdate());
		values.put("latitude", object.getLatitude());
		values.put("location_id", object.getLocationId());
		values.put("longitude", object.getLongitude());
		values.put("notes", object.getNotes());
		values.put("object_name", object.getObjectName());
		values.put("object_number", object.getObjectNumber());
		values.put("object_type", object.getObjectType());
		values.put("paccode", object.getPacCode());
		values.put("relation_id", object.getRelationId());
		values.put("start_date", object.getStartDate());
		values.put("status", object.getStatus());
		values.put("region_id", object.getRegionId());
		values.put("location_last_update",
				object.getLocationLastUpdate());
		values.put("object_image_ids", object.getObjectImageIds());
		values.put("last_report_history_update",
				object.getLastReportHistoryUpdate());
		return values;
	}

	/**
	 * Matches on the local "_id", not the rid, rewrites every mapped column and returns the number
	 * of rows changed.
	 */
	public long updateObject(long id, Object object) {
		ContentValues values = getContentValues(object);
		return mDatabase.getDatabase().update(TABLE, values, "_id= ?",
				new String[] { Long.toString(id) });
	}

	/**
	 * With checkExists, looks up the rid without the authorization filter, so a stored row outside
	 * the current regions is still updated rather than duplicated.
	 */
	public long insertObject(Object object, boolean checkExists) {

		if (checkExists) {
			Object exists = getObjectByRid(object.getRid(), true);
			if (exists != null) {
				// Keeps the stored history timestamp so that updateObject, which writes every
				// column, does not overwrite it with the incoming object's value.
				object.setLastReportHistoryUpdate(exists
						.getLastReportHistoryUpdate());
				long success = updateObject(exists.getId(), object);
				// Returns the existing "_id" when the update changed a row and 0 when it changed
				// none; only a missing match reaches the insert below.
				if (success > 0) {
					return exists.getId();
				} else {
					return 0;
				}
			}
		}

		ContentValues values = getContentValues(object);
		return mDatabase.getDatabase().insert(TABLE, null, values);
	}

	/**
	 * Deletes by local "_id" only; failures are logged and swallowed.
	 */
	public void deleteObject(long id) {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete(TABLE, "_id= ?", new String[] { Long.toString(id) });
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	// Returns list of objects from the provided cursor
	public List<Object> cursorToList(Cursor cursor) {
		// Does not close or reposition the cursor afterwards; callers own it. An empty cursor
		// gives an empty list because isAfterLast is true at once.
		if (cursor == null) {
			return null;
		}
		List<Object> objects = new ArrayList<Object>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Object object = cursorToObject(cursor);
			objects.add(object);
			cursor.moveToNext();
		}
		return objects;
	}
	
	// Creates an object from the current row of the provided cursor
	public Object getObjectFromCursor(Cursor cursor) {
		return cursorToObject(cursor);
	}

	// Creates a object from the provided cursor
	private Object cursorToObject(Cursor cursor) {
		Object object = new Object();
		object.setId(cursor.getLong(cursor
				.getColumnIndex("_id")));
		object.setRid(cursor.getLong(cursor
				.getColumnIndex("id")));
		object.setBarcode(cursor.getString(cursor
				.getColumnIndex("barcode")));
		object.setNFCCode(cursor.getString(cursor
				.getColumnIndex("nfccode")));
		object.setBarcodeConversion(cursor.getString(cursor
				.getColumnIndex("barcodeconversion")));
		object.setDescription(cursor.getString(cursor
				.getColumnIndex("description")));
		object.setEndDate(cursor.getString(cursor
				.getColumnIndex("end_date")));
		object.setKeyData(cursor.getString(cursor
				.getColumnIndex("keydata")));
		object.setLastUpdate(cursor.getString(cursor
				.getColumnIndex("last_update")));
		object.setLatitude(cursor.getDouble(cursor
				.getColumnIndex("latitude")));
		object.setLocationId(cursor.getLong(cursor
				.getColumnIndex("location_id")));
		object.setLongitude(cursor.getDouble(cursor
				.getColumnIndex("longitude")));
		object.setNotes(cursor.getString(cursor
				.getColumnIndex("notes")));
		object.setObjectName(cursor.getString(cursor
				.getColumnIndex("object_name")));
		object.setObjectNumber(cursor.getString(cursor
				.getColumnIndex("object_number")));
		object.setObjectType(cursor.getInt(cursor
				.getColumnIndex("object_type")));
		object.setPacCode(cursor.getString(cursor
				.getColumnIndex("paccode")));
		object.setRelationId(cursor.getLong(cursor
				.getColumnIndex("relation_id")));
		object.setStartDate(cursor.getString(cursor
				.getColumnIndex("start_date")));
		object.setStatus(cursor.getInt(cursor
				.getColumnIndex("status")));
		object.setRegionId(cursor.getLong(cursor
				.getColumnIndex("region_id")));
		object.setLocationLastUpdate(cursor.getString(cursor
				.getColumnIndex("location_last_update")));
		object.setObjectImageIds(cursor.getString(cursor
				.getColumnIndex("object_image_ids")));
		object.setLastReportHistoryUpdate(cursor.getString(cursor
				.getColumnIndex("last_report_history_update")));
		// These four name columns exist only in the result of getFullObjectQuery; the presence
		// checks let the same mapper serve plain table queries, where the setters are skipped.
		if (Arrays.asList(cursor.getColumnNames()).contains(
				"relation_name")) {
			object.setRelationName(cursor.getString(cursor
					.getColumnIndex("relation_name")));
		}

		if (Arrays.asList(cursor.getColumnNames()).contains(
				"relation_number")) {
			object.setRelationNumber(cursor.getString(cursor
					.getColumnIndex("relation_number")));
		}

		if (Arrays.asList(cursor.getColumnNames()).contains(
				"location_name")) {
			object.setLocationName(cursor.getString(cursor
					.getColumnIndex("location_name")));
		}

		if (Arrays.asList(cursor.getColumnNames()).contains(
				"location_number")) {
			object.setLocationNumber(cursor.getString(cursor
					.getColumnIndex("location_number")));
		}

		return object;
	}

	/**
	 * An id of 0 is treated as no object; otherwise only the first authorized row with that "_id"
	 * is mapped.
	 */
	public Object getObject(long objectId) {
		if (objectId == 0) {
			return null;
		}
		ObjectFilter filter = new ObjectFilter();
		filter.addFilter("_id", objectId);

		Cursor cursor = mDatabase.getDatabase().query(TABLE, ALL,
				filter.getWhere(), filter.getWhereArgs(), null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursorToObject(cursor);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}
		return null;
	}
 
	/**
	 * Without names, this is getObject and keeps the authorization filter; the joined query adds
	 * no authorization conditions.
	 */
	public Object getFullObject(long objectId, boolean withNames) {
		if (objectId == 0) {
			return null;
		}

		if (!withNames) {
			return getObject(objectId);
		} else {
			// Both joins are inner, so an object whose relation_id or location_id has no matching
			// row yields no result and null is returned.
			Cursor cursor = mDatabase.getDatabase().rawQuery(
					getFullObjectQuery(), new String[] { Long.toString(objectId) });
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						return cursorToObject(cursor);
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				} finally {
					cursor.close();
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the authorization filter by default.
	 */
	public Object getObjectByRid(long rid) {
		return getObjectByRid(rid, false);
	}

	public Object getObjectByRid(long rid, boolean ignoreAuthorization) {
		if (rid == 0) {
			return null;
		}
		ObjectFilter filter = new ObjectFilter();
		// Clearing removes the region and location conditions the constructor added, leaving only
		// the rid match.
		if (ignoreAuthorization) {
			filter.clearFilter();
		}
		filter.addFilter("id", rid);

		Cursor cursor = mDatabase.getDatabase().query(TABLE, ALL,
				filter.getWhere(), filter.getWhereArgs(), null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursorToObject(cursor);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	// Matches either the barcode or its conversion
	public Object getObjectByBarcode(String barcode) {
		// The barcode must not be null, since compareTo would throw; an empty string returns null
		// without a query.
		if (barcode.compareTo("") == 0)
			return null;

		ObjectFilter filter = new ObjectFilter();
		// Both placeholders get the same value, one for each column; getWhere wraps this OR in
		// parentheses so the AND with the authorization clauses does not change its meaning.
		filter.addFilterString("barcode = ? OR "
				+ "barcodeconversion = ?", new String[] {
				barcode, barcode });

		Cursor cursor = mDatabase.getDatabase().query(TABLE, ALL,
				filter.getWhere(), filter.getWhereArgs(), null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursorToObject(cursor);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}
		return null;

	}

	/**
	 * Keeps the authorization filter by default.
	 */
	public Object getObjectByNFCTag(String nfcCode) {
		return getObjectByNFCTag(nfcCode, false);
	}

	public Object getObjectByNFCTag(String nfcCode, boolean ignoreAuthorization) {
		if (nfcCode.compareTo("") == 0) {
			return null;
		}

		SQLiteDatabase database = mDatabase.getDatabase();
		// Returns null when the database is closed instead of letting the query fail.
		if (!database.isOpen()) {
			return null;
		}

		ObjectFilter filter = new ObjectFilter();
		if (ignoreAuthorization) {
			filter.clearFilter();
		}

		filter.addFilter("nfccode", nfcCode);

		Cursor cursor = database.query(TABLE, ALL, filter.getWhere(),
				filter.getWhereArgs(), null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursorToObject(cursor);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Uses no ObjectFilter, so no authorization conditions apply, and returns null rather than an
	 * empty list when nothing matches.
	 */
	public List<Object> getLocationObjects(long locationId) {
		if (locationId == 0) {
			return null;
		}

		Cursor cursor = mDatabase.getDatabase().query(TABLE, ALL,
				"location_id" + "= ?",
				new String[] { Long.toString(locationId) }, null, null, null);

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					List<Object> objects = cursorToList(cursor);
					return objects;
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Picks objects whose rid appears as object_id in planningcontractobject for the given
	 * contract; like getLocationObjects it adds no authorization conditions and returns null when
	 * nothing matches.
	 */
	public List<Object> getContractObjects(long contractId) {
		if (contractId == 0) {
			return null;
		}

		String query = "select * from " + 
				ObjectDatasource.TABLE + " where " + 
				"id" + " in (select " + 
				" object_id" + " from " + 
				"planningcontractobject" + " where " + 
				"contract_id" + " = ?)";

		Cursor cursor = mDatabase.getDatabase().rawQuery(query, new String[] { Long.toString(contractId) });

		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					List<Object> objects = cursorToList(cursor);
					return objects;
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Matches on the rid column "id", not "_id", and returns the number of rows changed; a rid of
	 * 0 changes nothing and returns 0.
	 */
	public int updateObjectLastReportHistoryUpdate(long rid,
			String lastReportHistoryUpdate) {
		if (rid == 0) {
			return 0;
		}
		ContentValues values = new ContentValues();
		values.put("last_report_history_update",
				lastReportHistoryUpdate);
		return mDatabase.getDatabase().update(TABLE, values, "id=?",
				new String[] { Long.toString(rid) });
	}

	/**
	 * Sorts ascending on last_report_history_update and maps the first row, so the object with the
	 * smallest value, or a NULL one, since SQLite sorts NULLs first, is returned.
	 */
	public Object getObjectWithLastObjectReportUpdateForLocationId(
			long locationId) {
		if (locationId == 0) {
			return null;
		}
		ObjectFilter filter = new ObjectFilter();
		filter.addFilter("location_id", locationId);

		Cursor cursor = mDatabase.getDatabase().query(TABLE, ALL,
				filter.getWhere(), filter.getWhereArgs(), null, null,
				"last_report_history_update" + " ASC");
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					return cursorToObject(cursor);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The alias relation_number exposes rel.relation_id, and the single placeholder takes the
	 * object's local "_id".
	 */
	private String getFullObjectQuery() {
		String query = "";
		query += "SELECT" + "\n";
		query += "\tobj.*," + "\n";
		query += "\trel.relation_id AS relation_number," + "\n";
		query += "\trel.relation_name," + "\n";
		query += "\tloc.location_number," + "\n";
		query += "\tloc.location_name" + "\n";
		query += "FROM" + "\n";
		query += "\t" + ObjectDatasource.TABLE + " AS obj" + "\n";
		query += "JOIN relation AS rel ON rel.id = obj.relation_id" + "\n";
		query += "JOIN location AS loc ON loc.id = obj.location_id" + "\n";
		query += "WHERE" + "\n";
		query += "\tobj._id = ?";
		return query;
	}

	/**
	 * Inner class so its constructor can read the enclosing datasource's mDatabase; WHERE clauses
	 * and their bound arguments are kept in two parallel lists.
	 */
	private class ObjectFilter {

		private List<String> where = new ArrayList<String>();
		private List<String> whereArgs = new ArrayList<String>();

		public ObjectFilter() {
			// With no authorizations, the filter starts empty. Otherwise the region and location
			// lists are pasted into the clause text, not bound, so they must already be
			// comma-separated SQL values.
			if (mDatabase.getCurrentLocationAuthorizations() != null) {
				String regionIds = mDatabase.getCurrentLocationAuthorizations()
						.getRegionIds();
				where.add("region_id" + " IN (" + regionIds + ")");
				// A value of 1 means every location is allowed except the listed invisible ones,
				// and an empty list adds nothing; any other value limits rows to the listed
				// visible locations.
				if (mDatabase.getCurrentLocationAuthorizations()
						.getUnspecifiedLocationsVisible() == 1) {
					String invisibleLocations = mDatabase
							.getCurrentLocationAuthorizations()
							.getInvisibleLocations();
					if (!invisibleLocations.isEmpty()) {
						where.add("location_id" + " NOT IN ("
								+ invisibleLocations + ")");
					}
				} else {
					String visibleLocations = mDatabase
							.getCurrentLocationAuthorizations()
							.getVisibleLocations();
					where.add("location_id" + " IN ("
							+ visibleLocations + ")");
				}
			}
		}

		/**
		 * Replaces both lists, dropping any clauses and arguments added so far, so callers clear
		 * before adding their own conditions.
		 */
		public void clearFilter() {
			where = new ArrayList<String>();
			whereArgs = new ArrayList<String>();
		}

		public void addFilter(String column, String value) {
			where.add(column + " = ?");
			whereArgs.add(value);
		}

		public void addFilter(String column, long value) {
			where.add(column + " = ?");
			whereArgs.add(Long.toString(value));
		}

		/**
		 * The clause's placeholder count must equal the length of values, which are appended in
		 * order.
		 */
		public void addFilterString(String column, String[] values) {
			where.add(column);
			for (String value : values) {
				whereArgs.add(value);
			}
		}

		public void addFilterString(String column) {
			where.add(column);
		}

		/**
		 * Joins clauses with AND, each in parentheses; for example "region_id IN (1,2)" and "id =
		 * ?" give "(region_id IN (1,2)) AND (id = ?)". An empty list yields an empty string.
		 */
		public String getWhere() {
			String where = "";
			for (String clause : this.where) {
				if (!where.isEmpty()) {
					where += " AND ";
				}
				where += "(" + clause + ")";
			}
			return where;
		}

		/**
		 * Arguments come out in the order they were added, matching the placeholders in getWhere's
		 * clause order.
		 */
		public String[] getWhereArgs() {
			String[] whereArgs = new String[this.whereArgs.size()];
			this.whereArgs.toArray(whereArgs);
			return whereArgs;
		}
	}
}
