/*
 * Plain holder for one filled-in incident report list entry: a local key, a report id, the
 * server's list id, a name and a report date. Nothing is checked or converted.
 */
package com.fenvelio.sintom.dao;

public class IncidentReportListReportAnswer {

    /**
     * Local row key (_id column).
     */
    private long id;
    /**
     * Kept separately from dayReportId; neither value is derived from the other here.
     */
    private long reportId;
    /**
     * The server's id of the filled-in list (dayreport_id column).
     */
    private long dayReportId;
    private String name;
    /**
     * Text that is never parsed here, so it is returned in whatever format it was set.
     */
    private String reportDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getDayReportId() {
        return dayReportId;
    }

    public void setDayReportId(long dayReportId) {
        this.dayReportId = dayReportId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReportDate() {
        return reportDate;
    }

    public void setReportDate(String reportDate) {
        this.reportDate = reportDate;
    }
}
