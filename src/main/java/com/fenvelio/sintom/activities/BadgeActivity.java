/*
 * Shows a badge screen with the display name from Config, two pictures read from app-private
 * files, and the company and location labels of the logged-in user. On a fresh start the labels
 * come from Repository lookups of the configured relation and location ids. After recreation they
 * are refilled from the label texts that onSaveInstanceState stored, so both paths feed the same
 * four labels and the same call button. Tapping the layout or pressing back finishes with result
 * code 1, and two buttons open the password and PIN change screens through result launchers.
 */
package com.fenvelio.sintom.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.Helper;

import java.io.FileInputStream;
import java.io.IOException;

public class BadgeActivity extends ComponentActivity {

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires; the result code is handed to passwordChangeResult.
     */
    private final ActivityResultLauncher<Intent> launchPasswordChangeActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        passwordChangeResult(result.getResultCode());
    });

    /**
     * Same pattern for the PIN change screen, whose result code goes to pincodeChangeResult.
     */
    private final ActivityResultLauncher<Intent> launchPincodeChangeActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        pincodeChangeResult(result.getResultCode());
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badge);

        Config config = Config.getInstance(getApplicationContext());
        String value = config.getDisplayName();
        Helper.setTextViewValue(findViewById(R.id.badge_title), value);

        // Both pictures are reloaded from their files on every creation, since they are not part
        // of the saved state.
        setUserImage();
        setCompanyImage();

        // A null bundle means a fresh start, so the data is queried; otherwise the labels are
        // restored from text saved before recreation.
        if (savedInstanceState == null) {
            // When not logged in nothing is looked up, and the company and location labels keep
            // whatever the layout gives them.
            boolean loggedIn = Repository.getInstance(getApplicationContext()).isLoggedIn();
            if (loggedIn) {
                Relation relation = null;
                Location location = null;
                long relationId = config.getUserRelationId();
                // Ids of zero or less count as unset, so the lookup is skipped and the null passed
                // on makes setCompanyInfo or setLocationInfo return without changing anything.
                if (relationId > 0) {
                    relation = Repository.getInstance(getApplicationContext()).getRelation(config.getUserRelationId());
                }
                if (config.getUserLocationId() > 0) {
                    location = Repository.getInstance(getApplicationContext()).getLocation(config.getUserLocationId());
                }
                setCompanyInfo(relation);
                setLocationInfo(location);
            }
        } else {
            restoreFromSavedState(savedInstanceState);
        }

        LinearLayout ll = findViewById(R.id.badge_layout);
        ll.setOnClickListener(v -> {
            // Tapping anywhere on the badge finishes with result code 1 and a requestCode extra of
            // 2, whereas the back path sets code 1 with no data.
            Intent intent = new Intent().putExtra("requestCode", 2);
            setResult(1, intent);
            finish();
        });

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                doBackPressed();
            }
        };

        Button button = findViewById(R.id.btnChangePassword);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), PasswordChangeActivity.class).putExtra("requestCode", 117);
            launchPasswordChangeActivity.launch(intent);
        });

        // The same variable is reused for the PIN button, which is why the password button is
        // looked up again below.
        button = findViewById(R.id.btnChangePin);
        button.setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), PincodeChangeActivity.class).putExtra("requestCode", 119);
            launchPincodeChangeActivity.launch(intent);
        });

        button = findViewById(R.id.btnChangePassword);
        // Only a value of exactly 1 shows the password button; any other value hides it without
        // leaving space in the layout.
        int enabled = Repository.getInstance(getApplicationContext()).getConfig().getUserPasswordChangeEnabled();
        if (enabled == 1) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        // Tied to this activity as lifecycle owner, so the callback is removed automatically when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.badge, menu);
        return true;
    }

    /**
     * Finishes with result code 1 and no result Intent, so the caller gets no requestCode extra on
     * this path.
     */
    public void doBackPressed() {
        setResult(1);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The simple class name is reported to ExceptionHandler with false on resume and true on
        // pause; onPause reports before calling super.
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), false);
    }

    @Override
    protected void onPause() {
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), true);
        super.onPause();
    }

    /**
     * Saves the text now shown in the four labels under fixed keys that restoreFromSavedState
     * reads back, so a key renamed on one side only breaks restoring.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        String value;
        View view;

        view = findViewById(R.id.badge_lblCompanyValue);
        value = Helper.getTextViewValue(view);
        outState.putString("relation_name", (value));

        view = findViewById(R.id.badge_lblLocationNameValue);
        value = Helper.getTextViewValue(view);
        outState.putString("location_name", (value));

        view = findViewById(R.id.badge_lblLocationAddress);
        value = Helper.getTextViewValue(view);
        outState.putString("location_address", (value));

        view = findViewById(R.id.badge_lblLocationPhone);
        value = Helper.getTextViewValue(view);
        outState.putString("location_phone", (value));

        super.onSaveInstanceState(outState);
    }

    /**
     * Puts the saved label texts back and rebuilds the call button, because the recreated views
     * carry no click listener. After the last step value holds the saved phone text, which drives
     * the call button the same way as in setLocationInfo.
     */
    private void restoreFromSavedState(Bundle savedInstanceState) {

        String value;
        View view;

        view = findViewById(R.id.badge_lblCompanyValue);
        value = savedInstanceState.getString("relation_name");
        Helper.setTextViewValue(view, value);

        view = findViewById(R.id.badge_lblLocationNameValue);
        value = savedInstanceState.getString("location_name");
        Helper.setTextViewValue(view, value);

        view = findViewById(R.id.badge_lblLocationAddress);
        value = savedInstanceState.getString("location_address");
        Helper.setTextViewValue(view, value);

        view = findViewById(R.id.badge_lblLocationPhone);
        value = savedInstanceState.getString("location_phone");
        Helper.setTextViewValue(view, value);

        TelephonyManager telephonyManager = ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            findViewById(R.id.badge_btn_call_location).setVisibility(View.GONE);
        } else {
            if (!value.isEmpty()) {
                String number = value;
                findViewById(R.id.badge_btn_call_location).setOnClickListener(clicked -> {
                    if (Helper.CheckAppPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + number));
                        startActivity(intent);
                    }
                });
            } else {
                findViewById(R.id.badge_btn_call_location).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the user picture from the app-private file userimg.dat; a missing file throws an
     * IOException that is ignored, and content that does not decode gives null, leaving the image
     * view untouched.
     */
    private void setUserImage() {

        Context ctx = getApplicationContext();

        try {

            FileInputStream fis = ctx.openFileInput("userimg.dat");
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fis.close();
            if (bmp != null) {
                ImageView companyImg = findViewById(R.id.image_badge);
                companyImg.setImageBitmap(bmp);
            }

        } catch (IOException e) {
            // not found, nothing to do
        }

    }

    /**
     * Same as setUserImage but for companyimg.dat, and the decoded bitmap is set without a null
     * check.
     */
    private void setCompanyImage() {

        Context ctx = getApplicationContext();

        try {

            FileInputStream fis = ctx.openFileInput("companyimg.dat");
            Bitmap bmp = BitmapFactory.decodeStream(fis);
            fis.close();

            ImageView companyImg = findViewById(R.id.image_company);
            companyImg.setImageBitmap(bmp);

        } catch (IOException e) {
            // not found, nothing to do
        }

    }

    /**
     * Fills only the company label, and is called only on a fresh start, with null when no
     * relation id is configured.
     */
    private void setCompanyInfo(Relation relation) {

        if (relation == null) return;

        String result = relation.getRelationName();

        View view = findViewById(R.id.badge_lblCompanyValue);
        Helper.setTextViewValue(view, result);

    }

    /**
     * Fills the location name, address and phone labels and sets up the call button from the phone
     * number; a null location leaves all of them and the button as they are.
     */
    private void setLocationInfo(Location location) {

        if (location == null) return;

        String value;
        View view;

        value = location.getLocationName();
        view = findViewById(R.id.badge_lblLocationNameValue);
        Helper.setTextViewValue(view, value);

        value = location.getAddress();
        view = findViewById(R.id.badge_lblLocationAddress);
        Helper.setTextViewValue(view, value);

        value = location.getPhoneNumber();
        view = findViewById(R.id.badge_lblLocationPhone);
        Helper.setTextViewValue(view, value);

        TelephonyManager telephonyManager = ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
        // PHONE_TYPE_NONE means the device has no phone radio, so the call button is hidden
        // whatever the number.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            findViewById(R.id.badge_btn_call_location).setVisibility(View.GONE);
        } else {
            // value now holds the phone number, and an empty number hides the button.
            if (!value.isEmpty()) {
                // Copied into its own variable because value is reassigned above and so cannot be
                // captured by the lambda, which needs an effectively final local.
                String number = value;
                findViewById(R.id.badge_btn_call_location).setOnClickListener(clicked -> {
                    // Without the CALL_PHONE permission the click does nothing.
                    if (Helper.CheckAppPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + number));
                        startActivity(intent);
                    }
                });
            } else {
                findViewById(R.id.badge_btn_call_location).setVisibility(View.GONE);
            }
        }

    }

    public void passwordChangeResult(int resultCode) {

    }

    public void pincodeChangeResult(int resultCode) {

    }

}
