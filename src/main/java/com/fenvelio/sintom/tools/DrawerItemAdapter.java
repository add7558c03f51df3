/*
 * Renders drawer rows from an array of numeric id strings, such as the one DrawerModel.getIdList
 * returns. Each id is looked up in DrawerModel to get its title, icon and flags. DrawerModel must
 * be loaded first, and every string must parse as a number.
 */
package com.fenvelio.sintom.tools;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelio.sintom.R;

public class DrawerItemAdapter extends ArrayAdapter<String>
{
    private final Context mContext;
    private final String[] mIds;
    private final int mRowResourceId;

    public DrawerItemAdapter(Context context, int resourceId, String[] objects)
    {
        super(context, resourceId, objects);

        mContext = context;
        mIds = objects;
        mRowResourceId = resourceId;
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the drawer item's own id; for example, the string 7 gives 7.
        return Long.parseLong(mIds[position]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call and does not reuse convertView.
        View rowView = inflater.inflate(mRowResourceId, parent, false);

        ImageView icon = rowView.findViewById(R.id.row_image);
        TextView title = rowView.findViewById(R.id.row_title);

        DrawerItem item = DrawerModel.getById(Integer.parseInt(mIds[position]));

        if(item != null)
        {
            title.setText(item.title);
            if(item.enabled)
                icon.setImageResource(item.resource_id);
            else
            {
                // Disabled items show a grayscale copy of their icon and the disabled text colour.
                icon.setImageDrawable(Helper.convertDrawableToGrayscale(mContext.getResources().getDrawable(item.resource_id)));
                title.setTextColor(mContext.getResources().getColor(R.color.disabled_color));
            }

            if(item.selected)
                rowView.setBackgroundColor(mContext.getResources().getColor(R.color.selected_color));
        }

        return rowView;
    }
}
