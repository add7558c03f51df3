/*
 * Asks whether to stop the current shift or keep it running in the portal. Four flags come from
 * saved state or arguments and are saved back. It shows the portal status of the current shift.
 * Stop builds the repository's stop-shift runnable from those flags and the pending onFinish
 * action. Continue tells the repository to keep the shift in the portal, returns to the previous
 * screen and runs onFinish.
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
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

import java.util.UUID;

public class AskStopShiftFragment extends SintomFragment {

    private static final String TAG = "AskStopShiftFragment";

    private boolean autoLogout;
    private boolean clearData;
    private boolean allowStateLoss;
    private boolean fromLockscreen;

    public AskStopShiftFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ask_stop_shift_fragment, container, false);
        // Saved state wins over arguments. A missing key leaves the flag unchanged, false by
        // default.
        if (savedInstanceState != null) {
            //Now get the state from the savedInstanceState
            if (savedInstanceState.containsKey("autoLogout"))
                autoLogout = savedInstanceState.getBoolean("autoLogout");
            if (savedInstanceState.containsKey("clearData"))
                clearData = savedInstanceState.getBoolean("clearData");
            if (savedInstanceState.containsKey("allowStateLoss"))
                allowStateLoss = savedInstanceState.getBoolean("allowStateLoss");
            if (savedInstanceState.containsKey("fromLockscreen"))
                fromLockscreen = savedInstanceState.getBoolean("fromLockscreen");
        } else {
            Bundle args = getArguments();
            if (args.containsKey("autoLogout"))
                autoLogout = args.getBoolean("autoLogout");
            if (args.containsKey("clearData"))
                clearData = args.getBoolean("clearData");
            if (args.containsKey("allowStateLoss"))
                allowStateLoss = args.getBoolean("allowStateLoss");
            if (args.containsKey("fromLockscreen"))
                fromLockscreen = args.getBoolean("fromLockscreen");
        }

        return displayData(rootView);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes 27 to setType.
        setType(27);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("autoLogout"))
                autoLogout = savedInstanceState.getBoolean("autoLogout");
            if (savedInstanceState.containsKey("clearData"))
                clearData = savedInstanceState.getBoolean("clearData");
            if (savedInstanceState.containsKey("allowStateLoss"))
                allowStateLoss = savedInstanceState.getBoolean("allowStateLoss");
            if (savedInstanceState.containsKey("fromLockscreen"))
                fromLockscreen = savedInstanceState.getBoolean("fromLockscreen");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

        savedInstanceState.putBoolean("autoLogout", autoLogout);
        savedInstanceState.putBoolean("clearData", clearData);
        savedInstanceState.putBoolean("allowStateLoss", allowStateLoss);
        savedInstanceState.putBoolean("fromLockscreen", fromLockscreen);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onBackPressed() {

        // Drops the stored action before the base back handling.
        setOnFinish(null);

        return super.onBackPressed();
    }

    private View displayData(View rootView) {
        Button btnContinueInPortal = rootView.findViewById(R.id.btn_continueInPortal);
        Button btnStopShift = rootView.findViewById(R.id.btn_stopShift);
        TextView tvShiftActive = rootView.findViewById(R.id.tv_shiftActive);

        Repository repository = Repository.getInstance(getContext());
        UUID shiftUid = repository.getCurrentShiftGuid();
        // Cleared first, so the text stays empty when a shift id exists but its shift is not
        // found.
        tvShiftActive.setText("");
        if (shiftUid != null) {
            Shift shift = Repository.getInstance(getContext()).getShift(shiftUid);
            if (shift != null) {
                tvShiftActive.setText(getString(R.string.askstopshift_fragment_active_in_portal, shift.getPortalLastUpdate()));
            }
        } else {
            // With no current shift id, the not-active text from the round-and-shift screen is
            // shown and an error is logged.
            tvShiftActive.setText(R.string.askstoproundandshift_fragment_not_active_in_portal);
            Log.e(TAG, "Error loading active shift");
        }

        btnContinueInPortal.setOnClickListener((View v) -> continueShiftInPortal());
        btnStopShift.setOnClickListener((View v) -> stopShift());

        return rootView;
    }

    private void stopShift() {
        // The action is read before clearing it and handed to the stop runnable. That runnable
        // runs at once on the calling thread.
        final Runnable onFinish = getOnFinish();
        setOnFinish(null);
        Repository.getInstance(getContext()).getStopShiftRunnable(autoLogout, clearData, allowStateLoss, fromLockscreen, false, onFinish).run();
    }

    private void continueShiftInPortal() {
        Repository.getInstance(getContext()).continueShiftInPortal();
        MainActivity main = (MainActivity) getActivity();
        main.popFragmentBackstack(true);
        main.displayButtonBar(true);

        // Unlike stopShift, this path leaves the stored action in place and runs it after the back
        // stack is popped.
        if (getOnFinish() != null) getOnFinish().run();
    }
}
