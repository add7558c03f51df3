/*
 * Carries one planned shift as a flat set of fields: the ids of the shift definition, vehicle,
 * user, document and event it points to, plus names, times and a description for display. Each
 * field has a getter and setter with no checks. Unset longs read as 0 and unset strings as null,
 * so a 0 id stands for a reference that was never filled in.
 */
package com.fenvelio.sintom.dao;

public class ShiftPlanning {

    private long id;
    private String name;
    /**
     * A long here, while ServiceDeviceGroup and WorkTimeList keep status as an int, so copying
     * this value into either of them needs an explicit narrowing cast.
     */
    private long status;
    private long shiftDefinitionId;
    /**
     * Start and end times are plain strings that nothing here parses or compares, so an end
     * earlier than the start is stored as given.
     */
    private String startTime;
    private String endTime;
    private long vehicleId;
    private long userId;
    private String description;
    /**
     * The document's id, file name and display name are three independent fields. Setting one does
     * not update the others, so callers must set all three together.
     */
    private long documentId;
    private String documentFilename;
    private String documentName;
    /**
     * The event's id, planning id and name are likewise independent fields.
     */
    private long eventId;
    private long eventPlanningId;
    private String eventName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public long getShiftDefinitionId() {
        return shiftDefinitionId;
    }

    public void setShiftDefinitionId(long shiftDefinitionId) {
        this.shiftDefinitionId = shiftDefinitionId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getDocumentFilename() {
        return documentFilename;
    }

    public void setDocumentFilename(String documentFilename) {
        this.documentFilename = documentFilename;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getEventPlanningId() {
        return eventPlanningId;
    }

    public void setEventPlanningId(long eventPlanningId) {
        this.eventPlanningId = eventPlanningId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }
}
