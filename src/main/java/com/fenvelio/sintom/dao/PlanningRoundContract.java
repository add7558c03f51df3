/*
 * Links one planning round to one contract by id and records a contract day for that link, plus
 * the link's own two ids. All fields are longs that default to 0 and are stored without checks.
 * The contract day here is separate from the one on PlanningContract.
 */
package com.fenvelio.sintom.dao;

public class PlanningRoundContract {
    private long mId;
    private long mRid;
    private long mPlanningRoundId;
    private long mContractId;
    private long mContractDay;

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

    public long getPlanningRoundId() {
        return mPlanningRoundId;
    }

    public void setPlanningRoundId(long mPlanningRoundId) {
        this.mPlanningRoundId = mPlanningRoundId;
    }

    public long getContractId() {
        return mContractId;
    }

    public void setContractId(long mContractId) {
        this.mContractId = mContractId;
    }

    public long getContractDay() {
        return mContractDay;
    }

    public void setContractDay(long mContractDay) {
        this.mContractDay = mContractDay;
    }
}
