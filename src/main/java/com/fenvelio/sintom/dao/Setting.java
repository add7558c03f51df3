/*
 * Holds one named setting, with a local row key, a name, a value and a last update time, all
 * stored exactly as the setters receive them, null included.
 */
package com.fenvelio.sintom.dao;

public class Setting {

    /**
     * Local row key (_id column).
     */
    private int id;
    private String name;
    private String value;
    /**
     * The update time is a string, not a date type, so nothing here parses, compares or orders it.
     */
    private String lastUpdate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
