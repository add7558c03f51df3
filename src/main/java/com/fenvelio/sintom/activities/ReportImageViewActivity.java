/*
 * Shows one stored report image at full size and lets the user toggle its visibility flag.
 * onCreate reads the file name, status, id and request code from the launching Intent, loads the
 * image through readEncodedBitmap, and ticks the checkbox when status is 1. The back gesture and
 * the home menu item both end in doBackPressed, which sends back the id, the file name, the
 * checkbox as 1 or 0 and the request code with RESULT_OK.
 */
package com.fenvelio.sintom.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.lib.controls.TouchImageView;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.lib.utils.Crypto;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.io.FileInputStream;

import javax.crypto.SecretKey;

/**
 * provides the ReportImageViewActivity class
 */
public class ReportImageViewActivity extends ComponentActivity {

	/**
	 * internal request code
	 */
	private int requestCode;
	private int mImageId;
	private String mImageFilename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_image_view);
		// Routes system back through doBackPressed so that leaving by back also returns the
		// updated status, not a cancelled result.
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {
				doBackPressed();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);

		this.setTitle("Afbeelding");

		final TouchImageView imageView = findViewById(R.id.preview_image);

		Bundle extras = getIntent().getExtras();
		// Missing int extras read as 0, so a missing "status" leaves the box unchecked and a
		// missing "requestCode" is returned as 0.
		mImageFilename = extras.getString("image");
		int status = extras.getInt("status");
		mImageId = extras.getInt("id");

		imageView.setImageBitmap(readEncodedBitmap(mImageFilename));

		requestCode = extras.getInt("requestCode");

		CheckBox cbx_image_visible = findViewById(R.id.cbx_image_visible);
		cbx_image_visible.setChecked(status == 1);


	}


	/**
	 * Reports this activity's name to ExceptionHandler with false on resume; onPause sends the
	 * same name with true.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// update the current activity name
		ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), false);
	}
	@Override
	protected void onPause() {

		// update the current activity name
		ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), true);

		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Returns true for every item, so the home item leaves through doBackPressed and any other
		// item is simply consumed.
		if (id == android.R.id.home) {
			doBackPressed();
		}
		return true;
	}

	private Bitmap readEncodedBitmap(String filename) {

		// A file that decodes directly is returned as is; null means it is not a plain image, so
		// it is tried as encrypted data.
		Bitmap bmp = BitmapFactory.decodeFile(filename);

		if (bmp != null) {
			return bmp;
		} else {
			// try encrypted file
			SecretKey key = null;
			try {

				// Key material joins the device model, manufacturer and product with "|" plus a
				// fixed suffix, so decryption depends on those build values.
				key = Crypto.generateKey(Build.MODEL
						+ "|" + Build.MANUFACTURER
						+ "|" + Build.PRODUCT + "|SINTOM");

			 if (key != null) {
				 // Read the whole file from disk into a byte array

				 File f = new File(filename);
				 FileInputStream fis = new FileInputStream(f);

				 // The buffer is sized from the file length, and the contents are decrypted in one
				 // piece before being decoded.
				 byte[] buffer = new byte[(int) f.length()];
				 fis.read(buffer);

				 byte[] bytes = buffer;

				 fis.close();
				 // decrypted
				 byte[] decodedString = Crypto.decryptByteArray(key, bytes);

				 Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

				 return decodedByte;
			 }

			} catch (Exception e) {
				// Any failure while reading, decrypting or decoding is logged and falls through to
				// return null, so the image view gets a null bitmap.
				Log.e("ReportImageViewActivity",e.getMessage(),e);
			}

			return null;
		}

	}

	public void doBackPressed() {

		Bundle results = new Bundle();

		results.putInt("id", mImageId);
		results.putString("image", mImageFilename);
		CheckBox cbx_image_visible = findViewById(R.id.cbx_image_visible);

		// Reports the checkbox as 1 or 0, matching the status value that onCreate reads.
		results.putInt("status", cbx_image_visible.isChecked() ? 1 : 0);

		Intent returnIntent = new Intent();
		returnIntent.putExtras(results);
		returnIntent.putExtra("requestCode", this.requestCode);

		setResult(Activity.RESULT_OK, returnIntent);
		finish();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
}
