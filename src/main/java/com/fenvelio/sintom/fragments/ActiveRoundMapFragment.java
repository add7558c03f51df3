/*
 * Shows a map of the round planned under mPlannedRoundId, with one marker per history entry of its
 * current round and one marker for the device position. onAttach takes the repository and message
 * bus from MainActivity and subscribes, so LocationChangedEvent moves the own marker. onCreateView
 * reads the planned round id and calls accquireMap, which requests the map from the child
 * SupportMapFragment asynchronously. When the map arrives, onMapReady sets up info-window clicks
 * and calls updateMap, which builds the markers, places the own marker and centres the camera.
 * mMarkers links each history marker to an object id, so clicking its info window opens that
 * object through MainActivity.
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.bus.Subscribe;
import com.fenvelio.sintom.classes.Config;
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.LocationChangedEvent;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActiveRoundMapFragment extends SintomFragment implements OnMapReadyCallback {
    private static final String TAG = "ActiveRoundMapFragment";

    private Repository mRepository;
    private Bus mBus;

    private View mFragmentView;
    private SupportMapFragment mMapFragment = null;
    private GoogleMap mMap;
    private List<Marker> mObjectMarkers = null;
    private Marker mMyMarker;
    private String mDisplayName;
    private long mPlannedRoundId;
    private List<ActiveRoundHistory> mHistory = null;
    /**
     * Keyed by map marker id, holding the history entry's object id. Only history markers are
     * added, so the own marker never matches in the info-window listener.
     */
    private final HashMap<String, Integer> mMarkers = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier onCreateView is detached from its old parent before the
        // field is replaced. If inflation throws InflateException, that old view, or null, is
        // returned instead.
        if (mFragmentView != null) {
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null)
                parent.removeView(mFragmentView);
        }
        try {
            mFragmentView = inflater.inflate(R.layout.active_round_map_fragement, container, false);
        } catch (InflateException e) {
            //Do nothing
        }

        // Saved state wins over arguments. If the key is missing from whichever source is used,
        // the id stays 0.
        mPlannedRoundId=0;
        if (savedInstanceState != null) {
            //Now get the state from the savedInstanceState
            if (savedInstanceState.containsKey("planned_round_id"))
                mPlannedRoundId = savedInstanceState.getLong("planned_round_id");
        } else {
            Bundle args = getArguments();
            if (args != null && args.containsKey("planned_round_id"))
                mPlannedRoundId = args.getLong("planned_round_id");
        }

        // The map only arrives later in onMapReady. At this point it just starts the request.
        accquireMap();

        return mFragmentView;
    }

    /**
     * Falls back to the repository's last known location when none is passed, and returns with no
     * change if neither exists. The own marker is created once and only moved after that. This
     * returns with no change until onMapReady has set mMap, since accquireMap only requests the map
     * asynchronously.
     */
    public void setCurrentPosition(Location currentPosition) {
        accquireMap();
        LatLng mapPosition = null;
        if (currentPosition != null) {
            mapPosition = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
        } else {
            currentPosition = Repository.getLastKnownLocation();
            if (currentPosition != null) {
                mapPosition = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());
            }
        }
        if (mapPosition == null || mMap == null) return;

        if (mMyMarker == null) {
            mMyMarker = mMap.addMarker(new MarkerOptions()
                    .position(mapPosition)
                    .title(mDisplayName)
                    .icon(BitmapDescriptorFactory.
                            fromResource(R.drawable.marker100)));
        } else {
            mMyMarker.setPosition(mapPosition);
        }
    }

    @Subscribe
    public void locationChanged(LocationChangedEvent event) {
        // A null event is ignored. A null location inside the event falls back to the last known
        // location in setCurrentPosition.
        if (event == null) return;
        setCurrentPosition(event.location);
    }


    public com.fenvelio.sintom.dao.Object getCurrentObject() {
        // The planned round id is passed to getObject as it is.
        return mRepository.getObject(mPlannedRoundId);
    }

    public void findObject() {
        // Only requests the map again. Once mMap is set, this does nothing.
        accquireMap();
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.i(TAG, "Attach");
        // The host must be MainActivity, otherwise this cast throws ClassCastException. The bus
        // registration is undone in onDetach.
        MainActivity main = (MainActivity)context;
        mRepository = main.getRepository();
        mBus = main.getMessageBus();
        mBus.register(this);
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "Detach");
        mRepository = null;
        // Guarded so a detach without a registered bus does not call unregister.
        if (mBus != null){
            mBus.unregister(this);
            mBus = null;
        }
        super.onDetach();
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Create");
        // Passes 13, the same value getType returns.
        setType(13);

        Bundle args = getArguments();
        // With no arguments, the id keeps its previous value. onCreateView sets it again from
        // saved state or arguments.
        if (args != null) {
            if (args.containsKey("planned_round_id"))
                mPlannedRoundId = args.getLong("planned_round_id");
            else
                mPlannedRoundId=0;
        }
        // Resetting both forces the next accquireMap to look up the child map fragment again.
        mMap = null;
        mMapFragment = null;
        Config config = Config.getInstance(getActivity().getApplicationContext());
        mDisplayName = config.getDisplayName();

    }

    /**
     * Returns at once when markers already exist, so later calls from onMapReady add no
     * duplicates. The task is run directly on the calling thread and needs mMap set. If there is
     * no current round or no history, mObjectMarkers stays null, so a later call tries again.
     */
    public void CreateMapMarkers(){
        if (mObjectMarkers != null) return;
        Runnable task = () -> {
            CurrentRound round = mRepository.getCurrentRoundFromPlannedRoundId(mPlannedRoundId);
            if (round == null) return;
            mHistory = (mRepository.getActiveRoundHistory(round.getId()));
            if (mHistory == null) return;

            mObjectMarkers = new ArrayList<>();
            // Cleared so ids from earlier markers do not survive a rebuild.
            mMarkers.clear();
            LatLng point;
            Marker marker;
            for (ActiveRoundHistory history : mHistory) {
                point = new LatLng(history.getLatitude(), history.getLongitude());
                marker = mMap.addMarker(new MarkerOptions()
                        .position(point)
                        .title(history.getRelationName() + " / " + history.getLocationName() + "\r\n" + history.getObjectNumber() + " " + history.getObjectName())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.objectmarker100)));
                mObjectMarkers.add(marker);
                // The object id is narrowed to int. The listener in onMapReady reads it back by
                // marker id.
                mMarkers.put(marker.getId(), (int) history.getObjectId());
            }
        };
        task.run();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

        // Read back in onCreateView when the fragment is recreated.
        savedInstanceState.putLong("planned_round_id", mPlannedRoundId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        if (mMap != null) {
            mMap.clear();
        }
        mMap = null;
        mMapFragment = null;
        super.onDestroy();
    }

    /**
     * Does nothing once the map is set. If the child fragment is not found, the next call retries
     * the lookup. Each call made before the map arrives issues another getMapAsync, so onMapReady
     * can run more than once.
     */
    private void accquireMap() {
        if (mMap == null) {
            if ( mMapFragment == null) {
                mMapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.roundmapfragment));
            }
            if (mMapFragment != null) {
                mMapFragment.getMapAsync(this);
            }
        }

    }

    private void updateMap() {
        // The repository is null after onDetach, and the markers need it.
        if (mMap == null || mRepository == null) return;
        CreateMapMarkers();
        // Places the own marker. The camera then moves only when a last known location exists,
        // centred there at zoom level 15.
        setCurrentPosition(Repository.getLastKnownLocation());
        Location currentPosition = Repository.getLastKnownLocation();
        if (currentPosition == null) return;
        LatLng mapPosition = new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude());

        //Move map and zoom to the current position
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition,15));
    }

    /**
     * Fits the camera around every object marker plus the last known position, with 120 pixels of
     * padding. Example: three markers and a location give bounds over four points. With a location
     * but no markers, the bounds shrink to that one point.
     */
    public void zoomBounds() {
        if (mMap == null) return;
        if (mObjectMarkers == null) return;


        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : mObjectMarkers){
            builder.include(marker.getPosition());
        }

        Location currentPosition = Repository.getLastKnownLocation();
        if (currentPosition != null) {
            builder.include(new LatLng(currentPosition.getLatitude(), currentPosition.getLongitude()));
        } else if (mObjectMarkers.isEmpty()) {
            // Nothing to fit the camera to
            return;
        }
        LatLngBounds bounds  = builder.build();
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 120);
        mMap.moveCamera(cu);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        // The activity is captured once, when the map becomes ready, and the click listener uses
        // it later.
        final MainActivity mainActivity = (MainActivity)getActivity();
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(@NonNull Marker marker) {
                if (!mMarkers.containsKey(marker.getId())) return;
                int rid = mMarkers.get(marker.getId());
                // Only positive ids are followed. The id is resolved through getObjectByRid, and
                // that object's own id is passed to activateFragment.
                if (rid>0){
                    long oid = mRepository.getObjectByRid(rid).getId();
                    mainActivity.activateFragment(3, (int)oid, true);
                }
            }
        });
        // Runs only after mMap is assigned, because updateMap returns early while it is null.
        updateMap();
    }

    @Override
    public int getType() {
        return 13;
    }
}
