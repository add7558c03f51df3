package com.fenvelio.sintom.db;

import android.content.Context;

import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.SyncQueue;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.RejectPlanningFailedEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads queued sync items to the server one by one and turns each handler's result code into a
 * queue status. Handlers return 1 for done, 3 or -1 for retry, 9 for already processed, and 13, 21
 * or 27 to stop the run. A few other codes also stop the round server side.
 */
public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {

    private Bus mBus;
    private Context mContext;
    public Repository mRepository;
    private float currentSubProgress = 0;
    private int currentSyncType = -1;
    private Date mStartTime;
    /**
     * Error text of the item being processed. It is reset before each item and stored with the
     * item when it is marked for retry.
     */
    private String lastSyncError = "";


    /**
     * Status 25 becomes a RejectPlanningFailedEvent and result 1, so the item leaves the queue
     * while listeners handle the rejection. If the payload has no readable planning_round_id, 25
     * is returned as is. processSyncQueue has no branch for 25, so the item's status is then left
     * unchanged.
     */
    private int syncRejectPlanning(String realHost, SyncQueue queueItem) {
        Log.i("SyncTask", "Reject planning:https://sync-server.example/android/rejectplanning/");

        int retval = send("https://sync-server.example/android/rejectplanning/", realHost, queueItem,"syncRejectPlanning");
        if(retval==25) {
            try {
                JSONObject jsonObject = new JSONObject(queueItem.getJsonObject());
                long planningRoundId = jsonObject.getLong("planning_round_id");
                mBus.post(new RejectPlanningFailedEvent(planningRoundId, queueItem.getType()));
                return 1;
            } catch (JSONException e) {
                Log.e("SyncTask", e.getMessage(), e);
            }

        }
        return retval;
    }


    private int syncUnAssignUser(String realHost, SyncQueue queueItem){
        Log.i("SyncTask", "Remove user from app:https://sync-server.example/android/unassignuserfromapp/");
        int localized = send("https://sync-server.example/android/unassignuserfromapp/", realHost, queueItem,"syncUnAssignUser");
        return localized;
    }

    private int syncShiftReport(String realHost, SyncQueue queueItem){
        Log.i("SyncTask", "Sending shift report to:https://sync-server.example/android/sendshiftreport/");
        int localized = send("https://sync-server.example/android/sendshiftreport/", realHost, queueItem,"syncShiftReport");
        return localized;
    }

    private int syncWorkTimeResult(String realHost, SyncQueue queueItem){
        Log.i("SyncTask", "Sending work time result to:https://sync-server.example/android/sendworktimeresult/");
        int localized = send("https://sync-server.example/android/sendworktimeresult/", realHost, queueItem,"syncWorkTimeResult");
        return localized;
    }

    /**
     * Returns 1 on status 1 even when data carries no shift id, and 13 on server timeout. Any
     * other outcome returns 3, including a payload or response that is not valid JSON.
     */
    private int syncShift(String realHost, SyncQueue queueItem){
        Log.i("SyncTask", "Sending shift to:https://sync-server.example/android/sendshift/");
        DataLoader dataLoader = new DataLoader(realHost);
        try {
            JSONObject json = new JSONObject( queueItem.getJsonObject());
            // json now holds the response; the request payload is not used after this point.
            json = dataLoader.send("https://sync-server.example/android/sendshift/", json);
            if (json !=null) {
                Log.i("SyncTask", "Result:" + json.toString());
                if (json.has("status") && json.getInt("status") == 1) {
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");
                        if(data.has("shift_id")
                                && data.has("guid")) {
                            // An invalid guid throws IllegalArgumentException, which is not caught
                            // here. It reaches processSyncQueue, where the item is retried.
                            UUID guid = UUID.fromString(data.getString("guid"));
                            mRepository.SetCurrentShiftId(guid, data.getInt("shift_id"));
                        }
                    }
                return 1;
                }
            }
            if(json != null && json.has("status") && json.getInt("status")==13)
                return 13;
        } catch (JSONException e) {
            Log.e("SyncTask", "error in sendShift", e);
            lastSyncError = "Message: " + e.getMessage() + "-- Stacktrace: " +  Helper.stackTraceToString(e);
        }
        Log.i("SyncTask", "Error while uploading shift marking for retry");
        return 3;
    }


    /**
     * Returns 1 when the scan was accepted or the server ended the round (14, 15, 25), and 9 when
     * the server already had this scan. Returns 13 on timeout, -1 on an unexpected exception and 3
     * otherwise; both -1 and 3 lead to a retry.
     */
    private int syncBarcodeScan(String realHost, SyncQueue queueItem){
        Log.i("SyncTask", "Sending barcode to:https://sync-server.example/android/sendbarcode/");
        DataLoader dataLoader = new DataLoader(realHost);
        try {
            JSONObject json = new JSONObject( queueItem.getJsonObject());
            JSONObject jsonResult = dataLoader.send("https://sync-server.example/android/sendbarcode/", json);
            if (jsonResult !=null) {
                Log.i("SyncTask", "Result:" + jsonResult.toString());
                if (jsonResult.has("status") && jsonResult.getInt("status")==1) {
                    if (jsonResult.has("data")){
                        JSONObject data = jsonResult.getJSONObject("data");
                        // -1 means the response is not tied to an app round, so the round update
                        // below applies to whatever round is current.
                        int app_round_id = -1;
                        if(data.has("app_round_id")){
                            app_round_id = data.getInt("app_round_id");
                        }
                        if (data.has("round_id")){
                            int round_id = data.getInt("round_id");
                            // Stays 0 when planned_round_id is missing or not an integer. Parse
                            // errors are ignored so they do not fail the whole scan.
                            int planned_round_id = 0;
                            if(data.has("planned_round_id")) {
                                try {
                                    planned_round_id = data.getInt("planned_round_id");
                                } catch (Exception e) {}
                            }

                            // Only a response for the current app round, or for none, may set the
                            // current round. The last else covers a mismatched app_round_id as
                            // well as a round_id of 0 or below -1, and clears the round.
                            if (round_id > 0 && (app_round_id==-1 || app_round_id == mRepository.getCurrentInternalRoundId())) {
                                PlanningRound pr = mRepository.getPlannedRoundbyOriginalRoundId(planned_round_id);
                                long oldRonde = mRepository.getCurrentRoundId();
                                if(pr != null)
                                    this.mRepository.setCurrentRoundId(round_id, (int) pr.getId());
                                else
                                    this.mRepository.setCurrentRoundId(round_id, 0);
                                if(data.has("round_type")) {
                                    this.mRepository.setCurrentRoundTypeId(data.getInt("round_type"));
                                }
                                // performRondeChange runs only when the round id actually changed,
                                // so repeated scans in the same round do not trigger it.
                                if(oldRonde != mRepository.getCurrentRoundId()){
                                    this.mRepository.performRondeChange();
                                }
                            }else if(round_id == -1 && (app_round_id==-1 || app_round_id == mRepository.getCurrentInternalRoundId())){
                                // round_id -1 for the current app round clears the round without
                                // calling performRondeChange.
                                this.mRepository.setCurrentRoundId(-1);
                            } else {
                                long oldRonde = mRepository.getCurrentRoundId();
                                this.mRepository.setCurrentRoundId(-1);
                                if(oldRonde != mRepository.getCurrentRoundId()){
                                    this.mRepository.performRondeChange();
                                }
                            }
                        }
                        if (data.has("scan_id")){
                            long scan_id = data.getLong("scan_id");
                            // scan_id is stored even when no round detail with the given uuid
                            // exists.
                            mRepository.setLastScanId(scan_id);
                            if (data.has("uuid")) {
                                RoundDetailDatasource roundDetailDatasource = new RoundDetailDatasource(mRepository.getDatabase());
                                RoundDetail roundDetail = roundDetailDatasource.getItemByGuid(UUID.fromString(data.getString("uuid")));
                                if(roundDetail != null ){
                                    roundDetail.setScanId(scan_id);
                                    roundDetailDatasource.updateItem(roundDetail.getId(), roundDetail);
                                }
                            }
                        }
                    }
                    return 1;
                }
            }

            // Statuses 14, 15 and 25 mean the round ended on the server. Each stops it locally
            // with its own reason (none, 10, 15) and returns 1 so the scan leaves the queue.
            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==14) {
                // The stop time comes from the sent payload, not from the response. A missing
                // datetime throws JSONException, which ends in the retry result 3.
                String dateTime = json.getString("datetime");
                mRepository.performServerSideRondeStop(dateTime);
                return 1;
            }


            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==15) {
                String dateTime = json.getString("datetime");
                mRepository.performServerSideRondeStop(dateTime, 10);
                return 1;
            }

            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==25) {
                String dateTime = json.getString("datetime");
                mRepository.performServerSideRondeStop(dateTime, 15);
                return 1;
            }

            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==13)
                return 13;

            //Check if sync item was already processed..
            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status") == 9){
                //fill in the round ids of the stored current round if they are still unset

                if (jsonResult.has("data")){
                    JSONObject data = jsonResult.getJSONObject("data");
                    int app_round_id = -1;
                    if(data.has("app_round_id")){
                        app_round_id = data.getInt("app_round_id");
                    }
                    // Without an app round id the server's round ids cannot be matched to a stored
                    // round and are dropped.
                    if(app_round_id>-1) {
                        int round_id = 0;
                        int planned_round_id = 0;
                        if (data.has("round_id")) {
                            round_id = data.getInt("round_id");
                            if (data.has("planned_round_id")) {
                                try {
                                    planned_round_id = data.getInt("planned_round_id");
                                } catch (Exception e) {
                                }
                            }
                        }
                        CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(mRepository.getDatabase());

                        CurrentRound currentRound = currentRoundDatasource.getItem(app_round_id);

                        // Round ids that are already set are kept. A response without round_id
                        // writes 0 and 0, which leaves the round id unset.
                        if (currentRound != null && currentRound.getRoundId() == 0) {
                            currentRound.setRoundId(round_id);
                            currentRound.setPlannedRoundId(planned_round_id);
                            currentRoundDatasource.updateItem(app_round_id, currentRound);
                        }
                    }
                }
                return 9;
            }

        } catch (JSONException e) {
            Log.e("SyncTask", "error in syncBarcodeScan", e);
            lastSyncError = "Message: " + e.getMessage() + "-- Stacktrace: " +  Helper.stackTraceToString(e);

        } catch (Exception e) {
            Log.e("SyncTask", "Unexpected error in syncBarcodeScan", e);
            lastSyncError = "Message: " + e.getMessage() + "-- Stacktrace: " +  Helper.stackTraceToString(e);
            return -1;
        }

        Log.i("SyncTask", "Error while uploading barcode marking for retry");
        return 3;
    }


    /**
     * Returns false only when the repository or its database is unavailable. Once processing
     * starts it returns true, even if an exception ended it.
     */
    private boolean processSyncQueue(String realHost){
        Step("Processing SYNC queue");
        Log.d("SyncTask", "Processing SYNC queue");
        try{
            if(mRepository == null) {
                Log.d("SyncTask", "Unable to get repository");
                return false;
            }
            Database db = mRepository.getDatabase();
            if(db ==null){
                Log.d("SyncTask", "Unable to get database");
                return false;
            }
            if(db.getDatabase()==null){
                Log.d("SyncTask", "Unable to get SQLite database");
                return false;
            }
            SyncQueueDatasource syncQueueDatasource = new SyncQueueDatasource(db);
            int requeued = syncQueueDatasource.requeueItems();
            Log.i("SyncTask", requeued + "  items requeued");
            // requeueItems runs before the list is read, so items it requeues are part of the
            // first pass.
            List<SyncQueue> syncQueues = syncQueueDatasource.getUnSynchronizedItems(mRepository.getConfig().getClientId());
            Iterator<SyncQueue> queueIterator = syncQueues.iterator();
            int totalItems = syncQueues.size();
            int itemSucceeded = 0;
            int itemsFailed = 0;
            int itemsForRetry = 0;
            int loopCount = 0;
            // The queue is reread after each pass, and a run makes at most three passes. Example:
            // after pass 1 loopCount is 1, after pass 2 it is 2, after pass 3 it is 3, and the
            // loop ends even if items remain.
            int resetLoopCount = 3;
            boolean exit = false;
            while(!exit) {
                if (syncQueues.isEmpty()) {
                    Log.d("SyncTask", "Sync queue is empty");
                    break;
                }
                while (queueIterator.hasNext()  && (!exit)) {
                    SyncQueue syncQueueItem = queueIterator.next();
                    // Items of another client are skipped without a status change, so they stay in
                    // the queue.
                    if(syncQueueItem.getClientId() != mRepository.getConfig().getClientId()){
                        Log.i("SyncTask", "Sync queue item (" + syncQueueItem.getId() + ") with other client_id is not synced");
                        continue;
                    }
                    lastSyncError="";
                    Log.d("SyncTask", "Processing item: " + syncQueueItem.getId() + ", type:" + syncQueueItem.getType());
                    currentSyncType = syncQueueItem.getType();
                    int localized = -1;
                    // send the item to the server by its type
                    try {
                        switch (syncQueueItem.getType()) {
                            case 1: //report list
                                localized = syncReport(realHost, syncQueueItem, db);
                                break;
                            case 2: //handled as a retry
                                // Type 2 is never sent; -1 retries it with its retry count raised.
                                localized = -1;
                                break;
                            case 3: //object note
                                localized = syncObjectNote(realHost, syncQueueItem);
                                break;
                            case 4: //image
                                localized = syncImage(realHost, syncQueueItem);
                                break;
                            case 5: //barcode
                                localized = syncBarcodeScan(realHost, syncQueueItem);
                                break;
                            case 6: //syncIntervalNotification
                                localized = syncIntervalNotification(realHost, syncQueueItem);
                                break;
                            case 27: //syncAlarmNotification
                                localized = syncAlarmNotification(realHost, syncQueueItem);
                                break;
                            case 7: //syncObjectNFC
                                localized = syncObjectNFC(realHost, syncQueueItem);
                                break;
                            case 11: //trackTrace
                                localized = syncTrackTrace(realHost, syncQueueItem);
                                break;
                            case 22: //update tussen location
                                localized = syncUpdateTussenLocation(realHost, syncQueueItem);
                                break;
                            case 26: //Barcode NFC Alert
                                localized = syncBarcodeNFCAlert(realHost, syncQueueItem);
                                break;
                            case 24: //syncReportHistory
                                localized = syncReportHistory(realHost, syncQueueItem, db);
                                break;
                            case 0: //Update app info
                                localized = syncAppInfo(realHost, syncQueueItem);
                                break;
                            case 9: //accept message
                                localized = syncAcceptedMessages(realHost, syncQueueItem);
                                break;
                            case 19: //push shift item
                                localized = syncShift(realHost, syncQueueItem);
                                break;
                            case 20: //push plan reject
                                localized = syncRejectPlanning(realHost, syncQueueItem);
                                break;
                            case 29: //continue shift in portal
                                localized = syncContinueShiftInPortal(realHost, syncQueueItem);
                                break;
                            case 18: //push work time result
                                localized = syncWorkTimeResult(realHost, syncQueueItem);
                                break;
                            case 14: //push shift report
                                localized = syncShiftReport(realHost, syncQueueItem);
                                break;
                            case 8: //unassign user from app
                                localized = syncUnAssignUser(realHost, syncQueueItem);
                                break;
                            case 16: // insert alarm
                                localized = syncInsertAlarm(realHost, syncQueueItem);
                                break;
                            case 17: // planning packages
                                localized = syncPlanningPackages(realHost, syncQueueItem, db);
                                if (localized == 1) {

                                    // Stores the run's start time (mStartTime) as yyyyMMddHHmmss,
                                    // not the moment this item finished.
                                    Config config = Repository.getInstance(mContext).getConfig();
                                    String planRefreshed = Helper.dateToString("yyyyMMddHHmmss", mStartTime);

                                    config.setLastPlanningSynchronized(planRefreshed);
                                    config.store();
                                }
                                break;
                            case 28: //fix open tussenstops after serverside round end
                                localized = syncFixTussenAfterServersideRoundEnd(realHost, syncQueueItem);
                                break;
                            default:
                                // Unknown types get 2 and are marked status 3 below.
                                localized = 2;
                        }
                    } catch(Exception ex){
                        Log.e("SyncTask", "Error proccessing SyncQueueItem with id " + syncQueueItem.getId(), ex);
                        lastSyncError = "Message: " + ex.getMessage() + "-- Stacktrace: " + Helper.stackTraceToString(ex);
                        // An exception from a handler turns into a retry instead of ending the
                        // run.
                        localized = -1;
                    }
                    // if success then clear from queue else retry later
                    if (localized != -1) {
                        // Codes with no branch below, such as 25, leave the item's status
                        // untouched.
                        if (localized == 1) {
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                            itemSucceeded++;
                        } else if ((localized == 0) || (localized == 2) || (localized == 24) || (localized == 16)|| (localized == 17)|| (localized == 22)|| (localized == 4)|| (localized == 26)) {
                            if(localized == 0) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), -1);
                                itemsFailed++;
                            } else if(localized==2) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 3);
                                itemsFailed++;
                            } else if(localized == 24) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 2);
                                itemsFailed++;
                            }else if(localized == 16) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("", 11);
                                // exit is not set here, so the current pass goes on over the
                                // remaining items.
                                cancel(true);
                            }else if(localized == 17) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("", 12);
                                cancel(true);
                            }else if(localized == 22) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("",12);
                                cancel(true);
                            }else if(localized == 4) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("",16);
                                cancel(true);
                            }else if(localized == 26) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("",17);
                                cancel(true);
                            }
                        }  else if (localized == 3) {
                            // Same handling as -1 below: status 0, retry count plus one, and this
                            // item's error text.
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0, syncQueueItem.getRetryCount()+1, lastSyncError);
                            itemsForRetry++;
                        } else if (localized == 9){ //already processed on the server
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 4);
                            itemsFailed++;
                        } else if (localized == 13){ //Server timeout, try later
                            // 13, 21 and 27 leave the item at status 0 without raising its retry
                            // count, and end the run after this item.
                            mRepository.setNetworkTimedout();
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                            itemsFailed++;
                            cancel(true);
                            exit=true;
                        } else if (localized == 21){ //Unathorized, try later
                            mRepository.setNetwork(false, new Date(), 21);
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                            itemsFailed++;
                            cancel(true);
                            exit=true;
                        } else if (localized == 27){ //try later
                            mRepository.setNetwork(false, new Date(), 27);
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                            itemsFailed++;
                            cancel(true);
                            exit=true;
                        }

                    } else {
                        syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0, syncQueueItem.getRetryCount()+1, lastSyncError);
                        itemsForRetry++;

                    }
                    // Skipped after a stop code, so setNetwork(true) does not overwrite the
                    // network state set above. It runs for failed and retried items too.
                    if(!exit) {
                        mRepository.setNetwork(true, new Date(), 1);
                        SubStep(totalItems);
                    }
                }
                // The cleanup and reread also run after a stop code; exit then ends the outer
                // loop.
                syncQueueDatasource.removeSynchronizedItems();
                syncQueues = syncQueueDatasource.getUnSynchronizedItems(mRepository.getConfig().getClientId());
                if (!syncQueues.isEmpty()){
                    loopCount++;
                    queueIterator = syncQueues.iterator();
                    totalItems = syncQueues.size();
                    // Progress restarts for each pass, counted against the new total.
                    currentSubProgress = 0;
                }
                if (loopCount >= resetLoopCount){
                    exit = true;
                }

            }
            Log.i("SyncTask", "Sync completed, " + itemSucceeded + " items succeeded, " + itemsFailed + " items failed, marked for retry: " +itemsForRetry );



        } catch (Exception ex){
            // setSynchronizing(false) is called only on this path, and true is still returned.
            mRepository.setSynchronizing(false);
            Log.e("SyncTask", "Exception while synchronizing data: ", ex);
        }
        Step("Processing SYNC queue");
        return true;
    }

}
