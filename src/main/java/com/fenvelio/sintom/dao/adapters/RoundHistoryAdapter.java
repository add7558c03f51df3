/*
 * Renders the history of the active round, one row per object, with its relation, location,
 * planned time window, visit count and last visit. Each getView call inflates a new row. Both the
 * row background and the visit count are coloured by comparing the visit counts with the required
 * number. A null list reads as empty.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.tools.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RoundHistoryAdapter extends BaseAdapter {
    private final Context mContext;
    private final int mRowResourceId;
    private List<ActiveRoundHistory> mHistory;

    /**
     * Swaps the list reference only; the list view refreshes after notifyDataSetChanged is called.
     */
    public void setItems(ArrayList<ActiveRoundHistory> history) {
        this.mHistory = history;
    }

    public RoundHistoryAdapter(Context context, int rowResourceId, List<ActiveRoundHistory> history) {
        this.mContext = context;
        this.mHistory = history;
        this.mRowResourceId = rowResourceId;
    }

    @Override
    public long getItemId(int position) {
        return mHistory != null ? mHistory.get(position).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(mRowResourceId, parent, false);

        final TextView lblObjectNumber = rowView.findViewById(R.id.sr_object_number);
        TextView lblObjectName = rowView.findViewById(R.id.sr_round_name);
        TextView roundInfo = rowView.findViewById(R.id.sr_visit_info);
        TextView lastVisitInfo = rowView.findViewById(R.id.sr_visit_info_last);
        TextView relationInfoNumber = rowView.findViewById(R.id.sr_relation_number);
        TextView relationInfoName = rowView.findViewById(R.id.sr_round_type);
        TextView locationInfoNumber = rowView.findViewById(R.id.sr_location_number);
        TextView locationInfoName = rowView.findViewById(R.id.sr_location_info);
        TextView timeInfo = rowView.findViewById(R.id.sr_time_info);
        TextView locationInfoAddress = rowView.findViewById(R.id.sr_location_address);

        final ActiveRoundHistory activeRoundHistory = getItem(position);
        if (activeRoundHistory != null) {

            // Enough visits within the contract colours the row contract_ok; otherwise, a total
            // equal to the required count gives contract_warning. For example, 4 required with 3
            // in contract and 4 in total gives the warning colour, while 3 in total leaves the
            // default background.
            if (activeRoundHistory.getRequiredVisits() <= activeRoundHistory.getVisitsInContract()) {
                rowView.setBackgroundColor(mContext.getResources().getColor(R.color.contract_ok));
            } else if (activeRoundHistory.getRequiredVisits() == activeRoundHistory.getTotalVisits()) {
                rowView.setBackgroundColor(mContext.getResources().getColor(R.color.contract_warning));
            }

            lblObjectNumber.setText(activeRoundHistory.getObjectNumber());
            lblObjectName.setText(activeRoundHistory.getObjectName());
            relationInfoNumber.setText(activeRoundHistory.getRelationNumber());
            relationInfoName.setText(activeRoundHistory.getRelationName());
            locationInfoNumber.setText(activeRoundHistory.getLocationNumber());
            locationInfoName.setText(activeRoundHistory.getLocationName());
            // The end time is reduced modulo 1440 minutes so an end past midnight is shown as a
            // time of day; for example, 1500 is shown as 60 minutes past midnight. The start time
            // is used as stored.
            timeInfo.setText(mContext.getString(R.string.roundhistory_adapter_info_time, Helper.minutesToTime(activeRoundHistory.getStartTime()), Helper.minutesToTime(activeRoundHistory.getEndTime() % 1440)));

            // A missing or empty address sets the view's height to 0 instead of hiding it, so it
            // stays in the layout but takes no vertical space.
            if (activeRoundHistory.getAddressSingleLine() != null && !activeRoundHistory.getAddressSingleLine().isEmpty()) {
                locationInfoAddress.setText(activeRoundHistory.getAddressSingleLine());
            } else {
                // Set height to 0 (no address)
                locationInfoAddress.setHeight(0);
            }

            // Format last visit
            String lastVisitString = mContext.getString(R.string.roundhistory_adapter_lastvisit_never);
            // A null or empty last visit keeps the never text; otherwise the stored timestamp is
            // reformatted day first, to the minute.
            if (activeRoundHistory.getLastVisit() != null && !Objects.equals(activeRoundHistory.getLastVisit(), "")) {
                Date lastVisit = Helper.strToDate("yyyy-MM-dd HH:mm:ss", activeRoundHistory.getLastVisit());
                lastVisitString = Helper.dateToString("dd-MM-yyyy HH:mm", lastVisit);
            }

            // The count reads total/required, e.g. 2/4. Zero visits is coloured contract_error,
            // fewer than required contract_warning, and anything else status_text.
            roundInfo.setText(activeRoundHistory.getTotalVisits() + "/" + activeRoundHistory.getRequiredVisits());

            if (activeRoundHistory.getTotalVisits() == 0) {
                roundInfo.setTextColor(mContext.getResources().getColor(R.color.contract_error));
            } else if (activeRoundHistory.getTotalVisits() < activeRoundHistory.getRequiredVisits()) {
                roundInfo.setTextColor(mContext.getResources().getColor(R.color.contract_warning));
            } else {
                roundInfo.setTextColor(mContext.getResources().getColor(R.color.status_text));
            }

            lastVisitInfo.setText(mContext.getString(R.string.roundhistory_adapter_lastvisit, lastVisitString));

            // Hide addReportButton
            rowView.findViewById(R.id.img_add_report).setVisibility(View.GONE);

            // The add-report button is always hidden in history rows; the report icon is shown for
            // a non-null report guid and otherwise keeps the layout's default visibility.
            if (activeRoundHistory.getReportGuid() != null) {
                // A report is linked to this scan. Show image.
                rowView.findViewById(R.id.img_report).setVisibility(View.VISIBLE);
            }

        }

        return rowView;
    }

    @Override
    public int getCount() {
        return mHistory != null ? mHistory.size() : 0;
    }

    @Override
    public ActiveRoundHistory getItem(int position) {
        return mHistory != null ? mHistory.get(position) : null;
    }
}
