/*
 * Plain holder for one incident report list: a local int key, the server's id, a name, a status,
 * who created it and when, plus a row of int markers and a custom id. Every value is stored
 * exactly as given. No setter checks a range or changes another field, so keeping the markers
 * consistent with one another falls to the code that fills them.
 */
package com.fenvelio.sintom.dao;

public class IncidentReportList {

    /**
     * Local row key (_id column); the server's id is kept in rid.
     */
    private int id;
    private long rid;
    private String name;
    private int status;
    /**
     * Text, not parsed here; it is returned exactly as set.
     */
    private String createdOn;
    /**
     * A long id, unlike the int fields around it.
     */
    private long createdBy;
    /**
     * This field and the round, shift, report and required fields after it are plain ints. Setting
     * one never alters another, and a field stays 0 until its setter runs.
     */
    private int startRound;
    private int endRound;
    private int shiftReport;
    private int report;
    private int required;
    private int startShift;
    private int endShift;
    /**
     * Held apart from both id and rid; neither key is derived from it.
     */
    private int customId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public int getStartRound() {
        return startRound;
    }

    public void setStartRound(int startRound) {
        this.startRound = startRound;
    }

    public int getEndRound() {
        return endRound;
    }

    public void setEndRound(int endRound) {
        this.endRound = endRound;
    }

    public int getShiftReport() {
        return shiftReport;
    }

    public void setShiftReport(int shiftReport) {
        this.shiftReport = shiftReport;
    }

    public int getReport() {
        return report;
    }

    public void setReport(int report) {
        this.report = report;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public int getStartShift() {
        return startShift;
    }

    public void setStartShift(int startShift) {
        this.startShift = startShift;
    }

    public int getEndShift() {
        return endShift;
    }

    public void setEndShift(int endShift) {
        this.endShift = endShift;
    }

    public int getCustomId() {
        return customId;
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }
}
