/*
 * Holds one predefined text entry with its ids, code, text, round type id and item order.
 * Accessors store and return fields unchanged. Nothing here sorts by mItemOrder or checks that
 * codes are unique, so ordering and lookup by code are left to callers.
 */
package com.fenvelio.sintom.dao;

public class PredefinedText {

    private long mId;
    private long mRid;
    private String mCode;
    private String mText;
    private int mRoundTypeId;
    private int mItemOrder;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getRid() {
        return mRid;
    }

    public void setRid(long rid) {
        this.mRid = rid;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        this.mCode = code;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public void setRoundTypeId(int roundTypeId) {
        this.mRoundTypeId = roundTypeId;
    }

    public int getRoundTypeId() {
        return this.mRoundTypeId;
    }

    public void setItemOrder(int itemOrder) { this.mItemOrder = itemOrder; }

    public int getItemOrder() { return this.mItemOrder; }
}
