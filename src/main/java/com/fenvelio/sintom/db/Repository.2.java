package com.fenvelio.sintom.db;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.model.LatLng;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.dao.PredefinedText;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.User;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.dao.datasources.UserDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.UpdateRequestEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.Crypto;
import com.fenvelio.sintom.service.SintomService;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.JSONToFile;
import com.fenvelio.sintom.tools.Log;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.crypto.SecretKey;
import org.json.JSONException;
import org.json.JSONObject;

public class Repository {

    private static Repository repository;
    private static boolean isOpened = false;
    private int mTokenResponseStatus = 0;
    private final Context mContext;
    private Database mDatabase;
    private final Bus mBus;
    private static boolean mAuthorized = false;
    private AsyncSyncTask syncTask;
    private String mDisplayName;
    private boolean mMainActivityRegisteredToBus = false;
    private boolean mServiceRegisteredToBus = false;
    private static boolean mSyncPendingWifiOnly;
    private boolean mSyncPending = false;
    private String mSyncPendingTimestamp = "";
    private static boolean mSynchronizing = false;

    public int authorizeUser(String username, String password, String passKey, String encryptionKey) {
        String hashPwd;
        String authPwd = getTokenInstance();

        hashPwd = Crypto.sha256(username + "/" + password + "/" + passKey);

        if (!authPwd.isEmpty() && mAuthorized) {
            return 1;
        }

        mSynchronizing = false;

        setNetwork(false, new Date(), 1);

        if (!HasNetwork(true)) {
            return authorizeUserNoConnection(username, password, passKey, 20);
        }

        String token = getToken(username, password, passKey, encryptionKey);

        setToken(token);

        if (mTokenResponseStatus == 13) {
            return authorizeUserNoConnection(username, password, passKey, 13);
        }

        if (mTokenResponseStatus == 21) {
            return authorizeUserNoConnection(username, password, passKey, 21);
        }

        if (mTokenResponseStatus == 27) {
            return authorizeUserNoConnection(username, password, passKey, 27);
        }

        // We don't have a token, break authorization
        if (token == null || token.isEmpty()) {
            return mTokenResponseStatus;
        }

        int authCode = mTokenResponseStatus;

        String tokenCheck = Crypto.sha1(username + password + passKey);

        // Try and open the database
        try {
            getDatabase().open();
        } catch (SQLiteException e) {
            if (Objects.requireNonNull(e.getMessage()).contains("file is not a database")) {
                Log.d("Repository", "Current database is not encrypted with the right key. Creating new database.");
                Repository.DeleteDatabase(mContext);
                getConfig().setLastSynchronized("");
                getConfig().setLastPlanningSynchronized("");
            }
        }

        // If user credentials differ from previous one, clean database, otherwise, just update it.
        if (!tokenCheck.equalsIgnoreCase(getConfig().getCrc())) {

            // If it's the same userCode, stop a running shift or round
            if (username.equalsIgnoreCase(getConfig().getUserCode())) {
                if (getCurrentShiftGuid() != null) {
                    StopOldShift(getShift(getCurrentShiftGuid()));
                    getConfig().setCurrentShiftGuid(null);
                } else {
                    if (getCurrentInternalRoundId() > 0) {
                        // If we got a round, then stop that round
                        CurrentRound oldRound = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
                        if (oldRound != null) {
                            StopOldRound(oldRound, new Date(), null);
                        }
                    }
                }
            } else {
                getConfig().setCurrentShiftGuid(null);
                setCurrentInternalRoundId(-1L);
            }

            dropAllData();

            getConfig().setLastSynchronized("");
            getConfig().setLastPlanningSynchronized("");
        }

        getConfig().setUserCode(username);
        getConfig().setUserName(password);
        getConfig().setPassKey(passKey);
        getConfig().setDisplayname(getDisplayName());

        // Derive a key from the user credentials
        SecretKey userKey = Crypto.generateKey(hashPwd);

        try {
            // Encrypt the database key with the derived key
            byte[] encryptedKey = Crypto.encryptByteArray(userKey, Database.getDatabaseKey().getBytes());

            // Store the encrypted key as a hex value in the config.
            getConfig().setEncryptionKey(Crypto.bytesToHex(encryptedKey));

        } catch (Exception e) {
            Log.e("Repository", e.getMessage(), e);
        }

        getConfig().setCrc(tokenCheck);
        getConfig().store();

        mAuthorized = true;

        getUserInformation(token);

        return authCode;
    }

    private int authorizeUserNoConnection(String username, String password, String passKey, int tokenResponseStatus) {
        String tokenCheck;
        String passphrase = username + "/" + password + "/" + passKey;
        String userHash = Crypto.sha256(passphrase);

        tokenCheck = Crypto.sha1(username + password + passKey);

        if (tokenCheck.equalsIgnoreCase(getConfig().getCrc())) {

            mDisplayName = getConfig().getDisplayName();

            String databaseKey = "";

            try {
                SecretKey userKey = Crypto.generateKey(userHash);

                databaseKey = new String(Crypto.decryptByteArray(userKey, Crypto.hexToBytes(getConfig().getEncryptionKey())));

            } catch (Exception e) {
                Log.e("Repository", e.getMessage(), e);
            }

            // Initialize the database with the decrypted key
            Database testDb = initializeDatabase(getConfig().getClientId(), databaseKey);

            UserDatasource userDatasource;
            User cUser;

            if (testDb != null) {
                userDatasource = new UserDatasource(getDatabase());
                cUser = userDatasource.getItemByCrc(tokenCheck);
                if (cUser != null) {
                    getConfig().setUserId(cUser.getId());
                }
            }

            getConfig().setPassKey(passKey);
            getConfig().store();

            mAuthorized = true;

            return 1;
        }

        if (!password.equals(getConfig().getUserName()) || tokenResponseStatus == 21) {
            return tokenResponseStatus;
        }

        return 3;
    }

    public void dropAllData() {
        dropAllData(false);
    }

    public void dropAllData(boolean dirtyOnly) {
        if (!Database.getDatabaseKey().isEmpty()) {
            try {
                mDatabase.dropAllData(dirtyOnly);
            } catch (Exception e) {
                mContext.deleteDatabase(Database.getDatabaseName());
            }
        }
        setCurrentInternalRoundId(-1L);
        setCurrentRoundId(-1);
        setCurrentPlannedRoundId(-1L);
    }

    public synchronized void terminateApplication() {
        postMessage(new UpdateRequestEvent(4, false, false, true));
    }

    public void closeApplication() {
        closeDatabase();
        resetLockCount();
    }

    public void SyncNow(Context context, boolean wifiOnly, boolean outOnly, boolean firstSync) {
        Sync(context, null, true, wifiOnly, outOnly, firstSync);
    }

    public boolean HasSyncPending() {
        return mSyncPending;
    }

    public long getMillisecondsSinceLastSync() {
        String lastSync = getConfig().getLastSynchronized();
        long diff;

        if (!lastSync.isEmpty()) {
            Date lastSyncDate = Helper.strToDate("yyyyMMddHHmmss", lastSync);
            diff = new Date().getTime() - lastSyncDate.getTime();
            return diff;
        }

        return  0L;
    }

    public void Sync(Context context, String lastModifiedOnServer, boolean setCurrent, boolean wifiOnly, boolean outOnly, boolean isFirstSync) {

        if (isSynchronizing()) {
            Log.i("Repository", "Allready synchronizing");
            return;
        }

        if (!HasNetwork()) {
            if (!mSyncPending) {
                if (lastModifiedOnServer == null) {
                    lastModifiedOnServer = getConfig().getLastSynchronized();
                }
                mSyncPending = true;
                mSyncPendingTimestamp = lastModifiedOnServer;
                mSyncPendingWifiOnly = wifiOnly;
                Log.i("Repository", "Currently not connected to the network, synchronization is canceled");
            }
            return;
        }

        // Get the sync queue file and import it.
        if (isFirstSync) {
            @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String fileName = "syncqueue_" + androidId + ".json";

            if (JSONToFile.fileExist(fileName)) {
                if (Helper.CheckAppPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    ImportSyncQueue(fileName, true);
                } else {
                    ActivityCompat.requestPermissions((MainActivity) getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
                }
            }
        }

        mSyncPending = false;

        if (syncTask != null && syncTask.getStatus() == AsyncTaskExecutorService.Status.RUNNING) {
            Log.i("Repository", "Synctask already running");
            return;
        }

        syncTask = new AsyncSyncTask();
        syncTask.setContext(context);
        syncTask.setRepository(this);
        syncTask.setMessageBus(mBus);
        syncTask.setOutOnly(outOnly);
        syncTask.setIsFirstSync(isFirstSync);
        syncTask.setWifiOnly(wifiOnly);

        syncTask.execute(lastModifiedOnServer);
    }

    public void waitForSyncFinished() {
        int max = 0;
        while (syncTask != null) {
            if (syncTask.getStatus() == AsyncTaskExecutorService.Status.FINISHED) {
                break;
            }
            try {
                Thread.sleep(500);
                max++;
                if (max >= 60) {
                    break;
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public List<com.fenvelio.sintom.dao.Object> findObjectsAtCoordinates(double latitude, double longitude, int distance, int maxItems) {

        Log.i("Repository", "Current position: lat:" + latitude + ", lon:" + longitude + ", search distance: " + distance);

        Cursor c = getDatabase().findObjectsAtCoordinates(latitude, longitude);

        List<com.fenvelio.sintom.dao.Object> objectList = objectCursorToList(c);
        if (objectList == null) {
            return null;
        }

        List<com.fenvelio.sintom.dao.Object> result = calculateObjectListDistance(objectList, latitude, longitude, distance);

        objectList.clear();

        Collections.sort(result);

        int searchMode = searchListMode();

        if (searchMode != 0) {
            filterObjectListToLocation(result);
        }

        if (maxItems > 0) {
            while (result.size() > maxItems) {
                result.remove(result.size() - 1);
            }
        }

        return result;
    }

    // Calculate distance to listed objects
    // if distance > 0, then only objects within distance range will be returned, otherwise
    // all objects will receive their distance to the reference point and will be returned
    private List<com.fenvelio.sintom.dao.Object> calculateObjectListDistance(List<com.fenvelio.sintom.dao.Object> objectList,
                                                                               double latitude, double longitude, int distance) {
        Location sourceLocation = new Location("");
        sourceLocation.setLatitude(latitude);
        sourceLocation.setLongitude(longitude);

        Location targetLocation = new Location("");
        List<com.fenvelio.sintom.dao.Object> result = new ArrayList<>();

        if (objectList != null) {
            for (com.fenvelio.sintom.dao.Object object : objectList) {
                targetLocation.setLatitude(object.getLatitude());
                targetLocation.setLongitude(object.getLongitude());
                object.setDistanceToReference(sourceLocation.distanceTo(targetLocation));

                if (object.getDistanceToReference() <= distance || distance == 0) {
                    result.add(object);
                }
            }
        }

        return result;
    }

    private void filterObjectListToLocation(List<com.fenvelio.sintom.dao.Object> objectList) {
        List<Long> saveList = new ArrayList<>();
        Iterator<com.fenvelio.sintom.dao.Object> iterator = objectList.iterator();
        com.fenvelio.sintom.dao.Object currentObject;

        while(iterator.hasNext()) {
            currentObject = iterator.next();
            if (saveList.contains(currentObject.getLocationId())) {
                iterator.remove();
            } else {
                saveList.add(currentObject.getLocationId());
            }
        }
    }

    // Convert cursor to an arraylist of objects
    private List<com.fenvelio.sintom.dao.Object> objectCursorToList(Cursor cursor) {
        ObjectDatasource objectDatasource = new ObjectDatasource(mDatabase);

        if (cursor != null) {
            try (Cursor c = cursor) {
                return objectDatasource.cursorToList(c);
            }
        }

        return null;
    }

    public Cursor findObjects(String search) {
        return  mDatabase.findObjects(search);
    }

    public List<com.fenvelio.sintom.dao.Object> findObjectsAsList(String search) {
        List<com.fenvelio.sintom.dao.Object> result;
        result = objectCursorToList(findObjects(search));

        Location currentLocation = Repository.getLastKnownLocation();

        if (currentLocation != null) {
            result = calculateObjectListDistance(result, currentLocation.getLatitude(), currentLocation.getLongitude(), 0);
        }

        Collections.sort(result);

        int searchMode = searchListMode();

        if (searchMode != 0) {
            filterObjectListToLocation(result);
        }

        return result;
    }

    public Cursor filterObjects(String search, int vicinity, long circuit) {
        return  mDatabase.filterObjects(search, vicinity, circuit);
    }

    public List<com.fenvelio.sintom.dao.Object> filterObjectsAsList(String search, int vicinity, long circuit) {
        List<com.fenvelio.sintom.dao.Object> result;
        result = objectCursorToList(filterObjects(search, vicinity, circuit));

        int searchMode = searchListMode();

        if (searchMode != 0) {
            filterObjectListToLocation(result);
        }

        return result;
    }

    public Cursor getPredefinedTextCursor() {
        return  mDatabase.getPredefinedTexts();
    }

    public List<PredefinedText> getPredefinedTextList() {
        return mDatabase.getPredefinedTextList();
    }

    public void DumpDatabase() {
        getDatabase().exportToPlainText("sintom_export.db");
    }

    public void ExportSyncQueue() {
        SyncQueueDatasource ds;
        JSONObject mainObject = new JSONObject();
        String fileName;

        try {
            mainObject.put("client_code", getConfig().getUserCode());

            @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            mainObject.put("android_SSAID", androidId);
            mainObject.put("timestamp", Helper.dateToString("yyyyMMddHHmmss", new Date()));
            ds = new SyncQueueDatasource(getDatabase());

            mainObject.put("data", ds.exportAllAsJson());

            fileName = "syncqueue_" + androidId + ".json";

            JSONToFile.objectToFile(mainObject.toString(), fileName);

        } catch (JSONException e) {
            Log.e("Repository", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Repository", e.getMessage(), e);
        }
    }

    public void ImportSyncQueue(String fileName) {
        ImportSyncQueue(fileName, false);
    }

    public void ImportSyncQueue(String fileName, boolean deleteAfterImport) {
        JSONObject mainObject;

        try {
            mainObject = new JSONObject((String) JSONToFile.objectFromFile(fileName));

            SyncQueueDatasource ds = new SyncQueueDatasource(getDatabase());

            if (mainObject.has("data")) {
                ds.importFromJSON(mContext, mainObject.getJSONArray("data"));
            }

            if (deleteAfterImport) {
                JSONToFile.deleteFile(fileName);
            }
        } catch (JSONException e) {
            Log.e("Repository", e.getMessage(), e);
        } catch (IOException e) {
            Log.e("Repository", e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            Log.e("Repository", e.getMessage(), e);
        }
    }

    public com.fenvelio.sintom.dao.Object getObject(long objectId) { return mDatabase.getObject(objectId); }

    public com.fenvelio.sintom.dao.Object getObject(long objectId, boolean byRid) { return mDatabase.getObject(objectId, byRid); }

    public com.fenvelio.sintom.dao.Object getObjectByRid(long rid) { return mDatabase.getObjectByRid(rid); }

    public com.fenvelio.sintom.dao.Object getObjectByBarcode(String barcode) { return mDatabase.getObjectByBarcode(barcode); }

    public com.fenvelio.sintom.dao.Object getObjectByTag(String tag) { return mDatabase.getObjectTag(tag); }

    public com.fenvelio.sintom.dao.Object getObjectByTag(String tag, boolean byTypeId) { return mDatabase.getObjectTag(tag, byTypeId); }

    public List<com.fenvelio.sintom.dao.Object> getObjectsNearBy(int maxItems) {
        Setting setting;

        // Get location distance settings
        setting = getSetting("SETTING_KEYDATA_USE_LOCATION");
        int searchRadius = 0;

        if (setting != null) {
            if (setting.getValue().equals("1")) {
                setting = getSetting("SETTING_KEYDATA_USE_DISTANCE");
                if (setting != null && !"null".equals(setting.getValue())) {
                    searchRadius = Integer.parseInt(setting.getValue());
                }
            }
        }

        Location refLoc = Repository.getLastKnownLocation();
        LatLng refLatLng;
        if (refLoc != null) {
            refLatLng = new LatLng(refLoc.getLatitude(), refLoc.getLongitude());
        } else {
            return null;
        }

        if (refLoc.hasAccuracy()) {
            searchRadius += (int) refLoc.getAccuracy();
        }

        return findObjectsAtCoordinates(refLatLng.latitude, refLatLng.longitude, searchRadius, maxItems);
    }

    public Database getDatabase() {
        if (mDatabase == null && !Database.getDatabaseKey().isEmpty()) {
            initializeDatabase(getConfig().getClientId(), Database.getDatabaseKey());
        }

        TryDatabaseOpen();

        return mDatabase;
    }

    public boolean TryDatabaseOpen() {
        boolean bRet = false;

        if (mDatabase != null) {
            try {
                bRet = mDatabase.isOpen();
                if (!bRet) {
                    try {
                        mDatabase.open();
                    } catch (SQLiteException e) {
                        Log.e("Repository", e.getMessage());
                    } finally {
                        bRet = mDatabase.isOpen();
                    }
                }
            } catch (Exception e) {
                Log.e("Repository", e.getMessage(), e);
            }
        }

        return bRet;
    }

    public Database initializeDatabase(int clientId, String databaseKey) {
        final Config config;
        mDatabase = new Database(mContext, clientId, databaseKey);

        config = getConfig();
        if (!config.getDatabaseKey().isEmpty()) {
            mDatabase.setDatabaseKey(config.getDatabaseKey());
        }

        mDatabase.setDatabaseName(config.getClientId());
        mDatabase.close();

        return mDatabase;
    }

    public void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    public Setting getSetting(String key) {
        if (isLoggedIn() && TryDatabaseOpen()) {
            return mDatabase.getSetting(key);
        }

        return null;
    }

    public static void close() {
        if (repository != null && isOpened()) {
            repository.closeRepository();
        }
    }

    private void closeRepository() {
        if (mDatabase != null) {
            closeDatabase();
        }

        repository = null;
        isOpened = false;
    }

    public void resetLockCount() {
        Log.i("Repository", "lockcount reset");
        getConfig().setApplicationLockCount(0);
        getConfig().setApplicationLocked(false);
        getConfig().store();
    }

    public int incrementLockCount() {
        int i = getConfig().getApplicationLockCount() + 1;
        Log.i("Repository", "lockcount: " + i);
        getConfig().setApplicationLockCount(i);
        getConfig().store();
        return i;
    }

    public int getLockCount() {
        return getConfig().getApplicationLockCount();
    }

    public void setLockLogoutCount(int lockLogoutCount) {
        getConfig().setApplicationLockLogoutCount(lockLogoutCount);
    }

    public int getLockLogoutCount() {
        return getConfig().getApplicationLockLogoutCount();
    }

    public boolean getLocked() {
        return getConfig().getApplicationLocked();
    }

    public void setLocked(boolean lock) {
        getConfig().setApplicationLocked(lock);
        getConfig().store();
    }

    public Bus getMessageBus() {
        return mBus;
    }

    public boolean registerToMessageBus(Object subscriber) {
        try {
            if (subscriber instanceof MainActivity) {
                if (!mMainActivityRegisteredToBus) {
                    mBus.register(subscriber);
                    mMainActivityRegisteredToBus = true;
                }
            }
            if (subscriber instanceof SintomService) {
                if (!mServiceRegisteredToBus) {
                    mBus.register(subscriber);
                    mServiceRegisteredToBus = true;
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("Repository", "Unable to register: " + e.getMessage(), e);
            return false;
        }
        return true;
    }

    public void unregisterFromMessageBus(Object subscriber) {
        try {
            if (subscriber instanceof MainActivity) {
                if (mMainActivityRegisteredToBus) {
                    mBus.unregister(subscriber);
                    mMainActivityRegisteredToBus = false;
                }
            }
            if (subscriber instanceof SintomService) {
                if (mServiceRegisteredToBus) {
                    mBus.unregister(subscriber);
                    mServiceRegisteredToBus = false;
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e("Repository", e.getMessage(), e);
        }
    }

    public Relation getRelation(long id) {
        return mDatabase.getRelation(id);
    }

    public com.fenvelio.sintom.dao.Location getLocation(long id) {
        return  mDatabase.getLocation(id);
    }

    public List<LocationImage> getLocationImages(long id) {
        return mDatabase.getLocationImages(id);
    }

    public int getLocationImageCount(long id) {
        return mDatabase.getLocationImageCount(id);
    }

    public List<ObjectImage> getObjectImages(long id) {
        return mDatabase.getObjectImages(id);
    }

    public int getObjectImageCount(long id) {
        return mDatabase.getObjectImageCount(id);
    }

    public Contact getContact(long contactId) {
        return mDatabase.getContact(contactId);
    }

    public Contact getContactByUserId(long userId) {
        return mDatabase.getContactByuserId(userId);
    }
}
