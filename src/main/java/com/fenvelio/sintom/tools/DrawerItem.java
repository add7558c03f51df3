/*
 * Holds one navigation drawer entry: an id for lookups, a drawable resource id, a title, and
 * enabled and selected flags that DrawerItemAdapter uses to grey out or highlight the row. When
 * the flags are left out, the item is enabled and not selected.
 */
package com.fenvelio.sintom.tools;

public class DrawerItem
{
    public int id;
    public int resource_id;
    public String title;
    public boolean enabled;
    public boolean selected;

    public DrawerItem(int id, int resource_id, String title)
    {
        this.id = id;
        this.resource_id = resource_id;
        this.title = title;
        this.enabled = true;
        this.selected = false;
    }

    public DrawerItem(int id, int resource_id, String title, boolean enabled)
    {
        this.id = id;
        this.resource_id = resource_id;
        this.title = title;
        this.enabled = enabled;
        this.selected = false;
    }

    public DrawerItem(int id, int resource_id, String title, boolean enabled, boolean selected)
    {
        this.id = id;
        this.resource_id = resource_id;
        this.title = title;
        this.enabled = enabled;
        this.selected = selected;
    }
}
