/*
 * Plain holder for one attention label: a numeric label id, a name, a description and two
 * timestamps. The timestamps are plain strings that are never parsed, so they come back exactly as
 * they were set, in whatever format the caller used.
 */
package com.fenvelio.sintom.dao;

public class AttentionLabel {

    private long labelId;
    private String name;
    private String description;
    /**
     * Text, not a date type; this field and lastUpdatedOn are not compared or checked here.
     */
    private String createdOn;
    private String lastUpdatedOn;

    public long getLabelId() {
        return labelId;
    }

    public void setLabelId(long labelId) {
        this.labelId = labelId;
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

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(String lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }
}
