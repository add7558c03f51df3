package com.fenvelio.sintom.activities;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.PinDialog;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.ImageDeliveredEvent;
import com.fenvelio.sintom.events.ReportImageStatusUpdateEvent;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Objects;

public class MainActivity extends FragmentActivity {

    /**
     * Static fields are shared by every instance of this activity and outlive a single instance.
     */
    private static boolean activityActive;
    private static boolean activityShowing;
    private static ProgressDialog progressDialog;
    private static boolean syncProgressVisible;
    private int mCurrentFragmentType;
    private File mImageCaptureFile;
    private Uri mImageCaptureUri;
    private Menu mTopActionBarMenu;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /*
     * Simple dialog for entering a PIN code.
     */
    private PinDialog pinDialog;

    /**
     * -1 means no object has been matched by a barcode yet.
     */
    private long mObjectDetailID = -1L;
    boolean mIntervalOk = false;
    private BroadcastReceiver mAlarmReceiver = null;
    private boolean mCanUseNFC = false;
    private NfcAdapter mNFCAdapter = null;
    private boolean isFirstSync = false;
    private boolean mustClearBackStack = false;
    private Runnable runAfterPictureTaken = null;

    public void finalizeSyncAlarm() {

        try {

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // cancel only finds the alarm if this PendingIntent matches the one used when
            // scheduling: same action, request code 0 and flags.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("sintom-alarm-message"), PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(alarmIntent);

            if (mAlarmReceiver != null) {

                unregisterReceiver(mAlarmReceiver);

            }//end if

            // Clearing the field means a second call skips unregisterReceiver for a receiver that
            // is already gone.
            mAlarmReceiver = null;

        } catch (Exception e) {

           Log.e("Main", "Error while finalizing sync alarm", e);
        }
    }

    /*
     * Ask for alive notification PIN
     */
    private void AskAlivePincode() {

        // The dialog and its listener are created only once, while no dialog is pending. Later
        // calls reuse and re-show it.
        if (pinDialog == null) {

            pinDialog = new PinDialog(this);
            pinDialog.setOnDismissListener(
                    dialog -> {

                        PinDialog pin = (PinDialog) dialog;

                        if (!pin.dialogCanceled) {

                            String code = pin.getCode();

                            // Only codes 7, 8 and 9 reach the parseInt below, so it cannot throw.
                            // Any other non-empty code is checked against the configured
                            // notification code.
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


                                    String label = getRepository().getAttentionLabel(Integer.parseInt(code));

                                    Toast(getString(R.string.main_activity_toast_attention_report, label),
                                            Toast.LENGTH_LONG,
                                            color
                                    );

                                    SendMessageToService(15, new Date());

                                    break;

                                // An empty code is ignored, and no report is stored.
                                case "":

                                    break;

                                default:

                                    if (getConfig().getNotificationCode().contentEquals(code)) {

                                        getRepository().storeIntervalNotification(code, getRepository().getCurrentRoundId(), true);
                                        Toast(R.string.main_activity_toast_reported, Toast.LENGTH_LONG, Color.GREEN);

                                        mIntervalOk = true;
                                        setAliveNotificationButtonEnabled(2L);

                                        SendMessageToService(15, new Date());

                                    } else {

                                        // On a wrong code, a fresh dialog is built and shown so
                                        // the user can try again.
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
        // Back stack changes queued while the activity was stopped are applied once it is visible
        // again: removals first, then an optional full clear, then queued fragment changes.
        processFragmentsToRemoveFromBackstack();
        if (mustClearBackStack) {
            ClearBackstack();
        }
        processFragmentChangeQueue();

    }
    @Override
    protected void onStop() {

        super.onStop();

        activityActive = false;

    }
    @Override
    protected void onPause() {

        finalizeSyncAlarm();

        unregisterReceivers();

        // Whether the sync progress dialog was visible is recorded in a static field before it is
        // dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            syncProgressVisible = true;
        }//end if
        else {

            syncProgressVisible = false;
        }//end else
        // The progress state has to be read before the dialogs are dismissed. Afterwards isShowing
        // would always report false.
        tryDismissDialog();

        if (deviceHasNFC()) {

            if (mNFCAdapter == null) {

                mNFCAdapter = NfcAdapter.getDefaultAdapter(this);

            }//end if

            mCanUseNFC = mNFCAdapter != null;
            if (mCanUseNFC) {

                try {

                    // Foreground dispatch may only be switched off while the activity is still
                    // resumed, which is why this runs before super.onPause.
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
    private long processImage(File f, int requestCode, android.location.Location location) {

        int rotate;
        int sampleSize;
        // The capture time in milliseconds doubles as the image id handed to the repository and
        // the events. Callers treat any value above 0 as success.
        long result = System.currentTimeMillis();

        String filePath = f.getAbsolutePath();
        try {

            ExifInterface exif = new ExifInterface(filePath);
            rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        } catch (IOException e) {

            Log.e("Main", e.getMessage(), e);
            // -1 matches no orientation case, so an unreadable EXIF block falls through to no
            // rotation.
            rotate = -1;

        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int uploadBitmapMaxTargetWidth = 1024;
        int uploadBitmapMaxTargetHeight = 768;


        // Integer division gives the largest whole factor that still keeps both sides at or above
        // 1024x768. For example, 4032x3024 gives min(3, 3) = 3, and BitmapFactory rounds that down
        // to a power of two, 2. Images smaller than the target in either dimension give 0, which
        // BitmapFactory treats as 1, so they decode at full size.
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

                // A rotation of -90 degrees is the same turn as 270 degrees clockwise.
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
                // Returning 0 tells both callers that nothing was stored, and they show a failure
                // toast.
                return 0;

            }//end

            // The second decode overwrites outWidth and outHeight with the sampled size, so this
            // region covers the whole decoded bitmap while the matrix applies the EXIF rotation.
            bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

        } catch (IllegalArgumentException e) {
            Log.e("Main", "Error decoding image: " + e.getMessage(), e);
        }

        if (bitmap == null) {

            Log.i("Main", "decoded image is null");
            return 0;

        }//end if

        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Objects.requireNonNull(bitmap.getConfig()));

        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setTextSize(14);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(200,255,0,0));

        canvas.drawBitmap(bitmap, 0, 0, null);

        try {

            // The rotated and downsampled JPEG at quality 90 replaces the file in place, so the
            // original full-size data at this path is gone afterwards.
            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);

        } catch (FileNotFoundException e) {
            Log.e("Main", e.getMessage(), e);
        }

        resultBitmap.recycle();
        bitmap.recycle();

        getRepository().storeImage(result, filePath, location);

        Toast(getResources().getString(R.string.txt_image_stored), Toast.LENGTH_LONG);

        return result;

    }
    private void copyFile(File inputFile, File outputFile) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {

            inChannel = new FileInputStream(inputFile).getChannel();
            outChannel = new FileOutputStream(outputFile).getChannel();
            // Logged failures in the copy are not rethrown. The caller sees an IOException only
            // from closing, and it may be left with a partial file.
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
    private void registerActivitiesForResult() {

         // pickMedia stays null when the photo picker is unavailable. The picker reports its
         // result under request code 104.
         if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getApplicationContext())) {

             pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> OpenImageFromGallery(104, RESULT_OK, uri));

         }//end if

    }
    private void processTakePictureActivity(int requestCode) {

        // A null capture URI means no capture target was set, so the result is treated as a failed
        // capture.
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
                    // The follow-up action runs once, after a successfully stored photo, and is
                    // then cleared.
                    runAfterPictureTaken = null;

                }//end

            } else {

                Toast(R.string.main_activity_toast_image_capture_failed, Toast.LENGTH_SHORT, Color.RED);

            }//end else

        } else {

            Toast(R.string.main_activity_toast_image_capture_failed, Toast.LENGTH_SHORT, Color.RED);
        }//end else

    }
    private void processActivityResult(int requestCode, int resultCode, Intent data) {

        Bundle extras;
        long id;

        switch (requestCode) {

            // take picture from camera
            case 100:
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
                if (resultCode == RESULT_OK  && data != null) {

                    String barcode = "";
                    Date eventDate;
                    float distance;
                    long locationID = 0;
                    com.fenvelio.sintom.dao.Object obj = null;

                    extras = data.getExtras();
                    if (extras.containsKey("barcode")) {

                        barcode = extras.getString("barcode");

                        // Barcodes of five characters or fewer are never looked up, but they are
                        // still stored below if a round is running.
                        if (barcode.length() > 5) {

                            obj = getRepository().getObjectByBarcode(barcode);

                            if (obj != null) {

                                if (obj.getNFCCode() != null && !obj.getNFCCode().equals("null") && !obj.getNFCCode().isEmpty() && mCanUseNFC) {

                                    getRepository().sendBarcodeNFCAlert(obj.getRid(), barcode);
                                    ShowNFCScanAlert();

                                } else {

                                    Toast("BARCODE OK", Toast.LENGTH_SHORT, Color.GREEN);

                                }//end else

                                // Kept across scans. When a later barcode matches no object, the
                                // id used below starts from this earlier value.
                                mObjectDetailID = obj.getId();

                            } else if (barcode.compareTo("93000001") != 0 && barcode.compareTo("000001") != 0 &&
                                    barcode.compareTo("93000002") != 0 && barcode.compareTo("000002") != 0 &&
                                    barcode.compareTo("93000003") != 0 && barcode.compareTo("000003") != 0) {

                                //toast unknown barcode, could be meter...
                                Toast(R.string.main_activity_toast_unknown_barcode, Toast.LENGTH_SHORT, Color.RED);
                            }//end else

                        }//end if

                        // Barcodes are stored only while a round is active. A negative round id
                        // means no round.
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
                                    // -2 marks a room barcode tied to the current location. -1
                                    // means no current location is known to attach it to.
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
                                // Stopping a round resets both the round and the location to their
                                // "none" values before saving the round parameters.
                                getRepository().setCurrentRoundId(-1);
                                getRepository().setCurrentLocationId(-1L);

                                setAliveNotificationButtonEnabled(-1L);
                                storeRoundParameters();

                            }//end if

                            // Each stored barcode triggers a sync without a progress dialog but
                            // with a toast.
                            activateSync(false, false, true);

                        } else {

                            // no round was started
                            Toast(R.string.main_activity_toast_no_round_started, Toast.LENGTH_LONG, Color.RED);
                        }//end else

                    }//end if

                }
                break;

            case 106:
                // Result code 108 resets the auto-lock, and 107 logs out.
                if (resultCode == 108) {

                    resetAutoLock();

                } else if (resultCode == 107) {

                    logout(false, true, false, true);

                }//end else
                break;

            // settings
            case 101:
                if (resultCode == 107) {

                    logout(false, true, false, true);

                } else if (resultCode == 111) {

                    // Result code 111 finishes the logout directly instead of going through
                    // logout.
                    FinishLogout(true, true, true);

                } else {

                    // the user could have changed interface language. Reflect any changes
                    String test = getConfig().getClientLanguage();
                    if (test != null && !test.isEmpty()) {

                        // The locale change only shows after the fragment is rebuilt, so an event
                        // is posted to reload it.
                        setLocale(this, test);
                        getMessageBus().post(new FragmentChangeEvent(1, 0, false, true, false));

                    }//end if

                    if (getRepository().getDatabase() != null) {
                        // The database key may have changed in settings, so it is re-applied to
                        // the open database.
                        getRepository().getDatabase().setDatabaseKey(getConfig().getDatabaseKey());
                    }//end if

                    updateDrawers(mCurrentFragmentType);

                    // With a network, authorization is checked again. Offline, the saved round
                    // parameters are restored and the shift is started locally.
                    if (getRepository().HasNetwork()) {

                        setAliveNotificationButtonEnabled(-1L);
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

                UpdateReportImageStatus(requestCode, resultCode, data);
                break;

            // start round
            case 115:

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
                if (resultCode == 2) {

                    if (data.hasExtra("plannedRoundId")) {

                        long plannedRoundId = data.getLongExtra("plannedRoundId", 0);

                        PlanningRound round = getRepository().getPlannedRoundbyOriginalRoundId(plannedRoundId);
                        // The current round is stopped first. The planned round then starts
                        // through the incident report path, and the user is asked to confirm a
                        // plain start only if that path returns false.
                        StopRoundAndRun(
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

            } catch (Exception ignored) {

            }//end if
        }//end if

    }

    /**
     * Returns null when the query yields no row. The path comes from the media store DATA column.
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

        // The picked URI is recorded as the capture URI shared with the camera path.
        mImageCaptureUri = uri;
        if (mImageCaptureUri != null ) {
            selectedImageUri = mImageCaptureUri;
            selectedImagePath = getPathFromURI(selectedImageUri);

            if (selectedImagePath != null && !selectedImagePath.isEmpty()) {

                // The picked image is copied into app-private storage, so processImage rewrites
                // the copy and leaves the gallery file untouched.
                targetDirectory = new File(getFilesDir().getAbsolutePath() + "/sintom_capture");
                if (!targetDirectory.isDirectory()) {

                    targetDirectory.mkdir();

                }//end if

                location = Repository.getLastKnownLocation();
                current = new Date();
                logDate = Helper.dateToString("yyyyMMddHHmmss", current);
                // The name has one-second resolution, so two picks within the same second share a
                // file.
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
        // Clicks on a custom action view do not reach the menu item, so they are forwarded to
        // performIdentifierAction to reach the normal item handling.
        Objects.requireNonNull(alertMenuItem
                .getActionView())
                .setOnClickListener(view -> mTopActionBarMenu.performIdentifierAction(alertMenuItem.getItemId(), 0));

        // The badge starts at zero until real counts arrive.
        UpdateMessageBadge(0, 0);

        return true;
    }
    /*
     * try to sync now
     */
    public void activateSync(boolean forceAll, boolean showProgressDialog, boolean toast) {

        if (getRepository() != null) {

            // Without a network only the progress dialog is skipped. Sync is still requested.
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
            // Image download is enabled only when the config value is exactly 1.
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

}
