package com.fenvelio.sintom.db;
import android.content.Context;
import android.location.Location;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.dao.datasources.PlanningRoundDatasource;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.RoundChangeEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Repository {

    /**
     * Static, so these values are shared by every Repository instance; mCurrentRoundId -1 means no
     * current round.
     */
    private static long mPlannedRoundId;
    private static long mOriginalPlannedRoundId;
    private static int mCurrentRoundId = -1;

    private final Context mContext;
    private Database mDatabase;

   /**
    * Stores a scan as a RoundDetail row, then queues it for sync, after first emitting any
    * location stop or start that brackets it. Returns the random UUID that is also the detail's
    * guid. barcode and timestamp must not be null; pass "" to stamp with the current time.
    */
   public UUID storeBarcode(final String barcode,
                              final Location location,
                              final long objectId,
                              final long locationId,
                              final int scanType,
                              final long internalRoundId,
                              final List<IncidentReportListAnswer> incidentReportListAnswers,
                              final String timestamp,
                              final boolean sync,
                              final UUID reportGuid,
                              final boolean afterLock,
                              final float distanceToObject,
                              final boolean noRequiredObjectScan) {

        //If timestamp is set, use this timestamp.
        String messTimestamp = Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date());
        if (!timestamp.isEmpty())
        {
            messTimestamp = timestamp;
        }

        // Time at which the scan is processed on the device.
        String processDatetime = Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date());

       // These six barcodes never trigger a location start; of them, only 93000002 and 000002 act
       // here.
       if (barcode.equals("93000001") || barcode.equals("000001") || barcode.equals("93000002") || barcode.equals("000002") || barcode.equals("93000003") || barcode.equals("000003")){
           if (barcode.equals("93000002") || barcode.equals("000002")){
               // Location Stop
               RoundDetail lastRDetail = getLastRoundDetail();
               if (lastRDetail != null){
                   // The stop is dated one second after the last stored detail: a last detail at
                   // 10:15:30 gives a stop at 10:15:31, so it sorts after that scan. No stop is
                   // made when there is no previous detail or no current location (id -1).
                   Date mDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss", lastRDetail.getTimestamp() );
                   if (getCurrentLocationId() > -1){
                       Calendar c = Calendar.getInstance();
                       c.setTime(mDate);
                       c.add(Calendar.SECOND, 1);
                       performLocationStop(c.getTime(),false);
                   }
               }
           }
       }else {
            RoundDetail lastRDetail = getLastRoundDetail();
            if (lastRDetail != null) {
                // A location start is considered unless the last detail is a 93000003 or 000003
                // barcode with object id -1; either of those alone does not block it. With no
                // previous detail at all, no start is emitted.
                if (!(lastRDetail.getBarcode().equals("93000003") || lastRDetail.getBarcode().equals("000003"))|| !(lastRDetail.getObjectId() == -1 )){
                    // Start a location when the location id changed, or the last detail was
                    // 93000003/000003 with object id -2, or the last was 93000001/000001 and this
                    // scan carries location id 0.
                    if (lastRDetail.getLocationId() != locationId  || ((lastRDetail.getBarcode().equals("93000003") || lastRDetail.getBarcode().equals("000003") ) && lastRDetail.getObjectId() == -2) ||
                            ((lastRDetail.getBarcode().equals("93000001") || lastRDetail.getBarcode().equals("000001")) && locationId == 0)) {
                        // The scan time must parse with this pattern; if the caller passed a
                        // timestamp, that string is parsed. A scan at 10:15:30 gives a start at
                        // 10:15:29, so the start sorts before the scan.
                        Date mDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss", messTimestamp);

                        //Start the location one second before the scan
                        Calendar c = Calendar.getInstance();
                        c.setTime(mDate);
                        c.add(Calendar.SECOND, -1);
                        performLocationStart(locationId, c.getTime(),false);
                    }
                }
            }
        }
        // This runs after the stop/start checks so that getCurrentLocationId above still sees the
        // previous location. It runs for every barcode, the six listed ones included.
        setCurrentLocationId(locationId);

        UUID uid = UUID.randomUUID();
       String guid = uid.toString();
        RoundDetailDatasource roundDetailDatasource = new RoundDetailDatasource(getDatabase());
        RoundDetail roundDetail = new RoundDetail();
        roundDetail.setGuid(guid);
        roundDetail.setObjectId(objectId);
        roundDetail.setLocationId(locationId);
        roundDetail.setTimestamp(messTimestamp);
        roundDetail.setBarcode(barcode);
        roundDetail.setInternalRoundId(internalRoundId);
        roundDetail.setDistanceToObject(distanceToObject);
        // With no fix, 0/0 is stored, so a real fix at 0,0 cannot be told apart from a missing
        // one.
        if(location != null){
            roundDetail.setLongitude(location.getLongitude());
            roundDetail.setLatitude(location.getLatitude());
        } else {
            roundDetail.setLongitude(0);
            roundDetail.setLatitude(0);
        }
        roundDetail.setScanType(scanType);
        roundDetail.setUserId(getUserId());
        roundDetail.setDeviceId(getDeviceId());
        roundDetail.setVehicleId(getVehicleId());
        if (reportGuid != null)
        {
            roundDetail.setReportGuid(reportGuid);
        }
        //Insert the item and keep the id of the inserted round detail
        long itemId = roundDetailDatasource.insertItem(roundDetail, false);
        roundDetail.setId(itemId);
        // processDatetime is always the device time of this call, while datetime in the message
        // may be the caller's timestamp. If no round matches the internal round id, the row stays
        // stored locally but nothing is queued.
        sendBarcode(roundDetail, incidentReportListAnswers, sync, getCurrentRoundByInternalRoundId(roundDetail.getInternalRoundId()), getCurrentShiftGuid(), afterLock, noRequiredObjectScan, processDatetime);
       return uid;
   }

    /**
     * Short form: afterLock and noRequiredObjectScan are false, and process_datetime equals the
     * detail's own timestamp.
     */
    private void sendBarcode(final RoundDetail reportMsg, final List<IncidentReportListAnswer> answers, final boolean sync, final CurrentRound currentRound, final UUID currentShiftGuid) {
        sendBarcode(reportMsg, answers, sync, currentRound, currentShiftGuid, false, false, reportMsg.getTimestamp());
    }

    /**
     * Nothing is queued when currentRound is null. Any exception while building or storing is
     * logged, and the scan is then not queued although its local row exists.
     */
    private void sendBarcode(final RoundDetail reportMsg, final List<IncidentReportListAnswer> answers, final boolean sync, final CurrentRound currentRound, final UUID currentShiftGuid, final boolean afterLock, final boolean noRequiredObjectScan, final String processDatetime) {
        try{
            if(currentRound!=null){
                // planned_round_id is 0 when the round has no planned round or it is not found
                // locally; otherwise the planning round's rid is sent, not its local id.
                long planning_rid = 0;
                if(currentRound.getPlannedRoundId() > 0) {
                    PlanningRound pr = getPlannedRound(currentRound.getPlannedRoundId());
                    if(pr!=null){
                        planning_rid = pr.getRid();
                    }
                }
                JSONObject message = new JSONObject();
                message.put("uuid", reportMsg.getGuidAsString());
                message.put("object_id", reportMsg.getObjectId());
                message.put("location_id", reportMsg.getLocationId());
                message.put("datetime", reportMsg.getTimestamp());
                message.put("barcode", reportMsg.getBarcode());
                message.put("round_id", currentRound.getRoundId());
                message.put("app_round_id", reportMsg.getInternalRoundId());
                message.put("planned_round_id", planning_rid);
                message.put("latitude", reportMsg.getLatitude());
                message.put("longitude", reportMsg.getLongitude());
                //Type van scan moet ook worden opgeslagen.
                message.put("type", reportMsg.getScanType());
                message.put("user_id", reportMsg.getUserId());
                message.put("device_id", reportMsg.getDeviceId());
                message.put("vehicle_id", reportMsg.getVehicleId());
                // Flags go out as the strings "1" and "0", not as JSON booleans.
                message.put("after_lock", afterLock ? "1" : "0");
                message.put("no_required_object_scan", noRequiredObjectScan ? "1" : "0");
                message.put("process_datetime", processDatetime);

                //Add distance to object.
                message.put("distance_to_object", reportMsg.getDistanceToObject());

                UUID roundGuid = currentRound.getGuid();
                // Missing guids are sent as empty strings rather than left out.
                message.put("round_guid", (roundGuid != null ? roundGuid.toString() : "") );
                message.put("shift_guid", (currentShiftGuid != null ? currentShiftGuid.toString() : "") );

                // A null list leaves the key out; an empty list sends an empty array.
                if(answers!=null) {
                    JSONArray jsonAnswers = new JSONArray();
                    for(final IncidentReportListAnswer ata:answers){
                        JSONObject answer = new JSONObject();
                        answer.put("list_id", ata.getListId());
                        answer.put("list_item_id", ata.getListItemId());
                        answer.put("custom_id", ata.getCustomId());
                        answer.put("question", ata.getListItem().getQuestion());
                        // Answers are URL-encoded in UTF-8 before going into the JSON, so "a b" is
                        // sent as "a+b".
                        answer.put("answer", URLEncoder.encode(ata.getAnswer(), "UTF-8"));
                        answer.put("answer_id", ata.getAnswerId());

                        jsonAnswers.put(answer);
                    }

                    message.put("incident_report_list_answers", jsonAnswers);
                }

                Log.i("Repository", message.toString());

                //Reset last scan id, except for a location stop.
                if(!(reportMsg.getBarcode().equals("93000002")))
                {
                    setLastScanId(0);
                }

                // Store report in sync db.
                mDatabase.storeSyncObject(message, 5);

                //Sync when needed.
                if (sync) {
                    // The message is queued either way; sync only decides whether requestQueueSync
                    // is called now.
                    requestQueueSync(false, false, true);
                }
            }
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }
    }

    public void updateTussenLocation(final UUID uiid, final long locationId) {
        try{
            JSONObject message = new JSONObject();
            message.put("uuid", uiid.toString());
            message.put("location_id", locationId);
            // Store message in sync db.
            mDatabase.storeSyncObject(message, 22);
            requestQueueSync(false, false, true);
        }catch(Exception e){
        }
    }

    public void sendBarcodeNFCAlert(final long intObjId, final String bdc) {
        try{
            JSONObject message = new JSONObject();
            message.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("object_id", intObjId);
            message.put("barcode", bdc);
            // Store message in sync db.
            mDatabase.storeSyncObject(message, 26);
            requestQueueSync(false, false, true);
        }catch(Exception e){
        }
    }

    /**
     * Both overloads use sync type 14. This one sends round_id 0 plus the shift guid; the round id
     * overload sends no shift_guid.
     */
    public void storeShiftReport(final String shiftGuid, final List<IncidentReportListAnswer> answers) {
        try{
            JSONObject message = new JSONObject();
            message.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("round_id", 0);
            message.put("shift_guid", shiftGuid );
            message.put("user_id", getUserId());
            if(answers!=null){
                JSONArray jsonAnswers = new JSONArray();
                for(final IncidentReportListAnswer ata:answers){
                    JSONObject answer = new JSONObject();
                    answer.put("list_id", ata.getListId());
                    answer.put("list_item_id", ata.getListItemId());
                    answer.put("custom_id", ata.getCustomId());
                    answer.put("question", ata.getListItem().getQuestion());
                    answer.put("answer", URLEncoder.encode(ata.getAnswer(), "UTF-8"));
                    answer.put("answer_id", ata.getAnswerId());
                    jsonAnswers.put(answer);
                }
                message.put("incident_report_list_answers", jsonAnswers);
            }
            // Store report in sync db.
            mDatabase.storeSyncObject(message, 14);
            requestQueueSync(false, false, true);
        }catch(Exception e){
        }
    }

    public void storeShiftReport(final long roundId, final List<IncidentReportListAnswer> answers) {
        try{
            JSONObject message = new JSONObject();
            message.put("datetime", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("round_id", roundId );
            message.put("user_id", getUserId());
            if(answers!=null){
                JSONArray jsonAnswers = new JSONArray();
                for(final IncidentReportListAnswer ata:answers){
                    JSONObject answer = new JSONObject();
                    answer.put("list_id", ata.getListId());
                    answer.put("list_item_id", ata.getListItemId());
                    answer.put("custom_id", ata.getCustomId());
                    answer.put("question", ata.getListItem().getQuestion());
                    answer.put("answer", URLEncoder.encode(ata.getAnswer(), "UTF-8"));
                    answer.put("answer_id", ata.getAnswerId());
                    jsonAnswers.put(answer);
                }
                message.put("incident_report_list_answers", jsonAnswers);
            }
            // Store report in sync db.
            mDatabase.storeSyncObject(message, 14);
            requestQueueSync(false, false, true);
        }catch(Exception e){
        }
    }

    /**
     * At most one type 17 request waits in the queue; a later call while one is pending only
     * requests a sync. With skipNetwork true nothing is queued and requestQueueSync gets false as
     * its last argument.
     */
    public void SyncPlanning(Boolean skipNetwork) {
        String last_planning_sync = getConfig().getLastPlanningSynchronized();
        try {
            if(!skipNetwork){
                // Queue a planning request unless one is already waiting.
                if(mDatabase.getSyncQueueCountForType(17) == 0){
                    JSONObject message = new JSONObject();
                    message.put("last_planning_sync", last_planning_sync);
                    mDatabase.storeSyncObject(message, 17);
                }
            }
            requestQueueSync(false, false, !skipNetwork);
        } catch (Exception e) {
            Log.e("Repository", e.getMessage(), e);
        }
    }

    /**
     * If no shift has this guid, nothing is changed.
     */
    public void SetCurrentShiftId(final UUID uiid, final int shiftId) {
        final ShiftDatasource shiftDatasource = new ShiftDatasource(getDatabase());
        final Shift shift = shiftDatasource.getItem(uiid);
        if (shift != null) {
            shift.setId(shiftId);
            shiftDatasource.updateItem(uiid, shift);
        }
    }

    public void SyncShift(final Shift shift) {
        SyncShift(shift, false, false, false);
    }

    /**
     * active_in_apptm is always sent as 1. With skipNetwork true the shift is only queued.
     */
    public void SyncShift(final Shift shift, final boolean skipNetwork, final boolean afterLock, final boolean noRequiredObjectScan) {
        try {
            JSONObject message = new JSONObject();
            message.put("guid", shift.getGuid().toString());
            message.put("id", shift.getId());
            message.put("user_id", shift.getUserId());
            message.put("device_id", shift.getDeviceId());
            message.put("vehicle_id", shift.getVehicleId());
            message.put("start_time", shift.getStartTime());
            message.put("end_time", shift.getEndTime());
            message.put("app_version_code", shift.getAppVersionCode());
            message.put("app_version_name", shift.getAppVersionName());
            message.put("shift_planning_id", shift.getShiftPlanningId());
            message.put("after_lock", afterLock ? "1" : "0");
            message.put("no_required_object_scan", noRequiredObjectScan ? "1" : "0");
            message.put("active_in_apptm", 1);

            Log.i("Repository", message.toString());

            // Store shift in sync db.
            mDatabase.storeSyncObject(message, 19);

            // Sync now
            if (!skipNetwork) {
                requestQueueSync(false, false, true);
            }
        } catch (Exception e) {
            Log.e("Repository", e.getMessage(), e);
        }
    }

    /**
     * Three times are sent: local device time, device time in UTC, and the fix time from
     * Location.getTime, which is milliseconds since the epoch. The planned round id is sent as
     * round_id.
     */
    public void UpdateTrackTracePosition(Location position, float batteryLevel, int planned_round_id ) {
        try{

            JSONObject message = new JSONObject();
            message.put("user_id", getUserId());
            message.put("device_id", getDeviceId());
            message.put("vehicle_id", getVehicleId());
            message.put("device_timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("device_utc_timestamp", Helper.dateToUtcString("yyyy-MM-dd HH:mm:ss", new Date()));
            message.put("fix_utc_timestamp", Helper.timeStampToString("yyyy-MM-dd HH:mm:ss", position.getTime()));
            message.put("latitude", position.getLatitude());
            message.put("longitude", position.getLongitude());
            message.put("accuracy", position.getAccuracy());
            message.put("altitude", position.getAltitude());
            message.put("bearing", position.getBearing());
            message.put("provider", position.getProvider());
            message.put("speed", position.getSpeed());
            message.put("battery_percentage", batteryLevel);
            message.put("round_id", planned_round_id);

            Log.i("Repository", message.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(message, 11);

        }catch(Exception e){
        }
        // Called even when the message could not be built or stored.
        SyncNow(mContext, false, true, false);
    }

    /**
     * last_update is sent only when it is newer than the stored report history setting, or when
     * there is no setting or the caller passed null or "". Otherwise it is sent empty: stored
     * 10:00 and given 09:00 on the same day sends "".
     */
    public void RequestReportHistory(long location_id, long object_id, String last_update) {
        String lastUpdate = "";
        try{
            if (last_update == null){
                last_update = "";
            }
            Setting LastReportHistorySync = getSetting("SETTING_REPORT_HISTORY_PERIOD");
            Date frontEndDate;
            Date storeDate;
            if (LastReportHistorySync == null || (last_update.isEmpty())){
                lastUpdate = last_update;
            }else{
                storeDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss",LastReportHistorySync.getLastUpdate());
                frontEndDate = Helper.strToDate("yyyy-MM-dd HH:mm:ss",last_update);
                // Equal times also leave lastUpdate empty, since only a strictly later caller time
                // is kept.
                if (storeDate.compareTo(frontEndDate) < 0){
                    lastUpdate = last_update;
                }
            }

            JSONObject message = new JSONObject();
            message.put("location_id", location_id);
            message.put("object_id", object_id);
            message.put("last_update", lastUpdate);

            Log.d("Repository", message.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(message, 24);

            // Object id 0 stands for the whole location: every object of that location gets its
            // last report sync time set. These times are written only after the message was
            // stored.
            if (object_id == 0){
                List<com.fenvelio.sintom.dao.Object> lstObjects = mDatabase.getLocationObjects(location_id);
                for (int a = 0; a < lstObjects.size(); a++){
                    updateLastObjectReportSync(lstObjects.get(a).getRid(), Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date()));
                }
            }else{
                updateLastObjectReportSync(object_id, Helper.dateToString("yyyy-MM-dd HH:mm:ss", new Date() ));
            }

        }catch(Exception e){
           Log.e("Repository", e.getMessage(), e);
        }
        //Sync always when requested.
        requestQueueSync(false, false, true);
    }

    /**
     * alarm_id is sent as surveillant_id. SyncPlanning(false) afterwards may also queue a planning
     * request and always requests a sync.
     */
    public void InsertAlarm(com.fenvelio.sintom.dao.Object _object, long alarm_id, Date date, String message, Date alarm_received_on, long alarm_received_by) {
        try{
            JSONObject newMessage = new JSONObject();
            newMessage.put("user_id", getUserId());
            newMessage.put("surveillant_id", alarm_id);
            newMessage.put("object_id", _object.getRid());
            newMessage.put("location_id", _object.getLocationId());
            newMessage.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", date));
            newMessage.put("alarm_received_on", Helper.dateToString("yyyy-MM-dd HH:mm:ss", alarm_received_on));
            newMessage.put("alarm_received_by", alarm_received_by);
            newMessage.put("message", message);

            Log.i("Repository", newMessage.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(newMessage, 16);
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }

        SyncPlanning(false);
    }

    /**
     * Same as AcceptPlanning except for sync type 20. The local planning, found by original round
     * id, gets its delete date even if queueing the message failed.
     */
    public void RejectPlanning(long rid) {
        Date nu = new Date();
        try{
            JSONObject newMessage = new JSONObject();
            newMessage.put("user_id", getUserId());
            newMessage.put("planning_round_id", rid);
            newMessage.put("timestamp",  Helper.dateToString("yyyy-MM-dd HH:mm:ss", nu) );
            newMessage.put("message", "");

            Log.i("Repository", newMessage.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(newMessage, 20);
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }

        PlanningRound pr = getPlannedRoundbyOriginalRoundId(rid);
        if (pr != null)
        {
            // 24 hours are subtracted from now and the pattern then fixes the time to 00:00:00, so
            // at 14:00 the delete date is 00:00:00 of the previous day.
            pr.setDeleteDate(Helper.dateToString("yyyy-MM-dd 00:00:00", new Date(nu.getTime() - TimeUnit.DAYS.toMillis(1))));
            PlanningRoundDatasource prds = new PlanningRoundDatasource(getDatabase());
            prds.updateItem(pr.getId(), pr);
        } else {
            Log.e("Repository", "Unable to locate planning with id " + rid + " in database! Deleted date is not set");
        }

        SyncPlanning(false);
    }

    /**
     * Same as RejectPlanning except for sync type 25.
     */
    public void AcceptPlanning(long rid) {
        Date nu = new Date();
        try{
            JSONObject newMessage = new JSONObject();
            newMessage.put("user_id", getUserId());
            newMessage.put("planning_round_id", rid);
            newMessage.put("timestamp", Helper.dateToString("yyyy-MM-dd HH:mm:ss", nu) );
            newMessage.put("message", "");

            Log.i("Repository", newMessage.toString());

            //Store message in sync db.
            mDatabase.storeSyncObject(newMessage, 25);
        }catch(Exception e){
            Log.e("Repository", e.getMessage(), e);
        }

        PlanningRound pr = getPlannedRoundbyOriginalRoundId(rid);
        if (pr != null)
        {
            pr.setDeleteDate(Helper.dateToString("yyyy-MM-dd 00:00:00", new Date(nu.getTime() - TimeUnit.DAYS.toMillis(1))));
            PlanningRoundDatasource prds = new PlanningRoundDatasource(getDatabase());
            prds.updateItem(pr.getId(), pr);
        } else {
            Log.e("Repository", "Unable to locate planning with id " + rid + " in database! Deleted date is not set");
        }

        SyncPlanning(false);
    }

    public void storeAcceptedMessages(final List<Message> messages) {
        storeAcceptedMessages(messages, true);
    }

    /**
     * One type 9 object is stored per call, with an empty array when no message is both edited and
     * read. document_opened is always 0.
     */
    public void storeAcceptedMessages(final List<Message> messages, final boolean sync) {
        try {
            JSONArray confirmationIds = new JSONArray();
            for (final Message msg : messages) {
                //Only edited messages that have been read are confirmed.
                if (msg.getIsEdited() && (msg.getIsRead() == 1)) {
                    JSONObject message = new JSONObject();
                    message.put("message_id", msg.getmId());
                    message.put("user_id", getUserId());
                    message.put("vehicle_id", getVehicleId());
                    message.put("device_id", getDeviceId());
                    message.put("entry_date", msg.getDateRead());
                    message.put("message_read", msg.getIsRead());
                    message.put("document_opened", 0);
                    message.put("planning_accepted_status", msg.getPlanningAcceptedStatus());

                    confirmationIds.put(message);
                }
            }

            // Store all confirmations as one object.
            JSONObject group = new JSONObject();
            group.put("messages", confirmationIds);
            mDatabase.storeSyncObject(group, 9);

            //Sync when needed.
            if (sync) {
                requestQueueSync(false, false, true);
            }
        } catch (Exception e) {
        }
    }

    public void storeAcceptedMessage(final Message messages) {
        storeAcceptedMessage(messages, true);
    }

    /**
     * Wraps the single message in a list so it is sent as a one-item group.
     */
    public void storeAcceptedMessage(final Message messages, final boolean sync) {
        List<Message> list = new ArrayList<Message>();
        list.add(messages);
        storeAcceptedMessages(list, sync);
    }

    /**
     * -1 clears both planned round ids; values above -1 update visit history rows of planned round
     * 0, but only while the database is open. Values below -1 do neither, yet the event is posted
     * for every value.
     */
    public void setCurrentRoundId(final int id) {
        mCurrentRoundId = id;

        if (id == -1) {
            mPlannedRoundId = -1;
            mOriginalPlannedRoundId = -1;
        }

        if (id > -1) {
            Log.i("Repository", "Updating object visit history for planned round: 0  " + " with round_id : " + id);
            if (mDatabase != null && mDatabase.isOpen()) {
                mDatabase.updateObjectVisitHistoryWithRoundId(0, id);
            }
        }

        postMessage(new RoundChangeEvent(8, id));
        Log.i("Repository", "Current round id set to " + id);
    }

    /**
     * Visit history is updated before the id is stored, also for -1; a planned id of 0 or less
     * uses 0. mOriginalPlannedRoundId is only cleared here, never set, and a non-positive planned
     * id is still stored.
     */
    public void setCurrentRoundId(final int currentRoundId, final int plannedRoundId) {
        if (plannedRoundId > 0){
            Log.i("Repository", "Updating object visit history for planned round: " + plannedRoundId + "  with round_id : " + currentRoundId);
            mDatabase.updateObjectVisitHistoryWithRoundId(plannedRoundId, currentRoundId);
        }else {
            Log.i("Repository", "Updating object visit history for planned round: 0  " + " with round_id : " + currentRoundId);
            mDatabase.updateObjectVisitHistoryWithRoundId(0, currentRoundId);
        }

        mCurrentRoundId = currentRoundId;

        if (currentRoundId == -1) {
            mPlannedRoundId = -1;
            mOriginalPlannedRoundId = -1;
        } else {
            mCurrentRoundId = currentRoundId;
            mPlannedRoundId = plannedRoundId;
        }

        postMessage(new RoundChangeEvent(8, currentRoundId));
        Log.i("Repository", "Current round id set to " + currentRoundId);
    }

    public int countRequiredMessages(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countRequiredMessages(sevirityLevel, roundId);
    }

    public int countUnreadMessages(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countUnreadMessages(sevirityLevel, roundId);
    }

    public int countUnreadMessagesWithPlanning(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countUnreadMessagesWithPlanning(sevirityLevel, roundId);
    }

    public int countAllMessages(final int sevirityLevel, final int roundId) {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        return messageDatasource.countAllMessages(sevirityLevel, roundId);
    }

    public void resetRepeatedMessages() {
        MessageDatasource messageDatasource = new MessageDatasource(getDatabase());
        messageDatasource.resetRepeatedMessages();
    }
} // Class end.
