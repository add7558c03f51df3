/*
 * Holds one planning contract as mutable fields: ids, a location id, timing and selection settings
 * stored as longs, contract start and end as strings, and notes. Each accessor only stores or
 * returns one field. Nothing here derives one value from another, checks that the contract end
 * follows its start, or reads the day mask.
 */
package com.fenvelio.sintom.dao;

public class PlanningContract {
    private long mId;
    private long mRid;
    private long mLocationId;
    /**
     * Every numeric setting here, including the round type and contract day, is a long.
     * PlanningRound keeps its round type as an int, so copying a value from here to there needs a
     * narrowing cast.
     */
    private long mObjectSelectionType;
    private long mDayMask;
    private long mStartTime;
    private long mTimeSpan;
    /**
     * Contract start and end are unparsed strings, and no date format is checked here.
     */
    private String mContractStart;
    private String mContractEnd;
    private long mRequiredVisits;
    private long mTimeMargin;
    private long mRoundType;
    /**
     * A contract day is also kept per round link in PlanningRoundContract. Nothing here ties the
     * two values together.
     */
    private long mContractDay;
    private String mNotes;
    private long mContractNumber;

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

    public long getLocationId() {
        return mLocationId;
    }

    public void setLocationId(long mLocationId) {
        this.mLocationId = mLocationId;
    }

    public long getObjectSelectionType() {
        return mObjectSelectionType;
    }

    public void setObjectSelectionType(long mObjectSelectionType) {
        this.mObjectSelectionType = mObjectSelectionType;
    }

    public long getDayMask() {
        return mDayMask;
    }

    public void setDayMask(long mDayMask) {
        this.mDayMask = mDayMask;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public long getTimeSpan() {
        return mTimeSpan;
    }

    public void setTimeSpan(long mTimeSpan) {
        this.mTimeSpan = mTimeSpan;
    }

    public String getContractStart() {
        return mContractStart;
    }

    public void setContractStart(String mContractStart) {
        this.mContractStart = mContractStart;
    }

    public String getContractEnd() {
        return mContractEnd;
    }

    public void setContractEnd(String mContractEnd) {
        this.mContractEnd = mContractEnd;
    }

    public long getRequiredVisits() {
        return mRequiredVisits;
    }

    public void setRequiredVisits(long requiredVisits) {
        this.mRequiredVisits = requiredVisits;
    }

    public long getTimeMargin() {
        return mTimeMargin;
    }

    public void setTimeMargin(long timeMargin) {
        this.mTimeMargin = timeMargin;
    }

    public void setRoundType(long roundType) { this.mRoundType = roundType; }

    public long getRoundType() { return this.mRoundType; };

    public void setContractDay(long contractDay) {
        this.mContractDay = contractDay;
    }

    public long getContractDay() { return this.mContractDay; }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    public String getNotes() { return this.mNotes; }

    public void setContractNumber(long contractNumber) {
        this.mContractNumber = contractNumber;
    }

    public long getContractNumber() { return this.mContractNumber; }
}
