/*
 * Holds one planning round as mutable fields: ids and name, activation and delete dates as
 * strings, day and round type, staff and vehicle ids, alternative timing values, an exclude list
 * and rejection details. Each accessor only stores or returns one field with no validation, so the
 * relations between fields are left to callers.
 */
package com.fenvelio.sintom.dao;

public class PlanningRound {
    private long mId;
    private long mRid;
    private String mRoundName;
    private String mActivationDate;
    private String mDeleteDate;
    /**
     * Apart from the two long ids, the numeric fields here are ints. PlanningContract keeps its
     * round type and contract day as longs, so values copied from it must be narrowed.
     */
    private int mDay;
    private int mRoundType;
    private int mSurveillantId;
    private int mVehicleId;
    /**
     * mAltStart, mAltSpan and mAltNotifications are independent ints. The setter parameter names
     * startTime and span do not change how they are stored, and no unit or range is checked.
     */
    private int mAltStart;
    private int mAltSpan;
    private int mAltNotifications;
    /**
     * The exclude list is one raw string. Nothing here splits or parses it, so its format is
     * whatever the writer stored.
     */
    private String mExcludeList;
    /**
     * The not-completed flag, rejected-by id and rejected-on date are set independently. A
     * rejected-by value without a rejected-on date, or the reverse, is not prevented here.
     */
    private int mPlanningNotCompleted;
    private int mPlanningRejectedBy;
    private String mPlanningRejectedOn;
    private int mShiftPlanningId;

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public long getRid() {
        return mRid;
    }

    public void setRid(long rid) {
        this.mRid = rid;
    }

    public String getRoundName() {
        return mRoundName;
    }

    public void setRoundName(String mRoundName) {
        this.mRoundName = mRoundName;
    }

    public String getActivationDate() {
        return mActivationDate;
    }

    public void setActivationDate(String activationDate) {
        this.mActivationDate = activationDate;
    }

    public String getDeleteDate() {
        return mDeleteDate;
    }

    public void setDeleteDate(String deleteDate) {
        this.mDeleteDate = deleteDate;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        this.mDay = day;
    }

    public int getRoundType() { return this.mRoundType; };

    public void setRoundType(int roundType) { this.mRoundType = roundType; };

    public void setSurveillantId(int surveillantId) {
        this.mSurveillantId = surveillantId; }

    public int getSurveillantId() {
        return this.mSurveillantId ;
    }

    public void setVehicleId(int vehicleId) {
        this.mVehicleId = vehicleId; }

    public int getVehicleId() {
        return this.mVehicleId;
    }

    public int getAltStart() {
        return this.mAltStart;
    }

    public void setAltStart(int startTime) {
        this.mAltStart = startTime;
    }

    public int getAltSpan() {
        return this.mAltSpan;
    }

    public void setAltSpan(int span) {
        this.mAltSpan = span;
    }

    public void setAltNotifications(int notifications) {
        this.mAltNotifications = notifications;
    }

    public int getAltNotifications() { return this.mAltNotifications; }

    public String getExcludeList() {
        return mExcludeList;
    }

    public void setExcludeList(String mExcludeList) { this.mExcludeList = mExcludeList; }

    public void setPlanningNotCompleted(int value) { this.mPlanningNotCompleted = value; };
    public int getPlanningNotCompleted() { return this.mPlanningNotCompleted; }

    public void setPlanningRejectedBy(int value) { this.mPlanningRejectedBy = value; }
    public int getPlanningRejectedBy() { return this.mPlanningRejectedBy; }

    public void setPlanningRejectedOn(String value) { this.mPlanningRejectedOn = value; }
    public String getPlanningRejectedOn() { return this.mPlanningRejectedOn; }

    public void setShiftPlanningId(int shiftPlanningId) {
        this.mShiftPlanningId = shiftPlanningId; }

    public int getShiftPlanningId() {
        return this.mShiftPlanningId;
    }
}
