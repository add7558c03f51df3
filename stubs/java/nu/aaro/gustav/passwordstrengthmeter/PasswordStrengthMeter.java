/*
 * Stand-in for nu.aaro.gustav.passwordstrengthmeter.PasswordStrengthMeter: the library is not served by any
 * package registry reachable here. A text view bound to a password field that rates what is typed from its length
 * and the kinds of characters in it, and shows the rating as text in a matching colour.
 */
package nu.aaro.gustav.passwordstrengthmeter;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordStrengthMeter extends TextView {
    private static final String[] LABELS = {"Very weak", "Weak", "Fair", "Good", "Strong"};
    private static final int[] COLORS = {Color.RED, Color.rgb(255, 128, 0), Color.rgb(200, 170, 0),
            Color.rgb(120, 180, 0), Color.rgb(0, 150, 0)};

    public PasswordStrengthMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditText(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                show(s);
            }
        });
        show(editText.getText());
    }

    private void show(CharSequence password) {
        if (password.length() == 0) {
            setText("");
            return;
        }
        int score = score(password);
        setText(LABELS[score]);
        setTextColor(COLORS[score]);
    }

    /**
     * 0 to 4: one point per kind of character beyond the first (lower case, upper case, digit, other),
     * one for at least 8 characters and one more for at least 12. Under 6 characters is always 0.
     */
    private static int score(CharSequence password) {
        int length = password.length();
        if (length < 6) {
            return 0;
        }
        boolean lower = false, upper = false, digit = false, other = false;
        for (int i = 0; i < length; i++) {
            char c = password.charAt(i);
            if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                other = true;
            }
        }
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (other ? 1 : 0);
        int score = kinds - 1 + (length >= 8 ? 1 : 0) + (length >= 12 ? 1 : 0);
        return Math.min(score, 4);
    }
}
