/*
 * Stores and reads links between a relation, a location and a document in the relationdocument
 * table of the SQLCipher database, and fetches the database handle from the shared Database
 * wrapper on every call. Reads run a query, turn each row into a RelationDocument through
 * cursorToObject and close the cursor in a finally block. Writes build their values through
 * getContentValues, which leaves out the local _id. Each row carries two keys: _id, the local row
 * id, and id, read and written as the Did. During a sync, insertRelationDocument finds a row by id
 * and updates it by its _id instead of inserting a duplicate, and query and delete errors are
 * logged and swallowed while update and insert let exceptions through.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.RelationDocument;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/************************************************************//**
 * RelationDocument model datasource.
 ******************************************************************/
public class RelationDocumentDatasource {

	private Database mDatabase;
	private static String TAG = "RelationDocumentDatasource";
	public static final String TABLE = "relationdocument";
	/**
	 * Columns fetched by the row queries; cursorToObject looks each one up by name, so their order
	 * does not matter, but any column it reads must stay in this list.
	 */
	private String[] ALL = { "_id", "id", "relation_id", "location_id", "document_id",  "tab", "filename", "creation_date", "uploaded_by", "unique_document_id", "path", "name" };

	public RelationDocumentDatasource(Database database) {
		mDatabase = database;
	}

	/**
	 * Function returns all RelationDocument records.
	 */
	public List<RelationDocument> getAllRelationDocuments() {
		List<RelationDocument> items = new ArrayList<RelationDocument>();

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = db.query(TABLE, ALL, null, null, null, null, null);
		try {
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				RelationDocument rel = cursorToObject(cursor);
				items.add(rel);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			// A failure part way through is only logged, so the list may hold just the rows read
			// before it.
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Returns the documents linked to one relation and location on the given tab; the three
	 * numbers are bound as strings through ? placeholders.
	 */
	public List<RelationDocument> getRelationLocationDocuments(long relationId, long locationId, int tab) {
		List<RelationDocument> items = new ArrayList<RelationDocument>();

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = db.query(TABLE, ALL, "relation_id= ? AND location_id= ? AND tab= ?", new String[] { Long.toString(relationId), Long.toString(locationId), Integer.toString(tab) }, null,
				null, null);
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				RelationDocument rel = cursorToObject(cursor);
				items.add(rel);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return items;
	}

	/**
	 * Counts rows for a relation and location across all tabs; count(_id) is aliased to count so
	 * getColumnIndex can find it, and as an aggregate without grouping it yields one row even when
	 * nothing matches, giving 0.
	 */
	public int getRelationLocationDocumentCount(long relationId, long locationId) {
		int count = 0;
		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = db.query(TABLE, new String[] { "count(_id) as count" }, "relation_id= ? AND location_id= ?", new String[] { Long.toString(relationId), Long.toString(locationId) }, null, null, null);
		try {

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				count = cursor.getInt(cursor.getColumnIndex("count"));
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return count;
	}

	/**
	 * A null where clause matches every row, so the whole table is emptied.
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
	 * Deletes the rows of a relation and location whose id is not in the comma-separated except
	 * list; each non-blank trimmed part gets its own placeholder, so except "5, 7,,9" gives NOT IN
	 * (?,?,?) with arguments relationId, locationId, 5, 7, 9.
	 */
	public void deleteUnlinkedItems(long relationId, long locationId, String except) {
		SQLiteDatabase db = mDatabase.getDatabase();
		List<String> args = new ArrayList<String>();
		args.add(Long.toString(relationId));
		args.add(Long.toString(locationId));
		StringBuilder placeholders = new StringBuilder();
		if (except == null) {
			// With a null except the clause becomes id NOT IN (NULL), which in SQL is never true,
			// so no row is deleted.
			placeholders.append("NULL");
		} else {
			for (String part : except.split(",")) {
				String value = part.trim();
				// Blank parts from doubled or trailing commas are skipped so no empty value is
				// bound.
				if (value.length() == 0)
					continue;
				// A comma goes before every placeholder except the first.
				if (placeholders.length() > 0)
					placeholders.append(",");
				placeholders.append("?");
				args.add(value);
			}
		}
		String where = "relation_id = ? AND location_id = ? AND id NOT IN (" + placeholders + ")";
		try {
			db.delete(TABLE, where, args.toArray(new String[args.size()]));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Removes every row of the pair whatever its id or tab.
	 */
	public void deleteItems(long relationId, long locationId) {
		SQLiteDatabase db = mDatabase.getDatabase();
		String where = "relation_id = ? AND location_id = ?";
		try {
			db.delete(TABLE, where, new String[] { Long.toString(relationId), Long.toString(locationId) });
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Maps every column except _id, which the database assigns on insert and which update targets
	 * through its where clause instead.
	 */
	private ContentValues getContentValues(RelationDocument relation) {
		ContentValues values = new ContentValues();

		values.put("id", relation.getDid());
		values.put("relation_id", relation.getRelationId());
		values.put("location_id", relation.getLocationId());
		values.put("document_id", relation.getDocumentId());
		values.put("tab", relation.getTab());
		values.put("filename", relation.getFilename());
		values.put("creation_date", relation.getCreationDate());
		values.put("uploaded_by", relation.getUploadedBy());
		values.put("unique_document_id", relation.getUniqueDocumentId());
		values.put("path", relation.getPath());
		values.put("name", relation.getName());

		return values;
	}

	/**
	 * Overwrites the row with local _id equal to id and returns how many rows changed, 0 when none
	 * has that _id; exceptions are not caught here.
	 */
	public long updateRelationDocument(long id, RelationDocument relation) {
		ContentValues values = getContentValues(relation);

		SQLiteDatabase db = mDatabase.getDatabase();
		long updatedItems = db.update(TABLE, values, "_id= ?", new String[] { Long.toString(id) });

		return updatedItems;
	}

	public long insertRelationDocument(RelationDocument relationDocument, boolean isSyncing) {
		if (isSyncing) {
			RelationDocument cur = getRelationDocument(relationDocument.getDid());
			if (cur != null) {
				// Returns the existing local _id when a row changed and 0 when the update changed
				// none, which callers must read as failure.
				if (updateRelationDocument(cur.getId(), relationDocument) > 0)
					return cur.getId();
				else
					// update fail
					return 0;
			}
		}
		ContentValues values = getContentValues(relationDocument);
		SQLiteDatabase db = mDatabase.getDatabase();
		// Without a sync match a new row is always added, even if one with the same id already
		// exists.
		long insertId = db.insert(TABLE, null, values);
		return insertId;
	}

	/**
	 * The cursor must sit on a row and contain every column named here, as queries built from ALL
	 * do.
	 */
	private RelationDocument cursorToObject(Cursor cursor) {
		RelationDocument item = new RelationDocument();

		item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		item.setDid(cursor.getLong(cursor.getColumnIndex("id")));
		item.setRelationId(cursor.getLong(cursor.getColumnIndex("relation_id")));
		item.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
		item.setDocumentId(cursor.getLong(cursor.getColumnIndex("document_id")));
		item.setTab(cursor.getInt(cursor.getColumnIndex("tab")));
		item.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
		item.setCreationDate(cursor.getString(cursor.getColumnIndex("creation_date")));
		item.setUploadedBy(cursor.getLong(cursor.getColumnIndex("uploaded_by")));
		item.setUniqueDocumentId(cursor.getString(cursor.getColumnIndex("unique_document_id")));
		item.setPath(cursor.getString(cursor.getColumnIndex("path")));
		item.setName(cursor.getString(cursor.getColumnIndex("name")));

		return item;
	}

	public RelationDocument getRelationDocument(long did) {
		// A did of 0 counts as no id and returns null without querying.
		if (did == 0)
			return null;
		RelationDocument item = null;
		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query(TABLE, ALL, "id= ?", new String[] { Long.toString(did) }, null, null, null);
		try {
			// Only the first matching row is read; null comes back when none matches or the read
			// fails.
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

}
