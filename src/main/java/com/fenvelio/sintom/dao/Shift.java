/*
 * Holds one shift's data as plain fields with getters and setters and no validation. It records
 * who worked it on which device and vehicle, the start and end times, the planning entry it
 * belongs to, the app version that recorded it and its portal state. Times and report values stay
 * as strings, so any parsing or formatting happens in callers.
 */
package com.fenvelio.sintom.dao;

import java.util.UUID;

public class Shift {

    /**
     * These ids are int, while RoundDetail keeps its user, device and vehicle ids as long, so
     * copying them across needs a narrowing cast.
     */
    private int id;
    /**
     * Unlike RoundDetail, only a UUID setter exists here, so a string guid must be parsed with
     * UUID.fromString by the caller.
     */
    private UUID guid;
    private int userId;
    private int deviceId;
    private int vehicleId;

    private String startTime;
    private String endTime;

    private long shiftPlanningId;

    private int appVersionCode;
    private String appVersionName;
    /**
     * Kept as an int rather than a boolean; the class gives its values no meaning.
     */
    private int activeInPortal;
    private String portalLastUpdate;
    private String shiftReportValues;

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setGuid(UUID guid) {
        this.guid = guid;
    }

    public UUID getGuid() {
        return this.guid;
    }

    public void setUserId(int userId){
        this.userId = userId;
    }

    public int getUserId(){
        return this.userId;
    }

    public void setDeviceId(int deviceId){
        this.deviceId = deviceId;
    }

    public int getDeviceId(){
        return this.deviceId;
    }

    public void setVehicleId(int vehicleId){
        this.vehicleId = vehicleId;
    }

    public int getVehicleId(){
        return this.vehicleId;
    }

    public void setStartTime(String startTime){
        this.startTime = startTime;
    }

    public String getStartTime(){
        return this.startTime;
    }

    public void setEndTime(String endTime){
        this.endTime = endTime;
    }

    public String getEndTime(){
        return this.endTime;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public int getAppVersionCode() {
        return this.appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public String getAppVersionName() {
        return this.appVersionName;
    }

    public long getShiftPlanningId() {
        return shiftPlanningId;
    }

    public void setShiftPlanningId(long shiftPlanningIdIn) {
        shiftPlanningId = shiftPlanningIdIn;
    }

    public int getActiveInPortal() {
        return activeInPortal;
    }

    public void setActiveInPortal(int activeInPortalIn) {
        activeInPortal = activeInPortalIn;
    }

    public String getPortalLastUpdate() {
        return portalLastUpdate;
    }

    public void setPortalLastUpdate(String portalLastUpdateIn) {
        portalLastUpdate = portalLastUpdateIn;
    }

    public void setShiftReportValues(String shiftReportValuesIn) {
        shiftReportValues = shiftReportValuesIn;
    }

    public String getShiftReportValues() {
        return shiftReportValues;
    }
}
