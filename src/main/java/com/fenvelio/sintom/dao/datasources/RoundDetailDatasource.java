package com.fenvelio.sintom.dao.datasources;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.RoundDetailExtended;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Datasource for the rounddetail table of the database
 */
public class RoundDetailDatasource {
    private static String TAG = "RoundDetailDatasource";
    private Database mDatabase;
    /**
     * Column list shared by every single-table query. cursorToObject reads these columns by name,
     * so each column it reads must appear here.
     */
    private String[] ALL = {"id", "guid", "timestamp",
            "internal_round_id", "object_id", "location_id",
            "barcode", "latitude", "longitude",
            "scan_type", "user_id", "device_id",
            "vehicle_id", "distance_to_object", "scan_id",
            "report_guid"};

    /**
     * Constructor
     * @param database Database object, containing the connection to the database
     */
    public RoundDetailDatasource(Database database)
    {
        mDatabase = database;
    }

    /**
     * Returns all the objects in the rounddetail table
     * @return List of all RoundDetail objects
     */
    public List<RoundDetail> getAllObjects()
    {
        List<RoundDetail> items = new ArrayList<RoundDetail>();
        SQLiteDatabase database = mDatabase.getDatabase();

        // With no selection and no order, every row is returned in unspecified order.
        Cursor cursor = database.query("rounddetail", ALL, null, null, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        RoundDetail item = cursorToObject(cursor);
                        items.add(item);
                        cursor.moveToNext();
                    }
                }
            }
            catch (Exception ex) {
                // Errors are logged and swallowed, so the list is never null but may be
                // incomplete.
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally {
                // The cursor is closed on every path, including after an exception.
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Deletes all rounddetail objects from the database
     */
    public void deleteAll()
    {
        SQLiteDatabase database = mDatabase.getDatabase();
        try {
            // A null where clause deletes every row. A failure is only logged, and the caller gets
            // no signal.
            database.delete("rounddetail",null,null);
        }
        catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Returns a RoundDetail object as ContentValues object for database transactions
     * @param object RoundDetail object to return as ContentValues object
     * @return ContentValues object of the RoundDetail object
     */
    private ContentValues getContentValues(RoundDetail object)
    {
        ContentValues values = new ContentValues();
        values.put("guid", object.getGuidAsString());
        values.put("timestamp", object.getTimestamp());
        values.put("internal_round_id", object.getInternalRoundId());
        values.put("object_id", object.getObjectId());
        values.put("location_id", object.getLocationId());
        values.put("barcode", object.getBarcode());

        values.put("latitude", object.getLatitude());
        values.put("longitude", object.getLongitude());
        values.put("scan_type", object.getScanType());
        values.put("user_id", object.getUserId());
        values.put("device_id", object.getDeviceId());
        values.put("vehicle_id", object.getVehicleId());
        values.put("distance_to_object", object.getDistanceToObject());
        values.put("scan_id", object.getScanId());
        values.put("report_guid", object.getReportGuidAsString());

        return values;
    }

    /**
     * Updates a RoundDetail object in de database
     * @param id Id of the RoundDetail object to update
     * @param item RoundDetail object to update
     * @return number of affected records in the database
     */
    public long updateItem(long id, RoundDetail item)
    {
        ContentValues values = getContentValues(item);
        SQLiteDatabase database = mDatabase.getDatabase();

        // Returns the number of rows changed, which is 0 when no row has this id.
        return database.update("rounddetail", values, "id= ?", new String[] {Long.toString(id)});
    }

    /**
     * Inserts a RoundDetail object in the database
     * @param item RoundDetail object to insert
     * @param replace Should the matching record be replaced in the database
     * @return The auto incremented id of the inserted record
     */
    public long insertItem(RoundDetail item, boolean replace)
    {
        if (replace==true) {
            // The id of the passed item picks the row to replace. getItem returns null for a
            // negative or unknown id, and in that case a new row is inserted.
            RoundDetail current = getItem(item.getId());
            if (current!=null) {
                long result = updateItem(current.getId(), item);
                // An existing row that updates no records yields 0 instead of its id.
                if (result>0) {
                    return current.getId();
                }
                else {
                    return 0;
                }
            }
        }

        ContentValues values = getContentValues(item);
        SQLiteDatabase database = mDatabase.getDatabase();

        // Returns the new row id, or -1 when the insert fails.
        return database.insert("rounddetail", null, values);
    }

    /**
     * Converts a cursor to a list of RoundDetail objects
     * @param cursor Cursor to convert
     * @return List of RoundDetail objects
     */
    public List<RoundDetail> cursorToList(Cursor cursor) {
        List<RoundDetail> result = new ArrayList<RoundDetail>();
        // Always starts at the first row, whatever the current position is. An empty cursor gives
        // an empty list. The cursor is not closed here, so the caller stays responsible for
        // closing it.
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            RoundDetail obj = cursorToObject(cursor);
            result.add(obj);
            cursor.moveToNext();
        }

        return result;
    }

    /**
     * Returns a RoundDetail object from a Cursor
     * <code>cursor</code> must contain the current row:
     * cursor.moveToFirst();
     * @param cursor Cursor to convert
     * @return RoundDetail object
     */
    public RoundDetail getObjectFromCursor(Cursor cursor)
    {
        // Reads the row at the current position without moving the cursor.
        return cursorToObject(cursor);
    }

    /**
     * Returns a RoundDetail object from a Cursor
     * @param cursor Cursor to convert to a RoundDetail object
     * @return RoundDetail
     */
    private RoundDetail cursorToObject(Cursor cursor)
    {
        RoundDetail item = new RoundDetail();
        item.setId(cursor.getLong(cursor.getColumnIndex("id")));
        item.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
        item.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
        item.setInternalRoundId(cursor.getLong(cursor.getColumnIndex("internal_round_id")));
        item.setObjectId(cursor.getLong(cursor.getColumnIndex("object_id")));
        item.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
        item.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")));

        item.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        item.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        item.setScanType(cursor.getInt(cursor.getColumnIndex("scan_type")));
        item.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        item.setDeviceId(cursor.getLong(cursor.getColumnIndex("device_id")));
        item.setVehicleId(cursor.getLong(cursor.getColumnIndex("vehicle_id")));
        item.setDistanceToObject(cursor.getDouble(cursor.getColumnIndex("distance_to_object")));
        item.setScanId(cursor.getLong(cursor.getColumnIndex("scan_id")));
        item.setReportGuid(cursor.getString(cursor.getColumnIndex("report_guid")));

        return item;
    }

    /**
     * Returns an extended RoundDetail object from a Cursor
     * @param cursor Cursor to convert to a RoundDetailExtended object
     * @return RoundDetailExtended object
     */
    private RoundDetailExtended cursorToExtendedObject(Cursor cursor)
    {
        RoundDetailExtended item = new RoundDetailExtended();
        item.setId(cursor.getLong(cursor.getColumnIndex("id")));
        item.setGuid(cursor.getString(cursor.getColumnIndex("guid")));
        item.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
        item.setInternalRoundId(cursor.getLong(cursor.getColumnIndex("internal_round_id")));
        item.setObjectId(cursor.getLong(cursor.getColumnIndex("object_id")));
        item.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
        item.setBarcode(cursor.getString(cursor.getColumnIndex("barcode")));

        item.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        item.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        item.setScanType(cursor.getInt(cursor.getColumnIndex("scan_type")));
        item.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        item.setDeviceId(cursor.getLong(cursor.getColumnIndex("device_id")));
        item.setVehicleId(cursor.getLong(cursor.getColumnIndex("vehicle_id")));
        item.setDistanceToObject(cursor.getDouble(cursor.getColumnIndex("distance_to_object")));
        item.setScanId(cursor.getLong(cursor.getColumnIndex("scan_id")));
        item.setReportGuid(cursor.getString(cursor.getColumnIndex("report_guid")));

        // Columns from LEFT JOINs without a match are NULL. getLong and getInt then yield 0 and
        // getString yields null. If a column name is missing from the cursor, getColumnIndex gives
        // -1 and the read throws.
        item.setInternalObjectId(cursor.getLong(cursor.getColumnIndex("internal_object_id")));
        item.setObjectNumber(cursor.getString(cursor.getColumnIndex("object_number")));
        item.setObjectName(cursor.getString(cursor.getColumnIndex("object_name")));
        item.setObjectStatus(cursor.getInt(cursor.getColumnIndex("object_status")));

        // location_id is read a second time, with the same value as above.
        item.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
        item.setLocationNumber(cursor.getString(cursor.getColumnIndex("location_number")));
        item.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
        item.setLocationStatus(cursor.getInt(cursor.getColumnIndex("location_status")));

        item.setRelationId(cursor.getLong(cursor.getColumnIndex("relation_id")));
        item.setRelationNumber(cursor.getString(cursor.getColumnIndex("relation_number")));
        item.setRelationName(cursor.getString(cursor.getColumnIndex("relation_name")));
        item.setRelationStatus(cursor.getInt(cursor.getColumnIndex("relation_status")));

        item.setScanContractStatus(cursor.getInt(cursor.getColumnIndex("scan_contract_status")));

        return item;
    }

    /**
     * Returns the RoundDetail object with the requested id
     * @param id Id of the RoundDetail object to return
     * @return RoundDetail object
     */
    public RoundDetail getItem(long id) {
        // Negative ids return null without querying the database.
        if (id<0) { return null; }
        RoundDetail result=null;

        SQLiteDatabase database = mDatabase.getDatabase();
        Cursor cursor = database.query("rounddetail", ALL, "id= ?", new String[] {Long.toString(id)}, null, null, null);

        if (cursor!=null) {
            try {
                // An empty result leaves the return value null.
                if (cursor.getCount()>0)
                {
                    cursor.moveToFirst();
                    result = cursorToObject(cursor);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the RoundDetail object with the requested guid
     * @param guid GUID of the RoundDetail object to return
     * @return RoundDetail object
     */
    public RoundDetail getItemByGuid(UUID guid) {
        // A null guid returns null without querying.
        if (guid ==null) { return null; }
        RoundDetail result=null;

        SQLiteDatabase database = mDatabase.getDatabase();
        // If several rows share this guid, only the first returned is used, in unspecified order.
        Cursor cursor = database.query("rounddetail", ALL, "guid= ?", new String[] {guid.toString()}, null, null, null);

        if (cursor!=null) {
            try {
                if (cursor.getCount()>0)
                {
                    cursor.moveToFirst();
                    result = cursorToObject(cursor);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the RoundDetail object with the requested scan id
     * @param scanId ScanId of the RoundDetail object to return
     * @return RoundDetail object
     */
    public RoundDetail getItemByScanId(long scanId) {
        // Negative scan ids return null without querying.
        if (scanId<0) { return null; }
        RoundDetail result=null;
        SQLiteDatabase database = mDatabase.getDatabase();

        // If several rows share this scan id, only the first returned is used, in unspecified
        // order.
        Cursor cursor = database.query("rounddetail", ALL, "scan_id= ?", new String[] {Long.toString(scanId)}, null, null, null);

        if (cursor!=null) {
            try {
                if (cursor.getCount()>0)
                {
                    cursor.moveToFirst();
                    result = cursorToObject(cursor);
                }
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns all the rounddetail records for the requested round including extended information
     * @param internalRoundId InternalRoundId of the scanned round
     * @param includeRefused  Should 93000003 barcodes be included or not
     * @return List of RoundDetailExtended objects
     */
    public List<RoundDetailExtended> getRoundDetailForRound(long internalRoundId, boolean includeRefused)
    {
        String sql;
        List<RoundDetailExtended> result = new ArrayList<RoundDetailExtended>();
        SQLiteDatabase database = mDatabase.getDatabase();

        if (includeRefused==false) {
            // Relation columns are renamed: rel.id is read as relation_id and rel.relation_id as
            // relation_number. cursorToExtendedObject reads these aliases by name, so both must
            // change together.
            sql = "SELECT rd.*,obj._id AS internal_object_id, obj.object_number,obj.object_name,obj.status AS object_status," +
                        "loc.location_number,loc.location_name,loc.status AS location_status," +
                        "rel.id AS relation_id,rel.relation_id AS relation_number,rel.relation_name, rel.status AS relation_status, " +
                        "ovh.status AS scan_contract_status " +
                        "FROM rounddetail AS rd " +
                        "LEFT JOIN object AS obj ON rd.object_id = obj.id AND rd.barcode != '93000001' " +
                        "LEFT JOIN location AS loc ON rd.location_id = loc.id " +
                        "LEFT JOIN relation AS rel ON loc.relation_id = rel.id " +
                        "LEFT JOIN object_visit_history AS ovh ON ovh.current_round_id = rd.internal_round_id AND ovh.object_id = rd.object_id AND ovh.visit_datetime = rd.timestamp " +
                        "WHERE rd.internal_round_id = ? " +
                        "AND rd.barcode <> '93000003'";

        }
        else {
            // Identical to the other query except that rows with barcode '93000003' are kept.
            sql = "SELECT rd.*,obj._id AS internal_object_id, obj.object_number,obj.object_name,obj.status AS object_status," +
                    "loc.location_number,loc.location_name,loc.status AS location_status," +
                    "rel.id AS relation_id,rel.relation_id AS relation_number,rel.relation_name, rel.status AS relation_status, " +
                    "ovh.status AS scan_contract_status " +
                    "FROM rounddetail AS rd " +
                    "LEFT JOIN object AS obj ON rd.object_id = obj.id AND rd.barcode != '93000001' " +
                    "LEFT JOIN location AS loc ON rd.location_id = loc.id " +
                    "LEFT JOIN relation AS rel ON loc.relation_id = rel.id " +
                    "LEFT JOIN object_visit_history AS ovh ON ovh.current_round_id = rd.internal_round_id AND ovh.object_id = rd.object_id AND ovh.visit_datetime = rd.timestamp " +
                    "WHERE rd.internal_round_id = ?";
        }

        Log.i(TAG,sql);

        // The round id is bound as a string parameter rather than concatenated into the SQL.
        Cursor cursor = database.rawQuery(sql, new String[] {Long.toString(internalRoundId)});

        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        RoundDetailExtended item = cursorToExtendedObject(cursor);
                        result.add(item);
                        cursor.moveToNext();
                    }
                }
            }
            catch (Exception ex) {
                // A failure partway through is only logged, so the caller may receive just the
                // rows read before it.
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the latest scanned barcode
     * @return RoundDetail object
     */
    public RoundDetail getLastItem() {
        SQLiteDatabase database = mDatabase.getDatabase();
        Cursor cursor = database.query("rounddetail", ALL,
                                        null, null, null, null, "id DESC LIMIT 1");
        RoundDetail result = null;

        if (cursor!=null)
        {
            try {
                if (cursor.getCount()>0) {
                    cursor.moveToFirst();
                    result = cursorToObject(cursor);
                }

            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the latest scanned barcode, only considering the specific round
     * @param internalRoundId InternalRoundId of the scanned round
     * @return RoundDetail object
     */
    public RoundDetail getLastItemForRound(long internalRoundId)
    {
        SQLiteDatabase database = mDatabase.getDatabase();
        Cursor cursor = database.query("rounddetail", ALL,
                "internal_round_id = ?",
                new String[] { Long.toString(internalRoundId) },
                null, null, "id DESC LIMIT 1");
        RoundDetail result = null;

        if (cursor!=null)
        {
            try {
                if (cursor.getCount()>0) {
                    cursor.moveToFirst();
                    result = cursorToObject(cursor);
                }

            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            finally {
                cursor.close();
            }
        }
        return result;
    }
}
