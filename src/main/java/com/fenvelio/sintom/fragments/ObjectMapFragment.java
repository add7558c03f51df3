/*
 * Shows a map with the user's own marker and markers for nearby objects from the repository, and
 * opens another fragment when an object's info window is tapped. Positions arrive from the message
 * bus or from onMapReady. setCurrentPosition moves the own marker and camera, and after a move of
 * at least 25 m it posts a reload that adds markers for newly found objects and removes markers
 * for objects no longer returned. currentObjects and objectMarkers (keyed by rid) and mMarkers
 * (marker id to rid) are updated together on every add and remove. Until the asynchronous map
 * arrives, position updates only retry getting the map.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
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
import com.fenvelio.sintom.dao.ActiveRoundHistory;
import com.fenvelio.sintom.dao.CurrentRound;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.events.LocationChangedEvent;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectMapFragment extends SintomFragment
        implements OnMapReadyCallback {
    private static final String TAG = "ObjectMapFragment";
    private View mFragmentView;
    private SupportMapFragment mMapFragment = null;
    private GoogleMap mMap;
    private Marker mMyMarker;
    private Location mCurrentLocation = null;
    /**
     * Marker for each shown object, keyed by rid cast to int; the reload uses it to take a marker
     * off the map when its object drops out of range.
     */
    private final Map<Integer, Marker> objectMarkers = new HashMap<>();
    /**
     * Objects that currently have a marker. A rid found here is not re-added or updated on later
     * reloads.
     */
    private final Map<Integer, com.fenvelio.sintom.dao.Object> currentObjects = new HashMap<>();
    /**
     * Maps a marker's id to the object rid so the info window click handler can find the object;
     * the own marker is never put here.
     */
    private final HashMap<String, Integer> mMarkers = new HashMap<>();
    private long mObjectId;
    private String mDisplayName;
    private Bus mBus;
    private Repository mRepository;

    public ObjectMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "CreateView");
        // A view left from an earlier call is detached from its parent before a new one is
        // inflated.
        if (mFragmentView != null) {
            ViewGroup parent = (ViewGroup) mFragmentView.getParent();
            if (parent != null)
                parent.removeView(mFragmentView);
        }
        // If inflation throws, the exception is swallowed and the previous mFragmentView, possibly
        // null, is returned.
        try {
            mFragmentView = inflater.inflate(R.layout.object_map_fragment, container, false);
        } catch (InflateException ignored) {
        }

        accquireMap();

        return mFragmentView;
    }

    public void setCurrentPosition(Location aLocation) {
        accquireMap();
        if (aLocation != null) {
            LatLng lMyPositionLatLng = new LatLng(aLocation.getLatitude(), aLocation.getLongitude());
            if (mMap != null) {
                // With no object markers tracked, the map is wiped and the own marker and last
                // reload point are reset. This forces a new own marker, a zoom and a reload below,
                // which is what happens on the first fix.
                if (currentObjects.isEmpty() && mMarkers.isEmpty()) {
                    mMap.clear();
                    mMyMarker = null;
                    mCurrentLocation = null;
                }

                // Only a newly created own marker sets zoom 16; later fixes just pan, so a zoom
                // the user picked is kept.
                boolean newmarker = (mMyMarker == null);
                if (newmarker) {
                    mMyMarker = mMap.addMarker(new MarkerOptions()
                            .position(lMyPositionLatLng)
                            .title(mDisplayName)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker100)));
                } else {
                    mMyMarker.setPosition(lMyPositionLatLng);
                }

                mMap.moveCamera(newmarker ? CameraUpdateFactory.newLatLngZoom(lMyPositionLatLng, 16f) : CameraUpdateFactory.newLatLng(lMyPositionLatLng));

                // Nearby objects are only reloaded after moving at least 25 metres
                Location curloc = mCurrentLocation;
                // mCurrentLocation is the point of the last reload, not the last fix. Example:
                // reload at A, next fix 10 m from A returns here; a fix 30 m from A is stored and
                // reloads. Small steps therefore add up until 25 m from A.
                if (!(curloc != null && curloc.distanceTo(aLocation) < 25)) {
                    mCurrentLocation = aLocation;
                } else {
                    return;
                }

                final LatLng llong = lMyPositionLatLng;
                // The reload is posted to the calling thread's looper and runs after this method
                // returns, using the position captured in llong.
                new Handler().post(() -> {
                    // onDetach clears mRepository, so it is fetched again from the host activity;
                    // with no activity the reload is dropped.
                    if (mRepository == null) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null)
                            mRepository = activity.getRepository();
                    }

                    if (mRepository == null)
                        return;

                    // Search distance defaults to 150 when the setting is absent or holds the text
                    // "null"; any other value goes through parseInt, which throws on non-numeric
                    // text.
                    int search_distance = 150;
                    Setting ssearchdistance = mRepository.getSetting("SETTING_KEYDATA_USE_DISTANCE");
                    if (ssearchdistance != null && !"null".equals(ssearchdistance.getValue()))
                        search_distance = Integer.parseInt(ssearchdistance.getValue());

                    List<com.fenvelio.sintom.dao.Object> objects = mRepository.findObjectsAtCoordinates(llong.latitude, llong.longitude, search_distance, 100);
                    // A null result returns here, so existing object markers stay on the map.
                    if (objects == null)
                        return;

                    // Collects the rids from the active round's history; it stays empty when no
                    // planned round id above zero exists.
                    List<Integer> roundobjects = new ArrayList<>();

                    if (mRepository.GetCurrentPlannedRoundId() > 0) {
                        CurrentRound cr = mRepository.getCurrentRoundFromPlannedRoundId(mRepository.GetCurrentPlannedRoundId());
                        if (cr != null) {
                            List<ActiveRoundHistory> rhistory = mRepository.getActiveRoundHistory(cr.getId());
                            if (rhistory != null) {
                                for (ActiveRoundHistory rh : rhistory) {
                                    roundobjects.add((int) rh.getObjectId());
                                }
                            }
                        }
                    }

                    // During a planned round only objects of that round are shown
                    for(com.fenvelio.sintom.dao.Object obj : objects) {
                        if (mRepository.GetCurrentPlannedRoundId() > 0 && !roundobjects.contains((int) obj.getRid()))
                            continue;

                        // Only objects not yet shown get a marker; each new object is entered in
                        // all three maps.
                        if (!currentObjects.containsKey((int) obj.getRid())) {
                            currentObjects.put((int) obj.getRid(), obj);

                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(obj.getLatitude(), obj.getLongitude()))
                                    .title(obj.getObjectName())
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.objectmarker100)));

                            objectMarkers.put((int) obj.getRid(), marker);
                            mMarkers.put(marker.getId(), (int) obj.getRid());

                            Log.i("OBJECT ADDED", obj.getLatitude() + ", " + obj.getLongitude() + " : " + obj.getObjectName() + ", dist: " + obj.getDistanceToReference());
                        }
                    }

                    // Remove markers of objects that are no longer in range
                    List<Integer> objectstodelete = new ArrayList<>();
                    // Keys are gathered and removed from currentObjects after the loop, since
                    // removing while iterating its entry set would throw
                    // ConcurrentModificationException. The presence check runs against the full
                    // query result, including objects the round filter skipped.
                    for(Map.Entry<Integer, com.fenvelio.sintom.dao.Object> eobj : currentObjects.entrySet()) {
                        boolean objectexists = false;
                        for (com.fenvelio.sintom.dao.Object obj : objects) {
                            if (obj.getRid() == eobj.getKey()) {
                                objectexists = true;
                                break;
                            }
                        }

                        if (!objectexists) {
                            objectstodelete.add(eobj.getKey());

                            // The marker id is removed from mMarkers before the marker leaves the
                            // map, so a later info window click cannot resolve to a dropped
                            // object.
                            Marker oldmarker = objectMarkers.get(eobj.getKey());
                            if (oldmarker != null) {
                                mMarkers.remove(oldmarker.getId());
                                oldmarker.remove();
                            }

                            objectMarkers.remove(eobj.getKey());
                        }
                    }

                    for(int odel : objectstodelete) {
                        currentObjects.remove(odel);
                    }
                });
            }
        }
    }

    /**
     * Called through the message bus this fragment registers with in onAttach; a null event is
     * ignored.
     */
    @Subscribe
    public void locationChanged(LocationChangedEvent aEvent) {
        if (aEvent != null) {
            setCurrentPosition(aEvent.location);
        }

    }

    /**
     * Uses mRepository, which is set in onAttach and nulled in onDetach, so this works only while
     * attached.
     */
    public com.fenvelio.sintom.dao.Object getCurrentObject() {
        return mRepository.getObject(mObjectId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "Attach");
        // Any Activity host is cast to MainActivity, so the host must be a MainActivity or the
        // cast throws.
        if (context instanceof Activity) {
            MainActivity activity = (MainActivity) context;
            mRepository = activity.getRepository();
            mBus = activity.getMessageBus();
            mBus.register(this);

            accquireMap();
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "Detach");

        // Unregistering stops bus deliveries to a detached fragment; nulling guards against a
        // second unregister.
        if (mBus != null) {
            mBus.unregister(this);
            mBus = null;
        }

        mRepository = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Create");
        setType(14);

        long object_id = 0;
        Bundle args = getArguments();
        // mObjectId comes only from the arguments; the value written in onSaveInstanceState is not
        // read back here.
        if (args != null) {
            if (args.containsKey("object_id"))
                object_id = args.getLong("object_id");

            mObjectId = object_id;
        }

        // Map references start empty; onMapReady fills mMap once the child map fragment delivers
        // it.
        mMap = null;
        mMapFragment = null;
        mMyMarker = null;

        Config config = Config.getInstance(getActivity().getApplicationContext());
        // The display name becomes the title of the own position marker.
        mDisplayName = config.getDisplayName();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("object_id", mObjectId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        // Markers are cleared from the map before references are dropped.
        if (mMap != null) {
            mMap.clear();
        }

        mMap = null;
        mMapFragment = null;
        mMyMarker = null;

        super.onDestroy();
    }

    /**
     * Looks up the child SupportMapFragment once and requests the map asynchronously; it does
     * nothing once mMap is set, and nothing while the child fragment cannot be found.
     */
    private void accquireMap() {
        if (mMap == null) {
            if (mMapFragment == null) {
                mMapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.objectmapfragment);
            }

            if (mMapFragment != null) {
                mMapFragment.getMapAsync(this);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Seeds the map with the last known location so markers show before the next bus event.
        setCurrentPosition(Repository.getLastKnownLocation());

        MainActivity activity = (MainActivity) getActivity();
        // Resolves a tapped marker through mMarkers to a rid and then through currentObjects to
        // the object; the own marker has no entry and only logs. The object's id, not its rid, is
        // passed to activateFragment.
        mMap.setOnInfoWindowClickListener(marker -> {
            Integer objkey = mMarkers.get(marker.getId());
            if (objkey == null) {
                Log.i(TAG, "Marker not found");
                return;
            }

            com.fenvelio.sintom.dao.Object obj = currentObjects.get(objkey);
            if (obj == null) {
                Log.i(TAG, "No object for marker");
                return;
            }

            Log.i(TAG, "Object marker click: " + obj.getId());
            activity.activateFragment(3, (int) obj.getId(), true);
        });
    }
}
