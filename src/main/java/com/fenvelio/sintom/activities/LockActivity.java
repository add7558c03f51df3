/*
 * Shows a lock screen with the user's display name, current shift and current round, and lets the
 * user leave it only through a PIN check, a confirmed logout, or a logout broadcast. onCreate
 * reads the caller's request code, then updateContent fills the labels from Repository and Config
 * and may replace that code depending on the round state it finds. Every exit path calls setResult
 * with its own result code plus the current requestCode extra before finish, so the caller can
 * tell how the lock ended. A refresh broadcast reruns updateContent while the screen stays open.
 */
package com.fenvelio.sintom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.classes.PinDialog;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Shift;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.Date;
import java.util.List;

public class LockActivity extends ComponentActivity {

    PinDialog pin;

    /**
     * Echoed back in every result intent. It starts as the caller's value or 106, and
     * updateContent may overwrite it with 106 or 115 when no current round exists.
     */
    private int requestCode;

    /**
     * Static flag readable without an instance; it is true from onCreate until onDestroy, so other
     * code can check whether a lock screen exists.
     */
    public static boolean isShowing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        isShowing = true;

        initializeHandlers();

        Intent intent = getIntent();
        // Default used when the launching intent carries no requestCode extra.
        requestCode = 106;
        if (intent.hasExtra("requestCode"))
            requestCode = intent.getIntExtra("requestCode", requestCode);
        // After the caller's code, so the round case that updateContent finds decides it
        updateContent();


        // Both receivers are registered as not exported, so only broadcasts from this app reach
        // them; they stay registered until onDestroy unregisters them.
        ContextCompat.registerReceiver(this, this.receiverLogout, new IntentFilter("com.fenvelio.sintom.event.logout"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, this.receiverRefresh, new IntentFilter("com.fenvelio.sintom.event.refresh"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Back never closes the screen directly; it only opens the PIN dialog, so leaving still
        // requires the PIN.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AskPincode();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.receiverLogout);
        unregisterReceiver(this.receiverRefresh);

        isShowing = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this activity's simple name to the exception handler, with false here and true
        // in onPause.
        ExceptionHandler.updateCurrentActivity(this.getClass().getSimpleName(), false);
    }

    @Override
    protected void onPause() {
        ExceptionHandler.updateCurrentActivity(this.getClass().getSimpleName(), true);
        super.onPause();
    }

    /**
     * A new dialog is built on every call and kept in pin so the logout receiver can cancel it.
     * The dismiss listener unlocks only when the dialog was not cancelled, the entered code is
     * non-empty, and it exactly matches the configured notification code; any other dismissal
     * leaves the lock in place and the user can try again.
     */
    private void AskPincode() {
        pin = new PinDialog(this);
        pin.setOnDismissListener(dialog -> {

            PinDialog dlg = (PinDialog) dialog;

            // user stopped dialog by back or cancel
            if (dlg.dialogCanceled) return;

            String code = dlg.getCode();
            if (code.isEmpty()) return;

            if (Config.getInstance(getApplicationContext()).getNotificationCode().contentEquals(code)) {

                // The lock count is reset before result 108 is sent, as it is on the logout
                // confirmation path with 107.
                Repository.getInstance(getApplicationContext()).resetLockCount();
                setResult(108, new Intent().putExtra("requestCode", requestCode));
                LockActivity.this.finish();
            }

        });
        pin.show();
    }

    private void terminate() {

        // Non-cancelable confirmation: only the positive button ends the lock, with result 107,
        // while the negative button just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setTitle(this.getResources().getString(R.string.exit_dlg_title))
                .setMessage(this.getResources().getString(R.string.exit_dlg_message))
                .setPositiveButton(getResources().getString(R.string.exit_dlg_yes_button), (dialog, id) -> {
                    Repository.getInstance(getApplicationContext()).resetLockCount();
                    setResult(107, new Intent().putExtra("requestCode", requestCode));
                    LockActivity.this.finish();
                })
                .setNegativeButton(getResources().getString(R.string.exit_dlg_no_button), null).show();

    }

    /**
     * Rebuilds every label from the database each time it runs, so the refresh receiver can call
     * it again. Besides updating the view, it sets requestCode whenever there is no current round.
     */
    private void updateContent() {

        Repository repo = Repository.getInstance(getApplicationContext());
        Config config = Config.getInstance(getApplicationContext());

        //Show user fullname
        TextView lblUser = findViewById(R.id.lbl_lock_userfullname);
        lblUser.setText(config.getDisplayName());

        Shift shift = null;
        // Any value above zero turns the shift section on; zero or less hides the whole shift
        // table.
        int useShift = config.getUserShiftEnabled();

        if (useShift > 0) {

            // The shift and round lookups run only when the database opens; otherwise they stay
            // null and the screen shows the no-shift and no-round texts.
            if (repo.TryDatabaseOpen()) {
                shift = repo.getCurrentShift();
            }

            TextView lblShift = findViewById(R.id.lbl_lock_shift);
            TextView lblShiftStarted = findViewById(R.id.lbl_lock_shiftstarted);
            // show shift startdate
            findViewById(R.id.tr_lock_shift2).setVisibility(View.VISIBLE);

            if (shift != null) {
                lblShift.setText(String.valueOf(shift.getId()));

                // The stored start time is parsed as yyyy-MM-dd HH:mm:ss and redisplayed as
                // dd-MM-yyyy HH:mm; if parsing returns null, the label keeps its previous text.
                Date datum = Helper.strToDate("yyyy-MM-dd HH:mm:ss", shift.getStartTime());
                if (datum != null) {
                    lblShiftStarted.setText(Helper.dateToString("dd-MM-yyyy HH:mm", datum));
                }

            }else {
                lblShift.setText(R.string.lock_activity_no_shift_active);
                // hide shift startdate
                findViewById(R.id.tr_lock_shift2).setVisibility(View.GONE);
            }
        } else {
            // hide all shiftfields
            findViewById(R.id.tbl_lock_shift).setVisibility(View.GONE);
        }

        //Show roundnumber
        TextView lblRound = findViewById(R.id.lbl_lock_round);

        CurrentRound round = null;
        if (repo.TryDatabaseOpen()) {
            round = repo.getCurrentRound();
        }
        if (round != null) {
            lblRound.setText(String.valueOf(round.getRoundId()));

            // visible round startdate
            findViewById(R.id.tr_lock_round2).setVisibility(View.VISIBLE);
            // visible round type
            findViewById(R.id.tr_lock_round3).setVisibility(View.VISIBLE);

            TextView lblRoundType = findViewById(R.id.lbl_lock_roundtype);
            RoundType roundType = repo.getRoundType(round.getRoundTypeId());
            // The code is zero-padded to two digits ahead of the name, so code 7 with name N shows
            // as "07 N".
            lblRoundType.setText(String.format("%02d %s", roundType.getCode(), roundType.getName()));

            TextView lblRoundStarted = findViewById(R.id.lbl_lock_roundstarted);
            Date datum = Helper.strToDate("yyyy-MM-dd HH:mm:ss", round.getStartDate());
            if (datum != null) {
                lblRoundStarted.setText(Helper.dateToString("dd-MM-yyyy HH:mm", datum));
            }

        } else {
            // hide round startdate
            findViewById(R.id.tr_lock_round2).setVisibility(View.GONE);
            // hide round type
            findViewById(R.id.tr_lock_round3).setVisibility(View.GONE);

            // With no current round, a shift that still has active rounds switches requestCode to
            // 115 and shows the first active round's id. Without such rounds, or without a shift,
            // requestCode goes back to 106.
            if (shift != null) {

                List<CurrentRound> activeRounds = repo.getActiveRoundsInShift(shift.getGuid());
                if (!activeRounds.isEmpty()) {
                    lblRound.setText(getString(R.string.lock_activity_active_in_lodge_placeholder, activeRounds.get(0).getRoundId()));
                    requestCode = 115;
                } else {
                    lblRound.setText(R.string.lock_activity_no_round_active);
                    requestCode = 106;
                }
            }else {

                lblRound.setText(R.string.lock_activity_no_round_active);
                requestCode = 106;
            }
        }
    }

    private void initializeHandlers() {
        Button btnUnlock = findViewById(R.id.lock_btnUnlock);
        Button btnLogout = findViewById(R.id.lock_btnLogout);

        btnUnlock.setOnClickListener(v -> AskPincode());
        btnLogout.setOnClickListener(v -> terminate());
    }

    private final BroadcastReceiver receiverLogout = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("BR", "Message received");

            // Cancels any open PIN dialog before finishing, so it does not outlive the activity.
            if (pin != null) pin.cancel();

            // Logout ends the lock with RESULT_CANCELED rather than 107 or 108, and without
            // resetting the lock count.
            LockActivity.this.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("requestCode", requestCode));
            LockActivity.this.finish();

        }
    };

    private final BroadcastReceiver receiverRefresh = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("BR", "Message received");

            // Rerunning updateContent can also change the requestCode that a later exit returns.
            updateContent();

        }
    };
}
