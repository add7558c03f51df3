/*
 * Holds one relation record as mutable fields: ids, number and name, creation and last-update
 * dates as strings, primary location and contact ids, a status and document ids. Each accessor
 * only stores or returns one field, and toString is the only method that combines fields.
 */
package com.fenvelio.sintom.dao;

public class Relation {
    private long id;
    private long rid;
    private String mRelationNumber;
    private String mRelationName;
    private String mCreationDate;
    private String mLastUpdate;
    private long mPrimaryLocationId;
    private long mPrimaryContactId;
    /**
     * Status is a long here, while Object keeps its status as an int, so moving a value from here
     * to there needs a narrowing cast.
     */
    private long mStatus;
    /**
     * Document ids are held as one unparsed string. Nothing here splits it into separate ids.
     */
    private String mRelationDocumentIds;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public String getRelationNumber() {
        return mRelationNumber;
    }

    public void setRelationNumber(String relationNumber) {
        this.mRelationNumber = relationNumber;
    }

    public String getRelationName() {
        return mRelationName;
    }

    public void setRelationName(String relationName) {
        this.mRelationName = relationName;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(String creationDate) {
        this.mCreationDate = creationDate;
    }

    public String getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.mLastUpdate = lastUpdate;
    }

    public long getPrimaryLocationId() {
        return mPrimaryLocationId;
    }

    public void setPrimaryLocationId(long primaryLocationId) {
        this.mPrimaryLocationId = primaryLocationId;
    }

    public long getPrimaryContactId() {
        return mPrimaryContactId;
    }

    public void setPrimaryContactId(long primaryContactId) {
        this.mPrimaryContactId = primaryContactId;
    }

    public long getStatus() {
        return mStatus;
    }

    public void setStatus(long status) {
        this.mStatus = status;
    }

    public String getRelationDocumentIds() {
        return this.mRelationDocumentIds;
    }

    public void setRelationDocumentIds(String value) {
        this.mRelationDocumentIds = value;
    }

    /**
     * Joins number and name with a space, then trims. Number "R7" with an empty name gives "R7",
     * and with a null name gives "R7 null".
     */
    @Override
    public String toString() {
        // Combineer nummer en naam.
        return (this.mRelationNumber + " " + this.mRelationName).trim();
    }
}
