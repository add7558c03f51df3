/*
 * Stores and queries Message rows in the message table through the database handle that Database
 * supplies. getSQLWhere builds one shared visibility filter from today's date, a weekday and a
 * minute of the day, and both list queries and all four count queries run their own conditions
 * through it. cursorToObject and getContentValues map between Message objects and the columns
 * listed in ALL. insertMessage can look a row up by its id column first and update it instead of
 * adding a duplicate.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class MessageDatasource {
    private static String TAG = "MessageDatasource";

    public final static String TABLE = "message";
    /**
     * Projection for every row query; cursorToObject reads each column by name, so any column read
     * there must also be listed here.
     */
    private String[] ALL = {
            "_id",
            "id",
            "entry_date",
            "created_by",
            "start_date",
            "end_date",
            "subject",
            "message",
            "document_id",
            "user_id",
            "vehicle_id",
            "only_once",
            "required",
            "is_read",
            "date_read",
            "day_mask",
            "interval_weeks",
            "start_time",
            "timespan",
			"planning_round_id",
            "planning_accepted_status"
    };

    private Database mDatabase;

    public MessageDatasource(Database database) {
        mDatabase = database;
    }

    /**
     * Builds the WHERE text: an optional caller condition, then the date window, then (when dow is
     * not -1) the weekday and time window, then the week interval check. All values are joined
     * into the SQL text, and none are passed as arguments.
     */
    private String getSQLWhere(String cond, int dow, int time) {
        // Today as yyyy-MM-dd, compared against SQLite date() values; the same string is reused in
        // every date test below.
        String date = Helper.dateToString("yyyy-MM-dd", new Date());
        String where = cond == null ? "" : cond;
        if (!where.isEmpty())
            where += " AND ";

        where += " date(start_date) <= date('" + date + "')" +
                "AND(end_date IS NULL OR end_date = '' OR date(end_date) >= date('" + date + "') OR" +
                " (start_time + timespan >= 1440 AND date(end_date) = date('" + date + "', '-1 day')))" +
                "AND ";

        // Check day masks
        if (dow > -1) {
            // Day before, wrapping around to the end of the week
            int dowPrior = (dow - 1 == -1) ? 6 : dow - 1;

            // Today
            final String sec1 = "((" + time + " >= start_time AND " + time + " <= (start_time+timespan) AND " +
                    "((day_mask & (1 << " + dow + ")) = (1 << " + dow + ")))";

            // Started the day before and runs past midnight
            final String sec2 = "(start_time + timespan >= 1440 AND date(start_date) < date('" + date + "') AND " +
                    time + " <= ((start_time + timespan) -1440) AND ((day_mask & (1 << " + dowPrior + ")) = (1 << " + dowPrior + ")))) AND ";
            where += sec1 + " OR " + sec2;
        }

        // Select on the interval weeks
        where += "((CAST((julianday(date('" + date + "', 'weekday 0', '-6 days')) - " +
                "julianday(date(start_date, 'weekday 0', '-6 days'))) / 7 AS INTEGER)) % interval_weeks = 0)";

        return where;
    }

    /**
     * Returns every visible message in table order. If reading a row throws, the error is logged
     * and the rows read so far are returned.
     */
    public List<Message> getMessages(int dow, int time) {
        List<Message> messages = new ArrayList<>();

        SQLiteDatabase db = mDatabase.getDatabase();
        final String where = getSQLWhere(null, dow, time);
        Cursor cursor = db.query(MessageDatasource.TABLE, ALL,
                where, null, null, null, null);

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message message = cursorToObject(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * showAll 0 limits the list to unread rows. Sorting puts unread before read and, within each
     * group, required before optional.
     */
    public List<Message> getMessagesOrdered(int showAll, int dow, int time) {
        List<Message> messages = new ArrayList<>();

        SQLiteDatabase db = mDatabase.getDatabase();
        final String where = getSQLWhere(showAll == 0 ? "is_read = 0" : null, dow, time);
        Cursor cursor = db.query(MessageDatasource.TABLE, ALL,
                where, null, null, null, "is_read asc, required desc");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Message message = cursorToObject(cursor);
                messages.add(message);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return messages;
    }


    /**
     * Errors are logged and swallowed, so the caller cannot tell whether the table was cleared.
     */
    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();

        try {
            db.delete(MessageDatasource.TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Matches the id column, not the local _id key, and returns the number of rows deleted.
     */
    public int deleteByMid(int mid) {
        SQLiteDatabase db = mDatabase.getDatabase();
        final String whereArgs[] = {Integer.toString(mid)};

        int result = db.delete(MessageDatasource.TABLE, "id= ?", whereArgs);
        return result;
    }

    /**
     * _id is never set here, so an update keeps the row's key and an insert leaves the key to the
     * table.
     */
    private ContentValues getContentValues(Message message) {
        ContentValues cv = new ContentValues();

        cv.put("id", message.getmId());
        cv.put("entry_date", message.getEntryDate());
        cv.put("created_by", message.getCreatedBy());
        cv.put("start_date", message.getStartDate());
        cv.put("end_date", message.getEndDate());
        cv.put("subject", message.getSubject());
        cv.put("message", message.getMessage());
        cv.put("document_id", message.getDocumentId());
        cv.put("user_id", message.getUserId());
        cv.put("vehicle_id", message.getVehicleId());
        cv.put("only_once", message.getOnlyOnce());
        cv.put("required", message.getRequired());
        cv.put("is_read", message.getIsRead());
        cv.put("date_read", message.getDateRead());
        cv.put("day_mask", message.getDayMask());
        cv.put("interval_weeks", message.getIntervalWeeks());
        cv.put("start_time", message.getStartTime());
        cv.put("timespan", message.getTimespan());
		cv.put("planning_round_id", message.getPlanningRoundId());
        cv.put("planning_accepted_status", message.getPlanningAcceptedStatus());

        return cv;
    }


    /**
     * id is the local _id key, not the message's id column. The result is the number of rows
     * changed.
     */
    public long updateMessage(long id, Message message) {
        ContentValues cv = getContentValues(message);

        SQLiteDatabase db = mDatabase.getDatabase();
        final String whereArgs[] = {Long.toString(id)};

        long result = db.update(MessageDatasource.TABLE, cv, "_id= ?", whereArgs);

        return result;
    }

    /**
     * With updIfExists, a row whose id column equals message.getmId() is overwritten and keeps its
     * _id. A failed update returns 0. Without a match, or when getmId() is 0 (getMessage returns
     * null for 0), a new row is inserted and its row id returned.
     */
    public long insertMessage(Message message, boolean updIfExists) {

        if (updIfExists) {
            Message existingRecord = getMessage(message.getmId());
            if (existingRecord != null) {
                if (updateMessage(existingRecord.getId(), message) > 0) {
                    //Re-use the old ID
                    return existingRecord.getId();
                } else {
                    return 0;
                }
            }
        }

        ContentValues cv = getContentValues(message);

        SQLiteDatabase db = mDatabase.getDatabase();
        long rowNumber = db.insert(MessageDatasource.TABLE, null, cv);

		return rowNumber;
    }

    /**
     * Expects the cursor on a valid row that includes every column from ALL. It fills both keys:
     * setId from _id and setmId from id.
     */
    private Message cursorToObject(Cursor cursor) {
        Message message = new Message();

        message.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        message.setmId(cursor.getLong(cursor.getColumnIndex("id")));
        message.setEntryDate(cursor.getString(cursor.getColumnIndex("entry_date")));
        message.setCreatedBy(cursor.getLong(cursor.getColumnIndex("created_by")));
        message.setStartDate(cursor.getString(cursor.getColumnIndex("start_date")));
        message.setEndDate(cursor.getString(cursor.getColumnIndex("end_date")));
        message.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        message.setDocumentId(cursor.getLong(cursor.getColumnIndex("document_id")));
        message.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        message.setVehicleId(cursor.getLong(cursor.getColumnIndex("vehicle_id")));
        message.setOnlyOnce(cursor.getInt(cursor.getColumnIndex("only_once")));
        message.setRequired(cursor.getInt(cursor.getColumnIndex("required")));
        message.setIsRead(cursor.getInt(cursor.getColumnIndex("is_read")));
        message.setDateRead(cursor.getString(cursor.getColumnIndex("date_read")));

        message.setDayMask(cursor.getLong(cursor.getColumnIndex("day_mask")));
        message.setIntervalWeeks(cursor.getInt(cursor.getColumnIndex("interval_weeks")));
        message.setStartTime(cursor.getInt(cursor.getColumnIndex("start_time")));
        message.setTimespan(cursor.getInt(cursor.getColumnIndex("timespan")));
		message.setPlanningRoundId(cursor.getLong(cursor.getColumnIndex("planning_round_id")));
        message.setPlanningAcceptedStatus(cursor.getInt(cursor.getColumnIndex("planning_accepted_status")));

        return message;
    }

    /**
     * An mId of 0 returns null without querying. If several rows share the id, only the first one
     * returned is used. Read errors are logged, and null is returned.
     */
    public Message getMessage(long mId) {
        Message message = null;

        if (mId == 0)
            return message;
        else {
            SQLiteDatabase db = mDatabase.getDatabase();

            final String where[] = {
                    Long.toString(mId)
            };

            Cursor cursor = db.query(MessageDatasource.TABLE, ALL, "id= ?", where, null, null, null);
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    message = cursorToObject(cursor);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Marks every repeating message (only_once 0) as unread and clears date_read to an empty
     * string. Nothing happens if the database is not open.
     */
    public void resetRepeatedMessages() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", 0);
        contentValues.put("date_read", "");

        if (mDatabase.isOpen()) {
            SQLiteDatabase db = mDatabase.getDatabase();
            db.update(MessageDatasource.TABLE, contentValues, "only_once = 0", null);
        }
    }

    /**
     * Counts unread required messages visible at dow and time. Unlike the list queries there is no
     * catch, so query errors reach the caller.
     */
    public int countRequiredMessages(int dow, int time) {
        int result = 0;
        // The count is aliased so it can be read by column name below.
        String cols[] = {"count(_id) as count"};
        final String where = getSQLWhere("required = 1 AND is_read = 0", dow, time);

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(MessageDatasource.TABLE, cols, where, null, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Same filter as getMessagesOrdered with showAll 0, so this count matches that list's length.
     */
    public int countUnreadMessages(int dow, int time) {
        int result = 0;
        String cols[] = {"count(_id) as count"};
        final String where = getSQLWhere("is_read = 0", dow, time);

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(MessageDatasource.TABLE, cols, where, null, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } finally {
            cursor.close();
        }

        return result;
    }
	
	/**
	 * Counts unread visible messages that have a planning round id above 0.
	 */
	public int countUnreadMessagesWithPlanning(int dow, int time) {
		int result = 0;
		String cols[] = {"count(_id) as count"};
		final String where = getSQLWhere("is_read = 0 AND planning_round_id > 0", dow, time);

		SQLiteDatabase db = mDatabase.getDatabase();
		Cursor cursor = db.query(MessageDatasource.TABLE, cols, where, null, null, null, null);

		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				result = cursor.getInt(cursor.getColumnIndex("count"));
			}
		} finally {
			cursor.close();
		}

		return result;
	}

    /**
     * Counts the same rows that getMessages would return for these arguments.
     */
    public int countAllMessages(int dow, int time) {
        int result = 0;
        String cols[] = {"count(_id) as count"};
        final String where = getSQLWhere(null, dow, time);

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(MessageDatasource.TABLE, cols, where, null, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } finally {
            cursor.close();
        }

        return result;
    }
}
