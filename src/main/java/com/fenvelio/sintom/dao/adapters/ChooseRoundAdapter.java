/*
 * Shows rounds as list rows, each freshly inflated from the row layout given to the constructor.
 * The row shows the round name, the type code and type name, the start weekday and time, the end
 * time and the duration. Icons show the surveillant, vehicle, uncompleted planning and rejected
 * state. The list may be null, in which case getCount reports zero and getItem returns null.
 * getView reads its round through getItem, so both follow whatever list setItems last supplied.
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
import com.fenvelio.sintom.dao.ChooseRoundObject;
import com.fenvelio.sintom.tools.Helper;

import java.util.ArrayList;

public class ChooseRoundAdapter extends BaseAdapter {
	private final Context mContext;
	private final int mRowResourceId;
	/**
	 * Not final: setItems can replace it, and it may be null.
	 */
	private ArrayList<ChooseRoundObject> mItems;
	
	public ChooseRoundAdapter(Context context, int rowResourceId, ArrayList<ChooseRoundObject> items) {
	      mContext = context;
	      mItems = items;
	      mRowResourceId = rowResourceId;
	}
	
	/**
	 * Only swaps the reference; passing null makes the adapter report an empty list.
	 */
	public void setItems(ArrayList<ChooseRoundObject> items) {
		mItems = items;
	}
	
	@Override
	public long getItemId(int pos) {
		if (mItems != null) {
			// The row id is the round id rather than the position, so list callbacks receive the
			// round id directly.
			return mItems.get(pos).getRoundId();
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
	    // A new row is inflated on every call and convertView is ignored, so no colour or
	    // visibility from an earlier item can carry over.
	    View rowView = inflater.inflate(mRowResourceId, parent, false);
	    TextView round_name_label = rowView.findViewById(R.id.sr_round_name);
	    TextView round_type_label = rowView.findViewById(R.id.sr_round_type);
	    TextView start_time_label = rowView.findViewById(R.id.sr_start_time);
	    TextView end_time_label = rowView.findViewById(R.id.sr_end_time);
	    TextView duration_label = rowView.findViewById(R.id.sr_duration);
	    ImageView iv_surveillant = rowView.findViewById(R.id.iv_surveillant);
	    ImageView iv_vehicle = rowView.findViewById(R.id.iv_vehicle);
	    ImageView iv_uncompleted = rowView.findViewById(R.id.iv_uncompleted);
	    ImageView iv_rejected = rowView.findViewById(R.id.iv_rejected);
	    
	    ChooseRoundObject item = getItem(pos);
	    if (item != null) {
	    	// Stays empty for any start day outside 1..7, and the label then reads "() " before
	    	// the time.
	    	String weekday_name = "";
	    	int end_time = 0;
	    	
	    	// Days are numbered 1 = Sunday through 7 = Saturday, the same order as
	    	// java.util.Calendar's DAY_OF_WEEK.
	    	if (item.getStartDay() == 1) {
	    		weekday_name = mContext.getResources().getString(R.string.weekday_short_sunday);
	    	}
	    	if (item.getStartDay() == 2) {
	    		weekday_name = mContext.getResources().getString(R.string.weekday_short_monday);
	    	}
	    	if (item.getStartDay() == 3) {
	    		weekday_name = mContext.getResources().getString(R.string.weekday_short_tuesday);
	    	}
	    	if (item.getStartDay() == 4) {
	    		weekday_name = mContext.getResources().getString(R.string.weekday_short_wednesday);
	    	}
	    	if (item.getStartDay() == 5) {
	    		weekday_name = mContext.getResources().getString(R.string.weekday_short_thursday);
	    	}
	    	if (item.getStartDay() == 6) {
	    		weekday_name = mContext.getResources().getString(R.string.weekday_short_friday);
	    	}
	    	if (item.getStartDay() == 7) {
	    		weekday_name = mContext.getResources().getString(R.string.weekday_short_saturday);
	    	}
	    	// End minutes can run past midnight; modulo 1440 (minutes per day) folds them back,
	    	// e.g. 1500 becomes 60, one hour after midnight.
	    	end_time = item.getEndTime() % 1440;
	    	
	        round_name_label.setText(item.getRoundName());
	        round_type_label.setText(item.getRoundType() + "  " + item.getRoundTypeName());
	        // Only type 1 gets the alarm colour; other types keep the layout's default because
	        // each row is newly inflated.
	        if (item.getRoundType() == 1) {
	        	round_type_label.setTextColor(mContext.getResources().getColor(R.color.roundtype_alarm_color));
	        }
	        start_time_label.setText("(" + weekday_name +") " + Helper.minutesToTime(item.getStartTime()));
	        end_time_label.setText(Helper.minutesToTime(end_time));
	        duration_label.setText(Helper.minutesToTime(item.getDuration()));
	        
	        // Show icons based on object properties
	        iv_surveillant.setVisibility(((item.getSurveillantVisible() && ! item.getVehicleVisible()) ? View.VISIBLE : View.GONE));
	        iv_uncompleted.setVisibility((item.getUncompletedPlanning() == true ? View.VISIBLE : View.GONE));
	        iv_vehicle.setVisibility((item.getVehicleVisible() == true ? View.VISIBLE : View.GONE));
	        iv_rejected.setVisibility((item.getRejectedVisible() ? View.VISIBLE : View.GONE));
	    }
		
		return rowView;
	}
	
	@Override
	public int getCount() {
		if (mItems != null) {
			return mItems.size();
		}
		else {
			return 0;
		}
	}

	@Override
	public ChooseRoundObject getItem(int pos) {
		if (mItems != null) {
			return mItems.get(pos);
		}
		else {
			return null;
		}
	}

}
