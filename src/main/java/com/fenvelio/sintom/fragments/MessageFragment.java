package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.dao.adapters.MessageAdapter;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FilterChangeEvent;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class MessageFragment extends SintomFragment {

    private static final String TAG = "MessageFragment";

    private MainActivity mMainActivity;
    private Repository mRepository = null;
    private int mFilter = 1;

    // For displaying the list of messages
    private View mRoot;
    private ListView mListView;

    // Used for events
    private Bus mBus = null;

    public MessageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set fragment type
        setType(19);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRoot = inflater.inflate(R.layout.message_fragment, container, false);

        // Correct background click-able by catching the event
        LinearLayout messageLayout = mRoot.findViewById(R.id.message_layout);
        messageLayout.setOnClickListener(v -> {

            mRepository.countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());

        });

        // Any part of a saved instance to restore?
        if (savedInstanceState != null) {

            // Restore the message filter
            if (savedInstanceState.containsKey("filter")) {
                // The restored filter replaces the default of 1 before updateMessages runs below,
                // so the first list is built with the restored filter.
                mFilter = savedInstanceState.getInt("filter");
            }
        }

        // Get the list view and fill it
        mListView = messageLayout.findViewById(R.id.listview_messages);
        // Must run after mListView is assigned and the filter is restored.
        updateMessages();

        // Handle the accept button
        Button btnAccept = messageLayout.findViewById(R.id.btn_send_accepted);
        btnAccept.setOnClickListener(v -> {

            // Get reference to messages
            List<Message> listItems = ((MessageAdapter) mListView.getAdapter()).getItems();
            boolean hasOpenRequired = false;

            // Create dao to use
            MessageDatasource mds = new MessageDatasource(mRepository.getDatabase());

            for (Message message : listItems) {

                if (message.getIsRead() == 1) {

                    // Already set
                    Log.i(TAG, "Message with subject: " + message.getSubject() + " is checked on " + message.getDateRead());

                } else {
                    // Not set, check for required message
                    if (message.getRequired() == 1)
                        hasOpenRequired = true;
                }

                // Persist the message state
                mds.updateMessage(message.getId(), message);
            }

            // Update the counter
            mMainActivity.getConfig().setUnreadMessages(0);

            // The messages are stored and the screen is left only when no required message is
            // still unread.
            if (!hasOpenRequired) {
                // Store in local datastructures
                mRepository.storeAcceptedMessages(listItems);

                // Update message icon
                mMainActivity.UpdateMessageBadge(mRepository.countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()), mRepository.countUnreadMessagesWithPlanning(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()));

                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            } else
                mMainActivity.Toast(R.string.message_fragment_required_open_messages, Toast.LENGTH_LONG, Color.RED);

        });

        // Update UI
        mMainActivity.updateDrawers(this.getType());

        return mRoot;
    }

    // Called when the fragment is first attached to its context
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i(TAG, "Attach");

        if (context instanceof Activity) {
            mMainActivity = (MainActivity) context;

            // Get access to the underlying repository
            if (mRepository == null)
                mRepository = mMainActivity.getRepository();

            if (mBus == null) {
                mBus = mMainActivity.getMessageBus();
                mBus.register(this);
            }
        }
    }

    // A detached fragment gets no more filter events; a new attach registers it again
    @Override
    public void onDetach() {
        if (mBus != null) {
            mBus.unregister(this);
            mBus = null;
        }
        super.onDetach();
    }

    // Persist messagefilter
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Store message view filter
        outState.putInt("filter", mFilter);

        super.onSaveInstanceState(outState);
    }

    // Reload the message list for the current filter
    public void updateMessages() {

        // Create datasource
        MessageDatasource mds = new MessageDatasource(mRepository.getDatabase());

        // Get the messages for this day
        List<Message> messages = mds.getMessagesOrdered(mFilter, Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());

        // Buttons and Labels
        TextView lblNoMessages = mRoot.findViewById(R.id.lbl_message_no_messages);
        TextView lblTotal = mRoot.findViewById(R.id.lbl_message_total_message_count);
        Button btnSend = mRoot.findViewById(R.id.btn_send_accepted);

        // Always show the button
        btnSend.setVisibility(View.VISIBLE);

        if (messages.isEmpty()) {
            // No messages to handle

            btnSend.setEnabled(false);

            lblNoMessages.setVisibility(View.VISIBLE);

            // What to exactly show?
            switch (mFilter) {

                case 1:
                    lblNoMessages.setText(R.string.lbl_message_no_messages);
                    lblTotal.setVisibility(View.GONE);
                    break;
                case 0:
                    lblNoMessages.setText(R.string.lbl_message_no_open_messages);
                    int nm = mRepository.countAllMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                    lblTotal.setVisibility(View.VISIBLE);
                    lblTotal.setText(mMainActivity.getString(R.string.message_fragment_number_read_messages, nm));
                    break;
            }
        } else {

            // Hide the "No messages" label
            lblNoMessages.setVisibility(View.GONE);

            lblTotal.setVisibility(View.GONE);

            // Check the send button state
            int messageCount = mds.countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());

            // Adjust state
            btnSend.setEnabled(messageCount > 0);
        }

        // Set the adapter with the current items (if any)
        mListView.setAdapter(new MessageAdapter(mMainActivity, R.layout.lv_message_item, messages));

        mListView.setOnItemClickListener((av, view, pos, id) -> {

            Log.i(TAG, "Message " + id + " selected");


        });

    }

    // Overrides the current hardware backbutton
    @Override
    public boolean onBackPressed() {

        // Only leave when no required messages are open
        if (mRepository.countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()) == 0) {
            return super.onBackPressed(); //using super means we are NOT overriding
        }
        // Please select first
        mMainActivity.Toast(R.string.message_fragment_required_open_messages, Toast.LENGTH_LONG, Color.RED);

        return false;
    }

    public int getMessageFilter() {
        return mFilter;
    }

    @Subscribe
    public void updateFilter(FilterChangeEvent event) {

        // Events that arrive before the view exists are ignored, and their filter value is not
        // kept either. updateMessages needs mRoot.
        if (mRoot == null)
            return;

        // Set new value
        mFilter = event.viewFilter;

        updateMessages();
    }

    // For returning the fragmenttype identifier
    @Override
    public int getType() {
        // Must stay equal to the value passed to setType in onCreate.
        return 19;
    }

}
