/*
 * Stores and reads the questions of incident report lists in the incident_report_list_item table,
 * using the same scheme as the list datasource: getContentValues for writes, name-based
 * cursorToObject for reads, the local _id for updates, and the id column (getRid) for lookups and
 * upserts. It also fetches one list's items in display order and can prune every item not in a
 * given id set. In getAllObjects, getItem and getItemsByListId a read error is not caught; the
 * cursor is closed in finally and the exception reaches the caller.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class IncidentReportListItemDatasource {
	private Database mDatabase;
    /**
     * Projection for every query() here; the sortorder column is what getOrder and setOrder map
     * to.
     */
    private String[] ALL = {"_id", "id", "custom_id", "list_id", "question", "field_type_id", "field_type_options", "required", "automatic", "sortorder", "default_answer"};
    private static String TAG = "IncidentReportListItemDatasource";
	
	public IncidentReportListItemDatasource(Database mDatabase){
        this.mDatabase = mDatabase; 
    }
	
	/**
	 * An empty table returns an empty list; errors propagate after the cursor is closed.
	 */
	public List<IncidentReportListItem> getAllObjects(){
		List<IncidentReportListItem> objects = new ArrayList<IncidentReportListItem>();
		Cursor c = mDatabase.getDatabase().query("incident_report_list_item", ALL, null, null, null, null, null);
		try {
			if(c.getCount() > 0){
				c.moveToFirst(); 	       
				while (!c.isAfterLast()) {
					objects.add(cursorToObject(c));    			
	   				c.moveToNext();
				}
			}
		} finally {
			c.close();
	    }
		return objects;
	}
	
	/**
	 * Errors are logged and swallowed.
	 */
	public void deleteAll(){
		SQLiteDatabase db = mDatabase.getDatabase();
		try{
			db.delete("incident_report_list_item", null, null);
		} catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Keeps only rows whose id (not _id) appears in items, e.g. [3, 8] becomes "id NOT IN (3,8)".
	 * The values are joined into the SQL text by Helper.implode rather than bound, and failures
	 * are only logged.
	 */
	public void deleteAllExcept(ArrayList<Long> items) {
		SQLiteDatabase db = mDatabase.getDatabase();
		try {
			db.delete("incident_report_list_item", "id NOT IN (" + Helper.implode(",", items) +")", null);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * _id is left out, so updates never change the local key.
	 */
	private ContentValues getContentValues(IncidentReportListItem object) {
		ContentValues values = new ContentValues();
        values.put("id", object.getRid());
        values.put("custom_id", object.getCustomId());
        values.put("list_id", object.getListId());
        values.put("question", object.getQuestion());
        values.put("field_type_id", object.getFieldTypeId());
        values.put("field_type_options", object.getFieldTypeOptions());
        values.put("required", object.getRequired());
        values.put("automatic", object.getAutomatic());
        values.put("sortorder", object.getOrder());
        values.put("default_answer", object.getDefaultAnswer());
        return values;
	}
	
	public long updateItem(long id, IncidentReportListItem object) {
		ContentValues values = getContentValues(object);
		return mDatabase.getDatabase().update("incident_report_list_item", values, "_id= ?", new String[]{ Long.toString(id) });
	}
	
	/**
	 * Same upsert rule as the list datasource: an existing row with this rid is updated and its
	 * _id returned (0 if nothing changed); otherwise a new row is inserted and its row id
	 * returned.
	 */
	public long insertItem(IncidentReportListItem object, boolean replaceDependencies){
		if (replaceDependencies) {
			 IncidentReportListItem dependency = getItem(object.getRid());
			 if (dependency != null) {
				 long affectedRows = updateItem(dependency.getId(), object);
				 return affectedRows > 0 ? dependency.getId() : 0;
			 }
		}

		ContentValues values = getContentValues(object);
		return mDatabase.getDatabase().insert("incident_report_list_item", null, values);
	}
	
	/**
	 * Reads from the first row onward and leaves closing the cursor to the caller.
	 */
	public List<IncidentReportListItem> cursorToList(Cursor c){
		List<IncidentReportListItem> objects = new ArrayList<IncidentReportListItem>();
    	c.moveToFirst();
		while(!c.isAfterLast()){
			objects.add(cursorToObject(c));
			c.moveToNext();
		}
		return objects;
	}
	
	/**
	 * The cursor must already be on a row.
	 */
	public IncidentReportListItem getObjectFromCursor(Cursor c){
		return cursorToObject(c);
	}
	
	private IncidentReportListItem cursorToObject(Cursor c){
		IncidentReportListItem object = new IncidentReportListItem();
		object.setId(c.getInt(c.getColumnIndex("_id")));
		object.setRid(c.getInt(c.getColumnIndex("id")));
		object.setCustomId(c.getInt(c.getColumnIndex("custom_id")));
		object.setListId(c.getInt(c.getColumnIndex("list_id")));
		object.setQuestion(c.getString(c.getColumnIndex("question")));
		object.setFieldTypeId(c.getInt(c.getColumnIndex("field_type_id")));
		object.setFieldTypeOptions(c.getString(c.getColumnIndex("field_type_options")));
		object.setRequired(c.getInt(c.getColumnIndex("required")));
		object.setAutomatic(c.getInt(c.getColumnIndex("automatic")));
		object.setOrder(c.getInt(c.getColumnIndex("sortorder")));
		object.setDefaultAnswer(c.getString(c.getColumnIndex("default_answer")));
		return object;
	}
	
	/**
	 * Matches the id column; 0 returns null without querying, and only the first match is
	 * returned.
	 */
	public IncidentReportListItem getItem(long id){
		if(id == 0){
			return null;
		}
		IncidentReportListItem object = null;
		Cursor c = mDatabase.getDatabase().query("incident_report_list_item", ALL, "id= ?", new String[]{ Long.toString(id) }, null, null, null);
		try {
			if(c.getCount() > 0){
				c.moveToFirst();
				object = cursorToObject(c);
			}
		}
		finally {
			c.close();
	    }
	    return object;
	}
	
	/**
	 * Never returns null: listId 0 and no matches both give an empty list. Rows come ordered by
	 * sortorder, and rows with the same sortorder are ordered by id.
	 */
	public List<IncidentReportListItem> getItemsByListId(long listId){
		List<IncidentReportListItem> objects = new ArrayList<IncidentReportListItem>();
		if(listId == 0){
			return objects;
		}
		Cursor c = mDatabase.getDatabase().query("incident_report_list_item", ALL, "list_id= ?", new String[]{ Long.toString(listId) }, null, null, "sortorder, id");
		try {
			if(c.getCount() > 0){
				c.moveToFirst();
				while (!c.isAfterLast()) {
					objects.add(cursorToObject(c));    			
					c.moveToNext();
				}
			}
		}
		finally {
			c.close();
	    }
	    return objects;
	}
}
