/*
 * Shows one planned round before it starts and offers start, cancel and, in some cases, reject
 * actions. onCreateView restores the round id, caller fragment, start time and button-bar flag
 * from saved state or arguments. displayRoundInfo then uses the Repository taken in onAttach to
 * load the round and its contracts, work out the round's time window, fill the header views and
 * build a sorted object list for the ListView. bindButtonHandlers must run after that, because its
 * reject check reads mRound, which displayRoundInfo sets. The button handlers pass the stored id,
 * round type and start time to MainActivity.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.PlanningRound;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.adapters.RoundObjectAdapter;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StartRoundFragment extends SintomFragment {
	private static final String TAG = StartRoundFragment.class.getSimpleName();
	private long mRoundId;
	private String mStartTime;
	private PlanningRound mRound;
	private Repository mRepository;
	/**
	 * Round type of the first contract. It is 0 when there are no contracts or the type is not
	 * found, and it is passed to both start calls.
	 */
	private long mRoundType;
	private ListView mListView;
	/**
	 * Passed to popFragmentBackstack on cancel and reject. It stays true when neither saved state
	 * nor arguments carry the key.
	 */
	private boolean bbVisible = true;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.round_start_fragment, container, false);
		// Get the listview
        mListView = v.findViewById(R.id.listview_round_objects);
		// Saved state takes priority over arguments so the values survive recreation. Absent keys
		// keep the field defaults: round id 0 and start time null.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("round_id"))
				mRoundId = savedInstanceState.getLong("round_id");
			if (savedInstanceState.containsKey("caller_fragment"))
				mCallerFragment = savedInstanceState.getInt("caller_fragment");
            if (savedInstanceState.containsKey("start_time"))
            	mStartTime = savedInstanceState.getString("start_time");
			if (savedInstanceState.containsKey("buttonbar_visible"))
				bbVisible = savedInstanceState.getBoolean("buttonbar_visible");
		} else {
            // getArguments is used without a null check, so the fragment must be created with an
            // arguments bundle.
            Bundle args = getArguments();
            if (args.containsKey("round_id"))
            	mRoundId = args.getLong("round_id");
			if (args.containsKey("caller_fragment"))
				mCallerFragment = args.getInt("caller_fragment");
			if (args.containsKey("start_time"))
				mStartTime = args.getString("start_time");
			if (args.containsKey("buttonbar_visible"))
				bbVisible = args.getBoolean("buttonbar_visible");
		}
		displayRoundInfo(v);
		bindButtonHandlers(v);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setType(11);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the four keys that onCreateView reads back, so a recreated fragment reloads the
		// same round.
		outState.putLong("round_id", mRoundId);
		outState.putInt("caller_fragment", mCallerFragment);
		outState.putString("start_time", mStartTime);
		outState.putBoolean("buttonbar_visible", bbVisible);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.i(TAG, "Attach");
		// displayRoundInfo needs this repository, and onAttach runs before onCreateView. Any
		// Activity host is cast to MainActivity.
		if (context instanceof Activity) {
			MainActivity a = (MainActivity) context;
			mRepository = a.getRepository();
		}
	}

	private void bindButtonHandlers(View v) {
        final MainActivity a = (MainActivity) getActivity();
        final Button rejectButton = v.findViewById(R.id.btn_reject_round);
        // Reject is shown only when the config flag equals 1, the round was found, and it has a
        // surveillant or a vehicle; otherwise the button is hidden.
        if (a.getConfig().getRejectPlanningAllowed() == 1 && mRound != null && (mRound.getSurveillantId() > 0 || mRound.getVehicleId() > 0)) {
            rejectButton.setVisibility(View.VISIBLE);
            rejectButton.setOnClickListener(clicked -> {
                final long rid = mRound.getRid();
                DialogHandler.Confirm(a, getString(R.string.startround_fragment_dlg_decline_planning_title),
                        getString(R.string.startround_fragment_dlg_decline_planning_msg), getString(R.string.btnNo), getString(R.string.btnYes),
						() -> {
					a.getRepository().RejectPlanning(rid);
					a.popFragmentBackstack(false, bbVisible);
				}, null);
            });
        } else {
            rejectButton.setVisibility(View.GONE);
        }
		v.findViewById(R.id.btn_cancel_round).setOnClickListener(clicked -> a.popFragmentBackstack(false, bbVisible));
		// The start runs inside StopRoundAndRun. The planned start, behind a confirmation dialog,
		// is used only when DoStartPlannedRoundIncidentReport returns false.
		v.findViewById(R.id.btn_start_round).setOnClickListener(clicked -> a.StopRoundAndRun(() -> {
			if (!a.DoStartPlannedRoundIncidentReport(mRoundId, mRoundType, mStartTime)) {
				DialogHandler.Confirm(getActivity(), getString(R.string.startround_fragment_dlg_round_start_title),
						getString(R.string.startround_fragment_dlg_round_start_msg), getString(R.string.btnNo), getString(R.string.btnYes),
						() -> a.DoStartRoundPlanned(mRoundId, mRoundType, mCallerFragment, mStartTime), null);
			}
		}));
	}

	private void displayRoundInfo(View v) {
        // If the round is missing, the list gets no adapter and mRound stays null, which also
        // hides the reject button.
        mRound = mRepository.getPlannedRound(mRoundId);
        if (mRound == null)
            return;
        mRoundType = -1;
        final int altStart = mRound.getAltStart();
        final int altSpan = mRound.getAltSpan();
        // Sentinels, so that the first contract sets both ends of the window through min and max.
        long spanStart = 99999, spanEnd = -1;
        final HashMap<Integer, PlanningContract> contracts = new HashMap<>();
		final List<PlanningContract> l = mRepository.getPlannedRoundContracts(mRound.getRid());
        for (PlanningContract pc : l) {
        	if (mRoundType == -1)
        		mRoundType = pc.getRoundType();
            long st = pc.getStartTime();
            final long ts = pc.getTimeSpan();
            final long dm = pc.getDayMask();
            final int dy = mRound.getDay();
            // The day offset (1440 times dayMask shifted right by the round's day) is on both
            // sides, so this reduces to st < altStart. When an alternative window is set, a
            // contract that starts earlier is moved to altStart.
            if (altStart > -1 && altStart != 0 && altSpan != 0 && st + (int)(1440 * (dm >> dy)) < (int)(1440 * (dm >> dy)) + altStart) {
                st = altStart;
                pc.setStartTime(altStart);
            }
            if (altSpan > -1 && altStart != 0 && altSpan != 0) {
                // Cuts contracts that run past altStart + altSpan. For example, with altStart 480,
                // altSpan 240, st 600 and span 180, the contract ends at 780, which is past 720,
                // so the span becomes 240 - (600 - 480) = 120.
                if (st + (int)(1440 * (dm >> dy)) + ts > (int)(1440 * (dm >> dy)) + altStart + altSpan) {
                    pc.setTimeSpan(altSpan - (st - altStart));
                }
            }
            contracts.put((int)pc.getLocationId(), pc);
            spanStart = Math.min(spanStart, st + (int)(1440 * (dm >> dy)));
            if (st + (int)(1440 * (dm >> dy)) + pc.getTimeSpan() > spanEnd) {
            	spanEnd = st + (int)(1440 * (dm >> dy)) + pc.getTimeSpan();
            }
        }
        //Timespan
        if (altStart != -1 && altStart != 0 && altSpan != 0) {
            spanStart = altStart;
        }
        if (altSpan != -1 && altStart != 0 && altSpan != 0) {
            spanEnd = altStart + altSpan;
        }
        long spanRound;
        // An end before the start means the window crosses midnight. A start of 1320 and an end of
        // 120 give 120 + 1440 - 1320 = 240 minutes.
        if (spanEnd < spanStart) {
            spanRound = spanEnd + 1440 - spanStart;
        } else {
            spanRound = spanEnd - spanStart;
        }
        if (mRoundType == -1) {
            mRoundType = 0;
        }
        final RoundType rt = mRepository.getRoundType(mRoundType);
        //Surveillant symbol
        final ImageView ivSurveillant = v.findViewById(R.id.iv_surveillant);
        final ImageView ivVehicle = v.findViewById(R.id.iv_vehicle);
        ivSurveillant.setVisibility(View.GONE);
        ivVehicle.setVisibility(View.GONE);
        if (mRound.getSurveillantId() > 0)
            ivSurveillant.setVisibility(View.VISIBLE);
        if (mRound.getVehicleId() > 0)
            ivVehicle.setVisibility(View.VISIBLE);
        //Round Name
        final TextView roundName = v.findViewById(R.id.round_name);
        roundName.setText(mRound.getRoundName());
        roundName.setSelected(true);

        //RoundTime
        final TextView rtLbl = v.findViewById(R.id.round_time);
        rtLbl.setText(getString(R.string.startround_fragment_lbl_roundtime,
                Helper.minutesToTime(spanStart % 1440),
				Helper.minutesToTime(spanEnd % 1440), Helper.minutesToTime(spanRound)));

        final TextView roundType = v.findViewById(R.id.round_type_name);
        // An unknown round type also resets mRoundType to 0, so both start calls then receive 0.
        if (rt != null) {
            roundType.setText(rt.getCode() + " - " + rt.getName());
        } else {
            mRoundType = 0;
            roundType.setText(R.string.startround_fragment_unknown_roundtype);
        }
		List<com.fenvelio.sintom.dao.Object> objects = mRepository.getRoundObjects(mRoundId);
		final HashMap<Long, Relation> relations = new HashMap<>();
		final HashMap<Long, Location> locations = new HashMap<>();
		Relation r;
		Location objectLocation;

		long lastLocation = 0L, lastLocationId = 0L;
		int startTime = 0;
		long endTime = 0L;
		for (com.fenvelio.sintom.dao.Object o : objects) {
			// Relations and locations are cached per id. A null lookup result is cached as well,
			// since containsKey then returns true, so the repository is queried once per id.
			if (!relations.containsKey(o.getRelationId())) {
				r = mRepository.getRelation(o.getRelationId());
				relations.put(o.getRelationId(), r);
			}
			if (!locations.containsKey(o.getLocationId())) {
				objectLocation = mRepository.getLocation(o.getLocationId());
				locations.put(o.getLocationId(), objectLocation);
			}
			r = relations.get(o.getRelationId());
			objectLocation = locations.get(o.getLocationId());
			if (r != null) {
				o.setRelationName(r.getRelationName());
				o.setRelationNumber(r.getRelationNumber());
			}
			if (objectLocation != null) {
				o.setLocationName(objectLocation.getLocationName());
				o.setLocationNumber(objectLocation.getLocationNumber());
				o.setLocationAddress(objectLocation.getAddressSingleLine());
			}
			// Times are computed only for the first object of each consecutive run with the same
			// contract id; later objects in the run reuse those times.
			if (lastLocationId == 0L || o.getLocationContractId() != lastLocationId) {
				lastLocationId = o.getLocationContractId();
				startTime = 0;
				endTime = 0L;
				PlanningContract pc = o.getPlanningContract();
				if (pc != null) {
					startTime = (int) pc.getStartTime();
					startTime += (int) (1440 * (pc.getDayMask() >> mRound.getDay()));
					endTime = (pc.getTimeSpan());
					long endTimeInMinutes = startTime + endTime;
					// Worked example: spanStart 480, spanRound 240, contract start 420 with span
					// 180. endTimeInMinutes is 600. The start is clamped to 480 and the duration
					// to 120, and because 600 does not pass 720, the end becomes 120 + 480 = 600.
					if (startTime < spanStart) {
						endTime = pc.getTimeSpan() - (spanStart - startTime);
						startTime = (int) spanStart;
					}
					// endTimeInMinutes uses the start before clamping. If it passes the window's
					// end, the end is set to spanEnd.
					if (endTimeInMinutes > spanStart + spanRound) {
						endTime = spanEnd;
					} else {
						endTime += startTime;
					}
				}
			}
			// Objects without a planning contract get 0 for start, end and day. The day is the
			// absolute start divided by 1440, so a start of 1500 gives day 1 at minute 60.
			o.setLocationStartTime(startTime % 1440);
			o.setLocationEndTime(endTime % 1440);
			o.setLocationStartDay((int) Math.floor((double) startTime / (double) 1440));
		}
		//sortieren
		Collections.sort(objects, (lhs, rhs) -> {
            // Objects with the same location and contract stay together, ordered by object number
            // and then id. Other pairs are ordered by start day, then start time, then contract
            // id, then location number.
            if (lhs.getLocationId() == rhs.getLocationId() && lhs.getLocationContractId() == rhs.getLocationContractId()) {
                if (lhs.getObjectNumber().compareTo(rhs.getObjectNumber()) == 0) {
                    return (int) (lhs.getId() - rhs.getId());
                } else {
                    return lhs.getObjectNumber().compareTo(rhs.getObjectNumber());
                }
            } else {
                if (lhs.getLocationStartDay() == rhs.getLocationStartDay()) {
                    if (lhs.getLocationStartTime() == rhs.getLocationStartTime()) {
                        if (lhs.getLocationContractId() == rhs.getLocationContractId()) {
                            return lhs.getLocationNumber().compareTo(rhs.getLocationNumber());
                        } else {
                            return (int) (lhs.getLocationContractId() - rhs.getLocationContractId());
                        }
                    } else {
                        return (int) (lhs.getLocationStartTime() - rhs.getLocationStartTime());
                    }
                } else {
                    int day0 = lhs.getLocationStartDay();
                    int day1 = rhs.getLocationStartDay();
                    // Day 7 sorts before day 1 because day 1 is raised to 8, so a round running
                    // from day 7 into day 1 lists day 7 first.
                    if (day0 == 7 && day1 == 1) {
                        day1 += 7;
                    }
                    if (day0 == 1 && day1 == 7) {
                        day0 += 7;
                    }
                    return day0 - day1;
                }
            }
        });
		//Divider
		for (int i = 0; i < objects.size(); i++) {
			com.fenvelio.sintom.dao.Object o = objects.get(i);
			// After sorting, the first object of each new location id gets internal status 1.
			// lastLocation starts at 0, so leading objects with location id 0 are not flagged.
			if (o.getLocationId() != lastLocation) {
				lastLocation = o.getLocationId();
				o.setInternalStatus(1);
			}
		}

		mListView.setAdapter(new RoundObjectAdapter(getContext(), R.layout.lv_start_round_object_info, objects));
		mListView.invalidateViews();
	}
}
