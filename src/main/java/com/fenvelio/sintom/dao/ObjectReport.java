/*
 * Plain holder for one object report: a local key, the server's id, a UUID, report date and
 * transaction id, the report type, user and object, a position, two report texts, a status and
 * completion data, and a scan id. Each setter stores its value unchanged, and no field is derived
 * from another.
 */
package com.fenvelio.sintom.dao;

import java.util.UUID;

public class ObjectReport {

    /**
     * Local row key (_id column); the server's id is kept in rId.
     */
    private long id;
    private long rId;
    /**
     * A UUID object, separate from both numeric keys; it stays null until set, since nothing here
     * creates one.
     */
    private UUID guid;
    private String reportDate;
    /**
     * Text, separate from guid and both numeric ids.
     */
    private String transactionId;
    private long reportType;
    private long userId;
    private long objectId;
    /**
     * Doubles default to 0.0, and this and longitude stay at 0.0 until set. An unset position
     * therefore reads exactly like a real position at 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Two separate texts, this and reportInternal, set and read independently.
     */
    private String reportCustomer;
    private String reportInternal;
    private long status;
    /**
     * This date and completedOn are plain strings that are never parsed here.
     */
    private String lastUpdate;
    private String completedOn;
    /**
     * A long user id that stays 0 until set, alongside completedOn.
     */
    private long completedBy;
    /**
     * A long id that is stored as given; no link to another field is kept here.
     */
    private long scanId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRId() {
        return rId;
    }

    public void setRId(long rId) {
        this.rId = rId;
    }

    public UUID getGuid() {
        return guid;
    }

    public void setGuid(UUID guid) {
        this.guid = guid;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public long getReportType() {
        return reportType;
    }

    public void setReportType(long reportType) {
        this.reportType = reportType;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getReportCustomer() {
        return reportCustomer;
    }

    public void setReportCustomer(String reportCustomer) {
        this.reportCustomer = reportCustomer;
    }

    public String getReportInternal() {
        return reportInternal;
    }

    public void setReportInternal(String reportInternal) {
        this.reportInternal = reportInternal;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getCompletedOn() {
        return completedOn;
    }

    public void setCompletedOn(String completedOn) {
        this.completedOn = completedOn;
    }

    public long getCompletedBy() {
        return completedBy;
    }

    public void setCompletedBy(long completedBy) {
        this.completedBy = completedBy;
    }

    public long getScanId() {
        return scanId;
    }

    public void setScanId(long scanId) {
        this.scanId = scanId;
    }
}
