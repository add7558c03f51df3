/*
 * Asks for confirmation before stopping both the round and the shift. Four flags are read from
 * saved state or arguments and written back on save; the stop path here does not use them. It
 * shows whether the current shift is active in the portal. Cancel pops the back stack, and confirm
 * runs the onFinish action supplied through setOnFinish.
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

public class AskStopRoundAndShiftFragment extends SintomFragment {

    private static final String TAG = "AskStopRoundAndShiftFragment";

    private boolean autoLogout;
    private boolean clearData;
    private boolean allowStateLoss;
    private boolean fromLockscreen;

    public AskStopRoundAndShiftFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.ask_stop_round_and_shift_fragment, container, false);
        // Saved state wins over arguments. A key missing from the chosen source leaves its flag at
        // the value it already had, false by default.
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
        // Passes 29 to setType.
        setType(29);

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

        // Drops the stored action before the base back handling, so leaving with back does not
        // carry it along.
        setOnFinish(null);

        return super.onBackPressed();
    }

    private View displayData(View rootView) {
        Button btnCancel = rootView.findViewById(R.id.btn_cancel);
        Button btnStopRoundandShift = rootView.findViewById(R.id.btn_stopRoundAndShift);
        TextView tvActive = rootView.findViewById(R.id.tv_roundAndshiftActive);

        Repository repository = Repository.getInstance(getContext());
        UUID shiftUid = repository.getCurrentShiftGuid();
        // Cleared first, so the text stays empty when a shift id exists but no shift is found for
        // it.
        tvActive.setText("");
        if (shiftUid != null) {
            Shift shift= Repository.getInstance(getContext()).getShift(shiftUid);
            if (shift != null) {
                // The last portal update string is inserted as stored, without reformatting.
                tvActive.setText(getString(R.string.askstoproundandshift_fragment_active_in_portal,shift.getPortalLastUpdate()));
            }
        } else {
            // With no current shift id, it shows the not-active text and logs an error.
            tvActive.setText(R.string.askstoproundandshift_fragment_not_active_in_portal);
            Log.e(TAG, "Error loading active shift");
        }

        btnCancel.setOnClickListener((View v) -> {
            MainActivity main = (MainActivity) requireActivity();
            main.popFragmentBackstack(false);
        });

        // Captured when the view is built, so a later setOnFinish does not change what this button
        // runs.
        final Runnable onFinish = getOnFinish();
        btnStopRoundandShift.setOnClickListener((View v) -> {
            // The stored action is cleared before the captured copy runs.
            setOnFinish(null);
            onFinish.run();
        });

        return rootView;
    }

}
