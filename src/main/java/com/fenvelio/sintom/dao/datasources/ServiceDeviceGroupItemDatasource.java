/*
 * Keeps the links between service device groups and devices as (device_group_id, device_id) pairs
 * in the ServiceDeviceGroupItem table. Readers convert cursor rows through cursorToObject and
 * close the cursor in finally, logging errors. insertItem can skip pairs already present by
 * checking getItem. deleteAllForGroupExcept trims a group's links down to a given set of devices.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ServiceDeviceGroupItem;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ServiceDeviceGroupItemDatasource {
	private String [] ALL = {"device_group_id","device_id"};
	private static String TAG = "ServiceDeviceGroupItemDatasource";

	private final Database mDatabase;

	public ServiceDeviceGroupItemDatasource(Database db) {
		this.mDatabase = db;
	}

	public List<ServiceDeviceGroupItem> getAllObjects(){
		List<ServiceDeviceGroupItem> sdgs = new ArrayList<ServiceDeviceGroupItem>();

		Cursor cursor = mDatabase.getDatabase().query("ServiceDeviceGroupItem", ALL, null, null, null, null, null);

		if (cursor != null) {

			try {
				if(cursor.getCount()>0){
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ServiceDeviceGroupItem sdg = cursorToObject(cursor);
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
			db.delete("ServiceDeviceGroupItem", null, null);
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		}

	}

	private ContentValues getContentValues(ServiceDeviceGroupItem sdgi){

		ContentValues values = new ContentValues();
		values.put(ALL[0], sdgi.getDeviceGroupId());
		values.put(ALL[1], sdgi.getDeviceId());
		return values;
	}

	/**
	 * With deleteDupe set and the pair already stored, nothing is written and 1 is returned.
	 * Otherwise the pair is inserted and db.insert's result returned.
	 */
	public long insertItem(ServiceDeviceGroupItem sdgi, boolean deleteDupe){
		if(deleteDupe){
			ServiceDeviceGroupItem dupe = getItem(sdgi.getDeviceGroupId(),sdgi.getDeviceId());
			if (dupe != null) {
				return 1;
			}
		}

		ContentValues values = getContentValues(sdgi);
		Database database = mDatabase;
		SQLiteDatabase db = database.getDatabase();
		long result = db.insert("ServiceDeviceGroupItem", null, values);
		return result;
	}

	/**
	 * Reads from the first row to the end and leaves the cursor open for the caller. An empty
	 * cursor gives an empty list.
	 */
	public List<ServiceDeviceGroupItem> cursorToList(Cursor cursor) {

		List<ServiceDeviceGroupItem> list = new ArrayList<ServiceDeviceGroupItem>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ServiceDeviceGroupItem device = cursorToObject(cursor);
			list.add(device);
			cursor.moveToNext();
		}

		return(list);
	}

	/**
	 * Converts only the current row and does not move the cursor.
	 */
	public ServiceDeviceGroupItem getObjectFromCursor(Cursor cursor){
		return cursorToObject(cursor);
	}

	private ServiceDeviceGroupItem cursorToObject(Cursor cursor) {

		ServiceDeviceGroupItem item = new ServiceDeviceGroupItem();
		item.setDeviceGroupId(cursor.getLong(cursor.getColumnIndex(ALL[0])));
		item.setDeviceId(cursor.getLong(cursor.getColumnIndex(ALL[1])));
		return item;
	}

	public ServiceDeviceGroupItem getItem(long groupId,long deviceId) {
		ServiceDeviceGroupItem item = null;
		// A zero in either id returns null without a query.
		if(groupId==0 || deviceId==0) return null;
		SQLiteDatabase db = mDatabase.getDatabase();
		String selection = "device_group_id= ? AND device_id = ?";
		String[] selectionParams = {Long.toString(groupId),Long.toString(deviceId)};

		Cursor cursor = db.query("ServiceDeviceGroupItem", ALL, selection, selectionParams, null, null, null);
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

	/**
	 * Deletes the group's links whose device is not in deviceIds and returns how many rows were
	 * removed. Group 0 deletes nothing and returns 0.
	 */
	public int deleteAllForGroupExcept(long groupId, ArrayList<Long> deviceIds) {
		if(groupId== 0) return 0;

		SQLiteDatabase db = mDatabase.getDatabase();
		String selection = "device_group_id = ? ";
		List<String> whereArgs = new ArrayList<String>();
		whereArgs.add(Long.toString(groupId));
		// With an empty list no NOT IN clause is added, so every link of the group is deleted.
		if(!deviceIds.isEmpty()){
			selection = selection+"AND device_id NOT IN (";
			// Adds one placeholder per id, so the values stay out of the SQL text. For group 7 and
			// ids [3, 9] the selection becomes "device_group_id = ? AND device_id NOT IN (?,?);"
			// with the arguments "7", "3" and "9".
			for(int i=0; i<deviceIds.size(); i++) {
				if (i > 0){
					selection = selection+",?";
				} else {
					selection = selection+"?";
				}
				whereArgs.add(Long.toString(deviceIds.get(i)));
			}
			selection = selection+");";
		}
		int numberOfAffectedRows = db.delete("ServiceDeviceGroupItem",selection, whereArgs.toArray());
		return numberOfAffectedRows;
	}
}
