/*
 * Maps object reports between ObjectReport objects and the encrypted "objectreport" table.
 * getContentValues is used by both update and insert, and cursorToObject is used by every read, so
 * a new column means changing ALL and both mappers. insert can upsert by matching an existing row
 * on transaction_id before writing. getObjectReports builds a parameterised where clause from
 * optional id, type, user and status filters and returns the matches newest first. Every query
 * closes its cursor in finally, and errors are logged rather than rethrown.
 */
package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.ObjectReport;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ObjectReportDatasource {
    // Database table
    public static final String TABLE = "objectreport";
    private static String TAG = "ObjectReportDatasource";

    // Database
    private Database mDatabase;
    /**
     * Full-row projection; cursorToObject looks each column up by name and calls getColumnIndex
     * for each one, so every column it reads must be listed here.
     */
    private String[] ALL = new String[] {
            "_id",
            "id",
            "guid",
            "report_date",
            "transaction_id",
            "report_type",
            "user_id",
            "object_id",
            "latitude",
            "longitude",
            "report_customer",
            "report_internal",
            "status",
            "last_update",
            "completed_on",
            "completed_by",
            "scan_id"
    };

    public ObjectReportDatasource(Database database) {
        this.mDatabase = database;
    }

    public List<ObjectReport> getAllObjectReports() {
        List<ObjectReport> objectReports = new ArrayList<>();

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(TABLE, ALL, null, null, null, null, null);

        // A null cursor gives an empty list rather than null.
        if (cursor == null) return objectReports;

        try {
            // moveToFirst on an empty result leaves the cursor after the last row, so the loop
            // body never runs and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ObjectReport o = cursorToObject(cursor);
                objectReports.add(o);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return objectReports;
    }

    public void deleteAll() {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete(TABLE, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Every column except "_id" is written, so an insert gets a fresh key and an update keeps the
     * row's key.
     */
    private ContentValues getContentValues(ObjectReport objectReport) {
        ContentValues values = new ContentValues();

        values.put("id", objectReport.getRId());
        UUID guid = objectReport.getGuid();
        // A null guid is stored as an empty string, which cursorToObject turns back into null.
        values.put("guid", guid != null ? guid.toString() : "");
        values.put("report_date", objectReport.getReportDate());
        values.put("transaction_id", objectReport.getTransactionId());
        values.put("report_type", objectReport.getReportType());
        values.put("user_id", objectReport.getUserId());
        values.put("object_id", objectReport.getObjectId());
        values.put("latitude", objectReport.getLatitude());
        values.put("longitude", objectReport.getLongitude());
        values.put("report_customer", objectReport.getReportCustomer());
        values.put("report_internal", objectReport.getReportInternal());
        values.put("status", objectReport.getStatus());
        values.put("last_update", objectReport.getLastUpdate());
        values.put("completed_on", objectReport.getCompletedOn());
        values.put("completed_by", objectReport.getCompletedBy());
        values.put("scan_id", objectReport.getScanId());

        return values;
    }

    /**
     * Updates the row whose local _id is rId and returns the count of changed rows; exceptions go
     * straight to the caller.
     */
    public long update(long rId, ObjectReport objectReport) {
        Database db = mDatabase;
        ContentValues values = getContentValues(objectReport);
        return db.getDatabase().update(TABLE, values, "_id= ?",
                new String[] { Long.toString(rId) });
    }

    /**
     * When updateIfAlreadyThere is set, a row with the same transaction_id is overwritten instead
     * of duplicated. Otherwise, or if none exists, a new row is inserted and its row id is
     * returned.
     */
    public long insert(ObjectReport objectReport, boolean updateIfAlreadyThere) {
        if (updateIfAlreadyThere) {
            ObjectReport or = getObjectReportByTransactionId(objectReport.getTransactionId());
            if (or != null) {
                long rCode = update(or.getId(), objectReport);
                // Returns the matched row's _id when the update changed something, else 0.
                return rCode > 0 ? or.getId() : 0;
            }
        }

        ContentValues values = getContentValues(objectReport);
        Database db = mDatabase;
        return db.getDatabase().insert(TABLE, null, values);
    }

    public void delete(long id) {
        SQLiteDatabase db = mDatabase.getDatabase();
        try {
            db.delete(TABLE, "_id= ?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike the query methods, returns null for a null cursor; the cursor is rewound to its first
     * row and left open for the caller.
     */
    public List<ObjectReport> cursorToList(Cursor cursor) {
        if (cursor == null) return null;

        List<ObjectReport> objectReports = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectReport report = cursorToObject(cursor);
            objectReports.add(report);
            cursor.moveToNext();
        }
        return objectReports;
    }

    public ObjectReport getObjectFromCursor(Cursor cursor) {
        return cursorToObject(cursor);
    }

    /**
     * Reads the current row without moving the cursor; the guid is parsed into a UUID and every
     * other column maps straight to a field.
     */
    private ObjectReport cursorToObject(Cursor cursor) {
        ObjectReport objectReport = new ObjectReport();

        objectReport.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        objectReport.setRId(cursor.getLong(cursor.getColumnIndex("id")));

        String guidString = cursor.getString(cursor.getColumnIndex("guid"));
        UUID uid = null;

        // An empty guid stays null without parsing, and a malformed one is logged and also left
        // null, so one bad guid does not block reading the rest of the report.
        if (!guidString.isEmpty()) {
            try {
                uid = UUID.fromString(guidString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        objectReport.setGuid(uid);
        objectReport.setReportDate(cursor.getString(cursor.getColumnIndex("report_date")));
        objectReport.setTransactionId(cursor.getString(cursor.getColumnIndex("transaction_id")));
        objectReport.setReportType(cursor.getLong(cursor.getColumnIndex("report_type")));
        objectReport.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        objectReport.setObjectId(cursor.getLong(cursor.getColumnIndex("object_id")));
        objectReport.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        objectReport.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        objectReport.setReportCustomer(cursor.getString(cursor.getColumnIndex("report_customer")));
        objectReport.setReportInternal(cursor.getString(cursor.getColumnIndex("report_internal")));
        objectReport.setStatus(cursor.getLong(cursor.getColumnIndex("status")));
        objectReport.setLastUpdate(cursor.getString(cursor.getColumnIndex("last_update")));
        objectReport.setCompletedOn(cursor.getString(cursor.getColumnIndex("completed_on")));
        objectReport.setCompletedBy(cursor.getLong(cursor.getColumnIndex("completed_by")));
        objectReport.setScanId(cursor.getLong(cursor.getColumnIndex("scan_id")));

        return objectReport;
    }

    /**
     * Looks up by local _id; 0 short-circuits to null, and a missing row also yields null after
     * the cursor is closed in finally.
     */
    public ObjectReport getObjectReport(long rId) {
        if (rId == 0) return null;

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(TABLE, ALL, "_id=?", new String[] { Long.toString(rId) }, null, null, null);

        if (cursor == null) return null;

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Used by insert for upserts; an empty transaction id returns null, and with several matches
     * only the first row returned is mapped.
     */
    public ObjectReport getObjectReportByTransactionId(String transactionId) {
        if (transactionId.isEmpty()) return null;

        SQLiteDatabase db = mDatabase.getDatabase();
        Cursor cursor = db.query(TABLE, ALL, "transaction_id=?", new String[] { transactionId }, null, null, null);

        if (cursor == null) return null;

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursorToObject(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Same as the five-argument form with no status filter.
     */
    public List<ObjectReport> getObjectReports(Long[] objectIds, String fromDate, Long[] reportTypes, long userId) {
        return getObjectReports(objectIds, fromDate, reportTypes, userId, null);
    }

    /**
     * Returns reports dated on or after fromDate (compared against the report_date column with >=)
     * whose object and type are both in the given lists, newest first. Example: objectIds {3,5},
     * reportTypes {1}, userId 9 and no states give "report_date >= ? AND object_id IN (?,?) AND
     * report_type IN (?) AND user_id = ?" with arguments fromDate, "3", "5", "1", "9".
     */
    public List<ObjectReport> getObjectReports(Long[] objectIds, String fromDate, Long[] reportTypes, long userId, Long[] states) {
        // Missing or empty object or type lists return null rather than an empty list, so callers
        // must tell this apart from "no matches".
        if (objectIds == null || objectIds.length == 0 || reportTypes == null || reportTypes.length == 0) {
            return null;
        }

        List<ObjectReport> objectReports = new ArrayList<>();

        SQLiteDatabase db = mDatabase.getDatabase();
        String selection = "";
        ArrayList<String> selectionArgs = new ArrayList<>();

        // Arguments are bound by position, so each is appended in the same order its "?" appears
        // in the selection string.
        selectionArgs.add(fromDate);
        selection = "report_date >= ?";

        String placeholders = "";
        for (int i = 0; i < objectIds.length; i++) {
            if (!placeholders.isEmpty()) placeholders += ",";
            placeholders += "?";
            selectionArgs.add(Long.toString(objectIds[i]));
        }

        selection += " AND object_id IN (" + placeholders + ")";

        placeholders = "";
        for (int i = 0; i < reportTypes.length; i++) {
            if (!placeholders.isEmpty()) placeholders += ",";
            placeholders += "?";
            selectionArgs.add(Long.toString(reportTypes[i]));
        }

        selection += " AND report_type IN (" + placeholders + ")";

        // A userId of 0 or below leaves out the user filter, so reports by all users are returned.
        if (userId > 0) {
            selection += " AND user_id = ?";
            selectionArgs.add(Long.toString(userId));
        }

        // A null states array leaves out the status filter; otherwise only the listed status
        // values match.
        if (states != null) {
            placeholders = "";
            for (int i = 0; i < states.length; i++) {
                if (!placeholders.isEmpty()) placeholders += ",";
                placeholders += "?";
                selectionArgs.add(Long.toString(states[i]));
            }

            selection += " AND status IN (" + placeholders + ")";
        }

        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgsArray = selectionArgs.toArray(selectionArgsArray);

        // Rows are ordered by report_date descending, so the most recent reports come first.
        Cursor cursor = db.query(TABLE, ALL, selection, selectionArgsArray, null, null, "report_date DESC");

        // A null cursor yields the empty list built above, not null, unlike the argument checks at
        // the top.
        if (cursor == null) return objectReports;

        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                ObjectReport o = cursorToObject(cursor);
                objectReports.add(o);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }

        return objectReports;
    }
}
