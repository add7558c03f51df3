/*
 * Holds one location image record as plain fields with getters and setters: ids, filename,
 * description, a creation date kept as text, and a cached flag.
 */
package com.fenvelio.sintom.dao;

public class LocationImage {
    private long mId;
    private long mRid;
    private String mFilename;
    private String mDescription;
    private String mCreationDate;
    private boolean mCached;
    /**
     * Links the image to its location by a plain id value. No Location object is held, so callers
     * must look the location up themselves.
     */
    private long mLocationId;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getRid() {
        return mRid;
    }

    public void setRid(long rid) {
        this.mRid = rid;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        this.mFilename = filename;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(String creationDate) {
        this.mCreationDate = creationDate;
    }

    public boolean isCached() {
        return mCached;
    }

    public void setCached(boolean mCached) {
        this.mCached = mCached;
    }

    public void setLocationId(long locationId) {
        this.mLocationId = locationId;
    }

    public long getLocationId() {
        return mLocationId;
    }
}
