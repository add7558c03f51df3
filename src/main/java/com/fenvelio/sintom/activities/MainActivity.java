/*
 * Hosts the app's single-activity screen: one fragment container that is swapped by numeric
 * fragment type, a bottom toolbar with round buttons, a right-hand drawer whose entries depend on
 * the fragment shown, and the alert, progress and logout dialogs. Work reaches it from three
 * sources: events on the repository's message bus (the @Subscribe methods), Messages from the
 * bound background service (IncommingHandler on the main looper), and child-activity results that
 * echo a "requestCode" extra. Shared state lives in the Repository and Config singletons, which
 * hold login, round ids and settings; this class reads and writes them and passes round ids on to
 * the service. The service is bound only while a user is logged in and fine location is granted.
 * Fragment changes and back stack pops that arrive while the activity is stopped are queued and
 * replayed in onStart.
 */
package com.fenvelio.sintom.activities;
import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.classes.FragmentToRemove;
import com.fenvelio.sintom.classes.PinDialog;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.ConnectionChangedEvent;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.LocationChangedEvent;
import com.fenvelio.sintom.events.ObjectDetailEvent;
import com.fenvelio.sintom.events.PopBackStackEvent;
import com.fenvelio.sintom.events.RefreshViewEvent;
import com.fenvelio.sintom.events.RejectPlanningFailedEvent;
import com.fenvelio.sintom.events.RoundChangeEvent;
import com.fenvelio.sintom.events.UpdateRequestEvent;
import com.fenvelio.sintom.fragments.ChooseRoundFragment;
import com.fenvelio.sintom.fragments.MessageFragment;
import com.fenvelio.sintom.fragments.ReportHistoryFragment;
import com.fenvelio.sintom.fragments.RondeDashboardFragment;
import com.fenvelio.sintom.fragments.SearchFragment;
import com.fenvelio.sintom.fragments.SintomFragment;
import com.fenvelio.sintom.service.SintomService;
import com.fenvelio.sintom.tools.DrawerItem;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ProgressBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvelio.sintom.classes.Cleanup;
import com.fenvelio.sintom.classes.Installation;
import com.fenvelio.sintom.classes.PhoneNumberDialog;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.SyncQueue;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.events.LogoutFinishedEvent;
import com.fenvelio.sintom.events.SyncStatusEvent;
import com.fenvelio.sintom.tools.DialogHandler;
import java.lang.ref.WeakReference;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.location.Criteria;
import android.nfc.Tag;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ImageButton;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.fenvelio.sintom.BuildConfig;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.events.NFCEvent;
import com.fenvelio.sintom.fragments.ActiveRoundMapFragment;
import com.fenvelio.sintom.fragments.IncidentReportFragment;
import com.fenvelio.sintom.fragments.ObjectDetailFragment;
import com.fenvelio.sintom.lib.controls.CounterImageButton;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.DrawerModel;
import com.fenvelio.sintom.tools.SintomConstants;
import android.app.AlarmManager;
import android.nfc.NdefMessage;
import android.os.Parcelable;
import android.widget.TextView;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.events.FromLockScreenEvent;
import com.fenvelio.sintom.events.IncidentReportListSavedEvent;
import com.fenvelio.sintom.events.WorkTimeListSavedEvent;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.MenuItem;
import androidx.exifinterface.media.ExifInterface;
import com.fenvelio.sintom.events.ImageDeliveredEvent;
import com.fenvelio.sintom.events.ReportImageStatusUpdateEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import android.net.ConnectivityManager;
import android.widget.Button;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentTransaction;
import com.fenvelio.sintom.fragments.ActiveRoundFragment;
import com.fenvelio.sintom.fragments.ActiveShiftFragment;
import com.fenvelio.sintom.fragments.AskStopRoundAndShiftFragment;
import com.fenvelio.sintom.fragments.AskStopShiftFragment;
import com.fenvelio.sintom.fragments.ChooseShiftFragment;
import com.fenvelio.sintom.fragments.CreateCommentFragment;
import com.fenvelio.sintom.fragments.CurrentLocationFragment;
import com.fenvelio.sintom.fragments.DashboardFragment;
import com.fenvelio.sintom.fragments.DocumentsFragment;
import com.fenvelio.sintom.fragments.InsertAlarmFragment;
import com.fenvelio.sintom.fragments.MapFragment;
import com.fenvelio.sintom.fragments.ObjectFilterFragment;
import com.fenvelio.sintom.fragments.ObjectImageFragment;
import com.fenvelio.sintom.fragments.ObjectMapFragment;
import com.fenvelio.sintom.fragments.ReportFragment;
import com.fenvelio.sintom.fragments.ShiftRoundActiveFragment;
import com.fenvelio.sintom.fragments.StartRoundFragment;
import com.fenvelio.sintom.fragments.StartShiftFragment;
import com.fenvelio.sintom.fragments.StatusFragment;
import com.fenvelio.sintom.fragments.WorkTimeFragment;
import android.location.LocationManager;
import android.nfc.NfcManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import androidx.core.content.FileProvider;
import java.util.Iterator;
import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.dao.datasources.WorkTimeListDatasource;
import com.fenvelio.sintom.events.FilterChangeEvent;
import android.content.pm.ApplicationInfo;
import com.fenvelio.sintom.tools.DrawerItemAdapter;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import com.fenvelio.sintom.classes.AppUpdate;
import com.fenvelio.sintom.dao.ServiceDeviceGroup;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;
import com.fenvelio.sintom.tools.AsyncDownloadAppUpdateTask;
import com.fenvelio.sintom.tools.AsyncSendLogTask;
import android.os.Handler;

/**
 * Every fragment transaction goes through getSupportFragmentManager, while the framework action
 * bar from getActionBar is shown and hidden together with the bottom toolbar.
 */
public class MainActivity extends FragmentActivity {
	private static final String TAG = "Main";

	/**
	 * Static flag set true in onStart and false in onStop. removeFragmentFromBackstack,
	 * ClearBackstack and fragmentChangeHandler check it to decide whether to act now or keep the
	 * work for the next onStart.
	 */
	private static boolean activityActive = false;
	/**
	 * Alive indicator states. setAliveCode maps CODE_RED, CODE_ORANGE and CODE_GREEN to the red,
	 * orange and green drawables and CODE_NONE to the neutral one. These values are also what
	 * onSaveInstanceState stores as alert_state through mState.
	 */
	static final int CODE_RED = 0;
	static final int CODE_ORANGE = 1;
	static final int CODE_GREEN = 2;
	static final int CODE_NONE = -1;
	/**
	 * Root drawer layout, found in initializeDrawers. It stays null until then, so the drawer
	 * helpers check it before using it.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * A drawer tap is only recorded by selectRightDrawerListItem, and
	 * SintomDrawerListener.onDrawerClosed carries it out once the drawer has closed.
	 * mDrawerClickId receives the list position and mDrawerClickPosition the row id; the
	 * select*Option methods switch on the row id.
	 */
	private int mDrawerClickId;
	private long mDrawerClickPosition;
	private View mDrawerClickView;
	/**
	 * Options menu captured in onCreateOptionsMenu. It is null until the menu exists, and
	 * UpdateMessageBadge and updateDrawerMenuButtonState do nothing while it is null.
	 */
	private Menu mTopActionBarMenu;
	/**
	 * Items of the right drawer for the current fragment type. Null means the fragment has no
	 * drawer, so the drawer stays locked and the toggle shows its locked icon.
	 */
	private ArrayList<DrawerItem> mRightDrawerItems;
	private ListView mRightDrawerList;
	/**
	 * Static, so tryDismissDialog in any instance can close a dialog opened by another. Each new
	 * dialog from showProgressDialog first dismisses the previous one.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Set when a progress dialog was visible at onPause, or when showProgressDialog could not show
	 * one yet. onResume then re-creates a type 1 dialog if the activity is started.
	 */
	private static boolean syncProgressVisible = false;
	private static boolean exceptionHandlerSet = false;
	/**
	 * Allows at most one PIN dialog: AskAlivePincode builds a new one only while this is null, and
	 * the dismiss listener clears it again.
	 */
	private PinDialog pinDialog;
	/**
	 * Fragment type to open at the next onResume, or -1 for none. It is filled together with
	 * mArrExtra from a FromLockScreenEvent and cleared once used.
	 */
	private int mOpenFragmentOnResume = -1;
	private Object[] mArrExtra = null;
	/**
	 * Type number of the last fragment committed by activateFragment. It is also saved in
	 * onSaveInstanceState and used to rebuild the drawer when a fragment change fails.
	 */
	private int mCurrentFragmentType;
	private PendingIntent mNFCIntent;
	/**
	 * Photo picker launcher, registered in onCreate only when the picker is available. selectImage
	 * does nothing while it is null.
	 */
	private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
	/**
	 * Alive state last requested through setAliveNotificationButtonEnabled, kept before it is
	 * clamped to CODE_NONE, so a state restore brings back the requested state.
	 */
	private long mState = -1L;
	/**
	 * Cached result of the NFC feature check: -1 not checked yet, 0 absent, 1 present.
	 */
	private int mHasNFCFeature = -1;
	/**
	 * True only when an NFC adapter exists and, after checkNFCEnabled, is switched on. While it is
	 * false, onNewIntent ignores tags and the barcode path skips the NFC confirmation alert.
	 */
	private boolean mCanUseNFC = false;
	private NfcAdapter mNFCAdapter = null;
	/**
	 * Set once checkNFCEnabled finds NFC switched on, so InitializeNFC stops checking on later
	 * resumes. It is reset by the logout-finished handler.
	 */
	private boolean mhasNFCEnabled = false;
	/**
	 * Marks the sync that follows a login or a new phone number. syncStatusEvent clears it on the
	 * first finished sync of type 10 and then starts the shift; checkAuthorization defers the
	 * installation check while it is set.
	 */
	private boolean isFirstSync = false;
	public List<IncidentReportListAnswer> tempReportAnwers = null;
	/**
	 * Last state from a ConnectionChangedEvent. btnConnectionStatusClick shows it on request,
	 * together with the check time and the reason code.
	 */
	private boolean currentNetworkState = false;
	private Date lastNetworkCheckTime = null;
	private int networkNoConnectionReason = 1;
	/**
	 * Set when ClearBackstack is called while the activity is stopped; onStart clears the back
	 * stack then.
	 */
	private boolean mustClearBackStack = false;
	/**
	 * One-shot callback run after a captured or picked image has been stored. takePicture,
	 * selectImage and requestCameraPermissions set it.
	 */
	private Runnable runAfterPictureTaken = null;
	/**
	 * Toast currently on screen. It is cancelled before the next one is shown, so messages replace
	 * each other instead of queuing.
	 */
	private Toast mCurrentToast = null;

	/**
	 * True between onResume and onPause. showProgressDialog only shows a dialog while it is set.
	 */
	private static boolean activityShowing = false;

	public static boolean isActivityActive() {
		return activityActive;
	}

	public static boolean isActivityShowing() {
		return activityShowing;
	}

	/**
	 * Reply target handed to both services. Its handler runs on the main looper, so service
	 * messages can update views directly.
	 */
	final Messenger mMessenger = new Messenger(new IncommingHandler(Looper.getMainLooper()));

	/**
	 * Id of the object last opened in detail. The map fragment (type 4) and the permission results
	 * for documents and images reopen that object.
	 */
	private long mCurrentObjectId = 0L;
	/**
	 * Object to open after a barcode scan. onResume opens its detail when the value is above -1,
	 * and activating the detail fragment resets it.
	 */
	private long mObjectDetailID = -1L;

	/**
	 * Camera launcher. The camera writes into mImageCaptureUri, which takePicture prepares, and on
	 * success the file is processed with the request code saved at launch. A cancelled capture
	 * ends here without any message.
	 */
	private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
			new ActivityResultContracts.TakePicture(), success -> {
				if (success) {
					processTakePictureActivity(MainActivity.this.mImageCaptureRequestCode);
				}
			});

	/**
	 * Shared launcher for child activities. It carries no request code, so callers put one in the
	 * Intent as the requestCode extra, and the child must return it in its result Intent for
	 * processActivityResult to run.
	 */
	public final ActivityResultLauncher<Intent> launchActivityForResult = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				Intent data = result.getData();
				// Only results that carry their own request code are dispatched
				if (data != null && data.hasExtra("requestCode")) {
					processActivityResult(data.getIntExtra("requestCode", 0), result.getResultCode(), data);
				}
			});

	/**
	 * On return from the location settings the GPS check runs again, so the dialog keeps coming
	 * back until the providers are on.
	 */
	private final ActivityResultLauncher<Intent> launchGpsSettings = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> checkGpsEnabled());

	/**
	 * Same loop for the automatic date and time setting.
	 */
	private final ActivityResultLauncher<Intent> launchTimeSettings = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> checkAutoTimeEnabled());

	/**
	 * True between onServiceConnected and onServiceDisconnected. checkAuthorization runs its
	 * first-sync work at once only while it is set.
	 */
	private boolean mServiceConnected = false;
	/**
	 * Work to run once the service connection is up; onServiceConnected runs it and then clears
	 * it.
	 */
	private Runnable mRunWhenServiceConnected = null;

	/**
	 * Connection to the main service, bound through the application context in doBindService.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			MainActivity.this.mService = new Messenger(binder);
			Log.i(TAG, "Service Attached");
			try {
				// Registers mMessenger as the reply target so the service can send messages to
				// IncommingHandler.
				Message msg = Message.obtain(null, SintomService.MSG_REGISTER_CLIENT);
				msg.replyTo = MainActivity.this.mMessenger;
				MainActivity.this.mService.send(msg);
				MainActivity.this.mServiceConnected = true;
				// After a connection or reconnection the service is told which round the
				// repository restored, so both sides agree on the active round.
				if (getRepository().isLoggedIn()) {
					getRepository().restoreRoundParameters();
					SendMessageToService(SintomService.MSG_ROUND_START, getRepository().getCurrentRoundTypeId(),
							(int) getRepository().GetCurrentPlannedRoundId());
				}
				// Deferred work from checkAuthorization, run exactly once.
				if (MainActivity.this.mRunWhenServiceConnected != null) {
					MainActivity.this.mRunWhenServiceConnected.run();
					MainActivity.this.mRunWhenServiceConnected = null;
				}
			} catch (RemoteException e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MainActivity.this.mService = null;
			Log.i(TAG, "Service disconnected");
			MainActivity.this.mServiceConnected = false;
		}
	};

	/**
	 * Connection to a second service that only receives mMessenger as its reply target; a
	 * disconnect clears the messenger.
	 */
	private final ServiceConnection mIntervalServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			MainActivity.this.mIntervalService = new Messenger(binder);
			Log.i(TAG, "Interval Service Attached");
			try {
				Message msg = Message.obtain(null, 1);
				msg.replyTo = MainActivity.this.mMessenger;
				MainActivity.this.mIntervalService.send(msg);
			} catch (RemoteException e) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MainActivity.this.mIntervalService = null;
			Log.i(TAG, "Interval Service disconnected");
		}
	};

	/**
	 * Connectivity broadcasts carry noConnectivity only when the network is lost, so a missing
	 * extra counts as connected. The receiver is registered in onResume and removed in onPause.
	 */
	private final BroadcastReceiver mConnectivityCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
			if (getRepository() != null) {
				getRepository().setConnectionState(!noConnectivity);
			}
		}
	};

	/**
	 * Triggered by MSG_NO_LOCATION_PERMISSION from the service. Only when a user is logged in and
	 * fine location is denied, a non-cancelable dialog asks for it with request code 11;
	 * onRequestPermissionsResult finishes the activity if it is refused.
	 */
	private void checkLocationPermission() {
		if (Helper.CheckAppPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
				&& getRepository().isLoggedIn()) {
			final MainActivity mainActivity = this;
			setCurrentAlert(new AlertDialog.Builder(mainActivity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setTitle(getResources().getString(R.string.service_dlg_permission_error))
					.setMessage(getResources().getString(R.string.service_dlg_permission_message))
					.setPositiveButton(getResources().getString(R.string.update_dlg_OK_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(mainActivity,
											new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 11);
								}
							}).show());
		}
	}

	public static boolean getExceptionHandlerSet() {
		return exceptionHandlerSet;
	}

	/**
	 * Replaces the process-wide handler with one that only logs the throwable. onCreate calls this
	 * before the crash reporter is registered.
	 */
	public static void setDefaultUncaughtExceptionHandler() {
		try {

			// Setup handler for uncaught exceptions.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					Log.e("MAIN", "Uncaught exception in thread ", e);
				}
			});
		} catch (SecurityException e) {
			Log.e("MAIN", "unable to set exceptionhandler", e);
		}

	}

	/**
	 * Image viewing is enabled when the user setting equals 1.
	 */
	public boolean canViewObjectImages() {
		return getConfig().getUserDisplayImages() == 1;
	}

	/**
	 * Read by doGpsOk when the distance rule is enforced, to accept a GPS-OK without a distance
	 * check anyway.
	 */
	private boolean getAppOkNoDistance() {
		return getConfig().getAppOkNoDistance() == 1;
	}

	/**
	 * Skipped when the database is closed, so calls made during teardown do nothing.
	 */
	private void storeRoundParameters() {
		if (Repository.isOpened())
			getRepository().storeRoundParameters();
	}

	private void destroyConfig() {
		destroyConfig(false);
	}

	/**
	 * force selects the destroy overload of Config; lock() uses the plain one.
	 */
	private void destroyConfig(boolean force) {
		if (force)
			getConfig().destroy(force);
		else
			getConfig().destroy();
	}


	/**
	 * Looked up from the application context on every call, so no reference to an old activity
	 * instance is kept.
	 */
	public Repository getRepository() {
		return Repository.getInstance(getApplicationContext());
	}

	public Config getConfig() {
		return Config.getInstance(getApplicationContext());
	}

	/**
	 * Sends a message to the bound service
	 */
	public void SendMessageToService(int message, int round, int plannedRound) {
		// The message is dropped without error when the service is not bound or before
		// onServiceConnected has set mService. round goes in arg1 and plannedRound in arg2, and
		// RemoteException is swallowed.
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, message, round, plannedRound);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {

				}
			}
		}
	}

	/**
	 * Same delivery rules, with the payload in Message.obj and both int arguments zero.
	 */
	public void SendMessageToService(int message, Object objectToAsk) {
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, message, objectToAsk);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {

				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void SendMessageToService(int message, Object objectToAsk, int objectAnswer) {
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, message, objectAnswer, objectAnswer, objectToAsk);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {

				}
			}
		}
	}

	/**
	 * True once bindService reported success; cleared by doUnbindService.
	 */
	boolean mIsBound;
	Messenger mService = null;
	Messenger mIntervalService = null;
	/**
	 * Set by logout so doBindService refuses to bind again during teardown. This class never sets
	 * it back to false.
	 */
	boolean mIsLoggingOut = false;
	/**
	 * True when the alive PIN was sent in the current window or a round has started.
	 * MSG_NOT_IN_WINDOW then shows green instead of orange, and MSG_IN_WINDOW clears it.
	 */
	boolean mIntervalOk = false;
	/**
	 * Non-null while the sync alarm receiver is registered; initializeSyncAlarm returns early in
	 * that case.
	 */
	private BroadcastReceiver mAlarmReceiver = null;


	private void IsServiceRunning() {
		doBindService();
	}

	/**
	 * Binds only when a user is logged in, fine location is granted and no logout is running. The
	 * foreground service is started first when it is not running, so it keeps working without a
	 * bound client. Binding goes through the application context, so the binding does not belong
	 * to one activity instance.
	 */
	public void doBindService() {

		int gpsPermission = Helper.CheckAppPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (getRepository() != null && getRepository().isLoggedIn() && gpsPermission == PackageManager.PERMISSION_GRANTED
				&& !mIsLoggingOut) {

			Log.i(TAG, "Binding service");

			if (!mIsBound) {
				Intent serviceIntent = new Intent(getApplicationContext(), SintomService.class);
				if (!SintomService.IsRunning()) {
					ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
				}
				mIsBound = getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
				// Registration proper happens in onServiceConnected. This send only reaches the
				// service when mService is still set from an earlier connection.
				SendMessageToService(SintomService.MSG_REGISTER_CLIENT, 0, 0);
			} else {
				Log.i(TAG, "Service allready bound");
			}
		}
	}

	/**
	 * Besides unbinding, this stops the service, so it ends the background work rather than only
	 * detaching. MSG_UNREGISTER_CLIENT is sent first, while the messenger still works.
	 */
	void doUnbindService() {
		if (!mIsBound) {
			return;
		}

		if (mService != null) {
			SendMessageToService(SintomService.MSG_UNREGISTER_CLIENT, 0, 0);
		}

		getApplicationContext().unbindService(mServiceConnection);

		mIsBound = false;
		Intent serviceIntent = new Intent(MainActivity.this, SintomService.class);
		getApplicationContext().stopService(serviceIntent);
	}

	private ArrayList<FragmentToRemove> fragmentToRemoveFromBackstack;
	private ArrayList<FragmentChangeEvent> fragmentChangeQueue;
	private boolean mMBusRegistered = false;
	private Uri mImageCaptureUri;
	private File mImageCaptureFile;
	private int mImageCaptureRequestCode;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 3 is KeyEvent.KEYCODE_HOME. Pressing it runs lock(), which destroys the config,
		// before the default key handling.
		if (keyCode == 3) {
			this.lock();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Pops synchronously so getCurrentFragmentType already returns the new top when the drawer is
	 * rebuilt. Type 0 is passed when nothing is left.
	 */
	public void FragmentOnBackPressed() {
		getSupportFragmentManager().popBackStackImmediate();
		SintomFragment frag = getCurrentFragmentType();
		updateDrawers((frag != null ? frag.getType() : 0));
		refreshViews();
	}

	private void registerToMessageBus() {
		// The flag becomes true only when the repository reports a successful registration, so a
		// failed attempt is retried on the next call.
		if (!mMBusRegistered)
			mMBusRegistered = getRepository().registerToMessageBus(this);
	}

	private void unregisterFromMessageBus() {
		mMBusRegistered = false;
		getRepository().unregisterFromMessageBus(this);
	}

	public Bus getMessageBus() {
		return getRepository().getMessageBus();
	}


	public void popFragmentBackstack() {
		popFragmentBackstack(false);
	}

	public void popFragmentBackstack(boolean immediate) {
		popFragmentBackstack(immediate, true);
	}

	/**
	 * A plain pop is queued and runs later; an immediate pop runs at once. The button bar is shown
	 * again by default because several fragments hide it.
	 */
	public void popFragmentBackstack(boolean immediate, boolean showButtonBar) {
		FragmentManager fm = getSupportFragmentManager();

		if (!immediate)
			fm.popBackStack();
		else
			fm.popBackStackImmediate();

		displayButtonBar(showButtonBar);
	}

	@Subscribe
	public void updateRequested(UpdateRequestEvent evt) {
		if (evt == null) {
			return;
		}
		switch (evt.eventType) {
			case 1:
				Log.i(TAG, "Queue synchronization requested");
				activateSync(evt.fullSync, evt.showDialog, evt.outOnly);
				break;
			case 4:
				FinishLogout(evt.clearData);
				break;
			case 3:
				broadcastCurrentLocation();
				return;
		}
	}

	@Subscribe
	public void displayObjectDetails(ObjectDetailEvent evt) {
		if (evt == null) {
			return;
		}
		activateFragment(3, new Object[] { (int) evt.id, evt.fromStartRound }, true, true, false);
	}

	/**
	 * Event code of the alert on screen. setCurrentAlert drops a second alert for the same
	 * non-zero code.
	 */
	private int currentAlertEvent = 0;
	private Timer currentAlertTimer = null;

	private void setCurrentAlert(AlertDialog alert) {
		setCurrentAlert(alert, 0, 0, 0);
	}

	/**
	 * Keeps one alert at a time: the previous one is dismissed and its timer cancelled, unless
	 * msgEvent repeats a non-zero event already shown. The alert passed in has already been shown
	 * by its builder. When timeoutSeconds is above zero, a Timer clicks timeoutButton every
	 * timeoutSeconds until cancelled; serverSideLogout passes 300, giving a delay and period of
	 * 300000 ms.
	 */
	private void setCurrentAlert(final AlertDialog alert, int msgEvent, int timeoutSeconds, final int timeoutButton) {
		if (currentAlert != null) {
			// Alert is already showing
			if (msgEvent == currentAlertEvent && msgEvent != 0)
				return;
			currentAlert.dismiss();
			if (currentAlertTimer != null) {
				currentAlertTimer.cancel();
				currentAlertTimer = null;
			}
		}

		currentAlertEvent = msgEvent;
		currentAlert = alert;
		if (timeoutSeconds > 0) {
			long timeoutMillisecons = timeoutSeconds * 1000L;
			this.currentAlertTimer = new Timer();
			// The task runs on the Timer's own thread, not on the UI thread.
			this.currentAlertTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onCurrentAlertTimer(timeoutButton);
				}
			}, timeoutMillisecons, timeoutMillisecons);
		}

	}

	/**
	 * button is a DialogInterface button constant. serverSideLogout passes -1, the positive
	 * button, so its click handler runs as if tapped.
	 */
	private void onCurrentAlertTimer(int button) {
		if (currentAlert != null) {
			currentAlert.getButton(button).callOnClick();
		}
	}

	private AlertDialog currentAlert = null;

	@Subscribe
	public void ConnectionChangedHandler(final ConnectionChangedEvent evt) {
		currentNetworkState = evt.connected;
		lastNetworkCheckTime = evt.timeoutCheckTime;
		networkNoConnectionReason = evt.reason;
		final boolean connected = evt.connected;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setConnectionStateIndicator(connected);
			}
		});
	}

	/**
	 * Lazily created first-in, first-out queue of fragment changes received while the activity was
	 * stopped.
	 */
	private void queueFragmentChange(FragmentChangeEvent evt) {
		if (fragmentChangeQueue == null) {
			fragmentChangeQueue = new ArrayList<>();
		}
		fragmentChangeQueue.add(evt);
	}

	/**
	 * Each event is removed before it is applied and the index is stepped back, so the loop always
	 * takes the head and applies the events in arrival order. The event's noRefresh value goes
	 * into the forceRefresh parameter.
	 */
	private void processFragmentChangeQueue() {
		if (fragmentChangeQueue != null) {
			for (int i = 0; i < fragmentChangeQueue.size(); i++) {
				FragmentChangeEvent evt = fragmentChangeQueue.get(i);
				fragmentChangeQueue.remove(i);
				i--;

				activateFragment(evt.fragmentType, evt.extraData, evt.addToBackStack, evt.allowStateLoss, evt.noRefresh);
			}
		}
	}

	@Subscribe
	public void fragmentChangeHandler(FragmentChangeEvent evt) {
		if (evt == null) {
			return;
		}
		if (isActivityActive()) {
			activateFragment(evt.fragmentType, evt.extraData, evt.addToBackStack, evt.allowStateLoss, evt.noRefresh);
		} else {

			queueFragmentChange(evt);
		}
	}

	@Subscribe
	public void locationChangedHandler(LocationChangedEvent evt) {
		if (getCurrentFragmentType().getType() == 2) {
			((SearchFragment) getCurrentFragmentType()).locationUpdated(evt.location);
		}
	}

	@Subscribe
	public void refreshViewHandler(RefreshViewEvent evt) {
		boolean refresh = false;
		if (evt == null) {
			return;
		}
		if (!getRepository().isLoggedIn())
			return;
		if (evt.fragment == null)
			return;
		int fragType = evt.fragment.getType();
		switch (fragType) {
			case 2:
				SearchFragment fragment = (SearchFragment) evt.fragment;
				if (evt.extraData != null) {
					if (evt.extraData.length > 0) {
						// Rebuild when the requested lookup-closest flag (extraData[0] == 1)
						// differs from the fragment's own. For example, extraData[0] = 1 with
						// getLookupClosest() false sets refresh.
						if (evt.extraData[0] != null)
							refresh = fragment.getLookupClosest() != (((Integer) evt.extraData[0] == 1) ? true : false);
					}
					if (!refresh) {
						if (evt.extraData.length > 1) {
							if (evt.extraData[1] != null) {
								// Otherwise the fragment is rebuilt when extraData[1] differs from
								// its current mode.
								refresh = fragment.getMode() != ((Integer) evt.extraData[1]).intValue();
							}
						}
					}
				}
				if (refresh) {
					// forceRefresh is true here. Without it, activateFragment would see the same
					// type, post another refresh event and land back in this handler instead of
					// rebuilding.
					activateFragment(2, evt.extraData, true, evt.allowStateLoss, true);
				} else {
					fragment.refreshList();
				}
				break;
			case 9:
				// Only a resumed round dashboard is told whether a round is active.
				if (getRepository() != null && evt.fragment.isResumed())
					((RondeDashboardFragment) evt.fragment).setRondeActive(getRepository().getCurrentRoundId() > -1);
				break;
			case 10:
				((ChooseRoundFragment) evt.fragment).displayRounds();
				break;
			case 19:
				((MessageFragment) evt.fragment).updateMessages();
				break;
			case 22:
				// The work time fragment gets none of the shared refresh steps.
				return;
			case 23:
				// The report history reloads only for refreshes that come from a sync.
				if (evt != null && evt.fromSync) {
					((ReportHistoryFragment) evt.fragment).updateDisplay();
				}
		}
		// Shared tail: round buttons, drawer, the fragment's own refreshView, and the badge counts
		// for the current weekday and minute.
		if (getRepository() != null && getRepository().isLoggedIn()) {
			updateRoundButtons(getRepository().getCurrentRoundId() > -1);
			updateDrawers(evt.fragment.getType());
			evt.fragment.refreshView();
			UpdateMessageBadge(getRepository().countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()),
					getRepository().countUnreadMessagesWithPlanning(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()));

		}
	}

	@Subscribe
	public void popBackStackHandler(PopBackStackEvent evt) {
		if (evt == null) {
			return;
		}
		getSupportFragmentManager().popBackStack();
	}

	@Subscribe
	public void rejectPlanningFailedEvent(RejectPlanningFailedEvent evt) {
		if (evt == null) {
			return;
		}
		if (getRepository() == null)
			return;
		String title = "";
		String message = "";
		switch (evt.syncType) {
			case 20:
				title = getResources().getString(R.string.reject_planning_failed_title);
				message = getResources().getString(R.string.reject_planning_failed_message);
				break;
			case 9:
				title = getResources().getString(R.string.reject_planning_from_message_failed_title);
				message = getResources().getString(R.string.reject_planning_from_message_failed_message);
				break;
		}

		if (title.isEmpty() || message.isEmpty())
			return;
		final String finalTitle = title;
		final String finalMessage = message;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setCurrentAlert(new AlertDialog.Builder(MainActivity.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false)
						.setTitle(finalTitle)
						.setMessage(finalMessage)
						.setPositiveButton(getResources().getString(R.string.update_dlg_OK_button), null).show());
			}
		});
	}

	@Subscribe
	public void roundChangeEvent(RoundChangeEvent evt) {
		if (evt == null) {
			return;
		}
		if (getRepository() == null)
			return;

		switch (evt.status) {
			case 6:

				SendMessageToService(SintomService.MSG_ROUND_START, getRepository().getCurrentRoundTypeId(),
						(int) getRepository().GetCurrentPlannedRoundId());
				mIntervalOk = true;
				storeRoundParameters();
				break;
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 16:
			case 17:
				// The indicator is a view, so it is reset on the UI thread; errors there are only
				// logged.
				runOnUiThread(new Runnable() {

					public void run() {
						try {
							setAliveNotificationButtonEnabled(CODE_NONE);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				});
				// The status travels in arg2 so the service knows why the round stopped.
				SendMessageToService(SintomService.MSG_SERVERSIDE_ROUND_STOP, getRepository().getCurrentRoundId(),
						evt.status);
				break;
			case 8:
				if (getRepository().isLoggedIn()) {
					SendMessageToService(SintomService.MSG_SET_ROUND_ID, getRepository().getCurrentRoundId(), (int) getRepository().GetCurrentPlannedRoundId());
				}
				break;
			case 7:
				// Both ids are reset to -1 and saved before the service is told. The stop message
				// carries the round id as it reads after the reset.
				getRepository().setCurrentRoundId(-1);
				getRepository().setCurrentRoundTypeId(-1);
				setAliveNotificationButtonEnabled(CODE_NONE);
				storeRoundParameters();
				SendMessageToService(SintomService.MSG_ROUND_STOP, getRepository().getCurrentRoundId(), 0);
				return;
			case 13:
				// evt.func is the callback run after the list, and allowStateLoss decides the
				// commit mode of the work time fragment.
				DoWorkTimeList(evt.roundId, evt.func, evt.allowStateLoss);
				break;
		}
	}


    /**
     * Gathers the logout flags into one Cleanup object. When the service is bound it receives the
     * object as MSG_CLEANUP; otherwise the logout finishes here at once and only clearData is
     * used.
     */
    private void cleanup(final boolean clearData, final boolean allowStateLoss, final boolean useDefaultWT,
                         final boolean fromLockScreen, final boolean autoLogout, final boolean noObjectScan) {
        // The alive indicator is only reset when a round is active.
        if (getRepository().getCurrentRoundId() > -1) setAliveNotificationButtonEnabled(CODE_NONE);
        Cleanup cleanupData = new Cleanup();
        cleanupData.clearData = clearData;
        cleanupData.allowStateLoss = allowStateLoss;
        cleanupData.useDefaultWT = useDefaultWT;
        cleanupData.fromLockScreen = fromLockScreen;
        cleanupData.autoLogout = autoLogout;
        cleanupData.noObjectScan = noObjectScan;
        if (mIsBound) {
            SendMessageToService(SintomService.MSG_CLEANUP, cleanupData);
        } else {
            FinishLogout(clearData);
        }
    }

    /**
     * Dismisses and forgets the shared progress dialog. An IllegalArgumentException from dismiss
     * is logged, and the field then keeps its value.
     */
    public void tryDismissDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                progressDialog = null;

            } catch (IllegalArgumentException iae) {
                Log.e("Main", iae.getMessage(), iae);
            }
        }
    }

    @Subscribe
    @SuppressLint("HardwareIds")
    public void syncStatusEvent(SyncStatusEvent syncStatusMessage) {
        if (syncStatusMessage != null) {
            // Update progress bar
            ProgressBar bar = findViewById(R.id.progressBarSync);
            if (syncStatusMessage.syncType == -5) {
                // see if we have all required permissions
                int phonePermission = Helper.CheckAppPermission(this, Manifest.permission.READ_PHONE_STATE);
                int storagePermission = Helper.CheckAppPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ArrayList<String> permissionsToRequest = new ArrayList<>();
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.main_activity_permission_msg_1));
                if (phonePermission == PackageManager.PERMISSION_DENIED) {
                    permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
                    sb.append(getString(R.string.main_activity_permission_msg_2));
                }

                if (storagePermission == PackageManager.PERMISSION_DENIED) {
                    permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    sb.append(getString(R.string.main_activity_permission_msg_3));
                }

                if (!permissionsToRequest.isEmpty()) {
                    String[] permissionsRequested = new String[permissionsToRequest.size()];
                    permissionsToRequest.toArray(permissionsRequested);
                    setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false).setTitle(getResources().getString(R.string.sync_dlg_permission_error)).setMessage(sb)
                            .setPositiveButton(getResources().getString(R.string.update_dlg_OK_button), (dialog, which) -> ActivityCompat.requestPermissions(this, permissionsRequested, 9)).show());
                }
            }
            // OK retries by asking the repository for a queue sync with all three flags false.
            if (syncStatusMessage.syncType == 21) {
                tryDismissDialog();
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false).setTitle(getResources().getString(R.string.update_dlg_error_title)).setMessage(getResources().getString(R.string.update_dlg_error_message))
                        .setPositiveButton(getResources().getString(R.string.update_dlg_OK_button), (dialog, which) -> getRepository().requestQueueSync(false, false, false)).show());
            } else if (syncStatusMessage.status == 0) {
                tryDismissDialog();
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                // Only the first finished sync of type 10 after login does this: it clears the
                // image cache, starts the shift stamped with the current time, and opens the
                // messages screen when required messages are waiting.
                if (isFirstSync && (syncStatusMessage.syncType == 10)) {
                    isFirstSync = false;
                    getRepository().CleanupImageCache();
                    String dt = Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date());
                    getRepository().StartShift(this, dt);
                    if(getRepository().resetAndCountRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes())>0){
                        launchActivityForResult.launch(new Intent(this, MessageActivity.class).putExtra("requestCode", 116));
                    }
                }

                // Looks the round up by server id first and by internal id second, so a round not
                // yet known to the server still counts as active.
                CurrentRound cr = getRepository().getCurrentRoundByRoundId(getRepository().getCurrentRoundId());
                if (cr == null)
                    cr = getRepository().getCurrentRoundByInternalRoundId(getRepository().getCurrentInternalRoundId());

                updateRoundButtons((cr != null));
                UpdateMessageBadge(getRepository().countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()),
                        getRepository().countUnreadMessagesWithPlanning(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()));
                // Queue items with status 4 and type 7 hold an object_id. The object with that rid
                // loses its NFC code and the user is warned. The item is deleted in finally, so it
                // is removed even when its JSON cannot be parsed.
                SyncQueueDatasource sqds = new SyncQueueDatasource(getRepository().getDatabase());
                List<SyncQueue> sqList = sqds.getSyncItemsMarkedWithStatus(4);
                for (SyncQueue sq : sqList) {
                    if (sq.getType() == 7) {
                        try {
                            JSONObject oldObj = new JSONObject(sq.getJsonObject());
                            long newId = oldObj.getLong("object_id");
                            com.fenvelio.sintom.dao.Object obj = getRepository().getObjectByRid(newId);
                            if (obj != null) {
                                obj.setNFCCode("");
                                ObjectDatasource ods = new ObjectDatasource(getRepository().getDatabase());
                                ods.updateObject(obj.getId(), obj);
                                Toast(R.string.main_activity_toast_nfc_tag_added_to_other_object, android.widget.Toast.LENGTH_LONG, Color.RED);
                            }
                        } catch (JSONException e) {
                            // Invalid JSON String
                        } finally {
                            sqds.deleteItem(sq.getId());
                        }
                    }

                }
                // Views are refreshed after every sync except on the report history screen (type
                // 23), where only sync type 24 refreshes. For example, a type 10 sync on that
                // screen leaves it as it is.
                if ((getCurrentFragmentType().getType() != 23) || ((getCurrentFragmentType().getType() == 23) && (syncStatusMessage.syncType == 24))) {
                    refreshViews(true);
                }
                // Sync types 10, 11 and 17 do not reset the auto lock; all other types count as
                // activity.
                if (syncStatusMessage.syncType != 10 && syncStatusMessage.syncType != 11 && syncStatusMessage.syncType != 17)
                    resetAutoLock();

            } else if (syncStatusMessage.status == 1) {
                // Only a visible, determinate dialog is updated. A subProgress of -1 leaves the
                // secondary bar alone, and sync type 13 shows its text in the message.
                if (progressDialog != null && progressDialog.isShowing() && !progressDialog.isIndeterminate()) {
                    progressDialog.setProgress(syncStatusMessage.progress);
                    if (syncStatusMessage.subProgress > -1)
                        progressDialog.setSecondaryProgress(syncStatusMessage.subProgress);
                    if (syncStatusMessage.syncType == 13) {
                        progressDialog.setMessage(getString(R.string.dlg_sync_msg_with_placeholder, syncStatusMessage.text));
                    } else {
                        progressDialog.setMessage(getString(R.string.dlg_sync_message));
                    }
                    progressDialog.setCancelable(false);
                }
                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                    bar.setProgress(syncStatusMessage.progress);
                }
            } else {
                Log.e("Main", "UNexpected SYC Status :" + syncStatusMessage.status);
            }
        }
    }

    /**
     * When nobody is logged in, it resets the log, marks the next sync as the first one, launches
     * the login screen (request 101) and returns false. When logged in, it binds the service and
     * shows the shift. On a first sync the installation check waits until the service is
     * connected, because that check sends messages that are dropped without a connection.
     */
    protected boolean checkAuthorization() {
        if (!getRepository().isLoggedIn()) {
            Log.resetLog();
            isFirstSync = true;
            launchActivityForResult.launch(new Intent(this, LoginActivity.class).putExtra("requestCode", 101));
            return false;
        } else {
            IsServiceRunning();
            updateShiftBar();
            if (isFirstSync) {

                // Runs the installation check, then removes rounds left unfinished and unplanned
                // by an earlier session.
                Runnable mRun = () -> {
                    checkInstallation();
                    if (getRepository().TryDatabaseOpen()) {
                        CurrentRoundDatasource crDataSource = new CurrentRoundDatasource(getRepository().getDatabase());
                        List<CurrentRound> roundList = crDataSource.getUnfinishedUnplannedRounds();
                        if (!roundList.isEmpty()) {
                            crDataSource.deleteUnfinishedUnplannedRounds();
                        }
                    }
                };
                mRunWhenServiceConnected = mRun;
                // Already connected: run now and clear the pending slot so onServiceConnected does
                // not run it a second time.
                if (mServiceConnected) {
                    mRun.run();
                    mRunWhenServiceConnected = null;
                }

            }
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("MissingPermission")
    protected void checkInstallation() {
        boolean needLogout = false;
        Installation installation = new Installation();
        String id = installation.id(getApplicationContext());
        if (getConfig().getInstallationId().isEmpty()) {
            getConfig().setInstallationId(id);
            getConfig().store();
            needLogout = true;
        } else if (getConfig().getInstallationId().compareTo(id) != 0) {
            getConfig().setInstallationId(id);
            getConfig().setPhoneNumber("");
            getConfig().store();
            needLogout = true;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;


        // Before Android 10 the device id is read if READ_PHONE_STATE is granted. On newer
        // versions imei stays null and becomes an empty string below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (Helper.CheckAppPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imei = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                Log.e("Main", e.getMessage(), e);
            }
        }
        // A phone count of 0 means the device has no phone slots, and that overrides the
        // installation-id result.
        if (telephonyManager.getPhoneCount() == 0) {
            needLogout = false;
        } else {
            if (imei == null) imei = "";
            if (getConfig().getPhoneNumber().isEmpty())
                needLogout = true;

            if (getConfig().getImei().compareTo(imei) != 0) {
                getConfig().setImei(imei);
                getConfig().store();
            }
        }

        if (!needLogout) {
            Repository.getInstance(getApplicationContext()).storeApplicationInfo(getApplicationContext(), false);
            requestFirstSync();
            int lockCount = getConfig().getApplicationLockCount();
            if (!getConfig().getApplicationLocked()) {
                resetAutoLock();
            } else if (lockCount < 3) {
                autoLock();
            } else {
                logout(false, true, true);
            }
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            AskPhonenumber(false);
        }

    }

    /**
     * On dismiss the number is stored only when it is non-empty and differs from the stored one. A
     * new number re-sends the app info with roundFinished passed on, marks and requests a first
     * sync, and resets the auto lock.
     */
    private void AskPhonenumber(final boolean roundFinished) {
        final PhoneNumberDialog pnd = new PhoneNumberDialog(this, this);
        pnd.setCanceledOnTouchOutside(false);
        pnd.setOnDismissListener(dialog -> {
            String number = pnd.getPhoneNumber();
            // storing phonenumber if it is not empty and if it is not equal to current phoneNumber
            if (Objects.equals(number, ""))
                return;

            if (number.equals(getConfig().getPhoneNumber()))
                return;

            getConfig().setPhoneNumber(number);
            getConfig().store();
            getRepository().storeApplicationInfo(getApplicationContext(), roundFinished);
            isFirstSync = true;
            requestFirstSync();

            resetAutoLock();
        });
        pnd.setCurrentPhoneNumber(getConfig().getPhoneNumber());
        pnd.show();
    }

    /**
     * Called for the home key; it only destroys the config.
     */
    protected void lock() {
        destroyConfig();
    }
    /**
     * Maps a server logout reason to a dialog and a data rule. Reason 12 logs out silently and
     * clears data; 14 (shift over) and 16/17 show a dialog and keep data; any other reason clears
     * data and allows state loss. A logout broadcast goes out first. The dialog is registered
     * under the reason code and is confirmed automatically through the positive button after 300
     * seconds.
     */
    public void serverSideLogout(final int
                                         reason){
        String title = "";
        String message = "";
        boolean clearData = true;
        boolean allowStateLoss = false;
        int showDialog = 0;
        switch (reason) {
            case 12:
                // Silent Logout, do not show message
                break;
            case 14: // Logout because shift is over
                title = getString(R.string.main_activity_dlg_shift_end_title);
                message = getString(R.string.main_activity_dlg_shift_end_msg);
                clearData = false;
                showDialog = 1;
                break;
            case 16:
            case 17:
                title = getString(R.string.main_activity_dlg_logged_out_title);
                message = getString(R.string.main_activity_dlg_logged_out_msg);
                clearData = false;
                showDialog = 1;
                break;
            default:
                allowStateLoss = true;
                break;
        }
        // Send notification, has been logged out
        sendBroadcast(new Intent("com.fenvelio.sintom.event.logout"));
        if (showDialog != 0) {
            final boolean wxClearData = clearData;
            final boolean wxAllowStateLoss = allowStateLoss;
            setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false).setTitle(title).setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.round_stop_dlg_OK_button),
                            (dialog, which) -> {
                                // Confirming cancels the auto-click timer and clears the event
                                // code, so a later alert for the same reason is not suppressed.
                                if(currentAlertTimer!=null){
                                    currentAlertTimer.cancel();
                                    currentAlertTimer=null;
                                }
                                currentAlertEvent=0;
                                FinishLogout(wxClearData, true, wxAllowStateLoss);
                            }).show(), reason, 300, -1);
        } else {
            FinishLogout(clearData, true, allowStateLoss);
        }
    }

    public void logout(final boolean clearData, final boolean allowStateLoss) {
        logout(clearData, allowStateLoss, false);
    }

    public void logout() {
        logout(false, false, false);
    }

    protected void logout(final boolean clearData, final boolean allowStateLoss, final boolean useDefaultWT) {
        logout(clearData, allowStateLoss, useDefaultWT, false, false);
    }

    protected void logout(final boolean clearData, final boolean allowStateLoss, final boolean useDefaultWT, final boolean fromLockScreen) {
        logout(clearData, allowStateLoss, useDefaultWT, fromLockScreen, false);
    }

    public void logout(final boolean clearData, final boolean allowStateLoss, final boolean useDefaultWT, final boolean fromLockScreen, final boolean autoLogout) {
        logout(clearData, allowStateLoss, useDefaultWT, fromLockScreen, autoLogout, false);
    }

    /**
     * All logout overloads end here. The flag stops rebinding, the bus registration makes sure the
     * LogoutFinishedEvent handler is reached, and open dialogs are dismissed only while the
     * activity still exists.
     */
    public void logout(final boolean clearData, final boolean allowStateLoss, final boolean useDefaultWT, final boolean fromLockScreen, final boolean autoLogout, final boolean noObjectScan) {
        mIsLoggingOut = true;
        registerToMessageBus();
        if (!isDestroyed())
            DialogHandler.dismissDialog();
        cleanup(clearData, allowStateLoss, useDefaultWT, fromLockScreen, autoLogout, noObjectScan);
    }

    protected void FinishLogout(boolean clearData) {
        FinishLogout(clearData, false, false);
    }

    /**
     * Stops the service, announces the logout by broadcast, and closes any alert and progress
     * dialog. The repository then logs out with a weak reference to this activity, and the last
     * argument is true unless the activity is already finishing. Errors from stopping the service
     * are logged so the logout still continues.
     */
    protected void FinishLogout(boolean clearData, boolean allowStateLoss, boolean useDefautWT) {
        // Close connection to SINTOM-service
        try {
            doUnbindService();
            stopService(new Intent(this, SintomService.class));
        } catch (Throwable t) {
            Log.e("Main", "Unable to unbind from the service", t);
        }
        // Send notification, has been logged out
        sendBroadcast(new Intent("com.fenvelio.sintom.event.logout"));
        // Dismiss the current alert if it is showing
        if (this.currentAlert != null) {
            if (this.currentAlert.isShowing()) {
                this.currentAlert.dismiss();
            }
            this.currentAlert = null;
        }
        tryDismissDialog();
        getRepository().logout(clearData, new WeakReference<>(this), allowStateLoss, useDefautWT, !isFinishing());

    }

    @Subscribe
    public void LogoutFinishedEvent(LogoutFinishedEvent logoutFinishedEvent) {
        if (logoutFinishedEvent.forceDeleteDB) {
            if (Repository.ForceDeleteDatabase(getApplication()))
                Log.i("Main", "Database verwijderd");
            else
                Log.e("Main", "Database niet verwijderd");

            if (Repository.ForceDeleteImageCache())
                Log.i("Main", "Image cache verwijderd");
            else
                Log.e("Main", "Image cache niet verwijderd");
        }

        mCanUseNFC = false;
        mhasNFCEnabled = false;

        finishAndRemoveTask();
    }


    public void autoLock() {
        autoLock(106);
    }

    /**
     * Skipped while the lock screen is already up. The result returns through
     * processActivityResult under requestCode: 106 by default, or 115 after a server-side round
     * stop.
     */
    public void autoLock(final int requestCode) {
        if (!LockActivity.isShowing) {
            Intent i = new Intent(this, LockActivity.class);
            i.putExtra("requestCode", requestCode);
            launchActivityForResult.launch(i);
        }
    }

    public void resetAutoLock() {
        // Silently dropped when the service is not connected.
        SendMessageToService(SintomService.MSG_RESET_AUTOLOCK, null);
    }

    public void remoteTerminateApplication() {
        logout();
    }

    /**
     * Confirm dialog: yes logs out with default flags, no just closes it.
     */
    public void terminateApplication() {
        setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setTitle(getResources().getString(R.string.exit_dlg_title))
                .setMessage(getResources().getString(R.string.exit_dlg_message))
                .setPositiveButton(getResources().getString(R.string.exit_dlg_yes_button),
                        (dialog, which) -> logout())
                .setNegativeButton(getResources().getString(R.string.exit_dlg_no_button), null).show());

    }

    /**
     * Restores the round ids, token, alert state and pending camera file from a bundle, then sends
     * the round ids to the service again. The round keys are only written while a round is active,
     * so when they are missing getInt and getLong return 0. An existing mImageCaptureFile is not
     * overwritten.
     */
    protected void onResumeInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        IsServiceRunning();
        if (getRepository() != null) {
            getRepository().setCurrentRoundId(savedInstanceState.getInt("current_round_id"));
            getRepository().setCurrentRoundTypeId((int) savedInstanceState.getLong("current_round_type"));
            getRepository().setCurrentPlannedRoundId((int) savedInstanceState.getLong("current_planned_round_id"));
            getRepository().setToken(savedInstanceState.getString("token"));
            setAliveNotificationButtonEnabled(savedInstanceState.getLong("alert_state"));

            Log.i("Main", " Restore, roundid = " + getRepository().getCurrentRoundId() +
                    ", planned round: " + getRepository().GetCurrentPlannedRoundId());

            String ImageCaptureFile =
                    savedInstanceState.getString("camera_image_filename", "");

            if (!Objects.equals(ImageCaptureFile, "") && (mImageCaptureFile == null)) {
                mImageCaptureFile = new File(ImageCaptureFile);
                mImageCaptureUri = Uri.fromFile(mImageCaptureFile);
            }

            resetAutoLock();
            SendMessageToService(SintomService.MSG_SET_ROUND_ID, getRepository().getCurrentRoundId(),
                    (int) getRepository().GetCurrentPlannedRoundId());
        } else {
            Log.i("Main", "OnResumeInstance REPOSITORY IS NULL");
        }
    }

    private void checkDepenencies() {
        checkIfGooglePlayServicesAreAvailable();
        checkifGoogleMapsAvailable();
    }

    /**
     * Looks up the maps package. When it is missing, the method opens its store page (if a store
     * app is installed) and logs out. It runs on every resume through checkDepenencies.
     */
    private void checkifGoogleMapsAvailable() {
        try
        {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.apps.maps")));
            } catch (ActivityNotFoundException anfe) {
                Log.e("Main", "Unable to open Google Play Store: ", anfe);
            }
            logout();
        }
    }

    /**
     * Any result other than SUCCESS opens the Play services store page and logs out; both branches
     * do the same.
     */
    private void checkIfGooglePlayServicesAreAvailable() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (result != ConnectionResult.SUCCESS) {
            switch (result) {
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                case ConnectionResult.SERVICE_MISSING:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (ActivityNotFoundException anfe) {
                        Log.e("Main", anfe.getMessage(), anfe);
                    }
                    logout();
                    break;
                default:
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.google.android.gms")));
                    } catch (ActivityNotFoundException anfe) {
                        Log.e("Main", anfe.getMessage(), anfe);
                    }
                    logout();
                    break;
            }
        }
    }


    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Round data is saved only while a round is active. The camera file name is always written, as
     * an empty string when there is none, so a restore can tell whether a capture was pending.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save current round in case of resume
        if (getRepository().getCurrentRoundId() > -1) {
            outState.putInt("current_round_id", getRepository().getCurrentRoundId());
            outState.putLong("current_round_type", getRepository().getCurrentRoundTypeId());
            outState.putLong("current_planned_round_id", getRepository().GetCurrentPlannedRoundId());
            outState.putLong("alert_state", mState);
            outState.putString("token", getRepository().getTokenInstance());
        }
        outState.putLong("current_fragment_type", mCurrentFragmentType);

        if (mImageCaptureFile != null) {
            outState.putString("camera_image_filename", mImageCaptureFile.getAbsolutePath());
        } else
            outState.putString("camera_image_filename", "");
        super.onSaveInstanceState(outState);
    }

    /**
     * Produces upper-case hex, two characters per byte with the high nibble first; for example
     * {0x04, 0xA1} gives "04A1". The mask turns negative bytes into 0 to 255, and an empty array
     * gives an empty string.
     */
    private String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5",
                "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String out = "";

        for (j = 0; j < inarray.length; ++j) {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * NFC tags arrive here through foreground dispatch, which reuses this activity. Tags are
     * handled only when logged in, with NFC usable, and when the report fragment (type 6) is not
     * shown. While a round runs, a known tag is stored as a scan with source 2. The object detail
     * fragment then receives an NFCEvent, while any other screen opens the detail; an unknown tag
     * only gives a toast.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        final String nfcActionTagDiscovered = NfcAdapter.ACTION_TAG_DISCOVERED;

        if (getRepository().isLoggedIn() && mCanUseNFC && !TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals(nfcActionTagDiscovered)) {
                if (this.getCurrentFragmentType().getType() != 6) {

                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    if (tag == null) {
                        return;
                    }

                    String tagid = ByteArrayToHexString(tag.getId());
                    com.fenvelio.sintom.dao.Object object = getRepository().getObjectByTag(tagid);

                    if (object != null) {
                        Vibrate(new long[]{0, 500}, -1);

                        if (getRepository().getCurrentRoundId() > -1) {
                            Toast(R.string.main_activity_toast_nfc_found, Toast.LENGTH_LONG, Color.GREEN);

                            // Store the barcode
                            if (getRepository().getCurrentRoundId() < 0) {
                                getRepository().performRondeStart(getRepository().getDefaultRoundType().getCode());
                            }
                            Date currentDate = new Date();

                            // Find out if the object is part of the current round
                            getRepository().isObjectInCurrentRound(object, currentDate);

                            // The distance from the last known location to the object is stored
                            // with the scan.
                            float distance = Helper.calculateDistanceToObject(object, Repository.getLastKnownLocation());
                            getRepository().storeBarcode(tagid, Repository.getLastKnownLocation(), object.getRid(), object.getLocationId(),
                                    2, getRepository().getCurrentInternalRoundId(), currentDate, distance);


                        } else {
                            Toast(R.string.main_activity_toast_no_round_started, Toast.LENGTH_LONG, Color.RED);

                        }
                    }

                    // When a known object is scanned while the search fragment is in mode 3, switch it back to mode 1.
                    SintomFragment f = this.getCurrentFragmentType();

                    if (f.getType() == 2) {
                        if (object != null) {
                            SearchFragment sf = (SearchFragment) f;
                            if (sf.getMode() == 3L) {
                                sf.setMode(1L);
                            }
                        }
                    }

                    // On the detail screen the tag is posted as an NFCEvent (object id 0 when
                    // unknown) instead of opening another detail.
                    if (f.getType() == 3) {
                        mCurrentObjectId = object != null ? object.getId() : mCurrentObjectId;
                        try {
                            getMessageBus().post(new NFCEvent(tagid, object != null ? object.getId() : 0));

                        } catch (Exception ex) {
                        }
                    } else {
                        if (object != null) {
                            try {
                                activateFragment(3, (int) object.getId(), true, true);
                            } catch (Exception e) {
                                Log.e("Main", e.getMessage(), e);
                            }
                        } else {
                            Toast(R.string.main_activity_toast_unknown_nfc_tag, Toast.LENGTH_LONG, Color.RED);
                        }
                    }

                } else {
                    Log.i("Main", "NFC scannen is uitgeschakeld tijdens het maken van een rapport");
                    Toast(R.string.main_activity_toast_nfc_disabled_during_report, Toast.LENGTH_LONG, Color.RED);
                }
            }

            if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            }
        }

        super.onNewIntent(intent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isDebuggable()) {
            if (BuildConfig.WAIT_FOR_DEBUG) {
                android.os.Debug.waitForDebugger();
            }
        }

        // Order matters here. Logging, the security provider, crash handlers, bus and result
        // launchers are set up before the database opens and before super.onCreate and
        // setContentView, so the chosen locale applies to the inflated views.
        Log.setLogPath(getApplicationContext().getNoBackupFilesDir().getAbsolutePath());

        try {
            // Updates the security provider through Play services; failures are only logged.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.e("Main", e.getMessage(), e);
        }

        MainActivity.setDefaultUncaughtExceptionHandler();
        ExceptionHandler.register(this.getApplicationContext(), "https://staging.service.example/android/trace");
        // Read back by getExceptionHandlerSet.
        exceptionHandlerSet = true;

        registerToMessageBus();
        // registerForActivityResult must be called before the activity is started, which is why it
        // happens here and not in selectImage.
        registerActivitiesForResult();

        // A fresh launch closes any open database and clears the pass key and the stored unread
        // count; a restore only recovers the pending camera file.
        if (savedInstanceState == null) {
            getRepository().closeDatabase();
            getConfig().setPassKey("");
            getConfig().setUnreadMessages(0);
            getConfig().store();
        } else {
            if (savedInstanceState.containsKey("camera_image_filename")) {
                String filename = savedInstanceState.getString("camera_image_filename", "");
                if (!Objects.equals(filename, "") && mImageCaptureFile == null) {
                    mImageCaptureFile = new File(filename);
                    mImageCaptureUri = Uri.fromFile(mImageCaptureFile);
                }
            }

        }

        // With a client id and database key from an earlier login, the database is opened here.
        // When SQLite reports that the file is encrypted or is not a database, the stored key no
        // longer fits, so the key and pass key are cleared.
        if (getConfig().getClientId() > 0 && !getConfig().getDatabaseKey().isEmpty()) {
            try {
                getRepository().initializeDatabase(getConfig().getClientId(), getConfig().getDatabaseKey());
                getRepository().getDatabase().open();
            } catch (SQLiteException ex) {
                if (Objects.requireNonNull(ex.getMessage()).contains("file is encrypted or is not a database")) {
                    Log.d("Main", "Current database is not encrypted with stored key or user not logged in");
                    getRepository().getDatabase().setDatabaseKey("");
                    getConfig().setPassKey("");
                    getConfig().store();
                }
            }
        }

        // Set before setContentView so the layout is inflated in the client's language.
        String lang = getConfig().getClientLanguage();
        if ((lang != null) && !lang.isEmpty())
            setLocale(this, lang);

        super.onCreate(savedInstanceState);
        DrawerModel.LoadModel(null);

        setContentView(R.layout.activity_main);

        Criteria criteria = new Criteria();
        if (SintomConstants.USE_GPS) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }

        // A fresh start shows the dashboard (type 1) with no back stack entry, forcing the commit,
        // and clears the alive indicator. A restore only brings back the round ids and alert
        // state.
        if (savedInstanceState == null) {
            activateFragment(1, 0, false, false, true);
            setAliveNotificationButtonEnabled(CODE_NONE);
        } else {
            Log.i("Main", "Restoring instance state in onCreate");
            if (getRepository().isLoggedIn()) {
                getRepository().setCurrentRoundId(savedInstanceState.getInt("current_round_id"));
                getRepository().setCurrentRoundTypeId((int) savedInstanceState.getLong("current_round_type"));
                setAliveNotificationButtonEnabled(savedInstanceState.getLong("alert_state"));
            }
        }
        bindButtonbarHandlers();

        {
            // Caches the adapter and marks NFC usable when an adapter exists.
            boolean deviceHasNFC = deviceHasNFC();
            if (deviceHasNFC) {
                mNFCAdapter = (mNFCAdapter == null) ? NfcAdapter.getDefaultAdapter(this) : mNFCAdapter;
                mCanUseNFC = mNFCAdapter != null;

                if (mCanUseNFC) {
                    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                    try {
                        ndef.addDataType("*/*");
                    } catch (IntentFilter.MalformedMimeTypeException e) {
                    }
                }
            }
        }

        // A server-side round stop stored in config is applied once; ServersideRoundStop resets
        // the stored value first.
        if (getConfig().getServerSideRoundStopEvent() > 0) {
            ServersideRoundStop(getConfig().getServerSideRoundStopEvent());
        }
    }

    /**
     * Created once and reused by enableForegroundDispatch. SINGLE_TOP sends tag intents to
     * onNewIntent of this instance, and FLAG_MUTABLE lets the system add the tag extras.
     */
    private PendingIntent getNFCIntent(Context context) {
        if (mNFCIntent == null) {
            mNFCIntent = PendingIntent.getActivity(context,
                    0,
                    new Intent(context, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);

            return mNFCIntent;
        }
        return mNFCIntent;
    }

    /**
     * The package manager is asked only once, and the answer is cached in mHasNFCFeature.
     */
    public boolean deviceHasNFC() {
        if (mHasNFCFeature < 0) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                mHasNFCFeature = 1;
            } else {
                mHasNFCFeature = 0;
                Log.i("Main", "NFC feature not found on device!");
            }
        }

        return mHasNFCFeature > 0;
    }

    private void CheckForUpdate() {
        SendMessageToService(SintomService.MSG_CHECK_FOR_APP_UPDATE, null);
    }

    private void RevertToLastVersion() {
        SendMessageToService(SintomService.MSG_REVERT_TO_PREVIOUS_VERSION, null);
    }

    /**
     * The drawer width is the screen width minus 10 mm, converted with the display metrics. For
     * example, 1080 px at about 400 dpi minus roughly 157 px gives about 923 px. The drawer starts
     * with no items, and the toggle icon is updated to match.
     */
    private void initializeDrawers() {
        mDrawerLayout = findViewById(R.id.mainactivity);
        mRightDrawerList = findViewById(R.id.right_drawer);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, metrics);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams((int) (metrics.widthPixels - px), DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.END);

        mDrawerLayout.addDrawerListener(new SintomDrawerListener());

        mRightDrawerList.setLayoutParams(params);

        // Set the list's click listener
        mRightDrawerList.setOnItemClickListener(new RightDrawerItemClickListener());

        setRightDrawerListAdapter(0);
        updateDrawerMenuButtonState();
    }

    /**
     * Unbinding also stops the service, and the bus registration is dropped so no events reach a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Log.i("Main", "Destroy");
        doUnbindService();
        unregisterFromMessageBus();

        super.onDestroy();
    }

    /**
     * Wires the bottom toolbar buttons; getActionBar must not be null here. Most buttons call
     * methods of this class or post fragment changes on the bus.
     */
    private void bindButtonbarHandlers() {
        Objects.requireNonNull(getActionBar()).setHomeButtonEnabled(true);
        View v = findViewById(R.id.main_toolbar);

        View view = View.inflate(this, R.layout.buttonbar_fragment, null);

        CounterImageButton btnMessages = v.findViewById(R.id.btn_bb_messages);
        {
            btnMessages.setOnClickListener(clicked -> {
                launchActivityForResult.launch(new Intent(MainActivity.this, MessageActivity.class).putExtra("requestCode", 116));
            });

        }

        {
            ImageButton btn = v.findViewById(R.id.btn_bb_map);
            // On the object detail screen the map shows that object (type 4). On the active round
            // map it only zooms to the bounds. Anywhere else the current location screen (type 5)
            // opens.
            btn.setOnClickListener(clicked -> {
                SintomFragment current = getCurrentFragmentType();

                if (current.getType() == 3) {
                    activateFragment(4, 0, true);
                } else {
                    if (current.getType() == 13) {
                        ((ActiveRoundMapFragment) current).zoomBounds();
                    } else {
                        activateFragment(5, 0, true);
                    }
                }

            });
        }

        {

            ImageButton btn = v.findViewById(R.id.connection_indicator);
            btn.setOnClickListener(clicked -> btnConnectionStatusClick());
        }

        {
            ImageButton btn = v.findViewById(R.id.btn_bb_gps_ok);
            btn.setOnClickListener(clicked -> btnGPSClick());
        }

        {
            ImageButton btn = v.findViewById(R.id.btn_bb_report);
            btn.setOnClickListener(clicked -> btnReportClick());

        }
        {
            ImageButton btn = v.findViewById(R.id.btn_bb_key_data);
            // Hidden, but still wired, when key data is disabled for the user.
            if (getConfig().getKeydataEnabled() != 1) {
                btn.setVisibility(View.INVISIBLE);
            }
            btn.setOnClickListener(clicked -> btnKeyDataClick());
        }
        {
            ImageButton btn = v.findViewById(R.id.btn_bb_alivemessagebutton);
            btn.setOnClickListener(clicked -> AskAlivePincode());

        }
        {
            ImageButton btn = v.findViewById(R.id.btn_bb_roundstart);
            btn.setOnClickListener(clicked -> btnRoundStartClick());

        }
        {
            ImageButton btn = v.findViewById(R.id.btn_bb_activeround);
            // Opens the active round screen (type 12) for the current round id, allowing state
            // loss only from the dashboard.
            btn.setOnClickListener(clicked -> getMessageBus().post(new FragmentChangeEvent(12,
                    getRepository().getCurrentRoundId(),
                    true,
                    allowFragmentChangeWithStateLoss(),
                    false
            )));
        }
        {
            ImageButton btn = v.findViewById(R.id.btn_bb_shift_report);
            btn.setOnClickListener(clicked -> {
                if (!DoActiveRoundIncidentReport()) {
                    Toast(R.string.main_activity_toast_no_dr_for_round, Toast.LENGTH_SHORT, Color.RED);
                }
            });
        }
        {
            ImageButton btn = v.findViewById(R.id.btn_bb_quick_report);
            // Context 4 is the quick report path of btnGPSClick.
            btn.setOnClickListener(clicked -> btnGPSClick(4));
        }
    }

    /**
     * Builds a message with the last check time as HH:mm and, when disconnected, the reason code
     * turned into text. Codes not listed get the unknown-error text.
     */
    public void btnConnectionStatusClick() {


        String connectionStatus;
        if (currentNetworkState) {
            connectionStatus =
                    getString(R.string.main_activity_connect_status_connected,
                            Helper.dateToString("HH:mm", this.lastNetworkCheckTime))

            ;
        } else {

            String reason;
            switch (this.networkNoConnectionReason) {
                case 1:
                    reason = getString(R.string.connection_ok);
                    break;

                case 2:
                    reason = getString(R.string.connection_server_error);
                    break;

                case 27:
                    reason = getString(R.string.connection_error);
                    break;

                case 13:
                    reason = getString(R.string.connection_timeout);
                    break;

                case 20:
                    reason = getString(R.string.connection_no_internet);
                    break;

                case 21:
                    reason = getString(R.string.connection_not_secure);
                    break;

                default:
                    reason = getString(R.string.connection_error_unknown);
                    break;
            }

            connectionStatus =
                    getString(R.string.main_activity_connect_status_not_connected
                            , Helper.dateToString("HH:mm", lastNetworkCheckTime)

                            , reason
                    );
        }

        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getString(R.string.title_connection_status))
                .setMessage(connectionStatus)
                .show();
    }

    // Send a message recorded automatically that the guard performed the GPS-OK action near his current position
    public void btnGPSClick() {
        btnGPSClick(0);
    }

    // Send a message recorded automatically that the guard performed the GPS-OK action near his current position
    public void btnGPSClick(int gpsActionContext) {


        boolean alwaysAsk = true;
        com.fenvelio.sintom.dao.Object object = null;
        // Context 3 hides the toolbar, as the search in mode 3 also does.
        displayButtonBar(gpsActionContext != 3);

        SintomFragment f = this.getCurrentFragmentType();

        if (f.getType() == 3 && gpsActionContext != 4) {
            ObjectDetailFragment odf = (ObjectDetailFragment) f;
            object = odf.getCurrentObject();
        } else {
            if (f.getType() == 20 && gpsActionContext != 4) {
                IncidentReportFragment irf = (IncidentReportFragment) f;
                object = irf.getCurrentObject();
            } else {
                String value = "0";
                if (getRepository() != null) {
                    Setting setting = getRepository().getSetting("SETTING_GPS_OK");
                    if (setting != null) {
                        value = setting.getValue();
                    }
                }

                if (value.equals("0") || gpsActionContext == 4) {
                    if (getRepository() != null) {
                        List<com.fenvelio.sintom.dao.Object> nearbyObjects = getRepository().getObjectsNearBy(1);
                        if (nearbyObjects != null && !nearbyObjects.isEmpty()) {
                            object = nearbyObjects.get(0);
                            try {
                                if (gpsActionContext == 2) {
                                    getMessageBus().post(new FragmentChangeEvent(6, (int) object.getId(), true));
                                } else {
                                    if (gpsActionContext == 4) {
                                        // Report parameters: the object id, scan id -1L (a Long,
                                        // as activateFragment requires) and the quick report type
                                        // of the current round type.
                                        Object[] param = new Object[3];
                                        RoundType rt = getRepository().getRoundType(getRepository().getCurrentRoundTypeId());
                                        param[0] = (int) object.getId();
                                        param[1] = -1L;
                                        param[2] = (int) rt.getQuickReportTypeId();
                                        getMessageBus().post(new FragmentChangeEvent(6, param, true));
                                    } else {
                                        getMessageBus().post(new FragmentChangeEvent(3, (int) object.getId(), true));

                                    }
                                }

                            } catch (RuntimeException ex) {
                                Log.e("Main", ex.getMessage(), ex);
                            }
                        }
                    }

                } else {
                    try {
                        // Opens the search with lookup-closest 1 and the context as mode; for
                        // example, context 3 opens search mode 3 without the button bar.
                        getMessageBus().post(new FragmentChangeEvent(2, new Object[]{1, gpsActionContext}, true));

                    } catch (RuntimeException ex) {
                        Log.e("Main", ex.getMessage(), ex);
                    }

                }
                alwaysAsk = false;
            }
        }

        // Reached only from the object detail and incident report branches; without an object
        // nothing is sent.
        if (alwaysAsk) {
            if (object != null) {
                doGpsOk(object);
            } else {
                Toast(R.string.main_activity_toast_gps_notification_not_send_no_object_nearby, Toast.LENGTH_SHORT, Color.RED);
            }

        }
    }

    public void btnReportClick() {
        SintomFragment f = this.getCurrentFragmentType();

        if (f.getType() == 3) {
            ObjectDetailFragment odf = (ObjectDetailFragment) f;
            odf.createReport();
        }
    }

    public void btnKeyDataClick() {
        SintomFragment f = this.getCurrentFragmentType();

        if (f.getType() == 3) {
            ObjectDetailFragment odf = (ObjectDetailFragment) f;
            odf.displayKeyData();
        }

    }

    public void btnRoundStartClick() {
        DoStartRound(false);
    }

    /**
     * Commits may lose state only when leaving the dashboard.
     */
    private boolean allowFragmentChangeWithStateLoss() {
        SintomFragment f = this.getCurrentFragmentType();

        return f.getType() == 1;
    }

    /**
     * Opens the round choice (type 10) with no start time and isLastRound as from_lockscreen;
     * activateFragment hides the button bar when that flag is true.
     */
    public void DoStartRound(boolean isLastRound) {
        Object[] param = {null, isLastRound};

        getMessageBus().post(new FragmentChangeEvent(10, param, true, allowFragmentChangeWithStateLoss()));
    }

    /**
     * Restarts the current round's type after confirmation. The running round is stopped first;
     * then a start-round report opens when one is configured, otherwise the round starts unplanned
     * with rt.getCode() as its round type. Without a current round or a known round type, only a
     * toast and a log entry follow.
     */
    public void btnRoundRestartClick() {
        final CurrentRound cr = getRepository().getCurrentRoundByInternalRoundId(getRepository().getCurrentInternalRoundId());

        final long roundTypeCode;

        if (cr != null) {
            RoundType rt = getRepository().getRoundType(cr.getRoundTypeId());

            if (rt != null) {
                roundTypeCode = rt.getCode();

                DialogHandler.Confirm(this,
                        getString(R.string.main_activity_dlg_round_restart_title),
                        getString(
                                R.string.main_activity_dlg_round_restart_msg, rt.getCode(), rt.getName())
                        , getString(R.string.btnNo), getString(R.string.btnYes),
                        () -> StopRoundAndRun(() -> {
                            if (!DoStartRoundIncidentReport(roundTypeCode)) {
                                DoStartRoundUnplanned(roundTypeCode, mCurrentFragmentType);
                                refreshViews();
                            }
                        }), null);
            } else {
                Toast(R.string.main_activity_toast_cannot_restart_round, Toast.LENGTH_SHORT, Color.RED);
                Log.e("Main", "Ronde kan niet opnieuw worden gestart.");
            }
        } else {
            Toast(R.string.main_activity_toast_cannot_restart_round, Toast.LENGTH_SHORT, Color.RED);
            Log.e("Main", "Ronde kan niet opnieuw worden gestart.");
        }
    }

    /**
     * Runs action once the active round is over. When the repository opens an end-round report,
     * that report takes over the action; otherwise the round is stopped with the action as
     * callback and the buttons switch to no round. Without an active round the action runs at
     * once.
     */
    public void StopRoundAndRun(Runnable action) {
        if (getRepository().getCurrentRoundId() > -1) {
            if (!getRepository().DoEndRoundIncidentReport(action)) {
                getRepository().performRondeStop(action);

                updateRoundButtons(false);


                Toast(getString(R.string.main_activity_toast_stop_round), Toast.LENGTH_SHORT);
            }
        } else {
            action.run();
        }
    }

    /**
     * Counts as active when the repository has a round or roundId is 0 or more. The start methods
     * pass the round type id, so the buttons switch before the repository state has caught up.
     */
    public void updateRoundButtons(long roundId) {
        updateRoundButtons(getRepository().getCurrentRoundId() > -1 || roundId >= 0);
    }

    /**
     * Shows either the start controls or the active-round controls. On the object detail screen,
     * an object with status 0 hides the GPS-OK, report and key-data buttons. The shift report and
     * quick report buttons depend on the current round type.
     */
    public void updateRoundButtons(boolean isActiveRound) {
        View btnShiftReport;
        View btnQuickReport;
        View view = findViewById(R.id.main_toolbar);

        SintomFragment openFragment = getCurrentFragmentType();
        final int visibility;
        // type 3 is the object detail fragment
        if (openFragment != null && openFragment.getType() == 3) {
            com.fenvelio.sintom.dao.Object o = ((ObjectDetailFragment) openFragment).getCurrentObject();
            if (o != null && o.getStatus() == 0) {
                visibility = View.INVISIBLE;
            } else {
                visibility = View.VISIBLE;
            }
        } else {
            visibility = View.VISIBLE;
        }

        if (isActiveRound) {
            view.findViewById(R.id.btn_bb_roundstart).setVisibility(View.GONE);
            view.findViewById(R.id.btn_bb_activeround).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_bb_alivemessagebutton).setVisibility(View.VISIBLE);
            btnShiftReport = view.findViewById(R.id.btn_bb_shift_report);
            if (getRepository().getCurrentRoundTypeHasDRShiftReport()) {
                btnShiftReport.setVisibility(View.VISIBLE);
            } else {
                btnShiftReport.setVisibility(View.GONE);
            }
            btnQuickReport = view.findViewById(R.id.btn_bb_quick_report);
            if (getRepository().getCurrentQuickReportType() > -1) {
                btnQuickReport.setVisibility(View.VISIBLE);
            } else {
                btnQuickReport.setVisibility(View.GONE);
            }
            findViewById(R.id.btn_bb_gps_ok).setVisibility(visibility);

            if (openFragment != null && openFragment.getType() == 3) {
                findViewById(R.id.btn_bb_report).setVisibility(visibility);
            } else {
                findViewById(R.id.btn_bb_report).setVisibility(View.INVISIBLE);
            }
        } else {
            view.findViewById(R.id.btn_bb_roundstart).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_bb_activeround).setVisibility(View.GONE);
            view.findViewById(R.id.btn_bb_shift_report).setVisibility(View.GONE);
            view.findViewById(R.id.btn_bb_alivemessagebutton).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_bb_gps_ok).setVisibility(View.INVISIBLE);
            findViewById(R.id.lbl_notification_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.lbl_active_round_bar).setVisibility(View.GONE);

            findViewById(R.id.btn_bb_report).setVisibility(View.INVISIBLE);
        }

        if (openFragment != null && openFragment.getType() == 3) {
            if (getConfig().getKeydataEnabled() == 1)
                findViewById(R.id.btn_bb_key_data).setVisibility(visibility);
            else
                findViewById(R.id.btn_bb_key_data).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.btn_bb_key_data).setVisibility(View.INVISIBLE);
        }

        updateActiveRoundBar(isActiveRound);
    }

    /**
     * The label holds the round id, then the type code and name, then the planned round name when
     * found, e.g. "12, 3 Night, Route A". The round is looked up by server id, then by internal
     * id; without a round the plain round-started text stays.
     */
    private void updateActiveRoundBar(boolean isActive) {
        if (isActive) {
            String roundLabel = getString(R.string.main_activity_round_bar_round_started);
            CurrentRound r = getRepository().getCurrentRoundByRoundId(getRepository().getCurrentRoundId());
            if (r == null) {
                r = getRepository().getCurrentRoundByInternalRoundId(getRepository().getCurrentInternalRoundId());
            }
            if (r != null) {
                roundLabel = String.valueOf(r.getRoundId());
                RoundType rt = getRepository().getRoundType(r.getRoundTypeId());
                if (rt != null) {
                    roundLabel = roundLabel + ", " + rt.getCode() + " " + rt.getName();
                }
                PlanningRound pr = getRepository().getPlannedRound(r.getPlannedRoundId());
                if (pr != null) {
                    roundLabel = roundLabel + ", " + pr.getRoundName();
                }
            }
            ((TextView) findViewById(R.id.lbl_active_round_bar)).setText(roundLabel);

            findViewById(R.id.lbl_notification_bar).setVisibility(View.GONE);
            findViewById(R.id.lbl_active_round_bar).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.lbl_active_round_bar)).setText("");

            findViewById(R.id.lbl_notification_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.lbl_active_round_bar).setVisibility(View.GONE);

        }
        updateShiftBar();
    }

    /**
     * Shown only when a shift with the current guid exists. Its start time is reformatted from
     * yyyy-MM-dd HH:mm:ss to dd-MM-yyyy HH:mm, or replaced by the unknown text when it does not
     * parse.
     */
    public void updateShiftBar() {
        UUID shiftGuid = getRepository().getCurrentShiftGuid();
        TextView lblShiftBar = findViewById(R.id.lbl_shift_bar);
        if (lblShiftBar != null) {
            int visibility = View.GONE;
            String label = "";
            if (shiftGuid != null) {
                ShiftDatasource shiftDB = new ShiftDatasource(getRepository().getDatabase());
                Shift s = shiftDB.getItem(shiftGuid);
                if (s != null) {
                    visibility = View.VISIBLE;
                    String d = getString(R.string.txt_unknown);
                    Date dt = Helper.strToDate("yyyy-MM-dd HH:mm:ss", s.getStartTime());
                    if (dt != null) {
                        d = Helper.dateToString("dd-MM-yyyy HH:mm", dt);
                    }
                    label = getString(R.string.main_activity_shift_bar, s.getId(), d);
                }
            }
            lblShiftBar.setVisibility(visibility);
            lblShiftBar.setText(label);
        }
    }

    // returns true if a rapport is started
    public boolean DoStartRoundIncidentReport(long roundTypeId) {
        return DoStartRoundIncidentReport(roundTypeId, "");
    }

    /**
     * Opens the start-round report (type 20) when SETTING_INCIDENT_RAPPORT is "1" and the round
     * type has such a list; otherwise returns false so the caller starts the round directly. The
     * barcode value marks the report, and OnIncidentReportListSaved starts the round once the
     * report is saved. args follow the index layout read in activateFragment case 20, with the
     * start time at index 10.
     */
    public boolean DoStartRoundIncidentReport(long roundTypeId, String startRoundTime) {
        String barcode = "93000001";
        Setting setting = getRepository().getSetting("SETTING_INCIDENT_RAPPORT");
        if (setting != null && setting.getValue().equals("1")) {
            IncidentReportList inc = getRepository().getIncidentReportListForStartRoundWithType(roundTypeId, true);
            if (inc != null) {
                Object[] args = {(int) inc.getRid(), 0, (int) roundTypeId, 0, barcode, null, null, null, null, null, startRoundTime};
                getMessageBus().post(new FragmentChangeEvent(20, args, true, false, true));
                return true;
            }
        }
        return false;
    }

    public boolean DoStartPlannedRoundIncidentReport(long plannedRoundId, long roundTypeId) {
        return DoStartPlannedRoundIncidentReport(plannedRoundId, roundTypeId, "");
    }

    /**
     * Same as DoStartRoundIncidentReport, but with the planned round id at index 3 so the planned
     * round starts after saving.
     */
    public boolean DoStartPlannedRoundIncidentReport(long plannedRoundId, long roundTypeId, String startRoundTime) {
        String barcode = "93000001";
        Setting setting = getRepository().getSetting("SETTING_INCIDENT_RAPPORT");
        if (setting != null && setting.getValue().equals("1")) {
            IncidentReportList inc = getRepository().getIncidentReportListForStartRoundWithType(roundTypeId, true);
            if (inc != null) {
                Object[] args = {(int) inc.getRid(), 0, (int) roundTypeId, (int) plannedRoundId, barcode, null, null, null, null, null, startRoundTime};
                getMessageBus().post(new FragmentChangeEvent(20, args, true, false, true));
                return true;
            }
        }
        return false;
    }

    // returns true if a rapport is started
    public boolean DoActiveRoundIncidentReport() {
        String barcode = "93000004";
        Setting setting = getRepository().getSetting("SETTING_INCIDENT_RAPPORT");
        if (setting != null && setting.getValue().equals("1")) {
            IncidentReportList inc = getRepository().getIncidentReportListForShiftReportWithType(getRepository().getCurrentRoundTypeId());
            if (inc != null) {
                Object[] args = {(int) inc.getRid(), 0, getRepository().getCurrentRoundTypeId(), 0, barcode, getRepository().getCurrentRoundShiftReportAnwers()};
                getMessageBus().post(new FragmentChangeEvent(20, args, true));
                return true;
            }
        }
        return false;
    }

    public void DoStartRoundPlanned(long plannedRoundId, long roundTypeId, int callingFragmentType) {
        DoStartRoundPlanned(plannedRoundId, roundTypeId, callingFragmentType, null, "");
    }

    public void DoStartRoundPlanned(long plannedRoundId, long roundTypeId, int callingFragmentType, String startRoundTime) {
        DoStartRoundPlanned(plannedRoundId, roundTypeId, callingFragmentType, null, startRoundTime);
    }

    public void DoStartRoundPlanned(long plannedRoundId, long roundTypeId, int callingFragmentType, List<IncidentReportListAnswer> answers) {
        DoStartRoundPlanned(plannedRoundId, roundTypeId, callingFragmentType, answers, "");
    }

    /**
     * An empty startRoundTime means now; otherwise it is parsed as yyyy-MM-dd HH:mm:ss. From the
     * round dashboard (type 9) that dashboard is shown again; from elsewhere the round choice and
     * everything above it are popped, flag 1 being POP_BACK_STACK_INCLUSIVE. When the repository
     * requires a scan after the start, btnGPSClick(3) follows.
     */
    public void DoStartRoundPlanned(long plannedRoundId, long roundTypeId, int callingFragmentType, List<IncidentReportListAnswer> answers, String startRoundTime) {
        Toast(getString(R.string.main_activity_toast_start_planned_round, plannedRoundId, roundTypeId), Toast.LENGTH_SHORT);
        Date date = new Date();
        if (!Objects.equals(startRoundTime, "")) {
            date = Helper.strToDate("yyyy-MM-dd HH:mm:ss", startRoundTime);
        }

        getRepository().performRondeStart(roundTypeId, plannedRoundId, date, answers);

        if (callingFragmentType == 9) {
            getMessageBus().post(new FragmentChangeEvent(callingFragmentType, (int) roundTypeId, true));
        } else {
            removeFragmentFromBackstack(10, 1);
        }

        updateRoundButtons(roundTypeId);

        if (getRepository().mustScanAfterStartRound()) {
            btnGPSClick(3);
        }
    }

    public void DoStartRoundUnplanned(long roundTypeId, int callingFragmentType) {
        DoStartRoundUnplanned(roundTypeId, callingFragmentType, null, "");
    }

    public void DoStartRoundUnplanned(long roundTypeId, int callingFragmentType, String startRoundTime) {
        DoStartRoundUnplanned(roundTypeId, callingFragmentType, null, startRoundTime);
    }

    public void DoStartRoundUnplanned(long roundTypeId, int callingFragmentType, List<IncidentReportListAnswer> answers) {
        DoStartRoundUnplanned(roundTypeId, callingFragmentType, answers, "");
    }

    /**
     * Same flow as DoStartRoundPlanned, but the start time string goes to the repository unparsed.
     */
    public void DoStartRoundUnplanned(long roundTypeId, int callingFragmentType, List<IncidentReportListAnswer> answers, String startRoundTime) {
        getRepository().performRondeStart(roundTypeId, answers, startRoundTime);
        Toast(getString(R.string.main_activity_toast_start_round), Toast.LENGTH_SHORT);

        if (callingFragmentType == 9) {
            getMessageBus().post(new FragmentChangeEvent(callingFragmentType, (int) roundTypeId, true));
        } else {
            removeFragmentFromBackstack(10, 1);
        }

        updateRoundButtons(roundTypeId);

        if (getRepository().mustScanAfterStartRound()) {
            btnGPSClick(3);
        }
    }

    public void DoStopRound(List<IncidentReportListAnswer> answer) {
        DoStopRound(answer, null);
    }

    /**
     * onFinished is handed to the repository, which decides when to run it.
     */
    public void DoStopRound(List<IncidentReportListAnswer> answer, Runnable onFinished) {
        getRepository().performRondeStop(answer, onFinished);

        Toast(getString(R.string.main_activity_toast_stop_round), Toast.LENGTH_SHORT);
    }

    @Subscribe
    public void OnFromLockScreen(FromLockScreenEvent event) {
        mOpenFragmentOnResume = event.openFragmentOnResume;
        mArrExtra = event.arrExtra;
    }

    @Subscribe
    public void OnIncidentReportListSaved(IncidentReportListSavedEvent event) {
        if (event.getBarcode().equals("93000001")) {
            StopRoundAndRun(() -> {
                if (event.getPlannedRoundId() > 0) {
                    // A planned round id above 0 starts that planned round.
                    DoStartRoundPlanned(event.getPlannedRoundId(), event.getSelectedRoundType(), (int) event.getCallerFragmentType(), event.getAnswers());
                } else {
                    DoStartRoundUnplanned(event.getSelectedRoundType(), (int) event.getCallerFragmentType(), event.getAnswers(), event.getStartTime());
                }
            });
        } else if (event.getBarcode().equals("93000002")) {
            if (event.getTerminateApplication()) {
                DoStopRound(event.getAnswers(), event.getOnFinishedRunnable());
                return;
            } else {
                DoStopRound(event.getAnswers());
                if ((int) event.getCallerFragmentType() == 12) {
                    ClearBackstack();
                    getMessageBus().post(new FragmentChangeEvent(1, 0, false));
                }
            }
        } else if (event.getBarcode().equals("93000004")) {
            getRepository().setCurrentRoundShiftReportAnswers(event.getAnswers());
        } else {
            if (event.getPlannedShiftId() > -1) {
                Runnable r = getRepository().GetStartShiftRunnable(this, event.getPlannedShiftId(), event.getAnswers());
                r.run();
            } else if (event.getPlannedShiftId() == -2) {
                getRepository().StopShift(event.getAnswers(), event.getCleardata(), false, event.getOnFinishedRunnable());
                return;
            }
        }
        if (event.getOnFinishedRunnable() != null) {
            event.getOnFinishedRunnable().run();
        }
    }

    @Subscribe
    public void OnWorkTimeListSavedEvent(WorkTimeListSavedEvent event) {
        getRepository().sendWorkTimeListResult(event.getItems(), event.getListId(), event.getRoundId());
    }

    /**
     * Formats with six decimals and a dot, whatever the default locale, which setLocale may
     * change; for example 1.5 gives "1.500000", and "1,500000" from a comma locale is corrected.
     * Returns an empty string if formatting fails.
     */
    private String floatToString(double f) {
        String ret = "";
        try {
            ret = String.format(Locale.getDefault(), "%.6f", f).replace(',', '.');
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * The label is the relation name plus the location name, trimmed. An object at (0, 0) counts
     * as having no coordinates. The location is then offered instead, after confirmation, when its
     * coordinate status is 2 or 4 and its coordinates are non-zero; otherwise a message says
     * navigation is not possible.
     */
    private void navigateToObject(final com.fenvelio.sintom.dao.Object object) {
        if (object == null)
            return;

        String relationName;
        Relation relation = getRepository().getRelation(object.getRelationId());
        if (relation != null) {
            relationName = relation.getRelationName();
        } else {
            relationName = "";
        }
        Location location = getRepository().getLocation(object.getLocationId());
        if (location != null) {
            relationName = relationName + " " + location.getLocationName();
        }
        relationName = relationName.trim();

        if (object.getLatitude() == 0 && object.getLongitude() == 0) {
            // Navigate to relation location
            if (location != null && (location.getCoordinateStatus() == 2 || location.getCoordinateStatus() == 4) && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                final String title = relationName;
                Runnable onYesClick = () -> {
                    navigateTo(location.getLatitude(), location.getLongitude(), title);
                };
                DialogHandler.Confirm(
                        this,
                        getString(R.string.main_activity_nav_no_coordinates_for_object),
                        getString(R.string.main_activity_nav_no_coordinates_for_object_msg),
                        getString(R.string.btnNo),
                        getString(R.string.btnYes),
                        onYesClick,
                        null);
            } else {
                DialogHandler.Confirm(
                        this,
                        getString(R.string.main_activity_nav_not_possible),
                        getString(R.string.main_activity_nav_not_possible_msg),
                        null,
                        getString(R.string.btnOk),
                        null,
                        null);
            }
        } else {
            navigateTo(object.getLatitude(), object.getLongitude(), relationName);
        }
    }

    /**
     * Builds a maps URI with saddr from the last known fix when one exists, then daddr and the
     * label in parentheses, e.g. saddr=1.500000,2.250000&daddr=1.600000,2.300000 (Label), and
     * opens it with ACTION_VIEW. Any failure gives a toast; -65536 is the int value of Color.RED.
     */
    private void navigateTo(double latitude, double longitude, String label) {
        Log.i("Main", "Trying to navigate to : " + latitude + " , " + longitude);
        try {
            String uri = "http://maps.google.com/maps?";

            android.location.Location loc = Repository.getLastKnownLocation();
            if (loc != null) {
                uri += "saddr=" + floatToString(loc.getLatitude()) + "," + floatToString(loc.getLongitude()) + "&";
            }

            uri += "daddr=" + floatToString(latitude) + "," + floatToString(longitude);
            uri += " (" + label + ")";
            Uri mapUri = Uri.parse(uri);

            Log.i("Main", mapUri.toString());
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, mapUri);

            startActivity(intent);
        } catch (Exception ex) {
            Toast(R.string.main_activity_toast_cannot_start_navigation, Toast.LENGTH_SHORT, -65536);
            Log.e("Main", "Navigatie kan niet gestart worden", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionHandler.updateCurrentActivity(this.getClass().getSimpleName(), false);
        activityShowing = true;

        checkDepenencies();
        registerToMessageBus();

        // Brings back a sync dialog that was visible at onPause; it is always re-created as type
        // 1.
        if (activityActive && syncProgressVisible) {
            try {
                showProgressDialog(1);
            } catch (RuntimeException ex) {
                Log.e("Main", ex.getMessage(), ex);
            }
        }

        if (getRepository().isLoggedIn()) {
            // Hides the sync bar and dialog once no sync is running.
            if (!getRepository().isSynchronizing()) {
                findViewById(R.id.progressBarSync).setVisibility(View.GONE);
                tryDismissDialog();
            }

            getRepository().restoreRoundParameters();

            InitializeNFC();
            checkGpsEnabled();
            checkAutoTimeEnabled();

            // start sync
            initializeSyncAlarm();

            registerReceivers();

            if (!getRepository().getLocked()) {
                resetAutoLock();
            }

            // Opens the object found by a barcode scan while another activity was on top.
            if (mObjectDetailID > -1) {
                activateFragment(3, (int) mObjectDetailID, true);
                mObjectDetailID = -1;
            }

            // A locked state shows the lock screen; otherwise the auto lock timer was already
            // reset above.
            if (getRepository().getLocked()) {
                autoLock();
            }
        }

        checkAuthorization();

        initializeDrawers();
        // The drawers start closed and locked; updateDrawers unlocks them when the fragment has
        // items.
        closeAndLockDrawers();
        IsServiceRunning();
        SendMessageToService(SintomService.MSG_SET_ROUND_ID, getRepository().getCurrentRoundId(), (int) getRepository().GetCurrentPlannedRoundId());

        if (deviceHasNFC()) {
            if (mNFCAdapter == null) {
                mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
            }
            mCanUseNFC = mNFCAdapter != null;
            if (mCanUseNFC) {
                Parcelable[] rawMsgs = null;
                final String action = getIntent().getAction();
                if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                    rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                }
                NdefMessage[] msgs = null;
                if (rawMsgs != null) {
                    msgs = new NdefMessage[rawMsgs.length];
                    for (int i = 0; i < rawMsgs.length; i++) {
                        msgs[i] = (NdefMessage) rawMsgs[i];
                    }
                }

                if (msgs != null) {
                    int length = msgs.length;
                }
            }
            if (mNFCAdapter == null) {
                mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
            }
            mCanUseNFC = mNFCAdapter != null;
            if (mCanUseNFC) {
                try {
                    // Foreground dispatch sends every tag to the intent from getNFCIntent, and so
                    // to onNewIntent, while this activity is in front; onPause turns it off again.
                    // A NullPointerException here is only logged.
                    mNFCAdapter.enableForegroundDispatch(this, getNFCIntent(this), null, null);
                } catch (NullPointerException ex) {
                    Log.e("Main", ex.getMessage(), ex);
                }
            }
        }
        // Opens the fragment requested from the lock screen, then forgets the request.
        if (mOpenFragmentOnResume > -1) {
            activateFragment(mOpenFragmentOnResume, mArrExtra, true);
            mOpenFragmentOnResume = -1;
            mArrExtra = null;
        }
        refreshViews();
    }

    private void refreshViews() {
        refreshViews(false, null, false);
    }

    private void refreshViews(boolean force) {
        refreshViews(force, null, false);
    }

    private void refreshViews(Object[] args, boolean resumeMode) {
        refreshViews(false, args, resumeMode);
    }

    /**
     * Posts a RefreshViewEvent for the current fragment, which refreshViewHandler handles, and
     * broadcasts a refresh intent; both happen only when logged in.
     */
    private void refreshViews(boolean force, Object[] args, boolean resumeMode) {
        if ((getRepository() != null) && getRepository().isLoggedIn()) {
            try {
                getMessageBus().post(new RefreshViewEvent(getCurrentFragmentType(), force, args, resumeMode));
                sendBroadcast(new Intent("com.fenvelio.sintom.event.refresh"));
            } catch (RuntimeException ex) {
                Log.e("Main", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Registers a receiver for the alarm action and schedules an inexact repeating RTC alarm every
     * 5 minutes (300000 ms), the first one 5 minutes from now. RTC alarms do not wake the device.
     * Each alarm rechecks GPS and automatic time. This runs once per registration, and
     * finalizeSyncAlarm in onPause undoes it.
     */
    private void initializeSyncAlarm() {
        if (mAlarmReceiver != null) return;
        mAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getRepository() == null) {
                    Log.i("Main", "No repository, aborting sync");
                    return;
                }
                checkGpsEnabled();
                checkAutoTimeEnabled();

                getRepository().isSynchronizing();
            }
        };
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mAlarmReceiver, new IntentFilter("sintom-alarm-message"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(mAlarmReceiver, new IntentFilter("sintom-alarm-message"));
        }
        mAlarmReceiver.setDebugUnregister(true);
        // FLAG_IMMUTABLE with request code 0; finalizeSyncAlarm builds an equal PendingIntent so
        // the alarm can be cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("sintom-alarm-message"), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long frequentlySync = TimeUnit.MINUTES.toMillis(5);
        alarmManager.setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + frequentlySync,
                frequentlySync,
                pendingIntent);
        if (!isFirstSync && !getRepository().isSynchronizing()) {
            getRepository().getMillisecondsSinceLastSync();
        }
        Log.i("Main", "Alarm receiver registered");
    }

    /**
     * Cancels the alarm with a PendingIntent equal to the scheduled one and unregisters the
     * receiver, so a later initializeSyncAlarm registers afresh; errors are logged.
     */
    public void finalizeSyncAlarm() {

        try {

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("sintom-alarm-message"), PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(alarmIntent);

            if (mAlarmReceiver != null) {

                unregisterReceiver(mAlarmReceiver);

            }//end if

            mAlarmReceiver = null;

        } catch (Exception e) {

           Log.e("Main", "Error while finalizing sync alarm", e);
        }
    }

    /*
     * Ask for alive notification PIN
     */
    private void AskAlivePincode() {

        if (pinDialog == null) {

            pinDialog = new PinDialog(this);
            pinDialog.setOnDismissListener(
                    dialog -> {

                        PinDialog pin = (PinDialog) dialog;

                        if (!pin.dialogCanceled) {

                            String code = pin.getCode();

                            switch (code) {

                                case "7":
                                case "8":
                                case "9":

                                    // send notification
                                    getRepository().storeAlarmNotification(code, getRepository().getCurrentRoundId());

                                    int color;

                                    switch (code) {

                                        case "7":
                                            color = ContextCompat.getColor(getApplicationContext(), R.color.alarm_low);
                                            break;

                                        case "8":
                                            color = ContextCompat.getColor(getApplicationContext(), R.color.alarm_medium);
                                            break;

                                        case "9":
                                            color = ContextCompat.getColor(getApplicationContext(), R.color.alarm_high);
                                            break;

                                        default:
                                            color = Color.RED;

                                    }


                                    // The code can only be 7, 8 or 9 here, so parseInt cannot
                                    // fail.
                                    String label = getRepository().getAttentionLabel(Integer.parseInt(code));

                                    Toast(getString(R.string.main_activity_toast_attention_report, label),
                                            Toast.LENGTH_LONG,
                                            color
                                    );

                                    // Both successful paths tell the service when the notification
                                    // was sent.
                                    SendMessageToService(SintomService.MSG_INTERVAL_SENT, new Date());

                                    break;

                                case "":

                                    break;

                                default:

                                    if (getConfig().getNotificationCode().contentEquals(code)) {

                                        getRepository().storeIntervalNotification(code, getRepository().getCurrentRoundId(), true);
                                        Toast(R.string.main_activity_toast_reported, Toast.LENGTH_LONG, Color.GREEN);

                                        mIntervalOk = true;
                                        setAliveNotificationButtonEnabled(CODE_GREEN);

                                        SendMessageToService(SintomService.MSG_INTERVAL_SENT, new Date());

                                    } else {

                                        pin.resetCode();
                                        pinDialog = null;
                                        AskAlivePincode();
                                        Toast(R.string.mian_activity_toast_incorrect_code, Toast.LENGTH_LONG,
                                                Color.RED);

                                    }
                            }//end switch

                        }//end if

                        pinDialog = null;

                    });

        }//end if

        pinDialog.show();

    }

    @Override
    protected void onStart() {

        super.onStart();

        activityActive = true;
        processFragmentsToRemoveFromBackstack();
        if (mustClearBackStack) {
            ClearBackstack();
        }
        processFragmentChangeQueue();

    }
    @Override
    protected void onStop() {

        super.onStop();

        // From here on, fragment changes and back stack work are queued.
        activityActive = false;

    }
    @Override
    protected void onPause() {

        finalizeSyncAlarm();

        unregisterReceivers();

        if (progressDialog != null && progressDialog.isShowing()) {
            syncProgressVisible = true;
        }//end if
        else {

            syncProgressVisible = false;
        }//end else
        tryDismissDialog();

        if (deviceHasNFC()) {

            if (mNFCAdapter == null) {

                mNFCAdapter = NfcAdapter.getDefaultAdapter(this);

            }//end if

            mCanUseNFC = mNFCAdapter != null;
            if (mCanUseNFC) {

                try {

                    mNFCAdapter.disableForegroundDispatch(this);

                } catch (IllegalStateException e) {

                    Log.e("Main", e.getMessage(), e);
                }


            }//end if

        }//end if

        activityShowing = false;
        ExceptionHandler.updateCurrentActivity(MainActivity.this.getClass().getSimpleName(), true);

        super.onPause();
    }
    /**
     * Downscales the image, rotates it by its EXIF orientation and re-saves it in place as JPEG at
     * quality 90. It is then stored with the current time in milliseconds as its id, which is also
     * returned. Returns 0 when decoding fails, and callers treat that as failure.
     */
    private long processImage(File f, int requestCode, android.location.Location location) {

        int rotate;
        int sampleSize;
        long result = System.currentTimeMillis();

        String filePath = f.getAbsolutePath();
        try {

            ExifInterface exif = new ExifInterface(filePath);
            rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        } catch (IOException e) {

            Log.e("Main", e.getMessage(), e);
            // -1 matches no orientation case, so an unreadable EXIF leaves the image unrotated.
            rotate = -1;

        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int uploadBitmapMaxTargetWidth = 1024;
        int uploadBitmapMaxTargetHeight = 768;


        // Integer sample size against a 1024 x 768 target; for example a 4032 x 3024 photo gives
        // min(3, 3) = 3, which the decoder rounds down to the power of two 2. Images smaller than
        // the target give 0, which BitmapFactory treats as 1, that is, full size.
        sampleSize = Math.min(options.outWidth / uploadBitmapMaxTargetWidth, options.outHeight / uploadBitmapMaxTargetHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPurgeable = true;

        int rotation;
        Matrix matrix = new Matrix();

        switch (rotate) {
            case ExifInterface.ORIENTATION_ROTATE_90:

                rotation = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:

                rotation = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:

                // A turn of -90 degrees equals a turn of 270.
                rotation = -90;
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:

                rotation = 0;
                break;
        }//end switch

        matrix.setRotate(rotation);

        Bitmap srcBitmap;
        Bitmap bitmap = null;
        try {

            srcBitmap = BitmapFactory.decodeFile(filePath, options);
            if (srcBitmap == null) {

                Log.i("Main", "referenced image is null");
                return 0;

            }//end

            // After decoding, outWidth and outHeight hold the decoded, sampled size, so the whole
            // bitmap is rotated; filter true smooths the result.
            bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

        } catch (IllegalArgumentException e) {
            Log.e("Main", "Error decoding image: " + e.getMessage(), e);
        }

        if (bitmap == null) {

            Log.i("Main", "decoded image is null");
            return 0;

        }//end if

        // The rotated bitmap is drawn onto a fresh bitmap of the same size and config, which is
        // what gets written over the original file.
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Objects.requireNonNull(bitmap.getConfig()));

        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setTextSize(14);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(200,255,0,0));

        canvas.drawBitmap(bitmap, 0, 0, null);

        try (FileOutputStream fileOutputStream = new FileOutputStream(filePath)) {

            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

        } catch (IOException e) {
            Log.e("Main", e.getMessage(), e);
        }

        resultBitmap.recycle();
        bitmap.recycle();

        // Stored with the fix taken when the image arrived.
        getRepository().storeImage(result, filePath, location);

        Toast(getResources().getString(R.string.txt_image_stored), Toast.LENGTH_LONG);

        return result;

    }
    /**
     * Copies by channel transfer. An IOException during the copy is only logged; only errors while
     * closing reach the caller.
     */
    private void copyFile(File inputFile, File outputFile) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {

            inChannel = new FileInputStream(inputFile).getChannel();
            outChannel = new FileOutputStream(outputFile).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

        } catch (IOException ex) {

            Log.e("Main", ex.getMessage(), ex);

        } finally {

            if (inChannel != null) {

                inChannel.close();

            }//end if

            if (outChannel != null) {

                outChannel.close();

            }//end

        }//end finally

    }
    /**
     * The picker result goes to OpenImageFromGallery as request 104 with RESULT_OK. A cancelled
     * pick delivers a null uri, which OpenImageFromGallery ignores.
     */
    private void registerActivitiesForResult() {

         if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {

             pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> OpenImageFromGallery(104, RESULT_OK, uri));

         }//end if

    }
    /**
     * Uses the file and uri prepared by takePicture or restored from saved state. A stored image
     * is announced with ImageDeliveredEvent, passed to the media scanner and followed by the
     * one-shot callback; a failed or missing capture gives a toast.
     */
    private void processTakePictureActivity(int requestCode) {

        if (mImageCaptureUri != null) {

            android.location.Location location = Repository.getLastKnownLocation();
            long id = processImage(mImageCaptureFile, requestCode, location);

            if (id > 0) {

                try {

                    getMessageBus().post(new ImageDeliveredEvent(mImageCaptureFile.getAbsolutePath(), requestCode, id, new Date(), location));

                } catch (Exception ignored) {}

                // let the media scanner pick up the image
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(mImageCaptureUri);
                sendBroadcast(mediaScanIntent);

                if (runAfterPictureTaken != null) {

                    runAfterPictureTaken.run();
                    runAfterPictureTaken = null;

                }//end

            } else {

                Toast(R.string.main_activity_toast_image_capture_failed, Toast.LENGTH_SHORT, Color.RED);

            }//end else

        } else {

            Toast(R.string.main_activity_toast_image_capture_failed, Toast.LENGTH_SHORT, Color.RED);
        }//end else

    }
    /**
     * Handles child-activity results by the request code they echoed back. data is never null
     * here, because the only caller, the launchActivityForResult callback, passes only results
     * that have data and a requestCode extra.
     */
    private void processActivityResult(int requestCode, int resultCode, Intent data) {

        Bundle extras;
        long id;

        switch (requestCode) {

            // take picture from camera
            case 100:
            // Results for 100, 102 and 103 follow the same path as the camera launcher.
            case 102:
            case 103:

                if (resultCode == RESULT_OK) {

                    processTakePictureActivity(requestCode);

                } else if (resultCode == RESULT_CANCELED) {

                    Toast(R.string.main_activity_toast_image_capture_canceled, Toast.LENGTH_SHORT, Color.RED);

                } else {

                    Toast(R.string.main_activity_toast_image_capture_failed, Toast.LENGTH_SHORT, Color.RED);
                }//end if
                break;

            // barcode scan
            case 105:
                // Barcode scan. Barcodes of 6 characters or more are looked up. An object with an
                // NFC code must be confirmed by tag while NFC is usable, so the server is alerted
                // and the user is told to scan the tag. A found object is remembered for onResume,
                // and unknown barcodes get a toast unless they are one of the fixed values listed
                // below.
                if (resultCode == RESULT_OK  && data != null) {

                    String barcode = "";
                    Date eventDate;
                    float distance;
                    long locationID = 0;
                    com.fenvelio.sintom.dao.Object obj = null;

                    extras = data.getExtras();
                    if (extras.containsKey("barcode")) {

                        barcode = extras.getString("barcode");

                        if (barcode.length() > 5) {

                            obj = getRepository().getObjectByBarcode(barcode);

                            if (obj != null) {

                                if (obj.getNFCCode() != null && !obj.getNFCCode().equals("null") && !obj.getNFCCode().isEmpty() && mCanUseNFC) {

                                    getRepository().sendBarcodeNFCAlert(obj.getRid(), barcode);
                                    ShowNFCScanAlert();

                                } else {

                                    Toast("BARCODE OK", Toast.LENGTH_SHORT, Color.GREEN);

                                }//end else

                                mObjectDetailID = obj.getId();

                            } else if (barcode.compareTo("93000001") != 0 && barcode.compareTo("000001") != 0 &&
                                    barcode.compareTo("93000002") != 0 && barcode.compareTo("000002") != 0 &&
                                    barcode.compareTo("93000003") != 0 && barcode.compareTo("000003") != 0) {

                                //toast unknown barcode, could be meter...
                                Toast(R.string.main_activity_toast_unknown_barcode, Toast.LENGTH_SHORT, Color.RED);
                            }//end else

                        }//end if

                        // Scans are stored only while a round runs. id defaults to mObjectDetailID
                        // and becomes the object's rid when one was found; for the barcode ending
                        // in 3 it is -2 with the current location, or -1 when no location is set.
                        // The fifth storeBarcode argument is 1 on this path, 2 for NFC tags, and 4
                        // or 5 for GPS-OK.
                        if (getRepository().getCurrentRoundId() > -1) {

                            // A round has been started. Time to process the barcode and store it, and check
                            // whether the object is in the current round.
                            id = mObjectDetailID;


                            if (getRepository().getCurrentRoundId() < 0) {
                                getRepository().performRondeStart(getRepository().getDefaultRoundType().getCode());
                            }//end if

                            eventDate = new Date();

                            getRepository().isObjectInCurrentRound(obj, eventDate);
                            distance = -1;
                            if (obj != null) {

                                locationID = obj.getLocationId();
                                id = obj.getRid();
                                distance = Helper.calculateDistanceToObject(obj, Repository.getLastKnownLocation());

                            } else if (barcode.compareTo("93000003") == 0 || barcode.compareTo("000003") == 0) {

                                if (getRepository().getCurrentLocationId() > -1) {

                                    locationID = getRepository().getCurrentLocationId();
                                    id = -2; // custom value to indicate this barcode belongs in the "room" category.

                                } else {

                                    // we need to know which room to assign this barcode to
                                    id = -1;

                                }//end if

                            }//end if

                            getRepository().storeBarcode(
                                    barcode,
                                    Repository.getLastKnownLocation(),
                                    id,
                                    locationID,
                                    1,
                                    getRepository().getCurrentInternalRoundId(),
                                    eventDate,
                                    distance
                            );

                            // did we just stop a round?
                            if (barcode.compareTo("93000002") == 0 || barcode.compareTo("000002") == 0) {
                                // Stopping a round resets the round (its internal id first, from
                                // which the round id is otherwise looked up again) and the location
                                // to their "none" values before saving the round parameters.
                                getRepository().setCurrentInternalRoundId(-1);
                                getRepository().setCurrentRoundId(-1);
                                getRepository().setCurrentLocationId(-1L);

                                setAliveNotificationButtonEnabled(CODE_NONE);
                                storeRoundParameters();

                            }//end if

                            // Sends the stored scan right away, without a progress dialog.
                            activateSync(false, false, true);

                        } else {

                            // no round was started
                            Toast(R.string.main_activity_toast_no_round_started, Toast.LENGTH_LONG, Color.RED);
                        }//end else

                    }//end if

                }
                break;

            // Lock screen result: 108 resets the auto lock, and 107 logs out from the lock screen.
            case 106:
                if (resultCode == 108) {

                    resetAutoLock();

                } else if (resultCode == 107) {

                    logout(false, true, false, true);

                }//end else
                break;

            // settings
            case 101:
                // Login result: 107 logs out and 111 finishes the logout clearing data. Any other
                // result applies the language and database key and rebuilds the drawer. Online, it
                // then shows a sync dialog and reruns authorisation; offline, it restores the
                // round and starts the shift.
                if (resultCode == 107) {

                    logout(false, true, false, true);

                } else if (resultCode == 111) {

                    FinishLogout(true, true, true);

                } else {

                    // the user could have changed interface language. Reflect any changes
                    String clientLanguage = getConfig().getClientLanguage();
                    if (clientLanguage != null && !clientLanguage.isEmpty()) {

                        setLocale(this, clientLanguage);
                        getMessageBus().post(new FragmentChangeEvent(1, 0, false, true, false));

                    }//end if

                    if (getRepository().getDatabase() != null) {
                        getRepository().getDatabase().setDatabaseKey(getConfig().getDatabaseKey());
                    }//end if

                    updateDrawers(mCurrentFragmentType);

                    if (getRepository().HasNetwork()) {

                        setAliveNotificationButtonEnabled(CODE_NONE);
                        showProgressDialog(1);
                        checkAuthorization();

                    } else {

                        getRepository().restoreRoundParameters();
                        getRepository().StartShift(this);
                    }//end else
                }//end else
                break;

            // report details
            case 114:

                // Report details result, forwarded as an image status event.
                UpdateReportImageStatus(requestCode, resultCode, data);
                break;

            // start round
            case 115:

                // Lock screen after a server-side round stop: 108 opens the round choice from the
                // lock screen, and 107 logs out automatically.
                if (resultCode == 108) {

                    // start or stop round
                    DoStartRound(true);

                } else {

                    if (resultCode == 107) {

                        logout(false, true, false, true, true);

                    }//end else
                }//end if
                break;

            // message result
            case 116:

                Log.d("Main", "MSG result = " + resultCode);
                // Handles result 2 with a planned round id from the messages screen. The planned
                // round is looked up by its original id and the running round is stopped. A
                // start-round report then opens, or, without one, the user confirms the planned
                // start.
                if (resultCode == 2) {

                    if (data.hasExtra("plannedRoundId")) {

                        long plannedRoundId = data.getLongExtra("plannedRoundId", 0);

                        PlanningRound round = getRepository().getPlannedRoundbyOriginalRoundId(plannedRoundId);
                        if (round != null) StopRoundAndRun(
                                () -> {

                                    if (!DoStartPlannedRoundIncidentReport(round.getId(), round.getRoundType())) {

                                        DialogHandler.Confirm(
                                                MainActivity.this,
                                                getString(R.string.message_dlg_start_round_title),
                                                getString(R.string.message_dlg_start_round_msg),
                                                getString(R.string.btnNo),
                                                getString(R.string.btnYes),
                                                () -> DoStartRoundPlanned(round.getId(), round.getRoundType(), getCurrentFragmentType().getType()),
                                                null
                                        );

                                    }//end if
                                });

                    }//end
                }//end if
                break;

            default:
                break;
        }//end switch

    }

    /**
     * Posts the image path, status and id from the report screen's extras; missing extras are
     * logged. Results other than OK are ignored.
     */
    private void UpdateReportImageStatus(final int requestCode, final int resultCode, final Intent data) {

        Bundle extras;

        if (resultCode == RESULT_OK) {

            try {

                extras = data.getExtras();

                getMessageBus().post(
                        new ReportImageStatusUpdateEvent(
                                extras.getString("image"),
                                requestCode,
                                extras.getInt("status"),
                                extras.getInt("id")
                        )
                );

            } catch (Exception e) {
                Log.e("Main", e.getMessage(), e);
            }//end if
        }//end if

    }

    /**
     * Resolves a content uri to a file path through the MediaStore DATA column; returns null when
     * the query has no row.
     */
    public String getPathFromURI(Uri uri) {

        String[] projection = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        int index;
        String data;
        if (cursor.moveToFirst()) {

            index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            data = cursor.getString(index);

        } else {

            data = null;
        }//end else

        cursor.close();

        return data;

    }

    /*
     * Copies an image picked from the gallery and processes it.
     */
    private void OpenImageFromGallery(final int requestCode, final int resultCode, final Uri uri) {

        if (resultCode != RESULT_OK) {

            return;

        }//end if

        Uri selectedImageUri;
        File targetDirectory;
        String selectedImagePath;
        String logDate;
        Date current;
        String fileName;
        android.location.Location location;
        long id = 0;

        mImageCaptureUri = uri;
        if (mImageCaptureUri != null ) {
            selectedImageUri = mImageCaptureUri;
            selectedImagePath = getPathFromURI(selectedImageUri);

            if (selectedImagePath != null && !selectedImagePath.isEmpty()) {

                targetDirectory = new File(getFilesDir().getAbsolutePath() + "/sintom_capture");
                if (!targetDirectory.isDirectory()) {

                    targetDirectory.mkdir();

                }//end if

                location = Repository.getLastKnownLocation();
                current = new Date();
                logDate = Helper.dateToString("yyyyMMddHHmmss", current);
                fileName = "tmp_sintom_capture_" + logDate + ".jpg";
                mImageCaptureFile = new File(targetDirectory, fileName);

                try {

                    copyFile(new File(selectedImagePath), mImageCaptureFile);
                    id = processImage(mImageCaptureFile, requestCode, location);

                } catch (IOException e) {
                    Log.e("Main", e.getMessage(), e);
                }

                if (id > 0) {

                    try {

                        getMessageBus().post(new ImageDeliveredEvent(mImageCaptureFile.getAbsolutePath(), requestCode, id, current, location));

                    } catch (Exception ignored) {}

                    if (runAfterPictureTaken != null) {

                        runAfterPictureTaken.run();

                    }//end

                } else {

                    Toast(R.string.main_activity_toast_unable_to_load_image_from_gallery, Toast.LENGTH_LONG, Color.RED);

                }//end else

            }//end if

        }//end

    }

    /**
     * Tells the user the object must be confirmed by NFC tag. The dialog is registered as the
     * current alert, so it replaces any other.
     */
    private void ShowNFCScanAlert() {

        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(getResources().getString(R.string.nfc_alert_title));
        myAlertDialog.setMessage(getResources().getString(R.string.nfc_alert_msg));
        myAlertDialog.setPositiveButton(R.string.btnOk, (dialog, which) -> {});

        AlertDialog dlg = myAlertDialog.show();

        setCurrentAlert(dlg);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        mTopActionBarMenu = menu;
        final MenuItem alertMenuItem = menu.findItem(R.id.action_message);
        Objects.requireNonNull(alertMenuItem
                .getActionView())
                .setOnClickListener(view -> mTopActionBarMenu.performIdentifierAction(alertMenuItem.getItemId(), 0));

        UpdateMessageBadge(0, 0);

        return true;
    }
    /*
     * try to sync now
     */
    public void activateSync(boolean forceAll, boolean showProgressDialog, boolean toast) {

        if (getRepository() != null) {

            if (getRepository().HasNetwork()) {

                if (showProgressDialog) {

                    showProgressDialog(1);
                    if (progressDialog != null) {

                        progressDialog.setProgress(0);
                        progressDialog.setSecondaryProgress(0);

                    }//end if

                }//end if

            } else {

                Log.i("Main", "No network, unable to activate sync");
            }//end else

            String syncdate = getConfig().getLastSynchronized();
            boolean loadImages = getConfig().getUserDownloadImagesWifiOnly() == 1;

            Log.d("Main", "Last sync loaded from config: " + syncdate);

            getRepository().Sync(
                    getApplicationContext(),
                    forceAll ? "" : syncdate,
                    forceAll,
                    loadImages,
                    toast,
                    isFirstSync
            );

        }//end if

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        int id = item.getItemId();

        if (id == android.R.id.home) {

            // the message fragment can't be left while there are open required messages
            boolean allowExit = true;
            if (getCurrentFragmentType().getType() == 19) {
                int numberRequired = getRepository().countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                if (numberRequired != 0) allowExit = false;
                if (!allowExit)
                    Toast(R.string.message_fragment_required_open_messages, Toast.LENGTH_LONG, Color.RED);
            }
            if (allowExit) {
                ClearBackstack();
                getMessageBus().post(new FragmentChangeEvent(1, 0, false, true, false));
            }
        } else if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_message) {

            launchActivityForResult.launch(new Intent(this, MessageActivity.class).putExtra("requestCode", 116));
        } else if (id == R.id.action_search) {
            Object[] oParams = new Object[2];
            oParams[0] = 1;
            oParams[1] = 0;
            getMessageBus().post(new FragmentChangeEvent(2, oParams, true, allowFragmentChangeWithStateLoss(), false));
        } else if (id == R.id.action_badge) {
            startActivity(new Intent(this, BadgeActivity.class));
        } else if (id == R.id.action_toggle_drawer) {
            if (mDrawerLayout == null) return true;
            if (mDrawerLayout.getDrawerLockMode(Gravity.END) != DrawerLayout.LOCK_MODE_UNLOCKED)
                return true;
            if (mDrawerLayout.isDrawerOpen(Gravity.END)) mDrawerLayout.closeDrawer(Gravity.END);
            else mDrawerLayout.openDrawer(Gravity.END);

        }

        return true;
    }

    /**
     * Registered on the application context, so it must be removed there as well. On Android 13
     * and later a flag is required; this code passes RECEIVER_EXPORTED.
     */
    private void registerReceivers() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(mConnectivityCheckReceiver, intentFilter, RECEIVER_EXPORTED);
        } else
            getApplicationContext().registerReceiver(mConnectivityCheckReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example when onPause runs
     * before a logged-in onResume has registered it.
     */
    private void unregisterReceivers() {
        try {
            getApplicationContext().unregisterReceiver(mConnectivityCheckReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }
    }

    public void mainClickHandler(View v) {
        boolean isButton = v instanceof Button;
    }


    /**
     * The int overloads wrap the id into a one-element array for the Object[] version.
     */
    public boolean activateFragment(int fragmentType, int lastScanId, boolean clearBackStack) {
        Object[] objectParams = {lastScanId};
        return activateFragment(fragmentType, objectParams, clearBackStack, false, false);
    }

    public boolean activateFragment(int fragmentType, int lastScanId, boolean clearBackStack, boolean allowStateLoss) {
        Object[] objectparams = {lastScanId};
        return activateFragment(fragmentType, objectparams, clearBackStack, allowStateLoss, false);
    }

    public boolean activateFragment(int fragmentType, int lastScanId, boolean clearBackStack, boolean allowStateLoss, boolean forceRefresh) {
        Object[] params = {lastScanId};
        return activateFragment(fragmentType, params, clearBackStack, allowStateLoss, forceRefresh);
    }

    public boolean activateFragment(int fragmentType, Object[] arrayParams, boolean clearBackStack) {
        return activateFragment(fragmentType, arrayParams, clearBackStack, false, false);
    }


    /**
     * Replaces the fragment container with the fragment of the given type and returns true when a
     * new fragment was committed. The current fragment's one-shot onFinish runs first. The
     * messages screen cannot be left while required messages are open, and the same type without
     * forceRefresh only refreshes. Ids in arrayParams must be boxed Integer values (a Long for the
     * type 6 scan id and the type 25 shift planning id), or the casts below fail. When
     * clearBackStack is true the entry is added to the back stack under the type number, which the
     * popBackStack(name) calls rely on.
     */
    public boolean activateFragment(int fragmentType, Object[] arrayParams, boolean clearBackStack, boolean allowStateLoss, boolean forceRefresh) {

        SintomFragment currentFragment = getCurrentFragmentType();

        // first check if we are already in desired fragment
        if (null != currentFragment) {

            // run the pending onFinish once and clear it
            if (null != currentFragment.getOnFinish()) {
                // Cleared before it runs, so the callback cannot run twice even when it triggers
                // another fragment change.
                Runnable oRun = currentFragment.getOnFinish();
                currentFragment.setOnFinish(null);
                oRun.run();
            }
            if (currentFragment.getType() == 19) {
                // the message screen can't be left while there are open required messages
                int numberRequired = getRepository().countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                if (numberRequired > 0) {

                    updateDrawers(19); // keep the drawers in sync
                    return false; // change nothing
                }
            }
            if (!forceRefresh && currentFragment.getType() == fragmentType) {
                refreshViews(arrayParams, allowStateLoss);
                updateDrawers(fragmentType);
                return false;
            }
        }

        // Any real change counts as activity and makes sure the service is bound.
        IsServiceRunning();
        resetAutoLock();

        View oFocusView = null; // clear the current focus, eg to get rid of the keyboard

        oFocusView = getCurrentFocus();

        if (null != oFocusView) {
            oFocusView.clearFocus();
        }

        View oFragmentView = findViewById(R.id.main_fragment_container);

        // Without the container nothing can be shown, so only the drawer is refreshed.
        if (null == oFragmentView) {
            updateDrawers(mCurrentFragmentType);
            return false;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SintomFragment fragment = null;

        FragmentManager fm = getSupportFragmentManager();
        boolean isStateSaved;

        // default is it is displayed
        boolean displayButtonBar = true;

        switch (fragmentType) {
            case 1:
                fragment = new DashboardFragment();
                this.refreshViews();
                break;

            case 2:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();

                // Earlier search entries are popped so only one search sits on the stack, except
                // when coming from the report screen (type 6).
                if (!isStateSaved && currentFragment.getType() != 6)
                    fm.popBackStack(Integer.toString(2), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                fragment = new SearchFragment();
                if (arrayParams.length > 0 && arrayParams[0] != null) {
                    Bundle bundle = new Bundle();
                    // lookup_closest and mode arrive as Integer values; mode 3 hides the button
                    // bar.
                    bundle.putLong("lookup_closest", (Integer) arrayParams[0]);
                    if (arrayParams.length > 1)
                        if (arrayParams[1] != null) {
                            bundle.putLong("mode", (Integer) arrayParams[1]);
                            if ((Integer) arrayParams[1] == 3)
                                displayButtonBar = false;
                        }
                    fragment.setArguments(bundle);
                }

                break;

            case 3:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();

                if (!isStateSaved)
                    getSupportFragmentManager().popBackStack(Integer.toString(fragmentType), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragment = new ObjectDetailFragment();

                // Remembered for the map (type 4) and for the permission results.
                mCurrentObjectId = (Integer) arrayParams[0];
                boolean fromStartRound = false;
                if (arrayParams.length > 1) {
                    fromStartRound = (boolean) arrayParams[1];
                }

                Bundle bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                bundle.putBoolean("from_start_round", fromStartRound);
                fragment.setArguments(bundle);

                // clear the map detail id
                mObjectDetailID = -1;

                break;

            case 4:

                fragment = new MapFragment();
                Bundle oBundl = new Bundle();
                oBundl.putLong("object_id", mCurrentObjectId);
                oBundl.putParcelable("last_known_location", getRepository().getLastKnownLocation());
                fragment.setArguments(oBundl);
                break;

            case 5:
                fragment = new CurrentLocationFragment();
                Bundle oBundleP = new Bundle();
                oBundleP.putParcelable("last_known_location", getRepository().getLastKnownLocation());
                fragment.setArguments(oBundleP);
                break;

            case 6:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();
                if (!isStateSaved)
                    fm.popBackStack(Integer.toString(6), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                fragment = new ReportFragment();
                displayButtonBar = false;
                // Report parameters: index 0 is the object id, index 1 the scan id as a Long
                // (default -1), and index 2 the report type id.
                Object objScanId = (long) -1; // -1 when no scan id is given
                if (arrayParams.length > 1) objScanId = arrayParams[1];
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                bundle.putLong("scan_id", (long) objScanId);
                if (arrayParams.length > 2) {
                    bundle.putLong("report_type_id", (Integer) arrayParams[2]);
                    bundle.putBoolean("firstredirect", false);
                }
                fragment.setArguments(bundle);
                break;

            case 7:
                fragment = new CreateCommentFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 8:
                fragment = new StatusFragment();
                break;

            case 9:

                // we may only alter the backstack if no savedstate
                isStateSaved = fm.isStateSaved();
                if (!isStateSaved)
                    fm.popBackStack(Integer.toString(9), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragment = new RondeDashboardFragment();
                bundle = new Bundle();
                bundle.putLong("has_round", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 10:
                fragment = new ChooseRoundFragment();
                bundle = new Bundle();
                bundle.putInt("caller_fragment", currentFragment.getType());
                // Index 0 is the start time and index 1 the from-lockscreen flag; either one can
                // hide the button bar.
                if (arrayParams.length > 0)
                    if (arrayParams[0] != null) {
                        bundle.putString("start_time", (String) arrayParams[0]);
                        // if a start time is given, the buttonbar is not visible
                        displayButtonBar = false;
                    }
                if (arrayParams.length > 1)
                    if (arrayParams[1] != null) {
                        bundle.putBoolean("from_lockscreen", (Boolean) arrayParams[1]);
                        if (displayButtonBar) displayButtonBar = !(boolean) arrayParams[1];
                    }
                fragment.setArguments(bundle);
                break;

            case 11:
                fragment = new StartRoundFragment();
                bundle = new Bundle();

                bundle.putLong("round_id", (Integer) arrayParams[0]);
                bundle.putInt("caller_fragment", (Integer) arrayParams[1]);

                if (arrayParams.length > 2)
                    if (arrayParams[2] != null) {
                        bundle.putString("start_time", (String) arrayParams[2]);
                        // if a start time is given, the buttonbar is not visible;
                        // an empty start time keeps it visible
                        displayButtonBar = ((String) arrayParams[2]).isEmpty();
                    }
                // When index 3 is present it overrides the start time rule: true hides the button
                // bar and false shows it.
                if (arrayParams.length > 3)
                    if (arrayParams[3] != null) displayButtonBar = !(boolean) arrayParams[3];

                bundle.putBoolean("buttonbar_visible", displayButtonBar);
                fragment.setArguments(bundle);
                break;

            case 12:
                fragment = new ActiveRoundFragment();
                displayButtonBar = true;
                bundle = new Bundle();
                bundle.putLong("round_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 13:

                fragment = new ActiveRoundMapFragment();
                bundle = new Bundle();
                bundle.putLong("planned_round_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 14:
                fragment = new ObjectMapFragment();
                break;

            case 15:
                fragment = new ObjectImageFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 16:
                fragment = new ObjectFilterFragment();
                bundle = new Bundle();
                bundle.putLong("filter_object_location_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 17:
                fragment = new ObjectFilterFragment();
                bundle = new Bundle();
                bundle.putLong("filter_object_relation_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 18:
                fragment = new DocumentsFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 19:
                fragment = new MessageFragment();
                if (arrayParams[0] instanceof java.lang.Runnable)
                    fragment.setOnFinish((Runnable) arrayParams[0]);
                break;

            case 20:
                fragment = new IncidentReportFragment();
                displayButtonBar = false;
                // Index layout: 0 list id, 1 object id, 2 round type id, 3 planned round id, 4
                // barcode, then optionally 5 answers, 6 terminate, 7 from lock screen, 8 planned
                // shift id, 9 onFinish, 10 start time, 11 clear data. The caller's type is stored
                // so the report can return to it.
                bundle = new Bundle();
                bundle.putLong("caller_fragment_type", currentFragment.getType());
                bundle.putLong("list_id", (Integer) arrayParams[0]);
                bundle.putLong("object_id", (Integer) arrayParams[1]);
                bundle.putLong("roundtype_id", (Integer) arrayParams[2]);
                bundle.putLong("planned_round_id", (Integer) arrayParams[3]);
                bundle.putString("barcode", (String) arrayParams[4]);

                if (arrayParams.length > 5) if (null != arrayParams[5])
                    bundle.putStringArrayList("list_answers", (ArrayList<String>) arrayParams[5]);
                if (arrayParams.length > 6)
                    if (null != arrayParams[6]) bundle.putBoolean("terminate_application", (Boolean) arrayParams[6]);
                // fromLockScreen?
                if (arrayParams.length > 7) if (null != arrayParams[7]) bundle.putBoolean("fromLockscreen", (boolean) arrayParams[7]);
                // Shift?
                if (arrayParams.length > 8)
                    if (null != arrayParams[8]) bundle.putLong("planned_shift_id", (Integer) arrayParams[8]);
                // On finish runnable
                if (arrayParams.length > 9)
                    if (null != arrayParams[9]) fragment.setOnFinish((Runnable) arrayParams[9]);
                // starttime
                if (arrayParams.length > 10)
                    if (null != arrayParams[10]) bundle.putString("start_time", (String) arrayParams[10]);

                if (arrayParams.length > 11)
                    if (null != arrayParams[11]) bundle.putBoolean("cleardata", (boolean) arrayParams[11]);

                fragment.setArguments(bundle);
                break;

            case 21:
                fragment = new InsertAlarmFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 22:
                fragment = new WorkTimeFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                bundle.putLong("caller_fragment_type", currentFragment.getType());
                bundle.putLong("list_id", (Integer) arrayParams[0]);
                bundle.putLong("round_id", (Integer) arrayParams[1]);

                // On finish runnable
                if (arrayParams.length > 2)
                    if (null != arrayParams[2]) fragment.setOnFinish((Runnable) arrayParams[2]);

                fragment.setArguments(bundle);
                break;

            case 23:
                fragment = new ReportHistoryFragment();
                bundle = new Bundle();
                bundle.putLong("object_id", (Integer) arrayParams[0]);
                fragment.setArguments(bundle);
                break;

            case 24:
                fragment = new ChooseShiftFragment();
                displayButtonBar = false;
                break;

            case 25:

                fragment = new StartShiftFragment();
                displayButtonBar = false;

                bundle = new Bundle();

                // Type 25 takes the planning id as a Long and the caller type as an Integer.
                bundle.putLong("shift_planning_id", (long) arrayParams[0]);
                bundle.putInt("caller_fragment", (int) arrayParams[1]);

                fragment.setArguments(bundle);
                break;

            case 26:
                fragment = new ActiveShiftFragment();
                bundle = new Bundle();
                bundle.putString("shift_uuid", getConfig().getCurrentShiftGuid() != null ? getConfig().getCurrentShiftGuid().toString() : "");
                fragment.setArguments(bundle);
                break;

            case 27:
                fragment = new AskStopShiftFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                // Types 27 and 29 need all five values: auto logout, clear data, state loss, from
                // lock screen and the finish runnable.
                bundle.putBoolean("autoLogout", (boolean) arrayParams[0]);
                bundle.putBoolean("clearData", (boolean) arrayParams[1]);
                bundle.putBoolean("allowStateLoss", (boolean) arrayParams[2]);
                bundle.putBoolean("fromLockscreen", (boolean) arrayParams[3]);
                fragment.setOnFinish((Runnable) arrayParams[4]);
                fragment.setArguments(bundle);
                break;

            case 29:
                fragment = new AskStopRoundAndShiftFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                bundle.putBoolean("autoLogout", (boolean) arrayParams[0]);
                bundle.putBoolean("clearData", (boolean) arrayParams[1]);
                bundle.putBoolean("allowStateLoss", (boolean) arrayParams[2]);
                bundle.putBoolean("fromLockscreen", (boolean) arrayParams[3]);
                fragment.setOnFinish((Runnable) arrayParams[4]);
                fragment.setArguments(bundle);
                break;

            case 28:
                fragment = new ShiftRoundActiveFragment();
                displayButtonBar = false;
                bundle = new Bundle();
                fragment.setArguments(bundle);
                break;

            // Unknown types create no fragment; the method then refreshes the drawer of the
            // current type and returns false.
            default:
        }

        // The type is recorded before committing, and every fragment is added under the tag
        // "currentFragment" that getCurrentFragmentType looks up.
        if (null != fragment) {

            mCurrentFragmentType = fragmentType;
            fragment.setType(fragmentType);

            if (null != currentFragment) fragment.setCallerFragment(currentFragment.getType());

            ft.replace(oFragmentView.getId(), fragment, "currentFragment");
            if (clearBackStack) ft.addToBackStack(Integer.toString(fragmentType));

            // commit normally unless state loss is allowed or the current fragment has saved its state
            if (allowStateLoss || (null != currentFragment && currentFragment.getStateSaved())) {
                ft.commitAllowingStateLoss();
            } else {
                // fall back to a state-loss commit if the state was saved in the meantime
                try {
                    ft.commit();
                } catch (IllegalStateException ex) {
                    // Only the state-loss error after onSaveInstanceState is retried with state
                    // loss allowed; any other IllegalStateException is rethrown.
                    if (Objects.requireNonNull(ex.getMessage()).equalsIgnoreCase("Can not perform this action after onSaveInstanceState") && fm.isStateSaved())
                        ft.commitAllowingStateLoss();
                    else throw ex;
                }
            }
            // The drawer and button bar follow the new type right away, even though the commit
            // itself runs later.
            updateDrawers(fragmentType);
            displayButtonBar(displayButtonBar);

        } else updateDrawers(mCurrentFragmentType);

        return null != fragment;

    }

    /**
     * Finds the fragment by the tag every activateFragment commit uses. It returns null before the
     * first commit has executed, since commits are applied asynchronously.
     */
    public synchronized SintomFragment getCurrentFragmentType() {
        return (SintomFragment) getSupportFragmentManager().findFragmentByTag("currentFragment");
    }

    /**
     * The icon shows locked (no items), open or closed; nothing happens before the options menu
     * exists.
     */
    private void updateDrawerMenuButtonState() {

        if (mTopActionBarMenu == null) return; // not initialized yet

        MenuItem mItemToggleDrawers = mTopActionBarMenu.findItem(R.id.action_toggle_drawer);

        if (mItemToggleDrawers == null) return; // not applicable on this screen

        if (mRightDrawerItems == null) {
            // Nothing to see, so closed and locked
            mItemToggleDrawers.setIcon(R.drawable.drawer_menu_locked);
            return;
        }

        // there are items, so check open/closed
        if (mDrawerLayout.isDrawerOpen(Gravity.END))
            mItemToggleDrawers.setIcon(R.drawable.drawer_menu_open);
        else mItemToggleDrawers.setIcon(R.drawable.drawer_menu_closed);

    }

    /**
     * The second value holds the pop flags, kept until onStart.
     */
    private void addToRemoveBackstack(int fragmentType, int tillFragment) {
        if (fragmentToRemoveFromBackstack == null)
            fragmentToRemoveFromBackstack = new ArrayList<>();
        fragmentToRemoveFromBackstack.add(new FragmentToRemove(fragmentType, tillFragment));
    }

    /**
     * Entries are taken off the list before they are processed, in insertion order.
     */
    private void processFragmentsToRemoveFromBackstack() {
        if (activityActive) {
            ArrayList<FragmentToRemove> toRemove = this.fragmentToRemoveFromBackstack;
            if (toRemove != null && !toRemove.isEmpty()) {
                Iterator<FragmentToRemove> iterator = this.fragmentToRemoveFromBackstack.iterator();
                while (iterator.hasNext()) {
                    FragmentToRemove remove = iterator.next();
                    iterator.remove();
                    removeFragmentFromBackstack(remove.fragmentType, remove.inclusive);
                }
            }
        }
    }

    /**
     * Pops the entry named after fragmentType at once, with flags as in popBackStackImmediate (1
     * also removes the entry itself). Removing the round choice (type 10) shows the button bar
     * again, since that screen may hide it. While the activity is stopped, the request waits for
     * onStart.
     */
    public void removeFragmentFromBackstack(int fragmentType, int flags) {
        if (activityActive) {
            getSupportFragmentManager().popBackStackImmediate(Integer.toString(fragmentType), flags);
            if (fragmentType == 10) {
                displayButtonBar(true);
            }
            return;
        }
        // Postponed until the activity is active again
        addToRemoveBackstack(fragmentType, flags);
    }

    /**
     * Pops one entry at a time until the stack is empty. While stopped, it only sets
     * mustClearBackStack for onStart.
     */
    public void ClearBackstack() {
        if (activityActive) {
            mustClearBackStack = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            try {
                while (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStackImmediate();
                }
            } catch (IllegalStateException e) {
                Log.e("Main", e.getMessage(), e);
            }
            return;
        }
        mustClearBackStack = true;
    }

    /**
     * The GPS provider must be on, and the network provider too when high precision is required.
     * Yes opens the location settings, and returning from them repeats this check; No logs out.
     * The dialog cannot be cancelled.
     */
    private void checkGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean highPrecisionGPSRequired = getConfig().getHighPrecisionGPSRequired();
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && (!highPrecisionGPSRequired || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            return;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.main_activity_dlg_gps_disabled_title);
        if (highPrecisionGPSRequired) {
            dlg.setMessage(R.string.main_activity_dlg_gps_disabled_msg_high_percision);
        } else {
            dlg.setMessage(R.string.main_activity_dlg_gps_disabled_msg);
        }
        dlg.setPositiveButton(R.string.btnYes, (dialog, id) -> {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.putExtra("requestCode", 109);
            launchGpsSettings.launch(intent);
        });
        dlg.setNegativeButton(R.string.btnNo, (dialog, id) -> this.logout());
        dlg.setCancelable(false);
        setCurrentAlert(dlg.show());
    }

    /**
     * Automatic date and time must be on. Yes opens the date settings, and returning from them
     * repeats this check.
     */
    private void checkAutoTimeEnabled() {
        if (Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) != 1) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.alert_no_automatic_datetime_title);
            dlg.setMessage(R.string.alert_no_automatic_datetime_msg);
            dlg.setPositiveButton(R.string.btnYes, (dialog, id) -> {
                Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                launchTimeSettings.launch(intent);
            });
            dlg.setNegativeButton(R.string.btnNo, (dialog, id) -> {
                if (Objects.equals("staging", "live")) {
                    this.logout();
                }
            });
            dlg.setCancelable(false);
            setCurrentAlert(dlg.show());
        }
    }

    public void takePicture(int requestCode) {
        takePicture(requestCode, null);
    }

    /**
     * Creates a timestamped file in the images folder of the app's external files directory and
     * exposes it through the FileProvider authority, which must match the provider in the
     * manifest. The request code is kept for the camera callback. Without a camera app, a dialog
     * explains the error.
     */
    public void takePicture(int requestCode, Runnable runAfterPictureTaken) {
        this.runAfterPictureTaken = runAfterPictureTaken;
        try {
            if (mImageCaptureUri != null) {
                mImageCaptureUri = null;
            }
            Environment.getExternalStorageDirectory().getAbsolutePath();
            File dir = new File(getExternalFilesDir(null), "images");
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            String fileName = "tmp_sintom_capture_" + Helper.dateToString("yyyyMMddHHmmss", new Date()) + ".jpg";
            mImageCaptureFile = new File(dir, fileName);
            mImageCaptureUri = FileProvider.getUriForFile(this, "com.fenvelio.sintom.provider", mImageCaptureFile);
            mImageCaptureRequestCode = requestCode;
            takePicture.launch(mImageCaptureUri);
        } catch (ActivityNotFoundException e) {
            Log.e("Main", e.getMessage(), e);
            setCurrentAlert(new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(R.string.error_title_no_camera_found)
                    .setMessage(R.string.error_no_camera_found)
                    .setPositiveButton(getResources().getString(R.string.round_stop_dlg_OK_button), null)
                    .show());
        }
    }

    private void setConnectionStateIndicator(boolean connected) {
        if (connected) {
            ((ImageButton) findViewById(R.id.connection_indicator)).setImageResource(R.drawable.connect);
            return;
        }
        ((ImageButton) findViewById(R.id.connection_indicator)).setImageResource(R.drawable.disconnect);
    }

    /**
     * Republishes the last known location on the bus, where locationChangedHandler passes it to
     * the search screen; errors are ignored.
     */
    private void broadcastCurrentLocation() {
        if (getMessageBus() != null) {
            try {
                getMessageBus().post(new LocationChangedEvent(getRepository().getLastKnownLocation()));
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Hides or shows the bottom toolbar together with the action bar. Showing also refreshes the
     * round buttons when logged in.
     */
    public void displayButtonBar(boolean show) {
        View main = findViewById(R.id.mainactivity);
        if (main != null) {
            View toolbar = main.findViewById(R.id.main_toolbar);
            if (toolbar != null) {
                if (!show) {
                    toolbar.setVisibility(View.GONE);
                    Objects.requireNonNull(getActionBar()).hide();
                    return;
                }
                toolbar.setVisibility(View.VISIBLE);
                Objects.requireNonNull(getActionBar()).show();
                if (getRepository().isLoggedIn()) {
                    updateRoundButtons(getRepository().getCurrentRoundId() > -1);
                }
            }
        }
    }

    /**
     * Opens the photo picker for images only when the launcher was registered; the callback always
     * reports request 104.
     */
    public void selectImage(int requestCode, Runnable runAfterPictureTaken) {
        try {
            new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.runAfterPictureTaken = runAfterPictureTaken;
            ActivityResultLauncher<PickVisualMediaRequest> launcher = this.pickMedia;
            if (launcher != null) {
                launcher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        } catch (ActivityNotFoundException e) {
            Log.e("Main", e.getMessage(), e);
        }
    }

    /**
     * Only hiding is handled, either from the given view or, when view is null, from the focused
     * view; show = true does nothing.
     */
    public void showKeyboard(boolean show, View view) {
        if (!show) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view == null) {
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Starts the barcode scanner with light thresholds in lux from the settings, defaulting to 60
     * and 150. A setting that does not parse stops the reading; for example an invalid minimum
     * keeps both defaults, since the maximum is read after it.
     */
    public void scanBarcode(int requestCode) {
        Intent intent = new Intent(this, CaptureBarcodeActivity.class);
        intent.putExtra("requestCode", requestCode);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        float minLux = 60.0F;
        float maxLux = 150.0F;
        try {
            Setting minSetting = getRepository().getSetting("SETTING_TORCH_MIN_LUX");
            if (minSetting != null) {
                minLux = Float.parseFloat(minSetting.getValue());
            }
            Setting maxSetting = getRepository().getSetting("SETTING_TORCH_MAX_LUX");
            if (maxSetting != null) {
                maxLux = Float.parseFloat(maxSetting.getValue());
            }
        } catch (Exception e) {
            Log.e("Main", e.getMessage(), e);
        }
        intent.putExtra("MIN_LUX", minLux);
        intent.putExtra("MAX_LUX", maxLux);
        launchActivityForResult.launch(intent);
    }

    /**
     * The pattern alternates off and on durations in milliseconds, starting with a delay; for
     * example {0, 500} vibrates for 500 ms at once. repeat -1 plays it once.
     */
    public void Vibrate(long[] pattern, int repeat) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(pattern, repeat);
    }
    private void setAliveCode(long state) {
        ImageView image = findViewById(R.id.alive_indicator);

        if (image == null)
            return;

        if (state == CODE_NONE)
            image.setBackgroundResource(R.drawable.none);
        else if (state == CODE_RED)
            image.setBackgroundResource(R.drawable.red);
        else if (state == CODE_ORANGE)
            image.setBackgroundResource(R.drawable.orange);
        else if (state == CODE_GREEN)
            image.setBackgroundResource(R.drawable.green);

        image.invalidate();
    }

    /**
     * True only for a logged-in user with an active round whose type has notifications enabled.
     * The setting CCTM_ENABLE_CCTM_PLAN_TYPES then narrows it: "0" allows all rounds, "1" planned
     * rounds only, "2" unplanned only, and any other value none. Without the setting all rounds
     * are allowed. For example, "1" with planned round id 0 gives false.
     */
    private boolean IntervalNotificationEnabled() {
        Repository r = this.getRepository();
        if ((r != null) && (this.getRepository().isLoggedIn()) && (this.getRepository().getCurrentRoundId() > -1)) {

            // Sending Alive / No Alive signals enabled?
            CurrentRound cr = this.getRepository().getCurrentRoundByRoundId(this.getRepository().getCurrentRoundId());

            if (cr == null) {
                cr = this.getRepository().getCurrentRoundByInternalRoundId(this.getRepository().getCurrentInternalRoundId());
            }

            if (cr == null) {
                Log.i("Main", "Round with id: " + this.getRepository().getCurrentRoundId() + " not found");
                return false;
            }

            if (cr.getRoundTypeId() < 0)
                return false;

            RoundType rt = this.getRepository().getRoundType(cr.getRoundTypeId());
            if (rt == null) {
                Log.i("Main", "Unkown round type");
                return false;
            }

            if (rt.getNotificationEnabled()) {
                Setting enable = this.getRepository().getSetting("CCTM_ENABLE_CCTM_PLAN_TYPES");
                if (enable != null) {
                    String sEnable = enable.getValue();
                    boolean bShow = (
                                    sEnable.equals("0")
                                    || sEnable.equals("1")
                                    ) && cr.getPlannedRoundId() > 0;
                    boolean bShowUnplanned = (
                                    sEnable.equals("0")
                                    || sEnable.equals("2")
                                    ) && cr.getPlannedRoundId() <= 0;

                    return bShow || bShowUnplanned;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * The requested state is kept in mState, but CODE_NONE is shown when no round runs or interval
     * notifications are off. The alive button itself stays enabled in every case.
     */
    private void setAliveNotificationButtonEnabled(long state) {

        long myState = state;
        mState = state;

        Repository r = this.getRepository();
        if ((r != null) && (this.getRepository().isLoggedIn())) {
            if (this.getRepository().getCurrentRoundId() < 0)
                myState = CODE_NONE;
        }

        if (!IntervalNotificationEnabled()) {
            myState = CODE_NONE;
        }

        ImageButton btnAlive = findViewById(R.id.btn_bb_alivemessagebutton);
        if (btnAlive != null)
            btnAlive.setEnabled(true);

        setAliveCode(myState);
    }

    /**
     * Checks whether NFC is switched on, until it has once been found enabled.
     */
    private void InitializeNFC() {

        if (deviceHasNFC()) {
            if (!mhasNFCEnabled) {

                mCanUseNFC = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

                if (mCanUseNFC) {
                    checkNFCEnabled();
                }
            }
        }
    }

    /**
     * When NFC is off, the user sees a non-cancelable dialog whose only button logs out.
     */
    private void checkNFCEnabled() {

        if (deviceHasNFC()) {
            NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
            if (mNFCAdapter == null)
                mNFCAdapter = nfcManager.getDefaultAdapter();

            if (mNFCAdapter != null) {
                boolean nfcEnabled = mNFCAdapter.isEnabled();
                if (nfcEnabled) {
                    mCanUseNFC = true;
                    mhasNFCEnabled = true;
                } else {
                    mCanUseNFC = false;
                    mhasNFCEnabled = false;
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                            .setTitle(R.string.main_activity_dlg_nfc_disabled_title)
                            .setMessage(R.string.main_activity_dlg_nfc_disabled_msg)
                            .setNegativeButton(R.string.btnOk, (dialog, id) -> {
                                this.logout();
                            });
                    dlg.setCancelable(false);

                    setCurrentAlert(dlg.show());
                }
            }
        }
    }

    /**
     * Closes the drawer and stores the click; onDrawerClosed carries it out.
     */
    private void selectRightDrawerListItem(AdapterView<?> parent, View view, int position, long id) {
        closeDrawers();
        mDrawerClickView = view;
        mDrawerClickId = position;
        mDrawerClickPosition = id;
    }

    /**
     * Handles the dashboard drawer; the ids are the DrawerItem ids built in
     * setRightDrawerListAdapter case 1. Options that need storage access ask for it under their
     * own request code, and onRequestPermissionsResult repeats the action once it is granted.
     */
    private void selectDashboardOption(DashboardFragment fragment, AdapterView<?> parent, final View view, int position, long id) {

        switch ((int) id) {
            case 0:
                getMessageBus().post(new FragmentChangeEvent(8, 0, true));
                break;
            case 1:
                // Option 1 syncs changes without a dialog and option 2 syncs everything with a
                // dialog; both need a network.
                if (this.HasNetwork()) {
                    activateSync(false, false, false);
                } else {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(getString(R.string.status_fragment_dlg_no_connection))
                            .show();
                }
                break;
            case 2:
                if (this.HasNetwork()) {
                    activateSync(true, true, false);
                } else {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(getString(R.string.status_fragment_dlg_no_connection))
                            .show();
                }
                break;
            case 3:

                // Full resync from an empty date, without a dialog.
                boolean wifiSync = getConfig().getUserDownloadImagesWifiOnly() == 1;

                getRepository().Sync(this.getApplicationContext(), "", true, wifiSync, false, this.isFirstSync);

                break;

            case 4:
                getRepository().SyncPlanning(false);
                break;

            case 5:
                if (Helper.CheckAppPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    getRepository().DumpDatabase();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                }
                break;

            case 6:
                clearDatabase();
                break;

            case 7:
                getRepository().ClearSyncQueue(this.getApplicationContext());
                break;

            case 8:
                this.Toast(R.string.main_activity_toast_checking_for_update, Toast.LENGTH_SHORT);
                CheckForUpdate();
                break;

            case 9:
                RevertToLastVersion();
                break;

            case 10:
                this.AskPhonenumber(true);
                break;

            case 11:
                this.startActivity(new Intent(this, BadgeActivity.class));
                break;

            case 12:
                showVersionInfo();
                break;

            case 13:
                Repository repo = null;
                repo.HasNetwork();
                break;

            case 14:
                getRepository().CleanupImageCache();
                break;

            case 15:
                Repository.resetLastKnownLocation();
                break;

            case 16:
                getMessageBus().post(new FragmentChangeEvent(26, null, true, true));
                break;

            case 17:
                if (Helper.CheckAppPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    getRepository().ExportSyncQueue();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 12);
                }
                break;

            case 18:
                if (Helper.CheckAppPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(this.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The import file name contains this device's ANDROID_ID, the same name the
                    // permission result uses.
                    getRepository().ImportSyncQueue("syncqueue_" + android_id + ".json");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
                }
                break;

            case 19:
                Log.resetLog();
                sendLogs();
                break;

            case 20:
                showDeviceGroups();
                break;

        }

    }

    /**
     * The ids mirror the object detail drawer built in setRightDrawerListAdapter case 3; options
     * that need the object do nothing when it is null.
     */
    private void selectObjectDetailOption(ObjectDetailFragment fragment, AdapterView<?> parent, final View view, int position, long id) {
        switch ((int) id) {
            case 1:
                fragment.displayKeyData();
                break;
            case 2:
                fragment.createComment();
                break;
            case 3:
                doGpsOk(fragment.getCurrentObject());
                break;
            case 4:
                fragment.createReport();
                break;
            case 5:
                this.navigateToObject(fragment.getCurrentObject());
                break;
            case 6:
                getMessageBus().post(new FragmentChangeEvent(4, 0, true));
                break;
            case 7:
                this.openObjectImages(fragment.getCurrentObject());
                break;
            case 8:
                    com.fenvelio.sintom.dao.Object object = fragment.getCurrentObject();
                    if (object != null) {
                        getMessageBus().post(new FragmentChangeEvent(17, (int) object.getRelationId(), true));
                    }
                break;
            case 9:
                object = fragment.getCurrentObject();
                if (object != null) {
                    getMessageBus().post(new FragmentChangeEvent(16, (int) object.getLocationId(), true));
                }

                break;
            case 10:
                openObjectDocuments(fragment.getCurrentObject());
                break;

            case 11:
                object = fragment.getCurrentObject();
                if (object != null) {
                    getMessageBus().post(new FragmentChangeEvent(21, (int) object.getId(), true));
                }
                break;

            case 12:
                object = fragment.getCurrentObject();
                if (object != null) {
                    getMessageBus().post(new FragmentChangeEvent(23, (int) object.getId(), true));
                }
                break;
        }
    }

    /**
     * Ids 1 and 2 set the object filter to the id itself, and ids 3 and 4 set the guard filter to
     * 1 and 2. The drawer is then rebuilt to move the check marks.
     */
    private void selectReportHistoryOption(ReportHistoryFragment fragment, AdapterView<?> parent, final View view, int position, long id) {
        switch ((int) id) {
            case 1:
                fragment.setObjectFilter((int) id);
                break;
            case 2:
                fragment.setObjectFilter((int) id);
                break;
            case 3:
                fragment.setSurveillantFilter(1);
                break;
            case 4:
                fragment.setSurveillantFilter(2);
                break;
        }

        setRightDrawerListAdapter(fragment.getType());
    }

    /**
     * The drawer id is the planning filter; rebuilding the drawer moves the check mark.
     */
    private void selectChooseRoundOption(ChooseRoundFragment fragment, AdapterView<?> parent, final View view, int position, long id) {
        fragment.setPlanningRoundFilter((int) id);
        setRightDrawerListAdapter(fragment.getType());
    }

    /**
     * Without storage permission, request 7 is made, and its result reopens the images of
     * mCurrentObjectId.
     */
    public void openObjectImages(com.fenvelio.sintom.dao.Object object) {
        if (Helper.CheckAppPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (object != null) {
                getMessageBus().post(new FragmentChangeEvent(15, (int) object.getId(), true));
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
        }
    }

/**
 * Same as openObjectImages, with request 6 and the documents screen.
 */
public void openObjectDocuments(final com.fenvelio.sintom.dao.Object object) {
    if (Helper.CheckAppPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        if (object != null) {
            getMessageBus().post(new FragmentChangeEvent(18, (int) object.getId(), true));
        }
    } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
    }
}

public UUID doGpsOk(com.fenvelio.sintom.dao.Object theObject) {
    return doGpsOk(theObject, false);
}

    /**
     * The second argument lands in the noDistance parameter.
     */
    public UUID doGpsOk(com.fenvelio.sintom.dao.Object theObject, boolean silent) {
        return doGpsOk(theObject, silent, null);
    }

    /**
     * Stores a GPS-OK scan for obj during an active round and returns its id, or null. The allowed
     * distance is SETTING_KEYDATA_USE_DISTANCE or 150 m, widened by the fix accuracy capped at
     * MAX_GPS_ACCURACY. A missing fix, or one older than 2 minutes, is refused unless noDistance.
     */
    public UUID doGpsOk(final com.fenvelio.sintom.dao.Object obj, boolean noDistance, UUID parentSyncId) {
        if (obj == null) return null;
        if(getRepository().getCurrentRoundId() <= -1) return null;

        int dist;

        // Allowed distance in meters, taken from the settings when present
        Setting useDist = this.getRepository().getSetting("SETTING_KEYDATA_USE_DISTANCE");
        if (useDist != null && !"null".equals(useDist.getValue())) {
            dist = Integer.parseInt(useDist.getValue());
        } else {
            dist = 150;
        }
        android.location.Location location = Repository.getLastKnownLocation();
        if (location == null && !noDistance) {
            Toast(R.string.main_activity_toast_wait_for_better_gps, Toast.LENGTH_SHORT, Color.RED);
            return null;
        }

        int rndDist = dist;
        float disToObject = -1.0F;
        if (location != null) {
            long gpsDiff = new Date().getTime() - location.getTime();
            // Only use a fix that is less than two minutes old
            if (gpsDiff < 120000) {

                // For example, dist 150 and accuracy 20 (below the cap) give 170, so an object 160
                // m away is within range.
                rndDist = (location.getAccuracy() <= SintomConstants.MAX_GPS_ACCURACY ? (int) location.getAccuracy() : SintomConstants.MAX_GPS_ACCURACY) + dist;
                disToObject = Helper.calculateDistanceToObject(obj, location);
            } else if (!noDistance) {
                Toast(R.string.main_activity_toast_wait_for_better_gps, Toast.LENGTH_SHORT, Color.RED);
                return null;
            }
        }

        boolean isAllowed = true;
        if (!noDistance) {
            Setting overruleDistance = getRepository().getSetting("SETTING_KEYDATA_USE_LOCATION");
            // Unless SETTING_KEYDATA_USE_LOCATION is "1", isAllowed stays true and a scan is
            // stored as type 5 even when too far; with that setting only the user's no-distance
            // permission allows it. With noDistance, isAllowed is true and disToObject may stay
            // -1, which is below a positive rndDist and stores type 4.
            isAllowed = !(overruleDistance != null && "1".equals(overruleDistance.getValue()));
            if (!isAllowed)
                isAllowed = getAppOkNoDistance();
        }

        if (disToObject < rndDist || isAllowed) {
            if(getRepository().getCurrentRoundId() <= -1)
                getRepository().performRondeStart(getRepository().getDefaultRoundType().getCode());

            Date now = new Date();
            getRepository().isObjectInCurrentRound(obj, now, parentSyncId);
            // 4 = within distance, 5 = accepted without distance
            int okType = disToObject < rndDist ? 4 : 5;
            UUID scanId = getRepository().storeBarcode(obj.getBarcode(), location, obj.getRid(), obj.getLocationId(), okType, getRepository().getCurrentInternalRoundId(), now, parentSyncId, disToObject);
            Toast(R.string.main_activity_toast_gps_send, Toast.LENGTH_SHORT, Color.GREEN);
            return scanId;
        } else if (disToObject < dist + location.getAccuracy()) {
            Toast(R.string.main_activity_toast_wait_for_better_gps, Toast.LENGTH_SHORT, Color.RED);
        } else {
            Toast(R.string.main_activity_toast_gps_not_send_to_far_from_object, Toast.LENGTH_SHORT, Color.RED);
        }

        return null;
    }

    /**
     * Menu items in the map drawer menu
     */
    private void selectMapOption(MapFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 1:
                fragment.findObject();
                break;

            case 2:
                com.fenvelio.sintom.dao.Object iObject = fragment.getCurrentObject();
                navigateToObject(iObject);
                break;
        }

    }
    /**
     * Menu items in the messages drawer menu
     */
    private void selectMessageOption(MessageFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 1:
                try {
                    getMessageBus().post(new FilterChangeEvent(19, 0, null));
                } catch (Exception ex) {
                }
                break;
            case 2:
                try{
                    getMessageBus().post(new FilterChangeEvent(19, 1, null));
                } catch (Exception ex) {
                }
                break;
        }
        // Refresh the drawer so it reflects the new filter
        setRightDrawerListAdapter(fragment.getType());
    }

    /**
     * Ids 1, 2, 3, 7 and 8 post filters 0 to 4 to the active round screen. Id 4 opens the planned
     * round map and 5 the shift report. Id 6 ends the round through the end-round report or a
     * confirmation, then returns to the dashboard.
     */
    private void selectActiveRoundOption(ActiveRoundFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 1:
                try{
                    getMessageBus().post(new FilterChangeEvent(12, 0, null));
                } catch (Exception ex)
                {}
                break;
            case 2:
                try{
                    getMessageBus().post(new FilterChangeEvent(12, 1, null));
                } catch (Exception ex)
                {}
                break;
            case 3:
                try{
                    getMessageBus().post(new FilterChangeEvent(12, 2, null));
                } catch (Exception ex)
                {}
                break;
            case 4:
                // Planned round navigator
                try{
                    long planId = getRepository().GetCurrentPlannedRoundId();
                    activateFragment(13, (int) planId, true);
                } catch (Exception ex)
                {}
                break;
            case 5:
                try{
                    if (!DoActiveRoundIncidentReport())
                        this.Toast(R.string.main_activity_toast_no_dr_for_round, Toast.LENGTH_SHORT, Color.RED);
                } catch (Exception ex)
                {}
                break;
            case 6:
                try{
                    if(!getRepository().DoEndRoundIncidentReport()) {
                        DialogHandler.Confirm(this, getString(R.string.rounddashboard_fragment_dlg_stop_round_title), getString(R.string.rounddashboard_fragment_dlg_stop_round_msg), getString(R.string.btnNo), getString(R.string.btnYes), () -> {
                            getRepository().performRondeStop(() -> {
                                        ClearBackstack();
                                    updateDrawers(1);
                                        getMessageBus().post(new FragmentChangeEvent(1, 0, false));
                                    });
                                    this.Toast(getString(R.string.main_activity_toast_stop_round), Toast.LENGTH_SHORT);
                                },
                                null);
                    }
                    break;
                } catch (Exception ex)
                {}
                break;
            case 7:
                try {
                    getMessageBus().post(new FilterChangeEvent(12, 3, null));
                } catch (Exception ex) {
                }
                break;
            case 8:
                try {
                    getMessageBus().post(new FilterChangeEvent(12, 4, null));
                } catch (Exception ex) {
                }
                break;
        }
        // Refresh the drawer so it reflects the new filter
        setRightDrawerListAdapter(fragment.getType());
    }

    /**
     * Status screen options: database dump and clear, full resync, sync queue clear, phone number,
     * update check and revert, and planning sync.
     */
    private void selectStatusOption(StatusFragment fragment, AdapterView<?> parent, View view, int position, long id) {
        switch ((int) id) {
            case 1:
                getRepository().DumpDatabase();
                break;
            case 2:
                clearDatabase();
                break;
            case 3:
                boolean usewifionly = this.getConfig().getUserDownloadImagesWifiOnly() == 1;
                this.getRepository().Sync(this.getApplicationContext(), "", true, usewifionly, false, this.isFirstSync);
                break;
            case 4:
                getRepository().ClearSyncQueue(this.getApplicationContext());
                break;
            case 5:
                AskPhonenumber(true);
                break;
            case 6:
                Toast(R.string.main_activity_toast_checking_for_update, Toast.LENGTH_SHORT);
                CheckForUpdate();
                break;
            case 7:
                RevertToLastVersion();
                break;
            case 8:
                ((Repository) null).HasNetwork();
                throw null;
            case 9:
                getRepository().SyncPlanning(false);
                break;
        }
    }

    /**
     * The network is checked when the dialog opens and again on confirmation, because the clear is
     * followed at once by a full sync with a dialog.
     */
    private void clearDatabase() {
        if (HasNetwork()) {
            AlertDialog cnfm = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.status_clear_database_title))
                    .setMessage(getResources().getString(R.string.status_clear_database_msg))
                    .setPositiveButton(R.string.status_clear_database_yes_button, (dialog, which) -> {
                        if (HasNetwork()) {
                            getRepository().ClearDatabase();
                            activateSync(true, true, false);
                        } else {
                            new AlertDialog.Builder(this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(getResources().getString(R.string.app_name))
                                    .setMessage(R.string.main_activity_dlg_no_network_no_clear_no_sync)
                                    .show();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.status_clear_database_no_button), null)
                    .show();
            this.setCurrentAlert(cnfm);
        } else {
            AlertDialog cnfm = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.main_activity_dlg_no_network_no_clear_no_sync)
                    .show();
            this.setCurrentAlert(cnfm);
        }
    }

    /**
     * When work time is enabled and a default list exists, opens the work time screen (type 22)
     * with the list rid, scan id and callback, committing with state loss when parentInclude is
     * true. Otherwise posts a round change with status 7, which roundChangeEvent handles by
     * clearing the round, and runs the callback.
     */
    public void DoWorkTimeList(int scanid, Runnable callback, boolean parentInclude) {
        if (getConfig().getUserWTEnabled() == 1) {

            WorkTimeListDatasource wdata = new WorkTimeListDatasource(getRepository().getDatabase());
            WorkTimeList wt = wdata.getDefault();
            if (wt != null) {
                // Open the work time picker fragment
                Object[] params = new Object[3];
                params[0] = (int) wt.getRid();
                params[1] = scanid;
                params[2] = callback;
                getMessageBus().post(new FragmentChangeEvent(22, params, true, parentInclude));
            } else {
                getMessageBus().post(new RoundChangeEvent(7, getRepository().getCurrentRoundId()));
                if (callback != null)
                    callback.run();
            }
        } else {
            getMessageBus().post(new RoundChangeEvent(7, getRepository().getCurrentRoundId()));
            if (callback != null)
                callback.run();
        }
    }

    /**
     * Closes the drawers only when the end drawer is visible.
     */
    private void closeDrawers() {
        if (mDrawerLayout == null) {
            return;
        }
        if (mDrawerLayout.isDrawerVisible(Gravity.END))
            mDrawerLayout.closeDrawers();
        else
            return;
    }

    /**
     * Closes and locks the drawers; unlockDrawers reverses the lock.
     */
    private void closeAndLockDrawers() {
        if (mDrawerLayout == null) {
            return;
        }
        closeDrawers();

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        updateDrawerMenuButtonState();
    }

    /**
     * Called only from setRightDrawerListAdapter, after the drawer layout has been found.
     */
    private void unlockDrawers() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        updateDrawerMenuButtonState();
    }

    public void updateDrawers(int formType)
    {
        // Reloads the right drawer for the given fragment type
        setRightDrawerListAdapter(formType);
    }

    /**
     * Taps on disabled drawer items are ignored; an accepted tap also resets the auto lock.
     */
    private class RightDrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DrawerItem item = DrawerModel.getById((int) id);
            if (item != null && item.enabled) {
                selectRightDrawerListItem(parent, view, position, id);
                resetAutoLock();
            }
        }
    }

	/**
	 * Rebuilds the right drawer for a fragment type. The drawer starts closed and locked and is
	 * unlocked only when the type has items; filters are read from the shown fragment only when
	 * its type matches. Nothing happens before the first fragment exists. DrawerModel keeps the
	 * items so clicks can be looked up by id.
	 */
	private void setRightDrawerListAdapter(int drawerType) {
        Log.i("Main", "Current drawer : " + drawerType);

		if (mRightDrawerList == null) {
			initializeDrawers();
		}

		closeAndLockDrawers();

		SintomFragment baseFragment = getCurrentFragmentType();
		if (baseFragment == null) {
			// No use trying to set the drawer if there is no content
			return;
		}
		mRightDrawerItems = null;

        switch(drawerType) {
            case 1: // dashboard
                mRightDrawerItems = new ArrayList<DrawerItem>();

                // The active shift entry appears only during a shift.
                if (getConfig().getCurrentShiftGuid() != null) {
                    mRightDrawerItems.add(new DrawerItem(16, R.drawable.ic_action_document, getString(R.string.drawer_dashboard_active_shift)));
                }

                mRightDrawerItems.add(new DrawerItem(1, R.drawable.reload, getString(R.string.drawer_dashboard_sync)));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.reload, getString(R.string.drawer_dashboard_sync_all)));

                // Debug builds add resync, planning sync, GPS reset, database dump, sync queue
                // import, image cleanup, log sending and device groups.
                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(3, R.drawable.reload, getString(R.string.drawer_dashboard_re_sync)));
                    mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_sync_planning)));
                }
                
                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(15, R.drawable.ic_action_globe, getString(R.string.drawer_dashboard_clear_gps_location)));
                }

                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(5, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_dump_database)));
                }
                mRightDrawerItems.add(new DrawerItem(6, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_clear_database)));
                mRightDrawerItems.add(new DrawerItem(7, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_clear_sync_queue)));
				mRightDrawerItems.add(new DrawerItem(17, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_export_sync_queue)));
				if (isDebuggable()) {
					mRightDrawerItems.add(new DrawerItem(18, R.drawable.ic_action_database, getString(R.string.drawer_dashboard_import_sync_queue)));
				}
                mRightDrawerItems.add(new DrawerItem(8, android.R.drawable.ic_menu_preferences, getString(R.string.drawer_dashboard_search_for_update)));
                mRightDrawerItems.add(new DrawerItem(9, android.R.drawable.ic_menu_preferences, getString(R.string.drawer_dashboard_revert_to_previous_version)));
                mRightDrawerItems.add(new DrawerItem(10, android.R.drawable.ic_menu_call, getString(R.string.drawer_dashboard_view_phonenumber)));
                if (isDebuggable()) {
                    mRightDrawerItems.add(new DrawerItem(14, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_clean_images)));
                }
                mRightDrawerItems.add(new DrawerItem(12, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_version)));
                if (isDebuggable() || !"staging".equals("live")) {
                    mRightDrawerItems.add(new DrawerItem(13, android.R.drawable.ic_dialog_alert, getString(R.string.drawer_dashboard_crash)));
                }
                if (isDebuggable()) {
					mRightDrawerItems.add(new DrawerItem(19, R.drawable.ic_action_achievement, getString(R.string.drawer_dashboard_send_log)));
					mRightDrawerItems.add(new DrawerItem(20, R.drawable.indicator_signal_yes, getString(R.string.drawer_dashboard_device_groups)));
				}
                break;
            case 10: // choose round
                int roundFiler = -1;
                if (baseFragment.getType() == 10) {
                    roundFiler = ((ChooseRoundFragment)baseFragment).getPlanningRoundFilter();
                }

                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_all_plannings), true, roundFiler == 1));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_plannings_no_shift), true, roundFiler == 2));

                boolean hasCurrentShift = false;

                // Filter 3 is enabled only when the current shift comes from a planning.
                if (getRepository().getCurrentShiftGuid() != null) {
                    Shift shift = getRepository().getShift(getRepository().getCurrentShiftGuid());
                    if (shift != null) {
                        hasCurrentShift = shift.getShiftPlanningId() > 0;
                    }

                }
                mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_plannings_current_shift), hasCurrentShift, roundFiler == 3));
                mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_filter, getResources().getString(R.string.choose_round_filter_plannings_surveillant_vehicle), true, roundFiler == 4));

                break;
            case 23: // report history
                int objectFilter = -1;
                int surveillantFilter = -1;
                if (baseFragment.getType() == 23) {
                    objectFilter = ((ReportHistoryFragment)baseFragment).getObjectFilter();
                    surveillantFilter = ((ReportHistoryFragment)baseFragment).getSurveillantFilter();
                }
                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_all_from_location), true, objectFilter == 1));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_only_from_object), true, objectFilter == 2));

                mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_all_guards), true, surveillantFilter == 1));
                mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_filter, getString(R.string.drawer_report_history_only_own), true, surveillantFilter == 2));
                break;
            case 3: // round object
                mRightDrawerItems = new ArrayList<DrawerItem>();
                com.fenvelio.sintom.dao.Object selectedObject;
                boolean mapIsObjectBased = true;
                // Most entries are disabled for an object with status 0; report and GPS-OK also
                // need a running round.
                if (baseFragment instanceof ObjectDetailFragment) {
                    ObjectDetailFragment objectDetailFragment = (ObjectDetailFragment) baseFragment;
                    selectedObject = objectDetailFragment.getCurrentObject();
                    // Most items are disabled when the selected object has status 0
                    if (selectedObject != null && selectedObject.getStatus() == 0) {
                        mapIsObjectBased = false;
                    }
                }

                boolean running = getRepository().getCurrentRoundId() > -1;
                mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_document, getString(R.string.drawer_object_detail_report), running && mapIsObjectBased));
                if (getConfig().getUserReportHistoryEnabled() > 0) {
                    mRightDrawerItems.add(new DrawerItem(12, R.drawable.ic_action_document, getString(R.string.drawer_object_detail_report_history)));
                }
                if (getConfig().getSupervisor() == 1) {
                    mRightDrawerItems.add(new DrawerItem(11, R.drawable.ic_action_plus, getString(R.string.drawer_object_detail_alarm_followup), mapIsObjectBased));
                }
                if (getConfig().getKeydataEnabled() == 1) {
                    mRightDrawerItems.add(new DrawerItem(1, R.drawable.device_access_accounts10, getString(R.string.drawer_object_detail_keydata), mapIsObjectBased));
                }
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_dialog, getString(R.string.drawer_object_detail_comment), mapIsObjectBased));
                mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_like, getString(R.string.drawer_object_detail_gps_notification), mapIsObjectBased && running));
                mRightDrawerItems.add(new DrawerItem(5, R.drawable.ic_action_navigate, getString(R.string.drawer_object_detail_navigate), mapIsObjectBased));
                mRightDrawerItems.add(new DrawerItem(6, R.drawable.ic_action_globe, getString(R.string.drawer_object_detail_objects_on_map), mapIsObjectBased));
                mRightDrawerItems.add(new DrawerItem(8, R.drawable.ic_action_filter, getString(R.string.drawer_object_detail_objects_of_relation)));
                mRightDrawerItems.add(new DrawerItem(9, R.drawable.ic_action_filter, getString(R.string.drawer_object_detail_objects_of_location)));
                break;
            case 19: // messages
                int messageFilter = -1;
                if (baseFragment.getType() == 19) {
                    messageFilter = ((MessageFragment)baseFragment).getMessageFilter();
                }
                // The counts are for the current weekday and minute.
                int currentMessages = getRepository().countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                int allMessages = getRepository().countAllMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getString(R.string.drawer_message_open_messages, currentMessages), true, messageFilter == 0));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getString(R.string.drawer_message_all_messages, allMessages), true, messageFilter == 1));
                break;
            case 8: // status has no entries of its own in this drawer
                break;
            case 12: // active round
                mRightDrawerItems = new ArrayList<DrawerItem>();

                // The filter is read only from an active round fragment; otherwise no entry is
                // checked.
                int currentRoundFilter = -1;
                if (baseFragment.getType() == 12) {
                    currentRoundFilter = ((ActiveRoundFragment)baseFragment).getFilter();
                }

                // The planned-object filters, the map and the contract notes are offered only for
                // planned rounds.
                boolean isPlanningRound = false;
                CurrentRound round = getRepository().getCurrentRound();

                if (round != null) {
                    isPlanningRound = round.getPlannedRoundId() > 0;
                }
                mRightDrawerItems = new ArrayList<DrawerItem>();
                if (isPlanningRound) {
                    mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_all_planned_objects), true, currentRoundFilter == 0));
                    mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_planned_objects_to_scan), true, currentRoundFilter == 1));
                    mRightDrawerItems.add(new DrawerItem(3, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_planned_objects_scanned), true, currentRoundFilter == 2));
                }
                mRightDrawerItems.add(new DrawerItem(7, R.drawable.ic_action_filter, getResources().getString(R.string.active_round_filter_all_objects_scanned), true, currentRoundFilter == 3));
                if (isPlanningRound) {
                    mRightDrawerItems.add(new DrawerItem(4, R.drawable.ic_action_location, getResources().getString(R.string.active_round_filter_map)));
                    mRightDrawerItems.add(new DrawerItem(8, R.drawable.ic_action_document, getResources().getString(R.string.active_round_filter_contract_notes), true, currentRoundFilter == 4));
                }
                if (getRepository().getCurrentRoundTypeHasDRShiftReport()) {
                    mRightDrawerItems.add(new DrawerItem(5, R.drawable.imageres_148, getResources().getString(R.string.active_round_filter_shift_report)));
                }
                Setting noEndRound;
                // The end-round entry is left out when shifts are enabled, a shift is running and
                // SETTING_SHIFT_NO_END_ROUND is "1".
                if (getConfig().getUserShiftEnabled() > 0 && getRepository().getCurrentShiftGuid() != null && (noEndRound = getRepository().getSetting("SETTING_SHIFT_NO_END_ROUND")) != null && noEndRound.getValue().equals("1")) {

                } else {
                    mRightDrawerItems.add(new DrawerItem(6, R.drawable.ronde_stop, getResources().getString(R.string.ronde_end)));
                }

                break;
            case 4: // map
                mRightDrawerItems = new ArrayList<DrawerItem>();
                mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_location, getString(R.string.drawer_map_center_object)));
                mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_navigate, getString(R.string.drawer_map_navigate)));
                break;
        }
		
		// Only a type with items unlocks the drawer; types without a case here keep it locked, and
		// so does case 8, which adds none.
		if (mRightDrawerItems != null) {
			DrawerModel.LoadModel(mRightDrawerItems);

			mRightDrawerList.setAdapter(new DrawerItemAdapter(this, R.layout.drawer_list_row, DrawerModel.getIdList()));
			mRightDrawerList.setOnItemClickListener(new RightDrawerItemClickListener());
			mRightDrawerList.invalidateViews();

			unlockDrawers();
		}
		updateDrawerMenuButtonState();
	}

    /**
     * Checks if this build is debuggable.
     * @return true: is debuggable, false: is a release build
     */
    private boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

	/**
	 * Type 1 is a cancelable sync dialog, 2 a non-cancelable one used for update downloads, 3 an
	 * indeterminate logout dialog and 4 a download dialog; other types leave no dialog. Types 1
	 * and 2 swallow the search key. The dialog is shown only while the activity is started,
	 * showing and not finishing; otherwise syncProgressVisible makes onResume show a type 1
	 * dialog.
	 */
	public void showProgressDialog(int dialogType)
	{
		tryDismissDialog();

		Resources res = getResources();

		switch(dialogType)
		{
			case 1 :
				progressDialog = new ProgressDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
						return true;
					else
						return false;
				});
				progressDialog.setProgressDrawable(res.getDrawable(R.drawable.sintom_progress_bar));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setSecondaryProgress(0);
				progressDialog.setMessage(getString(R.string.dlg_sync_message));
				break;
			case 2 :
				progressDialog = new ProgressDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
					if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0))
						return true;
					else
						return false;
				});
				progressDialog.setProgressDrawable(res.getDrawable(R.drawable.sintom_progress_bar));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);
				progressDialog.setMessage(getString(R.string.dlg_sync_message));
				break;
			case 3 :
				progressDialog = new ProgressDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setProgressDrawable(res.getDrawable(R.drawable.sintom_progress_bar));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.dlg_logout_title));
				break;
			case 4 :
				progressDialog = new ProgressDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.setProgressDrawable(res.getDrawable(R.drawable.sintom_progress_bar));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMax(100);

				progressDialog.setMessage(getString(R.string.progress_dlg_download));
				break;

			default:
				progressDialog		= null;
		}

		if (progressDialog != null
		&& isActivityActive()
		&& !isFinishing()
		&& isActivityShowing())
			progressDialog.show();
		else
			syncProgressVisible = true;
	}

	/**
	 * Returns false when there is no repository.
	 */
	public boolean HasNetwork()
	{
		if(getRepository() == null)
			return false;
		else
			return getRepository().HasNetwork();
	}
	public void Toast(int idRessource, int duration, int strokeColor)
	{
		Toast(getString(idRessource), duration, strokeColor);
	}

	/**
	 * Custom toast: the text on a dark translucent background with a 5 px border in strokeColor,
	 * centred vertically. If building it fails, a plain toast is used instead. Any previous toast
	 * is cancelled first.
	 */
	public void Toast(CharSequence string, int duration, int strokeColor)
	{

		if(mCurrentToast != null)
		{
			mCurrentToast.cancel();
			mCurrentToast = null;
		}

		Toast toast;

		try
		{
			final LayoutInflater inflater	= getLayoutInflater();
			final View view					= inflater.inflate(R.layout.sintom_toast, (ViewGroup) findViewById(R.id.toast_layout_sintom));

			final TextView txtMessage		= view.findViewById(R.id.text);
			txtMessage.setText(string);

			LinearLayout mainLayout		= view.findViewById(R.id.toast_layout_sintom);
			GradientDrawable shape		= new GradientDrawable();
			// An alpha of 0xcc makes the background about 80 percent opaque.
			shape.setColor(0xcc111111);
			shape.setCornerRadius(0.0f);		// Zet dit groter wat meer afgeronde hoekjes ..
			shape.setStroke(5, strokeColor);	// Rand breedte en kleur
			mainLayout.setBackground(shape);

			if(mCurrentToast != null)
			{
				mCurrentToast.cancel();
				mCurrentToast = null;
			}
			toast = new Toast(this);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(duration);
			toast.setView(view);
			toast.show();
			mCurrentToast = toast;
		}
		catch (Exception ex)
		{
			Log.e("Main", ex.getMessage(), ex);

			toast = Toast.makeText(this, string, duration);
			toast.show();
			mCurrentToast = toast;
		}
	}
	public void Toast(CharSequence string, int duration)
	{
		this.Toast(string, duration, Color.WHITE);
	}
	public void Toast(int idRessource, int duration)
	{
		this.Toast(idRessource, duration, Color.WHITE);
	}
	/**
	 * aantal is the unread count shown on the badge, and alarm is the count of unread messages
	 * with planning. Only a rise above the stored count vibrates, stores the new count and, when
	 * alarm is above 0, beeps if configured and opens the messages screen. For example, stored 2
	 * and aantal 3 alert once, and a second call with 3 does not. A count of 0 hides the badge but
	 * keeps the stored count.
	 */
	public void UpdateMessageBadge(int aantal, int alarm)
	{
		if(mTopActionBarMenu != null)
		{
			final MenuItem menuMessage			= mTopActionBarMenu.findItem(R.id.action_message);
			final RelativeLayout actionMessage  = (RelativeLayout) menuMessage.getActionView();
			final TextView txtAction			= actionMessage.findViewById(R.id.txt_action_message);

			if(aantal > 0)
			{
				txtAction.setText(String.format("%d", aantal));
				txtAction.setVisibility(View.VISIBLE);

				if(aantal <= getConfig().getUnreadMessages())
				{
					// Geen nieuwe berichten gevonden
				}
				else
				{
					Vibrate(new long[]{0, 500, 50, 500, 50, 500}, -1);

					getConfig().setUnreadMessages(aantal);
					getConfig().store();

					if(alarm > 0)
					{
						Setting setting = getRepository().getSetting("SETTING_SOUND_NOTIFICATION_ON_ALARM");
						if (setting != null && setting.getValue().equals("1"))
							SendMessageToService(SintomService.MSG_PLAY_MESSAGE_BEEP, 1, 0);

						Intent messageintent = new Intent(MainActivity.this, MessageActivity.class);
						messageintent.putExtra("requestCode", 116);
						launchActivityForResult.launch(messageintent);
					}
				}
			}
			else
			{
				txtAction.setText("0");
				txtAction.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * The stored event is cleared first so onCreate does not replay it. Events 11, 12, 14, 16 and
	 * 17 are logouts. Any other event clears the round, returns to the dashboard and syncs the
	 * planning. When the shift still has active rounds, the lock screen opens with request 115;
	 * otherwise a dialog explains the stop, with its own text for event 10.
	 */
	public void ServersideRoundStop(int eventType)
	{
		getConfig().setServerSideRoundStopEvent(0);
		getConfig().store();

		if(	eventType == 11
		||	eventType == 12
		||	eventType == 14
		||	eventType == 16
		||	eventType == 17)
		{
			serverSideLogout(eventType);
		}
		else
		{
			getRepository().setCurrentRoundId(-1);
			getRepository().setCurrentRoundTypeId(-1);

			String title   = getResources().getString(R.string.round_stop_dlg_title);
			String message = getResources().getString(R.string.round_stop_dlg_message);

			ClearBackstack();
			activateFragment(1, 0, false, true);

			getRepository().SyncPlanning(false);

			UUID currentGuid = getRepository().getCurrentShiftGuid();
			if(currentGuid != null
			&& !getRepository().getActiveRoundsInShift(currentGuid).isEmpty())
			{
				autoLock(115);
			}
			else
			{
				if(eventType == 10)
				{
					title   = getResources().getString(R.string.planning_started_by_other_dlg_title);
					message = getResources().getString(R.string.planning_started_by_other_dlg_message);
				}
				setCurrentAlert(new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(getResources().getString(R.string.round_stop_dlg_OK_button), null)
						.show());
			}
		}
	}
	public void AppUpdateFound(AppUpdate update)
	{
		AppUpdateFound(update, false);
	}
	/**
	 * Compares the update with the installed version code. For example, with 40 installed, a
	 * minimum of 42 forces the update with only an OK button; a minimum of 38 with version 41
	 * offers it, and declining during a first sync continues syncing. Otherwise a first sync
	 * continues through doFirstSync, or a toast says no update was found. A revert is offered only
	 * when the installed code is above the revert version code. The download tasks get a weak
	 * reference to this activity.
	 */
	public void AppUpdateFound(AppUpdate update, boolean revert)
	{
		if(update != null)
		{
			final PackageManager pm = getPackageManager();
			String currentVersionName = "";
			int    currentVersionCode = 0;
			try
			{
				PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
				currentVersionName = info.versionName;
				currentVersionCode = info.versionCode;
			} catch (Exception ignored)
			{
			}

			if (!isFinishing())
			{
				WeakReference<MainActivity> mainActivity = new WeakReference<>(this);
				if(!revert)
				{
					if( update.getMinimumVersionCode() > currentVersionCode)
					{
						setCurrentAlert(new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setTitle(getResources().getString(R.string.update_dlg_title))
								.setMessage(getResources().getString(R.string.update_dlg_message_update_required))
								.setPositiveButton(getResources().getString(R.string.update_dlg_OK_button), (dialog, i) -> {
									showProgressDialog(2);
									new AsyncDownloadAppUpdateTask(mainActivity, update, false).execute();
								}).show());
					}
					else if (update.getVersionCode() > currentVersionCode)
					{
						setCurrentAlert(new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setTitle(getResources().getString(R.string.update_dlg_title))
								.setMessage(getResources().getString(R.string.update_dlg_message))
								.setPositiveButton(getResources().getString(R.string.update_dlg_yes_button), (dialog, i) -> {
									showProgressDialog(2);
									new AsyncDownloadAppUpdateTask(mainActivity, update, false).execute();
								})
								.setNegativeButton(getResources().getString(R.string.update_dlg_no_button), (dialog, i) -> {
									if(isFirstSync)
									{
										if (getConfig().getLastSynchronized().isEmpty())
											mainActivity.get().activateSync(true, true, false);
										else
											mainActivity.get().activateSync(false, true, false);
									}
								})
								.show());
					} else {
						if (isFirstSync)
						{
							doFirstSync(currentVersionCode);
						} else {
							Toast(R.string.main_activity_toast_no_update_found, Toast.LENGTH_SHORT);
						}
					}
				}
				else
				{
					if (currentVersionCode > update.getRevertVersionCode())
					{
						setCurrentAlert(new AlertDialog.Builder(this)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setTitle(R.string.update_dlg_revert_title)
								.setMessage(R.string.update_dlg_revert_message)
								.setPositiveButton(R.string.update_dlg_yes_button, (dialog, i) -> {
									showProgressDialog(2);
									new AsyncDownloadAppUpdateTask(mainActivity, update, true).execute();
								}).setNegativeButton(R.string.update_dlg_no_button, null).show());
					}
				}
			} else {
				com.fenvelio.sintom.tools.Log.e("Main", "Update not possible because Mainactivity is finishing");
			}
		}
	}
	/**
	 * Asks the service for a first sync; MSG_DO_FIRST_SYNC in IncommingHandler runs
	 * doFirstSync(-1).
	 */
	private void requestFirstSync()  {
		SendMessageToService(SintomService.MSG_REQUEST_FIRST_SYNC, null);
	}
	/**
	 * Clears messages and stops when the token response status is 13. A positive version that
	 * differs from the stored one is saved and all data is dropped; -1 skips this step. It then
	 * syncs everything when never synced before, otherwise changes only, both with a dialog.
	 */
	private void doFirstSync(int version) {

		if (getRepository() != null) {
			getRepository().ClearMessages();
			if (getRepository().getTokenResponseStatus() == 13)
				return;
		}

		if (version > 0 && getConfig().getCurrentVersionCode() != version) {
			getConfig().setCurrentVersionCode(version);
			getConfig().store();

			// Database dumpen bij een update
			if (getRepository() != null)
				getRepository().dropAllData();
		}

		if (getConfig().getLastSynchronized().isEmpty())
			activateSync(true, true, false);
		else
			activateSync(false, true, false);
	}
	/**
	 * Lists this device's group names one per line, or a not-in-group text.
	 */
	private void showDeviceGroups()	{
		List<ServiceDeviceGroup> deviceGroups = getRepository().getDatabase().getServiceDeviceGroupsForDevice(getConfig().getDeviceId());

		StringBuilder deviceGroupList = new StringBuilder();

		if (deviceGroups == null || deviceGroups.isEmpty()) {
			deviceGroupList = new StringBuilder(getString(R.string.main_activity_dlg_msg_device_not_in_groep));
		} else {
			for (ServiceDeviceGroup deviceGroup : deviceGroups) {
				if (deviceGroupList.length() > 0)
					deviceGroupList.append("\n");
				deviceGroupList.append(deviceGroup.getName());
			}
		}

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.main_activity_dlg_device_group_title, getString(R.string.app_name)))
				.setMessage(deviceGroupList)
				.show();
	}
	/**
	 * Collects version, ANDROID_ID, screen density, last sync, round types with notifications, NFC
	 * and report history state into one dialog.
	 */
	private void showVersionInfo()
	{
		String version 		 = "1.0";
		String androidKey 	 = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String dpi 	   		 = "";
		String lastUpdate	 = "";

		try
		{
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo 		   = packageManager.getPackageInfo(getPackageName(), 0);
			version  	  = packInfo.versionName;
			if (!"staging".equals("live"))
				version = "staging".toUpperCase() + " - " + packInfo.versionName;
			lastUpdate = DateFormat.getDateFormat(this).format(new Date(packInfo.lastUpdateTime));

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int densityDpi = metrics.densityDpi;
			dpi = Integer.toString(densityDpi);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			com.fenvelio.sintom.tools.Log.e("Main", ex.getMessage(), ex);
		}

		String no  = getString(R.string.btnNo);

		String trackTraceEnabled = getConfig().getTrackTraceEnabled() == 1 ? getString(R.string.btnYes) : no;

		String imageDownloadEnabled = getString(getConfig().getUserDownloadImagesWifiOnly() == 1 ? R.string.btnYes : R.string.btnNo);

		String unknown = getString(R.string.txt_unknown);
		String phone = getConfig().getPhoneNumber();
		String lastVisit, recDate;

		lastVisit = getString(R.string.roundhistory_adapter_lastvisit_never);

		Date date = Helper.strToDate("yyyyMMddHHmmss", getConfig().getLastSynchronized());
		if (date != null)
		{
			recDate = Helper.dateToString("HH:mm:ss dd-MM-yyyy", date);
			lastVisit = recDate;
		}

		String deviceInfo = getConfig().getDeviceId() + " " + getConfig().getDeviceName();

		RoundTypeDatasource roundTypeDS = new RoundTypeDatasource(getRepository().getDatabase());

		List<RoundType> roundTypes = roundTypeDS.getActiveRoundTypesWithNotification();
		StringBuilder cctm = new StringBuilder(getString(R.string.version_info_disabled));
		if (roundTypes != null) {
			if (!roundTypes.isEmpty())
				cctm = new StringBuilder(getString(R.string.version_info_cctm_enabled));
			for (int i = 0; i < roundTypes.size(); i++) {
				if (i > 0)
					cctm.append(", ");

				// Codes are zero-padded to two digits; for example code 5 and name Night give "05
				// Night".
				cctm.append(String.format("%02d", roundTypes.get(i).getCode())).append(" ").append(roundTypes.get(i).getName());
			}
		}

		String ptlEnabled = getString(R.string.version_info_nfc_no);

		if (deviceHasNFC())
			ptlEnabled = getString(R.string.version_info_nfc_yes);

		String reportHistoryEnabled = getString(R.string.version_info_disabled);

		if (getConfig().getUserReportHistoryEnabled() == 1) {
			reportHistoryEnabled = getString(R.string.version_info_report_history_external_only);
		} else if (getConfig().getUserReportHistoryEnabled() == 2) {
			reportHistoryEnabled = getString(R.string.version_info_report_history_external_and_internal);
		}
		if (getConfig().getUserReportHistoryEnabled() > 0) {
			Setting setting = getRepository().getSetting("SETTING_REPORT_HISTORY_PERIOD");
			if (setting != null) {
				reportHistoryEnabled += getString(R.string.version_info_report_history_days, setting.getValue());
			}
		}

		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.version_info_dlg_title, getString(R.string.app_name)))
				.setMessage(getString(R.string.version_info_dlg_message, version, lastUpdate, androidKey, dpi, imageDownloadEnabled, Objects.equals(phone, "") ? unknown : phone, lastVisit, cctm, trackTraceEnabled, deviceInfo, ptlEnabled, reportHistoryEnabled))
				.show();
	}
	public void requestCameraPermissions(int requestCode, int captureRequestCode) {
		requestCameraPermissions(requestCode, captureRequestCode, null);
	}
	/**
	 * Takes the picture right away when the camera and both storage permissions are granted.
	 * Otherwise only the missing ones are requested under requestCode, and
	 * onRequestPermissionsResult continues for codes 2, 3 and 8 with capture code 100, capture
	 * code 102 or image selection.
	 */
	public void requestCameraPermissions(int requestCode, int captureRequestCode, Runnable runAfterPictureTaken) {
		int     hasCameraPermission         = Helper.CheckAppPermission(this, Manifest.permission.CAMERA);
		int     readExternalStorage 		= Helper.CheckAppPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int		writeExternalStorage        = Helper.CheckAppPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(writeExternalStorage == PackageManager.PERMISSION_GRANTED
		&& readExternalStorage == PackageManager.PERMISSION_GRANTED
		&& hasCameraPermission == PackageManager.PERMISSION_GRANTED)
		{
			this.takePicture(captureRequestCode, runAfterPictureTaken);
		}
		else
		{
			List<String> lstPermission = new ArrayList<>();

			if(hasCameraPermission == PackageManager.PERMISSION_DENIED)
				lstPermission.add(Manifest.permission.CAMERA);

			if(readExternalStorage == PackageManager.PERMISSION_DENIED)
				lstPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			if(writeExternalStorage == PackageManager.PERMISSION_DENIED)
				lstPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			String[] permissions = new String[lstPermission.size()];
			lstPermission.toArray(permissions);

			ActivityCompat.requestPermissions(this, permissions, requestCode);

			// Keep the runnable for when the permission result comes in
			this.runAfterPictureTaken = runAfterPictureTaken;
		}
	}

	/**
	 * The request counts as granted when no result was denied, so an empty grantResults, as after
	 * an interrupted request, also counts as granted. Each code repeats the action that asked for
	 * the permission.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		boolean permissionGranted = true;

		for(int i : grantResults)
		{
			if(i == PackageManager.PERMISSION_DENIED)
			{
				permissionGranted = false;
				break;
			}
		}

		switch(requestCode)
		{
			case 2:
				if(permissionGranted)
					takePicture(100);
				break;
			case 3:
				if(permissionGranted)
					takePicture(102, runAfterPictureTaken);
				break;
			case 4:
				if(permissionGranted)
					scanBarcode(105);
				break;
			case 5:
				if(permissionGranted)
					getRepository().DumpDatabase();
				break;
			case 6:
				if(permissionGranted && mCurrentObjectId > 0)
					getMessageBus().post(new FragmentChangeEvent(18, (int) mCurrentObjectId, true, true, false));
				break;
			case 7:
				if(permissionGranted && mCurrentObjectId > 0)
					getMessageBus().post(new FragmentChangeEvent(15, (int) mCurrentObjectId, true, true, false));
				break;
			case 8:
				if(permissionGranted)
					selectImage(104, runAfterPictureTaken);
				break;
			// Code 9 comes from the sync permission dialog, 10 allows binding and 11 is location;
			// refusing any of them finishes the activity.
			case 9:
				if(permissionGranted)
				{
					this.activateSync(true, true, false);
				}
				else
				{
					this.finish();
				}
				break;
			case 10:
				if(permissionGranted)
				{
					this.doBindService();
				}
				else
				{
					this.finish();
				}
				break;
			case 11:
				if(!permissionGranted)
					this.finish();
				break;
			case 12:
				if(permissionGranted)
					getRepository().ExportSyncQueue();
				break;
			case 13:
				if(permissionGranted)
				{
					String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					getRepository().ImportSyncQueue("syncqueue_" + android_id + ".json");
				}
				break;
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Sends the log in the background, tagged with this device's ANDROID_ID.
	 */
	private void sendLogs()
	{
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		AsyncSendLogTask task = new AsyncSendLogTask();
		task.execute(android_id);
	}

	/**
	 * Sets the JVM default locale and the activity's resource configuration, so views inflated
	 * afterwards use the new language.
	 */
	public static void setLocale(Activity activity, String languageCode)
	{
		Locale locale     = new Locale(languageCode);
		Locale.setDefault(locale);
		Resources resources = activity.getResources();
		Configuration config      = resources.getConfiguration();
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
	private void showNetworkStatus()
	{
	} // Used for alive notification
	
	// ----------------------------------------------------------------------------------------------------
	
	private class SintomDrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            updateDrawerMenuButtonState();
        }

        /**
         * A stored drawer tap runs only now, against the fragment shown at close time, dispatched
         * by its type. The click state is reset afterwards so the option runs once.
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            updateDrawerMenuButtonState();
            SintomFragment frag = getCurrentFragmentType();
            if (
                (frag != null) && (mDrawerClickView != null) && (mDrawerClickId != -1) && (mDrawerClickPosition != -1)
            ) {
                // Run the option picked in the drawer against the fragment currently shown
                int type = frag.getType();
                switch (type) {
                    case 1: { // dashboard
                        selectDashboardOption((DashboardFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 3: { // object detail
                        selectObjectDetailOption((ObjectDetailFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 10: { // choose round
                        selectChooseRoundOption((ChooseRoundFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 12: { // active round
                        selectActiveRoundOption((ActiveRoundFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 4: { // map
                        selectMapOption((MapFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 23: { // report history
                        selectReportHistoryOption((ReportHistoryFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 8: { // status
                    	selectStatusOption((StatusFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                    case 19: { // message
                        selectMessageOption((MessageFragment)frag, null, mDrawerClickView, mDrawerClickId, mDrawerClickPosition);
                        break;
                    }
                }
                mDrawerClickView = null;
                mDrawerClickId = -1;
                mDrawerClickPosition = -1;
            }
        }

        @Override
        public void onDrawerStateChanged(int i) {
        }
    }
	
	// ----------------------------------------------------------------------------------------------------
	
	// Handler dispatching UI messages by their code
	
	class IncommingHandler extends Handler {

		/**
		 * Runs on the looper it is given, which is the main looper in mMessenger, so every case
		 * may touch views.
		 */
		public IncommingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
                case SintomService.MSG_NO_LOCATION_PERMISSION: {
                    checkLocationPermission();
                    break;
                }
                case SintomService.MSG_BROADCAST_LOCATION: {
                    broadcastCurrentLocation();
                    break;
                }
                // arg1 0 means the headset was unplugged; any other value means plugged in.
                case SintomService.HEADSET_STATE: { // headset plugged or unplugged
                    Toast
                        .makeText(
                            getApplicationContext(),
                            getString(
                                R.string.main_activity_headset_state,
                                getApplicationContext().getString(msg.arg1 == 0 ? R.string.main_activity_headset_state_unplugged : R.string.main_activity_headset_state_plugged)
                            ),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    ;
                    break;
                }
                case SintomService.MSG_AUTOLOCK: {
                    autoLock();
                    break;
                }
                // Logout requested by the service: state loss allowed, the default work time list
                // used, and marked as automatic.
                case SintomService.MSG_LOGOUT: {
                    logout(false, true, true, false, true);
                    break;
                }
                // The service's round id and round type id arrive in arg1 and arg2.
                case SintomService.MSG_GET_ROUND_ID: {
                    getRepository().setCurrentRoundId(msg.arg1);
                    getRepository().setCurrentRoundTypeId(msg.arg2);
                    break;
                }
                case SintomService.MSG_UPDATE_MESSAGE_LABEL: {
                    UpdateMessageBadge(msg.arg1, msg.arg2);
                    break;
                }
                // The stop reason arrives in arg2.
                case SintomService.MSG_SERVERSIDE_ROUND_STOP: {
                    ServersideRoundStop(msg.arg2);
                    break;
                }
                case SintomService.MSG_APP_UPDATE_FOUND: {
                    AppUpdateFound((AppUpdate)msg.obj);
                    break;
                }
                case SintomService.MSG_APP_REVERT: {
                    AppUpdateFound((AppUpdate)msg.obj, true);
                    break;
                }
                case SintomService.MSG_DO_SYNC: {
                	getRepository().SyncPlanning((Boolean)msg.obj);
                    break;
                }
                // Alive window states: outside a window the indicator is green after a sent PIN,
                // otherwise orange. Entering a window clears the sent flag and shows orange, and a
                // missed window shows red.
                case SintomService.MSG_NOT_IN_WINDOW: {
                	setAliveNotificationButtonEnabled(mIntervalOk ? CODE_GREEN : CODE_ORANGE);
                	break;
                }
                case SintomService.MSG_IN_WINDOW: {
                	mIntervalOk = false;
                	setAliveNotificationButtonEnabled(CODE_ORANGE);
                	break;
                }
                case SintomService.MSG_WINDOW_PAST: {
                	setAliveNotificationButtonEnabled(CODE_RED);
                	break;
                }
                case SintomService.MSG_DO_FIRST_SYNC: {
                	doFirstSync(-1);
                	break;
                }
                case SintomService.MSG_OPEN_MESSAGE_FRAGMENT: {
                	launchActivityForResult.launch(new Intent(getApplicationContext(), MessageActivity.class).putExtra("requestCode", 116));
                	break;
                }
                default: {
					super.handleMessage(msg);
					break;
                }
            }
		}
		  
	}
}
