/*
 * Stores one user's location authorization record: the user id, a long for unspecified locations,
 * and the visible, invisible, region and WR location lists kept as opaque strings, plus two string
 * timestamps for the last contact and authorization updates. Nothing here parses those strings or
 * checks that the visible and invisible lists are disjoint, so all interpretation happens in
 * callers.
 */
package com.fenvelio.sintom.dao;

public class UserLocationAuthorization {

    private long id;
    private long mUserId;
    /**
     * Held as a long, not a boolean; the class gives its values no meaning, so callers decide how
     * 0 and non-zero are read.
     */
    private long mUnspecifiedLocationsVisible;

    /**
     * Both last-update values are plain strings, so comparing or ordering them depends on the
     * format callers store.
     */
    private String mContactLastUpdate;
    private String mVisibleLocations;
    private String mInvisibleLocations;

    private String mAuthorizationLastUpdate;
    private String mRegionIds;

    private String mWRLocations;

    public void setId(long idIn) {
        id = idIn;
    }

    public long getId() {
        return id;
    }

    public void setUserId(long userIdIn) {
        mUserId = userIdIn;
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUnspecifiedLocationsVisible(long unspecifiedLocationsVisibleIn) {
        mUnspecifiedLocationsVisible = unspecifiedLocationsVisibleIn;
    }

    public long getUnspecifiedLocationsVisible() {
        return mUnspecifiedLocationsVisible;
    }

    public void setContactLastUpdate(String contactLastUpdateIn) {
        mContactLastUpdate = contactLastUpdateIn;
    }

    public String getContactLastUpdate() {
        return mContactLastUpdate;
    }

    public void setVisibleLocations(String visibleLocationsIn) {
        mVisibleLocations = visibleLocationsIn;
    }

    public String getVisibleLocations() {
        return mVisibleLocations;
    }

    public void setInvisibleLocations(String invisibleLocationsIn) {
        mInvisibleLocations = invisibleLocationsIn;
    }

    public String getInvisibleLocations() {
        return mInvisibleLocations;
    }

    public void setAuthorizationLastUpdate(String authorizationLastUpdateIn) {
        mAuthorizationLastUpdate = authorizationLastUpdateIn;
    }

    public String getAuthorizationLastUpdate() {
        return mAuthorizationLastUpdate;
    }

    public void setRegionIds(String regionIdsIn) {
        mRegionIds = regionIdsIn;
    }

    public String getRegionIds() {
        return mRegionIds;
    }

    public void setWRLocations(String wrLocationsIn) { mWRLocations = wrLocationsIn; }

    public String getWRLocations() { return mWRLocations; }

}
