/*
 * Reads and writes rows of the codingtypes table through the SQLiteDatabase of the Database passed
 * to the constructor, converting each row to a CodingTypes object and back. getContentValues and
 * cursorToObject map the same five columns by name. insertItem with checkIfExist chains getItem
 * into updateItem, giving an upsert keyed on id. Read and delete failures are logged and
 * swallowed, while update and insert let database exceptions reach the caller.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.CodingTypes;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class CodingTypesDatasource {
	private static String TAG = "CodingTypesDatasource";

	private Database mDatabase;
	/**
	 * Projection used by every query here; it must name each column cursorToObject reads, since
	 * getColumnIndex returns -1 for a column the cursor lacks.
	 */
	private String[] ALL = {
		"id", "coding_table", "coding_type", "description", "status"
	};

	public CodingTypesDatasource(Database db){
		this.mDatabase = db;
	}

	// get all CodingTypes as a list
	public List<CodingTypes> getAllObjects(){

		List<CodingTypes> list = new ArrayList<CodingTypes>();

		SQLiteDatabase db = this.mDatabase.getDatabase();

		Cursor cursor = db.query("codingtypes", ALL, null, null, null, null, null);

		try {
			// An empty table skips the loop and returns an empty list; an error partway through
			// keeps the rows already added.
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					CodingTypes c = cursorToObject(cursor);
					list.add(c);
					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			cursor.close();
		}

		return list;
	}

	public void deleteItem(int id) {

		SQLiteDatabase db = this.mDatabase.getDatabase();

		try {
			db.delete("codingtypes", "id= "+id, null);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	// deletes all records in codingtypes
	public void deleteAll() {

		SQLiteDatabase db = this.mDatabase.getDatabase();

		try {
			db.delete("codingtypes", null, null);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * The id column is included, so updateItem overwrites the stored id with the object's id when
	 * the two differ.
	 */
	private ContentValues getContentValues(CodingTypes c) {
		ContentValues values = new ContentValues();

		values.put("id", c.getId());
		values.put("coding_table", c.getCodingTable());
		values.put("coding_type", c.getCodingType());
		values.put("description", c.getDescription());
		values.put("status", c.getStatus());

		return values;
	}

	// update
	public long updateItem(long itemId, CodingTypes c) {

		ContentValues values = getContentValues(c);

		SQLiteDatabase db = mDatabase.getDatabase();
		// Returns the number of rows changed, so 0 means no row had that id.
		return db.update("codingtypes", values, "id= ?", new String[]{Long.toString(itemId)});
	}

	// insert item, or update it if it already exists and checkIfExist is set
	public long insertItem(CodingTypes item, boolean checkIfExist) {

		// Example: if id 7 is already stored, the row is updated and 7 is returned, or 0 if the
		// update touched no row; if id 7 is absent, or the id is 0 (which getItem rejects), a
		// plain insert follows.
		if (checkIfExist) {
			CodingTypes cur = getItem(item.getId());

			if (cur!=null) {
				if (updateItem(cur.getId(), item) > 0) {
					return cur.getId();
				} else {
					return 0;
				}
			}
		}

		ContentValues values = getContentValues(item);
		SQLiteDatabase db = mDatabase.getDatabase();

		long id = db.insert("codingtypes", null, values);
		return id;
	}

	// get a list of CodingTypes from a cursor
	public List<CodingTypes> cursorToList(Cursor cursor) {

		List<CodingTypes> list = new ArrayList<CodingTypes>();

		// Starts from the first row whatever the cursor's position and does not close the cursor,
		// so the caller keeps ownership; an empty cursor yields an empty list.
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			list.add(cursorToObject(cursor));
			cursor.moveToNext();
		}

		return list;
	}

	// get a CodingTypes object from a cursor
	public CodingTypes getObjectFromCursor(Cursor c) {
		// Reads the row at the cursor's current position, so the caller must already have moved
		// the cursor onto a row.
		return cursorToObject(c);
	}

	// get CodingTypes from a cursor
	private CodingTypes cursorToObject(Cursor cursor) {

		CodingTypes newCT = new CodingTypes();

		newCT.setId(cursor.getInt(cursor.getColumnIndex("id")));
		newCT.setCodingTable(cursor.getString(cursor.getColumnIndex("coding_table")));
		newCT.setCodingType(cursor.getString(cursor.getColumnIndex("coding_type")));
		newCT.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		newCT.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

		return newCT;
	}

	// get CodingTypes
	public CodingTypes getItem(long id) {

		CodingTypes item = null;

		// Id 0 counts as no item and returns null without a query.
		if (id==0) {
			return null;
		}

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = db.query("codingtypes", ALL, "id= ?", new String[] { Long.toString(id) }, null, null, null);

		try {
			// Only the first matching row is returned.
			if (cursor.getCount()>0) {
				cursor.moveToFirst();
				item = cursorToObject(cursor);
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			cursor.close();
		}

		return item;
	}
}
