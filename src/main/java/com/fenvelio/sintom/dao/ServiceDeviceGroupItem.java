/*
 * Pairs a device group id with a device id, one link per object, through plain getters and
 * setters; both default to 0.
 */
package com.fenvelio.sintom.dao;

public class ServiceDeviceGroupItem {

    private long mDeviceGroupId;
    private long mDeviceId;

    public long getDeviceGroupId() {
        return mDeviceGroupId;
    }

    public void setDeviceGroupId(long deviceGroupIdIn) {
        mDeviceGroupId = deviceGroupIdIn;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(long deviceIdIn) {
        mDeviceId = deviceIdIn;
    }

}
