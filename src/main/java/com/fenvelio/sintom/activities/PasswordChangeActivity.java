/*
 * Lets the signed-in user replace their password. changePassword checks the three form fields on
 * the UI thread. Only when every check passes does it hand the stored user code and name, plus the
 * old and new password, to AsyncChangePasswordTask, which calls Repository.changePassword in the
 * background. The progress dialog opened at the start of changePassword is either dismissed by a
 * failing check or passed to the task, whose onPostExecute closes it and turns the returned status
 * into a message. The requestCode field is set in onCreate and echoed back in every result Intent:
 * cancel returns result 118, a confirmed success returns 117, and a failure leaves the form open.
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

import nu.aaro.gustav.passwordstrengthmeter.PasswordStrengthMeter;

/**
 * The class registers itself as a TextWatcher on the new-password field, but all three callbacks
 * are empty; the strength meter is given that field separately in onCreate.
 */
public class PasswordChangeActivity extends ComponentActivity implements TextWatcher {
	/**
	 * internal request code
	 */
	private int requestCode;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_change);

		// The return value is ignored; the call is made only for its effect on the Config
		// singleton, before this screen does any Repository lookup.
		Config.getInstance(getApplicationContext());

		// get the calling intent
		Intent callingIntent = getIntent();
		// Defaults to 117 when the caller supplies no "requestCode" extra; whichever value ends up
		// here is sent back in both the cancel result and the success result.
		this.requestCode = 117;
		if (callingIntent.hasExtra("requestCode")) {
			this.requestCode = callingIntent.getIntExtra("requestCode",
					this.requestCode);
		}

		// Edit Password View
		final EditText edtNewPassword = findViewById(R.id.changePassword_edtNewPassword);
		edtNewPassword.addTextChangedListener(this);

		// Cancel Button
		final Button btnCancel = findViewById(R.id.changePassword_btnCancel);
		// Cancelling reports result code 118 with the request code attached, which the caller can
		// tell apart from the 117 sent after a successful change.
		btnCancel.setOnClickListener(v -> {
			setResult(118,
					new Intent().putExtra("requestCode", requestCode));
			finish();
		});

		// Change Password Button
		Button btnChangePassword = findViewById(R.id.changePassword_btnChangePassword);
		btnChangePassword.setOnClickListener(v -> changePassword());

		PasswordStrengthMeter meter = findViewById(R.id.passwordInputMeter);
		// Binds the strength meter to the same EditText that the text watcher was added to, so it
		// follows what is typed as the new password.
		meter.setEditText(edtNewPassword);

		// show/hide password toggles
		ImageView currentPassToggle = findViewById(R.id.changePassword_show_current_pass_btn);
		// Each toggle looks its EditText up again at click time and passes it, with the toggle
		// icon, to Helper.showHidePass; the three toggles differ only in the field they pass.
		currentPassToggle.setOnClickListener(v -> Helper.showHidePass(currentPassToggle,
				(EditText) findViewById(R.id.changePassword_edtCurrentPassword)));

		ImageView newPassToggle = findViewById(R.id.changePassword_show_new_pass_btn);
		newPassToggle.setOnClickListener(v -> Helper.showHidePass(newPassToggle, (EditText) findViewById(R.id.changePassword_edtNewPassword)));

		ImageView repeatPassToggle = findViewById(R.id.changePassword_show_repeat_pass_btn);
		repeatPassToggle.setOnClickListener(v -> Helper.showHidePass(repeatPassToggle, (EditText) findViewById(R.id.changePassword_edtRepeatNewPassword)));
	}

	/**
	 * changePassword : Cambio del password.
	 * 
	 */
	private void changePassword() {

		// The dialog is shown indeterminate and not cancellable before any validation, so each
		// early return below must dismiss it itself; on the success path it is handed to the task
		// instead.
		final ProgressDialog dialog = ProgressDialog
				.show(this, getString(R.string.dlg_login_title),
						getString(R.string.dlg_loggin_message), true, false);

		// Values are read once here, and the checks and the request both work on these copies
		// rather than on the live fields.
		final String oldPass = Helper.getTextValue(findViewById(R.id.changePassword_edtCurrentPassword));
		final String newPass = Helper.getTextValue(findViewById(R.id.changePassword_edtNewPassword));
		final String rptPass = Helper.getTextValue(findViewById(R.id.changePassword_edtRepeatNewPassword));


		// new password empty?
		if (newPass.trim().isEmpty()) {

			// Checks run in a fixed order (empty, same as old, repeat mismatch) and only the first
			// failure is reported. A new password of three spaces trims to empty and is rejected
			// here, while a non-blank value is later sent untrimmed.
			dialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			// Setting Dialog Icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			// The alert is not cancellable, so the user must press OK; the OK handler does
			// nothing, leaving the entered values in place for correction.
			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.password_change_activity_alert_title_failed));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.password_change_activity_alert_message_pwd_empty));

			// Setting OK Button
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button), (dialogInterface, which) -> {
						// nop
					});

			// Showing Alert Message
			alertDialog.show();

			return;
		}

		// new password equal to old one?
		if (newPass.equals(oldPass)) {
			// The comparison is exact and case-sensitive, so "Secret1" against an old "secret1"
			// passes this check.
			dialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			// Setting Dialog Icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.password_change_activity_alert_title_failed));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.password_change_activity_alert_message_new_same_as_old));

			// Setting OK Button
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button), (dialogInterface, which) -> {
			});

			// Showing Alert Message
			alertDialog.show();

			return;
		}

		// Any difference between the new and repeated entry, including a trailing space, stops the
		// change here before the network call.
		if (!Objects.equals(newPass, rptPass)) {
			dialog.dismiss();

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();

			// Setting Dialog Icon
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

			alertDialog.setCancelable(false);
			alertDialog.setTitle(getString(R.string.password_change_activity_alert_title_failed));

			// Setting Dialog Message
			alertDialog.setMessage(getString(R.string.password_change_activity_alert_message_no_match_pwd));

			// Setting OK Button
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button), (dialogInterface, which) -> {
			});

			// Showing Alert Message
			alertDialog.show();

			return;
		}
		// The user name and code come from the stored configuration, not from the form; their
		// place in params must match the order doInBackground passes to Repository.changePassword.
		String userName = Repository.getInstance(getApplicationContext()).getConfig().getUserName();
		String[] params = { Repository.getInstance(getApplicationContext()).getConfig().getUserCode(), userName, oldPass, newPass };
		// The request runs off the UI thread, so this method returns at once and the outcome
		// arrives later in onPostExecute.
		new AsyncChangePasswordTask(dialog).execute(params);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nop
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) {
		// nop
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nop
	}

	/**
	 * Holds the progress dialog opened by changePassword so the result callback can close it.
	 */
	class AsyncChangePasswordTask extends AsyncTaskExecutorService<String[], Integer, Integer> {

		private final String TAG = "ChangePasswordTask";

		private final ProgressDialog progressDialog;

		AsyncChangePasswordTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		protected Integer doInBackground(String... params) {

			// Unpacks params as user code, user name, old password and new password, the same
			// order changePassword built them in.
			return Repository.getInstance(null).changePassword(params[0], params[1], params[2], params[3]);

		}

		private AlertDialog alertDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// Dismissal is guarded and any exception is only logged, so a failure to close the
			// progress dialog does not stop the result dialog from being built.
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
			title = getString(R.string.password_change_activity_alert_title_failed);
			// These defaults apply to any status not matched below, giving the failure title with
			// the connection-exception message.
			message = getString(R.string.password_change_activity_alert_message_connection_exception);
			int imageID = android.R.drawable.ic_dialog_alert;

			// result?
			//
			if (result == Repository.STATUS_OK) {
				// assign result title & message
				title = getString(R.string.password_change_activity_alert_title_succes);
				message = getString(R.string.password_change_activity_alert_message_succes);
				imageID = android.R.drawable.ic_dialog_info;
				// Only STATUS_OK sets requestChange, so only a success lets the OK button close
				// the screen.
				requestChange = true;
			} else if (result == Repository.STATUS_NOT_AUTHORIZED) {
				// send message
				message = getString(R.string.password_change_activity_alert_message_old_pwd_incorrect);
			} else if (result == Repository.STATUS_CONNECTION_EXCEPTION) {
				// send message
				message = getString(R.string.password_change_activity_alert_message_connection_exception);
			} else if (result == Repository.STATUS_CONNECTION_TIMED_OUT) {
				// send message
 				message = getString(R.string.password_change_activity_alert_message_connection_timeout);
			} else if (result == Repository.STATUS_NO_DATA) {
				// send message
 				message = getString(R.string.password_change_activity_alert_message_no_data);
			} else if (result == Repository.STATUS_INVALID_TOKEN) {
				// send message
 				message = getString(R.string.password_change_activity_alert_message_no_token);
			}

			alertDialog = new AlertDialog.Builder(PasswordChangeActivity.this).create();
			alertDialog.setIcon(imageID);
			alertDialog.setCancelable(false);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			// Copied into a final local so the click lambda can capture the outcome.
			final boolean showLoginActivity = requestChange;
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.update_dlg_OK_button),
					(dialog, which) -> {
						// On success the screen returns result 117 with the request code and
						// finishes; for every other status OK just closes the dialog and the user
						// stays on the form.
						if (showLoginActivity) {
							setResult(
									117,
									new Intent().putExtra("requestCode",
											requestCode));
							finish();
						}
					});

			alertDialog.show();

		}
	}

}
