/*
 * Displays the messages that apply to the current weekday and minute of day, with a right-hand
 * drawer that switches between open and all messages and shows their counts. mFilter is kept
 * across recreation through the saved instance state. It drives both the list query in
 * updateMessages and the highlighted drawer item in setRightDrawerListAdapter, and updateMessages
 * rebuilds the drawer after every list refresh so the counts stay current. A send button writes
 * the listed messages back to the database and then tries to leave. Leaving, by back or by that
 * button, is refused with a custom toast while required messages remain, and a refresh broadcast
 * reloads the list.
 */
package com.fenvelio.sintom.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.Message;
import com.fenvelio.sintom.dao.adapters.MessageAdapter;
import com.fenvelio.sintom.dao.datasources.MessageDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FilterChangeEvent;
import com.fenvelio.sintom.lib.trace.ExceptionHandler;
import com.fenvelio.sintom.tools.DrawerItem;
import com.fenvelio.sintom.tools.DrawerItemAdapter;
import com.fenvelio.sintom.tools.DrawerModel;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends ComponentActivity {
    private static final String TAG = "MessageActivity";

    private Repository mRepository = null;
    private ListView mListView;
    private Menu mTopActionBarMenu;
    /**
     * Passed as the filter argument to getMessagesOrdered; it is set from the drawer, from a
     * FilterChangeEvent, or from the saved state.
     */
    private int mFilter = 1; // 0 == OPEN MESSAGES, 1 == ALL MESSAGES
    /**
     * Holds the last shown toast, so a new one cancels it first and at most one of this activity's
     * toasts is pending.
     */
    private Toast mCurrentToast = null;

    private ListView mRightDrawerList;
    private DrawerLayout mDrawerLayout;
    private ArrayList<DrawerItem> mRightDrawerItems;
    private View mDrawerClickView;
    /**
     * Filled on a drawer click: mDrawerClickPosition receives the clicked item's id (1 or 2) and
     * mDrawerClickId the row position. onDrawerClosed reads the id, and both are reset to -1 after
     * each close.
     */
    private int mDrawerClickId;
    private long mDrawerClickPosition;


    private int requestCode;

    private final BroadcastReceiver receiverRefresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMessages();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_fragment);

        Intent intent = getIntent();
        // Default request code when the intent lacks one; it is returned with every result.
        requestCode = 116;
        if (intent.hasExtra("requestCode")) requestCode = intent.getIntExtra("requestCode", requestCode);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("filter"))
                mFilter = savedInstanceState.getInt("filter");

        }

        // mRepository must be set before initializeDrawers, because building the drawer adapter
        // already queries message counts.
        mRepository = Repository.getInstance(this.getApplicationContext());

        // Clears the shared drawer model before this activity's items are loaded into it.
        DrawerModel.LoadModel(null);

        // The drawers must exist before loadMessageContent, since updateMessages ends by
        // rebuilding the drawer list adapter.
        initializeDrawers();
        loadMessageContent();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                doBackPressed();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);


        // Refresh broadcasts from within the app rerun updateMessages, which also refreshes the
        // drawer counts.
        ContextCompat.registerReceiver(this, this.receiverRefresh, new IntentFilter("com.fenvelio.sintom.event.refresh"), ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onDestroy() {
        if (this.receiverRefresh != null) this.unregisterReceiver(this.receiverRefresh);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ExceptionHandler.updateCurrentActivity(this.getClass().getSimpleName(), false);
    }

    @Override
    protected void onPause() {
        ExceptionHandler.updateCurrentActivity(this.getClass().getSimpleName(), true);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messages, menu);

        mTopActionBarMenu = menu;
        updateDrawerMenuButtonState();
        return true;
    }

    /**
     * May run before the menu is inflated or before the drawer items exist. It returns early when
     * the menu or toggle item is missing, and it shows the locked icon until mRightDrawerItems has
     * been built.
     */
    private void updateDrawerMenuButtonState() {

        if (mTopActionBarMenu == null) return;

        MenuItem menutoggleItem = mTopActionBarMenu.findItem(R.id.action_toggle_drawer_messages);
        if (menutoggleItem == null) return;

        if (mRightDrawerItems == null) {
            menutoggleItem.setIcon(R.drawable.drawer_menu_locked);
            return;
        }

        // update right menu state: open/closed
        if (mDrawerLayout.isDrawerOpen(Gravity.END))
            menutoggleItem.setIcon(R.drawable.drawer_menu_open);
        else {
            menutoggleItem.setIcon(R.drawable.drawer_menu_closed);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int itemId = item.getItemId();

        // Home runs the same guarded back logic. It does not return here, but the later check
        // cannot match the same id.
        if (itemId == android.R.id.home) {
            this.doBackPressed();
        }

        if (itemId == R.id.action_toggle_drawer_messages) {
            if (mDrawerLayout == null) return true;

            // The toggle acts only while the end drawer is unlocked, and flips it between open and
            // closed.
            if (mDrawerLayout.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                // user wants to open/close right drawer
                if (mDrawerLayout.isDrawerOpen(Gravity.END))
                    mDrawerLayout.closeDrawer(Gravity.END);
                else
                    mDrawerLayout.openDrawer(Gravity.END);
            }
        }

        return true;
    }

    private void initializeDrawers() {
        mDrawerLayout = findViewById(R.id.message_activity);
        mRightDrawerList = findViewById(R.id.messages_right_drawer);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // calculate the right drawer width

        float x = 10;
        // The drawer is sized as the screen width minus 10 mm converted to pixels, so that strip
        // of content stays visible beside it. For example, at an xdpi of 254, 10 mm is 100 px, so
        // a 1080 px wide screen gets a drawer 980 px wide.
        float drawerSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, x, outMetrics);
        float contentSize = outMetrics.widthPixels - drawerSize;

        // leave 10 mm at the left to show content

        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams((int) contentSize, DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.END);

        mDrawerLayout.addDrawerListener(new MessageDrawerListener());

        mRightDrawerList.setLayoutParams(params);
        mRightDrawerList.setOnItemClickListener(new MessageActivity.RightDrawerItemClickListener());

        setRightDrawerListAdapter();

        updateDrawerMenuButtonState();
    }

    private class MessageDrawerListener implements DrawerLayout.DrawerListener {

        /**
         * Filter changes take effect only when the drawer closes. An id of 1 selects open messages
         * (0) and 2 selects all (1); any other value, including the -1 left by the previous close,
         * keeps the current filter. The list and drawer are refreshed in every case.
         */
        public void onDrawerClosed(View view) {
            // draweritem has been selected
            updateDrawerMenuButtonState();

            switch ((int) mDrawerClickPosition) {
                case 1: // open messages
                    MessageActivity.this.mFilter = 0;
                    break;
                case 2: // all messages
                    MessageActivity.this.mFilter = 1;
                    break;
            }

            updateMessages();
            mDrawerClickView = null;
            mDrawerClickId = -1;
            mDrawerClickPosition = -1;
            setRightDrawerListAdapter();

        }

        public void onDrawerOpened(View drawerView) {
            updateDrawerMenuButtonState();
        }

        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Respond when the drawer's position changes
        }

        public void onDrawerStateChanged(int newState) {
            // Respond when the drawer motion state changes
        }
    }

    /**
     * Rebuilds both drawer items with current counts, marks the one that matches mFilter as
     * active, and loads them into DrawerModel, where the click listener looks them up by id.
     * Because it replaces the adapter, the list rows are recreated on every call.
     */
    private void setRightDrawerListAdapter() {

        // calculate drawer activeState
        int state = MessageActivity.this.getMessageFilter();

        int openCount = mRepository.countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
        int totalCount = mRepository.countAllMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());

        mRightDrawerItems = new ArrayList<DrawerItem>();

        mRightDrawerItems.add(new DrawerItem(1, R.drawable.ic_action_filter, getString(R.string.drawer_message_open_messages, openCount), true, state == 0));
        mRightDrawerItems.add(new DrawerItem(2, R.drawable.ic_action_filter, getString(R.string.drawer_message_all_messages, totalCount), true, state == 1));

        DrawerModel.LoadModel(mRightDrawerItems);
        mRightDrawerList.setAdapter(new DrawerItemAdapter(this, R.layout.drawer_list_row, DrawerModel.getIdList()));
        mRightDrawerList.setOnItemClickListener(new MessageActivity.RightDrawerItemClickListener());
        mRightDrawerList.invalidateViews();

        updateDrawerMenuButtonState();
    }

    private class RightDrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id is the DrawerItem id from the model; rows missing from the model or
            // disabled are ignored.
            DrawerItem item = DrawerModel.getById((int) id);
            if (item == null || !item.enabled) return;

            MessageActivity.this.selectRightDrawerListItem(parent, view, position, id);
        }
    }

    private void selectRightDrawerListItem(AdapterView<?> parent, View view, int position, long id) {
        // close the drawer and remember the clicked item
        closeDrawers();

        mDrawerClickView = view;
        mDrawerClickId = position;
        mDrawerClickPosition = id;
    }

    private void closeDrawers() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerVisible(Gravity.END)) mDrawerLayout.closeDrawers();
        }
    }


    public void loadMessageContent() {

        LinearLayout layout = findViewById(R.id.message_layout);
        layout.setOnClickListener(v -> mRepository.countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes()));

        mListView = findViewById(R.id.listview_messages);

        updateMessages();

        final Button btnSendAccepted = findViewById(R.id.btn_send_accepted);

        // Every listed message is written back, read or not, and the config unread counter is set
        // to 0 in both outcomes. Only when no required message in the list is unread are the
        // messages stored as accepted and back dispatched, which still passes through
        // doBackPressed and its database check.
        btnSendAccepted.setOnClickListener(v -> {

            boolean stateReadUnreadMessages = true; // false once a required message is still unread

            MessageAdapter adapter = (MessageAdapter) mListView.getAdapter();
            List<Message> list = adapter.getItems();

            MessageDatasource messageDatasource = new MessageDatasource(mRepository.getDatabase());
            for (Message message :
                    list) {
                if (message.getIsRead() == 1) {
                    Log.i(TAG, "Message with subject: " + message.getSubject() + " is checked on " + message.getDateRead());
                } else {
                    // one message is not read
                    if (message.getRequired() == 1) stateReadUnreadMessages = false;
                }

                messageDatasource.updateMessage(message.getId(), message);
            }

            // update Unread MessageCounter in config
            Config config = mRepository.getConfig();
            config.setUnreadMessages(0);

            if (stateReadUnreadMessages) {
                // all required messages are read
                mRepository.storeAcceptedMessages(list);
                // close messageactivity
                MessageActivity.this.getOnBackPressedDispatcher().onBackPressed();
            } else {
                Toast("Er staan nog verplichte berichten open!", Toast.LENGTH_LONG, Color.RED);
            }

        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Stores the filter so that onCreate restores the open or all view after recreation.
        savedInstanceState.putInt("filter", mFilter);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reloads the messages for the current filter, weekday and minute of day, replaces the list
     * adapter, and then rebuilds the drawer.
     */
    public void updateMessages() {

        MessageDatasource datasource = new MessageDatasource(mRepository.getDatabase());
        List<Message> messages = datasource.getMessagesOrdered(this.mFilter, Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());

        TextView lblEmptyList = findViewById(R.id.lbl_message_no_messages);
        TextView lblTotalMessages = findViewById(R.id.lbl_message_total_message_count);
        Button btnSend = findViewById(R.id.btn_send_accepted);
        btnSend.setVisibility(View.VISIBLE);


        // With an empty list the send button stays visible but disabled. The open filter also
        // shows the total count of all messages, while the all filter hides that label.
        if (messages.isEmpty()) {
            // disable send button
            btnSend.setEnabled(false);
            lblEmptyList.setVisibility(View.VISIBLE);
            switch (this.mFilter) {

                case 0: // open messages
                    lblEmptyList.setText(R.string.lbl_message_no_open_messages);
                    lblTotalMessages.setVisibility(View.VISIBLE);

                    int cnt = mRepository.countAllMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
                    lblTotalMessages.setText(String.format(getString(R.string.aantal_gelezen_berichten), cnt));
                    break;
                case 1: // all messages
                    lblEmptyList.setText(R.string.lbl_message_no_messages);
                    lblTotalMessages.setVisibility(View.GONE);
                    break;
            }

        } else {

            lblEmptyList.setVisibility(View.GONE);
            lblTotalMessages.setVisibility(View.GONE);

            int unreadCount = datasource.countUnreadMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());

            // enable send button only while there are unread messages
            btnSend.setEnabled(unreadCount > 0);

        }


        // A new adapter is set each time, so the send button reads exactly the messages that were
        // last loaded.
        mListView.setAdapter(new MessageAdapter(this, R.layout.lv_message_item, messages));

        mListView.setOnItemClickListener((parent, view, position, id) -> Log.i(TAG, "Message " + id + " selected"));
        setRightDrawerListAdapter();

    }

    /**
     * Result 1 is returned only when the repository counts no required messages for the current
     * weekday and minute. Otherwise the screen stays open and a red-accented toast is shown.
     */
    public void doBackPressed() {

        int count = mRepository.countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
        if (count == 0) {
            setResult(1, new Intent().putExtra("requestCode", requestCode));
            MessageActivity.this.finish();
        } else {
            Toast("Er staan nog verplichte berichten open!", Toast.LENGTH_LONG, Color.RED);
        }
    }

    /**
     * Makes the same check as doBackPressed, but returns result 2 with the planned round id as an
     * extra.
     */
    public void CloseAndStartPlanning(long activeplanningid) {

        int count = mRepository.countRequiredMessages(Helper.getPHPDayOfWeek(), Helper.getTimeInMinutes());
        if (count == 0) {
            setResult(2, new Intent().putExtra("requestCode", requestCode).putExtra("plannedRoundId", activeplanningid));
            MessageActivity.this.finish();
        } else {
            Toast("Er staan nog verplichte berichten open!", Toast.LENGTH_LONG, Color.RED);
        }
    }

    public int getMessageFilter() {
        return this.mFilter;
    }

    /**
     * Applies the event's filter value as it is, in the same 0 or 1 terms the drawer uses, and
     * reloads the list.
     */
    @Subscribe
    public void updateFilter(FilterChangeEvent event) {

        this.mFilter = event.viewFilter;
        updateMessages();
    }

    /**
     * Builds a custom toast from the sintom_toast layout with a dark fill and a 5 px border in
     * accentColor. If inflation or setup throws, it logs the error and falls back to a plain text
     * toast; either way the new toast becomes mCurrentToast.
     */
    public void Toast(CharSequence charSequence, int duration, @ColorInt int accentColor) {

        if (mCurrentToast != null) {
            mCurrentToast.cancel();
            mCurrentToast = null;
        }

        try {
            // Inflate the Layout
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.sintom_toast, (ViewGroup) findViewById(R.id.toast_layout_sintom));

            // Set Text into TextView
            TextView text = layout.findViewById(R.id.text);
            text.setText(charSequence);
            text.setTextColor(getResources().getColor(R.color.status_text));

            // Set Background Color for The layout programatically Dynamically
            LinearLayout linearLayout = layout.findViewById(R.id.toast_layout_sintom);

            GradientDrawable bgShape = new GradientDrawable();
            bgShape.setColor( 0xcc111111);
            bgShape.setCornerRadius(0);
            bgShape.setStroke(5, accentColor);
            linearLayout.setBackground(bgShape);

            if (mCurrentToast != null) {
                mCurrentToast.cancel();
                mCurrentToast = null;
            }

            // Show Toast
            Toast toast = new Toast(this);

            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(duration);
            toast.setView(layout);
            toast.show();

            mCurrentToast = toast;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            // Show Toast
            Toast toast = Toast.makeText(this, charSequence, duration);
            toast.show();

            mCurrentToast = toast;
        }
    }

    public void Toast(CharSequence charSequence, int duration) {

        // The default accent is white.
        Toast(charSequence, duration, Color.WHITE);
    }

}
