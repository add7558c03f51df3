/*
 * Extends ArrayAdapter to back a searchable location list, but serves rows from its own mData
 * rather than from the superclass. The first filter pass takes a snapshot in mOriginalData. Later
 * passes match against that snapshot, and each result replaces mData. From then on, add and remove
 * change the snapshot, so the change shows once the list is filtered again. Each row shows a
 * location's number and name from a fixed row layout, reusing convertView when one is given.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationSelectAdapter extends ArrayAdapter<Location> {
	public static final String TAG = "LocationSelectAdapter";
	 
	private final Context mContext;
	/**
	 * Holds the rows currently shown; after filtering it is the filter's result list, not the list
	 * passed in.
	 */
	private List<Location> mData;
	private final int mRowResourceId;
	/**
	 * Stays null until the first filter pass; once set, it is the full list that every filter pass
	 * works from.
	 */
	private List<Location> mOriginalData; // used for filter restore
	private Repository mRepository;
	
	public LocationSelectAdapter(Context context, int textViewResourceId, List<Location> objects) {
		super(context, textViewResourceId, objects);
		
		mContext = context;
		mData = objects;
		mRowResourceId = textViewResourceId;
		
		// Get repository
		mRepository = ((MainActivity)context).getRepository();
	}
	
	@Override
	public void add(Location item) {
		// If the adapters filter has already been used, the original data will not be the same
		// Use the data that is used by the adapter instead
		if (mOriginalData != null) {
			// Changing the full snapshot means the item appears or disappears in the visible list
			// only on the next filter pass.
			mOriginalData.add(item);
		}
		else {
			mData.add(item);
		}
	}
	
	@Override
	public void remove(Location item) {
		if (mOriginalData != null) {
			mOriginalData.remove(item);
		}
		else {
			mData.remove(item);
		}
	}
	 
	@Override
	public int getCount() {
		return mData.size();
	}
	 
	@Override
	public Location getItem(int position) {
		return mData.get(position);
	}
	 
	@Override
	public long getItemId(int position) {
		return mData.get(position).getId();
	}
	 
	public List<Location> getItems() {
		return mData;
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
	 
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.lv_location_select, null);
		}
	 
		Location location = getItem(position);
		if (location != null) {
			TextView tvLocationNumber = row.findViewById(R.id.tv_location_number);
			TextView tvLocationName = row.findViewById(R.id.tv_location_name);
	 
			if (tvLocationNumber != null) {
				tvLocationNumber.setText(location.getLocationNumber());
			}
			if (tvLocationName != null) {
				tvLocationName.setText(location.getLocationName());
			}
		}
	 
		return row;
	}
	 
	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				Log.v(TAG, "filter finished");
				
				// Filter calls this on the UI thread after performFiltering, so mData is swapped
				// where the list reads it.
				mData = (List<Location>) results.values;
				if (results.count > 0) {
					// An empty result invalidates the data set instead of only reporting a change.
					notifyDataSetChanged();
				} 
				else {
					notifyDataSetInvalidated();
				}
			}
	 
			@Override
			protected FilterResults performFiltering(CharSequence filterString) {
				Log.v(TAG, "filter perform");
				
				// Keep original data
				if (mOriginalData == null) {
					// Copied only once, so later passes always search the full list and not a
					// narrowed earlier result.
					mOriginalData = new ArrayList<Location>(mData);
				}
				
				FilterResults results = new FilterResults();
				
				List<Location> list;
	 			if (filterString != null && filterString.length() > 0) {
	 				list = new ArrayList<Location>();
	 				for (int i = 0; i < mOriginalData.size(); i++) {
	 					if (filterString.length() > 0) {
	 						// Matching ignores case and looks for the text anywhere in the name or
	 						// the number; "ab" matches the name "Lab" and the number "AB12".
	 						if (mOriginalData.get(i).getLocationName().toLowerCase().contains(filterString.toString().toLowerCase()) ||
	 								mOriginalData.get(i).getLocationNumber().toLowerCase().contains(filterString.toString().toLowerCase())) {
	 							list.add(mOriginalData.get(i));
	 						}
	 					}
	 				}
	 			}
	 			else {
	 				// An empty or null filter restores a copy of the full list, so mData is never
	 				// the snapshot object itself.
	 				list = new ArrayList<Location>(mOriginalData);
	 			}
					
	 			results.values = list;
	 			results.count = list.size();
				
				return results;
			}
		};
	 }
}
