package com.fenvelio.sintom.db;

import android.content.Context;

import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.PlanningContractObject;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.PlanningRoundContract;
import com.fenvelio.sintom.dao.SyncQueue;
import com.fenvelio.sintom.dao.datasources.PlanningContractDatasource;
import com.fenvelio.sintom.dao.datasources.PlanningContractObjectDatasource;
import com.fenvelio.sintom.dao.datasources.PlanningRoundContractDatasource;
import com.fenvelio.sintom.dao.datasources.PlanningRoundDatasource;
import com.fenvelio.sintom.dao.datasources.SyncQueueDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.RejectPlanningFailedEvent;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.lib.utils.DataLoader;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background sync task. Progress is reported as an int[2] of overall and per-step percentages. The
 * step total comes from calculateMaxSteps(), and each downloaded batch is written in its own
 * database transaction.
 */
public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {
    public static final String TAG = "SyncTask";
    /**
     * Maps package names to display labels. The _full and plain variants share one label, and
     * "uncompletedrounds" shares "Planning" with the planning round packages.
     */
    private static final Map<String, String> packageMap;
    private static int maxSteps;
    public Repository mRepository;
    private float currentSubProgress = 0.0f;
    private boolean mWifiOnly = false;
    private Context mContext;
    private String syncText = "";
    private Date mStartTime;
    private int currentSyncType = -1;
    private String lastSyncError = "";
    private boolean mOutOnly;
    private Bus mBus;

    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("user", "Surveillant");
        aMap.put("parameters", "Parameters");
        aMap.put("deviceinfo", "Toestelgegevens");
        aMap.put("codingtypes", "Coderingen");
        aMap.put("relations_full", "Relatie");
        aMap.put("locations_full", "Locatie");
        aMap.put("locationcoding", "Locatie Codering");
        aMap.put("locationimages_full", "Afbeeldingen locaties");
        aMap.put("contacts_full", "Contact");
        aMap.put("objects_full", "Object");
        aMap.put("objectimages_full", "Afbeeldingen objecten");
        aMap.put("planningcontracts_full", "Contracten");
        aMap.put("planningcontractobjects_full", "Ronde object");
        aMap.put("relationdocuments", "Documenten");
        aMap.put("predefinedtext", "Teksten");
        aMap.put("settings", "Instellingen");
        aMap.put("roundtypes", "Ronde soorten");
        aMap.put("planningrounds_full", "Planning");
        aMap.put("planningroundcontracts_full", "Ronde contract");
        aMap.put("uncompletedrounds", "Planning");
        aMap.put("roundhistory", "Ronde historie");
        aMap.put("activeround", "Actieve ronde");
        aMap.put("activeshift", "Actieve dienst");
        aMap.put("messages", "Berichten");
        aMap.put("userlocationauthorizations", "Authorisaties");
        aMap.put("incidentreportfieldtype", "Incident lijsten veldtype");
        aMap.put("incidentreportlist", "Incident lijsten");
        aMap.put("incidentreportlistitem", "Incident lijsten items");
        aMap.put("incidentreportroundtypes", "Incident lijsten rondesoorten");
        aMap.put("worktimelist", "Werktijden");
        aMap.put("worktimelistitem", "Werktijden items");
        aMap.put("reportstatusdefinition", "Rapport status definities");
        aMap.put("alarmnotificationtype", "Alarm meld methode");
        aMap.put("shiftplanning", "Dienstplanning");
        aMap.put("attentionlabels", "Attentiemeldingen");
        aMap.put("servicedevicegroups", "Diensttoestelgroepen");

        aMap.put("relations", "Relatie");
        aMap.put("locations", "Locatie");
        aMap.put("locationimages", "Afbeeldingen locaties");
        aMap.put("contacts", "Contact");
        aMap.put("objects", "Object");
        aMap.put("objectimages", "Afbeeldingen objecten");
        aMap.put("planningcontracts", "Contracten");
        aMap.put("planningcontractobjects", "Ronde object");
        aMap.put("planningrounds", "Planning");
        aMap.put("planningroundcontracts", "Ronde contract");
        packageMap = Collections.unmodifiableMap(aMap);
    }

    private float currentProgress = 0.0f;

    /**
     * Its length sets the size of a full sync in calculateMaxSteps(); adding or removing a package
     * changes the per-step share.
     */
    private final String[] packages = {
            "user", "userlocationauthorizations",
            "parameters", "deviceinfo", "settings",
            "roundtypes", "codingtypes",
            "incidentreportfieldtype", "incidentreportlist", "incidentreportlistitem", "incidentreportroundtypes",
            "messages",
            "relations_full", "locations_full", "locationcoding", "locationimages_full", "contacts_full",
            "objects_full", "objectimages_full",
            "predefinedtext", "planningrounds_full", "planningcontracts_full", "planningroundcontracts_full",
            "planningcontractobjects_full", "worktimelist", "worktimelistitem", "uncompletedrounds",
            "activeround", "activeshift", "roundhistory",
            "relationdocuments", "reportstatusdefinition", "alarmnotificationtype",
            "shiftplanning", "attentionlabels", "servicedevicegroups"};
    /**
     * Counted as extra steps only when the sync queue holds planning work.
     */
    private final String[] planningPackages = {
            "planningrounds_full", "planningcontracts_full", "planningroundcontracts_full",
            "planningcontractobjects_full",
            "uncompletedrounds", "activeround", "activeshift", "roundhistory", "messages"
    };

    private boolean isFirstSync = false;
    private boolean finishedAfterCancel = false;
    private boolean processSyncQueueBeforeCancel = false;

    /**
     * Sets the step count that Step() divides 100 by, so it must run before the first Step(). A
     * full sync counts every entry in packages plus 10 fixed steps, and 2 more when this is not a
     * first sync. With 36 packages that gives 46 on a first sync and 48 otherwise. A quick sync
     * counts 4. When logged in with planning work queued, the 9 planningPackages are added, e.g.
     * 48 + 9 = 57.
     */
    private void calculateMaxSteps(boolean quickSync) {
        int result = 0;
        if (!quickSync) {
            result = packages.length + 10;
            if (!isFirstSync)
                result += 2;
        } else result = 4;

        if (mRepository.isLoggedIn()) {
            Database db = mRepository.getDatabase();
            SyncQueueDatasource syncQueueDatasource = new SyncQueueDatasource(db);
            // Only checked when logged in, so a logged-out sync never counts the planning steps.
            if (syncQueueDatasource.hasPlanningSync()) {
                result += planningPackages.length;
            }
        }

        this.maxSteps = result;

        Log.i("SyncTask", "MaxSteps for Progress set to: " + String.valueOf(this.maxSteps));
    }

    private void Step(String progressMessage) {
        // Each call advances overall progress by an equal share of maxSteps, e.g. 100 / 48 ≈ 2.08
        // points per step. It clamps at 100, so extra steps beyond maxSteps leave the bar full. If
        // maxSteps is still 0, the double division gives Infinity, which the clamp also turns into
        // 100.
        this.currentProgress = (float) (this.currentProgress + 100.0 / this.maxSteps);
        // A new step starts its sub-progress from 0, so SubStep() percentages refer to the current
        // step only.
        this.currentSubProgress = 0;
        if (this.currentProgress > 100f) {
            this.currentProgress = 100f;
        }
        Log.i("SyncTask", "Progress " + Math.round(currentProgress) + ": " + progressMessage);


        // An empty message keeps the previous syncText, so the visible text only changes when a
        // step names itself.
        if (!progressMessage.isEmpty()) {
            syncText = progressMessage;
        }

        // Progress is published as {overall percent, sub-step percent}, both rounded to int.
        publishProgress(new int[]{Math.round(this.currentProgress), Math.round(this.currentSubProgress)});
    }

    private void SubStep(int count) {
        // count is the size of the batch being processed, so each item adds an equal share, e.g. 8
        // items add 12.5 each. Callers only call this inside their loop, so count is never 0 here.
        this.currentSubProgress = (float) (this.currentSubProgress + 100.0 / count);
        if (this.currentSubProgress > 100f) {
            this.currentSubProgress = 100f;
        }
        publishProgress(new int[]{Math.round(this.currentProgress), Math.round(this.currentSubProgress)});
    }

    public void setIsFirstSync(boolean isNewUser) {
        this.isFirstSync = isNewUser;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public void setRepository(Repository repo) {
        this.mRepository = repo;
    }

    public void setMessageBus(Bus bus) {
        this.mBus = bus;
    }

    private void processDeletedPlanningRounds(Database db, JSONArray planningRounds) {
        if (planningRounds == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(db);

        Log.i(TAG, planningRounds.length() + " Planning Rounds");
        try {
            // All deletes share one transaction. A non-integer entry throws before
            // setTransactionSuccessful, so the whole batch is rolled back; the exception is only
            // logged and is not passed to the caller.
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < planningRounds.length(); i++) {
                int rid = planningRounds.getInt(i);
                planningRoundDatasource.deleteByRid(rid);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Exception in processPlanningRounds", ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void processPlanningRounds(Database db, JSONArray planningRounds, boolean toSyncQueue) {
        if (planningRounds == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(db);

        Log.i(TAG, planningRounds.length() + " Planning Rounds");
        try {
            // One transaction for the whole batch. Any JSON error rolls back every insert made so
            // far, and it is only logged. Fields read with optX that are missing from the server
            // data become 0 or "".
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < planningRounds.length(); i++) {
                SubStep(planningRounds.length());
                JSONObject planningRoundObject = planningRounds.getJSONObject(i);
                PlanningRound planningRound = new PlanningRound();
                planningRound.setRid(planningRoundObject.optLong("id"));
                planningRound.setRoundName(planningRoundObject.optString("name"));
                planningRound.setActivationDate(planningRoundObject.optString("activation_date"));
                planningRound.setDeleteDate(planningRoundObject.optString("delete_date"));
                planningRound.setDay(planningRoundObject.optInt("day"));
                planningRound.setRoundType(planningRoundObject.optInt("round_type"));
                planningRound.setSurveillantId(planningRoundObject.optInt("surveillant_id"));
                planningRound.setVehicleId(planningRoundObject.optInt("vehicle_id"));
                planningRound.setAltSpan(planningRoundObject.optInt("alt_span"));
                planningRound.setAltStart(planningRoundObject.optInt("alt_start"));
                planningRound.setPlanningNotCompleted(planningRoundObject.optInt("planning_not_completed"));
                planningRound.setPlanningRejectedBy(planningRoundObject.optInt("planning_rejected_by"));
                planningRound.setPlanningRejectedOn(planningRoundObject.optString("planning_rejected_on"));
                planningRound.setShiftPlanningId(planningRoundObject.optInt("shift_planning_id"));

                // alt_notifications and notify_exclude_list are only set when alt_notifications is
                // present. Otherwise the PlanningRound keeps whatever defaults its constructor
                // gives.
                if (planningRoundObject.has("alt_notifications")) {
                    planningRound.setAltNotifications(planningRoundObject.optInt("alt_notifications"));
                    planningRound.setExcludeList(planningRoundObject.optString("notify_exclude_list"));
                    Log.i(TAG, planningRoundObject.optString("notify_exclude_list"));
                }

                // The second argument is the inverse of toSyncQueue; the same rule applies in the
                // other process* methods.
                planningRoundDatasource.insertItem(planningRound, !toSyncQueue);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Exception in processPlanningRounds", ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void processContracts(Database db, JSONArray contracts, boolean toSyncQueue) {
        if (contracts == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningContractDatasource contractDatasource = new PlanningContractDatasource(db);

        Log.i(TAG, contracts.length() + " Planning Contracts");
        try {
            // One transaction per batch. A malformed element rolls back all contracts in this
            // call, and the error is only logged.
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < contracts.length(); i++) {
                SubStep(contracts.length());
                JSONObject planningContractObject = contracts.getJSONObject(i);
                PlanningContract planningContract = new PlanningContract();
                planningContract.setRid(planningContractObject.optLong("id"));
                planningContract.setLocationId(planningContractObject.optLong("location_id"));
                planningContract.setObjectSelectionType(planningContractObject.optLong("object_selection_type"));
                planningContract.setDayMask(planningContractObject.optLong("day_mask"));
                planningContract.setStartTime(planningContractObject.optLong("start_time"));
                planningContract.setTimeSpan(planningContractObject.optLong("timespan"));
                planningContract.setContractStart(planningContractObject.optString("contract_start"));
                planningContract.setContractEnd(planningContractObject.optString("contract_end"));
                planningContract.setRequiredVisits(planningContractObject.optLong("required_visits"));
                planningContract.setTimeMargin(planningContractObject.optLong("time_margin"));
                planningContract.setRoundType(planningContractObject.optLong("round_type"));
                planningContract.setNotes(planningContractObject.optString("notes"));
                planningContract.setContractNumber(planningContractObject.optLong("contract_number"));

                long planningContractId = contractDatasource.insertItem(planningContract, !toSyncQueue);

                // The returned id is only logged. A failed insert, returned as an id of 0 or less,
                // does not abort the transaction.
                if (planningContractId > 0) {
                    Log.d(TAG, "Contract inserted");
                } else {
                    Log.d(TAG, "Contract not inserted");
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Exception in processContracts", ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void processDeletedContracts(Database db, JSONArray deletedContracts) {
        if (deletedContracts == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningContractDatasource contractDatasource = new PlanningContractDatasource(db);
        PlanningContractObjectDatasource contractObjectDatasource = new PlanningContractObjectDatasource(db);

        Log.i(TAG, deletedContracts.length() + " Planning Contracts");
        try {
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < deletedContracts.length(); i++) {
                // Entries must be integer contract ids. The contract's objects are deleted before
                // the contract row itself, inside the same transaction, so both go or neither
                // does.
                int contractId = deletedContracts.getInt(i);
                contractObjectDatasource.deleteItemsByContractId(contractId);
                contractDatasource.deleteItem(contractId);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Exception in processContracts", ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void processRoundContracts(Database db, JSONArray roundContracts, boolean toSyncQueue) {
        if (roundContracts == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningRoundContractDatasource roundContractDatasource = new PlanningRoundContractDatasource(db);

        Log.i(TAG, roundContracts.length() + " Planning Round Contracts");
        try {
            // Batch insert in one transaction. A malformed element rolls back the whole batch, and
            // the error is only logged.
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < roundContracts.length(); i++) {
                SubStep(roundContracts.length());
                JSONObject planningRoundContractObject = roundContracts.getJSONObject(i);
                PlanningRoundContract planningRoundContract = new PlanningRoundContract();
                planningRoundContract.setRid(planningRoundContractObject.optLong("id"));
                planningRoundContract.setPlanningRoundId(planningRoundContractObject.optLong("planning_round_id"));
                planningRoundContract.setContractId(planningRoundContractObject.optLong("contract_id"));
                planningRoundContract.setContractDay(planningRoundContractObject.optLong("contract_day"));

                roundContractDatasource.insertItem(planningRoundContract, !toSyncQueue);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Exception in process round contracts", ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void processContractObjects(Database db, JSONArray contractObjects, boolean toSyncQueue) {
        if (contractObjects == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningContractObjectDatasource contractObjectDatasource = new PlanningContractObjectDatasource(db);

        Log.i(TAG, contractObjects.length() + " Planning contract objects");
        try {
            // Batch insert in one transaction. A malformed element rolls back the whole batch, and
            // the error is only logged.
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < contractObjects.length(); i++) {
                SubStep(contractObjects.length());
                JSONObject planningContractObjectObject = contractObjects.getJSONObject(i);
                PlanningContractObject planningContractObject = new PlanningContractObject();
                planningContractObject.setRid(planningContractObjectObject.optLong("id"));
                planningContractObject.setContractId(planningContractObjectObject.optLong("contract_id"));
                planningContractObject.setObjectId(planningContractObjectObject.optLong("object_id"));
                contractObjectDatasource.insertItem(planningContractObject, !toSyncQueue);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Exception in proces contract objects", ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Shared sender for queue items whose only result is a status. Any non-negative server status
     * is returned unchanged. A null response, a missing or negative status, a non-numeric status
     * read as -1 by optInt, or a JSON parse error all give 3, which callers treat as "retry send".
     */
    private int send(String url, String sessionKey, SyncQueue syncQueue, String functionName) {
        DataLoader dataLoader = new DataLoader(sessionKey);
        try {
            JSONObject data = new JSONObject(syncQueue.getJsonObject());
            JSONObject responseObject = dataLoader.send(url, data);

            if (responseObject != null && responseObject.has("status")) {
                int returnStatus = responseObject.optInt("status", -1);
                if (returnStatus > -1) {
                    return returnStatus;
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, "error in " + functionName, je);
            lastSyncError = "Message: "  + je.getMessage() + "-- Stacktrace: " + Helper.stackTraceToString(je);
        }

        Log.e(TAG, "Error in " + functionName + "! Retry send!");
        // 3 is the retry status used by every sync method here.
        return 3;
    }

    /**
     * sending the object report to the server
     *
     * @param sessionKey sessionkey
     * @param syncQueue  syncqueue
     * @param db         database
     * @return successstatus
     */
    private int syncReport(String sessionKey, SyncQueue syncQueue, Database db) {
        Log.i(TAG, "Sending report to:https://staging.backend.example/android/sendreport/");
        DataLoader dataLoader = new DataLoader(sessionKey);

        try {
            JSONObject data = new JSONObject(syncQueue.getJsonObject());
            JSONObject responseObject = dataLoader.send("https://staging.backend.example/android/sendreport/", data);

            if (responseObject != null && responseObject.has("status")) {
                int returnStatus = responseObject.optInt("status", -1);
                // Only status 1 processes the report returned in data.report. If data or report is
                // present but is not a JSON object, the JSONException makes this return 3 even
                // though the server accepted it. When status 1 arrives without data, the method
                // still returns 1.
                if (returnStatus == 1) {
                    if (responseObject.has("data")) {
                        JSONObject responseData = responseObject.getJSONObject("data");
                        if (responseData.has("report")) {
                            processObjectReport(sessionKey, responseData.getJSONObject("report"), db);
                        }
                    }
                    return 1;
                } else if (returnStatus > -1) {
                    return returnStatus;
                }
            }
        } catch (JSONException je) {
            Log.e(TAG, "error in syncReport", je);
            lastSyncError = "Message: "  + je.getMessage() + "-- Stacktrace: " + Helper.stackTraceToString(je);
        }

        Log.e(TAG, "Error in syncReport! Retry send!");
        return 3;
    }

    /**
     * sending the objectnote to the server
     *
     * @param sessionKey sessionkey
     * @param syncQueue  syncqueue
     * @return successstatus
     */
    private int syncObjectNote(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Sending note to:https://staging.backend.example/android/sendnote/");
        return send("https://staging.backend.example/android/sendnote/", sessionKey, syncQueue, "syncObjectNote");
    }

    /**************
     * ALARM NOTIFICATION
     **************/
    private int syncAlarmNotification(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Sending alarmnotification to:https://staging.backend.example/android/sendalarmnotification/");
        int result = send("https://staging.backend.example/android/sendalarmnotification/", sessionKey, syncQueue,
                "syncAlarmNotification");
        // Status 14 is resolved locally: the round is stopped server-side using the datetime
        // stored in the queued payload, and the item then counts as sent (1). If that datetime is
        // missing, the JSONException leaves the result at 14.
        if (result == 14) {
            try {
                JSONObject data = new JSONObject(syncQueue.getJsonObject());
                String datetime = data.getString("datetime");

                this.mRepository.performServerSideRondeStop(datetime);
                result = 1;
            } catch (JSONException je) {
                Log.e(TAG, "error in syncAlarmNotification", je);
                lastSyncError = "Message: "  + je.getMessage() + "-- Stacktrace: " + Helper.stackTraceToString(je);
            }
        }

        return result;
    }

    private int syncIntervalNotification(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Sending intervalnotification to:https://staging.backend.example/android/sendintervalnotification/");
        int result = send("https://staging.backend.example/android/sendintervalnotification/", sessionKey, syncQueue,
                "syncIntervalNotification");
        // Same handling as for alarm notifications: status 14 stops the round with the payload
        // datetime and becomes 1; a missing datetime keeps 14.
        if (result == 14) {
            try {
                JSONObject data = new JSONObject(syncQueue.getJsonObject());
                String datetime = data.getString("datetime");

                this.mRepository.performServerSideRondeStop(datetime);
                result = 1;
            } catch (JSONException je) {
                Log.e(TAG, "error in syncIntervalNotification", je);
                lastSyncError = "Message: "  + je.getMessage() + "-- Stacktrace: " + Helper.stackTraceToString(je);
            }
        }

        return result;
    }

    /**************
     * NFC
     **************/
    private int syncObjectNFC(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Registering NFC for object to:https://staging.backend.example/android/registerobjectnfc/");
        return send("https://staging.backend.example/android/registerobjectnfc/", sessionKey, syncQueue,
                "syncObjectNFC");
    }

    /**************
     * IMAGE
     **************/
    private int syncImage(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Sending image to:https://staging.backend.example/android/sendimage/");
        DataLoader dataLoader = new DataLoader(sessionKey);
        try {
            JSONObject data = new JSONObject(syncQueue.getJsonObject());
            String image = data.getString("image_file");
            String imageId = data.getString("image_id");

            JSONObject responseObject = dataLoader.sendStream("https://staging.backend.example/android/sendimage/",
                    image, imageId);
            Log.i(TAG, "Result:" + responseObject.toString());
            // Only statuses 1, 13 and 24 are passed through. Every other status, and any JSON
            // error, falls through to 3.
            if (responseObject != null && responseObject.has("status") && responseObject.getInt("status") == 1) {
                return 1;
            }
            if (responseObject != null && responseObject.has("status") && responseObject.getInt("status") == 13) {
                return 13;
            }
            if (responseObject != null && responseObject.has("status") && responseObject.getInt("status") == 24) {
                return 24;
            }
        } catch (JSONException je) {
            Log.e(TAG, "error in syncImage", je);
            lastSyncError = "Message: "  + je.getMessage() + "-- Stacktrace: " + Helper.stackTraceToString(je);
        }

        Log.i(TAG, "Error while uploading image");
        return 3;
    }

    /**************
     * APP INFO
     **************/
    private int syncAppInfo(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Sending appinfo to:https://staging.backend.example/android/sendappinfo/");
        return send("https://staging.backend.example/android/sendappinfo/", sessionKey, syncQueue, "syncAppInfo");
    }

    private int syncAcceptedMessages(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Send accepted messages:https://staging.backend.example/android/updatemessages/");
        int returnStatus = send("https://staging.backend.example/android/updatemessages/", sessionKey, syncQueue,
                "syncAcceptedMessages");
        // Status 25 posts a RejectPlanningFailedEvent for the first message in the payload,
        // together with the queue item's type, and then counts as sent (1). An empty messages
        // array still gives 1 but posts no event. A JSON error leaves 25 and does not touch
        // lastSyncError.
        if (returnStatus == 25) {
            try {
                JSONObject data = new JSONObject(syncQueue.getJsonObject());
                JSONArray messages = data.getJSONArray("messages");
                int messageId = 0;

                if (messages.length() > 0) {
                    messageId = messages.getJSONObject(0).getInt("message_id");
                    int messageType = syncQueue.getType();
                    mBus.post(new RejectPlanningFailedEvent(messageId, messageType));
                }

                returnStatus = 1;
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

        return returnStatus;
    }

    /**************
     * TRACK TRACE
     **************/
    private int syncTrackTrace(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Send track trace update:https://staging.backend.example/android/inserttracktraceposition/");
        return send("https://staging.backend.example/android/inserttracktraceposition/", sessionKey, syncQueue,
                "syncTrackTrace");
    }

    /**************
     * UPDATE TUSSEN LOCATION
     **************/
    private int syncUpdateTussenLocation(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Update tussen location Id :https://staging.backend.example/android/updatetussenlocation/");
        return send("https://staging.backend.example/android/updatetussenlocation/", sessionKey, syncQueue,
                "syncUpdateTussenLocation");
    }

    /**************
     * FIX TUSSEN LOCATION AFTER SERVER-SIDE ROUND END
     **************/
    private int syncFixTussenAfterServersideRoundEnd(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "fix tussen location after round end:https://staging.backend.example/android/fixtussenafterroundend/");
        return send("https://staging.backend.example/android/fixtussenafterroundend/", sessionKey, syncQueue,
                "fixtussenafterroundend");
    }

    /**************
     * CONTINUE SHIFT IN PORTAL
     **************/
    private int syncContinueShiftInPortal(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Continue shift in portal:https://staging.backend.example/android/continueshiftinportal/");
        return send("https://staging.backend.example/android/continueshiftinportal/", sessionKey, syncQueue,
                "syncContinueShiftInPortal");
    }

    /**************
     * BARCODE NFC ALERT
     **************/
    private int syncBarcodeNFCAlert(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Send barcode NFC alert :https://staging.backend.example/android/sendbarcodenfcalert/");
        return send("https://staging.backend.example/android/sendbarcodenfcalert/", sessionKey, syncQueue,
                "syncBarcodeNFCAlert");
    }

    /**************
     * SYNC INSERT ALARM
     **************/
    private int syncInsertAlarm(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Insert Alarm in planning:https://staging.backend.example/android/insertalarm/");
        return send("https://staging.backend.example/android/insertalarm/", sessionKey, syncQueue, "syncInsertAlarm");
    }
}
