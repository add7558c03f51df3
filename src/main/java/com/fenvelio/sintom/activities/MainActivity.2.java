package com.fenvelio.sintom.activities;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Cleanup;
import com.fenvelio.sintom.classes.Installation;
import com.fenvelio.sintom.classes.PhoneNumberDialog;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.SyncQueue;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.LogoutFinishedEvent;
import com.fenvelio.sintom.events.SyncStatusEvent;
import com.fenvelio.sintom.service.SintomService;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen. Reacts to sync status and logout-finished events from the message bus, checks login
 * and installation, and controls logout, the lock screen and saved round state.
 */
public class MainActivity extends FragmentActivity {
    private static ProgressDialog progressDialog;
    private long mState = -1;

    private File mImageCaptureFile;
    private Uri mImageCaptureUri;

    private int mCurrentFragmentType;

    boolean mIsBound;
    boolean mIsLoggingOut = false;

    private boolean mCanUseNFC = false;
    private boolean mhasNFCEnabled = false;

    private boolean isFirstSync = false;

    private AlertDialog currentAlert = null;
    private Timer currentAlertTimer = null;
    private int currentAlertEvent = 0;

    private boolean mServiceConnected = false;
    private Runnable mRunWhenServiceConnected = null;

    /**
     * Sends a bound service message 28 carrying all flags. Without a binding only clearData
     * reaches FinishLogout, so the other flags have no effect on that path.
     */
    private void cleanup(final boolean clearData, final boolean allowStateLoss, final boolean useDefaultWT,
                         final boolean fromLockScreen, final boolean autoLogout, final boolean noObjectScan) {
        // Runs only while a round is set; -1 means no current round.
        if (getRepository().getCurrentRoundId() > -1) setAliveNotificationButtonEnabled(-1);
        Cleanup wxData = new Cleanup();
        wxData.clearData = clearData;
        wxData.allowStateLoss = allowStateLoss;
        wxData.useDefaultWT = useDefaultWT;
        wxData.fromLockScreen = fromLockScreen;
        wxData.autoLogout = autoLogout;
        wxData.noObjectScan = noObjectScan;
        if (mIsBound) {
            SendMessageToService(28, wxData);
        } else {
            FinishLogout(clearData);
        }
    }

    /**
     * The dialog field is static, so it is shared by every instance of this activity. The
     * reference is cleared only after dismiss returns without throwing.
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

    /**
     * Handles sync status. syncType -5 checks permissions and then still falls through to the
     * status handling below. syncType 21 takes precedence over every status. Status 0 means
     * finished, 1 means progress, and anything else is only logged.
     */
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

                // No dialog appears when both permissions are already granted. The result of the
                // request comes back with request code 9.
                if (!permissionsToRequest.isEmpty()) {
                    String[] permissionsRequested = new String[permissionsToRequest.size()];
                    permissionsToRequest.toArray(permissionsRequested);
                    final MainActivity thisInstance = this;
                    setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false).setTitle(getResources().getString(R.string.sync_dlg_permission_error)).setMessage(sb)
                            .setPositiveButton(getResources().getString(R.string.update_dlg_OK_button), (dialog, id1) -> ActivityCompat.requestPermissions(thisInstance, permissionsRequested, 9)).show());
                }
            }
            // This is checked before status, so a type 21 event never runs the completion path,
            // whatever its status.
            if (syncStatusMessage.syncType == 21) {
                tryDismissDialog();
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false).setTitle(getResources().getString(R.string.update_dlg_error_title)).setMessage(getResources().getString(R.string.update_dlg_error_message))
                        .setPositiveButton(getResources().getString(R.string.update_dlg_OK_button), (dialog, id1) -> getRepository().requestQueueSync(false, false, false)).show());
            } else if (syncStatusMessage.status == 0) {
                tryDismissDialog();
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                // The shift starts only after the first type 10 sync following login. The flag is
                // cleared first so this block runs once.
                if (isFirstSync && (syncStatusMessage.syncType == 10)) {
                    isFirstSync = false;
                    getRepository().CleanupImageCache();
                    String dt = Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date());
                    getRepository().StartShift(this, dt);
                    // MessageActivity opens only when at least one required message is counted for
                    // the current day and minute.
                    if(getRepository().resetAndCountRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes())>0){
                        launchActivityForResult.launch(new Intent(this, MessageActivity.class).putExtra("requestCode", 116));
                    }
                }

                // Falls back to the internal round id when no round matches the server round id.
                CurrentRound cr = getRepository().getCurrentRoundByRoundId(getRepository().getCurrentRoundId());
                if (cr == null)
                    cr = getRepository().getCurrentRoundByInternalRoundId(getRepository().getCurrentInternalRoundId());

                updateRoundButtons((cr != null));
                UpdateMessageBadge(getRepository().countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()),
                        getRepository().countUnreadMessagesWithPlanning(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()));
                SyncQueueDatasource sqds = new SyncQueueDatasource(getRepository().getDatabase());
                // Queue items with status 4 and type 7 clear the NFC code on the named object. The
                // finally block deletes each item even when its JSON cannot be parsed, so it is
                // not handled again on the next sync.
                List<SyncQueue> sqList = sqds.getSyncItemsMarkedWithStatus(4);
                for (SyncQueue sq : sqList) {
                    if (sq.getType() == 7) {
                        try {
                            JSONObject oldObj = new JSONObject(sq.getJsonObject());
                            long newId = oldObj.getLong("object_id");
                            com.fenvelio.sintom.dao.Object obj = getRepository().getObjectByRid(newId);
                            obj.setNFCCode("");
                            ObjectDatasource ods = new ObjectDatasource(getRepository().getDatabase());
                            ods.updateObject(obj.getId(), obj);
                            Toast(R.string.main_activity_toast_nfc_tag_added_to_other_object, android.widget.Toast.LENGTH_LONG, Color.RED);
                        } catch (JSONException e) {
                            // Invalid JSON String
                        } finally {
                            sqds.deleteItem(sq.getId());
                        }
                    }

                }
                // While fragment type 23 is shown, views refresh only after a type 24 sync. Every
                // other fragment refreshes after any completed sync.
                if ((getCurrentFragmentType().getType() != 23) || ((getCurrentFragmentType().getType() == 23) && (syncStatusMessage.syncType == 24))) {
                    refreshViews(true);
                }
                // Sync types 10, 11 and 17 leave the auto-lock timer running.
                if (syncStatusMessage.syncType != 10 && syncStatusMessage.syncType != 11 && syncStatusMessage.syncType != 17)
                    resetAutoLock();

            } else if (syncStatusMessage.status == 1) {
                // Progress goes only to a showing, determinate dialog. The bar below is updated in
                // either case.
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
     * Returns false and opens the login screen with request code 101 when not logged in.
     * isFirstSync is set so the first completed sync starts the shift.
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

                // Needs the service, so it runs now only if the service is already connected.
                // Otherwise it stays in mRunWhenServiceConnected until the connection is made.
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
                if (mServiceConnected) {
                    mRun.run();
                    mRunWhenServiceConnected = null;
                }

            }
        }

        return true;
    }

    /**
     * Decides whether the user must re-enter a phone number before syncing. A new or changed
     * installation id forces this, and a changed id also clears the stored phone number.
     */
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


        // The device id is read only below Android Q and only with READ_PHONE_STATE granted.
        // Otherwise an empty string is stored as the IMEI.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                if (Helper.CheckAppPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imei = telephonyManager.getDeviceId();
                }
            } catch (Exception e) {
                Log.e("Main", e.getMessage(), e);
            }
        }
        // A device with no phone slots never needs a logout, even when the installation id changed
        // above.
        if (telephonyManager.getPhoneCount() == 0) {
            needLogout = false;
        } else {
            if (imei == null) imei = "";
            // An empty stored phone number forces the phone number prompt on phone-capable
            // devices.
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
            // A locked application shows the lock screen while the lock count is below 3. From the
            // third lock on, it logs out with allowStateLoss and useDefaultWT set.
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
     * The dialog result is used only when it is not empty and differs from the stored number. Such
     * a number is stored, sent, and followed by a new first sync, so the shift start runs again.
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

    protected void lock() {
        destroyConfig();
    }
    /**
     * Reason 12 logs out silently and clears data. Reasons 14, 16 and 17 keep data and wait for
     * the user to confirm a dialog. Any other reason logs out at once and allows state loss.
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
            final MainActivity thisInstance = this;
            setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false).setTitle(title).setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.round_stop_dlg_OK_button),
                            (dialog, id1) -> {
                                // The alert timer is cancelled and the event reset before logging
                                // out, so the timer cannot act on a dialog that is already gone.
                                if(currentAlertTimer!=null){
                                    currentAlertTimer.cancel();
                                    currentAlertTimer=null;
                                }
                                currentAlertEvent=0;
                                thisInstance.FinishLogout(wxClearData, true, wxAllowStateLoss);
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
     * Registers on the bus so LogoutFinishedEvent reaches this activity. Dialogs are dismissed
     * only while the activity is not destroyed, since dismissing on a destroyed activity can fail.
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
     * The service is unbound and stopped before the repository logout. Failures here are logged
     * and never stop the logout.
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
        // A weak reference is passed so the repository does not keep a finished activity alive.
        // The last argument is true while the activity is not finishing.
        getRepository().logout(clearData, new WeakReference<>(this), allowStateLoss, useDefautWT, !isFinishing());

    }

    /**
     * The database and image cache are deleted only when forceDeleteDB is set. Failures are only
     * logged, and the task is removed in every case.
     */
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

    /**
     * Registered as a field initializer, before the activity starts, as the result API requires. A
     * result is processed only when its data carries the "requestCode" extra, so a cancelled
     * screen that returns no data is ignored.
     */
    public final ActivityResultLauncher<Intent> launchActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Intent data = result.getData();
        if(data !=null && data.hasExtra("requestCode"))
            processActivityResult(data.getIntExtra("requestCode", 0), result.getResultCode(), data);
    });


    public void autoLock() {
        autoLock(106);
    }

    public void autoLock(final int requestCode) {
        // Does not stack a second lock screen while one is already shown.
        if (!LockActivity.isShowing) {
            Intent i = new Intent(this, LockActivity.class);
            i.putExtra("requestCode", requestCode);
            launchActivityForResult.launch(i);
        }
    }

    public void resetAutoLock() {
        SendMessageToService(26, null);
    }

    public void remoteTerminateApplication() {
        logout();
    }

    public void terminateApplication() {
        setCurrentAlert(new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false).setTitle(getResources().getString(R.string.exit_dlg_title))
                .setMessage(getResources().getString(R.string.exit_dlg_message))
                .setPositiveButton(getResources().getString(R.string.exit_dlg_yes_button),
                        (dialog, id1) -> logout())
                .setNegativeButton(getResources().getString(R.string.exit_dlg_no_button), null).show());

    }

    /**
     * Reads the keys written by onSaveInstanceState. The round keys are written only with an
     * active round. Without them the Bundle returns 0 for numbers and null for the token.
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

            // An existing capture file is kept. An empty saved name means no capture was in
            // progress.
            if (!Objects.equals(ImageCaptureFile, "") && (mImageCaptureFile == null)) {
                mImageCaptureFile = new File(ImageCaptureFile);
                mImageCaptureUri = Uri.fromFile(mImageCaptureFile);
            }

            resetAutoLock();
            SendMessageToService(3, getRepository().getCurrentRoundId(),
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
     * When Maps is not installed, opens its store page and logs out. If no store app is available,
     * it logs out anyway.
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
     * Every result other than SUCCESS opens the Play Services store page and logs out.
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

        // Always writes the key, using "" for no capture, which the restore path treats as none.
        if (mImageCaptureFile != null) {
            outState.putString("camera_image_filename", mImageCaptureFile.getAbsolutePath());
        } else
            outState.putString("camera_image_filename", "");
        super.onSaveInstanceState(outState);
    }

    /**
     * Two uppercase hex digits per byte, high nibble first. For example, {0x1F, (byte) 0xA0} gives
     * "1FA0", and an empty array gives "".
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
}
