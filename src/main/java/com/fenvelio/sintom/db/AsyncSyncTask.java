/*
 * Runs one two-way synchronisation between the local encrypted database and the server as a
 * background task. doInBackground first gets a token. It then works through the local sync queue,
 * sending each item by its type and recording the outcome on the item. Unless the run is
 * queue-only, it downloads every data package page by page into the database, optionally downloads
 * images, and runs the queue a second time. Progress is tracked in the shared fields
 * currentProgress, currentSubProgress, maxSteps and syncText, which Step and SubStep advance and
 * onProgressUpdate posts on the bus. Cancellation is shared state: network failures call cancel,
 * and every long loop checks isCancelled to stop early.
 */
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
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.RoundDetail;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.RoundDetailDatasource;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;
import com.fenvelio.sintom.dao.CodingTypes;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.IncidentReportListReportAnswer;
import com.fenvelio.sintom.dao.ObjectReport;
import com.fenvelio.sintom.dao.ObjectReportImage;
import com.fenvelio.sintom.dao.datasources.CodingTypesDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListAnswerDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListReportAnswerDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectReportDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectReportImageDatasource;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.LocationCoding;
import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.dao.PredefinedText;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.datasources.ContactDatasource;
import com.fenvelio.sintom.dao.datasources.LocationCodingDatasource;
import com.fenvelio.sintom.dao.datasources.LocationDatasource;
import com.fenvelio.sintom.dao.datasources.LocationImageDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectImageDatasource;
import com.fenvelio.sintom.dao.datasources.PredefinedTextDatasource;
import com.fenvelio.sintom.dao.datasources.RelationDatasource;
import com.fenvelio.sintom.dao.datasources.RelationDocumentDatasource;
import com.fenvelio.sintom.dao.datasources.SettingDatasource;
import com.fenvelio.sintom.dao.RelationDocument;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;
import com.fenvelio.sintom.dao.datasources.ShiftDatasource;
import com.fenvelio.sintom.dao.AlarmNotificationType;
import com.fenvelio.sintom.dao.AttentionLabel;
import com.fenvelio.sintom.dao.IncidentReportFieldType;
import com.fenvelio.sintom.dao.IncidentReportList;
import com.fenvelio.sintom.dao.IncidentReportListItem;
import com.fenvelio.sintom.dao.IncidentReportRoundtypes;
import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.dao.ReportStatusDefinition;
import com.fenvelio.sintom.dao.ServiceDeviceGroup;
import com.fenvelio.sintom.dao.ServiceDeviceGroupItem;
import com.fenvelio.sintom.dao.UserLocationAuthorization;
import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.dao.datasources.AlarmNotificationTypeDatasource;
import com.fenvelio.sintom.dao.datasources.AttentionLabelDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportFieldTypeDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListItemDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportRoundtypesDatasource;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.dao.datasources.ReportStatusDefinitionDatasource;
import com.fenvelio.sintom.dao.datasources.ServiceDeviceGroupDatasource;
import com.fenvelio.sintom.dao.datasources.ServiceDeviceGroupItemDatasource;
import com.fenvelio.sintom.dao.datasources.UserLocationAuthorizationDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListItemDatasource;
import java.util.ArrayList;
import android.Manifest;
import android.os.Build;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.datasources.ShiftPlanningDatasource;
import com.fenvelio.sintom.events.SyncStatusEvent;
import com.fenvelio.sintom.lib.utils.Crypto;
import java.io.FileOutputStream;
import javax.crypto.SecretKey;

/**
 * The String parameter of doInBackground is the last-sync timestamp text, or null for a full first
 * download, and the result is always null. Progress travels as an int pair of main and sub
 * percentages. The context and repository setters must be called before execution, because
 * onPreExecute and the download code use them without null checks. Only the bus is checked for
 * null before use.
 */
public class AsyncSyncTask extends AsyncTaskExecutorService<String, int[], String> {
    /**
     * Log tag used by the planning helpers and the report sender. Most other log calls in this
     * class pass the same text as a literal.
     */
    public static final String TAG = "SyncTask";
    /**
     * Maps each package name to the label that Step stores in syncText. Step calls isEmpty on that
     * label, so every name in packages and planningPackages needs an entry here or Step throws a
     * NullPointerException. The keys without the _full suffix are not part of either array.
     */
    private static final Map<String, String> packageMap;
    /**
     * Total number of Step calls expected for the run. It is static, so every instance of the task
     * shares it and the last calculateMaxSteps call wins. A value of zero would make Step add
     * Infinity, which the clamp in Step turns into 100.
     */
    private static int maxSteps;
    /**
     * Repository that supplies the database, config, token, network state and current round and
     * shift state. It is public and is also set through setRepository.
     */
    public Repository mRepository;
    /**
     * Progress within the current main step, from 0 to 100. SubStep raises it and Step resets it
     * to 0, so each main step starts a fresh sub bar.
     */
    private float currentSubProgress = 0.0f;
    /**
     * downloadPartialSyncPackages overwrites this from the user config just before it decides on
     * image downloads, so a value set through setWifiOnly only lasts until then.
     */
    private boolean mWifiOnly = false;
    /**
     * Used for image cache paths, the connectivity service, permission checks and Config lookups.
     * It must be set before doInBackground runs.
     */
    private Context mContext;
    /**
     * Last non-empty label passed to Step. onProgressUpdate sends it with every progress event, so
     * the text stays on the last named step while sub progress moves.
     */
    private String syncText = "";
    /**
     * Captured at the start of doInBackground before any request. It is stored, formatted as
     * yyyyMMddHHmmss, as the last sync and last planning sync, including by queue type 17.
     */
    private Date mStartTime;
    /**
     * Type code sent with each SyncStatusEvent. It is -1 when idle, -5 after a failed permission
     * check, the queue item's type while that item is handled, and 10 during package download.
     * onPostExecute and onCancelled reset it to -1.
     */
    private int currentSyncType = -1;
    /**
     * Error text of the latest failure. It is cleared before each queue item and saved onto the
     * item when the item is marked for retry, so the stored text belongs to that item only.
     */
    private String lastSyncError = "";
    /**
     * When true the run only processes the queue. calculateMaxSteps uses the short count of 4, and
     * doInBackground skips package downloads and the second queue pass.
     */
    private boolean mOutOnly;
    /**
     * Receives every SyncStatusEvent and RejectPlanningFailedEvent. All posts are wrapped in a
     * null check because the task may run without a bus.
     */
    private Bus mBus;

    static {
        // The labels are filled into a mutable map and wrapped as unmodifiable at the end of the
        // block, so no code can change them at runtime.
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

        // Labels for names without the _full suffix. The shown download code only requests names
        // from packages and planningPackages.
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

    /**
     * Progress of the whole run, from 0 to 100. Step advances it, Step clamps it at 100 and
     * onPreExecute resets it.
     */
    private float currentProgress = 0.0f;

    /**
     * Package names downloaded in this order by downloadPartialSyncPackages. There are 36 entries,
     * so a full run counts 36 steps for them. The order matters. activeround, uncompletedrounds
     * and roundhistory look up planned rounds by their server id, so planningrounds_full comes
     * before them. They also look up objects by barcode or id, so objects_full comes earlier too.
     * Every name here has a case in processPartialSyncData.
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
     * Subset that syncPlanningPackages fetches in one request for queue type 17. Its length, 9, is
     * added to maxSteps when such an item is queued, matching the one Step that
     * syncPlanningPackages takes per entry.
     */
    private final String[] planningPackages = {
            "planningrounds_full", "planningcontracts_full", "planningroundcontracts_full",
            "planningcontractobjects_full",
            "uncompletedrounds", "activeround", "activeshift", "roundhistory", "messages"
    };

    /**
     * Set through setIsFirstSync. It is separate from the full-sync flag passed down as first or
     * fullSync, which is true only when doInBackground receives a null parameter. When true, round
     * parameters are reset during active round handling, checkAndStopShift clears the stored shift
     * guid instead of stopping, and the second queue pass is skipped.
     */
    private boolean isFirstSync = false;
    /**
     * Set at the very end of doInBackground if the task was cancelled by then, and read through
     * isFinishedAfterCancel.
     */
    private boolean finishedAfterCancel = false;
    /**
     * Set by the two-argument cancel. While true, isCancelledBeforeQueue reports false, so a
     * cancelled task still gets a token and runs its first queue pass. The download part stops
     * because it checks isCancelled directly.
     */
    private boolean processSyncQueueBeforeCancel = false;

    /**
     * Works out maxSteps from the fixed Step calls of a run. A queue-only run counts 4: the
     * data-loader step, the two steps inside processSyncQueue and the queue-processed step. A full
     * run counts one step per package plus 10 fixed steps: data loader, two queue steps, queue
     * processed, Images, two per image check method and Finished. Two more are added for the
     * second queue pass when this is not a first sync. Example: 36 packages, not a first sync and
     * a planning item queued gives 36 + 10 + 2 + 9 = 57.
     */
    private void calculateMaxSteps(boolean quickSync) {
        int result = 0;
        if (!quickSync) {
            result = packages.length + 10;
            if (!isFirstSync)
                result += 2;
        } else result = 4;

        // A planning item in the queue makes syncPlanningPackages take one Step per planning
        // package, so those steps are counted only when one is present. The queue is read only for
        // a logged-in user.
        if (mRepository.isLoggedIn()) {
            Database db = mRepository.getDatabase();
            SyncQueueDatasource syncQueueDatasource = new SyncQueueDatasource(db);
            if (syncQueueDatasource.hasPlanningSync()) {
                result += planningPackages.length;
            }
        }

        this.maxSteps = result;

        Log.i("SyncTask", "MaxSteps for Progress set to: " + String.valueOf(this.maxSteps));
    }

    /**
     * Advances main progress by one share of 100 and starts a new sub bar. Example: with maxSteps
     * 48 each call adds about 2.083, so the 24th call reaches 50. The clamp matters because some
     * paths, such as one Step per processed report in checkObjectReportImageDownloads, take more
     * steps than maxSteps counted.
     */
    private void Step(String progressMessage) {
        this.currentProgress = (float) (this.currentProgress + 100.0 / this.maxSteps);
        this.currentSubProgress = 0;
        if (this.currentProgress > 100f) {
            this.currentProgress = 100f;
        }
        Log.i("SyncTask", "Progress " + Math.round(currentProgress) + ": " + progressMessage);


        // An empty label keeps the previous text on screen. A null label, from a package name
        // missing in packageMap, would throw here.
        if (!progressMessage.isEmpty()) {
            syncText = progressMessage;
        }

        // Both values are rounded to whole percentages before publishing. onProgressUpdate
        // receives them together with the current syncText.
        publishProgress(new int[]{Math.round(this.currentProgress), Math.round(this.currentSubProgress)});
    }

    /**
     * Adds an equal share of the sub bar per item. Example: with count 3 the published values are
     * 33, 67 and 100 after rounding. Callers invoke it inside their loops with the array length,
     * so count is at least 1 whenever it runs.
     */
    private void SubStep(int count) {
        this.currentSubProgress = (float) (this.currentSubProgress + 100.0 / count);
        if (this.currentSubProgress > 100f) {
            this.currentSubProgress = 100f;
        }
        publishProgress(new int[]{Math.round(this.currentProgress), Math.round(this.currentSubProgress)});
    }

    /**
     * Marks the run as the first for a new user. This does not by itself clear data; only a null
     * doInBackground parameter does.
     */
    public void setIsFirstSync(boolean isNewUser) {
        this.isFirstSync = isNewUser;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Must be set before execute, because onPreExecute calls setSynchronizing on it without a null
     * check.
     */
    public void setRepository(Repository repo) {
        this.mRepository = repo;
    }

    /**
     * Optional. Without a bus no progress, status or reject events are posted, and the rest of the
     * sync still runs.
     */
    public void setMessageBus(Bus bus) {
        this.mBus = bus;
    }

    /**
     * Deletes the planning rounds whose server ids are listed in the array, all in one
     * transaction. If any entry fails, setTransactionSuccessful is skipped and endTransaction
     * rolls back every deletion of this batch. A null array or database does nothing.
     */
    private void processDeletedPlanningRounds(Database db, JSONArray planningRounds) {
        if (planningRounds == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(db);

        Log.i(TAG, planningRounds.length() + " Planning Rounds");
        try {
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < planningRounds.length(); i++) {
                // getInt throws for an entry that is not numeric. That aborts the whole batch
                // through the catch below and rolls it back.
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

    /**
     * Turns each server object into a PlanningRound and inserts it, all in one transaction. The
     * opt getters give 0 or an empty string for missing fields instead of failing. The second
     * insertItem argument is the inverse of toSyncQueue, and callers pass their full-sync flag as
     * toSyncQueue. Any exception rolls back the whole batch and is only logged.
     */
    private void processPlanningRounds(Database db, JSONArray planningRounds, boolean toSyncQueue) {
        if (planningRounds == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningRoundDatasource planningRoundDatasource = new PlanningRoundDatasource(db);

        Log.i(TAG, planningRounds.length() + " Planning Rounds");
        try {
            sqLiteDatabase.beginTransaction();
            for (int i = 0; i < planningRounds.length(); i++) {
                // SubStep runs before the item is processed, so the sub bar reaches 100 as the
                // last item starts.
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

                // The notification fields are set only when alt_notifications is present.
                // Otherwise the new PlanningRound keeps whatever defaults its class gives these
                // fields.
                if (planningRoundObject.has("alt_notifications")) {
                    planningRound.setAltNotifications(planningRoundObject.optInt("alt_notifications"));
                    planningRound.setExcludeList(planningRoundObject.optString("notify_exclude_list"));
                    Log.i(TAG, planningRoundObject.optString("notify_exclude_list"));
                }

                planningRoundDatasource.insertItem(planningRound, !toSyncQueue);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "Exception in processPlanningRounds", ex);
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Same pattern as processPlanningRounds, for planning contracts. Each object is mapped with
     * opt getters and inserted inside one transaction, with the inverse of the full-sync flag as
     * the second insertItem argument.
     */
    private void processContracts(Database db, JSONArray contracts, boolean toSyncQueue) {
        if (contracts == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningContractDatasource contractDatasource = new PlanningContractDatasource(db);

        Log.i(TAG, contracts.length() + " Planning Contracts");
        try {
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

                // The returned id is only logged. A non-positive id does not stop the batch or
                // roll it back.
                long planningContractId = contractDatasource.insertItem(planningContract, !toSyncQueue);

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

    /**
     * For each listed contract id, its contract objects are deleted before the contract itself, so
     * no contract-object rows are left pointing to a removed contract. All deletions share one
     * transaction and roll back together on any exception.
     */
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

    /**
     * Inserts planning-round-to-contract links in one transaction. Each link carries the round id,
     * contract id and contract day taken from the server object.
     */
    private void processRoundContracts(Database db, JSONArray roundContracts, boolean toSyncQueue) {
        if (roundContracts == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningRoundContractDatasource roundContractDatasource = new PlanningRoundContractDatasource(db);

        Log.i(TAG, roundContracts.length() + " Planning Round Contracts");
        try {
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

    /**
     * Inserts contract-to-object links in one transaction. A failure in any item rolls back all
     * links of this batch.
     */
    private void processContractObjects(Database db, JSONArray contractObjects, boolean toSyncQueue) {
        if (contractObjects == null || db == null) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = db.getDatabase();
        PlanningContractObjectDatasource contractObjectDatasource = new PlanningContractObjectDatasource(db);

        Log.i(TAG, contractObjects.length() + " Planning contract objects");
        try {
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
     * Used by most queue types. It parses the stored JSON text, posts it with the session key, and
     * returns the server's status when the reply has one that is 0 or higher. It returns 3, which
     * processSyncQueue treats as retry later, when the reply is null, has no status, has a
     * negative status or the stored JSON cannot be parsed. Only the parse failure fills
     * lastSyncError. Exceptions other than JSONException reach processSyncQueue, which turns them
     * into -1.
     */
    private int send(String url, String sessionKey, SyncQueue syncQueue, String functionName) {
        DataLoader dataLoader = new DataLoader(sessionKey);
        try {
            JSONObject data = new JSONObject(syncQueue.getJsonObject());
            JSONObject responseObject = dataLoader.send(url, data);

            if (responseObject != null && responseObject.has("status")) {
                // optInt falls back to -1 for a status that is not a number, so such a reply also
                // ends in the retry value 3.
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
        // Unlike send, a status of 1 also stores the report the server returns through
        // processObjectReport, which may download its images. Other non-negative statuses are
        // passed back unchanged, and anything else gives 3.
        Log.i(TAG, "Sending report to:https://staging.backend.example/android/sendreport/");
        DataLoader dataLoader = new DataLoader(sessionKey);

        try {
            JSONObject data = new JSONObject(syncQueue.getJsonObject());
            JSONObject responseObject = dataLoader.send("https://staging.backend.example/android/sendreport/", data);

            if (responseObject != null && responseObject.has("status")) {
                int returnStatus = responseObject.optInt("status", -1);
                if (returnStatus == 1) {
                    if (responseObject.has("data")) {
                        JSONObject responseData = responseObject.getJSONObject("data");
                        // processObjectReport catches its own exceptions, so a malformed report
                        // body does not change the returned 1 and the queue item is still marked
                        // done.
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
        // Thin wrapper over send. The server status is returned as is, or 3 when no usable status
        // came back.
        Log.i(TAG, "Sending note to:https://staging.backend.example/android/sendnote/");
        return send("https://staging.backend.example/android/sendnote/", sessionKey, syncQueue, "syncObjectNote");
    }

    /**************
     * ALARM NOTIFICATION
     **************/
    private int syncAlarmNotification(String sessionKey, SyncQueue syncQueue) {
        // A status of 14 is turned into a local server-side round stop using the datetime stored
        // in the queued item, and is then counted as 1, done. If that datetime cannot be read, 14
        // is returned, and processSyncQueue has no branch for 14, so the item's status is not
        // changed in this pass.
        Log.i(TAG, "Sending alarmnotification to:https://staging.backend.example/android/sendalarmnotification/");
        int result = send("https://staging.backend.example/android/sendalarmnotification/", sessionKey, syncQueue,
                "syncAlarmNotification");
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

    /**
     * Same handling as syncAlarmNotification: 14 stops the local round at the queued datetime and
     * becomes 1.
     */
    private int syncIntervalNotification(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Sending intervalnotification to:https://staging.backend.example/android/sendintervalnotification/");
        int result = send("https://staging.backend.example/android/sendintervalnotification/", sessionKey, syncQueue,
                "syncIntervalNotification");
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
        // Wrapper over send. processSyncQueue maps the returned status through its table of result
        // codes.
        Log.i(TAG, "Registering NFC for object to:https://staging.backend.example/android/registerobjectnfc/");
        return send("https://staging.backend.example/android/registerobjectnfc/", sessionKey, syncQueue,
                "syncObjectNFC");
    }

    /**************
     * IMAGE
     **************/
    private int syncImage(String sessionKey, SyncQueue syncQueue) {
        // Reads the file path and image id from the queued JSON and streams the file. STATUS_OK
        // gives 1. The timeout status gives 13, which stops the queue. The file-not-found status
        // gives 24, which processSyncQueue stores as status 2 and counts as failed instead of
        // retrying. Anything else gives 3.
        Log.i(TAG, "Sending image to:https://staging.backend.example/android/sendimage/");
        DataLoader dataLoader = new DataLoader(sessionKey);
        try {
            JSONObject data = new JSONObject(syncQueue.getJsonObject());
            String image = data.getString("image_file");
            String imageId = data.getString("image_id");

            JSONObject responseObject = dataLoader.sendStream("https://staging.backend.example/android/sendimage/",
                    image, imageId);
            Log.i(TAG, "Result:" + responseObject.toString());
            if (responseObject != null && responseObject.has("status") && responseObject.getInt("status") == Repository.STATUS_OK) {
                return 1;
            }
            if (responseObject != null && responseObject.has("status") && responseObject.getInt("status") == Repository.STATUS_CONNECTION_TIMED_OUT) {
                return 13;
            }
            if (responseObject != null && responseObject.has("status") && responseObject.getInt("status") == Repository.STATUS_FILE_NOT_FOUND) {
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
        // Wrapper over send for queue type 0.
        Log.i(TAG, "Sending appinfo to:https://staging.backend.example/android/sendappinfo/");
        return send("https://staging.backend.example/android/sendappinfo/", sessionKey, syncQueue, "syncAppInfo");
    }

    /**
     * A status of 25 posts RejectPlanningFailedEvent with the first queued message's message_id
     * and the item's type, then counts the item as done. Example: queued messages [{message_id:
     * 71}] and a reply of 25 post the event for 71 and return 1. An empty messages array posts
     * nothing but still returns 1.
     */
    private int syncAcceptedMessages(String sessionKey, SyncQueue syncQueue) {
        Log.i(TAG, "Send accepted messages:https://staging.backend.example/android/updatemessages/");
        int returnStatus = send("https://staging.backend.example/android/updatemessages/", sessionKey, syncQueue,
                "syncAcceptedMessages");
        if (returnStatus == 25) {
            try {
                JSONObject data = new JSONObject(syncQueue.getJsonObject());
                JSONArray messages = data.getJSONArray("messages");
                // Stays 0 only when the array is empty, in which case no event is posted.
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
        // Wrapper over send for queue type 11.
        Log.i(TAG, "Send track trace update:https://staging.backend.example/android/inserttracktraceposition/");
        return send("https://staging.backend.example/android/inserttracktraceposition/", sessionKey, syncQueue,
                "syncTrackTrace");
    }

    /**************
     * UPDATE TUSSEN LOCATION
     **************/
    private int syncUpdateTussenLocation(String sessionKey, SyncQueue syncQueue) {
        // Wrapper over send for queue type 22.
        Log.i(TAG, "Update tussen location Id :https://staging.backend.example/android/updatetussenlocation/");
        return send("https://staging.backend.example/android/updatetussenlocation/", sessionKey, syncQueue,
                "syncUpdateTussenLocation");
    }

    /**************
     * FIX TUSSEN LOCATION AFTER SERVER-SIDE ROUND END
     **************/
    private int syncFixTussenAfterServersideRoundEnd(String sessionKey, SyncQueue syncQueue) {
        // Wrapper over send for queue type 28. The last argument is only the name used in log
        // lines.
        Log.i(TAG, "fix tussen location after round end:https://staging.backend.example/android/fixtussenafterroundend/");
        return send("https://staging.backend.example/android/fixtussenafterroundend/", sessionKey, syncQueue,
                "fixtussenafterroundend");
    }

    /**************
     * CONTINUE SHIFT IN PORTAL
     **************/
    private int syncContinueShiftInPortal(String sessionKey, SyncQueue syncQueue) {
        // Wrapper over send for queue type 29.
        Log.i(TAG, "Continue shift in portal:https://staging.backend.example/android/continueshiftinportal/");
        return send("https://staging.backend.example/android/continueshiftinportal/", sessionKey, syncQueue,
                "syncContinueShiftInPortal");
    }

    /**************
     * BARCODE NFC ALERT
     **************/
    private int syncBarcodeNFCAlert(String sessionKey, SyncQueue syncQueue) {
        // Wrapper over send for queue type 26.
        Log.i(TAG, "Send barcode NFC alert :https://staging.backend.example/android/sendbarcodenfcalert/");
        return send("https://staging.backend.example/android/sendbarcodenfcalert/", sessionKey, syncQueue,
                "syncBarcodeNFCAlert");
    }

    /**************
     * SYNC INSERT ALARM
     **************/
    private int syncInsertAlarm(String sessionKey, SyncQueue syncQueue) {
        // Wrapper over send for queue type 16.
        Log.i(TAG, "Insert Alarm in planning:https://staging.backend.example/android/insertalarm/");
        return send("https://staging.backend.example/android/insertalarm/", sessionKey, syncQueue, "syncInsertAlarm");
    }



    /**
     * A status of 25 posts RejectPlanningFailedEvent with the queued planning_round_id and the
     * item type, and returns 1. If that id cannot be read, 25 is returned unchanged, and
     * processSyncQueue has no branch for it.
     */
    private int syncRejectPlanning(String sessionKey, SyncQueue queueItem) {
        Log.i("SyncTask", "Reject planning:https://sync-server.example/android/rejectplanning/");

        int retval = send("https://sync-server.example/android/rejectplanning/", sessionKey, queueItem,"syncRejectPlanning");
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


    /**
     * Wrapper over send for queue type 8.
     */
    private int syncUnAssignUser(String sessionKey, SyncQueue queueItem){
        Log.i("SyncTask", "Remove user from app:https://sync-server.example/android/unassignuserfromapp/");
        return send("https://sync-server.example/android/unassignuserfromapp/", sessionKey, queueItem,"syncUnAssignUser");
    }

    /**
     * Wrapper over send for queue type 14.
     */
    private int syncShiftReport(String sessionKey, SyncQueue queueItem){
        Log.i("SyncTask", "Sending shift report to:https://sync-server.example/android/sendshiftreport/");
        return send("https://sync-server.example/android/sendshiftreport/", sessionKey, queueItem,"syncShiftReport");
    }

    /**
     * Wrapper over send for queue type 18.
     */
    private int syncWorkTimeResult(String sessionKey, SyncQueue queueItem){
        Log.i("SyncTask", "Sending work time result to:https://sync-server.example/android/sendworktimeresult/");
        return send("https://sync-server.example/android/sendworktimeresult/", sessionKey, queueItem,"syncWorkTimeResult");
    }

    /**
     * On STATUS_OK it records the server's shift id against the local shift guid when the reply
     * carries both shift_id and guid. It returns 1 whether or not that data is present. The
     * timeout status gives 13. Every other case, including a null reply, gives 3 so the item is
     * retried.
     */
    private int syncShift(String sessionKey, SyncQueue queueItem){
        Log.i("SyncTask", "Sending shift to:https://sync-server.example/android/sendshift/");
        DataLoader dataLoader = new DataLoader(sessionKey);
        try {
            JSONObject json = new JSONObject( queueItem.getJsonObject());
            json = dataLoader.send("https://sync-server.example/android/sendshift/", json);
            if (json !=null) {
                Log.i("SyncTask", "Result:" + json.toString());
                if (json.has("status") && json.getInt("status") == Repository.STATUS_OK) {
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");
                        if(data.has("shift_id")
                                && data.has("guid")) {
                            // UUID.fromString throws IllegalArgumentException for a malformed
                            // guid. Only JSONException is caught here, so that error reaches
                            // processSyncQueue and the item is retried with result -1.
                            UUID guid = UUID.fromString(data.getString("guid"));
                            mRepository.SetCurrentShiftId(guid, data.getInt("shift_id"));
                        }
                    }
                return 1;
                }
            }
            if(json != null && json.has("status") && json.getInt("status")==Repository.STATUS_CONNECTION_TIMED_OUT)
                return 13;
        } catch (JSONException e) {
            Log.e("SyncTask", "error in sendShift", e);
            lastSyncError = "Message: " + e.getMessage() + "-- Stacktrace: " +  Helper.stackTraceToString(e);
        }
        Log.i("SyncTask", "Error while uploading shift marking for retry");
        return 3;
    }


    /**
     * Sends one scan and applies the server's view of the current round. STATUS_OK can switch,
     * clear or keep the local round and records the scan id. Three statuses stop the local round
     * and count as done. The timeout gives 13. A duplicate gives 9 after filling in missing round
     * ids. Any other non-JSON exception gives -1, so the item is retried.
     */
    private int syncBarcodeScan(String sessionKey, SyncQueue queueItem){
        Log.i("SyncTask", "Sending barcode to:https://sync-server.example/android/sendbarcode/");
        DataLoader dataLoader = new DataLoader(sessionKey);
        try {
            JSONObject json = new JSONObject( queueItem.getJsonObject());
            JSONObject jsonResult = dataLoader.send("https://sync-server.example/android/sendbarcode/", json);
            if (jsonResult !=null) {
                Log.i("SyncTask", "Result:" + jsonResult.toString());
                if (jsonResult.has("status") && jsonResult.getInt("status")==Repository.STATUS_OK) {
                    if (jsonResult.has("data")){
                        JSONObject data = jsonResult.getJSONObject("data");
                        // -1 means the reply names no app round. The checks below treat that as
                        // matching whatever round is open locally.
                        int app_round_id = -1;
                        if(data.has("app_round_id")){
                            app_round_id = data.getInt("app_round_id");
                        }
                        if (data.has("round_id")){
                            int round_id = data.getInt("round_id");
                            int planned_round_id = 0;
                            if(data.has("planned_round_id")) {
                                try {
                                    planned_round_id = data.getInt("planned_round_id");
                                } catch (Exception e) {}
                            }

                            // A positive round id for the open app round is adopted. Example:
                            // app_round_id 5, current internal round 5, round_id 812 and
                            // planned_round_id 40 set the current round to 812. It is linked to
                            // the local planning row whose server id is 40, or to 0 when there is
                            // none.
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
                                // performRondeChange runs only when the current round id actually
                                // changed, so replies that repeat the known round do not trigger
                                // it.
                                if(oldRonde != mRepository.getCurrentRoundId()){
                                    this.mRepository.performRondeChange();
                                }
                            }else if(round_id == -1 && (app_round_id==-1 || app_round_id == mRepository.getCurrentInternalRoundId())){
                                this.mRepository.setCurrentRoundId(-1);
                            } else {
                                long oldRonde = mRepository.getCurrentRoundId();
                                this.mRepository.setCurrentRoundId(-1);
                                if(oldRonde != mRepository.getCurrentRoundId()){
                                    this.mRepository.performRondeChange();
                                }
                            }
                        }
                        // The scan id is stored as the last scan. With a uuid it is also written
                        // into the matching round detail, which processObjectReport later finds by
                        // scan id to attach a report guid.
                        if (data.has("scan_id")){
                            long scan_id = data.getLong("scan_id");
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

            // These three statuses stop the local round at the datetime of the queued scan and
            // count the item as done. Only the second argument of performServerSideRondeStop
            // differs: none, 10 and 15.
            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==Repository.STATUS_NO_ROUND_ACTIVE) {
                // json here is still the request that was sent, so the datetime is the scan's own
                // time, not the server's.
                String dateTime = json.getString("datetime");
                mRepository.performServerSideRondeStop(dateTime);
                return 1;
            }


            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==Repository.STATUS_PLANNING_STARTED_BY_OTHER) {
                String dateTime = json.getString("datetime");
                mRepository.performServerSideRondeStop(dateTime, 10);
                return 1;
            }

            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==Repository.STATUS_PLANNING_OUTDATED) {
                String dateTime = json.getString("datetime");
                mRepository.performServerSideRondeStop(dateTime, 15);
                return 1;
            }

            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status")==Repository.STATUS_CONNECTION_TIMED_OUT)
                return 13;

            //Check if sync item was already processed..
            if(jsonResult != null && jsonResult.has("status") && jsonResult.getInt("status") == Repository.STATUS_DUPLICATE_DATA){
                //fill in the round ids of the stored current round if they are still unset

                if (jsonResult.has("data")){
                    JSONObject data = jsonResult.getJSONObject("data");
                    int app_round_id = -1;
                    if(data.has("app_round_id")){
                        app_round_id = data.getInt("app_round_id");
                    }
                    // Only replies that name an app round of 0 or higher can be matched to a local
                    // current-round row.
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

                        // Round ids are written only while the local row still has round id 0, so
                        // an id already received is never overwritten.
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
     * Sends the pending queue items for this client and records each outcome. It always returns
     * true once repository and database are present, even after an exception, and takes exactly
     * two Steps, which calculateMaxSteps counts. Items go in up to three passes. After each pass
     * the finished items are removed and the rest are read again. Result codes map to stored item
     * statuses as follows: 1 done; 0 becomes -1; 2 becomes 3; 24 becomes 2; 9 becomes 4; 3 and -1
     * stay pending with the retry count raised. 13, 21 and 27 mark the network down, leave the
     * item pending and end the loop. 16, 17, 22, 4 and 26 stop the local round and cancel the
     * task.
     */
    private boolean processSyncQueue(String sessionKey){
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
            // requeueItems runs before the queue is read, so whatever it changes is seen by
            // getUnSynchronizedItems below. Its count is only logged.
            int requeued = syncQueueDatasource.requeueItems();
            Log.i("SyncTask", requeued + "  items requeued");
            List<SyncQueue> syncQueues = syncQueueDatasource.getUnSynchronizedItems(mRepository.getConfig().getClientId());
            Iterator<SyncQueue> queueIterator = syncQueues.iterator();
            int totalItems = syncQueues.size();
            int itemSucceeded = 0;
            int itemsFailed = 0;
            int itemsForRetry = 0;
            int loopCount = 0;
            // A pass ends when the iterator runs out. The loop stops when the queue is empty or
            // after three passes. Trace: after pass 1 loopCount is 1, after pass 2 it is 2, after
            // pass 3 it is 3 and exit is set.
            int resetLoopCount = 3;
            boolean exit = false;
            while(!exit) {
                if (syncQueues.isEmpty()) {
                    Log.d("SyncTask", "Sync queue is empty");
                    break;
                }
                while (queueIterator.hasNext()  && (!exit)) {
                    SyncQueue syncQueueItem = queueIterator.next();
                    // Items of another client are skipped without SubStep, so the sub bar can
                    // finish below 100 when such items are present.
                    if(syncQueueItem.getClientId() != mRepository.getConfig().getClientId()){
                        Log.i("SyncTask", "Sync queue item (" + syncQueueItem.getId() + ") with other client_id is not synced");
                        continue;
                    }
                    // Cleared per item so a retry only stores the error raised while sending this
                    // item.
                    lastSyncError="";
                    Log.d("SyncTask", "Processing item: " + syncQueueItem.getId() + ", type:" + syncQueueItem.getType());
                    // Makes the progress events carry the type of the item being sent.
                    currentSyncType = syncQueueItem.getType();
                    int result = -1;
                    // send the item to the server by its type
                    try {
                        switch (syncQueueItem.getType()) {
                            case 1: //report list
                                result = syncReport(sessionKey, syncQueueItem, db);
                                break;
                            // Type 2 is never sent. Giving -1 puts it back as pending with its
                            // retry count raised on every pass.
                            case 2: //handled as a retry
                                result = -1;
                                break;
                            case 3: //object note
                                result = syncObjectNote(sessionKey, syncQueueItem);
                                break;
                            case 4: //image
                                result = syncImage(sessionKey, syncQueueItem);
                                break;
                            case 5: //barcode
                                result = syncBarcodeScan(sessionKey, syncQueueItem);
                                break;
                            case 6: //syncIntervalNotification
                                result = syncIntervalNotification(sessionKey, syncQueueItem);
                                break;
                            case 27: //syncAlarmNotification
                                result = syncAlarmNotification(sessionKey, syncQueueItem);
                                break;
                            case 7: //syncObjectNFC
                                result = syncObjectNFC(sessionKey, syncQueueItem);
                                break;
                            case 11: //trackTrace
                                result = syncTrackTrace(sessionKey, syncQueueItem);
                                break;
                            case 22: //update tussen location
                                result = syncUpdateTussenLocation(sessionKey, syncQueueItem);
                                break;
                            case 26: //Barcode NFC Alert
                                result = syncBarcodeNFCAlert(sessionKey, syncQueueItem);
                                break;
                            case 24: //syncReportHistory
                                result = syncReportHistory(sessionKey, syncQueueItem, db);
                                break;
                            case 0: //Update app info
                                result = syncAppInfo(sessionKey, syncQueueItem);
                                break;
                            case 9: //accept message
                                result = syncAcceptedMessages(sessionKey, syncQueueItem);
                                break;
                            case 19: //push shift item
                                result = syncShift(sessionKey, syncQueueItem);
                                break;
                            case 20: //push plan reject
                                result = syncRejectPlanning(sessionKey, syncQueueItem);
                                break;
                            case 29: //continue shift in portal
                                result = syncContinueShiftInPortal(sessionKey, syncQueueItem);
                                break;
                            case 18: //push work time result
                                result = syncWorkTimeResult(sessionKey, syncQueueItem);
                                break;
                            case 14: //push shift report
                                result = syncShiftReport(sessionKey, syncQueueItem);
                                break;
                            case 8: //unassign user from app
                                result = syncUnAssignUser(sessionKey, syncQueueItem);
                                break;
                            case 16: // insert alarm
                                result = syncInsertAlarm(sessionKey, syncQueueItem);
                                break;
                            // On success the start time of this run becomes the last planning
                            // sync, so the next planning request asks only for changes after it.
                            // The config is taken from Repository.getInstance with the context.
                            case 17: // planning packages
                                result = syncPlanningPackages(sessionKey, syncQueueItem, db);
                                if (result == 1) {

                                    Config config = Repository.getInstance(mContext).getConfig();
                                    String planRefreshed = Helper.dateToString("yyyyMMddHHmmss", mStartTime);

                                    config.setLastPlanningSynchronized(planRefreshed);
                                    config.store();
                                }
                                break;
                            case 28: //fix open tussenstops after serverside round end
                                result = syncFixTussenAfterServersideRoundEnd(sessionKey, syncQueueItem);
                                break;
                            // Unknown types give 2, which is stored as status 3 and counted as
                            // failed, so they are not retried.
                            default:
                                result = 2;
                        }
                    } catch(Exception ex){
                        Log.e("SyncTask", "Error proccessing SyncQueueItem with id " + syncQueueItem.getId(), ex);
                        lastSyncError = "Message: " + ex.getMessage() + "-- Stacktrace: " + Helper.stackTraceToString(ex);
                        result = -1;
                    }
                    // if success then clear from queue else retry later
                    if (result != -1) {
                        if (result == 1) {
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                            itemSucceeded++;
                        } else if ((result == 0) || (result == 2) || (result == 24) || (result == 16)|| (result == 17)|| (result == 22)|| (result == 4)|| (result == 26)) {
                            if(result == 0) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), -1);
                                itemsFailed++;
                            } else if(result==2) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 3);
                                itemsFailed++;
                            } else if(result == 24) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 2);
                                itemsFailed++;
                            }else if(result == 16) {
                                // 16, 17 and 22 mark the item done, stop the local round with 11,
                                // 12 and 12, and cancel the task. exit stays false, so the current
                                // pass goes on, while later download work sees isCancelled.
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("", 11);
                                cancel(true);
                            }else if(result == 17) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("", 12);
                                cancel(true);
                            }else if(result == 22) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 1);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("",12);
                                cancel(true);
                            }else if(result == 4) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("",16);
                                cancel(true);
                            }else if(result == 26) {
                                syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                                itemSucceeded++;
                                mRepository.performServerSideRondeStop("",17);
                                cancel(true);
                            }
                        }  else if (result == 3) {
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0, syncQueueItem.getRetryCount()+1, lastSyncError);
                            itemsForRetry++;
                        } else if (result == 9){ //already processed on the server
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 4);
                            itemsFailed++;
                        } else if (result == 13){ //Server timeout, try later
                            mRepository.setNetworkTimedout();
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                            itemsFailed++;
                            cancel(true);
                            exit=true;
                        } else if (result == 21){ //Unathorized, try later
                            mRepository.setNetwork(false, new Date(), Repository.STATUS_NO_SECURE_CONNECTION);
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                            itemsFailed++;
                            cancel(true);
                            exit=true;
                        } else if (result == 27){ //try later
                            mRepository.setNetwork(false, new Date(), Repository.STATUS_CONNECTION_EXCEPTION);
                            syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0);
                            itemsFailed++;
                            cancel(true);
                            exit=true;
                        }

                    } else {
                        syncQueueDatasource.setQueueItemStatus(syncQueueItem.getId(), 0, syncQueueItem.getRetryCount()+1, lastSyncError);
                        itemsForRetry++;

                    }
                    // After every item that did not end the loop, the network is marked as working
                    // and the sub bar moves by one share of this pass's item count.
                    if(!exit) {
                        mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);
                        SubStep(totalItems);
                    }
                }
                // Finished items are removed before the queue is read again, so the next pass only
                // sees what is still pending.
                syncQueueDatasource.removeSynchronizedItems();
                syncQueues = syncQueueDatasource.getUnSynchronizedItems(mRepository.getConfig().getClientId());
                // A new pass restarts the iterator and the sub bar and counts one more loop.
                if (!syncQueues.isEmpty()){
                    loopCount++;
                    queueIterator = syncQueues.iterator();
                    totalItems = syncQueues.size();
                    currentSubProgress = 0;
                }
                if (loopCount >= resetLoopCount){
                    exit = true;
                }

            }
            Log.i("SyncTask", "Sync completed, " + itemSucceeded + " items succeeded, " + itemsFailed + " items failed, marked for retry: " +itemsForRetry );



        } catch (Exception ex){
            mRepository.setSynchronizing(false);
            Log.e("SyncTask", "Exception while synchronizing data: ", ex);
        }
        // Second of the two Steps this method takes, both counted in maxSteps.
        Step("Processing SYNC queue");
        return true;
    }

    /**
     * Downloads the report history of one object at one location since the item's last_update, and
     * stores each report through processObjectReport. If the stored JSON cannot be read, the
     * request uses 0 for both ids and "0" for the date. A non-OK status or a reply without data
     * still ends at return 1, so the item counts as done.
     */
    private int syncReportHistory(String authToken, SyncQueue syncQueueItem, Database database) {
        long customerId= 0;
        long customerLocationId= 0;
        String lastSyncDate = "";
        try {
            JSONObject jsonObjectUploadData = new JSONObject(syncQueueItem.getJsonObject());
            customerLocationId = jsonObjectUploadData.getLong("location_id");
            customerId = jsonObjectUploadData.getLong("object_id");
            lastSyncDate = jsonObjectUploadData.getString("last_update");
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage(), je);
        }

        // An empty date becomes "0". Otherwise the stored database date is reformatted to
        // yyyyMMddHHmmss for the request path.
        final String lastSyncDateText = lastSyncDate.isEmpty() ? "0" : Helper.databaseDateToString("yyyyMMddHHmmss", lastSyncDate);
        String url = "https://staging.service.example/android/" + "requestsyncreporthistory/" + "-" + "/" + customerLocationId + "/" + customerId + "/" + lastSyncDateText + "/";
        Log.i("SyncTask", "Partial sync URL: " + url);

        try {
            DataLoader dl = new DataLoader(authToken);
            JSONObject jsonData = dl.load(url);

            Log.i("SyncTask", "Finished downloading data");

            if (jsonData != null) {
                if (jsonData.getInt("status") == Repository.STATUS_OK) {

                    if (jsonData.has("data")) {
                        JSONObject jsonNodeData = jsonData.getJSONObject("data");
                        if (jsonNodeData.has("reporthistory")) {
                            JSONArray reports = jsonNodeData.getJSONArray("reporthistory");
                            if (reports == null) {
                                return -1;
                            }
                            Log.i("SyncTask", reports.length() + " reports for object: " + customerId);

                            int idx = 0;
                            // Each report gets one SubStep. processObjectReport catches its own
                            // errors, so one bad report does not stop the ones after it.
                            while (idx < reports.length()) {
                                SubStep(reports.length());
                                JSONObject jsonObjectReport = reports.getJSONObject(idx);
                                processObjectReport(authToken, jsonObjectReport, database);
                                idx++;
                            }
                        }
                    }
                }
            } else {
                return 3;
            }
        } catch (Exception e2) {
            Log.e("SyncTask", e2.getMessage() == null ? "Load data failed " : e2.getMessage(), e2);
            return 3;
        }
        // A missing response or a download or parse error returns 3, so the item is retried.
        return 1;
    }

    /**
     * Stores one server report with its incident answer sets and image rows, starts downloading
     * that report's images, and links the report guid onto the round detail with the same scan id.
     * Nothing runs in a transaction. If a required key is missing, getX throws, the rest of the
     * report is skipped, and rows already inserted stay.
     */
    private void processObjectReport(String authToken, JSONObject jsonObjectReport, Database database) {

        final ObjectReportDatasource objectReportDatasource = new ObjectReportDatasource(database);
        final IncidentReportListReportAnswerDatasource incidentReportListReportAnswerDatasource = new IncidentReportListReportAnswerDatasource(database);
        final IncidentReportListAnswerDatasource incidentReportListAnswerDatasource = new IncidentReportListAnswerDatasource(database);
        final ObjectReportImageDatasource objectReportImageDatasource = new ObjectReportImageDatasource(database);

        try {
            ObjectReport objectReport = new ObjectReport();
            objectReport.setRId(jsonObjectReport.getLong("id"));
            final String reportGuid = jsonObjectReport.getString("guid");
            UUID reportGuidUUID = null;
            // An empty guid is stored as null. A malformed one is logged and also stored as null
            // instead of failing the report.
            if (!reportGuid.isEmpty()) {
                try {
                    reportGuidUUID = UUID.fromString(reportGuid);
                } catch (IllegalArgumentException iAe) {
                    Log.e("SyncTask", iAe.getMessage(), iAe);
                }
            }
            objectReport.setGuid(reportGuidUUID);
            objectReport.setReportDate(jsonObjectReport.getString("report_date"));
            objectReport.setTransactionId(jsonObjectReport.getString("transaction_id"));
            objectReport.setReportType(jsonObjectReport.getLong("report_type"));
            objectReport.setUserId(jsonObjectReport.getLong("user_id"));
            objectReport.setObjectId(jsonObjectReport.getLong("object_id"));
            objectReport.setLatitude(jsonObjectReport.getDouble("latitude"));
            objectReport.setLongitude(jsonObjectReport.getDouble("longitude"));
            objectReport.setReportCustomer(jsonObjectReport.getString("report_customer"));
            objectReport.setReportInternal(jsonObjectReport.getString("report_internal"));
            objectReport.setStatus(jsonObjectReport.getLong("status"));
            objectReport.setLastUpdate(jsonObjectReport.getString("last_update"));
            objectReport.setCompletedOn(jsonObjectReport.getString("completed_on"));
            objectReport.setCompletedBy(jsonObjectReport.getLong("completed_by"));
            objectReport.setScanId(jsonObjectReport.getLong("scan_id"));
            // Every insert in this method passes true as the second argument, unlike the package
            // processors, which pass the inverse of their full-sync flag.
            objectReportDatasource.insert(objectReport, true);

            // Each IR entry is stored as a header under the report's server id. Its answers are
            // read from the lower-case key ir inside it.
            if (jsonObjectReport.has("IR")) {
                JSONArray jsonObjectReportIRs = jsonObjectReport.getJSONArray("IR");
                if (jsonObjectReportIRs != null) {
                    Log.i("SyncTask", jsonObjectReportIRs.length() + " ir for report: " + objectReport.getRId());

                    int idx = 0;
                    while (idx < jsonObjectReportIRs.length()) {
                        JSONObject jsonObjectReportIR = jsonObjectReportIRs.getJSONObject(idx);
                        IncidentReportListReportAnswer incidentReportListReportAnswer = new IncidentReportListReportAnswer();
                        incidentReportListReportAnswer.setReportId(objectReport.getRId());
                        incidentReportListReportAnswer.setDayReportId(jsonObjectReportIR.getLong("id"));
                        incidentReportListReportAnswer.setName(jsonObjectReportIR.getString("name"));
                        incidentReportListReportAnswer.setReportDate(jsonObjectReportIR.getString("date_created"));
                        incidentReportListReportAnswerDatasource.insert(incidentReportListReportAnswer, true);


                        // getJSONArray throws when an entry has no ir key, which ends the whole
                        // method through the JSONException catch.
                        JSONArray jsonObjectReportIRAnswers = jsonObjectReportIR.getJSONArray("ir");
                        if (jsonObjectReportIRAnswers != null) {
                            int jdx = 0;
                            while (jdx < jsonObjectReportIRAnswers.length()) {
                                JSONObject jsonObjectReportIRAnswer = jsonObjectReportIRAnswers.getJSONObject(jdx);
                                Log.i("SyncTask", "Processing IR anwser " + jsonObjectReportIRAnswer.getInt("id"));
                                IncidentReportListAnswer incidentReportListAnswer = new IncidentReportListAnswer();
                                incidentReportListAnswer.setrId(jsonObjectReportIRAnswer.getLong("id"));
                                incidentReportListAnswer.setReportId(jsonObjectReportIRAnswer.getLong("report_id"));
                                incidentReportListAnswer.setListDayreportId(jsonObjectReportIRAnswer.getLong("list_dayreport_id"));
                                incidentReportListAnswer.setListId(jsonObjectReportIRAnswer.getLong("list_id"));
                                incidentReportListAnswer.setListItemId(jsonObjectReportIRAnswer.getLong("listitem_id"));
                                incidentReportListAnswer.setUserId(jsonObjectReportIRAnswer.getLong("user_id"));
                                incidentReportListAnswer.setQuestion(jsonObjectReportIRAnswer.getString("question"));
                                incidentReportListAnswer.setAnswer(jsonObjectReportIRAnswer.getString("answer"));
                                incidentReportListAnswer.setRoundId(jsonObjectReportIRAnswer.getLong("round_id"));
                                incidentReportListAnswer.setCustomId(jsonObjectReportIRAnswer.getLong("custom_id"));
                                incidentReportListAnswer.setAnswerId(jsonObjectReportIRAnswer.getLong("answer_id"));
                                incidentReportListAnswer.setShiftGuid(jsonObjectReportIRAnswer.getString("shift_guid"));
                                incidentReportListAnswerDatasource.insert(incidentReportListAnswer, true);
                                jdx++;
                            }
                        }
                        idx++;
                    }
                }
            }

            // Image rows are stored as not cached. The download check for this report runs right
            // after, so images normally arrive in the same call.
            if (jsonObjectReport.has("images")) {
                JSONArray jsonObjectReportImages = jsonObjectReport.getJSONArray("images");

                if (jsonObjectReportImages != null) {
                    int jdx = 0;
                    while (jdx < jsonObjectReportImages.length()) {
                        final JSONObject jsonObjectReportImage = jsonObjectReportImages.getJSONObject(jdx);
                        Log.i("SyncTask", "Processing image with id: " + jsonObjectReportImage.getLong("object_report_image_id"));
                        long objectReportId = jsonObjectReportImage.getLong("id");
                        ObjectReportImage objectReportImage = new ObjectReportImage();
                        objectReportImage.setRid(objectReportId);
                        objectReportImage.setObjectReportImageId(jsonObjectReportImage.getLong("object_report_image_id"));
                        objectReportImage.setReportId(jsonObjectReportImage.getLong("report_id"));
                        objectReportImage.setStatus(jsonObjectReportImage.getLong("status"));
                        objectReportImage.setImageFilename(jsonObjectReportImage.getString("image_filename"));
                        objectReportImage.setImageId(jsonObjectReportImage.getLong("image_id"));
                        objectReportImage.setPath(jsonObjectReportImage.getString("path"));
                        objectReportImage.setCached(false);
                        objectReportImageDatasource.insert(objectReportImage, true);
                        jdx++;
                    }
                    checkObjectReportImageDownloads(authToken, database, objectReport.getRId());
                }
            }

            // The round detail was given its scan id by syncBarcodeScan. Matching on that id links
            // this report's guid to the scan.
            final RoundDetailDatasource roundDetailDatasource = new RoundDetailDatasource(database);
            RoundDetail roundDetail= roundDetailDatasource.getItemByScanId(objectReport.getScanId());
            if (roundDetail != null) {
                roundDetail.setReportGuid(objectReport.getGuid());
                roundDetailDatasource.updateItem(roundDetail.getId(), roundDetail);
            }
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage(), je);
        } catch (Exception e) {
            Log.e("SyncTask", e.getMessage(), e);
        }
    }

    /*
     * Downloads the uncached images of a report that are not on disk yet.
     */
    private void checkObjectReportImageDownloads(String authToken, Database database, long reportId) {

        // Label for the Step this method takes at its end. That Step is not counted in maxSteps,
        // and Step clamps at 100.
        final String messageText = "object report images";
        final String storagePath = Helper.imagePath(mContext, "sintomcache/reports/");
        File messageDir = new File(storagePath);
        // mkdirs keeps the folder check and the writes from failing on a fresh install. Its result
        // is not checked.
        messageDir.mkdirs();

        Log.i("SyncTask", "Checking for report images that need downloading");
        final ObjectReportImageDatasource objectReportImageDatasource = new ObjectReportImageDatasource(database);
        List<ObjectReportImage> cache = objectReportImageDatasource.getUncachedObjectReportImagesForReport(reportId, 1L);
        final int cl = cache.size();
        Log.i("SyncTask", cache.size() + " non cached report images need downloading");
        int i = 0;
        // The loop stops once the task is cancelled. A timeout in downloadObjectReportImage
        // cancels the task, and the remaining images stay uncached for a later run.
        while (i < cache.size() && !isCancelled()) {
            ObjectReportImage objectReportImage = cache.get(i);
            File testFile = new File(storagePath + objectReportImage.getImageFilename());
            // A file already on disk is marked cached without downloading it again.
            if (!testFile.exists()) {
                // need to download
                if (downloadObjectReportImage(authToken, storagePath, objectReportImage)) {
                    objectReportImage.setCached(true);
                    objectReportImageDatasource.update(objectReportImage.getId(), objectReportImage);
                    Log.i("SyncTask", "Image " + objectReportImage.getImageFilename() + " downloaded succesfully");
                }
            } else {
                objectReportImage.setCached(true);
                objectReportImageDatasource.update(objectReportImage.getId(), objectReportImage);
            }

            // One sub step per image, using the list size taken before the loop.
            SubStep(cl);
            i++;
        }
        Step(messageText);
    }

    /**
     * Downloads one report image, decodes it from Base64 and writes it encrypted into storagePath.
     * It returns true only when the write succeeds. Timeout, insecure-connection and
     * connection-exception statuses set the network state and cancel the whole task, so the
     * calling loops stop.
     */
    private boolean downloadObjectReportImage(String authToken, String storagePath, ObjectReportImage messageImage) {
        try {
            DataLoader dl = new DataLoader(authToken);
            String url = "https://staging.service.example/android/" + "getobjectreportimage/-/" + messageImage.getRid();
            Log.i("SyncTask", url);
            JSONObject result = dl.load(url);

            if (result != null) {
                if (result.getInt("status") == Repository.STATUS_OK) {
                    mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);
                    JSONObject resultData = result.getJSONObject("data");
                    if (resultData.has("object_report_image")) {
                        String imageData = resultData.getString("object_report_image");
                        // Flag 0 is Base64.DEFAULT.
                        byte[] mImageData = Base64.decode(imageData, 0);

                        File imageFile = new File(storagePath, messageImage.getImageFilename());
                        // The file name comes from the server. A name that resolves outside the
                        // report folder, such as one starting with ../, is refused and nothing is
                        // written.
                        if (!isInsideFolder(new File(storagePath), imageFile)) {
                            Log.i("SyncTask", "Image filename outside of image folder: " + messageImage.getImageFilename());
                            return false;
                        }
                        Log.i("SyncTask", "Writing file");
                        return writeEncryptedFile(imageFile, mImageData);
                    }
                } else if (result.getInt("status") == Repository.STATUS_CONNECTION_TIMED_OUT) {
                    mRepository.setNetworkTimedout();
                    Log.i("SyncTask", "Connection timedout!");
                    AsyncSyncTask.this.cancel(true);
                } else if (result.getInt("status") == Repository.STATUS_NO_SECURE_CONNECTION) {
                    mRepository.setNetwork(false, new Date(), Repository.STATUS_NO_SECURE_CONNECTION);
                    Log.i("SyncTask", "Connection not secure!");
                    AsyncSyncTask.this.cancel(true);
                } else if (result.getInt("status") == Repository.STATUS_CONNECTION_EXCEPTION) {
                    mRepository.setNetwork(false, new Date(), Repository.STATUS_CONNECTION_EXCEPTION);
                    Log.i("SyncTask", "Connection exception!");
                    AsyncSyncTask.this.cancel(true);
                } else {
                    Log.i("SyncTask", "Response status not OK");
                }
            } else {
                Log.i("SyncTask", "Unable to download image from URL");
            }
        } catch (Exception e) {
            Log.e("SyncTask", "Error while downloading location image", e);
        }
        // Reached for every case except a completed write, including the cancelling statuses.
        return false;
    }

    /**
     * Compares canonical paths, which resolves .. parts and symbolic links. The separator is added
     * so a sibling folder with the same prefix does not match. Example: for base /cache/reports,
     * the file /cache/reports2/a.jpg fails against the prefix /cache/reports/ even though a plain
     * prefix test would pass. getCanonicalPath can throw IOException, which callers catch.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Deletes the files of report images whose rows have status 0 and are not cached. The rows
     * themselves are kept. It returns true when there is no folder or the loop completes, and
     * false after any exception.
     */
    private boolean cleanupObjectReportImages(Database database) {
        final ObjectReportImageDatasource objectReportImageDatasource = new ObjectReportImageDatasource(database);

        try {
            final String storagePath = Helper.imagePath(mContext, "sintomcache/reports/");
            File dir = new File(storagePath);
            if (!dir.exists() || !dir.isDirectory()) {
                return true;
            }

            List<ObjectReportImage> cache = objectReportImageDatasource.getObjectReportImagesByStatusAndCache(0L, false);
            if (cache != null) {
                int i = 0;
                while (i < cache.size()) {
                    ObjectReportImage objectReportImage = cache.get(i);
                    File f = new File(storagePath + objectReportImage.getImageFilename());
                    // The containment check comes before delete, so a stored name cannot remove
                    // files outside the report folder.
                    if (isInsideFolder(dir, f) && f.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            Log.e("SyncTask", e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Handles queue type 17. It downloads all changed planning data since the item's
     * last_planning_sync in one request, then hands the same reply to processPartialSyncData once
     * per planning package, with one Step each. It returns 1 on success, 3 for no reply or any
     * exception, and otherwise the server's status. processSyncQueue maps that status through its
     * result table.
     */
    private int syncPlanningPackages(String authToken, SyncQueue syncQueueItem, Database database) {
        String lastPlanningSync = "";
        try {
            JSONObject jsonObjectUploadData = new JSONObject(syncQueueItem.getJsonObject());
            lastPlanningSync = jsonObjectUploadData.getString("last_planning_sync");
        } catch (JSONException je) {
            Log.e("SyncTask", "Exception while getting last planning sync date: ", je);
        }

        // A missing or empty date becomes "0", asking the server for all planning data.
        final String lastSyncDateText = lastPlanningSync.isEmpty() ? "0" : lastPlanningSync;
        String url = "https://staging.service.example/android/" + "requestsyncplanning/" + "-" + "/" + lastSyncDateText + "/";
        Log.i("SyncTask", "Partial sync URL: " + url);
        try {
            DataLoader dl = new DataLoader(authToken);
            JSONObject jsonData = dl.load(url);

            Log.i("SyncTask", "Finished downloading data");

            if (jsonData != null) {
                for (String packageName : planningPackages) {
                    Step(packageMap.get(packageName));
                    // The status is read from the same reply for every package, so it is the same
                    // on each pass of the loop.
                    int status = jsonData.getInt("status");
                    if (status == Repository.STATUS_OK) {

                        if (jsonData.has("data")) {
                            JSONObject jsonNodeData = jsonData.getJSONObject("data");
                            // fullSync is false here, so the planning, message and current-round
                            // tables are updated in place instead of being cleared first.
                            processPartialSyncData(packageName, jsonNodeData, lastPlanningSync, false, database.getDatabase(), database);
                        }
                    } else {
                        // No data for activeround resets the stored round parameters on a first
                        // sync and stops any locally running round, the same as in
                        // downloadPartialSyncPackages.
                        if (status == Repository.STATUS_NO_DATA && Objects.equals(packageName, "activeround")) {
                            if (isFirstSync) {
                                mRepository.setCurrentRoundId(-1);
                                mRepository.setCurrentInternalRoundId(-1L);
                                mRepository.setCurrentRoundTypeId(-1);
                                mRepository.storeRoundParameters();
                            }
                            if (mRepository.getCurrentRoundId() > 0) {
                                mRepository.performServerSideRondeStop();
                            }
                        } else if (status == Repository.STATUS_NO_DATA && Objects.equals(packageName, "activeshift")) {
                            checkAndStopShift();
                        } else {
                            // Any other status ends the loop at once and is passed back as the
                            // queue result.
                            return status;
                        }
                    }
                }
            } else {
                Log.i("SyncTask", "no response while loading plannings");
                return 3;
            }
        } catch (Exception jE) {
            String msg =  jE.getMessage() == null ? "Load data failed " : jE.getMessage();
            Log.e("SyncTask", msg, jE);
            return 3;
        }

        return 1;
    }

    /**
     * Downloads every package in packages, page by page, and applies each page through
     * processPartialSyncData. Then it downloads images when the network and settings allow it.
     * doFirstSync clears all local data first and is passed on as the full-sync flag. Each package
     * takes one Step, and the image part and the end take further Steps, all counted in maxSteps.
     * Any cancellation stops the package loop, and image downloads are then skipped.
     */
    private void downloadPartialSyncPackages(String authToken, String syncDate, boolean doFirstSync) {
        String urlLastSync;

        final Database database = mRepository.getDatabase();
        SQLiteDatabase db = database.getDatabase();

        // Dropping the data and resetting all three round ids to -1 lets the packages rebuild the
        // local state from the server alone.
        if (doFirstSync) {
            Log.i("SyncTask", "Dropping existing data");
            database.dropAllData(false);
            mRepository.setCurrentInternalRoundId(-1L);
            mRepository.setCurrentRoundId(-1);
            mRepository.setCurrentPlannedRoundId(-1L);
        }

        int packageIndex;
        boolean cont;

        for (String packageName : packages) {
            // Checked before each package, so a cancel from a previous package or from the queue
            // stops the rest.
            if (isCancelled()) {
                Log.i("SyncTask", "Sync cancelled");
                break;
            }
            Step(packageMap.get(packageName));
            packageIndex = 0;
            cont = true;
            // keep requesting pages of this package until the server reports the last one
            while (cont) {
                Log.d("SyncTask", "urlLastSync: " + syncDate);
                // An empty sync date becomes "0", meaning all data since the beginning.
                urlLastSync = syncDate.isEmpty() ? "0" : syncDate;
                String url = "https://staging.service.example/android/" + "requestsync/" + "-" + "/" + urlLastSync + "/" + packageName + "/" + packageIndex;

                Log.i("SyncTask", "Partial sync URL: " + url);
                try {
                    DataLoader dl = new DataLoader(authToken);
                    JSONObject jsonData = dl.load(url);

                    Log.i("SyncTask", "Finished downloading data");

                    if (jsonData != null) {
                        int status = jsonData.getInt("status");
                        if (status == Repository.STATUS_OK) {
                            mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);

                            if (jsonData.has("data")) {
                                JSONObject jsonNodeData = jsonData.getJSONObject("data");

                                processPartialSyncData(packageName, jsonNodeData, syncDate, doFirstSync, db, database);

                                // Another page is requested while the reply's packageindex is
                                // below packagecount. Example: a reply with packageindex 1 and
                                // packagecount 3 continues with packageIndex 1 in the next request
                                // path, and a reply where the two are equal ends this package. A
                                // reply without either key ends it too.
                                if (jsonNodeData.has("packageindex") && jsonNodeData.has("packagecount") && jsonNodeData.getInt("packageindex") < jsonNodeData.getInt("packagecount")) {
                                    cont = true;
                                } else {
                                    cont = false;
                                }
                                packageIndex++;
                            } else {
                                cont = false;
                            }
                        } else if (status == Repository.STATUS_NO_DATA && Objects.equals(packageName, "activeround")) {
                            mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);
                            if (isFirstSync) {
                                mRepository.setCurrentRoundId(-1);
                                mRepository.setCurrentInternalRoundId(-1L);
                                mRepository.setCurrentRoundTypeId(-1);
                                mRepository.storeRoundParameters();
                            }
                            if (mRepository.getCurrentRoundId() > 0) {
                                mRepository.performServerSideRondeStop();
                            }
                            cont = false;
                        } else if (status == Repository.STATUS_NO_DATA && Objects.equals(packageName, "activeshift")) {
                            checkAndStopShift();
                            cont = false;
                        } else if (status == Repository.STATUS_DEVICE_STATUS_NOT_ACTIVE) {
                            mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);
                            mRepository.performServerSideRondeStop("", 11);
                            AsyncSyncTask.this.cancel(true);
                            cont = false;
                        } else if (status == Repository.STATUS_CONNECTION_TIMED_OUT) {
                            mRepository.setNetworkTimedout();
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else if (status == Repository.STATUS_NO_SECURE_CONNECTION) {
                            mRepository.setNetwork(false, new Date(), Repository.STATUS_NO_SECURE_CONNECTION);
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else if (status == Repository.STATUS_CONNECTION_EXCEPTION) {
                            mRepository.setNetwork(false, new Date(), Repository.STATUS_CONNECTION_EXCEPTION);
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else if (status == Repository.STATUS_INVALID_TOKEN) {
                            mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);
                            mRepository.performServerSideRondeStop("", 16);
                            AsyncSyncTask.this.cancel(true);
                            cont = false;
                        } else if (status == Repository.STATUS_USER_LOGGED_OUT) {
                            mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);
                            mRepository.performServerSideRondeStop("", 17);
                            AsyncSyncTask.this.cancel(true);
                            cont = false;
                        } else if (status == Repository.STATUS_INTERNAL_ERROR) {
                            mRepository.setNetwork(false, new Date(), Repository.STATUS_INTERNAL_ERROR);
                            AsyncSyncTask.this.cancel(true);
                            cont = true;
                        } else {
                            cont = false;
                        }
                    } else {
                        Log.i("SyncTask", "no response while loading syncpackage: " + packageName);
                        cont = false;
                    }
                } catch (Exception jE) {
                    String msg =  jE.getMessage() == null ? "Load data failed " : jE.getMessage();
                    Log.e("SyncTask", msg, jE);
                    cont = false;
                }

                if (isCancelled()) {
                    break;
                }
            }
        }

        // Images are only considered when the package download was not cancelled.
        if (!isCancelled()) {
            boolean connectedViaWifi = false;
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                    if (networkCapabilities != null) {
                        // Ethernet counts as Wi-Fi for the Wi-Fi-only setting.
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            connectedViaWifi = true;
                        }
                    }
                }
            }
            // A config value of 1 means Wi-Fi only. Images download when that setting is off, or
            // when it is on and the device is on Wi-Fi or Ethernet. With the setting on over
            // mobile data, only the Images step is taken.
            mWifiOnly = Config.getInstance(mContext.getApplicationContext()).getUserDownloadImagesWifiOnly() == 1;
            Step("Images");
            if (mWifiOnly && connectedViaWifi) {
                Log.i("SyncTask", "DOWNLOAD IMAGES FOR WIFI");
                checkDownloads(authToken);
            } else if (!mWifiOnly) {
                Log.i("SyncTask", "DOWNLOAD IMAGES FOR ALWAYS");
                checkDownloads(authToken);
            }
        }
        // Last Step of the download part, counted among the 10 fixed steps of calculateMaxSteps.
        Step("Finised");
    }

    /**
     * Only a parameter named terminate is looked at, and when its value is 1 the code just logs
     * it. No parameter is stored here.
     */
    private void processSyncParameters(JSONObject jsonNodeData) {
        if (jsonNodeData == null) {
            return;
        }
        if (!jsonNodeData.has("parameters")) {
            return;
        }

        try {
            JSONArray paramArray = jsonNodeData.getJSONArray("parameters");
            if (paramArray == null) {
                return;
            }
            for (int i = 0; i < paramArray.length(); i++) {
                SubStep(paramArray.length());
                JSONObject jsonParam = paramArray.getJSONObject(i);

                if (jsonParam.optString("name").equals("terminate")) {
                    if (jsonParam.optString("value").equals("1")) {
                        Log.i("SyncTask", "Terminate application");

                    }
                }
            }
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage(), je);
        }
    }

    /**
     * Applies coding types in one transaction. An item with status above 0 is inserted with the
     * inverse of the full-sync flag. An item with status 0 or no status is deleted by its id. A
     * JSON error skips setTransactionSuccessful, so the whole batch rolls back.
     */
    private void processSyncCodingTypes(JSONObject jsonNodeData, boolean doFirstSync, SQLiteDatabase db, Database database) {
        if (jsonNodeData == null) {
            return;
        }
        if (!jsonNodeData.has("codingtypes")) {
            return;
        }

        try {
            JSONArray codingTypesArray = jsonNodeData.getJSONArray("codingtypes");
            if (codingTypesArray == null) {
                return;
            }

            db.beginTransaction();

            Log.i("SyncTask", codingTypesArray.length() + " codingTypes");
            final CodingTypesDatasource codingTypesDatasource = new CodingTypesDatasource(database);
            int i = 0;
            while (i < codingTypesArray.length()) {
                SubStep(codingTypesArray.length());
                JSONObject jsonCodingType = codingTypesArray.getJSONObject(i);
                if (jsonCodingType.optInt("status") > 0) {
                    CodingTypes codingTypes = new CodingTypes();
                    codingTypes.setId(jsonCodingType.optInt("id"));
                    codingTypes.setCodingTable(jsonCodingType.optString("coding_table"));
                    codingTypes.setCodingType(jsonCodingType.optString("coding_type"));
                    codingTypes.setDescription(jsonCodingType.optString("description"));
                    codingTypes.setStatus(jsonCodingType.optInt("status"));
                    codingTypesDatasource.insertItem(codingTypes, !doFirstSync);
                } else {
                    codingTypesDatasource.deleteItem(jsonCodingType.optInt("id"));
                }
                i++;
            }

            db.setTransactionSuccessful();
        } catch (JSONException je) {
            Log.e("SyncTask", je.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Applies relations in one transaction. An active relation is inserted and its relation
     * documents not named in relation_document_ids are removed. For a relation with status 0, all
     * of its documents are removed and the local row only gets the new status instead of being
     * deleted.
     */
    private void processSyncRelations(JSONObject result, boolean delete,
                                      SQLiteDatabase db, Database theDb) {
        // Add / update overview items
        if (result != null && result.has("relations")) {
            try {
                JSONArray arr = result.getJSONArray("relations");
                if (arr != null) {
                    db.beginTransaction();
                    Relation relation;
                    JSONObject object;
                    Log.i("SyncTask", arr.length() + " relations");

                    RelationDatasource dataSource = new RelationDatasource(theDb);
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);

                        if (object.optLong("status") > 0) {
                            relation = new Relation();
                            relation.setRid(object.optInt("relation_id"));
                            relation.setRelationNumber(object.optString("relation_number"));
                            relation.setRelationName(object.optString("relation_name"));
                            relation.setCreationDate(object.optString("created_on"));
                            relation.setLastUpdate(object.optString("last_update"));
                            relation.setPrimaryContactId(object.optInt("primary_contact_id"));
                            relation.setPrimaryLocationId(object.optInt("primary_location_id"));
                            relation.setStatus(object.optLong("status"));
                            relation.setRelationDocumentIds(object.optString("relation_document_ids"));
                            dataSource.insertRelation(relation, !delete);

                            // Delete all relation documents for this relation that are not in
                            // the relation document ids list.
                            RelationDocumentDatasource relationDocumentDataSource =
                                    new RelationDocumentDatasource(theDb);
                            // Location id 0 limits the pruning to documents stored for the
                            // relation itself, not for one of its locations.
                            relationDocumentDataSource.deleteUnlinkedItems(
                                    relation.getRid(), 0L, relation.getRelationDocumentIds());

                        }
                        else { // Relation status is 0, item is marked for deletion

                            // The local row is read before its documents are deleted. When no row
                            // exists, only the document deletion happens.
                            relation = dataSource.getRelation(object.optInt("relation_id"));

                            // Delete all relation documents for this relation, regardless of
                            // relation document ids list.
                            RelationDocumentDatasource relationDocumentDataSource =
                                    new RelationDocumentDatasource(theDb);
                            relationDocumentDataSource.deleteItems(
                                    object.optInt("relation_id"), 0L);

                            if (relation != null) {
                                // Mark the relation for deletion
                                relation.setStatus(object.optInt("status"));
                                dataSource.updateRelation(relation.getRid(), relation);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies locations in one transaction, following the same pattern as relations. An active
     * location is upserted and its images and documents not named in its id lists are removed. A
     * location with status 0 loses all images and documents and is kept with the new status.
     */
    private void processSyncLocations(JSONObject result, boolean delete,
                                      SQLiteDatabase db, Database theDb) {
        // Add / update locations
        if (result != null && result.has("locations")) {
            try {
                JSONArray arr = result.getJSONArray("locations");
                if (arr != null) {
                    db.beginTransaction();
                    Location location;
                    JSONObject object;
                    LocationDatasource dataSource = new LocationDatasource(theDb);
                    Log.i("SyncTask", arr.length() + " locations");

                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);

                        if (object.optLong("status") > 0) {
                            location = new Location();
                            location.setRid(object.optLong("location_id"));
                            location.setAddition(object.optString("addition"));
                            location.setCity(object.optString("city"));
                            location.setCoordinateStatus(object.optInt("coordinate_status"));
                            location.setCountry(object.optString("country"));
                            location.setKeyData(object.optString("keydata"));
                            location.setLastGeocode(object.optString("last_geodecode"));
                            location.setLastUpdate(object.optString("last_update"));
                            location.setLatitude(object.optDouble("lat"));
                            location.setLocationName(object.optString("name"));
                            location.setLocationNumber(object.optString("location_number"));
                            location.setLongitude(object.optDouble("lon"));
                            location.setNotes(object.optString("notes"));
                            location.setNumber(object.optString("number"));
                            location.setPhoneNumber(object.optString("phonenumber"));
                            location.setPostalcode(object.optString("postalcode"));
                            location.setRelationId(object.optLong("relation_id"));
                            location.setStreet(object.optString("street"));
                            location.setRegionId(object.optLong("manage_location_id"));
                            location.setLocationImageIds(object.optString("location_image_ids"));
                            location.setLocationDocumentIds(object.optString("location_document_ids"));
                            location.setStatus(object.optLong("status"));
                            dataSource.insertLocation(location, !delete);

                            // Delete all location images for this location that are not in
                            // the location image ids list.
                            LocationImageDatasource locationImageDataSource =
                                    new LocationImageDatasource(theDb);
                            locationImageDataSource.deleteUnlinkedItemsForLocation(
                                    location.getRid(), location.getLocationImageIds());

                            // Delete all location documents for this location that are not in
                            // the location document ids list.
                            RelationDocumentDatasource relationDocumentDataSource =
                                    new RelationDocumentDatasource(theDb);
                            relationDocumentDataSource.deleteUnlinkedItems(
                                    location.getRelationId(), location.getRid(),
                                    location.getLocationDocumentIds());
                        }
                        else { // Location status is 0, item is marked for deletion

                            // Delete all the related location images and documents
                            location = dataSource.getLocationByRId(object.optLong("location_id"));

                            if (location != null) {
                                // Delete all location images for this location, regardless
                                // of location image ids list.
                                LocationImageDatasource locationImageDataSource =
                                        new LocationImageDatasource(theDb);
                                locationImageDataSource.deleteItemsForLocation(
                                        location.getRid());

                                // Delete all location documents for this location, regardless
                                // of location document ids list.
                                RelationDocumentDatasource relationDocumentDataSource =
                                        new RelationDocumentDatasource(theDb);
                                relationDocumentDataSource.deleteItems(
                                        location.getRelationId(), location.getRid());

                                // Now mark the location for deletion.
                                location.setStatus(object.optInt("status"));
                                // Updated by the local id from getId, while updateRelation above
                                // is given the server id.
                                dataSource.updateLocation(location.getId(), location);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces the whole location-coding table in one transaction. Every existing row is marked,
     * the received rows are inserted, and the rows still marked are deleted. If a JSON error
     * happens, the marking, inserts and deletions all roll back together.
     */
    private void processSyncLocationCoding(JSONObject result, boolean delete,
                                           SQLiteDatabase db, Database theDb) {
        // Update LocationCodings
        if (result != null && result.has("locationcodings")) {
            try {
                JSONArray arr = result.getJSONArray("locationcodings");
                if (arr != null) {
                    db.beginTransaction();
                    LocationCoding locationCoding;
                    JSONObject object;
                    LocationCodingDatasource dataSource = new LocationCodingDatasource(theDb);

                    // First mark all for deletion
                    int result_locationCodings = dataSource.markAllForDelete();
                    Log.i("SyncTask", "LocationCodings marked for deletion: " + result_locationCodings);
                    Log.i("SyncTask", arr.length() + " locationCodings");

                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);
                        locationCoding = new LocationCoding();
                        locationCoding.setId(object.optInt("id"));
                        locationCoding.setLocationId(object.optInt("location_id"));
                        locationCoding.setCodingId(object.optInt("coding_id"));
                        dataSource.insertItem(locationCoding, !delete);
                    }

                    // Then delete all marked previously
                    result_locationCodings = dataSource.deleteAllMarked();
                    Log.i("SyncTask", "LocationCodings deleted: " + result_locationCodings);

                    db.setTransactionSuccessful();
                }

            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Registers location image rows and leaves the downloading to checkLocationImageDownloads. A
     * row with its file on disk is left as it is. A known row without a file has its date and
     * description refreshed and is marked not cached. An unknown id gets a new uncached row. After
     * the loop the cache is cleaned with the server's full id list.
     */
    private void processSyncLocationImages(JSONObject result, SQLiteDatabase db, Database theDb) {
        if (result != null && result.has("locationimages")) {
            try {
                JSONArray arr = result.getJSONArray("locationimages");
                if (arr != null) {
                    JSONObject locationImageObject = null;
                    LocationImage locationImage = null;
                    LocationImageDatasource dataSource = new LocationImageDatasource(theDb);

                    boolean requestImage = false;
                    String locationsDir =
                            Helper.imagePath(mContext, "sintomcache/locations/");
                    File locationsDirFile = new File(locationsDir);
                    locationsDirFile.mkdirs();

                    File testFile = null;
                    db.beginTransaction();
                    Log.i("SyncTask", arr.length() + " location images");
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        requestImage = false;
                        testFile = null;
                        locationImageObject = arr.getJSONObject(i);
                        Log.i("SyncTask", "Location image: " + locationImageObject.optString("filename"));
                        locationImage = dataSource.getItemByRid(
                                locationImageObject.optLong("id"));

                        // Determine locationImage available on disk
                        if (locationImage != null) {
                            testFile = new File(
                                    locationsDir + locationImage.getFilename());
                        }

                        // Making the downloading request if the locationImage does not exist
                        // on disk.
                        Log.i("SyncTask", "Checking for location images that need downloading");
                        // Both the row and the file must exist to skip. A file left behind without
                        // a row still produces a new row.
                        if (locationImage != null && testFile != null && testFile.exists()) {
                            Log.i("SyncTask", "Location image allready in database and on disk");
                        }
                        else {
                            requestImage = true;
                            Log.i("SyncTask", "Location image ["
                                    + locationImageObject.optString("filename")
                                    + "] with id [" + locationImageObject.optLong("id")
                                    + "] not found");
                        }

                        // Making distinct between new request or request for updating.
                        // If locationImage != null the locationImage is updated.
                        if (requestImage == true) {
                            if (locationImage != null) {
                                // Probably updated
                                Log.i("SyncTask", "Request location image update for "
                                        + locationImageObject.optString("filename") + " ("
                                        + locationImageObject.optString("description") + ")");

                                locationImage.setCreationDate(
                                        locationImageObject.optString("last_update"));
                                locationImage.setDescription(
                                        locationImageObject.optString("description"));
                                locationImage.setCached(false);
                                dataSource.insertItem(locationImage, true);
                            }
                            else {
                                // Probably new
                                Log.i("SyncTask", "Request new location image for "
                                        + locationImageObject.optString("filename"));
                                locationImage = new LocationImage();
                                locationImage.setRid(locationImageObject.optLong("id"));
                                locationImage.setLocationId(
                                        locationImageObject.optLong("location_id"));
                                locationImage.setFilename(
                                        locationImageObject.optString("filename"));
                                locationImage.setDescription(
                                        locationImageObject.optString("description"));
                                locationImage.setCreationDate(
                                        locationImageObject.optString("last_update"));
                                locationImage.setCached(false);
                                dataSource.insertItem(locationImage, false);
                            }
                        }
                    }
                    db.setTransactionSuccessful();

                    // Clean up the cached images using the id list from the server.
                    String ids = result.optString("locationimageids");
                    if (!ids.isEmpty()) {
                        dataSource.cleanup(mContext, ids);
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies contacts in one transaction. An active contact is inserted with the inverse of the
     * full-sync flag. A contact with status 0 is deleted outright, unlike relations, locations and
     * objects, which are kept with the new status.
     */
    private void processSyncContacts(JSONObject result, boolean delete,
                                     SQLiteDatabase db, Database theDb) {
        // Add / update contacts
        if (result != null && result.has("contacts")) {
            try {
                JSONArray arr = result.getJSONArray("contacts");
                if (arr != null) {
                    db.beginTransaction();
                    Contact contact;
                    JSONObject object;
                    Log.i("SyncTask", arr.length() + " contacts");

                    ContactDatasource dataSource = new ContactDatasource(theDb);
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);

                        if (object.optInt("status") > 0) {

                            contact = new Contact();
                            contact.setRid(object.optInt("contact_id"));
                            contact.setPersonalNumber(object.optString("contact_number"));
                            contact.setFirstname(object.optString("firstname"));
                            contact.setInfix(object.optString("infix"));
                            contact.setLastname(object.optString("lastname"));
                            contact.setPhonenumber(object.optString("phonenumber"));
                            contact.setMobileNumber(object.optString("mobilenumber"));
                            contact.setLastUpdate(object.optString("last_update"));
                            contact.setParentRelationId(object.optInt("parent_relation_id"));
                            contact.setPrimaryLocationId(object.optInt("primary_location_id"));
                            contact.setLoginUserId(object.optInt("login_id"));
                            contact.setSurveillantCode(object.optString("surveillant_code"));
                            contact.setStatus(object.optInt("status"));
                            dataSource.insertContact(contact, !delete);
                        }
                        else {  // Contact status is 0, item is marked for deletion
                            dataSource.deleteContact(object.optInt("contact_id"));
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Applies objects in one transaction, following the same pattern as locations with object
     * images instead of documents. After the transaction ends, processSyncObjectImages handles any
     * objectimages array in the same reply.
     */
    private void processSyncObjects(JSONObject result, String timeStamp, boolean delete,
                                    SQLiteDatabase db, Database theDb) {
        // Add / update objects
        if (result != null && result.has("objects")) {
            try {
                JSONArray arr = result.getJSONArray("objects");
                if (arr != null) {
                    db.beginTransaction();
                    com.fenvelio.sintom.dao.Object object;
                    JSONObject jobject;
                    ObjectDatasource dataSource = new ObjectDatasource(theDb);
                    Log.i("SyncTask", arr.length() + " objects");

                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        jobject = arr.getJSONObject(i);
                            
                        if (jobject.optInt("status") > 0) {

                            object = new com.fenvelio.sintom.dao.Object();
                            object.setRid(jobject.optLong("object_id"));
                            object.setBarcode(jobject.optString("barcode"));
                            object.setNFCCode(jobject.optString("nfccode"));
                            object.setBarcodeConversion(jobject.optString("barcodeconversion"));
                            object.setDescription(jobject.optString("description"));
                            object.setEndDate(jobject.optString("end_date"));
                            object.setKeyData(jobject.optString("keydata"));
                            object.setLastUpdate(jobject.optString("last_update"));
                            object.setLatitude(jobject.optDouble("lat"));
                            object.setLocationId(jobject.optInt("location_id"));
                            object.setLongitude(jobject.optDouble("lon"));
                            object.setNotes(jobject.optString("notes"));
                            object.setObjectName(jobject.optString("object_name"));
                            object.setObjectNumber(jobject.optString("object_number"));
                            object.setObjectType(jobject.optInt("object_type"));
                            object.setPacCode(jobject.optString("paccode"));
                            object.setRelationId(jobject.optLong("relation_id"));
                            object.setStartDate(jobject.optString("start_date"));
                            object.setStatus(jobject.optInt("status"));
                            object.setRegionId(jobject.optLong("manage_location_id"));
                            object.setLocationLastUpdate(jobject.optString("location_last_update"));
                            object.setObjectImageIds(jobject.optString("object_image_ids"));
                            dataSource.insertObject(object, !delete);

                            // Delete all object images for this object that are not in
                            // the object image ids list.
                            ObjectImageDatasource objectImageDataSource =
                                    new ObjectImageDatasource(theDb);
                            objectImageDataSource.deleteUnlinkedItemsForObject(
                                    object.getRid(), object.getObjectImageIds());
                        }
                        else { // Object status is 0, item is marked for deletion

                            // Delete all object images for this object, regardless of
                            // object image ids list. Then mark the object for deletion.
                            object = dataSource.getObjectByRid(jobject.optLong("object_id"));

                            if (object != null) {
                                ObjectImageDatasource objectImageDataSource =
                                        new ObjectImageDatasource(theDb);
                                objectImageDataSource.deleteItemsForObject(object.getRid());
                                object.setStatus(jobject.optInt("status"));
                                dataSource.updateObject(object.getId(), object);
                            }
                        }
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
                // Placed in finally, so object images from the same reply are still handled after
                // a JSON error in the objects. It runs after endTransaction, in a transaction of
                // its own.
                processSyncObjectImages(result, db, theDb);
            }
        }
    }

    /**
     * Same steps as processSyncLocationImages, applied to object image rows, the objects cache
     * folder and the objectimageids cleanup list. It is called both for objects_full replies and
     * directly for objectimages_full.
     */
    private void processSyncObjectImages(JSONObject result, SQLiteDatabase db, Database theDb) {
        if (result != null && result.has("objectimages")) {
            try {
                JSONArray arr = result.getJSONArray("objectimages");
                if (arr != null) {
                    JSONObject objImgObject = null;
                    ObjectImage objImg = null;
                    ObjectImageDatasource dataSource = new ObjectImageDatasource(theDb);
                    boolean requestImage = false;
                    // Like the locations path, this one has a trailing separator, and file
                    // paths below are built by plain concatenation.
                    String objectsDir = Helper.imagePath(mContext, "sintomcache/objects/");
                    File objectsDirFile = new File(objectsDir);
                    objectsDirFile.mkdirs();
                    File testFile = null;
                    db.beginTransaction();
                    Log.i("SyncTask", arr.length() + " object images");

                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        requestImage = false;
                        testFile = null;
                        objImgObject = arr.getJSONObject(i);
                        Log.i("SyncTask", "object image: " + objImgObject.optString("filename"));
                        objImg = dataSource.getItemByRid(objImgObject.optLong("id"));

                        // Determine object image available on disk
                        if (objImg != null) {
                            testFile = new File(objectsDir
                                    + objImg.getFilename());
                        }

                        // Making the downloading request if the image does not exist
                        // on disk.
                        Log.i("SyncTask", "Checking for object images that need downloading");
                        if (objImg != null && testFile != null && testFile.exists()) {
                            Log.i("SyncTask", "Object image allready in database and on disk");
                        }
                        else {
                            requestImage = true;
                            Log.i("SyncTask", "Object image ["
                                    + objImgObject.optString("filename")
                                    + "] with id [" + objImgObject.optLong("id")
                                    + "] not found");
                        }

                        // Making distinct between new request or request for updating.
                        // If objImg != null the image is updated.
                        if (requestImage == true) {
                            if (objImg != null) {
                                // Probably updated
                                Log.i("SyncTask", "Request object image update for "
                                        + objImgObject.optString("filename") + " ("
                                        + objImgObject.optString("description") + ")");
                                objImg.setCreationDate(objImgObject.optString("last_update"));
                                objImg.setDescription(objImgObject.optString("description"));
                                objImg.setCached(false);
                                dataSource.insertItem(objImg, true);
                            }
                            else {
                                // Probably new
                                Log.i("SyncTask", "Request new object image for "
                                        + objImgObject.optString("filename"));
                                objImg = new ObjectImage();
                                objImg.setRid(objImgObject.optLong("id"));
                                objImg.setObjectId(objImgObject.optLong("object_id"));
                                objImg.setFilename(objImgObject.optString("filename"));
                                objImg.setDescription(objImgObject.optString("description"));
                                objImg.setCreationDate(objImgObject.optString("last_update"));
                                objImg.setCached(false);
                                dataSource.insertItem(objImg, false);
                            }
                        }
                    }
                    db.setTransactionSuccessful();

                    // Clean up the cached images using the id list from the server.
                    String ids = result.optString("objectimageids");
                    if (!ids.isEmpty()) {
                        dataSource.cleanup(mContext, ids);
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Inserts the predefined texts in their own transaction, which ends before the deletions run.
     * The ids in deleted_predefinedtext are then deleted one by one outside any transaction.
     */
    private void processSyncPredefinedText(JSONObject result, boolean delete,
                                           SQLiteDatabase db, Database theDb) {
        // Add / update pre-defined texts
        if (result != null && result.has("predefinedtext")) {
            PredefinedTextDatasource dataSource = new PredefinedTextDatasource(theDb);
            try {
                JSONArray arr = result.getJSONArray("predefinedtext");
                if (arr != null) {
                    db.beginTransaction();
                    try {
                        Log.i("SyncTask", arr.length() + " predefined texts");
                        for (int i = 0; i < arr.length(); i++) {
                            SubStep(arr.length());
                            JSONObject object = arr.getJSONObject(i);
                            PredefinedText predefinedText = new PredefinedText();
                            predefinedText.setRid(object.optLong("id"));
                            predefinedText.setCode(object.optString("code"));
                            predefinedText.setText(object.optString("text"));
                            predefinedText.setRoundTypeId(object.optInt("round_type_id"));
                            predefinedText.setItemOrder(object.optInt("itemorder"));
                            dataSource.insertItem(predefinedText, !delete);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                // And now delete the predefined texts listed as deleted
                arr = result.getJSONArray("deleted_predefinedtext");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        dataSource.delete(arr.getInt(i));
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            }
        }
    }

    /**
     * timeStamp is the sync date the download was started with. The server phone number is stored
     * only when it changed after that date or when there is no date. Example: a sync date of
     * yesterday and a phonenumber_last_update of today replace the stored number.
     */
    private void processSyncDeviceInfo(JSONObject result, String timeStamp) {
        // Update deviceinfo
        if (result != null && result.has("deviceinfo")) {
            try {
                Date lastUpdate = Helper.syncTimestampToDate(timeStamp);
                JSONObject object = result.getJSONObject("deviceinfo");
                if (object != null && object.has("phonenumber")
                        && object.has("phonenumber_last_update")) {
                    Date phoneNumberLastUpdate =
                            Helper.strToDate("yyyy-MM-dd HH:mm:ss",
                                    object.optString("phonenumber_last_update"));
                    // Only when there is no last sync time or the server-side phone number
                    // update is later than the last sync time
                    if (lastUpdate == null || phoneNumberLastUpdate.compareTo(lastUpdate) > 0) {
                        mRepository.getConfig().setPhoneNumber(object.optString("phonenumber"));
                        mRepository.getConfig().store();
                    }
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            }
        }
    }

    /**
     * Upserts each setting by name in one transaction, using the inverse of the full-sync flag.
     * Settings missing from the reply are left unchanged.
     */
    private void processSyncSettings(JSONObject result, boolean delete,
                                     SQLiteDatabase db, Database theDb) {
        // Add / update settings for instance
        if (result != null && result.has("settings")) {
            try {
                JSONArray arr = result.getJSONArray("settings");
                if (arr != null) {
                    db.beginTransaction();
                    JSONObject object;
                    Setting setting;
                    Log.i("SyncTask", arr.length() + " settings");

                    SettingDatasource dataSource = new SettingDatasource(theDb);
                    for (int i = 0; i < arr.length(); i++) {
                        SubStep(arr.length());
                        object = arr.getJSONObject(i);
                        setting = new Setting();
                        setting.setName(object.optString("name"));
                        setting.setValue(object.optString("value"));
                        setting.setLastUpdate(object.optString("last_update"));
                        dataSource.insertItem(setting, !delete);
                        Log.i("SyncTask", setting.getName() + " = " + setting.getValue());
                    }
                    db.setTransactionSuccessful();
                }
            } catch (JSONException je) {
                Log.e("SyncTask", je.getMessage(), je);
            } finally {
                db.endTransaction();
            }
        }
    }

	/**
	 * Process incoming round type data (stored)
	 */
	private void processSyncRoundTypes(JSONObject rootObj, SQLiteDatabase db, Database database) {
		// Replaces all round types. deleteAll and the inserts share one transaction, so a JSON
		// error part-way restores the old list.
		if ((rootObj != null) && rootObj.has("roundtypes")) {
			try {
				JSONArray roundtypes = rootObj.getJSONArray("roundtypes");

				db.beginTransaction();
				Log.i("SyncTask", roundtypes.length() + " round types");
				// first delete all existing round types
				RoundTypeDatasource roundTypeDatasource = new RoundTypeDatasource(database);
				roundTypeDatasource.deleteAll();
				for (int i = 0; i < roundtypes.length(); i++) {
					// report progress
					SubStep(roundtypes.length());

					// get the json object
					JSONObject roundTypeObj = roundtypes.getJSONObject(i);
					// cast it to a roundtype object and insert this into the database
					RoundType roundType = new RoundType();
					roundType.setCode(roundTypeObj.optLong("id"));
					roundType.setName(roundTypeObj.optString("name"));
					roundType.setNotificationEnabled(roundTypeObj.optInt("notification", 0) == 1);
					roundType.setNotificationTimeout(roundTypeObj.optLong("interval", 0));
					roundType.setRoundEnabled(roundTypeObj.optInt("round_enabled", 0) == 1);
					roundType.setReportEnabled(roundTypeObj.optInt("report_enabled", 0) == 1);
					// -1 is stored when quick_report_type_id is missing or JSON null, since
					// optLong would give 0 in both cases.
					if (roundTypeObj.has("quick_report_type_id") && !roundTypeObj.isNull("quick_report_type_id")) {
						roundType.setQuickReportTypeId(roundTypeObj.optLong("quick_report_type_id"));
					} else {
						roundType.setQuickReportTypeId(-1);
					}

					roundTypeDatasource.insertItem(roundType, false);
				}
				db.setTransactionSuccessful();
			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * first is the full-sync flag. processPlanningRounds receives it as toSyncQueue and passes its
	 * inverse to insertItem. Deletions listed in deletedplanningrounds run after the inserts, in
	 * their own transaction.
	 */
	private void processSyncPlanningRounds(JSONObject rootObj, boolean first, SQLiteDatabase db, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningrounds")) {
				processPlanningRounds(database, rootObj.getJSONArray("planningrounds"), first);
			} else {
				Log.i("SyncTask", "No planning rounds");
			}

			if (rootObj.has("deletedplanningrounds")) {
				processDeletedPlanningRounds(database, rootObj.getJSONArray("deletedplanningrounds"));
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Passes the full-sync flag on as toSyncQueue. A missing key only logs.
	 */
	private void processSyncPlanningRoundContracts(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningroundcontracts")) {
				processRoundContracts(database, rootObj.getJSONArray("planningroundcontracts"), first);
			} else {
				Log.i("SyncTask", "No planning round contracts");
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Inserts the contracts first, then removes the ids in deletedplanningcontracts together with
	 * their contract objects.
	 */
	private void processSyncPlanningContracts(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningcontracts")) {
				processContracts(database, rootObj.getJSONArray("planningcontracts"), first);
			} else {
				Log.i("SyncTask", "No planning contracts");
			}
			if (rootObj.has("deletedplanningcontracts")) {
				processDeletedContracts(database, rootObj.getJSONArray("deletedplanningcontracts"));
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Passes the full-sync flag on as toSyncQueue. A missing key only logs.
	 */
	private void processSyncPlanningContractObjects(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("planningcontractobjects")) {
				processContractObjects(database, rootObj.getJSONArray("planningcontractobjects"), first);
			} else {
				Log.i("SyncTask", "No planning contract objects");
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Synchronize user info
	 */
	private void processSyncUser(JSONObject rootObj) {
		// Copies each user field that is present into Config and stores the config once at the
		// end. Absent fields keep their stored values. A wrongly typed field throws before store,
		// so none of the changes are saved.
		if ((rootObj != null) && rootObj.has("user")) {
			try {
				JSONObject user = rootObj.getJSONObject("user");
				if (user != null) {
					Config cfg = Config.getInstance(mContext.getApplicationContext());
					if (user.has("displayname")) {
						cfg.setDisplayname(user.getString("displayname"));
					}
					if (user.has("notification_code")) {
						cfg.setNotificationCode(user.getString("notification_code"));
					}
					if (user.has("notification_code_last_update")) {
						cfg.setNotificationCodeLastUpdate(user.getString("notification_code_last_update"));
					}
					if (user.has("nfc_assign")) {
						cfg.setNFCAssign(user.getInt("nfc_assign"));
					}
					if (user.has("supervisor")) {
						cfg.setSupervisor(user.getInt("supervisor"));
					}
					if (user.has("keydata_enabled")) {
						cfg.setKeydataEnabled(user.getInt("keydata_enabled"));
					}
					if (user.has("keydata_use_location")) {
						cfg.setKeydataUseLocation(user.getInt("keydata_use_location"));
					}
					if (user.has("display_app_images")) {
						cfg.setUserDisplayImages(user.getInt("display_app_images"));
					}
					if (user.has("wifi_only_app_images")) {
						cfg.setUserDownloadImagesWifiOnly(user.getInt("wifi_only_app_images"));
					}
					if (user.has("app_ok_no_distance")) {
						cfg.setAppOkNoDistance(user.getInt("app_ok_no_distance"));
						Log.i("SyncTask", " App no distance: " + cfg.getAppOkNoDistance());
					}
					cfg.store();
				}
			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			}
		}
	}

	/**
	 * Synchronize round history
	 */
	private void processSyncRoundHistory(JSONObject rootObj, SQLiteDatabase db, Database database) {
		// Adds finished rounds from the server history in one transaction. A round not known
		// locally is inserted with status 99 and planning completed set to 1, but only when it has
		// a local planning row or a shift guid. A known round without an end date is closed with
		// the server's end time and status 99.
		if ((rootObj != null) && rootObj.has("roundhistory")) {
			try {
				JSONArray roundHistoryList = rootObj.getJSONArray("roundhistory");

				if (roundHistoryList != null) {
					db.beginTransaction();
					Log.i("SyncTask", roundHistoryList.length() + " round history");

					CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(database);
					// fill the ronde history table with rows based upon the rounds already scanned
					for (int i = 0; i < roundHistoryList.length(); i++) {
						// report progress
						SubStep(roundHistoryList.length());
						JSONObject roundHistoryObj = roundHistoryList.getJSONObject(i);

						// The history refers to planning by server id, so it is mapped to the
						// local planning row, which has to be downloaded earlier.
						PlanningRound pr = database.getPlannedRoundByOriginalId(roundHistoryObj.optLong("plannedround_id"));
						CurrentRound currentRound = database.getCurrentRoundByRoundId2(roundHistoryObj.optInt("round_id"));
						String shiftGuid = roundHistoryObj.optString("shift_guid");

						if (currentRound == null) {
							// only store rounds with a planning or a shift
							if ((pr != null) || !shiftGuid.isEmpty()) {
								CurrentRound cr = new CurrentRound();
								cr.setRoundId(roundHistoryObj.optLong("round_id"));
								// The local planning row id, not the server id, or 0 when the
								// round has only a shift.
								cr.setPlannedRoundId((pr != null) ? pr.getId() : 0);
								cr.setUserId(roundHistoryObj.optLong("user_id"));
								cr.setStartDate(roundHistoryObj.optString("start_time"));
								cr.setEndDate(roundHistoryObj.optString("end_time"));
								cr.setRoundTypeId(roundHistoryObj.optLong("round_type"));
								cr.setStatus(99);
								cr.setPlanningCompleted(1);
								cr.setShiftReportAnswers(null);

								String guidString = roundHistoryObj.optString("guid");
								cr.setGuid((!guidString.isEmpty()) ? UUID.fromString(guidString) : null);
								cr.setShiftGuid((!shiftGuid.isEmpty()) ? UUID.fromString(shiftGuid) : null);

								if (roundHistoryObj.has("device_id")) {
									cr.setDevice(roundHistoryObj.optString("device_id"));
								}
								if (roundHistoryObj.has("app_installation_id")) {
									cr.setAppInstallationId(roundHistoryObj.optLong("app_installation_id"));
								}
								if (roundHistoryObj.has("vehicle_id")) {
									cr.setVehicleId(roundHistoryObj.optLong("vehicle_id"));
								}
								currentRoundDatasource.insertItem(cr, false);
							}
						} else {
							// Only an open local round is closed, and only by a non-empty server
							// end time. Rounds that are already closed are never changed.
							if (((currentRound.getEndDate() == null) || currentRound.getEndDate().isEmpty())
									&& roundHistoryObj.has("end_time") && !roundHistoryObj.optString("end_time").isEmpty()) {
								// complete round
								currentRound.setEndDate(roundHistoryObj.optString("end_time"));
								currentRound.setStatus(99);

								currentRoundDatasource.updateItem(currentRound.getId(), currentRound);
							}
						}
					}
					db.setTransactionSuccessful();
				}

			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Synchronize any active round
	 */
	private void processSyncActiveRound(JSONObject rootObj, boolean first, Database database) {
		// Brings the local round in line with the server's active round. A reply without
		// activeround stops any running local round. A known round with status 99 is left alone.
		// With no local round, the server round is started locally and its scans are replayed.
		// With a local round that has id 0 and no planning, the server ids are adopted. On a first
		// sync, internal round and type ids still at -1 are filled from the local row.
		if ((rootObj != null)) {

			// when this is the first sync run, initialize the handheld round parameters
			if (isFirstSync) {
				mRepository.setCurrentRoundId(-1);
				mRepository.setCurrentInternalRoundId(-1);
				mRepository.setCurrentRoundTypeId(-1);
				mRepository.storeRoundParameters();
			}

			if (rootObj.has("activeround")) {
				try {
					JSONObject activeRound = rootObj.getJSONObject("activeround");
					// A JSON null is read as the text "null" by getString, and it means no active
					// round.
					if (activeRound.getString("round_id").equals("null")) {
						return;
					}
					long roundId = activeRound.getLong("round_id");
					if (activeRound.getString("start_time").equals("null")) {
						return;
					}
					Log.i("SyncTask", activeRound.length() + " active rounds");

					CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(database);

					// On a full sync the current-round table is cleared first, so the lookup below
					// finds nothing and the round is rebuilt from the server data.
					if (first) {
						currentRoundDatasource.deleteAll();
					}
					CurrentRound checksCurrentRound = currentRoundDatasource.getCurrentRoundByRoundId2(roundId);
					if ((checksCurrentRound != null) && (checksCurrentRound.getStatus() == 99)) {
						// don't overwrite finished rounds
						return;
					}

					// find the correct planning data
					long plannedRoundId = activeRound.getLong("plannedround_id");
					// The server planned-round id is turned into the local row id, and becomes 0
					// when that planning is not stored locally.
					PlanningRound planningRound = database.getPlannedRoundByOriginalId(plannedRoundId);
					plannedRoundId = (planningRound != null) ? planningRound.getId() : 0;
					// A negative current round id means no round is open in the app, so the
					// server's round is started here and its scan details replayed.
					if (mRepository.getCurrentRoundId() < 0) {
						// no round started in the app (any longer)
						Date startTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", activeRound.getString("start_time"));
						if (startTime != null) {
							mRepository.performRondeStart(activeRound.getInt("round_type"), plannedRoundId, startTime, false, null, activeRound.getInt("round_id"));
							mRepository.setCurrentRoundId(activeRound.getInt("round_id"), (int) plannedRoundId);
							mRepository.setCurrentRoundTypeId(activeRound.getInt("round_type"));
						}

						// process the active round data
						if (activeRound.has("details")) {

							JSONArray roundDetails = activeRound.getJSONArray("details");
							for (int j = 0; j < roundDetails.length(); j++) {
								// report progress reading round details
								SubStep(roundDetails.length());

								JSONObject roundDetail = roundDetails.getJSONObject(j);

								// The object can be null when the barcode is not known locally. It
								// is passed on as it is.
								com.fenvelio.sintom.dao.Object object = database.getObjectByBarcode(roundDetail.getString("scan_code"));
								Date timestamp = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundDetail.getString("scan_timestamp"));
								if (timestamp != null) {
									UUID reportGuid = (roundDetail.has("report_guid") && !roundDetail.getString("report_guid").isEmpty()) ? UUID.fromString(roundDetail.getString("report_guid")) : null;

									mRepository.isObjectInCurrentRound(object, timestamp, roundDetail.getDouble("latitude"), roundDetail.getDouble("longitude"), reportGuid);
								}
							}
						}
					} else {
						// currently an active round
						if ((mRepository.getCurrentRoundId() == 0) && (plannedRoundId == 0) && (mRepository.getCurrentInternalRoundId() > 0)) {
							mRepository.setCurrentRoundId(activeRound.getInt("round_id"));
							mRepository.setCurrentRoundTypeId(activeRound.getInt("round_type"));
						}
					}
					// Only applies when the round already existed locally, which is never the case
					// on a full sync because of the deleteAll above.
					if (isFirstSync && (checksCurrentRound != null)) {
						// first synchronisation, make use of this knowledge to get the current round in the same state as on the server
						boolean doStore = false;
						if (mRepository.getCurrentInternalRoundId() == -1) {
							mRepository.setCurrentInternalRoundId(checksCurrentRound.getId());
							doStore = true;
						}
						if (mRepository.getCurrentRoundTypeId() == -1) {
							mRepository.setCurrentRoundTypeId(activeRound.getInt("round_type"));
							doStore = true;
						}
						if (doStore) {
							mRepository.storeRoundParameters();
						}
					}
				} catch (JSONException e) {
					Log.e("SyncTask", e.getMessage(), e);
				}
			} else {
				if (mRepository.getCurrentRoundId() > 0) {
					// no active round on the server: stop the local round
					mRepository.performServerSideRondeStop();
				}
			}
		}
	}

	/**
	 * Synchronize the active shift
	 */
	private void processSyncActiveShift(JSONObject rootObj, boolean first, Database database) {
		// Brings the local shift in line with the server's active shift. Without one,
		// checkAndStopShift may end the local shift. A local shift with the same guid only takes
		// over the portal state. A local shift with another guid is ended at the server shift's
		// start time. In that case, and when no local shift row exists, the server shift is
		// started through StartExistingShift.
		if ((rootObj == null)) {
			return;
		}

		if (!rootObj.has("activeshift")) {
			// no active shift on the server: stop the current shift if required
			checkAndStopShift();
			return;
		}
		Log.d("SyncTask", rootObj.toString());
		try {
			JSONObject activeShift = rootObj.getJSONObject("activeshift");
			UUID serverSideShiftGuid = UUID.fromString(activeShift.getString("guid"));
			UUID currentShiftGuid = mRepository.getCurrentShiftGuid();
			boolean startNewShift = true;

			// A current shift guid without its local row starts the server's shift as a new one.
			ShiftDatasource datasource = new ShiftDatasource(mRepository.getDatabase());
			Shift currentShift = datasource.getItem(currentShiftGuid);
			if (currentShift != null) {

				// in the cases that the shift is equal (through GUID), update the shift and ignore it
				if (mRepository.getCurrentShiftGuid().equals(serverSideShiftGuid)) {
					// take over the portal state of the shift
					currentShift.setActiveInPortal(activeShift.getInt("active_in_portal"));
					currentShift.setPortalLastUpdate(activeShift.getString("portal_last_update"));
					startNewShift = false;
				} else {
					// other shift. stop the current application shift
					currentShift.setEndTime(activeShift.getString("start_time"));
				}
				datasource.updateItem(currentShiftGuid, currentShift);
			}
			// The shift is built entirely from the server fields. Any missing key throws before
			// StartExistingShift is called.
			if (startNewShift) {
				Shift newShift = new Shift();
				newShift.setId(activeShift.getInt("id"));
				newShift.setGuid(serverSideShiftGuid);
				newShift.setUserId(activeShift.getInt("surveillant_id"));
				newShift.setStartTime(activeShift.getString("start_time"));
				newShift.setActiveInPortal(activeShift.getInt("active_in_portal"));
				newShift.setPortalLastUpdate(activeShift.getString("portal_last_update"));
				newShift.setShiftPlanningId(activeShift.getInt("shift_planning_id"));
				newShift.setShiftReportValues(activeShift.getString("shift_report"));

				mRepository.StartExistingShift(newShift);
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Synchronize the uncompleted rounds
	 */
	private void processSyncUncompletedRounds(JSONObject rootObj, boolean first, Database database) {
		// Rebuilds rounds that were started on the server and are not finished yet. On a full sync
		// the current-round table is cleared first. For each planning known locally and not
		// completed, every listed round missing locally gets history records, its scans replayed
		// by barcode or object id, and is then closed at its end time.
		if ((rootObj != null) && rootObj.has("uncompletedrounds")) {
			try {

				CurrentRoundDatasource currentRoundDatasource = new CurrentRoundDatasource(database);
				if (first) {
					// reset the current round table before receiving its content from the portal
					currentRoundDatasource.deleteAll();
				}

				JSONArray uncompletedrounds = rootObj.getJSONArray("uncompletedrounds");

				if (uncompletedrounds != null) {
					Log.i("SyncTask", uncompletedrounds.length() + " uncompleted rounds");

					for (int i = 0; i < uncompletedrounds.length(); i++) {
						// report progress
						SubStep(uncompletedrounds.length());

						JSONObject unplannedRound = uncompletedrounds.getJSONObject(i);

						if (unplannedRound.getString("planning_id").equals("null")) {
							return;
						}
						PlanningRound planningRound = database.getPlannedRoundByOriginalId(unplannedRound.getLong("planning_id"));

						if (planningRound != null) {
							long planningRoundId = planningRound.getId();

							// Completed plannings are skipped entirely. Only incomplete ones can
							// have rounds that need rebuilding.
							boolean completed = unplannedRound.getBoolean("completed");
							if (!completed) {
								JSONArray roundIds = unplannedRound.getJSONArray("round_ids");
								JSONObject rounds = unplannedRound.getJSONObject("rounds");

								for (int j = 0; j < roundIds.length(); j++) {
									// round history information for this round!
									JSONObject roundList = rounds.getJSONObject(roundIds.getString(j));

									// check if this is round is in the local database. If not, put it in there (it is an uncompleted round after all)
									CurrentRound checksCurrentRound = database.getCurrentRoundByRoundId2(roundList.getInt("round_id"));
									// Rounds already present locally are not touched, so running
									// this package again does not duplicate history.
									if (checksCurrentRound == null) {

										Date startTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundList.getString("start_time"));
										if (startTime != null) {
											mRepository.CreateRoundHistoryRecords(roundList.getInt("round_id"), planningRoundId, startTime);
										}

										// add scan entries for this round
										if (roundList.has("scanDetails")) {
											JSONArray scanDetails = roundList.getJSONArray("scanDetails");

											for (int k = 0; k < scanDetails.length(); k++) {

												// get the scanned object data
												JSONObject scanDetail = scanDetails.getJSONObject(k);

												com.fenvelio.sintom.dao.Object object;
												String scannedBarcode = scanDetail.getString("scan_code");

												// scan_code may be empty or null: then object_id is used
												if (!scannedBarcode.isEmpty() && !scannedBarcode.equals("null")) {
													// barcode given: get object data from local db
													object = database.getObjectByBarcode(scanDetail.getString("scan_code"));
												} else {
													// no barcode given: find the object by its ID
													object = database.getObjectByRid(scanDetail.getLong("object_id"));
												}

												// Scans whose object is not stored locally are
												// dropped.
												if (object != null) {
													// insert the found object into the localCurrentRound entry
													Date timestamp = Helper.strToDate("yyyy-MM-dd HH:mm:ss", scanDetail.getString("timestamp"));
													if (timestamp != null) {
														UUID reportGuid = (scanDetail.has("report_guid") && !scanDetail.getString("report_guid").isEmpty()) ? UUID.fromString(scanDetail.getString("report_guid")) : null;
														mRepository.isObjectInRound(planningRoundId, object, timestamp, scanDetail.getDouble("latitude"), scanDetail.getDouble("longitude"), reportGuid);
													}
												}
											}
										}
										// also update endtime, etc. for this round id
										Date endTime = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundList.getString("end_time"));
										if (endTime != null) {
											// completed is always false at this point, since only
											// incomplete plannings reach this code.
											mRepository.CloseRoundByRoundId(roundList.getInt("round_id"), endTime, completed);
										}
									}
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				Log.e("SyncTask", e.getMessage(), e);
			}
		}
	}

	/**
	 * Synchronisatie document locaties
	 */
	private void processSyncRelationDocuments(JSONObject rootObj, boolean first, Database database) {
		// Stores relation documents, clearing the table first on a full sync. Unlike most
		// processors, no transaction is used and every field is required, so a missing key stops
		// the loop and keeps the documents inserted before it.
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("relationdocuments")) {
				RelationDocumentDatasource relationDocumentDatasource = new RelationDocumentDatasource(database);
				if (first) {
					// full sync: clear the list first
					relationDocumentDatasource.deleteAll();
				}
				JSONArray relationDocuments = rootObj.getJSONArray("relationdocuments");
				if (relationDocuments != null) {
					Log.i("SyncTask", relationDocuments.length() + " documents");

					for (int i = 0; i < relationDocuments.length(); i++) {
						// report progress
						SubStep(relationDocuments.length());

						JSONObject relationDocumentObj = relationDocuments.getJSONObject(i);
						RelationDocument relationDocument = new RelationDocument();
						relationDocument.setDid(relationDocumentObj.getLong("id"));
						relationDocument.setRelationId(relationDocumentObj.getLong("relation_id"));
						relationDocument.setLocationId(relationDocumentObj.getLong("location_id"));
						relationDocument.setDocumentId(relationDocumentObj.getLong("document_id"));
						relationDocument.setTab(relationDocumentObj.getInt("tab"));
						relationDocument.setFilename(relationDocumentObj.getString("filename"));
						relationDocument.setCreationDate(relationDocumentObj.getString("creation_date"));
						relationDocument.setUploadedBy(relationDocumentObj.getLong("uploaded_by"));
						relationDocument.setUniqueDocumentId(relationDocumentObj.getString("unique_document_id"));
						relationDocument.setPath(relationDocumentObj.getString("path"));
						relationDocument.setName(relationDocumentObj.getString("name"));

						relationDocumentDatasource.insertRelationDocument(relationDocument, true);
					}

				}
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * Inserts the received messages, then deletes those listed under deletedmessages. A full sync
	 * clears the table first inside proccessMessages.
	 */
	private void processSyncMessages(JSONObject rootObj, boolean first, Database database) {
		if (rootObj == null) {
			return;
		}
		try {
			if (rootObj.has("messages")) {
				proccessMessages(database, rootObj.getJSONArray("messages"), first);
			} else {
				Log.i("SyncTask", "No messages");
			}
			if (rootObj.has("deletedmessages")) {
				processDeletedMessages(database, rootObj.getJSONArray("deletedmessages"));
			}
		} catch (JSONException e) {
			Log.e("SyncTask", e.getMessage(), e);
		}
	}

	/**
	 * A full sync empties the message table before inserting. Each message is parsed in its own
	 * try, so one malformed message is skipped and the rest are still stored.
	 */
	private void proccessMessages(Database db, JSONArray messages, boolean full){
		try{
			MessageDatasource dataSource = new MessageDatasource(db);
			
			if (full) {
				dataSource.deleteAll();
			}
			if(messages != null){
				Log.i("SyncTask", messages.length() + " messages");
				for (int i = 0; i < messages.length(); i++ ) {
					int steps = messages.length();
					SubStep(steps);
					try {
				        JSONObject messageJSON = messages.getJSONObject(i);
				        
				        Message message = new Message();
					    message.setmId(messageJSON.getLong("id"));
					    message.setEntryDate(messageJSON.getString("entry_date"));
						message.setCreatedBy(messageJSON.getLong("created_by"));
						message.setStartDate(messageJSON.getString("start_date"));
						message.setEndDate(messageJSON.getString("end_date"));
					    message.setSubject(messageJSON.getString("subject"));
					    message.setMessage(messageJSON.getString("message"));
						message.setDocumentId(messageJSON.getLong("document_id"));
						message.setUserId(messageJSON.getLong("user_id"));
						message.setVehicleId(messageJSON.getLong("vehicle_id"));
						message.setOnlyOnce(messageJSON.getInt("only_once"));
					    message.setRequired(messageJSON.getInt("required"));
					    message.setIsRead(messageJSON.getInt("message_read"));
					    message.setDateRead(messageJSON.getString("date_read"));
						message.setDayMask(messageJSON.getLong("day_mask"));
						message.setIntervalWeeks(messageJSON.getInt("interval_weeks"));
						message.setStartTime(messageJSON.getInt("start_time"));
						message.setTimespan(messageJSON.getInt("timespan"));
						message.setPlanningRoundId(messageJSON.getLong("planning_round_id"));
						message.setPlanningAcceptedStatus(messageJSON.getInt("planning_accepted_status"));
						
						dataSource.insertMessage(message, true);
				    } catch (JSONException jE) {
				        Log.e("SyncTask",jE.getMessage(),jE);
				    }
				}
			}
		}
		catch(Exception e){
			Log.e("SyncTask",e.getMessage(),e);
		}
	}
	
	/**
	 * Deletes messages by their server id in one transaction. Any failure rolls back all deletions
	 * of the batch.
	 */
	private void processDeletedMessages(Database db, JSONArray messages){
		if(messages == null || db == null){
			return;
		}
		SQLiteDatabase d_db = db.getDatabase();
		MessageDatasource dataSource = new MessageDatasource(db);
		Log.i("SyncTask", messages.length() + " deleted messages");
		try {
			d_db.beginTransaction();
			for (int i = 0; i < messages.length(); i++ ) {
				dataSource.deleteByMid(messages.getInt(i));
			}
			d_db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("SyncTask","Exception in processDeletedMessages",e);
		} finally {
			d_db.endTransaction();
		}
	}
	
	/**
	 * Stores the user location authorizations, clearing the table first on a full sync. Afterwards
	 * resetCurrentLocationAuthorizations is called on the database, so the authorizations held
	 * there are reset once the new rows are written.
	 */
	private void processSyncUserLocationAutherization(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("userlocationauthorizations")){
				return;
			}
			
			UserLocationAuthorizationDatasource datasource = new UserLocationAuthorizationDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray userLocationAuthorizeJSON = rootJSON.getJSONArray("userlocationauthorizations");
			if(userLocationAuthorizeJSON != null){
				Log.i("SyncTask", userLocationAuthorizeJSON.length() + " userlocationauthorizations");
				for (int i = 0; i < userLocationAuthorizeJSON.length(); i++ ) {
					int steps = userLocationAuthorizeJSON.length();
					SubStep(steps);
					JSONObject userLocationAuthorizeObj = userLocationAuthorizeJSON.getJSONObject(i);
			        
			        UserLocationAuthorization userLocAuth = new UserLocationAuthorization();
			        userLocAuth.setUserId(userLocationAuthorizeObj.getLong("user_id"));
			        userLocAuth.setUnspecifiedLocationsVisible(userLocationAuthorizeObj.getLong("unspecified_objects_visible"));
			        userLocAuth.setContactLastUpdate(userLocationAuthorizeObj.getString("contact_last_update"));
			        userLocAuth.setVisibleLocations(userLocationAuthorizeObj.getString("visible_locations"));
			        userLocAuth.setInvisibleLocations(userLocationAuthorizeObj.getString("invisible_locations"));
			        userLocAuth.setAuthorizationLastUpdate(userLocationAuthorizeObj.getString("authorization_last_update"));
			        userLocAuth.setRegionIds(userLocationAuthorizeObj.getString("region_ids"));
			        userLocAuth.setWRLocations(userLocationAuthorizeObj.getString("wr_locations"));
			        
			        datasource.insert(userLocAuth, true);
				}
				db.resetCurrentLocationAuthorizations();
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores incident report field types, clearing the table first on a full sync. Every field is
	 * required, and a missing one ends the loop through the catch.
	 */
	private void processSyncIncidentReportFieldType(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportfieldtype")){
				return;
			}
			
			IncidentReportFieldTypeDatasource datasource = new IncidentReportFieldTypeDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray irfieldtypeJSONArray = rootJSON.getJSONArray("incidentreportfieldtype");
			if(irfieldtypeJSONArray != null){
				Log.i("SyncTask", irfieldtypeJSONArray.length() + " incidentreportfieldtype");
				for (int i = 0; i < irfieldtypeJSONArray.length(); i++ ) {
					int steps = irfieldtypeJSONArray.length();
					SubStep(steps);
					JSONObject irfieldtypeJSONObj = irfieldtypeJSONArray.getJSONObject(i);
			        
			        IncidentReportFieldType irftype = new IncidentReportFieldType();
			        irftype.setRid(irfieldtypeJSONObj.getLong("id"));
			        irftype.setType(irfieldtypeJSONObj.getString("type"));
			        irftype.setName(irfieldtypeJSONObj.getString("name"));
			        irftype.setDescription(irfieldtypeJSONObj.getString("description"));
			        
			        datasource.insertItem(irftype, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores incident report lists, clearing the table first on a full sync. Every field is
	 * required.
	 */
	private void processSyncIncidentReportList(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportlist")){
				return;
			}
			
			IncidentReportListDatasource datasource = new IncidentReportListDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray incidentreportlistJSONArray = rootJSON.getJSONArray("incidentreportlist");
			if(incidentreportlistJSONArray != null){
				Log.i("SyncTask", incidentreportlistJSONArray.length() + " incidentreportlist");
				for (int i = 0; i < incidentreportlistJSONArray.length(); i++ ) {
					int steps = incidentreportlistJSONArray.length();
					SubStep(steps);
					JSONObject incidentreportlistJSONObject = incidentreportlistJSONArray.getJSONObject(i);
			        
			        IncidentReportList incidentreportlist = new IncidentReportList();
			        incidentreportlist.setRid(incidentreportlistJSONObject.getLong("id"));
			        incidentreportlist.setName(incidentreportlistJSONObject.getString("name"));
			        incidentreportlist.setStatus(incidentreportlistJSONObject.getInt("status"));
			        incidentreportlist.setCreatedOn(incidentreportlistJSONObject.getString("created_on"));
			        incidentreportlist.setCreatedBy(incidentreportlistJSONObject.getLong("created_by"));
			        incidentreportlist.setStartRound(incidentreportlistJSONObject.getInt("start_round"));
			        incidentreportlist.setEndRound(incidentreportlistJSONObject.getInt("end_round"));
			        incidentreportlist.setShiftReport(incidentreportlistJSONObject.getInt("shift_report"));
			        incidentreportlist.setReport(incidentreportlistJSONObject.getInt("report"));
			        incidentreportlist.setRequired(incidentreportlistJSONObject.getInt("required"));
			        incidentreportlist.setStartShift(incidentreportlistJSONObject.getInt("start_shift"));
			        incidentreportlist.setEndShift(incidentreportlistJSONObject.getInt("end_shift"));
			        incidentreportlist.setCustomId(incidentreportlistJSONObject.getInt("custom_id"));
			        
			        datasource.insertItem(incidentreportlist, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores the received list items, then deletes every item whose id was not in this reply.
	 * Example: ids 3, 8 and 9 received means any other stored item is removed. An empty array
	 * skips the deletion, so an empty reply keeps the existing items.
	 */
	private void processSyncIncidentReportListItem(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportlistitem")){
				return;
			}
			
			IncidentReportListItemDatasource datasource = new IncidentReportListItemDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			ArrayList<Long> aIds = new ArrayList<Long>();
			JSONArray sJSONArray = rootJSON.getJSONArray("incidentreportlistitem");
			if(sJSONArray != null){
				Log.i("SyncTask", sJSONArray.length() + " incidentreportlistitem");
				for (int i = 0; i < sJSONArray.length(); i++ ) {
					int steps = sJSONArray.length();
					SubStep(steps);
					JSONObject sJSONObject = sJSONArray.getJSONObject(i);
			        
					IncidentReportListItem item = new IncidentReportListItem();
					aIds.add(sJSONObject.getLong("id"));
					item.setRid(sJSONObject.getLong("id"));
					item.setCustomId(sJSONObject.getLong("custom_id"));
					item.setListId(sJSONObject.getLong("list_id"));
					item.setQuestion(sJSONObject.getString("question"));
					item.setFieldTypeId(sJSONObject.getLong("field_type_id"));
					item.setFieldTypeOptions(sJSONObject.getString("field_type_options"));
					item.setRequired(sJSONObject.getInt("required"));
					item.setAutomatic(sJSONObject.getInt("automatic"));
					item.setOrder(sJSONObject.getInt("order"));
					// default_answer is optional. Without it the item keeps whatever default its
					// class gives.
					if (sJSONObject.has("default_answer")) item.setDefaultAnswer(sJSONObject.getString("default_answer"));
			        
					datasource.insertItem(item, true);
				}
				if(aIds.isEmpty() == false){
					datasource.deleteAllExcept(aIds);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Replaces the whole table on every call, full or partial, because deleteAll runs before the
	 * new rows are read.
	 */
	private void processSyncIncidentReportRoundtypes(JSONObject rootJSON, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("incidentreportroundtypes")){
				return;
			}
			
			IncidentReportRoundtypesDatasource datasource = new IncidentReportRoundtypesDatasource(db);
			
			datasource.deleteAll();
			JSONArray incidentreportroundtypesJSONArray = rootJSON.getJSONArray("incidentreportroundtypes");
			if(incidentreportroundtypesJSONArray != null){
				Log.i("SyncTask", incidentreportroundtypesJSONArray.length() + " incidentreportroundtypes");
				for (int i = 0; i < incidentreportroundtypesJSONArray.length(); i++ ) {
					int steps = incidentreportroundtypesJSONArray.length();
					SubStep(steps);
					JSONObject incidentreportroundtypesJSONObject = incidentreportroundtypesJSONArray.getJSONObject(i);
			        
			        IncidentReportRoundtypes incidentreportroundtypes = new IncidentReportRoundtypes();
			        incidentreportroundtypes.setRid(incidentreportroundtypesJSONObject.getLong("id"));
			        incidentreportroundtypes.setListId(incidentreportroundtypesJSONObject.getLong("list_id"));
			        incidentreportroundtypes.setRoundtypeId(incidentreportroundtypesJSONObject.getLong("roundtype_id"));
			        
			        datasource.insertItem(incidentreportroundtypes, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Replaces all work time lists on every call, whatever the full-sync flag says.
	 */
	private void processSyncWorkTimeList(JSONObject rootJSON, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("worktimelist")){
				return;
			}
			
			WorkTimeListDatasource datasource = new WorkTimeListDatasource(db);
			datasource.deleteAll();
			JSONArray worktimelistJSONArray = rootJSON.getJSONArray("worktimelist");
			if(worktimelistJSONArray != null){
				Log.i("SyncTask", worktimelistJSONArray.length() + " worktimelist");
				for (int i = 0; i < worktimelistJSONArray.length(); i++ ) {
					int steps = worktimelistJSONArray.length();
					SubStep(steps);
					JSONObject worktimelistJSONObject = worktimelistJSONArray.getJSONObject(i);
			        
			        WorkTimeList worktimelist = new WorkTimeList();
			        worktimelist.setRid(worktimelistJSONObject.getLong("id"));
			        worktimelist.setName(worktimelistJSONObject.getString("name"));
			        worktimelist.setDescription(worktimelistJSONObject.getString("description"));
			        worktimelist.setStatus(worktimelistJSONObject.getInt("status"));
			        worktimelist.setIsDefault(worktimelistJSONObject.getInt("is_default"));
			        worktimelist.setCreatedOn(worktimelistJSONObject.getString("created_on"));
			        worktimelist.setCreatedBy(worktimelistJSONObject.getInt("created_by"));
			        worktimelist.setLastUpdatedOn(worktimelistJSONObject.getString("last_updated_on"));
			        worktimelist.setLastUpdatedBy(worktimelistJSONObject.getInt("last_updated_by"));
			        
			        datasource.insertItem(worktimelist, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Replaces all work time list items on every call, whatever the full-sync flag says.
	 */
	private void processSyncWorkTimeListItem(JSONObject rootJSON, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("worktimelistitem")){
				return;
			}
			
			WorkTimeListItemDatasource datasource = new WorkTimeListItemDatasource(db);
			datasource.deleteAll();
			JSONArray worktimelistJSONArray = rootJSON.getJSONArray("worktimelistitem");
			if(worktimelistJSONArray != null){
				Log.i("SyncTask", worktimelistJSONArray.length() + " worktimelist");
				for (int i = 0; i < worktimelistJSONArray.length(); i++ ) {
					int steps = worktimelistJSONArray.length();
					SubStep(steps);
					JSONObject worktimelistJSONObject = worktimelistJSONArray.getJSONObject(i);
			        
			        WorkTimeListItem worktimelistitem = new WorkTimeListItem();
			        worktimelistitem.setRid(worktimelistJSONObject.getLong("id"));
			        worktimelistitem.setListId(worktimelistJSONObject.getLong("list_id"));
			        worktimelistitem.setTaskName(worktimelistJSONObject.getString("task_name"));
			        worktimelistitem.setPercentage(worktimelistJSONObject.getInt("percentage"));
			        worktimelistitem.setIsBuffer(worktimelistJSONObject.getInt("is_buffer"));
			        worktimelistitem.setOrder(worktimelistJSONObject.getInt("order"));
			        
			        datasource.insertItem(worktimelistitem, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * The package is named reportstatusdefinition, but the reply key read here is the plural
	 * reportstatusdefinitions. A full sync clears the table first.
	 */
	private void processReportStatusDefinition(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("reportstatusdefinitions")){
				return;
			}
			
			ReportStatusDefinitionDatasource datasource = new ReportStatusDefinitionDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray reportStatusDefObjArr = rootJSON.getJSONArray("reportstatusdefinitions");
			if(reportStatusDefObjArr != null){
				Log.i("SyncTask", reportStatusDefObjArr.length() + " reportstatusdefinitions");
				for (int i = 0; i < reportStatusDefObjArr.length(); i++ ) {
					int steps = reportStatusDefObjArr.length();
					SubStep(steps);
					JSONObject reportStatusDefinitionsObj = reportStatusDefObjArr.getJSONObject(i);
			        
			        ReportStatusDefinition reportStatusDef = new ReportStatusDefinition();
			        reportStatusDef.setRId(reportStatusDefinitionsObj.getLong("id"));
			        reportStatusDef.setTitle(reportStatusDefinitionsObj.getString("title"));
			        reportStatusDef.setStatus(reportStatusDefinitionsObj.getLong("status"));
					// Only the value 1 makes the definition visible in report history. Any other
					// number counts as not visible.
					int visibleInReportHistory = reportStatusDefinitionsObj.getInt("visible_in_apptm_report_history");
					boolean vIRH = false;
					if(visibleInReportHistory == 1){
						vIRH = true;
					}
					reportStatusDef.setVisibleInReportHistory(vIRH);
					
					datasource.insert(reportStatusDef, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores each device group, then its device items. After each group, its items not listed in
	 * this reply are deleted. Example: devices [4, 9] for group 2 keep items 4 and 9 of group 2
	 * and remove the others of that group. A full sync clears both tables first.
	 */
	private void processServiceDeviceGroups(JSONObject rootJSON, boolean full, Database db){
		if(rootJSON == null || !rootJSON.has("servicedevicegroups")){
			return;
		}
		try{
			ServiceDeviceGroupDatasource ds = new ServiceDeviceGroupDatasource(db);
			ServiceDeviceGroupItemDatasource di = new ServiceDeviceGroupItemDatasource(db);
			
			if (full) {
				ds.deleteAll();
				di.deleteAll();
			}
			JSONArray serviceDeviceGroupsJSONArray = rootJSON.getJSONArray("servicedevicegroups");
			if(serviceDeviceGroupsJSONArray != null){
				for (int i = 0; i < serviceDeviceGroupsJSONArray.length(); i++ ) {
					int steps = serviceDeviceGroupsJSONArray.length();
					SubStep(steps);
					JSONObject deviceGroupsJSONObj = serviceDeviceGroupsJSONArray.getJSONObject(i);
					
					ServiceDeviceGroup dg = new ServiceDeviceGroup();
					dg.setId(deviceGroupsJSONObj.getLong("id"));
					dg.setName(deviceGroupsJSONObj.getString("name"));
					dg.setStatus(deviceGroupsJSONObj.getInt("status"));
					
					ds.insertItem(dg, true);
					
					ArrayList aIds = new ArrayList();
					JSONArray devicesJSONArray = deviceGroupsJSONObj.getJSONArray("devices");
					for(int j=0; j < devicesJSONArray.length(); j++){
						ServiceDeviceGroupItem dgi = new ServiceDeviceGroupItem();
						dgi.setDeviceGroupId(dg.getId());
						dgi.setDeviceId(devicesJSONArray.getLong(j));
						
						di.insertItem(dgi, true);
						aIds.add(devicesJSONArray.getLong(j));
					}
					Log.d("SyncTask", "device group items deleted = " + di.deleteAllForGroupExcept(dg.getId(), aIds));
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * Stores attention labels, clearing the table first on a full sync.
	 */
	private void processAttentionLabels(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("attentionlabels")){
				return;
			}
			
			AttentionLabelDatasource datasource = new AttentionLabelDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray labelsJSONArray = rootJSON.getJSONArray("attentionlabels");
			if(labelsJSONArray != null){
				for (int i = 0; i < labelsJSONArray.length(); i++ ) {
					int steps = labelsJSONArray.length();
					SubStep(steps);
					JSONObject labelJSON = labelsJSONArray.getJSONObject(i);
					
					AttentionLabel label = new AttentionLabel();
					label.setLabelId(labelJSON.getLong("label_id"));
					label.setName(labelJSON.getString("name"));
					label.setDescription(labelJSON.getString("description"));
					label.setCreatedOn(labelJSON.getString("created_on"));
					label.setLastUpdatedOn(labelJSON.getString("last_update"));
					
					datasource.insertItem(label, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}
	
	/**
	 * The package is named alarmnotificationtype, but the reply key read is
	 * alarmnotificationtypes. A full sync clears the table first.
	 */
	private void processAlarmNotificationType(JSONObject rootJSON, boolean full, Database db){
		try{
			if(rootJSON == null || !rootJSON.has("alarmnotificationtypes")){
				return;
			}
			
			AlarmNotificationTypeDatasource datasource = new AlarmNotificationTypeDatasource(db);
			
			if (full) {
				datasource.deleteAll();
			}
			JSONArray alarmNotificationTypesJSONArray = rootJSON.getJSONArray("alarmnotificationtypes");
			if(alarmNotificationTypesJSONArray != null){
				Log.i("SyncTask", alarmNotificationTypesJSONArray.length() + " alarmnotificationtypes");
				for (int i = 0; i < alarmNotificationTypesJSONArray.length(); i++ ) {
					int steps = alarmNotificationTypesJSONArray.length();
					SubStep(steps);
					JSONObject alarmNotificationTypesJSONObj = alarmNotificationTypesJSONArray.getJSONObject(i);
			        
					AlarmNotificationType alarmNotificationType = new AlarmNotificationType();
			        alarmNotificationType.setRId(alarmNotificationTypesJSONObj.getLong("id"));
			        alarmNotificationType.setName(alarmNotificationTypesJSONObj.getString("name"));
			        alarmNotificationType.setStatus(alarmNotificationTypesJSONObj.getLong("status"));
					
					datasource.insert(alarmNotificationType, true);
				}
			}
		}catch(JSONException e){
			Log.e("SyncTask",e.getMessage(),e);;
		}
	}

    /**
     * Stores the shift planning entries. When replace, the full-sync flag, is true, the table is
     * cleared first. Every field is required.
     */
    private void processShiftPlanning (JSONObject data, boolean replace, Database db)
    {

        if (data == null || !data.has("shiftplanning"))
        {
            return;
        }

        try
        {
            ShiftPlanningDatasource sds = new ShiftPlanningDatasource(db);
            if (replace) sds.deleteAll();

            JSONArray a = data.getJSONArray("shiftplanning");
            if (a != null)
            {
                Log.i("SyncTask", a.length() + " shiftplanning");
                for (int i = 0; i < a.length(); i++) {
                    SubStep(a.length());
                    JSONObject jo = a.getJSONObject(i);

                    ShiftPlanning t = new ShiftPlanning();

                    t.setId(jo.getLong("id"));
                    t.setName(jo.getString("name"));
                    t.setStatus(jo.getLong("status"));
                    t.setShiftDefinitionId(jo.getLong("shift_definition_id"));
                    t.setStartTime(jo.getString("start_time"));
                    t.setEndTime(jo.getString("end_time"));
                    t.setVehicleId(jo.getLong("vehicle_id"));
                    t.setUserId(jo.getLong("user_id"));
                    t.setDescription(jo.getString("description"));
                    t.setDocumentId(jo.getLong("document_id"));
                    t.setDocumentFilename(jo.getString("document_filename"));
                    t.setDocumentName(jo.getString("document_name"));
                    t.setEventId(jo.getLong("event_id"));
                    t.setEventPlanningId(jo.getLong("event_planning_id"));
                    t.setEventName(jo.getString("event_name"));

                    sds.insert(t, true);

                }
            }
        }
        catch (JSONException e1) {
            Log.e("SyncTask", e1.getMessage(), e1);
        }
    }

    /**
     * Routes one downloaded page to the processor of its package. token is the sync date, which
     * only the device-info and object processors receive. A cancelled task ignores the page, and a
     * name without a case is silently ignored.
     */
    private void processPartialSyncData(String packageType, JSONObject data, String token, boolean fullSync, SQLiteDatabase ad, Database db){

        if (isCancelled())
        {
            Log.i("SyncTask", "Sync cancelled");
            return;
        }

        Log.i("SyncTask", "Process partial sync data for package " + packageType);
        switch (packageType){
            case "reportstatusdefinition":
                processReportStatusDefinition(data, fullSync, db);
                break;

            case "deviceinfo":
                processSyncDeviceInfo(data, token);
                break;

            case "locationcoding":
                processSyncLocationCoding(data, fullSync, ad, db);
                break;

            case "activeshift":
                processSyncActiveShift(data, fullSync, db);
                break;

            case "activeround":
                processSyncActiveRound(data, fullSync, db);
                break;

            case "incidentreportfieldtype":
                processSyncIncidentReportFieldType(data, fullSync, db);
                break;
                
            case "codingtypes":
                processSyncCodingTypes(data, fullSync, ad, db);
                break;

            case "settings":
                processSyncSettings(data, fullSync, ad, db);
                break;

            case "locations_full":
                processSyncLocations(data, fullSync, ad, db);
                break;

            case "user":
                processSyncUser(data);
                break;

            case "objects_full":
                processSyncObjects(data, token, fullSync, ad, db);
                break;

            case "objectimages_full":
                processSyncObjectImages(data, ad, db);
                break;

            case "locationimages_full":
                processSyncLocationImages(data, ad, db);
                break;

            case "contacts_full":
                processSyncContacts(data, fullSync, ad, db);
                break;

            case "messages":
                processSyncMessages(data, fullSync, db);
                break;

            case "worktimelist":
                processSyncWorkTimeList(data, db);
                break;

            case "worktimelistitem":
                processSyncWorkTimeListItem(data, db);
                break;

            case "incidentreportlist":
                processSyncIncidentReportList(data, fullSync, db);
                break;

            case "incidentreportlistitem":
                processSyncIncidentReportListItem(data, fullSync, db);
                break;

            case "userlocationauthorizations":
                processSyncUserLocationAutherization(data, fullSync, db);
                break;

            case "roundtypes":
                processSyncRoundTypes(data, ad, db);
                break;

            case "relations_full":
                processSyncRelations(data, fullSync, ad, db);
                break;

            case "roundhistory":
                processSyncRoundHistory(data, ad, db);
                break;

            case "relationdocuments":
                processSyncRelationDocuments(data, fullSync, db);
                break;

            case "incidentreportroundtypes":
                processSyncIncidentReportRoundtypes(data, db);
                break;

            case "planningroundcontracts_full":
                processSyncPlanningRoundContracts(data, fullSync, db);
                break;

            case "shiftplanning":
                processShiftPlanning(data, fullSync, db);
                break;


            case "predefinedtext":
                processSyncPredefinedText(data, fullSync, ad, db);
                break;

            case "parameters":
                processSyncParameters(data);
                break;


            case "alarmnotificationtype":
                processAlarmNotificationType(data, fullSync, db);
                break;

            case "attentionlabels":
                processAttentionLabels(data, fullSync, db);
                break;


            case "servicedevicegroups":
                processServiceDeviceGroups(data, fullSync, db);
                break;

            case "planningcontracts_full":
                processSyncPlanningContracts(data, fullSync, db);
                break;

            case "uncompletedrounds":
                processSyncUncompletedRounds(data, fullSync, db);
                break;

            case "planningrounds_full":
                processSyncPlanningRounds(data, fullSync, ad, db);
                break;

            case "planningcontractobjects_full":
                processSyncPlanningContractObjects(data, fullSync, db);
                break;
        }

    }

    /**
     * Runs the whole sync. It checks permissions, gets or requests a token, and processes the
     * queue. Unless the run is queue-only or was cancelled, it then downloads the packages, stores
     * the start time as the last sync and runs the queue again when this is not a first sync. It
     * always ends by publishing 100/100 and returns null. Every exception inside is logged and
     * ends the work early without rethrowing.
     */
    @Override
    protected String doInBackground(String param) {

        // A result of -1 from either check sets type -5 and cancels the run. The two-argument
        // cancel can still let the queue pass run.
        int permissionCheckPhone = Helper.CheckAppPermission(mContext, Manifest.permission.READ_PHONE_STATE);
        int permissionCheckStorage = Helper.CheckAppPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheckPhone == -1 || permissionCheckStorage == -1){
            currentSyncType = -5;
            cancel(true);
        }

        if (!isCancelledBeforeQueue()) {

            mStartTime = new Date(); //get the start time of calling the function to get all the mutations AFTER this date

            Log.d("SyncTask", "Start sync for time: " + param);

            // Queue-only runs count as quick syncs for the step total.
            calculateMaxSteps(mOutOnly);

            Step("Create data loader");     //next step

            Log.d("SyncTask", "Create data loader");

            Config config = mRepository.getConfig();

            try {

                // A stored token is reused. Only when none is stored is a new one requested from
                // the server with the saved user code, name, passkey and installation id.
                String token = mRepository.getTokenInstance();

                if (token == null || token.isEmpty()) {

                    token = mRepository.getToken(config.getUserCode(), config.getUserName(), config.getPasskey(), config.getInstallationId());


                    if (token != null) {
                        mRepository.setToken(token);

                        config.setLastValidated(Helper.dateToString("yyyyMMddHHmmss", mStartTime));

                    } else
                    {
                        Log.e("SyncTask", "Unable to get token from server");

                        // The failed token status chooses the stop reason: 16 gives 11, 17 gives
                        // 12, 4 gives 16 and 26 gives 17, the same mapping processSyncQueue uses.
                        // Each of them cancels the run.
                        if (mRepository.getTokenResponseStatus() == 16)
                        {
                            mRepository.performServerSideRondeStop("", 11);
                            cancel(true);
                        }
                        else if (mRepository.getTokenResponseStatus() == 17)
                        {
                            mRepository.performServerSideRondeStop("", 12);
                            cancel(true);
                        }
                        else if (mRepository.getTokenResponseStatus() == 4)
                        {
                            mRepository.performServerSideRondeStop("", 16);
                            cancel(true);
                        }
                        else if (mRepository.getTokenResponseStatus() == 26)
                        {
                            mRepository.performServerSideRondeStop("", 17);
                            cancel(true);
                        }

                    }
                }


                //only upload if a token is provided!

                if (token != null && !token.isEmpty() && mRepository.isLoggedIn()) {   //if there is a token and we are logged in than we can sync

                    Log.i("SyncTask", "Token accuired");


                    processSyncQueue(token);

                    Step("Queue proccessed");       //next step



                    // Downloads are skipped for a queue-only run or once anything has cancelled
                    // the task, including a queue result that cancelled it.
                    if (!mOutOnly && !isCancelled()) {

                        currentSyncType = 10;

                        // A null parameter means no previous sync. It becomes an empty date and
                        // triggers the full download, which drops the local data first.
                        if (param == null) {
                            param = "";
                            downloadPartialSyncPackages(token, param, true);
                        } else {
                            downloadPartialSyncPackages(token, param, false);
                        }

                        if (isCancelled()){
                            Log.i("SyncTask", "Sync cancelled");
                        }
                        else
                        {
                            //update last sync in configuration
                            Log.i("SyncTask", "Updating last sync time in config");
                            // Both times are set to when this run started, so changes made on the
                            // server during the download are picked up by the next run.
                            Config c = Config.getInstance(mContext.getApplicationContext());
                            c.setLastSynchronized(Helper.dateToString("yyyyMMddHHmmss", mStartTime));
                            c.setLastPlanningSynchronized(Helper.dateToString("yyyyMMddHHmmss", mStartTime));
                            c.store();

                            //process the queue items again unless this was the first sync
                            if (!isFirstSync) {
                                processSyncQueue(token);
                            }
                        }

                    } else {
                        if (isCancelled()){
                            Log.i("SyncTask", "Sync cancelled");
                        }
                    }


                } else {
                    Log.i("SyncTask", "Unable to get token from server");
                }


            }
            catch (Exception e)
            {
                Log.e("SyncTask", e.getMessage(), e);
            }

        }

        //last call for progress updates and publish progress related functions
        publishProgress(new int[] {100, 100});

        if (isCancelled())
        {
            Log.i("SyncTask", "Sync cancelled and finished");
            finishedAfterCancel = true;
        }

        //everything processed
        return null;
    }

    /**
     * Downloads one location image, decodes it and writes it encrypted into sCacheDir, returning
     * true only after a successful write. The timeout, insecure-connection and
     * connection-exception statuses set the network state and cancel the task, which stops the
     * calling loops.
     */
    private boolean downloadLocationImage (String token, String sCacheDir, LocationImage locationImage)
    {

        try{
            DataLoader dl = new DataLoader(token);

            String f = "https://staging.service.example/android/getlocationimage/-/" + locationImage.getRid();
            Log.i("SyncTask", f );

            JSONObject data = dl.load("https://staging.service.example/android/getlocationimage/-/" + locationImage.getRid());

            if (data != null)
            {

                if (data.getInt("status") == Repository.STATUS_OK) //succesful
                {
                    mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);    //mark repository as up... download worked

                    JSONObject objectdata = data.getJSONObject("data");

                    if (objectdata.has("location_image"))
                    {
                        String rawdata = objectdata.getString("location_image");

                        byte[] data64 = Base64.decode(rawdata, Base64.DEFAULT);

                        File imageFile = new File(sCacheDir, locationImage.getFilename());

                        // A server file name that resolves outside the cache folder is refused and
                        // nothing is written.
                        if (!isInsideDirectory(new File(sCacheDir), imageFile))
                        {
                            Log.i("SyncTask", "Invalid image filename");
                            return false;
                        }

                        Log.i("SyncTask", "Writing file");

                        //now write to encrypted file
                        return writeEncryptedFile(imageFile, data64);
                    }
                }
                else if (data.getInt("status") == Repository.STATUS_CONNECTION_TIMED_OUT) //timed out
                {
                    mRepository.setNetworkTimedout();

                    Log.i("SyncTask", "Connection timedout!");

                    cancel(true);
                }
                else if (data.getInt("status") == Repository.STATUS_NO_SECURE_CONNECTION)
                {
                    mRepository.setNetwork(false, new Date(), Repository.STATUS_NO_SECURE_CONNECTION);

                    Log.i("SyncTask", "Connection not secure!");

                    cancel(true);
                }
                else if (data.getInt("status") == Repository.STATUS_CONNECTION_EXCEPTION)
                {
                    mRepository.setNetwork(false, new Date(), Repository.STATUS_CONNECTION_EXCEPTION);

                    Log.i("SyncTask", "Connection exception!");

                    cancel(true);
                }
                else
                    Log.i("SyncTask", "Response status not OK");
            }
            else
                Log.i("SyncTask", "Unable to download image from URL");
        }
        catch (Exception e)
        {
            Log.e("SyncTask", "Error while downloading location image", e);
        }

        return false;
    }

    /**
     * Same containment rule as isInsideFolder: canonical paths, with a trailing separator so a
     * sibling folder sharing the prefix does not match.
     */
    private static boolean isInsideDirectory (File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Encrypts the bytes with a key built by Crypto.generateKey from the device model,
     * manufacturer and product plus a fixed suffix, then writes them to the file, replacing any
     * existing content. Anything that reads these files must build the key from the same text.
     */
    private boolean writeEncryptedFile (File file, byte[] b)
    {
        try
        {
            String customKey = Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.PRODUCT + "|" + "SINTOM";
            SecretKey key = Crypto.generateKey(customKey); //device specific key

            // If no key can be built, nothing is written and false is returned, so the image stays
            // uncached.
            if (key != null) {

                byte[] encrypted = Crypto.encryptByteArray(key, b);

                // try-with-resources closes the stream even when write throws. The outer catch
                // then turns that into false.
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(encrypted);
                }

                return true;

            }
        }
        catch (Exception e)
        {
            Log.e("SyncTask", e.getMessage(), e);
        }

        return false;
    }

    /**
     * Same steps as downloadLocationImage, applied to one object image, the objects cache folder
     * and the object_image key of the reply.
     */
    private boolean downloadObjectImage (String token, String sCacheDir, ObjectImage objectImage)
    {

        try{
            DataLoader dl = new DataLoader(token);

            String f = "https://staging.service.example/android/getobjectimage/-/" + objectImage.getRid();
            Log.i("SyncTask", f );

            JSONObject data = dl.load("https://staging.service.example/android/getobjectimage/-/" + objectImage.getRid());

            if (data != null)
            {

                if (data.getInt("status") == Repository.STATUS_OK) //succesful
                {
                    mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);    //mark repository as up... download worked

                    JSONObject objectdata = data.getJSONObject("data");

                    if (objectdata.has("object_image"))
                    {
                        String rawdata = objectdata.getString("object_image");

                        byte[] data64 = Base64.decode(rawdata, Base64.DEFAULT);

                        File imageFile = new File(sCacheDir, objectImage.getFilename());

                        if (!isInsideDirectory(new File(sCacheDir), imageFile))
                        {
                            Log.i("SyncTask", "Invalid image filename");
                            return false;
                        }

                        Log.i("SyncTask", "Writing file");

                        //now write to encrypted file
                        return writeEncryptedFile(imageFile, data64);
                    }
                }
                else if (data.getInt("status") == Repository.STATUS_CONNECTION_TIMED_OUT) //timed out
                {
                    mRepository.setNetworkTimedout();

                    Log.i("SyncTask", "Connection timedout!");

                    cancel(true);
                }
                else if (data.getInt("status") == Repository.STATUS_NO_SECURE_CONNECTION)
                {
                    mRepository.setNetwork(false, new Date(), Repository.STATUS_NO_SECURE_CONNECTION);

                    Log.i("SyncTask", "Connection not secure!");

                    cancel(true);
                }
                else if (data.getInt("status") == Repository.STATUS_CONNECTION_EXCEPTION)
                {
                    mRepository.setNetwork(false, new Date(), Repository.STATUS_CONNECTION_EXCEPTION);

                    Log.i("SyncTask", "Connection exception!");

                    cancel(true);
                }
                else
                    Log.i("SyncTask", "Response status not OK");
            }
            else
                Log.i("SyncTask", "Unable to download image from URL");
        }
        catch (Exception e)
        {
            Log.e("SyncTask", "Error while downloading object image", e);
        }

        return false;
    }

    /**
     * Checks location images in two passes, each ending with one Step. The first pass covers rows
     * not marked cached, and the second covers every row, so a cached row whose file has gone is
     * downloaded again. A row whose file already exists is marked cached without a download. A
     * cancel stops either pass.
     */
    private void checkLocationImageDownloads (String token)
    {
        Database db = mRepository.getDatabase();
        String sCacheDir = Helper.imagePath(mContext, "sintomcache/locations/");

        //create directory if necessary
        new File(sCacheDir).mkdirs();


        Log.i("SyncTask", "Checking for location images that need downloading");
        LocationImageDatasource lds = new LocationImageDatasource(db);
        List<LocationImage> a = lds.getNonCachedLocationImages();  //only non cached images
        int iTotal = a.size();

        Log.i("SyncTask", a.size() + " non cached images need downloading");
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            LocationImage li = a.get(i);

            File fEncryptedImage = new File(sCacheDir + li.getFilename());

            if (!fEncryptedImage.exists())
            {
                if (downloadLocationImage(token, sCacheDir, li)) //had been download... now set to cached...
                {
                    lds.setCachedStatus(li.getId(), true);

                    Log.i("SyncTask", "Image " + li.getFilename() + " downloaded succesfully");
                }

            }
            else //not downloaded but already exists... than also mark as downloaded...
            {
                lds.setCachedStatus(li.getId(), true);
            }

            SubStep(iTotal);

        }

        Step("location images");

        //also check all location images

        a = lds.getAllObjects();
        iTotal = a.size();
        Log.i("SyncTask", a.size() + " location images to check");
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            LocationImage oi = a.get(i);

            File fEncryptedImage = new File(sCacheDir + oi.getFilename());

            if (!fEncryptedImage.exists())
            {
                if (downloadLocationImage(token, sCacheDir, oi)) //had been download... now set to cached...
                {
                    lds.setCachedStatus(oi.getId(), true);

                    Log.i("SyncTask", "Image " + oi.getFilename() + " downloaded succesfully");
                }

            }
            else //not downloaded but already exists... than also mark as downloaded...
            {
                lds.setCachedStatus(oi.getId(), true);
            }

            SubStep(iTotal);
        }

        Step("location images");
    }

    /**
     * Same two passes as checkLocationImageDownloads, applied to object images in the objects
     * cache folder, each pass ending with one Step.
     */
    private void checkObjectImageDownloads(String token){
        Database db = mRepository.getDatabase();
        String sCacheDir = Helper.imagePath(mContext, "sintomcache/objects/");

        //create directory if necessary
        new File(sCacheDir).mkdirs();

        Log.i("SyncTask", "Checking for object images that need downloading");
        ObjectImageDatasource ds = new ObjectImageDatasource(db);
        List<ObjectImage> a = ds.getNonCachedObjectImages();  //only non cached

        int iTotal = a.size();

        Log.i("SyncTask", a.size() + " non cached images need downloading");
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            ObjectImage oi = a.get(i);

            File fEncryptedImage = new File(sCacheDir + oi.getFilename());

            if (!fEncryptedImage.exists()) {

                Log.i("SyncTask", "Must download: " + oi.getFilename());

                if (downloadObjectImage(token, sCacheDir, oi)) //had been download... now set to cached...
                {
                    ds.setCachedStatus(oi.getId(), true);   //cached

                    Log.i("SyncTask", "Image " + oi.getFilename() + " downloaded succesfully");
                }

            } else //not downloaded but already exists... than also mark as downloaded...
            {
                ds.setCachedStatus(oi.getId(), true);   //cached
            }

            SubStep(iTotal);

        }

        Step("object images");

        a = ds.getAllObjects();
        Log.i("SyncTask", a.size() + " object images to check");

        iTotal = a.size();
        for (int i = 0; (i < a.size()) && !isCancelled(); i++){

            ObjectImage oi = a.get(i);

            File fEncryptedImage = new File(sCacheDir + oi.getFilename());

            if (!fEncryptedImage.exists())
            {

                Log.i("SyncTask", "Must download: " + oi.getFilename());

                if (downloadObjectImage(token, sCacheDir, oi)) //had been download... now set to cached...
                {
                    ds.setCachedStatus(oi.getId(), true);   //cached

                    Log.i("SyncTask", "Image " + oi.getFilename() + " downloaded succesfully");
                }
            }
            else //not downloaded but already exists... than also mark as downloaded...
            {
                ds.setCachedStatus(oi.getId(), true);   //cached
            }

            SubStep(iTotal);

        }

        Step("object images");
    }

    /**
     * Location images are checked before object images. Together they take the four Steps that
     * calculateMaxSteps counts for images.
     */
    private void checkDownloads(String token)
    {

        checkLocationImageDownloads(token);

        checkObjectImageDownloads(token);

    }

    /**
     * Posts the end state, with 0 as the first value and full progress, for the type that ran
     * last, then clears the repository's synchronizing flag. Bus errors are ignored so the flag is
     * always cleared.
     */
    @Override
    protected void onPostExecute(String param) {
        if (mBus != null) {
            //maybe app is dead an we just started....
            try {
                Log.i("SyncTask", "Set sync status to 0");
                mBus.post(new SyncStatusEvent(0, 100, 100, "", currentSyncType, 1)); //1 = sync

                currentSyncType = -1;

            } catch (Exception e) {
            }
        }

        mRepository.setSynchronizing(false);
    }

    /**
     * A cancelled task ends through the same reporting as a normal finish.
     */
    @Override
    protected void onCancelled(){
        handleOnCancelled();
    }

    /**
     * Mirrors onPostExecute: posts the end state, resets the type to -1 and clears the
     * synchronizing flag.
     */
    protected void handleOnCancelled() {
        Log.i("SyncTask", "Sync Cancelled!");
        if (mBus != null) {
            //maybe app is dead an we just started....
            try {
                Log.i("SyncTask", "Set sync status to 0");
                mBus.post(new SyncStatusEvent(0, 100, 100, "", currentSyncType, 1)); //1 = sync
                currentSyncType = -1;
            } catch (Exception e) {
            }
        }

        mRepository.setSynchronizing(false);
    }

    /**
     * Resets main progress, marks the repository as synchronizing and posts a start event with 0/0
     * progress. mRepository must be set by now, since it is used without a null check.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        currentProgress = 0;

        mRepository.setSynchronizing(true);

        if (mBus != null) {
            //maybe app is dead an we just started....
            try {
                mBus.post(new SyncStatusEvent(1, 0, 0, "", currentSyncType, 1));
            } catch (Exception e) {
            }
        }
    }


    /**
     * values[0] is the main and values[1] the sub percentage from Step or SubStep. They are posted
     * with the latest syncText and the current queue type.
     */
    @Override
    protected void onProgressUpdate(int[] values) {

        if (mBus != null)
        {
            try {
                mBus.post(new SyncStatusEvent(1, values[0], values[1], syncText, currentSyncType, 1));
            }
            catch (Exception e){
                Log.e("SyncTask", e.getMessage(), e);
            }
        }

    }

    /**
     * Overwritten in downloadPartialSyncPackages from the user config before the image decision is
     * made.
     */
    public void setWifiOnly(boolean value){
        mWifiOnly = value;
    }

    /**
     * Must be set before execution, since doInBackground reads it both for the step count and to
     * skip downloads.
     */
    public void setOutOnly(boolean param){
        mOutOnly = param;
    }

    public boolean isFinishedAfterCancel () {
        return finishedAfterCancel;
    }

    /**
     * With processSyncQueue true, the task is cancelled but isCancelledBeforeQueue reports false,
     * so doInBackground still gets a token and sends the queue once before stopping at the
     * download check.
     */
    public boolean cancel (boolean mayInterruptIfRunning, boolean processSyncQueue){

        processSyncQueueBeforeCancel = processSyncQueue;

        return cancel(mayInterruptIfRunning);
    }

    /**
     * Returns false whenever the two-argument cancel asked for the queue to run first. Otherwise
     * it is plain isCancelled.
     */
    public final boolean isCancelledBeforeQueue () {

        if (!processSyncQueueBeforeCancel) {
            return isCancelled();
        }

        return false;
    }

    //stops the current shift when no shift sync is queued
    private void checkAndStopShift()
    {
        // Reaching this code means the server answered, so the network is first marked as working.
        mRepository.setNetwork(true, new Date(), Repository.STATUS_OK);

        SyncQueueDatasource tds = new SyncQueueDatasource(mRepository.getDatabase());

        // A shift is ended only when shifts are enabled, a shift guid is stored and no shift item
        // is waiting in the queue, so an unsent local shift is not stopped before the server knows
        // about it.
        if (mRepository.getShiftEnabled() > 0 &&
                mRepository.getCurrentShiftGuid() != null &&
                !tds.hasShiftSync()) {

            // On a first sync the stored shift guid is only cleared in the config. Otherwise the
            // local shift is stopped through performServerSideRondeStop with 14.
            if (isFirstSync)
            {
                mRepository.getConfig().setCurrentShiftGuid(null);
            }
            else
            {
                mRepository.performServerSideRondeStop("", 14);
            }
        }

    }
}
