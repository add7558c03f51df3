/*
 * Adds the joined object, location, relation and contract columns to the inherited round detail
 * fields. Each extra field is set one by one through its setter, with no check or conversion.
 * Strings stay null and numbers stay 0 until set, so a partly filled instance shows empty values
 * rather than failing.
 */
package com.fenvelio.sintom.dao;

/**
 * A RoundDetail with the object, location, relation and visit columns joined to it, for
 * showing a round's scans.
 */
public class RoundDetailExtended extends RoundDetail {

    /**
     * Local row key (_id) of the scanned object; 0 when the scan matched no object.
     */
    private long internalObjectId;
    /**
     * This number and objectName describe the joined object; they are plain strings left null
     * until set.
     */
    private String objectNumber;
    private String objectName;
    /**
     * This status and the other status fields below are ints copied as given; nothing here checks
     * their range.
     */
    private int objectStatus;
    /**
     * The joined location's number and name, stored as separate strings.
     */
    private String locationNumber;
    private String locationName;
    private int locationStatus;
    /**
     * A long id, while every status field beside it is an int.
     */
    private long relationId;
    /**
     * The joined relation's number and name, stored as separate strings.
     */
    private String relationNumber;
    private String relationName;
    private int relationStatus;
    /**
     * An int that stays 0 until set.
     */
    private int scanContractStatus;

    public long getInternalObjectId() {
        return internalObjectId;
    }

    public void setInternalObjectId(long internalObjectId) {
        this.internalObjectId = internalObjectId;
    }

    public String getObjectNumber() {
        return objectNumber;
    }

    public void setObjectNumber(String objectNumber) {
        this.objectNumber = objectNumber;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public int getObjectStatus() {
        return objectStatus;
    }

    public void setObjectStatus(int objectStatus) {
        this.objectStatus = objectStatus;
    }

    public String getLocationNumber() {
        return locationNumber;
    }

    public void setLocationNumber(String locationNumber) {
        this.locationNumber = locationNumber;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLocationStatus(int locationStatus) {
        this.locationStatus = locationStatus;
    }

    public void setRelationId(long relationId) {
        this.relationId = relationId;
    }

    public String getRelationNumber() {
        return relationNumber;
    }

    public void setRelationNumber(String relationNumber) {
        this.relationNumber = relationNumber;
    }

    public String getRelationName() {
        return relationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public void setRelationStatus(int relationStatus) {
        this.relationStatus = relationStatus;
    }

    public int getScanContractStatus() {
        return scanContractStatus;
    }

    public void setScanContractStatus(int scanContractStatus) {
        this.scanContractStatus = scanContractStatus;
    }
}
