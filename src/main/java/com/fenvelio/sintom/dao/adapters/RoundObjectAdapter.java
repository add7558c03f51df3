/*
 * Lists the objects of a round, one row per object with its number and name. Objects with internal
 * status 1 also get relation, location, the location's time window with its duration, the address
 * and any planning contract notes; other objects show only number and name. Notes have their table
 * markup turned into line breaks, are rendered as HTML and are linkified for phone numbers.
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
import com.fenvelio.sintom.dao.Object;
import com.fenvelio.sintom.lib.controls.SintomTextView;
import com.fenvelio.sintom.tools.Helper;

import java.util.List;

/**
 * Object here is the dao class com.fenvelio.sintom.dao.Object, which shadows java.lang.Object
 * throughout this file.
 */
public class RoundObjectAdapter extends BaseAdapter {
    private final Context mContext;
    private final int mRowResourceId;
    private final List<Object> mObjects;

    public RoundObjectAdapter(Context context, int rowResourceId, List<Object> objects) {
        this.mContext = context;
        this.mObjects = objects;
        this.mRowResourceId = rowResourceId;
    }


    @Override
    public long getItemId(int position) {
        return mObjects != null ? mObjects.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each row is inflated new, so the visibilities set below always start from the layout's
        // defaults.
        View rowView = inflater.inflate(mRowResourceId, parent, false);

        TextView objectNumber = rowView.findViewById(R.id.sr_object_number);
        TextView objectName = rowView.findViewById(R.id.sr_object_name);
        TextView relationInfo = rowView.findViewById(R.id.sr_relation_info);
        TextView locationInfo = rowView.findViewById(R.id.sr_location_info);
        TextView timeInfo = rowView.findViewById(R.id.sr_time_info);
        TextView locationInfoAddress = rowView.findViewById(R.id.sr_location_address);
        SintomTextView contractNotes = rowView.findViewById(R.id.sr_contract_notes);

        final Object object = getItem(position);
        if (object != null) {

            if (object.getInternalStatus() == 1) {
                relationInfo.setVisibility(View.VISIBLE);
                locationInfo.setVisibility(View.VISIBLE);
                timeInfo.setVisibility(View.VISIBLE);

                relationInfo.setText(object.getRelationNumber() + "  " + object.getRelationName());
                locationInfo.setText(object.getLocationNumber() + "  " + object.getLocationName());

                // The end time is narrowed to int before use. With a start of 1320 and an end of
                // 120, the end is not after the start, so totalEndTime becomes 1560 and the
                // duration 240 minutes. An end equal to the start counts as a full 1440-minute
                // day.
                long endLocationTime = (int) object.getLocationEndTime();
                // An end time at or before the start time lies on the next day
                long totalEndTime = endLocationTime;
                if (totalEndTime <= object.getLocationStartTime()) {
                    totalEndTime = 1440 + endLocationTime;
                }

                long totalTime = totalEndTime - object.getLocationStartTime();

                // The unshifted end time is shown next to the computed duration, so an overnight
                // window reads as its clock times plus the span.
                timeInfo.setText(mContext.getString(R.string.roundobject_adapter_location_time,
                        Helper.minutesToTime(object.getLocationStartTime()),
                        Helper.minutesToTime(endLocationTime), Helper.minutesToTime((int) totalTime)));

                // Add planningscontract notes (if available)
                if (object.getPlanningContract() != null && !object.getPlanningContract().getNotes().isEmpty()) {
                    rowView.findViewById(R.id.ll_contract_notes).setVisibility(View.VISIBLE);

                    // Remove any table info
                    String objectNotes = object.getPlanningContract().getNotes();
                    // Table tags are stripped and each row end becomes a line break, so
                    // <table><tr>A</tr><tr>B</tr></table> renders as A and B on separate lines.
                    objectNotes = objectNotes.replace("<table>", "");
                    objectNotes = objectNotes.replace("</table>", "");
                    objectNotes = objectNotes.replace("<tr>", "");
                    objectNotes = objectNotes.replace("</tr>", "<br/>");

                    contractNotes.setText(Html.fromHtml(objectNotes));
                    // Linkify runs after setText, so phone numbers in the rendered notes become
                    // tappable links.
                    Linkify.addLinks(contractNotes, Linkify.PHONE_NUMBERS);
                } else {
                    rowView.findViewById(R.id.ll_contract_notes).setVisibility(View.GONE);
                }

                // A missing or empty address collapses the view to zero height instead of hiding
                // it.
                if (object.getLocationAddress() != null && !object.getLocationAddress().isEmpty()) {
                    locationInfoAddress.setText(object.getLocationAddress());
                } else {
                    // Set height to 0 (no address)
                    locationInfoAddress.setHeight(0);
                }
            } else {
                relationInfo.setVisibility(View.GONE);
                locationInfo.setVisibility(View.GONE);
                timeInfo.setVisibility(View.GONE);
                locationInfoAddress.setVisibility(View.GONE);
                rowView.findViewById(R.id.ll_contract_notes).setVisibility(View.GONE);
            }

            objectNumber.setText(object.getObjectNumber());
            objectName.setText(object.getObjectName());
        }

        return rowView;
    }

    @Override
    public int getCount() {
        return mObjects != null ? mObjects.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mObjects != null ? mObjects.get(position) : null;
    }
}
