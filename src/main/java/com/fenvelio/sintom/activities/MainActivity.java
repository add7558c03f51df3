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

public class MainActivity extends FragmentActivity {
	private static final String TAG = "Main";

	private static boolean activityActive = false;
	static final int CODE_RED = 0;
	static final int CODE_ORANGE = 1;
	static final int CODE_GREEN = 2;
	static final int CODE_NONE = -1;
	private DrawerLayout mDrawerLayout;
	private int mDrawerClickId;
	private long mDrawerClickPosition;
	private View mDrawerClickView;
	private Menu mTopActionBarMenu;
	private ArrayList<DrawerItem> mRightDrawerItems;
	private ListView mRightDrawerList;
	private static ProgressDialog progressDialog;
	private static boolean syncProgressVisible = false;
	private static boolean exceptionHandlerSet = false;
	private PinDialog pinDialog;
	private int mOpenFragmentOnResume = -1;
	private Object[] mArrExtra = null;
	private int mCurrentFragmentType;
	private PendingIntent mNFCIntent;
	private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
	private long mState = -1L;
	private int mHasNFCFeature = -1;
	private boolean mCanUseNFC = false;
	private NfcAdapter mNFCAdapter = null;
	private boolean mhasNFCEnabled = false;
	private boolean isFirstSync = false;
	public List<IncidentReportListAnswer> tempReportAnwers = null;
	private boolean currentNetworkState = false;
	private Date lastNetworkCheckTime = null;
	private int networkNoConnectionReason = 1;
	private boolean mustClearBackStack = false;
	private Runnable runAfterPictureTaken = null;
	private Toast mCurrentToast = null;

	private static boolean activityShowing = false;

	public static boolean isActivityActive() {
		return activityActive;
	}

	public static boolean isActivityShowing() {
		return activityShowing;
	}

	final Messenger mMessenger = new Messenger(new IncommingHandler(Looper.getMainLooper()));

	private long mCurrentObjectId = 0L;
	private long mObjectDetailID = -1L;

	private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
			new ActivityResultContracts.TakePicture(), success -> {
				// Only a successful capture is processed. mImageCaptureRequestCode must be set
				// before the launch, because the callback reads it.
				if (success) {
					processTakePictureActivity(MainActivity.this.mImageCaptureRequestCode);
				}
			});

	public final ActivityResultLauncher<Intent> launchActivityForResult = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> {
				Intent data = result.getData();
				// Only results that carry their own request code are dispatched
				if (data != null && data.hasExtra("requestCode")) {
					processActivityResult(data.getIntExtra("requestCode", 0), result.getResultCode(), data);
				}
			});

	private final ActivityResultLauncher<Intent> launchGpsSettings = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> checkGpsEnabled());

	private final ActivityResultLauncher<Intent> launchTimeSettings = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), result -> checkAutoTimeEnabled());

	private boolean mServiceConnected = false;
	private Runnable mRunWhenServiceConnected = null;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			MainActivity.this.mService = new Messenger(binder);
			Log.i(TAG, "Service Attached");
			try {
				// Registers this activity's messenger with what=1 first, so the service can reply.
				// mServiceConnected is set only after that send succeeds.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = MainActivity.this.mMessenger;
				MainActivity.this.mService.send(msg);
				MainActivity.this.mServiceConnected = true;
				// Round parameters are restored before message 4 so it carries the stored round
				// type and planned round, narrowed to int.
				if (getRepository().isLoggedIn()) {
					getRepository().restoreRoundParameters();
					SendMessageToService(4, getRepository().getCurrentRoundTypeId(),
							(int) getRepository().GetCurrentPlannedRoundId());
				}
				// The pending action runs once and is then cleared. A RemoteException above skips
				// it and leaves it pending.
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
			MainActivity.this.mServiceConnected = true;
		}
	};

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

	private final BroadcastReceiver mConnectivityCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as false, which counts as connected.
			boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
			if (getRepository() != null) {
				getRepository().setConnectionState(!noConnectivity);
			}
		}
	};

	private void checkLocationPermission() {
		// -1 matches PackageManager.PERMISSION_DENIED. The dialog can't be cancelled, so OK is the
		// only way out, and it requests the permission with request code 11.
		if (Helper.CheckAppPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == -1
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

	public boolean canViewObjectImages() {
		// Only a config value of exactly 1 enables this; any other value is false.
		return getConfig().getUserDisplayImages() == 1;
	}

	private boolean getAppOkNoDistance() {
		return getConfig().getAppOkNoDistance() == 1;
	}

	private void storeRoundParameters() {
		// Skipped when the repository is not open.
		if (Repository.isOpened())
			getRepository().storeRoundParameters();
	}

	private void destroyConfig() {
		destroyConfig(false);
	}

	private void destroyConfig(boolean force) {
		if (force)
			getConfig().destroy(force);
		else
			getConfig().destroy();
	}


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
		// Messages are dropped silently when not bound, before onServiceConnected sets mService,
		// or when the send throws.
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
					// objectAnswer is sent as both arg1 and arg2.
					Message msg = Message.obtain(null, message, objectAnswer, objectAnswer, objectToAsk);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {

				}
			}
		}
	}

	boolean mIsBound;
	Messenger mService = null;
	Messenger mIntervalService = null;
	boolean mIsLoggingOut = false;
	boolean mIntervalOk = false;
	private BroadcastReceiver mAlarmReceiver = null;


	private void IsServiceRunning() {
		doBindService();
	}

	public void doBindService() {

		int gpsPermission = Helper.CheckAppPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		// Binds only when logged in, fine location is granted and no logout is in progress.
		if (getRepository() != null && getRepository().isLoggedIn() && gpsPermission == PackageManager.PERMISSION_GRANTED
				&& !mIsLoggingOut) {

			Log.i(TAG, "Binding service");

			if (!mIsBound) {
				Intent serviceIntent = new Intent(getApplicationContext(), SintomService.class);
				// Started as a foreground service before binding, so it keeps running
				// independently of this binding.
				if (!SintomService.IsRunning()) {
					ContextCompat.startForegroundService(getApplicationContext(), serviceIntent);
				}
				mIsBound = getApplicationContext().bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
				SendMessageToService(1, 0, 0);
			} else {
				Log.i(TAG, "Service allready bound");
			}
		}
	}

	void doUnbindService() {
		if (!mIsBound) {
			return;
		}

		// Message 2 is sent while the messenger is still valid, before unbinding.
		if (mService != null) {
			SendMessageToService(2, 0, 0);
		}

		getApplicationContext().unbindService(mServiceConnection);

		mIsBound = false;
		Intent serviceIntent = new Intent(MainActivity.this, SintomService.class);
		// The service was also started, so unbinding alone does not end it.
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
		// 3 is KeyEvent.KEYCODE_HOME. The activity locks, then default handling continues.
		if (keyCode == 3) {
			this.lock();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void FragmentOnBackPressed() {
		// The immediate pop makes the fragment read next the new top of the stack. Type 0 is used
		// when none is left.
		getSupportFragmentManager().popBackStackImmediate();
		SintomFragment frag = getCurrentFragmentType();
		updateDrawers((frag != null ? frag.getType() : 0));
		refreshViews();
	}

	private void registerToMessageBus() {
		// Registers at most once. The repository's return value decides whether it counts as
		// registered.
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

	public void popFragmentBackstack(boolean immediate, boolean showButtonBar) {
		FragmentManager fm = getSupportFragmentManager();

		// popBackStack is queued for later; popBackStackImmediate runs before this method returns.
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
		// 1 starts a sync, 4 finishes logout and 3 broadcasts the location. Other types are
		// ignored.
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
		// The extras order is {id narrowed to int, fromStartRound}.
		activateFragment(3, new Object[] { (int) evt.id, evt.fromStartRound }, true, true, false);
	}

	private int currentAlertEvent = 0;
	private Timer currentAlertTimer = null;

	private void setCurrentAlert(AlertDialog alert) {
		setCurrentAlert(alert, 0, 0, 0);
	}

	/**
	 * Only one alert is tracked. A nonzero msgEvent that matches the showing alert keeps that
	 * alert and returns early. Event 0 always replaces it and cancels any pending timeout timer.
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
			// The long multiply keeps large values from overflowing int, e.g. 30 s gives 30000 ms.
			// The timer repeats at that period and presses timeoutButton each time while an alert
			// is tracked.
			long timeoutMillisecons = timeoutSeconds * 1000L;
			this.currentAlertTimer = new Timer();
			this.currentAlertTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					onCurrentAlertTimer(timeoutButton);
				}
			}, timeoutMillisecons, timeoutMillisecons);
		}

	}

	private void onCurrentAlertTimer(int button) {
		if (currentAlert != null) {
			// button is a DialogInterface button id such as BUTTON_POSITIVE.
			currentAlert.getButton(button).callOnClick();
		}
	}

	private AlertDialog currentAlert = null;

	@Subscribe
	public void ConnectionChangedHandler(final ConnectionChangedEvent evt) {
		// State is stored on the posting thread. The indicator is updated on the UI thread from a
		// captured copy.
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

	private void queueFragmentChange(FragmentChangeEvent evt) {
		if (fragmentChangeQueue == null) {
			fragmentChangeQueue = new ArrayList<>();
		}
		fragmentChangeQueue.add(evt);
	}

	/**
	 * Each pass takes the head and removes it before activating, so queued changes replay in
	 * arrival order and the queue ends empty.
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
		// While the activity is not active, fragment changes are queued and replayed later by
		// processFragmentChangeQueue.
		if (isActivityActive()) {
			activateFragment(evt.fragmentType, evt.extraData, evt.addToBackStack, evt.allowStateLoss, evt.noRefresh);
		} else {

			queueFragmentChange(evt);
		}
	}

	@Subscribe
	public void locationChangedHandler(LocationChangedEvent evt) {
		// Only the search fragment (type 2) receives location updates.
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
						// extraData[0] == 1 requests closest lookup. The fragment is rebuilt when
						// that differs from its current setting.
						if (evt.extraData[0] != null)
							refresh = fragment.getLookupClosest() != (((Integer) evt.extraData[0] == 1) ? true : false);
					}
					if (!refresh) {
						if (evt.extraData.length > 1) {
							if (evt.extraData[1] != null) {
								// Otherwise the fragment is rebuilt when extraData[1] equals its
								// current mode.
								refresh = fragment.getMode() == ((Integer) evt.extraData[1]).intValue();
							}
						}
					}
				}
				if (refresh) {
					// The rebuild passes noRefresh=true. Without a rebuild, only the list is
					// refreshed.
					activateFragment(2, evt.extraData, true, evt.allowStateLoss, true);
				} else {
					fragment.refreshList();
				}
				break;
			case 9:
				// Only a resumed dashboard is updated; a round is active when its id is above -1.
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
				// Type 22 skips the common refresh below.
				return;
			case 23:
				if (evt != null && evt.fromSync) {
					((ReportHistoryFragment) evt.fragment).updateDisplay();
				}
		}
		// Common refresh for every other type, run after the type-specific step.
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
		// Only sync types 20 and 9 have texts. Any other type leaves the strings empty and returns
		// without an alert.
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
		// The dialog is built on the UI thread because the event may arrive on another thread.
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

				// Status 6 sends the round to the service, then persists the round parameters.
				SendMessageToService(4, getRepository().getCurrentRoundTypeId(),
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
				runOnUiThread(new Runnable() {

					public void run() {
						try {
							setAliveNotificationButtonEnabled(-1);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				});
				// Passes the round status as arg2 so the service sees which of these statuses
				// ended the round.
				SendMessageToService(16, getRepository().getCurrentRoundId(),
						evt.status);
				break;
			case 8:
				if (getRepository().isLoggedIn()) {
					SendMessageToService(3, getRepository().getCurrentRoundId(), (int) getRepository().GetCurrentPlannedRoundId());
				}
				break;
			case 7:
				// Both ids are reset to -1 before storing, so the stored parameters hold no round.
				// Message 5 then carries round id -1.
				getRepository().setCurrentRoundId(-1);
				getRepository().setCurrentRoundTypeId(-1);
				setAliveNotificationButtonEnabled(-1);
				storeRoundParameters();
				SendMessageToService(5, getRepository().getCurrentRoundId(), 0);
				return;
			case 13:
				DoWorkTimeList(evt.roundId, evt.func, evt.allowStateLoss);
				break;
		}
	}
}
