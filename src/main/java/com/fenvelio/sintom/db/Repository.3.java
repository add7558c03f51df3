package com.fenvelio.sintom.db;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.ReportImage;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.ConnectionChangedEvent;
import com.fenvelio.sintom.events.UpdateRequestEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import com.fenvelio.sintom.tools.SintomConstants;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central access to config, settings, network state, last location and the sync queue. Many fields
 * are static, so that state is shared by every instance.
 */
public class Repository {

    private Database mDatabase;
    private final Context mContext;

    private boolean mMainActivityRegisteredToBus = false;

    // Synchronization state
    private static boolean mSynchronizing = false;
    private boolean mSyncPending = false;
    private String mSyncPendingTimestamp = "";
    private static boolean mSyncPendingWifiOnly = false;
    private static PowerManager.WakeLock mWakeLock;

    // Network part
    private static boolean mHasNetwork = false;
    private static Date mNetworkTimeoutCheckTime;

    // Location part
    private static Location mLastKnownLocation;

    private static boolean mAuthorized = false;
    private String mDisplayName;

    public void setNetworkTimedout() {
        // Stamps the check time with now, so HasNetwork() reports no network for the next 3
        // minutes without asking the system again.
        setNetwork(false, new Date(), 13);
    }

    public boolean HasNetwork() {
        return HasNetwork(false);
    }

    /**
     * Returns the cached value while it is true. After a failed check it returns false for 3
     * minutes without querying the system; initialCheck skips that wait.
     */
    public boolean HasNetwork(boolean initialCheck) {
        // Once true, the value is never re-queried here; only setNetwork or setConnectionState can
        // turn it off.
        if (mHasNetwork) {
            return mHasNetwork;
        } else {
            // An initial check clears the wait window so the system is always asked.
            if (initialCheck) {
                mNetworkTimeoutCheckTime = null;
            }
            // After a failed check, wait 3 minutes before checking again
            if (mNetworkTimeoutCheckTime != null) {
                // 180000 ms = 3 × 60 × 1000, the 3-minute wait after a failed check.
                if (new Date().getTime() - mNetworkTimeoutCheckTime.getTime() >= 180000L) {
                    mNetworkTimeoutCheckTime = null;
                } else {
                    return mHasNetwork;
                }
            }

            try {
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    // Only Wi-Fi, Ethernet and cellular count; a network with none of these
                    // transports is treated as no network.
                    if (networkCapabilities != null && (
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                        setNetwork(true, new Date(), 1);
                        return mHasNetwork;
                    }
                }
            } catch (Exception ex) {
                // Any failure while querying is logged and falls through to the no-network path
                // below.
                Log.e("Repository", ex.getMessage(), ex);
            }
            // Reaching here starts a new 3-minute wait window.
            setNetwork(false, new Date(), 20);
            return mHasNetwork;
        }
    }

    public void setNetwork(boolean hasNetwork, Date networkTimeoutCheckTime, int reason) {
        mHasNetwork = hasNetwork;
        // Reason 1 clears the check time even when hasNetwork is false, so the next HasNetwork()
        // queries the system at once.
        if (hasNetwork || reason == 1) {
            mNetworkTimeoutCheckTime = null;
        } else {
            mNetworkTimeoutCheckTime = networkTimeoutCheckTime;
        }
        try {
            // The event is posted on every call, even when the state did not change; a failed post
            // is only logged and the new state stays set.
            postMessage(new ConnectionChangedEvent(hasNetwork, networkTimeoutCheckTime, reason));
        } catch (Exception ex) {
            Log.e("Repository", ex.getMessage(), ex);
        }
    }

    public void setConnectionState(boolean hasNetwork) {
        mHasNetwork = hasNetwork;

        // If the connection has become available, and a sync is pending, sync
        if (HasNetwork()) {
            if (mSyncPending) {
                Sync(mContext, mSyncPendingTimestamp, true, mSyncPendingWifiOnly, false, false);
            }
        }
    }

    public static void setLastKnownLocation(Location location) {
        if (location != null &&
                (mLastKnownLocation == null || mLastKnownLocation.getTime() < location.getTime())) {
            mLastKnownLocation = location;
        }
    }

    /**
     * When loc1 is non-null, loc2 must be non-null too; isBetterLocation ensures this by returning
     * early on a null old location.
     */
    private boolean isSameLocation(Location loc1, Location loc2) {
        if (loc1 == null)
            return loc2 == null;
        if (loc1.getLatitude() != loc2.getLatitude())
            return false;
        if (loc1.getLongitude() != loc2.getLongitude())
            return false;
        if (loc1.getAccuracy() != loc2.getAccuracy())
            return false;
        return true;
    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Return codes: 2 = no old fix or significantly newer, -2 = significantly older, 3 = more
     * accurate, -3 = significantly less accurate, 1 = newer and not less accurate, 0 = same fix or
     * no gain.
     */
    public int isBetterLocation(Location newLocation, Location oldLocation) {
        if (oldLocation == null) {
            // A new location is always better than no location
            return 2;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = newLocation.getTime() - oldLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > SintomConstants.MAX_DELTA_MS;
        boolean isSignificantlyOlder = timeDelta < -SintomConstants.MAX_DELTA_MS;
        boolean isNewer = timeDelta > 0;

        // This runs before the time checks, so a fix with identical coordinates and accuracy
        // returns 0 even when it is much newer.
        if (isSameLocation(newLocation, oldLocation)) {
            // Same location --> no update needed
            return 0;
        } else if (isSignificantlyNewer) {
            return 2;
        } else if (isSignificantlyOlder) {
            return -2;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        isSameProvider(newLocation.getProvider(), oldLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return 3;
        } else if (isSignificantlyLessAccurate) {
            return -3;
        } else if (isNewer && !isLessAccurate) {
            return 1;
        }
        return 0;
    }

    public static void resetLastKnownLocation() {
        mLastKnownLocation = null;
    }

    public static Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getUserId() {
        return getConfig().getUserId();
    }

    /**
     * All four credentials must be non-empty. A successful check also refreshes the display name
     * and sets the shared mAuthorized flag, and a failed one clears it.
     */
    public boolean isLoggedIn() {
        if (getConfig().getUserName().isEmpty() || getConfig().getUserCode().isEmpty() ||
                getConfig().getPasskey().isEmpty() || getConfig().getEncryptionKey().isEmpty()
        ) {
            mAuthorized = false;
            return false;
        }
        setDisplayName(getConfig().getDisplayName());
        if (!mAuthorized) {
            mAuthorized = true;
        }
        return true;
    }

    public void setUserId(int value) {
        getConfig().setUserId(value);
        getConfig().store();
    }

    public void setClientId(int value) {
        getConfig().setClientId(value);
        getConfig().store();
    }

    public int getDeviceId() {
        return getConfig().getDeviceId();
    }

    public UUID getCurrentShiftGuid() {
        return getConfig().getCurrentShiftGuid();
    }

    public Shift getCurrentShift() {
        return getShift(getCurrentShiftGuid());
    }

    public int getShiftEnabled() {
        return getConfig().getUserShiftEnabled();
    }

    public boolean showPrimaryContact() {
        Setting settingHidePrimaryContact = getSetting("SETTING_HIDE_PRIMARY_CONTACT");
        if (settingHidePrimaryContact != null) {
            // Only the value "0" shows the contact; any other value hides it. A missing setting
            // shows it.
            return (settingHidePrimaryContact.getValue().equals("0"));
        }
        return true;
    }

    public int searchListMode() {
        Setting settingSearchListMode = getSetting("SETTING_SEARCH_LIST");
        if (settingSearchListMode != null) {
            // A non-numeric value throws NumberFormatException to the caller. A missing setting
            // gives 0.
            return Integer.parseInt(settingSearchListMode.getValue());
        }
        return 0;
    }

    public boolean mustScanAfterStartRound() {
        Setting settingMustScanAfterStartRound = getSetting("SETTING_MUST_SCAN_AFTER_START_ROUND");

        // True only while a shift is current and the setting is exactly "1".
        return getCurrentShiftGuid() != null && settingMustScanAfterStartRound != null &&
                settingMustScanAfterStartRound.getValue().equals("1");
    }

    public int objectDetailTimeout() {
        Setting settingObjectDetailTimeout = getSetting("SETTING_OBJECT_DETAIL_TIMEOUT");
        if (settingObjectDetailTimeout != null) {
            // A non-numeric value throws NumberFormatException to the caller. A missing setting
            // gives 0.
            return Integer.parseInt(settingObjectDetailTimeout.getValue());
        }
        return 0;
    }

    public boolean objectDetailTimeoutOnlyAfterStartRound() {
        Setting settingObjectDetailTimeoutAfterStartRound = getSetting("SETTING_OBJECT_DETAIL_TIMEOUT_AFTER_START_ROUND_ONLY");
        if (settingObjectDetailTimeoutAfterStartRound != null) {
            return settingObjectDetailTimeoutAfterStartRound.getValue().equals("1");
        }
        return false;
    }

    public Shift getShift(UUID uuid) {
        ShiftDatasource datasource = new ShiftDatasource(getDatabase());
        return datasource.getItem(uuid);
    }

    public void setCurrentLocationId(long value) {
        getConfig().setCurrentLocationId(value);
        getConfig().store();

        // The id is stored first. Only a positive id is then attached to the last scan; zero or
        // negative ids are stored but not attached.
        if (value > 0) {
            updateLastLocationScan(value);
        }
    }

    public long getCurrentLocationId() {
        return getConfig().getCurrentLocationId();
    }

    public RoundDetail getLastRoundDetail(){
        return mDatabase.getLastRoundDetail();
    }
    public RoundDetail getLastRoundDetail(long internalRoundId){
        return mDatabase.getLastRoundDetail(internalRoundId);
    }

    // Assigns the location to the last intermediate-location scan of the current round, if it has none yet
    public void updateLastLocationScan(long locationId) {
        RoundDetail lastRoundDetail = getLastRoundDetail();
        // All must hold: the detail belongs to the current round, carries that barcode, has no
        // object (-1) and no location yet (< 1). So only the first location is ever assigned to a
        // scan.
        if (lastRoundDetail != null &&
                getLastRoundDetail().getInternalRoundId() == getCurrentInternalRoundId() &&
                lastRoundDetail.getBarcode().equals("93000003") &&
                lastRoundDetail.getObjectId() == -1 && lastRoundDetail.getLocationId() < 1) {
            lastRoundDetail.setLocationId(locationId);
            RoundDetailDatasource datasource = new RoundDetailDatasource(getDatabase());
            datasource.updateItem(lastRoundDetail.getId(), lastRoundDetail);
            // The local row and updateTussenLocation both get the location, keyed by the row's
            // guid.
            updateTussenLocation(lastRoundDetail.getGuid(), locationId);
        }
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    public void requestQueueSync(boolean fullSync, boolean updateProgressBar, boolean applyOverrides) {
        Log.d("Repository", "Request Sync");
        // When the main activity is not listening on the bus, the sync starts here directly;
        // otherwise the request is posted as an event.
        if (!mMainActivityRegisteredToBus) {
            String timestamp = getConfig().getLastSynchronized();
            boolean downloadImagesWifiOnly = (getConfig().getUserDownloadImagesWifiOnly() == 1);
            Log.d("Repository", "Last sync loaded from config: " + timestamp);
            // A full sync passes an empty timestamp instead of the stored last-synchronized one.
            this.Sync(mContext, fullSync ? "" : timestamp, fullSync, downloadImagesWifiOnly, applyOverrides, false);
        } else {
            postMessage(new UpdateRequestEvent(1, fullSync, updateProgressBar, applyOverrides));
        }
    }

    public void storeReport(long objectId, String reportInternal, String reportClient,
                            Location location, ArrayList<ReportImage> reportImages,
                            ArrayList<String> reportScans, ArrayList<String> reportRoundIds,
                            long scanId, long reportType, List<IncidentReportListAnswer> answers,
                            boolean storeAsConcept, UUID guid, double distanceToObject, UUID scanGuid) {
        try {
            // Create JSON object
            JSONObject sync = new JSONObject();

            // Fill in JSON object
            sync.put("object_id", objectId);
            sync.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            sync.put("encoded", 1);
            // The free-text fields are URL-encoded as UTF-8, and "encoded" is set to 1 alongside
            // them.
            sync.put("report_internal", URLEncoder.encode(reportInternal, "UTF-8"));
            sync.put("report_client", URLEncoder.encode(reportClient, "UTF-8"));
            // Without a location the keys are still sent, with empty strings instead of numbers.
            sync.put("latitude", location != null ? location.getLatitude() : "");
            sync.put("longitude", location != null ? location.getLongitude() : "");
            sync.put("distance_to_object", distanceToObject);
            sync.put("scan_id", scanId);
            sync.put("report_type", reportType);
            sync.put("user_id", getUserId());
            // guid must be non-null. A null guid throws here, the catch below only logs it, and
            // nothing is queued.
            sync.put("guid", guid.toString());
            sync.put("scan_guid", scanGuid != null ? scanGuid.toString() : "");
            sync.put("store_as_concept", storeAsConcept ? 1 : 0);

            if (reportImages != null && !reportImages.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (ReportImage i : reportImages) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", i.getTimestamp()));
                    jsonObj.put("image", i.getFilename(true));
                    jsonObj.put("status", i.getStatus());
                    if (i.getGPSLocation() != null) {
                        jsonObj.put("latitude", i.getGPSLocation().getLatitude()); // in decimal format
                        jsonObj.put("longitude", i.getGPSLocation().getLongitude()); // in decimal format
                    } else {
                        // An image without GPS is sent with 0, 0 rather than left out.
                        jsonObj.put("latitude", 0); // in decimal format
                        jsonObj.put("longitude", 0); // in decimal format
                    }
                    jsonArray.put(jsonObj);
                }
                sync.put("images", jsonArray);
            }
            // A null list leaves out "codes", while an empty list sends an empty array.
            if (reportRoundIds != null) {
                JSONArray jsonArray = new JSONArray();
                for (String i : reportRoundIds) {
                    jsonArray.put(i);
                }
                sync.put("codes", jsonArray);
            }

            if (answers != null) {
                JSONArray jsonArray = new JSONArray();
                for (IncidentReportListAnswer listAnswer : answers) {
                    JSONObject jsonObj = new JSONObject();

                    jsonObj.put("list_id", listAnswer.getListId());
                    jsonObj.put("list_item_id", listAnswer.getListItemId());
                    jsonObj.put("custom_id", listAnswer.getCustomId());
                    jsonObj.put("question", listAnswer.getListItem().getQuestion());
                    // Only the answer text is URL-encoded; the question is sent as is.
                    jsonObj.put("answer", URLEncoder.encode(listAnswer.getAnswer(), "UTF-8"));
                    jsonObj.put("answer_id", listAnswer.getAnswerId());

                    jsonArray.put(jsonObj);

                }
                sync.put("incident_report_list_answers", jsonArray);
            }

            Log.i("Repository", sync.toString());

            // Insert into queue
            mDatabase.storeSyncObject(sync, 1);

            // The report is queued before the sync is requested, so it stays stored even when no
            // sync can run now.
            requestQueueSync(false, false, true);
        } catch (Exception ex) {
            Log.e("Repository", "StoreReport error", ex);
        }
    }

    /**
     * Acquires a partial wake lock while synchronizing and releases it when cleared.
     */
    public synchronized void setSynchronizing(boolean synchronizing) {
        mSynchronizing = synchronizing;
        Log.i("Repository", "Synchronizing is set to: " + (synchronizing ? "true" : "false"));
        // A failed release is only logged, so the lock reference is still dropped and the flag
        // stays false.
        if (!mSynchronizing && mWakeLock != null) {
            try {
                if (mWakeLock.isHeld()) mWakeLock.release();
            } catch (Throwable th) {
                // ignoring this type of error
                Log.e("Repository", th.getMessage(), th);
            }
            Log.i("Repository", "Wakelock released");
            mWakeLock = null;
        } else if (synchronizing) {
            PowerManager syncPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = syncPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SinToM:SyncLock");
            if (mWakeLock != null && synchronizing) {
                // 10 × 60 × 1000 = 600000 ms. The timeout lets the lock end on its own if
                // setSynchronizing(false) never comes.
                mWakeLock.acquire(10 * 60 * 1000); // Acquire for 10 minutes

                Log.i("Repository", "Wakelock acquired");
            }
        }
    }

    public synchronized boolean isSynchronizing() {
        return mSynchronizing;
    }

    public synchronized void setSyncStatus(int syncStatus) {
    }


    public void storeImage(long imageId, String imageFile, Location location) {
        try {
            // Create JSON object
            JSONObject sync = new JSONObject();

            // Fill in JSON object
            sync.put("image_id", imageId);
            sync.put("image_file", imageFile);
            sync.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
            sync.put("latitude", location != null ? location.getLatitude() : "");
            sync.put("longitude", location != null ? location.getLongitude() : "");
            sync.put("user_id", getUserId());

            Log.i("Repository", sync.toString());

            // Insert into queue
            mDatabase.storeSyncObject(sync, 4);

            requestQueueSync(false, false, true);
        } catch (Exception ex) {
            Log.e("Repository", "Exception while storing image in sync queue: ", ex);
        }
    }

    public void storeAlarmNotification(String codeValue, long internalRoundId) {
        try {
            Location location = getLastKnownLocation();

            // Create JSON object
            JSONObject sync = new JSONObject();

            // Fill in JSON object
            sync.put("code",codeValue);
            sync.put("roundid",internalRoundId);
            sync.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
            sync.put("latitude", location != null ? location.getLatitude() : "");
            sync.put("longitude", location != null ? location.getLongitude() : "");
            sync.put("user_id", getUserId());

            Log.i("Repository", sync.toString());

            // Insert into queue
            mDatabase.storeSyncObject(sync, 27);

            requestQueueSync(false, false, true);
        } catch (Exception exceptionAlarm) {
        }
    }

    public void storeIntervalNotification(String codeValue, long internalRoundId, boolean verified) {
        try {
            Location location = getLastKnownLocation();

            // Create JSON object
            JSONObject sync = new JSONObject();

            // Fill in JSON object
            sync.put("code",codeValue);
            sync.put("verified",verified ? 1 : 0);
            sync.put("roundid",internalRoundId);
            sync.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
            sync.put("latitude", location != null ? location.getLatitude() : "");
            sync.put("longitude", location != null ? location.getLongitude() : "");
            sync.put("user_id", getUserId());

            Log.i("Repository", sync.toString());

            // Insert into queue
            mDatabase.storeSyncObject(sync, 6);

            requestQueueSync(false, false, true);
        } catch (Exception exceptionAlarm) {
        }
    }

    public void storeComments(long objectId, String comment, Location location) {
        try {
            // Create JSON object
            JSONObject sync = new JSONObject();

            // Fill in JSON object
            sync.put("object_id", objectId);
            sync.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new java.util.Date()));
            sync.put("comment", comment);
            sync.put("latitude", location != null ? location.getLatitude() : "");
            sync.put("longitude", location != null ? location.getLongitude() : "");
            sync.put("user_id", getUserId());

            Log.i("Repository", sync.toString());

            // Append the comment to the location notes in the local database
            String message = "<p><b><u>SURV* " + mDisplayName + " * " + Helper.dateToString("dd-MM-yyyy' om 'HH:mm", new Date()) + " meldt: </u></b><br/>" + comment + "</p>";
            // The note is written locally before the queue insert. If the insert throws, the note
            // remains but nothing is queued.
            mDatabase.appendLocationNote(objectId, message);

            // Insert into queue
            mDatabase.storeSyncObject(sync, 3);

            requestQueueSync(false, false, true);
        } catch (Exception ex) {
        }
    }

    public void storeApplicationInfo(Context context, boolean updateProgressBar) {
        try {
            // Create JSON object
            JSONObject sync = new JSONObject();

            // Fill in JSON object
            sync.put("imei", getConfig().getImei());
            sync.put("uiid", getConfig().getInstallationId());
            sync.put("phonenumber", getConfig().getPhoneNumber());
            sync.put("model", android.os.Build.MODEL);
            sync.put("brand", android.os.Build.BRAND);
            sync.put("android_version", android.os.Build.VERSION.RELEASE);
            sync.put("android_api_version", android.os.Build.VERSION.SDK_INT);
            sync.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            sync.put("android_ssaid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            Log.i("Repository", sync.toString());

            // Insert into queue
            mDatabase.storeSyncObject(sync, 0);

            // Without updateProgressBar the info is only queued and goes out with the next sync.
            if (updateProgressBar) {
                requestQueueSync(false, false, true);
            }
        } catch (Exception ex) {
            Log.e("Repository", ex.getMessage(), ex);
        }
    }

    /**
     * These overloads format a Date as "yyyy-MM-dd HH:mm:ss" and fill defaults: no answers, report
     * true, and guid null unless given.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType, Date timestamp,
                             float distanceToObject) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                null, Helper.dateToString("yyyy-MM-dd HH:mm:ss", timestamp), true, null,
                distanceToObject);
    }

    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType, Date timestamp,
                             UUID guid, float distanceToObject) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                null, Helper.dateToString("yyyy-MM-dd HH:mm:ss", timestamp), true, guid,
                distanceToObject);
    }

    /**
     * This overload passes its report flag through and uses -1 as the distance.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType, Date timestamp,
                             boolean report) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                null, Helper.dateToString("yyyy-MM-dd HH:mm:ss", timestamp), report, null, -1);
    }

    /**
     * nonUniqueScanRequired and allowedMissedScans default to false.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, Date timestamp) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, timestamp, false, false);
    }

    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, Date timestamp,
                             boolean nonUniqueScanRequired, boolean allowedMissedScans) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, Helper.dateToString("yyyy-MM-dd HH:mm:ss", timestamp), true, null,
                nonUniqueScanRequired, -1, allowedMissedScans);
    }

    /**
     * A string timestamp is passed on unformatted, so it must already be in "yyyy-MM-dd HH:mm:ss"
     * form. Defaults are report true, no guid and a distance of -1.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, String timestamp) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, timestamp, true, null, -1);
    }

    /**
     * Reaches the full method with nonUniqueScanRequired and allowedMissedScans both false.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, String timestamp, boolean report,
                             UUID guid, float distanceToObject) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, timestamp, report, guid, false, distanceToObject, false);
    }
}
