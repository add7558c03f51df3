/*
 * Shows the planned rounds the user can start, filtered by planning, and offers a dialog for
 * starting an unplanned round of a chosen type. Its state (caller fragment, start time,
 * lock-screen origin and whether the type dialog was opened) comes from the arguments on first
 * creation or from the saved bundle on restore, and onSaveInstanceState writes it back.
 * onCreateView picks the starting planning filter from the current shift and then calls
 * displayRounds. displayRounds loads the list, posts a fragment change event when a round is
 * tapped, and wires the round type button. setPlanningRoundFilter reruns displayRounds, and
 * onBackPressed chooses between a normal back, the lock screen or quitting the application.
 */
package com.fenvelio.sintom.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.ChooseRoundObject;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.adapters.ChooseRoundAdapter;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.tools.DialogHandler;

import java.util.ArrayList;
import java.util.List;

/*
 * Choose round
 * Display a list of planned rounds to choose from
 */

public class ChooseRoundFragment extends SintomFragment {
    private static final String TAG = "ChooseRoundFragment";
    private ListView mListView;
    private View root;
    /**
     * Code of the round type picked in the dialog; -1 means none, and the OK handler starts
     * nothing while it is -1.
     */
    private long mSelectedRoundType = -1;
    /**
     * Passed on to the round start calls and to the list item event; onBackPressed treats an empty
     * value as a normal back.
     */
    private String mStartTime = "";
    private boolean mFromLockScreen = false;
    /**
     * Set when the round type dialog is opened and cleared by Cancel or the decline path of the
     * confirmation; while it is set, displayRounds does not open the dialog automatically, and it
     * is kept across recreation.
     */
    private boolean otherRoundsIsShowing = false;
    /**
     * Filter code from 1 to 4 read by displayRounds; it starts at 1 (all plannings) and
     * onCreateView raises it to 3 when the current shift has a planning.
     */
    private int planningRoundFilter = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.round_choose_fragment, container, false);

        mListView = root.findViewById(R.id.listview_round);

        // Check if parameters passed to fragment
        // And check if fragment is being restored
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("caller_fragment")) {
                mCallerFragment = savedInstanceState.getInt("caller_fragment");
            }
            if (savedInstanceState.containsKey("start_time")) {
                mStartTime = savedInstanceState.getString("start_time");
            }
            if (savedInstanceState.containsKey("other_round_showing")) {
                otherRoundsIsShowing = savedInstanceState.getBoolean("other_round_showing");
            }
            if (savedInstanceState.containsKey("from_lockscreen")) {
                mFromLockScreen = savedInstanceState.getBoolean("from_lockscreen");
            }
        } else {
            Bundle b = getArguments();
            if (b.containsKey("caller_fragment")) {
                mCallerFragment = b.getInt("caller_fragment");
            }
            if (b.containsKey("start_time")) {
                mStartTime = b.getString("start_time");
            }
            if (b.containsKey("from_lockscreen")) {
                mFromLockScreen = b.getBoolean("from_lockscreen");
            }
        }

        // A current shift with a positive planning id switches the default filter to 3; for
        // example planning id 42 gives filter 3, and displayRounds then passes 42 as
        // planningFilterId.
        if (Repository.getInstance(getContext()).getCurrentShiftGuid() != null) {
            Shift shift = Repository.getInstance(getContext()).getShift(Repository.getInstance(getContext()).getCurrentShiftGuid());
            if (shift != null) {
                if (shift.getShiftPlanningId() > 0) {
                    planningRoundFilter = 3;
                }
            }
        }

        // displayRounds uses root and mListView, so it can only run after the layout is inflated
        // above.
        displayRounds();

        // Update the drawer menus
        ((MainActivity) getActivity()).updateDrawers(getType());
        return root;
    }

    /**
     * Does nothing unless a repository instance exists and the user is logged in; otherwise it
     * turns planningRoundFilter into repository arguments, shows the matching rounds, wires the
     * type button and may open the type dialog at once.
     */
    public void displayRounds() {
        // Display the round list
        if (Repository.getInstance(getContext()) != null) {
            if (Repository.getInstance(getContext()).isLoggedIn()) {
                TextView tvPlanningRoundFilter = root.findViewById(R.id.tv_planning_round_filter);
                boolean showCurrentShiftPlanning = false;
                long planningFilterId = -1;
                // 1 keeps planningFilterId -1, 2 sets it to 0 (rounds without a shift planning), 3
                // uses the current shift's planning id, and 4 keeps -1 with
                // showCurrentShiftPlanning true; any other code keeps -1 and false and leaves the
                // label unchanged.
                switch (planningRoundFilter) {
                    case 1:
                        tvPlanningRoundFilter.setText(getResources().getString(R.string.choose_round_filter_all_plannings));
                        break;
                    case 2:
                        tvPlanningRoundFilter.setText(getResources().getString(R.string.choose_round_filter_plannings_no_shift));
                        planningFilterId = 0;
                        break;
                    case 3:
                        // With no current shift or no stored shift, filter 3 falls back to -1 and
                        // the label text is not updated.
                        if (Repository.getInstance(getContext()).getCurrentShiftGuid() != null) {
                            Shift shift = Repository.getInstance(getContext()).getShift(Repository.getInstance(getContext()).getCurrentShiftGuid());
                            if (shift != null) {
                                planningFilterId = shift.getShiftPlanningId();
                                tvPlanningRoundFilter.setText(getResources().getString(R.string.choose_round_filter_plannings_current_shift));
                            }
                        }
                        break;
                    case 4:
                        tvPlanningRoundFilter.setText(getResources().getString(R.string.choose_round_filter_plannings_surveillant_vehicle));
                        showCurrentShiftPlanning = true;
                        break;
                }

                // The purpose of this code is to evaluate the rounds that
                // will be displayed in the select round view
                //     a) planned rounds
                ArrayList<ChooseRoundObject> arrayOfRounds = Repository.getInstance(getContext()).getPlannedRoundsForList(planningFilterId, showCurrentShiftPlanning);
                // An empty result creates no new adapter; an adapter already on the list is
                // emptied so that rounds from a previous filter disappear.
                if (arrayOfRounds.isEmpty()) {
                    ChooseRoundAdapter chooseRoundAdapter = (ChooseRoundAdapter) mListView.getAdapter();
                    if (chooseRoundAdapter != null) {
                        chooseRoundAdapter.setItems(arrayOfRounds);
                        chooseRoundAdapter.notifyDataSetChanged();
                    }
                } else {
                    final MainActivity activity = (MainActivity) getActivity();
                    // Fill the list view
                    ChooseRoundAdapter adapter = new ChooseRoundAdapter(getActivity(), R.layout.lv_choose_round_item, arrayOfRounds);
                    mListView.setAdapter(adapter);
                    // When a specific round has been selected
                    mListView.setOnItemClickListener((parent, v, position, id) -> {
                        Object[] args = {
                                (int) id,
                                mCallerFragment,
                                mStartTime,
                                mFromLockScreen
                        };
                        FragmentChangeEvent event = new FragmentChangeEvent(
                                11,
                                args,
                                true
                        );
                        activity.getMessageBus().post(event);
                    });
                }

                // Rewired on each displayRounds call; setOnClickListener replaces the earlier
                // listener.
                Button btnChooseType = root.findViewById(R.id.btn_choose_type);
                btnChooseType.setOnClickListener(view -> {
                    // Marked as soon as the dialog is built, so the automatic opening at the end
                    // of displayRounds does not fire again.
                    otherRoundsIsShowing = true;
                    // Get possible round types
                    long currentShiftRoundTypeCode = -1;
                    // The shift round type setting is only read during a shift, and its value is
                    // parsed as a long code.
                    if (Repository.getInstance(getContext()).getCurrentShiftGuid() != null) {
                        Setting settingShiftRoundType = Repository.getInstance(getContext()).getSetting("SETTING_SHIFT_ROUNDTYPE");
                        if (settingShiftRoundType != null) {
                            currentShiftRoundTypeCode = Long.parseLong(settingShiftRoundType.getValue());
                        }
                    }
                    final List<RoundType> roundTypes = Repository.getInstance(getContext()).GetRoundTypes(true);
                    final String[] roundNames = new String[roundTypes.size()];
                    final List<Long> dataIds = new ArrayList<>();
                    for (int i = 0; i < roundTypes.size(); i++) {
                        RoundType t = roundTypes.get(i);
                        // Each label is the two-digit code, then "DR" when the type has incident
                        // report lists or two spaces otherwise, then the name; code 7 with one
                        // list and name Patrol gives "07 DR Patrol".
                        roundNames[i] = String.format("%02d", t.getCode()) + " " + ((t.getIncidentReportListCount() > 0) ? "DR" : "  ") + " " + t.getName();
                        // Index i in dataIds matches index i in roundNames, so a dialog position
                        // maps straight to a round type code.
                        dataIds.add(i, t.getCode());
                    }
                    // Build alert dialog and present it
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The default round type's position comes first (-1 if it is not listed),
                    // otherwise the first entry; a listed shift round type overrides both, so
                    // default code 5 at index 2 and shift code 9 at index 4 preselect index 4.
                    int currentRoundType = -1;
                    if (Repository.getInstance(getContext()).getDefaultRoundType() != null) {
                        currentRoundType = dataIds.indexOf(Repository.getInstance(getContext()).getDefaultRoundType().getCode());
                    } else {
                        if (!dataIds.isEmpty()) {
                            currentRoundType = 0;
                        }
                    }
                    if (currentShiftRoundTypeCode > -1) {
                        if (dataIds.contains(currentShiftRoundTypeCode)) {
                            currentRoundType = dataIds.indexOf(currentShiftRoundTypeCode);
                        }
                    }

                    final MainActivity activity = (MainActivity) getActivity();
                    // Preselecting also sets mSelectedRoundType, so pressing OK without touching
                    // the list starts the preselected type.
                    if (currentRoundType > -1) {
                        mSelectedRoundType = dataIds.get(currentRoundType);
                    }
                    builder.setTitle(R.string.chooseround_fragment_dlg_title)
                            .setSingleChoiceItems(roundNames, currentRoundType, (dialog, id) -> {
                if (id > -1) {
                    mSelectedRoundType = dataIds.get(id);
                }
            });
                    // Acts only while the activity is active and a type is selected; it stops any
                    // running round first, then tries to start an incident report round, and only
                    // when that returns false does it ask before starting an unplanned round.
                    builder.setPositiveButton(R.string.btnOk, (dialog, id) -> {
            if (MainActivity.isActivityActive()) {
                if (mSelectedRoundType > -1) {
                    activity.StopRoundAndRun(() -> {
                        if (!activity.DoStartRoundIncidentReport(mSelectedRoundType, mStartTime)) {
                            DialogHandler.Confirm(activity, activity.getString(R.string.chooseround_fragment_dlg_title),
                                    activity.getString(R.string.chooseround_fragment_sure_start_round),
                                    activity.getString(R.string.btnNo),
                                    activity.getString(R.string.btnYes),
                                    () -> {
                                        activity.DoStartRoundUnplanned(mSelectedRoundType, mCallerFragment, mStartTime);
                                    }, () -> {
                                        // The second confirmation callback clears the dialog flag
                                        // and, during a shift whose SETTING_SHIFT_NO_END_ROUND is
                                        // "1" with a negative current round id, hides the button
                                        // bar.
                                        otherRoundsIsShowing = false;
                                        if (Repository.getInstance(getContext()).getCurrentShiftGuid() != null) {
                                            Setting mSetting = Repository.getInstance(getContext()).getSetting("SETTING_SHIFT_NO_END_ROUND");
                                            if (mSetting != null) {
                                                if (mSetting.getValue().equals("1")) {
                                                    if (Repository.getInstance(getContext()).getCurrentRoundId() < 0) {
                                                        activity.displayButtonBar(false);
                                                    }
                                                }
                                            }
                                        }
                                    });
                        }
                    });

                }
            }
        });
                    // Clearing the flag lets a later displayRounds call open the dialog
                    // automatically again.
                    builder.setNegativeButton(R.string.btnCancel, (dialog, id) -> {
                    mSelectedRoundType = -1;
                    otherRoundsIsShowing = false;
                });
                    // Without this, touching outside the dialog would close it without running
                    // either button handler, leaving the dialog flag set.
                    builder.setCancelable(false);

                    if (MainActivity.isActivityActive()) {
                        builder.show();
                    }
                });
                // Special; when there are no rounds in shift, get round type right away
                if (arrayOfRounds.isEmpty() && !otherRoundsIsShowing) {
                    if (Repository.getInstance(getContext()).getCurrentRoundId() != 0) {
                        btnChooseType.callOnClick();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Type 10 identifies this fragment; the bundle keys below mirror those read in
        // onCreateView.
        setType(10);
        // Check if this is an instance of a restored fragment and moved to topfragments
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("caller_fragment")) {
                mCallerFragment = savedInstanceState.getInt("caller_fragment");
            }
            if (savedInstanceState.containsKey("start_time")) {
                mStartTime = savedInstanceState.getString("start_time");
            }
            if (savedInstanceState.containsKey("other_round_showing")) {
                otherRoundsIsShowing = savedInstanceState.getBoolean("other_round_showing");
            }
            if (savedInstanceState.containsKey("from_lockscreen")) {
                mFromLockScreen = savedInstanceState.getBoolean("from_lockscreen");
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // When activity is being recreated
        if (mCallerFragment > 0) {
            savedInstanceState.putInt("caller_fragment", mCallerFragment);
            savedInstanceState.putString("start_time", mStartTime);
            savedInstanceState.putBoolean("other_round_showing", otherRoundsIsShowing);
            savedInstanceState.putBoolean("from_lockscreen", mFromLockScreen);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // Set during a shift whose SETTING_SHIFT_NO_END_ROUND is "1" while the current round id is
        // negative.
        boolean noShiftEnd = false;
        if (Repository.getInstance(getContext()).getCurrentShiftGuid() != null) {
            Setting mSetting = Repository.getInstance(getContext()).getSetting("SETTING_SHIFT_NO_END_ROUND");
            if (mSetting != null) {
                if (mSetting.getValue().equals("1")) {
                    if (Repository.getInstance(getContext()).getCurrentRoundId() < 0) {
                        noShiftEnd = true;
                    }
                }
            }
        }

        // Lock-screen origin takes precedence: the activity locks again with code 115 and false is
        // returned.
        if (mFromLockScreen) {
            // Go back to the lockscreen
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.autoLock(115);
            return false;
        }
        // A normal back (true) is allowed only with an empty start time and no noShiftEnd; every
        // other case quits the application and returns false.
        if (mStartTime.isEmpty() && !noShiftEnd) {
            return true;
        } else {
            // Exit application
            MainActivity mainActivity = (MainActivity) requireActivity();
            mainActivity.terminateApplication();
            return false;
        }
    }
    public int getPlanningRoundFilter() {
        return planningRoundFilter;
    }

    /**
     * Redraws at once; displayRounds uses root, so this must run after onCreateView.
     */
    public void setPlanningRoundFilter(int planningRoundFilter) {
        this.planningRoundFilter = planningRoundFilter;
        displayRounds();
    }
}
