package com.fenvelio.sintom.activities;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.location.Criteria;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.fenvelio.sintom.BuildConfig;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.NFCEvent;
import com.fenvelio.sintom.fragments.ActiveRoundMapFragment;
import com.fenvelio.sintom.fragments.IncidentReportFragment;
import com.fenvelio.sintom.fragments.ObjectDetailFragment;
import com.fenvelio.sintom.fragments.SearchFragment;
import com.fenvelio.sintom.fragments.SintomFragment;
import com.fenvelio.sintom.lib.controls.CounterImageButton;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.DrawerItem;
import com.fenvelio.sintom.tools.DrawerModel;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import com.fenvelio.sintom.tools.SintomConstants;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MainActivity extends FragmentActivity {
    private static boolean exceptionHandlerSet = false;
    private DrawerLayout mDrawerLayout;
    private ListView mRightDrawerList;
    private PendingIntent mNFCIntent;
    private int mCurrentFragmentType;
    private File mImageCaptureFile;
    private Uri mImageCaptureUri;
    private long mCurrentObjectId = 0;

    private NfcAdapter mNFCAdapter = null;
    private int mHasNFCFeature = -1;
    private boolean mCanUseNFC = false;

    private boolean currentNetworkState = false;
    private Date lastNetworkCheckTime = null;
    private int networkNoConnectionReason = 1;

    /**
     * NFC tags are handled only when the user is logged in, NFC is usable and the intent has an
     * action. A scan is refused while fragment type 6 is current. A known object always gets a
     * vibration, and it is stored as a scan only while a round is running.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        final String nfcActionTagDiscovered = NfcAdapter.ACTION_TAG_DISCOVERED;

        // isEmpty also covers a null action, so the equals calls below cannot see null.
        if (getRepository().isLoggedIn() && mCanUseNFC && !TextUtils.isEmpty(intent.getAction())) {
            if (intent.getAction().equals(nfcActionTagDiscovered)) {
                if (this.getCurrentFragmentType().getType() != 6) {

                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    if (tag == null) {
                        return;
                    }

                    // The raw tag id bytes are turned into a hex string, which is the key used to
                    // look up the object.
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
                            // One timestamp is shared by the round-membership check and the stored
                            // scan, so both record the same moment.
                            Date currentDate = new Date();

                            // Find out if the object is part of the current round
                            getRepository().isObjectInCurrentRound(object, currentDate);

                            // The distance is taken from the last known location, the same one
                            // stored with the scan.
                            float distance = Helper.calculateDistanceToObject(object, Repository.getLastKnownLocation());
                            getRepository().storeBarcode(tagid, Repository.getLastKnownLocation(), object.getRid(), object.getLocationId(),
                                    2, getRepository().getCurrentInternalRoundId(), currentDate, distance);


                        } else {
                            Toast(R.string.main_activity_toast_no_round_started, Toast.LENGTH_LONG, Color.RED);

                        }
                    }

                    // When a known object is scanned while the search fragment is in mode 3, switch it back to mode 1.
                    SintomFragment f = this.getCurrentFragmentType();

                    // Type 2 is cast to SearchFragment, so that type must always be hosted by that
                    // class.
                    if (f.getType() == 2) {
                        if (object != null) {
                            SearchFragment sf = (SearchFragment) f;
                            if (sf.getMode() == 3L) {
                                sf.setMode(1L);
                            }
                        }
                    }

                    // When the object detail fragment is already shown, the scan is passed to it
                    // as an event instead of opening a new fragment. An unknown tag is sent with
                    // id 0 and leaves mCurrentObjectId unchanged. Exceptions thrown while posting
                    // are dropped.
                    if (f.getType() == 3) {
                        mCurrentObjectId = object != null ? object.getId() : mCurrentObjectId;
                        try {
                            getMessageBus().post(new NFCEvent(tagid, object != null ? object.getId() : 0));

                        } catch (Exception ex) {
                        }
                    } else {
                        if (object != null) {
                            try {
                                // The object id is narrowed to int for the fragment argument.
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

        // Every intent reaches super except one whose tag extra is missing, which returns early.
        super.onNewIntent(intent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both conditions are needed: the app blocks until a debugger attaches only on a
        // debuggable build with the flag set.
        if (isDebuggable()) {
            if (BuildConfig.WAIT_FOR_DEBUG) {
                android.os.Debug.waitForDebugger();
            }
        }

        // The log path is set first so that everything below can write log files.
        Log.setLogPath(getApplicationContext().getNoBackupFilesDir().getAbsolutePath());

        try {
            // If the security provider cannot be installed or updated, this is only logged and
            // startup continues.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Log.e("Main", e.getMessage(), e);
        }

        // Crash handlers are registered before the database and UI work, so failures in the rest
        // of onCreate are reported. The static flag lasts for the whole process, across recreated
        // activities.
        MainActivity.setDefaultUncaughtExceptionHandler();
        ExceptionHandler.register(this.getApplicationContext(), "https://staging.service.example/android/trace");
        exceptionHandlerSet = true;

        registerToMessageBus();
        registerActivitiesForResult();

        // Only a fresh launch closes the database and clears the pass key and the unread counter.
        // Recreation keeps them.
        if (savedInstanceState == null) {
            getRepository().closeDatabase();
            getConfig().setPassKey("");
            getConfig().setUnreadMessages(0);
            getConfig().store();
        } else {
            // This restores the camera target file after recreation, so a capture that was in
            // progress still has its file. An empty name or an already set file leaves it
            // untouched.
            if (savedInstanceState.containsKey("camera_image_filename")) {
                String filename = savedInstanceState.getString("camera_image_filename", "");
                if (!Objects.equals(filename, "") && mImageCaptureFile == null) {
                    mImageCaptureFile = new File(filename);
                    mImageCaptureUri = Uri.fromFile(mImageCaptureFile);
                }
            }

        }

        // The database opens only with a positive client id and a non-empty key. If the key does
        // not match the file, it is cleared so the user must supply it again. Other SQLite errors
        // are ignored here.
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

        // The locale is applied before the layout is inflated, so views use the client's language.
        // A null or empty language keeps the device locale.
        String lang = getConfig().getClientLanguage();
        if ((lang != null) && !lang.isEmpty())
            setLocale(this, lang);

        // Fragments restored from saved state are recreated inside super.onCreate. The database,
        // pass key and locale are therefore set up before this call.
        super.onCreate(savedInstanceState);
        DrawerModel.LoadModel(null);

        setContentView(R.layout.activity_main);

        Criteria criteria = new Criteria();
        if (SintomConstants.USE_GPS) {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        } else {
            criteria.setPowerRequirement(Criteria.POWER_LOW);
        }

        if (savedInstanceState == null) {
            // A fresh start shows fragment type 1 with the alive button in state -1. Round and
            // alert state are restored only when the user is logged in. The round type is saved as
            // a long and narrowed to int here.
            activateFragment(1, 0, false, false, true);
            setAliveNotificationButtonEnabled(-1);
        } else {
            Log.i("Main", "Restoring instance state in onCreate");
            if (getRepository().isLoggedIn()) {
                getRepository().setCurrentRoundId(savedInstanceState.getInt("current_round_id"));
                getRepository().setCurrentRoundTypeId((int) savedInstanceState.getLong("current_round_type"));
                setAliveNotificationButtonEnabled(savedInstanceState.getLong("alert_state"));
            }
        }
        // This needs the layout set by setContentView above.
        bindButtonbarHandlers();

        {
            boolean deviceHasNFC = deviceHasNFC();
            if (deviceHasNFC) {
                // An adapter that is already present is reused. A device with the feature but no
                // adapter leaves NFC unusable.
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

        // A server-side round stop stored in the config is applied on every creation.
        if (getConfig().getServerSideRoundStopEvent() > 0) {
            ServersideRoundStop(getConfig().getServerSideRoundStopEvent());
        }
    }

    /**
     * Built once and reused. SINGLE_TOP sends tag intents to this running instance through
     * onNewIntent instead of starting a new one. FLAG_MUTABLE lets the NFC system add the tag
     * extras to the intent when it fires.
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
     * The result is cached: -1 means not checked yet, 0 means absent and 1 means present. The
     * missing-feature message is logged only once.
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
        SendMessageToService(12, null);
    }

    private void RevertToLastVersion() {
        SendMessageToService(17, null);
    }

    private void initializeDrawers() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.mainactivity);
        mRightDrawerList = (ListView) findViewById(R.id.right_drawer);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The right drawer is 10 mm narrower than the screen, leaving a strip of content visible.
        // The millimetre size is converted with xdpi. For example, at 320 xdpi, 10 mm is about 126
        // px, so a 1080 px wide screen gives a drawer about 954 px wide.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, metrics);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams((int) (metrics.widthPixels - px), DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.END);

        mDrawerLayout.addDrawerListener(new SintomDrawerListener());

        mRightDrawerList.setLayoutParams(params);

        // Set the list's click listener
        mRightDrawerList.setOnItemClickListener(new RightDrawerItemClickListener());

        setRightDrawerListAdapter(0);
        updateDrawerMenuButtonState();
    }

    @Override
    protected void onDestroy() {
        Log.i("Main", "Destroy");
        doUnbindService();
        unregisterFromMessageBus();

        super.onDestroy();
    }

    private void bindButtonbarHandlers() {
        // This throws if the activity has no action bar.
        Objects.requireNonNull(getActionBar()).setHomeButtonEnabled(true);
        View v = findViewById(R.id.main_toolbar);

        View view = View.inflate(this, R.layout.buttonbar_fragment, null);

        CounterImageButton btnMessages = v.findViewById(R.id.btn_bb_messages);
        {
            btnMessages.setOnClickListener(v12 -> {
                // for debugging: cycle through the possible counter values to get an indication of the icon these might produce
                CounterImageButton btn = (CounterImageButton) v12;
                // The counter cycles 0 to 7, then wraps back to 0.
                btn.setCounter((btn.getCounter() + 1) % 8);
            });

        }

        {
            ImageButton btn = v.findViewById(R.id.btn_bb_map);
            btn.setOnClickListener(v1 -> {
                SintomFragment current = getCurrentFragmentType();

                // The map button depends on the current fragment: from object detail (type 3) it
                // opens type 4, on type 13 it zooms the existing map, and from anywhere else it
                // opens type 5.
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
            btn.setOnClickListener(v13 -> btnConnectionStatusClick());
        }

        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_gps_ok);
            btn.setOnClickListener(v14 -> btnGPSClick());
        }

        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_report);
            btn.setOnClickListener(v15 -> btnReportClick());

        }
        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_key_data);
            // The key data button shows only when the setting is exactly 1. INVISIBLE keeps its
            // space in the bar.
            if (getConfig().getKeydataEnabled() != 1) {
                btn.setVisibility(View.INVISIBLE);
            }
            btn.setOnClickListener(v16 -> btnKeyDataClick());
        }
        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_alivemessagebutton);
            btn.setOnClickListener(v17 -> AskAlivePincode());

        }
        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_roundstart);
            btn.setOnClickListener(v18 -> btnRoundStartClick());

        }
        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_activeround);
            MainActivity activity = this;
            // Opens fragment 12 for the current round. State loss is allowed only when leaving
            // fragment type 1.
            btn.setOnClickListener(v19 -> activity.getMessageBus().post(new FragmentChangeEvent(12,
                    getRepository().getCurrentRoundId(),
                    true,
                    allowFragmentChangeWithStateLoss(),
                    false
            )));
        }
        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_shift_report);
            btn.setOnClickListener(v110 -> {
                if (!DoActiveRoundIncidentReport()) {
                    Toast(R.string.main_activity_toast_no_dr_for_round, Toast.LENGTH_SHORT, Color.RED);
                }
            });
        }
        {
            ImageButton btn = (ImageButton) v.findViewById(R.id.btn_bb_quick_report);
            MainActivity activity = this;
            btn.setOnClickListener(v111 -> activity.btnGPSClick(4));
        }
    }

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
                        // Only the first nearby object is used.
                        List<com.fenvelio.sintom.dao.Object> nearbyObjects = getRepository().getObjectsNearBy(1);
                        if (nearbyObjects != null && !nearbyObjects.isEmpty()) {
                            object = nearbyObjects.get(0);
                            try {
                                if (gpsActionContext == 2) {
                                    getMessageBus().post(new FragmentChangeEvent(6, (int) object.getId(), true));
                                } else {
                                    if (gpsActionContext == 4) {
                                        Object[] param = new Object[3];
                                        RoundType rt = getRepository().getRoundType(getRepository().getCurrentRoundTypeId());
                                        param[0] = (int) object.getId();
                                        // The receiving fragment expects this element order and
                                        // these types: object id as int, -1 as long, quick report
                                        // type id as int.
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
                        getMessageBus().post(new FragmentChangeEvent(2, new Object[]{1, gpsActionContext}, true));

                    } catch (RuntimeException ex) {
                        Log.e("Main", ex.getMessage(), ex);
                    }

                }
                // The nearby and search paths only open a fragment, so no GPS-OK is sent from
                // here.
                alwaysAsk = false;
            }
        }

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
     * Only fragment type 1 may be replaced after its state was saved.
     */
    private boolean allowFragmentChangeWithStateLoss() {
        SintomFragment f = this.getCurrentFragmentType();

        return f.getType() == 1;
    }

    public void DoStartRound(boolean isLastRound) {
        // The first slot is left null, and the second slot tells the round-start fragment whether
        // this is the last round.
        Object[] param = {null, isLastRound};

        getMessageBus().post(new FragmentChangeEvent(10, param, true, allowFragmentChangeWithStateLoss()));
    }

    public void btnRoundRestartClick() {
        // The round type code is read before the dialog, so the restart uses the type of the round
        // being stopped. The new round starts only after the stop completes. An incident report
        // runs first if one applies, and otherwise an unplanned round starts.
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
     * With a round running, the end-of-round incident report may take over the action. If it does
     * not, the round is stopped with the action and the buttons are switched off. With no round
     * running, the action runs at once.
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

    public void updateRoundButtons(long roundId) {
        // The buttons count as active when a round is already running or the given id is 0 or
        // more.
        updateRoundButtons(getRepository().getCurrentRoundId() > -1 || roundId >= 0);
    }

    /* The click listener for ListView in the navigation drawer */
    private class RightDrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View mDrawerClickView, int position, long id) {
            // Disabled or unknown drawer items are ignored. Only a real selection resets the auto
            // lock.
            DrawerItem item = DrawerModel.getById((int) id);

            if (item != null && item.enabled) {
                selectRightDrawerListItem(parent, mDrawerClickView, position, id);
                resetAutoLock();
            }
        }
    }

}
