/*
 * Searches stored objects and lists the matches, optionally limited to one relation or one
 * location, and opens an object's detail screen when a row is tapped. The filter mode and its id
 * come from the saved state or the fragment arguments and set `mFilterType`; the header labels
 * show the relation and/or location being filtered on. Each search text change or submit goes
 * through `showResults`, which asks the repository for a cursor, wraps it in a new
 * `SimpleCursorAdapter` and closes the previous adapter's cursor. `onSaveInstanceState` writes
 * back the search text and the key for the active filter, so a recreated fragment restores the
 * same mode and query.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.Location;
import com.fenvelio.sintom.dao.Relation;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

public class ObjectFilterFragment extends SintomFragment {
    private static final String TAG = "ObjectFilterFragment";

    /**
     * Filter mode: 0 searches all objects, 1 limits to `mFilterObjectRelationId`, 2 limits to
     * `mFilterObjectLocationId`; any other value makes `showResults` clear the list.
     */
    private int mFilterType = 0;
    private long mFilterObjectRelationId = -1;
    private long mFilterObjectLocationId = -1;
    private SearchView mSearchView;
    private ListView mListView;
    /**
     * Last query passed to `showResults`, saved under "filter"; becomes null when the search box
     * is closed.
     */
    private String mSearchKey = "";
    /**
     * Set in `onAttach` and cleared in `onDestroy`, so it is usable from `onCreateView` through
     * the fragment's lifetime.
     */
    private Repository mRepository;
    private Config mConfig;

    public ObjectFilterFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "CreateView");
        setType(16);
        View view = inflater.inflate(R.layout.fragment_object_filter, container, false);

        // The relation key is checked first, so if both keys were present the relation filter
        // wins; `onSaveInstanceState` writes only the key of the active mode, so restore yields
        // the same mode.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("filter_object_relation_id")) {
                mFilterObjectRelationId = savedInstanceState.getLong("filter_object_relation_id");
                mFilterType = 1;
            } else if (savedInstanceState.containsKey("filter_object_location_id")) {
                mFilterObjectLocationId = savedInstanceState.getLong("filter_object_location_id");
                mFilterType = 2;
            }
        } else {
            Bundle extras = getArguments();
            if (extras.containsKey("filter_object_relation_id")) {
                mFilterObjectRelationId = extras.getLong("filter_object_relation_id");
                mFilterType = 1;
            } else if (extras.containsKey("filter_object_location_id")) {
                mFilterObjectLocationId = extras.getLong("filter_object_location_id");
                mFilterType = 2;
            }
        }

        TextView txtRelationName = view.findViewById(R.id.txtRelationName);
        TextView txtLocationName = view.findViewById(R.id.txtLocationName);
        // In mode 1 only the relation label is shown; in mode 2 both are shown, the relation being
        // looked up through the location's relation id. If a lookup returns null, the label keeps
        // its layout text.
        if (mFilterType == 1) {
            // Filter by relation
            txtLocationName.setVisibility(View.GONE);
            Relation relation = mRepository.getRelation(mFilterObjectRelationId);
            if (relation != null) {
                txtRelationName.setText(relation.getRelationNumber() + " " + relation.getRelationName());
            }
        } else if (mFilterType == 2) {
            com.fenvelio.sintom.dao.Location location = mRepository.getLocation(mFilterObjectLocationId);
            if (location != null) {
                txtLocationName.setText(location.getLocationNumber() + " " + location.getLocationName());

                Relation relation = mRepository.getRelation(location.getRelationId());
                if (relation != null) {
                    txtRelationName.setText(relation.getRelationNumber() + " " + relation.getRelationName());
                }
            }
        } else {
            // Everything
            txtRelationName.setVisibility(View.GONE);
            txtLocationName.setVisibility(View.GONE);
        }

        mListView = view.findViewById(R.id.listview_result);

        mSearchView = view.findViewById(R.id.searchbox);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // With interactive search every keystroke reruns the query; otherwise only an
                // emptied box does, which lists the results for "" again until the user submits.
                if (mConfig.getInteractiveSearch()) {
                    showResults(query);
                } else {
                    if (query.isEmpty()) {
                        showResults(query);
                    }
                }

                // Returning false leaves the `SearchView`'s own handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                showResults(query);
                // Clearing focus after submit lets the list, not the text field, hold focus.
                mSearchView.clearFocus();
                return false;
            }
        });

        // Closing the box passes null, which clears the list instead of running a query; returning
        // false keeps the default clear-and-collapse behaviour.
        mSearchView.setOnCloseListener(() -> {
            showResults(null);
            return false;
        });

        mSearchView.setFocusableInTouchMode(true);
        mSearchView.requestFocus();
        // `onCreate` has already restored `mSearchKey`, so a recreated fragment reruns its
        // previous query; a saved null key leaves the list empty.
        showResults(mSearchKey);

        return view;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        Log.i(TAG, "Attach");
        if (c instanceof Activity) {
            // `onAttach` runs before `onCreate` and `onCreateView`, so the repository is set
            // before `onCreateView` reads relations and locations.
            mRepository = ((MainActivity) c).getRepository();
        }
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
        // Loaded here because the query listener and `showResults` read it once the view exists.
        mConfig = Config.getInstance(getActivity().getApplicationContext());
        if (savedInstanceState != null) {
            mSearchKey = savedInstanceState.getString("filter");
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        mRepository = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Passing null to `changeCursor` closes the adapter's current cursor, so no query result
        // stays open after the view is gone.
        if (mListView != null) {
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.changeCursor(null);
            }
        }
        super.onDestroyView();
    }

    private void showResults(String query) {
        Log.i(TAG, "Query: [" + query + "]");
        this.mSearchKey = query;
        Cursor resultCursor;
        // A null query clears the adapter and releases its cursor; an empty string is still sent
        // to the repository as a real query.
        if (query == null) {
            // Clear result list
            Log.i("Search", "Empty search");
            SimpleCursorAdapter adapter = (SimpleCursorAdapter) mListView.getAdapter();
            if (adapter != null) {
                adapter.changeCursor(null);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (mFilterType == 0) {
                // Show all items
                resultCursor = mRepository.findObjects(query);
            } else if (mFilterType == 1) {
                // Modes 1 and 2 use the same repository call, which receives the mode itself to
                // know whether the id is a relation or a location id.
                resultCursor = mRepository.filterObjects(query, mFilterType, mFilterObjectRelationId);
            } else if (mFilterType == 2) {
                resultCursor = mRepository.filterObjects(query, mFilterType, mFilterObjectLocationId);
            } else {
                resultCursor = null;
            }

            if (resultCursor != null) {
                Log.i("Search", "Resultcount: " + resultCursor.getCount());
                // Define a projection that specifies which columns from the database
                // you will actually use after this query.
                String[] mProjection = new String[]{
                        "object_name",
                        "object_number",
                        "location_name",
                        "location_number",
                        "relation_name",
                        "relation_number",
                };

                // Paired by index with `mProjection`: column i is bound to view i, e.g.
                // "location_number" at index 3 goes into `sr_location_number`; both arrays must
                // keep the same length and order.
                int[] mTarget = new int[]{
                        R.id.sr_object_name,
                        R.id.sr_object_number,
                        R.id.sr_location_name,
                        R.id.sr_location_number,
                        R.id.sr_relation_name,
                        R.id.sr_relation_number
                };

                SimpleCursorAdapter mAdapter = new SimpleCursorAdapter(
                        getActivity(),
                        R.layout.lv_search_result_item,
                        resultCursor,
                        mProjection,
                        mTarget,
                        SimpleCursorAdapter.FLAG_AUTO_REQUERY
                );

                // The old adapter's cursor is closed before the new adapter replaces it, so each
                // search keeps only one result cursor open.
                SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) mListView.getAdapter();
                if (oldAdapter != null) {
                    oldAdapter.changeCursor(null);
                }
                mListView.setAdapter(mAdapter);

                final MainActivity activity = (MainActivity) getActivity();
                mListView.setOnItemClickListener((parent, view, position, id) -> {
                    activity.showKeyboard(false, null);
                    // `id` is the row id the cursor adapter takes from the result's `_id` column;
                    // it is passed on as the object to show.
                    activity.activateFragment(3, (int) id, true);
                });
            } else {
                // Clear result list
                SimpleCursorAdapter adapter = (SimpleCursorAdapter) mListView.getAdapter();
                if (adapter != null) {
                    adapter.changeCursor(null);
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Called before the view is destroyed; the filter key is written only for modes 1 and 2,
        // so mode 0 restores as "everything".
        outState.putString("filter", mSearchKey);
        if (mFilterType == 1) {
            outState.putLong("filter_object_relation_id", mFilterObjectRelationId);
        } else if (mFilterType == 2) {
            outState.putLong("filter_object_location_id", mFilterObjectLocationId);
        }
        super.onSaveInstanceState(outState);
    }
}
