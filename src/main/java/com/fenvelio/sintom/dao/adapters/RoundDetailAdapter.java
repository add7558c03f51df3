/*
 * Renders the scans of a round, one row per scan, choosing the row's text by the scanned barcode.
 * Three pairs of fixed barcode values mark special scans; these get a fixed label with most detail
 * fields hidden. Any other barcode is shown as a known object with its relation and location, or
 * as an unknown object. Each row also shows the scan time, a report icon when a report is linked,
 * and an add-report button that posts a fragment change event through the main activity's message
 * bus. A null list reads as empty.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.RoundDetailExtended;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.Date;
import java.util.List;

public class RoundDetailAdapter extends BaseAdapter {
    private final Context mContext;
    private final int mRowResourceId;
    private List<RoundDetailExtended> extendedRoundDetails;

    public RoundDetailAdapter(Context context, int rowResourceId, List<RoundDetailExtended> extendedRoundDetails) {
        this.mContext = context;
        this.mRowResourceId = rowResourceId;
        this.extendedRoundDetails = extendedRoundDetails;
    }

    @Override
    public int getCount() {
        return extendedRoundDetails != null ? extendedRoundDetails.size() : 0;
    }

    @Override
    public RoundDetailExtended getItem(int position) {
        return extendedRoundDetails != null ? extendedRoundDetails.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return extendedRoundDetails != null ? extendedRoundDetails.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a fresh row, so the visibilities set below start from the layout's
        // defaults and never carry over from a previously shown scan.
        View rowView = inflater.inflate(mRowResourceId, parent, false);

        final TextView lblObjectNumber = rowView.findViewById(R.id.sr_object_number);
        TextView lblObjectName = rowView.findViewById(R.id.sr_round_name);
        TextView lblRoundInfo = rowView.findViewById(R.id.lbl_visit_info);
        TextView lblTimeInfo = rowView.findViewById(R.id.sr_time_label);

        TextView roundInfo = rowView.findViewById(R.id.sr_visit_info);
        TextView lastVisitInfo = rowView.findViewById(R.id.sr_visit_info_last);
        TextView relationInfoNumber = rowView.findViewById(R.id.sr_relation_number);
        TextView relationInfoName = rowView.findViewById(R.id.sr_round_type);
        TextView locationInfoNumber = rowView.findViewById(R.id.sr_location_number);
        TextView locationInfoName = rowView.findViewById(R.id.sr_location_info);
        TextView timeInfo = rowView.findViewById(R.id.sr_time_info);
        TextView locationInfoAddress = rowView.findViewById(R.id.sr_location_address);
        TextView lblObjectNotActive = rowView.findViewById(R.id.lbl_object_status);
        ImageView imgReport = rowView.findViewById(R.id.img_report);
        ImageButton imgAddReport = rowView.findViewById(R.id.img_add_report);


        // These labels and fields are hidden for every scan type; the only time shown is the scan
        // timestamp, written into the last-visit field.
        lblRoundInfo.setText(R.string.txt_time);
        lblTimeInfo.setVisibility(View.GONE);
        roundInfo.setVisibility(View.GONE);
        timeInfo.setVisibility(View.GONE);
        locationInfoAddress.setVisibility(View.GONE);

        final RoundDetailExtended roundDetailExtended = getItem(position);
        if (roundDetailExtended != null) {
            // The barcode must not be null, since a switch on a null String throws
            // NullPointerException. Each case lists two barcode values that share one branch.
            switch (roundDetailExtended.getBarcode()) {
                case "93000001":
                case "000001":
                    lblObjectNumber.setVisibility(View.GONE);
                    lblObjectName.setText(R.string.scan_round_start);
                    locationInfoName.setVisibility(View.GONE);
                    relationInfoName.setVisibility(View.GONE);
                    locationInfoNumber.setVisibility(View.GONE);
                    relationInfoNumber.setVisibility(View.GONE);
                    break;
                case "93000002":
                case "000002":
                    lblObjectNumber.setVisibility(View.GONE);
                    lblObjectName.setText(R.string.scan_round_end);
                    locationInfoName.setVisibility(View.GONE);
                    relationInfoName.setVisibility(View.GONE);
                    locationInfoNumber.setVisibility(View.GONE);
                    relationInfoNumber.setVisibility(View.GONE);
                    break;
                case "93000003":
                case "000003":
                    lblObjectNumber.setVisibility(View.GONE);
                    // An object id of -1 selects the scan_location_start label; any other value
                    // selects scan_location_end.
                    if (roundDetailExtended.getObjectId() == -1) {
                        lblObjectName.setText(R.string.scan_location_start);
                    } else {
                        lblObjectName.setText(R.string.scan_location_end);
                    }
                    // Relation and location details appear only for a positive location id;
                    // otherwise all four detail fields are hidden.
                    if (roundDetailExtended.getLocationId() > 0) {
                        relationInfoNumber.setText(roundDetailExtended.getRelationNumber());
                        relationInfoName.setText(roundDetailExtended.getRelationName());
                        locationInfoNumber.setText(roundDetailExtended.getLocationNumber());
                        locationInfoName.setText(roundDetailExtended.getLocationName());
                    } else {
                        locationInfoName.setVisibility(View.GONE);
                        relationInfoName.setVisibility(View.GONE);
                        locationInfoNumber.setVisibility(View.GONE);
                        relationInfoNumber.setVisibility(View.GONE);
                    }
                    break;
                default:
                    // A positive internal object id means the barcode matched a known object; zero
                    // or negative goes to the unknown-object branch, which shows the raw barcode
                    // in place of an object number.
                    if (roundDetailExtended.getInternalObjectId() > 0) {
                        lblObjectNumber.setText(roundDetailExtended.getObjectNumber());
                        String objectName = roundDetailExtended.getObjectName();
                        // Status 0 shows the not-active label; any other status leaves that label
                        // as the layout sets it.
                        if (roundDetailExtended.getObjectStatus() == 0) {
                            lblObjectNotActive.setVisibility(View.VISIBLE);
                        }
                        lblObjectName.setText(objectName);
                        relationInfoNumber.setText(roundDetailExtended.getRelationNumber());
                        relationInfoName.setText(roundDetailExtended.getRelationName());
                        locationInfoNumber.setText(roundDetailExtended.getLocationNumber());
                        locationInfoName.setText(roundDetailExtended.getLocationName());
                        // Contract status 1 colours the row with contract_ok and 2 with
                        // contract_warning; any other value leaves the default background.
                        if (roundDetailExtended.getScanContractStatus() == 1) {
                            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.contract_ok));
                        } else if (roundDetailExtended.getScanContractStatus() == 2) {
                            rowView.setBackgroundColor(mContext.getResources().getColor(R.color.contract_warning));
                        }
                    } else {
                        lblObjectNumber.setText(roundDetailExtended.getBarcode());
                        lblObjectName.setText(R.string.unknown_object);
                        locationInfoName.setVisibility(View.GONE);
                        relationInfoName.setVisibility(View.GONE);
                        locationInfoNumber.setVisibility(View.GONE);
                        relationInfoNumber.setVisibility(View.GONE);
                    }
                    break;
            }

            // The scan timestamp is parsed with the yyyy-MM-dd HH:mm:ss pattern and shown day
            // first, to the minute.
            Date date = Helper.strToDate("yyyy-MM-dd HH:mm:ss", roundDetailExtended.getTimestamp());
            lastVisitInfo.setText(Helper.dateToString("dd-MM-yyyy HH:mm", date));

            // The listener is attached on every row, but the button can only be tapped where the
            // code below makes it visible.
            imgAddReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.i("RoundDetailAdapter", "Creating report for existing scanning of object " + roundDetailExtended.getInternalObjectId());
                    // The long internal object id is narrowed to int before it goes into the event
                    // arguments.
                    int selectedObjectid = (int) roundDetailExtended.getInternalObjectId();

                    // Create args array.
                    Object[] newArgs = new Object[2];
                    // The event carries the object id at index 0 and the scan id at index 1.
                    newArgs[0] = selectedObjectid;
                    newArgs[1] = roundDetailExtended.getScanId();

                    // As in the rest of this adapter, this cast requires the adapter to have been
                    // built with a MainActivity.
                    MainActivity mainActivity = (MainActivity) mContext;
                    mainActivity.getMessageBus()
                            .post(new FragmentChangeEvent(6, newArgs, true));
                }
            });

            // A non-null report guid shows the report icon and hides the add-report button, so a
            // scan that already has a report offers no way to add another from this row.
            if (roundDetailExtended.getReportGuid() != null) {
                // A report is linked to this scan. Show image.
                imgReport.setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.img_add_report).setVisibility(View.GONE);
            } else {
                imgReport.setVisibility(View.GONE);

                // Check if the object is in active roundplan. If so add the report button
                if (roundDetailExtended.getInternalObjectId() > 0 && roundDetailExtended.getObjectStatus() == 1) {
                    rowView.findViewById(R.id.img_add_report).setVisibility(View.VISIBLE);
                }
            }
        }

        return rowView;
    }
}
