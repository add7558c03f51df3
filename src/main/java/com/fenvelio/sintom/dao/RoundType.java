/*
 * Carries the settings of one round type as plain fields with getters and setters, and no logic
 * beyond assignment. It holds a name and numeric code, notification on/off with a timeout,
 * separate switches for rounds and reports, a quick report type id and an incident report list
 * count. Unset fields keep Java defaults: null for the name, false for the switches and 0 for the
 * numbers.
 */
package com.fenvelio.sintom.dao;

/**
 * Plain Old Java Object (POJO) to represent RoundType data
 */
public class RoundType {

    private String mName;
    private long mCode;

    private boolean mNotificationEnabled;
    private long mNotificationTimeout;

    private boolean mRoundEnabled;
    private boolean mReportEnabled;
    private long mQuickReportTypeId;
    private int mIncidentReportListCount;

    public String getName() {
        return mName;
    }

    public void setName(String nameIn) {
        mName = nameIn;
    }

    public long getCode() {
        return mCode;
    }

    public void setCode(long codeIn) {
        mCode = codeIn;
    }

    public void setNotificationEnabled(boolean notificationEnabledIn) {
        mNotificationEnabled = notificationEnabledIn;
    }

    public boolean getNotificationEnabled() {
        return mNotificationEnabled;
    }

    public void setNotificationTimeout(long notificationTimeoutIn) {
        mNotificationTimeout = notificationTimeoutIn;
    }

    /**
     * The timeout is stored as a long but handed out through a narrowing int cast, so only values
     * inside the int range come back unchanged.
     */
    public int getNotificationTimeout() {
        return (int) mNotificationTimeout;
    }

    public void setRoundEnabled(boolean roundEnabledIn) {
        mRoundEnabled = roundEnabledIn;
    }

    public boolean getRoundEnabled() {
        return mRoundEnabled;
    }

    public void setReportEnabled(boolean reportEnabledIn) {
        mReportEnabled = reportEnabledIn;
    }

    public boolean getReportEnabled() {
        return mReportEnabled;
    }

    public long getQuickReportTypeId() {
        return mQuickReportTypeId;
    }

    public void setQuickReportTypeId(long quickReportTypeIdIn) {
        mQuickReportTypeId = quickReportTypeIdIn;
    }

    public void setIncidentReportListCount(int incidentReportListCountIn) {
        mIncidentReportListCount = incidentReportListCountIn;
    }

    public int getIncidentReportListCount() {
        return mIncidentReportListCount;
    }

}
