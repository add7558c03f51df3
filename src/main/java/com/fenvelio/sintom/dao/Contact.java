/*
 * Holds one contact person: ids, personal number, name parts, phone numbers, last-update text,
 * links to a parent relation, primary location and login user, two codes and a status. Setters
 * store values unchanged, except setInfix, which turns the literal text "null" into "". toString
 * joins first name, infix and last name into a display name.
 */
package com.fenvelio.sintom.dao;

/**
 * Container class for a Contact entry
 */
public class Contact {

    private long mId;
    private long mRid;
    private String mPersonalNumber;
    private String mFirstname;
    private String mInfix;
    private String mLastname;
    private String mPhonenumber;
    private String mMobileNumber;
    private String mLastUpdate;
    private long mParentRelationId;

    private long mPrimaryLocationId;
    private long mLoginUserId;
    private String mSurveillantCode;
    private String mNotificationCode;
    private long mStatus;

    public long getId() { return mId; }

    public void setId(long id) { mId = id; }

    public long getRid() { return mRid; }

    public void setRid(long rid) { mRid = rid; }

    public String getPersonalNumber() { return mPersonalNumber; }

    public void setPersonalNumber(String personalNumber) { this.mPersonalNumber = personalNumber; }

    public String getFirstname() { return mFirstname; }

    public void setFirstname(String firstname) { this.mFirstname = firstname; }

    public String getInfix() { return mInfix; }

    /**
     * Turns the text "null" into "" so toString does not print it. A real null is stored as null.
     */
    public void setInfix(String infix) { mInfix = ("null".equals(infix) ? "" : infix); }

    public String getLastname() { return mLastname; }

    public void setLastname(String lastname) { mLastname = lastname; }

    public String getPhonenumber() { return mPhonenumber; }

    public void setPhonenumber(String phonenumber) { this.mPhonenumber = phonenumber; }

    public String getMobileNumber() { return mMobileNumber; }

    public void setMobileNumber(String mobileNumber) { this.mMobileNumber = mobileNumber; }

    public String getLastUpdate() { return mLastUpdate; }

    public void setLastUpdate(String lastUpdate) { this.mLastUpdate = lastUpdate; }

    public long getParentRelationId() { return mParentRelationId; }

    public void setParentRelationId(long parentRelationId) { this.mParentRelationId = parentRelationId; }

    public long getPrimaryLocationId() { return mPrimaryLocationId; }

    public void setPrimaryLocationId(long primaryLocationId) { this.mPrimaryLocationId = primaryLocationId; }

    public long getLoginUserId() { return mLoginUserId; }

    public void setLoginUserId(long loginUserId) { this.mLoginUserId = loginUserId; }

    public String getSurveillantCode() { return mSurveillantCode; }

    public void setSurveillantCode(String surveillantCode) { this.mSurveillantCode = surveillantCode; }

    public String getNotificationCode() { return mNotificationCode; }

    public void setNotificationCode(String notificationCode) { this.mNotificationCode = notificationCode; }

    public long getStatus() { return mStatus; }

    public void setStatus(long status) { this.mStatus = status; }

    @Override
    public String toString() {
        // The inner trim removes the gap left by an empty infix. For example, "Jan", "" and "Dijk"
        // give "Jan Dijk", while "Jan", "van" and "Dijk" give "Jan van Dijk". A null part is
        // printed as the text "null" by string concatenation.
        return (mFirstname + " " + (mInfix + " " + mLastname).trim()).trim();
    }
}
