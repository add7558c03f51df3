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

public class Repository {

    public final static String BUILD_CONFIG = "staging";

    public final static String SERVICE_URL = "https://staging.service.portal.example/android/";
    public final static String APP_UPDATE_URL = "https://staging.download.portal.example/android/";
    public final static String DOWNLOAD_URL = "https://staging.service.portal.example/downloadfile/";

    private final static String TAG = "Repository";

    private static Repository repository;
    private static boolean isOpened = false;

    private static long mCurrentQuickReportType = -1;
    private static long mPlannedRoundId = 0;
    private static long mOriginalPlannedRoundId = 0;
    @SuppressWarnings("unused")
    private static int mCurrentRoundId = -1;
    private static long mCurrentInternalRoundId = -1;
    @SuppressWarnings("unused")
    private static int mCurrentRoundType = -1;
    private static boolean mCurrentRoundTypeHasDRShiftReport = false;
    @SuppressWarnings("unused")
    private static boolean mAliveNotificationEnabled = false;
    @SuppressWarnings("unused")
    private static long mAliveNotificationTimeout = 0;
    private static boolean mHasNetwork;
    private static Date mNetworkTimeoutCheckTime = null;
    private static long mLastScanId = -1;

    private final Context mContext;
    private Database mDatabase;
    private final Bus mBus;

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

    private int mTokenResponseStatus = STATUS_UNKOWN;

    private String mDisplayName;

    private AsyncSyncTask syncTask = null;

    private static boolean mAuthorized = false;

    private boolean mSyncPending = false;
    private static boolean mSynchronizing = false;
    private String mSyncPendingTimestamp = "";
    private static Location mLastKnownLocation = null;
    private long mLastNotificationWindow = 0;
    private long mNextNotificationWindow = 0;
    private long mNotificationWindow = 0;
    private long mNextNotificationLimit = 0;
    private static boolean mSyncPendingWifiOnly = false;

    private static PowerManager.WakeLock mWakeLock;

    private Repository(Context context) {
        mContext = context;

        /*
           initialize message bus
         */
        mBus = new Bus(ThreadEnforcer.ANY, "sintom-message-bus");

        isOpened = true;
    }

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

    public static boolean hasMessageBus() {
        return repository != null && repository.mBus != null;
    }

    public Config getConfig() {
        return Config.getInstance(mContext);
    }

    public String getTokenInstance() {
        String token = getConfig().getToken();
        return token != null && !token.isEmpty() && mAuthorized ? token : "";
    }

    public int getTokenResponseStatus() {
        return mTokenResponseStatus;
    }

    public synchronized String getToken(String code, String username, String password, String uiid) {
        String token = null;
        if (code.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return null;
        }
        PackageManager manager = mContext.getPackageManager();
        String appVersion = "";
        int appVersionCode = 0;
        try {
            PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
            appVersion = info.versionName;
            appVersionCode = info.versionCode;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        String imei = null;

        if (Build.VERSION.SDK_INT < 29) {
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

        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // get timestamp
        final Date date = new Date();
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
            JSONObject result = service.send(SERVICE_URL + "gettoken/", postdata);
            if (result != null) {
                mTokenResponseStatus = result.getInt("status");
                if (mTokenResponseStatus == STATUS_OK ||
                        mTokenResponseStatus == STATUS_DEVICE_UNREGISTERED ||
                        mTokenResponseStatus == STATUS_PASSWORD_CHANGE_REQUIRED) {
                    JSONObject data = null;
                    setNetwork(true, new Date(), 1);
                    data = result.getJSONObject("data");
                    token = data.getString("token");
                    mDisplayName = data.getString("displayname");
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
                    JSONObject data = null;
                    data = result.getJSONObject("data");
                    initializeDatabase(data.getInt("clientid"), data.getString("encryptionkey"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getToken exception : " + e.getMessage(), e);
            token = null;
        }
        return token;
    }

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
            JSONObject result = service.load(SERVICE_URL + "getuserinformation/" + new Date().hashCode());
            if (result != null && result.optInt("status") == STATUS_OK) {
                JSONObject data = result.getJSONObject("data");
                if (data.has("user_image")) {
                    byte[] imagedata = Base64.decode(data.optString("user_image"), Base64.DEFAULT);
                    try {
                        FileOutputStream outputStream = mContext.openFileOutput("userimg.dat", Context.MODE_PRIVATE);
                        outputStream.write(imagedata);
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error while writing user image", e);
                    }
                }
                if (data.has("company_image")) {
                    byte[] imagedata = Base64.decode(data.optString("company_image"), Base64.DEFAULT);
                    try {
                        FileOutputStream outputStream = mContext.openFileOutput("companyimg.dat", Context.MODE_PRIVATE);
                        outputStream.write(imagedata);
                        outputStream.close();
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
                }
                if (data.has("client_language")) {
                    getConfig().setClientLanguage(data.getString("client_language"));
                }
                if (data.has("client_jargon")) {
                    getConfig().setClientJargon(data.getString("client_jargon"));
                }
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

    public void clearDocuments() {
        // remove all cached (downloaded) files
        DownloadManager.clearDownloads(mContext);

        if (isLoggedIn()) {
            RelationDocumentDatasource documentDataSource = new RelationDocumentDatasource(getDatabase());
            List<RelationDocument> deviceDocuments = documentDataSource.getAllRelationDocuments();

            String mPath = Environment.getExternalStorageDirectory() + "/Download/Adobe Acrobat/";

            for (int idx = 0; idx < deviceDocuments.size(); idx++) {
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

    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity) {
        return logout(terminateSession, mainActivity, false, false, true);
    }

    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity, boolean showProgress) {
        return logout(terminateSession, mainActivity, false, false, showProgress);
    }

    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity, boolean startLogin, boolean silent) {
        return logout(terminateSession, mainActivity, startLogin, silent, true);
    }

    public boolean logout(boolean terminateSession, WeakReference<MainActivity> mainActivity, boolean startLogin, boolean silent, boolean showProgress) {
        ProgressDialog progress = null;
        if (showProgress && mainActivity.get() != null && !mainActivity.get().isFinishing()) {
            progress = ProgressDialog.show(mainActivity.get(), mContext.getString(R.string.dlg_logout_title),
                    mContext.getString(R.string.dlg_logout_message),
                    true, false);
        }

        if (syncTask != null) {
            boolean success = syncTask.cancel(false, true);
            if (success) {
                Log.i(TAG, "Sync cancel success!");
            } else {
                Log.e(TAG, "Sync cancel failed!");
            }
        } else {
            Log.i(TAG, "No sync task active");
        }

        new AsyncLogoutTask(repository, terminateSession, silent, startLogin, progress).execute(getTokenInstance());
        mTokenResponseStatus = 0;
        return true;
    }

    public AsyncSyncTask getSyncTask() {
        return syncTask;
    }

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

    public void setSyncPending(boolean isPending, String timestamp) {
        mSyncPending = isPending;
        mSyncPendingTimestamp = timestamp;
    }

    public int changePassword(String pincode, String username, String oldPassword, String newPassword) {
        String token = getTokenInstance();
        int status = STATUS_UNKOWN;
        mSynchronizing = false;
        setNetwork(false, new Date(), 1);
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

    public int changePincode(String oldPincode, String newPincode) {
        String token = getTokenInstance();
        int status = STATUS_UNKOWN;
        mSynchronizing = false;
        setNetwork(false, new Date(), 1);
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

}
