/*
 * Shows a keypad dialog for entering a numeric code, displayed masked with asterisks. The
 * constructor picks a mode from the context's type (lock or PIN change), and onCreate uses that
 * mode to choose the layout and title. Outside lock mode, a single entered digit is looked up in
 * the repository to show an attention label and description. The caller reads getCode and
 * dialogCanceled after dismissal: OK clears the flag, while the back button sets it before the
 * default handling.
 */
package com.fenvelio.sintom.classes;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.BadgeActivity;
import com.fenvelio.sintom.activities.LockActivity;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

public class PinDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = PinDialog.class.getSimpleName();
    private final Context mContext;
    /**
     * True only when the dialog was closed with the back button; OK sets it back to false.
     */
    public boolean dialogCanceled;
    private String mCode;
    private TextView mTextBox;
    private TextView mAttentionLabel;
    private TextView mAttentionDescription;
    /**
     * Both mode flags are set in the constructor from the context's type, before onCreate reads
     * them.
     */
    private boolean isLockDialog = false;
    private boolean isPinChangeDialog = false;

    /**
     * Called when dialog is created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleId = R.string.pindialog_title;
        // Lock mode is checked first, so it wins if both flags are set, and it keeps the default
        // title.
        if (this.isLockDialog) {
            setContentView(R.layout.dialog_pin_lock);
        } else {
            if (this.isPinChangeDialog) {
                setContentView(R.layout.dialog_pin_change);
                titleId = R.string.pinchangedialog_title;
            } else {
                setContentView(R.layout.dialog_pin);
            }
        }

        setTitle(titleId);
        setCancelable(true);

        mTextBox = findViewById(R.id.edtPincode);
        mTextBox.setInputType(InputType.TYPE_NULL);

        mAttentionLabel = findViewById(R.id.lbl_attention);
        mAttentionDescription = findViewById(R.id.lbl_attention_description);

        // In lock mode the attention views are hidden, and setAttentionLabel never touches them.
        if (this.isLockDialog) {
            mAttentionLabel.setVisibility((View.GONE));
            mAttentionDescription.setVisibility((View.GONE));
        } else {
            mAttentionLabel.setVisibility((View.VISIBLE));
            mAttentionDescription.setVisibility((View.VISIBLE));
            // Cleared so that no stale text shows before a digit is entered.
            mAttentionLabel.setText("");
            mAttentionDescription.setText("");
        }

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

        // onCreate runs when the dialog is first shown, so a reused dialog needs resetCode to
        // empty the code again.
        mCode = "";
    }

    /**
     * Constructor
     *
     * @param context Context
     */
    public PinDialog(Context context) {
        super(context);
        this.mContext = context;
        dialogCanceled = false;

        // Checked separately, so a context matching neither class gets the plain PIN layout.
        if ((context) instanceof LockActivity) {
            this.isLockDialog = true;
        }

        if ((context) instanceof BadgeActivity) {
            this.isPinChangeDialog = true;
        }
    }

    /**
     * Can be called on multiple On-Click events:
     * <ul>
     *      <li>btnOk</li>
     *      <li>btnBS</li>
     *      <li>btnDigit*</li>
     * </ul>
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btnOk) {
            dialogCanceled = false;
            this.dismiss();
        } else if (viewId == R.id.btnBS) {
            Backspace();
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
                    // The digit comes from the button's tag, which must parse as an int; for
                    // example, a tag "7" appends 7 to mCode.
                    AddDigit(Integer.parseInt(v.getTag().toString()));
            }
    }

    /**
     * Adds the digit that is given as argument to the String mCode
     *
     * @param digit Digit that needs to be added
     */
    private void AddDigit(int digit) {
        mCode += digit;
        setTextBoxText();
        setAttentionLabel();
    }

    /**
     * Sets the label to display entered digits as "*"
     */
    private void setTextBoxText() {
        StringBuilder builder = new StringBuilder();

        // One asterisk per digit, so "1234" appears as "****".
        for (int i=0; i<mCode.length(); i++)
        {
            builder.append("*");
        }
        mTextBox.setText(builder.toString());
    }

    /**
     * Sets the text of TextView mAttentionLabel and mAttentionDescription to display the attention
     * details for the entered digit if there's only 1 digit entered.
     */
    private void setAttentionLabel() {
        if (this.isLockDialog == false) {
            // Only exactly one digit triggers a lookup: for example, "3" looks up 3, while "" or
            // "34" clear both labels.
            if (mCode.length() != 1)
            {
                mAttentionLabel.setText("");
                mAttentionDescription.setText("");
                return;
            }

            // The single digit is used directly as the key for both repository lookups.
            int disease = Integer.parseInt(mCode);
            try {
                mAttentionLabel.setText((Repository.getInstance(mContext).getAttentionLabel(disease)));
                mAttentionDescription.setText((Repository.getInstance(this.mContext).getAttentionDiscription(disease)));
            } catch (SQLiteException e) {
                // A database error is logged and the labels are cleared, so the dialog stays
                // usable.
                Log.e(TAG, e.getMessage(), e);
                mAttentionLabel.setText("");
                mAttentionDescription.setText("");
            }
        }
    }

    /**
     * Deletes the last digit of the code (Backspace)
     */
    private void Backspace() {
        // Backspace on an empty code leaves it empty but still refreshes the masked text and
        // labels.
        if (!mCode.isEmpty()) {
            mCode = mCode.substring(0, mCode.length() - 1);
        }
        setTextBoxText();
        setAttentionLabel();
}

    /**
     * Returns the entered code
     *
     * @return Entered code
     */
    public String getCode() {
        return mCode;
}

    /**
     * Resets the mCode to an empty String
     */
    public void resetCode() {
        // Only the stored code is cleared; the masked text and labels keep their old content until
        // the next digit or backspace.
        mCode= "";
}

    /**
     * Marks the dialog as canceled before the default back button handling.
     */
    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed, which cancels the cancelable dialog, so the flag is
        // already true when cancel and dismiss listeners run.
        dialogCanceled = true;
        super.onBackPressed();
    }

}
