/*
 * Home screen of buttons that each hand work to MainActivity or post a FragmentChangeEvent on the
 * repository's message bus. The round state sets the layout: if the repository has a current round
 * id above -1, the report button is enabled and the round button replaces the round-start button.
 * This state is applied when the view is created and again on refreshView. Pressing back
 * terminates the application.
 */
package com.fenvelio.sintom.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.tools.Helper;

public class DashboardFragment extends SintomFragment {

	public DashboardFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dashboard_fragment, container, false);

		bindClickHandlers(view);

		enableRoundButtons(view);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setType(1);
	}

	@Override
	public void onAttach(@NonNull final Context activity) {
		super.onAttach(activity);
	}


	@Override
	public boolean onBackPressed() {
        // Back on this screen ends the app through MainActivity rather than popping a fragment.
        final MainActivity activity = (MainActivity) requireActivity();
        activity.terminateApplication();

        return false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void bindClickHandlers(final View view) {
		// Without an activity no handlers are bound, and the buttons stay inert.
		final MainActivity activity = (MainActivity) getActivity();
		if (activity == null) {
			return;
		}

		view.findViewById(R.id.btn_search).setOnClickListener(v -> {
			// The values array and event arguments are handed on unchanged to whatever handles
			// FragmentChangeEvent.
			final Object[] values = new Object[] { 1, 0, false };
			final Bus bus = activity.getRepository().getMessageBus();
			bus.post(new FragmentChangeEvent(2, values, true, true));
		});
		view.findViewById(R.id.btn_status_logout).setOnClickListener(v -> activity.terminateApplication());
		view.findViewById(R.id.btn_ronde_start).setOnClickListener(v -> activity.btnRoundStartClick());
		view.findViewById(R.id.btn_ronde).setOnClickListener(v -> {
            final Bus bus = activity.getRepository().getMessageBus();
            bus.post(new FragmentChangeEvent(9, -2, true, true, false));
        });
		view.findViewById(R.id.btn_scan).setOnClickListener(v -> {
			// With camera permission granted the scan starts at once. Otherwise only the
			// permission request is made, and the scan does not start from this click.
			if (Helper.CheckAppPermission(this.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				activity.scanBarcode(105);
			}
			else {
				ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, 4);
			}
		});
		view.findViewById(R.id.btn_dashboard_report).setOnClickListener(v -> activity.btnGPSClick(2));
		view.findViewById(R.id.btn_picture).setOnClickListener(v -> activity.requestCameraPermissions(2, 100));
		view.findViewById(R.id.btn_objects_on_map).setOnClickListener(v -> {
            final Bus bus = activity.getRepository().getMessageBus();
            bus.post(new FragmentChangeEvent(14, 0, true, true, false));
        });
	}
	
	@Override
	public void refreshView() {
		// requireView throws if the fragment has no view, so this must only run between
		// onCreateView and onDestroyView.
		enableRoundButtons(requireView());
	}

	/**
	 * Example: with current round id 3, the report button is enabled, the round button is shown
	 * and start is gone. With -1, report is disabled, start is shown and the round button is gone.
	 */
	private void enableRoundButtons(final View view) {
		Button reportButton = view.findViewById(R.id.btn_dashboard_report);
        Button startButton = view.findViewById(R.id.btn_ronde_start);
        Button roundButton = view.findViewById(R.id.btn_ronde);

        Repository repository = Repository.getInstance(getActivity());
        if (repository.getCurrentRoundId() > -1) {
        	reportButton.setEnabled(true);
			Helper.setImageButtonEnabled(getContext(), true, reportButton, R.drawable.document);
        	roundButton.setVisibility(View.VISIBLE);
        	startButton.setVisibility(View.GONE);
        }
        else {
        	reportButton.setEnabled(false);
			Helper.setImageButtonEnabled(getContext(), false, reportButton, R.drawable.document);
    		roundButton.setVisibility(View.GONE);
    		startButton.setVisibility(View.VISIBLE);
        }
	}
}
