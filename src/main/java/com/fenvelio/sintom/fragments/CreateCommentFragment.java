/*
 * Lets the user type a comment for an existing object and store it. The object id comes from the
 * arguments or the saved state, and only when it is positive and the object is found are the
 * details shown, the editor focused and the send button wired. The first text change sets
 * mChanged; sending then asks for confirmation, stores the comment with the last known location,
 * shows a toast, posts a DataChangedEvent on the bus taken in onAttach, and pops the back stack.
 * Back with changes also asks before leaving, and the button bar hidden in landscape is shown
 * again in onDetach.
 */
package com.fenvelio.sintom.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.DataChangedEvent;
import com.fenvelio.sintom.tools.DialogHandler;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

/*
 * Create object comment
 * An object must exist before comments can be entered
 */

public class CreateCommentFragment extends SintomFragment {
    private static final String TAG = "CreateCommentFragment";
    /**
     * Taken from the activity in onAttach and used to announce the stored comment.
     */
    private Bus mBus;
    /**
     * Set on the first text change and never cleared; both the send button and back use it to
     * decide whether to confirm.
     */
    private boolean mChanged = false;
    /**
     * Kept apart from mObject so the id is saved even when no object was found for it.
     */
    private long mObjectId;
    private com.fenvelio.sintom.dao.Object mObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final MainActivity activity = (MainActivity) getActivity();
        int screenOrientation = Helper.getScreenOrientation(getActivity());
        // The button bar is hidden in landscape. onDetach shows it again.
        activity.displayButtonBar(screenOrientation != Configuration.ORIENTATION_LANDSCAPE);
        View view = inflater.inflate(R.layout.create_comment_fragment, container, false);

        long objectId = 0;
        // Restored state takes priority over arguments; a missing key leaves 0, which skips all
        // object setup below.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("object_id")) {
                objectId = savedInstanceState.getLong("object_id");
            }
        } else {
            Bundle b = getArguments();
            if (b.containsKey("object_id")) {
                objectId = b.getLong("object_id");
            }
        }

        mObjectId = objectId;

        // Show object details (check for passed parameter and if it exist)
        if (objectId > 0) {
            Log.i("Detail", "Loading " + objectId);
            // Set the object details
            mObject = Repository.getInstance(getContext()).getObject(objectId);
            // When the object is not found, the view is returned without details and the send
            // button has no handler.
            if (mObject != null) {
                Relation relation = Repository.getInstance(getContext()).getRelation(mObject.getRelationId());
                Location location = Repository.getInstance(getContext()).getLocation(mObject.getLocationId());

                Helper.setTextViewValue(view.findViewById(R.id.object_number), mObject.getObjectNumber());
                Helper.setTextViewValue(view.findViewById(R.id.object_name), mObject.getObjectName());

                if (location != null) {
                    Helper.setTextViewValue(view.findViewById(R.id.location_name), location.toString());
                }

                if (relation != null) {
                    Helper.setTextViewValue(view.findViewById(R.id.relation_name), relation.toString());
                }

                // The contact row stays hidden unless primary contacts are enabled, the relation
                // has a positive primary contact id and that contact is found.
                view.findViewById(R.id.tr_relation_contact).setVisibility(View.GONE);
                if (relation != null) {
                    if (Repository.getInstance(getContext()).showPrimaryContact()) {
                        if (relation.getPrimaryContactId() > 0) {
                            Contact contact = Repository.getInstance(getContext()).getContact(relation.getPrimaryContactId());
                            if (contact != null) {
                                view.findViewById(R.id.tr_relation_contact).setVisibility(View.VISIBLE);
                                Helper.setTextViewValue(view.findViewById(R.id.contact_name), contact.toString());
                            }
                        }
                    }
                }

                // Set the cursor on the edt_comment
                View edtComment = view.findViewById(R.id.edt_comment);
                // Focus plus the keyboard call below let the user type right away.
                edtComment.requestFocus();
                // Register handler to setChanged
                final EditText view_comment = view.findViewById(R.id.edt_comment);
                view_comment.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Does nothing
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Mark the comment as changed
                        if (!mChanged) {
                            mChanged = true;
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Does nothing
                    }
                });

                activity.showKeyboard(true, edtComment);

                // Set up the buttons
                bindClickHandlers(view);
            }

        }

        return view;
    }

    /*
     * Assign click event handlers
     */
    private void bindClickHandlers(View view) {
        // Guard so a missing view leaves the buttons unbound.
        if (view == null) {
            return;
        }

        Button btnCreateComment = view.findViewById(R.id.btn_send_comment);
        // Does nothing while the comment is unchanged; the first confirmation callback stores the
        // comment and the second is null.
        btnCreateComment.setOnClickListener(v -> {
            if (mChanged) {
                final MainActivity activity = (MainActivity) getActivity();
                DialogHandler.Confirm(getActivity(), getString(R.string.createcomment_fragment_dlg_title),
                        getString(R.string.createcomment_fragment_dlg_message),
                        getString(R.string.btnNo),
                        getString(R.string.btnYes),
                        () -> {
                    activity.showKeyboard(false, null);
                    // Store changes to database
                    android.location.Location mLocation = Repository.getInstance(getContext()).getLastKnownLocation();
                    String edtComment = Helper.getTextValue(view.findViewById(R.id.edt_comment));
                    // The comment is keyed by the object's rid, which is also what the change
                    // event carries.
                    Repository.getInstance(getContext()).storeComments(mObject.getRid(), edtComment, mLocation);

                    // Inform user that comment is stored
                    activity.Toast(getString(R.string.createcomment_fragment_toast_comment_stored), Toast.LENGTH_SHORT);

                    // Post object data changed
                    DataChangedEvent e = new DataChangedEvent(DataChangedEvent.DATA_TYPE_OBJECT, mObject.getRid());
                    mBus.post(e);

                    // Return
                    activity.getSupportFragmentManager().popBackStack();
                }, null);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Create");
        setType(7);
        // Anything passed through savedInstanceState
        if (savedInstanceState != null) {
            Log.i(TAG, "Restore data from saved instance");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save current status
        Log.i(TAG, "Save comment information to instance state");
        // Only a positive id is saved, matching the check in onCreateView.
        if (mObjectId > 0) {
            savedInstanceState.putLong("object_id", mObjectId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "Attach");
        // The host must be a MainActivity, as the cast needs it.
        mBus = ((MainActivity) context).getMessageBus();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "Detach");
        final MainActivity activity = (MainActivity) getActivity();
        // Restores the button bar that onCreateView hides in landscape.
        activity.displayButtonBar(true);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Check if any changes were made.
        if (mChanged) {
            final MainActivity activity = (MainActivity) getActivity();
            // With unsaved changes, false keeps the fragment while the dialog is open, and the
            // first confirmation callback pops it; without changes true allows the normal back.
            DialogHandler.Confirm(getActivity(), getString(R.string.createcomment_fragment_dlg_back_title),
                    getString(R.string.createcomment_fragment_dlg_back_message),
                    getString(R.string.btnNo),
                    getString(R.string.btnYes),
                    () -> activity.popFragmentBackstack(), null);
            return false;
        } else {
            return true;
        }
    }

}
