package com.fenvelio.sintom.classes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;

/**
 * Dialog to enter a phone number
 */
public class PhoneNumberDialog extends Dialog implements View.OnClickListener {
    private final MainActivity mMainActivity;
    private String mCurrentPhoneNumber;
    private TextView mTextBox;
    private String mPhoneNumber;
    private final Context mContext;

    /**
     * Called when the dialog is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_phonenumber);
        setTitle(R.string.phonenumberdialog_title);

        setCancelable(true);

        mTextBox = findViewById(R.id.edtPhonenumber);
        mTextBox.setInputType(InputType.TYPE_NULL);

        View btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        findViewById(R.id.btnDigit0).setOnClickListener(this);
        findViewById(R.id.btnDigit1).setOnClickListener(this);
        findViewById(R.id.btnDigit2).setOnClickListener(this);
        findViewById(R.id.btnDigit3).setOnClickListener(this);
        findViewById(R.id.btnDigit4).setOnClickListener(this);
        findViewById(R.id.btnDigit5).setOnClickListener(this);
        findViewById(R.id.btnDigit6).setOnClickListener(this);
        findViewById(R.id.btnDigit7).setOnClickListener(this);
        findViewById(R.id.btnDigit8).setOnClickListener(this);
        findViewById(R.id.btnDigit9).setOnClickListener(this);
        findViewById(R.id.btnBS).setOnClickListener(this);

        View btnCloseDialog = findViewById(R.id.btnCloseDialog);
        btnCloseDialog.setOnClickListener(this);

    }

    /**
     * Shows the dialog view
     */
    @Override
    public void show() {
        super.show();
        // The dialog opens showing the stored number, and later digit presses append to it.
        mPhoneNumber = mCurrentPhoneNumber;

        // When a valid number is already stored, the keypad and OK are hidden, so the number can
        // only be viewed and closed, not edited.
        if (validatePhonenumber(mPhoneNumber)) {
            findViewById(R.id.btnOk).setVisibility((View.GONE));
            findViewById(R.id.btnDigit0).setVisibility((View.GONE));
            findViewById(R.id.btnDigit1).setVisibility((View.GONE));
            findViewById(R.id.btnDigit2).setVisibility((View.GONE));
            findViewById(R.id.btnDigit3).setVisibility((View.GONE));
            findViewById(R.id.btnDigit4).setVisibility((View.GONE));
            findViewById(R.id.btnDigit5).setVisibility((View.GONE));
            findViewById(R.id.btnDigit6).setVisibility((View.GONE));
            findViewById(R.id.btnDigit7).setVisibility((View.GONE));
            findViewById(R.id.btnDigit8).setVisibility((View.GONE));
            findViewById(R.id.btnDigit9).setVisibility((View.GONE));
            findViewById(R.id.btnBS).setVisibility((View.GONE));
            findViewById(R.id.btnCloseDialog).setVisibility((View.VISIBLE));
            this.setTitle(R.string.phonenumberdialog_title_current_number);
        }
        setTextBoxText();
    }

    /**
     * Constructor
     *
     * @param context Context
     */
    public PhoneNumberDialog(Context context, MainActivity activity) {
        super(context);
        this.mContext = context;
        mPhoneNumber = "";
        mCurrentPhoneNumber = "";
        mMainActivity = activity;
    }

    /**
     * Called when the back button is pressed; closes the dialog only if the current number is valid
     */
    @Override
    public void onBackPressed() {
        // Back closes the dialog only when the stored number is valid; otherwise it is ignored.
        // Edits are discarded by restoring the stored number first.
        if (validatePhonenumber(mCurrentPhoneNumber)) {
            mPhoneNumber = mCurrentPhoneNumber;
            this.dismiss();
        }
    }


    /**
     * Can be called on multiple On-Click events:
     * <ul>
     *      <li>btnOk</li>
     *      <li>btnBS</li>
     *      <li>btnDigit*</li>
     *      <li>btnCloseDialog</li>
     * </ul>
     * @param v View
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnOk) {
            // OK closes the dialog only for a valid entry; otherwise the user stays in the dialog
            // and sees a red toast.
            if (validatePhonenumber(mPhoneNumber)) {
                this.dismiss();
            } else {
                mMainActivity.Toast(mContext.getString(R.string.phonenumberdialog_valid_number_toast), Toast.LENGTH_LONG, Color.RED);
            }
        } else if (viewId == R.id.btnBS) {
            Backspace();
        } else if (viewId == R.id.btnCloseDialog) {
            // Close dialog without change
            this.dismiss();
        } else if (viewId == R.id.btnDigit0 ||
                    viewId == R.id.btnDigit1 ||
                    viewId == R.id.btnDigit2 ||
                    viewId == R.id.btnDigit3 ||
                    viewId == R.id.btnDigit4 ||
                    viewId == R.id.btnDigit5 ||
                    viewId == R.id.btnDigit6 ||
                    viewId == R.id.btnDigit7 ||
                    viewId == R.id.btnDigit8 ||
                    viewId == R.id.btnDigit9) {
                // Each digit button's tag must hold its digit as text, or parseInt throws.
                AddDigit(Integer.parseInt(v.getTag().toString()));
        }
    }

    /**
     * Adds the digit that is given as argument to the String mPhonenumber
     *
     * @param pDigit Digit that needs to be added
     */
    private void AddDigit(int pDigit) {
        // Appending an int adds its decimal text, so 7 makes "0" into "07".
        mPhoneNumber += pDigit;
        setTextBoxText();
}

    /**
     * Set TextView to display the entered phone number
     */
    private void setTextBoxText() {
        mTextBox.setText(mPhoneNumber);
    }

    /**
     * Deletes the last digit of the phone number (Backspace)
     */
    private void Backspace() {
        if (!mPhoneNumber.isEmpty()) {
            mPhoneNumber = mPhoneNumber.substring(0, mPhoneNumber.length() - 1);
        }
        setTextBoxText();
}

    /**
     * Sets variable mCurrentPhonenumber to the given String "number"
     *
     * @param number String phone number
     */
    public void setCurrentPhoneNumber(String number) {
        mCurrentPhoneNumber = number;
    }

    /**
     * Returns the entered phone number
     *
     * @return String entered phone number
     */
    public String getPhoneNumber(){
        return mPhoneNumber;
    }

    /**
     * Validates the given phone number. Returns true if the number is valid otherwise false
     *
     * @param number String phone number
     * @return Boolean that indicates whether the entered number is valid
     */
    public boolean validatePhonenumber(String number) {

        // Accepted forms are exactly two: "06" followed by 8 more characters (e.g. "0612345678",
        // 10 in total), or "097" with 12 characters in total. A null number throws.
        if (number.startsWith("06") && number.length() == 10) {
            return true;
        } else if (number.startsWith("097") && number.length() == 12) {
            return true;
        }

        return false;
    }
}
