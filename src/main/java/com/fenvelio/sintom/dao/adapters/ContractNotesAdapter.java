/*
 * Lists planning contracts, each row showing the contract number and the relation and location
 * behind it. It also shows the contract notes. For each row the location is loaded from the
 * Repository by the contract's location id. The relation is then loaded through that location's
 * relation id. Any part that cannot be found is hidden. The notes arrive as HTML with table
 * markup, which is flattened into lines before display, and phone numbers in the notes become
 * tappable links.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.PlanningContract;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.controls.SintomTextView;

import java.util.List;

public class ContractNotesAdapter extends BaseAdapter {
	
	private final Context mContext;
	private final int mRowResourceId;
	private List<PlanningContract> items;

	public ContractNotesAdapter(Context context, int rowResourceId, List<PlanningContract> items){
		this.mContext = context;
		this.items = items;
		this.mRowResourceId = rowResourceId;
	}
	
	@Override
	public int getCount() {
		// Unlike the other adapters, items is not null-checked, so the constructor must be given a
		// list.
		return items.size();
	}

	@Override
	public PlanningContract getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return items.get(pos).getId();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(mRowResourceId, parent, false);
		    TextView label_contract_number = rowView.findViewById(R.id.tv_contract_number);
		    TextView label_relation_info = rowView.findViewById(R.id.sr_relation_info);
		    TextView label_location_info = rowView.findViewById(R.id.sr_location_info);
		    TextView label_location_address = rowView.findViewById(R.id.sr_location_address);
		    SintomTextView tv_contract_notes = rowView.findViewById(R.id.sr_contract_notes);
		    
		    PlanningContract item = getItem(pos);
	    	
		    if (item != null) {
		    	label_contract_number.setText(mContext.getResources().getText(R.string.lbl_contract) + " " + item.getContractNumber());
		    	
		    	Location location = Repository.getInstance(mContext).getLocation(item.getLocationId());
		    	// The relation can only be found through the location, so a missing location also
		    	// hides the relation line.
		    	Relation relation = location != null ? Repository.getInstance(mContext).getRelation(location.getRelationId()) : null;
		    	
		    	if(relation != null) {
		    		label_relation_info.setText(relation.getRelationNumber() + "  " + relation.getRelationName());
		    	} else {
		    		label_relation_info.setVisibility(View.GONE);
		    	}
		    	if(location != null) {
		    		label_location_info.setText(location.getLocationNumber() + "  " + location.getLocationName());
		    	} else {
		    		label_location_info.setVisibility(View.GONE);
		    	}
		    	// An address that is null or empty hides the address line rather than showing a
		    	// blank row.
		    	if(location != null && location.getAddressSingleLine() != null && ! location.getAddressSingleLine().isEmpty()){
		    		label_location_address.setText(location.getAddressSingleLine());
		    	} else {
		    		label_location_address.setVisibility(View.GONE);
		    	}
		    	
		    	if (! item.getNotes().isEmpty()) {
		    		// remove table layout html code and end each row with a line break
		    		String newNotes =  item.getNotes().replace("<table>", "");
		    		newNotes = newNotes.replace("</table>", "");
		    		newNotes = newNotes.replace("<tr>", "");
		    		newNotes = newNotes.replace("</tr>", "<br/>");
		    		
	    			tv_contract_notes.setText(Html.fromHtml(newNotes));
	    			// Runs after setText, because Linkify scans the text already on the view.
	    			Linkify.addLinks(tv_contract_notes, Linkify.PHONE_NUMBERS);
		    	} else {
		    		// Without notes the heading is hidden and the placeholder text stands alone.
		    		rowView.findViewById(R.id.lbl_contract_notes).setVisibility(View.GONE);
		    		tv_contract_notes.setText(mContext.getResources().getText(R.string.active_round_no_contract_notes));
		    	}  	
		    }
		return rowView;
	}
}
