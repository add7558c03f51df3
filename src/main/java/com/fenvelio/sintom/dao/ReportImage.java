/*
 * Holds a report image's file path, status, timestamp and android.location.Location. Only the
 * status can change after construction. getFilename(true) strips the directory part through
 * java.io.File.
 */
package com.fenvelio.sintom.dao;

import java.io.File;
import java.util.Date;

public class ReportImage {

    private String filename;
    private int status;
    private android.location.Location gpsLocation;
    private Date timestamp;

    public ReportImage(String filename, int status, Date timestamp, android.location.Location gpsLocation) {
        this.filename = filename;
        this.status = status;
        this.gpsLocation = gpsLocation;
        this.timestamp = timestamp;
    }

    /**
     * Same as the four-argument constructor, but the status is fixed at 1.
     */
    public ReportImage(String filename, Date timestamp, android.location.Location gpsLocation) {
        this.filename = filename;
        this.status = 1;
        this.gpsLocation = gpsLocation;
        this.timestamp = timestamp;
    }

    public String getFilename() {
        return this.filename;
    }

    /**
     * With nameOnly true, this returns only the last path element via File.getName, so
     * "/data/img/p1.jpg" gives "p1.jpg". A null filename makes the File constructor throw
     * NullPointerException.
     */
    public String getFilename(boolean nameOnly) {
        if (!nameOnly) {
            return getFilename();
        } else {
            File imageFile = new File(this.filename);
            return imageFile.getName();
        }
    }

    public android.location.Location getGPSLocation() {
        return this.gpsLocation;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int value) {
        this.status = value;
    }

}
