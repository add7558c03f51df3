/*
 * Runs the sign-in screen. onCreate fills the code and user fields from stored configuration,
 * shows the version and device id, asks for missing runtime permissions, starts a server-status
 * poll that repeats every ten seconds, and checks for an app update. A login press reads the three
 * fields, starts the background service and authorizes on a worker thread. The numeric result then
 * either finishes the screen with a result code or shows an alert, whose OK button may close the
 * screen or open the password change screen. The mConnectionTimer field is shared by the polling
 * loop and the exit paths, which cancel it before finishing. The update check and download report
 * back through the public AppUpdateFound and UpdateProgress methods, and UpdateProgress drives the
 * shared progressDialog.
 */
package com.fenvelio.sintom.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.AppUpdate;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.service.SintomService;
import com.fenvelio.sintom.tools.AsyncCheckForAppUpdateTask;
import com.fenvelio.sintom.tools.AsyncDownloadAppUpdateTask;
import com.fenvelio.sintom.tools.AsyncSendLogTask;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ComponentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Configuration singleton set in onCreate before any handler or background task reads it; the
     * login task and the blocked-device wipe both use it.
     */
    private Config config;
    /**
     * Download progress dialog created by ShowUpdateProgressDialog and reset to null by
     * UpdateProgress once it reaches 100; null when no download is being shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the pending ten-second re-poll. It is replaced on every poll and cancelled before each
     * new poll, on back, on a closing login and in onDestroy, so no scheduled CheckConnection
     * outlives the screen.
     */
    private Timer mConnectionTimer;
    /**
     * Installed version code read in onCreate; if package info cannot be read it stays 0, so
     * AppUpdateFound treats any positive offered or minimum version as newer.
     */
    private int versionCode = 0;
    private final static String TAG = "LoginActivity";
    private final int requestCode = 101;
    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the activity starts; the returned result code goes to passwordChangeResult.
     */
    private final ActivityResultLauncher<Intent> launchPasswordChangeActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        passwordChangeResult(result.getResultCode());
    });
    /**
     * True until the first poll that returns the OK status, so logs are sent at most once per
     * activity instance.
     */
    private boolean firstCheckOk = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Inputs start enabled; checkAppPermissions below may disable the login button again while
        // a permission request is pending.
        enableInterface(true);
        int requestCode;
        Intent intent = getIntent();
        if (intent.hasExtra("requestCode")) {
            requestCode = intent.getIntExtra("requestCode", 101);
        }

        // Prefills code and user from the values stored in configuration, so a returning user only
        // has to type the password.
        config = Config.getInstance(getApplicationContext());
        String UserCode = config.getUserCode();
        Helper.setTextValue(findViewById(R.id.login_edtCode), UserCode);
        String UserName = config.getUserName();
        Helper.setTextValue(findViewById(R.id.login_edtUser), UserName);

        String version = "";
        PackageInfo pInfo;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = "V " + pInfo.versionName;
            versionCode = pInfo.versionCode;
            // Non-live builds prefix the label, giving "STAGING - V " followed by the version
            // name.
            if(!isLive()) {
                version = "staging".toUpperCase() + " - " + version;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Helper.setTextViewValue(findViewById(R.id.lbl_login_version), version);
        // ANDROID_ID is shown on screen; sendLogs reads it again to tag the uploaded logs.
        @SuppressLint("HardwareIds") String ssaid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        Helper.setTextViewValue(findViewById(R.id.lbl_login_ssaid), ssaid);
        // When both code and user were restored, focus goes straight to the password field.
        if (!Objects.equals(config.getUserCode(), "") && !Objects.equals(config.getUserName(), "")){
            EditText editText = findViewById(R.id.login_edtPass);
            editText.requestFocus();
        }
        // Back is routed through doBackPressed so the poll timer is cancelled and a result is set
        // before finishing.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                doBackPressed();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        // Handlers are attached before permissions are requested. The status label shows the
        // connecting text for -1 until the first poll result overwrites it.
        initializeHandlers();
        checkAppPermissions();
        UpdateConnectionStatus(-1);
        CheckConnection();
        CheckForUpdate();
    }

    @Override
    protected void onPause() {
        // Reports this screen's simple name to ExceptionHandler, passing true here on pause and
        // false in onResume.
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), true);
        super.onPause();
    }

    /**
     * Cancels polling and finishes with result 107 and extra requestCode 101, so the caller
     * receives a code distinct from the login results 101, 111 and 113.
     */
    public void doBackPressed() {
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
        }
        setResult(107, (new Intent()).putExtra("requestCode", 101));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), false);
        // Runs the data-wipe check on every resume with the threshold 14301; the prompt appears
        // whenever the condition in ClearAppData holds.
        ClearAppData(14301);
    }

    // Offers to wipe the app data once, when upgrading from a version older than the given one
    private void ClearAppData(int OSVersionCode) {
        // Reads the installed version code fresh instead of using the versionCode field; a lookup
        // failure leaves 0, which fails the last test, so no dialog is shown.
        PackageManager packageManager = getApplicationContext().getPackageManager();
        int packageVersionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            packageVersionCode = packageInfo.versionCode;
        } catch (Exception ignored) {
        }

        // Example: stored 14200, threshold 14301 and installed 14310 show the prompt. A stored
        // value of 0 never does, because the first test requires a recorded version above 0.
        if (config.getCurrentVersionCode() > 0 && config.getCurrentVersionCode() < OSVersionCode && packageVersionCode >= OSVersionCode) {
            // The dialog cannot be cancelled and has only the positive button, so the user can
            // leave it only by clearing the data.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setTitle(getResources().getString(R.string.clear_data_dlg_title))
                    .setMessage(getResources().getString(R.string.clear_data_dlg_message))
                    .setPositiveButton(getResources().getString(R.string.update_dlg_OK_button),
                            (dialog, which) -> {
                                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                                // clearApplicationUserData wipes all app data and ends the
                                // process, so nothing in this activity runs after it.
                                activityManager.clearApplicationUserData();
                            })
                    .show();
        }
    }

    /**
     * Toggles the login button and all three input fields together. It is called with false while
     * a login runs and with true on each result that lets the user retry.
     */
    private void enableInterface(Boolean enabled) {
        Button button = findViewById(R.id.login_btnLogin);
        button.setEnabled(enabled);
        EditText editText = findViewById(R.id.login_edtCode);
        editText.setEnabled(enabled);
        editText = findViewById(R.id.login_edtPass);
        editText.setEnabled(enabled);
        editText = findViewById(R.id.login_edtUser);
        editText.setEnabled(enabled);
    }

    /**
     * Always empties the password field; with all set to true it also empties code and user, as
     * done for a blocked device.
     */
    private void clearInterface(boolean all) {
        if (all) {
            EditText editText = findViewById(R.id.login_edtCode);
            Helper.setTextValue(editText, "");
            editText = findViewById(R.id.login_edtUser);
            Helper.setTextValue(editText, "");
        }
        EditText editText = findViewById(R.id.login_edtPass);
        Helper.setTextValue(editText, "");
    }

    /**
     * Attaches listeners once from onCreate. The three settings buttons stay hidden until
     * onRequestPermissionsResult shows them after a denial.
     */
    private void initializeHandlers() {
        Button btnLogin = findViewById(R.id.login_btnLogin);
        btnLogin.setOnClickListener(v -> login());

        Button btnCheckPermission = findViewById(R.id.login_btnCheckPermissions);
        btnCheckPermission.setOnClickListener(v -> checkAppPermissions());

        Button btnNotificationSettings = findViewById(R.id.login_btnOpenNotificationSettings);
        btnNotificationSettings.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Before Android O the notification settings screen reads the package and uid under
            // these extra keys; from O on it reads the package from Settings.EXTRA_APP_PACKAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
            } else {
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
            }
            startActivity(intent);
        });

        Button btnAppSettings = findViewById(R.id.login_btnOpenApplicationSettings);
        btnAppSettings.setOnClickListener(v -> {
            // Opens the system app-details page for this package, where denied permissions can be
            // granted by hand.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });

        ImageView mShowHidePass = findViewById(R.id.login_show_pass_btn);
        EditText mPassword = findViewById(R.id.login_edtPass);

        // Hands both the eye icon and the password field to Helper.showHidePass on each tap.
        mShowHidePass.setOnClickListener(v -> Helper.showHidePass(mShowHidePass, mPassword));
    }

    private void checkAppPermissions() {
        // The help buttons are hidden on every check; only a denial reported to
        // onRequestPermissionsResult shows them again.
        findViewById(R.id.login_btnCheckPermissions).setVisibility(View.GONE);
        findViewById(R.id.login_btnOpenNotificationSettings).setVisibility(View.GONE);
        findViewById(R.id.login_btnOpenApplicationSettings).setVisibility(View.GONE);

        int permissionCallPhone = Helper.CheckAppPermission(this, Manifest.permission.CALL_PHONE);
        int permissionPhoneState = Helper.CheckAppPermission(this, Manifest.permission.READ_PHONE_STATE);
        int permissionLocation = Helper.CheckAppPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionStorage = Helper.CheckAppPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Collects only the permissions not yet granted. Notification permission is checked only
        // from API 33 (TIRAMISU), where it exists as a runtime permission.
        List<String> permissionsList = new ArrayList<>();
        if (permissionCallPhone != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.CALL_PHONE);
        }
        if (permissionPhoneState != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permissionNotification = Helper.CheckAppPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            if (permissionNotification != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // With anything missing, login stays disabled while the request is pending, and request
        // code 1 routes the answer to the matching case in onRequestPermissionsResult. With
        // nothing missing, login is enabled right away and no request is made.
        String[] permissions = permissionsList.toArray(new String[permissionsList.size()]);
        if (!permissionsList.isEmpty()) {
            findViewById(R.id.login_btnLogin).setEnabled(false);
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            findViewById(R.id.login_btnLogin).setEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts true, so an empty grant array, which Android returns when the request is
        // interrupted, re-enables login.
        boolean permissionGranted = true;

        switch (requestCode) {
            case 1:
                // One alert is stacked for each denied permission. For example, denying location
                // and storage shows two alerts and leaves login disabled.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        String permission = "";
                        findViewById(R.id.login_btnCheckPermissions).setVisibility(View.VISIBLE);
                        findViewById(R.id.login_btnOpenNotificationSettings).setVisibility(View.VISIBLE);
                        findViewById(R.id.login_btnOpenApplicationSettings).setVisibility(View.VISIBLE);
                        switch (permissions[i]) {
                            // CALL_PHONE and READ_PHONE_STATE share one message; any other
                            // permission name leaves the text empty in the formatted message.
                            case Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE ->
                                    permission = getString(R.string.permissions_phone_state);
                            case Manifest.permission.ACCESS_FINE_LOCATION ->
                                    permission = getString(R.string.permissions_fine_location);
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                                    permission = getString(R.string.permissions_write_external_storage);
                            case Manifest.permission.POST_NOTIFICATIONS ->
                                    permission = getString(R.string.permissions_notifications);
                        }

                        new AlertDialog.Builder(LoginActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setTitle(getResources().getString(R.string.login_alertTitle))
                                .setMessage(String.format(getString(R.string.msg_permissions), permission))
                                .setPositiveButton(getResources().getString(R.string.update_dlg_OK_button),
                                        (dialog, which) -> {
                                        })
                                .show();
                    }
                }
                break;
            default:
                // Any other request code leaves login enabled.
                permissionGranted = true;
                break;
        }
        findViewById(R.id.login_btnLogin).setEnabled(permissionGranted);
    }

    /**
     * Starts the background service only if its IsRunning check reports it is not running. From
     * Android O the start goes through startForegroundService.
     */
    private void startSintomService() {
        Intent service = new Intent(getApplicationContext(), SintomService.class);
        if (!SintomService.IsRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(service);
            } else {
                getApplicationContext().startService(service);
            }
        }
    }

    /**
     * Sets the window's soft input mode so the soft keyboard stays hidden.
     */
    public void supressKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Each call runs one status request off the main thread and schedules the next call when it
     * completes, forming a self-rescheduling loop.
     */
    private void CheckConnection() {
        class AsyncConnectionTask extends AsyncTaskExecutorService<Integer, Integer, Integer> {
            @Override
            protected Integer doInBackground(Integer params) {
                // Keeps the no-network status when the loader returns null, and also when the
                // response has no integer "status" field.
                int result = Repository.STATUS_NO_NETWORK_CONNECTION;

                JSONObject jsonObject = new DataLoader().load("https://staging.service.example/android/getserverstatus/");
                if (jsonObject != null) {
                    try {
                        result = jsonObject.getInt("status");
                    } catch (JSONException exception) {
                        Log.e(TAG, "getserverstatus exception : " + exception.getMessage(), exception);
                    }
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Cancels any pending timer first, so only one loop remains even if
                // CheckConnection is called while a re-poll is still scheduled.
                if (mConnectionTimer != null) {
                    mConnectionTimer.cancel();
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The next poll is scheduled only while the activity is neither finishing nor
                // destroyed (as on rotation). This keeps the 10-second loop from outliving the screen.
                if (!isFinishing() && !isDestroyed()) {
                    // Poll the server status again in 10 seconds
                    mConnectionTimer = new Timer();
                    mConnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the Timer's own thread, not the main thread; a fresh task is
                            // started from there.
                            CheckConnection();
                        }
                    }, 10000);
                }
                // The label is updated even when no further poll was scheduled because the
                // activity is finishing.
                UpdateConnectionStatus(result);
                // Logs are sent only on the first OK status, guarded by firstCheckOk.
                if (result == Repository.STATUS_OK && firstCheckOk) {
                    firstCheckOk = false;
                    sendLogs();
                }
            }

            @Override
            protected void onProgressUpdate(Integer value) {
            }
        }

        new AsyncConnectionTask().execute(0);
    }

    /**
     * Maps status codes to label text; -1 is the connecting state set in onCreate, and any code
     * not listed blanks the label.
     */
    private void UpdateConnectionStatus(int connectionStatus) {
        String status = "";
        switch (connectionStatus) {
            case -1 -> status = getString(R.string.connecting);
            case 1 -> status = getString(R.string.connection_ok);
            case 2 -> status = getString(R.string.connection_server_error);
            case 13 -> status = getString(R.string.connection_timeout);
            case 20 -> status = getString(R.string.connection_no_internet);
            case 21 -> status = getString(R.string.connection_not_secure);
            case 27 -> status = getString(R.string.connection_error);
        }
        TextView lbl_Connection_Status = findViewById(R.id.lbl_connection_status);
        lbl_Connection_Status.setText(status);
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        // Final cancel, so a re-poll already scheduled cannot call CheckConnection after
        // destruction.
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    private void login() {
        // The progress dialog is indeterminate and cannot be cancelled; onPostExecute dismisses
        // it.
        ProgressDialog loginDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.dlg_login_title), getString(R.string.dlg_loggin_message), true, false);
        enableInterface(false);
        // The service is started before authorization, whatever the outcome turns out to be.
        startSintomService();
        // Holds code, user and password in that order, matching the indices read in
        // doInBackground.
        String[] params = new String[3];
        String field = "";
        EditText textField = findViewById(R.id.login_edtCode);
        field = Helper.getTextValue(textField);
        params[0] = field;
        textField = findViewById(R.id.login_edtUser);
        field = Helper.getTextValue(textField);
        params[1] = field;
        textField = findViewById(R.id.login_edtPass);
        field = Helper.getTextValue(textField);
        params[2] = field;

        class AsyncLoginTask extends AsyncTaskExecutorService<String[], Integer, Integer> {
            private AlertDialog alertDialog;

            @Override
            protected Integer doInBackground(@NonNull String... params) {
                Log.i("LOGIN", "Do in background");
                int loginResult;
                String code = params[0];
                String user = params[1];
                String passHash = params[2];
                // Clears the stored token before authorizing, so an earlier token is not left in
                // place if this attempt fails.
                Repository.getInstance(getApplicationContext()).setToken("");
                String installationId = config.getInstallationId();
                loginResult = Repository.getInstance(getApplicationContext()).authorizeUser(code, user, passHash, installationId);
                // Blocked device: wipe all local data
                if(loginResult == 16) {
                    try {
                        // Local records are cleared only when a database key exists. Configuration
                        // is destroyed either way, and the finally block closes the database even
                        // if clearing throws.
                        if(!Database.getDatabaseKey().isEmpty()) {
                            Repository.getInstance(getApplicationContext()).clearDocuments();
                            Repository.getInstance(getApplicationContext()).clearCapturedImages();
                            Repository.getInstance(getApplicationContext()).dropAllData(true);
                        }
                        config.destroy(true);
                    } finally {
                        Repository.getInstance(getApplicationContext()).closeDatabase();
                    }
                }
                return loginResult;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Created on the main thread in onPreExecute so that onPostExecute can fill and
                // show it later.
                alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
            }

            @Override
            protected void onPostExecute(@NonNull Integer result) {
                Log.i("Login", "Post Execute result " + result.toString());
                try {
                    // Dismissal is guarded and wrapped in a catch because the dialog's window may
                    // already be gone, for example after the activity was recreated.
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                } catch (Exception exception) {
                    Log.e(TAG, exception.getMessage(), exception);
                }
                // closeActivity decides whether the alert's OK button finishes the screen; message
                // stays empty only on success.
                boolean closeActivity = false;
                String message = "";
                switch (result) {
                    // Success resets the lock count, returns result 101 and finishes at once, with
                    // no alert.
                    case 1 -> {
                        Repository.getInstance(getApplicationContext()).resetLockCount();
                        setResult(101, (new Intent()).putExtra("requestCode", 101));
                        if (mConnectionTimer != null) {
                            mConnectionTimer.cancel();
                        }
                        finish();
                    }
                    case 10 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorNotSurveillant);
                    }
                    case 11 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorLoggedOnDifferentDevice);
                    }
                    case 12 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorOutOfDate);
                    }
                    case 13 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorConnectionTimeout);
                    }
                    // Blocked device: all fields are wiped, result 111 is set now, and the screen
                    // closes when the alert's OK is pressed, after the local wipe done in
                    // doInBackground.
                    case 16 -> {
                        closeActivity = true;
                        clearInterface(true);
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorDeviceBlocked);
                        setResult(111, (new Intent()).putExtra("requestCode", 101));
                    }
                    case 17 -> {
                        // Only the password is cleared here, so code and user remain for the next
                        // attempt.
                        clearInterface(false);
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorDeviceNotActive);
                    }
                    case 18 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorImeiRequired);
                    }
                    case 19 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorUserBlocked);
                    }
                    case 20 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorNoNetworkConnection);
                    }
                    case 21 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorNoSecureConnection);
                    }
                    case 22 -> {
                        // Sets result 113 and resets the lock count. Unlike most error cases, the
                        // inputs are not re-enabled, because the screen closes after OK.
                        Repository.getInstance(getApplicationContext()).resetLockCount();
                        message = getResources().getString(R.string.login_errorDeviceNotActive);
                        setResult(113, (new Intent()).putExtra("requestCode", 101));
                        closeActivity = true;
                    }
                    case 27 -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_errorConnectionException);
                    }
                    // Only shows a message here; the OK handler below opens the password change
                    // screen when the result equals STATUS_PASSWORD_CHANGE_REQUIRED.
                    case 28 -> {
                        enableInterface(true);
                        message = getString(R.string.activity_login_password_change_required);
                    }
                    default -> {
                        enableInterface(true);
                        message = getResources().getString(R.string.login_error);
                    }
                }
                // The alert is built only for non-success results that have a message; every case
                // except 1 sets one.
                if (!result.equals(1) && !message.isEmpty()) {
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setCancelable(false);
                    alertDialog.setTitle(getResources().getString(R.string.login_alertTitle));
                    alertDialog.setMessage(message);
                    // Copied into an effectively final local so the button lambda can capture it.
                    boolean finalCloseActivity = closeActivity;
                    alertDialog.setButton(Dialog.BUTTON_NEUTRAL,
                            getString(R.string.update_dlg_OK_button),
                            (dialog, which) -> {
                                if (finalCloseActivity) {
                                    if (mConnectionTimer != null) {
                                        mConnectionTimer.cancel();
                                    }
                                    finish();
                                } else {
                                    // Only results that do not close the screen can reach the
                                    // password change screen. It is launched with extra
                                    // requestCode 117 through the launcher registered as a field.
                                    if (result == Repository.STATUS_PASSWORD_CHANGE_REQUIRED) {
                                        Intent intent = new Intent(getApplicationContext(), PasswordChangeActivity.class).putExtra("requestCode", 117);
                                        launchPasswordChangeActivity.launch(intent);
                                    }
                                }
                            });
                    // Not shown once the activity is finishing, for example after a back press
                    // during the login.
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer value) {
            }
        }
        new AsyncLoginTask().execute(params);
    }

    private void CheckForUpdate() {
        // Passes a weak reference so the check does not keep the activity alive; the result
        // arrives in AppUpdateFound.
        new AsyncCheckForAppUpdateTask(new WeakReference<>(LoginActivity.this)).execute();
    }

    /**
     * Called with the result of the update check. A null update or a finishing or destroyed
     * activity shows nothing.
     */
    public void AppUpdateFound(AppUpdate appUpdate) {
        if (appUpdate != null) {
            if (!isFinishing() && !isDestroyed()) {
                WeakReference<LoginActivity> AppLoginActivity = new WeakReference<>(LoginActivity.this);
                // Update is mandatory when below the minimum version or the release is older than the allowed grace period
                if (appUpdate.getMinimumVersionCode() > versionCode
                        || (appUpdate.getVersionCode() > versionCode
                        && appUpdate.getDaysSinceLastRelease(new Date()) > appUpdate.getUpdateMandatoryInDays())) {
                    // Example: with installed 40 and minimum 42 the update is forced. With
                    // installed 40, offered 41, mandatory after 14 days and released 20 days ago
                    // it is also forced; released 5 days ago, it is only offered. A forced update
                    // disables login, and its only button starts the download.
                    Button btnLogin = findViewById(R.id.login_btnLogin);
                    btnLogin.setEnabled(false);
                    new AlertDialog.Builder(LoginActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setTitle(getResources().getString(R.string.update_dlg_title))
                            .setMessage(getResources().getString(R.string.update_dlg_message_update_required))
                            .setPositiveButton(getResources().getString(R.string.update_dlg_OK_button),
                                    (dialog, which) -> {
                                        ShowUpdateProgressDialog();
                                        new AsyncDownloadAppUpdateTask(AppLoginActivity, appUpdate).execute();
                                    })
                            .show();
                } else {
                    // An offered version equal to or older than the installed one returns here, so
                    // neither a dialog nor the install button appears.
                    if (appUpdate.getVersionCode() > versionCode) {
                        new AlertDialog.Builder(LoginActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setTitle(getResources().getString(R.string.update_dlg_title))
                                .setMessage(getResources().getString(R.string.update_dlg_message))
                                .setPositiveButton(getResources().getString(R.string.update_dlg_yes_button),
                                        (dialog, which) -> {
                                            ShowUpdateProgressDialog();
                                            new AsyncDownloadAppUpdateTask(AppLoginActivity, appUpdate).execute();
                                        })
                                .setNegativeButton(getResources().getString(R.string.update_dlg_no_button),
                                        null)
                                .show();
                    } else {
                        return;
                    }
                }
                // The install button is made visible once and re-runs this method with the same
                // update, so a declined optional update can be offered again.
                Button btnUpdate = findViewById(R.id.login_btnInstallUpdate);
                if (btnUpdate.getVisibility() == View.GONE) {
                    btnUpdate.setVisibility(View.VISIBLE);
                    btnUpdate.setOnClickListener(v -> AppUpdateFound(appUpdate));
                }
            } else {
                Log.e(TAG, "Update not possible because Loginactivity is finishing");
            }
        }
    }

    /**
     * Builds a new dialog that cannot be cancelled, with a range of 0 to 100, and stores it in
     * progressDialog in place of any earlier one; UpdateProgress then moves and closes it.
     */
    private void ShowUpdateProgressDialog() {
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // Consumes the first press of the search key so it cannot act on the dialog; every other
        // key is passed on.
        progressDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
        Resources res = getResources();
        Drawable drawable = res.getDrawable(R.drawable.sintom_progress_bar);
        progressDialog.setProgressDrawable(drawable);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setMessage(getString(R.string.dlg_sync_message));
        progressDialog.show();
    }

    /**
     * Ignored when no dialog exists. Only the exact value 100 dismisses the dialog and sets it to
     * null, after which later calls do nothing.
     */
    public void UpdateProgress(int Percent) {
        if (progressDialog != null) {
            progressDialog.setProgress(Percent);
            if (Percent == 100) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Compares two fixed literals, so it returns false and onCreate always adds the staging
     * prefix.
     */
    private boolean isLive() {
        return "staging".equals("live");
    }

    /**
     * Reads ANDROID_ID again and passes it to AsyncSendLogTask; it is called once, from the first
     * OK poll.
     */
    private void sendLogs() {
        String ssaid = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        new AsyncSendLogTask().execute(ssaid);
    }

    /**
     * Handles the password change screen's result: code 118 clears only the password field, and
     * any other code changes nothing.
     */
    private void passwordChangeResult(int resultCode) {
        Log.i(TAG, "Wachtwoord wijzigen");
        if(resultCode == 118) {
            clearInterface(false);
        }
    }
}
