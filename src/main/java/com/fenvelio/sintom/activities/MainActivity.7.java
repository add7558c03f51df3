package com.fenvelio.sintom.activities;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.FragmentToRemove;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.LocationChangedEvent;
import com.fenvelio.sintom.fragments.ChooseRoundFragment;
import com.fenvelio.sintom.fragments.DashboardFragment;
import com.fenvelio.sintom.fragments.ObjectDetailFragment;
import com.fenvelio.sintom.fragments.ReportHistoryFragment;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

public class MainActivity extends FragmentActivity {

    private boolean mCanUseNFC = false;
    private NfcAdapter mNFCAdapter = null;
    private boolean mhasNFCEnabled = false;

    private int mImageCaptureRequestCode = 0;
    private Uri mImageCaptureUri = null;
    private File mImageCaptureFile = null;

    private View mDrawerClickView = null;
    private int mDrawerClickId;
    private long mDrawerClickPosition;

    private boolean isFirstSync = false;

    private ArrayList<FragmentToRemove> fragmentToRemoveFromBackstack;

    private static boolean activityActive = false;
    private boolean mustClearBackStack = false;

    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Result launchers are registered in field initializers because they must be registered before
     * the activity is started.
     */
    private final ActivityResultLauncher<Uri> takePicture = registerForActivityResult(new ActivityResultContracts.TakePicture(),
            success -> {
                // processTakePictureActivity runs only on success. A cancelled capture leaves
                // runAfterPictureTaken and the file fields as they were.
                if (success) {
                    processTakePictureActivity(mImageCaptureRequestCode);
                }
            });

    public final ActivityResultLauncher<Intent> launchActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Intent data = result.getData();
                // Only results whose returned intent carries a "requestCode" extra are dispatched.
                // A result with no data intent is dropped.
                if (data != null && data.hasExtra("requestCode")) {
                    processActivityResult(data.getIntExtra("requestCode", 0), result.getResultCode(), data);
                }
            });

    /**
     * Coming back from location settings re-runs the check, so the dialog keeps returning until
     * the providers are on or the user logs out.
     */
    private final ActivityResultLauncher<Intent> launchGpsSettings = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> checkGpsEnabled());

    /**
     * Coming back from date settings re-runs checkAutoTimeEnabled.
     */
    private final ActivityResultLauncher<Intent> launchTimeSettings = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> checkAutoTimeEnabled());

    private Runnable runAfterPictureTaken = null;

    /**
     * Drains the removals queued while the activity was inactive. Nothing happens until
     * activityActive is true again. Each entry is taken off the list before it is processed, so it
     * runs only once.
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
     * The back stack entry name is the fragment type as a string, so entries must have been added
     * under that name. With FragmentManager.POP_BACK_STACK_INCLUSIVE in flags, the named entry is
     * popped too. When the activity is inactive, the request is queued rather than popped, because
     * popping after the state is saved throws IllegalStateException.
     */
    public void removeFragmentFromBackstack(int fragmentType, int flags) {
        if (activityActive) {
            getSupportFragmentManager().popBackStackImmediate(Integer.toString(fragmentType), flags);
            // Leaving fragment type 10 brings the button bar back.
            if (fragmentType == 10) {
                displayButtonBar(true);
            }
            return;
        }
        // Postponed until the activity is active again
        addToRemoveBackstack(fragmentType, flags);
    }

    /**
     * Pops one entry at a time until the stack is empty. While inactive, mustClearBackStack
     * records the request so it can be done later.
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
     * Passes when the GPS provider is on and, if high-precision GPS is required, the network
     * provider is on as well. Otherwise a dialog that cannot be cancelled offers the settings
     * screen, and "no" logs out.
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

    private void checkAutoTimeEnabled() {
        // AUTO_TIME is read with a default of 0, so a missing setting counts as off.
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
     * The callback is stored before launching and is used when the result arrives. The request
     * code is stored too, because the TakePicture contract only returns a boolean.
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
            // yyyyMMddHHmmss gives 14 digits, so names differ only from one second to the next.
            String fileName = "tmp_sintom_capture_" + Helper.dateToString("yyyyMMddHHmmss", new Date()) + ".jpg";
            mImageCaptureFile = new File(dir, fileName);
            // The authority string must match a FileProvider declared for it, or getUriForFile
            // throws IllegalArgumentException.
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
     * Any exception from reading or posting the location is swallowed, so no event is posted.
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
     * Throws NullPointerException when there is no action bar. Round buttons are refreshed only
     * for a logged-in user.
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

    public void selectImage(int requestCode, Runnable runAfterPictureTaken) {
        try {
            new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.runAfterPictureTaken = runAfterPictureTaken;
            ActivityResultLauncher<PickVisualMediaRequest> launcher = this.pickMedia;
            // Nothing is launched while pickMedia is null.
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
     * Only hiding is handled, and passing true has no effect. A null view falls back to the
     * focused view, if there is one.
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
     * Launches the barcode scanner with torch light thresholds in lux. The defaults are 60 and 150
     * when the settings are absent.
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
     * Uses the Vibrator pattern semantics: repeat -1 plays once, and any other value is the
     * pattern index to loop from.
     */
    public void Vibrate(long[] pattern, int repeat) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(pattern, repeat);
    }

    /**
     * Last state passed in, kept unfiltered, even when the indicator shows -1.
     */
    private long mState = -1;
    /**
     * Maps -1 to none, 0 to red, 1 to orange and 2 to green. Any other value leaves the background
     * as it was.
     */
    private void setAliveCode(long state) {
        ImageView image = findViewById(R.id.alive_indicator);

        if (image == null)
            return;

        if (state == -1)
            image.setBackgroundResource(R.drawable.none);
        else if (state == 0)
            image.setBackgroundResource(R.drawable.red);
        else if (state == 1)
            image.setBackgroundResource(R.drawable.orange);
        else if (state == 2)
            image.setBackgroundResource(R.drawable.green);

        image.invalidate();
    }

    /**
     * True only when logged in with a current round whose round type has notifications enabled.
     * The round is looked up by round id first, then by internal round id.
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

            // The CCTM_ENABLE_CCTM_PLAN_TYPES setting filters rounds. "0" allows all, "1" only
            // planned rounds (plannedRoundId > 0), "2" only unplanned rounds. Any other value
            // gives false. For example, "1" with plannedRoundId 0 returns false.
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

                // When the setting is absent, every round type with notifications enabled
                // qualifies.
                return true;
            }
        }

        return false;
    }

    /**
     * The indicator shows -1 when there is no current round or notifications are not enabled for
     * it.
     */
    private void setAliveNotificationButtonEnabled(long state) {

        long myState = state;
        mState = state;

        Repository r = this.getRepository();
        if ((r != null) && (this.getRepository().isLoggedIn())) {
            if (this.getRepository().getCurrentRoundId() < 0)
                myState = -1;
        }

        if (!IntervalNotificationEnabled()) {
            myState = -1;
        }

        ImageButton btnAlive = findViewById(R.id.btn_bb_alivemessagebutton);
        if (btnAlive != null)
            btnAlive.setEnabled(true);

        setAliveCode(myState);
    }

    /**
     * Skipped once NFC has been seen enabled, so the check runs again only while it is still off.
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
     * The adapter is fetched once and cached. When NFC is off, the only button of the dialog logs
     * out.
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
     * Only records the click and closes the drawers. The stored view, position and id are read
     * elsewhere.
     */
    private void selectRightDrawerListItem(AdapterView<?> parent, View view, int position, long id) {
        closeDrawers();
        mDrawerClickView = view;
        mDrawerClickId = position;
        mDrawerClickPosition = id;
    }

    /**
     * Switches on the item id, not its position, so the adapter ids define the action.
     */
    private void selectDashboardOption(DashboardFragment fragment, AdapterView<?> parent, final View view, int position, long id) {

        switch ((int) id) {
            case 0:
                getMessageBus().post(new FragmentChangeEvent(8, 0, true));
                break;
            case 1:
                if (this.HasNetwork()) {
                    // Option 1 syncs with all three flags false. Option 2 sets the first two to
                    // true.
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

                // Images are downloaded over Wi-Fi only when the user config value is exactly 1.
                boolean wifiSync = getConfig().getUserDownloadImagesWifiOnly() == 1;

                Repository repo2 = getRepository();
                repo2.Sync(this.getApplicationContext(), "", true, wifiSync, false, this.isFirstSync);

                break;

            case 4:
                getRepository().SyncPlanning(false);
                break;

            case 5:
                if (Helper.CheckAppPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Repository repo1 = getRepository();
                    repo1.DumpDatabase();
                } else {
                    // Each permission request uses its own request code (5, 12, 13 in this
                    // method), which tells the results apart.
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
                    // The import file name is built from the device's ANDROID_ID, as "syncqueue_"
                    // + id + ".json".
                    getRepository().ImportSyncQueue("syncqueue_" + android_id + ".json");
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
                }
                break;

            case 19:
                // The log is reset before it is sent.
                Log.resetLog();
                sendLogs();
                break;

            case 20:
                showDeviceGroups();
                break;

        }

    }

    /**
     * Object and location ids are cast to int for FragmentChangeEvent. A null current object makes
     * options 8, 9, 11 and 12 do nothing.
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
     * Ids 1 and 2 are passed straight through as the object filter. Ids 3 and 4 set surveillant
     * filters 1 and 2.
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

        // The right drawer adapter is rebuilt so the list reflects the new filter.
        setRightDrawerListAdapter(fragment.getType());
    }

    /**
     * The drawer item id is used directly as the planning round filter.
     */
    private void selectChooseRoundOption(ChooseRoundFragment fragment, AdapterView<?> parent, final View view, int position, long id) {
        fragment.setPlanningRoundFilter((int) id);
        setRightDrawerListAdapter(fragment.getType());
    }

    /**
     * Needs READ_EXTERNAL_STORAGE. Without it, permission is requested with code 7 and nothing
     * opens, so the user has to choose the option again.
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
 * Same as openObjectImages, but with request code 6 and fragment type 18.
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
     * The shorter overloads pass silent = false and a null third argument.
     */
    public UUID doGpsOk(com.fenvelio.sintom.dao.Object theObject, boolean silent) {
        return doGpsOk(theObject, silent, null);
    }

}
