/*
 * Plain holder linking a location to a coding by int ids, with its own int id. Values are stored
 * as given, and nothing checks that the linked rows exist.
 */
package com.fenvelio.sintom.dao;

public class LocationCoding {

    private int id;
    private int locationId;
    private int codingId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getCodingId() {
        return codingId;
    }

    public void setCodingId(int codingId) {
        this.codingId = codingId;
    }
}
