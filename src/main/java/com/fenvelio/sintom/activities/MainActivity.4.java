package com.fenvelio.sintom.activities;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.FromLockScreenEvent;
import com.fenvelio.sintom.events.IncidentReportListSavedEvent;
import com.fenvelio.sintom.events.RefreshViewEvent;
import com.fenvelio.sintom.events.WorkTimeListSavedEvent;
import com.fenvelio.sintom.fragments.ObjectDetailFragment;
import com.fenvelio.sintom.fragments.SintomFragment;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Host activity that sets toolbar buttons and status bars from the round and shift state. It
 * routes saved incident reports to starting or stopping rounds and shifts. On resume it sets up
 * NFC foreground dispatch and a repeating sync alarm.
 */
public class MainActivity extends FragmentActivity {
    private boolean mCanUseNFC = false;
    private NfcAdapter mNFCAdapter = null;
    private BroadcastReceiver mAlarmReceiver = null;
    private boolean isFirstSync = false;

    public void updateRoundButtons(boolean isActiveRound) {
        View btnShiftReport;
        View btnQuickReport;
        View view = findViewById(R.id.main_toolbar);

        SintomFragment openFragment = getCurrentFragmentType();
        // One value serves the GPS, report and key-data buttons. INVISIBLE keeps each button's
        // space in the toolbar, unlike GONE.
        final int visibility;
        // type 3 is the object detail fragment
        if (openFragment != null && openFragment.getType() == 3) {
            com.fenvelio.sintom.dao.Object o = ((ObjectDetailFragment) openFragment).getCurrentObject();
            // A null object counts as visible; only status 0 hides those buttons.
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
            // Any negative quick report type hides the button.
            if (getRepository().getCurrentQuickReportType() > -1) {
                btnQuickReport.setVisibility(View.VISIBLE);
            } else {
                btnQuickReport.setVisibility(View.GONE);
            }
            findViewById(R.id.btn_bb_gps_ok).setVisibility(visibility);

            // The report button can show only on the object detail screen; everywhere else it
            // stays INVISIBLE.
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

        // The key-data button does not depend on round state. It needs both the object detail
        // screen and a key-data setting of exactly 1.
        if (openFragment != null && openFragment.getType() == 3) {
            if (getConfig().getKeydataEnabled() == 1)
                findViewById(R.id.btn_bb_key_data).setVisibility(visibility);
            else
                findViewById(R.id.btn_bb_key_data).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.btn_bb_key_data).setVisibility(View.INVISIBLE);
        }

        // This also refreshes the shift bar, because updateActiveRoundBar ends with
        // updateShiftBar.
        updateActiveRoundBar(isActiveRound);
    }

    private void updateActiveRoundBar(boolean isActive) {
        if (isActive) {
            String roundLabel = getString(R.string.main_activity_round_bar_round_started);
            // The current round is looked up by round id first, then by internal id. If neither is
            // found, the generic round-started text stays.
            CurrentRound r = getRepository().getCurrentRoundByRoundId(getRepository().getCurrentRoundId());
            if (r == null) {
                r = getRepository().getCurrentRoundByInternalRoundId(getRepository().getCurrentInternalRoundId());
            }
            if (r != null) {
                // Example: round 42 of type code A named Patrol on planned round North gives "42,
                // A Patrol, North".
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

    public void updateShiftBar() {
        // The bar is hidden with empty text when there is no current shift or its row is missing.
        // Nothing happens when the layout has no shift bar.
        UUID shiftGuid = getRepository().getCurrentShiftGuid();
        TextView lblShiftBar = (TextView) findViewById(R.id.lbl_shift_bar);
        if (lblShiftBar != null) {
            int visibility = View.GONE;
            String label = "";
            if (shiftGuid != null) {
                ShiftDatasource shiftDB = new ShiftDatasource(getRepository().getDatabase());
                Shift s = shiftDB.getItem(shiftGuid);
                if (s != null) {
                    visibility = View.VISIBLE;
                    String d = getString(R.string.txt_unknown);
                    // The stored start time is parsed as yyyy-MM-dd HH:mm:ss and shown day first
                    // without seconds. An unparseable time shows the unknown text.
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
     * A report is posted only when SETTING_INCIDENT_RAPPORT is exactly "1" and the round type has
     * a start-round list. Otherwise nothing is posted and false is returned.
     */
    public boolean DoStartRoundIncidentReport(long roundTypeId, String startRoundTime) {
        String barcode = "93000001";
        Setting setting = getRepository().getSetting("SETTING_INCIDENT_RAPPORT");
        if (setting != null && setting.getValue().equals("1")) {
            IncidentReportList inc = getRepository().getIncidentReportListForStartRoundWithType(roundTypeId, true);
            if (inc != null) {
                // Slot order matters. Slot 3 holds the planned round id (0 here), the last slot
                // holds the start time, and the int casts truncate ids beyond int range. The saved
                // list comes back with barcode 93000001, which OnIncidentReportListSaved turns
                // into a round start.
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

    public boolean DoStartPlannedRoundIncidentReport(long plannedRoundId, long roundTypeId, String startRoundTime) {
        String barcode = "93000001";
        Setting setting = getRepository().getSetting("SETTING_INCIDENT_RAPPORT");
        if (setting != null && setting.getValue().equals("1")) {
            IncidentReportList inc = getRepository().getIncidentReportListForStartRoundWithType(roundTypeId, true);
            if (inc != null) {
                // Same as the unplanned variant except for slot 3. OnIncidentReportListSaved
                // starts a planned round only when this id is above 0.
                Object[] args = {(int) inc.getRid(), 0, (int) roundTypeId, (int) plannedRoundId, barcode, null, null, null, null, null, startRoundTime};
                getMessageBus().post(new FragmentChangeEvent(20, args, true, false, true));
                return true;
            }
        }
        return false;
    }

    // returns true if a rapport is started
    public boolean DoActiveRoundIncidentReport() {
        // With barcode 93000004 the saved answers are stored as the current round's shift report
        // answers; no round is started or stopped.
        String barcode = "93000004";
        Setting setting = getRepository().getSetting("SETTING_INCIDENT_RAPPORT");
        if (setting != null && setting.getValue().equals("1")) {
            IncidentReportList inc = getRepository().getIncidentReportListForShiftReportWithType(getRepository().getCurrentRoundTypeId());
            if (inc != null) {
                // Slot 5 carries the answers stored so far for the current round.
                Object[] args = {(int) inc.getRid(), 0, (int) getRepository().getCurrentRoundTypeId(), 0, barcode, getRepository().getCurrentRoundShiftReportAnwers()};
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

    public void DoStartRoundPlanned(long plannedRoundId, long roundTypeId, int callingFragmentType, List<IncidentReportListAnswer> answers, String startRoundTime) {
        Toast(getString(R.string.main_activity_toast_start_planned_round, plannedRoundId, roundTypeId), Toast.LENGTH_SHORT);
        Date date = new Date();
        // Only the exact empty string means now. Any other value, null included, goes through
        // strToDate.
        if (!Objects.equals(startRoundTime, "")) {
            date = Helper.strToDate("yyyy-MM-dd HH:mm:ss", startRoundTime);
        }

        // The repository holds the new round before the fragment change and button refresh below.
        getRepository().performRondeStart(roundTypeId, plannedRoundId, date, answers);

        // Caller type 9 is sent back to itself with the round type. Any other caller is removed
        // from the back stack instead.
        if (callingFragmentType == 9) {
            getMessageBus().post(new FragmentChangeEvent(callingFragmentType, (int) roundTypeId, true));
        } else {
            removeFragmentFromBackstack(10, 1);
        }

        updateRoundButtons(roundTypeId);

        // The scan runs last, after the buttons reflect the new round.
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

    public void DoStartRoundUnplanned(long roundTypeId, int callingFragmentType, List<IncidentReportListAnswer> answers, String startRoundTime) {
        // Unlike the planned variant, the start time string goes to the repository unparsed.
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

    public void DoStopRound(List<IncidentReportListAnswer> answer, Runnable onFinished) {
        // onFinished is passed to performRondeStop and is not run here.
        getRepository().performRondeStop(answer, onFinished);

        Toast(getString(R.string.main_activity_toast_stop_round), Toast.LENGTH_SHORT);
    }

    @Subscribe
    public void OnFromLockScreen(FromLockScreenEvent event) {
        // Stored for the next onResume, which opens this fragment once and then clears both
        // fields.
        mOpenFragmentOnResume = event.openFragmentOnResume;
        mArrExtra = event.arrExtra;
    }

    @Subscribe
    public void OnIncidentReportListSaved(IncidentReportListSavedEvent event) {
        // Dispatch by barcode. 93000001 starts a round after StopRoundAndRun; 93000002 stops the
        // round; 93000004 stores shift report answers. Any other barcode is a shift list:
        // plannedShiftId above -1 starts a shift and -2 stops it.
        if (event.getBarcode().equals("93000001")) {
            StopRoundAndRun(() -> {
                if (event.getPlannedRoundId() > 0) {
                    DoStartRoundPlanned(event.getPlannedRoundId(), event.getSelectedRoundType(), (int) event.getCallerFragmentType(), event.getAnswers());
                } else {
                    DoStartRoundUnplanned(event.getSelectedRoundType(), (int) event.getCallerFragmentType(), event.getAnswers(), event.getStartTime());
                }
            });
        } else if (event.getBarcode().equals("93000002")) {
            // The finish runnable goes to DoStopRound. The early return keeps it from running a
            // second time at the end of this method.
            if (event.getTerminateApplication()) {
                DoStopRound(event.getAnswers(), event.getOnFinishedRunnable());
                return;
            } else {
                DoStopRound(event.getAnswers());
                // Caller type 12 clears the whole back stack and opens fragment 1.
                if ((int) event.getCallerFragmentType() == 12) {
                    ClearBackstack();
                    getMessageBus().post(new FragmentChangeEvent(1, 0, false));
                }
            }
        } else if (event.getBarcode().equals("93000004")) {
            getRepository().setCurrentRoundShiftReportAnswers(event.getAnswers());
        } else {
            // A plannedShiftId of -1, or one below -2, does nothing here except run the finish
            // runnable.
            if (event.getPlannedShiftId() > -1) {
                Runnable r = getRepository().GetStartShiftRunnable(this, event.getPlannedShiftId(), event.getAnswers());
                r.run();
            } else if (event.getPlannedShiftId() == -2) {
                // StopShift receives the finish runnable, hence the early return.
                getRepository().StopShift(event.getAnswers(), event.getCleardata(), false, event.getOnFinishedRunnable());
                return;
            }
        }
        // Reached on every path that did not hand the runnable on.
        if (event.getOnFinishedRunnable() != null) {
            event.getOnFinishedRunnable().run();
        }
    }

    @Subscribe
    public void OnWorkTimeListSavedEvent(WorkTimeListSavedEvent event) {
        getRepository().sendWorkTimeListResult(event.getItems(), event.getListId(), event.getRoundId());
    }

    private String floatToString(double f) {
        String ret = "";
        try {
            // Six decimals, with a locale decimal comma turned into a dot. Example: 4.5 under a
            // comma locale gives "4,500000", then "4.500000". A formatting error returns "".
            ret = String.format(Locale.getDefault(), "%.6f", f).replace(',', '.');
        } catch (Exception ignored) {
        }
        return ret;
    }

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
        // Trimming drops the leading space when there is no relation. Example: "" + " " + "Depot"
        // becomes "Depot".
        relationName = relationName.trim();

        // Coordinates of exactly 0,0 count as missing.
        if (object.getLatitude() == 0 && object.getLongitude() == 0) {
            // Navigate to relation location
            if (location != null && (location.getCoordinateStatus() == 2 || location.getCoordinateStatus() == 4) && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                // relationName is reassigned above, so the lambda needs this final copy.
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
                // With no usable coordinates, only an OK dialog is shown.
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

    private void navigateTo(double latitude, double longitude, String label) {
        Log.i("Main", "Trying to navigate to : " + latitude + " , " + longitude);
        try {
            String uri = "http://maps.google.com/maps?";

            android.location.Location loc = Repository.getLastKnownLocation();
            // The start address is added only when a last known location exists.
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

    /**
     * Static fields are shared by all instances and outlive activity recreation within the
     * process.
     */
    private static boolean activityActive;
    private static boolean activityShowing;
    private static boolean syncProgressVisible;
    /**
     * -1 means no fragment or object detail is pending.
     */
    private int mOpenFragmentOnResume = -1;
    private Object[] mArrExtra = null;
    private long mObjectDetailID = -1;

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionHandler.updateCurrentActivity(this.getClass().getSimpleName(), false);
        activityShowing = true;

        checkDepenencies();
        registerToMessageBus();

        // Reopens the sync progress dialog if it was showing before.
        if (activityActive && syncProgressVisible) {
            try {
                showProgressDialog(1);
            } catch (RuntimeException ex) {
                Log.e("Main", ex.getMessage(), ex);
            }
        }

        // Everything up to checkAuthorization runs only while logged in.
        if (getRepository().isLoggedIn()) {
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

            // The pending object detail opens once, before the lock check, so autoLock comes last
            // when locked.
            if (mObjectDetailID > -1) {
                activateFragment(3, (int) mObjectDetailID, true);
                mObjectDetailID = -1;
            }

            if (getRepository().getLocked()) {
                autoLock();
            }
        }

        checkAuthorization();

        initializeDrawers();
        closeAndLockDrawers();
        IsServiceRunning();
        SendMessageToService(3, getRepository().getCurrentRoundId(), (int) getRepository().GetCurrentPlannedRoundId());

        if (deviceHasNFC()) {
            if (mNFCAdapter == null) {
                // getDefaultAdapter returns null without NFC hardware; mCanUseNFC tracks that.
                mNFCAdapter = NfcAdapter.getDefaultAdapter(this);
            }
            mCanUseNFC = mNFCAdapter != null;
            if (mCanUseNFC) {
                Parcelable[] rawMsgs = null;
                final String action = getIntent().getAction();
                // Only NDEF_DISCOVERED intents carry NDEF messages.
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
                    // Sends scanned tags to this activity while it is in front. Null filters and
                    // tech lists match all tags.
                    mNFCAdapter.enableForegroundDispatch(this, getNFCIntent(this), null, null);
                } catch (NullPointerException ex) {
                    Log.e("Main", ex.getMessage(), ex);
                }
            }
        }
        // Consumed once and cleared, so a later resume does not reopen it.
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

    private void refreshViews(boolean force, Object[] args, boolean resumeMode) {
        // Skipped without a repository or login. Runtime errors during posting are logged, not
        // thrown.
        if ((getRepository() != null) && getRepository().isLoggedIn()) {
            try {
                getMessageBus().post(new RefreshViewEvent(getCurrentFragmentType(), force, args, resumeMode));
                sendBroadcast(new Intent("com.fenvelio.sintom.event.refresh"));
            } catch (RuntimeException ex) {
                Log.e("Main", ex.getMessage(), ex);
            }
        }
    }

    private void initializeSyncAlarm() {
        // A non-null receiver means it is already registered. Repeated resumes therefore neither
        // register twice nor reschedule the alarm.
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
        // RECEIVER_EXPORTED exists from API 33; older versions use the two-argument overload.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mAlarmReceiver, new IntentFilter("sintom-alarm-message"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(mAlarmReceiver, new IntentFilter("sintom-alarm-message"));
        }
        mAlarmReceiver.setDebugUnregister(true);
        // Request code 0 with the same action yields the same PendingIntent, so rescheduling
        // replaces the alarm rather than adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("sintom-alarm-message"), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first alarm comes five minutes (300000 ms) from now and repeats inexactly at that
        // interval. RTC does not wake a sleeping device.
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

}
