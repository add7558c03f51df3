/*
 * Holds the user, session, device and feature settings in one process-wide object and keeps them
 * in a private SharedPreferences file. getInstance creates the single instance on its first call,
 * and the constructor loads every persisted value through read. Callers then change fields through
 * the setters and must call store to write them back, because no setter writes to storage. The two
 * destroy methods either clear the session or reset nearly everything, and both persist the result
 * at once. For each field, read and store must use the same key string and a matching value type;
 * otherwise the value falls back to its default on the next start, or the typed getter throws.
 */
package com.fenvelio.sintom.classes;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvelio.sintom.tools.Log;

import java.util.UUID;

public class Config {
	
	/**
	 * Name of the preferences file. read and store both open it with mode 0, which is
	 * Context.MODE_PRIVATE, so the file is private to this app.
	 */
	private final static String CONFIG_PREFERENCE_KEY = "com.fenvelio.sintom.configuration";
	

	private String mUserName; 			// Username
	private String mUserCode;			// Code of the user
	private String mPassKey;			// Password
	private String mToken;				// token to use with webservice
	/**
	 * These two initial values match what read uses when a key is absent: round 0 and round type
	 * -1.
	 */
	private int mCurrentRoundId = 0;	// ID of the current round
	private int mCurrentRoundTypeId = -1; // ID of the type of the current round
	private long mCurrentPlannedRoundId;	// ID of the current planning id
	private String mCrc;				// Configuration CRC
	private String mLastValidated;  	// Last server side validate (server)
	private String mDisplayName;		// User displayname
	private String mLastSynchronized;	// Last synchronization (server)
	private String mLastPlanningSynchronized;	// Last planning synchronization (server)
	private long mUserRelationId = 0;	// ID of client relation
	private long mUserLocationId = 0;	// ID of client's current location
	private String mSurveillantCode = "";	// Surveillant code
	private boolean mInteractiveSearch;	// Interactive search
	private int mTorchOn = 60;			// Torch on
	private int mTorchOff = 150;		// Torch off
	private int mNFCAssign = 0;			// NFC tag assignment mode
	private int mUserId = 0;			// User ID
	private int mClientId = 0;			// Client ID
	private int mAppOkNoDistance;
	private int mUserDisplayImages = 1;	// Display images in the client application
	private int mUserDownloadImagesWifiOnly = 1; // Only download images when using wifi
	private String mNotificationCode;	// Notification code
	private String mNotificationCodeLastUpdate; // Last time the notification code was updated on the server
	private boolean mAmoledScreen;				// AMOLED screen type
	/**
	 * The -1 lasts only until the constructor's read runs. read falls back to 0 when no device id
	 * is stored, while a full destroy stores -1 explicitly.
	 */
	private int mDeviceId = -1;					// Device ID
	private String mDeviceName = "";			// Device name
	private String mPhoneNumber;				// Phone number
	private String mInstallationID;				// Installation id
	private String mImei;						// Imei 
	private int mUserReportHistoryEnabled = 0;	// Is the history report enabled?
	private int mUserWTEnabled = 0;				// Is the worktime enabled?
	private int mUserShiftEnabled = 0;			// Are shifts enabled?
	/**
	 * Neither read nor store touches this field, so it lives only in memory and returns to 0
	 * whenever the process starts again.
	 */
	private int mUserPasswordChangeEnabled = 0;	// Password change enabled?
	private int mRejectPlanningAllowed = 0; 	// Can the user reject a planned check?
	private int mWREnabled = 0;					// Work reporting enabled?
	/**
	 * Persisted as its string form, with an empty string standing for no active shift; see read
	 * and store.
	 */
	private UUID currentShiftGuid = null;		// Current active shift
	private long currentLocationId = -1;		// Current location
	private int mCurrentVersionCode = 0;
	private String mEncryptionKey = "";			// Encryption key
	private String mDBKey = "";	// Database key
	private int mApplicationLockCount = 0;
	private boolean mApplicationLocked = false;
	/**
	 * Like the password-change flag, this count is never read or stored, so it starts from 0 in
	 * every new process.
	 */
	private int mApplicationLockLogoutCount = 0;
	private int mUnreadMessages = 0;
	private int mServerSideRoundStopEvent = 0;
	private int mSupervisor;
	private int mTrackTraceEnabled     = 0; // Is track trace enabled
	/**
	 * The constructor's read overwrites this true with false unless true was stored, because false
	 * is read's default.
	 */
	private boolean mHighPrecisionGPSRequired = true;
	private int mKeydataEnabled;
	private int mKeydataUseLocation;
	/**
	 * The level is mirrored into Log both by read and by setFileLogLevel.
	 */
	private int mFileLogLevel = 8;
	/**
	 * Null means no client language has been set. store and read keep null as null, as explained
	 * at store.
	 */
	private String mClientLanguage = null;
	private String mClientJargon = "Security";

	/**
	 * Kept for the singleton's whole life and used only to open the preferences file in read and
	 * store.
	 */
	private final Context mContext;

	
	// Properties
	public String getUserName() { return mUserName; }
	public void setUserName(String value) { mUserName = value; }

	public String getUserCode() { return mUserCode; }
	public void setUserCode(String value) { mUserCode = value; }

	public String getPasskey() { return mPassKey; }
	public void setPassKey(String value) { mPassKey = value; }

	public String getToken() { return mToken; }
	public void setToken(String value) { mToken = value; }
	
	public void setInteractiveSearch(boolean value) { mInteractiveSearch = value; }
	public boolean getInteractiveSearch() { return mInteractiveSearch; }
	
	public void setAmoledScreen(boolean value) { mAmoledScreen = value; }
	public boolean getAmoledScreen() { return mAmoledScreen; }

	public int getTorchOn() { return mTorchOn; }
	public void setTorchOn(int value) { mTorchOn = value; }

	public int getTorchOff() { return mTorchOff; }
	public void setTorchOff(int value) { mTorchOff = value; }
	
	public String getNotificationCode() { return mNotificationCode; }
	public void setNotificationCode(String value) { mNotificationCode = value; }
	
	public String getNotificationCodeLastUpdate() { return mNotificationCodeLastUpdate; }
	public void setNotificationCodeLastUpdate(String value) { mNotificationCodeLastUpdate = value; }
	
	public void setCurrentRoundId(int value) { mCurrentRoundId = value; }
	public int getCurrentRoundId() { return mCurrentRoundId; }
	
	public void setCurrentRoundTypeId(int value) { mCurrentRoundTypeId = value; }
	public int getCurrentRoundTypeId() { return mCurrentRoundTypeId; }
	
	public void setDeviceId(int value) { mDeviceId = value; }
	public int getDeviceId() { return mDeviceId; }
	
	public void setDeviceName(String value) { mDeviceName = value; }
	public String getDeviceName() { return mDeviceName; }

	public void setWREnabled(int value) { mWREnabled = value; }
	public int getWREnabled() { return mWREnabled; }
	
	public void setCurrentShiftGuid(UUID value) { currentShiftGuid = value; }
	public UUID getCurrentShiftGuid() { return currentShiftGuid; }
	
	public void setCurrentLocationId(long value) { currentLocationId = value; }
	public long getCurrentLocationId() { return currentLocationId; }
	
	public void setLastValidated(String value) { mLastValidated = value; }
	public String getmLastValidated() { return mLastValidated; }

	public void setDisplayname(String value) { mDisplayName = value; }
	public String getDisplayName() { return mDisplayName; }

	/**
	 * Each change is logged, so the moments when the sync timestamp moves can be traced.
	 */
	public void setLastSynchronized(String value) { Log.d("CONFIG", "LastSynchronized set to " + value); mLastSynchronized = value; }
	public String getLastSynchronized() { return mLastSynchronized; }
	
	public void setLastPlanningSynchronized(String value) { mLastPlanningSynchronized = value; }
	public String getLastPlanningSynchronized() { return mLastPlanningSynchronized; }

	public long getUserRelationId() { return mUserRelationId; }
	public void setUserRelationId(long value) { mUserRelationId = value; }

	public long getUserLocationId() { return mUserLocationId; }
	public void setUserLocationId(long value) { mUserLocationId = value; }

	public String getUserSurveillantCode() { return mSurveillantCode; }
	public void setUserSurveillantCode(String value) { mSurveillantCode = value; }

	public void setNFCAssign(int value) { mNFCAssign = value; }
	public int getNFCAssign() { return mNFCAssign; }

	public void setUserId(int value) { mUserId = value; }
	public int getUserId() { return mUserId; }

	public void setClientId(int value) { mClientId = value; }
	public int getClientId() { return mClientId; }

	public void setPlannedRoundId(long value) { mCurrentPlannedRoundId = value; }
	public long getPlannedRoundId() { return mCurrentPlannedRoundId; }

	public void setCrc(String value) { mCrc = value; }
	public String getCrc() { return mCrc; }
	
	public void setSupervisor(int value) { mSupervisor = value; }
	public int getSupervisor() { return mSupervisor; }
	
	public void setKeydataEnabled(int value) { mKeydataEnabled = value; }
	public int getKeydataEnabled() { return mKeydataEnabled; }
	
	public void setKeydataUseLocation(int value) { mKeydataUseLocation = value; }
	public int getKeydataUseLocation() { return mKeydataUseLocation; }

	public void setUserDisplayImages(int value) {mUserDisplayImages = value; }
	public int getUserDisplayImages() { return mUserDisplayImages; }

	public void setUserDownloadImagesWifiOnly(int value) {mUserDownloadImagesWifiOnly = value; }
	public int getUserDownloadImagesWifiOnly() { return mUserDownloadImagesWifiOnly; }

	public void setAppOkNoDistance(int value) { mAppOkNoDistance = value; }
	public int getAppOkNoDistance() { return mAppOkNoDistance; }

	public String getPhoneNumber() { return mPhoneNumber; }
	public void setPhoneNumber(String value) { mPhoneNumber = value; }

	public String getInstallationId() { return mInstallationID; }
	public void setInstallationId(String value) { mInstallationID = value; }

	public void setImei(String value) { mImei = value; }
	public String getImei() { return mImei; }
	
	public void setUserWTEnabled(int value) { mUserWTEnabled = value; }
	public int getUserWTEnabled() { return mUserWTEnabled; }

	public void setUserShiftEnabled(int value) {	mUserShiftEnabled = value; }
	public int getUserShiftEnabled() { return mUserShiftEnabled;	}
	
	public void setUserPasswordChangeEnabled(int value) { mUserPasswordChangeEnabled = value; }
	public int getUserPasswordChangeEnabled() { return mUserPasswordChangeEnabled; }
	
	public void setUserReportHistoryEnabled(int value) { mUserReportHistoryEnabled = value; }
	public int getUserReportHistoryEnabled() { return mUserReportHistoryEnabled; }	

	public void setRejectPlanningAllowed(int value) { mRejectPlanningAllowed = value; }
	public int getRejectPlanningAllowed() { return mRejectPlanningAllowed; }
	
	public void setCurrentVersionCode(int value) { mCurrentVersionCode = value; }
	public int getCurrentVersionCode() { return mCurrentVersionCode; }
	
	public void setEncryptionKey(String value) { mEncryptionKey = value; }
	public String getEncryptionKey() { return mEncryptionKey; }
	
	public void setDatabaseKey(String value) { mDBKey = value; }
	public String getDatabaseKey() { return mDBKey; }
	
	public void setApplicationLockCount(int value) { mApplicationLockCount = value; }
	public int getApplicationLockCount() { return mApplicationLockCount; }
	
	public void setApplicationLocked(boolean value) { mApplicationLocked = value; }
	public boolean getApplicationLocked() { return mApplicationLocked; }
	
	public void setApplicationLockLogoutCount(int value) { mApplicationLockLogoutCount = value; }
	public int getApplicationLockLogoutCount() { return mApplicationLockLogoutCount; }
	
	public void setUnreadMessages(int value) { mUnreadMessages = value; }
	public int getUnreadMessages() { return mUnreadMessages; }
	
	public void setServerSideRoundStopEvent(int value) { mServerSideRoundStopEvent = value; }
	public int getServerSideRoundStopEvent() { return mServerSideRoundStopEvent; }
	
	public int getTrackTraceEnabled() { return mTrackTraceEnabled; }
	public void setTrackTraceEnabled(int value) { mTrackTraceEnabled = value; }
	
	public void setHighPrecisionGPSRequired(boolean value) { mHighPrecisionGPSRequired = value; }
	public boolean getHighPrecisionGPSRequired() { return mHighPrecisionGPSRequired; }
	
	/**
	 * The new level reaches Log immediately, before store runs. The persisted value only matters
	 * again at the next read.
	 */
	public void setFileLogLevel(int value) { mFileLogLevel = value; Log.setFileLogLevel(value); }
	public int getFileLogLevel() { return mFileLogLevel; }
	
	public void setClientLanguage(String value) { mClientLanguage = value; }
	public String getClientLanguage() { return mClientLanguage; }
	
	public void setClientJargon(String value) { mClientJargon = value; }
	public String getClientJargon() { return mClientJargon; }
	
	/**
	 * The single shared instance. It stays null until getInstance is first called.
	 */
	private static Config config;

	private Config(Context context) {
		this.mContext = context;

		// The fields are loaded during construction, so the first getInstance caller gets
		// persisted values rather than the field initializers.
		read();
	}
	
	/**
	 * Creates the instance lazily on the first call and keeps that call's context. The context
	 * given on later calls is ignored.
	 */
	public static Config getInstance(Context context) {
		if (config == null) {
			config = new Config(context);
		}
		return config;
	}



	/**
	 * Destroys all session data
	 */
	public void destroy() {
		// Clears credentials and the active round but keeps user name, code and other settings.
		// The round ids become -1, unlike read's default of 0 for the round id. store runs
		// straight away, so the cleared session survives a restart.
		mPassKey = "";
		mToken = "";
		mLastValidated = "";
		mCurrentRoundId = -1;
		mCurrentRoundTypeId = -1;
		mCurrentPlannedRoundId = -1;
		store();
	}

	public void destroy(boolean deleteShit) {
		// The session reset and its store always run first, even when the flag is false. When the
		// flag is true, a second full reset and a second store follow.
		destroy();
		if (deleteShit) {
		// Most reset values repeat read's defaults. Interactive search, AMOLED screen, supervisor,
		// both keydata flags, AppOkNoDistance, the planned round id (already -1 from destroy) and
		// the two memory-only fields are left untouched.
		mUserName = "";
		mUserCode = "";
		mPassKey = "";
		mToken = "";
		mLastValidated = "";
		mDisplayName = "";
		mLastSynchronized = "";
		mLastPlanningSynchronized = "";
		mNotificationCode = "";
		mNotificationCodeLastUpdate = "";
		// This overrides the -1 that destroy() just set, so after a full reset the round id is 0
		// again.
		mCurrentRoundId = 0;
		mCurrentRoundTypeId = -1;
		mUserRelationId = 0;
		mUserLocationId = 0;
		mSurveillantCode = "";
		mTorchOn = 60;
		mTorchOff = 150;
		mNFCAssign = 0;
		mUserId = 0;
		mClientId = 0;
		// The CRC becomes an empty string and is stored that way, so a later read returns ""
		// rather than read's "invalid" default.
		mCrc = "";
		mPhoneNumber = "";
		mInstallationID = "";
		mImei = "";
		mUserDisplayImages = 1;
		mUserDownloadImagesWifiOnly = 1;
		mUserWTEnabled = 0;
		mUserShiftEnabled = 0;
		mDeviceId = -1;
		mDeviceName = "";
		mEncryptionKey = "";
		mDBKey = "";
		currentShiftGuid = null;
		currentLocationId = -1;
		mWREnabled = 0;
		mCurrentVersionCode = 0;
		mApplicationLocked = false;
		mApplicationLockCount = 0;
		mUnreadMessages = 0;
		mServerSideRoundStopEvent = 0;
		mUserReportHistoryEnabled = 0;
		mRejectPlanningAllowed = 0;
		mTrackTraceEnabled = 0;
		// This is false, although the field starts as true. Because read's default is also false,
		// the value after a restart stays the same.
		mHighPrecisionGPSRequired = false;
		// Only the field changes here. Log keeps its current level until setFileLogLevel or read
		// runs.
		mFileLogLevel = 8;
		mClientJargon = "Security";
		// store writes this null with putString, which for SharedPreferences removes the key, so
		// the next read falls back to its default null.
		mClientLanguage = null;
		store();
		}
	}

	

	/**
	 * Overwrites every persisted field from storage, including setter changes that were never
	 * stored. The second argument of each getter is the value used when the key is absent. A
	 * getter throws ClassCastException if the key holds a different type.
	 */
	public void read() {
		
		SharedPreferences pref = mContext.getSharedPreferences(CONFIG_PREFERENCE_KEY, 0);

		mUserName = pref.getString("program.username", "");
		mUserCode = pref.getString("program.code", "");
		mPassKey = pref.getString("program.passkey", "");
		mToken = pref.getString("program.token", "");
		// A missing CRC reads as the string "invalid" rather than an empty string.
		mCrc = pref.getString("program.crc", "invalid");
		mLastValidated = pref.getString("program.lastvalidated", "");
		mDisplayName = pref.getString("program.displayname", ""); 
		// Interactive search is on when nothing is stored, while the AMOLED flag below defaults to
		// off.
		mInteractiveSearch = pref.getBoolean("program.interactivesearch", true);
		mLastSynchronized = pref.getString("program.lastsync", "");
		mLastPlanningSynchronized = pref.getString("program.lastplanningsync", "");
		mUserLocationId = pref.getLong("program.userlocationid", 0);
		mUserRelationId = pref.getLong("program.userrelationid", 0);
		// The surveillant code is kept under "program.usercode", and the user code under
		// "program.code". The keys do not follow the field names, so both must stay exactly as
		// they are.
		mSurveillantCode = pref.getString("program.usercode", "");
		mAmoledScreen = pref.getBoolean("program.amoledscreen", false);
		mTorchOn = pref.getInt("program.torchon", 60);
		mTorchOff = pref.getInt("program.torchoff", 150);
		mNotificationCode = pref.getString("program.notificationcode", "");
		mNotificationCodeLastUpdate = pref.getString("program.notificationcodelastupdate", "");
		mNFCAssign = pref.getInt("program.nfcassign", 0);
		mCurrentRoundId = pref.getInt("program.currentroundid", 0);
		mCurrentRoundTypeId = pref.getInt("program.currentroundtypeid", -1);
		mUserId = pref.getInt("program.userid", 0);
		mClientId = pref.getInt("program.clientid", 0);
		mCurrentPlannedRoundId = pref.getLong("program.plannedroundid", 0);
		mSupervisor = pref.getInt("program.supervisor", 0);
		// Both keydata flags read as 1 when absent, although the uninitialized fields start at 0
		// before read.
		mKeydataEnabled = pref.getInt("program.keydataenabled", 1);
		mKeydataUseLocation = pref.getInt("program.keydatauselocation", 1);
		mUserDownloadImagesWifiOnly = pref.getInt("program.downloadimageswifionly", 1);
		mUserDisplayImages = pref.getInt("program.displayimages", 1);
		mAppOkNoDistance = pref.getInt("program.appoknodistance", 0);
		mPhoneNumber = pref.getString("program.phonenumber", "");
		mInstallationID = pref.getString("program.installationid", "");
		mImei = pref.getString("program.imei", "");
		mDeviceId = pref.getInt("program.device_id", 0);
		mDeviceName = pref.getString("program.device_name", "");
		// This key is spelled "progam" here and also in store. Changing it in only one place would
		// drop the stored value.
		mUserWTEnabled = pref.getInt("progam.user_wt_enabled", 0);
		mWREnabled = pref.getInt("program.wr_enabled", 0);
		mCurrentVersionCode = pref.getInt("program.current_version_code", 0);
		mUserShiftEnabled = pref.getInt("program.user_shift_enabled", 0);
		currentLocationId = pref.getLong("program.current_location_id", -1);
		mEncryptionKey = pref.getString("program.encryption_key", "");
		mDBKey = pref.getString("program.database_key", "");
		
		String sGuid = pref.getString("program.current_shift_guid", "");
		// An empty string maps to no shift. A non-empty string that is not a valid UUID makes
		// UUID.fromString throw IllegalArgumentException, which would fail construction of the
		// singleton.
		currentShiftGuid = (sGuid.isEmpty()) ? null : UUID.fromString(sGuid);
		
		mApplicationLockCount = pref.getInt("program.application_lockcount", 0);
		mApplicationLocked = pref.getBoolean("program.application_locked", false);
		mUnreadMessages = pref.getInt("program.unread_messages", 0);
		mServerSideRoundStopEvent = pref.getInt("program.server_side_round_stop_event", 0);
		mUserReportHistoryEnabled = pref.getInt("program.user_report_history_enabled", 0);
		mRejectPlanningAllowed = pref.getInt("program.reject_planning_allowed", 0);
		mTrackTraceEnabled = pref.getInt("program.track_trace_enabled", 0);
		mHighPrecisionGPSRequired = pref.getBoolean("program.high_precision_GPS_required", false);
		mFileLogLevel = pref.getInt("program.file_log_level", 8);
		// Applies the stored level to Log at once, so file logging follows the persisted level
		// from the moment the instance is created.
		Log.setFileLogLevel(mFileLogLevel);
		// The null default keeps "no language set" distinct from any real value.
		mClientLanguage = pref.getString("program.client_language", null);
		mClientJargon = pref.getString("program.client_jargon", "Security");
	}


	/**
	 * Writes every persisted field through one editor, so the whole set is saved together by the
	 * single commit at the end.
	 */
	public void store() {
		SharedPreferences.Editor pref = mContext.getSharedPreferences(CONFIG_PREFERENCE_KEY, 0).edit();

		pref.putString("program.username", mUserName);
		pref.putString("program.displayname", mDisplayName);
		pref.putString("program.code", mUserCode);
		pref.putString("program.passkey", mPassKey);
		pref.putString("program.token", mToken);
		pref.putString("program.crc", mCrc);
		pref.putString("program.lastvalidated", mLastValidated);
		pref.putString("program.displayname", mDisplayName);
		pref.putBoolean("program.interactivesearch", mInteractiveSearch);
		pref.putString("program.lastsync", mLastSynchronized);
		pref.putString("program.lastplanningsync", mLastPlanningSynchronized);
		pref.putBoolean("program.amoledscreen", mAmoledScreen);
		pref.putLong("program.userlocationid", mUserLocationId);
		pref.putLong("program.userrelationid", mUserRelationId);
		pref.putString("program.usercode", mSurveillantCode);
		pref.putInt("program.torchon", mTorchOn);
		pref.putInt("program.torchoff", mTorchOff);
		pref.putString("program.notificationcode", mNotificationCode);
		pref.putString("program.notificationcodelastupdate", mNotificationCodeLastUpdate);
		pref.putInt("program.nfcassign", mNFCAssign);
		pref.putInt("program.currentroundid", mCurrentRoundId);
		pref.putInt("program.currentroundtypeid", mCurrentRoundTypeId);
		pref.putInt("program.userid",mUserId);
		pref.putInt("program.clientid",mClientId);
		pref.putLong("program.plannedroundid", mCurrentPlannedRoundId);
		pref.putInt("program.supervisor",mSupervisor);
		pref.putInt("program.keydataenabled",mKeydataEnabled);
		pref.putInt("program.keydatauselocation",mKeydataUseLocation);
		pref.putInt("program.downloadimageswifionly",mUserDownloadImagesWifiOnly);
		pref.putInt("program.displayimages",mUserDisplayImages);
		pref.putInt("program.appoknodistance",mAppOkNoDistance);
		pref.putString("program.phonenumber", mPhoneNumber);
		pref.putString("program.installationid", mInstallationID);
		pref.putString("program.imei", mImei);
		pref.putInt("program.device_id", mDeviceId);
		pref.putString("program.device_name", mDeviceName);
		pref.putInt("progam.user_wt_enabled", mUserWTEnabled);
		pref.putInt("program.wr_enabled", mWREnabled);
		pref.putInt("program.current_version_code", mCurrentVersionCode);
		pref.putInt("program.user_shift_enabled", mUserShiftEnabled);
		pref.putLong("program.current_location_id", currentLocationId);
		
		// A null shift is written as an empty string, which read maps back to null. This keeps the
		// round trip symmetric without removing the key.
		if (currentShiftGuid != null) {
			pref.putString("program.current_shift_guid", currentShiftGuid.toString());
		}
		else {
			pref.putString("program.current_shift_guid", "");
		}
		pref.putString("program.encryption_key", mEncryptionKey);
		pref.putString("program.database_key", mDBKey);
		pref.putInt("program.application_lockcount", mApplicationLockCount);
		pref.putBoolean("program.application_locked", mApplicationLocked);
		pref.putInt("program.unread_messages", mUnreadMessages);
		pref.putInt("program.server_side_round_stop_event", mServerSideRoundStopEvent);
		pref.putInt("program.user_report_history_enabled", mUserReportHistoryEnabled);
		pref.putInt("program.reject_planning_allowed", mRejectPlanningAllowed);
		pref.putInt("program.track_trace_enabled", mTrackTraceEnabled);
		pref.putBoolean("program.high_precision_GPS_required", mHighPrecisionGPSRequired);
		pref.putInt("program.file_log_level", mFileLogLevel);
		// When the language is null, this put removes the key instead of storing text, and read
		// then yields null again.
		pref.putString("program.client_language", mClientLanguage);
		pref.putString("program.client_jargon", mClientJargon);

		// commit writes synchronously and returns only after the preferences file is saved, so a
		// read right after store sees these values.
		pref.commit();
	}

}
