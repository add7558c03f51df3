/*
 * Lists the shift plannings that are current for the present time, user and device, and lets the
 * user open one, start an unplanned shift or continue without a shift, depending on the configured
 * shift mode. onCreateView inflates the layout and hands it to displayShiftPlannings, which runs
 * the query, sets up the buttons and, on the first view, acts automatically when there are zero or
 * one plannings. Opening a planning posts a type 25 fragment change event carrying the planning id
 * and 24, this fragment's type.
 */
package com.fenvelio.sintom.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.adapters.ChooseShiftAdapter;
import com.fenvelio.sintom.dao.datasources.ShiftPlanningDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/*
* Choose shift  planning fragment
* To determine which shift to start
 */

public class ChooseShiftFragment extends SintomFragment {
    private static final String TAG = "ChooseShiftFragment";
    private ListView mListView;
    /**
     * Lets the automatic start or open happen at most once per instance; mode 2 clears it before
     * the check, so it never happens in that mode.
     */
    private boolean mFirstView = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.shift_choose_fragment, container, false);
        mListView = view.findViewById(R.id.listview_shiftplanning);

        displayShiftPlannings(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setType(24);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save information into the instance data
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {
        // Handle back button
        MainActivity mainActivity = (MainActivity) requireActivity();
        // Back never returns to an earlier screen here; it quits the application and returns
        // false.
        mainActivity.terminateApplication();
        return false;
    }

    private View displayShiftPlannings(View view) {
        // Retrieve planned shifts
        final MainActivity activity = (MainActivity) getActivity();
        // When the database cannot be opened, the view is returned with no list and with the
        // buttons left in their layout state.
        if (!Repository.getInstance(getContext()).TryDatabaseOpen()) {
            return view;
        }
        ShiftPlanningDatasource shiftPlanningDatasource = new ShiftPlanningDatasource(Repository.getInstance(getContext()).getDatabase());
        List<ShiftPlanning> shiftPlannings = shiftPlanningDatasource.getCurrentShiftPlannings(
                new Date(),
                Repository.getInstance(getContext()).getConfig().getUserId(),
                Repository.getInstance(getContext()).getConfig().getDeviceId()
        );
        Button btnNoShift = view.findViewById(R.id.btn_no_shift);
        Button btnShiftUnplanned = view.findViewById(R.id.btn_start_unplanned_shift);
        btnNoShift.setOnClickListener(v -> Repository.getInstance(getContext()).NoShiftStart(activity));
        btnShiftUnplanned.setOnClickListener(v -> Repository.getInstance(getContext()).StartShiftUnplanned(activity));
        // Both buttons start hidden and the shift mode below decides which become visible.
        btnNoShift.setVisibility(View.GONE);
        btnShiftUnplanned.setVisibility(View.GONE);

        boolean defaultStartShift = false;

        // Mode 3 shows the unplanned button only when there are no plannings, mode 2 shows both
        // buttons and turns off the automatic step, and mode 1 shows the unplanned button and
        // passes true to StartShiftUnplanned; other values leave both hidden.
        switch (Objects.requireNonNull(activity).getConfig().getUserShiftEnabled()) {
            case 3:
                if (shiftPlannings.isEmpty()) {
                    btnShiftUnplanned.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                btnNoShift.setVisibility(View.VISIBLE);
                btnShiftUnplanned.setVisibility(View.VISIBLE);
                mFirstView = false;
                break;
            case 1:
                defaultStartShift = true;
                btnShiftUnplanned.setVisibility(View.VISIBLE);
                break;
        }
        if (mFirstView) {
            mFirstView = false;
            // Show the shift planning right away if there is exactly 1 shift planning
            // Or start the unplanned shift right away if there is none
            switch (shiftPlannings.size()) {
                case 0:
                    Repository.getInstance(getContext()).StartShiftUnplanned(activity, defaultStartShift);
                    break;
                case 1:
                        Object[] args = {
                                shiftPlannings.get(0).getId(),
                                24
                        };
                        FragmentChangeEvent event = new FragmentChangeEvent(
                                25,
                                args,
                                true
                        );
                        activity.getMessageBus().post(event);
                    break;
            }
        }
        // Tinting marks the unplanned shift button as the action to take when nothing is planned.
        if (shiftPlannings.isEmpty()) {
            // Show the unplanned shift button in color (to start unplanned)
            btnShiftUnplanned.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.shift_started)));
        }
        ChooseShiftAdapter adapter = new ChooseShiftAdapter(getActivity(), R.layout.lv_choose_shift_planning_item, shiftPlannings);
        mListView.setAdapter(adapter);
        View lv_empty_view = view.findViewById(R.id.empty_no_shift_planning);
        // The empty view is shown instead of the list when there are no plannings.
        mListView.setEmptyView(lv_empty_view);

        // Create a message to handle the onItemClick
        mListView.setOnItemClickListener((parent, v, position, id) -> {
            Object[] args = {
                    id,
                    24
            };
            FragmentChangeEvent event = new FragmentChangeEvent(
                    25,
                    args,
                    true
            );
            activity.getMessageBus().post(event);
        });
        return view;
    }
}
