/*
 * Plain holder for one report status definition: a local key, the server's id, a title, a numeric
 * status and a visibility flag for the report history. Values are stored exactly as given.
 */
package com.fenvelio.sintom.dao;

public class ReportStatusDefinition {

    /**
     * Local row key (_id column); the server's id is kept in rId.
     */
    private long id;
    private long rId;
    private String title;
    private long status;
    /**
     * Defaults to false, so a definition whose setter was never called reads as hidden from the
     * report history.
     */
    private boolean visibleInReportHistory;

    public void setId(long id) {
        this.id = id;
    }

    public long getRId() {
        return rId;
    }

    public void setRId(long rId) {
        this.rId = rId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public boolean isVisibleInReportHistory() {
        return visibleInReportHistory;
    }

    public void setVisibleInReportHistory(boolean visibleInReportHistory) {
        this.visibleInReportHistory = visibleInReportHistory;
    }
}
