/*
 * Shows shift plannings as list rows, each freshly inflated from the row layout given to the
 * constructor. A row shows the shift name and its start and end date-times. A surveillant icon
 * appears when a user id is set and a vehicle icon when a vehicle id is set. An event section
 * appears only for shifts linked to an event planning. getItemId and getView both read their
 * planning through getItem.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.tools.Helper;

import java.util.List;

public class ChooseShiftAdapter extends BaseAdapter {
	private static final String TAG = "ChooseShiftAdapter";
	private final Context mContext;
	private final int mRowResourceId;
	private List<ShiftPlanning> mItems;

	public ChooseShiftAdapter(Context context, int rowResourceId, List<ShiftPlanning> items) {
	      this.mContext = context;
	      this.mItems = items;
	      this.mRowResourceId = rowResourceId;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ShiftPlanning getItem(int pos) {
		if (mItems != null) {
			return mItems.get(pos);
		}
		else {
			return null;
		}
	}

	@Override
	public long getItemId(int pos) {
		// getItem returns null only when the list is null, so the id then falls back to 0.
		if (getItem(pos) != null) {
			return getItem(pos).getId();
		}
		else {
			return 0;
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		// Get view for row item
	    LayoutInflater inflater = (LayoutInflater) mContext
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(mRowResourceId, parent, false);
	    TextView label_name = rowView.findViewById(R.id.lbl_shift_planning_name);
	    TextView label_event_name = rowView.findViewById(R.id.lbl_shift_event_name);
	    TextView label_start = rowView.findViewById(R.id.lbl_shift_planning_start);
	    TextView label_end = rowView.findViewById(R.id.lbl_shift_planning_end);
	    ImageView iv_surveillant = rowView.findViewById(R.id.iv_surveillant);
	    ImageView iv_vehicle = rowView.findViewById(R.id.iv_vehicle);
	    
	    // By default, icons are not visible
	    iv_surveillant.setVisibility(View.GONE);
	    iv_vehicle.setVisibility(View.GONE);
	    
	    ShiftPlanning item = getItem(pos);
	    if (item != null) {
	    	label_name.setText(item.getName());
	    	// Start and end use the same pattern so the two labels read alike.
	    	label_start.setText(Helper.databaseDateToString("(E) d LLL HH:mm", item.getStartTime()));
	    	label_end.setText(Helper.databaseDateToString("(E) d LLL HH:mm", item.getEndTime()));
	    	
	    	// Show icons if planning details are there
	    	if (item.getUserId() > 0) {
	    		iv_surveillant.setVisibility(View.VISIBLE);
	        }

	        if (item.getVehicleId() > 0) {
	        	iv_vehicle.setVisibility(View.VISIBLE);
	        }
	        
	        // An event planning id of 0 or less means no linked event, so the whole event section
	        // is hidden instead of showing an empty name.
	        if (item.getEventPlanningId() > 0){
	        	rowView.findViewById(R.id.ll_event).setVisibility(View.VISIBLE);
	        	label_event_name.setText(item.getEventName());
	        } else {
	        	rowView.findViewById(R.id.ll_event).setVisibility(View.GONE);
	        }
	    }

		return rowView;
	}	
}
