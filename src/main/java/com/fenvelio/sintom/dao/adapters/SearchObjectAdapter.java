/*
 * Builds the rows of an object search result list and shows or hides each row's relation,
 * location, object and distance sections. The search list mode and the SETTING_SEARCH_LIST_CONTENT
 * setting are read once, in the constructor, through Repository, so a changed setting only shows
 * up in a new adapter. getView inflates a new row on each call, fills its texts from the item at
 * that position, toggles the NFC and GPS icons, and colours the distance when it is above the
 * maximum passed in. clearItems drops the list so getCount reports zero; it does not call
 * notifyDataSetChanged.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchObjectAdapter extends BaseAdapter {
    private final Context mContext;
    private List<com.fenvelio.sintom.dao.Object> mObjects;
    private final int mRowResourceId;
    private final int mSearchListMode;
    private final ArrayList<String> mSeachListContent;
    private final int mMaxDistance;

    public SearchObjectAdapter(Context context, int rowResourceId, List<com.fenvelio.sintom.dao.Object> objects, int maxDistance) {
        mContext = context;
        mObjects = objects;
        mRowResourceId = rowResourceId;
        // get SearchListMode Setting
        mSearchListMode = Repository.getInstance(mContext).searchListMode();
        // Must come after mSearchListMode is assigned, because the fallback list built in
        // searchListContentSetting reads the mode; with the field still at its default of 0 the
        // fallback would always include "object".
        mSeachListContent = searchListContentSetting();
        mMaxDistance = maxDistance;
    }

    /*****************************************************************************************
     * Get Setting SEARCH_LIST_CONTENT
     * @return the parts to show in a search result row
     *****************************************************************************************/
    private ArrayList<String> searchListContentSetting() {
        // Only the presence of each key counts, not its value, and the result order is fixed by
        // the checks below, not by the JSON, so {"distance":1,"relation":0} gives [relation,
        // distance].
        ArrayList<String> list = new ArrayList<>();
        try {
            Setting setting = Repository.getInstance(mContext).getSetting("SETTING_SEARCH_LIST_CONTENT");
            if (setting != null) {
                JSONObject settingValue = new JSONObject(setting.getValue());

                if (settingValue.has("relation")) {
                    list.add("relation");
                }
                if (settingValue.has("location")) {
                    list.add("location");
                }
                if (settingValue.has("object")) {
                    list.add("object");
                }
                if (settingValue.has("distance")) {
                    list.add("distance");
                }
            }
        } catch (Exception e) {
            // A value that is not valid JSON throws before any key is added, so the list stays
            // empty and the defaults below are used.
            Log.e("SearchObjectAdapter", e.getMessage(), e);
        }

        // Defaults apply when the setting is missing, unparsable or holds none of the four keys;
        // "object" is only added in mode 0, so mode 1 gives [relation, location, distance].
        if (list.isEmpty()) {
            list.add("relation");
            list.add("location");
            if (mSearchListMode == 0) {
                list.add("object");
            }
            list.add("distance");
        }
        return list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is ignored and a new row is inflated each time, so nothing from an earlier
        // row carries over; this is why the warning colour set further down never needs to be
        // reset.
        View rowView = inflater.inflate(mRowResourceId, parent, false);
        TableRow objectRelation = rowView.findViewById(R.id.tr_relation);
        TableRow objectLocation = rowView.findViewById(R.id.tr_location);
        TableRow objectDescription = rowView.findViewById(R.id.tr_object);
        TableRow objectDistance = rowView.findViewById(R.id.tr_distance);

        TextView objectName = rowView.findViewById(R.id.sr_object_name);
        TextView objectNumber = rowView.findViewById(R.id.sr_object_number);
        TextView locationName = rowView.findViewById(R.id.sr_location_name);
        TextView locationNumber = rowView.findViewById(R.id.sr_location_number);
        TextView relationName = rowView.findViewById(R.id.sr_relation_name);
        TextView relationNumber = rowView.findViewById(R.id.sr_relation_number);
        TextView objectDistanceText = rowView.findViewById(R.id.sr_txt_distance);
        TextView objectDistanceValue = rowView.findViewById(R.id.sr_object_distance);

        ImageView objectNfc = rowView.findViewById(R.id.iv_nfc);
        ImageView objectGps = rowView.findViewById(R.id.iv_gps);

        com.fenvelio.sintom.dao.Object object = getItem(position);
        if (object != null) {
            // An empty NFC code hides the icon; getNFCCode returning null would throw here.
            boolean nfcMissing = object.getNFCCode().isEmpty();
            // Only coordinates of exactly 0 and 0 count as a missing position; any other pair,
            // even one close to zero, shows the GPS icon.
            boolean gpsMissing = (object.getLatitude() == 0 && object.getLongitude() == 0);

            if (!nfcMissing) {
                objectNfc.setVisibility(View.VISIBLE);
            } else {
                objectNfc.setVisibility(View.GONE);
            }

            if (gpsMissing) {
                objectGps.setVisibility(View.GONE);
            } else {
                objectGps.setVisibility(View.VISIBLE);
            }
            objectName.setText(object.getObjectName());
            objectNumber.setText(object.getObjectNumber());
            locationName.setText(object.getLocationName());
            locationNumber.setText(object.getLocationNumber());
            relationName.setText(object.getRelationName());
            relationNumber.setText(object.getRelationNumber());

            if (mSeachListContent.contains("relation")) {
                objectRelation.setVisibility(View.VISIBLE);
            } else {
                objectRelation.setVisibility(View.GONE);
            }

            if (mSeachListContent.contains("location")) {
                objectLocation.setVisibility(View.VISIBLE);
            } else {
                objectLocation.setVisibility(View.GONE);
            }

            if (mSeachListContent.contains("object")) {
                objectDescription.setVisibility(View.VISIBLE);
            } else {
                objectDescription.setVisibility(View.GONE);
            }

            if (mSeachListContent.contains("distance")) {
                objectDistance.setVisibility(View.VISIBLE);
                double distance = object.getDistanceToReference();
                // The distance is rounded to whole units with the default locale, so 12.6 becomes
                // "13 M".
                objectDistanceValue.setText(String.format("%.0f M", distance));
                // The comparison is strict: a distance equal to mMaxDistance keeps the default
                // colour.
                if (distance > mMaxDistance) {
                    objectDistanceValue.setTextColor(ContextCompat.getColor(mContext, R.color.warning_object_distance));
                }
            } else {
                objectDistance.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    @Override
    public int getCount() {
        if (mObjects != null) {
            return mObjects.size();
        }
        return 0;
    }

    @Override
    public long getItemId(int position) {
        if (mObjects != null) {
            // Returns the object's own id, not the position; a position outside the list throws
            // from List.get.
            return mObjects.get(position).getId();
        }
        return 0;
    }

    @Override
    public com.fenvelio.sintom.dao.Object getItem(int position) {
        // Returns null after clearItems, which is why getView checks the item before filling the
        // row.
        if (mObjects != null) {
            return mObjects.get(position);
        }
        return null;
    }

    public void clearItems() {
        // Only the reference is dropped, and the list passed to the constructor is left as it is.
        mObjects = null;
    }
}
