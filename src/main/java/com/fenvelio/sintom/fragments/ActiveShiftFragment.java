/*
 * Shows one shift, identified by a UUID taken from saved state or arguments. It displays the
 * shift's id and start time and whether the shift is active in the portal. From the shift's
 * planning it adds the name, planned start and end, an optional document button and an event name.
 * All data is read synchronously in displayShift during onCreateView. If the shift is not found,
 * the inflated layout is returned unfilled.
 */
package com.fenvelio.sintom.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.dao.ShiftPlanning;
import com.fenvelio.sintom.dao.datasources.ShiftPlanningDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.downloadManager.DownloadManager;
import com.fenvelio.sintom.tools.Helper;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ActiveShiftFragment extends SintomFragment {
    @SuppressWarnings("unused")
    private static final String TAG = "ActiveShiftFragment";

    private UUID shiftUuid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.active_shift_fragment, container, false);

        // Saved state wins over arguments. UUID.fromString throws IllegalArgumentException on a
        // malformed string.
        if (savedInstanceState != null) {
            //Now get the state from the savedInstanceState
            if (savedInstanceState.containsKey("shift_uuid"))
                shiftUuid = UUID.fromString(savedInstanceState.getString("shift_uuid"));
        } else {
            Bundle args = getArguments();
            if (args.containsKey("shift_uuid"))
                shiftUuid = UUID.fromString(args.getString("shift_uuid"));
        }

        return displayShift(rootView);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes 26 to setType.
        setType(26);

        // Restores the UUID early as well. onCreateView then reads it again from the same source.
        if (savedInstanceState != null) {
            //Now get the state from the savedInstanceState
            if (savedInstanceState.containsKey("shift_uuid"))
                shiftUuid = UUID.fromString(savedInstanceState.getString("shift_uuid"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

        // Stored only when known, so a restore without the key leaves shiftUuid null.
        if (shiftUuid != null)
            savedInstanceState.putString("shift_uuid", shiftUuid.toString());

        super.onSaveInstanceState(savedInstanceState);
    }

    private View displayShift(View rootView) {

        TextView tvShiftEvent = rootView.findViewById(R.id.tv_shift_event_name);
        TextView tvShiftId = rootView.findViewById(R.id.tv_shift_id);
        TextView tvShiftPlanningName = rootView.findViewById(R.id.tv_shift_planning_name);
        TextView tvShiftStart = rootView.findViewById(R.id.tv_shift_start);
        TextView tvShiftPlannedStart = rootView.findViewById(R.id.tv_shift_planned_start);
        TextView tvShiftPlannedEnd = rootView.findViewById(R.id.tv_shift_planned_end);
        TextView tvShiftActiveInPortal = rootView.findViewById(R.id.tv_shift_active_in_portal);

        Button btnDocument = rootView.findViewById(R.id.btn_shift_document);

        // Get the repository
        Repository repository = Repository.getInstance(getContext());
        // Get planning for that shift

        Shift shift = repository.getShift(shiftUuid);
        // Without a shift, every field keeps its layout default and no row is hidden.
        if (shift != null) {
            tvShiftId.setText(String.valueOf(shift.getId()));
            String shiftStart = shift.getStartTime();
            tvShiftStart.setText(Helper.databaseDateToString("dd-MM-yyyy HH:mm", shiftStart));

            ShiftPlanningDatasource planningDatasource = new ShiftPlanningDatasource(repository.getDatabase());
            ShiftPlanning planning = planningDatasource.get(shift.getShiftPlanningId());

            int activeInPortal = shift.getActiveInPortal();
            // Value 1 shows the active text, value 2 shows the not-active text, and any other
            // value hides the row.
            switch (activeInPortal) {
                case 1:
                    rootView.findViewById(R.id.shift_active_in_portal).setVisibility(View.VISIBLE);
                    String activETxt = getString(R.string.activeshift_fragment_active);
                    // The timestamped variant is used only when a last portal update is stored. It
                    // is formatted to the second.
                    if (!shift.getPortalLastUpdate().isEmpty())
                        activETxt = getString(R.string.activeshift_fragment_active_at, Helper.databaseDateToString("dd-MM-yyyy HH:mm:ss", shift.getPortalLastUpdate()));

                    tvShiftActiveInPortal.setText(activETxt);
                    break;
                case 2:
                    rootView.findViewById(R.id.shift_active_in_portal).setVisibility(View.VISIBLE);
                    tvShiftActiveInPortal.setText(R.string.activeshift_fragment_not_active);
                    break;
                default:
                    rootView.findViewById(R.id.shift_active_in_portal).setVisibility(View.GONE);
                    break;
            }

            if (planning != null) {
                tvShiftPlanningName.setText(planning.getName());

                String plannedStart = planning.getStartTime();
                tvShiftPlannedStart.setText(Helper.databaseDateToString("dd-MM-yyyy HH:mm", plannedStart));

                String plannedEnd = planning.getEndTime();
                tvShiftPlannedEnd.setText(Helper.databaseDateToString("dd-MM-yyyy HH:mm", plannedEnd));
                // The document button appears only for a positive document id.
                long docId = planning.getDocumentId();
                if (docId > 0) {
                    btnDocument.setVisibility(View.VISIBLE);
                    btnDocument.setOnClickListener((View v) -> {
                        // Built on each click, holding the activity only through a WeakReference.
                        DownloadManager dlm = new DownloadManager(new WeakReference<>((MainActivity) getActivity()));
                        dlm.downloadAndOpenShiftDocument(planning);
                    });
                } else {
                    btnDocument.setVisibility(View.GONE);
                }

                long eventId = planning.getEventPlanningId();
                // The event label is shown only when the planning belongs to a positive event
                // planning id.
                if (eventId > 0) {
                    rootView.findViewById(R.id.lbl_shift_event).setVisibility(View.VISIBLE);
                    tvShiftEvent.setText(planning.getEventName());
                } else {
                    rootView.findViewById(R.id.lbl_shift_event).setVisibility(View.GONE);
                }
            } else {
                // With no planning found, every planning-derived row is hidden, including the
                // document button and the event label.
                rootView.findViewById(R.id.planning_name_field).setVisibility(View.GONE);
                rootView.findViewById(R.id.shift_planned_start_field).setVisibility(View.GONE);
                rootView.findViewById(R.id.shift_planned_end_field).setVisibility(View.GONE);
                btnDocument.setVisibility(View.GONE);
                rootView.findViewById(R.id.lbl_shift_event).setVisibility(View.GONE);
            }
        }
        return rootView;
    }

}
