/*
 * Links one planning contract to one object by their ids, alongside the link's own two ids. It
 * holds no reference to either record, and nothing here stops the same pair from appearing twice.
 */
package com.fenvelio.sintom.dao;

public class PlanningContractObject {
    private long mId;
    private long mRid;
    private long mContractId;
    private long mObjectId;

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getRid() {
        return mRid;
    }

    public void setRid(long mRid) {
        this.mRid = mRid;
    }

    public long getContractId() {
        return mContractId;
    }

    public void setContractId(long mContractId) {
        this.mContractId = mContractId;
    }

    public long getObjectId() {
        return mObjectId;
    }

    public void setObjectId(long mObjectId) {
        this.mObjectId = mObjectId;
    }
}
