/*
 * Base class for the app's fragments. It keeps a numeric type, which is reported to
 * ExceptionHandler as the active fragment both when set and on every resume. It also keeps a
 * caller-fragment id, a flag telling whether state has been saved, and an optional finish action,
 * which this class stores but never runs. Back presses go through a lifecycle-bound callback to
 * the overridable onBackPressed, and only a true result lets the activity perform its own back
 * navigation.
 */
package com.fenvelio.sintom.fragments;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;

public class SintomFragment extends Fragment {
    private int mType;
    private Runnable onFinish;

    protected int mCallerFragment = 0;
    /**
     * True from onSaveInstanceState until the next onCreate or onResume.
     */
    private boolean mStateSaved = false;

    public void setType(int theType_) {
        ExceptionHandler.updateActiveFragment(theType_);
        mType = theType_;
    }

    public int getType() {
        return mType;
    }

    public void setCallerFragment(int callerFragment) {
        mCallerFragment = callerFragment;
    }

    public int getCallerFragment() {
        return mCallerFragment;
    }

    public boolean getStateSaved() {
        return mStateSaved;
    }

    public void setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    public Runnable getOnFinish() {
        return onFinish;
    }

    /**
     * Returning true lets the activity go back; with caller 9 the base instead posts a change back
     * to fragment 9 with the current round type id and returns false.
     */
    public boolean onBackPressed() {
        if (mCallerFragment == 9) {
            MainActivity activity = (MainActivity) getActivity();
            activity.getRepository().getMessageBus().post(new FragmentChangeEvent(mCallerFragment, activity.getRepository().getCurrentRoundTypeId(), true));
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mStateSaved = false;
        super.onCreate(savedInstanceState);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (onBackPressed()) {
                    ((MainActivity) requireActivity()).FragmentOnBackPressed();
                }
            }
        };

        // Adding the callback with the fragment as lifecycle owner keeps it active only while the
        // fragment is started and removes it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reports the type again because another fragment may have become the active one in
        // between.
        ExceptionHandler.updateActiveFragment(mType);
        mStateSaved = false;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        mStateSaved = true;
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void refreshView() {

    }
}
