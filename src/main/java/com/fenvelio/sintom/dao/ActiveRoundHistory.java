/*
 * Holds one round-history row together with its object, relation and location data. Most fields
 * are package-private and have plain get/set pairs, so classes in the same package can also set
 * them directly. Two values are derived rather than stored: the total visit count and a one-line
 * address built from the five address parts. The report GUID can be set either as a UUID or as
 * text and can be read back in either form. Unset fields keep Java's defaults of 0, 0.0 or null.
 */
package com.fenvelio.sintom.dao;

import com.fenvelio.sintom.tools.Log;

import java.util.UUID;

/**
 * Container for all relevant data from a roundhistory object.
 * Also includes objectdata and objectlocation.
 */
public class ActiveRoundHistory {

    long mId;

    /**
     * Private, unlike the neighbouring fields, so it can only be changed through setContractId.
     */
    private long mContractId;
    long mObjectId;
    long mRelationId;
    long mLocationId;
    double mLatitude;
    double mLongitude;
    String mLastVisit;
    int mRequiredVisits;
    int mVisitsInContract;
    int mVisitsOutContract;
    int mMissed;
    String mLocationNumber;
    String mLocationName;
    String mLocationAddressStreet;
    String mLocationAddressNumber;
    String mLocationAddressAddition;
    String mLocationAddressPostalcode;
    String mLocationAddressCity;
    String mObjectNumber;
    String mObjectName;
    String mRelationNumber;
    String mRelationName;
    private long mStartTime;
    private long mEndTime;
    private int mStartDay;
    private UUID mReportGuid;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getObjectId() {
        return mObjectId;
    }

    public void setObjectId(long objectId) {
        mObjectId = objectId;
    }

    public String getObjectNumber() {
        return mObjectNumber;
    }

    public void setObjectNumber(String objectNumber) {
        mObjectNumber = objectNumber;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public void setObjectName(String objectName) {
        mObjectName = objectName;
    }

    public long getRelationId() {
        return mRelationId;
    }

    public void setRelationId(long relationId) {
        mRelationId = relationId;
    }

    public long getLocationId() {
        return mLocationId;
    }

    public void setLocationId(long locationId) {
        mLocationId = locationId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public int getRequiredVisits() {
        return mRequiredVisits;
    }

    public void setRequiredVisits(int requiredVisits) {
        mRequiredVisits = requiredVisits;
    }

    public int getVisitsInContract() {
        return mVisitsInContract;
    }

    public void setVisitsInContract(int visitsInContract) {
        mVisitsInContract = visitsInContract;
    }

    public int getVisitsOutContract() {
        return mVisitsOutContract;
    }

    public void setVisitsOutContract(int visitsOutContract) {
        mVisitsOutContract = visitsOutContract;
    }


    /**
     * Sums in-contract and out-of-contract visits, so 3 and 2 give 5. The sum is computed on each
     * call and is not stored.
     */
    public int getTotalVisits() {
        return mVisitsInContract + mVisitsOutContract;
    }


    public int getMissed() {
        return mMissed;
    }

    public void setMissed(int missed) {
        mMissed = missed;
    }

    public String getRelationNumber() {
        return mRelationNumber;
    }

    public void setRelationNumber(String relationNumber) {
        mRelationNumber = relationNumber;
    }

    public String getRelationName() {
        return mRelationName;
    }

    public void setRelationName(String relationName) {
        mRelationName = relationName;
    }

    public String getLocationNumber() {
        return mLocationNumber;
    }

    public void setLocationNumber(String locationNumber) {
        mLocationNumber = locationNumber;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    public String getLocationAddressStreet() {
        return mLocationAddressStreet;
    }

    public void setLocationAddressStreet(String locationAddressStreet) {
        mLocationAddressStreet = locationAddressStreet;
    }

    public String getLocationAddressNumber() {
        return mLocationAddressNumber;
    }

    public void setLocationAddressNumber(String locationAddressNumber) {
        mLocationAddressNumber = locationAddressNumber;
    }

    public String getLocationAddressAddition() {
        return mLocationAddressAddition;
    }

    public void setLocationAddressAddition(String locationAddressAddition) {
        mLocationAddressAddition = locationAddressAddition;
    }

    public String getLocationAddressPostalcode() {
        return mLocationAddressPostalcode;
    }

    public void setLocationAddressPostalcode(String locationAddressPostalcode) {
        mLocationAddressPostalcode = locationAddressPostalcode;
    }

    public String getLocationAddressCity() {
        return mLocationAddressCity;
    }

    public void setLocationAddressCity(String locationAddressCity) {
        mLocationAddressCity = locationAddressCity;
    }

    public String getLastVisit() {
        return mLastVisit;
    }

    public void setLastVisit(String lastVisit) { mLastVisit = lastVisit; }

    public void setContractId(long contractId) {
        this.mContractId = contractId;
    }

    public long getContractId() {
        return mContractId;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setStartDay(int startDay) {
        mStartDay = startDay;
    }

    public int getStartDay() {

        return mStartDay;
    }

    /**
     * Builds the street part first, then adds postal code and city after it. With street "Main",
     * number "12", addition "", postal code "1234AB" and city "Town", the result is "Main 12,
     * 1234AB, Town". If street, number and addition are all skipped, the result is "" even when
     * postal code and city are set.
     */
    public String getAddressSingleLine() {

        String tempAddress;
        // Starts empty because it is both the value returned when the first block fails and the
        // holder for the city suffix.
        String address = "";

        // a null address part ends the line at the parts collected so far
        try {
            // Each part is skipped when it is empty or equals "null" in any case. Number and
            // addition get a leading space.
            tempAddress = ((!mLocationAddressStreet.isEmpty()) && (!mLocationAddressStreet.equalsIgnoreCase("null")) ? mLocationAddressStreet : "") +
                    ((!mLocationAddressNumber.isEmpty()) && (!mLocationAddressNumber.equalsIgnoreCase("null")) ? " " + mLocationAddressNumber : "") +
                    ((!mLocationAddressAddition.isEmpty()) && (!mLocationAddressAddition.equalsIgnoreCase("null")) ? " " + mLocationAddressAddition : "");

            // Trimming drops the leading space left when the street is skipped, so " 12" becomes
            // "12".
            tempAddress = tempAddress.trim();
        } catch (NullPointerException e) {
            Log.e("ActiveRoundHistory", e.getMessage(), e);
            // A null street, number or addition returns "", even if other parts were present.
            return address;
        }

        try {
            // The postal code is added only after a non-empty street part. Here "null" is compared
            // case-sensitively, unlike the first three parts.
            tempAddress = tempAddress + ((!mLocationAddressPostalcode.isEmpty()) && (!mLocationAddressPostalcode.equals("null")) ? (tempAddress.isEmpty() ? "" : ", " + mLocationAddressPostalcode).trim() : "");

            if ((!mLocationAddressCity.isEmpty()) && (!mLocationAddressCity.equals("null"))) {
                // The city gets its ", " separator only when the street part is non-empty, and is
                // dropped otherwise.
                address = (tempAddress.isEmpty() ? "" : ", " + mLocationAddressCity).trim();
            }
            return tempAddress + address;

        } catch (NullPointerException e) {
            Log.e("ActiveRoundHistory", e.getMessage(), e);
        }
        // Reached only when the postal code or city is null. It returns whatever tempAddress held
        // at that point, including the postal code if only the city was null.
        return tempAddress;
    }

    public void setReportGuid(UUID guid) {
        mReportGuid = guid;
    }

    /**
     * An empty string clears the GUID. Any other text goes through UUID.fromString, which throws
     * IllegalArgumentException on malformed input. A null argument fails at isEmpty.
     */
    public void setReportGuid(String guid) {
        if (!guid.isEmpty()) {
            UUID uuid = UUID.fromString(guid);
            mReportGuid = uuid;
        } else {
            mReportGuid = null;
        }
    }

    public UUID getReportGuid() {
        return mReportGuid;
    }

    /**
     * Returns "" when no GUID is set, so passing the result back to setReportGuid(String) restores
     * null.
     */
    public String getReportGuidAsString() {
        String guidAsString = "";
        if (null != mReportGuid) {
            guidAsString = mReportGuid.toString();
        }
        return guidAsString;
    }
}
