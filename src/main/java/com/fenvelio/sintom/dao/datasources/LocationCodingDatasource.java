/*
 * Keeps LocationCoding records, each pairing a location id with a coding id, in the locationcoding
 * table. The id key is written from the object itself rather than assigned by the database. Every
 * write sets marked_for_delete to 0. A caller can therefore mark all rows with markAllForDelete,
 * write the rows still wanted (which clears their mark), then drop the rest with deleteAllMarked.
 * insertItem with applyIds updates the row sharing the item's id instead of adding another.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.LocationCoding;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class LocationCodingDatasource {

	private static String TAG = LocationCodingDatasource.class.getSimpleName();

	/**
	 * marked_for_delete is not projected, so the objects never carry the flag.
	 */
	private String[] ALL = {
			"id",
			"location_id",
			"coding_id"
	};

	private Database mDatabase;

	public LocationCodingDatasource(Database instance) {
		mDatabase = instance;
	}

	public List<LocationCoding> getAllObjects() {
		List<LocationCoding> al = new ArrayList<LocationCoding>();
		// Every row, in no set order.
		Cursor c = mDatabase.getDatabase().query("locationcoding", ALL, null, null, null, null, null);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					LocationCoding ai = cursorToObject(c);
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
			// Removes every row, marked or not.
			db.delete("locationcoding", null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * The id is written explicitly, and the mark is reset to 0 on every insert and update.
	 */
	private ContentValues getContentValues(LocationCoding item) {
		ContentValues values = new ContentValues();

		values.put("id", item.getId());
		values.put("location_id", item.getLocationId());
		values.put("coding_id", item.getCodingId());
		values.put("marked_for_delete", 0);

		return values;
	}

	public long updateItem(long itemId, LocationCoding item) {

		ContentValues values = getContentValues(item);

		// Matches rows on id and returns the count changed; because the values include id, the
		// row's id is rewritten to the item's.
		return mDatabase.getDatabase().update("locationcoding", values, "id" + "= ?",
				new String[] { Long.toString(itemId) });
	}

	/**
	 * For example, an item with id 12 and an existing row 12 updates that row and returns 12, or
	 * returns 0 if no row changed. Id 0 makes getItem return null, so the item is always inserted.
	 */
	public long insertItem(LocationCoding item, boolean applyIds) {

		if (applyIds) {
			LocationCoding existingItem = getItem(item.getId());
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
		return mDatabase.getDatabase().insert("locationcoding", null, values);
	}

	/**
	 * Maps every row from the first, leaving the cursor open after the last row; the caller closes
	 * it.
	 */
	public List<LocationCoding> cursorToList(Cursor cursor) {
		List<LocationCoding> al = new ArrayList<LocationCoding>();
		cursor.moveToFirst();
		// iterate over the results and write them to a list of location codings
		while (!cursor.isAfterLast()) {
			LocationCoding item = cursorToObject(cursor);
			al.add(item);
			cursor.moveToNext();
		}
		return al;
	}

	public LocationCoding getObjectFromCursor(Cursor cursor) {
		return cursorToObject(cursor);
	}

	private LocationCoding cursorToObject(Cursor cursor) {
		LocationCoding item = new LocationCoding();

		item.setId(cursor.getInt(cursor.getColumnIndex("id")));
		item.setLocationId(cursor.getInt(cursor.getColumnIndex("location_id")));
		item.setCodingId(cursor.getInt(cursor.getColumnIndex("coding_id")));

		return item;
	}

	/**
	 * Id 0 returns null without a query; only the first match is mapped.
	 */
	public LocationCoding getItem(long rid) {
		LocationCoding item = null;
		if (rid == 0)
			return null;

		Cursor c = mDatabase.getDatabase().query("locationcoding",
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

	public List<LocationCoding> getItemsForLocation(long locationId) {

		List<LocationCoding> al = new ArrayList<LocationCoding>();

		// Non-positive location ids return null, while a valid id with no rows returns an empty
		// list.
		if (locationId <= 0)
			return null;

		Cursor c = mDatabase.getDatabase().query("locationcoding",
				ALL, "location_id" + "= ?",
				new String[] { Long.toString(locationId) }, null, null, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					LocationCoding ai = cursorToObject(c);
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
	 * Flags every row and returns how many were changed.
	 */
	public int markAllForDelete() {
		SQLiteDatabase db = mDatabase.getDatabase();
		ContentValues values = new ContentValues();
		values.put("marked_for_delete", 1);
		return db.update("locationcoding", values,
				null, null);
	}

	public int deleteAllMarked() {
		// Deletes only rows flagged 1 and returns the count; rows written since the last mark hold
		// 0 and survive.
		return mDatabase.getDatabase().delete("locationcoding", "marked_for_delete" + "= ?",
				new String[] { "1" });
	}


}
