package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Data access for the IncidentReportListAnswer table. "_id" is the local row id used by get,
 * update and delete. The "id" column holds the object's rId and is what getByRId and insert's
 * replace path match on.
 */
public class IncidentReportListAnswerDatasource {
	private Database mDatabase;    
	private String[] ALL = {"_id", "id", "report_id", "dayreport_id", "list_id", "listitem_id", "user_id", "question", "answer", "round_id", "custom_id", "answer_id", "shift_guid"};
    public static final String TABLE = "IncidentReportListAnswer";
    private static String TAG = "IncidentReportListAnswerDatasource";
    
    public IncidentReportListAnswerDatasource(Database mDatabase){
        this.mDatabase = mDatabase;
    }   
    
    /**
     * Retrieves all ListAnswers from the database.
     * @return		List<IncidentReportListAnswer>		List with all the ListAnswers from the database
     */
    public List<IncidentReportListAnswer> getAll(){
    	List<IncidentReportListAnswer> a = new ArrayList<IncidentReportListAnswer>();
    	Cursor c = mDatabase.getDatabase().query(IncidentReportListAnswerDatasource.TABLE, ALL, null, null, null, null, null);
    	if(c != null){
    		try{
    			c.moveToFirst();    	       
    			while (!c.isAfterLast()) {
    				a.add(cursorToObject(c));    			
    				c.moveToNext();
    			}
    		} catch(Exception e){
    			// An exception while reading is logged, and the rows read before it are still
    			// returned.
    			Log.e(TAG,e.getMessage(),e);
    		}
    		finally {
    			c.close();
    		}
    	}
        return a;
    }
    
    /**
     * 	Deletes all the ListAnswers from the database
     */
    public void deleteAll(){
    	SQLiteDatabase db = mDatabase.getDatabase();
    	try{
        	db.delete(IncidentReportListAnswerDatasource.TABLE, null, null);
    	} catch(Exception e){
    		Log.e(TAG,e.getMessage(),e);
    	}
    }
    
    /**
     * 	Local helper method to get a ContentValues object from a specified ListAnswer
     * 
     * @param object	ListAnswer
     * @return			ContentValues
     */
    private ContentValues getContentValues(IncidentReportListAnswer object){
        // _id is left out, so the database assigns it on insert and update never rewrites it.
        ContentValues values = new ContentValues();
        values.put("id", object.getrId());
        values.put("report_id", object.getReportId());
        values.put("dayreport_id", object.getListDayreportId());
        values.put("list_id", object.getListId());
        values.put("listitem_id", object.getListItemId());
        values.put("user_id", object.getUserId());
        values.put("question", object.getQuestion());
        values.put("answer", object.getAnswer());
        values.put("round_id", object.getRoundId());
        values.put("custom_id", object.getCustomId());
        values.put("answer_id", object.getAnswerId());
        values.put("shift_guid", object.getShiftGuid());
        return values;    	
    }
    
    /**
     * 	Updates an existing ListAnswer with a specified id.
     * 	Call this method to update an existing ListAnswer
     * 
     * @param		id				Long		Id of the answer to update
     * @param 		object			ListAnswer
     * @return		long			Number of affected rows
     */
    public long update(long id, IncidentReportListAnswer object){
    	ContentValues values = getContentValues(object);
    	return mDatabase.getDatabase().update(IncidentReportListAnswerDatasource.TABLE, values, "_id= ?", new String[]{ Long.toString(id) });    	
    }

    /**
     *  Inserts a new entry in the database, <b>or</b>, with
     *  <code>replaceDependencies = true</code>, looks up an existing entry via the
     *  <code>getByRId</code> method and updates it instead.
     *  To enforce insertion, use with <code>replaceDependencies = false</code>
     *
     * @param object				ListAnswer
     * @param replaceDependencies	update an existing entry with the same rId
     * @return						id of the inserted/updated row, 0 if the update affected no rows
     */
    public long insert(IncidentReportListAnswer object, boolean replaceDependencies){
		// An rId of 0 never matches because getByRId returns null for it. Such objects are always
		// inserted as new rows, even with replaceDependencies set.
		if (replaceDependencies) {
			 IncidentReportListAnswer dependency = getByRId(object.getrId());
			 if (dependency != null) {
				 long affectedRows = update(dependency.getId(), object);
				 // Returns the existing row's local _id, not the rId. For example, if a row with
				 // _id 7 and id 42 exists, passing an object with rId 42 updates row 7 and returns
				 // 7. It returns 0 if that update touched no rows.
				 return affectedRows > 0 ? dependency.getId() : 0;
			 }
		}

    	ContentValues values = getContentValues(object);
    	// Returns the new _id, or -1 if SQLiteDatabase.insert fails.
    	return mDatabase.getDatabase().insert(IncidentReportListAnswerDatasource.TABLE, null, values);
    }    
    
    /**
     * 	Deletes a ListAnswer by ID
     * 
     * @param 	id	long	Id to delete
     */
    public void delete(long id){
    	SQLiteDatabase db = mDatabase.getDatabase();
    	try{
        	db.delete(IncidentReportListAnswerDatasource.TABLE, "_id= ?", new String[]{ Long.toString(id) });
    	} catch (Exception e){
    		Log.e(TAG,e.getMessage(),e);
    	}
    }
    
    /**
     * 	Returns a List of ListAnswers from a specified Cursor
     * 
     * @param		c		Cursor
     * @return		List<IncidentReportListAnswer>
     */
    public List<IncidentReportListAnswer> cursorToList(Cursor c){
    	// The caller keeps ownership of the cursor: it is read from the first row and left open
    	// here. A null cursor gives null, and an empty one gives an empty list.
    	if(c==null){
    		return null;
    	}
        List<IncidentReportListAnswer> a = new ArrayList<IncidentReportListAnswer>();
        c.moveToFirst();    	       
        while (!c.isAfterLast()) {
        	a.add(cursorToObject(c));    			
            c.moveToNext();
        }
        return a;
    }
    
    /**
     * 	Returns a ListAnswer from a Cursor
     * 
     * @param 		c			Cursor
     * @return		IncidentReportListAnswer
     */
    public IncidentReportListAnswer cursorToObject(Cursor c){
    	// The cursor must contain every column read below, as queries using ALL do, because
    	// getColumnIndex gives -1 for a missing column.
    	IncidentReportListAnswer object = new IncidentReportListAnswer();
        object.setId(c.getLong(c.getColumnIndex("_id")));
        object.setrId(c.getLong(c.getColumnIndex("id")));
    	object.setReportId(c.getLong(c.getColumnIndex("report_id")));
        object.setListDayreportId(c.getLong(c.getColumnIndex("dayreport_id")));
        object.setListId(c.getLong(c.getColumnIndex("list_id")));
        object.setListItemId(c.getLong(c.getColumnIndex("listitem_id")));
        object.setUserId(c.getLong(c.getColumnIndex("user_id")));
        object.setQuestion(c.getString(c.getColumnIndex("question")));
        object.setAnswer(c.getString(c.getColumnIndex("answer")));
        object.setRoundId(c.getLong(c.getColumnIndex("round_id")));
        object.setCustomId(c.getLong(c.getColumnIndex("custom_id")));
        object.setAnswerId(c.getLong(c.getColumnIndex("answer_id")));
        object.setShiftGuid(c.getString(c.getColumnIndex("shift_guid")));
        return object;
    }
    
    /**
     * 	Retrieves a ListAnswer by id
     * 
     * @param id		long
     * @return			IncidentReportListAnswer or null
     */
    public IncidentReportListAnswer get(long id){
    	// 0 is treated as no id and returns null without querying. A failed query is logged and
    	// also yields null, so null can mean either not found or an error.
    	if(id == 0){
    		return null;
    	}
    	IncidentReportListAnswer a = null;
        Cursor c = mDatabase.getDatabase().query(IncidentReportListAnswerDatasource.TABLE, ALL, "_id=?", new String[]{ Long.toString(id)}, null, null, null);
    	if(c != null){
    		try {
    			if(c.getCount() > 0){
    				c.moveToFirst();
    				a = cursorToObject(c);
    			}
    		}
    		catch (Exception e) {
    			Log.e(TAG,e.getMessage(),e);
    		} finally {
    			c.close();
    	    }
    	}
        return a;
    }
    
    /**
     * 	Retrieves a ListAnswer by <code>rId</code>.
     * 	Use this when you need to retrieve a ListAnswer by raw id
     * 
     * @param id		long
     * @return			IncidentReportListAnswer or null
     */
    public IncidentReportListAnswer getByRId(long id) {
		if (id == 0) {
			return null;
		}
		IncidentReportListAnswer a = null;
		Cursor c = mDatabase.getDatabase().query(IncidentReportListAnswerDatasource.TABLE, ALL, "id=?", new String[]{ Long.toString(id) }, null, null, null);
		if (c != null) {
			try {
    			// If several rows share this rId, only the first row returned is used; the query
    			// sets no order.
    			if(c.getCount() > 0){
    				c.moveToFirst();
    				a = cursorToObject(c);
    			}
			}
    		catch (Exception e) {
    			Log.e(TAG,e.getMessage(),e);
    		} finally {
    			c.close();
    	    }
		}
		return a;
	}

    /**
     * 	Returns a List of ListAnswers from the database by specified report id (and day report id)
     * 
     * @param reportId				long
     * @param dayReportId			long
     * @return						List<IncidentReportListAnswer>
     */
    public List<IncidentReportListAnswer> getAllByReportAndDayreportId(long reportId, long dayReportId){
    	// A reportId of 0 gives null rather than an empty list. dayReportId is matched exactly as
    	// given, including 0.
    	if(reportId == 0){
    		return null;
    	}
    	List<IncidentReportListAnswer> a = new ArrayList<IncidentReportListAnswer>();
    	Cursor c = mDatabase.getDatabase().query(IncidentReportListAnswerDatasource.TABLE, ALL, "report_id=? AND dayreport_id=?", new String[]{ Long.toString(reportId), Long.toString(dayReportId)}, null, null, null, null);
    	if(c != null){
    		try{
    			c.moveToFirst();    	       
    			while (!c.isAfterLast()) {
    				a.add(cursorToObject(c));    			
    				c.moveToNext();
    			}
    		} catch(Exception e){
    			Log.e(TAG,e.getMessage(),e);
    		}
    		finally {
    			c.close();
    		}
    	}
        return a;
    }
}
