/*
 * Maps rows of the incident_report_list table to IncidentReportList objects and back, using the
 * SQLCipher database that Database hands out on each call. Writes build their columns in
 * getContentValues, and reads rebuild objects in cursorToObject. Each row has two keys: _id is the
 * local row key that updateItem matches on, while the id column stores getRid and is what getItem
 * and insertItem look rows up by. The round-type and shift lookups return one list only, and only
 * when its status is 1; the round-type ones go through the incident_report_roundtypes link table.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportListDatasource {
	private Database mDatabase;
    /**
     * Column projection used by every query() here; cursorToObject reads each of these names by
     * getColumnIndex, so a new column must be added both here and there.
     */
    private String[] ALL = {"_id", "id", "name", "status", "created_on", "created_by", "start_round", "end_round", "shift_report", "report", "required", "start_shift", "end_shift", "custom_id"};
    private static String TAG = "IncidentReportListDatasource";
	
	public IncidentReportListDatasource(Database mDatabase){
        this.mDatabase = mDatabase; 
    }
		
	/**
	 * An empty table yields an empty list because of the getCount guard; a read error is logged
	 * and whatever rows were already read are returned.
	 */
	public List<IncidentReportList> getAllObjects(){
		List<IncidentReportList> objects = new ArrayList<IncidentReportList>();
		Cursor c = mDatabase.getDatabase().query("incident_report_list", ALL, null, null, null, null, null);
		try {
			if(c.getCount() > 0){
				c.moveToFirst(); 	       
				while (!c.isAfterLast()) {
					objects.add(cursorToObject(c));    			
	   				c.moveToNext();
				}
			}
		} catch(Exception e){
			Log.e(TAG,e.getMessage(),e);
		}
		finally {
			c.close();
	    }
		return objects;
	}
	
	/**
	 * Failures are logged and swallowed, so a caller cannot tell whether any rows were removed.
	 */
	public void deleteAll(){
		SQLiteDatabase db = mDatabase.getDatabase();
		try{
	     	db.delete("incident_report_list", null, null);
		} catch(Exception e){
			Log.e(TAG,e.getMessage(),e);
		}
	}
	
	/**
	 * _id is left out, so an insert leaves it to the table and updateItem never rewrites it.
	 */
	private ContentValues getContentValues(IncidentReportList object){
		ContentValues values = new ContentValues();
        values.put("id", object.getRid());
        values.put("name", object.getName());
        values.put("status", object.getStatus());
        values.put("created_on", object.getCreatedOn());
        values.put("created_by", object.getCreatedBy());
        values.put("start_round", object.getStartRound());
        values.put("end_round", object.getEndRound());
        values.put("shift_report", object.getShiftReport());
        values.put("report", object.getReport());
        values.put("required", object.getRequired());
        values.put("start_shift", object.getStartShift());
        values.put("end_shift", object.getEndShift());
        values.put("custom_id", object.getCustomId());
        return values;    	
	}
	
	/**
	 * Matches on the local _id, not on id, and returns the number of rows changed, which is 0 when
	 * no row has that _id.
	 */
	public long updateItem(long id, IncidentReportList object){
		ContentValues values = getContentValues(object);
		return mDatabase.getDatabase().update("incident_report_list", values, "_id= ?", new String[]{ Long.toString(id) });
	}
	
	/**
	 * With replaceDependencies true, the row whose id equals object.getRid() is overwritten; for
	 * example, rid 42 stored at _id 7 returns 7, or 0 if the update changed nothing. When no such
	 * row exists, when rid is 0 (getItem returns null without querying), or when the flag is
	 * false, a new row is inserted and insert's row id (-1 on failure) is returned.
	 */
	public long insertItem(IncidentReportList object, boolean replaceDependencies){
		if (replaceDependencies) {
			 IncidentReportList dependency = getItem(object.getRid());
			 if (dependency != null) {
				 long affectedRows = updateItem(dependency.getId(), object);
				 return affectedRows > 0 ? dependency.getId() : 0;
			 }
		}

		ContentValues values = getContentValues(object);
		return mDatabase.getDatabase().insert("incident_report_list", null, values);
	}
	
	/**
	 * Starts from the first row whatever the cursor's position, and does not close the cursor,
	 * which stays the caller's to close; an empty cursor gives an empty list.
	 */
	public List<IncidentReportList> cursorToList(Cursor c){
		List<IncidentReportList> objects = new ArrayList<IncidentReportList>();
    	c.moveToFirst();
		while(!c.isAfterLast()){
			objects.add(cursorToObject(c));
			c.moveToNext();
		}
		return objects;
	}
	
	/**
	 * Reads the row at the cursor's current position, so the caller must have moved it onto a row
	 * first.
	 */
	public IncidentReportList getObjectFromCursor(Cursor c){
		return cursorToObject(c);
	}
	
	/**
	 * Columns are found by name, not position, so any cursor that holds all these columns works,
	 * including the SELECT irl.* results of the join queries below.
	 */
	private IncidentReportList cursorToObject(Cursor c){
		IncidentReportList object = new IncidentReportList();
		object.setId(c.getInt(c.getColumnIndex("_id")));
		object.setRid(c.getInt(c.getColumnIndex("id")));
		object.setName(c.getString(c.getColumnIndex("name")));
		object.setStatus(c.getInt(c.getColumnIndex("status")));
		object.setCreatedOn(c.getString(c.getColumnIndex("created_on")));
		object.setCreatedBy(c.getInt(c.getColumnIndex("created_by")));
		object.setStartRound(c.getInt(c.getColumnIndex("start_round")));
		object.setEndRound(c.getInt(c.getColumnIndex("end_round")));
		object.setShiftReport(c.getInt(c.getColumnIndex("shift_report")));
		object.setReport(c.getInt(c.getColumnIndex("report")));
		object.setRequired(c.getInt(c.getColumnIndex("required")));
		object.setStartShift(c.getInt(c.getColumnIndex("start_shift")));
		object.setEndShift(c.getInt(c.getColumnIndex("end_shift")));
		object.setCustomId(c.getInt(c.getColumnIndex("custom_id")));
		return object;
	}
	
	/**
	 * Looks up by the id column (the getRid value), not by _id; returns null for 0 without
	 * querying and for no match, and only the first row if several match.
	 */
	public IncidentReportList getItem(long id){
		if(id == 0){
			return null;
		}
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().query("incident_report_list", ALL, "id= ?", new String[]{ Long.toString(id) }, null, null, null);
		try {
			if(c.getCount() > 0){
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
	    }
	    return object;
	}
	
	/**
	 * The int id is bound as a string parameter; 0 returns null without a query.
	 */
	public IncidentReportList getItemByCustomId(int id) {
		if (id == 0) {
			return null;
		}
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().query("incident_report_list", ALL, "custom_id= ?", new String[]{Long.toString(id) }, null, null, null);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
		}
		return object;
	}
	
	/**
	 * Keeps lists linked to this round type through irr.list_id = irl.id that have start_round = 1
	 * and status = 1. A negative id returns null without querying, but 0 is still queried. With no
	 * ORDER BY, which row comes first when several match is up to SQLite.
	 */
	public IncidentReportList getStartRoundListForRoundType(long roundTypeId) {
		if (roundTypeId < 0) {
			return null;
		}
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().rawQuery("SELECT irl.* FROM incident_report_roundtypes as irr INNER JOIN incident_report_list as irl on irr.list_id = irl.id where irr.roundtype_id = ? AND irl.start_round = 1 AND irl.status = 1", new String[]{ Long.toString(roundTypeId) });
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
		}
		return object;
	}
	
	/**
	 * Same as the start-round lookup, but filters on end_round = 1.
	 */
	public IncidentReportList getEndRoundListForRoundType(long roundTypeId) {
		if (roundTypeId < 0) {
			return null;
		}
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().rawQuery("SELECT irl.* FROM incident_report_roundtypes as irr INNER JOIN incident_report_list as irl on irr.list_id = irl.id where irr.roundtype_id = ? AND irl.end_round = 1 AND irl.status = 1", new String[]{ Long.toString(roundTypeId) });
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
		}
		return object;
	}
	
	/**
	 * Same join, filtered on shift_report = 1.
	 */
	public IncidentReportList getShiftReportListForRoundType(long roundTypeId) {
		if (roundTypeId < 0) {
			return null;
		}
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().rawQuery("SELECT irl.* FROM incident_report_roundtypes as irr INNER JOIN incident_report_list as irl on irr.list_id = irl.id where irr.roundtype_id = ? AND irl.shift_report = 1 AND irl.status = 1", new String[]{ Long.toString(roundTypeId) });
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
		}
		return object;
	}
	
	/**
	 * Same join, filtered on report = 1.
	 */
	public IncidentReportList getReportListForRoundType(long roundTypeId) {
		if (roundTypeId < 0) {
			return null;
		}
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().rawQuery("SELECT irl.* FROM incident_report_roundtypes as irr INNER JOIN incident_report_list as irl on irr.list_id = irl.id where irr.roundtype_id = ? AND irl.report = 1 AND irl.status = 1", new String[]{ Long.toString(roundTypeId) });
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
		}
		return object;
	}
	
	/**
	 * Has no round-type filter: any list with start_shift = 1 and status = 1 qualifies, and the
	 * first row returned wins.
	 */
	public IncidentReportList getReportListForStartShift() {
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().rawQuery("SELECT irl.* FROM incident_report_list as irl where irl.start_shift = 1 AND irl.status = 1", null);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
		}
		return object;
	}
	
	/**
	 * Mirrors the start-shift lookup using end_shift = 1.
	 */
	public IncidentReportList getReportListForEndShift() {
		IncidentReportList object = null;
		Cursor c = mDatabase.getDatabase().rawQuery("SELECT irl.* FROM incident_report_list as irl where irl.end_shift = 1 AND irl.status = 1", null);
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		catch (Exception e) {
			Log.e(TAG,e.getMessage(),e);
		} finally {
			c.close();
		}
		return object;
	}
}
