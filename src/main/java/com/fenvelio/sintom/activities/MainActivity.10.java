package com.fenvelio.sintom.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.AppUpdate;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.ServiceDeviceGroup;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.tools.AsyncDownloadAppUpdateTask;
import com.fenvelio.sintom.tools.AsyncSendLogTask;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class MainActivity extends FragmentActivity
{
	private long					    mCurrentObjectId = 0;
	/**
	 * This is static, so one progress dialog is shared by every MainActivity instance. Each new
	 * dialog overwrites the previous one.
	 */
	private static ProgressDialog       progressDialog;
	private static boolean   			syncProgressVisible = false;
	private Menu						mTopActionBarMenu;

	private boolean                     isFirstSync = false;

	private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(
			new ActivityResultContracts.TakePicture(),
			success -> {
				// The picture contract returns only success, so the stored capture request code
				// decides which handler runs. A failed or cancelled capture calls nothing.
				if (success)
					processTakePictureActivity(mImageCaptureRequestCode);
			});

	public final ActivityResultLauncher<Intent> launchActivityForResult = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				final Intent data = result.getData();
				// Only result intents that carry a "requestCode" extra are dispatched. All other
				// results are ignored, including cancelled ones without data.
				if (data != null && data.hasExtra("requestCode")) {
					int requestCode = data.getIntExtra("requestCode", 0);
					processActivityResult(requestCode, result.getResultCode(), data);
				}
			});

	private Runnable runAfterPictureTaken		= null;
	private Toast                       mCurrentToast           = null;

	public void showProgressDialog(int dialogType)
	{
		// The shared dialog is replaced below, so any dialog still showing is dismissed first and
		// is not left orphaned on screen.
		tryDismissDialog();

		Resources res = getResources();

		switch(dialogType)
		{
			// Type 1 is the only type that stays cancelable with the back key. It also resets the
			// secondary progress to 0.
			case 1 :
				progressDialog = new ProgressDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
				// This swallows the first press of the search key so it cannot act behind the
				// dialog. Repeats and all other keys pass through.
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
				// The logout dialog has no known end point, so it is indeterminate and sets no
				// maximum.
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

		// A dialog is shown only while the activity is active, not finishing and on screen.
		// Otherwise only syncProgressVisible is set. An unknown dialogType leaves progressDialog
		// null and also ends up here.
		if (progressDialog != null
		&& isActivityActive()
		&& !isFinishing()
		&& isActivityShowing())
			progressDialog.show();
		else
			syncProgressVisible = true;
	}

	public boolean HasNetwork()
	{
		// Without a repository there is no way to check, so the answer is no network.
		if(getRepository() == null)
			return false;
		else
			return getRepository().HasNetwork();
	}
	public void Toast(int idRessource, int duration, int strokeColor)
	{
		Toast(getString(idRessource), duration, strokeColor);
	}

	public void Toast(CharSequence string, int duration, int strokeColor)
	{

		// The previous custom toast is cancelled so toasts replace each other instead of queueing.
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
			// The alpha 0xcc is 204/255, about 80% opacity on near-black.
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
	public void UpdateMessageBadge(int aantal, int alarm)
	{
		if(mTopActionBarMenu != null)
		{
			final MenuItem menuMessage			= mTopActionBarMenu.findItem(R.id.action_message);
			final RelativeLayout actionMessage  = (RelativeLayout) menuMessage.getActionView();
			final TextView txtAction			= (TextView) actionMessage.findViewById(R.id.txt_action_message);

			if(aantal > 0)
			{
				txtAction.setText(String.format("%d", aantal));
				txtAction.setVisibility(View.VISIBLE);

				// The badge vibrates only when the count rises above the stored unread count.
				// Example: stored 5, count 3, then count 4 gives no vibration, because a lower
				// count never lowers the stored value.
				if(aantal <= getConfig().getUnreadMessages())
				{
					// Geen nieuwe berichten gevonden
				}
				else
				{
					Vibrate(new long[]{0, 500, 50, 500, 50, 500}, -1);

					// Storing the new count keeps the same count from vibrating again on the next
					// update.
					getConfig().setUnreadMessages(aantal);
					getConfig().store();

					// Only an alarm opens MessageActivity directly, under request code 116. The
					// alarm sound plays only when the setting value is exactly "1".
					if(alarm > 0)
					{
						Setting setting = getRepository().getSetting("SETTING_SOUND_NOTIFICATION_ON_ALARM");
						if (setting != null && setting.getValue().equals("1"))
							SendMessageToService(30, 1, 0);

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
	public void ServersideRoundStop(int eventType)
	{
		// The pending stop event is cleared and stored before it is handled, so it is acted on
		// once even if handling fails.
		getConfig().setServerSideRoundStopEvent(0);
		getConfig().store();

		// These event types end in a logout. Every other type only ends the current round.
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
			// If the shift still has active rounds, the device locks with code 115 instead of
			// showing the stop dialog.
			if(currentGuid != null
			&& !getRepository().getActiveRoundsInShift(currentGuid).isEmpty())
			{
				autoLock(115);
			}
			else
			{
				// Event 10 keeps the same dialog but uses the "started by other" texts.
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
	public void AppUpdateFound(AppUpdate update, boolean revert)
	{
		if(update != null)
		{
			final PackageManager pm = getPackageManager();
			String currentVersionName = "";
			// If the package lookup fails, the code stays 0. Any update with a minimum version
			// above 0 is then treated as required.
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
				// The download task is given only a weak reference to this activity.
				WeakReference<MainActivity> mainActivity = new WeakReference<>(this);
				if(!revert)
				{
					// A required update gets no negative button and cannot be cancelled, so the
					// only way forward is the download.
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
										// Declining an optional update still continues the first
										// sync. The first argument is true when no sync has been
										// recorded yet.
										if (getConfig().getLastSynchronized().isEmpty())
											mainActivity.get().activateSync(true, true, false);
										else
											mainActivity.get().activateSync(false, true, false);
									}
								})
								.show());
					} else {
						// There is no newer version, so the first sync goes ahead, or a toast
						// reports that no update was found.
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
					// A revert is offered only when the installed code is above the revert code.
					// Otherwise nothing is shown.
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
	private void requestFirstSync()  {
		SendMessageToService(32, null);
	}
	private void doFirstSync(int version) {

		if (getRepository() != null) {
			getRepository().ClearMessages();
			// Token status 13 stops the first sync after messages are cleared.
			if (getRepository().getTokenResponseStatus() == 13)
				return;
		}

		// A changed version code is stored and all local data is dropped. A code of 0 from a
		// failed lookup never triggers the drop.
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
	private void showDeviceGroups()	{
		List<ServiceDeviceGroup> deviceGroups = getRepository().getDatabase().getServiceDeviceGroupsForDevice(getConfig().getDeviceId());

		StringBuilder deviceGroupList = new StringBuilder();

		if (deviceGroups == null || deviceGroups.isEmpty()) {
			deviceGroupList = new StringBuilder(getString(R.string.main_activity_dlg_msg_device_not_in_groep));
		} else {
			// Group names are listed one per line.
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

		// The last sync time is stored as yyyyMMddHHmmss. An empty or unparsable value keeps the
		// "never" text.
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
		// A null or empty list leaves the "disabled" text.
		if (roundTypes != null) {
			if (!roundTypes.isEmpty())
				cctm = new StringBuilder(getString(R.string.version_info_cctm_enabled));
			for (int i = 0; i < roundTypes.size(); i++) {
				if (i > 0)
					cctm.append(", ");

				// Codes are padded to two digits, so code 7 shows as "07".
				cctm.append(String.format("%02d", roundTypes.get(i).getCode())).append(" ").append(roundTypes.get(i).getName());
			}
		}

		String ptlEnabled = getString(R.string.version_info_nfc_no);

		if (deviceHasNFC())
			ptlEnabled = getString(R.string.version_info_nfc_yes);

		String reportHistoryEnabled = getString(R.string.version_info_disabled);

		// A value of 1 means external only and 2 means external and internal. Any value above 0
		// also gets the configured period in days when that setting exists.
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
			// Only the permissions still denied are requested.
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

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		boolean permissionGranted = true;

		// A single denied permission marks the whole request as denied.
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
				// These need an object id above 0. The long is cast to int for the event.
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
			// Without these permissions the activity cannot continue, so it finishes. The same
			// holds for codes 10 and 11.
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
					// The import file name is built from the device's Android ID, as "syncqueue_"
					// + id + ".json".
					getRepository().ImportSyncQueue("syncqueue_" + android_id + ".json");
				}
				break;
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void sendLogs()
	{
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		AsyncSendLogTask task = new AsyncSendLogTask();
		task.execute(android_id);
	}

	public static void setLocale(Activity activity, String languageCode)
	{
		Locale locale     = new Locale(languageCode);
		// This changes the process-wide default locale as well as this activity's resource
		// configuration.
		Locale.setDefault(locale);
		Resources resources = activity.getResources();
		Configuration config      = resources.getConfiguration();
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
	private void showNetworkStatus()
	{
	}
}
