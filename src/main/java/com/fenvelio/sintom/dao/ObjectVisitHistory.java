/*
 * Records one visit as mutable fields: ids for the object, rounds and contract, a date-time
 * string, coordinates, status and timing values, and an optional report UUID. Accessors pass
 * values through without checks, except the report GUID, which can be set from a UUID or a string
 * and read back as either. An empty string stands for no GUID both ways, so the text from
 * getReportGuidAsString can be passed back to setReportGuid(String) and gives the same state.
 */
package com.fenvelio.sintom.dao;

import java.util.UUID;

public class ObjectVisitHistory {

    private long mId;
    private long mObjectId;
    private long mCurrentRoundId;
    private long mPlannedRoundId;
    private String mVisitDateTime;
    private double mLatitude;
    private double mLongitude;
    private int mStatus;
    private long mContractId;
    private long mStartTime;
    private long mEndTime;
    private long mStartDay;
    private UUID mReportGuid;

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getObjectId() {
        return mObjectId;
    }

    public void setObjectId(long mObjectId) {
        this.mObjectId = mObjectId;
    }

    public long getCurrentRoundId() {
        return mCurrentRoundId;
    }

    public void setCurrentRoundId(long mCurrentRoundId) {
        this.mCurrentRoundId = mCurrentRoundId;
    }

    public long getPlannedRoundId() {
        return mPlannedRoundId;
    }

    public void setPlannedRoundId(long mPlannedRoundId) {
        this.mPlannedRoundId = mPlannedRoundId;
    }

    public String getVisitDateTime() {
        return mVisitDateTime;
    }

    public void setVisitDateTime(String mVisitDateTime) {
        this.mVisitDateTime = mVisitDateTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double mLatitude) {
        this.mLatitude = mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public void setContractId(long contractId) { this.mContractId = contractId; }

    public long getContractId() { return this.mContractId; };

    public void setStartTime(long startTime) { this.mStartTime = startTime; };

    public long getStartTime() { return this.mStartTime; };

    public void setEndTime(long endTime) { this.mEndTime = endTime; };

    public long getEndTime() { return this.mEndTime; };

    public long getStartDay() {
        return this.mStartDay;
    }

    public void setStartDay(long mStartDay) {
        this.mStartDay = mStartDay;
    }

    public void setReportGuid(UUID reportGuid) { this.mReportGuid = reportGuid; }

    /**
     * Empty input clears the GUID to null. Any other text must be a UUID in standard hyphenated
     * form, or UUID.fromString throws IllegalArgumentException. A null argument throws
     * NullPointerException at isEmpty.
     */
    public void setReportGuid(String reportGuid) {
        if (!reportGuid.isEmpty()) {
            this.mReportGuid = UUID.fromString(reportGuid);
        } else {
            this.mReportGuid = null;
        }
    }

    public UUID getReportGuid() { return this.mReportGuid; };

    /**
     * Returns the UUID's canonical lower-case text, or an empty string when none is set, so this
     * never returns null.
     */
    public String getReportGuidAsString() {
        if (this.mReportGuid != null) {
            return this.mReportGuid.toString(); }
        else
            return "";
    };
}
