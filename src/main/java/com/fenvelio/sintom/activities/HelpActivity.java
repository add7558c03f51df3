/*
 * Shows a static help screen that closes with result code 1 when the user taps anywhere on its
 * layout or presses back, and reports its name to ExceptionHandler on resume and pause.
 */
package com.fenvelio.sintom.activities;

import android.os.Bundle;
import android.view.Menu;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;

public class HelpActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        LinearLayout ll = this.findViewById(R.id.help_layout);
        // The tap and back paths set the same result code 1 with no data, so the caller cannot
        // tell them apart.
        ll.setOnClickListener(v -> {
            setResult(1);
            finish();
        });

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                doBackPressed();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);

    }

    /**
     * Uses the badge menu resource rather than one of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.badge, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), false);
    }

    @Override
    protected void onPause() {
        ExceptionHandler.updateCurrentActivity(getClass().getSimpleName(), true);
        super.onPause();
    }

    public void doBackPressed() {
        setResult(1);
        finish();
    }

}
