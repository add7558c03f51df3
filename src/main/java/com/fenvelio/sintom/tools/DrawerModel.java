/*
 * Keeps the drawer items in one static list. LoadModel replaces it with a copy of the given list,
 * or with an empty list for null. Lookups assume LoadModel has already run.
 */
package com.fenvelio.sintom.tools;

import java.util.ArrayList;

public class DrawerModel
{
    public static ArrayList<DrawerItem> mItems;

    public static void LoadModel(ArrayList<DrawerItem> drawerItems)
    {
        mItems = new ArrayList<>();
        if(drawerItems != null)
            mItems.addAll(drawerItems);
    }

    public static DrawerItem getById(int id)
    {
        // A linear scan returns the first item with a matching id, or null if none matches.
        for (DrawerItem item : mItems)
        {
            if (item.id == id)
                return item;
        }
        return null;
    }

    public static String[] getIdList()
    {
        String[] itemIds = new String[mItems.size()];
        for (int i = 0; i < mItems.size(); i++)
            itemIds[i] = String.valueOf(mItems.get(i).id);
        return itemIds;
    }

}
