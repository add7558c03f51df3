/*
 * Serves as the app's shared data gateway: it logs the user in online through the token service,
 * or offline against a stored credential hash, opens the encrypted local database, and answers
 * lookups for objects, settings, rounds, shifts and messages. Writes usually build a JSON record,
 * put it in the local sync queue with a type number, then call requestQueueSync. That call either
 * starts Sync itself or posts an update event when the main activity is on the bus. Round,
 * planned-round, network and location state sit in static fields, shift and credential state in
 * Config. Direct mDatabase calls need a prior login or initializeDatabase.
 */
package com.fenvelio.sintom.db;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.ThreadEnforcer;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.RelationDocument;
import com.fenvelio.sintom.dao.User;
import com.fenvelio.sintom.dao.datasources.RelationDocumentDatasource;
import com.fenvelio.sintom.dao.datasources.UserDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.lib.downloadManager.DownloadManager;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.lib.utils.Crypto;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import androidx.core.app.ActivityCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import com.google.android.gms.maps.model.LatLng;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.dao.PredefinedText;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.events.UpdateRequestEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.workManager.TrackTraceWorker;
import com.fenvelio.sintom.service.SintomService;
import com.fenvelio.sintom.tools.JSONToFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import javax.crypto.SecretKey;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.ReportImage;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.events.ConnectionChangedEvent;
import com.fenvelio.sintom.tools.SintomConstants;
import java.net.URLEncoder;
import java.util.UUID;
import org.json.JSONArray;
import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.dao.datasources.PlanningRoundDatasource;
import com.fenvelio.sintom.events.RoundChangeEvent;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListDatasource;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.FromLockScreenEvent;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.ObjectVisitHistory;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectVisitHistoryDatasource;
import com.fenvelio.sintom.dao.AttentionLabel;
import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.dao.datasources.WorkTimeListDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListItemDatasource;
import com.fenvelio.sintom.events.WorkTimeListSavedEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import com.fenvelio.sintom.dao.ChooseRoundObject;
import com.fenvelio.sintom.dao.RoundDetailExtended;
import java.util.Arrays;

/**
 * One instance per process, created lazily by getInstance and dropped by close. Instance fields
 * hold the context, bus, database handle and sync bookkeeping. Round, network and location state
 * are static, so they outlive a close and reopen of the instance.
 */
public class Repository {

    public final static String BUILD_CONFIG = "staging";

    /**
     * Base address for the token, user-information, change-password and change-pincode requests;
     * each call appends its endpoint path.
     */
    public final static String SERVICE_URL = "https://staging.service.portal.example/android/";
    public final static String APP_UPDATE_URL = "https://staging.download.portal.example/android/";
    public final static String DOWNLOAD_URL = "https://staging.service.portal.example/downloadfile/";

    private final static String TAG = "Repository";

    /**
     * Singleton instance. isOpened is set by the constructor and cleared by closeRepository, so
     * isOpened() tells whether an instance currently exists.
     */
    private static Repository repository;
    private static boolean isOpened = false;

    /**
     * Quick report type of the current round type. It is -1 when the round type names none or that
     * report type is missing, and setCurrentRoundTypeId recomputes it.
     */
    private static long mCurrentQuickReportType = -1;
    /**
     * Planned round row of the running round: 0 after an unplanned start, -1 after
     * setCurrentRoundId(-1). mOriginalPlannedRoundId holds that row's rid as found through
     * getPlannedRound, and CloseRound only acts while it is 0 or more.
     */
    private static long mPlannedRoundId = 0;
    private static long mOriginalPlannedRoundId = 0;
    /**
     * Server round id of the current round, -1 when none; getCurrentRoundId fills it lazily from
     * the internal round while it is still -1.
     */
    @SuppressWarnings("unused")
    private static int mCurrentRoundId = -1;
    /**
     * Row id of the CurrentRound record for the running round, -1 when none.
     * CreateRoundHistoryRecords sets it and every round stop resets it.
     */
    private static long mCurrentInternalRoundId = -1;
    /**
     * Round type of the current round, -1 when none. It is set on round start and by
     * setCurrentRoundTypeId, and performLocationStop resets it to -1.
     */
    @SuppressWarnings("unused")
    private static int mCurrentRoundType = -1;
    /**
     * True when the incident-report setting is "1" and the current round type has a shift-report
     * list; recomputed by setCurrentRoundTypeId.
     */
    private static boolean mCurrentRoundTypeHasDRShiftReport = false;
    /**
     * Alive-notification flag and timeout in minutes, copied from the round type at round start.
     * CalculateNotificationSettings replaces a zero timeout with 15.
     */
    @SuppressWarnings("unused")
    private static boolean mAliveNotificationEnabled = false;
    @SuppressWarnings("unused")
    private static long mAliveNotificationTimeout = 0;
    /**
     * Cached connectivity: once true, it is returned without asking the system until setNetwork
     * marks it false. mNetworkTimeoutCheckTime records the last failed check and drives the
     * three-minute back-off in HasNetwork.
     */
    private static boolean mHasNetwork;
    private static Date mNetworkTimeoutCheckTime = null;
    /**
     * Id of the last scan. sendBarcode sets 0 after queuing any scan other than 93000002, and
     * round stops set -1.
     */
    private static long mLastScanId = -1;

    private final Context mContext;
    /**
     * Database handle, null until initializeDatabase runs and again after closeDatabase;
     * getDatabase rebuilds it from the static key when needed.
     */
    private Database mDatabase;
    private final Bus mBus;

    /**
     * These flags make repeated register and unregister calls for the main activity or the service
     * no-ops. mMainActivityRegisteredToBus also decides whether requestQueueSync syncs directly or
     * posts an event.
     */
    private boolean mMainActivityRegisteredToBus = false;
    private boolean mServiceRegisteredToBus = false;

    public static final int STATUS_UNKOWN = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_INTERNAL_ERROR = 2;
    public static final int STATUS_NOT_AUTHORIZED = 3;
    public static final int STATUS_INVALID_TOKEN = 4;
    public static final int STATUS_DATABASE_ERROR = 5;
    public static final int STATUS_IP_ERROR = 6;
    public static final int STATUS_NO_DATA = 7;
    public static final int STATUS_INVALID_PARAMETER_VALUE = 8;
    public static final int STATUS_DUPLICATE_DATA = 9;
    public static final int STATUS_NO_SURVEILLANCE_CODE = 10;
    public static final int STATUS_LOGGED_IN_ON_OTHER_DEVICE = 11;
    public static final int STATUS_APP_OUT_OF_DATE = 12;
    public static final int STATUS_CONNECTION_TIMED_OUT = 13;
    public static final int STATUS_NO_ROUND_ACTIVE = 14;
    public static final int STATUS_PLANNING_STARTED_BY_OTHER = 15;
    public static final int STATUS_DEVICE_STATUS_NOT_ACTIVE = 16;
    public static final int STATUS_DEVICE_STATUS_NEW = 17;
    public static final int STATUS_DEVICE_IMEI_REQUIRED = 18;
    public static final int STATUS_USER_BLOCKED = 19;
    public static final int STATUS_NO_NETWORK_CONNECTION = 20;
    public static final int STATUS_NO_SECURE_CONNECTION = 21;
    public static final int STATUS_DEVICE_UNREGISTERED = 22;
    public static final int STATUS_NO_SHIFT_ACTIVE = 23;
    public static final int STATUS_FILE_NOT_FOUND = 24;
    public static final int STATUS_PLANNING_OUTDATED = 25;
    public static final int STATUS_USER_LOGGED_OUT = 26;
    public static final int STATUS_CONNECTION_EXCEPTION = 27;
    public static final int STATUS_PASSWORD_CHANGE_REQUIRED = 28;

    public static final int MAP_VIEW_SINGLE_OBJECT = 0;

    /**
     * Status code from the last token request. It is STATUS_UNKOWN before any request and after
     * logout, and authorizeUser reads it to choose between the online result and the offline
     * fallback.
     */
    private int mTokenResponseStatus = STATUS_UNKOWN;

    private String mDisplayName;

    /**
     * Last sync task started by Sync. It is kept so Sync can refuse to start a second one while it
     * runs, and so logout and ClearDatabase can cancel it.
     */
    private AsyncSyncTask syncTask = null;

    /**
     * Static authorized flag. getTokenInstance only hands out the token while it is true, and
     * isLoggedIn sets it from the stored credentials.
     */
    private static boolean mAuthorized = false;

    /**
     * Pending-sync state that Sync records while offline. setConnectionState replays it with the
     * stored timestamp and mSyncPendingWifiOnly when the network returns.
     */
    private boolean mSyncPending = false;
    private static boolean mSynchronizing = false;
    private String mSyncPendingTimestamp = "";
    private static Location mLastKnownLocation = null;
    /**
     * Notification window bookkeeping in minutes since midnight, filled by
     * CalculateNotificationSettings and read by InWindow.
     */
    private long mLastNotificationWindow = 0;
    private long mNextNotificationWindow = 0;
    private long mNotificationWindow = 0;
    private long mNextNotificationLimit = 0;
    private static boolean mSyncPendingWifiOnly = false;

    /**
     * Partial wake lock held while setSynchronizing(true) is in effect, released and nulled by
     * setSynchronizing(false).
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Private, so instances only come from getInstance. The bus uses ThreadEnforcer.ANY, so events
     * may be posted from any thread.
     */
    private Repository(Context context) {
        mContext = context;

        /*
           initialize message bus
         */
        mBus = new Bus(ThreadEnforcer.ANY, "sintom-message-bus");

        isOpened = true;
    }

    /**
     * Creates the single instance on the first call. Later calls return it unchanged and ignore
     * the context passed, so the first caller's context is kept for the life of the instance.
     */
    public static Repository getInstance(Context context) {
        if (repository == null)
            repository = new Repository(context);
        return repository;
    }

    public Context getContext() {
        return mContext;
    }

    public static boolean isOpened() {
        return isOpened;
    }

    /**
     * True only when an instance exists; mBus is assigned in the constructor, so this amounts to
     * repository != null.
     */
    public static boolean hasMessageBus() {
        return repository != null && repository.mBus != null;
    }

    public Config getConfig() {
        return Config.getInstance(mContext);
    }

    /**
     * Returns the stored token only while mAuthorized is set and the token is non-empty. Otherwise
     * it returns an empty string, never null.
     */
    public String getTokenInstance() {
        String token = getConfig().getToken();
        return token != null && !token.isEmpty() && mAuthorized ? token : "";
    }

    public int getTokenResponseStatus() {
        return mTokenResponseStatus;
    }

    /**
     * Requests a session token and returns it, or null. Empty code, username or password return
     * null at once, and a null one throws. OK, DEVICE_UNREGISTERED and PASSWORD_CHANGE_REQUIRED
     * yield a token, store the user and client ids, and set up the database with the server key.
     * Timeout, no-secure-connection and connection-exception mark the network down and return
     * null. DEVICE_STATUS_NOT_ACTIVE sets up the database but returns null, and any exception
     * returns null. mTokenResponseStatus keeps the server status for the caller.
     */
    public synchronized String getToken(String code, String username, String password, String uiid) {
        String token = null;
        if (code.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return null;
        }
        PackageManager manager = mContext.getPackageManager();
        String appVersion = "";
        int appVersionCode = 0;
        // A failed package lookup is only logged; the request still goes out with an empty version
        // name and version code 0.
        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            appVersion = info.versionName;
            appVersionCode = info.versionCode;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        String imei = null;

        // The device id is read only below Android 10 and only with READ_PHONE_STATE granted; in
        // every other case imei ends up as an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (Helper.CheckAppPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyMgr = (TelephonyManager) mContext
                            .getSystemService(Context.TELEPHONY_SERVICE);

                    imei = telephonyMgr.getDeviceId();
                } else {
                    imei = null;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            imei = null;
        }

        if (imei == null) imei = "";

        // ANDROID_ID is sent to the server as the SSAID field.
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // get timestamp
        final Date date = new Date();
        // Date.hashCode() folds the epoch milliseconds into an int by XOR-ing their high and low
        // 32 bits, so this timestamp is a changing number rather than a readable time.
        int tempTimestamp = date.hashCode();

        String sLog = code + "/" + username + "/" + password + "/" + imei + "/"
                + appVersion + "/" + uiid + "/" + appVersionCode + "/" + androidId + "/"
                + tempTimestamp;
        Log.i(TAG, "Request token");
        JSONObject postdata = new JSONObject();
        try {
            postdata.put("code", code);
            postdata.put("username", username);
            postdata.put("password", password);
            postdata.put("app_version", appVersion);
            postdata.put("uiid", uiid);
            postdata.put("app_version_code", appVersionCode);
            postdata.put("SSAID", androidId);
            postdata.put("timestamp", tempTimestamp);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            Crypto crypto = new Crypto();
            byte[] encrypteddata = crypto.encrypt(sLog);
            String hexString = Crypto.bytesToHex(encrypteddata);
            DataLoader service = new DataLoader();
            // DataLoader.send may return null. In that case no status is read, and the method
            // returns null with mTokenResponseStatus unchanged.
            JSONObject result = service.send(SERVICE_URL + "gettoken/", postdata);
            if (result != null) {
                mTokenResponseStatus = result.getInt("status");
                // These three statuses all carry a data block with token, display name, user id,
                // client id and database key. A missing key throws JSONException and ends in the
                // catch with a null token.
                if (mTokenResponseStatus == STATUS_OK ||
                        mTokenResponseStatus == STATUS_DEVICE_UNREGISTERED ||
                        mTokenResponseStatus == STATUS_PASSWORD_CHANGE_REQUIRED) {
                    JSONObject data = null;
                    setNetwork(true, new Date(), STATUS_OK);
                    data = result.getJSONObject("data");
                    token = data.getString("token");
                    mDisplayName = data.getString("displayname");
                    // The client id goes into Config before initializeDatabase, because that
                    // method names the database file from Config's client id rather than its
                    // argument.
                    setUserId(data.getInt("userid"));
                    setClientId(data.getInt("clientid"));
                    initializeDatabase(data.getInt("clientid"), data.getString("encryptionkey"));
                    if (data.has("fileLogLevel")) {
                        getConfig().setFileLogLevel(data.getInt("fileLogLevel"));
                    }
                    Log.d(TAG, "Token received");
                } else if (result.getInt("status") == STATUS_CONNECTION_TIMED_OUT) {
                    setNetwork(false, new Date(), STATUS_CONNECTION_TIMED_OUT);
                    return null;
                } else if (result.getInt("status") == STATUS_NO_SECURE_CONNECTION) {
                    setNetwork(false, new Date(), STATUS_NO_SECURE_CONNECTION);
                    return null;
                } else if (result.getInt("status") == STATUS_CONNECTION_EXCEPTION) {
                    setNetwork(false, new Date(), STATUS_CONNECTION_EXCEPTION);
                    return null;
                } else if (result.getInt("status") == STATUS_DEVICE_STATUS_NOT_ACTIVE) {
                    // An inactive device still gets its database set up with the server key, but
                    // token stays null. authorizeUser then returns the status without saving
                    // credentials.
                    JSONObject data = null;
                    data = result.getJSONObject("data");
                    initializeDatabase(data.getInt("clientid"), data.getString("encryptionkey"));
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing JSON key in the reply, ends here and yields null.
            Log.e(TAG, "getToken exception : " + e.getMessage(), e);
            token = null;
        }
        return token;
    }

    /**
     * Loads the user's profile with the given token and copies it into Config. It returns true
     * only when the server answers STATUS_OK, and false for an empty token, a null or failed
     * reply, or any exception. Each field is applied only when present, so absent keys leave
     * earlier Config values untouched. Images go to app-private files, and the user id also gets a
     * User row tied to the current credential hash.
     */
    public synchronized boolean getUserInformation(String token) {
        if (token.isEmpty()) {
            return false;
        }
        final Date date = new Date();
        int tempTimestamp = date.hashCode();
        String sLog = token + "/" + tempTimestamp;
        Crypto crypto = new Crypto();
        Log.i(TAG, "Request user information");
        try {
            byte[] encrypteddata = crypto.encrypt(sLog);
            String hexString = Crypto.bytesToHex(encrypteddata);
            DataLoader service = new DataLoader(token);
            // The URL ends with a time-derived int, so consecutive requests use different paths.
            JSONObject result = service.load(SERVICE_URL + "getuserinformation/" + new Date().hashCode());
            if (result != null && result.optInt("status") == STATUS_OK) {
                JSONObject data = result.getJSONObject("data");
                if (data.has("user_image")) {
                    // Images arrive as Base64 text. A write failure is logged, and the rest of the
                    // profile is still applied.
                    byte[] imagedata = Base64.decode(data.optString("user_image"), Base64.DEFAULT);
                    try (FileOutputStream outputStream = mContext.openFileOutput("userimg.dat", Context.MODE_PRIVATE)) {
                        outputStream.write(imagedata);
                    } catch (IOException e) {
                        Log.e(TAG, "Error while writing user image", e);
                    }
                }
                if (data.has("company_image")) {
                    byte[] imagedata = Base64.decode(data.optString("company_image"), Base64.DEFAULT);
                    try (FileOutputStream outputStream = mContext.openFileOutput("companyimg.dat", Context.MODE_PRIVATE)) {
                        outputStream.write(imagedata);
                    } catch (IOException e) {
                        Log.e(TAG, "Error while writing user image", e);
                    }
                }
                if (data.has("displayname")) {
                    getConfig().setDisplayname(data.optString("displayname"));
                }
                if (data.has("surveillant_code")) {
                    getConfig().setUserSurveillantCode(data.optString("surveillant_code"));
                }
                if (data.has("user_id")) {
                    getConfig().setUserId(data.optInt("user_id"));
                    // The User row pairs the server user id with the credential hash in Config;
                    // authorizeUserNoConnection later finds it by that hash to restore the user id
                    // offline.
                    UserDatasource userDataSource = new UserDatasource(getDatabase());
                    User user = new User(data.optInt("user_id"), getConfig().getCrc());
                    userDataSource.insertItem(user, true);
                }
                if (data.has("device_id")) {
                    getConfig().setDeviceId(data.optInt("device_id"));
                }
                if (data.has("device_name")) {
                    getConfig().setDeviceName(data.optString("device_name"));
                }
                if (data.has("phonenumber")) {
                    getConfig().setPhoneNumber(data.optString("phonenumber"));
                }
                if (data.has("notification_code")) {
                    getConfig().setNotificationCode(data.optString("notification_code"));
                }
                if (data.has("nfc_assign")) {
                    getConfig().setNFCAssign(data.optInt("nfc_assign"));
                }
                if (data.has("relation_id")) {
                    getConfig().setUserRelationId(data.optLong("relation_id"));
                }
                if (data.has("location_id")) {
                    getConfig().setUserLocationId(data.optLong("location_id"));
                }
                if (data.has("display_app_images")) {
                    getConfig().setUserDisplayImages(data.optInt("display_app_images"));
                }
                if (data.has("wifi_only_app_images")) {
                    getConfig().setUserDownloadImagesWifiOnly(data.optInt("wifi_only_app_images"));
                }
                if (data.has("app_ok_no_distance")) {
                    getConfig().setAppOkNoDistance(data.optInt("app_ok_no_distance"));
                }
                if (data.has("wt_enabled")) {
                    getConfig().setUserWTEnabled(data.optInt("wt_enabled"));
                }
                if (data.has("wr_enabled")) {
                    getConfig().setWREnabled(data.optInt("wr_enabled"));
                }
                if (data.has("shift_enabled")) {
                    getConfig().setUserShiftEnabled(data.optInt("shift_enabled"));
                }
                if (data.has("change_password_enabled")) {
                    getConfig().setUserPasswordChangeEnabled(data.optInt("change_password_enabled"));
                }
                if (data.has("report_history_enabled")) {
                    getConfig().setUserReportHistoryEnabled(data.optInt("report_history_enabled"));
                }
                if (data.has("reject_planning_allowed")) {
                    getConfig().setRejectPlanningAllowed(data.optInt("reject_planning_allowed"));
                }
                if (data.has("track_trace_enabled")) {
                    getConfig().setTrackTraceEnabled(data.optInt("track_trace_enabled"));
                    // With ExistingPeriodicWorkPolicy.KEEP, an already scheduled worker keeps its
                    // schedule; a new one runs every 15 minutes, the first time after a 15-minute
                    // delay. Any flag value other than 1 cancels the unique work by name.
                    if (getConfig().getTrackTraceEnabled() == 1) {
                        WorkManager.getInstance(mContext).enqueueUniquePeriodicWork("TrackTraceWorker", ExistingPeriodicWorkPolicy.KEEP,
                                new PeriodicWorkRequest.Builder(TrackTraceWorker.class, 15, TimeUnit.MINUTES).setInitialDelay(15, TimeUnit.MINUTES).build());
                    } else {
                        WorkManager.getInstance(mContext).cancelUniqueWork("TrackTraceWorker");
                    }
                }
                if (data.has("client_language")) {
                    getConfig().setClientLanguage(data.getString("client_language"));
                }
                if (data.has("client_jargon")) {
                    getConfig().setClientJargon(data.getString("client_jargon"));
                }
                // High-precision GPS is reset to false on every successful load, then all Config
                // changes are persisted in one store().
                getConfig().setHighPrecisionGPSRequired(false);
                getConfig().store();
                ExceptionHandler.registerUserInfo(getConfig());
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "getUserInformation exception : " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Deletes the files directly inside the app's external images directory and does nothing when
     * that directory is absent. Non-empty subdirectories stay, because File.delete only removes
     * empty ones.
     */
    public void clearCapturedImages() {
        // remove all captured images
        File dir = new File(mContext.getExternalFilesDir(null), "images");
        if (dir.exists() && dir.isDirectory()) {
            int count = 0;
            for (File f : Objects.requireNonNull(dir.listFiles())) {
                f.delete();
                count++;
            }
            Log.i(TAG, "Deleted " + count + " captured images");
        }
    }

    /**
     * Clears downloads through DownloadManager. When logged in, it then deletes each relation
     * document's file by name from the external Download/Adobe Acrobat folder.
     */
    public void clearDocuments() {
        // remove all cached (downloaded) files
        DownloadManager.clearDownloads(mContext);

        if (isLoggedIn()) {
            RelationDocumentDatasource documentDataSource = new RelationDocumentDatasource(getDatabase());
            List<RelationDocument> deviceDocuments = documentDataSource.getAllRelationDocuments();

            String mPath = Environment.getExternalStorageDirectory() + "/Download/Adobe Acrobat/";

            for (int idx = 0; idx < deviceDocuments.size(); idx++) {
                // Each file gets its own try, so one failing delete doesn't stop the rest.
                try {
                    File pdfFile = new File(mPath, deviceDocuments.get(idx).getFilename());
                    if (pdfFile.exists()) {
                        if (pdfFile.delete()) {
                            Log.i(TAG, "File " + deviceDocuments.get(idx).getFilename() + " deleted");

                        } else {
                            Log.e(TAG, "Unable to delete file " + deviceDocuments.get(idx).getFilename());
                        }
                    } else {
                        Log.i(TAG, "File " + deviceDocuments.get(idx).getFilename() + " not found");
                    }
                } catch (
                        Exception e) {
                    Log.e(TAG, "Exception while deleting file " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * These convenience overloads forward to the five-argument logout, with startLogin false,
     * silent false and showProgress true unless given.
     */
    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity) {
        return logout(terminateSession, mainActivity, false, false, true);
    }

    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity, boolean showProgress) {
        return logout(terminateSession, mainActivity, false, false, showProgress);
    }

    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity, boolean startLogin, boolean silent) {
        return logout(terminateSession, mainActivity, startLogin, silent, true);
    }

    /**
     * Shows a blocking progress dialog only when asked and only while the referenced activity
     * exists and isn't finishing. It then cancels any sync task and hands the rest to
     * AsyncLogoutTask with the current token. It returns true without waiting for the task.
     */
    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity, boolean startLogin, boolean silent, boolean showProgress) {
        ProgressDialog progress = null;
        if (showProgress && mainActivity.get() != null && !mainActivity.get().isFinishing()) {
            progress = ProgressDialog.show(mainActivity.get(), mContext.getString(R.string.dlg_logout_title),
                    mContext.getString(R.string.dlg_logout_message),
                    true, false);
        }

        if (syncTask != null) {
            // The cancel result is only logged; the logout goes ahead whether or not the cancel
            // succeeded.
            boolean success = syncTask.cancel(false, true);
            if (success) {
                Log.i(TAG, "Sync cancel success!");
            } else {
                Log.e(TAG, "Sync cancel failed!");
            }
        } else {
            Log.i(TAG, "No sync task active");
        }

        // The token is read here, before mTokenResponseStatus is reset on the next line.
        new AsyncLogoutTask(repository, terminateSession, silent, startLogin, progress).execute(getTokenInstance());
        mTokenResponseStatus = STATUS_UNKOWN;
        return true;
    }

    public AsyncSyncTask getSyncTask() {
        return syncTask;
    }

    /**
     * Returns false only when there is no bus; SendRequestTerminate and performRondeStop use that
     * false to run their fallback directly.
     */
    public boolean postMessage(Object message) {
        if (mBus != null) {
            mBus.post(message);
            return true;
        } else {
            return false;
        }
    }

    public void setToken(String token) {
        getConfig().setToken(token);
        getConfig().store();
    }

    public void setTokenResponseStatus(int status) {
        mTokenResponseStatus = status;
    }

    /**
     * Stores a pending-sync marker and the timestamp to use later; Sync and setConnectionState
     * read these fields.
     */
    public void setSyncPending(boolean isPending, String timestamp) {
        mSyncPending = isPending;
        mSyncPendingTimestamp = timestamp;
    }

    /**
     * Asks the server to change the password. It returns STATUS_UNKOWN when offline or when the
     * reply lacks a status, and otherwise the server's status (-1 if it isn't numeric). Only on
     * STATUS_OK is the stored credential hash replaced, so a refused change keeps offline login on
     * the old password.
     */
    public int changePassword(String pincode, String username, String oldPassword, String newPassword) {
        String token = getTokenInstance();
        int status = STATUS_UNKOWN;
        mSynchronizing = false;
        // Marking the network down with reason STATUS_OK clears the back-off time, so
        // HasNetwork(true) below asks the system afresh instead of trusting a cached value.
        setNetwork(false, new Date(), STATUS_OK);
        // Only try this function if we have network
        if (HasNetwork(true)) {
            int buildno = 0;
            PackageManager manager = mContext.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                buildno = info.versionCode;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            DataLoader service = new DataLoader(token);
            JSONObject postdata = null;
            try {
                postdata = new JSONObject();
                postdata.put("username", username);
                postdata.put("old_passkey", oldPassword);
                postdata.put("new_passkey", newPassword);
                JSONObject result = service.send(SERVICE_URL + "changepassword/", postdata);
                if (result != null && result.has("status")) {
                    status = result.optInt("status", -1);
                    if (status == STATUS_OK) {
                        // update local user profile
                        String crc = Crypto.sha1(pincode + username + newPassword);
                        getConfig().setCrc(crc);
                        getConfig().store();
                    }
                }
            } catch (JSONException jEx) {
                Log.e(TAG, "error in changepassword", jEx);
            }
        }
        return status;
    }

    /**
     * Same pattern as changePassword, for the pincode. On STATUS_OK the new pincode is stored
     * locally as the notification code; any other outcome leaves Config unchanged and returns the
     * status.
     */
    public int changePincode(String oldPincode, String newPincode) {
        String token = getTokenInstance();
        int status = STATUS_UNKOWN;
        mSynchronizing = false;
        setNetwork(false, new Date(), STATUS_OK);
        // Only try this function if we have network
        if (HasNetwork(true)) {
            int buildno = 0;
            PackageManager manager = mContext.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
                buildno = info.versionCode;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            DataLoader service = new DataLoader(token);
            JSONObject postdata = null;
            try {
                postdata = new JSONObject();
                postdata.put("old_pincode", oldPincode); // Old notification code
                postdata.put("new_pincode", newPincode); // New notification code
                JSONObject result = service.send(SERVICE_URL + "changepincode/", postdata);
                if (result != null && result.has("status")) {
                    status = result.optInt("status", -1);
                    if (status == STATUS_OK) {
                        // update local user profile
                        getConfig().setNotificationCode(newPincode);
                        getConfig().store();
                    }
                }
            } catch (JSONException jEx) {
                Log.e(TAG, "error in changepincode", jEx);
            }
        }
        return status;
    }


    /**
     * Logs the user in and returns a status: 1 when already authorized, the offline check's result
     * when the server can't be reached, the token status when no token came back, or the
     * successful token status. On success it opens or recreates the database and wipes local data
     * when the credentials differ from the stored ones. It then saves the credentials, wraps the
     * database key with a key derived from them, and loads the profile.
     */
    public int authorizeUser(String username, String password, String passKey, String encryptionKey) {
        String hashPwd;
        String authPwd = getTokenInstance();

        // This slash-separated SHA-256 hash is the input for the key that wraps the database key;
        // authorizeUserNoConnection derives the same hash to unwrap it.
        hashPwd = Crypto.sha256(username + "/" + password + "/" + passKey);

        // An authorized session with a token short-circuits with 1, without any network or
        // database work.
        if (!authPwd.isEmpty() && mAuthorized) {
            return 1;
        }

        mSynchronizing = false;

        setNetwork(false, new Date(), STATUS_OK);

        // With no connectivity it goes straight to the offline check, passing 20
        // (STATUS_NO_NETWORK_CONNECTION) as the status to report if the stored hash doesn't match.
        if (!HasNetwork(true)) {
            return authorizeUserNoConnection(username, password, passKey, 20);
        }

        // The arguments map positionally onto getToken's code, username, password and uiid.
        String token = getToken(username, password, passKey, encryptionKey);

        // The result is stored even when it is null, before the status is examined.
        setToken(token);

        // Timeouts, insecure connections and connection exceptions fall back to the offline check
        // with the matching status code, so a known user can still log in without the server.
        if (mTokenResponseStatus == STATUS_CONNECTION_TIMED_OUT) {
            return authorizeUserNoConnection(username, password, passKey, 13);
        }

        if (mTokenResponseStatus == STATUS_NO_SECURE_CONNECTION) {
            return authorizeUserNoConnection(username, password, passKey, 21);
        }

        if (mTokenResponseStatus == STATUS_CONNECTION_EXCEPTION) {
            return authorizeUserNoConnection(username, password, passKey, 27);
        }

        // We don't have a token, break authorization
        if (token == null || token.isEmpty()) {
            return mTokenResponseStatus;
        }

        int authCode = mTokenResponseStatus;

        // The SHA-1 of the three values without separators is the credential check stored as
        // Config's crc; a match means the same person logged in before.
        String tokenCheck = Crypto.sha1(username + password + passKey);

        // Try and open the database
        try {
            // Opening with a key that doesn't fit fails with "file is not a database". The file is
            // then deleted and both sync timestamps cleared, so the next sync downloads everything
            // again. Other SQLite errors are swallowed here.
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

        // The crc is saved last, after data was dropped or kept, so the next login compares
        // against these credentials.
        getConfig().setCrc(tokenCheck);
        getConfig().store();

        mAuthorized = true;

        // The profile load's result is ignored; the login counts as successful regardless.
        getUserInformation(token);

        return authCode;
    }

    /**
     * Offline login. When the credential hash matches the stored crc, it unwraps the database key,
     * sets up the database, restores the user id from the User row with that hash, and returns 1.
     * Otherwise it returns the given status when the second credential differs from the stored
     * user name or the status is 21 (STATUS_NO_SECURE_CONNECTION). It returns 3
     * (STATUS_NOT_AUTHORIZED) when only the rest is wrong: stored name matches, password differs,
     * status 20, gives 3.
     */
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

                // A failed unwrap is logged and leaves databaseKey empty. The database is then set
                // up with that empty key, unless Config holds its own database key.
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

    /**
     * Drops data only when the database key is set, and a failure while dropping deletes the whole
     * database file instead. Either way the current, internal and planned round ids are reset,
     * which also posts a round-change event through setCurrentRoundId.
     */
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

    /**
     * Termination is only requested here, through update-request event 4; the subscriber that
     * handles the event performs it.
     */
    public synchronized void terminateApplication() {
        postMessage(new UpdateRequestEvent(4, false, false, true));
    }

    /**
     * Closes the database and clears both the lock count and the lock flag.
     */
    public void closeApplication() {
        closeDatabase();
        resetLockCount();
    }

    /**
     * Immediate sync with no explicit timestamp. Sync replaces the null with the last-synchronized
     * value only when it has to store a pending request.
     */
    public void SyncNow(Context context, boolean wifiOnly, boolean outOnly, boolean firstSync) {
        Sync(context, null, true, wifiOnly, outOnly, firstSync);
    }

    public boolean HasSyncPending() {
        return mSyncPending;
    }

    /**
     * Milliseconds since the stored last-sync stamp (yyyyMMddHHmmss), or 0 when never synced; a
     * stamp two minutes old gives 120000.
     */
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

    /**
     * Starts a background sync unless one is already marked in progress. Offline, it records a
     * single pending request for setConnectionState to replay and returns. On a first sync it
     * imports a previously exported sync-queue file. It then clears the pending flag and, unless a
     * task is already running, starts a new AsyncSyncTask with the bus and flags.
     */
    public void Sync(Context context, String lastModifiedOnServer, boolean setCurrent, boolean wifiOnly, boolean outOnly, boolean isFirstSync) {

        if (isSynchronizing()) {
            Log.i("Repository", "Allready synchronizing");
            return;
        }

        if (!HasNetwork()) {
            // Only the first offline request is recorded; later ones keep the earlier timestamp
            // and wifi flag until the pending sync runs.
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
            // The file name matches the one ExportSyncQueue writes for this device's ANDROID_ID,
            // and the imported file is deleted afterwards.
            @SuppressLint("HardwareIds") String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            String fileName = "syncqueue_" + androidId + ".json";

            if (JSONToFile.fileExist(fileName)) {
                if (Helper.CheckAppPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    ImportSyncQueue(fileName, true);
                } else {
                    // Without the read permission it only asks for it. The cast requires the
                    // repository's context to be the MainActivity.
                    ActivityCompat.requestPermissions((MainActivity) getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
                }
            }
        }

        // The pending flag is cleared before the running-task check, so a request that arrives
        // while a task runs is dropped rather than kept pending.
        mSyncPending = false;

        if (syncTask != null && syncTask.getStatus() == AsyncTaskExecutorService.Status.RUNNING) {
            Log.i("Repository", "Synctask already running");
            return;
        }

        // A fresh task is created for each sync and fully configured before execute.
        syncTask = new AsyncSyncTask();
        syncTask.setContext(context);
        syncTask.setRepository(this);
        syncTask.setMessageBus(mBus);
        syncTask.setOutOnly(outOnly);
        syncTask.setIsFirstSync(isFirstSync);
        syncTask.setWifiOnly(wifiOnly);

        syncTask.execute(lastModifiedOnServer);
    }

    /**
     * Blocks the calling thread, polling every 500 ms until the current sync task reports
     * FINISHED, for at most 60 polls (about 30 seconds). It returns at once when no task exists.
     * An interrupt is rethrown as RuntimeException. Because it blocks, it belongs off the main
     * thread.
     */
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

    /**
     * Returns objects near a point. The database gives candidates, calculateObjectListDistance
     * fills in distances and drops those beyond distance (0 keeps all), and the result is sorted.
     * It is then reduced to one object per location when the search-list setting is non-zero, and
     * trimmed to maxItems when that is positive. Returns null only when the query gives no cursor.
     */
    public List<com.fenvelio.sintom.dao.Object> findObjectsAtCoordinates(double latitude, double longitude, int distance, int maxItems) {

        Log.i("Repository", "Current position: lat:" + latitude + ", lon:" + longitude + ", search distance: " + distance);

        Cursor c = getDatabase().findObjectsAtCoordinates(latitude, longitude);

        List<com.fenvelio.sintom.dao.Object> objectList = objectCursorToList(c);
        if (objectList == null) {
            return null;
        }

        List<com.fenvelio.sintom.dao.Object> result = calculateObjectListDistance(objectList, latitude, longitude, distance);

        // Only the candidate list is emptied; the returned list holds the same object instances.
        objectList.clear();

        Collections.sort(result);

        int searchMode = searchListMode();

        if (searchMode != 0) {
            filterObjectListToLocation(result);
        }

        if (maxItems > 0) {
            // Removing from the end keeps the first maxItems in sorted order; with maxItems 5 and
            // 8 matches, the last 3 go.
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
        // Distances come from Location.distanceTo in metres, and every object gets its distance
        // set whether kept or not. With distance 100, an object 80 m away stays and one 150 m away
        // is dropped. A null list yields an empty list.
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

    /**
     * Removes, in place, every object whose location id already appeared earlier in the list,
     * keeping the first; [A(loc 5), B(loc 5), C(loc 7)] becomes [A, C]. Callers sort first, so the
     * kept object is the first of each location in that order.
     */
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
        // Turns the cursor into objects and closes it through try-with-resources; a null cursor
        // returns null.
        ObjectDatasource objectDatasource = new ObjectDatasource(mDatabase);

        if (cursor != null) {
            try (Cursor c = cursor) {
                return objectDatasource.cursorToList(c);
            }
        }

        return null;
    }

    /**
     * The caller owns the returned cursor; findObjectsAsList closes it through objectCursorToList.
     */
    public Cursor findObjects(String search) {
        return  mDatabase.findObjects(search);
    }

    /**
     * Text search. With a known location it adds distances without any radius limit (distance 0),
     * then sorts and applies the one-per-location mode like findObjectsAtCoordinates.
     */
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

    /**
     * Filtered search in the database's own order, with only the one-per-location reduction
     * applied.
     */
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

    /**
     * Writes the whole sync queue to a JSON file named after the ANDROID_ID, together with the
     * user code and a yyyyMMddHHmmss timestamp. Sync imports that same file on a first sync.
     * Errors are only logged.
     */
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

    /**
     * Reads the exported JSON file and imports its data array into the sync queue. When requested,
     * the file is deleted after the import. Any read or parse error is logged and leaves the file
     * in place.
     */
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

    /**
     * Object lookups delegate straight to the database and need an initialized handle.
     */
    public com.fenvelio.sintom.dao.Object getObject(long objectId) { return mDatabase.getObject(objectId); }

    public com.fenvelio.sintom.dao.Object getObject(long objectId, boolean byRid) { return mDatabase.getObject(objectId, byRid); }

    public com.fenvelio.sintom.dao.Object getObjectByRid(long rid) { return mDatabase.getObjectByRid(rid); }

    public com.fenvelio.sintom.dao.Object getObjectByBarcode(String barcode) { return mDatabase.getObjectByBarcode(barcode); }

    public com.fenvelio.sintom.dao.Object getObjectByTag(String tag) { return mDatabase.getObjectTag(tag); }

    public com.fenvelio.sintom.dao.Object getObjectByTag(String tag, boolean byTypeId) { return mDatabase.getObjectTag(tag, byTypeId); }

    /**
     * Finds objects around the last known location, or returns null when there is none. The radius
     * is the configured distance when location use is "1", else 0, plus the reading's accuracy: a
     * 50 m setting and 12.7 m accuracy search 62 m. With neither setting nor accuracy the radius
     * stays 0, which findObjectsAtCoordinates treats as no radius limit.
     */
    public List<com.fenvelio.sintom.dao.Object> getObjectsNearBy(int maxItems) {
        Setting setting;

        // Get location distance settings
        setting = getSetting("SETTING_KEYDATA_USE_LOCATION");
        int searchRadius = 0;

        if (setting != null) {
            if (setting.getValue().equals("1")) {
                setting = getSetting("SETTING_KEYDATA_USE_DISTANCE");
                // A literal "null" value is skipped; any other non-numeric value makes parseInt
                // throw.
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

    /**
     * Recreates the handle from the static database key after it was closed, then tries to open
     * it. It can still return null when no key is known, so callers need a prior login.
     */
    public Database getDatabase() {
        if (mDatabase == null && !Database.getDatabaseKey().isEmpty()) {
            initializeDatabase(getConfig().getClientId(), Database.getDatabaseKey());
        }

        TryDatabaseOpen();

        return mDatabase;
    }

    /**
     * Reports whether the database is open, opening it first if needed. It returns false when no
     * handle exists or opening fails, and logs instead of throwing.
     */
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

    /**
     * Replaces the database handle. A database key held in Config wins over the passed key, and
     * the file name comes from Config's client id, not from clientId. The handle is returned
     * closed, so callers open it through getDatabase or TryDatabaseOpen.
     */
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

    /**
     * Closes and forgets the handle; the next getDatabase rebuilds it from the static key.
     */
    public void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Settings are read only when logged in and the database opens; otherwise it returns null,
     * which callers treat as the setting being absent.
     */
    public Setting getSetting(String key) {
        if (isLoggedIn() && TryDatabaseOpen()) {
            return mDatabase.getSetting(key);
        }

        return null;
    }

    /**
     * Closes the database and clears the singleton. Static round and network fields are not reset,
     * so a new instance sees them.
     */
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

    /**
     * The lock counter and lock flag live in Config and are stored at once, so they survive a
     * process restart.
     */
    public void resetLockCount() {
        Log.i("Repository", "lockcount reset");
        getConfig().setApplicationLockCount(0);
        getConfig().setApplicationLocked(false);
        getConfig().store();
    }

    /**
     * Increments and persists the counter, returning the new count; 2 becomes 3.
     */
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

    /**
     * Registers the main activity or the service at most once each, tracked by the flags. Any
     * other subscriber type is ignored and still gets true. Returns false only when the bus throws
     * IllegalArgumentException.
     */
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

    /**
     * Mirror of registerToMessageBus: it only unregisters a subscriber recorded as registered,
     * then clears its flag.
     */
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

    /**
     * Marks the network as timed out, which starts the three-minute back-off.
     */
    public void setNetworkTimedout() {
        setNetwork(false, new Date(), STATUS_CONNECTION_TIMED_OUT);
    }

    public boolean HasNetwork() {
        return HasNetwork(false);
    }

    /**
     * Returns a cached true at once. When false, it asks the system again only if initialCheck is
     * set or three minutes (180000 ms) have passed since the last failure. After a failure at
     * 10:00, a call at 10:02 returns false without asking and one at 10:03 asks again. Wi-Fi,
     * Ethernet or cellular transport counts as connected, and the outcome is recorded through
     * setNetwork.
     */
    public boolean HasNetwork(boolean initialCheck) {
        if (mHasNetwork) {
            return mHasNetwork;
        } else {
            if (initialCheck) {
                mNetworkTimeoutCheckTime = null;
            }
            // After a failed check, wait 3 minutes before checking again
            if (mNetworkTimeoutCheckTime != null) {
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
                    if (networkCapabilities != null && (
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                        setNetwork(true, new Date(), STATUS_OK);
                        return mHasNetwork;
                    }
                }
            } catch (Exception ex) {
                Log.e("Repository", ex.getMessage(), ex);
            }
            setNetwork(false, new Date(), STATUS_NO_NETWORK_CONNECTION);
            return mHasNetwork;
        }
    }

    /**
     * Sets the connectivity flag and the back-off start. Online, or reason 1 (STATUS_OK), clears
     * the back-off; any other offline reason stores the given time. Every call is broadcast as a
     * ConnectionChangedEvent.
     */
    public void setNetwork(boolean hasNetwork, Date networkTimeoutCheckTime, int reason) {
        mHasNetwork = hasNetwork;
        if (hasNetwork || reason == 1) {
            mNetworkTimeoutCheckTime = null;
        } else {
            mNetworkTimeoutCheckTime = networkTimeoutCheckTime;
        }
        try {
            postMessage(new ConnectionChangedEvent(hasNetwork, networkTimeoutCheckTime, reason));
        } catch (Exception ex) {
            Log.e("Repository", ex.getMessage(), ex);
        }
    }

    /**
     * Entry point for connectivity changes. It records the state with reason STATUS_OK or
     * STATUS_NO_NETWORK_CONNECTION. When online, it replays a pending sync with its stored
     * timestamp and wifi flag, as neither outgoing-only nor first sync.
     */
    public void setConnectionState(boolean hasNetwork) {
        setNetwork(hasNetwork, new Date(), hasNetwork ? 1 : 20);

        // If the connection has become available, and a sync is pending, sync
        if (HasNetwork()) {
            if (mSyncPending) {
                Sync(mContext, mSyncPendingTimestamp, true, mSyncPendingWifiOnly, false, false);
            }
        }
    }

    /**
     * Keeps only the newest reading by time; a null location, or one not strictly newer than the
     * stored reading, is ignored.
     */
    public static void setLastKnownLocation(Location location) {
        if (location != null &&
                (mLastKnownLocation == null || mLastKnownLocation.getTime() < location.getTime())) {
            mLastKnownLocation = location;
        }
    }

    /**
     * Requires exact equality of latitude, longitude and accuracy; two nulls count as the same.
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
     * Ranks a new reading against an old one. It returns 2 when there is no old reading or the new
     * one is newer by more than MAX_DELTA_MS, -2 when older by more, and 0 for identical position
     * and accuracy. After that it returns 3 when more accurate, -3 when over 200 m less accurate,
     * 1 when newer and not less accurate, and 0 otherwise. The same-location test comes before the
     * age tests, so an identical reading scores 0 however new it is.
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
     * Logged in means user name, user code, pass key and wrapped database key are all stored. If
     * any is missing, mAuthorized is cleared. If all are present, mAuthorized is set and the
     * display name restored from Config, so this call also re-authorizes from stored data alone.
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

    /**
     * The primary contact is shown unless the hide setting is present with a value other than "0".
     */
    public boolean showPrimaryContact() {
        Setting settingHidePrimaryContact = getSetting("SETTING_HIDE_PRIMARY_CONTACT");
        if (settingHidePrimaryContact != null) {
            return (settingHidePrimaryContact.getValue().equals("0"));
        }
        return true;
    }

    /**
     * Search-list mode from settings, 0 when absent. Any non-zero value turns on the
     * one-object-per-location reduction in the search methods, and a non-numeric value throws.
     */
    public int searchListMode() {
        Setting settingSearchListMode = getSetting("SETTING_SEARCH_LIST");
        if (settingSearchListMode != null) {
            return Integer.parseInt(settingSearchListMode.getValue());
        }
        return 0;
    }

    /**
     * True only while a shift is running and the setting is "1".
     */
    public boolean mustScanAfterStartRound() {
        Setting settingMustScanAfterStartRound = getSetting("SETTING_MUST_SCAN_AFTER_START_ROUND");

        return getCurrentShiftGuid() != null && settingMustScanAfterStartRound != null &&
                settingMustScanAfterStartRound.getValue().equals("1");
    }

    /**
     * Object-detail timeout from settings, 0 when absent; a non-numeric value throws.
     */
    public int objectDetailTimeout() {
        Setting settingObjectDetailTimeout = getSetting("SETTING_OBJECT_DETAIL_TIMEOUT");
        if (settingObjectDetailTimeout != null) {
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

    /**
     * Persists the current location id, where -1 means no current location. A positive id also
     * fills in a pending location-start detail through updateLastLocationScan.
     */
    public void setCurrentLocationId(long value) {
        getConfig().setCurrentLocationId(value);
        getConfig().store();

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
        // Applies only when the last detail belongs to the current round, is a 93000003 entry with
        // object id -1, and still has no location. The row is then updated locally, and a location
        // update keyed by its guid is queued.
        RoundDetail lastRoundDetail = getLastRoundDetail();
        if (lastRoundDetail != null &&
                getLastRoundDetail().getInternalRoundId() == getCurrentInternalRoundId() &&
                lastRoundDetail.getBarcode().equals("93000003") &&
                lastRoundDetail.getObjectId() == -1 && lastRoundDetail.getLocationId() < 1) {
            lastRoundDetail.setLocationId(locationId);
            RoundDetailDatasource datasource = new RoundDetailDatasource(getDatabase());
            datasource.updateItem(lastRoundDetail.getId(), lastRoundDetail);
            updateTussenLocation(lastRoundDetail.getGuid(), locationId);
        }
    }

    public void setDisplayName(String name) {
        mDisplayName = name;
    }

    /**
     * Without the main activity on the bus, the repository syncs by itself. It uses the stored
     * last-sync time (empty for a full sync), the user's wifi-only image setting, and
     * applyOverrides as Sync's outOnly flag. Otherwise it posts update-request event 1 for the
     * activity to handle.
     */
    public void requestQueueSync(boolean fullSync, boolean updateProgressBar, boolean applyOverrides) {
        Log.d("Repository", "Request Sync");
        if (!mMainActivityRegisteredToBus) {
            String timestamp = getConfig().getLastSynchronized();
            boolean downloadImagesWifiOnly = (getConfig().getUserDownloadImagesWifiOnly() == 1);
            Log.d("Repository", "Last sync loaded from config: " + timestamp);
            this.Sync(mContext, fullSync ? "" : timestamp, fullSync, downloadImagesWifiOnly, applyOverrides, false);
        } else {
            postMessage(new UpdateRequestEvent(1, fullSync, updateProgressBar, applyOverrides));
        }
    }

    /**
     * Queues an incident report as sync type 1 and requests a sync. Free texts and answers are
     * URL-encoded with encoded set to 1, and a missing location becomes empty strings. Images
     * without GPS get 0,0, and round codes and answers are added only when given. guid must be
     * non-null: any exception is logged and nothing is queued.
     */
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
            sync.put("report_internal", URLEncoder.encode(reportInternal, "UTF-8"));
            sync.put("report_client", URLEncoder.encode(reportClient, "UTF-8"));
            sync.put("latitude", location != null ? location.getLatitude() : "");
            sync.put("longitude", location != null ? location.getLongitude() : "");
            sync.put("distance_to_object", distanceToObject);
            sync.put("scan_id", scanId);
            sync.put("report_type", reportType);
            sync.put("user_id", getUserId());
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
                        jsonObj.put("latitude", 0); // in decimal format
                        jsonObj.put("longitude", 0); // in decimal format
                    }
                    jsonArray.put(jsonObj);
                }
                sync.put("images", jsonArray);
            }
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
                    jsonObj.put("answer", URLEncoder.encode(listAnswer.getAnswer(), "UTF-8"));
                    jsonObj.put("answer_id", listAnswer.getAnswerId());

                    jsonArray.put(jsonObj);

                }
                sync.put("incident_report_list_answers", jsonArray);
            }

            Log.i("Repository", sync.toString());

            // Insert into queue
            mDatabase.storeSyncObject(sync, 1);

            requestQueueSync(false, false, true);
        } catch (Exception ex) {
            Log.e("Repository", "StoreReport error", ex);
        }
    }

    /**
     * Synchronized setter for the flag, which also manages a partial wake lock. true acquires a
     * new lock with a 10-minute (600000 ms) timeout; false releases a held lock and nulls it.
     * Release errors are logged and ignored.
     */
    public synchronized void setSynchronizing(boolean synchronizing) {
        mSynchronizing = synchronizing;
        Log.i("Repository", "Synchronizing is set to: " + (synchronizing ? "true" : "false"));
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


    /**
     * Queues an image record as type 4, with the position or empty strings, and requests a sync;
     * failures are only logged.
     */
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

    /**
     * Queues an alarm notification code for the internal round as type 27, with the last known
     * position.
     */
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
            Log.e("Repository", "Exception while storing alarm notification in sync queue: ", exceptionAlarm);
        }
    }

    /**
     * Same as storeAlarmNotification, but as type 6 with a verified flag of 1 or 0.
     */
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
            Log.e("Repository", "Exception while storing interval notification in sync queue: ", exceptionAlarm);
        }
    }

    /**
     * Appends an HTML note, headed with the display name and the current time, to the object's
     * location notes locally. It then queues the plain comment as type 3 and requests a sync.
     */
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
            mDatabase.appendLocationNote(objectId, message);

            // Insert into queue
            mDatabase.storeSyncObject(sync, 3);

            requestQueueSync(false, false, true);
        } catch (Exception ex) {
            Log.e("Repository", "Exception while storing comment in sync queue: ", ex);
        }
    }

    /**
     * Queues device and app details (ids, model, Android version, app version, ANDROID_ID) as type
     * 0. A sync is requested only when updateProgressBar is true.
     */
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

            if (updateProgressBar) {
                requestQueueSync(false, false, true);
            }
        } catch (Exception ex) {
            Log.e("Repository", ex.getMessage(), ex);
        }
    }

    /**
     * Every storeBarcode overload ends in the thirteen-argument version; their roundDetailId,
     * status and reportType parameters land in its locationId, scanType and internalRoundId slots.
     * This overload formats the Date, syncs, and has no answers or report guid.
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
     * Here report becomes the sync flag, and the distance is -1.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType, Date timestamp,
                             boolean report) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                null, Helper.dateToString("yyyy-MM-dd HH:mm:ss", timestamp), report, null, -1);
    }

    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, Date timestamp) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, timestamp, false, false);
    }

    /**
     * nonUniqueScanRequired is passed as afterLock and allowedMissedScans as noRequiredObjectScan,
     * with distance -1.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, Date timestamp,
                             boolean nonUniqueScanRequired, boolean allowedMissedScans) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, Helper.dateToString("yyyy-MM-dd HH:mm:ss", timestamp), true, null,
                nonUniqueScanRequired, -1, allowedMissedScans);
    }

    /**
     * Takes a preformatted timestamp; an empty string means now.
     */
    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, String timestamp) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, timestamp, true, null, -1);
    }

    public UUID storeBarcode(String barcodeString, Location location, long objectId,
                             long roundDetailId, int status, long reportType,
                             List<IncidentReportListAnswer> answers, String timestamp, boolean report,
                             UUID guid, float distanceToObject) {
        return storeBarcode(barcodeString, location, objectId, roundDetailId, status, reportType,
                answers, timestamp, report, guid, false, distanceToObject, false);
    }

   /**
    * Stores one scan of the current round and returns its new guid. First it keeps location
    * markers consistent: a round-stop marker (93000002 or 000002) closes an open location, and an
    * ordinary scan at a new location opens that location. Then the current location id is updated,
    * a RoundDetail is inserted, and sendBarcode queues it when a round exists. timestamp must be
    * non-null.
    */
   public UUID storeBarcode(final String barcode,
                              final Location location,
                              final long objectId,
                              final long locationId,
                              final int scanType,
                              final long internalRoundId,
                              final List<IncidentReportListAnswer> incidentReportListAnswers,
                              final String timestamp,
                              final boolean sync,
                              final UUID reportGuid,
                              final boolean afterLock,
                              final float distanceToObject,
                              final boolean noRequiredObjectScan) {

        //If timestamp is set, use this timestamp.
        String messTimestamp = Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date());
        if (!timestamp.isEmpty())
        {
            messTimestamp = timestamp;
        }

        // Time at which the scan is processed on the device.
        String processDatetime = Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date());

       // The 93000001/2/3 markers and their short forms skip the automatic location start. That is
       // also why the nested storeBarcode calls from performLocationStart and performLocationStop
       // don't recurse.
       if (barcode.equals("93000001") || barcode.equals("000001") || barcode.equals("93000002") || barcode.equals("000002") || barcode.equals("93000003") || barcode.equals("000003")){
           if (barcode.equals("93000002") || barcode.equals("000002")){
               // Location Stop
               RoundDetail lastRDetail = getLastRoundDetail();
               if (lastRDetail != null){
                   Date mDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss", lastRDetail.getTimestamp() );
                   // Runs only when a current location id of 0 or more is set. The stop goes one
                   // second after the last detail (14:05:10 gives 14:05:11) and is stored without
                   // its own sync request.
                   if (getCurrentLocationId() > -1){
                       Calendar c = Calendar.getInstance();
                       c.setTime(mDate);
                       c.add(Calendar.SECOND, 1);
                       performLocationStop(c.getTime(),false);
                   }
               }
           }
       }else {
            RoundDetail lastRDetail = getLastRoundDetail();
            if (lastRDetail != null) {
                // No location start is made when the last detail is itself a location start still
                // waiting for its location (93000003 with object -1).
                if (!(lastRDetail.getBarcode().equals("93000003") || lastRDetail.getBarcode().equals("000003"))|| !(lastRDetail.getObjectId() == -1 )){
                    // A start is needed when the location changed, when the last detail was a
                    // location stop (object -2), or when the round-start marker was just stored
                    // and this scan has location 0.
                    if (lastRDetail.getLocationId() != locationId  || ((lastRDetail.getBarcode().equals("93000003") || lastRDetail.getBarcode().equals("000003") ) && lastRDetail.getObjectId() == -2) ||
                            ((lastRDetail.getBarcode().equals("93000001") || lastRDetail.getBarcode().equals("000001")) && locationId == 0)) {
                        Date mDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss", messTimestamp);

                        //Start the location one second before the scan
                        Calendar c = Calendar.getInstance();
                        c.setTime(mDate);
                        // The start is stamped one second before the scan, so a 10:00:05 scan
                        // opens its location at 10:00:04.
                        c.add(Calendar.SECOND, -1);
                        performLocationStart(locationId, c.getTime(),false);
                    }
                }
            }
        }
        // Set for every barcode, markers included. Round start passes location 0, and its caller
        // resets the location to -1 afterwards.
        setCurrentLocationId(locationId);

        UUID uid = UUID.randomUUID();
       String guid = uid.toString();
        RoundDetailDatasource roundDetailDatasource = new RoundDetailDatasource(getDatabase());
        RoundDetail roundDetail = new RoundDetail();
        roundDetail.setGuid(guid);
        roundDetail.setObjectId(objectId);
        roundDetail.setLocationId(locationId);
        roundDetail.setTimestamp(messTimestamp);
        roundDetail.setBarcode(barcode);
        roundDetail.setInternalRoundId(internalRoundId);
        roundDetail.setDistanceToObject(distanceToObject);
        if(location != null){
            roundDetail.setLongitude(location.getLongitude());
            roundDetail.setLatitude(location.getLatitude());
        } else {
            roundDetail.setLongitude(0);
            roundDetail.setLatitude(0);
        }
        roundDetail.setScanType(scanType);
        roundDetail.setUserId(getUserId());
        roundDetail.setDeviceId(getDeviceId());
        roundDetail.setVehicleId(getVehicleId());
        if (reportGuid != null)
        {
            // A report guid links the scan to the report that came with it.
            roundDetail.setReportGuid(reportGuid);
        }
        //Insert the item and keep the id of the inserted round detail
        long itemId = roundDetailDatasource.insertItem(roundDetail, false);
        roundDetail.setId(itemId);
        // The round is looked up by internal id. Without a matching round, sendBarcode queues
        // nothing and the scan stays only in the local table.
        sendBarcode(roundDetail, incidentReportListAnswers, sync, getCurrentRoundByInternalRoundId(roundDetail.getInternalRoundId()), getCurrentShiftGuid(), afterLock, noRequiredObjectScan, processDatetime);
       return uid;
   }

    /**
     * Used for back-filled markers: no lock or missing-scan flags, and the process time equals the
     * detail's own timestamp.
     */
    private void sendBarcode(final RoundDetail reportMsg, final List<IncidentReportListAnswer> answers, final boolean sync, final CurrentRound currentRound, final UUID currentShiftGuid) {
        sendBarcode(reportMsg, answers, sync, currentRound, currentShiftGuid, false, false, reportMsg.getTimestamp());
    }

    /**
     * Builds the scan message for a round and queues it as type 5, requesting a sync when sync is
     * set. It carries the planned round's rid (0 when unplanned or unknown), position, device and
     * vehicle ids, the round and shift guids, and optional URL-encoded answers. Does nothing
     * without a round; errors are logged.
     */
    private void sendBarcode(final RoundDetail reportMsg, final List<IncidentReportListAnswer> answers, final boolean sync, final CurrentRound currentRound, final UUID currentShiftGuid, final boolean afterLock, final boolean noRequiredObjectScan, final String processDatetime) {
        try{
            if(currentRound!=null){
                long planning_rid = 0;
                if(currentRound.getPlannedRoundId() > 0) {
                    PlanningRound pr = getPlannedRound(currentRound.getPlannedRoundId());
                    if(pr!=null){
                        planning_rid = pr.getRid();
                    }
                }
                JSONObject message = new JSONObject();
                message.put("uuid", reportMsg.getGuidAsString());
                message.put("object_id", reportMsg.getObjectId());
                message.put("location_id", reportMsg.getLocationId());
                message.put("datetime", reportMsg.getTimestamp());
                message.put("barcode", reportMsg.getBarcode());
                message.put("round_id", currentRound.getRoundId());
                message.put("app_round_id", reportMsg.getInternalRoundId());
                message.put("planned_round_id", planning_rid);
                message.put("latitude", reportMsg.getLatitude());
                message.put("longitude", reportMsg.getLongitude());
                //Type van scan moet ook worden opgeslagen.
                message.put("type", reportMsg.getScanType());
                message.put("user_id", reportMsg.getUserId());
                message.put("device_id", reportMsg.getDeviceId());
                message.put("vehicle_id", reportMsg.getVehicleId());
                message.put("after_lock", afterLock ? "1" : "0");
                message.put("no_required_object_scan", noRequiredObjectScan ? "1" : "0");
                message.put("process_datetime", processDatetime);

                //Add distance to object.
                message.put("distance_to_object", reportMsg.getDistanceToObject());

                UUID roundGuid = currentRound.getGuid();
                message.put("round_guid", (roundGuid != null ? roundGuid.toString() : "") );
                message.put("shift_guid", (currentShiftGuid != null ? currentShiftGuid.toString() : "") );

                if(answers!=null) {
                    JSONArray jsonAnswers = new JSONArray();
                    for(final IncidentReportListAnswer ata:answers){
                        JSONObject answer = new JSONObject();
                        answer.put("list_id", ata.getListId());
                        answer.put("list_item_id", ata.getListItemId());
                        answer.put("custom_id", ata.getCustomId());
                        answer.put("question", ata.getListItem().getQuestion());
                        answer.put("answer", URLEncoder.encode(ata.getAnswer(), "UTF-8"));
                        answer.put("answer_id", ata.getAnswerId());

                        jsonAnswers.put(answer);
                    }

                    message.put("incident_report_list_answers", jsonAnswers);
                }

                Log.i("Repository", message.toString());

                //Reset last scan id, except for a location stop.
                if(!(reportMsg.getBarcode().equals("93000002")))
                {
                    setLastScanId(0);
                }

                // Store report in sync db.
                mDatabase.storeSyncObject(message, 5);

                //Sync when needed.
                if (sync) {
                    requestQueueSync(false, false, true);
                }
            }
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }
    }

    /**
     * Queues type 22 carrying the detail's guid and its newly known location id, then requests a
     * sync.
     */
    public void updateTussenLocation(final UUID uiid, final long locationId) {
        try{
            JSONObject message = new JSONObject();
            message.put("uuid", uiid.toString());
            message.put("location_id", locationId);
            // Store message in sync db.
            mDatabase.storeSyncObject(message, 22);
            requestQueueSync(false, false, true);
        }catch(Exception e){
            Log.e("Repository", "Exception while storing location update in sync queue: ", e);
        }
    }

    /**
     * Queues an NFC alert for a barcode on an object as type 26, stamped now.
     */
    public void sendBarcodeNFCAlert(final long intObjId, final String bdc) {
        try{
            JSONObject message = new JSONObject();
            message.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("object_id", intObjId);
            message.put("barcode", bdc);
            // Store message in sync db.
            mDatabase.storeSyncObject(message, 26);
            requestQueueSync(false, false, true);
        }catch(Exception e){
            Log.e("Repository", "Exception while storing barcode NFC alert in sync queue: ", e);
        }
    }

    /**
     * Queues a shift report as type 14 keyed by the shift guid, with round_id 0. The long overload
     * below sends a round id instead and no shift guid.
     */
    public void storeShiftReport(final String shiftGuid, final List<IncidentReportListAnswer> answers) {
        try{
            JSONObject message = new JSONObject();
            message.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("round_id", 0);
            message.put("shift_guid", shiftGuid );
            message.put("user_id", getUserId());
            if(answers!=null){
                JSONArray jsonAnswers = new JSONArray();
                for(final IncidentReportListAnswer ata:answers){
                    JSONObject answer = new JSONObject();
                    answer.put("list_id", ata.getListId());
                    answer.put("list_item_id", ata.getListItemId());
                    answer.put("custom_id", ata.getCustomId());
                    answer.put("question", ata.getListItem().getQuestion());
                    answer.put("answer", URLEncoder.encode(ata.getAnswer(), "UTF-8"));
                    answer.put("answer_id", ata.getAnswerId());
                    jsonAnswers.put(answer);
                }
                message.put("incident_report_list_answers", jsonAnswers);
            }
            // Store report in sync db.
            mDatabase.storeSyncObject(message, 14);
            requestQueueSync(false, false, true);
        }catch(Exception e){
            Log.e("Repository", "Exception while storing shift report in sync queue: ", e);
        }
    }

    public void storeShiftReport(final long roundId, final List<IncidentReportListAnswer> answers) {
        try{
            JSONObject message = new JSONObject();
            message.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("round_id", roundId );
            message.put("user_id", getUserId());
            if(answers!=null){
                JSONArray jsonAnswers = new JSONArray();
                for(final IncidentReportListAnswer ata:answers){
                    JSONObject answer = new JSONObject();
                    answer.put("list_id", ata.getListId());
                    answer.put("list_item_id", ata.getListItemId());
                    answer.put("custom_id", ata.getCustomId());
                    answer.put("question", ata.getListItem().getQuestion());
                    answer.put("answer", URLEncoder.encode(ata.getAnswer(), "UTF-8"));
                    answer.put("answer_id", ata.getAnswerId());
                    jsonAnswers.put(answer);
                }
                message.put("incident_report_list_answers", jsonAnswers);
            }
            // Store report in sync db.
            mDatabase.storeSyncObject(message, 14);
            requestQueueSync(false, false, true);
        }catch(Exception e){
            Log.e("Repository", "Exception while storing shift report in sync queue: ", e);
        }
    }

    /**
     * Queues at most one planning request (type 17), carrying the last planning sync time; if one
     * is already waiting, none is added. With skipNetwork the queue isn't touched, and
     * requestQueueSync gets applyOverrides false.
     */
    public void SyncPlanning(Boolean skipNetwork) {
        String last_planning_sync = getConfig().getLastPlanningSynchronized();
        try {
            if(!skipNetwork){
                // Queue a planning request unless one is already waiting.
                if(mDatabase.getSyncQueueCountForType(17) == 0){
                    JSONObject message = new JSONObject();
                    message.put("last_planning_sync", last_planning_sync);
                    mDatabase.storeSyncObject(message, 17);
                }
            }
            requestQueueSync(false, false, !skipNetwork);
        } catch (Exception e) {
            Log.e("Repository", e.getMessage(), e);
        }
    }

    /**
     * Stores shiftId as the id of the local shift with that guid; unknown guids are ignored.
     */
    public void SetCurrentShiftId(final UUID uiid, final int shiftId) {
        final ShiftDatasource shiftDatasource = new ShiftDatasource(getDatabase());
        final Shift shift = shiftDatasource.getItem(uiid);
        if (shift != null) {
            shift.setId(shiftId);
            shiftDatasource.updateItem(uiid, shift);
        }
    }

    public void SyncShift(final Shift shift) {
        SyncShift(shift, false, false, false);
    }

    /**
     * Queues the full shift record as type 19 with active_in_apptm 1; both starting and stopping a
     * shift use it. afterLock and noRequiredObjectScan are sent as "1" or "0", and skipNetwork
     * only suppresses the sync request.
     */
    public void SyncShift(final Shift shift, final boolean skipNetwork, final boolean afterLock, final boolean noRequiredObjectScan) {
        try {
            JSONObject message = new JSONObject();
            message.put("guid", shift.getGuid().toString());
            message.put("id", shift.getId());
            message.put("user_id", shift.getUserId());
            message.put("device_id", shift.getDeviceId());
            message.put("vehicle_id", shift.getVehicleId());
            message.put("start_time", shift.getStartTime());
            message.put("end_time", shift.getEndTime());
            message.put("app_version_code", shift.getAppVersionCode());
            message.put("app_version_name", shift.getAppVersionName());
            message.put("shift_planning_id", shift.getShiftPlanningId());
            message.put("after_lock", afterLock ? "1" : "0");
            message.put("no_required_object_scan", noRequiredObjectScan ? "1" : "0");
            message.put("active_in_apptm", 1);

            Log.i("Repository", message.toString());

            // Store shift in sync db.
            mDatabase.storeSyncObject(message, 19);

            // Sync now
            if (!skipNetwork) {
                requestQueueSync(false, false, true);
            }
        } catch (Exception e) {
            Log.e("Repository", e.getMessage(), e);
        }
    }

    /**
     * Queues a track-and-trace position as type 11 with three times: local device time, the same
     * moment in UTC, and the location's own time. SyncNow with outOnly set then runs even if
     * queuing failed. position must be non-null.
     */
    public void UpdateTrackTracePosition(Location position, float batteryLevel, int planned_round_id ) {
        try{

            JSONObject message = new JSONObject();
            message.put("user_id", getUserId());
            message.put("device_id", getDeviceId());
            message.put("vehicle_id", getVehicleId());
            message.put("device_timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("device_utc_timestamp", Helper.dateToUtcString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("fix_utc_timestamp", Helper.timeStampToString("yyyy-MM-dd HH:mm:ss", position.getTime()));
            message.put("latitude", position.getLatitude());
            message.put("longitude", position.getLongitude());
            message.put("accuracy", position.getAccuracy());
            message.put("altitude", position.getAltitude());
            message.put("bearing", position.getBearing());
            message.put("provider", position.getProvider());
            message.put("speed", position.getSpeed());
            message.put("battery_percentage", batteryLevel);
            message.put("round_id", planned_round_id);

            Log.i("Repository", message.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(message, 11);

        }catch(Exception e){
            Log.e("Repository", "Exception while storing track and trace position in sync queue: ", e);
        }
        SyncNow(mContext, false, true, false);
    }

    /**
     * Requests report history for a location or object and decides which last_update to send. It
     * sends the caller's value when the history-period setting is missing, or when its stored
     * update time is earlier than the caller's; otherwise it sends an empty value. Stored 09:00
     * with caller 10:00 sends 10:00; stored 11:00 sends empty. It queues type 24, stamps the
     * affected objects' last report sync with now, and always requests a sync.
     */
    public void RequestReportHistory(long location_id, long object_id, String last_update) {
        String lastUpdate = "";
        try{
            if (last_update == null){
                last_update = "";
            }
            Setting LastReportHistorySync = getSetting("SETTING_REPORT_HISTORY_PERIOD");
            Date frontEndDate;
            Date storeDate;
            if (LastReportHistorySync == null || (last_update.isEmpty())){
                lastUpdate = last_update;
            }else{
                storeDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss",LastReportHistorySync.getLastUpdate());
                frontEndDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss",last_update);
                if (storeDate.compareTo(frontEndDate) < 0){
                    lastUpdate = last_update;
                }
            }

            JSONObject message = new JSONObject();
            message.put("location_id", location_id);
            message.put("object_id", object_id);
            message.put("last_update", lastUpdate);

            Log.d("Repository", message.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(message, 24);

            // object_id 0 stands for the whole location, so every object there gets the new stamp.
            if (object_id == 0){
                List<com.fenvelio.sintom.dao.Object> lstObjects = mDatabase.getLocationObjects(location_id);
                for (int a = 0; a < lstObjects.size(); a++){
                    updateLastObjectReportSync(lstObjects.get(a).getRid(), Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
                }
            }else{
                updateLastObjectReportSync(object_id, Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date() ));
            }

        }catch(Exception e){
           Log.e("Repository", e.getMessage(), e);
        }
        //Sync always when requested.
        requestQueueSync(false, false, true);
    }

    /**
     * Queues an alarm for an object as type 16 with its receive time and receiver. It then calls
     * SyncPlanning(false), which queues a planning request if none is waiting and syncs.
     */
    public void InsertAlarm(com.fenvelio.sintom.dao.Object _object, long alarm_id, Date date, String message, Date alarm_received_on, long alarm_received_by) {
        try{
            JSONObject newMessage = new JSONObject();
            newMessage.put("user_id", getUserId());
            newMessage.put("surveillant_id", alarm_id);
            newMessage.put("object_id", _object.getRid());
            newMessage.put("location_id", _object.getLocationId());
            newMessage.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", date));
            newMessage.put("alarm_received_on", Helper.dateToString("yyyy-MM-dd HH:mm:ss", alarm_received_on));
            newMessage.put("alarm_received_by", alarm_received_by);
            newMessage.put("message", message);

            Log.i("Repository", newMessage.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(newMessage, 16);
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }

        SyncPlanning(false);
    }

    /**
     * Queues a rejection (type 20) for the planning rid, gives the local planning row a delete
     * date of yesterday at 00:00:00, and asks for planning again. If now is the 15th at 10:00, the
     * delete date is the 14th at 00:00:00.
     */
    public void RejectPlanning(long rid) {
        Date nu = new Date();
        try{
            JSONObject newMessage = new JSONObject();
            newMessage.put("user_id", getUserId());
            newMessage.put("planning_round_id", rid);
            newMessage.put("timestamp",  Helper.dateToString("yyyy-MM-dd HH:mm:ss", nu) );
            newMessage.put("message", "");

            Log.i("Repository", newMessage.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(newMessage, 20);
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }

        PlanningRound pr = getPlannedRoundbyOriginalRoundId(rid);
        if (pr != null)
        {
            pr.setDeleteDate(Helper.dateToString("yyyy-MM-dd 00:00:00", new Date(nu.getTime() - TimeUnit.DAYS.toMillis(1))));
            PlanningRoundDatasource prds = new PlanningRoundDatasource(getDatabase());
            prds.updateItem(pr.getId(), pr);
        } else {
            Log.e("Repository", "Unable to locate planning with id " + rid + " in database! Deleted date is not set");
        }

        SyncPlanning(false);
    }

    /**
     * Same flow as RejectPlanning, with type 25; the local row also gets yesterday's delete date.
     */
    public void AcceptPlanning(long rid) {
        Date nu = new Date();
        try{
            JSONObject newMessage = new JSONObject();
            newMessage.put("user_id", getUserId());
            newMessage.put("planning_round_id", rid);
            newMessage.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", nu) );
            newMessage.put("message", "");

            Log.i("Repository", newMessage.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(newMessage, 25);
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }

        PlanningRound pr = getPlannedRoundbyOriginalRoundId(rid);
        if (pr != null)
        {
            pr.setDeleteDate(Helper.dateToString("yyyy-MM-dd 00:00:00", new Date(nu.getTime() - TimeUnit.DAYS.toMillis(1))));
            PlanningRoundDatasource prds = new PlanningRoundDatasource(getDatabase());
            prds.updateItem(pr.getId(), pr);
        } else {
            Log.e("Repository", "Unable to locate planning with id " + rid + " in database! Deleted date is not set");
        }

        SyncPlanning(false);
    }

    public void storeAcceptedMessages(final List<Message> messages) {
        storeAcceptedMessages(messages, true);
    }

    /**
     * Confirms messages, including only those that are edited and read. They all go into one type
     * 9 record under messages, with document_opened always 0. The record is queued even when no
     * message qualifies, with an empty array.
     */
    public void storeAcceptedMessages(final List<Message> messages, final boolean sync) {
        try {
            JSONArray confirmationIds = new JSONArray();
            for (final Message msg : messages) {
                //Only edited messages that have been read are confirmed.
                if (msg.getIsEdited() && (msg.getIsRead() == 1)) {
                    JSONObject message = new JSONObject();
                    message.put("message_id", msg.getmId());
                    message.put("user_id", getUserId());
                    message.put("vehicle_id", getVehicleId());
                    message.put("device_id", getDeviceId());
                    message.put("entry_date", msg.getDateRead());
                    message.put("message_read", msg.getIsRead());
                    message.put("document_opened", 0);
                    message.put("planning_accepted_status", msg.getPlanningAcceptedStatus());

                    confirmationIds.put(message);
                }
            }

            // Store all confirmations as one object.
            JSONObject group = new JSONObject();
            group.put("messages", confirmationIds);
            mDatabase.storeSyncObject(group, 9);

            //Sync when needed.
            if (sync) {
                requestQueueSync(false, false, true);
            }
        } catch (Exception e) {
            Log.e("Repository", "Exception while storing message confirmations in sync queue: ", e);
        }
    }

    public void storeAcceptedMessage(final Message messages) {
        storeAcceptedMessage(messages, true);
    }

    public void storeAcceptedMessage(final Message messages, final boolean sync) {
        List<Message> list = new ArrayList<Message>();
        list.add(messages);
        storeAcceptedMessages(list, sync);
    }

    /**
     * Sets the server round id. -1 also clears both planned round ids. 0 or more links the
     * visit-history rows stored under planned id 0 to this round, when the database is open. A
     * RoundChangeEvent is posted in every case.
     */
    public void setCurrentRoundId(final int id) {
        mCurrentRoundId = id;

        if (id == -1) {
            mPlannedRoundId = -1;
            mOriginalPlannedRoundId = -1;
        }

        if (id > -1) {
            Log.i("Repository", "Updating object visit history for planned round: 0  " + " with round_id : " + id);
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.updateObjectVisitHistoryWithRoundId(0, id);
            }
        }

        postMessage(new RoundChangeEvent(8, id));
        Log.i("Repository", "Current round id set to " + id);
    }

    /**
     * Links the visit history of the planned round, or of planned id 0 when plannedRoundId is 0 or
     * less, to the round id, then stores both ids; -1 clears the planned ids. Needs an initialized
     * database and posts a RoundChangeEvent.
     */
    public void setCurrentRoundId(final int currentRoundId, final int plannedRoundId) {
        if (plannedRoundId > 0){
            Log.i("Repository", "Updating object visit history for planned round: " + plannedRoundId + "  with round_id : " + currentRoundId);
            mDatabase.updateObjectVisitHistoryWithRoundId(plannedRoundId, currentRoundId);
        }else {
            Log.i("Repository", "Updating object visit history for planned round: 0  " + " with round_id : " + currentRoundId);
            mDatabase.updateObjectVisitHistoryWithRoundId(0, currentRoundId);
        }

        mCurrentRoundId = currentRoundId;

        if (currentRoundId == -1) {
            mPlannedRoundId = -1;
            mOriginalPlannedRoundId = -1;
        } else {
            mCurrentRoundId = currentRoundId;
            mPlannedRoundId = plannedRoundId;
        }

        postMessage(new RoundChangeEvent(8, currentRoundId));
        Log.i("Repository", "Current round id set to " + currentRoundId);
    }

    /**
     * The message counters delegate to MessageDatasource on the database returned by getDatabase.
     */
    public int countRequiredMessages(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countRequiredMessages(sevirityLevel, roundId);
    }

    public int countUnreadMessages(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countUnreadMessages(sevirityLevel, roundId);
    }

    public int countUnreadMessagesWithPlanning(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countUnreadMessagesWithPlanning(sevirityLevel, roundId);
    }

    public int countAllMessages(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countAllMessages(sevirityLevel, roundId);
    }

    public void resetRepeatedMessages() {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        messageDatasource.resetRepeatedMessages();
    }

    /**
     * Resets repeated messages before counting, so they count again; returns 0 when the database
     * can't be opened.
     */
    public int resetAndCountRequiredMessages(int newestTimestamp, int deviceId) {
        int rc = 0;
        if (TryDatabaseOpen()) {
            MessageDatasource msgDataSource = new MessageDatasource(getDatabase());

            msgDataSource.resetRepeatedMessages();
            rc = msgDataSource.countRequiredMessages(newestTimestamp, deviceId);
        }
        return rc;
    }

    public void StartShift(MainActivity activity) {
        StartShift(activity, "");
    }

    /**
     * With shifts enabled, an active shift or a running internal round leads to the required-round
     * check; otherwise event 24 is posted. With shifts disabled, the activity's button bar and
     * back stack are reset and event 1 is posted.
     */
    public void StartShift(MainActivity activity, String urlToRedirect) {
        if (repository.TryDatabaseOpen()) {
            if (getConfig().getUserShiftEnabled() > 0) {
                // Test if there's already a shift present; if so, check for a required round
                if (isCurrentShiftActive() != null || getCurrentInternalRoundId() > 0) {
                    checkRequiredRoundActive(urlToRedirect);
                } else {
                    getMessageBus().post(new FragmentChangeEvent(24, 0, true));
                }
            } else {
                Log.i("Repository", "Er mag geen dienst worden gestart.");
                activity.displayButtonBar(true);
                activity.ClearBackstack();
                getMessageBus().post(new FragmentChangeEvent(1, 0, false));
            }
        }
    }

    /**
     * Returns the configured shift guid only while its row exists and has no end time; otherwise
     * null.
     */
    private UUID isCurrentShiftActive() {
        UUID newShiftUuid = getConfig().getCurrentShiftGuid();
        ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());

        if (newShiftUuid != null) {
            Shift shift = shiftDataSource.getItem(newShiftUuid);
            if (shift == null || (shift.getEndTime() != null && !shift.getEndTime().isEmpty())) {
                newShiftUuid = null;
            }
        }
        return newShiftUuid;
    }

    /**
     * Starts a shift object built by the caller. It stamps device, vehicle and app version
     * ("Unknown" if the lookup fails), inserts the shift, makes it current, and queues it without
     * an immediate sync.
     */
    public void StartExistingShift(Shift startShift) {
        ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());

        startShift.setDeviceId(getDeviceId());
        startShift.setVehicleId(getVehicleId());

        int currentVersionCode = 0;
        String currentVersionName = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            currentVersionCode = pInfo.versionCode;
            currentVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nc) {
            Log.e("Repository", nc.getMessage(), nc);
            currentVersionName = "Unknown";
        }

        startShift.setAppVersionCode(currentVersionCode);
        startShift.setAppVersionName(currentVersionName);

        //add to database
        shiftDataSource.insertItem(startShift, true);

        //set new shift
        getConfig().setCurrentShiftGuid(startShift.getGuid());
        getConfig().store();

        //sync shift
        SyncShift(startShift, true, false, false);
    }

    /**
     * A start-shift report list takes precedence: StartShiftDR opens it and no shift is created
     * here. Only without such a list does the shift start at once.
     */
    public void StartShiftPlanned(final MainActivity activity, final ShiftPlanning planning) {
        if (!StartShiftDR(activity, (int)planning.getId())) {
            GetStartShiftRunnable(activity, planning.getId()).run();
        }
    }

    public void StartShiftUnplanned(final MainActivity activity) {
        StartShiftUnplanned(activity, false);
    }

    /**
     * Without a start-shift report list, it asks for confirmation unless noConfirm is set, then
     * runs the same start runnable with planning id 0.
     */
    public void StartShiftUnplanned(final MainActivity activity, boolean noConfirm) {
        if (!StartShiftDR(activity, 0)) {
            if (!noConfirm) {
                DialogHandler.Confirm(activity,
                        activity.getResources().getString(R.string.shift_start_unplanned_title),
                        activity.getResources().getString(R.string.shift_start_unplanned_msg),
                        mContext.getString(R.string.btnNo),
                        mContext.getString(R.string.btnYes),
                        GetStartShiftRunnable(activity, 0),
                        null);
            } else {
                GetStartShiftRunnable(activity, 0).run();
            }
        }
    }

    /**
     * Asks to confirm continuing without a shift; on yes it resets the activity and posts event 1.
     */
    public void NoShiftStart( final MainActivity activity) {
            DialogHandler.Confirm(activity,
                    activity.getResources().getString(R.string.no_shift_start_title),
                    activity.getResources().getString(R.string.no_shift_start_msg),
                    mContext.getString(R.string.btnNo),
                    mContext.getString(R.string.btnYes),
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.displayButtonBar(true);
                            activity.ClearBackstack();
                            getMessageBus().post(new FragmentChangeEvent(1, 0, false));

                        }
                    },
                    null);

    }
    /**
     * Posts report event 20 with an options array whose first entry is the report list rid and
     * whose last is the planning id. Returns whether a start-shift list existed.
     */
    private boolean StartShiftDR(MainActivity activity, int planningId) {
        IncidentReportListDatasource incidentReportListDataSource = new IncidentReportListDatasource(getDatabase());
        IncidentReportList reportList = incidentReportListDataSource.getReportListForStartShift();

        if (reportList != null) {
            getMessageBus().post(new FragmentChangeEvent(20, new Object[] {(int)reportList.getRid(), 0, -1, 0, "", null, false, false, planningId }, true, true));
            return true;
        }
        return false;
    }

    public Runnable GetStartShiftRunnable(final MainActivity activity, final long planningId) {
        return GetStartShiftRunnable(activity, planningId, null);
    }

    /**
     * When run, creates and starts a new shift: random guid, id 0, user, device, vehicle, now as
     * start, planning id, answers as a shift_report_answers JSON string, and app version. It is
     * inserted, made current and queued. With answers, the shift is queued without its own sync,
     * because setReportAnswersForShift queues the report and requests the sync. Screens 25 and 24
     * are then popped, and event 1 follows unless checkRequiredRoundActive posted a round screen.
     */
    public Runnable GetStartShiftRunnable(final MainActivity activity, final long planningId, final List<IncidentReportListAnswer> answers) {
        return new Runnable() {
            @Override
            public void run() {
                ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());
                Shift newShift = new Shift();

                newShift.setGuid(UUID.randomUUID());
                newShift.setId(0);
                newShift.setUserId(getUserId());
                newShift.setDeviceId(getDeviceId());
                newShift.setVehicleId(getVehicleId());
                newShift.setStartTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
                newShift.setShiftPlanningId(planningId);

                String answer = "";

                if (answers != null) {
                    JSONArray answerArr = new JSONArray();

                    try {
                        for (IncidentReportListAnswer la : answers) {
                            answerArr.put(la.getAsJson());
                        }

                        JSONObject o = new JSONObject();
                        o.put("shift_report_answers", answerArr);

                        answer = o.toString();
                    } catch (JSONException e) {
                        Log.e("Repository", e.getMessage(), e);
                    }
                }

                newShift.setShiftReportValues(answer);

                int currentVersionCode = 0;
                String currentVersionName = "";
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    currentVersionCode = pInfo.versionCode;
                    currentVersionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException nc) {
                    Log.e("Repository", nc.getMessage(), nc);
                    currentVersionName = "Unknown";
                }

                newShift.setAppVersionCode(currentVersionCode);
                newShift.setAppVersionName(currentVersionName);

                //add to database
                shiftDataSource.insertItem(newShift, true);

                //set new shift
                getConfig().setCurrentShiftGuid(newShift.getGuid());
                getConfig().store();

                //sync shift
                SyncShift(newShift, answers != null, false, false);

                if (answers != null) {
                    setReportAnswersForShift(answers, newShift.getGuid().toString());
                }

                activity.removeFragmentFromBackstack(25, 1);
                activity.removeFragmentFromBackstack(24, 1);

                // Go to the main menu unless a round has to be started first
                if (!checkRequiredRoundActive()) {
                    activity.displayButtonBar(true);
                    activity.ClearBackstack();

                    getMessageBus().post(new FragmentChangeEvent(1, 0, false));
                }
            }
        };
    }

    /**
     * When run in the portal, or when a report is provided, stops the shift directly. Otherwise it
     * opens the end-shift report form if one exists, and only stops directly when none does.
     * terminate, inPortal and provideReport land in StopShift's noConfirm, closeLastRound and
     * altClose slots.
     */
    public Runnable getStopShiftRunnable(final boolean inPortal, final boolean terminate, final boolean withBarcode, final boolean noConfirm, final boolean provideReport, final Runnable cbFormSend) {
        return new Runnable() {
            @Override
            public void run() {
                if (inPortal || provideReport || !StopShiftDR(terminate, withBarcode, noConfirm, cbFormSend)) {
                    StopShift(null, terminate, withBarcode, cbFormSend, inPortal, provideReport);
                }
            }
        };
    }

    /**
     * Hands the running shift to the portal: queues type 29 with the shift guid, requests a sync,
     * and forgets the shift locally without giving it an end time.
     */
    public void continueShiftInPortal() {
        try {
            JSONObject o = new JSONObject();
            o.put("shift_guid", getCurrentShiftGuid());

            mDatabase.storeSyncObject(o, 29);
            requestQueueSync(false, false, true);

            Config cf = getConfig();
            cf.setCurrentShiftGuid(null);
            cf.store();
        } catch (Exception ex) {
            Log.e("Repository", ex.getMessage(), ex);
        }
    }

    public boolean checkRequiredRoundActive() {
        return checkRequiredRoundActive("");
    }

    /**
     * Decides whether a round must start now and posts the matching screen, returning true when it
     * did. No shift, or a round already running, returns false. A round in the shift with
     * installation id 0 and device null or "portal" blocks the round list, and with the
     * start-round setting on posts event 28. Otherwise, with the setting on and round types
     * available, event 10 is posted with a start time.
     */
    public boolean checkRequiredRoundActive(String urlToRedirect) {
        Setting setting = getSetting("SETTING_SHIFT_START_ROUND");

        int roundId = getCurrentRoundId();
        boolean rc = false;

        if (getCurrentShiftGuid() == null || roundId >= 0) { return false; }

        Shift shift = getShift(getCurrentShiftGuid());
        boolean sendToRounds = true;
        boolean roundRequired = false;
        for (CurrentRound cr : getActiveRoundsInShift(shift.getGuid())) {
            if (cr.getAppInstallationId() == 0 && (cr.getDevice() == null || cr.getDevice().equals("portal"))) {
                sendToRounds = false;
                if (setting != null && setting.getValue().equals("1")) {
                    postMessage(new FragmentChangeEvent(28, null, true));
                    rc = true;
                    roundRequired = true;
                }
            }
        }
        if (!roundRequired && sendToRounds) {
            // A non-empty urlToRedirect is used as that start time; otherwise the shift's last
            // round end is used, or the shift start when the shift has no round.
            String startTime = urlToRedirect;
            if (startTime.isEmpty()) {
                startTime = shift.getStartTime();
                CurrentRound cr = getLastRoundInShift(shift.getGuid());
                if (cr != null) {
                    startTime = cr.getEndDate();
                }
            }

            List<RoundType> roundTypes = GetRoundTypes(true);

            if (setting != null && setting.getValue().equals("1") && roundTypes != null && !roundTypes.isEmpty()) {
                rc = true;
                postMessage(new FragmentChangeEvent(10, new Object[]{startTime}, true));
            }
        }
        return rc;
    }

    /**
     * Requests termination over the bus. Only when that post fails does it destroy Config and log
     * out directly, using the context as the activity when it is a MainActivity.
     */
    public void SendRequestTerminate(final boolean withLogout) {
        boolean success = postMessage(new UpdateRequestEvent(4, false, false, true, withLogout));

        if (!success) {
            getConfig().destroy(withLogout);

            MainActivity activity;

            if (mContext != null && mContext instanceof MainActivity) {
                activity = (MainActivity)mContext;
            } else { activity = null; }

            logout(withLogout, new WeakReference<MainActivity>(activity), false);
        }
    }


    // Close off a round that was never closed
    public void StopOldRound(CurrentRound endRound, Date endDate, UUID shiftGuid) {
        // Back-fills the close of an interrupted round. It sets the end date, adds the 93000003
        // detail unless the last one already is that code, then adds a 93000002 detail at endDate.
        // Each is queued for the given shift without a sync request. An end of 18:00:00 gives
        // details at 18:00:01 and 18:00:00. A null round is ignored.
        if (endRound == null) { return; }

        CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(getDatabase());

        endRound.setEndDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));

        currentRoundDatasource.updateItem(endRound.getId(), endRound);

        RoundDetail lastRoundDetail = getLastRoundDetail(endRound.getId());

        RoundDetailDatasource rdd = new RoundDetailDatasource(getDatabase());

        if (lastRoundDetail != null && !lastRoundDetail.getBarcode().equals("93000003")) {
            /* Add a "93000003" scan one second after the end date unless the last scan already is one */
            RoundDetail newRoundDetail = new RoundDetail();
            String guid = UUID.randomUUID().toString();

            Calendar oneSecondAhead = Calendar.getInstance();
            oneSecondAhead.setTime(endDate);
            oneSecondAhead.add(Calendar.SECOND, 1);
            Date roundDateTime = oneSecondAhead.getTime();

            newRoundDetail.setGuid(guid);
            newRoundDetail.setObjectId(0);
            newRoundDetail.setLocationId(0);
            newRoundDetail.setTimestamp(Helper.dateToString("yyyy-MM-dd HH:mm:ss", roundDateTime));
            newRoundDetail.setBarcode("93000003");
            newRoundDetail.setInternalRoundId(endRound.getId());

            Location currentLocation = Repository.getLastKnownLocation();

            //put actual location in database
            if (currentLocation != null) {
                newRoundDetail.setLongitude(currentLocation.getLongitude());
                newRoundDetail.setLatitude(currentLocation.getLatitude());
            } else {
                newRoundDetail.setLongitude(0D);
                newRoundDetail.setLatitude(0D);
            }
            newRoundDetail.setScanType(1);
            newRoundDetail.setUserId(endRound.getUserId());
            newRoundDetail.setDeviceId(getDeviceId());
            newRoundDetail.setVehicleId(getVehicleId());

            long roundDetailId = rdd.insertItem(newRoundDetail, false);
            newRoundDetail.setId(roundDetailId);

            sendBarcode(newRoundDetail, null, false, endRound, shiftGuid);
         }

        RoundDetail newRoundDetail = new RoundDetail();
        String guid = UUID.randomUUID().toString();

        newRoundDetail.setGuid(guid);
        newRoundDetail.setObjectId(0);
        newRoundDetail.setLocationId(0);
        newRoundDetail.setTimestamp(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));
        newRoundDetail.setBarcode("93000002");
        newRoundDetail.setInternalRoundId(endRound.getId());

        Location currentLocation = Repository.getLastKnownLocation();

        //put actual location in database
        if (currentLocation != null) {
            newRoundDetail.setLongitude(currentLocation.getLongitude());
            newRoundDetail.setLatitude(currentLocation.getLatitude());
        } else {
            newRoundDetail.setLongitude(0D);
            newRoundDetail.setLatitude(0D);
        }
        newRoundDetail.setScanType(1);
        newRoundDetail.setUserId(endRound.getUserId());
        newRoundDetail.setDeviceId(getDeviceId());
        newRoundDetail.setVehicleId(getVehicleId());

        long roundDetailId = rdd.insertItem(newRoundDetail, false);
        newRoundDetail.setId(roundDetailId);

        sendBarcode(newRoundDetail, null, false, endRound, shiftGuid);
    }

    /* Close off a shift that was never closed */
    public void StopOldShift(Shift oldShift) {
        // Closes every unfinished round of the shift at the same moment through StopOldRound and
        // ends the shift then. It queues the shift without an immediate sync and clears the
        // current shift guid. Null is ignored.
        if (oldShift != null) {
            Date currentDate = new Date();
            CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(getDatabase());
            List<CurrentRound> oldRounds = currentRoundDatasource.getUnfinishedRoundsForShift(oldShift.getGuid());

            for (int i = 0; i < oldRounds.size(); i++) {
                CurrentRound round = oldRounds.get(i);

                StopOldRound(round, currentDate, oldShift.getGuid());
            }

            oldShift.setEndTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", currentDate));

            ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());

            shiftDataSource.updateItem(oldShift.getGuid(), oldShift);

            SyncShift(oldShift, true, false, false);

            getConfig().setCurrentShiftGuid(null);
            getConfig().store();
        }
    }


    /**
     * These overloads fill in withLogout false and syncShift true, and all of them reach the
     * eight-argument StopShift.
     */
    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, Runnable cbFormSend) {
        StopShift(answers, noConfirm, withBarcode, false, true, cbFormSend);
    }

    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, Runnable cbFormSend, boolean closeLastRound, boolean altClose) {
        StopShift(answers, noConfirm, withBarcode, false, true, cbFormSend, closeLastRound, altClose);
    }

    /**
     * With terminate set, the callback calls SendRequestTerminate with noConfirm as its withLogout
     * argument; otherwise there is no callback.
     */
    public void StopShift(final boolean noConfirm, boolean withBarcode, boolean terminate, boolean withLogout, boolean syncShift) {
        Runnable cbFormSend;
        if (terminate) {
            cbFormSend = new Runnable() {
                @Override
                public void run() {
                    SendRequestTerminate(noConfirm);
                }
            };
        } else {
            cbFormSend = null;
        }
        StopShift(null, noConfirm, withBarcode, withLogout, syncShift, cbFormSend);
    }

    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, boolean withLogout, boolean syncShift, Runnable cbFormSend) {
        StopShift(answers, noConfirm, withBarcode, withLogout, syncShift, cbFormSend, false, false);
    }

    /**
     * Ends the current shift at now, or one second after the last finished round's end when
     * closeLastRound or altClose is set (a round ending at 17:59:30 gives 17:59:31). The row is
     * updated and optionally queued with those two flags as afterLock and noRequiredObjectScan,
     * and answers are queued as a shift report. The shift guid is cleared even when its row is
     * missing, and cbFormSend runs in every case, even without a shift.
     */
    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, boolean withLogout, boolean syncShift, Runnable cbFormSend, boolean closeLastRound, boolean altClose) {
        Config currentProcess = getConfig();
        UUID shiftGuid = currentProcess.getCurrentShiftGuid();

        if (shiftGuid != null) {
            //shift is in progress
            ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());
            Shift stopShift = shiftDataSource.getItem(shiftGuid);

            if (stopShift != null) {
                //stop shift
                Date endDate = new Date();

                if (closeLastRound || altClose) {
                    CurrentRound endRound = getLastFinishedRoundInShift(stopShift.getGuid());
                    if (endRound != null) {
                        Date lastRoundTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", endRound.getEndDate());
                        if (lastRoundTime != null) {
                            Calendar oneSecondAhead = Calendar.getInstance();
                            oneSecondAhead.setTime(lastRoundTime);
                            oneSecondAhead.add(Calendar.SECOND, 1);

                            endDate = oneSecondAhead.getTime();
                        }
                    }
                }

                stopShift.setEndTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));

                shiftDataSource.updateItem(stopShift.getGuid(), stopShift);

                if (syncShift) {
                    //sync shift
                    SyncShift(stopShift, false, closeLastRound, altClose);
                }

                if (answers != null) {
                    setReportAnswersForShift(answers, stopShift.getGuid().toString());
                }
            }

            //remove shiftGuid from config
            currentProcess.setCurrentShiftGuid(null);
            currentProcess.store();
        }

        if (cbFormSend != null) { cbFormSend.run(); }
    }

    /**
     * Opens the end-shift report form (event 20) when a list exists, passing noConfirm, -2, the
     * callback and withLogout in the options. Returns whether it did.
     */
    public boolean StopShiftDR(boolean withLogout, boolean withBarcode, boolean noConfirm, Runnable cbFormSend) {
        IncidentReportListDatasource incidentReportListDataSource = new IncidentReportListDatasource(getDatabase());
        IncidentReportList reportList = incidentReportListDataSource.getReportListForEndShift();

        if (reportList != null) {
            postMessage(new FragmentChangeEvent(20, new Object[] {(int)reportList.getRid(), 0, -1, 0, "", null, true, noConfirm, -2, cbFormSend, null, withLogout }, true, withBarcode));
            return true;
        }
        return false;
    }

    /**
     * In the app, posts stop-shift event 27 with the flags; in the portal, hands the shift over
     * and runs the callback at once.
     */
    public void AskForStopShift(final boolean inPortal, final boolean withLogout, final boolean noConfirm, final boolean withBarcode, final Runnable cbFormSend) {
        if (!inPortal) {
            postMessage(new FragmentChangeEvent(27, new Object[] { inPortal, withLogout, noConfirm, withBarcode, cbFormSend }, true, noConfirm));
        } else {
            continueShiftInPortal();
            if (cbFormSend != null) { cbFormSend.run(); }
        }
    }

    /**
     * Like AskForStopShift but with event 29; in the portal the shift is handed over only when
     * closeShift is set.
     */
    public void AskForStopRoundAndShift(final boolean inPortal, final boolean withLogout, final boolean noConfirm, final boolean withBarcode, final boolean closeShift, final Runnable cbFormSend) {
        if (!inPortal) {
            postMessage(new FragmentChangeEvent(29, new Object[] { inPortal, withLogout, noConfirm, withBarcode, cbFormSend }, true, noConfirm));
        } else {
            if (closeShift) { continueShiftInPortal(); }

            if (cbFormSend != null) { cbFormSend.run(); }
        }
    }

    public boolean DoEndRoundIncidentReport() {
        return DoEndRoundIncidentReport(false, false);
    }
    public boolean DoEndRoundIncidentReport(Runnable cbComplete) {
        return DoEndRoundIncidentReport(false, false, cbComplete);
    }
    public boolean DoEndRoundIncidentReport(boolean noConfirm) {
        return DoEndRoundIncidentReport(noConfirm, false);
    }
    public boolean DoEndRoundIncidentReport(boolean noConfirm, boolean fromLockscreen) {
        return DoEndRoundIncidentReport(noConfirm, fromLockscreen, null);
    }
    /**
     * Opens the end-round report when the incident-report setting is "1" and the current round
     * type has an end-round list with at least one visible field; returns true when posted. The
     * options carry the list rid, round type, the 93000002 code, noConfirm, fromLockscreen and the
     * callback. From the lock screen the same options also go out as a FromLockScreenEvent.
     */
    public boolean DoEndRoundIncidentReport(boolean noConfirm, boolean fromLockscreen, Runnable cbComplete) {
        Setting report = getSetting("SETTING_INCIDENT_RAPPORT");

        if (report != null && report.getValue().equals("1")) {
            IncidentReportList reportList = getIncidentReportListForEndRoundWithType(getCurrentRoundTypeId(), true);
            if (reportList != null) {
                Object[] options = new Object[] {(int) reportList.getRid(), 0, getCurrentRoundTypeId(), 0, "93000002", null, noConfirm, fromLockscreen, null, cbComplete };

                if (fromLockscreen) {
                    getMessageBus().post(new FromLockScreenEvent(20, options));
                }

                getMessageBus().post(new FragmentChangeEvent(20, options, true));
                return true;
            }
        }
        return false;
    }

    //Current round operations
    public int getCurrentRoundId() {
        // Resolves the server round id lazily from the internal round while it is still -1. It
        // stays -1 when no internal round exists or its row is missing.
        if (mCurrentRoundId == -1 && getCurrentInternalRoundId() > 0) {
            CurrentRound currentRound = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());

            if (currentRound != null) {
                mCurrentRoundId = (int)currentRound.getRoundId();
            }
        }
        return mCurrentRoundId;
    }

    public long getCurrentInternalRoundId() {
        return mCurrentInternalRoundId;
    }

    public void setCurrentInternalRoundId(long currentRoundId) {
        mCurrentInternalRoundId = currentRoundId;
    }

    public void setLastScanId(long scanId) {
        mLastScanId = scanId;

        Log.i("Repository", "Current scan id set to " + scanId);
    }
		public long getLastScanId() { return mLastScanId;}
		public boolean getAliveNotificationEnabled() { return mAliveNotificationEnabled; }
		public long getAliveNotificationTimeout() { return mAliveNotificationTimeout; }
	
		public RoundType getRoundType(long type_id) {
			return this.mDatabase.getRoundType(type_id);
		}
		
		public RoundType getReportType(long type_id){
			return this.mDatabase.getReportType(type_id);
		}
		
		public IncidentReportList getIncidentReportListForRoundType(long type_id){
			return this.mDatabase.getIncidentReportListForRoundType(type_id);
		}
	
		public IncidentReportFieldType getIncidentReportFieldType(long type_id){
			return this.mDatabase.getIncidentReportFieldType(type_id);
		}
		public IncidentReportListItem getIncidentReportListItem(long item_id)
		{		return this.mDatabase.getIncidentReportListItem(item_id);	}
		
		public IncidentReportList getIncidentReportListForStartRoundWithType(long type_id)
		{
			return getIncidentReportListForStartRoundWithType(type_id, false);
		}
		
		//Update de scandetail met het guid van het gestarte rapport.
		public void updateScanWithReportGuid(long scan_id, UUID report_guid)
		{
			// Attaches a report guid to the scan detail with that scan id; unknown ids are
			// ignored.
			RoundDetailDatasource datasource = new RoundDetailDatasource(mDatabase);
			
			RoundDetail scan_detail = datasource.getItemByScanId(scan_id);
			
			if(scan_detail != null)
			{
				scan_detail.setReportGuid(report_guid);
				datasource.updateItem(scan_detail.getId(), scan_detail);
			}
		}
		
		/*
		 * Controle om, wanneer instelling 'show only visible incidentreport fields' aangevinkt is,
		 * te voorkomen dat er startround formulieren worden getoond met alleen onzichtbare velden.
		 */
		private boolean incidentReportListHasVisibleItems(long rid)
		{
			// Counts an item as hidden when its options have invisible 1, or when it is a
			// SHIFTTRANSFER field without visibleInApptm 1; options that don't parse count as
			// visible. Returns true when at least one item isn't hidden, and false for a null or
			// empty list. With 4 items, 4 hidden gives false and 3 hidden gives true.
			boolean result = false;
			IncidentReportListItemDatasource items_datasource = new IncidentReportListItemDatasource(this.mDatabase);
			List<IncidentReportListItem> items = items_datasource.getItemsByListId(rid);
			if (items != null && !items.isEmpty()) {
				int hiddenItems = 0;
				for(int i = 0; i < items.size(); i++)
				{
					IncidentReportListItem item = items.get(i);
					boolean hidden_item = false;
					try {
						JSONObject field_options = new JSONObject(item.getFieldTypeOptions());
						
						if (field_options.has("invisible") && field_options.getInt("invisible") == 1) {
							hidden_item = true;
						} else {
							//onzichtbaar als het om een shift transfer gaat die niet zichtbaar is in de app
							String field_type = getIncidentReportFieldType(item.getFieldTypeId()).getType();
							switch (field_type) {
								case "SHIFTTRANSFER":
									if (!(field_options.has("visibleInApptm") && field_options.getInt("visibleInApptm") == 1))
										hidden_item = true;
									break;
							}
						}
					} catch (JSONException e) {
						Log.e("Repository", e.getMessage(), e);
					}
					if (hidden_item) hiddenItems += 1;
				}
				if (items.size() > hiddenItems) result = true;
			}
			return result; 
		}
		
		/**
		 * With only_visible_fields, a list whose fields are all hidden is treated as absent and
		 * null is returned.
		 */
		public IncidentReportList getIncidentReportListForStartRoundWithType(long type_id, boolean only_visible_fields)
		{
			IncidentReportList startround_list = this.mDatabase.getIncidentReportListForStartRoundWithType(type_id);
			
			if (startround_list != null && only_visible_fields) {
				if (!incidentReportListHasVisibleItems(startround_list.getRid())) startround_list = null;
			}
			
			return startround_list;
		}
		
		public IncidentReportList getIncidentReportListForEndRoundWithType(long type_id)
		{
			return getIncidentReportListForEndRoundWithType(type_id, false);
		}
		
		public IncidentReportList getIncidentReportListForEndRoundWithType(long type_id, boolean only_visible_fields)
		{
			IncidentReportList endround_list = this.mDatabase.getIncidentReportListForEndRoundWithType(type_id);
			
			
			if (endround_list != null && only_visible_fields) {
				if (!incidentReportListHasVisibleItems(endround_list.getRid())) endround_list = null;
			}
			
			return endround_list;
		}
		
		public IncidentReportList getIncidentReportListForShiftReportWithType(long type_id) {
			return mDatabase.getIncidentReportListForShiftReportWithType(type_id);
			
		}
		public IncidentReportList getIncidentReportListForReportWithType(long type_id){
			return mDatabase.getIncidentReportListForReportWithType(type_id);
		}
		
		
		/**
		 * Returns the round type named by the default-round setting, else the first round type. It
		 * returns null when the database isn't set or the chosen type is disabled; a disabled
		 * default doesn't fall back to another type. A non-numeric setting throws.
		 */
		public RoundType getDefaultRoundType()
		{
			if(this.mDatabase == null)
				return null;
			
			RoundType default_round_type = null;
			Setting default_round = getSetting("SETTING_DEFAULT_ROUND_TYPE");
			
			if(default_round != null && default_round.getValue() != null)
			{
				long value  = Integer.parseInt(default_round.getValue());
				default_round_type = mDatabase.getRoundType(value);
				
			}
			
			if(default_round_type == null)
			{
				if(!mDatabase.getRoundTypes(false).isEmpty())
				{
					default_round_type = mDatabase.getRoundTypes(false).get(0);
				}  
			}
			
			if(default_round_type != null && !default_round_type.getRoundEnabled())
			{
				default_round_type = null;
			}  
			
			
			return default_round_type; 	
		}
		
		public void performRondeStart(long round_type) {
			performRondeStart(round_type, null);
		}
		
		public void performRondeStart(long round_type, List<IncidentReportListAnswer> answers) {
			performRondeStart(round_type, answers, "");
		}
		
		/**
		 * Starts an unplanned round of the given type. Planned and round ids reset to 0, and
		 * answers are stored as a round_report_answers JSON array. The round record and internal
		 * id come from CreateRoundHistoryRecords, and the 93000001 marker is stored with the round
		 * type as object id. Notification timing is recalculated, the location cleared and round
		 * event 6 posted. startRoundDateTime must be non-null; empty means now.
		 */
		public void performRondeStart(long round_type, List<IncidentReportListAnswer> answers, String startRoundDateTime)
		{
			mCurrentRoundType = (int)round_type;
			mPlannedRoundId = 0;
			mOriginalPlannedRoundId = 0;
			mCurrentRoundId = 0;
			
			
			JSONArray jsonarray_report_answers = new JSONArray();
			JSONObject jsonobject_report_answers = null;
			String report_values ="";	
			if(answers != null)
			{				
				try {
					for (IncidentReportListAnswer item : answers) {
						jsonarray_report_answers.put(item.getAsJson());
					}
				
					 jsonobject_report_answers = new JSONObject();

					jsonobject_report_answers.put("round_report_answers", jsonarray_report_answers);
					
					report_values = jsonobject_report_answers.toString();

				} catch (JSONException e) {
					Log.e("Repository", e.getMessage(), e);
				}
			}	
			
			Date created = new Date();
			Date startRoundDateTimeDate = created;
			
			if(!startRoundDateTime.equals("")) 
			{
				startRoundDateTimeDate =  Helper.strToDate("yyyy-MM-dd HH:mm:ss", startRoundDateTime);
			}
			
			// Called with round id 0 and planned id 0; visit rows are only generated when a
			// planning row is found for that id.
			CreateRoundHistoryRecords(0, mPlannedRoundId, startRoundDateTimeDate, report_values);

			
			//Sla de het scannen van de startronde barcode op
			storeBarcode("93000001", this.getLastKnownLocation(), round_type, 0, 1, getCurrentInternalRoundId(), answers, startRoundDateTime);
			
			RoundType round = getRoundType(round_type);
			if(round != null)
			{
				mAliveNotificationEnabled = round.getNotificationEnabled();
				mAliveNotificationTimeout = round.getNotificationTimeout(); 
			}
			
			CalculateNotificationSettings();
			
			setCurrentLocationId(-1);
			
			//Stuur de gebeurtenis ronde start door.
			postMessage(new RoundChangeEvent(6, 0));
		}

		/**
		 * These overloads default the start time to now and the report values to empty.
		 */
		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId)
		{
			CreateRoundHistoryRecords(roundId, plannedRoundId, "");
		}

		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId, String report_values)
		{
			CreateRoundHistoryRecords(roundId, plannedRoundId, new Date(), report_values);
		}
	
		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId, Date startRoundDateTime) {
			CreateRoundHistoryRecords(roundId, plannedRoundId, startRoundDateTime, "");
		}
		
		/**
		 * Creates or reuses the CurrentRound for roundId and plannedRoundId and makes it the
		 * internal round. A found round whose status isn't 99 is reused as it is. Otherwise a new
		 * one is inserted with status 1, device "android", the current shift, and the type from
		 * the planning or mCurrentRoundType. Only a new planned round gets visit rows: one per
		 * contract, object and required visit, each with the contract's minute window and a day
		 * offset.
		 */
		public void CreateRoundHistoryRecords(long roundId, long plannedRoundId, Date startRoundDateTime, String report_values)
		{		
			PlanningRound plannedRound = getPlannedRound(plannedRoundId);
			
			if(plannedRound != null)
				startRoundDateTime = startRoundDateTime != null?startRoundDateTime:new Date();
			Calendar calendar = null;
			
			int altStart = 0;
			int altSpan = 0;
			int startdayToday = 0;
			int startdayBefore = 0; 
			int startdayAfter = 0;
			
			if(plannedRound != null)
			{
				altStart = plannedRound.getAltStart();
				altSpan = plannedRound.getAltSpan();
				
				// Day numbers follow Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) and wrap
				// around, so on Sunday before is 7 and after is 2.
				calendar = Calendar.getInstance();
				calendar.setTime(startRoundDateTime != null?startRoundDateTime:new Date());
				startdayToday = calendar.get(Calendar.DAY_OF_WEEK);
				startdayBefore = startdayToday-1; 
				startdayAfter = startdayToday+1; 
				if(startdayAfter > 7)
					startdayAfter = 1;
				if(startdayBefore < 1)
					startdayBefore = 7;
				
			}
			
			
			//check of de ronde al is gestart
			boolean CurrentRoundActive = false;
			long currentRoundId = 0;
			
			CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(mDatabase);
			
			CurrentRound currentRound = currentRoundDatasource.getExisting(roundId, plannedRoundId);
			// Status 99 marks a closed round (CloseRound sets it), so a closed match is not reused
			// and a new round is created.
			if(currentRound != null && currentRound.getStatus() != 99)
			{
				currentRoundId = currentRound.getId();
				CurrentRoundActive = true;
			}else{
				//Sla de ronde op		
				currentRound = new CurrentRound();
				currentRound.setGuid(UUID.randomUUID());
				currentRound.setShiftGuid(getCurrentShiftGuid());
				currentRound.setStartDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", startRoundDateTime));
				currentRound.setRoundId(roundId);
				currentRound.setPlannedRoundId(plannedRoundId);
				currentRound.setUserId(getUserId());
				currentRound.setShiftReportAnswers(null);
				if(plannedRound != null){
					currentRound.setRoundTypeId(plannedRound.getRoundType());
				}
				else
					currentRound.setRoundTypeId(mCurrentRoundType);
				currentRound.setStatus(1);
				currentRound.setRoundReportValues(report_values);
				currentRound.setAppInstallationId(getDeviceId());
				currentRound.setVehicleId(getVehicleId());
				currentRound.setDevice("android");
				
				//Sla huidige ronde op
				currentRoundId = currentRoundDatasource.insertItem(currentRound, true);			
			}	
			setCurrentInternalRoundId(currentRoundId);
			
			if(!CurrentRoundActive && plannedRound != null)
			{
			
				List<PlanningContract> plannedRoundContracts = getPlannedRoundContracts(plannedRound.getRid());		
				ObjectVisitHistoryDatasource history_datasource = new ObjectVisitHistoryDatasource(this.mDatabase);
				
				for(PlanningContract contract : plannedRoundContracts)
				{
					// The planning's alternative start and span replace every contract's window
					// when both are 0 or more; -1 keeps the contract times.
					if(altStart > -1 && altSpan > -1)
					{
						contract.setStartTime(altStart);
						contract.setTimeSpan(altSpan);
					}
					
					List<com.fenvelio.sintom.dao.Object> contract_objects;
					
					// Selection type 0 takes the contract's own objects; any other value takes all
					// objects at the contract's location.
					if(contract.getObjectSelectionType() == 0)
						contract_objects = getContractObjects(contract.getRid());    		
					else
						contract_objects = getLocationObjects(contract.getLocationId());
					
					if(contract_objects != null)
					{				
						for(com.fenvelio.sintom.dao.Object object : contract_objects)
						{												
							long req_visits = contract.getRequiredVisits();
							Log.i("Repository", "Adding object " + object.getObjectName() + " " + req_visits + " times");
							for(int i = 0; i < req_visits; i++)
							{
								ObjectVisitHistory object_history = new ObjectVisitHistory();
								object_history.setContractId(contract.getId());
								
								//contract.startTime (aka: startMinute)
								object_history.setStartTime(contract.getStartTime());
								// Times are minutes, so a contract starting at 480 with span 120
								// gives the window 480 to 600.
								object_history.setEndTime(contract.getStartTime() + contract.getTimeSpan());
								
								long dayMask = contract.getDayMask();
                          	  	// The day mask has one bit per weekday at the DAY_OF_WEEK
                          	  	// position; Wednesday (4) is 1 << 4 = 16. Today wins, then
                          	  	// yesterday (-1), then tomorrow (1); if none match, the start day
                          	  	// keeps its default.
                          	  	long detectionBit = 1 << startdayToday; 
                          	  	if((dayMask & detectionBit) == detectionBit)
                          	  	{
                          	  		//vandaag
                          	  		object_history.setStartDay(0);
                          	  		    
                          	  	}  else { 
                              	  	dayMask = contract.getDayMask();
                              	  	detectionBit = 1 << startdayBefore; 
                              	  	
                              	  	//gisteren
                              	  	if((dayMask & detectionBit) == detectionBit)
                              	  	{
                              	  		object_history.setStartDay(-1);
                              	  		
                              	  	} else {

                                  	  	dayMask = contract.getDayMask();
                                  	  	detectionBit = 1 << startdayAfter; 
                                  	  	//morgen
                                  	  	if((dayMask & detectionBit) == detectionBit)
                                  	  	{
                                  	  		object_history.setStartDay(1);
                                  	  	}
                              	  	}
                          	  		
                          	  	}
							
								
								object_history.setPlannedRoundId(plannedRoundId);
								object_history.setCurrentRoundId(currentRoundId);
								object_history.setObjectId(object.getRid());
	            				history_datasource.insertItem(object_history, false);            					
							}										
						}
					}
				}	
			}
		}

		
		
		/**
		 * These planned-start overloads default to now, storing the start marker, and round id 0.
		 */
		public void performRondeStart(long roundId, long plannedRoundId) {
			performRondeStart(roundId, plannedRoundId, new Date(), true, null, 0);
		}
	
		public void performRondeStart(long roundId, long plannedRoundId, List<IncidentReportListAnswer> answers) {
			performRondeStart(roundId, plannedRoundId, new Date(), true, answers, 0);
		}
	
		public void performRondeStart(long roundId, long plannedRoundId, Date startRoundDateTime, List<IncidentReportListAnswer> answers) {
			performRondeStart(roundId, plannedRoundId, startRoundDateTime, true, answers, 0);
		}
		
		/**
		 * Starts or resumes a planned round. It sets the type, planned id, original rid and round
		 * id, stores answers as a question-to-answer JSON object, and creates or reuses the round
		 * record. It then replays visits already made in earlier rounds of the same planning and
		 * optionally stores the 93000001 marker at the start time. Finally it sets notification
		 * timing, resets the last scan and posts event 6.
		 */
		public void performRondeStart(long round_type, long plannedRoundId, Date startRoundDateTime, boolean create_barcode, List<IncidentReportListAnswer> answers, long currentRoundId)
		{
			mCurrentRoundType = (int)round_type;
			mPlannedRoundId = plannedRoundId;
			mCurrentRoundId = (int)currentRoundId;
			
			PlanningRound approundDB = getPlannedRound(plannedRoundId);
			//alleen het origineel:
			mOriginalPlannedRoundId = approundDB != null?approundDB.getRid():0;
			
			
			String report_values ="";
			
			
			if(answers != null)
			{
				JSONObject jsonobject_report_answers = new JSONObject();				
				try {
					 
                    IncidentReportListItemDatasource datasource = new IncidentReportListItemDatasource(this.getDatabase());
                    
					for(int i = 0; i < answers.size(); i++)
					{
						// Answers are keyed by question text here, unlike the array form used for
						// unplanned rounds, so of two answers to the same question only the last
						// is kept.
						jsonobject_report_answers.put(datasource.getItem(answers.get(i).getListItemId()).getQuestion(), answers.get(i).getAnswer());
					}

					report_values = jsonobject_report_answers.toString();

				} catch (JSONException e) {
					Log.e("Repository", e.getMessage(), e);
				}
			}	
			
			
			CreateRoundHistoryRecords(currentRoundId, plannedRoundId, startRoundDateTime, report_values);
			
			
			List<CurrentRound> previousRounds = getPreviousRoundsByPlannedRoundId(plannedRoundId);
			if(previousRounds != null)
			{			
				for(CurrentRound previousRound: previousRounds)
				{
					List<ObjectVisitHistory> object_visits = getRoundVisitHistory(previousRound.getId());
					for(ObjectVisitHistory visit: object_visits)
					{
						// Visits with a time and a status below 3 are applied again to this
						// planning with ignoreTimeWindow true, which records them as status 3 or
						// 4.
						if(visit.getVisitDateTime() != null && visit.getStatus() < 3) //Dan is de ander in uitvoering
						{
							isObjectInRound(plannedRoundId, mDatabase.getObjectByRid(visit.getObjectId()),
									Helper.strToDate("yyyy-MM-dd HH:mm:ss", visit.getVisitDateTime()), visit.getLatitude(), visit.getLongitude(), true);
						}
					}
				}
			}
			
			if(create_barcode)
			{
				String created = Helper.dateToString("yyyy-MM-dd HH:mm:ss", startRoundDateTime);
				
				//Sla de het scannen van de startronde barcode op
				storeBarcode("93000001", this.getLastKnownLocation(), round_type, 0, 1, getCurrentInternalRoundId(), answers, created);
			}
			
			RoundType round = getRoundType(round_type);
			if(round != null)
			{
				mAliveNotificationEnabled = round.getNotificationEnabled();
				mAliveNotificationTimeout = round.getNotificationTimeout(); 
			}
			
			CalculateNotificationSettings();
			
			setLastScanId(0);
			
			//Stuur de gebeurtenis ronde start door.
			postMessage(new RoundChangeEvent(6, 0));
		}
		
		
		/**
		 * These overloads default to no rewind and stop code 9.
		 */
		public void performServerSideRondeStop()
		{
			performServerSideRondeStop("");
		}
		
		public void performServerSideRondeStop(String startIntRondeDateTime) {
			performServerSideRondeStop(startIntRondeDateTime, 9);
		}
		
		/**
		 * Stops the round on the server's request. It optionally rewinds visits after
		 * startIntRondeDateTime, checks whether every required visit was met, stores a 93000002
		 * marker for stop code 11, and queues type 28 with the round id. It then closes the round
		 * and resets round state and alive notifications. Codes 11, 12 and 14 also stop the shift,
		 * syncing it for 11 and 12. The code is stored and posted when a round existed or the code
		 * is 11, 12, 14, 16 or 17.
		 */
		public void performServerSideRondeStop(String startIntRondeDateTime, int stopCode) {
			int RoundId = getCurrentRoundId();
			
			boolean AllVisited = true;
			
			if(!startIntRondeDateTime.isEmpty())
			{
				removeRoundHistoryFromTimestamp(RoundId, startIntRondeDateTime);
			}
					
			CurrentRound current_round = getCurrentRoundByRoundId(RoundId);
			if(current_round == null)
			{
				current_round = this.getCurrentRoundByInternalRoundId(this.getCurrentInternalRoundId());	
			}
			
			if(current_round != null)
			{
			
				List<ActiveRoundHistory> active_round_history = getActiveRoundHistory(current_round.getId());
				for(ActiveRoundHistory history_item : active_round_history)
				{
					// A history item short of its required visits clears the completion flag; 2
					// required with 1 inside and 0 outside the contract is short.
					if(history_item.getRequiredVisits() > history_item.getVisitsInContract() + history_item.getVisitsOutContract())
					{
						AllVisited = false;
						break;
					}					
					
				}	
				if(stopCode == 11)
					this.storeBarcode("93000002", this.getLastKnownLocation(), -1, -1, 1, current_round.getId(), new Date(), -1);
		
				try {
						JSONObject jsonobject = new JSONObject();
						jsonobject.put("round_id", RoundId);
						getDatabase().storeSyncObject(jsonobject, 28);
					} catch (JSONException e) {
					Log.e("Repository", e.getMessage(), e);
				}
				
			}
			
			
			long plan_round_id = this.GetCurrentPlannedRoundId();
			if(plan_round_id > 0){
				CloseRound(plan_round_id, new Date(), AllVisited);
			}
			else {
				CloseRoundByRoundId(RoundId, new Date(), AllVisited);
			}
					
					
			
			setLastScanId(-1);
			
			this.setCurrentRoundId(-1);
			this.setCurrentInternalRoundId(-1);
			this.setCurrentRoundTypeId(-1);
			this.storeRoundParameters();
			
			
			mAliveNotificationEnabled = false;
			mAliveNotificationTimeout = 0;
			
			if(stopCode == 14 
					|| stopCode == 11
					|| stopCode == 12)
			{
				// The arguments are noConfirm false, withBarcode true, no terminate and withLogout
				// true, and the shift is synced only for codes 11 and 12.
				this.StopShift(false, true, false, true, stopCode == 12 || stopCode == 11);
			}
			
			//Stuur de gebeurtenis ronde stop door.
			if(current_round != null || stopCode == 11 || stopCode == 12 ||
					stopCode == 14 || stopCode == 16 || stopCode == 17)
			{
				this.getConfig().setServerSideRoundStopEvent(stopCode);
				this.getConfig().store();
				postMessage(new RoundChangeEvent(stopCode, -1));
			}
	
		}
		
		
		
		/**
		 * These overloads default to storeStopScan true, no answers, lastScanNullable and
		 * forceWorkTimeStop false, and no end-round report flags.
		 */
		public void performRondeStop() {
			performRondeStop(null, true, null);
		}
	
		public void performRondeStop(Runnable onFinish) {
			performRondeStop(null, true, onFinish);
		}
		
		public void performRondeStop(Boolean storeStopScan) {
			performRondeStop(null, storeStopScan, null);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Runnable onFinish) {
			performRondeStop(answers,true, onFinish);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Runnable onFinish, boolean lastScanNullable, boolean forceWorkTimeStop) {
			performRondeStop(answers, true, onFinish, lastScanNullable, forceWorkTimeStop);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Runnable onFinish, boolean lastScanNullable, boolean forceWorkTimeStop, boolean reportIsEndRound, boolean reportIsEndRoundAlt) {
			performRondeStop(answers, true, onFinish, lastScanNullable, forceWorkTimeStop, reportIsEndRound, reportIsEndRoundAlt);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Boolean storeStopScan, Runnable onFinish) {
			performRondeStop(answers, storeStopScan, onFinish, false, false);
		}
		
		public void performRondeStop(List<IncidentReportListAnswer> answers, Boolean storeStopScan, Runnable onFinish, boolean lastScanNullable, boolean forceworkTimeStop) {
			performRondeStop(answers, storeStopScan, onFinish, lastScanNullable, forceworkTimeStop, false, false);
		}
		
		/**
		 * Stops the current round locally. It optionally stores the 93000002 marker, which through
		 * storeBarcode first closes an open location. It then checks completion, closes the round
		 * by planned or round id, and clears round, scan and location state. Finally it either
		 * sends the default work time and runs onFinish, or posts round event 13 carrying onFinish
		 * and runs it directly only when the post fails.
		 */
		public void performRondeStop(List<IncidentReportListAnswer> answers, Boolean storeStopScan, Runnable onFinish, boolean lastScanNullable, boolean forceWorkTimeStop, boolean reportIsEndRound, boolean reportIsEndRoundAlt) {
			Log.d("Repository", "Start performRondeStop");
			
			// deviceId holds the server round id of the round being stopped; it is used for the
			// lookups, the closing and the work-time result.
			int deviceId = getCurrentRoundId();
			
			Date ronde_eind = new Date();
			
			if(storeStopScan){
				Log.d("Repository", "rondestop storebarcode");					
				if(reportIsEndRound || reportIsEndRoundAlt)
				{
					RoundDetail lastDetail = getLastRoundDetail();
					if(lastDetail != null)
					{
						Date momentDetail = Helper.strToDate("yyyy-MM-dd HH:mm:ss", lastDetail.getTimestamp());
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(momentDetail);
						// After an end-round report, the stop goes two seconds after the last
						// detail: 14:05:10 gives 14:05:12, so the location stop that storeBarcode
						// adds at 14:05:11 comes before it.
						calendar.add(Calendar.SECOND, 2);
						ronde_eind = calendar.getTime(); 
					}	
				}
				// reportIsEndRound and reportIsEndRoundAlt are passed in the afterLock and
				// noRequiredObjectScan slots.
				storeBarcode("93000002", this.getLastKnownLocation(), -1, -1, 1,getCurrentInternalRoundId(), answers, ronde_eind, reportIsEndRound, reportIsEndRoundAlt);
			}
			
			boolean AllVisited = true;
					
			CurrentRound current_round = getCurrentRoundByRoundId(deviceId);
			if(current_round == null)
				current_round = getCurrentRoundByInternalRoundId(this.getCurrentInternalRoundId());				
			
			
			if(current_round != null)
			{
				
				List<ActiveRoundHistory> active_round_history = getActiveRoundHistory(current_round.getId());
				for(ActiveRoundHistory history_item : active_round_history)
				{					
					if(history_item.getRequiredVisits() > history_item.getVisitsInContract() + history_item.getVisitsOutContract())
					{
						AllVisited = false;
						break;
					}					
				}	
											
			}
			
			long plan_round_id = this.GetCurrentPlannedRoundId();
			
			if(plan_round_id > 0){			
				
				CloseRound(plan_round_id, ronde_eind, AllVisited);			
			}
			else {
				CloseRoundByRoundId(deviceId, ronde_eind, AllVisited);
			}
					
			
			
			setLastScanId(-1);
			this.setCurrentRoundId(-1);
			this.setCurrentInternalRoundId(-1);
			mAliveNotificationEnabled = false;
			mAliveNotificationTimeout = 0;
			
			this.setCurrentLocationId(-1);
			
			Log.d("Repository", "rondestop onfinish runable");			
			
			if(forceWorkTimeStop)
			{
				sendDefaultWorkTimeResult(deviceId);
				if(onFinish != null)
				{
					onFinish.run();
				}
			} else {
	    		if(!postMessage(new RoundChangeEvent(13, (int) deviceId, onFinish, lastScanNullable))){
					if(onFinish != null){
						onFinish.run();
					}
				}
			}			
			
		}

    /**
     * Send the default worktime list, with its item times set for the given round
     * @param  roundId Long ID from the current round
     */
    private void sendDefaultWorkTimeResult(long roundId){
        //First check if worktime is enabled. If it isn't, don't do anything
        if(getConfig().getUserWTEnabled() == 1){
            // Acts only with work time enabled and a default list that has items. Item 0 starts at
            // the round's start and each later item at the previous item's end, so A runs from the
            // round start and B from A's end. The result is posted for storing rather than queued
            // here. The round must exist for the given id.
            WorkTimeListDatasource workTimeListDatasource = new WorkTimeListDatasource(getDatabase());
            WorkTimeList l = workTimeListDatasource.getDefault();
            if(l != null){
                //We have a default list, now we need to get all its items
                WorkTimeListItemDatasource workTimeListItemDatasource = new WorkTimeListItemDatasource(getDatabase());
                List<WorkTimeListItem> workTimeListItems = workTimeListItemDatasource.getItemsForList(l.getRid());
                if (workTimeListItems != null){
                    //get current round, loop through worktime list
                    CurrentRound round = getCurrentRoundByRoundId2(roundId);
                    Date lastDate = round.getStartDateAsDate();
                    for (int i=0; i < workTimeListItems.size(); i++){
                        if (i > 0){
                            lastDate = workTimeListItems.get(i - 1).getEndtime();
                        }
                        workTimeListItems.get(i).setTime(round, lastDate);
                        
                    }
                    //Post event for storing
                    try {
                        postMessage(new WorkTimeListSavedEvent( 1, workTimeListItems, l.getRid(), roundId));
                    } catch (Exception e) {
                        Log.i("Repository", e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Close current record with planning Round ID
     *
     * @param planningRoundId Long ID from the current round
     * @param endDate an endate from when stopping the round
     * @param completed  whether the planning is completed
     */
    public void CloseRound(long planningRoundId, Date endDate, boolean completed) {
        // Closes the round linked to the planning: end date, status 99, completion flag, counters
        // updated, and open visit history closed with code 10. It acts only while
        // mOriginalPlannedRoundId is 0 or more, and it leaves resetting the current ids to the
        // caller.
        long id = mOriginalPlannedRoundId;
        if ( id >= 0) {
            CurrentRound cr = getCurrentRoundByPlanningRoundId(planningRoundId);
            if (cr != null) {
                cr.setEndDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));
                cr.setStatus(99);
                cr.setPlanningCompleted((completed ? 1:0));
                mDatabase.updateCurrentCount(cr);
                mDatabase.closeObjectVisitHistoryForRoundId(cr.getId(), 10);
            }
        }
    }

    /**
     * Close current record with Round ID
     *
     * @param roundId Long ID from the current round
     * @param endDate an endate from when stopping the round
     * @param completed  whether the planning is completed
     */
    public void CloseRoundByRoundId(int roundId, Date endDate, boolean completed) {


        // Same closing as CloseRound, but the round is found by server round id with the internal
        // round as fallback, and here the current, internal and planned ids are reset. Negative
        // ids do nothing.
        if ( roundId >= 0){

            CurrentRound cr = getCurrentRoundByRoundId(roundId);

            if ( cr == null ) {
              cr = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
            }

            if (cr != null) {

                cr.setEndDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));
                cr.setStatus(99);
                cr.setPlanningCompleted((completed ? 1:0));
                mDatabase.updateCurrentCount(cr);
                mDatabase.closeObjectVisitHistoryForRoundId(cr.getId(), 10);

                setCurrentRoundId(-1);
                setCurrentInternalRoundId(-1);
                setCurrentPlannedRoundId(-1);

            }

        }
    }

    /**
     * Get all the previous rounds with the same plannedRoundid
     *
     * @param plannedRoundId Long ID from the current round
     * @return List<CurrentRound>
     */
    private List<CurrentRound> getPreviousRoundsByPlannedRoundId(long plannedRoundId) {
        // All CurrentRound rows with this planned id; performRondeStart replays their visits into
        // the new round.
        return mDatabase.getCurrentRoundsByPlannedRoundId(plannedRoundId);
    }
    
    /**
     * Get the current round record based on the roundId
     *
     * @param roundId is the ID of the current round
     * @return CurrentRound object
     */
    private CurrentRound getCurrentRoundByRoundId(int roundId) {
        return mDatabase.getCurrentRoundByRoundId(roundId);
    }
    
    /**
     * Get the current round record based on the plannedRound
     *
     * @param plannedRoundId is the planned ID from the round
     * @return CurrentRound object
     */
    private CurrentRound getCurrentRoundByPlanningRoundId(long plannedRoundId) {
        
        return mDatabase.getCurrentRoundByPlanningRoundId(plannedRoundId);
        
    }
    
    /**
     * Start location record is reported
     *
     */
    public void performLocationStart() {
        
        // Opens location 0 at the current time, storing and syncing the markers.
        performLocationStart(0, new Date());
        
    }
    
    /**
     * Start location record is reported
     *
     * @param locationId is the location ID
     * @param dateTime is the start time location
     */
    public void performLocationStart(long locationId, Date dateTime) {
        
        performLocationStart(locationId, dateTime, true);
        
    }
    
    /**
     * Acts only during a round that has a previous detail. Unless that detail is a round start or
     * a location stop (93000003 with object -2), the open location is first stopped one second
     * after it. Then a 93000003 with object -1 opens locationId at dateTime. Last scan 10:00:00 at
     * location 12 and a new location at 10:00:04 give a stop at 10:00:01 and a start at 10:00:04.
     */
    public void performLocationStart(long locationId, Date dateTime, boolean storeBarCode) {
        
        if (getCurrentRoundId() >= 0) {
            
            RoundDetail roundDetail = getLastRoundDetail();
            
            if (roundDetail != null) {
                
                if (!roundDetail.getBarcode().equals("93000001") && !roundDetail.getBarcode().equals("000001") && !((roundDetail.getBarcode().equals("93000003") || roundDetail.getBarcode().equals("000003")) && roundDetail.getObjectId() == -2)) {
                    
                    Date d = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundDetail.getTimestamp());
                    
                    Calendar cal = Calendar.getInstance();
                    
                    cal.setTime(d);
                    
                    cal.add(Calendar.SECOND, 1);
                    
                    
                    storeBarcode("93000003", getLastKnownLocation(), -2, getCurrentLocationId(), 1, getCurrentInternalRoundId(), cal.getTime(), storeBarCode);
                    
                    setCurrentLocationId(-1); // Previous location was present
                    
                }
                
                storeBarcode("93000003", getLastKnownLocation(), -1, locationId, 1, getCurrentInternalRoundId(), dateTime, storeBarCode);
                
            }
            
        }
        
    }
    
    public void performLocationStop() {
        
        performLocationStop(new Date());
        
    }
    
    public void performLocationStop(Date dateTime) {
        
        performLocationStop(dateTime, true);
        
    }
    
    /**
     * Stores the location-stop marker for the current location and clears it. It also sets the
     * round type to -1, so getCurrentRoundTypeId reads -1 afterwards. Does nothing without a
     * round.
     */
    public void performLocationStop(Date dateTime, boolean storeBarCode) {
        
        if (getCurrentRoundId() < 0) {
            return;
        }
        
        storeBarcode("93000003", getLastKnownLocation(), -2, getCurrentLocationId(), 1, getCurrentInternalRoundId(), dateTime, storeBarCode);
        
        mCurrentRoundType = -1;
        
        setCurrentLocationId(-1);
        
    }
    
    /**
     * Get a list of roundtypes
     *
     * @return List<RoundType> object
     */
    public List<RoundType> GetRoundTypes() {
        
        return GetRoundTypes(false);
        
    }
    
    public List<RoundType> GetRoundTypes(boolean skipPositionReport) {
        
        return mDatabase.getRoundTypes(skipPositionReport, -1);
        
    }
    
    /**
     * Get a list of reporttypes
     *
     * @return List<RoundType> object
     */
    public List<RoundType> GetReportTypes() {
        
        return GetReportTypes(false);
        
    }
    
    public List<RoundType> GetReportTypes(boolean skipPositionReport) {
        
        return GetReportTypes(skipPositionReport, -1);
        
    }
    
    public List<RoundType> GetReportTypes(boolean skipPositionReport, int roundTypeId) {
        
        return mDatabase.getReportTypes(skipPositionReport, roundTypeId);
        
    }
    
    public int getCurrentRoundTypeId() {
        Log.d("Repository", "Current round type according to repository: " + mCurrentRoundType);
        return mCurrentRoundType;
        
    }
    
    /**
     * Returns an empty string when the label id is unknown; getAttentionDiscription does the same
     * for the description.
     */
    public String getAttentionLabel(int Rid) {
        
        AttentionLabel attentionLabel = getDatabase().getAttentionLabel(Rid);
        
        if (attentionLabel != null) {
            
            return attentionLabel.getName();
            
        } else {
            
            return "";
            
        }
        
    }
    
    public String getAttentionDiscription(int Rid) {
        
        AttentionLabel attentionLabel = getDatabase().getAttentionLabel(Rid);
        
        if (attentionLabel != null) {
            
            return attentionLabel.getDescription();
            
        } else {
            
            return "";
            
        }
        
    }
    
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime) {
        
        double latitude = 0.0;
        double longitude = 0.0;
        
        Location location = getLastKnownLocation();
        
        if (location != null) {
            
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            
        }
        
        return isObjectInCurrentRound(object, dateTime, latitude, longitude);
        
    }
    
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime, UUID report_guid) {
        
        double latitude = 0.0;
        double longitude = 0.0;
        
        Location location = getLastKnownLocation();
        
        if (location != null) {
            
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            
        }
        
        return isObjectInCurrentRound(object, dateTime, latitude, longitude, report_guid);
        
    }
    
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude) {
        
        return isObjectInCurrentRound(object, dateTime, latitude, longitude, null);
        
    }
    
    /**
     * Visits are checked only for a planned round with a current round id of 0 or more. In every
     * other case the object counts as part of the round and true is returned.
     */
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, UUID report_guid) {
        
        if (GetCurrentPlannedRoundId() > 0) {
            
            if (getCurrentRoundId() >= 0) {
                
                long plannedRoundId = GetCurrentPlannedRoundId();
                
                return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, report_guid);
                
            }
            
        } else {
            
            return true;
            
        }
        
        return true;
        
    }
    
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude) {
        
        return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, false, null);
        
    }
    
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, UUID report_guid) {
        
        return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, false, report_guid);
        
    }
    
    
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, boolean ignoreTimeWindow) {
        
        return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, ignoreTimeWindow, null);
        
    }
    
    /**
     * Marks a visit for the object in the round of this planning. It returns false only for a null
     * object or when no round exists; every other path returns true, matched or not. The first
     * pass marks the first unvisited row (status 0, no time) as 1 inside its window or 2 outside,
     * or 3 and 4 with ignoreTimeWindow. If the object has rows but all were visited, a second pass
     * upgrades an in-window status-2 row to 1 or 3, or adds the report guid to in-window rows that
     * lack one.
     */
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, boolean ignoreTimeWindow, UUID report_guid) {

        boolean objectFound = false;
        boolean objectHandled = false;

        if(object == null) return false;

        CurrentRound round = getCurrentRoundFromPlannedRoundId(plannedRoundId);

        if (round == null) {

            return false;

        } else {

            List< ObjectVisitHistory > objectVisitHistorys = getRoundVisitHistory(round.getId());

            for (ObjectVisitHistory history:objectVisitHistorys) {

                if((!objectFound || !objectHandled) && history.getObjectId() == object.getRid()) {

                    objectFound = true;

                    Calendar now = Calendar.getInstance();

                    now.setTime(dateTime);

                    // Minutes since midnight. For a Monday planning checked on Tuesday at 01:30
                    // this gives 90 + 1440 = 1530, matching windows stored past midnight.
                    int timestamp = now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60;

                    int day = now.get(Calendar.DAY_OF_WEEK);

                    PlanningRound planningRound = getPlannedRound(plannedRoundId);

                    // A planning day earlier in the week, or a Saturday planning checked on
                    // Sunday, means the check falls on the following day, so a day's minutes are
                    // added.
                    if(planningRound != null && (planningRound.getDay() < day || (planningRound.getDay() == 7 && day == 1))) {

                        timestamp += 1440;

                    }

                    if(history.getStartTime() <= timestamp && history.getEndTime() >= timestamp) {

                        if(history.getStatus() == 0 && history.getVisitDateTime() == null) {

                            setObjectVisitHistory(history, dateTime, (ignoreTimeWindow ? 3 : 1), latitude, longitude, report_guid);

                            objectHandled = true;

                        }

                    } else {

                        if(history.getStatus() == 0 && history.getVisitDateTime() == null) {

                           setObjectVisitHistory(history, dateTime, (ignoreTimeWindow ? 4 : 2), latitude, longitude, report_guid);

                           objectHandled = true;

                        }

                    }
                    
                }

            }

            // The object was found but not handled yet, check all records that match objectId
            if(objectFound && !objectHandled) {

                for (ObjectVisitHistory history:objectVisitHistorys) {

                    if(history.getObjectId() == object.getRid()) {

                        Calendar now = Calendar.getInstance();

                        now.setTime(dateTime);

                        int timestamp = now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60;

                        int day = now.get(Calendar.DAY_OF_WEEK);

                        PlanningRound planningRound = getPlannedRound(plannedRoundId);

                        if(planningRound != null && (planningRound.getDay() < day || (planningRound.getDay() == 7 && day == 1))) {

                            timestamp += 1440;

                        }

                        if(history.getStartTime() <= timestamp && history.getEndTime() >= timestamp) {

                            if(!objectHandled && history.getStatus() == 2) {

                                setObjectVisitHistory(history, dateTime, (ignoreTimeWindow ? 3 : 1), latitude, longitude, report_guid);

                                objectHandled = true;

                            } else {

                                if(report_guid != null && history.getReportGuid() == null) {

                                    setObjectVisitHistoryReportGuid(history, report_guid);

                                }

                            }

                        }

                    }

                }

            }

        }

        return true;

    }
    
    public long GetCurrentPlannedRoundId() {
        
        return mPlannedRoundId;
        
    }
    
    public long GetCurrentOriginalPlannedRoundId() {
        
        return mOriginalPlannedRoundId;
        
    }
    
    /**
     * Guid of the internal round, or null when the id is -1 or the row is missing.
     */
    public UUID getCurrentRoundGuid() {
        
        if (getCurrentInternalRoundId() > -1) {
            
            CurrentRoundDatasource currentRoundDataSource = new CurrentRoundDatasource(getDatabase());
            
            CurrentRound currentRound = currentRoundDataSource.getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
            
            if (currentRound != null) {
                
                return currentRound.getGuid();
                
            }
            
        }
        
        return null;
        
    }
    
    //HELPERS FOR Notifications
    
    public long GetLastNotificationWindow() {
        
        // Plain accessors for the notification window fields, all in minutes since midnight.
        return mLastNotificationWindow;
        
    }
    
    public void SetLastNotificationWindow(long lastNotificationWindow) {
        
        mLastNotificationWindow = lastNotificationWindow;
        
    }
    
    public long GetNextNotificationWindow() {
        
        return mNextNotificationWindow;
        
    }
    
    public void SetNextNotificationWindow(long nextNotificationWindow) {
        
        mNextNotificationWindow = nextNotificationWindow;
        
    }
    
    public long GetNotificationTimeout() {
        
        return mAliveNotificationTimeout;
        
    }
    
    public void SetNotificationTimeout(long notificationTimeout) {
        
        mAliveNotificationTimeout = notificationTimeout;
        
    }
    
    public long GetNotificationWindow() {
        
        return mNotificationWindow;
        
    }
    
    public void SetNotificationWindow(long notificatieWindow) {
        
        mNotificationWindow = notificatieWindow;
        
    }
    
    public void SetNextNotificationLimit(long notificaton) {
        
        mNextNotificationLimit = notificaton;
        
    }
    
    public long GetNextNotificationLimit() {
        
        return mNextNotificationLimit;
        
    }
    
    /**
     * True while now lies in the inclusive range from the window start to the limit; with 610 and
     * 615, 10:10 through 10:15 qualify.
     */
    public boolean InWindow() {
        
        long currentOffset = GetCurrentOffset();
        
        if (currentOffset >= mNextNotificationWindow && currentOffset <= mNextNotificationLimit) {
            
            return true;
            
        }
        
        return false;
        
    }
    
    /**
     * Minutes since midnight; 14:30 gives 870.
     */
    public int GetCurrentOffset() {
        
        Calendar calendar = Calendar.getInstance();
        
        int hours = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        
        int minutes = calendar.get(Calendar.MINUTE);
        
        int currentOffset = hours + minutes;
        
        return currentOffset;
        
    }
    
    /**
     * Sets the next alive-notification limit to the next multiple of the timeout after now, and
     * opens the window that many minutes before it. Defaults are a 5-minute window and a 15-minute
     * timeout, which also avoids a modulo by zero. At 10:07, 607 + 15 = 622 and 622 - 7 = 615
     * (10:15), so the window starts at 610. At exactly 10:15 the limit becomes 630, and near
     * midnight it can reach 1440.
     */
    public void CalculateNotificationSettings() {
        
        if (mNotificationWindow == 0) {
            
            mNotificationWindow = 5;
            
        }
        
        if (mAliveNotificationTimeout == 0) {
            
            mAliveNotificationTimeout = 15;
            
        }
        
        Calendar calendar = Calendar.getInstance();
        
        int hours = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        
        int minutes = calendar.get(Calendar.MINUTE);
        
        int currentOffset = hours + minutes;
        
        long offset = currentOffset + mAliveNotificationTimeout;
        
        offset = offset - (offset % mAliveNotificationTimeout);
        
        mNextNotificationLimit = offset;
        
        mNextNotificationWindow = mNextNotificationLimit - mNotificationWindow;
        
    }
    
    //Helpers for NFC    
    public void storeObjectNFC(com.fenvelio.sintom.dao.Object object, String nfcId, Location location) {
        
        // Saves the NFC id on the object locally, then queues it as type 7 with the position and
        // requests a sync. location must be non-null; otherwise the exception is logged and the
        // local change stays unqueued.
        try {
            
            mDatabase.setObjectNFC(object, nfcId);
            
            JSONObject nfcSyncObject = new JSONObject();
            nfcSyncObject.put("object_id", object.getRid());
            nfcSyncObject.put("nfccode", nfcId);
            nfcSyncObject.put("latitude", location.getLatitude());
            nfcSyncObject.put("longitude", location.getLongitude());
            nfcSyncObject.put("user_id", getUserId());
            
            Log.i("Repository", nfcSyncObject.toString());
            
            //Save the send to cache
            mDatabase.storeSyncObject(nfcSyncObject, 7);
            
            requestQueueSync(false, false, true);
            
        } catch (Exception e) {
            
            Log.e("Repository", e.getMessage(), e);
            
        }
        
    }
    
    /**
     * Sets the round type and derives two flags from it. The quick report type is set only when
     * the type names one that exists as a report type, else -1. The shift-report flag is set when
     * the incident setting is "1" and a shift-report list exists for the type.
     */
    public void setCurrentRoundTypeId(int roundTypeId) {

        mCurrentRoundType = roundTypeId;

        RoundType roundType = getRoundType((long) mCurrentRoundType);

        mCurrentQuickReportType = -1;

        if (roundType != null && roundType.getQuickReportTypeId() > -1) {

            RoundType reportType = getReportType(roundType.getQuickReportTypeId());

            if (reportType != null) {

                mCurrentQuickReportType = roundType.getQuickReportTypeId();

            }

        }

        mCurrentRoundTypeHasDRShiftReport = false;

        Setting setting = getSetting("SETTING_INCIDENT_RAPPORT");

        if (setting != null && setting.getValue().equals("1")) {

            if (getIncidentReportListForShiftReportWithType(roundTypeId) != null) {

                mCurrentRoundTypeHasDRShiftReport = true;

            }

        }

    }

    public long getCurrentQuickReportType() {
        return mCurrentQuickReportType;
    }

    public boolean getCurrentRoundTypeHasDRShiftReport() {
        return mCurrentRoundTypeHasDRShiftReport;
    }

    /**
     * Queues the answers through storeShiftReport(String), so the value passed as round_id is sent
     * as the shift guid; the callers in this class pass the shift guid string. Null does nothing.
     */
    public void setReportAnswersForShift(List<IncidentReportListAnswer> IncidentAnswerList, String round_id) {
        if (IncidentAnswerList != null) {
            try {
                JSONArray answerList = new JSONArray();

                for (IncidentReportListAnswer answer:IncidentAnswerList) {

                    JSONObject obj = new JSONObject();

                    obj.put("list_id", answer.getListId());

                    obj.put("list_item_id", answer.getListItemId());

                    obj.put("custom_id", answer.getCustomId());

                    obj.put("question", answer.getListItem().getQuestion());

                    obj.put("answer", URLEncoder.encode(answer.getAnswer(), "UTF-8"));

                    obj.put("answer_id", answer.getAnswerId());

                    answerList.put(obj);
                }

                JSONObject shiftReport = new JSONObject();

                shiftReport.put("shift_report_answers", answerList);

                storeShiftReport(round_id, IncidentAnswerList);

            } catch (JSONException e) {

                Log.e("Repository", e.getMessage(), e);

            } catch (UnsupportedEncodingException e) {

                Log.e("Repository", e.getMessage(), e);

            }
        }
    }

    /**
     * Stores the answers on the current round (found by server id, then internal id) as
     * shift_report_answers JSON, and queues them as a shift report with the server round id. A
     * current round must exist; null answers do nothing.
     */
    public void setCurrentRoundShiftReportAnswers(List<IncidentReportListAnswer> IncidentAnswerList) {
        try {
            CurrentRound round = getCurrentRoundByRoundId(getCurrentRoundId());

            if(round == null) {
                round = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
            }

            if(IncidentAnswerList != null) {
                JSONArray answerList = new JSONArray();

                for (IncidentReportListAnswer answer:IncidentAnswerList) {
                    answerList.put(answer.getAsJson());
                }

                JSONObject shiftReport = new JSONObject();

                shiftReport.put("shift_report_answers", answerList);

                round.setShiftReportAnswers(shiftReport.toString());

                CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(mDatabase);

                currentRoundDatasource.updateItem(round.getId(), round);

                storeShiftReport(round.getRoundId(), IncidentAnswerList);
            }
        } catch (JSONException e) {

            Log.e("Repository", e.getMessage(), e);

        }
    }

    /**
     * Rebuilds the answers stored by setCurrentRoundShiftReportAnswers, with list id, list item
     * and URL-decoded answer. Returns null without a round or stored answers; on malformed JSON it
     * returns null or the items read so far.
     */
    public List<IncidentReportListAnswer> getCurrentRoundShiftReportAnwers() {
        CurrentRound round = getCurrentRoundByRoundId(getCurrentRoundId());

        if(round == null) {
            round = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
        }

        List<IncidentReportListAnswer> incidentReportAnswerList = null;

        if(round != null && round.getShiftReportAnswers() != null) {
            try {
                JSONObject shiftReport = new JSONObject(round.getShiftReportAnswers());

                incidentReportAnswerList = new ArrayList<IncidentReportListAnswer>();

                JSONArray answerList = shiftReport.getJSONArray("shift_report_answers");

                for (int i = 0; i < answerList.length(); i++) {
                    JSONObject obj = answerList.getJSONObject(i);

                    IncidentReportListAnswer answer = new IncidentReportListAnswer();
                    answer.setListId(obj.getLong("list_id"));

                    IncidentReportListItemDatasource datasource = new IncidentReportListItemDatasource(mDatabase);

                    answer.setListItem(datasource.getItem(obj.getLong("list_item_id")));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        answer.setAnswer(URLDecoder.decode(obj.getString("answer"), StandardCharsets.UTF_8)); //From API 33 on the Charset overload is used
                    } else {
                        answer.setAnswer(URLDecoder.decode(obj.getString("answer"), "UTF-8"));
                    }

                    incidentReportAnswerList.add(answer);

                }

                return incidentReportAnswerList;

            } catch (JSONException e) {

                Log.e("Repository", e.getMessage(), e);

                return incidentReportAnswerList;

            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return incidentReportAnswerList;
    }


    /**
     * Queue work time items for synchronisation
     */
    public void sendWorkTimeListResult(List<WorkTimeListItem> workTimeListItems, long listId, long roundId) {
        // Queues the timed work items of a round as one type 18 record; a null list sends an empty
        // work_time_items array.
        try {
            JSONObject body = new JSONObject();

            body.put("round_id", roundId);
            body.put("list_id", listId);

            JSONArray workTimeListItemsJson = new JSONArray();

            if (workTimeListItems != null) {
                for (WorkTimeListItem item : workTimeListItems) {
                    JSONObject workTimeListItemRow = new JSONObject();

                    workTimeListItemRow.put("list_id", item.getListId());
                    workTimeListItemRow.put("list_item_id", item.getId());
                    workTimeListItemRow.put("task_name", item.getTaskName());
                    workTimeListItemRow.put("starttime", item.getStarttimeAsDateTimeString());
                    workTimeListItemRow.put("endtime", item.getEndtimeAsDateTimeString());

                    workTimeListItemsJson.put(workTimeListItemRow);
                }
            }

            body.put("work_time_items", workTimeListItemsJson);

            // 18: sync object type for work time list items
            mDatabase.storeSyncObject(body, 18);

            requestQueueSync(false, false,true);

        } catch (Exception ex) {
            com.fenvelio.sintom.tools.Log.e("Repository", ex.getMessage(), ex);
        }
    }

    /*
        Check if there are planned rounds in the database
     */
    public boolean hasPlannedRounds() {
        // Works directly on mDatabase, so the database must already be initialized.
        int count = mDatabase.getPlannedRoundCount();
        com.fenvelio.sintom.tools.Log.i("Repository", "Planned Rounds: " + count );
        return count > 0;
    }

    public Cursor getPlannedRounds() {
        return mDatabase.getPlannedRounds();
    }

    public Cursor getPlannedRounds2(int day, long listId, boolean surveillantRounds) {

        return mDatabase.getPlannedRounds2(day, listId, surveillantRounds);

    }

    /**
     * Post a round change event for the current round
     */
    public void performRondeChange() {
        RoundChangeEvent roundChangeEvent = new RoundChangeEvent(6,getCurrentRoundId());
        postMessage(roundChangeEvent);
    }

    /**
     * Haal ronden op die op basis van de tijd kiesbaar zijn door de opdrachtnemer.
     * Ronden kunnen eerder gekozen worden of nog een uurtje nadat de ronde over tijd is
     */
    public ArrayList<ChooseRoundObject> getPlannedRoundsForList(long listId, boolean includeVisibleInApp) {

        // Builds the list of rounds the user may pick now. All times are minutes within the week,
        // with Sunday 00:00 as 0: Tuesday (3) at 09:15 is 555 + 2 × 1440 = 3435. Each cursor row
        // becomes a ChooseRoundObject with start, end and duration from fixed times or its
        // contracts. It is kept only if it falls inside the allowed window and hasn't already run.
        // The result is sorted by day, with the weekend wrap, then by start.
        ArrayList<ChooseRoundObject> rounds = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);

        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int daytime = hour * 60 + minute;
        int weektime = daytime + ((day - 1) * 1440);

//      laat ronden zien voor 1 uur eerder.
        int preTime = 60;

        Cursor cursor = getPlannedRounds2(day,listId,includeVisibleInApp);

        if (cursor != null) {
            try {

                //configurable pre-time
                Setting preTimeSetting = getSetting("SETTING_APP_DISPLAY_PLANNING");
                if (preTimeSetting != null) {
                    preTime = Integer.parseInt(preTimeSetting.getValue());
                }

                if (preTime < 15) {
                    preTime = 60;
                }

                if (!cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ChooseRoundObject item = new ChooseRoundObject();
                        item.setStartDay(cursor.getInt(cursor.getColumnIndexOrThrow("day")));
                        item.setRoundId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        item.setRoundName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                        item.setRoundType(cursor.getInt(cursor.getColumnIndexOrThrow("round_type")));
                        item.setRoundTypeName(cursor.getString(cursor.getColumnIndexOrThrow("round_type_name")));

                        item.setSurveillantVisible(getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("surveillant_id")));
                        item.setVehicleVisible(getVehicleId() > 0 && getVehicleId() == cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_id")));
                        item.setRejectedVisible(cursor.getInt(cursor.getColumnIndexOrThrow("planning_rejected_by")) > 0);

                        // ronde kan alleen gekozen worden als het niet de huidige ronde is.
                        int roundIsCurrentRound = 1;

                        //kijk naar de currentroundsqueue en controleer of deze ronde mogelijk al bezig is geweest.
                        if (getCurrentRoundId() > -1) {
                            CurrentRound current = getCurrentRoundByRoundId(getCurrentRoundId());
                            if (current != null && current.getPlannedRoundId() == item.getRoundId()) {
                                roundIsCurrentRound = 0;
                            }
                        }

                        // ook als een ronde kan worden hervat (deze is niet nog beschikbaar)
                        // dan moet deze wel weer beschikbaar worden.
                        boolean hasUnFinishedPlanning = false;

                        // rondes kunnen hervat worden indien deze is geknipt tijdens het werk
                        // dit kunnen we bepalen indien de laatste ingang van een planning_completed
                        // boolean of waarde heeft.

                        String planning_completed = cursor.getString(cursor.getColumnIndexOrThrow("planning_completed"));
                        if (planning_completed != null) {
                            List<String> completionStates = Arrays.asList(planning_completed.split(",", -1));
                            if (!completionStates.isEmpty()) {
                                String isCompleted = completionStates.get(completionStates.size() - 1);
                                hasUnFinishedPlanning = isCompleted.equalsIgnoreCase("0");
                            }
                        }

                        item.setUncompletedPlanning(hasUnFinishedPlanning);

                        Log.i("Repository", "" + cursor.getInt(cursor.getColumnIndexOrThrow("surveillant_id")));

                        // als de vaste start en duur is ingevuld dan hebben we geen contracten nodig.
                        int timesRun = cursor.getInt(cursor.getColumnIndexOrThrow("current_count"));
                        int startTime = cursor.getInt(cursor.getColumnIndexOrThrow("alt_start"));
                        int timeSpan = cursor.getInt(cursor.getColumnIndexOrThrow("alt_span"));

                        // With no fixed start (-1, or start and span both 0), the window is
                        // derived from the contracts.
                        if (startTime == -1 || (startTime == 0 && timeSpan == 0)) {

                            // indien geregistreerde starttijd niet gezet is, probeer deze te bepalen obv de contracten.
                            List<PlanningContract> contracts = getPlannedRoundContracts(cursor.getInt(cursor.getColumnIndexOrThrow("id")));

                            Log.i("Repository", contracts.size() + " contracts loaded");

                            if (!contracts.isEmpty()) {
                                int start = 10080;
                                int end = -1;

                                //get earliest start and latest end
                                for (PlanningContract contract : contracts) {
                                    // Contracts on the previous or next day shift by ±1440 so they
                                    // stay relative to the round's day. For a Tuesday round, 22:00
                                    // for 60 min and Wednesday 01:00 for 120 min become 4200–4260
                                    // and 4380–4500 in week minutes. That gives start 4200, end
                                    // 4500 and duration 300, shown as 22:00 to 03:00.
                                    int contractRelativeStart = (int) contract.getStartTime();

                                    //this is for checking if the contracts start late at night start on the previous day?!
                                    int currentday = item.getStartDay();
                                    int checkNextDay = currentday + 1;
                                    if (checkNextDay > 7) {
                                        checkNextDay = 1;
                                    }
                                    int checkPrevDay = currentday - 1;
                                    if (checkPrevDay < 1) {
                                        checkPrevDay = 7;
                                    }

                                    if (contract.getContractDay() != currentday) {

                                        //check of de tijd van 1 contract in het huidige cq vorige etc. valt.
                                        // zo ja, verander de contracttijden naar relatieve omschrijving.
                                        if (contract.getContractDay() == checkPrevDay) {
                                            contractRelativeStart -= (24 * 60);
                                        } else if (contract.getContractDay() == checkNextDay) {
                                            contractRelativeStart += (24 * 60);
                                        }
                                    }

                                    Log.i("Repository", "Start: " + contractRelativeStart);
                                    int contractStart = contractRelativeStart + ((item.getStartDay() - 1) * 1440);
                                    int contractend = (int) (contractStart + contract.getTimeSpan());
                                    Log.i("Repository", "Weekstart: " + contractStart);

                                    start = Math.min(start, contractStart);
                                    end = Math.max(end, contractend);
                                }

                                // bereken duur nu
                                int totalSpan = end > start ? end - start : end + 1440 - start;

                                item.setStartTime(start % 1440);
                                item.setEndTime(end % 1440);
                                item.setDuration(totalSpan);
                            } else {
                                roundIsCurrentRound = 0;
                            }

                        } else {
                            item.setStartTime(startTime);
                            item.setEndTime((startTime + timeSpan) % 1440);
                            item.setDuration(timeSpan);
                        }

                        // controleer nu of er tijd is om deze te doen..
                        // vanaf de pre-time van te voren,
                        // tot een uur na tijd.
                        int weekday = (item.getStartDay() - 1) * 1440;
                        int startDM = item.getStartTime() + weekday;
                        int itemEnd = item.getDuration() + startDM;

                        Log.d("Repository", "item: " + item.getRoundName() + ", Day: " + item.getStartDay() + ", Start: " + startDM + ", end:" + itemEnd + ", dayminute:" + daytime + "duration: " + item.getDuration() + ", weekminute: " + weektime + ", pretime: " + preTime);


                        // Round type 1 may be picked from 60 minutes before its start until its
                        // end; other types from preTime before the start until 60 minutes after
                        // the end. The Saturday and Sunday pairs handle the week wrap: a Sunday
                        // round seen on Saturday lies in next week, and a Saturday round seen on
                        // Sunday lies in last week.
                        if (item.getStartDay() < day) {

                            // tijd die nog niet verstreken is?
                            if (day != 7 || item.getStartDay() != 1) {
                                if (item.getRoundType() == 1) {
                                    if (weektime > itemEnd) {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if (weektime > itemEnd + 60) {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            } else {
                                if (item.getRoundType() == 1) {
                                    if ((weektime + preTime) / 10080 > 0 && startDM <= (weektime + 60) % 10080) {
                                        //nothing
                                    } else {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if ((weektime + preTime) / 10080 > 0 && startDM <= ((weektime + preTime) % 10080)) {
                                        //nothing
                                    } else {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            }
                        } else if (item.getStartDay() > day) {

                            if (day != 1 || item.getStartDay() != 7) {
                                if (item.getRoundType() == 1) {
                                    //List Maintenance kun je 1 uur van te voren kiezen
                                    if (startDM > (weektime + 60) % 10080) {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if (startDM > (weektime + preTime) % 10080) {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            } else {
                                if (item.getRoundType() == 1) {
                                    if ((weektime > itemEnd % 10080)) {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if ((weektime > (itemEnd + 60) % 10080 || (itemEnd + 60) % 10080 > 1440)) {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            }

                        } else { // start day is current day

                            if (item.getRoundType() == 1) {
                                if (startDM > (weektime + 60) % 10080 || weektime > itemEnd) {
                                    roundIsCurrentRound = 0;
                                }
                            } else {
                                // Same-day example for a type other than 1, with preTime 60: a
                                // Tuesday round at 10:00 for 120 min spans 3480–3600. At 09:15
                                // (3435) it is offered because 3480 ≤ 3495; at 08:00 (3360) it is
                                // not, nor after 13:00 (3660).
                                if (weektime > itemEnd + 60 || startDM > weektime + preTime) {
                                    roundIsCurrentRound = 0;
                                }
                            }
                        }

                        if (roundIsCurrentRound != 0)
                            Log.d("ChooseRound", "ADD ITEM DM:" + item.getRoundName() + ", Day: " + item.getStartDay() + ", Start: " + startDM + ", end:" + itemEnd + ", dayminute:" + daytime + ", duration: " + item.getDuration() + ", weekminute: " + weektime + ", pretime: " + preTime);
                        else
                            Log.d("ChooseRound", "IGNORE ITEM DM:item: " + item.getRoundName() + ", Day: " + item.getStartDay() + ", Start: " + startDM + ", end:" + itemEnd + ", dayminute:" + daytime + "duration: " + item.getDuration() + ", weekminute: " + weektime + ", pretime: " + preTime);


                        // A round that already ran is dropped unless its last run was left
                        // unfinished.
                        if (timesRun > 0 && !hasUnFinishedPlanning) {
                            Log.d("Chooseround", "Deze ronde is al gedaan vandaag");
                            roundIsCurrentRound = 0;
                        } else {
                            Log.d("Chooseround", "Deze ronde is nog niet volledig afgerond.");
                        }

                        if (roundIsCurrentRound == 1) {
                            rounds.add(item);
                        }
                        cursor.moveToNext();
                    }

                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        final int today = day;
        // On Saturday a Sunday round (difference -6) sorts after Saturday ones, and on Sunday a
        // Saturday round (+6) sorts first; within a day the earlier start comes first.
        Collections.sort(rounds, (t1, t2) -> {

            int result = t1.getStartDay() - t2.getStartDay();

            //als het vandaag zaterdag is, valt zondag later op de dag.

            if (today == 7) {

                if (result < -2) return +1;
                if (result > 2) return -1;

            } else if (today == 1) {

                if (result > 2) return -1;
                if (result < -2) return +1;

            }

            if (result == 0) {
                //als op dezelfde dag, dan kijk naar startijd.
                return t1.getStartTime() - t2.getStartTime();
            }

            return result;
        });

        return rounds;
    }

    /**
     * Cancels the sync task with interruption, clears the synchronizing flag, drops all data and
     * resets the round ids.
     */
    public void ClearDatabase() {

        if (syncTask != null)
            syncTask.cancel(true);
        mSynchronizing = false;

        getDatabase().dropAllData(false);

        setCurrentInternalRoundId(-1);
        setCurrentRoundId(-1);
        setCurrentPlannedRoundId(-1);
    }

    /**
     * Destroys Config with logout before deleting the database file; returns whether the file was
     * deleted.
     */
    public static boolean ForceDeleteDatabase(Context context) {

        //call config, and force database cleanup.
        Config.getInstance(context).destroy(true);
        return context.deleteDatabase(Database.getDatabaseName());
    }

    public static boolean DeleteDatabase(Context context) {
        return context.deleteDatabase(Database.getDatabaseName());
    }

    /**
     * Deletes the cache folder recursively. It needs an existing instance because it reads the
     * singleton's context.
     */
    public static boolean ForceDeleteImageCache() {
        String folderPath = Helper.imagePath(repository.mContext, "sintomcache/");
        return Helper.recursiveDelete(new File(folderPath));
    }

    /**
     * Starts the cleanup asynchronously and returns 0 at once.
     */
    public int CleanupImageCache() {

        new AsyncCleanupTask(repository).execute("");

        return 0;
    }

    /**
     * Remove all messages from the database
     */
    public void ClearMessages() {

        // Does nothing while no database handle exists.
        if (mDatabase != null) {
            mDatabase.deleteAll("message");
        }
    }

    /**
     * Remove all remaining data that is queued to be sent to the server.
     */
    public void ClearSyncQueue(Context context) {

        if (mDatabase != null) {
            mDatabase.clearSyncQueue();
        }
    }

    public PlanningRound getPlannedRound(long id) {
        return mDatabase.getPlannedRound(id);
    }

    public PlanningRound getPlannedRoundbyOriginalRoundId(long roundId) {
        return mDatabase.getPlannedRoundByRid(roundId);
    }

    public List<PlanningContract> getPlannedRoundContracts(long roundId) {
        return mDatabase.getPlannedRoundContracts(roundId);
    }

    public List<ObjectVisitHistory> getRoundVisitHistory(long roundId) {
        return mDatabase.getRoundVisitHistory(roundId);
    }

    /*
    get all objects for the round,
    in order to include all the required information in one.

    We need to support multiple colliding locations inside one round.
    For this example we have to show all objects inside Gorinchem, except for the two in Heukelom

    V Section
    V Brug
    V gemaal Meliskerk
    V Beun
    V Pomp
    V Rider Gorinchem
    V Rural rider Heukelom
    V wing mark Heukelom

     */
    public List<com.fenvelio.sintom.dao.Object> getRoundObjects(long roundId) {

        // Collects the objects of every contract of a planned round and tags each with its
        // contract. Duplicates are dropped only for the same object in the same contract, so an
        // object in two contracts appears twice. Returns null when the planned round is unknown.
        com.fenvelio.sintom.dao.PlanningRound round = getPlannedRound(roundId);

        if (round == null)
            return null;

        List<PlanningContract> contracts = getPlannedRoundContracts(round.getRid());

        List<com.fenvelio.sintom.dao.Object> objects = new ArrayList<>();

        for (PlanningContract planningContract : contracts) {
            List<com.fenvelio.sintom.dao.Object> contractObjects = null;

            if (planningContract.getObjectSelectionType() == 0)
                contractObjects = getContractObjects(planningContract.getRid());
            else
                contractObjects = getLocationObjects(planningContract.getLocationId());

            if (contractObjects == null)
                continue;

            for (com.fenvelio.sintom.dao.Object object : contractObjects) {
                object.setPlanningContract(planningContract);
                object.setLocationContractId(planningContract.getId());

                boolean hasDoubleEntry = false;
                for (com.fenvelio.sintom.dao.Object existing : objects) {
                    if (existing.getRid() == object.getRid()
                            && existing.getLocationContractId() == object.getLocationContractId()) {
                        hasDoubleEntry = true;
                        break;
                    }
                }

                if (!hasDoubleEntry)
                    objects.add(object);
            }
        }

        return objects;
    }

    private List<com.fenvelio.sintom.dao.Object> getLocationObjects(long locationId) {
        return mDatabase.getLocationObjects(locationId);
    }

    private List<com.fenvelio.sintom.dao.Object> getContractObjects(long planningRid) {
        return mDatabase.getContractObjects(planningRid);
    }


    /****************************************************************/
    /*  SHIFT AND ROUND TABLE METHODS                               */
    /****************************************************************/

    public void setCurrentPlannedRoundId(long plannedRoundId) {
        // Sets the planned id and, when the database opens, the original rid (0 when the row is
        // missing). When the database can't open, the old original id stays.
        mPlannedRoundId = plannedRoundId;

        if (TryDatabaseOpen()) {

            PlanningRound round = getPlannedRound(mPlannedRoundId);

            long originalRid = 0;

            if (round != null) {
                originalRid = round.getRid();
            }

            mOriginalPlannedRoundId = originalRid;
        }
    }

    public CurrentRound getCurrentRound() {
        return mDatabase.getCurrentRoundByRoundId(getCurrentRoundId());
    }

    public CurrentRound getCurrentRoundFromPlannedRoundId(long plannedRoundId)
    {
        return mDatabase.getCurrentRoundByPlanningRoundId(plannedRoundId);
    }

    public CurrentRound getCurrentRoundByRoundId(long id) {
        return mDatabase.getCurrentRoundByRoundId((int) id);
    }

    public CurrentRound getCurrentRoundByRoundId2(long id) {
        return mDatabase.getCurrentRoundByRoundId2((int) id);
    }

    /**
     * Returns null when the database can't be opened; the id is cast to int.
     */
    public CurrentRound getCurrentRoundByInternalRoundId(long id) {
        if (TryDatabaseOpen())
            return mDatabase.getCurrentRoundByInternalRoundId((int) id);

        return null;
    }

    /**
     * Marks a visit row with status, time and position, overwriting the report guid only when one
     * is given, and saves it. Null rows are ignored.
     */
    public void setObjectVisitHistory(ObjectVisitHistory visitHistoryLocation, Date date, int visitStatus, double latitude, double longitude, UUID reportGuid) {

        if (visitHistoryLocation == null) {
            return;
        }

        visitHistoryLocation.setStatus(visitStatus);
        visitHistoryLocation.setVisitDateTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", date));
        visitHistoryLocation.setLatitude(latitude);
        visitHistoryLocation.setLongitude(longitude);

        if (reportGuid != null) {
            visitHistoryLocation.setReportGuid(reportGuid);
        }

        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(mDatabase);

        datasource.updateItem(visitHistoryLocation.getId(), visitHistoryLocation);
    }

    public void setObjectVisitHistoryReportGuid(ObjectVisitHistory visitHistoryLocation, UUID reportGuid) {

        if (visitHistoryLocation == null) {
            return;
        }

        if (reportGuid != null) {
            visitHistoryLocation.setReportGuid(reportGuid);
        }

        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(mDatabase);

        datasource.updateItem(visitHistoryLocation.getId(), visitHistoryLocation);
    }

    public List<ActiveRoundHistory> getActiveRoundHistory(long rid) {

        return mDatabase.getActiveRoundHistory(rid);
    }

    /**
     * Get the details of a round
     *
     * @param roundId   - round id to check
     * @return          - returns a list of round details
     */
    public List<RoundDetailExtended> getRoundDetails(long roundId, boolean allContracts) {

        return mDatabase.getRoundDetails(roundId, allContracts);

    }

    /**
     * Count how many relations there are between the specified document within the location.
     *
     * @param locationId    - location id to check
     * @param documentId    - document id to check
     * @return              - returns the amount of document relations in the given location
     */
    public int getRelationLocationDocumentCount(long locationId, long documentId) {
        RelationDocumentDatasource datasource = new RelationDocumentDatasource(getDatabase());
        return datasource.getRelationLocationDocumentCount(locationId, documentId);
    }

    /**
     * Zet alle contract visithistory vanaf bepaalde timestamp terug
     */
    public void removeRoundHistoryFromTimestamp(long currentRid, String timeStamp) {

        // Resets every visit of the round from the given time on to status 0, with no time and
        // zero position, so isObjectInRound can mark them again.
        List<ObjectVisitHistory> history = mDatabase.getRoundHistoryFromTimestamp(currentRid, timeStamp);
        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(mDatabase);

        if (history != null) {

            for (int i = 0; i < history.size(); i++) {

                ObjectVisitHistory objectVisitHistory = history.get(i);
                objectVisitHistory.setVisitDateTime(null);
                objectVisitHistory.setLatitude(0);
                objectVisitHistory.setLongitude(0);
                objectVisitHistory.setStatus(0);

                datasource.updateItem(objectVisitHistory.getId(), objectVisitHistory);
            }

        }
    }

    /**
     * Last element of the datasource's round list for the shift, or null.
     */
    public CurrentRound getLastRoundInShift(UUID shiftCacheId) {

        CurrentRoundDatasource datasource = new CurrentRoundDatasource(getDatabase());
        List<CurrentRound> rounds = datasource.getRoundsForCurrentShift(shiftCacheId);

        if (rounds != null && !rounds.isEmpty())
            return rounds.get(rounds.size() - 1);

        return null;
    }

    public CurrentRound getLastFinishedRoundInShift(UUID shiftCacheId) {

        CurrentRoundDatasource datasource = new CurrentRoundDatasource(getDatabase());
        List<CurrentRound> rounds = datasource.getFinishedRoundsForCurrentShift(shiftCacheId);

        if (rounds != null && !rounds.isEmpty())
            return rounds.get(rounds.size() - 1);

        return null;

    }

    public List<CurrentRound> getActiveRoundsInShift(UUID shiftCacheGuid) {

        CurrentRoundDatasource datasource = new CurrentRoundDatasource(getDatabase());
        return datasource.getActiveRoundsForCurrentShift(shiftCacheGuid);
    }

    /**
     * Make round settings persistent
     */
    public void storeRoundParameters() {
        // Persists round id, round type and planned id in Config; restoreRoundParameters reads
        // them back in the same order.
        getConfig().setCurrentRoundId(getCurrentRoundId());
        getConfig().setCurrentRoundTypeId(getCurrentRoundTypeId());
        getConfig().setPlannedRoundId(GetCurrentPlannedRoundId());
        getConfig().store();
    }

    /**
     * Restores the ids from Config. setCurrentRoundId posts a round event and relinks visit
     * history, and setCurrentPlannedRoundId resolves the original rid. The internal id is set only
     * when the round row is found.
     */
    public void restoreRoundParameters() {

        setCurrentRoundId(getConfig().getCurrentRoundId());
        setCurrentRoundTypeId(getConfig().getCurrentRoundTypeId());
        setCurrentPlannedRoundId(getConfig().getPlannedRoundId());

        CurrentRound currentRound = getCurrentRoundByRoundId(getConfig().getCurrentRoundId());

        if (currentRound != null) {
            setCurrentInternalRoundId(currentRound.getId());
        }
    }

    private void updateLastObjectReportSync(long objectId, String lastReportHistoryUpdate) {
        ObjectDatasource datasource = new ObjectDatasource(mDatabase);
        datasource.updateObjectLastReportHistoryUpdate(objectId, lastReportHistoryUpdate);
    }

    /**
     * Last report-history update of the location's object that has one, or an empty string.
     */
    public String getLastObjectReportUpdateForLocation(long locationId) {

        ObjectDatasource datasource = new ObjectDatasource(mDatabase);
        com.fenvelio.sintom.dao.Object object = datasource.getObjectWithLastObjectReportUpdateForLocationId(locationId);

        if (object != null)
            return object.getLastReportHistoryUpdate();

        return "";
    }

    /**
     * Always -1, so every vehicle_id written here is -1. The vehicle check in
     * getPlannedRoundsForList needs a positive id, so it is false.
     */
    public int getVehicleId() {
        return -1;
    }
    /**
     * Queues an unassign record for the user and device as type 8; x decides whether a sync is
     * requested at once.
     */
    public void unassignCurrentUser(Context context, boolean x){
        try {
            JSONObject o = new JSONObject();
            o.put("user_id", getUserId());
            o.put("device_id", getDeviceId());
            o.put("vehicle_id", getVehicleId());
            o.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));

            mDatabase.storeSyncObject(o, 8);
            if (x) {
                requestQueueSync(false, false, true);
            }
        } catch (Exception ex) {
            Log.e("Repository", ex.getMessage(), ex);
        }
    }
}
