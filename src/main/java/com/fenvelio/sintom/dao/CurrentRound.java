/*
 * Holds one running round: its ids, start and end date text, status, type, user,
 * planning-completed flag, app installation, vehicle, device, shift report answers, round report
 * values and two UUIDs. Getters and setters store values unchanged. The two date strings can also
 * be read as Date objects, which parse the text with the pattern "yyyy-M-d HH:mm" and return null
 * when parsing fails.
 */
package com.fenvelio.sintom.dao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Container for a current round object
 */
public class CurrentRound {

    private long mId;
    private long mRoundId;
    private long mPlannedRoundId;
    private String mStartDate;
    private String mEndDate;
    private int mStatus;
    private long mRoundTypeId;
    private long mUserId;
    /**
     * Kept as an int rather than a boolean and stored without a range check.
     */
    private int mPlanningCompleted;

    private long mAppInstallationId;
    private String mShiftReportAnswers;
    private long mVehicleId;
    private String mDevice;

    /**
     * Public, so it can be written directly as well as through setRoundReportValues.
     */
    public String roundReportValues;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getRoundId() {
        return mRoundId;
    }
    public void setRoundId(long roundId) {
        mRoundId = roundId;
    }
    public long getPlannedRoundId() { return mPlannedRoundId; }
    public void setPlannedRoundId(long roundId) {
        mPlannedRoundId = roundId;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public long getRoundTypeId() {
        return mRoundTypeId;
    }

    public void setRoundTypeId(long roundTypeId) {
        mRoundTypeId = roundTypeId;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public int getPlanningCompleted() {
        return mPlanningCompleted;
    }

    public void setPlanningCompleted(int planningCompleted) {
        mPlanningCompleted = planningCompleted;
    }

    public String getShiftReportAnswers() {
        return mShiftReportAnswers;
    }

    public void setShiftReportAnswers(String shiftReportAnswers) {
        mShiftReportAnswers = shiftReportAnswers;
    }

    /**
     * Declared next to its accessors. It stays null until setGuid is called, and the same holds
     * for shiftGuid.
     */
    private UUID guid;
    public void setGuid(UUID uuid) { guid = uuid; }
    public UUID getGuid() { return guid; }

    private UUID shiftGuid;
    public void setShiftGuid(UUID uuid) { shiftGuid = uuid; }
    public UUID getShiftGuid() { return shiftGuid; }

    public void setRoundReportValues(String roundReportValues) {
        this.roundReportValues = roundReportValues;
    }

    public String getRoundReportValues() {
        return roundReportValues;
    }

    public Date getStartDateAsDate() {
        // A new formatter is made on each call. The single M and d accept months and days written
        // with one or two digits, for example 3 or 03.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm");
        Date date = null;
        try {
            date = format.parse(getStartDate());
        } catch (ParseException e) {
            // A failed parse is only printed, so the method returns null and callers must check
            // for it.
            e.printStackTrace();
        }
        return date;
    }

    public Date getEndDateAsDate() {
        // Uses the same pattern and failure handling as getStartDateAsDate, so both dates must be
        // written in one format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d HH:mm");
        Date date = null;
        try {
            date = format.parse(getEndDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
    public void setAppInstallationId(long appInstallationId) {
        mAppInstallationId = appInstallationId;
    }
    public long getAppInstallationId() {
        return mAppInstallationId;
    }

    public void setVehicleId(long vehicleId) {
        mVehicleId = vehicleId;
    }
    public long getVehicleId() {
        return mVehicleId;
    }

    public void setDevice(String device) {
        mDevice = device;
    }
    public String getDevice() {
        return mDevice;
    }

}
