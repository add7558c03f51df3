/*
 * Lets the user replace their pincode. changePincode validates the three fields on the UI thread
 * and, only if every check passes, sends the old and new pincode to AsyncChangePincodeTask, which
 * calls Repository.changePincode in the background. The progress dialog opened at the start is
 * either dismissed by a failed check or passed to the task, whose onPostExecute closes it and
 * turns the returned status into a message dialog. The requestCode field defaults to 119 and
 * travels back in each result Intent: cancel returns result 120, and OK after a success returns
 * 119.
 */
package com.fenvelio.sintom.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.asyncTaskExecutor.AsyncTaskExecutorService;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.Objects;

/**
 * The class implements TextWatcher and registers on the new-pincode field, yet all three callbacks
 * are empty, so typing triggers nothing here.
 */
public class PincodeChangeActivity extends ComponentActivity implements TextWatcher {
	/**
	 * internal request code
	 */
	private int requestCode;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pincode_change);

		Config.getInstance(getApplicationContext());

		// get the calling intent
		Intent callingIntent = getIntent();
		// Defaults to 119 and is replaced by the caller's "requestCode" extra when present; the
		// value is echoed back in both the cancel result and the success result.
		this.requestCode = 119;
		if (callingIntent.hasExtra("requestCode")) {
			this.requestCode = callingIntent.getIntExtra("requestCode",
					this.requestCode);
		}

		// Edit Pincode View
		final EditText edtNewPincode = findViewById(R.id.changePincode_edtNewPincode);
		edtNewPincode.addTextChangedListener(this);

		// Cancel Button
		final Button btnCancel = findViewById(R.id.changePincode_btnCancel);
		// Cancel reports result 120 with the request code, distinct from the 119 sent after a
		// successful change.
		btnCancel.setOnClickListener(v -> {
			setResult(120,
					new Intent().putExtra("requestCode", requestCode));
			finish();
		});

		// Change Pincode Button
		Button btnChangePincode = findViewById(R.id.changePincode_btnChangePincode);
		btnChangePincode.setOnClickListener(v -> changePincode());

		// show/hide pincode toggles
		ImageView currentPassToggle = findViewById(R.id.changePincode_show_current_pin_btn);
		// Each toggle finds its field by id at click time and hands it, with the icon, to
		// Helper.showHidePass; the three toggles differ only in which field they pass.
		currentPassToggle.setOnClickListener(v -> Helper.showHidePass(currentPassToggle,
				(EditText) findViewById(R.id.changePincode_edtCurrentPincode)));

		ImageView newPassToggle = findViewById(R.id.changePincode_show_new_pin_btn);
		newPassToggle.setOnClickListener(v -> Helper.showHidePass(newPassToggle,
				(EditText) findViewById(R.id.changePincode_edtNewPincode)));

		ImageView rptPassToggle = findViewById(R.id.changePincode_show_repeat_pin_btn);
		rptPassToggle.setOnClickListener(v -> Helper.showHidePass(rptPassToggle,
				(EditText) findViewById(R.id.changePincode_edtRepeatNewPincode)));
	}

	/**
	 * changePincode : Cambio del pincode.
	 * 
	 */
	private void changePincode() {

		// The dialog is shown indeterminate and not cancellable before validation, so each failing
		// check below must dismiss it itself; on success it is handed to the task, which closes
		// it.
		final ProgressDialog dialog = ProgressDialog
				.show(this, getString(R.string.pinchangedialog_title),
						getString(R.string.pinchangedialog_title), true, false);

		// Values are read once, and the checks and the request work on these copies.
		final String oldPin = Helper.getTextValue(findViewById(R.id.changePincode_edtCurrentPincode));
		final String newPin = Helper.getTextValue(findViewById(R.id.changePincode_edtNewPincode));
		final String rptPin = Helper.getTextValue(findViewById(R.id.changePincode_edtRepeatNewPincode));

		// new pincode empty?
		if (newPin.trim().isEmpty()) {

			// Checks run in the order empty, length, same as old, repeat mismatch, and only the
			// first failure is shown. A pincode of three spaces trims to empty and gets the empty
			// message rather than the length one.
			dialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			// Setting Dialog Icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			// Non-cancellable with an empty OK handler, so the user has to acknowledge the alert
			// and then stays on the form with the values still entered.
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.pincode_change_activity_alert_title_failed));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.pincode_change_activity_alert_message_pin_empty));

			// Setting OK Button
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button), (dialogInterface, which) -> {
					});

			// Showing Alert Message
			alertDialog.show();

			return;
		}

		// check pincode length
		if (newPin.length() < 3 || newPin.length() > 8) {

			// Length is measured on the untrimmed text and must be 3 to 8 characters inclusive:
			// "12" (length 2) and "123456789" (length 9) fail, while "123" and "12345678" pass.
			dialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			// Setting Dialog Icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.pincode_change_activity_alert_title_failed));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.pincode_change_activity_alert_message_too_short));

			// Setting OK Button
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button), (dialogInterface, which) -> {
					});

			// Showing Alert Message
			alertDialog.show();

			return;
		}

		// new pincode equal to old one?
		if (newPin.equals(oldPin)) {
			// This is an exact string comparison, so a new pincode that differs from the old one
			// in any single character passes.
			dialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			// Setting Dialog Icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.pincode_change_activity_alert_title_failed));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.pincode_change_activity_alert_message_new_same_as_old));

			// Setting OK Button
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button), (dialogInterface, which) -> {
			});

			// Showing Alert Message
			alertDialog.show();

			return;
		}

		// The repeat entry must match the new pincode exactly; any difference stops the change
		// before the network call.
		if (!Objects.equals(newPin, rptPin)) {
			dialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			// Setting Dialog Icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.pincode_change_activity_alert_title_failed));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.pincode_change_activity_alert_message_no_match_pin));

			// Setting OK Button
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button), (dialogInterface, which) -> {
					});

			// Showing Alert Message
			alertDialog.show();

			return;
		}

		// Only the two pincodes are sent, old first and new second, which is the order
		// doInBackground reads them in.
		String[] params = { oldPin, newPin };
		// Returns at once; the outcome is shown later by onPostExecute on the UI thread.
		new AsyncChangePincodeTask(dialog).execute(params);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nop
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nop

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nop
	}

	/**
	 * Carries the progress dialog from changePincode so the result callback can close it.
	 */
	class AsyncChangePincodeTask extends AsyncTaskExecutorService<String[], Integer, Integer> {

		private final String TAG = "ChangePincodeTask";

		private final ProgressDialog progressDialog;

		AsyncChangePincodeTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		protected Integer doInBackground(String... params) {

			// params[0] is the old pincode and params[1] the new one, as built in changePincode.
			return Repository.getInstance(null).changePincode(params[0],
					params[1]);
		}

		private AlertDialog alertDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Integer resultCode) {
			// Closing the progress dialog is guarded and exceptions are only logged, so the result
			// dialog is still built afterwards.
			try {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			String title;
			String message;
			boolean requestChange = false;

			// set default values
			title = getString(R.string.pincode_change_activity_alert_title_failed);
			// These defaults apply to any status not listed below, giving the failure title with
			// the connection-exception message.
			message = getString(R.string.pincode_change_activity_alert_message_connection_exception);

			int imageID = android.R.drawable.ic_dialog_alert;

			// result?
			//
			if (resultCode == Repository.STATUS_OK) {
				// assign result title & message
				title = getString(R.string.pincode_change_activity_alert_title_succes);
				message = getString(R.string.pincode_change_activity_alert_message_succes);
				imageID = android.R.drawable.ic_dialog_info;
				// Only STATUS_OK sets requestChange and the info icon; every other branch changes
				// just the message and keeps the alert icon.
				requestChange = true;
			} else if (resultCode == Repository.STATUS_NOT_AUTHORIZED) {
				// send message
 				message = getString(R.string.pincode_change_activity_alert_message_old_pwd_incorrect);
			} else if (resultCode == Repository.STATUS_CONNECTION_EXCEPTION) {
				// send message
 				message = getString(R.string.pincode_change_activity_alert_message_connection_exception);
			} else if (resultCode == Repository.STATUS_CONNECTION_TIMED_OUT) {
				// send message
 				message = getString(R.string.pincode_change_activity_alert_message_connection_timeout);
			} else if (resultCode == Repository.STATUS_NO_DATA) {
				// send message
 				message = getString(R.string.pincode_change_activity_alert_message_no_data);
			} else if (resultCode == Repository.STATUS_INVALID_TOKEN) {
				// send message
 				message = getString(R.string.pincode_change_activity_alert_message_no_token);
			}

			alertDialog = new AlertDialog.Builder(PincodeChangeActivity.this).create();
			alertDialog.setIcon(imageID);
			alertDialog.setCancelable(false);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			// A final copy so the click lambda can capture the outcome.
			final boolean showLoginActivity = requestChange;
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button),
					(dialog, which) -> {
						// After a success the OK button returns result 119 with the request code
						// and closes the screen; otherwise it only dismisses the dialog.
						if (showLoginActivity) {
							setResult(
									119,
									new Intent().putExtra("requestCode",
											requestCode));
							finish();
						}
					});

			alertDialog.show();

		}
	}

}
