/*
 * Holds one image record as mutable fields: its two ids, file name, description, creation date
 * string, a cached flag and an object id. Each accessor reads or writes one field with no checks.
 * mObjectId ties the image to an object by id only, and mCached is false until set.
 */
package com.fenvelio.sintom.dao;

public class ObjectImage {
    private long mId;
    private long mRid;
    private String mFilename;
    private String mDescription;
    private String mCreationDate;
    private boolean mCached;
    private long mObjectId;

    public long getId() { return mId; }

    public void setId(long id) { this.mId = id; }

    public long getRid() { return mRid; }

    public void setRid(long rid) { this.mRid = rid; }

    public String getFilename() { return mFilename; }

    public void setFilename(String filename) { this.mFilename = filename; }

    public String getDescription() { return mDescription; }

    public void setDescription(String description) { this.mDescription = description; }

    public String getCreationDate() { return mCreationDate; }

    public void setCreationDate(String creationDate) { this.mCreationDate = creationDate; }

    public boolean isCached() { return mCached; }

    public void setCached(boolean isCached) { this.mCached = isCached; }

    public void setObjectId(long objectId) { this.mObjectId = objectId; }

    public long getObjectId() { return this.mObjectId; }

      ;
}
