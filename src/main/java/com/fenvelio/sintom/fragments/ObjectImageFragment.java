/*
 * Shows the pictures attached to one object and to its location in two lists, and opens a
 * full-screen viewer when a picture is tapped. The object id comes from saved state or arguments;
 * `onCreate` sets it to -1 on first creation, and only a positive id is taken over in
 * `onCreateView`. `updateImages` posts its work to the main thread's message queue, so it runs
 * after `onCreateView` returns. It reads image rows from the repository and keeps only those whose
 * file exists in the cache folders, feeding them to reused `EncryptedImageAdapter` instances that
 * `onDestroyView` drops.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.ImageViewActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.LocationImage;
import com.fenvelio.sintom.dao.ObjectImage;
import com.fenvelio.sintom.dao.adapters.EncryptedImageAdapter;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.controls.NoScrollListView;
import com.fenvelio.sintom.tools.Helper;
import com.fenvelio.sintom.tools.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ObjectImageFragment extends SintomFragment {
    private static final String TAG = "ObjectImageFragment";

    private NoScrollListView mObjectImageList;
    private NoScrollListView mLocationImageList;
    private EncryptedImageAdapter mLocationImageAdapter;
    private EncryptedImageAdapter mObjectImageAdapter;
    private long mObjectId;
    private Repository mRepository;

    /**
     * Map each listed file path to its description; a path seen again overwrites its earlier
     * entry.
     */
    private final HashMap<String, String> mLocationTooltips = new HashMap<>();
    private final HashMap<String, String> mObjectTooltips = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays 0 when neither source holds "object_id", and then `mObjectId` keeps the value set
        // in `onCreate`.
        long obj_id = 0;

        // Read the passed on object id
        if (savedInstanceState != null) {
            // Restore from last state
            if (savedInstanceState.containsKey("object_id")) {
                obj_id = savedInstanceState.getLong("object_id");
            }

        } else {
            Bundle extras = getArguments();

            if (extras.containsKey("object_id")) {
                obj_id = extras.getLong("object_id");
            }
        }

        // A zero or negative id is ignored here; `updateImages` also returns early while
        // `mObjectId` is not positive.
        if (obj_id > 0) {
            this.mObjectId = obj_id;
        }

        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.object_image_fragment, container, false);

        mLocationImageList = myView.findViewById(R.id.listview_location_images);
        mObjectImageList = myView.findViewById(R.id.listview_object_images);

        // Image preview for location images
        mLocationImageList.setOnItemClickListener((parent, view, position, id) -> {
            // The item is read from this list's own adapter; an entry with a null or empty path
            // opens nothing.
            EncryptedImageAdapter.ImageListHelper listData = (EncryptedImageAdapter.ImageListHelper) mLocationImageAdapter.getItem(position);
            if (listData.getImage() != null && !listData.getImage().isEmpty()) {
                previewImage(listData.getImage());
            }
        });

        // Image preview for object images
        mObjectImageList.setOnItemClickListener((parent, view, position, id) -> {
            EncryptedImageAdapter.ImageListHelper listData = (EncryptedImageAdapter.ImageListHelper) mObjectImageAdapter.getItem(position);
            if (listData.getImage() != null && !listData.getImage().isEmpty()) {
                previewImage(listData.getImage());
            }
        });

        updateImages(myView);

        return myView;
    }

    private void previewImage(String path) {
        // The viewer gets the image's full file path under the "image" extra.
        Intent intent = new Intent(getActivity(), ImageViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("image", path);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        Log.i(TAG, "Attach");
        if (c instanceof Activity) {
            // Obtained here because `updateImages` needs the repository and runs only after
            // attachment.
            mRepository = ((MainActivity) c).getRepository();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before `onCreateView`, so with no saved state the id starts at -1 until the
        // arguments supply a positive one.
        setType(15);
        if (savedInstanceState != null) {
            Log.i(TAG, "Restore data from saved instance");
            if (savedInstanceState.get("object_id") != null) {
                this.mObjectId = savedInstanceState.getLong("object_id");
            }
        } else {
            this.mObjectId = -1;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapters makes the next view build new ones instead of appending to lists
        // that already hold the previous view's entries.
        mLocationImageAdapter = null;
        mObjectImageAdapter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved even when it is -1; restore only checks that the key is present.
        outState.putLong("object_id", mObjectId);
        super.onSaveInstanceState(outState);
    }

    private void updateImages(final View view) {
        if (mObjectId <= 0) return;

        // Load the images after the current message on the UI thread
        Handler mHandler = new Handler();

        mHandler.post(new Runnable() {
            public void run() {
                try {
                    // Make sure the folders exist
                    String directory = Helper.imagePath(getActivity(), "sintomcache/");

                    // Make sure the location folder is available
                    String tmpLocationPath = directory + "locations/";
                    File fLocationPath = new File(tmpLocationPath);
                    // `mkdirs` creates any missing parent folders and does nothing if the folder
                    // already exists.
                    fLocationPath.mkdirs();

                    // Make sure the object folder is available
                    directory = directory + "objects/";
                    File fObjectPath = new File(directory);
                    fObjectPath.mkdirs();

                    // Get object
                    com.fenvelio.sintom.dao.Object object = mRepository.getObject(mObjectId);

                    boolean noImages = true;

                    // Get the location images for the object
                    List<LocationImage> lstLocationImages;
                    Log.i(TAG, "Current object:" + object.getId());
                    Log.i(TAG, "Current location id: " + object.getLocationId());

                    // Location images are looked up by the object's location id, object images
                    // further down by `getRid()`.
                    lstLocationImages = mRepository.getLocationImages(object.getLocationId());
                    if (lstLocationImages != null && !lstLocationImages.isEmpty()) {
                        // The adapters are created once per view and reused on later calls.
                        if (mLocationImageAdapter == null) {
                            mLocationImageAdapter = new EncryptedImageAdapter(
                                    getActivity(),
                                    R.layout.lv_image_item
                            );
                        }

                        for (LocationImage locationImage : lstLocationImages) {
                            File f = new File(tmpLocationPath + locationImage.getFilename());
                            // Only files already in the cache folder are listed; a row whose file
                            // is missing is skipped silently.
                            if (f.exists()) {
                                mLocationImageAdapter.append(tmpLocationPath + locationImage.getFilename(), locationImage.getDescription());
                                mLocationTooltips.put(tmpLocationPath + locationImage.getFilename(), locationImage.getDescription());
                            }
                        }

                        if (mLocationImageList != null) {
                            mLocationImageList.setAdapter(mLocationImageAdapter);
                        }
                        mLocationImageAdapter.notifyDataSetChanged();
                        // Set from the repository rows, not the files found: a non-empty list
                        // whose files are all absent still hides the "no images" view and shows an
                        // empty section.
                        noImages = false;
                    } else {
                        // With no location image rows, only the location section is hidden; the
                        // object section is handled independently below.
                        view.findViewById(R.id.vwLocationImages).setVisibility(View.GONE);
                    }

                    // Get the object images
                    List<ObjectImage> lstObjectImages;
                    lstObjectImages = mRepository.getObjectImages(object.getRid());
                    if (lstObjectImages != null && !lstObjectImages.isEmpty()) {
                        if (mObjectImageAdapter == null) {
                            mObjectImageAdapter = new EncryptedImageAdapter(
                                    getActivity(),
                                    R.layout.lv_image_item
                            );
                        }

                        for (ObjectImage objectImage : lstObjectImages) {
                            File f = new File(directory + objectImage.getFilename());
                            if (f.exists()) {
                                mObjectImageAdapter.append(directory + objectImage.getFilename(), objectImage.getDescription());
                                mObjectTooltips.put(directory + objectImage.getFilename(), objectImage.getDescription());
                            }
                        }

                        if (mObjectImageList != null) {
                            mObjectImageList.setAdapter(mObjectImageAdapter);
                        }
                        mObjectImageAdapter.notifyDataSetChanged();
                        noImages = false;
                    } else {
                        view.findViewById(R.id.vwObjectImages).setVisibility(View.GONE);
                    }

                    // The "no images" message stays visible only when both repository lists were
                    // null or empty.
                    if (!noImages) {
                        view.findViewById(R.id.no_images_found).setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    // Any exception while loading is logged; sections not yet handled keep their
                    // layout state.
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
    }
}
