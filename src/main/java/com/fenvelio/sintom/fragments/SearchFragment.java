/*
 * Shows a search box over a list of objects, filled either by a text query against the repository
 * or by objects near the last known location, and reacts to a taps-on-result according to a
 * numeric mode. Mode 2 shows a "select for report" hint and sends a tapped object to fragment 6,
 * while mode 3, when the required-scan timeout setting is on, runs a once-a-second countdown that
 * beeps every 30 seconds after five minutes and logs the user out after ten. The timer and its
 * start time are static, so they are shared by every instance and each new view cancels the
 * previous timer. The search key, the nearby-lookup flag and the mode are written to instance
 * state and read back in both onCreate and onCreateView.
 */
package com.fenvelio.sintom.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.adapters.SearchObjectAdapter;
import com.fenvelio.sintom.dao.datasources.ObjectDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.FragmentChangeEvent;
import com.fenvelio.sintom.events.ObjectDetailEvent;
import com.fenvelio.sintom.service.SintomService;
import com.fenvelio.sintom.tools.Log;
import com.fenvelio.sintom.tools.SintomConstants;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchFragment extends SintomFragment {
    private static final String TAG = "SearchFragment";
    private ListView mListView;
    private SearchView mSearchView;
    private TextView mNoResultsView;
    private TextView mNoGPSWarning;
    private TextView mGPSAccuracyWarning;
    private TextView mObjectRequiredTimer;
    private boolean mDoGPSLookup = false;
    private String mSearchKey = "";
    private long mMode = 0;

    private Config mConfig;

    private static Timer mTimer;
    private static Date timerStart;
    private final int mTimeout = 5;

    /**
     * Decremented on every timer tick, and a beep is allowed only once it drops below 1, after
     * which it is reset to 30, so beeps come about 30 ticks (seconds) apart.
     */
    private int mBeepCountDown = 0;
    private boolean mBeep = true;

    private Location lastLocation = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "CreateView");
        int viewId = R.layout.activity_search;
        View v = inflater.inflate(viewId, container, false);

        // Saved state wins over fragment arguments; "lookup_closest" is stored as a long 1 or 0
        // rather than a boolean.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("search"))
                mSearchKey = savedInstanceState.getString("search");
            if (savedInstanceState.containsKey("lookup_closest"))
                mDoGPSLookup = savedInstanceState.getLong("lookup_closest", 0) == 1;
            if (savedInstanceState.containsKey("mode"))
                mMode = savedInstanceState.getLong("mode");
        } else {
            Bundle args = getArguments();
            if (args != null) {
                if (args.containsKey("lookup_closest"))
                    mDoGPSLookup = args.getLong("lookup_closest", 0) == 1;
                if (args.containsKey("mode")) {
                    mMode = args.getLong("mode");
                }
            }
        }
        mListView = v.findViewById(R.id.listview_result);
        mSearchView = v.findViewById(R.id.searchbox);

        mNoResultsView = v.findViewById(R.id.txt_no_results);
        mNoResultsView.setVisibility(View.GONE);
        mGPSAccuracyWarning = v.findViewById(R.id.txt_warning_gps_accuracy);
        mGPSAccuracyWarning.setVisibility(View.GONE);

        TextView mObjectRequired = v.findViewById(R.id.txt_warning_object_required);
        mObjectRequiredTimer = v.findViewById(R.id.txt_timer_object_required);
        boolean timeout = timeoutForRequiredScan();
        // Both required-scan views stay visible only in mode 3 with the timeout setting enabled.
        if (mMode != 3 || timeout == false) {
            mObjectRequired.setVisibility(View.GONE);
            mObjectRequiredTimer.setVisibility(View.GONE);
        }

        mNoGPSWarning = v.findViewById(R.id.txt_warning_no_gps);
        mNoGPSWarning.setVisibility(View.GONE);

        if (mMode == 2) {
            v.findViewById(R.id.txt_select_for_report).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.txt_select_for_report).setVisibility(View.GONE);
        }


        // The search box is always set up first; the nearby lookup then refills the list with
        // nearby objects.
        showTextSearch();

        if (mDoGPSLookup)
            showClosest();

        // Any timer left by an earlier view is stopped here, otherwise two timers would tick and
        // beep together.
        if (mTimer != null) {
            mTimer.cancel();
        }

        // Captured once because the timer task runs on the timer's own thread and needs the
        // activity to post UI work and messages.
        final MainActivity activity = (MainActivity)getActivity();
        if (mMode == 3 && timeout) {

            // The static start time is set before scheduling, so the first tick does not read the
            // one left by an earlier view.
            timerStart = Calendar.getInstance().getTime();

            mTimer = new Timer();
            // A delay of 0 with a 1000 ms period makes the first tick run at once and the rest
            // every second.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTimerTick(activity);
                }
            }, 0, 1000);

            // Registers the timer cancel as this fragment's finish action, so whoever runs it
            // stops the countdown.
            setOnFinish(() -> {
                if (mTimer != null) {
                    mTimer.cancel();
                }
            });
        }

        return v;
    }

    /**
     * True only when the setting exists and its value is exactly "1"; a missing setting means no
     * timeout.
     */
    public boolean timeoutForRequiredScan() {
        Setting s = getRepository().getSetting("SETTING_REQUIRED_SCAN_TIMEOUT");
        return (s != null) ? s.getValue().equals("1") : false;
    }

    /**
     * Runs on the timer thread, so the text view is only touched inside runOnUiThread. Example:
     * 125000 ms after the start, idleTime is 475000, giving 7 minutes and 475 % 60 = 55 seconds,
     * shown as "07:55".
     */
    private void onTimerTick(MainActivity activity) {
        mBeepCountDown -= 1;
        TextView timerView = mObjectRequiredTimer;
        Date dateNow = Calendar.getInstance().getTime();

        // Falls back to the current time if no start was recorded, which makes the elapsed time 0
        // on this tick.
        if (timerStart == null) {
            timerStart = Calendar.getInstance().getTime();
        }

        long intMilis = dateNow.getTime() - timerStart.getTime();

        DecimalFormat m_format = new DecimalFormat("00");

        long idleTime = 600000 - intMilis; // 10 Min

        // Format idletime to view.
        String remainingText;
        // At one second or less, including negative values after ten minutes, the display is
        // pinned to "00:00".
        if (idleTime > 1000) {
            int minutes = Math.toIntExact((idleTime / (1000 * 60)) % 60);
            int seconds = Math.toIntExact((idleTime / 1000) % 60);

            remainingText = m_format.format(minutes) + ":" + m_format.format(seconds);

        } else {
            remainingText = "00:00";
        }

        activity.runOnUiThread(() -> {
            timerView.setText(remainingText);
            timerView.setVisibility(View.VISIBLE);
        });

        // Between five and ten minutes only the beep fires; past ten minutes the timer stops
        // itself and the activity logs out on the UI thread. Because the countdown is already
        // below 1 when five minutes pass, the first beep comes on that tick.
        if (intMilis > 300000) { // 5 Min
            Log.i(TAG, "Searchfragment timed out");
            if (intMilis > 600000) {
                mTimer.cancel();
                activity.runOnUiThread(() -> activity.logout(false, true, false, false, false, true));
            } else if (mBeep) {
                if (mBeepCountDown < 1) {
                    activity.SendMessageToService(SintomService.MSG_PLAY_OBJECT_REQUIRED_BEEP, 1, 0);
                    // 30 sec later.
                    mBeepCountDown = 30;
                }
            }
        }
    }

    /**
     * Also called again from setSearchResult when a nearby lookup finds nothing, which reinstalls
     * the same listeners and reopens the keyboard.
     */
    private void showTextSearch() {
        mGPSAccuracyWarning.setVisibility(View.GONE);
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    // Submitting always runs the search and drops focus so the keyboard can close.
                    public boolean onQueryTextSubmit(String query) {
                        showResults(query);
                        mSearchView.clearFocus();
                        return false;
                    }

                    // With interactive search off, typing does nothing until the text is cleared,
                    // which resets the list to its empty or nearby state.
                    public boolean onQueryTextChange(String newText) {
                        if (mConfig.getInteractiveSearch()) {
                            showResults(newText);
                        } else if (newText.isEmpty()) {
                            showResults(newText);
                        }
                        return false;
                    }
                });

        // Closing the box passes null, which showResults stores as the search key.
        mSearchView.setOnCloseListener(() -> {

            showResults(null);

            return false;
        });

        mSearchView.setFocusableInTouchMode(true);
        mSearchView.requestFocus();

        ((MainActivity) requireActivity()).showKeyboard(true, null);
        // Reruns the last query, restored from state or arguments, when the view is rebuilt.
        if (!mSearchKey.isEmpty())
            showResults(mSearchKey);
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "Detach");
        super.onDetach();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Create");
        setType(2);

        FragmentActivity activity = requireActivity();

        mConfig = Config.getInstance(activity.getApplicationContext());

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("search"))
                mSearchKey = savedInstanceState.getString("search");
            if (savedInstanceState.containsKey("lookup_closest"))
                mDoGPSLookup = savedInstanceState.getLong("lookup_closest") == 1;
            if (savedInstanceState.containsKey("mode"))
                mMode = savedInstanceState.getLong("mode");
        }
    }

    @Override
    public void onDestroy () {
        Log.i(TAG, "Destroy");
        getRepository().unregisterFromMessageBus(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only a SimpleCursorAdapter has a cursor to close; other adapters are left as they are.
        if (mListView != null && mListView.getAdapter() != null) {
            ListAdapter la = mListView.getAdapter();

            if (la instanceof SimpleCursorAdapter) {
                SimpleCursorAdapter sca = (SimpleCursorAdapter) la;
                if (sca.getCursor() != null) {
                    sca.getCursor().close();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false in mode 3 means the base back callback does not navigate away, so back
        // is blocked while an object scan is required.
        if (mMode == 3)
            return false;
        if (mListView != null && mListView.getAdapter() != null) {
            ListAdapter la = mListView.getAdapter();

            if (la instanceof SimpleCursorAdapter) {
                SimpleCursorAdapter sca = (SimpleCursorAdapter) la;
                if (sca.getCursor() != null) {
                    sca.getCursor().close();
                }
            }
        }
        return super.onBackPressed();
    }

    /**
     * Only reloads when the list is showing nearby objects and no text query is active.
     */
    public void refreshList() {
        if (mDoGPSLookup && mSearchKey.isEmpty()) {
            showClosest();
        }
    }

    public void locationUpdated(Location location) {
        // The new fix is compared with the location used for the last nearby load, since
        // lastLocation is only updated in showClosest.
        int newLocation = getRepository().isBetterLocation(location, lastLocation);

        // A result of 2 or more reloads the list when no text query is active, and only 3 also
        // rechecks the GPS warnings.
        if (newLocation >= 2) {
            if (mSearchKey == null || mSearchKey.isEmpty()) {
                showClosest();
            }

            if (newLocation == 3) {
                updateGPSAccuracyWarning();
            }
        }
    }

    private void showClosest() {

        // Keeps the location in effect for this load so later updates are judged against it.
        List<com.fenvelio.sintom.dao.Object> nearly_objects = getRepository().getObjectsNearBy(50);
        lastLocation = Repository.getLastKnownLocation();

        setSearchResult(nearly_objects, true);
    }


    private void updateGPSAccuracyWarning() {
        // If there is no known location, show the no-GPS warning.
        Location location = Repository.getLastKnownLocation();
        if (location == null) {
            mNoGPSWarning.setVisibility(View.VISIBLE);
            mGPSAccuracyWarning.setVisibility(View.GONE);
            return;
        }
        // Check accuracy.

        if (location.hasAccuracy() && location.getAccuracy() > SintomConstants.MAX_GPS_ACCURACY) {
            mGPSAccuracyWarning.setVisibility(View.VISIBLE);
            mNoGPSWarning.setVisibility(View.GONE);
        } else {
            mGPSAccuracyWarning.setVisibility(View.GONE);
            mNoGPSWarning.setVisibility(View.GONE);
        }
    }

    /**
     * gpsFilter is true only for nearby lookups; for an empty text-search result the no-results
     * view keeps whatever visibility it had.
     */
    private void setSearchResult(List<com.fenvelio.sintom.dao.Object> matches, boolean gpsFilter) {
        updateGPSAccuracyWarning();

        if (matches == null || matches.isEmpty()) {

            // Any existing adapter is assumed to be a SearchObjectAdapter and is emptied in place
            // instead of being replaced.
            SearchObjectAdapter adapter = (SearchObjectAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.clearItems();
                adapter.notifyDataSetChanged();
            }
            // An empty nearby lookup shows its own message and falls back to the text search box.
            if (gpsFilter) {
                mNoResultsView.setText(R.string.gps_no_objects_found);
                mNoResultsView.setVisibility(View.VISIBLE);
                showTextSearch();
            }


            return;
        } else {
            mNoResultsView.setVisibility(View.GONE);
        }

        // A missing setting or the literal value "null" leaves the distance option at 0; any other
        // value must parse as a decimal integer or parseInt throws.
        int keyDataUseDistance = 0;
        Setting s = getRepository().getSetting("SETTING_KEYDATA_USE_DISTANCE");
        if (s != null  && !"null".equals(s.getValue())) {
            keyDataUseDistance = Integer.parseInt(s.getValue());
        }
        SearchObjectAdapter adapter = new SearchObjectAdapter(getActivity(), R.layout.lv_search_result_item, matches, keyDataUseDistance);
        mListView.setAdapter(adapter);

        final MainActivity activity = (MainActivity) getActivity();
        // The row id from the adapter is what gets passed on, not the list position.
        mListView.setOnItemClickListener(
                (AdapterView<?> parent, final View view, int position, long id) -> onItemClick(activity, id));
    }

    private void showResults(String query) {
        Log.i(TAG,"Query: [" + query + "]");

        // The key is stored before the check, so clearing the box also clears the saved query.
        mSearchKey = query;
        if (query != null && !query.isEmpty()) {
            List<com.fenvelio.sintom.dao.Object> matches = getRepository().findObjectsAsList(query);
            setSearchResult(matches, false);
        } else {
            // An empty query shows nearby objects in lookup mode and otherwise empties the list.
            if (mDoGPSLookup) {
                showClosest();
            } else {
                Log.i("Search", "Empty search");
                SearchObjectAdapter adapter = (SearchObjectAdapter) mListView.getAdapter();
                if (adapter != null) {
                    adapter.clearItems();
                    adapter.notifyDataSetChanged();
                }
            }
            return;
        }
    }

    private void onItemClick(final MainActivity activity, final long id) {
        boolean restartTimer = false;
        activity.showKeyboard(false,null);
        // Mode 2 returns after posting its event. Mode 3 loads the object, switches to mode 1,
        // reports it through doGpsOk, stops the countdown and falls through. Every mode other than
        // 2 posts the detail event, and only mode 3 asks for the timer restart.
        switch ((int) mMode) {
            case 2:
                activity.getMessageBus().post(new FragmentChangeEvent(6, (int) id, true));
                return;
            case 3:
                ObjectDatasource ods = new ObjectDatasource(getRepository().getDatabase());
                com.fenvelio.sintom.dao.Object o = ods.getObject(id);
                setMode(1);
                activity.doGpsOk(o, true);
                if (mTimer != null) {
                    mTimer.cancel();
                }
                restartTimer = true;
                // No break
        }
        activity.getMessageBus().post(new ObjectDetailEvent(id, restartTimer));
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        outState.putString("search", mSearchKey);
        outState.putLong("lookup_closest", mDoGPSLookup ? 1 : 0);
        outState.putLong("mode", mMode);

        super.onSaveInstanceState(outState);
    }

    private Repository getRepository() {
        return Repository.getInstance(getContext());
    }

    public boolean getLookupClosest(){
        return mDoGPSLookup;
    }

    public long getMode() {
        return mMode;
    }
    public void setMode(long mode) {
        mMode = mode;
        // Copies the current state into the arguments bundle so a view recreated without saved
        // state reads the new mode.
        onSaveInstanceState(getArguments());
    }
}
