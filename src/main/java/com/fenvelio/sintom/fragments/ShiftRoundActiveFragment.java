/*
 * Shows a notice that a round is active in the shift and offers two buttons: one asks the activity
 * to start the round in the app, the other locks the device through autoLock with the value 115.
 * The fragment reports type 28, and on back it clears any finish action before the base class
 * handles navigation.
 */
package com.fenvelio.sintom.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;

public class ShiftRoundActiveFragment extends SintomFragment {

    private static final String TAG = "ShiftRoundActiveFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.shift_round_active_fragment, container, false);

        if (savedInstanceState == null) {
            getArguments();
        }
        return displayData(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setType(28);
    }

    @Override
    public boolean onBackPressed() {
        // Drops any finish action set earlier, then lets the base class decide whether the
        // activity should navigate back.
        setOnFinish(null);
        return super.onBackPressed();
    }

    private View displayData(View v) {
        // Taken once when the view is built, while the lock button looks the activity up again at
        // click time.
        final MainActivity activity = (MainActivity) getActivity();

        TextView roundActiveText = v.findViewById(R.id.tv_RoundActiveInShift);
        roundActiveText.setText(R.string.msg_shift_active_in_LOGE);

        Button btn_startRoundInApp = v.findViewById(R.id.btn_startRoundInAppTM);
        Button btn_LockDevice = v.findViewById(R.id.btn_lockDevice);

        btn_startRoundInApp.setOnClickListener(clicked -> {
            activity.DoStartRound(true);
        });
        btn_LockDevice.setOnClickListener(clicked -> ((MainActivity)(requireActivity())).autoLock(115));

        return v;
    }
}
