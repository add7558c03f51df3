package com.fenvelio.sintom.db;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListDatasource;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.FromLockScreenEvent;
import com.fenvelio.sintom.events.UpdateRequestEvent;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Repository {
    private final Context mContext;

    private static long mLastScanId = -1;
    private static Repository repository;
    private Database mDatabase;
    private static int mCurrentRoundId = -1;
    private static long mCurrentInternalRoundId = -1;

    /**
     * Returns 0 when the database cannot be opened. Repeated messages are reset before counting.
     */
    public int resetAndCountRequiredMessages(int newestTimestamp, int deviceId) {
        int rc = 0;
        if (TryDatabaseOpen()) {
            MessageDatasource msgDataSource = new MessageDatasource(getDatabase());

            msgDataSource.resetRepeatedMessages();
            rc = msgDataSource.countRequiredMessages(newestTimestamp, deviceId);
        }
        return rc;
    }

    public void StartShift(MainActivity activity) {
        StartShift(activity, "");
    }

    public void StartShift(MainActivity activity, String urlToRedirect) {
        if (repository.TryDatabaseOpen()) {
            if (getConfig().getUserShiftEnabled() > 0) {
                // Test if there's already a shift present; if so, check for a required round
                if (isCurrentShiftActive() != null || getCurrentInternalRoundId() > 0) {
                    checkRequiredRoundActive(urlToRedirect);
                } else {
                    // No shift and no round yet, so event 24 is posted to start a shift.
                    getMessageBus().post(new FragmentChangeEvent(24, 0, true));
                }
            } else {
                Log.i("Repository", "Er mag geen dienst worden gestart.");
                activity.displayButtonBar(true);
                activity.ClearBackstack();
                getMessageBus().post(new FragmentChangeEvent(1, 0, false));
            }
        }
    }

    /**
     * Returns the configured guid only if its shift row exists and has no end time (null or
     * empty); otherwise returns null.
     */
    private UUID isCurrentShiftActive() {
        UUID newShiftUuid = getConfig().getCurrentShiftGuid();
        ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());

        if (newShiftUuid != null) {
            Shift shift = shiftDataSource.getItem(newShiftUuid);
            if (shift == null || (shift.getEndTime() != null && !shift.getEndTime().isEmpty())) {
                newShiftUuid = null;
            }
        }
        return newShiftUuid;
    }

    public void StartExistingShift(Shift startShift) {
        ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());

        startShift.setDeviceId(getDeviceId());
        startShift.setVehicleId(getVehicleId());

        int currentVersionCode = 0;
        String currentVersionName = "";
        try {
            // When the package lookup fails, version code 0 and name "Unknown" are recorded.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            currentVersionCode = pInfo.versionCode;
            currentVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nc) {
            Log.e("Repository", nc.getMessage(), nc);
            currentVersionName = "Unknown";
        }

        startShift.setAppVersionCode(currentVersionCode);
        startShift.setAppVersionName(currentVersionName);

        //add to database
        shiftDataSource.insertItem(startShift, true);

        //set new shift
        getConfig().setCurrentShiftGuid(startShift.getGuid());
        getConfig().store();

        //sync shift
        SyncShift(startShift, true, false, false);
    }

    public void StartShiftPlanned(final MainActivity activity, final ShiftPlanning planning) {
        // A start-shift report list takes precedence. The shift is then not created here, and the
        // planning id travels in the event instead.
        if (!StartShiftDR(activity, (int)planning.getId())) {
            GetStartShiftRunnable(activity, planning.getId()).run();
        }
    }

    public void StartShiftUnplanned(final MainActivity activity) {
        StartShiftUnplanned(activity, false);
    }

    public void StartShiftUnplanned(final MainActivity activity, boolean noConfirm) {
        if (!StartShiftDR(activity, 0)) {
            if (!noConfirm) {
                DialogHandler.Confirm(activity,
                        activity.getResources().getString(R.string.shift_start_unplanned_title),
                        activity.getResources().getString(R.string.shift_start_unplanned_msg),
                        mContext.getString(R.string.btnNo),
                        mContext.getString(R.string.btnYes),
                        GetStartShiftRunnable(activity, 0),
                        null);
            } else {
                GetStartShiftRunnable(activity, 0).run();
            }
        }
    }

    public void NoShiftStart( final MainActivity activity) {
            DialogHandler.Confirm(activity,
                    activity.getResources().getString(R.string.no_shift_start_title),
                    activity.getResources().getString(R.string.no_shift_start_msg),
                    mContext.getString(R.string.btnNo),
                    mContext.getString(R.string.btnYes),
                    new Runnable() {
                        @Override
                        public void run() {
                            activity.displayButtonBar(true);
                            activity.ClearBackstack();
                            getMessageBus().post(new FragmentChangeEvent(1, 0, false));

                        }
                    },
                    null);

    }
    private boolean StartShiftDR(MainActivity activity, int planningId) {
        IncidentReportListDatasource incidentReportListDataSource = new IncidentReportListDatasource(getDatabase());
        IncidentReportList reportList = incidentReportListDataSource.getReportListForStartShift();

        if (reportList != null) {
            // The event arguments are positional, with planningId last; keep the order in step
            // with the receiver.
            getMessageBus().post(new FragmentChangeEvent(20, new Object[] {(int)reportList.getRid(), 0, -1, 0, "", null, false, false, planningId }, true, true));
            return true;
        }
        return false;
    }

    public Runnable GetStartShiftRunnable(final MainActivity activity, final long planningId) {
        return GetStartShiftRunnable(activity, planningId, null);
    }

    public Runnable GetStartShiftRunnable(final MainActivity activity, final long planningId, final List<IncidentReportListAnswer> answers) {
        return new Runnable() {
            @Override
            public void run() {
                ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());
                Shift newShift = new Shift();

                newShift.setGuid(UUID.randomUUID());
                newShift.setId(0);
                newShift.setUserId(getUserId());
                newShift.setDeviceId(getDeviceId());
                newShift.setVehicleId(getVehicleId());
                newShift.setStartTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
                newShift.setShiftPlanningId(planningId);

                String answer = "";

                if (answers != null) {
                    JSONArray answerArr = new JSONArray();

                    try {
                        for (IncidentReportListAnswer la : answers) {
                            answerArr.put(la.getAsJson());
                        }

                        JSONObject o = new JSONObject();
                        o.put("shift_report_answers", answerArr);

                        answer = o.toString();
                    } catch (JSONException e) {
                        Log.e("Repository", e.getMessage(), e);
                    }
                }

                // Stays an empty string when there are no answers or when building the JSON fails.
                newShift.setShiftReportValues(answer);

                int currentVersionCode = 0;
                String currentVersionName = "";
                try {
                    PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    currentVersionCode = pInfo.versionCode;
                    currentVersionName = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException nc) {
                    Log.e("Repository", nc.getMessage(), nc);
                    currentVersionName = "Unknown";
                }

                newShift.setAppVersionCode(currentVersionCode);
                newShift.setAppVersionName(currentVersionName);

                //add to database
                shiftDataSource.insertItem(newShift, true);

                //set new shift
                getConfig().setCurrentShiftGuid(newShift.getGuid());
                getConfig().store();

                //sync shift
                SyncShift(newShift, answers != null, false, false);

                if (answers != null) {
                    setReportAnswersForShift(answers, newShift.getGuid().toString());
                }

                // Fragments 24 and 25 are dropped from the backstack before deciding where to go
                // next.
                activity.removeFragmentFromBackstack(25, 1);
                activity.removeFragmentFromBackstack(24, 1);

                // Go to the main menu unless a round has to be started first
                if (!checkRequiredRoundActive()) {
                    activity.displayButtonBar(true);
                    activity.ClearBackstack();

                    getMessageBus().post(new FragmentChangeEvent(1, 0, false));
                }
            }
        };
    }

    public Runnable getStopShiftRunnable(final boolean inPortal, final boolean terminate, final boolean withBarcode, final boolean noConfirm, final boolean provideReport, final Runnable cbFormSend) {
        return new Runnable() {
            @Override
            public void run() {
                // Short-circuit order matters: StopShiftDR runs only when neither inPortal nor
                // provideReport is set, and if it shows an end-shift report list the shift is not
                // stopped here. Arguments go in by position, so terminate lands in noConfirm,
                // inPortal in closeLastRound and provideReport in altClose.
                if (inPortal || provideReport || !StopShiftDR(terminate, withBarcode, noConfirm, cbFormSend)) {
                    StopShift(null, terminate, withBarcode, cbFormSend, inPortal, provideReport);
                }
            }
        };
    }

    public void continueShiftInPortal() {
        try {
            JSONObject o = new JSONObject();
            o.put("shift_guid", getCurrentShiftGuid());

            // Queues a type 29 sync object, then clears the local shift guid. If anything throws,
            // the later steps are skipped and the guid is kept.
            mDatabase.storeSyncObject(o, 29);
            requestQueueSync(false, false, true);

            Config cf = getConfig();
            cf.setCurrentShiftGuid(null);
            cf.store();
        } catch (Exception ex) {
            Log.e("Repository", ex.getMessage(), ex);
        }
    }

    public boolean checkRequiredRoundActive() {
        return checkRequiredRoundActive("");
    }

    public boolean checkRequiredRoundActive(String urlToRedirect) {
        Setting setting = getSetting("SETTING_SHIFT_START_ROUND");

        int roundId = getCurrentRoundId();
        boolean rc = false;

        // Nothing is required without a current shift, or when a round id (0 or higher) is already
        // known.
        if (getCurrentShiftGuid() == null || roundId >= 0) { return false; }

        Shift shift = getShift(getCurrentShiftGuid());
        boolean sendToRounds = true;
        boolean roundRequired = false;
        // Any active round with app installation id 0 and a null or "portal" device blocks the
        // round picker. Each such round posts its own event 28 when the setting is "1".
        for (CurrentRound cr : getActiveRoundsInShift(shift.getGuid())) {
            if (cr.getAppInstallationId() == 0 && (cr.getDevice() == null || cr.getDevice().equals("portal"))) {
                sendToRounds = false;
                if (setting != null && setting.getValue().equals("1")) {
                    postMessage(new FragmentChangeEvent(28, null, true));
                    rc = true;
                    roundRequired = true;
                }
            }
        }
        if (!roundRequired && sendToRounds) {
            // Start time precedence: a non-empty urlToRedirect is used as is, otherwise the last
            // round's end date, otherwise the shift start time.
            String startTime = urlToRedirect;
            if (startTime.isEmpty()) {
                startTime = shift.getStartTime();
                CurrentRound cr = getLastRoundInShift(shift.getGuid());
                if (cr != null) {
                    startTime = cr.getEndDate();
                }
            }

            List<RoundType> roundTypes = GetRoundTypes(true);

            // The round picker opens only when the setting is "1" and at least one round type
            // exists; otherwise the method returns false and the caller goes on to the main menu.
            if (setting != null && setting.getValue().equals("1") && roundTypes != null && !roundTypes.isEmpty()) {
                rc = true;
                postMessage(new FragmentChangeEvent(10, new Object[]{startTime}, true));
            }
        }
        return rc;
    }

    public void SendRequestTerminate(final boolean withLogout) {
        // When the update request cannot be posted, local config is destroyed and logout runs
        // directly. The activity is passed only when the context is a MainActivity; otherwise the
        // weak reference holds null.
        boolean success = postMessage(new UpdateRequestEvent(4, false, false, true, withLogout));

        if (!success) {
            getConfig().destroy(withLogout);

            MainActivity activity;

            if (mContext != null && mContext instanceof MainActivity) {
                activity = (MainActivity)mContext;
            } else { activity = null; }

            logout(withLogout, new WeakReference<MainActivity>(activity), false);
        }
    }


    // Close off a round that was never closed
    public void StopOldRound(CurrentRound endRound, Date endDate, UUID shiftGuid) {
        // A null round is a no-op.
        if (endRound == null) { return; }

        CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(getDatabase());

        endRound.setEndDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));

        currentRoundDatasource.updateItem(endRound.getId(), endRound);

        RoundDetail lastRoundDetail = getLastRoundDetail(endRound.getId());

        RoundDetailDatasource rdd = new RoundDetailDatasource(getDatabase());

        // Without any previous scan detail, no "93000003" scan is added; the "93000002" scan below
        // is always written. The extra scan is stamped one second later, e.g. an end date of
        // 10:00:00 gives "93000002" at 10:00:00 and "93000003" at 10:00:01.
        if (lastRoundDetail != null && !lastRoundDetail.getBarcode().equals("93000003")) {
            /* Add a "93000003" scan one second after the end date unless the last scan already is one */
            RoundDetail newRoundDetail = new RoundDetail();
            String guid = UUID.randomUUID().toString();

            Calendar oneSecondAhead = Calendar.getInstance();
            oneSecondAhead.setTime(endDate);
            oneSecondAhead.add(Calendar.SECOND, 1);
            Date roundDateTime = oneSecondAhead.getTime();

            newRoundDetail.setGuid(guid);
            newRoundDetail.setObjectId(0);
            newRoundDetail.setLocationId(0);
            newRoundDetail.setTimestamp(Helper.dateToString("yyyy-MM-dd HH:mm:ss", roundDateTime));
            newRoundDetail.setBarcode("93000003");
            newRoundDetail.setInternalRoundId(endRound.getId());

            Location currentLocation = Repository.getLastKnownLocation();

            //put actual location in database
            if (currentLocation != null) {
                newRoundDetail.setLongitude(currentLocation.getLongitude());
                newRoundDetail.setLatitude(currentLocation.getLatitude());
            } else {
                newRoundDetail.setLongitude(0D);
                newRoundDetail.setLatitude(0D);
            }
            newRoundDetail.setScanType(1);
            newRoundDetail.setUserId(endRound.getUserId());
            newRoundDetail.setDeviceId(getDeviceId());
            newRoundDetail.setVehicleId(getVehicleId());

            // The id returned by the insert must be set before sendBarcode so the sent record
            // refers to the stored row.
            long roundDetailId = rdd.insertItem(newRoundDetail, false);
            newRoundDetail.setId(roundDetailId);

            sendBarcode(newRoundDetail, null, false, endRound, shiftGuid);
         }

        RoundDetail newRoundDetail = new RoundDetail();
        String guid = UUID.randomUUID().toString();

        newRoundDetail.setGuid(guid);
        newRoundDetail.setObjectId(0);
        newRoundDetail.setLocationId(0);
        newRoundDetail.setTimestamp(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));
        newRoundDetail.setBarcode("93000002");
        newRoundDetail.setInternalRoundId(endRound.getId());

        Location currentLocation = Repository.getLastKnownLocation();

        //put actual location in database
        if (currentLocation != null) {
            newRoundDetail.setLongitude(currentLocation.getLongitude());
            newRoundDetail.setLatitude(currentLocation.getLatitude());
        } else {
            newRoundDetail.setLongitude(0D);
            newRoundDetail.setLatitude(0D);
        }
        newRoundDetail.setScanType(1);
        newRoundDetail.setUserId(endRound.getUserId());
        newRoundDetail.setDeviceId(getDeviceId());
        newRoundDetail.setVehicleId(getVehicleId());

        long roundDetailId = rdd.insertItem(newRoundDetail, false);
        newRoundDetail.setId(roundDetailId);

        sendBarcode(newRoundDetail, null, false, endRound, shiftGuid);
    }

    /* Close off a shift that was never closed */
    public void StopOldShift(Shift oldShift) {
        if (oldShift != null) {
            // One timestamp is shared by every closed round and by the shift end, so they line up.
            Date currentDate = new Date();
            CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(getDatabase());
            List<CurrentRound> oldRounds = currentRoundDatasource.getUnfinishedRoundsForShift(oldShift.getGuid());

            // Rounds are closed before the shift end is written and synced.
            for (int i = 0; i < oldRounds.size(); i++) {
                CurrentRound round = oldRounds.get(i);

                StopOldRound(round, currentDate, oldShift.getGuid());
            }

            oldShift.setEndTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", currentDate));

            ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());

            shiftDataSource.updateItem(oldShift.getGuid(), oldShift);

            SyncShift(oldShift, true, false, false);

            // The current guid is cleared only after the closed shift has been synced.
            getConfig().setCurrentShiftGuid(null);
            getConfig().store();
        }
    }


    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, Runnable cbFormSend) {
        // This overload fixes withLogout to false and syncShift to true.
        StopShift(answers, noConfirm, withBarcode, false, true, cbFormSend);
    }

    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, Runnable cbFormSend, boolean closeLastRound, boolean altClose) {
        // This overload also fixes withLogout to false and syncShift to true.
        StopShift(answers, noConfirm, withBarcode, false, true, cbFormSend, closeLastRound, altClose);
    }

    public void StopShift(final boolean noConfirm, boolean withBarcode, boolean terminate, boolean withLogout, boolean syncShift) {
        Runnable cbFormSend;
        if (terminate) {
            cbFormSend = new Runnable() {
                @Override
                public void run() {
                    SendRequestTerminate(noConfirm);
                }
            };
        } else {
            cbFormSend = null;
        }
        StopShift(null, noConfirm, withBarcode, withLogout, syncShift, cbFormSend);
    }

    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, boolean withLogout, boolean syncShift, Runnable cbFormSend) {
        StopShift(answers, noConfirm, withBarcode, withLogout, syncShift, cbFormSend, false, false);
    }

    public void StopShift(List<IncidentReportListAnswer> answers, boolean noConfirm, boolean withBarcode, boolean withLogout, boolean syncShift, Runnable cbFormSend, boolean closeLastRound, boolean altClose) {
        Config currentProcess = getConfig();
        UUID shiftGuid = currentProcess.getCurrentShiftGuid();

        if (shiftGuid != null) {
            //shift is in progress
            ShiftDatasource shiftDataSource = new ShiftDatasource(getDatabase());
            Shift stopShift = shiftDataSource.getItem(shiftGuid);

            if (stopShift != null) {
                //stop shift
                Date endDate = new Date();

                // The end time is pinned one second after the last finished round, e.g. a round
                // ending 14:30:00 gives a shift end of 14:30:01. When there is no such round or
                // its date does not parse, the current time stays.
                if (closeLastRound || altClose) {
                    CurrentRound endRound = getLastFinishedRoundInShift(stopShift.getGuid());
                    if (endRound != null) {
                        Date lastRoundTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", endRound.getEndDate());
                        if (lastRoundTime != null) {
                            Calendar oneSecondAhead = Calendar.getInstance();
                            oneSecondAhead.setTime(lastRoundTime);
                            oneSecondAhead.add(Calendar.SECOND, 1);

                            endDate = oneSecondAhead.getTime();
                        }
                    }
                }

                stopShift.setEndTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));

                shiftDataSource.updateItem(stopShift.getGuid(), stopShift);

                if (syncShift) {
                    //sync shift
                    SyncShift(stopShift, false, closeLastRound, altClose);
                }

                if (answers != null) {
                    setReportAnswersForShift(answers, stopShift.getGuid().toString());
                }
            }

            //remove shiftGuid from config
            currentProcess.setCurrentShiftGuid(null);
            currentProcess.store();
        }

        // The callback runs in every case, including when no shift was in progress.
        if (cbFormSend != null) { cbFormSend.run(); }
    }

    public boolean StopShiftDR(boolean withLogout, boolean withBarcode, boolean noConfirm, Runnable cbFormSend) {
        IncidentReportListDatasource incidentReportListDataSource = new IncidentReportListDatasource(getDatabase());
        IncidentReportList reportList = incidentReportListDataSource.getReportListForEndShift();

        if (reportList != null) {
            postMessage(new FragmentChangeEvent(20, new Object[] {(int)reportList.getRid(), 0, -1, 0, "", null, true, noConfirm, -2, cbFormSend, null, withLogout }, true, withBarcode));
            return true;
        }
        return false;
    }

    public void AskForStopShift(final boolean inPortal, final boolean withLogout, final boolean noConfirm, final boolean withBarcode, final Runnable cbFormSend) {
        if (!inPortal) {
            // Outside the portal the choice is deferred to fragment 27. In the portal the shift is
            // handed over and the callback runs at once.
            postMessage(new FragmentChangeEvent(27, new Object[] { inPortal, withLogout, noConfirm, withBarcode, cbFormSend }, true, noConfirm));
        } else {
            continueShiftInPortal();
            if (cbFormSend != null) { cbFormSend.run(); }
        }
    }

    public void AskForStopRoundAndShift(final boolean inPortal, final boolean withLogout, final boolean noConfirm, final boolean withBarcode, final boolean closeShift, final Runnable cbFormSend) {
        if (!inPortal) {
            postMessage(new FragmentChangeEvent(29, new Object[] { inPortal, withLogout, noConfirm, withBarcode, cbFormSend }, true, noConfirm));
        } else {
            // The shift is handed over only when closeShift is set; the callback runs either way.
            if (closeShift) { continueShiftInPortal(); }

            if (cbFormSend != null) { cbFormSend.run(); }
        }
    }

    public boolean DoEndRoundIncidentReport() {
        return DoEndRoundIncidentReport(false, false);
    }
    public boolean DoEndRoundIncidentReport(Runnable cbComplete) {
        return DoEndRoundIncidentReport(false, false, cbComplete);
    }
    public boolean DoEndRoundIncidentReport(boolean noConfirm) {
        return DoEndRoundIncidentReport(noConfirm, false);
    }
    public boolean DoEndRoundIncidentReport(boolean noConfirm, boolean fromLockscreen) {
        return DoEndRoundIncidentReport(noConfirm, fromLockscreen, null);
    }
    public boolean DoEndRoundIncidentReport(boolean noConfirm, boolean fromLockscreen, Runnable cbComplete) {
        Setting report = getSetting("SETTING_INCIDENT_RAPPORT");

        if (report != null && report.getValue().equals("1")) {
            // Returns true only when the setting is "1" and a report list exists for the current
            // round type. From the lock screen an extra FromLockScreenEvent is posted first, with
            // the same options.
            IncidentReportList reportList = getIncidentReportListForEndRoundWithType(getCurrentRoundTypeId(), true);
            if (reportList != null) {
                Object[] options = new Object[] {(int) reportList.getRid(), 0, getCurrentRoundTypeId(), 0, "93000002", null, noConfirm, fromLockscreen, null, cbComplete };

                if (fromLockscreen) {
                    getMessageBus().post(new FromLockScreenEvent(20, options));
                }

                getMessageBus().post(new FragmentChangeEvent(20, options, true));
                return true;
            }
        }
        return false;
    }

    //Current round operations
    public int getCurrentRoundId() {
        // The round id is resolved lazily from the internal round id and cached in a static field
        // shared by all instances. It stays -1 when the lookup finds nothing, so the lookup is
        // retried on the next call.
        if (mCurrentRoundId == -1 && getCurrentInternalRoundId() > 0) {
            CurrentRound currentRound = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());

            if (currentRound != null) {
                mCurrentRoundId = (int)currentRound.getRoundId();
            }
        }
        return mCurrentRoundId;
    }

    public long getCurrentInternalRoundId() {
        return mCurrentInternalRoundId;
    }

    /**
     * The internal round id lives in a static field, shared by every Repository instance.
     */
    public void setCurrentInternalRoundId(long currentRoundId) {
        mCurrentInternalRoundId = currentRoundId;
    }

    public void setLastScanId(long scanId) {
        mLastScanId = scanId;

        Log.i("Repository", "Current scan id set to " + scanId);
    }
}
