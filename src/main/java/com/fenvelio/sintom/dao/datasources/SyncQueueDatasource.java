/*
 * Stores and reads rows of the syncqueue table through the SQLCipher database that the Database
 * wrapper hands out. Each row holds a JSON payload, a numeric type, a client id, a sync_status, a
 * retry count and the last error. Query methods turn cursor rows into SyncQueue objects through
 * cursorToObject. Status setters, requeueItems and the remove methods move rows between status
 * values or drop them; 0 is read as unsynchronized, 1 as synchronized and 4 as duplicate.
 * exportAllAsJson and importFromJSON round-trip the whole queue as a JSONArray, carrying any image
 * file named in a type 4 payload as Base64 text beside the row.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;

import com.fenvelio.sintom.dao.SyncQueue;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncQueueDatasource {

	/**
	 * Column projection used by every table query here; cursorToObject looks each name up, so a
	 * column added here must also be read there and written in getContentValues.
	 */
	private final String[] ALL = { "_id", "entry_date", "json_object", "sync_status", "type", "client_id",
			"retry_count", "last_error" };
	private final Database mDatabase;

	private final static String TAG = SyncQueueDatasource.class.getSimpleName();

	/**
	 * Constructor
	 * 
	 * @param database
	 */
	public SyncQueueDatasource(Database database) {
		mDatabase = database;
	}

	/**
	 * Returns all items
	 * 
	 * @return
	 */
	public List<SyncQueue> getAllObjects() {
		List<SyncQueue> items = new ArrayList<SyncQueue>();
		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query("syncqueue", ALL, null, null, null, null, null);
		if (cursor != null) {
			try {
				// The count check skips reading an empty result; any read error is logged and the
				// rows collected before it are still returned, so an empty list can mean either no
				// rows or a failure.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						SyncQueue item = cursorToObject(cursor);
						items.add(item);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
		}
		return items;

	}

	/**
	 * Returns all unsynchronized items
	 * 
	 * @param clientId
	 * @return
	 */
	public List<SyncQueue> getUnSynchronizedItems(int clientId) {
		// Status 0 is the unsynchronized state, the same value requeueItems writes back and that
		// hasPlanningSync and hasShiftSync look for.
		return getSyncItemsMarkedWithStatus(0, clientId);
	}

	/**
	 * Returns list of sync items marked with specified status
	 * 
	 * @param status
	 */
	public List<SyncQueue> getSyncItemsMarkedWithStatus(int status) {
		// Client id 0 makes the two-argument overload leave out the client_id filter, so matching
		// items of every client are returned.
		return getSyncItemsMarkedWithStatus(status, 0);
	}

	public List<SyncQueue> getSyncItemsMarkedWithStatus(int status, int clientId) {
		List<SyncQueue> items = new ArrayList<SyncQueue>();
		SQLiteDatabase db = mDatabase.getDatabase();

		String whereClause = "";
		ArrayList<String> params = new ArrayList<String>();

		whereClause = "sync_status= ?";
		params.add(Integer.toString(status));

		// Only a positive client id adds the filter, and params must be added in the same order as
		// the ? placeholders; e.g. status 3 and client 7 give "sync_status= ? AND client_id = ?"
		// bound to {"3","7"}.
		if (clientId > 0) {
			params.add(Integer.toString(clientId));

			whereClause += " AND client_id = ?";
		}
		String[] values = new String[params.size()];
		values = params.toArray(values);

		Cursor cursor = db.query("syncqueue", ALL, whereClause, values, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						SyncQueue item = cursorToObject(cursor);
						items.add(item);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Returns a list of sync items marked with a specified status and of a certain
	 * type
	 * 
	 * @param type
	 * @param status
	 * @return
	 */
	public List<SyncQueue> getSyncItemsOfTypeMarkedWithStatus(int type, int status) {
		List<SyncQueue> items = new ArrayList<SyncQueue>();
		SQLiteDatabase db = mDatabase.getDatabase();

		String whereClause = "";
		ArrayList<String> params = new ArrayList<String>();

		// Status binds to the first placeholder and type to the second, so the two add calls must
		// keep this order.
		whereClause = "sync_status= ? AND type= ?";
		params.add(Integer.toString(status));
		params.add(Integer.toString(type));

		String[] values = new String[params.size()];
		values = params.toArray(values);

		Cursor cursor = db.query("syncqueue", ALL, whereClause, values, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						SyncQueue item = cursorToObject(cursor);
						items.add(item);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
		}
		return items;
	}

	/**
	 * Deletes all items
	 */
	public void deleteAll() {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			// Null where arguments remove every row, whatever its status; a failure is only
			// logged.
			db.delete("syncqueue", null, null);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Converts a queue item to content values
	 */
	private ContentValues getContentValues(SyncQueue item) {
		// _id is left out, so every insert lets SQLite assign a new row id even when the item
		// already carries one.
		ContentValues values = new ContentValues();
		values.put("entry_date", item.getEntryDate());
		values.put("json_object", item.getJsonObject());
		values.put("sync_status", item.getSyncStatus());
		values.put("type", item.getType());
		values.put("client_id", item.getClientId());
		values.put("retry_count", item.getRetryCount());
		values.put("last_error", item.getLastError());
		return values;
	}

	/**
	 * Inserts an item in store
	 */
	public long insertItem(SyncQueue item) {
		ContentValues values = getContentValues(item);
		SQLiteDatabase db = mDatabase.getDatabase();

		// SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected; this call
		// has no try block, so other exceptions reach the caller.
		long newID = db.insert("syncqueue", null, values);
		return newID;
	}

	/**
	 * Extracts objects from cursor
	 * @param c
	 * @return
	 */
	public List<SyncQueue> cursorToList(Cursor c) {
		List<SyncQueue> items = new ArrayList<SyncQueue>();
		// Reads from the first row to the end wherever the caller left the cursor, and does not
		// close it; that stays with the caller.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			SyncQueue item = cursorToObject(c);
			items.add(item);
			c.moveToNext();
		}
		return items;
	}

	public SyncQueue getObjectFromCursor(Cursor c) {
		// Maps only the row the cursor currently points at and does not move or close the cursor.
		SyncQueue item = cursorToObject(c);
		return item;
	}
	
	/**
	 * Converts cursor to object
	 * 
	 * @param cursor
	 */
	private SyncQueue cursorToObject(Cursor cursor) {
		SyncQueue item = new SyncQueue();

		// Every column listed in ALL must be present in the cursor; a missing one gives index -1
		// and the read throws.
		item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		item.setEntryDate(cursor.getString(cursor.getColumnIndex("entry_date")));
		item.setJsonObject(cursor.getString(cursor.getColumnIndex("json_object")));
		item.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
		item.setType(cursor.getInt(cursor.getColumnIndex("type")));
		item.setClientId(cursor.getInt(cursor.getColumnIndex("client_id")));
		item.setRetryCount(cursor.getInt(cursor.getColumnIndex("retry_count")));
		item.setLastError(cursor.getString(cursor.getColumnIndex("last_error")));

		return item;
	}

	/**
	 * Gets an item with specified id
	 * 
	 * @param _id
	 * @return
	 */
	public SyncQueue getItem(long _id) {
		SyncQueue item = null;

		// Id 0 returns null without a query.
		if (_id == 0)
			return null;

		SQLiteDatabase db = mDatabase.getDatabase();

		Cursor cursor = db.query("syncqueue", ALL, "_id= ?", new String[] { Long.toString(_id) }, null, null, null);

		if (cursor != null) {
			try {
				// With no matching row, moveToFirst fails and the read in cursorToObject throws;
				// the exception is logged and null is returned.
				cursor.moveToFirst();
				item = cursorToObject(cursor);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * Delete item with specified id
	 * 
	 * @param _id
	 */
	public void deleteItem(long _id) {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete("syncqueue", "_id = ?", new String[] { Long.toString(_id) });
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public void setQueueItemStatus(int _id, int status) {
		// Only sync_status is written, so retry_count and last_error keep their stored values.
		ContentValues values = new ContentValues();
		values.put("sync_status", status);

		SQLiteDatabase db = mDatabase.getDatabase();

		db.update("syncqueue", values, "_id= ?", new String[] { Long.toString(_id) });
	}

	/**
	 * Sets the status on a queue item, and which retry count and error message
	 * 
	 * @param _id
	 * @param status
	 * @param retryCount
	 * @param errorMessage
	 */
	public void setQueueItemStatus(int _id, int status, int retryCount, String errorMessage) {
		// retry_count and last_error are overwritten together with the status; a null errorMessage
		// stores NULL in last_error.
		ContentValues values = new ContentValues();
		values.put("sync_status", status);
		values.put("retry_count", retryCount);
		values.put("last_error", errorMessage);

		SQLiteDatabase db = mDatabase.getDatabase();
		db.update("syncqueue", values, "_id= ?", new String[] { Long.toString(_id) });
	}

	/**
	 * Removes all items marked synchronized
	 */
	public void removeSynchronizedItems() {
		SQLiteDatabase db = mDatabase.getDatabase();
		// Status 1 marks a synchronized row; unlike deleteAll and deleteItem, exceptions here are
		// not caught.
		db.delete("syncqueue", "sync_status= 1", null);
	}

	/**
	 * Removes all items marked duplicate
	 */
	public void removeDuplicateItems() {
		SQLiteDatabase db = mDatabase.getDatabase();
		// Status 4 marks duplicates, which requeueItems and countQueue both leave out.
		db.delete("syncqueue", "sync_status= 4", null);
	}

	/**
	 * Resets item status for all items that have status > 2, except duplicates
	 */
	public int requeueItems() {
		SQLiteDatabase db = mDatabase.getDatabase();

		ContentValues vals = new ContentValues();
		vals.put("sync_status", 0);

		// Statuses 0, 1, 2 and 4 stay as they are; e.g. rows with status 3 or 5 go back to 0. The
		// return value is the number of rows changed.
		String _where = "sync_status > 2 AND sync_status <> 4";

		return db.update("syncqueue", vals, _where, null);
	}

	/**
	 * Returns count of all queue items that are pending or failed, excluding
	 * duplicates
	 * 
	 * @return
	 */
	public int countQueue() {
		SQLiteDatabase db = mDatabase.getDatabase();
		// Counts status 0 and every status above 1 except 4, so rows with status 2 are counted
		// even though requeueItems does not reset them.
		String query = "SELECT count(_id) AS count FROM syncqueue WHERE sync_status = 0 OR (sync_status > 1 AND sync_status <> 4)";

		Cursor c = db.rawQuery(query, null);
		if (c != null) {
			try {
				// An aggregate without GROUP BY yields exactly one row, so moveToFirst lands on
				// it; on an error the method logs and falls through to return 0.
				c.moveToFirst();
				return c.getInt(c.getColumnIndex("count"));
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				c.close();
			}
		}

		return 0;
	}

	/**
	 * Returns true if a pending planning sync item is in queue
	 * 
	 * @return
	 */
	public boolean hasPlanningSync() {
		boolean hasSync = false;

		SQLiteDatabase db = mDatabase.getDatabase();
		// Only unsynchronized rows of type 17 count; hasShiftSync repeats the same check for type
		// 19.
		String query = "SELECT count(_id) AS count FROM syncqueue WHERE sync_status = 0 AND type = 17";

		Cursor c = db.rawQuery(query, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					hasSync = (c.getInt(c.getColumnIndex("count")) > 0);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				c.close();
			}
		}
		return hasSync;
	}

	public boolean hasShiftSync() {
		boolean hasSync = false;

		SQLiteDatabase db = mDatabase.getDatabase();
		String query = "SELECT count(_id) AS count FROM syncqueue WHERE sync_status = 0 AND type = 19";

		Cursor c = db.rawQuery(query, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					hasSync = (c.getInt(c.getColumnIndex("count")) > 0);
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			} finally {
				c.close();
			}
		}
		return hasSync;		
	}	

	/**
	 * Returns all queue items as JSONObject array, including items that have
	 * already been synchronized
	 * 
	 * @return
	 */
	public JSONArray exportAllAsJson() {
		JSONArray items = new JSONArray();
		// Goes through getAllObjects, so rows of every status are exported, and a read error there
		// yields a shorter or empty array.
		for (SyncQueue item : getAllObjects()) {
			items.put(this.itemToJson(item));
		}
		return items;
	}

	/**
	 * Converts a queue item to JSONObject
	 * 
	 * @param item
	 * @return
	 */
	private JSONObject itemToJson(SyncQueue item) {
		JSONObject json = new JSONObject();

		try {
			json.put("_id", item.getId());
			json.put("entry_date", item.getEntryDate());
			json.put("json_object", item.getJsonObject());
			json.put("sync_status", item.getSyncStatus());
			json.put("type", item.getType());
			json.put("client_id", item.getClientId());
			json.put("retry_count", item.getRetryCount());
			json.put("last_error", item.getLastError());

			// Only type 4 payloads are parsed for an image_file path; the file's bytes travel as
			// Base64 under image_data so importFromJSON can write the file back.
			if (item.getType() == 4) {
				// Check file URL
				JSONObject jsonValues = new JSONObject(item.getJsonObject());
				if (jsonValues.has("image_file")) {
					String imagePath = jsonValues.getString("image_file");
					File file = new File(imagePath);
					// A missing file just leaves image_data out; a JSON or read error is logged
					// and the object is returned with the keys put before the failure.
					if (file.exists()) {
						// Convert image file data to Base64
						InputStream inputStream = new FileInputStream(file);
						byte[] imageData = Helper.readBytes(inputStream);
						String imageString = Base64.encodeToString(imageData, Base64.DEFAULT);
						json.put("image_data", imageString);
					}
				}
			}
		} catch (JSONException | IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return json;
	}

	/**
	 * Imports queue items from JSON
	 * 
	 * @param context
	 * @param items
	 */
	public void importFromJSON(Context context, JSONArray items) {
		try {
			// A JSONException from getJSONObject ends the loop, so later entries are not imported;
			// errors inside one entry are handled in insertFromJson and the loop goes on.
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				insertFromJson(context, item);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Creates a queue item from a JsonObject
	 * 
	 * @param item
	 */
	private long insertFromJson(Context context, JSONObject item) {
		// Stays 0 when any step fails before insertItem, in which case no row is written for this
		// entry.
		long newID = 0;

		SyncQueue queueItem = new SyncQueue();
		try {
			// _id, entry_date, json_object, sync_status, type and client_id are required: a
			// missing key throws and the entry is skipped. The _id read here is not stored, since
			// getContentValues leaves it out.
			queueItem.setId(item.getInt("_id"));
			queueItem.setEntryDate(item.getString("entry_date"));
			queueItem.setJsonObject(item.getString("json_object"));
			queueItem.setSyncStatus(item.getInt("sync_status"));
			queueItem.setType(item.getInt("type"));
			queueItem.setClientId(item.getInt("client_id"));

			// retry_count and last_error are optional; when absent, the SyncQueue object keeps
			// whatever values it starts with.
			if (item.has("retry_count"))
				queueItem.setRetryCount(item.getInt("retry_count"));

			if (item.has("last_error"))
				queueItem.setLastError(item.getString("last_error"));

			if (queueItem.getType() == 4 && item.has("image_data")) {
				JSONObject jsonValues = new JSONObject(queueItem.getJsonObject());
				if (jsonValues.has("image_file")) {
					String imageURL = jsonValues.getString("image_file");
					// The directory is the path up to the last slash, e.g. "/a/b/c.jpg" gives
					// "/a/b"; mkdir creates only that last level.
					String dir = imageURL.substring(0, imageURL.lastIndexOf("/"));
					File sdDir = new File(dir);
					if (!sdDir.isDirectory()) {
						sdDir.mkdir();
					}
					File imageFile = new File(imageURL);

					// An existing file is kept rather than overwritten, and image_data is decoded
					// only when createNewFile has made a new empty file.
					if (!imageFile.exists())
						if (imageFile.createNewFile()) {
							String imageData = item.getString("image_data");
							byte[] decodedString = Base64.decode(imageData, Base64.DEFAULT);
							FileOutputStream fos = new FileOutputStream(imageFile);
							fos.write(decodedString);
							fos.close();
						}
				}
			}
			newID = insertItem(queueItem);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (FileNotFoundException e) {

			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {

			Log.e(TAG, e.getMessage(), e);
		}
		return newID;
	}
}
