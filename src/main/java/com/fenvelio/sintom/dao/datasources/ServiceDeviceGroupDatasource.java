/*
 * Stores service device groups (id, name and status) in the ServiceDeviceGroup table and reads
 * them back. It can also return the groups a single device belongs to through the
 * ServiceDeviceGroupItem link table. Each reader walks its cursor through cursorToObject and
 * closes it in finally, logging errors instead of throwing them. insertItem can turn an insert
 * into an update of an existing id by combining getItem and updateItem.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ServiceDeviceGroup;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ServiceDeviceGroupDatasource {
	private String [] ALL = {"id","name","status"};
	private static String TAG = "ServiceDeviceGroupDatasource";

	private final Database mDatabase;

	public ServiceDeviceGroupDatasource(Database db) {
		this.mDatabase = db;
	}

	public List<ServiceDeviceGroup> getAllObjects(){
		List<ServiceDeviceGroup> sdgs = new ArrayList<ServiceDeviceGroup>();

		Cursor cursor = mDatabase.getDatabase().query("ServiceDeviceGroup", ALL, null, null, null, null, null);
		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ServiceDeviceGroup sdg = cursorToObject(cursor);
						sdgs.add(sdg);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
			finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return sdgs;
	}

	public List<ServiceDeviceGroup> getAllForDevice(long deviceId){
		// An id of zero or below returns null, not an empty list, so callers must check for null.
		if(deviceId<=0) return null;
		List<ServiceDeviceGroup> sdgs = new ArrayList<ServiceDeviceGroup>();
		String[] params = {Long.toString(deviceId),"1"};
		// Only groups whose status is 1 are returned. The join yields one row per link, so
		// duplicate link rows for one device and group give that group more than once.
		Cursor cursor = mDatabase.getDatabase().rawQuery("SELECT sdg.* FROM ServiceDeviceGroupItem AS sdgi "+
				"LEFT JOIN ServiceDeviceGroup AS sdg ON sdgi.device_group_id = sdg.id  WHERE sdgi.device_id = ? AND sdg.status = ?", params );
		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ServiceDeviceGroup sdg = cursorToObject(cursor);
						sdgs.add(sdg);
						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
			finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return sdgs;
	}

	public void deleteAll() {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete("ServiceDeviceGroup", null, null);
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		}

	}

	private ContentValues getContentValues(ServiceDeviceGroup sdg){

		ContentValues values = new ContentValues();
		// The id is written explicitly, so an inserted row keeps the id given by the caller.
		values.put(ALL[0], sdg.getId());
		values.put(ALL[1], sdg.getName());
		values.put(ALL[2], sdg.getStatus());
		return values;
	}

	/**
	 * Returns the number of rows whose id matched groupId. The stored id is also overwritten with
	 * sdg's id.
	 */
	public long updateItem(long groupId, ServiceDeviceGroup sdg){
		ContentValues values = getContentValues(sdg);
		Database database = mDatabase;
		SQLiteDatabase db = database.getDatabase();
		long rc = db.update("ServiceDeviceGroup", values, "id= ?", new String[] { Long.toString(groupId)});
		return rc;
	}

	/**
	 * With deleteDupe set and a group already stored under sdg's id, that row is updated and its
	 * id returned, or 0 if nothing changed. Otherwise the row is inserted and db.insert's result
	 * returned.
	 */
	public long insertItem(ServiceDeviceGroup sdg, boolean deleteDupe){
		if(deleteDupe){
			ServiceDeviceGroup dupe = getItem(sdg.getId());
			if (dupe != null) {
				long affectedRows = updateItem(dupe.getId(), sdg);
				if(affectedRows>0){
					return dupe.getId();
				} else {
					return 0;
				}
			}
		}

		ContentValues values = getContentValues(sdg);
		Database database = mDatabase;
		SQLiteDatabase db = database.getDatabase();
		long result = db.insert("ServiceDeviceGroup", null, values);
		return result;
	}

	/**
	 * Reads from the first row to the end and leaves the cursor open. An empty cursor gives an
	 * empty list.
	 */
	public List<ServiceDeviceGroup> cursorToList(Cursor cursor) {

		List<ServiceDeviceGroup> list = new ArrayList<ServiceDeviceGroup>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ServiceDeviceGroup device = cursorToObject(cursor);
			list.add(device);
			cursor.moveToNext();
		}

		return(list);
	}

	/**
	 * Converts the current row only; the cursor is not moved.
	 */
	public ServiceDeviceGroup getObjectFromCursor(Cursor cursor){
		return cursorToObject(cursor);
	}

	private ServiceDeviceGroup cursorToObject(Cursor cursor) {

		ServiceDeviceGroup item = new ServiceDeviceGroup();
		item.setId(cursor.getLong(cursor.getColumnIndex(ALL[0])));
		item.setName(cursor.getString(cursor.getColumnIndex(ALL[1])));
		item.setStatus(cursor.getInt(cursor.getColumnIndex(ALL[2])));
		return item;
	}


	public ServiceDeviceGroup getItem(long l) {
		ServiceDeviceGroup item = null;
		// Only id 0 is rejected. Negative ids are still queried.
		if(l==0) return null;
		SQLiteDatabase db = mDatabase.getDatabase();
		String selection = "id= ?";
		String[] selectionParams = {Long.toString(l)};
		Cursor cursor = db.query("ServiceDeviceGroup", ALL, selection, selectionParams, null, null, null);
		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					item = cursorToObject(cursor);
				}
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
			}
			finally {
				// make sure to close the cursor
				cursor.close();
			}
		}
		return item;
	}
}
