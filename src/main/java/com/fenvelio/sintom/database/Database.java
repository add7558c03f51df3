package com.fenvelio.sintom.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.widget.Toast;

import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.AttentionLabel;
import com.fenvelio.sintom.dao.CodingTypes;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.IncidentReportRoundtypes;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.LocationCoding;
import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.dao.ObjectVisitHistory;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.PredefinedText;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.RoundDetailExtended;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.ServiceDeviceGroup;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.SyncQueue;
import com.fenvelio.sintom.dao.UserLocationAuthorization;
import com.fenvelio.sintom.dao.datasources.AttentionLabelDatasource;
import com.fenvelio.sintom.dao.datasources.CodingTypesDatasource;
import com.fenvelio.sintom.dao.datasources.ContactDatasource;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportFieldTypeDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportRoundtypesDatasource;
import com.fenvelio.sintom.dao.datasources.LocationCodingDatasource;
import com.fenvelio.sintom.dao.datasources.LocationDatasource;
import com.fenvelio.sintom.dao.datasources.LocationImageDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectImageDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectVisitHistoryDatasource;
import com.fenvelio.sintom.dao.datasources.PlanningContractDatasource;
import com.fenvelio.sintom.dao.datasources.PlanningRoundDatasource;
import com.fenvelio.sintom.dao.datasources.PredefinedTextDatasource;
import com.fenvelio.sintom.dao.datasources.RelationDatasource;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;
import com.fenvelio.sintom.dao.datasources.ServiceDeviceGroupDatasource;
import com.fenvelio.sintom.dao.datasources.SettingDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.dao.datasources.UserLocationAuthorizationDatasource;
import com.fenvelio.sintom.dao.helpers.AlarmNotificationTypeHelper;
import com.fenvelio.sintom.dao.helpers.AttentionLabelHelper;
import com.fenvelio.sintom.dao.helpers.CodingTypesHelper;
import com.fenvelio.sintom.dao.helpers.ContactHelper;
import com.fenvelio.sintom.dao.helpers.CurrentRoundHelper;
import com.fenvelio.sintom.dao.helpers.ImageHelper;
import com.fenvelio.sintom.dao.helpers.IncidentReportFieldTypeHelper;
import com.fenvelio.sintom.dao.helpers.IncidentReportListAnswerHelper;
import com.fenvelio.sintom.dao.helpers.IncidentReportListHelper;
import com.fenvelio.sintom.dao.helpers.IncidentReportListItemHelper;
import com.fenvelio.sintom.dao.helpers.IncidentReportListReportAnswerHelper;
import com.fenvelio.sintom.dao.helpers.IncidentReportRoundtypesHelper;
import com.fenvelio.sintom.dao.helpers.LocationCodingHelper;
import com.fenvelio.sintom.dao.helpers.LocationHelper;
import com.fenvelio.sintom.dao.helpers.LocationImageHelper;
import com.fenvelio.sintom.dao.helpers.MessageHelper;
import com.fenvelio.sintom.dao.helpers.ObjectHelper;
import com.fenvelio.sintom.dao.helpers.ObjectHistoryHelper;
import com.fenvelio.sintom.dao.helpers.ObjectImageHelper;
import com.fenvelio.sintom.dao.helpers.ObjectReportHelper;
import com.fenvelio.sintom.dao.helpers.ObjectReportImageHelper;
import com.fenvelio.sintom.dao.helpers.ObjectVisitHistoryHelper;
import com.fenvelio.sintom.dao.helpers.PlanningContractHelper;
import com.fenvelio.sintom.dao.helpers.PlanningContractObjectHelper;
import com.fenvelio.sintom.dao.helpers.PlanningRoundContractHelper;
import com.fenvelio.sintom.dao.helpers.PlanningRoundHelper;
import com.fenvelio.sintom.dao.helpers.PredefinedTextHelper;
import com.fenvelio.sintom.dao.helpers.RelationDocumentHelper;
import com.fenvelio.sintom.dao.helpers.RelationHelper;
import com.fenvelio.sintom.dao.helpers.ReportStatusDefinitionHelper;
import com.fenvelio.sintom.dao.helpers.RoundDetailHelper;
import com.fenvelio.sintom.dao.helpers.RoundTypeHelper;
import com.fenvelio.sintom.dao.helpers.ServiceDeviceGroupHelper;
import com.fenvelio.sintom.dao.helpers.ServiceDeviceGroupItemHelper;
import com.fenvelio.sintom.dao.helpers.SettingHelper;
import com.fenvelio.sintom.dao.helpers.ShiftHelper;
import com.fenvelio.sintom.dao.helpers.ShiftPlanningHelper;
import com.fenvelio.sintom.dao.helpers.SyncQueueHelper;
import com.fenvelio.sintom.dao.helpers.UserHelper;
import com.fenvelio.sintom.dao.helpers.UserLocationAuthorizationHelper;
import com.fenvelio.sintom.dao.helpers.WorkTimeListHelper;
import com.fenvelio.sintom.dao.helpers.WorkTimeListItemHelper;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteConnection;
import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one SQLCipher-encrypted file per user. The key and file name are static fields, so every
 * instance sees whatever the last constructed Database set. A manager rebuilt by open() after
 * close() picks up those latest values.
 */
public class Database {
    public static final String TAG = Database.class.getSimpleName();

    public static final String DATABASE_NAME = "sintom";
    public static final String DATABASE_EXTENTION = ".db";
    public static final int DATABASE_VERSION = 144;

    private static String databaseKey = "";
    private static String databaseName = "";

    private final Context mContext;
    private SintomDatabaseManager mDbManager;
    private SQLiteDatabase mDb;

    private UserLocationAuthorization mCurrentLocationAuthorizations = null;

    /**
     * Constructor.
     * @param ctx
     */
    public Database(Context ctx, int userId, String databaseKey) {
        // Assigned first because setDatabaseKey reaches Config through mContext.
        this.mContext = ctx;
        // Stores the key in Config and in the static field that open() uses whenever it has to
        // rebuild the manager.
        setDatabaseKey(databaseKey);
        // Must run before the manager is built below, because SintomDatabaseManager reads the file
        // name through the static getDatabaseName().
        setDatabaseName(userId);

        // Both hooks are empty, so no extra statements run before or after the key is applied.
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            public void preKey(SQLiteConnection connection) {
            }
            public void postKey(SQLiteConnection connection) {
            }
        };

        mDbManager = new SintomDatabaseManager(mContext, databaseKey, hook);

        // Loads the native SQLCipher library. It is in place before any open() on this instance
        // can reach the database.
        System.loadLibrary("sqlcipher");
    }

    /**
     * Class to manage the database. It's used for creating and upgrading tables.
     */
    private static class SintomDatabaseManager extends SQLiteOpenHelper {
        /**
         * Kept so onCreate and onUpgrade can reach Config.
         */
        Context mContext;
        /**
         * Constructor.
         * @param context
         */
        private SintomDatabaseManager(Context context, String databaseKey, SQLiteDatabaseHook hook) {
            // The minimum supported version is DATABASE_VERSION - 4, which is 140 while the
            // version is 144. Under the platform SQLiteOpenHelper contract, a file at version 140
            // to 143 goes through onUpgrade. An older file, such as one at 139, is deleted and
            // rebuilt through onCreate, and its local rows are lost. Raising DATABASE_VERSION
            // moves this floor up with it.
            super(context, Database.getDatabaseName(), databaseKey, null, DATABASE_VERSION, DATABASE_VERSION - 4, null, hook, false);
            mContext = context;
        }

        /**
         * Method to add tables to the new database.
         * @param db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh file has no rows, so the stored sync markers are cleared before the tables
            // are created. If a createTable call throws, the markers are already gone.
            Config config = Config.getInstance(mContext.getApplicationContext());
            config.setLastSynchronized("");
            config.setLastPlanningSynchronized("");
            config.store();

            // The same helpers are called in the same order in onUpgrade, and their tables are
            // emptied by name in dropAllData. Keep all three in step when adding a table.
            RelationHelper.createTable(db);
            ContactHelper.createTable(db);
            LocationHelper.createTable(db);
            ObjectHelper.createTable(db);
            ObjectHistoryHelper.createTable(db);
            SyncQueueHelper.createTable(db);
            ImageHelper.createTable(db);
            PredefinedTextHelper.createTable(db);
            SettingHelper.createTable(db);
            RoundTypeHelper.createTable(db);
            LocationImageHelper.createTable(db);
            PlanningRoundHelper.createTable(db);
            PlanningContractHelper.createTable(db);
            PlanningContractObjectHelper.createTable(db);
            PlanningRoundContractHelper.createTable(db);
            CurrentRoundHelper.createTable(db);
            ObjectVisitHistoryHelper.createTable(db);
            ObjectImageHelper.createTable(db);
            RelationDocumentHelper.createTable(db);
            MessageHelper.createTable(db);
            UserLocationAuthorizationHelper.createTable(db);

            // Incident Report Module
            IncidentReportFieldTypeHelper.createTable(db);
            IncidentReportListHelper.createTable(db);
            IncidentReportListItemHelper.createTable(db);
            IncidentReportRoundtypesHelper.createTable(db);

            // Incident Report Module Answer storage
            IncidentReportListAnswerHelper.createTable(db);
            IncidentReportListReportAnswerHelper.createTable(db);

            // Worktime Report Module
            WorkTimeListHelper.createTable(db);
            WorkTimeListItemHelper.createTable(db);
            ShiftHelper.createTable(db);

            // Codings for objects and locations
            CodingTypesHelper.createTable(db);
            LocationCodingHelper.createTable(db);

            // Report System
            RoundDetailHelper.createTable(db);
            ObjectReportHelper.createTable(db);
            ObjectReportImageHelper.createTable(db);


            ReportStatusDefinitionHelper.createTable(db);

            AlarmNotificationTypeHelper.createTable(db);
            ShiftPlanningHelper.createTable(db);
            AttentionLabelHelper.createTable(db);
            UserHelper.createTable(db);

            ServiceDeviceGroupHelper.createTable(db);
            ServiceDeviceGroupItemHelper.createTable(db);
        }

        /**
         * Function to upgrade the tables in the database
         * @param db
         * @param oldVersion
         * @param newVersion
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs on every version bump. The sync markers are cleared before any table changes,
            // so the next synchronization starts without a previous marker.
            Config config = Config.getInstance(mContext.getApplicationContext());
            config.setLastSynchronized("");
            config.setLastPlanningSynchronized("");
            config.store();

            // Every helper is called on each upgrade, whatever the old version was. Each one must
            // compare oldVersion and newVersion itself and skip changes already applied. A helper
            // added to onCreate has to be added here as well, or upgraded installs never get its
            // table.
            RelationHelper.upgradeTable(db, oldVersion, newVersion);
            ContactHelper.upgradeTable(db, oldVersion, newVersion);
            LocationHelper.upgradeTable(db, oldVersion, newVersion);
            ObjectHelper.upgradeTable(db, oldVersion, newVersion);
            ObjectHistoryHelper.upgradeTable(db, oldVersion, newVersion);
            SyncQueueHelper.upgradeTable(db, oldVersion, newVersion);
            ImageHelper.upgradeTable(db, oldVersion, newVersion);
            PredefinedTextHelper.upgradeTable(db, oldVersion, newVersion);
            SettingHelper.upgradeTable(db, oldVersion, newVersion);
            RoundTypeHelper.upgradeTable(db, oldVersion, newVersion);
            LocationImageHelper.upgradeTable(db, oldVersion, newVersion);
            PlanningRoundHelper.upgradeTable(db, oldVersion, newVersion);
            PlanningContractHelper.upgradeTable(db, oldVersion, newVersion);
            PlanningContractObjectHelper.upgradeTable(db, oldVersion, newVersion);
            PlanningRoundContractHelper.upgradeTable(db, oldVersion, newVersion);
            CurrentRoundHelper.upgradeTable(db, oldVersion, newVersion);
            ObjectVisitHistoryHelper.upgradeTable(db, oldVersion, newVersion);
            ObjectImageHelper.upgradeTable(db, oldVersion, newVersion);
            RelationDocumentHelper.upgradeTable(db, oldVersion, newVersion);
            MessageHelper.upgradeTable(db, oldVersion, newVersion);
            UserLocationAuthorizationHelper.upgradeTable(db, oldVersion, newVersion);

            // Incident Report Module
            IncidentReportFieldTypeHelper.upgradeTable(db, oldVersion, newVersion);
            IncidentReportListHelper.upgradeTable(db, oldVersion, newVersion);
            IncidentReportListItemHelper.upgradeTable(db, oldVersion, newVersion);
            IncidentReportRoundtypesHelper.upgradeTable(db, oldVersion, newVersion);

            // Incident Report Module Answer storage
            IncidentReportListAnswerHelper.upgradeTable(db, oldVersion, newVersion);
            IncidentReportListReportAnswerHelper.upgradeTable(db, oldVersion, newVersion);

            // Worktime Report Module
            WorkTimeListHelper.upgradeTable(db, oldVersion, newVersion);
            WorkTimeListItemHelper.upgradeTable(db, oldVersion, newVersion);
            ShiftHelper.upgradeTable(db, oldVersion, newVersion);

            // Codings for objects and locations
            CodingTypesHelper.upgradeTable(db, oldVersion, newVersion);
            LocationCodingHelper.upgradeTable(db, oldVersion, newVersion);

            // Report System
            RoundDetailHelper.upgradeTable(db, oldVersion, newVersion);
            ObjectReportHelper.upgradeTable(db, oldVersion, newVersion);
            ObjectReportImageHelper.upgradeTable(db, oldVersion, newVersion);


            ReportStatusDefinitionHelper.upgradeTable(db, oldVersion, newVersion);

            AlarmNotificationTypeHelper.upgradeTable(db, oldVersion, newVersion);
            ShiftPlanningHelper.upgradeTable(db, oldVersion, newVersion);
            AttentionLabelHelper.upgradeTable(db, oldVersion, newVersion);
            UserHelper.upgradeTable(db, oldVersion, newVersion);

            ServiceDeviceGroupHelper.upgradeTable(db, oldVersion, newVersion);
            ServiceDeviceGroupItemHelper.upgradeTable(db, oldVersion, newVersion);
        }
    }

    /**
     * Set the key for the database
     * @param key
     */
    public void setDatabaseKey(String key) {
        // Persisted so Config holds the same key as the static field.
        Config config = Config.getInstance(mContext.getApplicationContext());
        config.setDatabaseKey(key);
        config.store();
        databaseKey = key;
    }

    /**
     * Method to obtain key for the database
     * @return
     */
    public static String getDatabaseKey() {
        return databaseKey;
    }

    /**
     * Set Database name based on user id
     * @param userId
     */
    public void setDatabaseName(int userId) {
        // For user 42 this gives sintom_42.db. A user id of zero or below leaves the name empty.
        if (userId > 0) {
            databaseName = DATABASE_NAME + "_" + userId + DATABASE_EXTENTION;
        } else {
            databaseName = "";
        }
    }

    /**
     * Method to obtain name for this database
     * @return
     */
    public static String getDatabaseName() {
        return databaseName;
    }

    /**
     * Check if Database is open
     * @return
     */
    public boolean isOpen() {
        return mDb != null && mDb.isOpen();
    }

    /**
     * Open the local version of the current database
     */
    public void open() {
        // close() drops the manager, so it is rebuilt here from the static key and name. Those
        // reflect the most recently constructed Database.
        if (mDbManager == null) {
            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
                public void preKey(SQLiteConnection connection) {
                }
                public void postKey(SQLiteConnection connection) {
                }
            };

            mDbManager = new SintomDatabaseManager(mContext, databaseKey, hook);
        }

        if (!isOpen() && mDbManager != null) {
            // getWritableDatabase is where onCreate or onUpgrade runs. The first open after
            // install or after a version change therefore does the schema work.
            mDb = mDbManager.getWritableDatabase();
        }
    }

    /**
     * Close the current database
     */
    public void close() {
        // Nothing is released unless the database is currently open. The manager is set to null so
        // the next open() builds a fresh one.
        if (isOpen()) {
            mDb.close();
            mDb = null;

            if (mDbManager != null) {
                mDbManager.close();
                mDbManager  = null;
            }
        }
    }

    /**
     * Dump database to an unencrypted copy in the download folder
     */
    public void exportToPlainText(String databaseName) {
        // The parameter names a scratch file in the app's database folder, not this user's file.
        // The copy written to the download folder is named after getDatabaseName(). The scratch
        // file is deleted first so the attach starts from nothing. It is deleted again in the
        // finally block so it does not stay beside the app's databases.
        File newDbFile = mContext.getDatabasePath(databaseName);
        mContext.deleteDatabase(databaseName);

        // The export reads from mDb, so the encrypted database must be open first.
        open();
        mDb.rawExecSQL(String.format("ATTACH DATABASE '%s' as plaintext KEY '';", newDbFile.getAbsolutePath()));

        // sqlcipher_export copies the schema and rows of the open database into the attached one.
        // SQL errors from these three statements are not caught here and reach the caller.
        mDb.rawExecSQL("SELECT sqlcipher_export('plaintext');");
        mDb.rawExecSQL("DETACH DATABASE plaintext;");

        File src = new File(newDbFile.getAbsolutePath());

        // A failure opening either stream lands in the outer catch, which only logs. A failure
        // while copying shows the error toast.
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(Helper.downloadPath() + getDatabaseName())) {
            try {
                // Copies in 8 KB chunks. The last read may fill less than the buffer, hence only
                // bytesRead bytes are written.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
                fos.flush();
                // Toast.makeText needs a thread with a Looper, so this method has to run on one,
                // such as the main thread.
                Toast.makeText(mContext, "DB dump OK", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                Toast.makeText(mContext, "DB dump ERROR", Toast.LENGTH_LONG).show();
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            mContext.deleteDatabase(databaseName);
        }
    }

    /**
     * Function to obtain a SQLiteDatabase-object to perform actions on.
     * @return SQLiteDatabase
     */
    public SQLiteDatabase getDatabase() {
        // Opens lazily, so callers may use this without calling open() first.
        if (!isOpen()) {
            open();
        }

        return mDb;
    }

    /**
     * Method to find objects based on passed Location
     * @param latitude
     * @param longitude
     * @return
     */
    public Cursor findObjectsAtCoordinates(double latitude, double longitude) {
        try {
            // Only objects with latitude and longitude both above zero are returned. Objects at
            // zero or negative coordinates never appear in this list.
            String sql = "select obj.*, rel.relation_name, rel.relation_id as relation_number, loc.location_name, loc.location_number ";
            sql += "from object as obj ";
            sql += "JOIN relation AS rel on obj.relation_id = rel.id ";
            sql += "JOIN location AS loc on obj.location_id = loc.id ";
            sql += "where (obj.latitude is not null and obj.latitude > 0) and ";
            sql += "(obj.longitude is not null and obj.longitude > 0)  ";
            // The region ids are inserted as text into IN (...). With no authorization, or no
            // region ids, the list is just 0.
            sql += "AND obj.region_id in (" + ((getCurrentLocationAuthorizations() != null && getCurrentLocationAuthorizations().getRegionIds() != null) ? getCurrentLocationAuthorizations().getRegionIds() : "0") + ") ";
            sql += "AND obj.status = 1";
            // With the flag at 1, every location is shown except those on the invisible list. With
            // any other value, only the locations on the visible list are shown.
            if (getCurrentLocationAuthorizations() != null && getCurrentLocationAuthorizations().getUnspecifiedLocationsVisible()==1){
                // If true then exclude the locations that are set as invisible.
                sql += " AND obj.location_id NOT IN (" + getCurrentLocationAuthorizations().getInvisibleLocations() + ")";
            } else if (getCurrentLocationAuthorizations() != null) {
                // If false then only include the locations that are set as visible.
                sql += " AND obj.location_id IN (" + getCurrentLocationAuthorizations().getVisibleLocations() + ")";
            }
            // Orders by the sum of the absolute degree differences, not by true distance. From
            // (52.0, 5.0), an object at (52.1, 5.2) scores 0.3 and one at (52.25, 5.0) scores
            // 0.25, so the second comes first.
            sql += " order by abs(obj.latitude - " + latitude + ") + abs(obj.longitude - " + longitude + ")";
            Cursor c = mDb.rawQuery(sql, null);

            if (c != null) {
                // The cursor is returned already on its first row, so callers read that row before
                // calling moveToNext.
                c.moveToFirst();
            }

            return c;
        } catch (SQLException sqlEx) {
            Log.e(TAG, "SQL Exception at findObjectsAtCoordinates: " + sqlEx.getMessage(), sqlEx);
        } catch (Exception ex) {
            Log.e(TAG, "Exception at findObjectsAtCoordinates: " + ex.getMessage(), ex);
        }

        // Any failure while building or running the query is logged and turns into a null return,
        // so callers must check for null.
        return null;
    }

    /**
     * Function to find objects based on passed searchtext
     * @param searchText
     * @return
     */
    public Cursor findObjects(String searchText) {
        // Wraps the text for a substring LIKE match. A % or _ in the user's text acts as a
        // wildcard, and a null searchText becomes the literal text %null%.
        searchText = '%' + searchText + '%';

        try{
            String sql = "select ";
            sql += "\tobject.*,";
            sql += "\tlocation._id as location_id,";
            sql += "\tlocation.location_number,";
            sql += "\tlocation.location_name,";
            // The relation's own number is returned as relation_number so it does not collide with
            // the relation_id alias just above.
            sql += "\trelation._id as relation_id, ";
            sql += "\trelation.relation_id as relation_number, ";
            sql += "\trelation.relation_name";
            sql += "\tfrom object inner join location on location.id = object.location_id";
            sql += " inner join relation on relation.id = object.relation_id";
            sql += " where  ";
            // Fourteen placeholders follow. whereArgs below must hold exactly one entry per
            // placeholder, in the same order.
            sql += "( object.object_number like ? ";
            sql += "  or object.object_name  like ? ";
            sql += "  or object.description like ? ";
            sql += "  or object.notes  like ? ";
            sql += "  or object.paccode like ? ";
            sql += "  or  location.location_name  like ? ";
            sql += "  or location.location_number  like ? ";
            sql += "  or location.phonenumber  like ? ";
            sql += "  or location.street  like ? ";
            sql += "  or location.postalcode  like ? ";
            sql += "  or location.city  like ? ";
            sql += "  or location.country  like ? ";
            sql += "  or relation.relation_id  like ? ";
            sql += "  or relation.relation_name  like ? )";
            sql += " AND object.region_id in (" + ((getCurrentLocationAuthorizations() != null && getCurrentLocationAuthorizations().getRegionIds() != null) ? getCurrentLocationAuthorizations().getRegionIds() : "0") + ")";
            sql += " AND object.status = 1";

            // One copy for each LIKE above. Add or remove a column and its entry here together.
            String[] whereArgs = new String[] {searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText};

            if (getCurrentLocationAuthorizations() != null && getCurrentLocationAuthorizations().getUnspecifiedLocationsVisible()==1){
                // If true then exclude the locations that are set as invisible.
                sql += " AND object.location_id NOT IN (" + getCurrentLocationAuthorizations().getInvisibleLocations() + ")";
            } else if (getCurrentLocationAuthorizations() != null) {
                // If false then only include the locations that are set as visible.
                sql += " AND object.location_id IN (" + getCurrentLocationAuthorizations().getVisibleLocations() + ")";
            }

            Cursor c = mDb.rawQuery(sql, whereArgs);

            if (c != null) {
                c.moveToFirst();
            }

            return c;
        } catch (SQLException sqlEx) {
            Log.e(TAG, sqlEx.getMessage(), sqlEx);
            return null;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    public UserLocationAuthorization getCurrentLocationAuthorizations() {
        // Loaded once for the Config user id and cached on this instance. A null result is not
        // cached, so it is looked up again on every call until a row exists.
        if (mCurrentLocationAuthorizations == null) {
            UserLocationAuthorizationDatasource datasource = new UserLocationAuthorizationDatasource(this);
            mCurrentLocationAuthorizations = datasource.get(getUserId());
        }
        return mCurrentLocationAuthorizations;
    }

    public void resetCurrentLocationAuthorizations() {
        // Call after the authorization rows change, so the next query reloads them instead of
        // using the cached copy.
        mCurrentLocationAuthorizations = null;
    }

    /**
     * Method to obtain a list of predefined texts from database
     * @return
     */
    public Cursor getPredefinedTexts() {
        PredefinedTextDatasource datasource = new PredefinedTextDatasource(this);
        return datasource.getCursor();
    }

    /**
     * Method to obtain current UserId
     * @return
     */
    public int getUserId() {
        // Read from Config on every call rather than kept on this instance.
        Config config = Config.getInstance(mContext.getApplicationContext());
        return config.getUserId();
    }

    /**
     * Function to get the ID of this device
     * @return
     */
    public int getDeviceId() {
        Config config = Config.getInstance(mContext.getApplicationContext());
        return config.getDeviceId();
    }

    /**
     * Method to get Object by id
     * @param objectId
     * @return
     */
    public com.fenvelio.sintom.dao.Object getObject(long objectId) {
        ObjectDatasource datasource = new ObjectDatasource(this);
        return datasource.getObject(objectId);
    }

    /**
     * Method to get the full Object by id
     * @param objectId
     * @return
     */
    public com.fenvelio.sintom.dao.Object getObject(long objectId, boolean wholeNumber) {
        ObjectDatasource datasource = new ObjectDatasource(this);
        return datasource.getFullObject(objectId, wholeNumber);
    }

    /**
     * Function to get a Object based on RID
     * @param objectId
     * @return
     */
    public com.fenvelio.sintom.dao.Object getObjectByRid(long objectId) {
        ObjectDatasource datasource = new ObjectDatasource(this);
        return datasource.getObjectByRid(objectId);
    }

    /**
     * Function to get a Object based on Barcode
     * @param barcode The barcode to search on
     * @return
     */
    public com.fenvelio.sintom.dao.Object getObjectByBarcode(String barcode) {
        ObjectDatasource datasource = new ObjectDatasource(this);
        return datasource.getObjectByBarcode(barcode);
    }

    /**
     * Method to get Object by NFC tag
     * @param codeValue
     * @return
     */
    public com.fenvelio.sintom.dao.Object getObjectTag(String codeValue) {
        ObjectDatasource datasource = new ObjectDatasource(this);
        return datasource.getObjectByNFCTag(codeValue);
    }

    public com.fenvelio.sintom.dao.Object getObjectTag(String codeValue, boolean wholeNumber) {
        ObjectDatasource datasource = new ObjectDatasource(this);
        return datasource.getObjectByNFCTag(codeValue, wholeNumber);
    }

    /**
     * Method to get Relation by id
     * @param relationId
     * @return
     */
    public Relation getRelation(long relationId) {
        RelationDatasource datasource = new RelationDatasource(this);
        return datasource.getRelation(relationId);
    }

    /**
     * Method to get Location by id
     * @param locationId
     * @return
     */
    public Location getLocation(long locationId) {
        LocationDatasource datasource = new LocationDatasource(this);
        return datasource.getLocation(locationId);
    }

    /**
     * Method to get Contact by user id
     * @param id
     * @return
     */
    public Contact getContactByuserId(long id) {
        ContactDatasource datasource = new ContactDatasource(this);
        return datasource.getContactByUserId(id);
    }

    public Contact getContact(long id) {
        ContactDatasource datasource = new ContactDatasource(this);
        return datasource.getContact(id);
    }

    /**
     * Method to get predefined text by id
     * @param id
     * @return
     */
    public PredefinedText getPredefinedText(long id) {
        PredefinedTextDatasource datasource = new PredefinedTextDatasource(this);
        return datasource.getItem(id);
    }

    /**
     * Method to obtain a list of all predefined texts
     * @return
     */
    public List<PredefinedText> getPredefinedTextList() {
        PredefinedTextDatasource datasource = new PredefinedTextDatasource(this);
        return datasource.getAllItems();
    }

    /**
     * Method to obtain a setting
     * @param name
     * @return
     */
    public Setting getSetting(String name) {
        // Opens lazily. Null is returned only when the database is still not open afterwards.
        if (!isOpen()) {
            open();
        }
        if (isOpen()) {
            SettingDatasource datasource = new SettingDatasource(this);
            return datasource.getItem(name);
        } else {
            return null;
        }
    }

    /**
     * Method to store an object for Synchronization
     * @param object
     * @return
     */
    public boolean storeSyncObject(JSONObject object, int type) {
        // New entries start with sync status 0, the status that getSyncQueueCount counts.
        SyncQueue syncObject = new SyncQueue();
        Config config = Repository.getInstance(mContext).getConfig();
        syncObject.setClientId(config.getClientId());
        syncObject.setType(type);
        syncObject.setJsonObject(object.toString());
        syncObject.setSyncStatus(0);
        syncObject.setEntryDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

        SyncQueueDatasource datasource = new SyncQueueDatasource(this);
        datasource.insertItem(syncObject);

        // Always returns true, whatever the insert did.
        return true;
    }

    /**
     * Method to return the number of items in the SyncQueue
     * @return
     */
    public int getSyncQueueCount() {
        SyncQueueDatasource datasource = new SyncQueueDatasource(this);
        // Counts only status 0 entries, and a null list counts as zero. The whole list is loaded
        // just to take its size.
        List<SyncQueue> queueItems = datasource.getSyncItemsMarkedWithStatus(0);
        if (queueItems != null) {
            return queueItems.size();
        } else {
            return 0;
        }
    }

    /**
     * Method to return the number of items of a type in the SyncQueue
     * @return
     */
    public int getSyncQueueCountForType(int syncType) {
        SyncQueueDatasource datasource = new SyncQueueDatasource(this);
        // Same as getSyncQueueCount, limited to one sync type.
        List<SyncQueue> queueItems = datasource.getSyncItemsOfTypeMarkedWithStatus(syncType, 0);
        if (queueItems != null) {
            return queueItems.size();
        } else {
            return 0;
        }
    }

    /**
     * Function to remove table records
     * @param tablename Name of the table
     * @param where Where clause
     */
    public void deleteWithConditions(String tablename, String where) {
        // The where clause is used as is, with no bound arguments, and a null clause deletes every
        // row. Errors are logged and swallowed, so callers cannot tell whether anything was
        // removed.
        SQLiteDatabase mDb = this.getDatabase();
        try {
            mDb.delete(tablename, where, null);
        } catch (Exception ex) {
            Log.e(TAG, "Error while deleting data from  " + tablename, ex);
        }
    }

    /**
     * Method to delete all records from specified TableName
     * @param tableName
     */
    public void deleteAll(String tableName) {
        SQLiteDatabase mDb = this.getDatabase();
        try {
            // A failure, such as a missing table, is logged and does not stop the caller.
            // dropAllData relies on this to get through its whole list.
            mDb.delete(tableName, null, null);
        } catch (Exception ex) {
            Log.e(TAG, "Error while deleting data from  " + tableName, ex);
        }
    }

    /**
     * Function to remove all records from the SyncQueue
     */
    public void clearSyncQueue() {
        // The only call here that empties the sync queue; dropAllData leaves it alone.
        this.deleteAll("syncqueue");
    }

    /**
     * Function to delete all data from database
     */
    public void dropAllData(boolean deleteImages) {
        // Sync markers are cleared before any table is emptied, so the next synchronization starts
        // without a previous marker.
        Config config = Config.getInstance(mContext.getApplicationContext());
        config.setLastSynchronized("");
        config.setLastPlanningSynchronized("");
        config.store();

        // These are literal table names. The syncqueue table is not in this list, so items waiting
        // to be sent survive a wipe.
        deleteAll("alarmnotificationtype");
        deleteAll("codingtypes");
        deleteAll("contact");
        deleteAll("currentround");
        deleteAll("images");
        deleteAll("incident_report_field_type");
        deleteAll("incident_report_list");
        deleteAll("incident_report_list_item");
        deleteAll("incident_report_roundtypes");
        deleteAll("IncidentReportListAnswer");
        deleteAll("IncidentReportListReportAnswer");
        deleteAll("locationcoding");
        deleteAll("location");
        deleteAll("message");
        deleteAll("object");
        deleteAll("objecthistory");
        deleteAll("objectreport");
        deleteAll("objectreportimage");
        deleteAll("object_visit_history");
        deleteAll("contract");
        deleteAll("planningcontractobject");
        deleteAll("planningroundcontract");
        deleteAll("planninground");
        deleteAll("predefined_text");
        deleteAll("relationdocument");
        deleteAll("relation");
        deleteAll("reportstatusdefinition");
        deleteAll("rounddetail");
        deleteAll("roundtypes");
        deleteAll("settings");
        deleteAll("shift");
        deleteAll("userlocationauthorization");
        deleteAll("work_time_list");
        deleteAll("work_time_list_item");
        deleteAll("alarmnotificationtype");
        deleteAll("shiftplanning");
        deleteAll("user");
        deleteAll("ServiceDeviceGroup");
        deleteAll("ServiceDeviceGroupItem");

        // Location and object images are kept unless deleteImages is true.
        if (deleteImages) {
            deleteAll("locationimage");
            deleteAll("objectimage");
        }
    }

    /**
     * Append text for Location note, based on Object RID
     * @param objectId RID of Object, that location is related to
     * @param locationNote  The note text to append to the Location
     */
    public void appendLocationNote(long objectId, String locationNote) {
        // objectId is the object's RID, while the location is looked up by the object's local
        // location id.
        ObjectDatasource objectDatasource = new ObjectDatasource(this);
        LocationDatasource locationDatasource = new LocationDatasource(this);
        com.fenvelio.sintom.dao.Object object = objectDatasource.getObjectByRid(objectId);
        if (object != null) {
            Location location = locationDatasource.getLocation(object.getLocationId());
            if (location != null) {
                String currentNotes = location.getNotes();
                // The new text is appended as is, so the caller supplies any separator. Nothing is
                // written when the object or its location is missing.
                currentNotes = currentNotes + locationNote;
                location.setNotes(currentNotes);
                locationDatasource.updateLocation(location.getId(), location);
            }
        }
    }

    /**
     * Method to obtain an array of roundtypes from the database
     * @param excludeDisabledRoundtypes Defines if Roundtypes not active for the current Device should be included
     * @return
     */
    public List<RoundType> getRoundTypes(boolean excludeDisabledRoundtypes) {
        // -1 is passed as the style when the caller gives none.
        return getRoundTypes(excludeDisabledRoundtypes, -1);
    }
    public List<RoundType> getRoundTypes(boolean excludeDisabledRoundtypes, int roundTypeStyle) {
        RoundTypeDatasource datasource = new RoundTypeDatasource(this);
        return datasource.getActiveRoundTypes(excludeDisabledRoundtypes, roundTypeStyle);
    }
    public List<RoundType> getReportTypes(boolean excludeDisabledWorktypes) {
        // -1 is passed as the style when the caller gives none, as for round types.
        return getReportTypes(excludeDisabledWorktypes, -1);
    }
    public List<RoundType> getReportTypes(boolean excludeDisabledWorktypes, int reportTypeStyle) {
        RoundTypeDatasource datasource = new RoundTypeDatasource(this);
        return datasource.getActiveReportTypes(excludeDisabledWorktypes, reportTypeStyle);
    }

    /**
     * Method to obtain a single roundtype from the database
     * @param id
     * @return
     */
    public RoundType getRoundType(long id) {
        RoundTypeDatasource datasource = new RoundTypeDatasource(this);
        return datasource.getItem(id);
    }
    public RoundType getReportType(long id) {
        RoundTypeDatasource datasource = new RoundTypeDatasource(this);
        return datasource.getReportType(id);
    }

    /**
     * Method to get Attention Label by id
     * @param attentionLabelId
     * @return
     */
    public AttentionLabel getAttentionLabel(long attentionLabelId) {
        AttentionLabelDatasource datasource = new AttentionLabelDatasource(this);
        return datasource.getItem(attentionLabelId);
    }

    /**
     * Method to get Incident Report List by RoundType
     * @param roundTypeId
     * @return
     */
    public IncidentReportList getIncidentReportListForRoundType(long roundTypeId) {
        IncidentReportRoundtypesDatasource incidentReportRoundtypesDatasource = new IncidentReportRoundtypesDatasource(this);
        IncidentReportRoundtypes incidentReportRoundtypes = incidentReportRoundtypesDatasource.getItemByRoundTypeId(roundTypeId);

        // Null when no link row exists for the round type.
        if (incidentReportRoundtypes != null) {
            IncidentReportListDatasource incidentReportListDatasource = new IncidentReportListDatasource(this);
            return incidentReportListDatasource.getItem(incidentReportRoundtypes.getListId());
        }

        return null;
    }

    /**
     * Method to obtain IncidentReportList for starting a round of the given roundtype
     * @param roundTypeId
     * @return
     */
    public IncidentReportList getIncidentReportListForStartRoundWithType(long roundTypeId) {
        return (new IncidentReportListDatasource(this)).getStartRoundListForRoundType(roundTypeId);
    }

    /**
     * Method to obtain IncidentReportList for ending a round of the given roundtype
     * @param roundTypeId
     * @return
     */
    public IncidentReportList getIncidentReportListForEndRoundWithType(long roundTypeId) {
        return (new IncidentReportListDatasource(this)).getEndRoundListForRoundType(roundTypeId);
    }

    /**
     * Method to obtain IncidentReportList for shiftreports of the given roundtype
     * @param roundTypeId
     * @return
     */
    public IncidentReportList getIncidentReportListForShiftReportWithType(long roundTypeId) {
        return (new IncidentReportListDatasource(this)).getShiftReportListForRoundType(roundTypeId);
    }

    /**
     * Method to obtain IncidentReportList for reports of the given roundtype
     * @param roundTypeId
     * @return
     */
    public IncidentReportList getIncidentReportListForReportWithType(long roundTypeId) {
        return (new IncidentReportListDatasource(this)).getReportListForRoundType(roundTypeId);
    }

    /**
     * Method to obtain FieldType for IncidentReport based on id
     * @param fieldTypeId
     * @return
     */
    public IncidentReportFieldType getIncidentReportFieldType(long fieldTypeId) {
        return (new IncidentReportFieldTypeDatasource(this)).getItem(fieldTypeId);
    }

    /**
     * Method to obtain IncidentReportListItem based on id
     * @param listItemId
     * @return
     */
    public IncidentReportListItem getIncidentReportListItem(long listItemId) {
        return (new IncidentReportListItemDatasource(this)).getItem(listItemId);
    }

    /**
     * Method to obtain IncidentReportList based on list.CustomId
     * @param customId
     * @return
     */
    public IncidentReportList getIncidentReportListByCustomId(int customId) {
        return (new IncidentReportListDatasource(this)).getItemByCustomId(customId);
    }

    /**
     * Method to obtain IncidentReportList based on id
     * @param listId
     * @return
     */
    public IncidentReportList getIncidentReportList(long listId) {
        IncidentReportListDatasource datasource = new IncidentReportListDatasource(this);
        return (datasource).getItem(listId);
    }
    /**
     * Method to set NFCCode on object
     * @param object
     * @param nfcCode
     */
    public void setObjectNFC(com.fenvelio.sintom.dao.Object object, String nfcCode) {
        object.setNFCCode(nfcCode);
        ObjectDatasource objectDatasource = new ObjectDatasource(this);
        objectDatasource.updateObject(object.getId(), object);
    }

    /**
     * Method to return plannedRoundCount for current user / authority
     * @return
     */
    public int getPlannedRoundCount() {
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(this);
        // Relies on getCurrentPlanning returning a list, never null.
        List<PlanningRound> plannedRounds = planningRoundDatasource.getCurrentPlanning();
        return plannedRounds.size();
    }

    /**
     * Method to return planned rounds
     * @return
     */
    public Cursor getPlannedRounds() {
        PlanningRoundDatasource datasource = new PlanningRoundDatasource(this);
        return datasource.getPlannedRounds();
    }

    public Cursor getPlannedRounds2(int includeStatus, long locationId, boolean integrated) {
        PlanningRoundDatasource datasource = new PlanningRoundDatasource(this);
        return datasource.getPlannedRounds2(includeStatus, locationId, integrated);
    }

    /**
     * Method to return specific Planned round
     * @param roundId
     * @return
     */
    public PlanningRound getPlannedRound(long roundId) {
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(this);
        return planningRoundDatasource.getItem(roundId);
    }

    /**
     * Method to return specific Planned round
     * @param roundRId
     * @return
     */
    public PlanningRound getPlannedRoundByOriginalId(long roundRId) {
        // Same lookup as getPlannedRoundByRid.
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(this);
        return planningRoundDatasource.getItemByRid(roundRId);
    }

    /**
     * Method to update a planned round
     * @param plannedRound
     */
    public void updatePlannedRound(PlanningRound plannedRound) {
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(this);
        planningRoundDatasource.updateItem(plannedRound.getId(), plannedRound);
    }

    /**
     * Method to return planned rounds contracts
     * @param roundID
     * @return
     */
    public List<PlanningContract> getPlannedRoundContracts(long roundID) {
        PlanningContractDatasource datasource = new PlanningContractDatasource(this);
        return datasource.getPlanningContracts(roundID);
    }

    /**
     * Method to return a list of objects for a location
     * @param locationId
     * @return
     */
    public List<com.fenvelio.sintom.dao.Object> getLocationObjects(long locationId) {
        ObjectDatasource objectDatasource = new ObjectDatasource(this);
        List<com.fenvelio.sintom.dao.Object> objects = objectDatasource.getLocationObjects(locationId);

        return objects;
    }

    /**
     * Method to return a list of objects for a contract
     * @param contractId
     * @return
     */
    public List<com.fenvelio.sintom.dao.Object> getContractObjects(long contractId) {
        ObjectDatasource objectDatasource = new ObjectDatasource(this);
        List<com.fenvelio.sintom.dao.Object> objects = objectDatasource.getContractObjects(contractId);

        return objects;
    }

    /**
     * Method to set the round id on the CurrentRound of a plannedRound
     * @param originalId
     * @param roundId
     */
    public void updateObjectVisitHistoryWithRoundId(int originalId, int roundId) {
        CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(this);
        // Only the CurrentRound row tied to planning round originalId is changed; no visit-history
        // row is written here. Nothing happens when no such round exists.
        CurrentRound round = currentRoundDatasource.getCurrentRoundByPlanningRoundId(originalId);

        if (round != null) {
            round.setRoundId(roundId);
            currentRoundDatasource.updateItem(round.getId(), round);
        }
    }

    /**
     * Method to close the ObjectVisitHistory of a contract for a round
     * @param contractId
     * @param roundId
     */
    public void closeObjectVisitHistoryForRoundId(long contractId, int roundId) {
        ObjectVisitHistoryDatasource visitHistoryDatasource = new ObjectVisitHistoryDatasource(this);
        visitHistoryDatasource.closeObjectVisitHistoryForRound(contractId, roundId);
    }

    /**
     * Method to obtain the CurrentRound based on PlannedRoundID
     * @param originalId
     * @return
     */
    public CurrentRound getCurrentRoundByPlanningRoundId(long originalId) {
        CurrentRoundDatasource datasource = new CurrentRoundDatasource(this);
        return datasource.getCurrentRoundByPlanningRoundId(originalId);
    }

    /**
     * Method to obtain a planned round based on its RID
     * @param originalId
     * @return
     */
    public PlanningRound getPlannedRoundByRid(long originalId) {
        PlanningRoundDatasource plannedRoundDatasource = new PlanningRoundDatasource(this);
        return plannedRoundDatasource.getItemByRid(originalId);
    }

    /**
     * Method to obtain a CurrentRound based on InternalRoundID
     * @param roundID
     * @return
     */
    public CurrentRound getCurrentRoundByInternalRoundId(int roundID) {
        CurrentRoundDatasource datasource = new CurrentRoundDatasource(this);
        return datasource.getCurrentRoundByInternalRoundId(roundID);
    }

    /**
     * Method to obtain a CurrentRound based on InternalRoundID
     * @param roundID
     * @return
     */
    public CurrentRound getCurrentRoundByInternalRoundId2(int roundID) {
        CurrentRoundDatasource datasource = new CurrentRoundDatasource(this);
        return datasource.getCurrentRoundByInternalRoundId2(roundID);
    }

    /**
     * Method to obtain a CurrentRound based on RoundID
     * @param roundId
     * @return
     */
    public CurrentRound getCurrentRoundByRoundId(int roundId) {
        CurrentRoundDatasource datasource = new CurrentRoundDatasource(this);
        return datasource.getCurrentRoundByRoundId(roundId);
    }

    /**
     * Method to obtain a CurrentRound based on RoundID
     * @param roundId
     * @return
     */
    public CurrentRound getCurrentRoundByRoundId2(int roundId) {
        CurrentRoundDatasource datasource = new CurrentRoundDatasource(this);
        return datasource.getCurrentRoundByRoundId2(roundId);
    }

    /**
     * Method to get previous CurrentRounds for a plannedRoundID
     * @param roundID
     * @return
     */
    public List<CurrentRound> getCurrentRoundsByPlannedRoundId(long roundID) {
        CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(this);
        return currentRoundDatasource.getPreviousRoundsByPlannedRoundId(roundID);
    }

    /**
     * Method to update CurrentRound
     * @param currentRound
     */
    public void updateCurrentCount(CurrentRound currentRound){
        CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(this);
        currentRoundDatasource.updateItem(currentRound.getId(), currentRound);
    }

    /**
     * Method to obtain the round visits
     * @param internalRoundId
     * @return
     */
    public List<ObjectVisitHistory> getRoundVisitHistory(long internalRoundId) {
        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(this);
        return datasource.getRoundVisitHistory(internalRoundId);
    }

    /**
     * Method to obtain the Active round history for a round
     * @param roundId
     * @return List<ActiveRoundHistory>
     */
    public List<ActiveRoundHistory> getActiveRoundHistory(long roundId) {
        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(this);
        return datasource.getActiveRoundHistory(roundId);
    }

    /**
     * Method to obtain the round history
     * @param internalRoundId
     * @param onlyActiveScans
     * @return
     */
    public List<RoundDetailExtended> getRoundDetails(long internalRoundId, boolean onlyActiveScans) {
        RoundDetailDatasource datasource = new RoundDetailDatasource(this);
        return datasource.getRoundDetailForRound(internalRoundId, onlyActiveScans);
    }

    /**
     * Method to get last RoundHistory item in database
     * @return
     */
    public RoundDetail getLastRoundDetail() {
        RoundDetailDatasource datasource = new RoundDetailDatasource(this);
        return datasource.getLastItem();
    }

    /**
     * Method to get last RoundHistory item for specified round
     * @param roundId
     * @return
     */
    public RoundDetail getLastRoundDetail(long roundId) {
        RoundDetailDatasource datasource = new RoundDetailDatasource(this);
        return datasource.getLastItemForRound(roundId);
    }

    /**
     * Method to obtain the round history
     * @param internalRoundId
     * @param fromTimeStamp
     * @return
     */
    public List<ObjectVisitHistory> getRoundHistoryFromTimestamp(long internalRoundId, String fromTimeStamp) {
        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(this);
        return datasource.getRoundHistoryFromTimestamp(internalRoundId, fromTimeStamp);
    }

    /**
     * Method to obtain stored Location images
     * @param locationId
     * @return
     */
    public List<LocationImage> getLocationImages(long locationId) {
        LocationImageDatasource datasource = new LocationImageDatasource(this);
        return datasource.getLocationImages(locationId);
    }

    /**
     * Method to obtain LocationImage count
     * @param locationId
     * @return
     */
    public int getLocationImageCount(long locationId) {
        LocationImageDatasource datasource = new LocationImageDatasource(this);
        return datasource.getLocationImageCount(locationId);
    }

    /**
     * Method to obtain stored Object images
     * @param objectId
     * @return
     */
    public List<ObjectImage> getObjectImages(long objectId) {
        ObjectImageDatasource datasource = new ObjectImageDatasource(this);
        return datasource.getObjectImages(objectId);
    }

    /**
     * Method to obtain ObjectImage count
     * @param objectId
     * @return
     */
    public int getObjectImageCount(long objectId) {
        ObjectImageDatasource datasource = new ObjectImageDatasource(this);
        return datasource.getObjectImageCount(objectId);
    }

    /**
     * Function to find objects based on passed searchtext
     * @param searchText
     * @param origin 1 to filter on relation, 2 to filter on location
     * @param originId
     * @return
     */
    public Cursor filterObjects(String searchText, int origin, long originId) {
        // Substring match as in findObjects; % and _ in the user's text act as wildcards.
        searchText = '%' + searchText + '%';

        try {
            String sql = "select ";
            sql += "\tobject.*,";
            sql += "\tlocation._id as location_id,";
            sql += "\tlocation.location_number,";
            sql += "\tlocation.location_name,";
            sql += "\trelation._id as relation_id, ";
            sql += "\trelation.relation_id as relation_number, ";
            sql += "\trelation.relation_name";
            sql += "\tfrom object inner join location on location.id = object.location_id";
            sql += " inner join relation on relation.id = object.relation_id";
            sql += " where  ";

            List<String> whereArgs = new ArrayList<>();
            // Origin 1 filters on relation and 2 on location; any other value adds no origin
            // filter. The origin argument is added first because its placeholder comes before the
            // LIKE placeholders.
            if (origin == 1) {
                sql += " object.relation_id = ? and ";
                whereArgs.add(Long.toString(originId));
            } else if (origin == 2) {
                sql += " object.location_id = ? and ";
                whereArgs.add(Long.toString(originId));
            }

            sql += " ( object.object_number like ? ";
            sql += "  or object.object_name  like ? ";
            sql += "  or object.description like ? ";
            sql += "  or object.notes  like ? ";
            sql += "  or object.barcode  like ? ";
            sql += "  or object.paccode like ? ";
            sql += "  or object.barcodeconversion like ?) ";
            // Seven LIKE placeholders are written above, so this count must stay equal to theirs.
            for (int i = 0; i < 7; i++) {
                whereArgs.add(searchText);
            }
            sql += " AND object.region_id in (" + ((getCurrentLocationAuthorizations() != null && getCurrentLocationAuthorizations().getRegionIds() != null) ? getCurrentLocationAuthorizations().getRegionIds() : "0") + ")";
            sql += " AND object.status = 1 ";
            if (getCurrentLocationAuthorizations() != null && getCurrentLocationAuthorizations().getUnspecifiedLocationsVisible()==1){
                // If true then exclude the locations that are set as invisible.
                sql += " AND object.location_id NOT IN (" + getCurrentLocationAuthorizations().getInvisibleLocations() + ")";
            } else if (getCurrentLocationAuthorizations() != null) {
                // If false then only include the locations that are set as visible.
                sql += " AND object.location_id IN (" + getCurrentLocationAuthorizations().getVisibleLocations() + ")";
            }

            String[] wArr = new String[whereArgs.size()];
            whereArgs.toArray(wArr);

            // The cursor comes back on its first row, and any failure yields null, as in
            // findObjects.
            Cursor c = mDb.rawQuery(sql, wArr);
            if (c != null) {
                c.moveToFirst();
            }
            return c;
        } catch (SQLException sqlEx) {
            Log.e(TAG, sqlEx.getMessage(), sqlEx);
            return null;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Method to determine if a Location has one of the passed Codingtypes
     * @param locationId
     * @param codingTypes
     * @return
     */
    public boolean checkCodingTypeForLocation(long locationId, JSONArray codingTypes) {
        LocationCodingDatasource locationCodingDatasource = new LocationCodingDatasource(this);
        List<LocationCoding> locationCodings = locationCodingDatasource.getItemsForLocation(locationId);

        // Stops at the first location coding whose type equals any array entry, ignoring case. An
        // empty array, a null list or a location without codings gives false.
        boolean match = false;
        if (locationCodings != null) {
            CodingTypesDatasource codingTypesDatasource = new CodingTypesDatasource(this);
            for (int i = 0; i < locationCodings.size(); i++) {
                CodingTypes codingType = codingTypesDatasource.getItem(locationCodings.get(i).getCodingId());
                if (codingType != null) {
                    try {
                        for (int j = 0; j < codingTypes.length(); j++) {
                            match = codingType.getCodingType().equalsIgnoreCase(codingTypes.getString(j));
                            if (match) {
                                break;
                            }
                        }
                    } catch (JSONException jsonEx) {
                        // A JSON error ends the scan of the array for this coding, and the outer
                        // loop moves on to the next coding.
                        Log.e(TAG, jsonEx.getMessage(), jsonEx);
                    }
                }

                if (match) {
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Method to determine if a Location has the passed Codingtype
     * @param locationId
     * @param codingType
     * @return
     */
    public boolean checkCodingTypeForLocation(long locationId, String codingType) {
        LocationCodingDatasource locationCodingDatasource = new LocationCodingDatasource(this);
        List<LocationCoding> locationCodings = locationCodingDatasource.getItemsForLocation(locationId);

        boolean match = false;
        if (locationCodings != null) {
            CodingTypesDatasource codingTypesDatasource = new CodingTypesDatasource(this);
            for (int i = 0; i < locationCodings.size(); i++) {
                CodingTypes ct = codingTypesDatasource.getItem(locationCodings.get(i).getCodingId());
                if (ct != null) {
                    // equalsIgnoreCase returns false for a null codingType, so a null argument
                    // never matches. The loop breaks on the first true, so a later coding cannot
                    // reset the result.
                    match = ct.getCodingType().equalsIgnoreCase(codingType);
                }

                if (match) {
                    break;
                }
            }
        }

        return match;
    }


    /**
     * Method to obtain a list of ServiceDeviceGroups for a specified deviceId
     * @param deviceId
     * @return
     */
    public List<ServiceDeviceGroup> getServiceDeviceGroupsForDevice(long deviceId) {
        ServiceDeviceGroupDatasource datasource = new ServiceDeviceGroupDatasource(this);
        return datasource.getAllForDevice(deviceId);
    }
}
