/*
 * Holds one image record: an int id, entry date and transaction id as text, the image file name,
 * and latitude and longitude. Each field has a getter and setter that store the value with no
 * checks.
 */
package com.fenvelio.sintom.dao;

/**
 * Holds the values of an image
 */
public class Image {

    /**
     * An int, while the other classes in this package use long ids.
     */
    private int mId;
    private String mEntryDate;
    private String mTransactionId;
    private String mImageFilename;
    /**
     * The coordinates default to 0.0 when never set and have no range check.
     */
    private double mLatitude;
    private double mLongitude;

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }

    public String getEntryDate() { return mEntryDate; }
    public void setEntryDate(String entryDate) { mEntryDate = entryDate; }

    public String getTransactionId() { return mTransactionId; }
    public void setTransactionId(String transactionId) { mTransactionId = transactionId; }

    public String getImageFilename() { return mImageFilename; }
    public void setImageFilename(String imageFilename) { mImageFilename = imageFilename; }

    public double getLatitude() { return mLatitude; }
    public void setLatitude(double latitude) { mLatitude = latitude; }

    public double getLongitude() { return mLongitude; }
    public void setLongitude(double longitude) { mLongitude = longitude; }
}
