/*
 * Holds one work time list as kept locally: its name, description, status and default flag, who
 * created and last changed it and when, and both a local key and the server's id. Every field goes
 * through an unchecked getter and setter.
 */
package com.fenvelio.sintom.dao;

public class WorkTimeList {

    /**
     * Local row key (_id column); the server's id is kept in rid.
     */
    private int id;
    /**
     * A long, while the local id is an int, so the two keys have different types and must not be
     * mixed up when rows are matched.
     */
    private long rid;
    private String name;
    private String description;
    private int status;
    /**
     * An int flag rather than a boolean; nothing in this class assigns meaning to particular
     * values.
     */
    private int isDefault;
    /**
     * Times are strings and the user ids beside them are ints; neither is parsed or checked here.
     */
    private String createdOn;
    private int createdBy;
    private String lastUpdatedOn;
    private int lastUpdatedBy;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public int getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(String lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }

    public int getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(int lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }
}
