/*
 * Shows a Google map with a marker for the user's own position and, once per loaded location,
 * markers for objects the repository finds near it. Positions arrive from the fragment arguments
 * when the view is created, and later from LocationChangedEvent on the bus, which is joined in
 * onAttach and left in onDetach. The map comes asynchronously through getMapAsync and onMapReady,
 * so each positioning method first calls accquireMap and returns early while mMap is still null.
 * The flags mInitialView, mSetCameraPosition and mDataLoaded decide whether an update animates and
 * zooms, jumps the camera once or leaves it alone, and whether nearby objects get loaded.
 */
package com.fenvelio.sintom.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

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

import java.util.List;

public class CurrentLocationFragment extends SintomFragment implements OnMapReadyCallback {

	private static final String TAG = "CurrentLocationFragment";
	private String mDisplayName;
	private GoogleMap mMap = null;
	private SupportMapFragment mMapFragment = null;
	private Marker mMyMarker;
	private View mFragmentView;
	private Repository mRepository;
	private Bus mBus;
	/**
	 * Stays true until the first update that reaches a ready map; that update animates to zoom 18.
	 * onCreate only reads it.
	 */
	private boolean mInitialView = true;
	/**
	 * Asks for one camera jump with no zoom change on the next update that reaches the map. It is
	 * set when arguments supply a location, and in onCreate once the initial zoom has already run.
	 */
	private boolean mSetCameraPosition = false;
    private Location mCurrentLocation = null;
    /**
     * Stops repeated location events from adding the object markers again. It is reset when
     * arguments supply a location.
     */
    private boolean mDataLoaded = false;

	public CurrentLocationFragment() {
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.i(TAG, "CreateView");

		// If inflation below throws, the previous view is kept and returned. A view that still has
		// a parent can't be added to a new container, so it is detached first.
		if (mFragmentView != null) {
			final ViewGroup parent = (ViewGroup) mFragmentView.getParent();
			if (parent != null)
				parent.removeView(mFragmentView);
		}

		try {
			mFragmentView = inflater.inflate(R.layout.current_location_fragment, container, false);
		} catch (final InflateException ignored) {
		}

		// mMap may still be null here. In that case setCurrentPosition only stores the location,
		// and the markers wait for the next location event.
		accquireMap();

		final Bundle bundle = getArguments();
		if (bundle != null) {
			Log.i(TAG, "Get last known location from instance state");

			mCurrentLocation = bundle.getParcelable("last_known_location");
			mSetCameraPosition = true;
            mDataLoaded = false;
			setCurrentPosition(mCurrentLocation);
		}

		bindClickHandlers(mFragmentView);

		return mFragmentView;
	}

	private void bindClickHandlers(final View view) {
		view.findViewById(R.id.btn_currentlocation_me).setOnClickListener(v -> findMe());
	}

	@Override
	public void onAttach(@NonNull final Context activity) {
		super.onAttach(activity);
		Log.i(TAG, "Attach");

		final MainActivity mainActivity = (MainActivity) activity;
		mRepository = mainActivity.getRepository();
		mBus = mainActivity.getMessageBus();
		mBus.register(this);
	}

	/**
	 * Called by the bus for each location update while this fragment is registered.
	 */
	@Subscribe
	public void locationChanged(final LocationChangedEvent event) {
		if (event != null) {
			setCurrentPosition(event.location);
		}
	}

	@Override
	public void onDetach() {
        Log.i(TAG, "Detach");

		if (mBus != null) {
			mBus.unregister(this);
			mBus = null;
		}

		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i(TAG, "Create");

		setType(5);

		final Config config = Config.getInstance(getActivity().getApplicationContext());
		mDisplayName = config.getDisplayName();
		mMap = null;
		mMyMarker = null;
		mMapFragment = null;
		// On re-creation after the first zoom has run, the next update recentres the camera once
		// instead of animating again.
		mSetCameraPosition = !mInitialView;
	}

	@Override
	public void onDestroy() {
        Log.i(TAG, "Destroy");

        mRepository = null;

		if (mMap != null)
		    mMap.clear();

		mMap = null;
		mMyMarker = null;
		mMapFragment = null;

		super.onDestroy();
	}

	private void accquireMap() {
		// Ask for the map only until onMapReady has delivered it. The map fragment is in this
		// fragment's layout, so it is looked up in the child manager.
		if (mMap == null) {
			SupportMapFragment supportMapFragment;
			if (mMapFragment != null) {
				supportMapFragment = mMapFragment;
			}
			else {
				supportMapFragment = (SupportMapFragment) getChildFragmentManager()
						.findFragmentById(R.id.currentlocationfragment);
				mMapFragment = supportMapFragment;
			}

			if (supportMapFragment != null)
				supportMapFragment.getMapAsync(this);
		}
	}

	/**
	 * Recentres without animation and keeps the current zoom level. It does nothing until both the
	 * map and a location exist.
	 */
	public void setCameraPosition(final Location location) {
		accquireMap();

		if (location == null || mMap == null)
			return;

		final LatLng latLog = new LatLng(location.getLatitude(), location.getLongitude());
		mMap.moveCamera(CameraUpdateFactory.newLatLng(latLog));
	}

	/**
	 * Animates over 2000 ms to zoom 18 on the last stored location. Before the first location
	 * event or before onMapReady it does nothing.
	 */
	public void findMe() {
		accquireMap();

		if (mMap == null || mCurrentLocation == null) {
			return;
		}

		final LatLng latLog = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
		final float zoom = 18f;

		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLog, zoom), 2000, null);
	}

    public void setCurrentPosition(final Location location) {
		if (location == null)
			return;

        // The location is stored before the map check, so findMe can use it once the map arrives.
        mCurrentLocation = location;

		accquireMap();
		if (mMap == null)
			return;

		LatLng latLog = new LatLng(location.getLatitude(), location.getLongitude());

		// The own marker is created only once, titled with the configured display name, and is
		// moved on later updates.
		if (mMyMarker == null) {
			mMyMarker = mMap.addMarker(new MarkerOptions()
					.position(latLog)
					.title(mDisplayName)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker100)));
			mMyMarker.showInfoWindow();
		}
		else {
			mMyMarker.setPosition(latLog);
		}

		// The first update animates and zooms. Later updates move the camera only when
		// mSetCameraPosition is set, for example after arguments are read. Otherwise the marker
		// moves but the camera stays put.
		if (mInitialView) {
			final float zoom = 18f;

			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLog, zoom), 2000, null);
			mInitialView = false;
		}
		else if (mSetCameraPosition) {
			setCameraPosition(location);
			mSetCameraPosition = false;
		}

		// A null result adds no markers, but the flag is still set, so the query is not repeated
		// for later updates.
		if (!mDataLoaded) {
			final List<com.fenvelio.sintom.dao.Object> objects = mRepository.findObjectsAtCoordinates(location.getLatitude(), location.getLongitude(), 15000, 30);
			if (objects != null) {
				for (final com.fenvelio.sintom.dao.Object object : objects) {
					latLog = new LatLng(object.getLatitude(), object.getLongitude());
					final Marker marker = mMap.addMarker(new MarkerOptions()
							.position(latLog)
							.title(object.toString())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.objectmarker100)));
					marker.showInfoWindow();
				}
			}

            mDataLoaded = true;
		}
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// Only stores the map. Markers for a location stored earlier appear with the next call to
		// setCurrentPosition.
		mMap = googleMap;
	}

}
