package com.fenvelio.sintom.db;
import android.content.Context;
import android.database.Cursor;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.ChooseRoundObject;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.ObjectVisitHistory;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RoundDetailExtended;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.dao.datasources.CurrentRoundDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectVisitHistoryDatasource;
import com.fenvelio.sintom.dao.datasources.RelationDocumentDatasource;
import com.fenvelio.sintom.database.Database;
import com.fenvelio.sintom.events.RoundChangeEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Repository {

    private AsyncSyncTask syncTask;
    private static long mPlannedRoundId;
    private static long mOriginalPlannedRoundId;
    private static Repository repository;
    private static boolean mSynchronizing;
    private Database mDatabase;


    /**
     * Queue work time items for synchronisation
     */
    public void sendWorkTimeListResult(List<WorkTimeListItem> workTimeListItems, long listId, long roundId) {
        try {
            JSONObject body = new JSONObject();

            body.put("round_id", roundId);
            body.put("list_id", listId);

            JSONArray workTimeListItemsJson = new JSONArray();

            // A null list is sent as an empty work_time_items array.
            if (workTimeListItems != null) {
                for (WorkTimeListItem item : workTimeListItems) {
                    JSONObject workTimeListItemRow = new JSONObject();

                    workTimeListItemRow.put("list_id", item.getListId());
                    workTimeListItemRow.put("list_item_id", item.getId());
                    workTimeListItemRow.put("task_name", item.getTaskName());
                    workTimeListItemRow.put("starttime", item.getStarttimeAsDateTimeString());
                    workTimeListItemRow.put("endtime", item.getEndtimeAsDateTimeString());

                    workTimeListItemsJson.put(workTimeListItemRow);
                }
            }

            body.put("work_time_items", workTimeListItemsJson);

            // 18: sync object type for work time list items
            mDatabase.storeSyncObject(body, 18);

            requestQueueSync(false, false,true);

        } catch (Exception ex) {
            // Any failure is logged and swallowed. Nothing is queued if it happens before
            // storeSyncObject.
            com.fenvelio.sintom.tools.Log.e("Repository", ex.getMessage(), ex);
        }
    }

    /*
        Check if there are planned rounds in the database
     */
    public boolean hasPlannedRounds() {
        int count = mDatabase.getPlannedRoundCount();
        com.fenvelio.sintom.tools.Log.i("Repository", "Planned Rounds: " + count );
        return count > 0;
    }

    public Cursor getPlannedRounds() {
        return mDatabase.getPlannedRounds();
    }

    public Cursor getPlannedRounds2(int day, long listId, boolean surveillantRounds) {

        return mDatabase.getPlannedRounds2(day, listId, surveillantRounds);

    }

    /**
     * Post a round change event for the current round
     */
    public void performRondeChange() {
        RoundChangeEvent roundChangeEvent = new RoundChangeEvent(6,getCurrentRoundId());
        postMessage(roundChangeEvent);
    }

    /**
     * Haal ronden op die op basis van de tijd kiesbaar zijn door de opdrachtnemer.
     * Ronden kunnen eerder gekozen worden of nog een uurtje nadat de ronde over tijd is
     */
    public ArrayList<ChooseRoundObject> getPlannedRoundsForList(long listId, boolean includeVisibleInApp) {

        ArrayList<ChooseRoundObject> rounds = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);

        int minute = cal.get(Calendar.MINUTE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int daytime = hour * 60 + minute;
        // Minutes since Sunday 00:00, because DAY_OF_WEEK counts Sunday as 1. Tuesday 10:30 gives
        // 630 + 2 * 1440 = 3510. A week holds 10080 minutes, which is why the checks below wrap
        // with % 10080.
        int weektime = daytime + ((day - 1) * 1440);

//      laat ronden zien voor 1 uur eerder.
        int preTime = 60;

        Cursor cursor = getPlannedRounds2(day,listId,includeVisibleInApp);

        if (cursor != null) {
            try {

                //configurable pre-time
                Setting preTimeSetting = getSetting("SETTING_APP_DISPLAY_PLANNING");
                if (preTimeSetting != null) {
                    // A non-numeric setting throws NumberFormatException out of this method; the
                    // finally block still closes the cursor.
                    preTime = Integer.parseInt(preTimeSetting.getValue());
                }

                // Only values from 15 minutes upward count; smaller ones fall back to 60.
                if (preTime < 15) {
                    preTime = 60;
                }

                if (!cursor.isClosed() && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        ChooseRoundObject item = new ChooseRoundObject();
                        item.setStartDay(cursor.getInt(cursor.getColumnIndexOrThrow("day")));
                        item.setRoundId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        item.setRoundName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                        item.setRoundType(cursor.getInt(cursor.getColumnIndexOrThrow("round_type")));
                        item.setRoundTypeName(cursor.getString(cursor.getColumnIndexOrThrow("round_type_name")));

                        item.setSurveillantVisible(getUserId() == cursor.getInt(cursor.getColumnIndexOrThrow("surveillant_id")));
                        // getVehicleId always returns -1 here, so this flag is always false.
                        item.setVehicleVisible(getVehicleId() > 0 && getVehicleId() == cursor.getInt(cursor.getColumnIndexOrThrow("vehicle_id")));
                        item.setRejectedVisible(cursor.getInt(cursor.getColumnIndexOrThrow("planning_rejected_by")) > 0);

                        // ronde kan alleen gekozen worden als het niet de huidige ronde is.
                        int roundIsCurrentRound = 1;

                        //kijk naar de currentroundsqueue en controleer of deze ronde mogelijk al bezig is geweest.
                        if (getCurrentRoundId() > -1) {
                            // The round that is already running is never offered again.
                            CurrentRound current = getCurrentRoundByRoundId(getCurrentRoundId());
                            if (current != null && current.getPlannedRoundId() == item.getRoundId()) {
                                roundIsCurrentRound = 0;
                            }
                        }

                        // ook als een ronde kan worden hervat (deze is niet nog beschikbaar)
                        // dan moet deze wel weer beschikbaar worden.
                        boolean hasUnFinishedPlanning = false;

                        // rondes kunnen hervat worden indien deze is geknipt tijdens het werk
                        // dit kunnen we bepalen indien de laatste ingang van een planning_completed
                        // boolean of waarde heeft.

                        String planning_completed = cursor.getString(cursor.getColumnIndexOrThrow("planning_completed"));
                        if (planning_completed != null) {
                            // Limit -1 keeps trailing empty entries, so only an explicit "0" as
                            // the last entry marks the planning as resumable. "1,0" does; "1,0,"
                            // and "" do not.
                            List<String> completionStates = Arrays.asList(planning_completed.split(",", -1));
                            if (!completionStates.isEmpty()) {
                                String isCompleted = completionStates.get(completionStates.size() - 1);
                                hasUnFinishedPlanning = isCompleted.equalsIgnoreCase("0");
                            }
                        }

                        item.setUncompletedPlanning(hasUnFinishedPlanning);

                        Log.i("Repository", "" + cursor.getInt(cursor.getColumnIndexOrThrow("surveillant_id")));

                        // als de vaste start en duur is ingevuld dan hebben we geen contracten nodig.
                        int timesRun = cursor.getInt(cursor.getColumnIndexOrThrow("current_count"));
                        int startTime = cursor.getInt(cursor.getColumnIndexOrThrow("alt_start"));
                        int timeSpan = cursor.getInt(cursor.getColumnIndexOrThrow("alt_span"));

                        // alt_start of -1, or a start and span both 0, means no fixed time is
                        // registered. Any other pair is used as it is.
                        if (startTime == -1 || (startTime == 0 && timeSpan == 0)) {

                            // indien geregistreerde starttijd niet gezet is, probeer deze te bepalen obv de contracten.
                            List<PlanningContract> contracts = getPlannedRoundContracts(cursor.getInt(cursor.getColumnIndexOrThrow("id")));

                            Log.i("Repository", contracts.size() + " contracts loaded");

                            if (!contracts.isEmpty()) {
                                // 10080 and -1 lie outside every week minute, so the first
                                // contract always replaces both.
                                int start = 10080;
                                int end = -1;

                                //get earliest start and latest end
                                for (PlanningContract contract : contracts) {
                                    int contractRelativeStart = (int) contract.getStartTime();

                                    //this is for checking if the contracts start late at night start on the previous day?!
                                    int currentday = item.getStartDay();
                                    // Days run from 1 to 7, so Saturday's next day is Sunday and
                                    // Sunday's previous day is Saturday.
                                    int checkNextDay = currentday + 1;
                                    if (checkNextDay > 7) {
                                        checkNextDay = 1;
                                    }
                                    int checkPrevDay = currentday - 1;
                                    if (checkPrevDay < 1) {
                                        checkPrevDay = 7;
                                    }

                                    // Contracts on a neighbouring day are shifted by one day, so a
                                    // round spanning midnight keeps one continuous range. For a
                                    // Tuesday round, a Monday contract at 23:00 (1380) becomes
                                    // -60, giving a week start of -60 + 2 * 1440 = 2820.
                                    if (contract.getContractDay() != currentday) {

                                        //check of de tijd van 1 contract in het huidige cq vorige etc. valt.
                                        // zo ja, verander de contracttijden naar relatieve omschrijving.
                                        if (contract.getContractDay() == checkPrevDay) {
                                            contractRelativeStart -= (24 * 60);
                                        } else if (contract.getContractDay() == checkNextDay) {
                                            contractRelativeStart += (24 * 60);
                                        }
                                    }

                                    Log.i("Repository", "Start: " + contractRelativeStart);
                                    int contractStart = contractRelativeStart + ((item.getStartDay() - 1) * 1440);
                                    int contractend = (int) (contractStart + contract.getTimeSpan());
                                    Log.i("Repository", "Weekstart: " + contractStart);

                                    start = Math.min(start, contractStart);
                                    end = Math.max(end, contractend);
                                }

                                // bereken duur nu
                                int totalSpan = end > start ? end - start : end + 1440 - start;

                                // Start and end are reduced to minutes of the day. The duration is
                                // end - start, or one day longer when end does not exceed start.
                                item.setStartTime(start % 1440);
                                item.setEndTime(end % 1440);
                                item.setDuration(totalSpan);
                            } else {
                                // Without fixed times and without contracts there is no time
                                // window, so the round is never offered.
                                roundIsCurrentRound = 0;
                            }

                        } else {
                            item.setStartTime(startTime);
                            // The end wraps past midnight: a start of 1380 with a span of 120 ends
                            // at 60.
                            item.setEndTime((startTime + timeSpan) % 1440);
                            item.setDuration(timeSpan);
                        }

                        // controleer nu of er tijd is om deze te doen..
                        // vanaf de pre-time van te voren,
                        // tot een uur na tijd.
                        int weekday = (item.getStartDay() - 1) * 1440;
                        int startDM = item.getStartTime() + weekday;
                        int itemEnd = item.getDuration() + startDM;

                        Log.d("Repository", "item: " + item.getRoundName() + ", Day: " + item.getStartDay() + ", Start: " + startDM + ", end:" + itemEnd + ", dayminute:" + daytime + "duration: " + item.getDuration() + ", weekminute: " + weektime + ", pretime: " + preTime);


                        if (item.getStartDay() < day) {

                            // tijd die nog niet verstreken is?
                            if (day != 7 || item.getStartDay() != 1) {
                                // The round's day lies earlier in the week than today. Type 1
                                // rounds drop out as soon as their end has passed; other types get
                                // one extra hour.
                                if (item.getRoundType() == 1) {
                                    if (weektime > itemEnd) {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if (weektime > itemEnd + 60) {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            } else {
                                if (item.getRoundType() == 1) {
                                    // Today is Saturday and the round is on Sunday, so the round
                                    // belongs to the coming week. It is offered only once the lead
                                    // time reaches past the week boundary. Saturday 23:30 is
                                    // weektime 10050; with a lead of 60 that becomes 10110, which
                                    // wraps to 30, so a Sunday round starting at 00:15 (startDM
                                    // 15) stays selectable. Type 1 uses a fixed 60 minutes for the
                                    // wrapped start check.
                                    if ((weektime + preTime) / 10080 > 0 && startDM <= (weektime + 60) % 10080) {
                                        //nothing
                                    } else {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if ((weektime + preTime) / 10080 > 0 && startDM <= ((weektime + preTime) % 10080)) {
                                        //nothing
                                    } else {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            }
                        } else if (item.getStartDay() > day) {

                            if (day != 1 || item.getStartDay() != 7) {
                                // The round's day lies later in the week. It is offered only from
                                // the lead time before its start; type 1 always uses 60 minutes,
                                // other types use preTime.
                                if (item.getRoundType() == 1) {
                                    //List Maintenance kun je 1 uur van te voren kiezen
                                    if (startDM > (weektime + 60) % 10080) {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if (startDM > (weektime + preTime) % 10080) {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            } else {
                                if (item.getRoundType() == 1) {
                                    // Today is Sunday and the round is on Saturday, so it is last
                                    // week's round, which may run past midnight. A Saturday round
                                    // from 23:00 lasting 120 minutes has startDM 10020 and itemEnd
                                    // 10140, which wraps to 60. It stays selectable until Sunday
                                    // 01:00 for type 1, or until 02:00 with the one-hour grace.
                                    // The > 1440 test drops Saturday rounds whose end plus grace
                                    // does not reach into Sunday.
                                    if ((weektime > itemEnd % 10080)) {
                                        roundIsCurrentRound = 0;
                                    }
                                } else {
                                    if ((weektime > (itemEnd + 60) % 10080 || (itemEnd + 60) % 10080 > 1440)) {
                                        roundIsCurrentRound = 0;
                                    }
                                }
                            }

                        } else { // start day is current day

                            // Same day: the round opens a lead time before its start. Types other
                            // than 1 also get one hour of grace after the end.
                            if (item.getRoundType() == 1) {
                                if (startDM > (weektime + 60) % 10080 || weektime > itemEnd) {
                                    roundIsCurrentRound = 0;
                                }
                            } else {
                                if (weektime > itemEnd + 60 || startDM > weektime + preTime) {
                                    roundIsCurrentRound = 0;
                                }
                            }
                        }

                        if (roundIsCurrentRound != 0)
                            Log.d("ChooseRound", "ADD ITEM DM:" + item.getRoundName() + ", Day: " + item.getStartDay() + ", Start: " + startDM + ", end:" + itemEnd + ", dayminute:" + daytime + ", duration: " + item.getDuration() + ", weekminute: " + weektime + ", pretime: " + preTime);
                        else
                            Log.d("ChooseRound", "IGNORE ITEM DM:item: " + item.getRoundName() + ", Day: " + item.getStartDay() + ", Start: " + startDM + ", end:" + itemEnd + ", dayminute:" + daytime + "duration: " + item.getDuration() + ", weekminute: " + weektime + ", pretime: " + preTime);


                        // A round already run today is excluded regardless of its time window,
                        // unless its last planning entry is unfinished.
                        if (timesRun > 0 && !hasUnFinishedPlanning) {
                            Log.d("Chooseround", "Deze ronde is al gedaan vandaag");
                            roundIsCurrentRound = 0;
                        } else {
                            Log.d("Chooseround", "Deze ronde is nog niet volledig afgerond.");
                        }

                        // roundIsCurrentRound stays 1 only when none of the checks above rejected
                        // the round.
                        if (roundIsCurrentRound == 1) {
                            rounds.add(item);
                        }
                        cursor.moveToNext();
                    }

                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        final int today = day;
        // Sorts by week day, then by start time. Near the week boundary, a day difference beyond
        // two is inverted. On Saturday a Sunday round (difference -6) sorts after the Saturday
        // rounds. On Sunday a Saturday round sorts first, as it belongs to the night just passed.
        Collections.sort(rounds, (t1, t2) -> {

            int result = t1.getStartDay() - t2.getStartDay();

            //als het vandaag zaterdag is, valt zondag later op de dag.

            if (today == 7) {

                if (result < -2) return +1;
                if (result > 2) return -1;

            } else if (today == 1) {

                if (result > 2) return -1;
                if (result < -2) return +1;

            }

            if (result == 0) {
                //als op dezelfde dag, dan kijk naar startijd.
                return t1.getStartTime() - t2.getStartTime();
            }

            return result;
        });

        return rounds;
    }

    public void ClearDatabase() {

        // The running sync is cancelled and the flag cleared before the data is dropped. This way
        // no sync keeps working on removed rows, and a new sync can start later.
        if (syncTask != null)
            syncTask.cancel(true);
        mSynchronizing = false;

        getDatabase().dropAllData(false);

        // After the wipe, -1 marks "no round" for all three ids.
        setCurrentInternalRoundId(-1);
        setCurrentRoundId(-1);
        setCurrentPlannedRoundId(-1);
    }

    public static boolean ForceDeleteDatabase(Context context) {

        //call config, and force database cleanup.
        Config.getInstance(context).destroy(true);
        return context.deleteDatabase(Database.getDatabaseName());
    }

    public static boolean DeleteDatabase(Context context) {
        return context.deleteDatabase(Database.getDatabaseName());
    }

    public static boolean ForceDeleteImageCache() {
        // This relies on the static instance, so one must have been created first.
        String folderPath = Helper.imagePath(repository.mContext, "sintomcache/");
        return Helper.recursiveDelete(new File(folderPath));
    }

    public int CleanupImageCache() {

        // Runs in the background; the 0 returned says nothing about the outcome.
        new AsyncCleanupTask(repository).execute("");

        return 0;
    }

    /**
     * Remove all messages from the database
     */
    public void ClearMessages() {

        if (mDatabase != null) {
            mDatabase.deleteAll("message");
        }
    }

    /**
     * Remove all remaining data that is queued to be sent to the server.
     */
    public void ClearSyncQueue(Context context) {

        if (mDatabase != null) {
            mDatabase.clearSyncQueue();
        }
    }

    public PlanningRound getPlannedRound(long id) {
        return mDatabase.getPlannedRound(id);
    }

    public PlanningRound getPlannedRoundbyOriginalRoundId(long roundId) {
        return mDatabase.getPlannedRoundByRid(roundId);
    }

    public List<PlanningContract> getPlannedRoundContracts(long roundId) {
        return mDatabase.getPlannedRoundContracts(roundId);
    }

    public List<ObjectVisitHistory> getRoundVisitHistory(long roundId) {
        return mDatabase.getRoundVisitHistory(roundId);
    }

    /*
    get all objects for the round,
    in order to include all the required information in one.

    We need to support multiple colliding locations inside one round.
    For this example we have to show all objects inside Gorinchem, except for the two in Heukelom

    V Section
    V Brug
    V gemaal Meliskerk
    V Beun
    V Pomp
    V Rider Gorinchem
    V Rural rider Heukelom
    V wing mark Heukelom

     */
    public List<com.fenvelio.sintom.dao.Object> getRoundObjects(long roundId) {

        // Returns null when the planned round id is unknown, and an empty list when the round has
        // no contracts.
        com.fenvelio.sintom.dao.PlanningRound round = getPlannedRound(roundId);

        if (round == null)
            return null;

        // Contracts are looked up by the round's rid, not by the local id passed in.
        List<PlanningContract> contracts = getPlannedRoundContracts(round.getRid());

        List<com.fenvelio.sintom.dao.Object> objects = new ArrayList<>();

        for (PlanningContract planningContract : contracts) {
            List<com.fenvelio.sintom.dao.Object> contractObjects = null;

            // Selection type 0 takes the objects linked to the contract. Any other type takes
            // every object at the contract's location.
            if (planningContract.getObjectSelectionType() == 0)
                contractObjects = getContractObjects(planningContract.getRid());
            else
                contractObjects = getLocationObjects(planningContract.getLocationId());

            if (contractObjects == null)
                continue;

            for (com.fenvelio.sintom.dao.Object object : contractObjects) {
                object.setPlanningContract(planningContract);
                object.setLocationContractId(planningContract.getId());

                // Duplicates are matched on object rid plus contract id, so an object under two
                // contracts is kept once per contract. The contract is set on each object before
                // this check, so dropped duplicates are modified too.
                boolean hasDoubleEntry = false;
                for (com.fenvelio.sintom.dao.Object existing : objects) {
                    if (existing.getRid() == object.getRid()
                            && existing.getLocationContractId() == object.getLocationContractId()) {
                        hasDoubleEntry = true;
                        break;
                    }
                }

                if (!hasDoubleEntry)
                    objects.add(object);
            }
        }

        return objects;
    }

    private List<com.fenvelio.sintom.dao.Object> getLocationObjects(long locationId) {
        return mDatabase.getLocationObjects(locationId);
    }

    private List<com.fenvelio.sintom.dao.Object> getContractObjects(long planningRid) {
        return mDatabase.getContractObjects(planningRid);
    }


    /****************************************************************/
    /*  SHIFT AND ROUND TABLE METHODS                               */
    /****************************************************************/

    public void setCurrentPlannedRoundId(long plannedRoundId) {
        mPlannedRoundId = plannedRoundId;

        // The original rid is refreshed only when the database opens. An unknown planned round
        // sets it to 0. Both ids are static and shared by every instance.
        if (TryDatabaseOpen()) {

            PlanningRound round = getPlannedRound(mPlannedRoundId);

            long originalRid = 0;

            if (round != null) {
                originalRid = round.getRid();
            }

            mOriginalPlannedRoundId = originalRid;
        }
    }

    public CurrentRound getCurrentRound() {
        return mDatabase.getCurrentRoundByRoundId(getCurrentRoundId());
    }

    public CurrentRound getCurrentRoundFromPlannedRoundId(long plannedRoundId)
    {
        return mDatabase.getCurrentRoundByPlanningRoundId(plannedRoundId);
    }

    public CurrentRound getCurrentRoundByRoundId(long id) {
        return mDatabase.getCurrentRoundByRoundId((int) id);
    }

    public CurrentRound getCurrentRoundByRoundId2(long id) {
        return mDatabase.getCurrentRoundByRoundId2((int) id);
    }

    public CurrentRound getCurrentRoundByInternalRoundId(long id) {
        if (TryDatabaseOpen())
            return mDatabase.getCurrentRoundByInternalRoundId((int) id);

        return null;
    }

    public void setObjectVisitHistory(ObjectVisitHistory visitHistoryLocation, Date date, int visitStatus, double latitude, double longitude, UUID reportGuid) {

        if (visitHistoryLocation == null) {
            return;
        }

        visitHistoryLocation.setStatus(visitStatus);
        visitHistoryLocation.setVisitDateTime(Helper.dateToString("yyyy-MM-dd HH:mm:ss", date));
        visitHistoryLocation.setLatitude(latitude);
        visitHistoryLocation.setLongitude(longitude);

        // A null guid keeps the guid already stored on the entry.
        if (reportGuid != null) {
            visitHistoryLocation.setReportGuid(reportGuid);
        }

        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(mDatabase);

        datasource.updateItem(visitHistoryLocation.getId(), visitHistoryLocation);
    }

    public void setObjectVisitHistoryReportGuid(ObjectVisitHistory visitHistoryLocation, UUID reportGuid) {

        if (visitHistoryLocation == null) {
            return;
        }

        if (reportGuid != null) {
            visitHistoryLocation.setReportGuid(reportGuid);
        }

        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(mDatabase);

        datasource.updateItem(visitHistoryLocation.getId(), visitHistoryLocation);
    }

    public List<ActiveRoundHistory> getActiveRoundHistory(long rid) {

        return mDatabase.getActiveRoundHistory(rid);
    }

    /**
     * Get the details of a round
     *
     * @param roundId   - round id to check
     * @return          - returns a list of round details
     */
    public List<RoundDetailExtended> getRoundDetails(long roundId, boolean allContracts) {

        return mDatabase.getRoundDetails(roundId, allContracts);

    }

    /**
     * Count how many relations there are between the specified document within the location.
     *
     * @param locationId    - location id to check
     * @param documentId    - document id to check
     * @return              - returns the amount of document relations in the given location
     */
    public int getRelationLocationDocumentCount(long locationId, long documentId) {
        RelationDocumentDatasource datasource = new RelationDocumentDatasource(getDatabase());
        return datasource.getRelationLocationDocumentCount(locationId, documentId);
    }

    /**
     * Zet alle contract visithistory vanaf bepaalde timestamp terug
     */
    public void removeRoundHistoryFromTimestamp(long currentRid, String timeStamp) {

        List<ObjectVisitHistory> history = mDatabase.getRoundHistoryFromTimestamp(currentRid, timeStamp);
        ObjectVisitHistoryDatasource datasource = new ObjectVisitHistoryDatasource(mDatabase);

        // A null result leaves all history unchanged.
        if (history != null) {

            for (int i = 0; i < history.size(); i++) {

                ObjectVisitHistory objectVisitHistory = history.get(i);
                // Each entry returns to its unvisited state: no time, position 0,0 and status 0.
                objectVisitHistory.setVisitDateTime(null);
                objectVisitHistory.setLatitude(0);
                objectVisitHistory.setLongitude(0);
                objectVisitHistory.setStatus(0);

                datasource.updateItem(objectVisitHistory.getId(), objectVisitHistory);
            }

        }
    }

    public CurrentRound getLastRoundInShift(UUID shiftCacheId) {

        CurrentRoundDatasource datasource = new CurrentRoundDatasource(getDatabase());
        List<CurrentRound> rounds = datasource.getRoundsForCurrentShift(shiftCacheId);

        // Takes the last entry in the order the datasource returns; null when the shift has none.
        if (rounds != null && !rounds.isEmpty())
            return rounds.get(rounds.size() - 1);

        return null;
    }

    public CurrentRound getLastFinishedRoundInShift(UUID shiftCacheId) {

        CurrentRoundDatasource datasource = new CurrentRoundDatasource(getDatabase());
        List<CurrentRound> rounds = datasource.getFinishedRoundsForCurrentShift(shiftCacheId);

        if (rounds != null && !rounds.isEmpty())
            return rounds.get(rounds.size() - 1);

        return null;

    }

    public List<CurrentRound> getActiveRoundsInShift(UUID shiftCacheGuid) {

        CurrentRoundDatasource datasource = new CurrentRoundDatasource(getDatabase());
        return datasource.getActiveRoundsForCurrentShift(shiftCacheGuid);
    }

    /**
     * Make round settings persistent
     */
    public void storeRoundParameters() {
        getConfig().setCurrentRoundId(getCurrentRoundId());
        getConfig().setCurrentRoundTypeId(getCurrentRoundTypeId());
        getConfig().setPlannedRoundId(GetCurrentPlannedRoundId());
        // The values set above become persistent only here.
        getConfig().store();
    }

    public void restoreRoundParameters() {

        setCurrentRoundId(getConfig().getCurrentRoundId());
        setCurrentRoundTypeId(getConfig().getCurrentRoundTypeId());
        setCurrentPlannedRoundId(getConfig().getPlannedRoundId());

        // The internal id is restored only when the stored round still exists; otherwise it keeps
        // its current value.
        CurrentRound currentRound = getCurrentRoundByRoundId(getConfig().getCurrentRoundId());

        if (currentRound != null) {
            setCurrentInternalRoundId(currentRound.getId());
        }
    }

    private void updateLastObjectReportSync(long objectId, String lastReportHistoryUpdate) {
        ObjectDatasource datasource = new ObjectDatasource(mDatabase);
        datasource.updateObjectLastReportHistoryUpdate(objectId, lastReportHistoryUpdate);
    }

    public String getLastObjectReportUpdateForLocation(long locationId) {

        ObjectDatasource datasource = new ObjectDatasource(mDatabase);
        com.fenvelio.sintom.dao.Object object = datasource.getObjectWithLastObjectReportUpdateForLocationId(locationId);

        if (object != null)
            return object.getLastReportHistoryUpdate();

        // Empty string when the location has no object with a report update.
        return "";
    }

    public int getVehicleId() {
        return -1;
    }
    public void unassignCurrentUser(Context context, boolean x){}
}
