/*
 * Shows one active round: which round it is, its planned name, round type and time window, its
 * start time, and a recorded activity, above a list whose contents depend on a filter value.
 * onCreateView settles the round ids from saved state or arguments and then the repository.
 * displayRoundInfo turns those ids into labels and hands the list to one of three builders chosen
 * by mFilter. The repository, context and bus all come from the MainActivity host in onAttach,
 * which the fragment lifecycle runs before onCreateView. Filter changes arrive as
 * FilterChangeEvent on that bus, and list clicks go back out on it as ObjectDetailEvent.
 */
package com.fenvelio.sintom.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.RoundDetailExtended;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.adapters.ContractNotesAdapter;
import com.fenvelio.sintom.dao.adapters.RoundDetailAdapter;
import com.fenvelio.sintom.dao.adapters.RoundHistoryAdapter;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FilterChangeEvent;
import com.fenvelio.sintom.events.ObjectDetailEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type number set in onCreate is what this fragment reports to MainActivity.updateDrawers when
 * its view is built.
 */
public class ActiveRoundFragment extends SintomFragment {

    private final static String TAG = "ActiveRoundFragment";

    // private fields
    private Repository mRepository;
    private View mRoot;
    private ListView mListView;
    /**
     * The round id is what the screen shows as the round number. The internal id is
     * CurrentRound.getId(), which keys the history and detail queries. A planned round id of 0
     * means there is no planning round, as in an ad-hoc round.
     */
    private long mRoundId, mInternalRoundId, mPlannedRoundId;
    private PlanningRound mPlannedRound;
    /**
     * Values match the filter labels: 0 is all planned objects, 1 is planned objects still to
     * scan, 2 is planned objects already scanned, 3 is all scanned objects, and 4 is contract
     * notes.
     */
    private int mFilter = 0;

    private Context mContext;

    private Bus mBus;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.active_round_fragment,
                container,
                false);
        mRoot = rootView;
        mListView = rootView.findViewById(R.id.listview_round_objects);

        // Keys match those written in onSaveInstanceState, so a recreated fragment keeps its round
        // and filter.
        if (savedInstanceState != null) {
            // recover from saved state
            if (savedInstanceState.containsKey("round_id"))
                mRoundId = savedInstanceState.getLong("round_id");
            if (savedInstanceState.containsKey("internal_round_id"))
                mInternalRoundId = savedInstanceState.getLong("internal_round_id");
            if (savedInstanceState.containsKey("planned_round_id"))
                mPlannedRoundId = savedInstanceState.getLong("planned_round_id");
            if (savedInstanceState.containsKey("filter")) {
                mFilter = savedInstanceState.getInt("filter");
            }
        } else {
            // On a fresh start, arguments must be set, since containsKey is called on them
            // directly; the filter keeps its initial 0.
            Bundle args = getArguments();
            if (args.containsKey("round_id"))
                mRoundId = args.getLong("round_id");
            mInternalRoundId = 0;
            mPlannedRoundId = 0;
        }

        // Looks up by round id first, falling back to the repository's current internal round id.
        // When a round is found, all three ids are replaced from it, so the planned round id comes
        // from the stored round rather than from saved state.
        CurrentRound round = mRepository.getCurrentRoundByRoundId(mRoundId);
        if (round == null)
            round = mRepository.getCurrentRoundByInternalRoundId(mRepository.getCurrentInternalRoundId());
        if (round != null) {
            mRoundId = round.getRoundId();
            mInternalRoundId = round.getId();
            mPlannedRoundId = round.getPlannedRoundId();
        }
        displayRoundInfo(rootView);
        bindButtonHandlers(rootView);

        // signal MainActivity to update drawers
        ((MainActivity)mContext).updateDrawers(getType());

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("round_id", mRoundId);
        outState.putLong("internal_round_id", mInternalRoundId);
        outState.putLong("planned_round_id", mPlannedRoundId);
        outState.putInt("filter", mFilter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // displayRoundInfo queries the repository again, so returning to the fragment shows
        // up-to-date data.
        super.onResume();
        // refresh
        displayRoundInfo(mRoot);
    }

    /**
     * Display information about the current active round
     */
    private void displayRoundInfo(View root) {

        // display planning period data, if available
        mPlannedRound = mRepository.getPlannedRound(mPlannedRoundId);
        // Sentinel starts: 99999 is above any contract minute value, so the first contract lowers
        // it, and -1 is below any stop. An altStart or altTimespan of -1 means there is no planned
        // round, and a roundType of -1 means not found yet.
        long earliestStart = 99999L;
        long latestStop = -1;
        long altStart = -1;
        long altTimespan = -1;
        long roundType = -1;
        if (mPlannedRound != null) {
            altStart = mPlannedRound.getAltStart();
            altTimespan = mPlannedRound.getAltSpan();
            Calendar calendar = Calendar.getInstance();
            int today = calendar.get(Calendar.DAY_OF_WEEK);
            // get roundtype and roundtime as the smallest start time and the largest stop time of all
            // planning contracts for this planning round
            List<PlanningContract> contracts = mRepository.getPlannedRoundContracts(mPlannedRound.getRid());
            // Only the first contract sets the round type. Every contract widens the start/stop
            // window, after being clamped to the round's alternate window when one is set.
            for (PlanningContract contract : contracts) {
                if (roundType == -1)
                    roundType = contract.getRoundType();
                // if a special roundtime has been defined for this planned round, limit the contracts
                // to that time period
                if (altStart > -1 && altStart != 0 && altTimespan != 0 &&
                        contract.getStartTime() + (int)((contract.getDayMask() >> mPlannedRound.getDay()) * 1440) <
                                altStart + (int)((contract.getDayMask() >> mPlannedRound.getDay()) * 1440)) {
                    // The same day offset, (dayMask >> day) * 1440 minutes, is added to both
                    // sides, so this moves any contract starting before altStart up to altStart on
                    // the contract object.
                    contract.setStartTime(altStart);
                }
                if (altTimespan > -1 && altStart != 0 && altTimespan != 0 &&
                    contract.getStartTime() + (int)((contract.getDayMask() >> mPlannedRound.getDay()) * 1440) +
                            contract.getTimeSpan() > altStart +
                            (int)((contract.getDayMask() >> mPlannedRound.getDay()) * 1440) +
                            altTimespan) {
                // Again the offset cancels, so a contract ending after altStart + altTimespan is
                // trimmed to end exactly there. With altStart 480 and altTimespan 240, a contract
                // starting at 600 with span 180 would end at 780, past 720; its new span is 240 -
                // (600 - 480) = 120, ending at 720.
                contract.setTimeSpan(altTimespan - (contract.getStartTime() - altStart));
                }
                // Start and stop keep the day offset, so they can exceed 1440. With offset 0, a
                // contract at 1380 (23:00) with span 120 gives latestStop 1500.
                earliestStart = Math.min(earliestStart, contract.getStartTime() + (int)((contract.getDayMask() >> mPlannedRound.getDay()) * 1440));
                if (contract.getStartTime() + (int)((contract.getDayMask() >> mPlannedRound.getDay()) * 1440) +
                        contract.getTimeSpan() > latestStop) {
                    latestStop = contract.getStartTime() + (int)((contract.getDayMask() >> mPlannedRound.getDay()) * 1440) +
                            contract.getTimeSpan();
                }
            }
        }
        // A usable alternate window (altStart and altTimespan both nonzero and not -1) overrides
        // the start and stop computed from the contracts.
        if (altStart != -1 && altStart != 0 && altTimespan != 0) {
            earliestStart = altStart;
        }
        if (altTimespan != -1 && altStart != 0 && altTimespan != 0) {
            latestStop = altStart + altTimespan;
        }
        // If the round stops after midnight, i.e. beyond 1440 minutes, adjust it so that
        // time displays as the right number of hours and minutes
        long timespan;
        // Handles a stop that wraps past midnight: start 1380 and stop 60 give 60 + 1440 - 1380 =
        // 120 minutes. Without a planned round the sentinels give a negative span, but the times
        // block is then hidden and the value is never shown.
        if (latestStop < earliestStart)
            timespan = (latestStop + 1440) - earliestStart;
        else
            timespan = latestStop - earliestStart;

        CurrentRound currentRound;
        // A planned round is resolved through its planned id; otherwise this uses the same round
        // id and internal id fallback as onCreateView.
        if (mPlannedRoundId > 0)
            currentRound = mRepository.getCurrentRoundFromPlannedRoundId(mPlannedRoundId);
        else {
            currentRound = mRepository.getCurrentRoundByRoundId(mRoundId);
            if (currentRound == null)
                currentRound = mRepository.getCurrentRoundByInternalRoundId(mRepository.getCurrentInternalRoundId());
        }

        // Round type priority: the first contract's type, then the current round's type, then 0.
        if (roundType == -1 && currentRound != null)
            roundType = currentRound.getRoundTypeId();
        if (roundType == -1)
            roundType = 0;
        RoundType rt = mRepository.getRoundType(roundType);
        if (mPlannedRound != null) {
            TextView roundName = root.findViewById(R.id.planning_round_name);
            roundName.setText(mPlannedRound.getRoundName());
            roundName.setSelected(true);
        } else {
            root.findViewById(R.id.planning_name_field).setVisibility(View.GONE);
        }
        TextView rtLabel = root.findViewById(R.id.round_type_name);
        if (rt != null)
            rtLabel.setText(rt.getCode() + " - " + rt.getName());
        else
            rtLabel.setText(R.string.activeround_fragment_unknown_roundtype);
        if (mPlannedRound != null) {
            TextView roundTime = root.findViewById(R.id.round_time);
            // % 1440 folds day offsets and past-midnight values back into a time of day, so 1500
            // is shown as 60 minutes (01:00); the span itself is not folded.
            roundTime.setText(mContext.getString(R.string.activeround_fragment_roundtime,
                    Helper.minutesToTime(earliestStart % 1440),
                    Helper.minutesToTime(latestStop % 1440),
                    Helper.minutesToTime(timespan)));
        } else {
            root.findViewById(R.id.planning_times).setVisibility(View.GONE);
        }

        if (currentRound != null) {
            // display round number
            TextView roundNum = root.findViewById(R.id.round_number);
            roundNum.setText(Long.toString(currentRound.getRoundId()));
            TextView roundStartTime = root.findViewById(R.id.round_start_time);
            // The stored start is a "yyyy-MM-dd HH:mm:ss" string, shown as "dd-MM-yyyy HH:mm". If
            // it fails to parse, the whole times row is hidden.
            Date start = Helper.strToDate("yyyy-MM-dd HH:mm:ss", currentRound.getStartDate());
            String startDate;
            if (start != null) {
                startDate = Helper.dateToString("dd-MM-yyyy HH:mm", start);
                roundStartTime.setText(mContext.getString(R.string.activeround_fragment_starttime, startDate));
            } else {
                root.findViewById(R.id.round_times).setVisibility(View.GONE);
            }
            // if there are round report values, try getting the activity from the fields
            if (!Objects.equals(currentRound.getRoundReportValues(), "") && !currentRound.getRoundReportValues().isEmpty()) {
                try {
                    JSONObject reportData = new JSONObject(currentRound.getRoundReportValues());
                    if (reportData.has("round_report_answers")) {
                        JSONArray report = reportData.getJSONArray("round_report_answers");
                        for (int i = 0; i < report.length(); i++) {
                            JSONObject question = report.getJSONObject(i);
                            if (question.has("question") &&
                                    question.getString("question").equals("Activiteit") &&
                                    question.has("answer")) {
                                root.findViewById(R.id.round_activity).setVisibility(View.VISIBLE);
                                TextView v = root.findViewById(R.id.round_activity_value);
                                v.setText(question.getString("answer"));
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    root.findViewById(R.id.round_activity).setVisibility(View.GONE);
                }
            }

            // reset filter when this is an ad-hoc round
            if (currentRound.getPlannedRoundId() <= 0)
                mFilter = 3;
            // set filter text
            TextView filterlabel = mRoot.findViewById(R.id.lbl_object_filter);
            // A value outside 0–4 leaves the label text unchanged.
            switch (mFilter) {
                case 0: filterlabel.setText(R.string.active_round_filter_all_planned_objects); break;
                case 1: filterlabel.setText(R.string.active_round_filter_planned_objects_to_scan); break;
                case 2: filterlabel.setText(R.string.active_round_filter_planned_objects_scanned); break;
                case 3: filterlabel.setText(R.string.active_round_filter_all_objects_scanned); break;
                case 4: filterlabel.setText(R.string.active_round_filter_contract_notes); break;
            }
            // Filters 0–2, and also negative values, go to the planned history, where an unknown
            // value yields an empty list. Filter 4 shows contract notes, and 3 or anything above 4
            // shows the scanned round details.
            if (mFilter < 3)
                displayPlannedRoundHistory(currentRound);
            else if (mFilter == 4)
                displayContractNotes();
            else {
                displayRoundDetails(currentRound);
            }
        }
        // Forces the visible rows to redraw even when the adapter instance was not replaced.
        mListView.invalidateViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setType(12);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must be a MainActivity; the repository and bus are shared with it rather than
        // created here.
        mRepository = ((MainActivity)context).getRepository();
        mBus = ((MainActivity)context).getMessageBus();
        // register to receive bus events from MainActivity
        if (mBus != null)
            mBus.register(this);
    }

    // A detached fragment gets no more filter events
    @Override
    public void onDetach() {
        if (mBus != null)
            mBus.unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void updateFilter(FilterChangeEvent e) {
        // Events that arrive before the view exists are dropped, and mFilter keeps its old value.
        if (mRoot != null) {
            // get the new filter value from the event
            mFilter = e.viewFilter;
            // redraw the ListView
            displayRoundInfo(mRoot);
        }
    }

    /**
     * Exposes the filter currently applied, including the forced 3 for ad-hoc rounds.
     */
    public int getFilter() {
        return mFilter;
    }

    /**
     * History is fetched by the internal round id. Filter 1 keeps items below their required
     * visits and filter 2 keeps the rest; for example, with 2 visits required and 1 made, an item
     * appears only under filter 1.
     */
    private void displayPlannedRoundHistory(CurrentRound round) {
        final List<ActiveRoundHistory> history = new ArrayList<>();
        List<ActiveRoundHistory> roundhistory = mRepository.getActiveRoundHistory(round.getId());
        for (ActiveRoundHistory item : roundhistory) {
            switch (mFilter) {
                case 0:
                    history.add(item);
                    break;
                case 1:
                    if (item.getTotalVisits() < item.getRequiredVisits())
                        history.add(item);
                    break;
                case 2:
                    if (item.getTotalVisits() >= item.getRequiredVisits())
                        history.add(item);
                    break;
                default:
                    break;
            }
        }

        // sort items on start_day and start_time
        Collections.sort(history, new Comparator<ActiveRoundHistory>() {
            // Orders by start day, then by start time within a day; the time difference is
            // narrowed to int for the result.
            @Override
            public int compare(ActiveRoundHistory a, ActiveRoundHistory b) {
                if (a.getStartDay() == b.getStartDay())
                    return (int)(a.getStartTime() - b.getStartTime());
                return a.getStartDay() - b.getStartDay();
            }
        });

        // The adapter is only replaced while a context is attached, but the click listener below
        // is always installed.
        if (mContext != null) {
            RoundHistoryAdapter adapter = new RoundHistoryAdapter(
                    mContext,
                    R.layout.lv_round_history_item,
                    history);
            mListView.setAdapter(adapter);
        }
        // post an ObjectDetailEvent when an item in the ListView is clicked
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check uses the filtered list captured here, and the event carries the
                // row id the ListView reports, which comes from the adapter.
                if (position >= 0 && position < history.size()) {
                    if (history.get(position) != null)
                        mBus.post(new ObjectDetailEvent(id));
                }
            }
        });
    }

    /**
     * With no planned round the adapter gets an empty list. This builder sets no click listener of
     * its own.
     */
    private void displayContractNotes() {
        List<PlanningContract> contracts = new ArrayList<>();
        if (mPlannedRound != null)
            contracts = mRepository.getPlannedRoundContracts(mPlannedRound.getRid());
        if (mContext != null) {
            ContractNotesAdapter adapter = new ContractNotesAdapter(
                    mContext,
                    R.layout.lv_contract_note,
                    contracts);
            mListView.setAdapter(adapter);
        }
    }

    private void displayRoundDetails(CurrentRound round) {
        boolean showStartStop = true;
        // Start/stop locations are shown unless the setting exists with value "0"; the flag is
        // passed to the detail query.
        Setting setting = mRepository.getSetting("SETTING_LOCATION_START_STOP_VISIBLE");
        if (setting != null)
            showStartStop = !setting.getValue().equals("0");
        final List<RoundDetailExtended> roundDetails = mRepository.getRoundDetails(round.getId(), showStartStop);
        if (mContext != null) {
            RoundDetailAdapter adapter = new RoundDetailAdapter(
                    mContext,
                    R.layout.lv_round_history_item,
                    roundDetails);
            mListView.setAdapter(adapter);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < roundDetails.size()) {
                    RoundDetailExtended objectDetail = roundDetails.get(position);
                    // Only rows with a positive internal object id post an ObjectDetailEvent;
                    // other taps do nothing.
                    if (objectDetail != null && objectDetail.getInternalObjectId() > 0)
                        mBus.post(new ObjectDetailEvent(objectDetail.getInternalObjectId()));
                }
            }
        });
    }

    private void bindButtonHandlers(View root) {
    }

}
