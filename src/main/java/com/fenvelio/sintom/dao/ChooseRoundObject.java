/*
 * Carries the data for choosing one round: its id, name, type id and type name, start and end
 * times, start day, duration, and four flags for surveillant, vehicle, uncompleted planning and
 * rejected items. Each value sits in a private field behind a getter and setter that store it
 * unchanged. Boolean getters use the "get" prefix rather than "is".
 */
package com.fenvelio.sintom.dao;

public class ChooseRoundObject {

    private long mRoundId;
    private String mRoundName;
    private int mRoundType;
    /**
     * Start and end times are ints here, while ActiveRoundHistory keeps them as longs.
     */
    private int mStartTime;
    private int mEndTime;
    private int mStartDay;
    /**
     * Duration is stored on its own and is not derived from or checked against start and end time.
     */
    private int mDuration;
    private String mRoundTypeName;
    private boolean mSurveillantVisible;
    private boolean mVehicleVisible;
    private boolean mUncompletedPlanning;
    private boolean mRejectedVisible;

    public long getRoundId() {
        return mRoundId;
    }

    public void setRoundId(long roundId) {
        mRoundId = roundId;
    }

    public String getRoundName() {
        return mRoundName;
    }

    public void setRoundName(String roundName) {
        mRoundName = roundName;
    }

    public int getRoundType() {
        return mRoundType;
    }

    public void setRoundType(int roundType) {
        mRoundType = roundType;
    }

    public String getRoundTypeName() {
        return mRoundTypeName;
    }

    public void setRoundTypeName(String roundTypeName) {
        mRoundTypeName = roundTypeName;
    }

    public int getStartTime() {
        return mStartTime;
    }

    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    public int getEndTime() {
        return mEndTime;
    }

    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setSurveillantVisible(boolean surveillantVisible) {
        mSurveillantVisible = surveillantVisible;
    }

    public boolean getSurveillantVisible() {
        return mSurveillantVisible;
    }

    /**
     * The value is stored as the start day with no range check.
     */
    public void setStartDay(int dayOfWeek) {
        mStartDay = dayOfWeek;
    }

    public int getStartDay() {
        return mStartDay;
    }

    public void setVehicleVisible(boolean vehicleVisible) {
        mVehicleVisible = vehicleVisible;
    }

    public boolean getVehicleVisible(){ return mVehicleVisible; }

    public void setUncompletedPlanning(boolean uncompletedPlanning){
        mUncompletedPlanning = uncompletedPlanning;
    }

    public boolean getUncompletedPlanning(){
        return mUncompletedPlanning;
    }

    public void setRejectedVisible(boolean rejectedVisible) {
        mRejectedVisible = rejectedVisible;
    }

    public boolean getRejectedVisible() {
        return mRejectedVisible;
    }
}
