/*
 * Plain data holder for a service device group, an id, a name and an integer status, each read and
 * written through an accessor that stores the value as given.
 */
package com.fenvelio.sintom.dao;

public class ServiceDeviceGroup {

    private long id;
    private String name;
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
