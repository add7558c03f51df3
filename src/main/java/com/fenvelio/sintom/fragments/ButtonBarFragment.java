/*
 * Inflates the button bar and makes its messages button step its counter through 0 to 8 on each
 * tap. A static flag records that any instance has inflated its view; nothing in this class sets
 * it back to false.
 */
package com.fenvelio.sintom.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.lib.controls.CounterImageButton;

public class ButtonBarFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.buttonbar_fragment, container, false);

        bindClickHandlers(rootView);

        // Set on every inflation. It is static, so it is shared by all instances.
        ButtonBarFragment.mIsInflated = true;
        return rootView;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindClickHandlers(View rootView) {
        bindButtonMessagesClickHandler(rootView);
    }

    private void bindButtonMessagesClickHandler(View rootView) {
        View b = rootView.findViewById(R.id.btn_bb_messages);
        b.setOnClickListener((View v) -> {

            // The messages button must be a CounterImageButton for this cast to succeed.
            CounterImageButton cib = (CounterImageButton)v;
            int ctr = cib.getCounter();
            // Wraps after 8. For example, a counter of 8 becomes (8 + 1) % 9 = 0.
            ctr = (ctr + 1) % 9;
            cib.setCounter(ctr);

        });
    }

    private static boolean mIsInflated = false;

    public static boolean getIsInflated() {
        return (ButtonBarFragment.mIsInflated);
    }

}
