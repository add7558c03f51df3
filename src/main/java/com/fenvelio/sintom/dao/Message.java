/*
 * Plain holder for one message: a local key, the server's id, dates, subject and text, links to a
 * document, user, vehicle and planning round, and several int flags and scheduling numbers. Apart
 * from isEdited, which lives only in memory, each field mirrors a stored value. Every setter
 * stores its value unchanged, so the meaning and range of each number is settled by the code that
 * reads and writes the table, not here.
 */
package com.fenvelio.sintom.dao;

public class Message {

    /**
     * Local row key (_id column).
     */
    private long id;
    /**
     * The server's message id (id column).
     */
    private long mId;
    /**
     * This date and startDate, endDate and dateRead are plain strings; none is parsed or compared
     * here.
     */
    private String entryDate;
    private long createdBy;
    private String startDate;
    private String endDate;
    private String subject;
    private String message;
    /**
     * This id and userId, vehicleId and planningRoundId are longs that stay 0 until set.
     */
    private long documentId;
    private long userId;
    private long vehicleId;
    /**
     * This field, required and isRead are ints rather than booleans, so any int passes through
     * unchanged.
     */
    private int onlyOnce;
    private int required;
    private int isRead;
    private String dateRead;
    /**
     * A long that is stored and returned as given; this class never reads or tests its bits.
     */
    private long dayMask;
    /**
     * This field, startTime and timespan are plain ints whose units are not fixed by this class.
     */
    private int intervalWeeks;
    private int startTime;
    private int timespan;
    private long planningRoundId;
    /**
     * An int status, separate from isRead; setting one does not touch the other.
     */
    private int planningAcceptedStatus;
    /**
     * Set when the user changed the message here (read or accepted); held in memory only, not
     * stored in the message table.
     */
    private boolean isEdited;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The accessors follow the field name mId exactly, so they are getmId and setmId rather than
     * getMId.
     */
    public long getmId() {
        return mId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getOnlyOnce() {
        return onlyOnce;
    }

    public void setOnlyOnce(int onlyOnce) {
        this.onlyOnce = onlyOnce;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getDateRead() {
        return dateRead;
    }

    public void setDateRead(String dateRead) {
        this.dateRead = dateRead;
    }

    public long getDayMask() {
        return dayMask;
    }

    public void setDayMask(long dayMask) {
        this.dayMask = dayMask;
    }

    public int getIntervalWeeks() {
        return intervalWeeks;
    }

    public void setIntervalWeeks(int intervalWeeks) {
        this.intervalWeeks = intervalWeeks;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getTimespan() {
        return timespan;
    }

    public void setTimespan(int timespan) {
        this.timespan = timespan;
    }

    public long getPlanningRoundId() {
        return planningRoundId;
    }

    public void setPlanningRoundId(long planningRoundId) {
        this.planningRoundId = planningRoundId;
    }

    public int getPlanningAcceptedStatus() {
        return planningAcceptedStatus;
    }

    public void setPlanningAcceptedStatus(int planningAcceptedStatus) {
        this.planningAcceptedStatus = planningAcceptedStatus;
    }

    /**
     * The only boolean flag here, and it starts as false on every new instance.
     */
    public boolean getIsEdited() {
        return isEdited;
    }

    public void setIsEdited(boolean isEdited) {
        this.isEdited = isEdited;
    }
}
