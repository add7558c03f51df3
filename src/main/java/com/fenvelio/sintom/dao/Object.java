/*
 * Holds one object record as mutable state: its own ids, names, dates, codes and coordinates,
 * copied-in relation and location details, and per-location timing values that callers fill in.
 * Each accessor reads or writes a single field with no validation, so keeping related fields
 * consistent, such as an id and its matching name, is left to callers. Only toString, which joins
 * number and name, and compareTo, which orders instances by a caller-set distance, do any work.
 */
package com.fenvelio.sintom.dao;

/**
 * The class name shadows java.lang.Object inside this package, so the root type must be written
 * fully qualified here, as compareTo does. It implements the raw Comparable, so the compiler does
 * not type-check compareTo arguments.
 */
public class Object implements Comparable{

    private long mId;
    private long mRid;
    private String mObjectNumber;
    private String mObjectName;
    private long mRelationId;
    private long mLocationId;
    private String mStartDate;
    private String mEndDate;
    private int mObjectType;
    private int mStatus;
    private String mLastUpdate;
    private String mDescription;
    private String mNotes;
    private String mKeyData;
    private String mPacCode;
    private String mNFCCode;
    private String mObjectImageIds;
    private String mBarcode;
    private String mBarcodeConversion;
    /**
     * Coordinates are plain doubles with no range check. mDistanceToReference is never computed
     * from them here, so a caller must set it before sorting, or every instance compares at the
     * default 0.0.
     */
    private double mLatitude;
    private double mLongitude;
    private double mDistanceToReference;
    private String relationNumber;
    private String locationNumber;
    private String locationName;
    private String relationName;
    private String locationAddress;
    private long mRegionId;
    private String mLocationLastUpdate;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getRid() {
        return mRid;
    }

    public void setRid(long rid) {
        this.mRid = rid;
    }

    public String getObjectNumber() {
        return mObjectNumber;
    }

    public void setObjectNumber(String objectNumber) {
        this.mObjectNumber = objectNumber;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public void setObjectName(String objectName) {
        this.mObjectName = objectName;
    }

    public long getRelationId() {
        return mRelationId;
    }

    public void setRelationId(long relationId) {
        this.mRelationId = relationId;
    }

    public long getLocationId() {
        return mLocationId;
    }

    public void setLocationId(long locationId) {
        this.mLocationId = locationId;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        this.mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public int getObjectType() {
        return mObjectType;
    }

    public void setObjectType(int objectType) {
        this.mObjectType = objectType;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public String getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.mLastUpdate = lastUpdate;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    public String getKeyData() {
        return mKeyData;
    }

    public void setKeyData(String keyData) {
        this.mKeyData = keyData;
    }

    public String getPacCode() {
        return mPacCode;
    }

    public void setPacCode(String pacCode) {
        this.mPacCode = pacCode;
    }

    public String getBarcode() {
        return mBarcode;
    }

    public void setBarcode(String barcode) {
        this.mBarcode = barcode;
    }

    public String getBarcodeConversion() {
        return mBarcodeConversion;
    }

    public void setBarcodeConversion(String barcodeConversion) {
        this.mBarcodeConversion = barcodeConversion;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setDistanceToReference(double distanceToReference) {
        this.mDistanceToReference = distanceToReference;
    }

    public double getDistanceToReference() {
        return this.mDistanceToReference;
    }

    public void setLocationNumber(String locationNumber) {
        this.locationNumber = locationNumber;
    }

    public void setRelationNumber(String relationNumber) {
        this.relationNumber = relationNumber;
    }

    public String getRelationNumber() {
        return this.relationNumber;
    }

    public String getLocationNumber() {
        return this.locationNumber;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setRelationName(String relationName) {
        this.relationName = relationName;
    }

    public String getLocationName() {
        return this.locationName;
    }

    public String getRelationName() {
        return this.relationName;
    }

    public void setLocationAddress(String locationAddress) {
        this.locationAddress = locationAddress;
    }

    public String getLocationAddress() {
        return this.locationAddress;
    }

    public long getRegionId() { return this.mRegionId; };

    public void setRegionId(long regionId) {
        this.mRegionId = regionId;
    }

    public String getLocationLastUpdate() { return mLocationLastUpdate; };

    public void setLocationLastUpdate(String lastUpdate) {
        this.mLocationLastUpdate = lastUpdate;
    }

    public String getObjectImageIds() {
        return this.mObjectImageIds;
    }

    public void setObjectImageIds(String value) {
        this.mObjectImageIds = value;
    }

    /**
     * Joins number and name with one space and trims the ends. "A12" and "Pump" give "A12 Pump",
     * and an empty name gives "A12". A null part shows up as the text null, e.g. "null Pump".
     */
    @Override
    public String toString() {
        // Combineer nummer en naam.
        return (this.mObjectNumber + " " + this.mObjectName).trim();
    }

    /**
     * Orders by mDistanceToReference alone, ascending: comparing 5.0 with 2.5 returns 1, so a sort
     * puts 2.5 first. A non-null argument of another class throws ClassCastException at the cast,
     * and null throws NullPointerException when its field is read. Equal distances return 0, so a
     * sorted set or map treats two objects at the same distance as one key.
     */
    @Override
    public int compareTo(java.lang.Object obj) {
        // vergelijk met 'rhs'
        Object rhs = (Object)obj;

        // If either distance is NaN both tests fail and 0 is returned, so NaN ties with every
        // value.
        if (this.mDistanceToReference > rhs.mDistanceToReference) return 1;
        else if (this.mDistanceToReference < rhs.mDistanceToReference) return -1;

        return 0;
    }

    public String getNFCCode() { return this.mNFCCode; }
    public void setNFCCode(String nfcCode) { this.mNFCCode = nfcCode; }

    /**
     * _status is separate from mStatus: getInternalStatus and getStatus read different fields, and
     * setting one never changes the other.
     */
    private int _status;
    public int getInternalStatus() {return _status; }
    public void setInternalStatus(int status) {this._status = status; }

    /**
     * The location start time, start day and end time are plain caller-set values. Nothing here
     * relates them to the date strings or checks that the end follows the start.
     */
    private long _locationStartTime;
    public long getLocationStartTime() { return _locationStartTime; }
    public void setLocationStartTime(long startTime) { this._locationStartTime = startTime; }

    private int _locationStartDay;
    public void setLocationStartDay(int day) { this._locationStartDay = day; }
    public int getLocationStartDay() { return _locationStartDay; }

    private long _locationEndTime;
    public long getLocationEndTime() { return _locationEndTime; }
    public void setLocationEndTime(long endTime) { this._locationEndTime = endTime; }

    /**
     * The contract id and the contract object are stored separately. Nothing here checks that
     * _locationContractId matches the id of the stored PlanningContract.
     */
    private long _locationContractId;
    public void setLocationContractId(long contractId) { this._locationContractId = contractId; }
    public long getLocationContractId() { return _locationContractId; }

    private PlanningContract _planningContract;
    /**
     * Keeps the given reference rather than a copy, so later changes to that contract show through
     * getPlanningContract. Null is accepted.
     */
    public void setPlanningContract(PlanningContract contract) { this._planningContract = contract; }
    public PlanningContract getPlanningContract() { return this._planningContract; }

    private String mLastReportHistoryUpdate;
    public void setLastReportHistoryUpdate (String reportHistoryDate) {
        this.mLastReportHistoryUpdate = reportHistoryDate;}
    public String getLastReportHistoryUpdate() { return this.mLastReportHistoryUpdate; };
}
