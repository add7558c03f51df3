/*
 * Describes one entry waiting to be synchronised, with the payload kept as a JSON string next to
 * its type, sync status, client id, entry date, retry count and last error. The class only stores
 * values: incrementing retries or changing status is left to callers, and nothing checks that the
 * type matches the payload.
 */
package com.fenvelio.sintom.dao;

public class SyncQueue {

    private int mId;
    private String mEntryDate;
    private int mSyncStatus;
    private int mType;
    private String mJsonObject;
    private int mClientId;
    /**
     * Starts at 0 and changes only through setRetryCount.
     */
    private int mRetryCount;
    private String mLastError;

    public int getId(){
        return this.mId;
    }

    public void setId(int idIn){
        mId = idIn;
    }

    public String getEntryDate() {
        return this.mEntryDate;
    }

    public void setEntryDate(String entryDateIn){
        mEntryDate = entryDateIn;
    }

    public int getSyncStatus() {
        return mSyncStatus;
    }

    public void setSyncStatus(int syncStatusIn) {
        mSyncStatus = syncStatusIn;
    }

    public int getType() {
        return mType;
    }

    public void setType(int typeIn) {
        mType = typeIn;
    }

    public String getJsonObject() {
        return mJsonObject;
    }

    public void setJsonObject(String jsonObjectIn) {
        mJsonObject = jsonObjectIn;
    }

    public int getClientId() {
        return mClientId;
    }

    public void setClientId(int clientIdIn) {
        mClientId = clientIdIn;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public void setRetryCount(int retryCountIn) {
        mRetryCount = retryCountIn;
    }

    public String getLastError() {
        return mLastError;
    }

    public void setLastError(String lastErrorIn) {
        mLastError = lastErrorIn;
    }

}
