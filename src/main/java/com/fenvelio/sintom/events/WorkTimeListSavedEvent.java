package com.fenvelio.sintom.events;

import com.fenvelio.sintom.dao.WorkTimeListItem;

import java.util.List;

public class WorkTimeListSavedEvent {
    private List<WorkTimeListItem> mItems;
    private long mCallerFragmentType;
    private long mListId;
    private long mRoundId;

    /**
     * answers is stored as mItems and listCode as mListId. The list is kept by reference, not
     * copied.
     */
    public WorkTimeListSavedEvent(long callerFragmentType, List<WorkTimeListItem> answers, long listCode, long roundId) {
        this.mCallerFragmentType = callerFragmentType;
        this.mItems = answers;
        this.mListId = listCode;
        this.mRoundId = roundId;
    }

    public List<WorkTimeListItem> getItems() { return mItems; }
    public long getRoundId() { return mRoundId; }
    public long getListId() { return mListId; }
    public long getCallerFragmentType() { return mCallerFragmentType; }

}
