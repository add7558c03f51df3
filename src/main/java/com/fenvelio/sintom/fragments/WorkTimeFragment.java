/*
 * Displays one work time list, optionally tied to a round, and saves the times entered per item.
 * The caller fragment type, list id and round id come from saved state when present and from the
 * fragment arguments otherwise; the list is then loaded through WorkTimeListDatasource. onAttach
 * must run first because it supplies the repository and message bus that the load, the binding and
 * the save all use. bindData fills the round labels and a WorkTimeItemAdapter, and the save button
 * runs DoSave, which finalises each row's times, leaves the screen and posts
 * WorkTimeListSavedEvent and RoundChangeEvent on the bus.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.WorkTimeList;
import com.fenvelio.sintom.dao.WorkTimeListItem;
import com.fenvelio.sintom.dao.adapters.WorkTimeItemAdapter;
import com.fenvelio.sintom.dao.datasources.WorkTimeListDatasource;
import com.fenvelio.sintom.dao.datasources.WorkTimeListItemDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.RoundChangeEvent;
import com.fenvelio.sintom.events.WorkTimeListSavedEvent;
import com.fenvelio.sintom.tools.Log;

import java.text.SimpleDateFormat;
import java.util.List;

public class WorkTimeFragment extends SintomFragment {
    private static final String TAG = "WorkTimeFragment";

    /***
     * The ID of the work time list in the database (foreign key)
     */
    private long mListId;

    /**
     * -1 means no caller was supplied; the value is passed back unchanged in
     * WorkTimeListSavedEvent so the receiver knows which screen opened the list.
     */
    private long mCallerFragmentType;

    /**
     * 0 means no round; bindData then hides the three round labels instead of looking the round
     * up.
     */
    private long mRoundId;
    /**
     * Null skips all list binding in bindData, so only the save button gets a handler; DoSave sets
     * it back to null.
     */
    private WorkTimeList mCurrentList;
    private List<WorkTimeListItem> mCurrentItems;

    /**
     * Obtained from MainActivity and registered in onAttach; used only when saving.
     */
    private Bus mBus;

    private Context mContext;

    private Repository mRepository;

    /**
     * Position in mCurrentItems of the first item flagged as buffer, or -1 when there is none;
     * handed to the adapter.
     */
    private int mBufferItemArrayId;

    /**
     * Stays null when no list was bound, which makes DoSave return without doing anything.
     */
    ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Setting default values ensures that we can check later
        // whether the data was transferred properly (positive values)
        mListId = 0;
        // These defaults overwrite whatever onCreate restored, so the values below are read again
        // from the bundle or arguments.
        mCallerFragmentType = -1;
        mRoundId = 0;
        mCurrentList = null;
        mCurrentItems = null;
        mBufferItemArrayId = -1;

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("caller_fragment_type")) {
                mCallerFragmentType = savedInstanceState.getLong("caller_fragment_type");
            }
            if (savedInstanceState.containsKey("list_id")) {
                mListId = savedInstanceState.getLong("list_id");
            }
            if (savedInstanceState.containsKey("round_id")) {
                mRoundId = savedInstanceState.getLong("round_id");
            }
        } else {
            // Without saved state the fragment must have been given arguments, since getArguments
            // is dereferenced directly.
            Bundle args = this.getArguments();
            if (args.containsKey("caller_fragment_type")) {
                mCallerFragmentType = args.getLong("caller_fragment_type");
            }
            if (args.containsKey("list_id")) {
                mListId = args.getLong("list_id");
            }
            if (args.containsKey("round_id")) {
                mRoundId = args.getLong("round_id");
            }
        }
        // Needs mRepository, so onAttach must have run; a non-positive id leaves mCurrentList
        // null.
        if (mListId > 0) {
            WorkTimeListDatasource wtlDatasource = new WorkTimeListDatasource(mRepository.getDatabase());
            mCurrentList = wtlDatasource.getItem(mListId);
        }
        View v = inflater.inflate(R.layout.work_time_fragment, container, false);
        MainActivity mainActivity = (MainActivity)this.getActivity();
        // Tells the activity to adjust its drawers for this fragment's type (22, set in onCreate).
        mainActivity.updateDrawers(this.getType());
        this.bindData(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Create");
        setType(22);
        if (savedInstanceState != null) {
            Log.i(TAG, "Restore data from saved instance");
            if (savedInstanceState.containsKey("caller_fragment_type")) {
                mCallerFragmentType = savedInstanceState.getLong("caller_fragment_type");
            }
            // get(...) != null behaves like containsKey here because these keys only ever hold
            // longs.
            if (savedInstanceState.get("list_id") != null) {
                mListId = savedInstanceState.getLong("list_id");
            }
            if (savedInstanceState.get("round_id") != null) {
                mRoundId = savedInstanceState.getLong("round_id");
            }
            // The list is loaded here as well, but onCreateView loads it again after resetting the
            // fields.
            if (mListId > 0) {
                WorkTimeListDatasource wtlDatasource = new WorkTimeListDatasource(mRepository.getDatabase());
                mCurrentList = wtlDatasource.getItem(mListId);
            }
        } else {
            // On a fresh start the ids are left at defaults for onCreateView to take from the
            // arguments.
            mListId = 0;
            mCallerFragmentType = -1;
        }
    }

    /**
     * The work time list information is transferred to the saved instance state,
     * so it can be restored afterwards (if a list is set)
     *
     * @param outState The saved instance state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "Save report information to instance state");
        // Nothing is stored when no list is set, so a restored fragment keeps the defaults (0, -1,
        // 0) and does not reread its arguments.
        if (mListId > 0) {
            outState.putLong("caller_fragment_type", mCallerFragmentType);
            outState.putLong("list_id", mListId);
            outState.putLong("round_id", mRoundId);
        }
        super.onSaveInstanceState(outState);
    }


    /**
     * Attaches the fragment to its parent activity; you should always get references to
     * variables that can be reused later, like the repository and any handlers and object
     * repositories (in this case the bus object that communicates events between UI and
     * service layer)
     *
     * @param context The context in which the event occurs (In this case MainActivity)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "Attach");
        mContext = context;
        // Only an Activity context provides the repository and bus; the cast assumes that activity
        // is MainActivity.
        if (context instanceof Activity) {
            MainActivity mainActivity = (MainActivity) context;
            mRepository = mainActivity.getRepository();
            mBus = mainActivity.getMessageBus();
            mBus.register(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void bindData(View view) {
        Context context;
        if (mCurrentList != null) {
            ((TextView) view.findViewById(R.id.lbl_list_name)).setText(mCurrentList.getName());
            TextView lblRoundNumber = view.findViewById(R.id.lbl_WT_round_number);
            TextView lblRoundStart = view.findViewById(R.id.lbl_WT_round_start_time);
            TextView lblRoundEnd = view.findViewById(R.id.lbl_WT_round_end_time);
            // With a round id, the current round supplies the number and the start and end times,
            // formatted as d-M-yyyy HH:mm.
            if (mRoundId > 0) {
                CurrentRound currentRound = mRepository.getCurrentRoundByRoundId2(mRoundId);
                context = mContext;
                lblRoundNumber.setText(context.getString(R.string.worktime_fragment_lblroundnumber, currentRound.getRoundId()));
                SimpleDateFormat formatter = new SimpleDateFormat("d-M-yyyy HH:mm");
                lblRoundStart.setText(context.getString(R.string.worktime_fragment_lblroundstart, formatter.format(currentRound.getStartDateAsDate())));
                lblRoundEnd.setText(context.getString(R.string.worktime_fragment_lblroundstop, formatter.format(currentRound.getEndDateAsDate())));
            } else {
                lblRoundNumber.setVisibility(View.GONE);
                lblRoundStart.setVisibility(View.GONE);
                lblRoundEnd.setVisibility(View.GONE);
            }
            WorkTimeListItemDatasource workTimeListItemDatasource = new WorkTimeListItemDatasource(mRepository.getDatabase());
            mCurrentItems = workTimeListItemDatasource.getItemsForList(mListId);

            // Find the buffer item
            for (WorkTimeListItem i : mCurrentItems) {
                if (i.getIsBuffer() == 1) {
                    mBufferItemArrayId = mCurrentItems.indexOf(i);
                    break;
                }
            }
            mListView = view.findViewById(R.id.listview_work_time_items);
            mListView.setAdapter(
                    new WorkTimeItemAdapter(getActivity(),
                            R.layout.lv_work_time_item, mCurrentItems, mRoundId, mBufferItemArrayId));
        }
        // The save button is bound even without a list; DoSave then returns early because
        // mListView is null.
        Button btnWorkTimeSave = view.findViewById(R.id.btn_save_work_time);
        MainActivity mainActivity = (MainActivity) getActivity();
        btnWorkTimeSave.setOnClickListener(v -> DoSave(mainActivity));
    }
    /**
     * Handle the saving of the worktime information
     */
    private void DoSave(MainActivity mainActivity) {
        if (mListView == null) {
            return;
        }
        // Fetch the list items in which we entered the data
        WorkTimeItemAdapter adapter = (WorkTimeItemAdapter) mListView.getAdapter();
        // Rows not drawn yet have no times, so every item's times are worked out in row order
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.setTimes(i);
        }
        // The fragment removes itself and restores the button bar before the events are posted.
        mainActivity.popFragmentBackstack();
        mainActivity.displayButtonBar(true);
        // A failure while posting the saved event is only logged, so the round change event below
        // is still sent.
        try {
            mBus.post(new WorkTimeListSavedEvent(mCallerFragmentType,
                    adapter.getItems(), mListId, mRoundId));
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        // Notify listeners that the current round changed
        mBus.post(new RoundChangeEvent(7, mRepository.getCurrentRoundId()));
        // An optional callback set through the base class runs last, after both events.
        if (this.getOnFinish() != null) {
            this.getOnFinish().run();
        }
        mCurrentList = null;
    }

    @Override
    public boolean onBackPressed() {
        // Do nothing
        return false;
    }
}
