/*
 * Holds a location record as plain fields with getters and setters: address parts, coordinates,
 * and strings of linked image and document ids. toString and the two address methods build display
 * text from these parts. The address methods treat the literal text "null" in a field as missing.
 */
package com.fenvelio.sintom.dao;

public class Location {
    private long mId;
    private long mRid;
    private long mRelationId;
    private String mLastUpdate;
    private String mLocationNumber;
    private String mLocationName;
    private String mKeyData;
    private String mPhoneNumber;
    private String mNotes;
    private String mStreet;
    private String mNumber;
    private String mAddition;
    private String mPostalcode;
    private String mCity;
    private String mCountry;
    private double mLatitude;
    private double mLongitude;
    private int mCoordinateStatus;
    private String mLastGeocode;
    private long mRegionId;
    private String mLocationImageIds;
    private String mLocationDocumentIds;
    private long mStatus;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getRid() {
        return mRid;
    }

    public void setRid(long rid) {
        this.mRid = rid;
    }

    public long getRelationId() {
        return mRelationId;
    }

    public void setRelationId(long relationId) {
        this.mRelationId = relationId;
    }

    public String getLastUpdate() {
        return mLastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.mLastUpdate = lastUpdate;
    }

    public String getLocationNumber() {
        return mLocationNumber;
    }

    public void setLocationNumber(String LocationNumber) {
        this.mLocationNumber = LocationNumber;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public void setLocationName(String name) {
        this.mLocationName = name;
    }

    public String getKeyData() {
        return mKeyData;
    }

    public void setKeyData(String keyData) {
        this.mKeyData = keyData;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        this.mStreet = street;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public String getAddition() {
        return mAddition;
    }

    public void setAddition(String addition) {
        this.mAddition = addition;
    }

    public String getPostalcode() {
        return mPostalcode;
    }

    public void setPostalcode(String postalcode) {
        this.mPostalcode = postalcode;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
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

    public int getCoordinateStatus() {
        return mCoordinateStatus;
    }

    public void setCoordinateStatus(int coordinateStatus) {
        this.mCoordinateStatus = coordinateStatus;
    }

    public String getLastGeocode() {
        return mLastGeocode;
    }

    public void setLastGeocode(String lastGeocode) {
        this.mLastGeocode = lastGeocode;
    }

    public long getRegionId() {
        return mRegionId;
    }

    public void setRegionId(long regionId) {
        this.mRegionId = regionId;
    }

    public String getLocationImageIds() {
        return mLocationImageIds;
    }

    public void setLocationImageIds(String imageIds) {
        this.mLocationImageIds = imageIds;
    }

    public String getLocationDocumentIds() {
        return mLocationDocumentIds;
    }

    public void setLocationDocumentIds(String documentIds) {
        this.mLocationDocumentIds = documentIds;
    }

    public long getStatus() {
        return mStatus;
    }

    public void setStatus(long status) {
        this.mStatus = status;
    }

    @Override
    public String toString() {
        // String concatenation renders a null field as "null". trim only strips the space left by
        // an empty part, so number "" and name "Depot" give "Depot".
        String returnValue = (mLocationNumber + " " + mLocationName).trim();
        return returnValue;
    }

    /**
     * Calls equals on each address field, so all five must be non-null. A field holding the text
     * "null" is left out, but an empty field still adds its trailing space. The postal code starts
     * a new line. Example: street "Main", number "5", addition "null", postal code "1234 AB" and
     * city "Town" give "Main 5 \r\n1234 AB Town".
     */
    public String getAddress() {
        String returnValue = "";
        returnValue += (mStreet.equals("null")) ? "" : mStreet + " ";
        returnValue += (mNumber.equals("null")) ? "" : mNumber + " ";
        returnValue += (mAddition.equals("null")) ? "" : mAddition + " ";
        returnValue += (mPostalcode.equals("null")) ? "" : "\r\n" + mPostalcode + " ";
        returnValue += (mCity.equals("null")) ? "" : mCity;
        return returnValue;
    }

    /**
     * Format the address in a single line.
     */
    public String getAddressSingleLine() {
        String returnValue = "";

        // Street, number and addition are joined by single spaces. Empty parts, and parts equal to
        // "null" in any letter case, are skipped. trim then drops a leading space when the street
        // is missing.
        returnValue +=  ((mStreet.isEmpty() || mStreet.equalsIgnoreCase("null")) ? "" : mStreet) +
                        ((mNumber.isEmpty() || mNumber.equalsIgnoreCase("null")) ? "" : " " + mNumber) +
                        ((mAddition.isEmpty() || mAddition.equalsIgnoreCase("null")) ? "" : " " + mAddition);

        returnValue = returnValue.trim();

        // Postal code and city get a ", " prefix only when something precedes them. Unlike the
        // parts above, they are compared to "null" case-sensitively. Example: "Main", "5", "",
        // "1234 AB", "Town" give "Main 5, 1234 AB, Town", and with only a city the result is just
        // "Town".
        returnValue += ((mPostalcode.isEmpty() || mPostalcode.equals("null")) ? "" : ((returnValue.isEmpty()) ? "" : ", ") + mPostalcode).trim();
        returnValue += ((mCity.isEmpty() || mCity.equals("null")) ? "" : ((returnValue.isEmpty()) ? "" : ", ") + mCity).trim();

        return returnValue;
    }
}
