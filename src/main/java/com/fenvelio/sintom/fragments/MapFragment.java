package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.LocationChangedEvent;
import com.fenvelio.sintom.tools.Log;

public class MapFragment extends SintomFragment implements OnMapReadyCallback {

    private static final String TAG = "MapFragment";

    private Config mConfig;
    private Repository mRepository;

    private long mObjectId;
    private LatLng mObjectCoordinates;
    private String mDisplayName;

    // Used for events
    private Bus mBus;

    private GoogleMap mMap;
    private SupportMapFragment mMapFragment = null;
    private Marker mObjectMarker;
    private Marker mMyMarker;

    private View mFragmentView;

    public MapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        Log.i(TAG, "CreateView");

        // Detach a previously created view from its old parent
        if (mFragmentView != null) {
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null)
                parent.removeView(mFragmentView);
        }

        // Inflate the view
        try {
            // If inflation throws, mFragmentView keeps the view from the previous call, or null on
            // the first call. That value is what gets returned.
            mFragmentView = inflater.inflate(R.layout.map_fragment, container, false);
        } catch (InflateException ignored) {
        }

        // Get the object id
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey("object_id"))
                mObjectId = savedInstanceState.getLong("object_id");
            else
                mObjectId = 0;
        }

        accquireMap();

        return mFragmentView;
    }

    // Show the current location
    public void setCurrentPosition(Location location) {

        // Accquire the map
        accquireMap();

        // Map not ready yet
        if (mMap == null)
            return;

        LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());

        // The first fix creates the marker and later fixes only move it. onCreate and onDestroy
        // reset it to null.
        if (mMyMarker == null) {

            // Create marker
            mMyMarker = mMap.addMarker(new MarkerOptions().position(myLocation).title(mDisplayName).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker100)));

            return;
        }

        // Move the marker
        mMyMarker.setPosition(myLocation);
    }

    // New current location
    @Subscribe
    public void locationChanged(LocationChangedEvent event) {

        // Got null?
        if (event == null)
            return;

        // Update view
        setCurrentPosition(event.location);
    }

    // Get the currently selected object
    public com.fenvelio.sintom.dao.Object getCurrentObject() {

        // This fetches from the repository on every call, without any caching.
        return mRepository.getObject(mObjectId);
    }

    // Called when there is a new (potential) object id
    public void findObject() {

        // Accquire the map
        accquireMap();

        if (mMap != null) {

            com.fenvelio.sintom.dao.Object object = mRepository.getObject(mObjectId);

            // Got object?
            if (object != null) {

                LatLng latlon = new LatLng(object.getLatitude(), object.getLongitude());
                // Zoom level 18, animated over 2000 ms. updateMap jumps to the same zoom without
                // animation.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlon, 18), 2000, null);
            }
        }
    }

    // Called when the fragment is first attached to its context
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i(TAG, "Attach");

        if (context instanceof Activity) {
            MainActivity mainActivity = (MainActivity) context;

            // Get access to the underlying repository
            mRepository = mainActivity.getRepository();

            mBus = mainActivity.getMessageBus();
            mBus.register(this);
        }
    }

    // Called when the fragment is no longer attached to its context
    @Override
    public void onDetach() {

        Log.i(TAG, "Detach");

        mRepository = null;

        // Get rid of bus
        if (mBus != null) {
            // Pairs with the register call in onAttach. Without it, the bus would keep delivering
            // location events to a detached fragment.
            mBus.unregister(this);
            mBus = null;
        }

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i(TAG, "Create");

        // Set fragment type
        setType(4);

        // Extract the potential object id
        Bundle args = getArguments();
        if (args != null) {

            if (args.containsKey("object_id"))
                mObjectId = args.getLong("object_id");
            else
                mObjectId = 0;
        }

        mMap = null;
        mMapFragment = null;
        mObjectMarker = null;
        mMyMarker = null;

        // Get the configuration
        mConfig = Config.getInstance(getActivity().getApplicationContext());

        mDisplayName = mConfig.getDisplayName();

    }

    // Saving fragment
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Same key that onCreateView reads back.
        outState.putLong("object_id", mObjectId);

        super.onSaveInstanceState(outState);
    }

    // Called on exit
    @Override
    public void onDestroy() {

        Log.i(TAG, "Destroy");

        // Clearing removes the object marker and the position marker from the map before the
        // references are dropped.
        if (mMap != null) {
            mMap.clear();
        }

        mMap = null;
        mMapFragment = null;
        mObjectMarker = null;
        mMyMarker = null;

        super.onDestroy();
    }

    /**
     * Until onMapReady has stored the map, each call asks for it again and mMap stays null.
     * Callers have to tolerate a null map.
     */
    private void accquireMap() {

        // Already have a map?
        if (mMap != null)
            return;

        if (mMapFragment == null) {

            // This is null until the child map fragment with this id exists. The lookup is retried
            // on the next call.
            mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapfragment);
        }

        if (mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Already stored by an earlier callback
        if (mMap != null)
            return;

        // Store current map
        mMap = googleMap;

        // Update map
        updateMap();
    }

    private void updateMap() {

        if (mRepository == null)
            return;

        com.fenvelio.sintom.dao.Object object = mRepository.getObject(mObjectId);

        // Got object?
        if (object != null) {

            // Get the location for this object
            mObjectCoordinates = new LatLng(object.getLatitude(), object.getLongitude());

            if (mMap != null) {

                // And center the map at the object location
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mObjectCoordinates, 18));

                // Add the object marker
                mObjectMarker = mMap.addMarker(new MarkerOptions().position(mObjectCoordinates).title(object.toString()).icon(BitmapDescriptorFactory.fromResource(R.drawable.objectmarker100)));
                mObjectMarker.showInfoWindow();
            }
        }
    }
}
