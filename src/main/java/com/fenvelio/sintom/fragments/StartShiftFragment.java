/*
 * Shows one shift planning before it starts: its times, user and vehicle markers, an optional
 * event and document, and the rounds planned for it. The planning id and caller fragment are
 * restored from saved state in onCreate and read again in onCreateView, which falls back to
 * arguments. displayShiftPlanning then loads the record through a ShiftPlanningDatasource on the
 * repository's database and wires up the buttons. onSaveInstanceState writes the same two keys
 * back.
 */
package com.fenvelio.sintom.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.ChooseRoundObject;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.adapters.ChooseRoundAdapter;
import com.fenvelio.sintom.dao.datasources.ShiftPlanningDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.downloadManager.DownloadManager;
import com.fenvelio.sintom.tools.Helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StartShiftFragment extends SintomFragment {
	private static final String TAG = StartShiftFragment.class.getSimpleName();
	private long shiftPlanningId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shift_start_fragment, container, false);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("caller_fragment"))
				mCallerFragment = savedInstanceState.getInt("caller_fragment");
			if (savedInstanceState.containsKey("shift_planning_id"))
				shiftPlanningId = savedInstanceState.getLong("shift_planning_id");
		} else {
			// Arguments are read without a null check, so the fragment needs an arguments bundle
			// when it is first created.
			Bundle args = getArguments();
			if (args.containsKey("caller_fragment"))
				mCallerFragment = args.getInt("caller_fragment");
			if (args.containsKey("shift_planning_id"))
				shiftPlanningId = args.getLong("shift_planning_id");
		}
		return displayShiftPlanning(v);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setType(25);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("caller_fragment"))
				mCallerFragment = savedInstanceState.getInt("caller_fragment");
			if (savedInstanceState.containsKey("shift_planning_id"))
				shiftPlanningId = savedInstanceState.getLong("shift_planning_id");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("shift_planning_id", shiftPlanningId);
		outState.putInt("caller_fragment", mCallerFragment);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onBackPressed() {
		// Returns true only when the caller fragment value is 24.
		return mCallerFragment == 24;
	}
	
	private View displayShiftPlanning(View v) {
		ShiftPlanning r;
		TextView eventName = v.findViewById(R.id.lbl_shift_event_name);
		TextView planningName = v.findViewById(R.id.lbl_shift_planning_name);
		TextView start = v.findViewById(R.id.lbl_shift_planning_start);
		TextView end = v.findViewById(R.id.lbl_shift_planning_end);
		ImageView surveillant = v.findViewById(R.id.iv_surveillant);
		ImageView vehicle = v.findViewById(R.id.iv_vehicle);
		surveillant.setVisibility(View.GONE);
		vehicle.setVisibility(View.GONE);
		Button bDocument = v.findViewById(R.id.btn_shift_document);
		Button bStart = v.findViewById(R.id.btn_shift_start);
		Button bCancel = v.findViewById(R.id.btn_shift_cancel);
		final MainActivity a = (MainActivity)getActivity();
		bCancel.setVisibility(View.VISIBLE);

		bCancel.setOnClickListener(clicked -> a.getSupportFragmentManager().popBackStack());
		// An id of 0, or a planning that is not found, leaves the labels as inflated and the start
		// button without a listener. The rounds list is still loaded.
		if (shiftPlanningId > 0) {
			final ShiftPlanningDatasource ds = new ShiftPlanningDatasource(Repository.getInstance(getContext()).getDatabase());
			r = ds.get(shiftPlanningId);
			if (r != null) {
				planningName.setText(r.getName());
				// Both database times use the same pattern: the weekday in parentheses, then day,
				// month and hour:minute.
				start.setText(Helper.databaseDateToString("(E) d LLL HH:mm", r.getStartTime()));
				end.setText(Helper.databaseDateToString("(E) d LLL HH:mm", r.getEndTime()));
				if (r.getUserId() > 0)
					surveillant.setVisibility(View.VISIBLE);
				if (r.getVehicleId() > 0)
					vehicle.setVisibility(View.VISIBLE);
				// The start button passes the activity and the loaded planning to the repository's
				// StartShiftPlanned.
				bStart.setOnClickListener(clicked -> Repository.getInstance(getContext()).StartShiftPlanned(a, r));
				if (r.getDocumentId() > 0) {
					bDocument.setVisibility(View.VISIBLE);
					// DownloadManager holds the activity only through a WeakReference. This button
					// is shown only when the planning has a document id above 0.
					bDocument.setOnClickListener(clicked -> new DownloadManager(new WeakReference<>(a))
							.downloadAndOpenShiftDocument(r));
				} else {
					bDocument.setVisibility(View.GONE);
				}
				if (r.getEventPlanningId() > 0) {
					v.findViewById(R.id.ll_event).setVisibility(View.VISIBLE);
					eventName.setText(r.getEventName());
				} else {
					v.findViewById(R.id.ll_event).setVisibility(View.GONE);
				}
			}
		}
		ListView lv = v.findViewById(R.id.lv_shift_rounds);
		// Looked up by the same planning id, even when it is 0 or no planning was found.
		ArrayList<ChooseRoundObject> rounds = Repository.getInstance(getContext()).getPlannedRoundsForList(shiftPlanningId, false);
		// On a freshly inflated view the list has no adapter yet, so an empty result just leaves
		// the list empty. The cursor is cleared only when a SimpleCursorAdapter is already set.
		if (rounds.isEmpty()) { // clear all
			// get the cursor adapter
			SimpleCursorAdapter cursorAdapter = ((SimpleCursorAdapter) lv.getAdapter());
			if (cursorAdapter != null) {
				cursorAdapter.changeCursor(null);
				cursorAdapter.notifyDataSetChanged();
			}
		} else {
			lv.setAdapter(new ChooseRoundAdapter(getActivity(), R.layout.lv_choose_round_item, rounds));
		}
		return v;
	}
}
