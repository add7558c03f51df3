package com.fenvelio.sintom.db;
import android.location.Location;
import android.os.Build;
import com.fenvelio.sintom.dao.AttentionLabel;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.ObjectVisitHistory;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListItemDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.WorkTimeListSavedEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Round, round type and quick report state are static and shared by every instance, as is the
 * alive timeout. The other notification fields belong to each instance.
 */
public class Repository {
    
    //The current planned round
    private static long mPlannedRoundId;
    private static long mOriginalPlannedRoundId;

    private Database mDatabase;
    private static int mCurrentRoundType = -1;

    private static long mCurrentQuickReportType = -1;
    private static boolean mCurrentRoundTypeHasDRShiftReport = false;

    //Privates for notification
    private long mLastNotificationWindow = 0L;
    private long mNextNotificationWindow = 0L;
    private long mNotificationWindow = 0L;
    private static long mAliveNotificationTimeout = 0L;
    private long mNextNotificationLimit = 0L;

    /**
     * Send the default worktime list, with its item times set for the given round
     * @param  roundId Long ID from the current round
     */
    private void sendDefaultWorkTimeResult(long roundId){
        //First check if worktime is enabled. If it isn't, don't do anything
        if(getConfig().getUserWTEnabled() == 1){
            WorkTimeListDatasource workTimeListDatasource = new WorkTimeListDatasource(getDatabase());
            WorkTimeList l = workTimeListDatasource.getDefault();
            if(l != null){
                //We have a default list, now we need to get all its items
                WorkTimeListItemDatasource workTimeListItemDatasource = new WorkTimeListItemDatasource(getDatabase());
                List<WorkTimeListItem> workTimeListItems = workTimeListItemDatasource.getItemsForList(l.getRid());
                if (workTimeListItems != null){
                    //get current round, loop through worktime list
                    CurrentRound round = getCurrentRoundByRoundId2(roundId);
                    Date lastDate = round.getStartDateAsDate();
                    // Items are chained: the first starts at the round start, each later one at
                    // the previous item's end. setTime must fill the end time before the next
                    // iteration reads it.
                    for (int i=0; i < workTimeListItems.size(); i++){
                        if (i > 0){
                            lastDate = workTimeListItems.get(i - 1).getEndtime();
                        }
                        workTimeListItems.get(i).setTime(round, lastDate);
                        
                    }
                    //Post event for storing
                    try {
                        postMessage(new WorkTimeListSavedEvent( 1, workTimeListItems, l.getRid(), roundId));
                    } catch (Exception e) {
                        Log.i("Repository", e.getMessage());
                    }
                }
            }
        }
    }
    
    /**
     * Close current record with planning Round ID
     *
     * @param planningRoundId Long ID from the current round
     * @param endDate an endate from when stopping the round
     * @param completed  whether the planning is completed
     */
    public void CloseRound(long planningRoundId, Date endDate, boolean completed) {
        // The guard reads the stored original planned round id, while the record is looked up by
        // the parameter.
        long id = mOriginalPlannedRoundId;
        if ( id >= 0) {
            CurrentRound cr = getCurrentRoundByPlanningRoundId(planningRoundId);
            if (cr != null) {
                cr.setEndDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));
                cr.setStatus(99);
                cr.setPlanningCompleted((completed ? 1:0));
                mDatabase.updateCurrentCount(cr);
                mDatabase.closeObjectVisitHistoryForRoundId(cr.getId(), 10);
            }
        }
    }

    /**
     * Close current record with Round ID
     *
     * @param roundId Long ID from the current round
     * @param endDate an endate from when stopping the round
     * @param completed  whether the planning is completed
     */
    public void CloseRoundByRoundId(int roundId, Date endDate, boolean completed) {


        if ( roundId >= 0){

            CurrentRound cr = getCurrentRoundByRoundId(roundId);

            // When no record matches the round id, the round tracked by its internal id is closed
            // instead.
            if ( cr == null ) {
              cr = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
            }

            if (cr != null) {

                cr.setEndDate(Helper.dateToString("yyyy-MM-dd HH:mm:ss", endDate));
                cr.setStatus(99);
                cr.setPlanningCompleted((completed ? 1:0));
                mDatabase.updateCurrentCount(cr);
                mDatabase.closeObjectVisitHistoryForRoundId(cr.getId(), 10);

                // All three ids are reset only after a record was actually closed; if none was
                // found, the current ids stay as they were.
                setCurrentRoundId(-1);
                setCurrentInternalRoundId(-1);
                setCurrentPlannedRoundId(-1);

            }

        }
    }

    /**
     * Get all the previous rounds with the same plannedRoundid
     *
     * @param plannedRoundId Long ID from the current round
     * @return List<CurrentRound>
     */
    private List<CurrentRound> getPreviousRoundsByPlannedRoundId(long plannedRoundId) {
        return mDatabase.getCurrentRoundsByPlannedRoundId(plannedRoundId);
    }
    
    /**
     * Get the current round record based on the roundId
     *
     * @param roundId is the ID of the current round
     * @return CurrentRound object
     */
    private CurrentRound getCurrentRoundByRoundId(int roundId) {
        return mDatabase.getCurrentRoundByRoundId(roundId);
    }
    
    /**
     * Get the current round record based on the plannedRound
     *
     * @param plannedRoundId is the planned ID from the round
     * @return CurrentRound object
     */
    private CurrentRound getCurrentRoundByPlanningRoundId(long plannedRoundId) {
        
        return mDatabase.getCurrentRoundByPlanningRoundId(plannedRoundId);
        
    }
    
    /**
     * Start location record is reported
     *
     */
    public void performLocationStart() {
        
        // Defaults to location 0, the current time, and storing the barcode.
        performLocationStart(0, new Date());
        
    }
    
    /**
     * Start location record is reported
     *
     * @param locationId is the location ID
     * @param dateTime is the start time location
     */
    public void performLocationStart(long locationId, Date dateTime) {
        
        performLocationStart(locationId, dateTime, true);
        
    }
    
    public void performLocationStart(long locationId, Date dateTime, boolean storeBarCode) {
        
        // Nothing is recorded outside a round; CloseRoundByRoundId sets the round id to -1, which
        // ends location tracking.
        if (getCurrentRoundId() >= 0) {
            
            RoundDetail roundDetail = getLastRoundDetail();
            
            // With no round detail at all, neither the closing nor the starting record is stored.
            if (roundDetail != null) {
                
                // Unless the last detail is one of these codes, or the -2 form stored by
                // performLocationStop, the previous location is closed before the new one is
                // opened.
                if (!roundDetail.getBarcode().equals("93000001") && !roundDetail.getBarcode().equals("000001") && !((roundDetail.getBarcode().equals("93000003") || roundDetail.getBarcode().equals("000003")) && roundDetail.getObjectId() == -2)) {
                    
                    Date d = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundDetail.getTimestamp());
                    
                    Calendar cal = Calendar.getInstance();
                    
                    cal.setTime(d);
                    
                    // The closing record is dated one second after the last detail, so it falls
                    // after that detail in time and before the new start.
                    cal.add(Calendar.SECOND, 1);
                    
                    
                    storeBarcode("93000003", getLastKnownLocation(), -2, getCurrentLocationId(), 1, getCurrentInternalRoundId(), cal.getTime(), storeBarCode);
                    
                    // Clearing the location id here makes the start record below the only open
                    // one.
                    setCurrentLocationId(-1); // Previous location was present
                    
                }
                
                storeBarcode("93000003", getLastKnownLocation(), -1, locationId, 1, getCurrentInternalRoundId(), dateTime, storeBarCode);
                
            }
            
        }
        
    }
    
    public void performLocationStop() {
        
        performLocationStop(new Date());
        
    }
    
    public void performLocationStop(Date dateTime) {
        
        performLocationStop(dateTime, true);
        
    }
    
    public void performLocationStop(Date dateTime, boolean storeBarCode) {
        
        if (getCurrentRoundId() < 0) {
            return;
        }
        
        storeBarcode("93000003", getLastKnownLocation(), -2, getCurrentLocationId(), 1, getCurrentInternalRoundId(), dateTime, storeBarCode);
        
        // Stopping clears the round type as well as the location, so getCurrentRoundTypeId returns
        // -1 until a type is set again.
        mCurrentRoundType = -1;
        
        setCurrentLocationId(-1);
        
    }
    
    /**
     * Get a list of roundtypes
     *
     * @return List<RoundType> object
     */
    public List<RoundType> GetRoundTypes() {
        
        return GetRoundTypes(false);
        
    }
    
    public List<RoundType> GetRoundTypes(boolean skipPositionReport) {
        
        return mDatabase.getRoundTypes(skipPositionReport, -1);
        
    }
    
    /**
     * Get a list of reporttypes
     *
     * @return List<RoundType> object
     */
    public List<RoundType> GetReportTypes() {
        
        return GetReportTypes(false);
        
    }
    
    public List<RoundType> GetReportTypes(boolean skipPositionReport) {
        
        return GetReportTypes(skipPositionReport, -1);
        
    }
    
    public List<RoundType> GetReportTypes(boolean skipPositionReport, int roundTypeId) {
        
        return mDatabase.getReportTypes(skipPositionReport, roundTypeId);
        
    }
    
    public int getCurrentRoundTypeId() {
        Log.d("Repository", "Current round type according to repository: " + mCurrentRoundType);
        return mCurrentRoundType;
        
    }
    
    public String getAttentionLabel(int Rid) {
        
        AttentionLabel attentionLabel = getDatabase().getAttentionLabel(Rid);
        
        if (attentionLabel != null) {
            
            return attentionLabel.getName();
            
        } else {
            
            return "";
            
        }
        
    }
    
    public String getAttentionDiscription(int Rid) {
        
        AttentionLabel attentionLabel = getDatabase().getAttentionLabel(Rid);
        
        if (attentionLabel != null) {
            
            return attentionLabel.getDescription();
            
        } else {
            
            return "";
            
        }
        
    }
    
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime) {
        
        // Without a known location, 0.0 is passed for both coordinates.
        double latitude = 0.0;
        double longitude = 0.0;
        
        Location location = getLastKnownLocation();
        
        if (location != null) {
            
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            
        }
        
        return isObjectInCurrentRound(object, dateTime, latitude, longitude);
        
    }
    
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime, UUID report_guid) {
        
        double latitude = 0.0;
        double longitude = 0.0;
        
        Location location = getLastKnownLocation();
        
        if (location != null) {
            
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            
        }
        
        return isObjectInCurrentRound(object, dateTime, latitude, longitude, report_guid);
        
    }
    
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude) {
        
        return isObjectInCurrentRound(object, dateTime, latitude, longitude, null);
        
    }
    
    public boolean isObjectInCurrentRound(com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, UUID report_guid) {
        
        // Without a planned round, or outside a current round, every object counts as part of the
        // round.
        if (GetCurrentPlannedRoundId() > 0) {
            
            if (getCurrentRoundId() >= 0) {
                
                long plannedRoundId = GetCurrentPlannedRoundId();
                
                return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, report_guid);
                
            }
            
        } else {
            
            return true;
            
        }
        
        return true;
        
    }
    
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude) {
        
        return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, false, null);
        
    }
    
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, UUID report_guid) {
        
        return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, false, report_guid);
        
    }
    
    
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, boolean ignoreTimeWindow) {
        
        return isObjectInRound(plannedRoundId, object, dateTime, latitude, longitude, false, null);
        
    }
    
    public boolean isObjectInRound(long plannedRoundId, com.fenvelio.sintom.dao.Object object, Date dateTime, double latitude, double longitude, boolean ignoreTimeWindow, UUID report_guid) {

        boolean objectFound = false;
        boolean objectHandled = false;

        if(object == null) return false;

        CurrentRound round = getCurrentRoundFromPlannedRoundId(plannedRoundId);

        if (round == null) {

            return false;

        } else {

            List< ObjectVisitHistory > objectVisitHistorys = getRoundVisitHistory(round.getId());

            for (ObjectVisitHistory history:objectVisitHistorys) {

                // Only the first unvisited matching entry is claimed. Once one is found and
                // handled, later entries for the same object are skipped in this pass.
                if((!objectFound || !objectHandled) && history.getObjectId() == object.getRid()) {

                    objectFound = true;

                    Calendar now = Calendar.getInstance();

                    now.setTime(dateTime);

                    // Minutes since midnight on the given date, e.g. 14:30 gives 870; the history
                    // start and end times are compared on this scale.
                    int timestamp = now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60;

                    int day = now.get(Calendar.DAY_OF_WEEK);

                    PlanningRound planningRound = getPlannedRound(plannedRoundId);

                    // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Any planning day before
                    // today, or Saturday against Sunday, counts as yesterday, so a round running
                    // past midnight compares 00:30 as 1470 instead of 30.
                    if(planningRound != null && (planningRound.getDay() < day || (planningRound.getDay() == 7 && day == 1))) {

                        timestamp += 1440;

                    }

                    if(history.getStartTime() <= timestamp && history.getEndTime() >= timestamp) {

                        // Only an untouched entry (status 0, no visit time) is claimed. Inside the
                        // window it gets 1, or 3 when ignoreTimeWindow is set.
                        if(history.getStatus() == 0 && history.getVisitDateTime() == null) {

                            setObjectVisitHistory(history, dateTime, (ignoreTimeWindow ? 3 : 1), latitude, longitude, report_guid);

                            objectHandled = true;

                        }

                    } else {

                        if(history.getStatus() == 0 && history.getVisitDateTime() == null) {

                           // Outside the window the visit is still recorded, as 2, or 4 when
                           // ignoreTimeWindow is set, so a later visit inside the window can
                           // upgrade it in the second pass.
                           setObjectVisitHistory(history, dateTime, (ignoreTimeWindow ? 4 : 2), latitude, longitude, report_guid);

                           objectHandled = true;

                        }

                    }
                    
                }

            }

            // The object was found but not handled yet, check all records that match objectId
            if(objectFound && !objectHandled) {

                for (ObjectVisitHistory history:objectVisitHistorys) {

                    if(history.getObjectId() == object.getRid()) {

                        Calendar now = Calendar.getInstance();

                        now.setTime(dateTime);

                        int timestamp = now.get(Calendar.MINUTE) + now.get(Calendar.HOUR_OF_DAY) * 60;

                        int day = now.get(Calendar.DAY_OF_WEEK);

                        PlanningRound planningRound = getPlannedRound(plannedRoundId);

                        if(planningRound != null && (planningRound.getDay() < day || (planningRound.getDay() == 7 && day == 1))) {

                            timestamp += 1440;

                        }

                        if(history.getStartTime() <= timestamp && history.getEndTime() >= timestamp) {

                            if(!objectHandled && history.getStatus() == 2) {

                                setObjectVisitHistory(history, dateTime, (ignoreTimeWindow ? 3 : 1), latitude, longitude, report_guid);

                                objectHandled = true;

                            } else {

                                if(report_guid != null && history.getReportGuid() == null) {

                                    setObjectVisitHistoryReportGuid(history, report_guid);

                                }

                            }

                        }

                    }

                }

            }

        }

        // False is returned only for a null object or an unknown round; every other case returns
        // true, whether or not a visit was recorded.
        return true;

    }
    
    public long GetCurrentPlannedRoundId() {
        
        return mPlannedRoundId;
        
    }
    
    public long GetCurrentOriginalPlannedRoundId() {
        
        return mOriginalPlannedRoundId;
        
    }
    
    public UUID getCurrentRoundGuid() {
        
        // Returns null when no internal round id is set (-1) or no record matches it.
        if (getCurrentInternalRoundId() > -1) {
            
            CurrentRoundDatasource currentRoundDataSource = new CurrentRoundDatasource(getDatabase());
            
            CurrentRound currentRound = currentRoundDataSource.getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
            
            if (currentRound != null) {
                
                return currentRound.getGuid();
                
            }
            
        }
        
        return null;
        
    }
    
    //HELPERS FOR Notifications
    
    public long GetLastNotificationWindow() {
        
        return mLastNotificationWindow;
        
    }
    
    public void SetLastNotificationWindow(long lastNotificationWindow) {
        
        mLastNotificationWindow = lastNotificationWindow;
        
    }
    
    public long GetNextNotificationWindow() {
        
        return mNextNotificationWindow;
        
    }
    
    public void SetNextNotificationWindow(long nextNotificationWindow) {
        
        mNextNotificationWindow = nextNotificationWindow;
        
    }
    
    public long GetNotificationTimeout() {
        
        return mAliveNotificationTimeout;
        
    }
    
    public void SetNotificationTimeout(long notificationTimeout) {
        
        mAliveNotificationTimeout = notificationTimeout;
        
    }
    
    public long GetNotificationWindow() {
        
        return mNotificationWindow;
        
    }
    
    public void SetNotificationWindow(long notificatieWindow) {
        
        mNotificationWindow = notificatieWindow;
        
    }
    
    public void SetNextNotificationLimit(long notificaton) {
        
        mNextNotificationLimit = notificaton;
        
    }
    
    public long GetNextNotificationLimit() {
        
        return mNextNotificationLimit;
        
    }
    
    public boolean InWindow() {
        
        long currentOffset = GetCurrentOffset();
        
        // Both ends are inclusive: with window 850 and limit 855, minutes 850 through 855 are in
        // the window.
        if (currentOffset >= mNextNotificationWindow && currentOffset <= mNextNotificationLimit) {
            
            return true;
            
        }
        
        return false;
        
    }
    
    public int GetCurrentOffset() {
        
        Calendar calendar = Calendar.getInstance();
        
        int hours = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        
        int minutes = calendar.get(Calendar.MINUTE);
        
        int currentOffset = hours + minutes;
        
        return currentOffset;
        
    }
    
    public void CalculateNotificationSettings() {
        
        // A zero window or timeout falls back to 5 and 15 minutes. The timeout default also keeps
        // the modulo below from dividing by zero.
        if (mNotificationWindow == 0) {
            
            mNotificationWindow = 5;
            
        }
        
        if (mAliveNotificationTimeout == 0) {
            
            mAliveNotificationTimeout = 15;
            
        }
        
        Calendar calendar = Calendar.getInstance();
        
        int hours = calendar.get(Calendar.HOUR_OF_DAY) * 60;
        
        int minutes = calendar.get(Calendar.MINUTE);
        
        int currentOffset = hours + minutes;
        
        // Rounds up to the next multiple of the timeout strictly after now. With 14:07 (847) and
        // timeout 15: 862 - 862 % 15 = 855, so the limit is 14:15 and the window opens at 850
        // (14:10).
        long offset = currentOffset + mAliveNotificationTimeout;
        
        offset = offset - (offset % mAliveNotificationTimeout);
        
        // Near midnight the limit can reach 1440 (23:50 gives 1445 - 5), which GetCurrentOffset
        // never returns, so InWindow stays false until recalculated.
        mNextNotificationLimit = offset;
        
        mNextNotificationWindow = mNextNotificationLimit - mNotificationWindow;
        
    }
    
    //Helpers for NFC    
    public void storeObjectNFC(com.fenvelio.sintom.dao.Object object, String nfcId, Location location) {
        
        try {
            
            // The local NFC link is written before the JSON is built. A null location therefore
            // throws after that write, and the exception is only logged.
            mDatabase.setObjectNFC(object, nfcId);
            
            JSONObject nfcSyncObject = new JSONObject();
            nfcSyncObject.put("object_id", object.getRid());
            nfcSyncObject.put("nfccode", nfcId);
            nfcSyncObject.put("latitude", location.getLatitude());
            nfcSyncObject.put("longitude", location.getLongitude());
            nfcSyncObject.put("user_id", getUserId());
            
            Log.i("Repository", nfcSyncObject.toString());
            
            //Save the send to cache
            mDatabase.storeSyncObject(nfcSyncObject, 7);
            
            requestQueueSync(false, false, true);
            
        } catch (Exception e) {
            
            Log.e("Repository", e.getMessage(), e);
            
        }
        
    }
    
    public void setCurrentRoundTypeId(int roundTypeId) {

        mCurrentRoundType = roundTypeId;

        RoundType roundType = getRoundType((long) mCurrentRoundType);

        // Both derived flags are reset first, so values from a previous round type never carry
        // over.
        mCurrentQuickReportType = -1;

        // The quick report type stays -1 unless the round type names one and that report type
        // exists.
        if (roundType != null && roundType.getQuickReportTypeId() > -1) {

            RoundType reportType = getReportType(roundType.getQuickReportTypeId());

            if (reportType != null) {

                mCurrentQuickReportType = roundType.getQuickReportTypeId();

            }

        }

        mCurrentRoundTypeHasDRShiftReport = false;

        Setting setting = getSetting("SETTING_INCIDENT_RAPPORT");

        // The shift report flag needs the setting to be exactly "1" and a shift report list for
        // this round type.
        if (setting != null && setting.getValue().equals("1")) {

            if (getIncidentReportListForShiftReportWithType(roundTypeId) != null) {

                mCurrentRoundTypeHasDRShiftReport = true;

            }

        }

    }

    public long getCurrentQuickReportType() {
        return mCurrentQuickReportType;
    }

    public boolean getCurrentRoundTypeHasDRShiftReport() {
        return mCurrentRoundTypeHasDRShiftReport;
    }

    public void setReportAnswersForShift(List<IncidentReportListAnswer> IncidentAnswerList, String round_id) {
        if (IncidentAnswerList != null) {
            try {
                JSONArray answerList = new JSONArray();

                for (IncidentReportListAnswer answer:IncidentAnswerList) {

                    JSONObject obj = new JSONObject();

                    obj.put("list_id", answer.getListId());

                    obj.put("list_item_id", answer.getListItemId());

                    obj.put("custom_id", answer.getCustomId());

                    obj.put("question", answer.getListItem().getQuestion());

                    obj.put("answer", URLEncoder.encode(answer.getAnswer(), "UTF-8"));

                    obj.put("answer_id", answer.getAnswerId());

                    answerList.put(obj);
                }

                JSONObject shiftReport = new JSONObject();

                shiftReport.put("shift_report_answers", answerList);

                storeShiftReport(round_id, IncidentAnswerList);

            } catch (JSONException e) {

                Log.e("Repository", e.getMessage(), e);

            } catch (UnsupportedEncodingException e) {

                Log.e("Repository", e.getMessage(), e);

            }
        }
    }

    public void setCurrentRoundShiftReportAnswers(List<IncidentReportListAnswer> IncidentAnswerList) {
        try {
            CurrentRound round = getCurrentRoundByRoundId(getCurrentRoundId());

            if(round == null) {
                round = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
            }

            if(IncidentAnswerList != null) {
                JSONArray answerList = new JSONArray();

                for (IncidentReportListAnswer answer:IncidentAnswerList) {
                    answerList.put(answer.getAsJson());
                }

                JSONObject shiftReport = new JSONObject();

                shiftReport.put("shift_report_answers", answerList);

                round.setShiftReportAnswers(shiftReport.toString());

                CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(mDatabase);

                currentRoundDatasource.updateItem(round.getId(), round);

                storeShiftReport(round.getRoundId(), IncidentAnswerList);
            }
        } catch (JSONException e) {

            Log.e("Repository", e.getMessage(), e);

        }
    }

    public List<IncidentReportListAnswer> getCurrentRoundShiftReportAnwers() {
        CurrentRound round = getCurrentRoundByRoundId(getCurrentRoundId());

        if(round == null) {
            round = getCurrentRoundByInternalRoundId(getCurrentInternalRoundId());
        }

        // Null is returned when there is no round or no stored answers. After a JSON error, the
        // answers parsed so far are returned.
        List<IncidentReportListAnswer> incidentReportAnswerList = null;

        if(round != null && round.getShiftReportAnswers() != null) {
            try {
                JSONObject shiftReport = new JSONObject(round.getShiftReportAnswers());

                incidentReportAnswerList = new ArrayList<IncidentReportListAnswer>();

                JSONArray answerList = shiftReport.getJSONArray("shift_report_answers");

                for (int i = 0; i < answerList.length(); i++) {
                    JSONObject obj = answerList.getJSONObject(i);

                    IncidentReportListAnswer answer = new IncidentReportListAnswer();
                    // Only list id, list item and answer are restored; custom_id and answer_id
                    // stored in the JSON are not read back.
                    answer.setListId(obj.getLong("list_id"));

                    IncidentReportListItemDatasource datasource = new IncidentReportListItemDatasource(mDatabase);

                    answer.setListItem(datasource.getItem(obj.getLong("list_item_id")));

                    if (Build.VERSION.SDK_INT >= 33) {
                        answer.setAnswer(URLDecoder.decode(obj.getString("answer"), StandardCharsets.UTF_8)); //From API 33 on the Charset overload is used
                    } else {
                        answer.setAnswer(URLDecoder.decode(obj.getString("answer"), "UTF-8"));
                    }

                    incidentReportAnswerList.add(answer);

                }

                return incidentReportAnswerList;

            } catch (JSONException e) {

                Log.e("Repository", e.getMessage(), e);

                return incidentReportAnswerList;

            } catch (UnsupportedEncodingException e) {
                // Decoding with the fixed name "UTF-8" is not expected to fail, so this exception
                // is rethrown unchecked instead of being logged.
                throw new RuntimeException(e);
            }
        }

        return incidentReportAnswerList;
    }
}
